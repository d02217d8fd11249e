package com.lanratra.ibraceletplus.smartwristband2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lanratra.ibraceletplus.smartwristband2.bean.AlarmInfoItem;
import com.lanratra.ibraceletplus.smartwristband2.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband2.bean.EmergencyContact;
import com.lanratra.ibraceletplus.smartwristband2.bean.ReceiverHelper;
import com.lanratra.ibraceletplus.smartwristband2.util.MatchUtil;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The app's link to the band. A started service: screens send it a "cmd" extra (plus that command's
 * own extras) and get the outcome back as "smartwristband2.*" broadcasts. It scans, connects over GATT,
 * keeps the link state in running data "cur_ble_state" (0 disconnected, 1 connecting, 2 connected;
 * the broadcast-only codes 3 ready, 4 connect failed and 5 transfer failed are never stored), writes
 * the band's frames one at a time, and stores what the band reports through IBraceletplusSQLiteHelper.
 *
 * Protocol with the band. GATT service 0000fff0 holds a write characteristic fff2 (phone to band) and
 * a notify characteristic fff1 (band to phone, enabled through its 2902 descriptor). A frame is
 * [op][n][n payload bytes]; bytes after the payload are ignored (the app's own F3/F4 frames repeat
 * their value byte there). Numbers are big-endian; times are seconds since 1970.
 * Phone to band, each answered by a frame of the same op whose first payload byte is a status
 * (00 done, 01 refused, 02 stopped):
 *   F0 00                       device info; answer F0 0E 00 battery version(12 ASCII, e.g. JJT_S4A_V012)
 *   F1 07 year(2) mon day h m s set the clock
 *   F2 03 00 flags temp         temperature (BleFragmentActivity.updateTemp)
 *   F3 01 s s                   find band: 01 start signalling, A1 stop (ConnectDeviceNewActivity)
 *   F4 01 m m                   band mode bits: 80 sleeping, 40 vibrate, 20 ring (updateBandMode)
 *   F5 0E gender height weight stride birth-year(2) mon day goal-steps(3) goal-sleep-min(2) unit
 *   F6 06 alarm(1..4) on hour minute smart days(bit0 = Period_1 .. bit6 = Period_7)
 *   F7 07 screen-seconds dnd-on start-h start-m end-h end-m unit
 *   F8 06 type(1 heart, 2 blood pressure) on high(2) low(2)
 *   F9 02 sensor(1 heart, 2 blood pressure) on      then E3 readings while on
 *   FA 02 sport-mode on                              then E4 counts while on
 *   FB 08 gps-type status(0 end, 1 running, 2 pause) seconds(3) metres(3); then E4 heart while running
 *   FC 05 kind since(4)         history after "since": kind 0 records (E5), 1 sport sessions (E7);
 *                               answered when the transfer ends. FC 00 stops it: the band then answers
 *                               the running request with status 02 (FC 00 itself gets no answer).
 *   FD 10 on length period start(y2 m d) due(y2 m d) child-birthday(y2 m d) child-sex
 *   FE n kind part parts text   a message in parts of up to 14 bytes; the text is UTF-8 title 00 body.
 *                               kind 1 call ringing, 2 call answered, 3 call ended, 4 SMS, 5 app, 6 reminder
 *   FF 01 minutes               heart-rate auto measuring interval (0 off)
 * Band to phone, unasked:
 *   E0 03 steps(3)              today's steps so far
 *   E1 01 battery
 *   E2 01 key                   01 camera shutter, 02 SOS
 *   E3 05 sensor value(2) low(2)        heart: value = bpm; blood pressure: value/low = systolic/diastolic
 *   E4 04 mode count(2) heart
 *   E5 0A kind time(4) a(2) b(2) c     kind 0 steps (a = steps in that minute), 1 sleep (a = movement,
 *                               b = minutes of one-minute slots), 2 heart (a = bpm), 3 blood pressure
 *                               (a/b = systolic/diastolic), 4 band sport (c = sport_history type, a = count)
 *   E7 11 type(2) start(4) seconds(3) metres(3) steps(3) kcal(2)    one band sport session
 */
public class BluetoothLeService extends Service {
	private final static String TAG = BluetoothLeService.class.getSimpleName();

	public static final UUID UUID_BAND_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_BAND_WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_BAND_NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public static final int OP_INFO = 0xF0;
	public static final int OP_CLOCK = 0xF1;
	public static final int OP_TEMP = 0xF2;
	public static final int OP_FIND = 0xF3;
	public static final int OP_MODE = 0xF4;
	public static final int OP_PERSONAL = 0xF5;
	public static final int OP_ALARM = 0xF6;
	public static final int OP_PARAMS = 0xF7;
	public static final int OP_THRESHOLD = 0xF8;
	public static final int OP_SENSOR = 0xF9;
	public static final int OP_SPORT = 0xFA;
	public static final int OP_GPS = 0xFB;
	public static final int OP_HISTORY = 0xFC;
	public static final int OP_FEMALE = 0xFD;
	public static final int OP_MESSAGE = 0xFE;
	public static final int OP_HEART_INTERVAL = 0xFF;

	public static final int EV_STEPS = 0xE0;
	public static final int EV_BATTERY = 0xE1;
	public static final int EV_KEY = 0xE2;
	public static final int EV_SENSOR = 0xE3;
	public static final int EV_SPORT = 0xE4;
	public static final int EV_RECORD = 0xE5;
	public static final int EV_SESSION = 0xE7;

	public static final int STATUS_OK = 0;
	public static final int STATUS_REFUSED = 1;
	public static final int STATUS_STOPPED = 2;

	public static final int HISTORY_RECORDS = 0;
	public static final int HISTORY_SESSIONS = 1;

	public static final int RECORD_STEPS = 0;
	public static final int RECORD_SLEEP = 1;
	public static final int RECORD_HEART = 2;
	public static final int RECORD_BLOOD_PRESSURE = 3;
	public static final int RECORD_SPORT = 4;

	public static final int KEY_CAMERA = 1;
	public static final int KEY_SOS = 2;

	public static final int MESSAGE_CALL_RINGING = 1;
	public static final int MESSAGE_CALL_OFFHOOK = 2;
	public static final int MESSAGE_CALL_IDLE = 3;
	public static final int MESSAGE_SMS = 4;
	public static final int MESSAGE_APP = 5;
	public static final int MESSAGE_REMINDER = 6;

	// The dated reminders of alarm_info (the insertCalendarAlarmData rows) that notifyReminder sends.
	public static final int REMINDER_ALARM_TYPE = 4;

	/**
	 * Limit per awaited answer. During a history transfer every E5 or E7 frame restarts it, so
	 * only 8 s of silence ends a transfer.
	 */
	private static final long ANSWER_TIMEOUT = 8000;
	/**
	 * With no connected state within 20 s the attempt ends as linkLost(true): state 4, then a
	 * reconnect after 10 s.
	 */
	private static final long CONNECT_TIMEOUT = 20000;
	private static final long RECONNECT_DELAY = 10000;
	private static final long SCAN_PERIOD = 20000;

	// why a job ended without its answers
	private static final int FAIL_TIMEOUT = 3;
	/**
	 * These stay above the band's status bytes 0..2, so the one int onFail gets tells a band
	 * answer from a local failure.
	 */
	private static final int FAIL_LINK = 4;
	private static final int FAIL_NO_LINK = 5;

	/**
	 * A part frame is 5 + 14 = 19 bytes, within the 20 one write carries at the default ATT MTU.
	 * Eight parts cap a message at 112 bytes of text.
	 */
	private static final int MESSAGE_PART = 14;
	private static final int MESSAGE_PARTS = 8;

	private IBraceletplusSQLiteHelper iBraceletplusHelper;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private BluetoothGattCharacteristic mWriteCharacteristic;
	private String mBluetoothDeviceAddress;
	private boolean mReady;
	private boolean mUserDisconnected;
	private String mDeviceVersion = "";
	private boolean mScanning;
	private ScanCallback mScanCallback;

	/**
	 * Waiting jobs. mJob is the one on the air, and only its current frame waits for an answer.
	 */
	private final LinkedList<Job> mJobs = new LinkedList<Job>();
	private Job mJob;
	// "since" of the last records transfer; the sport sessions that follow it are read from there
	private long mLastSyncSince;
	// reminders from this time on have not been sent yet (at first: the minute the service started)
	private long mReminderFrom;

	/**
	 * A command for the band: its frames go out one after another, each once the band answered the
	 * one before. It ends with onDone after the last answer, or with onFail(status or FAIL_*).
	 */
	private class Job {
		final ArrayList<byte[]> frames = new ArrayList<byte[]>();
		/**
		 * Index of the frame now awaiting its answer. It moves on only on status 00, so after a
		 * failure it still points at the frame that failed.
		 */
		int next;

		Job add(byte[] frame) {
			frames.add(frame);
			return this;
		}

		void onDone() {
		}

		void onFail(int reason) {
		}
	}

	/** A job whose caller waits for one of two broadcasts. */
	private Job reply(final String success, final String error) {
		return new Job() {
			@Override
			void onDone() {
				broadcast(new Intent(success));
			}

			@Override
			void onFail(int reason) {
				broadcast(new Intent(error));
			}
		};
	}

	/** A history transfer: band records (synchistory) or band sport sessions (syncSportsHistory). */
	private class HistoryJob extends Job {
		final int kind;
		final long since;
		/**
		 * Fixed when the job is built, not when it runs; onDone stores it as the new last read.
		 */
		final long until = System.currentTimeMillis();
		long lastRecord;
		boolean bloodPressure;
		boolean canceling;

		HistoryJob(int kind, long since) {
			this.kind = kind;
			this.since = since;
		}

		void onRecord(byte[] f) {
			String uid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
			// E5 has its kind byte at 2 and the time at 3..6; E7 has a two-byte type at 2..3 and
			// the time at 4..7.
			long time = u32(f, kind == HISTORY_RECORDS ? 3 : 4);
			if (kind == HISTORY_RECORDS && (f[0] & 0xFF) == EV_RECORD) {
				storeRecord(f[2] & 0xFF, time, u16(f, 7), u16(f, 9), f[11] & 0xFF, uid);
			} else if (kind == HISTORY_SESSIONS && (f[0] & 0xFF) == EV_SESSION) {
				// E7 fields are seconds at 8..10, metres at 11..13, steps at 14..16 and kcal at
				// 17..18, so a session frame is 19 bytes.
				storeSession(u16(f, 2), time, u24(f, 8), u24(f, 11), u24(f, 14), u16(f, 17), uid);
			} else {
				return;
			}
			// Only band records move the progress shown on screen; sessions end with a single
			// finish broadcast.
			if (kind == HISTORY_RECORDS) {
				broadcastSyncTime(time * 1000);
			}
		}

		void storeRecord(int type, long time, int a, int b, int c, String uid) {
			// The address without colons is the device key the tables use.
			String macid = mBluetoothDeviceAddress.replaceAll(":", "");
			// Offset at the record's own moment, e.g. "+0800", so a record from before a
			// daylight-saving change keeps its offset.
			String timezone = new SimpleDateFormat("Z").format(new Date(time * 1000));
			switch (type) {
			case RECORD_STEPS:
				lastRecord = time * 1000;
				IBraceletplusSQLiteHelper.addSportHistoryData(iBraceletplusHelper, uid, macid, a, BleFragmentActivity.calcDistance(a),
						BleFragmentActivity.calcCalorie(a), 0, timezone, time, 0, 0, format(time * 1000));
				break;
			case RECORD_SLEEP:
				// one row per one-minute slot; maxsteps is the slot length in seconds
				for (int i = 0; i < b; i++) {
					long slot = time + i * 60;
					IBraceletplusSQLiteHelper.addSportHistoryData(iBraceletplusHelper, uid, macid, a, 0, 0, 0, timezone, slot, 12, 60,
							format(slot * 1000));
				}
				// With b = 30, rows go to time .. time + 1740 s and lastRecord is the last slot's
				// start. With b = 0 nothing is written and lastRecord falls one minute before
				// time.
				lastRecord = (time + (b - 1) * 60) * 1000;
				break;
			case RECORD_SPORT:
				lastRecord = time * 1000;
				IBraceletplusSQLiteHelper.addSportHistoryData(iBraceletplusHelper, uid, macid, a, BleFragmentActivity.calcDistance(a),
						BleFragmentActivity.calcCalorie(a), 0, timezone, time, c, 0, format(time * 1000));
				break;
			case RECORD_HEART:
				lastRecord = time * 1000;
				IBraceletplusSQLiteHelper.insertHealthDataHistoryInfoByDeviceUpload(iBraceletplusHelper, a, 0, time, 1, uid, macid);
				break;
			case RECORD_BLOOD_PRESSURE:
				lastRecord = time * 1000;
				IBraceletplusSQLiteHelper.insertHealthDataHistoryInfoByDeviceUpload(iBraceletplusHelper, a, b, time, 4, uid, macid);
				bloodPressure = true;
				break;
			}
		}

		void storeSession(int type, long start, int seconds, int metres, int steps, int kcal, String uid) {
			lastRecord = start * 1000;
			// Seconds per kilometre: 1800 s over 5000 m gives 360. The long product keeps a 24-bit
			// seconds value times 1000 from overflowing int. No metres gives 0.
			int pace = metres > 0 ? (int) (seconds * 1000L / metres) : 0;
			IBraceletplusSQLiteHelper.insertRunningHistoryKeyinfo(iBraceletplusHelper, String.valueOf(start * 1000), format(start * 1000), type,
					seconds, metres, steps, kcal, pace, 1, mBluetoothDeviceAddress, uid);
		}

		@Override
		void onDone() {
			// A sessions transfer leaves the last read alone. It reads from mLastSyncSince, which
			// the records sync sets.
			if (kind == HISTORY_SESSIONS) {
				broadcast(new Intent("smartwristband2.ACTION_NOTIFY_BLE_SYNC_SPORTS_HISTORY_FINISH"));
				return;
			}
			// the band sent what it had up to its own clock: the next sync reads on from there
			setLastRead(Math.max(until, lastRecord));
			broadcastSyncTime(until);
			if (bloodPressure) {
				broadcast(new Intent("smartwristband2.ACTION_NOTIFY_REFRESH_BLOODPRESSURE"));
			}
			broadcast(new Intent("smartwristband2.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH"));
		}

		@Override
		void onFail(int reason) {
			if (kind == HISTORY_SESSIONS) {
				broadcast(new Intent(reason == FAIL_TIMEOUT ? "smartwristband2.ACTION_NOTIFY_BLE_SYNC_SPORTS_HISTORY_TIMEOUT"
						: "smartwristband2.ACTION_NOTIFY_BLE_SYNC_SPORTS_HISTORY_ERROR"));
				return;
			}
			// what arrived is stored: the next sync reads on from the last record
			if (lastRecord > 0) {
				setLastRead(lastRecord);
			}
			// This is checked first: once cancel was asked, any ending, even a timeout, reports as
			// a cancel.
			if (canceling || reason == STATUS_STOPPED) {
				broadcast(new Intent("smartwristband2.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_CANCEL"));
			} else if (frames.get(next)[0] == (byte) OP_PERSONAL) {
				broadcast(new Intent("smartwristband2.ACTION_NOTIFY_BLE_SYNC_DATA_UPDATE_PERSONAL_ERROR"));
			} else if (reason == FAIL_NO_LINK) {
				broadcast(new Intent("smartwristband2.ACTION_NOTIFY_BLE_CONNECT_FALSE_ERROR"));
				broadcast(new Intent("smartwristband2.ACTION_NOTIFY_BLE_SYNC_DATA_ERROR"));
				broadcastState(4);
			} else {
				if (reason == FAIL_TIMEOUT) {
					broadcast(new Intent("smartwristband2.ACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT"));
				}
				broadcast(new Intent("smartwristband2.ACTION_NOTIFY_BLE_SYNC_DATA_ERROR"));
				broadcastState(5);
			}
		}

		void broadcastSyncTime(long time) {
			// Hours covered, rounded up: 90 minutes gives (5400000 + 3599999) / 3600000 = 2.
			long hours = (until - since + 3599999) / 3600000;
			Intent intent = new Intent("smartwristband2.ACTION_NOTIFY_BLE_SYNC_DATETIME");
			intent.putExtra("datetime", format(time));
			intent.putExtra("startdatetime", since);
			intent.putExtra("expiredhour", hours);
			broadcast(intent);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Same file name and version as BaseActivity's helper.
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "ibraceletplus.db", null, 5);
		mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

		IntentFilter filter = new IntentFilter();
		filter.addAction("smartwristband2.ACTION_NOTIFY_NLS");
		filter.addAction("smartwristband2.NEWCALL_BROADCAST");
		filter.addAction("smartwristband2.NEWSMS_BROADCAST");
		registerReceiver(phoneEventReceiver, filter);
		Calendar start = Calendar.getInstance();
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		mReminderFrom = start.getTimeInMillis();
		// the ACTION_REMINDER_CMD alarms run from one to the next: the first is set here
		checkReminder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart delivers a null intent, which carries no command.
		Bundle args = intent != null ? intent.getExtras() : null;
		if (args != null && args.getString("cmd") != null) {
			onCommand(args.getString("cmd"), args);
		}
		// kept running: the band link and the phone events outlive the screens
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// The receiver goes first so no phone event queues a message during teardown.
		// removeCallbacksAndMessages then drops pending timeouts, the reconnect and posted GATT
		// events before waiting jobs get FAIL_LINK.
		unregisterReceiver(phoneEventReceiver);
		scanLeDevice(false);
		closeGatt();
		mHandler.removeCallbacksAndMessages(null);
		linkDown();
		failAll(FAIL_LINK);
		broadcastState(BluetoothProfile.STATE_DISCONNECTED);
		super.onDestroy();
	}

	private void onCommand(String cmd, Bundle args) {
		Log.d(TAG, "cmd " + cmd);
		switch (cmd) {
		case "connect":
			connect(args.getString("address"));
			break;
		case "connect_test":
			BleDeviceItem item = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
			// Reconnects to the bound band only while no link is up or coming.
			if (item.getBleDeviceAddress() != null && mBluetoothGatt == null) {
				connect(item.getBleDeviceAddress());
			}
			break;
		case "disconnect":
			disconnect(args.getBoolean("userDisconnected"));
			break;
		case "finish":
			stopSelf();
			break;
		case "scanLeDevice":
			scanLeDevice(args.getBoolean("enable"));
			break;
		case "send":
			// A raw frame from the caller. The job ends on the first answer whose op equals the
			// frame's first byte.
			submit(new Job().add(args.getByteArray("params")));
			break;
		case "readDeviceInfo":
			submit(new Job() {
				@Override
				void onDone() {
					Intent intent = new Intent("smartwristband2.ACTION_NOTIFY_DEVICE_FIRMWARE_VERSION");
					intent.putExtra("fwVer", toHex(mDeviceVersion));
					broadcast(intent);
				}
			}.add(frame(OP_INFO)));
			break;
		case "synchistory":
			syncHistory();
			break;
		case "cancelsynchistory":
			cancelSyncHistory();
			break;
		case "syncSportsHistory":
			// Sessions are read from where the last records sync started. If there was none, they
			// start where a records sync would.
			long since = mLastSyncSince > 0 ? mLastSyncSince : syncStart(lastRead());
			submit(new HistoryJob(HISTORY_SESSIONS, since).add(historyFrame(HISTORY_SESSIONS, since)));
			break;
		case "setpersonalinfo":
			Job job = reply("smartwristband2.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_SUCCESS",
					"smartwristband2.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_ERROR").add(personalFrame());
			// One job: F5, then alarms 1..4, each sent after the answer before it. A refusal ends
			// it with the error and skips the rest.
			for (int i = 1; i <= 4; i++) {
				job.add(alarmFrame(i));
			}
			submit(job);
			break;
		case "setparams":
			submit(reply("smartwristband2.ACTION_NOTIFY_SAVE_UPDATE_PARAMS_SUCCESS", "smartwristband2.ACTION_NOTIFY_SAVE_UPDATE_PARAMS_ERROR")
					.add(paramsFrame()));
			break;
		case "setThreshold":
			submit(reply("HeartSetActivity_SUCCESS", "HeartSetActivity_ERROR").add(thresholdFrame(args.getInt("type"))));
			break;
		case "SendFF":
			submit(new Job().add(frame(OP_HEART_INTERVAL, number("P_auto_test_heart_rate", "0"))));
			break;
		case "sendfemalereminder":
			submit(new Job().add(femaleFrame()));
			break;
		case "startTestSensor":
			submit(reply("smartwristband2.ACTION_NOTIFY_SWITCH_SENSOR_TYPE_SUCCESS", "smartwristband2.ACTION_NOTIFY_SWITCH_SENSOR_TYPE_ERROR")
					.add(frame(OP_SENSOR, args.getInt("mode"), args.getBoolean("bStart") ? 1 : 0)));
			break;
		case "switchSportMode":
			submit(reply("smartwristband2.ACTION_NOTIFY_SWITCH_SPORT_MODE_SUCCESS", "smartwristband2.ACTION_NOTIFY_SWITCH_SPORT_MODE_ERROR")
					.add(frame(OP_SPORT, args.getInt("sportMode"), args.getBoolean("start") ? 1 : 0)));
			break;
		case "gpsSportState":
			int seconds = args.getInt("totaltime");
			int metres = args.getInt("totaldistance");
			// frame keeps each value's low byte, so seconds and metres go out as 24 bits: 3725 s
			// becomes 00 0E 8D.
			submit(new Job().add(frame(OP_GPS, args.getInt("type"), args.getInt("status"), seconds >> 16, seconds >> 8, seconds,
					metres >> 16, metres >> 8, metres)));
			break;
		case "startLocation":
		case "requestLocationUpdate":
			// the running screens own the location client: they are told to start or stop it
			Intent intent = new Intent("smartwristband2.ACTION_NOTIFY_LOCATIONCLIENT_STATE");
			intent.putExtra("type", cmd);
			intent.putExtra("start", args.getBoolean("start"));
			broadcast(intent);
			break;
		case "notifyReminder":
			notifyReminder();
			break;
		case "checkReminder":
			checkReminder();
			break;
		case "entersilencemode":
			// the screens' foreground/background flag: the band link works the same either way
			break;
		}
	}

	private void connect(String address) {
		if (address == null || mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			return;
		}
		mUserDisconnected = false;
		// A manual connect cancels a pending automatic one so two attempts never overlap.
		mHandler.removeCallbacks(reconnect);
		// screens ask again on every start: a link to that band that is up or coming stays as it is
		if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
			return;
		}
		closeGatt();
		mBluetoothDeviceAddress = address;
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		// State 1 is stored before connectGatt, so a screen reading it during the attempt sees
		// connecting.
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "cur_ble_state", String.valueOf(BluetoothProfile.STATE_CONNECTING));
		broadcastState(BluetoothProfile.STATE_CONNECTING);
		// autoConnect false makes this a direct attempt, bounded by the timeout below.
		mBluetoothGatt = device.connectGatt(this, false, gattCallback);
		mHandler.postDelayed(connectTimeout, CONNECT_TIMEOUT);
	}

	private void disconnect(boolean userDisconnected) {
		mUserDisconnected = userDisconnected;
		mHandler.removeCallbacks(reconnect);
		// Removed so a closed attempt cannot later report a connect failure.
		mHandler.removeCallbacks(connectTimeout);
		closeGatt();
		linkDown();
		failAll(FAIL_LINK);
		broadcastState(BluetoothProfile.STATE_DISCONNECTED);
		if (!userDisconnected) {
			scheduleReconnect();
		}
	}

	private void closeGatt() {
		mReady = false;
		mWriteCharacteristic = null;
		if (mBluetoothGatt != null) {
			BluetoothGatt gatt = mBluetoothGatt;
			// Cleared before disconnect, so the callbacks this gatt still raises fail the identity
			// check in the handlers and are dropped.
			mBluetoothGatt = null;
			gatt.disconnect();
			gatt.close();
		}
	}

	private void linkDown() {
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "cur_ble_state", String.valueOf(BluetoothProfile.STATE_DISCONNECTED));
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "smartwristband2.initializationCommand", String.valueOf(false));
	}

	/** The link went down (or never came up): every waiting caller gets its error, then state 0. */
	private void linkLost(boolean connectFailed) {
		mHandler.removeCallbacks(connectTimeout);
		closeGatt();
		linkDown();
		failAll(FAIL_LINK);
		broadcastState(BluetoothProfile.STATE_DISCONNECTED);
		if (connectFailed) {
			broadcastState(4);
		}
		scheduleReconnect();
	}

	private void scheduleReconnect() {
		// Running data "ble_disconnect_mode" set to true stops automatic reconnects.
		boolean exit = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "ble_disconnect_mode", String.valueOf(false)));
		if (!mUserDisconnected && !exit && mBluetoothDeviceAddress != null) {
			mHandler.postDelayed(reconnect, RECONNECT_DELAY);
		}
	}

	private final Runnable reconnect = new Runnable() {
		@Override
		public void run() {
			// Skipped when a link came up or started in the meantime.
			if (mBluetoothGatt == null) {
				connect(mBluetoothDeviceAddress);
			}
		}
	};

	private final Runnable connectTimeout = new Runnable() {
		@Override
		public void run() {
			linkLost(true);
		}
	};

	private final Runnable answerTimeout = new Runnable() {
		@Override
		public void run() {
			endJob(FAIL_TIMEOUT);
		}
	};

	// GATT calls come on a binder thread: everything is handed to the main thread, in order.
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onConnectionState(gatt, status, newState);
				}
			});
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onDiscovered(gatt, status);
				}
			});
		}

		@Override
		public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onNotifying(gatt);
				}
			});
		}

		@Override
		public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Copied on the binder thread, because the characteristic's value can be replaced by
			// the next notification before the posted runnable runs.
			final byte[] frame = characteristic.getValue().clone();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onFrame(gatt, frame);
				}
			});
		}
	};

	private void onConnectionState(BluetoothGatt gatt, int status, int newState) {
		// Events from a gatt already closed are ignored.
		if (gatt != mBluetoothGatt) {
			return;
		}
		// A connected state with a non-success status matches neither branch; the connect timeout
		// then ends the attempt.
		if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
			mHandler.removeCallbacks(connectTimeout);
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "cur_ble_state", String.valueOf(BluetoothProfile.STATE_CONNECTED));
			broadcastState(BluetoothProfile.STATE_CONNECTED);
			if (!gatt.discoverServices()) {
				stackError();
			}
		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			linkLost(false);
		}
	}

	private void onDiscovered(BluetoothGatt gatt, int status) {
		if (gatt != mBluetoothGatt) {
			return;
		}
		BluetoothGattService service = gatt.getService(UUID_BAND_SERVICE);
		if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
			stackError();
			return;
		}
		mWriteCharacteristic = service.getCharacteristic(UUID_BAND_WRITE);
		BluetoothGattCharacteristic notify = service.getCharacteristic(UUID_BAND_NOTIFY);
		// Notifications need both the local switch and the 2902 write. That write's
		// onDescriptorWrite marks the link ready.
		gatt.setCharacteristicNotification(notify, true);
		BluetoothGattDescriptor descriptor = notify.getDescriptor(UUID_CLIENT_CONFIG);
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		gatt.writeDescriptor(descriptor);
	}

	private void stackError() {
		broadcast(new Intent("com.lanratra.ibraceletplus.smartwristband2.bluetooth.le.ACTION_GATT_STACK_ERROR"));
		linkLost(true);
	}

	/** The band's notifications are on: set its clock, read its version, then the queued commands. */
	private void onNotifying(BluetoothGatt gatt) {
		if (gatt != mBluetoothGatt) {
			return;
		}
		mReady = true;
		// Put at the head of the queue, so clock and version go before anything submitted while
		// connecting. State 3 waits for both answers.
		mJobs.addFirst(new Job() {
			@Override
			void onDone() {
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "smartwristband2.initializationCommand", String.valueOf(true));
				broadcastState(3);
				broadcast(new Intent("smartwristband2.ACTION_NOTIFY_UPDATED_BINDED_DEVICE"));
			}
		}.add(clockFrame()).add(frame(OP_INFO)));
		pump();
	}

	private void submit(Job job) {
		// Without a gatt the job fails at once. With a gatt not yet ready, it waits in the queue
		// for onNotifying.
		if (mBluetoothGatt == null) {
			job.onFail(FAIL_NO_LINK);
			return;
		}
		mJobs.add(job);
		pump();
	}

	private void pump() {
		// One job on the air at a time. mReady holds the queue until notifications are on.
		if (!mReady || mJob != null || mJobs.isEmpty()) {
			return;
		}
		mJob = mJobs.poll();
		writeNext();
	}

	private void writeNext() {
		// Checked between frames: a canceled transfer ends as stopped instead of sending its next
		// frame.
		if (mJob instanceof HistoryJob && ((HistoryJob) mJob).canceling) {
			endJob(STATUS_STOPPED);
			return;
		}
		// Re-armed for every frame, so each answer gets the full 8 s.
		mHandler.removeCallbacks(answerTimeout);
		mHandler.postDelayed(answerTimeout, ANSWER_TIMEOUT);
		// A write the stack refuses ends the job as a lost link.
		if (!write(mJob.frames.get(mJob.next))) {
			endJob(FAIL_LINK);
		}
	}

	private boolean write(byte[] frame) {
		if (mBluetoothGatt == null || mWriteCharacteristic == null) {
			return false;
		}
		mWriteCharacteristic.setValue(frame);
		return mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
	}

	/** Ends the current job: 0 done, else the band's status or a FAIL_* reason. */
	private void endJob(int reason) {
		Job job = mJob;
		// Cleared before the callbacks, so a job they submit queues instead of being taken for the
		// finished one.
		mJob = null;
		mHandler.removeCallbacks(answerTimeout);
		if (job != null) {
			if (reason == STATUS_OK) {
				job.onDone();
			} else {
				job.onFail(reason);
			}
		}
		pump();
	}

	private void failAll(int reason) {
		// Every caller closes the gatt first. A job that an onFail submits therefore fails at once
		// with FAIL_NO_LINK instead of joining the cleared queue.
		mHandler.removeCallbacks(answerTimeout);
		ArrayList<Job> jobs = new ArrayList<Job>();
		if (mJob != null) {
			jobs.add(mJob);
		}
		jobs.addAll(mJobs);
		mJob = null;
		mJobs.clear();
		for (Job job : jobs) {
			job.onFail(reason);
		}
	}

	private void onFrame(BluetoothGatt gatt, byte[] f) {
		// Shorter frames carry no status or value byte.
		if (gatt != mBluetoothGatt || f.length < 3) {
			return;
		}
		int op = f[0] & 0xFF;
		int status = f[2] & 0xFF;
		// F0..FF are answers to the app's own ops; E0..E7 arrive unasked.
		if (op >= OP_INFO) {
			// 16 bytes: op, length, status, battery and the 12 version characters.
			if (op == OP_INFO && status == STATUS_OK && f.length >= 16) {
				onDeviceInfo(f[3] & 0xFF, new String(f, 4, 12, Charset.forName("US-ASCII")));
			}
			// An answer counts only when its op matches the frame in flight; any other answer is
			// dropped.
			if (mJob != null && (mJob.frames.get(mJob.next)[0] & 0xFF) == op) {
				if (status != STATUS_OK) {
					endJob(status);
				} else if (++mJob.next < mJob.frames.size()) {
					writeNext();
				} else {
					endJob(STATUS_OK);
				}
			}
			return;
		}
		Intent intent;
		switch (op) {
		case EV_STEPS:
			int steps = u24(f, 2);
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "temp_running_data_step", String.valueOf(steps));
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "temp_running_data_timestamp", format(System.currentTimeMillis()));
			intent = new Intent("smartwristband2.RUNNINGDATA_BROADCAST");
			intent.putExtra("stepCount", steps);
			intent.putExtra("distanceCount", BleFragmentActivity.calcDistance(steps));
			intent.putExtra("calorieCount", BleFragmentActivity.calcCalorie(steps));
			broadcast(intent);
			break;
		case EV_BATTERY:
			// Battery arrives in the status position, byte 2.
			onBattery(status);
			break;
		case EV_KEY:
			if (status == KEY_CAMERA) {
				broadcast(new Intent("smartwristband2.TAKE_PICTURE"));
			} else if (status == KEY_SOS) {
				storeSos();
			}
			break;
		case EV_SENSOR:
			intent = new Intent("smartwristband2.ACTION_NOTIFY_SENSOR_DATA");
			intent.putExtra("sensorType", status);
			intent.putExtra("sensorData", u16(f, 3));
			intent.putExtra("sensorDataMin", u16(f, 5));
			broadcast(intent);
			break;
		case EV_SPORT:
			intent = new Intent("smartwristband2.ACTION_NOTIFY_SPORT_DATA");
			intent.putExtra("sportMode", status);
			intent.putExtra("sportCount", u16(f, 3));
			intent.putExtra("sportHeart", f[5] & 0xFF);
			broadcast(intent);
			break;
		case EV_RECORD:
		case EV_SESSION:
			// Records count only while a history job is in flight. Each one re-arms the timeout,
			// so a long transfer lives on while data flows.
			if (mJob instanceof HistoryJob) {
				((HistoryJob) mJob).onRecord(f);
				mHandler.removeCallbacks(answerTimeout);
				mHandler.postDelayed(answerTimeout, ANSWER_TIMEOUT);
			}
			break;
		}
	}

	private void onDeviceInfo(int battery, String version) {
		mDeviceVersion = version;
		// Stored per band, in the hex form the screens read back.
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "device_fw_" + mBluetoothDeviceAddress.replaceAll(":", ""), toHex(version));
		broadcast(new Intent("smartwristband2.ACTION_NOTIFY_GET_DEVICEVERSION"));
		onBattery(battery);
	}

	private void onBattery(int battery) {
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "temp_battery_value", String.valueOf(battery));
		Intent intent = new Intent("smartwristband2.BATTERYDATA_BROADCAST");
		intent.putExtra("battery", battery);
		broadcast(intent);
	}

	/** The band's SOS key: a help record at the phone's last position, for the first emergency contact. */
	private void storeSos() {
		String uid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
		String macid = mBluetoothDeviceAddress.replaceAll(":", "");
		String name = "";
		String phone = "";
		// The first contact with a phone number is used. With none, the record carries an empty
		// name and phone.
		for (EmergencyContact contact : IBraceletplusSQLiteHelper.getEmergencyContactInfos(iBraceletplusHelper, uid, macid)) {
			if (contact.phone != null && contact.phone.length() > 0) {
				name = contact.name;
				phone = contact.phone;
				break;
			}
		}
		double latitude = Double.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "latitude", "0"));
		double longitude = Double.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "longitude", "0"));
		// 0: the position is the location client's gcj02 fix (1 would mean WGS-84)
		IBraceletplusSQLiteHelper.insertSosRecord(iBraceletplusHelper, uid, macid, latitude, longitude, 0, name, phone);
	}

	private void syncHistory() {
		// At most one records sync runs or waits. A repeat request is dropped without a broadcast.
		if (mJob instanceof HistoryJob && ((HistoryJob) mJob).kind == HISTORY_RECORDS) {
			return;
		}
		for (Job job : mJobs) {
			if (job instanceof HistoryJob && ((HistoryJob) job).kind == HISTORY_RECORDS) {
				return;
			}
		}
		long lastRead = lastRead();
		// Within a minute of the last read, nothing is asked of the band.
		if (System.currentTimeMillis() - lastRead < 60 * 1000) {
			broadcast(new Intent("smartwristband2.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_ONE_MINUTE"));
			return;
		}
		mLastSyncSince = syncStart(lastRead);
		// the band gets the clock and the profile first, then sends what it recorded since
		submit(new HistoryJob(HISTORY_RECORDS, mLastSyncSince).add(clockFrame()).add(personalFrame())
				.add(historyFrame(HISTORY_RECORDS, mLastSyncSince)));
	}

	private void cancelSyncHistory() {
		if (mJob instanceof HistoryJob && ((HistoryJob) mJob).kind == HISTORY_RECORDS) {
			((HistoryJob) mJob).canceling = true;
			write(frame(OP_HISTORY));
			return;
		}
		for (Job job : mJobs) {
			if (job instanceof HistoryJob && ((HistoryJob) job).kind == HISTORY_RECORDS) {
				// The break follows the remove at once; continuing the for-each would throw
				// ConcurrentModificationException.
				mJobs.remove(job);
				break;
			}
		}
		// Reached when nothing ran or a queued sync was dropped. A running sync reports its cancel
		// from onFail.
		broadcast(new Intent("smartwristband2.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_CANCEL"));
	}

	private String lastReadKey() {
		String uid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
		// One last-read time per user and band. With no address, the key ends in
		// "Mac__Last_Read_Band_Data_Time".
		return String.format("User_%1$s_Mac_%2$s_Last_Read_Band_Data_Time", uid, mBluetoothDeviceAddress == null ? ""
				: mBluetoothDeviceAddress.replaceAll(":", ""));
	}

	private long lastRead() {
		return Long.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, lastReadKey(), String.valueOf(0)));
	}

	private void setLastRead(long time) {
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, lastReadKey(), String.valueOf(time));
	}

	/** Where a sync starts, as SyncDataActivity shows it: the last read, or at most a week back. */
	private static long syncStart(long lastRead) {
		Calendar calendar = Calendar.getInstance();
		// More than 168 whole hours back, or never read, means starting at midnight six days ago,
		// or yesterday if never read. Example: last read ten days ago and today is Wednesday, so
		// the start is the previous Thursday at 00:00. At 168 h 59 min the division gives 168 and
		// lastRead is kept.
		if ((calendar.getTimeInMillis() - lastRead) / (1000 * 60 * 60) > 24 * 7) {
			calendar.add(Calendar.DATE, lastRead == 0 ? -1 : -6);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			return calendar.getTimeInMillis();
		}
		return lastRead;
	}

	private void scanLeDevice(boolean enable) {
		mHandler.removeCallbacks(scanTimeout);
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			return;
		}
		if (enable) {
			if (!mScanning) {
				mScanning = true;
				// API 21 and later scan with BluetoothLeScanner; older systems use startLeScan.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					mScanCallback = new ScanCallback() {
						@Override
						public void onScanResult(int callbackType, ScanResult result) {
							// The advertised name, else the device's cached name.
							String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
							onScanned(result.getDevice(), name, result.getRssi());
						}
					};
					mBluetoothAdapter.getBluetoothLeScanner().startScan(mScanCallback);
				} else {
					mBluetoothAdapter.startLeScan(leScanCallback);
				}
			}
			// Every enable restarts the 20 s window, also while already scanning.
			mHandler.postDelayed(scanTimeout, SCAN_PERIOD);
		} else if (mScanning) {
			mScanning = false;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
			} else {
				mBluetoothAdapter.stopLeScan(leScanCallback);
			}
		}
	}

	private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onScanned(device, null, rssi);
				}
			});
		}
	};

	private void onScanned(BluetoothDevice device, String name, int rssi) {
		Intent intent = new Intent("smartwristband2.SCANDEVICEDATA_BROADCAST");
		intent.putExtra("device_name", name != null ? name : device.getName());
		intent.putExtra("device_mac_address", device.getAddress());
		intent.putExtra("device_rssi", rssi);
		broadcast(intent);
	}

	private final Runnable scanTimeout = new Runnable() {
		@Override
		public void run() {
			scanLeDevice(false);
			broadcast(new Intent("smartwristband2.ACTION_NOTIFY_SCAN_DEVICE_TIMEOUT"));
		}
	};

	/** Calls, SMS and app notifications go to the band as messages. */
	private final BroadcastReceiver phoneEventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// only bands that show all three call states hear of answered and ended calls, and of the three extra apps
			boolean notify3 = mDeviceVersion.length() >= 8 && MatchUtil.supportNotify3(mDeviceVersion.substring(4, 8));
			if (action.equals("smartwristband2.ACTION_NOTIFY_NLS")) {
				// only the apps AppShowNotificationActivity lists, each as its switch says; SMS come as NEWSMS_BROADCAST
				String pkg = intent.getStringExtra("notification_package");
				// && binds tighter than ||. The per-app switch defaults to on.
				if ((NOTIFY_APPS.contains(pkg) || notify3 && NOTIFY3_APPS.contains(pkg)) && flag("nls_" + pkg, true)) {
					sendMessage(MESSAGE_APP, intent.getStringExtra("notification_user"), intent.getStringExtra("notification_text"));
				}
			} else if (action.equals("smartwristband2.NEWSMS_BROADCAST")) {
				// the list's SMS row: "nls_" and the default SMS app, or "nls_" alone when there is none
				String sms = Telephony.Sms.getDefaultSmsPackage(context);
				if (flag("nls_" + (sms != null ? sms : ""), true)) {
					sendMessage(MESSAGE_SMS, caller(intent), intent.getStringExtra("content"));
				}
			} else if (action.equals("smartwristband2.NEWCALL_BROADCAST")) {
				int state = intent.getIntExtra("state", TelephonyManager.CALL_STATE_IDLE);
				// Ringing goes to every band. Any other state is sent as answered if OFFHOOK,
				// otherwise as ended.
				if (state == TelephonyManager.CALL_STATE_RINGING) {
					sendMessage(MESSAGE_CALL_RINGING, caller(intent), "");
				} else if (notify3) {
					sendMessage(state == TelephonyManager.CALL_STATE_OFFHOOK ? MESSAGE_CALL_OFFHOOK : MESSAGE_CALL_IDLE, caller(intent), "");
				}
			}
		}
	};

	private static final List<String> NOTIFY_APPS = Arrays.asList(CommonAttributes.NOTIFICATION_PACKAGE_WECHAT,
			CommonAttributes.NOTIFICATION_PACKAGE_MOBILEQQ, CommonAttributes.NOTIFICATION_PACKAGE_FACEBOOK,
			CommonAttributes.NOTIFICATION_PACKAGE_TWITTER, CommonAttributes.NOTIFICATION_PACKAGE_LINE,
			CommonAttributes.NOTIFICATION_PACKAGE_WHATSAPP, CommonAttributes.NOTIFICATION_PACKAGE_SKYPE);
	private static final List<String> NOTIFY3_APPS = Arrays.asList(CommonAttributes.NOTIFICATION_PACKAGE_KAKAO,
			CommonAttributes.NOTIFICATION_PACKAGE_INSTAGRAM, CommonAttributes.NOTIFICATION_PACKAGE_SNAPCHAT);

	private static String caller(Intent intent) {
		String name = intent.getStringExtra("dispname");
		// An empty display name falls back to the number.
		return name != null && name.length() > 0 ? name : intent.getStringExtra("number");
	}

	private void sendMessage(int kind, String title, String body) {
		// Without a link the message is dropped, not queued.
		if (mBluetoothGatt == null) {
			return;
		}
		byte[] t = (title == null ? "" : title).getBytes(Charset.forName("UTF-8"));
		byte[] b = (body == null ? "" : body).getBytes(Charset.forName("UTF-8"));
		// Text is the title, a 00 byte (the array's default), then the body, cut to 112 bytes; a
		// cut may split a UTF-8 character. A 5-byte title and 200-byte body give 5 + 1 + 106.
		byte[] text = new byte[Math.min(t.length + 1 + b.length, MESSAGE_PART * MESSAGE_PARTS)];
		System.arraycopy(t, 0, text, 0, Math.min(t.length, text.length));
		// A title of 111 bytes or more leaves no room for the body.
		if (t.length + 1 < text.length) {
			System.arraycopy(b, 0, text, t.length + 1, text.length - t.length - 1);
		}
		// Parts round up: 30 bytes give 3 parts of 14, 14 and 2.
		int parts = Math.max(1, (text.length + MESSAGE_PART - 1) / MESSAGE_PART);
		Job job = new Job();
		for (int i = 0; i < parts; i++) {
			int n = Math.min(MESSAGE_PART, text.length - i * MESSAGE_PART);
			byte[] f = new byte[5 + n];
			f[0] = (byte) OP_MESSAGE;
			// The length byte counts kind, part and parts plus the text. Parts are numbered from
			// 0.
			f[1] = (byte) (3 + n);
			f[2] = (byte) kind;
			f[3] = (byte) i;
			f[4] = (byte) parts;
			System.arraycopy(text, i * MESSAGE_PART, f, 5, n);
			job.add(f);
		}
		submit(job);
	}

	/** Sends the dated reminders that came due since the last call (or since the service started, on the first call). */
	private void notifyReminder() {
		Calendar now = Calendar.getInstance();
		for (AlarmInfoItem item : todaysReminders()) {
			Calendar at = (Calendar) now.clone();
			at.set(Calendar.HOUR_OF_DAY, item.hour);
			at.set(Calendar.MINUTE, item.minute);
			at.set(Calendar.SECOND, 0);
			at.set(Calendar.MILLISECOND, 0);
			// The window is mReminderFrom to now. Moving mReminderFrom past now below means each
			// reminder minute is sent once.
			if (at.getTimeInMillis() >= mReminderFrom && at.getTimeInMillis() <= now.getTimeInMillis()) {
				sendMessage(MESSAGE_REMINDER, item.getName(), "");
			}
		}
		mReminderFrom = now.getTimeInMillis() + 1;
	}

	/** Sets the ACTION_REMINDER_CMD alarm for the next dated reminder later today. */
	private void checkReminder() {
		Calendar now = Calendar.getInstance();
		Calendar next = null;
		for (AlarmInfoItem item : todaysReminders()) {
			Calendar at = Calendar.getInstance();
			at.set(Calendar.HOUR_OF_DAY, item.hour);
			at.set(Calendar.MINUTE, item.minute);
			at.set(Calendar.SECOND, 0);
			at.set(Calendar.MILLISECOND, 0);
			if (at.after(now) && (next == null || at.before(next))) {
				next = at;
			}
		}
		if (next != null) {
			Intent intent = new Intent(this, ReceiverHelper.class);
			intent.setAction("smartwristband2.ACTION_REMINDER_CMD");
			// Request code 0 and the same action make every call reuse one PendingIntent, so a new
			// alarm replaces the earlier one.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), pendingIntent);
		}
	}

	private ArrayList<AlarmInfoItem> todaysReminders() {
		ArrayList<AlarmInfoItem> items = new ArrayList<AlarmInfoItem>();
		BleDeviceItem device = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
		if (device.getBleDeviceAddress() == null) {
			return items;
		}
		String uid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
		// Today's date in the default locale; only rows of that day are read.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		for (AlarmInfoItem item : IBraceletplusSQLiteHelper.getAlarmInfo(iBraceletplusHelper, REMINDER_ALARM_TYPE,
				device.getBleDeviceAddress().replaceAll(":", ""), uid, today).getAllItem().values()) {
			if (item.getEnable() == 1) {
				items.add(item);
			}
		}
		return items;
	}

	private static byte[] frame(int op, int... payload) {
		byte[] f = new byte[payload.length + 2];
		f[0] = (byte) op;
		// Payload count. Each value keeps its low 8 bits, so multi-byte fields are passed high
		// byte first: 10000 steps go out as 00 27 10.
		f[1] = (byte) payload.length;
		for (int i = 0; i < payload.length; i++) {
			f[i + 2] = (byte) payload[i];
		}
		return f;
	}

	private static byte[] historyFrame(int kind, long since) {
		long s = since / 1000;
		// Seconds since 1970 as 4 bytes, high byte first.
		return frame(OP_HISTORY, kind, (int) (s >> 24), (int) (s >> 16), (int) (s >> 8), (int) s);
	}

	private static byte[] clockFrame() {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0.
		return frame(OP_CLOCK, year >> 8, year, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY),
				c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
	}

	private byte[] personalFrame() {
		int[] birth = date("Birthday", "1980-01-01");
		int goalStep = number("goal_step", "4000");
		int goalSleep = number("goal_sleep", "480");
		return frame(OP_PERSONAL, number("Gender", "1"), number("Height", "170"), number("Weight", "60"), number("StepStride", "45"),
				birth[0] >> 8, birth[0], birth[1], birth[2], goalStep >> 16, goalStep >> 8, goalStep, goalSleep >> 8, goalSleep,
				number("DistanceUnit", "0"));
	}

	private byte[] alarmFrame(int alarm) {
		String key = "Enable_Alarm_" + alarm + "_Clock";
		int days = 0;
		for (int i = 0; i < 7; i++) {
			if (flag(key + "_Period_" + (i + 1), false)) {
				// Period_1 is bit 0, so Period_1 and Period_7 on give 0x41.
				days |= 1 << i;
			}
		}
		return frame(OP_ALARM, alarm, flag(key, false) ? 1 : 0, number(key + "_Hour_1", "8"), number(key + "_Minute_1", "0"),
				flag(key + "_Smart_Alarm_1", false) ? 1 : 0, days);
	}

	private byte[] paramsFrame() {
		int[] start = time("AaronLiModeActivity_start_time", "22:00");
		int[] end = time("AaronLiModeActivity_end_time", "07:00");
		return frame(OP_PARAMS, number("Screen_Show_Time", "5"), flag("AaronLiModeActivity_switch", false) ? 1 : 0, start[0], start[1],
				end[0], end[1], number("DistanceUnit", "0"));
	}

	private byte[] thresholdFrame(int type) {
		boolean on;
		int high;
		int low = 0;
		if (type == 2) {
			on = flag("BloodPressure_Alarm", false);
			high = number("BloodPressure_SYS", "140");
			low = number("BloodPressure_DIA", "60");
		} else {
			on = flag("Heart_Alarm", false);
			high = number("Heart_Alarm_text", "120");
		}
		return frame(OP_THRESHOLD, type, on ? 1 : 0, high >> 8, high, low >> 8, low);
	}

	private byte[] femaleFrame() {
		int[] start = date("female_reminder_menstruation_start", "2017-11-06");
		int[] due = date("female_reminder_due_date_start", "2017-11-06");
		int[] birthday = date("female_reminder_child_birthday", "2017-11-06");
		return frame(OP_FEMALE, flag("Enable_female_remider", false) ? 1 : 0, number("female_reminder_menstruation_length", "2"),
				number("female_reminder_menstruation_period", "30"), start[0] >> 8, start[0], start[1], start[2], due[0] >> 8, due[0],
				due[1], due[2], birthday[0] >> 8, birthday[0], birthday[1], birthday[2], number("female_reminder_child_sex", "1"));
	}

	private boolean flag(String key, boolean def) {
		return Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, key, String.valueOf(def)));
	}

	private int number(String key, String def) {
		try {
			// Float parsing accepts stored decimals and truncates them: "170.5" gives 170. Text
			// that is no number gives the default.
			return (int) Float.parseFloat(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, key, def));
		} catch (NumberFormatException e) {
			return (int) Float.parseFloat(def);
		}
	}

	/** "yyyy-MM-dd" running data as {year, month, day}. */
	private int[] date(String key, String def) {
		String[] parts = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, key, def).split("-");
		// Only the part count is checked; a value without three parts uses the default.
		if (parts.length != 3) {
			parts = def.split("-");
		}
		return new int[] { Integer.valueOf(parts[0]), Integer.valueOf(parts[1]), Integer.valueOf(parts[2]) };
	}

	/** "HH:mm" running data as {hour, minute}. */
	private int[] time(String key, String def) {
		String[] parts = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, key, def).split(":");
		return new int[] { Integer.valueOf(parts[0]), Integer.valueOf(parts[1]) };
	}

	private static int u16(byte[] f, int i) {
		// Big-endian: 01 2C gives 300.
		return (f[i] & 0xFF) << 8 | f[i + 1] & 0xFF;
	}

	private static int u24(byte[] f, int i) {
		return (f[i] & 0xFF) << 16 | u16(f, i + 1);
	}

	private static long u32(byte[] f, int i) {
		// The long cast keeps a top byte of 80 or more positive: 80 00 00 00 gives 2147483648.
		return (long) (f[i] & 0xFF) << 24 | u24(f, i + 1);
	}

	private static String format(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(time));
	}

	/** The device version as the screens read it back with SysUtils.hexStr2Str. */
	private static String toHex(String text) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			// Two hex digits per character: "V1" gives "5631".
			sb.append(String.format("%02X", (int) text.charAt(i)));
		}
		return sb.toString();
	}

	private void broadcastState(int state) {
		Intent intent = new Intent("smartwristband2.BLESTATECHANGED_BROADCAST");
		intent.putExtra("state", state);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		// The package limits these broadcasts to this app's receivers.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
}
