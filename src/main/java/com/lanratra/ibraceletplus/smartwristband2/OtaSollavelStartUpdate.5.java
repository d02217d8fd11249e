package com.lanratra.ibraceletplus.smartwristband2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.content.ServiceConnection;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.Button;
import com.sollavel.Ble.BleService;
import com.sollavel.Ble.BleServiceListener;
import com.sollavel.CCallBack;
import com.sollavel.CallBack;
import com.sollavel.Dialog.EnableUpdateDialog;
import com.sollavel.Dialog.ErrorDialog;
import com.sollavel.FileChooser.FileChooser;
import com.sollavel.FileChooser.FileChooser2;
import com.sollavel.Utils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class OtaSollavelStartUpdate extends Fragment implements BleServiceListener, ServiceConnection,EnableUpdateDialog.onClickListener{
    private static final String TAG;
    private BleService bleService;
    private final static UUID UUID_OTA;
    private final static UUID UUID_OTA_CMD;
    private final static UUID UUID_OTA_STATUS;
    private final static UUID UUID_DATA_ERROR_STATUS;
    private static UUID CHARACTERISTIC_USER_DESCRIPTION;
    private static final byte[] OTA_STATUS;
    private static final byte[] STATUS_0;
    private static final byte[] STATUS_1;  //Lib
    private static final byte[] STATUS_2;  //APP
    private static final byte[] DATA_ERROR_STATUS;
    private byte[] OTAstatus;
    public static procedureStatus proStatus;
    private boolean hasStatus;
    private Button btnChooseFile;
    private Button btnChooseFile2;
    private Button btnStartUpdate;
    public static boolean hasErrorStatus;
    public static int OTAmode;
    public static int OneBinUpdateDone;
    public static int UpdateDone;
    private boolean file1HasBeenSelected, file2HasBeenSelected;
    private static int transmittingStatus;
    private NotificationCompat.Builder builder;
    private boolean serviceCheckComplete = false;
    private boolean pFSsetted = false; // procedure flow string
    private boolean chooseFileButtonClicked = false;
    private List<String> procedureFlowString = new ArrayList<>();
    private boolean CHKPT3_F2_SECOND_CONNECTED;
    private boolean CHKPT11_F2_THIRD_CONNECTED;
    private boolean CHKPT12_F2_APP_END_BIN;
    private boolean CHKPT14_F2_FOURTH_CONNECTED;

    /**
     * Decides which OTA flow the device uses. Sets OTAmode to 2 only when the status
     * characteristic exists, its user-description descriptor matches OTA_STATUS and its value
     * reads successfully. In every other case OTAmode becomes 1. Either way the check goes on to
     * checkOTAcmd(service).
     */
    private void checkOTAstatus(final BluetoothGattService service){
        final BluetoothGattCharacteristic statusChar = service.getCharacteristic(UUID_OTA_STATUS);
        OtaSollavelActivity.Log.i(TAG, "Status exist: " + (statusChar != null));
        if(statusChar != null){
            BluetoothGattDescriptor status = statusChar.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION);
            // A failed descriptor read calls checkOTAstatus again with no retry limit. A
            // descriptor read that never succeeds keeps issuing reads.
            bleService.getBleManager().readDescriptor(status, new CallBack() {
                @Override
                public void callBack(BluetoothGattDescriptor des, int status) {
                    byte[] Data;
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Data = des.getValue();
                        if (java.util.Arrays.equals(Data, OTA_STATUS)) {
                            // A failed characteristic read also restarts the whole check from the
                            // descriptor read.
                            bleService.getBleManager().readCharacteristic(statusChar, new CCallBack() {
                                @Override
                                public void callBack(BluetoothGattCharacteristic c, int status) {
                                    if (status == BluetoothGatt.GATT_SUCCESS) {
                                        // hasStatus is set before checkOTAcmd runs, but OTAstatus
                                        // is only assigned after that call returns. Code reached
                                        // synchronously from checkOTAcmd still sees the previous
                                        // OTAstatus.
                                        hasStatus = true;
                                        checkOTAcmd(service);
                                        OTAmode = 2;
                                        OTAstatus = c.getValue();
                                        // The log line reads OTAstatus[0] and OTAstatus[1], so it
                                        // expects a value of at least two bytes.
                                        OtaSollavelActivity.Log.i(TAG, "Get Status from device: " + String.format("%02x", OTAstatus[0]) + " " + String.format("%02x", OTAstatus[1]));
                                    } else checkOTAstatus(service);
                                }
                            });
                        } else {
                            OtaSollavelActivity.Log.i(TAG, "Service contain status but is not OTA_STATUS");
                            OTAmode = 1;
                            checkOTAcmd(service);
                        }
                    } else checkOTAstatus(service);
                }
            });
            // This runs right after the asynchronous read is queued, before its callback reports a
            // result.
            updateStatusBar(getActivity(), R.string.slave2master);
        } else{
            OTAmode = 1;
            checkOTAcmd(service);
        }
    }

    /**
     * Enables notifications on the data error status characteristic, but only if its
     * user-description descriptor equals DATA_ERROR_STATUS. After notifications are confirmed
     * enabled, it chooses flow 1 or flow 2 from hasStatus and marks the service check complete. If
     * the characteristic is missing, nothing further happens here.
     */
    private void checkErrorStatus(BluetoothGattService service){
        final BluetoothGattCharacteristic dataErrorStatusChar = service.getCharacteristic(UUID_DATA_ERROR_STATUS);
        OtaSollavelActivity.Log.i(TAG, "Error status exist: " + (dataErrorStatusChar != null));
        if(dataErrorStatusChar != null){
            BluetoothGattDescriptor status = dataErrorStatusChar.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION);
            // As in checkOTAstatus, a failed descriptor read retries without limit.
            bleService.getBleManager().readDescriptor(status, new CallBack() {
                @Override
                public void callBack(BluetoothGattDescriptor des, int status) {
                    OtaSollavelActivity.Log.i(TAG, "ErrorStatus read status: " + status);
                    if (status == BluetoothGatt.GATT_SUCCESS){
                        byte[] Data = des.getValue();
                        if (Arrays.equals(Data, DATA_ERROR_STATUS)) {
                            hasErrorStatus = true;
                            OtaSollavelActivity.Log.i(TAG, "checkErrorStatus read value callback");
                            String descriptor = "";
                            for (int i = 0; i < des.getValue().length; i++) {
                                // Integer.toHexString sign-extends negative bytes. For example,
                                // 0x80 is logged as FFFFFF80.
                                descriptor = descriptor + Integer.toHexString(des.getValue()[i]).toUpperCase() + " ";
                            }
                            OtaSollavelActivity.Log.i(TAG, "OTA ErrorStatus Descriptor: " + descriptor);
                            // The completion flag is cleared before the notify request, so the
                            // request is not seen as already complete.
                            bleService.getBleManager().resetNotifyEnableCompleteFlag();
                            bleService.getBleManager().notifyCharacteristic(dataErrorStatusChar, true, new CallBack() {
                                @Override
                                public void callBack(BluetoothGattDescriptor des, int status) {
                                    byte[] Data = des.getValue();
                                    //set notification enable
                                    if (status == BluetoothGatt.GATT_SUCCESS) {
                                        // This compares with equals on byte arrays, which is
                                        // identity rather than content. The branch runs only if
                                        // getValue returns the same array object as
                                        // ENABLE_NOTIFICATION_VALUE.
                                        if (Data.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                                            OtaSollavelActivity.Log.i(TAG, "checkErrorStatus notify enable callback");
                                            proStatus = procedureStatus.Normal;
                                            updateStatusBar(getActivity(), R.string.master2slave);
                                            // A value of -1 resets transmittingStatus for the new
                                            // connection.
                                            transmittingStatus = -1;
                                            if(!hasStatus){
                                                OtaSollavelActivity.Log.i(TAG,"(checkErrorStatus)Flow type: OTA_FLOW1");
                                                builder.setContentTitle(getResources().getText(R.string.notification_title));
                                                printFlow1ProcedureResult();
                                                // pFSsetted keeps the procedure tag list from being
                                                // built more than once across reconnections.
                                                if (!pFSsetted) {
                                                    initialProcedureTagFlow1();
                                                    pFSsetted = true;
                                                }
                                            } else {
                                                OtaSollavelActivity.Log.i(TAG, "Flow type: OTA_FLOW2");
                                                if (Arrays.equals(OTAstatus, STATUS_1))
                                                    builder.setContentTitle(getResources().getText(R.string.notification_title) + " - Lib");
                                                else if (Arrays.equals(OTAstatus, STATUS_2))
                                                    builder.setContentTitle(getResources().getText(R.string.notification_title) + " - App");
                                                if (!pFSsetted) {
                                                    initialProcedureTagFlow2();
                                                    pFSsetted = true;
                                                }
                                                // The checkpoint indexes 2, 10 and 13 assume
                                                // initialProcedureTagFlow2 filled at least 14
                                                // entries. A shorter list throws
                                                // IndexOutOfBoundsException. Lib status tags
                                                // checkpoint 3, App status tags checkpoint 11, and
                                                // any other status after the app end bin tags
                                                // checkpoint 14.
                                                if (Arrays.equals(OTAstatus, STATUS_1)) {
                                                    CHKPT3_F2_SECOND_CONNECTED = true;
                                                    taggingPoints(procedureFlowString.get(2));
                                                } else if (Arrays.equals(OTAstatus, STATUS_2)) {
                                                    CHKPT11_F2_THIRD_CONNECTED = true;
                                                    taggingPoints(procedureFlowString.get(10));
                                                } else if (CHKPT12_F2_APP_END_BIN) {
                                                    CHKPT14_F2_FOURTH_CONNECTED = true;
                                                    taggingPoints(procedureFlowString.get(13));
                                                }
                                                printFlow2ProcedureResult();
                                            }
                                            showOTAuUID();
                                            // getActivity() can be null by the time this callback
                                            // arrives, if the fragment has detached.
                                            getActivity().invalidateOptionsMenu();
                                            // serviceCheckComplete is set only on this path. If
                                            // any earlier step fails, or the error status
                                            // characteristic is absent, it stays false.
                                            serviceCheckComplete = true;
                                            OtaSollavelActivity.Log.i(TAG, "set serviceCheckComplete: " + serviceCheckComplete);
                                        }
                                    }
                                }
                            });
                        }
                    }else checkErrorStatus(service);
                }
            });
        }
    }

    /**
     * Runs after a reconnect. If the first-disconnect flag is 1, the first choose-file button text
     * is reset. If the update is recorded as done, either through the static OneBinUpdateDone or
     * the stored updating_result (default 1), the device is asked for its firmware version and
     * proStatus moves to FirmVerChk.
     */
    private void FirAction(){
        if(OtaSollavelActivity.sharedPref.getInt(getString(R.string.first_disconnect_flag), 0) == 1)
            initialChooseFileBtnText(1);
        // The stored value is an int, widened to long here. A missing key counts as completed
        // because the default is 1.
        long updatingResult = OtaSollavelActivity.sharedPref.getInt(getString(R.string.updating_result), 1);
        OtaSollavelActivity.Log.i(TAG, "Setting modified: " + String.valueOf(updatingResult));
        if(OneBinUpdateDone == 1 || updatingResult == 1) {
            OtaSollavelActivity.Log.i(TAG, "Update has Completed, show message.");
            // This assumes the OTA service and its command characteristic are present. If either
            // is absent, the chain throws NullPointerException.
            BluetoothGattCharacteristic otaCommand = bleService.getBleManager().getSupportedGattService(UUID_OTA)
                    .getCharacteristic(UUID_OTA_CMD);
            otaCommand.setValue(Utils.Request_Firmware_Version());
            otaCommand.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            bleService.getBleManager().writeCharacteristic(otaCommand);
            proStatus = procedureStatus.FirmVerChk;
        }
    }

    /**
     * Updates the buttons on the UI thread based on the status reported by the device. If the
     * fragment has no activity, nothing is done.
     */
    private void SecAction(final byte[] status) {
        if(getActivity() != null)
        getActivity().runOnUiThread(new Runnable()
        { @Override
            public void run() {

                // The listeners are installed again on every call and replace the earlier ones.
                // Request code 1 belongs to FileChooser2 and request code 0 to FileChooser.
                btnChooseFile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        chooseFileButtonClicked = true;
                        Intent intent = new Intent(getActivity(), FileChooser2.class);
                        ArrayList<String> filterFileExtension2 = new ArrayList<String>();
                        filterFileExtension2.add(".bin");
                        filterFileExtension2.add(".BIN");
                        intent.putStringArrayListExtra("filterFileExtension2", filterFileExtension2);
                        startActivityForResult(intent, 1);
                    }
                });
                btnChooseFile2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        chooseFileButtonClicked = true;
                        Intent intent = new Intent(getActivity(), FileChooser.class);
                        ArrayList<String> filterFileExtension = new ArrayList<String>();
                        filterFileExtension.add(".bin");
                        filterFileExtension.add(".BIN");
                        intent.putStringArrayListExtra("filterFileExtension", filterFileExtension);
                        startActivityForResult(intent, 0);
                    }
                });
                btnChooseFile2.setVisibility(View.VISIBLE);

                // STATUS_0 with UpdateDone == 1 re-enables everything and requests the firmware
                // version again.
                if(Arrays.equals(status, STATUS_0)) {
                    if(UpdateDone == 1) {
                        OtaSollavelActivity.Log.i(TAG,"[1]btnChooseFile.setEnabled(true)");
                        OtaSollavelActivity.Log.i(TAG,"[A]btnStartUpdate.setEnabled(true)");
                        startButtonSetEnable(true);
                        btnChooseFile.setEnabled(true);
                        btnChooseFile2.setEnabled(true);
                        BluetoothGattCharacteristic otaCommand = bleService.getBleManager().getSupportedGattService(UUID_OTA)
                                .getCharacteristic(UUID_OTA_CMD);
                        otaCommand.setValue(Utils.Request_Firmware_Version());
                        otaCommand.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        bleService.getBleManager().writeCharacteristic(otaCommand);
                        proStatus = procedureStatus.FirmVerChk;
                    }
                    // STATUS_0 while a file is still selected but UpdateDone is 0 means the update
                    // stopped partway through. Otherwise the buttons are reset to their initial
                    // state.
                    if(UpdateDone == 0 && (file1HasBeenSelected || file2HasBeenSelected)){
                        ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                            @Override
                            public void onDismiss() {
                            }
                            }, R.string.update_incompletely, true)
                                .show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                    } else {
                        startButtonSetEnable(true);
                        initialChooseFileBtnText(1);
                        initialChooseFileBtnText(2);
                    }
                }
                // The outer test uses the status argument for STATUS_1 but the field OTAstatus for
                // STATUS_2. The inner tests both use the argument.
                if(Arrays.equals(status, STATUS_1) || Arrays.equals(OTAstatus, STATUS_2)) {
                    if(Arrays.equals(status, STATUS_1)) {  // device is running lib
                        // When both files are selected, STATUS_1 means the Lib image is in
                        // progress. With only one file or none selected, both choose buttons are
                        // locked and the lib-abort dialog is shown.
                        if(file1HasBeenSelected && file2HasBeenSelected)
                            btnChooseFile2.setText("loading Lib.bin");
                        else {
                            initialChooseFileBtnText(1);
                            initialChooseFileBtnText(2);
                            btnChooseFile.setEnabled(false);
                            btnChooseFile2.setEnabled(false);
                            startButtonSetEnable(true);
                            ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                                @Override
                                public void onDismiss() {
                                }
                            }, R.string.lib_abort, true)
                                    .show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                        }
                    }
                    if(Arrays.equals(status, STATUS_2)) {  // device is running app
                        // When both files are selected, STATUS_2 means Lib is finished and App is
                        // loading. Otherwise both choose buttons are locked and the app-abort
                        // dialog is shown.
                        if(file1HasBeenSelected && file2HasBeenSelected) {
                            btnChooseFile2.setText("done");
                            btnChooseFile.setText("loading App.bin");
                        }
                        else{
                            initialChooseFileBtnText(1);
                            initialChooseFileBtnText(2);
                            OtaSollavelActivity.Log.i(TAG,"(SecAction)lock two chooseFileBtn");
                            btnChooseFile.setEnabled(false);
                            btnChooseFile2.setEnabled(false);
                            btnStartUpdate.setEnabled(true);
                            startButtonSetEnable(true);
                            ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                                @Override
                                public void onDismiss() {
                                }
                            }, R.string.app_abort, true)
                                    .show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                        }
                    }
                }
            }
        });
    }
}
