/*
 * Renders a friend ranking list and handles "like" taps on its rows. Each row is first bound by
 * SimpleAdapter and then restyled from its bound text: ranks 1 to 3 show a medal image and
 * highlighted step colours, and any other rank shows the number itself. When a row's agree flag is
 * "1", tapping its like button shows a loading dialog and sends a like request for that row's
 * member id on a background thread. The raw response goes to handlerAgree, which runs on the
 * looper of the thread that built the adapter. The handler toasts the outcome, broadcasts the
 * member id on success and closes the dialog. bAgree and operatingDialog are shared by every row,
 * so a second tap anywhere is ignored until the pending response has been handled.
 */
package com.lanratra.ibraceletplus.smartwristband2.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lanratra.ibraceletplus.smartwristband2.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.util.SysUtils;
import com.lanratra.ibraceletplus.smartwristband2.widget.LoadingDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class FriendAdapter extends SimpleAdapter {
    /**
     * One dialog reference serves all rows; the handler dismisses whichever dialog the last
     * accepted tap created.
     */
    private LoadingDialog operatingDialog;
    private String TAG = "DupMainFragment";
    /**
     * Set when a like request starts and cleared in handlerAgree, so at most one request is in
     * flight across the whole list.
     */
    private boolean bAgree = false;
    private Context context;
    /**
     * Both values are captured once at construction and sent with every like request, for example
     * a zone string such as +0800 from the "Z" pattern.
     */
    private String datestr,timezone;

    /**
     * Used only to read the stored passport value that becomes the request's tid.
     */
    private IBraceletplusSQLiteHelper iBraceletplusHelper;

    public FriendAdapter(Context context, List<? extends Map<String, ?>> data,
            int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
        // Copies the static helper reference once, so if that static field is later reassigned,
        // this adapter keeps the old object.
        initDb();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdf_zone = new SimpleDateFormat("Z");
        datestr = sdf.format(new Date());
        timezone = sdf_zone.format(new Date());

    }

    private void initDb() {
        this.iBraceletplusHelper = BleFragmentActivity.iBraceletplusHelper;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super binds the map values into the row's TextViews, so rank, member id and agree flag
        // below are read back from the displayed text rather than from the data list.
        View view = super.getView(position, convertView, parent);
        TextView tvRank = (TextView)view.findViewById(R.id.tvFriendRank);
        final TextView tvStepUnit = (TextView)view.findViewById(R.id.step_unit);
        final TextView tvStepNum = (TextView)view.findViewById(R.id.tvFriendStep);
        ImageView ivRank = (ImageView)view.findViewById(R.id.rank_image);
        // Matching is on exact text, so a rank of "10" or "" falls to the plain-number branch.
        String str_rank = tvRank.getText().toString();
        if(str_rank != null){
            if(str_rank.equalsIgnoreCase("1")){
                tvRank.setVisibility(View.GONE);
                ivRank.setVisibility(View.VISIBLE);
                ivRank.setBackground(context.getResources().getDrawable(R.drawable.ranking_gold));
                tvStepUnit.setTextColor(context.getResources().getColor(R.color.main_bottom_training));
                tvStepNum.setTextColor(context.getResources().getColor(R.color.main_bottom_training));
            }else if(str_rank.equalsIgnoreCase("2")){
                tvRank.setVisibility(View.GONE);
                ivRank.setVisibility(View.VISIBLE);
                ivRank.setBackground(context.getResources().getDrawable(R.drawable.ranking_silver));

                tvStepUnit.setTextColor(context.getResources().getColor(R.color.main_bottom_training));
                tvStepNum.setTextColor(context.getResources().getColor(R.color.main_bottom_training));
            }else if(str_rank.equalsIgnoreCase("3")){
                tvRank.setVisibility(View.GONE);
                ivRank.setVisibility(View.VISIBLE);
                ivRank.setBackground(context.getResources().getDrawable(R.drawable.ranking_copper));

                tvStepUnit.setTextColor(context.getResources().getColor(R.color.main_bottom_training));
                tvStepNum.setTextColor(context.getResources().getColor(R.color.main_bottom_training));
            }else{
                // Visibility and colours are set explicitly here because a recycled convertView
                // may still carry a medal row's styling.
                tvRank.setVisibility(View.VISIBLE);
                ivRank.setVisibility(View.GONE);

                tvStepUnit.setTextColor(context.getResources().getColor(R.color.black));
                tvStepNum.setTextColor(context.getResources().getColor(R.color.main_blue_text));
            }
        }

        TextView tvId = (TextView)view.findViewById(R.id.tvFriendId);
        // Final so the click listener and the worker thread capture this row's id.
        final String memberid = tvId.getText().toString();
        TextView tvAgreeType = (TextView)view.findViewById(R.id.tvAgreeEnable);
        TextView tvAgree = (TextView)view.findViewById(R.id.tvFriendAgree);
        // "1" marks a row that can still be liked; any other value shows the pressed icon with an
        // inert click.
        if(tvAgreeType.getText().toString().equalsIgnoreCase("1")){
            Drawable drawable= context.getResources().getDrawable(R.drawable.like);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tvAgree.setCompoundDrawables(null, drawable, null, null);
            tvAgree.setTextColor(context.getResources().getColor(R.color.main_gray_text));
            tvAgree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores taps while an earlier request is still waiting for its response.
                    if(bAgree)
                        return;
                    bAgree = true;
                    operatingDialog = new LoadingDialog(context);
                    operatingDialog.setTips(context.getResources().getString(R.string.sport_moments_get_server_data));
                    operatingDialog.setCanceledOnTouchOutside(false);
                    operatingDialog.show();
                    // The HTTP call runs off the main thread because Android does not allow
                    // network access there.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String result = agreeMember(memberid);
                            Message msg = new Message();
                            Bundle data = new Bundle();
                            data.putString("result", result);
                            data.putString("memberid", memberid);
                            msg.setData(data);
                            // Bundles the result with the member id so the handler can report the
                            // id without touching the row.
                            handlerAgree.sendMessage(msg);
                        }
                    }).start();

                }
            });
        }else{
            Drawable drawable= context.getResources().getDrawable(R.drawable.like_press);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tvAgree.setCompoundDrawables(null, drawable, null, null);
            tvAgree.setTextColor(context.getResources().getColor(R.color.gz_sleep_deep_ring_color));
            // A no-op listener replaces any active listener left on a recycled row, so an
            // already-liked row does nothing.
            tvAgree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
        return view;
    }

    private Handler handlerAgree = new Handler(new Handler.Callback(){
        public boolean handleMessage(Message msg){
            // Cleared before parsing so that a failed or unparsable response still allows another
            // tap.
            bAgree = false;
            Bundle data = msg.getData();
            String result = data.getString("result");
            String memberid = data.getString("memberid");
            try {
                // An empty result, which agreeMember returns on any failure, throws here; no toast
                // appears, but the finally block still closes the dialog.
                JSONObject object = new JSONObject(result);
                // error_code must arrive as a JSON string such as "200"; a numeric value causes a
                // ClassCastException, which the catch handles the same way.
                int code =Integer.valueOf((String) object.get("error_code"));
                Log.w(TAG, "handleAgree result : "+code);
                if(code == 200){
                    Toast.makeText(context,context.getResources().getString(R.string.sport_moments_ok),Toast.LENGTH_SHORT).show();
                    // On success, other components listening for this action receive the liked
                    // member's id.
                    Intent intent = new Intent("smartwristband2.HISTORY_GOAL_BACK");
                    intent.putExtra("memberid", memberid);
                    context.sendBroadcast(intent);
                }else{
                    Toast.makeText(context,context.getResources().getString(R.string.sport_moments_error),Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                operatingDialog.dismiss();
            }

            return true;
        }
    });

    /**
     * Builds a JSON envelope from action_cmd, a millisecond seq_id, the API version and a body,
     * then POSTs it. Returns the response text, or "" if any step throws.
     */
    private String agreeMember(String memberid) {
        String result = "";
        HttpPost httpPost = new HttpPost("http://api.wristband.example:8081/ronaldo-member");
        JSONObject object = new JSONObject();
        try {
            object.put("action_cmd", "member_zan");
            object.put("seq_id", String.valueOf(System.currentTimeMillis()));
            object.put("version", SysUtils.getApiVersion());
            JSONObject body = new JSONObject();
            // The stored passport value identifies the current user, with "" as the default when
            // nothing is stored.
            body.put("tid",IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "passport", ""));
            body.put("vid","VENDOR_ID_PLACEHOLDER");

            body.put("member_id",memberid);
            body.put("datestr",datestr);
            // Seconds since the epoch, while seq_id above uses milliseconds.
            body.put("timestamp",System.currentTimeMillis()/1000);
            body.put("timezone",timezone);

            object.put("body",body);
            Log.i(TAG,"agreeMember request: "+object.toString());
            httpPost.setEntity(new StringEntity(object.toString()));
            HttpResponse httpResponse = new DefaultHttpClient().execute(httpPost);
            result = EntityUtils.toString(httpResponse.getEntity());
            Log.i(TAG,"agreeMember result: "+result);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

}
