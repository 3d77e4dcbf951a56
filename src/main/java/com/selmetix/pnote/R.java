package com.selmetix.pnote;

public final class R {
    private R() {}

    public static final class color {
        public static int colorAccent = 2131099697;
        public static int colorPrimary = 2131099698;
        public static int colorPrimaryDark = 2131099699;
        public static int color_white = 2131099700;

        private color() {}
    }

    public static final class dimen {
        public static int all_mode_left = 2131165265;
        public static int nav_header_height = 2131165293;
        public static int nav_header_text_left = 2131165294;

        private dimen() {}
    }

    public static final class id {
        private id() {}
        public static int requestGotoMode = 2131296442;
        public static int checkBtn = 2131296342;
        public static int logText = 2131296416;
        public static int closeWiFiBtn = 2131296348;
        public static int connectBtn = 2131296350;
        public static int connectWiFiBtn = 2131296351;
        public static int continueBackBtn = 2131296354;
        public static int deleteAllBtn = 2131296360;
        public static int deleteBtn = 2131296361;
        public static int disConnectBtn = 2131296363;
        public static int endBackRecordBtn = 2131296368;
        public static int endRecordBtn = 2131296369;
        public static int getCbcBtn = 2131296383;
        public static int getCode = 2131296384;
        public static int getFileListBtn = 2131296385;
        public static int getGainBtn = 2131296386;
        public static int getRecordStateBtn = 2131296387;
        public static int getSizeBtn = 2131296388;
        public static int getSnBtn = 2131296389;
        public static int getStateBtn = 2131296390;
        public static int getVersionBtn = 2131296391;
        public static int isConnectBtn = 2131296406;
        public static int openWiFiBtn = 2131296430;
        public static int pauseBackRecordBtn = 2131296433;
        public static int sendOtaFile = 2131296466;
        public static int settingGainBtn = 2131296467;
        public static int settingGainBtn2 = 2131296468;
        public static int settingGainBtn3 = 2131296469;
        public static int startBackRecordBtn = 2131296483;
        public static int startRecordBtn = 2131296484;
        public static int startSreachBtn = 2131296485;
        public static int stopSreachBtn = 2131296487;
        public static int stopTransferBtn = 2131296488;
        public static int stopWiFiBtn = 2131296489;
        public static int timeBtn = 2131296515;
        public static int transferBtn = 2131296522;
        public static int wifiStateBtn = 2131296540;
        public static int btnLay = 2131296336;
        public static int testBtn = 2131296509;
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int activity_welcome = 2131492893;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {}
    }
}
