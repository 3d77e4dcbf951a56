/*
 * PNoteTest shows the events as JSON text with quoted string values, such as "cbc":"87".
 */
package com.selmetix.pnote.ui;

/**
 * 设备数据回调：JSON 事件、实时录音数据、文件传输数据
 */
public interface DeviceDataListener {

    void onDeviceDataEvent(String content);

    void onDeviceRecordData(byte[] data);

    void onDeviceFileData(byte[] data);
}
