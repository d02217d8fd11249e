/*
 * Lets the user set a menstruation start date and a due date, each kept as a "yyyy-MM-dd" string,
 * through a three-wheel NumberPicker dialog, and stores both in the app's running-data table.
 * initData loads the two strings into fields and text views, falling back to 2017-11-06.
 * Confirming a start date recomputes the due date through refreshDue_date, while the due-date
 * dialog sets that value directly. saveData writes both keys and finishes. onDestroy then starts
 * BluetoothLeService with the "sendfemalereminder" command whether or not anything was saved.
 */
package com.lanratra.ibraceletplus.smartwristband2.newui;

import android.annotation.SuppressLint;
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
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.lanratra.ibraceletplus.smartwristband2.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband2.BluetoothLeService;
import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.util.SysUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint({ "NewApi", "InflateParams" })
public class PregnancySetActivity extends Activity implements OnClickListener{
	private TextView due_date_text;
	private TextView menstruation_start_text;
	/** 设置项 */
	private LinearLayout menstruation_title,save_layout,due_date_layout,menstruation_start;
	// Holds the start date as yyyy-MM-dd; both dialogs split these strings on "-" and parse three
	// integer parts, so any value stored here must keep that shape.
	private String menstruation_start_data = "2017-11-06";
	private String due_date_data = "2017-11-06";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, because Android rejects window
		// features requested after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_pregnancy_set);
		LinearLayout llBack = (LinearLayout) findViewById(R.id.llBack);
		llBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		menstruation_title = (LinearLayout) findViewById(R.id.menstruation_title);
		save_layout = (LinearLayout) findViewById(R.id.save_layout);
		due_date_layout = (LinearLayout) findViewById(R.id.due_date_layout);
		menstruation_start = (LinearLayout) findViewById(R.id.menstruation_start);
		due_date_text = (TextView) findViewById(R.id.due_date_text);
		menstruation_start_text = (TextView) findViewById(R.id.menstruation_start_text);
		
		save_layout.setOnClickListener(this);
		due_date_layout.setOnClickListener(this);
		menstruation_start.setOnClickListener(this);
		menstruation_title.setOnClickListener(this);
		// Runs after the text views are looked up, since initData writes straight into them.
		initData();
	}
	
	private void initData() {
		// Reads the shared helper owned by BleFragmentActivity and passes "2017-11-06" as the
		// fallback for this key.
		menstruation_start_data = IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper, "female_reminder_menstruation_start",
				"2017-11-06");
		menstruation_start_text.setText(menstruation_start_data);
		due_date_data = IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper, "female_reminder_due_date_start",
				"2017-11-06");
		due_date_text.setText(due_date_data);
	}
	private void refreshDue_date() {
		// The calendar starts at the current time, so if parsing fails, date keeps that value and
		// the due date is counted from today.
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date date = calendar.getTime();
		try {
			date = sdf.parse(menstruation_start_data);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// 预产期为开始日期后 280 天
		calendar.setTime(date);  
		// Calendar.add carries over months and years, e.g. 2017-11-06 plus 280 days gives
		// 2018-08-13.
		calendar.add(Calendar.DAY_OF_MONTH,280);
		calendar.set(Calendar.HOUR_OF_DAY,0);
		calendar.set(Calendar.MINUTE,0);
		calendar.set(Calendar.SECOND,0);
		// Replaces any due date the user picked by hand earlier on this screen.
		due_date_data = sdf.format(calendar.getTime());
		due_date_text.setText(due_date_data);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menstruation_start:
			setMenstruationStart(v);
			break;
		case R.id.due_date_layout:
			setDue_date(v);
			break;
		case R.id.save_layout:
			saveData();
			break;
		}
	}
	
	// Both keys are written even if unchanged; finish() leads to onDestroy, which sends the
	// reminder command to the service.
	private void saveData(){
		IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper,
				"female_reminder_menstruation_start", menstruation_start_data);
		IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper,
				"female_reminder_due_date_start", due_date_data);
		Toast.makeText(this, getResources().getString(R.string.save_tip),
				Toast.LENGTH_SHORT).show();
		finish();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This runs on every destroy, including the back button, so the service command goes out
		// whether or not saveData ran.
		Intent serviceIntent = new Intent(this, BluetoothLeService.class);
    	Bundle bundle = new Bundle();
    	bundle.putString("cmd", "sendfemalereminder");
    	serviceIntent.putExtras(bundle);
    	serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(serviceIntent);
	}
	
	/**
	 * 预产期时间设置
	 */
	private void setDue_date(View v) {
		LayoutInflater inflater = (LayoutInflater) v.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// Expects yyyy-MM-dd, e.g. "2018-08-13" gives 2018, 8 and 13; a part that is not numeric
		// or a missing part throws here.
		String[] parts = due_date_data.split("-");
		final int initYear = Integer.valueOf(parts[0]);
		final int initMonth = Integer.valueOf(parts[1]);
		final int initDay = Integer.valueOf(parts[2]);
		View mView = inflater.inflate(R.layout.wheel_birthday_view, null);
		final NumberPicker npYear = (NumberPicker) mView.findViewById(R.id.wheel_view_wv_year);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date curDate = new Date(System.currentTimeMillis());
		String[] strDate = sdf.format(curDate).split("-");
		// The year wheel runs from 2017 to next year, widened to initYear when the stored date is
		// later, so that stored year still fits the range.
		int maxYear = Math.max(Integer.valueOf(strDate[0]) + 1, initYear);
		int minYear = 2017;
		npYear.setMaxValue(maxYear);
		npYear.setMinValue(minYear);
		npYear.setValue(initYear);
		npYear.setFocusable(true);
		npYear.setFocusableInTouchMode(true);
		npYear.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		
		final NumberPicker npMonth = (NumberPicker) mView.findViewById(R.id.wheel_view_wv_month);
		npMonth.setMaxValue(12);
		npMonth.setMinValue(1);
		npMonth.setValue(initMonth);
		npMonth.setFocusable(true);
		npMonth.setFocusableInTouchMode(true);
		npMonth.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		final NumberPicker npDay = (NumberPicker) mView.findViewById(R.id.wheel_view_wv_day);
		// The day wheel first gets 31 so that initDay can be set; checkMonthDayCount then lowers
		// the maximum to the real month length and pulls the day down, e.g. a stored day 31 in
		// April becomes 30.
		npDay.setMaxValue(31);
		npDay.setMinValue(1);
		npDay.setValue(initDay);
		checkMonthDayCount(initYear, initMonth, npDay);
		npDay.setFocusable(true);
		npDay.setFocusableInTouchMode(true);
		npDay.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		// Changing the year or month re-runs the check so the day range follows it, e.g. switching
		// from March 31 to February 2019 leaves day 28.
		npYear.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				checkMonthDayCount(npYear.getValue(), npMonth.getValue(), npDay);
			}
		});
		npMonth.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				checkMonthDayCount(npYear.getValue(), npMonth.getValue(), npDay);
			}
		});
		
		new AlertDialog.Builder(
				PregnancySetActivity.this).setView(mView).setTitle(R.string.female_reminder_pregnancy_date)
				.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface which, int whichButton) {
						int year = npYear.getValue();
						int month = npMonth.getValue();
						int day = npDay.getValue();
						// Zero-pads the parts, e.g. 2018, 8, 3 gives "2018-08-03", which keeps the
						// shape the split above expects; the value stays in memory until saveData.
						due_date_data = String.format("%1$04d-%2$02d-%3$02d", year, month, day);
						due_date_text.setText(due_date_data);
					}
				}).setNegativeButton(R.string.action_cancel, null).show();
	}
	
	/**
	 * 开始时间设置
	 */
	private void setMenstruationStart(View v) {
		LayoutInflater inflater = (LayoutInflater) v.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		String[] parts = menstruation_start_data.split("-");
		final int initYear = Integer.valueOf(parts[0]);
		final int initMonth = Integer.valueOf(parts[1]);
		final int initDay = Integer.valueOf(parts[2]);
		View mView = inflater.inflate(R.layout.wheel_birthday_view, null);
		final NumberPicker npYear = (NumberPicker) mView.findViewById(R.id.wheel_view_wv_year);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date curDate = new Date(System.currentTimeMillis());
		String[] strDate = sdf.format(curDate).split("-");
		// Start-date years run from 2000 to the current year, so a later due-date year cannot be
		// chosen as a start.
		int maxYear = Integer.valueOf(strDate[0]);
		int minYear = 2000;
		npYear.setMaxValue(maxYear);
		npYear.setMinValue(minYear);
		npYear.setValue(initYear);
		npYear.setFocusable(true);
		npYear.setFocusableInTouchMode(true);
		npYear.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		
		final NumberPicker npMonth = (NumberPicker) mView.findViewById(R.id.wheel_view_wv_month);
		npMonth.setMaxValue(12);
		npMonth.setMinValue(1);
		npMonth.setValue(initMonth);
		npMonth.setFocusable(true);
		npMonth.setFocusableInTouchMode(true);
		npMonth.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		final NumberPicker npDay = (NumberPicker) mView.findViewById(R.id.wheel_view_wv_day);
		npDay.setMaxValue(31);
		npDay.setMinValue(1);
		npDay.setValue(initDay);
		checkMonthDayCount(initYear, initMonth, npDay);
		npDay.setFocusable(true);
		npDay.setFocusableInTouchMode(true);
		npDay.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		npYear.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				checkMonthDayCount(npYear.getValue(), npMonth.getValue(), npDay);
			}
		});
		npMonth.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				checkMonthDayCount(npYear.getValue(), npMonth.getValue(), npDay);
			}
		});
		
		new AlertDialog.Builder(
				PregnancySetActivity.this).setView(mView).setTitle(R.string.female_reminder_menstruation_start)
				.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface which, int whichButton) {
						int year = npYear.getValue();
						int month = npMonth.getValue();
						int day = npDay.getValue();
						menstruation_start_data = String.format("%1$04d-%2$02d-%3$02d", year, month, day);
						menstruation_start_text.setText(menstruation_start_data);
						// Confirming a start date always overwrites the due date with the derived
						// one.
						refreshDue_date();
					}
				}).setNegativeButton(R.string.action_cancel, null).show();
	}
	
	/**
	 * 检查每年每个月份的天数，选择让对应停止滚动显示对应天数
	 */
	protected void checkMonthDayCount(int year, int month, NumberPicker dayWheelView) {
		// Month lengths are fixed except February, which uses SysUtils.checkLeapYear to choose
		// between 29 and 28 days.
		int selectDay = dayWheelView.getValue();
		int selectMax = 30;
		switch (month) {
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			selectMax = 31;
			break;
		case 2:
			if (SysUtils.checkLeapYear(year)) {
				selectMax = 29;
			} else {
				selectMax = 28;
			}
			break;
		default:
			selectMax = 30;
			break;
		}
		// The selected day is clamped before setMaxValue lowers the range, e.g. day 31 with
		// February in a leap year becomes 29.
		if (selectDay > selectMax) {
			dayWheelView.setValue(selectMax);
		}
		dayWheelView.setMaxValue(selectMax);
	}
}
