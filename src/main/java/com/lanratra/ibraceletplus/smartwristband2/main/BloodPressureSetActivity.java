/*
 * Lets the user set systolic and diastolic blood-pressure alarm thresholds and an alarm on/off
 * switch, then push them to the wristband. Each change is stored as running data through
 * IBraceletplusSQLiteHelper as soon as it is made. onCreate calls initview, which loads the stored
 * values into the views, wires the pickers and buttons and registers the result receiver;
 * onDestroy unregisters it. Pressing sync hands a setThreshold command to BluetoothLeService and
 * shows a loading dialog. The receiver closes that dialog when a success or error broadcast
 * arrives and shows the matching message.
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

public class BloodPressureSetActivity extends BleFragmentActivity {
    /**
     * Mirrors the "BloodPressure_Alarm" running-data flag; the switch listener writes both this
     * field and the database, so the two stay equal.
     */
    private boolean mswitchButton = false;
    private SwitchButton ThresholdSwitchButton;

    private LinearLayout bloodpressure_SYSLayout;
    private TextView bloodpressure_SYSText, bloodpressure_DIAText;
    private LinearLayout bloodpressure_DIALayout;
    /**
     * Threshold strings as last read from running data; each picker dialog reads the stored value
     * again before opening instead of relying on these fields.
     */
    private String BloodPressure_SYS;
    private String BloodPressure_DIA;

    /**
     * Stays null until setThresholdToDevice creates it; the receiver ignores result broadcasts
     * while it is null, so results that arrive before any sync press do nothing.
     */
    private LoadingDialog operatingDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_blood_pressure_set);
        bStopService = false;
        initview();
    }

    private void initview(){
        ThresholdSwitchButton = (SwitchButton) findViewById(R.id.ThresholdSwitchButton);
        // Booleans are kept as the strings "true" or "false"; Boolean.valueOf yields false for any
        // other text, and a missing key defaults to false.
        mswitchButton = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"BloodPressure_Alarm",String.valueOf(false)));
        ThresholdSwitchButton.setChecked(mswitchButton);
        // setChecked runs before this listener is attached, so loading the saved state does not
        // write it straight back.
        ThresholdSwitchButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                mswitchButton = isChecked;
                IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "BloodPressure_Alarm", String.valueOf(isChecked));
            }
        });

        bloodpressure_SYSText = (TextView) findViewById(R.id.bloodpressure_SYSText);
        // Defaults to 140 when nothing is stored; the label shows the stored text followed by
        // "mmHg", and the diastolic value below defaults to 60.
        BloodPressure_SYS = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "BloodPressure_SYS", "140");
        bloodpressure_SYSText.setText(BloodPressure_SYS + "mmHg");
        bloodpressure_DIAText = (TextView) findViewById(R.id.bloodpressure_DIAText);
        BloodPressure_DIA = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "BloodPressure_DIA", "60");
        bloodpressure_DIAText.setText(BloodPressure_DIA + "mmHg");

        bloodpressure_SYSLayout = (LinearLayout) findViewById(R.id.bloodpressure_SYSLayout);
        bloodpressure_SYSLayout.setOnClickListener(new OnClickListener(){
            @SuppressLint("InflateParams")
            @Override
            public void onClick(View v){
                LayoutInflater inflater = (LayoutInflater) v.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View setHeartView = inflater.inflate(R.layout.set_heart, null);
                final NumberPicker set_heart = (NumberPicker) setHeartView.findViewById(R.id.set_heart);
                set_heart.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                // The systolic picker allows 100 to 280.
                set_heart.setMaxValue(280);
                set_heart.setMinValue(100);
                BloodPressure_SYS = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"BloodPressure_SYS","140");
                // parseInt throws NumberFormatException if the stored text is not an integer; this
                // screen only ever stores String.valueOf of a picker value or relies on the "140"
                // default.
                set_heart.setValue(Integer.parseInt(BloodPressure_SYS));
                new AlertDialog.Builder(BloodPressureSetActivity.this)
                        .setView(setHeartView)
                        .setTitle(R.string.bloodpressure_SYS)
                        .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only OK saves: the label and the stored value are updated
                                // together, while Cancel has a null listener and just closes the
                                // dialog, keeping the old value.
                                int value = set_heart.getValue();
                                bloodpressure_SYSText.setText(value + "mmHg");
                                IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "BloodPressure_SYS", String.valueOf(value));
                            }
                        })
                        .setNegativeButton(R.string.action_cancel, null)
                        .show();
            }
        });

        bloodpressure_DIALayout = (LinearLayout) findViewById(R.id.bloodpressure_DIALayout);
        bloodpressure_DIALayout.setOnClickListener(new OnClickListener(){
            @SuppressLint("InflateParams")
            @Override
            public void onClick(View v){
                LayoutInflater inflater = (LayoutInflater) v.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View setHeartView = inflater.inflate(R.layout.set_heart, null);
                final NumberPicker set_heart = (NumberPicker) setHeartView.findViewById(R.id.set_heart);
                set_heart.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                // Same flow as the systolic picker, reusing the set_heart layout, but with a 30 to
                // 100 range and a stored default of 60.
                set_heart.setMaxValue(100);
                set_heart.setMinValue(30);
                BloodPressure_DIA = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"BloodPressure_DIA","60");
                set_heart.setValue(Integer.parseInt(BloodPressure_DIA));
                new AlertDialog.Builder(BloodPressureSetActivity.this)
                        .setView(setHeartView)
                        .setTitle(R.string.bloodpressure_DIA)
                        .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                int value = set_heart.getValue();
                                bloodpressure_DIAText.setText(value + "mmHg");
                                IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "BloodPressure_DIA", String.valueOf(value));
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
                // Sends whatever is currently stored; each picker dialog has already saved its
                // value, so there is no separate save step before syncing.
                setThresholdToDevice();
            }
        });
        // Only these two action names are received; they must match what is broadcast once a
        // setThreshold command finishes, or the loading dialog is never closed by this receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("HeartSetActivity_SUCCESS");
        filter.addAction("HeartSetActivity_ERROR");

        // Registered during setup, so it stays active while the activity is in the background, and
        // paired with the unregister in onDestroy; initview must run only once per instance.
        registerReceiver(receiver, filter);
    }

    /**
     * Both branches differ only in the message: hide and dismiss the loading dialog, then show an
     * info dialog whose OK button just closes it.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("HeartSetActivity_SUCCESS")) {
                if (operatingDialog != null) {
                    operatingDialog.hide();
                    operatingDialog.dismiss();
                    new AlertDialog.Builder(BloodPressureSetActivity.this)
                            .setTitle(R.string.app_info)
                            .setMessage(BloodPressureSetActivity.this.getResources().getString(R.string.blood_save_success))
                            .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
            } else if (action.equals("HeartSetActivity_ERROR")) {
                if (operatingDialog != null) {
                    operatingDialog.hide();
                    operatingDialog.dismiss();
                    new AlertDialog.Builder(BloodPressureSetActivity.this)
                            .setTitle(R.string.app_info)
                            .setMessage(BloodPressureSetActivity.this.getResources().getString(R.string.blood_save_error))
                            .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
            }
        }
    };

    private void setThresholdToDevice() {
        Intent intent = new Intent(BloodPressureSetActivity.this, BluetoothLeService.class);
        Bundle b = new Bundle();
        // The command travels as intent extras: cmd "setThreshold" and the integer type 2, passed
        // to BluetoothLeService through startService.
        b.putString("cmd", "setThreshold");
        b.putInt("type",2);
        intent.putExtras(b);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(intent);

        // A new loading dialog replaces the field on every press, and an outside tap cannot close
        // it, so it normally stays up until a result broadcast arrives.
        operatingDialog = new LoadingDialog(BloodPressureSetActivity.this);
        operatingDialog.setTips(getResources().getString(R.string.blood_save));
        operatingDialog.setCanceledOnTouchOutside(false);
        operatingDialog.show();
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy to balance the registerReceiver in initview, so no
        // broadcast reaches the destroyed activity.
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
