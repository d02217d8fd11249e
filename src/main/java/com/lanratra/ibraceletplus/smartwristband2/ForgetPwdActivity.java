/*
 * Takes an e-mail address, checks its form and asks a remote member service to mail a new password
 * for that account. The click handler starts a thread running runnable, which calls forgetPassword
 * and posts the raw reply string to handler. handler parses error_code, shows a toast, and on 200
 * returns to LoginActivity. The sending flag links these parts: Back during a request clears it so
 * a late reply is dropped, and handler clears it after any reply.
 */
package com.lanratra.ibraceletplus.smartwristband2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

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

/**
 * Forgotten password: the user gives the account e-mail, the backend ("forget_password") mails a
 * new password, and the screen returns to login.
 */
public class ForgetPwdActivity extends Activity {
	private String TAG = "ForgetPwd activity";
	/**
	 * True from the moment a request starts until handler processes the reply or Back cancels it.
	 */
	private boolean sending = false;
	protected LoadingDialog operatingDialog;
	protected String username;
	protected Thread sendThread = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_password);

		init();
	}

	private void init() {
		LinearLayout llBack = (LinearLayout) findViewById(R.id.llBack);
		llBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backToLogin();
			}
		});

		LinearLayout llForgetPwd = (LinearLayout) findViewById(R.id.llForgetPwd);
		llForgetPwd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText etEmail = (EditText) findViewById(R.id.etEmail);
				username = etEmail.getText().toString();
				if (username == null || username.trim().equals("")) {
					etEmail.setError(getResources().getString(R.string.app_login_username_missed));
					return;
				}
				String regex = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
				if (!username.matches(regex)) {
					etEmail.setError(getResources().getString(R.string.app_login_username_format_invalid));
					return;
				}

				// handler runs on the main thread, so its message cannot be processed before this
				// click finishes and the dialog is shown.
				sending = true;
				sendThread = new Thread(runnable);
				sendThread.start();

				operatingDialog = new LoadingDialog(ForgetPwdActivity.this);
				operatingDialog.setTips(getResources().getString(R.string.screens_forget_pwd_progress));
				operatingDialog.setCanceledOnTouchOutside(false);
				operatingDialog.show();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (sending) {
				sending = false;
				// A reply that still arrives after this is ignored, because handler checks sending
				// first.
				sendThread.interrupt();
				sendThread = null;
				operatingDialog.dismiss();
			} else {
				backToLogin();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void backToLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		this.finish();
	}

	/**
	 * Created in a field initializer on the main thread, so handleMessage runs there and can touch
	 * views and the dialog.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (!sending) {
				return true;
			}
			String result = msg.getData().getString("result");
			Log.i(TAG, "result:" + result);
			try {
				JSONObject jRet = new JSONObject(result);
				// error_code is read as a string and parsed; 200 means the mail was sent. An empty
				// reply from forgetPassword fails to parse and lands in the network-error branch.
				int error_code = Integer.valueOf((String) jRet.get("error_code"));
				if (error_code == 200) {
					Toast.makeText(ForgetPwdActivity.this, R.string.screens_forget_pwd_success, Toast.LENGTH_LONG).show();
					backToLogin();
				} else {
					Toast.makeText(ForgetPwdActivity.this, R.string.screens_forget_pwd_error, Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				Toast.makeText(ForgetPwdActivity.this, R.string.app_network_error_not_available, Toast.LENGTH_LONG).show();
			} finally {
				// Runs on every parsed or failed reply, so the dialog is dismissed and a new
				// request can start.
				sending = false;
				sendThread = null;
				operatingDialog.dismiss();
			}
			return true;
		}
	});

	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Runs off the main thread because the HTTP call blocks.
			String result = forgetPassword(username);
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("result", result);
			msg.setData(data);
			handler.sendMessage(msg);
		}
	};

	private String forgetPassword(String username) {
		HttpPost post = new HttpPost("http://api.vendor.example:8081/ronaldo-member");

		// The request is a JSON envelope of action_cmd, seq_id, version and source, with account
		// and phone details under "body".
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("action_cmd", "forget_password");
			// The current time in milliseconds, sent as a string, serves as the sequence id.
			jParam.put("seq_id", String.valueOf(System.currentTimeMillis()));
			jParam.put("version", SysUtils.getApiVersion());
			jParam.put("source", "origin");
			JSONObject jRequest = new JSONObject();

			String email_username = URLEncoder.encode(username, "utf-8");
			jRequest.put("username", email_username);
			jRequest.put("email", email_username);
			jRequest.put("vid", SysUtils.getVID());
			jRequest.put("phone_id", SysUtils.getPhoneId(ForgetPwdActivity.this));
			jRequest.put("phone_name", SysUtils.getPhoneName());
			jRequest.put("phone_os", SysUtils.getPhoneOS(ForgetPwdActivity.this));
			jRequest.put("app_version", SysUtils.getAppVersion(ForgetPwdActivity.this));

			Locale locale = getResources().getConfiguration().locale;
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			jRequest.put("nation_code", SysUtils.get_nation_code(ForgetPwdActivity.this));
			// The SIM country code is sent in upper case.
			jRequest.put("nation", tm.getSimCountryIso().toUpperCase());
			jRequest.put("app_lang", URLEncoder.encode(getResources().getString(R.string.app_lang), "utf-8"));
			jRequest.put("sys_lang", locale.getLanguage());

			jParam.put("body", jRequest);

			post.setEntity(new StringEntity(jParam.toString()));
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(post);
			// The raw response body is returned unparsed; handler decodes it.
			return EntityUtils.toString(response.getEntity());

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
		// Every failure path ends here with an empty string, which handler reports as a network
		// error.
		return "";
	}
}
