package com.lanratra.ibraceletplus.smartwristband2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ServiceConnection;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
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
import java.util.UUID;

public class OtaSollavelStartUpdate extends Fragment implements BleServiceListener, ServiceConnection, EnableUpdateDialog.onClickListener {

    private final static String TAG;

    private static final UUID UUID_OTA;
    private static final UUID UUID_OTA_CMD;
    private static final UUID UUID_OTA_DATA;

    private static final byte[] STATUS_0;
    private static final byte[] STATUS_1;
    private static final byte[] STATUS_2;

    private Thread tRequestOTALoop;
    private String CodeType;

    private BleService bleService;

    private Button btnChooseFile, btnChooseFile2;
    private ProgressBar pgbLoading,pgbProgress;
    private TextView tvService, tvResp, tvWrite, tvPercent, cdProgress;
    private byte[] OTAstatus, filedata, filedata2;
    private File file, file2;
    private BluetoothGattCharacteristic cmdChar, writeCodeChar;

    private static int transmittingStatus;
    public static int OTAmode, ThreeByteUpdateDone;
    boolean screenSettingComplete;

    private static ProgressDialog progressDialog;
    public static procedureStatus proStatus;
    private byte[] currentAddress;
    private boolean file1HasBeenSelected, file2HasBeenSelected, startUpdatingFlag, UpdatingAbortFlag, progressCdFlag;
    private int SentZNZZOnFLOW1;
    private boolean SentZNZZOnFLOW2;

    // Status Running Bar
    public static TextView tvStatusBar;
    private boolean pauseUpdating;
    private PendingIntent contentIntent;
    private NotificationCompat.Builder builder;
    private NotificationManager manager;

    /**
     * The first file button text is reset on every call. The success handling runs only when
     * ThreeByteUpdateDone is 1.
     */
    private void ThreeByteAction(){
        this.initialChooseFileBtnText(1);
        if (ThreeByteUpdateDone == 1){
            startUpdatingFlag = false;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvStatusBar.setText(R.string.update_successfully);
                    OtaSollavelActivity.Log.i(TAG,"pauseUpdating: " + pauseUpdating);
                    // While the fragment is paused, success is reported through a notification
                    // instead of a dialog, because a dialog could not be shown to the user.
                    if(!pauseUpdating){
                        ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                            @Override
                            public void onDismiss() {
                                getActivity().onBackPressed();
                            }
                        }, R.string.update_successfully, false).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                        // The done flag is cleared only on the dialog path. On the notification
                        // path it stays 1.
                        ThreeByteUpdateDone=0;
                    }else{
                        builder.setContentTitle(getResources().getText(R.string.notification_title))
                                .setContentText(getResources().getText(R.string.update_successfully))
                                .setContentIntent(contentIntent);
                        Notification notification = builder.build();
                        // FLAG_AUTO_CANCEL removes the notification when the user taps it. The tap
                        // opens contentIntent.
                        notification.flags = Notification.FLAG_AUTO_CANCEL;
                        // The notification uses id 1, so a later success notification replaces the
                        // earlier one instead of stacking.
                        manager.notify(1,notification);
                    }
                    endTag();
                }
            });
        }
    }

    private void showOTAuUID(){
        OtaSollavelActivity.Log.i(TAG,"Show Uuid");
        OtaSollavelActivity.Log.i(TAG,"(getActivity() != null: " + (getActivity() != null));
        if(getActivity() != null){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each label shows the first UUID group from its fifth character on. For
                    // example, a first group of "12345678" is shown as "5678".
                    tvService.setText("OTA Service ID:"+UUID_OTA.toString().split("-")[0].substring(4));
                    tvResp.setText("OTA_CMD ID:"+UUID_OTA_CMD.toString().split("-")[0].substring(4));
                    tvWrite.setText("OTA_DATA ID:"+UUID_OTA_DATA.toString().split("-")[0].substring(4));

                    OtaSollavelActivity.Log.i(TAG, "Arrays.equals(OTAstatus,STATUS_0): " + (Arrays.equals(OTAstatus, STATUS_0)));
                    // The start button is enabled only when the device reports STATUS_0 and the
                    // first disconnect request has already been sent.
                    if(Arrays.equals(OTAstatus, STATUS_0)){
                        int sent0B00 = OtaSollavelActivity.sharedPref.getInt(OtaSollavelStartUpdate.this.getString(R.string.first_disconnect_flag),0);
                        OtaSollavelActivity.Log.i(TAG,"sent0B00: " + sent0B00);
                        if(sent0B00 == 1){
                            OtaSollavelActivity.Log.i(TAG,"[B]btnStartUpdate.setEnabled(true)");
                            startButtonSetEnable(true);
                        }
                    }
                    pgbLoading.setVisibility(View.INVISIBLE);
                    cdProgress.setVisibility(View.INVISIBLE);
                    progressCdFlag = false;
                    // screenSettingComplete is set only after the UI thread has filled the labels
                    // and hidden the loading views.
                    screenSettingComplete = true;
                }
            });
        }
    }

    public void autoUpdate(){
        OtaSollavelActivity.Log.i(TAG,"Enter autoUpdate()");
        // Both files must be chosen before either status starts a transfer.
        if ((Arrays.equals(OTAstatus,STATUS_1) || Arrays.equals(OTAstatus,STATUS_2)) && file1HasBeenSelected && file2HasBeenSelected){
            // Status 2 overwrites file and filedata with the second file. From here on, the rest
            // of the method and checkFile work on the second file.
            if (Arrays.equals(OTAstatus,STATUS_2)){
                file =  file2;
                filedata = filedata2;
            }
            checkFile(file, filedata);
            cmdChar = bleService.getBleManager().getSupportedGattService(UUID_OTA).getCharacteristic(UUID_OTA_CMD);
            // The transfer counter and the procedure state are reset before the first command is
            // written. Responses to that command are then read against CusVerChk.
            transmittingStatus = 0;
            proStatus = procedureStatus.CusVerChk;
            cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            cmdChar.setValue(Utils.Request_Customer_Version());
            if (bleService.getBleManager().writeCharacteristic(cmdChar)) {
                OtaSollavelActivity.Log.i(TAG, "Write first command: successful");
            }else{
                OtaSollavelActivity.Log.i(TAG, "Write first command: failed");
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OtaSollavelActivity.Log.i(TAG,"Set sprogress");
                    // The bar is stepped by one when the first command is sent. For example,
                    // progress 5 of max 200 shows (int)(5/200*100) = 2%.
                    pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                    tvPercent.setText(String.valueOf((int) ((((double) pgbProgress.getProgress() / (double) pgbProgress.getMax()) * 100))) + "%");
                    // The dialog is set one step ahead of the bar's new value.
                    progressDialog.setProgress(pgbProgress.getProgress()+1);
                    // A new three-byte address is all zeros, so addressing starts from 0 for this
                    // transfer.
                    currentAddress = new byte[3];
                    tvStatusBar.setText(R.string.master2slave);
                    startButtonSetEnable(false);
                    btnChooseFile.setEnabled(false);
                    btnChooseFile2.setEnabled(false);
                    tvPercent.setVisibility(View.VISIBLE);
                }
            });
        }else if ((OTAmode == 2) && !file1HasBeenSelected && !file2HasBeenSelected){
            OtaSollavelActivity.Log.i(TAG,"Program will resend 0x0900 first");
            SentZNZZOnFLOW2=true;
            OtaSollavelActivity.Log.i(TAG,"(autoUpdate)unlock two chooseFileBtn");
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OtaSollavelActivity.Log.i(TAG,"[2]btnChooseFile.setEnabled(true)");
                    btnChooseFile.setEnabled(true);
                    btnChooseFile2.setEnabled(true);
                }
            });
        }
        // This reads the same flag that showOTAuUID checks before enabling the start button. 0
        // means the first disconnect request has not been sent yet, and 1 means it has.
        SentZNZZOnFLOW1 = OtaSollavelActivity.sharedPref.getInt(OtaSollavelStartUpdate.this.getString(R.string.first_disconnect_flag),0);
        OtaSollavelActivity.Log.i(TAG,"SentZNZZOnFLOW1: "+SentZNZZOnFLOW1);
        // UpdatingAbortFlag blocks a new disconnect request while a retry after an abort is
        // pending.
        if ((OTAmode == 1) && (SentZNZZOnFLOW1==0)  && !UpdatingAbortFlag){
            OtaSollavelActivity.Log.i(TAG,"Initialize FLOW1 and send disconnect request after 1 sec.");
            // The flag is committed before the timer starts so that it is already 1 when
            // autoUpdate is next read through SentZNZZOnFLOW1. The disconnect request is therefore
            // sent only once per flow.
            OtaSollavelActivity.editor.putInt(getString(R.string.first_disconnect_flag),1);
            OtaSollavelActivity.editor.commit();
            proStatus = procedureStatus.FirstOTALoopCheck;
            // Looper.prepare throws if this thread already has a Looper, so this path must run on
            // a worker thread without one. The CountDownTimer and the Handler below both bind to
            // the Looper of the thread that creates them.
            Looper.prepare();
            new CountDownTimer(1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }
                @Override
                public void onFinish() {
                    new Handler().post(tRequestOTALoop);
                }
            }.start();
            // Looper.loop blocks this thread until its Looper quits. The OTAmode checks after this
            // block do not run on this thread until then.
            Looper.loop();
        }else if ((OTAmode == 1) && (SentZNZZOnFLOW1==1)){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OtaSollavelActivity.Log.i(TAG,"[3]btnChooseFile.setEnabled(true)");
                    tvStatusBar.setText("");
                    btnChooseFile.setEnabled(true);
                }
            });
        }

        OtaSollavelActivity.Log.i(TAG,"OTAmode: "+OTAmode+", file1HasBeenSelected: "+file1HasBeenSelected);
        // This check is independent of the branches above. In OTAmode 1 with a file chosen, the
        // transfer restarts from the customer version request and clears the abort flag.
        if (OTAmode == 1 && file1HasBeenSelected){
            OtaSollavelActivity.Log.i(TAG,"Updating has aborted, retry again.");
            UpdatingAbortFlag=false;
            checkFile(file, filedata);
            cmdChar = bleService.getBleManager().getSupportedGattService(UUID_OTA).getCharacteristic(UUID_OTA_CMD);
            transmittingStatus = 0;
            proStatus = procedureStatus.CusVerChk;
            cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            cmdChar.setValue(Utils.Request_Customer_Version());
            if (bleService.getBleManager().writeCharacteristic(cmdChar)) {
                OtaSollavelActivity.Log.i(TAG, "Write first command: successful");
            }else{
                OtaSollavelActivity.Log.i(TAG, "Write first command: failed");
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pgbProgress.setProgress(pgbProgress.getProgress() + 1);
                    tvPercent.setText(String.valueOf((int) ((((double) pgbProgress.getProgress() / (double) pgbProgress.getMax()) * 100))) + "%");
                    progressDialog.setProgress(pgbProgress.getProgress()+1);
                    currentAddress = new byte[3];
                    tvStatusBar.setText(R.string.master2slave);
                    startButtonSetEnable(false);
                    btnChooseFile.setEnabled(false);
                    tvPercent.setVisibility(View.VISIBLE);
                }
            });
        }

        // OTAmode 3 uses the UUIDs from UuidManager instead of UUID_OTA and its characteristics.
        if (OTAmode == 3){
            if (file1HasBeenSelected){
                btnChooseFile.setEnabled(false);
                btnChooseFile2.setEnabled(false);
                OtaSollavelActivity.Log.i(TAG,"Device is 3bytes or 7bytes");
                UuidManager uuidManager = new UuidManager(getActivity());
                Uuid uuid = uuidManager.get();
                BluetoothGattService service = bleService.getBleManager().getSupportedGattService(uuid.getUUID_UPDATE_CODE_SERVICE());
                writeCodeChar = service.getCharacteristic(uuid.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC());

                // CodeType must be non-null here. Only these four codes set a value on
                // writeCodeChar.
                if (CodeType.equals("00000000") || CodeType.equals("00000001")){
                    writeCodeChar.setValue(Utils.Update_Code_Start_Request_Command_3Bytes());
                }else if (CodeType.equals("00000100") || CodeType.equals("00000101")){

                    // The 7-byte request is built from the first four bytes of the file header, so
                    // filedata must hold at least 4 bytes. Byte 0 and byte 3 are passed singly,
                    // and bytes 1 and 2 form the two-byte version.
                    final byte[] tempUpdateVersion = new byte[2];
                    tempUpdateVersion[0] = filedata[1];
                    tempUpdateVersion[1] = filedata[2];
                    final byte tempUpdateFileCode = filedata[3];
                    writeCodeChar.setValue(Utils.Update_Code_Start_Request_Command_7Bytes(filedata[0],tempUpdateVersion,tempUpdateFileCode));
                }
                // The start request is written without a response. Replies are expected through
                // the indication on respChar instead.
                writeCodeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                BluetoothGattCharacteristic respChar = service.getCharacteristic(uuid.getUUID_RESP_INDICATION_CHARACTERISTIC());
                // The start request is written only from the descriptor callback. This way the
                // response characteristic has indications on before the device can answer.
                bleService.getBleManager().notifyCharacteristic(respChar,true,new CallBack() {
                    @Override
                    public void callBack(BluetoothGattDescriptor descriptor, int status) {
                        proStatus = procedureStatus.DataTransferring;
                        bleService.getBleManager().writeCharacteristic(writeCodeChar);
                    }
                });
                tvStatusBar.setText(R.string.master2slave);
                startButtonSetEnable(false);
                tvPercent.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onPause() {
        OtaSollavelActivity.Log.i(TAG,"[[[onPause()]]]");
        super.onPause();
        // This flag decides whether ThreeByteAction reports success by dialog or by notification.
        pauseUpdating = true;
    }
}
