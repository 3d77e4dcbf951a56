/*
 * Holds two int codes for kinds of callback, read as plain constants.
 */
package com.selmetix.pnote.util;

public class WindDefine {

    // 连接结果回调
    public static final int BACK_CONNECT = 1;
    // 设备状态回调
    public static final int BACK_DEVICESTATE = 2;
}
