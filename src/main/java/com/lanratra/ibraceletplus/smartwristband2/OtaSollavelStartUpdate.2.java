package com.lanratra.ibraceletplus.smartwristband2;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sollavel.Ble.BleActionsReceiver;
import com.sollavel.Ble.BleManager;
import com.sollavel.Ble.BleService;
import com.sollavel.Ble.BleServiceListener;
import com.sollavel.Dialog.EnableUpdateDialog;
import com.sollavel.Dialog.ErrorDialog;
import com.sollavel.FileChooser.FileChooser;
import com.sollavel.Utils;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Fragment that drives the OTA firmware update of the connected device.
 */
public class OtaSollavelStartUpdate extends Fragment implements BleServiceListener, ServiceConnection, EnableUpdateDialog.onClickListener {

    private final static String TAG;
    private final static UUID UUID_OTA;
    private final static UUID UUID_OTA_CMD;

    private String deviceName;
    private String deviceAddress;
    private BluetoothGattCharacteristic cmdChar;
    private ErrorDialog procedureEndDialog;

    private TextView tvError;
    private TextView tvService;
    private TextView tvResp;
    private TextView tvWrite;
    private Button btnChooseFile;
    private Button btnChooseFile2;
    private Button btnCancel;
    private Button btnStartUpdate;
    private ImageView imgConnect;
    private ProgressBar pgbProgress;
    private static ProgressDialog progressDialog;

    //loading progress
    private ProgressBar pgbLoading;
    private TextView cdProgress;

    private TextView tvPercent;
    public static TextView tvStatusBar;

    private boolean isServiceDiscover = false;
    private boolean startUpdatingFlag = false;

    private int FILE_CHECK_RESULT;
    private byte[] filedata;
    private byte[] filedata2;
    private File file;
    private File file2;

    FileWriter flw;

    //For Ble communication and reconnect procedure
    private BroadcastReceiver bleActionsReceiver;
    private boolean closeGattConnectionFlag = false;
    private boolean enteredSetting;
    private boolean saveLastFirmVerChkResult;
    private int reconnFailedNotifyTriggerPhase = 0; // If trigger this notify, entering this phase

    public static boolean fileChoosing;
    private List<String> procedureFlowString;
    private Handler timerTaskHandler;
    Thread countDown;
    private NotificationManager manager;
    private boolean pauseUpdating = false;

    private boolean chooseFileButtonClicked = false;

    private PowerManager.WakeLock wl;

    private boolean progressCdFlag = false;

    public static int UpdateDone= 0;
    public static int OneBinUpdateDone=0;
    public static int OTAmode = 0;
    private int SPEED_MODE;

    private static String checkDeviceAddress;

    private BleService bleService;

    Runnable rBleSwitchChecker;
    Handler hBleSwitchChecker;

    private final BroadcastReceiver mUpdateReceiver;

    /**
     * Sends the abort alert on the OTA command characteristic without waiting for a write
     * response. If the OTA service is not among the discovered GATT services, nothing is sent and
     * no error is raised.
     */
    private void vSendAbortAlert() {
        BluetoothGattService mService;
        BluetoothGattCharacteristic mSupportChar;

        mService = bleService.getBleManager().getSupportedGattService(UUID_OTA);
        if (mService == null) {
            return;
        }

        mSupportChar = mService.getCharacteristic(UUID_OTA_CMD);
        mSupportChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        mSupportChar.setValue(Utils.Request_Abort_Alert());
        bleService.getBleManager().writeCharacteristic(mSupportChar);
    }


    /**
     * Builds the fragment with the device name and address passed as arguments. onCreate reads
     * them back under the same "DEVICE_NAME" and "DEVICE_ADDRESS" keys, so the keys must match in
     * both places.
     */
    public static OtaSollavelStartUpdate newInstance(String deviceName, String deviceAddress) {
        OtaSollavelStartUpdate f = new OtaSollavelStartUpdate();
        Bundle args = new Bundle();
        args.putString("DEVICE_NAME", deviceName);
        args.putString("DEVICE_ADDRESS", deviceAddress);
        f.setArguments(args);
        return f;
    }

    Handler sendAllData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OtaSollavelActivity.Log.i(TAG, "[[[[onCreate()]]]]");

        super.onCreate(savedInstanceState);
        // This handler is bound to the main looper, so anything posted to it runs on the UI
        // thread.
        sendAllData = new Handler(getActivity().getBaseContext().getMainLooper());
        setHasOptionsMenu(true);

        try {
            flw = new FileWriter("sdcard/counter.txt");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (getArguments() != null) {
            deviceName = getArguments().getString("DEVICE_NAME");
            deviceAddress = getArguments().getString("DEVICE_ADDRESS");
            // The address is also kept in a static field, so it stays readable without this
            // fragment instance.
            checkDeviceAddress = deviceAddress;
        }

        OtaSollavelActivity.Log.i(TAG, "Device name: " + deviceName);
        OtaSollavelActivity.Log.i(TAG, "Device address: " + deviceAddress);

        // Used to keep app alive all the time
        PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        // A screen-dim wake lock keeps the device awake during the transfer. It is acquired here,
        // once per onCreate.
        wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);

        wl.acquire();

        // This flag is set before the switch checker is first posted, so the activity already sees
        // the update as in progress when the check runs one second later.
        OtaSollavelActivity.intoUpdate=true;
        hBleSwitchChecker.postDelayed(rBleSwitchChecker,1 * 1000);

        // If no speed mode has been saved yet, the default is 1.
        SPEED_MODE = OtaSollavelActivity.sharedPref.getInt(getString(R.string.speed_mode), 1);
        timerTaskHandler.post(countDown);
        // Any running scan is stopped before the update starts, so scanning does not compete with
        // the update connection.
        if(OtaSollavelActivity.scanner.getScanningState()) {
            OtaSollavelActivity.Log.i(TAG, "Stop scanner");
            OtaSollavelActivity.scanner.stop();
        }

        initialVariables();
        initialNotification();
        // initialVariables() runs before this line, and the first checkpoint is recorded after it,
        // keeping the flow list in step order.
        procedureFlowString.add("CHKPT1_FISRT_CONNECTED");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.ota_fragment_update, container, false);

        imgConnect = (ImageView) rootView.findViewById(R.id.connect);
        btnChooseFile = (Button) rootView.findViewById(R.id.choosefile);
        btnChooseFile2 = (Button) rootView.findViewById(R.id.choosefile2);
        btnStartUpdate = (Button) rootView.findViewById(R.id.startupdate);
        tvError = (TextView)rootView.findViewById(R.id.error);
        tvService = (TextView)rootView.findViewById(R.id.serviceid);
        tvResp = (TextView)rootView.findViewById(R.id.respcharid);
        tvWrite = (TextView)rootView.findViewById(R.id.writecodeid);
        pgbProgress = (ProgressBar) rootView.findViewById(R.id.progress);
        tvStatusBar = (TextView) rootView.findViewById(R.id.status_bar);
        pgbLoading = (ProgressBar) rootView.findViewById(R.id.progressbar);
        btnCancel = (Button) rootView.findViewById(R.id.cancel);
        tvPercent = (TextView) rootView.findViewById(R.id.percent);
        cdProgress = (TextView) rootView.findViewById(R.id.progressbar_cd);

        //ProgressDialog
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgress(0);
        progressDialog.setTitle(R.string.upgrade_new_firmware_version);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(getResources().getString(R.string.upgrade_new_firmware_version_file_proceeding));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                Toast.makeText(getActivity(), getResources().getString(R.string.upgrade_new_firmware_version_file_proceeding), Toast.LENGTH_SHORT).show();
                return false;
            }
        });
        progressDialog.show();

        IntentFilter intentFilter = new IntentFilter();
        // This receiver listens for the update-end broadcast. It is registered on every
        // onCreateView call.
        intentFilter.addAction("smartwristband2.ACTION_NOTIFY_UPdateOTAEND");
        getActivity().registerReceiver(mUpdateReceiver,intentFilter );

        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        OtaSollavelActivity.Log.i(TAG, "onActivityCreated");

        // Check whether the setting is modified or not. If setting is modified, then get recovered.
        long flow1SettingModified = OtaSollavelActivity.sharedPref.getInt(getString(R.string.setting_modified), 0);
        OtaSollavelActivity.Log.i(TAG, "Setting modified: " + String.valueOf(flow1SettingModified));

        tvPercent.setVisibility(View.INVISIBLE);
        btnCancel.setVisibility(View.INVISIBLE);

        btnChooseFile2.setVisibility(View.INVISIBLE);

        OtaSollavelActivity.Log.i(TAG, "flow1SettingModified: " + flow1SettingModified);
        OtaSollavelActivity.Log.i(TAG, "enteredSetting: " + enteredSetting);
        if (flow1SettingModified != 0 && !enteredSetting) {
            recoverScreen();
        } else if (enteredSetting) {
            // The 3-byte UUID check is posted to the main looper rather than called directly, so
            // it runs after this lifecycle callback finishes. The flag is cleared here so the
            // check runs only once per return from settings.
            Handler handler2 = new Handler(getActivity().getBaseContext().getMainLooper());
            handler2.post(new Runnable() {
                @Override
                public void run() {
                    check3byteUUID();
                }
            });
            enteredSetting = false;
        }

        // onClickListener
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In OTA modes 1 and 2, cancel sends the abort command to the device instead of
                // leaving the screen. In any other mode it just pops the back stack.
                if (!(OTAmode==1||OTAmode==2)){
                getActivity().getSupportFragmentManager().popBackStack();

                }else{
                    cmdChar.setValue(Utils.Update_Procedure_Abort());
                    bleService.getBleManager().writeCharacteristic(cmdChar);
                }
            }
        });

        btnChooseFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseFileButtonClicked = true;
                Intent intent = new Intent(getActivity(), FileChooser.class);
                // To filter a specific kind of file(s)
                ArrayList<String> extension = new ArrayList<>();
                // Both letter cases are listed so that upper-case .BIN files pass the chooser
                // filter too.
                extension.add(".bin");
                extension.add(".BIN");

                // To pass the "ArrayList<String>" into an intent, call the method below
                intent.putStringArrayListExtra("filterFileExtension", extension);
                startActivityForResult(intent, 0);
            }
        });

        // File choosing stays disabled until something else enables it. It is not enabled in this
        // method.
        btnChooseFile.setEnabled(false);

        btnStartUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doStartUpdate();
            }
        });
    }

    /**
     * Starts the update. startUpdatingFlag and closeGattConnectionFlag are set before the start
     * request is written, so any callback triggered by the write already sees the update as
     * started. The buttons are disabled first, so the user cannot choose files or start twice
     * while the request is pending.
     */
    private void reCheck(){
        startUpdatingFlag = true;

        btnChooseFile.setEnabled(false);
        btnChooseFile2.setEnabled(false);
        btnCancel.setVisibility(View.INVISIBLE);
        closeGattConnectionFlag = true;

        cmdChar.setValue(Utils.Request_Update_Start());
        startButtonSetEnable(false);
        bleService.getBleManager().writeCharacteristic(cmdChar);
        tvStatusBar.setText(R.string.master2slave);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onResume() {

        super.onResume();
        OtaSollavelActivity.Log.i(TAG, "[[[[onResume()]]]]");

        OtaSollavelActivity.Log.i(TAG, "fileChoosing: " + String.valueOf(fileChoosing));
        OtaSollavelActivity.Log.i(TAG, "pauseUpdating: " + String.valueOf(pauseUpdating));
        OtaSollavelActivity.Log.i(TAG, "startUpdatingFlag: " + String.valueOf(startUpdatingFlag));
        OtaSollavelActivity.Log.i(TAG, "reconnFailedNotifyTriggerPhase: " + reconnFailedNotifyTriggerPhase);


        //For notifying user the result
        if (pauseUpdating && startUpdatingFlag && !fileChoosing) {
            pauseUpdating = false;


            manager.cancelAll();
            // Mode 1 finishes on OneBinUpdateDone and mode 2 on UpdateDone. Each branch resets
            // only its own done flag after showing the result.
            if (OTAmode==1&&OneBinUpdateDone==1) {
                if (BleManager.connectionState == BluetoothProfile.STATE_CONNECTED) {
                    if (procedureEndDialog != null) {
                        // A non-null tag means the dialog is currently shown. Only a shown dialog
                        // is dismissed and dropped.
                        if (procedureEndDialog.getTag() != null) {
                            procedureEndDialog.dismiss();
                            procedureEndDialog = null;
                        }
                    }

                    // saveLastFirmVerChkResult decides whether the success or the failure message
                    // is shown. Both messages close the screen when dismissed.
                    if (saveLastFirmVerChkResult) {
                        ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                            @Override
                            public void onDismiss() {
                                getActivity().onBackPressed();
                            }
                        }, R.string.update_successfully, true)
                                .show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                    } else {
                        ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                            @Override
                            public void onDismiss() {
                                getActivity().onBackPressed();
                            }
                        }, R.string.update_unsuccessfully, true)
                                .show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                    }

                    OneBinUpdateDone = 0;
                } else if (BleManager.connectionState != BluetoothProfile.STATE_CONNECTED) {
                    if (procedureEndDialog != null) {
                        // The pending end dialog is shown only if it is not already on screen. In
                        // phase 2 it is skipped, because the reconnection-failed dialog is shown
                        // instead.
                        if (procedureEndDialog.getTag() == null && (reconnFailedNotifyTriggerPhase != 2)) {
                            procedureEndDialog.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                        }
                    }

                    // Phase 1 asks the user to reset Bluetooth and turns the adapter off when that
                    // dialog is dismissed. Phase 2 reports a failed reconnection and leaves the
                    // screen. Both reset the phase to 0, so each notice is shown once.
                    switch (reconnFailedNotifyTriggerPhase) {
                        case 1:
                            if (procedureEndDialog != null) {
                                if (procedureEndDialog.getTag() != null) {
                                    procedureEndDialog.dismiss();
                                    procedureEndDialog = null;
                                }
                            }

                            ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                                @Override
                                public void onDismiss() {
                                    bleService.getBleManager().getAdapter().disable();
                                }
                            }, R.string.reset_bt_notification, false)
                                    .show(getActivity().getFragmentManager(), ErrorDialog.TAG);

                            reconnFailedNotifyTriggerPhase = 0;
                            break;
                        case 2:
                            ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                                @Override
                                public void onDismiss() {
                                    getActivity().onBackPressed();
                                }
                            }, R.string.reconnection_fail_notification, false)
                                    .show(getActivity().getFragmentManager(), ErrorDialog.TAG);

                            reconnFailedNotifyTriggerPhase = 0;
                            break;
                        default:
                            break;
                    }
                }
                // Returns so the file validity check below does not run once the update outcome
                // has been handled.
                return;
            }else if(OTAmode==2&&UpdateDone==1) {
                if (BleManager.connectionState == BluetoothProfile.STATE_CONNECTED) {
                    if (procedureEndDialog != null) {
                        if (procedureEndDialog.getTag() != null) {
                            procedureEndDialog.dismiss();
                            procedureEndDialog = null;
                        }
                    }

                    if (saveLastFirmVerChkResult) {
                        ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                            @Override
                            public void onDismiss() {
                                getActivity().onBackPressed();
                            }
                        }, R.string.update_successfully, true)
                                .show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                    } else {
                        ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                            @Override
                            public void onDismiss() {
                                getActivity().onBackPressed();
                            }
                        }, R.string.update_unsuccessfully, true)
                                .show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                    }

                    UpdateDone = 0;
                } else if (BleManager.connectionState != BluetoothProfile.STATE_CONNECTED) {
                    if (procedureEndDialog != null) {
                        if (procedureEndDialog.getTag() == null && (reconnFailedNotifyTriggerPhase != 2)) {
                            procedureEndDialog.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                        }
                    }

                    switch (reconnFailedNotifyTriggerPhase) {
                        case 1:
                            if (procedureEndDialog != null) {
                                if (procedureEndDialog.getTag() != null) {
                                    procedureEndDialog.dismiss();
                                    procedureEndDialog = null;
                                }
                            }

                            ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                                @Override
                                public void onDismiss() {
                                    bleService.getBleManager().getAdapter().disable();
                                }
                            }, R.string.reset_bt_notification, false)
                                    .show(getActivity().getFragmentManager(), ErrorDialog.TAG);

                            reconnFailedNotifyTriggerPhase = 0;
                            break;
                        case 2:
                            ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                                @Override
                                public void onDismiss() {
                                    getActivity().onBackPressed();
                                }
                            }, R.string.reconnection_fail_notification, false)
                                    .show(getActivity().getFragmentManager(), ErrorDialog.TAG);

                            reconnFailedNotifyTriggerPhase = 0;
                            break;
                        default:
                            break;
                    }
                }
                return;
            } else {
                pauseUpdating = false;
            }

        } else if (pauseUpdating && !startUpdatingFlag && !fileChoosing) {
            if (BleManager.connectionState != BluetoothProfile.STATE_CONNECTED) {
                switch (reconnFailedNotifyTriggerPhase) {
                    case 1: {
                        if (procedureEndDialog != null) {
                            if (procedureEndDialog.getTag() != null) {
                                procedureEndDialog.dismiss();
                                procedureEndDialog = null;
                            }
                        }

                        ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                            @Override
                            public void onDismiss() {
                                bleService.getBleManager().getAdapter().disable();
                            }
                        }, R.string.reset_bt_notification, false)
                                .show(getActivity().getFragmentManager(), ErrorDialog.TAG);

                        reconnFailedNotifyTriggerPhase = 0;
                        break;
                    }
                    case 2: {
                        ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                            @Override
                            public void onDismiss() {
                                getActivity().onBackPressed();
                            }
                        }, R.string.reconnection_fail_notification, false)
                                .show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                    }
                    // Both case 1 and case 2 reach this reset, so the phase always returns to 0
                    // after a notice.
                    reconnFailedNotifyTriggerPhase = 0;
                    break;
                    default:
                        break;
                }
                return;
            } else {
                pauseUpdating = false;
            }

        }

        // Clearing both flags here means the notices above are shown only once after each pause.
        fileChoosing = false;
        pauseUpdating = false;

        // to check the chosen files are still valid or not
        if (!startUpdatingFlag && !(UpdateDone==1) && isServiceDiscover) {
            pgbLoading.setVisibility(View.INVISIBLE);
            cdProgress.setVisibility(View.INVISIBLE);
            progressCdFlag=false;
            // Check the 3-byte UUID first
            if (OTAmode == 3) {
                check3byteUUID();
            }
            // FILE_CHECK_RESULT is overwritten by each checkFile call, so it is read right after
            // every call. Any non-zero result disables START UPDATE and colours the matching
            // button red.
            if (OTAmode == 1 ||OTAmode == 3) {
                checkFile(file, filedata);
                if (FILE_CHECK_RESULT != 0) {
                    // Disable START UPDATE button
                    startButtonSetEnable(false);
                    btnChooseFile.setBackgroundColor(0xFFFF0000);
                } else {
                    btnChooseFile.setBackgroundResource(R.drawable.border);
                }
            } else  if (OTAmode == 2){
                // Mode 2 checks two files, file2 first and then file. If either check fails, START
                // UPDATE is left disabled, because a later passing check does not re-enable it
                // here.
                checkFile(file2, filedata2);
                if (FILE_CHECK_RESULT != 0) {
                    // Disable START UPDATE button
                    startButtonSetEnable(false);
                    btnChooseFile.setBackgroundColor(0xFFFF0000);
                } else {
                    btnChooseFile.setBackgroundResource(R.drawable.border);
                }

                checkFile(file, filedata);
                if (FILE_CHECK_RESULT != 0) {
                    // Disable START UPDATE button
                    startButtonSetEnable(false);
                    btnChooseFile2.setBackgroundColor(0xFFFF0000);
                } else {
                    btnChooseFile2.setBackgroundResource(R.drawable.border);
                }
            }
        }



    }


    @Override
    public void onStart() {
        super.onStart();

        // In connection mode 2, if the HID pairing is not yet connected, onStart returns early.
        // Neither the BLE receiver is registered nor the service bound until a later onStart.
        if(OtaSollavelActivity.CONNECTION_MODE == 2){
            if(!OtaSollavelActivity.pairedHIDModeConnected){
                return;
            }
        }
        OtaSollavelActivity.Log.i(TAG, "[[[[onStart()]]]]");
        OtaSollavelActivity.Log.i(TAG, "OtaSollavelActivity.enterOnce: " + OtaSollavelActivity.enterOnce);
        getActivity().registerReceiver(bleActionsReceiver, BleActionsReceiver.createIntentFilter());
        Intent service = new Intent(getActivity(), BleService.class);
        // Binding with BIND_AUTO_CREATE starts BleService if it is not running. The result arrives
        // through this fragment's ServiceConnection callbacks.
        getActivity().bindService(service, this, Context.BIND_AUTO_CREATE);

    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
