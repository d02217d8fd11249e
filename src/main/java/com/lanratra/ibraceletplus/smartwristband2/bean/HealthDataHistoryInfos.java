/*
 * Keeps HealthDataHistoryInfoItem objects in a HashMap under caller-chosen String keys; a repeated
 * key overwrites the old item, and getAllItem returns the live map, not a copy.
 */
package com.lanratra.ibraceletplus.smartwristband2.bean;

import java.util.HashMap;

public class HealthDataHistoryInfos {

    private HashMap<String,HealthDataHistoryInfoItem> mapItem;

    public HealthDataHistoryInfos(){
        mapItem = new HashMap<String, HealthDataHistoryInfoItem>();
    }
    public HashMap<String,HealthDataHistoryInfoItem> getAllItem(){
        return mapItem;
    }
    public void addItem(String key, HealthDataHistoryInfoItem item){
        mapItem.put(key,item);
    }
}
