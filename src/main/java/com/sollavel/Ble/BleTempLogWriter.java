package com.sollavel.Ble;

import com.sollavel.Log.AmiccomLogWriter;

/**
 * The log writer of Ble.BleLogMonitor: AmiccomLogWriter's file, one line per message.
 */
public class BleTempLogWriter extends AmiccomLogWriter {
	private static final String TAG = "BleLogMonitor";

	/**
	 * msg goes to the log file unchanged, under the tag BleLogMonitor.
	 */
	public void tempLogWriting(String msg) {
		i(TAG, msg);
	}
}
