/*
 * Keeps DeviceSportHistoryItem objects in a HashMap keyed by a date string; adding the same
 * addDate again replaces the earlier item, and getAlHistoryItem returns the live map.
 */
package com.lanratra.ibraceletplus.smartwristband2.bean;

import java.util.HashMap;

public class DeviceSportHistory {
    private HashMap<String,DeviceSportHistoryItem> mapHistoryItem;

    public DeviceSportHistory(){
        mapHistoryItem = new HashMap<String,DeviceSportHistoryItem>();
    }
    public HashMap<String,DeviceSportHistoryItem> getAlHistoryItem(){
        return mapHistoryItem;
    }
    public void addHistoryItem(String addDate,DeviceSportHistoryItem deviceHistoryItem){
        mapHistoryItem.put(addDate,deviceHistoryItem);
    }
}
