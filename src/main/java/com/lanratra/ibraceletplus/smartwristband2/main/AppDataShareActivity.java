/*
 * Shows a summary card for one health metric (steps, sleep, heart rate, blood pressure or a sport
 * session) and lets the user share a screenshot of it. The card is chosen by the launching
 * intent's "type" extra and filled from its "bundle" extra. onCreate first binds the views through
 * initview, then shows the matching metric and footer layouts and calls the matching init…Data
 * method to format the numbers. Each share-button click first renders share_view_layout into
 * share.jpg under imgPath, then passes that same path either straight to a ShareSDK platform or to
 * the OnekeyShare dialog. Because the share methods only read the file, the screenshot must be
 * written before either of them runs.
 */
package com.lanratra.ibraceletplus.smartwristband2.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.sharesdk.whatsapp.WhatsApp;

import com.lanratra.ibraceletplus.smartwristband2.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.util.SysUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.HashMap;

public class AppDataShareActivity extends Activity implements View.OnClickListener {

    /**
     * 图片存储目录
     */
    private String imgPath;
    private TextView time_tx;
    private CircleImageView civUserIcon;

    private LinearLayout qq_share;
    private LinearLayout facebook_share;
    private LinearLayout weibo_share;
    private LinearLayout share_wx;

    private LinearLayout qzone_share_;
    private LinearLayout wx_f_share;
    private LinearLayout twitter_share;
    private LinearLayout whatsapp_share;

    /**
     * Starts as "step" but onCreate replaces it with the intent's "type" string. If that extra is
     * absent the value becomes null, every branch below is skipped, and the layouts keep the
     * visibility the layout file gives them.
     */
    private String type = "step";
    /**
     * Root of the shareable card: its background is changed per metric, and saveSharePicture turns
     * its drawing cache into the JPEG that is shared.
     */
    private LinearLayout share_view_layout;
    /**
     * Each metric has a content layout and a matching "boot" layout; onCreate shows or hides each
     * pair together.
     */
    private LinearLayout step_layout;
    private LinearLayout step_boot_layout;
    private LinearLayout sleep_layout;
    private LinearLayout sleep_boot_layout;
    private LinearLayout heart_layout;
    private LinearLayout heart_boot_layout;
    private HorizontalScrollView scrollView;
    private LinearLayout sport_layout;
    private LinearLayout bloodPressure_layout;
    private LinearLayout sport_boot_layout;
    private LinearLayout bloodpressure_boot_layout;

    private TextView step_text;
    private TextView distance_text;
    private TextView cal_text;
    private TextView distance_unit;
    private TextView name;
    private TextView cal_unit;
    private TextView sleep_total_text_minute;
    private TextView sleep_total_text_hour;
    private TextView share_awake_tx;
    private TextView share_light_tx;
    private TextView share_deep_tx;
    private TextView share_heart_average_tx;
    private TextView share_heart_min_tx;
    private TextView share_heart_max_tx;
    private TextView sport_type_text;
    private TextView sport_hours_text;
    private TextView sport_minute_text;
    private TextView sport_cal_text;
    private TextView share_bloodpressure_max_tx;
    private TextView share_bloodpressure_min_tx;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.app_data_share_activity);
        // The directory string is kept in imgPath; saveSharePicture, shareByName and
        // shareByOnekeyshare all append "/share.jpg" to it, so they always refer to the same file.
        imgPath = SysUtils.createSDCardDir("/smartwristband2/share");
        // Must run before the type branches, since every branch writes to view fields that
        // initview assigns.
        initview();

        Intent intent = getIntent();
        if (intent != null) {
            // The caller must supply a Bundle under the key "bundle"; it is read without a null
            // check, so a missing extra fails on the next line.
            Bundle bundle = intent.getBundleExtra("bundle");
            String time = bundle.getString("time");
            time_tx.setText(time);
            // The type comes from a separate string extra, not from the bundle, while all the
            // metric values come from the bundle.
            type = intent.getStringExtra("type");
            if ("step".equals(type)) {
                share_view_layout.setBackground(getResources().getDrawable(R.drawable.share_bg_excessive_step));
                scrollView.setBackgroundColor(getResources().getColor(R.color.share_scrollView_step));
                // Bundle.getInt returns 0 for a missing key, so an absent step count shows as 0
                // steps.
                int step = bundle.getInt("step");
                initStepData(step, time);
                step_layout.setVisibility(View.VISIBLE);
                step_boot_layout.setVisibility(View.VISIBLE);
                sleep_layout.setVisibility(View.GONE);
                sleep_boot_layout.setVisibility(View.GONE);
                heart_layout.setVisibility(View.GONE);
                heart_boot_layout.setVisibility(View.GONE);
                sport_layout.setVisibility(View.GONE);
                sport_boot_layout.setVisibility(View.GONE);
                bloodPressure_layout.setVisibility(View.GONE);
                bloodpressure_boot_layout.setVisibility(View.GONE);
            } else if ("sleep".equals(type)) {
                share_view_layout.setBackground(getResources().getDrawable(R.drawable.share_bg_excessive_sleep));
                scrollView.setBackgroundColor(getResources().getColor(R.color.share_scrollView_sleep));
                // All four values are minutes; initSleepData splits each into hours and remaining
                // minutes.
                int totalSleep = bundle.getInt("totalSleeps");
                int deep_sleep = bundle.getInt("deepSleeps");
                int light_sleep = bundle.getInt("lightSleeps");
                int awake = bundle.getInt("awakeSleeps");
                initSleepData(totalSleep, deep_sleep, light_sleep, awake);
                step_layout.setVisibility(View.GONE);
                step_boot_layout.setVisibility(View.GONE);
                sleep_layout.setVisibility(View.VISIBLE);
                sleep_boot_layout.setVisibility(View.VISIBLE);
                heart_layout.setVisibility(View.GONE);
                heart_boot_layout.setVisibility(View.GONE);
                sport_layout.setVisibility(View.GONE);
                sport_boot_layout.setVisibility(View.GONE);
                bloodPressure_layout.setVisibility(View.GONE);
                bloodpressure_boot_layout.setVisibility(View.GONE);
            } else if ("heart".equals(type)) {
                share_view_layout.setBackground(getResources().getDrawable(R.drawable.share_bg_excessive_heart));
                scrollView.setBackgroundColor(getResources().getColor(R.color.share_scrollView_heart));
                // Reading an average of 0 makes initHeartData show dashes for all three values.
                int average_hearts = bundle.getInt("averageHearts");
                int max_hearts = bundle.getInt("maxHearts");
                int min_hearts = bundle.getInt("minHearts");
                initHeartData(average_hearts, max_hearts, min_hearts);
                step_layout.setVisibility(View.GONE);
                step_boot_layout.setVisibility(View.GONE);
                sleep_layout.setVisibility(View.GONE);
                sleep_boot_layout.setVisibility(View.GONE);
                heart_layout.setVisibility(View.VISIBLE);
                heart_boot_layout.setVisibility(View.VISIBLE);
                sport_layout.setVisibility(View.GONE);
                sport_boot_layout.setVisibility(View.GONE);
                bloodPressure_layout.setVisibility(View.GONE);
                bloodpressure_boot_layout.setVisibility(View.GONE);
            } else if ("bloodPressure".equals(type)) {
                // Blood pressure reuses the heart background and colour, shows the two strings
                // exactly as passed, and changes the visibility of only its own two layouts.
                share_view_layout.setBackground(getResources().getDrawable(R.drawable.share_bg_excessive_heart));
                scrollView.setBackgroundColor(getResources().getColor(R.color.share_scrollView_heart));
                String max = bundle.getString("BloodPressure_Max");
                String min = bundle.getString("BloodPressure_Min");
                share_bloodpressure_max_tx.setText(max);
                share_bloodpressure_min_tx.setText(min);
                bloodPressure_layout.setVisibility(View.VISIBLE);
                bloodpressure_boot_layout.setVisibility(View.VISIBLE);
            } else if ("sport".equals(type)) {
                share_view_layout.setBackground(getResources().getDrawable(R.drawable.share_bg_excessive_step));
                scrollView.setBackgroundColor(getResources().getColor(R.color.share_scrollView_step));
                int sportMode = bundle.getInt("DeviceSportType");
                int sportSteps = bundle.getInt("DeviceSportSteps");
                int sportMins = bundle.getInt("DeviceSportTime");
                int sportCal = 0;
                step_layout.setVisibility(View.GONE);
                step_boot_layout.setVisibility(View.GONE);
                sleep_layout.setVisibility(View.GONE);
                sleep_boot_layout.setVisibility(View.GONE);
                heart_layout.setVisibility(View.GONE);
                heart_boot_layout.setVisibility(View.GONE);
                sport_layout.setVisibility(View.VISIBLE);
                sport_boot_layout.setVisibility(View.VISIBLE);
                bloodPressure_layout.setVisibility(View.GONE);
                bloodpressure_boot_layout.setVisibility(View.GONE);
                // Only modes 0x0400, 0x08 and 0x09 read a calorie value from the bundle. Every
                // other mode keeps sportCal at 0, and initSportData then computes calories from
                // steps, mode and minutes instead.
                switch (sportMode) {
                    case 0x0400:
                        sportCal = bundle.getInt("DeviceSportcal");
                        break;
                    case 0x08:
                    case 0x09:
                        sportCal = bundle.getInt("DeviceSportcal");
                        break;
                    default:
                        break;
                }
                initSportData(sportMode, sportSteps, sportMins, sportCal);
            }
        }
    }


    /**
     * 初始化运动信息
     *
     * @param sportMode  类型
     * @param sportSteps 步数
     * @param sportMins  时长
     * @param sportCal   卡路里
     */
    private void initSportData(int sportMode, int sportSteps, int sportMins, int sportCal) {
        // The pattern is replaced at once, so formatting uses ",##0.00": grouped thousands and
        // exactly two decimals. For example, 1234.5 becomes "1,234.50" in an English locale.
        DecimalFormat df = new DecimalFormat(",##0");
        df.applyPattern(",##0.00");
        // Sets the sport label for modes 0x01, 0x02, 0x0A, 0x10 and 0x11. Any other mode leaves
        // the label unchanged here, though the second switch may still set it.
        switch (sportMode) {
            case 0x01:
                sport_type_text.setText(getResources().getString(R.string.device_sport_mode_running));
                break;
            case 0x02:
                sport_type_text.setText(getResources().getString(R.string.device_sport_mode_bicycle));
                break;
            case 0x0A:
                sport_type_text.setText(getResources().getString(R.string.device_sport_mode_swimming));
                break;
            case 0x10:
                sport_type_text.setText(getResources().getString(R.string.device_sport_mode_pingpong));
                break;
            case 0x11:
                sport_type_text.setText(getResources().getString(R.string.device_sport_mode_badminton));
                break;
            default:
                break;
        }
        String temp = "";
        // The calorie text defaults to calcSportCalorie2's estimate from steps, mode and minutes.
        // The switch below may replace both this value and the label.
        temp = df.format(BleFragmentActivity.calcSportCalorie2(sportSteps, sportMode, sportMins));
        // For 0x0400, 0x08 and 0x09 the label is set here, and the calorie value passed in from
        // the bundle replaces the computed estimate.
        switch (sportMode) {
            case 0x0400:
                sport_type_text.setText(getResources().getString(R.string.device_sport_mode_bicycle));
                temp = df.format(sportCal);
                break;
            case 0x08:
                sport_type_text.setText(getResources().getString(R.string.device_sport_mode_running));
                temp = df.format(sportCal);
                break;
            case 0x09:
                sport_type_text.setText(getResources().getString(R.string.device_sport_mode_swimming));
                temp = df.format(sportCal);
                break;
            default:
                break;
        }
        // Splits the duration into whole hours and the minutes left over; for example, 135 minutes
        // shows as "2" and "15".
        sport_hours_text.setText(sportMins / 60 + "");
        sport_minute_text.setText(sportMins % 60 + "");
        sport_cal_text.setText(temp + "");
    }

    /**
     * An average of 0 counts as no measurement, so all three fields show "--" even if min or max
     * is non-zero.
     */
    private void initHeartData(int average_hearts, int max_hearts, int min_hearts) {
        if (average_hearts == 0) {
            share_heart_average_tx.setText("--");
            share_heart_min_tx.setText("--");
            share_heart_max_tx.setText("--");
        } else {
            share_heart_average_tx.setText(average_hearts + "");
            share_heart_min_tx.setText(min_hearts + "");
            share_heart_max_tx.setText(max_hearts + "");
        }
    }

    private void initSleepData(int totalSleep, int deep_sleep, int light_sleep, int awake) {
        // Integer division and remainder split the minutes; for example, totalSleep 450 gives hour
        // "7" and minute "30". Each detail value is passed to sleep_activity_fmt2 as hours, then
        // minutes.
        sleep_total_text_minute.setText(totalSleep % 60 + "");
        sleep_total_text_hour.setText(totalSleep / 60 + "");
        share_awake_tx.setText(String.format(getResources().getString(R.string.sleep_activity_fmt2), awake / 60, awake % 60));
        share_light_tx.setText(String.format(getResources().getString(R.string.sleep_activity_fmt2), light_sleep / 60, light_sleep % 60));
        share_deep_tx.setText(String.format(getResources().getString(R.string.sleep_activity_fmt2), deep_sleep / 60, deep_sleep % 60));
    }

    private void initStepData(int step, String time) {
        // Distance comes from the step count via calcDistance; later it is divided by 1000 and
        // truncated to two decimals.
        int distance = BleFragmentActivity.calcDistance(step);
        DecimalFormat df = new DecimalFormat(",##0");
        df.applyPattern(",##0.00");
        // The calorie value from calcCalorie2 is divided by 1000 before formatting; for example,
        // 52340 is shown as "52.34".
        float calorie = BleFragmentActivity.calcCalorie2(step) / 1000.0F;
        // The distance-unit setting is stored as a string and defaults to "0". Integer.valueOf
        // below throws if the stored value is not numeric.
        String _distanceUnit = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "DistanceUnit", "0");

        String distance_Unit = "";
        String distance_s = "";
        // The two cases compute the same number and differ only in the unit label. ROUND_DOWN
        // truncates, so 1567 gives 1.56. Converting back through double drops trailing zeros, so
        // 1500 shows as "1.5". Any other setting leaves both the distance and the unit text empty.
        switch (Integer.valueOf(_distanceUnit)) {
            case 0:
                distance_Unit = getResources().getString(R.string.distance_unit_km);
                distance_s = String.valueOf(new BigDecimal(distance / 1000.0).setScale(2, BigDecimal.ROUND_DOWN).doubleValue());
                break;
            case 1:
                distance_Unit = getResources().getString(R.string.distance_unit_mile);
                distance_s = String.valueOf(new BigDecimal(distance / 1000.0).setScale(2, BigDecimal.ROUND_DOWN).doubleValue());
                break;
            default:
                break;
        }
        step_text.setText(String.valueOf(step));
        distance_text.setText(distance_s);
        distance_unit.setText(distance_Unit);
        cal_text.setText(df.format(calorie) + "");
        cal_unit.setText(getResources().getString(R.string.calorie_unit));
    }

    private void initview() {
        scrollView = (HorizontalScrollView) findViewById(R.id.scrollView);

        share_view_layout = (LinearLayout) findViewById(R.id.share_view_layout);

        step_layout = (LinearLayout) findViewById(R.id.step_layout);
        step_boot_layout = (LinearLayout) findViewById(R.id.step_boot_layout);

        sleep_layout = (LinearLayout) findViewById(R.id.sleep_layout);
        sleep_boot_layout = (LinearLayout) findViewById(R.id.sleep_boot_layout);

        heart_layout = (LinearLayout) findViewById(R.id.heart_layout);
        heart_boot_layout = (LinearLayout) findViewById(R.id.heart_boot_layout);

        sport_layout = (LinearLayout) findViewById(R.id.sport_layout);
        sport_boot_layout = (LinearLayout) findViewById(R.id.sport_boot_layout);

        bloodPressure_layout = (LinearLayout) findViewById(R.id.bloodPressure_layout);
        bloodpressure_boot_layout = (LinearLayout) findViewById(R.id.bloodpressure_boot_layout);

        qq_share = (LinearLayout) findViewById(R.id.qq_share);
        facebook_share = (LinearLayout) findViewById(R.id.facebook_share);
        weibo_share = (LinearLayout) findViewById(R.id.weibo_share);
        share_wx = (LinearLayout) findViewById(R.id.share_wx);
        qzone_share_ = (LinearLayout) findViewById(R.id.qzone_share_);
        wx_f_share = (LinearLayout) findViewById(R.id.wx_f_share);
        twitter_share = (LinearLayout) findViewById(R.id.twitter_share);
        whatsapp_share = (LinearLayout) findViewById(R.id.whatsapp_share);
        civUserIcon = (CircleImageView) findViewById(R.id.civUserIcon);
        name = (TextView) findViewById(R.id.name);
        time_tx = (TextView) findViewById(R.id.time);

        //设置头像
        String headImgPath = SysUtils.createSDCardDir("/smartwristband2/imgs");
        // The avatar is touched only when the image directory path is non-empty. If headimg.jpg
        // exists it is decoded; otherwise the default male drawable is used. A read error is only
        // printed, and the view keeps its layout image.
        if (headImgPath.length() != 0) {
            headImgPath += "/headimg.jpg";
            if (SysUtils.fileIsExists(headImgPath)) {
                File file = new File(headImgPath);

                try {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), Uri.fromFile(file));
                    civUserIcon.setImageBitmap(bitmap);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                civUserIcon.setImageResource(R.drawable.male);
            }
        }

        // The nickname is shown only while a passport value is stored; with an empty passport the
        // name view is cleared.
        String passportStr = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "passport", "");
        String userNameStr = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "nickname", "");
        name.setText(userNameStr);
        if (passportStr.length() == 0) {
            name.setText("");
        } else {
            name.setText(userNameStr);
        }
        step_text = (TextView) findViewById(R.id.step_text);
        distance_text = (TextView) findViewById(R.id.distance_text);
        cal_text = (TextView) findViewById(R.id.cal_text);
        distance_unit = (TextView) findViewById(R.id.distance_unit);
        cal_unit = (TextView) findViewById(R.id.cal_unit);
        sleep_total_text_minute = (TextView) findViewById(R.id.sleep_total_text_minute);
        sleep_total_text_hour = (TextView) findViewById(R.id.sleep_total_text_hour);
        share_awake_tx = (TextView) findViewById(R.id.share_awake_tx);
        share_light_tx = (TextView) findViewById(R.id.share_light_tx);
        share_deep_tx = (TextView) findViewById(R.id.share_deep_tx);
        share_heart_average_tx = (TextView) findViewById(R.id.share_heart_average_tx);
        share_heart_min_tx = (TextView) findViewById(R.id.share_heart_min_tx);
        share_heart_max_tx = (TextView) findViewById(R.id.share_heart_max_tx);
        sport_type_text = (TextView) findViewById(R.id.sport_type_text);
        sport_hours_text = (TextView) findViewById(R.id.sport_hours_text);
        sport_minute_text = (TextView) findViewById(R.id.sport_minute_text);
        sport_cal_text = (TextView) findViewById(R.id.sport_cal_text);
        share_bloodpressure_max_tx = (TextView) findViewById(R.id.share_bloodpressure_max_tx);
        share_bloodpressure_min_tx = (TextView) findViewById(R.id.share_bloodpressure_min_tx);

        // All eight share buttons are routed to this activity's onClick, which tells them apart by
        // view id.
        qq_share.setOnClickListener(this);
        facebook_share.setOnClickListener(this);
        weibo_share.setOnClickListener(this);
        share_wx.setOnClickListener(this);
        qzone_share_.setOnClickListener(this);
        wx_f_share.setOnClickListener(this);
        twitter_share.setOnClickListener(this);
        whatsapp_share.setOnClickListener(this);

        RelativeLayout llBack = (RelativeLayout) findViewById(R.id.llBack);
        // The back area only closes the activity; nothing is saved or shared.
        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppDataShareActivity.this.finish();
            }
        });
    }

    /**
     * share
     * <p/>
     * 分享
     */
    @Override
    public void onClick(View v) {
        //截图
        saveSharePicture(share_view_layout);
        // The screenshot has already been written above for every click that reaches here,
        // including ids the switch ignores. Facebook alone goes through the OnekeyShare dialog;
        // the other platforms are shared directly.
        switch (v.getId()) {
            case R.id.qq_share:
                shareByName(QQ.NAME);
                break;
            case R.id.facebook_share:
                shareByOnekeyshare(Facebook.NAME);
                break;
            case R.id.weibo_share:
                shareByName(SinaWeibo.NAME);
                break;
            case R.id.share_wx:
                shareByName(Wechat.NAME);
                break;
            case R.id.qzone_share_:
                shareByName(QZone.NAME);
                break;
            case R.id.wx_f_share:
                shareByName(WechatMoments.NAME);
                break;
            case R.id.twitter_share:
                shareByName(Twitter.NAME);
                break;
            case R.id.whatsapp_share:
                shareByName(WhatsApp.NAME);
                break;
            default:
                break;
        }
    }

    private void shareByName(String name) {
        // Builds image-only share parameters pointing at the screenshot written just before by
        // saveSharePicture.
        Platform.ShareParams params = new Platform.ShareParams();
        params.setShareType(Platform.SHARE_IMAGE);
        params.setImagePath(imgPath + "/share.jpg");
        Platform platform = ShareSDK.getPlatform(name);
        // A null platform from ShareSDK ends the share with the "not installed" toast before any
        // listener is set.
        if (platform == null) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.app_data_share_app_not_install), Toast.LENGTH_SHORT).show();
            return;
        }
        // Each outcome is reported only as a toast; the error toast appends the throwable's text
        // to the error message.
        platform.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.app_data_share_error) + throwable.toString(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onComplete(Platform platform, int i, HashMap hashMap) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.app_data_share_completed), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel(Platform platform, int i) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.app_data_share_canceled), Toast.LENGTH_SHORT).show();
            }
        });

        platform.share(params);
    }

    private void shareByOnekeyshare(String name) {
        // Hands the image and a fixed target platform to the OnekeyShare dialog, which then runs
        // the share itself.
        OnekeyShare os = new OnekeyShare();
        os.setImagePath(imgPath + "/share.jpg");
        os.setPlatform(name);
        os.show(this);
    }

    /**
     * 保存截图
     *
     * @param view
     */
    private void saveSharePicture(View view) {
        // The drawing cache must be on for getDrawingCache to give a bitmap of the view's current
        // content.
        view.setDrawingCacheEnabled(true);
        BufferedOutputStream bos = null;
        Bitmap bitmap = null;
        try {
            File file = new File(imgPath + "/share.jpg");
            bos = new BufferedOutputStream(new FileOutputStream(file));

            bitmap = view.getDrawingCache();
            // Compresses at JPEG quality 80, writing to share.jpg and replacing any earlier
            // screenshot at that path.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            bos.flush();
            bos.close();
        } catch (Exception e) {
            // Any failure, such as an unwritable directory or a null cache bitmap, is only
            // printed; the caller goes on to share anyway.
            e.printStackTrace();
        }

        // Runs whether or not the save succeeded, so the next screenshot is rendered fresh instead
        // of reusing the cached bitmap.
        view.setDrawingCacheEnabled(false);
    }
}
