/*
 * Lets the user edit the band's female-reminder settings: period length, cycle length, last period
 * start date and, in one mode, a child's sex and birthday. initData reads each value from the
 * running-data store into a string field and a label. Each row's dialog changes only that field
 * and label, and saveData writes all five fields back under the same keys. Dates are held as
 * "yyyy-MM-dd" strings that the date dialogs split on load and format again on confirm. Whenever
 * the screen is destroyed, onDestroy starts BluetoothLeService with the "sendfemalereminder"
 * command so the stored values go to the band.
 */
package com.lanratra.ibraceletplus.smartwristband2.newui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.lanratra.ibraceletplus.smartwristband2.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband2.BluetoothLeService;
import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.util.SysUtils;
import com.wangjie.wheelview.WheelView;
import com.wangjie.wheelview.WheelView.OnWheelViewListener;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class MenstruationSetActivity extends Activity implements OnClickListener {
	private LinearLayout menstruation_length;
	private LinearLayout menstruation_period;
	private LinearLayout menstruation_start;
	private TextView menstruation_length_text;
	private TextView menstruation_period_text;
	private TextView menstruation_start_text;
	private LinearLayout save_layout;
	private LinearLayout menstruation_title;
	/**
	 * Screen mode, taken from the "type" extra. initData handles 1, 2 and 4, and only mode 4 shows
	 * the child rows.
	 */
	private int type = 1;
	/**
	 * The *_data strings hold the values being edited. Their defaults equal the fallbacks initData
	 * passes to getRunningData, and initData overwrites them before any dialog can open.
	 */
	private String menstruation_length_data = "2";
	private String menstruation_period_data = "30";
	private String menstruation_start_data = "2017-11-06";
	private TextView title;
	private LinearLayout child_sex_layout;
	private LinearLayout child_birthday_layout;
	private TextView child_sex_text;
	private TextView child_birthday_text;
	private String child_sex_data = "1";
	private String child_birthday_data = "2017-11-06";
	private LinearLayout child_message_layout;
	private ImageView type_image;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_menstruation_set);
		Intent intent = getIntent();
		// When the extra is absent the screen opens in mode 1.
		type = intent.getIntExtra("type", 1);
		
		LinearLayout llBack = (LinearLayout) findViewById(R.id.llBack);
		llBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		menstruation_title = (LinearLayout) findViewById(R.id.menstruation_title);
		save_layout = (LinearLayout) findViewById(R.id.save_layout);
		menstruation_length = (LinearLayout) findViewById(R.id.menstruation_length);
		menstruation_period = (LinearLayout) findViewById(R.id.menstruation_period);
		menstruation_start = (LinearLayout) findViewById(R.id.menstruation_start);
		menstruation_title.setOnClickListener(this);
		save_layout.setOnClickListener(this);
		menstruation_length.setOnClickListener(this);
		menstruation_period.setOnClickListener(this);
		menstruation_start.setOnClickListener(this);
		child_message_layout = (LinearLayout) findViewById(R.id.child_message_layout);
		child_sex_layout = (LinearLayout) findViewById(R.id.child_sex_layout);
		child_birthday_layout = (LinearLayout) findViewById(R.id.child_birthday_layout);
		child_sex_layout.setOnClickListener(this);
		child_birthday_layout.setOnClickListener(this);
		menstruation_length_text = (TextView) findViewById(R.id.menstruation_length_text);
		menstruation_period_text = (TextView) findViewById(R.id.menstruation_period_text);
		menstruation_start_text = (TextView) findViewById(R.id.menstruation_start_text);
		title = (TextView) findViewById(R.id.title);
		child_sex_text = (TextView) findViewById(R.id.child_sex_text);
		child_birthday_text = (TextView) findViewById(R.id.child_birthday_text);
		type_image = (ImageView) findViewById(R.id.type_image);
		// Runs after every view lookup because it writes to all the labels and the child row
		// container.
		initData();
	}

	private void initData() {
		// For a type other than 1, 2 or 4 no case matches, so the title, image and child row
		// visibility stay as the layout defines them.
		switch (type) {
		case 1:
			title.setText(getResources().getString(
					R.string.female_reminder_menstruation_title));
			type_image.setBackground(getResources().getDrawable(
					R.drawable.menstruation));
			child_message_layout.setVisibility(View.GONE);
			break;
		case 2:
			title.setText(getResources().getString(
					R.string.female_reminder_pregnant));
			type_image.setBackground(getResources().getDrawable(
					R.drawable.pregnant));
			child_message_layout.setVisibility(View.GONE);
			break;

		case 4:
			title.setText(getResources()
					.getString(R.string.female_reminder_mummy));
			type_image.setBackground(getResources().getDrawable(
					R.drawable.mummy));
			child_message_layout.setVisibility(View.VISIBLE);
			break;
		}
		// Each setting is read by its key with a fallback. saveData writes the same keys, so a
		// renamed key must change in both places.
		menstruation_length_data = IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper,
				"female_reminder_menstruation_length", "2");// 默认月经期2天
		menstruation_length_text.setText(menstruation_length_data);
		menstruation_period_data = IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper,
				"female_reminder_menstruation_period", "30");// 默认月经周期30天
		menstruation_period_text.setText(menstruation_period_data);
		menstruation_start_data = IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper,
				"female_reminder_menstruation_start", "2017-11-06");// 默认上次月经开始日期2017-11-06
		menstruation_start_text.setText(menstruation_start_data);
		child_sex_data = IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper,
				"female_reminder_child_sex", "1");// 默认男孩
		// Stored code "1" is shown as male and any other value as female. This matches
		// setChildSex, where wheel index 1 is male and 0 is female.
		if (child_sex_data.equalsIgnoreCase("1")) {
			child_sex_text.setText(getResources().getString(
					R.string.wizard_personal_info_gender_male));
		} else {
			child_sex_text.setText(getResources().getString(
					R.string.wizard_personal_info_gender_female));
		}
		child_birthday_data = IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper,
				"female_reminder_child_birthday", "2017-11-06");// 默认宝宝生日2017-11-06
		child_birthday_text.setText(child_birthday_data);
	}

	@Override
	public void onClick(View v) {
		// Rows that edit a value open a dialog that updates only the field and label. Nothing
		// reaches the store until the save row is tapped.
		switch (v.getId()) {
		case R.id.save_layout:
			saveData();
			break;
		case R.id.menstruation_length:
			// The third argument picks what SetNumber edits: 1 is period length (2 to 14), 2 is
			// cycle length (15 to 100).
			SetNumber(v,getResources().getString(
					R.string.female_reminder_menstruation_length),1);
			break;
		case R.id.menstruation_period:
			SetNumber(v,getResources().getString(
					R.string.female_reminder_menstruation_period),2);
			break;
		case R.id.menstruation_start:
			setMenstruationStart(v);
			break;
		case R.id.child_sex_layout:
			setChildSex(v);
			break;
		case R.id.child_birthday_layout:
			setChildBirthday(v);
			break;
		}
	}

	/**
	 * 设置宝宝性别
	 */
	private void setChildSex(final View vi) {
		// Item order is the sex code: index 0 is female and 1 is male, so the selected index can
		// be stored directly.
		final String[] data = new String[] {
				getResources().getString(
						R.string.wizard_personal_info_gender_female),
				getResources().getString(
						R.string.wizard_personal_info_gender_male) };
		LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.wheel_view, null);
		final WheelView wv = (WheelView) v.findViewById(R.id.wheel_view_wv);
		wv.setItems(Arrays.asList(data));

		// The stored code is used as the wheel index, so it must be an integer string.
		// Integer.valueOf throws NumberFormatException on anything else.
		wv.setSeletion(Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper,
				"female_reminder_child_sex", "1")));
		wv.setOnWheelViewListener(new OnWheelViewListener() {

			@Override
			public void onSelected(int selectedIndex, String item) {
			}
		});

		new AlertDialog.Builder(this)
				.setView(v)
				.setTitle(R.string.setting_user_info_gender)
				.setPositiveButton(R.string.action_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The index is read only when OK is pressed. Cancel leaves
								// child_sex_data and the label unchanged.
								int index = wv.getSeletedIndex();
								switch (index) {
								case 0:
									child_sex_text.setText(getResources().getString(
									R.string.wizard_personal_info_gender_female));
									break;
								case 1:
									child_sex_text.setText(getResources().getString(
									R.string.wizard_personal_info_gender_male));
									break;
								}
								// For example, picking the male item gives index 1, stored as "1",
								// which initData shows as male next time.
								child_sex_data = index+"";
							}
						}).setNegativeButton(R.string.action_cancel, null)
				.show();

	}

	/**
	 * All five values are written whatever the mode, so in period mode the child values are
	 * written back exactly as loaded.
	 */
	private void saveData() {
		/**
		 * 月经期
		 */
		IBraceletplusSQLiteHelper.addRunningData(
				BleFragmentActivity.iBraceletplusHelper,
				"female_reminder_menstruation_length",
				menstruation_length_data);
		/**
		 * 月经周期
		 */
		IBraceletplusSQLiteHelper.addRunningData(
				BleFragmentActivity.iBraceletplusHelper,
				"female_reminder_menstruation_period",
				menstruation_period_data);
		/**
		 * 上次月经开始
		 */
		IBraceletplusSQLiteHelper.addRunningData(
				BleFragmentActivity.iBraceletplusHelper,
				"female_reminder_menstruation_start", menstruation_start_data);
		
		/**
		 * 宝宝性别
		 */
		IBraceletplusSQLiteHelper
		.addRunningData(BleFragmentActivity.iBraceletplusHelper,
				"female_reminder_child_sex", child_sex_data);
		
		/**
		 * 宝宝生日
		 */
		IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper,
				"female_reminder_child_birthday", child_birthday_data);

		Toast toast = Toast.makeText(MenstruationSetActivity.this,
				getResources().getString(R.string.save_tip), Toast.LENGTH_SHORT);
		toast.show();
		// finish() leads to onDestroy, which asks the service to send the values just saved to the
		// band.
		finish();
	}

	/**
	 * This runs on every close, including leaving by back without saving. The service is then
	 * asked to send whatever is stored, not any unsaved edits.
	 */
	protected void onDestroy() {
		super.onDestroy();

		/**
		 * 发送到手环端
		 */
		Intent service = new Intent(this, BluetoothLeService.class);

		Bundle bundle = new Bundle();
		bundle.putString("cmd", "sendfemalereminder");
		service.putExtras(bundle);
		service.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(service);
	}

	/**
	 * 设置上次月经开始日期
	 */
	private void setMenstruationStart(final View vi) {
		LayoutInflater inflater = (LayoutInflater) vi.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		/**
		 * 解析已保存的日期
		 */
		String dateStr = menstruation_start_data;
		// Expects "yyyy-MM-dd". For example, "2017-11-06" splits to 2017, 11 and 6. A string with
		// fewer than three parts throws ArrayIndexOutOfBoundsException, and a non-numeric part
		// throws NumberFormatException.
		String dateStr_ar[] = dateStr.split("-");
		int year = Integer.valueOf(dateStr_ar[0]);
		int month = Integer.valueOf(dateStr_ar[1]);
		int day = Integer.valueOf(dateStr_ar[2]);

		final View v = inflater.inflate(R.layout.wheel_birthday_view, null);
		final NumberPicker npYear = (NumberPicker) v
				.findViewById(R.id.wheel_view_wv_year);
		String systemDate = new SimpleDateFormat("yyyy-MM-dd")
				.format(new Date(System.currentTimeMillis()));

		String sysdateStr[] = systemDate.split("-");
		// Years run from 2000 up to the current year on the device clock.
		npYear.setMaxValue(Integer.valueOf((sysdateStr[0])));
		npYear.setMinValue(2000);
		npYear.setValue(year);
		npYear.setFocusable(true);
		npYear.setFocusableInTouchMode(true);
		// Blocking focus on the picker's children keeps its inner text field from being edited
		// with the keyboard, so values change only by scrolling.
		npYear.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		final NumberPicker npMonth = (NumberPicker) v
				.findViewById(R.id.wheel_view_wv_month);
		npMonth.setMaxValue(12);
		npMonth.setMinValue(1);
		npMonth.setValue(month);
		npMonth.setFocusable(true);
		npMonth.setFocusableInTouchMode(true);
		npMonth.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		final NumberPicker npDay = (NumberPicker) v
				.findViewById(R.id.wheel_view_wv_day);
		// The day maximum starts at 31 so setValue accepts any stored day. checkMonthDayCount then
		// trims it, for example a stored 2019-02-30 shows as the 28th.
		npDay.setMaxValue(31);
		npDay.setMinValue(1);
		npDay.setValue(day);
		checkMonthDayCount(year, month, npDay);
		npDay.setFocusable(true);
		npDay.setFocusableInTouchMode(true);
		npDay.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		// A year change matters only in February. Moving from 2016 to 2017 with day 29 selected
		// drops the day to 28.
		npYear.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal,
					int newVal) {
				checkMonthDayCount(npYear.getValue(), npMonth.getValue(), npDay);
			}
		});
		// A month change resets the day range, for example from 31 in January to 30 in April.
		npMonth.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal,
					int newVal) {
				checkMonthDayCount(npYear.getValue(), npMonth.getValue(), npDay);
			}
		});

		new AlertDialog.Builder(this)
				.setView(v)
				.setTitle(R.string.female_reminder_menstruation_start)
				.setPositiveButton(R.string.action_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								int year = npYear.getValue();
								int month = npMonth.getValue();
								int day = npDay.getValue();
								// Zero-padded, so 2017, 3 and 5 become "2017-03-05", the same form
								// the split on open expects.
								menstruation_start_data = String
										.format("%1$04d-%2$02d-%3$02d", year,
												month, day);
								// Only the field and label change here. The date is persisted when
								// the save row is tapped.
								menstruation_start_text
										.setText(menstruation_start_data);
							}
						}).setNegativeButton(R.string.action_cancel, null)
				.show();
	}
	/**
	 * 设置宝宝的生日
	 */
	private void setChildBirthday(final View vi) {
		// Works like setMenstruationStart, but loads from and writes to child_birthday_data.
		LayoutInflater inflater = (LayoutInflater) vi.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		/**
		 * 解析已保存的日期
		 */
		String dateStr = child_birthday_data;
		String dateStr_ar[] = dateStr.split("-");
		// For example, "2017-11-06" gives 2017, 11 and 6. Malformed input throws here as in
		// setMenstruationStart.
		int year = Integer.valueOf(dateStr_ar[0]);
		int month = Integer.valueOf(dateStr_ar[1]);
		int day = Integer.valueOf(dateStr_ar[2]);

		final View v = inflater.inflate(R.layout.wheel_birthday_view, null);
		final NumberPicker npYear = (NumberPicker) v
				.findViewById(R.id.wheel_view_wv_year);
		String systemDate = new SimpleDateFormat("yyyy-MM-dd")
				.format(new Date(System.currentTimeMillis()));

		String sysdateStr[] = systemDate.split("-");
		// The birthday year also runs from 2000 to the current year.
		npYear.setMaxValue(Integer.valueOf((sysdateStr[0])));
		npYear.setMinValue(2000);
		npYear.setValue(year);
		npYear.setFocusable(true);
		npYear.setFocusableInTouchMode(true);
		npYear.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		final NumberPicker npMonth = (NumberPicker) v
				.findViewById(R.id.wheel_view_wv_month);
		npMonth.setMaxValue(12);
		npMonth.setMinValue(1);
		npMonth.setValue(month);
		npMonth.setFocusable(true);
		npMonth.setFocusableInTouchMode(true);
		npMonth.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		final NumberPicker npDay = (NumberPicker) v
				.findViewById(R.id.wheel_view_wv_day);
		npDay.setMaxValue(31);
		npDay.setMinValue(1);
		npDay.setValue(day);
		// Trims the day to the stored month's length before the dialog shows.
		checkMonthDayCount(year, month, npDay);
		npDay.setFocusable(true);
		npDay.setFocusableInTouchMode(true);
		npDay.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		npYear.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal,
					int newVal) {
				checkMonthDayCount(npYear.getValue(), npMonth.getValue(), npDay);
			}
		});
		npMonth.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal,
					int newVal) {
				checkMonthDayCount(npYear.getValue(), npMonth.getValue(), npDay);
			}
		});

		new AlertDialog.Builder(this)
				.setView(v)
				.setTitle(R.string.user_profile_birthday_title)
				.setPositiveButton(R.string.action_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								int year = npYear.getValue();
								int month = npMonth.getValue();
								int day = npDay.getValue();
								// The date is formatted as zero-padded "yyyy-MM-dd" so the next
								// open can split it again.
								child_birthday_data = String
										.format("%1$04d-%2$02d-%3$02d", year,
												month, day);
								child_birthday_text
										.setText(child_birthday_data);
							}
						}).setNegativeButton(R.string.action_cancel, null)
				.show();
	}

	/**
	 * Sets the day picker's maximum to the month's length. February gets 29 days when
	 * SysUtils.checkLeapYear(year) is true and 28 otherwise. Every branch assigns maxDay, so the
	 * initial 30 is never used.
	 */
	protected void checkMonthDayCount(int year, int month, NumberPicker npDay) {
		int day = npDay.getValue();
		int maxDay = 30;
		if (month == 1 || month == 3 || month == 5 || month == 7 || month == 8
				|| month == 10 || month == 12) {
			maxDay = 31;
		} else if (month == 2) {
			if (SysUtils.checkLeapYear(year)) {
				maxDay = 29;
			} else {
				maxDay = 28;
			}
		} else {
			maxDay = 30;
		}
		// 当前选择的数值大于最大数值时, 就设置为最大数值
		if (day > maxDay) {
			npDay.setValue(maxDay);
		}
		// Raising the maximum again, for example from February back to March, restores 31 while
		// keeping the chosen day.
		npDay.setMaxValue(maxDay);
	}

	/**
	 * The type parameter hides the activity's type field. Here it means which number is edited,
	 * not the screen mode.
	 */
	private void SetNumber(View vi, String title,final int type) {
		LayoutInflater inflater = (LayoutInflater) vi.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View v = inflater.inflate(R.layout.set_number, null);
		final NumberPicker set_number = (NumberPicker) v
				.findViewById(R.id.set_number);
		// Integer.parseInt needs the stored value to be numeric and throws NumberFormatException
		// otherwise.
		if(type ==1){//月经期 2-14
			set_number.setMinValue(2);
			set_number.setMaxValue(14);
			set_number.setValue(Integer.parseInt(menstruation_length_data));
		}else if(type ==2){//月经周期15-100
			set_number.setMinValue(15);
			set_number.setMaxValue(100);
			set_number.setValue(Integer.parseInt(menstruation_period_data));
		}
		
		// As with the date pickers, typing into the picker is blocked, so only values in the set
		// range can be chosen.
		set_number.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		new AlertDialog.Builder(this)
				.setView(v)
				.setTitle(title)
				.setPositiveButton(R.string.action_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The final type captured here makes the OK handler write to the
								// same field the picker was loaded from.
								if(type ==1){
									// For example, with the period length picker at 5,
									// menstruation_length_data becomes "5" and the label updates.
									// It is saved only through saveData.
									menstruation_length_data = String
											.valueOf(set_number.getValue());
									menstruation_length_text
											.setText(menstruation_length_data);
								}else if(type ==2){
									menstruation_period_data = String
											.valueOf(set_number.getValue());
									menstruation_period_text
											.setText(menstruation_period_data);
								}
								
							}
						}).setNegativeButton(R.string.action_cancel, null)
				.show();
	}

}
