/*
 * Shows a help screen for the paired band: the title comes from the launching intent, an optional
 * raw resource is shown as plain text in a WebView, and four text links appear only when the
 * stored firmware version decodes to 12 characters. getdeviceVersion looks up the saved firmware
 * string keyed by the device address, and onCreate keeps a 4-character model code from it in fw.
 * Each link calls ShowPage with a page number from 1 to 4, which starts HtmlContentHelpActivity
 * with that number and fw.
 */
package com.lanratra.ibraceletplus.smartwristband2.theme.premier;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband2.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband2.util.SysUtils;

import java.util.Scanner;

public class HtmlContentActivity extends BleFragmentActivity {
    private WebView wvContent;
    private String title_name = null;
    private String TAG = "User manual activity";
    private TextView user_manual_text;
    /**
     * Model code forwarded to the help page; it keeps this default unless the decoded version is
     * exactly 12 characters long.
     */
    private String fw = "S1__";
    private TextView solution_Text1_text;
    private TextView solution_Text2_text;
    private TextView solution_Text3_text;
    private int type = 0;

    @SuppressLint({"DefaultLocale", "SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bStopService = false;
        // The launching intent must carry extras, since getExtras() returns null otherwise and the
        // next line would throw.
        Bundle extras = getIntent().getExtras();
        title_name = extras.getString("title_name");
        type = extras.getInt("type");
        setContentView(R.layout.activity_html_content);
        // init looks up views in the layout, so it has to run after setContentView.
        init();
        wvContent = (WebView) findViewById(R.id.wvContent);
        WebSettings webSettings = wvContent.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webSettings.setSupportZoom(false);

        // getInt yields 0 when the key is missing, so 0 means there is no raw content to show.
        int raw_id = extras.getInt("raw_id");
        if (raw_id != 0) {
            // The "\A" delimiter makes Scanner return the whole stream as one token; an empty
            // resource makes next() throw, and "text/plain" shows any markup as literal text.
            wvContent.loadDataWithBaseURL(null, new Scanner(getResources().openRawResource(raw_id), "UTF-8").useDelimiter("\\A").next(), "text/plain", "utf-8", null);
        }

        String deviceVersion = SysUtils.hexStr2Str(getdeviceVersion());

        // The 12-character check guards the substring call, e.g. a decoded "ABCDEFGHIJKL" gives fw
        // "EFGH".
        if (deviceVersion != null && deviceVersion.length() == 12) {
            // characters 4..8 of the decoded version hold the firmware model
            fw = deviceVersion.substring(4, 8);
            // These views are looked up only in this branch, so on any other version the links get
            // no click handlers.
            user_manual_text = (TextView) findViewById(R.id.user_manual_text);
            solution_Text1_text = (TextView) findViewById(R.id.solution_Text1_text);
            solution_Text2_text = (TextView) findViewById(R.id.solution_Text2_text);
            solution_Text3_text = (TextView) findViewById(R.id.solution_Text3_text);

            // Page numbers map as 1 manual, 2 to 4 the three solution texts;
            // HtmlContentHelpActivity chooses its title and document from them.
            user_manual_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShowPage(1);
                }
            });
            solution_Text1_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShowPage(2);
                }
            });
            solution_Text2_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShowPage(3);

                }
            });

            solution_Text3_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShowPage(4);
                }
            });
        }
    }

    /**
     * The parameter hides the type field, so the page number passed in is what gets sent, together
     * with the current fw.
     */
    protected void ShowPage(int type) {
        Intent intent = new Intent(HtmlContentActivity.this,HtmlContentHelpActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("type",type);
        bundle.putString("fw", fw);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * The key strips colons from the address, e.g. "AA:BB:CC" gives "device_fw_AABBCC"; with no
     * address the key is just "device_fw_", and "" is passed as the fallback.
     */
    public String getdeviceVersion() {
        BleDeviceItem bleDevice = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
        String bleaddress = "";
        if (bleDevice.getBleDeviceAddress() != null) {
            bleaddress = bleDevice.getBleDeviceAddress().replaceAll(":", "");
        }
        String deviceversion = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "device_fw_" + bleaddress, "");
        return deviceversion;
    }

    /**
     * Wires the back row to close this screen and shows the title passed in the intent.
     */
    private void init() {
        ((LinearLayout) findViewById(R.id.llBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tvTitle)).setText(title_name);
    }
}
