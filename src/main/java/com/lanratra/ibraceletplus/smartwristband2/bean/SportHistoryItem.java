package com.lanratra.ibraceletplus.smartwristband2.bean;

/**
 * One sport_history row or one summed group of rows. The screens read only the steps, type,
 * timestamp and total time, so only those are kept of what the queries hand over.
 */
public class SportHistoryItem {

	private int step;
	private int type;
	private long timestamp;
	private int totalTime;

	/**
	 * distance, calorie and addDate are taken but dropped; this constructor leaves timestamp and
	 * totalTime at 0.
	 */
	public SportHistoryItem(int step, int distance, int calorie, String addDate, int type) {
		this.step = step;
		this.type = type;
	}

	/**
	 * The sixth argument must be a long to land here; an int picks the totalTime constructor.
	 */
	public SportHistoryItem(int step, int distance, int calorie, String addDate, int type, long timestamp) {
		this(step, distance, calorie, addDate, type);
		this.timestamp = timestamp;
	}

	/**
	 * totalTime is the number of rows summed into the group, one per minute.
	 */
	public SportHistoryItem(int step, int distance, int calorie, String addDate, int type, int totalTime) {
		this(step, distance, calorie, addDate, type);
		this.totalTime = totalTime;
	}

	/**
	 * id, uid, macid, isupload, timezone and heartrate are dropped as well.
	 */
	public SportHistoryItem(int id, String uid, String macid, int step, int distance, int calorie, int type, int isupload,
			String timezone, int heartrate, long timestamp, String addDate) {
		this(step, distance, calorie, addDate, type, timestamp);
	}

	public int getStep() {
		return step;
	}

	public int getType() {
		return type;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public int getTotalTime() {
		return totalTime;
	}
}
