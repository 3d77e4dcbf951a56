/*
 * Takes the device state from the payload byte at offset 8, read signed, so a raw 0xFF gives -1.
 */
package com.selmetix.pnote.bluetooth.response;

import com.selmetix.pnote.bluetooth.BaseInstruct;

public class DeviceStateResponseInstruct extends BaseInstruct {

    private int deviceState;

    public DeviceStateResponseInstruct(byte[] data) {
        super(data);
        // Needs a frame of at least 9 bytes.
        this.deviceState = data[8];
    }

    public int getDeviceState() {
        return deviceState;
    }
}
