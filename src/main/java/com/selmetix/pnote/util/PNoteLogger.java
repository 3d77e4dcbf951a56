/*
 * e and i share one path: they check the static isShowLog, log under TAG, then forward the raw
 * message to the listener on the single instance that sharePNoteLogger returns. Every caller
 * therefore shares that one listener.
 */
package com.selmetix.pnote.util;

import android.util.Log;

import com.selmetix.pnote.ui.LogDataListener;

/**
 * SDK 日志：isShowLog 打开时写入 Logcat，并交给 logDataListener。
 */
public class PNoteLogger {

    private static final String TAG = "PNote";
    private static final PNoteLogger logger = new PNoteLogger();

    public static boolean isShowLog;

    public LogDataListener logDataListener;

    public static PNoteLogger sharePNoteLogger() {
        return logger;
    }

    public static void e(String msg) {
        if (isShowLog) {
            Log.e(TAG, "" + msg);
            logger.handOn(msg);
        }
    }

    public static void i(String msg) {
        if (isShowLog) {
            Log.i(TAG, "" + msg);
            logger.handOn(msg);
        }
    }

    private void handOn(String msg) {
        // The listener is read once into a local, so a listener cleared by another thread between
        // the check and the call cannot cause a NullPointerException.
        LogDataListener listener = logDataListener;
        if (listener != null) {
            listener.onLogInfo(msg);
        }
    }
}
