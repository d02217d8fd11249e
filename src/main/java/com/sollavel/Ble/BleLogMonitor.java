/*
 * Runs as an unbound service that, once started, copies selected logcat output to a file every two
 * seconds. onCreate must run first, because it starts the HandlerThread whose looper backs the
 * handler. onStart turns the BleTempLogWriter on, writes a start line and schedules showLog, which
 * reposts itself. onDestroy turns the writer off, removes the pending post and quits the thread.
 * The file name is static, so every instance appends to the same sdcard/OTALog/<name>.log.
 */
package com.sollavel.Ble;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.lanratra.ibraceletplus.smartwristband2.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;

public class BleLogMonitor extends Service {
	private static String logFileName = "inital";
	private final HandlerThread logThread = new HandlerThread("BleLogMonitor");
	private Handler handler;
	BleTempLogWriter bleT = new BleTempLogWriter();

	
	/**
	 * Sets the name for both the temp writer and the logcat file.
	 */
	public void setFileName(String fileName){
		bleT.setFileName(fileName);
		logFileName = fileName;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		logThread.start();
		handler = new Handler(logThread.getLooper());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) { 		
		bleT.setSwitchFlag(true);
		bleT.tempLogWriting("Start log-recording, version: " + this.getResources().getText(R.string.dialog_version));
		handler.postDelayed(showLog, 2000);
		super.onStart(intent, startId);
	}
	
	@Override
	public void onDestroy(){    
		bleT.setSwitchFlag(false);
		handler.removeCallbacks(showLog);
		logThread.quit();
		super.onDestroy();
	}
	
	/**
	 * Compares against the full class name of each running service, so callers must pass a fully
	 * qualified name. It returns false if none matches.
	 */
	public static boolean isServiceRunning(Context context,String serviceName) {
	    boolean serviceRunning = false;
	    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningServiceInfo> l = am.getRunningServices(Integer.MAX_VALUE);
	    Iterator<ActivityManager.RunningServiceInfo> i = l.iterator();
	    while (i.hasNext()) {
	        ActivityManager.RunningServiceInfo runningServiceInfo = (ActivityManager.RunningServiceInfo) i.next();
	
	        if(runningServiceInfo.service.getClassName().equals(serviceName)){
	            serviceRunning = true;
	        }
	    }
	    return serviceRunning;
	}
	
	private Runnable showLog = new Runnable() {
		@Override
		public void run() {
			try {
				File f = new File("sdcard/OTALog/");
				if(!f.exists())
					f.mkdirs();
				
				// -d dumps the buffer and exits, -v time adds timestamps, and *:S silences every
				// tag not listed at verbose.
				@SuppressWarnings("deprecation")
				java.lang.Process process = Runtime
						.getRuntime()
						.exec("logcat -d -v time BleManager:V BleService:V Update:V BleActionsReceiver:V BleDevicesList:V *:S");
				
				
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(process.getInputStream()));
	            	
				Thread.sleep(100);
				// Clearing the buffer after the dump keeps the next pass from appending the same
				// lines again.
				Runtime.getRuntime().exec("logcat -c");
				
				// Opened in append mode so each pass adds to the file instead of replacing it.
				FileWriter out = new FileWriter("sdcard/OTALog/" + logFileName + ".log", true);
				String line = null;
				while ((line = bufferedReader.readLine()) != null) {
					out.append(line + "\n");
					out.flush();
				}
				out.close();
				
				// Reposted only after a full pass. Any exception skips this line, so the cycle
				// ends after the stack trace.
				handler.postDelayed(this, 2000);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	    };
}
