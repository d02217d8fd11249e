package com.sollavel.Ble;

/**
 * Events of the GATT link kept by BleService. They arrive on the main thread: the connection
 * events through BleActionsReceiver, the characteristic values from BleService directly.
 * onDataAvailable gets the device address, the characteristic UUID as a string, the action that
 * carried it (BleService.ACTION_DATA_AVAILABLE) and the value.
 */
public interface BleServiceListener {
	void onConnected();

	void onDisconnected();

	void onServiceDiscovered();

	/**
	 * Compare uuid with a UUID's toString(), which gives lowercase hex; data is the
	 * characteristic's raw value.
	 */
	void onDataAvailable(String deviceAddress, String uuid, String action, byte[] data);
}
