/*
 * Screen that hosts the OtaSollavelStartUpdate fragment for one BLE device, with the screen kept
 * on and the orientation forced to portrait. The device name and address are read from the
 * DEVICE_NAME and DEVICE_ADDRESS intent extras and passed to OtaSollavelStartUpdate.newInstance. A
 * counter shared with OtaSollavelActivity, enterOnce, decides whether the fragment is added or
 * whether isLowLayerConnection is set instead.
 */
package com.lanratra.ibraceletplus.smartwristband2;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.WindowManager;

public class OtaSollavelStartActivity extends FragmentActivity {

	private static final String TAG = OtaSollavelStartActivity.class.getSimpleName();
	private String mDeviceName;
	private String mDeviceAddress;
	/**
	 * A public static flag that other classes can read. It is set to true here when the fragment
	 * is skipped, and this class never clears it.
	 */
	public static boolean isLowLayerConnection = false;
	
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    /**
     * The container view that the fragment is placed into.
     */
    public static final int ID_FRAGMENT_CONTAINER = R.id.update_container;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.ota_activity_update);
		
		//将该Window设置为屏幕常亮状态  
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		final Intent intent = getIntent();
		mDeviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
		mDeviceAddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);
		Log.i(TAG, "Connect to device, address: " + mDeviceAddress);
		//enterOnce大于等于2时说明不是第一次创建，不再重复添加Fragment，并将isLowLayerConnection设置为true
		if(savedInstanceState == null) {
			if(OtaSollavelActivity.enterOnce < 2) {
				getSupportFragmentManager().beginTransaction()
						.replace(ID_FRAGMENT_CONTAINER, OtaSollavelStartUpdate.newInstance(mDeviceName, mDeviceAddress))
				.commit();
			} else {
				isLowLayerConnection = true;
				Log.i(TAG, "MainActivity.enterOnce: " + OtaSollavelActivity.enterOnce + ", don't create again.");
			}
			OtaSollavelActivity.enterOnce++;
		}
		
		//强制竖屏
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}


	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
		
	}

}
