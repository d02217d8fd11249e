/*
 * Each of BleService's three connection actions becomes one listener call; createIntentFilter
 * gives the filter to register the receiver with, and any other action is only logged.
 */
package com.sollavel.Ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Turns the connection broadcasts of BleService into calls on its listener.
 */
public class BleActionsReceiver extends BroadcastReceiver {
	private static final String TAG = "BleActionsReceiver";
	/**
	 * The listener is fixed at construction and is used without a null check, so a receiver must
	 * be made with one.
	 */
	private final BleServiceListener bleServiceListener;

	public BleActionsReceiver(BleServiceListener bleServiceListener) {
		this.bleServiceListener = bleServiceListener;
	}

	public static IntentFilter createIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(BleService.ACTION_GATT_CONNECTED);
		filter.addAction(BleService.ACTION_GATT_DISCONNECTED);
		filter.addAction(BleService.ACTION_GATT_SERVICES_DISCOVERED);
		return filter;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		android.util.Log.i(TAG, action);
		if (BleService.ACTION_GATT_CONNECTED.equals(action)) {
			bleServiceListener.onConnected();
		} else if (BleService.ACTION_GATT_DISCONNECTED.equals(action)) {
			bleServiceListener.onDisconnected();
		} else if (BleService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
			bleServiceListener.onServiceDiscovered();
		}
	}
}
