/*
 * Shows a seven-day sport summary, the wristband's connection icon and a paged grid of tiles for
 * other sports. onCreateView runs initView, then initData, then initLayout. initData registers a
 * receiver that swaps the connection icon on each BLE state broadcast, reads the user id and
 * device address, and fills the summary through setDistance, which onResume calls again.
 * initLayout builds ViewPager pages of up to eight tiles. A tile opens SportOtherActivity only
 * when the stored BLE state is connected. The start button and history icon open other activities.
 */
package com.lanratra.ibraceletplus.smartwristband2.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband2.CommonAttributes;
import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.adapter.MyPageAdapter;
import com.lanratra.ibraceletplus.smartwristband2.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband2.bean.RunningHistoryKeyInfoItem;
import com.lanratra.ibraceletplus.smartwristband2.bean.SportAttr;
import com.lanratra.ibraceletplus.smartwristband2.main.MainFragment;
import com.lanratra.ibraceletplus.smartwristband2.main.MainHistoryActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.MainActivity;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class GpsFragment extends Fragment implements View.OnClickListener {

    private String TAG = getClass().getSimpleName();
    private View view;
    private ImageView ivState, ivIndicate;
    private TextView tvDistance, tvTime, tvCount, tvUnit;
    private Button bStart;
    private ImageView ivHistory;
    private ViewPager vpOther;
    /**
     * Any state other than connected, including a missing extra, shows the disconnected icon. It
     * touches ivState, so it must only fire after initView has run.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case "smartwristband2.BLESTATECHANGED_BROADCAST":
                    int bleState = intent.getIntExtra("state", BluetoothProfile.STATE_DISCONNECTED);
                    if (bleState == BluetoothProfile.STATE_CONNECTED) {
                        ivState.setImageResource(R.mipmap.ico_w_connect);
                    } else {
                        ivState.setImageResource(R.mipmap.ico_w_unconnect);
                    }
                    break;
            }
        }
    };
    /**
     * Both stay as empty strings when no user id is stored or the device has no address, and they
     * are passed like that to the history query.
     */
    private String uid = "", macid = "";

    /**
     * Holds one inflated page per group of eight tiles. It is the list handed to the ViewPager
     * adapter.
     */
    private ArrayList<View> alOther = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_gps, container, false);
        // initView has to come first, because initData and setDistance write to ivState and the
        // text views it looks up.
        initView();
        initData();
        initLayout();
        return view;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registerReceiver call in initData on the same activity.
        getActivity().unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputes the summary, so records added while another screen was open show up on
        // return.
        setDistance();
    }

    private void initView() {
        ivState = (ImageView) view.findViewById(R.id.ivState);
        ivHistory = (ImageView) view.findViewById(R.id.ivHistory);
        ivHistory.setOnClickListener(this);
        tvDistance = (TextView) view.findViewById(R.id.tvDistance);
        tvTime = (TextView) view.findViewById(R.id.tvTime);
        tvCount = (TextView) view.findViewById(R.id.tvCount);
        bStart = (Button) view.findViewById(R.id.bStart);
        bStart.setOnClickListener(this);
        vpOther = (ViewPager) view.findViewById(R.id.vpOther);
        ivIndicate = (ImageView) view.findViewById(R.id.ivIndicate);
        tvUnit = (TextView) view.findViewById(R.id.tvUnit);
    }

    /**
     * Sets the icon from the stored BLE state at creation time. Later changes arrive only through
     * the registered receiver.
     */
    private void initData() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("smartwristband2.BLESTATECHANGED_BROADCAST");
        getActivity().registerReceiver(broadcastReceiver, intentFilter);

        uid = IBraceletplusSQLiteHelper.getRunningData(null, "userid", "");
        BleDeviceItem bdi = IBraceletplusSQLiteHelper.getBleDeviceInfo(null);
        if (bdi.getBleDeviceAddress() != null) {
            macid = bdi.getBleDeviceAddress();
        }
        String cur_ble_state = IBraceletplusSQLiteHelper.getRunningData(null, "cur_ble_state", String.valueOf(BluetoothProfile.STATE_DISCONNECTED));
        if (!cur_ble_state.equals(String.valueOf(BluetoothProfile.STATE_CONNECTED))) {
            ivState.setImageResource(R.mipmap.ico_w_unconnect);
        } else {
            ivState.setImageResource(R.mipmap.ico_w_connect);
        }
        setDistance();
    }

    private void setDistance() {
        Calendar c = Calendar.getInstance();
        // Moving back six days and including today gives a seven-day window.
        c.add(Calendar.DATE, -6);
        String start = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());

        // Every stored record for this device and user is fetched. The date window and the type
        // filter are applied in the loop below.
        HashMap<String, RunningHistoryKeyInfoItem> map = IBraceletplusSQLiteHelper.getRunningHistoryKeyinfos(null, -1, macid, uid).getAllItem();
        int totaldistance = 0, totaltime = 0, count = 0;
        for (String key : map.keySet()) {
            RunningHistoryKeyInfoItem item = map.get(key);
            // This is a plain string comparison. It matches date order only because start uses the
            // zero-padded yyyy-MM-dd form, so keys that sort at or after start fall inside the
            // window.
            if (key.compareTo(start) >= 0) {
                // Only records of types 6, 7, 12 and 13 count toward the totals. All other types
                // are skipped.
                if (item.type == 6 || item.type == 7
                        || item.type == 12 || item.type == 13) {
                    count++;
                    totaldistance += item.totaldistance;
                    totaltime += item.totaltime;
                }
            }
        }

        // A stored value of 0, or no stored value, selects kilometres. Any other integer selects
        // miles. The value is parsed with Integer.valueOf.
        int distance_unit_km = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(null, "DistanceUnit",
                String.valueOf(0)));
        DecimalFormat dfmt = new DecimalFormat(",##0.00");
        if (distance_unit_km == 0) {
            // The total is divided by 1000 for display. For example, 12340 gives 12.34, shown with
            // two decimals and grouping commas.
            tvDistance.setText(dfmt.format(totaldistance * 1.0 / 1000.0));
            tvUnit.setText(R.string.distance_unit_km);
        } else {
            tvDistance.setText(dfmt.format(totaldistance * CommonAttributes.KM2MILE * 1.0 / 1000.0));
            tvUnit.setText(R.string.distance_unit_mile);
        }
        // Seconds become hours:minutes:seconds. For example, 3725 gives 3725/3600 = 1, 125/60 = 2
        // and 3725%60 = 5, shown as "01:02:05".
        tvTime.setText(String.format("%02d:%02d:%02d", totaltime / 3600, totaltime % 3600 / 60, totaltime % 60));
        tvCount.setText(String.valueOf(count));
    }

    private void initLayout() {
        ((MainActivity) getActivity()).setTitleBg(R.color.main_blue_bg, false);

        // Clearing first keeps pages from an earlier build from being added twice.
        alOther.clear();
        ViewPager vpMainBottom = (ViewPager) view.findViewById(R.id.vpOther);
        LinearLayout llBottom = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.item_viewpager_gps, null);
        // Icon i goes to page slot i%8. Within that slot, the row is (i%8)/4 and the column is
        // i%4. For example, i=10 gives slot 2, which is row 0, column 2 on the second page.
        for (int i = 0; i < SportAttr.iaOtherIcon.length; i++) {
            int temp = i % 8;
            LinearLayout llTemp = (LinearLayout) llBottom.getChildAt(temp / 4);
            TextView tv = (TextView) llTemp.getChildAt(i % 4);
            Drawable drawable = getResources().getDrawable(SportAttr.iaOtherIcon[i]);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tv.setCompoundDrawables(null, drawable, null, null);
            tv.setText(SportAttr.iaOtherText[i]);
            final int index = i;
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The state is read from storage on each tap rather than cached, so the check
                    // reflects the latest stored value.
                    String cur_ble_state = IBraceletplusSQLiteHelper.getRunningData(null, "cur_ble_state", String.valueOf(BluetoothProfile.STATE_DISCONNECTED));
                    if (!cur_ble_state.equals(String.valueOf(BluetoothProfile.STATE_CONNECTED))) {
                        new AlertDialog.Builder(getActivity())
                                .setMessage(R.string.app_device_disconnected)
                                .setPositiveButton(R.string.action_ok, null)
                                .show();
                        return;
                    }

                    // The tile's position and its mode from SportAttr.iaOtherMode are passed
                    // along.
                    Intent intent = new Intent(getActivity(), SportOtherActivity.class);
                    intent.putExtra("index", index);
                    intent.putExtra("mode", SportAttr.iaOtherMode[index]);
                    startActivity(intent);
                }
            });
            // A page is closed after its eighth tile or after the last icon, then a fresh page is
            // inflated. With ten icons, the pages close at i=7 and i=9. The page inflated after
            // the last icon is never added.
            if (temp == 7 || i == SportAttr.iaOtherIcon.length - 1) {
                alOther.add(llBottom);
                llBottom = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.item_viewpager_gps, null);
            }
        }
        // With eight icons or fewer there is only one page, so the indicator is hidden.
        ivIndicate.setVisibility(SportAttr.iaOtherIcon.length <= 8 ? View.INVISIBLE : View.VISIBLE);
        vpMainBottom.setAdapter(new MyPageAdapter(alOther));
        vpMainBottom.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only positions 0 and 1 change the indicator image. Any later page leaves the
                // image from the last change.
                if (position == 0) {
                    ivIndicate.setImageResource(R.mipmap.page_left);
                } else if (position == 1) {
                    ivIndicate.setImageResource(R.mipmap.page_right);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bStart:
                startActivity(new Intent(getActivity(), GpsCheckActivity.class));
                break;
            case R.id.ivHistory:
                Intent intent = new Intent(getActivity(), MainHistoryActivity.class);
                // The value 4 is passed under MainFragment.MainFragment_MORE_LAYOUT so
                // MainHistoryActivity receives it.
                intent.putExtra(MainFragment.MainFragment_MORE_LAYOUT, 4);
                startActivity(intent);
                break;
        }
    }
}
