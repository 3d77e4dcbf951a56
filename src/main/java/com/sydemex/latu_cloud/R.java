package com.sydemex.latu_cloud;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_background = 0x7f0d0001;
        public static int ic_launcher_foreground = 0x7f0d0002;
        public static int ic_launcher_monochrome = 0x7f0d0003;
        private mipmap() {}
    }

    public static final class drawable {
        public static int splash_blank = 0x7f080086;
        public static int launch_background = 0x7f080077;
        public static int ic_stat_latu = 0x7f080076;
        private drawable() {}
    }

    public static final class raw {
        public static int keep = 0x7f0e0000;
        private raw() {}
    }

    public static final class color {
        public static int launch_background = 0x7f06004b;
        private color() {}
    }

    public static final class style {
        public static int LaunchTheme = 0x7f1000a3;
        public static int NormalTheme = 0x7f1000a4;
        private style() {}
    }
}
