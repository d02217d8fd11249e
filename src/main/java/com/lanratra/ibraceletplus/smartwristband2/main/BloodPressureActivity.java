/*
 * Runs a single blood pressure test against a connected wristband and shows a history of saved
 * readings. A start/stop button sends start or stop commands to BluetoothLeService through
 * startService. The service answers with broadcasts that the receiver turns into messages for
 * calcDataHandler, which displays the result, saves it to the database and stops the test. Each
 * save reloads the history on a worker thread, and handler then updates the list on the UI thread.
 * The bStart flag, shared by the button, the handlers and checkState, decides whether leaving the
 * screen needs a confirmation.
 */
package com.lanratra.ibraceletplus.smartwristband2.main;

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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanratra.ibraceletplus.smartwristband2.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband2.BluetoothLeService;
import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband2.bean.HealthDataHistoryInfoItem;

import java.util.ArrayList;

import me.imid.view.BloodPressureView;

public class BloodPressureActivity extends BleFragmentActivity {
	private BloodPressureView bloodPressureView;
	private LinearLayout bloodpressure_set_layout;
	/**
	 * Sensor type this screen accepts; data broadcasts carrying any other type are dropped in
	 * calcDataHandler.
	 */
	private int sensor_type = 2;
	/**
	 * True while a test is running; the button flips it, a finished reading clears it, and
	 * checkState reads it.
	 */
	private boolean bStart = false;
	private listHealthDataViewAdapter listAdapter;
	private ListView listView;
	private Thread mThread;

	/**
	 * Replaced whole by getListData on the worker thread and read by the adapter on the UI thread,
	 * so the adapter's count guards which rows may be read.
	 */
	private ArrayList<HealthDataHistoryInfoItem> healthDataarrayList;
	
	private final String SYSTEM_DIALOG_REASON_KEY = "reason";
	private final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
	private final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
	private TextView tvSportPlay;
	/**
	 * Registered in initView and unregistered in onDestroy, so it only acts while this activity
	 * exists.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action
					.equals("smartwristband2.ACTION_NOTIFY_SWITCH_SENSOR_TYPE_SUCCESS")) {
			} else if (action
					.equals("smartwristband2.ACTION_NOTIFY_SWITCH_SENSOR_TYPE_ERROR")) {
				// If the service reports a switch error, OK puts the stop image on the button and
				// sends the start command again.
				new AlertDialog.Builder(BloodPressureActivity.this)
						.setTitle(R.string.app_info)
						.setMessage(
								getResources()
										.getString(
												R.string.action_switch_sensor_heart_mode_error))
						.setPositiveButton(R.string.action_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										tvSportPlay
												.setBackgroundResource(R.drawable.sport_stop);
										startExcercise(sensor_type, true);
									}
								}).show();
			} else if (action
					.equals("smartwristband2.ACTION_NOTIFY_SENSOR_DATA")) {
				// A missing sensorType extra defaults to 1, which never matches sensor_type, so
				// such a broadcast is later ignored.
				int sensorType = intent.getIntExtra("sensorType", 1);
				int sensorData = intent.getIntExtra("sensorData", 0);				
				int sensorDataMin = intent.getIntExtra("sensorDataMin", 0);		
				Bundle bundle = new Bundle();
				bundle.putInt("sensorData", sensorData);
				bundle.putInt("sensorDataMin", sensorDataMin);
				// Readings are passed to calcDataHandler as a message: what 2, the sensor type
				// boxed in obj, and both values in the bundle.
				Message msg = Message.obtain();
				msg.obj = sensorType;
				msg.what = 2;
				msg.setData(bundle);
				calcDataHandler.sendMessage(msg);
			} else if (action
					.equals("smartwristband2.BLESTATECHANGED_BROADCAST")) {

				int state = intent.getIntExtra(
						"state", 0);
				// state 0: the device is no longer connected
				if (state == 0) {
					startExcercise(sensor_type, false);
					Toast.makeText(
							BloodPressureActivity.this,
							getResources().getString(
									R.string.app_device_error_not_available),
							Toast.LENGTH_LONG).show();
					finish();
				}
			} else if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				// Pressing Home stops the test and closes the screen; a recent-apps reason is
				// matched but does nothing.
				String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
				if (reason != null) {
					if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
						startExcercise(sensor_type, false);
						finish();
					} else if (reason
							.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
					}
				}
			}

		}

	};
	/**
	 * Handles sensor results on the main thread; only what 2 does any work.
	 */
	@SuppressLint("HandlerLeak")
	private Handler calcDataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 1:
				break;
			case 2:
				// obj was boxed from an int in the receiver, so this cast unboxes it back.
				int sensorType = (int)msg.obj;
				int sensorData = msg.getData().getInt("sensorData");
				int sensorDataMin = msg.getData().getInt("sensorDataMin");
				if(sensor_type != sensorType){
					return;
				}
				switch(sensor_type){
				// blood pressure sensor
				case 2:
					// One reading finishes the test: the view shows it, it is saved, the button
					// goes back to Start and the service gets a stop command.
					bloodPressureView.showResult(sensorData, sensorDataMin);
					DataMax = String.valueOf(sensorData);
					DataMin = String.valueOf(sensorDataMin);
					saveToDb(DataMax, DataMin);
					bStart = false;
					tvSportPlay.setText(R.string.sport_start);
					startExcercise(sensor_type, false);
					break;
				}
				break;
			}
		};
	};
	/**
	 * Last reading as strings; saveToDb resets both to "0" once the reading has been stored.
	 */
	private String DataMax ="0" ;
	private String DataMin = "0";
	/**
	 * Runs on the UI thread after the worker in refreshData finishes; getListData returns true on
	 * every path that completes, so case 1 is the one taken.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				listAdapter.notifyDataSetChanged();
				break;
			case 1:
				// Sets the count to the list size when it is below it; refreshData resets it to 0
				// first, so after a reload it becomes exactly the list size.
				if (listAdapter.count < healthDataarrayList.size())
					listAdapter.count = healthDataarrayList.size();
				listAdapter.notifyDataSetChanged();
				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_blood_pressure);
		// Field inherited from BleFragmentActivity, set here before the views and receiver are set
		// up.
		bStopService = false;
		initView();
		bloodpressure_set_layout = (LinearLayout)findViewById(R.id.bloodpressure_set_layout);
		bloodpressure_set_layout.setOnClickListener(new OnClickListener() {				
		@Override
			public void onClick(View v) {
				startActivity(new Intent(BloodPressureActivity.this,BloodPressureSetActivity.class));
			}
		});
		
	}

	private void initView() {
		((LinearLayout) findViewById(R.id.llBack))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// While a test is running, checkState shows a confirm dialog and the
						// screen stays open.
						if (checkState()) {
							return;
						}
						finish();
					}
				});
		inithearthistory();
		bloodPressureView = (BloodPressureView) findViewById(R.id.bloodPressureView);
		
		tvSportPlay = (TextView) findViewById(R.id.tvSportPlay);
		tvSportPlay.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The label is chosen from bStart before it is flipped. Starting from false, the
				// start command is sent, the text becomes Stop, and then bStart becomes true.
				if (bStart) {
					startExcercise(sensor_type, false);
					bloodPressureView.stopTest();
				} else {
					startExcercise(sensor_type, true);
					bloodPressureView.startTest();
				}
				if (bStart) {
					tvSportPlay.setText(R.string.sport_start);
				} else {
					tvSportPlay.setText(R.string.sport_stop);
				}
				bStart = !bStart;
			}
		});

		IntentFilter filter = new IntentFilter();
		filter.addAction("smartwristband2.ACTION_NOTIFY_SWITCH_SENSOR_TYPE_SUCCESS");
		filter.addAction("smartwristband2.ACTION_NOTIFY_SWITCH_SENSOR_TYPE_ERROR");
		filter.addAction("smartwristband2.ACTION_NOTIFY_SENSOR_DATA");
		filter.addAction("smartwristband2.BLESTATECHANGED_BROADCAST");
		filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		// API 33 and later take an export flag; RECEIVER_NOT_EXPORTED keeps other apps' broadcasts
		// out while system broadcasts still arrive.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * The parameters shadow the fields of the same names. A reading of 120 and 80 is stored; if
	 * either value is "0" or null, nothing is saved or refreshed.
	 */
	protected void saveToDb(String DataMax,String DataMin) {
		if (DataMax == null || DataMin==null || DataMax.equals("0") || DataMin.equals("0")) {
			return;
		}
		int nDataMax = Integer.parseInt(DataMax);
		int nDataMin = Integer.parseInt(DataMin);
		String userid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");		
		BleDeviceItem bleDeviceItem=IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
		// The device address is stored with its colons removed, the same form getListData uses for
		// its query.
		String bleDeviceAddress=bleDeviceItem.getBleDeviceAddress()!=null?bleDeviceItem.getBleDeviceAddress().replaceAll(":", ""):"";
		// Type code 4 matches the one getListData queries, so new rows show up in this history
		// list.
		IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(iBraceletplusHelper,
				nDataMax,nDataMin, 4,
				userid,bleDeviceAddress);
		this.DataMax ="0";
		this.DataMin = "0";
		// Reloads the list so the new row appears.
		refreshData();

	}

	private void inithearthistory() {
		listView = (ListView) findViewById(R.id.lvContent);
		listAdapter = new listHealthDataViewAdapter(this);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

			}
		});
		refreshData();
	}

	/**
	 * synchronized so that two calls cannot each start a worker thread.
	 */
	private synchronized void refreshData() {
		// The count is zeroed, and the list told, before the load so the list shows no rows while
		// healthDataarrayList is being replaced on the worker thread.
		listAdapter.count = 0;
		listAdapter.notifyDataSetChanged();
		// If a load is already running, no second one starts; that load's what-1 message still
		// restores the count once it completes.
		if (mThread != null && mThread.isAlive()) {
			return;
		} else {
			mThread = new Thread() {
				public void run() {
					Message mesg = new Message();
					if (getListData())
						mesg.what = 1;
					else
						mesg.what = 0;
					handler.sendMessage(mesg);
				}
			};
			mThread.start();
		}
	}

	/**
	 * Runs on the worker thread. It clears the old list, then replaces it with a fresh query for
	 * the current user id and device address.
	 */
	public boolean getListData() {
		if (healthDataarrayList != null)
			healthDataarrayList.clear();
		String userid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");		
		BleDeviceItem bleDeviceItem=IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
		String bleDeviceAddress=bleDeviceItem.getBleDeviceAddress()!=null?bleDeviceItem.getBleDeviceAddress().replaceAll(":", ""):"";
		healthDataarrayList = IBraceletplusSQLiteHelper.getHealthDataHistoryInfos(iBraceletplusHelper, 4, userid,bleDeviceAddress);
		return true;

	}

	private class listHealthDataViewAdapter extends BaseAdapter implements
			OnItemSelectedListener {
		private LayoutInflater layoutInflater;
		Context local_context;

		public listHealthDataViewAdapter(Context paramContext) {
			layoutInflater = (LayoutInflater) paramContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.local_context = paramContext;
		}

		/**
		 * Row count reported to the ListView. It is kept apart from the list's size so that
		 * getView never indexes the list while it is being replaced.
		 */
		int count = 0;
		float xDown = 0;
		float yDown = 0;
		float xUp = 0;
		float yUp = 0;
		private OnItemClickListener listener = new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				ViewHolder holder = (ViewHolder) arg0.getTag();
			}
		};

		public int getCount() {
			return this.count;
		}

		public Object getItem(int position) {
			// Returns the position itself, boxed, instead of a data item.
			return (Object) position;
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}

		@SuppressLint("ViewHolder")
		public View getView(int position, View convertView, ViewGroup parent) {

			// position must be below healthDataarrayList.size(); count keeps it there.
			HealthDataHistoryInfoItem healthDataHistoryInfoItem = healthDataarrayList
					.get(position);
			// A new row view is inflated on every call; convertView is not reused.
			convertView = layoutInflater.inflate(
					R.layout.blood_pressure_listitem, null);
			ViewHolder holder = new ViewHolder();
			convertView.setTag(holder);

			holder.title = (TextView) convertView.findViewById(R.id.ItemTitle);
			holder.title_min = (TextView) convertView.findViewById(R.id.ItemTitle_min);
			holder.date = (TextView) convertView.findViewById(R.id.ItemDate);

			if (healthDataHistoryInfoItem != null) {
				// Both pressure values are cast to int before display.
				int value = (int) healthDataHistoryInfoItem.value;
				int shrinkvalue = (int) healthDataHistoryInfoItem.shrinkvalue;
				String date = healthDataHistoryInfoItem.addDate;
				holder.title.setText(String.valueOf(value));
				holder.title_min.setText(String.valueOf(shrinkvalue));
				holder.date.setText(date);
			}

			return convertView;
		}

		private class ViewHolder {
			TextView date;
			TextView title;
			TextView title_min;
		}

	}

	/**
	 * Sends the service a startTestSensor command with fixed mode 2; the bStart argument tells it
	 * whether to start or stop.
	 */
	private void startExcercise(int sensorType, boolean bStart) {
		Intent intent = new Intent(BloodPressureActivity.this, BluetoothLeService.class);
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "startTestSensor");
		bundle.putInt("mode", 2);
		bundle.putBoolean("bStart", bStart);
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(intent);
	}

	/**
	 * Returns whether a test is running. If one is, it shows a dialog: OK stops the test and
	 * closes the screen, Cancel leaves it running.
	 */
	private boolean checkState() {
		if (bStart == true) {
			new AlertDialog.Builder(BloodPressureActivity.this)
					.setTitle(R.string.app_info)
					.setMessage(
									getResources()
											.getString(
													R.string.action_switch_sensor_blood_pressure_exit_prompt))
					.setPositiveButton(R.string.action_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									startExcercise(sensor_type, false);
									finish();
								}
							}).setNegativeButton(R.string.action_cancel, null).show();
		}
		return bStart;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (checkState()) {
				// Returning without calling super skips the default Back handling, so the screen
				// stays open while the dialog is shown.
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);

	}
}
