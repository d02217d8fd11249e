/*
 * Lists Bluetooth LE devices so the user can pick one to update, showing bonded devices together
 * with the results of a timed scan, and drives log recording and a speed-mode preference from the
 * options menu. onCreate starts the log service, rotates the log files and obtains the Bluetooth
 * adapter through initializeLogFile. Only when that succeeds does it bind the scan callback
 * service, and that connection builds the static scanner and the list adapter. The scan button
 * wired in onResume then fills the list, while a broadcast receiver tracks ACL connect and
 * disconnect events. Choosing an item records the device and connection mode in static fields,
 * resets stored flags and opens the update screen, and static helpers expose the scanned devices
 * to other classes.
 */
package com.sollavel.Fragment;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sollavel.Adapter.BleDevicesAdapter;
import com.sollavel.Ble.BleDevicesScanner;
import com.sollavel.Ble.BleScanCallback;
import com.sollavel.Ble.BleUtils;
import com.sollavel.Dialog.EnableBluetoothDialog;
import com.sollavel.Dialog.ErrorDialog;
import com.sollavel.Log.BleLogMonitor;
import com.lanratra.ibraceletplus.smartwristband2.OtaSollavelActivity;
import com.sollavel.UpdateActivity;
import com.lanratra.ibraceletplus.smartwristband2.OtaSollavelStartUpdate;
import com.lanratra.ibraceletplus.smartwristband2.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Implements the enable-Bluetooth dialog callbacks so onResume can pass itself to that dialog:
 * onEnableBluetooth turns the radio on and rebinds the scanner, and onCancel closes the host
 * activity.
 */
public class BleDevicesList extends ListFragment implements EnableBluetoothDialog.onClickListener {
    private static final String TAG = "BleDevicesList";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private boolean connectionModeCheckingSkipper = false;
    /**
     * Set when a list item is chosen and cleared in onResume; while it is set, the scan timer's
     * onFinish does not stop the scanner.
     */
    private boolean enteredUpdate = false;

    /**
     * Connection mode shared through the static field below: onListItemClick resets it to UNKNOWN
     * and sets NORMAL for an unbonded device, and the broadcast receiver may later set PAIRED_HID.
     */
    public static final int NORMAL_CONNECTION_MODE = 0;
    public static final int PAIRED_HID_CONNECTION_MODE = 2;
    public static final int PAIRED_CONNECTION_MODE = 1;
    public static final int UNKNOWN_CONNECTION_MODE = -1;
    public static int CONNECTION_MODE = UNKNOWN_CONNECTION_MODE;

    /**
     * Passed to the scanner through setScanPeriod once the scan service connects.
     */
    private static final long SCAN_PERIOD = 500;
    /**
     * Length in milliseconds of each scan started from the button; the countdown ends the scan
     * when it elapses.
     */
    public static final long scanTime = 14000;
    private BluetoothAdapter bluetoothAdapter;
    private BleDevicesAdapter leDeviceListAdapter;
    private TextView devicesnumber;
    /**
     * Static so other classes can reach them; scanner is assigned only when the scan callback
     * service connects, so it is null before that.
     */
    public static BleDevicesScanner scanner;
    public static BleScanCallback bleScanCallback;
    private Button scanButton;

    private ImageView statusImgView;

    private MenuItem logRecordingOpen;
    private MenuItem logRecordingClose;
    private MenuItem showSpeedMode;
    private MenuItem slowUpdateMode;
    private MenuItem fastUpdateMode;

    /**
     * logClosed is set by the stop-recording menu item and cleared by the start item;
     * onListItemClick starts a new recording only while it is false.
     */
    public static boolean logClosed = false;
    /**
     * Set true on every ACL connect broadcast and false on every ACL disconnect, whichever device
     * it concerns.
     */
    public static boolean pairedHIDModeConnected = false;

    public static boolean isPaired = false;
    /**
     * Last device chosen in the list; pairedDevices holds the bonded set read each time a scan
     * starts.
     */
    public static BluetoothDevice bleDevice;
    public static Set<BluetoothDevice> pairedDevices;

    private ServiceConnection scanCallbackServiceConnection;
    private CountDownTimer scanCountDown;
    /**
     * Set in onDetach so the reset-Bluetooth timer does not start its success thread after the
     * fragment has left its activity.
     */
    private boolean onDetached = false;

    /**
     * Devices reported during scanning, each added once; read and reset through the static helpers
     * below, so it outlives any single fragment instance.
     */
    private static List<BluetoothDevice> reconnectedDeviceList = new ArrayList<BluetoothDevice>();
    private static BleLogMonitor ble = new BleLogMonitor();

    /**
     * Bound to the looper of the thread that constructs the fragment; message 1 comes from the
     * reset-Bluetooth thread and shows the success dialog, and other codes are ignored.
     */
    Handler mHandler = new Handler() { // Update UI in main thread.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    ErrorDialog.newInstance(new ErrorDialog.onClickListener() { // To show that bluetooth resetting is success.
                        public void onDismiss() {
                        }
                    }, R.string.dialog_reset_bluetooth_successfully, true).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public static BleDevicesList newInstance() {
        BleDevicesList fragment = new BleDevicesList();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OtaSollavelActivity.Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Starts the log monitor service on every creation; the stop item in the options menu is
        // the only place in this class that stops it.
        Intent intent = new Intent(getActivity(), BleLogMonitor.class);
        getActivity().getBaseContext().startService(intent); //AUTO-start logcat recording.

//      Delete the oldest log if there are 10 or more logs, then start the new log file.
        initializeLogFile(OtaSollavelActivity.namingAllLog);
        OtaSollavelActivity.Log.i(TAG, "start log-recording, app version: " + getResources().getText(R.string.dialog_version));
//      Register broadcast receiver(Bluetooth):
//      Show bond state on UI logs.
        IntentFilter filterConn = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter filterPrep = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        IntentFilter filterDisc = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // One receiver is registered for three filters and unregistered once in onDetach.
        getActivity().registerReceiver(mReceiver, filterConn);
        getActivity().registerReceiver(mReceiver, filterPrep);
        getActivity().registerReceiver(mReceiver, filterDisc);

        // initializeLogFile leaves bluetoothAdapter null after showing an error dialog when BLE or
        // Bluetooth is missing; in that case no scan service is bound and onResume also returns
        // early.
        if (bluetoothAdapter == null) {
            return;
        }
        initializeScanner();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ota_fragment_ble_device_list, container, false);
        scanButton = (Button) view.findViewById(R.id.scan);
        statusImgView = (ImageView) view.findViewById(R.id.status);
        // The advertising animation stays hidden until a scan starts.
        statusImgView.setVisibility(View.INVISIBLE);
        devicesnumber = (TextView) view.findViewById(R.id.device_number);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
//==========Double check if bluetooth is still enabled, if not, ask to enable it ==========
        enteredUpdate = false;
        // Without an adapter the scan button never gets a listener, so scanning stays unavailable.
        if (bluetoothAdapter == null) {
            return;
        } else {
            OtaSollavelActivity.Log.i(TAG, "showSpeedMode!=null: " + (showSpeedMode != null));
            if (showSpeedMode != null) {
                // The speed value defaults to 1 when unset; 0 shows the slow icon and offers only
                // the fast option, and any other value does the reverse. The menu items are null
                // until onCreateOptionsMenu has run, hence the guard.
                if (OtaSollavelActivity.sharedPref.getInt(getString(R.string.speed_mode), 1) == 0) {
                    showSpeedMode.setIcon(R.drawable.slow_icon_100);
                    slowUpdateMode.setVisible(false);
                    fastUpdateMode.setVisible(true);
                } else {
                    showSpeedMode.setIcon(R.drawable.fast_icon_100);
                    slowUpdateMode.setVisible(true);
                    fastUpdateMode.setVisible(false);
                }
            }
            //       Log the last connected device.
            String macAddress = OtaSollavelStartUpdate.getTheDeviceAddrWhichHadConnected();
            // An empty address means no device has connected yet, so nothing is logged.
            if (!macAddress.equals("")) {
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(macAddress); // Get the same device by the return address.
                if (device != null) {
                    OtaSollavelActivity.Log.i(TAG, "The address of last connected device: " + device.getAddress());
                    OtaSollavelActivity.Log.i(TAG, "Bond state: " + device.getBondState());
                } else {
                    OtaSollavelActivity.Log.i(TAG, "The address of last connected device: not yet connected");
                }
            }
        }

        // Asks to enable Bluetooth when the radio is off and no fragment with the dialog's tag is
        // found in this fragment's manager.
        if (!bluetoothAdapter.isEnabled() && getFragmentManager().findFragmentByTag(EnableBluetoothDialog.TAG) == null) {
            EnableBluetoothDialog.newInstance(this).show(getActivity().getFragmentManager(), EnableBluetoothDialog.TAG);
        }
//==========================================================================================
        int[] imgid = new int[]{R.drawable.advertising_v02_state1, R.drawable.advertising_v02_state2, R.drawable.advertising_v02_state3};
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // A sample size of 4 decodes each frame at a quarter of its width and height, one
        // sixteenth of the pixels, which keeps the three animation frames small.
        opt.inSampleSize = 4;
        Bitmap preloadState1 = BitmapFactory.decodeResource(this.getResources(), imgid[0], opt);
        Bitmap preloadState2 = BitmapFactory.decodeResource(this.getResources(), imgid[1], opt);
        Bitmap preloadState3 = BitmapFactory.decodeResource(this.getResources(), imgid[2], opt);
        final Drawable[] drawables = {new BitmapDrawable(Resources.getSystem(), preloadState1),
                new BitmapDrawable(Resources.getSystem(), preloadState2), new BitmapDrawable(Resources.getSystem(), preloadState3)};
        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The button toggles: while scanning it cancels the countdown, stops the scanner
                // and hides the animation; otherwise it starts a fresh scan.
                if (scanner.getScanningState()) {
                    if (scanCountDown != null) {
                        scanCountDown.cancel();
                        scanCountDown = null;
                    }
                    scanner.stop();
                    scanButton.setText("Scan");
                    statusImgView.setVisibility(View.INVISIBLE);
                    List<BluetoothDevice> bleDevices = leDeviceListAdapter.returnDevices();
                    for (BluetoothDevice device : bleDevices) {
                        BluetoothDevice de = bluetoothAdapter.getRemoteDevice(device.getAddress());
                    }
                } else {
                    // A new scan starts from an empty list and then adds every bonded device with
                    // an RSSI of 0, so paired devices appear before any scan result arrives.
                    leDeviceListAdapter.clear();
                    leDeviceListAdapter.notifyDataSetChanged();
                    pairedDevices = bluetoothAdapter.getBondedDevices();

                    if (pairedDevices.size() > 0) {
                        for (BluetoothDevice pairedDevice : pairedDevices) {
                            leDeviceListAdapter.addDevice(pairedDevice, 0, pairedDevice.getName());
                            BluetoothDevice hiddenDevice = bluetoothAdapter.getRemoteDevice(pairedDevice.getAddress());
                            OtaSollavelActivity.Log.i(TAG, "Name: " + hiddenDevice.getName() + ", Address: " + hiddenDevice.getAddress());
                        }
                    }


                    // At this point the count covers only bonded devices; the scan listener
                    // updates it as results arrive.
                    devicesnumber.setText(getListAdapter().getCount() + " devices");
                    scanner.start();
                    scanButton.setText("Stop");
                    statusImgView.setVisibility(View.VISIBLE);
                    // Ticks every 200 ms for 14 s, about 70 ticks. The counter runs 1, 2, 0, 1 and
                    // so on, so the first frame shown is the second image, after which the three
                    // frames cycle.
                    scanCountDown = new CountDownTimer(scanTime, 200) {
                        int i = 0;
                        public void onTick(long millisUntilFinished) {
                            i++;
                            if (i > 2) {
                                i = 0;
                            }
                            // Ticks can arrive after the view has been destroyed, so the image is
                            // changed only while a view exists.
                            if (getView() != null) {
                                statusImgView.setImageDrawable(drawables[i]);
                            }
                        }

                        public void onFinish() {
                            // If a device was chosen in the meantime, the scanner is left as it
                            // is; the button text and the animation are reset in either case.
                            if (!enteredUpdate) {
                                if (scanner != null) {
                                    scanner.stop();
                                }
                            }
                            scanButton.setText("Scan");
                            statusImgView.setVisibility(View.INVISIBLE);
                        }
                    };
                    scanCountDown.start();
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops scanning whenever the fragment leaves the foreground; scanner is null until the
        // scan service has connected.
        if (scanner != null) {
            scanner.stop();
        }
    }

    @Override
    public void onDetach() {
        OtaSollavelActivity.Log.i(TAG, "onDetach()");
        super.onDetach();
        // Undoes the registrations made in onCreate and initializeScanner; the service is unbound
        // only if a connection object was created.
        getActivity().unregisterReceiver(mReceiver);
        if (scanCallbackServiceConnection != null) {
            getActivity().unbindService(scanCallbackServiceConnection);
        }
        onDetached = true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
        // Keeps references to the speed items so that onResume and the selection handler can
        // update them.
        showSpeedMode = menu.findItem(R.id.speed_mode);
        slowUpdateMode = menu.findItem(R.id.slow_updating);
        fastUpdateMode = menu.findItem(R.id.fast_updating);
        if (OtaSollavelActivity.sharedPref.getInt(getString(R.string.speed_mode), 1) == 0) {
            showSpeedMode.setIcon(R.drawable.slow_icon_100);
            slowUpdateMode.setVisible(false);
            fastUpdateMode.setVisible(true);
        } else {
            showSpeedMode.setIcon(R.drawable.fast_icon_100);
            slowUpdateMode.setVisible(true);
            fastUpdateMode.setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Handle action bar item clicks here.
        Intent intent = new Intent(getActivity(), BleLogMonitor.class);
        // Start recording, stop recording, fast and slow fall through to the superclass handler
        // after their work; reset and settings return true directly.
        switch (id) {
            case R.id.stop_recording:
                logClosed = true; // Log recordings is closed by tapping the menu (onListItemClick start recording as default).
                OtaSollavelActivity.Log.setSwitchFlag(false); // Stop recording to this file.
                OtaSollavelActivity.Log.closeFile(); // Close the current file.
                getActivity().getBaseContext().stopService(intent);
                OtaSollavelActivity.Log.i(TAG, "stop log-recording");
                break;
            case R.id.logcat_recording:
                logClosed = false;
                // A manual restart names the log file after the current time, formatted as year,
                // month and day, then hour, minute and second.
                initializeLogFile(new SimpleDateFormat("yyyy-MM-dd_HHmmss").format(new Date()));
                try {
                    // Clears the logcat buffer so the new file starts from fresh output; if the
                    // command fails, the error is printed and the service still starts.
                    new ProcessBuilder().command("logcat", "-c").redirectErrorStream(true).start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                getActivity().getBaseContext().startService(intent);
                OtaSollavelActivity.Log.i(TAG, "start log-recording, version: " + getResources().getText(R.string.dialog_version));
                break;
            case R.id.reset_bluetooth:
                OtaSollavelActivity.Log.i(TAG, "Reset bluetooth switch.");
                // Reset turns the radio off. A 3 s timer then calls enable on each 600 ms tick,
                // about five attempts, and checks the final state when it ends.
                boolean resultOff = bluetoothAdapter.disable();
                OtaSollavelActivity.Log.i(TAG, "Off result: " + resultOff);
                // The thread only posts message 1 to mHandler, which shows the success dialog; it
                // is started only on success and only while the fragment is still attached.
                final Thread mthread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Message message = new Message();
                        message.what = 1;
                        mHandler.sendMessage(message);
                    }
                });
                Toast.makeText(getActivity().getBaseContext(), "Bluetooth Resetting, please wait for 3 seconds.", Toast.LENGTH_SHORT).show();
                new CountDownTimer(3000, 600) {
                    @Override
                    public void onTick(long l) {
                        if (!bluetoothAdapter.isEnabled()) {
                            OtaSollavelActivity.Log.i(TAG, "Try to open bluetooth...");
                        }
                        bluetoothAdapter.enable();
                    }

                    @Override
                    public void onFinish() {
                        OtaSollavelActivity.Log.i(TAG, "On result: " + bluetoothAdapter.isEnabled());
                        if (bluetoothAdapter.isEnabled()) {
                            if (!onDetached) {
                                mthread.start();
                            }
                        } else {
                            // On failure a long toast with red message text is shown; this relies
                            // on the toast's default view containing the standard message id.
                            Toast toast = Toast.makeText(getActivity().getBaseContext(), R.string.reset_bt_still_fail, Toast.LENGTH_LONG);
                            TextView v = (TextView) toast
                                    .getView().findViewById(android.R.id.message);
                            v.setTextColor(Color.RED);
                            toast.show();
                        }
                    }
                }.start();
                return true;
            case R.id.action_settings:
                ErrorDialog.newInstance(new ErrorDialog.onClickListener() { // The version information.
                    public void onDismiss() {
                    }
                }, R.string.dialog_version, true).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                return true;
            // Fast and slow store 1 and 0 under the speed key and commit at once; the items'
            // visibility is refreshed by onPrepareOptionsMenu the next time the menu opens.
            case R.id.fast_updating:
                showSpeedMode.setIcon(R.drawable.fast_icon_100);
                OtaSollavelActivity.editor.putInt(getString(R.string.speed_mode), 1);
                OtaSollavelActivity.editor.commit();
                break;
            case R.id.slow_updating:
                showSpeedMode.setIcon(R.drawable.slow_icon_100);
                OtaSollavelActivity.editor.putInt(getString(R.string.speed_mode), 0);
                OtaSollavelActivity.editor.commit();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Initialize list view.
     */
    private void init() {
        // Builds the adapter only once, so later service connections, such as the one after
        // enabling Bluetooth, reuse the existing list.
        if (leDeviceListAdapter == null) {
            Context context = getActivity().getBaseContext();
            leDeviceListAdapter = new BleDevicesAdapter(context);
            setListAdapter(leDeviceListAdapter);
        }
    }

    /**
     * Picks a device for updating: stores it in the static fields, derives the connection mode,
     * resets stored flags and opens the update screen with the device's name and address as
     * extras.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {
        final BluetoothDevice device = leDeviceListAdapter.getDevice(position);
        if (device == null) {
            return;
        }

        enteredUpdate = true;
        bleDevice = device;

        OtaSollavelActivity.Log.i(TAG, "A device has been choice, name: " + device.getName() + ", address: " + device.getAddress());
        isPaired = false;
        // A bonded device keeps the UNKNOWN mode here; the ACL-connected broadcast later decides
        // whether it becomes PAIRED_HID.
        CONNECTION_MODE = UNKNOWN_CONNECTION_MODE;
        if (device.getBondState() == BluetoothDevice.BOND_NONE) { // The device has not been paired.
            CONNECTION_MODE = NORMAL_CONNECTION_MODE; // 0
        }

        // The list is emptied so that returning from the update screen shows no stale entries
        // until the next scan.
        leDeviceListAdapter.clear();
        leDeviceListAdapter.notifyDataSetChanged();

        OtaSollavelActivity.Log.i(TAG, "logClosed: " + logClosed);
        // Unless recording was stopped from the menu, the logcat buffer is cleared and the log
        // monitor is given a file named after the current time.
        if (!logClosed) {
            try {
                Runtime.getRuntime().exec("logcat -c");
            } catch (Exception e) {
                e.printStackTrace();
            }
            OtaSollavelActivity.Log.i(TAG, "Start logcat recording.");
            // Start recording data stream in log file.
            String startRecoringTime = new SimpleDateFormat("yyyy-MM-dd_HHmmss").format(new Date());
            ble.setFileName(startRecoringTime);
            ble.setStartRecoringFlag(true);
        }
        try {
            // Initialize flags.
            OtaSollavelActivity.editor.putInt(getString(R.string.setting_modified), 0);
            OtaSollavelActivity.editor.commit();
            OtaSollavelActivity.editor.putInt(getString(R.string.updating_result), 0);
            OtaSollavelActivity.editor.commit();
            OtaSollavelActivity.editor.putInt(getString(R.string.first_disconnect_flag), 0);
            OtaSollavelActivity.editor.commit();
            OtaSollavelActivity.editor.putInt(getString(R.string.check_ota_loop), 0);
            OtaSollavelActivity.editor.commit();
            OtaSollavelActivity.editor.putInt(getString(R.string.first_connect_flag), 0);
            OtaSollavelActivity.editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Resetting this shared counter means the receiver will not switch to PAIRED_HID until the
        // counter has risen above 1 again.
        OtaSollavelActivity.enterOnce = 0;

        Intent intent = new Intent(getActivity(), UpdateActivity.class);
        intent.putExtra("DEVICE_NAME", device.getName());
        intent.putExtra("DEVICE_ADDRESS", device.getAddress());
        startActivity(intent);
    }


    @Override
    public void onEnableBluetooth() {
        OtaSollavelActivity.Log.i(TAG, "enable bluetooth");
        bluetoothAdapter.enable();
        // The radio turns on asynchronously, so a background thread polls every 100 ms until it
        // reports enabled and only then binds the scan service.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!bluetoothAdapter.isEnabled()) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                initializeScanner();
            }
        }).start();

    }

    @Override
    public void onCancel() {
        getActivity().finish();
    }

    /**
     * Only the three ACL actions registered in onCreate are delivered to this receiver.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                Log.i(TAG, "Device found");
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                // Switches to PAIRED_HID only while the mode is still UNKNOWN, as onListItemClick
                // leaves it for a bonded device, and the shared counter is above 1; later connects
                // leave a mode that is already set alone.
                if (CONNECTION_MODE == UNKNOWN_CONNECTION_MODE && (OtaSollavelActivity.enterOnce > 1)) { // After choosing on one list item, the phone becomes connected.
                    CONNECTION_MODE = PAIRED_HID_CONNECTION_MODE; // 2
                    OtaSollavelActivity.Log.i(TAG, "The result of first checking connection mode: " + CONNECTION_MODE);
                }
                pairedHIDModeConnected = true;
                Log.i(TAG, "Device is now connected. Device name: " + btDevice.getName());
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.i(TAG, "Done searching");
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                Log.i(TAG, "Device is about to disconnect");
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // Any disconnect clears the connected flag, whichever device it concerns.
                OtaSollavelActivity.Log.i(TAG, "Bond state: " + btDevice.getBondState());
                pairedHIDModeConnected = false;
                Log.i(TAG, "Device has disconnected");
            }
        }
    };

    public static void setDelayAndScan(long delayTime, final BluetoothDevice device) {
    }

    public static void unpairDevice(BluetoothDevice device) {
        try {
            device.getClass()
                    .getMethod("removeBond", (Class[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Refresh the action bar items before the menu is shown.
        super.onPrepareOptionsMenu(menu);
        logRecordingOpen = menu.findItem(R.id.logcat_recording);
        logRecordingClose = menu.findItem(R.id.stop_recording);
        // Shows the start item while the log monitor service is not running and the stop item
        // while it is, so exactly one of the two is visible.
        if (!BleLogMonitor.isServiceRunning(getActivity().getBaseContext(), BleLogMonitor.class.getName())) {
            logRecordingOpen.setVisible(true);
            logRecordingClose.setVisible(false);
        } else {
            logRecordingClose.setVisible(true);
            logRecordingOpen.setVisible(false);
        }
        // Repeats the speed-mode check so that a choice made from the menu shows the next time the
        // menu opens.
        if (OtaSollavelActivity.sharedPref.getInt(getString(R.string.speed_mode), 1) == 0) {
            showSpeedMode.setIcon(R.drawable.slow_icon_100);
            slowUpdateMode.setVisible(false);
            fastUpdateMode.setVisible(true);
        } else {
            showSpeedMode.setIcon(R.drawable.fast_icon_100);
            slowUpdateMode.setVisible(true);
            fastUpdateMode.setVisible(false);
        }
    }

    /**
     * After clearing, the field is pointed at a new empty list, so any code still holding the old
     * list also sees it empty.
     */
    public static void clearReconnDeviceList() {
        reconnectedDeviceList.clear();
        reconnectedDeviceList = null;
        reconnectedDeviceList = new ArrayList<BluetoothDevice>();
    }

    /**
     * Compares the given address with every scanned device and returns true if any of them
     * matches; an empty list returns false.
     */
    public static boolean matchConnectedDeviceInNewList(String oldDeviceMacAddr) {
        boolean foundMatched = false;
        for (int i = 0; i < reconnectedDeviceList.size(); i++) {
            String getAddrResult = reconnectedDeviceList.get(i).getAddress();
            if (getAddrResult.equals(oldDeviceMacAddr)) {
                foundMatched = true;
            }
        }
        return foundMatched;
    }

    public static String getScannedDeviceListString() {
        // Joins the addresses with commas and drops the trailing one: devices A and B give "A,B,"
        // and then "A,B", and no devices give a zero-length result.
        String mac = "";
        for (int i = 0; i < reconnectedDeviceList.size(); i++) {
            mac = mac + reconnectedDeviceList.get(i).getAddress() + ",";
        }
        if (mac.length() > 0)
            mac = mac.substring(0, (mac.length() - 1));
        return mac;
    }

    /**
     * Binds the scan callback service. When it connects, a listener is installed, the static
     * scanner is built around the service with the 500 ms period, and the list adapter is created.
     */
    private void initializeScanner() {
            Intent scanIntent = new Intent(getActivity(), BleScanCallback.class);
            scanCallbackServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder service) {
                    Log.i(TAG, "onServiceConnected");
                    bleScanCallback = ((BleScanCallback.LocalBinder) service).getService();
                    BleScanCallback.BleServiceListener bleServiceListener = new BleScanCallback.BleServiceListener() {
                        @Override
                        public void onLeScanListener(BluetoothDevice device, int rssi, byte[] scanRecord, String deviceName) {
                            // Each scan result goes to the list adapter and, once per device
                            // according to its equals check, to the static list; then the list and
                            // the count are refreshed.
                            leDeviceListAdapter.addDevice(device, rssi, deviceName);
                            if (!reconnectedDeviceList.contains(device)) {
                                reconnectedDeviceList.add(device);
                            }
                            leDeviceListAdapter.notifyDataSetChanged();
                            devicesnumber.setText(getListAdapter().getCount() + " devices");
                        }
                    };
                    bleScanCallback.setServiceListener(bleServiceListener);
                    scanner = new BleDevicesScanner(bluetoothAdapter, bleScanCallback);
                    scanner.setScanPeriod(SCAN_PERIOD);
                    init();
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    // Only the callback reference is cleared; the scanner built on it stays in
                    // place.
                    bleScanCallback = null;
                }
            };
            getActivity().bindService(scanIntent, scanCallbackServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Keeps the log folder to about ten prefixed files by deleting the oldest when there are ten
     * or more, points the logger at the new name, then checks Bluetooth support and fetches the
     * adapter.
     */
    private void initializeLogFile(String fileNameStr) {
        String DST_FOLDER = android.os.Environment.getExternalStorageDirectory().toString() + "/OTALog/";
        File folder = new File(DST_FOLDER);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File dir = new File(DST_FOLDER);
        File[] tempfile = dir.listFiles();
        int fileAmount = 0;
        if (tempfile != null) { // listFiles() returns null when the folder can't be read.
            for (int j = 0; j < tempfile.length; j++) {
                if (tempfile[j].getName().startsWith("AmiccomLog"))
                    fileAmount++;
            }
        }

        OtaSollavelActivity.Log.i(TAG, "File amount: " + fileAmount);
        // Only one file is removed per call, so a folder holding twelve such files goes down to
        // eleven before the new file is written.
        if (fileAmount >= 10) {
            // Starts from a name whose timestamp digits are all 9, larger than any real timestamp,
            // so the first matching file always replaces it.
            String oldFileName = "AmiccomLog_9999-99-99_999999.log";
            for (int i = 0; i < tempfile.length; i++) {
                String fileName = tempfile[i].getName();
                if (fileName.startsWith("AmiccomLog")) { //only "AmiccomLog" files
                    // Index 11 skips the ten-character prefix and its underscore, and the last
                    // four characters drop the .log extension; removing the dashes and the
                    // underscore leaves a 14-digit number, where a smaller number means an older
                    // file.
                    String getNumberStr = fileName.substring(11, fileName.length() - 4).replaceAll("-", ""); // only numbers without "-" and "_"
                    getNumberStr = getNumberStr.replaceAll("_", "");
                    String tempNumberStr = oldFileName.substring(11, oldFileName.length() - 4).replaceAll("-", "");
                    tempNumberStr = tempNumberStr.replaceAll("_", "");
                    OtaSollavelActivity.Log.i(TAG, "getNumberStr: " + getNumberStr + ", tempNumberStr: " + tempNumberStr);
                    if (Long.valueOf(getNumberStr) < Long.valueOf(tempNumberStr))
                        oldFileName = fileName;
                }
            }
            // A failed delete is only logged.
            boolean result = new File(DST_FOLDER + oldFileName).delete();
            OtaSollavelActivity.Log.i(TAG, "File <" + oldFileName + "> delete result: " + result);
        }
        // Recording is switched on for every new name, including the one passed in from onCreate.
        OtaSollavelActivity.Log.setSwitchFlag(true);
        OtaSollavelActivity.Log.setFileName(fileNameStr);
        // Make this new created & modified file visible to PC.
        MediaScannerConnection.scanFile(getActivity().getBaseContext(),
                new String[]{DST_FOLDER + "AmiccomLog_" + fileNameStr + ".log"}, null, null);
        // Status 2 shows the no-BLE dialog and status 1 the no-Bluetooth dialog, and both return
        // before the adapter is fetched; any other value continues.
        switch (BleUtils.getBleStatus(getActivity().getBaseContext())) {
            case 2:
                ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                    public void onDismiss() {
                    }
                }, R.string.dialog_error_no_ble, true).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                return;
            case 1:
                ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                    public void onDismiss() {
                    }
                }, R.string.dialog_error_no_bluetooth, true).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                return;
        }
        bluetoothAdapter = BleUtils.getBluetoothAdapter(getActivity().getBaseContext());
    }
}
