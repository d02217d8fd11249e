/*
 * Lets the user pick a screen show time from 5 to 30, stores it under "Screen_Show_Time" in
 * running data and can ask BluetoothLeService to push parameters to the band. onCreate inflates
 * the layout, opens the helper, builds the one-row list, wires the back and sync buttons and
 * registers a broadcast receiver. Tapping the row opens a wheel dialog, and OK saves the chosen
 * value and rebuilds the row. The sync button starts the service with "setparams" and shows a
 * loading dialog. The receiver closes that dialog on a success or error broadcast and shows the
 * matching message. onDestroy unregisters the receiver that onCreate registered.
 */
package com.lanratra.ibraceletplus.smartwristband2.theme.premier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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

import com.lanratra.ibraceletplus.smartwristband2.BluetoothLeService;
import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.widget.LoadingDialog;
import com.wangjie.wheelview.WheelView;

import java.util.Arrays;

public class DupSettingScreenShowTimeActivity extends Activity {

    private static final String TAG = "DupSettingScreenShowTimeActivity";

    private TextView tvData;
    UITableView functionScreenShowTime;
    /**
     * Non-null only while a save started from the sync button is waiting for its result. The
     * receiver checks it to decide whether to react.
     */
    protected LoadingDialog operatingDialog;
	private IBraceletplusSQLiteHelper iBraceletplusHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The layout must be in place before the table is looked up. initDb must come before
        // createList, which reads Screen_Show_Time through the helper.
        setContentView(R.layout.activity_setting_screen_show_time);
        initDb();

        functionScreenShowTime = (UITableView) findViewById(R.id.function_screenshowtime);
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
                // Starts BluetoothLeService with the command "setparams". The screen then waits
                // for one of the two broadcasts registered in init.
                Intent in = new Intent(DupSettingScreenShowTimeActivity.this, BluetoothLeService.class);
                Bundle bundleData = new Bundle();
                bundleData.putString("cmd", "setparams");
                in.putExtras(bundleData);
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startService(in);

                // Stores a new loading dialog in operatingDialog. Touching outside does not close
                // it, so it stays up until the receiver handles a result.
                operatingDialog = new LoadingDialog(DupSettingScreenShowTimeActivity.this);
                operatingDialog.setTips(getResources().getString(R.string.action_save_screen_show_time));
                operatingDialog.setCanceledOnTouchOutside(false);
                operatingDialog.show();
            }
        });

        //注册广播
        init();
    }

    /**
     * Listens for the success and error actions of a parameter save.
     */
    private void init(){
        //注册广播
        IntentFilter filter = new IntentFilter();
        filter.addAction("smartwristband2.ACTION_NOTIFY_SAVE_UPDATE_PARAMS_SUCCESS");
        filter.addAction("smartwristband2.ACTION_NOTIFY_SAVE_UPDATE_PARAMS_ERROR");
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver added in init before the activity is torn down.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Closes the pending loading dialog and shows a success or error message, depending on the
     * action. The field is then set to null, so a broadcast with no save pending, or a second one
     * for the same save, shows nothing.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("smartwristband2.ACTION_NOTIFY_SAVE_UPDATE_PARAMS_SUCCESS")) {
                if(operatingDialog != null){
                    operatingDialog.hide();
                    operatingDialog.dismiss();
                    operatingDialog = null;
                    new AlertDialog.Builder(DupSettingScreenShowTimeActivity.this).setTitle(R.string.app_info).setMessage(getResources().getString(R.string.action_save_screen_show_time_success)).setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
                }
            }else if(action.equals("smartwristband2.ACTION_NOTIFY_SAVE_UPDATE_PARAMS_ERROR")){
                if(operatingDialog != null){
                    operatingDialog.hide();
                    operatingDialog.dismiss();
                    operatingDialog = null;
                    new AlertDialog.Builder(DupSettingScreenShowTimeActivity.this).setTitle(R.string.app_info).setMessage(getResources().getString(R.string.action_save_screen_show_time_error)).setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
                }
            }
        }
    };

    /**
     * Sends raw bytes to the band through BluetoothLeService. It uses the "send" command, puts the
     * bytes under "params" and logs the component that startService returns.
     */
    private void writeBleCmd(byte[] params) {
        Intent in = new Intent(DupSettingScreenShowTimeActivity.this, BluetoothLeService.class);
        Bundle bundleData = new Bundle();
        bundleData.putString("cmd", "send");
        bundleData.putByteArray("params", params);
        in.putExtras(bundleData);
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ComponentName result = startService(in);
        Log.d(TAG, "writeBleCmd result=" + result.toString());
    }

    /**
     * Opens the helper on ibraceletplus.db with schema version 5 and keeps it for all running-data
     * reads and writes in this activity.
     */
    private void initDb(){
    	iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "ibraceletplus.db", null, 5);
    }
    /**
     * Handles taps on the table. Only index 0, the single screen time row, opens the picker.
     */
    private class FunctionSwitchClickListener implements UITableView.ClickListener {
        @Override
        public void onClick(int index) {
            Log.d("FunctionSetting", "item clicked: " + index);
            if (index == 0) {

                // 26 choices: i runs from 5 to 30 and lands at index i - 5, so "5" is at index 0
                // and "30" at index 25.
                final String[] stringItems = new String[26];
                for(int i=5; i<=30; i++){
                    stringItems[i-5] = String.valueOf(i);
                }
                LayoutInflater layoutFactory = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View myView = layoutFactory.inflate(R.layout.wheel_view, null);
                final WheelView wv = (WheelView)myView.findViewById(R.id.wheel_view_wv);
                wv.setItems(Arrays.asList(stringItems));
                // Subtracts 5 from the stored value to get the wheel position. A stored "12"
                // selects index 7, and the default 5 selects index 0.
                wv.setSeletion(Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Screen_Show_Time", String.valueOf(5))) - 5);
                // Scrolling does nothing; the choice is read only when OK is pressed.
                wv.setOnWheelViewListener(new WheelView.OnWheelViewListener()
                {
                    @Override
                    public void onSelected(int selectedIndex, String item)
                    {
                    }
                });
                new AlertDialog.Builder(DupSettingScreenShowTimeActivity.this)
                        .setView(myView)
                        .setTitle(getResources().getString(R.string.setting_screen_showtime))
                        .setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Adding 5 reverses the mapping, so index 7 saves 12.
                                int showTime = wv.getSeletedIndex() + 5;
                                IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Screen_Show_Time", String.valueOf(showTime));
                                // Rebuilding shows the new value in the row. Saving here does not
                                // start the service; the sync button does that.
                                createList();
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.action_cancel), null).show();
            }
        }
    }

    /**
     * Clears and rebuilds the one-row table so it shows the current Screen_Show_Time. It runs on
     * start, after OK in the picker and from onActivityResult.
     */
    private void createList() {

        functionScreenShowTime.clear();
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout view_function = null;

        // Setting listener
        FunctionSwitchClickListener fcl = new FunctionSwitchClickListener();
        functionScreenShowTime.setClickListener(fcl);

        view_function = (RelativeLayout) li.inflate(R.layout.setting_function_popup_view_nonsubtitle, null);
        TextView item_title = (TextView) view_function.findViewById(R.id.setting_function_title);
        item_title.setText(getString(R.string.setting_screen_showtime));
        // Falls back to "5", the lowest wheel choice, when nothing is stored.
        String showTime = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Screen_Show_Time", "5");
        tvData = (TextView) view_function.findViewById(R.id.tvData);
        // An empty stored value leaves the text blank. Otherwise the number is printed before the
        // tips string, for example "12 " followed by that string.
        if (showTime.length() > 0) {
            tvData.setText(String.format("%1$d %2$s", Integer.valueOf(showTime), getResources().getString(R.string.setting_screen_showtime_Tips)));
        }
        ViewItem a = new ViewItem(view_function);
        functionScreenShowTime.addViewItem(a);
        // commit makes the table render the row added since clear.
        functionScreenShowTime.commit();
    }

     @Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data) {

         super.onActivityResult(requestCode, resultCode, data);
         // A null result intent is ignored before the request code is checked.
         if (data == null) {
             return;
         }
         // Only request code 7 rebuilds the row; other codes are ignored.
         if (requestCode == 7) {
             createList();
         }
    }
}
