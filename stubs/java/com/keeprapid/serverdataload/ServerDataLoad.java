// Stands in for keeprapid's ServerDataLoad: posts one command to the app's backend in the app's JSON envelope
// ({"action_cmd", "seq_id", "version", "body"}) off the main thread, and hands the listener, on the main
// thread, the answer's error_code (-1 when there is no answer) and its body (empty when there is none).
package com.keeprapid.serverdataload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ServerDataLoad {
    private static final String TAG = "ServerDataLoad";
    static final String API_VERSION = "1.0";
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    private onSendOrderListener listener;

    public ServerDataLoad(Context context) {
    }

    public void setOnSendOrderListener(onSendOrderListener listener) {
        this.listener = listener;
    }

    public void sendOrderThread(String url, String actionCmd, JSONObject body) {
        final onSendOrderListener to = listener;
        new Thread(() -> {
            JSONObject answer = post(url, actionCmd, body);
            int code = answer == null ? -1 : answer.optInt("error_code", -1);
            JSONObject result = answer == null || answer.optJSONObject("body") == null
                    ? new JSONObject() : answer.optJSONObject("body");
            MAIN.post(() -> {
                if (to == null) return;
                try {
                    to.onSendOrderSuccess(code, result);
                } catch (Exception e) {
                    Log.w(TAG, actionCmd + " listener failed", e);
                }
            });
        }).start();
    }

    // Returns the answer, or null when the backend could not be reached or did not answer in JSON.
    static JSONObject post(String url, String actionCmd, JSONObject body) {
        try {
            JSONObject order = new JSONObject();
            order.put("action_cmd", actionCmd);
            order.put("seq_id", String.valueOf(System.currentTimeMillis()));
            order.put("version", API_VERSION);
            order.put("body", body);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try {
                OutputStream out = connection.getOutputStream();
                out.write(order.toString().getBytes("UTF-8"));
                out.close();
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) answer.write(buffer, 0, n);
                return new JSONObject(answer.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.w(TAG, actionCmd + " to " + url + " failed: " + e);
            return null;
        }
    }

    public interface onSendOrderListener {
        void onSendOrderSuccess(int errorCode, JSONObject body) throws Exception;
    }
}
