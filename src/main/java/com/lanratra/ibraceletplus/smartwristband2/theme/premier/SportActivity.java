/*
 * Runs one workout screen for the sport mode passed in the launching intent. It asks the band to
 * start or stop that mode, shows a running timer, a total count (or a distance for modes 4 and 5)
 * and a rate, and saves a history row when the workout stops. Start and stop take two steps: the
 * play button or the exit dialog calls startExcercise, which shows a loading dialog, and only the
 * success broadcast flips bStart and starts or cancels the one-second tick. Count broadcasts are
 * forwarded to calcDataHandler as what=2 messages and ticks arrive as what=1, so both run on the
 * main thread and the counters they share need no locking. The rate is averaged over a sliding
 * window of five tick samples.
 */
package com.lanratra.ibraceletplus.smartwristband2.theme.premier;

import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband2.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband2.bean.WorkoutItem;
import com.lanratra.ibraceletplus.smartwristband2.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband2.util.DateUtil;
import com.lanratra.ibraceletplus.smartwristband2.widget.LineChartView;
import com.lanratra.ibraceletplus.smartwristband2.widget.LoadingDialog;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class SportActivity extends BleFragmentActivity {
	private String TAG = "SportActivity";
	
	private TextView times;
	private static LineChartView mLineChart;
	/**
	 * Becomes true only after the band confirms a start, and is flipped only in the success branch
	 * of receiver, so it stays unchanged while a request is pending or after one has failed.
	 */
	private boolean bStart = false;
	/**
	 * Elapsed workout seconds: incremented once per tick, reset when a workout starts, and saved
	 * as the duration.
	 */
	private long count = 0;
	private boolean flag = true;
	/**
	 * Thread whose target is scaningBand. After its single background run, the same object is
	 * posted to calcDataHandler as a Runnable, so its run() calls scaningBand.run() again on the
	 * main thread every second.
	 */
	private Thread calcDataThread;
	private double dCurBatteryProgress;
	private TextView tvSportPlay, tvSportCount, tvSportBenefit, tvSportMoves, tvSportType, tvSportSpeed, tvSportCountTitle, tvSportSpeedTitle;
	private ImageView ivSportMode;	
	
	/**
	 * Cumulative count reported by the band since the start, set from the second data broadcast
	 * onward.
	 */
	protected int steps;
	/**
	 * Offset added to each reported count; it is reset to 0 on start, so steps equals the reported
	 * value.
	 */
	private int stpesstart = 0;
	private float distance = 0;
	private float heat = 0;
	private int index = 0;
	/**
	 * True after a reset; the first data broadcast after it is only displayed and re-baselines the
	 * counters.
	 */
	private boolean firstStepCount = true;

	/**
	 * Sliding window of per-tick count deltas with their timestamps; it is polled back to four
	 * entries each time it reaches five.
	 */
	private Queue<WorkoutItem> queueWorkoutItem = new LinkedList<WorkoutItem>();
	/**
	 * Value of steps at the previous tick, so each tick's delta is steps minus this.
	 */
	protected int lastCount = 0;
	private LoadingDialog operatingDialog;
	/**
	 * Modes 1 to 3 show a count and a per-minute rate; modes 4 and 5 show a distance and a
	 * per-hour rate; any other value leaves those texts unset.
	 */
	private int sport_mode;
	private AnimationDrawable animationDrawable;
	/**
	 * Count per minute from the last window; it drives the speed text and the animation.
	 */
	protected int speed = 0;

	private final TimeInterpolator enterInterpolator = new DecelerateInterpolator(1.5f);
	private final TimeInterpolator exitInterpolator = new AccelerateInterpolator();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		bStopService = false;
		Bundle bundle = getIntent().getExtras();
		// getExtras() must return a bundle here; if the key is absent, getInt yields 0 and no
		// mode-specific branch runs.
		sport_mode = bundle.getInt("sport_mode");
		
		setContentView(R.layout.activity_sport);
		
		// Has to follow setContentView because init looks up the views of that layout.
		init();
	}	
	
	@Override
	protected void onDestroy() {
		// Pending ticks are removed before teardown so that none touches views after the activity
		// is destroyed.
		calcDataHandler.removeCallbacks(calcDataThread);
		if (calcDataThread != null) {
			calcDataThread.interrupt();
			calcDataThread = null;
		}
		// Pairs with the registerReceiver call at the end of init.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	private static final int LINE_MAX = 5;
	private static final int LINE_MIN = 0;
	private static final int MAX_ITEM = 10;
	
	private static final String[] lineLabels = new String[MAX_ITEM];
	private static final float[][] lineValues = { new float[MAX_ITEM], new float[MAX_ITEM] };
	
	private RelativeLayout mLineTooltip;

	private Paint mLineGridPaint;
	
	@SuppressLint("HandlerLeak")
	private Handler calcDataHandler = new Handler() {
		public void handleMessage(Message msg) {
			int stepsCur = 0;
			if (msg.what == 1) {
				if (flag) {
					// One tick per second, so count is the elapsed seconds shown by
					// DateUtil.getTime.
					count++;
					times.setText(DateUtil.getTime(Long.valueOf(count)));
					// Count gained since the previous tick; a report lower than the last one gives
					// a negative value, which is clamped to 0.
					stepsCur = steps - lastCount;
					if (stepsCur < 0)
						stepsCur = 0;

					WorkoutItem item = new WorkoutItem();
					item.setCount(stepsCur);
					item.setTimestamp(System.currentTimeMillis());
					queueWorkoutItem.offer(item);

					Log.i("start workout",
							String.format("cur delta steps: [%1$03d]",
									stepsCur));

					// The rate is computed only once five samples are queued, so it first appears
					// on the fifth tick after a start.
					if (queueWorkoutItem.size() >= 5) {
						Iterator<WorkoutItem> iter = queueWorkoutItem
								.iterator();
						int totalSteps = 0;
						while (iter.hasNext()) {
							WorkoutItem iterItem = iter.next();
							Log.w("start workout", "Quene item value: "
									+ String.valueOf(iterItem.getCount()));
							totalSteps += iterItem.getCount();
						}

						Object[] items = queueWorkoutItem.toArray(); 
						long passedSeconds = ((WorkoutItem)items[queueWorkoutItem.size() - 1]).getTimestamp() - ((WorkoutItem)items[0]).getTimestamp();
						// Integer division truncates to whole seconds, for example 4700 ms becomes
						// 4.
						passedSeconds /= 1000;
						
						// Average seconds between samples: five samples span four intervals, so a
						// 4 s span gives 1.0.
						float perTimeSecond = (1.0f * passedSeconds / (queueWorkoutItem.size() - 1));

						// Deltas are summed over all five samples and scaled to a minute. For
						// example, deltas totalling 20 over a 4 s span give 60*20/(5*1.0) = 240
						// per minute.
						speed = (int) (60 * totalSteps / (queueWorkoutItem
								.size() * perTimeSecond));

						Log.e("start workout", String.format("delta steps: [%1$03d], passed second: [%2$02d], per times second: [%3$f]", totalSteps, passedSeconds, perTimeSecond));
						
						String speedText = "";
						switch (sport_mode) {
						case 1: // 跳绳
						case 2: // 跳跃仰卧起坐	
						case 3: // 仰卧起坐
							speedText = "" + speed;
							break;
						case 4: // 跑步
						case 5: // 游泳
						{
							// speed*60 is the count per hour; calcDistance turns it into a value
							// that is divided by 1000 and shown with two decimals, so 2500 shows
							// as "2.50". Both unit branches format the same way, and a setting
							// that is neither 0 nor 1 leaves the text empty.
							int distance = calcDistance(speed * 60);
							DecimalFormat df = new DecimalFormat(",###");
							String strDisUnit = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0");
							switch(Integer.valueOf(strDisUnit)) {
								case 0: // 千米
								{
									df.applyPattern(",##0.00");
									String TotalDistanceString = df.format(distance / 1000.0);
									speedText = TotalDistanceString;
								}
								break;
								case 1: // 英里
								{
									df.applyPattern(",##0.00");
									String TotalDistanceString = df.format(distance / 1000.0);	
									speedText = TotalDistanceString;
								}
								break;							
							}
						}
						break;
						default:
							break;
						}
						tvSportSpeed.setText(speedText);
						// Dropping the oldest sample leaves four, so each later tick refills the
						// window to five and the rate updates every second.
						queueWorkoutItem.poll();
					}

					// Stored after the window update so the next tick measures only new counts.
					lastCount = steps;
					
					// The animation plays only while the latest rate is above zero.
					if (speed > 0)
						animationDrawable.start();
					else 
						animationDrawable.stop();
				}
			}
			else if (msg.what == 2) {
				// The receiver boxed the count as an Integer, and this cast unboxes it.
				stepsCur = (int) msg.obj;
				// The first report after a start resets the baselines and shows the raw value, but
				// leaves steps at its reset value of 0, so ticks see no delta until the next
				// report.
				if (firstStepCount) {
					firstStepCount = false;
					stpesstart = 0;
					lastCount = 0;
					switch (sport_mode) {
					case 1: // 跳绳
					case 2: // 跳跃仰卧起坐	
					case 3: // 仰卧起坐
						tvSportCount.setText(String.valueOf(stepsCur));
					break;
					case 4: // 跑步
					case 5: // 游泳
					{
						int distance = calcDistance(stepsCur);
						DecimalFormat df = new DecimalFormat(",###");
						String countText = "";
						String strDisUnit = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0");
						switch(Integer.valueOf(strDisUnit)) {
							case 0: // 千米
							{
								String distanceUnitKM = getResources().getString(R.string.distance_unit_km);
								df.applyPattern(",##0.00");
								String TotalDistanceString = df.format(distance / 1000.0);
								countText = TotalDistanceString;
							}
							break;
							case 1: // 英里
							{
								String distanceUnitMile = getResources().getString(R.string.distance_unit_mile);
								df.applyPattern(",##0.00");
								String TotalDistanceString = df.format(distance / 1000.0);	
								countText = TotalDistanceString;
							}
							break;							
						}
						tvSportCount.setText(countText);
					}
					break;
					default:
						break;
					}
				}
				else {
					// With stpesstart at 0 this is the band's reported cumulative count, which the
					// next tick compares with lastCount.
					steps = stepsCur + stpesstart;
					Log.i("ble ", " 读取steps=" + steps);
					DecimalFormat df = new DecimalFormat(",###");
					switch (sport_mode) {
					case 1: // 跳绳
					case 2: // 跳跃仰卧起坐	
					case 3: // 仰卧起坐
						tvSportCount.setText(String.valueOf(steps));
					break;
					case 4: // 跑步
					case 5: // 游泳
					{
						int distance = calcDistance(steps);
						String countText = "";
						String strDisUnit = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0");
						switch(Integer.valueOf(strDisUnit)) {
							case 0: // 千米
							{
								String distanceUnitKM = getResources().getString(R.string.distance_unit_km);
								df.applyPattern(",##0.00");
								String TotalDistanceString = df.format(distance / 1000.0);
								countText = TotalDistanceString;
							}
							break;
							case 1: // 英里
							{
								String distanceUnitMile = getResources().getString(R.string.distance_unit_mile);
								df.applyPattern(",##0.00");
								String TotalDistanceString = df.format(distance / 1000.0);	
								countText = TotalDistanceString;
							}
							break;							
						}
						tvSportCount.setText(countText);
					}
					break;
					default:
						break;
					}				
				}
			}
		}
	};

	/**
	 * Its first run happens on calcDataThread's background thread: it queues a tick and schedules
	 * the thread object itself. Every later run comes from that posted Runnable on the main
	 * thread, which gives a one-second loop that ends only when its callbacks are removed.
	 */
	Runnable scaningBand = new Runnable() {
		public void run() {
			Message msg = new Message();
			msg.what = 1;
			calcDataHandler.sendMessage(msg);

			calcDataHandler.postDelayed(calcDataThread, 1000);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// While a workout is running, the method returns without calling super, so the default
			// back handling is skipped and the confirmation dialog decides.
			if (checkState()) return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 检测当前是否还在运动，先停止运动再返回
	 */
	private boolean checkState() {
		// Asks for confirmation only while running; OK saves the session, requests a stop and
		// closes the screen right away without waiting for the stop broadcast.
		if (bStart) { 
			AlertDialog.Builder dialog = new AlertDialog.Builder(SportActivity.this)
			.setTitle(R.string.app_info)
			.setMessage(getResources().getString(R.string.action_switch_sport_mode_exit_prompt))
			.setPositiveButton(R.string.action_ok,
					new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) {
					switch (sport_mode) {
					case 1: // 跳绳
					case 2: // 跳跃仰卧起坐	
					case 3: // 仰卧起坐
						// Modes 1 to 3 are saved here with a speed of 0, unlike the play-button
						// path, which stores the current speed.
						saveSportHistory(count, 0, steps, 0, 0, 1);
						break;
					case 4: // 跑步
					case 5: // 游泳
					{
						int distance = calcDistance(steps);
						saveSportHistory(count, distance, steps, 0, speed, 1);
					}
					break;
					default:
						break;
					}	
					startExcercise(sport_mode, false);
					finish();
				}
			})
			.setNegativeButton(R.string.action_cancel, null);
			dialog.show();
		}		
		// The result tells callers to abort their own exit, because the dialog handles it.
		return bStart;
	}

	/**
	 * Writes one history row tagged with the sport_mode field, the current user id and the band
	 * address. A single Date supplies both the formatted time and the millisecond key, so the two
	 * always match.
	 */
	protected void saveSportHistory(final long count, final int distance, final int steps, final int heat, final int speed, final int status) {
		//保存到历史数据库
		String curUserId = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
		BleDeviceItem curBle = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
		// An address that is null is stored as an empty string.
		String curBleMac = curBle.getBleDeviceAddress() != null ? curBle.getBleDeviceAddress() : "";

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date currentTime = new Date();
		final String strDateTime = simpleDateFormat.format(currentTime);
		final String strTimeUtmmillis = String.valueOf(currentTime.getTime());

		IBraceletplusSQLiteHelper.insertRunningHistoryKeyinfo(iBraceletplusHelper, strTimeUtmmillis, strDateTime, sport_mode, 
				count, distance, steps, heat, speed, status, 
				curBleMac, curUserId);
	}	

	private void init() {
		LinearLayout llBack = (LinearLayout) findViewById(R.id.llBack);
		llBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkState()) return;
				finish();
			}
		});

		tvSportCount = (TextView) findViewById(R.id.tvSportCount);
		ivSportMode = (ImageView) findViewById(R.id.ivSportMode);

		tvSportSpeed = (TextView) findViewById(R.id.tvSportSpeed);

		times = (TextView) findViewById(R.id.start_walk_times);
		tvSportType = (TextView) findViewById(R.id.tvSportType);
		tvSportBenefit = (TextView) findViewById(R.id.tvSportBenefit);
		tvSportMoves = (TextView) findViewById(R.id.tvSportMoves);
		tvSportCountTitle = (TextView) findViewById(R.id.tvSportCountTitle);
		tvSportSpeedTitle = (TextView) findViewById(R.id.tvSportSpeedTitle);

		switch (sport_mode) {
		case 1: // 跳绳
		{
			// The drawable set here is later cast to AnimationDrawable, so every mode's resource
			// must be an animation list.
			ivSportMode.setImageResource(R.anim.anim_jumprope);
			tvSportType.setText(R.string.sport_mode_jumping_rope);
			tvSportBenefit.setText(R.string.sport_mode_jumping_rope_benefit);
			tvSportMoves.setText(R.string.sport_mode_jumping_rope_moves);

			tvSportCountTitle.setText(R.string.sport_total_data_count);
			tvSportSpeedTitle.setText(R.string.sport_speed_data_minute);
		}
		break;
		case 2: // 跳跃仰卧起坐	
		{ 
			ivSportMode.setImageResource(R.anim.anim_jumpjack);

			tvSportType.setText(R.string.sport_mode_jumping_jack);
			tvSportBenefit.setText(R.string.sport_mode_jumping_jack_benefit);
			tvSportMoves.setText(R.string.sport_mode_jumping_jack_moves);

			tvSportCountTitle.setText(R.string.sport_total_data_count);
			tvSportSpeedTitle.setText(R.string.sport_speed_data_minute);
		}
		break;
		case 3: // 仰卧起坐
		{ 
			ivSportMode.setImageResource(R.anim.anim_situp);

			tvSportType.setText(R.string.sport_mode_sit_up);
			tvSportBenefit.setText(R.string.sport_mode_sit_up_benefit);
			tvSportMoves.setText(R.string.sport_mode_sit_up_moves);
			tvSportCountTitle.setText(R.string.sport_total_data_count);
			tvSportSpeedTitle.setText(R.string.sport_speed_data_minute);
		}
		break;
		case 4: // 跑步
		{ 
			ivSportMode.setImageResource(R.anim.anim_treadmill);

			tvSportType.setText(R.string.sport_mode_treadmill);
			tvSportBenefit.setText(R.string.sport_mode_treadmill_benefit);
			tvSportMoves.setText(R.string.sport_mode_treadmill_moves);
			
			String distanceUnit = "";
			// The distance-unit setting defaults to "0" (km), and "1" means miles; any other
			// number leaves the unit text empty, and a non-numeric value makes Integer.valueOf
			// throw.
			String strDisUnit = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0");
			switch(Integer.valueOf(strDisUnit)) {
				case 0: // 千米
					distanceUnit = getResources().getString(R.string.distance_unit_km);
				break;
				case 1: // 英里
					distanceUnit = getResources().getString(R.string.distance_unit_mile);
				break;							
			}
									
			// Builds a title such as "Distance(km)" from the label and the unit.
			String strDistanceTitle = String.format("%1$s(%2$s)", getResources().getString(R.string.premier_daily_running_distance), distanceUnit);;
			
			tvSportCountTitle.setText(strDistanceTitle);
			tvSportSpeedTitle.setText(String.format(getResources().getString(R.string.sport_speed_data_hour), distanceUnit));
			
			// Distance modes start from a two-decimal zero so they match the format the handler
			// writes later.
			tvSportCount.setText("0.00");
			tvSportSpeed.setText("0.00");
		}
		break;
		case 5: // 游泳
		{ 
			ivSportMode.setImageResource(R.anim.anim_swimming);

			tvSportType.setText(R.string.sport_mode_swimming);
			tvSportBenefit.setText(R.string.sport_mode_swimming_benefit);
			tvSportMoves.setText(R.string.sport_mode_swimming_moves);	
			
			String distanceUnit = "";
			String strDisUnit = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0");
			switch(Integer.valueOf(strDisUnit)) {
				case 0: // 千米
					distanceUnit = getResources().getString(R.string.distance_unit_km);
				break;
				case 1: // 英里
					distanceUnit = getResources().getString(R.string.distance_unit_mile);
				break;							
			}
									
			String strDistanceTitle = String.format("%1$s(%2$s)", getResources().getString(R.string.premier_daily_running_distance), distanceUnit);;
			
			tvSportCountTitle.setText(strDistanceTitle);
			tvSportSpeedTitle.setText(String.format(getResources().getString(R.string.sport_speed_data_hour), distanceUnit));

			tvSportCount.setText("0.00");
			tvSportSpeed.setText("0.00");

		}	
		break;
		default:
			break;
		}

		// The animation is stopped here, so it plays only after a confirmed start.
		animationDrawable = (AnimationDrawable) ivSportMode.getDrawable();
		animationDrawable.stop();

		calcDataHandler.post(calcDataThread);
		 
		tvSportPlay = (TextView) findViewById(R.id.tvSportPlay);
		tvSportPlay.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				// Saves the session, then only requests the stop; bStart stays true and the tick
				// keeps running until the success broadcast arrives.
				if (bStart) {
					int distance = 0;
					switch (sport_mode) {
					case 1: // 跳绳
					case 2: // 跳跃仰卧起坐	
					case 3: // 仰卧起坐
						saveSportHistory(count, 0, steps, 0, speed, 1);
						break;
					case 4: // 跑步
					case 5: // 游泳
					{
						distance = calcDistance(steps);
						saveSportHistory(count, distance, steps, 0, speed, 1);
					}
					break;
					default:
						break;
					}	
					startExcercise(sport_mode, false);
				}
				else {
					//重置数据
					speed = 0;
					steps = 0;
					count = 0;
					firstStepCount = true;
					stpesstart = steps;
					queueWorkoutItem.clear();

					times.setText(DateUtil.getTime(Long.valueOf(count)));
					switch (sport_mode) {
					case 1: // 跳绳
					case 2: // 跳跃仰卧起坐	
					case 3: // 仰卧起坐
					{
						tvSportSpeed.setText("" + speed);						
						tvSportCount.setText("" + count);
					}
					break;
					case 4: // 跑步
					case 5: // 游泳
					{
						DecimalFormat df = new DecimalFormat(",##0.00");
						// Distance modes format the zeroed values with the pattern ",##0.00", so 0
						// shows as "0.00".
						tvSportSpeed.setText(df.format(speed));						
						tvSportCount.setText(df.format(count));						
					}
					break;
					default:
						break;
					}

					startExcercise(sport_mode, true);
				}
			}
		});

		// Covers the three broadcasts receiver handles: start/stop success, start/stop failure and
		// count updates.
		IntentFilter filter = new IntentFilter();
		filter.addAction("smartwristband2.ACTION_NOTIFY_SWITCH_SPORT_MODE_SUCCESS");
		filter.addAction("smartwristband2.ACTION_NOTIFY_SWITCH_SPORT_MODE_ERROR");
		filter.addAction("smartwristband2.ACTION_NOTIFY_SPORT_DATA");
		registerReceiver(receiver, filter);
	}

	/**
	 * Sends the start (1) or stop (0) request for the mode and blocks the screen with a loading
	 * dialog until receiver gets success or error.
	 */
	protected void startExcercise(int sportMode, boolean start) {
		MainActivity.startSport(getActivity(), sportMode, start ? 1 : 0); 
		operatingDialog = new LoadingDialog(SportActivity.this); 
		operatingDialog.setTips(getResources().getString(R.string.action_switch_sport_mode_prepaire));
		// Touching outside does not close the dialog, so another start or stop cannot be requested
		// while one is pending.
		operatingDialog.setCanceledOnTouchOutside(false);
		operatingDialog.show();
	}
		
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("smartwristband2.ACTION_NOTIFY_SWITCH_SPORT_MODE_SUCCESS")) {
				// The success or error broadcast is acted on only after this screen has created
				// operatingDialog.
				if (operatingDialog != null) {
					operatingDialog.hide();
					operatingDialog.dismiss();
					// The workout was running, so this success means it stopped: the tick loop
					// ends and the button switches back to start.
					if (bStart) {
						if (calcDataThread != null) {
							calcDataThread.interrupt();
							calcDataThread = null;							
						}
						// Passing null drops every pending callback and message, including the
						// reposted thread and any undelivered tick or count.
						calcDataHandler.removeCallbacksAndMessages(null);
						
						tvSportPlay.setBackgroundResource(R.drawable.sport_start);
						tvSportPlay.setText(R.string.sport_start);
						animationDrawable.stop();
					}
					else {
						// A new loop is created only when none exists, so a repeated success does
						// not start a second one-second tick.
						if (calcDataThread == null) {
							calcDataThread = new Thread(scaningBand);
							calcDataThread.start();			
						}
						tvSportPlay.setBackgroundResource(R.drawable.sport_stop);
						tvSportPlay.setText(R.string.sport_stop);
						animationDrawable.start();
					}
					// Flipped last, so each branch reads the state from before the switch.
					bStart = !bStart;
				}
			}
			else if (action.equals("smartwristband2.ACTION_NOTIFY_SWITCH_SPORT_MODE_ERROR")) {
				if (operatingDialog != null) {
					operatingDialog.hide();
					operatingDialog.dismiss();
					AlertDialog.Builder dialog = new AlertDialog.Builder(SportActivity.this)
					.setTitle(R.string.app_info)
					.setMessage(getResources().getString(R.string.action_switch_sport_mode_error))
					.setPositiveButton(R.string.action_ok,
							new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int which) {
							tvSportPlay.setBackgroundResource(R.drawable.sport_stop);
							// OK on the error dialog retries the request in the direction that
							// failed.
							startExcercise(sport_mode, !bStart);
						}
					});
					dialog.show();
				}
			}
			else if (action.equals("smartwristband2.ACTION_NOTIFY_SPORT_DATA")) {
				// The count extra defaults to 0 when the broadcast omits it.
				int currentMode = intent.getIntExtra("sportMode", 0);
				int steps = intent.getIntExtra("sportCount", 0);

				Message msg = Message.obtain();
				msg.obj = steps;
				msg.what = 2;
				// Routed through the handler so that count updates and ticks are processed in
				// order on the same thread.
				calcDataHandler.sendMessage(msg);
				
			}
		}
	};
}
