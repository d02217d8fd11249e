/*
 * Shows the user's accumulated distance for the selected sport and starts a GPS workout screen.
 * onCreate binds the views first, then loads the user id, band address and history map, then wires
 * the mode and walk selectors. Both selectors rewrite the shared type1/type2 fields and call
 * setDistance to refresh the total. The start button checks location services and, for a band that
 * is bound and GPS-capable but not connected, asks for confirmation before doRunning hands the
 * current type1 to GpsSportActivity.
 */
package com.lanratra.ibraceletplus.smartwristband2.fragment;

import android.app.AlertDialog;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband2.BaseActivity;
import com.lanratra.ibraceletplus.smartwristband2.CommonAttributes;
import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband2.bean.RunningHistoryKeyInfoItem;
import com.lanratra.ibraceletplus.smartwristband2.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband2.util.GPSUtil;
import com.lanratra.ibraceletplus.smartwristband2.util.MatchUtil;
import com.lanratra.ibraceletplus.smartwristband2.util.SysUtils;

import java.text.DecimalFormat;
import java.util.HashMap;

public class GpsCheckActivity extends BaseActivity implements OnClickListener {
	
	private LinearLayout llMode;//切換運動模式
	private TextView tvDistance;//里程數值
	private TextView tvUnit; //顯示公里、英里
	private LinearLayout llWalk;//閒逛
	private ImageView ivStart;//開始運動按鈕
	private String uid = "", macid = "";//用戶id，用戶綁定手環的macid
	private int iMode = 0;//0-跑步，1-徒步，2-騎車
	private int iWalk = 0;//0-出行，1-閒逛
	private HashMap<String,RunningHistoryKeyInfoItem> runningHistoryKeyInfos;//多日歷史數據類型
	/*
	 * sport_type1:6，跑步類型，直接作為開始運動傳參的type字段
	 * sport_type2:12，全天戶外走路類型，如果是閒逛type=13
	 */
	private int type1 = 6, type2 = 12;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gps_check);
        // initView must run before initData, because setDistance writes to tvDistance and tvUnit
        // and would fail on unbound views.
        initView();
        initData();
        initLayout();
	}
	
	private void initData(){
		uid = IBraceletplusSQLiteHelper.getRunningData(null, "userid", "");
		BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(null);
		// With no bound band the address is null and macid keeps its empty default, which is still
		// passed to the history query.
		if(bleDeviceItem.getBleDeviceAddress() != null)
			macid = bleDeviceItem.getBleDeviceAddress();
		runningHistoryKeyInfos = IBraceletplusSQLiteHelper.getRunningHistoryKeyinfos(null, -1, macid, uid).getAllItem();
		setDistance(type1);
	}
	
	/**
	 * Adds totaldistance over every history entry whose type equals sport_type, then shows the sum
	 * divided by 1000, optionally converted to miles. For example, entries of 1000 and 500 give
	 * "1.50"; 1234567 gives "1,234.57", since the pattern groups thousands and keeps two decimals.
	 */
	private void setDistance(int sport_type){
		int distance = 0;
		for(String key : runningHistoryKeyInfos.keySet()){
			RunningHistoryKeyInfoItem runningHistoryKeyInfo = runningHistoryKeyInfos.get(key);
			Log.i(TAG, "key " + key + " type " + runningHistoryKeyInfo.type);
			// Entries of other sport types are skipped, so an empty map or no match shows "0.00".
			if(runningHistoryKeyInfo.type != sport_type) continue;
			distance += runningHistoryKeyInfo.totaldistance;
		}
		// A stored "DistanceUnit" of 1 selects miles; any other number, or the "0" default when
		// nothing is stored, selects kilometres.
		int unit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(null, "DistanceUnit", "0"));
		DecimalFormat df = new DecimalFormat(",##0.00");
		if (unit == 1){
			tvDistance.setText(df.format(distance*CommonAttributes.KM2MILE*1.0/1000));
			tvUnit.setText(R.string.distance_unit_mile);
		}else{
			tvDistance.setText(df.format(distance*1.0/1000));
			tvUnit.setText(R.string.distance_unit_km);
		}
	}
	
	private void initView(){
		llMode = (LinearLayout)findViewById(R.id.llMode);
		tvDistance = (TextView)findViewById(R.id.tvDistance);
		llWalk = (LinearLayout)findViewById(R.id.llWalk);
		ivStart = (ImageView)findViewById(R.id.ivStart);
		ivStart.setOnClickListener(this);
		tvUnit = (TextView)findViewById(R.id.tvUnit);
	}
	
	private void initLayout(){
		// Each mode child is a RelativeLayout whose child 0 is the label and child 1 the selection
		// marker; the click index is the mode number.
		for (int i = 0; i < llMode.getChildCount(); i++) {
			final int index = i;
			llMode.getChildAt(i).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clicking the already selected mode does nothing, so the old and new
					// positions passed to the highlighting code below always differ.
					if(index == iMode) return;
					/*
					 * 修改選中狀態
					 */
					RelativeLayout rlMode0 = (RelativeLayout)llMode.getChildAt(index);
					((TextView)rlMode0.getChildAt(0)).setTextColor(getResources().getColor(R.color.white));
					rlMode0.getChildAt(1).setVisibility(View.VISIBLE);
					RelativeLayout rlMode = (RelativeLayout)llMode.getChildAt(iMode);
					((TextView)rlMode.getChildAt(0)).setTextColor(getResources().getColor(R.color.white_60));
					rlMode.getChildAt(1).setVisibility(View.INVISIBLE);
					iMode = index;
					// The walk sub-selector is shown only in mode 1.
					llWalk.getChildAt(0).setVisibility(index == 1 ? View.VISIBLE : View.INVISIBLE);
					llWalk.getChildAt(1).setVisibility(index == 1 ? View.VISIBLE : View.INVISIBLE);
					
					/*
					 * 根據模式讀取數據
					 */
					if(index == 0) type1 = 6;
					// Mode 1 takes type2, so it resumes whichever walk sub-type was last chosen:
					// 12 by default, or 13 after picking the second walk option.
					if(index == 1) type1 = type2;
					if(index == 2) type1 = 7;
					setDistance(type1);
				}
			});
		}
		
		for (int i = 0; i < llWalk.getChildCount(); i++) {
			final int index = i;
			llWalk.getChildAt(i).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same guard as for modes: a repeat click on the current option changes
					// nothing.
					if(index == iWalk) return;
					RelativeLayout rlMode = (RelativeLayout)llWalk.getChildAt(index);
					rlMode.getChildAt(1).setVisibility(View.VISIBLE);
					rlMode = (RelativeLayout)llWalk.getChildAt(iWalk);
					rlMode.getChildAt(1).setVisibility(View.INVISIBLE);
					iWalk = index;
					
					/*
					 * 根據模式讀取數據
					 */
					if(index == 0) type1 = type2 = 12;
					if(index == 1) type1 = type2 = 13;
					// Both fields are set so that a later switch back to mode 1 restores this
					// sub-type.
					setDistance(type1);
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.ivStart){
			// With GPS off the user is offered the location settings screen and no workout starts.
			if (!GPSUtil.isOPen(this, LocationManager.GPS_PROVIDER)) {
				new AlertDialog.Builder(this).setTitle(R.string.gz_slide_menu_notice)
						.setMessage(R.string.gps_closed_hint)
						.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
							}
						}).setNegativeButton(R.string.action_cancel, null).create().show();
				return;
			}
			
			// The address is read again from the database here rather than taken from the macid
			// field.
			String macid = IBraceletplusSQLiteHelper.getBleDeviceInfo(null).getBleDeviceAddress();
			String deviceVerStr2 = MainActivity.getdeviceVersion();
			deviceVerStr2 = SysUtils.hexStr2Str(deviceVerStr2);
			String deviceVerStr1 = "";
			// Only a decoded version string of exactly 12 characters yields a version part
			// (characters 4 to 7); otherwise an empty string goes to supportGps.
			if (deviceVerStr2.length() == 12) {
				deviceVerStr1 = deviceVerStr2.substring(4, 8);
			}
			// A missing "cur_ble_state" entry defaults to 0, which is not STATE_CONNECTED.
			int cur_ble_state = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(null, "cur_ble_state", String.valueOf(0)));
			// The warning appears only when a band address is stored, the band is not connected,
			// and its version supports GPS; OK still starts the workout.
			if(macid != null && !macid.equals("") && cur_ble_state != BluetoothProfile.STATE_CONNECTED
					&& MatchUtil.supportGps(deviceVerStr1)){
				new AlertDialog.Builder(this).setTitle(R.string.gz_slide_menu_notice)
						.setMessage(R.string.gps_disconnect_hint)
						.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								doRunning(type1);
							}
						}).setNegativeButton(R.string.action_cancel, null).create().show();
				
			} else {
				doRunning(type1);
			}
		}
	}

	protected void doRunning(int type) {
		// The stored last position seeds the new screen; the literal coordinates are used only
		// when nothing is stored.
		Double latitude = Double.valueOf(IBraceletplusSQLiteHelper.getRunningData(null, "latitude", "22.5548740000"));
		Double longitude = Double.valueOf(IBraceletplusSQLiteHelper.getRunningData(null, "longitude", "113.9556200000"));
		Intent intent = new Intent(this, GpsSportActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("type", type);
		bundle.putDouble("latitude", latitude);
		bundle.putDouble("longitude", longitude);
		intent.putExtras(bundle);
		startActivityForResult(intent, 9);
		// This screen closes itself right after launching the workout screen.
		finish();
	}
}
