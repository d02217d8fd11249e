/*
 * Indexes run summaries by running_id in a HashMap; adding an id already present replaces the
 * earlier summary, and getAllItem hands out the live map.
 */
package com.lanratra.ibraceletplus.smartwristband2.bean;

import java.util.HashMap;

public class RunningHistoryKeyInfos {	
	private HashMap<String, RunningHistoryKeyInfoItem> mapItem = new HashMap<String, RunningHistoryKeyInfoItem>();		
	
	public HashMap<String, RunningHistoryKeyInfoItem> getAllItem(){
		return mapItem;
	}	
	
	public void addItem(String running_id, RunningHistoryKeyInfoItem item){
		
		mapItem.put(running_id, item);
	}
	

}
