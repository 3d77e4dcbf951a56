/*
 * The version text is every byte from offset 8 to the end of the frame, decoded as UTF-8 and
 * trimmed.
 */
package com.selmetix.pnote.bluetooth.response;

import com.selmetix.pnote.bluetooth.BaseInstruct;

import java.nio.charset.StandardCharsets;

public class DeviceVersionResponseInstruct extends BaseInstruct {

    private String deviceVersion;

    public DeviceVersionResponseInstruct(byte[] data) {
        super(data);
        // trim() strips every char up to U+0020 at both ends, NUL padding included, and an 8-byte
        // frame gives an empty string.
        this.deviceVersion = new String(data, 8, data.length - 8, StandardCharsets.UTF_8).trim();
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }
}
