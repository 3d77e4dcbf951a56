/*
 * Carries one Bluetooth notification between components: a BluetoothType tag plus whichever
 * payload the sender fills in. The payload can be raw frame bytes, an RxAndroidBle scan result,
 * two strings or a flag.
 */
package com.selmetix.pnote.bluetooth;

import com.polidea.rxandroidble2.scan.ScanResult;

public class BluetoothEvent {

    private BluetoothType bluetoothType;
    private byte[] buffer;
    private ScanResult scanResult;
    private String otherBuffer;
    private String otherBuffer1;
    private boolean bufBoolean;

    /**
     * Only the type is set here; the payload fields stay null, or false for the flag, until a
     * setter fills them.
     */
    public BluetoothEvent(BluetoothType bluetoothType) {
        this.bluetoothType = bluetoothType;
    }

    public BluetoothType getBluetoothType() {
        return bluetoothType;
    }

    public void setBluetoothType(BluetoothType bluetoothType) {
        this.bluetoothType = bluetoothType;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }

    public ScanResult getScanResult() {
        return scanResult;
    }

    public void setScanResult(ScanResult scanResult) {
        this.scanResult = scanResult;
    }

    public String getOtherBuffer() {
        return otherBuffer;
    }

    public void setOtherBuffer(String otherBuffer) {
        this.otherBuffer = otherBuffer;
    }

    public boolean isBufBoolean() {
        return bufBoolean;
    }

    public void setBufBoolean(boolean bufBoolean) {
        this.bufBoolean = bufBoolean;
    }

    public String getOtherBuffer1() {
        return otherBuffer1;
    }

    public void setOtherBuffer1(String otherBuffer1) {
        this.otherBuffer1 = otherBuffer1;
    }
}
