/*
 * Shows stored blood pressure readings as a horizontally scrolling bar list grouped by day, week
 * or month, plus an hourly chart for the selected day. The radio group sets typedata, then
 * initListData rebuilds the list and adapter and setBarGraph calls the matching loader. Each
 * loader queries the SQLite helper once per day or month and prepends StepsInfo entries to items,
 * which DataAdapter draws as bars scaled by maxdaypoint. Scrolling to the oldest end loads an
 * older batch, and when scrolling stops updatePosData shows the centred entry and copies its text
 * into MainHistoryActivity static fields.
 */
package com.lanratra.ibraceletplus.smartwristband2.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband2.bean.BloodPressureItem;
import com.lanratra.ibraceletplus.smartwristband2.bean.HealthDataHistoryInfoItem;
import com.lanratra.ibraceletplus.smartwristband2.main.MainHistoryActivity;
import com.lanratra.ibraceletplus.smartwristband2.util.DateUtil;
import com.lanratra.ibraceletplus.smartwristband2.util.SysUtils;
import com.lanratra.ibraceletplus.smartwristband2.widget.BloodPressureColumnarView;
import com.lanratra.ibraceletplus.smartwristband2.widget.BloodPressureHistoryItemView;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.HListView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/****
 * 
 *  Fragment Blood Pressure history 
 * 
 *
 */
@SuppressLint("ClickableViewAccessibility")
public class HistoryBloodPressureFragment extends Fragment implements View.OnClickListener
{
	//单曲血压
	private BloodPressureColumnarView blood_pressure_history_hour_layout;
	/**
	 * Kept oldest first because every loader inserts at index 0, so the newest entry is last. The
	 * adapter receives this same list object, so changing it and calling notifyDataSetChanged
	 * updates the bars.
	 */
	List<StepsInfo> items = null;
	/**
	 * Index passed to setSelection after each load. On the first load it is the newest entry;
	 * later loads add the prepended count so the same entry stays in view.
	 */
	protected int mPosition = 1;//start index of showing data.
	/**
	 * Set again by initListData and cleared by the first loader call, which then selects the
	 * newest entry instead of shifting the old position.
	 */
	private boolean bFirstLoad = true;//check loadData() for the 1st time
	/**
	 * Replaced each time initListData runs, so any adapter settings made before that call are
	 * given again through the constructor.
	 */
	private DataAdapter mAdapter=null;
	//Count of showing data per page item.
	private int  countPerPageByDay = 7;//Day
	/**
	 * Chooses the loader in setBarGraph, the date mapping in updatePosData and the label style in
	 * getView.
	 */
	private int  typedata = 0;//0:day;1:week;2:month
	/**
	 * Bar side margins. The radio listener gives day mode marginByWeek, week mode marginByMonth
	 * and month mode marginByYear.
	 */
	private int  marginByWeek = 25 ,marginByMonth = 25,marginByYear = 10;//在列表展开时，设定圆柱的左右间距
	private int  countPerPageByWeek = 7;//Week
	/**
	 * Columns per screen; getView divides the parent width by this count, so 12 columns give
	 * narrower bars than 7.
	 */
	private int  countPerPageByMonth = 12;//Month-12
	//Count of showing data per loading.
	private int countPerLoad = 30;//Day
	/**
	 * Largest daily maximum seen by any load. It only grows, survives list rebuilds, and sets the
	 * bar scale through setGoal, which adds 20. With the start value of 100 the scale is at least
	 * 120.
	 */
	private int maxdaypoint=(100);//当前最大数值
	
	/**
	 * Number of weeks a week-mode batch aims to cover. The loader walks this many weeks one day at
	 * a time.
	 */
	private int countWeekPerLoad = 30;//week
	private TextView tvDate,tvDateboot,value_text,shrinkvalue_text,value_text_touch,shrinkvalue_text_touch;
	//记录当前选择时间
	protected String curDate;
	//记录当前选择位置
	protected int dataPosition;
	/**
	 * Earliest date any loader may reach. Batches are cut short so they do not run past it. Set in
	 * init.
	 */
	private Date baseDay;
	/**
	 * First day of baseDay's week. Week mode measures its cut-off from this day instead of from
	 * baseDay.
	 */
	private Date firstDayOfBaseWeek;
	/**
	 * Created on the first ShowDetailedData call, which runs on the UI thread, so posts from the
	 * worker thread reach that thread.
	 */
	private Handler 					mhandle;
	/**
	 * Replaced by the worker thread inside a block synchronized on the fragment.
	 */
	private ArrayList<HealthDataHistoryInfoItem>healthDataarrayList;
	private MainHistoryActivity mainHistoryActivity;
	private HListView listView;
	
	//日，周，月分组
	private RadioGroup radio_button;
	
	//位置
	private int listPosition=0;
	/**
	 * Either 3 or 4, set by onScroll. It picks how far back from the middle item the list snaps
	 * when scrolling stops.
	 */
	private int listPos=3;
	
	/**
	 * Must run before setBarGraph. The loaders use an empty items list and bFirstLoad to compute
	 * their start date and to mark the current entry. The adapter is built with day-mode page
	 * settings; the radio listener sets the page count and margin on the old adapter before
	 * calling this.
	 */
	protected void initListData() {
		if (items != null) {
			items.clear();
		}
		mPosition = 1;//reset mPosition
		bFirstLoad = true;//for loading data for the 1st time
		items = new ArrayList<StepsInfo>();
		/************show analysis bar data************/
		mAdapter = new DataAdapter(mainHistoryActivity, R.layout.blood_pressure_history_item, items,maxdaypoint, countPerPageByDay,marginByWeek);
		listView.setHeaderDividersEnabled(true);
		listView.setFooterDividersEnabled(true);
		//add Adapter of LineChart to display exercise trend analysis datas
		listView.setAdapter(mAdapter);
	}
	
	/**
	 * bLoad says whether to fetch a batch. resetPos moves to the newest entry instead of keeping
	 * the current one. Returns the number of entries added. Example in day mode: 30 entries and
	 * resetPos true give dataPosition 29, selection 23 (columns 23 to 29) and the centred entry
	 * 26.
	 */
	private  int setBarGraph(boolean bLoad,boolean resetPos) {
		int nLoad = 0;
		switch (typedata) {
		case 0:
			if(bLoad)
			{
				nLoad = loadDayData();
			}
			break;
		case 1:
			if(bLoad)
			{
				nLoad = loadWeekData();
			}
			break;
		case 2:
			if(bLoad)
			{
				nLoad = loadMonthData();
			}
			break;
		default:
			break;
		}
		// Taken before the loader's prepends take effect on the visible range, so adding nLoad
		// below keeps pointing at the same entry.
		dataPosition = listView.getLastVisiblePosition();
		if (resetPos) 
		{
			dataPosition = -1;
		}
		
		// -1 means nothing is visible or a reset was asked for; both fall back to the newest
		// entry.
		if(dataPosition==-1){
			dataPosition=items.size()-1;
		}else{
			dataPosition+=nLoad;
		}
		
		// Refreshes the bar scale because the loaders may have raised maxdaypoint.
		mAdapter.setGoal(maxdaypoint);
		mAdapter.notifyDataSetChanged();
		// Moving back 6 from dataPosition shows it in the rightmost of 7 columns. Going back 3
		// gives the middle column, whose values and date are then shown.
		listView.setSelection(dataPosition-6);
		updatePosData(dataPosition-3);
		return nLoad;
	}
	
	/**
	 * Does nothing when pos is out of range. The entry's value pair and shrinkvalue pair are shown
	 * as max~min; a zero count counts as no reading and shows dashes. The date is worked back from
	 * pos using the same offsets the loaders used when building items.
	 */
	@SuppressLint("SimpleDateFormat")
	protected void updatePosData(int pos) {
		Date date;
		int goal;
		SimpleDateFormat simpleDateFormat;
		if ((pos < items.size()) && (pos >= 0) ) 
		{
			StepsInfo item = items.get(pos);
			//血压最大最小值显示设置
			if (item.count!=0) {
				value_text.setText(item.count+"~"+item.countmin+"mmHg");         
				shrinkvalue_text.setText(item.shrinkvalueMax+"~"+item.shrinkvalueMin+"mmHg");
				MainHistoryActivity.BloodPressure_Max=item.count+"~"+item.countmin;
				MainHistoryActivity.BloodPressure_Min=item.shrinkvalueMax+"~"+item.shrinkvalueMin;
			} else {
				value_text.setText("--mmHg");         
				shrinkvalue_text.setText("--mmHg");
				MainHistoryActivity.BloodPressure_Max="--";
				MainHistoryActivity.BloodPressure_Min="--";
			}
			
			//更新日历(日:7,周:7,月:12)
			goal = countPerPageByDay;
			switch (typedata) {
			case 0:
				goal = countPerPageByDay;
				
				// Mirrors loadDayData's start of today plus 3. With 30 entries, pos 29 is today
				// plus 3 and pos 26, the usual centred entry, is today.
				date = DateUtil.dateAddDay(new Date(),0-(items.size()-pos-1)+3);
				DateUtil.dateAddDay(new Date(), 0-(items.size()-pos-1)-(countPerPageByDay-1));
				/* 显示日 */
				simpleDateFormat = new SimpleDateFormat(getResources().getString(R.string.time_format),Locale.getDefault()); 
				tvDate.setText(simpleDateFormat.format(date));
				tvDateboot.setText(simpleDateFormat.format(date));
				//获取时间
				MainHistoryActivity.recordTime=simpleDateFormat.format(date);
				blood_pressure_history_hour_layout.setVisibility(View.VISIBLE);
				ShowDetailedData(date);
				break;
			case 1:
				goal = countPerPageByWeek;
				int week_number;//当前周数
				// Week equivalent: each entry is 7 days, and the newest is 21 days (three weeks)
				// ahead, as in loadWeekData.
				date = DateUtil.dateAddDay(new Date(),0-(items.size()-pos-1)*7+21);//周差值加3
				DateUtil.dateAddDay(new Date(), (0-(items.size()-pos-1)-(countPerPageByWeek-1))*7);
				week_number = DateUtil.getYearWeek(date);
				int year = DateUtil.getYear(date);
				//跨年周取所属年份
				if(week_number==1){
					// For week numbers that can cross a year boundary, the year comes from a day
					// of that week chosen by DateUtil rather than from date itself.
					year=DateUtil.getYear(DateUtil.getLastWeekday(date));
				}else if(week_number>=50){
					year=DateUtil.getYear(DateUtil.getFirstOFWeek(date));
				}
				blood_pressure_history_hour_layout.setVisibility(View.GONE);
				/* 显示周 */
				Date firstOFWeek = DateUtil.getFirstOFWeek(date);
				simpleDateFormat = new SimpleDateFormat(getResources().getString(R.string.time_format_week),Locale.getDefault()); 
				Calendar cal = Calendar.getInstance(); 
				cal.setTime(firstOFWeek);
				// The week label runs from its first day to 6 days later. The same range, with the
				// year and a resource string in front, goes into recordTime.
				cal.add(Calendar.DAY_OF_YEAR, 6);
				tvDate.setText(simpleDateFormat.format(firstOFWeek)+"~"+simpleDateFormat.format(cal.getTime()));
				tvDateboot.setText(simpleDateFormat.format(firstOFWeek)+"~"+simpleDateFormat.format(cal.getTime()));
				//获取时间
				MainHistoryActivity.recordTime=year+
						getResources().getString(R.string.setting_user_info_birthday_tip2)+
						simpleDateFormat.format(firstOFWeek)+"~"+simpleDateFormat.format(cal.getTime());
				break;
			case 2:
				goal = countPerPageByMonth;
				
				// Month equivalent: the newest month entry is three months ahead of now. The
				// hourly chart is hidden outside day mode.
				date = DateUtil.dateAddMonth(new Date(),0-(items.size()-pos-1)+3);
				DateUtil.dateAddMonth(new Date(), 0-(items.size()-pos-1)-(countPerPageByMonth-1));
				/* 显示月 */
				simpleDateFormat = new SimpleDateFormat(getResources().getString(R.string.time_format_month),Locale.getDefault()); 
				tvDate.setText(simpleDateFormat.format(date));
				tvDateboot.setText(simpleDateFormat.format(date));
				MainHistoryActivity.recordTime=simpleDateFormat.format(date);
				blood_pressure_history_hour_layout.setVisibility(View.GONE);
				break;

			default:
				break;
			}
		}
	}
	
	/**
	 * Shows the chosen day's readings hour by hour. A worker thread builds 24 hour labels and 24
	 * default "0,0" value pairs. It then queries that day's readings and writes each one into the
	 * slot for its hour, and posts the result to the chart on the UI thread. A later reading in
	 * the same hour replaces an earlier one.
	 */
	@SuppressLint("SimpleDateFormat")
	private  void ShowDetailedData(Date date) {
		if (mhandle==null) {
			mhandle=new Handler();
		}
		final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		final String time=simpleDateFormat.format(date);
		// The bounds carry only the hour part after the date, covering hours 00 to 23 of that day.
		final String Startime=time+" 00";
		final String Endtime=time+" 23";
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				final ArrayList<String> points=new ArrayList<String>();
				final ArrayList<String> datapoints=new ArrayList<String>();
				// Labels are zero-padded, so they run "00", "01" and so on up to "23", lining up
				// with the datapoints indexes.
				for(int i=0;i<24;i++){
					//获取24小时时间集合
					if (i<10) {
						points.add("0"+i);
					}else{
						points.add(i+"");
					}
					//默认值0,0
					datapoints.add("0,0");
				}
				//获取用户信息
				String userId =IBraceletplusSQLiteHelper.getRunningData(MainHistoryActivity.iBraceletplusHelper, "userid","");
				//获取当前连接设备信息
				BleDeviceItem deviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(MainHistoryActivity.iBraceletplusHelper);
				// Colons are removed from the address before querying, and a null address becomes
				// an empty string.
				String deviceMac = (deviceItem.getBleDeviceAddress()!=null ? deviceItem.getBleDeviceAddress().replaceAll(":", "") : "");
				
				// Locking on the fragment stops two worker threads, started by quick scrolling,
				// from clearing and replacing the list at the same time.
				synchronized (HistoryBloodPressureFragment.this) {
				if(healthDataarrayList!=null){
					healthDataarrayList.clear();
				}
				//获取当前时间的所有血压信息
				healthDataarrayList = IBraceletplusSQLiteHelper.getHealthDataHistoryInfosByDateBloodPrssure(MainHistoryActivity.iBraceletplusHelper, 4,userId, deviceMac, Startime, Endtime);
				//获取小时血压值
				for(int j = 0; j < healthDataarrayList.size(); j++) {
					HealthDataHistoryInfoItem healthDataInfoItem = healthDataarrayList.get(j);
					if(healthDataInfoItem!= null) {
						// addDate must have a space before the time, and the text before the first
						// colon is the hour used as the slot index. A value that does not fit this
						// layout throws on this thread.
						String hourTime= healthDataInfoItem.addDate.split(" ")[1];
						int value=(int) healthDataInfoItem.value;
						int shrinkvalue=(int) healthDataInfoItem.shrinkvalue;
						datapoints.set(Integer.parseInt(hourTime.split(":")[0]), value+","+shrinkvalue);
					}
				}
				}
				// The chart is a view, so it is updated through the Handler on the UI thread and
				// not from the worker.
				mhandle.post(new Runnable() {
					
					@Override
					public void run() {
						blood_pressure_history_hour_layout.ShowX(true);
						blood_pressure_history_hour_layout.setData(datapoints, points,240,60);
					}
				});
				
			}
		}).start();
		
	}

	/**
	 * Each call starts one day before the oldest loaded entry, as today plus 3 minus items.size().
	 * It walks back countPerLoad days, or fewer near baseDay, with one query per day. Returns the
	 * number of days added.
	 */
	@SuppressLint("SimpleDateFormat")
	private int loadDayData() {
		int offset;
		Date currentday;
		
		currentday = DateUtil.dateAddDay(new Date(), -items.size()+3);
		
		SimpleDateFormat simpledateformat=new SimpleDateFormat("yyyy-MM-dd");
		ParsePosition pos=new ParsePosition(0);  	  
		String strtoday=simpledateformat.format(currentday);//current date

		Calendar calendar = Calendar.getInstance(); 
		calendar.setTime(currentday);
		calendar.add(Calendar.DAY_OF_MONTH, 0-countPerLoad);
		// Date a full 30-day batch would end at. If that passes baseDay, the batch is shortened.
		Date beforeOffSetday = calendar.getTime();
		//假如基准时间比要滑动的最早时间还早，则起始滑动时间为基准时间
		if (baseDay.getTime() > beforeOffSetday.getTime()) 
		{
			// Whole days between baseDay and the would-be end, minus one. Example: if the end
			// falls 10 days before baseDay, offset is 9 and 21 days are loaded.
			offset=( int)((baseDay.getTime()-beforeOffSetday.getTime())/(24*60*60*1000))-1;
			calendar.add(Calendar.DAY_OF_MONTH, offset);
		} 
		else 
		{
			offset = 0;
		}
		int nCountPerloadday = countPerLoad - offset;

		String strbeforeOffSetday=simpledateformat.format(beforeOffSetday);//Day before the offset
		StepsInfo item;
		//获取用户信息
		String userId =IBraceletplusSQLiteHelper.getRunningData(MainHistoryActivity.iBraceletplusHelper, "userid","");
		//获取当前连接手环信息
		BleDeviceItem deviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(MainHistoryActivity.iBraceletplusHelper);		
		//获取当前已连接的设备mac地址
		String deviceMac = deviceItem.getBleDeviceAddress();	
		deviceMac = (deviceMac!=null ? deviceMac.replaceAll(":", "") : "");

		//add data to adapter
		int max1=0;
		// Each day is queried from 00:00:00 to 23:59:59 and inserted at the front, so the list
		// stays oldest first while the loop walks backwards.
		for (int i=0; i<nCountPerloadday; ++i) {
			String  day = DateUtil.toDateYYYYMMDD(currentday);//get YYYY-MM-DD
			BloodPressureItem	healthDateInfoItem = IBraceletplusSQLiteHelper.getHealthDataBloodPressureHistoryInfosByDay(MainHistoryActivity.iBraceletplusHelper, 4, userId, deviceMac, day+" 00:00:00", day+" 23:59:59");
			int count = healthDateInfoItem.valueMax;//最大值
			int countmin = healthDateInfoItem.valueMin;//最小值
			int shrinkvalueMax = healthDateInfoItem.shrinkvalueMax;//最大舒张压
			int shrinkvalueMin = healthDateInfoItem.shrinkvalueMin;//最小舒张压
			// max1 is this batch's running maximum. It only ever raises maxdaypoint, never lowers
			// it.
			if (count > max1) {//获取最高值画竖向标记方框背景
				max1 = count;
			} 
			if (max1 > maxdaypoint) {
				maxdaypoint = max1;
			}
			item = new StepsInfo(day,count,countmin,shrinkvalueMax,shrinkvalueMin);
			// The first entry added to an empty list is the newest one (today plus 3). It is
			// marked current and its day is kept in curDate.
			if (items.size() == 0) 
			{
				//reserve new date
				curDate = day;
				item.isCur=true;
			}
			items.add(0, item);
			currentday = DateUtil.dateAddDay(currentday, -1);
		}
		
		
		mAdapter.notifyDataSetChanged();
		//reset position
		if (bFirstLoad) 
		{
			// After the first load the newest entry is selected. Later loads shift by the
			// prepended count so the view does not jump.
			mPosition = nCountPerloadday-1;
			bFirstLoad = false;
			listView.setSelection(mPosition);
		}    
		else 
		{
			mPosition += nCountPerloadday;
			listView.setSelection(mPosition);
		}

		return nCountPerloadday;
	}

	/**
	 * Starts at today plus 21 minus 7 days per loaded week, moved to the last day of that week. It
	 * then walks back one day at a time and merges days into week buckets in items1, which are
	 * added to the front of items in one step. Returns the number of weeks it aimed to load.
	 */
	private int loadWeekData() 
	{
		Date currentday;
		currentday = DateUtil.dateAddDay(new Date(), -items.size()*7+21);
		SimpleDateFormat simpledateformat=new SimpleDateFormat("yyyy-MM-dd");
		ParsePosition pos=new ParsePosition(0);  	  
		// The formatted last day is parsed back into a Date, so currentday starts on a week
		// boundary.
		String  strtoday=SysUtils.convertWeekLastDayByDate(currentday,simpledateformat);//周最后一天
		currentday = simpledateformat.parse(strtoday, pos);

		Calendar calendar = Calendar.getInstance(); 
		calendar.setTime(currentday);

		calendar.add(Calendar.WEEK_OF_YEAR, 0-countWeekPerLoad);
		Date beforeOffSetday = calendar.getTime();
		//假如基准时间比要滑动的最早时间还早，则起始滑动时间为基准时间
		int offset;
		if (baseDay.getTime() > beforeOffSetday.getTime()) 
		{
			// Counted in days from firstDayOfBaseWeek, then turned into weeks at the count below.
			offset = (int)((firstDayOfBaseWeek.getTime() - beforeOffSetday.getTime()) / (24*60*60*1000))-1;
			calendar.add(Calendar.DAY_OF_MONTH, offset);
		} 
		else 
		{
			offset = 0;
		}
	
		SysUtils.convertWeekOfYearByDate(SysUtils.convertWeekFirstDayByDate(beforeOffSetday,simpledateformat));

		// Example: with offset 0 this gives 30 - 0 - 1 = 29 weeks, so the loop covers 203 days.
		int		nCountPerloadWeek = countWeekPerLoad-offset/7-1;//week offset
		//获取用户信息
		String userId =IBraceletplusSQLiteHelper.getRunningData(MainHistoryActivity.iBraceletplusHelper, "userid","");
		//绑定设备
		IBraceletplusSQLiteHelper.getBindedDevices(MainHistoryActivity.iBraceletplusHelper).getAllItems().entrySet().iterator();
		BleDeviceItem deviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(MainHistoryActivity.iBraceletplusHelper);		
		//获取当前已连接的设备mac地址
		String deviceMac = deviceItem.getBleDeviceAddress();	
		deviceMac = (deviceMac!=null ? deviceMac.replaceAll(":", "") : "");
		StepsInfo item;
		List<StepsInfo> items1 = new ArrayList<StepsInfo>();
		String strSunday = SysUtils.getCurWeekSunday(new Date(),simpledateformat);
		//add data to adapter
		for (int i=0; i<nCountPerloadWeek * 7; ++i) 
		{
			String  day = DateUtil.toDateYYYYMMDD(currentday);//get YYYY-MM-DD
			BloodPressureItem	healthDateInfoItem = IBraceletplusSQLiteHelper.getHealthDataBloodPressureHistoryInfosByDay(MainHistoryActivity.iBraceletplusHelper, 4, userId, deviceMac, day+" 00:00:00", day+" 23:59:59");
			// 当天血压最大最小值
			int	stepCount = healthDateInfoItem.valueMax;
			int	stepCountmin = healthDateInfoItem.valueMin;
			int	shrinkvalueMax = healthDateInfoItem.shrinkvalueMax;
			int	shrinkvalueMin = healthDateInfoItem.shrinkvalueMin;
			if (stepCount > maxdaypoint) {
				maxdaypoint = stepCount;
			}
			// The bucket key is the week number as text, and the search below compares against
			// this key.
			item = new StepsInfo("" + DateUtil.getYearWeek(currentday),stepCount,stepCountmin,shrinkvalueMax,shrinkvalueMin); 
			boolean bFound = false;
			//查找当前周是否已存在
			int nIndex=0;
			// Days are walked backwards and a new bucket goes to index 0, so later days of the
			// same week find the bucket created for that week.
			for (nIndex = 0; nIndex < items1.size(); ++nIndex)
			{
				StepsInfo it = items1.get(nIndex);
				if (it.date.equalsIgnoreCase("" + DateUtil.getYearWeek(currentday))) {
					bFound = true;
					break;
				}
			}
			if (!bFound) {
				//本周显示为当前周，首次加载第一次滑动按钮起始位置
				item.isShow = !checktime(strSunday, SysUtils.convertWeekLastDayByDate(currentday,simpledateformat), "yyyy-MM-dd");
				items1.add(0, item);
			}else {
				// Days are merged only when all four values are non-zero, so days without readings
				// do not pull the minimums down to 0. A minimum still at 0 takes the first real
				// value.
				if(stepCount!=0&&stepCountmin!=0&&shrinkvalueMax!=0&&shrinkvalueMin!=0){
					//获取周最大值
					if (items1.get(nIndex).count<stepCount) {
						items1.get(nIndex).count=stepCount;
					}
					//获取周最小值
					if (items1.get(nIndex).countmin==0) {
						items1.get(nIndex).countmin=stepCountmin;
					}
					if (items1.get(nIndex).countmin>stepCountmin) {
						items1.get(nIndex).countmin=stepCountmin;
					}
					//获取周最大值
					if (items1.get(nIndex).shrinkvalueMax<shrinkvalueMax) {
						items1.get(nIndex).shrinkvalueMax=shrinkvalueMax;
					}
					//获取周最小值
					if (items1.get(nIndex).shrinkvalueMin==0) {
						items1.get(nIndex).shrinkvalueMin=shrinkvalueMin;
					}
					if (items1.get(nIndex).shrinkvalueMin>shrinkvalueMin) {
						items1.get(nIndex).shrinkvalueMin=shrinkvalueMin;
					}
				}
				// index counts the merged days once the bucket has a non-zero maximum.
				if (items1.get(nIndex).count!=0) {
					items1.get(nIndex).index++;
				}
			}

			currentday = DateUtil.dateAddDay(currentday, -1);
		}
		
		// Only when items was empty is the newest week, last in items1, marked current.
		if (items.size() == 0 && items1.size() > 0) {
			items1.get(items1.size() - 1).isCur = true; //Make the last week as current
		}

		items.addAll(0, items1);

		mAdapter.notifyDataSetChanged();
		//reset position
		if (bFirstLoad) {
			mPosition = nCountPerloadWeek-1;
			bFirstLoad = false;
			listView.setSelection(mPosition);
		}    
		else{
			mPosition += nCountPerloadWeek;
			listView.setSelection(mPosition);
		}

		return nCountPerloadWeek;
	}

	/**
	 * Returns 0 once a first load has left fewer than countPerLoad months. A shortened first batch
	 * means baseDay was already reached, so no older data is loaded.
	 */
	private int loadMonthData() {
		int	 offset;
		Date currentday;
		if (!bFirstLoad && items.size() < countPerLoad) return 0;//don't reload data

		// The list size is subtracted in months here, and then three months are added, so the
		// current month is centred.
		currentday = DateUtil.dateAddMonth(new Date(), -(items.size()));
		currentday = DateUtil.dateAddMonth(currentday, 3);
		SimpleDateFormat simpledateformat=new SimpleDateFormat("yyyy-MM");
		ParsePosition pos=new ParsePosition(0);  	  
		String  strtoday=simpledateformat.format(currentday);//current date

		Calendar calendar = Calendar.getInstance(); 
		calendar.setTime(currentday);
		// Date a full batch would end at, compared with baseDay below.
		calendar.add(Calendar.MONTH, 0-countPerLoad);
		Date beforeOffSetday = calendar.getTime();
		//假如基准时间比要滑动的最早时间还早，则起始滑动时间为基准时间
		if (baseDay.getTime() > beforeOffSetday.getTime()) 
		{
			Calendar bd = Calendar.getInstance();
			bd.setTime(baseDay);
			Calendar od = Calendar.getInstance();
			od.setTime(beforeOffSetday);
			// Month difference counted as year*12+month. Example: baseDay 5 months after the
			// would-be end gives offset 4, so 30 - 4 + 1 = 27 months are loaded.
			offset = bd.get(Calendar.YEAR)*12+bd.get(Calendar.MONTH)-(od.get(Calendar.YEAR) * 12 + od.get(Calendar.MONTH))-1;
			calendar.add(Calendar.MONTH, offset);
		} 
		else 
		{
			offset = 0;
		}
		// The +1 makes an uncut batch 31 months. That keeps items.size() at or above countPerLoad,
		// so the early return above lets later loads through.
		int nCountPerloadMonth = countPerLoad - offset + 1;

		String strbeforeOffSetday=simpledateformat.format(beforeOffSetday);//Day before the offset
		//获取用户信息
		String userId =IBraceletplusSQLiteHelper.getRunningData(MainHistoryActivity.iBraceletplusHelper, "userid","");
		//绑定设备
		IBraceletplusSQLiteHelper.getBindedDevices(MainHistoryActivity.iBraceletplusHelper).getAllItems().entrySet().iterator();
		BleDeviceItem deviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(MainHistoryActivity.iBraceletplusHelper);		
		//获取当前已连接的设备mac地址
		String deviceMac = deviceItem.getBleDeviceAddress();	
		deviceMac = (deviceMac!=null ? deviceMac.replaceAll(":", "") : "");
		StepsInfo item;
		//add data to adapter
		for (int i=0; i<nCountPerloadMonth; ++i) {
			String  month = DateUtil.toDateYYYYMM(currentday);//get YYYY-MM
			// Each month is queried from day 01 to day 31 as text, whatever the month's real
			// length.
			BloodPressureItem	healthDateInfoItem = IBraceletplusSQLiteHelper.getHealthDataBloodPressureHistoryInfosByDay(MainHistoryActivity.iBraceletplusHelper, 4, userId, deviceMac, month+"-01 00:00:00", month+"-31 23:59:59");
			int count = healthDateInfoItem.valueMax;
			int countmin = healthDateInfoItem.valueMin;
			int shrinkvalueMax = healthDateInfoItem.shrinkvalueMax;
			int shrinkvalueMin = healthDateInfoItem.shrinkvalueMin;
			if (count > maxdaypoint) {
				maxdaypoint = count;
			}
			item = new StepsInfo(month,count,countmin,shrinkvalueMax,shrinkvalueMin);
			if (items.size() == 0) {
				item.isCur = true;
			}
			items.add(0, item);
			currentday = DateUtil.dateAddMonth(currentday, -1);
		}

		mAdapter.notifyDataSetChanged();
		//reset position
		if (bFirstLoad) {
			mPosition = nCountPerloadMonth-1;
			bFirstLoad = false;
			listView.setSelection(mPosition);
		} 
		else 
		{
			mPosition += nCountPerloadMonth;
			listView.setSelection(mPosition);
		}
		return nCountPerloadMonth;
	}

	/**
	 * Returns true only when newdate is strictly earlier than olddate; equal or later gives false.
	 * If either string fails to parse, a message is printed and that calendar keeps the current
	 * time from Calendar.getInstance.
	 */
	@SuppressLint("SimpleDateFormat")
	private boolean checktime(String newdate,String olddate,String time)
	{  
		//时间format
		DateFormat df = new SimpleDateFormat(time);    
		Calendar c1 = Calendar.getInstance();   
		Calendar c2 = Calendar.getInstance();   
		try   
		{   
			c1.setTime(df.parse(newdate));   
			c2.setTime(df.parse(olddate));   
		}   
		catch (ParseException e)   
		{   
			System.err.println("格式不正确");   
		}   
		int result = c1.compareTo(c2);   
		if (result == 0)   
			return false;   
		else if (result < 0)   
			return true;   
		else   
			System.out.println("c1大于c2");   
		return false;  
	}  

	/**
	 * Formats the current moment with the given pattern, for comparing with entry keys in getView.
	 */
	@SuppressLint("SimpleDateFormat")
	private String getCurTime(String time){
		//获取当前时间
		Date date = DateUtil.dateAddDay(new Date(), 0);
		SimpleDateFormat sdf =new SimpleDateFormat(time);
		String str = sdf.format(date);
		return str;
	}

	/**
	 * Order matters: init binds the views and baseDay, initListData creates items and the adapter,
	 * then the first day-mode batch is loaded without resetting the position.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.blood_pressure_fragment,container, false);
		mainHistoryActivity=(MainHistoryActivity) getActivity();
		init(v);
		initListData();
		setBarGraph(true,false);
		return v;
	}



	/**
	 * Sets baseDay and its week start, binds the views and sets up the scroll, radio, touch and
	 * sliding listeners. A parse failure leaves baseDay null, which the loaders read.
	 */
	@SuppressLint("SimpleDateFormat")
	private void init(View v) {
		SimpleDateFormat sdf =   new SimpleDateFormat("yyyy-MM-dd");
		try {
			baseDay = sdf.parse("2015-01-01");
			firstDayOfBaseWeek = DateUtil.getFirstOFWeek(baseDay);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		tvDate=(TextView) v.findViewById(R.id.tvDate);
		tvDateboot=(TextView) v.findViewById(R.id.tvDateboot);
		listView = (HListView) v.findViewById(R.id.hListView);
		value_text = (TextView) v.findViewById(R.id.value_text);
		shrinkvalue_text = (TextView) v.findViewById(R.id.shrinkvalue_text);
		value_text_touch = (TextView) v.findViewById(R.id.value_text_touch);
		shrinkvalue_text_touch = (TextView) v.findViewById(R.id.shrinkvalue_text_touch);
		listView.setOnScrollListener(new HListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsHListView view, int scrollState) {
				switch (scrollState) {
				case HListView.OnScrollListener.SCROLL_STATE_IDLE:
					// When scrolling stops at the oldest end, an older batch is loaded. Otherwise
					// the list snaps. Example: first visible 10 with 7 visible gives listPosition
					// 13; listPos 3 selects 10 and shows 13, listPos 4 selects 9 and shows 12. The
					// shown entry is always the selection plus 3, the middle of 7 columns.
					if (listView.getFirstVisiblePosition()<1) {
						setBarGraph(true,false);
					}else {
						updatePosData(listPosition+(3-listPos));
						listView.setSelection(listPosition-listPos);
					}
					break;
				case HListView.OnScrollListener.SCROLL_STATE_FLING:
					break;
				case HListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					break;
				default:
					break;
				}
			}

			@Override
			public void onScroll(AbsHListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				if(items == null) return;
				// listPosition is the middle visible index. listPos becomes 4 when more of the
				// first child is on screen than scrolled off its left edge, and 3 otherwise.
				listPosition=firstVisibleItem+visibleItemCount/2;
				int getRight=view.getChildAt(0).getRight();
				if (getRight-0>0-view.getChildAt(0).getLeft()) {
					listPos=4;
				}else {
					listPos=3;
				}
			}
		});
		//分组按钮
		radio_button=(RadioGroup) v.findViewById(R.id.radio_group_exercise_trend);
		final RadioButton exercise_trend_day=(RadioButton) v.findViewById(R.id.exercise_trend_day);
		final RadioButton exercise_trend_week=(RadioButton) v.findViewById(R.id.exercise_trend_week);
		final RadioButton exercise_trend_month=(RadioButton) v.findViewById(R.id.exercise_trend_month);
		// Changes the page count and margin on the current adapter, rebuilds the list, and loads
		// the new mode with resetPos true. It then shows the entry three before the newest, which
		// is the current day, week or month.
		radio_button.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.exercise_trend_day:
					exercise_trend_day.setTextColor(getResources().getColor(R.color.white));
					exercise_trend_week.setTextColor(getResources().getColor(R.color.main_gray_text));
					exercise_trend_month.setTextColor(getResources().getColor(R.color.main_gray_text));
					typedata=0;
					mAdapter.setCountPerPage(countPerPageByDay);
					mAdapter.setMargin(marginByWeek);
					break;
				case R.id.exercise_trend_week:
					exercise_trend_day.setTextColor(getResources().getColor(R.color.main_gray_text));
					exercise_trend_week.setTextColor(getResources().getColor(R.color.white));
					exercise_trend_month.setTextColor(getResources().getColor(R.color.main_gray_text));
					typedata=1;
					mAdapter.setCountPerPage(countPerPageByWeek);
					mAdapter.setMargin(marginByMonth);
					break;
				case R.id.exercise_trend_month:
					exercise_trend_day.setTextColor(getResources().getColor(R.color.main_gray_text));
					exercise_trend_week.setTextColor(getResources().getColor(R.color.main_gray_text));
					exercise_trend_month.setTextColor(getResources().getColor(R.color.white));
					typedata=2;
					mAdapter.setCountPerPage(countPerPageByMonth);
					mAdapter.setMargin(marginByYear);
					break;
				default:
					break;
				}
				initListData();
				setBarGraph(true,true);
				updatePosData(items.size()-1-3);
			}
		});
		/*****公共自定义血压控件*****/
		blood_pressure_history_hour_layout =(BloodPressureColumnarView) v.findViewById(R.id.blood_pressure_history_hour_layout);
		// Passes the finger's x position to the chart and clears it with -1 when the finger lifts.
		// Returning true keeps the MOVE and UP events coming to this view.
		blood_pressure_history_hour_layout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				float x=event.getX();
				
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						blood_pressure_history_hour_layout.setTouchPos(x);
						break;
					case MotionEvent.ACTION_UP:
						blood_pressure_history_hour_layout.setTouchPos(-1.0F);
						break;
					case MotionEvent.ACTION_MOVE:
						blood_pressure_history_hour_layout.setTouchPos(x);
						break;
					default:
						break;
				}
				
				// The chart is redrawn after every event so its marker follows the finger.
				blood_pressure_history_hour_layout.invalidate();
				
				return true;
			}
		});
		blood_pressure_history_hour_layout.setOnSlidingListener(new BloodPressureColumnarView.OnSlidingListener() {
			
			@Override
			public void SlidingDisOver(int startValue, int endValue, int value) {
				
				// An endValue of -1 means the touch ended, so the summary texts come back.
				// Otherwise the touched hour's values are shown, with dashes when startValue is 0.
				if(endValue != -1){
					value_text.setVisibility(View.GONE);
					shrinkvalue_text.setVisibility(View.GONE);
					value_text_touch.setVisibility(View.VISIBLE);
					shrinkvalue_text_touch.setVisibility(View.VISIBLE);
					if(startValue ==0){
						value_text_touch.setText("--mmHg");
						shrinkvalue_text_touch.setText("--mmHg");
					}else{
						value_text_touch.setText(startValue+"mmHg");
						shrinkvalue_text_touch.setText(endValue+"mmHg");
						
					}
				}
				else{
					value_text.setVisibility(View.VISIBLE);
					shrinkvalue_text.setVisibility(View.VISIBLE);
					value_text_touch.setVisibility(View.GONE);
					shrinkvalue_text_touch.setVisibility(View.GONE);
				}
			}
		});
	}

	//bar view
	class StepsInfo{
		/**
		 * One bar. date holds yyyy-MM-dd, a week number or yyyy-MM depending on mode. count and
		 * countmin are the max and min value, next come the shrinkvalue max and min, then flags
		 * for the newest entry and for weeks not after the current one. index counts merged days.
		 */
		public String date;
		public int count;
		public int countmin;
		public int shrinkvalueMax;
		public int shrinkvalueMin;
		public boolean isCur;
		public boolean isShow;
		public int index;
		//day,week,month
		public StepsInfo(String date,int count8,int countmin8,int shrinkvalueMax8,int shrinkvalueMin8){
			this.date = date;
			this.count = count8;
			this.countmin = countmin8;
			this.shrinkvalueMax = shrinkvalueMax8;
			this.shrinkvalueMin = shrinkvalueMin8;
			this.isCur = false;
			this.isShow=true;
			this.index=0;
		}
	}

	/**
	 * Draws each StepsInfo as one column. The width is the parent width split by the page count,
	 * and the bar height is scaled by mGoal. typedata picks the label: weekday name, week number
	 * or month name.
	 */
	class DataAdapter extends ArrayAdapter<StepsInfo>{
		List<StepsInfo> mItems;
		int mResource;
		LayoutInflater mInflater;
		private int mGoal;
		private int mCountPerPage;
		private int mMargin;
		private int fixGoal = 30000;
		private Context context;
		public DataAdapter(Context context8, int textViewResourceId,List<StepsInfo> objects,int linemaxpoint,int countPerPage,int countPerSize){
			super(context8, textViewResourceId, objects);
			mInflater = LayoutInflater.from(context8);
			mResource = textViewResourceId;
			mItems = objects;
			mCountPerPage = countPerPage;
			mMargin = countPerSize;
			mGoal = linemaxpoint;
			context=context8;

		}
		/**
		 * Adds 20 of headroom so the tallest bar stays below the top. Example: maxdaypoint 140
		 * gives mGoal 160.
		 */
		public void setGoal(int nGoal){
			mGoal=nGoal+20;
		}
		public void setCountPerPage(int countPerPage){
			mCountPerPage = countPerPage;
		}
		public void setMargin(int countPerSize){
			mMargin = countPerSize;
		}


		@Override
		public long getItemId(int arg0){
			// StepsInfo does not override hashCode, so ids follow object identity. They stay
			// stable while the same entry objects stay in the list.
			return getItem(arg0).hashCode();
		}

		@Override
		public boolean hasStableIds(){
			return true;
		}

		@Override
		public int getViewTypeCount(){
			return mCountPerPage;
		}

		@Override
		public int getItemViewType(int arg0){
			int nType = arg0 % 3;
			return nType;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View itemView;
			if (convertView == null) {
				itemView = mInflater.inflate(mResource, parent, false);
			} else {
				itemView = convertView;
			}
			int	countPerPage = mItems.size();
			LinearLayout.LayoutParams lp ;
			ImageView ivProgressBg = (ImageView) itemView.findViewById(R.id.ivProgressBg);//Oval background
			LinearLayout ivProgress = (LinearLayout) itemView.findViewById(R.id.ivProgress);
			TextView tvDate = (TextView) itemView.findViewById(R.id.tvDate);///display the date and time

			lp = (LinearLayout.LayoutParams) ivProgressBg.getLayoutParams();
			int heightofview = parent.getHeight();
			// Example: parent 700 px, 7 columns and margin 25 give a 100 px column with a 50 px
			// background.
			lp.width = parent.getWidth()/getViewTypeCount()-mMargin*2;
			lp.leftMargin = mMargin;
			lp.rightMargin = mMargin; 
			ivProgressBg.setLayoutParams(lp);

			lp = (LinearLayout.LayoutParams) tvDate.getLayoutParams();
			lp.width = parent.getWidth()/getViewTypeCount();
			tvDate.setLayoutParams(lp);
			//get max and min
			int count = mItems.get(position).count;
			int countmin = mItems.get(position).countmin;
			int shrinkvalueMax = mItems.get(position).shrinkvalueMax;
			int shrinkvalueMin = mItems.get(position).shrinkvalueMin;
			switch (typedata) {
			case 0:
				String	date = mItems.get(position).date;//end time 
				// checktime is true when the entry's day is after today. The three future days
				// from the loader offset are dimmed and their background is hidden.
				if (checktime(getCurTime("yyyy-MM-dd"), date, "yyyy-MM-dd")) {
					tvDate.setTextColor(getResources().getColor(R.color.white50));
					ivProgressBg.setVisibility(View.INVISIBLE);
				}else{
					tvDate.setTextColor(getResources().getColor(R.color.white));
					ivProgressBg.setVisibility(View.VISIBLE);
				}
				SimpleDateFormat sdate = new SimpleDateFormat("yyyy-MM-dd");
				ParsePosition pos=new ParsePosition(0);
				Date	day = null;
				try {
					day = sdate.parse(date);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// Shows the short weekday name, or the raw date text if parsing failed.
				sdate = new SimpleDateFormat("EEE");//get week day
				tvDate.setText(day!=null ? sdate.format(day.getTime()) : date);
				tvDate.setPadding(0, 0, 0, 0);//set the data view to original position
				tvDate.setGravity(Gravity.CENTER);//set alignment
				tvDate.setVisibility(View.VISIBLE);
				if(mItems.get(position).isCur){
					ivProgress.setBackgroundResource(R.drawable.heart_item_selected_img);
				}else {
					ivProgress.setBackgroundResource(R.drawable.heart_item_selected_img);
				}
				break;
			case 1:
				int weekNumber = mItems.get(position).index;
				String week = mItems.get(position).date;
				// Weeks marked not shown, those after the current week, are dimmed and their
				// background is removed from the layout.
				if (!mItems.get(position).isShow) {
					tvDate.setTextColor(getResources().getColor(R.color.white50));
					ivProgressBg.setVisibility(View.GONE);

				}else{
					tvDate.setTextColor(getResources().getColor(R.color.white));
					ivProgressBg.setVisibility(View.VISIBLE);
				}
				tvDate.setText(week+getResources().getString(R.string.history_week));
				tvDate.setPadding(0, 0, 0, 0);
				tvDate.setGravity(Gravity.CENTER);
				tvDate.setVisibility(View.VISIBLE);
				if(mItems.get(position).isCur){
					ivProgress.setBackgroundResource(R.drawable.heart_item_selected_img);//更改周数为选中图
				}else {
					ivProgress.setBackgroundResource(R.drawable.heart_item_selected_img);
				}
				break;
			case 2:
				String month = mItems.get(position).date;
				// Same future check at month precision. The label is the short month name parsed
				// from the yyyy-MM key.
				if (checktime(getCurTime("yyyy-MM"), month, "yyyy-MM")) {
					tvDate.setTextColor(getResources().getColor(R.color.white50));
					ivProgressBg.setVisibility(View.INVISIBLE);
				}else{
					tvDate.setTextColor(getResources().getColor(R.color.white));
					ivProgressBg.setVisibility(View.VISIBLE);
				}
				SimpleDateFormat sdate1 = new SimpleDateFormat("yyyy-MM");
				ParsePosition pos1=new ParsePosition(0);
				Date	day1 = null;
				try {
					day1 = sdate1.parse(month);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				sdate1 = new SimpleDateFormat("MMM");//get month name
				tvDate.setText(sdate1.format(day1));
				tvDate.setPadding(0, 0, 0, 0);
				tvDate.setGravity(Gravity.CENTER);
				tvDate.setVisibility(View.VISIBLE);
				if(mItems.get(position).isCur){
					ivProgress.setBackgroundResource(R.drawable.heart_item_selected_img);
				}else {
					ivProgress.setBackgroundResource(R.drawable.heart_item_selected_img);
				}
				break;
			default:
				break;
			}
			
			/*****blood pressure histogram*****/
			BloodPressureHistoryItemView bloodpressureView=(BloodPressureHistoryItemView) itemView.findViewById(R.id.bloodpressureView);
			LinearLayout.LayoutParams layoutParams= (LinearLayout.LayoutParams) bloodpressureView.getLayoutParams();
			//get the height of current item heart bar
			int heightofcurrentbar = heightofview*count/mGoal;
			if (heightofcurrentbar > heightofview) heightofcurrentbar = heightofview;
			//get the height of diastolic blood pressure
			int shrinkvalue_move=heightofview*countmin/mGoal;
			int shrinkvalueofcurrentbar = heightofcurrentbar-shrinkvalue_move;
			// Height follows the scaled maximum, and the width comes from a shared
			// MainHistoryActivity value. The item view gets mGoal and all four values to draw the
			// range inside.
			layoutParams.height = heightofcurrentbar;
			layoutParams.width = MainHistoryActivity.viewHightMin;
			layoutParams.leftMargin = mMargin;
			layoutParams.rightMargin = mMargin ;
			bloodpressureView.setLineHeight(mGoal,count,countmin,shrinkvalueMax,shrinkvalueMin);
			bloodpressureView.setLayoutParams(layoutParams);

			return itemView;
		}
	}

	@Override
	public void onClick(View v) {

	}

}
