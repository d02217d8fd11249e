/*
 * Shows the stored help records for the current user and bound wristband as a list, and opens a
 * map screen for any record with a known position. onCreate reads the user id and device address
 * through the SQLite helper, loads the records once, and binds them to the inner adapter. The
 * adapter reads the shared list directly for its count and its rows. onCreate also picks the map
 * kind once, and each row's link then starts either the Baidu or the Google map activity with that
 * record's coordinates.
 */
package com.lanratra.ibraceletplus.smartwristband2.newui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.lanratra.ibraceletplus.smartwristband2.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband2.bean.HelpRecordItem;

import java.util.ArrayList;

public class HelpRecordActivity extends BleFragmentActivity implements View.OnClickListener {

    private viewAdapter viewAdapter;
    private ArrayList<HelpRecordItem> helpRecordItemArrayList;
    private ListView listView;

    private String uid = "";
    private String macid = "";
    /**
     * Shared by every row: 1 starts HelpRecordMapActivity and 2 starts HelpRecordGMapActivity.
     * Only onCreate sets it.
     */
    private int mapType = 1; //1 baidu map ; 2 g-map

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_help_record);
        bStopService = false;

        // Opens the app database under the name and version given here. The helper is kept in a
        // field this class does not declare, and every lookup below goes through it.
        iBraceletplusHelper = new IBraceletplusSQLiteHelper(HelpRecordActivity.this,
                "ibraceletplus.db", null, 5);

        findViewById(R.id.llBack).setOnClickListener(this);

        listView = (ListView) findViewById(R.id.listView);

        // Falls back to an empty user id when none is stored, so the record query then runs with
        // an empty uid.
        uid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");

        // When the device address is null, macid keeps its empty default. Otherwise the colons are
        // stripped, so "AA:BB:CC" becomes "AABBCC", which is the form passed to the record query.
        BleDeviceItem dItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
        if (dItem.getBleDeviceAddress() != null)
            macid = dItem.getBleDeviceAddress().replaceAll(":", "");

        // Loaded only here. The adapter reads this list for its size and rows, so it must be
        // assigned before setAdapter below. Later database changes are not picked up by this
        // screen.
        helpRecordItemArrayList = IBraceletplusSQLiteHelper.getHelpRecordInfos(iBraceletplusHelper, uid, macid);

        viewAdapter = new viewAdapter(HelpRecordActivity.this);
        listView.setAdapter(viewAdapter);
        viewAdapter.notifyDataSetChanged();

        // Google Maps is chosen only when Play Services reports SUCCESS and app_lang is not "chs",
        // ignoring case. For example, Play Services present with app_lang "CHS" still gives 1.
        int ret = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (ret == ConnectionResult.SUCCESS && !getResources().getString(R.string.app_lang).equalsIgnoreCase("chs"))
            mapType = 2;
        else
            mapType = 1;
    }

    /**
     * Builds one row per help record straight from helpRecordItemArrayList. Its selection listener
     * methods are empty.
     */
    private class viewAdapter extends BaseAdapter implements it.sephiroth.android.library.widget.AdapterView.OnItemSelectedListener {

        /**
         * Holds the views of one list row.
         */
        private class ViewHolder {
            TextView time_text;
            TextView map_text;
            TextView name_text;
            TextView lat_lon_text;
            int pos;
            int type;
        };

        int count = 0;
        float xDown = (float) 0;
        float yDown = (float) 0;
        float xUp = (float) 0;
        float yUp = (float) 0;
        /**
         * inflater
         */
        private LayoutInflater layoutInflater;

        Context local_context;

        public viewAdapter(Context context) {
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            local_context = context;
        }

        @Override
        public int getCount() {
            return helpRecordItemArrayList.size();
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
        @SuppressLint("ViewHolder")
        public View getView(final int pos, View convertView, ViewGroup parent) {
            // Each call inflates a fresh row and ignores convertView, which the lint suppression
            // above permits. The holder is filled only to be stored as the row's tag.
            convertView = layoutInflater.inflate(R.layout.helprecord_item, null);

            final HelpRecordItem info = helpRecordItemArrayList.get(pos);

            ViewHolder holder = new ViewHolder();

            holder.time_text = (TextView) convertView.findViewById(R.id.time_text);
            holder.time_text.setText(info.time);

            holder.name_text = (TextView) convertView.findViewById(R.id.name_text);
            // sos_tip is a format string that receives the record's name.
            holder.name_text.setText(String.format(getResources().getString(R.string.sos_tip), info.name));

            holder.map_text = (TextView) convertView.findViewById(R.id.map_text);
            // setFlags replaces all paint flags, which also clears anti-aliasing, so anti-aliasing
            // is switched back on in the next line.
            holder.map_text.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            holder.map_text.getPaint().setAntiAlias(true); //抗锯齿
            // Any mapType other than 1 or 2 leaves the link text from the layout.
            if (mapType == 1)
                holder.map_text.setText(getResources().getString(R.string.need_help_baidu));
            else if (mapType == 2)
                holder.map_text.setText(getResources().getString(R.string.need_help_googlemap));
            holder.map_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A position of exactly 0,0 counts as unknown, and the click then does
                    // nothing. One nonzero coordinate is enough: latitude 0 with longitude 113.2
                    // still opens the map.
                    if (info.latitude != 0 || info.longitude != 0) {
                        // Starts with the Baidu screen and swaps to the Google one for mapType 2.
                        // Both screens read the same three extras.
                        Intent intent = new Intent(HelpRecordActivity.this, HelpRecordMapActivity.class);
                        if (mapType == 2)
                            intent = new Intent(HelpRecordActivity.this, HelpRecordGMapActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putDouble("latitude", info.latitude);
                        bundle.putDouble("longitude", info.longitude);
                        // HelpRecordGMapActivity uses this value to decide whether to convert the
                        // coordinates before drawing.
                        bundle.putInt("locationwhere", info.locationwhere);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            });

            holder.lat_lon_text = (TextView) convertView.findViewById(R.id.lat_lon_text);
            // Uses the same 0,0 rule as the click handler, so a row without a position shows the
            // unknown text and its link does nothing.
            if (info.latitude == 0 && info.longitude == 0)
                holder.lat_lon_text.setText(getResources().getString(R.string.sos_tip_position)
                        + getResources().getString(R.string.need_help_unknow));
            else
                holder.lat_lon_text.setText(getResources().getString(R.string.sos_tip_position)
                        + info.latitude + "," + info.longitude);

            holder.pos = pos;
            convertView.setTag(holder);
            return convertView;
        }

        @Override
        public void onItemSelected(it.sephiroth.android.library.widget.AdapterView<?> parent, View view, int position, long id) {
        }

        @Override
        public void onNothingSelected(it.sephiroth.android.library.widget.AdapterView<?> parent) {
        }

    }

    @Override
    public void onClick(View v) {
        // Only the back area is handled, and it finishes this screen.
        switch (v.getId()) {
            case R.id.llBack:
                finish();
                break;
        }
    }
}
