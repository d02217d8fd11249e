/*
 * Runs a firmware update for the wristband whose name and address come from the local database: it
 * reads the device's firmware version, asks a server for the latest release, downloads the image,
 * then scans for the band and opens OtaSollavelStartActivity for it. Control moves mostly through
 * broadcasts caught by mUpdateReceiver. When the device version arrives, a worker thread fetches
 * the server reply and firmwareUpgradeHandler rebroadcasts it for comparison; a download-success
 * broadcast starts the reconnection scan. Static fields such as bleDevice, scanner,
 * CONNECTION_MODE, ota_doc_url and reconnectedDeviceList hold state shared with other screens.
 * progressDialog must be created by downloadServerFwFile before any download or upgrade broadcast
 * arrives.
 */
package com.lanratra.ibraceletplus.smartwristband2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sollavel.Ble.BleDevicesScanner;
import com.sollavel.Ble.BleScanCallback;
import com.sollavel.Ble.BleUtils;
import com.sollavel.Log.AmiccomLogWriter;
import com.lanratra.ibraceletplus.smartwristband2.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband2.bean.DownloadFile;
import com.lanratra.ibraceletplus.smartwristband2.util.SysUtils;
import com.lanratra.ibraceletplus.smartwristband2.widget.LoadingDialog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class OtaSollavelActivity extends BleFragmentActivity implements
		View.OnClickListener {
	protected static final String TAG = "OtaSollavelActivity";
	private LoadingDialog operatingDialog;
	/**
	 * The preferences come from getPreferences, private to this activity; the static editor is
	 * what initialSomeImportantVariable uses to reset the update flags.
	 */
	public static SharedPreferences sharedPref;
	public static SharedPreferences.Editor editor;
	private ProgressBar mProgressBar;
	private BluetoothAdapter bluetoothAdapter;
	private static ProgressDialog progressDialog;
	public static boolean logClosed = false;
	public static boolean isPaired = false; 
	/**
	 * Starts as unknown; the scan listener sets NORMAL_CONNECTION_MODE only for a device with no
	 * bond and otherwise leaves UNKNOWN_CONNECTION_MODE.
	 */
	public static int CONNECTION_MODE = -1;
	public static final int UNKNOWN_CONNECTION_MODE = -1;
	public static final int NORMAL_CONNECTION_MODE = 0;
	public static final int PAIRED_CONNECTION_MODE = 1;
	public static final int PAIRED_HID_CONNECTION_MODE = 2;
	public static boolean pairedHIDModeConnected = false;
	public static int enterOnce=0,disOnce=1;
	public static final long scanTime = 14000;
	private static final long SCAN_PERIOD = 500;
	public static BleDevicesScanner scanner;
	public static BluetoothDevice bleDevice;
	public static BleScanCallback bleScanCallback;
	public static AmiccomLogWriter Log = new AmiccomLogWriter();
	/**
	 * The timestamp text is computed once, when the class loads, so every instance in the same
	 * process sees the same value.
	 */
	public static String namingAllLog = new java.text.SimpleDateFormat("yyyy-MM-dd_HHmmss").format(new java.util.Date());
	/**
	 * While true, the scan listener only records matching devices and opens no further update
	 * screen, and back presses depend on OtaSollavelStartUpdate.lockBackPressed.
	 */
	public static boolean intoUpdate = false;
	private String deviceName, deviceAddress;
	private ServiceConnection scanCallbackServiceConnection;
	protected String fwVer, newFwVer;
	protected int phoneBattery;
	/**
	 * Holds devices whose address matched the bound band during scanning, each added once; it is
	 * static, so it outlives this activity until clearReconnDeviceList replaces it.
	 */
	private static List<BluetoothDevice> reconnectedDeviceList = new ArrayList<BluetoothDevice>();
	
	/**
	 * Set to the local path of the downloaded image by downloadServerFwFile.
	 */
	public static String ota_doc_url = "";
	private TextView tv_hw, tv_fw, tv_msg;
	private Button but_sle_firmware, but_upgrade_firmware;
	private LinearLayout re_return;
	/**
	 * startUpdate comes from the launching intent. bCheckFw marks that one device-version
	 * broadcast is awaited and is cleared once that broadcast is handled, so later ones are
	 * ignored.
	 */
	private boolean startUpdate = false, bCheckFw = false;
	private String startUpdateFwUrl;
	private TextView tv_usable_fw;
	private SharedPreferences share = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		bStopService = false;
		setContentView(R.layout.ota);
		
		sharedPref = getPreferences(Context.MODE_PRIVATE);
		editor = sharedPref.edit();
		
		// The helper opens database version 5; init reads the bound band through it, so it must
		// exist before init runs.
		iBraceletplusHelper =  new IBraceletplusSQLiteHelper(this, "ibraceletplus.db",null, 5);

		init();
		/*
		 * 如果要升级业务则直接下载固件
		 */ 
		Intent intent = getIntent();
		// A caller that already knows an update is available passes startUpdate, newFwVer and
		// fwUrl, which skips the version comparison and downloads at once.
		startUpdate = intent.getBooleanExtra("startUpdate", false);
		newFwVer = intent.getStringExtra("newFwVer");
		startUpdateFwUrl = intent.getStringExtra("fwUrl");
		if (startUpdate) {
			operatingDialog = new LoadingDialog(this);
			operatingDialog.setTips(getResources().getString(R.string.action_upgrade_firmware_reading_device_info));
			operatingDialog.setCanceledOnTouchOutside(false);
			operatingDialog.show();
			bCheckFw = true;
			// runOnUiThread runs the task immediately because onCreate is already on the UI
			// thread, so the download starts before onCreate returns.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					OtaSollavelActivity.this.downloadServerFwFile(startUpdateFwUrl);
				}
			});
		}
	}

	private void init() {
		/*
		 * 取得绑定的手环信息
		 */
        BleDeviceItem  bleDeviceItem=IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
        
        // A bound band must exist here; these two values are what the reconnection scan matches on
        // and what is passed to OtaSollavelStartActivity.
        this.deviceName=bleDeviceItem.getBleDeviceName();
        this.deviceAddress=bleDeviceItem.getBleDeviceAddress();
		
		share = super.getSharedPreferences("walknote", Context.MODE_PRIVATE);
		re_return=(LinearLayout)findViewById(R.id.return_back);
		re_return.setOnClickListener(this);
		tv_fw = (TextView) findViewById(R.id.tv_fw);
		tv_msg = (TextView) findViewById(R.id.tv_msg);
		tv_hw = (TextView) findViewById(R.id.tv_hw);
		but_sle_firmware = (Button) findViewById(R.id.but_sle_firmware);
		but_sle_firmware.setOnClickListener(this);
		but_upgrade_firmware = (Button) findViewById(R.id.but_upgrade_firmware);
		but_upgrade_firmware.setOnClickListener(this);
		tv_usable_fw = (TextView) findViewById(R.id.tv_usable_fw);
		mProgressBar = (ProgressBar) findViewById(R.id.progressbar_file);

		share.getString("fw", "");
		tv_fw.setText(getResources().getString(R.string.firmware_version) + "\n");
		tv_hw.setText(getResources().getString(R.string.hardware_version) + "\n");
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction("smartwristband2.BLESTATECHANGED_BROADCAST");
		intentFilter.addAction("smartwristband2.service.ota.updateiii");
		intentFilter.addAction("smartwristband2.SCANDEVICEDATA_BROADCAST");

		intentFilter.addAction("smartwristband2.ACTION_NOTIFY_DEVICE_FIRMWARE_VERSION");
		intentFilter.addAction("smartwristband2.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION");
		intentFilter.addAction("smartwristband2.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS");
		intentFilter.addAction("smartwristband2.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_ERROR");
		intentFilter.addAction("smartwristband2.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_START");
		intentFilter.addAction("smartwristband2.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_PROCEEDING");
		intentFilter.addAction("smartwristband2.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_SUCCESS");
		intentFilter.addAction("smartwristband2.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_ERROR");
		intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		intentFilter.addAction("smartwristband2.ACTION_NOTIFY_UPdateOTAEND");
		
		// The receiver is registered once per instance and unregistered in onDestroy; the battery
		// action keeps phoneBattery current while the screen lives.
		registerReceiver(mUpdateReceiver, intentFilter);
	}

	/**
	 * Each action is matched by exact string equality, and the branches run on the main thread, so
	 * they change views directly.
	 */
	private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("smartwristband2.SCANDEVICEDATA_BROADCAST")) {
			} else if (action
					.equals("smartwristband2.ACTION_NOTIFY_SCAN_DEVICE_TIMEOUT")) {
			} else if (action.equals("smartwristband2.service.ota.updateiii")){
			} else if (action.equals("smartwristband2.ACTION_NOTIFY_DEVICE_FIRMWARE_VERSION")) {	
				// operatingDialog stays null until a version check is started from onCreate or the
				// button, so a version broadcast arriving before that is ignored.
				if(operatingDialog == null) {
					return;
				}
				operatingDialog.hide();
				operatingDialog.dismiss();
				// Only the first version broadcast after a request is processed; clearing bCheckFw
				// makes duplicates return early.
				if(!OtaSollavelActivity.this.bCheckFw) {
					return;
				}
				OtaSollavelActivity.this.bCheckFw = false;
				fwVer = intent.getStringExtra("fwVer").trim();

				// The extra is hex text. After decoding, the characters from index 8 onward form
				// the displayed version, so the decoded text needs at least 8 characters.
				fwVer = SysUtils.hexStr2Str(fwVer);
				String szFwNum = fwVer.substring(8);
				tv_fw.setText(getResources().getString(R.string.firmware_version)
						+ "\n" + szFwNum);
				if (!SysUtils.isNetworkAvailable(OtaSollavelActivity.this)) {
					new AlertDialog.Builder(OtaSollavelActivity.this)
						.setMessage(R.string.app_network_error_not_available)
						.setPositiveButton(R.string.action_ok, null)
						.show();							
				} else {
					String szDeviceType = "";
					if(fwVer.length() == 12) {
						szDeviceType = fwVer.substring(4, 8);
					}

					// The decoded version goes to a worker thread because the HTTP request cannot
					// run on the UI thread.
					startGetFirmwareUpgradeInfoThread(fwVer);
				}
			}

			else if (action.equals("smartwristband2.BLESTATECHANGED_BROADCAST")) {
				intent.getIntExtra("state", 0);
			}

			else if (action.equals("smartwristband2.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION")) {
				int errorCode = intent.getIntExtra("errorCode", 0);
				String fwVer = intent.getStringExtra("firmwareVer");
				String updateTips = intent.getStringExtra("updateTips");
				// Each character from index 8 is replaced by its decimal character code and the
				// codes are concatenated, so a suffix "V012" gives 86,48,49,50, i.e. "86484950",
				// which parses to 86484950; the device version below is encoded the same way.
				char charFwVer1[] = fwVer.toCharArray();
				String szFwVer1 = "";
				for (int i = 8; i < charFwVer1.length; i++) {
					int nValue = charFwVer1[i];
					szFwVer1 += String.valueOf(nValue);
				}
				final String url = intent.getStringExtra("url");
				char charFwVer2[] = OtaSollavelActivity.this.fwVer.toCharArray();
				String szFwVer2 = "";
				for (int i = 8; i < charFwVer2.length; i++) {
					int nValue = charFwVer2[i];
					szFwVer2 += String.valueOf(nValue);
				}
				// A value that fails to parse stays 0. A five-character suffix such as "V0123"
				// gives "8648495051", which is above Integer.MAX_VALUE, so it ends as 0.
				int nServerVer = 0, nDeviceVer = 0, nInnerVer = 0;
				try {
					nServerVer = Integer.valueOf(szFwVer1);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				try {
					nDeviceVer = Integer.valueOf(szFwVer2);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}

				// The same encoding applied to "V000" gives 86484848, the lowest device version
				// that may be upgraded.
				char charVer3[] = "V000".toCharArray();
				String szVer3 = "";
				for (int i = 0; i < charVer3.length; i++) {
					int nValue = charVer3[i];
					szVer3 += String.valueOf(nValue);
				}
				try {
					nInnerVer = Integer.valueOf(szVer3);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				
				// A server error, a server number not above the device number, or a device number
				// below 86484848 shows the up-to-date dialog; for example, server 86484950 against
				// device 86484949 passes and offers the upgrade.
				if(errorCode != 0 || nServerVer <= nDeviceVer || nDeviceVer < nInnerVer) {
					OtaSollavelActivity.this.fwVer.substring(8);
					new AlertDialog.Builder(OtaSollavelActivity.this)
					.setTitle(R.string.app_info)
					.setMessage(String.format(getResources().getString(R.string.cur_firmware_version_is_newest), OtaSollavelActivity.this.fwVer))
					.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
						}	
					})
					.show();
					return;
				}
				// Keeps the server suffix as the target version; the download starts only when the
				// user confirms.
				newFwVer = fwVer.substring(8);
				new AlertDialog.Builder(OtaSollavelActivity.this)
					.setTitle(R.string.app_info)
					.setMessage(updateTips)
					.setPositiveButton(R.string.action_upgrade, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							downloadServerFwFile(url);
						}	
					})
					.setNegativeButton(R.string.action_cancel, null)
					.show();
					
			} else if (action.equals("smartwristband2.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS")) {
				// Reuses the dialog created in downloadServerFwFile, so that method must have run
				// before this broadcast.
				progressDialog.setTitle(R.string.upgrade_new_firmware_version);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMessage(getResources().getString(R.string.download_new_firmware_version_file_success));
				progressDialog.setProgress(100);
				progressDialog.setCanceledOnTouchOutside(false);
				// Drops the current link, then binds the scan service; once the band is seen
				// again, the listener in initializeScanner opens the update screen.
				disconnect(true);
				
				bluetoothAdapter = BleUtils.getBluetoothAdapter(getBaseContext());
				initializeScanner();
				
			} else if (action.equals("smartwristband2.ACTION_NOTIFY_UPdateOTAEND")) {
				new AlertDialog.Builder(OtaSollavelActivity.this)
					.setTitle(R.string.app_info)
					.setMessage(getResources().getString(R.string.upgrade_new_firmware_version_file_success))
					.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {							
							OtaSollavelActivity.this.finish();
						}	
					})
					.show();
				// The success dialog stays up while the link is reset and reconnected; pressing OK
				// closes this screen.
				disconnect(false);
				reconnectBleDevice(deviceAddress);
			} 
			else if (action.equals("smartwristband2.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_ERROR")) {
				progressDialog.hide();
				Toast.makeText(getApplicationContext(), R.string.download_new_firmware_version_file_error, Toast.LENGTH_SHORT)
					.show();
				
			} else if (action.equals("smartwristband2.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_START")) {
				intent.getStringExtra("message");
				
			} else if (action.equals("smartwristband2.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_PROCEEDING")) {
				int percent = intent.getIntExtra("percent", 0);

				intent.getIntExtra("byteRate", 0);
				intent.getIntExtra("elapsedTime", 0);
				// percent is applied as is, so it is expected to be in 0 to 100; a missing extra
				// reads as 0.
				progressDialog.setProgress(percent);
				progressDialog.setMessage(getResources().getString(R.string.upgrade_new_firmware_version_file_proceeding));
			} else if (action.equals("smartwristband2.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_SUCCESS")) {
				int percent = intent.getIntExtra("percent", 0);

				intent.getIntExtra("byteRate", 0);
				intent.getIntExtra("elapsedTime", 0);
				progressDialog.setProgress(percent);
				progressDialog.setMessage(getResources().getString(R.string.upgrade_new_firmware_version_file_success));
				progressDialog.hide();
			} else if (action.equals("smartwristband2.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_ERROR")) {
				
			} else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				// Percentage from level and scale: 45 of 100 gives 45 and 9 of 12 gives 75.
				// Integer division truncates, and scale must be non-zero.
				int current = intent.getExtras().getInt("level");
				int total = intent.getExtras().getInt("scale");
				phoneBattery = (int)((current*100)/total);
			}
		}
	};
	
	/**
	 * Disconnects before downloading. If createSDCardDir returns an empty path, nothing is
	 * downloaded and no dialog is created.
	 */
	private void downloadServerFwFile(String url) {
		disconnect(true);
		String szFileDir = SysUtils.createSDCardDir("/smartwristband2/firmware");
		if(szFileDir.length() != 0) {
			// Every download writes to the same fixed file name in the firmware folder.
			String szFilePath = szFileDir + "/OTA_XXX_XXX_VFFF.bin";
			ota_doc_url = szFilePath;
			DownloadFile downloadFile = new DownloadFile(this, url, szFilePath);
			downloadFile.execute();
			// The dialog is kept in a static field because the receiver's download and upgrade
			// branches update it.
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setTitle(R.string.upgrade_new_firmware_version);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage(getResources().getString(R.string.download_new_firmware_version_file_proceeding));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}
		
	}

	private void startGetFirmwareUpgradeInfoThread(String fwVer) {
		new Thread(new firmwareUpgradeRunnable(fwVer))
		.start();
	}

	/**
	 * Runs on the worker thread. The device type is characters 4 to 7 of a 12-character version
	 * and empty for any other length; it is formatted into the fw_upgrade_xml URL, which is posted
	 * with method=bracelet.firmwareupgrade. Any exception is printed and leaves the result as an
	 * empty string.
	 */
	private String firmwareUpgrade(String fwVer) {
		String result = "";
		try {
			String szDeviceType = "";
			if(fwVer.length() == 12) {
				szDeviceType = fwVer.substring(4, 8);
			}
			String fw_url = String.format(getString(R.string.fw_upgrade_xml),szDeviceType);
			HttpPost hp = new HttpPost(fw_url);
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("method", "bracelet.firmwareupgrade"));
			hp.setEntity(new UrlEncodedFormEntity(params));
			HttpResponse hr = new DefaultHttpClient().execute(hp);
			HttpEntity result_entity = hr.getEntity();
			result = EntityUtils.toString(result_entity, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Carries the device version to the worker thread, then hands the reply text and that version
	 * to firmwareUpgradeHandler in a Bundle.
	 */
	class firmwareUpgradeRunnable implements Runnable {
		String fw;
		firmwareUpgradeRunnable(String fwVer) {
			fw = fwVer;
		}
		@Override
		public void run() {
			String changes = OtaSollavelActivity.this.firmwareUpgrade(fw);
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("result", changes);
			data.putString("deviceFwVer", fw);
			msg.setData(data);
			firmwareUpgradeHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Built on the looper of the constructing thread, the main thread for an activity, so parsing
	 * and the rebroadcast run there. An empty or malformed reply throws JSONException, which is
	 * printed; no broadcast follows and the check ends silently.
	 */
	Handler firmwareUpgradeHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			Bundle data = message.getData();
			String result = data.getString("result");
			String fw = data.getString("deviceFwVer");
			Log.i(TAG, "upgrade result:" + result);
			try{
				JSONObject retObj = new JSONObject(result);
				JSONObject updateObj = retObj.getJSONObject("updateInfo");
				String serVersion = (String) updateObj.get("versionCode");
				String url = (String) updateObj.get("fwUrl");

				JSONObject tipsObj = updateObj.getJSONObject("updateTips");
				String strTips = (String) tipsObj.get("default");
				String app_lang = getResources().getString(R.string.app_lang);
				// The tips start from the "default" key and are replaced by the entry named by the
				// app_lang resource when that entry is present and not null.
				if(! tipsObj.isNull(app_lang)) {
					strTips = (String) tipsObj.get(app_lang);
				}
				Log.i(TAG, "ble auth result : " + 0);
				Intent intent = new Intent("smartwristband2.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION");
				intent.putExtra("errorCode", 0);
				intent.putExtra("firmwareVer", serVersion);
				intent.putExtra("updateTips", strTips);
				intent.putExtra("url", url);
				intent.putExtra("deviceFwVer", fw);
				// Rebroadcasting with errorCode 0 passes the comparison to the receiver's
				// server-version branch.
				sendBroadcast(intent);
			} catch(JSONException e) {
				e.printStackTrace();
			} catch(Exception e) {
				e.printStackTrace();
			}
			return true;
		}
	});

	/**
	 * Binds BleScanCallback and, once it is connected, starts a BleDevicesScanner with
	 * SCAN_PERIOD; the connection is kept so onDestroy can unbind it.
	 */
	private void initializeScanner() {
		Intent bindIntent = new Intent(this, BleScanCallback.class);
		scanCallbackServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className,
					IBinder rawBinder) {

				Log.i(TAG, "onServiceConnected");
				bleScanCallback = ((BleScanCallback.LocalBinder) rawBinder)
						.getService();
				BleScanCallback.BleServiceListener mBleServiceListener = new BleScanCallback.BleServiceListener() {

					@Override
					public void onLeScanListener(final BluetoothDevice device,
							int rssi, byte[] scanRecord, String scannedName) {
						Log.i(TAG, "device.getAddress()= " + device.getAddress());
						// Addresses are compared ignoring case; any other device is only logged.
						if (device.getAddress().equalsIgnoreCase(
								deviceAddress)) {
							if (OtaSollavelActivity.reconnectedDeviceList.contains(device) == false) {
								OtaSollavelActivity.reconnectedDeviceList
										.add(device);
							}
							// While the update screen runs, its reconnection scans only need the
							// list above; a second update screen must not start.
							if (intoUpdate) {
								return;
							}
							// Resets the four update flags before the matching device opens the
							// update screen.
							initialSomeImportantVariable();

							enteredUpdate = true;
							OtaSollavelActivity.bleDevice = device;
							OtaSollavelActivity.Log.i(
									TAG,
									"A device has been choice, name: "
											+ device.getName() + ", address: "
											+ device.getAddress());

							OtaSollavelActivity.isPaired = false;
							CONNECTION_MODE = UNKNOWN_CONNECTION_MODE;
							// Only an unbonded device gets NORMAL_CONNECTION_MODE; a bonded one
							// keeps UNKNOWN_CONNECTION_MODE.
							if (device.getBondState() == BluetoothDevice.BOND_NONE) {
								CONNECTION_MODE = NORMAL_CONNECTION_MODE;
							}
							OtaSollavelActivity.enterOnce = 0;

							Intent intent = new Intent(
									OtaSollavelActivity.this,
									OtaSollavelStartActivity.class);
							intent.putExtra(
									"DEVICE_NAME", deviceName);
							intent.putExtra(
									"DEVICE_ADDRESS",
									deviceAddress);
							OtaSollavelActivity.this.startActivity(intent);

							// The scanner is stopped and the progress dialog closed after the
							// update screen is requested; this step relies on progressDialog from
							// downloadServerFwFile.
							OtaSollavelActivity.scanner.stop();
							progressDialog.dismiss();
						}

					}
				};

				bleScanCallback.setServiceListener(mBleServiceListener);
				scanner = new BleDevicesScanner(bluetoothAdapter,
						bleScanCallback);
				scanner.setScanPeriod(SCAN_PERIOD);
				scanner.start();

			}

			@Override
			public void onServiceDisconnected(ComponentName classname) {
				bleScanCallback = null;
			}

		};

		bindService(bindIntent, scanCallbackServiceConnection, Context.BIND_AUTO_CREATE);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.return_back:
			finish();
			break;
		case R.id.but_sle_firmware:
			operatingDialog = new LoadingDialog(this);
			operatingDialog.setTips(getResources().getString(R.string.action_upgrade_firmware_reading_device_info));
			operatingDialog.setCanceledOnTouchOutside(false);
			
			operatingDialog.show();
			readDeviceInfo();
			// Setting bCheckFw lets the receiver's device-version branch handle the next version
			// broadcast.
			bCheckFw = true;
			break;
		}
	}

	/**
	 * Replaces the static list with a new empty one.
	 */
	public static void clearReconnDeviceList() {
		reconnectedDeviceList.clear();
		reconnectedDeviceList = null;
		reconnectedDeviceList = new ArrayList<BluetoothDevice>();
	}

	/**
	 * Matches on address exactly, case-sensitive, and checks the whole list even after a hit; an
	 * empty list gives false.
	 */
	public static boolean matchConnectedDeviceInNewList(String address) {
		boolean match = false;
		for (int i = 0; i < reconnectedDeviceList.size(); i++) {
			if (reconnectedDeviceList.get(i).getAddress().equals(address)) {
				match = true;
			}
		}
		return match;
	}

	/**
	 * Joins the addresses with commas and drops the trailing one, so two devices give "x,y" and an
	 * empty list gives "".
	 */
	public static String getScannedDeviceListString() {
		String listMsg = "";
		for (int i = 0; i < reconnectedDeviceList.size(); i++) {
			listMsg += reconnectedDeviceList.get(i).getAddress() + ",";
		}
		return listMsg.length() > 0 ? listMsg.substring(0, listMsg.length() - 1)
				: listMsg;
	}
	
	/**
	 * Writes 0 under four preference keys, committing after each write.
	 */
	private void initialSomeImportantVariable() {
		editor.putInt(getString(R.string.setting_modified), 0);
		editor.commit();
		editor.putInt(getString(R.string.updating_result), 0);
		editor.commit();
		editor.putInt(getString(R.string.first_disconnect_flag), 0);
		editor.commit();
		editor.putInt(getString(R.string.check_ota_loop), 0);
		editor.commit();
	}
	
	
	@Override
	public void onBackPressed() {
		// Back works normally outside an update; during an update it is blocked while
		// OtaSollavelStartUpdate.lockBackPressed is true.
		if(!intoUpdate){
			super.onBackPressed();
		}else if(!OtaSollavelStartUpdate.lockBackPressed){
			super.onBackPressed();
		}
	}


	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");
		initialSomeImportantVariable();
		// Unbinds only when initializeScanner set up the scan connection; the receiver registered
		// in init is always unregistered.
		if(scanCallbackServiceConnection != null) {
			unbindService(scanCallbackServiceConnection);
		}

		unregisterReceiver(mUpdateReceiver);
		
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Each return to this screen reconnects to the bound band when its address was loaded.
		if( deviceAddress != null )
			reconnectBleDevice(deviceAddress);
	}
	
	
	/**
	 * Set when the scan listener opens the update screen.
	 */
	private boolean enteredUpdate = false;
	
}
