/*
 * Shows and edits the signed-in user's profile (nickname, gender, birthday, height, weight, stride
 * and measurement unit) and runs the password-change and login/logout actions from one screen.
 * Every value is read from and written straight back to the running-data key/value store through
 * IBraceletplusSQLiteHelper. Heights, weights and strides are stored in metric form (cm, kg), and
 * imperial figures are derived only for display and picker input. User edits go through
 * setUserInfoChanged; when a passport is stored, the logout row and onDestroy post the profile to
 * the member server on a worker thread. That worker and the password worker both hand their reply
 * to a main-thread Handler, and a logout broadcast makes the screen reload itself from running
 * data.
 */
package com.lanratra.ibraceletplus.smartwristband2.newui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.lanratra.ibraceletplus.smartwristband2.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband2.BluetoothLeService;
import com.lanratra.ibraceletplus.smartwristband2.CommonAttributes;
import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband2.main.WeightDetialActivity;
import com.lanratra.ibraceletplus.smartwristband2.theme.premier.SetPersonalInfoActivity;
import com.lanratra.ibraceletplus.smartwristband2.util.MatchUtil;
import com.lanratra.ibraceletplus.smartwristband2.util.SysUtils;
import com.wangjie.wheelview.WheelView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonInfoActivity extends BleFragmentActivity {

	/**
	 * Log tag used by the request, result and error-code log lines in the HTTP methods and both
	 * Handlers.
	 */
	private String TAG = "ProfileActivity";
	private LinearLayout  llLogin, llDownloadPersonalInfo, llBindedDevices, llChangePwd, llBirthday, llHeight, llWeight,llUnit, llStepStride ;
	private TextView tvLogin, tvBirthday, tvHeight, etHeight, tvWeight, tvStepStride, tvUnit,tvWeight_New;
	private ImageView ivMale, ivFemale;
	private String username;
	/**
	 * Set to true only for the span of each initHeight, initWeight and initStride batch, then set
	 * back to false.
	 */
	protected boolean bInit = false;
	private EditText etNickName;
	/**
	 * True once a profile value has been edited here. Together with a non-empty passport, it
	 * decides whether onDestroy and the logout row upload the profile first. It is written only
	 * through setUserInfoChanged, which also mirrors it into the update_userinfo_state key.
	 */
	protected boolean infoChanged = false;
	public static IBraceletplusSQLiteHelper iBraceletplusHelper;
	/**
	 * The change-password dialog fills these on the main thread, and changePwdRunnable reads
	 * oldPwd and newPwd later on its worker thread. They must therefore be assigned before that
	 * thread is started.
	 */
	private String oldPwd, newPwd, newPwd2;
	private Thread changePwdThread;
	protected Thread updateUserInfoThread, logoutThread;
	private int raw_id;
	private String title_name;
	/**
	 * Fallback that getdeviceVersion returns when no firmware entry is stored for the bound
	 * device's address.
	 */
	private String deviceVersion = "";

	/**
	 * Each picker builds its items as base + n*delta for n from 0 to (max - base)/delta, and maps
	 * a stored value back to the index (value - base)/delta. For metric weight this gives (200 -
	 * 1)/1 + 1 = 200 items labelled 1 to 200, so a stored 60 kg selects index 59.
	 */
	int baseWeightMetric = 1;
	int maxWeightMetric = 200;
	int goalWeightDeltaMetric = 1;
	/**
	 * Imperial weight list: (440 - 2.0)/1.0 + 1 = 439 items labelled 2 to 440 lb, so index 0 is 2
	 * lb rather than 1.
	 */
	float baseWeightImperial = 2.0F;
	int maxWeightImperial = 440;
	float goalWeightDeltaImperial = 1.0F;
	/**
	 * Metric height list: (250 - 1)/1 + 1 = 250 items labelled 1 to 250 cm, so a stored 170
	 * selects index 169.
	 */
	int baseHeightMetric = 1;
	int maxHeightMetric = 250;
	int goalHeightDeltaMetric = 1;
	/**
	 * Metric stride list: 150 items labelled 1 to 150 cm, so the default stored stride of 45
	 * selects index 44.
	 */
	int baseStrideMetric = 1;
	int maxStrideMetric = 150;
	int goalStrideDeltaMetric = 1;
	/**
	 * Imperial stride list: (60 - 1.0)/1.0 + 1 = 60 items labelled 1 to 60 inches.
	 */
	float baseStrideImperial = 1.0F;
	int maxStrideImperial = 60;
	float goalStrideDeltaImperial = 1.0F;

	/**
	 * Static, so it is shared by every instance of this screen.
	 * initProjectCodeTypeSleepPreferenceMap refills it on each creation, and put overwrites
	 * existing keys, so repeated creation adds no duplicates.
	 */
	public static HashMap<String, Integer> projectCodeTypeSleepPreferenceMap = new HashMap<String, Integer>();
	
	
	/**
	 * Before the activity is torn down, this starts a detached upload thread when a passport is
	 * stored and edits are pending. That thread outlives the activity, and its reply reaches
	 * updateUserInfoHandler with logout false, so no logout follows.
	 */
	protected void onDestroy() {
		if (IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
				"passport", "").length() > 0// 已经登录，
				&& infoChanged) {// 用户数据已经修改过
			updateUserInfoThread = new Thread(new updateUserInfoRunnable(false));
			updateUserInfoThread.start();
		}
		// Pairs with the registerReceiver call at the end of init. Unregistering a receiver that
		// was never registered throws IllegalArgumentException, so the two calls must stay
		// matched.
		unregisterReceiver(receiver);

		super.onDestroy();
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		bStopService = false;
		setContentView(R.layout.person_info_activity);
		// init must run first: it looks up tvHeight, etHeight, tvWeight and tvStepStride through
		// the init helpers, and the confirm handlers attached in initnew write into those views.
		init();
		
		// initnew attaches the stride, height and weight pickers. Each picker reads DistanceUnit
		// at click time, so a later unit change takes effect without attaching the listeners
		// again.
		initnew();

		// This runs after initnew, so its click listener on llWeight replaces the weight picker
		// that initnew attached. As a result, the weight row opens WeightDetialActivity.
		initWeightNew();
	}
	
	/**
	 * Refreshes the latest-weight line every time the screen comes back to the front, so it
	 * matches the weight history as it stands after any screen opened from here.
	 */
	public void onResume(){
		super.onResume();

		initWeightNew();
	}
	
	/**
	 * Shows the newest weight-history value for the stored userid in tvWeight_New, converted by
	 * changeUnitValue, and makes the llWeight row open WeightDetialActivity. The view and listener
	 * are looked up and set again on every call.
	 */
	private void initWeightNew(){
		tvWeight_New = (TextView) findViewById(R.id.tvWeight_New);
		String userId = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");

		float fWeight = IBraceletplusSQLiteHelper.getWeightDataHistoryInfosLast(BleFragmentActivity.iBraceletplusHelper, 20,userId);

		// Unit 0 gets the kg label and any other value gets the lb label, whereas changeUnitValue
		// converts to pounds only when the unit is exactly 1.
		int nWeightUnit =   Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "DistanceUnit", "0"));
		if(nWeightUnit==0){
			tvWeight_New.setText(changeUnitValue(fWeight)+getResources().getString(R.string.weight_unit_kg));
		}else{
			tvWeight_New.setText(changeUnitValue(fWeight)+getResources().getString(R.string.weight_unit_lb));
		}
		LinearLayout layout = (LinearLayout) findViewById(R.id.llWeight);
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(PersonInfoActivity.this, WeightDetialActivity.class));
			}
		});
	}
	
	/**
	 * With unit 0, the kg value is rounded to two decimals by formatting it with 0.00 and parsing
	 * the text back. With unit 1, it is converted to pounds by SysUtils.KG2LB. Any other unit, and
	 * any exception while parsing, returns the value unconverted.
	 */
	private float changeUnitValue(float weight){
		try {
			switch (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
					BleFragmentActivity.iBraceletplusHelper, "DistanceUnit", "0"))) {
			case 0:
				DecimalFormat f1=new DecimalFormat("0.00");
				// The comma is replaced because locales with a comma decimal separator format
				// 62.347 as "62,35", which Float.valueOf would reject. After the replacement it
				// parses as 62.35.
				weight = Float.valueOf( f1.format(weight).replace(",", "."));
				break;
			case 1:
				weight = SysUtils.KG2LB(weight, true);
				break;
			}
		}catch (Exception e){
			
		}
		return	weight;
	}

	/**
	 * Attaches the stride, height and weight picker dialogs. Each confirm handler stores the
	 * chosen value in metric form and updates the visible text in the current unit.
	 */
	private void initnew(){
		final LinearLayout list0 = (LinearLayout)findViewById(R.id.llHeight);
		final LinearLayout list1 = (LinearLayout)findViewById(R.id.llWeight);
		final LinearLayout list2 = (LinearLayout)findViewById(R.id.llStepStride);
		// The feet and inch labels are captured here, once, for the imperial height dialog's
		// confirm text.
		final String userExitsStr = getResources().getString(
				R.string.height_unit_feet);
		final String userExitsStr1 = getResources().getString(
				R.string.height_unit_inch);
		
		list2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String strideUnitCm = getResources().getString(
						R.string.stride_unit_cm);
				String strideUnitInch = getResources().getString(
						R.string.stride_unit_inch);
				String[] items;
				switch (Integer.valueOf(IBraceletplusSQLiteHelper
						.getRunningData(iBraceletplusHelper, "DistanceUnit",
								"0"))) {
				// Metric stride: the stored value is in centimetres and maps directly onto the 1
				// to 150 list.
				case 0:
					String stepStrideStr = IBraceletplusSQLiteHelper
							.getRunningData(BleFragmentActivity.iBraceletplusHelper, "StepStride", String.valueOf("45"));
					float fStride = Float.valueOf(stepStrideStr);

					items = new String[(maxStrideMetric - baseStrideMetric)
					                   / goalStrideDeltaMetric + 1];
					for (int n = 0; n < items.length; n++) {
						items[n] = new DecimalFormat("##0").format(n
								* goalStrideDeltaMetric + baseStrideMetric);
					}

					LayoutInflater wheelFactory = (LayoutInflater) view
							.getContext().getSystemService(
									Context.LAYOUT_INFLATER_SERVICE);
					View wheelView = wheelFactory.inflate(R.layout.wheel_view,
							null);
					final WheelView wheel = (WheelView) wheelView
							.findViewById(R.id.wheel_view_wv);
					wheel.setItems(Arrays.asList(items));
					// The index is truncated rather than rounded, so a stored 45.7 gives
					// (int)(44.7) = 44, which selects item 45.
					wheel.setSeletion((int) ((fStride - baseStrideMetric) / goalStrideDeltaMetric));
					// The chosen item is read from the wheel only when OK is pressed, so nothing
					// needs to happen on each scroll.
					wheel.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
						public void onSelected(int selectedIndex, String item) {
						}
					});

					new AlertDialog.Builder(PersonInfoActivity.this)
					.setView(wheelView)
					.setTitle(R.string.setting_user_info_stepstride_tip1)
					.setPositiveButton(R.string.action_ok,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Converts the index back to a value: index 44 gives 44*1 + 1 = 45 cm,
							// which is both shown and stored as whole centimetres.
							float fStepStride = wheel
									.getSeletedIndex()
									* goalStrideDeltaMetric
									+ baseStrideMetric;
							String tag = getResources().getString(
									R.string.stride_unit_cm);

							// 改变文本内容
							DecimalFormat f = new DecimalFormat("##0");
							double number = Double.valueOf(fStepStride);

							String formatedStr = f.format(number);
							tvStepStride.setText(String.format("%1$s %2$s",
									formatedStr, tag));

							f.applyPattern("##0");
							formatedStr = f.format(number);
							IBraceletplusSQLiteHelper.addRunningData(
									BleFragmentActivity.iBraceletplusHelper, "StepStride",
									formatedStr.replace(",", "."));
						}
					})
					.setNegativeButton(R.string.action_cancel, null)
					.show();
					break;
				// Imperial stride: the stored value is still in centimetres, and it is converted
				// to inches only to place the wheel and label the choice.
				case 1:
					String stepStrideStr2 = IBraceletplusSQLiteHelper
							.getRunningData(BleFragmentActivity.iBraceletplusHelper, "StepStride", String.valueOf("45"));
					float fschoolLength = Float.valueOf(stepStrideStr2);

					items = new String[(int) ((maxStrideImperial - baseStrideImperial)
							/ goalStrideDeltaImperial + 1)];
					for (int n = 0; n < items.length; n++) {
						items[n] = new DecimalFormat("##0")
						.format(n * goalStrideDeltaImperial
								+ baseStrideImperial);
					}

					LayoutInflater wheelFactory2 = (LayoutInflater) view
							.getContext().getSystemService(
									Context.LAYOUT_INFLATER_SERVICE);
					View wheelView2 = wheelFactory2.inflate(R.layout.wheel_view,
							null);
					final WheelView wheel2 = (WheelView) wheelView2
							.findViewById(R.id.wheel_view_wv);
					wheel2.setItems(Arrays.asList(items));
					DecimalFormat f = new DecimalFormat("##0");
					// The inch figure is rounded by DecimalFormat (half-even) before it becomes
					// the index, unlike the truncating metric branch. For example, (17.6 - 1)/1 =
					// 16.6 formats as "17", which selects item 18.
					wheel2.setSeletion(Integer.parseInt(f
							.format(((fschoolLength * CommonAttributes.CM2INCH - baseStrideImperial) / goalStrideDeltaImperial))));
					wheel2.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
						public void onSelected(int selectedIndex, String item) {
						}
					});

					new AlertDialog.Builder(PersonInfoActivity.this)
					.setView(wheelView2)
					.setTitle(R.string.setting_user_info_stepstride_tip1)
					.setPositiveButton(R.string.action_ok,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Index 17 gives 17*1 + 1 = 18 inches. The value is shown in inches
							// but stored after dividing by CM2INCH and formatting to whole
							// centimetres.
							float fStepdLen = wheel2
									.getSeletedIndex()
									* goalStrideDeltaImperial
									+ baseStrideImperial;
							String tag = getResources().getString(
									R.string.stride_unit_inch);

							// 改变文本内容
							DecimalFormat f = new DecimalFormat("##0");

							String formatedStr = f.format(fStepdLen);
							tvStepStride.setText(String.format("%1$s %2$s",
									formatedStr, tag));

							f.applyPattern("##0");
							formatedStr = f.format(fStepdLen
									/ CommonAttributes.CM2INCH);
							IBraceletplusSQLiteHelper.addRunningData(
									BleFragmentActivity.iBraceletplusHelper, "StepStride",
									formatedStr.replace(",", "."));
						}
					})
					.setNegativeButton(R.string.action_cancel, null)
					.show();
					break;
				}
			}
		});

		// Height row picker. The metric branch uses the scrolling WheelView list, and the imperial
		// branch uses two NumberPickers, one for feet and one for inches.
		list0.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				String[] items;
				String stepStrideStr;
				float fStepStride = 0.0f;
				switch (Integer.valueOf(IBraceletplusSQLiteHelper
						.getRunningData(iBraceletplusHelper, "DistanceUnit",
								"0"))) {
				// Metric height: a stored 170 selects index 169, and the confirmed index converts
				// back the same way. Both tvHeight and etHeight receive the text because
				// initHeight shows one or the other depending on the unit.
				case 0:
					stepStrideStr = IBraceletplusSQLiteHelper.getRunningData(
							BleFragmentActivity.iBraceletplusHelper, "Height", String.valueOf("170"));
					fStepStride = Float.valueOf(stepStrideStr);

					items = new String[(maxHeightMetric - baseHeightMetric)
					                   / goalHeightDeltaMetric + 1];
					for (int n = 0; n < items.length; n++) {
						items[n] = new DecimalFormat("##0")
						.format((n * goalHeightDeltaMetric + baseHeightMetric));
					}

					LayoutInflater wheelFactory = (LayoutInflater) view
							.getContext().getSystemService(
									Context.LAYOUT_INFLATER_SERVICE);
					View wheelView = wheelFactory.inflate(R.layout.wheel_view,
							null);
					final WheelView wheel = (WheelView) wheelView
							.findViewById(R.id.wheel_view_wv);
					wheel.setItems(Arrays.asList(items));
					wheel.setSeletion((int) ((fStepStride - baseHeightMetric) / goalHeightDeltaMetric));

					new AlertDialog.Builder(PersonInfoActivity.this)
					.setView(wheelView)
					.setTitle(R.string.setting_user_info_height_tip1)
					.setPositiveButton(R.string.action_ok,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							float fStepStride = wheel
									.getSeletedIndex()
									* goalHeightDeltaMetric
									+ baseHeightMetric;
							String tag = getResources().getString(
									R.string.height_unit_cm);

							DecimalFormat f = new DecimalFormat("##0");
							double number = Double.valueOf(fStepStride);
							String formatedStr = f.format(number);
							tvHeight.setText(String.format("%1$s %2$s",
									formatedStr, tag));
							etHeight.setText(String.format("%1$s %2$s",
									formatedStr, tag));

							f.applyPattern("##0");
							formatedStr = f.format(number);
							IBraceletplusSQLiteHelper.addRunningData(
									BleFragmentActivity.iBraceletplusHelper, "Height",
									formatedStr.replace(",", "."));
						}
					})
					.setNegativeButton(R.string.action_cancel, null)
					.show();
					break;
				// Imperial height: the stored centimetres are split into feet and rounded inches.
				// A parse failure is logged and leaves 0, which then goes through the same
				// conversion.
				case 1:
					stepStrideStr = IBraceletplusSQLiteHelper.getRunningData(
							iBraceletplusHelper, "Height", "170");
					try {
						fStepStride = Float.valueOf(stepStrideStr);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Example: if the stored height converts to 70.6 inches, feet = (int)(70.6/12)
					// = 5 and inches = 70.6 % 12 = 10.6, which rounds half-up to 11.
					fStepStride = fStepStride * CommonAttributes.CM2INCH;
					int feet = (int) (fStepStride / 12);
					int inches = new BigDecimal(fStepStride % 12)
					.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();

					wheelFactory = (LayoutInflater) view.getContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					wheelView = wheelFactory.inflate(
							R.layout.wheel_height_us_view, null);
					final NumberPicker wheel2 = (NumberPicker) wheelView
							.findViewById(R.id.wheel_view_wv_feet);
					// The feet range of 3 to 8 and the inch range of 0 to 11 limit what the dialog
					// can produce.
					wheel2.setMaxValue(8);
					wheel2.setMinValue(3);
					wheel2.setValue(feet);
					wheel2.setFocusable(true);
					wheel2.setFocusableInTouchMode(true);
					
					final NumberPicker wheel3 = (NumberPicker) wheelView
							.findViewById(R.id.wheel_view_wv_inch);
					wheel3.setMaxValue(11);
					wheel3.setMinValue(0);
					wheel3.setValue(inches);
					wheel3.setFocusable(true);
					wheel3.setFocusableInTouchMode(true);
					
					new AlertDialog.Builder(PersonInfoActivity.this)
					.setView(wheelView)
					.setTitle(R.string.user_profile_height_title)
					.setPositiveButton(R.string.action_ok,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Total inches from the two pickers: 5 ft 10 in gives 5*12 + 10 = 70.
							int fStepStride2 = (int) (wheel2
									.getValue() * 12 + wheel3
									.getValue());
							// Converts back to centimetres. setScale(1) rounds to one decimal and
							// intValue then drops the fraction, so a quotient of 177.86 becomes
							// 177.9 and then 177. The stored height is therefore always whole
							// centimetres.
							float fStepStride = fStepStride2 / CommonAttributes.CM2INCH;
							BigDecimal d = new BigDecimal(fStepStride);
							String formatedStr = String.valueOf(d.setScale(
									1, BigDecimal.ROUND_HALF_UP).intValue());
							setUserInfoChanged(true);
							IBraceletplusSQLiteHelper.addRunningData(
									iBraceletplusHelper, "Height",
									formatedStr.replace(",", "."));
							// 改变文本内容
							tvHeight.setText(String.format("%1$d %2$s %3$s %4$s", wheel2.getValue(), userExitsStr, wheel3.getValue(), userExitsStr1));
							etHeight.setText(String.format("%1$d %2$s %3$s %4$s", wheel2.getValue(), userExitsStr, wheel3.getValue(), userExitsStr1));

						}
					})
					.setNegativeButton(R.string.action_cancel, null)
					.show();
					break;

				}
			}
		});

		// Weight picker, stored in kilograms. initWeightNew later sets a different listener on
		// this same llWeight view.
		list1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String weightUnitKg = getResources().getString(
						R.string.weight_unit_kg);
				String weightUnitLb = getResources().getString(
						R.string.weight_unit_lb);

				String[] items;
				String diseasesStr;
				float fdiseases = 0.0f;
				switch (Integer.valueOf(IBraceletplusSQLiteHelper
						.getRunningData(iBraceletplusHelper, "DistanceUnit",
								"0"))) {
				// Metric weight: a stored 60 selects index (60 - 1)/1 = 59, and confirming index
				// 59 stores 59*1 + 1 = 60 kg.
				case 0:
					diseasesStr = IBraceletplusSQLiteHelper.getRunningData(
							BleFragmentActivity.iBraceletplusHelper, "Weight", String.valueOf("60"));
					fdiseases = Float.valueOf(diseasesStr);

					items = new String[(maxWeightMetric - baseWeightMetric)
					                   / goalWeightDeltaMetric + 1];
					for (int n = 0; n < items.length; n++) {
						items[n] = new DecimalFormat("##0")
						.format(n * goalWeightDeltaMetric + baseWeightMetric);
					}

					LayoutInflater wheelFactory = (LayoutInflater) view
							.getContext().getSystemService(
									Context.LAYOUT_INFLATER_SERVICE);
					View wheelView = wheelFactory.inflate(R.layout.wheel_view,
							null);
					final WheelView wheel = (WheelView) wheelView
							.findViewById(R.id.wheel_view_wv);
					wheel.setItems(Arrays.asList(items));
					wheel.setSeletion((int) ((fdiseases - baseWeightMetric) / goalWeightDeltaMetric));
					wheel.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
						public void onSelected(int selectedIndex, String item) {
						}
					});

					new AlertDialog.Builder(PersonInfoActivity.this)
					.setView(wheelView)
					.setTitle(R.string.setting_user_info_weight_tip1)
					.setPositiveButton(R.string.action_ok,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							float fWeightBit = wheel.getSeletedIndex()
									* goalWeightDeltaMetric + baseWeightMetric;
							String tag = getResources().getString(
									R.string.weight_unit_kg);

							DecimalFormat f = new DecimalFormat("##0");
							double number = Double.valueOf(fWeightBit);
							String	formatedStr = f.format(number);
							tvWeight.setText(String.format("%1$s %2$s", formatedStr, tag));

							f.applyPattern("##0");
							formatedStr = f.format(number);

							IBraceletplusSQLiteHelper.addRunningData(
									BleFragmentActivity.iBraceletplusHelper, "Weight",
									formatedStr.replace(",", "."));
						}
					})
					.setNegativeButton(R.string.action_cancel,null)
					.show();
					break;
				// Imperial weight: the stored kilograms are converted to pounds only to place the
				// wheel, and the list starts at 2 lb.
				case 1:
					diseasesStr = IBraceletplusSQLiteHelper.getRunningData(
							BleFragmentActivity.iBraceletplusHelper, "Weight", String.valueOf("60"));
					fdiseases = Float.valueOf(diseasesStr);
					items = new String[(int) ((maxWeightImperial - baseWeightImperial)
							/ goalWeightDeltaImperial + 1)];
					for (int n = 0; n < items.length; n++) {
						items[n] = new DecimalFormat("##0")
						.format(n * goalWeightDeltaImperial
								+ baseWeightImperial);
					}

					LayoutInflater wheelFactory2 = (LayoutInflater) view
							.getContext().getSystemService(
									Context.LAYOUT_INFLATER_SERVICE);
					View wheelView2 = wheelFactory2.inflate(R.layout.wheel_view,
							null);
					final WheelView wheel2 = (WheelView) wheelView2
							.findViewById(R.id.wheel_view_wv);
					wheel2.setItems(Arrays.asList(items));
					DecimalFormat f = new DecimalFormat("##0");
					// The pound figure is shifted by the 2 lb base and then rounded by
					// DecimalFormat. For example, 132.3 lb gives (132.3 - 2)/1 = 130.3, which
					// formats as "130" and selects item 132.
					wheel2.setSeletion(Integer.parseInt(f
							.format(((fdiseases * CommonAttributes.KG2LB - baseWeightImperial) / goalWeightDeltaImperial))));
					wheel2.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
						public void onSelected(int selectedIndex, String item) {
						}
					});

					new AlertDialog.Builder(PersonInfoActivity.this)
					.setView(wheelView2)
					.setTitle(R.string.setting_user_info_weight_tip1)
					.setPositiveButton(R.string.action_ok,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Index 130 gives 130*1 + 2 = 132 lb. That is shown in pounds, and the
							// value is stored after dividing by KG2LB and formatting to whole
							// kilograms.
							float fWeightBit = wheel2
									.getSeletedIndex()
									* goalWeightDeltaImperial
									+ baseWeightImperial;
							String tag = getResources().getString(
									R.string.weight_unit_lb);

							DecimalFormat f = new DecimalFormat("##0");
							String formatedStr = null;
							formatedStr = f.format(fWeightBit);
							tvWeight.setText(String.format("%1$s %2$s",
									formatedStr, tag));

							f.applyPattern("##0");
							formatedStr = f.format(fWeightBit
									/ CommonAttributes.KG2LB);
							IBraceletplusSQLiteHelper.addRunningData(
									BleFragmentActivity.iBraceletplusHelper, "Weight",
									formatedStr.replace(",", "."));
						}
					})
					.setNegativeButton(R.string.action_cancel, null)
					.show();
					break;
				}
			}

		});
	}
	
	
	
	/**
	 * Builds the user_update request from running data and posts it synchronously, so it has to
	 * run on a worker thread; updateUserInfoRunnable is its caller here. It returns the raw
	 * response body, or an empty string when building or sending fails. An empty result then fails
	 * the JSON parse in updateUserInfoHandler, which only logs it.
	 */
	private String updateUserInfo(){
		HttpPost request = new HttpPost("http://api.wristband-service.example:8081/ronaldo-member");
		JSONObject json = new JSONObject();
		
		try {
			json.put("action_cmd", "user_update");
			// The current time in milliseconds, as text, serves as the request's sequence id and
			// is also the only part of the request that gets logged.
			json.put("seq_id", String.valueOf(System.currentTimeMillis()));
			json.put("version",  SysUtils.getApiVersion());
			json.put("source",   "origin");
			
			JSONObject json2 = new JSONObject();
			json2.put("tid", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "passport", ""));
			String userid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
			json2.put("uid", userid);
			json2.put("vid", SysUtils.getVID());
			// The nickname is URL-encoded as UTF-8 before it goes into the JSON body. The other
			// profile fields are sent as the stored strings, except gender.
			json2.put("name", URLEncoder.encode(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "nickname", ""), "utf-8"));
			// Gender is parsed to an integer, so a non-numeric stored value throws and the request
			// is abandoned with an empty result.
			json2.put("gender", Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Gender", "1")));
			json2.put("height", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Height", "170"));
			json2.put("weight", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Weight", "60"));
			json2.put("stride", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "StepStride", "45"));
			json2.put("birth", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Birthday", "1980-01-01"));
			// When a device is bound, one extra field is added: LT_ followed by the address with
			// its colons removed. Its value is this user's last band-read time for that device.
			BleDeviceItem deviceInfo = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
			String deviceMac = "";
			if(deviceInfo.getBleDeviceAddress() != null){
				deviceMac = deviceInfo.getBleDeviceAddress().replaceAll(":", "");
				// The stored time is in milliseconds and is sent in seconds; for example, a stored
				// 12345000 becomes 12345. A missing entry falls back to 0.
				long lastUpdateTime = Long.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, String.format("User_%1$s_Mac_%2$s_Last_Read_Band_Data_Time", userid, deviceMac), String.valueOf(0)))/1000;
				json2.put("LT_"+deviceMac, lastUpdateTime);
			}

			json.put("body", json2);
			// the body carries the session token, so only the sequence id is logged
			Log.i(TAG, "updateUserInfo request:"+json.optString("seq_id"));
			request.setEntity(new StringEntity(json.toString()));
			// A new DefaultHttpClient is created for each request, and this call blocks until the
			// response arrives or an IOException is thrown.
			HttpResponse response = new DefaultHttpClient().execute(request);
			
			String strResult = EntityUtils.toString(response.getEntity());
			return strResult;
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Wires the menu, nickname, login, download, password, gender, birthday and unit rows, and
	 * fills them from running data. It then calls resetUI and registers the logout receiver. The
	 * views it looks up are later written by resetUI, by the init helpers and by the picker
	 * handlers in initnew.
	 */
	private void init(){
		// Fills the static device-name map before anything reads it through
		// getProjectCodeTypeSleepPreference.
		initProjectCodeTypeSleepPreferenceMap();
		LinearLayout llMenu = (LinearLayout)this.findViewById(R.id.llMenu);
		llMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PersonInfoActivity.this.finish();
			}
		});
		
		IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "passport", "");
		tvLogin = (TextView) this.findViewById(R.id.tvLogin);
		etNickName = (EditText) this.findViewById(R.id.etNickName);
		// Each text change saves the nickname immediately and marks the profile changed. setText
		// calls made by resetUI also reach onTextChanged.
		etNickName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				setUserInfoChanged(true);
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "nickname", s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		llLogin = (LinearLayout) this.findViewById(R.id.llLogin);
		// The login row also acts as the logout row. With a passport and pending edits, the
		// profile is uploaded first and updateUserInfoHandler starts the logout thread afterwards.
		// With a passport and no edits, logout starts at once. With no passport, backToLogin is
		// called.
		llLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "passport", "").length() > 0) {
					if(infoChanged) {
						updateUserInfoThread = new Thread(new updateUserInfoRunnable(true));
						updateUserInfoThread.start();
					}else{
						startLogouThread();
					}
				} else {
					backToLogin();
				}
			}
		});

		llDownloadPersonalInfo = (LinearLayout) this.findViewById(R.id.llDownloadPersonalInfo);
		// Sends the profile to the band. This needs a bound address and a cur_ble_state other than
		// 0 or 1; if both hold, BluetoothLeService is started with cmd setparams and
		// SetPersonalInfoActivity is opened. Otherwise an information dialog is shown.
		llDownloadPersonalInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				BleDeviceItem deviceInfo = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
				int currentBleState = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(MainActivity.iBraceletplusHelper, "cur_ble_state", String.valueOf(0)));
				if(deviceInfo.getBleDeviceAddress() != null && currentBleState != 0 && currentBleState != 1){
					Intent bleService = new Intent(PersonInfoActivity.this,BluetoothLeService.class);
					Bundle bundle = new Bundle();
					bundle.putString("cmd", "setparams");
					bleService.putExtras(bundle);
					bleService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					startService(bleService);

					Intent intent = new Intent();
					intent.setClass(PersonInfoActivity.this, SetPersonalInfoActivity.class);
					startActivity(intent);
				}else{
					new AlertDialog.Builder(PersonInfoActivity.this)
							.setTitle(R.string.app_info)
							.setMessage(PersonInfoActivity.this.getResources().getString(R.string.app_device_error_not_available))
							.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							})
							.show();
				}
			}
		});

		llBindedDevices = (LinearLayout) this.findViewById(R.id.llBindedDevices);
		llBindedDevices.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		llChangePwd = (LinearLayout) this.findViewById(R.id.llChangePwd);
		// Password change is refused with a toast when no passport is stored, before any dialog is
		// built.
		llChangePwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"passport", "").length() == 0) {
					Toast.makeText(PersonInfoActivity.this, R.string.app_change_password_error_need_login, Toast.LENGTH_SHORT).show();
					return;
				}

				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View layout2 = inflater.inflate(R.layout.popup_window_change_pwd, null);
				final EditText etOldPwd = (EditText) layout2.findViewById(R.id.etOldPwd);
				final EditText etNewPwd = (EditText) layout2.findViewById(R.id.etNewPwd);
				final EditText etNewPwd2 = (EditText) layout2.findViewById(R.id.etNewPwd2);

				new AlertDialog.Builder(PersonInfoActivity.this)
				.setView(layout2)
				.setTitle(R.string.setting_change_pwd)
				.setPositiveButton(R.string.action_ok,
						new DialogInterface.OnClickListener() {
					@SuppressLint("StringFormatInvalid")
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

						oldPwd = etOldPwd.getText().toString();
						newPwd = etNewPwd.getText().toString();
						newPwd2 = etNewPwd2.getText().toString();

						// The new password must be 6 to 16 characters and must not be blank. Those
						// two limits are also the arguments formatted into the error message.
						if (newPwd == null || newPwd.trim().equals("")	|| newPwd.length() < 6 || newPwd.length() > 16) {
							Toast.makeText(PersonInfoActivity.this, String.format(getResources().getString(R.string.app_login_password_len_invalid), 6, 16), Toast.LENGTH_SHORT).show();
						} else if(!newPwd.equals(newPwd2)) {
							Toast.makeText(PersonInfoActivity.this, R.string.app_change_password_error_new_pwd_unmatch, Toast.LENGTH_SHORT).show();
						} else {
							// The three fields were assigned just above, so changePwdRunnable
							// reads the values from this click when the thread runs.
							changePwdThread = new Thread(changePwdRunnable);
							changePwdThread.start();
						}
					}
				})
				.setNegativeButton(R.string.action_cancel, null)
				.show();
			}
		});

		ivMale = (ImageView) this.findViewById(R.id.ivMale);
		ivFemale = (ImageView) this.findViewById(R.id.ivFemale);
		
		ivMale.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Choosing male stores Gender 1 and also stores false for Enable_female_remider.
				ivMale.setImageResource(R.drawable.male_selected);
				ivFemale.setImageResource(R.drawable.female_unselected);
				setUserInfoChanged(true);
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Gender", "1");
				IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "Enable_female_remider", String.valueOf(false));
			}
		});

		// Choosing female stores Gender 2. Unless the female reminder is already enabled, it may
		// then offer to open FemaleReminderActivity.
		ivFemale.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ivMale.setImageResource(R.drawable.male_unselected);
				ivFemale.setImageResource(R.drawable.female_selected);
				setUserInfoChanged(true);
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Gender", String.valueOf(2));

				// If the reminder is already enabled, no prompt is shown. Otherwise the bound
				// device's firmware string decides whether a prompt appears.
				if(Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "Enable_female_remider", String.valueOf("false")))){
					return;
				}else{
					// The stored firmware string is hex-decoded. Only a 12-character result is
					// checked, and its characters at index 4 to 7 are passed to
					// MatchUtil.supportFemale.
					String deviceModeCode = SysUtils.hexStr2Str(getdeviceVersion());
					if(deviceModeCode.length() == 12 && MatchUtil.supportFemale(deviceModeCode.substring(4, 8))){
						new AlertDialog.Builder(PersonInfoActivity.this)
								.setTitle(R.string.app_info)
								.setMessage(getResources().getString(R.string.female_reminder_person_tip))
								.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								})
								.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										startActivity(new Intent(PersonInfoActivity.this, FemaleReminderActivity.class));
									}
								}).show();
					}
				}
			}
		});
		
		// Gender 1 shows male as selected; any other stored value shows female as selected.
		if (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Gender", "1")) == 1){
			ivMale.setImageResource(R.drawable.male_selected);
			ivFemale.setImageResource(R.drawable.female_unselected);
		}else{
			ivMale.setImageResource(R.drawable.male_unselected);
			ivFemale.setImageResource(R.drawable.female_selected);
		}

		llBirthday = (LinearLayout) this.findViewById(R.id.llBirthday);
		tvBirthday = (TextView) this.findViewById(R.id.tvBirthday);		
		// The birthday is stored as year-month-day joined by hyphens and shown zero-padded, so
		// 1980-1-5 appears as 1980-01-05. A value without three numeric parts throws here.
		String birthday = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Birthday", "1980-01-01");
		String[] bir = birthday.split("-");
		int nyear = Integer.valueOf(bir[0]);
		int nmonth = Integer.valueOf(bir[1]);
		int nday = Integer.valueOf(bir[2]);
		tvBirthday.setText(String.format("%1$04d-%2$02d-%3$02d", nyear, nmonth, nday));

		// Birthday dialog. The year runs from 1900 to the current year, and checkMonthDayCount
		// keeps the day picker within the chosen month's length.
		llBirthday.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("SimpleDateFormat")
			public void onClick(View view) {
				LayoutInflater wheelFactory = (LayoutInflater) view.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				String birthday = IBraceletplusSQLiteHelper.getRunningData(
						iBraceletplusHelper, "Birthday", "1980-01-01");
				String[] bir = birthday.split("-");
				int initYear = Integer.valueOf(bir[0]);
				int initMonth = Integer.valueOf(bir[1]);
				int initDay = Integer.valueOf(bir[2]);

				View wheelView = wheelFactory.inflate(
						R.layout.wheel_birthday_view, null);

				final NumberPicker wheel = (NumberPicker) wheelView
						.findViewById(R.id.wheel_view_wv_year);
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				String strCurDate = format.format(new Date(System
						.currentTimeMillis()));
				// The current year is taken from the first field of today's date formatted as
				// yyyy-MM-dd.
				int curYear = Integer.valueOf(strCurDate.split("-")[0]);
				wheel.setMaxValue(curYear);
				wheel.setMinValue(1900);
				wheel.setValue(initYear);
				wheel.setFocusable(true);
				wheel.setFocusableInTouchMode(true);
				// FOCUS_BLOCK_DESCENDANTS stops the picker's inner text field from taking focus,
				// so values can be changed only by scrolling.
				wheel.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

				final NumberPicker wheel2 = (NumberPicker) wheelView
						.findViewById(R.id.wheel_view_wv_month);
				wheel2.setMaxValue(12);
				wheel2.setMinValue(1);
				wheel2.setValue(initMonth);
				wheel2.setFocusable(true);
				wheel2.setFocusableInTouchMode(true);
				wheel2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

				final NumberPicker wheel3 = (NumberPicker) wheelView
						.findViewById(R.id.wheel_view_wv_day);
				wheel3.setMaxValue(31);
				wheel3.setMinValue(1);
				wheel3.setValue(initDay);
				// This is called after setValue, so an out-of-range stored day is placed first and
				// then lowered. For example, 31 in a 30-day month becomes 30.
				checkMonthDayCount(initYear, initMonth, wheel3);
				wheel3.setFocusable(true);
				wheel3.setFocusableInTouchMode(true);
				wheel3.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

				// A year change matters only for February, where checkLeapYear decides between 28
				// and 29 days.
				wheel.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
					@Override
					public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
						int nyear = wheel.getValue();
						int nmonth = wheel2.getValue();
						checkMonthDayCount(nyear, nmonth, wheel3);
					}
				});

				wheel2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
					@Override
					public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
						int nyear = wheel.getValue();
						int nmonth = wheel2.getValue();
						checkMonthDayCount(nyear, nmonth, wheel3);
					}
				});

				new AlertDialog.Builder(PersonInfoActivity.this)
				.setView(wheelView)
				.setTitle(R.string.user_profile_birthday_title)
				.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
					// Saves the picked date in the same zero-padded year-month-day form that the
					// parsing code above splits on hyphens.
					public void onClick(DialogInterface dialog,int whichButton) {
						int year = wheel.getValue();
						int month = wheel2.getValue();
						int day = wheel3.getValue();
						String birthday = String.format("%1$04d-%2$02d-%3$02d",
								year, month, day);
						tvBirthday.setText(birthday);
						setUserInfoChanged(true);
						IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
								"Birthday", String.valueOf(birthday));
					}
				})
				.setNegativeButton(R.string.action_cancel, null)
				.show();
			}
		});
		
		// The three init methods refill the height, weight and stride text from stored values in
		// the current unit.
		bInit = true;
		initHeight();
		initWeight();
		initStride();
		bInit = false;
		
		llUnit = (LinearLayout) this.findViewById(R.id.llUnit);
		tvUnit = (TextView) this.findViewById(R.id.tvUnit);
		// DistanceUnit 0 is labelled metric and 1 is labelled US. Any other value leaves tvUnit
		// unchanged.
		int nIndex = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));
		switch (nIndex) {
		case 0:
			tvUnit.setText(getResources().getString(R.string.setting_user_info_unit_metric));
			break;
		case 1:
			tvUnit.setText(getResources().getString(R.string.setting_user_info_unit_us));
			break;
		}

		llUnit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String[] items = {
						getResources().getString(R.string.setting_user_info_unit_metric),
						getResources().getString(R.string.setting_user_info_unit_us)
				};

				View wheelView = LayoutInflater.from(PersonInfoActivity.this)
						.inflate(R.layout.wheel_view, null);
				final WheelView wheel = (WheelView) wheelView
						.findViewById(R.id.wheel_view_wv);
				wheel.setItems(Arrays.asList(items));
				// The stored unit is used directly as the wheel position, so values 0 and 1 must
				// match the item order above.
				wheel.setSeletion(Integer
						.valueOf(IBraceletplusSQLiteHelper
								.getRunningData(iBraceletplusHelper,
										"DistanceUnit", "0")));
				wheel.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
					@Override
					public void onSelected(int selectedIndex, String item) {

					}
				});

				new AlertDialog.Builder(PersonInfoActivity.this)
				.setView(wheelView)
				.setTitle(R.string.user_profile_unit_type_title)
				.setPositiveButton(R.string.action_ok,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						int nIndex = wheel.getSeletedIndex();
						switch (nIndex) {
						case 0:
							tvUnit.setText(getResources().getString(R.string.setting_user_info_unit_metric));
							break;
						case 1:
							tvUnit.setText(getResources().getString(R.string.setting_user_info_unit_us));
							break;
						}
						setUserInfoChanged(true);

						// The views are refreshed once before the new unit is stored and once
						// after. Only the second pass reflects the new unit, because each init
						// method reads DistanceUnit itself.
						bInit = true;
						initHeight();
						initWeight();
						initStride();
						bInit = false;

						// The stored values are untouched by a unit change; only the stored unit
						// changes, because heights, weights and strides are always kept in metric.
						IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "DistanceUnit",String.valueOf(nIndex));
						bInit = true;
						initHeight();
						initWeight();
						initStride();
						bInit = false;
						
						// Refresh Weather 
						Intent intent = new Intent("smartwristband2.ACTION_NOTIFY_REFRESH_WEATHER");
						sendBroadcast(intent);
						
						// initWeightNew also reads DistanceUnit, so it is called after the unit is
						// stored to relabel the latest weight.
						initWeightNew();
					}
				})
				.setNegativeButton(R.string.action_cancel, null)
				.show();
			}
		});

		resetUI();
		// The receiver is registered here and unregistered in onDestroy. It reacts only to the
		// logout action.
		IntentFilter filter = new IntentFilter();
		filter.addAction("smartwristband2.ACTION_APP_LOGOUT");
		registerReceiver(receiver, filter);
	}
	
	/**
	 * In metric, etHeight shows the stored centimetres and tvHeight is hidden; in imperial, it is
	 * the reverse. In both unit cases, both views receive the same text.
	 */
	private void initHeight(){
		tvHeight = (TextView) this.findViewById(R.id.tvHeight);
		etHeight = (TextView) this.findViewById(R.id.etHeight);
		
		String height = IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "Height", "170");

		switch (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "DistanceUnit", "0"))) {
		case 0:
			etHeight.setVisibility(View.VISIBLE);
			tvHeight.setVisibility(View.GONE);
			String heightUnitCm = getResources().getString(
					R.string.height_unit_cm);
			etHeight.setText(String.format("%1$s %2$s", height, heightUnitCm));
			tvHeight.setText(String.format("%1$s %2$s", height, heightUnitCm));
			break;
		case 1:
			etHeight.setVisibility(View.GONE);
			tvHeight.setVisibility(View.VISIBLE);
			String userExitsStr = getResources().getString(
					R.string.height_unit_feet);
			String userExitsStr1 = getResources().getString(
					R.string.height_unit_inch);

			// A non-numeric stored height is logged and leaves 0, which is then shown as 0 feet 0
			// inches.
			float fHeight = 0f;
			try {
				fHeight = Float.valueOf(height);
			} catch (Exception e) {
				e.printStackTrace();
			}
			fHeight = fHeight * CommonAttributes.CM2INCH;
			int feet = (int) (fHeight / 12);
			// Inches are rounded half-up: 10.5 becomes 11, while feet are truncated.
			int inches = new BigDecimal(fHeight % 12).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();

			tvHeight.setText(String.format("%1$d %2$s %3$s %4$s",
					feet, userExitsStr,
					String.valueOf(inches), userExitsStr1));
			etHeight.setText(String.format("%1$d %2$s %3$s %4$s",
					feet, userExitsStr,
					String.valueOf(inches), userExitsStr1));
			break;
		}
	}

	/**
	 * Takes the first space-separated word of etHeight's text, so "170 cm" gives "170". In metric,
	 * that word is stored as Height and the profile is marked changed. With any other unit,
	 * nothing is stored and the returned text carries an empty unit.
	 */
	private String updateHeight() {
		String tag = "";
		String[] str = etHeight.getText().toString().split(" ");
		switch (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "DistanceUnit", "0"))) {
		case 0:
			tag = getResources().getString(R.string.height_unit_cm);
			setUserInfoChanged(true);
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Height", str[0]);
			break;
		default:
			break;
		}
		return String.format("%1$s %2$s", str[0], tag);
	}
	
	/**
	 * Metric shows the stored kilogram text unchanged. Imperial converts it to pounds and
	 * truncates: a figure of 132.28 becomes 132.3 through setScale(1) and then 132 through
	 * intValue.
	 */
	private void initWeight(){
		tvWeight = (TextView) this.findViewById(R.id.tvWeight);
		
		String weight = IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "Weight", "60");

		switch (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "DistanceUnit", "0"))) {
		case 0:
			String weightUnitKg = getResources().getString(
					R.string.weight_unit_kg);
			tvWeight.setText(String.format("%1$s %2$s", weight, weightUnitKg));
			break;
		case 1:
			String weightUnitLb = getResources().getString(
					R.string.weight_unit_lb);
			float fWeight = 0f;
			try {
				fWeight = Float.valueOf(weight);
				fWeight = fWeight * CommonAttributes.KG2LB;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			String formatedStr = String.valueOf(new BigDecimal(fWeight).setScale(1, BigDecimal.ROUND_HALF_UP).intValue());
			tvWeight.setText(String.format("%1$s %2$s", formatedStr, weightUnitLb));

			break;
		}
	}

	/**
	 * Reverses initWeight from the first word of tvWeight. In imperial, pounds are divided by
	 * KG2LB and truncated the same way, so a quotient of 59.87 becomes 59.9 and then 59 kg.
	 */
	private String updateWeight() {
		String tag = "";
		String[] str = tvWeight.getText().toString().split(" ");
		switch (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "DistanceUnit", "0"))) {
		case 0:
			tag = getResources().getString(R.string.weight_unit_kg);
			setUserInfoChanged(true);
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Weight", str[0]);
			break;
		case 1:
			tag = getResources().getString(R.string.weight_unit_lb);
			float fWeight = 0f;
			try {
				fWeight = Float.valueOf(str[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}

			fWeight = fWeight / CommonAttributes.KG2LB;
			String formatedStr = String.valueOf(new BigDecimal(fWeight).setScale(1, BigDecimal.ROUND_HALF_UP).intValue());
			setUserInfoChanged(true);
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Weight", formatedStr);
			break;
		}
		return String.format("%1$s %2$s", str[0], tag);
	}
	
	/**
	 * Metric shows the stored centimetre text unchanged. Imperial converts it to inches and drops
	 * the fraction after one-decimal rounding, as in initWeight.
	 */
	private void initStride(){
		tvStepStride = (TextView) this.findViewById(R.id.tvStepStride);
		
		String stride = IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "StepStride", "45");

		switch (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "DistanceUnit", "0"))) {
		case 0:
			String stridetUnitCm = getResources().getString(
					R.string.stride_unit_cm);
			tvStepStride.setText(String.format("%1$s %2$s", stride, stridetUnitCm));
			break;
		case 1:
			String stridetUnitInch = getResources().getString(
					R.string.stride_unit_inch);
			float fStride = 0f;
			try {
				fStride = Float.valueOf(stride);
				fStride = fStride * CommonAttributes.CM2INCH;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			String formatedStr = String.valueOf(new BigDecimal(fStride).setScale(1, BigDecimal.ROUND_HALF_UP).intValue());
			tvStepStride.setText(String.format("%1$s %2$s", formatedStr, stridetUnitInch));

			break;
		}
	}

	/**
	 * Reverses initStride from the first word of tvStepStride. In imperial, inches are divided by
	 * CM2INCH and truncated to whole centimetres before being stored.
	 */
	private String updateStride() {
		String tag = "";
		String[] str = tvStepStride.getText().toString().split(" ");
		switch (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "DistanceUnit", "0"))) {
		case 0:
			tag = getResources().getString(R.string.stride_unit_cm);
			// Although this variable is declared in the first case, a switch body is a single
			// scope, so the second case assigns and uses the same variable.
			String formatedStr = str[0];
			setUserInfoChanged(true);
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "StepStride", str[0]);
			break;
		case 1:
			tag = getResources().getString(R.string.stride_unit_inch);
			float fWeight = 0f;
			try {
				fWeight = Float.valueOf(str[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}

			fWeight = fWeight / CommonAttributes.CM2INCH;
			formatedStr = String.valueOf(new BigDecimal(fWeight).setScale(1, BigDecimal.ROUND_HALF_UP).intValue());
			setUserInfoChanged(true);
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "StepStride", formatedStr);
			break;
		}
		return String.format("%1$s %2$s", str[0], tag);
	}

	/**
	 * Keeps the in-memory flag and the stored update_userinfo_state value in step, so the state is
	 * also kept in running data beyond this activity.
	 */
	private void setUserInfoChanged(boolean changed){
		this.infoChanged = changed;
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "update_userinfo_state", String.valueOf(changed));
	}
	
	/**
	 * Created with the main thread's Looper, so it runs on the UI thread with the worker's result.
	 * A reply whose error_code is not 200 is handed to process_authflag, and an empty or
	 * unreadable result is only logged. The finally block makes sure a requested logout still
	 * starts when the reply cannot be read.
	 */
	Handler updateUserInfoHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			String strResult = bundle.getString("result");
			boolean logout = bundle.getBoolean("logout");
			Log.i(TAG, "result:" + strResult);
			try {
				JSONObject json = new JSONObject(strResult);
				// error_code is expected as a JSON string. A numeric value makes this cast throw,
				// which the generic catch logs.
				int ret = Integer.valueOf((String) json.get("error_code"));
				Log.w(TAG, "ble login result : " + ret);

				if (ret != 200) { // Failed
					process_authflag(json);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally{
				if(logout) {
					startLogouThread();
				}
			}
		};
	};

	/**
	 * Inner class that carries the logout choice across the thread. run calls the blocking
	 * updateUserInfo and hands the response body and the flag to updateUserInfoHandler in one
	 * Message bundle.
	 */
	class updateUserInfoRunnable implements Runnable{
		boolean logout = false;
		public updateUserInfoRunnable(boolean logout) {
			this.logout = logout;
		}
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
	 * Reloads every profile view from running data, and is called at the end of init and by the
	 * logout receiver. Everything sits in one try, so a bad stored value stops the remaining views
	 * from refreshing instead of crashing the screen.
	 */
	protected void resetUI() {
		try {
			String passport = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "passport", "");
			username = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "username", "");
			String nickname = IBraceletplusSQLiteHelper
					.getRunningData(iBraceletplusHelper, "nickname", "");
				etNickName.setText(nickname);
				
			// Without a passport, username is replaced with the demo-user text and the row is
			// labelled for login instead of logout.
			if (passport.length() == 0) {
				username = getResources().getString(R.string.demo_user);
				tvLogin.setText(R.string.setting_user_info_login);
			} else {
				etNickName.setText(nickname);
				tvLogin.setText(R.string.setting_user_info_logout);
			}
			
			if (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Gender", "1")) == 1){
				ivMale.setImageResource(R.drawable.male_selected);
				ivFemale.setImageResource(R.drawable.female_unselected);
			}else{
				ivMale.setImageResource(R.drawable.male_unselected);
				ivFemale.setImageResource(R.drawable.female_selected);
			}
			
			String birthday = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Birthday", "1980-01-01");
			String[] bir = birthday.split("-");
			int nyear = Integer.valueOf(bir[0]);
			int nmonth = Integer.valueOf(bir[1]);
			int nday = Integer.valueOf(bir[2]);
			tvBirthday.setText(String.format("%1$04d-%2$02d-%3$02d", nyear, nmonth, nday));
			
			bInit = true;
			initHeight();
			initWeight();
			initStride();
			bInit = false;
			
			switch (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"))) {
			case 0:
				tvUnit.setText(R.string.setting_user_info_unit_metric);
				break;
			case 1:
				tvUnit.setText(R.string.setting_user_info_unit_us);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the same request envelope as updateUserInfo, with action change_password. Both
	 * passwords pass through SysUtils.calcPasswordMd5 before they are sent. The call blocks until
	 * the server answers, and any failure returns an empty string.
	 */
	private String changePwd(String oldPwd, String newPwd){
		HttpPost request = new HttpPost("http://api.wristband-service.example:8081/ronaldo-member");
		JSONObject json = new JSONObject();
		
		try {
			json.put("action_cmd", "change_password");
			json.put("seq_id", String.valueOf(System.currentTimeMillis()));
			json.put("version",  SysUtils.getApiVersion());
			json.put("source",   "origin");
			
			String strPassPort = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "passport", "");

			JSONObject json2 = new JSONObject();
			json2.put("tid", strPassPort);
			json2.put("vid", SysUtils.getVID());
			json2.put("old_password", SysUtils.calcPasswordMd5(oldPwd));
			json2.put("new_password", SysUtils.calcPasswordMd5(newPwd));
			json.put("body", json2);

			// the body carries the token and password hashes, so only the sequence id is logged
			Log.w(TAG, "ble change password request : " + json.optString("seq_id"));
			request.setEntity(new StringEntity(json.toString()));
			HttpResponse response = new DefaultHttpClient().execute(request);
			
			String strResult = EntityUtils.toString(response.getEntity());
			return strResult;
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Runs on the main thread. error_code 200 shows the success toast, and every other code,
	 * including 41004 and 42001 to 42004, shows the same failure toast. An empty or unparsable
	 * reply shows nothing and is only logged.
	 */
	Handler changePwdHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			String strResult = bundle.getString("result");
			Log.i(TAG, "result:" + strResult);
			try {
				JSONObject json = new JSONObject(strResult);
				int ret = Integer.valueOf((String) json.get("error_code"));
				Log.w(TAG, "ble change password result : " + ret);
				if (ret == 200) {
						Toast.makeText(PersonInfoActivity.this, R.string.app_change_password_success, Toast.LENGTH_SHORT).show();
				} else { // Failed
					switch (ret) {
					case 41004:
						Toast.makeText(PersonInfoActivity.this, R.string.app_change_password_error_499, Toast.LENGTH_SHORT).show();
						break;
					case 42001:
					case 42002:
					case 42003:
					case 42004:
						Toast.makeText(PersonInfoActivity.this, R.string.app_change_password_error_499, Toast.LENGTH_SHORT).show();
						break;
					default:
						Toast.makeText(PersonInfoActivity.this, R.string.app_change_password_error_499, Toast.LENGTH_SHORT).show();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		};	
	};
	
	/**
	 * Reads the oldPwd and newPwd fields when the thread runs, not when it is created, so they
	 * must already hold the dialog's values. The reply goes to changePwdHandler on the main
	 * thread.
	 */
	Runnable changePwdRunnable = new Runnable(){
		public void run() {
			String result = changePwd(oldPwd, newPwd);
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("result", result);
			msg.setData(data);
			changePwdHandler.sendMessage(msg);
		}
	};
	
	/**
	 * BroadCast Receiver for app logout
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// On a logout broadcast, the pending-change flag is cleared first and then every view
			// is reloaded from running data.
			if(intent.getAction().equals("smartwristband2.ACTION_APP_LOGOUT")){
				PersonInfoActivity.this.setUserInfoChanged(false);
				PersonInfoActivity.this.resetUI();
			}
		}
	};
	
	/**
	 * power watch maps to 0, and every other listed device key name maps to 1.
	 */
	private void  initProjectCodeTypeSleepPreferenceMap(){
		projectCodeTypeSleepPreferenceMap.put("power watch", 0);
		projectCodeTypeSleepPreferenceMap.put("power watch+", 1);

		projectCodeTypeSleepPreferenceMap.put("power watch2", 1);
		projectCodeTypeSleepPreferenceMap.put("PL-3330", 1);
		projectCodeTypeSleepPreferenceMap.put("Smart Watch", 1);
		projectCodeTypeSleepPreferenceMap.put("CA2105", 1);
		projectCodeTypeSleepPreferenceMap.put("AQ134", 1);

		projectCodeTypeSleepPreferenceMap.put("TOUCHGO2.5", 1);
		projectCodeTypeSleepPreferenceMap.put("BTD0176", 1);
	}
	
	/**
	 * Turns a project code into a key name with SysUtils.getDeviceKeyName and looks it up in the
	 * map. Unknown names return 0, the same value as power watch.
	 */
	protected int getProjectCodeTypeSleepPreference(String ProjectCode){
		String strDeviceKeyName = SysUtils.getDeviceKeyName(ProjectCode);
		if(projectCodeTypeSleepPreferenceMap.containsKey(strDeviceKeyName)){
			return projectCodeTypeSleepPreferenceMap.get(strDeviceKeyName);
		}
		return 0;
	}

	/**
	 * Sets the day picker's maximum to the month's length and lowers the current day first when it
	 * is too large. For example, day 31 with month 2 of a leap year becomes 29. A month outside 1
	 * to 12 keeps the 30-day default.
	 */
	protected void checkMonthDayCount(int year, int month, NumberPicker wheel3) {
		int nDayCount = 30;
		int curValue = wheel3.getValue();
		switch (month) {
		case 1:
			nDayCount = 31;
			break;
		case 2:
			// SysUtils.checkLeapYear decides February's length from the picked year.
			nDayCount = SysUtils.checkLeapYear(year)?29:28;
			break;
		case 3:
			nDayCount = 31;
			break;
		case 4:
			nDayCount = 30;
			break;
		case 5:
			nDayCount = 31;
			break;
		case 6:
			nDayCount = 30;
			break;
		case 7:
			nDayCount = 31;
			break;
		case 8:
			nDayCount = 31;
			break;
		case 9:
			nDayCount = 30;
			break;
		case 10:
			nDayCount = 31;
			break;
		case 11:
			nDayCount = 30;
			break;
		case 12:
			nDayCount = 31;
			break;
		}
		
		// The value is clamped before the maximum is lowered, so the picker never holds a day
		// beyond the new month's length.
		if(curValue > nDayCount){
			wheel3.setValue(nDayCount);
		}
		wheel3.setMaxValue(nDayCount);
	}

	/**
	 * Builds the key device_fw_ followed by the bound address without colons. With no bound
	 * address, the key is device_fw_ alone.
	 */
	private String getdeviceVersion(){
		BleDeviceItem deviceInfo =  IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
		String deviceMac ="";
		if(deviceInfo.getBleDeviceAddress() != null){
			deviceMac = deviceInfo.getBleDeviceAddress().replaceAll(":", "");

		}
		// Returns the stored firmware text for that key, or deviceVersion when no entry exists.
		return IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "device_fw_"+deviceMac, deviceVersion);
	}

}
