package com.sollavel.Ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.lanratra.ibraceletplus.smartwristband2.OtaSollavelStartUpdate;
import com.sollavel.CCallBack;
import com.sollavel.CallBack;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The GATT client of the update. One operation is in flight at a time (the platform refuses a
 * second one, the callers retry): the CallBack/CCallBack given with a read or an enable is called
 * with its result on the Bluetooth thread, and the enable-complete flags are set there too, so
 * that callers may wait for them on any thread.
 */
public class BleManager {
	private static final String TAG = "BleManager";
	/**
	 * The Client Characteristic Configuration descriptor from the Bluetooth standard; writing it
	 * is what makes the device send notifications or indications.
	 */
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/** BluetoothProfile.STATE_DISCONNECTED, STATE_CONNECTING or STATE_CONNECTED. */
	public static int connectionState = BluetoothProfile.STATE_DISCONNECTED;

	private final BleService bleService;
	private Activity activity;
	private BluetoothManager bluetoothManager;
	private BluetoothAdapter adapter;
	/**
	 * volatile because connect and setGattNull replace it while other threads read it.
	 */
	private volatile BluetoothGatt gatt;
	private String address;
	/** Status of the last service discovery; -1 until one has finished on this connection. */
	private volatile int gattState = -1;
	private volatile boolean notifyEnableCompleteFlag = false;
	private volatile boolean indicateEnableCompleteFlag = false;
	private CallBack descriptorCallBack;
	private CCallBack characteristicCallBack;

	BleManager(BleService bleService) {
		this.bleService = bleService;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public boolean initialize(Context context) {
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				Log.i(TAG, "Unable to get BluetoothManager.");
				return false;
			}
		}
		adapter = bluetoothManager.getAdapter();
		return adapter != null;
	}

	public BluetoothAdapter getAdapter() {
		return adapter;
	}

	/**
	 * Connects again through the kept gatt when it belongs to the same address, else opens a new
	 * one.
	 */
	public boolean connect(Context context, String address) {
		if (adapter == null || address == null) {
			Log.i(TAG, "Adapter not initialized or unspecified address.");
			return false;
		}
		// Reset so a status left from an earlier connection is not read as this connection's
		// discovery result.
		gattState = -1;
		if (gatt != null && address.equals(this.address)) {
			Log.i(TAG, "Use the existing gatt to connect " + address);
			if (!gatt.connect()) {
				return false;
			}
		} else {
			BluetoothDevice device = adapter.getRemoteDevice(address);
			Log.i(TAG, "Create a new connection to " + address);
			// autoConnect false connects directly now rather than waiting for the device to show
			// up.
			gatt = device.connectGatt(context, false, gattCallback);
			this.address = address;
		}
		// Set before the platform answers; onConnectionStateChange then overwrites it with the
		// reported state.
		connectionState = BluetoothProfile.STATE_CONNECTING;
		return true;
	}

	public void disconnect() {
		if (gatt != null) {
			// Only starts the disconnect: the state changes when onConnectionStateChange reports
			// it, and the gatt is kept for connect to reuse.
			gatt.disconnect();
		}
	}

	public BluetoothGatt getGatt() {
		return gatt;
	}

	public void setGattNull() {
		gatt = null;
	}

	public int getGattState() {
		return gattState;
	}

	public int getState() {
		return connectionState;
	}

	public void setState(int state) {
		connectionState = state;
	}

	/**
	 * Clears the platform's cache of the remote services (a hidden BluetoothGatt method), so the
	 * services are read again from the device.
	 */
	public boolean refreshDeviceCache(BluetoothGatt gatt) {
		if (gatt == null) {
			return false;
		}
		try {
			// refresh is not in the public API, so it is looked up by reflection; where it is
			// missing or fails, false is returned.
			Method refresh = gatt.getClass().getMethod("refresh");
			return (Boolean) refresh.invoke(gatt);
		} catch (Exception e) {
			Log.i(TAG, "refreshDeviceCache: " + e);
			return false;
		}
	}

	public List<BluetoothGattService> getSupportedGattServices() {
		// Null without a gatt; before discovery finishes the list may be empty.
		return gatt == null ? null : gatt.getServices();
	}

	public BluetoothGattService getSupportedGattService(UUID uuid) {
		return gatt == null ? null : gatt.getService(uuid);
	}

	public boolean readCharacteristic(BluetoothGattCharacteristic characteristic, CCallBack cCallBack) {
		// Stored before the read starts so that the answer, which may come at once, finds it.
		characteristicCallBack = cCallBack;
		return gatt != null && gatt.readCharacteristic(characteristic);
	}

	public boolean readDescriptor(BluetoothGattDescriptor descriptor, CallBack callBack) {
		descriptorCallBack = callBack;
		return gatt != null && gatt.readDescriptor(descriptor);
	}

	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		// No callback is taken: completion only clears the update's write lock in
		// onCharacteristicWrite.
		return gatt != null && gatt.writeCharacteristic(characteristic);
	}

	/**
	 * Turns notifications on or off and writes the client configuration descriptor; callBack gets
	 * the result of that write.
	 */
	public boolean notifyCharacteristic(BluetoothGattCharacteristic characteristic, boolean enable, CallBack callBack) {
		// Stored before the write starts, for the same reason as in readCharacteristic.
		descriptorCallBack = callBack;
		return enableCharacteristic(characteristic, enable,
				enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
	}

	public boolean indicateCharacteristic(BluetoothGattCharacteristic characteristic) {
		// Indications report only through indicateEnableCompleteFlag, and any callback left from
		// an earlier request is dropped.
		descriptorCallBack = null;
		return enableCharacteristic(characteristic, true, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
	}

	private boolean enableCharacteristic(BluetoothGattCharacteristic characteristic, boolean enable, byte[] value) {
		// setCharacteristicNotification only routes values locally; the descriptor write below is
		// what tells the device.
		if (gatt == null || characteristic == null || !gatt.setCharacteristicNotification(characteristic, enable)) {
			return false;
		}
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
		if (descriptor == null) {
			// A characteristic without the configuration descriptor cannot be enabled, and neither
			// flag is set.
			return false;
		}
		descriptor.setValue(value);
		return gatt.writeDescriptor(descriptor);
	}

	public boolean getNotifyEnableCompleteFlag() {
		return notifyEnableCompleteFlag;
	}

	public void resetNotifyEnableCompleteFlag() {
		notifyEnableCompleteFlag = false;
	}

	/**
	 * True while no notify enable or disable write has completed since the last reset.
	 */
	public boolean isFlagReset() {
		return !notifyEnableCompleteFlag;
	}

	public boolean getIndicateEnalbeCompleteFlag() {
		return indicateEnableCompleteFlag;
	}

	public void resetIndicateEnableCompleteFlag() {
		indicateEnableCompleteFlag = false;
	}

	/**
	 * Each callback answers one request: it is taken before it runs, so that a request made from
	 * inside it keeps its own.
	 */
	private void callDescriptorCallBack(BluetoothGattDescriptor descriptor, int status) {
		CallBack callBack = descriptorCallBack;
		descriptorCallBack = null;
		if (callBack != null) {
			callBack.callBack(descriptor, status);
		}
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Log.i(TAG, "onConnectionStateChange status: " + status + ", newState: " + newState);
			// The reported state is copied for every change, including ones with an error status.
			connectionState = newState;
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				// A new connection has to discover its services again; -1 marks the discovery as
				// pending.
				gattState = -1;
				bleService.broadcastUpdate(BleService.ACTION_GATT_CONNECTED);
				// Only starts discovery; the result arrives in onServicesDiscovered.
				Log.i(TAG, "Start service discovery: " + gatt.discoverServices());
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// The status is not checked, so any drop to disconnected, including a failed
				// connect, is broadcast.
				bleService.broadcastUpdate(BleService.ACTION_GATT_DISCONNECTED);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Log.i(TAG, "onServicesDiscovered status: " + status);
			// Stored on failure too, so getGattState tells a failed discovery (non-zero) from a
			// pending one (-1).
			gattState = status;
			if (status == BluetoothGatt.GATT_SUCCESS) {
				bleService.broadcastUpdate(BleService.ACTION_GATT_SERVICES_DISCOVERED);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Taken before it runs, for the same reason as in callDescriptorCallBack.
			CCallBack cCallBack = characteristicCallBack;
			characteristicCallBack = null;
			if (cCallBack != null) {
				cCallBack.callBack(characteristic, status);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Lets the update send its next data packet.
			OtaSollavelStartUpdate.onCharacteristicWriteLock = false;
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// The value is copied now: the next notification overwrites the characteristic.
			byte[] value = characteristic.getValue();
			bleService.dataAvailable(gatt.getDevice().getAddress(), characteristic.getUuid().toString(),
					value == null ? null : value.clone());
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			callDescriptorCallBack(descriptor, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			Log.i(TAG, "onDescriptorWrite " + descriptor.getCharacteristic().getUuid() + " status: " + status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// The written value tells the two apart: the indication value sets the indicate
				// flag, while both the notification enable and disable values set the notify flag.
				if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
					indicateEnableCompleteFlag = true;
				} else {
					notifyEnableCompleteFlag = true;
				}
			}
			// Also called on failure, with the status, so a waiting caller sees the error.
			callDescriptorCallBack(descriptor, status);
		}
	};
}
