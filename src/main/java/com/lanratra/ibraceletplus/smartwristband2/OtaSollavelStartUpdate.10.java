package com.lanratra.ibraceletplus.smartwristband2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ServiceConnection;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.sollavel.Ble.BleManager;
import com.sollavel.Ble.BleService;
import com.sollavel.Ble.BleServiceListener;
import com.sollavel.CallBack;
import com.sollavel.Dialog.EnableUpdateDialog;
import com.sollavel.Dialog.ErrorDialog;
import com.sollavel.Utils;
import com.sollavel.Uuid;
import com.sollavel.UuidManager;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class OtaSollavelStartUpdate extends Fragment implements BleServiceListener,
        ServiceConnection, EnableUpdateDialog.onClickListener {

    private static final String TAG;
    private static final UUID UUID_OTA;
    private static final UUID UUID_OTA_CMD;
    private static final byte[] STATUS_0;

    private Button btnStartUpdate;
    private Button btnChooseFile;
    private Button btnChooseFile2;
    private Button btnCancel;
    public static TextView tvStatusBar;
    private TextView tvPercent;
    private ProgressBar pgbProgress;
    private static ProgressDialog progressDialog;
    private static int transmittingStatus;
    public static procedureStatus proStatus;

    private boolean file1HasBeenSelected;
    private boolean file2HasBeenSelected;
    private boolean startUpdatingFlag;
    private boolean hasStatus;
    private boolean onDestroyed;
    private boolean SentZNZZOnFLOW2;
    private int reconnFailedNotifyTriggerPhase;
    private boolean restartCountDownFlag;
    private boolean btResetDialogPopped;
    private boolean CHKPT4_F1_START_BUTTON;
    private boolean CHKPT4_F2_START_BUTTON;
    private boolean startCountDownFlag;
    private boolean pauseUpdating;
    private boolean end_ota;

    private File file;
    private File file2;
    private byte[] filedata;
    private byte[] filedata2;
    private String CodeType;
    private byte[] currentAddress;
    private byte[] OTAstatus;
    private List<String> procedureFlowString;

    private String deviceAddress;
    private BleService bleService;
    private BluetoothGattCharacteristic cmdChar;
    private BluetoothGattCharacteristic writeCodeChar;
    private ErrorDialog procedureEndDialog;
    private NotificationCompat.Builder builder;
    private NotificationManager manager;

    public static int OTAmode;
    public CountDownTimer firstScanAndReconnect;
    public CountDownTimer secondScanAndReconnect;

    private void firstReConnectionGo(final String connectedAddress) {
        OtaSollavelActivity.clearReconnDeviceList();
        OtaSollavelActivity.Log.i(TAG, "Start scan");
        OtaSollavelActivity.scanner.start();
        // A new reconnect timer is only built when neither timer exists, so repeated calls never
        // stack timers. This method never calls start() on the timer; it only creates it.
        if (firstScanAndReconnect == null && secondScanAndReconnect == null) {
            // Runs for 30 s with a tick every 2 s, about 15 checks in all. Each tick logs the
            // number of ticks left, e.g. 30000 / 2000 gives 15.
            firstScanAndReconnect = new CountDownTimer(30 * 1000, 2 * 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    OtaSollavelActivity.Log.i(TAG, "Reconnect count down: " +
                            String.valueOf(millisUntilFinished / (2 * 1000)));
                    // A device counts as connectable only when its address shows up again in the
                    // list filled by the scan. That list is cleared at the top of this method.
                    boolean connectable = OtaSollavelActivity.matchConnectedDeviceInNewList(connectedAddress);
                    // State 0 with the device seen: the scan is stopped before connecting, and the
                    // connect call is posted to the main looper.
                    if (BleManager.connectionState == 0 && connectable) {
                        // A tick can still fire after the fragment is destroyed. getActivity() is
                        // only reached while onDestroyed is false.
                        if (!onDestroyed) {
                            if (OtaSollavelActivity.scanner.getScanningState()) {
                                OtaSollavelActivity.Log.i(TAG, "Stop scanner");
                                OtaSollavelActivity.scanner.stop();
                            }

                            Handler handler = new Handler(getActivity().getBaseContext().getMainLooper());
                            OtaSollavelActivity.Log.i(TAG, "Start connect");
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    bleService.getBleManager().connect(getActivity().getBaseContext(), deviceAddress);
                                }
                            });
                        }
                    } else if (BleManager.connectionState == 1 && connectable) {
                        OtaSollavelActivity.Log.i(TAG, "Device has found, waiting for connect to the device.");
                        if (OtaSollavelActivity.scanner.getScanningState()) {
                            OtaSollavelActivity.Log.i(TAG, "Stop scanner");
                            OtaSollavelActivity.scanner.stop();
                        }
                    }

                    if (BleManager.connectionState == 2) {
                        OtaSollavelActivity.Log.i(TAG, "Device has connected.");
                        if (OtaSollavelActivity.scanner.getScanningState()) {
                            OtaSollavelActivity.Log.i(TAG, "Stop scanner");
                            OtaSollavelActivity.scanner.stop();
                        }
                    }

                    if (!connectable) {
                        OtaSollavelActivity.Log.i(TAG, "Device has not found.");
                    }
                }

                @Override
                public void onFinish() {
                    // Nothing is done at the end if the fragment is gone or the link reached state
                    // 2. The scanner is still stopped below in every case.
                    if (!onDestroyed && BleManager.connectionState != 2) {
                        switch (BleManager.connectionState) {
                            case 0:
                                // An open end dialog is only dismissed while updating is not
                                // paused. A paused screen keeps it, so the failure shows as a
                                // notification instead.
                                if (procedureEndDialog != null && !pauseUpdating) {
                                    procedureEndDialog.dismiss();
                                    procedureEndDialog = null;
                                }
                                startCountDownFlag = false;
                                if (!pauseUpdating) {
                                    // While this flag is true, the Bluetooth reset dialog is on
                                    // screen. Dismissing the dialog clears the flag and turns the
                                    // adapter off if it is on.
                                    btResetDialogPopped = true;
                                    ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                                        @Override
                                        public void onDismiss() {
                                            btResetDialogPopped = false;
                                            if (bleService.getBleManager().getAdapter().isEnabled()) {
                                                bleService.getBleManager().getAdapter().disable();
                                            }
                                        }
                                    }, R.string.reset_bt_notification, false)
                                        .show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                                } else {
                                    // When paused, the failure is shown as an auto-cancel
                                    // notification with id 1 instead of a dialog.
                                    // reconnFailedNotifyTriggerPhase records that it was shown.
                                    builder.setContentTitle(getResources().getText(R.string.bt_reset_notifying_title))
                                        .setContentText(getResources().getText(R.string.bt_reset_notifying));
                                    Notification notification = builder.build();
                                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                                    manager.notify(1, notification);
                                    reconnFailedNotifyTriggerPhase = 1;
                                }
                                // Clearing the field lets the next firstReConnectionGo build a
                                // fresh timer.
                                firstScanAndReconnect = null;
                                break;
                            case 1:
                                // State 1 at timeout means a connect is still pending. It gets one
                                // more 30 s window before the same failure handling as state 0
                                // runs.
                                restartCountDownFlag = true;
                                // Interval equals length, so only onFinish does work, once, 30 s
                                // later.
                                new CountDownTimer(30 * 1000, 30 * 1000) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                        // Only the final callback matters
                                    }

                                    @Override
                                    public void onFinish() {
                                        if (procedureEndDialog != null && !pauseUpdating) {
                                            procedureEndDialog.dismiss();
                                            procedureEndDialog = null;
                                        }
                                        restartCountDownFlag = false;
                                        startCountDownFlag = false;
                                        if (!onDestroyed) {
                                            if (BleManager.connectionState != 2) {
                                                if (!pauseUpdating) {
                                                    btResetDialogPopped = true;
                                                    ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                                                        @Override
                                                        public void onDismiss() {
                                                            btResetDialogPopped = false;
                                                            if (bleService.getBleManager().getAdapter().isEnabled()) {
                                                                bleService.getBleManager().getAdapter().disable();
                                                            }
                                                        }
                                                    }, R.string.reset_bt_notification, false)
                                                        .show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                                                } else {
                                                    builder.setContentTitle(getResources().getText(R.string.bt_reset_notifying_title))
                                                        .setContentText(getResources().getText(R.string.bt_reset_notifying));
                                                    Notification notification = builder.build();
                                                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                                                    manager.notify(1, notification);
                                                    reconnFailedNotifyTriggerPhase = 1;
                                                }
                                            }
                                            // Only cleared while the fragment lives. After destroy
                                            // the field keeps its timer and blocks new ones.
                                            firstScanAndReconnect = null;
                                        }
                                    }
                                }.start();
                                break;
                            default:
                                break;
                        }
                    }

                    // The scan is stopped whatever the outcome, so it never outlives the reconnect
                    // window.
                    if (OtaSollavelActivity.scanner.getScanningState()) {
                        OtaSollavelActivity.Log.i(TAG, "Stop scanner");
                        OtaSollavelActivity.scanner.stop();
                    }
                }
            };
        } else {
            OtaSollavelActivity.Log.i(TAG, "firstScanAndReconnect exist: " +
                    (firstScanAndReconnect != null) + ", secondScanAndReconnect exist: " +
                    (secondScanAndReconnect != null));
        }
    }

    /**
     * Enabling also reloads the file from ota_doc_url and starts the update right away, unless
     * end_ota is set. Disabling only greys out the button.
     */
    private void startButtonSetEnable(boolean set) {
        OtaSollavelActivity.Log.i(TAG, "btnStartUpdate.setEnabled(" + set + ")");
        btnStartUpdate.setEnabled(set);
        if (set) {
            if (!end_ota) {
                file = new File(OtaSollavelActivity.ota_doc_url);
                filedata = read(file);
                checkFile(file, filedata);
                doStartUpdate();
            }
        }
    }

    private void doStartUpdate() {
        // For mode 2 both files are needed. This message is set without returning, so the checks
        // below still run.
        if (null == file || ((null == file2) && OTAmode == 2)) {
            // Have not selected a file or file2
            tvStatusBar.setText("Please select a file");
        }
        // && binds tighter than ||. This reads as: modes 1 or 3 with file 1 loaded, or mode 2 with
        // both files loaded.
        if (null != file && null != filedata && (OTAmode == 1 || OTAmode == 3) || OTAmode == 2 && null != file2 && null != filedata2 && null != file && null != filedata) {
            if(OTAmode == 1 || OTAmode == 3){
                file1HasBeenSelected = true;
                OtaSollavelActivity.Log.i(TAG, "Modify the file1Selected flag: " + file1HasBeenSelected + ".");
            }
            if (OTAmode == 2) {
                file1HasBeenSelected = true;
                OtaSollavelActivity.Log.i(TAG, "Modify the file1Selected flag: " + file1HasBeenSelected + ".");
                file2HasBeenSelected = true;
                OtaSollavelActivity.Log.i(TAG, "Modify the file2Selected flag: " + file2HasBeenSelected + ".");
            }

            // Marks the update as started before any GATT write goes out.
            startUpdatingFlag = true;

            if (OTAmode == 3){
                btnChooseFile.setEnabled(false);
                btnChooseFile2.setEnabled(false);
                OtaSollavelActivity.Log.i(TAG, "Device is 3bytes or 7bytes");
                Uuid uuids = new UuidManager(getActivity()).get();

                //Use the update code service for 3-byte or 7-byte devices
                BluetoothGattService updateCodeService = bleService.getBleManager().getSupportedGattService(uuids.getUUID_UPDATE_CODE_SERVICE());
                writeCodeChar = updateCodeService.getCharacteristic(uuids.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC());

                // The start command format follows the code type. The 7-byte command takes
                // filedata[0], then bytes 1 and 2 as a low/high pair, then byte 3, so the file
                // needs at least 4 bytes. Any other code type leaves the value unset.
                if(CodeType.equals("00000000") || CodeType.equals("00000001")) {
                    writeCodeChar.setValue(Utils.Update_Code_Start_Request_Command_3Bytes());
                }else if(CodeType.equals("00000100") || CodeType.equals("00000101")) {
                    byte[] low_high = {filedata[1], filedata[2]};
                    writeCodeChar.setValue(Utils.Update_Code_Start_Request_Command_7Bytes(filedata[0], low_high, filedata[3]));
                }

                // Code writes go out without a response. Progress is instead signalled on the
                // indication characteristic enabled below.
                writeCodeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                BluetoothGattCharacteristic writeCodeCharAck = updateCodeService.getCharacteristic(uuids.getUUID_RESP_INDICATION_CHARACTERISTIC());

                // The start command is written only after the ack characteristic is enabled for
                // notify. Writing first could make the device answer before anyone is listening.
                bleService.getBleManager().notifyCharacteristic(writeCodeCharAck, true, new CallBack() {
                    @Override
                    public void callBack(BluetoothGattDescriptor des, int status) {
                        proStatus = procedureStatus.DataTransferring;
                        bleService.getBleManager().writeCharacteristic(writeCodeChar);
                    }
                });

                tvStatusBar.setText(R.string.master2slave);
                // Calling with false only disables the button, so this does not re-enter
                // doStartUpdate.
                startButtonSetEnable(false);
                tvPercent.setVisibility(View.VISIBLE);
            } else if (OTAmode == 1 || OTAmode == 2) {
                if (!hasStatus) {
                    OtaSollavelActivity.Log.i(TAG, "Start update and recheck flow type: OTA_FLOW1");
                } else {
                    OtaSollavelActivity.Log.i(TAG, "Start update and recheck flow type: OTA_FLOW2");
                }
                //Use the OTA service command characteristic for modes 1 and 2
                BluetoothGattService otaService = bleService.getBleManager().getSupportedGattService(UUID_OTA);
                cmdChar = otaService.getCharacteristic(UUID_OTA_CMD);
                // Unlike code writes, the command characteristic uses a write with response.
                cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                cmdChar.setValue(Utils.Request_Customer_Version());
                // cmdChar is dereferenced here before the null check below, so a missing
                // characteristic fails on this line.
                StringBuilder logOfcmdChar = new StringBuilder(cmdChar.getValue().length);
                if(cmdChar != null) {
                    for (byte BytechmdChar : cmdChar.getValue()) logOfcmdChar.append(String.format("%02X ", BytechmdChar));
                }
                OtaSollavelActivity.Log.i(TAG, "cmdChar: " + logOfcmdChar.toString());

                // Mode 2 rechecks instead of writing when the status equals STATUS_0 or a previous
                // FLOW2 command was sent. The flag is cleared so the next start takes the normal
                // path.
                if (OTAmode == 2 && (Arrays.equals(OTAstatus, STATUS_0) || SentZNZZOnFLOW2)) {
                    reCheck();
                    CHKPT4_F2_START_BUTTON = true;
                    taggingPoints(procedureFlowString.get(3));
                    SentZNZZOnFLOW2 = false;
                } else if (OTAmode == 2 && !Arrays.equals(OTAstatus, STATUS_0)) {
                    btnChooseFile2.setEnabled(false);
                } else {
                    CHKPT4_F1_START_BUTTON = true;
                    taggingPoints(procedureFlowString.get(3));
                    btnChooseFile.setEnabled(false);
                    btnCancel.setVisibility(View.INVISIBLE);
                    // Resets the transfer counter and sets proStatus to CusVerChk before the
                    // customer version request is written. The first reply is then handled as a
                    // version check.
                    transmittingStatus = 0;
                    proStatus = procedureStatus.CusVerChk;
                    bleService.getBleManager().writeCharacteristic(cmdChar);
                    pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                    // The percent is worked out from the bar after its step, e.g. progress 1 of
                    // max 200 gives (1/200)*100 = 0.5, truncated to 0%.
                    tvPercent.setText(String.valueOf((int) (((double) pgbProgress.getProgress() / pgbProgress.getMax()) * 100)) + "%");
                    // The dialog is set one step ahead of the bar, which was already incremented
                    // on the line above.
                    progressDialog.setProgress(pgbProgress.getProgress() + 1);
                    // Starts the write address at three zero bytes for this transfer.
                    currentAddress = new byte[3];
                    tvStatusBar.setText(R.string.master2slave);
                    startButtonSetEnable(false);
                    tvPercent.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void prepareToAutoUpdate() {}

    @Override
    public void onCancel() {}
}
