// Stands in for the WheelView library's ABTextUtil: dp to pixels.
package com.wangjie.wheelview;

import android.content.Context;

public class ABTextUtil {

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
