/*
 * Models one protocol frame: a header byte, a frame index, a little-endian CRC, a little-endian
 * length, a type byte and the payload. This is the same layout Cmd.base writes. A frame can be
 * parsed from received bytes or assembled through the setters and serialised by getBuffer.
 */
package com.selmetix.pnote.bluetooth;

import com.selmetix.pnote.util.ByteUtils;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BaseInstruct implements Serializable {

    private byte header = 0x5A;
    private byte index;
    private int crcCheck;
    private int dataType;
    private int len;
    private byte[] data = new byte[0];
    private byte[] buffer;

    private String macAddress;

    public BaseInstruct() {
    }

    /**
     * Needs at least 7 bytes, or the fixed-offset reads throw. The CRC is stored but not checked
     * against the payload, and the given array is kept as the buffer.
     */
    public BaseInstruct(byte[] bytes) {
        buffer = bytes;
        header = bytes[0];
        index = bytes[1];

        byte[] bufCrc = {bytes[2], bytes[3]};
        crcCheck = ByteBuffer.wrap(bufCrc).order(ByteOrder.LITTLE_ENDIAN).getShort();

        byte[] bufLen = {bytes[4], bytes[5]};
        len = ByteBuffer.wrap(bufLen).order(ByteOrder.LITTLE_ENDIAN).getShort();
        dataType = ((int) bytes[6] & 0XFF);
        // The length includes the type byte, so the payload is len - 1 bytes, cut down to what
        // actually arrived. For example, len 5 in a 9-byte frame gives min(4, 2) = 2. getShort is
        // signed, so a length of 0x8000 or more reads as negative, and max then yields an empty
        // payload.
        int dataLen = Math.max(0, Math.min(len - 1, bytes.length - 7));
        byte[] temp = new byte[dataLen];
        System.arraycopy(bytes, 7, temp, 0, temp.length);

        data = temp;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public void setLen(int len) {
        this.len = len;
    }

    public int getCrcCheck() {
        return crcCheck;
    }

    public void setCrcCheck(int crcCheck) {
        this.crcCheck = crcCheck;
    }

    public byte getHeader() {
        return header;
    }

    public void setHeader(byte header) {
        this.header = header;
    }

    public byte getIndex() {
        return index;
    }

    public void setIndex(byte index) {
        this.index = index;
    }

    public int getLen() {
        return len;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Built once from the fields and then cached, so setters called later have no effect until
     * setBuffer(null) clears it. Only the low 16 bits of crcCheck and len are written.
     */
    public byte[] getBuffer() {
        if (buffer == null) {
            buffer = ByteUtils.byteMergerAll(new byte[]{header, index, (byte) crcCheck, (byte) (crcCheck >> 8),
                    (byte) len, (byte) (len >> 8), (byte) dataType}, data);
        }
        return buffer;
    }

    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }
}
