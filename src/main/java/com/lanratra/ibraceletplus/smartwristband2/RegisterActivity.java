/*
 * Registration screen that checks the entered email and password, sends a register request over
 * HTTP on a worker thread, and shows a loading dialog until the reply arrives. The click listener
 * stores the username and password in fields that the worker Runnable reads. The worker passes the
 * raw response text to a main-thread Handler in a Message bundle under the key "result". The
 * handler reads error_code from the JSON reply: 200 saves the username to the local database and
 * returns to LoginActivity, and any other code shows an error toast. The registing flag and
 * registerThread tell the back key whether a request is in flight.
 */
package com.lanratra.ibraceletplus.smartwristband2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lanratra.ibraceletplus.smartwristband2.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband2.util.SysUtils;
import com.lanratra.ibraceletplus.smartwristband2.widget.LoadingDialog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {
    private String TAG = "Register activity";
    private LinearLayout llRegister;
    /**
     * True from the moment the worker starts until the handler finishes or back is pressed. While
     * it is true, back cancels the request instead of leaving the screen.
     */
    private boolean registing = false;
    protected LoadingDialog operatingDialog;
    protected String username;
    protected String password;
    protected Thread registerThread = null;
    private IBraceletplusSQLiteHelper iBraceletplusHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        init();
    }

    private void init() {
        initDb();
        LinearLayout llBack = (LinearLayout)findViewById(R.id.llBack);
        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToLogin();
            }
        });

        llRegister = (LinearLayout)findViewById(R.id.llRegister);
        llRegister.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                EditText etName = (EditText) findViewById(R.id.etName);
                etName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                EditText etPassword = (EditText)findViewById(R.id.etPassword);
                username = etName.getText().toString();
                password = etPassword.getText().toString();
                // Input that is empty or only whitespace counts as missing.
                if( username == null || username.trim().equals("")) {
                    etName.setError(getResources().getString(R.string.app_login_username_missed));
                    return;
                }
                String regex = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
                if ( !username.matches(regex)) {
                    etName.setError(getResources().getString(R.string.app_login_username_format_invalid));
                    return ;
                }
                // The length counts the untrimmed characters and must be 6 to 16 inclusive. For
                // example, a 5-character password is rejected, and 6 and 16 are inserted into the
                // error text.
                if( password == null || password.trim().equals("")
                        || password.length()<6 || password.length()>16) {
                    etPassword.setError(String.format(getResources().getString(R.string.app_login_password_len_invalid),6,16));
                    return ;
                }

                registing = true;
                registerThread = new Thread(runnable);
                registerThread.start();

                // The dialog is created after the worker starts. The handler can still safely use
                // it, because the handler runs on the main thread and cannot run before this click
                // callback returns.
                operatingDialog = new LoadingDialog(RegisterActivity.this);
                operatingDialog.setTips(getResources().getString(R.string.action_register_progress));
                operatingDialog.setCanceledOnTouchOutside(false);
                operatingDialog.show();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always goes through resetLoginState, and the key is then passed on to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            resetLoginState();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * While a request is running, back interrupts the worker, drops the reference to it and closes
     * the dialog, but stays on this screen. Otherwise it returns to login.
     */
    private void resetLoginState(){  //如果正在注册，则停止注册
        if(registing){
            registing = false;
            registerThread.interrupt();
            registerThread = null;
            operatingDialog.hide();
            operatingDialog.dismiss();
        }else{
            //If not registering, back to login Activity.
            backToLogin();
        }
    }

    /**
     * Brings LoginActivity forward, clearing the activities above it, and finishes this screen.
     */
    private void backToLogin(){
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        this.finish();
    }

    /**
     * Uses the same database name and version 5 as NLService.
     */
    private void initDb() {
        iBraceletplusHelper = new IBraceletplusSQLiteHelper(this,
                "ibraceletplus.db", null, 5);
    }

    /**
     * Created in a field initializer on the main thread, so the handler is bound to the main
     * looper and can show toasts and touch the dialog.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            String result = msg.getData().getString("result");
            Log.i(TAG, "result:"+result);
            try {
                JSONObject jRet = new JSONObject(result);
                // error_code is expected as a JSON string such as "200". A number in that field
                // fails the cast and lands in the catch.
                int error_code = Integer.valueOf((String)jRet.get("error_code"));
                Log.w(TAG,"ble register result : "+error_code);
                switch (error_code) {
                    case 200:
                        // Stores the username as typed, not the URL-encoded form that was sent to
                        // the server.
                        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
                                "username", username);
                        Toast.makeText(RegisterActivity.this, R.string.app_register_success, Toast.LENGTH_LONG).show();
                        backToLogin();
                        break;

                    case 41001:
                    case 41002:
                    case 41003:
                        // Reads body.activate_flag when it is present and uses -1 otherwise. These
                        // codes then get the same toast as the default case.
                        int activate_flag = -1;
                        if(!(jRet.getJSONObject("body").isNull("activate_flag")))
                            activate_flag = (Integer)jRet.getJSONObject("body").get("activate_flag");
                        Toast.makeText(RegisterActivity.this, R.string.app_register_error_499, Toast.LENGTH_LONG).show();
                        break;

                    default:
                        Toast.makeText(RegisterActivity.this, R.string.app_register_error_499, Toast.LENGTH_LONG).show();
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch(Exception e){
                e.printStackTrace();
            } finally {
                // Runs for every outcome, including an empty or unparseable result, so the dialog
                // always closes and a new attempt is allowed.
                registing = false;
                registerThread = null;
                operatingDialog.hide();
                operatingDialog.dismiss();
            }
            return true;
        }
    });

    Runnable runnable = new Runnable(){
        @Override
        public void run() {
            // Runs on the worker thread and reads the username and password fields that were set
            // just before the thread started.
            String result = register(username, password);
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("result",result);
            msg.setData(data);
            handler.sendMessage(msg);
        }
    };

    private String register(String username, String password){
        // Builds a JSON envelope with action_cmd, seq_id, version, source and a body of account
        // and device details. It POSTs the envelope synchronously and returns the response text.
        // Any exception returns "", which the handler then fails to parse.
        HttpPost post = new HttpPost("http://api.vendor.example:8081/ronaldo-member");

        //创建一个JSON数据对象(JSONObject 是一个名称/值对集合)
        JSONObject jParam = new JSONObject();
        try {
            // 设置要发送的POST数据内容
            jParam.put("action_cmd", "register");
            // The current time in milliseconds, as text, so each request gets a new sequence id.
            jParam.put("seq_id", String.valueOf(System.currentTimeMillis()));
            jParam.put("version", SysUtils.getApiVersion());
            jParam.put("source", "origin");
            JSONObject jRequest = new JSONObject();

            String email_username = URLEncoder.encode(username, "utf-8");

            jRequest.put("username", email_username);
            jRequest.put("pwd", password);
            jRequest.put("vid", SysUtils.getVID());
            jRequest.put("phone_id", SysUtils.getPhoneId(RegisterActivity.this));
            jRequest.put("phone_name", SysUtils.getPhoneName());
            jRequest.put("phone_os", SysUtils.getPhoneOS(RegisterActivity.this));
            jRequest.put("app_version", SysUtils.getAppVersion(RegisterActivity.this));
            jRequest.put("email", email_username);
            jRequest.put("phone_type", android.os.Build.MODEL);

            Locale locale = getResources().getConfiguration().locale;
            String country1 = locale.getLanguage();
            TelephonyManager tm = (TelephonyManager) RegisterActivity.this
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // The SIM country ISO code is upper-cased, for example "us" becomes "US", and sent as
            // nation. sys_lang is the language of the UI locale, such as "en".
            String country2 = tm.getSimCountryIso().toUpperCase();
            jRequest.put("nation_code", SysUtils.get_nation_code(RegisterActivity.this));
            jRequest.put("nation", country2);
            jRequest.put("app_lang", URLEncoder.encode(getResources().getString(R.string.app_lang),"utf-8"));
            jRequest.put("sys_lang", country1);

            BleDeviceItem item = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
            String device_name = "";
            // device_name stays empty unless a device address is stored.
            if(null != item.getBleDeviceAddress()){
                device_name = item.getBleDeviceName();
            }
            jRequest.put("device_name", Uri.encode(device_name, "utf-8"));

            jParam.put("body", jRequest);

            // 设置请求的参数
            StringEntity se = new StringEntity(jParam.toString());
            post.setEntity(se);

            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(post);
            return EntityUtils.toString(response.getEntity());

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch(Exception e){
            e.printStackTrace();
        }
        return "";
    }
}
