package com.lanratra.ibraceletplus.smartwristband2.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

/**
 * Screenshots of a screen, shared through the system's share sheet.
 */
public class ScreenShot {

	/**
	 * The activity's content (the window below the status bar), or null before it is laid out.
	 */
	public static Bitmap takeScreenShot(Activity activity) {
		View view = activity.getWindow().getDecorView().findViewById(android.R.id.content);
		// A view not yet measured has width or height 0, and Bitmap.createBitmap throws on a size
		// of 0, so null is returned instead.
		if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	public static void share(Activity activity, String text) {
		// An offset of 0 keeps the whole screenshot; if the screenshot is null, only the text is
		// shared.
		shareWithBitmap(activity, takeScreenShot(activity), text, 0);
	}

	/**
	 * Shares the bitmap less its top height pixels (the screen's title bar) and the text. With no
	 * bitmap only the text is shared.
	 */
	public static void shareWithBitmap(Activity activity, Bitmap bitmap, String text, int height) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.setType("text/plain");
		if (bitmap != null) {
			// An offset at or beyond the bitmap's height would leave no rows, so the bitmap is
			// then shared uncropped.
			if (height > 0 && height < bitmap.getHeight()) {
				bitmap = Bitmap.createBitmap(bitmap, 0, height, bitmap.getWidth(), bitmap.getHeight() - height);
			}
			// The media store hands out a content:// uri that other apps may read.
			String uri = null;
			try {
				uri = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, "share", text);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// If the media store returns null or throws, the share falls back to the text alone
			// with the text/plain type.
			if (uri != null) {
				intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
				intent.setType("image/*");
			}
		}
		activity.startActivity(Intent.createChooser(intent, null));
	}
}
