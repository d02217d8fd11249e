/*
 * Runs a heart-rate measurement on the connected wristband and lists the saved heart-rate history
 * below the live reading. Pressing the play label sends a start or stop command to
 * BluetoothLeService and shows a loading dialog. The broadcast receiver then closes the dialog,
 * flips bStart and starts or stops the spinning ring when the band confirms. Each reading between
 * 45 and 200 goes through calcDataHandler, which shows it, plots it, inserts a database row and
 * calls refreshData. refreshData reloads the history on a worker thread and posts to handler,
 * which sets the adapter's row count.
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
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanratra.ibraceletplus.smartwristband2.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband2.BluetoothLeService;
import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband2.bean.HealthDataHistoryInfoItem;
import com.lanratra.ibraceletplus.smartwristband2.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

import me.imid.view.HeartPolylineView;

public class HeartActivity extends BleFragmentActivity {

    public static IBraceletplusSQLiteHelper iBraceletplusHelper;

    private TextView tvSportCount, tvSportPlay;

    private int sensor_type;

    private TextView heart_alarm_text;
    /**
     * True while a measurement is running; it flips only when the success broadcast arrives, not
     * when the label is pressed.
     */
    private boolean bStart = false;
    // 用于进行数据测量的转圈动画
    private Animation operatingAnim;
    /**
     * Replaced by each startExcercise call; the receiver acts on success or error replies only
     * when this is non-null, so replies arriving before any request are ignored.
     */
    private LoadingDialog operatingDialog;
    // 显示动画
    private ImageView image;
    private LinearLayout heart_set_layout;

    private HeartPolylineView heartPolylineView;

    // 保存最新ListAdapter的指针
    private listHealthDataViewAdapter listAdapter;
    // 心率历史记录的数据
    private ArrayList<HealthDataHistoryInfoItem> healthDataarrayList;

    private Thread mThread;

    /**
     * Counts accepted readings since the last start press, where it is reset to zero.
     */
    private int heart_test_index = 0;

    /**
     * Receives replies from the Bluetooth side and system events; registered in init and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The UI switches to the opposite of the current state before bStart is toggled: if
            // running, the label returns to start and the ring stops; otherwise the label reads
            // stop and the ring spins.
            if (action.equals("smartwristband2.ACTION_NOTIFY_SWITCH_SENSOR_TYPE_SUCCESS")) {
                if (operatingDialog != null) {
                    operatingDialog.hide();
                    operatingDialog.dismiss();
                    if (bStart) {
                        tvSportPlay.setText(R.string.sport_start);
                        image.clearAnimation();
                    } else {
                        tvSportPlay.setText(R.string.sport_stop);
                        image.startAnimation(operatingAnim);
                    }

                    bStart = !bStart;
                }
            } else if (action.equals("smartwristband2.ACTION_NOTIFY_SWITCH_SENSOR_TYPE_ERROR")) {
                if (operatingDialog != null) {
                    operatingDialog.hide();
                    operatingDialog.dismiss();

                    // On error the user is told, and pressing OK sends the start request again
                    // with flag true, so the attempt repeats until it succeeds or the screen is
                    // left.
                    new AlertDialog.Builder(HeartActivity.this)
                            .setTitle(R.string.app_info)
                            .setMessage(
                                    getResources().getString(R.string.action_switch_sensor_heart_mode_error))
                            .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    tvSportPlay.setBackgroundResource(R.drawable.sport_stop);

                                    startExcercise(sensor_type, true);
                                }
                            }).show();
                }
            } else if (action.equals("smartwristband2.ACTION_NOTIFY_SENSOR_DATA")) {
                int mode = intent.getIntExtra("sensorType", 1);

                // A missing extra gives 0, which is outside the accepted range, so it is dropped.
                int value_heart = intent.getIntExtra("sensorData", 0);

                // 脉搏范围限制
                if (value_heart >= 45 && value_heart <= 200) {
                    heart_test_index++;
                    Message msg = Message.obtain();
                    msg.obj = value_heart;
                    msg.what = 2;
                    calcDataHandler.sendMessage(msg);
                }

            }

            else if (action.equals("smartwristband2.BLESTATECHANGED_BROADCAST")) {
                int connectState = intent.getIntExtra("state", 0);

                // State 0 is taken as a lost connection: a stop request is sent, a toast is shown
                // and the screen closes.
                if (connectState == 0) {
                    startExcercise(sensor_type, false);

                    Toast.makeText(HeartActivity.this,
                            getResources().getString(R.string.app_device_error_not_available), Toast.LENGTH_LONG).show();
                    finish();
                }

            }

            else if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                // The system sends a reason with this action; "homekey" means Home was pressed,
                // which stops the test and closes the screen, while "recentapps" changes nothing.
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);

                if (reason != null) {
                    if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                        startExcercise(sensor_type, false);
                        finish();
                    } else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {

                    }
                }
            }

        }
    };

    private final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
    private final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        bStopService = false;

        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry an int "type"; only type 1 makes readings show and save
        // in calcDataHandler.
        sensor_type = bundle.getInt("type");

        setContentView(R.layout.activity_heart);

        // inithearthistory creates listAdapter, which refreshData needs before any history reload.
        init();

        inithearthistory();

    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);

        super.onDestroy();
    }

    /**
     * When a test is running, back opens the exit prompt instead, and super is skipped so the
     * default back handling does not run from here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (checkState())
                return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * When running, asks for confirmation; OK sends a stop request and finishes, Cancel keeps the
     * test going. Returns bStart so callers know whether to hold off leaving.
     */
    private boolean checkState() {
        if (bStart) {
            new AlertDialog.Builder(HeartActivity.this)
                    .setTitle(R.string.app_info)
                    .setMessage(
                            getResources().getString(R.string.action_switch_sensor_heart_mode_exit_prompt))
                    .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            startExcercise(sensor_type, false);

                            finish();
                        }
                    }).setNegativeButton(R.string.action_cancel, null).show();
        }

        return bStart;
    }

    private void init() {

        LinearLayout llBack = (LinearLayout) this.findViewById(R.id.llBack);
        llBack.setOnClickListener(new Button.OnClickListener() {//页面跳转

            @Override
            public void onClick(View v) {

                if (checkState())
                    return;

                finish();

            }
        });

        tvSportCount = (TextView) this.findViewById(R.id.tvSportCount);

        heartPolylineView = (HeartPolylineView) this.findViewById(R.id.heartpolylineView);

        heart_alarm_text = (TextView) this.findViewById(R.id.heart_alarm_text);

        // 脉搏报警值从数据库读取
        String heart_alarm = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Heart_Alarm_text", "120");

        heart_alarm_text.setText(heart_alarm + "BMP");

        heart_set_layout = (LinearLayout) this.findViewById(R.id.heart_set_layout);

        // The alarm label is read only here in init, so a value changed in HeartSetActivity shows
        // the next time this screen is created.
        heart_set_layout.setOnClickListener(new LinearLayout.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HeartActivity.this, HeartSetActivity.class));
            }

        });

        image = (ImageView) this.findViewById(R.id.heart_quan);
        tvSportPlay = (TextView) this.findViewById(R.id.tvSportPlay);
        tvSportPlay.setOnClickListener(new Button.OnClickListener() {//开始或停止心率测量

            @Override
            public void onClick(View v) {
                // The direction comes from bStart, so pressing again before the band confirms
                // sends the same request once more.
                if (bStart) {
                    startExcercise(sensor_type, false);
                } else {
                    startExcercise(sensor_type, true);
                    heart_test_index = 0;
                }
            }
        });

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("smartwristband2.ACTION_NOTIFY_SWITCH_SENSOR_TYPE_SUCCESS");
        intentFilter.addAction("smartwristband2.ACTION_NOTIFY_SWITCH_SENSOR_TYPE_ERROR");
        intentFilter.addAction("smartwristband2.ACTION_NOTIFY_SENSOR_DATA");
        intentFilter.addAction("smartwristband2.BLESTATECHANGED_BROADCAST");
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

        this.registerReceiver(receiver, intentFilter);

        // 加载动画

        operatingAnim = AnimationUtils.loadAnimation(this, R.anim.tip);

        LinearInterpolator lin = new LinearInterpolator();

        operatingAnim.setInterpolator(lin);

    }

    /**
     * Shows a dialog that an outside touch cannot cancel and sends "startTestSensor" with flag as
     * "bStart"; the request always carries mode 1. The outcome is expected back as the success or
     * error broadcast handled above.
     */
    private void startExcercise(int sensor_type, boolean flag) {
        operatingDialog = (LoadingDialog) new LoadingDialog(this);
        operatingDialog.setTips(getResources().getString(R.string.action_switch_sensor_heart_mode_prepaire));
        operatingDialog.setCanceledOnTouchOutside(false);
        operatingDialog.show();

        Intent intent = new Intent(this, BluetoothLeService.class);
        Bundle bundle = new Bundle();
        bundle.putString("cmd", "startTestSensor");
        bundle.putInt("mode", 1);
        bundle.putBoolean("bStart", flag);

        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startService(intent);
    }

    private int data = 0;
    private long currentTime = 0;

    /**
     * Stores one reading for the current user and bound device, then reloads the list so the new
     * row appears.
     */
    private void saveIBraceletplusSQLiteHelper(int data) {

        String userid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");

        HashMap<Integer, BleDeviceItem> bindedDevices = IBraceletplusSQLiteHelper.getBindedDevices(iBraceletplusHelper)
                .getAllItems();
        Iterator<Entry<Integer, BleDeviceItem>> iter = bindedDevices.entrySet().iterator();

        BleDeviceItem bli = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);

        String BindDeviceAddress = "";
        // Colons are removed from the address, so "AA:BB:CC" is stored as "AABBCC"; an unknown
        // address stays as the empty string.
        if (bli.getBleDeviceAddress() != null)
            BindDeviceAddress = bli.getBleDeviceAddress().replaceAll(":", "");

        // getListData queries with the same userid and stripped address, so this row belongs to
        // the list shown here.
        IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(iBraceletplusHelper, data, 0, 1, userid, BindDeviceAddress);

        refreshData();
    }

    @SuppressLint("HandlerLeak")
    private Handler calcDataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:

                break;
            case 2:
                data = (Integer) msg.obj;

                if (data == 0)
                    return;

                if (sensor_type == 1) {
                    tvSportCount.setText(String.valueOf(data));
                    saveIBraceletplusSQLiteHelper(data);

                    heartPolylineView.setHeartValue(data);
                }

                break;

            }
        }
    };

    // 设置历史数据对应的Handler
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                listAdapter.notifyDataSetChanged();
                break;
            case 1:
                // 当 listAdapter.count小于数据的时刻，才增加
                if (listAdapter.count < healthDataarrayList.size())
                    listAdapter.count = healthDataarrayList.size();
                listAdapter.notifyDataSetChanged();
                break;
            default:
                break;
            }

        }

    };

    private void inithearthistory() {
        ListView lvContent = (ListView) this.findViewById(R.id.lvContent);
        listAdapter = new listHealthDataViewAdapter(this);
        lvContent.setAdapter(listAdapter);
        lvContent.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        refreshData();

    }

    /**
     * Sets count to zero first, so getView cannot index into the list while the worker thread
     * clears and replaces it. Example: five rows shown, a new reading arrives, count drops to 0,
     * the thread loads six rows and handler sets count to 6. If a thread is still running, no new
     * one starts; the running one restores the count.
     */
    private synchronized void refreshData() {
        listAdapter.count = 0;
        listAdapter.notifyDataSetChanged();

        if (mThread == null || !mThread.isAlive()) {
            mThread = new Thread() {
                @Override
                public void run() {
                    boolean bHasData = getListData();
                    Message msg = new Message();

                    if (bHasData)
                        msg.what = 1;
                    else
                        msg.what = 0;

                    handler.sendMessage(msg);
                }
            };

            mThread.start();
        }
    }

    // 获取心率对应的表中的数据结构
    public boolean getListData() {

        if (healthDataarrayList != null) {
            healthDataarrayList.clear();
        }

        String userid = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");

        String BindDeviceAddress = "";

        BleDeviceItem bli = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
        if (bli.getBleDeviceAddress() != null)
            BindDeviceAddress = bli.getBleDeviceAddress().replaceAll(":", "");

        healthDataarrayList = IBraceletplusSQLiteHelper.getHealthDataHistoryInfos(iBraceletplusHelper, 1, userid,
                BindDeviceAddress);
        return true;
    }

    /**
     * Shows as many rows as count, not as the list holds; count is set by handler, so it must
     * never exceed healthDataarrayList's size or getView will index past the end.
     */
    private class listHealthDataViewAdapter extends BaseAdapter implements OnItemSelectedListener {

        Context local_context;
        int count = 0;

        private LayoutInflater layoutInflater;

        float xDown = 0;
        float yDown = 0;
        float xUp = 0;
        float yUp = 0;

        public listHealthDataViewAdapter(Context context) {
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            local_context = context;
        }

        @Override
        public int getCount() {
            return count;

        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the history record.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("ViewHolder")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row for every call and does not reuse convertView; a null record
            // leaves both text fields at their layout defaults.
            View view = null;
            final HealthDataHistoryInfoItem item = healthDataarrayList.get(position);
            LayoutInflater inflater = layoutInflater;
            int layoutID = R.layout.heartrate_listitem;

            view = inflater.inflate(layoutID, null);
            final ViewHolder vh = new ViewHolder();

            view.setTag(vh);
            vh.title = (TextView) view.findViewById(R.id.ItemTitle);
            vh.date = (TextView) view.findViewById(R.id.ItemDate);
            if (item == null) {

            } else {
                // The stored value is shown as its int cast, next to its addDate text.
                int value = (int) item.value;
                vh.title.setText(String.valueOf(value));
                vh.date.setText(item.addDate);
            }

            return view;
        }

        private OnItemClickListener listener = new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ViewHolder vh = (ViewHolder) parent.getTag();

            }
        };

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

        private class ViewHolder {
            TextView title;
            TextView date;
        }
    }

}
