/*
 * Runs a GPS-tracked workout screen: after a countdown it keeps a one-second loop that asks the
 * Baidu location client for a fix and advances the elapsed time, pace and calories. Fixes that
 * pass the accuracy filter are rebroadcast inside the app and return through the receiver, which
 * extends the path, adds to the distance, stores each point and redraws either a Baidu or a Google
 * map. Heart-rate broadcasts from the band reach the same handler and are saved with each later
 * fix. Pause, continue and end buttons stop or restart the loop, report a state through
 * MainActivity.startSport and write the run record before opening the detail screen.
 */
package com.lanratra.ibraceletplus.smartwristband2.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.baidu.mapapi.utils.DistanceUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.lanratra.ibraceletplus.smartwristband2.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband2.CommonAttributes;
import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband2.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband2.util.DateUtil;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class GpsSportActivity extends BleFragmentActivity implements View.OnClickListener {
	
	/**
	 * Totals for the current run: distance in whole meters and time in seconds. running_closed is
	 * 1 only when checkState found the run long enough. Step, calories and pace are written to the
	 * database as set in doRunning.
	 */
	private int running_closed, running_totaldistance, running_totalstep, running_totalcalories, running_pace;
	/**
	 * Reset to zero by doRunning, and each accepted segment adds its full length here. For
	 * example, three 0.6 m steps sum to 1.8, so the int total reads 1 rather than 0.
	 */
	private double totalDistanceExact;
	private long running_totaltime;
	/**
	 * 0 means kilometers and 1 means miles, read in init. Any other value leaves the unit labels
	 * unset and skips the pace display.
	 */
	private Integer distanceUnit;
	private TextView tvPace, tvPaceUnit, tvRunningCalories;
	private TextView tvDistance, tvDistanceUnit, tvRunningHeart;
	private TextView tvCountdown;
    private TextView tvDistanceSmall, tvUnitSmall, tvTimeSmall;
    private TextView times;
	private LinearLayout llPauseRunning, llEndRunning, llContinueRunning, llBig, llSmall, llEndRunningPanel;
	private ImageView ivExpand, ivGps;
	/**
	 * Body weight from settings, 60 by default, used in the calorie estimate.
	 */
	private Float weight;
	DecimalFormat distanceFmt = new DecimalFormat(",##0.00");
	DecimalFormat caloriesFmt = new DecimalFormat(",##0.00");
	/**
	 * Latest band heart rate above zero. While it is above zero, it is saved as a health record
	 * with every stored location point.
	 */
	private int heart = 0;
    private float density;
    /**
     * Polyline width in pixels, four density-independent units, e.g. 12 px at density 3.0.
     */
    private int pathWidth;

	@SuppressLint("HandlerLeak")
	private Handler calcDataHandler = new Handler() {

		@Override 
		public void handleMessage(Message msg){
			if (msg.what == 1) {
				// Each tick adds one second, so the clock counts ticks rather than wall time, and
				// a paused run adds nothing.
				running_totaltime += 1;
				times.setText(DateUtil.getTime(running_totaltime));
                tvTimeSmall.setText(DateUtil.getTime(running_totaltime));
				
				// Until both limits are passed, pace and calories keep their previous text.
				if (running_totaldistance > 30 && running_totaltime > 10) {
					double pace = 0;
					
					switch (distanceUnit) {
						case 0:
							// Seconds per kilometer from seconds and meters using long division:
							// 600 s over 2000 m gives 300, shown as 05'00". Paces of an hour or
							// more gain an hour field.
							pace = (running_totaltime * 1000L / running_totaldistance);
							if (pace < 3600) {
								tvPace.setText(String.format("%1$02d'%2$02d\"", (int)(pace / 60), (int)(pace % 60)));
							} else {
								tvPace.setText(String.format("%1$02dH %2$02d'%3$02d\"", (int)(pace / 3600), (int)((pace % 3600) / 60), (int)(pace % 60)));
							}
							break;
						case 1:
							// Same formula with the meter total scaled by
							// CommonAttributes.KM2MILE, computed in floating point; only the int
							// casts drop the fraction when it is formatted.
							pace = running_totaltime * 1000L / (running_totaldistance * CommonAttributes.KM2MILE);
							if (pace < 3600) {
								tvPace.setText(String.format("%1$02d'%2$02d\"", (int)(pace / 60), (int)(pace % 60)));
							} else {
								tvPace.setText(String.format("%1$02dH %2$02d'%3$02d\"", (int)(pace / 3600), (int)((pace % 3600) / 60), (int)(pace % 60)));
							}
							break;
					}
					// Kilometers times weight times RUNNINGCALORIEQUOTE; for example, 5000 m at 60
					// kg gives 5 × 60 × that constant.
					double calories = (running_totaldistance / 1000.0 * weight * CommonAttributes.RUNNINGCALORIEQUOTE/1.0);
					tvRunningCalories.setText(caloriesFmt.format(calories));

                    // Reports state 1 with the current time and distance on every tick once the
                    // thresholds pass.
                    MainActivity.startSport(getActivity(), type, 1, (int) running_totaltime, running_totaldistance);

				}
			} else if (msg.what == 2) {

				int sportMode = msg.getData().getInt("sportMode");
				int sportCount = msg.getData().getInt("sportCount");
				int sportHeart = msg.getData().getInt("sportHeart");

				// Data for a sport mode other than this screen's type, or a heart value of zero or
				// below, is dropped, and the last reading stays on screen.
				if (type != sportMode) {
					return;
				}
				if (sportHeart <= 0) {
					return;
				}
				tvRunningHeart.setText(String.valueOf(sportHeart));
				heart = sportHeart;
			}
			
		}
	};

	/**
	 * One pass of the run loop: it asks for a fresh fix, posts a clock tick, then reposts
	 * calcDataThread as a Runnable one second later. A Thread's run calls this Runnable, so only
	 * the first pass runs on the started thread and later passes run on the main thread; clearing
	 * the handler stops the loop.
	 */
	private Runnable scaningBand = new Runnable() {
		@Override
		public void run() {
			mLocationClient.requestLocation();
			Message msg = new Message();
	        msg.what = 1;
			calcDataHandler.sendMessage(msg);
			calcDataHandler.postDelayed(calcDataThread, 1000);
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initView must come before initLocation and init because both write to views. The extras
		// must hold type, latitude and longitude; the coordinates centre the map before any fix
		// arrives.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gps_baidu);
		initView();
		Bundle arguments = getIntent().getExtras();
		type = arguments.getInt("type");
		latitude = arguments.getDouble("latitude");
		longitude = arguments.getDouble("longitude");
        density = getResources().getDisplayMetrics().density;
        pathWidth = (int) (4 * density);
        bStopService = false;
		initLocation();
		init();
		initLayout();
	}

	/**
	 * A Timer fires every second off the main thread, decrements iCountdown and posts the update
	 * to the UI. Starting from 3, the screen shows 2, 1 and 0; on the fourth tick the count is -1,
	 * the timer stops and doRunning starts the run.
	 */
	private void initLayout() {
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				iCountdown--;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(iCountdown < 0){
							timer.cancel();
							tvCountdown.setVisibility(View.GONE);
							doRunning();
						}else {
							tvCountdown.setText(String.valueOf(iCountdown));
						}
					}
				});
			}
		}, 1000, 1000);
	}

	/**
	 * Configures the client for device-only GPS and starts it, then picks a map. Baidu is used
	 * when Play Services are missing or the locale language contains zh; otherwise the Google map
	 * is used and hides the Baidu view once ready. Either map opens on the start coordinates at
	 * zoom 18.
	 */
	private void initLocation() {
		mLocationClient = new LocationClient(getApplicationContext());     //声明LocationClient类
		//注册监听函数
		mLocationClient.registerLocationListener(new BDAbstractLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				double locLatitude = location.getLatitude();
				double locLongitude = location.getLongitude();
				String msg = "latitude" + locLatitude + " longitude" + locLongitude +
						" getAddrStr" + location.getAddrStr() +
						" getRadius" + location.getRadius() +
						" getSpeed" + location.getSpeed() +
						" getDirection" + location.getDirection() +
						" getLocationWhere" + location.getLocationWhere();
                Log.i(TAG, msg);
                double radius = location.getRadius();
				// The signal icon follows the accuracy radius in meters: below 0, below 20, below
				// 50, or 50 and above.
				if(radius < 0){
					ivGps.setImageResource(R.mipmap.icon_gps_signal1_01);
				}else if(radius < 20){
					ivGps.setImageResource(R.mipmap.icon_gps_signal1_02);
				}else if(radius < 50){
					ivGps.setImageResource(R.mipmap.icon_gps_signal1_03);
				}else{
					ivGps.setImageResource(R.mipmap.icon_gps_signal1_04);
				}
                // The first accepted fix needs a radius of at most 20 m and later ones at most 50
                // m; a negative speed also rejects the fix. A first fix at 30 m is skipped, but
                // the same radius would pass once bFirst is false.
                if((bFirst && radius > 20) || (!bFirst && radius > 50) || location.getSpeed() < 0) return;
                // A point at exactly 0,0 is never recorded.
                if(locLatitude == 0 && locLongitude == 0) return;
                bFirst = false;
                IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "latitude", String.valueOf(locLatitude));
                IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "longitude", String.valueOf(locLongitude));
                // The fix reaches onReceiveLocationChange only through this broadcast, which is
                // limited to the app's own package and caught by receiver.
                Intent intent = new Intent("smartwristband2.ACTION_NOTIFY_LOCATION_DATA");
                intent.setPackage(getPackageName());
                intent.putExtra("latitude", location.getLatitude());
                intent.putExtra("longitude", location.getLongitude());
                intent.putExtra("direction", location.getDirection());
                intent.putExtra("altitude", location.getAltitude());
                intent.putExtra("locType", location.getLocType());
                intent.putExtra("satelliteNumber", location.getSatelliteNumber());
                intent.putExtra("radius", location.getRadius());
                intent.putExtra("speed", location.getSpeed());
                sendBroadcast(intent);
			}
		});
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setLocationMode(LocationClientOption.LocationMode.Device_Sensors); //可选，设置定位模式，默认高精度
//		LocationMode.Hight_Accuracy：高精度；
//		LocationMode. Battery_Saving：低功耗；
//		LocationMode. Device_Sensors：仅使用设备；
		int tempIndex = 0;
		switch (tempIndex) {
			case 0: //国测局坐标
                option.setCoorType("gcj02");
				break;
			case 1: //百度墨卡托坐标
                option.setCoorType("bd09");
				break;
			case 2: //百度经纬度坐标
                option.setCoorType("bd09ll");
				break;
		}
		mLocationClient.setLocOption(option);
		mLocationClient.start();
        mMapView = findViewById(R.id.bmapView);
        mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.fGmap);
        if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS || Locale.getDefault().getLanguage().contains("zh")){
            mMapView.showZoomControls(false);
            mBaiduMap = mMapView.getMap();
            mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 18));
        }else{
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mMapView.setVisibility(View.GONE);
                    GpsSportActivity.this.googleMap = googleMap;
                    GpsSportActivity.this.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new com.google.android.gms.maps.model.LatLng(latitude, longitude), 18));
                }
            });
        }
	}

	/**
	 * Binds the views; the expand button and the three run buttons send their clicks to onClick.
	 */
	private void initView() {
		ivGps = (ImageView)findViewById(R.id.ivGps);
		ivExpand = (ImageView)findViewById(R.id.ivExpand);
		ivExpand.setOnClickListener(this);
        tvDistanceSmall = (TextView)findViewById(R.id.tvDistanceSmall);
        tvUnitSmall = (TextView)findViewById(R.id.tvUnitSmall);
        tvTimeSmall = (TextView)findViewById(R.id.tvTimeSmall);
		llSmall = (LinearLayout)findViewById(R.id.llSmall);
		llBig = (LinearLayout)findViewById(R.id.llBig);
		tvCountdown = (TextView)findViewById(R.id.tvCountdown);
		llPauseRunning = (LinearLayout)findViewById(R.id.llPauseRunning);
		llPauseRunning.setOnClickListener(this);
		llEndRunning = (LinearLayout)findViewById(R.id.llEndRunning);
		llEndRunning.setOnClickListener(this);
		llContinueRunning = (LinearLayout)findViewById(R.id.llContinueRunning);
		llContinueRunning.setOnClickListener(this);
		llEndRunningPanel = (LinearLayout)findViewById(R.id.llEndRunningPanel);
		tvRunningHeart = (TextView)findViewById(R.id.tvRunningHeart);
		times = (TextView)findViewById(R.id.start_walk_times);
		tvDistance = (TextView)findViewById(R.id.tvDistance);
		tvDistanceUnit = (TextView)findViewById(R.id.tvDistanceUnit);
		tvPace = (TextView)findViewById(R.id.tvPace);
		tvPaceUnit = (TextView)findViewById(R.id.tvPaceUnit);
		tvRunningCalories = (TextView)findViewById(R.id.tvRunningCalories);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// bExpand starts false, so the first tap shows llBig, hides llSmall and switches the icon;
		// each later tap flips back.
		case R.id.ivExpand:
			llBig.setVisibility(bExpand ? View.GONE : View.VISIBLE);
			llSmall.setVisibility(bExpand ? View.VISIBLE : View.GONE);
			ivExpand.setImageResource(bExpand ? R.mipmap.btn_big_nor : R.mipmap.btn_narrow_nor);
			bExpand = !bExpand;
			break;
		// Interrupting and dropping the thread is not enough on its own; clearing every pending
		// handler callback and message is what stops the one-second loop and the clock. State 2 is
		// then reported.
		case R.id.llPauseRunning:
			llPauseRunning.setVisibility(View.GONE);
			llEndRunningPanel.setVisibility(View.VISIBLE);
			// 停止数据更新线程
			if(calcDataThread != null){
				calcDataThread.interrupt();
				calcDataThread = null;
			}
			calcDataHandler.removeCallbacksAndMessages(null);
            MainActivity.startSport(this, type, 2, (int) running_totaltime, running_totaldistance);
			break;
		case R.id.llEndRunning:
			checkState();
			break;
		// A new loop thread starts only when none exists, so repeated taps never run two loops.
		// State 1 is reported with the totals kept from before the pause.
		case R.id.llContinueRunning:
			llPauseRunning.setVisibility(View.VISIBLE);
			llEndRunningPanel.setVisibility(View.GONE);
			if (calcDataThread == null) {
				calcDataThread = new Thread(scaningBand);
				calcDataThread.start();
			}
            MainActivity.startSport(this, type, 1, (int) running_totaltime, running_totaldistance);
			break;
		}
	}


	@Override
	protected void onDestroy() {
		// Removes the pending repost of the loop, then stops the location client and unregisters
		// the receiver from init before the base class tears down.
		calcDataHandler.removeCallbacks(calcDataThread);	
		if (calcDataThread != null) {
			calcDataThread.interrupt();
			calcDataThread = null;
		}
        mLocationClient.stop();
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * 监听Back键按下事件：倒计时中或运动中时拦截返回键并返回false。
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While iCountdown is still 0 or more, back is swallowed without calling checkState.
		// Afterwards every back press opens the end dialog, and the key passes on only when
		// bRunning is false.
		if(keyCode == KeyEvent.KEYCODE_BACK && (iCountdown > -1 || checkState())){
			return false;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Sets running_closed before the dialog so that endRunning stores it. A run under 120 m gets
	 * the short-run message and 0, so 119 m ends without the detail screen, while 120 m or more
	 * gets 1. It returns bRunning at once, before the user answers.
	 */
	private boolean checkState() {
		running_closed = 1;
		int message = R.string.action_switch_sport_mode_exit_prompt;
		if (running_totaldistance < 120) {
			message = R.string.gps_short_hint;
			running_closed = 0;
		}
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					endRunning();
				}
			})
			.setNegativeButton(R.string.action_cancel, null)
			.show();
        return bRunning;
	}
	
	/**
	 * Loads the user id, band address, unit and weight settings from the database, labels the
	 * units, and registers receiver for sport and location broadcasts; onDestroy unregisters it.
	 */
	private void init() {
		uid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
		BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
		// macid keeps its empty default when no band address is stored.
		if (bleDeviceItem.getBleDeviceAddress() != null) {
			macid = bleDeviceItem.getBleDeviceAddress();
		}
		distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));
		weight = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Weight", "60"));
		switch (distanceUnit) {
			case 0:
				tvPaceUnit.setText(R.string.running_pace_km);
				tvDistanceUnit.setText(R.string.distance_unit_km);
                tvUnitSmall.setText(R.string.distance_unit_km);
				break;
			case 1:
				tvPaceUnit.setText(R.string.running_pace_mi);
				tvDistanceUnit.setText(R.string.distance_unit_mile);
                tvUnitSmall.setText(R.string.distance_unit_mile);
				break;
		}
		IntentFilter intentFilter = new IntentFilter(); 
		intentFilter.addAction("smartwristband2.ACTION_NOTIFY_SPORT_DATA");
        intentFilter.addAction("smartwristband2.ACTION_NOTIFY_LOCATION_DATA");
		// On API 33 and later the receiver is registered as not exported, so only this app's
		// broadcasts reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, intentFilter);
		}
	}

	/**
	 * Clears bRunning, writes the final totals and end time to the record created in doRunning,
	 * reports state 0 and closes the screen. Only runs marked closed in checkState open
	 * GpsDetailActivity with the id, times and totals.
	 */
	protected void endRunning() {
	    bRunning = false;
		llPauseRunning.setVisibility(View.VISIBLE);
		llEndRunningPanel.setVisibility(View.GONE);
		
		String dateString = sdf.format(new Date());
		IBraceletplusSQLiteHelper.updateRunningHistoryGps(running_id, type, running_totaltime, running_totaldistance, running_totalstep, running_totalcalories, running_pace, running_closed, macid, uid, dateString);
        MainActivity.startSport(this, type, 0, (int) running_totaltime, running_totaldistance);
		if (running_closed == 1) {
			Intent intent = new Intent(this, GpsDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("running_id", running_id);
			bundle.putString("starttime", todayString);
			bundle.putString("stoptime", dateString);
			bundle.putLong("totaltime", running_totaltime);
			bundle.putLong("totaldistance", running_totaldistance);
			intent.putExtras(bundle);
			startActivity(intent);
		}
		finish();
	}

	/**
	 * Called when the countdown ends. It zeroes every total and uses the start time in
	 * milliseconds as running_id, then inserts the history row that endRunning and each stored
	 * point refer to. Finally it starts the loop and reports state 1.
	 */
	protected void doRunning(){
		Date today = new Date();
		todayString = sdf.format(today);
		running_totaltime = 0;
		running_totaldistance = 0;
	    llPauseRunning.setVisibility(View.VISIBLE);
		llEndRunningPanel.setVisibility(View.GONE);

	    running_totaltime = 0;
	    running_totaldistance = 0;
	    totalDistanceExact = 0;
	    running_totalstep = 0;
	    running_totalcalories = 0;
	    running_pace = 0;
	    running_closed = 0;
	    running_id = String.valueOf(today.getTime());
	    IBraceletplusSQLiteHelper.insertRunningHistoryKeyinfo(iBraceletplusHelper, running_id, todayString, type, running_totaltime, running_totaldistance, running_totalstep, running_totalcalories, running_pace, running_closed, macid, uid);
	    // GPS每秒钟和心率数据更新
		if (calcDataThread == null) {
			calcDataThread = new Thread(scaningBand);
			calcDataThread.start();
		}
	    bRunning = true;
        MainActivity.startSport(this, type, 1, (int) running_totaltime, running_totaldistance);
	}

    /**
     * Handles one fix from the receiver: it appends the converted point and the raw point to their
     * path lists and adds the segment from lastPt to the distance. It then stores the point and
     * any heart rate and redraws whichever map is active. The first fix only sets lastPt, so it
     * adds no distance.
     */
    private void onReceiveLocationChange(double latitude, double longitude, float direction, double altitude, int locType, int satelliteNumber, float radius, float speed){
        this.latitude = latitude;
        this.longitude = longitude;
        Log.i(TAG, String.format("location baidu sdk [%1$f, %2$f]", this.latitude, this.longitude));
        if(this.latitude == 0 && this.longitude == 0) return;
        LatLng ptOrigin = new LatLng(latitude, longitude);
        // The Baidu map and the distance use the converted point; the Google list and the stored
        // record keep the received coordinates.
        LatLng ptNow = new CoordinateConverter().from(CoordinateConverter.CoordType.COMMON).coord(ptOrigin).convert();
        alBaidu.add(ptNow);
        com.google.android.gms.maps.model.LatLng latLngNow = new com.google.android.gms.maps.model.LatLng(latitude, longitude);
        alGoogle.add(latLngNow);
        long now = System.currentTimeMillis();
        if(lastPt != null){
            double deltaDistance = DistanceUtil.getDistance(ptNow, lastPt);//后一个点与前一个点距离（单位：m）
            // Speed in meters per second, with elapsed time cut to whole seconds: 30 m in 2 s
            // gives 15 and is kept, while 700 m in 2 s gives 350 and ends here. Under one second
            // the divisor is 0, so any movement gives infinity and is dropped. A dropped fix stays
            // in the path lists but updates neither lastPt nor the store.
            if(deltaDistance/((now - lastTimestamp)/1000) > 300) return; //处理跳点
            // The exact total is kept as a double; only the int total is narrowed from it.
            totalDistanceExact += deltaDistance;
            running_totaldistance = (int) totalDistanceExact;
            // Two decimals with grouping: 1234 m shows 1.23, or the KM2MILE-scaled value for unit
            // 1.
            switch (distanceUnit) {
                case 0:
                    tvDistance.setText(distanceFmt.format(running_totaldistance * 1.0 / 1000));
                    tvDistanceSmall.setText(distanceFmt.format(running_totaldistance * 1.0 / 1000));
                    break;
                case 1:
                    tvDistance.setText(distanceFmt.format(running_totaldistance * CommonAttributes.KM2MILE * 1.0 / 1000));
                    tvDistanceSmall.setText(distanceFmt.format(running_totaldistance * CommonAttributes.KM2MILE * 1.0 / 1000));
                    break;
            }
        }
        IBraceletplusSQLiteHelper.insertRunningHistoryDetailinfo(iBraceletplusHelper,
                running_id, ptOrigin.latitude, ptOrigin.longitude, direction, altitude, locType, radius, satelliteNumber, speed, uid, macid);
        if(heart > 0){
            IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(iBraceletplusHelper, heart, 0, 2, uid, macid);
        }
        Log.i(TAG, String.format("location %s %s %s", ptOrigin.latitude, ptOrigin.longitude, heart));
        // lastPt and lastTimestamp advance only after a fix passes the speed check.
        lastPt = ptNow;
        lastTimestamp = now;

        // The map is cleared on each fix. The path and start marker appear only while running with
        // two or more points, but the camera and current-position marker follow every fix. Fixes
        // received during the countdown are already in the path lists.
        if (mBaiduMap != null) {
            mBaiduMap.clear();
            if(bRunning && alBaidu.size() >= 2) {
                OverlayOptions ooPolyline = new PolylineOptions().points(alBaidu).width(pathWidth).color(getResources().getColor(R.color.main_blue_bg));
                mBaiduMap.addOverlay(ooPolyline);
                OverlayOptions startPoint = new MarkerOptions().position(alBaidu.get(0))
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ico_map_strat_point));
                mBaiduMap.addOverlay(startPoint);
            }
            mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(ptNow));
            BitmapDescriptor bd = BitmapDescriptorFactory
                    .fromResource(R.mipmap.ico_now_positions);
            OverlayOptions llNow = new MarkerOptions().position(ptNow)
                    .icon(bd).anchor(0.5f, 0.5f);
            mBaiduMap.addOverlay(llNow);
        }
        if(googleMap != null){
            // The Google map is cleared and redrawn on every fix, like the Baidu map.
            googleMap.clear();
            if(bRunning && alGoogle.size() >= 2) {
                com.google.android.gms.maps.model.PolylineOptions ooPolyline = new com.google.android.gms.maps.model.PolylineOptions().width(pathWidth).color(getResources().getColor(R.color.main_blue_bg));
                ooPolyline.addAll(alGoogle);
                googleMap.addPolyline(ooPolyline);
                com.google.android.gms.maps.model.MarkerOptions startPoint = new com.google.android.gms.maps.model.MarkerOptions().position(alGoogle.get(0))
                        .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.mipmap.ico_map_strat_point));
                googleMap.addMarker(startPoint);
            }
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLngNow));
            com.google.android.gms.maps.model.MarkerOptions startPoint = new com.google.android.gms.maps.model.MarkerOptions().position(latLngNow)
                    .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.mipmap.ico_now_positions));
            googleMap.addMarker(startPoint);
        }
    }

	private GoogleMap googleMap;
	private MapView mMapView;
	private BaiduMap mBaiduMap;
    private SupportMapFragment mapFragment;
	/**
	 * Switches to false after the first fix passes the filter, relaxing the radius limit from 20
	 * to 50 m.
	 */
	private boolean bFirst = true;
	/**
	 * Non-null while the loop runs; pause, continue and onDestroy test it so that only one loop
	 * exists.
	 */
	private Thread calcDataThread;
	
	// 倒计时
	private int iCountdown = 3;
    // 感应定位
    public double latitude = 0;
    /**
     * Start position from the intent, then replaced by each received fix.
     */
    public double longitude = 0;
    /**
     * True from doRunning until endRunning; it gates path drawing and is what checkState returns.
     */
    protected boolean bRunning = false;
	/**
	 * Start time in milliseconds as text, set in doRunning, that keys the history row and every
	 * detail point.
	 */
	private String running_id = "";
	protected String uid = "";
	protected String macid = "";
	private boolean bExpand = false;
	/**
	 * Formats the local start and end times stored in the record and passed to the detail screen.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private String todayString = "";
	private int type;
    /**
     * Both lists grow with every received fix that is not 0,0, for the life of the screen, and are
     * never cleared.
     */
    private ArrayList<LatLng> alBaidu = new ArrayList<LatLng>();
    private ArrayList<com.google.android.gms.maps.model.LatLng> alGoogle = new ArrayList<>();
    /**
     * Wall-clock time of the last accepted fix, in milliseconds, paired with lastPt in the speed
     * check.
     */
    private long lastTimestamp;
    public LatLng lastPt = null;
    private LocationClient mLocationClient = null;
    //GPS广播接收器
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("smartwristband2.ACTION_NOTIFY_SPORT_DATA")){
				Message msg = new Message();
				msg.what = 2;
				msg.setData(intent.getExtras());
				calcDataHandler.sendMessage(msg);
				return;
			}
			if (action.equals("smartwristband2.ACTION_NOTIFY_LOCATION_DATA")){
                double latitude = intent.getDoubleExtra("latitude", 0);
                double longitude = intent.getDoubleExtra("longitude", 0);
                float direction = intent.getFloatExtra("direction", 0);
                double altitude = intent.getDoubleExtra("altitude", 0);
                int locType = intent.getIntExtra("locType", 0);
                int satelliteNumber = intent.getIntExtra("satelliteNumber", 0);
                float radius = intent.getFloatExtra("radius", 0);
                float speed = intent.getFloatExtra("speed", 0);
                GpsSportActivity.this.onReceiveLocationChange(latitude, longitude, direction, altitude, locType, satelliteNumber, radius, speed);
				return;
			}
		}
	};

}
