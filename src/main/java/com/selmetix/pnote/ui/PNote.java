/*
 * Gives an app one static entry point to the recording device. init binds WindBluetoothService
 * and, once the binding connects, hands the service the caller's DeviceDataListener. Every command
 * method builds a BluetoothEvent tagged with a BluetoothType, fills its buffers with any arguments
 * and posts it to the default EventBus. The command methods return nothing and never check that
 * the service is bound, so init should come first and unBindService ends the link. Arguments
 * travel as bytes: names as encoded strings, offsets as decimal text, and small settings as one
 * truncated byte.
 */
package com.selmetix.pnote.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.selmetix.pnote.bluetooth.BluetoothEvent;
import com.selmetix.pnote.bluetooth.BluetoothType;
import com.selmetix.pnote.service.WindBluetoothService;
import com.selmetix.pnote.util.PNoteLogger;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;

public class PNote {

    /**
     * Holds one listener for the whole process: init writes it before binding, onServiceConnected
     * reads it at connection time, and unBindService clears it. A second init therefore replaces
     * the first caller's listener.
     */
    static DeviceDataListener dataListener;

    /**
     * The same instance is passed to bindService and unbindService, because Android matches the
     * unbind by this object; that is why it is a single static field rather than created per call.
     */
    static ServiceConnection connection= new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // The cast works only when the binder is the service's LocalBinder, as for an
                // in-process bind. Any failure here, including a ClassCastException, is caught
                // below and leaves the service without a listener.
                WindBluetoothService windBluetoothService = ((WindBluetoothService.LocalBinder)service).getService();
                // Uses the value of dataListener at the moment of connection, which is null if
                // unBindService already ran.
                windBluetoothService.setDeviceDataListener(dataListener);//设置服务来获取回调
            } catch (Exception e) {
                e.printStackTrace();
                PNoteLogger.e(e.getLocalizedMessage());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Activity->onCreate中调用，只有Activity和设备的操作回调关联了，才可以操作设备
     * @param context
     * @param pNoteDataListener
     * @see #unBindService
     */
    public static void init(Context context, DeviceDataListener pNoteDataListener) {
        dataListener = pNoteDataListener;
        Intent intent = new Intent(context, WindBluetoothService.class);//连接服务，通过服务来注册回调
        // BIND_AUTO_CREATE starts the service if it is not running. The bind is asynchronous, so
        // the listener reaches the service later on the main thread, not before this method
        // returns.
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }
    /**
     * Activity->onDestroy中调用，解绑服务，不再接受回调
     */
    public static void unBindService(Context context) {
        // Android throws IllegalArgumentException if this connection is not bound, for example
        // with no prior init or on a second call; dataListener then stays set because the next
        // line is skipped.
        context.unbindService(connection);
        dataListener = null;
    }



    public static void setShowLog(boolean showLog) {
        // Sets a static field of PNoteLogger, shared by the whole process rather than by one
        // caller.
        PNoteLogger.isShowLog=showLog;
    }

    public static void setLogDataListener(LogDataListener listener){
        // Stored on the PNoteLogger singleton, replacing any earlier listener.
        PNoteLogger.sharePNoteLogger().logDataListener=listener;
    }

    /**
     * 开始搜索蓝牙设备
     */
    public static void startSearch(){
        PNoteLogger.e("调用startSearch");
        BluetoothEvent bluetoothEvent=new BluetoothEvent(BluetoothType.BACKSCAN);
        // If nothing is registered for BluetoothEvent at this moment, EventBus finds no subscriber
        // and the command has no effect; the same holds for every post below.
        EventBus.getDefault().post(bluetoothEvent);
    }
    /**
     * 停止搜索
     */
    public static void stopSearch(){
        PNoteLogger.e("调用stopSearch");
        BluetoothEvent bluetoothEvent=new BluetoothEvent(BluetoothType.STOPSCAN);
        EventBus.getDefault().post(bluetoothEvent);
    }
    /**
     * 查询设备是否已连接
     *
     */
    public static void isDeviceConnected(){
        PNoteLogger.e("调用isDeviceConnected");
        BluetoothEvent bluetoothEvent=new BluetoothEvent(BluetoothType.ISCONNECTBLE);
        EventBus.getDefault().post(bluetoothEvent);
    }

    /**
     * 连接名字为deviceName，蓝牙地址为deviceAddress的蓝牙设备
     * @param deviceName
     * @param deviceAddress 蓝牙地址
     */
    public static void connectDevice(String deviceName,String deviceAddress){

        // The name is only logged; the address is the only part sent.
        PNoteLogger.e("调用connectDevice"+" name:"+deviceName+",address:"+deviceAddress);
        BluetoothEvent bluetoothEvent=new BluetoothEvent(BluetoothType.CONNECT);
        // getBytes uses the platform default charset, which is UTF-8 on Android. A null address
        // throws NullPointerException here, before anything is posted.
        byte[] bBuffer=deviceAddress.getBytes();
        bluetoothEvent.setBuffer(bBuffer);
        EventBus.getDefault().post(bluetoothEvent);
    }

    /**
     * 断开当前蓝牙连接
     *
     */
    public static void closeConnect(){
        PNoteLogger.e("调用closeConnect");
        BluetoothEvent bluetoothEvent=new BluetoothEvent(BluetoothType.DISCONNECT);
        EventBus.getDefault().post(bluetoothEvent);
    }


    /**
     * 开始录音
     */
    public static void startBtnBackRecord(){
        PNoteLogger.e("调用startBtnBackRecord");
        BluetoothEvent bluetoothEvent=new BluetoothEvent(BluetoothType.STARTBTNBACKRECORD);
        EventBus.getDefault().post(bluetoothEvent);
    }
    /**
     * 暂停录音
     */
    public static void pauseBtnBackRecord(){
        PNoteLogger.e("调用 pauseBtnBackRecord");
        BluetoothEvent bluetoothEvent=new BluetoothEvent(BluetoothType.PAUSEBTNBACKRECORD);
        EventBus.getDefault().post(bluetoothEvent);
    }
    /**
     * 继续录音
     */
    public static void continueBtnBackRecord(){
        PNoteLogger.e("调用 continueBtnBackRecord");
        BluetoothEvent bluetoothEvent=new BluetoothEvent(BluetoothType.CONTINUEBTNBACKRECORD);
        EventBus.getDefault().post(bluetoothEvent);
    }
    /**
     * 停止录音
     */
    public static void stopBtnBackRecord(){
        PNoteLogger.e("调用 stopBtnBackRecord");
        BluetoothEvent bluetoothEvent=new BluetoothEvent(BluetoothType.STOPBTNBACKRECORD);
        EventBus.getDefault().post(bluetoothEvent);
    }
    /**
     * 开始录音
     */
    public static void startRecord(){
        PNoteLogger.e("调用 startRecord");
        BluetoothEvent bluetoothEvent=new BluetoothEvent(BluetoothType.STARTRECORD);
        EventBus.getDefault().post(bluetoothEvent);
    }

    /**
     * 暂停录音
     */
    public static void pauseRecord(){
        PNoteLogger.e("调用 pauseRecord");
        BluetoothEvent bluetoothEvent=new BluetoothEvent(BluetoothType.PAUSERECORD);
        EventBus.getDefault().post(bluetoothEvent);
    }
    /**
     * 继续录音
     */
    public static void continueRecord(){
        PNoteLogger.e("调用 continueRecord");
        BluetoothEvent bluetoothEvent=new BluetoothEvent(BluetoothType.CONTINUERECORD);

        EventBus.getDefault().post(bluetoothEvent);
    }
    /**
     * 停止录音
     */
    public static void stopRecord(){
        PNoteLogger.e("调用 stopRecord");
        BluetoothEvent bluetoothEvent=new BluetoothEvent(BluetoothType.STOPRECORD);
        EventBus.getDefault().post(bluetoothEvent);
    }
    /**
     * 获取设备端录音文件列表
     */
    public static void getRecordFileList(){
        PNoteLogger.e("调用 getRecordFileList");
        BluetoothEvent bluetoothEvent=new BluetoothEvent(BluetoothType.GETFILELIST);
        EventBus.getDefault().post(bluetoothEvent);
    }
    /**
     * 请求获取录音文件
     * @param fileName 文件名
     * @param offset 偏移量,也就是说从哪开始获取
     */
    public static void startGetFile(String fileName,int offset){
        PNoteLogger.e("调用 startGetFile fileName:"+fileName+",offset:"+offset);
        BluetoothEvent bluetoothEvent=new BluetoothEvent(BluetoothType.TRANSFERFILE);
        try {
            // Every Java platform must support UTF-8, so the RuntimeException wrap below is not
            // expected to run. A null fileName throws NullPointerException instead.
            byte[] bBuffer=fileName.getBytes("UTF-8");
            bluetoothEvent.setBuffer(bBuffer);

            // The offset travels as decimal text, not as binary: 4096 becomes the string "4096".
            bluetoothEvent.setOtherBuffer(offset+"");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        EventBus.getDefault().post(bluetoothEvent);
    }

    /**
     * 请求获取录音文件 可以按字节顺序部分获取数据生成音频
     * @param fileName 文件名
     * @param from 偏移量,也就是说从哪开始获取
     * @param end 结束位置
     */
    public static void startGetFileByFromToEnd(String fileName, int from, int end){
        PNoteLogger.e("调用 startGetFileByFromToEnd fileName:"+fileName+",offset:"+from+",end:"+end);
        // Uses the same TRANSFERFILE type as startGetFile; this event differs only in also
        // carrying an end position in otherBuffer1.
        BluetoothEvent bluetoothEvent=new BluetoothEvent(BluetoothType.TRANSFERFILE);
        try {
            PNoteLogger.e("startGetFileByFromToEnd:fileName:"+fileName+",offset:"+from+",end:"+end);
            byte[] bBuffer=fileName.getBytes("UTF-8");
            bluetoothEvent.setBuffer(bBuffer);
            bluetoothEvent.setOtherBuffer(from+"");
            // Both positions are sent as decimal strings. Nothing here checks that from is at most
            // end or that either is non-negative, so 100 and 50 are posted unchanged.
            bluetoothEvent.setOtherBuffer1(end+"");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        EventBus.getDefault().post(bluetoothEvent);
    }

    /**
     * 停止发送录音文件
     */
    public static void stopGetFile(String fileName){
        PNoteLogger.e("调用 fileName fileName:"+fileName);
        BluetoothEvent bluetoothEvent=new BluetoothEvent(BluetoothType.STOPTRANSFERFILE);
        try {
            // Encoded the same way as in startGetFile, as the UTF-8 bytes of the name.
            byte[] bBuffer=fileName.getBytes("UTF-8");
            bluetoothEvent.setBuffer(bBuffer);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        EventBus.getDefault().post(bluetoothEvent);
    }
    /**
     * 获取设备电池电量
     */
    public static void getCBC(){
        PNoteLogger.e("调用 getCBC");
        BluetoothEvent bluetoothEvent=new BluetoothEvent(BluetoothType.GETCBC);
        EventBus.getDefault().post(bluetoothEvent);
    }
    /**
     * 获取版本号
     */
    public static void getDeviceVersion() {
        PNoteLogger.e("调用 getDeviceVersion");
        BluetoothEvent bluetoothEvent=new BluetoothEvent(BluetoothType.GETDEVICEVERSION);
        EventBus.getDefault().post(bluetoothEvent);
    }
    /**
     * 同步时间
     */
    public static void syncTime() {
        PNoteLogger.e("调用 syncTime");
        // Seven bytes: the year's low byte, the year's high byte, the month from 1 to 12, the day
        // of the month, the hour from 0 to 23, the minute and the second. All come from the
        // default time zone through Calendar.getInstance.
        byte[] sendDate = new byte[7];
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);

        // The year is split low byte first: a year value of 515 gives remainder 3 in sendDate[0]
        // and quotient 2 in sendDate[1]. A remainder above 127 is stored as a negative byte with
        // the same bits.
        int remainder = year % 256;
        int quotient = year / 256;
        sendDate[0] = (byte) remainder;
        sendDate[1] = (byte) quotient;
        sendDate[2] = (byte) (c.get(Calendar.MONTH) + 1);//月从0开始，所以加1
        sendDate[3] = (byte) c.get(Calendar.DATE);
        sendDate[4] = (byte) c.get(Calendar.HOUR_OF_DAY);//24小时制
        sendDate[5] = (byte) c.get(Calendar.MINUTE);
        sendDate[6] = (byte) c.get(Calendar.SECOND);
        BluetoothEvent bluetoothEvent=new BluetoothEvent(BluetoothType.SyncTime);
        bluetoothEvent.setBuffer(sendDate);
        EventBus.getDefault().post(bluetoothEvent);
    }

    /**
     * app的前后台状态
     */
    public static void sendAppShowState(int state) {
        PNoteLogger.e("调用 sendAppShowState state:"+state);
        byte[] sendState=new byte[1];
        // The cast keeps only the low 8 bits: a state of 1 stays 1, and 257 would also arrive as
        // 1.
        sendState[0]=(byte)state;
        BluetoothEvent bluetoothEvent=new BluetoothEvent(BluetoothType.SENDAPPSHOWSTATE);
        bluetoothEvent.setBuffer(sendState);
        EventBus.getDefault().post(bluetoothEvent);
    }

    /**
     * 删除文件
     * @param fileName
     */
    public static void deleteReordFile(String fileName) {
        PNoteLogger.e("调用 deleteReordFile fileName:"+fileName);
        BluetoothEvent bluetoothEvent=new BluetoothEvent(BluetoothType.DELETEFILE);
        // Here the name is encoded with the platform default charset, not with an explicit UTF-8
        // as in the transfer methods. A null name throws NullPointerException before posting.
        bluetoothEvent.setBuffer(fileName.getBytes());
        EventBus.getDefault().post(bluetoothEvent);
    }
    /**
     * 删除所有文件
     */
    public static void deleteAllReordFile() {
        PNoteLogger.e("调用 deleteAllReordFile ");
        BluetoothEvent bluetoothEvent=new BluetoothEvent(BluetoothType.DELETEALLFILE);
        EventBus.getDefault().post(bluetoothEvent);
    }

    /**
     * 获取SN号
     */
    public static void getSn() {
        PNoteLogger.e("调用 getSn ");
        BluetoothEvent bluetoothEvent=new BluetoothEvent(BluetoothType.GetSn);
        EventBus.getDefault().post(bluetoothEvent);
    }
    /**
     * 获取设备当前录制状态
     *
     */
    public static void getRecordState() {
        PNoteLogger.e("调用 getRecordState ");
        BluetoothEvent bluetoothEvent=new BluetoothEvent(BluetoothType.GETDEVICESTATE);
        EventBus.getDefault().post(bluetoothEvent);
    }
    /**
     * 获取设备当前正在录制的文件名
     *
     */
    public static void getFileNameOnlyRecording() {
        PNoteLogger.e("调用 getFileNameOnlyRecording ");
        BluetoothEvent bluetoothEvent=new BluetoothEvent(BluetoothType.GETRECORDFILENAME);
        EventBus.getDefault().post(bluetoothEvent);
    }
    /**
     * 获取设备实时录制的时间
     *
     */
    public static void getTimeOnlyRecording() {
        PNoteLogger.e("调用 getTimeOnlyRecording ");
        BluetoothEvent bluetoothEvent=new BluetoothEvent(BluetoothType.GETRECORDTIME);
        EventBus.getDefault().post(bluetoothEvent);
    }

    /**
     * 获取容量
     */
    public static void getDeviceCapacity() {
        PNoteLogger.e("调用 getDeviceCapacity ");
        BluetoothEvent bluetoothEvent=new BluetoothEvent(BluetoothType.GETDEVICECAPACITY);
        EventBus.getDefault().post(bluetoothEvent);
    }
    /**
     * 获取当前麦克风增益
     */
    public static void getDeviceGain() {
        PNoteLogger.e("调用 getDeviceGain ");
        BluetoothEvent bluetoothEvent=new BluetoothEvent(BluetoothType.GETDEVICEGAIN);
        EventBus.getDefault().post(bluetoothEvent);
    }
    /**
     * 设置麦克风增益
     * @param gain 增益
     */
    public static void setDeviceGain(int gain) {
        PNoteLogger.e("调用 setDeviceGain gain:"+gain);
        BluetoothEvent bluetoothEvent=new BluetoothEvent(BluetoothType.SETDEVICEGAIN);
       byte[] gainBuffer=new byte[1];
        // Only the low 8 bits survive the cast: a gain of 300 is sent as 44, and 200 is sent as
        // the byte -56, whose bits still read 200 as unsigned.
        gainBuffer[0]=(byte)gain;
       bluetoothEvent.setBuffer(gainBuffer);
        EventBus.getDefault().post(bluetoothEvent);
    }
    /**
     * 获取WIFI的连接状态
     */
    public static void getDeviceWiFiState() {
        BluetoothEvent bluetoothEvent=new BluetoothEvent(BluetoothType.WIFISTATE);
        EventBus.getDefault().post(bluetoothEvent);
    }
    /**
     * 获取设备是否开启了热点
     */
    public static void getWiFiHotspotState() {
        BluetoothEvent bluetoothEvent=new BluetoothEvent(BluetoothType.HOTSPOT);
        EventBus.getDefault().post(bluetoothEvent);
    }

    /**
     * 开启WiFi
     */
    public static void openWiFi() {
        PNoteLogger.e("调用 openWiFi ");
        BluetoothEvent bluetoothEvent=new BluetoothEvent(BluetoothType.OPENWIFI);
        EventBus.getDefault().post(bluetoothEvent);
    }
    /**
     * 关闭WiFi
     */
    public static void closeWiFi() {
        PNoteLogger.e("调用 closeWiFi ");
        BluetoothEvent bluetoothEvent=new BluetoothEvent(BluetoothType.CLOSEWIFI);
        EventBus.getDefault().post(bluetoothEvent);
    }
    /**
     * 连接设备Wifi
     */
    public static void connectDeviceWiFi() {
        PNoteLogger.e("调用 connectDeviceWiFi ");
        BluetoothEvent bluetoothEvent=new BluetoothEvent(BluetoothType.CONNECTWIFI);
        EventBus.getDefault().post(bluetoothEvent);
    }

    /**
     * 断开设备Wifi
     */
    public static void disconnectDeviceWiFi() {
        PNoteLogger.e("调用 disconnectDeviceWiFi ");
        BluetoothEvent bluetoothEvent=new BluetoothEvent(BluetoothType.DISCONNECTWIFI);
        EventBus.getDefault().post(bluetoothEvent);
    }


     /**
     * 查询ota版本号
     */
    public static void getDeviceVersionCode() {
        PNoteLogger.e("获取版本号code getDeviceVersionCode");
        BluetoothEvent bluetoothEvent=new BluetoothEvent(BluetoothType.GETDEVICEVERSIONCODE);
        EventBus.getDefault().post(bluetoothEvent);
    }
    /**
     * 请求设备进入升级模式
     */
    public static void requestDeviceGotoOtaMode() {
        PNoteLogger.e("请求进入升级模式 requestDeviceGotoOtaMode");
        BluetoothEvent bluetoothEvent=new BluetoothEvent(BluetoothType.REQUESTDEVICEOTAGOTO);
        EventBus.getDefault().post(bluetoothEvent);
    }
    /**
     * 发送文件数据
     */
    public static void sendOtaFile(byte[] sendOtaFileBytes) {
        PNoteLogger.e("发送文件数据 sendOtaFile");
        BluetoothEvent bluetoothEvent=new BluetoothEvent(BluetoothType.SENDFILEDATA);
        // Whatever array the caller passes becomes the buffer of one event. This method does no
        // chunking, so any splitting of the firmware image must happen before it is called.
        bluetoothEvent.setBuffer(sendOtaFileBytes);
        EventBus.getDefault().post(bluetoothEvent);
    }

    /**
     * 获取当前设备是否低功耗录音模式
     */
    public static void getDeviceLowPowerRecordMode() {
        PNoteLogger.e("获取当前设备是否低功耗录音模式 getDeviceLowPowerRecordMode ");
        BluetoothEvent bluetoothEvent=new BluetoothEvent(BluetoothType.GETDEVICELOWPOWER);
        EventBus.getDefault().post(bluetoothEvent);
    }
    /**
     * 设置当前设备是否进入低功耗录音模式
     * @param isLowPower 低功耗模式标志
     */
    public static void setDeviceLowPowerRecordMode(int isLowPower) {
        PNoteLogger.e("设置当前设备低功耗录音模式 调用 setDeviceLowPowerRecordMode:"+isLowPower);
        BluetoothEvent bluetoothEvent=new BluetoothEvent(BluetoothType.SETDEVICELOWPOWER);
        byte[] modeBuffer=new byte[1];
        // Uses the same one-byte truncation as setDeviceGain; 0 and 1 pass through unchanged.
        modeBuffer[0]=(byte)isLowPower;
        bluetoothEvent.setBuffer(modeBuffer);
        EventBus.getDefault().post(bluetoothEvent);

    }
}
