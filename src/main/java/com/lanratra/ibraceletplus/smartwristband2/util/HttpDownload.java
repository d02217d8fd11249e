/*
 * download and returnBitMap follow the same steps: open an HttpURLConnection with a 10 s connect
 * and 30 s read timeout, read only on status 200, and disconnect in finally. download streams the
 * body to a file in 4 KB chunks and returnBitMap decodes it to a Bitmap. Exceptions are printed
 * and turned into false or null. isWifi only inspects the active network.
 */
package com.lanratra.ibraceletplus.smartwristband2.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HTTP GETs; call them off the main thread.
 */
public class HttpDownload {

	/**
	 * Saves the body of url in filePath. False on any failure or a status other than 200.
	 */
	public static boolean download(String url, String filePath) {
		HttpURLConnection conn = null;
		InputStream in = null;
		FileOutputStream out = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			// A non-200 status returns before the output file is opened, so no file is created or
			// truncated in that case.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			in = conn.getInputStream();
			out = new FileOutputStream(filePath);
			byte[] buffer = new byte[4096];
			int n;
			// read returns -1 at end of stream and may fill fewer than 4096 bytes, so only n bytes
			// are written each pass.
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			// The finally block still runs after this return, closing both streams and the
			// connection.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// Close errors are ignored, because the result has already been decided.
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * The image at url, or null when it can't be fetched or decoded.
	 */
	public static Bitmap returnBitMap(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			// decodeStream returns null for data it cannot decode, and that null is returned as
			// is.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static boolean isWifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service or no active network leaves info null, so the result is false.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
