package com.lanratra.ibraceletplus.smartwristband2.bean;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.lanratra.ibraceletplus.smartwristband2.util.HttpDownload;

/**
 * Downloads url to filename off the main thread, then sends a broadcast.
 */
public class DownloadFile extends AsyncTask<String, String, String> {

    Activity activity;
    String url;
    String filename;

    public DownloadFile(Activity activity, String url, String filename) {
        this.activity = activity;
        this.url = url;
        this.filename = filename;
    }

    /**
     * Downloading file in background thread
     */
    @Override
    protected String doInBackground(String... f_url) {
        // The execute() arguments in f_url are ignored; only the url passed to the constructor is
        // used. A failed download gives null.
        return HttpDownload.download(url,filename) ? "" : null;
    }

    /**
     * After completing background task
     **/
    @Override
    protected void onPostExecute(String file_url) {
        // Runs on the main thread once doInBackground returns: success, or error when the
        // download failed.
        Intent intent = new Intent(file_url != null ? "smartwristband2.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS"
                : "smartwristband2.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_ERROR");
        activity.sendBroadcast(intent);
    }

}
