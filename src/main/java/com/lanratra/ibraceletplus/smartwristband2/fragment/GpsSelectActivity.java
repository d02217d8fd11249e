/*
 * Lists the customizable sport screens. Each row holds an icon, a name, a numeric id, a selected
 * flag and a support flag. The selected flag is a substring test of the id against the stored
 * "Customize_Ui_sport" string. The support flag comes from MatchUtil.supportCustom, given the
 * device version string.
 */
package com.lanratra.ibraceletplus.smartwristband2.fragment;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband2.BaseActivity;
import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.adapter.SportUiAdapter;
import com.lanratra.ibraceletplus.smartwristband2.bean.SportAttr;
import com.lanratra.ibraceletplus.smartwristband2.util.MatchUtil;
import com.lanratra.ibraceletplus.smartwristband2.util.SysUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class GpsSelectActivity extends BaseActivity {

    private ListView lvSport;
    private TextView tvSave;
    private ArrayList<HashMap<String, Object>> arrayList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gps_select);
        initView();
        initData();
    }

    private void initView() {
        lvSport = (ListView) findViewById(R.id.lvSport);
        tvSave = (TextView) findViewById(R.id.tvSave);
    }

    private void initData() {
        String ui_sport = IBraceletplusSQLiteHelper.getRunningData(null, "Customize_Ui_sport", "67_");
        // The version is decoded from hex. When the result is exactly 12 characters long, only
        // characters 4 to 7 are kept. Otherwise the whole string is passed on.
        String version = SysUtils.hexStr2Str(MatchUtil.getdeviceVersion());
        if (version.length() == 12) {
            version = version.substring(4, 8);
        }
        arrayList = new ArrayList<>();
        for (int i = 0; i < SportAttr.iaUiText.length; i++) {
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("ivIcon", SportAttr.iaUiIcon[i]);
            hashMap.put("tvName", getString(SportAttr.iaUiText[i]));
            // the first four entries are numbered from 64, the rest from 128
            int id = (i < 4) ? i + 64 : i + 128 - 4;
            hashMap.put("id", id);
            // This is a substring test. With the default "67_", id 67 is marked selected and the
            // other ids listed above are not.
            hashMap.put("bSelect", ui_sport.contains(String.valueOf(id)));
            hashMap.put("show", MatchUtil.supportCustom(version, id));
            arrayList.add(hashMap);
        }
        // Only tvName and ivIcon are bound by key here. The id, bSelect and show entries stay in
        // each map for SportUiAdapter.
        SportUiAdapter adapter = new SportUiAdapter(getActivity(), arrayList, R.layout.item_listview_sport_ui,
                new String[]{"tvName", "ivIcon"}, new int[]{R.id.tvName, R.id.ivIcon});
        lvSport.setAdapter(adapter);
    }

}
