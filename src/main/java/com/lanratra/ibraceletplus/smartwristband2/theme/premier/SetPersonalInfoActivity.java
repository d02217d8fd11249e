/*
 * Shows the progress of sending a settings command to the wristband, started in onCreate through
 * init. The infoType extra picks which set of labels (personal info, alarm or sedentary)
 * getStateDesc returns. The command itself is always "setpersonalinfo", sent to
 * BluetoothLeService. The broadcast receiver, registered in init and unregistered in onDestroy,
 * turns success and error broadcasts into a final label and reveals the close button. A
 * connection-state broadcast of 2 sends the command again.
 */
package com.lanratra.ibraceletplus.smartwristband2.theme.premier;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband2.BluetoothLeService;
import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.bean.BleDeviceItem;

public class SetPersonalInfoActivity extends Activity {

    private final static String TAG = "SetPersonalInfoActivity";

    /**
     * Public static, so other code can reach the helper; initDb replaces it each time this
     * activity is created, and connectDevice reads it.
     */
    public static IBraceletplusSQLiteHelper iBraceletplusHelper = null;

  /**
   * State codes passed only to getStateDesc to choose the label text.
   */
  public static final int STATE_START = 1;
  public static final int STATE_SUCCESS = 2;
  public static final int STATE_FAILED = 3;

  /**
   * Extras key read in onCreate; its value should be INFO_PERSONAL, INFO_ALARM or INFO_SEDENTARY.
   */
  public static final String infoTypeKey = "infoType";
  public static final int INFO_PERSONAL = 1;
  public static final int INFO_ALARM = 2;
  public static final int INFO_SEDENTARY = 3;

    private TextView tvState; // 显示连接状态的textview

    private LinearLayout llClose;

  /**
   * Stays INFO_PERSONAL when the launching intent carries no infoType extra.
   */
  private int infoType = INFO_PERSONAL;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setpersonalinfo);

      Bundle bundle = getIntent().getExtras();

      if ((bundle != null) && bundle.containsKey(infoTypeKey)) {
        infoType = bundle.getInt(infoTypeKey);
      }

        init(); // 初始化
    }

  /**
   * Outer switch picks the label group by infoType, inner switch picks the message by state; for
   * example infoType 2 with state 3 returns the alarm error string.
   */
  private String getStateDesc(int state) {
    switch (infoType) {
      case INFO_SEDENTARY:
        switch (state) {
          case STATE_START:
            return getResources().getString(R.string.app_set_sedentary_info_starting);
          case STATE_FAILED:
            return getResources().getString(R.string.app_set_sedentary_info_error);
          case STATE_SUCCESS:
            return getResources().getString(R.string.app_set_sedentary_info_success);
          default:
            // An unknown state code within a known group gives an empty label.
            return "";
        }
      case INFO_ALARM:
        switch (state) {
          case STATE_START:
            return getResources().getString(R.string.app_set_alarm_info_starting);
          case STATE_FAILED:
            return getResources().getString(R.string.app_set_alarm_info_error);
          case STATE_SUCCESS:
            return getResources().getString(R.string.app_set_alarm_info_success);
          default:
            return "";
        }
      case INFO_PERSONAL:
        switch (state) {
          case STATE_START:
            return getResources().getString(R.string.app_set_personal_info_starting);
          case STATE_FAILED:
            return getResources().getString(R.string.app_set_personal_info_error);
          case STATE_SUCCESS:
            return getResources().getString(R.string.app_set_personal_info_success);
          default:
            return "";
        }
      default:
        break;
    }
    // Reached only when infoType is none of the three known values.
    return "";
  }

    /**
     * 初始化
     */
    private void init() {

      // Runs first so the static helper exists before the receiver or any other code in this
      // activity might need it.
      initDb(); // 初始化数据库

        // 注册广播接收意图并注册接收广播
        IntentFilter intentFilter = new IntentFilter();
        // Carries an int "state" extra that onNotifyBleState maps to a label.
        intentFilter.addAction("smartwristband2.BLESTATECHANGED_BROADCAST"); // 注册接收蓝牙状态变化的广播意图

      intentFilter.addAction("smartwristband2.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_SUCCESS");
      intentFilter.addAction("smartwristband2.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_ERROR");

        intentFilter.addAction("smartwristband2.ACTION_NOTIFY_BLE_CONNECT_FALSE_ERROR");
        intentFilter.addAction("smartwristband2.ACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT");
        // Registered before setPersonalInfo sends the command below, so a quick success or error
        // broadcast is not missed.
        this.registerReceiver(receiver, intentFilter);

        tvState = (TextView) findViewById(R.id.tvState);
        tvState.setText(getStateDesc(STATE_START));

        llClose = (LinearLayout) findViewById(R.id.llClose);

        // Hidden until a success or error broadcast arrives, so the user waits for a result before
        // closing.
        llClose.setVisibility(View.INVISIBLE);
        llClose.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            finish();
          }
        });

        // The initial send; the state-2 case in onNotifyBleState can send it again.
        setPersonalInfo();

        Log.i(TAG, "init finish.");

    }

  private void initDb() {
    // Opens "ibraceletplus.db" at schema version 5 with the default cursor factory.
    iBraceletplusHelper = new IBraceletplusSQLiteHelper(this,
            "ibraceletplus.db",
            null,
            5);
  }


    /**
     * 接收广播
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // 获取接收到的Intent对应的Action
            String action = intent.getAction();

            if (action.equals("smartwristband2.BLESTATECHANGED_BROADCAST")) { // 如果收到的是蓝牙连接信息变化的广播

                // Defaults to 0 when the extra is absent, which onNotifyBleState ignores through
                // its default case.
                int state = intent.getIntExtra("state", 0);
                onNotifyBleState(state); // 调用方法在textview中显示蓝牙状态

            } else if (action.equals("smartwristband2.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_SUCCESS")) {
              tvState.setText(getStateDesc(STATE_SUCCESS));
              // Result is final, so the close button becomes usable.
              llClose.setVisibility(View.VISIBLE);
            } else if (action.equals("smartwristband2.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_ERROR")) {
              tvState.setText(getStateDesc(STATE_FAILED));
              llClose.setVisibility(View.VISIBLE);
            } else if (action.equals("smartwristband2.ACTION_NOTIFY_BLE_CONNECT_FALSE_ERROR")) { // 连接失败

            } else if (action.equals("smartwristband2.ACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT")) { // 发送指令超时

            }
        }
    };


    /**
     * 连接设备
     */
    private boolean connectDevice() {

        // Looks up the stored device; only when it has an address does the method ask the service
        // to connect to it and return true.
        BleDeviceItem bkPbd = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
        if (bkPbd.getBleDeviceAddress() != null) {

            String address = bkPbd.getBleDeviceAddress();
            Intent intent = new Intent(this, BluetoothLeService.class);
            Bundle bundle = new Bundle();
            bundle.putString("cmd", "connect");
            bundle.putString("address", address);
            intent.putExtras(bundle);
            // Passed to the service intent along with the cmd and address extras.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ComponentName result = this.startService(intent);

            Log.d(TAG, "writeBleCmd result=" + result.toString());

            return true;
        }

        return false;
    }


    /**
     * 设置个人信息
     */
    private void setPersonalInfo() {

        // The intent carries only the cmd key, with no payload.
        Intent intent = new Intent(this, BluetoothLeService.class);
        Bundle bundle = new Bundle();
        bundle.putString("cmd", "setpersonalinfo");
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startService(intent);

    }


    /**
     * 在textview中显示蓝牙状态
     * @param state 蓝牙连接状态
     */
    public void onNotifyBleState(int state) {

        Resources r = getResources();

        switch (state) {
            // State 2 resends the command on (re)connection, then replaces the connected text with
            // the starting label, so "connected" is shown only momentarily.
            case 2: // 已连接
                if (tvState != null) {
                    tvState.setText(r.getString(R.string.state_connected));
                    setPersonalInfo();
                    tvState.setText(getStateDesc(STATE_START));
                }
                break;
            case 3: // 连接完成
                if (tvState != null) tvState.setText(r.getString(R.string.state_connected_completed));
                break;
            case 4: // 连接失败
                if (tvState != null) tvState.setText(r.getString(R.string.state_connected_failed));
                break;
            case 5: // 发送数据失败
                if (tvState != null) tvState.setText(r.getString(R.string.state_send_data_failed));
                break;
            default:
                break;
        }

    }


    /**
     * 注销接收器，销毁活动
     */
    @Override
    protected void onDestroy() {

        // Pairs with registerReceiver in init.
        this.unregisterReceiver(receiver);

        super.onDestroy();
    }

}
