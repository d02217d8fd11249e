/*
 * Orders BleDeviceItem objects by getRssi in descending order, using explicit comparisons rather
 * than subtraction; for example, an RSSI of -40 sorts ahead of -70.
 */
package com.lanratra.ibraceletplus.smartwristband2.bean;

import java.util.Comparator;

public class ComparatorBleDeviceItem implements Comparator<BleDeviceItem> {

    // stronger signal (higher RSSI) sorts first
    @Override
    public int compare(BleDeviceItem object1, BleDeviceItem object2) {
        int p1 = object1.getRssi();
        int p2 = object2.getRssi();

        if(p1>p2){
            return -1;
        }else if(p1<p2){
            return 1;
        }else{
            return 0;
        }
    }
}
