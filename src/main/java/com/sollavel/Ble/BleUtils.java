package com.sollavel.Ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

public class BleUtils {
	/**
	 * 1: the device has no Bluetooth, 2: it has no Bluetooth LE, 0: Bluetooth LE can be used.
	 */
	public static int getBleStatus(Context context) {
		// The adapter check comes first, so a phone without Bluetooth gives 1, never 2.
		if (getBluetoothAdapter(context) == null) {
			return 1;
		}
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			return 2;
		}
		return 0;
	}

	public static BluetoothAdapter getBluetoothAdapter(Context context) {
		BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		// Null when the system offers no Bluetooth service; getBleStatus then reports 1.
		return bluetoothManager == null ? null : bluetoothManager.getAdapter();
	}
}
