/*
 * A single-method callback that hands its implementer a raw byte buffer.
 */
package com.selmetix.pnote.service;

public interface DeviceWiFiDataCallback {

    void onDeviceWiFiAvailable(byte[] buffer);
}
