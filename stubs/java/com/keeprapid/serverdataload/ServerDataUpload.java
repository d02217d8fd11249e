// Stands in for keeprapid's ServerDataUpload: uploads the fitness rows it is given (setUploadParam) to the
// app's backend off the main thread. The upload's address and command lived inside the library, so they are
// set here: POST {"action_cmd":"upload_fitness", ..., "body":<the param>} to UPLOAD_URL; the backend answers
// {"error_code":"200","body":{"key":<int>}}. On the main thread the listener then gets afterUpload(code, body)
// and, on 200, onUpload(the "id" of every row of the param's datalist, key).
package com.keeprapid.serverdataload;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ServerDataUpload {
    static final String UPLOAD_URL = "http://api.member-server.example:8081/ronaldo-member";
    static final String UPLOAD_CMD = "upload_fitness";
    private OnUploadListener listener;
    private JSONObject param = new JSONObject();

    public ServerDataUpload(Context context) {
    }

    public void setOnUploadListener(OnUploadListener listener) {
        this.listener = listener;
    }

    public void setUploadParam(JSONObject param) {
        this.param = param;
    }

    public void uploadFitness() {
        final OnUploadListener to = listener;
        final JSONObject rows = param;
        if (to != null) to.beforeUpload();
        new Thread(() -> {
            JSONObject answer = ServerDataLoad.post(UPLOAD_URL, UPLOAD_CMD, rows);
            int code = answer == null ? -1 : answer.optInt("error_code", -1);
            JSONObject body = answer == null || answer.optJSONObject("body") == null
                    ? new JSONObject() : answer.optJSONObject("body");
            List<String> ids = new ArrayList<>();
            JSONArray list = rows.optJSONArray("datalist");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject row = list.optJSONObject(i);
                if (row != null) ids.add(row.optString("id"));
            }
            ServerDataLoad.MAIN.post(() -> {
                if (to == null) return;
                to.afterUpload(code, body);
                if (code == 200) to.onUpload(ids, body.optInt("key"));
            });
        }).start();
    }

    public interface OnUploadListener {
        void beforeUpload();

        void afterUpload(int errorCode, JSONObject body);

        void onUpload(List<String> ids, int key);
    }
}
