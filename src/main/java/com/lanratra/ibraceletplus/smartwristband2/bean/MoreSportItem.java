/*
 * Mutable holder for one sport session, filled field by field through setters that store each
 * argument unchanged, with no unit conversion or range check; the values carry whatever units and
 * formats the code filling them uses.
 */
package com.lanratra.ibraceletplus.smartwristband2.bean;

/**
 * A running_history_keyinfo session: distance in m, time in s, sportMode the type code (or several
 * joined by commas once a day's sessions are grouped).
 */
public class MoreSportItem {

	private String adddate;
	private int closed;
	private String id;
	private int pace;
	/**
	 * A String rather than an int so one grouped day can hold several codes, for example "1,3" for
	 * a type 1 session and a type 3 session.
	 */
	private String sportMode;
	private String starttime;
	private int totalcalories;
	private int totaldistance;
	private int totalstep;
	/**
	 * Seconds, so a 45-minute session is 2700.
	 */
	private int totaltime;

	public void setAdddate(String adddate) {
		this.adddate = adddate;
	}

	public void setClosed(int closed) {
		this.closed = closed;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setPace(int pace) {
		this.pace = pace;
	}

	public String getSportMode() {
		return sportMode;
	}

	public void setSportMode(String sportMode) {
		this.sportMode = sportMode;
	}

	public String getStarttime() {
		return starttime;
	}

	public void setStarttime(String starttime) {
		this.starttime = starttime;
	}

	public int getTotalcalories() {
		return totalcalories;
	}

	public void setTotalcalories(int totalcalories) {
		this.totalcalories = totalcalories;
	}

	public int getTotaldistance() {
		return totaldistance;
	}

	public void setTotaldistance(int totaldistance) {
		this.totaldistance = totaldistance;
	}

	public int getTotalstep() {
		return totalstep;
	}

	public void setTotalstep(int totalstep) {
		this.totalstep = totalstep;
	}

	public int getTotaltime() {
		return totaltime;
	}

	public void setTotaltime(int totaltime) {
		this.totaltime = totaltime;
	}
}
