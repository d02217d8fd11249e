/*
 * Shows history screens for six data kinds in one container: steps, sleep, heart rate, a
 * more/running view, a device sport record and blood pressure. The launching intent picks the
 * first screen, then the four bottom tabs switch between the first four by swapping fragments in
 * R.id.id_content. Public static fields hold the values for the share button, which packs them
 * into a bundle for AppDataShareActivity based on the current shareTab. The heart tab and its
 * indicator row are shown only when the firmware version stored in the database passes
 * MatchUtil.isShowHeartTest. That check runs at creation and again whenever a device-version
 * broadcast arrives.
 */
package com.lanratra.ibraceletplus.smartwristband2.main;

import android.annotation.SuppressLint;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband2.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband2.fragment.HistoryBloodPressureFragment;
import com.lanratra.ibraceletplus.smartwristband2.fragment.HistoryDeviceSportFragment;
import com.lanratra.ibraceletplus.smartwristband2.fragment.HistoryHeartFragment;
import com.lanratra.ibraceletplus.smartwristband2.fragment.HistoryMoreFragment;
import com.lanratra.ibraceletplus.smartwristband2.fragment.HistorySleepFragment;
import com.lanratra.ibraceletplus.smartwristband2.fragment.HistoryStepFragment;
import com.lanratra.ibraceletplus.smartwristband2.util.MatchUtil;
import com.lanratra.ibraceletplus.smartwristband2.util.SysUtils;

/**
 * Fragment activity with a tab bar; it listens for its own tab clicks and holds at most one live
 * fragment field per history kind.
 */
@SuppressLint("CommitTransaction")
public class MainHistoryActivity extends BleFragmentActivity implements
		OnClickListener {
	private HistoryStepFragment historyStepFragment;// HistoryStepFragment
													// 继承Fragment
	private HistorySleepFragment historySleepFragment;
	private HistoryHeartFragment historyHeartFragment;
	private HistoryMoreFragment historyMoreFragment;
	private HistoryDeviceSportFragment deviceSportFragment;
	private HistoryBloodPressureFragment bloodPressureFragment;
	private ImageView step_image, sleep_image, heart_image, more_image;
	private TextView index_port1, index_port2, index_port3, index_port4,
			share_bg_tx,history_title;
	private LinearLayout heart_tab,index_port_layout;
	/**
	 * Multiplies the dp values in onCreate to turn them into pixels for paddingTop and
	 * viewHightMin.
	 */
	private float scale;//屏幕密度
	/**
	 * Pixel value set in onCreate from 20 dp, e.g. 40 px at density 2.0; public static so code
	 * outside this class can read it.
	 */
	public static int paddingTop=0;
	/**
	 * Pixel value set in onCreate from 15 dp, e.g. 45 px at density 3.0.
	 */
	public static int viewHightMin = 0;
	/**
	 * Static values from here on are read only when the share button is clicked, so they must hold
	 * the current screen's numbers at that moment.
	 */
	public static int steps = 0;
	
	/**
	 * Blood pressure values are strings, so "--" can stand in when no reading is set.
	 */
	public static String BloodPressure_Max="--";
	public static String BloodPressure_Min="--";
	
	public static int totalSleeps = 0;
	public static int deepSleeps = 0;
	public static int lightSleeps = 0;
	public static int awakeSleeps = 0;
	public static int averageHearts = 0;
	public static int maxHearts = 0;
	public static int minHearts = 0;
	public static int sportType=1;
	/**
	 * Always sent under the "time" key in every share bundle, whatever the tab.
	 */
	public static String recordTime="2016-12-19";
	
	/**
	 * These three are sent only when shareTab is 5.
	 */
	public static int DeviceSportType=1;
	public static int DeviceSportSteps=0;
	public static int DeviceSportTime=0;
	
	private LinearLayout share_layout;
	/**
	 * Passed as the third argument to getRunningData; ininHeartView declares its own local with
	 * the same name, so this field is not changed there.
	 */
	private String deviceVersion = "";
	/**
	 * Re-runs the heart tab check when the device-version action arrives, so the tab can appear
	 * after the version is stored without reopening the screen.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("smartwristband2.ACTION_NOTIFY_GET_DEVICEVERSION")){
				ininHeartView();
			}
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bStopService = false;
		// 隐藏标题
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature above must run before setContentView, because Android rejects
		// window features once content is set.
		setContentView(R.layout.history_activity);
		viewHightMin = 15;
		scale =getResources().getDisplayMetrics().density;

		// Converts 15 dp to pixels; at density 1.5 this gives (int)22.5 = 22, since the cast
		// truncates.
		viewHightMin=(int)(scale * viewHightMin);
		paddingTop = 20;
		paddingTop=	(int)(scale * paddingTop);

		findViewById(R.id.step_tab).setOnClickListener(MainHistoryActivity.this);
		findViewById(R.id.sleep_tab).setOnClickListener(MainHistoryActivity.this);
		heart_tab = (LinearLayout) findViewById(R.id.heart_tab);
		heart_tab.setOnClickListener(MainHistoryActivity.this);
		findViewById(R.id.more_tab).setOnClickListener(MainHistoryActivity.this);

		step_image = (ImageView) findViewById(R.id.step_image);
		sleep_image = (ImageView) findViewById(R.id.sleep_image);
		heart_image = (ImageView) findViewById(R.id.heart_image);
		more_image = (ImageView) findViewById(R.id.more_image);

		index_port1 = (TextView) findViewById(R.id.index_port1);
		index_port2 = (TextView) findViewById(R.id.index_port2);
		index_port3 = (TextView) findViewById(R.id.index_port3);
		index_port4 = (TextView) findViewById(R.id.index_port4);
		share_bg_tx=(TextView) findViewById(R.id.share_bg_tx);
		history_title=(TextView) findViewById(R.id.history_title);
		index_port_layout=(LinearLayout) findViewById(R.id.index_port_layout);
		share_layout =(LinearLayout)findViewById(R.id.share_layout);
		// The menu area closes the activity instead of opening a menu.
		findViewById(R.id.llMenu).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Both calls need the views looked up above; setDefaultFragment writes history_title and
		// share_bg_tx and commits the first fragment.
		initShare();
		setDefaultFragment(getIntent());
		
		 // The receiver is registered before the first check, and the direct call below covers a
		 // version that is already stored.
		 IntentFilter filter=new IntentFilter();
		 filter.addAction("smartwristband2.ACTION_NOTIFY_GET_DEVICEVERSION");
		 registerReceiver(receiver,filter);
		 ininHeartView();
	}
	
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registerReceiver in onCreate; without it the receiver would stay registered
		// after the activity is gone.
		unregisterReceiver(receiver);
	}
	
	/**
	 * Decodes the stored hex version and shows the heart tab and the index_port row only if the
	 * result is exactly 12 characters and MatchUtil accepts characters 4 to 7 (substring(4, 8)).
	 * Null or any other length hides both, so the tab stays hidden until a well-formed version is
	 * stored.
	 */
	@SuppressLint("DefaultLocale") private void ininHeartView(){
		String deviceVersion = SysUtils.hexStr2Str(getdeviceVersion());
		if (deviceVersion != null && deviceVersion.length() == 12) {
			if(MatchUtil.isShowHeartTest(deviceVersion.substring(4, 8))){
				heart_tab.setVisibility(View.VISIBLE);
				index_port_layout.setVisibility(View.VISIBLE);
			}else{
				heart_tab.setVisibility(View.GONE);
				index_port_layout.setVisibility(View.GONE);
			}
		}else{
			heart_tab.setVisibility(View.GONE);
			index_port_layout.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Reads the firmware version stored for the saved device. The key is "device_fw_" plus the
	 * address with colons removed, e.g. "AA:BB:CC:DD:EE:FF" gives "device_fw_AABBCCDDEEFF". A null
	 * address leaves the key as just "device_fw_".
	 */
	public String getdeviceVersion(){
		String device_address="";
		BleDeviceItem mBleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
		if(mBleDeviceItem.getBleDeviceAddress()!=null){
			device_address=mBleDeviceItem.getBleDeviceAddress().replaceAll(":", "");
		}
		return IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "device_fw_"+device_address, deviceVersion);	
	}

	/**
	 * Starts at 0, which matches no case, so the first selection with any index always runs.
	 */
	private int lastIndex = 0;

	/**
	 * Switches the container to the fragment for index 1 to 6. If the same index is asked for
	 * twice in a row it returns without committing. If the target field is null, a new fragment is
	 * created and added. Otherwise the existing one is shown, and every other non-null fragment is
	 * removed and its field set to null, so a later visit to those screens builds a fresh
	 * instance. Any other index commits the transaction with no changes.
	 */
	private void setFragmentsSelection(int index,  FragmentTransaction transaction) {
		if (index == lastIndex)
			return;
		switch (index) {
		case 1:
			if (historyStepFragment == null) {
				historyStepFragment = new HistoryStepFragment();
				transaction.add(R.id.id_content, historyStepFragment);
			} else {
				transaction.show(historyStepFragment);
				if (historySleepFragment != null) {
					transaction.remove(historySleepFragment);
					historySleepFragment = null;
				}
				if (historyHeartFragment != null) {
					transaction.remove(historyHeartFragment);
					historyHeartFragment = null;
				}
				if (historyMoreFragment != null) {
					transaction.remove(historyMoreFragment);
					historyMoreFragment = null;
				}
				if (deviceSportFragment != null) {
					transaction.remove(deviceSportFragment);
					deviceSportFragment = null;
				}
				if(bloodPressureFragment != null){
					transaction.remove(bloodPressureFragment);
					bloodPressureFragment = null;
				}
			}
			break;

		case 2:
			if (historySleepFragment == null) {
				historySleepFragment = new HistorySleepFragment();
				transaction.add(R.id.id_content, historySleepFragment);
			} else {
				transaction.show(historySleepFragment);
				if (historyStepFragment != null) {
					transaction.remove(historyStepFragment);
					historyStepFragment = null;
				}
				if (historyHeartFragment != null) {
					transaction.remove(historyHeartFragment);
					historyHeartFragment = null;
				}
				if (historyMoreFragment != null) {
					transaction.remove(historyMoreFragment);
					historyMoreFragment = null;
				}
				if (deviceSportFragment != null) {
					transaction.remove(deviceSportFragment);
					deviceSportFragment = null;
				}
				if(bloodPressureFragment != null){
					transaction.remove(bloodPressureFragment);
					bloodPressureFragment = null;
				}
			}
			break;

		case 3:
			if (historyHeartFragment == null) {
				historyHeartFragment = new HistoryHeartFragment();
				transaction.add(R.id.id_content, historyHeartFragment);
			} else {
				transaction.show(historyHeartFragment);
				if (historyStepFragment != null) {
					transaction.remove(historyStepFragment);
					historyStepFragment = null;
				}
				if (historySleepFragment != null) {
					transaction.remove(historySleepFragment);
					historySleepFragment = null;
				}
				if (historyMoreFragment != null) {
					transaction.remove(historyMoreFragment);
					historyMoreFragment = null;
				}
				if (deviceSportFragment != null) {
					transaction.remove(deviceSportFragment);
					deviceSportFragment = null;
				}
				if(bloodPressureFragment != null){
					transaction.remove(bloodPressureFragment);
					bloodPressureFragment = null;
				}
			}
			break;

		case 4:
			if (historyMoreFragment == null) {
				historyMoreFragment = new HistoryMoreFragment();
				transaction.add(R.id.id_content, historyMoreFragment);
			} else {
				transaction.show(historyMoreFragment);
				if (historyStepFragment != null) {
					transaction.remove(historyStepFragment);
					historyStepFragment = null;
				}
				if (historySleepFragment != null) {
					transaction.remove(historySleepFragment);
					historySleepFragment = null;
				}
				if (historyHeartFragment != null) {
					transaction.remove(historyHeartFragment);
					historyHeartFragment = null;
				}
				if (deviceSportFragment != null) {
					transaction.remove(deviceSportFragment);
					deviceSportFragment = null;
				}
				if(bloodPressureFragment != null){
					transaction.remove(bloodPressureFragment);
					bloodPressureFragment = null;
				}
			}
			break;
		case 5:
			if (deviceSportFragment == null) {
				deviceSportFragment = new HistoryDeviceSportFragment();
				transaction.add(R.id.id_content, deviceSportFragment);
			} else {
				transaction.show(deviceSportFragment);
				if (historyStepFragment != null) {
					transaction.remove(historyStepFragment);
					historyStepFragment = null;
				}
				if (historySleepFragment != null) {
					transaction.remove(historySleepFragment);
					historySleepFragment = null;
				}
				if (historyHeartFragment != null) {
					transaction.remove(historyHeartFragment);
					historyHeartFragment = null;
				}
				if (historyMoreFragment != null) {
					transaction.remove(historyMoreFragment);
					historyMoreFragment = null;
				}
				if(bloodPressureFragment != null){
					transaction.remove(bloodPressureFragment);
					bloodPressureFragment = null;
				}
			}
			break;
		case 6:
			if(bloodPressureFragment == null){
				bloodPressureFragment = new HistoryBloodPressureFragment();
				transaction.add(R.id.id_content, bloodPressureFragment);
			}else{
				transaction.show(bloodPressureFragment);
				if (historyStepFragment != null) {
					transaction.remove(historyStepFragment);
					historyStepFragment = null;
				}
				if (historySleepFragment != null) {
					transaction.remove(historySleepFragment);
					historySleepFragment = null;
				}
				
				if (historyMoreFragment != null) {
					transaction.remove(historyMoreFragment);
					historyMoreFragment = null;
				}
				if (deviceSportFragment != null) {
					transaction.remove(deviceSportFragment);
					deviceSportFragment = null;
				}
				if (historyHeartFragment != null) {
					transaction.remove(historyHeartFragment);
					historyHeartFragment = null;
				}
			}
			
			break;
		default:
			break;
		}
		// Commits here for every index that got past the early return; lastIndex is recorded
		// afterwards so a repeat click on the same tab is ignored.
		transaction.commit();
		lastIndex = index;

	}

	/**
	 * Handles the four bottom tabs only, so indexes 5 and 6 can only be reached through the
	 * launching intent. shareTab is set before switching because the share listener reads it later
	 * at click time. setTransition is applied to the transaction before setFragmentsSelection
	 * commits it.
	 */
	@Override
	public void onClick(View v) {
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		switch (v.getId()) {
		case R.id.step_tab:
			shareTab = 1;
			share_bg_tx.setVisibility(View.VISIBLE);
			share_layout.setVisibility(View.VISIBLE);
			setFragmentsSelection(1,transaction);//切换
			setBackground(true, false, false, false);
			history_title.setText(getResources().getString(R.string.today_step));
			break;
		case R.id.sleep_tab:
			shareTab = 2;
			share_bg_tx.setVisibility(View.VISIBLE);
			share_layout.setVisibility(View.VISIBLE);
			setFragmentsSelection(2,transaction);//切换
			setBackground(false, true, false, false);
			history_title.setText(getResources().getString(R.string.dup_main_chart_sleep));
			break;
		case R.id.heart_tab:
			shareTab = 3;
			share_bg_tx.setVisibility(View.VISIBLE);
			share_layout.setVisibility(View.VISIBLE);
			setFragmentsSelection(3,transaction);//切换
			setBackground(false, false, true, false);
			history_title.setText(getResources().getString(R.string.heart_rate));
			break;
		case R.id.more_tab:
			// The share controls are hidden on this tab, and the share listener also returns early
			// for shareTab 4.
			share_bg_tx.setVisibility(View.INVISIBLE);
			share_layout.setVisibility(View.INVISIBLE);
			shareTab = 4;
			setFragmentsSelection(4,transaction);//切换
			setBackground(false, false, false, true);
			history_title.setText(getResources().getString(R.string.nav_main_history_running));
			break;
		default:
			break;
		}

	}

	/**
	 * Each flag picks the pressed or normal drawable for one tab icon and shows or hides the
	 * matching index_port marker. Callers pass exactly one true flag; the parameter names one,
	 * two, there and four follow tab order.
	 */
	private void setBackground(boolean one, boolean two, boolean there,
			boolean four) {
		if (one) {
			step_image.setBackground(getResources().getDrawable(
					R.drawable.history_step_press));
			index_port1.setVisibility(View.VISIBLE);
		} else {
			step_image.setBackground(getResources().getDrawable(
					R.drawable.history_step));
			index_port1.setVisibility(View.INVISIBLE);
		}

		if (two) {
			sleep_image.setBackground(getResources().getDrawable(
					R.drawable.history_sleep_press));
			index_port2.setVisibility(View.VISIBLE);
		} else {
			sleep_image.setBackground(getResources().getDrawable(
					R.drawable.history_sleep));
			index_port2.setVisibility(View.INVISIBLE);
		}

		if (there) {
			heart_image.setBackground(getResources().getDrawable(
					R.drawable.history_heart_press));
			index_port3.setVisibility(View.VISIBLE);
		} else {
			heart_image.setBackground(getResources().getDrawable(
					R.drawable.history_heart));
			index_port3.setVisibility(View.INVISIBLE);
		}

		if (four) {
			more_image.setBackground(getResources().getDrawable(
					R.drawable.history_more_press));
			index_port4.setVisibility(View.VISIBLE);
		} else {
			more_image.setBackground(getResources().getDrawable(
					R.drawable.history_more));
			index_port4.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Opens the screen given by the MainFragment_MORE_LAYOUT extra, which defaults to 1. Cases 1
	 * to 4 match the tab clicks, but they set only share_bg_tx and leave share_layout in its
	 * layout state. Case 5 does not call setBackground. Case 6 highlights the third (heart) tab. A
	 * value outside 1 to 6 shows no fragment.
	 */
	private void setDefaultFragment(Intent intent) {
		// 在MainFragment中的MainFragment_MORE_LAYOUT为键取出传递过来的值
		int index = intent.getIntExtra(MainFragment.MainFragment_MORE_LAYOUT,
				1);
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		switch (index) {
		case 1:
			history_title.setText(getResources().getString(R.string.today_step));
			shareTab = 1;
			share_bg_tx.setVisibility(View.VISIBLE);
			setFragmentsSelection(1,
					transaction);
			setBackground(true, false, false, false);
			break;
		case 2:
			history_title.setText(getResources().getString(R.string.dup_main_chart_sleep));
			shareTab = 2;
			share_bg_tx.setVisibility(View.VISIBLE);
			setFragmentsSelection(2,
					transaction);
			setBackground(false, true, false, false);
			break;
		case 3:
			history_title.setText(getResources().getString(R.string.heart_rate));
			shareTab = 3;
			share_bg_tx.setVisibility(View.VISIBLE);
			setFragmentsSelection(3,
					transaction);
			setBackground(false, false, true, false);
			break;
		case 4:
			history_title.setText(getResources().getString(R.string.nav_main_history_running));
			shareTab = 4;
			share_bg_tx.setVisibility(View.INVISIBLE);
			setFragmentsSelection(4,
					transaction);
			setBackground(false, false, false, true);
			break;
		case 5:
			// Only the sport codes 1, 2, 10, 16 and 17 get a title. Any other code leaves
			// history_title with its layout text, but the sport fragment is still shown.
			sportType = intent.getIntExtra(MainFragment.MainFragment_SPORT_TYPE, 1);
			shareTab = 5;
			setFragmentsSelection(5, transaction);
			switch (sportType) {
			case 1:
				history_title.setText(getResources().getString(R.string.sport_mode_running));
				break;
			case 2:
				history_title.setText(getResources().getString(R.string.device_sport_mode_bicycle));
				break;
			case 10:
				history_title.setText(getResources().getString(R.string.device_sport_mode_swimming));
				break;
			case 16:
				history_title.setText(getResources().getString(R.string.device_sport_mode_pingpong));
				break;
			case 17:
				history_title.setText(getResources().getString(R.string.device_sport_mode_badminton));
				break;
			default:
				break;
			}
			break;
		case 6:
			history_title.setText(getResources().getString(R.string.blood_pressure));
			shareTab = 6;
			share_bg_tx.setVisibility(View.VISIBLE);
			setFragmentsSelection(6,transaction);
			setBackground(false, false, true, false);
			break;
		}
	}

	/**
	 * Always between 1 and 6 once set by onClick or setDefaultFragment; it picks which static
	 * values the share listener packs.
	 */
	private int shareTab=1;
	
	/**
	 * Each click builds a new intent from the static fields as they are at that moment, not when
	 * the listener was attached. The values go in a Bundle under the "bundle" extra, and a "type"
	 * string tells the share screen how to read it.
	 */
	private void initShare() {
		findViewById(R.id.share_layout).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(MainHistoryActivity.this,AppDataShareActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("time", recordTime);
				if(shareTab==1)
				{		
					bundle.putInt("step", steps);
					intent.putExtra("bundle",bundle);
					intent.putExtra("type", "step");
				}
				else if(shareTab==2)
				{
					bundle.putInt("totalSleeps", totalSleeps);
					bundle.putInt("deepSleeps", deepSleeps);
					bundle.putInt("lightSleeps", lightSleeps);
					bundle.putInt("awakeSleeps", awakeSleeps);
					intent.putExtra("bundle",bundle);
					intent.putExtra("type", "sleep");
				}
				else if(shareTab==3)
				{
					bundle.putInt("averageHearts", averageHearts);
					bundle.putInt("maxHearts", maxHearts);
					bundle.putInt("minHearts", minHearts);
					intent.putExtra("bundle",bundle);
					intent.putExtra("type", "heart");
				}
				else if(shareTab==4)
				{
					// The more/running screen has nothing to share, so no activity is started.
					return;
				}
				else if(shareTab==5)
				{
					// Sport share sends the type code, steps and time as ints, read from the
					// static DeviceSport fields.
					bundle.putInt("DeviceSportType", DeviceSportType);
					bundle.putInt("DeviceSportSteps", DeviceSportSteps);
					bundle.putInt("DeviceSportTime", DeviceSportTime);
					intent.putExtra("bundle",bundle);
					intent.putExtra("type", "sport");
				}else if(shareTab==6){
					bundle.putString("BloodPressure_Max", BloodPressure_Max);
					bundle.putString("BloodPressure_Min", BloodPressure_Min);
					intent.putExtra("type", "bloodPressure");
					intent.putExtra("bundle",bundle);
				}
				startActivity(intent);
			}
		});		
	}
}
