/*
 * Runs a first-run setup flow over eight pages in a pager that does not swipe. The user scans for
 * and picks a wristband, then sets stride, gender, height, birth year, weight, and daily step and
 * sleep goals. Scan results arrive as broadcasts, are filtered by SysUtils, and are merged by
 * address into a sorted nearby list. Tapping a device saves it and reconnects. Each profile page
 * is a scale list whose scroll callback posts the centred entry to its own Handler, which updates
 * a label and saves the value with IBraceletplusSQLiteHelper.addRunningData. When the activity is
 * destroyed, and a "passport" value is stored, a background thread posts the saved profile to a
 * remote service.
 */
package com.lanratra.ibraceletplus.smartwristband2.newui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband2.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband2.CommonAttributes;
import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband2.bean.BleDeviceItems;
import com.lanratra.ibraceletplus.smartwristband2.bean.ComparatorBleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband2.util.SysUtils;
import com.lanratra.ibraceletplus.smartwristband2.widget.NoScrollViewPager;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.HListView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WizardActivity extends BleFragmentActivity implements
		OnClickListener, OnPageChangeListener {
	/**
	 * Runs on the thread that built the activity and receives the reply text posted by
	 * updateUserInfoRunnable. When the request fails, updateUserInfo returns an empty string; new
	 * JSONObject then throws, and the catch below only prints the error. Any reply whose
	 * "error_code" is not 200 goes to process_authflag, which is inherited.
	 */
	Handler updateUserInfoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle extraData = msg.getData();
			String authResult = extraData.getString("result");
			boolean logout = extraData.getBoolean("logout");
			Log.i("test", "wizard result:" + authResult);
			try {
				JSONObject json = new JSONObject(authResult);
				// "error_code" must be a JSON string. A numeric value makes the cast throw
				// ClassCastException, which the generic catch below absorbs.
				int result_code = Integer.valueOf((String) json
						.get("error_code"));
				Log.w("test", "ble wizard result : " + result_code);
				if (result_code != 200) {
					process_authflag(json);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};
	/**
	 * Created and started in onDestroy, so it can keep running after the activity is gone.
	 */
	protected Thread updateUserInfoThread;
	private static final int MSG_SCANING = 0;
	/**
	 * Used only to find a stored nickname for a scanned address. While it is null, the lookup is
	 * skipped and scanned devices keep their advertised name.
	 */
	private BleDeviceItems items;
	/**
	 * Holds at most one entry: the device the user last tapped. A new tap returns the old entry to
	 * the nearby list before the new one replaces it.
	 */
	private List<BleDeviceItem> BleDeviceConnectedItemList;
	/**
	 * The same list object is handed to nearbyListAdapter, so adding, removing or sorting here and
	 * then calling notifyDataSetChanged updates the visible list.
	 */
	private List<BleDeviceItem> BleDeviceNearbyItemList;
	private NoScrollViewPager pager;
	protected Handler NextBandHandle = new Handler();
	/**
	 * Posted three seconds after every press of the search button, whether that press started or
	 * stopped the scan. It stops scanning and shows page 1, the device list.
	 */
	Runnable NextingBand = new Runnable() {
		@Override
		public void run() {
			scanDevices(false);
			currentPager = 1;
			pager.setCurrentItem(currentPager);
		}
	};
	private List<View> CardViewList;
	private TextView pager_title;
	private TextView start_search_tx;
	private TextView prev_tx;
	private TextView next_tx;
	/**
	 * Index into CardViewList, from 0 to 7. onPageSelected keeps it equal to the pager's page. The
	 * buttons and the device-tap handler change it and then call setCurrentItem.
	 */
	private int currentPager = 0;
	private ImageView ivBleScan;
	/**
	 * Five frames, cycled in order by scaningBand every 200 ms. The last two entries are the same
	 * image, so the final frame stays up for two ticks.
	 */
	private int[] scaning_band_icon_set = { R.drawable.ble_searching_1,
			R.drawable.ble_searching_2, R.drawable.ble_searching_3,
			R.drawable.ble_searching_4, R.drawable.ble_searching_4 };
	/**
	 * Written on the main thread and read in the loop of the animation thread. The loop stops at
	 * its next check once this is false.
	 */
	protected boolean scaning = false;
	private View start_scan;
	private View device_list;
	private View step_stride;
	private View gender;
	private View height;
	private View birthday;
	private View weight;
	private View goal;
	/**
	 * Created in init_device_list. The receiver and onClick call notifyDataSetChanged on it, so
	 * both need initpager to have run first.
	 */
	private listDeviceViewAdapter nearbyListAdapter = null;
	protected Handler scaningBandHandle = new Handler();
	/**
	 * Posted for 15 seconds after a scan starts, so a scan the user never stops still ends. A
	 * manual stop in onClick removes it with removeCallbacksAndMessages.
	 */
	Runnable abortSearchingBand = new Runnable() {
		@Override
		public void run() {
			scanDevices(false);
		}
	};
	/**
	 * Registered in init_start_scan before init_device_list creates the lists. Broadcasts are
	 * delivered on the main thread, though, and that thread stays inside onCreate until both lists
	 * and the adapter exist.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String deviceName;
			String deviceKeyName, deviceAddress, nickname;
			int deviceRssi;
			String action = intent.getAction();
			boolean bFound = false;
			if (action.equals("smartwristband2.BLESTATECHANGED_BROADCAST")) {
				int state = intent.getIntExtra("state", 0);
			} else if (action.equals("smartwristband2.SCANDEVICEDATA_BROADCAST")) {
				deviceName = intent
						.getStringExtra("device_name");
				deviceAddress = intent
						.getStringExtra("device_mac_address");
				deviceRssi = intent.getIntExtra("device_rssi", 0);

				// A broadcast with no device name is ignored completely.
				if (deviceName != null) {
					deviceName = deviceName.trim();
					// SysUtils reduces the advertised name to a key name. Devices whose key name
					// is not supported return before any list is touched.
					deviceKeyName = SysUtils.getDeviceKeyName(deviceName);
					boolean isProjectBand = SysUtils
							.isSupportDeviceKeyName(deviceKeyName);
					if (!isProjectBand) {
						return;
					}

					nickname = "";
					// Compares addresses without regard to case. If several stored items share an
					// address, the last match in map order supplies the nickname.
					if (items != null) {
						// look up the nickname by device address
						Map<Integer, BleDeviceItem> itemMap = items.getAllItems();
						for (Map.Entry<Integer, BleDeviceItem> entry : itemMap
								.entrySet()) {
							BleDeviceItem item = entry.getValue();
							if (item.getBleDeviceAddress().equalsIgnoreCase(deviceAddress)) {
								nickname = item.getNickname();
							}
						}
					}

					// A device already listed only has its RSSI refreshed. The list is not
					// re-sorted or notified here, so the new signal shows the next time the
					// adapter redraws.
					for (BleDeviceItem item : BleDeviceNearbyItemList) {
						if (item.getBleDeviceAddress().equalsIgnoreCase(
								deviceAddress)) {
							item.setRssi(deviceRssi);
							bFound = true;
							break;
						}
					}

					// Also checks the chosen device, so a connected band that keeps advertising is
					// not added back to the nearby list.
					for (BleDeviceItem item : BleDeviceConnectedItemList) {
						if (item.getBleDeviceAddress().equalsIgnoreCase(
								deviceAddress)) {
							item.setRssi(deviceRssi);
							bFound = true;
							break;
						}
					}

					// A new device shows its stored nickname when one exists, and otherwise its
					// trimmed advertised name. The list is then re-sorted with
					// ComparatorBleDeviceItem and the adapter is notified.
					if (!bFound) {
						BleDeviceItem dev = null;
						if (nickname.length() > 0) {
							dev = new BleDeviceItem(nickname, deviceAddress,
									nickname, "", deviceRssi, "power watch");
						} else {
							dev = new BleDeviceItem(deviceName, deviceAddress,
									nickname, "", deviceRssi, "power watch");
						}
						BleDeviceNearbyItemList.add(dev);
						Collections.sort(BleDeviceNearbyItemList,
								new ComparatorBleDeviceItem());
						nearbyListAdapter.notifyDataSetChanged();
					}
				}
			} else if (action.equals("com.lanratra.ibraceletplus.smartwristband2.bluetooth.le.ACTION_GATT_STACK_ERROR")) {
				String state = getResources().getString(
						R.string.state_ble_stack_error);
			} else if (action.equals("smartwristband2.ACTION_NOTIFY_AUTH_DEVICE")) {
				int nCmdId = intent.getIntExtra(
						"error_code", 200);
			} else if (action
					.equals("smartwristband2.ACTION_NOTIFY_UPDATED_BINDED_DEVICE")) {

			}
		}
	};

	/**
	 * The order matters: initView finds the title and button views, and refreshBottomView uses
	 * them when initpager calls it. bStopService is a field of the base activity.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wizardactivity);
		
		bStopService = false;
		initView();
		initpager();
		checkAllPermission();
	}

	/**
	 * On Android 6 and later, with location turned off, this offers a shortcut to location
	 * settings. It then asks at runtime for any location permission not yet granted, using request
	 * code 0.
	 */
	private void checkAllPermission() {
		if (!SysUtils.gpsIsOpen(this) && SysUtils.checkAndroid6()) {
			new AlertDialog.Builder(this)
					.setMessage(R.string.android_6_needs_location_message)
					.setNegativeButton(R.string.action_cancel, null)
					.setPositiveButton(R.string.action_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									//gps settings
									Intent intent = new Intent(
											Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									// Starts the settings screen in its own task.
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									// Some devices have no location settings screen. They get the
									// general settings screen instead, and a second failure is
									// only printed.
									try {
										startActivity(intent);
									} catch (ActivityNotFoundException ex) {
										// fall back to the general settings
										intent.setAction(Settings.ACTION_SETTINGS);
										try {
											startActivity(intent);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
							}).show();
		}
		String[] permissions = { Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION
		};
		
		// Runtime permission calls exist only from Android 6; older versions grant these
		// permissions at install time.
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){	
			
			List<String> permissionList = new ArrayList<String>();
		  for(int i=0;i<permissions.length;i++){
			  boolean bGrant = true;
			  bGrant = checkSelfPermission(permissions[i])==PackageManager.PERMISSION_GRANTED ? true : false;
			  boolean check = shouldShowRequestPermissionRationale(permissions[i]);
			  // Only permissions still missing are gathered, so already granted ones are not asked
			  // for again.
			  if(!bGrant) {
				  permissionList.add(permissions[i]);
			  }
		  }
		  
		  // Skips the request entirely when nothing is missing.
		  if(permissionList.size() > 0){
		  	requestPermissions(permissionList.toArray(new String[permissionList.size()]), 0);
		  }
		}
		
	}

	private void initView() {
		// Shown under the same condition as the dialog in checkAllPermission, so with location off
		// both dialogs open during onCreate.
		if (!SysUtils.gpsIsOpen(this) && SysUtils.checkAndroid6()) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.android_6_needs_location_title)
					.setMessage(R.string.android_6_needs_location_message)
					.setNeutralButton(
							R.string.android_6_needs_location_settings,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									//gps settings
									Intent intent = new Intent();
									intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									try {
										startActivity(intent);
									} catch (ActivityNotFoundException ex) {
										// fall back to the general settings
										intent.setAction(Settings.ACTION_SETTINGS);
										try {
											startActivity(intent);
										} catch (Exception e) {
										}
									}
								}
							}).setPositiveButton(R.string.action_ok, null)
					.show();
		}

		// Lookups by id on the activity layout. refreshBottomView and refreshView need these four
		// views before the pager is set up.
		pager_title = (TextView) findViewById(R.id.pager_title);
		start_search_tx = (TextView) findViewById(R.id.start_search_tx);
		prev_tx = (TextView) findViewById(R.id.prev_tx);
		next_tx = (TextView) findViewById(R.id.next_tx);
		start_search_tx.setOnClickListener(this);
		prev_tx.setOnClickListener(this);
		next_tx.setOnClickListener(this);
	}

	/**
	 * Sets the title for each page index in CardViewList order, then the label of the prev button,
	 * then button visibility through refreshView. Pages 0 and 1 share one title. Indexes outside 0
	 * to 7 leave the title as it was.
	 */
	private void refreshBottomView(int pagenumber) {
		switch (pagenumber) {
		case 0:
			pager_title.setText(getResources().getString(
					R.string.wizard_add_device));
			break;
		case 1:
			pager_title.setText(getResources().getString(
					R.string.wizard_add_device));
			break;
		case 2:
			pager_title.setText(getResources().getString(
					R.string.user_profile_stride_title));
			break;
		case 3:
			pager_title.setText(getResources().getString(
					R.string.setting_user_info_gender));
			break;
		case 4:
			pager_title.setText(getResources().getString(
					R.string.user_profile_height_title));
			break;
		case 5:
			pager_title.setText(getResources().getString(
					R.string.user_profile_birthday_title));
			break;
		case 6:
			pager_title.setText(getResources().getString(
					R.string.user_profile_weight_title));
			// The birth year picked on page 5 is only kept in birthDay by birthdayHandler. It is
			// saved here, when the weight page (6) is shown. It stays unsaved until the birthday
			// list has reported a value.
			if (birthDay!=null) {
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
						"Birthday",
						String.valueOf(birthDay));
				Log.i("mytest", "add birthday :" + birthDay);
			}
			break;
		case 7:
			pager_title.setText(getResources().getString(
					R.string.goal_set));
			break;
		default:
			break;
		}
		// On the device list the button is labelled as a new search. onClick still treats it as
		// prev and goes back to page 0, where the search button is.
		if(pagenumber == 1){
			prev_tx.setText(getResources().getString(R.string.wizard_start_search_again));
		}
		else{
			prev_tx.setText(getResources().getString(R.string.prev));
		}
		refreshView(pagenumber);
	}

	/**
	 * Page 0 shows only the search button. Every other page shows prev and next and hides search.
	 */
	private void refreshView(int pagenumber) {
		switch (pagenumber) {
		case 0:
			start_search_tx.setVisibility(View.VISIBLE);
			prev_tx.setVisibility(View.GONE);
			next_tx.setVisibility(View.GONE);
			break;
		default:
			start_search_tx.setVisibility(View.GONE);
			prev_tx.setVisibility(View.VISIBLE);
			next_tx.setVisibility(View.VISIBLE);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.start_search_tx:
			// Starting a scan clears earlier results and schedules the 15 second stop. Stopping
			// cancels every pending callback on scaningBandHandle and resets the scan icon to its
			// first frame.
			if (scaning == false) {
				BleDeviceNearbyItemList.clear();
				nearbyListAdapter.notifyDataSetChanged();
				scaning = true;
				scaningBandHandle.postDelayed(abortSearchingBand, 1000 * 15);
			} else {
				scaning = false;
				scaningBandHandle.removeCallbacksAndMessages(null);
				ivBleScan.setImageResource(R.drawable.ble_searching_1);
			}
			// After this, NextingBand fires in 3000 ms and calls scanDevices(false). A scan
			// started here therefore ends then and the list page opens, before the 15 second stop
			// would run.
			scanDevices(scaning);
			NextBandHandle.postDelayed(NextingBand, 2000
					+ 1000);
			break;
		case R.id.prev_tx:
			// Does nothing on page 0.
			if (currentPager > 0) {
				currentPager--;
				pager.setCurrentItem(currentPager);
			}
			break;
		case R.id.next_tx:
			// Next on the last page (7) closes the activity, and onDestroy then saves defaults and
			// may upload the profile.
			if (currentPager == 7) {
				this.finish();
			} else {
				currentPager++;
				pager.setCurrentItem(currentPager);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Inflates the eight page views and runs each init method. init_start_scan also registers the
	 * broadcast receiver. The views are added in the order that refreshBottomView's page indexes
	 * expect. The last call sets the bottom bar for page 0 directly, without waiting for a
	 * page-change callback.
	 */
	@SuppressLint("InflateParams")
	private void initpager() {
		CardViewList = new ArrayList<View>();
		pager = (NoScrollViewPager) findViewById(R.id.wizard_pager);
		// The pager cannot be swiped; pages change only through the buttons and code here.
		pager.setNoScroll(true);
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		start_scan = layoutInflater.inflate(R.layout.pager_start_scan, null);
		device_list = layoutInflater.inflate(R.layout.pager_device_list, null);
		step_stride = layoutInflater.inflate(R.layout.pager_step_stride, null);
		gender = layoutInflater.inflate(R.layout.pager_gender, null);
		height = layoutInflater.inflate(R.layout.pager_height, null);
		birthday = layoutInflater.inflate(R.layout.pager_birthday, null);
		weight = layoutInflater.inflate(R.layout.pager_weight, null);
		goal = layoutInflater.inflate(R.layout.pager_goal, null);

		init_start_scan(start_scan);
		init_device_list(device_list);
		init_step_stride(step_stride);
		init_gender(gender);
		init_height(height);
		init_birthday(birthday);
		init_weight(weight);
		init_goal(goal);

		CardViewList.add(start_scan);
		CardViewList.add(device_list);
		CardViewList.add(step_stride);
		CardViewList.add(gender);
		CardViewList.add(height);
		CardViewList.add(birthday);
		CardViewList.add(weight);
		CardViewList.add(goal);

		pager.setAdapter(new MyPageAdapter());
		pager.setOnPageChangeListener(this);
		pager.setCurrentItem(currentPager);
		refreshBottomView(currentPager);
	}

	/**
	 * Serves the prebuilt views in CardViewList instead of creating pages. The object returned for
	 * a page is the view itself, which is why isViewFromObject compares identity.
	 */
	class MyPageAdapter extends PagerAdapter {
		public MyPageAdapter() {
		}

		@Override
		public int getCount() {
			return CardViewList.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// A view can have only one parent, so a page view still attached elsewhere is detached
			// before the pager adds it.
			ViewGroup parent = (ViewGroup) CardViewList.get(position)
					.getParent();
			if (parent != null) {
				parent.removeView(CardViewList.get(position));
			}

			((ViewPager) container).addView(CardViewList.get(position));
			return CardViewList.get(position);
		}

		/**
		 * Detaches the view but keeps it in CardViewList, so instantiateItem can add it again
		 * later with its state intact.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(CardViewList.get(position));
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * Turns each BleDeviceItem in the nearby list into a row. Each row's tag is a ViewHolder, and
	 * the device-click listener in init_device_list reads the MAC address from that tag.
	 */
	class listDeviceViewAdapter extends BaseAdapter implements
			OnItemSelectedListener {
		private static final int DEVICE_NEARBY = 0;
		private LayoutInflater layoutInflater;
		private int type;
		Context context;
		private List<BleDeviceItem> itemList;
		int count = 0;
		float xDown = 0, yDown = 0, xUp = 0, yUp = 0;
		protected AnimationDrawable adCallBand;

		public listDeviceViewAdapter(Context context,
				List<BleDeviceItem> itemList) {
			layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.context = context;
			this.itemList = itemList;
		}

		@Override
		public int getCount() {
			return itemList.size();
		}

		@Override
		public Object getItem(int position) {

			// Returns the position, not the BleDeviceItem. Callers index itemList themselves.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, and convertView is not reused.
			BleDeviceItem item = itemList.get(position);

			View device_view = layoutInflater.inflate(
					R.layout.fragment_device_listitem_text, null);

			ViewHolder holder = new ViewHolder();
			device_view.setTag(holder);

			holder.name = (TextView) device_view.findViewById(R.id.ItemTitle);
			holder.address = (TextView) device_view.findViewById(R.id.ItemDate);
			holder.rssi = (TextView) device_view.findViewById(R.id.ItemRssi);
			holder.signal = (ImageView) device_view.findViewById(R.id.ivSignal);
			ImageView btConnect = (ImageView) device_view
					.findViewById(R.id.btConnect);
			btConnect.setTag(holder);

			// A non-empty nickname is shown as it is. Otherwise the name gets the last two MAC
			// octets added, unless it already has a "(". For example "W1" with address
			// AA:BB:CC:DD:EE:FF shows as "W1(EEFF)". This needs an address with at least six
			// colon-separated parts.
			String nickname = item.getNickname();
			if (nickname != null && !nickname.isEmpty()) {
				holder.name.setText(item.getNickname());
			} else {
				String deviceNameText = item.getBleDeviceName();
				String address = item.getBleDeviceAddress();
				String[] tokens = address.split(":");
				String name = item.getBleDeviceName();
				if (!name.contains("(")) {
					name = deviceNameText + "(" + tokens[4] + tokens[5] + ")";
				}
				holder.name.setText(name);
			}

			holder.address.setText(item.getBleDeviceAddress());

			int rssi = item.getRssi();
			holder.rssi.setText(String.valueOf(rssi));

			int signalResId;

			// Every comparison is strict. An RSSI of exactly -50 fails the first test and gets
			// icon_signal3. -80 gets icon_signal1, and anything at or below -95 gets icon_signal0.
			if (rssi > -50)
				signalResId = R.drawable.icon_signal4;
			else if (rssi > -65)
				signalResId = R.drawable.icon_signal3;
			else if (rssi > -80)
				signalResId = R.drawable.icon_signal2;
			else if (rssi > -95)
				signalResId = R.drawable.icon_signal1;
			else
				signalResId = R.drawable.icon_signal0;
			holder.signal.setImageResource(signalResId);
			// The row's tag holds this holder, and the click handler picks the device to connect
			// by this address.
			holder.mac = item.getBleDeviceAddress();

			return device_view;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}

	}

	/**
	 * Per-row view references plus the MAC address; the click listener reads the address back
	 * through the row's tag.
	 */
	private class ViewHolder {
		TextView name;
		TextView address;
		TextView rssi;
		ImageView signal;
		String mac;
	}

	/**
	 * Creates both device lists and binds the nearby one to the list view. The click handler moves
	 * the tapped device into the connected list.
	 */
	private void init_device_list(View device_list) {
		ListView deviceListView = (ListView) device_list
				.findViewById(R.id.pager_nearby_device_listView);

		BleDeviceConnectedItemList = new ArrayList<BleDeviceItem>();
		BleDeviceNearbyItemList = new ArrayList<BleDeviceItem>();

		nearbyListAdapter = new listDeviceViewAdapter(this,
				BleDeviceNearbyItemList);
		nearbyListAdapter.setType(listDeviceViewAdapter.DEVICE_NEARBY);
		deviceListView.setAdapter(nearbyListAdapter);
		deviceListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				try {
					ViewHolder holder = (ViewHolder) view.getTag();
					String mac = holder.mac;
					BleDeviceItem connectItem = null;

					// put BleConnectedDevice to BleNearbyDevice list
					if (BleDeviceConnectedItemList.size() == 1) {
						BleDeviceItem item = BleDeviceConnectedItemList.get(0);
						BleDeviceNearbyItemList.add(item);
					}

					// remove selected device from BleNearbyDevice list and add
					// BleDeviceConnectedItemList
					Iterator<BleDeviceItem> itemIterator = BleDeviceNearbyItemList
							.iterator();
					while (itemIterator.hasNext()) {
						BleDeviceItem item = itemIterator.next();
						if (item.getBleDeviceAddress()
								.equalsIgnoreCase(mac)) {
							connectItem = item;
							BleDeviceConnectedItemList.clear();
							BleDeviceConnectedItemList.add(item);
							itemIterator.remove();
							break;
						}
					}

					// The tapped address is no longer in the nearby list, so nothing is connected.
					if (connectItem == null) {
						Log.w("BLE service", "connect item is null");
						return;
					}

					// Drops the current link, saves the chosen device's name and address with type
					// "power watch", and then connects to that address. disconnect and
					// reconnectBleDevice come from the base activity.
					disconnect(true);
					IBraceletplusSQLiteHelper.insertDeviceInfoData(iBraceletplusHelper, connectItem.getBleDeviceName(), connectItem.getBleDeviceAddress(), "power watch");
					reconnectBleDevice(connectItem.getBleDeviceAddress());

					nearbyListAdapter.notifyDataSetChanged();
					// A successful choice skips straight to the stride page.
					currentPager = 2;
					pager.setCurrentItem(currentPager);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("BLE service", "ble connect ble device: excption");
				}
			}
		});
	}

	/**
	 * Registers for the five scan, stack and auth actions. onDestroy unregisters the receiver, so
	 * the two calls must stay paired. Also keeps the scan icon that the animation handler updates.
	 */
	private void init_start_scan(View start_scan) {
		IntentFilter filter = new IntentFilter();
		filter.addAction("smartwristband2.BLESTATECHANGED_BROADCAST");
		filter.addAction("smartwristband2.SCANDEVICEDATA_BROADCAST");
		filter.addAction("com.lanratra.ibraceletplus.smartwristband2.bluetooth.le.ACTION_GATT_STACK_ERROR");
		filter.addAction("smartwristband2.ACTION_NOTIFY_AUTH_DEVICE");
		filter.addAction("smartwristband2.ACTION_NOTIFY_UPDATED_BINDED_DEVICE");
		registerReceiver(receiver, filter);

		ivBleScan = (ImageView) start_scan.findViewById(R.id.pager_ivBleScan);
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	/**
	 * The pager reports every page change here. currentPager and the bottom bar follow through
	 * this path.
	 */
	@Override
	public void onPageSelected(int position) {
		currentPager = position;
		refreshBottomView(currentPager);
	}

	/**
	 * Calls the inherited scanLeDevice, then starts or stops the icon animation thread. A thread
	 * is started only if none is running. The loop in scaningBand runs while scaning is true, so
	 * onClick sets scaning before enabling. The assignment at the end keeps the flag right for the
	 * other callers.
	 */
	private void scanDevices(boolean bEnable) {
		scanLeDevice(bEnable);

		if (bEnable) {
			if (mScanningThread == null) {
				mScanningThread = new Thread(scaningBand);
				mScanningThread.start();
			}
		} else {
			// The interrupt cuts the thread's 200 ms sleep short. Its loop ends on the next check,
			// once scaning becomes false at the end of this method.
			if (mScanningThread != null) {
				mScanningThread.interrupt();
				mScanningThread = null;
			}
		}
		scaning = bEnable;
	}

	private Thread mScanningThread;
	/**
	 * Built in a field initializer on the thread that creates the activity, so frame changes sent
	 * from the animation thread are applied there. msg.obj holds the frame index.
	 */
	private Handler scaningDeviceAnimationHandler = new Handler(
			new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					if (msg.what == MSG_SCANING) {
						int index = (Integer) msg.obj;
						ivBleScan.setImageResource(scaning_band_icon_set[index]);
					}
					return true;
				}
			});
	/**
	 * A single Runnable instance is reused, so index keeps its value between scans and a new scan
	 * continues from the last frame. Sequence: 0,1,2,3,4,0 and so on, one frame every 200 ms.
	 */
	private Runnable scaningBand = new Runnable() {
		private int index = 0;

		@Override
		public void run() {
			while (scaning) {
				scaningDeviceAnimationHandler.obtainMessage(MSG_SCANING,
						index).sendToTarget();
				if (index < scaning_band_icon_set.length - 1) {
					index++;
				} else {
					index = 0;
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};
	private ImageView male_image;
	private ImageView female_image;
	private TextView male_text;
	private TextView female_text;
	/**
	 * 1 means male and 2 means female. The starting 1 is only highlighted, not saved; onDestroy's
	 * upload reads a missing "Gender" as "1".
	 */
	private int genderDefult=1;

	private void init_gender(View gender) {
		male_image = (ImageView) gender.findViewById(R.id.male_image);
		female_image = (ImageView) gender.findViewById(R.id.female_image);
		male_text = (TextView) gender.findViewById(R.id.male_text);
		female_text = (TextView) gender.findViewById(R.id.female_text);
		male_image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				genderDefult=1;
				refreshGenderView();
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
						"Gender",
						"1");
			}
		});
		female_image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				genderDefult=2;
				refreshGenderView();
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
						"Gender",
						String.valueOf(genderDefult));
			}
		});
		refreshGenderView();
	}

	/**
	 * Case 1 highlights male, and any other value highlights female. setBackground needs API 16,
	 * hence the NewApi suppression.
	 */
	@SuppressLint("NewApi")
	private void refreshGenderView() {
		switch (genderDefult) {
		case 1:
			male_image.setBackground(getResources().getDrawable(
					R.drawable.male_press));
			female_image.setBackground(getResources().getDrawable(
					R.drawable.female_nopress));
			male_text.setTextColor(getResources().getColor(
					R.color.title_bar_bg_premier));
			female_text.setTextColor(getResources().getColor(
					R.color.main_gray_text));
			break;
		default:
			male_image.setBackground(getResources().getDrawable(
					R.drawable.male_nopress));
			female_image.setBackground(getResources().getDrawable(
					R.drawable.female_press));
			male_text.setTextColor(getResources().getColor(
					R.color.main_gray_text));
			female_text.setTextColor(getResources().getColor(
					R.color.title_bar_bg_premier));
			break;
		}
	}

	private ListView lvstride;
	private ViewAdapter strideListAdapter;
	private ArrayList<String> strideItemList;
	private TextView stride_tx;
	private TextView unit_metric;
	private TextView unit_us;
	/**
	 * Distance unit, 0 for metric and 1 for US. It is shared by the stride, height and weight
	 * handlers and by the ViewAdapter instances built from it.
	 */
	private int unit=0;
	private TextView stride_unit;

	private void init_step_stride(View step_stride) {
		lvstride = (ListView) step_stride.findViewById(R.id.lvstride);
		stride_tx = (TextView) step_stride.findViewById(R.id.stride_tx);
		stride_unit = (TextView) step_stride.findViewById(R.id.stride_unit);
		int actionBarSize = lvstride.getHeight();
		float density = getResources().getDisplayMetrics().density;
		strideItemList = new ArrayList<String>();
		final int size = 112;
		// Entries "0" to "111". Each entry is one unit of stride, and its index is its value.
		for (int i = 0; i < size; ++i) {
			strideItemList.add(i + "");
		}
		lvstride.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView listView, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// the item in the middle of the visible range is the selection
				String label = strideItemList.get(firstVisibleItem
						+ visibleItemCount / 2);
				Message msg = new Message();
				msg.what = Stride_CHANGED;
				Bundle extraData = new Bundle();
				extraData.putString("stride", label);
				msg.setData(extraData);
				strideHandler.sendMessage(msg);
			}
		});
		// Tick spacing is fixed when the adapter is built. refreshUnit therefore builds a new
		// adapter when the unit changes.
		strideListAdapter = new ViewAdapter(this, strideItemList,unit);
		lvstride.setAdapter(strideListAdapter);
		unit_metric = (TextView) step_stride.findViewById(R.id.unit_metric);
		unit_us = (TextView) step_stride.findViewById(R.id.unit_us);
		unit_metric.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshUnit(0);
			}
		});
		unit_us.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshUnit(1);
			}
		});
		refreshUnitView();
	}

	/**
	 * Saves the unit and reads it back as the value the handlers use. It then rebuilds the stride
	 * and height adapters for the new tick spacing, resets both selections and relabels the weight
	 * unit. setSelection puts its index at the top. With 21 visible rows, 45 - 10 = 35 centres 35
	 * + 10 = 45, and 160 centres 170.
	 */
	private void refreshUnit(int newunit) {
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
				"DistanceUnit", String.valueOf(newunit));		
		unit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "DistanceUnit",
				"0"));

		refreshUnitView();
		strideListAdapter = new ViewAdapter(this, strideItemList,unit);
		lvstride.setAdapter(strideListAdapter);
		lvstride.setSelection(Integer
				.parseInt("45") - 10);
		
		heightListAdapter = new ViewAdapter(this, heightItemList,unit);
		lvheight.setAdapter(heightListAdapter);
		lvheight.setSelection(Integer
				.parseInt("170") - 10);
		
		// weightHandler only sets this label on a scroll, so a unit change updates it here.
		if(unit == 0)
			weight_unit_text.setText(getResources().getString(R.string.weight_unit_kg));
		else 
			weight_unit_text.setText(getResources().getString(R.string.weight_unit_lb));
	}

	/**
	 * Highlights the chosen unit label and scrolls the stride list back to its default. Units
	 * other than 0 and 1 change no colours.
	 */
	private void refreshUnitView() {
		switch (unit) {
		case 0:
			unit_metric.setTextColor(getResources().getColor(
					R.color.title_bar_bg_premier));
			unit_us.setTextColor(getResources()
					.getColor(R.color.main_gray_text));
			break;
		case 1:
			unit_metric.setTextColor(getResources()
					.getColor(R.color.main_gray_text));
			unit_us.setTextColor(getResources().getColor(
					R.color.title_bar_bg_premier));
			break;
		default:
			break;
		}
		lvstride.setSelection(Integer
				.parseInt("45") - 10);
	}

	/**
	 * In metric the entry is shown as is, followed by the unit text. In US it is shown as feet and
	 * inches, so 45 gives 45/12 = 3 feet and 45%12 = 9 inches. The value saved is the entry
	 * divided by CommonAttributes.CM2INCH, rounded half-up to one decimal.
	 */
	Handler strideHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			if (msg.what == Stride_CHANGED) {
				String stride = bundle.getString("stride");
				if(unit == 0){
					stride_tx.setText(stride);
					stride_unit.setVisibility(TextView.VISIBLE);
					stride_unit.setText(getResources().getString(R.string.setting_user_info_stepstride_tip2));
				}
				else {
					stride_tx.setText((Integer.parseInt(stride) / 12)
							+ getResources().getString(
									R.string.height_unit_feet)
							+ (Integer.parseInt(stride) % 12)
							+ getResources().getString(R.string.height_unit_inch));
					stride_unit.setVisibility(TextView.INVISIBLE);
					try{
					float i = Float.valueOf(stride);
					i = i/CommonAttributes.CM2INCH;
					// new BigDecimal(float) takes the float's exact binary value, and setScale
					// then rounds it to one decimal place.
					BigDecimal b1=new BigDecimal(i);
					stride = String.valueOf(b1.setScale(1, BigDecimal.ROUND_HALF_UP)
									.doubleValue());
					}catch(NumberFormatException e){
						e.printStackTrace();
					}
				}
				// A zero stride, such as the early scroll report, is not saved. A non-numeric
				// string would throw here, since this parse is not guarded.
				if (Float.parseFloat(stride) > 0) {
					Log.i("mytest", "select stride :" + stride);
					IBraceletplusSQLiteHelper.addRunningData(
							iBraceletplusHelper, "StepStride", stride);
				}
			}
			return true;
		}
	});

	private void init_height(View height) {
		lvheight = (ListView) height.findViewById(R.id.lvheight);
		height_tx = (TextView) height.findViewById(R.id.height_tx);
		height_tx_unit = (TextView) height.findViewById(R.id.height_tx_unit);
		heightItemList = new ArrayList<String>();
		final int size = 232;
		// Entries "0" to "231". The starting selection of 160 centres on about 170 when about 21
		// rows are visible.
		for (int i = 0; i < size; ++i) {
			heightItemList.add(i + "");
		}
		lvheight.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView listView, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				String label = heightItemList.get(firstVisibleItem
						+ visibleItemCount / 2);
				Message msg = new Message();
				msg.what = height_CHANGED;
				Bundle extraData = new Bundle();
				extraData.putString("height", label);
				msg.setData(extraData);
				heightHandler.sendMessage(msg);
			}
		});
		heightListAdapter = new ViewAdapter(this, heightItemList,unit);
		lvheight.setAdapter(heightListAdapter);
		lvheight.setSelection(Integer
				.parseInt("170") - 10);
	}

	/**
	 * Follows the same steps as strideHandler for height. In US mode 70 shows as 70/12 = 5 feet
	 * and 70%12 = 10 inches and is saved as 70 / CM2INCH, rounded to one decimal. Zero is not
	 * saved, and here the float parse is not guarded.
	 */
	Handler heightHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			if (msg.what == height_CHANGED) {
				String height = bundle.getString("height");
				height_tx.setText(height);
				if(unit == 0){
					height_tx.setText(height);
					height_tx_unit.setVisibility(TextView.VISIBLE);
					height_tx_unit.setText(getResources().getString(R.string.setting_user_info_stepstride_tip2));
				}
				else {
					height_tx.setText((Integer.parseInt(height) / 12)
									+ getResources().getString(
											R.string.height_unit_feet)
									+ (Integer.parseInt(height) % 12)
									+ getResources().getString(
											R.string.height_unit_inch));
					height_tx_unit.setVisibility(TextView.INVISIBLE);
					float i = Float.valueOf(height);
					i = i/CommonAttributes.CM2INCH;
					BigDecimal b1=new BigDecimal(i);
					height = String.valueOf(b1.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());
				}
				if (Float.valueOf(height) > 0) {
					Log.i("mytest", "select height :" + height);
					IBraceletplusSQLiteHelper.addRunningData(
							iBraceletplusHelper, "Height", height);
				}
			}
			return true;
		}
	});
	private ListView lvheight;
	private ViewAdapter heightListAdapter;
	private ArrayList<String> heightItemList;
	private TextView height_tx;
	private TextView height_tx_unit;
	private HListView lvbirthday;
	private HViewAdapter birthdayListAdapter;
	private ArrayList<String> birthdayItemList;
	private TextView birthday_tx;

	private void init_birthday(View birthday) {
		lvbirthday = (HListView) birthday.findViewById(R.id.lvbirthday);
		birthday_tx = (TextView) birthday.findViewById(R.id.birthday_tx);
		birthdayItemList = new ArrayList<String>();
		// 158 entries. The onScroll below adds 1900 to each, so years run from 1900 to 2057.
		final int size = 158;
		for (int i = 0; i < size; ++i) {
			birthdayItemList.add(i + "");
		}
		lvbirthday.setOnScrollListener(new HListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsHListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsHListView listView, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				String label = birthdayItemList.get(firstVisibleItem
						+ visibleItemCount / 2);
				// Turns the index into a year: index 80 becomes "1980".
				label = 1900 + Integer.parseInt(label) + "";
				Message msg = new Message();
				msg.what = birthday_CHANGED;
				Bundle extraData = new Bundle();
				extraData.putString("birthday", label);
				msg.setData(extraData);
				birthdayHandler.sendMessage(msg);
			}
		});
		lvbirthday.setHeaderDividersEnabled(true);
		lvbirthday.setFooterDividersEnabled(true);
		// With startPoint 1900, the long ticks every ten entries are labelled 1900, 1910 and so
		// on.
		birthdayListAdapter = new HViewAdapter(this, birthdayItemList, 1900);
		lvbirthday.setAdapter(birthdayListAdapter);
		// Index 83 is put at the start of the list, and the year actually shown depends on how
		// many ticks fit on screen.
		lvbirthday.setSelection(83);

	}

	/**
	 * Shows the year and builds birthDay as year-01-01. The format takes its arguments by
	 * position: (1, 1, 1986) gives "1986-01-01". Nothing is saved here; refreshBottomView saves
	 * birthDay when page 6 opens.
	 */
	Handler birthdayHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			if (msg.what == birthday_CHANGED) {
				String year = bundle.getString("birthday");
				birthday_tx.setText(year);
				@SuppressLint("DefaultLocale")
				String birthday = String.format("%3$04d-%2$02d-%1$02d", 1, 1,
						Integer.parseInt(year));
				birthDay = String.valueOf(birthday);
				Log.i("mytest", "select birthday :" + birthDay);
			}
			return true;
		}
	});
	private TextView weight_tx;
	private HListView lvweight;
	private HViewAdapter weightListAdapter;
	private ArrayList<String> weightItemList;
	private String birthDay;
	private TextView weight_unit_text;

	private void init_weight(View weight) {
		lvweight = (HListView) weight.findViewById(R.id.lvweight);
		weight_tx = (TextView) weight.findViewById(R.id.weight_tx);
		weight_unit_text = (TextView) weight.findViewById(R.id.weight_unit_text);
		weightItemList = new ArrayList<String>();
		// Entries "0" to "197", one per whole kilogram or pound.
		final int size = 198;
		for (int i = 0; i < size; ++i) {
			weightItemList.add(i + "");
		}
		lvweight.setOnScrollListener(new HListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsHListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsHListView listView, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				String label = weightItemList.get(firstVisibleItem
						+ visibleItemCount / 2);
				// Adding 0 keeps the entry as is; the weight scale starts at zero.
				label = 0 + Integer.parseInt(label) + "";
				Message msg = new Message();
				msg.what = weight_CHANGED;
				Bundle extraData = new Bundle();
				extraData.putString("weight", label);
				msg.setData(extraData);
				weightHandler.sendMessage(msg);
			}
		});
		lvweight.setHeaderDividersEnabled(true);
		lvweight.setFooterDividersEnabled(true);
		weightListAdapter = new HViewAdapter(this, weightItemList, 0);
		lvweight.setAdapter(weightListAdapter);
		// 60 - 7 = 53 goes to the start; with 15 ticks visible the centre is 53 + 7 = 60.
		lvweight.setSelection(Integer
				.parseInt("60") - 7);
	}

	public static final int step_CHANGED = 0;
	/**
	 * The label always shows the raw entry. In metric that number is saved. In US the label reads
	 * pounds and the number saved is the entry divided by CommonAttributes.KG2LB, rounded half-up
	 * to one decimal. An entry that does not parse counts as 0. Zero is never saved.
	 */
	Handler weightHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			if (msg.what == weight_CHANGED) {
				String weight = bundle.getString("weight");
				weight_tx.setText(weight);
				if(unit == 0){
					weight_unit_text.setText(getResources().getString(R.string.weight_unit_kg));
				} else {
					weight_unit_text.setText(getResources().getString(R.string.weight_unit_lb));
					float i;
					try{
						i = Float.valueOf(weight);
					}catch(Exception e){
						e.printStackTrace();
						i = 0f;
					}
					i = i/CommonAttributes.KG2LB;
					BigDecimal b1=new BigDecimal(i);		
					weight = String.valueOf(b1.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());
				}
				if (Float.parseFloat(weight) > 0) {
					IBraceletplusSQLiteHelper.addRunningData(
							iBraceletplusHelper, "Weight", weight);
					Log.i("mytest", "select weight :" + weight);
				}
			}
			return true;
		}
	});
	private HListView lvstep;
	private StepViewAdapter stepListAdapter;
	private ArrayList<String> stepItemList;
	private TextView step_tx;
	private HListView lvsleep;
	private SleepViewAdapter sleepListAdapter;
	private ArrayList<String> sleepItemList;
	private TextView sleep_tx;

	private void init_goal(View goal) {
		lvstep = (HListView) goal.findViewById(R.id.lvstep);
		step_tx = (TextView) goal.findViewById(R.id.step_tx);
		stepItemList = new ArrayList<String>();
		// 100 steps of 500, giving goals from 0 to 49500 steps. Index 20 stands for 10000.
		final int size = 100;
		for (int i = 0; i < size; ++i) {
			stepItemList.add(i + "");
		}
		lvstep.setOnScrollListener(new HListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsHListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsHListView listView, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				String label = stepItemList.get(firstVisibleItem
						+ visibleItemCount / 2);
				// Scales the index to a step count: index 8 becomes "4000".
				label = Integer.parseInt(label) * 500 + "";
				Message msg = new Message();
				msg.what = step_CHANGED;
				Bundle extraData = new Bundle();
				extraData.putString("step", label);
				msg.setData(extraData);
				stepHandler.sendMessage(msg);
			}
		});
		lvstep.setHeaderDividersEnabled(true);
		lvstep.setFooterDividersEnabled(true);
		stepListAdapter = new StepViewAdapter(this, stepItemList, 0);
		lvstep.setAdapter(stepListAdapter);
		lvstep.setSelection(4);

		lvsleep = (HListView) goal.findViewById(R.id.lvsleep);
		sleep_tx = (TextView) goal.findViewById(R.id.sleep_tx);
		sleepItemList = new ArrayList<String>();
		// 152 steps of ten minutes, giving 0 to 25 hours 10 minutes.
		final int sleepsize = 152;
		for (int i = 0; i < sleepsize; ++i) {
			sleepItemList.add(i + "");
		}
		lvsleep.setOnScrollListener(new HListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsHListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsHListView listView, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				String label = sleepItemList.get(firstVisibleItem
						+ visibleItemCount / 2);
				label = Integer.parseInt(label) + "";
				Message msg = new Message();
				msg.what = sleep_CHANGED;
				Bundle extraData = new Bundle();
				extraData.putString("sleep", label);
				msg.setData(extraData);
				sleepHandler.sendMessage(msg);
			}
		});
		lvsleep.setHeaderDividersEnabled(true);
		lvsleep.setFooterDividersEnabled(true);
		sleepListAdapter = new SleepViewAdapter(this, sleepItemList, 0);
		lvsleep.setAdapter(sleepListAdapter);
		lvsleep.setSelection(42);
	}

	/**
	 * Shows the step goal and saves it as "goal_step" only when it is 1 or more. The 0 from index
	 * 0 or from the early scroll report is never saved.
	 */
	Handler stepHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			if (msg.what == step_CHANGED) {
				String step = bundle.getString("step");
				step_tx.setText(step);
				if (Integer.parseInt(step) >= 1) {
					IBraceletplusSQLiteHelper.addRunningData(
							iBraceletplusHelper, "goal_step", step);
				}
			}
			return true;
		}
	});

	/**
	 * Each index is ten minutes. For example 47 shows as 47/6 = 7 hours and 47%6*10 = 50 minutes
	 * and is saved as "goal_sleep" = 470 minutes. Index 0 is not saved.
	 */
	Handler sleepHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			if (msg.what == sleep_CHANGED) {
				// each scale step stands for ten minutes
				String sleep = bundle.getString("sleep");
				String hour = Integer.parseInt(sleep) / 6 + "";
				String min = Integer.parseInt(sleep) % 6 * 10 + "";
				sleep_tx.setText(hour
						+ getResources().getString(R.string.sleep_hour) + min
						+ getResources().getString(R.string.sleep_min));
				if (Integer.parseInt(sleep) >= 1) {
					Log.i("mytest",
							"select P_GOAL_SLEEP :"
									+ String.valueOf(Integer.parseInt(sleep)
											* 10));
					IBraceletplusSQLiteHelper.addRunningData(
							iBraceletplusHelper, "goal_sleep",
							String.valueOf(Integer.parseInt(sleep)
									* 10));
				}
			}
			return true;
		}
	});
	/**
	 * All of these what codes are 0. Each handler gets messages only from its own list's scroll
	 * listener, so the equal values never mix.
	 */
	public static final int sleep_CHANGED = 0;
	public static final int weight_CHANGED = 0;
	public static final int birthday_CHANGED = 0;
	public static final int height_CHANGED = 0;
	public static final int Stride_CHANGED = 0;

	/**
	 * Draws a horizontal scale with one view per entry. Every tenth entry gets a long tick
	 * labelled position + startPoint, every fifth gets a short tick, and the rest get plain ticks.
	 * A new view is inflated on every call.
	 */
	class HViewAdapter extends BaseAdapter implements OnItemSelectedListener {
		private LayoutInflater layoutInflater;
		Context context;
		private List<String> itemList;
		int count = 0;
		float xDown = 0, yDown = 0, xUp = 0, yUp = 0;
		protected AnimationDrawable adCallBand;
		private int startPoint;

		public HViewAdapter(Context context, List<String> itemList,
				int startPoint) {
			layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.context = context;
			this.itemList = itemList;
			this.startPoint = startPoint;
		}

		@Override
		public int getCount() {
			return itemList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View hlist_view;
			if (position % 10 == 0) {
				hlist_view = layoutInflater.inflate(
						R.layout.listitem_scale_long, null);
				strideHolder holder = new strideHolder();
				holder.stride_listitem_long_tx = (TextView) hlist_view
						.findViewById(R.id.stride_listitem_long_tx);
				// With startPoint 1900, position 80 is labelled "1980". With startPoint 0 the
				// position itself is the label.
				holder.stride_listitem_long_tx.setText(position + startPoint
						+ "");
			} else if (position % 5 == 0) {
				hlist_view = layoutInflater.inflate(
						R.layout.listitem_scale_short, null);
			} else {
				hlist_view = layoutInflater
						.inflate(R.layout.listitem_scale, null);
			}
			return hlist_view;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}

		private class strideHolder {
			TextView stride_listitem_long_tx;
		}

	}

	/**
	 * Same tick pattern as HViewAdapter, but with goal layouts. Long ticks are labelled position *
	 * 500 + startPoint, so position 10 reads "5000".
	 */
	class StepViewAdapter extends BaseAdapter implements OnItemSelectedListener {
		private LayoutInflater layoutInflater;
		Context context;
		private List<String> itemList;
		int count = 0;
		float xDown = 0, yDown = 0, xUp = 0, yUp = 0;
		protected AnimationDrawable adCallBand;
		private int startPoint;

		public StepViewAdapter(Context context, List<String> itemList,
				int startPoint) {
			layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.context = context;
			this.itemList = itemList;
			this.startPoint = startPoint;
		}

		@Override
		public int getCount() {
			return itemList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View hlist_view;
			if (position % 10 == 0) {
				hlist_view = layoutInflater.inflate(
						R.layout.goal_scale_long, null);
				strideHolder holder = new strideHolder();
				holder.stride_listitem_long_tx = (TextView) hlist_view
						.findViewById(R.id.stride_listitem_long_tx);
				holder.stride_listitem_long_tx.setText(position * 500
						+ startPoint + "");
			} else if (position % 5 == 0) {
				hlist_view = layoutInflater.inflate(
						R.layout.goal_scale_short, null);
			} else {
				hlist_view = layoutInflater
						.inflate(R.layout.goal_scale, null);
			}
			return hlist_view;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}

		private class strideHolder {
			TextView stride_listitem_long_tx;
		}

	}

	/**
	 * Ticks follow sleep time at ten minutes each. Every sixth entry (one hour) gets a long tick
	 * labelled with the hour count, and every third (half an hour) gets a short tick. Position 42
	 * is labelled "7".
	 */
	class SleepViewAdapter extends BaseAdapter implements OnItemSelectedListener {
		private LayoutInflater layoutInflater;
		Context context;
		private List<String> itemList;
		int count = 0;
		float xDown = 0, yDown = 0, xUp = 0, yUp = 0;
		protected AnimationDrawable adCallBand;
		private int startPoint;

		public SleepViewAdapter(Context context, List<String> itemList,
				int startPoint) {
			layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.context = context;
			this.itemList = itemList;
			this.startPoint = startPoint;
		}

		@Override
		public int getCount() {
			return itemList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View hlist_view;
			if (position % 6 == 0) {
				hlist_view = layoutInflater.inflate(
						R.layout.goal_scale_long, null);
				strideHolder holder = new strideHolder();
				holder.stride_listitem_long_tx = (TextView) hlist_view
						.findViewById(R.id.stride_listitem_long_tx);
				holder.stride_listitem_long_tx.setText(position / 6 + "");
			} else if (position % 3 == 0) {
				hlist_view = layoutInflater.inflate(
						R.layout.goal_scale_short, null);
			} else {
				hlist_view = layoutInflater
						.inflate(R.layout.goal_scale, null);
			}
			return hlist_view;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}

		private class strideHolder {
			TextView stride_listitem_long_tx;
		}

	}

	/**
	 * Draws the vertical scale for stride and height. Metric (0) sets Denominator to 10, giving
	 * long ticks every 10 entries and short ticks every 5. US (1) sets it to 12, giving a long
	 * tick each foot and a short one each half foot. Callers pass 0 or 1, since getView takes the
	 * position modulo Denominator.
	 */
	class ViewAdapter extends BaseAdapter implements OnItemSelectedListener {
		private LayoutInflater layoutInflater;
		Context context;
		private List<String> itemList;
		int count = 0;
		float xDown = 0, yDown = 0, xUp = 0, yUp = 0;
		private int unit = 0;
		protected AnimationDrawable adCallBand;
		private int Denominator;

		public ViewAdapter(Context context, List<String> itemList,int unit) {
			layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.context = context;
			this.itemList = itemList;
			this.unit = unit;
			switch (unit) {
			case 0:
				Denominator = 10;
				break;
			case 1:
				Denominator = 12;
				break;
			default:
				break;
			}
		}

		@Override
		public int getCount() {
			return itemList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View list_view;
			// In US mode position 24 gets a long tick labelled "24", and 18 gets a short tick
			// since 18 % 6 == 0. Labels show the raw entry and ignore the unit.
			if (position % Denominator == 0) {
				list_view = layoutInflater.inflate(
						R.layout.stride_listitem_long, null);
				strideHolder holder = new strideHolder();
				holder.stride_listitem_long_tx = (TextView) list_view
						.findViewById(R.id.stride_listitem_long_tx);
				holder.stride_listitem_long_tx.setText(position + "");
			} else if (position % (Denominator / 2) == 0) {
				list_view = layoutInflater.inflate(
						R.layout.stride_listitem_short, null);
			} else {
				list_view = layoutInflater.inflate(
						R.layout.stride_listitem_scale, null);
			}
			return list_view;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}

		private class strideHolder {
			TextView stride_listitem_long_tx;
		}

	}

	/**
	 * Runs in this order: replace a stored weight of 0 with "60" before the upload reads it,
	 * unregister the receiver registered in init_start_scan, and stop scanning and the animation
	 * thread. Then, when a "passport" value is stored, start the profile upload on its own thread.
	 */
	@Override
	public void onDestroy() {
		// When nothing is stored, the "60" default is read and nothing changes. A stored value
		// that is not a number would throw here.
		if (Float.parseFloat(IBraceletplusSQLiteHelper
				.getRunningData(iBraceletplusHelper, "Weight", "60")) == 0) {
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
					"Weight", "60");
		}
		unregisterReceiver(receiver);
		scanDevices(false);
		if (IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
				"passport", "").length() > 0) {
			//if it has ever logged in, it will try to update user_data
			updateUserInfoThread = new Thread(new updateUserInfoRunnable(false));
			updateUserInfoThread.start();
		}

		super.onDestroy();
	}

	/**
	 * Runs updateUserInfo off the main thread and passes the reply text and the logout flag in a
	 * Bundle to updateUserInfoHandler.
	 */
	class updateUserInfoRunnable implements Runnable {
		boolean logout;

		public updateUserInfoRunnable(boolean logout) {
			this.logout = logout;
		}

		@Override
		public void run() {
			String strResult = updateUserInfo();
			Message msg = new Message();
			Bundle extra = new Bundle();
			extra.putString("result", strResult);
			extra.putBoolean("logout", logout);
			msg.setData(extra);
			updateUserInfoHandler.sendMessage(msg);
		}

	}

	
	/**
	 * Builds a JSON request with action "user_update", a seq_id from the current time in
	 * milliseconds, an API version and a source. Its body holds the stored ids and profile values,
	 * with defaults for anything missing. It is posted as one string, and the reply body comes
	 * back as text. Any exception is printed, and an empty string is returned instead.
	 */
	private static String updateUserInfo() {
		HttpPost httpPost = new HttpPost("http://api.wristband.example:8081/member-service");
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("action_cmd", "user_update");
			jsonObject.put("seq_id",
					String.valueOf(System.currentTimeMillis()));
			jsonObject.put("version",
					SysUtils.getApiVersion());
			jsonObject.put("source", "origin");
			JSONObject bodyData = new JSONObject();
			bodyData.put("tid",
					IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
							"passport", ""));
			bodyData.put("uid", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
					"userid", ""));
			bodyData.put("vid", SysUtils.getVID());
			// Encodes the nickname as UTF-8 in URL form before it goes into the body, so the
			// posted string carries it only as ASCII.
			bodyData.put("name", URLEncoder.encode(IBraceletplusSQLiteHelper
					.getRunningData(iBraceletplusHelper,
							"nickname", ""), "utf-8"));
			// "Gender" is stored as text and sent as an integer. A non-numeric value throws
			// NumberFormatException, which the generic catch turns into an empty reply.
			bodyData.put("gender", Integer.valueOf(IBraceletplusSQLiteHelper
					.getRunningData(iBraceletplusHelper, "Gender", "1")).intValue());
			bodyData.put("height", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
					"Height", "170"));
			bodyData.put("weight", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
					"Weight", "60"));
			bodyData.put("stride", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
					"StepStride", "45"));
			bodyData.put("birth", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
					"Birthday", "1980-01-01"));
			jsonObject.put("body", bodyData);

			httpPost.setEntity(new StringEntity(jsonObject.toString()));
			HttpResponse httpResponse;
			// This call blocks until the server answers, which is why it only runs on
			// updateUserInfoThread.
			httpResponse = new DefaultHttpClient().execute(httpPost);
			return EntityUtils.toString(httpResponse.getEntity());
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only after an exception. updateUserInfoHandler then fails to parse this empty
		// text and just prints the error.
		return "";

	}
}
