/*
 * Activity screen that scans for nearby wristbands, lists the supported ones with their signal
 * strength, and binds the one the user taps. Scan results, BLE state changes and binding updates
 * arrive as broadcasts. The receiver fills the nearby list that the inner adapter draws, while the
 * bound device is read from the database into the connected list and shown in a separate panel.
 * Tapping a row moves that device from the nearby list to the connected list, stores it, asks the
 * inherited BLE code to reconnect and closes the screen. A background thread and two main-thread
 * handlers drive the scan and call-band icon animations, and both depend on the shared scaning and
 * calling flags.
 */
package com.lanratra.ibraceletplus.smartwristband2.newui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband2.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband2.bean.BleDeviceItems;
import com.lanratra.ibraceletplus.smartwristband2.bean.ComparatorBleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband2.util.SysUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ConnectDeviceNewActivity extends BleFragmentActivity{
    /**
     * Devices seen in the current scan, apart from the bound one; it backs the adapter, so every
     * change must be followed by notifyDataSetChanged.
     */
    private List<BleDeviceItem> BleDeviceNearbyItemList;
    /**
     * Holds at most one entry, the bound device; the click handler and getConnectedListData clear
     * it before adding.
     */
    private List<BleDeviceItem> BleDeviceConnectedItemList;
    private IBraceletplusSQLiteHelper iBraceletplusHelper;
    private TextView tvConnectState;

    private ImageView ivBleScan;
    /**
     * Source of nicknames, looked up by MAC in the receiver and in getConnectedListData; both
     * lookups are skipped while it is null.
     */
    private BleDeviceItems items;
    private static final int MSG_SCANING = 0;
    /**
     * Thread running scaningBand; it is non-null only while the scan animation runs, which keeps
     * scanDevices(true) from starting a second one.
     */
    private Thread mScanningThread;


    LinearLayout llConnected;
    TextView tvConnectedName;
    TextView tvConnectedAddress;
    private ImageView btCallBand;
    private ImageView btDisconnect;

    ListView listView;
    private listDeviceViewAdapter nearbyListAdapter = null;

    /**
     * Shared with the animation thread, which polls it to know when to stop.
     */
    protected boolean scaning = false;
    /**
     * True after the start command was sent to the band and before the stop command; callBand uses
     * it so it sends only on a change of state.
     */
    protected boolean calling = false;

    /**
     * Only ever carries the 15-second abortSearchingBand timeout, so clearing all its callbacks
     * cancels that timeout.
     */
    protected Handler scaningBandHandle = new Handler();

    /**
     * Runs the searchingBand icon loop on the main thread; clearing it stops that loop.
     */
    private Handler searchingBandHandle = new Handler();

    private int[] searching_band_icon_set = {  R.drawable.searchband,
            R.drawable.searchband01,
            R.drawable.searchband02,
            R.drawable.searchband03};

    /**
     * Five frames, the last two identical, cycled by scaningBand.
     */
    private int [] scaning_band_icon_set = { R.drawable.ble_searching_1,
            R.drawable.ble_searching_2,
            R.drawable.ble_searching_3,
            R.drawable.ble_searching_4,
            R.drawable.ble_searching_4};
    /**
     * Created with the activity on the main thread, so messages posted from the scanning thread
     * change the ImageView on the UI thread; obj carries the frame index.
     */
    private  Handler scaningDeviceAnimationHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(android.os.Message message) {
            if(message.what == MSG_SCANING ) {
                int i = (Integer) message.obj;
                ivBleScan.setImageResource(scaning_band_icon_set[i]);
            }
            return true;
        }

    });

    /**
     * Body of mScanningThread: posts the next frame index every 200 ms while scaning is true. The
     * index lives in this single runnable, so a later thread continues from where the last one
     * stopped.
     */
    private Runnable scaningBand = new Runnable() {

        private int i = 0;

        public void run() {
            while(scaning) {
                scaningDeviceAnimationHandler.obtainMessage(MSG_SCANING, i).sendToTarget();

                // The index wraps after the last entry: 0, 1, 2, 3, 4, 0, and so on.
                if(i <scaning_band_icon_set.length-1) {
                    i++;
                }else {

                    i = 0 ;

                }

                // interrupt() from scanDevices wakes this sleep; the loop then ends because
                // scaning was set false before the interrupt.
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    };

    /**
     * Cycles the call-band icon through four frames and reposts itself every 200 ms, so it keeps
     * running until searchingBandHandle is cleared.
     */
    Runnable searchingBand = new Runnable() {

        private int i = 0;

        public void run() {
            btCallBand.setImageResource(searching_band_icon_set[i]);
            if(i <searching_band_icon_set.length-1) {
                i++;
            }else {

                i = 0 ;

            }
            searchingBandHandle.postDelayed(this, 200);
        }
    };

    /**
     * Posted 15 seconds after a scan starts, so a scan the user does not stop ends by itself.
     */
    Runnable abortSearchingBand = new Runnable() {

        private int i = 0;

        public void run() {
            scanDevices(false);

        }

    };

    private Handler callBandHandler = new Handler();

    /**
     * Posted 3 seconds after a call-band press to toggle calling back, so a started call stops on
     * its own.
     */
    Runnable callBandRunnable = new Runnable() {
        public void run() {
            callBand(!calling);
        }
    };
    private String TAG = "DeviceActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        bStopService = false;

        setContentView(R.layout.connectdevice_newactivity);


        //back
        LinearLayout llMenu = (LinearLayout)findViewById(R.id.llMenu);
        llMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // When location is off on Android 6 or later, a dialog offers to open the location
        // settings; the OK button just closes it and the screen carries on.
        if (!SysUtils.gpsIsOpen(this)) {
            if (SysUtils.checkAndroid6()) {
                new AlertDialog.Builder(this).setTitle(R.string.android_6_needs_location_title).setMessage(R.string.android_6_needs_location_message).setNeutralButton(R.string.android_6_needs_location_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            // Location settings not available, fall back to the general settings.
                            intent.setAction(Settings.ACTION_SETTINGS);
                            // A failure of the fallback is ignored so the dialog still closes.
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                            }
                        }
                    }
                }).setPositiveButton(R.string.action_ok, null).show();
            }
        }

        // Both lists must exist before init runs, because its getConnectedListData clears and
        // fills the connected list.
        BleDeviceConnectedItemList = new ArrayList<BleDeviceItem>();
        BleDeviceNearbyItemList = new ArrayList<BleDeviceItem>();
        // initialize the nearby listView
        ListView mDeviceItemsView = (ListView) findViewById(R.id.nearby_device_listView);
        nearbyListAdapter = new listDeviceViewAdapter(this, BleDeviceNearbyItemList);
        nearbyListAdapter.setType(listDeviceViewAdapter.DEVICE_NEARBY);
        mDeviceItemsView.setAdapter(nearbyListAdapter);
        // Binds a tapped device: stops the call-icon loop, swaps the device into the connected
        // list, stores it, reconnects and closes the screen. Any exception along the way is logged
        // and the screen stays open.
        mDeviceItemsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                try {
                    searchingBandHandle.removeCallbacksAndMessages(null);

                    // The row's MAC comes from the ViewHolder set in getView, not from the adapter
                    // position.
                    ViewHolder viewHolder = (ViewHolder) view.getTag();
                    String sMAC = viewHolder.mac;

                    //bind new device
                    BleDeviceItem connectItem = null;
                    // The previously bound device goes back into the nearby list first, so tapping
                    // another device swaps the two.
                    if (BleDeviceConnectedItemList.size() == 1) {
                        BleDeviceItem item = BleDeviceConnectedItemList.get(0);
                        BleDeviceNearbyItemList.add(item);
                    }
                    // The search stops at the first MAC match, compared without regard to case,
                    // and removes that device through the iterator so the list is not changed
                    // behind it.
                    Iterator<BleDeviceItem> iterator = BleDeviceNearbyItemList.iterator();
                    while (iterator.hasNext()) {
                        BleDeviceItem item = iterator.next();
                        String mac = item.getBleDeviceAddress();
                        if (mac.equalsIgnoreCase(sMAC)) {
                            BleDeviceConnectedItemList.clear();
                            BleDeviceConnectedItemList.add(item);
                            iterator.remove();
                            connectItem = item;
                            break;
                        }
                    }

                    // With no match, nothing is stored or reconnected.
                    if(connectItem == null) {
                        Log.w("BLE service", "connect item is null");
                        return;
                    }

                    // The inherited disconnect runs before the new device is stored and the
                    // reconnect is requested.
                    disconnect(true);

                    IBraceletplusSQLiteHelper.insertDeviceInfoData(MainActivity.iBraceletplusHelper,connectItem.getBleDeviceName(), connectItem.getBleDeviceAddress(), "power watch");


                    // Clears the calling state and its icon loop; it does nothing if no call is
                    // running.
                    callBand(false);

                    reconnectBleDevice(connectItem.getBleDeviceAddress());

                    nearbyListAdapter.notifyDataSetChanged();

                    if(llConnected != null) {
                        llConnected.setVisibility(View.GONE);
                        String name = connectItem.getBleDeviceName();
                        String mac = connectItem.getBleDeviceAddress();
                        // A name without "(" gets the last two MAC groups appended, so name "W1"
                        // with MAC "AA:BB:CC:DD:EE:FF" shows as "W1(EEFF)". A MAC with fewer than
                        // six groups throws here and lands in the catch below.
                        String key[] = mac.split(":");
                        String sKey = "";
                        if(!connectItem.getBleDeviceName().contains("(")) {
                            sKey = "("+key[4] +key[5] + ")";
                            name = name + sKey;
                        }
                        tvConnectedName.setText(name);
                        tvConnectedAddress.setText(connectItem.getBleDeviceAddress());
                    }

                   finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    android.util.Log.e("BLE service", "ble connect ble device: excption");
                }

            }
        });
        init();

        // scaning starts false, so on creation this branch clears the list, arms the 15-second
        // stop and starts a scan.
        if(!this.scaning) {
            BleDeviceNearbyItemList.clear();
            nearbyListAdapter.notifyDataSetChanged();
            this.scaning = true;
            scaningBandHandle.postDelayed(abortSearchingBand, 15000L);
        }
        else {
            this.scaning = false;
            scaningBandHandle.removeCallbacksAndMessages(null);
            ivBleScan.setImageResource(R.drawable.ble_searching_1);
        }

        // scanDevices(true) repeats the clear and the flag set, and also starts the inherited LE
        // scan and the icon thread.
        scanDevices(scaning);

    }

    @Override
    public void onDestroy() {
        // Pairs with the registerReceiver call in init.
        unregisterReceiver(receiver);
        scanDevices(false);
        // Cancels a pending automatic toggle so it cannot fire after the activity is gone, then
        // stops any running call.
        callBandHandler.removeCallbacksAndMessages(null);
        callBand(false);
        super.onDestroy();
    }

    /**
     * Starts or stops the inherited LE scan together with its icon animation. Stopping sets
     * scaning false before interrupting the thread so the thread's loop exits, cancels the pending
     * 15-second timeout and resets the icon to the first frame.
     */
    private void scanDevices(boolean enable) {
        scanLeDevice(enable);
        if (enable) {
            BleDeviceNearbyItemList.clear();
            nearbyListAdapter.notifyDataSetChanged();
            this.scaning = true;

            if(mScanningThread == null) {
                mScanningThread = new Thread(scaningBand);
                mScanningThread.start();
            }
        }
        else {
            this.scaning = false;

            if(mScanningThread != null) {
                mScanningThread.interrupt();
                mScanningThread = null;
            }

            scaningBandHandle.removeCallbacksAndMessages(null);
            ivBleScan.setImageResource(R.drawable.ble_searching_1);
        }
    }

    /**
     * Sends the band a four-byte command only when the request changes the calling state: a start
     * when idle and enable is true, a stop when calling and enable is false. The other two cases
     * send nothing. A start also begins the icon loop 200 ms later, and a stop cancels that loop
     * and restores the idle icon.
     */
    private void callBand(boolean enable) {
        byte[] data  = new byte[4];

        data[0] = (byte) 0xF3;
        data[1] = (byte) 0x01;
        data[2] = (byte) 0xA1;
        data[3] = (byte) 0xA1;

        if(!calling) {
            if(enable)
            {

                // The start command differs from the stop command only in its last two bytes.
                data[2] = (byte) 0x01;
                data[3] = (byte) 0x01;

                calling = true;

                searchingBandHandle.postDelayed(searchingBand, 200);

                sendBleReq(data);
            }
        }else {
            if(!enable)
            {
                data[2] = (byte) 0xA1;
                data[3] = (byte) 0xA1;

                calling = false;
                searchingBandHandle.removeCallbacksAndMessages(null);
                btCallBand.setImageResource(R.drawable.searchband);
                sendBleReq(data);
            }
        }

    }


    /**
     * Draws one row per device from the list it is given; it keeps the activity's list itself, not
     * a copy, so it reflects that list's changes on each redraw.
     */
    class listDeviceViewAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener {

        private static final int DEVICE_NEARBY = 0;
        private int type;

        private LayoutInflater layoutInflater;
        Context context;
        private List<BleDeviceItem> itemList;
        protected AnimationDrawable adCallBand;
        int count = 0;
        float xDown = 0;
        float yDown = 0;
        float xUp = 0;
        float yUp = 0;

        public listDeviceViewAdapter(Context context, List<BleDeviceItem> itemList) {
            this.layoutInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);

            this.context = context;
            this.itemList = itemList;
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        /**
         * Returns the position itself rather than the device.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a fresh row on each call and stores a ViewHolder in its tag, where the click
         * handler reads the MAC.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BleDeviceItem items = itemList.get(position);

            View view = layoutInflater.inflate(R.layout.fragment_device_listitem_text, null);

            ViewHolder holder = new ViewHolder();
            view.setTag(holder);
            holder.name = (TextView) view.findViewById(R.id.ItemTitle);
            holder.address = (TextView) view.findViewById(R.id.ItemDate);
            holder.rssi = (TextView) view.findViewById(R.id.ItemRssi);
            holder.signal = (ImageView) view.findViewById(R.id.ivSignal);
            ImageView btConnect = (ImageView) view.findViewById(R.id.btConnect);
            btConnect.setTag(holder);

            // A non-empty nickname is shown as it is; otherwise the device name gets the same
            // "(last two MAC groups)" suffix as the connected panel.
            String nickname = items.getNickname();
            if(nickname == null || nickname.isEmpty()) {
                String name = items.getBleDeviceName();
                String mac = items.getBleDeviceAddress();
                String key[] = mac.split(":");
                String sKey = "";
                if(!items.getBleDeviceName().contains("(")) {
                    sKey = "("+key[4] +key[5] + ")";
                    name = name + sKey;
                }
                holder.name.setText(name);
            }else {
                holder.name.setText(items.getNickname());
            }


            holder.address.setText(items.getBleDeviceAddress());

            int rssi = items.getRssi();

            holder.rssi.setText(String.valueOf(rssi));

            // Chooses signal bars from the RSSI, and each bound is exclusive: above -50 four bars,
            // above -65 three, above -80 two, above -95 one, otherwise none. For example, -70
            // gives icon_signal2 and exactly -50 gives icon_signal3.
            int resId = R.drawable.icon_signal0;
            if(rssi > -50) {

                resId = R.drawable.icon_signal4;

            }else if(rssi > -65) {

                resId = R.drawable.icon_signal3;

            }else if(rssi > -80) {

                resId = R.drawable.icon_signal2;

            }else if(rssi > -95) {

                resId = R.drawable.icon_signal1;

            }else {

                resId = R.drawable.icon_signal0;

            }

            holder.signal.setImageResource(resId);
            holder.mac = items.getBleDeviceAddress();
            return view;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * Per-row data kept in the view tag; mac is the key the click handler matches against the
     * nearby list.
     */
    private class ViewHolder {
        private TextView name;
        private TextView address;
        private TextView rssi;
        private ImageView signal;

        String mac;
    }

    /**
     * Must run after the lists and adapter exist. It looks up the views, wires the buttons, loads
     * the bound device and applies the stored BLE state, and only then registers the receiver.
     */
    private void init()
    {
        Log.i(TAG, "init");
        tvConnectState = (TextView) findViewById(R.id.tvConnectState);

        ivBleScan = (ImageView) findViewById(R.id.ivBleScan);

        // Toggles scanning. Starting clears the list and arms the 15-second stop, stopping cancels
        // that timeout and resets the icon, and scanDevices then applies the new flag.
        ivBleScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!scaning) {
                    BleDeviceNearbyItemList.clear();
                    nearbyListAdapter.notifyDataSetChanged();
                    scaning = true;
                    scaningBandHandle.postDelayed(abortSearchingBand, 15000L);
                }
                else {
                    scaning = false;
                    scaningBandHandle.removeCallbacksAndMessages(null);
                    ivBleScan.setImageResource(R.drawable.ble_searching_1);
                }

                scanDevices(scaning);
            }
        });

        llConnected = (LinearLayout) findViewById(R.id.llConnected);
        tvConnectedName = (TextView) findViewById(R.id.tvConnectedName);
        tvConnectedAddress = (TextView) findViewById(R.id.tvConnectedMac);
        btCallBand = (ImageView) findViewById(R.id.btCallBand);
        btDisconnect = (ImageView) findViewById(R.id.btDisconnect);

        // Each press toggles calling and schedules callBandRunnable to toggle it again after 3
        // seconds.
        btCallBand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callBand(!calling);
                callBandHandler.postDelayed(callBandRunnable, 3000);
            }
        });


        btDisconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Unbinds the device: stops the call-icon loop, deletes the stored device,
                // disconnects, empties the connected list, hides the panel, calls setDeviceInfo
                // with empty values and stops any call.
                searchingBandHandle.removeCallbacksAndMessages(null);

                IBraceletplusSQLiteHelper.deleteDeviceInfoData(MainActivity.iBraceletplusHelper,"");

                disconnect(true);

                BleDeviceConnectedItemList.clear();

                llConnected.setVisibility(View.GONE);

                setDeviceInfo("","");
                callBand(false);
            }
        });

        // Fills the connected panel before the state is applied, since onNotifyBleState hides it
        // for unknown states.
        getConnectedListData();

        //connect state set
        int ble_state =  Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(MainActivity.iBraceletplusHelper, "cur_ble_state", String.valueOf(0)));

        // The state comes from running data with "0" as the default, so with nothing stored the
        // screen starts as disconnected; a non-numeric stored value makes Integer.valueOf throw.
        onNotifyBleState(ble_state);

        // BLE filter
        final IntentFilter intentFilter = new IntentFilter();

        // Scan results, BLE state changes, GATT stack errors, auth results and bound-device
        // updates all arrive through these five actions and are dispatched in receiver.
        intentFilter.addAction("smartwristband2.BLESTATECHANGED_BROADCAST");

        intentFilter.addAction("smartwristband2.SCANDEVICEDATA_BROADCAST");

        intentFilter.addAction("com.lanratra.ibraceletplus.smartwristband2.bluetooth.le.ACTION_GATT_STACK_ERROR");

        intentFilter.addAction("smartwristband2.ACTION_NOTIFY_AUTH_DEVICE");

        intentFilter.addAction("smartwristband2.ACTION_NOTIFY_UPDATED_BINDED_DEVICE");

        registerReceiver(receiver, intentFilter);

    }

    /**
     * Rebuilds the connected panel from the database when the bound device changes.
     */
    protected void onNotifyUpdatedBindedDevice() {
        Log.i(TAG, "onNotifyUpdatedBindedDevice");
       getConnectedListData();
    }

    /**
     * Hook for auth results; it is empty here, so auth broadcasts change nothing in this class.
     */
    protected void onNotifyAuthDevice(int error_code) {

    }

    /**
     * Maps the numeric link state to the status text and to the call button's icon and
     * clickability. States 0, 1 and 4 also stop any running call, and only state 2 starts device
     * authentication. Any value outside 0 to 5 hides the connected panel and keeps the
     * disconnected text.
     */
    public void onNotifyBleState(int state) {
        String info = "";
        Resources res = getResources();
        info = res.getString(R.string.state_disconnected);

        switch(state) {
            case 0:
                callBand(false);
                searchingBandHandle.removeCallbacksAndMessages(null);
                info = res.getString(R.string.state_disconnected);
                btCallBand.setImageResource(R.drawable.searchband_disable);
                btCallBand.setClickable(false);
                break;

            case 1:
                callBand(false);
                info = res.getString(R.string.state_connecting);
                btCallBand.setImageResource(R.drawable.searchband_disable);
                btCallBand.setClickable(false);
                break;

            case 2:
                info = res.getString(R.string.state_connected);
                btCallBand.setImageResource(R.drawable.searchband);
                btCallBand.setClickable(true);

                startAuthDeviceThread();
                break;

            case 3:
                info = res.getString(R.string.state_connected_completed);
                btCallBand.setImageResource(R.drawable.searchband);
                btCallBand.setClickable(true);
                break;

            case 4:
                callBand(false);
                info = res.getString(R.string.state_connected_failed);
                btCallBand.setImageResource(R.drawable.searchband);
                btCallBand.setClickable(true);
                break;

            case 5:
                info = res.getString(R.string.state_send_data_failed);
                btCallBand.setImageResource(R.drawable.searchband);
                btCallBand.setClickable(true);
                break;

            default:
                llConnected.setVisibility(View.GONE);
                break;
        }

        tvConnectState.setText(info);
    }


    /**
     * Registered without a handler, so it runs on the main thread; it dispatches on the action
     * string.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("smartwristband2.BLESTATECHANGED_BROADCAST")) {
                // A missing state reads as 0, which shows as disconnected.
                int state = intent.getIntExtra("state", 0);

                onNotifyBleState(state);

            } else if (action.equals("smartwristband2.SCANDEVICEDATA_BROADCAST")) {
                int rssi;
                String name;

                name = intent.getStringExtra("device_name");
                String address = intent.getStringExtra("device_mac_address");
                rssi = intent.getIntExtra("device_rssi", 0);

                // Results without a name are dropped, as are names whose key name SysUtils does
                // not accept as supported.
                if(null == name)
                    return;

                name = name.trim();

                String deviceKeyName = SysUtils.getDeviceKeyName(name);

                if (false == SysUtils.isSupportDeviceKeyName(deviceKeyName)) {
                    return;
                }

                // look up a nickname for the scanned device
                String nickname = "";
                // Every entry is checked and the last MAC match wins, with case ignored; when
                // items is null the nickname stays empty.
                if (items != null) {
                    Iterator<Map.Entry<Integer, BleDeviceItem>> iterator = items.getAllItems().entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<Integer, BleDeviceItem> bracelet_item = iterator.next();
                        BleDeviceItem item = bracelet_item.getValue();
                        String mac = item.getBleDeviceAddress();
                        if (mac.equalsIgnoreCase(address)) {
                            nickname = item.getNickname();
                        }
                    }
                }

                // A device already listed, nearby or bound, only has its RSSI updated; these
                // updates do not call notifyDataSetChanged, so the row shows the new value when
                // the list is next redrawn.
                boolean found = false;
                for (BleDeviceItem item : BleDeviceNearbyItemList) {
                    String mac = item.getBleDeviceAddress();
                    if (mac.equalsIgnoreCase(address)) {
                        item.setRssi(rssi);
                        found = true;
                        break;
                    }
                }


                for (BleDeviceItem item : BleDeviceConnectedItemList) {
                    String mac = item.getBleDeviceAddress();
                    if (mac.equalsIgnoreCase(address)) {
                        item.setRssi(rssi);
                        found = true;
                        break;
                    }
                }

                // if device not found in the nearby list, then add it to the list
                if (!found) {

                    // A new device is added with the nickname found above, then the list is
                    // re-sorted with ComparatorBleDeviceItem and redrawn.
                    BleDeviceItem mBleDeviceItem = new BleDeviceItem(name,address, nickname, "", rssi, "power watch");
                    BleDeviceNearbyItemList.add(mBleDeviceItem);
                    Collections.sort(BleDeviceNearbyItemList, new ComparatorBleDeviceItem());
                    nearbyListAdapter.notifyDataSetChanged();

                }


            }else if(action.equals("com.lanratra.ibraceletplus.smartwristband2.bluetooth.le.ACTION_GATT_STACK_ERROR")) {
                Resources res = getResources();
                String info = res.getString(R.string.state_ble_stack_error);
                tvConnectState.setText(info);
            }else if(action.equals("smartwristband2.ACTION_NOTIFY_AUTH_DEVICE")) {
                // A missing error code reads as 200.
                int error_code = intent.getIntExtra("error_code",200);
                onNotifyAuthDevice(error_code);
            }else if(action.equals("smartwristband2.ACTION_NOTIFY_UPDATED_BINDED_DEVICE")) {
                onNotifyUpdatedBindedDevice();
            }
        }
    };

    /**
     * Loads the bound device from the database into the connected list and panel. It returns true
     * when the device has an address; otherwise it returns false, hides the panel and leaves the
     * list empty.
     */
    public boolean getConnectedListData() {

        Log.i(TAG, "getConnectedListData");

        BleDeviceConnectedItemList.clear();

        BleDeviceItem connectedItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(MainActivity.iBraceletplusHelper);

        String name = "";
        // A null address marks that no device is bound.
        if (null != connectedItem.getBleDeviceAddress()) {

            // use the nickname of the bound device if one is known
            if (items != null) {
                String nickname = "";

                Iterator<Map.Entry<Integer, BleDeviceItem>> iterator = items.getAllItems().entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Integer, BleDeviceItem> bracelet_item = iterator.next();
                    BleDeviceItem item = bracelet_item.getValue();
                    String mac = item.getBleDeviceAddress();
                    if (mac.equalsIgnoreCase(connectedItem.getBleDeviceAddress())) {
                        nickname = item.getNickname();
                        break;
                    }
                }

                // A non-empty nickname replaces the device name on the item itself, before the
                // item is added to the list.
                if(nickname.length() > 0) {
                    connectedItem.setBleDeviceName(nickname);
                }

            }
            name = connectedItem.getBleDeviceName();


            BleDeviceConnectedItemList.add(connectedItem);

            if(llConnected != null) {
                llConnected.setVisibility(View.VISIBLE);
                String mac = connectedItem.getBleDeviceAddress();
                String key[] = mac.split(":");
                String sKey = "";
                // Same suffix rule as in getView: a name without "(" gains the last two MAC
                // groups, while a nickname containing "(" is shown unchanged.
                if(!connectedItem.getBleDeviceName().contains("(")) {
                    sKey = "("+key[4] +key[5] + ")";
                    name = name + sKey;
                }
                tvConnectedName.setText(name);
                tvConnectedAddress.setText(connectedItem.getBleDeviceAddress());
            }

            return true;
        }

        if(llConnected != null) {
            llConnected.setVisibility(View.GONE);
        }

        return false;
    }
}
