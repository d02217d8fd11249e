/*
 * Launch screen that waits one second, then opens LoginActivity on the first launch and
 * MainActivity on later launches. The first-launch flag lives in the "first_pref" preferences and
 * is set to false as soon as the delayed message is scheduled. Before either jump, the OS must be
 * at least API 18 (Android 4.3). Older systems get a dialog whose OK button finishes this screen.
 */
package com.lanratra.ibraceletplus.smartwristband2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lanratra.ibraceletplus.smartwristband2.newui.MainActivity;

public class SplashActivity extends Activity{

	private static final String PREFERENCES_NAME = "debuginfo";
	private static final String SHAREDPREFERENCES_NAME = "first_pref";

	private static final long SPLASH_DELAY_MILLIS = 1000;

	/**
	 * These are handler message codes, not delays.
	 */
	private static final int GO_HOME = 1000;
	private static final int GO_LOGIN = 1001;

	boolean isFirstIn = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the activity is relaunched into an existing task, it finishes at once so the task
		// that is already running is shown instead of a second splash.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			finish();
			return;
		}

		setContentView(R.layout.activity_splash);

		init();
	}


	@SuppressLint("NewApi")
	private boolean checkOsVersion(){
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
			return true;
		}else{
			return false;
		}
	}

	private void init() {
		SharedPreferences preferences = getSharedPreferences(
				SHAREDPREFERENCES_NAME, MODE_PRIVATE);
		// 取得相应的值
		isFirstIn = preferences.getBoolean("isFirstIn", true);
		SharedPreferences.Editor editor = preferences.edit();

		if (!isFirstIn) {
			// 延迟SPLASH_DELAY_MILLIS 毫秒，并跳六到主界面
			mHandler.sendEmptyMessageDelayed(GO_HOME, SPLASH_DELAY_MILLIS);
		} else {
			mHandler.sendEmptyMessageDelayed(GO_LOGIN, SPLASH_DELAY_MILLIS);
		}
		// 数据是使用Editor保存的，要想这条数据保存下的，必须commit一下
		editor.putBoolean("isFirstIn", false);
		editor.commit();
	}

	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case GO_HOME:
					goHome();
					break;

				case GO_LOGIN:
					goLogin();
					break;
			}
			return true;
		}
	});

	/**
	 * Every navigation passes through this check, and on an old OS the delayed message ends at the
	 * dialog instead of opening a screen.
	 */
	private boolean checkSysAbility(){
		if(checkOsVersion() == false){
			new AlertDialog.Builder(this).setTitle(getString(R.string.app_version_unsurpported))
					.setMessage(String.format(getString(R.string.app_version_alarm_message), Build.VERSION.RELEASE))
					.setPositiveButton(getString(R.string.action_ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									SplashActivity.this.finish();
								}
							}).show();
			return false;
		} else {
			return true;
		}
	}

	private void goHome() {
		if(!checkSysAbility()) return ;
		Intent intent = new Intent(SplashActivity.this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	private void goLogin() {
		if(!checkSysAbility()) return ;
		Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
		startActivity(intent);
		finish();
	}


}
