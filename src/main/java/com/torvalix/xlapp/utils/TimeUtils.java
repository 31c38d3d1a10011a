/*
 * Formats dates with shared static SimpleDateFormat instances and locks each one while it is used.
 * formatTime chooses one of three patterns by comparing the given time with the current time.
 */
package com.torvalix.xlapp.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 时间格式化工具
 */
public class TimeUtils {

    /** 时分，无分隔符（游客昵称用） */
    public static final SimpleDateFormat DATE_FORMAT_HHMM = new SimpleDateFormat("HHmm");

    /** 月日时分，无分隔符（游客号码用，"100"+8位=11位） */
    public static final SimpleDateFormat DATE_FORMAT_MMDDHHMM = new SimpleDateFormat("MMddHHmm");

    private static final SimpleDateFormat sdf_hh_mm = new SimpleDateFormat("HH:mm");
    private static final SimpleDateFormat sdf_mm_dd = new SimpleDateFormat("MM-dd");
    private static final SimpleDateFormat sdf_ymd = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * 用指定格式格式化当前时间
     */
    public static String getCurrentTimeInString(SimpleDateFormat format) {
        // Goes through format, so callers passing the public formats also hold the lock while
        // formatting.
        return format(format, new Date());
    }

    /**
     * 当前时间戳 yyyyMMddHHmmss，可用于文件名
     */
    public static String getOnlyTime() {
        // Uses StringTools.sdf_ymdhm through the same locked path.
        return getCurrentTimeInString(StringTools.sdf_ymdhm);
    }

    /**
     * 会话列表时间：今天 "HH:mm"，今年 "MM-dd"，否则 "yyyy-MM-dd"
     *
     * @param millis 毫秒
     */
    public static String formatTime(long millis) {
        Calendar now = Calendar.getInstance();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        Date d = c.getTime();
        // The year is compared first because DAY_OF_YEAR repeats every year. Without this check,
        // day 40 of last year and day 40 of this year would both show as HH:mm.
        if (c.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
            return format(sdf_ymd, d);
        }
        // Any other day of this year, past or future, shows as MM-dd; only the same calendar day
        // shows as HH:mm.
        if (c.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) {
            return format(sdf_mm_dd, d);
        }
        return format(sdf_hh_mm, d);
    }

    // SimpleDateFormat 非线程安全
    private static String format(SimpleDateFormat f, Date d) {
        // Locking on the format object itself serializes every caller that shares that instance.
        synchronized (f) {
            return f.format(d);
        }
    }
}
