/*
 * Stores NoticeItem objects in a HashMap by Integer id; addHistoryItem puts into this map,
 * replacing any item with the same id, and getAllNoticeItems returns the live map.
 */
package com.lanratra.ibraceletplus.smartwristband2.bean;

import java.util.HashMap;

public class NoticeItems {
    private HashMap<Integer, NoticeItem> mapNoticeItems;

    public NoticeItems(){
        mapNoticeItems = new HashMap<Integer, NoticeItem>();
    }
    public HashMap<Integer,NoticeItem> getAllNoticeItems(){
        return mapNoticeItems;
    }
    public void addHistoryItem(Integer id,NoticeItem noticeItem){
        mapNoticeItems.put(id,noticeItem);
    }
}
