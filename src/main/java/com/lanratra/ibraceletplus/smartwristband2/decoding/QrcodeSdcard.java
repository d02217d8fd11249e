package com.lanratra.ibraceletplus.smartwristband2.decoding;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads a QR code from a picture on the phone.
 */
public class QrcodeSdcard {

	// pictures are scaled down to about this many pixels a side before decoding
	private static final int MAX_SIDE = 800;

	/**
	 * The QR code in the image file, or null when the file can't be read or holds none.
	 */
	public static Result scanningImage(String path) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the size, so a large photo is never loaded whole.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			// If the file is no image, BitmapFactory sets the sizes to -1, the loop never runs,
			// and the decode below returns null.
			int sample = 1;
			// Halve until the longer side fits: a 4000x3000 photo ends with sample 8, giving
			// 500x375.
			while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
				sample *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sample;
			Bitmap bitmap = BitmapFactory.decodeFile(path, options);
			if (bitmap == null) {
				return null;
			}
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			int[] pixels = new int[width * height];
			bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
			Map<DecodeHintType, Object> hints = new HashMap<DecodeHintType, Object>();
			hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
			// TRY_HARDER spends more time so it can find codes in busy photos.
			hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
			BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
			try {
				return new QRCodeReader().decode(binaryBitmap, hints);
			} catch (ReaderException e) {
				// a clean picture of a code as QrCode draws it, which the search above misses for some texts
				hints.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
				return new QRCodeReader().decode(binaryBitmap, hints);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The file path behind a file:// or content:// uri, "" when there is none.
	 */
	public static String getPath(Context context, Uri uri) {
		// A file uri needs no lookup.
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath() == null ? "" : uri.getPath();
		}
		Cursor cursor = null;
		try {
			// Providers without a DATA column make getColumnIndexOrThrow throw; the catch turns
			// that into "".
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
				if (path != null) {
					return path;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Callers must check for "" before passing the path to scanningImage.
		return "";
	}
}
