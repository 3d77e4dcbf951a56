/*
 * Static helpers for protocol byte arrays: joining, splitting, hex text and endian conversion.
 * Each byte is masked with 0xFF before it is shifted, so a negative byte adds no sign bits. No
 * method checks lengths, so an array that is too short throws.
 */
package com.selmetix.pnote.util;

import java.util.ArrayList;
import java.util.List;

public class ByteUtils {

    /**
     * 按顺序拼接多个数组
     */
    public static byte[] byteMergerAll(byte[]... values) {
        // The first pass sums the lengths so the result is allocated once; with no arguments it is
        // empty.
        int length = 0;
        for (byte[] value : values) {
            length += value.length;
        }
        byte[] all = new byte[length];
        int index = 0;
        for (byte[] value : values) {
            System.arraycopy(value, 0, all, index, value.length);
            index += value.length;
        }
        return all;
    }

    /**
     * 4 字节，高字节在前
     */
    public static int byteArrayToInt(byte[] b) {
        // Reads only the first four bytes, so {0x00, 0x00, 0x01, 0x02} gives 258.
        return (b[0] & 0xFF) << 24 | (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | (b[3] & 0xFF);
    }

    /**
     * 4 字节，低字节在前
     */
    public static int byteArrayToIntLittleEndian(byte[] b) {
        // Same four bytes in reverse order, so {2, 1, 0, 0} gives 258.
        return (b[3] & 0xFF) << 24 | (b[2] & 0xFF) << 16 | (b[1] & 0xFF) << 8 | (b[0] & 0xFF);
    }

    public static byte[] intToBytesLittleEndian(int value) {
        // The inverse of byteArrayToIntLittleEndian: 258 becomes {2, 1, 0, 0}, and -1 becomes four
        // 0xFF bytes.
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Two uppercase digits per byte, so {0x0A, 0xFF} gives "0AFF" and an empty array gives
            // "".
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * 按 size 切分，最后一块为剩余部分
     */
    public static List<byte[]> splitBytes(byte[] data, int size) {
        List<byte[]> list = new ArrayList<>();
        for (int i = 0; i < data.length; i += size) {
            // For example, 10 bytes with size 4 give parts of 4, 4 and 2, and empty data gives an
            // empty list; size must be above 0.
            byte[] part = new byte[Math.min(size, data.length - i)];
            System.arraycopy(data, i, part, 0, part.length);
            list.add(part);
        }
        return list;
    }

    /**
     * 2 字节转 short，bigEndian 为 false 时低字节在前
     */
    public static short getShort(byte[] b, boolean bigEndian) {
        if (bigEndian) {
            return (short) ((b[0] & 0xFF) << 8 | (b[1] & 0xFF));
        }
        // In the little-endian case {0x34, 0x12} gives 0x1234, and the short cast makes {0xFF,
        // 0xFF} give -1.
        return (short) ((b[1] & 0xFF) << 8 | (b[0] & 0xFF));
    }
}
