/*
 * Takes the cbc value from the payload byte at offset 8, read unsigned, so a raw 0xFF gives 255.
 */
package com.selmetix.pnote.bluetooth.response;

import com.selmetix.pnote.bluetooth.BaseInstruct;

public class CBCResponseInstruct extends BaseInstruct {

    private int cbc;

    /**
     * A frame of 8 bytes or fewer has no byte 8 and throws ArrayIndexOutOfBoundsException.
     */
    public CBCResponseInstruct(byte[] data) {
        super(data);
        // 电量百分比
        this.cbc = data[8] & 0xFF;
    }

    public int getCbc() {
        return cbc;
    }
}
