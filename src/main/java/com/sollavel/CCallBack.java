package com.sollavel;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Result of a characteristic read; status is compared with BluetoothGatt.GATT_SUCCESS.
 */
public interface CCallBack {
    /**
     * Read the characteristic's value only when status equals GATT_SUCCESS.
     */
    void callBack(BluetoothGattCharacteristic characteristic, int status);
}
