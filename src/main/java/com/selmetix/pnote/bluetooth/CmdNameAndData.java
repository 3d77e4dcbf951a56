/*
 * Pairs a finished frame with a label made by appending each command value in decimal, so (0, 3)
 * gives "03". The builder itself is returned, not a copy.
 */
package com.selmetix.pnote.bluetooth;

public class CmdNameAndData {

    private final byte[] data;
    private final StringBuilder cmdStr = new StringBuilder();

    public CmdNameAndData(byte[] data, int... cmdBytes) {
        this.data = data;

        for (int cmdByte : cmdBytes) {
            cmdStr.append(cmdByte);
        }
    }

    public byte[] getData() {
        return data;
    }


    public StringBuilder getCmdStr() {
        return cmdStr;
    }
}
