/*
 * Lets the user edit a start and an end time of day and an on/off switch, store them as running
 * data, and push them to the device through BluetoothLeService. The field choose_layout marks
 * which of the two rows is being edited. The shared hour and minute pickers write "HH:MM" text
 * into that row. The times are only stored when save is clicked, and then a loading dialog stays
 * open until the broadcast receiver reports success or error. The switch, by contrast, is stored
 * the moment it changes.
 */
package com.lanratra.ibraceletplus.smartwristband2.newui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband2.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband2.BluetoothLeService;
import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.widget.LoadingDialog;

import me.imid.view.SwitchButton;

public class AaronLiModeActivity extends BleFragmentActivity implements View.OnClickListener {
    /**
     * Selects which row the pickers edit and which row is highlighted: "start_layout" means the
     * start row, and any other value is treated as the end row by initbg and both picker
     * listeners.
     */
    private String choose_layout = "start_layout";
    private LinearLayout start_layout;
    private LinearLayout end_layout;
    private TextView start_time;
    private TextView start_day;
    private TextView end_time;
    private TextView end_day;
    private SwitchButton AaronLi_mode_switch;
    private NumberPicker set_hour;
    private NumberPicker set_min;

    protected LoadingDialog operatingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        bStopService = false;
        // The layout must be set before initView, because every findViewById below depends on it.
        setContentView(R.layout.aaronlimodeactivity);

        LinearLayout llBack = (LinearLayout) findViewById(R.id.llBack);
        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.save_layout).setOnClickListener(this);

        // Order matters: initView assigns the pickers and text views that initbg and initText
        // dereference, so calling either one first would hit null fields.
        initView();
        initbg(choose_layout);
        initText();

        IntentFilter filter = new IntentFilter();
        filter.addAction("smartwristband2.ACTION_NOTIFY_SAVE_UPDATE_PARAMS_SUCCESS");
        filter.addAction("smartwristband2.ACTION_NOTIFY_SAVE_UPDATE_PARAMS_ERROR");
        // Registered for the activity's whole life and paired with the unregister in onDestroy, so
        // the save result can still close the loading dialog.
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }


    /**
     * Loads the stored times, falling back to 22:00 and 07:00, sets the day labels and points the
     * pickers at the start row. Each value must be "H:M" with numeric parts, otherwise split or
     * parseInt throws.
     */
    private void initText() {
        String start= IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "AaronLiModeActivity_start_time", String.valueOf("22:00"));
        start_time.setText(start);
        String end= IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "AaronLiModeActivity_end_time", String.valueOf("07:00"));
        end_time.setText(end);

        String[] start_str = start.split(":");
        // Converts to minutes since midnight, for example 22:00 gives 22*60+0 = 1320 and 07:00
        // gives 420. Since 420 < 1320, the end row is labelled tomorrow.
        int start_times = Integer.parseInt(start_str[0]) * 60 + Integer.parseInt(start_str[1]);

        String[] end_str = end.split(":");
        int end_times = Integer.parseInt(end_str[0]) * 60 + Integer.parseInt(end_str[1]);

        if(end_times < start_times){
            end_day.setText(getResources().getString(R.string.AaronLi_mode_tomorrow));
            start_day.setText(getResources().getString(R.string.AaronLi_mode_today));
        }else{
            end_day.setText(getResources().getString(R.string.AaronLi_mode_today));
            start_day.setText(getResources().getString(R.string.AaronLi_mode_today));
        }

        // The pickers start on the start time because choose_layout starts as "start_layout".
        // Setting a value from code does not fire the change listeners, so the text views are not
        // rewritten here.
        set_hour.setValue(Integer.parseInt(start.split(":")[0]));
        set_min.setValue(Integer.parseInt(start.split(":")[1]));

    }

    private void initView() {
        start_layout = (LinearLayout) findViewById(R.id.start_layout);
        start_layout.setOnClickListener(this);
        end_layout = (LinearLayout) findViewById(R.id.end_layout);
        end_layout.setOnClickListener(this);

        start_day = (TextView) findViewById(R.id.start_day);
        start_time = (TextView) findViewById(R.id.start_time);
        end_day = (TextView) findViewById(R.id.end_day);
        end_time = (TextView) findViewById(R.id.end_time);

        AaronLi_mode_switch = (SwitchButton) findViewById(R.id.AaronLi_mode_switch);
        // Boolean.valueOf gives true only for the text "true", ignoring case, so a missing or odd
        // stored value shows the switch as off.
        AaronLi_mode_switch.setChecked(Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "AaronLiModeActivity_switch", String.valueOf(false))));
        AaronLi_mode_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switch is stored right away. Unlike the times, it does not wait for save,
                // and changing it does not start the service.
                IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "AaronLiModeActivity_switch", String.valueOf(isChecked));
            }
        });

        set_hour = (NumberPicker)findViewById(R.id.set_hour);
        set_min = (NumberPicker)findViewById(R.id.set_min);
        set_hour.setMaxValue(23);
        set_hour.setMinValue(0);
        set_min.setMinValue(0);
        set_min.setMaxValue(59);

        // Pads one-digit values with a zero, so 7 is shown as "07". The 24-hour range 0–23 is set
        // above.
        set_hour.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                String hour = String.valueOf(value);
                if(value < 10){
                    hour = "0" + hour;
                }
                return hour;
            }
        });
        set_min.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                String min = String.valueOf(value);
                if(value < 10){
                    min = "0" + min;
                }
                return min;
            }
        });

        // Blocking descendant focus keeps the picker's inner text field from taking focus, so
        // values change by scrolling instead of by typing.
        set_hour.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        set_min.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // Rebuilds "HH:MM" from both pickers, not just the one that moved. For example, hour 7 and
        // minute 5 give "07:05". The text is then written into the row chosen by choose_layout,
        // and the day labels are refreshed.
        set_hour.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                int hour =  set_hour.getValue();
                int min = set_min.getValue();
                String hour_str ;
                if(hour<10){
                    hour_str = "0" + hour;
                }else{
                    hour_str = "" + hour;
                }
                String min_str ;
                if(min<10){
                    min_str = "0" + min;
                }else{
                    min_str = "" + min;
                }
                if("start_layout".equals(choose_layout)){
                    start_time.setText(hour_str+":"+min_str);
                }else{
                    end_time.setText(hour_str+":"+min_str);
                }
                compare_day();
            }
        });
        // Mirrors the hour listener, so a change to either picker yields the same zero-padded text
        // for the selected row.
        set_min.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                int hour =  set_hour.getValue();
                int min = set_min.getValue();
                String hour_str ;
                if(hour<10){
                    hour_str = "0" + hour;
                }else{
                    hour_str = "" + hour;
                }
                String min_str ;
                if(min<10){
                    min_str = "0" + min;
                }else{
                    min_str = "" + min;
                }
                if("start_layout".equals(choose_layout)){
                    start_time.setText(hour_str+":"+min_str);
                }else{
                    end_time.setText(hour_str+":"+min_str);
                }
                compare_day();
            }
        });

    }

    /**
     * Recomputes the day labels from the displayed text, not from stored data. Equal times, such
     * as 08:00 and 08:00, fall in the else branch, and both rows read today.
     */
    protected void compare_day() {
        String start= start_time.getText().toString();
        String end= end_time.getText().toString();
        String[] start_str = start.split(":");
        int start_times = Integer.parseInt(start_str[0]) * 60 + Integer.parseInt(start_str[1]);

        String[] end_str = end.split(":");
        int end_times = Integer.parseInt(end_str[0]) * 60 + Integer.parseInt(end_str[1]);

        // an end time earlier than the start time falls on the next day
        if(end_times < start_times){
            end_day.setText(getResources().getString(R.string.AaronLi_mode_tomorrow));
            start_day.setText(getResources().getString(R.string.AaronLi_mode_today));
        }else{
            end_day.setText(getResources().getString(R.string.AaronLi_mode_today));
            start_day.setText(getResources().getString(R.string.AaronLi_mode_today));
        }
    }


    @Override
    public void onClick(View view) {
        // Both texts are read before the switch, so the row cases below can load the pickers from
        // the value currently shown.
        String start= start_time.getText().toString();
        String end= end_time.getText().toString();
        switch (view.getId()) {
            case R.id.save_layout:
                // Only here are the edited times persisted. Leaving through llBack without saving
                // discards picker changes, though not switch changes.
                IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "AaronLiModeActivity_start_time", start);
                IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "AaronLiModeActivity_end_time", end);
                Intent intent = new Intent(this, BluetoothLeService.class);
                Bundle bundle = new Bundle();
                // The service reads the "cmd" extra. FLAG_ACTIVITY_NEW_TASK is set on an intent
                // used only with startService.
                bundle.putString("cmd", "setparams");
                intent.putExtras(bundle);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startService(intent);
                // The dialog is kept in a field so the receiver can close it. A new one is created
                // on each save click.
                operatingDialog = new LoadingDialog(this);
                operatingDialog.setTips(getResources().getString(R.string.action_save_aaronli));
                // Touching outside cannot close the dialog, so it stays until the receiver handles
                // one of the two broadcast actions.
                operatingDialog.setCanceledOnTouchOutside(false);
                operatingDialog.show();
                break;
            case R.id.start_layout:
                choose_layout = "start_layout";
                initbg(choose_layout);
                // Moves the pickers to the chosen row's time. Because setValue from code fires no
                // listener, the row's text is left as it is.
                set_hour.setValue(Integer.parseInt(start.split(":")[0]));
                set_min.setValue(Integer.parseInt(start.split(":")[1]));
                break;
            case R.id.end_layout:
                choose_layout = "end_layout";
                initbg(choose_layout);
                set_hour.setValue(Integer.parseInt(end.split(":")[0]));
                set_min.setValue(Integer.parseInt(end.split(":")[1]));
                break;

        }
    }

    /**
     * Highlights the chosen row and whitens the other. Any value other than "start_layout"
     * highlights the end row.
     */
    private void initbg(String choose_layout) {
        if("start_layout".equals(choose_layout)){
            start_layout.setBackgroundColor(getResources().getColor(R.color.AaronLi_mode_item_bg));
            end_layout.setBackgroundColor(getResources().getColor(R.color.white));
        }else{
            end_layout.setBackgroundColor(getResources().getColor(R.color.AaronLi_mode_item_bg));
            start_layout.setBackgroundColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Handles only the two actions registered in onCreate. Both branches close the loading dialog
     * and show an info alert with the result.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("smartwristband2.ACTION_NOTIFY_SAVE_UPDATE_PARAMS_SUCCESS")) {
                // A null dialog means no save is waiting. This happens, for example, when the
                // broadcast repeats after the first alert. In that case nothing is shown, so each
                // save produces at most one alert.
                if (operatingDialog != null){
                    operatingDialog.hide();
                    operatingDialog.dismiss();
                    // Clearing the field makes a later broadcast for the same save take the null
                    // path.
                    operatingDialog = null;
                    new AlertDialog.Builder(AaronLiModeActivity.this)
                            .setTitle(R.string.app_info)
                            .setMessage(getResources().getString(R.string.action_save_aaronli_success))
                            .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                                // The OK button has no action of its own, and clicking it only
                                // closes the alert.
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                }
                            }).show();
                }
            } else if (action.equals("smartwristband2.ACTION_NOTIFY_SAVE_UPDATE_PARAMS_ERROR")) {
                // The error path mirrors the success path, with a different message.
                if (operatingDialog != null){
                    operatingDialog.hide();
                    operatingDialog.dismiss();
                    operatingDialog = null;

                    new AlertDialog.Builder(AaronLiModeActivity.this)
                            .setTitle(R.string.app_info)
                            .setMessage(getResources().getString(R.string.action_save_aaronli_error))
                            .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                }
                            }).show();
                }
            }
        }
    };

}
