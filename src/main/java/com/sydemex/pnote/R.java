package com.sydemex.pnote;

public final class R {
    private R() {}
}
