package com.lanratra.ibraceletplus.smartwristband2.bean;

/**
 * The value type of NoticeItems; nothing reads or writes a notice yet.
 */
public class NoticeItem {
}
