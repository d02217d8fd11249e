/*
 * Backs a list view of discovered Bluetooth LE devices. addDevice appends a device only the first
 * time it is seen, so rows keep their insertion order, and it stores the device's name at that
 * point. Every call, repeated or not, overwrites the device's RSSI, so a redrawn row shows the
 * latest reading. getView fills each recycled row from the list position, the name map, the RSSI
 * map and the shared BleDevicesList.pairedDevices collection. clear swaps in a new empty list
 * while both maps keep their entries.
 */
package com.sollavel.Adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sollavel.Fragment.BleDevicesList;
import com.lanratra.ibraceletplus.smartwristband2.OtaSollavelActivity;
import com.lanratra.ibraceletplus.smartwristband2.R;

import java.util.ArrayList;
import java.util.HashMap;

public class BleDevicesAdapter extends BaseAdapter {

    private static class ViewHolder {
        TextView deviceName;
        TextView deviceAddress;
        TextView deviceRssi;
    }

    private final LayoutInflater inflater;
    /**
     * Only ever written, never cleared, so every device that went through addDevice has a reading
     * to show.
     */
    private final HashMap<BluetoothDevice, Integer> rssiMap = new HashMap<>();
    private ArrayList<BluetoothDevice> leDevices = new ArrayList<>();
    private HashMap<BluetoothDevice, String> deviceNameMapping = new HashMap<>();

    public BleDevicesAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void addDevice(BluetoothDevice device, int rssi, String deviceName) {
        // The duplicate check relies on BluetoothDevice equality; for a known device the name
        // passed now is ignored and the first recorded name stays.
        if (!leDevices.contains(device)) {
            OtaSollavelActivity.Log.i("BleDevicesAdapter", "Add device: ["+deviceName+"] "+device.getAddress());
            leDevices.add(device);
            //mapping the name to the device; devices in the list are not resorted, they always keep the same order.
            deviceNameMapping.put(device, deviceName);
        }
        rssiMap.put(device, rssi);
    }

    /**
     * Hands out the live list, not a copy, so changes by the caller show up in the adapter; after
     * clear the returned reference no longer follows the adapter's new list.
     */
    public ArrayList<BluetoothDevice> returnDevices () {
        return this.leDevices;
    }

    public BluetoothDevice getDevice(int position) {
        return this.leDevices.get(position);
    }

    public void clear() {
        this.leDevices.clear();
        this.leDevices = null;
        this.leDevices = new ArrayList<BluetoothDevice>();
    }

    @Override
    public int getCount() {
        return this.leDevices.size();
    }

    @Override
    public Object getItem(int position) {
        return this.leDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the id; it stays tied to the same device because the list is only
        // appended to until clear.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        // General ListView optimization code.
        if (view == null) {
            // Inflated with no parent, so the inflater does not apply layout parameters from the
            // row layout's root.
            view = inflater.inflate(R.layout.ota_ble_devices_adapter, null);
            viewHolder = new ViewHolder();
            viewHolder.deviceAddress = (TextView) view.findViewById(R.id.device_address);
            viewHolder.deviceName = (TextView) view.findViewById(R.id.device_name);
            viewHolder.deviceRssi = (TextView) view.findViewById(R.id.device_rssi);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        BluetoothDevice device = leDevices.get(position);

        String deviceName = deviceNameMapping.get(device);

        //mark devices already paired in BleDevicesList with a red suffix
        if(BleDevicesList.pairedDevices.contains(device)) {
            if (deviceName != null && deviceName.length() > 0) {
                SpannableString ss = new SpannableString(deviceName);
                viewHolder.deviceName.setText(ss);
            } else {
                viewHolder.deviceName.setText(R.string.unknown_device);
            }

            Spannable spanString = new SpannableString(" [Paired device]");
            spanString.setSpan(new ForegroundColorSpan(Color.RED), 0, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Appending after setText keeps the name as it is and colours only the suffix; the
            // suffix also follows the unknown-device text when no name was recorded.
            viewHolder.deviceName.append(spanString);
        }
        else {
            if (deviceName != null && deviceName.length() > 0)
                viewHolder.deviceName.setText(deviceName);
            else
                viewHolder.deviceName.setText(R.string.unknown_device);
        }
        viewHolder.deviceAddress.setText(device.getAddress());
        // The Integer from the map becomes text through concatenation, giving for example "-67
        // dBm".
        viewHolder.deviceRssi.setText(rssiMap.get(device) + " dBm");
        return view;
    }
}
