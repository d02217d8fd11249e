/*
 * Plain holder for one app's package name, icon and display name; each setter stores its argument
 * as given, so a field reads as null or 0 until it is set.
 */
package com.lanratra.ibraceletplus.smartwristband2.bean;

/**
 * An app whose notifications may be passed to the band.
 */
public class AppShowNotificationItem {

	private String packageName;
	private int appicon;
	private String appname;

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public int getAppicon() {
		return appicon;
	}

	public void setAppicon(int appicon) {
		this.appicon = appicon;
	}

	public String getAppname() {
		return appname;
	}

	public void setAppname(String appname) {
		this.appname = appname;
	}
}
