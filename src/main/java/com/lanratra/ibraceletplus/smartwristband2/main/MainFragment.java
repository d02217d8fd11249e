/*
 * Builds the app's home screen: four tabs for steps, sleep, heart rate and blood pressure, a
 * weight chart, and a list of today's sport modes. All data is read from the local SQLite store
 * through the static helpers of IBraceletplusSQLiteHelper. The init* loaders each query the store
 * on a new background thread and post the finished numbers to the UI thread through mhandle; each
 * posted runnable checks isAdded before it touches views or resources. A BroadcastReceiver
 * registered in onCreateView and unregistered in onDetach feeds live step counts, sync completion
 * and firmware-version events back into those loaders. Pull-to-refresh and a ten-minute auto-sync
 * timer both end in onRefresh, which opens the sync screen. Firmware-version checks set the
 * support flags that decide which tabs and history panels refreshTab shows, so they must run
 * before refreshTab.
 */
package com.lanratra.ibraceletplus.smartwristband2.main;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jaeger.library.StatusBarUtil;
import com.lanratra.ibraceletplus.smartwristband2.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.NLService;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.SyncDataActivity;
import com.lanratra.ibraceletplus.smartwristband2.adapter.ListSportViewAdapter;
import com.lanratra.ibraceletplus.smartwristband2.bean.Bar;
import com.lanratra.ibraceletplus.smartwristband2.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband2.bean.HealthDataHistoryInfoItem;
import com.lanratra.ibraceletplus.smartwristband2.bean.SportAttr;
import com.lanratra.ibraceletplus.smartwristband2.bean.SportHistory;
import com.lanratra.ibraceletplus.smartwristband2.bean.SportHistoryItem;
import com.lanratra.ibraceletplus.smartwristband2.bean.SportInfo;
import com.lanratra.ibraceletplus.smartwristband2.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband2.theme.premier.HtmlContentActivity;
import com.lanratra.ibraceletplus.smartwristband2.util.MatchUtil;
import com.lanratra.ibraceletplus.smartwristband2.util.SysUtils;
import com.lanratra.ibraceletplus.smartwristband2.widget.BloodPressureColumnarView;
import com.lanratra.ibraceletplus.smartwristband2.widget.DupSportTasksView;
import com.lanratra.ibraceletplus.smartwristband2.widget.HeartCurveView;
import com.lanratra.ibraceletplus.smartwristband2.widget.SleepBarView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.imid.view.PullScrollView;
import me.imid.view.RoundGeneralBbView;
import me.imid.view.StepHistogramView;
import me.imid.view.WeightChartView2;
import me.imid.view.WeightItem;

/**
 * 这个Fragement为MainActivity中的主要布局
 */
@SuppressLint("SimpleDateFormat")
public class MainFragment extends Fragment implements View.OnClickListener
{
	/**
	 * Intent extra keys read by MainHistoryActivity. onClick sends layout codes 1 (steps), 2
	 * (sleep), 3 (heart) and 6 (blood pressure), while a tap on a sport row sends 5 together with
	 * that row's sport type.
	 */
	public static String MainFragment_MORE_LAYOUT = "mainfragment_more_layout";
	public static String MainFragment_SPORT_TYPE = "MainFragment_SPORT_TYPE";
	/**
	 * Used as the request code both for the heart and blood-pressure measuring screens and for the
	 * system Bluetooth-enable request. onActivityResult reloads the heart and blood charts
	 * whenever this code comes back, whichever screen returned it.
	 */
	private static final int REQUEST_ENABLE_BT = 1;// 启用蓝牙
	/**
	 * The lint annotation here applies to the preference-file name that stores the "isFirstTip"
	 * flag for the help banner.
	 */
	@SuppressLint("InflateParams")
	private static final String SHAREDPREFERENCES_NAME = "first_drop_down_layout";

	private PullScrollView PullScrollView;
	/**
	 * Static, so every instance of this fragment shares the same day, in yyyy-MM-dd form.
	 * onCreateView sets it to today and OnNotifyRunningData moves it forward when the date rolls
	 * over. initLGV_heart and initLGV read it on their worker threads to build their query bounds.
	 */
	private static String mainShowDate;
	/**
	 * Written from the worker threads of initZZT and initSport, each time set to today's date.
	 */
	private String chartShowDate;
	private ImageView arrowImg;
	private TextView tipsTxt;
	/**
	 * Serves only to post the delayed stopRefresh call after a pull-to-refresh.
	 */
	private Handler handler;
	/**
	 * uid and macid key the store queries and the per-user, per-device auto-sync timestamp. macid
	 * is the bound device address with its colons removed, and stays "" when no device is bound.
	 */
	private String uid = "";
	private String macid = "";
	/**
	 * Chooses which goal OnNotifyRunningData shows in the task ring: steps, distance or calories.
	 * It starts on steps.
	 */
	protected Integer curSportFlag = SportAttr.SPORT_FLAG_STEP;
	private DupSportTasksView mSportTasksView;

	// 体征
	private StepHistogramView step_layout;// 历史步数柱状图

	/**
	 * Daily goals filled by reloadGoalsInfo, falling back to 4000 steps, 2000 for distance and 300
	 * for calories. They are divisors in the percentage figures.
	 */
	private int goalStep;
	private int goalDistance;
	private int goalCalorie;

	private HeartCurveView heart_layout;// 心率

	private BloodPressureColumnarView blood_pressure_layout;// 血压

	private TextView step_text;
	private TextView step_text_goal;

	/**
	 * The newest weight, taken from the history row at index 0 in initWeightView.
	 */
	private float curent_weight;// 当前体重
	// 运动
	private ListView listView_sport;// 显示运动总数的列表
	private ArrayList<SportInfo> SportInfoList;// 运动总数的列表的数据
	private ListSportViewAdapter sportViewAdapter;// 运动总数的列表的适配器
	/**
	 * The sleep points for the current window, keyed by their "date HH:mm" time text. The initLGV
	 * worker fills this map, and the UI runnable then hands it to sleep_bar_view.
	 */
	private HashMap<String, SportHistoryItem> hmapHistory;// 分钟显示数据
	private Typeface typeFace;
	private WeightChartView2 wc_weight;// 历史体重
	private String TAG = this.getClass().getSimpleName();
	public BluetoothAdapter mBluetoothAdapter;

	private MainActivity mainActivity;
	/**
	 * A separate instance created in onCreateView. The receiver only tests it for null before it
	 * reloads the charts.
	 */
	private MainFragment fragment;
	/**
	 * Created lazily by the init* loaders, which run on the UI thread, so every runnable posted to
	 * it runs on the UI thread. onDestroy clears its queue.
	 */
	private Handler mhandle;

	// 历史数据
	private LinearLayout weight_history_layout, step_history_layout,
			sleep_history_layout, heart_history_layout, blood_history_layout;
	private TextView main_day1, main_day2, main_day3;

	private TextView sleep_rate, sleep_time, max_heart_text;
	private ImageView iv_close_help;
	private LinearLayout ll_user_help_tip;
	private RelativeLayout step_relativeLayout, sleep_relativeLayout,
			heart_relativeLayout, blood_relativeLayout;

	private TextView main_fragment_tab_text_step, main_fragment_tab_text_sleep,
			main_fragment_tab_text_heart, main_fragment_tab_text_blood;
	private ImageView main_fragment_tab_Image_step, main_fragment_tab_Image_sleep,
			main_fragment_tab_Image_heart, main_fragment_tab_Image_blood;
	private LinearLayout main_tab_bg;

	private RelativeLayout step_round_relativeLayout, sleep_round_relativeLayout;
	private TextView sleep_time_text, sleep_time_start, sleep_time_end;
	private RelativeLayout heart_round_relativeLayout, blood_round_relativeLayout;
	private TextView heart_text, blood_text, blood_pressure_text;

	private RoundGeneralBbView RoundGeneralBbView_blood, RoundGeneralBbView_heart;

	/**
	 * Selected tab: 1 steps, 2 sleep, 3 heart rate, 4 blood pressure. onClick sets it and
	 * refreshTab reads it.
	 */
	private int currentTab = 1;

	/**
	 * Capability flags derived from the firmware version. ininHeartView sets the heart and blood
	 * flags, OneMinuteData sets the sport flag, and refreshTab uses them to decide which extra
	 * panels appear on a tab.
	 */
	private boolean supportHeart = false;
	private boolean supportMoreSport = false;
	private boolean supportBlood = false;

	/**
	 * Each run of initLGV_heart replaces these lists on its worker threads. The *_Recent lists
	 * supply the latest single reading shown in the big figures.
	 */
	private ArrayList<HealthDataHistoryInfoItem> healthDataarrayList_heart;// 心率健康数据
	private ArrayList<HealthDataHistoryInfoItem> healthDataarrayList_blood;// 血压健康数据
	private ArrayList<HealthDataHistoryInfoItem> healthDataarrayList_heart_Recent;// 心率最后时刻
	private ArrayList<HealthDataHistoryInfoItem> healthDataarrayList_blood_Recent;// 血压最后时刻
	private SleepBarView sleep_bar_view;

	private final String AbnormalExit_SHAREDPREFERENCES_NAME = "Abnormal_Exit";

	/**
	 * Acts as a simple lock on initSport. It goes false when a load starts and back to true only
	 * in the UI runnable that fills the sport list, so a second call before then returns at once.
	 */
	private boolean mLoadComplete = true;// 数据是否加载完成

	/**
	 * These start as true, so each sport row is built even on a day with no data. initSport only
	 * ever sets them to true, apart from SwimmingExist, which it clears when the firmware lacks
	 * swimming.
	 */
	private boolean runningExist = true;
	private boolean bycicleExist = true;

	private boolean SwimmingExist = true;
	private boolean pingpongExist = true;
	private boolean badmintonExist = true;

	/**
	 * Runs of sleep points that are ten minutes apart. initLGV rebuilds this list on each call.
	 */
	private ArrayList<ArrayList<SportHistoryItem>> arrSleepItems = new ArrayList<ArrayList<SportHistoryItem>>();

	public MainFragment()
	{
	}

	/**
	 * Inflates the screen, binds every view, starts the background loaders, registers the receiver
	 * and selects the first tab. The steps further down depend on their order, because refreshTab
	 * needs the pull view and the support flags to be set first.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The cast assumes the host is the newui MainActivity, whose fields firstIn and
		// top_right_type and whose methods this fragment uses.
		mainActivity = (MainActivity) getActivity();
		fragment = new MainFragment();
		// Left unread in this class; the receiver sets it to true after a sync finishes.
		isSynchronous = false;
		// Goals must be loaded before initData, because the step-goal percentage divides by
		// goalStep.
		reloadGoalsInfo();
		// Today's date, for example "2024-03-05" in yyyy-MM-dd form, becomes the shared display
		// day for the heart and sleep queries.
		long timeInMillis = Calendar.getInstance().getTimeInMillis();
		SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd");
		mainShowDate = dateFormat2.format(new Date(timeInMillis));

		View mainLayout = inflater.inflate(R.layout.main_fragment, container, false);
		// 设置字体
		typeFace = Typeface.createFromAsset(mainActivity.getAssets(), "fonts/din_cond_bold.otf");

		step_layout = (StepHistogramView) mainLayout.findViewById(R.id.step_layout);
		sleep_bar_view = (SleepBarView) mainLayout.findViewById(R.id.sleep_bar_view);
		heart_layout = (HeartCurveView) mainLayout.findViewById(R.id.heart_layout);
		step_text = (TextView) mainLayout.findViewById(R.id.step_text);
		step_text_goal = (TextView) mainLayout.findViewById(R.id.step_text_goal);
		step_text.setTypeface(typeFace);

		listView_sport = (ListView) mainLayout.findViewById(R.id.listView_sport);
		SportInfoList = new ArrayList<SportInfo>();
		// The adapter holds SportInfoList itself, so initSport refreshes the list by changing this
		// same list and calling notifyDataSetChanged.
		sportViewAdapter = new ListSportViewAdapter(mainActivity, SportInfoList);
		listView_sport.setAdapter(sportViewAdapter);
		sportViewAdapter.notifyDataSetChanged();

		listView_sport.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				// The row's sport type (1, 2, 10, 16 or 17, set in initSport) goes to the history
				// screen with layout code 5.
				int type = SportInfoList.get(position).getType();
				Intent intent = new Intent(mainActivity, MainHistoryActivity.class);
				intent.putExtra(MainFragment_MORE_LAYOUT, 5);
				intent.putExtra(MainFragment_SPORT_TYPE, type);
				MainFragment.this.startActivity(intent);
			}
		});
		listView_sport.setFocusable(false);
		ll_user_help_tip = (LinearLayout) mainLayout.findViewById(R.id.ll_user_help_tip);

		iv_close_help = (ImageView) mainLayout.findViewById(R.id.iv_close_help);
		// 页面产品功能说明
		if (getActivity().getSharedPreferences(SHAREDPREFERENCES_NAME, 0).getBoolean("isFirstTip", true))
		{
			// The banner stays visible until the close icon stores isFirstTip = false. A missing
			// preference counts as true, so the banner shows on first launch.
			ll_user_help_tip.setVisibility(View.VISIBLE);
		} else
		{
			ll_user_help_tip.setVisibility(View.GONE);
		}

		ll_user_help_tip.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Help is opened only when the stored device name matches one of the listed model
				// names through SysUtils.isDeviceName. A null name, or any other name, shows the
				// "device disconnected" toast instead.
				String bleDeviceName = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper).getBleDeviceName();
				if (bleDeviceName != null
						&& (SysUtils.isDeviceName(bleDeviceName, "power watch") || SysUtils.isDeviceName(bleDeviceName, "power watch+")
								|| SysUtils.isDeviceName(bleDeviceName, "power watch2") || SysUtils.isDeviceName(bleDeviceName, "PL-3330")
								|| SysUtils.isDeviceName(bleDeviceName, "BTD0176") || SysUtils.isDeviceName(bleDeviceName, "TOUCHGO2.5")
								|| SysUtils.isDeviceName(bleDeviceName, "Smart Watch") || SysUtils.isDeviceName(bleDeviceName, "CA2105")
								|| SysUtils.isDeviceName(bleDeviceName, "AQ134")))
				{
					Intent itent = new Intent(mainActivity, HtmlContentActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("title_name", getResources().getString(R.string.setting_help));
					bundle.putInt("type", 0);
					itent.putExtras(bundle);
					startActivity(itent);
				} else
				{
					Toast.makeText(mainActivity, getResources().getString(R.string.app_device_disconnected), Toast.LENGTH_SHORT).show();
				}
			}
		});
		iv_close_help.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// commit writes synchronously, so the flag is on disk before the banner is hidden.
				SharedPreferences.Editor editor = getActivity().getSharedPreferences(SHAREDPREFERENCES_NAME, 0).edit();
				editor.putBoolean("isFirstTip", false);
				editor.commit();
				ll_user_help_tip.setVisibility(View.GONE);
			}
		});

		weight_history_layout = (LinearLayout) mainLayout.findViewById(R.id.weight_history_layout);
		step_history_layout = (LinearLayout) mainLayout.findViewById(R.id.step_history_layout);
		sleep_history_layout = (LinearLayout) mainLayout.findViewById(R.id.sleep_history_layout);
		heart_history_layout = (LinearLayout) mainLayout.findViewById(R.id.heart_history_layout);
		blood_history_layout = (LinearLayout) mainLayout.findViewById(R.id.blood_history_layout);

		step_history_layout.setOnClickListener(this);
		sleep_history_layout.setOnClickListener(this);
		heart_history_layout.setOnClickListener(this);
		blood_history_layout.setOnClickListener(this);

		main_day3 = (TextView) mainLayout.findViewById(R.id.main_day3);
		main_day2 = (TextView) mainLayout.findViewById(R.id.main_day2);
		main_day1 = (TextView) mainLayout.findViewById(R.id.main_day1);

		sleep_rate = (TextView) mainLayout.findViewById(R.id.sleep_rate);
		sleep_time = (TextView) mainLayout.findViewById(R.id.sleep_time);
		max_heart_text = (TextView) mainLayout.findViewById(R.id.max_heart_text);
		sleep_time.setTypeface(typeFace);
		max_heart_text.setTypeface(typeFace);

		// All three date labels start as today. initLGV later replaces main_day2 with the sleep
		// time range.
		main_day1.setText(mainShowDate);
		main_day2.setText(mainShowDate);
		main_day3.setText(mainShowDate);

		uid = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");
		BleDeviceItem mA = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
		// With no bound device, macid stays "", and the store queries run with an empty device
		// key.
		if (mA.getBleDeviceAddress() != null)
		{
			macid = mA.getBleDeviceAddress().replaceAll(":", "");

		}
		// Re-reads the step goal already loaded by reloadGoalsInfo, with the same default of 4000.
		goalStep = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_step", String.valueOf(4000)));
		mSportTasksView = (DupSportTasksView) mainLayout.findViewById(R.id.sport_tasks_view);

		// 步数/睡眠/心率/血压 标签
		step_relativeLayout = (RelativeLayout) mainLayout.findViewById(R.id.step_relativeLayout);
		sleep_relativeLayout = (RelativeLayout) mainLayout.findViewById(R.id.sleep_relativeLayout);
		heart_relativeLayout = (RelativeLayout) mainLayout.findViewById(R.id.heart_relativeLayout);
		blood_relativeLayout = (RelativeLayout) mainLayout.findViewById(R.id.blood_relativeLayout);

		main_fragment_tab_text_step = (TextView) mainLayout.findViewById(R.id.main_fragment_tab_text_step);
		main_fragment_tab_text_sleep = (TextView) mainLayout.findViewById(R.id.main_fragment_tab_text_sleep);
		main_fragment_tab_text_heart = (TextView) mainLayout.findViewById(R.id.main_fragment_tab_text_heart);
		main_fragment_tab_text_blood = (TextView) mainLayout.findViewById(R.id.main_fragment_tab_text_blood);

		main_fragment_tab_Image_step = (ImageView) mainLayout.findViewById(R.id.main_fragment_tab_Image_step);
		main_fragment_tab_Image_sleep = (ImageView) mainLayout.findViewById(R.id.main_fragment_tab_Image_sleep);
		main_fragment_tab_Image_heart = (ImageView) mainLayout.findViewById(R.id.main_fragment_tab_Image_heart);
		main_fragment_tab_Image_blood = (ImageView) mainLayout.findViewById(R.id.main_fragment_tab_Image_blood);

		step_relativeLayout.setOnClickListener(this);
		sleep_relativeLayout.setOnClickListener(this);
		heart_relativeLayout.setOnClickListener(this);
		blood_relativeLayout.setOnClickListener(this);
		main_tab_bg = (LinearLayout) mainLayout.findViewById(R.id.main_tab_bg);

		step_round_relativeLayout = (RelativeLayout) mainLayout.findViewById(R.id.step_round_relativeLayout);
		sleep_round_relativeLayout = (RelativeLayout) mainLayout.findViewById(R.id.sleep_round_relativeLayout);
		sleep_time_text = (TextView) mainLayout.findViewById(R.id.sleep_time_text);
		sleep_time_start = (TextView) mainLayout.findViewById(R.id.sleep_time_start);
		sleep_time_end = (TextView) mainLayout.findViewById(R.id.sleep_time_end);
		sleep_time_text.setTypeface(typeFace);

		heart_round_relativeLayout = (RelativeLayout) mainLayout.findViewById(R.id.heart_round_relativeLayout);
		heart_text = (TextView) mainLayout.findViewById(R.id.heart_text);
		heart_text.setTypeface(typeFace);

		blood_round_relativeLayout = (RelativeLayout) mainLayout.findViewById(R.id.blood_round_relativeLayout);
		blood_pressure_text = (TextView) mainLayout.findViewById(R.id.blood_pressure_text);
		blood_text = (TextView) mainLayout.findViewById(R.id.blood_text);
		blood_text.setTypeface(typeFace);
		blood_pressure_text.setTypeface(typeFace);
		blood_pressure_layout = (BloodPressureColumnarView) mainLayout.findViewById(R.id.blood_pressure_layout);

		RoundGeneralBbView_blood = (RoundGeneralBbView) mainLayout.findViewById(R.id.RoundGeneralBbView_blood);
		RoundGeneralBbView_heart = (RoundGeneralBbView) mainLayout.findViewById(R.id.RoundGeneralBbView_heart);
		RoundGeneralBbView_blood.setOnClickListener(this);
		RoundGeneralBbView_heart.setOnClickListener(this);

		// These loaders only start threads, so this catch sees only failures raised before each
		// thread starts. Exceptions inside the threads are not caught here.
		try
		{
			initZZT();
			initLGV();
			initLGV_heart();
			initSport();

		} catch (Exception e)
		{
			e.printStackTrace();
		}

		// The receiver acts on running data, the two sync-finished messages, the one-minute sync,
		// the save-params results, the device version, mainFragmentOnShow and the blood-pressure
		// refresh. It has no branch for the other actions registered here.
		IntentFilter filter = new IntentFilter();
		filter.addAction("smartwristband2.RUNNINGDATA_BROADCAST");// 计步器还在继续运动
		filter.addAction("smartwristband2.BATTERYDATA_BROADCAST");// 设备电量
		filter.addAction("smartwristband2.BLESTATECHANGED_BROADCAST");// 设备蓝牙状态切换
		filter.addAction("smartwristband2.SETTINGUPDATE_BROADCAST");
		// 同步数据完成
		filter.addAction("smartwristband2.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH");
		filter.addAction("smartwristband2.HISTORY_GOAL_BACK");
		filter.addAction("smartwristband2.RSSIDATA_BROADCAST");
		filter.addAction("smartwristband2.ACTION_NOTIFY_AUTH_DEVICE");

		filter.addAction("smartwristband2.ACTION_NOTIFY_BLE_CLEAR_DATA_SUCCESS");
		filter.addAction("smartwristband2.ACTION_NOTIFY_BLE_CLEAR_DATA_ERROR");

		filter.addAction("smartwristband2.ACTION_NOTIFY_LOCATION_DATA");

		// 版本
		filter.addAction("smartwristband2.ACTION_NOTIFY_DEVICE_FIRMWARE_VERSION");
		filter.addAction("smartwristband2.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION");
		filter.addAction("smartwristband2.ACTION_NOTIFY_GET_DEVICEVERSION");
		filter.addAction("sendmsgFinishSyncData");
		filter.addAction("mainFragmentOnShow");

		// 测试完血压同步数据
		filter.addAction("smartwristband2.ACTION_NOTIFY_REFRESH_BLOODPRESSURE");

		// 接收一分钟数据的广播
		filter.addAction("smartwristband2.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_ONE_MINUTE");

		filter.addAction("smartwristband2.ACTION_NOTIFY_SAVE_UPDATE_PARAMS_SUCCESS");
		filter.addAction("smartwristband2.ACTION_NOTIFY_SAVE_UPDATE_PARAMS_ERROR");

		// 注册广播
		mainActivity.registerReceiver(receiver, filter);
		// Shows today's step figure at once, from the cache or the store, before any live
		// broadcast arrives.
		initData();// 初始化数据显示
		// Must run before refreshTab, because refreshTab sets the PullScrollView background and
		// that field is assigned only here.
		initPullScrollview(mainLayout);// 初始化下拉刷新
		// Sets supportHeart and supportBlood, and OneMinuteData then sets supportMoreSport, so
		// refreshTab below sees current values.
		ininHeartView();
		OneMinuteData();
		// The notification-access prompt shows once per MainActivity instance, because firstIn is
		// set to 1 straight afterwards.
		if (mainActivity.firstIn == 0)
		{
			// 打开通知干预功能只在第一次进入的弹框
			checkNLService();

			mainActivity.firstIn = 1;
		}
		// 设置首页显示的 tab
		refreshTab();

		// 历史体重
		wc_weight = (WeightChartView2) mainLayout.findViewById(R.id.wc_weight);

		// The weight views are bound after refreshTab, because only initWeightView uses them.
		tv_weight_value = (TextView) mainLayout.findViewById(R.id.tv_weight_value);
		tv_weight_value.setTypeface(typeFace);

		tv_weight_unit = (TextView) mainLayout.findViewById(R.id.tv_weight_unit);

		initWeightView();

		return mainLayout;
	}

	/**
	 * Big figure and unit label of the weight card. They are bound at the end of onCreateView.
	 */
	private TextView tv_weight_value, tv_weight_unit;

	/**
	 * 初始化体重界面
	 */
	private void initWeightView()
	{

		// Sets the unit label from the DistanceUnit setting: 0 gives kg and 1 gives lb, and any
		// other value leaves the layout's text. It then feeds the weight history into wc_weight.
		// Any exception, such as a non-numeric setting, ends the method without changes and
		// without a message.
		try
		{
			int distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "DistanceUnit", "0"));
			switch (distanceUnit)
			{
			case 0:
				tv_weight_unit.setText(getResources().getString(R.string.weight_unit_kg));
				break;
			case 1:
				tv_weight_unit.setText(getResources().getString(R.string.weight_unit_lb));
				break;
			default:
				break;

			}
			// 体重跳转详情界面
			weight_history_layout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					startActivity(new Intent(getActivity(), WeightDetialActivity.class));
				}
			});

			// When the history is empty, one record is stored from the profile weight, with a
			// comma turned into a dot so "72,5" parses as 72.5. If the profile weight fails to
			// parse, 60 is used. The list was read before the insert, so the new record appears
			// only on a later call, such as from onResume.
			ArrayList<Bar> weightHis = IBraceletplusSQLiteHelper.getWeightDataHistoryInfos(BleFragmentActivity.iBraceletplusHelper, 20, uid);
			// 如果没有体重 默认app里体重
			if (weightHis.size() == 0)
			{
				float safe;
				try
				{
					safe = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "Weight", "60").replace(",", "."));
					IBraceletplusSQLiteHelper.insertHealthDataHistoryInfoByUserWeight(BleFragmentActivity.iBraceletplusHelper, safe, 0.0F, System.currentTimeMillis(), 20, uid);
				} catch (Exception e)
				{
					safe = Float.valueOf("60".replace(",", "."));
					IBraceletplusSQLiteHelper.insertHealthDataHistoryInfoByUserWeight(BleFragmentActivity.iBraceletplusHelper, safe, 0.0F, System.currentTimeMillis(), 20, uid);
				}
			}
			List<WeightItem> weightList = new ArrayList<WeightItem>();

			// Walks the list from its end back to index 0. Chart points are therefore added in
			// reverse list order, and the item at index 0 is added last and also sets the big
			// figure through SysUtils.changeUnitValue.
			for (int i = weightHis.size() - 1; i >= 0; i--)
			{
				Bar weightDataHistoryInfoItems = weightHis.get(i);
				if (i == 0)
				{
					curent_weight = weightDataHistoryInfoItems.getValue();
					tv_weight_value.setText("" + SysUtils.changeUnitValue(curent_weight));
				}

				weightList.add(new WeightItem(weightDataHistoryInfoItems.getStartTime(), weightDataHistoryInfoItems.getValue()));
			}
			// Fixed scale value passed to the chart with the data.
			float count = (float) 100.0;// 默认刻度

			wc_weight.setData(weightList, count);
		} catch (Exception e)
		{

		}
	}

	/**
	 * 设置传感器参数
	 * 
	 * @param sensorType
	 *            1 心率 2血压
	 */
	private void doSensor(int sensorType)
	{
		// Opens the heart (sensorType 1) or blood-pressure (any other value) measuring screen only
		// when a device address is stored and cur_ble_state equals 2. Otherwise it shows a "device
		// not available" alert. Both screens return with REQUEST_ENABLE_BT, so onActivityResult
		// reloads the charts afterwards.
		int bleStatus = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(MainActivity.iBraceletplusHelper, "cur_ble_state", String.valueOf(0)));
		// 找到设备
		BleDeviceItem item = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
		// 已连接
		if (item.getBleDeviceAddress() != null && bleStatus == 2)
		{

			Intent intent = null;
			if (sensorType == 1)
			{
				// 心率
				intent = new Intent(mainActivity, HeartActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("type", 1);
				intent.putExtras(bundle);
				startActivityForResult(intent, REQUEST_ENABLE_BT);
			} else
			{
				// 血压
				intent = new Intent(mainActivity, BloodPressureActivity.class);
				startActivityForResult(intent, REQUEST_ENABLE_BT);

			}

		} else
		{
			// 显示连接
			new AlertDialog.Builder(mainActivity).setMessage(getResources().getString(R.string.app_device_error_not_available)).setPositiveButton(R.string.action_ok, null).show();
		}
	}

	@Override
	public void onClick(View view)
	{
		// The history intent is built for every click but started only in the four history-panel
		// cases. The round buttons start measurements, and the tab cases only switch tabs.
		Intent intent = new Intent(mainActivity, MainHistoryActivity.class);
		switch (view.getId())
		{
		case R.id.RoundGeneralBbView_blood:
			// 测量血压
			doSensor(2);
			break;
		case R.id.RoundGeneralBbView_heart:
			// 测量心率
			doSensor(1);
			break;
		case R.id.step_history_layout:
		{
			// 历史数据
			intent.putExtra(MainFragment_MORE_LAYOUT, 1);
			startActivity(intent);
			break;
		}
		case R.id.sleep_history_layout:
		{
			// 历史数据
			intent.putExtra(MainFragment_MORE_LAYOUT, 2);
			startActivity(intent);
			break;
		}
		case R.id.heart_history_layout:
		{
			// 历史数据
			intent.putExtra(MainFragment_MORE_LAYOUT, 3);
			startActivity(intent);
			break;
		}
		case R.id.blood_history_layout:
		{
			// 历史数据
			intent.putExtra(MainFragment_MORE_LAYOUT, 6);
			startActivity(intent);
			break;
		}
		// Tab clicks set currentTab and let refreshTab do all the visibility and colour work.
		case R.id.step_relativeLayout:
		{
			currentTab = 1;
			refreshTab();
			break;
		}
		case R.id.sleep_relativeLayout:
		{
			currentTab = 2;
			refreshTab();
			break;
		}
		case R.id.heart_relativeLayout:
		{
			currentTab = 3;
			refreshTab();
			break;
		}
		case R.id.blood_relativeLayout:
		{
			currentTab = 4;
			refreshTab();
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Resets every tab to its unselected look and hides every card and history panel, then shows
	 * only the pieces for currentTab. It also tells MainActivity which top-right action to use (1,
	 * 5, 6 or 7) and recolours the status bar, title bar and pull view to the tab's colour. Panels
	 * that need firmware support show only when the matching flag is set, and any currentTab
	 * outside 1 to 4 leaves everything hidden.
	 */
	private void refreshTab()
	{
		main_fragment_tab_text_step.setTextColor(getResources().getColor(R.color.white_60));
		main_fragment_tab_text_sleep.setTextColor(getResources().getColor(R.color.white_60));
		main_fragment_tab_text_heart.setTextColor(getResources().getColor(R.color.white_60));
		main_fragment_tab_text_blood.setTextColor(getResources().getColor(R.color.white_60));

		main_fragment_tab_Image_step.setVisibility(View.INVISIBLE);
		main_fragment_tab_Image_sleep.setVisibility(View.INVISIBLE);
		main_fragment_tab_Image_heart.setVisibility(View.INVISIBLE);
		main_fragment_tab_Image_blood.setVisibility(View.INVISIBLE);

		step_history_layout.setVisibility(View.GONE);
		weight_history_layout.setVisibility(View.GONE);
		sleep_history_layout.setVisibility(View.GONE);
		heart_history_layout.setVisibility(View.GONE);
		blood_history_layout.setVisibility(View.GONE);

		listView_sport.setVisibility(View.GONE);

		step_round_relativeLayout.setVisibility(View.GONE);
		sleep_round_relativeLayout.setVisibility(View.GONE);
		heart_round_relativeLayout.setVisibility(View.GONE);
		blood_round_relativeLayout.setVisibility(View.GONE);

		switch (currentTab)
		{
		case 1:
		{
			mainActivity.top_right_type = 1;
			step_round_relativeLayout.setVisibility(View.VISIBLE);
			StatusBarUtil.setColor(getActivity(), getResources().getColor(R.color.main_fragment_step_top));
			mainActivity.setTitleBg(R.color.main_fragment_step_top, true);
			PullScrollView.setBackgroundColor(getResources().getColor(R.color.main_fragment_step_top));
			main_tab_bg.setBackground(getResources().getDrawable(R.drawable.main_fragment_step_bg));
			main_fragment_tab_text_step.setTextColor(getResources().getColor(R.color.white));
			main_fragment_tab_Image_step.setVisibility(View.VISIBLE);
			step_history_layout.setVisibility(View.VISIBLE);
			weight_history_layout.setVisibility(View.VISIBLE);

			// 设备不支持多种运动模式 就不显示运动条框
			if (supportMoreSport == true)
			{
				listView_sport.setVisibility(View.VISIBLE);
			}

			break;
		}
		case 2:
		{
			mainActivity.top_right_type = 5;
			sleep_round_relativeLayout.setVisibility(View.VISIBLE);

			StatusBarUtil.setColor(getActivity(), getResources().getColor(R.color.main_fragment_sleep_top));
			mainActivity.setTitleBg(R.color.main_fragment_sleep_top, true);
			PullScrollView.setBackgroundColor(getResources().getColor(R.color.main_fragment_sleep_top));
			main_tab_bg.setBackground(getResources().getDrawable(R.drawable.main_fragment_sleep_bg));
			main_fragment_tab_text_sleep.setTextColor(getResources().getColor(R.color.white));
			main_fragment_tab_Image_sleep.setVisibility(View.VISIBLE);
			sleep_history_layout.setVisibility(View.VISIBLE);
			break;
		}
		case 3:
		{
			mainActivity.top_right_type = 6;
			heart_round_relativeLayout.setVisibility(View.VISIBLE);
			StatusBarUtil.setColor(getActivity(), getResources().getColor(R.color.main_fragment_heart_top));
			mainActivity.setTitleBg(R.color.main_fragment_heart_top, true);

			PullScrollView.setBackgroundColor(getResources().getColor(R.color.main_fragment_heart_top));
			main_tab_bg.setBackground(getResources().getDrawable(R.drawable.main_fragment_heart_bg));
			main_fragment_tab_text_heart.setTextColor(getResources().getColor(R.color.white));
			main_fragment_tab_Image_heart.setVisibility(View.VISIBLE);
			// 显示历史界面的布局
			if (supportHeart == true)
			{
				heart_history_layout.setVisibility(View.VISIBLE);
			}

			break;
		}
		case 4:
		{
			mainActivity.top_right_type = 7;

			blood_round_relativeLayout.setVisibility(View.VISIBLE);
			StatusBarUtil.setColor(getActivity(), getResources().getColor(R.color.main_fragment_blood_top));
			mainActivity.setTitleBg(R.color.main_fragment_blood_top, true);

			PullScrollView.setBackgroundColor(getResources().getColor(R.color.main_fragment_blood_top));
			main_tab_bg.setBackground(getResources().getDrawable(R.drawable.main_fragment_blood_bg));
			main_fragment_tab_text_blood.setTextColor(getResources().getColor(R.color.white));
			main_fragment_tab_Image_blood.setVisibility(View.VISIBLE);
			if (supportBlood == true)
			{
				blood_history_layout.setVisibility(View.VISIBLE);
			}

			break;
		}

		default:
			break;
		}
	}

	// 开机自启动引导页
	private void initBOOT_COMPLETED()
	{
		// Lists the receivers for BOOT_COMPLETED, including disabled ones. If any receiver class
		// name starts with this app's package name, it returns without a prompt; otherwise it
		// shows the startup-permission explanation dialog.
		PackageManager packageManager = mainActivity.getPackageManager();
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_BOOT_COMPLETED);
		List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(intent, PackageManager.GET_DISABLED_COMPONENTS);
		for (int i = 0; i < receivers.size(); i++)
		{
			String string = receivers.get(i).activityInfo.name;
			if (string.startsWith(mainActivity.getPackageName()))
			{
				return;
			}
		}
		dialogShow(R.string.description_message_boot);
	}

	/**
	 * 如果监测到进程被结束，弹出提示
	 */
	private void initAbnormalExit()
	{
		// Shows the explanation dialog when the stored flag is true, then writes true. A later
		// call therefore sees true unless the flag has been set back to false in between.
		SharedPreferences mPreferences;
		// 是否异常退出的标记
		mPreferences = mainActivity.getSharedPreferences(AbnormalExit_SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
		boolean isAbnormalExit = mPreferences.getBoolean(AbnormalExit_SHAREDPREFERENCES_NAME, false);
		if (isAbnormalExit)
		{
			dialogShow(R.string.description_message);
		}
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(AbnormalExit_SHAREDPREFERENCES_NAME, true);
		editor.commit();
	}

	/**
	 * Bottom-anchored dialog: Cancel closes it, and the settings button opens the system Settings
	 * screen and closes it. The body is the given resource text followed by a "learn more"
	 * sentence that is one ClickableSpan over its full length, opening help page type 1.
	 * LinkMovementMethod is required, or the span would not receive taps.
	 */
	private void dialogShow(int resId)
	{
		View dialogView = LayoutInflater.from(mainActivity).inflate(R.layout.description_layout, null);
		TextView cancel_text = (TextView) dialogView.findViewById(R.id.cancel_text);
		TextView settings_text = (TextView) dialogView.findViewById(R.id.settings_text);
		TextView content_text = (TextView) dialogView.findViewById(R.id.content_text);
		final Dialog dialog = new Dialog(mainActivity, R.style.Dialog_FS);
		dialog.setTitle("");
		dialog.setContentView(dialogView);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		cancel_text.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		settings_text.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
				dialog.dismiss();
			}
		});
		String text = getResources().getString(R.string.description_understand_more_message);
		content_text.setText(getResources().getText(resId));
		SpannableString spannableString = new SpannableString(text);
		spannableString.setSpan(new ClickableSpan()
		{
			@Override
			public void updateDrawState(TextPaint ds)
			{
				super.updateDrawState(ds);
				ds.setColor(getResources().getColor(R.color.main_blue_text));
				ds.setUnderlineText(true);
			}

			@Override
			public void onClick(View widget)
			{
				Intent itent = new Intent(mainActivity, HtmlContentActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("title_name", getResources().getString(R.string.setting_help));
				bundle.putInt("type", 1);
				itent.putExtras(bundle);
				startActivity(itent);
			}
		}, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		content_text.append(spannableString);
		content_text.setMovementMethod(LinkMovementMethod.getInstance());
		dialog.show();
	}

	// 检查通知栏监听权限
	private void checkNLService()
	{
		// If this app already holds notification access, it cycles the NLService component.
		// Otherwise it shows the dialog that leads to the notification-access settings.
		if (isEnabledNotificationListener())
		{
			toggleNotificationListenerService();
		} else
		{
			dialogShowMain(R.string.action_opennotification);
		}
	}

	/**
	 * Switches NLService to disabled and straight back to enabled; DONT_KILL_APP keeps the app
	 * process alive through both changes.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void toggleNotificationListenerService()
	{
		PackageManager pm = mainActivity.getPackageManager();
		pm.setComponentEnabledSetting(new ComponentName(mainActivity, NLService.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		pm.setComponentEnabledSetting(new ComponentName(mainActivity, NLService.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}

	// 判断是否开启通知栏监听权限
	private boolean isEnabledNotificationListener()
	{
		// The secure setting holds flattened component names joined by ':', for example
		// "pkg.a/pkg.a.Svc:pkg.b/.Other". Each entry is unflattened, and the method returns true
		// as soon as one belongs to this package. A null or empty setting, or entries that fail to
		// unflatten, lead to false.
		String packageName = mainActivity.getPackageName();
		final String flat = Settings.Secure.getString(mainActivity.getContentResolver(), "enabled_notification_listeners");
		String[] names;
		if (flat != null && flat.length() > 0)
		{
			names = flat.split(":");
		} else
		{
			names = null;
		}
		if (names != null)
		{
			for (int i = 0; i < names.length; i++)
			{
				final ComponentName componentName = ComponentName.unflattenFromString(names[i]);
				if (componentName != null)
				{
					if (TextUtils.equals(packageName, componentName.getPackageName()))
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	// 开启通知栏监听的说明弹框
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void dialogShowMain(int resId)
	{

		// Reuses a generic two-button layout, relabelled as Cancel and a settings button. The
		// settings button closes the dialog and opens the system notification-listener settings by
		// action string. The "remember" row is hidden because this prompt does not store any
		// choice.
		View dialogView = LayoutInflater.from(mainActivity).inflate(R.layout.dialog_layout, null);
		TextView cancel_text = (TextView) dialogView.findViewById(R.id.tv_backtobackground);
		TextView settings_text = (TextView) dialogView.findViewById(R.id.tv_exit);
		TextView content_text = (TextView) dialogView.findViewById(R.id.content_text);
		CheckBox cb_remember = (CheckBox) dialogView.findViewById(R.id.cb_remember);
		final Dialog dialog = new Dialog(mainActivity, R.style.Dialog_FS);
		dialog.setTitle("");
		dialog.setContentView(dialogView);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		cancel_text.setText(getResources().getString(R.string.action_cancel));
		settings_text.setText(getResources().getString(R.string.setting_alarm));
		cancel_text.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		settings_text.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				// 跳转
				startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
			}
		});
		dialogView.findViewById(R.id.ll_remember).setVisibility(View.GONE);
		content_text.setText(getResources().getText(resId));
		dialog.show();
	}

	/** 是否显示多种运动模式 **/
	@SuppressLint("DefaultLocale")
	private void OneMinuteData()
	{
		// Hides the sport list and clears supportMoreSport first, so a device whose version is
		// missing, or not 12 characters after SysUtils.hexStr2Str, ends up without it. Only
		// characters 4 to 7 of the decoded version, taken by substring(4, 8), are passed to
		// MatchUtil.supportMoreSport.
		listView_sport.setVisibility(View.GONE);
		supportMoreSport = false;
		String version = SysUtils.hexStr2Str(getdeviceVersion());
		boolean is = version != null && version.length() == 12;
		if (is)
		{
			if (MatchUtil.supportMoreSport(version.substring(4, 8)))
			{
				listView_sport.setVisibility(View.VISIBLE);
				supportMoreSport = true;
			}
		}

	}

	/**
	 * REQUEST_ENABLE_BT comes back from the heart or blood-pressure screen, or from the Bluetooth
	 * prompt, and reloads both charts. Request 6, started by onRefresh, falls to default.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case REQUEST_ENABLE_BT:
		{
			initLGV_heart();
			break;
		}
		case 1001:
		{
			IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper).getBleDeviceAddress();
			break;
		}

		default:
			break;

		}
	}

	/**
	 * 初始化下拉刷新
	 */
	private void initPullScrollview(View mainLayout)
	{
		// Gives the pull view its arrow and tip views. Each pull schedules stopRefresh 300 ms
		// later and runs onRefresh at once, so the spinner closes even when onRefresh returns
		// early with a toast or dialog.
		handler = new Handler();
		arrowImg = (ImageView) mainLayout.findViewById(R.id.head_arrowImageView);
		tipsTxt = (TextView) mainLayout.findViewById(R.id.head_tipsTextView);
		PullScrollView = (PullScrollView) mainLayout.findViewById(R.id.PullScrollView);
		PullScrollView.setParameter(arrowImg, tipsTxt);
		PullScrollView.setOnRefreshListener(new PullScrollView.onRefreshListener()
		{
			@Override
			public void refresh()
			{
				handler.postDelayed(new Runnable() // 延时停止刷新
				{
					@Override
					public void run()
					{
						PullScrollView.stopRefresh(); // 停止刷新
					}
				}, 300);
				onRefresh();
			}
		});
		PullScrollView.setBackgroundColor(getResources().getColor(R.color.main_fragment_step_top));
	}

	/**
	 * Integer.valueOf on the stored text, with the defaults applied only when no value is stored.
	 */
	private void reloadGoalsInfo()
	{
		goalStep = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_step", String.valueOf(4000)));
		goalDistance = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_distance", String.valueOf(2000)));
		goalCalorie = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_calorie", String.valueOf(300)));
	}

	/**
	 * 初始化当天每小时的步数柱状图
	 */
	@SuppressLint("SimpleDateFormat")
	private void initZZT()
	{
		// Builds today's hourly step histogram and the figures above it. The worker thread sums
		// the hour-statistics rows for the day into 24 hourly slots and posts the rendering to
		// mhandle. That handler is created here on the calling UI thread.
		if (mhandle == null)
		{

			mhandle = new Handler();
		}
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				String text[] = new String[25];
				int progress[] = new int[24];
				for (int i = 0; i < text.length; i++)
				{
					if (i < 10)
					{
						text[i] = "0" + i + ":00";
					} else
					{
						text[i] = i + ":00";
					}
				}
				for (int i = 0; i < 24; i++)
				{
					progress[i] = 0;
				}

				/** 获取当天零点到零点数值 */
				int todayStep = 0;
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Date curDate = new Date();// 获取当前时间
				chartShowDate = sdf.format(curDate);

				// 处理结束日期：开始日期加一天
				String endDate;
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				ParsePosition pos = new ParsePosition(0);
				// Adding 86400000 ms to today's midnight gives the next date string, the exclusive
				// upper bound of the hour query.
				Date optDate = format.parse(chartShowDate, pos);
				long plusDateTime = optDate.getTime() + 86400000;
				endDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date(plusDateTime));

				HashMap<String, SportHistoryItem> hourHistory = IBraceletplusSQLiteHelper.getSportHistory(BleFragmentActivity.iBraceletplusHelper, "sport_history_statistic_hour", uid, macid, 0,
						chartShowDate, endDate).getAlHistoryItem();
				for (@SuppressWarnings("rawtypes")
				Iterator it = hourHistory.entrySet().iterator(); it.hasNext();)
				{
					@SuppressWarnings("unchecked")
					Map.Entry<String, SportHistoryItem> pairs = (Map.Entry<String, SportHistoryItem>) it.next();
					String button_text = pairs.getKey();
					int step_text = pairs.getValue().getStep();

					// Keys look like "<date> <hour>", so the part after the space is the hour
					// index. A row keyed "<date> 13" with 850 steps sets progress[13] = 850.
					progress[Integer.valueOf(button_text.split(" ")[1])] = step_text;
				}

				// 查找出来的最大值
				int maxX = 0;
				// The chart scale is the largest of progress[1] to progress[23], while the day
				// total adds all 24 slots.
				for (int i = 1; i < progress.length; i++)
				{
					if (progress[i] > maxX)
					{
						maxX = progress[i];
					}
				}

				for (int i = 0; i < progress.length; i++)
				{
					todayStep = todayStep + progress[i];
				}

				final int max = maxX;
				final int todayS = todayStep;
				mhandle.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (!isAdded())
						{
							Log.i("isAdded", " activity is not attached ");
							return;
						}

						// decimalFormat ends up with the ",##0.00" pattern after applyPattern, and
						// it keeps the default half-even rounding. format1 rounds down.
						DecimalFormat format1 = new DecimalFormat(",##0.00");

						DecimalFormat decimalFormat = new DecimalFormat(",##0");
						decimalFormat.applyPattern(",##0.00");

						float total_distance = 0;
						float total_calorie = 0;

						// With a non-zero maximum, the big figure becomes calcCalorie2(total) /
						// 1000 with two decimals; for example 123456 gives "123.46". When the
						// maximum is 0, step_text keeps its previous text.
						if (max != 0)
						{
							// 计算当天总数值
							total_distance = BleFragmentActivity.calcDistance(todayS);
							total_calorie = BleFragmentActivity.calcCalorie2(todayS);
							// 显示总数值
							String distanceTemp = "";
							String distanceType = "";

							float ccalorie = total_calorie / 1000;

							format1.setRoundingMode(RoundingMode.DOWN);
							switch (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "DistanceUnit", "0")))
							{
							case 0:
							{
								float distance = total_distance;
								BigDecimal b = new BigDecimal(distance * 1.0 / 1000);
								double f = b.doubleValue();
								distanceTemp = format1.format(f);
								distanceType = getResources().getString(R.string.distance_unit_km);

								break;
							}
							case 1:
							{
								float distance = total_distance * 1;
								BigDecimal b = new BigDecimal(distance * 1.0 / 1000);
								double f = b.doubleValue();
								distanceTemp = format1.format(f);
								distanceType = getResources().getString(R.string.distance_unit_mile);
								break;

							}
							default:
								break;

							}
							step_text.setText(decimalFormat.format(ccalorie));
						} else
						{
							String distanceType = "";
							switch (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "DistanceUnit", "0")))
							{
							case 0:
							{
								distanceType = getResources().getString(R.string.distance_unit_km);

								break;
							}

							case 1:
							{
								distanceType = getResources().getString(R.string.distance_unit_mile);

								break;
							}
							}
						}
						// Integer percentage of the step goal: 3000 steps against 4000 gives 3000
						// * 100 / 4000 = 75%.
						step_text_goal.setText(getResources().getString(R.string.main_person_day_gola) + todayS * 100 / goalStep + "%");

						// 累计数值
						float[] originData = new float[24];
						for (int i = 0; i < originData.length; i++)
						{
							originData[i] = BleFragmentActivity.calcCalorie2(progress[i]);
						}

						// The bars show calories per hour rather than steps, and the scale is the
						// calories of the busiest hour.
						step_layout.start(originData, BleFragmentActivity.calcCalorie2(max), 2, R.color.StepHistogramView, null, null);
						int tempSteps = 0;
						// 连上了设备
						BleDeviceItem item = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
						if (item.getBleDeviceAddress() != null)
						{
							/** 优化APP上数据同步断开连接步数同步问题(临时步数数据为了保全缓存从APP上充) */
							tempSteps = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "temp_running_data_step", String.valueOf(0)));
						}
						/** 如果缓存步数大于真实步数就显示缓存步数 */
						if (tempSteps > todayS)
						{
							/** 步数刷新 */
							int mHistoryStepCount = tempSteps - todayS;
							// When the cached live count exceeds the stored total, the difference
							// goes into the current hour, or into the previous hour during minutes
							// 0 to 4. At 14:03 with 5000 stored and 5400 cached, 400 is added to
							// progress[13]. At 00:00 to 00:04 it stays in hour 0.
							Time t = new Time();
							t.setToNow();
							int hour = t.hour;
							int minute = t.minute; // 获取当前分钟
							if (minute < 5)
							{
								if (hour > 0)
								{
									hour--;
								}
							}
							progress[hour] += mHistoryStepCount;
							int goaStep = tempSteps;
							// From here on the cached count replaces the stored total for the goal
							// percentage, the chart scale and the calorie figure.
							step_text_goal.setText(getResources().getString(R.string.main_person_day_gola) + goaStep * 100 / goalStep + "%");

							/** 柱状图最大值 */
							float[] originData1 = new float[24];
							int highestStepPerHour1 = 0;
							for (int i = 0; i < originData1.length; i++)
							{
								originData1[i] = BleFragmentActivity.calcCalorie2(progress[i]);
								if (progress[i] > highestStepPerHour1)
								{
									highestStepPerHour1 = progress[i];
								}
							}
							step_layout.start(originData1, BleFragmentActivity.calcCalorie2(highestStepPerHour1), 2, R.color.StepHistogramView, null, null);

							float total_distance1 = BleFragmentActivity.calcDistance(goaStep);
							float total_calorie1 = BleFragmentActivity.calcCalorie2(goaStep);

							float ccalorie = total_calorie1 / 1000;
							// 显示总数值
							String distanceTemp = "";
							String distanceType = "";
							switch (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "DistanceUnit", "0")))
							{
							case 0:
							{
								float distance = total_distance1;
								BigDecimal b = new BigDecimal(distance * 1.0 / 1000);
								double f = b.doubleValue();
								distanceTemp = format1.format(f);
								distanceType = getResources().getString(R.string.distance_unit_km);
								break;
							}
							case 1:
							{

								float distance = total_distance1 * 1;
								BigDecimal b = new BigDecimal(distance * 1.0 / 1000);
								double f = b.doubleValue();
								distanceTemp = format1.format(f);
								distanceType = getResources().getString(R.string.distance_unit_mile);
								break;

							}
							default:
								break;
							}
							step_text.setText(decimalFormat.format(ccalorie));
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Loads the display day's heart-rate curve and hourly blood-pressure bars. Each runs on its
	 * own worker thread and posts to mhandle, so the two charts can finish in either order.
	 */
	@SuppressLint("DefaultLocale")
	private void initLGV_heart()
	{
		if (mhandle == null)
		{
			mhandle = new Handler();
		}
		// The day is read once here, on the UI thread, and shared with both workers through the
		// captured strings.
		String curListDate = mainShowDate;
		String startDate = curListDate + " 00:00";
		String endDate = curListDate + " 23:59";
		new Thread(new Runnable()
		{
			@SuppressLint("DefaultLocale")
			@Override
			public void run()
			{
				// 今天零点起每分钟一个点
				ArrayList<String> xRawDatas = new ArrayList<String>();
				ArrayList<Double> yList = new ArrayList<Double>();
				// One slot per minute of the day, 1440 in all, preset to 0.0. Every x label is
				// "0".
				for (int i = 0; i < 1440; i++)
				{
					xRawDatas.add("0");
					yList.add(0.0);
				}

				String userid = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");
				String macid = "";
				BleDeviceItem item = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
				if (item.getBleDeviceAddress() != null)
				{
					macid = item.getBleDeviceAddress().replaceAll(":", "");
				}

				// Clears the previous list before it is replaced with the new query result.
				if (healthDataarrayList_heart != null)
				{
					healthDataarrayList_heart.clear();
				}
				healthDataarrayList_heart = IBraceletplusSQLiteHelper.getHealthDataHistoryInfosByDate(BleFragmentActivity.iBraceletplusHelper, 1, userid, macid, startDate, endDate);
				try
				{
					for (int i = 0; i < healthDataarrayList_heart.size(); i++)
					{
						HealthDataHistoryInfoItem temp = healthDataarrayList_heart.get(i);
						if (temp != null)
						{
							String temp1 = temp.addDate.split(" ")[1];
							float heartRate = temp.value;
							int hour = Integer.parseInt(temp1.split(":")[0]);
							int min = Integer.parseInt(temp1.split(":")[1]);
							// addDate is split at the space and then at ':' to give the minute of
							// the day; a reading at 08:30 lands in slot 8 * 60 + 30 = 510. A later
							// reading in the same minute overwrites the earlier one. A malformed
							// date ends the loop through the catch, keeping the points already
							// set.
							yList.set(hour * 60 + min, (double) heartRate);
						}

					}
				} catch (Exception e)
				{

				}

				// 仅仅显示一天的最大值
				int maxHeart_result = 0;
				int recentHeart_result = 0;
				String curListDate2 = mainShowDate;
				// The day maximum comes from its own by-day query with second-precision bounds,
				// separate from the minute curve.
				maxHeart_result = IBraceletplusSQLiteHelper.getHealthDataHistoryInfosByDay(BleFragmentActivity.iBraceletplusHelper, 1, userid, macid, curListDate2 + " 00:00:00",
						curListDate2 + " 23:59:59").max;
				healthDataarrayList_heart_Recent = IBraceletplusSQLiteHelper.getHealthDataHistoryInfosRecent(BleFragmentActivity.iBraceletplusHelper, 1, userid, macid, startDate, endDate);
				if (healthDataarrayList_heart_Recent.size() > 0)
				{
					// The last element of the recent list becomes the big heart figure.
					HealthDataHistoryInfoItem temp = healthDataarrayList_heart_Recent.get(healthDataarrayList_heart_Recent.size() - 1);
					if (temp != null)
					{
						recentHeart_result = (int) temp.value;
					}
				}

				final int maxx = maxHeart_result;
				final int recent = recentHeart_result;
				mhandle.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (!isAdded())
						{
							Log.i("isAdded", " activity is not attached ");
							return;
						}

						// 心率
						if (heart_layout != null && max_heart_text != null)
						{
							// 历史折线
							heart_layout.setData(yList, xRawDatas, 240, 60);
							// A zero maximum or zero recent value leaves the previous text in
							// place, which covers days without readings.
							if (maxx != 0)
							{
								max_heart_text.setText("" + maxx);
							}
							// 显示最后时刻心率
							if (recent != 0)
							{
								heart_text.setText("" + recent);
							}

							// setData is called once before and once after ShowX(true), so the
							// final draw uses the axis setting.
							heart_layout.ShowX(true);
							heart_layout.setData(yList, xRawDatas, 240, 60);
						}
					}
				});

			}
		}).start();

		// Blood pressure is queried per hour, from hour 00 to the day's last second (23:59:59).
		String startDateblood = curListDate + " 00";
		String endDateblood = curListDate + " 23:59:59";
		new Thread(new Runnable()
		{
			@SuppressLint("DefaultLocale")
			@Override
			public void run()
			{
				ArrayList<String> xRawDatas = new ArrayList<String>();
				ArrayList<String> yList = new ArrayList<String>();
				// 24 hourly slots, each holding a "systolic,diastolic" text pair and preset to
				// "0,0". The labels read "00" to "23".
				for (int i = 0; i < 24; i++)
				{
					if (i < 10)
					{
						xRawDatas.add("0" + i);
					} else
					{
						xRawDatas.add(i + "");
					}
					yList.add("0,0");
				}

				String userid = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");
				String macid = "";
				BleDeviceItem item = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
				if (item.getBleDeviceAddress() != null)
				{
					macid = item.getBleDeviceAddress().replaceAll(":", "");
				}
				if (healthDataarrayList_blood != null)
				{
					healthDataarrayList_blood.clear();
				}
				healthDataarrayList_blood = IBraceletplusSQLiteHelper.getHealthDataHistoryInfosByDateBloodPrssure(BleFragmentActivity.iBraceletplusHelper, 4, userid, macid, startDateblood,
						endDateblood);
				for (int i = 0; i < healthDataarrayList_blood.size(); i++)
				{
					HealthDataHistoryInfoItem temp = healthDataarrayList_blood.get(i);
					if (temp != null)
					{
						String temp1 = temp.addDate.split(" ")[1];
						int heartRate = (int) temp.value;
						int shrinkvalue = (int) temp.shrinkvalue;
						int hour = Integer.parseInt(temp1.split(":")[0]);
						// A reading at 09:15 with value 120 and shrinkvalue 80 sets slot 9 to
						// "120,80". Later readings in the same hour overwrite it.
						yList.set(hour, heartRate + "," + shrinkvalue);

					}
				}

				if (healthDataarrayList_blood_Recent != null)
				{
					healthDataarrayList_blood_Recent.clear();
				}
				// 主界面显示具体的值
				healthDataarrayList_blood_Recent = IBraceletplusSQLiteHelper.getHealthDataHistoryInfosRecent(BleFragmentActivity.iBraceletplusHelper, 4, userid, macid, startDate, endDate);

				int recentBlood_valueMax = 0;
				int recentBlood_valuemin = 0;

				// The recent query reuses the heart worker's "00:00" to "23:59" bounds, not the
				// blood bounds. Its last element becomes the big "120/80"-style figure.
				if (healthDataarrayList_blood_Recent.size() > 0)
				{
					HealthDataHistoryInfoItem temp = healthDataarrayList_blood_Recent.get(healthDataarrayList_blood_Recent.size() - 1);// 默认是拿最后的一个数值
					if (temp != null)
					{
						recentBlood_valueMax = (int) temp.value;
						recentBlood_valuemin = (int) temp.shrinkvalue;
					}
				}

				final int valueMax = recentBlood_valueMax;
				final int valuemin = recentBlood_valuemin;

				mhandle.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (!isAdded())
						{
							Log.i("isAdded", " activity is not attached ");
							return;
						}

						if (blood_pressure_text == null)
						{
							return;
						}

						// Without a recent reading, both blood-pressure labels keep their previous
						// text, but the bar chart is still redrawn.
						if (valueMax != 0)
						{
							blood_pressure_text.setText(valueMax + "/" + valuemin);
							// 最新值
							blood_text.setText(valueMax + "/" + valuemin);
						}
						blood_pressure_layout.ShowX(true);
						blood_pressure_layout.setData(yList, xRawDatas, 240, 60);

					}
				});
			}
		}).start();

	}

	private boolean isSynchronous = false;

	/**
	 * 初始化运动
	 */
	private void initSport()
	{
		// Builds one row per sport for today. A worker thread spreads the sport records over
		// 15-minute slots, totals them, and posts the list rebuild to mhandle. The list is cleared
		// here on the UI thread, and stays empty until the post adds the new rows.
		if (!mLoadComplete)
		{
			return;
		}
		mLoadComplete = false;
		if (SportInfoList != null)
		{
			SportInfoList.clear();
		}

		if (mhandle == null)
		{
			mhandle = new Handler();
		}
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// 每15分钟一个点
				float[] progress1 = new float[96];// 跑动
				// 96 slots per sport, four per hour; Java already zeroes new arrays, so these
				// loops only restate that.
				for (int i = 0; i < progress1.length; i++)
				{
					progress1[i] = 0;
				}
				// 飞轮
				float[] progress_bycicle = new float[96];
				for (int i = 0; i < progress_bycicle.length; i++)
				{
					progress_bycicle[i] = 0;
				}

				// 游泳
				float[] progress_Swimming = new float[96];
				for (int i = 0; i < progress_Swimming.length; i++)
				{
					progress_Swimming[i] = 0;
				}
				// 乒乓球
				float[] progress_pingpong = new float[96];
				for (int i = 0; i < progress_pingpong.length; i++)
				{
					progress_pingpong[i] = 0;
				}
				// 羽毛球
				float[] progress_badminton = new float[96];
				for (int i = 0; i < progress_badminton.length; i++)
				{
					progress_badminton[i] = 0;
				}
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Date curDate = new Date();// 获取当前时间
				chartShowDate = sdf.format(curDate);
				String endDate = "";// 处理结束日期：开始日期加一天
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				ParsePosition pos = new ParsePosition(0);
				Date optDate = format.parse(chartShowDate, pos);
				long plusDateTime = optDate.getTime() + 86400000;
				endDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date(plusDateTime));
				// 手环的所有运动
				SportHistory history = IBraceletplusSQLiteHelper.getSportHistory(BleFragmentActivity.iBraceletplusHelper, "sport_history", uid, macid, 1, 2, 10, 16, 17, chartShowDate, endDate);
				// Queries sport types 1, 2, 10, 16 and 17 for today. Each record's steps go
				// through calcSportCalorie, so the slots hold calories even though the local name
				// is distance.
				for (@SuppressWarnings("rawtypes")
				Iterator it = history.getAlHistoryItem().entrySet().iterator(); it.hasNext();)
				{
					@SuppressWarnings("unchecked")
					Map.Entry<String, SportHistoryItem> pairs = (Map.Entry<String, SportHistoryItem>) it.next();
					String button_text = pairs.getKey();

					int type = pairs.getValue().getType();
					int step_text = pairs.getValue().getStep();
					// 热量
					float distance = BleFragmentActivity.calcSportCalorie(step_text, type);

					// Minutes 0–14, 15–29, 30–44 and 45–59 map to quarters 0 to 3. A record at
					// 13:37 goes into slot 13 * 4 + 2 = 54. The key's time part must be at least
					// "HH:mm" long for the two substrings.
					int min1 = 0;
					String[] temp = button_text.split(" ");
					int hour = Integer.valueOf(temp[1].substring(0, 2));
					int min = Integer.valueOf(temp[1].substring(3, 5));
					if (min <= 14)
					{
					} else if ((min > 14) && (min <= 29))
					{
						min1 = 1;
					} else if ((min > 29) && (min <= 44))
					{
						min1 = 2;
					} else
					{
						min1 = 3;
					}

					// Adds the value into the matching sport's slot. Types outside the five listed
					// are skipped.
					switch (type)
					{
					case 1:
						// 跑动
						progress1[hour * 4 + min1] += distance;
						if (!runningExist)
						{
							runningExist = true;
						}
						break;
					case 2:
						// 飞轮
						progress_bycicle[hour * 4 + min1] += distance;
						if (!bycicleExist)
						{
							bycicleExist = true;
						}
						break;
					case 10:
						// 游泳
						progress_Swimming[hour * 4 + min1] += distance;
						if (!SwimmingExist)
						{
							SwimmingExist = true;
						}

						break;
					case 16:
						// 乒乓球
						progress_pingpong[hour * 4 + min1] += distance;
						if (!pingpongExist)
						{
							pingpongExist = true;
						}

						break;
					case 17:
						// 羽毛球
						progress_badminton[hour * 4 + min1] += distance;
						if (!badmintonExist)
						{
							badmintonExist = true;
						}

						break;
					default:
						break;
					}
				}
				float total_distance = 0;// 跑动总和
				float total_distance_bycicle = 0;// 飞轮总和

				float total_distance_Swimming = 0;// 游泳总和
				float total_distance_pingpong = 0;// 乒乓球总和
				float total_distance_badminton = 0;// 羽毛球总和

				float max = 0;// 跑动最大
				float max_bycicle = 0;// 飞轮最大

				float max_Swimming = 0;// 游泳最大
				float max_pingpong = 0;// 乒乓球 最大
				float max_badminton = 0;// 羽毛球 最大

				// ======================跑动================================
				if (runningExist)
				{
					// Maximum and total for each sport are taken over slots 1 to 95.
					for (int i = 1; i < progress1.length; i++)
					{
						if (progress1[i] > max)
						{
							max = progress1[i];
						}
					}
					for (int i = 1; i < progress1.length; i++)
					{
						total_distance = total_distance + progress1[i];
					}
				}
				// ======================飞轮================================
				if (bycicleExist)
				{
					for (int i = 1; i < progress_bycicle.length; i++)
					{
						if (progress_bycicle[i] > max_bycicle)
						{
							max_bycicle = progress_bycicle[i];
						}
					}
					for (int i = 1; i < progress_bycicle.length; i++)
					{
						total_distance_bycicle = total_distance_bycicle + progress_bycicle[i];
					}
				}
				// ============================游泳==========================
				if (SwimmingExist)
				{
					for (int i = 1; i < progress_Swimming.length; i++)
					{
						if (progress_Swimming[i] > max_Swimming)
						{
							max_Swimming = progress_Swimming[i];
						}
					}
					for (int i = 1; i < progress_Swimming.length; i++)
					{
						total_distance_Swimming = total_distance_Swimming + progress_Swimming[i];
					}
				}
				// ============================乒乓球==========================
				if (pingpongExist)
				{
					for (int i = 1; i < progress_pingpong.length; i++)
					{
						if (progress_pingpong[i] > max_pingpong)
						{
							max_pingpong = progress_pingpong[i];
						}
					}
					for (int i = 1; i < progress_pingpong.length; i++)
					{
						total_distance_pingpong = total_distance_pingpong + progress_pingpong[i];
					}
				}
				// ============================羽毛球==========================
				if (badmintonExist)
				{
					for (int i = 1; i < progress_badminton.length; i++)
					{
						if (progress_badminton[i] > max_badminton)
						{
							max_badminton = progress_badminton[i];
						}
					}
					for (int i = 1; i < progress_badminton.length; i++)
					{
						total_distance_badminton = total_distance_badminton + progress_badminton[i];
					}
				}

				final float total_distance1 = total_distance;
				final float total_distance_bycicle1 = total_distance_bycicle;

				final float total_distance_Swimming1 = total_distance_Swimming;
				final float total_distance_pingpong1 = total_distance_pingpong;
				final float total_distance_badminton1 = total_distance_badminton;

				final float max1 = max;
				final float max_bycicle1 = max_bycicle;

				final float max_Swimming1 = max_Swimming;
				final float max_pingpong1 = max_pingpong;
				final float max_badminton1 = max_badminton;

				mhandle.post(new Runnable()
				{

					@SuppressLint("DefaultLocale")
					@Override
					public void run()
					{
						if (!isAdded())
						{
							Log.i("isAdded", " activity is not attached ");
							return;
						}

						// 设备不支持游泳时不显示游泳
						boolean supportSwim = true;
						// Swimming is shown only when the decoded version is 12 characters and
						// MatchUtil.notSupportSwim rejects its characters 4 to 7. Any other
						// version clears SwimmingExist.
						String version = SysUtils.hexStr2Str(getdeviceVersion());
						if (version != null && version.length() == 12)
						{
							String swim = version.substring(4, 8);
							if (MatchUtil.notSupportSwim(swim) == true)
							{
								supportSwim = false;
							}
						} else
						{
							// 不显示
							supportSwim = false;
						}
						if (!supportSwim)
						{
							SwimmingExist = false;
						}
						// 显示跑步数据
						if (runningExist)
						{
							// Rows are added in a fixed order: running, bicycle, swimming, table
							// tennis, badminton. The first argument is the sport type that a row
							// tap sends to the history screen.
							SportInfo item = new SportInfo(1, 3, R.drawable.device_sport_running, total_distance1, progress1, getResources().getString(
									R.string.sport_mode_running), R.color.device_sport_running_color, getResources().getString(R.string.calorie_unit), max1);
							SportInfoList.add(item);
						}
						// 显示飞轮数据
						if (bycicleExist)
						{
							SportInfo item = new SportInfo(2, 3, R.drawable.device_sport_bycicle, total_distance_bycicle1, progress_bycicle, getResources()
									.getString(R.string.device_sport_mode_bicycle), R.color.device_sport_bycicle_color, getResources().getString(R.string.calorie_unit), max_bycicle1);
							SportInfoList.add(item);
						}

						// 显示游泳
						if (SwimmingExist)
						{
							SportInfo item = new SportInfo(10, 3, R.drawable.device_sport_swimming, total_distance_Swimming1, progress_Swimming, getResources()
									.getString(R.string.device_sport_mode_swimming), R.color.device_sport_swimming_color, getResources().getString(R.string.calorie_unit), max_Swimming1);
							SportInfoList.add(item);
						}
						// 显示乒乓球
						if (pingpongExist)
						{
							SportInfo item = new SportInfo(16, 3, R.drawable.device_sport_pingpong, total_distance_pingpong1, progress_pingpong, getResources()
									.getString(R.string.device_sport_mode_pingpong), R.color.device_sport_pingpong_color, getResources().getString(R.string.calorie_unit), max_pingpong1);
							SportInfoList.add(item);
						}
						// 显示羽毛球
						if (badmintonExist)
						{
							SportInfo item = new SportInfo(17, 3, R.drawable.device_sport_badminton, total_distance_badminton1, progress_badminton, getResources()
									.getString(R.string.device_sport_mode_badminton), R.color.device_sport_badminton_color, getResources().getString(R.string.calorie_unit), max_badminton1);
							SportInfoList.add(item);
						}

						// 保持滚动视图
						setListViewHeightBasedOnChildren(listView_sport);
						// The list height is set to fit every row before the adapter is notified,
						// so the list does not scroll inside the PullScrollView. mLoadComplete is
						// then released for the next load.
						sportViewAdapter.notifyDataSetChanged();

						mLoadComplete = true;

					}
				});

			}
		}).start();
	}

	// 保持滚动视图
	private void setListViewHeightBasedOnChildren(ListView listView)
	{
		// 获取listview的adapter
		ListAdapter listAdapter = listView.getAdapter();
		// Measures every row with an unspecified size (measure(0, 0)) and sets the list height to
		// the sum plus one divider between each pair of rows. Three 120 px rows with 2 px dividers
		// give 360 + 2 * 2 = 364 px.
		if (listAdapter == null)
		{
			return;
		}
		int totalHeight = 0;
		for (int i = 0, len = listAdapter.getCount(); i < len; i++)
		{ // listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			// 计算子项View 的宽高
			listItem.measure(0, 0);
			// 统计所有子项的总高度
			totalHeight += listItem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// listView.getDividerHeight()获取子项间分隔符占用的高度
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
	}

	/**
	 * 初始化睡眠数据
	 */
	@SuppressLint("DefaultLocale")
	private void initLGV()
	{
		// Loads the sleep window that ends at 17:59:59 on the display day. It classifies each
		// point, groups points into runs and computes the total, the percentage of goal and the
		// start and end times, then posts them to the sleep card.
		if (mhandle == null)
		{

			mhandle = new Handler();
		}
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{

				String uid = IBraceletplusSQLiteHelper.getRunningData(MainActivity.iBraceletplusHelper, "userid", "");
				String macid = "";
				BleDeviceItem item = IBraceletplusSQLiteHelper.getBleDeviceInfo(MainActivity.iBraceletplusHelper);
				if (item.getBleDeviceAddress() != null)
				{
					macid = item.getBleDeviceAddress().replaceAll(":", "");

				}

				arrSleepItems.clear();
				String curListDate = mainShowDate;
				// 睡眠区间：前一天 17:59:59 到当天 17:59:59
				String pattern = curListDate + " 17:59:59";
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				ParsePosition pos = new ParsePosition(0);
				Date strtodate = format.parse(pattern, pos);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(strtodate);
				calendar.add(Calendar.DATE, -1);
				Date previousDay = calendar.getTime();
				String startDate = format.format(previousDay);
				// The end is the start plus 86400000 ms, so both bounds carry the 17:59:59 clock
				// time.
				calendar.setTime(new Date(previousDay.getTime() + 86400000));
				String endDate = format.format(calendar.getTime());

				// Sport type 12 holds the sleep points for the window.
				SportHistory history = IBraceletplusSQLiteHelper.getSportHistory(MainActivity.iBraceletplusHelper, "sport_history", uid, macid, 12, startDate, endDate);
				hmapHistory = history.getAlHistoryItem();

				Object[] key_history = hmapHistory.keySet().toArray();
				int sleep_deepnum = 0, sleep_lightnum = 0, sleep_waknum = 0;// 深浅睡眠个数

				ArrayList<SportHistoryItem> tempSleepItems = new ArrayList<SportHistoryItem>();
				// Keys are fixed-width "yyyy-MM-dd HH:mm" text, so a string sort puts them in time
				// order.
				Arrays.sort(key_history);
				int position1 = -1;// 上一个睡眠点的时间位置
				int ISBEGAIN = 0;
				String sleep_start_time = "--";
				String sleep_end_time = "--";

				for (int i = 0; i < key_history.length; i++)
				{
					// Each point counts as deep when its step value is above 30, light when it is
					// above 10, and awake otherwise.
					if (hmapHistory.get(key_history[i]).getStep() > 30)
					{// deep
						sleep_deepnum++;
					} else if (hmapHistory.get(key_history[i]).getStep() > 10)
					{// light
						sleep_lightnum++;
					} else
					{
						sleep_waknum++;
					}
					SportHistoryItem tempValue = hmapHistory.get(key_history[i]);
					int CurrentTimerposition = 0;
					String ct = (String) key_history[i];
					String[] timeTempString = ct.split(" ");
					String[] timeTemp = timeTempString[1].split(":");
					int hour = Integer.valueOf(timeTemp[0]);
					int minute = Integer.valueOf(timeTemp[1]);
					// The minute of the day for this point; 23:40 gives 1420. The date part is
					// ignored.
					CurrentTimerposition = hour * 60 + minute;

					// 开始睡眠时间
					if (i == 0 && isAdded())
					{
						sleep_start_time = String.format(getResources().getString(R.string.degital_panel_sleep_detail_clock_fmt), hour, minute);
					}
					// 结束睡眠时间为最后一个点加10分钟
					if (i == key_history.length - 1)
					{

						// The end time is the last point's time plus ten minutes. A last point at
						// 06:50 shows 07:00, even for one-minute devices.
						String str_date2 = ct + "";
						SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						ParsePosition pos2 = new ParsePosition(0);
						Date strtodate2 = format2.parse(str_date2, pos2);
						Calendar calendar2 = Calendar.getInstance();
						calendar2.setTime(strtodate2);
						calendar2.add(Calendar.MINUTE, 10);
						SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						String nowDate = format1.format(calendar2.getTime());
						String[] timeTempString1 = nowDate.split(" ");
						String[] timeTemp1 = timeTempString1[1].split(":");
						int hour1 = Integer.valueOf(timeTemp1[0]);
						int minute1 = Integer.valueOf(timeTemp1[1]);

						if (isAdded())
						{
							sleep_end_time = String.format(getResources().getString(R.string.degital_panel_sleep_detail_clock_fmt), hour1, minute1);
						}
					}

					// A point exactly ten minutes after the previous one joins the current run.
					// Otherwise the run is saved, a new run starts with this point, and position1
					// becomes -1, so the next point joins without a spacing check.
					if (position1 >= 0)
					{
						if (Math.abs(CurrentTimerposition - position1) == 10)
						{
							tempSleepItems.add(tempValue);
							position1 = CurrentTimerposition;
						} else
						{
							arrSleepItems.add(tempSleepItems);
							tempSleepItems = new ArrayList<SportHistoryItem>(); // 变为新集合，重新初始化
							tempSleepItems.add(tempValue);
							position1 = -1;
						}
					} else
					{
						tempSleepItems.add(tempValue);
						position1 = CurrentTimerposition;
						ISBEGAIN = 1;
					}
				}

				// ISBEGAIN becomes 1 once any point is seen, so the last run is saved; with no
				// points the run list stays empty.
				if (ISBEGAIN == 1)
				{
					// 加入末尾数据。
					arrSleepItems.add(tempSleepItems);
				}

				// 设置 睡眠
				int sleep_deep_time = sleep_deepnum * 10;
				// Each point counts as ten minutes, or as one minute when MatchUtil.IsOneMinute
				// accepts the 12-character decoded version.
				int sleep_light_time = sleep_lightnum * 10;
				int sleep_wak_time = sleep_waknum * 10;
				int minutePiece = 10;
				// 一分钟一个点的设备
				String version = SysUtils.hexStr2Str(getdeviceVersion());
				if ((version.length() == 12) && MatchUtil.IsOneMinute(version))
				{
					sleep_deep_time = sleep_deepnum * 1;
					sleep_light_time = sleep_lightnum * 1;
					sleep_wak_time = sleep_waknum * 1;
					minutePiece = 1;
				}

				final int sleep_total_time = sleep_deep_time + sleep_light_time + sleep_wak_time;
				String oldData = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_sleep", String.valueOf(480));
				// Percentage of the sleep goal, 480 minutes unless set: 42 ten-minute points give
				// 420 min, 420 * 100 / 480 = 87%, shown as "07:00".
				final int sleepRate = sleep_total_time * 100 / Integer.valueOf(oldData);

				int sleep_hour = sleep_total_time / 60;
				int sleep_min = sleep_total_time % 60;
				final String time = String.format("%1$02d:%2$02d", sleep_hour, sleep_min);
				final String sleep_end_time1 = sleep_end_time;
				final String sleep_start_time1 = sleep_start_time;

				final int changeTime = minutePiece;

				mhandle.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (!isAdded())
						{
							Log.i("isAdded", " activity is not attached ");
							return;
						}

						// 设置总睡眠时间
						sleep_time.setText(time);// 总睡眠
						// 设置睡眠占比
						sleep_rate.setText(sleepRate + "%");
						// 设置开始睡眠时间
						main_day2.setText(sleep_start_time1 + "~" + sleep_end_time1);

						sleep_time_text.setText(time);// 总睡眠
						sleep_time_start.setText(getResources().getString(R.string.setting_auto_sleep_starttime) + ":" + sleep_start_time1);
						// The end-time label view and the raw point map go to the bar view. Each
						// point's width is changeTime minutes, 10 or 1.
						sleep_bar_view.SetEndSleeptime(sleep_time_end);
						sleep_bar_view.setParams(hmapHistory, changeTime);

					}
				});
			}
		}).start();

	}

	/**
	 * Clearing isOnshow stops initIsSynchronous and onRefresh from starting a sync while the
	 * fragment is in the background.
	 */
	@Override
	public void onPause()
	{
		isOnshow = false;

		Log.i("isOnshow", "onPause");
		super.onPause();
	}

	/**
	 * Drops the runnables still queued on mhandle. A worker that posts later still reaches the
	 * handler, which is why every posted runnable checks isAdded.
	 */
	@Override
	public void onDestroy()
	{
		if (mhandle != null)
		{
			mhandle.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}

	/**
	 * Updates the goal ring with today's steps. It runs on the UI thread, from the receiver or
	 * from initData. The ring's content follows curSportFlag: steps capped at 100%, distance
	 * against goalDistance, or calories against goalCalorie. Any exception in here ends the update
	 * without a message.
	 */
	public void OnNotifyRunningData(int step, int distance, int calorie)
	{
		try
		{
			String dt;
			Calendar c = Calendar.getInstance();
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			dt = df.format(c.getTime());

			// Moves the shared display day forward when the date changes, so the next chart loads
			// query the new day.
			if (!mainShowDate.equalsIgnoreCase(dt))
			{
				mainShowDate = dt;
				SimpleDateFormat dateformat1 = new SimpleDateFormat("MMM dd, yyyy EEE", Locale.getDefault());
				if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh"))
				{
					dateformat1 = new SimpleDateFormat("yyyy\u5e74MMMdd\u65e5 EEE", Locale.getDefault());
				}
			}

			uid = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");

			// The passed step count is shown. The distance and calorie arguments are not used,
			// and with no bound device everything shows 0.
			int step1 = 0;

			// 连上了设备
			BleDeviceItem item = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
			if (item.getBleDeviceAddress() != null)
			{
				/** 优化APP上数据同步断开连接步数同步问题(临时步数数据为了保全缓存从APP上充) */
				step1 = step;
			}
			// Distance and calories are recomputed from the step count, not taken from the passed
			// arguments.
			float total_distance1 = BleFragmentActivity.calcDistance(step1);
			int total_calorie1 = BleFragmentActivity.calcCalorie(step1);

			int final_step = goalStep;
			int final_calorie = goalCalorie;
			String distanceTemp = "";
			String distanceType = "";
			String goalDistanceText = "";

			DecimalFormat format1 = new DecimalFormat(",##0.00");
			format1.setRoundingMode(RoundingMode.DOWN);
			// Both unit cases divide the distance by 1000. The goal text is goalDistance / 1000
			// cut to two places; 2000 gives "2.0", because doubleValue drops the trailing zero.
			switch (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "DistanceUnit", "0")))
			{
			case 0:
			{
				float distance1 = total_distance1;
				BigDecimal b = new BigDecimal(distance1 * 1.0 / 1000);
				double f = b.doubleValue();
				distanceTemp = format1.format(f);

				distanceType = getResources().getString(R.string.distance_unit_km);
				BigDecimal bg = new BigDecimal(goalDistance / 1000.0);
				goalDistanceText = String.valueOf(bg.setScale(2, BigDecimal.ROUND_DOWN).doubleValue());

				break;
			}
			case 1:
			{
				float distance1 = total_distance1;
				BigDecimal b = new BigDecimal(distance1 * 1.0 / 1000);
				double f = b.doubleValue();
				distanceTemp = format1.format(f);
				distanceType = getResources().getString(R.string.distance_unit_mile);
				BigDecimal bg = new BigDecimal(goalDistance / 1000.0);
				goalDistanceText = String.valueOf(bg.setScale(2, BigDecimal.ROUND_DOWN).doubleValue());

				break;

			}
			default:
				break;

			}
			format1.applyPattern(",###");
			// curSportFlag is an Integer compared with ==, which matches here only while both
			// sides are the same cached small Integer values.
			if (curSportFlag == SportAttr.SPORT_FLAG_STEP)
			{
				if (mSportTasksView != null)
				{
					// 进度最多为100%
					int progressStep = step1 > this.goalStep ? this.goalStep : step1;
					// The ring shows the capped percentage but the true count: 5000 steps against
					// a 4000 goal gives 100% with the text "5000".
					mSportTasksView.setProgress((progressStep * 100) / this.goalStep, String.valueOf(step1), getString(R.string.step_completed), getString(R.string.calorie_completed_rate),
							String.valueOf(this.goalStep));

				}

			} else if (curSportFlag == SportAttr.SPORT_FLAG_DISTANCE)
			{
				// Distance progress is total_distance1 * 100 / goalDistance, truncated to an int.
				float fmd = total_distance1 * 100;
				int final_distance = 0;
				try
				{
					final_distance = (int) (fmd / this.goalDistance);
				} catch (Exception e)
				{
					final_distance = 0;
				}

				if (mSportTasksView != null)
				{
					mSportTasksView.setProgress(final_distance, distanceTemp, distanceType, getString(R.string.distance_completed_rate), goalDistanceText);

				}

			} else if (curSportFlag == SportAttr.SPORT_FLAG_CALORIE)
			{

				if (mSportTasksView != null)
				{
					// Integer percentage: 150 calories against 300 gives 50.
					int final_msport_calorie = (total_calorie1 * 100 / goalCalorie);
					mSportTasksView.setProgress(final_msport_calorie, (String.valueOf(total_calorie1)), getString(R.string.daily_calorie), getString(R.string.calorie_completed_rate),
							String.valueOf(goalCalorie));

				}

			}
		} catch (Exception e)
		{

		}
	}

	/**
	 * Chooses today's starting step count. The cached live count is used when its timestamp falls
	 * on today; otherwise the stored day total for today is used. The count then goes through
	 * OnNotifyRunningData.
	 */
	private void initData()
	{
		String uid = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");
		String macid = "";
		BleDeviceItem item = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
		if (item.getBleDeviceAddress() != null)
		{
			macid = item.getBleDeviceAddress().replaceAll(":", "");
		}
		// Parsed with the full second-precision pattern and reformatted as a date. If parsing
		// fails, the unchanged text is what SysUtils.isToday receives.
		String last_time = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "temp_running_data_timestamp", "1970-01-01 00:00:00");
		Date endTimestamp = null;
		SimpleDateFormat sf1 = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try
		{
			endTimestamp = sf2.parse(last_time);
			last_time = sf1.format(endTimestamp);
		} catch (ParseException e)
		{
			e.printStackTrace();
		}

		int step = 0;
		if (SysUtils.isToday(last_time))
		{
			step += Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "temp_running_data_step", String.valueOf(0)));
		} else
		{
			Date today = new Date();
			Calendar cal = Calendar.getInstance();// 获取当前日期
			cal.setTime(today);
			String startDate = sf1.format(today);

			// With no cache from today, the day total comes from the store for the bound user and
			// device.
			SportHistoryItem historyDate = IBraceletplusSQLiteHelper.getSportHistoryByDate(BleFragmentActivity.iBraceletplusHelper, uid, macid, startDate, 0);
			step += historyDate.getStep();
		}

		int calorie = 0;
		float distance = 0;

		calorie += BleFragmentActivity.calcCalorie(step);
		distance += BleFragmentActivity.calcDistance(step);
		OnNotifyRunningData(step, (int) (distance), calorie);

	}

	@Override
	public void onDetach()
	{
		mainActivity = (MainActivity) getActivity();
		// Pairs with the registerReceiver call in onCreateView.
		mainActivity.unregisterReceiver(receiver);
		super.onDetach();
	}

	/**
	 * Starts a manual sync. It requires Gear_Auth_Flag to be 0 (otherwise it shows an
	 * authorisation warning) and a connected device (otherwise a "disconnected" alert). Devices
	 * other than power watch must also have finished initialisation and reported a version, or a
	 * toast asks for the version first.
	 */
	private void onRefresh()
	{
		int authFlag = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "Gear_Auth_Flag", String.valueOf(0)));
		if (authFlag == 0)
		{
			boolean deviceConnected = MainActivity.isBleStateConnected();
			if (deviceConnected)
			{
				String version = SysUtils.hexStr2Str(getdeviceVersion());

				String deviceName = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper).getBleDeviceName();
				// power watch 跳过验证
				boolean isPowerWatch = deviceName != null && SysUtils.isDeviceName(deviceName, "power watch");
				if (!isPowerWatch
						&& (Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(null, "smartwristband2.initializationCommand", String.valueOf(false))) == false || version.length() == 0))
				{
					Toast.makeText(mainActivity, getResources().getString(R.string.get_device_version), Toast.LENGTH_SHORT).show();
					return;
				}

				// The sync starts only while the fragment is shown. It records the time under the
				// same user and device key that the ten-minute check reads, opens SyncDataActivity
				// for request 6 and asks MainActivity to sync history.
				if (isOnshow)
				{
					IBraceletplusSQLiteHelper.addRunningData(null, String.format("User_%1$s_Mac_%2$s_Last_auto_sync_time", uid, macid), String.valueOf(System.currentTimeMillis()));

					// 手动同步数据
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.setClass(mainActivity, SyncDataActivity.class);
					startActivityForResult(intent, 6);

					mainActivity.syncHistoryDataManual(true);

				}
			} else
			{
				LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				View layout = inflater.inflate(R.layout.wheel_text_centered, null);
				TextView tv = (TextView) layout.findViewById(R.id.text);
				tv.setText(getResources().getString(R.string.app_device_disconnected));

				new AlertDialog.Builder(mainActivity).setMessage(R.string.app_device_disconnected).setPositiveButton(getResources().getString(R.string.action_ok),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface arg0, int arg1)
							{
							}
						}).show();
			}
		} else
		{
			// A non-zero authorisation flag shows the warning dialog and starts no sync.
			LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View layout = inflater.inflate(R.layout.wheel_text_centered, null);
			TextView tv = (TextView) layout.findViewById(R.id.text);
			tv.setText(getResources().getString(R.string.app_auth_error_499));

			new AlertDialog.Builder(mainActivity).setView(layout).setTitle(getResources().getString(R.string.app_warning)).setPositiveButton(getResources().getString(R.string.action_ok),
					new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface arg0, int arg1)
						{
						}
					}).show();
		}
	}

	/**
	 * 如果到同步时间，同步最新数据
	 */
	private void initIsSynchronous()
	{
		// Runs an automatic sync when the screen is shown, Bluetooth is on, a device is connected
		// and has finished initialisation with a known version, and it is not a power watch. The
		// sync starts when the last sync is over ten minutes old or on the first start with this
		// device. Each check that fails returns without action.
		if (!isOnshow)
		{
			return;
		}
		if (mainActivity == null)
		{
			mainActivity = (MainActivity) getActivity();
		}
		mBluetoothAdapter = ((BluetoothManager) mainActivity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// 蓝牙未开启时请求开启
		if (!mBluetoothAdapter.isEnabled())
		{
			// mBtEnableRequested keeps the system prompt from opening again on every resume while
			// Bluetooth stays off. It resets once the adapter is enabled.
			if (!mBtEnableRequested)
			{
				mBtEnableRequested = true;
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			}
			return;
		}
		mBtEnableRequested = false;
		boolean is = MainActivity.isBleStateConnected();
		if (is == false)
		{
			return;
		}
		// 验证手环的版本号
		String version = SysUtils.hexStr2Str(getdeviceVersion());

		BleDeviceItem item = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);

		String deviceName = item.getBleDeviceName();

		// power watch 不自动同步
		if ((deviceName != null && SysUtils.isDeviceName(deviceName, "power watch")))
		{
			return;
		}
		if (version.length() == 0)
		{
			return;
		}
		if (Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "smartwristband2.initializationCommand", String.valueOf(false))) == false)
		{
			return;
		}

		// 同步历史数据的最后一个时间戳
		uid = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");
		if (item.getBleDeviceAddress() != null)
		{
			macid = item.getBleDeviceAddress().replaceAll(":", "");
		}

		// Ten minutes is 600000 ms. A last sync 11 minutes ago gives 660000 > 600000 and starts
		// one. A missing timestamp reads as "0", so the gap is the whole epoch time and a sync
		// starts.
		long laster_time = System.currentTimeMillis();
		// 这里的数据值是最后一次同步完成后的时间戳
		String last_auto_sync_time = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, String.format("User_%1$s_Mac_%2$s_Last_auto_sync_time", uid, macid),
				"0");
		// 超过10分钟或者首次连接设备时自动同步
		if (laster_time - Long.parseLong(last_auto_sync_time) > 600000L || MainActivity.FirstStartAppByDevice)
		{
			Log.i("tttt", laster_time - Long.parseLong(last_auto_sync_time) + " " + MainActivity.FirstStartAppByDevice);
			// A one-millisecond delay on a new Handler hands the work to mAutoDataHandler through
			// message 2, after the current call returns.
			mAutosyncCurDataHandler = new Handler();
			mAutosyncCurDataHandler.removeCallbacks(mAutosyncCurDataRunnable);
			mAutosyncCurDataHandler.postDelayed(mAutosyncCurDataRunnable, 1);
		}

	}

	private Handler mAutosyncCurDataHandler = null;

	private boolean mBtEnableRequested = false;

	/**
	 * Only wraps the start request into message 2 for mAutoDataHandler.
	 */
	Runnable mAutosyncCurDataRunnable = new Runnable()
	{

		@Override
		public void run()
		{
			Message msg = Message.obtain();
			msg.what = 2;
			mAutoDataHandler.sendMessage(msg);
		}
	};

	/**
	 * Created with the fragment, so it is bound to the looper of the thread that constructs the
	 * fragment. On message 2 it stores the sync time first, so the ten-minute window restarts,
	 * clears FirstStartAppByDevice and runs onRefresh.
	 */
	private Handler mAutoDataHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 2:
			{
				// 更新一下时间戳
				IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, String.format("User_%1$s_Mac_%2$s_Last_auto_sync_time", uid, macid),
						String.valueOf(System.currentTimeMillis()));

				MainActivity.FirstStartAppByDevice = false;
				onRefresh();
				break;
			}

			default:
			{
				break;
			}
			}
		}
	};

	/**
	 * Starts true. Lifecycle callbacks keep it in step with whether the screen is visible, and it
	 * gates every automatic and manual sync.
	 */
	private boolean isOnshow = true;// 判断是否在界面

	@Override
	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);
		isOnshow = !hidden;
		// A hidden fragment does not auto-sync. Showing it again repaints the tab, because the
		// status and title bar colours are shared with other screens, and redraws the figures
		// against the step and sleep goals the me tab may have changed meanwhile.
		if (!hidden)
		{
			// The goals are reloaded before initData and initZZT, because both divide by goalStep.
			reloadGoalsInfo();
			initData();
			initZZT();
			initLGV();
			refreshTab();
		}
	}

	/**
	 * isOnshow is set before initIsSynchronous, which returns at once when it is false. The weight
	 * card is reloaded on every resume.
	 */
	@Override
	public void onResume()
	{
		Log.i("isOnshow", "onResume");
		isOnshow = true;
		initIsSynchronous();

		initWeightView();

		super.onResume();
	}

	/**
	 * Decides whether the heart and blood-pressure tabs exist. Both tabs are hidden and both flags
	 * cleared first, so a missing or wrongly sized version leaves them off. Characters 4 to 7 of
	 * the decoded version go to MatchUtil. Blood-pressure support also turns heart support on.
	 */
	@SuppressLint("DefaultLocale")
	private void ininHeartView()
	{
		supportBlood = false;
		supportHeart = false;

		heart_relativeLayout.setVisibility(View.GONE);
		blood_relativeLayout.setVisibility(View.GONE);
		String version = SysUtils.hexStr2Str(getdeviceVersion());

		if (version == null || version.length() != 12)
		{
			heart_relativeLayout.setVisibility(View.GONE);
			blood_relativeLayout.setVisibility(View.GONE);

			return;
		}

		/**
		 * 是否显示心率
		 */
		String sub = version.substring(4, 8);
		boolean is = MatchUtil.isShowHeartTest(sub);
		if (is)
		{
			heart_relativeLayout.setVisibility(View.VISIBLE);
			supportHeart = true;
		}

		/**
		 * 是否显示血压
		 */
		is = MatchUtil.isShowBloodpressTest(sub);
		if (is)
		{
			heart_relativeLayout.setVisibility(View.VISIBLE);
			blood_relativeLayout.setVisibility(View.VISIBLE);
			supportHeart = true;
			supportBlood = true;
		}
	}

	public String getdeviceVersion()
	{
		BleDeviceItem mA = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
		String macid = mA.getBleDeviceAddress() != null ? mA.getBleDeviceAddress().replaceAll(":", "") : "";
		// Versions are stored per device under "device_fw_" plus the address without colons. When
		// none is stored, the empty deviceVersion is returned, and callers then see a decoded
		// version of the wrong length.
		String version = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "device_fw_" + macid, MainFragment.this.deviceVersion);
		return version;
	}

	private String deviceVersion = "";

	/**
	 * Registered in onCreateView without a handler, so onReceive runs on the main thread and may
	 * touch views directly.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(final Context context, Intent intent)
		{
			// 接收广播
			final String action = intent.getAction();
			if (action.equals("smartwristband2.RUNNINGDATA_BROADCAST"))
			{
				// Live step broadcasts update the goal ring; missing extras count as 0.
				int step = intent.getIntExtra("stepCount", 0);
				int distance = intent.getIntExtra("distanceCount", 0);
				int calorie = intent.getIntExtra("calorieCount", 0);
				OnNotifyRunningData(step, distance, calorie);

			} else if (action.equals("smartwristband2.BLESTATECHANGED_BROADCAST"))
			{
				int temp = intent.getIntExtra("state", 0);

			} else if (action.equals("sendmsgFinishSyncData"))
			{

				// After a sync finishes, the auto-sync timestamp is renewed for the current user
				// and device, so the ten-minute check counts from now. The step, sleep and heart
				// charts are then reloaded.
				BleDeviceItem mA = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
				uid = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");
				if (mA.getBleDeviceAddress() != null)
				{
					macid = mA.getBleDeviceAddress().replaceAll(":", "");

				}
				IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, String.format("User_%1$s_Mac_%2$s_Last_auto_sync_time", uid, macid),
						String.valueOf(System.currentTimeMillis()));

				isSynchronous = true;
				if (fragment != null)
				{
					// 初始化图表
					try
					{
						initZZT();
						initLGV();
						initLGV_heart();

					} catch (Exception e)
					{
					}
				}

			} else if (action.equals("smartwristband2.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_ONE_MINUTE"))
			{
				// 同步完分钟数据的情况下只更新运动数据
				try
				{

					// A one-minute sync reloads only the sport list; other charts keep their data.
					if (fragment != null)
					{
						initSport();
					}

				} catch (Exception e)
				{
				}
			}

			else if (action.equals("smartwristband2.ACTION_NOTIFY_SAVE_UPDATE_PARAMS_SUCCESS"))
			{
				// After parameters are saved, successfully or not, the version-based flags are
				// re-evaluated, an auto-sync is checked and the tab is redrawn.
				ininHeartView();
				OneMinuteData();
				initIsSynchronous();
				refreshTab();

			} else if (action.equals("smartwristband2.ACTION_NOTIFY_SAVE_UPDATE_PARAMS_ERROR"))
			{
				ininHeartView();
				OneMinuteData();
				initIsSynchronous();
				refreshTab();

			} else if (action.equals("smartwristband2.ACTION_NOTIFY_GET_DEVICEVERSION"))
			{
				// The band's version arrives after the view was made: show the tabs it supports.
				ininHeartView();
				OneMinuteData();
				// refreshTab also recolours the shared status and title bars, so it runs only
				// while this screen is shown.
				if (isOnshow)
				{
					refreshTab();
				}
			} else if (action.equals("mainFragmentOnShow"))
			{
				IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper).getBleDeviceAddress();
			} else if (action.equals("smartwristband2.ACTION_NOTIFY_REFRESH_BLOODPRESSURE"))
			{
				// initLGV_heart reloads both the heart curve and the blood-pressure bars.
				if (fragment != null)
				{
					initLGV_heart();
				}
			}

		}
	};
}
