/*
 * Shows sleep history as a horizontally scrolling bar list with day, week and month modes, plus
 * totals and a detailed chart for the selected day. In day mode each day's deep, light and awake
 * minutes are built by bucketing raw sport_history points by value. Week and month modes read the
 * daily and monthly statistic tables instead. All three loaders prepend older entries to the
 * shared items list, so the newest entry sits at the end, followed by three future periods.
 * Scrolling and mode changes go through setBarGraph and updatePosData, which refresh labels, the
 * static totals in MainHistoryActivity and, for days, the detailed chart loaded on a worker
 * thread.
 */
package com.lanratra.ibraceletplus.smartwristband2.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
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
import com.lanratra.ibraceletplus.smartwristband2.bean.SleepHistoryItem;
import com.lanratra.ibraceletplus.smartwristband2.bean.SportHistory;
import com.lanratra.ibraceletplus.smartwristband2.bean.SportHistoryItem;
import com.lanratra.ibraceletplus.smartwristband2.main.MainHistoryActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband2.util.DateUtil;
import com.lanratra.ibraceletplus.smartwristband2.util.MatchUtil;
import com.lanratra.ibraceletplus.smartwristband2.util.SysUtils;
import com.lanratra.ibraceletplus.smartwristband2.widget.SleepBarView;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.HListView;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import me.imid.view.RunningTargetProgressBar;

@SuppressLint("SimpleDateFormat")
public class HistorySleepFragment extends Fragment implements View.OnClickListener{

	private TextView tvDate;
	private TextView time_index_text;
	private HListView listView;
	/**
	 * List index set after each load. It is newcount-1 on the first load. Later loads add newcount
	 * to it, because prepending shifts every older index right by that amount.
	 */
	protected int mPosition = 1;
	private RunningTargetProgressBar Progress_deep;
	private RunningTargetProgressBar Progress_light;
	private RunningTargetProgressBar Progress_awake;
	private TextView textview_deep;
	private TextView textview_light;
	private TextView textview_awake;
	private RadioGroup radio_button;
	/**
	 * Created lazily on the first ShowDetailedData call. Handler() binds to the calling thread's
	 * Looper, so runnables posted from the worker thread run on the UI thread that made it.
	 */
	private Handler mhandle;
	/**
	 * Written by the worker thread in ShowDetailedData and then read by the runnable it posts. It
	 * is cleared on the UI thread before each new query starts.
	 */
	private HashMap<String,SportHistoryItem> hmapHistory;

	private SleepBarView sleep_history_view;
	/**
	 * Earliest date the loaders reach. Each loader shrinks its batch so it does not build entries
	 * far before this day.
	 */
	private Date baseDay;//起始基准day  用作周数的确定
	private Date firstDayOfBaseWeek;
	/**
	 * Raw time zone offset in milliseconds, read once in onCreateView. By the Java TimeZone
	 * contract it excludes daylight saving.
	 */
	private int rawOffset; //时差
	private TextView tvTotalSleep;
	private TextView sleepTime;
	private TextView sleepType;
	private TextView tvDeepSleep;
	private TextView tvLightSleep;
	private TextView tvawakeSleep;

	/**
	 * Date label of the first entry created while items is empty, set by the day and month
	 * loaders.
	 */
	protected String curDate;
	/**
	 * Index of the entry used as the right edge of the selection. initListData sets it to -1, and
	 * setBarGraph recomputes it after every load.
	 */
	protected int dataPosition;
	/**
	 * Oldest entry first. The last three entries are future periods (three days, three weeks or
	 * three months ahead), so index size-4 is the current period.
	 */
	List<StepsInfo> items = null;
	private DataAdapter mAdapter;
	private Integer targetGoal ;
	private MainHistoryActivity mainHistoryActivity;

	private String mUid;
	private String mMacid;

	private int typedata=0;  //0 day,1 week,2month
	/**
	 * Batch size for the day and month loaders, before clamping against baseDay.
	 */
	private int countPerLoad=30; //每次加载出数据的个数
	private int countWeekPerLoad=30; //每次加载出数据的个数
	/**
	 * The adapter uses the per-page count both as its view type count and as the divisor of the
	 * list width for each column.
	 */
	private int countPerPageByDay=7; //每屏显示总条数
	private int countPerPageByWeek=7; //每屏显示总条数
	private int countPerPageByMonth=12; //每屏显示总条数
	private int marginByWeek=25;
	private int marginByMonth=25;
	private int marginByYear=10;
	private boolean bFirstLoad=true;//第一次加载(首次加载时列表默认选中到最新的一条)
	private int maxdaypoint=5000,maxweekpoint=10000,maxmonthpoint=10000;

	/**
	 * True when the device version string passes MatchUtil.IsOneMinute. Each point then counts as
	 * 1 minute instead of 10, and the chart is drawn at 1-minute intervals.
	 */
	private boolean isE09_OneMinute = false;
	/**
	 * Index of the middle visible item, recomputed on every onScroll.
	 */
	private int listPosition = 0;
	/**
	 * Either 3 or 4, depending on how much of the first visible child is on screen. It shifts the
	 * snap and selection index when scrolling stops.
	 */
	private int listPos = 3;

	/**
	 * Reads the user id and the MAC address with colons stripped; the same colon-free form is
	 * rebuilt in ShowDetailedData and loadSleepData. It then builds the views, the empty list and
	 * the first batch, in that order.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.sleep_history, container, false);

		mainHistoryActivity = (MainHistoryActivity) getActivity();
		mUid  = IBraceletplusSQLiteHelper.getRunningData(MainHistoryActivity.iBraceletplusHelper, "userid", "");
		mMacid = "";
		BleDeviceItem bleDeviceInfo = IBraceletplusSQLiteHelper.getBleDeviceInfo(MainHistoryActivity.iBraceletplusHelper);
		if(bleDeviceInfo.getBleDeviceAddress()!=null){
			mMacid = bleDeviceInfo.getBleDeviceAddress().replaceAll(":","");
		}

		Calendar calendar = Calendar.getInstance();
		TimeZone tz = calendar.getTimeZone();
		rawOffset = tz.getRawOffset();  //单位为milliseconds

		// 判断打点粒度是否为1分钟
		String versionStr = SysUtils.hexStr2Str(MainActivity.getdeviceVersion());
		// Only version strings exactly as long as the literal are passed to MatchUtil. Any other
		// length leaves isE09_OneMinute false.
		if (versionStr.length() == "JJT_E09_V001".length()) {
			if (MatchUtil.IsOneMinute(versionStr)) {
				isE09_OneMinute = true;
			}
		}

		// init must run first, because initListData attaches the adapter to the listView it finds.
		// setBarGraph needs both the adapter and the items list.
		init(contentView);

		initListData();

		setBarGraph(true,false);

		return contentView;
	}

	/**
	 * Parses the fixed base day, finds the views and wires the touch, sliding, scroll and mode
	 * listeners.
	 */
	private void init(View contentView) {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			baseDay=sdf.parse("2015-01-01");
			// First day of baseDay's week as DateUtil defines it. loadWeekData measures its clamp
			// against this day.
			firstDayOfBaseWeek=DateUtil.getFirstOFWeek(baseDay);//基准week的第一天
		} catch (ParseException e) {
			e.printStackTrace();
		}

		tvDate = (TextView) contentView.findViewById(R.id.tvDate);
		time_index_text = (TextView) contentView.findViewById(R.id.time_index_text);
		tvTotalSleep = (TextView) contentView.findViewById(R.id.tvTotalSleep);
		listView = (HListView) contentView.findViewById(R.id.hListView);
		Progress_deep = (RunningTargetProgressBar)contentView.findViewById(R.id.Progress_deep);
		Progress_light = (RunningTargetProgressBar)contentView.findViewById(R.id.Progress_light);
		Progress_awake = (RunningTargetProgressBar)contentView.findViewById(R.id.Progress_awake);
		textview_deep = (TextView)contentView.findViewById(R.id.textview_deep);
		textview_light = (TextView)contentView.findViewById(R.id.textview_light);
		textview_awake=(TextView)contentView.findViewById(R.id.textview_awake);
		sleep_history_view=(SleepBarView)contentView.findViewById(R.id.sleep_history_view);
		sleepTime=(TextView)contentView.findViewById(R.id.sleepTime);
		sleepType=(TextView)contentView.findViewById(R.id.sleepType);

		// Feeds the finger's x position to the chart and redraws on every event.
		sleep_history_view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				float touchPosX = event.getX();
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					sleep_history_view.setTouchPos(touchPosX);
					break;
				case MotionEvent.ACTION_MOVE:
					sleep_history_view.setTouchPos(touchPosX);
					break;
				case MotionEvent.ACTION_UP:
					// Release passes -1 instead of a coordinate.
					sleep_history_view.setTouchPos(-1.0F);
					break;
				}
				sleep_history_view.invalidate();
				// Returning true consumes ACTION_DOWN, which Android requires for the later MOVE
				// and UP events of the gesture to reach this listener.
				return true;
			}
		});

		// Maps the chart's segment code to a label: 0 deep, 10 light, 30 awake. Any other code
		// only updates the time range.
		sleep_history_view.setOnSlidingListener(new SleepBarView.OnSlidingListener() {
			@Override
			public void SlidingDisOver(String startTime, String endtime, int index) {
				sleepTime.setText(startTime+"~"+endtime);
				switch (index) {
				case 0:
					sleepType.setText(getResources().getString(R.string.sleep_deep));
					break;
				case 10:
					sleepType.setText(getResources().getString(R.string.sleep_light));
					break;
				// Code -1 clears both the time range and the type label.
				case -1:
					sleepTime.setText("");
					sleepType.setText("");
					break;
				case 30:
					sleepType.setText(getResources().getString(R.string.sleep_awake));
					break;
				default:
					break;
				}
			}
		});

		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)listView.getLayoutParams();

		listView.setOnScrollListener(new AbsHListView.OnScrollListener() {

			@Override public void onScrollStateChanged(AbsHListView view, int scrollState) {
				// Work happens only once scrolling stops, so the selection snaps once per fling.
				if(scrollState==AbsHListView.OnScrollListener.SCROLL_STATE_IDLE){
					int firstVisibleItem = listView.getFirstVisiblePosition();
					Log.i("hlist",  String.format("pos : %1$04d at total %2$04d data : %3$05d", mPosition, items.size(), items.get(dataPosition).deep + items.get(dataPosition).light));

					// A first visible index below 1 means the list reached its oldest entry.
					// Another older batch is loaded, and it keeps the current selection because
					// bNoSelect is false.
					if(firstVisibleItem<1){
						setBarGraph(true,false);
					}else{
						// Example: first visible 10 with 7 visible gives listPosition 13. With
						// listPos 3 the details show entry 13 and the list snaps to 10; with
						// listPos 4 they show entry 12 and the list snaps to 9.
						updatePosData(listPosition + 3-listPos);
						listView.setSelection(listPosition - listPos);
						switch(typedata)
						{
						case 0:
							//加载睡眠分布的详细数据
							loadSleepData(items.get(listView.getLastVisiblePosition() - 3).date);
							break;
						default:
							break;
						}
					}
				}
			}
			@Override public void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				if(items == null) return;

				// Index of the middle of the visible window, e.g. 10 + 7/2 = 13.
				listPosition = firstVisibleItem + visibleItemCount / 2;

				// A right edge greater than the hidden width means more than half of the first
				// child is visible. That case uses 4, so the snap moves one further left.
				if((view.getChildAt(0).getRight()-0) > (0-view.getChildAt(0).getLeft())){
					listPos = 4;//右边的多
				}else{
					listPos = 3;
				}

			}
		});

		radio_button=(RadioGroup)contentView.findViewById(R.id.radio_group_exercise_trend);

		final RadioButton exercise_trend_day=(RadioButton)contentView.findViewById(R.id.exercise_trend_day);
		final RadioButton exercise_trend_week=(RadioButton)contentView.findViewById(R.id.exercise_trend_week);
		final RadioButton exercise_trend_month=(RadioButton)contentView.findViewById(R.id.exercise_trend_month);

		// Switching mode recolors the three buttons, sets typedata and adjusts the current
		// adapter, then rebuilds everything for the new mode.
		radio_button.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.exercise_trend_day:
					exercise_trend_day.setTextColor(getResources().getColor(R.color.white));
					exercise_trend_week.setTextColor(getResources().getColor(R.color.main_gray_text));
					exercise_trend_month.setTextColor(getResources().getColor(R.color.main_gray_text));
					typedata = 0;
					mAdapter.setGoal(targetGoal);
					mAdapter.setCountPerPage(countPerPageByDay);
					mAdapter.setMargin(marginByWeek);
					break;
				case R.id.exercise_trend_week:
					exercise_trend_day.setTextColor(getResources().getColor(R.color.main_gray_text));
					exercise_trend_week.setTextColor(getResources().getColor(R.color.white));
					exercise_trend_month.setTextColor(getResources().getColor(R.color.main_gray_text));
					typedata = 1;
					mAdapter.setGoal(targetGoal);
					mAdapter.setCountPerPage(countPerPageByWeek);
					mAdapter.setMargin(marginByMonth);
					break;
				case R.id.exercise_trend_month:
					exercise_trend_day.setTextColor(getResources().getColor(R.color.main_gray_text));
					exercise_trend_week.setTextColor(getResources().getColor(R.color.main_gray_text));
					exercise_trend_month.setTextColor(getResources().getColor(R.color.white));
					typedata = 2;
					mAdapter.setGoal(targetGoal*30);
					mAdapter.setCountPerPage(countPerPageByMonth);
					mAdapter.setMargin(marginByYear);
					break;
				default:
					break;
				}

				// Replaces both the list and the adapter, so the new mode starts from an empty
				// list.
				initListData();

				// bNoSelect true forces the selection to the newest entry instead of the last
				// visible one.
				setBarGraph(true,true);

				// size-1-3 skips the three future entries, so the totals show the current day,
				// week or month.
				updatePosData(items.size() - 1 - 3);

			}
		});

	}

		/**
		 * Shows totals and date labels for entry i and copies them into MainHistoryActivity's
		 * static fields. Indexes outside the list are ignored. The date is recomputed from i's
		 * distance to the end of the list rather than read from the entry.
		 */
		@SuppressLint("SimpleDateFormat")
		protected void updatePosData(int i) {
			if(i >= items.size() || i < 0) return;
			StepsInfo info = items.get(i);

			// An entry with no minutes in any field resets the statics and shows zero hours and
			// zero minutes.
			if(info.deep + info.awake + info.extremelylight + info.light == 0){
				MainHistoryActivity.deepSleeps = 0;
				MainHistoryActivity.lightSleeps = 0;
				MainHistoryActivity.awakeSleeps = 0;

				textview_deep.setText(String.format(getResources().getString(R.string.sleep_activity_fmt2), 0, 0));
				textview_light.setText(String.format(getResources().getString(R.string.sleep_activity_fmt2), 0, 0));
				textview_awake.setText(String.format(getResources().getString(R.string.sleep_activity_fmt2), 0, 0));

			}else{
				MainHistoryActivity.deepSleeps = info.deep;
				// Extremely light minutes are counted as light both here and in the labels.
				MainHistoryActivity.lightSleeps = info.light+info.extremelylight;
				MainHistoryActivity.awakeSleeps = info.awake;

				// Minutes are split into hours and remainder, e.g. 425 becomes 7 and 5.
				textview_deep.setText(String.format(getResources().getString(R.string.sleep_activity_fmt2), info.deep/60, info.deep%60));
				textview_light.setText(String.format(getResources().getString(R.string.sleep_activity_fmt2), (info.light+info.extremelylight)/60, (info.light+info.extremelylight)%60));
				textview_awake.setText(String.format(getResources().getString(R.string.sleep_activity_fmt2), info.awake/60,info.awake%60));

			}

			Date iSelDate = new Date();
			int mSteps = countPerPageByDay;

			switch(typedata)
			{
			case 0:
				mSteps = countPerPageByDay;
				// Example: with 30 items and i = 26, the offset is -(30-26-1)+3 = 0, so the label
				// shows today.
				iSelDate = DateUtil.dateAddDay(iSelDate, 0-(items.size() - i -1) + 3);
				SimpleDateFormat todaysdf = new SimpleDateFormat(getResources().getString(R.string.time_format),Locale.getDefault());
				tvDate.setText(todaysdf.format(iSelDate));
				time_index_text.setText(todaysdf.format(iSelDate));
				MainHistoryActivity.recordTime = todaysdf.format(iSelDate);

				// The detailed chart is shown only in day mode; the week and month cases hide it.
				sleep_history_view.setVisibility(View.VISIBLE);

				//根据选中日期获取相应的详细睡眠历史分布数据 
				ShowDetailedData(iSelDate);
				break;
			case 1:
				mSteps = countPerPageByWeek;
				// Each step from the end of the list is one week, and the +21 matches the three
				// future weeks that loadWeekData adds.
				iSelDate = DateUtil.dateAddDay(iSelDate, 0-(items.size() - i-1)*7 + 21);

				int iWeek = DateUtil.getYearWeek(iSelDate);
				int year = DateUtil.getYear(iSelDate);
				// Near year boundaries the label takes its year from a neighboring day. Week 1
				// uses the year of DateUtil.getLastWeekday's result, and weeks 50 and later use
				// the year of the week's first day.
				if(iWeek==1){
					year = DateUtil.getYear(DateUtil.getLastWeekday(iSelDate));
				}else if(iWeek>=50){
					year = DateUtil.getYear(DateUtil.getFirstOFWeek(iSelDate));
				}

				sleep_history_view.setVisibility(View.GONE);

				Date startWeekDay=DateUtil.getFirstOFWeek(iSelDate);
				SimpleDateFormat weeksimpleDateFormat = new SimpleDateFormat(getResources().getString(R.string.time_format_week),Locale.getDefault());
				Calendar cal = Calendar.getInstance();
				cal.setTime(startWeekDay);
				// The week label spans the week's first day through six days later.
				cal.add(Calendar.DAY_OF_YEAR, 6);
				tvDate.setText(weeksimpleDateFormat.format(startWeekDay)+"~"+weeksimpleDateFormat.format(cal.getTime()));
				time_index_text.setText(weeksimpleDateFormat.format(startWeekDay)+"~"+weeksimpleDateFormat.format(cal.getTime()));
				MainHistoryActivity.recordTime = year + getResources().getString(R.string.setting_user_info_birthday_tip2) +weeksimpleDateFormat.format(startWeekDay)+"~"+weeksimpleDateFormat.format(cal.getTime());

				break;
			case 2:
				mSteps = countPerPageByMonth;
				// Each step from the end of the list is one month, with the +3 matching the three
				// future months.
				iSelDate = DateUtil.dateAddMonth(iSelDate, 0-(items.size() - i-1) + 3);
				SimpleDateFormat monthsimpleDateFormat = new SimpleDateFormat(getResources().getString(R.string.time_format_month),Locale.getDefault());
				tvDate.setText(monthsimpleDateFormat.format(iSelDate));
				time_index_text.setText(monthsimpleDateFormat.format(iSelDate));
				MainHistoryActivity.recordTime =monthsimpleDateFormat.format(iSelDate);

				sleep_history_view.setVisibility(View.GONE);
				break;
			}
			
			// The total adds all four fields, extremely light and awake included.
			int sleeps_total=items.get(i).deep+items.get(i).light+items.get(i).extremelylight+items.get(i).awake+0;
			tvTotalSleep.setText(getResources().getString(R.string.daily_sleep)+" "+"" + String.format(getResources().getString(R.string.sleep_activity_fmt), sleeps_total/60, sleeps_total%60));
			MainHistoryActivity.totalSleeps = sleeps_total;
		}


		//根据选中日期获取相应的详细睡眠历史分布数据 
		private void ShowDetailedData(Date iSelDate)
		{
			if(mhandle==null)
				mhandle = new Handler();

			// Captured as a final string so the worker thread can use it.
			final String mainShowDate = new SimpleDateFormat("yyyy-MM-dd").format(iSelDate);

			// Clearing the shared map before starting the query, so the chart does not keep points
			// from the previous day.
			if(hmapHistory!=null)
				hmapHistory.clear();
			new Thread(new Runnable() 
			{
				@Override
				public void run() {
					SportHistory alHistory=null;
					String mUid  = IBraceletplusSQLiteHelper.getRunningData(MainActivity.iBraceletplusHelper, "userid", "");
					String mMacid = "";
					BleDeviceItem bleDeviceInfo = IBraceletplusSQLiteHelper.getBleDeviceInfo(MainActivity.iBraceletplusHelper);
					if(bleDeviceInfo.getBleDeviceAddress()!=null){
						mMacid = bleDeviceInfo.getBleDeviceAddress().replaceAll(":","");
					}

					// Starts at 17:59:59 on the selected day and then steps back one calendar day.
					// The window therefore opens the evening before.
					String startTimeDetail = mainShowDate + " 17:59:59";

					// 时间处理
					SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					ParsePosition posP = new ParsePosition(0);
					Date answerDateP = dateformat.parse(startTimeDetail, posP);
					Calendar cal = Calendar.getInstance(); 
					cal.setTime(answerDateP);
					cal.add(Calendar.DAY_OF_MONTH, -1);
					Date answerDateB = cal.getTime();
					startTimeDetail = dateformat.format(answerDateB);

					// The end is exactly 86,400,000 ms after the start.
					cal.setTime(new Date(answerDateB.getTime() + 24 * 3600 * 1000));
					String endTimeDetail = dateformat.format(cal.getTime());

					// 从数据库查询详细的睡眠历史数据
					alHistory = IBraceletplusSQLiteHelper.getSportHistory(MainActivity.iBraceletplusHelper, "sport_history", mUid, mMacid,12,startTimeDetail ,endTimeDetail);

					// Runs on the worker thread; the posted runnable below reads this field on the
					// UI thread.
					hmapHistory = alHistory.getAlHistoryItem();

					mhandle.post(new Runnable() {
						@Override
						public void run() {

							// 打点粒度为1分钟的设备按1分钟画图
							int minSampleInterval = 10;
							if (isE09_OneMinute) {
								minSampleInterval = 1;
							}
							sleep_history_view.setParams(hmapHistory, minSampleInterval);

						}
					});
				}
			}).start();

		}


		/**
		 * Starts an empty list with a fresh adapter and resets the paging state, so the next
		 * setBarGraph behaves as a first load.
		 */
		protected void initListData() {
			if(items !=null)
				items.clear();
			items = new ArrayList<StepsInfo>();
			targetGoal= 8*60;  //get targetGoal
			// Uses 480 minutes when no goal_sleep value is stored. Integer.valueOf throws
			// NumberFormatException if the stored value is not numeric.
			targetGoal=Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(MainHistoryActivity.iBraceletplusHelper, "goal_sleep", String.valueOf(8*60)));
			// The new adapter starts with the week page count and margin. In getView it rescales
			// the goal per mode from this day goal.
			mAdapter =new DataAdapter(mainHistoryActivity,R.layout.sleep_item,items,targetGoal,countPerPageByWeek,marginByWeek);
			listView.setHeaderDividersEnabled(true); 
			listView.setFooterDividersEnabled(true); 
			listView.setAdapter(mAdapter);

			mPosition = 1;
			bFirstLoad=true;
			// -1 makes setBarGraph select the newest entry.
			dataPosition = -1;

			mAdapter.notifyDataSetChanged();
		}

		/**
		 * Loads one more batch for the current mode when bNext is true and returns the number of
		 * new entries. It then picks the entry to select, scrolls to it and refreshes the details.
		 */
		private int setBarGraph(boolean bNext,boolean bNoSelect){
			int newcount = 0;
			switch(typedata)
			{
			case 0:
				if(bNext) newcount = loadDayData();
				break;
			case 1:
				if(bNext) newcount = loadWeekData();
				break;
			case 2:
				if(bNext) newcount = loadMonthData();
				break;
			}
			dataPosition = listView.getLastVisiblePosition();
			if(bNoSelect) dataPosition=-1;
			// On a first load, or when bNoSelect is set, the newest entry is chosen. Otherwise the
			// last visible index is shifted by the count just prepended so it still points at the
			// same entry.
			if(dataPosition == -1 || bFirstLoad)
			{
				dataPosition = items.size() - 1;
			}else{
				dataPosition = dataPosition + newcount;

			}
			bFirstLoad=false;
			mAdapter.notifyDataSetChanged();
			// Shows the seven entries ending at dataPosition, e.g. dataPosition 29 puts entries 23
			// to 29 on screen.
			listView.setSelection(dataPosition - 6);
			// Three places back from the right edge skips the future padding, e.g. 29 becomes 26,
			// which is today on a first day load.
			updatePosData(dataPosition - 3);

			switch(typedata){
			case 0:
				 // Only day mode loads the per-day sleep detail.
				 loadSleepData(items.get(dataPosition - 3).date);
				break;
			case 1:
				break;
			case 2:
				break;
			}

			return newcount;
		}
		/**
		 * Builds one StepsInfo per day by counting sport_history points between 17:59:59 on
		 * consecutive days. Each count is converted to minutes by sample interval.
		 */
		private int loadDayData(){
			int newcount = countPerLoad;

			Date iSelDate = new Date();
			// On the first load the list is empty, so counting starts three days after today; this
			// creates the future padding.
			iSelDate = DateUtil.dateAddDay(iSelDate, -items.size() + 3 );

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd") ;
			ParsePosition posP = new ParsePosition(0);


			Calendar cal = Calendar.getInstance();
			cal.setTime(iSelDate); 
			cal.add(Calendar.DAY_OF_MONTH, 1);        
			Date answerDateP =cal.getTime();
			String endTimeStamp = sdf.format(answerDateP); 

			cal.setTime(iSelDate); 
			cal.add(Calendar.DAY_OF_MONTH, -countPerLoad);        
			Date answerDateB =cal.getTime();

			int offset = 0;
			// If going back countPerLoad days would pass baseDay, the batch is shortened. Example:
			// 10 days past it gives offset 9 and a batch of 21.
			if(baseDay.getTime()>answerDateB.getTime()){
				offset = (int) ((baseDay.getTime() - answerDateB.getTime())/(24*3600*1000));
				offset= offset - 1;
				cal.add(Calendar.DAY_OF_MONTH, offset);
			}
			newcount = countPerLoad- offset;

			// One query covers the whole batch, from 18:00 newcount days back up to 18:00 on the
			// newest day.
			String startTimeDetail = DateUtil.toDateYYYYMMDD(iSelDate) + " 18:00:00";
			String now = DateUtil.toDateYYYYMMDD(DateUtil.dateAddDay(iSelDate, -newcount)) + " 18:00:00";

			SportHistory alHistory=null;

			// 从数据库查询详细的睡眠历史数据
			alHistory = IBraceletplusSQLiteHelper.getSportHistory_ForSleep(MainActivity.iBraceletplusHelper, "sport_history", mUid, mMacid,12,now ,startTimeDetail);


			HashMap<String,SportHistoryItem> alHistoryItem = alHistory.getAlHistoryItem();


			//对获取到的睡眠数据根据日期降序排列   为了后面统计计算每天睡眠时长
			String[]  mList = Arrays.asList(alHistoryItem.keySet().toArray()).toArray(new String[]{});
			Comparator<String> cmp = new KeyStringComparator();
			Arrays.sort(mList, cmp);

			for(int i=0; i< newcount; i++){
				String datestring = DateUtil.toDateYYYYMMDD(iSelDate);

				String strBgn = DateUtil.toDateYYYYMMDD(iSelDate) + " 17:59:59";

				SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss") ;
				ParsePosition posP2 = new ParsePosition(0);
				Date answerDateP2 = sdf2.parse(strBgn, posP2);
				// Each day's window runs from 17:59:59 the previous day up to, but not including,
				// 17:59:59 this day, in epoch seconds.
				cal.setTime(answerDateP2);

				long endTimeLong = cal.getTimeInMillis()/1000;//结束时间  (单位：秒)

				cal.add(Calendar.DAY_OF_YEAR, -1);
				long startTimeLong = cal.getTimeInMillis()/1000;//开始时间

				StepsInfo info = new StepsInfo(datestring, 0,0,0,0,0);
				// The first entry built into an empty list is marked current and its date stored
				// in curDate.
				if(items.size()==0){
					info.isCur = true;
					curDate = datestring;
				}

				int steppointcount=0,lowpointcount=0,zeropointcount=0;
				for (String key : mList) {  

					long dateto_long_value =((SportHistoryItem)alHistoryItem.get(key)).getTimestamp();
					if(dateto_long_value >= endTimeLong)  continue;
					// The break relies on the descending key order matching descending timestamps.
					if(dateto_long_value < startTimeLong)  break;// for 后面的数据就都不用遍历判断了

					Integer valueinfo=((SportHistoryItem)alHistoryItem.get(key)).getStep();

					// Values above 30 count as awake, 11 to 30 as light, and 10 or below as deep.
					if(valueinfo>30)
						steppointcount=steppointcount+1;
					else if(valueinfo>10)
						lowpointcount=lowpointcount+1;
					else
						zeropointcount=zeropointcount+1;
				}

				if (isE09_OneMinute) {
					info.awake=steppointcount*1;
					info.extremelylight=0;
					info.light=lowpointcount*1;
					info.deep=zeropointcount*1;
				}else {
					// Example with 10-minute points: 6 awake, 12 light and 30 deep points become
					// 60, 120 and 300 minutes.
					info.awake=steppointcount*10;
					info.extremelylight=0;
					info.light=lowpointcount*10;
					info.deep=zeropointcount*10;
				}

				// Inserting at index 0 keeps the list oldest-first while the loop walks back one
				// day at a time.
				items.add(0, info);
				iSelDate = DateUtil.dateAddDay(iSelDate, -1);
			}
			mAdapter.notifyDataSetChanged();
			if(bFirstLoad){
				mPosition = newcount-1;
				listView.setSelection(mPosition);
			}else{
				mPosition = mPosition + newcount;
				listView.setSelection(mPosition);
			}
			return newcount;
		}
		/**
		 * Builds week entries by walking back day by day through the daily statistic table. Days
		 * are grouped by DateUtil.getYearWeek and each day's fields are summed into its week's
		 * entry.
		 */
		private int loadWeekData(){
			int newcount = countWeekPerLoad;

			Date iSelDate = new Date();
			// On the first load this starts three weeks after today, giving the three future week
			// entries.
			iSelDate = DateUtil.dateAddDay(iSelDate, -items.size()*7 + 21);

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd") ;
			ParsePosition posP = new ParsePosition(0);
			// Parses back the last day of that week as SysUtils.convertWeekLastDayByDate formats
			// it. The walk below starts from this day.
			Date answerDateP = sdf.parse(SysUtils.convertWeekLastDayByDate(iSelDate,  sdf), posP);
			Calendar cal = Calendar.getInstance();
			cal.setTime(answerDateP); 

			cal.add(Calendar.DAY_OF_MONTH, 1);        
			String endTimeStamp = sdf.format(cal.getTime()); 

			cal.setTime(iSelDate); 
			cal.add(Calendar.WEEK_OF_YEAR, -countWeekPerLoad);        
			Date answerDateB=cal.getTime();

			int offset = 0;
			if(baseDay.getTime()>answerDateB.getTime()){
				// The clamp is measured from the base week's first day. Example: offset 0 gives
				// 30-0-1 = 29 weeks; offset 14 gives 30-2-1 = 27.
				offset = (int) ((firstDayOfBaseWeek.getTime() - answerDateB.getTime())/(24*3600*1000));
				offset= offset - 1;
				cal.add(Calendar.DAY_OF_MONTH, offset);
			}
			newcount = countWeekPerLoad - offset/7 - 1;

			// The query starts on the first day of the oldest week and ends the day after the
			// newest week's last day.
			String startTimeStamp = SysUtils.convertWeekFirstDayByDate(answerDateB,  sdf); 

			SysUtils.convertWeekOfYearByDate(startTimeStamp);

			// 从数据库查询按天统计的睡眠历史数据
			HashMap<String,SleepHistoryItem> alHistoryItemList = IBraceletplusSQLiteHelper.getSleepHistoryWithMac(MainHistoryActivity.iBraceletplusHelper, mUid, mMacid, "sleep_history_statistic_day", startTimeStamp ,endTimeStamp).getAlHistoryItem();


			int offset_day = 0;
			Date monthDate = answerDateP;
			List<StepsInfo> listTmpp = new ArrayList<StepsInfo>();

			String curWeek =SysUtils.getCurWeekSunday(new Date(),sdf);
			// Visits newcount*7 days, newest first, so each week is met several times.
			for(int i=0; i< newcount*7; i++){
				String datestring = DateUtil.toDateYYYYMMDD(monthDate);


				int weekOfyear = SysUtils.convertWeekOfYearByDate(datestring);
				if(!alHistoryItemList.containsKey(datestring)){
					StepsInfo info = new StepsInfo(""+DateUtil.getYearWeek(monthDate), 0,0,0,0,0);

					boolean flag = false;
					for(int k=0;k<listTmpp.size();k++){
						// Linear search by week-number label. Only the first day met in a week
						// creates its entry.
						if(listTmpp.get(k).date.equalsIgnoreCase(""+DateUtil.getYearWeek(monthDate))) { flag=true;break;}
					}
					if(!flag){ 
						// checktime returns true when the current-week value is earlier than this
						// week's last day. Such weeks get isShow false and are greyed out.
						info.isShow=!checktime(curWeek, SysUtils.convertWeekLastDayByDate(monthDate,  sdf),"yyyy-MM-dd");
						listTmpp.add(0, info);
					}
				}else{
					// Each stored field is divided by 60 separately, so remainders are dropped per
					// field.
					int movement = (alHistoryItemList.get(datestring).getmDeep()+alHistoryItemList.get(datestring).getmLight()+alHistoryItemList.get(datestring).getmExtremelyLight())/60;
					if(movement>maxdaypoint)
						maxdaypoint = movement;
					StepsInfo info = new StepsInfo(""+DateUtil.getYearWeek(monthDate), (alHistoryItemList.get(datestring).getmDeep()/60),(alHistoryItemList.get(datestring).getmLight()/60),
							(alHistoryItemList.get(datestring).getmExtremelyLight()/60),(alHistoryItemList.get(datestring).getmAwake()/60),(alHistoryItemList.get(datestring).getmDeep()/60+alHistoryItemList.get(datestring).getmLight()/60+alHistoryItemList.get(datestring).getmExtremelyLight()/60+alHistoryItemList.get(datestring).getmAwake()/60));

					boolean flag = false;
					for(int k=0;k<listTmpp.size();k++){
						if(listTmpp.get(k).date.equalsIgnoreCase(""+DateUtil.getYearWeek(monthDate))) { flag=true;offset_day = k; break;}
					}
					if(!flag){ 
						info.isShow=!checktime(curWeek, SysUtils.convertWeekLastDayByDate(monthDate,  sdf),"yyyy-MM-dd");
						listTmpp.add(0, info);
					}else{
						// A later day of an existing week adds its fields to that week's entry.
						listTmpp.get(offset_day).deep=listTmpp.get(offset_day).deep+ (alHistoryItemList.get(datestring).getmDeep()/60);
						listTmpp.get(offset_day).light=listTmpp.get(offset_day).light+ (alHistoryItemList.get(datestring).getmLight()/60);
						listTmpp.get(offset_day).extremelylight=listTmpp.get(offset_day).extremelylight+ (alHistoryItemList.get(datestring).getmExtremelyLight()/60);
						listTmpp.get(offset_day).awake=listTmpp.get(offset_day).awake+ (alHistoryItemList.get(datestring).getmAwake()/60);
					}
				}

			monthDate = DateUtil.dateAddDay(monthDate, -1);
			}
			// On the first load, the newest week (the last one in the batch) is marked current.
			if(items.size()==0){
				if(listTmpp.size()>0)
					listTmpp.get(listTmpp.size()-1).isCur = true;
			}
			items.addAll(0, listTmpp);
			mAdapter.notifyDataSetChanged();
			if(bFirstLoad){
				mPosition = newcount-1;
				listView.setSelection(mPosition);
			}else{
				mPosition = mPosition + newcount;
				listView.setSelection(mPosition);
			}
			return newcount;

		}
		/**
		 * Builds one entry per month from the monthly statistic table, keyed as yyyy-MM.
		 */
		private int loadMonthData(){
			// After the first load, a list shorter than countPerLoad means an earlier batch was
			// already clamped at baseDay, so no further batches are loaded.
			if(bFirstLoad==false && items.size()<countPerLoad) return 0;
			int newcount = countPerLoad;

			Date iSelDate = new Date();
			// The month offset is the list size, plus three months ahead on the first load for the
			// future padding.
			iSelDate = DateUtil.dateAddMonth(iSelDate, -items.size() );
			iSelDate = DateUtil.dateAddMonth(iSelDate, 3);

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM") ;
			Calendar cal = Calendar.getInstance();
			cal.setTime(iSelDate); 
			cal.add(Calendar.MONTH, 1);        
			Date answerDateP = cal.getTime();
			String endTimeStamp = sdf.format(answerDateP); 


			cal.setTime(iSelDate); 
			cal.add(Calendar.MONTH, -countPerLoad);        
			Date answerDateB = cal.getTime();
			int offset = 0;
			if(baseDay.getTime()>answerDateB.getTime()){

				Calendar cal1 = Calendar.getInstance();
				cal1.setTime(baseDay);
				Calendar cal2 = Calendar.getInstance();
				cal2.setTime(answerDateB);

				int year1 = cal1.get(Calendar.YEAR);
				int month1 = cal1.get(Calendar.MONTH);
				int year2 = cal2.get(Calendar.YEAR);
				int month2 = cal2.get(Calendar.MONTH);
				// Month distance from the batch start to baseDay minus one. Example: four months
				// before gives offset 3 and 30-3+1 = 28 entries; with no clamp there are 31.
				offset = year1*12+month1-(year2*12+month2);
				offset= offset - 1;
				cal.add(Calendar.MONTH, offset);
			}

			newcount = countPerLoad - offset + 1;

			String startTimeStamp = sdf.format(answerDateB); 

			// 从数据库查询按月统计的睡眠历史数据
			HashMap<String,SleepHistoryItem> alHistoryItemList = IBraceletplusSQLiteHelper.getSleepHistoryWithMac(BleFragmentActivity.iBraceletplusHelper, mUid, mMacid, "sleep_history_statistic_month", startTimeStamp ,endTimeStamp).getAlHistoryItem();

			Date monthDate = iSelDate;
			// Walks back one month per entry from iSelDate. Months missing from the table get zero
			// entries, so there are no gaps.
			for(int i=0; i< newcount; i++){
				String datestring = DateUtil.toDateYYYYMM(monthDate);
				if(!alHistoryItemList.containsKey(datestring)){
					StepsInfo info = new StepsInfo(""+datestring, 0,0,0,0,0);
					if(items.size()==0){
						info.isCur = true;
						curDate = datestring;
					}
					items.add(0, info);
					monthDate = DateUtil.dateAddMonth(monthDate, -1);
				}else{		
					// Each stored field is divided by 60 separately before it is stored in the
					// entry.
					int movement = (alHistoryItemList.get(datestring).getmDeep()+alHistoryItemList.get(datestring).getmLight()+alHistoryItemList.get(datestring).getmExtremelyLight())/60;
					if(movement>maxdaypoint)
						maxdaypoint = movement;
					StepsInfo info = new StepsInfo(""+datestring, (alHistoryItemList.get(datestring).getmDeep()/60),(alHistoryItemList.get(datestring).getmLight()/60),
							(alHistoryItemList.get(datestring).getmExtremelyLight()/60),(alHistoryItemList.get(datestring).getmAwake()/60),(alHistoryItemList.get(datestring).getmDeep()/60+alHistoryItemList.get(datestring).getmLight()/60+alHistoryItemList.get(datestring).getmExtremelyLight()/60+alHistoryItemList.get(datestring).getmAwake()/60));
					if(items.size()==0){
						info.isCur = true;
						curDate = datestring;
					}		
					items.add(0, info);
					monthDate = DateUtil.dateAddMonth(monthDate, -1);
				}
			}
			mAdapter.notifyDataSetChanged();

			if(bFirstLoad){
				mPosition = newcount-1;
				listView.setSelection(mPosition);
			}else{
				mPosition = mPosition + newcount;
				listView.setSelection(mPosition);
			}
			return newcount;
		}
		/**
		 * Reads the sport_history points for the 24 hours ending at 18:00 on the given day. It
		 * sorts them by key and takes the first and last times and the point count.
		 */
		private void loadSleepData(String TimeStr){
	        String startTimeDetail = TimeStr + " 18:00:00";
	        
	        // 时间处理
	        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        int sleepMinutes = 0;
	        ParsePosition posP = new ParsePosition(0);
	        Date answerDateP = dateformat.parse(startTimeDetail, posP);
	        Calendar cal = Calendar.getInstance(); 
	        cal.setTime(answerDateP);
	        // The window opens at 18:00 on the previous day.
	        cal.add(Calendar.DAY_OF_YEAR, -1);
	        String BeginCurrenttime=dateformat.format(cal.getTime());
	        
	        String mUid  = IBraceletplusSQLiteHelper.getRunningData(mainHistoryActivity.iBraceletplusHelper, "userid", "");
    		Iterator iterdev = IBraceletplusSQLiteHelper.getBindedDevices(mainHistoryActivity.iBraceletplusHelper).getAllItems().entrySet().iterator();
    		String UserAndBlueTooth="";
    		
			//当前连接设备的蓝牙macid
    		BleDeviceItem bleDeviceInfo = IBraceletplusSQLiteHelper.getBleDeviceInfo(mainHistoryActivity.iBraceletplusHelper);
    		if(bleDeviceInfo.getBleDeviceAddress()!=null)
    			UserAndBlueTooth = bleDeviceInfo.getBleDeviceAddress().replaceAll(":","");
			
	        //根据用户和对应蓝牙macid获取二十四小时数据
			HashMap<String,SportHistoryItem> alHistoryItem = IBraceletplusSQLiteHelper.getSportHistory(mainHistoryActivity.iBraceletplusHelper, "sport_history", mUid, UserAndBlueTooth,12,BeginCurrenttime ,startTimeDetail).getAlHistoryItem();
			
			// A TreeMap orders the keys ascending, so index 0 is the earliest point and the last
			// index is the latest.
			Map <String, SportHistoryItem> map = new TreeMap<String, SportHistoryItem>();
			map.putAll(alHistoryItem);
		
			if(map.size()!=0){
				Iterator<Map.Entry<String, SportHistoryItem>> iterator = map.entrySet().iterator();
				boolean is24HourFormat = DateFormat.is24HourFormat(mainHistoryActivity);
				SimpleDateFormat keyFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				String hourEnd = "";
				int pointCount = 0;
				String hourStart = "";
				int index = 0;
				while(iterator.hasNext()){
					Map.Entry<String, SportHistoryItem> item = iterator.next();
					String key = item.getKey();
					// Assumes keys have a space followed by an HH:mm part, as the keyFormat
					// pattern expects.
					String[] timeParts = key.split(" ")[1].split(":");
					int hour = Integer.valueOf(timeParts[0]);
					int minute = Integer.valueOf(timeParts[1]);
					// 第一个点为上床时间
					if(index == 0){
						ParsePosition pos = new ParsePosition(0);
						hourStart = hour + ":" + minute;
						if(!is24HourFormat){
							new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(keyFormat.parse(key, pos));
						}else{
							new SimpleDateFormat("HH:mm", Locale.getDefault()).format(keyFormat.parse(key, pos));
						}
					}
					// 最后一个点为起床时间
					if(index == map.size() - 1){
						ParsePosition pos = new ParsePosition(0);
						hourEnd = hour + ":" + minute;
						if(!is24HourFormat){
							new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(keyFormat.parse(key, pos));
						}else{
							new SimpleDateFormat("HH:mm", Locale.getDefault()).format(keyFormat.parse(key, pos));
						}
					}
					Integer valueinfo = item.getValue().getStep();
					if(valueinfo < 30 && valueinfo < 20 && valueinfo < 10){
						valueinfo.intValue();
					}
					index++;
					pointCount++;
				}
				String[] startParts = hourStart.split(":");
				String[] endParts = hourEnd.split(":");
				Integer.valueOf(startParts[0]).intValue();
				Integer.valueOf(startParts[1]).intValue();
				Integer.valueOf(endParts[0]).intValue();
				Integer.valueOf(endParts[1]).intValue();
				// Each point counts as 10 minutes here.
				sleepMinutes = pointCount * 10;
			}
			int sleepHours = sleepMinutes / 60;
			int sleepRestMinutes = sleepMinutes % 60;
        }
		
		
		/**
		 * Returns true only when c1 is strictly earlier than c2 under fmt; equal or later returns
		 * false.
		 */
		private boolean checktime(String c1,String c2,String fmt){

			SimpleDateFormat format = new SimpleDateFormat(fmt);  
			Calendar cal1 = Calendar.getInstance();  
			Calendar cal2 = Calendar.getInstance();
			try {
				cal1.setTime(format.parse(c1));
				cal2.setTime(format.parse(c2));
			} catch (ParseException e) {  
				// If parsing fails, that calendar keeps the current time from getInstance, and the
				// comparison goes ahead anyway.
				System.err.println("格式不正确");  
			} 
			int result = cal1.compareTo(cal2);  
			if (result == 0)  {
				return false;// c1相等c2
			}else if (result < 0){ 
				return true;// c1小于c2
			}else {
				System.out.println("c1大于c2");
				return false;  
			}
		}
		/**
		 * Today's date formatted with fmt.
		 */
		@SuppressLint("SimpleDateFormat")
		private String getCurTime(String fmt){

			Date iSelDate = new Date();
			iSelDate = DateUtil.dateAddDay(iSelDate, 0 );
			SimpleDateFormat sdf = new SimpleDateFormat(fmt) ;

			String todayStr = sdf.format( iSelDate);

			return todayStr;

		}

	/**
	 * Reverses natural string order, so keys sort descending.
	 */
	class KeyStringComparator implements Comparator<String> {
		@Override
		public int compare(String lhs, String rhs) {
			return rhs.compareTo(lhs);
		}
	}

	/**
	 * Draws one column per entry: a background bar, a total bar and a deep bar overlaid at the
	 * bottom. All are scaled against a goal that depends on the mode.
	 */
	class DataAdapter extends ArrayAdapter<StepsInfo>{
		LayoutInflater mInflater;
		int mResource;
		List<StepsInfo> mItems;
		private int mCountPerPage;
		private int mMargin;
		private int mGoal;
		private int mDayGoal;
		public DataAdapter(Context context, int resource, List<StepsInfo> objects, int goal,int countPerPage,int margin) {
			super(context, resource, objects);
			mInflater = LayoutInflater.from(context);
			mResource = resource;
			mItems = objects;
			mCountPerPage=countPerPage;
			mMargin=margin;
			mGoal=goal;
			// Keeps the per-day goal so getView can rescale it to 7 or 30 days whatever setGoal
			// last stored.
			mDayGoal= goal;
			mGoal=goal;
		}
		public void setGoal(int value){
			mGoal = value;
		}
		public void setCountPerPage(int value){
			mCountPerPage = value;
		}
		public void setMargin(int value){
			mMargin = value;
		}
		@Override
		public long getItemId(int position) {
			// Uses the item's identity hash, which stays the same for a given StepsInfo object as
			// hasStableIds promises.
			return getItem(position).hashCode();
		}

		@Override
		public int getViewTypeCount() {
			// Returns the per-page count, which getView also uses as the column divisor.
			// getItemViewType must stay below this value, and position%3 does.
			return mCountPerPage;
		}

		@Override
		public int getItemViewType(int position) {
			return position%3;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			if (view == null) {
				view = mInflater.inflate(mResource, parent, false);
			}
			int pos = mItems.size();
			ImageView ivProgressBg;
			ImageView ivProgress;
			TextView tvDate;
			ImageView ivProgressdeep;
			ivProgressBg = (ImageView) view.findViewById(R.id.ivProgressBg);
			ivProgress = (ImageView) view.findViewById(R.id.ivProgress);
			tvDate = (TextView) view.findViewById(R.id.tvDate);
			ivProgressdeep = (ImageView) view.findViewById(R.id.ivProgressdeep);
			LinearLayout.LayoutParams paramItem = (LinearLayout.LayoutParams)ivProgressBg.getLayoutParams();
			// Bar space is the list height minus the date label's height and vertical padding.
			int maxSium = parent.getHeight();

			// Example: a list 700 px wide with 7 per page and margin 25 gives columns of 100 px
			// and a background of 50 px.
			paramItem.width = parent.getWidth()/this.getViewTypeCount()  - mMargin*2;
			paramItem.leftMargin=mMargin;
			paramItem.rightMargin=mMargin;
			ivProgressBg.setLayoutParams(paramItem);

			LinearLayout.LayoutParams paramDate = (LinearLayout.LayoutParams)tvDate.getLayoutParams();
			paramDate.width = parent.getWidth()/this.getViewTypeCount(); 
			tvDate.setLayoutParams(paramDate);
			maxSium = maxSium - paramDate.height - tvDate.getPaddingBottom()-tvDate.getPaddingTop();
			
			switch(typedata)
			{
			case 0:
				// The switch resets mGoal for every mode: the day goal, ×7 for weeks and ×30 for
				// months. This value overrides whatever setGoal stored.
				mGoal = mDayGoal;
				String datestring = mItems.get(position).date;

				// Days after today get a dimmed label and a hidden background bar.
				if(checktime(getCurTime("yyyy-MM-dd"), datestring,"yyyy-MM-dd"))
				{
					tvDate.setTextColor(getResources().getColor(R.color.white50));
					ivProgressBg.setVisibility(View.INVISIBLE);
				}
				else
				{
					tvDate.setTextColor(getResources().getColor(R.color.white));
					ivProgressBg.setVisibility(View.VISIBLE);
				}
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd") ;
				ParsePosition posP = new ParsePosition(0);
				Date answerDateP = null;
				try {
					answerDateP = sdf.parse(datestring);
				} catch (ParseException e) {
					e.printStackTrace();
				}

				SimpleDateFormat sdf2 = new SimpleDateFormat("EEE");

				// Shows the short weekday name, or the raw string if parsing failed.
				tvDate.setText(answerDateP!=null?sdf2.format(answerDateP.getTime()):datestring);

				tvDate.setPadding(0, 0, 0, 0);
				tvDate.setGravity(Gravity.CENTER);
				tvDate.setVisibility(View.VISIBLE);

				if(mItems.get(position).isCur)
				{
					ivProgress.setImageResource(R.drawable.sleep_item_selected_img);
				}
				else
				{
					ivProgress.setImageResource(R.drawable.sleep_item_unselected_img);
				}
				break;
			case 1:
				mGoal = mDayGoal*7;
				datestring = mItems.get(position).date;
				// Weeks flagged not shown by loadWeekData are dimmed and their background removed
				// from layout.
				if(!mItems.get(position).isShow)
				{
					tvDate.setTextColor(getResources().getColor(R.color.white50));
					ivProgressBg.setVisibility(View.GONE);
				}
				else
				{
					tvDate.setTextColor(getResources().getColor(R.color.white));
					ivProgressBg.setVisibility(View.VISIBLE);
				}
				tvDate.setText(datestring+getResources().getString(R.string.history_week));
				tvDate.setPadding(0, 0, 0, 0);
				tvDate.setGravity(Gravity.CENTER);
				tvDate.setVisibility(View.VISIBLE);

				if(mItems.get(position).isCur)
				{
					ivProgress.setImageResource(R.drawable.sleep_item_selected_img);
				}
				else
				{
					ivProgress.setImageResource(R.drawable.sleep_item_unselected_img);
				}
				break;
			case 2:
				mGoal= mDayGoal*30;
				datestring = mItems.get(position).date;
				
				// Months after the current month get a dimmed label and a hidden background bar.
				if(checktime(getCurTime("yyyy-MM"), datestring,"yyyy-MM"))
				{
					tvDate.setTextColor(getResources().getColor(R.color.white50));
					ivProgressBg.setVisibility(View.INVISIBLE);
				}
				else
				{
					tvDate.setTextColor(getResources().getColor(R.color.white));
					ivProgressBg.setVisibility(View.VISIBLE);
				}

				SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM") ;
				ParsePosition posP3 = new ParsePosition(0);
				Date answerDateP3 = null;
				try {
					answerDateP3 = sdf3.parse(datestring);
				} catch (ParseException e) {
					e.printStackTrace();
				}

				SimpleDateFormat sdf4= new SimpleDateFormat("MMM");
				// Shows the short month name.
				tvDate.setText(sdf4.format(answerDateP3));
				tvDate.setPadding(0, 0, 0, 0);
				tvDate.setGravity(Gravity.CENTER);
				tvDate.setVisibility(View.VISIBLE);

				
				if(mItems.get(position).isCur)
				{
					ivProgress.setImageResource(R.drawable.sleep_item_selected_img);
				}
				else
				{
					ivProgress.setImageResource(R.drawable.sleep_item_unselected_img);
				}
				break;
			}

			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)ivProgress.getLayoutParams();
			// Example: 240 minutes against a goal of 480 with 400 px of space gives 200 px. The
			// height is capped at full space and raised to viewHightMin when it is positive but
			// smaller.
			param.height = (mItems.get(position).deep+mItems.get(position).light+mItems.get(position).extremelylight+mItems.get(position).awake)*maxSium/mGoal;
			if(param.height >maxSium) param.height = maxSium;
			else if(param.height < MainHistoryActivity.viewHightMin && param.height>0) param.height=MainHistoryActivity.viewHightMin;
			param.width = MainHistoryActivity.viewHightMin;
			param.leftMargin=mMargin;
			param.rightMargin=mMargin;
			ivProgress.setLayoutParams(param);

			int totaldeepSleep = mItems.get(position).deep;
			LinearLayout.LayoutParams paramdeepItem = (LinearLayout.LayoutParams)ivProgressdeep.getLayoutParams();
			// Small nonzero deep bars are set to two thirds of the minimum. When the total bar is
			// above the minimum, a deep bar as tall as the total is shortened by a third of the
			// minimum so the total still shows above it.
			paramdeepItem.height = (totaldeepSleep)*maxSium/mGoal;
			if(paramdeepItem.height >maxSium) paramdeepItem.height = maxSium;
			else if(paramdeepItem.height < MainHistoryActivity.viewHightMin && paramdeepItem.height>0) paramdeepItem.height=MainHistoryActivity.viewHightMin*2/3;
			
			if(param.height>MainHistoryActivity.viewHightMin && paramdeepItem.height>=param.height && paramdeepItem.height!=0)
				paramdeepItem.height=paramdeepItem.height-(MainHistoryActivity.viewHightMin/3);
			paramdeepItem.width =MainHistoryActivity.viewHightMin*2/3;
			paramdeepItem.leftMargin=mMargin;
			paramdeepItem.rightMargin=mMargin;
			// A negative top margin of its own height plus 5 pulls the deep bar up over the bottom
			// of the total bar.
			paramdeepItem.topMargin= -paramdeepItem.height-5;
			ivProgressdeep.setImageResource(R.drawable.sleepdeep_item_unselected_img);
			ivProgressdeep.setLayoutParams(paramdeepItem);

			return view;
		}
		@Override
		public boolean hasStableIds(){
			return true;
		}
	}

	/**
	 * One bar entry. date holds yyyy-MM-dd in day mode, a week number in week mode and yyyy-MM in
	 * month mode. The sleep fields are minute counts; isCur marks the newest loaded entry, and
	 * isShow is only read in week mode.
	 */
	class StepsInfo{
		public String date;
		int deep;
		int light;
		int extremelylight;
		int awake;
		int total;
		public boolean isCur;
		public boolean isShow;

		public StepsInfo(String _date,int _deep,int _light,int _extremelylight,int _awake, int _total){
			date 				= _date;
			deep 				= _deep;
			light 				= _light;
			extremelylight		= _extremelylight;
			awake 			    = _awake;
			total 				= _total;
			isCur 				= false;
			isShow 				= true;
		}
	}

	@Override
	public void onClick(View v) {
		
	}
	
}
