package com.sydemex.audio_capture;

public final class R {
    private R() {}
}
