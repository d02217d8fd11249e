/*
 * Part of the Robolectric host that stands in for the phone: Android's LE scanner takes an empty filter list as
 * "every advertiser", Robolectric's as none; this shadow gives the phone's behaviour.
 */
package band;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.List;

@Implements(BluetoothLeScanner.class)
public class ShadowLeScanner extends ShadowBluetoothLeScanner {

    @Implementation
    @Override
    protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        super.startScan(filters == null || filters.isEmpty() ? null : filters, settings, callback);
    }
}
