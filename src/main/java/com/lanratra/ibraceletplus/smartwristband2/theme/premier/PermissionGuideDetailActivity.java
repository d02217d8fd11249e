/*
 * Shows one full-screen guide layout chosen by the launching intent, and closes when it is tapped.
 * onCreate measures the screen and pins the height to a fixed value when a navigation bar is
 * present. It then maps the "type" extra to the extra key that holds a layout resource, inflates
 * that layout into ll_main sized to the screen, and fills the app name into any find-app text. If
 * no layout resource is found, the activity finishes at once.
 */
package com.lanratra.ibraceletplus.smartwristband2.theme.premier;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband2.CommonAttributes;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.util.SysUtils;

public class PermissionGuideDetailActivity extends Activity {
    private LinearLayout ll_main;

    /**
     * Measured in onCreate; screenHeight may then be replaced by a fixed value before it sizes
     * ll_main.
     */
    private int screenWidth, screenHeight;

    private TextView tv_findapp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_perssionsetting_detail);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        boolean hasNavBar = SysUtils.hasNavBar(getApplicationContext());
        // Fixed heights when a navigation bar takes part of the screen
        if (screenHeight < 1280) {
            if (hasNavBar) {
                screenHeight = 1184;
            }
        } else {
            if (hasNavBar) {
                screenHeight = 1812;
            }
        }
        // Each guide type reads its own extra key; an unknown or missing type, or a missing key,
        // leaves backgroundResid at -1.
        int type = getIntent().getIntExtra("type", -1);
        int backgroundResid = -1;
        if (type == CommonAttributes.GUIDE_TYPE_BOOTCOMPLETED) {
            backgroundResid = getIntent().getIntExtra("resId_bootcompleted", -1);
        } else if (type == CommonAttributes.GUIDE_TYPE_TRUST) {
            backgroundResid = getIntent().getIntExtra("resId_trust", -1);
        } else if (type == CommonAttributes.GUIDE_TYPE_PROTECETED) {
            backgroundResid = getIntent().getIntExtra("resId_protected", -1);
        } else if (type == CommonAttributes.GUIDE_TYPE_BACKGROUNDPROCESS) {
            backgroundResid = getIntent().getIntExtra("resId_backgroundprocess", -1);
        }
        if (backgroundResid != -1) {
            // The layout is inflated with no parent, so its root layout params are dropped and the
            // ones set below are the only ones it gets.
            View contentView = getLayoutInflater().inflate(backgroundResid, null);
            // Any tap on the container closes the guide.
            ll_main = (LinearLayout) findViewById(R.id.ll_main);
            ll_main.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            // MATCH_PARENT is replaced by the measured pixel sizes, so the container is exactly
            // screen-sized; for example, a measured height of 1920 with a navigation bar becomes
            // 1812.
            FrameLayout.LayoutParams p_lparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            p_lparams.height = screenHeight;
            p_lparams.width = screenWidth;
            ll_main.setLayoutParams(p_lparams);

            ll_main.addView(contentView);
            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            contentView.setLayoutParams(lparams);
            try {
                tv_findapp = (TextView) contentView.findViewById(R.id.tv_findapp);
                if (tv_findapp != null) {
                    // The layout's text is used as a format string with the app name as its
                    // argument; either view may be absent, and a format error is caught below and
                    // only printed.
                    tv_findapp.setText(String.format(tv_findapp.getText().toString(),
                            getResources().getString(R.string.app_name)));
                }
                TextView tvFindApp2 = (TextView) contentView.findViewById(R.id.tvFindApp2);
                if (tvFindApp2 != null) {
                    tvFindApp2.setText(String.format(tvFindApp2.getText().toString(),
                            getResources().getString(R.string.app_name)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // With no guide layout for this request, there is nothing to show.
            finish();
        }
    }
}
