/*
 * Runs an Android bound service that talks to a Bluetooth LE device and, optionally, a WiFi socket
 * on that device, and turns the device's replies into JSON events for one DeviceDataListener.
 * Requests arrive as EventBus BluetoothEvents on the main thread and mostly become command packets
 * appended to the commands deque. A writer timer then sends one packet every 100 ms to the write
 * characteristic. Packets from the three notification streams and the WiFi socket go into
 * backATdatas, and a reader timer parses one every 5 ms through handlerInstruct. OTA commands and
 * firmware chunks skip the queue and go straight to the OTA characteristic or the socket.
 * Connection changes come back through EventBus and update the shared deviceInfo, which most
 * reports read.
 */
package com.selmetix.pnote.service;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelUuid;

import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.http.WebSocket;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;
import com.selmetix.pnote.bean.PenFileInfo;
import com.selmetix.pnote.bean.WindDeviceInfo;
import com.selmetix.pnote.bluetooth.BaseInstruct;
import com.selmetix.pnote.bluetooth.BluetoothEvent;
import com.selmetix.pnote.bluetooth.BluetoothType;
import com.selmetix.pnote.bluetooth.Cmd;
import com.selmetix.pnote.bluetooth.response.CBCResponseInstruct;
import com.selmetix.pnote.bluetooth.response.DeviceStateResponseInstruct;
import com.selmetix.pnote.bluetooth.response.DeviceVersionResponseInstruct;
import com.selmetix.pnote.bluetooth.response.FileDataResponseInstruct;
import com.selmetix.pnote.bluetooth.response.FileEndResponseInstruct;
import com.selmetix.pnote.bluetooth.response.FileListResponseInstruct;
import com.selmetix.pnote.bluetooth.response.FileNameResponseInstruct;
import com.selmetix.pnote.bluetooth.response.RealTimeResponseInstruct;
import com.selmetix.pnote.bluetooth.response.SizeResponseInstruct;
import com.selmetix.pnote.bluetooth.response.SnDataResponseInstruct;
import com.selmetix.pnote.bluetooth.response.WiFiDataResponseInstruct;
import com.selmetix.pnote.ui.DeviceDataListener;
import com.selmetix.pnote.util.ByteUtils;
import com.selmetix.pnote.util.PNoteLogger;
import com.selmetix.pnote.util.WindDefine;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.x;

/**
 * Besides the EventBus handlers, the service is the callback target for the WiFi socket
 * (LongSocketClient.SocketCallback and DeviceWiFiDataCallback) and for the AsyncHttp WebSocket
 * string and data callbacks. Incoming WiFi bytes therefore reach the same parser as BLE
 * notifications.
 */
public class WindBluetoothService extends Service implements WebSocket.StringCallback, DataCallback, DeviceWiFiDataCallback, LongSocketClient.SocketCallback {

    private static final String TAG = "BluetoothService";

    private RxBleClient rxBleClient;
    /**
     * Set when establishConnection emits, and read by both write helpers. While it or the matching
     * characteristic is null, those helpers write nothing.
     */
    private RxBleConnection rxBleConnection;
    private Disposable scanDisposable;
    private Disposable connectDisposable;
    private Disposable notifyDisposable;
    private Disposable reocordDataNotifyDisposable;
    private Disposable writeDisposable;
    private Disposable commandDisposable;
    private Disposable connectStateDisposable;

    /**
     * Filled during service discovery in connectToDevice by matching characteristic UUIDs and
     * property bits. Each stays null if the device does not expose it.
     */
    private BluetoothGattCharacteristic writeBluetoothGattCharacteristic;
    private BluetoothGattCharacteristic notifyBluetoothGattCharacteristic;
    private BluetoothGattCharacteristic reocordDataNotifyBluetoothGattCharacteristic;


    private String btName;
    private String connectName;
    /**
     * isRecording gates whether realtime audio packets reach the listener and whether a
     * device-reported file name replaces pcmFileName. The recording cases in onMessageEvent set
     * it, and so does the record-time reply.
     */
    private boolean isRecording;
    private boolean isPauseRecord;

    /**
     * Only one listener is held, and every report checks it for null first. While none is set,
     * events and data are dropped and nothing is buffered for later.
     */
    private DeviceDataListener dataListener;
    private boolean isTransferJoint;
    private String jointMp3FileName;
    private String asrUrl;
    private Gson gson;
    private int fromIndex;
    private boolean isCheck;

    private final IBinder binder = new LocalBinder();
    /**
     * Holds one ScanResult per MAC address from the current scan. A CONNECT request can only reach
     * a device found here, and each new scan clears it.
     */
    private List<ScanResult> scanResultList;
    private WindDeviceInfo deviceInfo;

    /**
     * Outgoing packets in send order, filled from the main thread and drained by the writer pump
     * in getData on its timer thread, so the deque is a thread-safe one.
     */
    private LinkedBlockingDeque<byte[]> commands = new LinkedBlockingDeque<>();
    /**
     * Incoming packets from every notification stream and the WiFi socket, drained one at a time
     * by the reader pump. Those threads differ, so the list is synchronized.
     */
    private List<byte[]> backATdatas = Collections.synchronizedList(new ArrayList<>());
    private List<byte[]> backRecorddatas = new ArrayList<>();

    /**
     * progress and tranferCount are reset to 0 when a transfer starts or a file-name reply
     * arrives. progress is passed to the listener with the file-end reply.
     */
    private int progress;
    private int tranferCount;
    private int sendTimes = 0;
    private StringBuffer resultBuffer = new StringBuffer();
    private StringBuffer tmpBuffer = new StringBuffer();
    private String mp3FileName;
    private String pcmFileName;
    private boolean isUserScan;
    private boolean isCanSendData;
    /**
     * Held only while a WiFi session exists. onDisconnect, DISCONNECTWIFI, the subtype-22 reply
     * and onDestroy set it back to null, and the next CONNECTWIFI then builds it again through
     * initWiFiSocket.
     */
    private LongSocketClient wiFiSocket;
    private Disposable otaDisposable;
    private BluetoothGattCharacteristic otaBluetoothGattCharacteristic;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    /**
     * Lets a client in the same process that binds to the service get the running instance, for
     * example to call setDeviceDataListener.
     */
    public class LocalBinder extends Binder {
        public WindBluetoothService getService() {
            return WindBluetoothService.this;
        }
    }

    /**
     * Replaces any earlier listener. All later reports, including those from background threads
     * and timer callbacks, go to the new one.
     */
    public void setDeviceDataListener(DeviceDataListener dataListener) {
        this.dataListener = dataListener;
    }

    /**
     * Runs once per service instance. deviceInfo is created last, so all connection reporting
     * starts from a fresh WindDeviceInfo with isConnected false.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // This handler is global to the process. Any RxJava error with no subscriber to take it
        // lands here, including errors from the record-data notification, which has no error
        // callback. While a device is connected it restarts both pumps; it always reports the
        // current connection state.
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) throws Exception {
                if (deviceInfo.isConnected) {
                    getData();
                }
                if (dataListener != null) {
                    dataListener.onDeviceDataEvent(BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected));
                }
            }
        });
        // Initializes the xUtils library with the application context before any code uses it.
        x.Ext.init(getApplication());
        isTransferJoint = false;
        isCheck = true;
        scanResultList = new ArrayList<>();
        rxBleClient = RxBleClient.create(this);
        // Registration makes both onMessageEvent overloads receive events. onDestroy undoes it, so
        // requests posted after the service is destroyed reach no handler.
        EventBus.getDefault().register(this);
        deviceInfo = new WindDeviceInfo();
    }


    private boolean connectedBtDevice(boolean isPopEnable) {

        int backType = isPopEnable ? WindDefine.BACK_CONNECT : WindDefine.BACK_DEVICESTATE;

        if (deviceInfo.isConnected) {
            PNoteLogger.e("设备已连接，如果需要新建连接，请先断开连接");
            if (dataListener != null) {
                dataListener.onDeviceDataEvent(BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected));
            }
            return true;
        } else {
            PNoteLogger.e("开始连接");
        }
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        try {
            Class<?> adapter = Class.forName("android.bluetooth.BluetoothAdapter");
            Method getConnectionState = adapter.getDeclaredMethod("getConnectionState");
            getConnectionState.setAccessible(true);
            int state = (int) getConnectionState.invoke(mBluetoothAdapter);
            if (state == BluetoothAdapter.STATE_CONNECTED) {
                PNoteLogger.i("BluetoothAdapter.STATE_CONNECTED");
                Set<BluetoothDevice> devices;
                if (Build.VERSION.SDK_INT > 30) {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        PNoteLogger.e("获取权限失败");
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected));
                        }
                        return false;
                    }
                }
                devices = mBluetoothAdapter.getBondedDevices();
                PNoteLogger.i("devices:" + devices.size());
                for (BluetoothDevice device : devices) {
                    Method isConnected = BluetoothDevice.class.getDeclaredMethod("isConnected");
                    getConnectionState.setAccessible(true);
                    state = (boolean) isConnected.invoke(device) ? 1 : 0;
                    if (state == 1) {
                        PNoteLogger.i("connected:" + device.getName());
                        String lname = device.getName();
                        String name = lname.toLowerCase();
                        if (name.indexOf("pnote") != -1) {
                            if (name.indexOf("-") == -1) {
                                String ss = device.getAddress().replaceAll(":", "");
                                String uname = name + "-";
                                connectName = uname + ss.substring(ss.length() - 6);
                                connectName = connectName.toLowerCase();
                                btName = lname;
                            } else {
                                connectName = name.toLowerCase();
                                btName = lname.substring(0, lname.indexOf("-"));
                            }
                            deviceInfo.isbtConnected = true;
                            deviceInfo.MAC = device.getAddress();
                            deviceInfo.name = lname;
                            scanDevice();
                        }
                        return true;
                    }
                }
                if (dataListener != null) {
                    dataListener.onDeviceDataEvent(BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected));
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Tears down the BLE session with disconnect, which also sends a final connection report to
     * the listener, then closes the WiFi socket and stops receiving EventBus requests.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        disconnect();
        if (wiFiSocket != null) {
            wiFiSocket.disconnect();
            wiFiSocket = null;
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * Handles app requests on the main thread. Most cases only append a command packet to the
     * commands deque, so the device sees it up to 100 ms later or more, after the packets ahead of
     * it. Cases that only read local state, such as ISCONNECTBLE and WIFISTATE, answer the
     * listener right away.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BluetoothEvent bluetoothEvent) {
        switch (bluetoothEvent.getBluetoothType()) {
            // SCAN always restarts discovery, even while connected. BACKSCAN first answers with
            // the current connection when one exists and only scans otherwise.
            case SCAN:
                isUserScan = false;
                scanDevice();
                break;
            case BACKSCAN:
                if (deviceInfo.isConnected) {
                    if (dataListener != null) {
                        dataListener.onDeviceDataEvent(BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected));
                    }
                    return;
                }
                isUserScan = false;
                scanDevice();
                return;
            // STOPSCAN and CANCLESCAN do the same thing: they end the running scan and keep the
            // results found so far, so CONNECT can still use them.
            case STOPSCAN:
                if (scanDisposable != null && !scanDisposable.isDisposed()) {
                    scanDisposable.dispose();
                }
                break;
            // The recording and joint-transfer flags are reset before the connected check, so a
            // repeat CONNECT while connected still clears them and only reports the existing
            // connection.
            case CONNECT:
                isTransferJoint = false;
                isRecording = false;
                isPauseRecord = false;
                if (deviceInfo.isConnected) {
                    if (dataListener != null) {
                        dataListener.onDeviceDataEvent(BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected));
                    }
                    return;
                }
                // The buffer carries the target MAC address as text, decoded with the platform
                // default charset. It must match a scanned device's address exactly, including
                // letter case, or nothing is connected.
                String content = new String(bluetoothEvent.getBuffer());
                for (int i = 0; i < scanResultList.size(); i++) {
                    ScanResult scanResult = scanResultList.get(i);
                    RxBleDevice bleDevice = scanResult.getBleDevice();
                    if (bleDevice.getMacAddress() != null) {
                        if (bleDevice.getMacAddress().equals(content)) {
                            connectToDevice(scanResult);
                            return;
                        }
                    }
                }
                // When no scanned device matches, the report echoes the requested MAC instead of
                // the stored one, so the listener can tell which request failed.
                if (dataListener != null) {
                    dataListener.onDeviceDataEvent(BackJsonEncapsulation.backConnectJson(deviceInfo.name, content, deviceInfo.isConnected));
                }
                break;
            case CANCLESCAN:
                if (scanDisposable != null && !scanDisposable.isDisposed()) {
                    scanDisposable.dispose();
                }
                break;
            case DISCONNECT:
                disconnect();
                break;
            // WRITE queues raw bytes as they are, and the static sendData uses this path. Every
            // other command case builds its packet through Cmd.
            case WRITE:
                commands.addLast(bluetoothEvent.getBuffer());
                break;
            case ISCONNECTBLE:
                if (dataListener != null) {
                    dataListener.onDeviceDataEvent(BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected));
                }
                break;
            case DELETEFILE:
                commands.addLast(Cmd.delFileData(bluetoothEvent.getBuffer()).getData());
                break;
            case DELETEALLFILE:
                commands.addLast(Cmd.delAllFileData().getData());
                break;
            // Only the first byte of the buffer is used. An empty buffer throws an
            // ArrayIndexOutOfBoundsException here, on the EventBus main-thread delivery.
            case SENDAPPSHOWSTATE:
                byte[] bt_state = bluetoothEvent.getBuffer();
                commands.addLast(Cmd.sendAppShowState(bt_state[0]).getData());
                break;
            // The three start variants share the state changes, but STARTRECORDONLYAPP queues no
            // command. It only sets isRecording, so audio packets are forwarded if the device
            // sends them anyway.
            case STARTBTNBACKRECORD:
            case STARTRECORDONLYAPP:
            case STARTRECORD:
                isPauseRecord = false;
                isRecording = true;
                byte[] startRecordbuffer = bluetoothEvent.getBuffer();
                if (startRecordbuffer != null) {
                    pcmFileName = new String(startRecordbuffer);
                } else {
                    pcmFileName = "";
                }
                // When not connected, the state is reported as 0 and the file name is cleared, but
                // isRecording stays true. A later connection will then forward audio without a new
                // start.
                if (deviceInfo.isConnected) {
                    deviceInfo.recordState = 1;
                } else {
                    deviceInfo.recordState = 0;
                    pcmFileName = "";
                }
                if (bluetoothEvent.getBluetoothType() == BluetoothType.STARTBTNBACKRECORD) {
                    commands.addLast(Cmd.startBtnBackRecord().getData());
                } else if (bluetoothEvent.getBluetoothType() == BluetoothType.STARTRECORD) {
                    commands.addLast(Cmd.startRecord().getData());
                }

                break;
            // The stop report to the listener carries the last pcmFileName and is sent before the
            // stop command is queued, so the listener sees state 0 before the device has acted.
            case STOPBTNBACKRECORD:
            case STOPRECORD:
                isPauseRecord = false;
                isRecording = false;
                deviceInfo.recordState = 0;
                if (dataListener != null) {
                    dataListener.onDeviceDataEvent(BackJsonEncapsulation.backRecordJson(this, "", deviceInfo.recordState, pcmFileName));
                }
                if (bluetoothEvent.getBluetoothType() == BluetoothType.STOPBTNBACKRECORD) {
                    commands.addLast(Cmd.stopBtnBackRecord().getData());
                } else {
                    commands.addLast(Cmd.stopRecord().getData());
                }

                break;
            // Recording state 2 marks a pause. isPauseRecord is set only after the report and is
            // not used to hold back audio forwarding.
            case PAUSEBTNBACKRECORD:
            case PAUSERECORD:
                deviceInfo.recordState = 2;
                byte[] pauseData;
                if (bluetoothEvent.getBluetoothType() == BluetoothType.PAUSEBTNBACKRECORD) {
                    pauseData = Cmd.pauseBtnBackRecord().getData();
                } else {
                    pauseData = Cmd.pauseRecord().getData();
                }
                commands.addLast(pauseData);
                if (dataListener != null) {
                    dataListener.onDeviceDataEvent(BackJsonEncapsulation.backRecordJson(this, "", deviceInfo.recordState, pcmFileName));
                }
                isPauseRecord = true;

                break;
            // Continue returns the recording state to 1 without touching isRecording, so this
            // works only if a start ran earlier.
            case CONTINUEBTNBACKRECORD:
            case CONTINUERECORD:
                isPauseRecord = false;
                deviceInfo.recordState = 1;
                byte[] continueData;
                if (bluetoothEvent.getBluetoothType() == BluetoothType.CONTINUEBTNBACKRECORD) {
                    continueData = Cmd.continueBtnBackRecord().getData();
                } else {
                    continueData = Cmd.continueRecord().getData();
                }
                commands.addLast(continueData);
                if (dataListener != null) {
                    dataListener.onDeviceDataEvent(BackJsonEncapsulation.backRecordJson(this, "", deviceInfo.recordState, pcmFileName));
                }

                break;
            case GETFILELIST:
                commands.addLast(Cmd.getAudioList().getData());
                break;
            // Every transfer request resets the progress counters and the joint flag. A non-null
            // getOtherBuffer1 selects a range transfer; otherwise a whole file is requested from
            // getBuffer and getOtherBuffer.
            case TRANSFERFILE:
                progress = 0;
                tranferCount = 0;
                isTransferJoint = false;
                fromIndex = -1;
                // For a range transfer, getOtherBuffer must hold a decimal integer. For example
                // "2048" sets fromIndex to 2048, while text such as "abc" throws a
                // NumberFormatException before any command is queued.
                String end = bluetoothEvent.getOtherBuffer1();
                if (end != null) {
                    isTransferJoint = true;
                    try {
                        String fileName = new String(bluetoothEvent.getBuffer(), "UTF-8");
                        // The joint file name is the UTF-8 file name with the prefix temp_, so a
                        // name of a.mp3 becomes temp_a.mp3.
                        jointMp3FileName = "temp_" + fileName;
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }
                    fromIndex = Integer.parseInt(bluetoothEvent.getOtherBuffer());
                    PNoteLogger.e("TRANSFERFILE:name" + jointMp3FileName + ",fromIndex:" + fromIndex + ",end:" + end);
                    commands.addLast(Cmd.getFileDataByFromToEnd(bluetoothEvent.getBuffer(), bluetoothEvent.getOtherBuffer(), end).getData());
                } else {
                    PNoteLogger.e("TRANSFERFILE1:name" + jointMp3FileName);
                    commands.addLast(Cmd.getFileData(bluetoothEvent.getBuffer(), bluetoothEvent.getOtherBuffer()).getData());
                }
                break;
            case STOPTRANSFERFILE:
                isTransferJoint = false;
                commands.addLast(Cmd.stopFileInput().getData());
                break;
            case GETCBC:
                commands.addLast(Cmd.getBattery().getData());
                break;
            case GETDEVICEVERSION:
                commands.addLast(Cmd.getVersion().getData());
                break;
            case SyncTime:
                commands.addLast(Cmd.syncTime(bluetoothEvent.getBuffer()).getData());
                break;
            case GetSn:
                commands.addLast(Cmd.getSnData().getData());
                break;
            case GETDEVICESTATE:
                commands.addLast(Cmd.getDeviceStateData().getData());
                break;
            case GETRECORDTIME:
                commands.addLast(Cmd.getRecordTime().getData());
                break;
            case GETRECORDFILENAME:
                commands.addLast(Cmd.getRecordFileName().getData());
                break;
            case OPENWIFI:
                commands.addLast(Cmd.openWiFi().getData());
                break;
            case CLOSEWIFI:
                commands.addLast(Cmd.closeWiFi().getData());
                break;
            // Socket state codes are 2 when a socket exists and is connected, and 3 otherwise.
            // With no listener, the connected branch falls through to the second null check and
            // nothing is reported.
            case WIFISTATE:
                if (wiFiSocket != null) {
                    if (wiFiSocket.isConnected()) {
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backWiFiStateJson(2, ""));
                            return;
                        }
                    }
                    if (dataListener != null) {
                        dataListener.onDeviceDataEvent(BackJsonEncapsulation.backWiFiStateJson(3, ""));
                    }
                    return;
                }
                if (dataListener != null) {
                    dataListener.onDeviceDataEvent(BackJsonEncapsulation.backWiFiStateJson(3, ""));
                }
                break;
            // Opening the socket does not need the BLE link. initWiFiSocket reports at once if a
            // socket is already connected, and otherwise success comes later through
            // onConnectSuccess.
            case CONNECTWIFI:
                initWiFiSocket();
                break;
            // With a socket present, it is closed and dropped here without a report from this
            // case. Code 3 is reported directly only when there was no socket.
            case DISCONNECTWIFI:
                if (wiFiSocket != null) {
                    wiFiSocket.disconnect();
                    wiFiSocket = null;
                    return;
                }
                if (dataListener != null) {
                    dataListener.onDeviceDataEvent(BackJsonEncapsulation.backWiFiStateJson(3, ""));
                }
                break;
            case HOTSPOT:
                commands.addLast(Cmd.hotspotState().getData());
                break;
            // Feeds a caller-supplied packet straight into the parser on the main thread, skipping
            // both the device and the reader queue. This is a way to test reply handling.
            case TESTBUF:
                handlerInstruct(bluetoothEvent.getBuffer());
                break;
            case GETDEVICECAPACITY:
                commands.addLast(Cmd.getSize().getData());
                break;
            case GETDEVICEGAIN:
                commands.addLast(Cmd.getCurDeviceGain().getData());
                break;
            // Like SENDAPPSHOWSTATE, gain and low-power mode send only the first buffer byte, and
            // an empty buffer throws.
            case SETDEVICEGAIN:
                byte[] gain = bluetoothEvent.getBuffer();
                commands.addLast(Cmd.setCurDeviceGain(gain[0]).getData());
                break;
            case GETDEVICELOWPOWER:
                commands.addLast(Cmd.getCurDeviceLowPowerRecordMode().getData());
                break;
            case SETDEVICELOWPOWER:
                byte[] recordMode = bluetoothEvent.getBuffer();
                commands.addLast(Cmd.setCurDeviceLowPowerRecordMode(recordMode[0]).getData());
                break;
            // These two OTA requests are written at once to the OTA characteristic and do not wait
            // for earlier queued commands. If that characteristic was not found, they are dropped
            // without a report.
            case GETDEVICEVERSIONCODE:
                writeOTADataToDevice(Cmd.getDeviceVersionCode().getData());
                break;
            case REQUESTDEVICEOTAGOTO:
                writeOTADataToDevice(Cmd.requestDeviceGotoOtaMode().getData());
                break;
            // The whole firmware image arrives in one buffer and is streamed by a background
            // thread, so this main-thread handler returns at once.
            case SENDFILEDATA:
                byte[] fileDatas = bluetoothEvent.getBuffer();
                sendOtaDataToDevice(fileDatas);
                break;

        }
    }

    /**
     * Reuses an already connected socket and otherwise gets LongSocketClient.getInstance() again,
     * configures it and connects. Results arrive through the SocketCallback methods of this
     * service.
     */
    private void initWiFiSocket() {
        if (wiFiSocket != null) {
            if (wiFiSocket.isConnected()) {
                if (dataListener != null) {
                    dataListener.onDeviceDataEvent(BackJsonEncapsulation.backWiFiStateJson(2, ""));
                }
                return;
            }
        }
        // Settings: 30 s heartbeat sending the single byte 0x01, a 1 MB temporary buffer, a 5 s
        // connect timeout and at most 5 reconnect attempts.
        wiFiSocket = LongSocketClient.getInstance()
                .setDebugLogEnable(true) // 调试用
                .setHeartbeatConfig(30000L, new byte[]{0x01}) // 30秒心跳
                .setMaxTempBufferSize(1024 * 1024) // 1MB缓冲
                .setConnectTimeout(5000)  // 5秒连接超时
                .setMaxReconnectCount(5);  // 最大重连5次

        // The card's address; the setting pnote.wifi.host points it elsewhere.
        wiFiSocket.init(System.getProperty("pnote.wifi.host", "192.168.1.1"), 27689, this);
        wiFiSocket.connect();
    }

    /**
     * Streams a firmware image in chunks on a new thread, over WiFi when the socket is connected
     * and otherwise over the OTA characteristic. It reports progress to the listener and finally
     * sends Cmd.sendOtaFileMD5 with the image length.
     */
    private void sendOtaDataToDevice(final byte[] fileDatas) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                // A 0 progress report goes out before any chunk. An empty image skips the loop and
                // still sends the full-progress report and the final length command.
                int fileLength = fileDatas.length;
                isCanSendData = true;
                if (dataListener != null) {
                    dataListener.onDeviceDataEvent(BackJsonEncapsulation.backDataReceiveProgressJson(0, fileLength));
                }
                int count = 0;
                for (int i = 0; i < fileLength; ) {
                    if (deviceInfo.isConnected==false) {
                        return;
                    }
                    // The transport is checked again for every chunk: 160 bytes every 100 ms over
                    // BLE, or 1024 bytes every 10 ms while the socket is connected. A socket that
                    // drops partway through switches the rest of the image to BLE.
                    int dataLength = 160;
                    int sleepTime = 100;
                    if (wiFiSocket != null) {
                        if (wiFiSocket.isConnected()) {
                            dataLength = 1024;
                            sleepTime = 10;
                        }
                    }
                    // The last chunk is cut to the bytes left. For a 1000-byte image over BLE,
                    // chunks start at 0, 160 and so on up to 960, and the one at 960 holds 1000 −
                    // 960 = 40 bytes, which makes seven chunks in all.
                    int nextIndex = i + dataLength;
                    if (nextIndex >= fileLength) {
                        dataLength = fileLength - i;
                    }
                    count++;
                    byte[] sendDatas = new byte[dataLength];
                    System.arraycopy(fileDatas, i, sendDatas, 0, dataLength);
                    if (wiFiSocket != null) {
                        if (wiFiSocket.isConnected()) {
                            isCanSendData = false;
                            wiFiSocket.sendBytes(sendDatas);
                        } else {
                            writeOTADataToDevice(sendDatas);
                        }
                    } else {
                        writeOTADataToDevice(sendDatas);
                    }
                    // Progress is reported every 30 chunks, using the start offset of the 30th
                    // chunk. Over BLE the first report says 29 × 160 = 4640 bytes while 4800 have
                    // been sent.
                    if (count >= 30) {
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backDataReceiveProgressJson(i, fileLength));
                        }
                        count = 0;
                    }
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {
                        PNoteLogger.e("" + e.getLocalizedMessage());
                    }
                    i = nextIndex;
                }
                // Reached only if the loop was not left by a disconnect, since that path returns
                // without a final report or length command.
                if (dataListener != null) {
                    dataListener.onDeviceDataEvent(BackJsonEncapsulation.backDataReceiveProgressJson(fileLength, fileLength));
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    PNoteLogger.e("" + e.getLocalizedMessage());
                }
                // The length goes in as four little-endian bytes, so an image of 300 bytes is sent
                // as 2C 01 00 00. It is written after a 500 ms pause, directly to the OTA
                // characteristic, never over the socket.
                writeOTADataToDevice(Cmd.sendOtaFileMD5(ByteUtils.intToBytesLittleEndian(fileLength)).getData());
            }
        }.start();


    }

    /**
     * Receives the connection states that connectToDevice posts to EventBus, on the main thread.
     * Tearing down the subscriptions on disconnect happens in the posting observer, not here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RxBleConnection.RxBleConnectionState connectionState) {
        switch (connectionState) {
            case CONNECTED:
                deviceInfo.isConnected = true;
                isUserScan = false;
                // Clears parsed-reply backlog from any earlier session, so old packets are not
                // handled as answers on the new link.
                backATdatas.clear();
                // The connected report waits 1.5 s on its own thread, likely to let service
                // discovery and the notification setup in connectToDevice finish first. The
                // listener therefore hears about it after the real connection.
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                            PNoteLogger.e(e.getMessage());
                        }
                        if (dataListener != null) {
                            PNoteLogger.e("连接成功");
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected));
                        }
                    }
                };
                t.start();
                break;
            // Every disconnect, including one asked for through disconnect, reports the new state
            // and then starts a new scan right away.
            case DISCONNECTED:
                isUserScan = false;
                deviceInfo.isConnected = false;
                if (dataListener != null) {
                    dataListener.onDeviceDataEvent(BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected));
                }
                //重新搜索
                scanDevice();
                break;
            case CONNECTING:
                break;
            case DISCONNECTING:
                break;
        }
    }

    /**
     * Starts a low-latency BLE scan that only matches devices advertising the service UUID also
     * used for the GATT service. Each new device is reported once with its name, MAC address and
     * product type.
     */
    private void scanDevice() {
        PNoteLogger.e("开始搜索");
        if (scanDisposable != null && !scanDisposable.isDisposed()) {
            scanDisposable.dispose();
        }
        // Clearing before the scan restarts means devices from an earlier scan cannot be connected
        // until they are seen again.
        scanResultList.clear();
        scanDisposable = rxBleClient.scanBleDevices(
                        new ScanSettings.Builder()
                                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                                .build(),
                        new ScanFilter.Builder()
                                .setServiceUuid(ParcelUuid.fromString("000AE20-0000-1000-8000-00805F9B34FB"))
                                .build()
                )
                .subscribe(
                        bleScanResult -> {
                            PNoteLogger.e("搜索到设备: " + bleScanResult.toString());

                            // Duplicates are detected by MAC address. Because of
                            // CALLBACK_TYPE_ALL_MATCHES the same device is delivered many times,
                            // but only its first sighting is stored and reported.
                            String macAddress = bleScanResult.getBleDevice().getMacAddress();
                            boolean isExist = false;
                            for (int i = 0; i < scanResultList.size(); i++) {
                                if (scanResultList.get(i).getBleDevice().getMacAddress().equals(macAddress)) {
                                    isExist = true;
                                    break;
                                }
                            }
                            // The product type comes from the first manufacturer data byte. It
                            // stays 0 when the device sends no manufacturer data.
                            int productType = 0;
                            byte[] data = bleScanResult.getScanRecord().getBytes();
                            byte[] manufacturerData = parseScanRecord(data);
                            if (manufacturerData != null) {
                                productType = manufacturerData[0] ^ 0x35;// 0x35为异或key
                            }
                            // The product type is computed for every result but is only used when
                            // the device is new, so later adverts cannot change the reported type.
                            if (!isExist) {
                                scanResultList.add(bleScanResult);
                                if (dataListener != null) {
                                    dataListener.onDeviceDataEvent(BackJsonEncapsulation.backSeachJson(bleScanResult.getBleDevice().getName(), bleScanResult.getBleDevice().getMacAddress(), productType));
                                }
                            }

                        },
                        throwable -> {
                            throwable.printStackTrace();
                            if (dataListener != null) {
                                dataListener.onDeviceDataEvent(BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected));
                            }
                        }
                );
    }

    /**
     * Walks the raw advertising record as length-prefixed entries: a length byte, a type byte, and
     * then length − 1 data bytes. It returns the data of the first manufacturer-specific entry, or
     * null when none is found or a zero length ends the record.
     */
    private byte[] parseScanRecord(byte[] scanRecord) {
        int offset = 0;
        while (offset < scanRecord.length) {
            // Example: the record 03 FF 12 34 gives length 3 and type 0xFF, so the data is {0x12,
            // 0x34} and offset moves to 4. The mask & 0xFF keeps lengths above 127 from turning
            // negative.
            int length = scanRecord[offset++] & 0xFF;
            if (length == 0) break;
            int type = scanRecord[offset++] & 0xFF;
            byte[] data = Arrays.copyOfRange(scanRecord, offset, offset + length - 1);
            offset += length - 1;
            if (type == 0xFF) { // Manufacturer Specific Data
                return data;
            }
        }
        return null;
    }

    /**
     * Stops scanning, drops any earlier connection subscription, records name and MAC, then
     * connects with establishConnection(false), so RxAndroidBle connects directly and does not
     * wait for the device in the background. It also subscribes to connection state changes and
     * starts both pumps at once.
     */
    private void connectToDevice(ScanResult scanResult) {
        if (scanDisposable != null && !scanDisposable.isDisposed()) {
            scanDisposable.dispose();
        }
        if (connectDisposable != null && !connectDisposable.isDisposed()) {
            connectDisposable.dispose();
        }
        deviceInfo.name=scanResult.getBleDevice().getName();
        deviceInfo.MAC=scanResult.getBleDevice().getMacAddress();
        //连接
        connectDisposable = scanResult.getBleDevice().establishConnection(false)
                .subscribe(
                        rxBleConnection -> {
                            // deviceInfo.isConnected turns true as soon as the link is up, before
                            // the characteristics are found, so requests queued in this gap can be
                            // dequeued while writeToDevice still has no write characteristic.
                            deviceInfo.isConnected = true;
                            this.rxBleConnection = rxBleConnection;
                            rxBleConnection.discoverServices()
                                    .subscribe(
                                            rxBleDeviceServices -> {
                                                // Only the first service with the expected UUID is
                                                // searched, because of the break after its
                                                // characteristics. Each characteristic is matched by
                                                // both a property bit and a UUID.
                                                List<BluetoothGattService> gattServiceList = rxBleDeviceServices.getBluetoothGattServices();
                                                for (BluetoothGattService service : gattServiceList) {
                                                    if (service.getUuid().equals(UUID.fromString("000AE20-0000-1000-8000-00805F9B34FB"))) {
                                                        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {

                                                            // The command channel must be writable, with or
                                                            // without response. A characteristic with the right
                                                            // UUID but neither property is ignored, and commands
                                                            // are then never written.
                                                            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                                                                if (characteristic.getUuid().equals(UUID.fromString("0000AE21-0000-1000-8000-00805F9B34FB"))) {
                                                                    writeBluetoothGattCharacteristic = characteristic;
                                                                }
                                                            }
                                                            // The reply notification starts as soon as its
                                                            // characteristic is found. Its packets join
                                                            // backATdatas, where the reader pump, already
                                                            // started by getData, parses them.
                                                            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                                                                if (characteristic.getUuid().equals(UUID.fromString("0000AE22-0000-1000-8000-00805F9B34FB"))) {
                                                                    notifyBluetoothGattCharacteristic = characteristic;
                                                                    notifyByDevice(rxBleConnection);
                                                                }
                                                            }

                                                            // The OTA characteristic is picked by write
                                                            // properties, and notifications are set up on it
                                                            // too. OTA replies go into the same backATdatas
                                                            // queue as every other packet.
                                                            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                                                                if (characteristic.getUuid().equals(UUID.fromString("000AE24-0000-1000-8000-00805F9B34FB"))) {
                                                                    otaBluetoothGattCharacteristic = characteristic;
                                                                    notifyOtaByDevice(rxBleConnection);
                                                                }
                                                            }

                                                            // Record data also flows into backATdatas, so audio,
                                                            // file and status replies share one queue and one
                                                            // parser and are handled in arrival order.
                                                            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                                                                if (characteristic.getUuid().equals(UUID.fromString("0000AE23-0000-1000-8000-00805F9B34FB"))) {
                                                                    reocordDataNotifyBluetoothGattCharacteristic = characteristic;
                                                                    recordDataNotifyByDevice(rxBleConnection);
                                                                }
                                                            }
                                                        }
                                                        // A larger MTU is asked for after the
                                                        // characteristics are set. The writers still cut
                                                        // data at 256 bytes no matter which MTU is granted.
                                                        break;
                                                    }
                                                }
                                                // 设置MTU
                                                rxBleConnection.requestMtu(515)
                                                        .subscribe(mtu -> {
                                                            // MTU设置完成
                                                            PNoteLogger.e("设置MTU:"+mtu);
                                                        });
                                            },
                                            throwable -> {
                                                throwable.printStackTrace();
                                                if (dataListener != null) {
                                                    dataListener.onDeviceDataEvent(BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected));
                                                }
                                            }
                                    );
                        },
                        throwable -> {
                            throwable.printStackTrace();
                            if (dataListener != null) {
                                dataListener.onDeviceDataEvent(BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected));
                            }
                        }
                );

        //监听连接状态
        connectStateDisposable = scanResult.getBleDevice().observeConnectionStateChanges()
                .subscribe(
                        connectionState -> {
                            //发送connectionState
                            EventBus.getDefault().post(connectionState);
                            // On disconnect every subscription for this session is disposed,
                            // including this observer's own, and the queues are cleared. A new
                            // connectToDevice call must build all of them again.
                            if (connectionState == RxBleConnection.RxBleConnectionState.DISCONNECTED) {
                                if (notifyDisposable != null && !notifyDisposable.isDisposed()) {
                                    notifyDisposable.dispose();
                                }
                                if (reocordDataNotifyDisposable != null && !reocordDataNotifyDisposable.isDisposed()) {
                                    reocordDataNotifyDisposable.dispose();
                                }

                                if (connectDisposable != null && !connectDisposable.isDisposed()) {
                                    connectDisposable.dispose();
                                }
                                if (connectStateDisposable != null && !connectStateDisposable.isDisposed()) {
                                    connectStateDisposable.dispose();
                                }
                                if (writeDisposable != null && !writeDisposable.isDisposed()) {
                                    writeDisposable.dispose();
                                }
                                if (commandDisposable != null && !commandDisposable.isDisposed()) {
                                    commandDisposable.dispose();
                                }
                                if (otaDisposable != null && !otaDisposable.isDisposed()) {
                                    otaDisposable.dispose();
                                }
                                // Clearing commands here means requests queued before a disconnect
                                // are never sent to a later connection.
                                backRecorddatas.clear();
                                backATdatas.clear();
                                commands.clear();
                            }
                        },
                        throwable -> {
                            throwable.printStackTrace();
                            deviceInfo.isConnected = false;
                            if (dataListener != null) {
                                dataListener.onDeviceDataEvent(BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected));
                            }
                        }
                );
        //循环发送指令
        getData();
    }

    /**
     * 循环发送数据
     */
    private void getData() {
        // Both pumps are restarted from scratch. Any running ones are disposed first, so calling
        // this again, as the global error handler and the reader's error path do, never leaves two
        // writers or two readers.
        if (commandDisposable != null && !commandDisposable.isDisposed()) {
            commandDisposable.dispose();
        }
        if (writeDisposable != null && !writeDisposable.isDisposed()) {
            writeDisposable.dispose();
        }
        // A new list replaces the reply queue, so packets still waiting are dropped. The
        // notification callbacks read this field on every add, so they write to the new list at
        // once.
        backATdatas = Collections.synchronizedList(new LinkedList<>());
        // The writer starts after 1 s and then runs every 100 ms on the computation scheduler. It
        // sends at most one packet per tick, so three queued commands go out at about 1.0, 1.1 and
        // 1.2 s.
        writeDisposable = Observable.interval(1000, 100, TimeUnit.MILLISECONDS)
                .subscribe(
                        aLong -> {
                            // The packet is peeked, written and only then removed. Because
                            // writeToDevice returns quietly when the connection or characteristic
                            // is missing, a packet taken while they are unset is removed without
                            // being written.
                            if (commands.size() != 0) {
                                writeToDevice(commands.getFirst());
                                sendTimes++;
                                // sendTimes goes from 0 to 1 on every send, so the test always
                                // passes and each packet is written once before removal.
                                if (sendTimes >= 1) {
                                    sendTimes = 0;
                                    commands.removeFirst();
                                }
                            }
                        }, throwable -> {
                            throwable.printStackTrace();
                        }
                );


        // The reader parses at most one packet every 5 ms, at most 200 per second. A faster burst
        // of notifications waits in backATdatas in order.
        commandDisposable = Observable.interval(1000, 5, TimeUnit.MILLISECONDS)
                .subscribe(
                        aLong -> {
                            if (backATdatas.size() > 0) {
                                byte[] data = backATdatas.remove(0);
                                handlerInstruct(data);
                            }
                        }, throwable -> {
                            // A failure in the parse loop restarts both pumps through getData,
                            // which also empties the reply queue, and then reports the connection
                            // state.
                            throwable.printStackTrace();
                            getData();
                            if (dataListener != null) {
                                dataListener.onDeviceDataEvent(BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected));
                            }
                        }
                );
    }

    /**
     * 监听发送的数据，放进集合中处理
     *
     * @param rxBleConnection
     */
    private void notifyByDevice(RxBleConnection rxBleConnection) {
        // Subscribes to the reply characteristic on the io scheduler. The flatMap with identity
        // unwraps RxAndroidBle's stream-of-streams into a stream of byte arrays.
        notifyDisposable = rxBleConnection.setupNotification(notifyBluetoothGattCharacteristic)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMap(new Function<Observable<byte[]>, ObservableSource<byte[]>>() {
                    @Override
                    public ObservableSource<byte[]> apply(Observable<byte[]> observable) {
                        return observable;
                    }
                })
                .subscribe(
                        bytes -> {
                            // Each notification value is queued whole. Splitting or joining
                            // packets is left to BaseInstruct and the reply classes in
                            // handlerInstruct.
                            backATdatas.add(bytes);
                        },
                        throwable -> {
                            throwable.printStackTrace();
                            if (dataListener != null) {
                                dataListener.onDeviceDataEvent(BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected));
                            }
                        }
                );


    }

    /**
     * 监听发送的数据，放进集合中处理
     *
     * @param rxBleConnection
     */
    private void notifyOtaByDevice(RxBleConnection rxBleConnection) {
        // Same setup as notifyByDevice, but for the OTA characteristic. A failure here is only
        // printed, and the listener gets no connection report.
        otaDisposable = rxBleConnection.setupNotification(otaBluetoothGattCharacteristic)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMap(new Function<Observable<byte[]>, ObservableSource<byte[]>>() {
                    @Override
                    public ObservableSource<byte[]> apply(Observable<byte[]> observable) {
                        return observable;
                    }
                })
                .subscribe(
                        bytes -> {
                            backATdatas.add(bytes);
                        },
                        throwable -> {
                            throwable.printStackTrace();
                        }
                );
    }

    /**
     * 监听发送的数据，放进集合中处理
     *
     * @param rxBleConnection
     */
    private void recordDataNotifyByDevice(RxBleConnection rxBleConnection) {
        // Unlike the other two streams, this subscription has no error callback. Its errors
        // therefore go to the global RxJava error handler set in onCreate, which restarts the
        // pumps.
        reocordDataNotifyDisposable = rxBleConnection.setupNotification(reocordDataNotifyBluetoothGattCharacteristic)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMap(new Function<Observable<byte[]>, ObservableSource<byte[]>>() {
                    @Override
                    public ObservableSource<byte[]> apply(Observable<byte[]> observable) {
                        return observable;
                    }
                })
                .subscribe(
                        bytes -> {
                            backATdatas.add(bytes);
                        }
                );


    }

    /**
     * OTA发送
     *
     * @param data
     */
    private void writeOTADataToDevice(byte[] data) {
        // Writes straight to the OTA characteristic with no queue or pacing. Data longer than 256
        // bytes is passed to ByteUtils.splitBytes with 256, and each returned piece is written.
        // Write errors are only printed.
        if (rxBleConnection != null && otaBluetoothGattCharacteristic != null) {
            // Each piece gets its own subscription. RxAndroidBle queues GATT operations per
            // connection, so the pieces are started in the order the loop issues them.
            if (data.length > 256) {
                for (byte[] temp : ByteUtils.splitBytes(data, 256)) {
                    rxBleConnection.writeCharacteristic(otaBluetoothGattCharacteristic, temp)
                            .subscribe(
                                    bytes -> {
                                    },
                                    throwable -> {
                                        throwable.printStackTrace();
                                    }
                            );
                }
            } else {
                rxBleConnection.writeCharacteristic(otaBluetoothGattCharacteristic, data)
                        .subscribe(
                                bytes -> {
                                },
                                throwable -> {
                                    throwable.printStackTrace();
                                }
                        );

            }
        }
    }


    /**
     * 写入
     *
     * @param data
     */
    private void writeToDevice(byte[] data) {
        // Same splitting at 256 bytes as the OTA writer, but on the command characteristic. It is
        // called only by the writer pump, so command writes are spaced at least 100 ms apart.
        if (rxBleConnection != null && writeBluetoothGattCharacteristic != null) {
            if (data.length > 256) {
                for (byte[] temp : ByteUtils.splitBytes(data, 256)) {
                    rxBleConnection.writeCharacteristic(writeBluetoothGattCharacteristic, temp)
                            .subscribe(
                                    bytes -> {
                                    },
                                    throwable -> {
                                        throwable.printStackTrace();
                                    }
                            );
                }
            } else {
                rxBleConnection.writeCharacteristic(writeBluetoothGattCharacteristic, data)
                        .subscribe(
                                bytes -> {
                                },
                                throwable -> {
                                    throwable.printStackTrace();
                                }
                        );

            }

        }
    }

    /**
     * Clears the queues and state flags, disposes every subscription including the scan, marks the
     * device disconnected and reports it. It does not reset isRecording or the WiFi socket;
     * onDestroy closes that socket separately.
     */
    private void disconnect() {
        isTransferJoint = false;
        isPauseRecord = false;
        // Clearing before disposing keeps a pump tick that is still running from sending or
        // parsing a leftover packet.
        commands.clear();
        backRecorddatas.clear();
        backATdatas.clear();
        if (scanDisposable != null && !scanDisposable.isDisposed()) {
            scanDisposable.dispose();
        }
        if (notifyDisposable != null && !notifyDisposable.isDisposed()) {
            notifyDisposable.dispose();
        }

        if (reocordDataNotifyDisposable != null && !reocordDataNotifyDisposable.isDisposed()) {
            reocordDataNotifyDisposable.dispose();
        }

        if (connectDisposable != null && !connectDisposable.isDisposed()) {
            connectDisposable.dispose();
        }
        if (otaDisposable != null && !otaDisposable.isDisposed()) {
            otaDisposable.dispose();
        }
        if (connectStateDisposable != null && !connectStateDisposable.isDisposed()) {
            connectStateDisposable.dispose();
        }
        if (commandDisposable != null && !commandDisposable.isDisposed()) {
            commandDisposable.dispose();
        }
        if (writeDisposable != null && !writeDisposable.isDisposed()) {
            writeDisposable.dispose();
        }
        isUserScan = false;

        deviceInfo.isConnected = false;
        if (dataListener != null) {
            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backConnectJson(deviceInfo.name, deviceInfo.MAC, deviceInfo.isConnected));
        }
    }


    /**
     * Static helper for code without a service reference. It posts a WRITE event, which reaches
     * the deque only while a service instance is registered on the default EventBus.
     */
    public static void sendData(byte[] data) {
        BluetoothEvent bluetoothEvent = new BluetoothEvent(BluetoothType.WRITE);
        bluetoothEvent.setBuffer(data);
        EventBus.getDefault().post(bluetoothEvent);
    }


    /**
     * Parses one packet and sends the matching report to the listener. dataType picks the group
     * and the first payload byte picks the subtype within it. Any exception, such as a payload too
     * short for the bytes read, is caught and printed, so a bad packet is skipped and the reader
     * pump keeps running.
     */
    private void handlerInstruct(byte[] buffer) {
        try {
            BaseInstruct baseInstruct = new BaseInstruct(buffer);
            int dataType = baseInstruct.getDataType();
            switch (dataType) {
                case 0: {
                    // 设备信息回复
                    byte subType = baseInstruct.getData()[0];
                    // Subtypes not listed in this group are ignored without a report.
                    if (subType == 11) {
                        DeviceVersionResponseInstruct deviceVersionResponseInstruct = new DeviceVersionResponseInstruct(buffer);
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backGetVersionJson(deviceVersionResponseInstruct.getDeviceVersion()));
                        }
                    } else if (subType == 4) {
                        CBCResponseInstruct responseInstruct = new CBCResponseInstruct(buffer);
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backCbcJson(responseInstruct.getCbc()));
                        }
                    } else if (subType == 2) {
                        SizeResponseInstruct sizeResponseInstruct = new SizeResponseInstruct(buffer);
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backSpaceJson(sizeResponseInstruct.getResidueSpace(), sizeResponseInstruct.getTotalSpace()));
                        }
                    } else if (subType == 13) {
                        SnDataResponseInstruct snDataResponseInstruct = new SnDataResponseInstruct(buffer);
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backSnJson(snDataResponseInstruct.getSnData()));
                        }
                    } else if (subType == 20) {
                        WiFiDataResponseInstruct wiFiDataResponseInstruct = new WiFiDataResponseInstruct(buffer);
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backWiFiStateJson(wiFiDataResponseInstruct.getState(), wiFiDataResponseInstruct.getWifiNameData()));
                        }
                    } else if (subType == 22) {
                        // Subtype 22 reports WiFi code 1 and then closes and drops any socket. The
                        // return leaves the parser early, which is harmless because nothing
                        // follows in this group.
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backWiFiStateJson(1, ""));
                        }
                        if (wiFiSocket != null) {
                            wiFiSocket.disconnect();
                            wiFiSocket = null;
                            return;
                        }
                    } else if (subType == 23) {
                        // Payload byte 1 selects the code: 1 gives code 4 and any other value
                        // gives code 5.
                        if (dataListener != null) {
                            if (baseInstruct.getData()[1] == 1) {
                                dataListener.onDeviceDataEvent(BackJsonEncapsulation.backWiFiStateJson(4, ""));
                            } else {
                                dataListener.onDeviceDataEvent(BackJsonEncapsulation.backWiFiStateJson(5, ""));
                            }
                        }
                    } else if (subType == 26) {
                        byte recordMode = baseInstruct.getData()[1];
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backLowPowerRecordModeJson(recordMode));
                        }
                    } else if (subType == 28) {
                        byte powermode = baseInstruct.getData()[1];
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backSetLowPowerRecordModeJson(powermode));
                        }
                    }
                    break;
                }
                case 1: {
                    // 录音数据回复
                    byte subType = baseInstruct.getData()[0];
                    // Realtime audio goes to handlerRecordDataInstruction, which forwards it only
                    // while recording. Subtype 0 carries a file name in UTF-8 after the subtype
                    // byte.
                    if (subType == 1) {
                        RealTimeResponseInstruct realTimeResponseInstruct = new RealTimeResponseInstruct(buffer);
                        byte[] recordData = realTimeResponseInstruct.getAudioData();
                        handlerRecordDataInstruction(recordData);
                    } else if (subType == 0) {
                        // A payload that holds only the subtype byte gives an empty name, which is
                        // ignored. A name that arrives while not recording is also ignored and
                        // pcmFileName is kept.
                        byte[] text = new byte[baseInstruct.getData().length - 1];
                        System.arraycopy(baseInstruct.getData(), 1, text, 0, baseInstruct.getData().length - 1);
                        String result = new String(text, "UTF-8");
                        if (result.length() > 0) {
                            if (isRecording) {
                                pcmFileName = result;
                                if (dataListener != null) {
                                    dataListener.onDeviceDataEvent(BackJsonEncapsulation.backRecordJson(this, "", deviceInfo.recordState, pcmFileName));
                                }
                            }
                        }
                    }
                    break;
                }
                case 2: {
                    // 文件相关回复
                    byte subType = baseInstruct.getData()[0];
                    // Subtype 1 carries the file list. Subtypes 10 and 13 both report a delete
                    // result from payload byte 1. Subtype 18 reports an empty list with flag 1.
                    if (subType == 1) {
                        FileListResponseInstruct fileListResponseInstruct = new FileListResponseInstruct(buffer);
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backRecordFileJson(fileListResponseInstruct.getPenFileInfoList(), 0));
                        }
                    } else if (subType == 10 || subType == 13) {
                        if (dataListener != null) {
                            byte del_state = baseInstruct.getData()[1];
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backDeleteJson(del_state));
                        }
                    } else if (subType == 18) {
                        ArrayList<PenFileInfo> list = new ArrayList<>();
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backRecordFileJson(list, 1));
                        }
                    } else if (subType == 3) {
                        // A file-name reply starts a transfer: the counters are reset and the
                        // listener gets state 4 with the name. Later data and end packets use this
                        // mp3FileName.
                        FileNameResponseInstruct fileNameResponseInstruct = new FileNameResponseInstruct(buffer);
                        mp3FileName = fileNameResponseInstruct.getFileName();
                        PNoteLogger.e("返回:" + mp3FileName);
                        progress = 0;
                        tranferCount = 0;
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backRecordTransferJson(this, 4, mp3FileName, 0));
                        }
                    } else if (subType == 4) {
                        // File data goes to onDeviceFileData as raw bytes, not as JSON. Writing
                        // and ordering the file is left to the listener.
                        FileDataResponseInstruct responseInstruct = new FileDataResponseInstruct(buffer);
                        byte[] file_data = responseInstruct.getAudioData();
                        if (dataListener != null) {
                            dataListener.onDeviceFileData(file_data);
                        }
                    } else if (subType == 5) {
                        // The end report carries the end code from the packet, the current
                        // mp3FileName and progress. progress only changes through the resets in
                        // this class.
                        FileEndResponseInstruct responseInstruct = new FileEndResponseInstruct(buffer);
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backRecordTransferJson(this, responseInstruct.getFileEnd(), mp3FileName, progress));
                        }
                    } else if (subType == 33) {
                        new FileListResponseInstruct(buffer);
                    }
                    break;
                }
                case 3: {
                    // 录音状态回复
                    byte subType = baseInstruct.getData()[0];
                    // Subtype 20 carries the device state, sent to the listener as a decimal
                    // string.
                    if (subType == 20) {
                        DeviceStateResponseInstruct response = new DeviceStateResponseInstruct(buffer);
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backRecordStateStateJson("" + response.getDeviceState()));
                        }
                    } else if (subType == 22) {
                        // Layout of this reply: payload byte 0 is the subtype, bytes 1 to 2 a
                        // short record time, and bytes 3 to 6 a little-endian int file length. For
                        // example, bytes 3 to 6 of 10 00 00 00 give 16. The payload must be at
                        // least 7 bytes. Receiving it marks the service as recording.
                        isRecording = true;
                        byte[] timeData = new byte[2];
                        System.arraycopy(baseInstruct.getData(), 1, timeData, 0, timeData.length);
                        short recordTime = ByteUtils.getShort(timeData, false);

                        byte[] lengthData = new byte[4];
                        System.arraycopy(baseInstruct.getData(), 3, lengthData, 0, lengthData.length);
                        int fileLength = ByteUtils.byteArrayToIntLittleEndian(lengthData);
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backRecordTimeJson(recordTime, fileLength));
                        }
                    } else if (subType == 24) {
                        // The record name is the UTF-8 text after the subtype byte, for any length
                        // including empty.
                        byte[] nameData = new byte[baseInstruct.getData().length - 1];
                        System.arraycopy(baseInstruct.getData(), 1, nameData, 0, baseInstruct.getData().length - 1);
                        String recordName = new String(nameData, "UTF-8");
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backRecordNameJson(recordName));
                        }
                    } else if (subType == 26) {
                        byte gain = baseInstruct.getData()[1];
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backGainJson(gain));
                        }
                    } else if (subType == 28) {
                        byte setresult = baseInstruct.getData()[1];
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backSetGainJson(setresult));
                        }
                    } else {
                        // Any record-group subtype not handled above, such as a button press, is
                        // passed on as a device event with the raw subtype value.
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.deviceRecordBtnEventJson(subType));
                        }
                    }
                    break;
                }
                case 4: {
                    // OTA回复
                    PNoteLogger.e("OTA:" + ByteUtils.bytesToHex(buffer));
                    // Every OTA reply is logged in hex first. Subtype 1 is read with the same
                    // DeviceVersionResponseInstruct layout as the device-info version reply.
                    byte subType = baseInstruct.getData()[0];
                    if (subType == 1) {
                        DeviceVersionResponseInstruct versionCodeInstruct = new DeviceVersionResponseInstruct(buffer);
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backGetVersionCodeJson(versionCodeInstruct.getDeviceVersion()));
                        }
                    } else if (subType == 3) {
                        byte gotoState = baseInstruct.getData()[1];
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backGoToJson(gotoState));
                        }
                    } else if (subType == 6) {
                        byte receiveState = baseInstruct.getData()[1];
                        if (dataListener != null) {
                            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backDataReceiveJson(receiveState));
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Only isRecording gates forwarding; the pause flag is not checked here. Data that arrives
     * before a start or after a stop is discarded.
     */
    private void handlerRecordDataInstruction(byte[] data) {
        if (isRecording) {
            if (dataListener != null) {
                dataListener.onDeviceRecordData(data);
            }
        }
    }

    /**
     * Raw data from the DataCallback side is recycled without being read, so those bytes are
     * discarded.
     */
    @Override
    public void onDataAvailable(DataEmitter emitter, ByteBufferList bb) {
        bb.recycle();
    }

    /**
     * Text from the WebSocket string callback is passed on as record JSON, together with the
     * current recording state and pcmFileName.
     */
    @Override
    public void onStringAvailable(String s) {
        if (dataListener != null) {
            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backRecordJson(this, s, deviceInfo.recordState, pcmFileName));
        }

    }

    /**
     * WiFi payloads join the same reply queue as BLE notifications, so the reader pump parses them
     * in one order with one parser.
     */
    @Override
    public void onDeviceWiFiAvailable(byte[] buffer) {
        backATdatas.add(buffer);
    }


    /**
     * Reports socket code 2, the same value WIFISTATE and initWiFiSocket use for a connected
     * socket.
     */
    @Override
    public void onConnectSuccess() {

        if (dataListener != null) {
            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backWiFiStateJson(2, ""));
        }
    }

    /**
     * Reports code 3 and drops the reference, so the next CONNECTWIFI configures and connects the
     * socket again.
     */
    @Override
    public void onDisconnect() {
        if (dataListener != null) {
            dataListener.onDeviceDataEvent(BackJsonEncapsulation.backWiFiStateJson(3, ""));
        }
        wiFiSocket = null;
    }

    /**
     * Socket errors are only logged. The listener learns of a failure only if the socket also
     * calls onDisconnect.
     */
    @Override
    public void onError(String error) {
        PNoteLogger.e("❌ 错误：" + error);
    }

    @Override
    public void onProgress(String log) {
    }

    @Override
    public void onSendSuccess(byte[] bytes) {
        isCanSendData = true;
    }

    /**
     * Bytes read from the socket take the same path as onDeviceWiFiAvailable into the reply queue.
     */
    @Override
    public void onReceiveBytes(byte[] bytes) {
        backATdatas.add(bytes);
    }
}
