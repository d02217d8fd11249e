/*
 * Static helpers for measuring text and converting dp and sp to pixels. The conversions add 0.5
 * before truncating, so 10 dp at density 2.75 gives 28 px.
 */
package me.imid.view;

import android.content.Context;
import android.graphics.Paint;

public class UnitConversionUtil {

	/**
	 * 取字符串长度
	 */
	public static int getTextWidth(Paint paint, String str) {
		// Rounds each glyph width up before summing, so the total can exceed the unrounded width;
		// null or empty text gives 0.
		int iRet = 0;
		if (str != null && str.length() > 0) {
			int len = str.length();
			float[] widths = new float[len];
			paint.getTextWidths(str, widths);
			for (int j = 0; j < len; j++) {
				iRet += (int) Math.ceil(widths[j]);
			}
		}
		return iRet;
	}

	/**
	 * dp转像素
	 */
	public static int dp2px(int dp, Context context) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * sp转像素
	 */
	public static int sp2px(int sp, Context context) {
		return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
	}

}
