/*
 * Links the app to a wristband by sending intents to BluetoothLeService. Each intent carries a
 * "cmd" string in its extras plus that command's arguments. onCreate opens the shared SQLite
 * helper, loads stored settings, asks for the last saved device to be reconnected, and registers a
 * receiver for the camera and service-restart actions. onPause and onResume switch silence mode on
 * and off, and onDestroy stops the service when bStopService is set. Static helpers turn step
 * counts into distance and calories using the stored stride, weight and unit settings. Logout and
 * device authorization each run an HTTP POST on a worker thread and pass the response text to a
 * Handler on the activity's thread, which parses the JSON and acts on it.
 */
package com.lanratra.ibraceletplus.smartwristband2;

import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanratra.ibraceletplus.smartwristband2.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband2.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband2.theme.premier.CameraActivity;
import com.lanratra.ibraceletplus.smartwristband2.util.PollingUtils;
import com.lanratra.ibraceletplus.smartwristband2.util.SysUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BleFragmentActivity extends BaseActivity {

	/**
	 * Uses getClass() at run time, so log lines carry the concrete subclass's simple name rather
	 * than this class's.
	 */
	public final String TAG = this.getClass().getSimpleName();

	/**
	 * Static and replaced by initDb on every onCreate, so the static calc helpers and all
	 * instances share whichever helper was opened last.
	 */
	public static IBraceletplusSQLiteHelper iBraceletplusHelper;

	/**
	 * Request code passed with the enable-Bluetooth prompt started in init.
	 */
	private final static int REQUEST_ENABLE_BT = 1;

	protected String mCurFragmentName;
	/**
	 * Set by setFragment and cast to CameraFragment by every clicked* handler below.
	 */
	protected Fragment fragment;
	public BluetoothAdapter mBluetoothAdapter;

	public boolean sendTempToBle = false;

	/**
	 * Reset to -1 on each init.
	 */
	protected Integer mCurMenuItem;

	/**
	 * Static and filled by initErrorCodeMap. put replaces existing keys, so repeated onCreate
	 * calls refresh the texts without adding entries.
	 */
	public static HashMap<Integer, String> errorCodeMap = new HashMap<Integer, String>();

	/**
	 * Filled from the stored device in init or by setDeviceInfo, and reused by the restart action
	 * in the receiver to reconnect.
	 */
	private String mDeviceAddress;

	private Thread authDeviceThread;

	/**
	 * These three flags are read from running data as strings, with "true" as the default.
	 */
	private boolean bEnableRemoteControlCamera;
	private boolean bEnableVibrateMode;
	private boolean bEnableRingMode;

	/**
	 * Holds at most one error dialog; process_errorcode dismisses the previous one before showing
	 * another.
	 */
	private AlertDialog showingDialog = null;

	/**
	 * Wall-clock milliseconds at which the last auth request was started. The initial 0 makes the
	 * first startAuthDeviceThread call go to the network.
	 */
	private long last_auth_timestamp = 0;

	/**
	 * Registered in init only after Bluetooth is found, so it may be absent when onDestroy tries
	 * to unregister it.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, android.content.Intent intent) {
			String action = intent.getAction();
			if (action.equals("smartwristband2.TAKE_PICTURE")) {
				capturePicture();
			}else if (action.equals("smartwristband2.RESTART_SERVICE")) {

				// stopService matches the service by component, so this stops the running service.
				// The startService in reconnectBleDevice then creates it again with a connect
				// command.
				Intent disconnectRequest = new Intent(BleFragmentActivity.this, BluetoothLeService.class);
				Bundle args = new Bundle();
				args.putString("cmd", "disconnect");
				disconnectRequest.putExtras(args);
				disconnectRequest.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				boolean result = BleFragmentActivity.this.stopService(disconnectRequest);
				Log.d(TAG, "restart service request result=" + result);

				// Reconnects to the last known address, so a restart targets the same band.
				reconnectBleDevice(mDeviceAddress);
				
			}
		}
	};

	/**
	 * Last temperature sent to the band. Starting at 0 means a first updateTemp call with temp 0
	 * is treated as unchanged and skipped.
	 */
	private int lastTemp = 0;

	/**
	 * onDestroy stops BluetoothLeService only while this is true. It is forced back to true on
	 * every onCreate, so a subclass must clear it after that to keep the service running.
	 */
	protected boolean bStopService = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, so the static helper is already set while the base class's
		// onCreate executes.
		initDb();

		super.onCreate(savedInstanceState);

		bStopService = true;

		init();
	}

	private void initDb() {
		// Opens "ibraceletplus.db" at schema version 5; all running-data reads and writes in this
		// class go through this helper.
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "ibraceletplus.db", null, 5);
	}

	/**
	 * Passes raw bytes to the service as a "send" command in the "params" extra. startService
	 * starts the service if needed, or delivers the intent to the running one.
	 */
	public void writeBleCmd(byte[] value) {
		Intent writeBleCmd = new Intent(this, BluetoothLeService.class);
		Bundle args = new Bundle();
		args.putString("cmd", "send");
		args.putByteArray("params", value);
		writeBleCmd.putExtras(args);
		writeBleCmd.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ComponentName result = startService(writeBleCmd);

		Log.d(TAG, "writeBleCmd result=" + result.toString());
	}

    /**
     * Boolean.valueOf yields true only for the text "true" in any letter case, so any other stored
     * value disables the feature.
     */
    public void initSettings() {
		bEnableRemoteControlCamera = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
				"Enable_Remote_Control_Camera", String.valueOf(true)));
		
		bEnableVibrateMode = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
				"Enable_Vibrate_Mode", String.valueOf(true)));
		
		bEnableRingMode = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
				"Enable_Ring_Mode", String.valueOf(true)));
    }
    
	/**
	 * Steps run in this order: error texts, reset of the disconnect flag, settings, feature and
	 * adapter checks, enable prompt, reconnect to the stored device, and receiver registration.
	 */
	private void init() {
		initErrorCodeMap();

		// Cleared on every start; finishService sets it to true when the user ends the service.
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "ble_disconnect_mode", String.valueOf(false));
		mCurMenuItem = -1;

		initSettings();

		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
			finish();
		}
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		// Checks if Bluetooth is supported on the device.
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
			// This return also skips the reconnect and registerReceiver below, which is why
			// onDestroy tolerates an unregistered receiver.
			return;
		}
		// Ensures Bluetooth is enabled on the device. If Bluetooth is not
		// currently enabled,
		// fire an intent to display a dialog asking the user to grant
		// permission to enable it.
		if (!mBluetoothAdapter.isEnabled()) {
			// The prompt is asynchronous, so the reconnect below is requested whether or not the
			// user has enabled Bluetooth yet.
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}

		BleDeviceItem deviceLast = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
		// A reconnect is only asked for when a device address has been stored before.
		if (deviceLast.getBleDeviceAddress() != null) {
			mDeviceAddress = deviceLast.getBleDeviceAddress();
			
			reconnectBleDevice(mDeviceAddress);
		}

		// Both actions are custom broadcast strings; onDestroy removes the receiver again.
		IntentFilter filter = new IntentFilter();
		filter.addAction("smartwristband2.RESTART_SERVICE");
		filter.addAction("smartwristband2.TAKE_PICTURE");
		registerReceiver(receiver, filter);
	}

	/**
	 * Only the MAC address is kept; it is the address the restart action reconnects to.
	 */
	public void setDeviceInfo(String deviceName, String deviceMac) {
		mDeviceAddress = deviceMac;
	}

	/**
	 * Called with true from onPause and with false from onResume, so the service is told when the
	 * activity leaves and returns to the foreground.
	 */
	public void enterSilenceMode(boolean isSilence) {
		
		Intent intent = new Intent(this, BluetoothLeService.class);
		Bundle args = new Bundle();
		args.putString("cmd", "entersilencemode");
		args.putBoolean("enable", isSilence);
		intent.putExtras(args);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(intent);
	}

	@Override
	public void onResume() {
		// Any exception from the silence command or from super.onResume is logged and swallowed
		// instead of crashing the activity.
		try {
			enterSilenceMode(false);

			super.onResume();
		} catch (Exception e) {
			Log.e(TAG, "onResume exception: " + e.getMessage());
		}
	}

	@Override
	protected void onDestroy() {
		try {
			// Throws IllegalArgumentException when init returned before registering the receiver;
			// that case is logged and destruction continues.
			unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "receiver not registered");
		}
		if (bStopService) {
			stopService(new Intent(this, BluetoothLeService.class));
		}

		super.onDestroy();

	}

    /**
     * Rebuilds the mode byte from stored settings. Sleeping_Mode defaults to false, and vibrate
     * and ring default to true. It also refreshes the vibrate and ring fields.
     */
    public void updateBandMode(boolean isSleepMode)
    {
    	
    	boolean isSleepMode_from_phone = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Sleeping_Mode", String.valueOf(false)));
    	bEnableVibrateMode = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
				"Enable_Vibrate_Mode", String.valueOf(true)));
		
		bEnableRingMode = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
				"Enable_Ring_Mode", String.valueOf(true)));
		
    	byte[] valueData = new byte[4];
		int mode_flg = 0;
		
		// Each setting adds a distinct bit, so the sums act as a bitwise OR. For example, sleep
		// off with vibrate and ring on gives 0x40 + 0x20 = 0x60, and the frame is F4 01 60 60.
		if(isSleepMode_from_phone){
			mode_flg += 0x80;
		}
		
		if(bEnableVibrateMode){
			mode_flg += 0x40;
		}
		
		if(bEnableRingMode){
			mode_flg += 0x20;
		}
		
		valueData[0] = (byte) 0xF4;
		valueData[1] = 0x01;
		// The same mode byte is written into both positions 2 and 3.
		valueData[2] = (byte) mode_flg;
		valueData[3] = (byte) mode_flg;

		sendBleReq(valueData);

		Log.d(TAG, "ble updateBandMode : ");
		
    }
    
	/**
	 * Sends only when temp differs from the last value sent. Bit 0x80 is set when temp > 0, and
	 * bit 0x40 when flag == 1. For example, flag 1 and temp 25 give mode 0xC0 and the frame F2 03
	 * 00 C0 19.
	 */
	public void updateTemp(int flag, int temp) {
		if (temp != lastTemp) {
			int mode_flg = 0;

			if (temp > 0) {
				mode_flg += 0x80;
			} else {
				mode_flg += 0;
			}
			if (flag == 1) {
				mode_flg += 0x40;
			} else {
				mode_flg += 0x00;
			}

			byte[] valueData = new byte[5];
			valueData[0] = (byte) 0xF2;
			valueData[1] = 0x03;
			valueData[2] = (byte) 0x00;
			valueData[3] = (byte) mode_flg;
			// The cast keeps only the low 8 bits, so -5 is sent as 0xFB and 300 as 0x2C.
			valueData[4] = (byte) temp;

			sendBleReq(valueData);

			Log.i(TAG, "ble updateTemp : finish");
			// Updated only after the frame is handed to the service, so a repeated identical value
			// is logged as ignored.
			lastTemp = temp;
		} else {
			Log.d(TAG, "ble updateTemp : ignore");
		}
	}

	/**
	 * Does nothing when remote camera control is disabled. That flag is only reloaded by
	 * initSettings.
	 */
	public void capturePicture() {
		if (!bEnableRemoteControlCamera) {
			return;
		}

		Intent intent = new Intent(this, CameraActivity.class);
		startActivity(intent);
	}

	/**
	 * Converts steps to a distance with integer maths. For example, a stride of 45 and 1001 steps
	 * give 45 × 1001 / 100 = 450, with the remainder truncated.
	 */
	public static int calcDistance(int steps) {
		float stepStride = Float.valueOf("45");
		try {
			// An unreadable stride keeps the 45 default. The DistanceUnit parse below is not
			// guarded, so a non-numeric value throws NumberFormatException to the caller.
			stepStride = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "StepStride", "45"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		int DistanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));
		// The stride is converted by KM2MILE only when ble_type and DistanceUnit disagree in the
		// way tested here. Type 1 with unit 1 multiplies, and type 2 with unit 0 divides.
		if (CommonAttributes.ble_type == 1) {
			if (DistanceUnit == 1) {
				// The stride is truncated to an int before conversion, and ROUND_DOWN drops the
				// fraction of the converted value, so both steps round toward zero.
				stepStride = new BigDecimal(((int) stepStride) * CommonAttributes.KM2MILE).setScale(0, BigDecimal.ROUND_DOWN).floatValue();
			}
		} else if (CommonAttributes.ble_type == 2) {
			if (DistanceUnit == 0) {
				stepStride = new BigDecimal(((int) stepStride) / CommonAttributes.KM2MILE).setScale(0, BigDecimal.ROUND_DOWN).floatValue();
			}

		}
		// The cast binds to stepStride alone, so any fraction left in the stride is dropped before
		// multiplying by steps.
		return ((int) stepStride * steps) / 100;
	}

	/**
	 * Uses the same stride conversion as calcDistance and converts weight in the opposite
	 * direction. The result is steps × stride × weight × CALORIEQUOTE / 100000, truncated. For
	 * example, 1000 steps, stride 45 and weight 60 give 27 × CALORIEQUOTE.
	 */
	public static int calcCalorie(int steps) {
		float stepStride = Float.valueOf("45");
		float weight = Float.valueOf("60");
		try {
			stepStride = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "StepStride", "45"));
			// If the stride parses but the weight does not, the parsed stride is kept and the
			// weight stays at 60.
			weight = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Weight", "60"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		int DistanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));
		if (CommonAttributes.ble_type == 1) {
			if (DistanceUnit == 1) {
				stepStride = new BigDecimal(((int) stepStride) * CommonAttributes.KM2MILE).setScale(0, BigDecimal.ROUND_DOWN).floatValue();
				weight = new BigDecimal(((int) weight) / CommonAttributes.KM2MILE).setScale(0, BigDecimal.ROUND_DOWN).floatValue();
			}
		} else if (CommonAttributes.ble_type == 2) {
			if (DistanceUnit == 0) {
				stepStride = new BigDecimal(((int) stepStride) / CommonAttributes.KM2MILE).setScale(0, BigDecimal.ROUND_DOWN).floatValue();
				weight = new BigDecimal(((int) weight) * CommonAttributes.KM2MILE).setScale(0, BigDecimal.ROUND_DOWN).floatValue();
			}
		}

		return (int) (steps * (int) stepStride * (int) weight * CommonAttributes.CALORIEQUOTE / 100000.0F);
	}

	/**
	 * Same conversion as calcCalorie, but it reads MainActivity's helper and divides by 100
	 * instead of 100000. The same inputs therefore give 1000 times the value, 27000 × CALORIEQUOTE
	 * for the example above.
	 */
	public static int calcCalorie2(int steps) {
		float stepStride = Float.valueOf("45");
		float weight = Float.valueOf("60");
		try {
			stepStride = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(MainActivity.iBraceletplusHelper, "StepStride", "45"));
			weight = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(MainActivity.iBraceletplusHelper, "Weight", "60"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		int DistanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(MainActivity.iBraceletplusHelper, "DistanceUnit", "0"));
		if (CommonAttributes.ble_type == 1) {
			if (DistanceUnit == 1) {
				stepStride = new BigDecimal(((int) stepStride) * CommonAttributes.KM2MILE).setScale(0, BigDecimal.ROUND_DOWN).floatValue();
				weight = new BigDecimal(((int) weight) / CommonAttributes.KM2MILE).setScale(0, BigDecimal.ROUND_DOWN).floatValue();
			}
		} else if (CommonAttributes.ble_type == 2) {
			if (DistanceUnit == 0) {
				stepStride = new BigDecimal(((int) stepStride) / CommonAttributes.KM2MILE).setScale(0, BigDecimal.ROUND_DOWN).floatValue();
				weight = new BigDecimal(((int) weight) * CommonAttributes.KM2MILE).setScale(0, BigDecimal.ROUND_DOWN).floatValue();
			}
		}

		return (int) (steps * (int) stepStride * (int) weight * CommonAttributes.CALORIEQUOTE / 100.0F);
	}

	/**
	 * No unit conversion is applied here. Types 1, 16 and 17 give weight × steps × stride × 78 /
	 * 10^7; for 60 kg, 1000 steps and stride 45 that is 21.06. Types 2 and 10 give weight × 35 /
	 * 2000, which is 1.05 for weight 60 whatever the step count. Any other type returns 0.
	 */
	public static float calcSportCalorie(int steps, int type) {
		float stepStride = Float.valueOf("45");
		float weight = Float.valueOf("60");
		try {
			stepStride = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(MainActivity.iBraceletplusHelper, "StepStride", "45"));
			weight = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(MainActivity.iBraceletplusHelper, "Weight", "60"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		float calorie = 0;
		switch (type) {
		case 1:
		case 16:
		case 17:// 跑步
			calorie = weight * (steps * stepStride) * 78 / 10000000.0F;
			break;
		case 2:
		case 10:// 步行
			calorie = weight * 35 / 2000.0F;

			break;
		}

		return calorie;
	}

	/**
	 * Matches calcSportCalorie, except that types 2 and 10 scale by timelong. For example, weight
	 * 60 and timelong 10 give 60 × 350 / 2000 = 10.5.
	 */
	public static float calcSportCalorie2(int steps, int type, int timelong) {
		float stepStride = Float.valueOf("45");
		float weight = Float.valueOf("60");
		try {
			stepStride = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(MainActivity.iBraceletplusHelper, "StepStride", "45"));
			weight = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(MainActivity.iBraceletplusHelper, "Weight", "60"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		float calorie = 0;
		switch (type) {
		case 1:
		case 16:
		case 17:// 跑步
			calorie = weight * (steps * stepStride) * 78 / 10000000.0F;
			break;
		case 2:
		case 10:
			// 步行
			calorie = weight * (timelong * 35) / 2000.0F;
			break;
		}

		return calorie;
	}

	/**
	 * Returns "wifi" for Wi-Fi and otherwise the network's extra info in lower case. When there is
	 * no active network, getActiveNetworkInfo returns null, and the exception that follows is
	 * caught and turned into "".
	 */
	public String getNetType() {
		try {
			ConnectivityManager cwjManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cwjManager.getActiveNetworkInfo();
			String nettype = info.getTypeName().toLowerCase(Locale.getDefault()); // WIFI/MOBILE
			if (nettype.equalsIgnoreCase("wifi")) {
				return nettype;
			}
			nettype = info.getExtraInfo().toLowerCase(Locale.getDefault()); // 3gnet/3gwap/cmnet/cmwap/ctnet/ctwap
			return nettype;
		} catch (Exception e) {
			return "";
		}
	}

	public Fragment getFragment() {
		return fragment;
	}

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Used by updateBandMode and updateTemp; it goes through writeBleCmd to the service's "send"
	 * command.
	 */
	public void sendBleReq(byte[] value) {
		writeBleCmd(value);
	}

	public String getmCurFragmentName() {
		return mCurFragmentName;
	}

	public void setmCurFragmentName(String mCurFragmentName) {
		this.mCurFragmentName = mCurFragmentName;
	}

	/**
	 * These view handlers forward to the current fragment and require setFragment to have stored a
	 * CameraFragment. Another type throws ClassCastException, and null throws NullPointerException
	 * at the call.
	 */
	public void clickedTakePhoto(View view) {
		((CameraFragment) getFragment()).takePicture();
	}

	public void clickedGallery(View view) {
		((CameraFragment) getFragment()).clickedGallery(view);
	}

	public void clickedSwitchCamera(View view) {
		((CameraFragment) getFragment()).clickedSwitchCamera(view);
	}

	public void clickedSwitchVideo(View view) {
		((CameraFragment) getFragment()).clickedSwitchVideo(view);
	}

	public void clickedFlash(View view) {
		((CameraFragment) getFragment()).clickedFlash(view);
	}

	public void clickedFocusMode(View view) {
		((CameraFragment) getFragment()).clickedFocusMode(view);
	}

	public void clickedShare(View view) {
		((CameraFragment) getFragment()).clickedShare(view);
	}

	public void clickedTrash(View view) {
		((CameraFragment) getFragment()).clickedTrash(view);
	}

	public void clickedExposure(View view) {
		((CameraFragment) getFragment()).clickedExposure(view);
	}

	public void clickedExposureLock(View view) {
		((CameraFragment) getFragment()).clickedExposureLock(view);
	}

	public void clickedSettings(View view) {
		((CameraFragment) getFragment()).clickedSettings(view);
	}

	/**
	 * The userDisconnected extra tells the service whether the user asked for this disconnect.
	 */
	public void disconnect(boolean isClosedByUser) {
		Intent disconnectRequest = new Intent(this, BluetoothLeService.class);
		Bundle args = new Bundle();
		args.putString("cmd", "disconnect");
		args.putBoolean("userDisconnected", isClosedByUser);
		disconnectRequest.putExtras(args);
		disconnectRequest.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ComponentName result = startService(disconnectRequest);

		Log.d(TAG, "disconnect request result=" + result.toString());

	}

	
	/**
	 * The disconnect flag is written before the services are stopped, so it is already stored
	 * while the services shut down. stopService returns true only if a running service was
	 * stopped, and the result is only logged.
	 */
	public void finishService() {
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "ble_disconnect_mode", String.valueOf(true));
		Intent disconnectRequest = new Intent(this, BluetoothLeService.class);
		Bundle args = new Bundle();
		args.putString("cmd", "finish");
		disconnectRequest.putExtras(args);
		disconnectRequest.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		boolean result = this.stopService(disconnectRequest);

		Log.d(TAG, "finish request result=" + result);
		
		// Stops KeepAliveService as well, so ending the service here also stops that one.
		this.stopService(new Intent(BleFragmentActivity.this, KeepAliveService.class));
		
	}
	
	/**
	 * Also used by init and by the restart action. The address is passed in the extras as given,
	 * including null.
	 */
	public void reconnectBleDevice(String deviceMac) {
		Intent connectRequest = new Intent(this, BluetoothLeService.class);
		Bundle args = new Bundle();
		args.putString("cmd", "connect");
		args.putString("address", deviceMac);
		connectRequest.putExtras(args);
		connectRequest.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ComponentName result = startService(connectRequest);

		Log.d(TAG, "Connect result=" + result.toString());

	}

	/**
	 * The enable extra carries the manual flag through to the service's "synchistory" command.
	 */
	public void syncHistoryDataManual(boolean manual) {
		Intent intent = new Intent(this, BluetoothLeService.class);
		Bundle args = new Bundle();
		args.putString("cmd", "synchistory");
		args.putBoolean("enable", manual);
		intent.putExtras(args);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ComponentName result = startService(intent);

		Log.d(TAG, "syncHistoryDataManual result=" + result.toString());
	}

	/**
	 * Starting or stopping a scan is left to the service, which is chosen by the enable extra.
	 */
	public void scanLeDevice(final boolean enable) {
		Intent scanLeDevice = new Intent(this, BluetoothLeService.class);
		Bundle args = new Bundle();
		args.putString("cmd", "scanLeDevice");
		args.putBoolean("enable", enable);
		scanLeDevice.putExtras(args);
		scanLeDevice.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ComponentName result = startService(scanLeDevice);

		Log.d(TAG, "scanLeDevice result=" + result.toString());
	}

	@Override
	protected void onPause() {
		// Silence mode is requested before super.onPause, and onResume turns it off again.
		enterSilenceMode(true);
		super.onPause();
	}

	/**
	 * Starts the login screen, then clears the stored user data, then finishes this activity.
	 */
	protected void backToLogin() {
		Intent loginIntent = null;
		loginIntent = new Intent(this, LoginActivity.class);
		startActivity(loginIntent);

		resetLocalUserInfo();

		finish();
	}

	/**
	 * Deletes the session keys (passport, userid and names), the body profile used by the calc
	 * helpers, and the update state.
	 */
	public void resetLocalUserInfo() {
		Log.e(TAG, "ble:" + "resetLocalUserInfo");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "passport");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "userid");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "username");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "nickname");

		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "Gender");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "Height");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "Weight");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "StepStride");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "Birthday");

		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "update_userinfo_state");

		// The stored head image is removed only when createSDCardDir returns a non-empty path.
		String imagePath = SysUtils.createSDCardDir("/smartwristband2/imgs");
		if (imagePath.length() != 0) {
			SysUtils.deleteFile(imagePath + "/headimg.jpg");
		}

	}

	/**
	 * Fills the static map with localized texts for the server error codes handled in this class.
	 */
	private void initErrorCodeMap() {
		errorCodeMap.put(40000, getResources().getString(R.string.error_40000));
		errorCodeMap.put(40001, getResources().getString(R.string.error_40001));
		errorCodeMap.put(40002, getResources().getString(R.string.error_40002));
		errorCodeMap.put(40003, getResources().getString(R.string.error_40003));
		errorCodeMap.put(41001, getResources().getString(R.string.error_41001));
		errorCodeMap.put(41002, getResources().getString(R.string.error_41002));
		errorCodeMap.put(41003, getResources().getString(R.string.error_41003));
		errorCodeMap.put(41004, getResources().getString(R.string.error_41004));
		errorCodeMap.put(41005, getResources().getString(R.string.error_41005));
		errorCodeMap.put(41006, getResources().getString(R.string.error_41006));
		errorCodeMap.put(41007, getResources().getString(R.string.error_41007));
		errorCodeMap.put(42001, getResources().getString(R.string.error_42001));
		errorCodeMap.put(42002, getResources().getString(R.string.error_42002));
		errorCodeMap.put(42003, getResources().getString(R.string.error_42003));
		errorCodeMap.put(42004, getResources().getString(R.string.error_42004));
		errorCodeMap.put(42005, getResources().getString(R.string.error_42005));
	}

	/**
	 * Codes not in the map fall back to the error_40001 text, so callers always get a message.
	 */
	protected String getErrorCodeDesc(int errorCode) {
		String resultDesc = getResources().getString(R.string.error_40001);
		if (errorCodeMap.containsKey(errorCode)) {
			resultDesc = errorCodeMap.get(errorCode);
		}
		return resultDesc;
	}

	/**
	 * Shows a dialog only for 41004 and 42001–42005; every other code does nothing. OK leads to
	 * backToLogin for 41004, 42002, 42003 and 42005. 42001 and 42004 (titled as a warning) just
	 * close, and Cancel always just closes. A JSONException, such as a missing "body", is caught
	 * and no dialog is shown.
	 */
	protected void process_errorcode(int error_code, JSONObject result) {
		try {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A fresh view is inflated on each call. If it has no view with that id, title is null
			// and the dialog appears without a message.
			View dialog_box = inflater.inflate(R.layout.wheel_text_centered, null);
			TextView title = (TextView) dialog_box.findViewById(R.id.text);
			switch (error_code) {

			case 42001:
			case 42002:
			case 42003:
			case 42004:
			case 42005:
			case 41004:
				switch (error_code) {
				case 41004:
					if (title != null) {
						title.setText(getErrorCodeDesc(error_code));
					}
					// Dismissing before replacing keeps a single error dialog on screen.
					if (showingDialog != null) {
						showingDialog.dismiss();
						showingDialog = null;
					}
					showingDialog = new AlertDialog.Builder(this).setView(dialog_box).setTitle(R.string.app_info)
							.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									backToLogin();
								}
							}).setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							}).show();
					break;
				case 42001:
					if (title != null) {
						title.setText(getErrorCodeDesc(error_code));
					}
					if (showingDialog != null) {
						showingDialog.dismiss();
						showingDialog = null;
					}
					showingDialog = new AlertDialog.Builder(this).setView(dialog_box).setTitle(R.string.app_info)
							.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							}).setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							}).show();
					break;
				case 42002:
					if (title != null) {
						title.setText(getErrorCodeDesc(error_code));
					}
					if (showingDialog != null) {
						showingDialog.dismiss();
						showingDialog = null;
					}
					showingDialog = new AlertDialog.Builder(this).setView(dialog_box).setTitle(R.string.app_info)
							.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									backToLogin();
								}
							}).setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							}).show();
					break;
				case 42003:
					// the bound user name is shown masked in the message
					if (title != null) {
						String message = getErrorCodeDesc(error_code);
						if (!result.getJSONObject("body").isNull("bind_username")) {
							// Uri.decode undoes percent-encoding in the name sent by the server.
							String bind_username = Uri.decode((String) result.getJSONObject("body").get("bind_username"));
							int username_length = bind_username.length();
							// Names longer than six characters keep their first and last three:
							// "abcdefghij" becomes "abc***hij". Shorter names are shown unchanged.
							if (username_length > 6) {
								bind_username = bind_username.substring(0, 3) + "***" + bind_username.substring(username_length - 3);
							}
							// The error text is used as a format string, with the bound name as
							// its argument.
							message = String.format(message, bind_username);
						}
						title.setText(message);
					}
					if (showingDialog != null) {
						showingDialog.dismiss();
						showingDialog = null;
					}
					showingDialog = new AlertDialog.Builder(this).setView(dialog_box).setTitle(R.string.app_info)
							.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									backToLogin();
								}
							}).setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							}).show();
					break;
				case 42004:
					if (title != null) {
						title.setText(getErrorCodeDesc(error_code));
					}
					if (showingDialog != null) {
						showingDialog.dismiss();
						showingDialog = null;
					}
					showingDialog = new AlertDialog.Builder(this).setView(dialog_box).setTitle(R.string.app_warning)
							.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							}).setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							}).show();
					break;
				case 42005:
					if (title != null) {
						// Builds the same masked-name message as case 42003.
						String message = getErrorCodeDesc(error_code);
						if (!result.getJSONObject("body").isNull("bind_username")) {
							String bind_username = Uri.decode((String) result.getJSONObject("body").get("bind_username"));
							int username_length = bind_username.length();
							if (username_length > 6) {
								bind_username = bind_username.substring(0, 3) + "***" + bind_username.substring(username_length - 3);
							}
							message = String.format(message, bind_username);
						}
						title.setText(message);
					}
					if (showingDialog != null) {
						showingDialog.dismiss();
						showingDialog = null;
					}
					showingDialog = new AlertDialog.Builder(this).setView(dialog_box).setTitle(R.string.app_info)
							.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									backToLogin();
								}
							}).setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							}).show();
					break;
				}

				break;
			default:

				break;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acts only when body.auth_flag is present. The flag must parse as an Integer and error_code
	 * must be a string of digits. The flag is stored as Gear_Auth_Flag so that
	 * startAuthDeviceThread can reuse it without a request.
	 */
	public void process_authflag(JSONObject result) {

		try {

			if (!result.getJSONObject("body").isNull("auth_flag")) {
				int auth_flag = (Integer) result.getJSONObject("body").get("auth_flag");

				int error_code = Integer.valueOf((String) result.get("error_code"));
				Log.w(TAG, "addUserInfo result : " + error_code);

				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Gear_Auth_Flag", String.valueOf(auth_flag));

				// A non-zero flag first shows the matching error dialog, then doAuthFlagAction
				// applies the flag.
				if (auth_flag != 0) {
					process_errorcode(error_code, result);
				}

				doAuthFlagAction(auth_flag);

			}

		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 0 and unknown values do nothing. 1 asks the service to disconnect as a user action and then
	 * ends the whole process with System.exit(0). 2 only disconnects.
	 */
	protected void doAuthFlagAction(int auth_flag) {
		switch (auth_flag) {
		case 0:
			break;
		case 1:
			disconnect(true);
			System.exit(0);
			break;
		case 2:
			disconnect(true);
			break;
		default:
			break;
		}
	}

	/**
	 * Only the command is sent; the service supplies the personal data itself.
	 */
	protected void setPersonalInfo() {

		Intent intent = new Intent(BleFragmentActivity.this, BluetoothLeService.class);
		Bundle args = new Bundle();
		args.putString("cmd", "setpersonalinfo");
		intent.putExtras(args);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ComponentName result = startService(intent);

		Log.d(TAG, "writeBleCmd result=" + result.toString());
	}

	protected void readDeviceInfo() {
		Intent intent = new Intent(BleFragmentActivity.this, BluetoothLeService.class);
		Bundle args = new Bundle();
		args.putString("cmd", "readDeviceInfo");
		intent.putExtras(args);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(intent);
	}

	protected Thread logoutThread;

	/**
	 * Each call starts a new thread; nothing stops two logouts from running at once.
	 */
	public void startLogouThread() {
		logoutThread = new Thread(logoutRunnable);
		logoutThread.start();
	}

	/**
	 * The finally block runs whatever the response was, even when it is empty or not JSON. Local
	 * user data is therefore always cleared and the logout broadcast always sent.
	 */
	Handler logoutHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			String data = null;
			Bundle bundle = msg.getData();
			data = bundle.getString("result");

			Log.i(TAG, "logout result:" + data);

			try {
				JSONObject result = new JSONObject(data);

				int error_code = Integer.valueOf((String) result.get("error_code"));

				Log.w(TAG, "ble logout result : " + error_code);


			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				
				resetLocalUserInfo();

				Intent intent = new Intent("smartwristband2.ACTION_APP_LOGOUT");
				sendBroadcast(intent);
			}

			return true;
		}

	});

	/**
	 * Runs on the worker thread so the blocking HTTP call stays off the main thread, where Android
	 * forbids network access. The result is then passed to logoutHandler.
	 */
	Runnable logoutRunnable = new Runnable() {
		@Override
		public void run() {

			String data = logout();

			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("result", data);
			msg.setData(bundle);

			logoutHandler.sendMessage(msg);
		}
	};

	/**
	 * Posts a JSON envelope (command, seq_id from the current time, API version, source) whose
	 * body holds the passport token and phone details. Any exception is printed and leaves the
	 * return value "".
	 */
	private String logout() {
		String sRet = "";

		HttpPost httpRequest = new HttpPost("http://api.band-service.example:8081/ronaldo-member");
		JSONObject body = null;
		JSONObject param = new JSONObject();
		try {
			param.put("action_cmd", "logout");
			param.put("seq_id", String.valueOf(System.currentTimeMillis()));
			param.put("version", SysUtils.getApiVersion());
			param.put("source", "origin");

			body = new JSONObject();
			body.put("tid", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "passport", ""));
			body.put("vid", SysUtils.getVID());
			body.put("phone_id", SysUtils.getPhoneId(this));
			body.put("phone_name", SysUtils.getPhoneName());
			body.put("phone_os", SysUtils.getPhoneOS(this));
			body.put("app_version", SysUtils.getAppVersion(this));

			body.put("phone_type", Build.MODEL); // 手机型号

			String lang = getResources().getConfiguration().locale.getLanguage(); // 语言

			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// getSimCountryIso returns an empty string when there is no SIM, so "nation" is then
			// sent empty.
			String strOperator = tm.getSimCountryIso().toUpperCase();

			body.put("nation_code", SysUtils.get_nation_code(this));
			body.put("nation", strOperator);
			body.put("app_lang", URLEncoder.encode(getResources().getString(R.string.app_lang), "utf-8")); // 应用设置的语言
			body.put("sys_lang", lang); // 系统设置的语言

			BleDeviceItem deviceLast = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
			// The device name is sent only when a device address is stored; otherwise it is an
			// empty string.
			String bleDeviceName = "";
			if (deviceLast.getBleDeviceAddress() != null) {
				bleDeviceName = deviceLast.getBleDeviceName();
			}
			body.put("device_name", Uri.encode(bleDeviceName, "utf-8"));

			param.put("body", body);

			// the request body carries the session token, so only the command is logged
			Log.i(TAG, "updateUserInfo request:" + param.optString("action_cmd"));

			// 生成请求对象
			httpRequest.setEntity(new StringEntity(param.toString()));
			DefaultHttpClient httpClient = new DefaultHttpClient();
			// 获取响应对象
			sRet = EntityUtils.toString(httpClient.execute(httpRequest).getEntity());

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

		return sRet;
	}

	/**
	 * Within 24 × 60 × 60 × 1000 = 86,400,000 ms of the last request, the stored Gear_Auth_Flag
	 * (default 0) is applied again without going to the network. Otherwise a new request thread
	 * starts.
	 */
	public void startAuthDeviceThread() {
		long current_timestamp = System.currentTimeMillis();
		if (current_timestamp - last_auth_timestamp < 24 * 60 * 60 * 1000) {
			String auth_flag = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Gear_Auth_Flag", String.valueOf(0));
			doAuthFlagAction(Integer.valueOf(auth_flag));
		} else {
			authDeviceThread = new Thread(authRunnable);
			authDeviceThread.start();

			// The time is recorded when the thread starts, not when it succeeds, so a failed
			// request still blocks new requests for a day unless resetAuthInfo is called.
			last_auth_timestamp = current_timestamp;
		}
	}

	/**
	 * Broadcasts the server's error_code and then applies the auth flag. A response that is not
	 * valid JSON, including the "" returned on failure, is caught before anything is broadcast.
	 */
	Handler authHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			String data = null;
			Bundle bundle = msg.getData();
			data = bundle.getString("result");

			Log.i(TAG, "auth result:" + data);

			try {
				JSONObject result = new JSONObject(data);

				int error_code = Integer.valueOf((String) result.get("error_code"));

				Log.w(TAG, "ble auth result : " + error_code);

				Intent intent = new Intent("smartwristband2.ACTION_NOTIFY_AUTH_DEVICE");
				intent.putExtra("error_code", error_code);
				sendBroadcast(intent);

				process_authflag(result);

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return true;
		}

	});

	/**
	 * Reads the stored device on the worker thread. When no address is stored, no request is made
	 * and no message is sent.
	 */
	Runnable authRunnable = new Runnable() {
		@Override
		public void run() {

			BleDeviceItem deviceLast = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
			if (deviceLast.getBleDeviceAddress() != null) {
				String mDeviceName = deviceLast.getBleDeviceName();
				String mDeviceAddress = deviceLast.getBleDeviceAddress();

				String data = auth(mDeviceName, mDeviceAddress);

				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("result", data);
				bundle.putString("mac", mDeviceAddress);
				msg.setData(bundle);

				authHandler.sendMessage(msg);

			}

		}
	};

	/**
	 * Uses the same envelope as logout under the gear_auth command, with the passport token, MAC
	 * address, encoded device name and phone details in the body. It returns "" on any failure.
	 */
	private String auth(final String deviceName, final String deviceMacAddress) {
		String sRet = "";

		HttpPost httpRequest = new HttpPost("http://api.band-service.example:8081/ronaldo-gearcenter");
		JSONObject body = null;
		JSONObject param = new JSONObject();
		try {
			param.put("action_cmd", "gear_auth");
			param.put("seq_id", String.valueOf(System.currentTimeMillis()));
			param.put("version", SysUtils.getApiVersion());
			param.put("source", "origin");

			String tid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "passport", "");

			body = new JSONObject();
			body.put("tid", tid);
			body.put("mac_id", deviceMacAddress);
			String bindGearName = deviceName;

			body.put("device_name", Uri.encode(bindGearName, "utf-8"));
			body.put("vid", SysUtils.getVID());
			String lang = getResources().getConfiguration().locale.getLanguage(); // 语言

			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String strOperator = tm.getSimCountryIso().toUpperCase();

			body.put("nation_code", SysUtils.get_nation_code(BleFragmentActivity.this));
			body.put("nation", strOperator);
			body.put("app_lang", URLEncoder.encode(getResources().getString(R.string.app_lang), "utf-8")); // 应用设置的语言
			body.put("sys_lang", lang); // 系统设置的语言

			body.put("phone_id", SysUtils.getPhoneId(this));
			body.put("phone_name", SysUtils.getPhoneName());
			body.put("phone_os", SysUtils.getPhoneOS(this));
			body.put("app_version", SysUtils.getAppVersion(this));

			param.put("body", body);

			// the request body carries the session token, so only the command is logged
			Log.i(TAG, "auth request:" + param.optString("action_cmd"));

			// 生成请求对象
			httpRequest.setEntity(new StringEntity(param.toString()));
			DefaultHttpClient httpClient = new DefaultHttpClient();
			// 获取响应对象
			sRet = EntityUtils.toString(httpClient.execute(httpRequest).getEntity());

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

		return sRet;
	}

	/**
	 * Starts or stops the periodic location-update intent through PollingUtils. In either case it
	 * then tells the service directly, with the matching start flag.
	 */
	public void startLocation(boolean bStart) {

		if (bStart) {// 开始轮询服务
			System.out.println("Start polling service...");

			PollingUtils.startPollingService(this, 1, BluetoothLeService.class, "smartwristband2.ACTION_NOTIFY_REQUEST_LOCATION_UPDATE");
		} else {
			System.out.println("Stop polling service...");

			PollingUtils.stopPollingService(this, BluetoothLeService.class, "smartwristband2.ACTION_NOTIFY_REQUEST_LOCATION_UPDATE");

		}

		Intent intent = new Intent(BleFragmentActivity.this, BluetoothLeService.class);
		Bundle args = new Bundle();
		args.putString("cmd", "startLocation");
		args.putBoolean("start", bStart);
		intent.putExtras(args);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(intent);
	}

	/**
	 * Clearing both the timestamp and the stored flag makes the next startAuthDeviceThread call go
	 * to the network, with 0 as the fallback flag until the server answers.
	 */
	public void resetAuthInfo() {
		last_auth_timestamp = 0;
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "Gear_Auth_Flag");
	}

	/**
	 * Returns this activity as its own Context.
	 */
	@Override
	public Context getActivity() {
		return this;
	}

}
