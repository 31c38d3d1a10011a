/*
 * Converts dp to pixels with the system display density, rounding to the nearest pixel; for
 * example, 3dp at density 1.5 gives (int)(4.5 + 0.5) = 5.
 */
package com.torvalix.xlapp.utils;

import android.content.res.Resources;

/**
 * 尺寸换算
 */
public class DensityUtil {

    /**
     * dp 转 px（系统屏幕密度）
     */
    public static int dip2px(float dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
