/*
 * Shows one friend's step history for the seven days ending at a given date, and lets the user
 * rename or unfollow that friend. onCreate reads the friend's id, names, photo address and end
 * date from the launching intent and builds the list of date strings. It then starts two
 * background threads. One fetches step data through getFriendData and oprFriendData and posts the
 * chart and totals back to the main thread; the other downloads the photo and hands it to a
 * handler. Unfollowing runs unfollowMember on another thread and reports through handlerUnfollow,
 * renaming goes through remarkMember and the shared ServerDataLoad, and both set RESULT_OK on
 * success.
 */
package com.lanratra.ibraceletplus.smartwristband2.newui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanratra.ibraceletplus.smartwristband2.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.util.HttpDownload;
import com.lanratra.ibraceletplus.smartwristband2.util.SysUtils;
import com.lanratra.ibraceletplus.smartwristband2.widget.LoadingDialog;
import com.keeprapid.serverdataload.ServerDataLoad;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import me.imid.view.HistogramView;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class FriendDataActivity extends BleFragmentActivity {
    /**
     * Number of days shown; it sizes dates, steps and progress and bounds the date-list loop, so
     * changing it changes how many days are requested and charted.
     */
    private int iDays = 7;
    private String TAG = "FriendDataActivity";
    private TextView total_step;
    private TextView avg_step;
    private TextView tvUserName;
    private TextView tvcontact;
    /**
     * Filled oldest first by oprFriendData: dates holds two-digit day-of-month labels, steps holds
     * the daily totals, and progress holds each total divided by goal.
     */
    private String[] dates;
    private int steps[];
    private float progress[];
    private String today;
    private String memberid;
    private String image;
    private String contact;
    private Handler handler;
    private Bitmap bitmap;
    /**
     * Dates sent to the server, newest first: the end date followed by the six days before it.
     */
    private JSONArray datestrlist;
    private JSONArray jaToday;
    private String name = "";
    private String remark = "";
    private String username = "";
    /**
     * Sum of all nonzero daily totals; divided by haveData it gives the average shown.
     */
    private int stepSum = 0;
    /**
     * Chart scale: starts at 100 and is raised to the largest daily total, so every progress value
     * lies between 0 and 1.
     */
    private float goal = 100;
    /**
     * Count of days with a nonzero total. The average divides by this, so zero-step days don't
     * pull it down, and an all-zero week leaves the average text unset.
     */
    private int haveData = 0;

    protected LoadingDialog operatingDialog;
    private ServerDataLoad sdl;
    private AlertDialog alertDialog;
    private ImageView iv_remarks;
    private LinearLayout delete_layout;
    private HistogramView histogramView;
    private String passport;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_friend_data);
        bStopService = false;
        // Created on the main thread, so runnables posted to it from the loader thread can update
        // views.
        handler = new Handler();
        ((LinearLayout) findViewById(R.id.llBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FriendDataActivity.this.finish();
            }
        });

        sdl = new ServerDataLoad(this);
        // Session token kept for the unfollow request.
        passport = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "passport", "");
        total_step = (TextView) findViewById(R.id.total_step);
        avg_step = (TextView) findViewById(R.id.avg_step);
        tvUserName = (TextView) findViewById(R.id.tvUserName);
        tvcontact = (TextView) findViewById(R.id.tvcontact);
        iv_remarks = (ImageView) findViewById(R.id.iv_remarks);
        delete_layout = (LinearLayout) findViewById(R.id.delete_layout);
        histogramView = (HistogramView) findViewById(R.id.histogramView);
        // Down and move events pass the finger's x position to the chart and redraw it; returning
        // true consumes the gesture so later ACTION_MOVE events keep arriving and the highlight
        // follows the finger.
        histogramView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float xPos = event.getX();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        histogramView.setTouchPos(xPos);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        histogramView.setTouchPos(xPos);
                        break;
                }
                histogramView.invalidate();
                return true;
            }
        });

        memberid = getIntent().getStringExtra("memberid");
        name = getIntent().getStringExtra("name");
        remark = getIntent().getStringExtra("remark");
        username = getIntent().getStringExtra("username");
        today = getIntent().getStringExtra("curdate");
        image = getIntent().getStringExtra("image");
        contact = getIntent().getStringExtra("contact");
        dates = new String[iDays];
        steps = new int[iDays];
        progress = new float[iDays];
        String datestrs[] = new String[iDays];
        SimpleDateFormat sdf = new SimpleDateFormat("yyy-MM-dd");
        Date date = new Date();
        // If curdate fails to parse, the catch keeps date as the current time, so the week ends
        // today.
        try {
            date = sdf.parse(today);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        datestrlist = new JSONArray();
        datestrlist.put(today);
        // Walks back one day per pass. datestrlist already holds the end date, so each of the
        // first six passes adds the day just stepped to, giving the end date plus six earlier
        // days; the last pass steps back without adding.
        for (int i = 0; i < iDays; i++) {
            if (i == iDays - 1) {
                datestrs[iDays - 1 - i] = sdf.format(cal.getTime()).substring(5);
            } else {
                datestrs[iDays - 1 - i] = sdf.format(cal.getTime()).substring(8);
            }
            cal.add(Calendar.DATE, -1);
            if (i != iDays - 1) {
                datestrlist.put(sdf.format(cal.getTime()));
            }
        }

        operatingDialog = new LoadingDialog(this);
        operatingDialog.setTips("" + getResources().getString(R.string
                .sport_moments_get_server_data));
        operatingDialog.setCanceledOnTouchOutside(false);
        operatingDialog.show();
        // Network work runs here, off the main thread; the arrays and counters are written on this
        // thread before the posted runnable reads them.
        final Thread trd = new Thread(new Runnable() {
            @Override
            public void run() {
                String result = getFriendData();
                oprFriendData(result);

                // Example: if the busiest day had 8000 steps, goal became 8000 and a 4000-step day
                // gets 0.5.
                for (int i = 0; i < steps.length; i++) {
                    progress[i] = (float) steps[i] / goal;//计算进度百分比
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        operatingDialog.dismiss();
                        histogramView.start(progress, goal, steps, dates);
                        total_step.setText(stepSum + "");
                        if (haveData != 0) {
                            // Integer average over days with data: totals of 3000, 4500 and 0 give
                            // 7500 / 2 = 3750.
                            avg_step.setText(stepSum / haveData + "");
                        }
                    }
                });
            }
        });
        trd.start();

        // Built in onCreate, so its callback runs on the main thread; the download thread only
        // signals it, and a null bitmap leaves the view as it is.
        final Handler handlerImage = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                ImageView civImage = (ImageView) findViewById(R.id.civImage);
                if (bitmap != null) {
                    civImage.setImageBitmap(bitmap);
                }
                return true;
            }
        });
        final Thread trdImage = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The image extra arrives URL-encoded and is decoded before the download.
                    String imageUri = URLDecoder.decode(image, "UTF-8");
                    bitmap = HttpDownload.returnBitMap(imageUri);
                    Message msg = new Message();
                    handlerImage.sendMessage(msg);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
        trdImage.start();

        tvUserName.setText(username);
        // Display name priority is remark, then name, then username; for example, an empty remark
        // with name set shows the name. Both extras must be non-null here.
        if (remark.length() > 0) {
            tvcontact.setText(remark);
        } else if (name.length() > 0) {
            tvcontact.setText(name);
        } else {
            tvcontact.setText(username);
        }

        delete_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(FriendDataActivity.this)
                        .setTitle(R.string.app_info)
                        .setMessage(getResources().getString(R.string.friend_data_delete))
                        .setNegativeButton(R.string.action_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                        .setPositiveButton(R.string.action_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The request runs off the main thread; the result string
                                        // travels in a Bundle to handlerUnfollow, which acts on it
                                        // on the main thread.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                String result = unfollowMember(memberid);
                                                Message msg = new Message();
                                                Bundle data = new Bundle();
                                                data.putString("result", result);
                                                msg.setData(data);
                                                handlerUnfollow.sendMessage(msg);
                                            }
                                        }).start();
                                    }
                                }).show();
            }
        });

        // When the shown member is the logged-in user (ids compared ignoring case), renaming and
        // unfollowing are hidden; otherwise tapping the contact name opens the rename dialog.
        if (!IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "").equalsIgnoreCase(memberid)) {
            tvcontact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog = new AlertDialog.Builder(FriendDataActivity.this).create();
                    // show() comes first because AlertDialog installs its default layout when
                    // shown; setting the content afterwards replaces it with dialog_input.
                    alertDialog.show();
                    Window window = alertDialog.getWindow();
                    window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.WRAP_CONTENT);
                    window.setContentView(R.layout.dialog_input);
                    // Clearing these flags lets the EditText take focus and raise the soft
                    // keyboard inside the dialog.
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    TextView tvName = (TextView) window.findViewById(R.id.tvName);
                    tvName.setText(getResources().getString(R.string.friend_data_edit));
                    TextView tvCancel = (TextView) window.findViewById(R.id.tvWeightCancel);
                    tvCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    });
                    final EditText etWeightVal = (EditText) window.findViewById(R.id.etWeightVal);
                    etWeightVal.setHint(getResources().getString(R.string.friend_data_edit));
                    etWeightVal.setInputType(InputType.TYPE_CLASS_TEXT);
                    TextView tvOk = (TextView) window.findViewById(R.id.tvWeightOk);
                    tvOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Replaces the field with a fresh loading dialog, which remarkMember's
                            // callback dismisses along with alertDialog.
                            operatingDialog = new LoadingDialog(FriendDataActivity.this);
                            operatingDialog.setTips(getResources().getString(R.string
                                    .sport_moments_get_server_data));
                            operatingDialog.setCanceledOnTouchOutside(false);
                            operatingDialog.show();
                            remarkMember(memberid, etWeightVal.getText().toString());
                        }
                    });
                }
            });
        } else {
            iv_remarks.setVisibility(View.GONE);
            delete_layout.setVisibility(View.GONE);

        }
    }

    /**
     * Posts a query_member_detail request and returns the raw response body. It returns an empty
     * string if building, sending or reading fails, which oprFriendData then treats as no data.
     */
    private String getFriendData() {
        String result = "";
        HttpPost request = new HttpPost("http://api.wristband.example:8081/query");
        JSONObject param = new JSONObject();
        try {
            param.put("action_cmd", "query_member_detail");
            // seq_id is the send time in milliseconds, while timestamp below is in whole seconds.
            param.put("seq_id", String.valueOf(System.currentTimeMillis()));
            param.put("version", SysUtils.getApiVersion());
            JSONObject body = new JSONObject();
            body.put("tid", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "passport", ""));
            body.put("vid", "YOUR_VENDOR_ID");
            body.put("memberid", memberid);
            // The device's zone offset in the form given by the Z pattern, such as +0800.
            body.put("timezone", new SimpleDateFormat("Z").format(new Date()));
            body.put("timestamp", System.currentTimeMillis() / 1000);
            body.put("datestrlist", datestrlist);
            param.put("body", body);
            // the body carries the session token, so only the command is logged
            Log.i(TAG, "getFriendData request: " + param.optString("action_cmd"));
            request.setEntity(new StringEntity(param.toString()));
            // 发送请求
            HttpResponse response = new DefaultHttpClient().execute(request);
            result = EntityUtils.toString(response.getEntity());
            Log.i(TAG, "getFriendData result: " + result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Fills the arrays from a response whose error_code is 200. Any other code, or a parse
     * failure, leaves steps at zero and dates unset, and the chart is drawn from those.
     */
    protected void oprFriendData(String reuslt) {
        try {
            JSONObject job = new JSONObject(reuslt);
            int errorCode = job.getInt("error_code");
            if (errorCode == 200) {
                JSONObject body = job.getJSONObject("body");
                JSONArray datalist = body.getJSONArray("datalist");
                jaToday = body.getJSONArray("detail_aggregate");
                int j;
                for (int i = 0; i < datalist.length(); i++) {
                    // Reads the list back to front, so the last element lands at index 0; with
                    // seven entries, i = 0 takes j = 6. A list longer than iDays overruns the
                    // arrays, and the exception is caught with the slots already filled kept.
                    j = datalist.length() - i - 1;
                    JSONObject datalistjob = datalist.getJSONObject(j);
                    // Keeps only the day of month, the characters after the second dash of a
                    // yyyy-MM-dd string.
                    dates[i] = datalistjob.getString("datestr").substring(8);
                    steps[i] = datalistjob.getInt("sum_step");
                    if (steps[i] != 0) {
                        haveData++;
                        stepSum += steps[i];
                    }
                    if (steps[i] > goal) {
                        goal = steps[i];
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends friends_remark through the shared ServerDataLoad; the listener is set before
     * sendOrderThread so the reply reaches it. On code 200 the shown contact name becomes the
     * plain remark, while the request carries it URL-encoded. Either way, both dialogs close.
     */
    private void remarkMember(String memberId, final String remark) {
        JSONObject order = new JSONObject();
        try {
            order.put("tid",
                    IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "passport", ""));
            order.put("vid", "YOUR_VENDOR_ID");
            order.put("member_id", memberId);
            // URL-encoded as UTF-8, so spaces and non-ASCII text reach the server as percent
            // escapes.
            order.put("remark", URLEncoder.encode(remark, "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        sdl.setOnSendOrderListener(new ServerDataLoad.onSendOrderListener() {
            @Override
            public void onSendOrderSuccess(int errorCode, JSONObject resJsonObj) {
                if (errorCode == 200) {
                    setResult(RESULT_OK);
                    tvcontact.setText(remark);
                    Toast.makeText(FriendDataActivity.this,
                            getResources().getString(R.string.friend_data_edit_success),
                            Toast.LENGTH_SHORT).show();
                    alertDialog.dismiss();
                    operatingDialog.dismiss();
                } else {
                    Toast.makeText(FriendDataActivity.this,
                            getResources().getString(R.string.friend_data_edit_error),
                            Toast.LENGTH_SHORT).show();
                    alertDialog.dismiss();
                    operatingDialog.dismiss();
                }
            }
        });
        sdl.sendOrderThread("http://api.wristband.example:8081/ronaldo-member", "friends_remark",
                order);
    }

    /**
     * Same request shape as getFriendData, with the unfollow command and the passport read in
     * onCreate; returns the raw body, or an empty string on failure.
     */
    private String unfollowMember(String memberId) {
        String result = "";
        HttpPost request = new HttpPost("http://api.wristband.example:8081/ronaldo-member");
        JSONObject param = new JSONObject();
        try {
            param.put("action_cmd", "unfollow");
            param.put("seq_id", String.valueOf(System.currentTimeMillis()));
            param.put("version", SysUtils.getApiVersion());
            JSONObject body = new JSONObject();
            body.put("tid", passport);
            body.put("vid", "YOUR_VENDOR_ID");
            body.put("member_id", memberId);
            param.put("body", body);
            // the body carries the session token, so only the command is logged
            Log.i(TAG, "unfollowMember request: " + param.optString("action_cmd"));
            request.setEntity(new StringEntity(param.toString()));
            // 发送请求
            HttpResponse response = new DefaultHttpClient().execute(request);
            result = EntityUtils.toString(response.getEntity());
            Log.i(TAG, "unfollowMember result: " + result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Created with the activity on the main thread, so the finish() and dialog calls here run
     * there.
     */
    private Handler handlerUnfollow = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            String result = msg.getData().getString("result");
            try {
                JSONObject jobj = new JSONObject(result);
                // error_code is read as a string and then parsed. A response where it is not a
                // string, or an empty result, drops to the catch and the screen stays open.
                int errorCode = Integer.valueOf((String) jobj.get("error_code"));
                Log.w(TAG, "unfollow result : " + errorCode);
                if (errorCode == 200) {
                    setResult(RESULT_OK);
                    FriendDataActivity.this.finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The loading dialog is dismissed on every path.
                operatingDialog.dismiss();
            }
            return true;
        }
    });
}
