/*
 * Shows every sport session recorded on one day, with the day taken from the "sport_day" intent
 * extra. getlistdata loads the sessions for the stored user id and band address and hands them to
 * the inner adapter. The adapter draws one row per session, choosing the icon, text and visible
 * fields by sport mode. It reads the distance unit, body weight and number formats from the
 * enclosing activity, so onCreate must set those fields before rows are drawn. Tapping a row opens
 * a history screen chosen by the same sport mode.
 */
package com.lanratra.ibraceletplus.smartwristband2.newui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband2.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband2.CommonAttributes;
import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband2.bean.MoreSportItem;
import com.lanratra.ibraceletplus.smartwristband2.theme.premier.RunningHistoryActivity;
import com.lanratra.ibraceletplus.smartwristband2.util.DateUtil;
import com.lanratra.ibraceletplus.smartwristband2.util.ScreenShot;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * The fields below are filled in onCreate and getlistdata, then read by the non-static inner
 * adapter when it builds each row.
 */
public class MoreSportHistorTheDayActivity extends BleFragmentActivity{
    private TextView history_title;
    private ListView root_listview;
    private String theday;
    private ArrayList<MoreSportItem> arrayList;
    private MoreSportItemAdapter moreSportItemAdapter;
    /**
     * Body weight from the stored "Weight" running data, parsed with Float.valueOf; it scales the
     * distance part of the calorie estimate in getView.
     */
    private Float weight;
    //距离单位  0：km；1：mile 默认km
    private int distanceUnit;
    /**
     * Whole-number format with grouping, e.g. 1234.6 calories is shown as "1,235".
     */
    private DecimalFormat countFmt;
    /**
     * Two-decimal format with grouping, used for distances already converted from metres, e.g.
     * 5.432 becomes "5.43".
     */
    private DecimalFormat distanceFmt;
    /**
     * Unit suffix appended to distances; it stays empty when distanceUnit is neither 0 nor 1.
     */
    String distanceUnitString="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.moresporthistorytheday);
        findViewById(R.id.share_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScreenShot.share(MoreSportHistorTheDayActivity.this,"");
            }
        });
        countFmt = new DecimalFormat(",##0");
        bStopService=false;
        distanceFmt = new DecimalFormat(",##0.00");
        // The stored DistanceUnit text is parsed as an int, so text that is not a number throws
        // NumberFormatException here.
        distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));
        // Only 0 and 1 pick a suffix; any other value falls through and leaves distanceUnitString
        // as it was.
        switch (distanceUnit) {
            case 0://km
                distanceUnitString=getResources().getString(R.string.distance_unit_km);
                break;
            case 1://mile
                distanceUnitString=getResources().getString(R.string.distance_unit_mile);
                break;
        }

        findViewById(R.id.llMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        history_title=(TextView) findViewById(R.id.history_title);
        root_listview=(ListView)findViewById(R.id.root_listview);
        // The day string serves as the screen title, the date filter for the query in getlistdata
        // and the "running_time" extra passed on by row clicks, so all three use the same text.
        theday=getIntent().getExtras().getString("sport_day");
        history_title.setText(theday);
        // Must run after theday and root_listview are assigned, because it reads theday for the
        // query and attaches the adapter to root_listview.
        getlistdata();
        // The adapter reads weight only inside getView, so it is set here after the adapter is
        // attached and before any row is drawn.
        weight = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
                "Weight", "60"));
    }
    /**
     * Loads the day's sessions, binds them to the list view and wires row clicks; arrayList is
     * shared by the adapter and the click handler.
     */
    private void getlistdata() {
        String userId= IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"userid","");
        BleDeviceItem item=IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
        String macId="";
        // Without a stored band address, macId keeps its empty default and the query still runs
        // with it.
        if (item.getBleDeviceAddress()!=null) {
            macId=item.getBleDeviceAddress();
        }
        arrayList= IBraceletplusSQLiteHelper.getRunningHistoryAllByDate(null,macId,userId,theday);
        moreSportItemAdapter=new MoreSportItemAdapter(this,arrayList);
        root_listview.setAdapter(moreSportItemAdapter);
        root_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click handler indexes the activity's arrayList, the same list object passed
                // to the adapter, so a row position maps straight to its session; a sport mode
                // that is not an integer throws NumberFormatException.
                int sportMode=Integer.parseInt(arrayList.get(position).getSportMode());
                Intent intent=new Intent();
                Bundle bundle=new Bundle();
                // Modes 6, 7, 12 and 13, and modes 1 to 4, open the running history with the mode
                // and the day. Modes 8 to 11 and 1024 open the device history with only the mode
                // and no day.
                switch (sportMode){
                    case 6:
                    case 7:
                    case 12:
                    case 13:
                        intent.setClass(MoreSportHistorTheDayActivity.this,RunningHistoryActivity.class);
                        bundle.putInt("running_type", sportMode);
                        bundle.putString("running_time",theday);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        bundle.putInt("running_type", sportMode);
                        bundle.putString("running_time",theday);
                        intent.setClass(MoreSportHistorTheDayActivity.this,RunningHistoryActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        break;
                    case 10:
                    case 11:
                    case 1024:
                    case 9:
                    case 8:
                        intent.setClass(MoreSportHistorTheDayActivity.this,DeviceSportHistoryActivity.class);
                        bundle.putInt("sport_mode", sportMode);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        break;

                }
            }
        });

    }



    /**
     * Inner class, so getView uses the activity's resources, weight, distanceUnit, formats and
     * unit suffix directly.
     */
    public class MoreSportItemAdapter extends BaseAdapter{
        private Context cx;
        private ArrayList<MoreSportItem> arrayList;

        /**
         * Keeps the caller's list reference itself, so the adapter and the activity's click
         * handler see the same items.
         */
        public MoreSportItemAdapter(Context context,ArrayList<MoreSportItem> arrayList) {
            this.cx = context;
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
            // The row id is simply the position; nothing else identifies a session here.
            return position;
        }
        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated only when no recycled view is offered; otherwise the cached
            // ViewHolder is taken from the recycled view's tag.
            View view=null;
            ViewHolder viewHolder=null;
            if (convertView==null) {
                view=LayoutInflater.from(cx).inflate(R.layout.moresport_history_the_day_item, null);
                viewHolder=new ViewHolder();
                viewHolder.sport_mode_image=(ImageView)view.findViewById(R.id.sport_mode_image);
                viewHolder.trajectory_image=(ImageView)view.findViewById(R.id.trajectory_image);
                viewHolder.sport_mode_text=(TextView)view.findViewById(R.id.sport_mode_text);
                viewHolder.total_time_text=(TextView)view.findViewById(R.id.total_time_text);
                viewHolder.total_distance_text=(TextView)view.findViewById(R.id.total_distance_text);
                viewHolder.total_step_text=(TextView)view.findViewById(R.id.total_step_text);
                viewHolder.consumption_cal_text=(TextView)view.findViewById(R.id.consumption_cal_text);
                viewHolder.consumption_title=(TextView)view.findViewById(R.id.consumption_title);
                // The title's text from the layout is kept in its tag, because modes 1 to 4
                // overwrite the title and every later bind restores it from this tag.
                viewHolder.consumption_title.setTag(viewHolder.consumption_title.getText());
                view.setTag(viewHolder);
            }else {
                view=convertView;
                viewHolder=(ViewHolder) view.getTag();
            }
            // Rows are recycled, so every visibility a case changes must be reset here or in each
            // case; the trajectory icon, the time, distance and calorie views and the calorie title
            // are reset before the switch. The step view keeps whatever visibility the previous row
            // left, unless the case sets it.
            viewHolder.trajectory_image.setVisibility(View.INVISIBLE);
            // Time, calories and distance are all computed before the mode switch, even for modes
            // that then hide them.
            MoreSportItem sportItem=arrayList.get(position);
            long totaltime=sportItem.getTotaltime();
            viewHolder.total_time_text.setText(getResources().getString(R.string.moresport_history_the_day_time)
                    +" "+ DateUtil.getTime(Long.valueOf(totaltime)));
            viewHolder.total_time_text.setVisibility(View.VISIBLE);
            //消耗
            double a=(sportItem.getTotaldistance()/1000.0)*weight*CommonAttributes.RUNNINGCALORIEQUOTE;
            double cal=sportItem.getTotalcalories()+a;
            viewHolder.consumption_cal_text.setText(countFmt.format(cal)+getResources().getString(R.string.calorie_unit));
            viewHolder.consumption_cal_text.setVisibility(View.VISIBLE);
            // Puts back the title text saved in the tag, undoing any per-mode title a recycled row
            // may still show.
            viewHolder.consumption_title.setText((CharSequence) viewHolder.consumption_title.getTag());
            viewHolder.total_distance_text.setVisibility(View.VISIBLE);
            int totalstep=sportItem.getTotalstep();
            int totaldistance=sportItem.getTotaldistance();
            String distacestr=null;
            // Distances are stored in metres; for a unit other than 0 or 1, distacestr stays null.
            switch (distanceUnit){
                case 0: //单位公里
                    // Metres to kilometres, e.g. 5432 m gives 5.432, formatted as "5.43".
                    distacestr =distanceFmt.format((double)totaldistance*1.0/1000.0d);
                    break;
                case 1: //单位英里
                    // Kilometres are multiplied by the KM2MILE factor before formatting, so the
                    // same 5432 m becomes 5.432 times that factor.
                    distacestr =distanceFmt.format((double)totaldistance*CommonAttributes.
                            KM2MILE*1.0/1000.0d);
                    break;
            }
            // The mode is parsed again per row; a mode without a case leaves the icon and mode
            // text that the recycled row last showed, while the reset fields above still apply.
            switch (Integer.parseInt(sportItem.getSportMode())){
                case 6:
                    viewHolder.sport_mode_image.setBackground(getResources().getDrawable(R.mipmap.ico_gpsrun_list));
                    viewHolder.sport_mode_text.setText(getResources().getString(R.string.sport_mode_running));
                    // Modes 6, 7, 12 and 13 show the trajectory icon, which was made invisible
                    // before the switch, and hide the step count.
                    viewHolder.trajectory_image.setVisibility(View.VISIBLE);
                    viewHolder.total_step_text.setVisibility(View.GONE);
                    viewHolder.total_distance_text.setText(getResources().getString(R.string.premier_daily_running_distance)
                            + " " +distacestr+ distanceUnitString);
                    break;
                case 7:
                    viewHolder.sport_mode_image.setBackground(getResources().getDrawable(R.mipmap.ico_gpszxc_list));
                    viewHolder.sport_mode_text.setText(getResources().getString(R.string.sport_mode_bicycle));
                    viewHolder.trajectory_image.setVisibility(View.VISIBLE);
                    viewHolder.total_step_text.setVisibility(View.GONE);
                    viewHolder.total_distance_text.setText(getResources().getString(R.string.premier_daily_running_distance)
                            + " " +distacestr+ distanceUnitString);
                    break;
                // Modes 1 to 3 hide distance, steps and the calorie value and reuse the calorie
                // title to show the count: the "number of" text followed by totalstep, e.g. 120
                // gives that text plus "120".
                case 1:
                    viewHolder.sport_mode_image.setBackground(getResources().getDrawable(R.mipmap.ico_otpbj_list_));
                    viewHolder.sport_mode_text.setText(getResources().getString(R.string.sport_mode_jumping_rope));
                    viewHolder.total_distance_text.setVisibility(View.GONE);
                    viewHolder.total_step_text.setVisibility(View.GONE);
                    viewHolder.consumption_cal_text.setVisibility(View.GONE);
                    viewHolder.consumption_title.setText(getResources().getString(R.string.
                            moresport_history_the_day_numberOf)+totalstep);
                    break;
                case 2:
                    viewHolder.sport_mode_image.setBackground(getResources().getDrawable(R.mipmap.ico_otjump_list));
                    viewHolder.sport_mode_text.setText(getResources().getString(R.string.sport_mode_jumping_jack));
                    viewHolder.total_distance_text.setVisibility(View.GONE);
                    viewHolder.total_step_text.setVisibility(View.GONE);
                    viewHolder.consumption_cal_text.setVisibility(View.GONE);
                    viewHolder.consumption_title.setText(getResources().getString(R.string.
                            moresport_history_the_day_numberOf)+totalstep);
                    break;
                case 3:
                    viewHolder.sport_mode_image.setBackground(getResources().getDrawable(R.mipmap.ico_otywqz_list));
                    viewHolder.sport_mode_text.setText(getResources().getString(R.string.sport_mode_sit_up));
                    viewHolder.total_distance_text.setVisibility(View.GONE);
                    viewHolder.total_step_text.setVisibility(View.GONE);
                    viewHolder.consumption_cal_text.setVisibility(View.GONE);
                    viewHolder.consumption_title.setText(getResources().getString(R.string.
                            moresport_history_the_day_numberOf)+totalstep);
                    break;
                // Mode 4 keeps distance visible but reuses the calorie slot for steps: the title
                // becomes the step label and the value shows totalstep in place of calories.
                case 4:
                    viewHolder.sport_mode_image.setBackground(getResources().getDrawable(R.mipmap.ico_otpaobj_nor));
                    viewHolder.sport_mode_text.setText(getResources().getString(R.string.sport_mode_treadmill));
                    viewHolder.total_distance_text.setVisibility(View.VISIBLE);
                    viewHolder.consumption_cal_text.setVisibility(View.VISIBLE);
                    viewHolder.total_step_text.setVisibility(View.GONE);

                    viewHolder.total_distance_text.setText(getResources().getString(R.string.premier_daily_running_distance)
                            + " " +distacestr+ distanceUnitString);
                    viewHolder.consumption_title.setText(getResources().getString(R.string.
                            moresport_history_the_day_step));
                    viewHolder.consumption_cal_text.setText(""+totalstep);
                    break;

                // Mode 5 fills the distance and step text, then hides both views, so only time and
                // calories stay visible.
                case 5:
                    viewHolder.sport_mode_image.setBackground(getResources().getDrawable(R.mipmap.ico_otswim_list));
                    viewHolder.sport_mode_text.setText(getResources().getString(R.string.sport_mode_swimming));
                    viewHolder.total_distance_text.setText(getResources().getString(R.string.premier_daily_running_distance)
                                    + " " +distacestr+ distanceUnitString);
                    viewHolder.total_step_text.setText(getResources().getString(R.string.
                            moresport_history_the_day_step)+totalstep);
                    viewHolder.total_step_text.setVisibility(View.GONE);
                    viewHolder.total_distance_text.setVisibility(View.GONE);
                    break;

                // Mode 8 shows distance joined by ":" without the unit suffix, shows the step
                // count and hides the total time.
                case 8:
                    viewHolder.sport_mode_image.setBackground(getResources().getDrawable(R.mipmap.ico_gpsrun_list));
                    viewHolder.sport_mode_text.setText(getResources().getString(R.string.sport_mode_running));
                    viewHolder.total_distance_text.setText(getResources().getString(R.string.premier_daily_running_distance)
                            + ":" +distacestr);
                    viewHolder.total_step_text.setText(getResources().getString(R.string.
                            moresport_history_the_day_step)+totalstep);
                    // Time visibility was reset to VISIBLE before the switch, so hiding it here
                    // affects only this row.
                    viewHolder.total_time_text.setVisibility(View.GONE);
                    viewHolder.total_step_text.setVisibility(View.VISIBLE);
                    viewHolder.total_distance_text.setVisibility(View.VISIBLE);
                    break;

                // Modes 9, 10, 11 and 1024 show time and calories only, hiding steps and distance.
                case 9:
                    viewHolder.sport_mode_image.setBackground(getResources().getDrawable(R.mipmap.ico_otswim_list));
                    viewHolder.sport_mode_text.setText(getResources().getString(R.string.sport_mode_swimming));
                    viewHolder.total_time_text.setVisibility(View.VISIBLE);
                    viewHolder.total_step_text.setVisibility(View.GONE);
                    viewHolder.total_distance_text.setVisibility(View.GONE);
                    break;

                case 12:
                    viewHolder.sport_mode_image.setBackground(getResources().getDrawable(R.mipmap.ico_gpswalk_list));
                    viewHolder.sport_mode_text.setText(getResources().getString(R.string.sport_mode_hike));
                    viewHolder.trajectory_image.setVisibility(View.VISIBLE);
                    viewHolder.total_step_text.setVisibility(View.GONE);
                    viewHolder.total_distance_text.setText(getResources().getString(R.string.premier_daily_running_distance)
                            + " " +distacestr+ distanceUnitString);
                    break;
                case 13:
                    viewHolder.sport_mode_image.setBackground(getResources().getDrawable(R.mipmap.ico_gpsps_list));
                    viewHolder.sport_mode_text.setText(getResources().getString(R.string.sport_mode_climb));
                    viewHolder.trajectory_image.setVisibility(View.VISIBLE);
                    viewHolder.total_step_text.setVisibility(View.GONE);
                    viewHolder.total_distance_text.setText(getResources().getString(R.string.premier_daily_running_distance)
                            + " " +distacestr+ distanceUnitString);
                    break;

                case 11:
                    viewHolder.sport_mode_image.setBackground(getResources().getDrawable(R.mipmap.ico_otwq_list));
                    viewHolder.sport_mode_text.setText(getResources().getString(R.string.device_sport_mode_badminton));
                    viewHolder.total_time_text.setVisibility(View.VISIBLE);
                    viewHolder.total_step_text.setVisibility(View.GONE);
                    viewHolder.total_distance_text.setVisibility(View.GONE);
                    break;

                case 10:
                    viewHolder.sport_mode_image.setBackground(getResources().getDrawable(R.mipmap.ico_otpp_list));
                    viewHolder.sport_mode_text.setText(getResources().getString(R.string.device_sport_mode_pingpong));
                    viewHolder.total_time_text.setVisibility(View.VISIBLE);
                    viewHolder.total_step_text.setVisibility(View.GONE);
                    viewHolder.total_distance_text.setVisibility(View.GONE);
                    break;

                // Mode 1024 uses the same icon and text as mode 7 but shows no trajectory or
                // distance.
                case 1024:
                    viewHolder.sport_mode_image.setBackground(getResources().getDrawable(R.mipmap.ico_gpszxc_list));
                    viewHolder.sport_mode_text.setText(getResources().getString(R.string.sport_mode_bicycle));
                    viewHolder.total_time_text.setVisibility(View.VISIBLE);
                    viewHolder.total_step_text.setVisibility(View.GONE);
                    viewHolder.total_distance_text.setVisibility(View.GONE);
                    break;
            }
            return view;
        }
        /**
         * Caches each row's child views once at inflation, so recycled rows skip findViewById and
         * getView only rebinds the values.
         */
        public class ViewHolder{
            public ImageView sport_mode_image;
            public ImageView trajectory_image;
            public TextView sport_mode_text;
            public TextView total_time_text;
            public TextView total_distance_text;
            public TextView total_step_text;
            public TextView consumption_cal_text;
            public TextView consumption_title;
        }
    }



}
