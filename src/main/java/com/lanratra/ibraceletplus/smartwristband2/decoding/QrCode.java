/*
 * Encodes a string with zxing's QRCodeWriter into a bit matrix and copies it, pixel by pixel, into
 * an ARGB bitmap.
 */
package com.lanratra.ibraceletplus.smartwristband2.decoding;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws text as a black-on-white QR code.
 */
public class QrCode {

	private static final int SIZE = 400;

	public QrCode() {
	}

	/**
	 * A SIZE x SIZE bitmap of the code; null only if the text can't be encoded.
	 */
	public Bitmap createQRImage(String content) {
		try {
			Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
			// UTF-8 so non-ASCII text survives the round trip to a reader that decodes the same
			// charset.
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, SIZE, SIZE, hints);
			int[] pixels = new int[SIZE * SIZE];
			for (int y = 0; y < SIZE; y++) {
				for (int x = 0; x < SIZE; x++) {
					// Row-major layout that setPixels expects with stride SIZE: module (x, y) =
					// (3, 2) lands at 2*400+3 = 803.
					pixels[y * SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, SIZE, 0, 0, SIZE, SIZE);
			return bitmap;
		} catch (WriterException e) {
			e.printStackTrace();
			return null;
		}
	}
}
