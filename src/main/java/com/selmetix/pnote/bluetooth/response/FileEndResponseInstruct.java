/*
 * Takes the transfer-end status from the payload byte at offset 8, read signed.
 */
package com.selmetix.pnote.bluetooth.response;

import com.selmetix.pnote.bluetooth.BaseInstruct;

public class FileEndResponseInstruct extends BaseInstruct {

    private int fileEnd;

    /**
     * A frame shorter than 9 bytes throws on that read.
     */
    public FileEndResponseInstruct(byte[] data) {
        super(data);
        // 文件传输结束状态
        this.fileEnd = data[8];
    }

    public int getFileEnd() {
        return fileEnd;
    }
}
