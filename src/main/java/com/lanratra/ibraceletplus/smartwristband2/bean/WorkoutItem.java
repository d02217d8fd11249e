package com.lanratra.ibraceletplus.smartwristband2.bean;

/**
 * A step count delta and the time it was read (ms).
 */
public class WorkoutItem {

	private int count;
	/**
	 * A long, so a System.currentTimeMillis() value fits without loss.
	 */
	private long timestamp;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
