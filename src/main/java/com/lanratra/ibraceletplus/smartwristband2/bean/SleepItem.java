/*
 * Pairs a sleep type code with an angle value in a small mutable holder.
 */
package com.lanratra.ibraceletplus.smartwristband2.bean;

public class SleepItem {
	private int mType;
	private float mAngle;

	public SleepItem(int type, float angle) {
		this.setmType(type);
		this.setmAngle(angle);
	}

	public int getmType() {
		return mType;
	}

	public void setmType(int mType) {
		this.mType = mType;
	}

	public float getmAngle() {
		return mAngle;
	}

	public void setmAngle(float mAngle) {
		this.mAngle = mAngle;
	}

}
