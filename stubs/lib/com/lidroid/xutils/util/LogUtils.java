// Stand-in for the xUtils 2 class LogUtils, written for this app's callers.
package com.lidroid.xutils.util;

import android.util.Log;

public class LogUtils {

    /**
     * Every message goes under this one fixed tag, unlike xUtils 2's LogUtils, which builds each
     * tag from the calling class, method and line number.
     */
    private static final String TAG = "xUtils";

    private LogUtils() {
    }

    public static void d(String content) {
        Log.d(TAG, String.valueOf(content));
    }

    public static void w(String content) {
        Log.w(TAG, String.valueOf(content));
    }
}
