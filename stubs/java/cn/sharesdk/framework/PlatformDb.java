// Stands in for ShareSDK's PlatformDb: the stored sign-in of a platform. Nobody is ever signed in here.
package cn.sharesdk.framework;

public class PlatformDb {

    public String getUserId() {
        return null;
    }

    public void removeAccount() {
    }
}
