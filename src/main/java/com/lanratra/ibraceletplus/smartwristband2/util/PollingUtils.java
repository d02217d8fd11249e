/*
 * Schedules and cancels a repeating wake-up alarm that starts a given service with a fixed command
 * bundle. Start and stop build the same component and action, which lets stop find and cancel the
 * alarm that start set.
 */
package com.lanratra.ibraceletplus.smartwristband2.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

public class PollingUtils {

	/** 用于启动循环定位服务的方法。定时间隔设定，循环闹钟 */
	public static void startPollingService(Context context, int seconds,
			Class<?> cls, String action) {
		// 获取AlarmManager系统服务
		AlarmManager manager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// 包装需要执行Service的Intent
		Intent intent = new Intent(context, cls);
		// "start" is true here and false in stopPollingService, so the service can tell the two
		// cases apart by this extra.
		Bundle ble = new Bundle();
		ble.putString("cmd", "requestLocationUpdate");
		ble.putBoolean("start", true);
		intent.putExtras(ble);
		intent.setAction(action);
		// Uses request code 0 with FLAG_UPDATE_CURRENT, giving one PendingIntent per component and
		// action. Calling start again reuses it and replaces the earlier repeating alarm. The
		// first run fires at once, then every seconds × 1000 ms. That product is int arithmetic,
		// so seconds must stay at or below 2147483.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// 触发服务的起始时间
		long triggerAtTime = SystemClock.elapsedRealtime();

		// 使用AlarmManger的setRepeating方法设置定期执行的时间间隔（seconds秒）和需要执行的Service
		manager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime,
				seconds * 1000, pendingIntent);
	}

	/** 停止服务所绑定的循环闹钟 */
	public static void stopPollingService(Context context, Class<?> cls,
			String action) {
		AlarmManager manager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// Must use the same component and action as startPollingService. Extras are not part of
		// PendingIntent matching, so start=false still finds the scheduled PendingIntent.
		Intent intent = new Intent(context, cls);
		Bundle ble = new Bundle();
		ble.putString("cmd", "requestLocationUpdate");
		ble.putBoolean("start", false);
		intent.putExtras(ble);
		intent.setAction(action);
		// FLAG_UPDATE_CURRENT also rewrites the matched PendingIntent's extras to start=false
		// before it is cancelled.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Removes any alarm scheduled with this PendingIntent, and has no effect when none is
		// scheduled.
		manager.cancel(pendingIntent);
	}

}
