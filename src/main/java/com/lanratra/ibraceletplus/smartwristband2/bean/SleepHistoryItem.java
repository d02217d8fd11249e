/*
 * Holds one sleep record: durations for four sleep stages, with a rate and a goal rate per stage,
 * plus owner ids, upload flag, timezone, heart rate, timestamp and date string. Items can be
 * summed in place with add or the single-stage add methods, so one item can accumulate totals from
 * several others.
 */
package com.lanratra.ibraceletplus.smartwristband2.bean;

public class SleepHistoryItem {

	private int id;
	private String uid;
	private String macid;
	/**
	 * Each stage has a triple of duration, rate and goal rate; only the durations come through the
	 * constructors, and the rates are set through setters.
	 */
	private int mAwake;
	private int mAwakeRate;
	private int mAwakeGoalRate;
	private int mExtremelyLight;
	private int mExtremelyLightRate;
	private int mExtremelyLightGoalRate;
	private int mLight;
	private int mLightRate;
	private int mLightGoalRate;
	private int mDeep;
	private int mDeepRate;
	private int mDeepGoalRate;
	
	private int isupload;
	private String timezone;
	private int heartrate;
	/**
	 * Kept as a long alongside the addDate string; neither is derived from the other here.
	 */
	private long timestamp;
	private String addDate;										

	/**
	 * Sets only the four stage durations; every other field keeps its default, 0 or null.
	 */
	public SleepHistoryItem(int mAwake,int mExtremelyLight,int mLight, int mDeep) 
	{
		this.setmAwake(mAwake);
		this.setmExtremelyLight(mExtremelyLight);
		this.setmLight(mLight);
		this.setmDeep(mDeep);
	}
	
	/**
	 * Fills everything except the eight rate and goal-rate fields, which stay 0 until their
	 * setters are called.
	 */
	public SleepHistoryItem(int id, String uid, String macid, int mAwake, int mExtremelyLight,int mLight, int mDeep,
			int isupload, String timezone, int heartrate, long timestamp,
			String addDate)
	{
		this.setId(id);
		this.setUid(uid);
		this.setMacid(macid);
		this.setmAwake(mAwake);
		this.setmExtremelyLight(mExtremelyLight);
		this.setmLight(mLight);
		this.setmDeep(mDeep);
		this.setIsupload(isupload);
		this.setTimezone(timezone);
		this.setHeartrate(heartrate);
		this.setTimestamp(timestamp);
		this.setAddDate(addDate);
	}

	public String getAddDate() {
		return addDate;
	}

	public void setAddDate(String addDate) {
		this.addDate = addDate;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getMacid() {
		return macid;
	}

	public void setMacid(String macid) {
		this.macid = macid;
	}

	

	public int getIsupload() {
		return isupload;
	}

	public void setIsupload(int isupload) {
		this.isupload = isupload;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public int getHeartrate() {
		return heartrate;
	}

	public void setHeartrate(int heartrate) {
		this.heartrate = heartrate;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	

	public int getmAwake() {
		return mAwake;
	}

	public void setmAwake(int mAwake) {
		this.mAwake = mAwake;
	}

	public int getmLight() {
		return mLight;
	}

	public void setmLight(int mLight) {
		this.mLight = mLight;
	}

	public int getmDeep() {
		return mDeep;
	}

	public void setmDeep(int mDeep) {
		this.mDeep = mDeep;
	}

	/**
	 * Single-stage accumulators exist for awake, light and deep only; extremely light can change
	 * only through add or its setter.
	 */
	public void addAwake(int add)
	{
		this.mAwake+=add;
	}
	public void addLight(int add)
	{
		this.mLight+=add;
	}
	
	public void addDeep(int add)
	{
		this.mDeep+=add;
	}
	
	/**
	 * Adds the other item's four stage durations and four stage rates into this one; goal rates,
	 * heart rate, ids and dates are left as they are. For example, awake 30 with rate 10 plus
	 * awake 20 with rate 5 leaves awake 50 and rate 15.
	 */
	public void add(SleepHistoryItem other)
	{
		this.mAwake+=other.getmAwake();
		this.mExtremelyLight+=other.getmExtremelyLight();
		this.mLight+=other.getmLight();
		this.mDeep+=other.getmDeep();
		
		this.mAwakeRate+=other.getmAwakeRate();
		this.mExtremelyLightRate+=other.getmExtremelyLightRate();
		this.mLightRate+=other.getmLightRate();
		this.mDeepRate+=other.getmDeepRate();
		
		
	}

	public int getmAwakeRate() {
		return mAwakeRate;
	}

	public void setmAwakeRate(int mAwakeRate) {
		this.mAwakeRate = mAwakeRate;
	}

	


	public int getmLightRate() {
		return mLightRate;
	}

	public void setmLightRate(int mLightRate) {
		this.mLightRate = mLightRate;
	}

	public int getmDeepRate() {
		return mDeepRate;
	}

	public void setmDeepRate(int mDeepRate) {
		this.mDeepRate = mDeepRate;
	}

	public int getmAwakeGoalRate() {
		return mAwakeGoalRate;
	}

	public void setmAwakeGoalRate(int mAwakeGoalRate) {
		this.mAwakeGoalRate = mAwakeGoalRate;
	}



	public int getmLightGoalRate() {
		return mLightGoalRate;
	}

	public void setmLightGoalRate(int mLightGoalRate) {
		this.mLightGoalRate = mLightGoalRate;
	}

	public int getmDeepGoalRate() {
		return mDeepGoalRate;
	}

	public void setmDeepGoalRate(int mDeepGoalRate) {
		this.mDeepGoalRate = mDeepGoalRate;
	}

	public int getmExtremelyLight() {
		return mExtremelyLight;
	}

	public void setmExtremelyLight(int mExtremelyLight) {
		this.mExtremelyLight = mExtremelyLight;
	}

	public int getmExtremelyLightGoalRate() {
		return mExtremelyLightGoalRate;
	}

	public void setmExtremelyLightGoalRate(int mExtremelyLightGoalRate) {
		this.mExtremelyLightGoalRate = mExtremelyLightGoalRate;
	}

	public int getmExtremelyLightRate() {
		return mExtremelyLightRate;
	}

	public void setmExtremelyLightRate(int mExtremelyLightRate) {
		this.mExtremelyLightRate = mExtremelyLightRate;
	}


}
