/*
 * Builds a settings screen on BleFragmentActivity's database helper: each change is written to the
 * store at once, while Sync starts BluetoothLeService with a command and then waits. A broadcast
 * receiver, registered when the views are built and unregistered in onDestroy, turns a
 * HeartSetActivity_SUCCESS or HeartSetActivity_ERROR broadcast into a dialog. operatingDialog
 * links the two halves: it is set when Sync is pressed and cleared when a reply is handled.
 */
package com.lanratra.ibraceletplus.smartwristband2.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband2.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband2.BluetoothLeService;
import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.widget.LoadingDialog;

import me.imid.view.SwitchButton;

/**
 * Heart-rate alarm settings, the pulse twin of BloodPressureSetActivity. The switch
 * ("Heart_Alarm") and the alarm value ("Heart_Alarm_text", 60 to 200 bpm, shown by HeartActivity)
 * are stored as running data strings; Sync sends them with cmd "setThreshold" and type 1.
 */
public class HeartSetActivity extends BleFragmentActivity {
    private SwitchButton HeartAlarmSwitchButton;
    private TextView heart_alarm_value_text;
    /**
     * Holds the alarm value as text, read from the store at start and again whenever the picker
     * opens.
     */
    private String Heart_Alarm_text;

    /**
     * Non-null only between a Sync press and the reply that dismisses it.
     */
    private LoadingDialog operatingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_heart_set);
        bStopService = false;
        initview();
    }

    private void initview() {
        HeartAlarmSwitchButton = (SwitchButton) findViewById(R.id.HeartAlarmSwitchButton);
        // Boolean.valueOf turns anything other than "true" (in any case) into false, so a missing
        // key, given the default "false", shows the switch off.
        HeartAlarmSwitchButton.setChecked(Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Heart_Alarm", String.valueOf(false))));
        HeartAlarmSwitchButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                // Saved on every toggle, not on Sync, so leaving with Back keeps the new state.
                IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Heart_Alarm", String.valueOf(isChecked));
            }
        });

        heart_alarm_value_text = (TextView) findViewById(R.id.heart_alarm_value_text);
        Heart_Alarm_text = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Heart_Alarm_text", "120");
        heart_alarm_value_text.setText(Heart_Alarm_text + "BMP");

        LinearLayout heart_alarm_value_layout = (LinearLayout) findViewById(R.id.heart_alarm_value_layout);
        heart_alarm_value_layout.setOnClickListener(new OnClickListener() {
            @SuppressLint("InflateParams")
            @Override
            public void onClick(View v) {
                LayoutInflater inflater = (LayoutInflater) v.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View setHeartView = inflater.inflate(R.layout.set_heart, null);
                final NumberPicker set_heart = (NumberPicker) setHeartView.findViewById(R.id.set_heart);
                // Blocks focus on the picker's text field so no keyboard opens and the value
                // changes only by scrolling.
                set_heart.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                set_heart.setMaxValue(200);
                set_heart.setMinValue(60);
                // Read from the store again because OK does not update Heart_Alarm_text, so a
                // second opening starts at the last saved value, e.g. 150 after saving 150, not
                // the 120 read at start.
                Heart_Alarm_text = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Heart_Alarm_text", "120");
                // setValue comes after the range is set, so a saved value such as 120 falls within
                // 60 to 200 when it is applied.
                set_heart.setValue(Integer.parseInt(Heart_Alarm_text));
                new AlertDialog.Builder(HeartSetActivity.this)
                        .setView(setHeartView)
                        .setTitle(R.string.heart_rate)
                        .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                int value = set_heart.getValue();
                                heart_alarm_value_text.setText(value + "BMP");
                                // Cancel skips this, leaving both label and store as they were.
                                IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Heart_Alarm_text", String.valueOf(value));
                            }
                        })
                        .setNegativeButton(R.string.action_cancel, null)
                        .show();
            }
        });

        LinearLayout llBack = (LinearLayout) findViewById(R.id.llBack);
        llBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        LinearLayout llSync = (LinearLayout) findViewById(R.id.llSync);
        llSync.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setThresholdToDevice();
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction("HeartSetActivity_SUCCESS");
        filter.addAction("HeartSetActivity_ERROR");
        // Registered here and released only in onDestroy, so replies reach this screen for its
        // whole life, even while another activity covers it.
        registerReceiver(receiver, filter);
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a sync started on this screen has a dialog waiting for the answer.
            if (operatingDialog == null) {
                return;
            }
            // Cleared here so a second reply for the same sync finds no dialog and is ignored.
            operatingDialog.dismiss();
            operatingDialog = null;
            // Any action other than the success one counts as an error; the filter admits just
            // these two.
            boolean success = intent.getAction().equals("HeartSetActivity_SUCCESS");
            new AlertDialog.Builder(HeartSetActivity.this)
                    .setTitle(R.string.app_info)
                    .setMessage(success ? R.string.screens_heart_save_success : R.string.screens_heart_save_error)
                    .setPositiveButton(R.string.action_ok, null)
                    .show();
        }
    };

    private void setThresholdToDevice() {
        Intent intent = new Intent(HeartSetActivity.this, BluetoothLeService.class);
        Bundle b = new Bundle();
        b.putString("cmd", "setThreshold");
        // The intent carries only cmd and type, no threshold value.
        b.putInt("type", 1);
        intent.putExtras(b);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(intent);

        // The dialog is created after startService yet is in place before any reply: both this
        // method and onReceive run on the main thread, so the reply cannot be handled until this
        // click returns.
        operatingDialog = new LoadingDialog(HeartSetActivity.this);
        operatingDialog.setTips(getResources().getString(R.string.screens_heart_save));
        operatingDialog.setCanceledOnTouchOutside(false);
        operatingDialog.show();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in initview; leaving it out leaks the receiver when
        // the activity is destroyed.
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
