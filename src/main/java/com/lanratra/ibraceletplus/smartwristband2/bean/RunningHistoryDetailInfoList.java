/*
 * Keeps detail samples in insertion order in an ArrayList; getAllItem returns that same list, so
 * changes made through it change this holder.
 */
package com.lanratra.ibraceletplus.smartwristband2.bean;

import java.util.ArrayList;

public class RunningHistoryDetailInfoList {	
	private ArrayList<RunningHistoryDetailInfoItem> mapItem = new ArrayList<RunningHistoryDetailInfoItem>();		
	
	public ArrayList<RunningHistoryDetailInfoItem> getAllItem(){
		return mapItem;
	}	
	
	public void addItem(RunningHistoryDetailInfoItem item){		
		mapItem.add(item);
	}
	

}
