package com.lanratra.ibraceletplus.smartwristband2.bean;

import java.util.HashMap;

/**
 * Sport records keyed by their adddate. A repeated key replaces the earlier item.
 */
public class SportHistory {

	private HashMap<String, SportHistoryItem> mapHistoryItem = new HashMap<String, SportHistoryItem>();

	/**
	 * Returns the live map, not a copy, so changes made through it change this history.
	 */
	public HashMap<String, SportHistoryItem> getAlHistoryItem() {
		return mapHistoryItem;
	}

	public void addHistoryItem(String strDate, SportHistoryItem item) {
		mapHistoryItem.put(strDate, item);
	}
}
