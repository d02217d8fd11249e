/*
 * Loads every sport history record for the stored user and device and merges neighbouring records
 * that share the same start-time string. It then lists one row per group. getListData must run
 * before the adapter is built, since it fills arrayListGrouping and the weight that getView uses.
 * Each row shows the start time, the summed time, and calories computed from distance and weight
 * plus the stored calories. Each row also shows an icon for every sport mode in its comma-joined
 * mode string. Tapping a row opens MoreSportHistorTheDayActivity with that row's start time.
 */
package com.lanratra.ibraceletplus.smartwristband2.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband2.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband2.CommonAttributes;
import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband2.bean.MoreSportItem;
import com.lanratra.ibraceletplus.smartwristband2.main.MainHistoryActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.MoreSportHistorTheDayActivity;
import com.lanratra.ibraceletplus.smartwristband2.util.DateUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class HistoryMoreFragment extends Fragment {
    private MainHistoryActivity mainHistoryActivity;
    private ArrayList<MoreSportItem> arrayList;// 所有历史数据
    private ArrayList<MoreSportItem> arrayListGrouping;// 按日期分组后的数据
    private LinearLayout nodata_layout;
    private ListView history_more_listview;
    private DecimalFormat countFmt;
    private MoreSportItemAdapter moreSportItemAdapter;
    private Float weight;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.more_history, container, false);
        mainHistoryActivity = (MainHistoryActivity) getActivity();
        // The list must be built here, before the adapter below is given arrayListGrouping.
        getListData();
        nodata_layout = (LinearLayout) view.findViewById(R.id.nodata_layout);
        history_more_listview = (ListView) view.findViewById(R.id.history_more_listview);
        moreSportItemAdapter = new MoreSportItemAdapter(mainHistoryActivity, arrayListGrouping);
        history_more_listview.setAdapter(moreSportItemAdapter);
        history_more_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Uses the same list the adapter shows, so the position maps straight to the
                // tapped group.
                String sport_day = arrayListGrouping.get(position).getStarttime();
                Intent intent = new Intent(mainHistoryActivity, MoreSportHistorTheDayActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("sport_day", sport_day);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        view.findViewById(R.id.back_sport_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainHistoryActivity.finish();

            }
        });

        // The check runs once at creation, and the list is not reloaded later.
        if (arrayListGrouping.size() == 0) {
            nodata_layout.setVisibility(View.VISIBLE);
            history_more_listview.setVisibility(View.GONE);
        }
        return view;
    }


    private void getListData() {
        countFmt = new DecimalFormat(",##0");
        String uid = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,
                "userid", "");
        // The device address stays as "" when none is stored.
        BleDeviceItem macidAndTypeInfo = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);

        String macid = "";
        if (macidAndTypeInfo.getBleDeviceAddress() != null) {
            macid = macidAndTypeInfo.getBleDeviceAddress();
        }
        arrayList = IBraceletplusSQLiteHelper.getRunningHistoryAllByDate(MainHistoryActivity.iBraceletplusHelper, macid, uid);

        arrayListGrouping = new ArrayList<MoreSportItem>();
        // Only a record's immediate predecessor group is checked, so records with the same start
        // time merge only when they are adjacent. For example, A(mode 6, 1000), A(mode 7, 2000),
        // B(mode 9) become A with "6,7" and 3000, then B with "9".
        for (int i = 0; i < arrayList.size(); i++) {
            if (i == 0) {
                MoreSportItem moreSportItem = arrayList.get(i);
                // The record object itself is added, so the merges below also change the matching
                // entry in arrayList.
                arrayListGrouping.add(moreSportItem);
            }
            else {
                MoreSportItem moreSportItem = arrayList.get(i);
                String daytime = moreSportItem.getStarttime();
                MoreSportItem moreSportItem1 = arrayListGrouping.get(arrayListGrouping.size() - 1);
                if (daytime.equals(moreSportItem1.getStarttime())) {
                    // Modes are joined with commas, so a group's mode string holds one code per
                    // merged record, in record order.
                    moreSportItem1.setSportMode(moreSportItem1.getSportMode() + "," + moreSportItem.getSportMode());
                    moreSportItem1.setTotaldistance(moreSportItem1.getTotaldistance() + moreSportItem.getTotaldistance());
                    moreSportItem1.setTotalcalories(moreSportItem1.getTotalcalories() + moreSportItem.getTotalcalories());
                    moreSportItem1.setTotaltime(moreSportItem1.getTotaltime() + moreSportItem.getTotaltime());
                    arrayListGrouping.set(arrayListGrouping.size() - 1, moreSportItem1);
                }
                else {
                    arrayListGrouping.add(moreSportItem);
                }
            }
        }
        //计算卡路里用的体重
        weight = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(MainHistoryActivity.iBraceletplusHelper, "Weight", "60"));

    }

    /**
     * Backed by the list passed in, which is arrayListGrouping. Item ids are simply positions.
     */
    public class MoreSportItemAdapter extends BaseAdapter {
        private Context cx;
        private ArrayList<MoreSportItem> arrayList;

        public MoreSportItemAdapter(Context cx, ArrayList<MoreSportItem> arrayList) {
            this.cx = cx;
            this.arrayList = arrayList;
        }

        @Override
        public int getCount() {
            return arrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return arrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // A row's child views are looked up once when it is inflated. Recycled rows reuse them
            // through the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(cx).inflate(R.layout.history_more_item, null);
                viewHolder = new ViewHolder();
                viewHolder.addtime_text = (TextView) convertView.findViewById(R.id.addtime_text);
                viewHolder.totaltime_text = (TextView) convertView.findViewById(R.id.totaltime_text);
                viewHolder.totalcal_text = (TextView) convertView.findViewById(R.id.totalcal_text);

                viewHolder.running_iamge = (ImageView) convertView.findViewById(R.id.running_iamge);
                viewHolder.bicycle_iamge = (ImageView) convertView.findViewById(R.id.bicycle_iamge);
                viewHolder.hike_image = (ImageView) convertView.findViewById(R.id.hike_image);
                viewHolder.climb_image = (ImageView) convertView.findViewById(R.id.climb_image);
                viewHolder.walk_iamge = (ImageView) convertView.findViewById(R.id.walk_iamge);
                viewHolder.swimming_iamge = (ImageView) convertView.findViewById(R.id.swimming_iamge);
                viewHolder.pingpong_iamge = (ImageView) convertView.findViewById(R.id.pingpong_iamge);
                viewHolder.badminton_iamge = (ImageView) convertView.findViewById(R.id.badminton_iamge);
                viewHolder.jumping_rope_iamge = (ImageView) convertView.findViewById(R.id.jumping_rope_iamge);
                viewHolder.treadmill_iamge = (ImageView) convertView.findViewById(R.id.treadmill_iamge);
                viewHolder.situp_iamge = (ImageView) convertView.findViewById(R.id.situp_iamge);
                viewHolder.jumping_jack_iamge = (ImageView) convertView.findViewById(R.id.jumping_jack_iamge);

                convertView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // A recycled row may still show icons from its previous position, so every icon is
            // hidden before this row's modes are applied.
            viewHolder.running_iamge.setVisibility(View.GONE);
            viewHolder.bicycle_iamge.setVisibility(View.GONE);
            viewHolder.climb_image.setVisibility(View.GONE);
            viewHolder.hike_image.setVisibility(View.GONE);// 徒步
            viewHolder.walk_iamge.setVisibility(View.GONE);
            viewHolder.swimming_iamge.setVisibility(View.GONE);
            viewHolder.pingpong_iamge.setVisibility(View.GONE);
            viewHolder.badminton_iamge.setVisibility(View.GONE);
            viewHolder.jumping_rope_iamge.setVisibility(View.GONE);
            viewHolder.treadmill_iamge.setVisibility(View.GONE);
            viewHolder.situp_iamge.setVisibility(View.GONE);
            viewHolder.jumping_jack_iamge.setVisibility(View.GONE);
            MoreSportItem moreSportItem = arrayList.get(position);
            viewHolder.addtime_text.setText(moreSportItem.getStarttime());
            // Distance is divided by 1000 and multiplied by weight and
            // CommonAttributes.RUNNINGCALORIEQUOTE, then the stored calories are added. For
            // example, 3000 with weight 60 gives 180 × RUNNINGCALORIEQUOTE plus the stored value.
            // countFmt shows the result as a whole number with grouping.
            double totalcal = moreSportItem.getTotaldistance() / 1000.0 * weight * CommonAttributes.RUNNINGCALORIEQUOTE + moreSportItem.getTotalcalories();
            viewHolder.totalcal_text.setText(countFmt.format(totalcal) + getResources().getString(R.string.calorie_unit));
            long time = moreSportItem.getTotaltime();
            viewHolder.totaltime_text.setText(DateUtil.getTime(Long.valueOf(time)));
            String ai_text = moreSportItem.getSportMode();
            // 定义字符串数组，得到断开后的字符数组
            String[] string_array = ai_text.split(",");
            for (int i = 0; i < string_array.length; i++) {
                if (Integer.parseInt(string_array[i]) == 1) {
                    viewHolder.jumping_rope_iamge.setVisibility(View.VISIBLE);
                } else if (Integer.parseInt(string_array[i]) == 2) {
                    viewHolder.jumping_jack_iamge.setVisibility(View.VISIBLE);
                } else if (Integer.parseInt(string_array[i]) == 3) {
                    viewHolder.situp_iamge.setVisibility(View.VISIBLE);
                } else if (Integer.parseInt(string_array[i]) == 4) {
                    viewHolder.treadmill_iamge.setVisibility(View.VISIBLE);
                } else if (Integer.parseInt(string_array[i]) == 6) {
                    viewHolder.running_iamge.setVisibility(View.VISIBLE);
                } else if (Integer.parseInt(string_array[i]) == 7) {
                    viewHolder.bicycle_iamge.setVisibility(View.VISIBLE);
                } else if (Integer.parseInt(string_array[i]) == 13) {
                    viewHolder.climb_image.setVisibility(View.VISIBLE);
                } else if (Integer.parseInt(string_array[i]) == 12) {
                    viewHolder.hike_image.setVisibility(View.VISIBLE);
                } else if (Integer.parseInt(string_array[i]) == 8) {
                    viewHolder.running_iamge.setVisibility(View.VISIBLE);
                } else if (Integer.parseInt(string_array[i]) == 9) {
                    viewHolder.swimming_iamge.setVisibility(View.VISIBLE);
                } else if (Integer.parseInt(string_array[i]) == 1024) {
                    viewHolder.bicycle_iamge.setVisibility(View.VISIBLE);
                } else if (Integer.parseInt(string_array[i]) == 10) {
                    viewHolder.pingpong_iamge.setVisibility(View.VISIBLE);
                } else if (Integer.parseInt(string_array[i]) == 11) {
                    viewHolder.badminton_iamge.setVisibility(View.VISIBLE);
                }
            }
            return convertView;
        }

        /**
         * Caches a row's child views so getView does not search the view tree on every bind.
         */
        public class ViewHolder {
            public TextView addtime_text;
            public TextView totaltime_text;
            public TextView totalcal_text;

            public ImageView running_iamge;
            public ImageView bicycle_iamge;
            public ImageView hike_image;
            public ImageView climb_image;
            public ImageView walk_iamge;
            public ImageView swimming_iamge;
            public ImageView pingpong_iamge;
            public ImageView badminton_iamge;
            public ImageView jumping_rope_iamge;
            public ImageView treadmill_iamge;
            public ImageView situp_iamge;
            public ImageView jumping_jack_iamge;

        }

    }
}
