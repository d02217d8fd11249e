/*
 * Lets the user follow another member by entering a code. Tapping the add button shows a loading
 * dialog and starts a worker thread that calls followMember, which posts a JSON follow request and
 * returns the raw response text. The thread passes that text to handlerFollow in a Message bundle
 * under the key "result". The handler then shows a success dialog or an error toast and closes the
 * loading dialog. The passport read in onCreate is sent as the tid of every request.
 */
package com.lanratra.ibraceletplus.smartwristband2.newui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanratra.ibraceletplus.smartwristband2.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband2.R;
import com.lanratra.ibraceletplus.smartwristband2.util.SysUtils;
import com.lanratra.ibraceletplus.smartwristband2.widget.LoadingDialog;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class AddSportMomentFriendActivity extends BleFragmentActivity {
    /**
     * A new dialog is created on each tap, and handlerFollow dismisses it when the reply arrives.
     */
    protected LoadingDialog operatingDialog;
    private EditText qrcode_et;
    private String passport;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_add_sport_moment_friend);

        bStopService = false;

        LinearLayout llBack = (LinearLayout) findViewById(R.id.llBack);
        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        qrcode_et = (EditText)findViewById(R.id.qrcode_et);

        // Read once when the screen is created, falling back to an empty string when nothing is
        // stored.
        passport = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"passport","");

        findViewById(R.id.ll_addFriend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String qrcode = qrcode_et.getText().toString();
                // An empty code sends nothing and shows no dialog.
                if(qrcode.length() == 0)
                    return;
                operatingDialog = new LoadingDialog(AddSportMomentFriendActivity.this);
                operatingDialog.setTips(getResources().getString(R.string.sport_moments_get_server_data));
                operatingDialog.setCanceledOnTouchOutside(false);
                operatingDialog.show();
                // The request runs off the main thread because Android forbids network calls on
                // the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String result = followMember(qrcode);
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("result",result);
                        msg.setData(data);
                        handlerFollow.sendMessage(msg);
                    }
                }).start();
            }
        });


    }

    /**
     * Created in a field initializer without a Looper argument, so it is bound to the main thread
     * and may update views.
     */
    private Handler handlerFollow = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            String string = msg.getData().getString("result");
            try {
                JSONObject jsonObject = new JSONObject(string);
                // error_code must be a JSON string of digits, such as "200". A numeric value or an
                // empty response throws here and is caught, so only the loading dialog closes and
                // no toast appears.
                int errorCode = Integer.valueOf((String)jsonObject.get("error_code"));
                Log.w(TAG, "follow result : "+errorCode);
                if(errorCode == 200){
                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    View wheelView = inflater.inflate(R.layout.wheel_text_centered, null);
                    TextView textview = (TextView) wheelView.findViewById(R.id.text);
                    textview.setText(getResources().getString(R.string.sport_moments_follow_success));
                    new AlertDialog.Builder(AddSportMomentFriendActivity.this)
                            .setView(wheelView)
                            .setTitle(getResources().getString(R.string.app_info))
                            .setPositiveButton(getResources().getString(R.string.action_ok),new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(AddSportMomentFriendActivity.this,MainActivity.class);
                                    // -1 is the value of Activity.RESULT_OK.
                                    setResult(-1, intent);
                                    finish();
                                }
                            }).show();
                }else{
                    // Any other code, such as "404", shows a short toast and leaves the screen
                    // open so the user can try again.
                    Toast.makeText(AddSportMomentFriendActivity.this,getResources().getString(R.string.sport_moments_follow_error),Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                // Runs on success, on an error code and on a parse failure, so the loading dialog
                // never stays up after a reply.
                operatingDialog.dismiss();
            }
            return true;
        }
    });


    /**
     * Wraps action_cmd, seq_id, version and a nested body of tid, vid and qrcode in one JSON
     * object. Returns an empty string if building, sending or reading fails.
     */
    private String followMember(String qrcode) {
        String result = "";
        HttpPost request = new HttpPost("http://api.wristband.example:8081/ronaldo-member");
        JSONObject param = new JSONObject();

        try {
            param.put("action_cmd", "follow");
            long now_time = System.currentTimeMillis();
            // The send time in milliseconds, as decimal text.
            param.put("seq_id", String.valueOf(now_time));
            param.put("version", SysUtils.getApiVersion());

            JSONObject body = new JSONObject();
            body.put("tid", passport);
            body.put("vid", "VID_PLACEHOLDER");
            body.put("qrcode", qrcode);
            param.put("body", body);

            Log.i(TAG, "followMember request: " + param.toString());
            request.setEntity(new StringEntity(param.toString()));
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(request);
            HttpEntity httpEntity = response.getEntity();
            // Reads the whole body as text whatever the HTTP status is, so error pages also reach
            // the handler's JSON parse.
            result = EntityUtils.toString(httpEntity);
            Log.i(TAG, "followMember result: " + result);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    @Override
    protected void onDestroy() {
        // 0 is the value of Activity.RESULT_CANCELED.
        setResult(0, new Intent(this, MainActivity.class));
        super.onDestroy();
    }
}
