/*
 * Sends each message to logcat and, while enabled, also writes it with a timestamp to a file under
 * OTALog on external storage. setFileName must open that file before writing is switched on, and
 * closeFile ends it.
 */
package com.sollavel.Log;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AmiccomLogWriter {
    private static String logFileName = "inital";
    File path;
    File logFile;
    /**
     * Static, like logFileName, so the setters called on any instance change the state seen by
     * every instance.
     */
    private static boolean switchFlag = false;
    private FileWriter tempFile;

    public void setFileName(String logFileName){
        this.logFileName = logFileName;
        try { path = Environment.getExternalStorageDirectory();
                logFile = new File(path.getPath()+"/OTALog/");
            if(!logFile.exists())logFile.mkdirs();
                // Opened without the append flag, so an existing file with the same name is
                // overwritten.
                tempFile = new FileWriter(logFile.getPath()+"/AmiccomLog_"+this.logFileName+".log");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void closeFile(){
        try {
            tempFile.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setSwitchFlag(boolean switchFlag){
        this.switchFlag = switchFlag;
    }

    public void i(String tag,String msg){
        Log.i(tag, msg);

        String date = new SimpleDateFormat("MM-dd HH:mm:ss.SSS").format(new Date());
        try {
            // If the flag is on but no file was opened, the write throws, the exception is
            // printed, and the message reaches logcat only.
            if (switchFlag){
                tempFile.write(date+" "+tag+": "+msg+"\n");
                tempFile.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
