// Stands in for ShareSDK's Twitter platform: only its name, which the app passes to ShareSDK.getPlatform and OnekeyShare.
package cn.sharesdk.twitter;

public class Twitter {
    public static final String NAME = "Twitter";
}
