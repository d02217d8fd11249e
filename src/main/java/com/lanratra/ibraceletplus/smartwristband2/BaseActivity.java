package com.lanratra.ibraceletplus.smartwristband2;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's screens. It opens the shared SQLite helper under the name CalorieActivity uses;
 * BleFragmentActivity keeps its own static iBraceletplusHelper beside it.
 */
public class BaseActivity extends FragmentActivity {

	protected String TAG = this.getClass().getSimpleName();

	// Every helper works on one static database, so opening a second one here is harmless.
	protected IBraceletplusSQLiteHelper iBraceletplusSQLiteHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Same file name and version 5 as the service's helper; a different version would make
		// SQLiteOpenHelper upgrade or downgrade the shared file.
		iBraceletplusSQLiteHelper = new IBraceletplusSQLiteHelper(this, "ibraceletplus.db", null, 5);
	}

	public Context getActivity() {
		return this;
	}
}
