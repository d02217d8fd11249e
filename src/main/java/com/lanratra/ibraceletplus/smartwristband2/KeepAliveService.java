package com.lanratra.ibraceletplus.smartwristband2;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Started by MainActivity and stopped by BleFragmentActivity.finishService on "exit app". While a
 * band is bound it stays sticky, so the system brings the process back after killing it; on such
 * a restart it asks BluetoothLeService to reconnect the band, as NLService does.
 */
public class KeepAliveService extends Service {
	private IBraceletplusSQLiteHelper iBraceletplusHelper;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The helper is opened on every start, so a restart after the process died reads the
		// stored band afresh.
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "ibraceletplus.db", null, 5);
		// With no band bound, stop and ask not to be restarted, so an unbound phone keeps no
		// service running.
		if (IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper).getBleDeviceAddress() == null) {
			stopSelf();
			return START_NOT_STICKY;
		}
		// A null intent means the system restarted this sticky service after the process died.
		if (intent == null) {
			Intent connectTest = new Intent(this, BluetoothLeService.class);
			Bundle bundle = new Bundle();
			bundle.putString("cmd", "connect_test");
			connectTest.putExtras(bundle);
			startService(connectTest);
		}
		// Sticky only while a band is bound.
		return START_STICKY;
	}
}
