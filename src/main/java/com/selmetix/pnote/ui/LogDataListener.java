/*
 * Receives each line that PNoteLogger forwards while its isShowLog flag is on.
 */
package com.selmetix.pnote.ui;

public interface LogDataListener {

    void onLogInfo(String s);
}
