/*
 * The screen reads the stored "true"/"false" flag once when it is created. That flag sets the
 * switch and shows or hides the mode rows, and every toggle writes the flag back and updates the
 * rows. Each mode row only starts another screen with a mode number, and no result comes back
 * here. The band is told to resend the reminder only when this activity is destroyed: onDestroy
 * starts BluetoothLeService with the "sendfemalereminder" command.
 */
package com.lanratra.ibraceletplus.smartwristband2.newui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;

import com.lanratra.ibraceletplus.smartwristband2.BluetoothLeService;
import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;

import me.imid.view.SwitchButton;

/**
 * Female reminder: the master switch (running data "Enable_female_remider") and, while it is on,
 * the choice of reminder: period (MenstruationSetActivity type 1), preparing for pregnancy
 * (type 2), pregnancy (PregnancySetActivity) or mummy (type 4). Leaving the screen sends the
 * reminder settings to the band, as the two setting screens do.
 */
public class FemaleReminderActivity extends Activity implements View.OnClickListener {
    private IBraceletplusSQLiteHelper iBraceletplusHelper;
    private View llFemaleModes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_female_reminder);
        // Database name and version 5 match the other screens that open this helper; all
        // running-data reads and writes here go through it.
        iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "ibraceletplus.db", null, 5);

        findViewById(R.id.llBack).setOnClickListener(this);
        findViewById(R.id.llFemaleMenstruation).setOnClickListener(this);
        findViewById(R.id.llFemalePrepare).setOnClickListener(this);
        findViewById(R.id.llFemalePregnancy).setOnClickListener(this);
        findViewById(R.id.llFemaleMummy).setOnClickListener(this);
        llFemaleModes = findViewById(R.id.llFemaleModes);

        SwitchButton femaleSwitchButton = (SwitchButton) findViewById(R.id.femaleSwitchButton);
        // Boolean.valueOf is true only for "true" in any case, so a missing key (default "false")
        // or any other stored text reads as off.
        boolean enable = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_female_remider", String.valueOf(false)));
        // The checked state is set before the listener is attached, so loading the stored value
        // does not write it straight back.
        femaleSwitchButton.setChecked(enable);
        // GONE hides the mode rows and takes them out of the layout, so no mode can be opened
        // while the reminder is off.
        llFemaleModes.setVisibility(enable ? View.VISIBLE : View.GONE);
        femaleSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Enable_female_remider", String.valueOf(isChecked));
                llFemaleModes.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llBack:
                finish();
                break;
            case R.id.llFemaleMenstruation:
                // The mode numbers sent are 1, 2 and 4. Number 3 is never passed from here,
                // because pregnancy opens its own screen.
                openMenstruation(1);
                break;
            case R.id.llFemalePrepare:
                openMenstruation(2);
                break;
            case R.id.llFemalePregnancy:
                startActivity(new Intent(this, PregnancySetActivity.class));
                break;
            case R.id.llFemaleMummy:
                openMenstruation(4);
                break;
        }
    }

    private void openMenstruation(int type) {
        Intent intent = new Intent(this, MenstruationSetActivity.class);
        // The mode number travels as the int extra "type".
        intent.putExtra("type", type);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        Intent intent = new Intent(this, BluetoothLeService.class);
        Bundle bundle = new Bundle();
        // The service reads its command from the "cmd" string in the extras bundle.
        bundle.putString("cmd", "sendfemalereminder");
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(intent);
        // The service is started before the framework teardown in super.onDestroy.
        super.onDestroy();
    }
}
