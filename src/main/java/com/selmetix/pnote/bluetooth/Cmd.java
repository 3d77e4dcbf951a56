/*
 * Builds outgoing command frames. Each public builder lays out a payload of a command-type byte, a
 * command-number byte and optional arguments, and passes it to base. base wraps the payload with
 * the header 0x5A, a rolling index, a CRC and the length. The frame is returned together with a
 * label in CmdNameAndData. All builders share one static index counter, so the order in which
 * frames are built decides their index bytes, and checkTime restarts that count.
 */
package com.selmetix.pnote.bluetooth;

import com.selmetix.pnote.util.ByteUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class Cmd {

    // 每次读取文件数据的大小
    private static final int ONCE_READ_FILE_SIZE = 5;

    /**
     * Command-type values written to byte 0 of each payload; several builders use the literals 3
     * and 4 directly instead.
     */
    public static final byte CONTROL = (byte) 0x00;
    public static final byte AUDIO_DATA = (byte) 0x01;
    public static final byte FILE_TRANS = (byte) 0x02;
    public static final byte ACK = (byte) 0x03;

    /**
     * Shared frame counter: each call to base uses its current value modulo 256 as the index byte,
     * then increments it.
     */
    private static int position = 0;

    private static String byteToString(byte b) {
        return String.valueOf(b);
    }

    public static CmdNameAndData checkTime() {
        // Resetting first makes the time frame carry index 0, and frames built afterwards count on
        // from 1.
        position = 0;
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // The year is split into a low byte then a high byte (year % 256, year / 256). One is
        // added to the month because Calendar.MONTH counts from zero.
        byte[] cmd = {CONTROL, (byte) 0, (byte) (year % 256), (byte) (year / 256), (byte) (calendar.get(
            Calendar.MONTH) + 1), (byte) calendar
            .get(Calendar.DAY_OF_MONTH), (byte) calendar
            .get(Calendar.HOUR_OF_DAY), (byte) calendar
            .get(Calendar.MINUTE), (byte) calendar
            .get(Calendar.SECOND)};
        return new CmdNameAndData(base(cmd), cmd[0], cmd[1]);
    }

    /**
     * The argument is ignored; this always builds a fresh time frame.
     */
    public static CmdNameAndData syncTime(byte[] bIn) {
        return Cmd.checkTime();
    }

    public static CmdNameAndData getBattery() {
        byte[] cmd = {CONTROL, (byte) 3};
        return new CmdNameAndData(base(cmd), cmd[0], cmd[1]);
    }

    public static CmdNameAndData getSnData() {
        byte[] cmd = {CONTROL, (byte) 12};
        return new CmdNameAndData(base(cmd), cmd[0], cmd[1]);
    }

    public static CmdNameAndData getDeviceStateData() {
        byte[] cmd = {(byte) 3, (byte) 19};
        return new CmdNameAndData(base(cmd), cmd[0], cmd[1]);
    }

    public static CmdNameAndData getRecordTime() {
        byte[] cmd = {(byte) 3, (byte) 21};
        return new CmdNameAndData(base(cmd), cmd[0], cmd[1]);
    }

    public static CmdNameAndData getRecordFileName() {
        byte[] cmd = {(byte) 3, (byte) 23};
        return new CmdNameAndData(base(cmd), cmd[0], cmd[1]);
    }

    public static CmdNameAndData getSize() {
        byte[] cmd = {CONTROL, (byte) 1};
        return new CmdNameAndData(base(cmd), cmd[0], cmd[1]);
    }

    public static CmdNameAndData getCurDeviceGain() {
        byte[] cmd = {(byte) 3, (byte) 25};
        return new CmdNameAndData(base(cmd), cmd[0], cmd[1]);
    }

    public static CmdNameAndData setCurDeviceGain(int curState) {
        // Only the low 8 bits of curState are sent.
        byte[] cmd = {(byte) 3, (byte) 27, (byte) curState};
        return new CmdNameAndData(base(cmd), cmd[0], cmd[1], cmd[2]);
    }

    public static CmdNameAndData getCurDeviceLowPowerRecordMode() {
        byte[] cmd = {CONTROL, (byte) 25};
        return new CmdNameAndData(base(cmd), cmd[0], cmd[1]);
    }

    public static CmdNameAndData setCurDeviceLowPowerRecordMode(int curState) {
        byte[] cmd = {CONTROL, (byte) 27, (byte) curState};
        return new CmdNameAndData(base(cmd), cmd[0], cmd[1], cmd[2]);
    }

    public static CmdNameAndData getSetting() {
        byte[] cmd = {CONTROL, (byte) 5};
        return new CmdNameAndData(base(cmd), cmd[0], cmd[1]);
    }

    /**
     * The caller's byte becomes the command number itself, followed by 1 for checked and 0
     * otherwise.
     */
    public static CmdNameAndData setSetting(byte b, boolean isChecked) {
        byte[] cmd = {CONTROL, b, (byte) (isChecked ? 1 : 0)};
        return new CmdNameAndData(base(cmd), cmd[0], cmd[1], cmd[2]);
    }

    public static CmdNameAndData getVersion() {
        byte[] cmd = {CONTROL, (byte) 10};
        return new CmdNameAndData(base(cmd), cmd[0], cmd[1]);
    }

    public static CmdNameAndData getBind() {
        byte[] cmd = {CONTROL, (byte) 16};
        return new CmdNameAndData(base(cmd), cmd[0], cmd[1]);
    }

    public static CmdNameAndData getUnBind() {
        byte[] cmd = {CONTROL, (byte) 17};
        return new CmdNameAndData(base(cmd), cmd[0], cmd[1]);
    }

    public static CmdNameAndData sendAppShowState(byte b) {
        byte[] cmd = {CONTROL, (byte) 18, b};
        return new CmdNameAndData(base(cmd), cmd[0], cmd[1], cmd[2]);
    }

    public static CmdNameAndData getSn() {
        byte[] cmd = {CONTROL, (byte) 12};
        return new CmdNameAndData(base(cmd), cmd[0], cmd[1]);
    }

    public static CmdNameAndData startBtnBackRecord() {
        byte[] cmd = {(byte) 3, (byte) 2, (byte) 1};
        return new CmdNameAndData(base(cmd), cmd[0], cmd[1], cmd[2]);
    }

    public static CmdNameAndData stopBtnBackRecord() {
        byte[] cmd = {(byte) 3, (byte) 4, (byte) 1};
        return new CmdNameAndData(base(cmd), cmd[0], cmd[1], cmd[2]);
    }

    public static CmdNameAndData pauseBtnBackRecord() {
        byte[] cmd = {(byte) 3, (byte) 6, (byte) 1};
        return new CmdNameAndData(base(cmd), cmd[0], cmd[1], cmd[2]);
    }

    public static CmdNameAndData continueBtnBackRecord() {
        byte[] cmd = {(byte) 3, (byte) 8, (byte) 1};
        return new CmdNameAndData(base(cmd), cmd[0], cmd[1], cmd[2]);
    }

    public static CmdNameAndData startRecord() {
        byte[] cmd = {AUDIO_DATA, (byte) 0};
        return new CmdNameAndData(base(cmd), cmd[0], cmd[1]);
    }

    public static CmdNameAndData startTranscribe() {
        byte[] cmd = {AUDIO_DATA, (byte) 1};
        return new CmdNameAndData(base(cmd), cmd[0], cmd[1]);
    }

    public static CmdNameAndData continueRecord() {
        byte[] cmd = {AUDIO_DATA, (byte) 3, (byte) 0};
        return new CmdNameAndData(base(cmd), cmd[0], cmd[1], cmd[2]);
    }

    public static CmdNameAndData pauseRecord() {
        byte[] cmd = {AUDIO_DATA, (byte) 3, (byte) 1};
        return new CmdNameAndData(base(cmd), cmd[0], cmd[1], cmd[2]);
    }

    public static CmdNameAndData stopRecord() {
        byte[] cmd = {AUDIO_DATA, (byte) 2};
        return new CmdNameAndData(base(cmd), cmd[0], cmd[1]);
    }

    public static CmdNameAndData getAudioList() {
        byte[] cmd = {FILE_TRANS, (byte) 0};
        return new CmdNameAndData(base(cmd), cmd[0], cmd[0]);
    }

    public static CmdNameAndData getFileData(byte[] fileNameBytes, String start) {
        // Layout: type, number 2, the start offset as little-endian bytes at 2..5, then the file
        // name from byte 6. A null start leaves 2..5 zero, and a non-numeric start throws
        // NumberFormatException from parseInt.
        byte[] cmd = new byte[fileNameBytes.length + 6];
        // CMD 类型
        cmd[0] = FILE_TRANS;
        // CMD 编号
        cmd[1] = (byte) 2;
        // start
        if (start != null) {
            byte[] startBytes = ByteUtils.intToBytesLittleEndian(Integer.parseInt(start));
            System.arraycopy(
                startBytes, 0, cmd, 2, startBytes.length);
        }
        // 文件名
        System.arraycopy(fileNameBytes, 0, cmd, 6, fileNameBytes.length);

        return new CmdNameAndData(base(cmd), cmd[0], cmd[0]);
    }

    public static CmdNameAndData getFileDataByFromToEnd(byte[] fileNameBytes, String from, String end) {
        // Same scheme with two offsets: from at 2..5, end at 6..9, name from byte 10.
        byte[] cmd = new byte[fileNameBytes.length + 10];
        // CMD 类型
        cmd[0] = FILE_TRANS;
        // CMD 编号
        cmd[1] = (byte) 12;
        byte[] fromBytes = ByteUtils.intToBytesLittleEndian(Integer.parseInt(from));
        System.arraycopy(
            fromBytes, 0, cmd, 2, fromBytes.length);
        byte[] endBytes = ByteUtils.intToBytesLittleEndian(Integer.parseInt(end));
        System.arraycopy(
            endBytes, 0, cmd, 6, endBytes.length);

        // 文件名
        System.arraycopy(fileNameBytes, 0, cmd, 10, fileNameBytes.length);

        return new CmdNameAndData(base(cmd), cmd[0], cmd[0]);
    }

    public static CmdNameAndData delFileData(byte[] fileNameBytes) {
        // Bytes 2..5 are left zero; only the name is copied, starting at byte 6.
        byte[] cmd = new byte[fileNameBytes.length + 6];
        // CMD 类型
        cmd[0] = FILE_TRANS;
        // CMD 编号
        cmd[1] = (byte) 8;
        // 文件名
        System.arraycopy(fileNameBytes, 0, cmd, 6, fileNameBytes.length);

        return new CmdNameAndData(base(cmd), cmd[0], cmd[0]);
    }

    public static CmdNameAndData delAllFileData() {
        byte[] cmd = {FILE_TRANS, (byte) 9};
        return new CmdNameAndData(base(cmd), cmd[0], cmd[0]);
    }

    public static CmdNameAndData openWiFi() {
        byte[] cmd = {CONTROL, (byte) 19};
        return new CmdNameAndData(base(cmd), cmd[0], cmd[1]);
    }

    public static CmdNameAndData closeWiFi() {
        byte[] cmd = {CONTROL, (byte) 21};
        return new CmdNameAndData(base(cmd), cmd[0], cmd[1]);
    }

    public static CmdNameAndData hotspotState() {
        byte[] cmd = {CONTROL, (byte) 24};
        return new CmdNameAndData(base(cmd), cmd[0], cmd[1]);
    }

    /**
     * Ota
     */
    public static CmdNameAndData getDeviceVersionCode() {
        byte[] cmd = {(byte) 4, (byte) 0};
        return new CmdNameAndData(base(cmd), cmd[0], cmd[1]);
    }

    public static CmdNameAndData requestDeviceGotoOtaMode() {
        byte[] cmd = {(byte) 4, (byte) 2};
        return new CmdNameAndData(base(cmd), cmd[0], cmd[1]);
    }

    public static CmdNameAndData sendOtaFileData(byte[] fileData) {
        // The whole chunk goes into one frame; base keeps only 16 bits of the length, so chunks
        // must stay under 65536 bytes including the two command bytes.
        byte[] cmd = new byte[fileData.length + 2];
        // CMD 类型
        cmd[0] = (byte) 4;
        // CMD 编号
        cmd[1] = (byte) 4;
        // 文件内容
        System.arraycopy(fileData, 0, cmd, 2, fileData.length);

        return new CmdNameAndData(base(cmd), cmd[0], cmd[1]);
    }

    public static CmdNameAndData sendOtaFileMD5(byte[] fileMD5) {
        byte[] cmd = new byte[fileMD5.length + 2];
        // CMD 类型
        cmd[0] = (byte) 4;
        // CMD 编号
        cmd[1] = (byte) 5;
        // 文件 MD5
        System.arraycopy(fileMD5, 0, cmd, 2, fileMD5.length);

        return new CmdNameAndData(base(cmd), cmd[0], cmd[1]);
    }

    public static CmdNameAndData stopFileInput() {
        // The third byte is allocated but left zero.
        byte[] cmd = new byte[3];
        // CMD 类型
        cmd[0] = FILE_TRANS;
        // CMD 编号
        cmd[1] = (byte) 7;

        return new CmdNameAndData(base(cmd), cmd[0], cmd[1]);
    }

    public static CmdNameAndData pauseFileInput(boolean isOpenWifi) {
        byte[] cmd = {FILE_TRANS, (byte) 10, (byte) (isOpenWifi ? 1 : 0)};
        return new CmdNameAndData(base(cmd), cmd[0], cmd[1], cmd[2]);
    }

    /**
     * Layout: type, number 8, the name count as four little-endian bytes, then one 20-byte slot
     * per name, zero-padded. Two names give 2 * 20 + 6 = 46 bytes with count bytes 2, 0, 0, 0. An
     * empty list gives a 6-byte payload with a zero count. Names are encoded with the platform
     * default charset.
     */
    public static CmdNameAndData delAudio(ArrayList<String> listData) {
        int len = listData.size();
        byte b0 = (byte) (len & 0xFF);
        byte b1 = (byte) (len / 256 & 0xFF);
        byte b2 = (byte) (len / 65536 & 0xFF);
        byte b3 = (byte) (len / 16777216 & 0xFF);

        byte[] cmd = new byte[20 * listData.size() + 6];
        // CMD 类型
        cmd[0] = FILE_TRANS;
        // CMD 编号
        cmd[1] = (byte) 8;
        cmd[2] = b0;
        cmd[3] = b1;
        cmd[4] = b2;
        cmd[5] = b3;

        byte[] nameBytes;
        for (int i = 0; i < listData.size(); ++i) {
            // 文件名
            nameBytes = listData.get(i).getBytes();
            // A name longer than 20 bytes runs into the next slot; for the last name, the copy
            // throws IndexOutOfBoundsException instead.
            System.arraycopy(nameBytes, 0, cmd, 6 + i * 20, nameBytes.length);
        }

        return new CmdNameAndData(base(cmd), cmd[0], cmd[1]);
    }

    public static CmdNameAndData delAllAudio() {
        byte[] cmd = {FILE_TRANS, (byte) 9};
        return new CmdNameAndData(base(cmd), cmd[0], cmd[1]);
    }

    public static CmdNameAndData ack(int ackIndex) {
        // Only the low byte of ackIndex is sent, and the label holds just the ACK type.
        byte[] cmd = {ACK, (byte) (ackIndex & 0xFF)};
        return new CmdNameAndData(base(cmd), cmd[0]);
    }

    /**
     * 构建帧
     *
     */
    public static byte[] base(byte[] data) {
        // Frame: 0x5A, index, CRC low, CRC high, length low, length high, then the payload. A
        // 2-byte payload {0, 3} gives an 8-byte frame whose length bytes are 2, 0.
        byte[] bufferTx = new byte[data.length + 6];
        bufferTx[0] = (byte) 0x5A;
        bufferTx[1] = (byte) (position++ % 256);

        byte lenLow = (byte) (data.length & 0xFF);
        byte lenHigh = (byte) (data.length / 256);
        bufferTx[4] = lenLow;
        bufferTx[5] = lenHigh;

        // The CRC covers the two length bytes plus the payload, not the header or index, so a
        // receiver must check the same span.
        byte[] temp = new byte[2 + data.length];
        temp[0] = lenLow;
        temp[1] = lenHigh;
        System.arraycopy(data, 0, temp, 2, data.length);

        int crc = CRC16_XMODEM(temp);
        // The CRC is stored little-endian at bytes 2..3, matching how BaseInstruct reads it.
        bufferTx[3] = (byte) (crc / 256);
        bufferTx[2] = (byte) (crc & 0xFF);

        System.arraycopy(data, 0, bufferTx, 6, data.length);
        return bufferTx;
    }

    /**
     * CRC-16/XMODEM computed bit by bit, most significant bit first: polynomial 0x1021, initial
     * value 0, no final XOR.
     */
    public static int CRC16_XMODEM(byte[] data) {
        int crc = 0x00;
        int polynomial = 0x1021;
        for (byte b : data) {
            for (int i = 0; i < 8; i++) {
                boolean bit = ((b >> (7 - i) & 1) == 1);
                boolean c15 = ((crc >> 15 & 1) == 1);
                // The int keeps growing past 16 bits, but only bit 15 is tested each step, and the
                // final mask removes the rest.
                crc <<= 1;
                if (c15 ^ bit) {
                    crc ^= polynomial;
                }
            }
        }

        return crc & 0xffff;
    }
}
