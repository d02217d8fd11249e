/*
 * Indexes sleep history items by a timezone string; adding under a key already present replaces
 * the earlier item, and getAlHistoryItem returns the live map.
 */
package com.lanratra.ibraceletplus.smartwristband2.bean;

import java.util.HashMap;

public class SleepHistory {
	
	private HashMap<String, SleepHistoryItem> mapHistoryItem = new HashMap<String, SleepHistoryItem>();		
	
	public HashMap<String, SleepHistoryItem> getAlHistoryItem(){
		return mapHistoryItem;
	}	
	
	public void addHistoryItem(String strTimezone, SleepHistoryItem item){
		
		mapHistoryItem.put(strTimezone, item);
	}
}
