package com.sollavel;

import android.bluetooth.BluetoothGattDescriptor;

/**
 * Result of a descriptor read or of a notification/indication enable (the descriptor write);
 * status is compared with BluetoothGatt.GATT_SUCCESS.
 */
public interface CallBack {
    /**
     * Any status other than GATT_SUCCESS means the read or enable failed.
     */
    void callBack(BluetoothGattDescriptor descriptor, int status);
}
