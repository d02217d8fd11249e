/*
 * Immutable after construction: the constructor takes every value and only getters follow, so
 * changing a figure means building a new SportInfo.
 */
package com.lanratra.ibraceletplus.smartwristband2.bean;

/**
 * A row of the calorie list: a sport type, its total and peak calories and its 96 quarter-hour
 * values for the histogram.
 */
public class SportInfo {

	private int type;
	private int viewMode;
	private int icon;
	private float totalCalories;
	private float[] progress;
	private String title;
	private int titleColor;
	private String unit;
	private float maxCalories;

	public SportInfo(int type, int viewMode, int icon, float totalCalories, float[] progress, String title, int titleColor,
			String unit, float maxCalories) {
		this.type = type;
		this.viewMode = viewMode;
		this.icon = icon;
		this.totalCalories = totalCalories;
		// The array is kept by reference, not copied, so writing into it later, or into what
		// getProgress returns, changes this row's histogram; a full day fills indexes 0 to 95.
		this.progress = progress;
		this.title = title;
		this.titleColor = titleColor;
		this.unit = unit;
		this.maxCalories = maxCalories;
	}

	public int getType() {
		return type;
	}

	public int getViewMode() {
		return viewMode;
	}

	public int getIcon() {
		return icon;
	}

	public float getTotalCalories() {
		return totalCalories;
	}

	public float[] getProgress() {
		return progress;
	}

	public String getTitle() {
		return title;
	}

	public int getTitleColor() {
		return titleColor;
	}

	public String getUnit() {
		return unit;
	}

	public float getMaxCalories() {
		return maxCalories;
	}
}
