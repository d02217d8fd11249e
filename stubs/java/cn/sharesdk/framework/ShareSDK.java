// Stands in for ShareSDK's entry point (cn.sharesdk.framework.ShareSDK): hands out a platform by name.
// Third-party sign-in is not available here; sharing goes to Android's share sheet (see Platform).
package cn.sharesdk.framework;

public class ShareSDK {

    public static Platform getPlatform(String name) {
        return new Platform(name);
    }
}
