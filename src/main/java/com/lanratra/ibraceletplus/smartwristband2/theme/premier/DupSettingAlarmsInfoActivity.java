/*
 * Shows a list of up to four alarm rows for the bound band and opens the editor for one alarm when
 * a row is tapped. onCreate takes the "alarm_id" extra and picks the running-data keys for that
 * alarm. It then inflates the layout, opens the SQLite helper and builds the list with createList.
 * createList reads the stored device name to decide how many rows appear, and it wires
 * FunctionSwitchClickListener, which turns the tapped row into an alarm_id for
 * DupSettingAlarmClockInfoActivity. The sync button first checks for a bound band in a usable
 * connection state, then opens SetPersonalInfoActivity with the alarm info type.
 */
package com.lanratra.ibraceletplus.smartwristband2.theme.premier;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.dina.ui.model.ViewItem;
import br.com.dina.ui.widget.UITableView;

import com.lanratra.ibraceletplus.smartwristband2.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband2.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband2.util.SysUtils;

public class DupSettingAlarmsInfoActivity extends Activity {
    private TextView tvData;
    UITableView alarms;
    private String clockEnable;
    private String clockHour;
    private String clockMinute;
    /**
     * Seven running-data keys, one for each period slot of the selected alarm. onCreate sets them
     * and createList reads them by index, paired with alarm_titles.
     */
    private String clockPeriod[] = new String[7];
    private String clockSmart;
	private IBraceletplusSQLiteHelper iBraceletplusHelper;
    private int alarm_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A missing extra falls back to alarm 1. A value outside 1 to 4 matches no case below, so
        // every key field stays null.
        alarm_id = getIntent().getIntExtra("alarm_id",1);
        // The four cases build the same set of keys and differ only in the alarm number inside
        // each key name.
        switch (alarm_id){
            case 1:
                clockEnable = "Enable_Alarm_1_Clock";
                clockHour = "Enable_Alarm_1_Clock_Hour_1";
                clockMinute = "Enable_Alarm_1_Clock_Minute_1";
                clockSmart = "Enable_Alarm_1_Clock_Smart_Alarm_1";
                clockPeriod[0] = "Enable_Alarm_1_Clock_Period_1";
                clockPeriod[1] = "Enable_Alarm_1_Clock_Period_2";
                clockPeriod[2] = "Enable_Alarm_1_Clock_Period_3";
                clockPeriod[3] = "Enable_Alarm_1_Clock_Period_4";
                clockPeriod[4] = "Enable_Alarm_1_Clock_Period_5";
                clockPeriod[5] = "Enable_Alarm_1_Clock_Period_6";
                clockPeriod[6] = "Enable_Alarm_1_Clock_Period_7";
                break;
            case 2:
                clockEnable = "Enable_Alarm_2_Clock";
                clockHour = "Enable_Alarm_2_Clock_Hour_1";
                clockMinute = "Enable_Alarm_2_Clock_Minute_1";
                clockSmart = "Enable_Alarm_2_Clock_Smart_Alarm_1";
                clockPeriod[0] = "Enable_Alarm_2_Clock_Period_1";
                clockPeriod[1] = "Enable_Alarm_2_Clock_Period_2";
                clockPeriod[2] = "Enable_Alarm_2_Clock_Period_3";
                clockPeriod[3] = "Enable_Alarm_2_Clock_Period_4";
                clockPeriod[4] = "Enable_Alarm_2_Clock_Period_5";
                clockPeriod[5] = "Enable_Alarm_2_Clock_Period_6";
                clockPeriod[6] = "Enable_Alarm_2_Clock_Period_7";
                break;
            case 3:
                clockEnable = "Enable_Alarm_3_Clock";
                clockHour = "Enable_Alarm_3_Clock_Hour_1";
                clockMinute = "Enable_Alarm_3_Clock_Minute_1";
                clockSmart = "Enable_Alarm_3_Clock_Smart_Alarm_1";
                clockPeriod[0] = "Enable_Alarm_3_Clock_Period_1";
                clockPeriod[1] = "Enable_Alarm_3_Clock_Period_2";
                clockPeriod[2] = "Enable_Alarm_3_Clock_Period_3";
                clockPeriod[3] = "Enable_Alarm_3_Clock_Period_4";
                clockPeriod[4] = "Enable_Alarm_3_Clock_Period_5";
                clockPeriod[5] = "Enable_Alarm_3_Clock_Period_6";
                clockPeriod[6] = "Enable_Alarm_3_Clock_Period_7";
                break;
            case 4:
                clockEnable = "Enable_Alarm_4_Clock";
                clockHour = "Enable_Alarm_4_Clock_Hour_1";
                clockMinute = "Enable_Alarm_4_Clock_Minute_1";
                clockSmart = "Enable_Alarm_4_Clock_Smart_Alarm_1";
                clockPeriod[0] = "Enable_Alarm_4_Clock_Period_1";
                clockPeriod[1] = "Enable_Alarm_4_Clock_Period_2";
                clockPeriod[2] = "Enable_Alarm_4_Clock_Period_3";
                clockPeriod[3] = "Enable_Alarm_4_Clock_Period_4";
                clockPeriod[4] = "Enable_Alarm_4_Clock_Period_5";
                clockPeriod[5] = "Enable_Alarm_4_Clock_Period_6";
                clockPeriod[6] = "Enable_Alarm_4_Clock_Period_7";
                break;
        }
        // The layout must be set before findViewById. initDb must run before createList, because
        // createList reads through iBraceletplusHelper.
        setContentView(R.layout.activity_setting_notify_alarms);
        alarms = (UITableView) findViewById(R.id.alarms);
        initDb();
        createList();


        LinearLayout llBack = (LinearLayout) findViewById(R.id.llBack);
        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        LinearLayout llSync = (LinearLayout) findViewById(R.id.llSync);
        llSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Device info comes from the static helper in BleFragmentActivity, and the
                // connection state comes from the one in MainActivity, not from this activity's
                // own helper.
                BleDeviceItem di = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
                // The state is stored as a string and parsed here. When it is absent it defaults
                // to STATE_DISCONNECTED, so the check below shows the dialog.
                int bleState = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(MainActivity.iBraceletplusHelper, "cur_ble_state", String.valueOf(BluetoothProfile.STATE_DISCONNECTED)));
                // Only STATE_CONNECTED or STATE_DISCONNECTING, with a known device address, get
                // past this check. For example, a stored state of 1 (STATE_CONNECTING) is refused.
                if (di.getBleDeviceAddress() == null || bleState == BluetoothProfile.STATE_DISCONNECTED || bleState == BluetoothProfile.STATE_CONNECTING) { // 提示请绑定设备
                    // The OK listener is empty, so pressing it only closes the dialog.
                    new AlertDialog.Builder(DupSettingAlarmsInfoActivity.this).setTitle(R.string.app_info).setMessage(getResources().getString(R.string.app_device_error_not_available)).setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
                    return;
                }

                Intent personalIntent = new Intent();
                personalIntent.setClass(DupSettingAlarmsInfoActivity.this, SetPersonalInfoActivity.class);
                Bundle bundle = new Bundle();
                // The value stored under SetPersonalInfoActivity.infoTypeKey is INFO_ALARM, which
                // picks the alarm variant of that screen.
                bundle.putInt(SetPersonalInfoActivity.infoTypeKey, SetPersonalInfoActivity.INFO_ALARM);
                personalIntent.putExtras(bundle);
                startActivity(personalIntent);

            }
        });
    }

    /**
     * Opens the helper on ibraceletplus.db with schema version 5. The instance is kept in
     * iBraceletplusHelper for every later query in this activity.
     */
    private void initDb(){
    	iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "ibraceletplus.db", null, 5);
    }
    /**
     * Maps a tapped row to an alarm editor: row index 0 to 3 becomes alarm_id 1 to 4, and any
     * other index does nothing. The Clock 1 condition covers every name the other three accept, so
     * row indexes always line up with clock numbers.
     */
    private class FunctionSwitchClickListener implements UITableView.ClickListener {
        @Override
        public void onClick(int index) {
            Log.d("FunctionSetting", "item clicked: " + index);
            //闹钟1
            if (index == 0) {
                Intent intent = new Intent();
                intent.setClass(DupSettingAlarmsInfoActivity.this,DupSettingAlarmClockInfoActivity.class);
                // Uses the same "alarm_id" extra key that onCreate reads to pick the alarm.
                intent.putExtra("alarm_id", 1);
                startActivity(intent);
            } else if (index == 1) {
                Intent intent = new Intent();
                intent.setClass(DupSettingAlarmsInfoActivity.this,DupSettingAlarmClockInfoActivity.class);
                intent.putExtra("alarm_id",2);
                startActivity(intent);
            } else if (index == 2) {
                Intent intent = new Intent();
                intent.setClass(DupSettingAlarmsInfoActivity.this,DupSettingAlarmClockInfoActivity.class);
                intent.putExtra("alarm_id",3);
                startActivity(intent);
            } else if (index == 3) {
                Intent intent = new Intent();
                intent.setClass(DupSettingAlarmsInfoActivity.this,DupSettingAlarmClockInfoActivity.class);
                intent.putExtra("alarm_id",4);
                startActivity(intent);
            }
        }

    }
   /**
    * Rebuilds the alarm table from scratch: it clears the table, builds a period description, sets
    * the click listener, adds one row per supported clock for the bound device name and commits.
    * Clearing first lets onActivityResult call it again without duplicating rows.
    */
   private void createList() {

        alarms.clear();
        // String ids for the seven period slots, in the same order as clockPeriod, so index i
        // pairs a key with its title.
        int alarm_titles[] = {R.string.setting_notify_alarm_period_1,R.string.setting_notify_alarm_period_2,R.string.setting_notify_alarm_period_3,R.string.setting_notify_alarm_period_4,
                R.string.setting_notify_alarm_period_5, R.string.setting_notify_alarm_period_6, R.string.setting_notify_alarm_period_7};

        String alarmPeriodDesc = "";
        // Each slot whose stored flag parses as true adds its title and a space. Boolean.valueOf
        // yields true only for "true" in any letter case, so a missing key, which defaults to
        // "false", adds nothing. For example, slots 0 and 2 set give the titles of those two
        // slots, each followed by a space.
        for(int i=0; i<7; i++){
            boolean flag = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, clockPeriod[i], String.valueOf(false)));
            if(flag){
                if(alarmPeriodDesc == ""){
                    alarmPeriodDesc += getResources().getString(alarm_titles[i]) + " ";
                }else {
                    alarmPeriodDesc += getResources().getString(alarm_titles[i]) + " ";
                }
            }
        }
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout view_function = null;

        // Setting listener
        FunctionSwitchClickListener fcl = new FunctionSwitchClickListener();
        // The listener is attached before the rows are added. It is called with the row index, not
        // the clock number.
        alarms.setClickListener(fcl);

        // Clock 1
        int runningMode = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "cur_ble_state", String.valueOf(BluetoothProfile.STATE_DISCONNECTED)));
        // The device name decides the rows. A null name skips all four blocks, and the table is
        // empty after commit.
        BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
        String deviceName = bleDeviceItem.getBleDeviceName();
        // Clock 1 accepts the same names as the other three blocks plus "power watch". A "power
        // watch" band therefore shows only one row, and the other listed names show four.
        if (deviceName != null && (SysUtils.isDeviceName(deviceName, "power watch") || SysUtils.isDeviceName(deviceName, "power watch+") || SysUtils.isDeviceName(deviceName, "power watch2")
                || SysUtils.isDeviceName(deviceName, "PL-3330") || SysUtils.isDeviceName(deviceName, "BTD0176") || SysUtils.isDeviceName(deviceName, "TOUCHGO2.5")
                || SysUtils.isDeviceName(deviceName, "Smart Watch") || SysUtils.isDeviceName(deviceName, "CA2105") || SysUtils.isDeviceName(deviceName, "AQ134"))) {
            // Each row gets its own inflated view. tvData is reassigned for every row and ends up
            // pointing at the value text of the last row added.
            view_function = (RelativeLayout) li.inflate(R.layout.setting_function_popup_view, null);
            TextView item_title = (TextView) view_function.findViewById(R.id.setting_function_title);
            item_title.setText(getString(R.string.setting_alarm_clock_1));

            tvData = (TextView) view_function.findViewById(R.id.tvData);
            // The value text is left blank, so the row shows only its title.
            tvData.setText("");
            ViewItem a1 = new ViewItem(view_function);
            alarms.addViewItem(a1);
        }

        // Clock 2
        if (deviceName != null && (SysUtils.isDeviceName(deviceName, "power watch+") || SysUtils.isDeviceName(deviceName, "power watch2")
                || SysUtils.isDeviceName(deviceName, "PL-3330") || SysUtils.isDeviceName(deviceName, "BTD0176") || SysUtils.isDeviceName(deviceName, "TOUCHGO2.5")
                || SysUtils.isDeviceName(deviceName, "Smart Watch") || SysUtils.isDeviceName(deviceName, "CA2105") || SysUtils.isDeviceName(deviceName, "AQ134"))) {
            // Builds the row the same way as Clock 1, with the clock 2 title.
            view_function = (RelativeLayout) li.inflate(R.layout.setting_function_popup_view, null);
            TextView item_title = (TextView) view_function.findViewById(R.id.setting_function_title);
            item_title.setText(getString(R.string.setting_alarm_clock_2));

            tvData = (TextView) view_function.findViewById(R.id.tvData);
            tvData.setText("");
            ViewItem a1 = new ViewItem(view_function);
            alarms.addViewItem(a1);
        }

        // Clock 3
        if (deviceName != null && (SysUtils.isDeviceName(deviceName, "power watch+") || SysUtils.isDeviceName(deviceName, "power watch2")
                || SysUtils.isDeviceName(deviceName, "PL-3330") || SysUtils.isDeviceName(deviceName, "BTD0176") || SysUtils.isDeviceName(deviceName, "TOUCHGO2.5")
                || SysUtils.isDeviceName(deviceName, "Smart Watch") || SysUtils.isDeviceName(deviceName, "CA2105") || SysUtils.isDeviceName(deviceName, "AQ134"))) {
            // Builds the row the same way as Clock 1, with the clock 3 title.
            view_function = (RelativeLayout) li.inflate(R.layout.setting_function_popup_view, null);
            TextView item_title = (TextView) view_function.findViewById(R.id.setting_function_title);
            item_title.setText(getString(R.string.setting_alarm_clock_3));

            tvData = (TextView) view_function.findViewById(R.id.tvData);

            tvData.setText("");
            ViewItem a1 = new ViewItem(view_function);
            alarms.addViewItem(a1);
        }
        // Clock 4
        if (deviceName != null && (SysUtils.isDeviceName(deviceName, "power watch+") || SysUtils.isDeviceName(deviceName, "power watch2")
                || SysUtils.isDeviceName(deviceName, "PL-3330") || SysUtils.isDeviceName(deviceName, "BTD0176") || SysUtils.isDeviceName(deviceName, "TOUCHGO2.5")
                || SysUtils.isDeviceName(deviceName, "Smart Watch") || SysUtils.isDeviceName(deviceName, "CA2105") || SysUtils.isDeviceName(deviceName, "AQ134"))) {
            // Builds the row the same way as Clock 1, with the clock 4 title.
            view_function = (RelativeLayout) li.inflate(R.layout.setting_function_popup_view, null);
            TextView item_title = (TextView) view_function.findViewById(R.id.setting_function_title);
            item_title.setText(getString(R.string.setting_alarm_clock_4));

            tvData = (TextView) view_function.findViewById(R.id.tvData);
            tvData.setText("");
            ViewItem a1 = new ViewItem(view_function);
            alarms.addViewItem(a1);
        }





        // commit makes the table render the rows added since clear.
        alarms.commit();
    }

     @Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data) {

         super.onActivityResult(requestCode, resultCode, data);
         // A null result intent is ignored before the request code is checked, so the list
         // refreshes only when the returning screen sends data back.
         if (data == null) {
             return;
         }
         // Only request code 7 triggers a rebuild; other codes are ignored.
         if (requestCode == 7) {
             createList();
         }
    }
}
