/*
 * Shows a user's weight history as a trend bar graph, together with the BMI, the change from the
 * previous entry, and forms to add or delete entries. onCreate reads the saved height and unit
 * setting, then initWeightDetail binds the views, wires the listeners and calls
 * initWeightDetailData to load entries of record type 20 for the current user id. Adding,
 * deleting, selecting from the weight dialog and tapping a bar all update the graph and labels.
 * Weights are stored in kilograms, and changeUnitValue converts them for display. When the
 * activity is destroyed, it may ask BluetoothLeService to resend personal info.
 */
package com.lanratra.ibraceletplus.smartwristband2.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanratra.ibraceletplus.smartwristband2.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband2.BluetoothLeService;
import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.bean.Bar;
import com.lanratra.ibraceletplus.smartwristband2.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband2.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband2.util.ScreenShot;
import com.lanratra.ibraceletplus.smartwristband2.util.SysUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

import me.imid.view.WeightBmiView;
import me.imid.view.WeightDialog;
import me.imid.view.WeightTrendBarGraph;

/**
 * The weightlist, current_bar and currenWeight fields are shared between the graph listener, the
 * delete button and initWeightDetailData, and each reload replaces them.
 */
public class WeightDetialActivity extends Activity {
	private TextView tv_cuuren_index;
	private TextView tv_compare_last_value;
	private TextView tv_compare_last_value_unit;
	private TextView tv_compare_last_value_dec;
	private ImageView iv_changen;
	private WeightBmiView wb_bmiview;
	private TextView tv_bmi;
	private ImageView iv_bmi_tip;
	private ImageView iv_delete;
	private WeightDialog weightDialog;
	private WeightTrendBarGraph weighttrendbargraph;
	/**
	 * The bar last tapped or loaded at index 0, and the target of the delete button; it stays null
	 * only while no data has loaded.
	 */
	private Bar current_bar;
	private float currenWeight;
	private float height;
	private String macid;
	private float firstWeight = 0;
	private int unit;
	private LinearLayout share_layout;
	/**
	 * Replaced by a new list on each reload, so its size also decides whether deleting is allowed.
	 */
	private ArrayList<Bar> weightlist = new ArrayList<Bar>();

	/**
	 * The unit labels are set after initWeightDetail because that method is where the TextViews
	 * are looked up; setting them earlier would hit null fields.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_weight_detial);

		findViewById(R.id.llMenu).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						WeightDetialActivity.this.finish();
					}
				});
		// Height in centimetres for getBmi, defaulting to "170". Float.valueOf throws if the
		// stored text is not numeric.
		height = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper, "Height", "170"));
		// The setting stored under "DistanceUnit" also picks the weight unit: 0 means kilograms, 1
		// means pounds. Any other value leaves the unit labels unset and the values unconverted.
		unit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper, "DistanceUnit", "0"));
		initWeightDetail();
		switch (unit) {
		case 0:
			tv_cureent_weight_unit.setText(getResources().getString(R.string.weight_unit_kg));
			tv_compare_last_value_unit.setText(getResources().getString(R.string.weight_unit_kg));
			break;
		case 1:
			tv_cureent_weight_unit.setText(getResources().getString(R.string.weight_unit_lb));
			tv_compare_last_value_unit.setText(getResources().getString(R.string.weight_unit_lb));
			break;
		}
	}

	private LinearLayout llNavBar;
	private TextView tv_cureent_weight;
	private TextView tv_cureent_weight_unit;
	private String uid;

	/**
	 * Lookups must come before the listeners and the first data load, because the listeners and
	 * initWeightDetailData write into these views.
	 */
	private void initWeightDetail() {
		llNavBar = (LinearLayout) findViewById(R.id.llNavBar);
		share_layout = (LinearLayout) findViewById(R.id.share_layout);
		tv_cureent_weight = (TextView) findViewById(R.id.tv_cureent_weight);
		tv_cureent_weight_unit = (TextView) findViewById(R.id.tv_cureent_weight_unit);
		weighttrendbargraph = (WeightTrendBarGraph) findViewById(R.id.weighttrendbargraph);
		iv_delete = (ImageView) findViewById(R.id.iv_delete);
		tv_cuuren_index = (TextView) findViewById(R.id.tv_cuuren_index);
		tv_compare_last_value = (TextView) findViewById(R.id.tv_compare_last_value);
		iv_changen = (ImageView) findViewById(R.id.iv_changen);
		wb_bmiview = (WeightBmiView) findViewById(R.id.wb_bmiview);
		tv_bmi = (TextView) findViewById(R.id.tv_bmi);
		iv_bmi_tip = (ImageView) findViewById(R.id.iv_bmi_tip);
		tv_compare_last_value_unit = (TextView) findViewById(R.id.tv_compare_last_value_unit);
		tv_compare_last_value_dec = (TextView) findViewById(R.id.tv_compare_last_value_dec);

		iv_bmi_tip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new AlertDialog.Builder(WeightDetialActivity.this)
						.setTitle("BMI")
						.setMessage(getResources().getString(R.string.weight_bmi_tip))
						.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface, int which) {

							}
						}).show();
			}
		});
		// Every history query, insert and delete below is keyed by this user id; it falls back to
		// an empty string when none is saved.
		uid = IBraceletplusSQLiteHelper
				.getRunningData(BleFragmentActivity.iBraceletplusHelper,
						"userid", "");
		// Holds the stored device address with the colons removed, or stays empty when there is no
		// address.
		macid = "";
		BleDeviceItem deviceinfo = IBraceletplusSQLiteHelper
				.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
		if (null != deviceinfo.getBleDeviceAddress()) {
			macid = deviceinfo.getBleDeviceAddress().replaceAll(":", "");
		}
		// Builds the drawing caches of the graph and BMI view before ScreenShot.share captures the
		// screen.
		share_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				weighttrendbargraph.setDrawingCacheEnabled(true);
				weighttrendbargraph.buildDrawingCache();
				weighttrendbargraph.getDrawingCache();

				wb_bmiview.setDrawingCacheEnabled(true);
				wb_bmiview.buildDrawingCache();
				wb_bmiview.getDrawingCache();
				ScreenShot.share(WeightDetialActivity.this, "");
			}
		});
		// When a weight is picked in this dialog, the value is stored as a type-20 entry and the
		// list is reloaded. The value is not range-checked or converted here, and a parse failure
		// is only logged.
		weightDialog = new WeightDialog(this);
		weightDialog.setOnSelectedListener(new WeightDialog.OnSelectedListener() {

			@Override
			public void onSelected(String s) {
				Log.i("mytest", "weight onselect :" + s);
				try {
					float weight = Float.valueOf(s);
					IBraceletplusSQLiteHelper
							.insertHealthDataHistoryInfoByUserWeight(
									BleFragmentActivity.iBraceletplusHelper,
									weight, 0, System.currentTimeMillis(), 20,
									uid);
					tv_cureent_weight.setText("" + changeUnitValue(weight));
					initWeightDetailData(true);
				} catch (Exception e) {
					Log.i("mytest", "weight onselect  Exception:" + e.toString());
				}
			}

			@Override
			public void onCanceled(String s) {
				Log.i("mytest", "onCanceled :" + s);
			}
		});
		// Opens an input dialog whose unit label follows the current setting. The positive button
		// is overridden after show(), because getButton returns the button only once the dialog
		// exists.
		findViewById(R.id.tv_addWeight).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						LayoutInflater factory = LayoutInflater
								.from(WeightDetialActivity.this);

						final View myView = factory.inflate(
								R.layout.weight_input_dialog, null);
				        TextView tv_weight_input_unit = ((TextView) myView.findViewById(R.id.tv_weight_input_unit)); 
				        final EditText et_weight_input = ((EditText) myView.findViewById(R.id.et_weight_input)); 
						switch (unit) {
						case 0:
							tv_weight_input_unit.setText(getResources().getString(R.string.weight_unit_kg));
							break;
						case 1:
							tv_weight_input_unit.setText(getResources().getString(R.string.weight_unit_lb));
							break;
						}
						final AlertDialog dialog = new AlertDialog.Builder(
								WeightDetialActivity.this)
								.setTitle(R.string.weight_add)
								.setView(myView)
								.setPositiveButton(R.string.action_ok,null)
								.setNegativeButton(R.string.action_cancel,null)
								.show();

				        // Own click listener so the dialog stays open on invalid input
				        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE); 
				        button.setOnClickListener(new View.OnClickListener() { 
				                @Override 
				                public void onClick(View v) { 
				        					try {
				        						// Commas become dots so that input typed in
				        						// comma-decimal locales still parses with
				        						// Float.valueOf.
				        						String s = et_weight_input.getText().toString().replace(",", ".");
				        						if (s.length() > 0) {
				        							float weight = Float.valueOf(s);

				        							// Input is checked in the unit the user typed: 44 to
				        							// 500 lb or 20 to 227 kg. Out-of-range input shows a
				        							// toast and returns with the dialog still open. For
				        							// example, 150 lb passes and is then converted to
				        							// kilograms.
				        							if (unit == 1) {
				        								if (weight < 44 || weight > 500) {
				        									Toast.makeText(
				        											WeightDetialActivity.this,
				        											getResources().getString(
				        													R.string.weight_add_tip_lb),
				        											Toast.LENGTH_SHORT).show();
				        									return;
				        								} else {
				        									weight = SysUtils.LB2KG(weight,
				        											false);
				        								}
				        							} else {
				        								if (weight < 20 || weight > 227) {
				        									Toast.makeText(
				        											WeightDetialActivity.this,
				        											getResources().getString(
				        													R.string.weight_add_tip_kg),
				        											Toast.LENGTH_SHORT).show();
				        									return;
				        								}
				        							}
				        							// The saved entry is in kilograms whatever unit was
				        							// typed, so the history holds a single unit.
				        							IBraceletplusSQLiteHelper
				        									.insertHealthDataHistoryInfoByUserWeight(
				        											BleFragmentActivity.iBraceletplusHelper,
				        											weight, 0,
				        											System.currentTimeMillis(),
				        											20, uid);
				        							// Also saves the value as the running "Weight"
				        							// setting, with a dot as the decimal separator.
				        							IBraceletplusSQLiteHelper.addRunningData(
				        									BleFragmentActivity.iBraceletplusHelper,
				        									"Weight", ("" + weight)
				        											.replace(",", "."));
				        							tv_cureent_weight.setText(""
				        									+ changeUnitValue(weight));
				        							// Reloads the list and graph before dismissing; a
				        							// parse exception anywhere above is swallowed and
				        							// leaves the dialog open.
				        							initWeightDetailData(true);
				        					                dialog.dismiss();
				        						} else {
				        							Toast.makeText(
				        									WeightDetialActivity.this,
				        									getResources().getString(
				        											R.string.weight_add_tip),
				        									Toast.LENGTH_SHORT).show();
				        						}
				        					} catch (Exception e) {
				        					}
				                }
				        }); 
					}
				});
		// Tapping a bar updates the current weight, the date, the BMI and the comparison with the
		// previous bar. It also makes that bar the one the delete button removes.
		weighttrendbargraph.setListener(new WeightTrendBarGraph.OnBarClickedListener() {
			@Override
			public void onSelectTwo(Bar currentBar, Bar previousBar) {
				Log.i("mytest", "on select bar :" + currentBar.toString());
				current_bar = currentBar;
				tv_cureent_weight.setText("" + changeUnitValue(currentBar.getValue()));
				// Only the first 10 characters of the start time are shown, and only when the text
				// is at least that long.
				if (null != currentBar.getStartTime()
						&& currentBar.getStartTime().length() >= 10) {
					tv_cuuren_index.setText(currentBar.getStartTime()
							.substring(0, 10));
				}

				float bmi = getBmi(currentBar.getValue(), height);
				tv_bmi.setText("" + bmi);
				wb_bmiview.setData(bmi);

				if (previousBar != null) {
					// A positive or zero difference shows the upward icon, and the magnitude is
					// shown in the display unit. For example, 71.5 and 70.0 give 1.5 kg.
					float mm = (currentBar.getValue() - previousBar.getValue());
					tv_compare_last_value.setText(""
							+ changeUnitValue(Math.abs(mm)));
					if (mm >= 0) {
						iv_changen.setImageResource(R.drawable.weight_hight);

					} else {
						iv_changen.setImageResource(R.drawable.weight_low);

					}
					tv_compare_last_value_dec.setText(String.format(
							getResources().getString(
									R.string.weight_compare_last)
									+ "(%1$s)", previousBar.getStartTime()
									.substring(5, 10)));
					Log.i("mytest", currentBar.getStartTime() + ",time");
				} else {
					// With no previous bar there is nothing to compare, so "--" is shown and the
					// label uses the current bar's own date.
					tv_compare_last_value.setText("--");
					tv_compare_last_value_dec.setText(String.format(
							getResources().getString(
									R.string.weight_compare_last)
									+ "(%1$s)", currentBar.getStartTime()
									.substring(5, 10)));
					Log.i("mytest", currentBar.getStartTime() + ",time2");
					iv_changen.setImageResource(R.drawable.weight_hight);

				}
			}
		});
		// Deleting is refused with a toast unless at least two entries exist. It also needs a
		// selected bar, and it asks for confirmation before removing current_bar's id.
		iv_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (weightlist.size() >= 2) {
					if (null != current_bar) {
						new AlertDialog.Builder(WeightDetialActivity.this)
								.setTitle(R.string.app_info)
								.setMessage(getResources().getString(R.string.weight_delete_tip))
								.setPositiveButton(R.string.action_ok,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialogInterface,
													int which) {
												Log.i("mytest", "current_bar :"
														+ current_bar.toString());
												boolean deleted = IBraceletplusSQLiteHelper
														.deleteWeightDataHistoryInfos(
																BleFragmentActivity.iBraceletplusHelper,
																current_bar.getId(),
																20, uid);
												Log.i("mytest", "delete weight result :" + deleted);

												if (deleted) {
													// Reloads with isFirstLoad false only when the
													// delete reports success.
													initWeightDetailData(false);
												}
											}
										})
								.setNegativeButton(R.string.action_cancel, null)
								.show();
					}
				} else {
					Toast.makeText(WeightDetialActivity.this, getResources().getString(R.string.weight_delete_tip2), Toast.LENGTH_LONG).show();
				}
			}
		});

		initWeightDetailData(true);
	}

	/**
	 * Reads the user's type-20 entries and treats index 0 as the current reading. That entry
	 * becomes current_bar and is saved as the running "Weight". Index 1 sets the change label and
	 * arrow, and the loop also tracks max and min for the graph. An empty list leaves the labels
	 * untouched and passes max and min of 0.
	 */
	private void initWeightDetailData(boolean isFirstLoad) {
		weightlist = IBraceletplusSQLiteHelper
				.getWeightDataHistoryInfos(
						BleFragmentActivity.iBraceletplusHelper, 20, uid);
		float max = 0;

		float min = 0;

		if (weightlist.size() > 0) {
			for (int i = 0; i < weightlist.size(); i++) {
				Log.i("mytest", weightlist.get(i).toString());
				Bar bar = weightlist.get(i);
				// max and min start from the first entry rather than from 0, so a list of weights
				// such as 70 and 72 yields min 70 instead of 0.
				if (i == 0) {
					current_bar = bar;
					currenWeight = bar.getValue();
					max = bar.getValue();
					min = bar.getValue();
					IBraceletplusSQLiteHelper.addRunningData(
							BleFragmentActivity.iBraceletplusHelper, "Weight",
							("" + bar.getValue()).replace(",", "."));
				}
				if (i == 1) {
					float mm = (currenWeight - bar.getValue());
					tv_compare_last_value
							.setText("" + changeUnitValue(Math.abs(mm)));
					if (mm >= 0) {
						iv_changen.setImageResource(R.drawable.weight_hight);

					} else {
						iv_changen.setImageResource(R.drawable.weight_low);

					}

				}
				// Records the last entry's value only when the list holds two or more entries.
				if (i == weightlist.size() - 1 && weightlist.size() > 1) {
					firstWeight = bar.getValue();
				}
				if (max <= bar.getValue()) {
					max = bar.getValue();
				}
				if (min >= bar.getValue()) {
					min = bar.getValue();
				}
			}
		}
		// Passed to setBars together with the list, 7, the range and the load flag.
		float topTargetWeightValue = 100;
		weighttrendbargraph.setBars(weightlist, 7, max, min,
				topTargetWeightValue, isFirstLoad);
	}

	/**
	 * Takes weight in kilograms and height in centimetres, and rounds the result to two decimals.
	 * For example, 70 kg and 170 cm give 1.7 * 1.7 = 2.89, and 70 / 2.89 rounds to 24.22.
	 */
	private float getBmi(float w, float h) {
		float f = 0;
		float hh = h / 100;
		f = w / (hh * hh);
		try {
			// If the formatted text cannot be parsed back, as when a zero height makes the result
			// infinite, the unrounded value is returned.
			return Float.valueOf(new DecimalFormat("0.00").format(f).replace(
					",", "."));
		} catch (Exception e) {
			return f;
		}
	}

	/**
	 * Converts a kilogram value into the display unit. For unit 0 it only rounds to two decimals;
	 * for unit 1 it uses SysUtils.KG2LB. On an exception, or for any other unit, the input comes
	 * back unchanged.
	 */
	private float changeUnitValue(float value) {
		try {
			switch (unit) {
			case 0:

				value = Float.valueOf(new DecimalFormat("0.00").format(value)
						.replace(",", "."));

				break;
			case 1:
				value = SysUtils.KG2LB(value, true);
				break;
			}
		} catch (Exception e) {

		}
		return value;
	}

	/**
	 * Asks BluetoothLeService to run its "setpersonalinfo" command, passed in the intent extras.
	 */
	private void syncDevice() {
		Intent serviceIntent = new Intent(WeightDetialActivity.this,
				BluetoothLeService.class);
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "setpersonalinfo");
		serviceIntent.putExtras(bundle);
		serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startService(serviceIntent);
	}

	/**
	 * Reads the stored BLE state through MainActivity's helper and syncs the device only when that
	 * state is 2. Integer.valueOf throws if the stored text is not numeric.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		String state = IBraceletplusSQLiteHelper.getRunningData(
				MainActivity.iBraceletplusHelper,
				"cur_ble_state",
				String.valueOf(0));
		int mState = Integer.valueOf(state);
		if (mState == 2) {
			syncDevice();
		}
	}
}
