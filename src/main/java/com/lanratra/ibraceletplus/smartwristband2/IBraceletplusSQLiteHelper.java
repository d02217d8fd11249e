/*
 * Keeps the app's local SQLite store: the constructor opens one writable database into a static
 * field, and the data methods all read and write through that shared handle, so some instance must
 * be constructed before any of them runs. onCreate builds the latest schema in one pass, while
 * onUpgrade replays numbered steps so an older file reaches the same shape. Raw sport samples go
 * into sport_history and are then folded into hour, day and month statistic tables, with steps
 * added as increments and sleep as minutes per stage. Other methods store and fetch device,
 * health, GPS run, alarm, contact and sync-key rows, turning cursor rows into bean collections and
 * closing each cursor after use.
 */
package com.lanratra.ibraceletplus.smartwristband2;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.util.Log;

import com.lanratra.ibraceletplus.smartwristband2.bean.AlarmInfoItem;
import com.lanratra.ibraceletplus.smartwristband2.bean.AlarmInfos;
import com.lanratra.ibraceletplus.smartwristband2.bean.Bar;
import com.lanratra.ibraceletplus.smartwristband2.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband2.bean.BleDeviceItems;
import com.lanratra.ibraceletplus.smartwristband2.bean.BloodPressureItem;
import com.lanratra.ibraceletplus.smartwristband2.bean.DatePeriod;
import com.lanratra.ibraceletplus.smartwristband2.bean.DeviceSportHistory;
import com.lanratra.ibraceletplus.smartwristband2.bean.DeviceSportHistoryItem;
import com.lanratra.ibraceletplus.smartwristband2.bean.DownloadInfoItem;
import com.lanratra.ibraceletplus.smartwristband2.bean.EmergencyContact;
import com.lanratra.ibraceletplus.smartwristband2.bean.HealthDataHistoryInfoItem;
import com.lanratra.ibraceletplus.smartwristband2.bean.HealthDataHistoryInfos;
import com.lanratra.ibraceletplus.smartwristband2.bean.HelpRecordItem;
import com.lanratra.ibraceletplus.smartwristband2.bean.MoreSportItem;
import com.lanratra.ibraceletplus.smartwristband2.bean.RunningHistoryDetailInfoItem;
import com.lanratra.ibraceletplus.smartwristband2.bean.RunningHistoryDetailInfoList;
import com.lanratra.ibraceletplus.smartwristband2.bean.RunningHistoryKeyInfoItem;
import com.lanratra.ibraceletplus.smartwristband2.bean.RunningHistoryKeyInfos;
import com.lanratra.ibraceletplus.smartwristband2.bean.SleepHistory;
import com.lanratra.ibraceletplus.smartwristband2.bean.SleepHistoryItem;
import com.lanratra.ibraceletplus.smartwristband2.bean.SleepItemEx;
import com.lanratra.ibraceletplus.smartwristband2.bean.SleepItemExs;
import com.lanratra.ibraceletplus.smartwristband2.bean.SportHistory;
import com.lanratra.ibraceletplus.smartwristband2.bean.SportHistoryItem;
import com.lanratra.ibraceletplus.smartwristband2.bean.UploadSport;
import com.lanratra.ibraceletplus.smartwristband2.bean.heartMaxMinItem;
import com.lanratra.ibraceletplus.smartwristband2.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband2.util.SysUtils;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * 
 * IBraceletplus-Android SQLITE工具类
 * 
 */
public class IBraceletplusSQLiteHelper extends SQLiteOpenHelper {
	/**
	 * Log tag used by addRunningData, delRunningData and getTable.
	 */
	private static final String TAG = "SQLiteHelper";
	/**
	 * One handle shared by every instance and by all the static data methods; it stays null until
	 * the first constructor call opens it, and close() closes it for all of them.
	 */
	private static SQLiteDatabase db;
	/**
	 * Per-instance day formatter, used only by getTable to prefix the dump file name with the
	 * current day.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * Passes name, factory and version to SQLiteOpenHelper, then opens the shared database once.
	 * getWritableDatabase is what runs onCreate on a new file or onUpgrade on an older version, so
	 * the schema is ready before the constructor returns. Later instances find db already set and
	 * reuse it without opening another handle.
	 */
	@SuppressWarnings("deprecation")
	public IBraceletplusSQLiteHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		
		super(context, name, factory, version);
		
		// Locking on the SQLiteDatabase class object makes the null check and the assignment one
		// step, so two threads constructing helpers at once cannot both open and store a handle.
		synchronized (SQLiteDatabase.class){	
			
			if(db == null){
				
				db = this.getWritableDatabase();				
			}
		}

	}
	
	/**
	 * Returns the shared handle, or null if no helper has been constructed yet.
	 */
	public static SQLiteDatabase getInstance(){
		
		return db;
	}

	/**
	 * Builds a new database directly at the latest schema, so its column lists must stay in step
	 * with what the upgrade steps add: sport_history here already carries timestamp, isupload,
	 * heartrate, timezone and isuploadgooglefit, and health_data_history carries shrinkvalue. The
	 * if not exists clauses make each statement harmless when the table is already there.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// 创建用户配置表
		db.execSQL("create table if not exists user_profiles(id integer primary key AUTOINCREMENT,username varchar,nickname varchar,gender integer,weight integer,height integer,birthday DATETIME DEFAULT CURRENT_TIMESTAMP)");
		// 创建默认运动目标表

		db.execSQL("create table if not exists sport_purpose(id integer primary key,step integer,distance integer,calorie integer,adddate DATETIME DEFAULT CURRENT_TIMESTAMP)");

		// 创建运动目标历史表
		db.execSQL("create table if not exists sport_purpose_history(id integer primary key AUTOINCREMENT,step integer,distance integer,calorie integer,type integer,adddate DATETIME DEFAULT CURRENT_TIMESTAMP)");

		// 创建设备信息表
		db.execSQL("create table if not exists device_info(id integer primary key,name varchar,address varchar,type varchar,adddate DATETIME DEFAULT CURRENT_TIMESTAMP)");

		// 创建运动历史表
		db.execSQL("create table if not exists sport_history(id integer primary key AUTOINCREMENT,uid varchar,macid varchar,step integer,distance integer,calorie integer,type integer,isupload integer,timezone varchar,heartrate integer,timestamp integer,isuploadgooglefit integer DEFAULT 0,adddate DATETIME DEFAULT CURRENT_TIMESTAMP)");
		//create table sport_history_statistic_hour
		db.execSQL("create table if not exists sport_history_statistic_hour(id integer primary key AUTOINCREMENT,uid varchar,macid varchar,step integer,distance integer,calorie integer,type integer,isupload integer,timezone varchar,heartrate integer,timestamp integer,adddate DATETIME DEFAULT CURRENT_TIMESTAMP)");		
		// The hour, day and month statistic tables share one column layout; they differ only in
		// how coarse the adddate text is, as written by addSportHistoryData.
		db.execSQL("create table if not exists sport_history_statistic_day(id integer primary key AUTOINCREMENT,uid varchar,macid varchar,step integer,distance integer,calorie integer,type integer,isupload integer,timezone varchar,heartrate integer,timestamp integer,adddate DATETIME DEFAULT CURRENT_TIMESTAMP)");
		db.execSQL("create table if not exists sport_history_statistic_month(id integer primary key AUTOINCREMENT,uid varchar,macid varchar,step integer,distance integer,calorie integer,type integer,isupload integer,timezone varchar,heartrate integer,timestamp integer,adddate DATETIME DEFAULT CURRENT_TIMESTAMP)");
		//睡眠统计表
		db.execSQL("create table if not exists sleep_history_statistic_hour(id integer primary key AUTOINCREMENT,uid varchar,macid varchar,awake integer,extremelylight integer,light integer,deep integer,isupload integer,timezone varchar,heartrate integer,timestamp integer,adddate DATETIME DEFAULT CURRENT_TIMESTAMP)");		
		// Sleep statistics keep minutes per stage in the awake, extremelylight, light and deep
		// columns instead of step, distance and calorie.
		db.execSQL("create table if not exists sleep_history_statistic_day(id integer primary key AUTOINCREMENT,uid varchar,macid varchar,awake integer,extremelylight integer,light integer,deep integer,isupload integer,timezone varchar,heartrate integer,timestamp integer,adddate DATETIME DEFAULT CURRENT_TIMESTAMP)");
		db.execSQL("create table if not exists sleep_history_statistic_month(id integer primary key AUTOINCREMENT,uid varchar,macid varchar,awake integer,extremelylight integer,light integer,deep integer,isupload integer,timezone varchar,heartrate integer,timestamp integer,adddate DATETIME DEFAULT CURRENT_TIMESTAMP)");
		
		// Raw sleep segments as start minute, length in minutes and state, read back by
		// getSleepHistoryData.
		db.execSQL("create table if not exists sleep_history(id integer primary key AUTOINCREMENT,uid varchar,macid varchar,startminute integer,periodminute integer,state integer,adddate DATETIME DEFAULT CURRENT_TIMESTAMP)");
		 
		
		// 创建通知消息表
		db.execSQL("create table if not exists notice_message(id integer primary key AUTOINCREMENT,content varchar,state integer,type integer,adddate DATETIME DEFAULT CURRENT_TIMESTAMP)");

		//创建运动相关数据
		db.execSQL("create table if not exists running_data(id integer primary key AUTOINCREMENT,key varchar,value varchar)");

		//创建绑定设备信息表
		db.execSQL("create table if not exists binded_device_info(id integer primary key,name varchar,address varchar,nickname varchar,bindeddate DATETIME DEFAULT CURRENT_TIMESTAMP)");

		//创建记录当前的各种闹钟信息
		//主要是喝水,吃药闹钟,闹钟，如果以创建的
		db.execSQL("create table if not exists alarm_info(alarm_id BIGINT,createtime DATETIME,day integer,enable integer,endhour integer,endminute integer,fireday DATETIME,hour integer,macid varchar,minute integer,month integer,name varchar,repeat_hour integer,repeat_schedule integer,repeat_times integer,snooze integer,snooze_repeat integer,starthour integer,startminute integer,subtype integer,type integer,uid varchar,username varchar,vib_number integer,vib_repeat integer,weekly integer,year integer)");

		//创建运动记录
		db.execSQL("create table if not exists running_history_keyinfo(id varchar primary key,starttime DATETIME,type integer,totaltime integer,totaldistance integer,totalstep integer,totalcalories integer,pace integer,closed integer,uid varchar,macid varchar,adddate DATETIME DEFAULT CURRENT_TIMESTAMP)"); 
        // running_id is text so it can hold the varchar id of running_history_keyinfo, which is
        // how getRunningHistoryDetailinfo finds the points of one run.
        db.execSQL("create table if not exists running_history_detailinfo(id integer primary key AUTOINCREMENT,running_id varchar,latitude float,longitude float,direction float,altitude float,locType integer,radius float,satellite_number int,speed float,uid varchar,macid varchar,adddate DATETIME DEFAULT CURRENT_TIMESTAMP)");

		//创建健康数据(体温\呼吸\血氧)历史数据
		db.execSQL("create table if not exists health_data_history(id integer primary key AUTOINCREMENT,uid varchar,macid varchar,type integer,value float,shrinkvalue float,adddate DATETIME DEFAULT CURRENT_TIMESTAMP)");

		//创建server数据同步记录表
		db.execSQL("create table if not exists server_data_key(id integer primary key,uid varchar,downkey integer default 0,key integer default 0)");
		
		//创建数据下载任务列表
		db.execSQL("create table if not exists download_data(id integer primary key,uid varchar,currentkey integer default 0,targetkey integer default 0)");
		
		///创建紧急联系人信息
		db.execSQL("create table if not exists emergency_contact(id integer primary key,uid varchar,macid varchar,serialnumber integer,contactname varchar,contactphone varchar)");
		//创建求助历史记录数据
		db.execSQL("create table if not exists help_record(id integer primary key,uid varchar,macid varchar,latitude double,longitude double,locationwhere integer default 1,contactname varchar,contactphone varchar,adddate DATETIME DEFAULT CURRENT_TIMESTAMP)");

		
	}

	
	/**
	 * Runs every intermediate step in order rather than jumping straight to newVersion; going from
	 * 2 to 5 runs steps 3, 4 and 5, each assuming the ones before it already ran.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		int version = oldVersion;
		
		// The pre-increment skips oldVersion itself, whose schema is already present, and the loop
		// stops after applying newVersion.
		while(++version <= newVersion){
			
			onUpgradeTo(db, version);
		}
		
		return;
	}
	
	/**
	 * Applies the schema change that brings the file up to exactly this version; versions with no
	 * case here change nothing.
	 */
	private void onUpgradeTo(SQLiteDatabase db, int version){
		
		switch(version){
			
		// Step 2 creates health_data_history without shrinkvalue; step 3 adds that column, which
		// is why onCreate lists it already.
		case 2://增加健康数据与历史表
			db.execSQL("create table if not exists health_data_history(id integer primary key AUTOINCREMENT,uid varchar,macid varchar,type integer,value float,adddate DATETIME DEFAULT CURRENT_TIMESTAMP)");
			break;
		// The columns must be added before the upgradeDbData calls below, since those write
		// heartrate, isupload, timezone and timestamp into every existing row. An upgraded file
		// also gets server_data_key and download_data only in this step, because onCreate runs
		// only for new files.
		case 3://增加时区、心率等字段
			
			db.execSQL("ALTER TABLE health_data_history ADD COLUMN shrinkvalue float");
			// 运动历史表
			db.execSQL("ALTER TABLE sport_history ADD timestamp integer default 0");
			db.execSQL("ALTER TABLE sport_history ADD isupload integer default 0");
			db.execSQL("ALTER TABLE sport_history ADD heartrate integer default 0");
			db.execSQL("ALTER TABLE sport_history ADD timezone varchar default '0'");
			// sport_history_statistic_hour
			db.execSQL("ALTER TABLE sport_history_statistic_hour ADD timestamp integer default 0");
			db.execSQL("ALTER TABLE sport_history_statistic_hour ADD isupload integer default 0");
			db.execSQL("ALTER TABLE sport_history_statistic_hour ADD heartrate integer default 0");
			db.execSQL("ALTER TABLE sport_history_statistic_hour ADD timezone varchar default '0'");			
			// sport_history_statistic_day
			db.execSQL("ALTER TABLE sport_history_statistic_day ADD timestamp integer default 0");
			db.execSQL("ALTER TABLE sport_history_statistic_day ADD isupload integer default 0");
			db.execSQL("ALTER TABLE sport_history_statistic_day ADD heartrate integer default 0");
			db.execSQL("ALTER TABLE sport_history_statistic_day ADD timezone varchar default '0'");
			// sport_history_statistic_month
			db.execSQL("ALTER TABLE sport_history_statistic_month ADD timestamp integer default 0");
			db.execSQL("ALTER TABLE sport_history_statistic_month ADD isupload integer default 0");
			db.execSQL("ALTER TABLE sport_history_statistic_month ADD heartrate integer default 0");
			db.execSQL("ALTER TABLE sport_history_statistic_month ADD timezone varchar default '0'");

			// sleep_history_statistic_hour
			db.execSQL("ALTER TABLE sleep_history_statistic_hour ADD timestamp integer default 0");
			db.execSQL("ALTER TABLE sleep_history_statistic_hour ADD isupload integer default 0");
			db.execSQL("ALTER TABLE sleep_history_statistic_hour ADD heartrate integer default 0");
			db.execSQL("ALTER TABLE sleep_history_statistic_hour ADD timezone varchar default '0'");			
			// sleep_history_statistic_day
			db.execSQL("ALTER TABLE sleep_history_statistic_day ADD timestamp integer default 0");
			db.execSQL("ALTER TABLE sleep_history_statistic_day ADD isupload integer default 0");
			db.execSQL("ALTER TABLE sleep_history_statistic_day ADD heartrate integer default 0");
			db.execSQL("ALTER TABLE sleep_history_statistic_day ADD timezone varchar default '0'");
			// sleep_history_statistic_month
			db.execSQL("ALTER TABLE sleep_history_statistic_month ADD timestamp integer default 0");
			db.execSQL("ALTER TABLE sleep_history_statistic_month ADD isupload integer default 0");
			db.execSQL("ALTER TABLE sleep_history_statistic_month ADD heartrate integer default 0");
			db.execSQL("ALTER TABLE sleep_history_statistic_month ADD timezone varchar default '0'");

			
			// Each table's adddate was written at its own granularity, so each call passes the
			// matching parse pattern; a pattern longer than the stored text fails to parse and
			// leaves that row's timestamp at 0.
			upgradeDbData(db, "sport_history", "yyyy-MM-dd HH:mm:ss");
			upgradeDbData(db, "sport_history_statistic_hour", "yyyy-MM-dd HH");
			upgradeDbData(db, "sport_history_statistic_day", "yyyy-MM-dd");
			upgradeDbData(db, "sport_history_statistic_month", "yyyy-MM");
			
			upgradeDbData(db, "sleep_history_statistic_hour", "yyyy-MM-dd HH");
			upgradeDbData(db, "sleep_history_statistic_day", "yyyy-MM-dd");
			upgradeDbData(db, "sleep_history_statistic_month", "yyyy-MM");
			
			//创建server数据同步记录表
			db.execSQL("create table if not exists server_data_key(id integer primary key,uid varchar,downkey integer default 0,key integer default 0)");
			
			//创建数据下载任务列表
			db.execSQL("create table if not exists download_data(id integer primary key,uid varchar,currentkey integer default 0,targetkey integer default 0)");
			
			
			
			break;
		// Step 4 adds the Google Fit upload flag to sport_history only; getNoUploadDataToGoogleFit
		// selects on it and the statistic tables never get it.
		case 4:
			// 增加是否同步谷歌框架标示
			db.execSQL("ALTER TABLE sport_history ADD isuploadgooglefit integer default 0");
			
			break;
	    // Step 5 adds the emergency contact and help record tables with the same definitions as
	    // onCreate.
	    case 5:
			//创建紧急联系人信息
			db.execSQL("create table if not exists emergency_contact(id integer primary key,uid varchar,macid varchar,serialnumber integer,contactname varchar,contactphone varchar)");
			//创建求助历史记录数据
			db.execSQL("create table if not exists help_record(id integer primary key,uid varchar,macid varchar,latitude double,longitude double,locationwhere integer default 1,contactname varchar,contactphone varchar,adddate DATETIME DEFAULT CURRENT_TIMESTAMP)");

		default:
			break;
		}
	}
	
	/**
	 * Backfills the columns added in step 3 for every row of one table: heartrate and isupload
	 * become 0, timezone becomes the device's current UTC offset as formatted by the Z pattern
	 * (such as +0800), and timestamp becomes adddate parsed with the given pattern in the default
	 * time zone, in seconds. Every row gets the offset in force at upgrade time, not the one in
	 * force when the row was written.
	 */
	@SuppressLint("SimpleDateFormat")
	private void upgradeDbData(SQLiteDatabase db, String tableName, String format){
		
		SimpleDateFormat sdf = new SimpleDateFormat("Z", Locale.getDefault());
		Date date = new Date();
		String timezone = sdf.format(date);
		SimpleDateFormat timestampFmt;
		Cursor cursor;
		int id;
		String strDate;
		long timestamp;
		int columnId;
		int columnDate;
		ContentValues cv;
		
		// Only id and adddate are needed; id drives the per-row update and adddate is the source
		// of the timestamp.
		cursor = db.rawQuery("SELECT id,adddate FROM " + tableName, null);
		
		columnId = cursor.getColumnIndex("id");
		columnDate = cursor.getColumnIndex("adddate");
		while(cursor.moveToNext()){
		
			id = cursor.getInt(columnId);
			strDate = cursor.getString(columnDate);
			
			cv = new ContentValues();
			cv.put("heartrate", 0);
			cv.put("isupload", 0);
			cv.put("timezone", timezone);
			
			// A new formatter per row with the caller's pattern; with yyyy-MM for the month tables
			// a stored month parses to midnight on its first day.
			timestampFmt = new SimpleDateFormat(format, Locale.getDefault());						
			try {
				// Milliseconds become whole seconds, e.g. 1,500,250 ms gives 1500; a
				// ParseException stores 0 instead and the loop goes on with the next row.
				timestamp = timestampFmt.parse(strDate).getTime()/1000;
			} catch (ParseException e) {
				timestamp = 0;
				e.printStackTrace();
			}
			cv.put("timestamp", timestamp);
			
			// Updating by id gives each row its own parsed timestamp.
			db.update(tableName, cv, "id = ?", new String[]{String.valueOf(id)});
			
			// Each converted row is also passed to SysUtils.writeTxtToFile as a line with the
			// table name, the original adddate and the computed timestamp.
			SysUtils.writeTxtToFile(
					String.format(tableName + " addDate[%1$s] timestamp[%2$d]", strDate, timestamp),
					"/smartwristband2/logs/", "dbupgrade.log");
		}
		
		cursor.close();		
	}
	
	/**
	 * Entry point for one sample: writes it to sport_history through addSportHistoryDataInner,
	 * then feeds the statistic tables by type. Type 12 goes to the three sleep tables, type 0 to
	 * the three sport tables, and any other type is kept only in sport_history.
	 */
	public static void addSportHistoryData(IBraceletplusSQLiteHelper helper,
			String uid, String macid, int step, int distance, int calorie,
			int heartrate, String timezone, long timestamp,
			int type, int maxsteps, String addDate) {
		// addDate must be yyyy-MM-dd HH:mm:ss, 19 characters; cutting 3, 6, 9 and 12 characters
		// leaves minute (16), hour (13), day (10) and month (7) text. sport_history gets the
		// minute text, the hour table the hour text, the day table the day text and the month
		// table the month text. Input shorter than 12 characters makes substring throw.
		String hourDate = addDate.substring(0,addDate.length()-3);//yyyy-MM-dd HH:mm
		String dayDate = addDate.substring(0,addDate.length()-6); //yyyy-MM-dd HH
		String monthDate = addDate.substring(0,addDate.length()-9);//yyyy-MM-dd
		String yerarDate = addDate.substring(0,addDate.length()-12);//yyyy-MM
		

		// task is the step increment over what sport_history already held for this uid, macid,
		// type and timestamp; only the type 0 branch uses it.
		int task = addSportHistoryDataInner(helper, "sport_history", uid, macid, step,
				distance, calorie, heartrate, timezone, timestamp, type, hourDate);

		// maxsteps is passed in the step position of addSleepHistoryDataInner and the bucketed
		// step in its type position, so the bucket picks the stage column and maxsteps is the
		// amount added. Example: step 25 becomes 20, so maxsteps goes to extremelylight; step 31
		// becomes 30 and goes to awake; step 10 becomes 0 and goes to deep.
		if(type == 12){
			// 睡眠按step值分段: 大于30为30, 大于20为20, 大于10为10, 其余为0
			if(step <= 30){
				if (step > 20) {
					step = 20;
				} else if (step > 10) {
					step = 10;
				} else {
					step = 0;
				}
			} else
				step = 30;
			addSleepHistoryDataInner(helper, "sleep_history_statistic_hour",
					uid, macid, maxsteps, step, heartrate, dayDate);
			addSleepHistoryDataInner(helper, "sleep_history_statistic_day", uid,
					macid, maxsteps, step, heartrate, monthDate);
			addSleepHistoryDataInner(helper, "sleep_history_statistic_month",
					uid, macid, maxsteps, step, heartrate, yerarDate);

		} else if (type == 0) {
			// 记步则使用增量来统计
			addSportHistoryDataInnerEx(helper, "sport_history_statistic_hour", uid,
					macid, task, distance, calorie, heartrate, type, dayDate);
			// Only the step count is an increment; distance and calorie go in as received and are
			// added as they are. The same increment is added at hour, day and month level, so a
			// rise of 30 steps lifts all three rows by 30.
			addSportHistoryDataInnerEx(helper, "sport_history_statistic_day", uid,
					macid, task, distance, calorie, heartrate, type, monthDate);
			addSportHistoryDataInnerEx(helper, "sport_history_statistic_month", uid,
					macid, task, distance, calorie, heartrate, type, yerarDate);

		}
	}
	
	/**
	 * Adds minutes to one sleep stage of the row for uid, macid and adddate, creating the row when
	 * none exists. type picks the column: 0 deep, 10 light, 20 extremelylight, 30 awake; any other
	 * type adds nothing but still rewrites the row. step is the amount added.
	 */
	public static void addSleepHistoryDataInner(IBraceletplusSQLiteHelper helper,
			String tableName, String uid, String macid, int step, int type,
			int heartrate, String addDate) {
		ContentValues cv = new ContentValues();
		boolean isExist = false;
		Cursor cursor = null;

		int oldTotalawake = 0;
		int oldTotalextremelylight = 0;
		int oldTotallight = 0;
		int oldTotaldeep = 0;
		int oldheartrate = 0;
		try {
			// The row key is uid, macid and the adddate text, so the caller's adddate granularity
			// decides which samples share a row.
			cursor = db.rawQuery("SELECT awake, extremelylight, light, deep, heartrate FROM "
									+ tableName
									+ " WHERE uid == ? and macid == ? and adddate == ?",
							new String[] { uid, macid, addDate });

			int awakeIndex = cursor.getColumnIndex("awake");
			int lightIndex = cursor.getColumnIndex("light");
			int extremelylightIndex = cursor.getColumnIndex("extremelylight");
			int deepIndex = cursor.getColumnIndex("deep");
			int heartrateIndex = cursor.getColumnIndex("heartrate");
			// Only the first matching row is read; with no row every old total stays 0 and the
			// write below becomes an insert.
			if (cursor.moveToNext()) {
				isExist = true;
				oldTotalawake = cursor.getInt(awakeIndex);
				oldTotalextremelylight = cursor.getInt(extremelylightIndex);
				oldTotallight = cursor.getInt(lightIndex);
				oldTotaldeep = cursor.getInt(deepIndex);
				oldheartrate = cursor.getInt(heartrateIndex);

			}

			int newTotalextremelylight = oldTotalextremelylight;
			int newTotalawake = oldTotalawake;
			int newTotallight = oldTotallight;
			int newTotaldeep = oldTotaldeep;

			switch (type) {
			case 0:
				newTotaldeep += step;
				break;
			case 10:
				newTotallight += step;
				break;
			case 20:
				newTotalextremelylight += step;
				break;
			case 30:
				newTotalawake += step;
				break;
			}
			// Heart rate is the integer mean of the stored value and the new one, e.g. stored 71
			// and new 60 give 65; when no row existed the stored value counts as 0.
			int newHeartRate = (oldheartrate + heartrate) / 2;
			// Released as soon as the old values are read, before the write; the finally block
			// covers exits that skip this line.
			cursor.close();
			cv.put("awake", newTotalawake);
			cv.put("extremelylight", newTotalextremelylight);
			cv.put("light", newTotallight);
			cv.put("deep", newTotaldeep);
			cv.put("heartrate", newHeartRate);
			cv.put("adddate", addDate);
			cv.put("uid", uid);
			cv.put("macid", macid);
			// The update filter is the same key as the lookup, so it targets the row that was
			// read.
			if (isExist)
				db.update(tableName, cv, "uid == ? and macid == ? and adddate == ?",
						new String[] { uid, macid, addDate });
			else
				db.insert(tableName, null, cv);

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	
	// 增加
	public static int addSportHistoryDataInner(IBraceletplusSQLiteHelper helper, String tableName, String uid,
											   String macid, int step, int distance, int calorie, int heartrate,
											   String timezone, long timestamp, int type, String addDate) {
		// Writes one raw sample and returns how far its step count moved past the stored one. Rows
		// match on uid, macid, type and timestamp; when a row exists, step, distance and calorie
		// each keep the larger of stored and new, while heartrate, timezone and adddate take the
		// new values. Example: stored 120 and new 150 returns 30 and stores 150; new 100 returns
		// -20 and keeps 120. With no row the full step is returned.
		ContentValues cv = new ContentValues();
		boolean isExist = false;
		int oldTotalStep = 0;
		int oldTotalDistance = 0;
		int oldTotalCalorie = 0;
		Cursor cursor = null;
		try {
			// type and timestamp are bound as text; their columns have integer affinity, so SQLite
			// converts the bound text to a number before comparing.
			cursor = db.rawQuery("SELECT step,distance,calorie,type FROM "
							+ tableName
							+ " WHERE uid == ? and macid == ? and type = ? and timestamp == ?",
							new String[] { uid, macid, String.valueOf(type),
									String.valueOf(timestamp) });

			int stepIndex = cursor.getColumnIndex("step");
			int distanceIndex = cursor.getColumnIndex("distance");
			int calorieIndex = cursor.getColumnIndex("calorie");

			if (cursor.moveToNext()) {
				isExist = true;
				// Adding to the zero start just copies the first row's values; any further
				// matching rows are not read.
				oldTotalStep = oldTotalStep + cursor.getInt(stepIndex);
				oldTotalDistance = oldTotalDistance
						+ cursor.getInt(distanceIndex);
				oldTotalCalorie = oldTotalCalorie + cursor.getInt(calorieIndex);
			}
			cursor.close();

			// 返回相对已存记录的步数增量
			int temp = step;
			if (isExist == true)
				temp = step - oldTotalStep;
			// Taking the maximum keeps a repeated or lower reading for the same timestamp from
			// shrinking the stored totals.
			int newTotalStep = step > oldTotalStep ? step : oldTotalStep;
			int newTotalDistance = distance > oldTotalDistance ? distance
					: oldTotalDistance;
			int newTotalCalorie = calorie > oldTotalCalorie ? calorie : oldTotalCalorie;
			
			cv.put("step", newTotalStep);
			cv.put("distance", newTotalDistance);
			cv.put("calorie", newTotalCalorie);
			cv.put("type", type);
			cv.put("adddate", addDate);
			cv.put("uid", uid);
			cv.put("macid", macid);
			cv.put("timestamp", timestamp);
			cv.put("timezone", timezone);
			cv.put("heartrate", heartrate);
			if (isExist)
				db.update(tableName, cv,
						"uid == ? and macid == ? and type = ? and timestamp == ?", new String[] {
								uid, macid, String.valueOf(type), String.valueOf(timestamp) });
			else
				db.insert(tableName, null, cv);
			// temp is step minus the stored step, so it is negative when the new reading is lower
			// than the stored one.
			return temp;

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	
	
	
	
	/**
	 * 增加任务到sport_history_statistic表
	 * @param helper 数据库封装类
	 * @param tableName 需要操作的表名字
	 * @param uid 用户ID
	 * @param macid 设备ID
	 * @param step 步数
	 * @param distance 距离
	 * @param calorie 卡路里
	 * @param heartrate 心率
	 * @param type 运动类型
	 * @param addDate 添加日期
	 */
    
	public static void addSportHistoryDataInnerEx(IBraceletplusSQLiteHelper helper,
			String tableName ,String uid, String macid, int step, int distance,
			int calorie, int heartrate, int type, String addDate) {

		// Adds an increment into the statistic row for uid, macid, type and adddate, creating it
		// when missing: step, distance and calorie are summed with the stored values, and
		// heartrate becomes the integer mean of stored and new. Example: stored 200 steps plus 30
		// gives 230.
		ContentValues cv = new ContentValues();
		boolean isExist = false;
		int oldTotalStep = 0;
		int oldTotalDistance = 0;
		int oldTotalCalorie = 0;
		int oldTotalHeartrate = 0;
		Cursor cursor = null;
		try {
			// The lookup includes type, but the update filter below uses only uid, macid and
			// adddate, so an update writes these values to every row with that key whatever its
			// type.
			cursor = db.rawQuery("SELECT step,distance,calorie,heartrate,type FROM "
									+ tableName
									+ " WHERE uid == ? and macid == ? and type = ? and adddate == ?",
							new String[] { uid, macid, String.valueOf(type),
									addDate });

			int stepIndex = cursor.getColumnIndex("step");
			int distanceIndex = cursor.getColumnIndex("distance");
			int calorieIndex = cursor.getColumnIndex("calorie");
			int heartrateIndex = cursor.getColumnIndex("heartrate");

			if (cursor.moveToNext()) {
				isExist = true;
				oldTotalStep = cursor.getInt(stepIndex);
				oldTotalDistance = cursor.getInt(distanceIndex);
				oldTotalCalorie = cursor.getInt(calorieIndex);
				oldTotalHeartrate = cursor.getInt(heartrateIndex);
			}

			cursor.close();

			// Plain sums, so the same input given twice is counted twice; for steps,
			// addSportHistoryData passes only the increment over sport_history.
			int newTotalStep = step + oldTotalStep;
			int newTotalDistance = distance + oldTotalDistance;
			int newTotalCalorie = calorie + oldTotalCalorie;
			int newHeartRate = (oldTotalHeartrate + heartrate) / 2;
						
			cv.put("step", newTotalStep);
			cv.put("distance", newTotalDistance);
			cv.put("calorie", newTotalCalorie);
			cv.put("heartrate", newHeartRate);
			cv.put("type", type);
			cv.put("adddate", addDate);
			cv.put("uid", uid);
			cv.put("macid", macid);

			if (isExist)
				db.update(tableName, cv, "uid == ? and macid == ? and adddate == ?",
						new String[] { uid, macid, addDate });
			else
				db.insert(tableName, null, cv);

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	
	/**
	 * Removes every sport_history row of every user and device and reports whether any was
	 * removed; the statistic tables keep their totals.
	 */
	public static boolean deleteSportHistoryDataDemoData(IBraceletplusSQLiteHelper helper) {

		return db.delete("sport_history", null, null) > 0;
	}
	
	public static void addSportHistoryDataDemoData(IBraceletplusSQLiteHelper helper, int step, int maxsteps, String uid) {
	}

	
	
	/**
	 * 获取当前日期所在周的起止日期(周一到下周一)
	 */
	public static DatePeriod convertWeekByDate(Date date){
		
		// Returns the Monday of the week holding date and the Monday after it, both as yyyy-MM-dd
		// text in the default zone. Calendar numbers days Sunday 1 to Saturday 7, so adding MONDAY
		// minus day lands on Monday; Wednesday is 4, so it moves back 2 days.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // A Sunday is first moved back to Saturday; otherwise its value 1 would move it forward
        // one day to the next Monday, and Sunday would open a new week instead of closing the
        // current one. Saturday is 7, moving back 5 days to that week's Monday.
        if (Calendar.SUNDAY == cal.get(Calendar.DAY_OF_WEEK)) {//如果是周日的话，往前推一天
            
        	cal.add(Calendar.DAY_OF_MONTH, -1);
        }
        //设置周一是一周的第一天
        cal.setFirstDayOfWeek(Calendar.MONDAY);

        //本周一的日期
        int day = cal.get(Calendar.DAY_OF_WEEK);//获取当前天，在周一到周日中的位置
        // setFirstDayOfWeek above only makes getFirstDayOfWeek return MONDAY; the DAY_OF_WEEK
        // numbers it is compared with are unchanged.
        cal.add(Calendar.DATE, cal.getFirstDayOfWeek() - day);
        Date finaldat=cal.getTime();
        String begindate = sdf.format(finaldat);
        

        //下周一的日期
        cal.add(Calendar.DATE, 7);
        // The end is the following Monday, one day past the week's Sunday.
        finaldat=cal.getTime();
        String enddate=sdf.format(finaldat);
        
        DatePeriod dp = new DatePeriod();
        dp.setmBeginDate(begindate);
        dp.setmEndDate(enddate);
		return dp;
	}
	
	/**
	 * 获取当前日期所在月份的起止日期(本月第一天到下月第一天)
	 */
	public static DatePeriod convertMonthByDate(Date date){
		// Returns the first day of date's month and the first day of the next month as yyyy-MM-dd
		// text. Moving back DAY_OF_MONTH - 1 days reaches the 1st, and adding the month's length
		// reaches the next 1st: day 17 of a 30-day month moves back 16 days, then forward 30.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, 1-c.get(Calendar.DAY_OF_MONTH));

        //本月第一天的日期
        
        Date finaldat=c.getTime();
        String begindate = sdf.format(finaldat);

        //下月第一天的日期
        int lastday = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        // getActualMaximum is read after the move to the 1st, so it is the length of date's own
        // month, which lands on the next month's 1st for 28-, 30- and 31-day months alike.
        c.add(Calendar.DATE, lastday);
        finaldat = c.getTime();
        String enddate = sdf.format(finaldat);
        
        DatePeriod dp = new DatePeriod();
        dp.setmBeginDate(begindate);
        dp.setmEndDate(enddate);
		return dp;
	}
	
	
	
	
	/**
	 * Reads one type's rows of a sport table between two adddate bounds for this device, taking
	 * rows whose uid matches or is NULL; every item is tagged with the requested type. adddate is
	 * compared as text, so with bare day strings as bounds a row timed on the start day is
	 * included, while a row timed on the end day sorts after the bare end string and is left out.
	 */
	public static SportHistory getSportHistory(IBraceletplusSQLiteHelper helper,
											   String tableName, String uid, String macid, int type, String beginDate,
											   String endDate) {		
		Cursor cursor = null;
		SportHistory sportHistory = new SportHistory();
        try {
        	
	        // Type 0 returns rows in whatever order SQLite yields; other types are sorted newest
	        // first. Apart from that the two queries are the same.
	        if(type==0){		    
				cursor = db.rawQuery(	"SELECT step,distance,calorie,type,adddate FROM " + tableName  +
												" WHERE (uid = ? or uid is NULL) and macid = ? and ( type = ? ) and adddate between ? and ?",
												new String[] { uid, macid, String.valueOf(0), beginDate, endDate });
			}
			else{
	
				cursor = db.rawQuery(	"SELECT step,distance,calorie,type,adddate FROM " + tableName  +
												" WHERE (uid = ? or uid is NULL) and macid = ? and type = ? and adddate between ? and ? Order By adddate Desc",
												new String[] { uid, macid, String.valueOf(type), beginDate, endDate });
			}
	
	
			int typeIndex = cursor.getColumnIndex("type");
			int stepIndex = cursor.getColumnIndex("step");
			int distanceIndex = cursor.getColumnIndex("distance");
			int calorieIndex = cursor.getColumnIndex("calorie");
			int dateIndex = cursor.getColumnIndex("adddate");
	
			while (cursor.moveToNext()) {
				int step = cursor.getInt(stepIndex);
				int distance = cursor.getInt(distanceIndex);
				int calorie = cursor.getInt(calorieIndex);
				String date = cursor.getString(dateIndex);
				// Items are handed to SportHistory keyed by their adddate text.
				sportHistory.addHistoryItem(date, new SportHistoryItem(step, distance,calorie, date, type));
			}
        }finally{
        	
        	if(cursor != null){
        		cursor.close();
        	}
        }

		return sportHistory;

	}
	
	/**
	 * Like getSportHistory but also returns each row's timestamp; asking for type 0 matches rows
	 * of type 0 or 1, and each item still carries the requested type.
	 */
	public static SportHistory getSportHistory_ForSleep(IBraceletplusSQLiteHelper helper,
			String tableName, String uid, String macid,int type, String beginDate,String endDate) {	
		Cursor cursor = null;
		SportHistory sportHistory = new SportHistory();
		try {
	        
	        if(type==0){
		        
				cursor = db.rawQuery(	"SELECT step,distance,calorie,type,adddate,timestamp FROM " + tableName  +
												" WHERE (uid = ? or uid is NULL) and macid = ? and ( type = ? or type = ? ) and adddate between ? and ?",
				new String[] { uid,macid,String.valueOf(0),String.valueOf(1), beginDate, endDate });
			}
			else{
	
				cursor = db.rawQuery(	"SELECT step,distance,calorie,type,adddate,timestamp FROM " + tableName  +
												" WHERE (uid = ? or uid is NULL) and macid = ? and type = ? and adddate between ? and ? Order By adddate Desc",
				new String[] { uid,macid,String.valueOf(type), beginDate, endDate });
			}
	
			int typeIndex = cursor.getColumnIndex("type");
			int stepIndex = cursor.getColumnIndex("step");
			int distanceIndex = cursor.getColumnIndex("distance");
			int calorieIndex = cursor.getColumnIndex("calorie");
			int dateIndex = cursor.getColumnIndex("adddate");
			int timestampIndex = cursor.getColumnIndex("timestamp");
			while (cursor.moveToNext()) {
				int step = cursor.getInt(stepIndex);
				int distance = cursor.getInt(distanceIndex);
				int calorie = cursor.getInt(calorieIndex);
				String date = cursor.getString(dateIndex);
				long timestamp = cursor.getInt(timestampIndex);
				sportHistory.addHistoryItem(date, new SportHistoryItem(step, distance,calorie, date, type,timestamp));
			}
		}finally{
			
			if(cursor != null){
				cursor.close();
			}
		}
		return sportHistory;

	}
	
	/**
	 * Groups one type's rows by strftime(homeDelta, adddate), so homeDelta sets the bucket size:
	 * '%Y-%m' gives one item per month with its summed steps and its row count. homeDelta is
	 * spliced into the SQL text, so it must be a plain strftime format. distance and calorie are
	 * not aggregated, so they hold one row's values from each group.
	 */
	public static SportHistory getDevcieSportHistory(IBraceletplusSQLiteHelper helper, String tableName, String uid,  String macid,
														   int type, String beginDate, String endDate, String homeDelta) {

		Cursor cursor = null;
		SportHistory sportHistory = new SportHistory();
		try {
			// The grouped text replaces adddate in the result, so each item's date is the bucket
			// label rather than a stored date.
			cursor = db.rawQuery(	"SELECT sum(step) as steps,distance,calorie,type,strftime('"+homeDelta+"', adddate) as adddate, count(step) as total FROM " + tableName  +
											" WHERE (uid = ? or uid is NULL) and macid = ? and type = ? and adddate between ? and ? group by strftime('"+homeDelta+"', adddate)",
					new String[] { uid, macid, String.valueOf(type), beginDate, endDate });

			int typeIndex = cursor.getColumnIndex("type");
			int stepIndex = cursor.getColumnIndex("steps");
			int distanceIndex = cursor.getColumnIndex("distance");
			int calorieIndex = cursor.getColumnIndex("calorie");
			int dateIndex = cursor.getColumnIndex("adddate");
			int totalIndex = cursor.getColumnIndex("total");

			while (cursor.moveToNext()) {
				int step = cursor.getInt(stepIndex);
				int distance = cursor.getInt(distanceIndex);
				int calorie = cursor.getInt(calorieIndex);
				String date = cursor.getString(dateIndex);
				int count = cursor.getInt(totalIndex);
				sportHistory.addHistoryItem(date, new SportHistoryItem(step,
						distance, calorie, date, type, count));
			}
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}

		return sportHistory;

	}

	
	/**
	 * Same as the single-type read but accepts five types at once; a value repeated in several
	 * slots narrows the set. Each item keeps its row's own type here.
	 */
	public static SportHistory getSportHistory(IBraceletplusSQLiteHelper helper,
			String tableName, String uid, String macid,int type1,int type2,int type3,int type4,int type5, String begin_date,
			String end_date) {	
		Cursor cursor = null;
		SportHistory sportHistory = new SportHistory();
		try {
			cursor = db.rawQuery(	"SELECT step,distance,calorie,type,adddate FROM " + tableName  +
											" WHERE (uid = ? or uid is NULL) and macid = ? and (type = ? or type = ? or type = ? or type = ? or type = ?) and adddate between ? and ?",
			new String[] { uid,macid,String.valueOf(type1),String.valueOf(type2),String.valueOf(type3),String.valueOf(type4),String.valueOf(type5), begin_date, end_date });

			int typeIndex = cursor.getColumnIndex("type");
			int stepIndex = cursor.getColumnIndex("step");
			int distanceIndex = cursor.getColumnIndex("distance");
			int calorieIndex = cursor.getColumnIndex("calorie");
			int dateIndex = cursor.getColumnIndex("adddate");

			while (cursor.moveToNext()) {
				int step = cursor.getInt(stepIndex);
				int distance = cursor.getInt(distanceIndex);
				int calorie = cursor.getInt(calorieIndex);
				String date = cursor.getString(dateIndex);
				int type = cursor.getInt(typeIndex);
				sportHistory.addHistoryItem(date, new SportHistoryItem(step, distance,calorie, date, type));
			}
		}finally{
			
			if(cursor != null){
				cursor.close();
			}
		}
		return sportHistory;

	}
	
	
	/**
	 * Totals one day's sport_history rows: datetime must begin with yyyy-MM-dd, and the end bound
	 * is that date plus 24 hours in the same format. Rows whose uid or macid is NULL also count,
	 * and type 0 also takes type 1. The returned item has an empty date.
	 */
	public static SportHistoryItem getSportHistoryByDate(IBraceletplusSQLiteHelper helper,String uid, String macid, String datetime,int type) {
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		
		ParsePosition pp = new ParsePosition(0);
		
		// parse with a ParsePosition returns null instead of throwing, so unparsable input fails
		// at the getTime call below with a NullPointerException.
		Date date = sdf.parse(datetime, pp);
		Date addedDate = new Date(date.getTime()+1000*3600*24);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		String addedDateStr = format.format(addedDate);
		
		int step = 0;
		int distance = 0;
		int calorie = 0;
		
		Cursor cursor = null;
		
		try {
			
			// As text, the two day bounds include every timed row of datetime's day and exclude
			// the next day's timed rows, so one call covers one calendar day.
			if(type == 0){

				cursor = db.rawQuery(	"SELECT step,distance,calorie FROM sport_history" 
	
									+ " WHERE (uid = ? or uid is NULL) and (macid = ? or macid is NULL) and ( type = ? or type = ? ) and adddate between ? and ?",
									new String[] { uid, macid, String.valueOf(0),String.valueOf(1), datetime, addedDateStr });
			}else{
	
				cursor = db.rawQuery("SELECT step,distance,calorie FROM " 
									+ "sport_history"
									+ " WHERE (uid = ? or uid is NULL) and (macid = ? or macid is NULL) and type = ? and adddate between ? and ?",
									new String[] { uid, macid, String.valueOf(type), datetime, addedDateStr });
			}
			
			int stepIndex = cursor.getColumnIndex("step");
			int distanceIndex = cursor.getColumnIndex("distance");
			int calorieIndex = cursor.getColumnIndex("calorie");
	
			
			// Sums all matching rows; with none the item holds 0 steps, 0 distance and 0 calories.
			while(cursor.moveToNext()){
				step += cursor.getInt(stepIndex);
				distance += cursor.getInt(distanceIndex);
				calorie += cursor.getInt(calorieIndex);
			}
		}finally{
			
			if(cursor != null){
				cursor.close();
			}
		}
		SportHistoryItem sportHistoryItem = new SportHistoryItem(step, distance, calorie, "", type);
		

		return sportHistoryItem;
	}
	



	/**
	 * Keeps at most one device: if device_info has any row, every row is overwritten with this
	 * name, address, type and today's date; otherwise one row is inserted.
	 */
	public static void insertDeviceInfoData(IBraceletplusSQLiteHelper helper,
			String name, String address, String type) {

		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("address", address);
		cv.put("type", type);

		Cursor cursor = null;
		boolean isExist = false;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		String data = sdf.format(new Date());
		
		try{
			// The select only checks whether any row exists; its columns are not read.
			cursor = db.rawQuery("SELECT name,address FROM device_info",null);
	 
			if (cursor.moveToNext()) {
				isExist = true;
			}

			cv.put("adddate", data);
			// 如果存在设备信息,那么只能保存一个设备信息
			if (isExist)
				db.update("device_info", cv, null, null);
			else
				db.insert("device_info", null, cv);
		}finally{
			
			if(cursor != null){
				cursor.close();
			}
		}
		
	}

	/**
	 * Empties device_info and reports whether anything was removed.
	 */
	public static boolean deleteDeviceInfoData(IBraceletplusSQLiteHelper helper, String dbName) {

		return db.delete("device_info", null, null) > 0;
	}

	/**
	 * Returns the first device_info row, or a BleDeviceItem with its constructor defaults when the
	 * table is empty.
	 */
	public static BleDeviceItem getBleDeviceInfo(IBraceletplusSQLiteHelper helper) {

		Cursor cursor = null;
		BleDeviceItem item = new BleDeviceItem();
		
		try{
			cursor = db.rawQuery("SELECT name,address,adddate,type FROM device_info" , null);
	
			int nameIndex = cursor.getColumnIndex("name");
			int addressIndex = cursor.getColumnIndex("address");
			int typeIndex = cursor.getColumnIndex("type");
	
			while (cursor.moveToNext()) {
	
				String name = cursor.getString(nameIndex);
				String address = cursor.getString(addressIndex);
				String type = cursor.getString(typeIndex);
	
				item.setBleDeviceName(name);
				item.setBleDeviceAddress(address);
				item.setType(type);
				// Stops after the first row, matching insertDeviceInfoData keeping a single row.
				break;
			}
		}finally{
			
			if(cursor != null){
				cursor.close();
			}
		}

		return item;

	}

	/**
	 * Upserts a key/value pair in running_data and returns true when a row was written. insert
	 * returns -1 on failure and update returns the changed row count, so both are tested with > 0.
	 * synchronized on the class keeps two callers of this method from both inserting the same key
	 * between the lookup and the write. Any exception yields false.
	 */
	public static synchronized boolean addRunningData(IBraceletplusSQLiteHelper helper,String key, String value){
		ContentValues cv = new ContentValues();
		Log.w(TAG, "addRunningDat key=" + key + " value=" + value);
		cv.put("key", key);
		cv.put("value", value);
		long result = 0;
		boolean isSuccess = false;


		Cursor cursor = null;
		try{
			cursor = db.rawQuery("SELECT key,value FROM running_data WHERE key == ?",new String[] { key});
			if (cursor.moveToNext()) {
				result = db.update("running_data",cv,"key == ?",new String[]{key});
			} else {
				result = db.insert("running_data", null, cv);
			}
			if(result>0){
				isSuccess = true;
			}
		}catch(Exception e){

		}finally {
			if(cursor!=null){
				cursor.close();
			}
		}

		return isSuccess;
	}

	/**
	 * Returns the stored text for key, or defalutValue when none exists; if several rows share the
	 * key, the last one read wins.
	 */
	public static String getRunningData(IBraceletplusSQLiteHelper helper,String key,String defalutValue){
		Cursor cursor = null;
		String value = defalutValue;
		try {
			cursor = db.rawQuery("SELECT value FROM running_data WHERE key = ?", new String[]{key});
			int valueIndex = cursor.getColumnIndex("value");
			while (cursor.moveToNext()) {
				value = cursor.getString(valueIndex);
			}
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}

		return value;

	}

	/**
	 * Deletes every row with this key and logs the key at error level.
	 */
	public static void delRunningData(IBraceletplusSQLiteHelper helper,String key){
		Log.e(TAG,"delRunningData:key:"+key);
		db.delete("running_data","key == ?", new String[]{key});
	}

	/**
	 * address arrives as the decimal text of a numeric mac id; it is converted by
	 * SysUtils.macIdToMacString and stored split into colon-separated pairs. Long.valueOf throws
	 * NumberFormatException for non-numeric text. Each call inserts a new row without checking for
	 * an existing binding.
	 */
	public static void insertBindedDeviceInfoData(IBraceletplusSQLiteHelper helper, String name, String address, String nickname, String bindedDate) {
		ContentValues cv = new ContentValues();
		String macString = SysUtils.macIdToMacString(Long.valueOf(address));

		int macLength = macString.length();
		int posotion = 0;

		String temp = "";
		// Walks the string two characters at a time, adding a colon except after the last pair: 12
		// characters give positions 0, 2, ..., 10 and 5 colons, so AABBCCDDEEFF becomes
		// AA:BB:CC:DD:EE:FF. An odd length makes the last substring throw.
		while (posotion < macLength) {
			temp += macString.substring(posotion, posotion + 2);
			if (posotion < macLength - 2) {
				temp += ":";
			}

			posotion += 2;
		}
		address = temp;
		cv.put("name", name);
		cv.put("address", address);
		cv.put("nickname", nickname);
		cv.put("bindeddate", bindedDate);
		// The catch hands every error straight back to the caller.
		try {
			db.insert("binded_device_info", null, cv);
		}catch(Throwable e){
            throw e;
		}

	}

	/**
	 * Lists every bound device keyed by row id; each item gets 0 and power watch as its last two
	 * constructor values, since the table stores neither.
	 */
	public static BleDeviceItems getBindedDevices(IBraceletplusSQLiteHelper helper){
		Cursor cursor = null;
		BleDeviceItems items = new BleDeviceItems();
		try{
			cursor = db.rawQuery("SELECT id, name, address, nickname, bindeddate FROM binded_device_info" , null);

			int idIndex = cursor.getColumnIndex("id");
			int nameIndex = cursor.getColumnIndex("name");
			int addressIndex = cursor.getColumnIndex("address");
			int nickNameIndex = cursor.getColumnIndex("nickname");
			int bindedDateIndex = cursor.getColumnIndex("bindeddate");

			while (cursor.moveToNext()) {
				int id = cursor.getInt(idIndex);
				String name = cursor.getString(nameIndex);
				String address = cursor.getString(addressIndex);
				String nickname = cursor.getString(nickNameIndex);
				String bindedDate = cursor.getString(bindedDateIndex);

				BleDeviceItem item = new BleDeviceItem(name, address,nickname,bindedDate, 0, "power watch");

				items.addItem(id, item);
			}
		}finally{

			if(cursor != null){
				cursor.close();
			}
		}

		return items;
	}

	/**
	 * Removes every bound device and reports whether any row went.
	 */
	public static boolean deleteBindedDeviceInfoData(IBraceletplusSQLiteHelper helper) {
		return db.delete("binded_device_info", null, null) > 0;
	}

	/**
	 * Reads raw sleep segments between two adddate bounds, keyed by row id; unlike the sport
	 * reads, uid must match exactly, so NULL-uid rows are left out.
	 */
	public static SleepItemExs getSleepHistoryData(IBraceletplusSQLiteHelper helper, String uid, String macid, String beginDate, String endDate){
		Cursor cursor = null;
		SleepItemExs items  = new SleepItemExs();
		try {
			cursor = db.rawQuery("SELECT id,startminute,periodminute,state FROM sleep_history WHERE uid = ? and macid = ? and adddate between ? and ?",new String[]{uid,macid,beginDate,endDate});
			int idIndex =  cursor.getColumnIndex("id");
			int startIndex =  cursor.getColumnIndex("startminute");
			int periodIndex =  cursor.getColumnIndex("periodminute");
			int stateIndex =  cursor.getColumnIndex("state");
			while(cursor.moveToNext()){
				int id =  cursor.getInt(idIndex);
				int startMinute =  cursor.getInt(startIndex);
				int periodMinute =  cursor.getInt(periodIndex);
				int state =  cursor.getInt(stateIndex);

				SleepItemEx item = new SleepItemEx(startMinute,periodMinute,state);
				items.addItem(id,item);
			}
		}finally {
			if(cursor!=null){
				cursor.close();
			}
		}

		return items;
	}

	/**
	 * Inserts one reading stamped with the current time to the second, unless any
	 * health_data_history row already has that exact adddate, of any type, user or device. A
	 * second reading within the same second is dropped.
	 */
	@SuppressLint("SimpleDateFormat")
	public static void insertHealthDataHistoryInfo(IBraceletplusSQLiteHelper helper, float value, float shrinkvalue, int type, String uid, String macid){
		ContentValues cv = new ContentValues();
		cv.put("type",type);
		cv.put("value",value);
		cv.put("shrinkvalue",shrinkvalue);
		cv.put("macid",macid);
		cv.put("uid",uid);

		String formatter = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(formatter);
		Date date = new Date();
		String addDate = sdf.format(date);
		cv.put("adddate",addDate);
		Cursor cursor = null;
		try{
			// id stays the empty string when no row comes back, and the check below treats that as
			// free to insert.
			cursor = db.rawQuery("SELECT id FROM health_data_history WHERE adddate = ?", new String[]{String.valueOf(addDate)});
			String id = "";
			int idIndex = cursor.getColumnIndex("id");
			while (cursor.moveToNext()){
				id= cursor.getString(idIndex);
			}
			if("".equals(id)){
				db.insert("health_data_history", null, cv);
			}
		}finally {
			if(cursor!=null){
				cursor.close();
			}
		}

	}

	/**
	 * Like the current-time insert but stamps the reading from timestamp in seconds, formatted in
	 * the default zone; 1,000 s becomes 1,000,000 ms before formatting. The duplicate check only
	 * blocks rows with the same type, uid and macid.
	 */
	@SuppressLint("SimpleDateFormat")
	public static void insertHealthDataHistoryInfoByDeviceUpload(IBraceletplusSQLiteHelper helper, float value, float shrinkvalue, long timestamp, int type, String uid, String macid){
		ContentValues cv = new ContentValues();
		cv.put("type",type);
		cv.put("value",value);
		cv.put("shrinkvalue",shrinkvalue);
		cv.put("macid",macid);
		cv.put("uid",uid);

		String formatter = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(formatter, Locale.getDefault());
		Date date = new Date(timestamp*1000);
		String addDate = sdf.format(date);
		cv.put("adddate",addDate);
		Cursor cursor = null;
		try{
			cursor = db.rawQuery("SELECT id FROM health_data_history WHERE adddate = ? and type = ? and uid = ? and macid = ?", new String[]{String.valueOf(addDate),String.valueOf(type),uid,macid});
			String id = "";
			int idIndex = cursor.getColumnIndex("id");
			while (cursor.moveToNext()){
				id= cursor.getString(idIndex);
			}
			if("".equals(id)){
				db.insert("health_data_history", null, cv);
			}
		}finally {
			if(cursor!=null){
				cursor.close();
			}
		}

	}

	//for the device data added by time string.
	public static void insertHealthDataHistoryInfoByDeviceUpload(IBraceletplusSQLiteHelper helper, float value, float shrinkvalue, String addDate, int type, String uid, String macid) {
		// addDate is stored as given, so it must follow the yyyy-MM-dd HH:mm:ss form of the other
		// rows for range queries and the duplicate check to line up.
		ContentValues cv = new ContentValues();
		cv.put("type",type);
		cv.put("value",value);
		cv.put("shrinkvalue",shrinkvalue);
		cv.put("macid",macid);
		cv.put("uid",uid);

		cv.put("adddate",addDate);
		Cursor cursor = null;
		try{
			// As in the timestamp version, the same second blocks only the same type, uid and macid.
			cursor = db.rawQuery("SELECT id FROM health_data_history WHERE adddate = ? and type = ? and uid = ? and macid = ?", new String[]{String.valueOf(addDate),String.valueOf(type),uid,macid});
			String id = "";
			int idIndex = cursor.getColumnIndex("id");
			while (cursor.moveToNext()){
				id= cursor.getString(idIndex);
			}
			if("".equals(id)){
				db.insert("health_data_history", null, cv);
			}
		}finally {
			if(cursor!=null){
				cursor.close();
			}
		}
	}

	/**
	 * With way equal to -1 the reading is inserted with no duplicate check; any other way writes
	 * nothing.
	 */
	@SuppressLint("SimpleDateFormat")
	public static void insertHealthDataHistoryInfoByDeviceUpload(IBraceletplusSQLiteHelper helper, float value, float shrinkvalue, String addDate, int type, String uid, String macid, int way) {
		ContentValues cv = new ContentValues();
		cv.put("type",type);
		cv.put("value",value);
		cv.put("shrinkvalue",shrinkvalue);
		cv.put("macid",macid);
		cv.put("uid",uid);

		cv.put("adddate",addDate);
		if(way==-1) {
			db.insert("health_data_history", null, cv);
		}


	}

	/**
	 * Returns every reading of one type for this device and user, newest adddate first.
	 * String.valueOf turns a null uid into the text null, which matches only rows storing that
	 * text.
	 */
	public static ArrayList<HealthDataHistoryInfoItem> getHealthDataHistoryInfos(IBraceletplusSQLiteHelper helper, int type, String uid, String macid){
		ArrayList<HealthDataHistoryInfoItem> items = new ArrayList<HealthDataHistoryInfoItem>();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT id,value,shrinkvalue,adddate FROM health_data_history WHERE type = ? and macid = ? and uid = ? ORDER BY adddate DESC",
					new String[]{String.valueOf(type),macid,String.valueOf(uid)});

			int idIndex = cursor.getColumnIndex("id");
			int valueIndex = cursor.getColumnIndex("value");
			int shrinkvalueIndex = cursor.getColumnIndex("shrinkvalue");
			int adddateIndex = cursor.getColumnIndex("adddate");

			while(cursor.moveToNext()){
				int id = cursor.getInt(idIndex);
				float value = cursor.getFloat(valueIndex);
				float shrinkvalue = cursor.getFloat(shrinkvalueIndex);
				String adddate = cursor.getString(adddateIndex);
				HealthDataHistoryInfoItem item = new HealthDataHistoryInfoItem(id,value,shrinkvalue,adddate,type,macid,uid);
				items.add(item);
			}

		}finally {
			if(cursor!=null){
				cursor.close();
			}
		}
		return items;
	}


	/**
	 * Same rows limited to an adddate range and sorted oldest first.
	 */
	public static ArrayList<HealthDataHistoryInfoItem> getHealthDataHistoryInfosRecent(IBraceletplusSQLiteHelper helper, int type, String uid, String macid, String beginDate,String endDate){
		ArrayList<HealthDataHistoryInfoItem> items = new ArrayList<HealthDataHistoryInfoItem>();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT id,value,shrinkvalue,adddate FROM health_data_history WHERE type = ? and macid = ? and uid = ? and adddate between ? and ? ORDER BY adddate asc",
					new String[]{String.valueOf(type),macid,String.valueOf(uid), beginDate, endDate });

			int idIndex = cursor.getColumnIndex("id");
			int valueIndex = cursor.getColumnIndex("value");
			int shrinkvalueIndex = cursor.getColumnIndex("shrinkvalue");
			int adddateIndex = cursor.getColumnIndex("adddate");

			while(cursor.moveToNext()){
				int id = cursor.getInt(idIndex);
				float value = cursor.getFloat(valueIndex);
				float shrinkvalue = cursor.getFloat(shrinkvalueIndex);
				String adddate = cursor.getString(adddateIndex);
				HealthDataHistoryInfoItem item = new HealthDataHistoryInfoItem(id,value,shrinkvalue,adddate,type,macid,uid);
				items.add(item);
			}

		}finally {
			if(cursor!=null){
				cursor.close();
			}
		}
		return items;
	}

	/**
	 * Averages value per minute: rows are grouped by adddate cut to %Y-%m-%d %H:%M, and that cut
	 * text becomes the item's adddate. id and shrinkvalue come from one row of each group rather
	 * than an aggregate; groups are sorted newest minute first.
	 */
	public static ArrayList<HealthDataHistoryInfoItem> getHealthDataHistoryInfosByDate(IBraceletplusSQLiteHelper helper, int type, String uid, String macid, String beginDate,String endDate){
		ArrayList<HealthDataHistoryInfoItem> items = new ArrayList<HealthDataHistoryInfoItem>();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT id,avg(value) as value ,shrinkvalue,strftime('%Y-%m-%d %H:%M', adddate) as adddate FROM health_data_history WHERE type = ? and macid = ? and uid = ? and adddate between ? and ?group by strftime('%Y-%m-%d %H:%M', adddate) ORDER BY adddate DESC",
					new String[]{String.valueOf(type),macid,String.valueOf(uid), beginDate, endDate });

			int idIndex = cursor.getColumnIndex("id");
			int valueIndex = cursor.getColumnIndex("value");
			int shrinkvalueIndex = cursor.getColumnIndex("shrinkvalue");
			int adddateIndex = cursor.getColumnIndex("adddate");

			while(cursor.moveToNext()){
				int id = cursor.getInt(idIndex);
				float value = cursor.getFloat(valueIndex);
				float shrinkvalue = cursor.getFloat(shrinkvalueIndex);
				String adddate = cursor.getString(adddateIndex);
				HealthDataHistoryInfoItem item = new HealthDataHistoryInfoItem(id,value,shrinkvalue,adddate,type,macid,uid);
				items.add(item);
			}

		}finally {
			if(cursor!=null){
				cursor.close();
			}
		}
		return items;
	}
	/**
	 * Per hour of the range, takes the highest value and the lowest shrinkvalue; id is one row of
	 * the group and adddate is the hour text %Y-%m-%d %H.
	 */
	public static ArrayList<HealthDataHistoryInfoItem> getHealthDataHistoryInfosByDateBloodPrssure(IBraceletplusSQLiteHelper helper, int type, String uid, String macid, String beginDate,String endDate){
		ArrayList<HealthDataHistoryInfoItem> items = new ArrayList<HealthDataHistoryInfoItem>();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT id,max(value) as value ,min(shrinkvalue) as shrinkvalue,strftime('%Y-%m-%d %H', adddate) as adddate FROM health_data_history WHERE type = ? and macid = ? and uid = ? and adddate between ? and ?group by strftime('%Y-%m-%d %H', adddate) ORDER BY adddate DESC",
					new String[]{String.valueOf(type),macid,String.valueOf(uid), beginDate, endDate });

			int idIndex = cursor.getColumnIndex("id");
			int valueIndex = cursor.getColumnIndex("value");
			int shrinkvalueIndex = cursor.getColumnIndex("shrinkvalue");
			int adddateIndex = cursor.getColumnIndex("adddate");

			while(cursor.moveToNext()){
				int id = cursor.getInt(idIndex);
				float value = cursor.getFloat(valueIndex);
				float shrinkvalue = cursor.getFloat(shrinkvalueIndex);
				String adddate = cursor.getString(adddateIndex);
				HealthDataHistoryInfoItem item = new HealthDataHistoryInfoItem(id,value,shrinkvalue,adddate,type,macid,uid);
				items.add(item);
			}

		}finally {
			if(cursor!=null){
				cursor.close();
			}
		}
		return items;
	}



	/**
	 * Returns the maximum, average and minimum value over the range, in that order, as whole
	 * numbers cast toward zero, so 72.6 becomes 72. An aggregate query without GROUP BY yields
	 * exactly one row, so the loop runs once.
	 */
	public static heartMaxMinItem getHealthDataHistoryInfosByDay(IBraceletplusSQLiteHelper helper, int type, String uid, String macid, String begin_date,String end_date){
		Cursor cursor = null;
		heartMaxMinItem iee;
		float min = 0;
		float max = 0;
		float avera = 0;
		try {
			cursor = db.rawQuery("SELECT MAX(value) as value, MIN(value) as minvalue, AVG(value) as avgvalue FROM health_data_history WHERE type = ? and macid = ? and uid = ? and adddate between ? and ?",
					new String[]{String.valueOf(type),macid,String.valueOf(uid), begin_date, end_date});

			int maxIndex = cursor.getColumnIndex("value");
			int minIndex = cursor.getColumnIndex("minvalue");
			int averaIndex = cursor.getColumnIndex("avgvalue");

			while(cursor.moveToNext()){
				max = cursor.getFloat(maxIndex);
				min = cursor.getFloat(minIndex);
				avera = cursor.getFloat(averaIndex);
			}

			iee = new heartMaxMinItem((int)max, (int)avera, (int)min );

		}finally {
			if(cursor!=null){
				cursor.close();
			}
		}

		return iee;
	}

	/**
	 * Returns the range's highest and lowest value and highest and lowest shrinkvalue, each cast
	 * to int, passed to BloodPressureItem in that order.
	 */
	public static BloodPressureItem getHealthDataBloodPressureHistoryInfosByDay(IBraceletplusSQLiteHelper helper, int type, String uid, String macid, String begin_date,String end_date){
		Cursor cursor = null;
		BloodPressureItem iee;
		float Abmax = 0,Abmin = 0,minNum = 0,maxNum = 0;
		try {
			cursor = db.rawQuery("SELECT MAX(value) as value, MIN(value) as valuemin, MAX(shrinkvalue) as shrinkvalue,MIN (shrinkvalue) as shrinkvaluemin FROM health_data_history WHERE type = ? and macid = ? and uid = ? and adddate between ? and ?",
					new String[]{String.valueOf(type),macid,String.valueOf(uid), begin_date, end_date});

			int maxIndex = cursor.getColumnIndex("value");
			int minIndex = cursor.getColumnIndex("valuemin");
			int maxNumIndex = cursor.getColumnIndex("shrinkvalue");
			int minNumIndex = cursor.getColumnIndex("shrinkvaluemin");

			while(cursor.moveToNext()){
				Abmax = cursor.getFloat(maxIndex);
				Abmin = cursor.getFloat(minIndex);
				maxNum = cursor.getFloat(maxNumIndex);
				minNum = cursor.getFloat(minNumIndex);
			}

			iee = new BloodPressureItem((int)Abmax, (int)Abmin, (int)maxNum,(int)minNum );

		}finally {
			if(cursor!=null){
				cursor.close();
			}
		}

		return iee;
	}

	/**
	 * Empties the sport and sleep histories, run records, health readings and sync tables;
	 * user_profiles, sport_purpose, device_info, binded_device_info, running_data, notice_message,
	 * alarm_info, running_history_detailinfo, emergency_contact and help_record keep their rows.
	 */
	public static void clearUserData(IBraceletplusSQLiteHelper helper) {
		db.delete("sport_purpose_history", null, null);
		db.delete("sport_history", null, null);
		db.delete("sport_history_statistic_hour", null, null);
		db.delete("sport_history_statistic_day", null, null);
		db.delete("sport_history_statistic_month", null, null);
		
		db.delete("sleep_history_statistic_hour", null, null);
		db.delete("sleep_history_statistic_day", null, null);
		db.delete("sleep_history_statistic_month", null, null);
		db.delete("sleep_history",null,null);
		db.delete("running_history_keyinfo",null,null);

		db.delete("health_data_history",null,null);

		db.delete("server_data_key", null, null);
		
		db.delete("download_data", null, null);

	}

	/**
	 * Closes the shared static handle as well as the helper, so it ends database access for every
	 * static method, not only for this instance.
	 */
	@Override
	public synchronized void close() {
		
		db.close();
		super.close();
	}
    

	/**
	 * Sets the owner and progress of one download task by id; errors are printed and not passed
	 * on.
	 */
	public static void updateDownloadTask(String uid, int id, int currentkey){
		
		try{
			
			ContentValues cvFather = new ContentValues();
			
			cvFather.put("uid", uid);
			cvFather.put("currentkey", currentkey);
			
			db.update("download_data", cvFather, "id == ?", new String[]{String.valueOf(id)});
			
		}catch(Exception e){
			
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds a download task from currentkey to targetkey; SQLite assigns the id.
	 */
	public static void insertDownloadTask(String uid, int currentkey, int targetkey){
		
		ContentValues cvFather = new ContentValues();
		cvFather.put("currentkey", currentkey);
		cvFather.put("targetkey", targetkey);
		cvFather.put("uid", uid);
		
		db.insert("download_data", null, cvFather);
	}
	
	/**
	 * Returns only unfinished tasks for uid: a row with currentkey 3 and targetkey 10 is listed,
	 * one with 10 and 10 is not.
	 */
	public static ArrayList<DownloadInfoItem> getDownloadData(String uid){

		Cursor cursor = null;
		ArrayList<DownloadInfoItem> downloadData = new ArrayList<DownloadInfoItem>();
		
		try{
			
			cursor = db.rawQuery("SELECT id, uid,currentkey,targetkey FROM download_data WHERE uid == ?", new String[]{uid});					
	
			while(cursor.moveToNext()){
				
					 int id;                             
					 int targetkey;                   
					 int currentkey;   
					
					 id = cursor.getInt(cursor.getColumnIndex("id"));
					 currentkey = cursor.getInt(cursor.getColumnIndex("currentkey"));      
					 targetkey = cursor.getInt(cursor.getColumnIndex("targetkey"));
					 
					 if(currentkey < targetkey){
					 
						 downloadData.add(new DownloadInfoItem(id, uid, currentkey, targetkey));					 
					 }
			}
			
		}finally{
			
			
			 if(cursor != null){
				 
				 cursor.close();
			 }
		}
		
		return downloadData;
	}
	
	
	/**
	 * Returns the first downkey stored for uid, or 0 when there is none.
	 */
	public static int getServerDataDownKey(IBraceletplusSQLiteHelper helper, String uid){
		
		Cursor cursor = null;
		try {
			int downKey = 0;

			cursor = db.rawQuery("SELECT downkey FROM server_data_key WHERE uid == ?",
					new String[] { uid });

			if (cursor.moveToNext()) {
				
				downKey = cursor.getInt(cursor.getColumnIndex("downkey"));				
			}
			return downKey;
		}finally{
			
			if(cursor != null){
				cursor.close();
			}
		}
	}
	
	/**
	 * Stores downKey in both downkey and key for uid, updating the existing row or inserting one.
	 */
	@SuppressLint("SimpleDateFormat")
	public static void insertServerDataKey(IBraceletplusSQLiteHelper helper,
			String uid, int downKey) {

		ContentValues cv = new ContentValues();

		cv.put("downkey", downKey);
		cv.put("key", downKey);
		cv.put("uid", uid);

		Cursor cursor = null;
		try {
	
			cursor = db.rawQuery(
					"SELECT key FROM server_data_key WHERE uid == ? ",
					new String[] { uid });

			if (cursor.moveToNext()) {

				db.update("server_data_key", cv, "uid == ? ", new String[]{uid});

			} else {

				db.insert("server_data_key", null, cv);
			}

		}finally{
			
			if(cursor != null){
				cursor.close();
			}
		}	
	}
	
	/**
	 * Sets the isupload flag of one row by id in any table that has that column; errors are
	 * printed and swallowed.
	 */
	public static void updateSportHistoryId(IBraceletplusSQLiteHelper helper, String tableName, int id, int isupload){
		
		try{
			
			ContentValues cv = new ContentValues();
			cv.put("isupload", isupload);
			db.update(tableName, cv, "id == ?", new String[]{String.valueOf(id)});
			
		}catch(Exception e){
			
			e.printStackTrace();
		}
	}
	/**
	 * Sets isuploadgooglefit on one row; only sport_history has that column, so any other table
	 * makes the update throw, which is caught and printed.
	 */
	public static void updateSportHistoryGoogleFitById(IBraceletplusSQLiteHelper helper, String tableName, int id, int isGoogleFit){
		
		try{
			
			ContentValues cv = new ContentValues();
			cv.put("isuploadgooglefit", isGoogleFit);
			
			db.update(tableName, cv, "id == ?", new String[]{String.valueOf(id)});
			
		}catch(Exception e){
			
			e.printStackTrace();
		}
	}
	
	/**
	 * Collects this device's sport_history rows whose isupload is NULL or 0, newest adddate first,
	 * as UploadSport items; column positions are looked up again for each row.
	 */
	public static ArrayList<UploadSport> getNoUploadData(String uid, String macid){
		
		ArrayList<UploadSport> uploadList = new ArrayList<UploadSport>();
		
			Cursor cursor = db.rawQuery("SELECT id,step,distance,calorie,heartrate,type,timezone,isupload,adddate,timestamp FROM sport_history WHERE uid = ? and macid = ? AND (isupload is NULL or isupload = 0) ORDER BY adddate desc", new String[]{uid,macid});
			 int step;                            
			 int distance;                       
			 int calorie;                        
			 int heartrate;                      
			 int timestamp;                      
			 String timezone;                    
			 int id; 
			 int type;  
			 int isupload;            
			 String adddate;           
			
			while(cursor.moveToNext()){
			
				 id = cursor.getInt(cursor.getColumnIndex("id"));
				 step = cursor.getInt(cursor.getColumnIndex("step"));
                 distance = cursor.getInt(cursor.getColumnIndex("distance")); 
                 calorie = cursor.getInt(cursor.getColumnIndex("calorie")); 
                 heartrate = cursor.getInt(cursor.getColumnIndex("heartrate")); 
                 type = cursor.getInt(cursor.getColumnIndex("type"));
                 isupload = cursor.getInt(cursor.getColumnIndex("isupload"));
                 timezone = cursor.getString(cursor.getColumnIndex("timezone"));
                 adddate = cursor.getString(cursor.getColumnIndex("adddate"));
                 timestamp = cursor.getInt(cursor.getColumnIndex("timestamp"));
                

                 UploadSport sport = new UploadSport();
                 sport.setId(id);
                 sport.setStep(step);
                 sport.setDistance(distance);
                 sport.setCalorie(calorie);
                 sport.setHeartrate(heartrate);
                 sport.setType(type);
                 sport.setSync(isupload);
                 sport.setTimezone(timezone);
                 sport.setAdddate(adddate);
                 sport.setTimestamp(timestamp);
                 
                 uploadList.add(sport);
			}
			cursor.close();
			 
		 return uploadList;	
	}
	/**
	 * Same selection on the isuploadgooglefit flag; isupload is still copied into each item's sync
	 * value.
	 */
	public static ArrayList<UploadSport> getNoUploadDataToGoogleFit(String uid, String macid){

		ArrayList<UploadSport> uploadList = new ArrayList<UploadSport>();

		Cursor cursor = db.rawQuery("SELECT id,step,distance,calorie,heartrate,type,timezone,isupload,adddate,timestamp FROM sport_history WHERE uid = ? and macid = ? AND (isuploadgooglefit is NULL or isuploadgooglefit = 0) ORDER BY adddate desc", new String[]{uid,macid});
		 int step;
		 int distance;
		 int calorie;
		 int heartrate;
		 int timestamp;
		 String timezone;
		 int id;
		 int type;
		 int isupload;
		 String adddate;

		while(cursor.moveToNext()){

			 id = cursor.getInt(cursor.getColumnIndex("id"));
			 step = cursor.getInt(cursor.getColumnIndex("step"));
			distance = cursor.getInt(cursor.getColumnIndex("distance"));
			calorie = cursor.getInt(cursor.getColumnIndex("calorie"));
			heartrate = cursor.getInt(cursor.getColumnIndex("heartrate"));
			type = cursor.getInt(cursor.getColumnIndex("type"));
			isupload = cursor.getInt(cursor.getColumnIndex("isupload"));
			timezone = cursor.getString(cursor.getColumnIndex("timezone"));
			adddate = cursor.getString(cursor.getColumnIndex("adddate"));
			timestamp = cursor.getInt(cursor.getColumnIndex("timestamp"));


			 UploadSport sport = new UploadSport();
			 sport.setId(id);
			 sport.setStep(step);
			 sport.setDistance(distance);
			 sport.setCalorie(calorie);
			 sport.setHeartrate(heartrate);
			 sport.setType(type);
			 sport.setSync(isupload);
			 sport.setTimezone(timezone);
			 sport.setAdddate(adddate);
			 sport.setTimestamp(timestamp);

			 uploadList.add(sport);
		}
		cursor.close();
		return uploadList;
	}

	/**
	 * Reads one type's rows between adddate bounds ordered by timestamp, returning full items with
	 * id, upload flag, timezone and heart rate. The uid and macid in each item are the arguments,
	 * so a row stored with NULL uid comes back with the caller's uid.
	 */
	public static SportHistory getSportHistoryWithMac(IBraceletplusSQLiteHelper helper,
													  String uid, String macid, String tableName, int type, String beginDate,
													  String endDate) {		
		Cursor cursor = null;
		SportHistory sportHistory = new SportHistory();
        try {
        	
	        cursor = db.rawQuery(		
				"SELECT id,step,distance,calorie,type,adddate,timestamp,heartrate,timezone,isupload FROM " + tableName  +
					" WHERE (uid = ? or uid is NULL) and macid = ? and type = ? and adddate between ? and ? ORDER BY timestamp ASC", 
				new String[] { uid, macid, String.valueOf(type), String.valueOf(beginDate), String.valueOf(endDate) });
	
			int idIndex = cursor.getColumnIndex("id");
			int stepIndex = cursor.getColumnIndex("step");
			int distanceIndex = cursor.getColumnIndex("distance");
			int calorieIndex = cursor.getColumnIndex("calorie");
			int isuploadIndex = cursor.getColumnIndex("isupload");
			int dateIndex = cursor.getColumnIndex("adddate");
	        int timestampIndex = cursor.getColumnIndex("timestamp");
	        int heartrateIndex = cursor.getColumnIndex("heartrate");
	        int timezoneIndex = cursor.getColumnIndex("timezone");
	        
			while (cursor.moveToNext()) {
				int id = cursor.getInt(idIndex);
				int step = cursor.getInt(stepIndex);
				int distance = cursor.getInt(distanceIndex);
				int calorie = cursor.getInt(calorieIndex);
				int isupload = cursor.getInt(isuploadIndex);
				String date = cursor.getString(dateIndex);
				long timestamp = cursor.getLong(timestampIndex);
				int heartrate = cursor.getInt(heartrateIndex);
				String timezone = cursor.getString(timezoneIndex);
				
				SportHistoryItem item = new SportHistoryItem(id, uid, macid, step, distance,calorie, type, isupload, timezone, heartrate,timestamp, date);
				sportHistory.addHistoryItem(date, item);
			}
        }finally{
        	
        	if(cursor != null){
        		cursor.close();
        	}
        }

		return sportHistory;

	}
	
	/**
	 * Sleep-table counterpart: every row for the device between adddate bounds, oldest timestamp
	 * first, with stage minutes and upload flag; there is no type filter because the sleep tables
	 * have no type column.
	 */
	public static SleepHistory getSleepHistoryWithMac(IBraceletplusSQLiteHelper helper,	String uid, String macid, String tableName, String beginDate, String endDate){
		
		SleepHistory sleepHistory = new SleepHistory();
		Cursor cursor = null;
        try {  	
	        cursor = db.rawQuery(		
						"SELECT id,awake,extremelylight,light,deep,isupload,adddate,timestamp,heartrate,timezone FROM "
						+ tableName
						+ " WHERE (uid = ? or uid is NULL) and macid = ? and adddate between ? and ? ORDER BY timestamp ASC",
						new String[] {uid,macid, String.valueOf(beginDate), String.valueOf(endDate)});
	
				int idIndex = cursor.getColumnIndex("id");
				int awakeIndex = cursor.getColumnIndex("awake");
				int extremelylightIndex = cursor.getColumnIndex("extremelylight");
				int lightIndex = cursor.getColumnIndex("light");
				int deepIndex = cursor.getColumnIndex("deep");
				int isuploadIndex = cursor.getColumnIndex("isupload");
				int dateIndex = cursor.getColumnIndex("adddate");
				int timestampIndex = cursor.getColumnIndex("timestamp");
				int heartrateIndex = cursor.getColumnIndex("heartrate");
				int timezoneIndex = cursor.getColumnIndex("timezone");
	
				while (cursor.moveToNext()) {
					int id = cursor.getInt(idIndex);
					int awake = cursor.getInt(awakeIndex);
					int extremelylight = cursor.getInt(extremelylightIndex);
					int light = cursor.getInt(lightIndex);
					int deep = cursor.getInt(deepIndex);
					int isupload = cursor.getInt(isuploadIndex);
					String date = cursor.getString(dateIndex);
					long timestamp = cursor.getLong(timestampIndex);
					int heartrate = cursor.getInt(heartrateIndex);
					String timezone = cursor.getString(timezoneIndex);
					
					SleepHistoryItem item = new SleepHistoryItem(id, uid, macid, awake, extremelylight, light,deep,isupload, timezone, heartrate,timestamp,date);
					sleepHistory.addHistoryItem(date, item);
				}

		}finally{
			
			if(cursor != null){
				cursor.close();
			}
		}
		return sleepHistory;
	}
	
	/**
	 * Selects by an inclusive epoch-seconds range instead of adddate, returning rows of every type
	 * with each row's own type.
	 */
	public static SportHistory getSportHistory(IBraceletplusSQLiteHelper helper,
											   String uid, String macid, String tableName, long timestampBegin, long timestampEnd) {		
		Cursor cursor = null;
		SportHistory sportHistory = new SportHistory();
        try {
        	
	        cursor = db.rawQuery(		
				"SELECT id,step,distance,calorie,type,isupload,timezone,heartrate,timestamp,adddate FROM " + tableName  +
					" WHERE (uid = ? or uid is NULL) and macid = ? and timestamp between ? and ? ORDER BY timestamp ASC", 
				new String[] { uid, macid, String.valueOf(timestampBegin), String.valueOf(timestampEnd) });
	
			int idIndex = cursor.getColumnIndex("id");
			int stepIndex = cursor.getColumnIndex("step");
			int distanceIndex = cursor.getColumnIndex("distance");
			int calorieIndex = cursor.getColumnIndex("calorie");
			int typeIndex = cursor.getColumnIndex("type");
			int isuploadIndex = cursor.getColumnIndex("isupload");
			int dateIndex = cursor.getColumnIndex("adddate");
	        int timestampIndex = cursor.getColumnIndex("timestamp");
	        int heartrateIndex = cursor.getColumnIndex("heartrate");
	        int timezoneIndex = cursor.getColumnIndex("timezone");
	        
			while (cursor.moveToNext()) {
				int id = cursor.getInt(idIndex);
				int step = cursor.getInt(stepIndex);
				int distance = cursor.getInt(distanceIndex);
				int calorie = cursor.getInt(calorieIndex);
				int type = cursor.getInt(typeIndex);				
				int isupload = cursor.getInt(isuploadIndex);
				String date = cursor.getString(dateIndex);
				long timestamp = cursor.getLong(timestampIndex);
				int heartrate = cursor.getInt(heartrateIndex);
				String timezone = cursor.getString(timezoneIndex);
				
				SportHistoryItem item = new SportHistoryItem(id, uid, macid, step, distance,calorie, type, isupload, timezone, heartrate,timestamp, date);
				sportHistory.addHistoryItem(date, item);
			}
        }finally{
        	
        	if(cursor != null){
        		cursor.close();
        	}
        }

		return sportHistory;

	}
	

	/**
	 * Writes sleep totals computed by the caller as they are, without reading the stored row.
	 * recordId is only compared with -1: -1 inserts, anything else updates the row found by uid,
	 * macid and adddate.
	 */
	public static void addSleepHistoryDataInnerMemory(IBraceletplusSQLiteHelper helper,
			String tableName, String uid, String macid, int awake,int extremelylight,int light,int deep, int heartrate, String addDate,int recordId) {
		ContentValues cv = new ContentValues();
		boolean isExist = false;


		if(recordId != -1)
			isExist = true;

		int newTotalawake = awake;
		int newTotalextremelylight = extremelylight;
		int newTotallight = light;
		int newTotaldeep = deep;

		int newHeartRate = heartrate;
		cv.put("awake", newTotalawake);
		cv.put("extremelylight", newTotalextremelylight);
		cv.put("light", newTotallight);
		cv.put("deep", newTotaldeep);
		cv.put("heartrate", newHeartRate);
		cv.put("adddate", addDate);
		cv.put("uid", uid);
		cv.put("macid", macid);
		if (isExist)
			db.update(tableName, cv, "uid == ? and macid == ? and adddate == ?",
					new String[] { uid, macid, addDate });
		else
			db.insert(tableName, null, cv);

	}

	/**
	 * Step counterpart: writes the given totals and heart rate as they are. The update filter has
	 * no type, so every row with this uid, macid and adddate takes these values.
	 */
	public static void addStepHistoryDataInnerMemory(IBraceletplusSQLiteHelper helper,
			 String tableName, String uid, String macid, int step, int distance,
			int calorie, int heartrate, int type, String addDate,int recordId) {

		ContentValues cv = new ContentValues();
		boolean isExist = false;


		if(recordId != -1)
			isExist = true;

		int newTotalStep = step;
		int newTotalDistance = distance;
		int newTotalCalorie = calorie;
		int newHeartRate = heartrate;

		cv.put("step", newTotalStep);
		cv.put("distance", newTotalDistance);
		cv.put("calorie", newTotalCalorie);
		cv.put("heartrate", newHeartRate);
		cv.put("type", type);
		cv.put("adddate", addDate);
		cv.put("uid", uid);
		cv.put("macid", macid);

		if (isExist)
			db.update(tableName, cv, "uid == ? and macid == ? and adddate == ?",
					new String[] { uid, macid, addDate });
		else
			db.insert(tableName, null, cv);

	}

	// 插入(同时更新)记步到sport_history表
	public static void addSportHistoryDataInnerMemory(IBraceletplusSQLiteHelper helper,
													  String tableName,String uid, String macid, int step, int distance,
													  int calorie, int heartrate, String timezone, long timestamp, int type, String addDate, int recordId) {

		// Writes one raw sport_history row as given. With recordId -1 it inserts; otherwise it
		// updates by uid, macid and timestamp, a filter without type, unlike the lookup in
		// addSportHistoryDataInner.
		ContentValues cv = new ContentValues();
		boolean isExist = false;


		if(recordId != -1)
			isExist = true;

		int newTotalStep = step;
		int newTotalDistance = distance;
		int newTotalCalorie = calorie;

		cv.put("step", newTotalStep);
		cv.put("distance", newTotalDistance);
		cv.put("calorie", newTotalCalorie);
		cv.put("type", type);
		cv.put("adddate", addDate);
		cv.put("uid", uid);
		cv.put("macid", macid);
		cv.put("timestamp", timestamp);
		cv.put("timezone", timezone);
		cv.put("heartrate", heartrate);

		if (isExist)
			db.update(tableName, cv, "uid == ? and macid == ? and timestamp == ?",
					new String[] { uid, macid, String.valueOf(timestamp) });
		else
			db.insert(tableName, null, cv);

	}

	/**
	 * Returns one type's readings in the adddate range, newest first, handed to
	 * HealthDataHistoryInfos keyed by adddate; SQLite names are case-insensitive, so ORDER BY
	 * addDate sorts on adddate.
	 */
	public static HealthDataHistoryInfos getHealthDataHistoryInfosAllByDate(IBraceletplusSQLiteHelper helper, int type, String uid, String macid, String beginDate,String endDate){
		HealthDataHistoryInfos infos = new HealthDataHistoryInfos();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT id,value,shrinkvalue,adddate FROM health_data_history WHERE type = ? and macid = ? and uid = ? and adddate between ? and ? ORDER BY addDate DESC",
					new String[]{String.valueOf(type),macid,String.valueOf(uid), beginDate, endDate });

			int idIndex = cursor.getColumnIndex("id");
			int valueIndex = cursor.getColumnIndex("value");
			int shrinkvalueIndex = cursor.getColumnIndex("shrinkvalue");
			int adddateIndex = cursor.getColumnIndex("adddate");

			while(cursor.moveToNext()){
				int id = cursor.getInt(idIndex);
				float value = cursor.getFloat(valueIndex);
				float shrinkvalue = cursor.getFloat(shrinkvalueIndex);
				String adddate = cursor.getString(adddateIndex);
				HealthDataHistoryInfoItem item = new HealthDataHistoryInfoItem(id,value,shrinkvalue,adddate,type,macid,uid);
				infos.addItem(adddate, item);
			}

		}finally {
			if(cursor!=null){
				cursor.close();
			}
		}
		return infos;
	}

	// 获取紧急联系人
	public static ArrayList<EmergencyContact> getEmergencyContactInfos(IBraceletplusSQLiteHelper helper, String uid, String macid){
		// Lists the contacts stored for this user and device, in the order SQLite returns them,
		// with their serial numbers.
		ArrayList<EmergencyContact> contacts = new ArrayList<EmergencyContact>();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT serialnumber,contactname,contactphone FROM emergency_contact WHERE uid = ? and macid = ? ",
					new String[]{uid, macid});

			int serialnumberIndex = cursor.getColumnIndex("serialnumber");
			int contactnameIndex = cursor.getColumnIndex("contactname");
			int contactphoneIndex = cursor.getColumnIndex("contactphone");

			while(cursor.moveToNext()){
				int serialnumber = cursor.getInt(serialnumberIndex);
				String contactname = cursor.getString(contactnameIndex);
				String contactphone = cursor.getString(contactphoneIndex);
				contacts.add(new EmergencyContact(serialnumber, contactname, contactphone));
			}

		}finally {
			if(cursor!=null){
				cursor.close();
			}
		}
		return contacts;
	}

	// 插入(同时更新)紧急联系人
	public static void insertEmergencyContact(IBraceletplusSQLiteHelper helper, String uid, String macid, int serialnumber, String contactname, String contactphone){
		// Upserts the contact in slot serialnumber for uid and macid; the cursor is closed as soon
		// as the existence check is done, before writing.
		ContentValues cv = new ContentValues();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT serialnumber FROM  emergency_contact WHERE uid == ? and macid == ? and serialnumber = ? ",
					new String[]{uid, macid, String.valueOf(serialnumber)});
			boolean isExist = cursor.moveToNext();
			cursor.close();

			cv.put("uid", uid);
			cv.put("macid", macid);
			cv.put("serialnumber", serialnumber);
			cv.put("contactname", contactname);
			cv.put("contactphone", contactphone);

			if (isExist)
				db.update("emergency_contact", cv, "uid == ? and macid == ? and serialnumber == ?",
						new String[]{uid, macid, String.valueOf(serialnumber)});
			else
				db.insert("emergency_contact", null, cv);

		}finally {
			if(cursor!=null){
				cursor.close();
			}
		}
	}

	// 清空紧急联系人的名字和电话
	public static void deleteEmergencyContact(IBraceletplusSQLiteHelper helper, String uid, String macid, int serialnumber){
		// Clears a contact by blanking its name and phone while keeping the slot row; when the
		// slot does not exist nothing is written.
		ContentValues cv = new ContentValues();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT serialnumber FROM  emergency_contact WHERE uid == ? and macid == ? and serialnumber = ? ",
					new String[]{uid, macid, String.valueOf(serialnumber)});
			boolean isExist = cursor.moveToNext();
			cursor.close();

			cv.put("uid", uid);
			cv.put("macid", macid);
			cv.put("serialnumber", serialnumber);
			cv.put("contactname", "");
			cv.put("contactphone", "");

			if (isExist)
				db.update("emergency_contact", cv, "uid == ? and macid == ? and serialnumber == ?",
						new String[]{uid, macid, String.valueOf(serialnumber)});

		}finally {
			if(cursor!=null){
				cursor.close();
			}
		}
	}

	// 插入求助记录
	public static void insertSosRecord(IBraceletplusSQLiteHelper helper, String uid, String macid, double latitude, double longitude, int locationwhere, String contactname, String contactphone){
		// Each call inserts a new help record stamped with the current time.
		ContentValues cv = new ContentValues();

		String formatter = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(formatter);
		cv.put("adddate", sdf.format(new Date()));
		cv.put("uid", uid);
		cv.put("macid", macid);
		cv.put("latitude", latitude);
		cv.put("longitude", longitude);
		cv.put("locationwhere", locationwhere);
		cv.put("contactname", contactname);
		cv.put("contactphone", contactphone);

		db.insert("help_record", null, cv);
	}

	// 获取求助记录
	public static ArrayList<HelpRecordItem> getHelpRecordInfos(IBraceletplusSQLiteHelper helper, String uid, String macid){
		// Returns this user's and device's help records, newest adddate first.
		ArrayList<HelpRecordItem> records = new ArrayList<HelpRecordItem>();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT id,latitude,longitude,locationwhere,contactname,contactphone,adddate FROM help_record WHERE uid = ? and macid = ? ORDER BY adddate DESC",
					new String[]{uid, macid});

			int idIndex = cursor.getColumnIndex("id");
			int contactnameIndex = cursor.getColumnIndex("contactname");
			int contactphoneIndex = cursor.getColumnIndex("contactphone");
			int latitudeIndex = cursor.getColumnIndex("latitude");
			int longitudeIndex = cursor.getColumnIndex("longitude");
			int adddateIndex = cursor.getColumnIndex("adddate");
			int locationwhereIndex = cursor.getColumnIndex("locationwhere");

			while(cursor.moveToNext()){
				int id = cursor.getInt(idIndex);
				String contactname = cursor.getString(contactnameIndex);
				String contactphone = cursor.getString(contactphoneIndex);
				double latitude = cursor.getDouble(latitudeIndex);
				double longitude = cursor.getDouble(longitudeIndex);
				String adddate = cursor.getString(adddateIndex);
				int locationwhere = cursor.getInt(locationwhereIndex);
				records.add(new HelpRecordItem(id, contactname, contactphone, latitude, longitude, locationwhere, adddate));
			}

		}finally {
			if(cursor!=null){
				cursor.close();
			}
		}
		return records;
	}

	// 插入用户体重数据, time为毫秒时间戳
	public static void insertHealthDataHistoryInfoByUserWeight(IBraceletplusSQLiteHelper helper, float value, float shrinkvalue, long time, int type, String uid){
		// Stores a reading with no macid from a time in milliseconds; Locale.ENGLISH keeps the
		// formatted digits ASCII. The insert is skipped when the user already has a row of this
		// type at the same second.
		ContentValues cv = new ContentValues();
		cv.put("type",type);
		cv.put("value",value);
		cv.put("shrinkvalue",shrinkvalue);
		cv.put("uid",uid);

		String formatter = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(formatter, Locale.ENGLISH);
		Date date = new Date(time);
		String addDate = sdf.format(date);
		cv.put("adddate",addDate);
		Cursor cursor = null;
		try{
			cursor = db.rawQuery("SELECT id FROM health_data_history WHERE adddate = ? and type = ? and uid = ?", new String[]{String.valueOf(addDate),String.valueOf(type),uid});
			String id = "";
			int idIndex = cursor.getColumnIndex("id");
			while (cursor.moveToNext()){
				id= cursor.getString(idIndex);
			}
			if("".equals(id)){
				db.insert("health_data_history", null, cv);
			}
		}finally {
			if(cursor!=null){
				cursor.close();
			}
		}
	}

	/**
	 * Returns every reading of this type for uid across all devices, newest first, each as a Bar
	 * with adddate as start time, the value, white color and the fixed names 1 and 2.
	 */
	public static ArrayList<Bar> getWeightDataHistoryInfos(IBraceletplusSQLiteHelper helper, int type, String uid){
		ArrayList<Bar> bars = new ArrayList<Bar>();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT id,value,shrinkvalue,adddate FROM health_data_history WHERE type = ?  and uid = ? ORDER BY adddate DESC",
					new String[]{String.valueOf(type),String.valueOf(uid)});

			int idIndex = cursor.getColumnIndex("id");
			int valueIndex = cursor.getColumnIndex("value");
			int shrinkvalueIndex = cursor.getColumnIndex("shrinkvalue");
			int adddateIndex = cursor.getColumnIndex("adddate");

			while(cursor.moveToNext()){
				int id = cursor.getInt(idIndex);
				float value = cursor.getFloat(valueIndex);
				cursor.getFloat(shrinkvalueIndex);
				String adddate = cursor.getString(adddateIndex);

				Bar bar = new Bar();
				bar.setId(id);
				bar.setStartTime(adddate);
				bar.setColor(Color.parseColor("#FFFFFF"));
				bar.setValue(value);
				bar.setName("1");
				bar.setName2("2");
				bars.add(bar);
			}

		}finally {
			if(cursor!=null){
				cursor.close();
			}
		}
		return bars;
	}

	/**
	 * Returns the newest reading's value for uid and type, or 0 when there is none.
	 */
	public static Float getWeightDataHistoryInfosLast(IBraceletplusSQLiteHelper helper, int type, String uid){
		ArrayList<Bar> bars = new ArrayList<Bar>();
		Cursor cursor = null;
		float value;
		try {
			cursor = db.rawQuery("SELECT id,value,shrinkvalue,adddate FROM health_data_history WHERE type = ?  and uid = ? ORDER BY adddate DESC",
					new String[]{String.valueOf(type),String.valueOf(uid)});

			int idIndex = cursor.getColumnIndex("id");
			int valueIndex = cursor.getColumnIndex("value");
			int shrinkvalueIndex = cursor.getColumnIndex("shrinkvalue");
			int adddateIndex = cursor.getColumnIndex("adddate");

			if(cursor.moveToNext()){
				int id = cursor.getInt(idIndex);
				value = cursor.getFloat(valueIndex);
				cursor.getFloat(shrinkvalueIndex);
				String adddate = cursor.getString(adddateIndex);

				Bar bar = new Bar();
				bar.setId(id);
				bar.setStartTime(adddate);
				bar.setColor(Color.parseColor("#FFFFFF"));
				bar.setValue(value);
				bar.setName("1");
				bar.setName2("2");
				bars.add(bar);
			}else{
				value = 0;
			}

		}finally {
			if(cursor!=null){
				cursor.close();
			}
		}
		return value;
	}

	/**
	 * Deletes a reading only when id, type and uid all match; returns true when a row went, and
	 * false otherwise or on any exception.
	 */
	public static boolean deleteWeightDataHistoryInfos(IBraceletplusSQLiteHelper helper, int id, int type, String uid){
		boolean isSuccess = false;
		try {
			if(db.delete("health_data_history", "id = ? and type = ?  and uid = ?",
					new String[]{String.valueOf(id),String.valueOf(type),String.valueOf(uid)}) != 0){
				isSuccess = true;
			}
		}catch(Exception e){

		}
		return isSuccess;
	}

	// 插入运动轨迹点
	public static void insertRunningHistoryDetailinfo(IBraceletplusSQLiteHelper helper, String runningId, double latitude, double longitude, float direction, double altitude, int locType, float radius, int satelliteNumber, float speed, String uid, String macid){

		// Appends one GPS point to run runningId, stamped with the current time.
		ContentValues cv = new ContentValues();

		cv.put("running_id", runningId);
		cv.put("latitude", latitude);
		cv.put("longitude", longitude);
		cv.put("direction", direction);
		cv.put("altitude", altitude);
		cv.put("locType", locType);
		cv.put("radius", radius);
		cv.put("satellite_number", satelliteNumber);
		cv.put("speed", speed);
		cv.put("macid", macid);
		cv.put("uid", uid);

		String formatter = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(formatter);
		Date date = new Date();
		cv.put("adddate",sdf.format(date));

		db.insert("running_history_detailinfo", null, cv);
	}

	// 获取运动轨迹点
	public static RunningHistoryDetailInfoList getRunningHistoryDetailinfo(IBraceletplusSQLiteHelper helper, String runningId){

		// Returns every stored point of one run; each item carries the row's own uid and macid,
		// and direction and speed are read with getInt.
		Cursor cursor = null;
		RunningHistoryDetailInfoList list = new RunningHistoryDetailInfoList();

		try{
			cursor = db.rawQuery("SELECT * FROM running_history_detailinfo WHERE running_id = ?", new String[]{runningId});

			int idIndex = cursor.getColumnIndex("id");
			int latitudeIndex = cursor.getColumnIndex("latitude");
			int longitudeIndex = cursor.getColumnIndex("longitude");
			int directionIndex = cursor.getColumnIndex("direction");
			int altitudeIndex = cursor.getColumnIndex("altitude");
			int locTypeIndex = cursor.getColumnIndex("locType");
			int radiusIndex = cursor.getColumnIndex("radius");
			int satelliteNumberIndex = cursor.getColumnIndex("satellite_number");
			int speedIndex = cursor.getColumnIndex("speed");
			int macidIndex = cursor.getColumnIndex("macid");
			int uidIndex = cursor.getColumnIndex("uid");
			int addDateIndex = cursor.getColumnIndex("adddate");

			while(cursor.moveToNext()){
				int id = cursor.getInt(idIndex);
				float latitude = cursor.getFloat(latitudeIndex);
				float longitude = cursor.getFloat(longitudeIndex);
				int direction = cursor.getInt(directionIndex);
				float altitude = cursor.getFloat(altitudeIndex);
				int locType = cursor.getInt(locTypeIndex);
				float radius = cursor.getFloat(radiusIndex);
				int satelliteNumber = cursor.getInt(satelliteNumberIndex);
				int speed = cursor.getInt(speedIndex);
				String macid = cursor.getString(macidIndex);
				String uid = cursor.getString(uidIndex);
				String addDate = cursor.getString(addDateIndex);

				list.addItem(new RunningHistoryDetailInfoItem(id, runningId, latitude, longitude, direction, altitude, locType, radius, satelliteNumber, speed, macid, uid).setDate(addDate));
			}
		}finally{

			if(cursor != null){
				cursor.close();
			}
		}
		return list;
	}

	// 插入运动记录
	public static void insertRunningHistoryKeyinfo(IBraceletplusSQLiteHelper helper, String id, String starttime, int type, long totaltime, int totaldistance, int totalstep, int totalcalories, int pace, int closed, String macid, String uid){

		// Creates a run record; id is the caller's text primary key, so reusing an id makes
		// SQLiteDatabase.insert return -1 instead of adding a row. adddate is set to now.
		ContentValues cv = new ContentValues();

		cv.put("id", id);
		cv.put("starttime", starttime);
		cv.put("type", type);
		cv.put("totaltime", totaltime);
		cv.put("totaldistance", totaldistance);
		cv.put("totalstep", totalstep);
		cv.put("totalcalories", totalcalories);
		cv.put("pace", pace);
		cv.put("closed", closed);
		cv.put("macid", macid);
		cv.put("uid", uid);

		String formatter = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(formatter);
		Date date = new Date();
		cv.put("adddate",sdf.format(date));

		db.insert("running_history_keyinfo", null, cv);
	}

	// 更新运动记录
	public static void updateRunningHistoryKeyinfo(IBraceletplusSQLiteHelper helper, String id, int type, long totaltime, int totaldistance, int totalstep, int totalcalories, int pace, int closed, String macid, String uid){

		// Rewrites a run's totals and closed flag, matched on id, type, macid and uid; starttime
		// and adddate stay as they were.
		ContentValues cv = new ContentValues();

		cv.put("totaltime", totaltime);
		cv.put("totaldistance", totaldistance);
		cv.put("totalstep", totalstep);
		cv.put("totalcalories", totalcalories);
		cv.put("pace", pace);
		cv.put("closed", closed);

		db.update("running_history_keyinfo",cv,"id == ? and type == ? and macid == ? and uid == ?",new String[]{id,String.valueOf(type),macid, uid});
	}

	// 更新运动记录(同时更新添加日期)
	public static void updateRunningHistoryGps(String id, int type, long totaltime, int totaldistance, int totalstep, int totalcalories, int pace, int closed, String macid, String uid, String addDate){

		// Same as updateRunningHistoryKeyinfo but also overwrites adddate, which is the column the
		// range reads filter on.
		ContentValues cv = new ContentValues();

		cv.put("totaltime", totaltime);
		cv.put("totaldistance", totaldistance);
		cv.put("totalstep", totalstep);
		cv.put("totalcalories", totalcalories);
		cv.put("pace", pace);
		cv.put("closed", closed);
		cv.put("adddate", addDate);

		db.update("running_history_keyinfo",cv,"id == ? and type == ? and macid == ? and uid == ?",new String[]{id,String.valueOf(type),macid, uid});
	}

	// 根据开始时间获取运动记录id
	public static String getRunningHistoryKeyinfoIdByDate(IBraceletplusSQLiteHelper helper, int type, String macid, String uid, String starttime){

		// Finds the id of the run of this type starting exactly at starttime; returns the empty
		// string when none matches and the last one read when several do.
		Cursor cursor = null;
		String id = "";

		try{
			cursor = db.rawQuery("SELECT id FROM running_history_keyinfo WHERE type = ? and macid = ? and uid = ? and starttime = ? ",
					new String[]{String.valueOf(type), macid, String.valueOf(uid), starttime});

			int idIndex = cursor.getColumnIndex("id");
			while(cursor.moveToNext()){
				id = cursor.getString(idIndex);
			}
		}finally{

			if(cursor != null){
				cursor.close();
			}
		}
		return id;
	}

	// 获取运动数据
	public static ArrayList<MoreSportItem> getRunningHistoryAllByDate(IBraceletplusSQLiteHelper helper,String macid, String uid, String date){
		
		// Sums one day's closed runs per type: totals of time, distance, steps and calories, with
		// id, pace and adddate taken from one row of each type's group. Types 6, 7, 12 and 13 are
		// counted for any device; other types only for macid. Items with total time 0 are dropped.
		Cursor cursor = null;
		ArrayList<MoreSportItem> runningHistorysAll = new ArrayList<MoreSportItem>();
		
		try{			
			
			
				// starttime is cut to its day text and compared with date, so date must be
				// yyyy-MM-dd.
				cursor = db.rawQuery("select id,strftime('%Y-%m-%d', starttime) as starttime,totaltime,totaldistance" +
										",totalstep,totalcalories,pace,closed,type,adddate,sum(totalcalories) as totalcalories" +
										", sum(totaltime) as totaltime ,sum(totaldistance) as totaldistance,sum(totalstep)" +
										" as totalstep FROM running_history_keyinfo WHERE closed = 1 and ( " +
										"(type = 6 or type = 7 or type = 12 or type = 13) or ( " +
										"(type != 6 and type != 7 and type != 12 and type != 13) " +
										"and (macid = ? or macid = null) )) and (uid = ? or uid is null ) and " +
										"strftime('%Y-%m-%d', starttime) = ?group by type  ORDER BY starttime DESC", new String[]{macid,String.valueOf(uid),date});				
			
			
			int idIndex =  cursor.getColumnIndex("id");
			int starttimeIndex =  cursor.getColumnIndex("starttime");
			int totaltimeIndex =  cursor.getColumnIndex("totaltime");
			int totaldistanceIndex =  cursor.getColumnIndex("totaldistance");
			int totalstepIndex =  cursor.getColumnIndex("totalstep");
			int totalcaloriesIndex =  cursor.getColumnIndex("totalcalories");
			int paceIndex =  cursor.getColumnIndex("pace");
			int closedIndex =  cursor.getColumnIndex("closed");
			int typeIndex =  cursor.getColumnIndex("type");
			int addDateIndex = cursor.getColumnIndex("adddate");
			
			while(cursor.moveToNext()){
				
				int closed = cursor.getInt(closedIndex);
				
				MoreSportItem origItem = new MoreSportItem();
				
				origItem.setAdddate(cursor.getString(addDateIndex));
				origItem.setClosed(closed);
				origItem.setId(cursor.getString(idIndex));
				origItem.setPace(cursor.getInt(paceIndex));
				origItem.setSportMode(String.valueOf(cursor.getInt(typeIndex)));
				origItem.setStarttime(cursor.getString(starttimeIndex));
				origItem.setTotalcalories(cursor.getInt(totalcaloriesIndex));
				origItem.setTotaldistance(cursor.getInt(totaldistanceIndex));
				origItem.setTotalstep(cursor.getInt(totalstepIndex));
				origItem.setTotaltime(cursor.getInt(totaltimeIndex));
				
				
				if(origItem.getTotaltime() != 0){
				     runningHistorysAll.add(origItem);
				}
			}
		}finally{
			
			if(cursor != null){
				cursor.close();
			}
		}
		return runningHistorysAll;
	}
	

	// 获取运动数据
	public static ArrayList<MoreSportItem> getRunningHistoryAllByDate(IBraceletplusSQLiteHelper helper,String macid, String uid){
		
		// Same grouping across all days, per day and type, newest day first. totalstep is not
		// among the sums in this query, so each item's steps are one row's value.
		Cursor cursor = null;
		ArrayList<MoreSportItem> runningHistorysAll = new ArrayList<MoreSportItem>();
		
		try{			
			
			cursor = db.rawQuery("select id,strftime('%Y-%m-%d', starttime) as starttime,totaltime,totaldistance" +
		    		",totalstep,totalcalories,pace,closed,type,adddate,sum(totaldistance) as totaldistance," +
		    		" sum(totalcalories) as totalcalories, sum(totaltime) as totaltime FROM running_history_keyinfo " +
		    		"WHERE closed = 1 and ( (type = 6 or type = 7 or type = 12 or type = 13) or ( (type != 6 " +
		    		"and type != 7 and type != 12 and type != 13) and (macid = ? or macid = null) )) and (uid = ? or uid is null ) group by strftime('%Y-%m-%d', starttime),type ORDER BY starttime DESC" , 
					new String[]{macid,String.valueOf(uid)});
						
			
			int idIndex =  cursor.getColumnIndex("id");
			int starttimeIndex =  cursor.getColumnIndex("starttime");
			int totaltimeIndex =  cursor.getColumnIndex("totaltime");
			int totaldistanceIndex =  cursor.getColumnIndex("totaldistance");
			int totalstepIndex =  cursor.getColumnIndex("totalstep");
			int totalcaloriesIndex =  cursor.getColumnIndex("totalcalories");
			int paceIndex =  cursor.getColumnIndex("pace");
			int closedIndex =  cursor.getColumnIndex("closed");
			int typeIndex =  cursor.getColumnIndex("type");
			int addDateIndex = cursor.getColumnIndex("adddate");
			
			while(cursor.moveToNext()){
				

				MoreSportItem origItem = new MoreSportItem();
															
				origItem.setAdddate(cursor.getString(addDateIndex));
				origItem.setClosed(cursor.getInt(closedIndex));
				origItem.setId(cursor.getString(idIndex));
				origItem.setPace(cursor.getInt(paceIndex));
				origItem.setSportMode(String.valueOf(cursor.getInt(typeIndex)));
				origItem.setStarttime(cursor.getString(starttimeIndex));
				origItem.setTotalcalories(cursor.getInt(totalcaloriesIndex));
				origItem.setTotaldistance(cursor.getInt(totaldistanceIndex));
				origItem.setTotalstep(cursor.getInt(totalstepIndex));
				origItem.setTotaltime(cursor.getInt(totaltimeIndex));

					if(origItem.getTotaltime() != 0){
					     
						runningHistorysAll.add(origItem);
					}
			}
		}finally{
			
			if(cursor != null){
				cursor.close();
			}
		}
		return runningHistorysAll;
	}
	//从运动模块拿手环运动相关的记录
	public static DeviceSportHistory getDeviceSportHistory(IBraceletplusSQLiteHelper helper,String uid, String macid, int type, String beginDate,
														   String endDate){
		
		// Returns one type's runs whose start day lies between the bounds, accepting NULL uid or
		// macid, each item keyed by its start day; total time is read as text.
		Cursor cursor = null;
		DeviceSportHistory deviceSportHistory = new DeviceSportHistory();
		
		try{			
			cursor = db.rawQuery("select id,strftime('%Y-%m-%d', starttime) as starttime,totaltime,totaldistance,totalstep,totalcalories,pace,closed,type,adddate FROM running_history_keyinfo WHERE (uid = ? or uid is NULL) and (macid = ? or macid is NULL) and type = ? and strftime('%Y-%m-%d', starttime) between ? and ? ORDER BY starttime DESC",
					new String[]{uid,macid,String.valueOf(type), beginDate, endDate});
						
			
			int starttimeIndex = cursor.getColumnIndex("starttime");
			int totaldistanceIndex = cursor.getColumnIndex("totaldistance");
			int totalstepIndex = cursor.getColumnIndex("totalstep");
			int totalCaloriesIndex = cursor.getColumnIndex("totalcalories");
			int totalTimeIndex = cursor.getColumnIndex("totaltime");
			
			while(cursor.moveToNext()){
				
				int totalStep = cursor.getInt(totalstepIndex);
				int totalDistance = cursor.getInt(totaldistanceIndex);
	            int totalCalories = cursor.getInt(totalCaloriesIndex);
	           
	            String date = cursor.getString(starttimeIndex);
	            String total_time = cursor.getString(totalTimeIndex);
	            
	            deviceSportHistory.addHistoryItem(date,new DeviceSportHistoryItem(totalStep ,totalDistance,totalCalories,date,total_time));	            
				
			}
		}finally{
			
			if(cursor != null){
				cursor.close();
			}
		}
		return deviceSportHistory;
	}
	
	
	
	// 获取运动数据
	public static RunningHistoryKeyInfos getRunningHistoryKeyinfos(IBraceletplusSQLiteHelper helper,int type,String macid, String uid){
		
		// Returns closed runs of one type for uid, or of every type when type is -1, oldest start
		// first; rows with NULL or empty uid count too. Each item is keyed by starttime and
		// carries the argument macid and uid.
		Cursor cursor = null;
		RunningHistoryKeyInfos runningHistoryKeyinfos = new RunningHistoryKeyInfos();
		
		try{
			
			cursor = db.rawQuery("SELECT * FROM running_history_keyinfo WHERE type = ? and (uid = ? or uid is null or uid = '') and closed = 1 ORDER BY starttime ASC",
					new String[]{String.valueOf(type),String.valueOf(uid)});
			
			
			
			// For -1 the first cursor is closed before the variable is replaced, leaving only the
			// unfiltered cursor for the finally block.
			if(type==-1){
				cursor.close();
				cursor = db.rawQuery("SELECT * FROM running_history_keyinfo WHERE (uid = ? or uid is null or uid = '') and closed = 1 ORDER BY starttime ASC",
						new String[]{String.valueOf(uid)});
			}
			
			int idIndex =  cursor.getColumnIndex("id");
			int starttimeIndex =  cursor.getColumnIndex("starttime");
			int totaltimeIndex =  cursor.getColumnIndex("totaltime");
			int totaldistanceIndex =  cursor.getColumnIndex("totaldistance");
			int totalstepIndex =  cursor.getColumnIndex("totalstep");
			int totalcaloriesIndex =  cursor.getColumnIndex("totalcalories");
			int paceIndex =  cursor.getColumnIndex("pace");
			int closedIndex =  cursor.getColumnIndex("closed");
			int addDateIndex = cursor.getColumnIndex("adddate");
			int typeIndex =  cursor.getColumnIndex("type");
			
			while(cursor.moveToNext()){
				
				String id = cursor.getString(idIndex);
				String starttime = cursor.getString(starttimeIndex);
				int totaltime = cursor.getInt(totaltimeIndex);
				int totaldistance = cursor.getInt(totaldistanceIndex);
				int totalstep = cursor.getInt(totalstepIndex);
				int totalcalories = cursor.getInt(totalcaloriesIndex);
				int pace = cursor.getInt(paceIndex);
				int closed = cursor.getInt(closedIndex);
				String addDate = cursor.getString(addDateIndex);
				int thisType =  cursor.getInt(typeIndex);
				
				RunningHistoryKeyInfoItem item = new RunningHistoryKeyInfoItem(id,starttime,totaltime,totaldistance,totalstep,totalcalories,pace,closed,addDate,thisType,macid,uid);
				
				runningHistoryKeyinfos.addItem(starttime,item);
			}
		}finally{
			
			if(cursor != null){
				cursor.close();
			}
		}
		return runningHistoryKeyinfos;
	}



	// 获取多种类型的数据 from running_history_keyinfo
	public static RunningHistoryKeyInfos getRunningHistoryKeyinfos2(IBraceletplusSQLiteHelper helper,ArrayList<Integer> types,String macid, String uid,String begin,String end){
		
		// Returns closed runs whose type is in types for this device and uid (or empty uid), with
		// adddate between begin and end, oldest start first.
		Cursor cursor = null;
		RunningHistoryKeyInfos runningHistoryKeyinfos = new RunningHistoryKeyInfos();
		
		try{
			// One placeholder per type, then the trailing comma is dropped: three types give ?,?,?
			// and the arguments become the three types followed by macid, uid, begin and end, in
			// the order the SQL uses them. An empty list leaves nothing to drop, so
			// deleteCharAt(-1) throws.
			StringBuilder sb = new StringBuilder();
			for(int i = 0; i<types.size();i++){
				sb.append('?').append(',');
			}
			sb.deleteCharAt(sb.length()-1);
			ArrayList<String> al = new ArrayList<String>();
			for(int i = 0;i < types.size();i++){
				al.add(String.valueOf(types.get(i)));
			}
			al.add(macid);
			al.add(String.valueOf(uid));
			al.add(String.valueOf(begin));
			al.add(String.valueOf(end));
			String s[] = new String[al.size()];
			for(int i = 0;i < al.size();i++){
				s[i] = al.get(i);
			}
			String sql = "SELECT id,starttime,totaltime,totaldistance,totalstep,totalcalories,pace,closed,type,adddate FROM running_history_keyinfo WHERE type in("+sb.toString()+") and macid = ? and (uid = ? or uid = '') and adddate between ? and ? and closed = 1 ORDER BY starttime ASC";
			cursor = db.rawQuery(sql,
					s);


			
			int idIndex =  cursor.getColumnIndex("id");
			int starttimeIndex =  cursor.getColumnIndex("starttime");
			int totaltimeIndex =  cursor.getColumnIndex("totaltime");
			int totaldistanceIndex =  cursor.getColumnIndex("totaldistance");
			int totalstepIndex =  cursor.getColumnIndex("totalstep");
			int totalcaloriesIndex =  cursor.getColumnIndex("totalcalories");
			int paceIndex =  cursor.getColumnIndex("pace");
			int closedIndex =  cursor.getColumnIndex("closed");
			int addDateIndex = cursor.getColumnIndex("adddate");
			int typeIndex =  cursor.getColumnIndex("type");
			
			while(cursor.moveToNext()){
				
				String id = cursor.getString(idIndex);
				String starttime = cursor.getString(starttimeIndex);
				int totaltime = cursor.getInt(totaltimeIndex);
				int totaldistance = cursor.getInt(totaldistanceIndex);
				int totalstep = cursor.getInt(totalstepIndex);
				int totalcalories = cursor.getInt(totalcaloriesIndex);
				int pace = cursor.getInt(paceIndex);
				int closed = cursor.getInt(closedIndex);
				String addDate = cursor.getString(addDateIndex);
				int thisType =  cursor.getInt(typeIndex);
				
				RunningHistoryKeyInfoItem item = new RunningHistoryKeyInfoItem(id,starttime,totaltime,totaldistance,totalstep,totalcalories,pace,closed,addDate,thisType,macid,uid);
				
				runningHistoryKeyinfos.addItem(starttime,item);
			}

		}finally{
			
			if(cursor != null){
				cursor.close();
			}
		}
		return runningHistoryKeyinfos;
	}



	// 获取多种类型的数据
	public static RunningHistoryKeyInfos getRunningHistoryKeyinfos2NoMacid(IBraceletplusSQLiteHelper helper,ArrayList<Integer> types,String macid, String uid,String begin,String end){

		// Same as getRunningHistoryKeyinfos2 without the device filter; macid is still given to
		// each item.
		Cursor cursor = null;
		RunningHistoryKeyInfos runningHistoryKeyinfos = new RunningHistoryKeyInfos();

		try{
			StringBuilder sb = new StringBuilder();
			for(int i = 0; i<types.size();i++){
				sb.append('?').append(',');
			}
			sb.deleteCharAt(sb.length()-1);
			ArrayList<String> al = new ArrayList<String>();
			for(int i = 0;i < types.size();i++){
				al.add(String.valueOf(types.get(i)));
			}
			// With no macid placeholder, the bound values are the types, then uid, begin and end.
			al.add(String.valueOf(uid));
			al.add(String.valueOf(begin));
			al.add(String.valueOf(end));
			String s[] = new String[al.size()];
			for(int i = 0;i < al.size();i++){
				s[i] = al.get(i);
			}
			String sql = "SELECT id,starttime,totaltime,totaldistance,totalstep,totalcalories,pace,closed,type,adddate FROM running_history_keyinfo WHERE type in("+sb.toString()+") and (uid = ? or uid = '') and adddate between ? and ? and closed = 1 ORDER BY starttime ASC";
			cursor = db.rawQuery(sql,
					s);



			int idIndex =  cursor.getColumnIndex("id");
			int starttimeIndex =  cursor.getColumnIndex("starttime");
			int totaltimeIndex =  cursor.getColumnIndex("totaltime");
			int totaldistanceIndex =  cursor.getColumnIndex("totaldistance");
			int totalstepIndex =  cursor.getColumnIndex("totalstep");
			int totalcaloriesIndex =  cursor.getColumnIndex("totalcalories");
			int paceIndex =  cursor.getColumnIndex("pace");
			int closedIndex =  cursor.getColumnIndex("closed");
			int addDateIndex = cursor.getColumnIndex("adddate");
			int typeIndex =  cursor.getColumnIndex("type");

			while(cursor.moveToNext()){

				String id = cursor.getString(idIndex);
				String starttime = cursor.getString(starttimeIndex);
				int totaltime = cursor.getInt(totaltimeIndex);
				int totaldistance = cursor.getInt(totaldistanceIndex);
				int totalstep = cursor.getInt(totalstepIndex);
				int totalcalories = cursor.getInt(totalcaloriesIndex);
				int pace = cursor.getInt(paceIndex);
				int closed = cursor.getInt(closedIndex);
				String addDate = cursor.getString(addDateIndex);
				int thisType =  cursor.getInt(typeIndex);

				RunningHistoryKeyInfoItem item = new RunningHistoryKeyInfoItem(id,starttime,totaltime,totaldistance,totalstep,totalcalories,pace,closed,addDate,thisType,macid,uid);

				runningHistoryKeyinfos.addItem(starttime,item);
			}

		}finally{

			if(cursor != null){
				cursor.close();
			}
		}
		return runningHistoryKeyinfos;
	}

	/**
	 * Adds a drink-type alarm row with createtime set to now; alarm_info has no key constraint, so
	 * repeated calls with one alarm_id add duplicate rows.
	 */
	public static void insertDrinkAlarmData(IBraceletplusSQLiteHelper helper,long alarm_id,int enable,String name,String fireDay,int hour,int minute,int repeat_hour,int repeat_times,int repeat_schedule,int type,String macid, String uid){
		
		ContentValues cv = new ContentValues();
		
		cv.put("alarm_id", alarm_id);
		cv.put("name", name);
		cv.put("fireday", fireDay);
		cv.put("hour", hour);
		cv.put("minute", minute);
		cv.put("repeat_hour",repeat_hour);
		cv.put("repeat_times",repeat_times);
		cv.put("repeat_schedule",repeat_schedule);
		cv.put("type",type);
		cv.put("enable", enable);
		cv.put("macid",macid);
		cv.put("uid",uid);

		
		String formatter = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(formatter);
		Date date = new Date();
		cv.put("createtime",sdf.format(date));
		
		db.insert("alarm_info", null, cv);
		
	}

	/**
	 * Rewrites the schedule fields of alarms matched on alarm_id, type, macid and uid; alarm_id
	 * and type themselves are not changed.
	 */
	public static void updateDrinkAlarmData(IBraceletplusSQLiteHelper helper,long alarm_id,int enable,String name,String fireDay,int hour,int minute,int repeat_hour,int repeat_times,int repeat_schedule,int type,String macid, String uid){
		
		ContentValues cv = new ContentValues();
		
		cv.put("name", name);
		cv.put("fireday", fireDay);
		cv.put("hour", hour);
		cv.put("minute", minute);
		cv.put("repeat_hour", repeat_hour);
		cv.put("repeat_times", repeat_times);
		cv.put("repeat_schedule",repeat_schedule);
		cv.put("enable", enable);

		
		db.update("alarm_info",cv,"alarm_id == ? and type == ? and macid == ? and uid == ?",new String[]{String.valueOf(alarm_id),String.valueOf(type),macid, uid});
		
		
	}

	/**
	 * Adds a plain alarm with snooze and weekly repeat fields; the interval and calendar columns
	 * are left NULL.
	 */
	public static void insertSimpleAlarmData(IBraceletplusSQLiteHelper helper,long alarm_id,int enable,String name,int hour,int minute,int snooze,int snooze_repeat,int weekly,int type,String macid, String uid){
		
		ContentValues cv = new ContentValues();
		
		cv.put("alarm_id", alarm_id);
		cv.put("name", name);
		cv.put("hour", hour);
		cv.put("minute", minute);
		cv.put("snooze", snooze);
		cv.put("snooze_repeat", snooze_repeat);
		cv.put("weekly", weekly);

		cv.put("type",type);
		cv.put("enable", enable);
		cv.put("macid", macid);
		cv.put("uid",uid);
		
		String formatter = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(formatter);
		Date date = new Date();
		cv.put("createtime",sdf.format(date));
		
		db.insert("alarm_info", null, cv);
		
	}

	
	/**
	 * Rewrites a plain alarm's time, snooze, weekly and enable fields, matched like the other
	 * alarm updates.
	 */
	public static void updateSimpleAlarmData(IBraceletplusSQLiteHelper helper,long alarm_id,int enable,String name,int hour,int minute,int snooze,int snooze_repeat,int weekly,int type,String macid, String uid){
		
		ContentValues cv = new ContentValues();
		
		cv.put("name", name);
		cv.put("hour", hour);
		cv.put("minute", minute);
		cv.put("snooze", snooze);
		cv.put("snooze_repeat", snooze_repeat);
		cv.put("weekly", weekly);
		cv.put("enable", enable);
		
		
		db.update("alarm_info",cv,"alarm_id == ? and type == ? and macid == ? and uid == ?",new String[]{String.valueOf(alarm_id),String.valueOf(type),macid, uid});		
	}
	


	/**
	 * Adds an interval alarm defined by a start time, an end time and a repeat count.
	 */
	public static void insertIntervalAlarmData(IBraceletplusSQLiteHelper helper,long alarm_id,int enable,String name,int starthour,int startminute,int endhour,int endminute,int repeat_times,int type,String macid, String uid){
		
		ContentValues cv = new ContentValues();
		
		cv.put("alarm_id", alarm_id);
		cv.put("name", name);
		cv.put("starthour", starthour);
		cv.put("startminute", startminute);
		cv.put("endhour", endhour);
		cv.put("endminute", endminute);
		cv.put("repeat_times", repeat_times);
		cv.put("type",type);
		cv.put("enable", enable);
		cv.put("macid", macid);
		cv.put("uid",uid);
		

		String formatter = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(formatter);
		Date date = new Date();
		cv.put("createtime",sdf.format(date));
		
		db.insert("alarm_info", null, cv);
		
	}
	
	/**
	 * Rewrites an interval alarm's window, repeat count, name and enable flag.
	 */
	public static void updateIntervalAlarmData(IBraceletplusSQLiteHelper helper,long alarm_id,int enable,String name,int starthour,int startminute,int endhour,int endminute,int repeat_times,int type,String macid, String uid){
        
		ContentValues cv = new ContentValues();
		
		cv.put("name", name);
		cv.put("starthour", starthour);
		cv.put("startminute", startminute);
		cv.put("endhour", endhour);
		cv.put("endminute", endminute);
		cv.put("repeat_times", repeat_times);
		cv.put("enable", enable);
		
		db.update("alarm_info",cv,"alarm_id == ? and type == ? and macid == ? and uid == ?",new String[]{String.valueOf(alarm_id),String.valueOf(type),macid, uid});
		

	}

	/**
	 * Adds a calendar alarm on a given fireday with a subtype.
	 */
	public static void insertCalendarAlarmData(IBraceletplusSQLiteHelper helper,long alarm_id,int enable,String name,String fireday,int hour,int minute,int subtype,int type,String macid, String uid){
		
		ContentValues cv = new ContentValues();
		
		cv.put("alarm_id", alarm_id);
		cv.put("name", name);
		cv.put("fireday", fireday);
		cv.put("hour", hour);
		cv.put("minute", minute);
		cv.put("subtype", subtype);
		cv.put("type", type);
		cv.put("enable", enable);
        cv.put("macid", macid);
		cv.put("uid",uid);
		

		String formatter = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(formatter);
		Date date = new Date();
		cv.put("createtime",sdf.format(date));
		
		db.insert("alarm_info", null, cv);
		
	}

	/**
	 * Rewrites a calendar alarm's day, time, subtype, name and enable flag.
	 */
	public static void updateCalendarAlarmData(IBraceletplusSQLiteHelper helper,long alarm_id,int enable,String name,String fireday,int hour,int minute,int subtype,int type,String macid, String uid){
		
		ContentValues cv = new ContentValues();
		
		cv.put("name", name);
		cv.put("fireday", fireday);
		cv.put("hour", hour);
		cv.put("minute", minute);
		cv.put("subtype", subtype);
		cv.put("enable", enable);

		db.update("alarm_info",cv,"alarm_id == ? and type == ? and macid == ? and uid == ?",new String[]{String.valueOf(alarm_id),String.valueOf(type),macid, uid});
		
	}

	/**
	 * Deletes every alarm row matching alarm_id, type, macid and uid.
	 */
	public static void delCalendarAlarmData(IBraceletplusSQLiteHelper helper, long alarm_id, int type,String macid, String uid) {
		db.delete("alarm_info","alarm_id == ? and type == ? and macid == ? and uid == ?", new String[]{String.valueOf(alarm_id),String.valueOf(type),macid, uid});
	}
	
	/**
	 * Returns one type's alarms for this device and user ordered by alarm_id; an empty fireday
	 * returns all of them, otherwise only rows with that exact fireday. fireday must not be null,
	 * since length() is called on it. Items are keyed by alarm_id.
	 */
	public static AlarmInfos getAlarmInfo(IBraceletplusSQLiteHelper helper,int type,String macid, String uid,String fireday){
		
		Cursor cursor = null;
		AlarmInfos infos = new AlarmInfos();
		
		try{
			if(fireday.length()==0){
			    cursor = db.rawQuery("SELECT alarm_id,enable,name,fireday,hour,minute,starthour,startminute,endhour,endminute,repeat_hour,repeat_times,subtype,weekly,snooze,snooze_repeat,repeat_schedule FROM alarm_info WHERE type = ? and macid = ? and uid = ? order by alarm_id ASC",
					  new String[]{String.valueOf(type),macid, String.valueOf(uid)});
			}else{
			    cursor = db.rawQuery("SELECT alarm_id,enable,name,fireday,hour,minute,starthour,startminute,endhour,endminute,repeat_hour,repeat_times,subtype,weekly,snooze,snooze_repeat,repeat_schedule FROM alarm_info WHERE type = ? and macid = ? and uid = ? and fireday == ? order by alarm_id ASC",
						  new String[]{String.valueOf(type),macid, String.valueOf(uid),fireday});
			}
			
			int alarmIDIndex =  cursor.getColumnIndex("alarm_id");
			int nameIndex =  cursor.getColumnIndex("name");
			
			int firedayIndex =  cursor.getColumnIndex("fireday");
			int starthourIndex =  cursor.getColumnIndex("starthour");
			int startminuteIndex =  cursor.getColumnIndex("startminute");
			int endhourIndex =  cursor.getColumnIndex("endhour");
			int endminuteIndex =  cursor.getColumnIndex("endminute");
			
			int repeat_hourIndex =  cursor.getColumnIndex("repeat_hour");
			int repeat_timesIndex =  cursor.getColumnIndex("repeat_times");
			int weeklyIndex = cursor.getColumnIndex("weekly");
			int enableIndex =  cursor.getColumnIndex("enable");
			int snoozeIndex =  cursor.getColumnIndex("snooze");
			int snooze_repeatIndex =  cursor.getColumnIndex("snooze_repeat");
			int repeat_scheduleIndex =  cursor.getColumnIndex("repeat_schedule");
			
			int hourIndex =  cursor.getColumnIndex("hour");
			int minuteIndex =  cursor.getColumnIndex("minute");
			int subTypeIndex =  cursor.getColumnIndex("subtype");
			
			
			while(cursor.moveToNext()){
				
				long alarm_id = cursor.getLong(alarmIDIndex);
				String name = cursor.getString(nameIndex);
				
				String fired = cursor.getString(firedayIndex);

				
				int starthour = cursor.getInt(starthourIndex);
				int startminute = cursor.getInt(startminuteIndex);
				
				int repeat_hour = cursor.getInt(repeat_hourIndex);
				int repeat_times = cursor.getInt(repeat_timesIndex);
				int weekly = cursor.getInt(weeklyIndex);
				int enable = cursor.getInt(enableIndex);
				int snooze = cursor.getInt(snoozeIndex);
				int snooze_repeat = cursor.getInt(snooze_repeatIndex);
				int repeat_schedule = cursor.getInt(repeat_scheduleIndex);
				
				int hour = cursor.getInt(hourIndex);
				int minute = cursor.getInt(minuteIndex);

				int endhour = cursor.getInt(endhourIndex);
				int endminute = cursor.getInt(endminuteIndex);

				int subType = cursor.getInt(subTypeIndex);


				
				AlarmInfoItem item = new AlarmInfoItem(
						alarm_id,
						enable,
						name,
						fired,
						hour,
						minute,
						starthour,
						startminute,
						endhour,
						endminute,
						repeat_hour,
						repeat_times,
						weekly,
						type,
						subType,
						snooze,
						snooze_repeat,
						repeat_schedule);
				
				infos.addItem(alarm_id,item);
				
			}
		}finally{
			
			if(cursor != null){
				cursor.close();
			}
		}
		return infos;
	}

	////////////////////////////////////////////////////
    // test
	public ArrayList<String> getTableNames(){


		// Lists every table name in sqlite_master, which also holds SQLite's own sqlite_sequence,
		// created for the AUTOINCREMENT tables.
		ArrayList<String> tableNames = new ArrayList<>();
		Cursor cursor = db.query("sqlite_master",null,"type=?",new String[]{"table"},null,null, null);

		while(cursor.moveToNext()){
			tableNames.add(cursor.getString(cursor.getColumnIndex("name")));
		}
		cursor.close();
		return tableNames;
	}

	/**
	 * Writes a table's column names and every row, tab-separated, through SysUtils.writeTxtToFile
	 * to a log file named with today's date, and reports progress row by row on mainActivity's
	 * progress dialog. The query orders by adddate, so the table must have that column or the
	 * query throws.
	 */
	public ArrayList<HashMap<String,String>> getTable(final String tableName, final MainActivity mainActivity){

		Log.i(TAG,tableName);

		SysUtils.writeTxtToFile(tableName,"/smartwristband2/logs/",sdf.format(new Date())+"_table.log");

		ArrayList<HashMap<String,String>> table =  new ArrayList<>();
		Cursor cursor = db.query(tableName,null,null,null,null,null,"adddate");


		String[] names = cursor.getColumnNames();
		String log = "";
		for(int i = 0; i < names.length; i++){
			log += names[i] + "\t";
		}
		Log.i(TAG,log);

		SysUtils.writeTxtToFile(log,"/smartwristband2/logs/",sdf.format(new Date())+"_table.log");

		int index = 0;
		// count is final so the Runnable below can read it; it sets the dialog maximum.
		final int count = cursor.getCount();
		while(cursor.moveToNext()){

			// A fresh final copy per row lets each posted Runnable see its own row number, while
			// index keeps changing.
			final int non = ++index;

			log = "";
			for(int i = 0; i < names.length; i++){

				String value = cursor.getString(cursor.getColumnIndex(names[i]));

				log += value + "\t";
			}

			SysUtils.writeTxtToFile(log,"/smartwristband2/logs/",sdf.format(new Date())+"_table.log");

			// Dialog updates are posted with runOnUiThread because the dialog may only be touched
			// on the UI thread; the dialog closes once the posted number reaches the row count.
			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					mainActivity.progressDialog.setMax(count);
					mainActivity.progressDialog.setProgress(non);

					if(non >= count){

						mainActivity.progressDialog.dismiss();
					}

				}
			});

		}
		cursor.close();

		return table;
	}



}
