/*
 * Shows progress while the band's stored history is read over Bluetooth LE, driven by broadcasts
 * from BluetoothLeService that the receiver turns into progress-bar, text and close-button
 * updates. When a finish broadcast arrives, sport rows not yet uploaded are posted to the server
 * on Wi-Fi, and the user profile is pushed on a background thread whose reply returns through a
 * Handler on the main thread. For bands with certain names a second, sports-history sync is
 * started before the screen closes; otherwise the activity announces completion with a
 * sendmsgFinishSyncData broadcast and finishes. The back key asks the service to cancel, and the
 * cancel broadcast sets bCanceled, after which the receiver ignores everything.
 */
package com.lanratra.ibraceletplus.smartwristband2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband2.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband2.bean.UploadSport;
import com.lanratra.ibraceletplus.smartwristband2.util.HttpDownload;
import com.lanratra.ibraceletplus.smartwristband2.util.SysUtils;
import com.keeprapid.serverdataload.ServerDataUpload;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncDataActivity extends Activity {
	private final static String TAG = SyncDataActivity.class.getSimpleName();
	private final static String TAG_CONTENT = "ble ";
	/**
	 * Static and replaced with a new helper each time initDb runs from onCreate; most reads in
	 * this class go through it, but uploadDataToServer and the upload callback use
	 * BleFragmentActivity's helper instead.
	 */
	public static IBraceletplusSQLiteHelper iBraceletplusHelper;

	private LinearLayout llClose;
	private TextView tvLastSyncDatetime;
	private ProgressBar pbSyncState;
	private TextView process_text;
	private TextView tvState;

	protected Thread updateUserInfoThread;
	/**
	 * Set once the cancel-complete broadcast arrives; after that onReceive and onNotifyBleState
	 * return at once, and the back key falls through to the default handling.
	 */
	protected boolean bCanceled = false;

	/**
	 * Registered in init and unregistered in onDestroy; it runs on the main thread, so it may
	 * touch the views directly.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (bCanceled) {
				return;
			}

			final String action = intent.getAction();
			if (action.equals("smartwristband2.BLESTATECHANGED_BROADCAST")) {
				// A missing state extra gives 0, which onNotifyBleState leaves without a text
				// change.
				int state = intent.getIntExtra("state", 0);
				onNotifyBleState(state);
			}

			else if (action.equals("smartwristband2.ACTION_NOTIFY_BLE_SYNC_DATETIME")) {
				tvState.setText(getResources().getString(R.string.app_history_data_title));
				String datetime = intent.getStringExtra("datetime");
				// startdatetime is the epoch-millisecond point the sync counts from, and
				// expiredhour is the span to cover, in hours; both default to 0.
				long startDateTime = intent.getLongExtra("startdatetime", 0);
				long syncHour = intent.getLongExtra("expiredhour", 0);

				SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				Date newDate = formater.parse(datetime, new ParsePosition(0));

				Calendar c = Calendar.getInstance();
				c.setTime(newDate);

				// How far the reported record time lies past the sync start, in milliseconds.
				long expired = c.getTimeInMillis() - startDateTime;
				int progress;
				if (syncHour != 0) {
					// Example: a start at 00:00, a record at 06:00 and expiredhour 24 give expired
					// = 21,600,000 ms and progress = 21,600,000 * 100 / 86,400,000 = 25.
					progress = (int) (expired * 100 / (syncHour * 3600 * 1000));
				}

				else {
					// Zero hours to cover means there is nothing left, so the bar is shown as full
					// instead of dividing by zero.
					progress = 100;
				}

				// A record older than the start gives a negative value, clamped to 0.
				if (progress < 0) {
					progress = 0;
				}

				// Progress never moves backwards: a record earlier than one already seen keeps the
				// current bar position.
				if (progress < pbSyncState.getProgress()) {
					progress = pbSyncState.getProgress();
				}

				pbSyncState.setProgress(progress);
				tvLastSyncDatetime.setText(datetime);
				// Only the label is capped: a record past the end can give, say, 130 for the bar
				// while the text prints 100%.
				progress = progress > 99 ? 100 : progress;
				process_text.setText(String.valueOf(progress) + "%");
			}

			else if (action.equals("smartwristband2.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH")) {
				// 上傳到Server
				uploadDataToServer();
				// The bar is forced to full once the upload has been started, whatever the last
				// record time gave.
				pbSyncState.setProgress(100);
				process_text.setText(String.valueOf(100) + "%");

				// 只有特定手環才去執行同步運動歷史資訊
				BleDeviceItem bleDevice = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
				String strBleName = bleDevice.getBleDeviceName();

				// Only bands whose name SysUtils.isDeviceName matches one of these names go on to
				// the sports-history step; the screen then stays open until a SPORTS_HISTORY
				// finish, error or timeout broadcast closes it. A null name takes the else branch.
				if (strBleName != null &&
						(SysUtils.isDeviceName(strBleName, "Smart Watch") || SysUtils.isDeviceName(strBleName, "CA2105") || SysUtils.isDeviceName(strBleName, "BTD0176") || SysUtils.isDeviceName(strBleName, "TOUCHGO2.5") || SysUtils.isDeviceName(strBleName, "AQ134"))) {
					syncSportsHistory(context);
				}

				else {
					sendmsgFinishSyncData();
					finish();
				}
			}

			else if (action.equals("smartwristband2.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_NO_E07")) {
				// Ends the sync with no sports-history step; unlike the plain finish action,
				// completion is announced before the upload starts.
				sendmsgFinishSyncData();
				pbSyncState.setProgress(100);
				process_text.setText(String.valueOf(100) + "%");
				// 上傳到Server
				uploadDataToServer();

				finish();
			}

			else if (action.equals("smartwristband2.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_ONE_MINUTE")) {
				sendmsgFinishSyncData();
				pbSyncState.setProgress(100);
				process_text.setText(String.valueOf(100) + "%");
				// 上傳到Server
				uploadDataToServer();

				finish();
			}

			else if (action.equals("smartwristband2.ACTION_NOTIFY_BLE_SYNC_SPORTS_HISTORY_FINISH")) {
				// Each outcome of the sports-history step, whether finish, error or timeout,
				// closes the screen the same way.
				sendmsgFinishSyncData();
				finish();
			} else if (action.equals("smartwristband2.ACTION_NOTIFY_BLE_SYNC_SPORTS_HISTORY_ERROR")) {
				sendmsgFinishSyncData();
				finish();
			} else if (action.equals("smartwristband2.ACTION_NOTIFY_BLE_SYNC_SPORTS_HISTORY_TIMEOUT")) {
				sendmsgFinishSyncData();
				finish();
			}

			else if (action.equals("smartwristband2.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_CANCEL")) {
				// From here on the receiver ignores every broadcast, and only the close button or
				// the back key leaves the screen.
				bCanceled = true;
				tvState.setText(getResources().getString(R.string.app_history_data_canceled));
				llClose.setVisibility(View.VISIBLE);
			}

			else if (action.equals("smartwristband2.ACTION_NOTIFY_BLE_SYNC_DATA_UPDATE_PERSONAL_ERROR")) {
				tvState.setText(getResources().getString(R.string.app_history_data_update_personal_info_error));
				// The screen does not finish here; the close button is revealed as the way out.
				llClose.setVisibility(View.VISIBLE);
			}

			else if (action.equals("smartwristband2.ACTION_NOTIFY_BLE_SYNC_DATA_ERROR")) {

			}

			else if (action.equals("smartwristband2.ACTION_NOTIFY_BLE_CONNECT_FALSE_ERROR")) {

			}

			else if (action.equals("smartwristband2.ACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT")) {

			}
		}
	};

	private boolean bSyncSportsHistory = false;
	private int isuploadOnce = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.syncdata);

		init();
	}

	/**
	 * initDb must run first because the receiver and the reads below all use iBraceletplusHelper.
	 */
	private void init() {
		initDb();

		// 注册broadcast接收器
		IntentFilter filter = new IntentFilter();
		filter.addAction("smartwristband2.BLESTATECHANGED_BROADCAST");
		filter.addAction("smartwristband2.ACTION_NOTIFY_BLE_SYNC_DATETIME");
		filter.addAction("smartwristband2.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH");
		filter.addAction("smartwristband2.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_NO_E07");
		filter.addAction("smartwristband2.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_ONE_MINUTE");
		filter.addAction("smartwristband2.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_CANCELING");
		filter.addAction("smartwristband2.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_CANCEL");
		filter.addAction("smartwristband2.ACTION_NOTIFY_BLE_SYNC_DATA_UPDATE_PERSONAL_ERROR");
		filter.addAction("smartwristband2.ACTION_NOTIFY_BLE_SYNC_DATA_ERROR");
		filter.addAction("smartwristband2.ACTION_NOTIFY_BLE_CONNECT_FALSE_ERROR");
		filter.addAction("smartwristband2.ACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT");
		filter.addAction("smartwristband2.ACTION_NOTIFY_BLE_SYNC_SPORTS_HISTORY_FINISH");
		filter.addAction("smartwristband2.ACTION_NOTIFY_BLE_SYNC_SPORTS_HISTORY_ERROR");
		filter.addAction("smartwristband2.ACTION_NOTIFY_BLE_SYNC_SPORTS_HISTORY_TIMEOUT");
		this.registerReceiver(receiver, filter);

		tvLastSyncDatetime = (TextView) findViewById(R.id.tvLastSyncDatetime);
		process_text = (TextView) findViewById(R.id.process_text);
		pbSyncState = (ProgressBar) findViewById(R.id.pbSyncState);
		tvState = (TextView) findViewById(R.id.tvState);

		llClose = (LinearLayout) findViewById(R.id.llClose);
		// Hidden until a cancel or a personal-info error makes it the way to leave.
		llClose.setVisibility(View.INVISIBLE);
		llClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		String userid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
		IBraceletplusSQLiteHelper.getBindedDevices(iBraceletplusHelper).getAllItems().entrySet().iterator();
		BleDeviceItem deviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
		String strAddress = deviceItem.getBleDeviceAddress();
		if (strAddress != null) {
			// Colons are stripped so the MAC fits the per-device running-data key, e.g.
			// AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF.
			strAddress = strAddress.replaceAll(":", "");
		} else {
			strAddress = "";
		}

		// Last read time of this user's band in epoch milliseconds, stored as a string and
		// defaulting to 0.
		long dateline = Long.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, String.format("User_%1$s_Mac_%2$s_Last_Read_Band_Data_Time", userid, strAddress), String.valueOf(0)));
		// 讀不到時以未格式化的鍵值再讀一次
		if (dateline == 0) {
			dateline = Long.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "User_%1$s_Mac_%2$s_Last_Read_Band_Data_Time", String.valueOf(0)));
		}
		Date date = new Date(dateline);
		Calendar calendar = Calendar.getInstance();
		long curdateline = calendar.getTimeInMillis();
		// Whole hours elapsed above a week (168) mean the stored time is not shown as is: a
		// never-read band (0) shows midnight yesterday, and any other stale one shows midnight six
		// days ago. Example: a last read 10 days ago gives 240 > 168, so the label shows today
		// minus 6 days at 00:00:00.
		if (((curdateline - dateline) / (1000 * 60 * 60)) > (24 * 7)) {
			if (dateline == 0) {
				calendar.add(Calendar.DATE, -1);
			} else {
				calendar.add(Calendar.DATE, -6);
			}
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			dateline = calendar.getTimeInMillis();
			date = new Date(dateline);
		}

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The address variable is reused to hold the formatted date string.
		strAddress = simpleDateFormat.format(date);
		tvLastSyncDatetime.setText(strAddress);
		Log.i("BLE service", TAG_CONTENT + TAG + " init finish.");
	}

	private void initDb() {
		// 創建一個IBraceletplusSQLiteHelper物件
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(SyncDataActivity.this, "ibraceletplus.db", null, 5);
	}

	/**
	 * Maps the numeric states from the state-changed broadcast onto status text for 2 to 5; any
	 * other value, such as 0 or 1, leaves the text unchanged.
	 */
	public void onNotifyBleState(int state) {
		if (bCanceled) {
			return;
		}
		Resources res = getResources();
		switch (state) {
		case 2:
			if (tvState != null) {
				tvState.setText(res.getString(R.string.state_connected));
			}
			break;
		case 3:
			if (tvState != null) {
				tvState.setText(res.getString(R.string.state_connected_completed));
			}
			break;
		case 4:
			if (tvState != null) {
				tvState.setText(res.getString(R.string.state_connected_failed));
			}
			break;
		case 5:
			if (tvState != null) {
				tvState.setText(res.getString(R.string.state_send_data_failed));
			}

			break;
		}
	}

	/**
	 * Sets a flag and asks BluetoothLeService, through the cmd extra, to start the sports-history
	 * sync; its outcome returns as the SPORTS_HISTORY broadcasts handled in the receiver.
	 */
	private void syncSportsHistory(Context context) {
		bSyncSportsHistory = true;
		Intent intent = new Intent(context, BluetoothLeService.class);
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "syncSportsHistory");
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startService(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (bCanceled) {
				return super.onKeyDown(keyCode, event);
			}

			if (!isBleStateConnected()) {
				return super.onKeyDown(keyCode, event);
			}

			tvState.setText(getResources().getString(R.string.app_history_data_cancel_proceeding));
			// The close button stays hidden while cancelling, so back and the cancel broadcast
			// decide when the screen can close.
			llClose.setVisibility(View.INVISIBLE);

			Intent intent = new Intent(this, BluetoothLeService.class);
			Bundle bundle = new Bundle();
			bundle.putString("cmd", "cancelsynchistory");
			intent.putExtras(bundle);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// The returned component name is only logged.
			Log.d(TAG, "cancelsynchistory request result=" + this.startService(intent).toString());
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in init, so no broadcast reaches this receiver after the
		// activity is destroyed.
		this.unregisterReceiver(receiver);// 取消注册消息广播接收器
		super.onDestroy();
	}

	/**
	 * cur_ble_state is stored as a string; 0 and 1 count as not connected and any other value as
	 * connected, and a missing entry defaults to 0.
	 */
	public boolean isBleStateConnected() {
		int state = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "cur_ble_state", String.valueOf(0)));
		if (state != 0 && state != 1) {
			return true;
		}
		return false;
	}

	private void sendmsgFinishSyncData() {
		// A broadcast with the action sendmsgFinishSyncData and no extras, telling other listeners
		// that the sync is over.
		Intent msgFinishSyncData = new Intent("sendmsgFinishSyncData");
		this.sendBroadcast(msgFinishSyncData);// 发送广播消息
	}

	/**
	 * With no user id nothing is sent. Otherwise the profile update runs on its own thread, while
	 * pending sport rows, if there are any and the phone is on Wi-Fi, are handed to upload without
	 * waiting for that thread.
	 */
	private void uploadDataToServer() {

		isuploadOnce = 2;

		String userid = "";
		String macid = "";
		userid = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");
		BleDeviceItem deviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
		if (deviceItem.getBleDeviceAddress() != null) {
			macid = deviceItem.getBleDeviceAddress().replace(":", "");
		}

		if ("".equals(userid)) {
			return;
		}

		updateUserInfoThread = new Thread(new updateUserInfoRunnable(false));
		updateUserInfoThread.start();

		ArrayList<UploadSport> arrayList = IBraceletplusSQLiteHelper.getNoUploadData(userid, macid);
		if (arrayList != null && arrayList.size() > 0 && HttpDownload.isWifi(SyncDataActivity.this)) {
			Log.i("test", "arrayList.size() > 0=" + arrayList.size());
			upload(SyncDataActivity.this, macid, userid, arrayList);
		}
	}

	@SuppressLint("SimpleDateFormat")
	private void upload(Context context, String macid, String uid, ArrayList<UploadSport> arrayList) {

		Log.i("test", "uid and macid = " + uid + " " + macid);
		ServerDataUpload mServerDataUpload = new ServerDataUpload(context);
		// 上傳資料給後台
		mServerDataUpload.setOnUploadListener(new ServerDataUpload.OnUploadListener() {

			@Override
			public void onUpload(final List<String> ids, final int key) {

				// 上傳完成後將sport_history中相關資料標記為已上傳，並記錄key
				Thread delete = new Thread(new Runnable() {
					public void run() {
						for (int i = 0; i < ids.size(); i++) {

							IBraceletplusSQLiteHelper.updateSportHistoryId(BleFragmentActivity.iBraceletplusHelper, "sport_history", Integer.valueOf(ids.get(i)), 1);

						}
						Log.i("test", "key=" + key);
						IBraceletplusSQLiteHelper.insertServerDataKey(BleFragmentActivity.iBraceletplusHelper, uid, key);
					}
				});

				delete.start();
			}

			@Override
			public void beforeUpload() {
			}

			@Override
			public void afterUpload(int i, JSONObject joBody) {
				Log.i("test", "joBody=" + joBody.toString());

			}
		});

		// 準備要上傳的資料
		JSONObject joTemp = new JSONObject();
		try {
			String tid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "passport", "");
			String did = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DID", "");

			// A device id is built once and cached as DID, made of the phone's device id followed
			// by the current epoch milliseconds, so later uploads reuse the same value.
			if (did.length() <= 0) {

				long time = System.currentTimeMillis();
				TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
				String deviceId = tm.getDeviceId();
				did = deviceId + time;
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "DID", did);
			}

			joTemp.put("tid", tid);
			joTemp.put("vid", "000010001002");
			joTemp.put("uid", uid);
			joTemp.put("did", did);
			// Pattern Z gives the numeric UTC offset such as +0800, which is sent both at the top
			// level and on every row.
			SimpleDateFormat format = new SimpleDateFormat("Z");
			Date date = new Date();
			String tiemzone = format.format(date);
			joTemp.put("timezone", tiemzone);
			// 運動手環資料型態
			joTemp.put("data_type", "fitness");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
			JSONArray ja = new JSONArray();
			for (int i = 0; i < arrayList.size(); i++) {
				JSONObject jo = new JSONObject();
				UploadSport sportsData = new UploadSport();
				sportsData = (UploadSport) arrayList.get(i);
				jo.put("id", sportsData.getId() + "");
				jo.put("mac_id", macid);
				jo.put("timezone", tiemzone);

				// The space becomes T and :00 seconds are appended, turning a yyyy-MM-dd HH:mm
				// value into yyyy-MM-ddTHH:mm:00.
				jo.put("datetime", sportsData.getAdddate().replace(" ", "T") + ":00");
				jo.put("timestamp", sportsData.getTimestamp() + "");
				jo.put("step", sportsData.getStep());
				jo.put("calories", sportsData.getCalorie());
				jo.put("heartrate", sportsData.getHeartrate());
				jo.put("distance", sportsData.getDistance());
				int type = sportsData.getType();
				// The local type code is mapped to the server's mode id by SysUtils.getServerId.
				jo.put("mode", SysUtils.getServerId(type));
				ja.put(jo);
			}
			joTemp.put("datalist", ja);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		mServerDataUpload.setUploadParam(joTemp);
		mServerDataUpload.uploadFitness();
	}

	/**
	 * Posts the stored profile as a user_update command and returns the response body, or an empty
	 * string after any exception. It blocks on the network, so it runs on updateUserInfoThread,
	 * since Android rejects network calls on the main thread.
	 */
	private String updateUserInfo() {

		HttpPost request = new HttpPost("http://api.member-server.example:8081/ronaldo-member");

		JSONObject joRequest = new JSONObject();

		try {
			joRequest.put("action_cmd", "user_update");
			// The current epoch milliseconds serve as the sequence id.
			joRequest.put("seq_id", String.valueOf(System.currentTimeMillis()));
			joRequest.put("version", SysUtils.getApiVersion());
			joRequest.put("source", "origin");

			JSONObject joBody = new JSONObject();
			joBody.put("tid", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "passport", ""));

			String userid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
			joBody.put("uid", userid);

			joBody.put("vid", SysUtils.getVID());

			String nickname = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "nickname", "");

			// 將名稱進行urlencode
			nickname = URLEncoder.encode(nickname, "utf-8");
			joBody.put("name", nickname);

			// Gender is sent as an int and the other values as the stored strings, with the given
			// defaults when a key is missing; a non-numeric gender throws and ends in the
			// empty-string return.
			joBody.put("gender", Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Gender", "1")).intValue());
			joBody.put("height", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Height", "170"));
			joBody.put("weight", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Weight", "60"));
			joBody.put("stride", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "StepStride", "45"));
			joBody.put("birth", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Birthday", "1980-01-01"));

			// 上傳上次讀取手環資料紀錄時間
			BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
			if (bleDeviceItem.getBleDeviceAddress() != null) {
				String strAddress = bleDeviceItem.getBleDeviceAddress().replaceAll(":", "");
				long dateline = Long.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, String.format("User_%1$s_Mac_%2$s_Last_Read_Band_Data_Time", userid, strAddress), String.valueOf(0)));
				// Sent in seconds under a key carrying the MAC, e.g. 90,000 ms becomes 90 under
				// LT_AABBCCDDEEFF.
				dateline /= 1000;
				joBody.put("LT_" + strAddress, dateline);
			}
			joRequest.put("body", joBody);

			Log.i(TAG, "updateUserInfo request sent");
			StringEntity entity = new StringEntity(joRequest.toString());
			request.setEntity(entity);

			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(request);
			String strResult = EntityUtils.toString(response.getEntity());
			return strResult;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only after an exception; the handler then fails to parse this and just logs.
		return "";
	}

	/**
	 * Runs updateUserInfo off the main thread and posts the reply and the logout flag to
	 * updateUserInfoHandler as one Message.
	 */
	class updateUserInfoRunnable implements Runnable {
		boolean logout;

		public updateUserInfoRunnable(boolean logout) {
			this.logout = logout;
		}

		@Override
		public void run() {

			String result = updateUserInfo();
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("result", result);
			data.putBoolean("logout", logout);
			msg.setData(data);
			updateUserInfoHandler.sendMessage(msg);
		}
	}

	/**
	 * Created during construction on the main thread, so handleMessage runs there; it only parses
	 * error_code from the reply and logs it.
	 */
	Handler updateUserInfoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			String result = data.getString("result");
			boolean logout = data.getBoolean("logout");

			Log.i(TAG, "result:" + result);

			try {
				JSONObject joResult = new JSONObject(result);
				// error_code must arrive as a string; a numeric or missing field throws and is
				// caught below.
				int error_code = Integer.valueOf((String) joResult.get("error_code"));
				Log.w(TAG, "ble login result : " + error_code);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

}
