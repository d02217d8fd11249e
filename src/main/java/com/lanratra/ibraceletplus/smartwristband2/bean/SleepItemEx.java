/*
 * Describes one sleep segment as a start, a period and a type code.
 */
package com.lanratra.ibraceletplus.smartwristband2.bean;

public class SleepItemEx {
	private int mType;
	private int mStart;
	private int mPeriod;

	/**
	 * Argument order is start, period, type; since all three are ints, a call with them swapped
	 * still compiles.
	 */
	public SleepItemEx(int start, int period, int type) {
		this.setmType(type);
		this.setmStart(start);
		this.setmPeriod(period);
	}

	public int getmType() {
		return mType;
	}

	public void setmType(int mType) {
		this.mType = mType;
	}

	public int getmStart() {
		return mStart;
	}

	public void setmStart(int mStart) {
		this.mStart = mStart;
	}

	public int getmPeriod() {
		return mPeriod;
	}

	public void setmPeriod(int mPeriod) {
		this.mPeriod = mPeriod;
	}

}
