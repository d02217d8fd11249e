/*
 * Builds a sport menu screen for a wristband app: heart-rate and blood-pressure test entries, band
 * exercise modes, and a two-page pager for GPS running and cycling that shows the summed distance
 * of stored sessions. onCreateView binds the views, routes their clicks to onClick, registers a
 * receiver for device-version broadcasts, sets the test entries' visibility from the stored
 * firmware version, and builds the pager. onResume and page changes recompute the distance for the
 * current page's type. Clicks go to doSensor, doExcercise or doRunning, which check the stored
 * Bluetooth state or the device name and either start an activity or show a dialog. The
 * currentPager field links the pager, the distance display and the GPS start button, and the
 * receiver registered on the activity in onCreateView is unregistered in onDestroy.
 */
package com.lanratra.ibraceletplus.smartwristband2.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.lanratra.ibraceletplus.smartwristband2.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband2.CommonAttributes;
import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.adapter.MyPageAdapter;
import com.lanratra.ibraceletplus.smartwristband2.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband2.bean.RunningHistoryKeyInfoItem;
import com.lanratra.ibraceletplus.smartwristband2.main.BloodPressureActivity;
import com.lanratra.ibraceletplus.smartwristband2.main.HeartActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband2.theme.premier.RunningActivity;
import com.lanratra.ibraceletplus.smartwristband2.theme.premier.RunningGMapActivity;
import com.lanratra.ibraceletplus.smartwristband2.theme.premier.SportActivity;
import com.lanratra.ibraceletplus.smartwristband2.util.MatchUtil;
import com.lanratra.ibraceletplus.smartwristband2.util.SysUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class SportFragment extends Fragment implements View.OnClickListener{
	private final String TAG = this.getClass().getSimpleName();
	private LinearLayout heart_test_layout,bloodpressure_layout, jumping_rope_layout,treadmill_layout,jumping_jack_layout,
						 sit_up_layout,swimming_layout,nav_sports_layout2;
	private ImageView gps_current_iv;
	private TextView start_gps_sport_tv,tvTotalDistance,tvTotalDistanceUnit;
	private MainActivity mainActivity;
	/**
	 * Running sum of the stored sessions' totaldistance values; it is divided by 1000 before being
	 * shown as kilometres.
	 */
	private int totalDistance = 0 ;
	/**
	 * Grouped with two decimals, so a value of 2.5 is shown as "2.50".
	 */
	DecimalFormat distanceFmt = new DecimalFormat(",##0.00");
	DecimalFormat countFmt = new DecimalFormat(",##0");
	/**
	 * When the band reports its version, re-evaluates which test entries are visible, but only
	 * once the heart layout has been bound.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
        	// The filter registered in onCreateView admits only this action, so this check matches
        	// every delivered intent.
        	if(intent.getAction().equals("smartwristband2.ACTION_NOTIFY_GET_DEVICEVERSION")){
        		if(heart_test_layout!=null){
        			ininHeartView();
        		}
		    	
        	}
        }
    };
	private ViewPager pager;
	private View pager_gps_bicycle,pager_gps_running;
	private ArrayList<View> CardViewList ;
	/**
	 * Fallback returned by getdeviceVersion when no firmware version is stored for the device.
	 */
	private String deviceVersion="";
	/**
	 * Selected pager page: 0 maps to GPS type 6 and 1 to type 7, both for the distance display and
	 * for the start button.
	 */
	private int currentPager = 0;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainActivity = (MainActivity) getActivity();
		View view = inflater.inflate(R.layout.fragment_sport, container, false);
		heart_test_layout 		= (LinearLayout) view.findViewById(R.id.heart_test_layout);
		bloodpressure_layout 	= (LinearLayout) view.findViewById(R.id.bloodpressure_layout);
		jumping_rope_layout 	= (LinearLayout) view.findViewById(R.id.jumping_rope_layout);
		treadmill_layout 		= (LinearLayout) view.findViewById(R.id.treadmill_layout);
		jumping_jack_layout 	= (LinearLayout) view.findViewById(R.id.jumping_jack_layout);
		sit_up_layout 			= (LinearLayout) view.findViewById(R.id.sit_up_layout);
		swimming_layout 		= (LinearLayout) view.findViewById(R.id.swimming_layout);
		nav_sports_layout2		= (LinearLayout) view.findViewById(R.id.nav_sports_layout2);
		gps_current_iv			= (ImageView) view.findViewById(R.id.gps_current_iv);
		start_gps_sport_tv 		= (TextView) view.findViewById(R.id.start_gps_sport_tv);
		tvTotalDistance = (TextView)view.findViewById(R.id.tvDistance);
		tvTotalDistanceUnit = (TextView)view.findViewById(R.id.tvDistanceUnit);
		
		heart_test_layout.setOnClickListener(this);
		bloodpressure_layout.setOnClickListener(this);
		jumping_rope_layout.setOnClickListener(this);
		treadmill_layout.setOnClickListener(this);
		jumping_jack_layout.setOnClickListener(this);
		sit_up_layout.setOnClickListener(this);
		swimming_layout.setOnClickListener(this);
		start_gps_sport_tv.setOnClickListener(this);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("smartwristband2.ACTION_NOTIFY_GET_DEVICEVERSION");
		// Registered on the activity, so onDestroy must unregister it from the same activity.
		mainActivity.registerReceiver(receiver, filter);
		
		// Sets the initial visibility from the stored version before any version broadcast
		// arrives.
		ininHeartView();
		String device_name = IBraceletplusSQLiteHelper
		.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper).getBleDeviceName();
		// Devices matching "power watch" do not get the second row of sport entries.
		if (device_name != null && SysUtils.isDeviceName(device_name, "power watch")){
			nav_sports_layout2.setVisibility(View.GONE);
			
		}
		// Runs after gps_current_iv is bound, because initPager calls refreshBottomView, which
		// sets that view's background.
		initPager(view);
		
		return view;
	}
	

	@Override
	public void onResume() {
		Log.i(TAG, "onResume");
		// page 0 shows GPS running (type 6), page 1 GPS cycling (type 7)
		switch(currentPager){
		case 0:
			initGPSSportDistance(6);
			break;
		case 1:
			initGPSSportDistance(7);
			break;
		}
		
		super.onResume();
	}

	/**
	 * Sums the distance of every stored history record for the given type, device address and user
	 * id, then shows it in km or miles. For example, records of 1000 and 1500 give 2500, which is
	 * shown as "2.50" with the km unit.
	 */
	private void initGPSSportDistance(int type){
		Log.i("mytest", " sportfragment type: "+type+" , currentpage :"+currentPager);
		// The field keeps its value between calls, so without this reset each page switch or
		// resume would add to the previous total.
		totalDistance = 0 ;
		String userid = IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper, "userid", "");
		BleDeviceItem deviceInfo = IBraceletplusSQLiteHelper
				.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
		// With no stored device address, the query uses an empty address.
		String ble_addr = (deviceInfo.getBleDeviceAddress()) != null ? deviceInfo
				.getBleDeviceAddress() : "";
		// 0 selects km and 1 selects miles; any other value leaves both text views unchanged. A
		// stored value that is not numeric makes Integer.valueOf throw.
		int distanceunit = Integer
				.valueOf(IBraceletplusSQLiteHelper
						.getRunningData(
								BleFragmentActivity.iBraceletplusHelper,
								"DistanceUnit", "0"));
		HashMap<String, RunningHistoryKeyInfoItem> map = IBraceletplusSQLiteHelper
				.getRunningHistoryKeyinfos(BleFragmentActivity.iBraceletplusHelper,
						type, ble_addr, userid).getAllItem();
		map.entrySet().iterator();
		
		// 对从数据库中查询到的map进行排序，按照从小到大 time升序
		Object[] obj = map.keySet().toArray();
		Arrays.sort(obj);

		for (Object o : obj) {
			RunningHistoryKeyInfoItem item = map.get((String) o);
			totalDistance +=  item.totaldistance ; 
		}
       	switch(distanceunit){
    	case 0:
    		tvTotalDistance.setText(distanceFmt.format(totalDistance*1.0/1000));
    		tvTotalDistanceUnit.setText(R.string.distance_unit_km);
    		break;
    	case 1:
    		// Converts the kilometre value with CommonAttributes.KM2MILE and labels it as miles.
    		tvTotalDistance.setText(distanceFmt.format(totalDistance*CommonAttributes.KM2MILE*1.0/1000));
    		tvTotalDistanceUnit.setText(R.string.distance_unit_mile);
    		break;
    	}
	}
	
	
	@SuppressLint("DefaultLocale")
	private void ininHeartView() {
		heart_test_layout.setVisibility(View.INVISIBLE);
		bloodpressure_layout.setVisibility(View.INVISIBLE);
		String version_str = SysUtils.hexStr2Str(getdeviceVersion());
		if (version_str != null && version_str.length() == 12) {
			String main_code = version_str.substring(4, 8);
			if (MatchUtil.isShowHeartTest(main_code)) {
				heart_test_layout.setVisibility(View.VISIBLE);
			}
			if (MatchUtil.isShowBloodpressTest(main_code)) {
				bloodpressure_layout.setVisibility(View.VISIBLE);
				heart_test_layout.setVisibility(View.VISIBLE);
			} 
		} else {
			heart_test_layout.setVisibility(View.INVISIBLE);
			bloodpressure_layout.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.heart_test_layout:
			doSensor(1);
			break;
		case R.id.bloodpressure_layout:
			doSensor(2);
			break;
		case R.id.jumping_rope_layout:
			doExcercise(1);
			break;
		case R.id.treadmill_layout:
			doExcercise(4);
			break;
		case R.id.jumping_jack_layout:
			doExcercise(2);
			break;
		case R.id.sit_up_layout:
			doExcercise(3);
			break;
		case R.id.swimming_layout:
			doExcercise(5);
			break;
		case R.id.start_gps_sport_tv:
			switch(currentPager){
			case 0:
				doRunning(6);
				break;
			case 1:
				doRunning(7);
				break;
			}
			break;
		}

	}
	
	/**
	 * Opens a test screen only when a device address is stored and the stored cur_ble_state is
	 * neither 0 nor 1; otherwise it shows an information dialog whose OK button only closes it.
	 */
	private void doSensor(int checkBoxId) {
		// A missing value defaults to "0", which counts as unavailable.
		int cur_ble_state = Integer
				.valueOf(IBraceletplusSQLiteHelper
						.getRunningData(
								MainActivity.iBraceletplusHelper,
								"cur_ble_state", String.valueOf(0)));
		BleDeviceItem deviceInfo = IBraceletplusSQLiteHelper
				.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
		String ble_addr = deviceInfo.getBleDeviceAddress();
		if (ble_addr != null
				&& cur_ble_state != 0
				&& cur_ble_state != 1) {
			// Code 1 opens the heart screen with type 1; any other code opens the blood-pressure
			// screen.
			if (checkBoxId == 1) {
				Intent mIntent = new Intent(mainActivity,
						HeartActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putInt("type", 1);
				mIntent.putExtras(mBundle);
				startActivity(mIntent);
			} else {
				Intent mIntent2 = new Intent(mainActivity,
						BloodPressureActivity.class);
				startActivity(mIntent2);
			}
		} else {
			new AlertDialog.Builder(mainActivity)
					.setTitle(R.string.app_info)
					.setMessage(
							getResources().getString(
									R.string.app_device_error_not_available))
					.setPositiveButton(R.string.action_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).show();
		}
	}

	/**
	 * Requires a live connection first, then a device name matching one of the listed models. The
	 * mode is passed to SportActivity as "sport_mode". A connected but unlisted device gets the
	 * "no function" dialog, and a disconnected one gets the "unavailable" dialog.
	 */
	protected void doExcercise(int type_modle) {
		if(MainActivity.isBleStateConnected()){
			String device_name = IBraceletplusSQLiteHelper
					.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper)
					.getBleDeviceName();
			if (device_name != null
					&& (SysUtils.isDeviceName(device_name, "power watch+")|| 
							SysUtils.isDeviceName(device_name, "power watch2")|| 
							SysUtils.isDeviceName(device_name, "PL-3330")|| 
							SysUtils.isDeviceName(device_name, "BTD0176")||
							SysUtils.isDeviceName(device_name, "TOUCHGO2.5")||
							SysUtils.isDeviceName(device_name, "Smart Watch")||
							SysUtils.isDeviceName(device_name, "CA2105")||
							SysUtils.isDeviceName(device_name, "AQ134"))) {
				Intent mIntent = new Intent(mainActivity,
						SportActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putInt("sport_mode", type_modle);
				mIntent.putExtras(mBundle);
				startActivity(mIntent);
			} else {
				new AlertDialog.Builder(mainActivity)
						.setTitle(R.string.app_info)
						.setMessage(
								getResources().getString(
										R.string.device_nofunction))
						.setPositiveButton(R.string.action_ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
									}
								}).show();
			}
		}else{
			new AlertDialog.Builder(mainActivity)
			.setTitle(R.string.app_info)
			.setMessage(
					getResources().getString(
							R.string.device_unavailable))
			.setPositiveButton(R.string.action_ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(
								DialogInterface dialog, int which) {
						}
					}).show();
		} 
	}
	
	/**
	 * Starts a GPS session of the given type, passing the last stored coordinates, or fixed
	 * defaults when none are stored. The map-based screen is used only when Google Play services
	 * report SUCCESS and the locale country is not CN; otherwise RunningActivity is started.
	 */
	protected void doRunning(int type_modle) {
		
		Double latitude = Double.valueOf(IBraceletplusSQLiteHelper
				.getRunningData(MainActivity.iBraceletplusHelper,
						"latitude", "22.5548740000"));                                               
		Double longitude = Double.valueOf(IBraceletplusSQLiteHelper
				.getRunningData(MainActivity.iBraceletplusHelper,
						"longitude", "113.9556200000"));
		Intent mIntent ;
				if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(mainActivity) == ConnectionResult.SUCCESS&&
				!getResources().getConfiguration().locale.getCountry().equalsIgnoreCase("CN")) {
			mIntent= new Intent(mainActivity, 
					RunningGMapActivity.class);
		}else{
			mIntent= new Intent(mainActivity, 
					RunningActivity.class);
		}
		
		Bundle mBundle = new Bundle();
		mBundle.putInt("type", type_modle);
		mBundle.putDouble("latitude", latitude);
		mBundle.putDouble("longitude", longitude);
		mIntent.putExtras(mBundle);
		// The result comes back to this fragment with request code 9.
		startActivityForResult(mIntent, 9);
	}
	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreateView; unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		mainActivity.unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * Reads the firmware version stored under "device_fw_" plus the address with its colons
	 * removed. For example, "AA:BB:CC:DD:EE:FF" gives the key "device_fw_AABBCCDDEEFF".
	 * ininHeartView decodes the returned hex string.
	 */
	public String getdeviceVersion() {
		BleDeviceItem deviceInfo = IBraceletplusSQLiteHelper
				.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
		String ble_addr = deviceInfo.getBleDeviceAddress() != null ? deviceInfo
				.getBleDeviceAddress().replaceAll(":", "") : "";
		String device_CCFW_version = IBraceletplusSQLiteHelper
				.getRunningData(BleFragmentActivity.iBraceletplusHelper,
						"device_fw_" + ble_addr, deviceVersion);
		return device_CCFW_version;
	}
	/**
	 * The page order, running first and cycling second, must match the 0/1 cases that map to types
	 * 6 and 7 elsewhere in this class.
	 */
	private void initPager(View view){
		CardViewList = new ArrayList<View>();
		pager = (ViewPager) view.findViewById(R.id.gps_pager);
		// "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
		LayoutInflater mLi = (LayoutInflater) mainActivity.getSystemService("layout_inflater");
		pager_gps_running =  mLi.inflate(R.layout.pager_gps_running, null);
		pager_gps_bicycle =  mLi.inflate(R.layout.pager_gps_bicycle, null);
		CardViewList.add(pager_gps_running);
		CardViewList.add(pager_gps_bicycle);
		pager.setAdapter(new MyPageAdapter(CardViewList));
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Stored before the refresh so that onResume and the start button use the newly
				// selected page.
				currentPager = position ;
				refreshBottomView(currentPager);
				switch(position){
				case 0:
					initGPSSportDistance(6);
					break;
				case 1:
					initGPSSportDistance(7);
					break;
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		// The indicator is set explicitly because selecting the page here may not trigger
		// onPageSelected.
		pager.setCurrentItem(currentPager);
		refreshBottomView(currentPager);
	}
	
	/**
	 * Switches the page indicator image; positions other than 0 and 1 leave it unchanged.
	 */
	private void refreshBottomView(int position){
		
		switch(position){
		case 0:
			gps_current_iv.setBackground(getResources().getDrawable(R.drawable.training_gps_1));
			break;
		case 1:
			gps_current_iv.setBackground(getResources().getDrawable(R.drawable.training_gps_2));
			break;
		}
	}
}
