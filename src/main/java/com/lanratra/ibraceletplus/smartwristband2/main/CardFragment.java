/*
 * Shows the home screen of wristband data as one large top panel and a grid of smaller cards, one
 * card for each measurement mode (steps, sleep, weight, sport calories, heart rate, blood
 * pressure, weekly health). The digit string queue holds the layout. Its first character is the
 * mode in the top panel, and each later character is the mode of the grid card one position lower,
 * so alCard follows queue from index 1. setAllData loads stored values into saCardData for the
 * grid cards. switchData lays out the top panel and calls the matching setXData, which can write
 * its own text back into saCardData. A long-press drag swaps cards through changePosition and
 * saves queue when the drag ends, while broadcasts, screen results and a throttled auto sync
 * refresh the values.
 */
package com.lanratra.ibraceletplus.smartwristband2.main;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.jaeger.library.StatusBarUtil;
import com.lanratra.ibraceletplus.smartwristband2.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband2.CommonAttributes;
import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.SyncDataActivity;
import com.lanratra.ibraceletplus.smartwristband2.bean.Bar;
import com.lanratra.ibraceletplus.smartwristband2.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband2.bean.HealthDataHistoryInfoItem;
import com.lanratra.ibraceletplus.smartwristband2.bean.SportHistoryItem;
import com.lanratra.ibraceletplus.smartwristband2.bean.heartMaxMinItem;
import com.lanratra.ibraceletplus.smartwristband2.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband2.util.ConvertUtil;
import com.lanratra.ibraceletplus.smartwristband2.util.DateUtil;
import com.lanratra.ibraceletplus.smartwristband2.util.SysUtils;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import me.imid.view.WalkProgressBar;

public class CardFragment extends Fragment implements View.OnClickListener {
    /**
     * Root view inflated in onCreateView; initView and initData look up children through it, so
     * they must run after inflation.
     */
    private View view;
    private LinearLayout llData;
    private GridView gvCard;

    // UI
    private TextView tvTitle;
    private TextView tvSub;
    private TextView tvValue;
    private TextView tvUnit;
    private TextView tvGoalTitle;
    private TextView tvGoalValue;

    private TextView tvTitle11;
    private TextView tvValue11;
    private ImageView ivLast;
    private TextView tvUnit11;

    private TextView tvTitle12;
    private TextView tvValue12;
    private TextView tvUnit12;

    private TextView tvTitle13;
    private TextView tvValue13;
    private TextView tvUnit13;

    private LinearLayout llValue1;
    private TextView tvTitle21;
    private TextView tvValue21;
    private TextView tvUnit21;

    private TextView tvTitle22;
    private TextView tvValue22;
    private TextView tvUnit22;

    private LinearLayout llValue2;
    private LinearLayout rlValue13;
    private TextView tvTest;
    private ImageView ivState;
    private ImageView ivShare;
    private TextView tvDragHint;
    private WalkProgressBar wpbStep;

    private LinearLayout llValue;
    private SwipeRefreshLayout srlSync;

    // 变量
    private SimpleAdapter simpleAdapter;
    /**
     * Device address with its colons removed, set by initCommon. It is empty when no device is
     * stored, which forces step counts to 0, and it is part of the auto sync key.
     */
    private String macid = "";
    private String uid = "";
    /**
     * Unit setting: "0" selects kilometres and kilograms, and any other value selects miles and
     * pounds.
     */
    private String unit = "0";
    /**
     * Today as yyyy-MM-dd, set in initCommon; the heart, blood and sleep queries build their day
     * windows from it.
     */
    private String mainShowDate = "";
    /**
     * Daily step goal from settings, defaulting to 4000; the progress bar is only set when the
     * goal is above zero, so nothing is divided by zero.
     */
    private int stepGoal = 0;
    /**
     * Height in centimetres used by the weight-status index in setWeightData; defaults to 170.
     */
    private float height = 170f;
    /**
     * Keeps one or two decimals and groups thousands, so 1234.5 prints as 1,234.5 and 0.256 as
     * 0.26.
     */
    private DecimalFormat decimalFormat = new DecimalFormat(",##0.0#");
    /**
     * Reset on ACTION_DRAG_ENDED; it keeps the swap into the top panel from running again when the
     * drag re-enters that panel.
     */
    private boolean bEnter = false; // 拖动是否已进入卡片区域
    /**
     * Queue index of the dragged card, so its grid cell is dragPosition - 1. It is set on long
     * click and moves each time the card is swapped into another cell.
     */
    private int dragPosition = 0;   // 正在被拖拽的item位置

    /**
     * sdf1 formats the date only and sdf2 adds the time of day; both use the default locale.
     */
    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private String TAG = getClass().getSimpleName();
    /**
     * Cleared in onPause and set again in onResume; syncData opens the sync screen only while this
     * is true.
     */
    private boolean isOnshow = true;

    // 卡片
    private final int MODE_STEP = 0;
    /**
     * Each mode value is a digit in queue and an index into the iaCard arrays and saCardData, so
     * all seven arrays list their entries in this mode order.
     */
    private final int MODE_SLEEP = 1;
    private final int MODE_WEIGHT = 2;
    private final int MODE_SPORT = 3;
    private final int MODE_HEART = 4;
    private final int MODE_BLOOD = 5;
    private final int MODE_HEALTH = 6;

    private int[] iaCardTitle = new int[] {
            R.string.customize_ui_step, // 今日步数
            R.string.dup_main_chart_sleep, // 睡眠
            R.string.weight, // 体重
            R.string.premier_slide_menu_moresports, // 今日运动
            R.string.heart_rate, // 心率
            R.string.blood_pressure_title, // 血压
            R.string.health_weekly
    };
    /**
     * Grid card icon for each mode, put into the card map by putCard.
     */
    private int[] iaCardIcon = new int[] {
            R.mipmap.ico_in_step,
            R.mipmap.ico_in_sleep,
            R.mipmap.ico_in_weight,
            R.mipmap.ico_in_kcal,
            R.mipmap.ico_in_haterate,
            R.mipmap.ico_in_blood,
            R.mipmap.ico_in_health_pric
    };
    /**
     * Unit label for each mode. setAllData overwrites the weight entry with kg or lb, so this
     * array changes at run time.
     */
    private int[] iaCardUnit = new int[] {
            R.string.step_unit,
            R.string.empty,
            R.string.weight_unit_kg,
            R.string.calorie_unit,
            R.string.heart_history_unit,
            R.string.empty,
            R.string.empty
    };
    /**
     * Top panel background for each mode, applied by switchData; heart and blood use the same
     * image.
     */
    private int[] iaCardBack = new int[] {
            R.mipmap.bg_in_step_content,
            R.mipmap.bg_in_sleep_content,
            R.mipmap.bg_in_weghit_content,
            R.mipmap.bg_in_kcal_content,
            R.mipmap.bg_in_heart_content,
            R.mipmap.bg_in_heart_content,
            R.mipmap.bg_in_health_pric_content
    };
    /**
     * Subtitle for each mode in the top panel.
     */
    private int[] iaCardSub = new int[] {
            R.string.step,
            R.string.daily_sleep,
            R.string.weight,
            R.string.moresport_history_the_day_cal,
            R.string.share_heart,
            R.string.share_heart,
            R.string.empty
    };
    /**
     * Status bar colour for each mode, as hex text parsed with Color.parseColor in switchData.
     */
    private String[] iaCardBg = new String[] {
            "#ee6234",
            "#1b2870",
            "#75c09c",
            "#f0824d",
            "#ed6b6d",
            "#ed6b6d",
            "#3c7bf6"
    };

    // 网格中的卡片, 对应 queue 第 1 位之后的模式
    private ArrayList<HashMap<String, Object>> alCard = new ArrayList<>();

    /**
     * Card layout: character 0 is the top-panel mode and characters 1 to 6 are the grid cards in
     * order. initData loads it from MAIN_CARD_QUEUE and a finished drag saves it; the default
     * keeps the modes in numeric order.
     */
    private String queue = "0123456";

    /**
     * 数据刷新
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in initData and unregistered in onDestroy, so the receiver stays active
            // while the fragment is paused or hidden.
            switch (intent.getAction()) { // 根据事件广播进行相应的操作
                case "smartwristband2.BLESTATECHANGED_BROADCAST":
                    // A state of 2 counts as connected here, as in doSensor and initData. A new
                    // connection may start an auto sync, which syncAuto throttles.
                    int conn = intent.getIntExtra("state", 0);
                    ivState.setImageResource(conn == 2 ? R.mipmap.ico_w_connect : R.mipmap.ico_w_unconnect);

                    if (conn == 2) {
                        syncAuto();
                    }
                    break;

                case "smartwristband2.RUNNINGDATA_BROADCAST":
                    // Live step count from the band. The cached step text is updated first, so
                    // grid cards rebuilt later by putCard show the new count.
                    int iStepCount = intent.getIntExtra("stepCount", 0);
                    int iRunDistence = BleFragmentActivity.calcDistance(iStepCount);
                    int iRunKcal = BleFragmentActivity.calcCalorie2(iStepCount);

                    saCardData[MODE_STEP] = iStepCount + "";

                    // Only the step layout uses tvValue, wpbStep and the two lower values, so they
                    // are written only when steps are in the top panel. Example: 2000 steps with a
                    // goal of 4000 sets the progress to 50.
                    if (queue.substring(0, 1).equals(String.valueOf(MODE_STEP))) {
                        tvValue.setText(iStepCount + "");
                        if (stepGoal > 0) {
                            wpbStep.setProgress(iStepCount * 100f / stepGoal);
                        }

                        // The calorie and distance helper results are divided by 1000 before
                        // formatting, and the distance is multiplied by KM2MILE when unit is not
                        // "0".
                        tvValue21.setText(decimalFormat.format(iRunKcal / 1000f));
                        if (unit.equals("0")) {
                            tvValue22.setText(decimalFormat.format(iRunDistence / 1000f));
                        } else {
                            tvValue22.setText(decimalFormat.format(iRunDistence * CommonAttributes.KM2MILE / 1000f));
                        }
                    } else {
                        // Otherwise the step card sits in the grid. Its queue index minus one
                        // gives its alCard index, and only its data text is replaced.
                        int iCard = queue.indexOf(String.valueOf(MODE_STEP));
                        alCard.get(iCard - 1).put("tvData", String.valueOf(iStepCount));

                        simpleAdapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private String[] saCardData = {
            "0", //MODE_STEP
            "00:00", //MODE_SLEEP
            "60", //MODE_WEIGHT
            "0", //MODE_SPORT
            "--", //MODE_HEART
            "--/--", //MODE_BLOOD
            "- | -" //MODE_HEALTH
    };


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The three init steps run in this order: views first, then data and the adapter, which
        // need the views, then listeners that use the adapter and alCard.
        view = inflater.inflate(R.layout.fragment_card, container, false);

        initView();
        initData();
        initLayout();

        return view;
    }

    /**
     * Looks up every panel view once, so the layout must provide all these ids. Only ivShare,
     * llValue and tvTest get click handling here, and all three route to onClick.
     */
    private void initView() {
        llData = (LinearLayout) view.findViewById(R.id.llData);
        gvCard = (GridView) view.findViewById(R.id.gvCard);

        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        tvSub = (TextView) view.findViewById(R.id.tvSub);
        tvValue = (TextView) view.findViewById(R.id.tvValue);
        tvUnit = (TextView) view.findViewById(R.id.tvUnit);
        tvGoalTitle = (TextView) view.findViewById(R.id.tvGoalTitle);
        tvGoalValue = (TextView) view.findViewById(R.id.tvGoalValue);

        tvTitle11 = (TextView) view.findViewById(R.id.tvTitle11);
        tvValue11 = (TextView) view.findViewById(R.id.tvValue11);
        ivLast = (ImageView) view.findViewById(R.id.ivLast);
        tvUnit11 = (TextView) view.findViewById(R.id.tvUnit11);

        tvTitle12 = (TextView) view.findViewById(R.id.tvTitle12);
        tvValue12 = (TextView) view.findViewById(R.id.tvValue12);
        tvUnit12 = (TextView) view.findViewById(R.id.tvUnit12);

        tvTitle13 = (TextView) view.findViewById(R.id.tvTitle13);
        tvValue13 = (TextView) view.findViewById(R.id.tvValue13);
        tvUnit13 = (TextView) view.findViewById(R.id.tvUnit13);

        llValue1 = (LinearLayout) view.findViewById(R.id.llValue1);
        tvTitle21 = (TextView) view.findViewById(R.id.tvTitle21);
        tvValue21 = (TextView) view.findViewById(R.id.tvValue21);
        tvUnit21 = (TextView) view.findViewById(R.id.tvUnit21);

        tvTitle22 = (TextView) view.findViewById(R.id.tvTitle22);
        tvValue22 = (TextView) view.findViewById(R.id.tvValue22);
        tvUnit22 = (TextView) view.findViewById(R.id.tvUnit22);

        llValue2 = (LinearLayout) view.findViewById(R.id.llValue2);
        rlValue13 = (LinearLayout) view.findViewById(R.id.rlValue13);
        tvTest = (TextView) view.findViewById(R.id.tvTest);
        ivState = (ImageView) view.findViewById(R.id.ivState);
        ivShare = (ImageView) view.findViewById(R.id.ivShare);
        ivShare.setOnClickListener(this);
        tvDragHint = (TextView) view.findViewById(R.id.tvDragHint);
        wpbStep = (WalkProgressBar) view.findViewById(R.id.wpbStep);
        llValue = (LinearLayout) view.findViewById(R.id.llValue);
        llValue.setOnClickListener(this);
        tvTest.setOnClickListener(this);

        srlSync = (SwipeRefreshLayout) view.findViewById(R.id.srlSync);
    }

    @Override
    public void onClick(View v) {
        // Clicks on the top panel and on its test button act on the mode at queue position 0.
        switch (v.getId()) {
            case R.id.llValue:
                clickMode(Integer.parseInt(queue.substring(0, 1)));
                break;

            case R.id.tvTest:
                // The test button starts a measurement only for heart (type 1) or blood pressure
                // (type 2); switchData hides it in the step, sleep, weight, sport and health
                // modes.
                int iMode = Integer.parseInt(queue.substring(0, 1));
                switch (iMode) {
                    case MODE_HEART:
                        doSensor(1);
                        break;

                    case MODE_BLOOD:
                        doSensor(2);
                        break;

                    default:
                        break;
                }
                break;

            case R.id.ivShare:
                // Share uses the timestamp of the last live data, cut to yyyy-MM-dd so
                // SysUtils.isToday can compare it. If parsing fails, the full string is kept as it
                // is.
                String sLatestTime = IBraceletplusSQLiteHelper.getRunningData(
                        BleFragmentActivity.iBraceletplusHelper, "temp_running_data_timestamp", "");
                try {
                    Date dt = sdf2.parse(sLatestTime);
                    sLatestTime = sdf1.format(dt);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                int iCount = 0;
                // Live data from today supplies the cached step count. Otherwise today's total is
                // read from the sport history with type 0 for the current user and device.
                if (SysUtils.isToday(sLatestTime)) {
                    iCount = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
                            BleFragmentActivity.iBraceletplusHelper, "temp_running_data_step", String.valueOf(0)));
                } else {
                    Date date = new Date();
                    Calendar ca = Calendar.getInstance();
                    ca.setTime(date);
                    String sDate = sdf1.format(date); //当前时间

                    SportHistoryItem shi = IBraceletplusSQLiteHelper.getSportHistoryByDate(
                            BleFragmentActivity.iBraceletplusHelper, uid, macid, sDate, 0);
                    iCount = shi.getStep();
                }

                // AppDataShareActivity receives the date and step count inside a nested bundle,
                // plus a type of step.
                Intent intent = new Intent(getActivity(), AppDataShareActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("time", sLatestTime);
                bundle.putInt("step", iCount);
                intent.putExtra("bundle", bundle);
                intent.putExtra("type", "step");
                startActivity(intent);
                break;
        }
    }

    /**
     * Opens the detail screen for a mode, from either the top panel or a grid card. Steps, sleep,
     * heart and blood share MainHistoryActivity with layout numbers 1, 2, 3 and 6. Weight uses
     * request code 20 so onActivityResult can refresh it, and the sport mode opens
     * CalorieActivity. The health mode opens nothing.
     */
    private void clickMode(int iMode) {
        switch (iMode) {
            case MODE_STEP:
                Intent steps = new Intent(getActivity(), MainHistoryActivity.class);
                steps.putExtra(MainFragment.MainFragment_MORE_LAYOUT, 1);
                startActivity(steps);
                break;

            case MODE_SLEEP:
                Intent sleepentry = new Intent(getActivity(), MainHistoryActivity.class);
                sleepentry.putExtra(MainFragment.MainFragment_MORE_LAYOUT, 2);
                startActivity(sleepentry);
                break;

            case MODE_WEIGHT:
                startActivityForResult(new Intent(getActivity(), WeightDetialActivity.class), 20);
                break;

            case MODE_SPORT:
                Intent intentCal = new Intent(getActivity(), CalorieActivity.class);
                startActivity(intentCal);
                break;

            case MODE_HEART:
                Intent heartentry = new Intent(getActivity(), MainHistoryActivity.class);
                heartentry.putExtra(MainFragment.MainFragment_MORE_LAYOUT, 3);
                startActivity(heartentry);
                break;

            case MODE_BLOOD:
                Intent bloodentry = new Intent(getActivity(), MainHistoryActivity.class);
                bloodentry.putExtra(MainFragment.MainFragment_MORE_LAYOUT, 6);
                startActivity(bloodentry);
                break;

            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes come from this fragment: 1 and 2 from doSensor, 20 from clickMode for
        // weight, and 6 from syncData. resultCode is not checked, so a cancelled screen also
        // triggers a refresh.
        switch (requestCode) {
            case 1: //心率测量后
                // setHeartData and setBloodData return at once unless their mode is in the top
                // panel.
                setHeartData();
                break;

            case 2: //血压测量后
                setBloodData();
                break;

            case 20: //体重页面设置后
                setWeightData();
                // the weight page opens from a grid card: that card is refreshed too
                int iWeight = queue.indexOf(String.valueOf(MODE_WEIGHT));
                // An index of 0 means weight is in the top panel, which setWeightData has already
                // handled. Above 0, the grid card is rebuilt from freshly loaded saCardData.
                if (iWeight > 0) {
                    setAllData();
                    putCard(alCard.get(iWeight - 1), MODE_WEIGHT);
                    simpleAdapter.notifyDataSetChanged();
                }
                break;

            case 6: //同步数据后
                // After a sync every value is reloaded, the top panel is rebuilt, and every grid
                // card is refilled from saCardData in queue order.
                setAllData(); //重新设置
                switchData(Integer.parseInt(queue.substring(0, 1)));
                for (int i = 1; i < queue.length(); i ++) {
                    putCard(alCard.get(i - 1), Integer.parseInt(String.valueOf(queue.charAt(i))));
                }
                simpleAdapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps syncData from opening the sync screen in the background, since the
        // still-registered receiver can call syncAuto.
        isOnshow = false;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Shown again: the me tab may have changed the step goal meanwhile.
        if (!hidden) {
            // initCommon rereads the goal, unit, height and device before the top panel is
            // redrawn.
            initCommon();
            switchData(Integer.parseInt(queue.substring(0, 1)));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        isOnshow = true;
        // Settings are reread first, because syncAuto builds its key from uid and macid.
        initCommon();
        syncAuto();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in initData.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    /**
     * Limits automatic syncs to one per ten minutes for each user and device, storing the time of
     * the last attempt under a key built from uid and macid. Example: a stored time of 1,000,000
     * ms and a current time of 1,500,000 ms differ by 500,000, which is below 600,000, so nothing
     * happens. The new time is stored before syncData runs, so an attempt that syncData skips
     * still counts.
     */
    private void syncAuto() {
        long lastSyncTime = Long.parseLong(IBraceletplusSQLiteHelper.getRunningData(
                BleFragmentActivity.iBraceletplusHelper, String.format("User_%1$s_Mac_%2$s_Last_auto_sync_time", uid, macid), "0"));
        if (System.currentTimeMillis() - lastSyncTime > 10 * 60 * 1000) {
            String sn = String.valueOf(System.currentTimeMillis());
            IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper,
                    String.format("User_%1$s_Mac_%2$s_Last_auto_sync_time", uid, macid), sn);
            syncData();
        }
    }

    /**
     * A measurement needs a stored device address and a BLE state of 2; otherwise an alert is
     * shown. The type doubles as the request code, so onActivityResult knows whether to redraw
     * heart (1) or blood (2). HeartActivity is the default and is replaced only for type 2.
     */
    private void doSensor(int type) {
        int bleState = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(MainActivity.iBraceletplusHelper,
                "cur_ble_state", String.valueOf(0)));
        BleDeviceItem bdi = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
        if (bdi.getBleDeviceAddress() == null || bleState != 2) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(getResources().getString(R.string.app_device_error_not_available))
                    .setPositiveButton(R.string.action_ok, null)
                    .show();
            return;
        }

        Intent intent = new Intent(getActivity(), HeartActivity.class);
        if (type == 2) {
            intent = new Intent(getActivity(), BloodPressureActivity.class);
        }
        intent.putExtra("type", type);
        startActivityForResult(intent, type);
    }

    private void initData() {
        // setAllData runs before switchData. It inserts a weight record when none exists, and
        // setWeightData reads the first record without checking for an empty list.
        setAllData();

        // Falls back to the default order when no queue is saved. Each character must be a digit
        // from 0 to 6, since it is parsed and used as an array index.
        queue = IBraceletplusSQLiteHelper.getRunningData(null, "MAIN_CARD_QUEUE", "0123456");
        if (queue.length() > 0) {
            switchData(Integer.parseInt(String.valueOf(queue.charAt(0))));
        }
        // alCard is rebuilt so that entry i - 1 holds the mode of queue character i.
        alCard.clear();
        for (int i = 1; i < queue.length(); i ++) {
            int iMode = Integer.parseInt(String.valueOf(queue.charAt(i)));
            HashMap<String, Object> item = new HashMap<>();

            putCard(item, iMode);
            alCard.add(item);
        }

        // The adapter binds the title, icon, unit and data keys to the cell views; the mode key is
        // not displayed and is read by the item click handler.
        simpleAdapter = new SimpleAdapter(getActivity(), alCard,
                R.layout.item_gridview_card,
                new String[] { "tvTitle", "ivIcon", "tvUnit", "tvData" },
                new int[] { R.id.tvTitle, R.id.ivIcon, R.id.tvUnit, R.id.tvData });
        gvCard.setAdapter(simpleAdapter);

        // broadcastReceiver handles only these two actions, and registering here keeps it active
        // until onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("smartwristband2.BLESTATECHANGED_BROADCAST");
        filter.addAction("smartwristband2.RUNNINGDATA_BROADCAST");
        getActivity().registerReceiver(broadcastReceiver, filter);

        // The connection icon is set from the stored state, so it is right before any state
        // broadcast arrives.
        int bleState = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(null,
                "cur_ble_state", String.valueOf(0)));
        ivState.setImageResource(bleState == 2 ? R.mipmap.ico_w_connect : R.mipmap.ico_w_unconnect);
    }

    /**
     * Reloads user settings from running data. It is called from onResume, onHiddenChanged and
     * setAllData, so values changed on other screens show up. Colons are removed from the device
     * address, so AA:BB becomes AABB. Height and goal are parsed directly, so a non-numeric stored
     * value throws.
     */
    private void initCommon() {
        unit = IBraceletplusSQLiteHelper.getRunningData(null, "DistanceUnit", "0");
        uid = IBraceletplusSQLiteHelper.getRunningData(null, "userid", "");
        BleDeviceItem bdi = IBraceletplusSQLiteHelper.getBleDeviceInfo(null);
        macid = "";
        if (bdi.getBleDeviceAddress() != null)
            macid = bdi.getBleDeviceAddress().replaceAll(":", "");

        height = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(null, "Height", "170"));

        mainShowDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        stepGoal = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(null, "goal_step", String.valueOf(4000)));
    }

    /**
     * Fills saCardData for all seven modes for the grid cards that putCard builds; it does not
     * touch the top panel views.
     */
    private void setAllData() {
        initCommon();

        //步数
        String stepCount = IBraceletplusSQLiteHelper.getRunningData(null, "temp_running_data_step", String.valueOf(0));
        // With no device bound, the step card shows 0 whatever count is cached.
        if (macid.isEmpty()) {
            stepCount = "0";
        }
        saCardData[MODE_STEP] = stepCount;

        //睡眠
        String sSysTime = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        // Sleep counts type 12 records in a window that ends at 17:59:59 today and starts one
        // calendar day earlier.
        Date dt1 = sdf2.parse(sSysTime + " 17:59:59", new ParsePosition(0));
        String max = sdf2.format(dt1);
        Calendar ca = Calendar.getInstance();
        ca.setTime(dt1);
        ca.add(Calendar.DATE, -1);
        String min = sdf2.format(ca.getTime());

        HashMap<String, SportHistoryItem> hSleepHistory = IBraceletplusSQLiteHelper.getSportHistory(null,
                "sport_history", uid, macid, 12, min, max).getAlHistoryItem();
        // The number of records found is passed to DateUtil.getHM to make the card text.
        saCardData[MODE_SLEEP] = DateUtil.getHM(hSleepHistory.size());

        //体重
        ArrayList<Bar> alWeight = IBraceletplusSQLiteHelper.getWeightDataHistoryInfos(null, 20, uid);
        float currentWeight = 60f;
        // Without any history, the profile weight is used, with a decimal comma turned into a
        // point so a value like 72,5 parses; an unparsable value leaves 60. That weight is then
        // saved as a history record, so later reads find one.
        if (alWeight.size() == 0) {
            String value = IBraceletplusSQLiteHelper.getRunningData(null, "Weight", "60").replace(",", ".");
            try {
                currentWeight = Float.valueOf(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
            IBraceletplusSQLiteHelper.insertHealthDataHistoryInfoByUserWeight(null,
                    currentWeight, 0, System.currentTimeMillis(), 20, uid);
        } else {
            currentWeight = alWeight.get(0).getValue();
        }
        // The unit also changes the weight entry of iaCardUnit, so putCard shows lb next to the
        // converted number.
        if (unit.equals("0")) {
            saCardData[MODE_WEIGHT] = currentWeight + "";
            iaCardUnit[MODE_WEIGHT] = R.string.weight_unit_kg;
        } else {
            saCardData[MODE_WEIGHT] = (currentWeight * CommonAttributes.KG2LB) + "";
            iaCardUnit[MODE_WEIGHT] = R.string.weight_unit_lb;
        }

        //今日运动
        String sDay = sdf1.format(new Date());
        Date day = sdf1.parse(sDay, new ParsePosition(0));
        Date nextday = new Date(day.getTime() + 24 * 60 * 60 * 1000);
        String sNextday = sdf1.format(nextday);

        float fCalorie = 0;
        HashMap<String, SportHistoryItem> alSportHistory = IBraceletplusSQLiteHelper.getSportHistory(null, "sport_history",
                uid, macid, 1, 2, 10, 16, 17, sDay, sNextday).getAlHistoryItem();
        for (String key : alSportHistory.keySet()) {
            SportHistoryItem shi = alSportHistory.get(key);
            fCalorie += BleFragmentActivity.calcSportCalorie(shi.getStep(), shi.getType());
        }
        saCardData[MODE_SPORT] = fCalorie + "";

        //心率
        heartMaxMinItem hmmi = IBraceletplusSQLiteHelper.getHealthDataHistoryInfosByDay(null,
                1, uid, macid,
                mainShowDate + " 00:00:00", mainShowDate + " 23:59:59");
        // A zero average means no heart data today, and the card shows --.
        saCardData[MODE_HEART] = hmmi.average > 0 ? hmmi.average + "" : "--";

        //血压
        ArrayList<HealthDataHistoryInfoItem> alHHI = IBraceletplusSQLiteHelper.getHealthDataHistoryInfosRecent(null,
                4, uid, macid,
                mainShowDate + " 00:00:00", mainShowDate + " 23:59:59");
        // The last element of the recent blood list is used, and both values must be positive, or
        // --/-- is shown. Values are cut to whole numbers, so 120.6 shows as 120.
        if (alHHI.size() > 0) {
            HealthDataHistoryInfoItem healthdata = alHHI.get(alHHI.size() - 1);
            if (healthdata.value > 0 && healthdata.shrinkvalue > 0) {
                saCardData[MODE_BLOOD] = ((int)healthdata.value) + "/" + ((int)healthdata.shrinkvalue);
            } else {
                saCardData[MODE_BLOOD] = "--/--";
            }
        } else {
            saCardData[MODE_BLOOD] = "--/--";
        }
    }

    /**
     * Top-panel layout for steps: reads the cached live count, derives calories and distance
     * through the BleFragmentActivity helpers, and divides both by 1000 for display. Example: 3000
     * steps with a goal of 4000 sets the progress to 75.
     */
    private void setStepData() {
        tvSub.setText(R.string.step);
        tvTitle21.setText(R.string.moresport_history_the_day_cal);
        tvUnit21.setText(R.string.calorie_unit);
        tvTitle22.setText(R.string.distance);
        tvUnit22.setText(R.string.distance_unit_km);

        int iCount = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(null, "temp_running_data_step", String.valueOf(0)));
        if (macid.isEmpty()) {
            iCount = 0;
        }

        int iRunDistence = BleFragmentActivity.calcDistance(iCount);
        int iRunKcal = BleFragmentActivity.calcCalorie2(iCount);

        tvValue.setText(iCount + "");
        tvGoalValue.setText(stepGoal + "");
        if (stepGoal > 0) {
            wpbStep.setProgress(iCount * 100f / stepGoal);
        }

        tvValue21.setText(decimalFormat.format(iRunKcal / 1000f));
        tvValue22.setText(decimalFormat.format(iRunDistence / 1000f));
        // For a non-zero unit setting, the kilometre text set just above is replaced by the mile
        // value and label.
        if (!unit.equals("0")) {
            tvValue22.setText(decimalFormat.format(iRunDistence * CommonAttributes.KM2MILE / 1000f));
            tvUnit22.setText(R.string.distance_unit_mile);
        }
    }

    /**
     * Splits the same 17:59:59-to-17:59:59 window as setAllData by the activity value of each
     * record. Above 30 counts as awake, 11 to 30 as light, and 10 or below as deep. Example:
     * records of 5, 20 and 40 give one deep, one light and one awake out of a total of 3, and each
     * count is passed to DateUtil.getHM.
     */
    private void setSleepData() {
        tvSub.setText(R.string.daily_sleep);
        tvTitle11.setText(R.string.sleep_deep);
        tvTitle12.setText(R.string.sleep_light);
        tvTitle13.setText(R.string.sleep_awake);

        int iTotal = 0;
        int iDeep = 0;
        int iStrength = 0;
        int iLight = 0;

        String sSysTime = mainShowDate;
        Date dt1 = sdf2.parse(sSysTime + " 17:59:59", new ParsePosition(0));
        String max = sdf2.format(dt1);
        Calendar ca = Calendar.getInstance();
        ca.setTime(dt1);
        ca.add(Calendar.DATE, -1);
        String min = sdf2.format(ca.getTime());

        HashMap<String, SportHistoryItem> hSleepHistory = IBraceletplusSQLiteHelper.getSportHistory(null,
                "sport_history", uid, macid, 12, min, max).getAlHistoryItem();

        // 按活动量区分清醒、浅睡、深睡
        for (String key : hSleepHistory.keySet()) {
            iTotal++;
            int sportValue = hSleepHistory.get(key).getStep();
            if (sportValue > 30) {
                iStrength++;
            } else if(sportValue > 10) {
                iLight++;
            } else {
                iDeep++;
            }
        }

        tvValue.setText(DateUtil.getHM(iTotal));
        tvValue11.setText(DateUtil.getHM(iDeep));
        tvValue12.setText(DateUtil.getHM(iLight));
        tvValue13.setText(DateUtil.getHM(iStrength));
    }

    private void setWeightData() {
        // Draws the weight panel only when weight is at queue position 0, comparing the newest
        // record with the one before it.
        if (!queue.substring(0, 1).equals(String.valueOf(MODE_WEIGHT))) {
            return;
        }

        tvTitle21.setText(R.string.weight_compare_last);
        tvTitle22.setText(R.string.weight_state);

        // 体重明细, 第一条
        ArrayList<Bar> alWeight = IBraceletplusSQLiteHelper.getWeightDataHistoryInfos(null, 20, uid);
        float currentWeight, lastWeight, weightspace;
        currentWeight = alWeight.get(0).getValue();
        // With a single record the change is 0 and the down arrow shows; only a gain shows the up
        // arrow.
        lastWeight = alWeight.size() > 1 ? alWeight.get(1).getValue() : currentWeight;
        weightspace = currentWeight - lastWeight;
        ivLast.setImageResource(weightspace > 0 ? R.mipmap.ico_in_add_arr : R.mipmap.ico_in_sub_arr);

        // 按单位显示
        if (unit.equals("0")) {
            tvValue.setText(decimalFormat.format(currentWeight));
            tvUnit.setText(R.string.weight_unit_kg);
            tvValue21.setText(decimalFormat.format(Math.abs(weightspace)));
            tvUnit21.setText(R.string.weight_unit_kg);
        } else {
            tvValue.setText(decimalFormat.format(currentWeight * CommonAttributes.KG2LB));
            tvUnit.setText(R.string.weight_unit_lb);
            tvValue21.setText(decimalFormat.format(Math.abs(weightspace * CommonAttributes.KG2LB)));
            tvUnit21.setText(R.string.weight_unit_lb);
        }

        // 身体指数
        double fShenfenzhishu = currentWeight / (height / 100f * (height / 100f));

        // The index is weight divided by the square of height in metres. With 65 kg and 170 cm
        // this gives 65 / 2.89 ≈ 22.5, which falls in the second band (above 18.4, up to 23.9).
        if (fShenfenzhishu <= 18.4) {
            tvValue22.setText(R.string.weight_lv1);
        } else if (fShenfenzhishu <= 23.9) {
            tvValue22.setText(R.string.weight_lv2);
        } else if (fShenfenzhishu <= 27.9) {
            tvValue22.setText(R.string.weight_lv3);
        } else {
            tvValue22.setText(R.string.weight_lv4);
        }

        // The formatted top value, already in the chosen unit, becomes the grid text for weight.
        saCardData[MODE_WEIGHT] = tvValue.getText().toString();
    }

    private void setSportData() {
        // Reads the same records as setAllData. Calories per record come from calcSportCalorie on
        // its step value; four types get their own row under these titles, and tvValue shows the
        // total.
        tvTitle21.setText(R.string.device_sport_mode_running);
        tvTitle22.setText(R.string.device_sport_mode_bicycle);
        tvTitle11.setText(R.string.device_sport_mode_pingpong);
        tvTitle12.setText(R.string.device_sport_mode_badminton);

        tvUnit21.setText(R.string.calorie_unit);
        tvUnit22.setText(R.string.calorie_unit);
        tvUnit11.setText(R.string.calorie_unit);
        tvUnit12.setText(R.string.calorie_unit);

        String sDay = sdf1.format(new Date());
        Date day = sdf1.parse(sDay, new ParsePosition(0));
        Date nextday = new Date(day.getTime() + 24 * 60 * 60 * 1000);
        String sNextday = sdf1.format(nextday);

        float f01 = 0f; // 跑步
        float f02 = 0f; // 骑行
        float f16 = 0f; // 乒乓球
        float f17 = 0f; // 羽毛球
        float fAll = 0f; // every fetched type, swimming (10) too, as setAllData sums them

        HashMap<String, SportHistoryItem> alSportHistory = IBraceletplusSQLiteHelper.getSportHistory(null,
                "sport_history", uid, macid, 1, 2, 10, 16, 17, sDay, sNextday).getAlHistoryItem();
        for (String key : alSportHistory.keySet()) {
            SportHistoryItem shi = alSportHistory.get(key);
            int iType = shi.getType();
            float fCalorie = BleFragmentActivity.calcSportCalorie(shi.getStep(), iType);
            fAll += fCalorie;
            switch (iType) {
                case 1:
                    f01 += fCalorie;
                    break;

                case 2:
                    f02 += fCalorie;
                    break;

                case 16:
                    f16 += fCalorie;
                    break;

                case 17:
                    f17 += fCalorie;
                    break;
            }
        }

        // These values are written as plain float text, without decimalFormat.
        tvValue21.setText(f01 + "");
        tvValue22.setText(f02 + "");
        tvValue11.setText(f16 + "");
        tvValue12.setText(f17 + "");
        tvValue.setText(fAll + "");
    }

    private void setHeartData() {
        // Shows today's average, minimum and maximum for health type 1, with any zero shown as --.
        // The average text is copied into saCardData.
        if (!queue.substring(0, 1).equals(String.valueOf(MODE_HEART))) {
            return;
        }

        tvTitle21.setText(R.string.heart_Alarm_text_min);
        tvTitle22.setText(R.string.heart_Alarm_text);
        tvUnit21.setText(R.string.heart_history_unit);
        tvUnit22.setText(R.string.heart_history_unit);

        //当天心率统计
        heartMaxMinItem hmmi = IBraceletplusSQLiteHelper.getHealthDataHistoryInfosByDay(null,
                1, uid, macid,
                mainShowDate + " 00:00:00", mainShowDate + " 23:59:59");
        String sAve = hmmi.average > 0 ? hmmi.average + "" : "--";
        tvValue.setText(sAve);
        tvValue21.setText(hmmi.min > 0 ? hmmi.min + "" : "--");
        tvValue22.setText(hmmi.max > 0 ? hmmi.max + "" : "--");

        saCardData[MODE_HEART] = tvValue.getText().toString();
    }

    private void setBloodData() {
        // The large value is today's heart average. The two lower values are the two readings of
        // the last recent type 4 record, and the card text joins them, for example 120/80 or
        // --/--.
        if (!queue.substring(0, 1).equals(String.valueOf(MODE_BLOOD))) {
            return;
        }

        tvTitle21.setText(R.string.blood_systolic);
        tvTitle22.setText(R.string.blood_diastolic);

        //当天心率平均值
        heartMaxMinItem hmmi = IBraceletplusSQLiteHelper.getHealthDataHistoryInfosByDay(null,
                1, uid, macid,
                mainShowDate + " 00:00:00", mainShowDate + " 23:59:59");

        tvValue.setText(hmmi.average > 0 ? hmmi.average + "" : "--");

        // 最新一条血压数据
        ArrayList<HealthDataHistoryInfoItem> alHHI = IBraceletplusSQLiteHelper.getHealthDataHistoryInfosRecent(null,
                4, uid, macid,
                mainShowDate + " 00:00:00", mainShowDate + " 23:59:59");
        if (alHHI.size() > 0) {
            HealthDataHistoryInfoItem healthdata = alHHI.get(alHHI.size() - 1);

            tvValue21.setText(healthdata.value > 0 ? ((int)healthdata.value) + "" : "--");
            tvValue22.setText(healthdata.shrinkvalue > 0 ? ((int)healthdata.shrinkvalue) + "" : "--");
        } else {
            tvValue21.setText("--");
            tvValue22.setText("--");
        }

        saCardData[MODE_BLOOD] = tvValue21.getText().toString() + "/" + tvValue22.getText().toString();
    }

    private void setHealthData() {
        // The health mode shows fixed text only: the weekly title as the value and - in both lower
        // slots.
        tvTitle21.setText(R.string.health_sport);
        tvTitle22.setText(R.string.health_sleep);

        tvValue.setText(R.string.health_weekly);
        tvValue21.setText("-");
        tvValue22.setText("-");
    }

    /**
     * 根据 queue 对应值, 切换数据
     *
     * @param iMode
     */
    private void switchData(int iMode) {
        // Background, status bar colour, title, unit and subtitle come from the per-mode arrays,
        // so iMode must be between 0 and 6.
        llData.setBackground(getResources().getDrawable(iaCardBack[iMode]));
        StatusBarUtil.setColor(getActivity(), Color.parseColor(iaCardBg[iMode]));
        tvTitle.setText(getString(iaCardTitle[iMode]));
        tvUnit.setText(getString(iaCardUnit[iMode]));
        tvSub.setText(getString(iaCardSub[iMode]));

        // Each optional view is made visible first, and then each mode hides what it does not use.
        // Without this reset, views hidden by the previous mode would stay hidden.
        tvUnit.setVisibility(View.VISIBLE);
        wpbStep.setVisibility(View.GONE);
        tvTest.setVisibility(View.VISIBLE);
        tvGoalTitle.setVisibility(View.VISIBLE);
        tvGoalValue.setVisibility(View.VISIBLE);

        llValue1.setVisibility(View.VISIBLE);
        tvUnit11.setVisibility(View.VISIBLE);
        tvUnit12.setVisibility(View.VISIBLE);
        rlValue13.setVisibility(View.VISIBLE);
        tvUnit13.setVisibility(View.VISIBLE);
        tvUnit22.setVisibility(View.VISIBLE);
        llValue2.setVisibility(View.VISIBLE);
        ivLast.setVisibility(View.VISIBLE);

        // GONE frees the space and INVISIBLE keeps it; sleep and weight keep the space of the goal
        // row, while the other modes without a goal collapse it.
        switch (iMode) {
            case MODE_STEP:
                tvTest.setVisibility(View.GONE);
                llValue1.setVisibility(View.GONE);
                ivLast.setVisibility(View.GONE);
                wpbStep.setVisibility(View.VISIBLE);

                setStepData();
                break;

            case MODE_SLEEP:
                tvUnit.setVisibility(View.GONE);
                tvTest.setVisibility(View.GONE);
                tvGoalTitle.setVisibility(View.INVISIBLE);
                tvGoalValue.setVisibility(View.INVISIBLE);

                llValue2.setVisibility(View.GONE);
                tvUnit11.setVisibility(View.GONE);
                tvUnit12.setVisibility(View.GONE);
                tvUnit13.setVisibility(View.GONE);

                setSleepData();
                break;

            case MODE_WEIGHT:
                tvTest.setVisibility(View.GONE);
                tvGoalTitle.setVisibility(View.INVISIBLE);
                tvGoalValue.setVisibility(View.INVISIBLE);
                llValue1.setVisibility(View.GONE);
                tvUnit22.setVisibility(View.GONE);

                setWeightData();
                break;

            case MODE_SPORT:
                tvTest.setVisibility(View.GONE);
                tvGoalTitle.setVisibility(View.GONE);
                tvGoalValue.setVisibility(View.GONE);
                rlValue13.setVisibility(View.GONE);
                ivLast.setVisibility(View.GONE);

                setSportData();
                break;

            case MODE_HEART:
                tvGoalTitle.setVisibility(View.GONE);
                tvGoalValue.setVisibility(View.GONE);

                llValue1.setVisibility(View.GONE);
                ivLast.setVisibility(View.GONE);

                setHeartData();
                break;

            case MODE_BLOOD:
                tvGoalTitle.setVisibility(View.GONE);
                tvGoalValue.setVisibility(View.GONE);
                llValue1.setVisibility(View.GONE);
                ivLast.setVisibility(View.GONE);

                tvUnit21.setVisibility(View.GONE);
                tvUnit22.setVisibility(View.GONE);
                setBloodData();
                break;

            case MODE_HEALTH:
                tvTest.setVisibility(View.GONE);
                tvGoalTitle.setVisibility(View.GONE);
                tvGoalValue.setVisibility(View.GONE);

                llValue1.setVisibility(View.GONE);
                ivLast.setVisibility(View.GONE);

                tvUnit21.setVisibility(View.GONE);
                tvUnit22.setVisibility(View.GONE);
                setHealthData();
                break;

            default:
                break;
        }
    }

    private void initLayout() {
        // 刷新回调
        srlSync.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            // Pull to refresh starts syncData and clears the spinner after 3 seconds, whether or
            // not a sync screen opened.
            @Override
            public void onRefresh() {
                // 设置最长刷新时间
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        srlSync.setRefreshing(false);
                    }
                }, 3000);
                syncData();
            }
        });

        gvCard.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                // Drag listeners are attached only once the grid holds one child per card. Each
                // listener swaps the dragged card into its cell when the drag enters it and moves
                // dragPosition there; cell i is queue index i + 1.
                if (gvCard.getChildCount() == alCard.size()) {
                    for (int i = 0; i < gvCard.getChildCount(); i ++) {
                        final int index = i;
                        gvCard.getChildAt(i).setOnDragListener(new View.OnDragListener() {
                            @Override
                            public boolean onDrag(View v, DragEvent event) {
                                switch (event.getAction()) {
                                    case DragEvent.ACTION_DRAG_ENTERED: // 进入子视图
                                        changePosition(dragPosition, index + 1);
                                        dragPosition = index + 1;
                                        break;
                                }

                                // Returning true for every event keeps the cell receiving the
                                // later drag events.
                                return true;
                            }
                        });
                    }
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });

        gvCard.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The mode is read from the card map rather than from the position, because swaps
                // change which mode a cell holds.
                int iMode = (Integer) alCard.get(position).get("mode");
                clickMode(iMode);
            }
        });

        gvCard.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The drag carries an empty clip and no local state, so the dragged card is
                // tracked by dragPosition instead. The source cell is hidden, the grid faded and
                // the hint shown until ACTION_DRAG_ENDED.
                view.startDrag(ClipData.newPlainText("", ""), new View.DragShadowBuilder(view), null, 0);
                view.setVisibility(View.INVISIBLE);
                tvDragHint.setVisibility(View.VISIBLE);
                gvCard.setAlpha(0.5f);

                dragPosition = position + 1;
                return true;
            }
        });

        // 卡片区域拖动监听
        llData.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                switch (event.getAction()) {
                    case DragEvent.ACTION_DRAG_STARTED: // 拖动开始
                        break;

                    case DragEvent.ACTION_DRAG_ENTERED: // 进入父视图
                        // The first entry into the top panel swaps the dragged card with the top
                        // mode. changePosition leaves the source cell visible, so it is hidden
                        // again here.
                        if (!bEnter) {
                            changePosition(dragPosition, 0);
                            gvCard.getChildAt(dragPosition - 1).setVisibility(View.INVISIBLE);
                        }
                        bEnter = true;
                        break;

                    case DragEvent.ACTION_DRAG_EXITED:
                        break;

                    case DragEvent.ACTION_DRAG_LOCATION:
                        break;

                    case DragEvent.ACTION_DROP:
                        break;

                    case DragEvent.ACTION_DRAG_ENDED: // 结束拖动
                        // The end event restores the hidden cell, the grid alpha and the hint,
                        // then saves queue; the order made by the swaps is kept whether or not a
                        // drop happened.
                        gvCard.getChildAt(dragPosition - 1).setVisibility(View.VISIBLE);
                        tvDragHint.setVisibility(View.GONE);
                        gvCard.setAlpha(1.0f);

                        bEnter = false;

                        IBraceletplusSQLiteHelper.addRunningData(null, "MAIN_CARD_QUEUE", queue);
                        break;

                    default:
                        break;
                }

                return true;
            }
        });
    }

    private void syncData() {
        // Sync runs only when the Gear_Auth_Flag setting is 0; otherwise an error toast is shown.
        // With a connected band and the fragment in the foreground, it opens SyncDataActivity with
        // request code 6, so onActivityResult reloads every card afterwards. It also asks
        // MainActivity to start a manual history sync.
        MainActivity a = (MainActivity) getActivity();

        int gear = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
                BleFragmentActivity.iBraceletplusHelper, "Gear_Auth_Flag", String.valueOf(0)));
        if (gear == 0) {
            if (MainActivity.isBleStateConnected() && isOnshow) {
                Intent view = new Intent(a, SyncDataActivity.class);
                // REORDER_TO_FRONT brings a sync screen already in the task to the front instead
                // of starting a second one.
                view.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivityForResult(view, 6);

                a.syncHistoryDataManual(true);
            }
        } else {
            Toast.makeText(getActivity(), R.string.app_auth_error_499, Toast.LENGTH_LONG).show();
        }
    }

    private void putCard(HashMap<String, Object> item, int iMode) {
        // Fills one grid card map from the per-mode arrays and saCardData. The keys match the
        // adapter's from list, and mode is kept for clicks. It reads saCardData as it stands, so
        // callers refresh that array first when values may be old.
        item.put("tvTitle", getString(iaCardTitle[iMode]));
        item.put("ivIcon", iaCardIcon[iMode]);
        item.put("tvUnit", getString(iaCardUnit[iMode]));
        item.put("tvData", saCardData[iMode]);
        item.put("mode", iMode);
    }

    /**
     * 改变卡片位置
     */
    private void changePosition(int from, int to) {
        // from and to are queue indices, with from at least 1, and both modes are read from queue
        // before ConvertUtil.exchange runs. Example with queue 0123456, from 3 and to 0: grid cell
        // 2 now shows mode 0 and the top panel switches to mode 3.
        int iModeTo = Integer.parseInt(String.valueOf(queue.charAt(to)));
        putCard(alCard.get(from - 1), iModeTo);
        gvCard.getChildAt(from - 1).setVisibility(View.VISIBLE);

        int iModeFrom = Integer.parseInt(String.valueOf(queue.charAt(from)));
        // A grid target takes the dragged mode and is hidden, since it stands for the card being
        // dragged; a target of 0 redraws the top panel instead.
        if (to > 0) {
            putCard(alCard.get(to - 1), iModeFrom);
            gvCard.getChildAt(to - 1).setVisibility(View.INVISIBLE);
        } else {
            switchData(iModeFrom);
        }

        // notifyDataSetChanged follows so the grid rebinds the changed card maps.
        queue = ConvertUtil.exchange(queue, from, to);
        simpleAdapter.notifyDataSetChanged();
    }
}
