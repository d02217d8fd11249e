package com.lanratra.ibraceletplus.smartwristband2.util;

import android.content.Context;
import android.location.LocationManager;

/**
 * Location helpers. GCJ-02 is the offset datum of maps in mainland China; WGS-84 is GPS's own.
 */
public class GPSUtil {

	// Krasovsky 1940 ellipsoid, which GCJ-02 is defined on
	private static final double A = 6378245.0;
	private static final double EE = 0.00669342162296594323;

	public static boolean isOPen(Context context, String provider) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// provider is a LocationManager provider name, such as LocationManager.GPS_PROVIDER.
		return lm.isProviderEnabled(provider);
	}

	/**
	 * GCJ-02 to WGS-84, as {lat, lon}. Points outside China have no offset and come back as they
	 * are. The forward offset is undone by iteration, to well under a metre.
	 */
	public static double[] gcj02_To_Gps84(double lat, double lon) {
		if (outOfChina(lat, lon)) {
			return new double[] { lat, lon };
		}
		// The GCJ point is the first guess. The offset changes slowly with position, so each round
		// shrinks the error, and the loop always runs five rounds.
		double wgsLat = lat;
		double wgsLon = lon;
		for (int i = 0; i < 5; i++) {
			double[] gcj = gps84_To_Gcj02(wgsLat, wgsLon);
			// The guess is moved by the gap between the target point and where the guess currently
			// maps.
			wgsLat += lat - gcj[0];
			wgsLon += lon - gcj[1];
		}
		return new double[] { wgsLat, wgsLon };
	}

	private static double[] gps84_To_Gcj02(double lat, double lon) {
		// The offset polynomials take the point relative to 105E, 35N and return metres.
		double dLat = transformLat(lon - 105.0, lat - 35.0);
		double dLon = transformLon(lon - 105.0, lat - 35.0);
		double radLat = lat / 180.0 * Math.PI;
		double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
		double sqrtMagic = Math.sqrt(magic);
		// Metres to degrees: latitude divides by the meridian radius a(1-e²)/(1-e²sin²φ)^1.5,
		// where magic * sqrtMagic is the 1.5 power. Longitude divides by the parallel's radius,
		// a/sqrt(1-e²sin²φ)·cos φ.
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
		dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
		return new double[] { lat + dLat, lon + dLon };
	}

	private static boolean outOfChina(double lat, double lon) {
		// This is a rectangle around China, so some neighbouring areas count as inside and get the
		// offset.
		return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
	}

	private static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	private static double transformLon(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		return ret;
	}
}
