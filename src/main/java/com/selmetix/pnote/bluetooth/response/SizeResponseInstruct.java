/*
 * Reads two 4-byte sizes at offsets 8 and 12, so the frame needs at least 16 bytes.
 */
package com.selmetix.pnote.bluetooth.response;

import com.selmetix.pnote.bluetooth.BaseInstruct;
import com.selmetix.pnote.util.ByteUtils;

import java.util.Arrays;

public class SizeResponseInstruct extends BaseInstruct {

    private int residueSpace;
    private int totalSpace;

    public SizeResponseInstruct(byte[] data) {
        super(data);
        // 剩余容量与总容量，各 4 字节，低字节在前
        this.residueSpace = ByteUtils.byteArrayToIntLittleEndian(Arrays.copyOfRange(data, 8, 12));
        // For example, bytes 60 4D 2F 00 at offsets 8 to 11 give 0x002F4D60 = 3100000, and a size
        // with its top bit set reads as negative.
        this.totalSpace = ByteUtils.byteArrayToIntLittleEndian(Arrays.copyOfRange(data, 12, 16));
    }

    public int getResidueSpace() {
        return residueSpace;
    }

    public int getTotalSpace() {
        return totalSpace;
    }
}
