/*
 * Shows heart-rate history as a horizontally scrolling row of bars, one per day, week or month,
 * picked with a radio group. Each period's maximum, minimum and average are read from the app's
 * SQLite helper into the shared list items, which runs oldest first at index 0 and newest last;
 * the loaders prepend older periods, and DataAdapter draws each entry as a pair of overlapping
 * bars. When scrolling stops, the centred column is chosen and its values go to the text fields
 * and to static fields of MainHistoryActivity. In day mode the chosen day's per-minute curve is
 * also loaded on a worker thread and handed to HeartCurveView on the UI thread. Views must be
 * bound in init before initListData builds the adapter, and a loader only runs after that, through
 * setBarGraph.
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
import com.lanratra.ibraceletplus.smartwristband2.bean.HealthDataHistoryInfoItem;
import com.lanratra.ibraceletplus.smartwristband2.bean.heartMaxMinItem;
import com.lanratra.ibraceletplus.smartwristband2.main.MainHistoryActivity;
import com.lanratra.ibraceletplus.smartwristband2.util.DateUtil;
import com.lanratra.ibraceletplus.smartwristband2.util.SysUtils;
import com.lanratra.ibraceletplus.smartwristband2.widget.HeartCurveView;
import com.lanratra.ibraceletplus.smartwristband2.widget.HeartItemMaxView;
import com.lanratra.ibraceletplus.smartwristband2.widget.HeartItemMinView;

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

/**
 * Fragment that owns the list, the adapter, the display mode in typedata and the scroll
 * bookkeeping the loaders share; the nested StepsInfo and DataAdapter read its fields and its
 * checktime and getCurTime helpers.
 */
@SuppressLint("ClickableViewAccessibility") public class HistoryHeartFragment extends Fragment implements View.OnClickListener{
	private TextView tvDate,tvDateboot;
	private TextView heart_max;
	private TextView heart_min;
	private TextView heart_avg;
	private HListView listView;
	private HeartCurveView heart_layout;
	private RadioGroup radio_button;
	private MainHistoryActivity mainHistoryActivity;
	private Handler mhandle;
	/**
	 * Counter raised by each ShowDetailedData call; a posted curve result is applied only if its
	 * captured value still equals this, so a day left behind by fast scrolling cannot overwrite a
	 * newer one.
	 */
	private int detailRequest = 0;
	/**
	 * Rows of the day being charted, replaced by worker threads only while they hold the
	 * fragment's lock.
	 */
	private ArrayList<HealthDataHistoryInfoItem> healthDataarrayList;
	
	/**
	 * Null until initListData runs, which onScroll checks for. In every mode the last three
	 * entries are future periods, so the current period sits three columns from the right end and
	 * can be shown in the centre column.
	 */
	List<StepsInfo> items = null;
	/**
	 * List position the loaders select after a load: the last entry on the first load, then moved
	 * right by each later load so the same entry stays in view.
	 */
	protected int mPosition = 1;
	/**
	 * Reset by initListData; tells the loaders whether the list was empty before the current load.
	 */
	private boolean bFirstLoad = true;
	private DataAdapter mAdapter = null;
	/**
	 * Columns per screen in each mode; updatePosData and the snapping code assume a centre column
	 * three places from either edge, as with 7.
	 */
	private int countPerPageByDay = 7;
	private int typedata = 0;
	private int marginByWeek = 25;
	private int marginByMonth = 25;
	private int marginByYear = 10;
	private int countPerPageByWeek = 7;
	private int countPerPageByMonth = 12;
	/**
	 * Days or months fetched per load; countWeekPerLoad plays the same part for weeks.
	 */
	private int countPerLoad = 30;
	private int maxdaypoint = 5000;
	private int maxweekpoint = 10000;
	private int maxmonthpoint = 10000;
	private int countWeekPerLoad = 30;
	/**
	 * Earliest date history is loaded from, set in init; a load whose range would reach before it
	 * is shortened.
	 */
	private Date baseDay;
	/**
	 * Start of baseDay's week as DateUtil.getFirstOFWeek returns it; the week loader measures the
	 * cut-off from here rather than from baseDay.
	 */
	private Date firstDayOfBaseWeek;
	/**
	 * Index of the middle visible entry, recomputed in every onScroll callback as firstVisibleItem
	 * plus half the visible count.
	 */
	private int listPosition = 0;
	/**
	 * 3 when the first visible column is mostly scrolled out, 4 when its centre is still on
	 * screen; the idle handler uses it to pick the column to snap to.
	 */
	private int listPos = 3;
	
	/**
	 * Value the bar heights are scaled against: a reading equal to it fills the list's full
	 * height.
	 */
	private Integer stepGoal;
	protected String curDate;
	/**
	 * Position setBarGraph keeps in view, its last visible column.
	 */
	protected int dataPosition;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The activity is kept because the adapter needs it as its Context.
		View v = inflater.inflate(R.layout.heart_history, container, false);
		mainHistoryActivity = (MainHistoryActivity)getActivity();

		//2.初始化UI控件
		init(v);
		//3.默认加载按天的数据
		initListData();
		// First load in day mode; setBarGraph also selects the newest columns and fills the text
		// fields.
		setBarGraph(true, false);
		return v;
	}

	/**
	 * Binds views and wires the scroll, mode and touch listeners; it must run before initListData,
	 * which uses listView.
	 */
	@SuppressLint("SimpleDateFormat") private void init(View v) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");//初始化Formatter的转换格式。
		try {
			// Fixed lower bound for all loaders; if parsing failed, baseDay would stay null and
			// the first load would fail.
			baseDay = formatter.parse("2015-01-01");
			this.firstDayOfBaseWeek = DateUtil.getFirstOFWeek(baseDay);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		tvDate = (TextView)v.findViewById(R.id.tvDate);
		tvDateboot = (TextView)v.findViewById(R.id.tvDateboot);
		heart_max = (TextView)v.findViewById(R.id.heart_max);
		heart_min = (TextView)v.findViewById(R.id.heart_min);
		heart_avg = (TextView)v.findViewById(R.id.heart_avg);
		listView = (HListView)v.findViewById(R.id.hListView);
		heart_layout = (HeartCurveView)v.findViewById(R.id.heart_layout);
		listView.setOnScrollListener(new AbsHListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsHListView view, int scrollState) {
				// Acts only when the list has come to rest, not on every scroll frame.
				if(scrollState==SCROLL_STATE_IDLE) {
					// Resting on the leftmost entry means the oldest loaded period is in view, so
					// an older chunk is prepended and setBarGraph keeps the view on the same
					// entry.
					if(listView.getFirstVisiblePosition() < 1) {
						setBarGraph(true, false);
					} else {
						// Snaps so the chosen entry is the fourth column. Example: first visible
						// 10, 8 visible, so listPosition 14; with listPos 3 entry 14 is shown and
						// 11 becomes first, with listPos 4 entry 13 is shown and 10 stays first.
						updatePosData(listPosition + (3 - listPos));
						listView.setSelection(listPosition - listPos);
					}
				}
			}

			@Override
			public void onScroll(AbsHListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// onScroll can fire before initListData has created the list.
				if(items == null) {
					return;
				}
				listPosition = visibleItemCount/2 + firstVisibleItem;
				// Right edge greater than minus left edge means the first child's centre is still
				// inside the list, so that child counts as a visible column.
				if(view.getChildAt(0).getRight() - 0 >  0 - view.getChildAt(0).getLeft()) {
					listPos = 4;
				} else {
					listPos = 3;
				}
			}
		});

		radio_button = (RadioGroup)v.findViewById(R.id.radio_group_exercise_trend);
		final RadioButton exercise_trend_day = (RadioButton) v
				.findViewById(R.id.exercise_trend_day);
		final RadioButton exercise_trend_week = (RadioButton) v
				.findViewById(R.id.exercise_trend_week);

		final RadioButton exercise_trend_month = (RadioButton) v
				.findViewById(R.id.exercise_trend_month);
		radio_button
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					// Switching mode recolours the three buttons, sets typedata, then rebuilds the
					// list and loads the newest data of the new mode.
					public void onCheckedChanged(RadioGroup radiogroup, int id) {
						switch (id) {
							case R.id.exercise_trend_day:
								exercise_trend_day.setTextColor(HistoryHeartFragment.this
										.getResources().getColor(R.color.white));
								exercise_trend_week.setTextColor(HistoryHeartFragment.this
										.getResources().getColor(R.color.main_gray_text));
								exercise_trend_month.setTextColor(HistoryHeartFragment.this
										.getResources().getColor(R.color.main_gray_text));
								typedata = 0;
								mAdapter.setCountPerPage(countPerPageByDay);
								mAdapter.setMargin(marginByWeek);
								break;
							case R.id.exercise_trend_week:
								exercise_trend_day.setTextColor(HistoryHeartFragment.this
										.getResources().getColor(R.color.main_gray_text));
								exercise_trend_week.setTextColor(HistoryHeartFragment.this
										.getResources().getColor(R.color.white));
								exercise_trend_month.setTextColor(HistoryHeartFragment.this
										.getResources().getColor(R.color.main_gray_text));
								typedata = 1;
								mAdapter.setCountPerPage(countPerPageByWeek);
								mAdapter.setMargin(marginByMonth);
								break;
							case R.id.exercise_trend_month:
								exercise_trend_day.setTextColor(HistoryHeartFragment.this
										.getResources().getColor(R.color.main_gray_text));
								exercise_trend_week.setTextColor(HistoryHeartFragment.this
										.getResources().getColor(R.color.main_gray_text));
								exercise_trend_month.setTextColor(HistoryHeartFragment.this
										.getResources().getColor(R.color.white));
								typedata = 2;
								mAdapter.setCountPerPage(countPerPageByMonth);
								mAdapter.setMargin(marginByYear);
								break;
						}
						// Replaces the list and the adapter, so loading restarts from the present
						// for the chosen mode.
						initListData();
						setBarGraph(true, true);
						// Entry size minus 4 is the current period, three columns left of the
						// future padding at the right end.
						updatePosData(items.size() - 1 - 3);
					}
				});

		// Forwards the finger's x to the curve view while the finger is down or moving; the
		// release sends -1 to clear that position.
		heart_layout.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				final float x = event.getX();
				switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						heart_layout.setTouchPos(-1);
						break;
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_MOVE:
						heart_layout.setTouchPos(x);
						break;
				}
				heart_layout.invalidate();
				// Returning true consumes the gesture, so the view keeps receiving the move and up
				// events after the down.
				return true;
			}
		});
	}

	/**
	 * Drops the old entries and builds an empty list and a fresh adapter in day geometry, then
	 * resets the load state so the next loader acts as a first load.
	 */
	protected void initListData() {
		if(items != null) {
			items.clear();
		}
		mPosition = 1;
		bFirstLoad = true;
		items = new ArrayList<StepsInfo>();
		// Scale for the bar heights in DataAdapter; in every mode the adapter sets mGoal back to
		// this value.
		stepGoal = 230;

		//Initialize adapter
		mAdapter = new DataAdapter(mainHistoryActivity, R.layout.heart_history_item, items,stepGoal,countPerPageByDay,marginByWeek);
		listView.setHeaderDividersEnabled(true);
		listView.setFooterDividersEnabled(true);
		listView.setAdapter(mAdapter);
	}

	/**
	 * Runs the loader for typedata when isLoad is set, then selects and shows an entry; it returns
	 * how many entries were prepended.
	 */
	private int setBarGraph(boolean isLoad,boolean isClear) {
		int nLenReturn = 0;
		switch (typedata) {
			case 0: {
				if(isLoad) nLenReturn = loadDayData();
				break;
			}
			case 1: {
				if(isLoad) nLenReturn = loadWeekData();
				break;
			}
			case 2: {
				if(isLoad) nLenReturn = loadMonthData();
				break;
			}
		}
		// Prepending shifts every existing entry right by nLenReturn, so the last visible position
		// is moved by that count to stay on the same data.
		dataPosition = listView.getLastVisiblePosition();
		// After a mode change the view jumps to the newest entries instead.
		if(isClear) {
			dataPosition=-1;
		}
		// -1 also means nothing is laid out yet, as on the first load, which then starts at the
		// newest entry.
		if(dataPosition == -1) {
			dataPosition = items.size() - 1;
		} else {
			dataPosition = dataPosition + nLenReturn;
		}
		mAdapter.notifyDataSetChanged();
		// Makes dataPosition the seventh, rightmost column and shows the fourth. Example: 30
		// entries after a reset give dataPosition 29, columns 23 to 29, and entry 26 charted,
		// which is the current period.
		listView.setSelection(dataPosition - 6);
		updatePosData(dataPosition-3);
		return nLenReturn;
	}

	/**
	 * Shows entry n: copies its average, maximum and minimum to MainHistoryActivity's static
	 * fields, then sets the date heading and the value fields for the current mode.
	 */
	protected void updatePosData(int n) {
		// Positions from the snapping arithmetic can fall outside the list; those are ignored.
		if(n >= items.size() || n < 0) {
			return;
		}
		// count holds the maximum, countmin the minimum and countavg the average.
		StepsInfo item = items.get(n);
		MainHistoryActivity.averageHearts = item.countavg;
		MainHistoryActivity.maxHearts = item.count;
		MainHistoryActivity.minHearts = item.countmin;
		int i = countPerPageByDay;
		switch (typedata) {
			case 0: {
				i = countPerPageByDay;
				// The date comes from n's distance to the end, not from item.date: entry n is
				// (size - n - 1) days before the last entry, which is today plus 3. Example: size
				// 30 and n 26 give today.
				Date curDate = DateUtil.dateAddDay(new Date(), 0 - (items.size() - n - 1) + 3);

				Date startDate = DateUtil.dateAddDay(new Date(), 0 - (items.size() - n - 1) - (countPerPageByDay - 1));

				SimpleDateFormat sdf = new SimpleDateFormat(getResources().getString(R.string.time_format), Locale.getDefault());
				tvDate.setText(sdf.format(curDate));
				tvDateboot.setText(sdf.format(curDate));
				MainHistoryActivity.recordTime = sdf.format(curDate);
				// An average of 0 is treated as no readings, so all three fields show "--".
				if (item.countavg != 0) {
					heart_avg.setText(item.countavg+getResources().getString(R.string.heart_history_unit));
					heart_max.setText(item.count+getResources().getString(R.string.heart_history_unit));
					heart_min.setText(item.countmin+getResources().getString(R.string.heart_history_unit));
				} else {
					heart_avg.setText("--"+getResources().getString(R.string.heart_history_unit));
					heart_max.setText("--"+getResources().getString(R.string.heart_history_unit));
					heart_min.setText("--"+getResources().getString(R.string.heart_history_unit));
				}
				heart_layout.setVisibility(View.VISIBLE);

				// Only day mode loads the per-minute curve; week and month modes hide it.
				ShowDetailedData(curDate);
				break;
			}
			case 1: {
				i = countPerPageByWeek;
				// Weeks work as days do: three weeks of padding at the end, so n = size - 4 lands
				// on the current week.
				Date curDate = DateUtil.dateAddDay(new Date(), 7*3-7*(items.size()-n-1));
				Date startDate = DateUtil.dateAddDay(new Date(), (0 - (items.size() - n - 1)-(countPerPageByWeek-1))*7);
				int nWeekDay = DateUtil.getYearWeek(curDate);
				int nYear=DateUtil.getYear(curDate);
				// For week number 1 or 50 and up, the year in recordTime is taken from another day
				// of the same week via DateUtil's week helpers rather than from curDate.
				if (nWeekDay==1) {
					nYear=DateUtil.getYear(DateUtil.getLastWeekday(curDate));
				} else if(nWeekDay>=50) {
					nYear=DateUtil.getYear(DateUtil.getFirstOFWeek(curDate));
				}
				if (item.countavg != 0) {
					heart_avg.setText(item.countavg+getResources().getString(R.string.heart_history_unit));
					heart_max.setText(item.count+getResources().getString(R.string.heart_history_unit));
					heart_min.setText(item.countmin+getResources().getString(R.string.heart_history_unit));
				} else {
					heart_avg.setText("--"+getResources().getString(R.string.heart_history_unit));
					heart_max.setText("--"+getResources().getString(R.string.heart_history_unit));
					heart_min.setText("--"+getResources().getString(R.string.heart_history_unit));
				}
				heart_layout.setVisibility(View.GONE);

				// The heading shows the week from its first day to six days later.
				curDate = DateUtil.getFirstOFWeek(curDate);
				SimpleDateFormat sdf = new SimpleDateFormat(getResources().getString(R.string.time_format_week), Locale.getDefault());
				Calendar cal = Calendar.getInstance();
				cal.setTime(curDate);
				cal.add(Calendar.DAY_OF_YEAR, 6);
				tvDate.setText(sdf.format(curDate) + "~" + sdf.format(cal.getTime()));
				tvDateboot.setText(sdf.format(curDate) + "~" + sdf.format(cal.getTime()));
				MainHistoryActivity.recordTime = nYear + getResources().getString(R.string.setting_user_info_birthday_tip2)
						+ sdf.format(curDate) + "~" + sdf.format(cal.getTime());
				break;
			}
			case 2: {
				i = countPerPageByMonth;
				// Same counting in months: the last entry is three months after the current one.
				Date curDate = DateUtil.dateAddMonth(new Date(), 0-(items.size()-n-1)+3);
				Date startDate = DateUtil.dateAddMonth(new Date(), 0-(items.size()-n-1) - (countPerPageByMonth-1));
				SimpleDateFormat sdf = new SimpleDateFormat(getResources().getString(R.string.time_format_month), Locale.getDefault());
				tvDate.setText(sdf.format(curDate));
				tvDateboot.setText(sdf.format(curDate));
				MainHistoryActivity.recordTime = sdf.format(curDate);
				if (item.countavg != 0) {
					heart_avg.setText(item.countavg+getResources().getString(R.string.heart_history_unit));
					heart_max.setText(item.count+getResources().getString(R.string.heart_history_unit));
					heart_min.setText(item.countmin+getResources().getString(R.string.heart_history_unit));
				} else {
					heart_avg.setText("--"+getResources().getString(R.string.heart_history_unit));
					heart_max.setText("--"+getResources().getString(R.string.heart_history_unit));
					heart_min.setText("--"+getResources().getString(R.string.heart_history_unit));
				}
				heart_layout.setVisibility(View.GONE);
				break;
			}
		}
	}
	/**
	 * Fills a 1440-slot series, one slot per minute of the day, from the stored readings of
	 * curDate's day and passes it to the curve view.
	 */
	@SuppressLint("SimpleDateFormat") private void ShowDetailedData(Date curDate) {
		if(mhandle == null) {
			// The handler is first made on the UI thread, where updatePosData runs, so its posts
			// run there as well.
			mhandle = new Handler();
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		final String dayCur = sdf.format(curDate);
		final String startTime = dayCur + " 00:00";
		final String endTime = dayCur + " 23:59";
		// Captured for this call, so the posted runnable can tell whether a newer request followed
		// it.
		final int request = ++detailRequest;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<String> xRawDatas = new ArrayList<String>();
				final ArrayList<Double> yList = new ArrayList<Double>() ;
				// Minutes without a reading stay 0.0; every x label is "0".
				for(int i = 0; i < 1440; i++) {
					xRawDatas.add("0");
					yList.add(0.0);
				}
				String userName = IBraceletplusSQLiteHelper.getRunningData(MainHistoryActivity.iBraceletplusHelper, "userid", "");
				BleDeviceItem deviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(MainHistoryActivity.iBraceletplusHelper);
				String device = "";
				// The stored device key is the device address with its colons removed; with no
				// address it stays empty.
				if(deviceItem.getBleDeviceAddress() != null) {
					device = deviceItem.getBleDeviceAddress()
							.replaceAll(":", "");
				}
				// Locks on the fragment so two workers do not clear and replace
				// healthDataarrayList at the same time.
				synchronized (HistoryHeartFragment.this) {
					if(healthDataarrayList != null) {
						healthDataarrayList.clear();
					}
					healthDataarrayList = IBraceletplusSQLiteHelper.getHealthDataHistoryInfosByDate(MainHistoryActivity.iBraceletplusHelper, 1, userName, device, startTime, endTime);
					for(int i = 0; i < healthDataarrayList.size(); i++) {
						HealthDataHistoryInfoItem item = healthDataarrayList.get(i);
						if(item != null) {
							// Expects addDate as a date, a space and an "HH:mm..." time; the slot
							// is hour * 60 + minute, so a time of "08:30:00" fills slot 510.
							String timeStr = item.addDate.split(" ")[1];
							float value = item.value;
							yList.set(Integer.parseInt(timeStr.split(":")[0])*60 + Integer.parseInt(timeStr.split(":")[1]),(double)value);
						}
					}
				}
				// The view may only be changed on the UI thread, so the series is posted through
				// the handler.
				mhandle.post(new Runnable() {
					@Override
					public void run() {
						// A newer request was started while this one ran, so its result is
						// dropped.
						if(request != detailRequest) {
							return;
						}
						heart_layout.ShowX(true);
						heart_layout.setMstyle(HeartCurveView.Linestyle.Curve);
						heart_layout.setData(yList, xRawDatas,240,60);
					}
				});
			}
		}).start();
	}

	/**
	 * Prepends up to countPerLoad days ending the day before the oldest loaded day, one database
	 * query per day, and returns how many were added.
	 */
	@SuppressLint("SimpleDateFormat") private int loadDayData() {
		// Today plus 3 minus the entry count is the day before the oldest entry. Example: with 30
		// entries, the oldest is today minus 26, so loading resumes at today minus 27.
		Date toDate = DateUtil.dateAddDay(new Date(), -items.size()+3);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		ParsePosition pos = new ParsePosition(0);
		String dateTo = sdf.format(toDate);

		Calendar c = Calendar.getInstance();
		c.setTime(toDate);
		c.add(Calendar.DATE, 0-countPerLoad);
		Date fromDate = c.getTime();
		int addDay = 0;
		// A range reaching before baseDay is cut. Example: fromDate 10 whole days before baseDay
		// gives addDay 9 and 21 days, from toDate back to baseDay itself.
		if(baseDay.getTime() > fromDate.getTime()) {
			Long l = baseDay.getTime() - fromDate.getTime();
			addDay = (int) (l / (24 * 60 * 60 * 1000));
			addDay = addDay - 1;
			c.add(Calendar.DATE, addDay);
		}

		Date curDate = toDate;
		// Without a cut, 30 days are loaded, counting down from toDate.
		int countLoad = countPerLoad - addDay;
		String dateFrom = sdf.format(fromDate);
		String userName = IBraceletplusSQLiteHelper.getRunningData(MainHistoryActivity.iBraceletplusHelper, "userid", "");
		String device = "";
		BleDeviceItem deviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(MainHistoryActivity.iBraceletplusHelper);

		if(deviceItem.getBleDeviceAddress() != null) {
			device = deviceItem.getBleDeviceAddress()
					.replaceAll(":", "");
		}

		for(int i=0;i<countLoad;i++) {
			String day = DateUtil.toDateYYYYMMDD(curDate);
			heartMaxMinItem resultitems = IBraceletplusSQLiteHelper.getHealthDataHistoryInfosByDay(MainHistoryActivity.iBraceletplusHelper, 1, userName, device, day+" 00:00:00", day+" 23:59:59");
			int count = resultitems.max;
			if(count > maxdaypoint) {
				maxdaypoint = count;
			}
			StepsInfo info = new StepsInfo(day, count,resultitems.min,resultitems.average);
			// On a first load the first day built is toDate, the newest, so it is marked current
			// and its date kept in curDate.
			if(items.size() == 0) {
				this.curDate = day;
				info.isCur = true;
			}
			// Each earlier day goes in front, keeping the list in date order.
			items.add(0, info);

			curDate = DateUtil.dateAddDay(curDate, -1);
		}

		mAdapter.notifyDataSetChanged();
		// The first load selects its last entry; later loads move the selection right by the
		// number prepended.
		if(bFirstLoad) {
			mPosition = countLoad-1;
			bFirstLoad = false;
			listView.setSelection(mPosition);
		} else {
			mPosition = mPosition + countLoad;
			listView.setSelection(mPosition);
		}
		return countLoad;
	}
	private int loadWeekData() {
		// Same padding in weeks: on a first load toDate is three weeks ahead, and it then steps
		// back seven days per entry already loaded.
		Date toDate = DateUtil.dateAddDay(new Date(), -items.size()*7+21);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		ParsePosition pos = new ParsePosition(0);
		String dateTo = SysUtils.convertWeekLastDayByDate(toDate, sdf);

		Calendar c = Calendar.getInstance();
		c.setTime(toDate);
		// Goes back countWeekPerLoad weeks; countLoad below is one less than that when no cut is
		// made.
		c.add(Calendar.WEEK_OF_YEAR, 0-countWeekPerLoad);
		Date fromDate = c.getTime();
		int addDay = 0;
		// The cut is tested against baseDay but measured from the start of its week, counting
		// whole weeks in addDay / 7.
		if(baseDay.getTime() > fromDate.getTime()) {
			Long l = firstDayOfBaseWeek.getTime() - fromDate.getTime();
			addDay = (int) (l / (24 * 60 * 60 * 1000));
			addDay = addDay - 1;
			c.add(Calendar.DATE, addDay);
		}

		// With no cut, addDay is 0 and 29 weeks are loaded.
		int countLoad = countWeekPerLoad - addDay/7 -1;
		// Days are walked backward from the last day of toDate's week, so each group of seven days
		// is one whole week.
		Date curDate = DateUtil.dateAddDay(DateUtil.getFirstOFWeek(toDate), 6);
		int dateFrom = SysUtils.convertWeekOfYearByDate(SysUtils.convertWeekFirstDayByDate(fromDate, sdf));
		String userName = IBraceletplusSQLiteHelper.getRunningData(MainHistoryActivity.iBraceletplusHelper, "userid", "");
		IBraceletplusSQLiteHelper.getBindedDevices(MainHistoryActivity.iBraceletplusHelper).getAllItems().entrySet().iterator();
		String device = "";
		BleDeviceItem deviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(MainHistoryActivity.iBraceletplusHelper);
		if(deviceItem.getBleDeviceAddress() != null) {
			device = deviceItem.getBleDeviceAddress().replaceAll(":", "");
		}
		List<StepsInfo> infos = new ArrayList<StepsInfo>();
		String cur = SysUtils.getCurWeekSunday(new Date(), sdf);
		// Days are merged into week entries keyed by DateUtil.getYearWeek; each new key is put in
		// front of infos, so infos ends up oldest first.
		for(int i = countLoad * 7; i>0; i--) {
			String day = DateUtil.toDateYYYYMMDD(curDate);
			heartMaxMinItem resultitems = IBraceletplusSQLiteHelper.getHealthDataHistoryInfosByDay(MainHistoryActivity.iBraceletplusHelper, 1, userName, device, day+" 00:00:00", day+" 23:59:59");
			int count = resultitems.max;
			int min = resultitems.min;
			int avg = resultitems.average;
			if(count > maxdaypoint) {
				maxdaypoint = count;
			}
			// In week mode date holds the week number as text.
			StepsInfo info = new StepsInfo(""+DateUtil.getYearWeek(curDate), count,min,avg);
			boolean bFind = false;
			int nIndex = 0;
			for(int j = 0; j < infos.size(); j++) {
				if(infos.get(j).date.equalsIgnoreCase(""+DateUtil.getYearWeek(curDate))) {
					nIndex = j;
					bFind = true;
					break;
				}
			}
			// A week whose last day falls after this week's Sunday lies in the future; isShow
			// false makes the adapter dim it and hide its bar.
			if(!bFind) {
				if(checktime(cur, SysUtils.convertWeekLastDayByDate(curDate, sdf), "yyyy-MM-dd")) {
					info.isShow = false;
				} else {
					info.isShow = true;
				}
				infos.add(0, info);
			} else {
				// Only days with a nonzero max, min and average change the week; the first such
				// day replaces a week still holding zeros.
				if(count != 0 && min != 0 && avg != 0) {
					if(infos.get(nIndex).count == 0 || infos.get(nIndex).countmin == 0 || infos.get(nIndex).countavg == 0) {
						infos.get(nIndex).count = count;
						infos.get(nIndex).countmin = min;
						infos.get(nIndex).countavg = avg;
					} else {
						if(infos.get(nIndex).count < count) {
							infos.get(nIndex).count = count;
						}
						if(infos.get(nIndex).countmin > min) {
							infos.get(nIndex).countmin = min;
						}
						// The stored average is halved with each new day's: 70 then 80 gives 75,
						// then 90 gives 82 with integer division.
						infos.get(nIndex).countavg = (infos.get(nIndex).countavg + avg) / 2;
					}
				}
				// index goes up for each later day of the week once the week has a nonzero
				// maximum.
				if(infos.get(nIndex).count != 0) {
					infos.get(nIndex).index = infos.get(nIndex).index + 1;
				}
			}
			curDate = DateUtil.dateAddDay(curDate, -1);
		}

		// On a first load the newest week is marked current.
		if(items.size() == 0 && infos.size() > 0) {
			infos.get(infos.size() - 1).isCur = true;
		}
		// The whole chunk goes in front of the existing entries in one step.
		items.addAll(0, infos);

		mAdapter.notifyDataSetChanged();
		if(bFirstLoad) {
			mPosition = countLoad-1;
			bFirstLoad = false;
			listView.setSelection(mPosition);
		} else {
			mPosition = mPosition + countLoad;
			listView.setSelection(mPosition);
		}
		return countLoad;
	}
	private int loadMonthData() {
		// After a load, fewer than countPerLoad entries means the first load was already cut at
		// baseDay, so nothing is added and 0 is returned.
		if(!bFirstLoad && items.size() < countPerLoad) {
			return 0;
		}
		// Three months of padding, as in the other modes: on a first load toDate is three months
		// ahead.
		Date toDate = DateUtil.dateAddMonth(new Date(), -items.size());
		toDate = DateUtil.dateAddMonth(toDate, 3);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
		ParsePosition pos = new ParsePosition(0);
		String dateTo = sdf.format(toDate);

		Calendar c = Calendar.getInstance();
		c.setTime(toDate);
		c.add(Calendar.MONTH, 0-countPerLoad);
		Date fromDate = c.getTime();
		int addDay = 0;

		// Counts whole months as year * 12 + month. Example: fromDate five months before baseDay's
		// month gives addDay 4 and 27 months.
		if(baseDay.getTime() > fromDate.getTime()) {
			Calendar c1 = Calendar.getInstance();
			c1.setTime(baseDay);
			Calendar c2 = Calendar.getInstance();
			c2.setTime(fromDate);

			Long l = c1.get(Calendar.YEAR) * 12L + c1.get(Calendar.MONTH)
					- (c2.get(Calendar.YEAR) * 12L + c2.get(Calendar.MONTH));
			addDay = l.intValue() - 1;
			c.add(Calendar.MONTH, addDay);
		}

		Date curDate = toDate;
		// Without a cut, 31 months are loaded, from toDate back to fromDate inclusive.
		int countLoad = countPerLoad - addDay + 1;
		String dateFrom = sdf.format(fromDate);
		String userName = IBraceletplusSQLiteHelper.getRunningData(MainHistoryActivity.iBraceletplusHelper, "userid", "");
		IBraceletplusSQLiteHelper.getBindedDevices(MainHistoryActivity.iBraceletplusHelper).getAllItems().entrySet().iterator();
		String device = "";
		BleDeviceItem deviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(MainHistoryActivity.iBraceletplusHelper);
		if(deviceItem.getBleDeviceAddress() != null) {
			device = deviceItem.getBleDeviceAddress().replaceAll(":", "");
		}
		for(int i=0;i<countLoad;i++) {
			String day = DateUtil.toDateYYYYMM(curDate);
			// Each month is queried from day 01 to day 31 of its "yyyy-MM" string.
			heartMaxMinItem resultitems = IBraceletplusSQLiteHelper.getHealthDataHistoryInfosByDay(MainHistoryActivity.iBraceletplusHelper, 1, userName, device, day+"-01 00:00:00", day+"-31 23:59:59");
			int count = resultitems.max;
			if(count > maxdaypoint) {
				maxdaypoint = count;
			}
			StepsInfo info = new StepsInfo(day, count,resultitems.min,resultitems.average);
			if(items.size() == 0) {
				info.isCur = true;
			}
			items.add(0, info);

			curDate = DateUtil.dateAddMonth(curDate, -1);
		}

		mAdapter.notifyDataSetChanged();
		if(bFirstLoad) {
			mPosition = countLoad-1;
			bFirstLoad = false;
			listView.setSelection(mPosition);
		} else {
			mPosition = mPosition + countLoad;
			listView.setSelection(mPosition);
		}
		return countLoad;
	}

	/**
	 * True only when c1 is strictly before c2 under the pattern; equal or later gives false. The
	 * adapter calls it with today and an entry's date to dim future periods.
	 */
	@SuppressLint("SimpleDateFormat") private boolean checktime(String c1, String c2, String pattern) {
		DateFormat df = new SimpleDateFormat(pattern);
		Calendar cl1 = Calendar.getInstance();
		Calendar cl2 = Calendar.getInstance();
		try {
			cl1.setTime(df.parse(c1));
			cl2.setTime(df.parse(c2));
		} catch (ParseException e) {
			System.err.println("格式不正确");
		}
		// 相同舍弃执行，c1开始时间早于c2结束时间
		int result = cl1.compareTo(cl2);
		// If either string fails to parse, its Calendar keeps the current time from getInstance
		// and that value is compared.
		if (result == 0) {
			return false;
		} else if (result < 0) {
			return true;
		} else {
			System.out.println("c1大于c2");
			return false;
		}
	}

	/**
	 * Formats the current time with the given pattern, giving today's key for checktime.
	 */
	@SuppressLint("SimpleDateFormat") private String getCurTime(String pattern) {
		Date l = DateUtil.dateAddDay(new Date(), 0);
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		return sdf.format(l);
	}

	/**
	 * One column: count is the maximum reading, countmin the minimum and countavg the average;
	 * date is "yyyy-MM-dd", a week number or "yyyy-MM" depending on the mode.
	 */
	class StepsInfo {
		public int index;
		public int count;
		public String date;
		public boolean isCur;
		public boolean isShow;
		public int countmin;
		public int countavg;
		public StepsInfo(String date, int count,int min,int avg) {
			this.date = date;
			this.count = count;
			this.countmin = min;
			this.countavg = avg;
			this.isCur = false;
			this.isShow = true;
			this.index=0;
		}
	}

	/**
	 * Draws each StepsInfo as a column whose width comes from the list's width and whose bar
	 * heights scale against mGoal; it reads the fragment's typedata to pick the label format.
	 */
	class DataAdapter extends ArrayAdapter<StepsInfo> {
		LayoutInflater mInflater;
		int mResource;
		List<StepsInfo> mItems;
		private int mGoal;
		private Context context;
		private int mCountPerPage;
		private int mDayGoal;
		private int mMargin;
		private int fixGoal=30000;

		/**
		 * Stable ids rest on getItemId, which uses each entry's identity hash, so an id follows
		 * its object when older entries are prepended.
		 */
		@Override
		public boolean hasStableIds() {
			return true;
		}

		public DataAdapter(Context context, int resource,
						   List<StepsInfo> items, int goal, int countPerPage, int margin) {
			super(context, resource,items);
			mInflater = LayoutInflater.from(context);
			mResource = resource;
			mItems = items;
			mCountPerPage = countPerPage;
			mMargin = margin;
			mDayGoal = goal;
			mGoal = goal;
			this.context = context;
		}

		public void setGoal(int goal) {
			mGoal = fixGoal;
		}

		public void setCountPerPage(int countPerPage) {
			mCountPerPage = countPerPage;
		}

		public void setMargin(int margin) {
			mMargin = margin;
		}

		/**
		 * StepsInfo does not override hashCode, so the id comes from the object itself, not from
		 * its values.
		 */
		public long getItemId(int position) {
			StepsInfo mySteps = getItem(position);
			return mySteps.hashCode();
		}

		/**
		 * Also serves as the column count in the width calculation, so it sets how many columns
		 * fit across the list.
		 */
		public int getViewTypeCount() {
			return mCountPerPage;
		}

		/**
		 * Gives 0, 1 or 2, which must stay below getViewTypeCount.
		 */
		public int getItemViewType(int postion) {
			return postion%3;
		}

		@SuppressLint("NewApi") public View getView(int position, View convertView,
														   ViewGroup parent) {
			View view;

			if (convertView == null) {
				view = mInflater.inflate(mResource, parent, false);
			} else {
				view = convertView;
			}

			int posTag = position;

			ImageView view_ivProgressImg = (ImageView) view.findViewById(R.id.ivProgressBg);
			LinearLayout view_ivProgress = (LinearLayout)view.findViewById(R.id.ivProgress);
			TextView TvDate = (TextView) view.findViewById(R.id.tvDate);

			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) view_ivProgressImg.getLayoutParams();
			int lHeight = parent.getHeight();
			// Width is an equal share of the list minus both margins. Example: 700 px wide, 7
			// columns and margin 25 give a 50 px bar in a 100 px column.
			param.width = parent.getWidth() / getViewTypeCount() - mMargin * 2;
			param.leftMargin = mMargin;
			param.rightMargin = mMargin;
			view_ivProgressImg.setLayoutParams(param);

			LinearLayout.LayoutParams tvParam = (LinearLayout.LayoutParams) TvDate.getLayoutParams();
			tvParam.width = parent.getWidth() / getViewTypeCount();
			TvDate.setLayoutParams(tvParam);

			int count = mItems.get(posTag).count;
			int countmin = mItems.get(posTag).countmin;
			switch (typedata) {
				case 0: {
					mGoal = mDayGoal;
					String dateTime = mItems.get(posTag).date;

					// A day after today is dimmed and its bar hidden, which covers the three
					// padding days.
					if (checktime(getCurTime("yyyy-MM-dd"), dateTime, "yyyy-MM-dd")) {
						TvDate.setTextColor(getResources().getColor(R.color.white50));
						view_ivProgressImg.setVisibility(View.INVISIBLE);
					} else {
						TvDate.setTextColor(getResources().getColor(R.color.white));
						view_ivProgressImg.setVisibility(View.VISIBLE);
					}

					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
					ParsePosition pos = new ParsePosition(0);
					Date strtodate = null;
					try {
						strtodate = formatter.parse(dateTime);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					// The label is the short weekday name; if parsing fails the raw date string is
					// shown.
					SimpleDateFormat sdf = new SimpleDateFormat("EEE");
					TvDate.setText(strtodate != null ? sdf.format(strtodate.getTime()) : dateTime);
					TvDate.setPadding(0, 0, 0, 0);
					TvDate.setGravity(Gravity.CENTER);
					TvDate.setVisibility(View.VISIBLE);
					if(mItems.get(posTag).isCur) {
						view_ivProgress.setBackgroundResource(R.drawable.heart_item_selected_img);
					} else {
						view_ivProgress.setBackgroundResource(R.drawable.heart_item_selected_img);
					}
					break;
				}
				case 1: {
					int dayAvageCount  = mItems.get(posTag).index;
					mGoal = mDayGoal;
					String dateTime = mItems.get(posTag).date;
					// Weeks use isShow, set by the loader, instead of comparing dates.
					if(!mItems.get(posTag).isShow) {
						TvDate.setTextColor(getResources().getColor(R.color.white50));
						view_ivProgressImg.setVisibility(View.GONE);
					} else {
						TvDate.setTextColor(getResources().getColor(R.color.white));
						view_ivProgressImg.setVisibility(View.VISIBLE);
					}
					TvDate.setText(dateTime+getResources().getString(R.string.history_week));
					TvDate.setPadding(0, 0, 0, 0);
					TvDate.setGravity(Gravity.CENTER);
					TvDate.setVisibility(View.VISIBLE);
					if(mItems.get(posTag).isCur) {
						view_ivProgress.setBackgroundResource(R.drawable.heart_item_selected_img);
					} else {
						view_ivProgress.setBackgroundResource(R.drawable.heart_item_selected_img);
					}
					break;
				}
				case 2: {
					mGoal = mDayGoal;
					String dateTime = mItems.get(posTag).date;
					// Month mode compares "yyyy-MM" strings and labels each column with the short
					// month name.
					if (checktime(getCurTime("yyyy-MM"), dateTime, "yyyy-MM")) {
						TvDate.setTextColor(getResources().getColor(R.color.white50));
						view_ivProgressImg.setVisibility(View.INVISIBLE);
					} else {
						TvDate.setTextColor(getResources().getColor(R.color.white));
						view_ivProgressImg.setVisibility(View.VISIBLE);
					}
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM");
					ParsePosition pos = new ParsePosition(0);
					Date strtodate = null;
					try {
						strtodate = formatter.parse(dateTime);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					SimpleDateFormat sdf = new SimpleDateFormat("MMM");
					TvDate.setText(sdf.format(strtodate));
					TvDate.setPadding(0, 0, 0, 0);
					TvDate.setGravity(Gravity.CENTER);
					TvDate.setVisibility(View.VISIBLE);
					if(mItems.get(posTag).isCur) {
						view_ivProgress.setBackgroundResource(R.drawable.heart_item_selected_img);
					} else {
						view_ivProgress.setBackgroundResource(R.drawable.heart_item_selected_img);
					}
					break;
				}
			}

			HeartItemMaxView view_MaxProgress = (HeartItemMaxView)view.findViewById(R.id.MaxProgress);
			HeartItemMinView view_MinProgress = (HeartItemMinView)view.findViewById(R.id.MinProgress);
			LinearLayout.LayoutParams imgparam = (LinearLayout.LayoutParams)view_MaxProgress.getLayoutParams();
			// Heights scale by mGoal against the list height, and the maximum is capped at the
			// full height. Example: height 460 and goal 230 turn a maximum of 120 into 240 px.
			int maxHeight = count * lHeight / mGoal;
			if(maxHeight > lHeight) {
				maxHeight = lHeight;
			}
			int minHeight = lHeight * countmin / mGoal;
			// Keeps at least 20 px between the two heights when they differ. Example: maximum 240
			// px and minimum 230 px move the minimum to 220 px.
			if(minHeight != maxHeight && maxHeight - minHeight < 20) {
				minHeight = maxHeight - 20;
			}
			imgparam.height = maxHeight;
			imgparam.width = MainHistoryActivity.viewHightMin;
			imgparam.leftMargin = mMargin;
			imgparam.rightMargin = mMargin;

			view_MaxProgress.setLineHeight((float) (maxHeight - minHeight));
			view_MaxProgress.setLayoutParams(imgparam);

			LinearLayout.LayoutParams imgminparam = (LinearLayout.LayoutParams)view_MinProgress.getLayoutParams();
			imgminparam.height = minHeight;
			// A negative top margin equal to its own height pulls the minimum bar back over the
			// preceding maximum bar instead of below it.
			imgminparam.topMargin = -imgminparam.height;
			view_MinProgress.setLayoutParams(imgminparam);
			return view;
		}
	}

	@Override
	public void onClick(View v) {

	}
}
