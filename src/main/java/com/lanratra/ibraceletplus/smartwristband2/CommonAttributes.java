package com.lanratra.ibraceletplus.smartwristband2;

/**
 * Unit factors, calorie quotes and fixed keys shared by the screens.
 */
public class CommonAttributes {

	// 1 km = 0.621371 mile, 1 kg = 2.20462 lb, 1 cm = 0.393701 inch
	public static final float KM2MILE = 0.621371F;
	/**
	 * For example, 70 kg × 2.20462 ≈ 154.3 lb. Divide by the factor to go back to metric.
	 */
	public static final float KG2LB = 2.20462F;
	/**
	 * For example, 175 cm × 0.393701 ≈ 68.9 inch.
	 */
	public static final float CM2INCH = 0.393701F;

	// kcal burnt per kilometre and kilogram of body weight when running
	public static final double RUNNINGCALORIEQUOTE = 1.036;
	// the same quote for steps: steps * stride(cm) * weight(kg) * CALORIEQUOTE / 100000 = kcal
	public static final float CALORIEQUOTE = 1.036F;

	// 1: stride and weight are kept in metric units and turned to imperial for DistanceUnit 1,
	// 2: they are kept in imperial units and turned to metric for DistanceUnit 0.
	public static int ble_type = 1;

	// values of the "type" extra of PermissionGuideDetailActivity
	public static final int GUIDE_TYPE_BOOTCOMPLETED = 1;
	/**
	 * The extra carries only the number, so the four values must stay distinct.
	 */
	public static final int GUIDE_TYPE_TRUST = 2;
	public static final int GUIDE_TYPE_PROTECETED = 3;
	public static final int GUIDE_TYPE_BACKGROUNDPROCESS = 4;

	// packages whose notifications can be passed to the band
	public static final String NOTIFICATION_PACKAGE_WECHAT = "com.tencent.mm";
	public static final String NOTIFICATION_PACKAGE_MOBILEQQ = "com.tencent.mobileqq";
	public static final String NOTIFICATION_PACKAGE_FACEBOOK = "com.facebook.katana";
	public static final String NOTIFICATION_PACKAGE_TWITTER = "com.twitter.android";
	public static final String NOTIFICATION_PACKAGE_LINE = "jp.naver.line.android";
	public static final String NOTIFICATION_PACKAGE_WHATSAPP = "com.whatsapp";
	public static final String NOTIFICATION_PACKAGE_SKYPE = "com.skype.raider";
	public static final String NOTIFICATION_PACKAGE_KAKAO = "com.kakao.talk";
	public static final String NOTIFICATION_PACKAGE_INSTAGRAM = "com.instagram.android";
	public static final String NOTIFICATION_PACKAGE_SNAPCHAT = "com.snapchat.android";
}
