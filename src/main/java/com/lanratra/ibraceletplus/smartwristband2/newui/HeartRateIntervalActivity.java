/*
 * Lets the user choose the automatic heart-rate test interval: a value of 5, 30 or 120, or 0 for
 * off. onCreate reads the stored choice to mark the current row. A tap on a different row moves
 * the mark, saves the new value under P_auto_test_heart_rate and starts BluetoothLeService with
 * the SendFF command. Tapping the row that is already selected does nothing.
 */
package com.lanratra.ibraceletplus.smartwristband2.newui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanratra.ibraceletplus.smartwristband2.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband2.BluetoothLeService;
import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;

public class HeartRateIntervalActivity extends BleFragmentActivity implements View.OnClickListener {

    private ImageView image_auto_heart_rate_test_5;
    private ImageView image_auto_heart_rate_test_30;
    private ImageView image_auto_heart_rate_test_120;
    private ImageView image_auto_heart_rate_test_close;
    /**
     * Overwritten in onCreate by the stored value, so the 30 here never reaches the screen.
     */
    private int currentType = 30;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_heart_rate_interval);
        bStopService = false;

        ((LinearLayout) findViewById(R.id.llBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HeartRateIntervalActivity.this.finish();
            }
        });

        findViewById(R.id.ll_auto_heart_rate_test_5).setOnClickListener(this);
        findViewById(R.id.ll_auto_heart_rate_test_30).setOnClickListener(this);
        findViewById(R.id.ll_auto_heart_rate_test_120).setOnClickListener(this);
        findViewById(R.id.ll_auto_heart_rate_test_close).setOnClickListener(this);

        image_auto_heart_rate_test_5 =
                (ImageView) findViewById(R.id.image_auto_heart_rate_test_5);
        image_auto_heart_rate_test_30 =
                (ImageView) findViewById(R.id.image_auto_heart_rate_test_30);
        image_auto_heart_rate_test_120 =
                (ImageView) findViewById(R.id.image_auto_heart_rate_test_120);
        image_auto_heart_rate_test_close =
                (ImageView) findViewById(R.id.image_auto_heart_rate_test_close);
        // The stored value must be an integer string; with nothing stored, the default 0 marks the
        // off row.
        currentType = Integer.valueOf(
                IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "P_auto_test_heart_rate", "0"));
        initRefreshView(currentType);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_auto_heart_rate_test_5:
                setInterval(5);
                break;
            case R.id.ll_auto_heart_rate_test_30:
                setInterval(30);
                break;
            case R.id.ll_auto_heart_rate_test_120:
                setInterval(120);
                break;
            case R.id.ll_auto_heart_rate_test_close:
                setInterval(0);
                break;
            default:
                break;

        }
    }

    private void setInterval(int type) {
        // Skips repeated taps on the selected row, so the service is not asked to resend an
        // unchanged value.
        if (currentType == type) {
            return;
        }
        currentType = type;
        initRefreshView(currentType);
        sendFF(currentType);
    }

    /**
     * Hides every check mark, then shows only the one matching the value; a value other than 0, 5,
     * 30 or 120 leaves all of them hidden.
     */
    private void initRefreshView(int currentType) {
        image_auto_heart_rate_test_5.clearAnimation();
        image_auto_heart_rate_test_30.clearAnimation();
        image_auto_heart_rate_test_120.clearAnimation();
        image_auto_heart_rate_test_close.clearAnimation();
        image_auto_heart_rate_test_5.setVisibility(View.GONE);
        image_auto_heart_rate_test_30.setVisibility(View.GONE);
        image_auto_heart_rate_test_120.setVisibility(View.GONE);
        image_auto_heart_rate_test_close.setVisibility(View.GONE);
        switch (currentType) {
            case 0:
                image_auto_heart_rate_test_close.setVisibility(View.VISIBLE);
                break;
            case 5:
                image_auto_heart_rate_test_5.setVisibility(View.VISIBLE);
                break;
            case 30:
                image_auto_heart_rate_test_30.setVisibility(View.VISIBLE);
                break;
            case 120:
                image_auto_heart_rate_test_120.setVisibility(View.VISIBLE);
                break;

        }
    }

    private void sendFF(int time) {
        // The value is saved before the service starts, since the intent carries only the SendFF
        // command and no interval.
        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "P_auto_test_heart_rate", String.valueOf(time));
        Intent serviceIntent = new Intent(HeartRateIntervalActivity.this, BluetoothLeService.class);
        Bundle mbundle = new Bundle();
        mbundle.putString("cmd", "SendFF");
        serviceIntent.putExtras(mbundle);
        serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(serviceIntent);
    }
}
