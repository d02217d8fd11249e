package com.lanratra.ibraceletplus.smartwristband2.bean;

/**
 * Highest, average and lowest heart rate of a period.
 */
public class heartMaxMinItem {

	/**
	 * Public and mutable; the only constructor overwrites these zeros.
	 */
	public int max = 0;
	public int average = 0;
	public int min = 0;

	public heartMaxMinItem(int max, int average, int min) {
		this.max = max;
		this.average = average;
		this.min = min;
	}
}
