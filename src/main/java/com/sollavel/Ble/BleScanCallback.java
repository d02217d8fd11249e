package com.sollavel.Ble;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound service holding the scan callbacks that BleDevicesScanner starts and stops the scan with
 * (the same objects both times); every hit goes to the listener with the advertised name.
 */
@SuppressLint("NewApi")
public class BleScanCallback extends Service {
	private final IBinder binder = new LocalBinder();
	private BleServiceListener serviceListener;

	public interface BleServiceListener {
		void onLeScanListener(BluetoothDevice device, int rssi, byte[] scanRecord, String deviceName);
	}

	public class LocalBinder extends Binder {
		public BleScanCallback getService() {
			return BleScanCallback.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public void setServiceListener(BleServiceListener serviceListener) {
		this.serviceListener = serviceListener;
	}

	/**
	 * Hits that arrive before a listener is set, or after it is set to null, are dropped.
	 */
	private void deliver(BluetoothDevice device, int rssi, byte[] scanRecord, String deviceName) {
		if (serviceListener != null) {
			serviceListener.onLeScanListener(device, rssi, scanRecord, deviceName);
		}
	}

	private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// The platform's name for the device, which may be null when it is not known.
			deliver(device, rssi, scanRecord, device.getName());
		}
	};

	private ScanCallback scanCallback;

	public BluetoothAdapter.LeScanCallback getLeScanCallback() {
		return leScanCallback;
	}

	/**
	 * Made on first use, so that API levels below 21, which lack ScanCallback, never load it.
	 */
	public ScanCallback getScanCallback() {
		if (scanCallback == null) {
			scanCallback = new ScanCallback() {
				@Override
				public void onScanResult(int callbackType, ScanResult result) {
					ScanRecord record = result.getScanRecord();
					// The advertised name is preferred, with the device's name as the fallback; if
					// both are missing, the name is null.
					String name = record != null && record.getDeviceName() != null ? record.getDeviceName() : result.getDevice().getName();
					// The raw advertising bytes, or null when there is no scan record.
					deliver(result.getDevice(), result.getRssi(), record != null ? record.getBytes() : null, name);
				}
			};
		}
		return scanCallback;
	}
}
