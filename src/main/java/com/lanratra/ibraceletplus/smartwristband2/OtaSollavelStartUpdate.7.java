package com.lanratra.ibraceletplus.smartwristband2;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaScannerConnection;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.sollavel.Ble.BleService;
import com.sollavel.Ble.BleServiceListener;
import com.sollavel.CallBack;
import com.sollavel.Dialog.EnableUpdateDialog;
import com.sollavel.Dialog.ErrorDialog;
import com.sollavel.Utils;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class OtaSollavelStartUpdate extends Fragment implements BleServiceListener, ServiceConnection,
        EnableUpdateDialog.onClickListener {

    private static final String TAG;
    private static final UUID UUID_OTA;
    private static final UUID UUID_OTA_DATA;
    private static final UUID UUID_OTA_CMD;
    private static final UUID UUID_DATA_ERROR_STATUS;
    public static boolean hasErrorStatus = false;
    private static final byte[] STATUS_1;
    private static final byte[] STATUS_2;
    private File file;
    private File file2;
    private byte[] filedata;
    private byte[] filedata2;
    FileWriter flw;
    /**
     * This is the write position in otaWriteMatchingData_Host. It advances by 16 for each packet
     * sent.
     */
    public static int otaDataIndex_Host = 0;
    public static byte[] otaWriteMatchingData_Controller;
    private byte[] OTAstatus;
    private static ProgressDialog progressDialog;
    private ProgressBar pgbProgress;
    private TextView tvPercent;
    public static TextView tvStatusBar;
    private TextView tvError;
    private Button btnChooseFile;
    private ErrorDialog procedureEndDialog;
    private byte[] otaWriteMatchingData_Host;
    /**
     * UpdateDone, OneBinUpdateDone and ThreeByteUpdateDone are static, so their values carry
     * across fragment instances.
     */
    public static int UpdateDone = 0;         //0: 1st OTA not finish or fail. 1: 1st OTA finish.
    public static int OneBinUpdateDone = 0;   //0: 1 in 1 OTA not finish or fail. 1: 1 in 1 OTA finish.
    public static int ThreeByteUpdateDone = 0;   //0: 3Bytes OTA not finish or fail. 1: 3 Bytes OTA finish.
    public static int OTAmode;
    public static procedureStatus proStatus;
    /**
     * 0 is the default mode. It forces hasErrorStatus to false when the high-speed structure is
     * accepted.
     */
    private int SPEED_MODE = 0;    //0: default
    private static int transmittingStatus;
    private NotificationManager manager;
    private NotificationCompat.Builder builder;
    private PendingIntent contentIntent;
    private boolean saveLastFirmVerChkResult;
    private int threeByteBinSize;
    private int counter_3Bytes = 0;

    private BleService bleService;
    private BluetoothGattCharacteristic cmdChar;
    private BluetoothGattCharacteristic dataChar;
    private BluetoothGattCharacteristic writeCodeChar;
    Thread dataTransferThread;
    Handler sendAllData;
    long UpdatingEndTime;
    long UpdatingStartTime;
    private long blockSize;
    /**
     * Index of the block being sent. It must stay below blockSize for startHead, startAddress and
     * updateCount.
     */
    private int currentBlock;
    private byte[] currentAddress;
    /**
     * Byte offset of the next unsent byte in filedata.
     */
    private int head;
    private List<byte[]> startAddress;
    private int[] startHead;
    private int[] updateCount;
    private byte[] updateData;

    /* Flag */
    private boolean file1HasBeenSelected = false;
    /**
     * This lock is set by each data write and cleared when that write completes. It holds the
     * transfer to one outstanding packet.
     */
    public static boolean onCharacteristicWriteLock = false;
    private boolean file2HasBeenSelected = false;
    private boolean onDestroyed = false;
    private boolean startUpdatingFlag = false;
    private boolean highSpeedMode = false;
    private boolean isOTALoop = false;
    private boolean skipOTALoop = false;
    private boolean closeGattConnectionFlag = false;
    private boolean pauseUpdating;

    /* Check points */
    private List<String> procedureFlowString;
    private boolean CHKPT2_F1_FIRST_DISCONNECT = false;
    private boolean CHKPT5_F1_CUSTOMER_OK = false;
    private boolean CHKPT6_F1_PRODUCT_OK = false;
    private boolean CHKPT7_F1_FIRMWARE_OK = false;
    private boolean CHKPT8_F1_LETS_START = false;
    private boolean CHKPT9_F1_END_BIN = false;
    private boolean CHKPT10_F1_SECOND_DISCONNECT = false;
    private boolean CHKPT2_F2_FIRST_DISCONNECT = false;
    private boolean CHKPT5_F2_CUSTOMER_OK = false;
    private boolean CHKPT6_F2_PRODUCT_OK = false;
    private boolean CHKPT7_F2_FIRMWARE_OK = false;
    private boolean CHKPT8_F2_LETS_START = false;
    private boolean CHKPT9_F2_LIB_END_BIN = false;
    private boolean CHKPT10_F2_SECOND_DISCONNECT = false;
    private boolean CHKPT12_F2_APP_END_BIN = false;
    private boolean CHKPT13_F2_THIRD_DISCONNECT = false;
    private Thread tResetConnInterval;

    @Override
    public void onDataAvailable(String deviceAddress, final String action, String status, byte[] data) {
        // Mode 3 handles every notification by comparing its content, whatever the characteristic.
        if (OTAmode == 3) {
            // In three-byte mode, the packet address is built from the packet counter and the bin
            // size. It must be rebuilt every time the counter changes, because the response is
            // matched against this same address.
            String SendAddress = Utils.decToHex(counter_3Bytes, threeByteBinSize);
            if (Arrays.equals(data, Utils.Update_Code_Start_Response_Command_3Bytes())) {
                OtaSollavelActivity.Log.i(TAG, "Start successfully 3Bytes " + head);
                OtaSollavelActivity.Log.i(TAG, "Start counter_3Bytes: " + String.valueOf(counter_3Bytes));
                try {
                    flw.write(String.valueOf(counter_3Bytes)+"\t"+head+"\n");
                    flw.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Each packet carries 16 file bytes. head advances by 16 and always points to the
                // next unsent byte.
                for (int i=0 ; i<16 ; i++){
                    updateData[i] = filedata[head];
                    head++;
                }
                writeCodeChar.setValue(Utils.Send_Update_Code_Data_Request_3Bytes(SendAddress, updateData));
                // The start response is answered by retrying the first data write every 50 ms
                // until it is accepted or the fragment is destroyed.
                while (!bleService.getBleManager().writeCharacteristic(writeCodeChar)){
                    if (onDestroyed){
                        break;
                    }
                    try {
                        Thread.sleep(50);
                    } catch (Exception e) {
                    }
                }
            }
            // A data response counts only if it echoes the same address and payload that were
            // sent. Only then does the counter advance.
            if (Arrays.equals(data, Utils.Send_Update_Code_Data_Response_3Bytes(SendAddress, updateData))) {
                counter_3Bytes++;
                OtaSollavelActivity.Log.i(TAG, "Send successfully 3Bytes, start head: " + head);
                OtaSollavelActivity.Log.i(TAG, "Next counter_3Bytes: " + String.valueOf(counter_3Bytes));

                // The end command is sent only when head lands exactly on the file length.
                if (head == filedata.length){
                    //stop
                    writeCodeChar.setValue(Utils.Update_Code_End_Request_Command_3Bytes());
                    bleService.getBleManager().writeCharacteristic(writeCodeChar);
                }
                else {
                    try {
                        flw.write(String.valueOf(counter_3Bytes) + "\t" + head + "\n");
                        flw.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    String SendAddress2 = Utils.decToHex(counter_3Bytes, threeByteBinSize);
                    for (int i = 0; i < 16; i++) {
                        updateData[i] = filedata[head];
                        head++;
                    }
                    writeCodeChar.setValue(Utils.Send_Update_Code_Data_Request_3Bytes(SendAddress2, updateData));
                    while (!bleService.getBleManager().writeCharacteristic(writeCodeChar)) {
                        if (onDestroyed) {
                            break;
                        }
                        try {
                            Thread.sleep(50);
                        } catch (Exception e) {
                        }
                    }
                }
            }
            // In three-byte mode, success clears the file selection, sets ThreeByteUpdateDone, and
            // announces the end of the OTA by broadcast.
            if (Arrays.equals(data, Utils.Update_Code_End_Response_Command_Success_3Bytes())) {
                file1HasBeenSelected = false;
                tvStatusBar.setText(R.string.update_successfully);
                OtaSollavelActivity.Log.i(TAG, "Update successfully");
                ThreeByteUpdateDone = 1;
                final Intent intent = new Intent("smartwristband2.ACTION_NOTIFY_UPdateOTAEND");
                getActivity().sendBroadcast(intent);
            } else if (Arrays.equals(data, Utils.Update_Code_End_Response_Command_Fail_3Bytes())){
                tvStatusBar.setText(R.string.update_unsuccessfully);
                pgbProgress.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progressbar2));
                OtaSollavelActivity.Log.i(TAG, "Update unsuccessfully");
            }
            // In three-byte mode the progress value is the byte offset head, not a packet count.
            pgbProgress.setProgress(head);
            // The percentage is progress divided by maximum, truncated to a whole number. For
            // example, 50 of 200 gives "25%".
            tvPercent.setText(String.valueOf((int)((double) pgbProgress.getProgress() / pgbProgress.getMax() * 100)) + "%");
            progressDialog.setProgress(head);

        }
        else if (action.equals(UUID_OTA_CMD.toString())) {
            // The length byte is printed as two hex digits and then read back as a decimal number,
            // so 0x06 becomes 6 and 0x12 becomes 12. The check below compares that number with the
            // packet length.
            int opcode = Integer.parseInt(String.format("%02x", data[1]));
            // Check if response data length is incorrect
            if ((data.length - 2 != opcode) || (opcode == 0)) {
                tvError.setText(R.string.error_incorrect_data_length);
                return;
            }
            // Status bytes other than the ones handled here fall through to the cmdCode matching
            // below. The handled codes always return early.
            switch (data[3]) {
                case 0x02:
                    if (data[2] == 0x0B) {
                        // The OTA-loop flag is stored as 0 before the connection-interval reset
                        // task is posted to the current thread's looper.
                        OtaSollavelActivity.editor.putInt(getString(R.string.check_ota_loop), 0);
                        OtaSollavelActivity.editor.commit();
                        isOTALoop = false;
                        new Handler().post(tResetConnInterval);

                    } else if (data[2] == 0x09) {
                        OtaSollavelActivity.Log.i(TAG, "[4]btnChooseFile.setEnabled(true)");
                        tvStatusBar.setText("");
                        btnChooseFile.setEnabled(true);
                    } else if (data[2] == 0x0C) {
                        // When the high-speed structure is rejected, the flow still sets
                        // highSpeedMode and continues straight to the procedure start.
                        highSpeedMode = true;
                        proStatus = procedureStatus.PrepareStart;
                        OtaSollavelActivity.Log.i(TAG, "high Speed Structure not support.");
                        //After receiving error, send update procedure start.
                        if (cmdChar.setValue(Utils.Update_Procedure_Start())) {
                            OtaSollavelActivity.Log.i(TAG, "Set next request successfully: " + Utils.byteArray2String(cmdChar.getValue()));
                        } else {
                            OtaSollavelActivity.Log.i(TAG, "Next request setting has failed.");
                        }
                        if (bleService.getBleManager().writeCharacteristic(cmdChar)) {
                            OtaSollavelActivity.Log.i(TAG, "Write characteristic successfully.");
                        } else {
                            OtaSollavelActivity.Log.i(TAG, "characteristic-writing has failed.");
                        }
                        pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                        tvPercent.setText(String.valueOf((int) ((double) pgbProgress.getProgress() / pgbProgress.getMax() * 100)) + "%");
                        progressDialog.setProgress(pgbProgress.getProgress() + 1);
                    } else {
                        tvError.setText(R.string.error_undefined_opcode);
                    }
                    return;
                case 0x04:
                    tvError.setText(R.string.error_no_version_found);
                    return;
                case 0x03:
                    tvError.setText(R.string.error_terminate_unsuccessfully);
                    return;
                case 0x05:
                    tvError.setText(R.string.error_procedure_not_complete);

                    return;
                case 0x06:
                    // A 0x06 reply to command 0x0B marks the device as needing the OTA loop. The
                    // flag is stored so that a later firmware check takes the loop path.
                    if (data[2] == 0x0B) {
                        OtaSollavelActivity.editor.putInt(getString(R.string.updating_result), 0);
                        OtaSollavelActivity.editor.commit();
                        OtaSollavelActivity.editor.putInt(getString(R.string.check_ota_loop), 1);
                        OtaSollavelActivity.editor.commit();
                        isOTALoop = true;
                    }
                    return;
            }
            byte[] cmdCode;
            cmdCode = new byte[]{data[0], data[1], data[2], data[3]};
            // First Disconnect
            if (Arrays.equals(cmdCode, Utils.Response_Update_Start())) {
                // The disconnect is delayed about 600 ms, with one tick equal to the whole
                // interval, so the device has time to act on the start response first.
                new CountDownTimer(600, 600) {
                    public void onTick(long millisUntilFinished) {

                    }
                    public void onFinish() {
                        CHKPT2_F2_FIRST_DISCONNECT = true;
                        taggingPoints(procedureFlowString.get(1));
                        bleService.getBleManager().disconnect();
                    }
                }.start();
            }
            // This is the first disconnect of flow 1. It happens at once, with no delay.
            if (Arrays.equals(cmdCode, Utils.Response_Reset_ConnInterval_FLOW1())) {
                CHKPT2_F1_FIRST_DISCONNECT = true;
                taggingPoints(procedureFlowString.get(1));
                bleService.getBleManager().disconnect();
            }
            // Customer version matched.
            if (Arrays.equals(cmdCode, Utils.Response_Customer_Version())) {
                // Each response is accepted only in the matching procedure state. Otherwise
                // detectedWrongProcedure receives the text "current-expected", for example "3-2".
                if (proStatus != procedureStatus.CusVerChk) {
                    detectedWrongProcedure( String.valueOf(proStatus.status())+"-"+String.valueOf(procedureStatus.CusVerChk.status()) );
                    return;
                }
                byte[] customerVersion = new byte[]{data[4], data[5], data[6], data[7]};
                // The customer version in the response must equal the first four bytes of the
                // selected file. Any mismatch stops the flow with an error.
                byte[] customerSelect = new byte[]{filedata[0], filedata[1], filedata[2], filedata[3]};
                if (Arrays.equals(customerVersion, customerSelect)) {
                    transmittingStatus = 1;
                    proStatus = procedureStatus.ProVerChk;
                    OtaSollavelActivity.Log.i(TAG, "Customer version matched.");
                    CHKPT5_F1_CUSTOMER_OK = true;
                    CHKPT5_F2_CUSTOMER_OK = true;
                    taggingPoints(procedureFlowString.get(4));
                    // Send Product version request.
                    if (cmdChar.setValue(Utils.Request_Product_Version())) {
                        OtaSollavelActivity.Log.i(TAG, "Set next request: successful: " + Utils.byteArray2String(cmdChar.getValue()));
                    } else {
                        OtaSollavelActivity.Log.i(TAG, "Next request setting has failed.");
                    }
                    // Write type 2 is WRITE_TYPE_DEFAULT, which asks for a write response, unlike
                    // the no-response writes used for bulk data.
                    cmdChar.setWriteType(2);
                    // The product-version request is retried on a separate thread: up to about 101
                    // attempts, 50 ms apart, which is roughly 5 seconds. Retrying stops early if
                    // the fragment is destroyed or the state returns to Normal.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            int counter = 0;
                            while (!bleService.getBleManager().writeCharacteristic(cmdChar) && !onDestroyed) {
                                OtaSollavelActivity.Log.i(TAG, "Characteristic-writing has failed.");
                                if (counter > 100){
                                    break;
                                }
                                try {
                                    Thread.sleep(50);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                counter++;
                                if (proStatus == procedureStatus.Normal){
                                    break;
                                }

                            }
                        }
                    }).start();

                    pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                    tvPercent.setText(String.valueOf((int) ((double) pgbProgress.getProgress() / pgbProgress.getMax() * 100)) + "%");
                    progressDialog.setProgress(pgbProgress.getProgress() + 1);
                } else {
                    tvError.setText(R.string.error_match_customer);
                }
            }
            // Product version matched.
            if (Arrays.equals(cmdCode, Utils.Response_Product_Version())) {
                if (proStatus != procedureStatus.ProVerChk) {
                    detectedWrongProcedure( String.valueOf(proStatus.status())+"-"+String.valueOf(procedureStatus.ProVerChk.status()) );
                    return;
                }
                byte[] productVersion = new byte[]{data[4], data[5], data[6], data[7]};
                // The product version is compared with file bytes 4 to 7, the four bytes that
                // follow the customer version.
                byte[] productSelect = new byte[]{filedata[4], filedata[5], filedata[6], filedata[7]};
                if (Arrays.equals(productVersion, productSelect)) {
                    transmittingStatus = 2;
                    proStatus = procedureStatus.FirmVerChk;
                    OtaSollavelActivity.Log.i(TAG, "Product version matched.");
                    CHKPT6_F1_PRODUCT_OK = true;
                    CHKPT6_F2_PRODUCT_OK = true;
                    taggingPoints(procedureFlowString.get(5));
                    // Send Firmware version request.
                    if (cmdChar.setValue(Utils.Request_Firmware_Version())) {
                        OtaSollavelActivity.Log.i(TAG, "Set next request successfully: " + Utils.byteArray2String(cmdChar.getValue()));
                    } else {
                        OtaSollavelActivity.Log.i(TAG, "Next request setting has failed.");
                    }
                    // This retry loop runs on the calling thread for up to about 101 attempts, 50
                    // ms apart.
                    int counter = 0;
                    while (!bleService.getBleManager().writeCharacteristic(cmdChar) && !onDestroyed) {
                        OtaSollavelActivity.Log.i(TAG, "Characteristic-writing has failed.");
                        if (counter > 100){
                            break;
                        }
                        try {
                            Thread.sleep(50);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        counter++;
                    }
                    pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                    tvPercent.setText(String.valueOf((int) ((double) pgbProgress.getProgress() / pgbProgress.getMax() * 100)) + "%");
                    progressDialog.setProgress(pgbProgress.getProgress() + 1);
                } else {
                    tvError.setText(R.string.error_match_product);
                }
            }
            // Firmware version matched.
            if (Arrays.equals(cmdCode, Utils.Response_Firmware_Version())) {
                if (proStatus != procedureStatus.FirmVerChk) {
                    detectedWrongProcedure( String.valueOf(proStatus.status())+"-"+String.valueOf(procedureStatus.FirmVerChk.status()) );
                    return;
                }
                // The firmware version is four bytes, read big-endian. In the selected file it
                // sits at bytes 8 to 11; in the response it sits at data[4..7]. For example, 00 00
                // 01 02 gives 0x102, which is 258. The device passes when its version is the same
                // as or newer than the file's.
                int firmwareSelect = Integer.parseInt(String.format("%02x", filedata[8]) + String.format("%02x", filedata[9]) + String.format("%02x", filedata[10]) + String.format("%02x", filedata[11]), 16);
                int firmwareVersion = Integer.parseInt(String.format("%02x", data[4]) + String.format("%02x", data[5]) + String.format("%02x", data[6]) + String.format("%02x", data[7]), 16);
                if (firmwareVersion >= firmwareSelect) {
                    // When a first update pass has already finished, this firmware check is used
                    // to verify the result instead of starting another transfer. A version that is
                    // the same or newer counts as success.
                    if (UpdateDone == 1 || OneBinUpdateDone == 1) {  //when 1st OTA finished.
                        saveLastFirmVerChkResult = true;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tvStatusBar.setText(R.string.update_successfully);
                                if (!pauseUpdating) {
                                    ErrorDialog.
                                            newInstance(new ErrorDialog.onClickListener() {
                                                @Override
                                                public void onDismiss() {
                                                    getActivity().onBackPressed();
                                                }
                                            }, R.string.update_successfully, false)
                                            .show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                                    startUpdatingFlag = false;
                                    UpdateDone = 0;
                                    OneBinUpdateDone = 0;
                                } else {
                                    builder.setContentTitle(getResources().getText(R.string.notification_title))
                                            .setContentText(getResources().getText(R.string.update_successfully))
                                            .setContentIntent(contentIntent);
                                    Notification n = builder.build();
                                    n.flags = Notification.FLAG_AUTO_CANCEL;
                                    manager.notify(1, n);
                                }
                                endTag();
                                if (OneBinUpdateDone == 1) {
                                    initialFlow1CheckPoints();
                                } else if (UpdateDone == 1) {
                                    initialFlow2CheckPoints();
                                }
                                OtaSollavelActivity.editor.putInt(getString(R.string.updating_result), 0);
                                OtaSollavelActivity.editor.commit();
                            }
                        });
                        return;
                    } else {
                        transmittingStatus = 3;
                        OtaSollavelActivity.Log.i(TAG, "Firmware version matched.");
                        CHKPT7_F1_FIRMWARE_OK = true;
                        CHKPT7_F2_FIRMWARE_OK = true;
                        taggingPoints(procedureFlowString.get(6));
                        byte[] nextRequest;
                        // The stored check_ota_loop flag decides the next step. When it is set,
                        // the flow goes through the OTA loop, or straight to the high-speed
                        // structure request if skipOTALoop is set. When it is not set, the flow
                        // sends the procedure start at once.
                        if (OtaSollavelActivity.sharedPref.getInt(getString(R.string.check_ota_loop), 0) == 1) {
                            if (skipOTALoop) {
                                proStatus = procedureStatus.HighSpdStructure;
                                nextRequest = Utils.Request_High_Speed_Structure();
                            } else {
                                proStatus = procedureStatus.OTALoop;
                                nextRequest = Utils.Request_OTA_Loop();
                            }

                        } else {
                            proStatus = procedureStatus.PrepareStart;
                            nextRequest = Utils.Update_Procedure_Start();
                        }
                        // The value is set only when cmdChar exists. The write loop below uses
                        // cmdChar regardless.
                        if (cmdChar != null) {
                            if (cmdChar.setValue(nextRequest)) {
                                OtaSollavelActivity.Log.i(TAG, "Set next request successfully: " + Utils.byteArray2String(cmdChar.getValue()));
                            } else {
                                OtaSollavelActivity.Log.i(TAG, "Next request setting has failed.");
                            }
                        }
                        // This allows up to about 201 attempts, 50 ms apart, which is roughly 10
                        // seconds.
                        int counter = 0;
                        while (!bleService.getBleManager().writeCharacteristic(cmdChar) && !onDestroyed) {
                            OtaSollavelActivity.Log.i(TAG, "Characteristic-writing has failed.");
                            if (counter > 200){
                                break;
                            }
                            try {
                                Thread.sleep(50);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            counter++;
                        }
                        pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                        tvPercent.setText(String.valueOf((int) ((double) pgbProgress.getProgress() / pgbProgress.getMax() * 100)) + "%");
                        progressDialog.setProgress(pgbProgress.getProgress() + 1);
                    }
                } else {
                    tvError.setText(R.string.error_match_firmware);
                    if (UpdateDone == 1 || OneBinUpdateDone == 1) {  //when 1st OTA finished.
                        saveLastFirmVerChkResult = false;
                        OtaSollavelActivity.Log.i(TAG, "After update, the version doesn't match, update failed.");
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!pauseUpdating) {
                                    ErrorDialog.
                                            newInstance(new ErrorDialog.onClickListener() {
                                                @Override
                                                public void onDismiss() {
                                                    getActivity().onBackPressed();
                                                }
                                            }, R.string.update_unsuccessfully, false)
                                            .show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                                } else {
                                    builder.setContentTitle(getResources().getText(R.string.notification_title))
                                            .setContentText(getResources().getText(R.string.update_unsuccessfully))
                                            .setContentIntent(contentIntent);
                                    Notification n = builder.build();
                                    n.flags = Notification.FLAG_AUTO_CANCEL;
                                    manager.notify(1, n);
                                }
                                if (OneBinUpdateDone == 1) {
                                    initialFlow1CheckPoints();
                                } else if (UpdateDone == 1) {
                                    initialFlow2CheckPoints();
                                }
                                OtaSollavelActivity.editor.putInt(getString(R.string.updating_result), 0);
                                OtaSollavelActivity.editor.commit();
                            }
                        });
                        UpdateDone = 0;
                        OneBinUpdateDone = 0;
                        return;
                    }
                }
            }
            // OTA loop
            if (Arrays.equals(cmdCode, Utils.Response_OTA_Loop())) {
                if (proStatus != procedureStatus.OTALoop) {
                    // The first OTA-loop response, received while the state is FirstOTALoopCheck,
                    // only records that the device supports the loop. It sets skipOTALoop so the
                    // later firmware check moves straight to the high-speed structure request, and
                    // it enables file selection again.
                    if (proStatus == procedureStatus.FirstOTALoopCheck) {
                        skipOTALoop = true;
                        OtaSollavelActivity.editor.putInt(getString(R.string.check_ota_loop), 1);
                        OtaSollavelActivity.editor.commit();
                        isOTALoop = true;
                        new Handler().post(
                                new Thread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                OtaSollavelActivity.Log.i(TAG, "[5]btnChooseFile.setEnabled(true)");
                                                tvStatusBar.setText("");
                                                btnChooseFile.setEnabled(true);
                                            }
                                        }
                                )
                        );
                    } else {
                        // Any other state is treated as out of order. The first-disconnect flag is
                        // cleared before the error is reported.
                        OtaSollavelActivity.editor.putInt(getString(R.string.first_disconnect_flag), 0);
                        OtaSollavelActivity.editor.commit();
                        detectedWrongProcedure( String.valueOf(proStatus.status())+"-"+String.valueOf(procedureStatus.OTALoop.status()) );
                    }
                    return;
                }
                proStatus = procedureStatus.HighSpdStructure;
                OtaSollavelActivity.Log.i(TAG, "OTA loop.");
                if (cmdChar.setValue(Utils.Request_High_Speed_Structure())) {
                    OtaSollavelActivity.Log.i(TAG, "Set next request successfully: " + Utils.byteArray2String(cmdChar.getValue()));
                } else {
                    OtaSollavelActivity.Log.i(TAG, "Next request setting has failed.");
                }
                if (bleService.getBleManager().writeCharacteristic(cmdChar)) {
                    OtaSollavelActivity.Log.i(TAG, "Write characteristic successfully.");
                } else {
                    OtaSollavelActivity.Log.i(TAG, "characteristic-writing has failed.");
                }
                pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                tvPercent.setText(String.valueOf((int) ((double) pgbProgress.getProgress() / pgbProgress.getMax() * 100)) + "%");
                progressDialog.setProgress(pgbProgress.getProgress() + 1);
            }
            // High speed structure
            if (Arrays.equals(cmdCode, Utils.Response_High_Speed_Structure())) {
                if (proStatus != procedureStatus.HighSpdStructure) {
                    detectedWrongProcedure( String.valueOf(proStatus.status())+"-"+String.valueOf(procedureStatus.HighSpdStructure.status()) );
                    return;
                }
                highSpeedMode = true;
                // With SPEED_MODE 0, hasErrorStatus is always forced to false. The
                // notification-disable step and the error-status transfer thread are then skipped.
                if (SPEED_MODE == 0){   //in default
                    hasErrorStatus = false;
                }
                if (hasErrorStatus) {
                    proStatus = procedureStatus.NotificationDisable;
                    if (cmdChar.setValue(Utils.Request_Notification_Disable())) {
                        OtaSollavelActivity.Log.i(TAG, "Set next request successfully: " + Utils.byteArray2String(cmdChar.getValue()));
                    } else {
                        OtaSollavelActivity.Log.i(TAG, "Next request setting has failed.");
                    }
                    if (bleService.getBleManager().writeCharacteristic(cmdChar)) {
                        OtaSollavelActivity.Log.i(TAG, "Write characteristic successfully.");
                    } else {
                        OtaSollavelActivity.Log.i(TAG, "characteristic-writing has failed.");
                    }
                } else {
                    proStatus = procedureStatus.PrepareStart;
                    if (cmdChar.setValue(Utils.Update_Procedure_Start())) {
                        OtaSollavelActivity.Log.i(TAG, "Set next request successfully: " + Utils.byteArray2String(cmdChar.getValue()));
                    } else {
                        OtaSollavelActivity.Log.i(TAG, "Next request setting has failed.");
                    }
                    if (bleService.getBleManager().writeCharacteristic(cmdChar)) {
                        OtaSollavelActivity.Log.i(TAG, "Write characteristic successfully.");
                    } else {
                        OtaSollavelActivity.Log.i(TAG, "characteristic-writing has failed.");
                    }
                }
                pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                tvPercent.setText(String.valueOf((int) ((double) pgbProgress.getProgress() / pgbProgress.getMax() * 100)) + "%");
                progressDialog.setProgress(pgbProgress.getProgress() + 1);
            }
            // Notification Disable
            if (Arrays.equals(cmdCode, Utils.Response_Notification_Disable())) {
                if (proStatus != procedureStatus.NotificationDisable) {
                    detectedWrongProcedure( String.valueOf(proStatus.status())+"-"+String.valueOf(procedureStatus.NotificationDisable.status()) );
                    return;
                }
                highSpeedMode = true;
                proStatus = procedureStatus.PrepareStart;
                OtaSollavelActivity.Log.i(TAG, "OTA loop ." );
                if (cmdChar.setValue(Utils.Update_Procedure_Start())) {
                    OtaSollavelActivity.Log.i(TAG, "Set next request successfully.");
                } else {
                    OtaSollavelActivity.Log.i(TAG, "Next request setting has failed.");
                }
                if (bleService.getBleManager().writeCharacteristic(cmdChar)) {
                    OtaSollavelActivity.Log.i(TAG, "Write characteristic successfully.");
                } else {
                    OtaSollavelActivity.Log.i(TAG, "characteristic-writing has failed.");
                }
                pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                tvPercent.setText(String.valueOf((int) ((double) pgbProgress.getProgress() / pgbProgress.getMax() * 100)) + "%");
                progressDialog.setProgress(pgbProgress.getProgress() + 1);
            }
            // Receive update procedure has started.
            if (Arrays.equals(cmdCode, Utils.Update_Procedure_Start_Success())) {
                if (proStatus != procedureStatus.PrepareStart) {
                    detectedWrongProcedure( String.valueOf(proStatus.status())+"-"+String.valueOf(procedureStatus.PrepareStart.status()) );
                    return;
                }
                transmittingStatus = 4;
                proStatus = procedureStatus.DataTransferring;
                // The notify-complete flag is reset before notification is enabled again, so the
                // wait below cannot pass on a stale flag from an earlier block.
                bleService.getBleManager().resetNotifyEnableCompleteFlag();
                OtaSollavelActivity.Log.i(TAG, "Reset flag :" + bleService.getBleManager().isFlagReset());

                // Retrieve the data characteristic again and enable its notification.
                dataChar = bleService.getBleManager().getSupportedGattService(UUID_OTA).getCharacteristic(UUID_OTA_DATA);
                if (dataChar != null) {
                    OtaSollavelActivity.Log.i(TAG, "Get characteristic again: success" );
                }
                bleService.getBleManager().notifyCharacteristic(dataChar, true, new CallBack() {
                    @Override
                    public void callBack(BluetoothGattDescriptor descriptor, int status) {
                    }
                });
                OtaSollavelActivity.Log.i(TAG, "  currentBlock=" + currentBlock);

                // Each block starts reading the file at its own offset from startHead, and it gets
                // its start address from startAddress.
                head = startHead[currentBlock];
                OtaSollavelActivity.Log.i(TAG, "head" + head  );

                if (highSpeedMode) {
                    for (int i = 0; i < 16; i++) {
                        updateData[i] = filedata[head];
                        head++;
                    }

                    currentAddress = startAddress.get(currentBlock);
                    OtaSollavelActivity.Log.i(TAG, "startAddress " + Utils.byteArray2String(currentAddress));
                    // Set next request
                    if (dataChar.setValue(Utils.Data_Request(currentAddress, new byte[]{16}, updateData))) {
                        OtaSollavelActivity.Log.i(TAG, "Set next request successfully.");
                    } else {
                        OtaSollavelActivity.Log.i(TAG, "Next request setting has failed.");
                    }

                    boolean ready = bleService.getBleManager().getNotifyEnableCompleteFlag();
                    OtaSollavelActivity.Log.i(TAG, "Enable: " + String.valueOf(ready));
                    long startTime = System.nanoTime();
                    // This busy-waits until the data characteristic's notification has been
                    // enabled, so that the device's reply to the first data packet is not lost. It
                    // has no timeout.
                    while (!bleService.getBleManager().getNotifyEnableCompleteFlag()) {
                    }
                    long estimatedTime = System.nanoTime() - startTime;
                    OtaSollavelActivity.Log.i(TAG, "Waiting for notify enable : " + String.valueOf(estimatedTime) + " nano seconds");

                    while (!bleService.getBleManager().writeCharacteristic(dataChar) && !onDestroyed) {
                        OtaSollavelActivity.Log.i(TAG, "Write failed, retry.");
                    }

                    // Every sent payload is also appended to otaWriteMatchingData_Host. In mode 1
                    // this record is written to the _wr.dat log when the transfer ends.
                    for (int i = 0; i < updateData.length; i++) {
                        otaWriteMatchingData_Host[otaDataIndex_Host] = updateData[i];
                        otaDataIndex_Host++;
                    }

                    // onCharacteristicWriteLock is cleared elsewhere when the previous write
                    // completes. Waiting on it and then setting it again keeps at most one data
                    // write outstanding at a time.
                    while (onCharacteristicWriteLock) {
                        try {
                            Thread.sleep(2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    onCharacteristicWriteLock = true;
                    pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                    tvPercent.setText(String.valueOf((int) ((double) pgbProgress.getProgress() / pgbProgress.getMax() * 100)) + "%");
                    progressDialog.setProgress(pgbProgress.getProgress() + 1);

                    // updateCount holds the 16-byte packets still left in the current block. It
                    // drops by one for each packet sent.
                    updateCount[currentBlock]--;

                    // After the first data packet of the block, three more are sent here, so four
                    // packets go out before the first data notification arrives. Each later data
                    // notification then sends the next group of four (see the UUID_OTA_DATA
                    // branch).
                    for (int j=0 ; j<3 ; j++) {
                        OtaSollavelActivity.Log.i(TAG, "updateCount: " + updateCount[currentBlock]);
                        long startTime0 = System.nanoTime();
                        // The next address is the three address bytes read as one big-endian
                        // number, plus 16 bytes. It is padded back to six hex digits so that
                        // hexStringToByteArray returns exactly three bytes. For example, 0x001FF0
                        // becomes 0x2000, then "2000", then "002000", which gives the bytes 00 20
                        // 00.
                        int station = Integer.parseInt(String.format("%02x", currentAddress[0]) + String.format("%02x", currentAddress[1]) + String.format("%02x", currentAddress[2]), 16) + 0x10;
                        String AddressNext = Integer.toHexString(station);
                        if (AddressNext.length()<6){
                            int padding = 6-AddressNext.length();
                            for (int i=0 ; i<padding ; i++){
                                AddressNext = "0"+AddressNext;
                            }
                        }
                        currentAddress = Utils.hexStringToByteArray(AddressNext);
                        OtaSollavelActivity.Log.i(TAG, "currentAddress " + Utils.byteArray2String(currentAddress));
                        for (int i=0 ; i<16 ; i++){
                            updateData[i] = filedata[head];
                            head++;
                        }
                        dataChar.setValue(Utils.Data_Request(currentAddress, new byte[]{16}, updateData));
                        while (!bleService.getBleManager().writeCharacteristic(dataChar) && !onDestroyed) {
                        }

                        for (int i = 0; i < updateData.length; i++) {
                            otaWriteMatchingData_Host[otaDataIndex_Host] = updateData[i];
                            otaDataIndex_Host++;
                        }

                        OtaSollavelActivity.Log.i(TAG, "onCharacteristicWriteLock before: " + onCharacteristicWriteLock );
                        while (onCharacteristicWriteLock) {
                            try {
                                Thread.sleep(2);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        OtaSollavelActivity.Log.i(TAG, "onCharacteristicWriteLock after: " + onCharacteristicWriteLock );
                        onCharacteristicWriteLock = true;
                        pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                        tvPercent.setText(String.valueOf((int) ((double) pgbProgress.getProgress() / pgbProgress.getMax() * 100)) + "%");
                        progressDialog.setProgress(pgbProgress.getProgress() + 1);
                        updateCount[currentBlock]--;
                    }

                    CHKPT8_F1_LETS_START = true;
                    CHKPT8_F2_LETS_START = true;
                    taggingPoints(procedureFlowString.get(7));
                    OtaSollavelActivity.Log.i(TAG, "Update_Procedure_Start complete, start data transfer ==============================================================================================================================");
                    UpdatingStartTime = System.nanoTime();
                    // With the error status in use, all remaining packets are pushed from one
                    // background thread without waiting for notifications. Otherwise the rest of
                    // the transfer is driven by data notifications.
                    if (hasErrorStatus){
                        dataTransferThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The loop also stops if the link drops. The finish command is
                                // sent only when the count reaches exactly zero.
                                while (updateCount[currentBlock] > 0 && bleService.getBleManager().getState()== BluetoothProfile.STATE_CONNECTED) {
                                    OtaSollavelActivity.Log.i(TAG, "updateCount: " + updateCount[currentBlock]);

                                    int station = Integer.parseInt(String.format("%02x", currentAddress[0]) + String.format("%02x", currentAddress[1]) + String.format("%02x", currentAddress[2]), 16) + 0x10;
                                    String AddressNext = Integer.toHexString(station);
                                    if (AddressNext.length() < 6) {
                                        int padding = 6 - AddressNext.length();
                                        for (int i = 0; i < padding; i++) {
                                            AddressNext = "0" + AddressNext;
                                        }
                                    }
                                    currentAddress = Utils.hexStringToByteArray(AddressNext);
                                    for (int i = 0; i < 16; i++) {
                                        updateData[i] = filedata[head];
                                        head++;
                                    }
                                    // Bulk packets are written without response. Pacing comes only
                                    // from the write lock.
                                    dataChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                                    dataChar.setValue(Utils.Data_Request(currentAddress, new byte[]{16}, updateData));
                                    while (!bleService.getBleManager().writeCharacteristic(dataChar) && !onDestroyed) {
                                        OtaSollavelActivity.Log.i(TAG, "Write failed, retry.");
                                        if (bleService.getBleManager().getState() != BluetoothProfile.STATE_CONNECTED) {
                                            break;
                                        }
                                    }

                                    for (int i = 0; i < updateData.length; i++) {
                                        otaWriteMatchingData_Host[otaDataIndex_Host] = updateData[i];
                                        otaDataIndex_Host++;
                                    }

                                    while (onCharacteristicWriteLock) {
                                        OtaSollavelActivity.Log.i(TAG, "onCharacteristicWriteLock");
                                        if (bleService.getBleManager().getState() != BluetoothProfile.STATE_CONNECTED) {
                                            break;
                                        }
                                        try {
                                            Thread.sleep(2);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    onCharacteristicWriteLock = true;
                                    // Progress widgets are updated through the UI thread because
                                    // this loop runs on a worker thread.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                                            tvPercent.setText(String.valueOf((int) ((double) pgbProgress.getProgress() / pgbProgress.getMax() * 100)) + "%");
                                            progressDialog.setProgress(pgbProgress.getProgress() + 1);
                                        }
                                    });
                                    updateCount[currentBlock]--;
                                    // While updating is paused, progress is mirrored into
                                    // notification 1 instead of the screen.
                                    if (pauseUpdating) {
                                        String progressText = String.valueOf((int) ((double) pgbProgress.getProgress() / pgbProgress.getMax() * 100)) + "%";
                                        builder.setProgress(pgbProgress.getMax(), (int) pgbProgress.getProgress(), false)
                                                .setContentText(progressText);
                                        manager.notify(1, builder.build());
                                    }
                                }

                                // Procedure finish
                                if (updateCount[currentBlock] == 0) {
                                    // When the block is exhausted, the state moves to ProcedureFin
                                    // and the finish command is sent with a write response.
                                    transmittingStatus = 5;
                                    proStatus = procedureStatus.ProcedureFin;
                                    cmdChar.setValue(Utils.Update_Procedure_Finish());
                                    cmdChar.setWriteType(2);
                                    bleService.getBleManager().writeCharacteristic(cmdChar);
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                                            tvPercent.setText(String.valueOf((int) ((double) pgbProgress.getProgress() / pgbProgress.getMax() * 100)) + "%");
                                            progressDialog.setProgress(pgbProgress.getProgress() + 1);
                                        }
                                    });
                                    if (pauseUpdating) {
                                        String progressText = String.valueOf((int) ((double) pgbProgress.getProgress() / pgbProgress.getMax() * 100)) + "%";
                                        builder.setProgress(pgbProgress.getMax(), (int) pgbProgress.getProgress(), false)
                                                .setContentText(progressText);
                                        manager.notify(1, builder.build());
                                    }
                                }
                            }
                        });
                        dataTransferThread.start();
                    }
                }

                else {
                    // Low-speed path: only one packet is sent here. Each success notification then
                    // sends the next one.
                    for (int i=0 ; i<16 ; i++){
                        updateData[i] = filedata[head];
                        head++;
                    }

                    currentAddress = startAddress.get(currentBlock);
                    OtaSollavelActivity.Log.i(TAG, "startAddress " + Utils.byteArray2String(currentAddress));
                    // Set next request
                    if (dataChar.setValue(Utils.Data_Request(currentAddress, new byte[]{16}, updateData))) {
                        OtaSollavelActivity.Log.i(TAG, "Set next request successfully.");
                    } else {
                        OtaSollavelActivity.Log.i(TAG, "Next request setting has failed.");
                    }

                    boolean ready = bleService.getBleManager().getNotifyEnableCompleteFlag();
                    OtaSollavelActivity.Log.i(TAG, "Enable: " + String.valueOf(ready));
                    long startTime = System.nanoTime();
                    // This busy-waits for notification enable before the first low-speed write,
                    // with no timeout.
                    while(!bleService.getBleManager().getNotifyEnableCompleteFlag()){}
                    long estimatedTime = System.nanoTime() - startTime;
                    OtaSollavelActivity.Log.i(TAG, "Waiting for notify enable : " + String.valueOf(estimatedTime) + " nano seconds");
                    if (bleService.getBleManager().writeCharacteristic(dataChar)) {
                        OtaSollavelActivity.Log.i(TAG, "Write characteristic successfully.");
                    } else {
                        OtaSollavelActivity.Log.i(TAG, "Characteristic-writing has failed.");
                    }
                    pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                    tvPercent.setText(String.valueOf((int)((double) pgbProgress.getProgress()/ pgbProgress.getMax() * 100)) + "%");
                    progressDialog.setProgress(pgbProgress.getProgress() + 1);

                    updateCount[currentBlock]--;
                    CHKPT8_F1_LETS_START = true;
                    CHKPT8_F2_LETS_START = true;
                    taggingPoints(procedureFlowString.get(7));
                    OtaSollavelActivity.Log.i(TAG, "Update_Procedure_Start complete, start data transfer ==============================================================================================================================");
                    UpdatingStartTime = System.nanoTime();
                }
            }
            // Receive update procedure has finished.
            if (Arrays.equals(cmdCode, Utils.Update_Procedure_Finish_Success())) {
                if (proStatus != procedureStatus.ProcedureFin) {
                    detectedWrongProcedure( String.valueOf(proStatus.status())+"-"+String.valueOf(procedureStatus.ProcedureFin.status()) );
                    return;
                }
                transmittingStatus = 6;
                // Blocks are counted from 0. When the count reaches blockSize, every block has
                // been sent. Otherwise the same start procedure is repeated for the next block.
                currentBlock++;
                if (blockSize == currentBlock) {
                    proStatus = procedureStatus.ProcedureEnd;
                    // OTAstatus tells the two-file flow which bin has just finished. STATUS_2 ends
                    // the second file and sets UpdateDone; STATUS_1 ends the library bin only.
                    if (Arrays.equals(OTAstatus, STATUS_2)) {
                        OtaSollavelActivity.Log.i(TAG, "set UpdateDone = 1");
                        UpdateDone = 1;
                        CHKPT12_F2_APP_END_BIN = true;
                        taggingPoints(procedureFlowString.get(11));
                        // Both file selections and their data are dropped once the final bin is
                        // done.
                        file1HasBeenSelected = false;
                        file2HasBeenSelected = false;
                        file = null;
                        filedata = null;
                        file2 = null;
                        filedata2 = null;
                    }
                    else if (Arrays.equals(OTAstatus, STATUS_1)) {
                        CHKPT9_F2_LIB_END_BIN = true;
                        taggingPoints(procedureFlowString.get(8));
                    }

                    // Mode 1 writes the sent data and the device's echoed data to OTALog for
                    // comparison, then sets OneBinUpdateDone.
                    if (OTAmode == 1) {
                        try {
                            //low level dat file
                            String directory_path = Environment.getExternalStorageDirectory().toString() + "/OTALog/";
                            String wr_fname = file.getName();
                            String on_fname = file.getName();
                            // The last four characters of the file name are replaced, for example
                            // "fw.bin" becomes "fw_wr.dat". Any failure here is only printed, and
                            // the flow goes on.
                            wr_fname = wr_fname.substring(0, wr_fname.length()-4)+"_wr.dat";
                            on_fname = on_fname.substring(0, on_fname.length()-4)+"_on.dat";
                            FileOutputStream fos_wr = new FileOutputStream(directory_path + wr_fname);
                            FileOutputStream fos_on = new FileOutputStream(directory_path + on_fname);

                            fos_wr.write(otaWriteMatchingData_Host, 0, otaWriteMatchingData_Host.length);
                            fos_wr.flush();
                            fos_wr.close();
                            fos_on.write(otaWriteMatchingData_Controller, 0, otaWriteMatchingData_Controller.length);
                            fos_on.flush();
                            fos_on.close();

                            //scan file in folder
                            MediaScannerConnection.scanFile(getActivity().getBaseContext(), new String[] {directory_path + wr_fname}, null, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        OtaSollavelActivity.Log.i(TAG, "set OneBinUpdateDone = 1");
                        // updating_result is stored as 1 so a later firmware check treats this as
                        // a finished pass.
                        OtaSollavelActivity.editor.putInt(getString(R.string.updating_result), 1);
                        OtaSollavelActivity.editor.commit();
                        OneBinUpdateDone = 1;
                        CHKPT9_F1_END_BIN = true;
                        taggingPoints(procedureFlowString.get(8));
                        file1HasBeenSelected = false;
                        file = null;
                        filedata = null;
                    }
                    // closeGattConnectionFlag is set before the end command is sent.
                    closeGattConnectionFlag = true;

                    if (cmdChar.setValue(Utils.Update_Procedure_End())) {
                        OtaSollavelActivity.Log.i(TAG, "Set next request successfully.");
                    } else {
                        OtaSollavelActivity.Log.i(TAG, "Next request setting has failed.");
                    }
                    if (bleService.getBleManager().writeCharacteristic(cmdChar)) {
                        OtaSollavelActivity.Log.i(TAG, "Write characteristic successfully.");
                    } else {
                        OtaSollavelActivity.Log.i(TAG, "Characteristic-writing has failed.");
                    }
                    pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                    tvPercent.setText(String.valueOf((int)((double) pgbProgress.getProgress()/ pgbProgress.getMax() * 100)) + "%");
                    progressDialog.setProgress(pgbProgress.getProgress() + 1);
                    if (pauseUpdating) {
                        String progressText = String.valueOf((int)((double) pgbProgress.getProgress()/ pgbProgress.getMax() * 100)) + "%";
                        builder.setProgress(pgbProgress.getMax(), (int) pgbProgress.getProgress(), false)
                                .setContentText(progressText);
                        manager.notify(1, builder.build());
                    }
                } else {
                    //If more blocks left, do the procedure again.
                    proStatus = procedureStatus.PrepareStart;
                    // For a further block, the flow goes back to PrepareStart, and the start
                    // command begins the next block.
                    if (cmdChar.setValue(Utils.Update_Procedure_Start())) {
                        OtaSollavelActivity.Log.i(TAG, "Set next request successfully.");
                    } else {
                        OtaSollavelActivity.Log.i(TAG, "Next request setting has failed.");
                    }
                    if (bleService.getBleManager().writeCharacteristic(cmdChar)) {
                        OtaSollavelActivity.Log.i(TAG, "Write characteristic successfully.");
                    } else {
                        OtaSollavelActivity.Log.i(TAG, "Characteristic-writing has failed.");
                    }
                    pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                    tvPercent.setText(String.valueOf((int)((double) pgbProgress.getProgress()/ pgbProgress.getMax() * 100)) + "%");
                    progressDialog.setProgress(pgbProgress.getProgress() + 1);
                }
            }
            // Finish whole update procedure.
            if (Arrays.equals(cmdCode, Utils.Update_Procedure_End_Success())) {
                if (proStatus != procedureStatus.ProcedureEnd) {
                    detectedWrongProcedure( String.valueOf(proStatus.status())+"-"+String.valueOf(procedureStatus.ProcedureEnd.status()) );
                    return;
                }
                // After the end response, transmittingStatus becomes -1 and the state returns to
                // Normal. Which checkpoint gets tagged depends on which bin or mode has just
                // finished.
                transmittingStatus = -1;
                proStatus = procedureStatus.Normal;
                if (Arrays.equals(OTAstatus, STATUS_2)) {
                    CHKPT13_F2_THIRD_DISCONNECT = true;
                    taggingPoints(procedureFlowString.get(12));
                } else if (Arrays.equals(OTAstatus, STATUS_1)) {
                    CHKPT10_F2_SECOND_DISCONNECT = true;
                    taggingPoints(procedureFlowString.get(9));
                } else if (OTAmode == 1) {
                    CHKPT10_F1_SECOND_DISCONNECT = true;
                    taggingPoints(procedureFlowString.get(9));
                }
                UpdatingEndTime = System.nanoTime();
                // The nanosecond difference is divided by one billion. For example, 12,500,000,000
                // ns gives 12.5 seconds.
                double estimatedSecond = (UpdatingEndTime-UpdatingStartTime)/1000000000.0;
                OtaSollavelActivity.Log.i(TAG, "Total updaing time: " + String.valueOf(estimatedSecond) );
                OtaSollavelActivity.Log.i(TAG, "Update successfully" );
                final Intent intent = new Intent("smartwristband2.ACTION_NOTIFY_UPdateOTAEND");
                getActivity().sendBroadcast(intent);
                // When paused, the end dialog is created but not shown.
                procedureEndDialog = ErrorDialog.newInstance(R.string.procedure_end_message, false);
                if (!pauseUpdating) {
                    OtaSollavelActivity.Log.i(TAG, "[before]procedureEndDialog: " + procedureEndDialog.getTag() );
                    procedureEndDialog.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                    OtaSollavelActivity.Log.i(TAG, "[After]procedureEndDialog: " + procedureEndDialog.getTag() );
                }
            }
        } else if (action.equals(UUID_OTA_DATA.toString())) {
            // Error status codes in byte 3 end handling before any packet is sent.
            if (data.length > 3) {
                switch (data[3]) {
                    case 0x02:
                        tvError.setText(R.string.error_undefined_opcode);
                        return;
                    case 0x03:
                        tvError.setText(R.string.error_unknown_data_format);
                        return;
                }
            }
            if (highSpeedMode){
                // In high-speed mode, any data notification that passes the checks above triggers
                // the next group of four packets. cmdCode is built here but not compared.
                final byte[] cmdCode = new byte[]{data[0], data[1], data[2], data[3]};
                dataTransferThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Each batch sends four packets and does not check updateCount between
                        // them. Finish runs only on a later notification, once the count is zero
                        // or below.
                        if (updateCount[currentBlock] > 0) {
                            for (int j=0 ; j<4 ; j++){
                                int station = Integer.parseInt(String.format("%02x", currentAddress[0]) + String.format("%02x", currentAddress[1]) + String.format("%02x", currentAddress[2]), 16) + 0x10;
                                String AddressNext = Integer.toHexString(station);
                                if (AddressNext.length()<6){
                                    int padding = 6-AddressNext.length();
                                    for (int i=0 ; i<padding ; i++){
                                        AddressNext = "0"+AddressNext;
                                    }
                                }
                                currentAddress = Utils.hexStringToByteArray(AddressNext);
                                for (int i = 0; i < 16; i++) {
                                    updateData[i] = filedata[head];
                                    head++;
                                }
                                dataChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                                dataChar.setValue(Utils.Data_Request(currentAddress, new byte[]{16}, updateData));
                                while (!bleService.getBleManager().writeCharacteristic(dataChar) && !onDestroyed) {
                                    OtaSollavelActivity.Log.i(TAG, "bleService.getBleManager().writeCharacteristic(dataChar)");
                                }
                                for (int i = 0; i < updateData.length; i++) {
                                    otaWriteMatchingData_Host[otaDataIndex_Host] = updateData[i];
                                    otaDataIndex_Host++;
                                }
                                while (onCharacteristicWriteLock) {
                                    OtaSollavelActivity.Log.i(TAG, "onCharacteristicWriteLock");
                                    try {
                                        Thread.sleep(2);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                onCharacteristicWriteLock = true;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                                        tvPercent.setText(String.valueOf((int) ((double) pgbProgress.getProgress() / pgbProgress.getMax() * 100)) + "%");
                                        progressDialog.setProgress(pgbProgress.getProgress() + 1);
                                    }
                                });
                                updateCount[currentBlock]--;
                                if (pauseUpdating) {
                                    String progressText = String.valueOf((int) ((double) pgbProgress.getProgress() / pgbProgress.getMax() * 100)) + "%";
                                    builder.setProgress(pgbProgress.getMax(), (int) pgbProgress.getProgress(), false)
                                            .setContentText(progressText);
                                    manager.notify(1, builder.build());
                                }
                            }
                        } else {
                            // Procedure finish
                            transmittingStatus = 5;
                            proStatus = procedureStatus.ProcedureFin;
                            cmdChar.setValue(Utils.Update_Procedure_Finish());
                            cmdChar.setWriteType(2);
                            bleService.getBleManager().writeCharacteristic(cmdChar);
                            pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                            tvPercent.setText(String.valueOf((int) ((double) pgbProgress.getProgress() / pgbProgress.getMax() * 100)) + "%");
                            progressDialog.setProgress(pgbProgress.getProgress() + 1);
                            if (pauseUpdating) {
                                String progressText = String.valueOf((int) ((double) pgbProgress.getProgress() / pgbProgress.getMax() * 100)) + "%";
                                builder.setProgress(pgbProgress.getMax(), (int) pgbProgress.getProgress(), false)
                                        .setContentText(progressText);
                                manager.notify(1, builder.build());
                            }
                        }
                    }
                });
                // The batch runs on the sendAllData handler's thread, not as a new thread.
                sendAllData.post(dataTransferThread);
            }
            else {
            // Check if response is Data Success or Data Error
            if (data.length>3 && Arrays.equals(new byte[]{data[0], data[1], data[2], data[3]}, Utils.Data_Response_Success(currentAddress))) {
                if (updateCount[currentBlock] > 0) {
                    int station = Integer.parseInt(String.format("%02x", currentAddress[0]) + String.format("%02x", currentAddress[1]) + String.format("%02x", currentAddress[2]), 16) + 0x10;
                    String AddressNext = Integer.toHexString(station);
                    if (AddressNext.length()<6){
                        int padding = 6-AddressNext.length();
                        for (int i=0 ; i<padding ; i++){
                            AddressNext = "0"+AddressNext;
                        }
                    }
                    currentAddress = Utils.hexStringToByteArray(AddressNext);

                    OtaSollavelActivity.Log.i(TAG, "currentAddress " + Utils.byteArray2String(currentAddress));
                    for (int i=0 ; i<16 ; i++){
                        updateData[i] = filedata[head];
                        head++;
                    }
                    // The packet write is posted to the current thread's looper, so it runs after
                    // this handler returns.
                    new Handler().post(new Thread(new Runnable() {
                        @Override
                        public void run() {
                            dataChar.setValue(Utils.Data_Request(currentAddress, new byte[]{16}, updateData));
                            bleService.getBleManager().writeCharacteristic(dataChar);
                        }
                    })
                    );
                    pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                    tvPercent.setText(String.valueOf((int)((double) pgbProgress.getProgress()/ pgbProgress.getMax() * 100)) + "%");
                    progressDialog.setProgress(pgbProgress.getProgress() + 1);
                    updateCount[currentBlock]--;
                    if (pauseUpdating) {
                        String progressText = String.valueOf((int)((double) pgbProgress.getProgress()/ pgbProgress.getMax() * 100)) + "%";
                        builder.setProgress(pgbProgress.getMax(), (int) pgbProgress.getProgress(), false)
                                .setContentText(progressText);
                        manager.notify(1, builder.build());
                    }
                } else {
                    // Procedure finish
                    transmittingStatus = 5;
                    // Once no packets remain, the state moves to ProcedureFin and the finish
                    // command is sent.
                    proStatus = procedureStatus.ProcedureFin;
                    cmdChar.setValue(Utils.Update_Procedure_Finish());
                    cmdChar.setWriteType(2);
                    bleService.getBleManager().writeCharacteristic(cmdChar);
                    pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                    tvPercent.setText(String.valueOf((int)((double) pgbProgress.getProgress()/ pgbProgress.getMax() * 100)) + "%");
                    progressDialog.setProgress(pgbProgress.getProgress() + 1);
                    if (pauseUpdating) {
                        String progressText = String.valueOf((int)((double) pgbProgress.getProgress()/ pgbProgress.getMax() * 100)) + "%";
                        builder.setProgress(pgbProgress.getMax(), (int) pgbProgress.getProgress(), false)
                                .setContentText(progressText);
                        manager.notify(1, builder.build());
                    }
                }
            } else {
                OtaSollavelActivity.Log.i(TAG, "onDataAvailable receive incorrect data");
            }
            }
        } else if (action.equals(UUID_DATA_ERROR_STATUS.toString())) {
            // Notifications on the error-status characteristic only report opcode and format
            // errors. Anything else is ignored.
            if (data.length>3) {
                switch (data[3]) {
                    case 0x02:
                        tvError.setText(R.string.error_undefined_opcode);
                        return;
                    case 0x03:
                        tvError.setText(R.string.error_unknown_data_format);
                        return;
                }
            }
        } else {
            // Data from any other characteristic is only logged.
            OtaSollavelActivity.Log.i(TAG, "onDataAvailable incorrect UUID");
        }
    }
}
