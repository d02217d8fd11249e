package com.sollavel.Ble;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

/**
 * Bound service that owns the one BleManager of the update. Connection changes and service
 * discovery go out as broadcasts (BleActionsReceiver); characteristic values go to the listener,
 * posted to the main thread in the order they came.
 */
public class BleService extends Service {
	private static final String TAG = "BleService";
	public static final String ACTION_GATT_CONNECTED = "com.sollavel.Ble.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "com.sollavel.Ble.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.sollavel.Ble.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_DATA_AVAILABLE = "com.sollavel.Ble.ACTION_DATA_AVAILABLE";

	private final IBinder binder = new LocalBinder();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final BleManager bleManager = new BleManager(this);
	private BleServiceListener serviceListener;

	public class LocalBinder extends Binder {
		public BleService getService() {
			return BleService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public BleManager getBleManager() {
		return bleManager;
	}

	public void setServiceListener(BleServiceListener serviceListener) {
		this.serviceListener = serviceListener;
	}

	void broadcastUpdate(String action) {
		Log.i(TAG, action);
		// The broadcast carries no extras: the action alone is the event.
		sendBroadcast(new Intent(action));
	}

	void dataAvailable(final String address, final String uuid, final byte[] data) {
		// The listener is read when the runnable runs, so a listener set or cleared in between
		// decides who gets the value.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (serviceListener != null) {
					// ACTION_DATA_AVAILABLE is passed only as a label here; it is never broadcast.
					serviceListener.onDataAvailable(address, uuid, ACTION_DATA_AVAILABLE, data);
				}
			}
		});
	}
}
