/*
 * Hosts the update screen for one device, whose name and address arrive as intent extras under
 * EXTRAS_DEVICE_NAME and EXTRAS_DEVICE_ADDRESS. On a fresh creation it places an
 * OtaSollavelStartUpdate fragment in the container while the shared counter
 * OtaSollavelActivity.enterOnce is below 2; otherwise it only sets isLowLayerConnection. Either
 * way the counter is then raised. The screen is locked to portrait.
 */
package com.sollavel;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.lanratra.ibraceletplus.smartwristband2.OtaSollavelActivity;
import com.lanratra.ibraceletplus.smartwristband2.OtaSollavelStartUpdate;
import com.lanratra.ibraceletplus.smartwristband2.R;

public class UpdateActivity extends FragmentActivity {
	private static final String TAG = UpdateActivity.class.getSimpleName();
	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
	public static final int ID_FRAGMENT_CONTAINER = R.id.update_container;
	private String mDeviceName;
	private String mDeviceAddress;
	public  static boolean isLowLayerConnection = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ota_activity_update);

		final Intent intent = getIntent();
		mDeviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
		mDeviceAddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);
		Log.i(TAG, "Connect to device, address: "+mDeviceAddress);
		// On a restore the fragment manager brings back the earlier fragment itself, so neither
		// the replace nor the counter runs.
		if(savedInstanceState == null) {
			// Worked example: counter values 0 and 1 each add the fragment, and the third fresh
			// entry sees 2 and only sets the flag.
			if(OtaSollavelActivity.enterOnce < 2) {
				getSupportFragmentManager().beginTransaction().replace(ID_FRAGMENT_CONTAINER ,OtaSollavelStartUpdate.newInstance(mDeviceName, mDeviceAddress)).commit();
			}
			else {
				isLowLayerConnection = true;
				Log.i(TAG, "MainActivity.enterOnce: " + OtaSollavelActivity.enterOnce + ", don't create again.");
			}
			// Counted on every fresh creation (not on restores), including those that skip the fragment,
			// so the check above compares against the total number of entries.
			OtaSollavelActivity.enterOnce ++;
		}
		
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
