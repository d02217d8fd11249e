/*
 * Wraps Bluetooth LE scanning behind start/stop calls. Below API 21 it uses the adapter's legacy
 * LE scan, and from 21 on it uses the BluetoothLeScanner API. start() launches a named thread
 * whose run() only issues the start call and returns. stop() clears the flag, interrupts and drops
 * that thread, and stops the scan with the callback object that BleScanCallback supplies. The
 * isScanning flag, not the thread's life, is what guards against a second start.
 */
package com.sollavel.Ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.lanratra.ibraceletplus.smartwristband2.OtaSollavelActivity;
import com.sollavel.Utils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class BleDevicesScanner implements Runnable {
	private static final String TAG = "BleDevicesScanner";
	private static final long DEFAULT_SCAN_PERIOD = 500;
	public static final long PERIOD_SCAN_ONCE = (long) -1;

	private List<ScanFilter> filters;
	private BluetoothLeScanner mLEScanner;
	private ScanSettings settings;
	private final BluetoothAdapter bluetoothAdapter;
	private BleScanCallback bleScanCallback;
	private Thread scanThread;
	@SuppressWarnings("unused")
	private final Handler mainThreadHandler = new Handler(
			Looper.getMainLooper());

	private long scanPeriod = DEFAULT_SCAN_PERIOD;


	private boolean isScanning = false;

	/**
	 * Throws IllegalArgumentException on a null adapter. On API 21+ it also builds low-latency
	 * settings and an empty filter list, so startScan there applies no filtering.
	 */
	public BleDevicesScanner(BluetoothAdapter bluetoothAdapter,
			BleScanCallback callback) {
		if (bluetoothAdapter == null) {
			throw new IllegalArgumentException("Adapter should not be null");
		}

		OtaSollavelActivity.Log.i(TAG, "callback!=null: " + (callback != null));

		this.bluetoothAdapter = bluetoothAdapter;
		if(android.os.Build.VERSION.SDK_INT >= 21){
			mLEScanner = bluetoothAdapter.getBluetoothLeScanner();
	        settings = new ScanSettings.Builder()
	                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
	                .build();
	        filters = new ArrayList<ScanFilter>();
		}
		bleScanCallback = callback;


	}
	
	/**
	 * Any negative period collapses to PERIOD_SCAN_ONCE, so -5 is stored as -1.
	 */
	public synchronized void setScanPeriod(long period){
		if(period < 0)
			period = PERIOD_SCAN_ONCE;
		scanPeriod = period;
	}

	/**
	 * True only while the worker thread is alive, and that thread ends as soon as run() has issued
	 * the start call, so this can read false while a scan is still running.
	 */
	public boolean isScanning() {
		return scanThread != null && scanThread.isAlive();
	}

	public boolean getScanningState() {
		return isScanning;
	}

	public void start() {
		OtaSollavelActivity.Log.i(TAG, "start()");
		// Returns early while the flag set in run() is still true; stop() or a failed start clears
		// it.
		if(getScanningState())
			return;
		if (scanThread != null) {
			scanThread.interrupt();
		}
		scanThread = new Thread(this);
		scanThread.setName(TAG);
		scanThread.start();
	}

	public void stop() {
		OtaSollavelActivity.Log.i(TAG, "stop()");
		isScanning = false;
		Utils.printAmiccomStackTrace(TAG);
		if (scanThread != null) {
			scanThread.interrupt();
			scanThread = null;
		}
		// The stop call must go through the same API and callback that run() used to start the
		// scan.
		if (Build.VERSION.SDK_INT < 21) {
			bluetoothAdapter.stopLeScan(bleScanCallback.getLeScanCallback());
		} else {
			// Synchronized on this, like the start call in run() and setScanPeriod, so stopScan
			// cannot interleave with startScan.
			synchronized (this) {
				mLEScanner.stopScan(bleScanCallback.getScanCallback());
			}
		}
	}

	@Override
	public void run() {		
		OtaSollavelActivity.Log.i(TAG, "run()");
		try {
			// Set before the start call; cleared again below if starting throws.
			isScanning = true;
			if (Build.VERSION.SDK_INT < 21) {
				bluetoothAdapter.startLeScan(bleScanCallback
						.getLeScanCallback());
			} else {
				synchronized (this) {
					mLEScanner.startScan(filters, settings,
							bleScanCallback.getScanCallback());

				}
			}
		} catch (Exception e) {
			// Clearing the flag lets a later start() try again.
			isScanning = false;
			e.printStackTrace();
		}
	}
}
