// Stands in for ShareSDK's Platform. Sign-in (showUser) reports that the platform is not available, so the
// caller's own error path runs. A share hands the image to Android's share sheet through OnekeyShare.
package cn.sharesdk.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

import cn.sharesdk.onekeyshare.OnekeyShare;

public class Platform {
    public static final int SHARE_IMAGE = 2;
    public static final int ACTION_USER_INFOR = 8;
    private static final int ACTION_SHARE = 9;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final String name;
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;

    Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isAuthValid() {
        return false;
    }

    public PlatformDb getDb() {
        return db;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void SSOSetting(boolean disableSSO) {
    }

    public void showUser(String account) {
        final PlatformActionListener l = listener;
        if (l == null) return;
        MAIN.post(() -> l.onError(this, ACTION_USER_INFOR,
                new UnsupportedOperationException(name + " sign-in is not available")));
    }

    public void share(ShareParams params) {
        final PlatformActionListener l = listener;
        try {
            OnekeyShare share = new OnekeyShare();
            share.setImagePath(params.imagePath);
            share.setPlatform(name);
            share.show(application());
            if (l != null) MAIN.post(() -> l.onComplete(this, ACTION_SHARE, new HashMap<String, Object>()));
        } catch (RuntimeException e) {
            if (l != null) MAIN.post(() -> l.onError(this, ACTION_SHARE, e));
        }
    }

    // No SDK initialisation hands a context to this library, so the running application is looked up.
    private static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("no application", e);
        }
    }

    public static class ShareParams {
        String imagePath;

        // Only image shares are made, so the type is not kept.
        public void setShareType(int shareType) {
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }
    }
}
