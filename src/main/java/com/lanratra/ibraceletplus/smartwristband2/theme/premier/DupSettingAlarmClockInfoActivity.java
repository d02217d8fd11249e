/*
 * The alarm_id extra picks one key prefix, and every stored value of the alarm hangs off it.
 * bindSwitch ties each of the nine buttons (enable, smart, seven weekdays) to its own key, loading
 * the flag and saving each toggle. The time lives in the hour and minute fields, loaded from
 * stored strings. Only the TimePickerDialog changes it, and it writes both keys before refreshing
 * the label.
 */
package com.lanratra.ibraceletplus.smartwristband2.theme.premier;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;

import java.util.Locale;

import me.imid.view.SwitchButton;

/**
 * Edits alarm clock "alarm_id" (1..4): on/off, time, smart alarm and the seven weekday flags, in
 * the running-data keys DupSettingAlarmsInfoActivity lists ("Enable_Alarm_<n>_Clock",
 * "..._Hour_1", "..._Minute_1", "..._Smart_Alarm_1", "..._Period_1..7"). Every change is saved at
 * once; the list screen's Sync sends them to the band.
 */
public class DupSettingAlarmClockInfoActivity extends Activity {
    private IBraceletplusSQLiteHelper iBraceletplusHelper;
    /**
     * Prefix for every key, e.g. alarm_id 2 gives "Enable_Alarm_2_Clock" and its third weekday
     * flag "Enable_Alarm_2_Clock_Period_3".
     */
    private String clockKey;
    /**
     * Hour 0..23 and minute 0..59 as last shown; the picker opens on them, so they must stay in
     * step with what was stored.
     */
    private int hour;
    private int minute;
    private TextView tvAlarmTime;

    /**
     * Index i of periodIds and periodTitles is the same weekday and maps to key suffix "_Period_"
     * + (i + 1), so both arrays need seven entries in the same order.
     */
    private final int[] periodIds = {R.id.cbAlarmPeriod1, R.id.cbAlarmPeriod2, R.id.cbAlarmPeriod3, R.id.cbAlarmPeriod4,
            R.id.cbAlarmPeriod5, R.id.cbAlarmPeriod6, R.id.cbAlarmPeriod7};
    private final int[] periodTitles = {R.string.setting_notify_alarm_period_1, R.string.setting_notify_alarm_period_2,
            R.string.setting_notify_alarm_period_3, R.string.setting_notify_alarm_period_4, R.string.setting_notify_alarm_period_5,
            R.string.setting_notify_alarm_period_6, R.string.setting_notify_alarm_period_7};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_alarm_clock_info);
        iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "ibraceletplus.db", null, 5);

        // Without the extra, the screen edits alarm 1.
        int alarm_id = getIntent().getIntExtra("alarm_id", 1);
        clockKey = "Enable_Alarm_" + alarm_id + "_Clock";

        findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The on/off flag is stored under the bare prefix, with no suffix.
        bindSwitch((SwitchButton) findViewById(R.id.alarmEnableSwitchButton), clockKey);
        bindSwitch((SwitchButton) findViewById(R.id.alarmSmartSwitchButton), clockKey + "_Smart_Alarm_1");
        for (int i = 0; i < periodIds.length; i++) {
            CheckBox cbPeriod = (CheckBox) findViewById(periodIds[i]);
            cbPeriod.setText(periodTitles[i]);
            // A CheckBox is a CompoundButton, so weekday boxes use the same load-and-save wiring
            // as the switches.
            bindSwitch(cbPeriod, clockKey + "_Period_" + (i + 1));
        }

        // An alarm that was never set shows 08:00 from the defaults "8" and "0"; stored text that
        // is not a number makes Integer.valueOf throw NumberFormatException.
        hour = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, clockKey + "_Hour_1", "8"));
        minute = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, clockKey + "_Minute_1", "0"));
        tvAlarmTime = (TextView) findViewById(R.id.tvAlarmTime);
        showTime();
        findViewById(R.id.llAlarmTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The last argument true makes a 24-hour picker, which starts from the current
                // fields.
                new TimePickerDialog(DupSettingAlarmClockInfoActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
                        // The fields are updated first, so showTime and the next opening of the
                        // picker see the new time.
                        hour = hourOfDay;
                        minute = minuteOfHour;
                        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, clockKey + "_Hour_1", String.valueOf(hour));
                        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, clockKey + "_Minute_1", String.valueOf(minute));
                        showTime();
                    }
                }, hour, minute, true).show();
            }
        });
    }

    /** Shows the stored "true"/"false" flag on the button and stores every toggle. */
    private void bindSwitch(CompoundButton button, final String key) {
        // The checked state is set before the listener is attached, so showing the stored flag
        // does not save it again.
        button.setChecked(Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, key, String.valueOf(false))));
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, key, String.valueOf(isChecked));
            }
        });
    }

    private void showTime() {
        // Locale.US keeps ASCII digits whatever the device language; hour 7, minute 5 shows
        // "07:05".
        tvAlarmTime.setText(String.format(Locale.US, "%02d:%02d", hour, minute));
    }
}
