package com.lanratra.ibraceletplus.smartwristband2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.sollavel.Ble.BleService;
import com.sollavel.Ble.BleServiceListener;
import com.sollavel.Dialog.EnableUpdateDialog;
import com.sollavel.Utils;
import com.sollavel.Uuid;
import com.sollavel.UuidManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 執行更新動作DFU
 */
public class OtaSollavelStartUpdate extends Fragment implements BleServiceListener, ServiceConnection, EnableUpdateDialog.onClickListener {
    private final static String TAG;

    public static int OTAmode; // 1, 2: OTA   3: 3-byte
    public static byte[] otaWriteMatchingData_Controller;
    public static int otaDataIndex_Controller;

    public static int otaDataIndex_Host;
    private byte[] otaWriteMatchingData_Host;

    private Button btnCancel;
    private boolean closeGattConnectionFlag;
    private boolean continueOnDisconnectedProcedure;
    private BluetoothGattCharacteristic cmdChar;
    private int currentBlock;
    private String CodeType;
    private Thread connectionTimeoutCountDown;
    private List<byte[]> startAddress;
    private Timer timer;
    private TimerTask timerTask;
    private int[] startHead;
    private int head;
    private byte[] updateData;
    private int[] updateCount;
    private long blockSize;
    private int counter_7Bytes;
    private int counter_3Bytes;
    private int threeByteBinSize;
    public CountDownTimer discoverServiceCountDown;
    public CountDownTimer firstScanAndReconnect;
    public CountDownTimer secondScanAndReconnect;
    Handler fstConnHandler;
    private boolean ServConnFlag;
    private boolean onDestroyed;
    private boolean progressCdFlag;
    private int FILE_CHECK_RESULT;
    Handler hTimeoutChecker;
    Handler hBleSwitchChecker;

    public static TextView tvStatusBar;
    private static ProgressDialog progressDialog;

    private static final byte[] HEAD_END;

    private ProgressBar pgbLoading;
    private TextView cdProgress;
    private Button btnStartUpdate;
    private boolean startUpdatingFlag;

    private TextView tvService;
    private TextView tvResp;
    private TextView tvWrite;
    private TextView tvError;
    private TextView tvPercent;
    private ProgressBar pgbProgress;
    private Button btnChooseFile, btnChooseFile2;
    private BleService bleService;

    private String deviceAddress; // 硬體 ID

    private void check3byteUUID() {
        final Uuid uuid = new UuidManager(getActivity()).get();

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvService.setText("Service ID:" + uuid.getUUID_UPDATE_CODE_SERVICE().toString().split("-")[0].substring(4) /*UUID for 3-byte codes*/);
                    tvResp.setText("Resp. Char. ID:" + uuid.getUUID_RESP_INDICATION_CHARACTERISTIC().toString().split("-")[0].substring(4) /*UUID for 3-byte codes*/);
                    tvWrite.setText("Write Code Char. ID:" + uuid.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC().toString().split("-")[0].substring(4) /*UUID for 3-byte codes*/);
                    pgbLoading.setVisibility(View.INVISIBLE);
                    cdProgress.setVisibility(View.INVISIBLE);
                    progressCdFlag = false;
                }
            });
        }

        BluetoothGattService updateCodeService = null;
        BluetoothGattCharacteristic respChar = null;
        BluetoothGattCharacteristic writeChar = null;

        for (int i = 0; i < bleService.getBleManager().getSupportedGattServices().size(); i++) {
            if (bleService.getBleManager().getSupportedGattServices().get(i).getUuid().equals(uuid.getUUID_UPDATE_CODE_SERVICE())) {
                updateCodeService = bleService.getBleManager().getSupportedGattServices().get(i);
                break;
            }
        }

        if (updateCodeService == null) {
            tvStatusBar.setText(R.string.service_error_uuid);
            startButtonSetEnable(false);
            return;
        }

        // respChar
        for (int i = 0; i < updateCodeService.getCharacteristics().size(); i++) {
            if (updateCodeService.getCharacteristics().get(i).getUuid().equals(uuid.getUUID_RESP_INDICATION_CHARACTERISTIC())) {
                respChar = updateCodeService.getCharacteristics().get(i);
                break;
            }
        }

        if (respChar == null) {
            tvStatusBar.setText(R.string.resp_error_uuid);
            startButtonSetEnable(false);
            return;
        }

        OtaSollavelActivity.Log.i(TAG, "respChar: " + respChar.getUuid().toString());

        // The properties must equal NOTIFY exactly, so a characteristic that also has other
        // property bits is rejected.
        if (respChar.getProperties() != BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
            tvStatusBar.setText(R.string.resp_error_property);
            startButtonSetEnable(false);
            return;
        }

        // writeChar
        for (int i = 0; i < updateCodeService.getCharacteristics().size(); i++) {
            if (updateCodeService.getCharacteristics().get(i).getUuid().equals(uuid.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC())) {
                writeChar = updateCodeService.getCharacteristics().get(i);
                break;
            }
        }

        if (writeChar == null) {
            tvStatusBar.setText(R.string.write_error_uuid);
            startButtonSetEnable(false);
            return;
        }

        OtaSollavelActivity.Log.i(TAG, "writeChar: " + writeChar.getUuid().toString());

        // As with respChar, a write characteristic with any extra property bit besides
        // write-without-response fails this check.
        if (writeChar.getProperties() != BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) {
            tvStatusBar.setText(R.string.write_error_property);
            startButtonSetEnable(false);
            return;
        }

        // getActivity() is not null-checked here, unlike the UI update above, so the fragment must
        // still be attached at this point.
        Handler f = new Handler(getActivity().getBaseContext().getMainLooper());
        f.post(new Runnable() {
            @Override
            public void run() {
                OtaSollavelActivity.Log.i(TAG, "[6]btnChooseFile.setEnabled(true)");
                tvStatusBar.setText("");

                btnChooseFile.setEnabled(true);
            }
        });

        // default: 3-byte mode
        OTAmode = 3;
        f.post(new Runnable() {
            @Override
            public void run() {
                ThreeByteAction();
                autoUpdate();
            }
        });

    }

    // check file format
    private void checkFile(File f, byte[] file) {
        OtaSollavelActivity.Log.i(TAG, "Check file");

        if (file == null || file.length <= 0)
            return;

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvError.setText("");
                    pgbProgress.setProgress(0);
                    tvPercent.setText("0%");
                    progressDialog.setProgress(0);
                }
            });
        } else {
            OtaSollavelActivity.Log.i(TAG, "getActivity() is null");
        }

        // The 3-byte address size depends on the payload after the 4-byte header: more than 4096
        // bytes selects 4, otherwise 2.
        if (file.length - 4 > 0x1000)
            threeByteBinSize = 4;
        else
            threeByteBinSize = 2;

        otaWriteMatchingData_Host = null;
        otaWriteMatchingData_Host = new byte[file.length];
        otaDataIndex_Host = 0;

        otaWriteMatchingData_Controller = null;
        otaWriteMatchingData_Controller = new byte[file.length];
        otaDataIndex_Controller = 0;

        String[] filehead = f.getName().toLowerCase().split("_");

        // In 3-byte mode the file name prefix before the first underscore must be "os" or "app",
        // and that prefix decides which type codes are accepted.
        if (OTAmode == 3) { // 3-byte
            if (filehead[0].toLowerCase().equals("os") || filehead[0].toLowerCase().equals("app")) {
                // Bytes 1..2 are a big-endian code length that excludes the 4-byte header, so 0x01
                // 0x00 declares 256 bytes; formatting with %02x keeps negative bytes unsigned.
                int codeSize = Integer.parseInt(String.format("%02x", file[1]) + String.format("%02x", file[2]), 16);
                // The first byte is widened to an 8-character bit string so it can be compared
                // with the fixed type patterns; 0x05 becomes "101" and is then padded to
                // "00000101".
                String codeType = Integer.toBinaryString(Integer.parseInt(String.format("%02x", file[0]), 16));
                int bitLength = 8 - codeType.length();

                if (bitLength > 0) {
                    for (int i = 0; i < bitLength; i++) {
                        codeType = "0" + codeType;
                    }
                }


                OtaSollavelActivity.Log.i(TAG, "filehead[0].equals(OS_HEAD): " + filehead[0].equals("os"));
                if (filehead[0].equals("os")) {
                    if (codeType.equals("00000000")) {
                        CodeType = "00000000";
                    } else if (codeType.equals("00000100")) {
                        CodeType = "00000100";
                    } else {
                        // An unknown type only shows an error here, so CodeType keeps its previous
                        // value and the check goes on.
                        tvError.setText(R.string.error_code_type);
                    }
                    btnStartUpdate.setText(R.string.start_update_os_code);
                } else if (filehead[0].equals("app")) {
                    if (codeType.equals("00000001")) {
                        CodeType = "00000001";
                    } else if (codeType.equals("00000101")) {
                        CodeType = "00000101";
                    } else {
                        tvError.setText(R.string.error_code_type);
                    }
                    btnStartUpdate.setText(R.string.start_update_ap_code);
                } else {
                    tvError.setText(R.string.error_code_type);
                }
                OtaSollavelActivity.Log.i(TAG, "code type: " + CodeType);

                // The declared length is compared with the file size on disk rather than the
                // array, so a short read in read() does not change this result.
                if (codeSize != f.length() - 4) { // size declared in bytes 1-2 differs from the actual size
                    tvError.setText(R.string.error_code_size);
                }

                counter_3Bytes = 1;
                counter_7Bytes = 1;
                head = 4;
                // Both counters start at 1 and head starts at 4, so sending begins right after the
                // header.
                updateData = new byte[16]; // three-byte is always 16

                pgbProgress.setMax(file.length);
                progressDialog.setMax(file.length);
            } else {
                tvError.setText(R.string.error_device_file_incorrect);
                // FILE_CHECK_RESULT is set to 1 for a name mismatch and 2 for a bad header, and to
                // 0 only on the OTA success path; a 3-byte success leaves it unchanged.
                FILE_CHECK_RESULT = 1;
                return;
            }
        }
        if (OTAmode == 1 || OTAmode == 2) {
            if (!filehead[0].toLowerCase().equals("ota")) {
                tvError.setText(R.string.error_device_file_incorrect); // 裝置與韌體不相符
                FILE_CHECK_RESULT = 1;
                return;
            }
            // Bytes 16..19 hold the block count as a big-endian unsigned 32-bit value; the
            // hex-string join keeps each byte unsigned, so 00 00 00 02 gives 2.
            blockSize = Long.parseLong(String.format("%02x", file[16]) + String.format("%02x", file[17]) + String.format("%02x", file[18]) + String.format("%02x", file[19]), 16);
            OtaSollavelActivity.Log.i(TAG, "blockSize " + blockSize);

            // The header is 20 bytes, then blockSize 8-byte table entries, then HEAD_END; e.g.
            // blockSize 3 puts HEAD_END at 20 + 24 = 44. The int cast can wrap for a huge
            // blockSize, which the startData > 0 test below rejects.
            int startData = 20 + (int) blockSize * 8;

            // Only startData is checked against the file length, so reading the 8 bytes of
            // HEAD_END at startData..startData+7 can still run past the end of a file shorter than
            // startData + 8.
            if (file.length > startData && startData > 0) {
                // HEAD_END follows the block table.
                byte[] headEnd = new byte[]{
                        file[startData], file[startData + 1],
                        file[startData + 2], file[startData + 3],
                        file[startData + 4], file[startData + 5],
                        file[startData + 6], file[startData + 7]};

                if (Arrays.equals(headEnd, HEAD_END)) {
                    startAddress = new ArrayList<byte[]>();
                    startHead = new int[(int) blockSize];
                    updateCount = new int[(int) blockSize];
                    // The first entry's start address sits 2 bytes past the table start at 20, so
                    // reading begins at 22, and each entry then advances 8 bytes.
                    int nextData = 22;

                    for (int i = 0; i < blockSize; i++) {
                        startAddress.add(new byte[]{file[nextData], file[nextData + 1], file[nextData + 2]});
                        // Each table entry's second 3 bytes are an inclusive end address, so the
                        // block length is end - start + 1, split into 16-byte packets; e.g. start
                        // 0x000000 and end 0x0000FF give 256 / 16 = 16 writes.
                        updateCount[i] = (Integer.parseInt(String.format("%02x", file[nextData + 3]) + String.format("%02x", file[nextData + 4]) + String.format("%02x", file[nextData + 5]), 16) - Integer.parseInt(String.format("%02x", file[nextData]) + String.format("%02x", file[nextData + 1]) + String.format("%02x", file[nextData + 2]), 16) + 1) / 16;
                        // Block addresses are offsets into the payload, which begins after the
                        // 8-byte HEAD_END, so the file offset is address + startData + 8; with
                        // blockSize 2, startData is 36 and address 0x10 maps to file offset 60.
                        startHead[i] = Integer.parseInt(String.format("%02x", file[nextData]) + String.format("%02x", file[nextData + 1]) + String.format("%02x", file[nextData + 2]), 16) + startData + 8;
                        OtaSollavelActivity.Log.i(TAG, "startAddress " + Utils.byteArray2String(new byte[]{file[nextData], file[nextData + 1], file[nextData + 2]}) + " startHead " + startHead[i] + " updateCount " + updateCount[i]);
                        nextData += 8;
                    }

                    int totalCount = 0;
                    for (int i = 0; i < updateCount.length; i++) {
                        totalCount += updateCount[i];
                    }

                    currentBlock = 0;

                    updateData = new byte[16]; // always 16

                    // The progress maximum counts every data packet plus two steps per block and
                    // four more steps, so it matches the number of progress ticks sent during the
                    // OTA transfer.
                    pgbProgress.setMax(totalCount + (int) blockSize * 2 + 4);
                    progressDialog.setMax(totalCount + (int) blockSize * 2 + 4);
                } else {
                    tvError.setText(R.string.error_no_header); // 韌體格式錯誤
                    FILE_CHECK_RESULT = 2;
                    return;
                }
            } else {
                tvError.setText(R.string.error_no_header); // 韌體格式錯誤
                FILE_CHECK_RESULT = 2;
                return;
            }
            FILE_CHECK_RESULT = 0;
        }
    }

    // Code to manage Service lifecycle.
    @Override
    public void onServiceConnected(final ComponentName componentName, IBinder service) {
        // In HID mode the service stays unused until the paired HID connection is up, so
        // ServConnFlag stays false.
        if (OtaSollavelActivity.CONNECTION_MODE == 2 /* HID mode */ && !OtaSollavelActivity.pairedHIDModeConnected) {
            return;
        }
        ServConnFlag = true;
        OtaSollavelActivity.Log.i(TAG, "[[[[onServiceConnected()]]]]");
        OtaSollavelActivity.Log.i(TAG, "Bind bleService and initialize Adapter.");
        bleService = ((BleService.LocalBinder) service).getService();
        bleService.setServiceListener(this); // 設定監聽器
        bleService.getBleManager().setActivity(getActivity());
        if (!bleService.getBleManager().initialize(getActivity().getBaseContext())) {
            OtaSollavelActivity.Log.i(TAG, "Unable to initialize Bluetooth");
            return;
        }

        // 連線超時偵測
        if (OtaSollavelActivity.sharedPref.getInt(getString(R.string.setting_modified), 0) == 0) {
            final Thread mthread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Message m_Msg = new Message();
                    m_Msg.what = 1;
                    hTimeoutChecker.sendMessage(m_Msg);
                }
            });
            connectionTimeoutCountDown = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(10000);
                        // After 10 s, if there is still no connection and the fragment is alive,
                        // the helper thread sends message 1 to hTimeoutChecker on its looper;
                        // interrupting this thread during the sleep cancels the check.
                        if (bleService.getBleManager().getState() != BluetoothGatt.STATE_CONNECTED) { // 10秒後仍舊未連線
                            if (!onDestroyed) {
                                mthread.start();
                            } else /*if onDestroyed*/ {
                                OtaSollavelActivity.Log.i(TAG, "UpdatedFragment has destroyed.");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            connectionTimeoutCountDown.start();
        }

        OtaSollavelActivity.Log.i(TAG, "Start to initialize GATT and connect device.");

        if (!continueOnDisconnectedProcedure) {
            Handler f = new Handler(getActivity().getBaseContext().getMainLooper());
            f.post(new Runnable() {
                @Override
                public void run() {
                    bleService.getBleManager().connect(getActivity().getBaseContext(), deviceAddress);
                    // The GATT cache is cleared right after connect so services found on an
                    // earlier connection are not reused after a firmware change.
                    boolean bRet = bleService.getBleManager().refreshDeviceCache(bleService.getBleManager().getGatt()); // 清除暫存 (getGatt硬體裝置在上次連線時的快取)
                    OtaSollavelActivity.Log.i(TAG, "Refresh device cache: " + bRet);
                }
            });
        } else {
            // After an earlier disconnect during the procedure, reconnection goes through the
            // scan-and-reconnect path with its countdown instead of a direct connect.
            firstReConnectionGo(deviceAddress);
            firstScanAndReconnect.start();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        bleService = null;
    }

    @Override
    public void onEnableUpdate() {
        startUpdatingFlag = true;
        btnChooseFile.setEnabled(false);
        btnChooseFile2.setEnabled(false);
        btnCancel.setVisibility(View.INVISIBLE);

        // The flag is set before the start request goes out, so the disconnect that follows is
        // treated as expected.
        closeGattConnectionFlag = true;

        cmdChar.setValue(Utils.Request_Update_Start());
        startButtonSetEnable(false);
        bleService.getBleManager().writeCharacteristic(cmdChar);
        tvStatusBar.setText(R.string.master2slave);
    }


    private byte[] read(File f) {
        OtaSollavelActivity.Log.i(TAG, "File size: " + f.length());
        byte[] data = new byte[(int) f.length()];
        InputStream is = null;

        try {
            try {
                is = new BufferedInputStream(new FileInputStream(f));

                // The loop ends only when the array is full, so it never exits if the stream hits
                // end of file early, because read returns -1 and nothing is added.
                for (int totalBytesRead = 0; totalBytesRead < data.length; ) {
                    int numBytesRead = is.read(data, totalBytesRead, data.length - totalBytesRead);
                    if (numBytesRead > 0) {
                        totalBytesRead += numBytesRead;
                    }
                }
                OtaSollavelActivity.Log.i(TAG, "Num bytes read: " + data.length);
            } finally {
                OtaSollavelActivity.Log.i(TAG, "Closing input stream.");
                if (is != null) {
                    is.close();
                }
            }
        } catch (FileNotFoundException e) {
            OtaSollavelActivity.Log.i(TAG, "File not found.");
        } catch (IOException e) {
            OtaSollavelActivity.Log.i(TAG, e.toString());
        }
        // When opening or reading fails, the array is still returned, sized to the file and
        // zero-filled where nothing was read.
        return data;
    }

    /**
     * All handler callbacks, countdowns, the timeout thread and the timer are stopped so none of
     * them runs against a destroyed fragment.
     */
    private void onDestroyRemovingAllThread() {
        hTimeoutChecker.removeCallbacksAndMessages(null);
        hBleSwitchChecker.removeCallbacksAndMessages(null);
        fstConnHandler.removeCallbacksAndMessages(null);

        if (firstScanAndReconnect != null) {
            firstScanAndReconnect.cancel();
            firstScanAndReconnect = null;
        }

        if (secondScanAndReconnect != null) {
            secondScanAndReconnect.cancel();
            secondScanAndReconnect = null;
        }

        if (discoverServiceCountDown != null) {
            discoverServiceCountDown.cancel();
            discoverServiceCountDown = null;
        }

        if (connectionTimeoutCountDown != null) {
            connectionTimeoutCountDown.interrupt();
            connectionTimeoutCountDown = null;
        }

        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * The handlers and the timer keep running on connect; only the reconnect and timeout watchers
     * are stopped.
     */
    private void onConnectedRemovingThreads() {
        if (firstScanAndReconnect != null) {
            firstScanAndReconnect.cancel();
            firstScanAndReconnect = null;
        }

        if (secondScanAndReconnect != null) {
            secondScanAndReconnect.cancel();
            secondScanAndReconnect = null;
        }

        if (discoverServiceCountDown != null) {
            discoverServiceCountDown.cancel();
            discoverServiceCountDown = null;
        }

        if (connectionTimeoutCountDown != null) {
            connectionTimeoutCountDown.interrupt();
            connectionTimeoutCountDown = null;
        }
    }

    /**
     * Being static, this works through the shared tvStatusBar, so it needs a fragment view that
     * has already been created.
     */
    public static void updateStatusBar(Activity act, int id) {
        final String newStatus = (String) act.getResources().getText(id);

        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvStatusBar.setText(newStatus + "\n" + getTransmittingStatus()); // 顯示在全域狀態顯示列上
            }
        });
    }

    private void endTag() {
        OtaSollavelActivity.Log.i(TAG, "***************************************" +
                "\n*****$$$$$$$****$$***$$****$$$$$*******" +
                "\n*****$$*********$$$**$$****$$**$$$*****" +
                "\n*****$$$$$$$****$$*$*$$****$$***$$*****" +
                "\n*****$$*********$$**$$$****$$**$$$*****" +
                "\n*****$$$$$$$****$$***$$****$$$$$*******" +
                "\n***************************************\n");
    }
}
