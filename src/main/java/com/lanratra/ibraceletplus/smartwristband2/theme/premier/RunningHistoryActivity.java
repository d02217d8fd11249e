/*
 * Lists the stored records of one activity type for one day, newest first, with totals for
 * distance, count and calories above the list. init reads the distance unit, body weight, user id
 * and bound device address from the SQLite helper. It then queries the records between the first
 * and last second of the day named by the intent and sums their distances while filling the list.
 * listHistoryAdapter renders each record's distance, pace, start time and type icon, and stores
 * the record's fields in a ViewHolder on the row. The item click listener reads that holder to
 * open GpsDetailActivity.
 */
package com.lanratra.ibraceletplus.smartwristband2.theme.premier;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import com.lanratra.ibraceletplus.smartwristband2.bean.RunningHistoryKeyInfoItem;
import com.lanratra.ibraceletplus.smartwristband2.bean.RunningHistoryKeyInfos;
import com.lanratra.ibraceletplus.smartwristband2.fragment.GpsDetailActivity;
import com.lanratra.ibraceletplus.smartwristband2.util.DateUtil;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class RunningHistoryActivity extends BleFragmentActivity {

    private listHistoryAdapter nearbyListAdapter;
    /**
     * Built in init in display order, then handed to the adapter as its data.
     */
    private List<RunningHistoryKeyInfoItem> BleDeviceNearbyItemList;
    private RunningHistoryKeyInfos keyInfos;
    /**
     * Two decimals with grouping separators; shared by the totals and by every row.
     */
    DecimalFormat distanceFmt = new DecimalFormat(",##0.00");
    DecimalFormat countFmt = new DecimalFormat(",##0");
    DecimalFormat caloriesFmt = new DecimalFormat(",##0.00");
    /**
     * 0 shows kilometres and 1 shows miles; any other value leaves the distance text unset in both
     * the totals and the rows, and leaves the row pace unset.
     */
    public  int distanceUnit;
    private String uid;
    private String macid;
    /**
     * Sum of each listed record's totaldistance, kept as an int and added to once per record in
     * init.
     */
    private int totalDistance;
    /**
     * Defaults to 60 when nothing is stored; it is used only in the calorie total.
     */
    private Float weight;
    private TextView tvTotalDistance;
    private TextView tvTotalDistanceUnit;
    private TextView tvTotalCount;
    private TextView tvTotalCountUnit;
    private TextView tvTotalCalories;
    private TextView tvTotalCaloriesUnit;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        bStopService = false;
        setContentView(R.layout.activity_running_history);
        init();
    }
    private void init() {
        // Stored settings come back as strings; a non-numeric value throws NumberFormatException
        // here.
        distanceUnit=Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,
                "DistanceUnit",
                "0"));
        weight=Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
                "Weight",
                "60"));
        LinearLayout backLayout = (LinearLayout) findViewById(R.id.llBack);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvTotalDistance=(TextView) findViewById(R.id.tvDistance);
        tvTotalDistanceUnit=(TextView) findViewById(R.id.tvDistanceUnit);
        tvTotalCount=(TextView) findViewById(R.id.tvCount);
        tvTotalCountUnit=(TextView) findViewById(R.id.tvCountUnit);
        tvTotalCalories=(TextView) findViewById(R.id.tvCalories);
        tvTotalCaloriesUnit=(TextView) findViewById(R.id.tvCaloriesUnit);


        ListView lv =
                (ListView) findViewById(R.id.lvHistory);

        uid=IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,
                "userid",
                "");
        // Stays empty when no device address is stored, and is passed to the query as is.
        macid="";
        BleDeviceItem deviceInfo = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
        if (deviceInfo.getBleDeviceAddress()!=null) {
            macid=deviceInfo.getBleDeviceAddress();
        }
        ArrayList<Integer> type = new ArrayList<Integer>();
        // The intent must carry extras: running_type is the single record type queried, and
        // running_time is widened to its " 00:00:00" and " 23:59:59" bounds.
        Bundle bundle = RunningHistoryActivity.this.getIntent().getExtras();
        int running_type=bundle.getInt("running_type");
        String running_time=bundle.getString("running_time");
        type.add(running_type);
        keyInfos =
                IBraceletplusSQLiteHelper.getRunningHistoryKeyinfos2NoMacid(iBraceletplusHelper, type, macid, uid,
                        running_time+" 00:00:00",running_time+" 23:59:59");

        BleDeviceNearbyItemList = new ArrayList<RunningHistoryKeyInfoItem>();
        HashMap<String, RunningHistoryKeyInfoItem> runningInfo=keyInfos.getAllItem();
        runningInfo.entrySet().iterator();
        // The keys are Strings, so Arrays.sort orders them lexicographically; inserting each
        // record at index 0 then reverses that into descending key order.
        Object[] key =  runningInfo.keySet().toArray();
        Arrays.sort(key);
        // Newest entry first
        for(Object keystr:key)
        {
            RunningHistoryKeyInfoItem listitem=runningInfo.get(keystr);
            BleDeviceNearbyItemList.add(0, listitem);
            // The distance text is rewritten on every pass, so it ends with the full sum; with no
            // records it keeps its layout text. For example, in kilometres, records of 3000 and
            // 2500 give 5500, shown as 5.50.
            totalDistance+=listitem.totaldistance;
            switch (distanceUnit)
            {
                case 0:
                    tvTotalDistance.setText(distanceFmt.format(totalDistance*1.0/1000.0));
                    tvTotalDistanceUnit.setText(R.string.running_distance_km);
                    break;
                case 1:
                    tvTotalDistance.setText(distanceFmt.format(totalDistance*CommonAttributes.KM2MILE*1.0/1000.0));
                    tvTotalDistanceUnit.setText(R.string.running_distance_mi);
                    break;
            }
        }

        // The count is the number of records listed; with none it shows 0.
        tvTotalCount.setText(countFmt.format(BleDeviceNearbyItemList.size()));
        double totalCalories=0;
            // The kilometre value is always used here, whatever distanceUnit says; for example, a
            // sum of 5500 with weight 60 gives 5.5 × 60 × RUNNINGCALORIEQUOTE.
            totalCalories=totalDistance/1000.0 * weight * CommonAttributes.RUNNINGCALORIEQUOTE;
        tvTotalCalories.setText(caloriesFmt.format(totalCalories/1.0));
        nearbyListAdapter = new listHistoryAdapter(this, BleDeviceNearbyItemList);
        lv.setAdapter(nearbyListAdapter);

        // Reads the ViewHolder that getView set on the row and forwards its fields, with stoptime
        // taken from addDate. Any failure, such as a missing tag, is logged and the click opens
        // nothing.
        lv.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                try {
                    ViewHolder itemHolder = (ViewHolder) view.getTag();
                    Intent tdIntent = new Intent(RunningHistoryActivity.this, GpsDetailActivity.class);
                    Bundle myBundle = new Bundle();
                    myBundle.putString("running_id",itemHolder.running_id);
                    myBundle.putString("starttime",itemHolder.starttime);
                    myBundle.putString("stoptime",itemHolder.addDate);
                    myBundle.putLong("totaltime",itemHolder.totaltime);
                    myBundle.putLong("totaldistance",itemHolder.totaldistance);
                    myBundle.putLong("pace",itemHolder.pace);
                    tdIntent.putExtras(myBundle);
                    RunningHistoryActivity.this.startActivity(tdIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("BLE service", "ble connect ble device: excption");
                }
            }
        });

    }

    /**
     * Adapter over the record list built in init; each row is formatted from one record using the
     * activity's distanceUnit and format fields.
     */
    class listHistoryAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener {
        private LayoutInflater layoutInflater;
        Context local_context;
        /**
         * A reference to the list passed in, not a copy.
         */
        private List<RunningHistoryKeyInfoItem> itemList = null;
        protected AnimationDrawable adCallBand;
        private int type;
        int count = 0;

        float xDown = 0, yDown = 0, xUp = 0, yUp = 0;

        /**
         * 构造列表适配对象
         */
        public listHistoryAdapter(Context context, List<RunningHistoryKeyInfoItem> lst) {
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            local_context = context;
            itemList = lst;
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        @Override
        public int getCount() {
            // The row count is the list size, so the list passed to the constructor must not be
            // null.
            return itemList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row and a new ViewHolder are created on each call. The holder copies the
            // record's id, times, distance and pace so a click can rebuild the detail request from
            // the row alone.
            RunningHistoryKeyInfoItem listItem = itemList.get(position);

            int LayoutID = R.layout.running_history_listitem_text;

            View itemView = layoutInflater.inflate(LayoutID, null);
            ViewHolder itemHolder = new ViewHolder();
            itemView.setTag(itemHolder);
            itemHolder.tvDistance = (TextView) itemView.findViewById(R.id.tvDistance);
            itemHolder.tvDistanceUnit = (TextView) itemView.findViewById(R.id.tvDistanceUnit);
            itemHolder.tvDate = (TextView) itemView.findViewById(R.id.tvDate);
            itemHolder.tvStartTime = (TextView) itemView.findViewById(R.id.tvStartTime);
            itemHolder.tvTotalTime = (TextView) itemView.findViewById(R.id.tvTotalTime);
            itemHolder.tvPace = (TextView) itemView.findViewById(R.id.tvPace);
            itemHolder.ivType= (ImageView) itemView.findViewById(R.id.ivType);
            ImageView ivDetail = (ImageView) itemView.findViewById(R.id.btDetail);

            itemHolder.running_id=itemList.get(position).running_id;
            itemHolder.totaltime=itemList.get(position).totaltime;
            itemHolder.totaldistance=itemList.get(position).totaldistance;
            itemHolder.starttime=itemList.get(position).starttime;
            itemHolder.pace=itemList.get(position).pace;
            itemHolder.addDate=itemList.get(position).addDate;
            ivDetail.setTag(itemHolder);
            ivDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        v.getTag();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("BLE service", "ble connect ble device: excption");
                    }
                }
            });
            // starttime must match yyyy-MM-dd HH:mm:ss; if parsing fails, the calendar keeps the
            // current time, so the row shows the current day and time of day.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar calendar=Calendar.getInstance();
            try {
                calendar.setTime(sdf.parse(itemList.get(position).starttime));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            String dateStr = new SimpleDateFormat("HH:mm:ss").format(calendar.getTime());
            // Only the day of the month is shown as the date, for example 7 for the seventh.
            itemHolder.tvDate.setText(String.format("%d", calendar.get(Calendar.DAY_OF_MONTH)));
            itemHolder.tvStartTime.setText(dateStr);

                        switch (distanceUnit)
                        {
                            case 0:
                                itemHolder.tvDistance.setText(distanceFmt.format(itemList.get(position).totaldistance*1.0/1000.0));
                                itemHolder.tvDistanceUnit.setText(R.string.distance_unit_km);
                                // A zero distance would make the pace division fail, so a fixed
                                // zero pace is shown instead.
                                if(itemList.get(position).totaldistance==0)
                                {
                                    itemHolder.tvPace.setText("00'00\"");
                                }
                                else
                                {
                                    // totaltime*1000/totaldistance is long division, so the
                                    // fraction is dropped before widening to double; the result is
                                    // split as seconds. For example, totaltime 1500 and distance
                                    // 5000 give 300, shown as 05'00".
                                    double pace=itemList.get(position).totaltime*1000/
                                            (itemList.get(position).totaldistance);
                                    // At 3600 or more, hours are shown too: 4000 becomes 01H
                                    // 06'40".
                                    if(pace<3600) {
                                        itemHolder.tvPace.setText(
                                                String.format("%1$02d\'%2$02d\""
                                                        , (int) (pace / 60), (int) (pace % 60)));
                                    }
                                    else
                                    {
                                        itemHolder.tvPace.setText(
                                                String.format("%1$02dH %2$02d\'%3$02d\""
                                                        , (int) (pace / 3600), (int) (pace % 3600 / 60), (int) (pace % 60)));
                                    }
                                }
                                break;
                            case 1:
                                itemHolder.tvDistance.setText(distanceFmt.format(itemList.get(position).totaldistance
                                        *CommonAttributes.KM2MILE*1.0/1000.0));
                                itemHolder.tvDistanceUnit.setText(R.string.distance_unit_mile);
                                if(itemList.get(position).totaldistance==0)
                                {
                                    itemHolder.tvPace.setText("00\'00\"");
                                }
                                else
                                {
                                    // Same as the kilometre pace, but with the distance multiplied
                                    // by KM2MILE first, matching how the row's distance is
                                    // converted; the zero check and the hour split work the same
                                    // way.
                                    double pace=itemList.get(position).totaltime*1000/
                                            (itemList.get(position).totaldistance*CommonAttributes.KM2MILE);
                                    if(pace<3600) {
                                        itemHolder.tvPace.setText(
                                                String.format("%1$02d\'%2$02d\""
                                                        , (int) (pace / 60), (int) (pace % 60)));
                                    }
                                    else
                                    {
                                        itemHolder.tvPace.setText(
                                                String.format("%1$02dH %2$02d\'%3$02d\""
                                                        , (int) (pace / 3600), (int) (pace % 3600 / 60), (int) (pace % 60)));
                                    }

                                }
                                break;
                        }
            itemHolder.tvTotalTime.setText(DateUtil.getTime(itemList.get(position).totaltime));

                        // Each of the four listed type codes picks its own list icon; any other
                        // type keeps the image from the row layout.
                        switch (itemList.get(position).type)
                        {
                            case 6:
                                itemHolder.ivType.setImageResource(R.mipmap.ico_gpsrun_list);
                                break;
                            case 12:
                                itemHolder.ivType.setImageResource(R.mipmap.ico_gpswalk_list);
                                break;
                            case 7:
                                itemHolder.ivType.setImageResource(R.mipmap.ico_gpszxc_list);
                                break;
                            case 13:
                                itemHolder.ivType.setImageResource(R.mipmap.ico_gpsps_list);
                                break;
                            default:
                                break;
                        }

            return itemView;
        }

    }
    /**
     * Row state kept in the row's tag: the views to fill, plus the record's id, start and add
     * times, total time, distance and pace, so a click can read them without going back to the
     * list.
     */
    private class ViewHolder {
        TextView tvDistance;
        TextView tvDistanceUnit;
        ImageView ivType;
        TextView tvDate;
        TextView tvStartTime;
        TextView tvTotalTime;
        TextView tvPace;
        String running_id;
        String starttime;
        String addDate;
        long totaltime;
        long totaldistance;
        long pace;
    }
}
