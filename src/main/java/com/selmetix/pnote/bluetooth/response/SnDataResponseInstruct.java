/*
 * The sn text is every byte from offset 8 to the end of the frame, decoded as UTF-8 and trimmed.
 */
package com.selmetix.pnote.bluetooth.response;

import com.selmetix.pnote.bluetooth.BaseInstruct;

import java.nio.charset.StandardCharsets;

public class SnDataResponseInstruct extends BaseInstruct {

    private String snData;

    public SnDataResponseInstruct(byte[] data) {
        super(data);
        // trim() removes NUL padding as well, and an 8-byte frame gives an empty string.
        this.snData = new String(data, 8, data.length - 8, StandardCharsets.UTF_8).trim();
    }

    public String getSnData() {
        return snData;
    }
}
