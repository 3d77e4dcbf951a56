/*
 * Drives a recording device through the PNote SDK: each button sends one PNote command, and the
 * results are shown as text added to the top of a single log view. Device output arrives by two
 * routes. One is the DeviceDataListener callbacks, which move to the main thread with
 * runOnUiThread. The other is String events on the default EventBus, which are delivered on the
 * main thread. PNote.init runs only after Permission reports success, which can happen in
 * onCreate, in the permission callback or from the check button. An update file can also be picked
 * through the system chooser and sent with PNote.sendOtaFile.
 */
package com.selmetix.pnote.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.selmetix.pnote.R;
import com.selmetix.pnote.util.FileUtil;
import com.selmetix.pnote.util.PNoteLogger;

import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as the click listener for every registered button, and is passed as both arguments of
 * PNote.init.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, DeviceDataListener{
    /**
     * Shared log where every handler puts the newest text first, so the most recent entry is
     * always on top.
     */
    private TextView logText;
    private static final int REQUEST_STORAGE_PERMISSION = 1001;
    /**
     * Matched in onActivityResult to pick out the result of the file chooser started by
     * openFileSelector.
     */
    private static final int REQUEST_SELECT_FILE = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces RxJava's global error handler, so errors that RxJava cannot deliver are logged
        // instead of being passed to the thread's uncaught-exception handler, which would end the
        // app.
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Log.e("error", throwable.getLocalizedMessage());
            }
        });
        setContentView(R.layout.activity_main);
        logText = findViewById(R.id.logText);
        findViewById(R.id.getStateBtn).setOnClickListener(this);
        findViewById(R.id.connectBtn).setOnClickListener(this);
        findViewById(R.id.timeBtn).setOnClickListener(this);
        findViewById(R.id.getCbcBtn).setOnClickListener(this);
        findViewById(R.id.deleteBtn).setOnClickListener(this);
        findViewById(R.id.checkBtn).setOnClickListener(this);
        findViewById(R.id.disConnectBtn).setOnClickListener(this);
        findViewById(R.id.startRecordBtn).setOnClickListener(this);
        findViewById(R.id.endRecordBtn).setOnClickListener(this);
        findViewById(R.id.startSreachBtn).setOnClickListener(this);
        findViewById(R.id.stopSreachBtn).setOnClickListener(this);
        findViewById(R.id.getFileListBtn).setOnClickListener(this);
        findViewById(R.id.transferBtn).setOnClickListener(this);
        findViewById(R.id.stopTransferBtn).setOnClickListener(this);
        findViewById(R.id.startBackRecordBtn).setOnClickListener(this);
        findViewById(R.id.endBackRecordBtn).setOnClickListener(this);
        findViewById(R.id.pauseBackRecordBtn).setOnClickListener(this);
        findViewById(R.id.continueBackBtn).setOnClickListener(this);
        findViewById(R.id.isConnectBtn).setOnClickListener(this);
        findViewById(R.id.getSizeBtn).setOnClickListener(this);
        findViewById(R.id.getSnBtn).setOnClickListener(this);
        findViewById(R.id.getRecordStateBtn).setOnClickListener(this);
        findViewById(R.id.getRecordStateBtn).setOnClickListener(this);
        findViewById(R.id.openWiFiBtn).setOnClickListener(this);
        findViewById(R.id.closeWiFiBtn).setOnClickListener(this);
        findViewById(R.id.connectWiFiBtn).setOnClickListener(this);
        findViewById(R.id.stopWiFiBtn).setOnClickListener(this);
        findViewById(R.id.wifiStateBtn).setOnClickListener(this);
        findViewById(R.id.getGainBtn).setOnClickListener(this);
        findViewById(R.id.settingGainBtn).setOnClickListener(this);
        findViewById(R.id.settingGainBtn2).setOnClickListener(this);
        findViewById(R.id.settingGainBtn3).setOnClickListener(this);
        findViewById(R.id.deleteAllBtn).setOnClickListener(this);
        findViewById(R.id.getCode).setOnClickListener(this);
        findViewById(R.id.requestGotoMode).setOnClickListener(this);
        findViewById(R.id.sendOtaFile).setOnClickListener(this);
        findViewById(R.id.getVersionBtn).setOnClickListener(this);
        // Paired with the unregister in onDestroy, so String events stop reaching this screen once
        // it is destroyed.
        EventBus.getDefault().register(this);
        // If the check fails, init is deferred until onRequestPermissionsResult or the check
        // button finds the permission granted.
        if (Permission.checkPermission(this)) {
            PNote.init(this,this);
        }
        // These two settings run whether or not init has run yet.
        PNote.setShowLog(true);
        PNote.setLogDataListener(new LogDataListener() {
            @Override
            public void onLogInfo(String s) {
                Log.i("","" + s);
            }
        });
    }

    /**
     * The chosen file comes back through onActivityResult under REQUEST_SELECT_FILE, where only
     * paths containing "ufw" are sent on.
     */
    private void openFileSelector() {
        // 创建打开文件的Intent
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*"); // 设置任意文件类型

        Intent chooser = Intent.createChooser(intent, "选择文件");
        startActivityForResult(chooser, REQUEST_SELECT_FILE);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The guard skips the unregister call when this object is not registered with the bus.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    private void closeApp(){
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull  String[] permissions, @NonNull  int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // The request code and grantResults are not used. The current permission state is
            // checked again, without a new request, so any permission callback can lead to PNote.init.
            boolean isSuccess = Permission.isPermissionGranted(this);
            if (isSuccess) {
                logText.setText("获取权限成功");
                PNote.init(this,this);
            } else {
                logText.setText("获取权限失败");
            }
    }



    /**
     * Packs the current local time into 7 bytes: year low byte, year high byte, then month, day,
     * hour, minute and second, one byte each.
     */
    public static byte[] checkTime() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so adding 1 gives the usual 1 to 12 range.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        // The year is split little-endian. For example, 1000 gives 1000 % 256 = 232 and 1000 / 256
        // = 3. When cast, 232 becomes the signed byte -24, with the same bit pattern.
        return new byte[]{
                (byte) (year % 256), (byte) (year / 256),
                (byte) month,
                (byte) day,
                (byte) hour,
                (byte) minute,
                (byte) second
        };
    }

    /**
     * Compares the clicked view's id against each button in turn, and only the first match runs.
     * Most branches are one PNote call with no local state. Results arrive later through the
     * listener or the bus, not from the call itself.
     */
    @Override
    public void onClick(View v) {


        if (v.getId() == R.id.getStateBtn) {

        } else if (v.getId() == R.id.connectBtn) {
                PNote.connectDevice("","97:30:19:6B:92:98");
        } else if (v.getId() == R.id.timeBtn) {
            PNote.syncTime();
        }else if (v.getId() == R.id.getCbcBtn) {
            PNote.getCBC();
        }else if (v.getId() == R.id.disConnectBtn) {
            PNote.closeConnect();
        } else if (v.getId() == R.id.startRecordBtn) {
            PNote.startRecord();
        } else if (v.getId() == R.id.endRecordBtn) {
            PNote.stopRecord();
        } else if (v.getId() == R.id.startBackRecordBtn) {
            PNote.startBtnBackRecord();
        } else if (v.getId() == R.id.endBackRecordBtn) {
            PNote.stopBtnBackRecord();
        }else if (v.getId() == R.id.pauseBackRecordBtn) {
            PNote.pauseBtnBackRecord();
        }else if (v.getId() == R.id.continueBackBtn) {
            PNote.continueBtnBackRecord();
        }else if (v.getId() == R.id.startSreachBtn) {
            PNoteLogger.e("startSearch");
            PNote.startSearch();
        }else if (v.getId() == R.id.stopSreachBtn) {
            PNote.stopSearch();
        }else if (v.getId() == R.id.checkBtn) {
            boolean isSuccess = Permission.checkPermission(this);
            if (isSuccess) {
                logText.setText("获取权限成功");
                PNote.init(this,this);
            }
        }else if (v.getId() == R.id.transferBtn) {
            PNote.startGetFile("call20260111-152146.opus",0);
        }else if (v.getId() == R.id.stopTransferBtn) {
            PNote.stopGetFile("20251227-134422.opus");
        }else if (v.getId() == R.id.deleteBtn) {
            PNote.deleteReordFile("20251219-221748.opus");
        }else if (v.getId() == R.id.isConnectBtn) {
            PNote.isDeviceConnected();
        }else if (v.getId() == R.id.getFileListBtn) {
            PNote.getRecordFileList();
        }else if (v.getId() == R.id.getSizeBtn) {
            PNote.getDeviceCapacity();
        }else if (v.getId() == R.id.getSnBtn) {
            PNote.getSn();
        }else if (v.getId() == R.id.getRecordStateBtn) {
            PNote.getRecordState();
        }else if (v.getId() == R.id.openWiFiBtn) {
            PNote.openWiFi();
        }else if (v.getId() == R.id.closeWiFiBtn) {
            PNote.closeWiFi();
        }else if (v.getId() == R.id.connectWiFiBtn) {
            PNote.connectDeviceWiFi();
        }else if (v.getId() == R.id.stopWiFiBtn) {
            PNote.disconnectDeviceWiFi();
        }else if (v.getId() == R.id.wifiStateBtn) {
            PNote.getWiFiHotspotState();
        }else if (v.getId() == R.id.getGainBtn) {
            PNote.getDeviceGain();
        }else if (v.getId() == R.id.settingGainBtn) {
            PNote.setDeviceGain(1);
        }else if (v.getId() == R.id.settingGainBtn2) {
            PNote.setDeviceGain(2);
        }else if (v.getId() == R.id.settingGainBtn3) {
            PNote.setDeviceGain(3);
        }else if (v.getId() == R.id.deleteAllBtn) {
            PNote.deleteAllReordFile();
        }else if (v.getId() == R.id.getCode) {
            PNote.getDeviceVersionCode();
        }else if (v.getId() == R.id.requestGotoMode) {
            PNote.requestDeviceGotoOtaMode();
        }else if (v.getId() == R.id.sendOtaFile) {
            // Reads the update file from the app's save location under a fixed name, and passes
            // the file's contents straight to the SDK with no check on them.
            String filePath = FileUtil.getSavePath(this,"update.ufw");
            PNote.sendOtaFile(FileUtil.readFile(filePath));
        }else if (v.getId() == R.id.getVersionBtn) {
            PNote.getDeviceVersion();
        }


    }

    // 接收选择的文件结果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks and results for other request codes fall through without any message.
        if (requestCode == REQUEST_SELECT_FILE &&
                resultCode == RESULT_OK && data != null) {

            Uri fileUri = data.getData(); // 获取文件URI
            if (fileUri != null) {
                // 尝试获取文件路径
                String filePath = fileUri.getPath() != null?
                        fileUri.getPath().replace("/document/raw:",""):"无法解析路径";
                // The substring test matches "ufw" anywhere in the path. For example,
                // "/document/raw:/sdcard/update.ufw" becomes "/sdcard/update.ufw" and is sent. A
                // null path becomes the placeholder text, which has no "ufw", so the toast is
                // shown instead.
                if (filePath.indexOf("ufw") != -1) {
                    PNote.sendOtaFile(FileUtil.readFile(filePath));
                } else {
                    Toast.makeText(this, "请选择正确文件", Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    /**
     * Receives every String posted to the default EventBus while this screen is registered.
     * ThreadMode.MAIN makes touching the view here direct, with no extra thread hop.
     */
    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onDeviceStateEvent(String state) {
        logText.setText(state + "\n" +  logText.getText());
    }

    @Override
    public void onDeviceDataEvent(String content) {
        PNoteLogger.i("onDeviceDataEvent:" + content);
        // runOnUiThread runs the update at once if already on the main thread, and otherwise posts
        // it. The content string is captured for the later run.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logText.setText(content + "\n" +  logText.getText());
            }
        });

    }

    /**
     * Each chunk adds only its byte count to the top of the log, not the audio content itself. The
     * SDK calls this from its own threads, so the log is changed on the main thread.
     */
    @Override
    public void onDeviceRecordData(byte[] data) {
        PNoteLogger.i("onDeviceRecordData:" + data.length);
        runOnUiThread(() -> logText.setText(data.length + "  " + logText.getText()));
    }

    /**
     * Same as onDeviceRecordData, but for file transfer chunks: only the chunk length is logged
     * and shown on the main thread.
     */
    @Override
    public void onDeviceFileData(byte[] data) {
        PNoteLogger.i("onDeviceFileData:" + data.length);
        runOnUiThread(() -> logText.setText(data.length + "  " + logText.getText()));
    }
}
