/*
 * Mutable holder of one device's name, MAC, the isConnected and isbtConnected flags and its
 * recordState code.
 */
package com.selmetix.pnote.bean;

/**
 * 当前设备的连接与录音状态，recordState：0 停止，1 录音中，2 暂停
 */
public class WindDeviceInfo {

    public String name;
    public String MAC;
    public boolean isConnected;
    public boolean isbtConnected;
    public int recordState;
}
