package com.lanratra.ibraceletplus.smartwristband2;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollavel.Ble.BleActionsReceiver;
import com.sollavel.Ble.BleManager;
import com.sollavel.Ble.BleService;
import com.sollavel.Ble.BleServiceListener;
import com.sollavel.Dialog.EnableUpdateDialog;
import com.sollavel.Dialog.ErrorDialog;
import com.sollavel.Log.BleLogMonitor;
import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;

public class OtaSollavelStartUpdate extends Fragment implements BleServiceListener, ServiceConnection, EnableUpdateDialog.onClickListener {

    private static final String TAG;

    private String deviceName, deviceAddress;
    /**
     * Bluetooth service
     */
    private BleService bleService;
    public static TextView tvStatusBar;
    private ImageView imgConnect;

    private static final byte[] STATUS_0;
    private static final byte[] STATUS_1;
    private static int transmittingStatus;
    public static boolean indicateEnabled;
    public static int UpdateDone = 0;
    public static int OneBinUpdateDone = 0;
    Thread checkOTAcmdThread;
    private Handler timerTaskHandler;
    ErrorDialog connectionTimeoutDialog;

    private NotificationManager manager;
    private NotificationCompat.Builder builder;

    private File file, file2;
    private byte[] filedata, filedata2;
    private PowerManager.WakeLock wl;
    public static procedureStatus proStatus;
    public android.os.CountDownTimer discoverServiceCountDown;
    Handler sendAllData, hTimeoutChecker;
    private ProgressBar pgbProgress;
    private TextView tvPercent;
    private ErrorDialog procedureEndDialog;
    private boolean restartCountDownFlag, startCountDownFlag;
    private boolean isFirstConnect, onDestroyed, serviceDiscoverCountDownFlag;
    private boolean startUpdatingFlag, closeGattConnectionFlag;
    private int reconnFailedNotifyTriggerPhase, disconnectedCountDownTimer;
    private boolean UpdatingAbortFlag;
    Thread dataTransferThread;
    FileWriter flw;
    private byte[] OTAstatus;

    // For OTA checking
    public static int OTAmode;
    private Button btnChooseFile, btnChooseFile2;
    public static boolean speedModeCheckingStart;
    public static int speedModeCheckingCounter;

    private boolean continueOnDisconnectedProcedure;
    private BroadcastReceiver bleActionsReceiver;    // for (disconnected) procedure
    private List<String> procedureFlowString;
    // Checkpoints of the update procedure
    private boolean CHKPT1_F1_FISRT_CONNECTED;
    private boolean CHKPT2_F1_FIRST_DISCONNECT;
    private boolean CHKPT3_F1_SECOND_CONNECTED;
    private boolean CHKPT9_F1_END_BIN;
    private boolean CHKPT11_F1_THIRD_CONNECTED;
    private boolean CHKPT1_F2_FISRT_CONNECTED;
    private boolean serviceCheckComplete, pauseUpdating;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        OtaSollavelActivity.Log.i(TAG, "requestCode: " + Integer.toString(requestCode) + " resultCode: " + Integer.toString(resultCode));
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {  // for file choose button (single/dual mode)
            String strFileSelected = data.getStringExtra("fileSelected");
            // OTAmode 2 writes the first file's name onto btnChooseFile2, while modes 1 and 3 use
            // btnChooseFile; any other mode still loads the file but leaves both buttons
            // unchanged.
            if (OTAmode == 2) {
                btnChooseFile2.setText("File Name:" + strFileSelected);
            } else if (OTAmode == 1 || OTAmode == 3) {
                btnChooseFile.setText("File Name:" + strFileSelected);
            }
            file = new File(strFileSelected);
            // read runs on the calling UI thread, so a large image delays the return from the
            // picker until it is fully loaded.
            filedata = read(file);  // File loading takes time.
            if (filedata != null && filedata.length > 0) {
                final StringBuilder stringBuilder = new StringBuilder(filedata.length);
                for (byte byteChar : filedata)
                    stringBuilder.append(String.format("%02X ", byteChar));
                // Each byte is formatted as two hex digits and a space, so 59 characters are the
                // first 20 bytes less the trailing space; the Math.min keeps substring in range
                // for files shorter than that.
                OtaSollavelActivity.Log.i(TAG, "Data(Size and first 16 bits): " + filedata.length + " "
                        + stringBuilder.toString().substring(0, Math.min(59, stringBuilder.length())));
            }
        }
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {   // for the second file choose request
            String strFileSelected = data.getStringExtra("fileSelected2");
            // The second file's name is written onto btnChooseFile, the reverse of the button
            // pairing used for request 0 in mode 2.
            btnChooseFile.setText("File Name:" + strFileSelected);
            file2 = new File(strFileSelected);
            filedata2 = read(file2);
            if (filedata2 != null && filedata2.length > 0) {
                final StringBuilder stringBuilder = new StringBuilder(filedata2.length);
                for (byte byteChar : filedata2)
                    stringBuilder.append(String.format("%02X ", byteChar));
                OtaSollavelActivity.Log.i(TAG, "Data(Size and first 16 bits): " + filedata2.length + " "
                        + stringBuilder.toString().substring(0, Math.min(47, stringBuilder.length())));
            }
        }
    }

    @Override
    public void onDestroy() {
        OtaSollavelActivity.Log.i(TAG, "[[[[onDestroy()]]]]");
        onDestroyed = true;
        speedModeCheckingStart = false;
        speedModeCheckingCounter = 0;
        OtaSollavelActivity.Log.i(TAG, "[2]speedModeCheckingStart = " + speedModeCheckingStart);
        timerTaskHandler.removeCallbacksAndMessages(null);
        // A progress strictly between zero and the maximum means an image was part way through
        // sending; the abort alert is only sent while BleManager reports connection state 2.
        if (pgbProgress.getProgress() > 0 && pgbProgress.getProgress() < pgbProgress.getMax()) { // When OTA is aborted, send a alert to SOC.
            OtaSollavelActivity.Log.i(TAG, "Update is aborted!");
            if (BleManager.connectionState == 2)
                vSendAbortAlert();
        }
        sendAllData.removeCallbacksAndMessages(null);
        if (dataTransferThread != null) {
            dataTransferThread.isInterrupted();
            dataTransferThread = null;
        }
        try {
            flw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        OtaSollavelActivity.Log.i(TAG, "OtaSollavelActivity.scanner.isScanning: " +
                OtaSollavelActivity.scanner.getScanningState());
        OtaSollavelActivity.Log.i(TAG, "Stop scanner");
        OtaSollavelActivity.scanner.stop();
        onConnectedRemovingThreads();
        // These are static flags, so they are cleared here or a new instance of the fragment would
        // still see the previous update as finished.
        if (UpdateDone == 1) UpdateDone = 0;
        if (OneBinUpdateDone == 1) OneBinUpdateDone = 0;
        BleLogMonitor.startRecoringFlag = false;
        continueOnDisconnectedProcedure = false;
        super.onDestroy();
        onDestroyRemovingAllThread();
        manager.cancelAll();
        OtaSollavelActivity.intoUpdate = false;
        OtaSollavelActivity.Log.i(TAG, "bleService != null: " + (bleService != null));
        // The link is only dropped for CONNECTION_MODE 0 and while the manager state is 1 or 2; in
        // other modes the connection outlives this fragment.
        if (bleService != null && (bleService.getBleManager().getState() == 2
                || bleService.getBleManager().getState() == 1) &&
                OtaSollavelActivity.CONNECTION_MODE == 0) {
            bleService.getBleManager().disconnect();
        }
            // Registering just before unregistering ensures the receiver is registered, so
            // unregisterReceiver cannot throw for an unknown receiver.
            getActivity().registerReceiver(bleActionsReceiver, BleActionsReceiver.createIntentFilter());
            getActivity().unregisterReceiver(bleActionsReceiver);

            // Binding just before unbinding likewise ensures the connection is bound, so
            // unbindService cannot throw for an unknown connection.
            Intent bleIntent = new Intent(this.getActivity(), BleService.class);
            this.getActivity().bindService(bleIntent, this, Context.BIND_AUTO_CREATE);
            this.getActivity().unbindService(this);
        // The wake lock and mUpdateReceiver must have been taken and registered earlier in the
        // lifecycle, or these two calls fail.
        wl.release();
        getActivity().unregisterReceiver(mUpdateReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        OtaSollavelActivity.Log.i(TAG, "onSaveInstanceState");
    }

    @Override
    public void onDestroyView() {
        OtaSollavelActivity.Log.i(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        OtaSollavelActivity.Log.i(TAG, "onCreateOptionsMenu");
        inflater.inflate(R.menu.menu_update, menu);
        // The local copy and the preference read have no effect on the menu built here.
        boolean startUpdatingFlag = this.startUpdatingFlag;
        OtaSollavelActivity.sharedPref.getInt(getString(R.string.speed_mode), 1);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public BleService getBleService() {
        return bleService;
    }

    /**
     * Handle UpdateReceiver callback
     */
    private final BroadcastReceiver mUpdateReceiver;

    @Override
    public void onConnected() {
        OtaSollavelActivity.Log.i(TAG, "bleDevice connected");
        OtaSollavelActivity.editor.putInt(getString(R.string.setting_modified), 1);
        OtaSollavelActivity.editor.commit();
        // A new connection restarts service checking, so the previous link's completion state must
        // not carry over.
        serviceCheckComplete = false;
        if (connectionTimeoutDialog != null) connectionTimeoutDialog.dismiss();
        // Pending send work from before the link dropped is discarded, so no data goes out before
        // services are discovered again.
        sendAllData.removeCallbacksAndMessages(null);

        startCountDownFlag = false;
        restartCountDownFlag = false;
        reconnFailedNotifyTriggerPhase = 0;
        onConnectedRemovingThreads();
        OtaSollavelActivity.Log.i(TAG, "Stop scanner");
        OtaSollavelActivity.scanner.stop();
        // A paused update keeps its end dialog open across the reconnection; otherwise the dialog
        // is closed and released.
        if (procedureEndDialog != null && !pauseUpdating) {
            procedureEndDialog.dismiss();
            procedureEndDialog = null;
        }
        imgConnect.setImageResource(R.drawable.connect_checkmark);
        tvStatusBar.setText("");
        pgbProgress.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progressbar1));
        pgbProgress.setProgress(0);
        tvPercent.setVisibility(View.INVISIBLE);
        transmittingStatus = 7;
        proStatus = procedureStatus.ServiceDiscovering;
        updateStatusBar(getActivity(), R.string.slave2master);
        // The service discovery watchdog and the first checkpoint are set only on the first
        // connection of this fragment.
        if (isFirstConnect) {
            final Thread mthread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Message msg = new Message();
                    msg.what = 2;
                    hTimeoutChecker.sendMessage(msg);
                }
            });
            // Report a timeout if service discovery has not succeeded within 10 s
            if (!serviceDiscoverCountDownFlag) {
                // The interval equals the total, so onTick runs once at the start and marks the
                // timer as running, which stops a second timer from being created.
                discoverServiceCountDown = new CountDownTimer(10000, 10000) {
                    @Override
                    public void onTick(long l) {
                        serviceDiscoverCountDownFlag = true;
                    }

                    @Override
                    public void onFinish() {
                        // A gatt state other than 0 after 10 s counts as discovery not done, and
                        // message 2 is sent to hTimeoutChecker, unless the fragment has already
                        // been destroyed.
                        if (bleService.getBleManager().getGattState() != 0) {
                            if (onDestroyed == false) {
                                mthread.start();
                            } else OtaSollavelActivity.Log.i(TAG, "UpdatedFragment has destroyed.");
                        } else
                            OtaSollavelActivity.Log.i(TAG, "Discover successfully.");
                        serviceDiscoverCountDownFlag = false;
                    }
                }.start();
            }
            CHKPT1_F1_FISRT_CONNECTED = true;
            CHKPT1_F2_FISRT_CONNECTED = true;
            taggingPoints(procedureFlowString.get(0));
            isFirstConnect = false;
        }
        // The preference default is 4, so the flag becomes 1 only when it was stored as 0 before.
        if (OtaSollavelActivity.sharedPref.getInt(getString(R.string.first_connect_flag), 4) == 0) {
            OtaSollavelActivity.editor.putInt(getString(R.string.first_connect_flag), 1);
            OtaSollavelActivity.editor.commit();
        }
        // A reconnect after the first disconnect is recorded as checkpoint 3; one after the end of
        // the first image is recorded as checkpoint 11. If both flags are set, checkpoint 3 wins.
        if (CHKPT2_F1_FIRST_DISCONNECT) {
            CHKPT3_F1_SECOND_CONNECTED = true;
            taggingPoints(procedureFlowString.get(2));
        } else if (CHKPT9_F1_END_BIN) {
            CHKPT11_F1_THIRD_CONNECTED = true;
            taggingPoints(procedureFlowString.get(10));
        }
    }


    @Override
    public void onDisconnected() {
        OtaSollavelActivity.Log.i(TAG, "bleDevice disconnected");
        speedModeCheckingStart = false;
        speedModeCheckingCounter = 0;
        OtaSollavelActivity.Log.i(TAG, "[3]speedModeCheckingStart = " + speedModeCheckingStart);
        // Callbacks arriving after the view or fragment are gone return here, before touching
        // widgets that may no longer exist; the static speed mode check is still reset first.
        if (this.getView() == null) return;
        if (onDestroyed == true) return;
        if (checkOTAcmdThread != null) {
            checkOTAcmdThread.interrupt();
            checkOTAcmdThread = null;
        }
        OtaSollavelActivity.Log.i(TAG, "set indicateEnabled: false");
        indicateEnabled = false;
        transmittingStatus = -1;
        proStatus = procedureStatus.Normal;
        imgConnect.setImageResource(R.drawable.connect_cross);
        pgbProgress.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progressbar2));
        btnChooseFile.setEnabled(false);
        btnChooseFile2.setEnabled(false);
        startButtonSetEnable(false);

        bleService.getBleManager().getGatt().getDevice().getBondState();
        // When the flag is set the gatt is closed and dropped, so the next connection starts from
        // a new gatt object.
        if (closeGattConnectionFlag) {
            bleService.getBleManager().getGatt().close();
            bleService.getBleManager().setGattNull();
        }
        // A drop in the middle of a transfer marks the update as aborted; otherwise, in OTAmode 2,
        // an OTAstatus equal to STATUS_0 or STATUS_1 shows the device as waiting for an update
        // instead.
        if (pgbProgress.getProgress() > 0 && pgbProgress.getProgress() < pgbProgress.getMax()) {
            UpdatingAbortFlag = true;
            tvStatusBar.setText(getResources().getString(R.string.disconnected) + getResources().getString(R.string.update_unsuccessfully));
        } else {
            tvStatusBar.setText(R.string.disconnected);
            if (OTAmode == 2) {
                if (Arrays.equals(OTAstatus, STATUS_0) || Arrays.equals(OTAstatus, STATUS_1))
                    tvStatusBar.setText("Prepare to Update");
            }
        }
        // The counter is zeroed only at the first disconnect of a series, and onConnected clears
        // the flag, so repeated drops do not restart the countdown.
        if (!startCountDownFlag) {
            startCountDownFlag = true;
            disconnectedCountDownTimer = 0;
        }
        continueOnDisconnectedProcedure = true; // for the disconnection/reconnection procedure
        // The receiver and the service are registered and bound, then released, to clear any
        // earlier registration and binding, so that the final register and bind further down
        // happen exactly once.
        getActivity().registerReceiver(bleActionsReceiver, BleActionsReceiver.createIntentFilter());
        getActivity().unregisterReceiver(bleActionsReceiver);
        Intent bleIntent = new Intent(this.getActivity(), BleService.class);
        this.getActivity().bindService(bleIntent, this, Context.BIND_AUTO_CREATE);
        this.getActivity().unbindService(this);
        // This blocks the calling thread for one second before registering again.
        try {
            Thread.sleep(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        getActivity().registerReceiver(bleActionsReceiver, BleActionsReceiver.createIntentFilter());
        this.getActivity().bindService(bleIntent, this, Context.BIND_AUTO_CREATE);
    }

}
