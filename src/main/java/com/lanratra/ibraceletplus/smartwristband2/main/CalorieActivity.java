/*
 * Shows today's calories per sport as a list of SportInfo cards, one each for running, cycling,
 * swimming, table tennis and badminton. onCreate binds the list view, and initData reads the user
 * id and paired device address, attaches the adapter to SportInfoList and calls initSport.
 * initSport reads today's sport history on a worker thread and adds each record's calories into 96
 * quarter-hour slots per sport. It then posts a runnable to a main-thread Handler that builds the
 * cards, refreshes the adapter and clears the busy flag. mLoadComplete keeps a second load from
 * starting while one is running.
 */
package com.lanratra.ibraceletplus.smartwristband2.main;

import android.os.Bundle;
import android.os.Handler;
import android.widget.ListView;

import com.lanratra.ibraceletplus.smartwristband2.BaseActivity;
import com.lanratra.ibraceletplus.smartwristband2.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.adapter.ListSportViewAdapter;
import com.lanratra.ibraceletplus.smartwristband2.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband2.bean.SportHistoryItem;
import com.lanratra.ibraceletplus.smartwristband2.bean.SportInfo;
import com.lanratra.ibraceletplus.smartwristband2.util.MatchUtil;
import com.lanratra.ibraceletplus.smartwristband2.util.SysUtils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class CalorieActivity extends BaseActivity {
    private ListView lvCalorie;
    private ListSportViewAdapter sportViewAdapter;
    private ArrayList<SportInfo> SportInfoList;
    /**
     * Both default to empty; macid stays empty when no device address is stored.
     */
    private String uid = "",macid = "";
    /**
     * Created lazily in initSport on the calling thread, which is the main thread when reached
     * from onCreate, so runnables posted to it touch the views on the UI thread.
     */
    private Handler mhandle;
    /**
     * mLoadComplete is the busy flag for initSport; the five per-sport flags decide which cards
     * get built.
     */
    private boolean mLoadComplete = true,runningExist = true,bycicleExist = true,SwimmingExist = true,pingpongExist = true,badmintonExist = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calorie);
        initView();
        initData();
    }

    private void initView(){
        lvCalorie = (ListView) findViewById(R.id.lvCalorie);
    }

    private void initData(){
        uid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusSQLiteHelper, "userid", "");
        BleDeviceItem info = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusSQLiteHelper);
        if (info.getBleDeviceAddress() != null) {
            // Colons are stripped, so the history query receives the address as bare hex digits.
            macid = info.getBleDeviceAddress().replaceAll(":", "");
        }
        SportInfoList = new ArrayList<SportInfo>();
        // The adapter wraps this same list object, so later clear and add calls followed by
        // notifyDataSetChanged are what refresh the view.
        sportViewAdapter = new ListSportViewAdapter(getActivity(),SportInfoList);
        lvCalorie.setAdapter(sportViewAdapter);
        initSport();
    }

    private void initSport(){
        // Returns at once while a load is running; the flag is set back to true only at the end of
        // the posted UI runnable.
        if(!mLoadComplete){
            return;
        }
        mLoadComplete = false;
        // Cleared on the calling thread before the worker starts, so the list stays empty until
        // the posted runnable refills it.
        if(SportInfoList!=null)
            SportInfoList.clear();
        if (mhandle == null) {
            mhandle = new Handler();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // one slot per quarter hour of the day
                float[] progress_running = new float[96];
                for(int i = 0; i < 96;i++)
                {
                    progress_running[i] = 0;
                }
                float[] progress_bycicle = new float[96];
                for(int i = 0; i < 96;i++)
                {
                    progress_bycicle[i] = 0;
                }
                float[] progress_Swimming = new float[96];
                for(int i = 0; i < 96;i++)
                {
                    progress_Swimming[i] = 0;
                }
                float[] progress_pingpong = new float[96];
                for(int i = 0; i < 96;i++)
                {
                    progress_pingpong[i] = 0;
                }
                float[] progress_badminton = new float[96];
                for(int i = 0; i < 96;i++)
                {
                    progress_badminton[i] = 0;
                }
                // Today's date is formatted, parsed back to midnight and moved forward by 86400000
                // ms (24 hours) to get tomorrow's date, so the query spans from today's date
                // string to tomorrow's.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                Date curDate = new Date();
                String starttime = formatter.format(curDate);
                ParsePosition pos = new ParsePosition(0);
                Date stritem = formatter.parse(starttime, pos);
                Date nTTime = new Date(stritem.getTime() + 86400000);
                String endtime = formatter.format(nTTime);
                // Asks only for types 1, 2, 10, 16 and 17; each map key is a time string whose
                // second space-separated part starts with HH:mm.
                for (Map.Entry<String, SportHistoryItem> entry : IBraceletplusSQLiteHelper.getSportHistory(null, "sport_history", uid, macid, 1,2,10,16,17, starttime, endtime).getAlHistoryItem().entrySet())
                {
                    String Time = entry.getKey();
                    int type = entry.getValue().getType();
                    // Each record's calories come from BleFragmentActivity.calcSportCalorie, using
                    // the record's step count and sport type.
                    float calorie = BleFragmentActivity.calcSportCalorie(entry.getValue().getStep(), type);
                    int int_index = 0;
                    String TimeArray[] = Time.split(" ");
                    // Hour comes from characters 0-1 and minutes from 3-4 of the time part; a key
                    // with no space or a shorter time part throws here.
                    int hour =Integer.valueOf(TimeArray[1].substring(0, 2));
                    int minutes = Integer.valueOf(TimeArray[1].substring(3, 5));
                    // Minutes 0-14, 15-29, 30-44 and 45-59 select quarters 0 to 3. Example: 13:37
                    // gives hour 13 and quarter 2, so the record goes into slot 13*4+2 = 54.
                    if(minutes <= 14){
                        int_index = 0;
                    }else if(minutes <= 29){
                        int_index = 1;
                    }else if(minutes <= 44){
                        int_index = 2;
                    }else{
                        int_index = 3;
                    }
                    // Records falling in the same slot add up; the type codes are the same ids
                    // passed as the first SportInfo argument below.
                    switch (type){
                        case 1:
                            progress_running[hour*4+int_index] += calorie;
                            // These flags start true and this switch only ever sets them true, so
                            // every card check below passes unless the UI runnable turns swimming
                            // off.
                            if(runningExist != true)
                                runningExist = true;
                            break;
                        case 2:
                            progress_bycicle[hour*4+int_index] += calorie;
                            if(bycicleExist != true)
                                bycicleExist = true;
                            break;
                        case 10:
                            progress_Swimming[hour*4+int_index] += calorie;
                            if(SwimmingExist != true)
                                SwimmingExist = true;
                            break;
                        case 16:
                            progress_pingpong[hour*4+int_index] += calorie;
                            if(pingpongExist != true)
                                pingpongExist = true;
                            break;
                        case 17:
                            progress_badminton[hour*4+int_index] += calorie;
                            if(badmintonExist != true)
                                badmintonExist = true;
                        break;
                        default:break;
                    }
                }

                // The max scan and the total both start at index 1, so slot 0 (00:00 to 00:14) is
                // left out of both. Example: slots 5 and 6 holding 3.5 and 2 give max 3.5 and
                // total 5.5; all-empty slots leave both at 0.
                float Runningmax = 0,RunningTotal = 0;
                if(runningExist){
                    for(int i = 1; i < progress_running.length;i++){
                        if(progress_running[i] > Runningmax)
                            Runningmax = progress_running[i];
                        RunningTotal += progress_running[i];
                    }
                }

                float byciclemax = 0,bycicleTotal = 0;
                if(bycicleExist){
                    for(int i = 1; i < progress_bycicle.length;i++){
                        if(progress_bycicle[i] > byciclemax)
                            byciclemax = progress_bycicle[i];
                        bycicleTotal += progress_bycicle[i];
                    }
                }

                float Swimmingmax = 0,SwimmingTotal = 0;
                if(SwimmingExist){
                    for(int i = 1; i < progress_Swimming.length;i++){
                        if(progress_Swimming[i] > Swimmingmax)
                            Swimmingmax = progress_Swimming[i];
                        SwimmingTotal += progress_Swimming[i];
                    }
                }

                float pingpongmax = 0,pingpongTotal = 0;
                if(pingpongExist){
                    for(int i = 1; i < progress_pingpong.length;i++){
                        if(progress_pingpong[i] > pingpongmax)
                            pingpongmax = progress_pingpong[i];
                        pingpongTotal += progress_pingpong[i];
                    }
                }

                float badmintonmax = 0,badmintonTotal = 0;
                if(badmintonExist){
                    for(int i = 1; i < progress_badminton.length;i++){
                        if(progress_badminton[i] > badmintonmax)
                            badmintonmax = progress_badminton[i];
                        badmintonTotal += progress_badminton[i];
                    }
                }
                // Copied into final locals so the anonymous runnable can capture them; the
                // progress arrays are captured directly and handed to SportInfo as they are.
                final float finalRunningTotal = RunningTotal;
                final float finalRunningmax = Runningmax;
                final float finalBycicleTotal = bycicleTotal;
                final float finalByciclemax = byciclemax;
                final float finalSwimmingTotal = SwimmingTotal;
                final float finalSwimmingmax = Swimmingmax;
                final float finalPingpongTotal = pingpongTotal;
                final float finalPingpongmax = pingpongmax;
                final float finalBadmintonTotal = badmintonTotal;
                final float finalBadmintonmax = badmintonmax;
                // Runs on the Handler's thread, the UI thread, where the shared list and adapter
                // are changed.
                mhandle.post(new Runnable() {
                    @Override
                    public void run() {
                        // Swimming is hidden when the hex-decoded device version is null, is not
                        // exactly 12 characters, or its characters 4 to 7 make
                        // MatchUtil.notSupportSwim return true.
                        String deviceVersion =  SysUtils.hexStr2Str(MatchUtil.getdeviceVersion());
                        if(deviceVersion != null && deviceVersion.length() == 12){
                            String version = deviceVersion.substring(4, 8);
                            if(MatchUtil.notSupportSwim(version))
                                SwimmingExist = false;
                        }else
                            SwimmingExist = false;
                        if(runningExist){
                            // Cards are added in a fixed order: running, cycling, swimming, table
                            // tennis, badminton. Each carries its type id, icon, total, 96-slot
                            // array, label, color, calorie unit and the max that was found.
                            SportInfo item = new SportInfo(1,3, R.drawable.device_sport_running,finalRunningTotal,progress_running, getResources().getString(R.string.sport_mode_running),R.color.device_sport_running_color, getResources().getString(R.string.calorie_unit),finalRunningmax);
                            SportInfoList.add(item);
                        }
                        if(bycicleExist){
                            SportInfo item = new SportInfo(2,3, R.drawable.device_sport_bycicle,finalBycicleTotal,progress_bycicle, getResources().getString(R.string.device_sport_mode_bicycle),R.color.device_sport_bycicle_color, getResources().getString(R.string.calorie_unit),finalByciclemax);
                            SportInfoList.add(item);
                        }
                        if(SwimmingExist){
                            SportInfo item = new SportInfo(10,3, R.drawable.device_sport_swimming,finalSwimmingTotal,progress_Swimming, getResources().getString(R.string.device_sport_mode_swimming),R.color.device_sport_swimming_color, getResources().getString(R.string.calorie_unit),finalSwimmingmax);
                            SportInfoList.add(item);
                        }
                        if(pingpongExist){
                            SportInfo item = new SportInfo(16,3, R.drawable.device_sport_pingpong,finalPingpongTotal,progress_pingpong, getResources().getString(R.string.device_sport_mode_pingpong),R.color.device_sport_pingpong_color, getResources().getString(R.string.calorie_unit),finalPingpongmax);
                            SportInfoList.add(item);
                        }
                        if(badmintonExist){
                            SportInfo item = new SportInfo(17,3, R.drawable.device_sport_badminton,finalBadmintonTotal,progress_badminton, getResources().getString(R.string.device_sport_mode_badminton),R.color.device_sport_badminton_color, getResources().getString(R.string.calorie_unit),finalBadmintonmax);
                            SportInfoList.add(item);
                        }
                        // Notifies the adapter before releasing the busy flag, so the next
                        // initSport call starts only after this list has been shown.
                        sportViewAdapter.notifyDataSetChanged();
                        mLoadComplete = true;
                    }
                });
            }
        }).start();
    }
}
