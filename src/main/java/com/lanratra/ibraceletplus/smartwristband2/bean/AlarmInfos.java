/*
 * Keeps AlarmInfoItem objects in a HashMap by row id; re-adding an id replaces the old item, and
 * getAllItem returns the live map.
 */
package com.lanratra.ibraceletplus.smartwristband2.bean;

import java.util.HashMap;

public class AlarmInfos {
    private HashMap<Long,AlarmInfoItem> mapItem;

    public AlarmInfos(){
        mapItem = new HashMap<Long, AlarmInfoItem>();
    }
    public HashMap<Long,AlarmInfoItem> getAllItem(){
        return mapItem;
    }
    public void addItem(long rowid,AlarmInfoItem item){
        mapItem.put(rowid,item);
    }
}
