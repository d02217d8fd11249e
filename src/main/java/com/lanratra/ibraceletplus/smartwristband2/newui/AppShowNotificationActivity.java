/*
 * Shows a list of messaging apps, each with a switch that turns wristband notifications for that
 * app on or off. onCreate builds the fixed app list through loadApps, hands it to MyAdapter and
 * opens the database helper. Each row's switch reads and writes a running-data entry keyed "nls_"
 * plus the package name, stored as the text "true" or "false". Three extra apps are listed only
 * when the connected device's firmware version marks notify3 support. If this app is not an
 * enabled notification listener, a dialog offers the system settings, and declining stores false
 * for every listed app.
 */
package com.lanratra.ibraceletplus.smartwristband2.newui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.provider.Telephony;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband2.CommonAttributes;
import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.bean.AppShowNotificationItem;
import com.lanratra.ibraceletplus.smartwristband2.util.MatchUtil;
import com.lanratra.ibraceletplus.smartwristband2.util.SysUtils;

import java.util.ArrayList;
import java.util.List;

import me.imid.view.SwitchButton;

/**
 * APP提醒
 */

public class AppShowNotificationActivity extends Activity {
    /**
     * Shared by the first tab's click handler and the dialog's cancel button, both of which ask it
     * to redraw the rows.
     */
    MyAdapter adapter;
    private ListView lv;
    /**
     * Built once by loadApps and never changed afterwards; getCount always takes its size,
     * whatever list setData was given.
     */
    private List<AppShowNotificationItem> customApps;
    private TextView customAppsBtn;  // 已选应用
    private TextView systemAppsBtn;

    /**
     * Tab indicators: exactly one of the two is visible at a time, index_port1 for the first tab
     * and index_port2 for the second.
     */
    private TextView index_port1;// 指示器
    private TextView index_port2;
    /**
     * Keeps its initial value when no default SMS package can be read, and the SMS row then uses
     * that value as its package name and key suffix.
     */
    @SuppressLint("NewApi")
    private String smsAppInfo = "";

    /**
     * Read by getView and by the dialog's cancel button; it is created after the adapter is
     * attached, because list rows are only drawn after onCreate returns.
     */
    private IBraceletplusSQLiteHelper iBraceletplusHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.appshownotificationactivity);


        customAppsBtn = (TextView) findViewById(R.id.button01);
        systemAppsBtn = (TextView) findViewById(R.id.button02);
        index_port1 = (TextView) findViewById(R.id.index_port1);
        index_port2 = (TextView) findViewById(R.id.index_port2);
        index_port1.setVisibility(View.VISIBLE);
        index_port2.setVisibility(View.INVISIBLE);
        lv = (ListView) findViewById(R.id.lv);
        // Must run before MyAdapter is built, since it is what fills customApps.
        loadApps();
        adapter = new MyAdapter(this, customApps);
        lv.setAdapter(adapter);

        customAppsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the adapter the same customApps list with type 1, so the visible rows stay
                // the same and are only redrawn.
                updateAppList(customApps, 1);
                index_port1.setVisibility(View.VISIBLE);
                index_port2.setVisibility(View.INVISIBLE);
            }

        });

        systemAppsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The second tab only moves the indicator; the list and the adapter are left
                // unchanged.
                index_port1.setVisibility(View.INVISIBLE);
                index_port2.setVisibility(View.VISIBLE);
            }

        });

        LinearLayout rl_back = (LinearLayout) findViewById(R.id.llBack);
        rl_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        LinearLayout rl_notification = (LinearLayout) findViewById(R.id.set_notification);
        rl_notification.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the system screen where the user grants notification-listener access,
                // using the action string directly.
                startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));

            }
        });

        // Opens the local database "ibraceletplus.db" at schema version 5, with no cursor factory.
        iBraceletplusHelper = new IBraceletplusSQLiteHelper(AppShowNotificationActivity.this, "ibraceletplus.db",
                null, 5);

        // Checked on every onCreate, so the dialog returns each time the screen opens until access
        // is granted.
        if (!isEnabledNotificationListener()) {
            showConfirmDialog();
        }
    }

    @SuppressLint({"NewApi", "DefaultLocale"})
    private void loadApps() {
        /**
         * 固件版本信息为12个字符，中间四个字符（下标4到8）是通知功能位，
         * 由它判断设备是否支持更多应用的通知
         */
        String deviceVersion = SysUtils.hexStr2Str(MainActivity.getdeviceVersion());
        // Stays false when the version string is null or not exactly 12 characters long; in that
        // case only the eight base apps are listed.
        boolean isThreeVersion = false;
        if (deviceVersion != null && deviceVersion.length() == 12) {
            // substring(4, 8) takes the characters at indexes 4 to 7, so the four middle
            // characters of the 12 are passed to supportNotify3.
            String versionStrr = deviceVersion.substring(4, 8);
            isThreeVersion = MatchUtil.supportNotify3(versionStrr);
        }
        customApps = new ArrayList<>();
        try {
            // getDefaultSmsPackage needs API 19 or later, hence the check on SDK_INT > 18. Any
            // exception is ignored, which leaves smsAppInfo unchanged.
            if (Build.VERSION.SDK_INT > 18) {
                String mSmsAppInfo = Telephony.Sms.getDefaultSmsPackage(this);
                if (mSmsAppInfo != null && mSmsAppInfo.length() > 0) {
                    smsAppInfo = mSmsAppInfo;
                }
            }
        } catch (Exception e) {
        }
        // The order of these addItem calls fixes the row order on screen, with SMS always first.
        addItem(smsAppInfo, R.drawable.app_sms, getResources().getString(R.string.app_notify_sms));
        addItem(CommonAttributes.NOTIFICATION_PACKAGE_WECHAT, R.drawable.app_wechat,
                getResources().getString(R.string.app_notify_wechat));
        addItem(CommonAttributes.NOTIFICATION_PACKAGE_MOBILEQQ, R.drawable.app_qq,
                getResources().getString(R.string.app_notify_qq));
        addItem(CommonAttributes.NOTIFICATION_PACKAGE_FACEBOOK, R.drawable.app_facebook,
                getResources().getString(R.string.app_notify_facebook));
        addItem(CommonAttributes.NOTIFICATION_PACKAGE_TWITTER, R.drawable.app_twitter,
                getResources().getString(R.string.app_notify_twitter));
        addItem(CommonAttributes.NOTIFICATION_PACKAGE_LINE, R.drawable.app_line,
                getResources().getString(R.string.app_notify_line));
        addItem(CommonAttributes.NOTIFICATION_PACKAGE_WHATSAPP, R.drawable.app_whatsapp,
                getResources().getString(R.string.app_notify_whatsapp));
        addItem(CommonAttributes.NOTIFICATION_PACKAGE_SKYPE, R.drawable.app_skype,
                getResources().getString(R.string.app_notify_skype));

        /******************************
         * add 3 more APPs, only when the device supports notify3
         ********************************/
        if (isThreeVersion) {
            addItem(CommonAttributes.NOTIFICATION_PACKAGE_KAKAO, R.drawable.app_kakao,
                    getResources().getString(R.string.app_notify_kakao));
            addItem(CommonAttributes.NOTIFICATION_PACKAGE_INSTAGRAM, R.drawable.app_instagram,
                    getResources().getString(R.string.app_notify_Instagram));
            addItem(CommonAttributes.NOTIFICATION_PACKAGE_SNAPCHAT, R.drawable.app_snapchat,
                    getResources().getString(R.string.app_notify_snapchat));
        }

    }

    /**
     * Appends one row to customApps; the icon is stored as a drawable resource id and is resolved
     * only in getView.
     */
    private void addItem(String packageName, int appiconId, String appname) {
        AppShowNotificationItem appInfo;
        appInfo = new AppShowNotificationItem();
        appInfo.setPackageName(packageName);
        appInfo.setAppicon(appiconId);
        appInfo.setAppname(appname);
        customApps.add(appInfo);
    }

    private void updateAppList(List<AppShowNotificationItem> iapps, int type) {
        adapter.setData(iapps, type);
        adapter.notifyDataSetChanged();
    }

    static class ViewHolder {
        public ImageView appicon;
        public TextView appName;
        public SwitchButton MsgSwitchButton;
        public TextView packageName;

    }

    class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater = null;
        private List<AppShowNotificationItem> apps;
        /**
         * Starts at 1 and changes only through setData; getCount returns the same value whatever
         * it holds.
         */
        private int type = 1;

        private MyAdapter(Context context, List<AppShowNotificationItem> iapps) {
            this.mInflater = LayoutInflater.from(context);
            apps = iapps;
        }

        public void setData(List<AppShowNotificationItem> iapps, int type) {
            apps = iapps;
            this.type = type;
        }

        @Override
        public int getCount() {
            // Both branches return the size of customApps rather than of apps, so the row count
            // follows the activity's list.
            if (type == 0) {
                return customApps.size();
            } else {
                return customApps.size();
            }
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself as an Integer instead of the row's item; callers have to
            // look rows up in apps.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row view and its holder are made only when there is no recycled view;
            // otherwise the holder is taken from the view's tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.list_item, null);
                holder.appicon = (ImageView) convertView.findViewById(R.id.appicon);
                holder.appName = (TextView) convertView.findViewById(R.id.appName);
                holder.MsgSwitchButton = (SwitchButton) convertView.findViewById(R.id.MsgSwitchButton);
                holder.packageName = (TextView) convertView.findViewById(R.id.packageName);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            getPackageManager();
            final AppShowNotificationItem info = apps.get(position);

            holder.appicon.setImageDrawable(getResources().getDrawable(info.getAppicon()));
            holder.appName.setText(info.getAppname());
            holder.packageName.setText(info.getPackageName());

            // Gives each row's switch a different view id, equal to its position.
            holder.MsgSwitchButton.setId(position);
            // When no entry is stored, "true" is passed as the default, so a new app starts
            // switched on. Boolean.valueOf returns true only for the text "true", in any case.
            Boolean checkedd = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
                    "nls_" + info.getPackageName(), String.valueOf(true)));
            // The listener is replaced before setChecked runs. On a recycled view, the previous
            // row's listener would otherwise fire and write this row's state under the other
            // package's key.
            holder.MsgSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                @SuppressLint("ShowToast")
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    String nlsPkg = "nls_" + info.getPackageName();
                    // Each toggle stores the new state at once, for example "nls_" plus the
                    // package name mapped to "false".
                    IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, nlsPkg, String.valueOf(isChecked));
                }

            });
            holder.MsgSwitchButton.setChecked(checkedd);

            return convertView;
        }

    }

    /**
     * The system setting lists enabled listeners as flattened component names joined by ':', such
     * as "com.x/com.x.Svc:com.y/com.y.Svc". The method returns true as soon as one of them belongs
     * to this app's package, and false when the setting is null, empty or has no match.
     */
    private boolean isEnabledNotificationListener() {
        String pkgName = this.getPackageName();
        final String fla = Settings.Secure.getString(this.getContentResolver(), "enabled_notification_listeners");
        String[] names = null;
        if (fla != null && fla.length() > 0) {
            names = fla.split(":");
        }
        if (names != null) {
            for (String name : names) {
                final ComponentName cn = ComponentName.unflattenFromString(name);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * OK leads to the listener settings screen. Cancel switches off notifications for every listed
     * app.
     */
    private void showConfirmDialog() {

        new AlertDialog.Builder(this).setTitle(R.string.app_access_notification_permission_title)
                .setMessage(R.string.app_access_notification_permission_message)
                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                    }
                }).setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Writes "false" under each app's key, then redraws the list so each
                        // switch reads the stored false and shows it off.
                        if (customApps.size() > 0 && customApps != null) {
                            for (int i = 0; i < customApps.size(); i++) {
                                IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
                                        "nls_" + customApps.get(i).getPackageName(),
                                        String.valueOf(false));
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                }).show();
    }
}
