/*
 * Indexes sleep segments by an Integer key in a HashMap; putting an existing key replaces the
 * segment, and getAllItems returns the live map.
 */
package com.lanratra.ibraceletplus.smartwristband2.bean;

import java.util.HashMap;

public class SleepItemExs {		
	private HashMap<Integer, SleepItemEx> mapItems = new HashMap<Integer, SleepItemEx>();		
	
	public HashMap<Integer, SleepItemEx> getAllItems(){
		return mapItems;
	}	
	
	public void addItem(Integer index, SleepItemEx item){
		mapItems.put(index, item);
	}
}
