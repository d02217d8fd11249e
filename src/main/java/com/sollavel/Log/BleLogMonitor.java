/*
 * A started service that, on its own background thread, repeatedly dumps logcat lines for a fixed
 * set of tags, clears the log buffer, appends those lines to OTALog/<logFileName>.log on external
 * storage and asks the media scanner to index the file. Recording happens only while the static
 * startRecoringFlag is true; otherwise each pass just reschedules itself. isServiceRunning lets
 * callers check whether a given service class is running.
 */
package com.sollavel.Log;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.List;

public class BleLogMonitor extends Service {

    private static final String TAG = "BleLogMonitor";
    private static String logFileName = "initial";
    /**
     * Public and static, so it can be set directly or through setStartRecoringFlag on any
     * instance; the runnable reads it again on each pass.
     */
    public static boolean startRecoringFlag = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void setFileName(String logFileName){
        this.logFileName = logFileName;
    }

    public void setStartRecoringFlag(boolean startRecoringFlag){
        this.startRecoringFlag = startRecoringFlag;
    }
    /**
     * Removing before posting keeps repeated start requests from running several copies of the
     * loop at once.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        handler.removeCallbacks(showLog);
        handler.post(showLog);

    }

    private final HandlerThread logThread = new HandlerThread(TAG);
    private Handler handler;

    /**
     * The thread and handler are created here, before any onStart call in the service lifecycle,
     * so onStart can post to the handler at once.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        logThread.start();
        handler = new Handler(logThread.getLooper());
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(showLog);
        logThread.quit();
        super.onDestroy();
    }

    private Runnable showLog = new Runnable() {
        @Override
        public void run() {
            try {
                File path = Environment.getExternalStorageDirectory();
                File logFile = new File(path.getPath()+"/OTALog/");
                if(!logFile.exists())logFile.mkdirs();

                if(startRecoringFlag){
                        // -d dumps the current buffer and exits; the filter keeps the listed tags
                        // at verbose level, *:S silences all other tags, and -v time adds
                        // timestamps.
                        Process process = Runtime.getRuntime().exec("logcat -d -v time BleManager:V BleService:V Update:V BleActionsReceiver:V BleDevicesList:V *:S");
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                        Thread.sleep(100);
                        // Clearing the buffer after the dump keeps the next pass from writing the
                        // same lines again.
                        new ProcessBuilder().command("logcat", "-c").redirectErrorStream(true).start();

                    // Opened in append mode, so lines from successive passes build up in one file.
                    FileWriter fis = new FileWriter(logFile.getPath()+"/"+logFileName+".log",true);

                    String line = null;
                    while ((line = bufferedReader.readLine()) != null) {
                        fis.append(line+"\n");
                        fis.flush();
                    }
                    fis.close();
                    MediaScannerConnection.scanFile(getBaseContext(), new String[] { logFile.getPath()+"/"+logFileName+".log" }, null, null);
                }
                // 启动Runnable, log文件写入的间隔执行时间
                handler.postDelayed(this, 2000);
            } catch (Exception e) {
                // Any exception skips the postDelayed call, so the loop stops until onStart posts
                // it again.
                e.printStackTrace();
            }
        }
    };

    /**
     * Compares className with the fully qualified class name of each running service reported by
     * ActivityManager, so callers must pass the full name; returns false when no services are
     * listed.
     */
    public static boolean isServiceRunning(Context mContext, String className) {

        boolean isRunning = false;

        ActivityManager activityManager = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);

        if (!(serviceList.size() > 0)) {
            return false;
        }

        for (int i = 0; i < serviceList.size(); i++) {

            if (serviceList.get(i).service.getClassName().equals(className) == true) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }
}
