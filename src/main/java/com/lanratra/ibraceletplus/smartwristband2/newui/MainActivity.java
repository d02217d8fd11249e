package com.lanratra.ibraceletplus.smartwristband2.newui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.lanratra.ibraceletplus.smartwristband2.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband2.BluetoothLeService;
import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.KeepAliveService;
import com.lanratra.ibraceletplus.smartwristband2.OtaSollavelActivity;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.fragment.GpsFragment;
import com.lanratra.ibraceletplus.smartwristband2.fragment.GpsSelectActivity;
import com.lanratra.ibraceletplus.smartwristband2.fragment.PersonFragment;
import com.lanratra.ibraceletplus.smartwristband2.fragment.SportFragment;
import com.lanratra.ibraceletplus.smartwristband2.fragment.SportMomentsFragment;
import com.lanratra.ibraceletplus.smartwristband2.main.CardFragment;
import com.lanratra.ibraceletplus.smartwristband2.main.MainFragment;
import com.lanratra.ibraceletplus.smartwristband2.main.MainHistoryActivity;
import com.lanratra.ibraceletplus.smartwristband2.theme.premier.DupSettingAlarmsInfoActivity;
import com.lanratra.ibraceletplus.smartwristband2.theme.premier.DupSettingScreenShowTimeActivity;
import com.lanratra.ibraceletplus.smartwristband2.util.MatchUtil;
import com.lanratra.ibraceletplus.smartwristband2.widget.SlidingPaneLayoutEx;

/**
 * The main screen: six tabs (home, cards, sport, GPS sport, friends, me) hosted with the
 * framework fragment manager and switched by hide/show, a title bar the tabs recolour, and a
 * sliding menu pane that opens the band settings screens. Its onDestroy stops BluetoothLeService
 * (bStopService stays true here).
 */
public class MainActivity extends BleFragmentActivity {

    /** True until the first auto-sync after the app started; MainFragment clears it. */
    public static boolean FirstStartAppByDevice = true;
    /**
     * Static, so every instance and other classes share it. onCreate reloads it from running data
     * and OpenGoogleFit clears it.
     */
    public static boolean google_fit_enable = false;

    /** 0 until MainFragment has shown its notification-listener prompt. */
    public int firstIn = 0;
    /** Set by MainFragment's tabs: 1 step, 5 sleep, 6 heart, 7 blood pressure. */
    public int top_right_type = 1;
    public ProgressDialog progressDialog;

    /**
     * TAB_TAGS, tabIds and the cases of newTabFragment share one index order. Indexes 2 and 3 are
     * the tabs with the blue title bar.
     */
    private static final String[] TAB_TAGS = {"main", "card", "sport", "gps", "moments", "person"};
    private final int[] tabIds = {R.id.main_tab_home, R.id.main_tab_cards, R.id.main_tab_sport,
            R.id.main_tab_gps, R.id.main_tab_moments, R.id.main_tab_me};
    private final Fragment[] tabFragments = new Fragment[TAB_TAGS.length];

    /**
     * menuIds and menuScreens are parallel: the row at index i opens the screen at index i. The
     * loop takes its length from menuIds, so menuScreens must be at least as long.
     */
    private final int[] menuIds = {R.id.menu_connect_device, R.id.menu_wizard, R.id.menu_alarms,
            R.id.menu_screen_time, R.id.menu_aaronli, R.id.menu_notifications, R.id.menu_heart_interval,
            R.id.menu_help_record, R.id.menu_gps_select, R.id.menu_ota};
    private final Class<?>[] menuScreens = {ConnectDeviceNewActivity.class, WizardActivity.class,
            DupSettingAlarmsInfoActivity.class, DupSettingScreenShowTimeActivity.class, AaronLiModeActivity.class,
            AppShowNotificationActivity.class, HeartRateIntervalActivity.class, HelpRecordActivity.class,
            GpsSelectActivity.class, OtaSollavelActivity.class};

    private SlidingPaneLayoutEx slidingPane;
    private View titleBar;
    private TextView tvTitle;
    private TextView tvTopRight;
    /**
     * -1 matches no tab, so the first selectTab(0) is not skipped.
     */
    private int curTab = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_newui_main);

        // The user opened the app again, so the service may reconnect on its own.
        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "P_EXIT_APP", String.valueOf(false));
        google_fit_enable = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
                "Enable_google_fit", String.valueOf(false)));

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        // Started on every onCreate; a service that is already running just gets another start
        // request.
        startService(new Intent(this, KeepAliveService.class));

        slidingPane = (SlidingPaneLayoutEx) findViewById(R.id.main_sliding_pane);
        titleBar = findViewById(R.id.main_title_bar);
        tvTitle = (TextView) findViewById(R.id.main_title_text);
        tvTopRight = (TextView) findViewById(R.id.main_title_right);

        findViewById(R.id.main_title_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (slidingPane.isOpen()) {
                    slidingPane.closePane();
                } else {
                    slidingPane.openPane();
                }
            }
        });

        tvTopRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHistory();
            }
        });

        for (int i = 0; i < menuIds.length; i++) {
            // Copied into a final local so that each row's listener keeps its own screen.
            final Class<?> screen = menuScreens[i];
            findViewById(menuIds[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    slidingPane.closePane();
                    startActivity(new Intent(MainActivity.this, screen));
                }
            });
        }

        FragmentManager fm = getFragmentManager();
        for (int i = 0; i < tabIds.length; i++) {
            // Fragments the system restored keep their tags; reuse them instead of adding twins.
            tabFragments[i] = fm.findFragmentByTag(TAB_TAGS[i]);
            final int index = i;
            findViewById(tabIds[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(index);
                }
            });
        }
        // After a restore curTab is -1 again, so this shows home and hides any other restored tab.
        selectTab(0);
    }

    private Fragment newTabFragment(int index) {
        switch (index) {
            case 0:
                return new MainFragment();
            case 1:
                return new CardFragment();
            case 2:
                return new SportFragment();
            case 3:
                return new GpsFragment();
            case 4:
                return new SportMomentsFragment();
            default:
                // Index 5, and any index past it, gives the me tab.
                return new PersonFragment();
        }
    }

    private void selectTab(int index) {
        // A tap on the tab already shown does nothing.
        if (index == curTab) {
            return;
        }
        curTab = index;

        TextView tab = (TextView) findViewById(tabIds[index]);
        tvTitle.setText(tab.getText());
        // The fragments recolour the bar themselves when they draw; this is the colour until then.
        setTitleBg(index == 2 || index == 3 ? R.color.main_blue_bg : R.color.main_fragment_step_top, index == 0);

        // One transaction shows the chosen tab and hides the rest. A tab's fragment is created on
        // its first visit and is only hidden after that, so it keeps its state between switches.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        for (int i = 0; i < tabFragments.length; i++) {
            findViewById(tabIds[i]).setSelected(i == index);
            ((TextView) findViewById(tabIds[i])).setTextColor(i == index ? 0xFF3F9BE8 : 0xFF888888);
            if (i == index) {
                if (tabFragments[i] == null) {
                    tabFragments[i] = newTabFragment(i);
                    // Added under its tag so that findFragmentByTag in onCreate finds it after the
                    // activity is recreated.
                    transaction.add(R.id.main_content, tabFragments[i], TAB_TAGS[i]);
                } else {
                    transaction.show(tabFragments[i]);
                }
            } else if (tabFragments[i] != null) {
                transaction.hide(tabFragments[i]);
            }
        }
        // commit only schedules the transaction, so a newly added fragment is not attached yet
        // when selectTab returns.
        transaction.commit();
    }

    /**
     * Recolours the title bar; the top-right history button shows only when flag is true (the
     * home tab's step/sleep/heart/blood pages).
     */
    public void setTitleBg(int colorResId, boolean flag) {
        titleBar.setBackgroundColor(getResources().getColor(colorResId));
        tvTopRight.setVisibility(flag ? View.VISIBLE : View.GONE);
    }

    /** Opens the history page of the home tab's current page (top_right_type). */
    private void openHistory() {
        // Home page type maps to history layout: 1 (step) gives 1, 5 (sleep) gives 2, 6 (heart)
        // gives 3 and 7 (blood pressure) gives 6. Any other type opens nothing.
        int layout;
        switch (top_right_type) {
            case 1:
                layout = 1;
                break;
            case 5:
                layout = 2;
                break;
            case 6:
                layout = 3;
                break;
            case 7:
                layout = 6;
                break;
            default:
                return;
        }
        Intent intent = new Intent(this, MainHistoryActivity.class);
        intent.putExtra(MainFragment.MainFragment_MORE_LAYOUT, layout);
        startActivity(intent);
    }

    /** Google Fit is a sign-in service this build does not have: report it and keep it off. */
    public void OpenGoogleFit() {
        google_fit_enable = false;
        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Enable_google_fit", String.valueOf(false));
        Toast.makeText(this, R.string.screens_google_fit_unavailable, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the open menu pane first, and leaves the screen only when the pane is
        // closed.
        if (keyCode == KeyEvent.KEYCODE_BACK && slidingPane.isOpen()) {
            slidingPane.closePane();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** Connected means any state but 0 (disconnected) and 1 (connecting), as SyncDataActivity tests it. */
    public static boolean isBleStateConnected() {
        // A missing state reads as 0, which means disconnected. A stored value that is not a
        // number throws NumberFormatException.
        int state = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "cur_ble_state", String.valueOf(0)));
        return state != 0 && state != 1;
    }

    public static String getdeviceVersion() {
        return MatchUtil.getdeviceVersion();
    }

    /**
     * Asks the band to enter (start 1) or leave (start 0) a sport mode. The service answers with
     * ACTION_NOTIFY_SWITCH_SPORT_MODE_SUCCESS/ERROR, then ACTION_NOTIFY_SPORT_DATA.
     */
    public static void startSport(Context ctx, int sportMode, int start) {
        Intent intent = new Intent(ctx, BluetoothLeService.class);
        Bundle args = new Bundle();
        args.putString("cmd", "switchSportMode");
        args.putInt("sportMode", sportMode);
        // Any value but 1 asks the band to leave the mode; for example, start 2 sends false.
        args.putBoolean("start", start == 1);
        intent.putExtras(args);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startService(intent);
    }

    /**
     * Tells the band the GPS session's state (0 end, 1 running, 2 paused) with its time in
     * seconds and distance in metres.
     */
    public static void startSport(Context ctx, int type, int status, int totalTime, int totalDistance) {
        Intent intent = new Intent(ctx, BluetoothLeService.class);
        Bundle args = new Bundle();
        args.putString("cmd", "gpsSportState");
        // The bundle keys are all lower case ("totaltime", "totaldistance"), unlike the parameter
        // names.
        args.putInt("type", type);
        args.putInt("status", status);
        args.putInt("totaltime", totalTime);
        args.putInt("totaldistance", totalDistance);
        intent.putExtras(args);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startService(intent);
    }
}
