/*
 * Runs one workout session for five sport modes. It asks the band to start or stop a mode, waits
 * for a success or error broadcast, and shows live totals and rates in the meantime. Start and
 * stop requests go through startExcercise, which shows a loading dialog. bStart flips only when
 * the success broadcast arrives, and that broadcast also starts or cancels a one-second tick loop.
 * Band counts and ticks both arrive as messages on calcDataHandler, which owns the shared steps,
 * lastCount and speed fields and a five-sample window. Stopping, by the play button or by
 * confirming exit, saves a history row before the stop request goes out.
 */
package com.lanratra.ibraceletplus.smartwristband2.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband2.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband2.bean.SportAttr;
import com.lanratra.ibraceletplus.smartwristband2.bean.WorkoutItem;
import com.lanratra.ibraceletplus.smartwristband2.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband2.util.DateUtil;
import com.lanratra.ibraceletplus.smartwristband2.widget.LoadingDialog;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

public class SportOtherActivity extends BleFragmentActivity {
	private String TAG = getClass().getSimpleName();
	/**
	 * True only after the band has confirmed a start. It is flipped solely in the success branch
	 * of the receiver, so it reflects the confirmed state, not the requested one.
	 */
	private boolean bStart = false;
	/**
	 * Elapsed seconds: one tick adds one. It is saved as the duration and reset to 0 on each
	 * start.
	 */
	private long count = 0;
	/**
	 * Comes from the "index" extra and is used only to pick the icon from SportAttr.iaOtherWhite.
	 * It must be a valid index into that array.
	 */
	private int mode = 0;

	private TextView tvSportCount;
	private ImageView ivSportMode;
	private TextView tvSportSpeed;
	private TextView times;
	private TextView tvSportType;
	private TextView tvSportBenefit;
	private TextView tvSportMoves;
	private TextView tvSportCountTitle;
	private TextView tvSportSpeedTitle;

	private ImageView tvSportPlay;
	private LoadingDialog operatingDialog;
	/**
	 * Comes from the "mode" extra (default 1). Modes 1 to 3 show a count and a per-minute rate;
	 * modes 4 and 5 show a distance and a per-hour rate.
	 */
	private int sport_mode;

	private AnimationDrawable animationDrawable;
	private double dCurBatteryProgress;

	private boolean flag = true;
	/**
	 * Offset added to the band's reported count to form steps. Every shown path sets it to 0.
	 */
	private int stpesstart = 0;
	/**
	 * True from each start until the first count broadcast of that session arrives.
	 */
	private boolean firstStepCount = true;

	/**
	 * Sliding window of per-second samples, one WorkoutItem per tick holding that second's count
	 * delta. It is cleared on start.
	 */
	private Queue<WorkoutItem> queueWorkoutItem = new LinkedList<WorkoutItem>();
	/**
	 * steps is the latest session total and lastCount is steps at the previous tick. speed is the
	 * per-minute rate derived from the window.
	 */
	protected int steps;
	protected int lastCount = 0;
	protected int speed = 0;

	/**
	 * A Thread built around scaningBand. It is also posted to calcDataHandler as a plain Runnable,
	 * and Thread.run then delegates to scaningBand. Null means no tick loop is running.
	 */
	private Thread calcDataThread;
	@SuppressLint("HandlerLeak")
	private Handler calcDataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				if (!flag) {
					return;
				}
				// 显示运动时的计时，用于计算运动时间
				count++;
				times.setText(DateUtil.getTime(count));

				// Counts since the last tick. After a start, steps is 0 while lastCount may still
				// hold the old total, so the first delta can be negative and is clamped to 0.
				int iStepsDelta = steps - lastCount;
				iStepsDelta = iStepsDelta < 0 ? 0 : iStepsDelta;

				WorkoutItem item = new WorkoutItem();
				item.setCount(iStepsDelta);
				item.setTimestamp(System.currentTimeMillis());
				queueWorkoutItem.offer(item);

				Log.i("start workout", String.format("cur delta steps: [%1$03d]",
						iStepsDelta));

				// The rate is computed only once five samples exist, so the speed view stays
				// unchanged for the first four ticks of a session.
				if (queueWorkoutItem.size() >= 5) {
					int delta = 0;
					for (WorkoutItem workoutItem : queueWorkoutItem) {
						Log.w("start workout",
								"Quene item value: "
										+ String.valueOf(workoutItem.getCount()));
						delta += workoutItem.getCount();
					}

					Object[] objArray = queueWorkoutItem.toArray();
					// Integer division truncates the span to whole seconds. For example, 4000 ms
					// between the first and last sample gives 4, and 3999 ms gives 3.
					long diff_seconds = (((WorkoutItem) objArray[queueWorkoutItem.size() - 1]).getTimestamp() - ((WorkoutItem) objArray[0])
							.getTimestamp()) / 1000;
					// Average gap between samples: five samples have four gaps, so a 4 s span
					// gives 1.0.
					float per_diff_second = diff_seconds * 1.0f
							/ (queueWorkoutItem.size() - 1);

					// Counts per minute. Example: deltas 2,3,2,1,2 give delta 10, and with
					// per_diff_second 1.0 this is 10*60/(5*1.0) = 120.
					speed = ((int) (delta * 60 / (queueWorkoutItem.size() * per_diff_second)));

					Log.e("start workout",
							String.format(
									"delta steps: [%1$03d], passed second: [%2$02d], per times second: [%3$f]",
									delta, diff_seconds, per_diff_second));

					String strSpeedType = "";

					switch (sport_mode) {
					case 1:
					case 2:
					case 3:
						strSpeedType = speed+"";
						break;
					case 4:
					case 5:
						// speed is counts per minute, so speed * 60 is the count for an hour at
						// this rate. This matches the per-hour speed title set in init.
						int distance = calcDistance(speed * 60);
						DecimalFormat df = new DecimalFormat(",###");
						String strDistanceUnit = IBraceletplusSQLiteHelper
								.getRunningData(iBraceletplusHelper,
										"DistanceUnit", "0");
						// Both unit settings format the value divided by 1000 with two decimals.
						// Any other stored value leaves the text empty.
						switch (Integer.valueOf(strDistanceUnit)) {
						// km
						case 0:
							df.applyPattern(",##0.00");
							strSpeedType = df.format(distance / 1000.0);
							break;

						// mi
						case 1:
							df.applyPattern(",##0.00");
							strSpeedType = df.format(distance / 1000.0);
							break;
						}
						break;
					}

					tvSportSpeed.setText(strSpeedType);
					// Drops the oldest sample, so the window slides: it holds four items until the
					// next tick adds a fifth.
					queueWorkoutItem.poll();
				}

				// Stores the total at this tick so the next tick's delta covers only new counts.
				lastCount = steps;
			} else if (msg.what == 2) {
				// This local count is the band's reported total and shadows the field count, which
				// holds elapsed seconds.
				int count = (Integer) msg.obj;

				// The first broadcast after a start only resets the offsets and shows the raw
				// value. steps is not updated here, so it keeps its reset value until the next
				// broadcast.
				if (firstStepCount) {
					firstStepCount = false;
					stpesstart = 0;
					lastCount = 0;
					switch (sport_mode) {
					case 1: // 跳绳
					case 2: // 开合跳
					case 3: // 仰卧起坐
						tvSportCount.setText(String.valueOf(count));
						break;
					case 4: // 跑步机
					case 5: // 游泳
						int distance = calcDistance(count);
						DecimalFormat df = new DecimalFormat(",###");
						String strDistanceUnit = IBraceletplusSQLiteHelper
								.getRunningData(iBraceletplusHelper,
										"DistanceUnit", "0");
						String strDistanceUnitText = "";

						switch (Integer.valueOf(strDistanceUnit)) {
						// km
						case 0:
							strDistanceUnitText = getResources().getString(
									R.string.distance_unit_km);

							df.applyPattern(",##0.00");
							strDistanceUnitText = df.format(distance / 1000.0);
							break;

						// mi
						case 1:
							strDistanceUnitText = getResources().getString(
									R.string.distance_unit_mile);

							df.applyPattern(",##0.00");
							strDistanceUnitText = df.format(distance / 1000.0);
							break;
						}

						tvSportCount.setText(strDistanceUnitText);
					}

				} else {
					// From the second broadcast on, steps becomes the band total plus the offset,
					// and the next tick turns the change into a delta.
					steps = (count + stpesstart);

					Log.i("ble ", " 读取steps="+steps);
					String strDistanceUnitText = "";
					String strDistanceUnit = "0";
					String km_mi = "km";
					int distance = 0;
					DecimalFormat df = new DecimalFormat(",###");
					switch (sport_mode) {
					case 1: // 跳绳
					case 2: // 开合跳
					case 3: // 仰卧起坐
						tvSportCount.setText(String.valueOf(steps));
						break;
					case 4: // 跑步机
					case 5: // 游泳
						distance = calcDistance(steps);

						strDistanceUnit = IBraceletplusSQLiteHelper
								.getRunningData(iBraceletplusHelper,
										"DistanceUnit", "0");
						switch (Integer.valueOf(strDistanceUnit)) {
						case 0:
							km_mi = getResources().getString(
									R.string.distance_unit_km);

							df.applyPattern(",##0.00");
							strDistanceUnitText = df.format(distance / 1000.0);
							break;
						case 1:
							km_mi = getResources().getString(
									R.string.distance_unit_mile);

							df.applyPattern(",##0.00");
							strDistanceUnitText = df.format(distance / 1000.0);
							break;
						}
						tvSportCount.setText(strDistanceUnitText);
						break;

					default:
						break;
					}
				}
			}

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		bStopService = false;
		// sport_mode drives every later branch. An unexpected value matches no case, which leaves
		// the mode-specific labels unset.
		sport_mode = getIntent().getIntExtra("mode", 1);
		mode = getIntent().getIntExtra("index", 0);
		setContentView(R.layout.activity_sport_other);
		init();
	}

	@Override
	protected void onDestroy() {
		// Cancels pending tick posts before the reference is cleared, since removeCallbacks
		// matches by the Runnable object.
		calcDataHandler.removeCallbacks(calcDataThread);
		if (calcDataThread != null) {
			calcDataThread.interrupt();
			calcDataThread = null;
		}
		// Pairs with registerReceiver at the end of init.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// While a session runs, checkState shows the confirm dialog and the key never reaches
			// super, so the activity stays open until the user confirms.
			if (!checkState()) {
				return super.onKeyDown(keyCode, event);
			}
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns bStart so callers finish the activity directly only when no session runs. When one
	 * runs, the OK button saves history, requests a stop and finishes.
	 */
	private boolean checkState() {
		if (bStart) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.app_info)
					.setMessage(
							getResources().getString(
									R.string.action_switch_sport_mode_exit_prompt))
					.setPositiveButton(R.string.action_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									switch (sport_mode) {
									case 1:
									case 2:
									case 3:
										// Modes 1 to 3 record no distance and, on this path, a
										// speed of 0.
										saveSportHistory(count, 0, steps, 0,0,1);
										break;
									case 4:
									case 5:
										int distance = calcDistance(steps);
										saveSportHistory(count, distance,
												steps, 0, speed,1);
										break;
									}

									startExcercise(
											sport_mode,
											false);
									finish();
								}
							}).setNegativeButton(R.string.action_cancel, null).show();
		}
		return bStart;
	}

	/**
	 * Stamps the row with the current time, both as a millisecond string and as a formatted date.
	 * It ties the row to the stored user id and band address, and an address of null is stored as
	 * an empty string.
	 */
	protected void saveSportHistory(long duration, int distance, int steps,
			int calories, int speed, int state) {
		String userid = IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "userid", "");
		BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper
				.getBleDeviceInfo(iBraceletplusHelper);
		String mac = bleDeviceItem.getBleDeviceAddress() != null ? bleDeviceItem
				.getBleDeviceAddress() : "";
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());
		String earlydate = (formatter.format(curDate));
		String timestamp = String.valueOf(curDate.getTime());
		IBraceletplusSQLiteHelper.insertRunningHistoryKeyinfo(iBraceletplusHelper, timestamp,
				earlydate, sport_mode, duration, distance, steps, calories,
				speed, state, mac, userid);
	}

	/**
	 * Sends one tick, then reposts calcDataThread after 1000 ms. Because the posted Runnable
	 * delegates back here, this repeats every second on the handler's thread until the callbacks
	 * are removed. Its first run happens on the started Thread.
	 */
	Runnable scaningBand = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1;
			calcDataHandler.sendMessage(msg);
			calcDataHandler.postDelayed(calcDataThread, 1000);
		}
	};

	private void init() {

		((LinearLayout) findViewById(R.id.llBack))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!checkState()) {
							finish();
						}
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

		// Throws if the index extra is outside the bounds of the icon array.
		ivSportMode.setImageResource(SportAttr.iaOtherWhite[mode]);

		String strText = "";
		switch (sport_mode) {
		case 1:
			tvSportType.setText(R.string.sport_mode_jumping_rope);
			tvSportBenefit
					.setText(R.string.sport_mode_jumping_rope_benefit);
			tvSportMoves.setText(R.string.sport_mode_jumping_rope_moves);
			tvSportCountTitle.setText(R.string.sport_total_data_count);
			tvSportSpeedTitle.setText(R.string.sport_speed_data_minute);
			break;
		case 2:
			tvSportType.setText(R.string.sport_mode_jumping_jack);
			tvSportBenefit
					.setText(R.string.sport_mode_jumping_jack_benefit);
			tvSportMoves.setText(R.string.sport_mode_jumping_jack_moves);
			tvSportCountTitle.setText(R.string.sport_total_data_count);
			tvSportSpeedTitle.setText(R.string.sport_speed_data_minute);
			break;
		case 3:
			tvSportType.setText(R.string.sport_mode_sit_up);
			tvSportBenefit.setText(R.string.sport_mode_sit_up_benefit);
			tvSportMoves.setText(R.string.sport_mode_sit_up_moves);
			tvSportCountTitle.setText(R.string.sport_total_data_count);
			tvSportSpeedTitle.setText(R.string.sport_speed_data_minute);
			break;
		case 4:
			tvSportType.setText(R.string.sport_mode_treadmill);
			tvSportBenefit
					.setText(R.string.sport_mode_treadmill_benefit);
			tvSportMoves.setText(R.string.sport_mode_treadmill_moves);

			String strDistanceUnit = IBraceletplusSQLiteHelper
					.getRunningData(iBraceletplusHelper, "DistanceUnit", "0");
			// The stored unit is 0 for km and 1 for mile. Any other value leaves strText empty.
			switch (Integer.valueOf(strDistanceUnit)) {
			// km
			case 0:
				strText = getResources().getString(R.string.distance_unit_km);
				break;

			// mi
			case 1:
				strText = getResources()
						.getString(R.string.distance_unit_mile);
				break;
			}

			// The count title reads as the distance label followed by the unit in parentheses. The
			// speed title uses the unit as the argument of a format string resource.
			tvSportCountTitle.setText(String.format(
					"%1$s(%2$s)",
					getResources().getString(
							R.string.premier_daily_running_distance), strText));
			tvSportSpeedTitle.setText(String.format(
					getResources().getString(R.string.sport_speed_data_hour),
					strText));

			tvSportCount.setText("0.00");
			tvSportSpeed.setText("0.00");
			break;
		case 5:
			tvSportType.setText(R.string.sport_mode_swimming);
			tvSportBenefit.setText(R.string.sport_mode_swimming_benefit);
			tvSportMoves.setText(R.string.sport_mode_swimming_moves);

			strDistanceUnit = IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "DistanceUnit", "0");
			switch (Integer.valueOf(strDistanceUnit)) {
			// km
			case 0:
				strText = getResources().getString(R.string.distance_unit_km);
				break;

			// mi
			case 1:
				strText = getResources()
						.getString(R.string.distance_unit_mile);
				break;
			}

			tvSportCountTitle.setText(String.format(
					"%1$s(%2$s)",
					getResources().getString(
							R.string.premier_daily_running_distance), strText));
			tvSportSpeedTitle.setText(String.format(
					getResources().getString(R.string.sport_speed_data_hour),
					strText));

			tvSportCount.setText("0.00");
			tvSportSpeed.setText("0.00");
			break;
		}

		calcDataHandler.post(calcDataThread);

		tvSportPlay = (ImageView) findViewById(R.id.tvSportPlay);

		tvSportPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A running session is saved first, then a stop is requested. bStart and the icon
				// change only when the success broadcast arrives.
				if (bStart) {
					switch (sport_mode) {
					case 1:
					case 2:
					case 3:
						saveSportHistory(count, 0, steps, 0, speed,1);
						break;
					case 4:
					case 5:
						int distance = calcDistance(steps);
						saveSportHistory(count, distance, steps, 0, speed,1);
						break;
					}

					// 停止运动
					startExcercise(
							sport_mode, false);
				} else {
					speed = 0;
					steps = 0;
					count = 0;
					firstStepCount = true;
					// Runs after steps is zeroed, so the offset is 0.
					stpesstart = steps;
					queueWorkoutItem.clear();

					times.setText(DateUtil.getTime(count));
					switch (sport_mode) {
					case 1:
					case 2:
					case 3:
						tvSportSpeed.setText(String.valueOf(speed));
						tvSportCount.setText(String.valueOf(count));
						break;
					case 4:
					case 5:
						// Modes 4 and 5 show "0.00" so the reset matches their distance format.
						DecimalFormat df = new DecimalFormat(",##0.00");
						tvSportSpeed.setText(df.format(speed));
						tvSportCount.setText(df.format(count));
						break;
					}

					// 开始运动
					startExcercise(
							sport_mode, true);
				}
			}

		});

		IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction("smartwristband2.ACTION_NOTIFY_SWITCH_SPORT_MODE_SUCCESS");
		intentFilter
				.addAction("smartwristband2.ACTION_NOTIFY_SWITCH_SPORT_MODE_ERROR");
		intentFilter.addAction("smartwristband2.ACTION_NOTIFY_SPORT_DATA");
		registerReceiver(receiver, intentFilter);
	}

	/**
	 * Only sends the request and shows the loading dialog, which cannot be dismissed by an outside
	 * touch. The success or error broadcast closes the dialog and decides what happens next.
	 */
	protected void startExcercise(int sport_mode, boolean bExercise) {
		MainActivity.startSport(getActivity(), sport_mode, bExercise ? 1 : 0);
		operatingDialog = new LoadingDialog(this);
		operatingDialog.setTips(getResources().getString(
				R.string.action_switch_sport_mode_prepaire));
		operatingDialog.setCanceledOnTouchOutside(false);
		operatingDialog.show();
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action
					.equals("smartwristband2.ACTION_NOTIFY_SWITCH_SPORT_MODE_SUCCESS")) {
				// The dialog reference exists only after this activity has made a request, so a
				// success broadcast that arrives before any request is ignored.
				if (operatingDialog != null) {
					operatingDialog.hide();
					operatingDialog.dismiss();

					// bStart still holds the pre-request state here. True means the stop
					// succeeded: the tick loop is cancelled, and removeCallbacksAndMessages(null)
					// also drops queued tick and count messages.
					if (bStart) {
						if (calcDataThread != null) {
							calcDataThread.interrupt();
							calcDataThread = null;
						}
						calcDataHandler.removeCallbacksAndMessages(null);

						tvSportPlay
								.setImageResource(R.mipmap.btn_otsport_restart_nor);
					} else {
						// A start succeeded, so the tick loop begins unless one is already
						// running.
						if (calcDataThread == null) {
							calcDataThread = new Thread(scaningBand);
							calcDataThread.start();
						}
						tvSportPlay
								.setImageResource(R.mipmap.btn_otsport_end_nor);
					}
					// Flipped last, after the branch above has read the old value.
					bStart = !bStart;
				}
			} else if (action
					.equals("smartwristband2.ACTION_NOTIFY_SWITCH_SPORT_MODE_ERROR")) {
				if (operatingDialog != null) {
					operatingDialog.hide();
					operatingDialog.dismiss();

					// On error, confirming the dialog retries the switch in the direction that failed.
					new AlertDialog.Builder(SportOtherActivity.this)
							.setTitle(R.string.app_info)
							.setMessage(
									getResources()
											.getString(
													R.string.action_switch_sport_mode_error))
							.setPositiveButton(R.string.action_ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {

											tvSportPlay
													.setBackgroundResource(R.drawable.sport_stop);

											// bStart is unchanged after an error, so !bStart
											// repeats the request that failed.
											startExcercise(
													sport_mode,
													!bStart);
										}
									}).show();
				}
			} else if (action
					.equals("smartwristband2.ACTION_NOTIFY_SPORT_DATA")) {
				intent.getIntExtra("sportMode", 0);
				int sportCount = intent.getIntExtra("sportCount", 0);

				// Forwarding the count as a message puts it in the same handler queue as the
				// ticks, and a stop's removeCallbacksAndMessages can then discard it.
				Message msg = Message.obtain();
				msg.obj = sportCount;
				msg.what = 2;
				calcDataHandler.sendMessage(msg);
			}

		}
	};
}
