/*
 * Static helpers for checking frames: a one-byte negated sum over a prefix of the data, and a
 * 16-bit CRC over a whole array.
 */
package com.selmetix.pnote.bluetooth.instruction;

public class InstructionUtil {

	/**
	 * Two's complement of the sum of the first {@code length} bytes.
	 */
	public static byte getCommandSum(byte[] data, int length) {
		int temp = 0;
		for (int i = 0; i < length; i++) {
			temp += data[i];
		}
		return (byte) ((0 - temp) & 0xff);
	}
	
    /**
     * CRC 校验
     * 
     * @param InBuffer
     * @return CRC
     */
    public static int getCRC(byte[] InBuffer) {

        // This is the reflected CRC-16 with polynomial 0xA001 and initial value 0xFFFF, as used by
        // Modbus, with each byte consumed low bit first and no final XOR.
        int wCrc = 0xffff;

        for (int i = 0; i < InBuffer.length; i++) {
            wCrc ^= InBuffer[i] & 0xff;
            for (int j = 0; j < 8; j++) {
                if ((wCrc & 0x01) != 0) {
                    wCrc = (wCrc >> 1) ^ 0xa001;
                } else {
                    wCrc = wCrc >> 1;
                }
            }
        }
        // Swaps the two bytes of the result, so the high byte of the returned int holds the CRC's
        // low byte.
        return (wCrc & 0xff00) >> 8 | (wCrc & 0x00ff) << 8;
    }

}
