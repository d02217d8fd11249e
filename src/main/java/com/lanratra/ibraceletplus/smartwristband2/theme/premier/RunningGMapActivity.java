/*
 * Runs a GPS-tracked workout screen. Baidu location fixes arrive in MyLocationListener, which
 * converts them to WGS84 where its rules call for it, saves the result as the latest position and
 * rebroadcasts it inside the app. The receiver passes each fix to onReceiveLocationChange, which
 * filters jitter, adds whole metres, stores each accepted point and redraws the route on a Google
 * map. While a run is active, a main-thread Handler ticks once a second to advance elapsed time
 * and refresh pace and calories from the shared totals. doRunning creates the history row that
 * endRunning later closes, and both rely on the views, map and receiver that init sets up.
 */
package com.lanratra.ibraceletplus.smartwristband2.theme.premier;

import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.utils.DistanceUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.lanratra.ibraceletplus.smartwristband2.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband2.BluetoothLeService;
import com.lanratra.ibraceletplus.smartwristband2.CommonAttributes;
import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband2.bean.WorkoutItem;
import com.lanratra.ibraceletplus.smartwristband2.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband2.util.DateUtil;
import com.lanratra.ibraceletplus.smartwristband2.util.GPSUtil;
import com.lanratra.ibraceletplus.smartwristband2.util.PollingUtils;
import com.lanratra.ibraceletplus.smartwristband2.util.SysUtils;
import com.lanratra.ibraceletplus.smartwristband2.widget.LineChartView;
import com.lanratra.ibraceletplus.smartwristband2.widget.LoadingDialog;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Also registers itself as a map-ready callback, but its onMapReady is empty; the working map
 * setup is the anonymous callback in init.
 */
public class RunningGMapActivity extends BleFragmentActivity implements OnMapReadyCallback {

	private static final int LINE_MAX = 5;
	private static final int LINE_MIN = 0;
	private static final int MAX_ITEM = 10;

	private static ImageButton mAlphaBtn;
	private static ImageButton mEaseBtn;
	private static ImageButton mEnterBtn;
	private static ImageButton mOrderBtn;
	private static ImageButton mPlayBtn;
	private static LineChartView mLineChart;

	private static int mCurrAlpha;
	private static float mCurrOverlapFactor;
	private static int[] mCurrOverlapOrder;
	private static float mCurrStartX;
	private static float mCurrStartY;
	private static int mOldAlpha;
	private static float mOldOverlapFactor;
	private static int[] mOldOverlapOrder;
	private static float mOldStartX;
	private static float mOldStartY;

	private static final String[] lineLabels = new String[MAX_ITEM];
	private static final float[][] lineValues = { new float[MAX_ITEM], new float[MAX_ITEM] };
	private static final int[] beginOrder = { 0, 1, 2, 3, 4, 5, 6 };
	private static final int[] middleOrder = { 3, 2, 4, 1, 5, 0, 6 };
	private static final int[] endOrder = { 6, 5, 4, 3, 2, 1, 0 };

	private String TAG = "RunningGMapActivity";

	private MapFragment gmapView;
	private ImageView ivSportMode;
	private TextView tvSportType;
	private TextView tvSportCountTitle;
	private TextView tvSportCount;
	private TextView tvSportMoves;
	private TextView tvSportSpeedTitle;
	private TextView tvSportSpeed;
	private TextView tvSportPlay;
	private TextView tvSportBenefit;

	/**
	 * Chooses how step data is shown in calcDataHandler and is passed back to startExcercise when
	 * a failed sport-mode switch is retried.
	 */
	private int sport_mode;

	public LocationClient mLocationClient = null;
	public MyLocationListener mMyLocationListener;
	private boolean bStart = false;
	private boolean flag = true;
	private int stpesstart = 0;

	private Thread calcDataThread;
	protected String uid;
	protected String macid;
	private AnimationDrawable animationDrawable;
	private float distance = 0;
	private float heat = 0;
	private int index = 0;
	private int lastSavingSteps = 0;
	private boolean firstStepCount = true;
	protected int lastCount = 0;

	private Queue<WorkoutItem> queueWorkoutItem = new LinkedList<WorkoutItem>();

	private int running_totalstep;
	private int running_totalcalories;
	private int running_pace;
	private int running_closed;
	private int athletics_type;
	private float density;

	private GoogleMap mGoogleMap;
	/**
	 * Whole metres of accepted track; the part below one metre waits in running_distanceFraction
	 * until it adds up to a full metre.
	 */
	private int running_totaldistance;
	private double running_distanceFraction;
	/**
	 * Accepted points of the current run, drawn as one polyline; cleared on each start and after
	 * every fix while no run is active.
	 */
	private ArrayList<LatLng> pts;
	/**
	 * Route line width in pixels: 4 dp scaled by screen density, e.g. 12 px at density 3.
	 */
	private int pathWidth;
	/**
	 * 0 shows kilometres and 1 shows miles; read once in init from stored running data.
	 */
	private Integer distanceUnit;
	/**
	 * Body weight used by the calorie formula; 60 when none is stored.
	 */
	private Float weight;
	private LoadingDialog operatingDialog;
	private LocationClientOption Option;
	private TextView city_text;
	private TextView latLon02_text;
	private TextView latLon84_text;
	private TextView LocationWhere_text;
	private TextView CoorType_text;
	private Button switch_text;
	private TextView tvDistance;
	private TextView tvDistanceUnit;
	private TextView tvPace;
	private TextView tvPaceUnit;
	private TextView tvRunningCalories;
	private TextView tvGpsSignal;
	protected int steps;
	/**
	 * Two-decimal formats with grouping, e.g. 1234.5 becomes "1,234.50" in an English locale.
	 */
	DecimalFormat radiusFmt = new DecimalFormat(",##0.00");
	DecimalFormat distanceFmt = new DecimalFormat(",##0.00");
	DecimalFormat caloriesFmt = new DecimalFormat(",##0.00");
	private TextView times;
	/**
	 * Elapsed seconds, one per tick of calcDataHandler; ticks stop while the end panel is shown,
	 * so paused time is not counted.
	 */
	private long running_totaltime;

	private TextView tvStartRunning;
	private ImageView ivPauseRunningAnim;
	private LinearLayout llStartRunning;
	private LinearLayout llEndRunningPanel;
	private LinearLayout llEndRunning;
	private LinearLayout llContinueRunning;

	private double dCurBatteryProgress;

	private Paint mLineGridPaint;
	/**
	 * Long-press state for the pause button: hitTestLongPress marks a press in progress so a
	 * repeated ACTION_DOWN posts no extra timer, and isLongPress records that the 2 s hold
	 * completed.
	 */
	private Runnable mLongPressRunnable;
	private Handler longPressHandle = new Handler();
	protected boolean hitTestLongPress = false;
	protected boolean isLongPress = false;
	protected boolean bRunning = false;
	/**
	 * Key of the history row, the start time in milliseconds as text; detail points and the
	 * closing update are filed under it.
	 */
	private String running_id = "";
	/**
	 * Whether gcj02 fixes in the listed regions are converted to WGS84; starts true and is flipped
	 * by switch_text.
	 */
	private boolean isswitch = true;

	private final View.OnClickListener lineClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};

	private final TimeInterpolator enterInterpolator = new DecelerateInterpolator(1.5f);
	private final TimeInterpolator exitInterpolator = new AccelerateInterpolator();

	private final Runnable mEnterEndAction = new Runnable() {
		@Override
		public void run() {
		}
	};

	/**
	 * Waits 500 ms on mHandler, then saves the current chart overlap, start and alpha values as
	 * the old ones.
	 */
	private final Runnable mExitEndAction = new Runnable() {
		@Override
		public void run() {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mOldOverlapFactor = mCurrOverlapFactor;
					mOldOverlapOrder = mCurrOverlapOrder;
					mOldStartX = mCurrStartX;
					mOldStartY = mCurrStartY;
					mOldAlpha = mCurrAlpha;
				}
			}, 500);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The launching intent must carry extras: type selects the exit prompt, and
		// latitude/longitude centre the map before the first fix.
		Bundle bundle = getIntent().getExtras();
		athletics_type = bundle.getInt("type");
		latitude = bundle.getDouble("latitude");
		longitude = bundle.getDouble("longitude");

		density = getResources().getDisplayMetrics().density;
		pathWidth = (int) (4 * density);

		// Window features must be requested before setContentView, so this call comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		bStopService = false;
		setContentView(R.layout.activity_running_gmap);

		// Both methods look up views, so they need the layout set above; init also registers the
		// receiver that onDestroy unregisters.
		initText();
		init();

		// Fixes from this client reach MyLocationListener, which rebroadcasts them to the receiver
		// registered in init.
		mLocationClient = new LocationClient(getApplicationContext()); // 声明LocationClient类

		mMyLocationListener = new MyLocationListener();
		mLocationClient.registerLocationListener(mMyLocationListener); // 注册监听函数
		InitLocationBaidu();
	}

	private void initText() {
		city_text = (TextView) findViewById(R.id.city_text);
		latLon02_text = (TextView) findViewById(R.id.latLon02_text);
		latLon84_text = (TextView) findViewById(R.id.latLon84_text);
		LocationWhere_text = (TextView) findViewById(R.id.LocationWhere_text);
		CoorType_text = (TextView) findViewById(R.id.CoorType_text);
		switch_text = (Button) findViewById(R.id.switch_text);
		// Toggles conversion for the regions handled in MyLocationListener; the button text names
		// the action the next tap will take.
		switch_text.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (isswitch) {
					isswitch = false;
					switch_text.setText("坐标转换");
				} else {
					isswitch = true;
					switch_text.setText("取消坐标转换");
				}
			}
		});
	}

	/* baidu location api */
	private void InitLocationBaidu() {
		Option = new LocationClientOption();
		Option.setOpenGps(true);

		/*
		 * WGS84（世界标准），GCJ02（中国国测局标准），BD09LL（百度地图标准）
		 */
		Option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);

		// index is a local fixed at 0, so the switch picks gcj02; MyLocationListener treats its
		// input as gcj02 when it calls gcj02_To_Gps84.
		String strCoor = "gcj02";
		int index = 0;
		switch (index) {
			case 0:
				strCoor = "gcj02";
				break;
			case 1:
				strCoor = "bd09";
				break;
			case 2:
				strCoor = "bd09ll";
				break;
			default:
				break;
		}

		Option.setCoorType(strCoor);

		// Requests a fix every 2000 ms, which sets how often the location pipeline and route
		// drawing run; address lookup is enabled because MyLocationListener reads province and
		// city code.
		Option.setScanSpan(2 * 1000);
		Option.setIsNeedAddress(true);
		Option.setIgnoreKillProcess(true);
		mLocationClient.setLocOption(Option);

	}

	@Override
	protected void onDestroy() {
		// Removes any pending tick so the handler stops re-posting calcDataThread once the
		// activity is gone.
		calcDataHandler.removeCallbacks(calcDataThread);
		if (calcDataThread != null) {
			calcDataThread.interrupt();
			calcDataThread = null;
		}

		// Stops fixes and unregisters the receiver from init; unregistering a receiver that was
		// never registered throws, so init must have run.
		mLocationClient.stop();
		startLocation(false);
		unregisterReceiver(receiver);

		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		// During a run, the polling service that onPause started is stopped when the screen
		// returns to the foreground.
		if (bRunning) {
			// Stop polling service in foreground.
			System.out.println("Stop polling service...");
			PollingUtils.stopPollingService(this, BluetoothLeService.class,
					"smartwristband2.ACTION_NOTIFY_REQUEST_LOCATION_UPDATE");

		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (bRunning) {
			// Start polling service in background.
			System.out.println("Start polling service...");
			// Keeps location updates requested through BluetoothLeService while the activity is in
			// the background; PollingUtils interprets the interval 2.
			PollingUtils.startPollingService(this, 2, BluetoothLeService.class,
					"smartwristband2.ACTION_NOTIFY_REQUEST_LOCATION_UPDATE");

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is swallowed only during a run: checkState then shows the confirm dialog, and super
		// is skipped, so the default back handling does not happen.
		boolean disable = keyCode == KeyEvent.KEYCODE_BACK;
		if (disable && checkState()) {
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	private boolean checkState() {
		int promptId;

		promptId = R.string.exit_running_prompt;

		// athletics_type 7 uses the bicycle prompt; every other type keeps the running prompt.
		switch (athletics_type) {
			case 7:
				promptId = R.string.exit_bicycle_prompt;
				break;
		}

		// The dialog appears only during a run. Confirming ends the run and closes the activity
		// through endRunning; cancelling leaves the run going. The return value tells callers
		// whether to hold off finishing.
		if (bRunning) {
			new AlertDialog.Builder(this).setTitle(R.string.app_info).setMessage(promptId)
					.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							endRunning();
						}
					}).setNegativeButton(R.string.action_cancel, null).show();
		}

		return bRunning;
	}

	private void init() {
		// Both settings are stored as text and parsed here; a non-numeric stored value makes
		// valueOf throw.
		distanceUnit = Integer
				.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));
		weight = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Weight", "60"));
		pts = new ArrayList<LatLng>();

		times = (TextView) findViewById(R.id.start_walk_times);

		tvDistance = (TextView) findViewById(R.id.tvDistance);
		tvDistanceUnit = (TextView) findViewById(R.id.tvDistanceUnit);

		tvGpsSignal = (TextView) findViewById(R.id.tvGpsSignal);
		tvGpsSignal.setText(String.format(getResources().getString(R.string.running_gps_signal_fmt),
				getResources().getString(R.string.running_gps_signal_unknown)));

		tvPace = (TextView) findViewById(R.id.tvPace);
		tvPaceUnit = (TextView) findViewById(R.id.tvPaceUnit);

		tvRunningCalories = (TextView) findViewById(R.id.tvRunningCalories);

		// A value other than 0 or 1 leaves the unit labels as the layout sets them, and the pace
		// and distance switches elsewhere then skip their updates.
		switch (distanceUnit) {
			case 0:
				tvPaceUnit.setText(R.string.running_pace_km);
				tvDistanceUnit.setText(R.string.distance_unit_km);
				break;
			case 1:
				tvPaceUnit.setText(R.string.running_pace_mi);
				tvDistanceUnit.setText(R.string.distance_unit_mile);
				break;
		}

		LinearLayout llBack = (LinearLayout) findViewById(R.id.llBack);
		llBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Leaves at once when idle; during a run checkState shows the confirm dialog
				// instead.
				if (!checkState()) {
					finish();
				}
			}
		});
		// Fires after a 2 s hold. It pauses the run by stopping the tick loop and swaps the pause
		// button for the end/continue panel. bRunning stays true, so location points keep being
		// stored.
		mLongPressRunnable = new Runnable() {
			@Override
			public void run() {
				isLongPress = true;
				llStartRunning.setVisibility(View.GONE);

				llEndRunningPanel.setVisibility(View.VISIBLE);

				if (calcDataThread != null) {
					calcDataThread.interrupt();
					calcDataThread = null;
				}
				// Clears both queued tick messages and the re-posted calcDataThread callback,
				// which is what stops the timer; interrupt alone does not remove posted work.
				calcDataHandler.removeCallbacksAndMessages(null);

				ivPauseRunningAnim.clearAnimation();
				ivPauseRunningAnim.setVisibility(View.INVISIBLE);

			}

		};

		ivPauseRunningAnim = (ImageView) findViewById(R.id.ivPauseRunningAnim);

		tvStartRunning = (TextView) findViewById(R.id.tvStartRunning);

		llStartRunning = (LinearLayout) findViewById(R.id.llPauseRunning);
		llStartRunning.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap only starts a run; pausing during a run uses the long press below.
				if (!bRunning) {
					doRunning(true);
				}
			}
		});
		llStartRunning.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {

					case MotionEvent.ACTION_DOWN:
						// holding for 2 s while running opens the end panel
						if ((hitTestLongPress == false) && bRunning) {
							// The rotation lasts 2000 ms, matching this delay, so one full turn
							// finishes as the end panel opens.
							longPressHandle.postDelayed(mLongPressRunnable, 2000);

							ivPauseRunningAnim.setVisibility(View.VISIBLE);

							RotateAnimation animation = new RotateAnimation(0f, 360f,
									Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
									0.5f);
							animation.setInterpolator(new LinearInterpolator());
							animation.setRepeatCount(1);
							animation.setFillAfter(true);
							animation.setDuration(2000);
							ivPauseRunningAnim.startAnimation(animation);
						}

						// Set on every ACTION_DOWN so further down events during the same press
						// post no extra timer.
						hitTestLongPress = true;

						break;

					case MotionEvent.ACTION_UP:
						// Lifting the finger before 2 s removes the pending runnable, which
						// cancels the pause.
						hitTestLongPress = false;
						ivPauseRunningAnim.clearAnimation();
						longPressHandle.removeCallbacks(mLongPressRunnable);

						ivPauseRunningAnim.setVisibility(View.INVISIBLE);

						// After a completed long press the up event is consumed, so the view's
						// click handling does not see it; any other up returns false and lets the
						// tap reach the click listener.
						if (isLongPress) {
							return true;
						} else {
							isLongPress = false;
						}
						break;
					case MotionEvent.ACTION_CANCEL:
						break;

				}
				return false;
			}
		});

		llEndRunningPanel = (LinearLayout) findViewById(R.id.llEndRunningPanel);

		llEndRunning = (LinearLayout) findViewById(R.id.llEndRunning);
		llEndRunning.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				endRunning();
			}
		});

		llContinueRunning = (LinearLayout) findViewById(R.id.llContinueRunning);
		llContinueRunning.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Resumes the timer from the current totals; time spent on the end panel was not
				// counted.
				llStartRunning.setVisibility(View.VISIBLE);
				llEndRunningPanel.setVisibility(View.GONE);

				// The null check stops a second tick loop from starting, which would double the
				// seconds counted.
				if (calcDataThread == null) {
					calcDataThread = new Thread(scaningBand);
					calcDataThread.start();
				}
			}
		});

		gmapView = (MapFragment) getFragmentManager().findFragmentById(R.id.gmapView);
		// Until this callback runs, mGoogleMap is null and onReceiveLocationChange drops fixes;
		// the camera starts at the intent's coordinates at zoom 16.
		gmapView.getMapAsync(new OnMapReadyCallback() {

			@Override
			public void onMapReady(GoogleMap googleMap) {
				CameraUpdate mUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 16f);
				mGoogleMap = googleMap;
				mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
				mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
				mGoogleMap.moveCamera(mUpdate);
			}
		});
		gmapView.getMapAsync(RunningGMapActivity.this);

		// When the GPS provider is off, offers the location settings screen, and falls back to the
		// general settings screen if that one cannot be opened.
		if (!GPSUtil.isOPen(this, "gps")) {
			new AlertDialog.Builder(this).setTitle(R.string.app_access_gps_title)
					.setMessage(R.string.app_access_gps_message)
					.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							intent.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException ex) {
								intent.setAction("android.settings.SETTINGS");
								try {
									startActivity(intent);
								} catch (Exception e) {

								}
							}
						}
					}).setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).show();
		}

		// The receiver gets location fixes, step data, sport-mode switch results and
		// location-client start/stop requests.
		startLocation(true);
		IntentFilter filter = new IntentFilter();
		filter.addAction("smartwristband2.ACTION_NOTIFY_SWITCH_SPORT_MODE_SUCCESS");
		filter.addAction("smartwristband2.ACTION_NOTIFY_SWITCH_SPORT_MODE_ERROR");

		filter.addAction("smartwristband2.ACTION_NOTIFY_SPORT_DATA");
		filter.addAction("smartwristband2.ACTION_NOTIFY_LOCATION_DATA");
		filter.addAction("smartwristband2.ACTION_NOTIFY_LOCATIONCLIENT_STATE");
		// On Android 13 and newer the receiver is registered as not exported, so other apps cannot
		// deliver these actions to it; MyLocationListener addresses its broadcasts to this
		// package.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}

	}

	protected void endRunning() {
		// Clearing bRunning first means later fixes no longer add to the track before the activity
		// finishes.
		bRunning = false;

		llStartRunning.setVisibility(View.VISIBLE);
		llEndRunningPanel.setVisibility(View.GONE);

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		Date date = new Date();
		String start_time = formatter.format(date);

		llStartRunning.setBackgroundResource(R.drawable.btn_running_bg_small);
		tvStartRunning.setText(R.string.running_start);
		SysUtils.writeTxtToFile(
				"\n============================ end gps running   ============================\n",
				"/smartwristband2/logs/", "gps_running.log");
		String end_prefix = String.format("start running at time: [%1$s]", start_time);
		Log.i("doRunning", end_prefix);
		SysUtils.writeTxtToFile(end_prefix, "/smartwristband2/logs/", "gps_running.log");


		// Marks the history row closed and writes the current totals under running_id, so
		// doRunning must have created the row.
		running_closed = 1;
		IBraceletplusSQLiteHelper.updateRunningHistoryKeyinfo(iBraceletplusHelper, running_id, athletics_type,
				running_totaltime, running_totaldistance, running_totalstep, running_totalcalories, running_pace,
				running_closed, macid, uid);

		finish();
	}

	/**
	 * With true it zeroes the totals, creates the history row and starts the tick loop. The field
	 * bRunning is set last, so the UI and the row exist before fixes count as part of the run.
	 * With false it only formats the time and returns.
	 */
	protected void doRunning(boolean bRunning) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		Date date = new Date();
		String start_time = formatter.format(date);

		if (bRunning) {
			running_totaltime = 0;
			running_totaldistance = 0;
			running_distanceFraction = 0;

			// Drops points from before the start, so the route begins at the first fix of this
			// run.
			pts.clear();
			llStartRunning.setVisibility(View.VISIBLE);
			llEndRunningPanel.setVisibility(View.GONE);

			llStartRunning.setBackgroundResource(R.drawable.btn_running_bg_small_grey);
			tvStartRunning.setText(R.string.running_pause);
			SysUtils.writeTxtToFile(
					"\n============================ start gps running ============================\n",
					"/smartwristband2/logs/", "gps_running.log");
			String start_prefix = String.format("start running at time: [%1$s]", start_time);
			Log.i("doRunning", start_prefix);
			SysUtils.writeTxtToFile(start_prefix, "/smartwristband2/logs/", "gps_running.log");

			// get running data to insert database
			// running history totaltime, default 0
			running_totaltime = 0;
			// running history totaldistance, default 0
			running_totaldistance = 0;
			// running history totalstep, default 0
			running_totalstep = 0;
			// running history totalcalories, default 0
			running_totalcalories = 0;
			// running history pace, default 0
			running_pace = 0;
			// running history closed, default 0
			running_closed = 0;
			// running history userid, default from system sqlite
			uid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
			// running history macid, default from system sqlite
			macid = "";
			// The device info must be non-null; a null address leaves macid empty.
			BleDeviceItem item = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
			if (item.getBleDeviceAddress() != null) {
				macid = item.getBleDeviceAddress();
			}
			// running history id, use date.getTime()
			running_id = String.valueOf(date.getTime());
			// The row starts with zero totals and closed set to 0; endRunning later updates it.
			IBraceletplusSQLiteHelper.insertRunningHistoryKeyinfo(iBraceletplusHelper, running_id, start_time,
					athletics_type, running_totaltime, running_totaldistance, running_totalstep, running_totalcalories,
					running_pace, running_closed, macid, uid);

			// Only one tick loop may run, or elapsed seconds would advance twice per second.
			if (calcDataThread == null) {
				calcDataThread = new Thread(scaningBand);
				calcDataThread.start();
			}
			this.bRunning = bRunning;
		}

	}

	/**
	 * Asks MainActivity to switch the wristband's sport mode, passing moveStart as 1 or 0, and
	 * shows a dialog that the SWITCH_SPORT_MODE_SUCCESS or ERROR broadcast dismisses.
	 */
	protected void startExcercise(int action, boolean moveStart) {
		MainActivity.startSport(this.getActivity(), action, moveStart ? 1 : 0);

		operatingDialog = new LoadingDialog(this);
		operatingDialog.setTips(getResources().getString(R.string.action_switch_sport_mode_prepaire));
		operatingDialog.setCanceledOnTouchOutside(false);
		operatingDialog.show();
	}

	@SuppressLint("HandlerLeak")
	private Handler calcDataHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1) {
				if (flag) {
					running_totaltime++;
					times.setText(DateUtil.getTime(running_totaltime));
					// Pace and calories appear only after more than 30 m and more than 10 s are
					// recorded.
					if (running_totaldistance > 30 && running_totaltime > 10) {
						switch (distanceUnit) {
							case 0:
								// Seconds per kilometre from seconds and metres in long integer
								// division. For example, 300 s over 1000 m gives 300, shown as
								// 05'00"; 4000 s/km switches to the hour form, 01H 06'40".
								double pace = running_totaltime * 1000L / running_totaldistance;
								if (pace < 60 * 60) {
									tvPace.setText(String.format("%1$02d\'%2$02d\"", (int) (pace / 60),
											(int) (pace % 60)));
								} else {
									tvPace.setText(String.format("%1$02dH %2$02d\'%3$02d\"", (int) (pace / 3600),
											(int) ((pace % 3600) / 60), (int) (pace % 60)));
								}
								break;
							case 1:
								// Same steps as above, with the metres scaled by KM2MILE before
								// dividing, which gives seconds per mile.
								pace = running_totaltime * 1000L / (running_totaldistance * CommonAttributes.KM2MILE);
								if (pace < 60 * 60) {
									tvPace.setText(String.format("%1$02d\'%2$02d\"", (int) (pace / 60),
											(int) (pace % 60)));
								} else {
									tvPace.setText(String.format("%1$02dH %2$02d\'%3$02d\"", (int) (pace / 3600),
											(int) ((pace % 3600) / 60), (int) (pace % 60)));
								}
								break;
						}

						// Calories grow with kilometres and weight: distance/1000 × weight ×
						// RUNNINGCALORIEQUOTE. For example, 5000 m at 60 kg gives 300 ×
						// RUNNINGCALORIEQUOTE.
						double cal = (running_totaldistance) / 1000.0 * weight * CommonAttributes.RUNNINGCALORIEQUOTE
								/ 1;
						tvRunningCalories.setText(caloriesFmt.format(cal));
					}
				}
			} else if (msg.what == 2) {
				int stepCount = (int) msg.obj;
				// The first count only resets the baselines and shows lastSavingSteps. Each later
				// count gives steps as the count minus stpesstart plus lastSavingSteps, e.g. 250 −
				// 0 + 0 = 250.
				if (firstStepCount) {
					firstStepCount = false;
					stpesstart = 0;
					lastCount = 0;
					if (tvSportCount != null)
						tvSportCount.setText(String.valueOf(lastSavingSteps));
				} else {
					steps = stepCount - stpesstart + lastSavingSteps;

					DecimalFormat decimalFormat = new DecimalFormat(",###");
					String sportUnit = "";
					String sportData = "";
					// Modes 1 to 3 show elapsed seconds and modes 4 and 5 show a distance derived
					// from the step count; other modes leave the count view untouched.
					switch (sport_mode) {
						case 1:
						case 2:
						case 3:
							if (tvSportCount != null)
								tvSportCount.setText(String.valueOf(running_totaltime));
							break;

						case 4:
						case 5:
							int distance = BleFragmentActivity.calcDistance(steps);

							// Unit 0 shows metres below 1000 and kilometres with three decimals
							// from there on, e.g. 1500 m becomes 1.500 km; unit 1 uses the mile
							// label with three decimals.
							switch (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
									"DistanceUnit", "0"))) {

								case 0:
									if (distance < 1 * 1000) {
										sportUnit = getResources().getString(R.string.distance_unit_m);
										decimalFormat.applyPattern(",##0");
										sportData = decimalFormat.format(distance);
									} else {
										sportUnit = getResources().getString(R.string.distance_unit_km);
										decimalFormat.applyPattern(",##0.000");
										sportData = decimalFormat.format(distance / 1000.0);
									}
									break;
								case 1:
									sportUnit = getResources().getString(R.string.distance_unit_mile);
									decimalFormat.applyPattern(",##0.000");
									sportData = decimalFormat.format(distance / 1000.0);
									break;
							}

							if (tvSportCount != null)
								tvSportCount.setText(sportData + " " + sportUnit);
							break;
					}

				}
			}

		}
	};

	/**
	 * One tick: queues a what-1 message, then re-posts calcDataThread for 1000 ms later.
	 * Thread.run calls this runnable, so the handler runs it again on the main thread each second
	 * until its callbacks are removed; Thread.start only produces the first tick.
	 */
	Runnable scaningBand = new Runnable() {

		@Override
		public void run() {
			android.os.Message msg = new android.os.Message();
			msg.what = 1;
			calcDataHandler.sendMessage(msg);

			calcDataHandler.postDelayed(calcDataThread, 1000);
		}
	};

	/**
	 * Last fix in degrees. onCreate seeds it from the intent, and onReceiveLocationChange
	 * overwrites it with every fix, including fixes it later rejects.
	 */
	public double latitude = 0;
	public double longitude = 0;

	/**
	 * Grades the signal, skips empty fixes and fixes that arrive before the map is ready, then
	 * either filters and adds the segment distance or handles a first point. Finally it stores the
	 * accepted point and redraws the route and marker.
	 */
	private void onReceiveLocationChange(double latitude, double longitude, float direction, double altitude,
			int GpsState, int satellites, float radius, float speed) {

		this.latitude = latitude;
		this.longitude = longitude;

		// The accuracy radius in metres sets the label: under 20 is strong, under 50 medium,
		// anything else weak; e.g. 35 is medium.
		if (radius < 20) {
			tvGpsSignal.setText(String.format(getResources().getString(R.string.running_gps_signal_fmt),
					getResources().getString(R.string.running_gps_signal_strong)));
		} else if (radius < 50) {
			tvGpsSignal.setText(String.format(getResources().getString(R.string.running_gps_signal_fmt),
					getResources().getString(R.string.running_gps_signal_medium)));
		} else {
			tvGpsSignal.setText(String.format(getResources().getString(R.string.running_gps_signal_fmt),
					getResources().getString(R.string.running_gps_signal_weak)));
		}

		Log.i(TAG, String.format("location baidu sdk [%1$f, %2$f]", this.latitude, this.longitude));

		// A 0,0 pair counts as no fix; the receiver uses these zero defaults for missing extras.
		if (this.latitude == 0 && this.longitude == 0) {
			return;
		}

		if (mGoogleMap == null) {
			return;
		}

		LatLng mrecent = new LatLng(latitude, longitude);

		/* test log start */
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date();
		String dateStr = formatter.format(curDate);
		String log = String.format("receive gps at time: [%1$s], [%2$f, %3$f, %4$d, %5$f, %6$d, %7$f]", dateStr,
				mrecent.longitude, mrecent.latitude, GpsState, radius, satellites, speed);
		Log.i(TAG, log);
		SysUtils.writeTxtToFile(log, "/smartwristband2/logs/", "gps_running.log");
		/* test log end */

		long curTimestamp = Calendar.getInstance().getTimeInMillis();

		LatLng mlatLng = new LatLng(this.latitude, this.longitude);
		/* first point: while accuracy is poor, only show it on the map */
		if (lastPt != null) {
			// With a previous point, DistanceUtil gives the segment length in metres, and timeAB
			// holds whole seconds since that point was accepted.
			com.baidu.mapapi.model.LatLng ptCur = new com.baidu.mapapi.model.LatLng(this.latitude, this.longitude);
			com.baidu.mapapi.model.LatLng ptA = new com.baidu.mapapi.model.LatLng(lastPt.latitude, lastPt.longitude);
			double distanceAB = DistanceUtil.getDistance(ptCur, ptA);
			long timeAB = (curTimestamp - lastTimestamp) / 1000;

			/* drop jitter and implausible jumps */
			if (distanceAB < 5 || distanceAB / timeAB > 300) {
				// Example: 8 m over 0 s divides by zero to Infinity and is dropped, so a second
				// fix within the same second is ignored; 700 m over 2 s is 350 m/s and is also
				// dropped. Rejected fixes leave lastPt unchanged, so the next gap is measured from
				// it.
				return;
			}

			// Only whole metres are added to the total. The fractional metres of each segment are
			// carried over to the next one, so none are lost.
			running_distanceFraction += distanceAB;
			// Example: segments of 7.6 m and 8.7 m add 7 and then 9 whole metres, leaving 0.3 m
			// carried over.
			running_totaldistance += (int) running_distanceFraction;
			running_distanceFraction -= (int) running_distanceFraction;

			switch (distanceUnit) {
				case 0:
					// Metres are shown as kilometres or miles with two decimals, e.g. 1234 m as
					// 1.23 km.
					tvDistance.setText(distanceFmt.format(running_totaldistance * 1.0 / 1000));
					break;
				case 1:
					tvDistance.setText(distanceFmt.format(running_totaldistance * CommonAttributes.KM2MILE * 1.0
							/ 1000));
					break;
			}
		} else {
			// A first point with a radius of 50 m or more is only shown as a marker; lastPt stays
			// null, so the next fix is tried as a first point again.
			if (radius >= 50) {
				mGoogleMap.clear();

				CameraUpdate mUpdate = CameraUpdateFactory.newLatLngZoom(mlatLng, 16f);
				mGoogleMap.moveCamera(mUpdate);

				BitmapDescriptor mCurrentMarker = BitmapDescriptorFactory.fromResource(R.drawable.running_geo);
				MarkerOptions mMarkerOptions = new MarkerOptions().position(mlatLng).icon(mCurrentMarker);
				mGoogleMap.addMarker(mMarkerOptions);

				return;
			}
		}

		// The point is stored under running_id before the bRunning check below.
		IBraceletplusSQLiteHelper.insertRunningHistoryDetailinfo(iBraceletplusHelper, running_id, mlatLng.latitude,
				mlatLng.longitude, direction, altitude, GpsState, radius, satellites, speed, uid, macid);

		pts.add(mlatLng);

		// The whole map is cleared and redrawn for each point: the route needs at least two
		// points, and above 20000 no line is drawn.
		mGoogleMap.clear();

		if (pts.size() >= 2 && pts.size() <= 20000) {
			PolylineOptions ooPolyline = new PolylineOptions().addAll(pts)
					.color(getResources().getColor(R.color.map_route_color)).width(pathWidth);
			mGoogleMap.addPolyline(ooPolyline);
		}

		// lastPt and lastTimestamp move only for accepted points and are the reference for the
		// next segment.
		lastPt = mlatLng;
		lastTimestamp = curTimestamp;

		Log.i(TAG, String.format("accept location baidu sdk [%1$f, %2$f]", this.latitude, this.longitude));

		CameraUpdate mUpdate = CameraUpdateFactory.newLatLngZoom(mlatLng, 16f);
		mGoogleMap.moveCamera(mUpdate);

		BitmapDescriptor mCurrentMarker = BitmapDescriptorFactory.fromResource(R.drawable.running_geo);
		MarkerOptions mMarkerOptions = new MarkerOptions().position(mlatLng).icon(mCurrentMarker);
		mGoogleMap.addMarker(mMarkerOptions);

		// not running: keep no track
		if (!bRunning) {
			// Clearing lastPt makes every idle fix a first point, so no distance builds up before
			// a run starts.
			pts.clear();
			lastPt = null;
		}
	}

	/**
	 * Time of the last accepted fix in milliseconds; together with lastPt it drives the speed
	 * check for the next segment.
	 */
	private long lastTimestamp = 0;
	public LatLng lastPt = null;
	/**
	 * Dispatches by action. The location and sport-data branches pass their data to
	 * onReceiveLocationChange and calcDataHandler; the mode-switch branches act only after
	 * startExcercise has created the dialog.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("smartwristband2.ACTION_NOTIFY_SWITCH_SPORT_MODE_SUCCESS")) {
				if (operatingDialog != null) {
					operatingDialog.hide();
					operatingDialog.dismiss();

					// bStart flips on each successful switch. When it is set, ticks stop and the
					// start label returns; when it is clear, the tick loop starts and the stop
					// label shows.
					if (bStart) {

						if (calcDataThread != null) {
							calcDataThread.interrupt();
							calcDataThread = null;
						}

						calcDataHandler.removeCallbacksAndMessages(null);
						tvSportPlay.setBackgroundResource(R.drawable.sport_start);
						tvSportPlay.setText(R.string.sport_start);
						animationDrawable.stop();

					} else {
						if (calcDataThread == null) {
							calcDataThread = new Thread(scaningBand);
							calcDataThread.start();
						}

						tvSportPlay.setBackgroundResource(R.drawable.sport_stop);
						tvSportPlay.setText(R.string.sport_stop);
						animationDrawable.start();
					}
					bStart = !bStart;
				}

			} else if (action.equals("smartwristband2.ACTION_NOTIFY_SWITCH_SPORT_MODE_ERROR")) {
				if (operatingDialog != null) {
					operatingDialog.hide();
					operatingDialog.dismiss();

					new AlertDialog.Builder(RunningGMapActivity.this).setTitle(R.string.app_info)
							.setMessage(getResources().getString(R.string.action_switch_sport_mode_error))
							.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
								// Confirming retries the same sport-mode switch with moveStart
								// true.
								@Override
								public void onClick(DialogInterface dialog, int which) {
									tvSportPlay.setBackgroundResource(R.drawable.sport_stop);
									startExcercise(sport_mode, true);
								}
							}).show();
				}
			} else if (action.equals("smartwristband2.ACTION_NOTIFY_SPORT_DATA")) {

				intent.getIntExtra("sportMode", 0);
				// The count goes to the handler as a what-2 message, so the step views are updated
				// there.
				int stepCount = intent.getIntExtra("sportCount", 0);

				android.os.Message msg = android.os.Message.obtain();
				msg.obj = stepCount;
				msg.what = 2;
				calcDataHandler.sendMessage(msg);

			} else if (action.equals("smartwristband2.ACTION_NOTIFY_LOCATION_DATA")) {

				// These keys match the ones MyLocationListener puts; absent extras default to 0,
				// and a 0,0 position is then skipped.
				double latitude = intent.getDoubleExtra("latitude", 0);
				double longitude = intent.getDoubleExtra("longitude", 0);
				float direction = intent.getFloatExtra("direction", 0);
				double altitude = intent.getDoubleExtra("altitude", 0);
				int GpsState = intent.getIntExtra("locType", 0);
				int satellites = intent.getIntExtra("satelliteNumber", 0);
				float radius = intent.getFloatExtra("radius", 0);
				float speed = intent.getFloatExtra("speed", 0);

				onReceiveLocationChange(latitude, longitude, direction, altitude, GpsState, satellites, radius, speed);

			} else if (action.equals("smartwristband2.ACTION_NOTIFY_LOCATIONCLIENT_STATE")) {
				Bundle bundle = intent.getExtras();
				// The extras bundle must be present; type picks the branch and start gives the
				// wanted state.
				String strPropertyName = bundle.getString("type");
				boolean enable = bundle.getBoolean("start");

				// startLocation starts or stops the client outright; requestLocationUpdate checks
				// isStarted first, so it starts or stops the client only when the state changes.
				if ("startLocation".equals(strPropertyName)) {
					if (enable) {
						mLocationClient.start();
					} else {
						mLocationClient.stop();
					}

				} else if ("requestLocationUpdate".equals(strPropertyName)) {
					if (enable) {
						if (mLocationClient != null && !mLocationClient.isStarted()) {
							mLocationClient.start();
						}
					} else {
						if (mLocationClient != null && mLocationClient.isStarted()) {
							mLocationClient.stop();
						}
					}

				}

			}
		}
	};

	private RelativeLayout mLineTooltip;

	private Handler mHandler;
	/**
	 * Receives Baidu fixes every 2 s in gcj02 and fills the debug text views. It decides whether
	 * to convert to WGS84, saves the result as the latest position and rebroadcasts it to this
	 * app's receiver.
	 */
	class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			double lat, lon;
			lat = location.getLatitude();
			lon = location.getLongitude();

			Log.i("testG", location.getLocationWhere() + "  addr=" + location.getAddrStr() + "  "
					+ location.getCity() + "  " + location.getCityCode() + "  " + location.getAddress() + " "
					+ location.getDirection() + "  " + location.getProvince() + "   " + adressID);

			city_text.setText(
					"adressID:" + adressID + "  addr=" + location.getAddrStr() + "  CityCode=" + location.getCityCode());

			CoorType_text.setText("类型:" + location.getCoorType());// 坐标类型
			latLon02_text.setText("经纬度:" + lat + "  lon=" + lon);
			LocationWhere_text.setText("LocationWhere=" + location.getLocationWhere());

			// adressID changes only when an address string came back: it takes the province when
			// that matches the listed name, otherwise the city code. In every other case the
			// previous value is kept.
			if (location.getAddrStr() != null && location.getAddrStr().length() > 0) {
				if (location.getProvince() != null) {
					if (location.getProvince().equalsIgnoreCase("台湾省")) {
						adressID = location.getProvince();
					} else if (location.getCityCode() != null) {
						adressID = location.getCityCode();
					}
				}

			}
			// where == 1: convert gcj02 to WGS84 only for these regions (if enabled); otherwise always convert
			if (location.getLocationWhere() == 1) {
				// Here conversion also needs isswitch; when it is cancelled, or when adressID is
				// not one of the listed values, the gcj02 coordinates pass on unchanged.
				if (adressID.equalsIgnoreCase("台湾省") || adressID.equalsIgnoreCase("2912")
						|| adressID.equalsIgnoreCase("2911")) {
					double[] gpsValue = GPSUtil.gcj02_To_Gps84(lat, lon);
					if (isswitch) {
						lat = gpsValue[0];
						lon = gpsValue[1];
						latLon84_text.setText("转换后:" + lat + "  lon=" + lon);

					} else {
						latLon84_text.setText("已取消转换");
					}
				}
			} else {
				// Any other location-where value is converted unconditionally.
				double[] gpsValue = GPSUtil.gcj02_To_Gps84(lat, lon);
				lat = gpsValue[0];
				lon = gpsValue[1];
			}

			// Saves the result as the latest known position in stored running data before
			// broadcasting it.
			IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "latitude", String.valueOf(lat));
			IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "longitude", String.valueOf(lon));
			Intent intent = new Intent("smartwristband2.ACTION_NOTIFY_LOCATION_DATA");
			intent.putExtra("latitude", lat);
			intent.putExtra("longitude", lon);
			intent.putExtra("direction", location.getDirection());
			intent.putExtra("altitude", location.getAltitude());
			intent.putExtra("locType", location.getLocType());
			intent.putExtra("satelliteNumber", location.getSatelliteNumber());
			intent.putExtra("radius", location.getRadius());
			intent.putExtra("speed", location.getSpeed());
			// Restricting the intent to this package keeps the broadcast inside the app.
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
		}

	}

	/**
	 * Region key from the last fix that had an address; it stays empty until then, which matches
	 * none of the conversion keys.
	 */
	private String adressID = "";

	/**
	 * Empty; the map is configured in the anonymous callback registered in init.
	 */
	@Override
	public void onMapReady(GoogleMap arg0) {
	}
}
