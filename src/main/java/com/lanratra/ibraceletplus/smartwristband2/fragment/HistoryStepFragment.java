/*
 * Shows a wearer's step history as a horizontal bar list in day, week or month mode, with a detail
 * area for the bar near the middle of the list. onCreateView runs init to wire views and
 * listeners, then initListData to build an empty list and adapter, then setBarGraph to load a
 * batch and focus the current period. The load methods read aggregated step counts through
 * IBraceletplusSQLiteHelper and prepend them, oldest first, into the items list that DataAdapter
 * draws. updatePosData turns one list position back into a date, fills the labels and, in day
 * mode, starts ShowDetailedData for an hourly histogram. Scrolling, the mode radio group and the
 * histogram's sliding callback all drive these same methods through the shared fields items,
 * typedata and mAdapter.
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

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import me.imid.view.StepHistogramView;

@SuppressLint({"SimpleDateFormat","ClickableViewAccessibility"})
public class HistoryStepFragment extends Fragment implements View.OnClickListener{ 
	// Backing list shared with mAdapter, ordered oldest to newest; loads insert older entries at
	// index 0, so existing positions shift right by the number added.
	List<StepsInfo> items = null;

	// Selection index kept in step with prepends: addCount - 1 after the first batch, then
	// increased by each later batch's addCount.
	protected int mPosition =1;
	// True until the first batch after initListData has been loaded; it decides whether mPosition
	// is reset or advanced.
	private boolean bFirstLoad = true;

	private DataAdapter mAdapter = null;

	private HListView listView;
	
	private TextView  tvTotalSteps;
	
	private TextView  tvDate, tvDateboot;
	private TextView  tvStep,tvStep_touch;
	private TextView  tvDistance, tvDistance_touch;
	private TextView  tvCalorie, tvCalorie_touch;
	private TextView  tvDistanceUnit;
	private StepHistogramView step_history_layout;
	
	private RadioGroup radio_button;
	
	// Bars per screen width in day mode; DataAdapter divides the parent width by this to size each
	// cell.
	private int countPerPageByDay = 7;
	
	// Display mode: 0 = day, 1 = week, 2 = month. It selects the loader in setBarGraph, the date
	// math in updatePosData and the goal scaling in DataAdapter.getView.
	private int typedata = 0;
	
	// Left and right margin in pixels around each bar; the radio listener passes marginByWeek for
	// day mode, marginByMonth for week mode and marginByYear for month mode.
	private int marginByWeek = 25;
	private int marginByMonth = 25;
	private int marginByYear = 10;
	
	private int countPerPageByWeek = 7;
	private int countPerPageByMonth = 12;
	
	// Batch size for day and month loads: 30 days or 30 months per call.
	private int countPerLoad = 30;
	// Raised to the largest single step count met while loading day, week or month data.
	private int maxdaypoint = 5000;
	private int maxweekpoint = 10000;
	
	private int maxmonthpoint = 10000;
	
	// Number of weeks one week load reaches back.
	private int countWeekPerLoad = 30;
	
	private String uid ="";
	private String macid ="";
	
	private MainHistoryActivity mainHistoryActivity;
	protected String curDate;
	protected int dataPosition;
	
	// Index of the middle visible row, recomputed in onScroll.
	private int listPosition =0;
	 
	// 4 when the leftmost child is more than half on screen, otherwise 3; used to offset
	// listPosition when scrolling stops.
	private int  listPos=3;
	// Earliest date the loaders reach back to; a batch that would start before it is shortened.
	private Date baseDay ;
	private Date firstDayOfBaseWeek;
	// Daily step goal read from stored settings; DataAdapter scales it by 7 or 30 for week and
	// month bars.
	private Integer stepGoal;
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.step_history, container, false);
		mainHistoryActivity=(MainHistoryActivity) getActivity();
		// User id and the device address below scope every history query to one user and one band.
		uid = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");
		BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
		if (null != bleDeviceItem.getBleDeviceAddress()) {
			// Colons are stripped, so an address like AA:BB:CC becomes AABBCC for the query key.
			macid=bleDeviceItem.getBleDeviceAddress().replaceAll(":", "");
		}
		// Order matters: init must bind listView before initListData attaches an adapter, and
		// setBarGraph needs both the adapter and the empty items list.
		init(view);
		// 加载第一页数据
		initListData();
        setBarGraph(true,false);
		return view;
	}
	@SuppressLint("SimpleDateFormat")
	private void init(View view)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			// Parsing a constant date; if it ever failed, baseDay would stay null and every
			// loader's comparison against it would throw.
			baseDay = sdf.parse("2015-01-01");
			firstDayOfBaseWeek = DateUtil.getFirstOFWeek(baseDay);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		tvDate = (TextView) view.findViewById(R.id.tvDate);
		tvDateboot = (TextView) view.findViewById(R.id.tvDateboot);
		tvTotalSteps = (TextView) view.findViewById(R.id.tvTotalSteps);
		tvStep = (TextView) view.findViewById(R.id.tvStep);
		tvDistance = (TextView) view.findViewById(R.id.tvDistance);
		tvCalorie = (TextView) view.findViewById(R.id.tvCalorie);
		tvDistanceUnit = (TextView) view.findViewById(R.id.tvDistanceUnit);
		listView = (HListView) view.findViewById(R.id.hListView);
		tvStep_touch= (TextView) view.findViewById(R.id.tvStep_touch);
		tvDistance_touch= (TextView) view.findViewById(R.id.tvDistance_touch);
		tvCalorie_touch= (TextView) view.findViewById(R.id.tvCalorie_touch);
		String DistanceUnit = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "DistanceUnit", "0");
		String tmpDistanceUnit = "";
		// Stored setting 0 shows kilometres and 1 shows miles; any other number leaves the unit
		// label empty, and a non-numeric value makes Integer.valueOf throw NumberFormatException.
		switch (Integer.valueOf(DistanceUnit)) {
		case 0:
			tmpDistanceUnit = getResources().getString(R.string.distance_unit_km);
			break;
		case 1:
			tmpDistanceUnit = getResources().getString(R.string.distance_unit_mile);
			break;
		default:
			break;
		}
		tvDistanceUnit.setText(tmpDistanceUnit);

		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) listView.getLayoutParams();
		// Scroll handling has two parts: onScroll tracks which row is centred, and
		// onScrollStateChanged acts only once the list comes to rest.
		listView.setOnScrollListener(new AbsHListView.OnScrollListener(){
			@Override
			public void onScrollStateChanged(AbsHListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE){
					// Reaching the leftmost row loads the next older batch; setBarGraph then keeps
					// the same rows in view by adding the new count to the last visible position.
					if(listView.getFirstVisiblePosition()<1)
					{
						 setBarGraph(true,false);
					}else
					{
						// With listPosition 13: listPos 3 shows row 13 and selects 10, while
						// listPos 4 shows row 12 and selects 9, snapping so whole bars line up.
						updatePosData(listPosition+(3-listPos));
						listView.setSelection(listPosition-listPos); 
					} 
				}
			}

			@Override
			public void onScroll(AbsHListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if(items==null){
					return;
				}
				// Middle row from the visible range, for example 7 visible starting at 10 gives 7
				// / 2 + 10 = 13.
				listPosition=(visibleItemCount)/2+firstVisibleItem ;
				int leftIndex = view.getChildAt(0).getLeft(); 
				int rightIndex = view.getChildAt(0).getRight(); 
				// right > -left means the first child's visible part is wider than its hidden
				// part, that is, more than half of it is on screen.
				if(rightIndex-0>0-leftIndex)
				{
					
					listPos=4;
				}else{
					
					listPos=3;
				}

			}
		});
		
		this.radio_button = (RadioGroup) view.findViewById(R.id.radio_group_exercise_trend);
		final RadioButton exercise_trend_day = (RadioButton) view.findViewById(R.id.exercise_trend_day);
		final RadioButton exercise_trend_week = (RadioButton) view.findViewById(R.id.exercise_trend_week);
		final RadioButton exercise_trend_month = (RadioButton) view.findViewById(R.id.exercise_trend_month);
		// Switching mode recolours the three buttons, sets typedata, and then rebuilds the list
		// from scratch for the new mode.
		this.radio_button.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
					switch (checkedId) {
					case  R.id.exercise_trend_day:
						exercise_trend_day.setTextColor(getResources().getColor(R.color.white));
						exercise_trend_week.setTextColor(getResources().getColor(R.color.main_gray_text));
						exercise_trend_month.setTextColor(getResources().getColor(R.color.main_gray_text));
						typedata=0;
						mAdapter.setGoal(stepGoal);
						mAdapter.setCountPerPage(countPerPageByDay);
						mAdapter.setMargin(marginByWeek);
						break;
					case   R.id.exercise_trend_week:
						exercise_trend_day.setTextColor(getResources().getColor(R.color.main_gray_text));
						exercise_trend_week.setTextColor(getResources().getColor(R.color.white));
						exercise_trend_month.setTextColor(getResources().getColor(R.color.main_gray_text));
						typedata=1;
						mAdapter.setGoal(stepGoal);
						mAdapter.setCountPerPage(countPerPageByWeek);
						mAdapter.setMargin(marginByMonth);
						break;
					case  R.id.exercise_trend_month:
						exercise_trend_day.setTextColor(getResources().getColor(R.color.main_gray_text));
						exercise_trend_week.setTextColor(getResources().getColor(R.color.main_gray_text));
						exercise_trend_month.setTextColor(getResources().getColor(R.color.white));
						typedata=2;
						mAdapter.setGoal(stepGoal*30);
						mAdapter.setCountPerPage(countPerPageByMonth);
						mAdapter.setMargin(marginByYear);
						break;			
					default:
						break;
					}
					// A fresh list and adapter are built, a new batch is loaded with isReverse
					// true so the focus jumps to the newest entry, and then the slot three before
					// the end is shown again; that slot is the current day, week or month, because
					// each loader starts three periods ahead.
					initListData();
			        setBarGraph(true,true);
					updatePosData(items.size()-1-3);
			}
		});
		step_history_layout=(StepHistogramView) view.findViewById(R.id.step_history_layout);
		// Down and move pass the finger's x position to the histogram, and up passes -1 to clear
		// it; returning true consumes every event, and the redraw makes the view report the
		// touched bar through the sliding listener.
		step_history_layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				float x = event.getX();
				switch (event.getAction()) {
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
		// A pos other than -1 means a bar is touched, so the normal labels are swapped for the
		// touch labels filled from that bar's value; -1 swaps them back.
		step_history_layout.setOnSlidingListener(new StepHistogramView.OnSlidingListener() {
			@Override
			public void SlidingDisOver(float pro, int pos, int color,
					int currentprogresscolor) {
				if (pos != -1) {
					tvStep.setVisibility(View.GONE);
					tvDistance.setVisibility(View.GONE);
					tvCalorie.setVisibility(View.GONE);
					tvStep_touch.setVisibility(View.VISIBLE);
					tvDistance_touch.setVisibility(View.VISIBLE);
					tvCalorie_touch.setVisibility(View.VISIBLE);
					DecimalFormat mNumberFormat = new DecimalFormat(",##0");
					mNumberFormat.applyPattern(",##0");
					// pro is the touched bar's step value, truncated to an int and shown with
					// grouping, for example 12345.7 becomes 12,345.
					tvStep_touch.setText(mNumberFormat.format((int)pro));
						
						// calc distance, calories
					float currentDistance = 0f;
					float currentCalorie = 0f;
					int currentStep = (int)pro;
					currentDistance = BleFragmentActivity.calcDistance(currentStep);
					currentCalorie = BleFragmentActivity.calcCalorie2(currentStep) / 1000f;
					String distanceUnit = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "DistanceUnit", "0");
					String distanceStr = "";
					switch (Integer.valueOf(distanceUnit)) {
					case 0:
						// Both unit settings divide the calculated distance by 1000 and truncate
						// it to two decimals, so 1234.56 becomes 1.23; any other setting leaves
						// the text empty.
						double dCurrentDistance = (double) currentDistance/1000;
						BigDecimal bd = new BigDecimal(dCurrentDistance);
						bd = bd.setScale(2, BigDecimal.ROUND_DOWN);
						distanceStr = String.valueOf(bd.doubleValue());
						break;
					case 1:
						double dCurrentDistance2 = (double) currentDistance/1000;
						BigDecimal bd2 = new BigDecimal(dCurrentDistance2);
						bd2 = bd2.setScale(2, BigDecimal.ROUND_DOWN);
						distanceStr = String.valueOf(bd2.doubleValue());
						break;
					default:
						break;
					}
					tvDistance_touch.setText(distanceStr);
						
					mNumberFormat.applyPattern(",##0.00");
					// calcCalorie2's result is divided by 1000 and shown with two decimals plus
					// the calorie unit string.
					tvCalorie_touch.setText(mNumberFormat.format(currentCalorie)+ getResources().getString(R.string.calorie_unit));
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
	// Resets paging state and swaps in a new, empty list and a day-configured adapter; after this
	// the next load counts as the first batch.
	protected void initListData(){
		if(items!=null){
			 items.clear();
		}	
		mPosition=1;
        bFirstLoad=true;
        
        items = new ArrayList<StepsInfo>();
        // Falls back to a goal of 4000 steps when none is stored; a non-numeric stored value would
        // make Integer.valueOf throw.
        stepGoal = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(MainActivity.iBraceletplusHelper, "goal_step", String.valueOf(4000)));
        mAdapter = new DataAdapter(mainHistoryActivity, R.layout.step_item, items, stepGoal,countPerPageByDay, marginByWeek);
        listView.setHeaderDividersEnabled(true);
        listView.setFooterDividersEnabled(true);
        listView.setAdapter(mAdapter);
	}
	// Loads one batch for the current mode when loaddata is true, then refreshes the list and the
	// detail labels. It returns the number of entries prepended, or 0 when nothing was loaded.
	private int setBarGraph(boolean loaddata,boolean isReverse) {
		int addCount =0;
		switch (typedata) {
		case 0:
			if(loaddata){
				addCount = loadDayData();
			}
			break;
		case 1:
			if(loaddata){
				addCount =loadWeekData();
			}
			break;
		case 2:
			if(loaddata){
				addCount = loadMonthData();
			}
			break;	
		}	
		// The last visible position before the refresh is moved by addCount, because the prepended
		// rows push the same bar right by that many places.
		dataPosition = listView.getLastVisiblePosition();
		if(isReverse){
			dataPosition = -1;
		}
		// When reversing, or when the list reports no visible row (-1), the focus goes to the
		// newest entry; with 33 items that is 32, so selection starts at 26 and the detail shows
		// row 29.
		if(dataPosition==-1){
			dataPosition = items.size()-1;
		}else{
			dataPosition = dataPosition+addCount;
		}
		
		mAdapter.notifyDataSetChanged();
		// The list is selected six rows before the focus and the detail shows three rows before
		// it, matching the three future slots every loader adds at the newest end.
		listView.setSelection(dataPosition-6);
		updatePosData(dataPosition-3);//更新数据
		return addCount;
	}
	// Fills the date, step, distance, calorie and total labels for one list position; positions
	// outside 0..items.size()-1 are ignored.
	protected void updatePosData(int position){
		if(position>=items.size()||position<0){
			return;
		}
		// item count
		StepsInfo itemInfo = items.get(position);
		int currentStep = itemInfo.count;
		DecimalFormat mNumberFormat2 = new DecimalFormat(",##0");
		mNumberFormat2.applyPattern(",##0");
		tvStep.setText(mNumberFormat2.format(currentStep));
		// The selected count and, below, the formatted period are also written to static fields on
		// MainHistoryActivity.
		MainHistoryActivity.steps = itemInfo.count;
		// calc distance, calories
		float currentDistance = 0f;
		float currentCalorie = 0f;
		
		currentDistance = BleFragmentActivity.calcDistance(currentStep);
		currentCalorie = BleFragmentActivity.calcCalorie2(currentStep) / 1000f;
		
		String distanceUnit = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "DistanceUnit", "0");
		String distanceStr = "";
		switch (Integer.valueOf(distanceUnit)) {
		case 0:
			double dCurrentDistance = (double) currentDistance/1000;
			BigDecimal bd = new BigDecimal(dCurrentDistance);
			bd = bd.setScale(2, BigDecimal.ROUND_DOWN);
			distanceStr = String.valueOf(bd.doubleValue());
			break;
		case 1:
			double dCurrentDistance2 = (double) currentDistance/1000;
			BigDecimal bd2 = new BigDecimal(dCurrentDistance2);
			bd2 = bd2.setScale(2, BigDecimal.ROUND_DOWN);
			distanceStr = String.valueOf(bd2.doubleValue());
			break;
		default:
			break;
		}
		tvDistance.setText(distanceStr);
		mNumberFormat2.applyPattern(",##0.00");
		tvCalorie.setText(mNumberFormat2.format(currentCalorie)+ getResources().getString(R.string.calorie_unit));
		
		mNumberFormat2.applyPattern(",##0");
		
		int count_per_page=countPerPageByDay;
		switch (typedata) {
		case 0:
			count_per_page=countPerPageByDay;
			// The newest entry is today + 3, so position p maps to today - (size - p - 1) + 3
			// days; p = size - 4 gives today.
			Date curDay = DateUtil.dateAddDay(new Date(), 0-(items.size()-position-1)+3);
			DateUtil.dateAddDay(new Date(), 0-(items.size()-position-1)-(countPerPageByDay-1));
			SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(getResources().getString(R.string.time_format), Locale.getDefault());
			tvDate.setText(mSimpleDateFormat.format(curDay));
			tvDateboot.setText(mSimpleDateFormat.format(curDay));
			MainHistoryActivity.recordTime = mSimpleDateFormat.format(curDay);
			step_history_layout.setVisibility(View.VISIBLE);
			ShowDetailedData(curDay);
			break;
		case 1:
			count_per_page=countPerPageByWeek;
			// Same mapping counted in weeks: 7 days per position with a 21-day lead, so p = size -
			// 4 is the current week.
			Date curWeek = DateUtil.dateAddDay(new Date(), 0-(items.size()-position-1)*7+21);
			DateUtil.dateAddDay(new Date(),  (0-(items.size()-position-1)-(countPerPageByWeek-1)  )*7);
			int yearWeek = DateUtil.getYearWeek(curWeek);
			int year = DateUtil.getYear(curWeek);
			// For week 1 the year comes from the date DateUtil.getLastWeekday returns, and for
			// weeks 50 and above from the week's first day, so weeks near the turn of the year are
			// paired with the year the code picks here rather than the raw year of curWeek.
			if(yearWeek == 1) {
				Date lastWeek = DateUtil.getLastWeekday(curWeek);
				year = DateUtil.getYear(lastWeek);
			}else if(yearWeek>=50){
				Date lastWeek = DateUtil.getFirstOFWeek(curWeek);
				year = DateUtil.getYear(lastWeek);
			}
			step_history_layout.setVisibility(View.GONE);
			// The label covers the first day of the week through six days later.
			Date curWeekdate=DateUtil.getFirstOFWeek(curWeek);
			SimpleDateFormat sdf = new SimpleDateFormat(getResources().getString(R.string.time_format_week), Locale.getDefault());
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(curWeekdate);
			calendar.add(Calendar.DAY_OF_YEAR, 6);
			tvDate.setText(sdf.format(curWeekdate)+"~"+sdf.format(calendar.getTime()));
			tvDateboot.setText(sdf.format(curWeekdate)+"~"+sdf.format(calendar.getTime()));
			MainHistoryActivity.recordTime = year +getResources().getString(R.string.setting_user_info_birthday_tip2)+sdf.format(curWeekdate)+"~"+sdf.format(calendar.getTime());
			break;
		case 2:
			count_per_page=countPerPageByMonth;
			// Month positions use the same three-slot lead counted in months.
			Date  curDate = DateUtil.dateAddMonth(new Date(), 0-(items.size()-position-1)+3);
			
			DateUtil.dateAddMonth(new Date(), 0-(items.size()-position-1)-(countPerPageByMonth-1));
			SimpleDateFormat msdf = new SimpleDateFormat(getResources().getString(R.string.time_format_month), Locale.getDefault());
			tvDate.setText(msdf.format(curDate));
			tvDateboot.setText(msdf.format(curDate));
			MainHistoryActivity.recordTime = msdf.format(curDate);
			step_history_layout.setVisibility(View.GONE);
			break;
		}
		// The total label shows the selected entry's own count, the same figure as tvStep.
		int total = 0+items.get(position).count;
		tvTotalSteps.setText(mNumberFormat2.format(total)+ " " + getResources().getString(R.string.step_unit));
	}
	  // Created lazily on the first ShowDetailedData call, which comes from updatePosData on the
	  // UI thread, so posted work runs there.
	  private Handler mhandle;
	  // Queries the hourly step table for one day on a worker thread and hands a 24-slot array to
	  // the histogram on the UI thread.
	  private  void ShowDetailedData(final Date date){
		if (mhandle == null) mhandle = new Handler();
		final String QueryDate = new SimpleDateFormat("yyyy-MM-dd").format(date);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String[] times = new String[25];
				for(int j = 0;j<25;j++){
					if(j<10){
						times[j] ="0"+j+":00";
					}else {
						times[j] =j+":00";	
					}
				}
				// One slot per hour, starting at zero, so hours with no stored row draw as empty
				// bars.
				final float[] progress = new float[24];
				for (int i=0; i<progress.length; i++)	progress[i] = 0;
				//获取查询时间
				SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd");
				ParsePosition pos = new ParsePosition(0);
				Date date2 = sdf.parse(QueryDate, pos);
				// The upper bound is the query day plus 24 hours, giving a range from the query
				// day to the next day.
				Date _date2 = new Date(date2.getTime()+1000*60*60*24);
				String QueryDate2 = new SimpleDateFormat("yyyy-MM-dd").format(_date2);
				HashMap<String, SportHistoryItem> alHistoryItem = IBraceletplusSQLiteHelper.getSportHistory(BleFragmentActivity.iBraceletplusHelper, "sport_history_statistic_hour",
						uid, macid, 0, QueryDate, QueryDate2).getAlHistoryItem();
				Set<Map.Entry<String, SportHistoryItem>> entrySet = alHistoryItem.entrySet();
				Iterator<Map.Entry<String, SportHistoryItem>> it = entrySet.iterator();
				while (it.hasNext()) {
					Map.Entry<String, SportHistoryItem> entry = it.next();
					String key = entry.getKey();
					SportHistoryItem sportHistoryItem = entry.getValue();
					int step = sportHistoryItem.getStep();
					String[] key3 = key.split(" ");
					// Each hourly key is split on a space, and its second token is parsed as the
					// hour index into progress.
					int time = Integer.valueOf(key3[1]);
					progress[time]=step;
				}
				// Scans the hourly values from index 1 upward for the largest; the histogram
				// receives that value as its scale.
				float maxStep = 0;//最大的步数 
				for (int i=1; i<progress.length; i++) {
					if (progress[i] <= maxStep) continue;
					maxStep = progress[i];
				}
                final float maxProgress = maxStep;
                // View updates must run on the UI thread, so the result is posted back through
                // mhandle.
                mhandle.post(new Runnable() {
					@Override
					public void run() {					
						step_history_layout.start(progress, maxProgress, 1,R.color.StepHistogramView, null, null);
					}
				});
			}
		}).start();
		
	}
	// Loads up to countPerLoad days older than what items already holds, prepends them, and
	// returns how many were added.
	private int loadDayData(){
		// With an empty list this starts at today + 3, giving three future slots; with 33 items it
		// starts 30 days back, just before the oldest loaded day.
		Date curDate = DateUtil.dateAddDay(new Date(), 0-(items.size()-3));
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		ParsePosition pos = new ParsePosition(0);
		String endDateString = sdf.format(curDate);
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(curDate);
		calendar.add(Calendar.DATE, 0-countPerLoad);//向前推countPerLoad天
		Date startDate =calendar.getTime();
		int appendCount = 0;
		// If the 30-day window starts before baseDay, the overshoot in whole days minus 1 is
		// removed from the batch: a 10-day overshoot gives appendCount 9 and addCount 21.
		if(baseDay.getTime()>startDate.getTime()){
			appendCount =(int) ((baseDay.getTime()-startDate.getTime())/(1000*60*60*24))-1;
			calendar.add(Calendar.DATE , appendCount);
		}
		int addCount=countPerLoad-appendCount;
		String startDateStr = sdf.format(startDate);
		HashMap<String, SportHistoryItem> alHistoryItem = IBraceletplusSQLiteHelper.getSportHistory(MainHistoryActivity.iBraceletplusHelper, "sport_history_statistic_day", uid, macid, 0, startDateStr, endDateString).getAlHistoryItem();
		// Walks backward one day per pass, inserting at index 0 so the list stays oldest-first;
		// days with no stored row get a zero entry.
		for (int i=0;i<addCount;i++){
			String valueFormatted = DateUtil.toDateYYYYMMDD(curDate);
			if (!alHistoryItem.containsKey(valueFormatted)) {
				StepsInfo tmp = new StepsInfo(valueFormatted,0);
				// The very first entry, the newest day of an empty list, is marked current and its
				// date is kept in curDate.
				if(items.size()==0){
					this.curDate=valueFormatted;
					tmp.isCur = true;
				}
				items.add(0,tmp);
			}else{
				int iSteps = alHistoryItem.get(valueFormatted).getStep();
				if (iSteps>maxdaypoint){
					maxdaypoint = iSteps;
				}
				StepsInfo tmp =new StepsInfo(valueFormatted, iSteps);
				if(items.size()==0){
					this.curDate=valueFormatted;
					tmp.isCur = true;
				}
				items.add(0,tmp);
			}		
			curDate = DateUtil.dateAddDay(curDate, -1);
		}
		mAdapter.notifyDataSetChanged();
		// After prepending, the selection is moved by the same count so the view does not jump.
		if (bFirstLoad){
			mPosition = addCount-1;
			bFirstLoad = false;
			listView.setSelection(mPosition); 
		}
		else{
			mPosition += addCount;
			listView.setSelection(mPosition); 
		}
		return addCount;
	}
	// Loads about countWeekPerLoad weeks older than the current list by walking single days and
	// summing them into per-week entries keyed by week number, then prepends the whole group; it
	// returns the number of weeks used for paging.
	private int loadWeekData(){
		// Weeks use the same three-slot lead as days, measured in weeks: items.size()*7-21 days
		// back, so an empty list starts 21 days ahead, moved to the last day of that week.
		Date curDate = DateUtil.dateAddDay(DateUtil.getFirstOFWeek(DateUtil.dateAddDay(new Date(), 0-(items.size()*7-21))), 6);
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		ParsePosition pos = new ParsePosition(0);
		String endDateString = SysUtils.convertWeekLastDayByDate(curDate, sdf);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(curDate);
		// The query runs from the first day of the week 30 weeks earlier to the last day of
		// curDate's week.
		calendar.add(Calendar.WEEK_OF_YEAR, 0-countWeekPerLoad);//向前推countWeekPerLoad周
		Date startDate =calendar.getTime();
		int appendCount = 0;
		if(baseDay.getTime()>startDate.getTime()){
			// Clipping is measured from the first day of baseDay's week; a 70-day overshoot gives
			// appendCount 69, and 69 / 7 = 9 gives addCount 30 - 9 - 1 = 20.
			appendCount =(int) ((firstDayOfBaseWeek.getTime()-startDate.getTime())/(1000*60*60*24))-1;
			calendar.add(Calendar.DATE , appendCount);
		}
		int addCount=countWeekPerLoad-appendCount/7-1;
		String startDateStr = SysUtils.convertWeekFirstDayByDate(startDate, sdf);
		SysUtils.convertWeekOfYearByDate(startDateStr);
		HashMap<String, SportHistoryItem> alHistoryItem = IBraceletplusSQLiteHelper.getSportHistory(BleFragmentActivity.iBraceletplusHelper, "sport_history_statistic_day", uid, macid, 0, startDateStr, endDateString).getAlHistoryItem();
		
		List<StepsInfo> ltmp = new ArrayList<StepsInfo>();//临时数组
		
		// The current week's last day is the cutoff for marking weeks as future.
		String curWeekSunday = SysUtils.getCurWeekSunday(new Date(),sdf);//当前周的周日
		// Each day resolves to its week number: the first day met for a week creates the entry and
		// later days with data add their steps to it, so ltmp ends up oldest-first.
		for (int i=0;i<addCount*7;i++){
			String valueFormatted = DateUtil.toDateYYYYMMDD(curDate);
			SysUtils.convertWeekOfYearByDate(valueFormatted);
			int yearWeek = DateUtil.getYearWeek(curDate);
			boolean bExist = false;//存在
			if (!alHistoryItem.containsKey(valueFormatted)) {
				StepsInfo tmp = new StepsInfo(yearWeek+"",0);
				for(int j=0;j<ltmp.size();j++){
					if(ltmp.get(j).date.equalsIgnoreCase(yearWeek+"")){
						bExist = true;
						break;
					}
				}
				if(!bExist){
					// checktime is true when the current week's Sunday is earlier than this week's
					// last day, that is, the week lies in the future, so isShow becomes false and
					// the bar is hidden.
					tmp.isShow = !checktime(curWeekSunday, SysUtils.convertWeekLastDayByDate(curDate,sdf), "yyyy-MM-dd");
					ltmp.add(0,tmp);
				}
			}else{
				int iSteps = alHistoryItem.get(valueFormatted).getStep();
				if (iSteps>maxdaypoint){
					maxdaypoint = iSteps;
				}
				StepsInfo tmp =new StepsInfo(yearWeek+"", iSteps);
				int headID =0;
				for(headID=0;headID<ltmp.size();headID++){
					if(ltmp.get(headID).date.equalsIgnoreCase(yearWeek+"")){
						bExist = true;
						break;
					}
				}
				if(!bExist){
					tmp.isShow = !checktime(curWeekSunday, SysUtils.convertWeekLastDayByDate(curDate,sdf), "yyyy-MM-dd");
					ltmp.add(0,tmp);
				}else{
					// headID is still the index where the loop above found the matching week.
					ltmp.get(headID).count = ltmp.get(headID).count+iSteps;
				}
			}		
			curDate = DateUtil.dateAddDay(curDate, -1);
		}
		// On the first load the newest week, the last in ltmp, is marked current.
		if(items.size()==0&&ltmp.size()>0){
			ltmp.get(ltmp.size()-1).isCur = true;
		}
		items.addAll(0, ltmp);
		mAdapter.notifyDataSetChanged();
		if (bFirstLoad){
			mPosition = addCount-1;
			bFirstLoad = false;
			listView.setSelection(mPosition); 
		}
		else{
			mPosition += addCount;
			listView.setSelection(mPosition); 
		}
		return addCount;
	}
	private int loadMonthData(){
		// After the first batch, nothing more is loaded while the list holds fewer than 30
		// entries, and 0 is returned so setBarGraph does not shift the focus.
		if(!bFirstLoad && items.size()<countPerLoad)return 0;
		
		// Months use a three-month lead beyond the current month, like days.
		Date curDate = DateUtil.dateAddMonth(new Date(), 0-(items.size()-3));
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");	
		ParsePosition pos = new ParsePosition(0);		
		String endDateString = sdf.format(curDate);
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(curDate);
		calendar.add(Calendar.MONTH, 0-countPerLoad);//向前推countPerLoad月
		Date startDate =calendar.getTime();
		int appendCount = 0;
		if(baseDay.getTime()>startDate.getTime()){
			Calendar baseCalendar = Calendar.getInstance();
			baseCalendar.setTime(baseDay);
			Calendar startCalendar = Calendar.getInstance();
			startCalendar.setTime(startDate);
			// Months are compared as year * 12 + month; if the window starts 5 months before
			// baseDay's month, appendCount is 4.
			appendCount = (baseCalendar.get(Calendar.YEAR)*12+baseCalendar.get(Calendar.MONTH))-(startCalendar.get(Calendar.YEAR)*12+startCalendar.get(Calendar.MONTH))-1;
			calendar.add(Calendar.MONTH , appendCount);
		}
		// Without clipping this covers 31 months, from curDate back to the start month inclusive.
		int addCount=countPerLoad-appendCount+1;
		String startDateStr = sdf.format(startDate);
		HashMap<String, SportHistoryItem> alHistoryItem = IBraceletplusSQLiteHelper.getSportHistory(BleFragmentActivity.iBraceletplusHelper, "sport_history_statistic_month", uid, macid, 0, startDateStr, endDateString).getAlHistoryItem();
		for (int i=0;i<addCount;i++){
			String valueFormatted = DateUtil.toDateYYYYMM(curDate);
			if (!alHistoryItem.containsKey(valueFormatted)) {
				StepsInfo tmp = new StepsInfo(valueFormatted,0);
				if(items.size()==0){
					tmp.isCur = true;
				}
				items.add(0,tmp);
			}else{
				int iSteps = alHistoryItem.get(valueFormatted).getStep();
				if (iSteps>maxdaypoint){
					maxdaypoint = iSteps;
				}
				StepsInfo tmp =new StepsInfo(valueFormatted, iSteps);
				if(items.size()==0){
					tmp.isCur = true;
				}
				items.add(0,tmp);
			}		
			curDate = DateUtil.dateAddMonth(curDate, -1);
		}
		mAdapter.notifyDataSetChanged();
		if (bFirstLoad){
			mPosition = addCount-1;
			bFirstLoad = false;
			listView.setSelection(mPosition); 
		}
		else{
			mPosition += addCount;
			listView.setSelection(mPosition); 
		}
		return addCount;
	}

	// Draws one bar per StepsInfo, with width set by bars per page and height scaled against a
	// goal that depends on the mode.
	class DataAdapter extends ArrayAdapter<StepsInfo>{

		LayoutInflater mInflater;
		int mResource;
		List<StepsInfo> mItems;
		private int mCountPerPage;
		private int mMargin;
		/**
		 * Stored as mGoal by setGoal; getView overwrites mGoal from mDayGoal before it uses it.
		 */
		private int fixGoal = 30000;
		private int mGoal;
		private int mDayGoal;
		
		public DataAdapter(Context context, int resource, List<StepsInfo> items,int goal,int countPerPage,int margin) {
			super(context, resource, items);
			this.mInflater = LayoutInflater.from(context);
			this.mResource = resource;
			this.mItems = items;
			this.mCountPerPage = countPerPage;
			this.mMargin = margin;
			// mDayGoal keeps the daily goal, and getView multiplies it by 1, 7 or 30 into mGoal
			// before scaling bars, so it must be positive to serve as a divisor.
			this.mDayGoal = goal;
			this.mGoal = goal;
		}
		public void setGoal(int goal){
			mGoal = fixGoal;
		}
		public void setCountPerPage(int countPerPage){
			this.mCountPerPage = countPerPage;
		}
		public void setMargin(int margin){
			this.mMargin = margin;
		}
		/**
		 * StepsInfo does not override hashCode in this file, so ids follow object identity and
		 * stay the same across prepends, which hasStableIds reports.
		 */
		public long getItemId(int position) {
			return ((StepsInfo) getItem(position)).hashCode();
		}

		public boolean hasStableIds() {
			return true;
		}
		/**
		 * The view type count equals bars per page, and types cycle 0 to 2, which stays in range
		 * while the page count is at least 3.
		 */
		public int getViewTypeCount(){
			return mCountPerPage;
		}
		public int getItemViewType(int position){
			return (position%3);
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;	
			int count = 0;
			if (convertView == null) {
				v = mInflater.inflate(mResource, parent, false);				
			}

			final int cnt = mItems.size();
			
			final ImageView ivProgressBg = (ImageView)v.findViewById(R.id.ivProgressBg);
			final ImageView ivPorgress = (ImageView)v.findViewById(R.id.ivProgress);
			final TextView tvDate = (TextView)v.findViewById(R.id.tvDate);
	
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)ivProgressBg.getLayoutParams();
			
			
			int hight = parent.getHeight();
	        int weight = parent.getWidth();
	       
	        // Each cell is 1/count of the parent width; a width of 700 with 7 per page and a
	        // margin of 25 gives a 100 px label and a 50 px bar background.
	        param.width = (weight/this.getViewTypeCount())-2*this.mMargin ;
	        param.leftMargin =mMargin;
	        param.rightMargin = mMargin;
			ivProgressBg.setLayoutParams(param);
			LinearLayout.LayoutParams param_tvDate =(LinearLayout.LayoutParams)tvDate.getLayoutParams();
			param_tvDate.width  = weight/this.getViewTypeCount();
	        tvDate.setLayoutParams(param_tvDate);
			count = mItems.get(position).count;
			
			Date _date = null;
			switch(typedata){
			case 0:
				this.mGoal = this.mDayGoal; 
				String date = mItems.get(position).date;
				// Days after today are drawn in a dimmed colour with the background hidden; those
				// are the future slots the loader adds.
				if(checktime(getCurTime("yyyy-MM-dd"),date,"yyyy-MM-dd")){
					tvDate.setTextColor(getResources().getColor(R.color.white50));
					ivProgressBg.setVisibility(View.INVISIBLE);
				}else{
					tvDate.setTextColor(getResources().getColor(R.color.white));
					ivProgressBg.setVisibility(View.VISIBLE);
				}
				//日期
			    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				ParsePosition pos = new ParsePosition(0);
				SimpleDateFormat sdf_weekday = new SimpleDateFormat("EEE");
				try {
					 _date = sdf.parse(date);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// If the date fails to parse, the raw string is shown instead of the weekday name.
				String dayOfWeek = _date !=null?sdf_weekday.format(_date.getTime()):date;
				tvDate.setText(dayOfWeek);
				tvDate.setPadding(0, 0, 0, 0);
				tvDate.setGravity(Gravity.CENTER);
				tvDate.setVisibility(View.VISIBLE);
				if(mItems.get(position).isCur){
					ivPorgress.setImageResource(R.drawable.step_item_selected_img);
				}else{
					ivPorgress.setImageResource(R.drawable.step_item_unselected_img);
				}
				// Small non-zero counts are raised to a floor (100 per day, 700 per week, 3000 per
				// month) so they still show a visible bar.
				if (count>0&&count<100){count = 100;}
				break;
			case 1:
				// The week bar is scaled against seven times the daily goal.
				this.mGoal = this.mDayGoal*7; 
				String strDateTmp = mItems.get(position).date;
				if(!mItems.get(position).isShow){//不显示
					tvDate.setTextColor(getResources().getColor(R.color.white50));
					ivProgressBg.setVisibility(View.GONE);
				}else{
					tvDate.setTextColor(getResources().getColor(R.color.white));
					ivProgressBg.setVisibility(View.VISIBLE);
				}
				//周
				tvDate.setText(strDateTmp+getResources().getString(R.string.history_week));
				tvDate.setPadding(0, 0, 0, 0);
				tvDate.setGravity(Gravity.CENTER);
				tvDate.setVisibility(View.VISIBLE);
				if(mItems.get(position).isCur){
					ivPorgress.setImageResource(R.drawable.step_item_selected_img);
				}else{
					ivPorgress.setImageResource(R.drawable.step_item_unselected_img);
				}
				if (count>0&&count<700){count = 700;}
				break;
			case 2:
				this.mGoal = this.mDayGoal*30; 
				String strDateTmp2 = mItems.get(position).date;
				// Months after the current month are dimmed, using the same rule as future days.
				if(checktime(getCurTime("yyyy-MM"),strDateTmp2,"yyyy-MM")){
					tvDate.setTextColor(getResources().getColor(R.color.white50));
					ivProgressBg.setVisibility(View.INVISIBLE);
				}else{
					tvDate.setTextColor(getResources().getColor(R.color.white));
					ivProgressBg.setVisibility(View.VISIBLE);
				}
				//月
				 SimpleDateFormat sdfmonth = new SimpleDateFormat("yyyy-MM");
					 
					ParsePosition posmonth = new ParsePosition(0);
					SimpleDateFormat sdf_week = new SimpleDateFormat("MMM");
					Date monthdate = null;
					try {
						monthdate = sdfmonth.parse(strDateTmp2);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					// Shows the abbreviated month name for the entry's year-month.
					tvDate.setText(sdf_week.format(monthdate));
					tvDate.setPadding(0, 0, 0, 0);
					tvDate.setGravity(Gravity.CENTER);
					tvDate.setVisibility(View.VISIBLE);
					if(mItems.get(position).isCur){
						ivPorgress.setImageResource(R.drawable.step_item_selected_img);
					}else{
						ivPorgress.setImageResource(R.drawable.step_item_unselected_img);
					}
					if (count>0&&count<3000){count = 3000;}
				break;
			}
			// set progress height
			final int h_small = MainHistoryActivity.viewHightMin;
			int height2hight  =hight - MainHistoryActivity.paddingTop;
			LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) ivPorgress.getLayoutParams();
			// The count is capped at the goal and scaled to the height available below paddingTop:
			// goal 4000, count 2000 and 300 px give 150 px.
			int gol = count>=mGoal?mGoal:count;
			int h = gol * height2hight /mGoal;
			// cap at the available height; non-zero bars get at least the minimum height
			if (h > height2hight) h = height2hight;
			else if (h < h_small && h > 0)	h = h_small;
			llp.height = h;
			llp.width = MainHistoryActivity.viewHightMin;
			llp.leftMargin= mMargin;
			llp.rightMargin = mMargin;
			ivPorgress.setLayoutParams(llp);

			return v;
		}

	}

	// One bar: date holds yyyy-MM-dd for days, a week number for weeks and yyyy-MM for months;
	// isCur marks the newest entry of the first batch, and isShow is false for future weeks.
	class StepsInfo {
		public StepsInfo(String date, int count) {
			this.date = date;
			this.count = count;
			this.isCur = false;
			this.isShow = true;
		}

		public String date;
		public int count;
		public boolean isCur;
		public boolean isShow;
	};
	// Returns true only when cur is strictly earlier than curBase in the given format; equal or
	// later returns false, and a string that fails to parse leaves its calendar at the time it was
	// created.
	@SuppressLint("SimpleDateFormat")
	private  boolean checktime(String cur, String curBase,String curBaseFormat) {
		boolean Isselected = false;// 选中
		SimpleDateFormat df = new SimpleDateFormat(curBaseFormat);
		// 将字符串形式的时间转化为Date类型的时间
		Calendar c1 = Calendar.getInstance();
		Calendar c2 = Calendar.getInstance();
		try {
			c1.setTime(df.parse(cur));
			c2.setTime(df.parse(curBase));
		} catch (ParseException e) {
			System.err.println("格式不正确");
		}
		int result = c1.compareTo(c2);// 比较两个时间
		if (result == 0) {
			Isselected = false;
		} else if (result < 0) {
			Isselected = true;
		} else {
			System.out.println("c1大于c2");
			Isselected = false;
		}
		return Isselected;
	}
	// Today's date as text in the given pattern, for comparing against item dates in checktime.
	@SuppressLint("SimpleDateFormat")
	private String getCurTime(String format){
		Date curDate = DateUtil.dateAddDay(new Date(), 0);
		SimpleDateFormat mformat = new SimpleDateFormat(format);
		return mformat.format(curDate);
		
	}
	// Required by View.OnClickListener; the body does nothing.
	@Override
	public void onClick(View v) {
	}
}
