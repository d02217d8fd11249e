/*
 * Shows the day-by-day history of one watch sport mode, chosen by the "sport_mode" intent extra.
 * It draws a horizontal strip of daily calorie bars and, below it, a list of only the days that
 * have calories. loadDayData reads up to sixty days at a time from the SQLite history for the
 * current user and most recent device. It prepends one StepsInfo per day to items, which stays
 * oldest first, and appends non-zero days to itemsBootm, which runs newest first. DataAdapter and
 * MoreSportItemAdapter hold those lists by reference, so every load is followed by
 * notifyDataSetChanged. The scroll listener snaps the strip to whole bars and passes the centred
 * day to updatePosData, which fills the date and calorie labels and the values the share button
 * sends.
 */
package com.lanratra.ibraceletplus.smartwristband2.newui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband2.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband2.bean.DeviceSportHistoryItem;
import com.lanratra.ibraceletplus.smartwristband2.main.AppDataShareActivity;
import com.lanratra.ibraceletplus.smartwristband2.main.MainHistoryActivity;
import com.lanratra.ibraceletplus.smartwristband2.util.DateUtil;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.AbsHListView.OnScrollListener;
import it.sephiroth.android.library.widget.HListView;

import java.text.DateFormat;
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

public class DeviceSportHistoryActivity extends BleFragmentActivity {
	/**
	 * Date string of the first item built while items was empty, which is the newest day of the
	 * first load and the only item flagged isCur.
	 */
	protected String curDate;

	private TextView tvDate;
	private TextView tvCalorie;
	private HListView listView;
	/**
	 * Full-height value for the bars: the stored step goal converted by calcCalorie in
	 * initListData, so it is compared against calories, not steps.
	 */
	private Integer stepGoal;
	/**
	 * Index in items of the rightmost shown bar in setBarGraph; the centred day is three below it.
	 */
	protected int dataPosition;
	/**
	 * Kept on the same item across loads: set to the newest index on the first load, then raised
	 * by the number of days prepended on each later load, because prepending shifts every older
	 * index.
	 */
	protected int mPosition = 1;
	private List<StepsInfo> items = null;
	private ArrayList<StepsInfo> itemsBootm = null;
	/**
	 * True until the first loadDayData finishes; it picks how mPosition is computed.
	 */
	private boolean bFirstLoad = true;
	private DataAdapter mAdapter = null;
	private ListView root_listview;
	private int countPerPageByDay = 7; // 每页显示多少条
	private int countPerLoad = 60; // 每次加载多少条

	/**
	 * Left and right margin, in pixels, given to each bar inside its slot of one seventh of the
	 * strip width.
	 */
	private int marginByWeek = 25;
	private TextView history_title;

	private MoreSportItemAdapter moreSportItemAdapter;

	private int sport_mode;

	/**
	 * Largest daily calorie total seen by loadDayData, starting at 5000; it only grows.
	 */
	private int maxdaypoint = 5000;
	/**
	 * Index of the middle visible item, refreshed on every scroll event.
	 */
	private int listPosition = 0;
	/**
	 * Distance back from listPosition that the snap selects: 4 when the first visible bar is
	 * mostly on screen, 3 when it is mostly scrolled off.
	 */
	private int listPos = 3;

	/**
	 * Static, so it is shared by every instance; updatePosData overwrites it with the label of the
	 * centred day and the share button sends it as "time".
	 */
	public static String recordTime = "2016-12-19";
	private DecimalFormat countFmt;

	/**
	 * These four fields hold the centred day's values as set by updatePosData and are what the
	 * share button puts in its bundle.
	 */
	@SuppressLint("SimpleDateFormat")
	private int DeviceSportSteps = 0;
	private int DeviceSportTime = 0;
	private int DeviceSportType = 0;
	private int DeviceSportcal = 0;
	/**
	 * Only 0 is ever assigned in this class, so the day branches in setBarGraph, updatePosData and
	 * DataAdapter always run.
	 */
	private int typedata = 0;
	/**
	 * Earliest day loadDayData will include; set in initview.
	 */
	private Date baseDay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.device_sport_history_activity);

		// Sends whatever day updatePosData last recorded; before any day is centred the fields
		// still hold their initial values.
		findViewById(R.id.share_layout).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent appDataShareIntent = new Intent(
								DeviceSportHistoryActivity.this,
								AppDataShareActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("time", recordTime);
						bundle.putInt("DeviceSportType", DeviceSportType);
						bundle.putInt("DeviceSportSteps", DeviceSportSteps);
						bundle.putInt("DeviceSportTime", DeviceSportTime);
						bundle.putInt("DeviceSportcal", DeviceSportcal);
						appDataShareIntent.putExtra("bundle", bundle);
						appDataShareIntent.putExtra("type", "sport");
						startActivity(appDataShareIntent);
					}
				});

		// Groups thousands with no decimals, e.g. 12345 becomes "12,345" where the locale uses a
		// comma.
		countFmt = new DecimalFormat(",##0");
		bStopService = false;

		findViewById(R.id.llMenu).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();

			}
		});

		// getExtras returns null when the intent carries no extras, so callers must supply
		// "sport_mode" or this line throws.
		sport_mode = getIntent().getExtras().getInt("sport_mode");

		history_title = (TextView) findViewById(R.id.history_title);

		// Only modes 8 to 11 and 1024 get a title; any other value keeps the layout's own title
		// text.
		switch (sport_mode) {
		case 8:
			history_title.setText(getResources().getString(
					R.string.device_sport_mode_running));
			break;
		case 9:
			history_title.setText(getResources().getString(
					R.string.device_sport_mode_swimming));
			break;
		case 10:
			history_title.setText(getResources().getString(
					R.string.device_sport_mode_pingpong));
			break;
		case 11:
			history_title.setText(getResources().getString(
					R.string.device_sport_mode_badminton));
			break;
		case 1024:
			history_title.setText(getResources().getString(
					R.string.device_sport_mode_bicycle));
			break;

		default:
			break;
		}

		// Order matters: initview finds the strip that initListData gives its adapter, and
		// setBarGraph needs both adapters before it loads the first block and centres today.
		initview();
		initListData();

		setBarGraph(true, false);
	}

	@SuppressLint("SimpleDateFormat")
	private void initview() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		try {
			String strBaseDay;

			// Fixed lower bound for history loads; loadDayData shortens any block that would reach
			// before it.
			strBaseDay = "2015-01-01";
			baseDay = sdf.parse(strBaseDay);
			DateUtil.getFirstOFWeek(baseDay);

		} catch (ParseException e) {
			e.printStackTrace();
		}

		listView = (HListView) findViewById(R.id.hListView);
		tvDate = (TextView) findViewById(R.id.tvDate);
		tvCalorie = (TextView) findViewById(R.id.tvCalorie);
		listView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsHListView view, int scrollState) {
				// Example with eight partly shown bars from first index 50: listPosition is 54;
				// with listPos 4 the strip selects 50 and shows day 53, with listPos 3 it selects
				// 51 and shows day 54, so the shown day is always the selected index plus 3, the
				// middle of seven bars.
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					// Reaching index 0 means no older bars remain to the left, so the next older
					// block is loaded and prepended.
					if (listView.getFirstVisiblePosition() < 1) {
						setBarGraph(true, false);
					} else {
						updatePosData(listPosition + (3 - listPos));
						listView.setSelection(listPosition - listPos);
					}
				}
			}

			@Override
			public void onScroll(AbsHListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (items == null)
					return;
				listPosition = firstVisibleItem + visibleItemCount / 2;
				View first2view = view.getChildAt(0);
				// the first child's centre is still on screen
				if (first2view.getRight() - 0 > 0 - first2view.getLeft()) {
					// getRight() > -getLeft() is the same test as left + right > 0, i.e. the
					// child's midpoint has a positive x.
					listPos = 4;
				} else {
					listPos = 3;
				}
			}
		});
	}

	/**
	 * Builds fresh empty lists and both adapters around them; it must run before any load, since
	 * loadDayData and the adapters share these exact list objects.
	 */
	protected void initListData() {

		if (items != null)
			items.clear();
		mPosition = 1;

		bFirstLoad = true;
		items = new ArrayList<StepsInfo>();
		itemsBootm = new ArrayList<StepsInfo>();
		// The goal is stored as text with "4000" as default; a non-numeric value makes
		// Integer.valueOf throw NumberFormatException.
		String StepGoal = IBraceletplusSQLiteHelper.getRunningData(
				MainActivity.iBraceletplusHelper, "goal_step", String.valueOf(4000));

		stepGoal = Integer.valueOf(StepGoal);
		stepGoal = calcCalorie(stepGoal);
		mAdapter = new DataAdapter(this, R.layout.step_item, items, stepGoal,
				countPerPageByDay, marginByWeek);
		listView.setHeaderDividersEnabled(true);
		listView.setFooterDividersEnabled(true);
		listView.setAdapter(mAdapter);
		root_listview = (ListView) findViewById(R.id.root_listview);
		moreSportItemAdapter = new MoreSportItemAdapter(
				DeviceSportHistoryActivity.this, itemsBootm);
		root_listview.setAdapter(moreSportItemAdapter);
	}

	/**
	 * Loads an older block when bLeft, then scrolls so the bar at dataPosition is the seventh and
	 * last shown, reports the day three before it as the centre, and returns how many days were
	 * loaded.
	 */
	private int setBarGraph(boolean bLeft, boolean bAddToLast) {
		int loadCount = 0;
		if (typedata == 0)
			if (bLeft)
				loadCount = loadDayData();
		// Read before the new rows are laid out, so it still indexes the content as it was before
		// the load.
		dataPosition = listView.getLastVisiblePosition();
		if (bAddToLast)
			dataPosition = -1;
		// Example for the first load: 60 items give dataPosition 59, selection 53 and centred day
		// 56, which is today because item 59 is three days after today.
		if (dataPosition == -1) {
			dataPosition = items.size() - 1;
		} else {
			// Older days were inserted at the front, so the same bar moved right by loadCount,
			// e.g. last visible 9 after loading 60 becomes 69.
			dataPosition += loadCount;
		}
		mAdapter.notifyDataSetChanged();
		moreSportItemAdapter.notifyDataSetChanged();
		listView.setSelection(dataPosition - 6);
		updatePosData(dataPosition - 3);
		return loadCount;
	}

	/**
	 * Out-of-range positions are ignored, so callers may pass centre indexes computed near either
	 * end of the list.
	 */
	protected void updatePosData(int pos) {
		if (pos >= items.size())
			return;
		if (pos < 0)
			return;
		StepsInfo item = items.get(pos);
		DecimalFormat df = new DecimalFormat(",##0");
		df.applyPattern(",##0");
		tvCalorie.setText(df.format(item.cal)
				+ getResources().getString(R.string.calorie_unit));
		DeviceSportSteps = item.step;
		// totaltime is text and is divided by 60 here; missing days carry "0", and text that is
		// not an integer throws NumberFormatException.
		DeviceSportTime = Integer.parseInt(item.totaltime) / 60;
		DeviceSportType = sport_mode;
		DeviceSportcal = item.cal;
		df.applyPattern(",##0");
		if (typedata == 0) {
			// The date is worked out from now rather than read from item.date: the last item is
			// three days ahead of now, and pos lies size - pos - 1 days before it. With 60 items
			// and pos 56 the offset is -3 + 3 = 0, today.
			Date strartpos = DateUtil.dateAddDay(new Date(), 0
					- (items.size() - pos - 1) + 3);
			Date endpos1 = DateUtil.dateAddDay(new Date(), 0
					- (items.size() - pos - 1) - (countPerPageByDay - 1));

			SimpleDateFormat sdf = new SimpleDateFormat(
					getResources().getString(R.string.time_format),
					Locale.getDefault());
			tvDate.setText(sdf.format(strartpos));
			// Built from the localized time_format string, so recordTime follows the device locale
			// and not the yyyy-MM-dd form.
			recordTime = tvDate.getText().toString();
		}
	}

	@SuppressLint("SimpleDateFormat")
	private int loadDayData() {
		// With an empty list this is three days after now, so the strip also holds three future
		// days; with 60 items it is 57 days before now, the day before the current oldest bar.
		Date today = DateUtil.dateAddDay(new Date(), -items.size() + 3);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		ParsePosition pos = new ParsePosition(0);
		String day0 = sdf.format(today);

		Calendar firstCal = Calendar.getInstance();
		firstCal.setTime(today);
		firstCal.add(Calendar.DATE, 0 - countPerLoad);
		Date firstDay = firstCal.getTime();

		int adjCount = 0;
		// When the block would start before baseDay it is shortened: adjCount is the whole days
		// from firstDay to baseDay minus one, and rollCount drops by that amount.
		if (baseDay.getTime() > firstDay.getTime()) {
			adjCount = (int) ((baseDay.getTime() - firstDay.getTime()) / (1000 * 60 * 60 * 24)) - 1;
			firstCal.add(Calendar.DATE, adjCount);
		}
		int rollCount = countPerLoad - adjCount;
		String day1 = sdf.format(firstDay);
		// History is keyed by user id and by the address of the most recent device; with no stored
		// address the empty string is used.
		String userId = IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "userid", "");
		BleDeviceItem recentBleInfo = IBraceletplusSQLiteHelper
				.getBleDeviceInfo(iBraceletplusHelper);

		String strMac = "";
		if (recentBleInfo.getBleDeviceAddress() != null)
			strMac = recentBleInfo.getBleDeviceAddress();
		HashMap<String, DeviceSportHistoryItem> itemMap = IBraceletplusSQLiteHelper
				.getDeviceSportHistory(iBraceletplusHelper, userId, strMac,
						sport_mode, day1, day0)
				.getAlHistoryItem();
		// One pass per day, stepping back one day at a time; days absent from the map become zero
		// rows so every day gets exactly one bar.
		for (int i = 0; i < rollCount; i++) {
			String toDate = DateUtil.toDateYYYYMMDD(today);
			if (!itemMap.containsKey(toDate)) {
				StepsInfo item = new StepsInfo(toDate, 0, 0, 0, "0");
				// Only the very first item ever added is marked current, so the selected bar image
				// goes to the newest day of the first load.
				if (items.size() == 0) {
					curDate = toDate;
					item.isCur = true;
				}
				items.add(0, item);
			} else {
				// Named steps but holds the calorie total, which StepsInfo stores as cal and the
				// bar heights use.
				int steps = itemMap.get(toDate).getCalorie();
				int step = itemMap.get(toDate).getStep();
				int distance = itemMap.get(toDate).getDistance();
				String totaltime = itemMap.get(toDate).getTotalTime();

				if (steps > maxdaypoint) {
					maxdaypoint = steps;
				}
				StepsInfo item = new StepsInfo(toDate, steps, step, distance,
						totaltime);
				if (items.size() == 0) {
					curDate = toDate;
					item.isCur = true;
				}
				items.add(0, item);
				// Only days with calories join the lower list; it is filled while walking
				// backwards, so it runs newest first, and later loads append older days after the
				// existing rows.
				if (item.cal != 0) {
					itemsBootm.add(item);
				}

			}
			today = DateUtil.dateAddDay(today, -1);
		}
		mAdapter.notifyDataSetChanged();
		moreSportItemAdapter.notifyDataSetChanged();
		// After the first load mPosition is the newest bar; later loads shift it by the prepended
		// count so the view stays on the same day.
		if (bFirstLoad) {
			mPosition = rollCount - 1;
			bFirstLoad = false;
			listView.setSelection(mPosition);
		} else {
			mPosition += rollCount;
			listView.setSelection(mPosition);
		}
		return rollCount;
	}

	@SuppressLint("SimpleDateFormat")
	private boolean checktime(String date1, String date2, String pattern) {
		boolean ret = false;
		DateFormat df = new SimpleDateFormat(pattern);
		Calendar c1 = Calendar.getInstance();
		Calendar c2 = Calendar.getInstance();
		try {
			c1.setTime(df.parse(date1));
			c2.setTime(df.parse(date2));
		} catch (ParseException e) {
			System.err.println("格式不正确");
		}
		int result = c1.compareTo(c2);
		if (result == 0)
			ret = false;
		else if (result < 0)
			ret = true;
		else {
			System.out.println("c1大于c2");
			ret = false;
		}
		return ret;
	}

	@SuppressLint("SimpleDateFormat")
	private String getCurTime(String pattern) {
		Date today = DateUtil.dateAddDay(new Date(), 0);
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		String day0 = sdf.format(today);
		return day0;
	}

	/**
	 * Draws each StepsInfo in items as one bar, its height scaled from calories against the goal,
	 * with a short weekday label under it.
	 */
	class DataAdapter extends ArrayAdapter<StepsInfo> {
		LayoutInflater mInflater;
		int mResource;
		List<StepsInfo> mItems;
		private int mGoal;
		private int mCountPerPage;
		private int mMargin;
		/**
		 * Value setGoal installs; in day mode getView resets mGoal to mDayGoal before each bar is
		 * sized.
		 */
		private int fixGoal = 30000;

		private int mDayGoal;

		public DataAdapter(Context context, int resource,
				List<StepsInfo> objects, int dayGoal, int countPerPage,
				int margin) {
			super(context, resource, objects);
			mInflater = LayoutInflater.from(context);
			mResource = resource;
			mItems = objects;
			mCountPerPage = countPerPage;
			mMargin = margin;
			mDayGoal = dayGoal;
			mGoal = dayGoal;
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

		@Override
		public long getItemId(int position) {
			// StepsInfo does not override hashCode, so the id is the object's identity hash, which
			// stays the same while that object remains in the list.
			return getItem(position).hashCode();
		}

		@Override
		public int getViewTypeCount() {
			// Also the number of slots across the strip: each bar gets parent width divided by
			// this count, seven by default.
			return mCountPerPage;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public int getItemViewType(int position) {
			// Yields only 0, 1 or 2, all below the type count.
			return (position % 3);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = mInflater.inflate(mResource, parent, false);

			@SuppressWarnings("unused")
			int count = mItems.size();
			ImageView ivBg = (ImageView) convertView
					.findViewById(R.id.ivProgressBg);
			ImageView ivProgress = (ImageView) convertView
					.findViewById(R.id.ivProgress);
			TextView tvDate = (TextView) convertView
					.findViewById(R.id.tvDate);

			LinearLayout.LayoutParams pmBg = (LinearLayout.LayoutParams) ivBg
					.getLayoutParams();
			// Example: a 700 px wide parent and 25 px margin give 100 px slots and a 50 px wide
			// background track.
			int maxHeight = parent.getHeight();
			pmBg.width = parent.getWidth() / getViewTypeCount() - mMargin * 2;
			pmBg.leftMargin = mMargin;
			pmBg.rightMargin = mMargin;
			ivBg.setLayoutParams(pmBg);

			LinearLayout.LayoutParams lpDate = (LinearLayout.LayoutParams) tvDate
					.getLayoutParams();
			lpDate.width = parent.getWidth() / getViewTypeCount();
			tvDate.setLayoutParams(lpDate);
			StepsInfo item = mItems.get(position);
			int steps = item.cal;
			if (typedata == 0) {
				mGoal = mDayGoal;
				String label = item.date;
				// Days after today hide the background track; today and earlier days show it.
				if (checktime(getCurTime("yyyy-MM-dd"), label, "yyyy-MM-dd")) {
					tvDate.setTextColor(getResources()
							.getColor(R.color.white));
					ivBg.setVisibility(View.INVISIBLE);
				} else {
					tvDate.setTextColor(getResources()
							.getColor(R.color.white));
					ivBg.setVisibility(View.VISIBLE);
				}
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				ParsePosition pos = new ParsePosition(0);
				Date dt = null;
				try {
					dt = sdf.parse(label);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// The label becomes the short weekday name in the default locale; if the date
				// failed to parse the raw date text is shown.
				sdf.applyPattern("EEE");
				String day0 = "";
				if (dt != null) {
					day0 = sdf.format(dt.getTime());
				} else {
					day0 = label;
				}
				tvDate.setText(day0);
				tvDate.setPadding(0, 0, 0, 0);
				tvDate.setGravity(Gravity.CENTER);
				tvDate.setVisibility(View.VISIBLE);

				if (item.isCur) {
					ivProgress.setImageResource(R.drawable.step_item_selected_img);
				} else {
					ivProgress.setImageResource(R.drawable.step_item_unselected_img);
				}
			}

			// Example: 400 px after padding, goal 200 and 50 calories give 100 px; 1 calorie gives
			// 2 px, raised to viewHightMin when that is larger; totals above the goal are capped
			// so the bar never exceeds the available height.
			maxHeight -= MainHistoryActivity.paddingTop;
			LinearLayout.LayoutParams lpProgress = (LinearLayout.LayoutParams) ivProgress
					.getLayoutParams();
			if (steps >= mGoal)
				steps = mGoal;
			int height = steps * maxHeight / mGoal;
			if (height <= maxHeight) {
				if (height < MainHistoryActivity.viewHightMin && height > 0)
					height = MainHistoryActivity.viewHightMin;
			} else {
				height = maxHeight;
			}
			int width = MainHistoryActivity.viewHightMin;
			lpProgress.height = height;
			lpProgress.width = width;
			lpProgress.leftMargin = mMargin;
			lpProgress.rightMargin = mMargin;
			ivProgress.setLayoutParams(lpProgress);
			return convertView;
		}
	}

	/**
	 * One day's record: date as yyyy-MM-dd text, calories in cal, step count, distance and total
	 * time as text; isCur selects the highlighted bar image.
	 */
	class StepsInfo {
		public StepsInfo(String date, int steps, int step, int distance,
				String totaltime) {
			this.date = date;
			this.cal = steps;
			this.step = step;
			this.distance = distance;
			this.totaltime = totaltime;
			this.isCur = false;
			this.isShow = true;
		}

		public String date;
		public int cal;
		public int step;
		public int distance;
		public String totaltime;
		public boolean isCur;
		public boolean isShow;
	}

	/**
	 * Lists itemsBootm, one row per day that has calories, reusing rows through a ViewHolder kept
	 * as each view's tag.
	 */
	public class MoreSportItemAdapter extends BaseAdapter {

		private List<StepsInfo> arrayList;
		private Context cx;

		public MoreSportItemAdapter(Context context,
				List<StepsInfo> moreSportBeanList) {
			this.cx = context;

			arrayList = moreSportBeanList;
		}

		@Override
		public int getCount() {

			return arrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return arrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row keeps the visibilities set for its previous day, so the trajectory
			// image and date label are reset right after this branch and each mode case sets the
			// fields it needs.
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {

				convertView = LayoutInflater.from(cx).inflate(
						R.layout.moresport_history_the_day_item, null);
				holder = new ViewHolder();

				holder.sport_mode_image = (ImageView) convertView
						.findViewById(R.id.sport_mode_image);
				holder.trajectory_image = (ImageView) convertView
						.findViewById(R.id.trajectory_image);
				holder.sport_mode_text = (TextView) convertView
						.findViewById(R.id.sport_mode_text);
				holder.total_time_text = (TextView) convertView
						.findViewById(R.id.total_time_text);
				holder.total_distance_text = (TextView) convertView
						.findViewById(R.id.total_distance_text);
				holder.total_step_text = (TextView) convertView
						.findViewById(R.id.total_step_text);
				holder.consumption_cal_text = (TextView) convertView
						.findViewById(R.id.consumption_cal_text);
				holder.addtime_text = (TextView) convertView
						.findViewById(R.id.addtime_text);
				convertView.setTag(holder);

			}

			holder.trajectory_image.setVisibility(View.INVISIBLE);
			holder.addtime_text.setVisibility(View.VISIBLE);
			int consumptionCal = 0;
			StepsInfo mMoreSportBean = arrayList.get(position);
			holder.addtime_text.setText(mMoreSportBean.date);
			// totaltime is parsed as a long and formatted by DateUtil.getTime; zero-calorie days
			// never reach this list.
			String mintime = mMoreSportBean.totaltime;

			holder.total_time_text
					.setText(getResources().getString(
							R.string.moresport_history_the_day_time)
							+ DateUtil.getTime(Long.valueOf(mintime)));
			holder.total_time_text.setVisibility(View.VISIBLE);
			consumptionCal = mMoreSportBean.cal;

			holder.consumption_cal_text.setText(countFmt
					.format(consumptionCal)
					+ getResources().getString(R.string.calorie_unit));
			int mtotalstep = mMoreSportBean.step;
			int mdistance = mMoreSportBean.distance;
			// Picks icon, label and fields per mode: modes 9 to 11 and 1024 show time and calories
			// only, mode 8 shows steps and distance but hides time, and distance is the raw
			// integer after the localized label.
			switch (sport_mode) {
			case 1:
				holder.sport_mode_image
						.setBackground(getResources().getDrawable(
								R.drawable.moresport_jumping_rope2));
				holder.sport_mode_text.setText(getResources().getString(
						R.string.sport_mode_jumping_rope));
				holder.total_distance_text.setVisibility(View.GONE);
				holder.total_step_text
						.setText(getResources().getString(
								R.string.moresport_history_the_day_numberOf)
								+ mtotalstep);
				break;
			case 2:
				holder.sport_mode_image
						.setBackground(getResources().getDrawable(
								R.drawable.moresportz_jumping_jack2));
				holder.sport_mode_text.setText(getResources().getString(
						R.string.sport_mode_jumping_jack));
				holder.total_distance_text.setVisibility(View.GONE);
				holder.total_step_text
						.setText(getResources().getString(
								R.string.moresport_history_the_day_numberOf)
								+ mtotalstep);
				break;
			case 3:
				holder.sport_mode_image.setBackground(getResources()
						.getDrawable(R.drawable.moresport_situp2));
				holder.sport_mode_text.setText(getResources().getString(
						R.string.sport_mode_sit_up));
				holder.total_distance_text.setVisibility(View.GONE);
				holder.total_step_text
						.setText(getResources().getString(
								R.string.moresport_history_the_day_numberOf)
								+ mtotalstep);
				break;
			case 4:
				holder.sport_mode_image.setBackground(getResources()
						.getDrawable(R.drawable.moresport_treadmill2));
				holder.sport_mode_text.setText(getResources().getString(
						R.string.sport_mode_treadmill));
				holder.total_distance_text.setVisibility(View.VISIBLE);
				holder.total_distance_text.setText(getResources().getString(
						R.string.distance)
						+ ":" + mdistance);
				holder.total_step_text
						.setText(getResources().getString(
								R.string.moresport_history_the_day_step)
								+ mtotalstep);
				break;
			case 5:
				holder.sport_mode_image.setBackground(getResources()
						.getDrawable(R.drawable.moresport_swimming));
				holder.sport_mode_text.setText(getResources().getString(
						R.string.sport_mode_swimming));
				holder.total_distance_text.setText(getResources().getString(
						R.string.distance)
						+ ":" + mdistance);
				holder.total_step_text
						.setText(getResources().getString(
								R.string.moresport_history_the_day_step)
								+ mtotalstep);
				break;
			case 6:
				holder.sport_mode_image.setBackground(getResources()
						.getDrawable(R.drawable.moresport_running));
				holder.sport_mode_text.setText(getResources().getString(
						R.string.sport_mode_running));
				holder.trajectory_image.setVisibility(View.VISIBLE);
				holder.total_distance_text.setText(getResources().getString(
						R.string.distance)
						+ ":" + mdistance);
				holder.total_step_text
						.setText(getResources().getString(
								R.string.moresport_history_the_day_step)
								+ mtotalstep);
				break;
			case 7:
				holder.sport_mode_image.setBackground(getResources()
						.getDrawable(R.drawable.moresport_bicycle));
				holder.sport_mode_text.setText(getResources().getString(
						R.string.sport_mode_bicycle));
				holder.trajectory_image.setVisibility(View.VISIBLE);
				holder.total_distance_text.setText(getResources().getString(
						R.string.distance)
						+ ":" + mdistance);
				holder.total_step_text
						.setText(getResources().getString(
								R.string.moresport_history_the_day_step)
								+ mtotalstep);
				break;

			case 8:
				holder.sport_mode_image.setBackground(getResources()
						.getDrawable(R.mipmap.ico_gpsrun_list));
				holder.sport_mode_text.setText(getResources().getString(
						R.string.sport_mode_running));
				holder.total_distance_text.setText(getResources().getString(
						R.string.distance)
						+ ":" + mdistance);
				holder.total_step_text
						.setText(getResources().getString(
								R.string.moresport_history_the_day_step)
								+ mtotalstep);
				holder.total_time_text.setVisibility(View.GONE);
				holder.total_step_text.setVisibility(View.VISIBLE);
				holder.total_distance_text.setVisibility(View.VISIBLE);
				break;
			case 9:
				holder.sport_mode_image.setBackground(getResources()
						.getDrawable(R.mipmap.ico_otswim_list));
				holder.sport_mode_text.setText(getResources().getString(
						R.string.sport_mode_swimming));

				holder.total_time_text.setVisibility(View.VISIBLE);
				holder.total_step_text.setVisibility(View.GONE);
				holder.total_distance_text.setVisibility(View.GONE);
				break;
			case 10:
				holder.sport_mode_image.setBackground(getResources()
						.getDrawable(R.mipmap.ico_otpp_list));
				holder.sport_mode_text.setText(getResources().getString(
						R.string.device_sport_mode_pingpong));

				holder.total_time_text.setVisibility(View.VISIBLE);
				holder.total_step_text.setVisibility(View.GONE);
				holder.total_distance_text.setVisibility(View.GONE);

				break;
			case 11:
				holder.sport_mode_image.setBackground(getResources()
						.getDrawable(R.mipmap.ico_otwq_list));
				holder.sport_mode_text.setText(getResources().getString(
						R.string.device_sport_mode_badminton));

				holder.total_time_text.setVisibility(View.VISIBLE);
				holder.total_step_text.setVisibility(View.GONE);
				holder.total_distance_text.setVisibility(View.GONE);
				break;
			case 1024:
				holder.sport_mode_image.setBackground(getResources()
						.getDrawable(R.mipmap.ico_gpszxc_list));
				holder.sport_mode_text.setText(getResources().getString(
						R.string.sport_mode_bicycle));

				holder.total_time_text.setVisibility(View.VISIBLE);
				holder.total_step_text.setVisibility(View.GONE);
				holder.total_distance_text.setVisibility(View.GONE);
				break;

			default:
				break;
			}

			return convertView;
		}

		public class ViewHolder {
			public ImageView sport_mode_image;
			public ImageView trajectory_image;
			public TextView sport_mode_text;
			public TextView total_time_text;
			public TextView total_distance_text;
			public TextView total_step_text;
			public TextView consumption_cal_text;
			public TextView addtime_text;
		}
	}

}
