// Stands in for AnyVersion (com.github.yoojia.anyversion): fetches the version file at the URL set, off the
// main thread, and on the main thread hands the published version to the callback (always, newer or not) or
// shows it in a dialog. Nothing is reported when the file cannot be fetched or read.
// The version file is XML:
//   <version><name>1.2.0</name><code>12</code><note>What is new</note><url>http://.../app.apk</url></version>
package com.github.yoojia.anyversion;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AnyVersion {
    private static final String TAG = "AnyVersion";
    private static AnyVersion instance;
    private final Handler main = new Handler(Looper.getMainLooper());
    private String url;
    private Callback callback;

    public static synchronized AnyVersion getInstance() {
        if (instance == null) instance = new AnyVersion();
        return instance;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void check(NotifyStyle style) {
        final String from = url;
        final Callback to = callback;
        new Thread(() -> {
            final Version version;
            try {
                version = parse(fetch(from));
            } catch (Exception e) {
                Log.w(TAG, "no version from " + from + ": " + e);
                return;
            }
            main.post(() -> {
                if (style == NotifyStyle.Dialog) VersionDialogActivity.show(version);
                else if (to != null) to.onVersion(version);
            });
        }).start();
    }

    private static String fetch(String from) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private static Version parse(String text) throws Exception {
        Map<String, String> fields = new HashMap<>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(text));
        String tag = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) tag = parser.getName();
            else if (event == XmlPullParser.END_TAG) tag = null;
            else if (event == XmlPullParser.TEXT && tag != null) fields.put(tag, parser.getText().trim());
        }
        return new Version(fields.get("name"), fields.get("note"), fields.get("url"),
                Integer.parseInt(fields.get("code")));
    }
}
