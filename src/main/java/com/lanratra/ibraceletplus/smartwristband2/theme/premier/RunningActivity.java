/*
 * Runs a GPS running session, or a cycling session when the type extra is 7. It collects location
 * fixes, adds up the distance, draws the track on a Baidu map and ticks a one-second clock that
 * shows elapsed time, pace and calories. The session is stored as one history key row plus one
 * detail row per accepted fix. Fixes flow from the Baidu LocationClient into MyLocationListener,
 * which rebroadcasts them inside the app; the registered receiver passes them to
 * onReceiveLocationChange. doRunning creates running_id, which later detail inserts and the final
 * update in endRunning reuse. Pausing, continuing and ending only start or remove calcDataHandler
 * callbacks.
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
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.baidu.mapapi.utils.DistanceUtil;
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

public class RunningActivity extends BleFragmentActivity
{
  private static final int MAX_ITEM = 10;
  private static final int LINE_MIN = 0;
  private static final int LINE_MAX = 5;
  private RelativeLayout mLineTooltip;
  private static LineChartView mLineChart;
  private static final String[] lineLabels = new String[MAX_ITEM];
  private static final float[][] lineValues = { new float[MAX_ITEM],
      new float[MAX_ITEM] };
  private static int[] mCurrOverlapOrder;
  private static float mCurrOverlapFactor;
  private static float mCurrStartX;
  private static float mCurrStartY;
  private static int[] mOldOverlapOrder;
  private static float mOldOverlapFactor;
  private static float mOldStartX;
  private static float mOldStartY;
  private Paint mLineGridPaint;


  private final static int[] beginOrder = { 0, 1, 2, 3, 4, 5, 6 };
  private final static int[] middleOrder = { 3, 2, 4, 1, 5, 0, 6 };
  private final static int[] endOrder = { 6, 5, 4, 3, 2, 1, 0 };

  private AnimationDrawable animationDrawable;

  private LoadingDialog operatingDialog;
  private ImageView ivSportMode;
  private TextView tvSportCount;
  private TextView tvSportType;
  private TextView tvSportCountTitle;
  private TextView tvSportSpeed;
  private TextView tvSportSpeedTitle;
  private TextView tvSportBenefit;
  private TextView tvSportMoves;
  private ImageButton mPlayBtn;
  private TextView tvSportPlay;
  private static ImageButton mEnterBtn;
  private static ImageButton mEaseBtn;
  private static ImageButton mOrderBtn;

  /**
   * User weight from the stored running data, 60 when unset; it only scales the calorie figure in
   * the clock tick.
   */
  private Float weight;
  // baidu map start
  private double dCurBatteryProgress;
  private TextView tvDistance;
  private TextView tvDistanceUnit;
  private TextView tvPace;
  private TextView tvPaceUnit;
  private TextView tvRunningCalories;
  private TextView times;
  
  protected String uid;
  protected String macid;

  /**
   * Read once in init: 0 shows kilometres and 1 shows miles; any other value matches no switch
   * case, so the unit labels and the distance and pace texts are left untouched.
   */
  private Integer distanceUnit;

  private int athletics_type;
  private int sport_mode;
  /**
   * Toggled by each sport-mode success broadcast: if true at that moment the clock is stopped, if
   * false it is started.
   */
  private boolean bStart = false;

  private boolean flag = true;
  private int stpesstart = 0;
  private float distance = 0;
  private float heat = 0;
  private int index = 0;

  private int lastSavingSteps = 0;
  /**
   * The first step-count message only resets the baseline and shows lastSavingSteps; counts are
   * computed from the second message onward.
   */
  private boolean firstStepCount = true;

  DecimalFormat radiusFmt = new DecimalFormat(",##0.00");
  /**
   * Grouped thousands with two decimals, e.g. 1234.5 is shown as 1,234.50.
   */
  DecimalFormat distanceFmt = new DecimalFormat(",##0.00");
  DecimalFormat caloriesFmt = new DecimalFormat(",##0.00");

  /**
   * start() runs scaningBand once on a new thread; after that the object is only posted to
   * calcDataHandler as a Runnable. null here means no clock loop exists.
   */
  private Thread calcDataThread;
  private Queue<WorkoutItem> queueWorkoutItem = new LinkedList<WorkoutItem>();
  protected int steps;
  protected int lastCount = 0;
  private final TimeInterpolator enterInterpolator = new DecelerateInterpolator(
      1.5f);

  private final TimeInterpolator exitInterpolator = new AccelerateInterpolator();

  /**
   * Created during construction on the main thread, so both message kinds update views there: what
   * 1 is the one-second clock tick and what 2 carries a wristband sport count.
   */
  @SuppressLint("HandlerLeak")
  private Handler calcDataHandler = new Handler()
  {
    @Override
    public void handleMessage(Message msg) {
      if (msg.what == 1) {
        if (flag) {
          running_totaltime++;
          times.setText(DateUtil.getTime(running_totaltime));
          // Pace and calories wait until more than 30 m and more than 10 s are recorded, which
          // also keeps the pace division away from a zero distance.
          if (running_totaldistance > 30 && running_totaltime > 10) {
            // calc pace start
            switch (distanceUnit) {
              case 0:
                // The arithmetic is in long, so the result is whole seconds per kilometre: 300 s
                // over 1000 m gives 300000 / 1000 = 300, shown as 05'00".
                double kmRate = running_totaltime * 1000L / running_totaldistance;
                // Below an hour per unit only minutes and seconds are shown; otherwise hours are
                // added, e.g. 4000 s becomes 01H 06'40".
                if (kmRate < 3600) {
                  tvPace.setText(String.format( "%1$02d'%2$02d\"",
                      (int)(kmRate / 60), (int)(kmRate % 60)));
                } else {
                  tvPace.setText(String.format( "%1$02dH %2$02d'%3$02d\"",
                      (int)(kmRate / 3600), (int)((kmRate % 3600) / 60), (int)(kmRate % 60)));
                }
                break;
              case 1:
                // Same seconds-per-unit rule, with the metre total first scaled by
                // CommonAttributes.KM2MILE.
                double mileRate = running_totaltime * 1000L / (running_totaldistance * CommonAttributes.KM2MILE);
                if(mileRate < 3600){
                  tvPace.setText(String.format( "%1$02d'%2$02d\"",
                      (int)(mileRate / 60), (int)(mileRate % 60)));
                } else {
                  tvPace.setText(String.format( "%1$02dH %2$02d'%3$02d\"",
                      (int)(mileRate / 3600), (int)((mileRate % 3600) / 60), (int)(mileRate % 60)));
                }
                break;
            }
            // calc pace end
            
            // calc heat start
            double heat = running_totaldistance / 1000.0 * weight * CommonAttributes.RUNNINGCALORIEQUOTE / 1.0;
            // Calories grow linearly with distance in km times weight times
            // CommonAttributes.RUNNINGCALORIEQUOTE; the local heat value is separate from the heat
            // field.
            tvRunningCalories.setText(caloriesFmt.format(heat));
          }
        }
      } else if (msg.what == 2) {
        // The receiver boxes the count as an Integer in msg.obj, and this cast relies on that.
        int count = (Integer) msg.obj;
        // The count in this first message is discarded; lastSavingSteps is shown instead.
        if(firstStepCount){
          firstStepCount = false;
          stpesstart = 0;
          lastCount = 0;
          if(tvSportCount != null) {
            tvSportCount.setText(String.valueOf(lastSavingSteps));
          }
        } else {
          // stpesstart is 0 from the first message on, so steps is the raw count plus
          // lastSavingSteps.
          steps = count - stpesstart + lastSavingSteps;
          DecimalFormat dfs = new DecimalFormat(",###");
          // Modes 1 to 3 show elapsed clock seconds and modes 4 and 5 show a distance derived from
          // steps; any other sport_mode changes nothing on screen.
          switch(sport_mode){
          case 1:
          case 2:
          case 3:
            if(tvSportCount != null) {
              tvSportCount.setText(String.valueOf(running_totaltime));
            }
            break;
          case 4:
          case 5:
            int meter = calcDistance(steps);
            String distanceUnitStr = "";
            String distanceUnitValue = "";
            // The unit is read from storage again here instead of from distanceUnit.
            switch(Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "DistanceUnit", "0"))){
            case 0:
              // Metric shows whole metres below 1000, e.g. 850 m, and kilometres with three
              // decimals from 1000 up, e.g. 1234 m as 1.234 km.
              if(meter < 1000){
                distanceUnitStr = getResources().getString(R.string.distance_unit_m);
                dfs.applyPattern(",##0");
                distanceUnitValue = dfs.format(meter);
              } else {
                distanceUnitStr = getResources().getString(R.string.distance_unit_km);
                dfs.applyPattern(",##0.000");
                distanceUnitValue = dfs.format(meter / 1000.0);
              }
              break;
            case 1:
              distanceUnitStr = getResources().getString(R.string.distance_unit_mile);
              dfs.applyPattern(",##0.000");
              distanceUnitValue = dfs.format(meter / 1000.0);
              break;
            }
            if(tvSportCount != null) {
              tvSportCount.setText(distanceUnitValue + " " + distanceUnitStr);
            }
            break;
          }
        }
      }
    };
  };

  /**
   * The first run happens on calcDataThread after start(); later runs happen on the handler's
   * thread, because the handler calls run() of the posted Thread object, which delegates back
   * here. Each run sends one tick and schedules the next one a second later, so the loop continues
   * until the callbacks are removed from calcDataHandler.
   */
  Runnable scaningBand = new Runnable()
  {

    @Override
    public void run() {
      Message msg = new Message();
      msg.what = 1;
      calcDataHandler.sendMessage(msg);
      calcDataHandler.postDelayed(calcDataThread, 1000);
    }

  };
  public double latitude = 0.0;
  public double longitude = 0.0;
  protected boolean bRunning = false;
  private String running_id = "";
  private String TAG = "RunningActivity";
  /**
   * Elapsed seconds, incremented once per tick; pausing stops the increments but keeps the total.
   */
  private long running_totaltime;
  /**
   * Whole metres covered; the leftover part of a metre waits in running_distanceFraction.
   */
  private int running_totaldistance;
  /**
   * Stays in the range 0 to under 1 after each accepted segment, because the whole part is moved
   * into running_totaldistance at once.
   */
  private double running_distanceFraction;
  private int running_totalstep;
  private int running_totalcalories;
  private int running_pace;
  private int running_closed;

  private MapView mMapView;
  private BaiduMap mBaiduMap;
  private LinearLayout llStartRunning;
  private LinearLayout llEndRunning;
  private LinearLayout llContinueRunning;
  private LinearLayout llEndRunningPanel;
  private Handler longPressHandle = new Handler();
  private Runnable mLongPressRunnable;
  protected boolean hitTestLongPress = false;
  protected boolean isLongPress = false;
  private ImageView ivPauseRunningAnim;
  private TextView tvStartRunning;
  private TextView tvGpsSignal;
  private LocationClient mLocationClient;
  private MyLocationListener mMyLocationListener;
  private LocationClientOption option;

  /**
   * Converted map points of the current track, drawn as one polyline; cleared when a run starts
   * and after each fix while no run is active.
   */
  private ArrayList<LatLng> pts;
  private int pathWidth;
  private float density;
  private String adressID = "";
  /**
   * Handles only the actions registered in init, on the main thread, so it shares views and fields
   * with calcDataHandler without crossing threads.
   */
  BroadcastReceiver receiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // A success broadcast changes state only while operatingDialog is set, which startExcercise
      // does.
      if (action.equals("smartwristband2.ACTION_NOTIFY_SWITCH_SPORT_MODE_SUCCESS")) {
        if(operatingDialog != null) {
          operatingDialog.hide();
          operatingDialog.dismiss();
          // bStart still holds the state from before the switch, so true means the sport was
          // running and is now being stopped.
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
            if(calcDataThread == null){
              calcDataThread = new Thread(scaningBand);
              calcDataThread.start();
            }
            tvSportPlay.setBackgroundResource(R.drawable.sport_stop);
            tvSportPlay.setText(R.string.sport_stop);
            animationDrawable.start();
          }
          // The flip comes last so both branches above read the old state.
          bStart = !bStart;
        }
      } else if (action.equals("smartwristband2.ACTION_NOTIFY_SWITCH_SPORT_MODE_ERROR")) {
        if(operatingDialog != null) {
          operatingDialog.hide();
          operatingDialog.dismiss();  
          // On failure the user is told, and pressing OK sends another start request with the
          // current sport_mode.
          new AlertDialog.Builder(RunningActivity.this)
            .setTitle(R.string.app_info)
            .setMessage(R.string.action_switch_sport_mode_error)
            .setPositiveButton(R.string.action_ok,
                new DialogInterface.OnClickListener()
                {

                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    tvSportPlay.setBackgroundResource(R.drawable.sport_stop);
                    startExcercise(sport_mode, true);
                  }
                }).show();
        }
      } else if (action.equals("smartwristband2.ACTION_NOTIFY_SPORT_DATA")) {
        
        intent.getIntExtra("sportMode", 0);
        // A broadcast without sportCount reports 0; the count goes to calcDataHandler as message
        // 2.
        int sportCount = intent.getIntExtra("sportCount", 0);
        Message msg = Message.obtain();
        msg.obj = sportCount;
        msg.what = 2;
        calcDataHandler.sendMessage(msg);
      } else if (action.equals("smartwristband2.ACTION_NOTIFY_LOCATION_DATA")) {
        
        // Unpacks the extras written by MyLocationListener; missing extras default to 0, and a 0,0
        // position is later ignored.
        double latitude = intent.getDoubleExtra("latitude", 0);
        double longitude = intent.getDoubleExtra("longitude", 0);
        float direction = intent.getFloatExtra("direction", 0);
        double altitude = intent.getDoubleExtra("altitude", 0);
        int locType = intent.getIntExtra("locType", 0);
        int satelliteNumber = intent.getIntExtra("satelliteNumber", 0);
        float radius = intent.getFloatExtra("radius", 0);
        float speed = intent.getFloatExtra("speed", 0);
        onReceiveLocationChange(latitude, longitude, direction, altitude, locType, satelliteNumber, radius, speed);
      } else if (action.equals("smartwristband2.ACTION_NOTIFY_LOCATIONCLIENT_STATE")) {
        Bundle extras = intent.getExtras();
        String type = extras.getString("type");
        boolean start = extras.getBoolean("start");
        // startLocation starts or stops the client unconditionally, while requestLocationUpdate
        // changes it only when it is not already in the requested state.
        if("startLocation".equals(type)) {
          if(start) {
            mLocationClient.start();
          } else {
            mLocationClient.stop();
          }
        } else if("requestLocationUpdate".equals(type)) {
          if(start) {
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

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The caller must supply extras: type picks the running or cycling prompt, and latitude and
    // longitude centre the map before the first fix.
    Bundle bundle = getIntent().getExtras();
    athletics_type = bundle.getInt("type");
    latitude = bundle.getDouble("latitude");
    longitude = bundle.getDouble("longitude");
    density = getResources().getDisplayMetrics().density;
    // 4 dp in pixels, e.g. 8 px wide at density 2.0.
    pathWidth = (int) (4 * density);
    // init activity start
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    bStopService = false;
    setContentView(R.layout.activity_running);
    init();
    
    mLocationClient = new LocationClient(getApplicationContext());
    mMyLocationListener = new MyLocationListener();
    mLocationClient.registerLocationListener(mMyLocationListener); 
    InitLocationBaidu();
    // init activity end
  }

  /**
   * Sets the client to device GPS only, gcj02 coordinates, a fix every 2000 ms and no address
   * lookup.
   */
  private void InitLocationBaidu() {
    option = new LocationClientOption();
    option.setOpenGps(true);
    option.setLocationMode(LocationClientOption.LocationMode.Device_Sensors);
    // switch(0) always takes the first case, so gcj02 is the coordinate type;
    // onReceiveLocationChange converts the fixes using CoordType.COMMON.
    switch (0) {
    case 0:
      option.setCoorType("gcj02");
      break;
    case 1:
      option.setCoorType("bd09");
      break;
    case 2:
      option.setCoorType("bd09ll");
      break;
    default:
      break;
    }
    option.setScanSpan(2000);
    option.setIsNeedAddress(false);
    option.setIgnoreKillProcess(true);
    mLocationClient.setLocOption(option);
  }

  @SuppressLint("InlinedApi")
  @Override
  protected void onDestroy() {
    // Removing the posted callback is what ends the one-second loop; interrupting the thread alone
    // does not stop the handler from calling it again.
    calcDataHandler.removeCallbacks(calcDataThread);
    if (calcDataThread != null) {
      calcDataThread.interrupt();
      calcDataThread = null;
    }
    
    // Location stops and the receiver is unregistered before the map is destroyed, so no fix
    // reaches onReceiveLocationChange after mMapView is gone.
    mLocationClient.stop();
    startLocation(false);
    unregisterReceiver(receiver);
    super.onDestroy();
    // MapView的生命周期与Activity同步，当activity销毁时需调用MapView.destroy()
    mMapView.onDestroy();
  }

  @Override
  public void onResume() {
    super.onResume();
    // In the foreground during a run the service-side location polling started by onPause is
    // stopped again.
    if (bRunning) {
      // Stop bluetoothService request location polling...
      System.out.println("Stop polling service...");
      PollingUtils.stopPollingService(this, BluetoothLeService.class,
          "smartwristband2.ACTION_NOTIFY_REQUEST_LOCATION_UPDATE");
    }
  }
  @Override
  protected void onPause() {
      super.onPause();
      if(bRunning){
          // start polling service to bluetoothService
          System.out.println("Start polling service...");
          // While a run is active and the screen is left, BluetoothLeService is polled with the
          // location-update action at interval 2, in the unit PollingUtils uses.
          PollingUtils.startPollingService(this, 2, BluetoothLeService.class, "smartwristband2.ACTION_NOTIFY_REQUEST_LOCATION_UPDATE");
      }
  }
  @Override
  public boolean onKeyDown(int keyCoder, KeyEvent keyEvent) {
    // During a run the back key opens the exit prompt and is not passed to super, so the activity
    // stays open until the user confirms; otherwise back behaves as usual.
    if (keyCoder == KeyEvent.KEYCODE_BACK && checkState()) {
      return false;
    } else {
      return super.onKeyDown(keyCoder, keyEvent);
    }
  }

  /**
   * Returns whether a run is active and, if it is, asks whether to end it; type 7 swaps in the
   * cycling wording. Callers treat true as do not leave yet.
   */
  private boolean checkState() {
    int stringId = R.string.exit_running_prompt;
    switch (athletics_type) {
    case 7:
      stringId = R.string.exit_bicycle_prompt;
      break;
    default:
      break;
    }
    if (bRunning) {
      new AlertDialog.Builder(RunningActivity.this)
          .setTitle(R.string.app_info)
          .setMessage(stringId)
          .setPositiveButton(R.string.action_ok,
              new DialogInterface.OnClickListener()
              {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                  endRunning();
                }
              })
          .setNegativeButton(R.string.action_cancel,
              null).show();
    }
    return bRunning;
  }

  private void init() {
    // Both settings are stored as strings; a stored value that is not a number makes these parses
    // throw.
    distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "DistanceUnit", "0"));
    weight = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(RunningActivity.this.iBraceletplusHelper, "Weight", "60"));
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
    
    switch(distanceUnit){
    case 0 :
      tvPaceUnit.setText(R.string.running_pace_km);
      tvDistanceUnit.setText(R.string.distance_unit_km);
      break;
      
    case 1 :
      tvPaceUnit.setText(R.string.running_pace_mi);
      tvDistanceUnit.setText(R.string.distance_unit_mile);
      break;
    }
    LinearLayout llBack = (LinearLayout) findViewById(R.id.llBack);
    llBack.setOnClickListener(new View.OnClickListener()
    {

      @Override
      public void onClick(View v) {
        // The title-bar back button finishes at once only when no run is active; otherwise the
        // checkState dialog decides.
        if (!checkState()) {
          finish();
        }
      }
    });

    // Long press
    mLongPressRunnable = new Runnable()
    {
      @Override
      public void run() {
        // Pauses the run by swapping in the end/continue panel and stopping the clock; bRunning
        // stays true, so location fixes keep adding distance and track points while paused.
        isLongPress = true;
        llStartRunning.setVisibility(View.GONE);
        llEndRunningPanel.setVisibility(View.VISIBLE);
        if (calcDataThread != null) {
          calcDataThread.interrupt();
          calcDataThread = null;
        }
        calcDataHandler.removeCallbacksAndMessages(null);
        ivPauseRunningAnim.clearAnimation();
        ivPauseRunningAnim.setVisibility(View.INVISIBLE);
      }
    };
    ivPauseRunningAnim = (ImageView) findViewById(R.id.ivPauseRunningAnim);
    tvStartRunning = (TextView) findViewById(R.id.tvStartRunning);
    llStartRunning = (LinearLayout) findViewById(R.id.llPauseRunning);
    llStartRunning.setOnClickListener(new View.OnClickListener()
    {
      
      @Override
      public void onClick(View v) {
        // A tap only starts a run; while running, a tap does nothing and pausing needs the long
        // press.
        if(!bRunning){
          doRunning(true);
        }
      }
    });
    llStartRunning.setOnTouchListener(new View.OnTouchListener()
    {

      @SuppressLint("NewApi")
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          // Holding for 2000 ms during a run fires mLongPressRunnable while the spinner turns;
          // hitTestLongPress keeps repeated DOWN events from posting a second timer.
          if (!hitTestLongPress && bRunning) {
            longPressHandle.postDelayed(mLongPressRunnable, 2000);
            ivPauseRunningAnim.setVisibility(View.VISIBLE);
            RotateAnimation anim = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            anim.setInterpolator(new LinearInterpolator());
            // Repeat count 1 would play the 2000 ms rotation twice, but it is cleared on release
            // or when the long press fires.
            anim.setRepeatCount(1);
            anim.setFillAfter(true);
            anim.setDuration(2000);
            ivPauseRunningAnim.startAnimation(anim);
          }
          hitTestLongPress = true;
          break;
        case MotionEvent.ACTION_UP:
          hitTestLongPress = false;
          ivPauseRunningAnim.clearAnimation();
          longPressHandle.removeCallbacks(mLongPressRunnable);
          ivPauseRunningAnim.setVisibility(View.INVISIBLE);
          // After a long press the release returns true, consuming it so the tap listener does not
          // also run; otherwise false lets the click through.
          if (isLongPress) {
            return true;
          }
          isLongPress = false;
          break;
        }
        return false;
      }
    });
    llEndRunningPanel = (LinearLayout) findViewById(R.id.llEndRunningPanel);
    llEndRunning = (LinearLayout) findViewById(R.id.llEndRunning);
    llEndRunning.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v) {
        endRunning();
      }
    });
    llContinueRunning = (LinearLayout) findViewById(R.id.llContinueRunning);
    llContinueRunning.setOnClickListener(new View.OnClickListener()
    {

      @Override
      public void onClick(View v) {
        llStartRunning.setVisibility(View.VISIBLE);
        llEndRunningPanel.setVisibility(View.GONE);
        // Continuing restarts the clock only when no loop exists; the long-press pause set
        // calcDataThread to null.
        if(calcDataThread == null){
          calcDataThread = new Thread(scaningBand);
          calcDataThread.start();
        }
      }
    });
    // Long press

    mMapView = (MapView) findViewById(R.id.bmapView);
    mBaiduMap = mMapView.getMap();
    // 移动到某经纬度
    MapStatusUpdate update = MapStatusUpdateFactory.newLatLngZoom(new LatLng(
        latitude, longitude), 18);
    mBaiduMap.animateMapStatus(update);
    // 设置地图状态加载完成的回调
    mBaiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback()
    {

      @Override
      public void onMapLoaded() {
      }

    });

    // 设置地图操作回调
    mBaiduMap.setOnMapTouchListener(new BaiduMap.OnMapTouchListener()
    {

      @Override
      public void onTouch(MotionEvent event) {
      }

    });
    mMapView.showZoomControls(false);
    // When the GPS provider is off the user is offered the location settings screen; if no
    // activity handles that action the general settings screen is tried, and a failure there is
    // ignored.
    if (!GPSUtil.isOPen(this, "gps")) {
      new AlertDialog.Builder(
          RunningActivity.this)
          .setTitle(R.string.app_access_gps_title)
          .setMessage(R.string.app_access_gps_message)
          .setPositiveButton(R.string.action_ok,
              new DialogInterface.OnClickListener()
              {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                  Intent intent = new Intent();
                  intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  try {
                    startActivity(intent);
                  } catch (ActivityNotFoundException ex) {
                    intent.setAction(Settings.ACTION_SETTINGS);
                    try {
                      startActivity(intent);
                    } catch (Exception e) {
                    }
                  }
                }
              })
          .setNegativeButton(R.string.action_cancel,
              new DialogInterface.OnClickListener()
              {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
              }).show();
    }
    
    startLocation(true);

    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("smartwristband2.ACTION_NOTIFY_SWITCH_SPORT_MODE_SUCCESS");
    intentFilter.addAction("smartwristband2.ACTION_NOTIFY_SWITCH_SPORT_MODE_ERROR");
    intentFilter.addAction("smartwristband2.ACTION_NOTIFY_SPORT_DATA");
    intentFilter.addAction("smartwristband2.ACTION_NOTIFY_LOCATION_DATA");
    intentFilter.addAction("smartwristband2.ACTION_NOTIFY_LOCATIONCLIENT_STATE");
    // From Android 13 the receiver is registered as not exported; MyLocationListener limits its
    // broadcast to this package, so location data still arrives.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(receiver, intentFilter);
    }
  }

  /**
   * Ends the session: resets the start button, marks the key row closed with the totals reached
   * and finishes the activity; the clock callbacks are removed in onDestroy.
   */
  protected void endRunning() {
    // system setting start
    bRunning = false;
    llStartRunning.setVisibility(View.VISIBLE);
    llEndRunningPanel.setVisibility(View.GONE);
    // system setting end

    // finish sport start
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Date curDate = new Date();
    String curDateStr = formatter.format(curDate);

    llStartRunning.setBackgroundResource(R.drawable.btn_running_bg_small);
    tvStartRunning.setText(R.string.running_start);
    // finish sport end
    SysUtils.writeTxtToFile("\n============================ end gps running   ============================\n", "/smartwristband2/logs/", "gps_running.log");
    String message = String.format("start running at time: [%1$s]", curDateStr);
    Log.i("doRunning", message);
    SysUtils.writeTxtToFile(message, "/smartwristband2/logs/", "gps_running.log");
    // 1 marks the history row as finished; doRunning wrote it as 0.
    running_closed = 1;
    IBraceletplusSQLiteHelper.updateRunningHistoryKeyinfo(
        iBraceletplusHelper, running_id, athletics_type, running_totaltime,
        running_totaldistance, running_totalstep, running_totalcalories,
        running_pace, running_closed, macid, uid);
    finish();
  }

  /**
   * Only true does anything: it resets totals and the track, creates the history key row and
   * starts the clock; false leaves everything unchanged.
   */
  protected void doRunning(boolean onOff) {
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Date curDate = new Date();
    String curDateStr = formatter.format(curDate);
    
    if(onOff){
      running_totaltime = 0;
      running_totaldistance = 0;
      running_distanceFraction = 0;
      pts.clear();
      llStartRunning.setVisibility(View.VISIBLE);
      llEndRunningPanel.setVisibility(View.GONE);

      // start sport start
      llStartRunning.setBackgroundResource(R.drawable.btn_running_bg_small_grey);
      tvStartRunning.setText(R.string.running_pause);
      // start sport end
      SysUtils.writeTxtToFile("\n============================ start gps running ============================\n", "/smartwristband2/logs/", "gps_running.log");
      String message = String.format("start running at time: [%1$s]", curDateStr);
      Log.i("doRunning", message);
      SysUtils.writeTxtToFile(message, "/smartwristband2/logs/", "gps_running.log");
      running_totaltime = 0;
      running_totaldistance = 0;
      running_totalstep = 0;
      running_totalcalories = 0;
      running_pace = 0;
      running_closed = 0;
      // uid falls back to an empty string and macid stays empty when no BLE device address is
      // stored; both go into every detail row.
      uid = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");
      macid = "";
      BleDeviceItem item = IBraceletplusSQLiteHelper
          .getBleDeviceInfo(iBraceletplusHelper);
      if (item.getBleDeviceAddress() != null) {
        macid = item.getBleDeviceAddress();
      }
      // The start time in milliseconds is the run's key; endRunning's update and each detail
      // insert attach to this id.
      running_id = String.valueOf(curDate.getTime());
      IBraceletplusSQLiteHelper.insertRunningHistoryKeyinfo(
          iBraceletplusHelper, running_id, curDateStr, athletics_type,
          running_totaltime, running_totaldistance, running_totalstep,
          running_totalcalories, running_pace, running_closed, macid, uid);
      if (calcDataThread == null) {
        calcDataThread = new Thread(scaningBand);
        calcDataThread.start();
      }
      // bRunning becomes true only after the key row exists; until then each fix resets the track
      // in onReceiveLocationChange.
      bRunning = onOff;
    }
  }

  /**
   * Asks MainActivity to switch the wristband sport mode (1 start, 0 stop) and shows a modal
   * loading dialog that the receiver's success or error branch dismisses.
   */
  protected void startExcercise(int mode, boolean bStart) {
    MainActivity.startSport(getActivity(), mode, bStart ? 1 : 0);
    operatingDialog = new LoadingDialog(RunningActivity.this);
    operatingDialog.setTips(getResources().getString(R.string.action_switch_sport_mode_prepaire));
    operatingDialog.setCanceledOnTouchOutside(false);
    operatingDialog.show();
  }

  /**
   * Last accepted converted point; distance is measured from it, and it is null until the first
   * accepted fix of a run.
   */
  public LatLng lastPt = null;
  /**
   * Wall-clock milliseconds of lastPt, used for the speed check.
   */
  private long lastTimestamp = 0;
  /**
   * Handles one fix: updates the signal label, ignores 0,0, converts coordinates, rejects jitter
   * and jumps against lastPt, adds distance, stores a detail row and redraws the track and marker.
   */
  private void onReceiveLocationChange(double latitude, double longitude, float direction, double altitude, int locType, int satelliteNumber, float radius, float speed) {
    this.latitude = latitude;
    this.longitude = longitude;
    
    // The signal label comes from the accuracy radius in metres: below 20 strong, 20 to under 50
    // medium, 50 and above weak.
    if(radius < 20) {
      tvGpsSignal.setText(String.format(getResources().getString(R.string.running_gps_signal_fmt),
          getResources().getString(R.string.running_gps_signal_strong)));
    } else if(radius < 50) {
      tvGpsSignal.setText(String.format(getResources().getString(R.string.running_gps_signal_fmt),
          getResources().getString(R.string.running_gps_signal_medium)));
    } else {
      tvGpsSignal.setText(String.format(getResources().getString(R.string.running_gps_signal_fmt),
          getResources().getString(R.string.running_gps_signal_weak)));
    }
    Log.i(TAG, String.format("location baidu sdk [%1$f, %2$f]", this.latitude, this.longitude));
    // A 0,0 position still updates the signal label and the latitude and longitude fields, but
    // nothing else.
    if(this.latitude == 0.0 && this.longitude == 0.0){
      return;
    }
    
    // The detail row keeps sourceLatLng, the fix as delivered, while the map and the distance use
    // desLatLng converted from CoordType.COMMON.
    LatLng sourceLatLng = new LatLng(latitude, longitude);
    CoordinateConverter converter  = new CoordinateConverter();
    converter.from(CoordinateConverter.CoordType.COMMON);
    converter.coord(sourceLatLng);
    LatLng desLatLng = converter.convert();
    
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Date curDate = new Date();
    String curDateStr = formatter.format(curDate);
    
    String message = String.format("receive gps at time: [%1$s], [%2$f, %3$f, %4$d, %5$f, %6$d, %7$f]", curDateStr, desLatLng.longitude, desLatLng.latitude, locType, radius, satelliteNumber, speed);
    Log.i(TAG, message);
    SysUtils.writeTxtToFile(message, "/smartwristband2/logs/", "gps_running.log");
    
    long curTimestamp = Calendar.getInstance().getTimeInMillis();
    if(lastPt != null){
      double distance  = DistanceUtil.getDistance(desLatLng, lastPt);
      // Whole seconds: a fix less than a second after the last gives 0, and dividing a distance of
      // at least 5 m by 0 yields infinity, so such fixes are dropped. Example: 40 m after 10 s is
      // 4 m/s and is accepted.
      long secondGap = (curTimestamp - lastTimestamp)/1000;
      // drop jitter below 5 m and implausible jumps faster than 300 m/s
      if(distance < 5 || distance/secondGap > 300){
        return;
      }
      // Only whole metres are added to the total. The fractional metres of each segment are
      // carried over to the next one, so none are lost.
      running_distanceFraction += distance;
      // e.g. segments of 12.7 m then 8.6 m: the first adds 12 and keeps 0.7, the second makes 9.3,
      // adds 9 and keeps 0.3, for a total of 21.
      running_totaldistance += (int) running_distanceFraction;
      running_distanceFraction -= (int) running_distanceFraction;
      switch(distanceUnit){
      case 0 :
        tvDistance.setText(distanceFmt.format(running_totaldistance * 1.0 / 1000));
        break;
        
      case 1 :
        tvDistance.setText(distanceFmt.format(running_totaldistance * CommonAttributes.KM2MILE * 1.0 / 1000));
        break;
      }
    } else if(radius >= 50){
      // weak first fix: only show the position, do not start the track
      mBaiduMap.clear();
      // lastPt stays null, so the next fix is again judged as a first fix.
      MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(desLatLng);
      mBaiduMap.animateMapStatus(u);
      BitmapDescriptor bdA = BitmapDescriptorFactory
          .fromResource(R.drawable.running_geo);
      MarkerOptions options = new MarkerOptions().position(desLatLng)
          .icon(bdA);
      mBaiduMap.addOverlay(options);
      return;
    }
    
    
    
    // Written for every fix that passes the checks, under whatever running_id is current.
    IBraceletplusSQLiteHelper.insertRunningHistoryDetailinfo(
        iBraceletplusHelper, running_id, sourceLatLng.latitude,
        sourceLatLng.longitude, direction, altitude, locType, radius,
        satelliteNumber, speed, uid, macid);
    
    pts.add(desLatLng);
    
    // The whole map is cleared and redrawn on each fix: the polyline from pts, then the
    // current-position marker.
    mBaiduMap.clear();
    // A line needs two points; above MAX_ITEM * 2000 = 20000 points the polyline is no longer
    // drawn, though points are still added.
    if (pts.size() >= 2 && pts.size() <= MAX_ITEM * 2000) {
      OverlayOptions polylineOptions = new PolylineOptions().points(pts).color(getResources().getColor(R.color.map_route_color)).width(pathWidth);
      mBaiduMap.addOverlay(polylineOptions);
    }
    
    // Updated only for accepted fixes, so a rejected jitter or jump does not move the reference
    // point.
    lastPt = desLatLng;
    lastTimestamp = curTimestamp;
    
    Log.i(TAG, String.format("accept location baidu sdk [%1$f, %2$f]", this.latitude, this.longitude));
    
    MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(desLatLng);
    mBaiduMap.animateMapStatus(u);
    BitmapDescriptor bdA = BitmapDescriptorFactory
        .fromResource(R.drawable.running_geo);
    MarkerOptions options = new MarkerOptions().position(desLatLng)
        .icon(bdA);
    mBaiduMap.addOverlay(options);
    
    // Outside a run the track is reset after each fix, so every fix counts as a first fix and adds
    // no distance.
    if(!bRunning){
      pts.clear();
      lastPt = null;
    }
  }
  
  /**
   * Called by the LocationClient for each fix; it saves the position as running data and
   * rebroadcasts the full fix so that the receiver passes it to onReceiveLocationChange.
   */
  class MyLocationListener implements BDLocationListener {
    @Override
    public void onReceiveLocation(BDLocation location) {
      double latitude = location.getLatitude();
      double longitude = location.getLongitude();
      IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "latitude", String.valueOf(latitude));
      IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "longitude", String.valueOf(longitude));
      Intent intent = new Intent("smartwristband2.ACTION_NOTIFY_LOCATION_DATA");
      // setPackage keeps the broadcast inside this app, which the not-exported receiver
      // registration in init still accepts.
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
  }
  
}
