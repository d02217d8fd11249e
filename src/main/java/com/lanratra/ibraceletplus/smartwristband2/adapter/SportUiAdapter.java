/*
 * Binds a list of checkable sport entries whose maps carry "bSelect", "show" and "id". A checkbox
 * tap writes its state into the row map, then bSportOut counts every selected entry. If more than
 * three are selected, the tap is undone and a hint is toasted. Otherwise the selected ids are
 * saved as one underscore-joined string, for example ids 2 and 5 become "2_5_".
 */
package com.lanratra.ibraceletplus.smartwristband2.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SportUiAdapter extends SimpleAdapter {
    private String TAG = getClass().getSimpleName();
    private List<? extends Map<String, ?>> data;
    private Context context;
    public SportUiAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
        this.data = data;
    }

    @Override
	public View getView(final int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        // Each entry must be a HashMap with Boolean "bSelect" and "show" values; if either is
        // missing, unboxing throws NullPointerException.
        final HashMap item = (HashMap) data.get(position);
        boolean bSelect = ((Boolean)item.get("bSelect")).booleanValue();
        final CheckBox cbSelect = (CheckBox)view.findViewById(R.id.cbSelect);
        cbSelect.setChecked(bSelect);
        cbSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state is stored before counting so the count includes this tap.
                item.put("bSelect", cbSelect.isChecked());
                if(bSportOut()) {
                    // Reverts both the checkbox and the map, so the stored selection never exceeds
                    // three.
                    cbSelect.setChecked(false);
                    item.put("bSelect", cbSelect.isChecked());
                }
            }
        });

        boolean bShow = ((Boolean)item.get("show")).booleanValue();
        // "show" hides or shows the detail block and its separator line together.
        view.findViewById(R.id.llShow).setVisibility(bShow ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.sLine).setVisibility(bShow ? View.VISIBLE : View.GONE);

        return view;
	}

    /**
     * Returns true when the selection is over the limit; otherwise it saves the current selection
     * and returns false.
     */
    private boolean bSportOut() {
        String ids = "";
        int count = 0;
        for(int i = 0; i < data.size(); i++) {
            HashMap<String, ?> map = (HashMap<String, ?>) data.get(i);
            boolean bSelect = ((Boolean)map.get("bSelect")).booleanValue();
            int id = ((Integer)map.get("id")).intValue();
            if(bSelect) {
                ids = ids + id + "_";
                count ++;
            }
        }
        Log.i(TAG, "ids " + ids);
        // The check runs after the tap is counted, so a fourth selection is rejected and three are
        // allowed.
        if(count > 3) {
            Toast.makeText(context,R.string.sport_custom_hint, Toast.LENGTH_LONG).show();
            return true;
        }else {
            IBraceletplusSQLiteHelper.addRunningData(null, "Customize_Ui_sport", ids);
            return false;
        }

    }
}
