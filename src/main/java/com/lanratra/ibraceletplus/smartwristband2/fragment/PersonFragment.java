/*
 * Backs the personal tab of the main screen: it shows the user's name and avatar and the stored
 * step and sleep goals, and holds rows for help, feedback, about, a female reminder, the account
 * page and exiting the app. Settings are read from and written to the running-data store through
 * IBraceletplusSQLiteHelper, under string keys such as goal_step, goal_sleep, passport and
 * Enable_google_fit. Changing the avatar chains three activity results. An album pick or camera
 * capture leads to a system crop that writes headimg.jpg, and that file is then decoded and, for a
 * logged-in user, uploaded on a worker thread whose reply comes back through a Handler. A
 * broadcast receiver registered in onCreateView and removed in onDestroy re-runs the device check
 * that decides whether the female reminder row is visible.
 */
package com.lanratra.ibraceletplus.smartwristband2.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.lanratra.ibraceletplus.smartwristband2.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband2.newui.FeedBackActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.FemaleReminderActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.PersonInfoActivity;
import com.lanratra.ibraceletplus.smartwristband2.theme.premier.AboutActivity;
import com.lanratra.ibraceletplus.smartwristband2.theme.premier.HtmlContentActivity;
import com.lanratra.ibraceletplus.smartwristband2.util.MatchUtil;
import com.lanratra.ibraceletplus.smartwristband2.util.SysUtils;
import com.wangjie.wheelview.WheelView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import me.imid.view.SwitchButton;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the rows wired in onCreateView; the goal rows, the avatar and the
 * switch get their own listeners instead.
 */
public class PersonFragment extends Fragment implements View.OnClickListener {
    private LinearLayout set_step_goal_layout;
    private LinearLayout set_sleep_goal_layout;
    private TextView set_sleep_goal;
    private TextView set_step_goal;
    private LinearLayout setting_help;
    private LinearLayout about_layout;
    private String username;
    private TextView tvUserName;
    private MainActivity mainActivity;
    private CircleImageView civUserIcon;

    /**
     * Crop output target (headimg.jpg), which is also the file read back after cropping and the
     * one uploaded; stays null when the image directory could not be created.
     */
    private Uri imageUri = null;
    /**
     * Camera capture target (headimg_temp.jpg), which is then handed to the crop step as its
     * input.
     */
    private Uri imageUricrop = null;
    private String curAvatarFilename;
    /**
     * Assigned only when a logged-in avatar change starts an upload; each change starts a new
     * thread.
     */
    protected Thread updateUserAvatarThread;
    private LinearLayout exit_app_layout;
    private LinearLayout female_reminder;
    private LinearLayout feedback_layout;
    private LinearLayout googlefit;
    private SwitchButton google_fit_switch;

    /**
     * Step goal choices run from 2000 to 50000 in steps of 100, giving (50000 - 2000) / 100 + 1 =
     * 481 wheel entries; a stored goal maps to wheel index (goal - 2000) / 100.
     */
    int baseGoalStep = 2000;
    int maxGoalStep = 50000;
    int goalStepDelta = 100;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host is cast to MainActivity, so this fragment must be hosted by it; every dialog,
        // intent and receiver below goes through mainActivity.
        View view = inflater.inflate(R.layout.fragment_person, container, false);
        mainActivity = (MainActivity) getActivity();
        view.findViewById(R.id.person_info_layout).setOnClickListener(this);
        set_step_goal_layout = (LinearLayout)view.findViewById(R.id.set_step_goal_layout);
        set_sleep_goal_layout = (LinearLayout)view.findViewById(R.id.set_sleep_goal_layout);
        set_sleep_goal = (TextView)view.findViewById(R.id.set_sleep_goal);
        set_step_goal = (TextView)view.findViewById(R.id.set_step_goal);
        setting_help = (LinearLayout)view.findViewById(R.id.setting_help);
        about_layout = (LinearLayout)view.findViewById(R.id.about_layout);
        exit_app_layout = (LinearLayout)view.findViewById(R.id.exit_app_layout);
        googlefit = (LinearLayout)view.findViewById(R.id.googlefit);

        civUserIcon = (CircleImageView)view.findViewById(R.id.civUserIcon);
        female_reminder = (LinearLayout)view.findViewById(R.id.female_reminder);

        feedback_layout = (LinearLayout)view.findViewById(R.id.feedback_layout);

        tvUserName = (TextView)view.findViewById(R.id.tvUserName);
        setting_help.setOnClickListener(this);
        about_layout.setOnClickListener(this);
        exit_app_layout.setOnClickListener(this);
        female_reminder.setOnClickListener(this);
        feedback_layout.setOnClickListener(this);
        // initdefault writes into tvUserName, set_step_goal, set_sleep_goal and the goal layouts,
        // so it must run after those views are looked up above.
        initdefault();

        if (civUserIcon != null) {
            civUserIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Resources res = getResources();
                    // Item index 0 is the album and 1 is the camera; the dialog is dismissed
                    // before either one launches its activity.
                    new AlertDialog.Builder(mainActivity)
                            .setTitle(R.string.change_avata)
                            .setItems(new String[]{res.getString(R.string.change_avata_from_album), res.getString(R.string.change_avata_from_camera)}, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    switch (which) {
                                        case 0:
                                            getImageFromAlbum();
                                            break;
                                        case 1:
                                            getImageFromCamera();
                                            break;
                                    }
                                }
                            })
                            .setNegativeButton(R.string.action_cancel, null)
                            .show();
                }
            });
        }

        // This is the same directory initdefault uses. An empty path means it could not be made,
        // and then the icon keeps whatever the layout gives it.
        String photo_path = SysUtils.createSDCardDir("/smartwristband2/imgs");

        if (photo_path.length() != 0) {
            String img_path = photo_path + "/headimg.jpg";
            // A saved avatar from an earlier crop is shown if present, otherwise the default
            // drawable; if loading fails the exception is only printed.
            if (SysUtils.fileIsExists(img_path)) {
                File file = new File(img_path);
                Bitmap bitmap = null;
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(mainActivity.getContentResolver(), Uri.fromFile(file));
                    civUserIcon.setImageBitmap(bitmap);
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                civUserIcon.setImageResource(R.drawable.male);
            }
        }

        google_fit_switch = (SwitchButton)view.findViewById(R.id.google_fit_switch);

        // The flag is stored as the text "true" or "false" and parsed with Boolean.valueOf, so a
        // missing entry falls back to "false" and the switch starts off.
        google_fit_switch.setChecked(Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "Enable_google_fit",
                String.valueOf("false"))));

        google_fit_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Each toggle persists the new state and mirrors it into the static
                // MainActivity.google_fit_enable flag. Turning it off only records the choice,
                // while turning it on also calls mainActivity.OpenGoogleFit.
                IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "Enable_google_fit",
                        String.valueOf(isChecked));
                MainActivity.google_fit_enable = isChecked;
                //判断是否登录Google Fit
                if(isChecked) {
                    mainActivity.OpenGoogleFit();
                }
            }
        });

        // Decides the female reminder row's visibility now; the receiver registered next repeats
        // this whenever a device version notification arrives, since the stored version feeds the
        // check.
        HiddenOrShow();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("smartwristband2.ACTION_NOTIFY_GET_DEVICEVERSION");
        mainActivity.registerReceiver(receiver, intentFilter);

        return view;
    }


    /**
     * Reacts only to the device version action and re-runs HiddenOrShow so the row follows the
     * newly reported firmware.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("smartwristband2.ACTION_NOTIFY_GET_DEVICEVERSION")) {
                HiddenOrShow();
            }
        }
    };

    @Override
    public void onDestroy() {
        if (mainActivity != null) {
            // Removes the receiver added in onCreateView; mainActivity is null only if
            // onCreateView never ran, in which case there is nothing to remove.
            mainActivity.unregisterReceiver(receiver);
        }
        super.onDestroy();
    }
    /**
     * Default passed to the store lookup in getdeviceVersion, so an unknown firmware version reads
     * as an empty string.
     */
    private String deviceVersion = "";
    /**
     * Hides the female reminder row first, then shows it only when every condition holds. The
     * connected device name must match one of the listed names, and the decoded version string
     * must be exactly 12 characters. MatchUtil.supportFemale must also accept its characters at
     * indexes 4 to 7, and the stored Gender must be anything but 1, with a missing Gender counted
     * as 1. The early return covers calls made before the row has been bound.
     */
    private void HiddenOrShow() {
        if (female_reminder==null) return;

        String bname = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper).getBleDeviceName();
        // The stored version goes through SysUtils.hexStr2Str, and the text that comes out is what
        // the length and substring tests below examine.
        String strdeviceVersion = SysUtils.hexStr2Str(getdeviceVersion());

        female_reminder.setVisibility(View.GONE);
        if(bname!=null && (SysUtils.isDeviceName(bname, "power watch") ||
                SysUtils.isDeviceName(bname, "power watch+") ||
                SysUtils.isDeviceName(bname, "power watch2") ||
                SysUtils.isDeviceName(bname, "PL-3330") ||
                SysUtils.isDeviceName(bname, "BTD0176") ||
                SysUtils.isDeviceName(bname, "TOUCHGO2.5") ||
                SysUtils.isDeviceName(bname, "Smart Watch") ||
                SysUtils.isDeviceName(bname, "CA2105") ||
                SysUtils.isDeviceName(bname, "AQ134"))){
            if(strdeviceVersion.length()==12) {
                // substring(4, 8) takes the four characters at indexes 4 to 7 of the 12.
                if (MatchUtil.supportFemale(strdeviceVersion.substring(4, 8)) && Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "Gender", "1")) != 1)
                    female_reminder.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Firmware versions are kept per device under "device_fw_" plus the device address with its
     * colons removed; with no address the key is just "device_fw_".
     */
    private String getdeviceVersion() {
        String mac="";
        BleDeviceItem ble = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
        String deviceAddress = ble.getBleDeviceAddress();
        if (deviceAddress != null) {
            mac = deviceAddress.replaceAll(":", "");
        }
        return IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "device_fw_" + mac, deviceVersion);
    }

    @Override
    public void onResume() {
        if (tvUserName == null) return;
        // Repeats the name logic from initdefault so that a login or nickname change made in
        // another screen shows on return. No passport token gives the demo user label; otherwise
        // the name reads nickname(username).
        String token = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "passport", "");
        username = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "username", "");
        tvUserName.setText(username);

        if (token.length() == 0) {
            username = getResources().getString(R.string.demo_user);
            tvUserName.setText(R.string.demo_user);
        } else {
            String nickname_temp = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "nickname", "");
            tvUserName.setText(nickname_temp + "(" + username + ")");
        }
        HiddenOrShow();
        super.onResume();
    }

    /**
     * Sets up the avatar file URIs, shows the user name and both goals, and wires the two goal
     * dialogs, reading every value from the running-data store.
     */
    private void initdefault() {
        String photo_path = SysUtils.createSDCardDir("/smartwristband2/imgs");
        if (photo_path.length() != 0) {
            File file = new File(photo_path + "/headimg.jpg");
            File filecrop = new File(photo_path + "/headimg_temp.jpg");
            imageUri = Uri.fromFile(file);
            curAvatarFilename = file.getPath();
            imageUricrop = Uri.fromFile(filecrop);
        }

        // An empty passport token is treated as not logged in, and the name is replaced by the
        // demo user label. Otherwise the text is the nickname with the username in parentheses,
        // e.g. nickname "nick" and username "u1" give "nick(u1)".
        String token = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "passport", "");
        username = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "username", "");
        tvUserName.setText(username);
        if (token.length() == 0) {
            username = getResources().getString(R.string.demo_user);
            tvUserName.setText(R.string.demo_user);
        } else {
            String nickname_temp = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "nickname", "");
            tvUserName.setText(nickname_temp + "(" + username + ")");
        }

        // The defaults are 4000 steps and 480 minutes when nothing is stored.
        String step = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_step", String.valueOf(4000));
        set_step_goal.setText(step);
        String sleep = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_sleep", String.valueOf(480));
        // The sleep goal is stored as total minutes: 480 gives 480 / 60 = 8 hours and 480 % 60 = 0
        // minutes, shown as 8, the hour label, 0, the minute label.
        int goal_hour = Integer.valueOf(sleep) / 60;
        int goal_min = Integer.valueOf(sleep) % 60;
        set_sleep_goal.setText(goal_hour+getResources().getString(R.string.sleep_hour)+goal_min+getResources().getString(R.string.sleep_min));

        set_step_goal_layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                // (50000 - 2000) / 100 + 1 = 481 labels, from "2000" at index 0 to "50000" at
                // index 480.
                int cnt = (maxGoalStep - baseGoalStep)/goalStepDelta + 1;
                final String[] items = new String[cnt];
                for (int i = 0; i < cnt; ++i) {
                    items[i] = String.valueOf(baseGoalStep + i*goalStepDelta);
                }
                // The stored goal is read fresh on every open so the wheel starts on the current
                // value, e.g. 4000 selects index (4000 - 2000) / 100 = 20.
                int iGoalstep = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,"goal_step",String.valueOf(4000)));

                LayoutInflater inflater = (LayoutInflater) view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View widgetView = inflater.inflate(R.layout.wheel_view, null);
                final WheelView wv = (WheelView) widgetView.findViewById(R.id.wheel_view_wv);
                wv.setItems(Arrays.asList(items));
                wv.setSeletion((iGoalstep-baseGoalStep)/goalStepDelta);

                new AlertDialog.Builder(mainActivity)
                        .setView(widgetView)
                        .setTitle(getResources().getString(R.string.goal_step_title))
                        .setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The wheel index maps back to steps linearly, e.g. index 20 gives
                                // 2000 + 20 * 100 = 4000; the label and the stored goal_step are
                                // updated together.
                                int selectedeIndex = wv.getSeletedIndex();
                                final int goalstep = baseGoalStep + selectedeIndex*goalStepDelta;
                                set_step_goal.setText(String.valueOf(goalstep));
                                IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_step", String.valueOf(goalstep));
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.action_cancel), null)
                        .show();
            }
        });

        set_sleep_goal_layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                LayoutInflater inflater = (LayoutInflater) view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View widgetView = inflater.inflate(R.layout.set_time, null);
                final NumberPicker set_hour = (NumberPicker)widgetView.findViewById(R.id.set_hour);
                final NumberPicker set_min = (NumberPicker)widgetView.findViewById(R.id.set_min);
                String sleep = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_sleep", String.valueOf(480));
                int goal_hour = Integer.valueOf(sleep) / 60;
                int goal_min = Integer.valueOf(sleep) % 60;
                // Hours range from 1 to 24 and minutes from 0 to 59, so a chosen goal spans 60 to
                // 1440 minutes.
                set_hour.setMaxValue(24);
                set_hour.setMinValue(1);
                set_min.setMinValue(0);
                set_min.setMaxValue(59);
                set_hour.setValue(goal_hour);
                set_min.setValue(goal_min);

                // At 24 hours the minute picker is pinned to 0, which caps the goal at 24 * 60 =
                // 1440 minutes; the listener below keeps this rule as the hour changes.
                if (goal_hour == 24) {
                    set_min.setMinValue(0);
                    set_min.setMaxValue(0);
                }
                //关闭父布局焦点方式 避免弹出键盘
                set_hour.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                set_min.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

                // 设置监听
                set_hour.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        // Moving to 24 shrinks the minute range to just 0, and leaving 24 restores
                        // 0 to 59.
                        if (newVal == 24) {
                            set_min.setMinValue(0);
                            set_min.setMaxValue(0);
                        } else {
                            set_min.setMinValue(0);
                            set_min.setMaxValue(59);
                        }
                    }
                });
                new AlertDialog.Builder(mainActivity)
                        .setView(widgetView)
                        .setTitle(R.string.goal_sleep_title)
                        .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Converts back to total minutes, e.g. 7 h 30 min gives 7 * 60 +
                                // 30 = 450, stored under goal_sleep in the form initdefault reads.
                                int hour = set_hour.getValue();
                                int min = set_min.getValue();
                                String mins = String.valueOf(hour * 60 + min);
                                IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "goal_sleep", String.valueOf(mins));
                                set_sleep_goal.setText(hour+getResources().getString(R.string.sleep_hour)+min+getResources().getString(R.string.sleep_min));
                            }
                        })
                        .setNegativeButton(R.string.action_cancel, null)
                        .show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the feedback and about cases use this intent; the other cases build their own.
        Intent intent = new Intent();

        // The device name is looked up on every click, though only the help case uses it.
        BleDeviceItem ble = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
        String bname = ble.getBleDeviceName();

        switch (v.getId()) {
            case R.id.setting_help:
                // Help content opens only for the same device names HiddenOrShow checks; any other
                // name, or none, gets the disconnected toast instead.
                if (bname != null && (SysUtils.isDeviceName(bname, "power watch") ||
                        SysUtils.isDeviceName(bname, "power watch+") ||
                        SysUtils.isDeviceName(bname, "power watch2") ||
                        SysUtils.isDeviceName(bname, "PL-3330") ||
                        SysUtils.isDeviceName(bname, "BTD0176") ||
                        SysUtils.isDeviceName(bname, "TOUCHGO2.5") ||
                        SysUtils.isDeviceName(bname, "Smart Watch") ||
                        SysUtils.isDeviceName(bname, "CA2105") ||
                        SysUtils.isDeviceName(bname, "AQ134"))) {
                    Intent helpIntent = new Intent(mainActivity, HtmlContentActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("title_name", getResources().getString(R.string.setting_help));
                    bundle.putInt("type", 0);
                    helpIntent.putExtras(bundle);
                    startActivity(helpIntent);
                } else {
                    Toast.makeText(mainActivity, getResources().getString(R.string.app_device_disconnected), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.feedback_layout:
                intent.setClass(mainActivity,FeedBackActivity.class);
                startActivity(intent);
                break;

            case R.id.female_reminder:
                startActivity(new Intent(mainActivity, FemaleReminderActivity.class));
                break;
            case R.id.about_layout:
                intent.setClass(mainActivity, AboutActivity.class);
                startActivity(intent);
                break;
            case R.id.person_info_layout:
                // Started for a result with REQUEST_CHANGE_SETTING, but onActivityResult has no
                // case for that code, so returning triggers nothing here; onResume refreshes the
                // displayed name instead.
                startActivityForResult(new Intent(mainActivity, PersonInfoActivity.class), REQUEST_CHANGE_SETTING);
                break;
            case R.id.exit_app_layout:
                // Both flags are written to the store before the location, service and activity
                // are shut down, because System.exit(0) ends the process right after and nothing
                // later runs.
                IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "P_EXIT_APP", String.valueOf(true));
                mainActivity.startLocation(false);
                IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "ble_disconnect_mode", String.valueOf(true));
                mainActivity.finishService();
                mainActivity.finish();
                System.exit(0);
                break;
            default:
                break;
        }
    }

    protected void getImageFromAlbum() {
        // The pick comes back in onActivityResult as REQUEST_CODE_ALBUM, with the chosen image's
        // URI in the intent data.
        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType("image/*");
        startActivityForResult(i, REQUEST_CODE_ALBUM);
    }

    protected void getImageFromCamera() {
        // The camera writes to imageUricrop instead of returning data, so the result handler reads
        // that file; nothing launches when the image directory cannot be made.
        Intent cameraintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String photo_path = SysUtils.createSDCardDir("/smartwristband2/imgs");
        if (photo_path.length() != 0) {
            cameraintent.putExtra("return-data", false);
            cameraintent.putExtra(MediaStore.EXTRA_OUTPUT, imageUricrop);
            startActivityForResult(cameraintent, REQUEST_CODE_CAMERA);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked, so each case relies on its own input: the album case needs
        // the intent, while the camera and crop cases use the fixed file URIs.
        switch (requestCode) {
            case REQUEST_CODE_ALBUM:
                // With no intent there is no URI to crop, so the flow stops here.
                if (data == null) return;
                startPhotoZoom(data.getData());
                break;

            case REQUEST_CODE_CAMERA:

                String photo_path = SysUtils.createSDCardDir("/smartwristband2/imgs");
                if (photo_path.length() != 0) {
                    // Cropping the captured temp file writes the final avatar to headimg.jpg,
                    // keeping the capture and the result in separate files.
                    startPhotoZoom(imageUricrop);
                }
                break;
            case REQUEST_CODE_CROP:
                // The crop wrote its output to imageUri, so the bitmap is read back from that file
                // rather than from the result intent.
                if (imageUri != null) {
                    Bitmap bitmap = decodeUriAsBitmap(imageUri);
                    setPicToView(bitmap);
                }
                break;
        }
    }

    /**
     * Asks a crop activity for a square 160 by 160 JPEG written to imageUri (headimg.jpg), with
     * the result returning as REQUEST_CODE_CROP. The input is either an album URI or the camera's
     * temp file.
     */
    public void startPhotoZoom(Uri data) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(data, "image/*");
        // 设置裁剪
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 160);
        intent.putExtra("outputY", 160);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // With return-data false the cropped image is not carried in the result intent, which
        // matches the crop case reading imageUri.
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        startActivityForResult(intent, REQUEST_CODE_CROP);
    }

    /**
     * Returns null when the URI cannot be opened or read; setPicToView then ignores the null
     * bitmap.
     */
    private Bitmap decodeUriAsBitmap(Uri uri) {
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(mainActivity.getContentResolver(), uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return bitmap;
    }

    /**
     * Writes the bitmap to the given path as a JPEG at quality 100, then flushes and closes the
     * stream. Exceptions from opening, flushing or closing are printed rather than thrown.
     */
    public void saveMyBitmap(Bitmap bitmap, String fileName) {
        File f = new File(fileName);
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);

        if (fOut != null) {
            try {
                fOut.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (fOut != null) {
            try {
                fOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the upload only for a logged-in user (non-empty passport token) and shows the new
     * image either way. The upload sends the file at curAvatarFilename, which the crop has already
     * written.
     */
    private void setPicToView(Bitmap bitmap) {
        if (bitmap != null) {
            String token = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "passport", "");
            if (token.length() != 0) {
                updateUserAvatarThread = new Thread(updateUserAvatarRunnable);
                updateUserAvatarThread.start();
            }

            if (civUserIcon != null) {
                civUserIcon.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Overwrites fileName (append is false) with a quality-100 JPEG and returns true; any
     * exception is printed and makes it return false.
     */
    public static boolean saveImage(Bitmap bmp, String fileName) {
        try {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fileName, false));
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * These codes keep the album, camera and crop steps apart in onActivityResult;
     * REQUEST_CHANGE_SETTING is used only when launching the account screen.
     */
    private static final int REQUEST_CODE_CAMERA = 11;
    private static final int REQUEST_CODE_CROP = 12;
    private static final int REQUEST_CODE_ALBUM = 10;
    private static final int REQUEST_CHANGE_SETTING = 2;
    /**
     * Makes a blocking HTTP call, so it runs on the worker thread. The envelope holds action_cmd,
     * a seq_id taken from the current time in milliseconds, the API version and the source. Its
     * body carries the passport token as tid, the stored userid as uid, the VID, the file's bytes
     * as Base64 text and the format. The method returns the response body, or an empty string if
     * any step throws.
     */
    private String updateUserAvatar(String filename) {
        HttpPost httpPost = new HttpPost("http://api.wristband-server.example:8081/ronaldo-member");
        JSONObject jsonObject = new JSONObject();
        String strReturn = "";
        try {
            jsonObject.put("action_cmd", "user_headimg_upload");
            jsonObject.put("seq_id", String.valueOf(System.currentTimeMillis()));
            jsonObject.put("version", SysUtils.getApiVersion());
            jsonObject.put("source", "origin");

            JSONObject jsonObjectParams = new JSONObject();
            jsonObjectParams.put("tid", IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "passport", ""));
            jsonObjectParams.put("uid", IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", ""));
            jsonObjectParams.put("vid", SysUtils.getVID());
            String img_data = Base64.encodeToString(SysUtils.readFileSdcardFileBuffer(filename), Base64.DEFAULT);
            jsonObjectParams.put("img", img_data);
            jsonObjectParams.put("format", "jpg");

            jsonObject.put("body", jsonObjectParams);

            StringEntity stringEntity = new StringEntity(jsonObject.toString());
            httpPost.setEntity(stringEntity);
            HttpResponse response = new DefaultHttpClient().execute(httpPost);
            strReturn = EntityUtils.toString(response.getEntity());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strReturn;
    }

    /**
     * Does the network work off the calling thread and passes the reply text to
     * updateUserAvatarHandler inside a message Bundle under the key result.
     */
    Runnable updateUserAvatarRunnable = new Runnable() {
        @Override
        public void run() {
            String result = updateUserAvatar(curAvatarFilename);

            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("result", result);
            msg.setData(data);
            updateUserAvatarHandler.sendMessage(msg);
        }
    };

    /**
     * Built with the no-argument constructor, so it handles messages on the looper of the thread
     * that constructed the fragment rather than on the worker. It parses the reply and hands the
     * whole JSON object to mainActivity.process_authflag when error_code, cast to a string and
     * parsed as an integer, is not 200. An empty or unparseable reply only prints an exception.
     */
    Handler updateUserAvatarHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String strResult = msg.getData().getString("result");
            try {
                JSONObject jsonRoot = new JSONObject(strResult);
                Object eroCode = jsonRoot.get("error_code");
                if (Integer.valueOf((String) eroCode) != 200) {
                    mainActivity.process_authflag(jsonRoot);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
}
