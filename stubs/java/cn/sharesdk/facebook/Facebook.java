// Stands in for ShareSDK's Facebook platform: only its name, which the app passes to ShareSDK.getPlatform and OnekeyShare.
package cn.sharesdk.facebook;

public class Facebook {
    public static final String NAME = "Facebook";
}
