/*
 * Holds one recorded location sample of a run: position, heading, altitude, fix type and accuracy,
 * satellite count and speed, tied to a run id, macid and uid.
 */
package com.lanratra.ibraceletplus.smartwristband2.bean;

public class RunningHistoryDetailInfoItem {		
	public int id;
	public String running_id;
	public float latitude;
	public float longitude;
	public int direction;
	public float altitude;
	public int locType;
	public float radius;
	public int satellite_number;
	public int speed;
	
	public String macid;
	public String uid;
	public String date;

	/**
	 * date is not a constructor argument; it stays null until setDate is called, which returns
	 * this so the call can be chained onto construction.
	 */
	public RunningHistoryDetailInfoItem(int id, String running_id,
			float latitude, float longitude, int direction, float altitude,
			int locType, float radius, int satellite_number, int speed, String macid, String uid){
		this.id = id;
		this.running_id = running_id;
		this.latitude = latitude;		
		this.longitude = longitude;
		this.direction = direction;
		this.altitude = altitude;
		this.locType = locType;
		this.radius = radius;
		this.satellite_number = satellite_number;
		this.speed = speed;
		this.macid = macid;
		this.uid = uid;
	}
	
	public RunningHistoryDetailInfoItem setDate(String date){
		this.date = date;
		return this;
	}
}
