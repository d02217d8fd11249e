/*
 * Runs the login screen of the wristband app: an email and password login, a "try" entry that
 * skips login, links to registration and password reset, and QQ, Facebook and WeChat logins. Each
 * login builds a JSON request, posts it to one member service on a background thread, and hands
 * the reply text back to the main thread. On success the reply's tid, uid and any LT_ keys are
 * written to IBraceletplusSQLiteHelper running data before MainActivity opens. The logining flag
 * and operatingDialog are shared by all login paths, and every reply handler clears them whether
 * or not parsing succeeds. A one-time permission guide is also offered from onCreate on first
 * launch.
 */
package com.lanratra.ibraceletplus.smartwristband2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;

import com.lanratra.ibraceletplus.smartwristband2.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband2.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband2.theme.premier.PermissionGuideActivity;
import com.lanratra.ibraceletplus.smartwristband2.util.SysUtils;
import com.lanratra.ibraceletplus.smartwristband2.widget.LoadingDialog;
import com.lanratra.ibraceletplus.smartwristband2.wxapi.WXEntryActivity;
import com.mob.tools.utils.UIHandler;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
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
 * Acts as its own click listener for the three third-party icons, as the UIHandler callback for
 * ShareSDK results, and as the ShareSDK action listener.
 */
public class LoginActivity extends Activity implements OnClickListener,Callback,PlatformActionListener {
	private String TAG = "Login activity";
	/**
	 * True from the moment a login request starts until its reply is handled; resetLoginState uses
	 * it to decide between cancelling a login and closing the screen.
	 */
	private boolean logining = false;
	private ImageView qq_login,wx_login,facebook_login;
	private LinearLayout llLogin;
	protected String username;
	protected String password;
	/**
	 * Only the email login stores its thread here; it is the thread resetLoginState interrupts.
	 */
	protected Thread loginThread = null;
	/**
	 * Created anew for each login attempt and dismissed in the finally block of whichever reply
	 * handler runs, or in resetLoginState.
	 */
	protected LoadingDialog operatingDialog;
	/**
	 * Rebuilt on each third-party login from the calling thread, which is the main thread in both
	 * callers, so results posted to it run on the UI thread.
	 */
	private Handler handlerthird;
	private IBraceletplusSQLiteHelper iBraceletplusHelper;
	private static final String SHAREDPREFERENCES_NAME = "first_pref";
	private IWXAPI api;

	/**
	 * what codes carried through UIHandler to this class's handleMessage.
	 */
	private static final int MSG_USERID_FOUND = 1;
	private static final int MSG_LOGIN = 2;
	private static final int MSG_AUTH_CANCEL = 3;
	private static final int MSG_AUTH_ERROR = 4;
	private static final int MSG_AUTH_COMPLETE = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		init();
		initThirdPartyLogin();
		// The WeChat path gets its answer as this broadcast, not through ShareSDK, so the receiver
		// must be registered before the WeChat button can be used; onDestroy unregisters it.
		IntentFilter filter = new IntentFilter();
		filter.addAction("smartwristband2.ACTION_NOTIFY_WXLogin");
		registerReceiver(receiver, filter);
		// Runs after init, so the database helper that isSupportGuide writes to already exists.
		initGuide();
	}

	/**
	 * The database helper is opened first, because the stored username is read from it right away.
	 */
	private void init() {

		initDb();

		username = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
				"username", "");
		username.length();

		(findViewById(R.id.llRegister)).setOnClickListener(
				new OnClickListener() {//注册

					@Override
					public void onClick(View arg0) {
						Intent register = new Intent(LoginActivity.this,
								RegisterActivity.class);
						register.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						register.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(register);
						finish();
					}
				});
		(findViewById(R.id.llTry)).setOnClickListener(new OnClickListener() {//文案：我要体验，功能：闯过登陆

			@Override
			public void onClick(View arg0) {
				forwardToMain();
			}
		});

		(findViewById(R.id.llForgetPassword)).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						forwardToForgetPwd();
					}
				});

		// Main login button: checks the inputs in order and stops at the first failure, with the
		// error shown on the field that caused it.
		llLogin = (LinearLayout) findViewById(R.id.llLogin);
		llLogin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				EditText etName = (EditText) findViewById(R.id.etName);
				etName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				EditText etPassword = (EditText) findViewById(R.id.etPassword);
				username = etName.getText().toString();
				password = etPassword.getText().toString();
				// An empty or blank name is rejected before the format check runs.
				if (username == null || username.trim().equals("")) {
					etName.setError(getResources().getString(
							R.string.app_login_username_missed));
					return;
				}

				if (!username
						.matches("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$")) {//only allow email
					etName.setError(getResources().getString(
							R.string.app_login_username_format_invalid));
					return;
				}

				// Only emptiness is checked here; 6 and 16 are just filled into the error message
				// text.
				if (password == null || password.trim().equals("")) {
					etPassword.setError(String.format(getResources().getString(
							R.string.app_login_password_len_invalid),
							6, 16));
					return;
				}

				// The flag is set before the thread starts so that a back press during the request
				// cancels it instead of closing the screen.
				logining = true;

				loginThread = new Thread(runnable);

				loginThread.start();

				// The dialog is shown after the thread starts; the reply handler dismisses it, and
				// it cannot be closed by touching outside.
				operatingDialog = new LoadingDialog(LoginActivity.this);
				operatingDialog.setTips(getResources().getString(
						R.string.action_login_progress));
				operatingDialog.setCanceledOnTouchOutside(false);
				operatingDialog.show();
			}

		});
	}
	/**
	 * CLEAR_TOP plus finish keeps this screen from staying under MainActivity.
	 */
	private void forwardToMain() {
		Intent intent = new Intent(LoginActivity.this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * setFlags after addFlags replaces SINGLE_TOP, so only CLEAR_TOP is in effect when the
	 * activity starts.
	 */
	private void forwardToForgetPwd() {
		Intent forgetPwdActivity = new Intent(LoginActivity.this,
				ForgetPwdActivity.class);
		forgetPwdActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		forgetPwdActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(forgetPwdActivity);
		finish();
	}

	/**
	 * Name and version 5 must match what other screens use so that they see the same running data.
	 */
	private void initDb() {
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(
				LoginActivity.this, "ibraceletplus.db",
				null, 5);
	}

	/**
	 * Created on the main thread, so it receives the email login result from runnable there.
	 * Returning true stops Handler's own handleMessage from also running.
	 */
	Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			// An empty string comes through when login failed with an exception; JSONObject then
			// throws, and only the finally block runs.
			String strResult = msg.getData().getString("result");
			Log.w(TAG, "result:" + strResult);
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(strResult);

				// error_code must arrive as a JSON string; a numeric value fails the cast and
				// lands in the generic catch with no toast.
				int error_code = Integer.valueOf((String) jsonObject
						.get("error_code"));
				Log.w(TAG, "ble login result : " + error_code);
				switch (error_code) {

				// 200 means success: tid is stored as the passport, and the username typed into
				// the form is stored with it.
				case 200:

					String passport = (String) jsonObject.getJSONObject("body")
							.get("tid");

					IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "username", username);

					IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "passport", passport);


					String uid = (String) jsonObject.getJSONObject("body")
							.get("uid");
					IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "userid", uid);
					JSONObject body = jsonObject.getJSONObject("body");
					// Each key that starts with LT_ holds a device's last read time, with the
					// device address after the prefix. For example "LT_AA:BB" with "1700" stores
					// "1700000" under User_<uid>_Mac_AA:BB_Last_Read_Band_Data_Time.
					Iterator iterator = body.keys();
					while (iterator.hasNext()) {
						String key = (String) iterator.next();
						if (key.startsWith("LT_")) {
							String address = key;


							String lastTime = body.getString(address);
							// Appending three zeros multiplies the decimal value by 1000 without
							// parsing it.
							lastTime = lastTime + "000";
							Log.w(TAG, "sm  lasttime value" + lastTime);
							// split takes only the part between the first and second underscore,
							// so an address holding an underscore would be cut short.
							IBraceletplusSQLiteHelper.addRunningData(
									iBraceletplusHelper, String.format(
											"User_%1$s_Mac_%2$s_Last_Read_Band_Data_Time" ,
											uid, address.split("_")[1]), String.valueOf(lastTime));
						}

					}

					Toast.makeText(LoginActivity.this,
							R.string.app_login_success, Toast.LENGTH_LONG)
					.show();
					forwardToMain();
					break;

				// These three codes and every other code show the same error toast; activate_flag
				// is only read here.
				case 41001:
				case 41002:
				case 41003:
					int activate_flag;
					if (!jsonObject.getJSONObject("body").isNull("activate_flag")) {

						activate_flag = (int) jsonObject.getJSONObject("body").get("activate_flag");
					}

					Toast.makeText(LoginActivity.this,
							R.string.app_login_error_499, Toast.LENGTH_LONG)
					.show();
					break;
				default:
					Toast.makeText(LoginActivity.this,
							R.string.app_login_error_499, Toast.LENGTH_LONG)
					.show();
					break;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs on success, failure and parse errors, so the login state and dialog are
				// always reset once a reply arrives.
				logining = false;
				loginThread = null;

				operatingDialog.hide();
				operatingDialog.dismiss();
			}

			return true;
		}

	});

	/**
	 * Reads the username and password fields as they were set by the click handler before the
	 * thread started, and posts the reply text, or "", to handler.
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {

			String result = login(username, password);
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("result", result);
			msg.setData(data);
			handler.sendMessage(msg);
		}

	};

	/**
	 * Runs on the background thread and blocks on the HTTP call. It returns the raw response body,
	 * or "" if any exception occurs while building or sending the request.
	 */
	private String login(String username, String password){


		final String SERVICE_URL = "http://api.vendor.example:8081/ronaldo-member";

		HttpPost request = new HttpPost(SERVICE_URL);
		JSONObject jsonObject = new JSONObject();
		try {

			jsonObject.put("action_cmd", "login");
			// The current time in milliseconds serves as the request sequence id.
			jsonObject.put("seq_id", String.valueOf(System.currentTimeMillis()));
			jsonObject.put("version",  SysUtils.getApiVersion());
			jsonObject.put("source", "origin");

			JSONObject user = new JSONObject();
			// The name is URL-encoded and the password is sent as whatever
			// SysUtils.calcPasswordMd5 returns, never as plain text.
			user.put("username", URLEncoder.encode(username, "utf-8"));
			user.put("pwd", SysUtils.calcPasswordMd5(password));

			user.put("vid", SysUtils.getVID());
			user.put("phone_id", SysUtils.getPhoneId(
					LoginActivity.this));
			user.put("phone_name", SysUtils.getPhoneName());
			user.put("phone_os", SysUtils.getPhoneOS(
					LoginActivity.this));
			user.put("app_version",  SysUtils.getAppVersion(
					LoginActivity.this));
			user.put("phone_type", android.os.Build.MODEL);
			Locale locale = getResources().getConfiguration().locale;
			String language = locale.getLanguage();

			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// getSimCountryIso can return an empty string when no SIM is present; the country is
			// then sent as "".
			String mobile_countryiso = tm.getSimCountryIso().toUpperCase();
			user.put("nation_code", SysUtils.get_nation_code(this));
			user.put("nation", mobile_countryiso);
			user.put("app_lang",
					URLEncoder.encode(getResources().getString(R.string.app_lang), "utf-8"));
			user.put("sys_lang", language);

			BleDeviceItem bdiItem = IBraceletplusSQLiteHelper
					.getBleDeviceInfo(iBraceletplusHelper);
			// A device name is sent only when a device address is stored; otherwise the encoded
			// empty string is sent.
			String deviceNameEncode = Uri
					.encode(
							bdiItem.getBleDeviceAddress() != null ? bdiItem
									.getBleDeviceName() : "", "utf-8");
			user.put("device_name", deviceNameEncode);
			jsonObject.put("body", user);

			// The body is the whole envelope as one JSON string, with the user fields nested under
			// "body".
			StringEntity entity = new StringEntity(jsonObject.toString());
			request.setEntity(entity);

			DefaultHttpClient httpClient = new DefaultHttpClient();

			HttpResponse response = httpClient.execute(request);

			return EntityUtils.toString(response.getEntity());

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	/******************************************************************************/
	private void initGuide() {
		// The flag defaults to true, so the guide can open only on the first run; it is set to
		// false on every call whether or not the guide was shown.
		SharedPreferences pref = getSharedPreferences(SHAREDPREFERENCES_NAME, MODE_PRIVATE);
		boolean isFirstIn = pref.getBoolean("isFirstGuide", true);
		if (isFirstIn && isSupportGuide()) {
			Intent intent = new Intent(LoginActivity.this, PermissionGuideActivity.class);
			startActivity(intent);
		}
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("isFirstGuide", false);
		editor.commit();
	}

	/**
	 * Checks the lower-cased manufacturer against six names. Because of the && order in initGuide
	 * it is called only on first launch.
	 */
	private boolean isSupportGuide() {
		String manufacturer = android.os.Build.MANUFACTURER.toLowerCase();
		if (manufacturer.equalsIgnoreCase("huawei") || manufacturer.equalsIgnoreCase("samsung") || manufacturer.equalsIgnoreCase("xiaomi")
				|| manufacturer.equalsIgnoreCase("oppo") || manufacturer.equalsIgnoreCase("vivo") || manufacturer.equalsIgnoreCase("meizu")) {
			return true;
		} else {
			// On other devices no guide is shown, so all four guide steps are recorded as done.
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "GUIDE_TYPE_BOOTCOMPLETED_ENABLE", String.valueOf(true));
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "GUIDE_TYPE_TRUST_ENABLE", String.valueOf(true));
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "GUIDE_TYPE_PROTECETED_ENABLE", String.valueOf(true));
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "GUIDE_TYPE_BACKGROUNDPROCESS_ENABLE", String.valueOf(true));
			return false;
		}
	}

	/******************************************************************************/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is routed through resetLoginState; the key still reaches the superclass afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			resetLoginState();
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * While a login is running this cancels it and closes the dialog but keeps the screen open;
	 * with no login running it closes the screen.
	 */
	private void resetLoginState() {
		if (logining) {
			logining = false;
			// third-party login runs without loginThread
			if (loginThread != null) {
				loginThread.interrupt();
			}
			loginThread = null;
			// Assumes operatingDialog exists, which holds because logining is set only where a
			// dialog is created.
			operatingDialog.hide();
			operatingDialog.dismiss();
		} else {
			finish();
		}
	}

	/**
	 * All three icons send their clicks to this class's onClick, which picks the path by view id.
	 */
	private void initThirdPartyLogin(){
		qq_login=(ImageView) findViewById(R.id.qq_login);
		qq_login.setOnClickListener(this);
		wx_login=(ImageView) findViewById(R.id.wx_login);
		wx_login.setOnClickListener(this);
		facebook_login=(ImageView) findViewById(R.id.facebook_login);
		facebook_login.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(receiver);
		super.onDestroy();

	}

	@Override
	public void onClick(View v) {
		// QQ and Facebook go through ShareSDK and its callbacks, while WeChat sends its own auth
		// request and answers through the broadcast receiver.
		switch (v.getId()) {
			case R.id.facebook_login:
				loginPlatform(Facebook.NAME);
				break;
			case R.id.qq_login:
				loginPlatform(QQ.NAME);
				break;
			case R.id.wx_login:
				// Static flag set before the request so that the WeChat entry activity can tell a
				// login from other WeChat replies.
				WXEntryActivity.isLoginThird=true;
				SendAuth.Req req = new SendAuth.Req();
				// The API object is built and registered on every click before the request is
				// sent.
				api = WXAPIFactory.createWXAPI(this, WXEntry_APP_ID, false);
				api.registerApp(WXEntry_APP_ID);
				req.scope = "snsapi_userinfo";
				req.state = "swband_wx_login";
				api.sendReq(req);
				break;

		}

	}

	/**
	 * Asks ShareSDK for the current user's profile; the answer comes back through onComplete,
	 * onError or onCancel with ACTION_USER_INFOR.
	 */
	private void loginPlatform(String name) {
		Platform platform = ShareSDK.getPlatform(name);
		// A stored account with a user id is removed first, so each click goes through
		// authorization again instead of reusing old credentials.
		if (platform.isAuthValid()) {
			String userId = platform.getDb().getUserId();
			if (userId != null) {
				platform.getDb().removeAccount();
			}
		}
		platform.setPlatformActionListener(LoginActivity.this);
		platform.SSOSetting(false);
		platform.showUser(null);
	}

	@Override
	public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
		// Only profile requests are acted on; results for other actions are ignored.
		if (i == Platform.ACTION_USER_INFOR) {
			// handleMessage has no case for MSG_AUTH_COMPLETE, so this message changes nothing on
			// screen.
			UIHandler.sendEmptyMessage(MSG_AUTH_COMPLETE, this);
			login(platform.getName(), platform.getDb().getUserId(), hashMap);
		}
	}

	@Override
	public void onError(Platform platform, int i, Throwable throwable) {
		if (i == Platform.ACTION_USER_INFOR) {
			// Stack traces are printed for every action, but the user sees a toast only for
			// profile errors.
			UIHandler.sendEmptyMessage(MSG_AUTH_ERROR, this);
		}
		throwable.printStackTrace();
	}

	@Override
	public void onCancel(Platform platform, int i) {
		if (i == Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_CANCEL, this);
		}
	}

	/**
	 * Puts the platform name and profile map into a Message and sends it through UIHandler, so the
	 * login itself starts from handleMessage and not from the ShareSDK callback.
	 */
	private void login(String platform, String userId, HashMap<String, Object> userInfo) {

		Bundle data = new Bundle();
		data.putSerializable("userInfo", userInfo);
		data.putString("userID", userId);
		Message msg = new Message();
		msg.what = MSG_LOGIN;
		msg.obj = platform;
		msg.setData(data);
		UIHandler.sendMessage(msg, LoginActivity.this);
	}


	@Override
	public boolean handleMessage(Message msg) {
		// Dispatches messages sent through UIHandler; MSG_AUTH_COMPLETE falls through the switch
		// with no effect.
		switch (msg.what) {
			case MSG_USERID_FOUND: {
				Toast.makeText(this, R.string.userid_found, Toast.LENGTH_SHORT).show();
			}
			break;
			case MSG_LOGIN: {
				// msg.obj is the platform name and is filled into the "logining" text.
				Toast.makeText(this, getString(R.string.logining, msg.obj), Toast.LENGTH_SHORT).show();
				HashMap<String, Object> infoMap = (HashMap<String, Object>) msg.getData().getSerializable("userInfo");
				String userId = msg.getData().getString("userID");
				Log.i("test", "userInfo=" + infoMap.toString() + "  usename=" + userId);

				// If the profile has third_party_id, that value replaces the ShareSDK user id as
				// the login name.
				if (infoMap.containsKey("third_party_id")) {
					userId = (String) infoMap.get("third_party_id");
				}

				String nickname = "";
				if (infoMap.containsKey("nickname")) {
					nickname = (String) infoMap.get("nickname");
				}

				String headImage = "";
				if (infoMap.containsKey("figureurl_qq_2")) {
					headImage = (String) infoMap.get("figureurl_qq_2");
				}
				// Order decides the winner: first_name overrides nickname, and a picture.data.url
				// overrides figureurl_qq_2. A profile with nickname "A" and first_name "Ann" logs
				// in as "Ann".
				if (infoMap.containsKey("first_name")) {
					nickname = (String) infoMap.get("first_name");

				}

				if (infoMap.containsKey("picture")) {
					HashMap<String, Object> picmap = (HashMap<String, Object>) infoMap.get("picture");
					if (picmap.containsKey("data")) {
						HashMap<String, Object> datamap = (HashMap<String, Object>) picmap.get("data");
						if (datamap.containsKey("url")) {
							headImage = (String) datamap.get("url");

						}

					}

				}


				// The platform name becomes the request's source field, lowercased in Login_third.
				LoginByThird(userId, msg.obj, nickname, headImage);
				// Set after the request starts, but ProcessingResults runs as a later main-thread
				// message, so it already sees this value when it stores the username.
				username = nickname;

			}
			break;
			case MSG_AUTH_CANCEL: {
				Toast.makeText(this, R.string.auth_cancel, Toast.LENGTH_SHORT).show();
			}
			break;
			case MSG_AUTH_ERROR: {
				Toast.makeText(this, R.string.auth_error, Toast.LENGTH_SHORT).show();
			}
			break;
		}
		return false;
	}

	/***
	 * 第三方登录
	 * 
	 * @param username
	 * @param source
	 *            操作来源
	 * @param nickname
	 * @param headImage
	 */
	private void LoginByThird(final String username, final Object source,
			final String nickname, final String headImage) {

		handlerthird = new Handler();
		logining = true;
		operatingDialog = new LoadingDialog(LoginActivity.this);
		operatingDialog.setTips(getResources().getString(
				R.string.action_login_progress));
		operatingDialog.setCanceledOnTouchOutside(false);
		// A failure to show the dialog is ignored so that the login still proceeds.
		try {
			operatingDialog.show();
		} catch (Exception e) {
		}

		// The network call runs off the main thread, and its result is posted back through
		// handlerthird.
		new Thread(new Runnable() {

			@Override
			public void run() {
				final String res = Login_third(username, source, nickname,
						headImage);
				// ProcessingResults gets "" if Login_third failed, which ends in its JSONException
				// branch.
				handlerthird.post(new Runnable() {

					@Override
					public void run() {
						Log.i("test", "result=" + res);
						ProcessingResults(res);
					}
				});
			}
		}).start();
	}

	/**
	 * Same handling as the email login handler, except the success toast is shown before the uid
	 * and LT_ entries are stored. The finally block always resets logining and the dialog.
	 */
	private void ProcessingResults(String res) {
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(res);
			int error_code = Integer.valueOf((String) jsonObject
					.get("error_code"));
			Log.w(TAG, "result : " + res);
			Log.w(TAG, "ble login result : " + error_code);
			// Only 200 stores anything and opens MainActivity; 41001 to 41003 and all other codes
			// show the same error toast.
			switch (error_code) {
				case 200:
					String passport = (String) jsonObject.getJSONObject("body")
							.get("tid");
					IBraceletplusSQLiteHelper.addRunningData(
							iBraceletplusHelper, "username", username);
					IBraceletplusSQLiteHelper.addRunningData(
							iBraceletplusHelper, "passport", passport);

					// Shown before the uid is read, so the toast still appears if a later step
					// throws.
					Toast.makeText(LoginActivity.this,
							R.string.app_login_success, Toast.LENGTH_LONG)
							.show();

					String uid = (String) jsonObject.getJSONObject("body")
							.get("uid");

					IBraceletplusSQLiteHelper.addRunningData(
							iBraceletplusHelper, "userid", uid);

					JSONObject body = jsonObject.getJSONObject("body");
					Iterator iterator = body.keys();
					while (iterator.hasNext()) {
						String key = (String) iterator.next();
						if (key.startsWith("LT_")) {
							String address = key;

							String lastTime = body.getString(address);
							lastTime = lastTime + "000";
							Log.w(TAG, "sm  lasttime value" + lastTime);
							IBraceletplusSQLiteHelper
									.addRunningData(
											iBraceletplusHelper,
											String.format(
													"User_%1$s_Mac_%2$s_Last_Read_Band_Data_Time",
													uid, address.split("_")[1]),
											String.valueOf(lastTime));

						}

					}

					forwardToMain();

					break;

				case 41001:
				case 41002:
				case 41003:
					int activate_flag;
					if (!jsonObject.getJSONObject("body").isNull(
							"activate_flag")) {
						activate_flag = (int) jsonObject.getJSONObject("body")
								.get("activate_flag");
					}

					Toast.makeText(LoginActivity.this,
							R.string.app_login_error_499, Toast.LENGTH_LONG)
							.show();
					break;
				default:
					Toast.makeText(LoginActivity.this,
							R.string.app_login_error_499, Toast.LENGTH_LONG)
							.show();
					break;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			logining = false;
			// Third-party logins never set loginThread, so this only keeps the field consistent
			// with the email path.
			loginThread = null;
			operatingDialog.hide();
			operatingDialog.dismiss();
		}
	}

	/**
	 * Builds the same envelope as login(), with action_cmd register_login, the caller's source,
	 * and nickname and head image fields. It blocks, so it is called only from LoginByThird's
	 * worker thread.
	 */
	@SuppressLint("DefaultLocale")
	private String Login_third(String username, Object source, String nickname,
			String headImage) {
		final String SERVICE_URL = "http://api.vendor.example:8081/ronaldo-member";

		HttpPost request = new HttpPost(SERVICE_URL);
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("action_cmd", "register_login");
			jsonObject.put("seq_id", String.valueOf(System.currentTimeMillis()));
			jsonObject.put("version",  SysUtils.getApiVersion());
			// source is lowercased, so QQ's platform name and the WeChat path's "wchat" reach the
			// server in lower case.
			jsonObject.put("source", source.toString().toLowerCase());

			JSONObject user = new JSONObject();
			// The username here is the third-party id, not an email.
			user.put("username", URLEncoder.encode(username, "utf-8"));
			user.put("pwd", "123456");
			user.put("nickname", URLEncoder.encode(nickname, "utf-8"));
			// The head image URL is sent as received, while the nickname is URL-encoded.
			user.put("headimg", headImage);
			user.put("vid", SysUtils.getVID());
			user.put("phone_id",
					SysUtils.getPhoneId(LoginActivity.this));
			user.put("phone_name", SysUtils.getPhoneName());
			user.put("phone_os", SysUtils.getPhoneOS(LoginActivity.this));
			user.put("app_version", SysUtils.getAppVersion(
					LoginActivity.this));
			user.put("phone_type", android.os.Build.MODEL);
			Locale locale = getResources().getConfiguration().locale;
			String language = locale.getLanguage();

			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String mobile_countryiso = tm.getSimCountryIso().toUpperCase();
			user.put("nation_code", SysUtils.get_nation_code(this));
			user.put("nation", mobile_countryiso);
			user.put("app_lang",
					URLEncoder.encode(getResources()
							.getString(R.string.app_lang), "utf-8"));
			user.put("sys_lang", language);

			BleDeviceItem bdiItem = IBraceletplusSQLiteHelper
					.getBleDeviceInfo(iBraceletplusHelper);
			String deviceNameEncode = Uri
					.encode(
							bdiItem.getBleDeviceAddress() != null ? bdiItem
									.getBleDeviceName() : "", "utf-8");
			user.put("device_name", deviceNameEncode);
			jsonObject.put("body", user);

			StringEntity entity = new StringEntity(jsonObject.toString());
			request.setEntity(entity);
			Log.i("test", request.toString());
			DefaultHttpClient httpClient = new DefaultHttpClient();

			HttpResponse response = httpClient.execute(request);

			return EntityUtils.toString(response.getEntity());

		} catch (UnsupportedEncodingException e) {
			Log.i("test", "" + e);
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			Log.i("test", "" + e);
			e.printStackTrace();
		} catch (IOException e) {
			Log.i("test", "" + e);
			e.printStackTrace();
		} catch (JSONException e) {
			Log.i("test", "" + e);
			e.printStackTrace();
		}catch (Exception e) {
			Log.i("test", "" + e);
			e.printStackTrace();
		}


		// Every exception path ends here, so the caller always gets a string and never null.
		return "";
	}

	private final String WXEntry_APP_ID = "YOUR_WX_APP_ID";
	/**
	 * Handles the WeChat profile broadcast registered in onCreate and starts a third-party login
	 * with the openid as the username.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("smartwristband2.ACTION_NOTIFY_WXLogin")) {

				try {
					// The extra must be JSON holding openid, nickname and headimgurl; if any key
					// is missing, getString throws JSONException and no login starts.
					String result = intent.getStringExtra("result");

					JSONObject jb = new JSONObject(result);
					String openid = jb.getString("openid");
					String nickname = jb.getString("nickname");
					String headimg = jb.getString("headimgurl");
					// "wchat" is the source sent to the server for this path.
					LoginByThird(openid, "wchat", nickname, headimg);
					username = nickname;
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		}

	};

}
