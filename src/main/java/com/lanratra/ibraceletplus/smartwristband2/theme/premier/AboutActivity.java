/*
 * Builds an About screen that shows the installed version, opens the software license and data
 * protocol as HTML pages, starts an email to support, and checks for updates. onCreate inflates
 * the layout and calls init once, which fills the version label and attaches a click listener to
 * each row. The update row reads the installed versionCode and passes it to update. update asks
 * AnyVersion for the remote version, then compares the two codes in the callback. A higher remote
 * code brings up AnyVersion's own dialog; otherwise a local alert reports that no update exists.
 */
package com.lanratra.ibraceletplus.smartwristband2.theme.premier;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.yoojia.anyversion.AnyVersion;
import com.github.yoojia.anyversion.Callback;
import com.github.yoojia.anyversion.NotifyStyle;
import com.github.yoojia.anyversion.Version;
import com.lanratra.ibraceletplus.smartwristband2.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband2.R;

public class AboutActivity extends BleFragmentActivity {

    private int ClickTimes = 0;
    private long OneClicktime, SevenClicktime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 隐藏标题栏
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        bStopService = false;
        // The layout is set only after requestWindowFeature, because Android requires window
        // features to be requested before content is added.
        setContentView(R.layout.activity_about);

        init();
    }

    private void init() {
        String vCurVer = "";
        try {
            // If the package lookup fails, the catch only logs, and tvAppVer keeps whatever text
            // the layout gives it.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
            vCurVer = packageInfo.versionName;
            TextView tvAppVer = (TextView) findViewById(R.id.tvAppVer);
            // The app_ver format string takes two arguments: the versionName and a fixed build
            // label.
            tvAppVer.setText(String.format(getResources().getString(R.string.app_ver), vCurVer, "20190221"));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        LinearLayout llBack = (LinearLayout) findViewById(R.id.llBack);
        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutActivity.this.finish();
            }
        });

        LinearLayout llSoftLicense = (LinearLayout) findViewById(R.id.llSoftLicense);
        llSoftLicense.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // HtmlContentActivity reads two extras: "title_name" for its header and "raw_id"
                // for the raw HTML resource to display. The data protocol row below passes the
                // same keys.
                Intent intent = new Intent(AboutActivity.this, HtmlContentActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("title_name", getResources().getString(R.string.soft_license));
                bundle.putInt("raw_id", R.raw.softwarelicense);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        LinearLayout llDataProtocol = (LinearLayout) findViewById(R.id.llDataProtocol);
        llDataProtocol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutActivity.this, HtmlContentActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("title_name", getResources().getString(R.string.data_protocol));
                bundle.putInt("raw_id", R.raw.dataprotocol);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        LinearLayout llContactUs = (LinearLayout) findViewById(R.id.llContactUs);
        llContactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto: URI offers only apps that handle mail addresses.
                // The subject and body are prefilled from string resources.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:" + getResources().getString(R.string.contact_us_email)));
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.contact_us_default_subject));
                intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.contact_us_default_content));
                startActivity(intent);
            }
        });
        LinearLayout llCheckForUpdates = (LinearLayout) findViewById(R.id.llCheckForUpdates);
        llCheckForUpdates.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PackageInfo packageInfo = null;
                final int versionCode;
                try {
                    packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // If the lookup failed, 999 stands in as the installed code, so only a remote code
                // above it counts as newer. For example, a remote 1000 brings up the update
                // dialog, while a remote 42 gives the no-update alert.
                if(packageInfo == null) {
                    versionCode = 999;
                }
                else {
                    versionCode = packageInfo.versionCode;
                }
                update(versionCode);
            }
        });

    }

  // The entry of updating in AnyVersion framework.
    private void update(final int versionCode) {
        // AnyVersion is a shared instance, so each click sets its URL and callback again,
        // replacing the previous ones before the check runs.
        final AnyVersion av = AnyVersion.getInstance();
        av.setURL(getString(R.string.auto_update_xml));
        av.setCallback(new Callback() {
            @Override
            public void onVersion(final Version version) {
                Log.i("version", "version: " + version.code);
                // The comparison uses only integer version codes. Equal codes, such as 5 against
                // 5, count as no update.
                if (version.code > versionCode){
                    // A newer version exists: let AnyVersion show its update dialog.
                    av.check(NotifyStyle.Dialog);
                }
                else{
                    // runOnUiThread makes sure the alert is built on the main thread, whichever
                    // thread delivers the callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The alert title is the remote version's name. If showing it
                                // throws, for example because the activity window is already gone,
                                // the exception is only logged.
                                new AlertDialog.Builder(AboutActivity.this).setTitle(version.name)
                                        .setMessage(R.string.autoupdate_no_update)
                                        .setPositiveButton(getString(R.string.action_ok), null)
                                        .create().show();
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

            }

        });
        // Fetch the latest version info and hand it to the callback above.
        av.check(NotifyStyle.Callback);
    }

}
