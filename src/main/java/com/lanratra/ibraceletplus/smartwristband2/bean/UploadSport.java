/*
 * Mutable holder for one row to upload, filled field by field through setters that store values
 * unchanged; sync and timezone can be set but have no getter here.
 */
package com.lanratra.ibraceletplus.smartwristband2.bean;

/**
 * An unsent sport_history row for the fitness upload; adddate is "yyyy-MM-dd HH:mm".
 */
public class UploadSport {

	private int id;
	private int step;
	private int distance;
	private int calorie;
	private int heartrate;
	private int type;
	private int sync;
	private String timezone;
	private String adddate;
	/**
	 * An int, where SportHistoryItem keeps a long, so any value passed to setTimestamp must
	 * already fit in 32 bits, at most 2147483647.
	 */
	private int timestamp;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getStep() {
		return step;
	}

	public void setStep(int step) {
		this.step = step;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public int getCalorie() {
		return calorie;
	}

	public void setCalorie(int calorie) {
		this.calorie = calorie;
	}

	public int getHeartrate() {
		return heartrate;
	}

	public void setHeartrate(int heartrate) {
		this.heartrate = heartrate;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setSync(int sync) {
		this.sync = sync;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public String getAdddate() {
		return adddate;
	}

	public void setAdddate(String adddate) {
		this.adddate = adddate;
	}

	public int getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}
}
