/*
 * Shows a step-ranking screen with two tabs: a friends ranking built from the member service, and
 * a paged global leaderboard. onCreateView reads the login data, registers a broadcast receiver,
 * starts the leaderboard through initBoundlist and starts the friend load through
 * initRankingFriends. Friend data is fetched on a worker thread and cached per member in the
 * FRIEND_LAST running-data entry, then sorted and ranked on the UI thread. The user's own row is
 * broadcast back to this fragment's receiver, which fills the header labels; likes made on other
 * screens arrive through the same receiver. QR-code scans, album images and ID search each lead to
 * a follow request, and a successful follow reloads the friends list.
 */
package com.lanratra.ibraceletplus.smartwristband2.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;
import com.lanratra.ibraceletplus.smartwristband2.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.LoginActivity;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.adapter.FriendAdapter;
import com.lanratra.ibraceletplus.smartwristband2.decoding.QrcodeSdcard;
import com.lanratra.ibraceletplus.smartwristband2.newui.AddSportMomentFriendActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.CaptureActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.FriendDataActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.QrcodeActivity;
import com.lanratra.ibraceletplus.smartwristband2.util.HttpDownload;
import com.lanratra.ibraceletplus.smartwristband2.util.SysUtils;
import com.lanratra.ibraceletplus.smartwristband2.widget.LoadingDialog;
import com.keeprapid.serverdataload.ServerDataLoad;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment is the click listener for the two tab labels and the two QR-code rows, all wired in
 * onCreateView and handled by one switch in onClick.
 */
public class SportMomentsFragment extends Fragment implements View.OnClickListener {
    private TextView tvBoundMore;
    /**
     * Created fresh on each friend load and shown until the UI-thread step dismisses it;
     * getFriendsInfo also updates its tip text from the worker thread as each friend is parsed.
     */
    protected LoadingDialog operatingDialog;
    /**
     * Created in onCreateView on the UI thread, so runnables that the friend-loading worker posts
     * through it run on the UI thread where views and the adapter may be touched.
     */
    private Handler handler;
    private SimpleAdapter.ViewBinder vb;
    /**
     * Login token sent as "tid" in every server request; an empty value means demo mode, which
     * skips friend loading and blocks the QR-code and ID-search actions.
     */
    private String passport;
    /**
     * The user's own member id, read from the "userid" running-data key; it picks out the user's
     * row in the friends list and, copied into mid, in the leaderboard.
     */
    private String memberid;
    private Comparator<HashMap<String, Object>> comparator;
    private String timezone;
    private String username;
    private String TAG = "SportMomentsFragment";
    private RelativeLayout boundlist_ll;
    private TextView user_bound_tx;
    /**
     * Friend rows for the adapter; getFriendsInfo replaces it with a new list on every load, and
     * after sorting each row's position equals its displayed rank minus one.
     */
    private List<HashMap<String, Object>> lvFriend;
    private TextView tvUserName;
    /**
     * Leaderboard rows in server order across all loaded pages; its current size is the skip
     * offset for the next page request.
     */
    private List<HashMap<String, Object>> lhmBound;
    private BoundListAdapter simpleAdapter;
    private ListView lvBound;
    private ListView listView_friends;
    /**
     * Yesterday's date in yyyy-MM-dd, set once in initBoundlist and sent with both leaderboard
     * queries.
     */
    private String datestr;
    /**
     * Formats today's date for the FriendDataActivity intent and for the summary query in
     * friendSummary.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    /**
     * Stays false until the first leaderboard response, so only later empty pages produce the "no
     * more" toast.
     */
    private boolean initBound = false;
    private TextView step_text;
    private TextView user_agree_tx;
    private TextView user_rank_tx;

    private LinearLayout llscan_qrcode;
    private MainActivity mainActivity;
    private TextView friends_rank_text;
    private TextView global_rank_text;
    private LinearLayout llqrcode;

    /**
     * tid and mid copy passport and memberid when initBoundlist runs, and the leaderboard requests
     * and own-rank match read these copies.
     */
    private String tid;
    private String mid;
    /**
     * Kept as a field so the popup's own item listeners can dismiss it after starting an activity.
     */
    private PopupWindow pw;
    private FriendAdapter friendAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contactsLayout = inflater.inflate(R.layout.fragment_sport_moments, container, false);


        // The host must be a MainActivity or this cast throws; the title bar colour is set before
        // any view is wired.
        mainActivity = (MainActivity) getActivity();
        mainActivity.setTitleBg(R.color.main_fragment_step_top, false);

        listView_friends = (ListView) contactsLayout.findViewById(R.id.listView_friends);


        step_text = (TextView) contactsLayout.findViewById(R.id.step_text);
        user_agree_tx = (TextView) contactsLayout.findViewById(R.id.user_agree_tx);
        user_rank_tx = (TextView) contactsLayout.findViewById(R.id.user_rank_tx);

        friends_rank_text = (TextView) contactsLayout.findViewById(R.id.friends_rank_text);
        global_rank_text = (TextView) contactsLayout.findViewById(R.id.global_rank_text);
        tvUserName = (TextView) contactsLayout.findViewById(R.id.tvUserName);


        llscan_qrcode = (LinearLayout) contactsLayout.findViewById(R.id.llscan_qrcode);
        llqrcode = (LinearLayout) contactsLayout.findViewById(R.id.llqrcode);
        civUserIcon = (CircleImageView) contactsLayout.findViewById(R.id.civUserIcon);
        boundlist_ll = (RelativeLayout) contactsLayout.findViewById(R.id.boundlist_ll);

        friends_rank_text.setOnClickListener(this);
        global_rank_text.setOnClickListener(this);
        llscan_qrcode.setOnClickListener(this);
        llqrcode.setOnClickListener(this);

        // Opens the friend's detail screen with the tapped row's id, today's date and profile
        // strings, using request code 8 so a RESULT_OK return reloads the friends list.
        listView_friends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.setClass(mainActivity, FriendDataActivity.class);
                intent.putExtra("memberid", ((TextView) view.findViewById(R.id.tvFriendId)).getText().toString());
                intent.putExtra("curdate", sdf.format(new Date()));
                String num = ((TextView) view.findViewById(R.id.tvFriendRank)).getText().toString(); //得到这是第几项
                // The displayed rank turns back into a list index, for example rank 3 gives index
                // 2, which holds only because ranks are reassigned from the sorted order;
                // placeholder rows from the error paths carry no remark, so tapping them opens
                // nothing.
                if (!lvFriend.get(Integer.parseInt(num) - 1).containsKey("remark")) return;
                intent.putExtra("remark", lvFriend.get(Integer.parseInt(num) - 1).get("remark").toString());
                intent.putExtra("name", lvFriend.get(Integer.parseInt(num) - 1).get("name").toString());
                intent.putExtra("username", lvFriend.get(Integer.parseInt(num) - 1).get("username").toString());
                intent.putExtra("contact", lvFriend.get(Integer.parseInt(num) - 1).get("contact").toString());
                intent.putExtra("image", lvFriend.get(Integer.parseInt(num) - 1).get("image").toString());
                startActivityForResult(intent, 8);
            }
        });

        // The user's avatar is loaded from headimg.jpg in the app image folder when that file
        // exists, otherwise the male drawable is used; when the directory path comes back empty,
        // the icon keeps its layout default.
        String sdpDiskDir = SysUtils.createSDCardDir("/smartwristband2/imgs");
        if (sdpDiskDir.length() != 0) {
            String headPath = sdpDiskDir + "/headimg.jpg";
            if (SysUtils.fileIsExists(headPath)) {
                File file = new File(headPath);
                Bitmap bitmap = null;
                try {
                    // A decoding failure only prints the stack trace and leaves the icon
                    // unchanged.
                    bitmap = MediaStore.Images.Media.getBitmap(mainActivity.getContentResolver(), Uri.fromFile(file));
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

        // Login data is read before anything that depends on it; the display name prefers the
        // nickname and falls back to the username, while demo mode shows the demo-user string.
        passport = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "passport", "");
        username = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "username", "");
        tvUserName.setText(username);
        if (passport.length() == 0) {
            username = getResources().getString(R.string.demo_user);
            tvUserName.setText(R.string.demo_user);
        } else {
            String nickNameString = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "nickname", "");
            if (nickNameString.length() == 0) {
                tvUserName.setText(username);
            } else {
                tvUserName.setText(nickNameString);
            }
        }

        handler = new Handler();

        // Binds Bitmap values into ImageViews; returning false for every other pair lets the
        // adapter's default binding handle text and drawable resource ids, such as the male
        // placeholder.
        vb = new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                if ((view instanceof ImageView) & (data instanceof Bitmap)) {
                    ImageView iv = (ImageView) view;
                    Bitmap bm = (Bitmap) data;
                    iv.setImageBitmap(bm);
                    return true;
                }
                return false;
            }
        };
        // Orders rows by step count, highest first: steps 500 and 1200 give 1200 - 500 = 700, a
        // positive result, so the 1200-step row sorts ahead; equal counts compare as 0.
        comparator = new Comparator<HashMap<String, Object>>() {
            @Override
            public int compare(HashMap<String, Object> o1, HashMap<String, Object> o2) {
                int n1 = Integer.parseInt(o1.get("tvFriendStep").toString());
                int n2 = Integer.parseInt(o2.get("tvFriendStep").toString());
                if (n1 != n2) {
                    return n2 - n1;
                }
                return 0;

            }

        };


        // vb, passport and memberid must already be set here, because initBoundlist copies the ids
        // and attaches vb to the leaderboard adapter.
        memberid = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");
        initBoundlist(contactsLayout);
        // "Z" yields the local UTC offset as a sign and four digits, for example "+0800", sent
        // with the summary and board queries.
        timezone = new SimpleDateFormat("Z", Locale.getDefault()).format(new Date());
        IntentFilter filter = new IntentFilter();
        filter.addAction("smartwristband2.HISTORY_GOAL_BACK");
        filter.addAction("smartwristband2.ACTION_refresh_step");
        // Registered on the activity and removed in onDetach; it is registered before the friend
        // load starts so the own-row broadcast sent after loading reaches it.
        mainActivity.registerReceiver(receiver_sportMoments, filter);

        initRankingFriends();


        return contactsLayout;
    }

    /**
     * Returns silently in demo mode and with a toast when offline; otherwise it blocks the screen
     * with the loading dialog, runs the network work off the UI thread, then sorts, ranks and
     * shows the rows on the UI thread.
     */
    private void initRankingFriends() {
        if (passport.length() == 0) return;
        if (!SysUtils.isNetworkAvailable(mainActivity)) {
            Toast.makeText(mainActivity, R.string.app_network_error_not_available, Toast.LENGTH_SHORT).show();
            return;
        }

        operatingDialog = new LoadingDialog(mainActivity);
        operatingDialog.setTips(getResources().getString(R.string.sport_moments_get_server_data));
        operatingDialog.setCanceledOnTouchOutside(false);
        operatingDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocking network call; it always assigns a new lvFriend before any request, so
                // the posted runnable below never sees a null list, though the list may be empty
                // or hold one placeholder row.
                getFriendsInfo();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (lvFriend.size() > 1)
                            Collections.sort(lvFriend, comparator);
                        for (int i = 0; i < lvFriend.size(); i++) {
                            HashMap<String, Object> item = lvFriend.get(i);
                            // Overwrites the server-order rank set in getFriendsInfo with the
                            // position after sorting, which the item click handler relies on.
                            item.put("tvFriendRank", i + 1);

                            String mid = item.get("tvFriendId").toString();


                            Log.i(TAG, " mid == memberid = " + mid);
                            // When the user's own row is found, its steps, rank and likes are
                            // broadcast as strings; this fragment's receiver turns them into the
                            // header texts through initUserinfo.
                            if (mid.equalsIgnoreCase(memberid) && mainActivity != null) {
                                Log.i(TAG, " send ACTION_refresh_step = " + item.get("tvFriendStep") + "  " + item.get("tvFriendAgree"));
                                Intent intent = new Intent("smartwristband2.ACTION_refresh_step");
                                intent.putExtra("tvFriendStep", String.valueOf(item.get("tvFriendStep")));
                                intent.putExtra("tvFriendRank", String.valueOf(i + 1));
                                intent.putExtra("tvFriendAgree", String.valueOf(item.get("tvFriendAgree")));
                                mainActivity.sendBroadcast(intent);
                            }
                        }
                        operatingDialog.dismiss();
                        // The adapter is rebuilt from lvFriend, since each load replaces the list
                        // object that the old adapter held.
                        friendsReload(lvFriend);
                    }
                });
            }
        }).start();
    }

    private void friendsReload(List<HashMap<String, Object>> lvFriend) {

        // The key array and the view-id array are listed in matching order; ivIcon holds either a
        // drawable id or a Bitmap, and vb handles the Bitmap case.
        friendAdapter = new FriendAdapter(
                mainActivity,
                lvFriend,
                R.layout.ranking_item,
                new String[]{"tvFriendRank", "ivIcon", "tvTitle", "tvFriendStep", "tvFriendCalor", "image", "tvFriendId", "tvFriendAgree", "tvAgreeEnable"},
                new int[]{R.id.tvFriendRank, R.id.ivIcon, R.id.tvTitle, R.id.tvFriendStep, R.id.tvFriendCalor, R.id.tvFriendSport, R.id.tvFriendId, R.id.tvFriendAgree, R.id.tvAgreeEnable});

        friendAdapter.setViewBinder(vb);
        listView_friends.setAdapter(friendAdapter);
    }

    /**
     * Applies a like that another screen reported: the matching friend's count goes up by one and
     * tvAgreeEnable drops to 0; when the id is the user's own, the header shows the last count
     * from initUserinfo plus one.
     */
    private void friendReload(String mid) {
        if (mid.equalsIgnoreCase(memberid))
            user_agree_tx.setText(getResources().getString(R.string.sport_moments_like) + (user_agree + 1));

        for (int i = 0; i < lvFriend.size(); i++) {
            HashMap<String, Object> item = lvFriend.get(i);
            if (item.get("tvFriendId").toString().equals(mid)) {
                // The count is stored as an Integer but read back through toString, so both int
                // and string values parse here.
                item.put("tvFriendAgree", Integer.parseInt(item.get("tvFriendAgree").toString()) + 1);
                item.put("tvAgreeEnable", 0);
            }
        }
        friendAdapter.notifyDataSetChanged();
    }

    /**
     * Requests the friends list, then fills lvFriend with one row per friend, reusing cached
     * avatars and daily summaries where the server timestamps match. It queues the rest for an
     * avatar download thread and one batch summary query, and saves the new cache. Any exception
     * ends the load with a single placeholder row for the user.
     */
    private void getFriendsInfo() {
        String http = "http://api.sportband.example:8081/ronaldo-member";
        HttpPost request = new HttpPost(http);


        JSONObject jsonObj = new JSONObject();
        lvFriend = new ArrayList<>();
        try {
            jsonObj.put("action_cmd", "friends");
            // seq_id is the current time in milliseconds as a string; the same pattern is used in
            // the other requests.
            jsonObj.put("seq_id", String.valueOf(System.currentTimeMillis()));
            jsonObj.put("version", SysUtils.getApiVersion());
            JSONObject body = new JSONObject();
            body.put("tid", passport);
            body.put("vid", "YOUR_VENDOR_ID");
            jsonObj.put("body", body);

            StringEntity se = new StringEntity(jsonObj.toString());
            Log.i(TAG, "getFriendList request : " + jsonObj.getString("action_cmd"));
            request.setEntity(se);
            // 发送请求
            HttpResponse httpResponse = new DefaultHttpClient().execute(request);
            // 得到应答的字符串，这也是一个 JSON 格式保存的数据
            String retSrc = EntityUtils.toString(httpResponse.getEntity());
            // 生成 JSON 对象
            JSONObject result = new JSONObject(retSrc);
            // The cast requires error_code to arrive as a JSON string; any other type throws and
            // lands in the catch block at the end.
            int code = Integer.valueOf((String) result.get("error_code"));
            Log.i(TAG, "getFriendList code : " + code);
            if (code == 200) {
                JSONObject body1 = result.getJSONObject("body");
                JSONArray jsonArray = body1.getJSONArray("friends");
                JSONObject lastObj = new JSONObject();
                // Previous cache, "{}" on the first run. lastObj is rebuilt from scratch, so after
                // saving it holds entries only for the friends in this response.
                JSONObject lastObjOld = new JSONObject(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "FRIEND_LAST", "{}"));
                // lhmImg maps a list index to an avatar URL that must be downloaded; lhmMid maps a
                // member id to its list index; lMid lists the member ids whose summaries must be
                // fetched.
                HashMap<Integer, String> lhmImg = new HashMap<>();
                HashMap<String, Integer> lhmMid = new HashMap<>();
                JSONArray lMid = new JSONArray();
                String path = SysUtils.createSDCardDir("/smartwristband2/imgs");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject e = jsonArray.getJSONObject(i);
                    HashMap<String, Object> item = new HashMap<>();
                    item.put("tvFriendRank", i + 1);
                    String memId = e.getString("memberid");
                    item.put("tvFriendId", memId);
                    item.put("ivIcon", R.drawable.male);
                    if (e.has("headimg")) {
                        // An empty or blank headimg is treated like a missing one: no image URL
                        // and a zero cache time.
                        if (e.getString("headimg").trim().equals("")) {
                            item.put("image", "");
                            lastObj.put("headimg_time_" + memId, 0);
                            lastObj.put("headimg_data_" + memId, "");
                        } else {
                            String imgUrl = URLDecoder.decode(e.getString("headimg"), "UTF-8");
                            // The local file name is "headimg_" plus the URL's last path segment,
                            // so ".../a/b/x.jpg" is stored as ".../imgs/headimg_x.jpg".
                            String headPath = path + "/headimg_" + imgUrl.split("/")[imgUrl.split("/").length - 1];
                            item.put("image", imgUrl);
                            lastObj.put("headimg_time_" + memId, e.getLong("headimg_updatetime"));
                            lastObj.put("headimg_data_" + memId, headPath);
                            // A download is queued when the cached update time differs from the
                            // server's, for example cached 1000 against server 2000, or when the
                            // file is missing; with no cache entry and the file on disk, the disk
                            // copy is used.
                            if (lastObjOld.has("headimg_time_" + memId) && lastObjOld.getLong("headimg_time_" + memId) != e.getLong("headimg_updatetime"))
                                lhmImg.put(i, imgUrl);
                            else if (!SysUtils.fileIsExists(headPath)) {
                                lhmImg.put(i, imgUrl);
                            } else {
                                Bitmap bitmap = BitmapFactory.decodeFile(headPath);
                                item.put("ivIcon", bitmap);
                            }
                        }
                    } else {
                        item.put("image", "");
                        lastObj.put("headimg_time_" + memId, 0);
                        lastObj.put("headimg_data_" + memId, "");
                    }
                    // getString throws when remark is absent, which abandons the whole load into
                    // the catch block below.
                    String remark = URLDecoder.decode(e.getString("remark"), "UTF-8");
                    item.put("remark", remark);
                    if (e.has("name")) {
                        String name = URLDecoder.decode(e.getString("name"), "UTF-8");
                        item.put("name", name);
                    } else {
                        item.put("name", "");
                    }
                    if (e.has("username")) {
                        String username = URLDecoder.decode(e.getString("username"), "UTF-8");
                        item.put("username", username);
                    } else {
                        item.put("username", "");
                    }
                    if (e.has("contact")) {
                        String contact = URLDecoder.decode(e.getString("contact"), "UTF-8");
                        item.put("contact", contact);
                    } else {
                        item.put("contact", "");
                    }

                    // The row title prefers a non-blank remark, then name, then username, and
                    // finally the "unknown" string.
                    if (e.has("remark") && !e.getString("remark").trim().equals("")) {
                        String title = URLDecoder.decode(e.getString("remark"), "UTF-8");
                        item.put("tvTitle", title);
                    } else if (e.has("name") && !e.getString("name").trim().equals("")) {
                        String title = URLDecoder.decode(e.getString("name"), "UTF-8");
                        item.put("tvTitle", title);
                    } else if (e.has("username") && !e.getString("username").trim().equals("")) {
                        String title = URLDecoder.decode(e.getString("username"), "UTF-8");
                        item.put("tvTitle", title);
                    } else {
                        String title = getString(R.string.need_help_unknow);
                        item.put("tvTitle", title);
                    }

                    // Start of the current UTC day minus the raw time-zone offset, in seconds:
                    // with the clock at 100,000,000 ms and an offset of 28,800,000 ms, the day
                    // start is 86,400,000, and 86,400,000 - 28,800,000 = 57,600,000 ms gives
                    // 57,600.
                    long timestamp = (System.currentTimeMillis() / (24 * 60 * 60 * 1000) * (24 * 60 * 60 * 1000) - TimeZone.getDefault().getRawOffset()) / 1000;
                    // A friend whose last upload is older than that day start has no data for
                    // today, so the row shows zeros, likes stay enabled and no summary is
                    // requested.
                    if (e.getLong("last_upload_fitness_timestamp") < timestamp) {
                        //用户没有最新数据
                        lastObj.put("summary_time_" + memId, e.getLong("last_upload_fitness_timestamp"));
                        lastObj.put("summary_data_" + memId, "{}");
                        item.put("tvFriendStep", 0);
                        item.put("tvFriendAgree", 0);
                        item.put("tvAgreeEnable", 1);
                        item.put("tvFriendCalor", "0" + mainActivity.getResources().getString(R.string.calorie_unit));
                    } else if (lastObjOld.has("summary_time_" + memId) && lastObjOld.getLong("summary_time_" + memId) == e.getLong("last_upload_fitness_timestamp") && !lastObjOld.getString("summary_data_" + memId).equals("{}")) {
                        //读取缓存数据
                        String smrData = lastObjOld.getString("summary_data_" + memId);
                        JSONObject mData = new JSONObject(smrData);
                        item.put("tvFriendStep", mData.getInt("sum_step"));
                        item.put("tvFriendCalor", (int) mData.getDouble("sum_calories") + mainActivity.getResources().getString(R.string.calorie_unit));
                        item.put("tvFriendAgree", mData.getInt("zan_number"));
                        item.put("tvAgreeEnable", mData.getInt("zan_enable"));
                        lastObj.put("summary_data_" + memId, smrData);
                        lastObj.put("summary_time_" + memId, e.getLong("last_upload_fitness_timestamp"));
                    } else {
                        lastObj.put("summary_time_" + memId, e.getLong("last_upload_fitness_timestamp"));
                        lastObj.put("summary_data_" + memId, "{}");
                        item.put("tvFriendStep", 0);
                        item.put("tvFriendAgree", 0);
                        item.put("tvAgreeEnable", 1);
                        item.put("tvFriendCalor", "0" + mainActivity.getResources().getString(R.string.calorie_unit));
                        lhmMid.put(memId, i);
                        lMid.put(memId);

                    }
                    // Progress appears as done/total, for example "3/10", on the dialog created by
                    // initRankingFriends.
                    if (operatingDialog != null) {
                        operatingDialog.setTips((i + 1) + "/" + jsonArray.length());
                    }
                    lvFriend.add(item);
                }
                final String path2 = SysUtils.createSDCardDir("/smartwristband2/imgs");
                // A previous avatar thread still marked running is interrupted before a new one
                // starts, so two downloaders do not feed the same list.
                if (bHead) {
                    threadHead.interrupt();
                }
                // Downloads each queued avatar in turn and posts the decoded bitmap back to the
                // list view's thread; indices come from lhmImg, so each bitmap lands on the row it
                // was queued for.
                threadHead = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        bHead = true;
                        for (final Integer index : lhmImg.keySet()) {
                            String imgUrl = lhmImg.get(index);
                            String headPath = imgUrl.split("/")[imgUrl.split("/").length - 1];
                            boolean bD = HttpDownload.download(imgUrl, path2 + "/headimg_" + headPath);
                            Log.i(TAG, imgUrl + ": " + bD);
                            final Bitmap bitmap;
                            if (bD)
                                bitmap = BitmapFactory.decodeFile(path2 + "/headimg_" + headPath);
                            else
                                bitmap = null;
                            // List and adapter changes run on the UI thread via the view's post;
                            // the adapter can still be null if the first load has not reached
                            // friendsReload, hence the check.
                            listView_friends.post(new Runnable() {
                                @Override
                                public void run() {
                                    HashMap<String, Object> item = lvFriend.get(index);
                                    if (bitmap == null) {
                                        item.put("ivIcon", R.drawable.male);
                                    }
                                    item.put("ivIcon", bitmap);
                                    if (friendAdapter != null) {
                                        friendAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                        bHead = false;
                    }
                });
                threadHead.start();

                // One query covers every queued member. An empty reply from friendSummary makes
                // the JSONObject constructor throw, so the load falls to the catch block and the
                // cache is not saved.
                if (lMid.length() > 0) {
                    String smr = friendSummary(lMid);
                    JSONObject smrResultPost = new JSONObject(smr);
                    int smrCodePost = smrResultPost.getInt("error_code");
                    Log.i(TAG, "query_member_summary_bylist:" + smrCodePost);
                    if (smrCodePost == 200) {
                        JSONObject body2 = smrResultPost.getJSONObject("body");
                        Log.i(TAG, "query_member_summary_bylist:" + body2.toString());
                        JSONArray jsonArray2 = body2.getJSONArray("membersummarys");
                        for (int i = 0; i < jsonArray2.length(); i++) {
                            JSONObject e = jsonArray2.getJSONObject(i);
                            String mid = e.getString("memberid");
                            // lhmMid turns the returned member id back into its row index so the
                            // live values replace the zero placeholders.
                            HashMap<String, Object> item = lvFriend.get(lhmMid.get(mid));
                            lastObj.put("summary_data_" + mid, e.toString());
                            item.put("tvFriendStep", e.getInt("sum_step"));
                            item.put("tvFriendCalor", (int) e.getDouble("sum_calories") + mainActivity.getResources().getString(R.string.calorie_unit));
                            item.put("tvFriendAgree", e.getInt("zan_number"));
                            item.put("tvAgreeEnable", e.getInt("zan_enable"));
                        }
                    }
                }
                Log.i(TAG, "friendList end");
                // The cache is written only after a complete successful load.
                IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "FRIEND_LAST", lastObj.toString());
            } else if (code == 41004) {
                // the dialog must be created on the UI thread
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TokenOverduePrompt();
                    }
                });

                // After the login-expiry prompt is scheduled, the list gets a single zeroed
                // placeholder row for the user, with likes enabled.
                HashMap<String, Object> item = new HashMap<>();
                item.put("tvFriendId", memberid);
                item.put("tvFriendRank", 0);
                item.put("ivIcon", R.drawable.male);
                item.put("tvTitle", mainActivity.getResources().getString(R.string.need_help_unknow));
                item.put("tvFriendStep", 0);
                item.put("tvFriendCalor", "0" + mainActivity.getResources().getString(R.string.calorie_unit));
                item.put("tvFriendAgree", 0);
                item.put("tvAgreeEnable", 1);
                lvFriend.add(item);
            }
        } catch (Exception e) {
            // Any failure, whether network, parse or a missing field, appends a placeholder row
            // for the user with likes disabled; rows already added before the failure stay in the
            // list.
            HashMap<String, Object> item = new HashMap<>();
            item.put("tvFriendId", memberid);
            item.put("tvFriendRank", 0);
            item.put("ivIcon", R.drawable.male);
            item.put("tvTitle", mainActivity.getResources().getString(R.string.need_help_unknow));
            item.put("tvFriendStep", 0);
            item.put("tvFriendCalor", "0" + mainActivity.getResources().getString(R.string.calorie_unit));
            item.put("tvFriendAgree", 0);
            item.put("tvAgreeEnable", 0);
            lvFriend.add(item);
        }
    }

    /**
     * Posts the batch daily-summary query for the given member ids and returns the raw response
     * body, or an empty string when the request throws.
     */
    private String friendSummary(JSONArray lMid) {
        String smr = "";
        String serverDataPost = "http://api.sportband.example:8081/query";
        // 新建HttpPost对象
        HttpPost httpost = new HttpPost(serverDataPost);
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("action_cmd", "query_member_summary_bylist");
            jsonObj.put("seq_id", String.valueOf(System.currentTimeMillis()));
            jsonObj.put("version", SysUtils.getApiVersion());
            JSONObject body = new JSONObject();
            body.put("tid", passport);
            body.put("vid", "YOUR_VENDOR_ID");
            body.put("memberidlist", lMid);
            body.put("datestr", sdf.format(new Date()));
            body.put("timezone", timezone);
            body.put("timestamp", System.currentTimeMillis() / 1000);
            jsonObj.put("body", body);
            Log.i(TAG, "getFriendSummary request: " + jsonObj.getString("action_cmd"));
            httpost.setEntity(new StringEntity(jsonObj.toString()));
            HttpResponse httpResponseData = new DefaultHttpClient().execute(httpost);
            // 使用getEntity方法获得返回结果
            smr = EntityUtils.toString(httpResponseData.getEntity());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return smr;
    }

    /**
     * Removes the receiver registered in onCreateView; the early return covers a fragment that no
     * longer has an activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        BleFragmentActivity mainActivity = (BleFragmentActivity) getActivity();
        if (mainActivity == null) return;
        mainActivity.unregisterReceiver(receiver_sportMoments);
    }


    /**
     * Routes two actions: a like reported for some member, and this fragment's own-row broadcast
     * carrying steps, rank and likes as strings.
     */
    private BroadcastReceiver receiver_sportMoments = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "smartwristband2.HISTORY_GOAL_BACK":
                    String mid = intent.getStringExtra("memberid");
                    friendReload(mid);
                    break;
                case "smartwristband2.ACTION_refresh_step":
                    String tvFriendRank = intent.getStringExtra("tvFriendRank");
                    String tvFriendStep = intent.getStringExtra("tvFriendStep");
                    String tvFriendAgree = intent.getStringExtra("tvFriendAgree");
                    initUserinfo(tvFriendRank, tvFriendAgree, tvFriendStep);
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * The user's like count from the last own-row broadcast; friendReload shows it plus one.
     */
    private int user_agree = 0;

    /**
     * Integer.parseInt throws on a non-numeric count; the broadcast sender builds it with
     * String.valueOf of the stored value.
     */
    private void initUserinfo(String tvFriendRank, String tvFriendAgree, String tvFriendStep) {
        user_agree = Integer.parseInt(tvFriendAgree);
        Log.i(TAG, "initUserinfo result: " + tvFriendRank + "   agree=" + tvFriendAgree + " step=" + tvFriendStep);
        step_text.setText(tvFriendStep);
        user_agree_tx.setText(getResources().getString(R.string.sport_moments_like) + tvFriendAgree);
        user_rank_tx.setText(getResources().getString(R.string.sport_moments_rank) + tvFriendRank);

    }

    @Override
    public void onClick(View v) {
        Intent it = new Intent();
        switch (v.getId()) {
            // Friends tab: its label turns white, the other dims, the friends list and own rank
            // and like labels show, and every leaderboard view hides.
            case R.id.friends_rank_text:
                friends_rank_text.setTextColor(getResources().getColor(R.color.white));
                global_rank_text.setTextColor(getResources().getColor(R.color.white_60));
                listView_friends.setVisibility(View.VISIBLE);
                user_rank_tx.setVisibility(View.VISIBLE);
                user_agree_tx.setVisibility(View.VISIBLE);
                lvBound.setVisibility(View.GONE);
                tvBoundMore.setVisibility(View.GONE);
                user_bound_tx.setVisibility(View.GONE);
                boundlist_ll.setVisibility(View.GONE);
                break;
            // Leaderboard tab: the mirror of the friends tab, showing the board list, the "more"
            // button and the own board rank.
            case R.id.global_rank_text:
                global_rank_text.setTextColor(getResources().getColor(R.color.white));
                friends_rank_text.setTextColor(getResources().getColor(R.color.white_60));
                listView_friends.setVisibility(View.GONE);
                user_rank_tx.setVisibility(View.GONE);
                user_agree_tx.setVisibility(View.GONE);
                lvBound.setVisibility(View.VISIBLE);
                tvBoundMore.setVisibility(View.VISIBLE);
                user_bound_tx.setVisibility(View.VISIBLE);
                boundlist_ll.setVisibility(View.VISIBLE);
                break;
            // Showing the user's own QR code needs a login and a network; otherwise it only
            // toasts.
            case R.id.llqrcode:
                if (passport.length() == 0) {
                    Toast.makeText(mainActivity, R.string.demo_user, Toast.LENGTH_SHORT).show();
                    return;
                } else if (!SysUtils.isNetworkAvailable(mainActivity)) {
                    Toast.makeText(mainActivity, R.string.app_network_error_not_available, Toast.LENGTH_SHORT).show();
                    return;
                }
                it.setClass(mainActivity, QrcodeActivity.class);
                startActivity(it);
                break;
            // Builds a centred popup offering camera scan or ID search; the background dims while
            // it is open and returns to full brightness on dismiss.
            case R.id.llscan_qrcode:

                LinearLayout ll_popupsupport = (LinearLayout) LayoutInflater.from(mainActivity).inflate(R.layout.supportcitygriditem, null);


                pw = new PopupWindow(mainActivity);
                pw.setBackgroundDrawable(new BitmapDrawable());
                pw.setWidth(RelativeLayout.LayoutParams.WRAP_CONTENT);
                pw.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
                pw.setOutsideTouchable(true);
                pw.setContentView(ll_popupsupport);

                TextView tv_camara = (TextView) ll_popupsupport
                        .findViewById(R.id.tvFriendCamera);
                // Camera scan uses request code 10; the scanned text returns in the "qrcode"
                // extra.
                tv_camara.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent it = new Intent(mainActivity, CaptureActivity.class);
                        startActivityForResult(it, 10);
                        pw.dismiss();
                    }
                });
                TextView etsearch_id = (TextView) ll_popupsupport.findViewById(R.id.tvsearch_id);
                // ID search needs a login and a network, and uses request code 12, whose RESULT_OK
                // return reloads the friends list.
                etsearch_id.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (passport.length() == 0) {
                            Toast.makeText(mainActivity, R.string.demo_user, Toast.LENGTH_SHORT).show();
                            pw.dismiss();
                            return;
                        } else if (!SysUtils.isNetworkAvailable(mainActivity)) {

                            Toast.makeText(mainActivity, R.string.app_network_error_not_available, Toast.LENGTH_SHORT).show();
                            pw.dismiss();
                            return;
                        }
                        Intent it = new Intent(mainActivity, AddSportMomentFriendActivity.class);
                        startActivityForResult(it, 12);
                        pw.dismiss();
                    }
                });
                pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        darkenBackground(1.0f);
                    }
                });
                pw.showAtLocation(llscan_qrcode, Gravity.CENTER, 0, 0);
                darkenBackground(0.7f);
                break;
            default:
                break;
        }

    }

    /**
     * Sets the whole window's alpha, 0.7 while the popup is open and 1.0 after, with
     * FLAG_DIM_BEHIND added each time.
     */
    private void darkenBackground(Float bgcolor) {
        WindowManager.LayoutParams lp = mainActivity.getWindow().getAttributes();

        lp.alpha = bgcolor;
        mainActivity.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mainActivity.getWindow().setAttributes(lp);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case Activity.RESULT_OK:

                switch (requestCode) {
                    case 8:
                        initRankingFriends();
                        break;
                    case 10:
                        final String qrcode1 = data.getStringExtra("qrcode");
                        // The follow request runs off the UI thread, and its raw reply goes to
                        // handlerFollow for parsing and toasts.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String result = followMember(qrcode1);

                                Message msg = new Message();
                                Bundle data1 = new Bundle();
                                data1.putString("result", result);
                                msg.setData(data1);
                                handlerFollow.sendMessage(msg);
                            }
                        }).start();
                        break;
                    case 12:
                        initRankingFriends();
                        break;
                }
                break;
            // A path that cannot be resolved gives an empty string and a toast, and no follow
            // request is sent.
            case 11://相册
                final String photo_path = data.getStringExtra("photo_path");
                Log.i(TAG, "photo_path2:" + photo_path);
                final String path = scanSdcard(photo_path);
                if (path.equals("")) {
                    Toast.makeText(mainActivity.getApplicationContext(), mainActivity.getString(R.string.sport_moments_friend_scan_sdcard_error), Toast.LENGTH_SHORT).show();
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String qrcode = "";
                        Result result = QrcodeSdcard.scanningImage(path);
                        if (result == null) {
                            // Looper.prepare lets this worker thread show a toast, and Looper.loop
                            // does not return here, so a failed decode stops at the toast and no
                            // follow request is sent.
                            Looper.prepare();
                            Toast.makeText(mainActivity.getApplicationContext(), mainActivity.getString(R.string.sport_moments_friend_scan_sdcard_error), Toast.LENGTH_SHORT).show();
                            Looper.loop();
                        } else {
                            Log.i(TAG, result.toString());
                            qrcode = result.toString();
                        }
                        String result1 = followMember(qrcode);

                        Message msg = new Message();
                        Bundle data1 = new Bundle();
                        data1.putString("result", result1);
                        msg.setData(data1);
                        handlerFollow.sendMessage(msg);
                    }
                }).start();
        }
    }

    /**
     * Posts a follow request carrying the scanned text and returns the raw reply body, or an empty
     * string when the request throws; handlerFollow then fails to parse that and only prints the
     * error.
     */
    private String followMember(String qrcode1) {
        String http = "http://api.sportband.example:8081/ronaldo-member";
        HttpPost request = new HttpPost(http);
        String result = "";


        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("action_cmd", "follow");
            jsonObj.put("seq_id", String.valueOf(System.currentTimeMillis()));
            jsonObj.put("version", SysUtils.getApiVersion());
            JSONObject body = new JSONObject();
            body.put("tid", passport);
            body.put("vid", "YOUR_VENDOR_ID");
            body.put("qrcode", qrcode1);
            jsonObj.put("body", body);
            Log.i(TAG, "followMember request: " + jsonObj.getString("action_cmd"));
            StringEntity se = new StringEntity(jsonObj.toString());
            request.setEntity(se);

            HttpResponse httpResponse = new DefaultHttpClient().execute(request);
            // 得到应答的字符串，这也是一个 JSON 格式保存的数据
            result = EntityUtils.toString(httpResponse.getEntity());
            Log.i(TAG, "followMember result: " + result);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Content URIs are resolved to a file path through QrcodeSdcard.getPath; any other string is
     * treated as a file path already.
     */
    private String scanSdcard(String result2) {
        if (result2.startsWith("content://")) {
            Uri uri = Uri.parse(result2);
            String path = QrcodeSdcard.getPath(mainActivity, uri);
            return path;
        } else {
            return result2;
        }
    }

    /**
     * Sets up the leaderboard: it fixes yesterday's date and the time zone, asks for the user's
     * board rank, attaches the adapter and the "more" button, then loads the first page.
     */
    private void initBoundlist(View view) {

        tid = passport;
        mid = memberid;
        user_bound_tx = (TextView) view.findViewById(R.id.user_bound_tx);

        // The board is queried for the previous calendar day, one day before the current local
        // date.
        Calendar last_date = Calendar.getInstance();
        last_date.setTime(new Date());
        last_date.add(Calendar.DATE, -1);

        SimpleDateFormat sdf_date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        datestr = sdf_date.format(last_date.getTime());
        timezone = new SimpleDateFormat("Z", Locale.getDefault()).format(new Date());
        JSONObject params = new JSONObject();
        try {
            params.put("vid", "YOUR_VENDOR_ID");
            params.put("tid", tid);
            params.put("timestamp", System.currentTimeMillis() / 1000);
            params.put("timezone", timezone);
            params.put("datestr", datestr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ServerDataLoad sdl = new ServerDataLoad(mainActivity);
        sdl.setOnSendOrderListener(new ServerDataLoad.onSendOrderListener() {
            @Override
            public void onSendOrderSuccess(int code, JSONObject result) throws Exception {
                Log.w(TAG, "onSendOrderSuccess:code1= " + code);
                // The rank reply applies only while rank is still 0, so a rank already found by
                // matching the user's id in a loaded page is not overwritten.
                if (code == 200 && rank == 0) {

                    user_bound_tx.setText(getResources().getString(R.string.sport_moments_rank) + result.getInt("rank"));
                }

            }
        });
        sdl.sendOrderThread("http://api.sportband.example:8081/query", "query_board_rank", params);
        lhmBound = new ArrayList<>();
        // Rows map rank, headimg, username and sum_step onto their views; headimg starts as the
        // male drawable and later becomes a Bitmap through vb.
        simpleAdapter = new BoundListAdapter(mainActivity, lhmBound,
                R.layout.listview_bound,
                new String[]{"rank", "headimg", "username", "sum_step"},
                new int[]{R.id.tvFriendRank, R.id.ivIcon, R.id.tvTitle, R.id.tvFriendStep});
        lvBound = (ListView) view.findViewById(R.id.listView_boundlist);

        simpleAdapter.setViewBinder(vb);
        lvBound.setAdapter(simpleAdapter);


        tvBoundMore = (TextView) view.findViewById(R.id.tvBoundMore);
        // Loads the next page when online; bList blocks a second request while one is in flight,
        // and the repeat tap only shows the loading toast.
        tvBoundMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!SysUtils.isNetworkAvailable(mainActivity)) {
                    Toast.makeText(mainActivity, R.string.app_network_error_not_available, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    if (!bList) {
                        bList = true;
                        boundList();
                    } else {
                        Toast.makeText(mainActivity, getString(R.string.sport_moments_get_server_data), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

            }
        });

        boundList();
    }

    /**
     * Requests one page of up to 30 board rows starting at the current list size, appends them,
     * then fetches their avatars on a worker thread and fills them in through a handler.
     */
    private void boundList() {
        JSONObject params = new JSONObject();
        // Captured once per call, so rank numbers and the avatar handler refer to this page's
        // start offset even if the list grows later.
        final int iSkip = lhmBound.size();
        try {

            params.put("vid", "YOUR_VENDOR_ID");
            params.put("tid", tid);
            params.put("timezone", timezone);
            params.put("timestamp", System.currentTimeMillis() / 1000);
            params.put("datestr", datestr);
            // Pages are fixed at 30 rows: the second request skips 30, the third skips 60, and so
            // on.
            params.put("dataskip", iSkip);
            params.put("datalimit", 30);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Created per call on the calling thread; the local name hides the field of the same name,
        // and the message carries this page's bitmaps in the order its rows were added.
        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Bundle bundle = msg.getData();
                ArrayList<Bitmap> lhm = bundle.getParcelableArrayList("list");
                for (int i = iSkip; i < lhmBound.size(); i++) {
                    HashMap<String, Object> hm = lhmBound.get(i);
                    // Stops when there are fewer bitmaps than new rows; a null bitmap keeps the
                    // male placeholder.
                    if (i - iSkip >= lhm.size()) break;
                    if (lhm.get(i - iSkip) == null) {
                        hm.put("headimg", R.drawable.male);
                    } else {
                        hm.put("headimg", lhm.get(i - iSkip));
                    }
                }
                simpleAdapter.notifyDataSetChanged();
                return false;
            }
        });
        ServerDataLoad sdl = new ServerDataLoad(mainActivity);
        sdl.setOnSendOrderListener(new ServerDataLoad.onSendOrderListener() {
            @Override
            public void onSendOrderSuccess(int code, JSONObject result) throws Exception {
                Log.w(TAG, "onSendOrderSuccess:code= " + code);
                if (code == 200) {
                    JSONArray jsonArray = result.getJSONArray("memberlist");
                    List<String> lImage = new ArrayList<>();
                    // An empty page after the first means the list is complete; an empty first
                    // page is accepted quietly and still sets initBound.
                    if (jsonArray.length() == 0 && initBound) {
                        bList = false;
                        Toast.makeText(mainActivity, getResources().getString(R.string.sport_moments_no_more), Toast.LENGTH_SHORT).show();
                        initBound = true;
                        return;
                    }
                    initBound = true;
                    bList = true;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        HashMap<String, Object> hm = new HashMap<>();
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        Log.i(TAG, jsonObject.toString());
                        String username_str;
                        // The display name prefers a non-empty name, otherwise username,
                        // URL-decoded; anything from an "@" onward is cut, so "runner@host" shows
                        // as "runner".
                        if (jsonObject.has("name") && !jsonObject.getString("name").equals(""))
                            username_str = URLDecoder.decode(jsonObject.getString("name"), "UTF-8");
                        else
                            username_str = URLDecoder.decode(jsonObject.getString("username"), "UTF-8");
                        if (username_str.indexOf("@") != -1)
                            username_str = username_str.split("@")[0];
                        hm.put("username", username_str);
                        hm.put("headimg", R.drawable.male);
                        hm.put("sum_step", jsonArray.getJSONObject(i).getString("sum_step"));
                        // Absolute rank across pages: on the second page iSkip is 30, so the first
                        // row there becomes rank 31.
                        hm.put("rank", String.valueOf(i + iSkip + 1));
                        // lImage stays parallel to this page's rows, holding null where no avatar
                        // URL is given, so the handler's index i - iSkip lines up.
                        if (jsonArray.getJSONObject(i).has("headimg"))
                            lImage.add(URLDecoder.decode(jsonArray.getJSONObject(i).getString("headimg"), "UTF-8"));
                        else {
                            lImage.add(null);
                        }
                        String mid2 = jsonArray.getJSONObject(i).getString("memberid");
                        // Finding the user's own id in a page records the rank and shows it, which
                        // also stops the separate rank reply from changing it.
                        if (mid.equalsIgnoreCase(mid2)) {

                            rank = i + iSkip + 1;
                            user_bound_tx.setText(getResources().getString(R.string.sport_moments_rank) + rank);
                        }

                        lhmBound.add(hm);
                    }
                    // Counts pages that returned rows.
                    LoadingTimes++;
                    simpleAdapter.notifyDataSetChanged();

                    final Handler finalHandler = handler;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ArrayList<Parcelable> lhmHead = getImage(lImage);
                            Bundle bundle = new Bundle();
                            bundle.putParcelableArrayList("list", lhmHead);
                            Message msg = new Message();
                            msg.setData(bundle);
                            finalHandler.sendMessage(msg);
                        }
                    }).start();
                    // Released once the avatar thread has started, so the next page may be
                    // requested while avatars are still downloading.
                    bList = false;

                } else {
                    bList = false;
                }

            }
        });
        sdl.sendOrderThread("http://api.sportband.example:8081/query", "query_board", params);
    }

    /**
     * Downloads each URL in order through HttpDownload.returnBitMap and keeps one entry per input,
     * so positions match the page rows.
     */
    private ArrayList<Parcelable> getImage(List<String> lImage) {
        ArrayList<Parcelable> lhmHead = new ArrayList<>();
        for (int i = 0; i < lImage.size(); i++) {
            lhmHead.add(HttpDownload.returnBitMap(lImage.get(i)));
        }
        return lhmHead;
    }

    /**
     * Leaderboard adapter that swaps ranks 1 to 3 for medal images and highlight colours.
     */
    private class BoundListAdapter extends SimpleAdapter {
        public BoundListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        /**
         * Views are recycled, so the else branch must restore the rank number, hide the medal and
         * reset colours; otherwise a reused medal row would keep its styling.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            TextView tvFriendRank = (TextView) view.findViewById(R.id.tvFriendRank);
            TextView step_unit = (TextView) view.findViewById(R.id.step_unit);
            TextView tvFriendStep = (TextView) view.findViewById(R.id.tvFriendStep);
            ImageView rank_image = (ImageView) view.findViewById(R.id.rank_image);
            // The rank is read back from the text the base adapter just bound, and compared as a
            // string.
            String rank_agree = tvFriendRank.getText().toString();
            if (rank_agree != null) {
                if (rank_agree.equalsIgnoreCase("1")) {
                    tvFriendRank.setVisibility(View.GONE);
                    rank_image.setVisibility(View.VISIBLE);
                    rank_image.setBackground(getResources().getDrawable(R.drawable.ranking_gold));
                    step_unit.setTextColor(getResources().getColor(R.color.main_bottom_training));
                    tvFriendStep.setTextColor(getResources().getColor(R.color.main_bottom_training));
                } else if (rank_agree.equalsIgnoreCase("2")) {
                    tvFriendRank.setVisibility(View.GONE);
                    rank_image.setVisibility(View.VISIBLE);
                    rank_image.setBackground(getResources().getDrawable(R.drawable.ranking_silver));
                    step_unit.setTextColor(getResources().getColor(R.color.main_bottom_training));
                    tvFriendStep.setTextColor(getResources().getColor(R.color.main_bottom_training));
                } else if (rank_agree.equalsIgnoreCase("3")) {
                    tvFriendRank.setVisibility(View.GONE);
                    rank_image.setVisibility(View.VISIBLE);
                    rank_image.setBackground(getResources().getDrawable(R.drawable.ranking_copper));
                    step_unit.setTextColor(getResources().getColor(R.color.main_bottom_training));
                    tvFriendStep.setTextColor(getResources().getColor(R.color.main_bottom_training));
                } else {
                    tvFriendRank.setVisibility(View.VISIBLE);
                    rank_image.setVisibility(View.GONE);
                    step_unit.setTextColor(getResources().getColor(R.color.black));
                    tvFriendStep.setTextColor(getResources().getColor(R.color.main_blue_text));
                }

            }
            return view;
        }
    }

    //token过期提示
    protected void TokenOverduePrompt() {
        // The single OK button opens LoginActivity and finishes the host activity.
        AlertDialog.Builder localBuilder = new AlertDialog.Builder(mainActivity);
        localBuilder.setTitle(R.string.app_warning).setMessage(R.string.error_41004);
        localBuilder.setNeutralButton(R.string.action_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(mainActivity, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                mainActivity.finish();
            }
        }).show();
    }

    /**
     * bHead is true while an avatar download thread runs, and threadHead is that thread, kept so a
     * newer friend load can interrupt it.
     */
    private CircleImageView civUserIcon;
    private boolean bHead;
    private Thread threadHead;


    /**
     * Handles follow replies from the worker threads. The callback handler is bound to the looper
     * of the thread that constructs the fragment. An unparsable or empty reply is only printed,
     * without a toast.
     */
    private Handler handlerFollow = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String result = bundle.getString("result");
            try {
                JSONObject jsonObject = new JSONObject(result);
                // The follow reply is read the same way as the friends reply, with error_code
                // expected as a string; a success also reloads the friends list.
                int iErrorCode = Integer.valueOf((String) jsonObject.get("error_code"));
                Log.w(TAG, "follow result : " + iErrorCode);
                if (iErrorCode == 200) {

                    Toast.makeText(mainActivity, getResources().getString(R.string.sport_moments_follow_success), Toast.LENGTH_SHORT).show();
                    initRankingFriends();
                } else {
                    Toast.makeText(mainActivity, getResources().getString(R.string.sport_moments_follow_error), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
    });

    /**
     * rank is the user's leaderboard rank, 0 until found; bList is true while a page request is in
     * flight; LoadingTimes counts loaded pages.
     */
    private int rank = 0;
    private boolean bList = false;
    private int LoadingTimes = 0;

}
