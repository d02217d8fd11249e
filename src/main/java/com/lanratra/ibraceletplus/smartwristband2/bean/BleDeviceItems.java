/*
 * Stores BleDeviceItem objects by Integer index in a HashMap; a repeated index overwrites the old
 * item, and getAllItems returns the live, unordered map.
 */
package com.lanratra.ibraceletplus.smartwristband2.bean;

import java.util.HashMap;

public class BleDeviceItems {
    private HashMap<Integer, BleDeviceItem> mapItems;

    public BleDeviceItems(){
        mapItems = new HashMap<Integer, BleDeviceItem>();
    }
    public HashMap<Integer, BleDeviceItem> getAllItems(){
        return mapItems;
    }

    public void addItem(Integer index,BleDeviceItem item){
        mapItems.put(index,item);
    }
}
