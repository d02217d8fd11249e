/*
 * Records a help entry with an id, name, phone, double latitude and longitude, an int
 * locationwhere and a time string. All are public fields set by the constructor, and the
 * coordinates get no range check.
 */
package com.lanratra.ibraceletplus.smartwristband2.bean;

public class HelpRecordItem {
    public int id;
    public String name;
    public String phone;
    public double latitude;
    public double longitude;



    public int locationwhere;
    public String time;

    public HelpRecordItem(int id, String name, String phone, double latitude, double longitude, int locationwhere, String time) {
        this.id = id;
        this.name = name;
        this.phone = phone;
        this.latitude = latitude;
        this.longitude = longitude;
        this.locationwhere = locationwhere;
        this.time = time;
    }
}
