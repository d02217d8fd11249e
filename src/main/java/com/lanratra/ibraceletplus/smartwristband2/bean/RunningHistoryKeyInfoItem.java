/*
 * Summarizes one run (start time, totals, pace, closed flag, type) and can merge other runs'
 * totals into itself or report its start month.
 */
package com.lanratra.ibraceletplus.smartwristband2.bean;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;

public class RunningHistoryKeyInfoItem {	

	
	public String running_id;
	public String starttime;
	public int totaltime;
	public int totaldistance;
	public int totalstep;
	public int totalcalories;
	public int pace;
	public int closed;
	public String addDate;
	public int type;	
	
	public String macid;
	public String uid;

	public RunningHistoryKeyInfoItem(String running_id, String starttime,int totaltime, int totaldistance,
			int totalstep, int totalcalories, int pace, 
			int closed, String addDate, int type, String macid, String uid){
		this.running_id = running_id;
		this.starttime = starttime;
		this.totaltime = totaltime;
		this.totaldistance = totaldistance;
		this.totalstep = totalstep;
		this.totalcalories = totalcalories;
		this.pace = pace;		
		this.closed = closed;
		this.addDate = addDate;
		this.type = type;
		this.macid = macid;
		this.uid = uid;
	}
	
	/**
	 * Adds only time, distance, steps and calories; pace, closed, type, ids and dates keep this
	 * item's values. For example, totaltime 600 plus another item's 300 gives 900.
	 */
	public void addItem(RunningHistoryKeyInfoItem item){
		totaltime 			+= item.totaltime;
		totaldistance 		+= item.totaldistance;
		totalstep 			+= item.totalstep;
		totalcalories 		+= item.totalcalories;
	}
	
	
	/**
	 * Reads starttime, not addDate, as yyyy-MM-dd HH:mm:ss and reformats it to year and month. A
	 * null or unparsable starttime leads to an exception, which is caught so the method returns an
	 * empty string.
	 */
	public String getAddDateFormatYYYYMM(){
		try {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
					java.util.Locale.getDefault());
			java.text.ParsePosition pp = new ParsePosition(0);
			java.util.Date date = df.parse(starttime, pp);
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM");
			String YYYYMMDD = formatter.format(date);

			return YYYYMMDD;
		} catch (Exception e) {
			return "";
		}
	}

}
