/*
 * Drives a firmware update of the stored wristband over Bluetooth LE, from checking the server
 * version to streaming the image and reporting the result. The device version arrives by broadcast
 * and is sent to a server on a background thread; the JSON reply is re-broadcast and may lead to a
 * download into a fixed file on external storage. After the download the activity scans for the
 * stored address, connects, and on service discovery reads that file and probes GATT descriptors
 * to choose between the OTA command/data service and the 3/7-byte update service. startUpgrade
 * then sends the first request, and onDataAvailable runs the rest as a request/response state
 * machine. That machine shares filedata, head, currentBlock, currentAddress, updateCount and
 * progressDialog. Disconnects before success trigger up to three rescans.
 */
package com.lanratra.ibraceletplus.smartwristband2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sollavel.Ble.BleActionsReceiver;
import com.sollavel.Ble.BleService;
import com.sollavel.Ble.BleServiceListener;
import com.sollavel.CCallBack;
import com.sollavel.CallBack;
import com.sollavel.Utils;
import com.sollavel.Uuid;
import com.sollavel.UuidManager;
import com.lanratra.ibraceletplus.smartwristband2.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband2.bean.DownloadFile;
import com.lanratra.ibraceletplus.smartwristband2.util.SysUtils;
import com.lanratra.ibraceletplus.smartwristband2.widget.LoadingDialog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class OtaActivity extends BleFragmentActivity implements View.OnClickListener, BleServiceListener, ServiceConnection {
	private final static String TAG = OtaActivity.class.getSimpleName();
	/**
	 * Assigned in initDb on every onCreate; because it is static, it holds the helper of the
	 * activity created last.
	 */
	public static IBraceletplusSQLiteHelper iBraceletplusHelper;
	/**device deviceName*/
	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	/** deviceAddress*/
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS"; 

	/**
	 * Opened in init on the "walknote" preferences; only the "fw" key is read from it.
	 */
	private SharedPreferences share = null;
	private int otabut = 0;
	
	/** Firmware versions */
	protected String fwVer;

	/** phone battery level */
	protected int phoneBattery;
	
	/**ble service */
	private BleService bleService;
	/** device address*/
	private String deviceAddress;
	/** Name of the device*/
	private String deviceName;
	private TextView tv_fw,tv_msg;
	private Button but_sle_firmware;
	/** Device firmware code version*/
	protected int deviceVerion = 0;
	/**
	 * Set true only when the OTA end-success response arrives; onDisconnected checks it so it
	 * stops rescanning after a finished update.
	 */
	protected boolean bOtaSuccess = false;
	/** Progress bar*/
	private ProgressBar mProgressBar;
	private TextView tv_hw;
	private Button but_upgrade_firmware;
	private TextView tv_usable_fw;
	/**
	 * Destination that copyFile writes the bundled asset firmware to.
	 */
	private static final String UPDATE_FILE_PATH = Environment.getExternalStorageDirectory() + "/updatehex.hex";
	
	/**
	 * The OTA service and its data, command and status characteristics; onServiceDiscovered
	 * chooses OTA mode by finding UUID_OTA among the discovered services.
	 */
	private static final UUID UUID_OTA = UUID.fromString("0000feba-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_OTA_DATA = UUID.fromString("0000fa10-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_OTA_CMD = UUID.fromString("0000fa11-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_OTA_STATUS = UUID.fromString("0000fa12-0000-1000-8000-00805f9b34fb");
	/**
	 * The standard Characteristic User Description descriptor; its value is read to confirm which
	 * role a data or command characteristic plays.
	 */
	private static UUID CHARACTERISTIC_USER_DESCRIPTION = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");
	
	/**
	 * Compared with descriptor values in checkOTAdata and checkOTAcmd, and with eight file bytes
	 * in checkFile, using Arrays.equals.
	 */
	private static final byte[] OTA_DATA = new byte[]{0x4F, 0x54, 0x41, 0x5F, 0x44, 0x41, 0x54, 0x41};
	private static final byte[] OTA_CMD = new byte[]{0x4F, 0x54, 0x41, 0x5F, 0x43, 0x4D, 0x44};
	private static final byte[] HEAD_END = new byte[]{0x48, 0x45, 0x41, 0x44, 0x5F, 0x45, 0x4E, 0x44};
	private static final byte[] OTA_STATUS = new byte[]{0x4F, 0x54, 0x41, 0x5F, 0x53, 0x54, 0x41, 0x54, 0x55, 0x53};
	/**
	 * Status codes read from byte 3 of device responses. UNKNOWN_DATA_FORMAT and
	 * TERMINATE_PROCEDURE_UNSUCCESSFULLY share a value: the command-characteristic switch treats
	 * it as termination, and the data-characteristic switch treats it as a format error.
	 */
	private static final byte UNDEFINED_OP_CODE = 0x02;
	private static final byte UNKNOWN_DATA_FORMAT = 0x03;
	private static final byte TERMINATE_PROCEDURE_UNSUCCESSFULLY = 0x03;
	private static final byte NO_VERSION_VALUE_FOUND = 0x04;
	private static final byte PROCEDURE_NOT_COMPLETE = 0x05;
	
	/**
	 * Two-byte values a device may report in its status characteristic. STATUS_0 is the default
	 * until one is read; STATUS_2 at a block finish marks the whole update as done.
	 */
	private static final byte[] STATUS_0 = new byte[]{0x01, 0x00};
	private static final byte[] STATUS_1 = new byte[]{0x02, 0x00};
	private static final byte[] STATUS_2 = new byte[]{0x02, 0x01};
	/**
	 * Becomes true once the OTA data and command roles are confirmed. It selects the OTA branch in
	 * startUpgrade, checkFile and onDataAvailable.
	 */
	private boolean isOTA = false;
	/**
	 * Makes the probing in onServiceDiscovered run once; it is set only after the firmware file
	 * was found.
	 */
	private boolean isServiceDiscover = false;
	private boolean hasStatus = false;
	private boolean file1HasBeenSelected = false;
	private boolean file2HasBeenSelected = false;
	/**
	 * Set in autoUpdate when neither file is selected; the next startUpgrade consumes and clears
	 * it.
	 */
	private boolean flagForDisconnectATime = false;
	private boolean onDestroyed = false;
	private boolean firstConnect = true;
	private boolean dontActivelyReconnFromClient = false;
	/**
	 * True while the discovery countdown from onConnected is pending, so a second timer is not
	 * started.
	 */
	private boolean serviceDiscoverCountDown = false;
	private boolean firstDisconnectOnFLOW1 = false;
	/**
	 * Set when autoUpdate schedules the update-start request; the next UNDEFINED_OP_CODE on the
	 * command characteristic clears it instead of showing an error.
	 */
	private boolean sentDisconnectReqOnFLOW1 = false;
	/**
	 * Armed before each scan; the first scan result with deviceAddress clears it and schedules the
	 * connect.
	 */
	protected boolean bStartOtaScaning = false;
	/**
	 * Counts rescans after disconnects; reset to 0 when a download succeeds, and retries stop once
	 * it reaches 3.
	 */
	protected int otaTryTimes = 0;
	private BluetoothGattCharacteristic dataChar, cmdChar,writeCodeChar;
	/**
	 * Per-block tables built by checkFile in OTA mode: the device start address (3 bytes), the
	 * matching offset into filedata, and the 16-byte chunks still to send.
	 */
	private List<byte[]> startAddress;		
	private int[] startHead;				
	private int startcount;					
	private int[] updateCount;				
	/**
	 * Index of the block being transferred; advanced on each block-finish success.
	 */
	private int currentBlock;				
	private String filename;				
	/**
	 * Set to 1 in checkOTAcmd and to 2 after a successful status read. Because checkOTAstatus
	 * calls checkOTAcmd before it assigns 2, a device with a readable status characteristic ends
	 * in mode 2.
	 */
	private int OTAmode = 1; 				
	private int UpdateDone = 0; 			
	private int OneBinUpdateDone = 0; 		
	/**
	 * Replaced by the raw status characteristic value when it is read.
	 */
	private byte[] OTAstatus = STATUS_0; 	
	/**
	 * Three-byte device address of the chunk last sent; data responses are matched against it.
	 */
	private byte[] currentAddress; 			
	/**
	 * One of the four 8-digit binary format strings, chosen in checkFile from the first file byte;
	 * it stays unchanged if no string matches.
	 */
	private String CodeType;
	private byte counter_3Bytes;
	/**
	 * Chunk counter for the 7-byte protocol; it starts at 1 and is sent as a 4-byte big-endian
	 * value.
	 */
	private int counter_7Bytes;
	/**
	 * Read cursor into filedata. It starts at 4 in 3/7-byte mode, past the header, and at
	 * startHead[currentBlock] in OTA mode, and advances by 16 with each chunk.
	 */
	private int head;
	private File file;
	private byte[] updateData;
	/**
	 * Number of blocks, read from file bytes 16–19 as a big-endian value.
	 */
	private long blockSize;
	/**
	 * Shared by every download, connection and transfer step; its progress value also serves as
	 * the step counter for the percentage messages.
	 */
	private static ProgressDialog progressDialog;
	private CountDownTimer connectionCountDown = null;
	public CountDownTimer discoverServiceCountDown = null;
	/**
	 * The whole firmware file, read into memory by onServiceDiscovered.
	 */
	private byte[] filedata;
	/**
	 * Acquired in init and released in onDestroy, so the screen stays dimly on for the whole
	 * update.
	 */
	private PowerManager.WakeLock wl;
	private LoadingDialog operatingDialog;
	/**
	 * Set when a version check is requested; the firmware-version broadcast is acted on only once
	 * per request.
	 */
	private boolean bCheckFw = false;
	public static final String EXTRA_DATA = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_DATA";
	public static final String EXTRA_DEVICE_NAME = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_DEVICE_NAME";
	public static final String EXTRA_DEVICE_ADDRESS = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_DEVICE_ADDRESS";
	public static final String EXTRA_LOG_URI = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_LOG_URI";

	public static final String EXTRA_FILE_PATH = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_FILE_PATH";
	public static final String EXTRA_FILE_URI = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_FILE_URI";

	/**
	 * Registered in init and unregistered in onDestroy.
	 */
	private BroadcastReceiver bleActionsReceiver = new BleActionsReceiver(this);
	/**
	 * Matched against the first file byte written as 8 binary digits; for example, 0x05 gives
	 * "00000101", the application 7-byte format.
	 */
	private static final int FILE_CHOOSER = 0;
	private static final String AP_COMMAND_FORMAT_7BYTES = "00000101";
	private static final String OS_COMMAND_FORMAT_7BYTES = "00000100";
	private static final String AP_COMMAND_FORMAT_3BYTES = "00000001";
	private static final String OS_COMMAND_FORMAT_3BYTES = "00000000";

	/**
	 * Compared with the lowercased file-name text before the first underscore; the downloaded name
	 * OTA_XXX_XXX_VFFF.bin gives "ota".
	 */
	private static final String AP_HEAD = "app";
	private static final String OS_HEAD = "os";
	private static final String OTA_HEAD = "ota"; 
	
	/**
	 * Writes the update-start request to the OTA command characteristic with an acknowledged
	 * write. autoUpdate posts this object to a Handler, so run() executes on that Handler's
	 * looper; the thread itself is never started.
	 */
	private Thread sendDisconnectReqOnFLOW1Thread = new Thread(new Runnable() {
		@Override
		public void run() {
			Log.w(TAG, "sendDisconnectReqOnFLOW1Thread");
			BluetoothGattService updateService = bleService.getBleManager().getSupportedGattService(UUID_OTA);
			if (!onDestroyed) {
				BluetoothGattCharacteristic requestChar = updateService.getCharacteristic(UUID_OTA_CMD);
				requestChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
				requestChar.setValue(Utils.Request_Update_Start());
				bleService.getBleManager().writeCharacteristic(requestChar);
			}
		}
	});

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Sends the abort alert on the command characteristic without waiting for acknowledgment.
	 */
	private void sendAbortAlertOnFLOW1Thread() {
		BluetoothGattService updateService = bleService.getBleManager().getSupportedGattService(UUID_OTA);
		BluetoothGattCharacteristic abortChar = updateService.getCharacteristic(UUID_OTA_CMD);
		abortChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		abortChar.setValue(Utils.Request_Abort_Alert());
		bleService.getBleManager().writeCharacteristic(abortChar);
	}
	/**
	 * Sets the layout before init, because init looks up its views, and opens the database first,
	 * because init reads the stored device from it. With the startUpdate extra, it shows a loading
	 * dialog and begins downloading from the fwUrl extra at once.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		bStopService = false;
		this.setContentView(R.layout.ota);
		initDb();
		init();
		Intent intent = getIntent();

		startUpdate = intent.getBooleanExtra("startUpdate", false);
		newFwVer = intent.getStringExtra("newFwVer");
		startUpdateFwUrl = intent.getStringExtra("fwUrl");
		
		if(startUpdate){
			operatingDialog = new LoadingDialog(this);
			operatingDialog.setTips(getResources().getString(R.string.action_upgrade_firmware_reading_device_info));
			operatingDialog.setCanceledOnTouchOutside(false);
			operatingDialog.show();
			bCheckFw = true;
			// onCreate already runs on the UI thread, so runOnUiThread runs the download start
			// immediately.
			runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	downloadServerFwFile(startUpdateFwUrl);
                }
            });
		}
	}
	/**
	 * Opens the app database with schema version 5.
	 */
	private void initDb() {
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this,
				"ibraceletplus.db", null, 5);
	}
	/**
	 * Replaces UPDATE_FILE_PATH with the first file listed under the "fw" assets folder, deleting
	 * any older copy first.
	 */
	private void copyFile() {
		try {
			InputStream in = getAssets().open("fw/" + getAssets().list("fw")[0]);
			File outFile = new File(UPDATE_FILE_PATH);
			if (outFile.exists()) {
				outFile.delete();
			}
			outFile.createNewFile();
			inputstreamtofile(in, outFile);
			in.close();
			System.out.println("升级文件大小 ： " + outFile.length());
		} catch (IOException e) {
			// copy failures are ignored
		}
	}
	/**
	 * Copies the stream in 8 KB reads until read returns -1, then closes both streams.
	 */
	private void inputstreamtofile(InputStream ins,File file) throws IOException {
		OutputStream os = new FileOutputStream(file);
		int bytesRead = 0;
		byte[] buffer = new byte[8192];
		while ((bytesRead = ins.read(buffer, 0, 8192)) != -1) {
			os.write(buffer, 0, bytesRead);
		}
		os.close();
		ins.close();
	}
	/**
	 * Loads the saved device name and address, holds the wake lock, and registers both receivers.
	 * bindService completes asynchronously, so bleService stays null until onServiceConnected,
	 * which also starts the connection attempts.
	 */
	private void init(){
		BleDeviceItem bleDeviceInfo = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
		deviceName = bleDeviceInfo.getBleDeviceName();
		deviceAddress = bleDeviceInfo.getBleDeviceAddress();
		
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
		wl.acquire();
		
		this.registerReceiver(bleActionsReceiver, BleActionsReceiver.createIntentFilter());
		this.bindService(new Intent(this, BleService.class), this, BIND_AUTO_CREATE);
		
		// Every action mUpdateReceiver dispatches on; a broadcast whose action is not listed here
		// never reaches it.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("smartwristband2.BLESTATECHANGED_BROADCAST");
		intentFilter.addAction("smartwristband2.service.ota.updateiii");
		intentFilter.addAction("smartwristband2.SCANDEVICEDATA_BROADCAST");
		intentFilter.addAction("smartwristband2.ACTION_NOTIFY_SCAN_DEVICE_TIMEOUT");
		intentFilter.addAction("smartwristband2.ACTION_NOTIFY_DEVICE_FIRMWARE_VERSION");
		
		intentFilter.addAction("smartwristband2.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION");
		intentFilter.addAction("smartwristband2.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS");
		intentFilter.addAction("smartwristband2.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_ERROR");
		intentFilter.addAction("smartwristband2.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_START");
		intentFilter.addAction("smartwristband2.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_PROCEEDING");
		intentFilter.addAction("smartwristband2.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_SUCCESS");
		intentFilter.addAction("smartwristband2.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_ERROR");
		intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(mUpdateReceiver, intentFilter);
		share = super.getSharedPreferences("walknote", MODE_PRIVATE);
		
		re_return = (LinearLayout) this.findViewById(R.id.return_back);
		re_return.setOnClickListener(this);
		tv_fw = (TextView) this.findViewById(R.id.tv_fw);
		tv_msg = (TextView) this.findViewById(R.id.tv_msg);
		tv_hw = (TextView) this.findViewById(R.id.tv_hw);
		but_sle_firmware = (Button) this.findViewById(R.id.but_sle_firmware);
		but_sle_firmware.setOnClickListener(this);
		
		but_upgrade_firmware = (Button) this.findViewById(R.id.but_upgrade_firmware);
		but_upgrade_firmware.setOnClickListener(this);
		tv_usable_fw = (TextView) this.findViewById(R.id.tv_usable_fw);
		mProgressBar = (ProgressBar)this.findViewById(R.id.progressbar_file);
		String hw = share.getString("fw", "");
		// The version labels start without a value; the device version is added when its broadcast
		// arrives.
		tv_fw.setText(getResources().getString(R.string.firmware_version) + "\n" );
		tv_hw.setText(getResources().getString(R.string.hardware_version) + "\n" );
	}
	
	private LinearLayout re_return;
	
	/**
	 * Disconnects while the service is still bound, then unregisters, unbinds and releases the
	 * wake lock taken in init.
	 */
	@Override
	protected void onDestroy() {
		unregisterReceiver(mUpdateReceiver);
		if (bleService != null) {
			bleService.getBleManager().disconnect();
		}
		unregisterReceiver(bleActionsReceiver);
		this.unbindService(this);
		wl.release();
		super.onDestroy();
	}
	

	/**
	 * The select button reads device info and sets bCheckFw, so the version broadcast that follows
	 * runs the server check; the upgrade button calls startUpgrade directly.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.return_back:
				finish();
				break; 
			case R.id.but_sle_firmware:
				int power = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, 
						"temp_battery_value", String.valueOf(0))).intValue();
				operatingDialog = new LoadingDialog(this);
				operatingDialog.setTips(getResources().getString(R.string.action_upgrade_firmware_reading_device_info));
				operatingDialog.setCanceledOnTouchOutside(false);
				operatingDialog.show();
				readDeviceInfo(); 
				bCheckFw = true;
				break;	
			case R.id.but_upgrade_firmware:
				startUpgrade();
				break;
		}
	}
	/**
	 * Connects to the stored address; onServiceConnected registered this activity as the service
	 * listener for the connection callbacks.
	 */
	public void startOtaService(){
		Log.w(TAG, "startOtaService");
		bleService.getBleManager().connect(OtaActivity.this.getBaseContext(), deviceAddress);
	}

	/**
	 * Switches on resultCode 11, not on requestCode. It compares the first asset name without its
	 * extension against the stored "fw" value as text: asset "V102.bin" against "V101" compares
	 * "V102" > "V101", so the button offers an update.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(resultCode){
			case 11:		
				String fw = share.getString("fw", "");
				tv_fw.setText(getResources().getString(R.string.firmware_version) + "\n" + fw);
				
				String[] name = null;
				try {
					name = getResources().getAssets().list("fw");
				} catch (IOException e) {
					return;
				}
				if (name != null) {
					filename = name[0]; 
					if(filename.substring(0,filename.lastIndexOf(".")).compareTo(fw) > 0){
						otabut = 1;
						but_sle_firmware.setText(getResources().getString(R.string.butt_update));
					} else{
						but_sle_firmware.setText(getResources().getString(R.string.no_update_firmware));
						but_sle_firmware.setEnabled(false);
					}
					// The displayed version is cut at the first dot, while the comparison above
					// cuts at the last dot.
					tv_usable_fw.setText(getResources().getString(R.string.new_firmware_version)+"\n"+ name[0].substring(0,name[0].indexOf(".")));
				} else {
					tv_usable_fw.setText(getResources().getString(R.string.no_update_firmware));
				}
				break;
		}
	}
	
	/**
	 * check and upgrade
	 */
	private boolean startUpdate = false;
	private String startUpdateFwUrl;
	protected String firmwareFilename;
	/**
	 * Server version shown in the success dialog, set from the intent extra or from the server
	 * reply.
	 */
	protected String newFwVer;

	/**
	 * download server firmware file.
	 * @param url
	 */
	private void downloadServerFwFile(String url) {
		// 1. disconnect bracelet.
		disconnect(true);
		
		// 2. get firmware file directory of sdcard.
		String firmwareDir = SysUtils.createSDCardDir("/smartwristband2/firmware");
		if(firmwareDir.length()!=0) {
			String apkFimeName = "OTA_XXX_XXX_VFFF.bin";
			String filePath = firmwareDir + "/" + apkFimeName;
			// 3. download firmware file.
			new DownloadFile(OtaActivity.this, url, filePath) 
			.execute(new String[] {});
			// Creates the horizontal progress dialog that the download and upgrade broadcasts
			// update afterward.
			progressDialog = new ProgressDialog(OtaActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setTitle(R.string.upgrade_new_firmware_version);
			progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
		}
	}

	/**
	 * Prints the second argument with an "s" suffix and the third with "Bps"; the error branch
	 * passes elapsed time and byte rate in that order.
	 */
	private static String generateDisplayMsg(String msg, int speed, int expectedTime) {
		return new String(msg + "\n" + speed + " s\n" + expectedTime + " Bps");
	}
	
	/**
	 * Makes a blocking HTTP POST with method=bracelet.firmwareupgrade, so it runs on a worker
	 * thread. The URL is the fw_upgrade_xml resource formatted with characters 4–7 of a
	 * 12-character version (for "ABCDEFGHIJKL" that is "EFGH"), or with "" for other lengths. Any
	 * exception yields an empty body.
	 */
	private String firmwareUpgrade(String fwVer){
		String resStr = "";
		try{
			String type = "";
			if(fwVer.length() == 12){
				type = fwVer.substring(4, 8);
			}
			String url = String.format(getString(R.string.fw_upgrade_xml), type);
			HttpPost request = new HttpPost(url);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			params.add(new BasicNameValuePair("method", "bracelet.firmwareupgrade"));
			request.setEntity(new UrlEncodedFormEntity(params));
			DefaultHttpClient client = new DefaultHttpClient (); 
			HttpResponse httpResponse = client.execute(request); 
			HttpEntity httpEntity = httpResponse.getEntity();
			resStr = EntityUtils.toString(httpEntity,"utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resStr;
	}
	
	/**
	 * 启动检测布带固件版本及固件自动升级线程
	 * @param fwVer
	 */
	public void startGetFirmwareUpgradeInfoThread(String fwVer) {
		Thread t = new Thread(new firmwareUpgradeRunnable(fwVer));
		t.start();
	}
	
	/**
	 * Carries the device version so the reply and the version it was checked against reach the
	 * handler together.
	 */
	class firmwareUpgradeRunnable implements Runnable {
		String fw ;
		firmwareUpgradeRunnable(String fw ) {
			this.fw = fw ;
		}
		
		@Override
		public void run() {
			String result = firmwareUpgrade(fw);
			Message message = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("result", result);
			bundle.putString("deviceFwVer", fw);
			message.setData(bundle);
			// firmwareUpgradeHandler was built during activity construction on the main thread, so
			// this message is handled there.
			firmwareUpgradeHandler.sendMessage(message);
		}
	}
	
	/**
	 * Formats the current time in GMT+8 with a 12-hour "hh" field.
	 */
	public String createTimeStamp() {
		 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
		 sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		 Date d=new Date();
		 return sdf.format(d);
	}
	
	/***
	 * Receiver for scan, firmware and upgrade notifications
	 */
	private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if(action.equals("smartwristband2.SCANDEVICEDATA_BROADCAST")){
				String name = intent.getStringExtra("device_name");
				String address = intent.getStringExtra("device_mac_address");
				int rssi = intent.getIntExtra("device_rssi", 0);
				
				Log.i(TAG, String.format("scan device[%1$s] address[%2$s] rssi[%3$d]",
						name, address, rssi));
				
				if(name == null || address == null)
					return;
				
				// Acts on the first result for the stored address, compared without case, while
				// scanning is armed.
				if(bStartOtaScaning && address.equalsIgnoreCase(deviceAddress)){
					Log.w(TAG, String.format("fetch ota device[%1$s] address[%2$s] rssi[%3$d]",
							name, address, rssi));
					bStartOtaScaning = false;
					
					// Stops scanning, then connects five seconds later through mHandler.
					scanDevices(false);
					runOnUiThread(new Runnable() {
		                @Override
		                public void run() {
		        			Log.e(TAG,"start ota service");
		        			mHandler.postDelayed(new Runnable() {
		        				@Override
		        				public void run() {
		        					startOtaService();
		        				}
		        			}, 5000);
		                }
		            });
				}
			}else if(action.equals("smartwristband2.ACTION_NOTIFY_SCAN_DEVICE_TIMEOUT")){
				new AlertDialog.Builder(OtaActivity.this)
				.setMessage(R.string.device_conn_error)
				.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						scanDevices(false);
					}
				}).show();
			}
			// Starts a new if-chain rather than an else-if, so the two scan actions above also
			// pass through this chain without matching.
			if (action.equals("smartwristband2.service.ota.updateiii")) {
				System.err.println("update device...");
				startOtaService();
			} 
			else if (action.equals("smartwristband2.ACTION_NOTIFY_DEVICE_FIRMWARE_VERSION")) {
				operatingDialog.hide();
				operatingDialog.dismiss();
				if(!bCheckFw)
					return;
				bCheckFw = false;
				fwVer = intent.getStringExtra("fwVer").trim();
				fwVer = SysUtils.hexStr2Str(fwVer);
				String fwVer2 = fwVer.substring(8);
				tv_fw.setText(getResources().getString(R.string.firmware_version) 
						+ "\n" + fwVer2);
				if(!SysUtils.isNetworkAvailable(OtaActivity.this)) {
					new AlertDialog.Builder(OtaActivity.this)
					.setMessage(R.string.app_network_error_not_available)
					.setPositiveButton(R.string.action_ok, null).show();
					return;
				}
				
				if (fwVer.length() == 12) {
					@SuppressWarnings("unused")
					String type = fwVer.substring(4, 8);
				}
				
				startGetFirmwareUpgradeInfoThread(fwVer);
			} else if(action.equals("smartwristband2.BLESTATECHANGED_BROADCAST")){
				int state = intent.getIntExtra("state", 0);
				onNotifyBleState(state);
			} else if(action.equals("smartwristband2.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION")){
				int errorCode = intent.getIntExtra("errorCode", 0);
				String firmwareVer = intent.getStringExtra("firmwareVer");
				String updateInfo = intent.getStringExtra("updateTips");
				char[] fwArr = firmwareVer.toCharArray();
		        String fwStr = "";
		        for(int i = 8;i < fwArr.length; i++){
		        	fwStr += String.valueOf((int)fwArr[i]);
		        }
				Integer fwVerInt = 0;
				final String url = intent.getStringExtra("url");
				char[] fwArr2 = fwVer.toCharArray();
		        String fwStr2 = "";
		        for(int i=8;i<fwArr2.length;i++){
		        	fwStr2 += String.valueOf((int)fwArr2[i]);
		        }
		        try{
					fwVerInt = Integer.valueOf(fwStr);
		        }catch(NumberFormatException e){
		        	e.printStackTrace();
		        }
				Integer devFwVerInt = 0;
				try{
					devFwVerInt = Integer.valueOf(fwStr2);
		        }catch(NumberFormatException e){
		        	e.printStackTrace();
		        }
		        
		        // The minimum "V000" becomes 86484848, so a device version below it is never
		        // offered an update.
		        char[] fwArr3 = "V000".toCharArray();
		        String fwStr3 = "";
		        for(int i=0;i<fwArr3.length;i++){
		        	fwStr3 += String.valueOf((int)fwArr3[i]);
		        }
		        Integer minFwVer = 0;
				try{
					minFwVer = Integer.valueOf(fwStr3);
		        }catch(NumberFormatException e){
		        	e.printStackTrace();
		        }
		        
		        // Offers the download only if the server reported no error, the server version is
		        // higher, and the device is at or above the minimum.
		        if(errorCode == 0 && fwVerInt > devFwVerInt && devFwVerInt >= minFwVer){
					newFwVer = firmwareVer.substring(8);
					new AlertDialog.Builder(OtaActivity.this)
					.setTitle(R.string.app_info)
					.setMessage(updateInfo)
					.setPositiveButton(R.string.action_upgrade, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							downloadServerFwFile(url);
						}
					}).setNegativeButton(R.string.action_cancel, null).show();
		        }else{
		        	String curFwVer = fwVer.substring(8);
		        	new AlertDialog.Builder(OtaActivity.this)
					.setTitle(R.string.app_info)
					.setMessage(String.format(getResources().getString(R.string.cur_firmware_version_is_newest),curFwVer))
					.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
						}
					}).show();
		        }
			} else if (action.equals("smartwristband2.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS")) {
				progressDialog.setMessage(getResources().getString(R.string.download_new_firmware_version_file_success));
		        
		        otaTryTimes = 0;
				bOtaSuccess = false;
				bStartOtaScaning = true;
				scanDevices(false);
				scanDevices(true);
			} else if (action.equals("smartwristband2.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_ERROR")) {
				progressDialog.hide();
				Toast.makeText(getApplicationContext(), R.string.download_new_firmware_version_file_error, Toast.LENGTH_SHORT).show();
			} else if (action.equals("smartwristband2.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_START")) {
				String msg = intent.getStringExtra("message");
			} else if (action.equals("smartwristband2.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_PROCEEDING")) {
				int percent = intent.getIntExtra("percent",0);
				int byteRate = intent.getIntExtra("byteRate",0);
				int elapsedTime = intent.getIntExtra("elapsedTime",0);
				progressDialog.setProgress(percent);
				progressDialog.setMessage(getResources().getString(R.string.upgrade_new_firmware_version_file_proceeding));
			} else if (action.equals("smartwristband2.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_SUCCESS")) {
				int percent = intent.getIntExtra("percent",0);
				int byteRate = intent.getIntExtra("byteRate",0);
				int elapsedTime = intent.getIntExtra("elapsedTime",0);
				progressDialog.setProgress(percent);
				progressDialog.setMessage(getResources().getString(R.string.upgrade_new_firmware_version_file_success));
				progressDialog.hide();
			} else if (action.equals("smartwristband2.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_ERROR")) {
				int percent = intent.getIntExtra("percent",0);
				int byteRate = intent.getIntExtra("byteRate",0);
				int elapsedTime = intent.getIntExtra("elapsedTime",0);
				String errStr = intent.getStringExtra("errStr");
				String displayMessage = generateDisplayMsg(errStr, elapsedTime, byteRate);
				progressDialog.setProgress(percent);
				progressDialog.setMessage(displayMessage);
				progressDialog.hide();
			} else if(action.equals(Intent.ACTION_BATTERY_CHANGED)){
				int level = intent.getExtras().getInt(BatteryManager.EXTRA_LEVEL);
				int scale = intent.getExtras().getInt(BatteryManager.EXTRA_SCALE);
				phoneBattery =  100 * level / scale;
			}
		}
	};
	/**
	 * Parses updateInfo.versionCode, fwUrl and updateTips, and prefers the tips under the app_lang
	 * key over "default". It broadcasts them back to mUpdateReceiver with errorCode 0. An empty or
	 * malformed reply only prints a stack trace, so no dialog appears.
	 */
	Handler firmwareUpgradeHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			String result = bundle.getString("result");
			String deviceFwVer = bundle.getString("deviceFwVer");
			Log.i(TAG, "upgrade result:" + result);
			try {
				JSONObject object = new JSONObject(result);
				JSONObject resultObj = object.getJSONObject("updateInfo");
				String fwVer = (String)resultObj.get("versionCode");
				String fwUrl = (String)resultObj.get("fwUrl");
				
				JSONObject updateTipsObj = resultObj.getJSONObject("updateTips");
				String updateTips = (String)updateTipsObj.get("default");
				String language = getResources().getString(R.string.app_lang);
				if(!updateTipsObj.isNull(language)){
					updateTips = (String)updateTipsObj.get(language);
				}
				int code = 0;
				Log.w(TAG, "ble auth result : " + code);
				Intent myIntent = new Intent("smartwristband2.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION");
				myIntent.putExtra("errorCode", code);
				myIntent.putExtra("firmwareVer", fwVer);
				myIntent.putExtra("updateTips", updateTips);
				myIntent.putExtra("url", fwUrl);
				myIntent.putExtra("deviceFwVer", deviceFwVer);
				sendBroadcast(myIntent);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch(Exception e) {
				e.printStackTrace();
			}
			return true;
		}
	});
	
	/***
	 * connected
	 */
	@Override
	public void onConnected() {
		Log.i(TAG, "bleDevice connected");
		Log.i(TAG, "bleDevice connected");
		connectionCountDown.cancel();
		if (progressDialog == null || !progressDialog.isShowing())
			progressDialog = new ProgressDialog(this);
		progressDialog.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progressbar1));
		progressDialog.setProgress(0);
		if(firstConnect == true){
			Thread mthread = new Thread(new Runnable(){
				@Override
				public void run() {
					Message msg = new Message();
					msg.what = 2;
					mHandler.sendMessage(msg);
				}
			});
			if(!serviceDiscoverCountDown){
			discoverServiceCountDown = new CountDownTimer(10000,10000){

				@Override
				public void onFinish() {
					// The message is sent only when the manager's GATT state is not 0 and the
					// activity is not marked destroyed.
					if (bleService.getBleManager().getGattState() != 0) {
						if (onDestroyed == false){
							mthread.start();
						}else{
							Log.i(TAG, "UpdatedFragment has destroyed.");
						}
					} else {
						Log.i(TAG, "Discover successfully.");
					}
					serviceDiscoverCountDown = false;
				}

				@Override
				public void onTick(long arg0) {
					serviceDiscoverCountDown = true;
				}
				
			};
			discoverServiceCountDown.start();
			}
		}
		// Later reconnects skip the discovery check.
		firstConnect = false;
	}

	
	/**
	 * Used for the five-second delayed connect after a scan hit.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
	    	super.handleMessage(msg);
	    }
	};

	/***
	 * disconnected
	 */
	@Override
	public void onDisconnected(){
		Log.i(TAG, "bleDevice disconnected");
		if(!bOtaSuccess) {
			if(otaTryTimes < 3) {
				runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	        			Log.e(TAG,"start ota service");
	        			
	        			otaTryTimes++;
	        			Log.i(TAG, String.format("retry [%1$d] startOtaService", otaTryTimes));
	        			bStartOtaScaning = true;
	        			scanDevices(false);
						scanDevices(true);
	                }
	            });
			} else {
				new AlertDialog.Builder(OtaActivity.this)
				.setMessage(R.string.device_conn_error)
				.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						finish();	
					}
				}).show();
			}
		}
		progressDialog.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progressbar2));
		if(progressDialog.getProgress() > 0 && progressDialog.getProgress() < progressDialog.getMax()){
			progressDialog.setMessage(getResources().getString(R.string.disconnected) + " " + getResources().getString(R.string.update_unsuccessfully));
		}else{
			progressDialog.setMessage(getResources().getString(R.string.disconnected));
		}
		progressDialog.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progressbar2));
		if(progressDialog.getProgress() > 0 ){
			progressDialog.getProgress();
			progressDialog.getMax();
		}
	}

	/**
	 * Probes only until it has run once. It returns early without setting isServiceDiscover if the
	 * downloaded file is missing, so the next discovery tries again. If the OTA service exists,
	 * its data characteristic is probed; otherwise the 3-byte update service is checked.
	 */
	@Override
	public void onServiceDiscovered() { 
		Log.i(TAG, "onServiceDiscovered");
		if(!isServiceDiscover) {
				String path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/smartwristband2/firmware/OTA_XXX_XXX_VFFF.bin"; 
				file = new File(path);
				if(!file.exists()) {
					return;
				}
				filedata = read(file);
				if(!isOTA) {
					boolean has3Byte = true;
					for (int i = 0; i< bleService.getBleManager().getSupportedGattServices().size(); i++) {
						if (bleService.getBleManager().getSupportedGattServices().get(i).getUuid().equals(UUID_OTA)) {
							has3Byte = false;
							Handler mainHandler = new Handler(getBaseContext().getMainLooper());
							// checkOTAdata runs here and again from the main looper below, so the
							// descriptor read is issued twice.
							checkOTAdata(bleService.getBleManager().getSupportedGattServices().get(i));
							final BluetoothGattService bleGattService = bleService.getBleManager().getSupportedGattServices().get(i);
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									checkOTAdata(bleGattService);
								}
							});
							break;
						}
					}
					if(has3Byte)
						//Device is 3byte headUUID
						check3byteUUID();
					new CountDownTimer(30000,1000){
						@Override
						public void onFinish() {
						}

						@Override
						public void onTick(long arg0) {
						}
						
					}.start();
				}
		}
		isServiceDiscover = true;
	}

	/***
	 * *****checkOTAdata************************
	 * @param bleGattService
	 */
	private void checkOTAdata(final BluetoothGattService bleGattService) {
		BluetoothGattCharacteristic bleGattCharacteristic = bleGattService.getCharacteristic(UUID_OTA_DATA);
		if(bleGattCharacteristic != null) {
			bleService.getBleManager().readDescriptor(bleGattCharacteristic.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION),new CallBack() {
			@Override
			public void callBack(BluetoothGattDescriptor descriptor, int status) {
				if(status == BluetoothGatt.GATT_SUCCESS) {
					if(Arrays.equals(descriptor.getValue(),OTA_DATA))
						checkOTAstatus(bleGattService);
					else
						check3byteUUID();
				}else
					//Retrying reading descriptor
					checkOTAdata(bleGattService);
			}});
		} else
			check3byteUUID();
	}
	

	/***
	 * **********checkOTAstatus******************
	 * @param bleGattService
	 */
	private void checkOTAstatus(final BluetoothGattService bleGattService) {
		BluetoothGattCharacteristic bleGattCharacteristic = bleGattService.getCharacteristic(UUID_OTA_STATUS);
		Log.i(TAG,"Status exist: "+ ( bleGattCharacteristic != null));
		isOTA = true;
		if(bleGattCharacteristic != null) {
			hasStatus = true;
			bleService.getBleManager().readCharacteristic(bleGattService.getCharacteristic(UUID_OTA_STATUS), new CCallBack() {
				@Override
				public void callBack(final BluetoothGattCharacteristic statusCharacteristic, int status) {
					if(status ==  BluetoothGatt.GATT_SUCCESS) {
						checkOTAcmd(bleGattService);
						OTAmode = 2;
						OTAstatus = statusCharacteristic.getValue();
						// Logs two bytes, so the status value is expected to be at least two bytes
						// long.
						Log.i(TAG,"Get Status from device: " + String.format("%02x", OTAstatus[0]) + " " + String.format("%02x", OTAstatus[1]));
						SecAction(statusCharacteristic.getValue());
					} else {
						//Retrying reading characteristic
						checkOTAstatus(bleGattService);
					}
				}
			});
		} else {
			FirAction();
			checkOTAcmd(bleGattService);
		}
	}

	/***
	 * **********checkOTAcmd******************
	 * @param bleGattService
	 */
	private void checkOTAcmd(final BluetoothGattService bleGattService) {
		final BluetoothGattCharacteristic cmdChar = bleGattService.getCharacteristic(UUID_OTA_CMD);
		if(cmdChar != null) {
			OTAmode = 1;
			bleService.getBleManager().readDescriptor(cmdChar.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION),new CallBack() {
				@Override
				public void callBack(BluetoothGattDescriptor descriptor, int status) {
					if(status == BluetoothGatt.GATT_SUCCESS) {
						if(Arrays.equals(descriptor.getValue(),OTA_CMD)) {
							isOTA = true;
							showOTAuUID();
							invalidateOptionsMenu();
							bleService.getBleManager().indicateCharacteristic(cmdChar);
							Log.e(TAG,"Device is OTA");
							Message msg = new Message();
							Bundle bundle = new Bundle();
							bundle.putBoolean("startOta", true);
							msg.setData(bundle);
							startOtaHandler.sendMessageDelayed(msg, 5000);
						} else
							check3byteUUID();
					} else
						//Retrying reading characteristic
						checkOTAcmd(bleGattService);
				}
			});
		} else
			check3byteUUID();
	}
	/**
	 * Logs the startOta flag but calls startUpgrade whatever its value.
	 */
	Handler startOtaHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			boolean startOta = msg.getData().getBoolean("startOta");
			Log.i(TAG, "startOtaHandler result:" + startOta);
			startUpgrade();
			return true;
		}
		
	});

	/**
	 * In status 1 or 2 with both files selected, parses the file and sends the customer-version
	 * request. In mode 1 before the first disconnect, it posts the update-start request after two
	 * seconds.
	 */
	public void autoUpdate(){
		if((Arrays.equals(OTAstatus,STATUS_1) || Arrays.equals(OTAstatus,STATUS_2))
				&& file1HasBeenSelected == true && file2HasBeenSelected == true) {
			Log.w(TAG, "autoUpdate");
			checkFile(file,filedata);
			cmdChar = bleService.getBleManager().getSupportedGattService(UUID_OTA).getCharacteristic(UUID_OTA_CMD);
			cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			cmdChar.setValue(Utils.Request_Customer_Version());
			if( bleService.getBleManager().writeCharacteristic(cmdChar)) {
				Log.i(TAG,"Write first command: successful");
			} else {
				Log.i(TAG,"Write first command: failed");
			}
			progressDialog.setProgress(progressDialog.getProgress()+1);
			currentAddress = new byte[3];
		} else if((Arrays.equals(OTAstatus,STATUS_1) || Arrays.equals(OTAstatus,STATUS_2))
				&& file1HasBeenSelected == false && file2HasBeenSelected == false) {
			Log.i(TAG,"Program will resend 0x0900 first");
			flagForDisconnectATime = true;
		}
		if(OTAmode == 1 && !firstDisconnectOnFLOW1) {
			sentDisconnectReqOnFLOW1 = true;
			new CountDownTimer(2000,1000) {

				@Override
				public void onFinish() {
					new Handler().post(sendDisconnectReqOnFLOW1Thread);
				}

				@Override
				public void onTick(long millisUntilFinished) {
				}
				
			}.start();
		}
	}
	
	/**
	 * Parses the file header first through checkFile, which sets the block tables or the format
	 * and resets the progress maximum. In OTA mode it writes the customer-version request, and
	 * each response then drives onDataAvailable. Otherwise it enables notifications on the
	 * response characteristic and writes the start request from the enable callback, so the
	 * request goes out only after notifications are on.
	 */
	private void startUpgrade(){
		Log.w(TAG, "startUpgrade");
		checkFile(file,filedata);
		
		if(file != null && filedata != null) {
			if(isOTA) {
				Log.i(TAG,"Device is OTA");
				BluetoothGattService updateService = bleService.getBleManager().getSupportedGattService(UUID_OTA);
				StringBuilder stringBuilder = new StringBuilder();
				if(updateService != null) {
					cmdChar = updateService.getCharacteristic(UUID_OTA_CMD);
					cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		        	cmdChar.setValue(Utils.Request_Customer_Version());
		        	for (byte byteChar : cmdChar.getValue())
		        		stringBuilder.append(String.format("%02X ", byteChar));
				}
		        Log.i(TAG,"cmdChar: "+stringBuilder.toString());
				// Mode 2 with STATUS_0, or a pending flag from autoUpdate, runs reCheck; the flag
				// is cleared so it fires once.
				if((OTAmode == 2 && Arrays.equals(OTAstatus,STATUS_0)) || (flagForDisconnectATime)) {
					reCheck();
					flagForDisconnectATime = false;
				}
				Log.i(TAG,"Device is OTA");
				boolean result = bleService.getBleManager().writeCharacteristic(cmdChar);
				Log.e(TAG,"write characteristic : "+result);
				// Counts this request as one of the four fixed steps included in the progress
				// maximum.
				progressDialog.setProgress(progressDialog.getProgress()+1);
				// All-zero address until the update-start success loads the block's start address.
				currentAddress = new byte[3];
			} else {
				Log.i(TAG,"Device is 3bytes or 7bytes");
				UuidManager uuidManager = new UuidManager(this);
				Uuid uuid = uuidManager.get();
				BluetoothGattService updateService = bleService.getBleManager().getSupportedGattService(uuid.getUUID_UPDATE_CODE_SERVICE());
				writeCodeChar = updateService.getCharacteristic(uuid.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC());
							
				if(CodeType.equals(OS_COMMAND_FORMAT_3BYTES) || CodeType.equals(AP_COMMAND_FORMAT_3BYTES)) {
					writeCodeChar.setValue(Utils.Update_Code_Start_Request_Command_3Bytes());
				} else if(CodeType.equals(OS_COMMAND_FORMAT_7BYTES) || CodeType.equals(AP_COMMAND_FORMAT_7BYTES)){
					// The 7-byte start command carries file byte 0, bytes 1–2 as Cid, and byte 3.
					byte[] Cid = new byte[]{filedata[1],filedata[2]};
					writeCodeChar.setValue(Utils.Update_Code_Start_Request_Command_7Bytes(filedata[0],Cid, filedata[3]));
				}
				
				writeCodeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

				BluetoothGattCharacteristic respChar =updateService.getCharacteristic(uuid.getUUID_RESP_INDICATION_CHARACTERISTIC());
				
				bleService.getBleManager().notifyCharacteristic(respChar, true, new CallBack() {
					@Override
					public void callBack(BluetoothGattDescriptor descriptor, int status) {
						bleService.getBleManager().writeCharacteristic(writeCodeChar);
					}
				});
			}			
		}
	}

	private void showOTAuUID() {
		if(this != null)
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
				}
			});
	}

	/***
	 * Receving data from DFU device.
	 */
	@Override
	public void onDataAvailable(String deviceAddress, String uuidStr,
			String action, byte[] newValue) {
		Log.i(TAG,"onDataAvailable "+uuidStr + action);
		if(!isOTA) {
			if(Arrays.equals(newValue, Utils.Update_Code_End_Response_Command_Success_3Bytes())) {
				progressDialog.setMessage(getResources().getString(R.string.update_successfully));
				Log.i(TAG,"Update successfully");
			} else if(Arrays.equals(newValue, Utils.Update_Code_End_Response_Command_Fail_3Bytes())) {
				progressDialog.setMessage(getResources().getString(R.string.update_unsuccessfully));
				progressDialog.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progressbar2));
				Log.i(TAG,"Update unsuccessfully");
			}
				
	        // The local head holds the 4-byte big-endian chunk counter (counter 2 gives 00 00 00
	        // 02) and shadows the int field, so this.head is the file cursor.
	        byte[] Cid = new byte[]{filedata[1],filedata[2]};
	        byte[] head = ByteBuffer.allocate(4).putInt(counter_7Bytes).array();
	
			// After the start response, sends file bytes 4–19 with counter 1.
			if(Arrays.equals(newValue, Utils.Update_Code_Start_Response_Command_7Bytes(filedata[0],Cid, filedata[3]))) {
				Log.i(TAG,"Start successfully 7Bytes "+this.head);
				for(int i = 0; i < 16; i++) {
					updateData[i] = filedata[this.head];
					this.head++;
				}
				writeCodeChar.setValue(Utils.Send_Update_Code_Data_Request_7Bytes(head,updateData));
				bleService.getBleManager().writeCharacteristic(writeCodeChar);
			}
			// Matches the echo of the chunk just sent, built from the counter before it is
			// incremented. For a 36-byte file, chunks 4–19 and 20–35 go out, then head equals 36
			// and the end request is sent.
			if(Arrays.equals(newValue, Utils.Send_Update_Code_Data_Response_7Bytes(head,updateData))) {
				Log.i(TAG,"counter "+counter_7Bytes);
				Log.i(TAG,"Send successfully 7Bytes "+this.head);
				if(this.head == filedata.length) {
					writeCodeChar.setValue(Utils.Update_Code_End_Request_Command_7Bytes(filedata[0],Cid, filedata[3]));
					bleService.getBleManager().writeCharacteristic(writeCodeChar);
				} else {
					counter_7Bytes++;
					head = ByteBuffer.allocate(4).putInt(counter_7Bytes).array();
					for(int i = 0; i < 16; i++) {
						updateData[i] = filedata[this.head];
						this.head++;
					}
					writeCodeChar.setValue(Utils.Send_Update_Code_Data_Request_7Bytes(head,updateData));
					bleService.getBleManager().writeCharacteristic(writeCodeChar);
				}
			}
			if(Arrays.equals(newValue, Utils.Update_Code_End_Reponse_Command_Success_7Bytes(filedata[0],Cid, filedata[3]))) {
				progressDialog.setMessage(getResources().getString(R.string.update_successfully));
				Log.i(TAG,"Update successfully");
			} else if(Arrays.equals(newValue, Utils.Update_Code_End_Reponse_Command_Fail_7Bytes(filedata[0],Cid, filedata[3]))) {
				progressDialog.setMessage(getResources().getString(R.string.update_unsuccessfully));
				progressDialog.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progressbar2));
				Log.i(TAG,"Update unsuccessfully");
			}
			// The progress maximum here is the file length, so the percentage follows the cursor:
			// 18 of 36 shows 50%.
			progressDialog.setProgress(this.head);
			progressDialog.setMessage(String.valueOf((int) (100.0 * ((double) (progressDialog.getProgress()) / (double) (progressDialog.getMax())))) + "%");
		} else if(uuidStr.equals(UUID_OTA_CMD.toString())) {
				// Reads the length byte as unsigned through its hex text (0xFF gives 255). It must
				// equal the message length minus 2 and must not be 0.
				int length = Integer.parseInt(String.format("%02x", newValue[1]), 16);
				
				if(newValue.length-2 != length || length == 0) {
					progressDialog.setMessage(getResources().getString(R.string.error_incorrect_data_length));
					return;
				}
				// Byte 3 carries the status. An error code ends handling with a message, except
				// that one UNDEFINED_OP_CODE right after the disconnect request is swallowed.
				switch(newValue[3]) {
					case UNDEFINED_OP_CODE:
						if(!sentDisconnectReqOnFLOW1) {
							progressDialog.setMessage(getResources().getString(R.string.error_undefined_opcode));
						} else
							sentDisconnectReqOnFLOW1 = false;
						return;
					case TERMINATE_PROCEDURE_UNSUCCESSFULLY:
						progressDialog.setMessage(getResources().getString(R.string.error_terminate_unsuccessfully));
						return;
					case NO_VERSION_VALUE_FOUND:
						progressDialog.setMessage(getResources().getString(R.string.error_no_version_found));
						return;
					case PROCEDURE_NOT_COMPLETE:
						progressDialog.setMessage(getResources().getString(R.string.error_procedure_not_complete));
						return;
				}	
				// The first four bytes identify which response arrived, and each if-block below
				// handles one kind.
				byte[] cmdCharacteristicValue4 = new byte[]{newValue[0],newValue[1],newValue[2],newValue[3]};
	
				// The update-start response leads to a disconnect 600 ms later.
				if(Arrays.equals(cmdCharacteristicValue4, Utils.Response_Update_Start())) {
						new CountDownTimer(600,600){
		
							@Override
							public void onFinish() {
								bleService.getBleManager().disconnect();
							}
		
							@Override
							public void onTick(long arg0) {
								
							}
						}.start();
				}
				// Response bytes 4–7 must equal file bytes 0–3 before the product version is
				// requested.
				if (Arrays.equals(cmdCharacteristicValue4, Utils.Response_Customer_Version())) {
					byte[] cusver = new byte[]{newValue[4],newValue[5],newValue[6],newValue[7]};
					byte[] tool = new byte[]{filedata[0],filedata[1],filedata[2],filedata[3]};
					if (Arrays.equals(cusver, tool)) {
						Log.i(TAG,"Customer version matched.");
						// Step 2: request the product version
						if (cmdChar.setValue(Utils.Request_Product_Version()))
							Log.i(TAG,"Set next request: successful.");
						else
							Log.i(TAG,"Next request setting has failed.");
						
						if (bleService.getBleManager().writeCharacteristic(cmdChar))
							Log.i(TAG,"Write descriptor successfully.");
						else
							Log.i(TAG,"Descriptor-writing has failed.");
						progressDialog.setProgress(progressDialog.getProgress()+1);
						progressDialog.setMessage(String.valueOf((int) (100.0 * ((double) (progressDialog.getProgress()) / (double) (progressDialog.getMax())))) + "%");
					} else {
						progressDialog.setMessage(getResources().getString(R.string.error_match_customer));
					}
				}
				// Response bytes 4–7 must equal file bytes 4–7 before the firmware version is
				// requested.
				if (Arrays.equals(cmdCharacteristicValue4, Utils.Response_Product_Version())) {
					byte[] proVer = new byte[]{newValue[4],newValue[5],newValue[6],newValue[7]};
					byte[] tool = new byte[]{filedata[4],filedata[5],filedata[6],filedata[7]};
					if (Arrays.equals(proVer, tool)) {
						Log.i(TAG,"Product version matched.");
						// Step 3: request the firmware version
						if (cmdChar.setValue(Utils.Request_Firmware_Version()))
							Log.i(TAG,"Set next request successfully.");
						else
							Log.i(TAG,"Next request setting has failed.");
						
						if (bleService.getBleManager().writeCharacteristic(cmdChar))
							Log.i(TAG,"Write descriptor successfully.");
						else
							Log.i(TAG,"Descriptor-writing has failed.");
						progressDialog.setProgress(progressDialog.getProgress()+1);
						progressDialog.setMessage(String.valueOf((int) (100.0 * ((double) (progressDialog.getProgress()) / (double) (progressDialog.getMax())))) + "%");
					} else {
						progressDialog.setMessage(getResources().getString(R.string.error_match_product));
					}
				}
				// Builds 32-bit big-endian values from file bytes 8–11 and response bytes 4–7.
				// File 00 00 01 02 (258) against device 00 00 01 05 (261) proceeds. A top byte of
				// 0x80 or more makes parseInt throw.
				if (Arrays.equals(cmdCharacteristicValue4, Utils.Response_Firmware_Version())) {
					int toolProFw = Integer.parseInt(String.format("%02x",filedata[8]) + 
							String.format("%02x",(filedata[9])) + 
							String.format("%02x",(filedata[10])) + 
							String.format("%02x",(filedata[11])), 16);
					int proFw = Integer.parseInt(String.format("%02x",newValue[4]) + 
							String.format("%02x",(newValue[5])) + 
							String.format("%02x",(newValue[6])) + 
							String.format("%02x",(newValue[7])), 16);
					if (proFw >= toolProFw) {
						Log.i(TAG,"Firmware version matched.");
						// Step 4: start the update procedure
						if (cmdChar.setValue(Utils.Update_Procedure_Start()))
							Log.i(TAG,"Set next request successfully.");
						else
							Log.i(TAG,"Next request setting has failed.");
						
						if (bleService.getBleManager().writeCharacteristic(cmdChar))
							Log.i(TAG,"Write descriptor successfully.");
						else
							Log.i(TAG,"Descriptor-writing has failed.");
						progressDialog.setProgress(progressDialog.getProgress()+1);
						progressDialog.setMessage(String.valueOf((int) (100.0 * ((double) (progressDialog.getProgress()) / (double) (progressDialog.getMax())))) + "%");
					} else {
						progressDialog.setMessage(getResources().getString(R.string.error_match_firmware));
					}
				}
				// Enables notifications on the data characteristic and stops if checkFile built no
				// block table. Otherwise it loads 16 bytes from the block's file offset and writes
				// the first data request with length 0x10.
				if (Arrays.equals(cmdCharacteristicValue4, Utils.Update_Procedure_Start_Success())) {
					bleService.getBleManager().resetNotifyEnableCompleteFlag();
					Log.i(TAG,"Reset flag :" + (boolean) bleService.getBleManager().isFlagReset());
					
					//Enable DataCharacteristic notification
					dataChar = bleService.getBleManager().getSupportedGattService(UUID_OTA).getCharacteristic(UUID_OTA_DATA);
					if (dataChar != null)
						Log.i(TAG,"Get characteristic again: success");
					
					bleService.getBleManager().notifyCharacteristic(dataChar, true, new CallBack() {
						@Override
						public void callBack(BluetoothGattDescriptor descriptor, int status) {
						}
					});
					
					if (startHead == null) 
						return;
					head = startHead[currentBlock];
					Log.i(TAG,"head" + head);
					for (int i = 0; i < 16; i++) {
						updateData[i] = filedata[head];
						head++;
					}
					currentAddress = startAddress.get(currentBlock);
					Log.i(TAG,"startAddress " + Utils.byteArray2String(currentAddress));
					
					if (dataChar.setValue(Utils.Data_Request(currentAddress, new byte[]{0x10},updateData)))
						Log.i(TAG,"Set next request successfully.");
					else
						Log.i(TAG,"Next request setting has failed.");
					boolean notificationEnableCompleteFlag = (boolean)bleService.getBleManager().getNotifyEnableCompleteFlag();
					Log.i(TAG,"Enable: " + String.valueOf(notificationEnableCompleteFlag));
					// busy-wait until the data notification is enabled
					long startWait = System.nanoTime();
					// Spins until BleManager reports the data notification enabled, so the first
					// chunk is written only after that.
					while(!(boolean) bleService.getBleManager().getNotifyEnableCompleteFlag()){
					}
					long endWait = System.nanoTime();
					long waitTime = endWait - startWait;
					Log.i(TAG,"Waiting for notify enable : " + String.valueOf(waitTime) + " nano seconds");
					
					if (bleService.getBleManager().writeCharacteristic(dataChar))
						Log.i(TAG,"Write descriptor successfully.");
					else
						Log.i(TAG,"Descriptor-writing has failed.");
					progressDialog.setProgress(progressDialog.getProgress()+1);
					progressDialog.setMessage(String.valueOf((int) (100.0 * ((double) (progressDialog.getProgress()) / (double) (progressDialog.getMax())))) + "%");
					// The first chunk counts against this block; the data branch sends the rest.
					updateCount[currentBlock]--;
					Log.i(TAG,"Update_Procedure_Start complete, start data transfer ==============================================================================================================================");
				}
	
				
				// A finish success advances currentBlock, then sends the end request after the
				// last block or the start request for the next block. In status 2 it also marks
				// the update done.
				if (Arrays.equals(cmdCharacteristicValue4, Utils.Update_Procedure_Finish_Success())) {
					if(Arrays.equals(OTAstatus,STATUS_2)) {
						UpdateDone = 1;
						file1HasBeenSelected  = false;
						file2HasBeenSelected  = false;
					}
					OneBinUpdateDone = 1;
					currentBlock++;
					if(blockSize == currentBlock) {
						if (cmdChar.setValue(Utils.Update_Procedure_End()))
							Log.i(TAG,"Set next request successfully.");
						else
							Log.i(TAG,"Next request setting has failed.");
						
						if (bleService.getBleManager().writeCharacteristic(cmdChar))
							Log.i(TAG,"Write descriptor successfully.");
						else
							Log.i(TAG,"Descriptor-writing has failed.");
						progressDialog.setProgress(progressDialog.getProgress()+1);
						progressDialog.setMessage(String.valueOf((int) (100.0 * ((double) (progressDialog.getProgress()) / (double) (progressDialog.getMax())))) + "%");
						
					} else {
						if (cmdChar.setValue(Utils.Update_Procedure_Start()))
							Log.i(TAG,"Set next request successfully.");
						else
							Log.i(TAG,"Next request setting has failed.");
						
						if (bleService.getBleManager().writeCharacteristic(cmdChar))
							Log.i(TAG,"Write descriptor successfully.");
						else
							Log.i(TAG,"Descriptor-writing has failed.");
						progressDialog.setProgress(progressDialog.getProgress()+1);
						progressDialog.setMessage(String.valueOf((int) (100.0 * ((double) (progressDialog.getProgress()) / (double) (progressDialog.getMax())))) + "%");
					}
				}
				// Sets bOtaSuccess, so onDisconnected stops rescanning, and shows the new version
				// before closing the activity.
				if (Arrays.equals(cmdCharacteristicValue4, Utils.Update_Procedure_End_Success())) {
					progressDialog.setMessage(getResources().getString(R.string.update_successfully));
					Log.i(TAG,"Ota update successfully");
					progressDialog.dismiss();
					bOtaSuccess = true;
					new AlertDialog.Builder(OtaActivity.this)
					.setTitle(R.string.app_info)
					.setMessage(String.format(getResources().getString(R.string.action_upgrade_firmware_success_fmt),newFwVer))
					.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							finish();
						}
					}).show();
				}
		} else if(uuidStr.equals(UUID_OTA_DATA.toString())) {
			// The status byte is checked only when more than three bytes arrived.
			if(newValue.length > 3) {
				switch(newValue[3]) {
					case UNDEFINED_OP_CODE:
						progressDialog.setMessage(getResources().getString(R.string.error_undefined_opcode));
						return;
					case UNKNOWN_DATA_FORMAT:
						progressDialog.setMessage(getResources().getString(R.string.error_unknown_data_format));
						return;
				}	
			}
			
			byte[] cmdCharacteristicValue4 = new byte[]{newValue[0],newValue[1],newValue[2],newValue[3]};
			// Only a success response for the address last sent advances the transfer.
			if (Arrays.equals(cmdCharacteristicValue4, Utils.Data_Response_Success(currentAddress)) && newValue.length > 3) {
				// Adds 16 to the 3-byte address and pads the hex to six digits: 0x0010F0 + 16 =
				// 0x1100, "1100" padded to "001100", which becomes bytes 00 11 00. The next 16
				// file bytes follow on from head.
				if( updateCount[currentBlock] > 0) {
						// next address = current address + 16, as a 6-digit hex string
						int addr =  Integer.parseInt(String.format("%02x",currentAddress[0])+String.format("%02x",(currentAddress[1]))
								+String.format("%02x",(currentAddress[2])),16)+16;
						String hexString = Integer.toHexString(addr);
						int hexlength =  hexString.length();
						int hexfill = 6 - hexlength;
						if(hexfill > 0)
							for(int i = 0; i < hexfill; i++)
								hexString = "0" + hexString;
						currentAddress = Utils.hexStringToByteArray(hexString);
						Log.i(TAG,"currentAddress "+Utils.byteArray2String(currentAddress));
						for (int i = 0; i < 16; i++) {
							updateData[i] = filedata[head];
							head++;
						}
						
						dataChar.setValue(Utils.Data_Request(currentAddress,new byte[]{0x10},updateData));
						bleService.getBleManager().writeCharacteristic(dataChar);
						
						progressDialog.setProgress(progressDialog.getProgress()+1);
						progressDialog.setMessage(String.valueOf((int) (100.0 * ((double) (progressDialog.getProgress()) / (double) (progressDialog.getMax())))) + "%");
						updateCount[currentBlock]--;
				} else {
					// Finish the current block
					cmdChar.setValue(Utils.Update_Procedure_Finish());
					cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
					bleService.getBleManager().writeCharacteristic(cmdChar);
					
					progressDialog.setProgress(progressDialog.getProgress()+1);
					progressDialog.setMessage(String.valueOf((int) (100.0 * ((double) (progressDialog.getProgress()) / (double) (progressDialog.getMax())))) + "%");
				}
			} else
				Log.e(TAG,"onDataAvailable receive incorrect data");
		} else
			Log.e(TAG,"onDataAvailable incorrect UUID");
	}
	private void reCheck() {
	}
	
	/**
	 * check the 3-byte update service and its characteristics
	 */
	private void check3byteUUID() {
		Log.w(TAG, "check3byteUUID");
		BluetoothGattService updateService = null;
		BluetoothGattCharacteristic respChar = null;
		BluetoothGattCharacteristic writeCodeChar = null;
		UuidManager uuidManager = new UuidManager(this);
		Uuid uuid = uuidManager.get();
		for (int i = 0; i < bleService.getBleManager().getSupportedGattServices().size(); i++) {
			if(bleService.getBleManager().getSupportedGattServices().get(i).getUuid().equals(uuid.getUUID_UPDATE_CODE_SERVICE())) {
				updateService = bleService.getBleManager().getSupportedGattServices().get(i);
				break;
			}
		}
		if (updateService == null) {
			return;
		}
		for (int i = 0; i < updateService.getCharacteristics().size(); i++) {
			if(updateService.getCharacteristics().get(i).getUuid()
					.equals(uuid.getUUID_RESP_INDICATION_CHARACTERISTIC())) {
				respChar = updateService.getCharacteristics().get(i);
				break;
			}
		}
		if (respChar == null) {
			return;
		}
		if(!(respChar.getProperties() == BluetoothGattCharacteristic.PROPERTY_NOTIFY))
			return;
		for (int i = 0; i < updateService.getCharacteristics().size(); i++) {
			if(updateService.getCharacteristics().get(i).getUuid()
					.equals(uuid.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC())) {
				writeCodeChar = updateService.getCharacteristics().get(i);
				break;
			}
		}
		if (writeCodeChar == null) {
			return;
		}
		
		if(!(writeCodeChar.getProperties() == (BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_WRITE)))
			return;
	}

	/**
	 * check firmware file
	 * @param pictureFile
	 * @param bytes
	 */
	private void checkFile(File pictureFile,byte[] bytes) {
		Log.w(TAG, "checkFile");
		byte[] filedata = bytes;
		if(filedata != null && filedata.length > 0) {
			progressDialog.setProgress(0);
			String[] s = pictureFile.getName().toLowerCase().split("_");
			if(isOTA) {
				if(!s[0].toLowerCase().equals(OTA_HEAD))
					return;
				blockSize = Long.parseLong(String.format("%02x",filedata[16]) + 
						String.format("%02x",(filedata[17])) + 
						String.format("%02x",(filedata[18])) + 
						String.format("%02x",(filedata[19])), 16);
				Log.i(TAG,"blockSize "+blockSize );
				int headoffset = (int) ((8 * blockSize) + 28);
				int Requestoffset = (int) ((8 * blockSize) + 20);
				int startAddressoffset = 22;
				
				if(Requestoffset <= 0 || Requestoffset >= filedata.length)
					return;
				// Without the end marker at its computed offset, no block table is built, and the
				// later start-success handler returns early.
				if(Arrays.equals(new byte[]{filedata[Requestoffset],filedata[Requestoffset+1],filedata[Requestoffset+2],filedata[Requestoffset+3],filedata[Requestoffset+4],filedata[Requestoffset+5],filedata[Requestoffset+6],filedata[Requestoffset+7]},HEAD_END)) {
					startAddress = new ArrayList<byte[]>();
					startHead =new int[(int)blockSize];
					updateCount = new int [(int)blockSize];
					for (int i = 0; i < blockSize; i++) {
						startAddress.add(new byte[]{filedata[startAddressoffset],filedata[startAddressoffset+1],filedata[startAddressoffset+2]});
						updateCount[i] = (Integer.parseInt(String.format("%02x",filedata[startAddressoffset+3]) + 
								String.format("%02x",(filedata[startAddressoffset+4])) + 
								String.format("%02x",(filedata[startAddressoffset+5])),16) - Integer.parseInt(String.format("%02x",filedata[startAddressoffset]) + 
										String.format("%02x",(filedata[startAddressoffset+1])) + 
										String.format("%02x",(filedata[startAddressoffset+2])),16) + 1)/16;
						startHead[i] = Integer.parseInt(String.format("%02x",filedata[startAddressoffset]) + 
								String.format("%02x",(filedata[startAddressoffset+1])) + 
								String.format("%02x",(filedata[startAddressoffset+2])),16) + headoffset;
						Log.i(TAG,"startAddress "+Utils.byteArray2String(new byte[]{filedata[startAddressoffset],filedata[startAddressoffset+1],filedata[startAddressoffset+2]}) + " startHead " + startHead[i] + " updateCount " + updateCount[i]);
						startAddressoffset = startAddressoffset+8;
					}
					
					int sum=0;  
					for(int item:updateCount){
					    sum+=item;    
					}   
					
					currentBlock = 0;
					updateData = new byte[16];
					progressDialog.setProgress(0);
					// Each block takes its chunks plus a finish and a finish success, and the four
					// fixed steps are version requests and matches. For example, 64 and 32 chunks
					// give 96+4+4 = 104.
					progressDialog.setMax(sum + (int)(blockSize*2) + 4);
					Log.e(TAG,"progress dialog set max: "+sum + (int)(blockSize*2) + "4");
				} else
					return;
			} else {
				// For "os" or "app" files, the first byte as 8 binary digits selects the format:
				// 0x01 gives "1", padded to "00000001", the application 3-byte format. The cursor
				// starts at 4 and the progress maximum is the file length.
				if(s[0].toLowerCase().equals(OS_HEAD) || s[0].toLowerCase().equals(AP_HEAD)) {
					
					int headoffset = Integer.parseInt(String.format("%02x",filedata[1]) + 
					String.format("%02x",(filedata[2])), 16);
					String binarystring = Integer.toBinaryString(Integer.parseInt(String.format("%02x",filedata[0]),16));
					int binarylength = binarystring.length();
					int temp = 8 - binarylength;
					if(temp > 0)
						for(int i = 0; i<temp;i++) {
							binarystring="0"+binarystring;
						}
					if(s[0].equals(OS_HEAD)) {
						if(binarystring.equals(OS_COMMAND_FORMAT_3BYTES)) {
							CodeType = OS_COMMAND_FORMAT_3BYTES; // 3bytes
						} else if (binarystring.equals(OS_COMMAND_FORMAT_7BYTES)) {
							CodeType = OS_COMMAND_FORMAT_7BYTES; // 7bytes						
						}
					} else if(s[0].equals(AP_HEAD)) {
						if(binarystring.equals(AP_COMMAND_FORMAT_3BYTES)) {
							CodeType = AP_COMMAND_FORMAT_3BYTES;
						} else if(binarystring.equals(AP_COMMAND_FORMAT_7BYTES)) {
							CodeType = AP_COMMAND_FORMAT_7BYTES;
						}
					}
					Log.i(TAG, "code type: "+ CodeType);
					
					long length = pictureFile.length();
					counter_3Bytes = 0x01;
					counter_7Bytes = 1;
					head = 4;
					updateData = new byte[16];
					progressDialog.setProgress(0);
					progressDialog.setMax(filedata.length);
					Log.e(TAG,"progress dialog set max: "+filedata.length);
				} else
					return;
			}
		}
	}
	
	/**
	 * Takes the service, registers this activity as its listener and initializes Bluetooth; it
	 * stops there if initialization fails. It then starts a 10-second countdown whose tick posts a
	 * connect to the stored address.
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		bleService = ((BleService.LocalBinder) service).getService();
		bleService.setServiceListener(this);
		if (!bleService.getBleManager().initialize(this.getBaseContext())) {
			Log.i(TAG, "Unable to initialize Bluetooth");
			return;
		}
		Thread mthread = new Thread(new Runnable(){
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = 1;
				mHandler.sendMessage(msg);
			}
		});
		connectionCountDown = new CountDownTimer(10000,10000){
			@Override
			public void onFinish() {
				// Sends the message only if the manager's state is not 2 when the countdown ends
				// and the activity is not marked destroyed.
				if(bleService.getBleManager().getState() != 2) {
					if(onDestroyed == false)
						mthread.start();
					else
						Log.i(TAG, "UpdatedFragment has destroyed.");
				}
				else
					Log.i(TAG, "Connect successfully.");
			}
			@Override
			public void onTick(long arg0) {
				new Handler(getBaseContext().getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							bleService.getBleManager().connect(OtaActivity.this.getBaseContext(), deviceAddress);
						}
					});
			}
		};
		connectionCountDown.start();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		bleService = null;
	}
	
	/**
	 * Sizes the array from the file length and reads until it is full. On an exception the
	 * remaining bytes stay zero.
	 */
	private byte[] read(File file) {
		Log.i(TAG, "File size: " + file.length());
		byte[] contents = new byte[(int) file.length()];
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			int offset = 0;
			while (offset < contents.length) {
				int numRead = in.read(contents, offset, contents.length - offset);
				if (numRead > 0) {
					offset += numRead;
				}
			}
			Log.i(TAG, "Num bytes read: " + offset);
		} catch(FileNotFoundException fnfe) {
			Log.i(TAG, "File not found.");
		} catch (IOException ioe) {
			Log.i(TAG, ioe.toString());
		} finally { 
			try {
				Log.i(TAG, "Closing input stream.");
				in.close();
			} catch(FileNotFoundException fnfe) {
				Log.i(TAG, "File not found.");
			} catch (IOException ioe) {
				Log.i(TAG, ioe.toString());
			}
		}
		return contents;
	}

	/**
	 * Logs, then starts or stops the scan through scanLeDevice.
	 */
	private void scanDevices(boolean enable){
		Log.w(TAG, String.format("scan device %1$s", String.valueOf(enable)));
		scanLeDevice(enable);
	}
	
	private void FirAction() {
		
	}
	private void SecAction(byte[] value) {
		
	}
	
	public void onNotifyBleState(int state) {
		switch (state) {
		default:
			break;
		}
	}
}
