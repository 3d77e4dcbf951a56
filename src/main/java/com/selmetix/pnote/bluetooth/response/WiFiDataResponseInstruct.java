/*
 * Reads a Wi-Fi status reply in which the byte at offset 8 is the state. Only when the state is 0
 * are the remaining bytes decoded with the platform charset into the network name; otherwise the
 * name stays null.
 */
package com.selmetix.pnote.bluetooth.response;

import com.selmetix.pnote.bluetooth.BaseInstruct;

public class WiFiDataResponseInstruct extends BaseInstruct {

    private String wifiNameData;
    private int state;

    public WiFiDataResponseInstruct(byte[] data) {
        super(data);
        this.state = data[8];
        if (state == 0){
            byte[] wifiName = new byte[data.length - 9];
            System.arraycopy(data, 9, wifiName,0,data.length - 9);
            this.wifiNameData = new String(wifiName);
        }
    }

    public String getWifiNameData() {
        return wifiNameData;
    }

    public int getState() {
        return state;
    }
}
