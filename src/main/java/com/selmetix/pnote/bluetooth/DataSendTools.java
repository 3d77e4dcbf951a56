/*
 * Keeps one shared queue of byte frames and, once started, hands them to
 * WindBluetoothService.sendData one at a time on a Timer thread. The first frame goes out after
 * 2000 ms and each later frame 200 ms after the previous one, with index as the cursor into the
 * list.
 */
package com.selmetix.pnote.bluetooth;

import com.selmetix.pnote.service.WindBluetoothService;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DataSendTools {

    private static DataSendTools dataSendTools;

    private int index;
    private List<byte[]> sendDataList;

    public static DataSendTools shareInfo(){

        if (dataSendTools == null){
            dataSendTools = new DataSendTools();
            dataSendTools.initData();
        }
        return dataSendTools;
    }

    private void initData(){
        index = 0;
        sendDataList = new ArrayList<>();
    }

    public void initDataToDevice(){
        // Start only when no transfer is in progress and there is something to send
        if ((index == 0 || index >= sendDataList.size()) && sendDataList.size() != 0){
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    WindBluetoothService.sendData(sendDataList.get(index));
                    index ++;
                    // Cancelling stops further runs. Resetting index to 0 lets a later
                    // initDataToDevice call start again and replay the whole list from the first
                    // frame.
                    if (timer != null && index >= sendDataList.size()){
                        timer.cancel();
                        index = 0;
                    }
                }
            },2000,200);
        }
    }
}
