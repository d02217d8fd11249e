/*
 * Six arrays, indexed by step 0..3, describe the steps and must stay in the same order. onCreate
 * wires each row to mark its step done and open the detail screen. onResume redraws every mark
 * from the stored flags, so a step shows done when the user comes back. Opening a step is what
 * counts as doing it, and nothing on this screen sets a flag back to false.
 */
package com.lanratra.ibraceletplus.smartwristband2.theme.premier;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband2.CommonAttributes;
import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;

/**
 * The four permission-guide steps (start on boot, trusted app, protected app, background
 * process). A step opens PermissionGuideDetailActivity with its type and guide layout and is
 * then marked done in running data (GUIDE_TYPE_*_ENABLE).
 */
public class PermissionGuideActivity extends Activity {
    private IBraceletplusSQLiteHelper iBraceletplusHelper;

    /**
     * Row views that take the clicks; index i matches the same step in stateIds, types, resIdKeys,
     * guideLayouts and enableKeys.
     */
    private final int[] rowIds = {R.id.llGuideBootCompleted, R.id.llGuideTrust, R.id.llGuideProtected,
            R.id.llGuideBackgroundProcess};
    private final int[] stateIds = {R.id.tvGuideBootCompleted, R.id.tvGuideTrust, R.id.tvGuideProtected,
            R.id.tvGuideBackgroundProcess};
    private final int[] types = {CommonAttributes.GUIDE_TYPE_BOOTCOMPLETED, CommonAttributes.GUIDE_TYPE_TRUST,
            CommonAttributes.GUIDE_TYPE_PROTECETED, CommonAttributes.GUIDE_TYPE_BACKGROUNDPROCESS};
    /**
     * Each step passes its layout under a different extra name, e.g. step 1 puts
     * permission_guide_trust under "resId_trust".
     */
    private final String[] resIdKeys = {"resId_bootcompleted", "resId_trust", "resId_protected",
            "resId_backgroundprocess"};
    private final int[] guideLayouts = {R.layout.permission_guide_bootcompleted, R.layout.permission_guide_trust,
            R.layout.permission_guide_protected, R.layout.permission_guide_backgroundprocess};
    /**
     * Running-data keys holding "true" once a step has been opened.
     */
    private final String[] enableKeys = {"GUIDE_TYPE_BOOTCOMPLETED_ENABLE", "GUIDE_TYPE_TRUST_ENABLE",
            "GUIDE_TYPE_PROTECETED_ENABLE", "GUIDE_TYPE_BACKGROUNDPROCESS_ENABLE"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_permission_guide);
        iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "ibraceletplus.db", null, 5);

        findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        for (int i = 0; i < rowIds.length; i++) {
            // Copied into a final local so each listener keeps its own step rather than the loop
            // variable.
            final int step = i;
            findViewById(rowIds[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is written before the detail screen starts, so onResume already
                    // finds it "true" on return.
                    IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, enableKeys[step], String.valueOf(true));
                    Intent intent = new Intent(PermissionGuideActivity.this, PermissionGuideDetailActivity.class);
                    // The "type" extra carries the step's CommonAttributes constant.
                    intent.putExtra("type", types[step]);
                    intent.putExtra(resIdKeys[step], guideLayouts[step]);
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks are refreshed here rather than in onCreate, so a step opened from this screen
        // shows its tick on return.
        for (int i = 0; i < stateIds.length; i++) {
            // A missing key reads as "false", showing ">" until the step is opened.
            boolean done = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, enableKeys[i], String.valueOf(false)));
            ((TextView) findViewById(stateIds[i])).setText(done ? "\u2713" : ">");
        }
    }
}
