/*
 * The file name is every byte from offset 8 to the end of the frame, decoded as UTF-8 and trimmed.
 */
package com.selmetix.pnote.bluetooth.response;

import com.selmetix.pnote.bluetooth.BaseInstruct;

import java.nio.charset.StandardCharsets;

public class FileNameResponseInstruct extends BaseInstruct {

    private String fileName;

    public FileNameResponseInstruct(byte[] data) {
        super(data);
        // trim() also removes NUL padding, and an 8-byte frame gives an empty string.
        this.fileName = new String(data, 8, data.length - 8, StandardCharsets.UTF_8).trim();
    }

    public String getFileName() {
        return fileName;
    }
}
