package com.lanratra.ibraceletplus.smartwristband2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ServiceConnection;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.widget.Button;
import com.sollavel.Ble.BleService;
import com.sollavel.Ble.BleServiceListener;
import com.sollavel.CCallBack;
import com.sollavel.CallBack;
import com.sollavel.Dialog.ChooseOTAModeDialog;
import com.sollavel.Dialog.EnableUpdateDialog;
import com.sollavel.Dialog.ErrorDialog;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class OtaSollavelStartUpdate extends Fragment implements BleServiceListener,
        ServiceConnection, EnableUpdateDialog.onClickListener {

    private static final String TAG;
    private final static UUID UUID_OTA;
    private final static UUID UUID_OTA_DATA;
    private final static UUID UUID_OTA_CMD;
    private final static UUID UUID_DATA_ERROR_STATUS;
    private static UUID CHARACTERISTIC_USER_DESCRIPTION;
    private final static UUID UUID_3BYTE;
    private final static UUID UUID_3BYTE_USER_APP_OTA;
    private static final byte[] OTA_DATA;
    private static final byte[] OTA_CMD;
    private static final byte[] USER_APP_OTA;
    private static final byte[] STATUS_1;
    private static final byte[] STATUS_2;

    public static boolean indicateEnabled;
    public static procedureStatus proStatus;
    private static int transmittingStatus;
    public static int OTAmode;

    private BleService bleService;
    private Button btnChooseFile;
    private Button btnChooseFile2;
    private NotificationCompat.Builder builder;
    Thread checkOTAcmdThread;
    public CountDownTimer discoverServiceCountDown;
    private Thread tFlowCheckingThread;

    private boolean isServiceDiscover;
    private boolean hasStatus;

    private boolean onDestroyed;
    private boolean pFSsetted;
    private boolean serviceCheckComplete;
    private boolean ServConnFlag;

    private boolean OTA_EXIST;
    private boolean THREE_BYTE_EXIST;
    private byte[] OTAstatus;
    private List<String> procedureFlowString;

    private boolean CHKPT3_F2_SECOND_CONNECTED;
    private boolean CHKPT11_F2_THIRD_CONNECTED;
    private boolean CHKPT12_F2_APP_END_BIN;
    private boolean CHKPT14_F2_FOURTH_CONNECTED;

    Handler hAutoUpdateProcess;
    private Thread autoUpdateThread;

    ErrorDialog serviceDiscoveryTimeoutDialog;

    @Override
    public void onServiceDiscovered() {
        OtaSollavelActivity.Log.i(TAG, "onServiceDiscovered");

        if (discoverServiceCountDown != null) {
            discoverServiceCountDown.cancel();
            discoverServiceCountDown = null;
        }
        isServiceDiscover = true;
        if (serviceDiscoveryTimeoutDialog != null) serviceDiscoveryTimeoutDialog.dismiss();

        // Marks that services were found and the master-to-slave phase has begun. The service
        // timeout countdown is cancelled above so its dialog cannot appear after discovery has
        // succeeded.
        transmittingStatus = 8;
        proStatus = procedureStatus.ServiceFound;
        updateStatusBar(getActivity(), R.string.master2slave);

        // In automatic mode the file-choice buttons are disabled while the service check runs. The
        // change is posted to the UI thread because this callback may arrive on another thread.
        if (OTAmode == 0)
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    btnChooseFile.setEnabled(false);
                    btnChooseFile2.setEnabled(false);
                }
            });

        /** Wait for the service binding, then look up the OTA and 3-byte services */
        tFlowCheckingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int count = 0;

                // Spins on this background thread in 50 ms steps until ServConnFlag becomes true;
                // there is no upper bound, so if the flag is never set this loop runs forever. An
                // interrupt is caught and logged, and the loop keeps waiting.
                while (!ServConnFlag) {
                    try {
                        OtaSollavelActivity.Log.i(TAG, "Wait to bind service... (" + count + ")");
                        Thread.sleep(50);
                        count++;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                for (int i = 0; i < bleService.getBleManager().getSupportedGattServices().size(); i++) {
                    if (((BluetoothGattService) bleService.getBleManager().getSupportedGattServices().get(i)).getUuid().equals(UUID_OTA)) {
                        OtaSollavelActivity.Log.i(TAG, "OTA service exist, UUID: "
                                + ((BluetoothGattService) bleService.getBleManager().getSupportedGattServices().get(i)).getUuid());
                        OTA_EXIST = true;
                    }
                    if (((BluetoothGattService) bleService.getBleManager().getSupportedGattServices().get(i)).getUuid().equals(UUID_3BYTE)) {
                        OtaSollavelActivity.Log.i(TAG, "3Byte service exist, UUID: "
                                + ((BluetoothGattService) bleService.getBleManager().getSupportedGattServices().get(i)).getUuid());
                        THREE_BYTE_EXIST = true;
                    }
                }

                // Service objects are looked up only for the services found in the scan above. The
                // 3-byte characteristic lookup assumes the UUID_3BYTE service also contains
                // UUID_3BYTE_USER_APP_OTA, so getCharacteristic may return null.
                final BluetoothGattService bleGattOTAService = OTA_EXIST ? bleService.getBleManager().getSupportedGattService(UUID_OTA) : null;
                final BluetoothGattCharacteristic cha3ByteUserOTA = THREE_BYTE_EXIST ? bleService.getBleManager().getSupportedGattService(UUID_3BYTE).getCharacteristic(UUID_3BYTE_USER_APP_OTA) : null;
                if (OTAmode == 0) {
                    OtaSollavelActivity.Log.i(TAG, "OTA_EXIST: " + String.valueOf(OTA_EXIST) + ", THREE_BYTE_EXIST: " + String.valueOf(THREE_BYTE_EXIST));
                    // In automatic mode (OTAmode 0), the services that are present choose the
                    // path. With OTA only, the OTA check runs. With 3-byte only, the 3-byte check
                    // runs. With both, the device's 3-byte value decides, and the user is asked
                    // only when it equals USER_APP_OTA.
                    if (OTA_EXIST && !THREE_BYTE_EXIST) {
                        // checkOTAdata is posted to the main looper because its descriptor-missing
                        // branch shows a dialog.
                        new Handler(getActivity().getBaseContext().getMainLooper()).post(new Runnable() {
                            public void run() {
                                OtaSollavelActivity.Log.i(TAG, "OtaSollavelActivity.disOnce: " + OtaSollavelActivity.disOnce);
                                checkOTAdata(bleGattOTAService);
                            }
                        });
                        // Here autoUpdateThread is started directly. The other branches instead
                        // post it to hAutoUpdateProcess, which runs its run() on that handler's
                        // looper thread, not as a new thread.
                        autoUpdateThread.start();
                    } else if (!OTA_EXIST && THREE_BYTE_EXIST)
                        check3byteUUID();
                    else if (OTA_EXIST && THREE_BYTE_EXIST)
                        bleService.getBleManager().readCharacteristic(cha3ByteUserOTA, new CCallBack() {
                            @Override
                            public void callBack(BluetoothGattCharacteristic characteristic, int state) {
                                if (Arrays.equals(characteristic.getValue(), USER_APP_OTA))
                                    ChooseOTAModeDialog.newInstance(new ChooseOTAModeDialog.onClickListener() {
                                        @Override
                                        public void OTAMode() {
                                            new Handler(getActivity().getBaseContext().getMainLooper()).post(new Runnable() {
                                                public void run() {
                                                    OtaSollavelActivity.Log.i(TAG, "OtaSollavelActivity.disOnce: " + OtaSollavelActivity.disOnce);
                                                    checkOTAdata(bleGattOTAService);
                                                }
                                            });
                                            hAutoUpdateProcess.post(autoUpdateThread);
                                        }

                                        @Override
                                        public void ThreeByteMode() {
                                            check3byteUUID();
                                        }
                                    }).show(getActivity().getFragmentManager(), ChooseOTAModeDialog.TAG);
                                else
                                    check3byteUUID();
                            }
                        });
                } else if (OTAmode == 1 || OTAmode == 2) {
                    new Handler(getActivity().getBaseContext().getMainLooper()).post(new Runnable() {
                        public void run() {
                            OtaSollavelActivity.Log.i(TAG, "OtaSollavelActivity.disOnce: " + OtaSollavelActivity.disOnce);
                            checkOTAdata(bleGattOTAService);
                        }
                    });
                    hAutoUpdateProcess.post(autoUpdateThread);
                } else if (OTAmode == 3)
                    check3byteUUID();
            }
        });
        // The Thread object is posted as a Runnable, so its body runs on hAutoUpdateProcess's
        // looper rather than on a separate thread. This means the ServConnFlag wait blocks that
        // looper.
        hAutoUpdateProcess.post(tFlowCheckingThread);
    }

    /**
     * Verifies that the OTA data characteristic exists and identifies itself by its description
     * descriptor. The 3-byte path is used when the characteristic is absent or the descriptor does
     * not match.
     */
    private void checkOTAdata(BluetoothGattService bleGattOTAService) {
        final BluetoothGattService serviceOTA = bleGattOTAService;
        BluetoothGattCharacteristic characteristicOTAdata = bleGattOTAService
                .getCharacteristic(UUID_OTA_DATA);
        if (characteristicOTAdata != null) {
            if (characteristicOTAdata.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION) != null)
                bleService.getBleManager().readDescriptor(
                        characteristicOTAdata.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION), new CallBack() {
                            @Override
                            public void callBack(BluetoothGattDescriptor descriptor, int state) {
                                if (state == BluetoothGatt.GATT_SUCCESS) {
                                    String strOTAdata = "";
                                    // Builds a hex dump for logging only. Integer.toHexString of a
                                    // negative byte is sign-extended, so for example 0x80 is
                                    // logged as FFFFFF80.
                                    for (int count = 0; count < (descriptor.getValue().length); count++)
                                        strOTAdata += Integer.toHexString(descriptor.getValue()[count]).toUpperCase() + " ";
                                    OtaSollavelActivity.Log.i(TAG, "OTA DATA Descriptor: " + strOTAdata);

                                    // The descriptor must equal OTA_DATA exactly to continue to
                                    // the status check. Any other value falls back to the 3-byte
                                    // path.
                                    if (Arrays.equals(descriptor.getValue(), OTA_DATA))
                                        checkOTAstatus(serviceOTA);
                                    else
                                        check3byteUUID();
                                } else checkOTAdata(serviceOTA);
                            }
                        });
            else {
                OtaSollavelActivity.Log.i(TAG, "descriptor \"OTA_DATA\" not found!!");
                OtaSollavelActivity.Log.i(TAG, "set indicateEnabled: true");
                // A missing user-description descriptor sets indicateEnabled and reports an error
                // dialog instead of continuing the check.
                indicateEnabled = true;
                ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                    @Override
                    public void onDismiss() {

                    }
                }, R.string.descriptor_not_found, true).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
            }

            // The status bar shows slave-to-master as soon as the read is issued, before the
            // callback runs. This is skipped once the fragment is destroyed, because getActivity
            // may then be unavailable.
            if (!onDestroyed) updateStatusBar(getActivity(), R.string.slave2master);
        } else check3byteUUID();
    }

    /**
     * Verifies the OTA command characteristic by its description descriptor, enables indications
     * on it, then either finishes the service check or hands off to the error-status check.
     */
    private void checkOTAcmd(BluetoothGattService bleGattOTAService) {
        final BluetoothGattService serviceOTA = bleGattOTAService;
        final BluetoothGattCharacteristic characteristicOTAcmd = bleGattOTAService
                .getCharacteristic(UUID_OTA_CMD);

        if (characteristicOTAcmd != null) {
            if (characteristicOTAcmd.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION) != null) {
                // OTAmode is set to 1 as soon as the command descriptor exists, before its value
                // is read or matched. A mismatch that falls through to check3byteUUID still leaves
                // the mode at 1.
                OTAmode = 1;
                bleService.getBleManager().readDescriptor(
                        characteristicOTAcmd.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION), new CallBack() {
                            @Override
                            public void callBack(final BluetoothGattDescriptor descriptor, final int status) {
                                OtaSollavelActivity.Log.i(TAG, "checkOTAcmd enable indication status: " + status);

                                if (status == BluetoothGatt.GATT_SUCCESS) {
                                    if (Arrays.equals(descriptor.getValue(), OTA_CMD)) {
                                        String strDescValue = "";
                                        for (int count = 0; count < (descriptor.getValue().length); count++)
                                            strDescValue += Integer.toHexString(descriptor.getValue()[count])
                                                    .toUpperCase() + " ";
                                        OtaSollavelActivity.Log.i(TAG, "OTA CMD Descriptor: " + strDescValue);

                                        // The completion flag is cleared before the indication is
                                        // requested, so the wait loop below cannot pass early on a
                                        // flag left over from an earlier enable.
                                        bleService.getBleManager().resetIndicateEnableCompleteFlag();
                                        checkOTAcmdThread = new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Try to enable the indication up to 10 times
                                                int remax = 10;
                                                // The single & means indicateCharacteristic is
                                                // called on every pass even after remax reaches 0.
                                                // That is harmless only because the call comes
                                                // first: the loop exits once it returns true or
                                                // after 10 failed attempts, about 500 ms of sleeps.
                                                while (!bleService.getBleManager().indicateCharacteristic(characteristicOTAcmd) & remax > 0) {
                                                    remax--;
                                                    try {
                                                        Thread.sleep(50);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                                // This wait has no retry limit. If all 10 enable
                                                // attempts failed and the completion flag is never
                                                // set, this thread polls every 50 ms indefinitely.
                                                while (!(bleService.getBleManager().getIndicateEnalbeCompleteFlag())) {
                                                    OtaSollavelActivity.Log.i(TAG, "Waiting for enable indication");
                                                    try {
                                                        Thread.sleep(50);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                                BluetoothGattCharacteristic errorStatusChar = serviceOTA.getCharacteristic(UUID_DATA_ERROR_STATUS);

                                                OtaSollavelActivity.Log.i(TAG, "errorStatusChar==null: " + (errorStatusChar == null));
                                                // If there is no error-status characteristic, the
                                                // device is taken as ready for a normal transfer. If
                                                // one exists, the flow goes to checkErrorStatus
                                                // instead and serviceCheckComplete is not set here.
                                                if (errorStatusChar == null) {
                                                    proStatus = procedureStatus.Normal;
                                                    updateStatusBar(getActivity(), R.string.master2slave);

                                                    transmittingStatus = -1;

                                                    /** tagging OTA update points */
                                                    if (!hasStatus) {
                                                        OtaSollavelActivity.Log.i(TAG, "(checkOTAcmd)Flow type: OTA_FLOW1");
                                                        builder.setContentTitle(getResources().getText(R.string.notification_title));
                                                        printFlow1ProcedureResult();
                                                        if (!pFSsetted) {
                                                            // The procedure tag list is built only once per
                                                            // fragment (pFSsetted). This keeps reconnections in
                                                            // the same session from resetting checkpoints that
                                                            // were already tagged.
                                                            initialProcedureTagFlow1();
                                                            pFSsetted = true;
                                                        }
                                                    } else {
                                                        OtaSollavelActivity.Log.i(TAG, "Flow type: OTA_FLOW2");
                                                        if (Arrays.equals(OTAstatus, STATUS_1)) {
                                                            builder.setContentTitle(getResources().getText(R.string.notification_title) + " - Lib");
                                                        } else if (Arrays.equals(OTAstatus, STATUS_2)) {
                                                            builder.setContentTitle(getResources().getText(R.string.notification_title) + " - App");
                                                        }
                                                        if (!pFSsetted) {
                                                            initialProcedureTagFlow2();
                                                            pFSsetted = true;
                                                        }
                                                        if (Arrays.equals(OTAstatus, STATUS_1)) {
                                                            CHKPT3_F2_SECOND_CONNECTED = true;
                                                            // procedureFlowString indexes are zero-based
                                                            // checkpoint positions: 2 is checkpoint 3, 10 is
                                                            // checkpoint 11, and 13 is checkpoint 14. This
                                                            // matches the CHKPTn flag being set on each branch.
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
                                                    getActivity().invalidateOptionsMenu();

                                                    serviceCheckComplete = true; //check end
                                                } else {
                                                    checkErrorStatus(serviceOTA);
                                                }
                                            }
                                        });
                                        checkOTAcmdThread.start();
                                    } else
                                        check3byteUUID();
                                } else checkOTAcmd(serviceOTA);
                            }
                        });
            } else {
                OtaSollavelActivity.Log.i(TAG, "descriptor \"OTA_CMD\" not found!!");
                OtaSollavelActivity.Log.i(TAG, "set indicateEnabled: true");
                indicateEnabled = true;
                ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                    @Override
                    public void onDismiss() {

                    }
                }, R.string.descriptor_not_found, true).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
            }

            // Unlike checkOTAdata, this update is not guarded by onDestroyed.
            updateStatusBar(getActivity(), R.string.slave2master);
        } else check3byteUUID();
    }
}
