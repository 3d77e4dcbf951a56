/*
 * Plain holder for one entry of the device's recording list, which FileListResponseInstruct fills
 * with time, storage and name.
 */
package com.selmetix.pnote.bean;

/**
 * 设备端录音文件
 */
public class PenFileInfo {

    public int time;
    public int storage;
    public String name;
}
