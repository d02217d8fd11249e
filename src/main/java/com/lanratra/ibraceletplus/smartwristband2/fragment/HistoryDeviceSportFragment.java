/*
 * Shows one device sport type's history as a scrollable bar chart in day, week or month mode, with
 * summary texts for the bar under focus and, in day mode, a 96-slot histogram of that day.
 * onCreateView reads the user id and the device address, then picks the bar colour and step label
 * from MainHistoryActivity.sportType. init wires the views and listeners, initListData builds a
 * fresh items list and DataAdapter, and setBarGraph loads a batch of rows from SQLite through the
 * loader for the current typedata. The loaders prepend older rows, so items stays oldest-first
 * with its last entry a few periods after today. updatePosData turns a list position back into a
 * date, fills the summary and copies the values into static fields of MainHistoryActivity.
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

import com.lanratra.ibraceletplus.smartwristband2.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband2.bean.SportHistoryItem;
import com.lanratra.ibraceletplus.smartwristband2.main.MainHistoryActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband2.util.DateUtil;
import com.lanratra.ibraceletplus.smartwristband2.util.SysUtils;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.HListView;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.imid.view.StepHistogramView;

@SuppressLint("SimpleDateFormat")
public class HistoryDeviceSportFragment extends Fragment implements View.OnClickListener {
	
	private MainHistoryActivity mainHistoryActivity;
	/**
	 * Rows of the bar chart, oldest first; each loader prepends a batch of older periods with
	 * add(0, ...) or addAll(0, ...).
	 */
	List<StepsInfo> items = null; 
	 /**
	  * Selection index after a load: countDays - 1 on the first load, then advanced by each batch
	  * size so the same rows stay in view after prepending.
	  */
	 protected int mPosition = 1;
	 /**
	  * Set by initListData and cleared by the first load, so a loader can tell an initial fill
	  * from a later batch.
	  */
	 private boolean bFirstLoad = true;

	 protected String curDate;
	 /**
	  * Index of the row that setBarGraph centres on; shifted by the batch size when rows are
	  * prepended in front of it.
	  */
	 protected int dataPosition;
	 
	 private DataAdapter mAdapter = null;
	 
	 private TextView tvDate;
	 private TextView tvDateboot;
	 private TextView tvTotalSteps;
	 private TextView tvStep;
	 private TextView tvDistance;
	 private TextView tvCalorie;
	 private StepHistogramView step_history_layout;
	 private HListView listView;
	 
	 /**
	  * Page sizes are read by the adapter as getViewTypeCount, which divides the list width into
	  * bar slots.
	  */
	 private int countPerPageByDay=7;
	 /**
	  * Mode switch shared by the loaders, updatePosData and the adapter: 0 is day, 1 is week, 2 is
	  * month.
	  */
	 private int typedata=0;
	 private int marginByWeek =25;
	 private int marginByMonth =25;
	 private int marginByYear =10;
	 
	 private int countPerPageByWeek =7;
	 private int countPerPageByMonth =12;
	 
	 /**
	  * The loaders stop walking back once they pass baseDay; week mode measures the cut-off from
	  * the first day of that week.
	  */
	 private Date firstDayOfBaseWeek;
	 private Date baseDay;
	 
	 /**
	  * Days per day batch and months per month batch; loadMonthData also uses it as the size
	  * threshold for loading more.
	  */
	 private int countPerLoad = 60;
	 /**
	  * Raised to the largest single step value any loader has seen.
	  */
	 private int maxdaypoint = 100;
	 private int countWeekPerLoad = 30;
	 
	 private RadioGroup radio_button;
	 private TextView tvStep_touch;
	 private TextView tvDistance_touch;
	 private TextView tvCalorie_touch;
	 private String uid="";
	 private String macid = "";
	 /**
	  * Passed to every history query and calorie calculation, so each row holds only this sport
	  * type.
	  */
	 private int deviceSportType = 1;
	 
	 private Integer stepGoal;
	 private Handler mhandle;
	 
	 private LinearLayout layout_steps;
	 private TextView tvsteps_title;
	 /**
	  * Both are set in onScroll and read when scrolling stops, to snap the list and pick the row
	  * shown in the summary.
	  */
	 private int listPosition=0;
     private int listPos=3;
     
     private int histogramColor=R.color.device_sport_running_color;
	 
	 @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) { 
		final View view = inflater.inflate(R.layout.device_sport_historry, container, false); 
		mainHistoryActivity = (MainHistoryActivity) getActivity();
		layout_steps = (LinearLayout)view.findViewById(R.id.layout_steps);
		tvsteps_title = (TextView)view.findViewById(R.id.tvsteps_title);
		// Empty when no user id is stored; the history queries still run with it.
		uid = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,"userid", "");
		
		BleDeviceItem device = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
		// Colons are stripped from the device address to match the stored device id; with no
		// address macid stays empty.
		if(device.getBleDeviceAddress()!=null){
			macid=device.getBleDeviceAddress().replaceAll(":", "");
		}
		
		// Sport types not listed below keep the running colour and the steps layout as inflated.
		deviceSportType=MainHistoryActivity.sportType;
		histogramColor = R.color.device_sport_running_color;
		switch(deviceSportType){
		case 1:
			histogramColor = R.color.device_sport_running_color;
			layout_steps.setVisibility(View.VISIBLE);
			tvsteps_title.setText(getResources().getString(R.string.step));
			break;
		case 16:
			histogramColor = R.color.device_sport_pingpong_color;
			layout_steps.setVisibility(View.VISIBLE);
			tvsteps_title.setText(getResources().getString(R.string.device_sport_times));
			break;
		case 17:
			histogramColor = R.color.device_sport_badminton_color;
			layout_steps.setVisibility(View.VISIBLE);
			tvsteps_title.setText(getResources().getString(R.string.device_sport_times));
			break;
		case 2:
			histogramColor = R.color.device_sport_bycicle_color;
			layout_steps.setVisibility(View.GONE);
			break;
		case 10:
			histogramColor = R.color.device_sport_swimming_color;
			layout_steps.setVisibility(View.GONE);
			break;
		}
		
		// init must come first because initListData sets the adapter on the list view found there;
		// setBarGraph then loads the first batch.
		init(view);
		initListData();
		setBarGraph(true,false);
		return view; 
	 
	}
	 
	@SuppressLint({"SimpleDateFormat", "ClickableViewAccessibility"}) private void init(final View view){ 
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		try {
			baseDay = format.parse("2015-01-01");
			firstDayOfBaseWeek = DateUtil.getFirstOFWeek(baseDay);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
        
		tvDate=(TextView)view.findViewById(R.id.tvDate);
        tvDateboot= (TextView)view.findViewById(R.id.tvDateboot);
		tvTotalSteps=(TextView)view.findViewById(R.id.tvTotalSteps);
        tvStep=(TextView)view.findViewById(R.id.tvStep);
        tvDistance=(TextView)view.findViewById(R.id.tvDistance);
        tvCalorie=(TextView)view.findViewById(R.id.tvCalorie);
        listView=(HListView)view.findViewById(R.id.hListView);
        
        tvStep_touch=(TextView)view.findViewById(R.id.tvStep_touch);
        tvDistance_touch=(TextView)view.findViewById(R.id.tvDistance_touch);
        tvCalorie_touch=(TextView)view.findViewById(R.id.tvCalorie_touch);
        
        // Scrolling to the left end loads older data; stopping anywhere else snaps the list and
        // refreshes the summary for the middle bar.
        listView.setOnScrollListener(new AbsHListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsHListView view, int scrollState) {
				switch(scrollState)
                {
                //滾動停止
                case AbsHListView.OnScrollListener.SCROLL_STATE_IDLE:
                	// Position 0 is the oldest loaded row, so reaching it triggers another batch
                	// through setBarGraph.
                	if(listView.getFirstVisiblePosition()<1){
	                	setBarGraph(true,false);
                	}else{	                		
                		// Example: first visible 10 with 7 visible gives listPosition 13; with
                		// listPos 3 the summary shows row 13 and the selection becomes 10, with
                		// listPos 4 it shows row 12 and selects 9.
                		updatePosData(listPosition +(3 - listPos));
                		listView.setSelection(listPosition - listPos);
                	}                		
                    break;
                }
				
			}		
			@Override
			public void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Scroll events can arrive before initListData has created the list.
				if (items == null) return;
				listPosition =  firstVisibleItem +(visibleItemCount/2);
				// range is the visible width of the first child and startY the width scrolled off
				// the left; listPos becomes 4 when less than half of that child is hidden.
				int range = view.getChildAt(0).getRight() - 0;
				int startY = 0 - view.getChildAt(0).getLeft();
				
				if(range > startY){
					listPos=4;
				}else{
					listPos=3;
				}
			}
      });
        
        radio_button =(RadioGroup)view.findViewById(R.id.radio_group_exercise_trend);
        final RadioButton exercise_trend_day =(RadioButton) view.findViewById(R.id.exercise_trend_day);
        final RadioButton exercise_trend_week =(RadioButton) view.findViewById(R.id.exercise_trend_week);
        final RadioButton exercise_trend_month =(RadioButton) view.findViewById(R.id.exercise_trend_month);
        radio_button.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch(checkedId){
					case R.id.exercise_trend_day:
						exercise_trend_day.setTextColor(getResources().getColor(R.color.white));
						exercise_trend_week.setTextColor(getResources().getColor(R.color.main_gray_text));
						exercise_trend_month.setTextColor(getResources().getColor(R.color.main_gray_text));
						typedata=0;
						mAdapter.setGoal(stepGoal);
						mAdapter.setCountPerPage(countPerPageByDay);
		        		mAdapter.setMargin(marginByWeek);
						break;
					case R.id.exercise_trend_week:
						exercise_trend_day.setTextColor(getResources().getColor(R.color.main_gray_text));
						exercise_trend_week.setTextColor(getResources().getColor(R.color.white));
						exercise_trend_month.setTextColor(getResources().getColor(R.color.main_gray_text));
						typedata=1;
						mAdapter.setGoal(stepGoal);
						mAdapter.setCountPerPage(countPerPageByWeek);
		        		mAdapter.setMargin(marginByMonth);
						break;
					case R.id.exercise_trend_month:
						exercise_trend_day.setTextColor(getResources().getColor(R.color.main_gray_text));
						exercise_trend_week.setTextColor(getResources().getColor(R.color.main_gray_text));
						exercise_trend_month.setTextColor(getResources().getColor(R.color.white));
						typedata=2;
						mAdapter.setGoal(30*stepGoal);
						mAdapter.setCountPerPage(countPerPageByMonth);
		        		mAdapter.setMargin(marginByYear);
						break;
				}
				// initListData replaces the list and the adapter, so the new mode starts from an
				// empty history and reloads from the newest period.
				initListData();
				setBarGraph(true,true);
				// The last row is a few periods after today, so size - 4 points at the row three
				// slots before the end.
				updatePosData(items.size() -1 -3);
			}
		});
		
        step_history_layout =(StepHistogramView)view.findViewById(R.id.step_history_layout);
        // Down and move pass the finger x to the histogram and up passes -1 to clear it; returning
        // true keeps the move and up events coming.
        step_history_layout.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int eventaction = event.getAction();
				float x = event.getX();
				switch(eventaction){
					case MotionEvent.ACTION_DOWN:
						step_history_layout.setTouchPos(x);
						break;
					case MotionEvent.ACTION_UP:
						step_history_layout.setTouchPos(-1);
						break;
					case MotionEvent.ACTION_MOVE:
						step_history_layout.setTouchPos(x);
						break;					
				}
				step_history_layout.invalidate();
				return true;
			}		
		});
        
        step_history_layout.setOnSlidingListener(new StepHistogramView.OnSlidingListener() {
			@Override
			public void SlidingDisOver(float calorie, int position, int minute, int step) {
				// position -1 means no bar is touched, so the daily summary views come back in
				// place of the touched-bar views.
				if(position!=-1){
					tvStep.setVisibility(View.GONE);
					tvDistance.setVisibility(View.GONE);
					tvCalorie.setVisibility(View.GONE);
					tvStep_touch.setVisibility(View.VISIBLE);
					tvDistance_touch.setVisibility(View.VISIBLE);
					tvCalorie_touch.setVisibility(View.VISIBLE);
					
					tvStep_touch.setText(""+step);
					
					DecimalFormat DF = new DecimalFormat(",##0");
					DF.applyPattern(",##0");
					// The time field shows minute / 60 and minute % 60, e.g. 135 gives 2 and 15.
					tvDistance_touch.setText(String.format(getResources().getString(R.string.sleep_activity_fmt2),minute/60,minute%60));
					
					DF.applyPattern(",##0.00");
					tvCalorie_touch.setText(DF.format(calorie) + getResources().getString(R.string.calorie_unit));
				}else{
					tvStep.setVisibility(View.VISIBLE);
					tvDistance.setVisibility(View.VISIBLE);
					tvCalorie.setVisibility(View.VISIBLE);
					tvStep_touch.setVisibility(View.GONE);
					tvDistance_touch.setVisibility(View.GONE);
					tvCalorie_touch.setVisibility(View.GONE);
				}
				
			}
		});
       
	}
	
	//初始化
	protected void initListData() { 
		// The old list is emptied before a new one is made, so the replaced adapter is left with
		// no rows.
		if(items!=null){
			items.clear();
		}
		mPosition =1;
		bFirstLoad=true;
		items = new ArrayList<StepsInfo>();
		// Falls back to 4000 when no step goal is stored; the value becomes the adapter's day
		// goal.
		stepGoal = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(MainActivity.iBraceletplusHelper,"goal_step",String.valueOf(4000)));
		// The adapter always starts with the day page size and day margin, whatever the current
		// mode.
		mAdapter = new DataAdapter(mainHistoryActivity,R.layout.step_item, items,stepGoal,countPerPageByDay, marginByWeek);
		listView.setHeaderDividersEnabled(true);
		listView.setFooterDividersEnabled(true);
		listView.setAdapter(mAdapter);
	}
	
	/*初始化柱狀圖，得到點數據*/
	private int setBarGraph(boolean bPanel,boolean jumptoend){
		// With bPanel false nothing is loaded and count stays 0, so only the position and summary
		// are refreshed.
		int count=0;
		switch(typedata){
			case 0:
				if(bPanel) count = loadDayData();
				break;
			case 1:
				if(bPanel) count = loadWeekData();
				break;
			case 2:	
				if(bPanel) count = loadMonthData();
				break;
		}
		
		// getLastVisiblePosition is -1 when no rows are laid out yet, which also sends the focus
		// to the last row.
		dataPosition = listView.getLastVisiblePosition();
		
		if(jumptoend) dataPosition =-1;
		
		if(dataPosition == -1){
			dataPosition = items.size() -1;
		}else{
			// Rows prepended by the load push the visible rows right by count. Example: last
			// visible 20 and a 60-row batch gives 80.
			dataPosition += count;
		}
		
		mAdapter.notifyDataSetChanged();
		// Selecting dataPosition - 6 leaves dataPosition at the right edge of a 7-bar page, and
		// the summary below takes the bar three slots before it.
		listView.setSelection(dataPosition-6);
		
		updatePosData(dataPosition -3);
	return count;
	}
	
	//下面的詳細總計和綠色圖標
	protected void updatePosData(int position) { 
	// Out-of-range positions, including the negative ones produced by short lists, leave the
	// summary unchanged.
	if(position >= items.size() || position <0 ) return; 
	StepsInfo info = items.get(position);
	DecimalFormat DF = new DecimalFormat(",##0");
	DF.applyPattern(",##0");
	tvStep.setText(DF.format(info.count));
	// These static fields carry the selected row to MainHistoryActivity.
	MainHistoryActivity.DeviceSportSteps=info.count;
	MainHistoryActivity.DeviceSportTime=info.total;
	MainHistoryActivity.DeviceSportType=deviceSportType;
	int sportTime = info.total;
	tvDistance.setText(String.format(getResources().getString(R.string.sleep_activity_fmt2),sportTime/60,sportTime%60));
	DF.applyPattern(",##0.00");
	tvCalorie.setText(DF.format(BleFragmentActivity.calcSportCalorie2(info.count,deviceSportType,info.total)) + getResources().getString(R.string.calorie_unit));

	DF.applyPattern(",##0");
	
	int dataPageCount=countPerPageByDay;
	Date curdate_ =null;
	Date second_startDate_ =null;
	SimpleDateFormat format=null;
	switch(typedata){
		case 0:
			dataPageCount=countPerPageByDay;
			// Items end three days after today, so the row at offset k from the end is today + 3 -
			// k. Example: 60 items and position 56 give offset 3, which is today.
			curdate_=DateUtil.dateAddDay(new Date(),0 -(items.size() -position -1) +3);
			second_startDate_=DateUtil.dateAddDay(new Date(),0 - (items.size() -position -1) -(countPerPageByDay -1));
			format = new SimpleDateFormat(getResources().getString(R.string.time_format), Locale.getDefault());
			tvDate.setText(format.format(curdate_));
			tvDateboot.setText(format.format(curdate_));
			
			MainHistoryActivity.recordTime=format.format(curdate_);
			
			step_history_layout.setVisibility(View.VISIBLE);
			
			ShowDetailedData(curdate_);
			break;
		case 1:			
			dataPageCount=countPerPageByWeek;
			// Weeks use the same rule in 7-day steps with a 21-day lead: offset k maps to today +
			// 21 - 7k.
			curdate_=DateUtil.dateAddDay(new Date(),0-(items.size() -position -1) *7+21);
			second_startDate_=DateUtil.dateAddDay(new Date(),(0 - (items.size() -position -1) -(countPerPageByWeek -1))*7);

			
			int date_week = DateUtil.getYearWeek(curdate_);
			int year_week = DateUtil.getYear(curdate_);
			// Week 1 takes its year from DateUtil.getLastWeekday and weeks 50 and later from their
			// first day, so weeks that span New Year take their year from those dates.
			if(date_week==1){
				year_week = DateUtil.getYear(DateUtil.getLastWeekday(curdate_));
			}else if(date_week>=50){
				year_week = DateUtil.getYear(DateUtil.getFirstOFWeek(curdate_));
			}
			
			// The 15-minute histogram only applies to a single day, so week and month modes hide
			// it.
			step_history_layout.setVisibility(View.GONE);
			
			//日期周初時間	
			Date firstDayOfWeek = DateUtil.getFirstOFWeek(curdate_);
		
			SimpleDateFormat format_day = new SimpleDateFormat(getResources().getString(R.string.time_format_week), Locale.getDefault());
			Calendar stepWeek = Calendar.getInstance();
			stepWeek.setTime(firstDayOfWeek);
			stepWeek.add(Calendar.DAY_OF_YEAR, 6);
			tvDate.setText(format_day.format(firstDayOfWeek) + "~" + format_day.format(stepWeek.getTime()));
			tvDateboot.setText(format_day.format(firstDayOfWeek) + "~" + format_day.format(stepWeek.getTime()));
			MainHistoryActivity.recordTime=year_week+getResources().getString(R.string.setting_user_info_birthday_tip2)+format_day.format(firstDayOfWeek) + "~" + format_day.format(stepWeek.getTime());
			
			break;
		case 2:			
			dataPageCount=countPerPageByMonth;
			curdate_=DateUtil.dateAddMonth(new Date(),0 -(items.size() -position -1) +3);
			second_startDate_=DateUtil.dateAddMonth(new Date(),0 - (items.size() -position -1) -(countPerPageByMonth -1));
			format = new SimpleDateFormat(getResources().getString(R.string.time_format_month), Locale.getDefault());
			tvDate.setText(format.format(curdate_));
			tvDateboot.setText(format.format(curdate_));
			MainHistoryActivity.recordTime=format.format(curdate_);
			step_history_layout.setVisibility(View.GONE);
			break;
	}

	// The total shown is the count of the selected row alone.
	int totalstep = 0;
	totalstep += items.get(position).count;
	tvTotalSteps.setText(DF.format(totalstep) + " " +getResources().getString(R.string.step_unit));
	
	}
	
	
	/**
	 * Builds the day's 96 quarter-hour totals off the UI thread and hands them to the histogram
	 * through mhandle.
	 */
	private void ShowDetailedData(final Date showdate) {
		if(mhandle == null){
			// The Handler is created on the thread calling updatePosData, so posted work runs
			// there and can touch the views.
			mhandle = new Handler();
		}
		new Thread(new Runnable(){

			public void run() {				
				// 96 slots are 24 hours of 15-minute buckets; slot = hour * 4 + quarter.
				int RunningArraySize = 96;
				final float[] progress_running = new float[RunningArraySize];
				float Runningmax = 0;
				boolean bHasData = false;
				Date second_startDate = null;
				String second_endDate = null;
				SimpleDateFormat format = null;
				
				//init data
				for(int i = 0; i < RunningArraySize; i++){
					progress_running[i] = 0;
				}
				
				final int[] progress_running_time = new int[RunningArraySize];
				for(int i = 0; i < RunningArraySize; i++){
					progress_running_time[i] = 0;
				}
				
				final int[] progress_running_step = new int[RunningArraySize];
				for(int i = 0; i < RunningArraySize; i++){
					progress_running_step[i] = 0;
				}
				//運動
				format = new SimpleDateFormat("yyyy-MM-dd");
				String startDate = format.format(showdate);
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
				ParsePosition pos = new ParsePosition(0);
		    	Date startDate_ = simpleDateFormat.parse(startDate, pos);
		    	
				// The query runs from the shown day up to the next calendar day, one day in
				// milliseconds later.
				second_startDate = new Date(startDate_.getTime() + 1000 * 60 * 60 * 24);
				SimpleDateFormat s_start = new SimpleDateFormat("yyyy-MM-dd");
				second_endDate = s_start.format(second_startDate);
				
				HashMap<String,SportHistoryItem> alHistoryItem = IBraceletplusSQLiteHelper.getSportHistory(BleFragmentActivity.iBraceletplusHelper, "sport_history",uid,macid,deviceSportType,startDate,second_endDate).getAlHistoryItem();
		    	for(Map.Entry<String, SportHistoryItem> entry:alHistoryItem.entrySet()) {
		    		String mapKey = entry.getKey();
		    		int type = entry.getValue().getType();
		    		int step = entry.getValue().getStep();
		    		
		    		float cal = BleFragmentActivity.calcSportCalorie(step, type);
		    		
		    		String[] prog = mapKey.split(" ");
		    		// The part after the first space holds the hour in characters 0-1 and the
		    		// minute in 3-4.
		    		int curtime = Integer.valueOf(prog[1].substring(0,2));
		    		int curtime_number = 0;
		    		int curtime_minute = Integer.valueOf(prog[1].substring(3,5));
		    		if(curtime_minute>44){
		    			curtime_number = 3;
		    		}else if(curtime_minute>29){
		    			curtime_number = 2;
		    		}else if(curtime_minute>14){
		    			curtime_number = 1;
		    		}else{
		    			curtime_number = 0;
		    		}
		    		
		    		// Example: hour 13 and minute 47 give quarter 3 (minute > 44), so slot 13 * 4
		    		// + 3 = 55.
		    		int time = curtime * 4 + curtime_number;
		    		
		    		if(bHasData == false){
		    			bHasData = true;
		    		}
		            
		            progress_running[time] += cal;
		    		progress_running_time[time] += 1;
		    		progress_running_step[time] += step;
		    	}
				
		      	// With no entries the maximum stays 0 and the histogram gets an all-zero array.
		      	if(bHasData == true){
				    for(int ir = 0; ir < progress_running.length; ir++){
				    	if(Runningmax < progress_running[ir]){
				    		Runningmax = progress_running[ir];
				    	}
				    }
		      	}
				
				final float finalRunningmax = Runningmax;
				// The histogram view is updated on the Handler's thread, not on this worker
				// thread.
				mhandle.post(new Runnable(){
					@Override
					public void run(){
				    	step_history_layout.start(progress_running, finalRunningmax, 3, histogramColor, progress_running_time, progress_running_step);
					}
				});
				
			}       	
        }).start();	
		
		
	}
	
	//載入日資料
	private int loadDayData(){
		// The first call starts three days after today; later calls start one day before the
		// oldest loaded row. Example: 60 items gives today - 57.
		Date date = DateUtil.dateAddDay(new Date(), 0 - items.size() + 3);
		SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
		String last = s.format(date);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DATE, 0 - countPerLoad);
		Date startDate = calendar.getTime();
		int missingDays = 0;
		// Batches reaching back before baseDay are shortened. Example: startDate 10 days before
		// baseDay gives missingDays 9 and 51 days.
		if(baseDay.getTime() > startDate.getTime())
		{	
			missingDays = ((int)((baseDay.getTime() - startDate.getTime())/86400000L)) - 1;
			calendar.add(Calendar.DATE, missingDays);
		}
		// Once the walk passes baseDay, missingDays exceeds countPerLoad and countDays is zero or
		// less, so the loop adds nothing.
		int countDays = countPerLoad - missingDays;
		String first = s.format(startDate);
		
		HashMap<String, SportHistoryItem> alHistoryItem = IBraceletplusSQLiteHelper.getDevcieSportHistory(MainHistoryActivity.iBraceletplusHelper, "sport_history",uid,macid,deviceSportType,first,last,"%Y-%m-%d").getAlHistoryItem();
		// Walks back one day at a time and prepends each day, so the batch ends up oldest-first in
		// front of the existing rows; days with no record get a zero row.
		for (int i = 0; i < countDays; i++)
		{
			String dateKey = DateUtil.toDateYYYYMMDD(date);
			if(!alHistoryItem.containsKey(dateKey))
			{
				StepsInfo info = new StepsInfo(dateKey, 0,0);
				if (0 == items.size())
				{
					curDate = dateKey;
					info.isCur = true;
				}
				// Only the very first row created, the newest day, is marked isCur and becomes
				// curDate.
				items.add(0,info);
			}
			else
			{
				int step = alHistoryItem.get(dateKey).getStep();
				int time = alHistoryItem.get(dateKey).getTotalTime(); 
				if(step>maxdaypoint)maxdaypoint=step;
				StepsInfo info = new StepsInfo(dateKey, step,time);
				if (0 == items.size())
				{
					curDate = dateKey;
					info.isCur = true;
				}
				items.add(0,info);
			}
			date = DateUtil.dateAddDay(date, -1);
		}
		mAdapter.notifyDataSetChanged();
		// After a later batch mPosition moves forward by the batch size, so the rows that were
		// visible stay selected.
		if(bFirstLoad)
		{
			mPosition = countDays - 1;
			bFirstLoad=false;
			listView.setSelection(mPosition);
		}
		else
		{
			mPosition += countDays;
			listView.setSelection(mPosition); 
		}
		
		
		return countDays;
	}
	
	//載入周資料
	private int loadWeekData(){
		// Starts 21 days after today on the first call; each existing week row moves the start
		// back 7 days.
		Date cday = DateUtil.dateAddDay(new Date(), 0 - items.size() * 7 + 21);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		//一周最後一日
		String lastWeek=SysUtils.convertWeekLastDayByDate(cday, format);
		// The walk starts on the last day of that week, so each batch covers whole weeks.
		cday = format.parse(lastWeek, new ParsePosition(0));
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(cday);
		// Covers countWeekPerLoad weeks before the last day of the start week.
		calendar.add(Calendar.WEEK_OF_YEAR, 0 - countWeekPerLoad);
		Date startDate = calendar.getTime();
		
		int missingDays = 0;
		if(baseDay.getTime() > startDate.getTime())
		{	
			// The cut-off is measured from the first day of the week holding baseDay, then turned
			// into whole weeks below.
			missingDays = (((int)((firstDayOfBaseWeek.getTime() - startDate.getTime())/86400000L)) - 1);
			calendar.add(Calendar.DATE, missingDays);
		}
		
		// Number of weeks produced. Example: nothing missing gives 30 - 0 - 1 = 29 weeks, so the
		// loop walks 203 days.
		int countDays = countWeekPerLoad - missingDays/7 - 1;
		
		//一周第一日
		String week = SysUtils.convertWeekFirstDayByDate(startDate, format);
		
		HashMap<String, SportHistoryItem> alHistoryItem=IBraceletplusSQLiteHelper.getDevcieSportHistory(BleFragmentActivity.iBraceletplusHelper, "sport_history",uid,macid,deviceSportType,week,lastWeek,"%Y-%m-%d").getAlHistoryItem();
		
		String key_week="";
		List<StepsInfo> lastStepsInfos = new ArrayList<StepsInfo>();
		// Dates whose week ends after this Sunday count as future weeks.
		String checksecondweek = SysUtils.getCurWeekSunday(new Date(), format);
		// Each day is grouped under its week number; the first day met in a week creates that
		// week's row and later days with data add to it.
		for (int i = 0; i < countDays * 7; i++)
		{
			String dateKey = DateUtil.toDateYYYYMMDD(cday);
			SysUtils.convertWeekOfYearByDate(dateKey);
			if ( alHistoryItem.containsKey(dateKey) == false )
			{				
				key_week=""+String.valueOf(DateUtil.getYearWeek(cday));
				StepsInfo info = new StepsInfo(key_week, 0,0);
				boolean duplicateFound = false;
				for(int j = 0; j < lastStepsInfos.size(); j++)
				{
					if (lastStepsInfos.get(j).date.equalsIgnoreCase(""+String.valueOf(DateUtil.getYearWeek(cday))))
					{
						duplicateFound = true;
						break;
					}
				}
				
				if (false == duplicateFound)
				{					
					// Future weeks get isShow false, which makes the adapter dim them and hide
					// their bar background.
					info.isShow = !(checktime(checksecondweek, SysUtils.convertWeekLastDayByDate(cday, format),"yyyy-MM-dd"));
					lastStepsInfos.add(0, info);
				}
			}
			else
			{				
				//周增加總點數
				int step = alHistoryItem.get(dateKey).getStep();
				//周增加總時間
				int time = alHistoryItem.get(dateKey).getTotalTime();
				if(step>maxdaypoint)maxdaypoint=step;
				key_week=""+String.valueOf(DateUtil.getYearWeek(cday));
				StepsInfo info = new StepsInfo(key_week, step,time);
				boolean duplicateFound = false;
				int j;
				for(j = 0; j < lastStepsInfos.size(); j++)
				{
					if (lastStepsInfos.get(j).date.equalsIgnoreCase(""+String.valueOf(DateUtil.getYearWeek(cday))))
					{
						duplicateFound = true;
						break;
					}
				}
				
				if (false == duplicateFound)
				{
					info.isShow = !(checktime(checksecondweek, SysUtils.convertWeekLastDayByDate(cday, format),"yyyy-MM-dd"));
					lastStepsInfos.add(0, info);
				}
				else
				{
					// j still points at the matching week row because the search loop broke there.
					lastStepsInfos.get(j).count += step;
					lastStepsInfos.get(j).total += time;
				}
			}

			cday = DateUtil.dateAddDay(cday, -1);
		}
		
		if(0 == items.size() && lastStepsInfos.size() > 0)
		{
			// lastStepsInfos is prepended, so its last entry is the newest week; it is marked
			// current only on the first batch.
			lastStepsInfos.get(lastStepsInfos.size() - 1).isCur = true;
		}
		// The whole week batch is prepended at once, keeping items oldest-first.
		items.addAll(0, lastStepsInfos);
		mAdapter.notifyDataSetChanged();
		
		if(bFirstLoad)
		{
			mPosition = countDays -1;
			bFirstLoad=false;
			listView.setSelection(mPosition);
		}
		else
		{
			mPosition += countDays;
			listView.setSelection(mPosition);
		}

		return countDays;
	}
	
	//載入月資料
	private int loadMonthData(){
		// Month data loads only on the first call or once at least countPerLoad rows exist;
		// otherwise the call returns 0 and adds nothing.
		if(bFirstLoad || items.size() >= countPerLoad){
		}else{
			return 0;
		}
		// The item count is subtracted in months and the three-month lead is added.
		Date date = DateUtil.dateAddMonth(new Date(), 3 - items.size());
		SimpleDateFormat s = new SimpleDateFormat("yyyy-MM");
		String last = s.format(date);
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Goes back countPerLoad months from the start month.
		calendar.add(Calendar.MONTH, 0 - countPerLoad);
		Date startDate = calendar.getTime();
		
		int missingMonths = 0;
		if(baseDay.getTime() > startDate.getTime()){
			Calendar baseCalendar = Calendar.getInstance();
			baseCalendar.setTime(baseDay);   
			Calendar startCalendar = Calendar.getInstance();  
			startCalendar.setTime(startDate);  
			// Months between the start month and the base month, minus one. Example: base 2015-01
			// and start 2013-06 give 24 - 5 - 1 = 18.
			int subMonth = (baseCalendar.get(Calendar.YEAR)*12+baseCalendar.get(Calendar.MONTH))
					-(startCalendar.get(Calendar.YEAR)*12+startCalendar.get(Calendar.MONTH))-1;
			missingMonths = subMonth;
			calendar.add(Calendar.MONTH, missingMonths);
		}
		// With nothing missing this gives 61 months, today + 3 down to 60 months before it; in the
		// example above it gives 43.
		int countMonths = countPerLoad - missingMonths + 1;
		
		String first = s.format(startDate);
		
		HashMap<String, SportHistoryItem> alHistoryItem=IBraceletplusSQLiteHelper.getDevcieSportHistory(BleFragmentActivity.iBraceletplusHelper, "sport_history",uid,macid,deviceSportType,first,last,"%Y-%m").getAlHistoryItem();
		// Like the day loader, each month is prepended and missing months get a zero row keyed
		// yyyy-MM.
		for (int i = 0; i < countMonths; i++){
			String dateKey = DateUtil.toDateYYYYMM(date);
			if(!alHistoryItem.containsKey(dateKey)){	
				StepsInfo info = new StepsInfo(dateKey, 0,0);
				if (0 == items.size())
				{
					info.isCur = true;
				}
				items.add(0,info);
			}else{				
				int step = alHistoryItem.get(dateKey).getStep();
				int time = alHistoryItem.get(dateKey).getTotalTime(); 				
				if(step>maxdaypoint)maxdaypoint=step;
				StepsInfo info = new StepsInfo(dateKey, step,time);
				if (0 == items.size()){
					info.isCur = true;
				}
				items.add(0,info);
			}			
			date = DateUtil.dateAddMonth(date, -1);
		}
		mAdapter.notifyDataSetChanged();
		if(bFirstLoad){
			mPosition = countMonths-1;
			bFirstLoad=false;
			listView.setSelection(mPosition);
		}else{
			mPosition += countMonths;
			listView.setSelection(mPosition); 
		}

		return countMonths;
	}
	
	//date1早於date2時返回true
	@SuppressLint("SimpleDateFormat") private boolean checktime( String date1,String date2,String dateFormat) {
        // Returns true only when date1 is strictly before date2; equal or later gives false.
        boolean isbe=false;
        SimpleDateFormat format = new SimpleDateFormat(dateFormat); 
        Calendar c1 = Calendar.getInstance(); 
        Calendar c2 = Calendar.getInstance(); 
        try {
            c1.setTime(format.parse(date1));
            c2.setTime(format.parse(date2));
        } catch (ParseException e) {   
            System.err.println("格式不正确"); 
        } 
        // If either string fails to parse, its Calendar keeps the current time from getInstance
        // and is compared as that.
        int result = c1.compareTo(c2);
        if (result == 0) {   
            isbe=false;
        }else if (result <0) {   
            isbe=true; 
        }else {   
            System.out.println("c1大于c2"); 
        }
        return isbe;
    }
	//按格式取得當前時間
	@SuppressLint("SimpleDateFormat") private String getCurTime(String dateFormat){
		 // Adding 0 days leaves today's date, which is formatted with the given pattern.
		 Date date = DateUtil.dateAddDay(new Date(),0);
		 SimpleDateFormat dateFormatStr=new SimpleDateFormat(dateFormat);  
	     return dateFormatStr.format(date);	   
	}
	
	
	@Override
	public void onClick(View v) {
		// No view ids are handled, so clicks do nothing.
		switch (v.getId()) {
		default:break;
		}
	}
	
	/**
	 * Draws one bar per row: a background slot sized from the page count and margin, a bar height
	 * scaled to the mode's goal, and a date label.
	 */
	class DataAdapter extends ArrayAdapter<StepsInfo>{

        LayoutInflater mInflater;
        int mResource;
        List<StepsInfo> mItems;
        private int mGoal;
        private int mCountPerPage;
        private int mMargin;
        /**
         * setGoal stores this value, but getView sets mGoal again from mDayGoal for every mode
         * before scaling.
         */
        private int fixGoal = 30000;
        private int mDayGoal;
        
        public DataAdapter(Context context, int resource,List<StepsInfo> objects, int dayGoal, int countPerPage, int margin) {
            super(context, resource, objects);
            mInflater = LayoutInflater.from(context);
            mResource = resource;
            mItems = objects;
            mCountPerPage = countPerPage;
            mMargin = margin;
            mDayGoal = dayGoal;
            mGoal = mDayGoal;
        }
        
        public void setGoal(int goal){
        	mGoal = fixGoal;
        }
        
        public void setCountPerPage(int countPerPage){
        	mCountPerPage = countPerPage;
        }
        
        public void setMargin(int margin){
        	mMargin = margin;
        }
        
        @Override
        public long getItemId(int position) {
            // StepsInfo does not override hashCode, so ids follow the identity of each row object,
            // which hasStableIds relies on.
            return getItem(position).hashCode();
        }

        @Override
        /** return count on screen **/
        public int getViewTypeCount() {
            // Also the divisor for slot widths in getView, so one page shows this many bars.
            return mCountPerPage;
        }
        
        @Override
        public int getItemViewType(int position) {
            // Type values are 0-2, inside the range set by getViewTypeCount as long as the page
            // count is at least 3.
            return position % 3;
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            if (convertView == null) {
                v = mInflater.inflate(mResource, parent, false);
            } else {
                v = convertView;
            }
            
            int count = 0;
    		
    		int total = mItems.size();
    		ImageView ivProgressBg = (ImageView) v.findViewById(R.id.ivProgressBg);
    		ImageView ivProgress = (ImageView) v.findViewById(R.id.ivProgress);
    		TextView tvDate = (TextView) v.findViewById(R.id.tvDate);
    		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) ivProgressBg.getLayoutParams();  
    		int height = parent.getHeight();
    		int width = parent.getWidth();
    		// Example: list width 700, 7 bars and margin 25 give a 50-pixel background and a
    		// 100-pixel date label.
    		param.width = width/ getViewTypeCount() - mMargin * 2;
    		param.leftMargin = mMargin;
    		param.rightMargin = mMargin;
    		
    		
    		ivProgressBg.setLayoutParams(param);
    		LinearLayout.LayoutParams paramDate = (LinearLayout.LayoutParams) tvDate.getLayoutParams();  
    		paramDate.width = width/ getViewTypeCount();  
    		tvDate.setLayoutParams(paramDate); 

    		count = mItems.get(position).count;
    		switch(typedata){
				case 0:
					mGoal = mDayGoal;
					String dayDate = mItems.get(position).date;

					//今天以後的日期
					if(checktime(getCurTime("yyyy-MM-dd"),dayDate,"yyyy-MM-dd")){
						tvDate.setTextColor(getResources().getColor(R.color.white50));
						ivProgressBg.setVisibility(View.INVISIBLE);
					}else{
						tvDate.setTextColor(getResources().getColor(R.color.white));
						ivProgressBg.setVisibility(View.VISIBLE);
					}
					
					//轉換位星期
					SimpleDateFormat simpleDateFormat_ = new SimpleDateFormat("yyyy-MM-dd");
					ParsePosition parsePosition = new ParsePosition(0);
					Date startDate_ = null;
					try {
						startDate_ = simpleDateFormat_.parse(dayDate);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					// Day labels show the short weekday name of the row's date.
					SimpleDateFormat dateFormat = new SimpleDateFormat("EEE");
					if(startDate_ != null){
						 dayDate = dateFormat.format(startDate_.getTime());
					}					
					tvDate.setText(dayDate);
					tvDate.setPadding(0,0,0,0);
					tvDate.setGravity(Gravity.CENTER);
					tvDate.setVisibility(View.VISIBLE);										
					
					if (false == mItems.get(position).isCur){
						ivProgress.setImageResource(R.drawable.step_item_unselected_img);
					}else{
						ivProgress.setImageResource(R.drawable.step_item_selected_img);
					}
					
					//设置顶点
					if(count>0&&count<100){
						count = 100;
			      	}
					break;
				case 1:
					// Week bars scale to seven day goals and month bars to thirty, so the bar
					// heights match the period length.
					mGoal = 7* mDayGoal;
					String weekDate_ = mItems.get(position).date;


					// isShow is set by loadWeekData and is false for weeks after the current one.
					if(!mItems.get(position).isShow){
						tvDate.setTextColor(getResources().getColor(R.color.white50));
						ivProgressBg.setVisibility(View.GONE);
					}else{
						tvDate.setTextColor(getResources().getColor(R.color.white));
						ivProgressBg.setVisibility(View.VISIBLE);
					}
					
					
					tvDate.setText(weekDate_ + getResources().getString(R.string.history_week));
					tvDate.setPadding(0,0,0,0);
					tvDate.setGravity(Gravity.CENTER);
					tvDate.setVisibility(View.VISIBLE);									
					
					if (false == mItems.get(position).isCur)
					{
						ivProgress.setImageResource(R.drawable.step_item_unselected_img);
					}
					else
					{
						ivProgress.setImageResource(R.drawable.step_item_selected_img);
					}
					
					//设置顶点
					if(count>0&&count<700){
						count = 700;
			      	}
					break;
				case 2:
					mGoal = 30* mDayGoal;
					String monthDate = mItems.get(position).date;

					
	
					// Months after the current month are dimmed the same way as future days.
					if(checktime(getCurTime("yyyy-MM"),monthDate,"yyyy-MM")){
						tvDate.setTextColor(getResources().getColor(R.color.white50));
						ivProgressBg.setVisibility(View.INVISIBLE);
					}else{
						tvDate.setTextColor(getResources().getColor(R.color.white));
						ivProgressBg.setVisibility(View.VISIBLE);
					}
					
					
					//轉換為月份
					SimpleDateFormat simpleDateFormat____ = new SimpleDateFormat("yyyy-MM");
					ParsePosition parsePosition____ = new ParsePosition(0);
					Date startDate____ = null;
					try {
						startDate____ = simpleDateFormat____.parse(monthDate);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					// Month labels show the short month name.
					SimpleDateFormat dateFormat_ = new SimpleDateFormat("MMM");
					monthDate = dateFormat_.format(startDate____);
					
					tvDate.setText(monthDate);
					tvDate.setPadding(0,0,0,0);
					tvDate.setGravity(Gravity.CENTER);
					tvDate.setVisibility(View.VISIBLE);
					
					if (false == mItems.get(position).isCur)
					{
						ivProgress.setImageResource(R.drawable.step_item_unselected_img);
					}
					else
					{
						ivProgress.setImageResource(R.drawable.step_item_selected_img);
					}
					
					//设置顶点
					if(count>0&&count<3000){
						count = 3000;
			      	}
					break;
    		}
    		
    		// Bar height is the list height minus MainHistoryActivity.paddingTop.
    		int progressHeight = height-MainHistoryActivity.paddingTop;
    		LinearLayout.LayoutParams paramImage = (LinearLayout.LayoutParams) ivProgress.getLayoutParams();
    		
    		// Capping the count at the goal keeps the bar within its area and keeps count *
    		// progressHeight at most goal * progressHeight.
    		if(count >= mGoal){
    			count = mGoal;
    		}
    		
    		// Example: goal 4000, count 2000 and 400 pixels of height give a 200-pixel bar.
    		int temp = count * progressHeight / mGoal ;
    		if(temp > progressHeight){
    			temp = progressHeight;
    		}else if(temp < MainHistoryActivity.viewHightMin && temp > 0){
    			temp=MainHistoryActivity.viewHightMin;
    		}
    		
    		paramImage.height = temp;
    		paramImage.width = MainHistoryActivity.viewHightMin;
    		paramImage.leftMargin = mMargin;  
    		paramImage.rightMargin = mMargin;
    		ivProgress.setLayoutParams(paramImage);  
    		
            return v;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }
	
	/**
	 * One chart row: date holds yyyy-MM-dd in day mode, a week number in week mode and yyyy-MM in
	 * month mode; count and total are summed per week in week mode.
	 */
	class StepsInfo
	{
		public String date;
		/**
		 * Step value shown on the bar and in the summary; for the paddle and badminton types the
		 * label reads as times.
		 */
		public int count;
		/**
		 * Shown in the summary as total / 60 and total % 60, and passed to the sport calorie
		 * calculation.
		 */
		public int total;
		/**
		 * Marks the newest row of the first batch, which the adapter draws with the selected
		 * image.
		 */
		public boolean isCur;
		/**
		 * Defaults to true; only loadWeekData clears it, for weeks after the current one.
		 */
		public boolean isShow;
		
		public StepsInfo(String date, int count, int total)
		{
			this.date = date;
			this.count = count;
			this.total=total;
			this.isCur = false;
			this.isShow = true;
		}
	}
	
}
