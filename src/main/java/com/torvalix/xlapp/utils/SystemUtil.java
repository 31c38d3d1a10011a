/*
 * Small queries about the device language, the package name and whether a given process runs in
 * the foreground.
 */
package com.torvalix.xlapp.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import java.util.List;
import java.util.Locale;

/**
 * 系统相关工具
 */
public class SystemUtil {

    /**
     * 当前语言是否为中文
     */
    public static boolean isZh(Context ctx) {
        // ctx is not used, and any zh variant such as zh-CN or zh-TW returns true.
        return "zh".equals(Locale.getDefault().getLanguage());
    }

    public static String getPackageName(Context ctx) {
        return ctx.getPackageName();
    }

    /**
     * 应用是否在后台：pkg 的进程不在前台（或找不到）时返回 true
     */
    public static boolean isApplicationBroughtToBackground(Context ctx, String pkg) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> list = am == null ? null : am.getRunningAppProcesses();
        if (list != null) {
            for (RunningAppProcessInfo info : list) {
                // Only an exact process-name match counts. A missing ActivityManager, an empty
                // list or no match all return true, so the app is treated as in the background
                // when it cannot tell.
                if (info.processName.equals(pkg)) {
                    return info.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return true;
    }
}
