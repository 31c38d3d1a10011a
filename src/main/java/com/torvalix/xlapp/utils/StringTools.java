/*
 * Static helpers for rounding through BigDecimal, formatting coordinates and elapsed times,
 * reverse-geocoding a Location into an address string, copying asset or disk files, substring
 * replacement, strict date-string checks and random identifiers. The methods hold no state of
 * their own beyond the three public SimpleDateFormat fields, of which the String form of getHMS
 * parses with sdf_full and then delegates to the Date form. copy relies on replace to normalise
 * its target path before deriving the parent directory.
 */
package com.torvalix.xlapp.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.orhanobut.logger.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * <p/>
 * 字符串的一些简单工具
 */
public class StringTools {

    private static final String TAG = "StringTools";

    /**
     * 仅仅解析时分，核对时间
     */
    public static SimpleDateFormat sdf_hh_mm = new SimpleDateFormat("HH:mm");

    /**
     * 年月日时分秒
     */
    public static SimpleDateFormat sdf_ymdhm = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * 全日期格式
     */
    public static SimpleDateFormat sdf_full = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    /**
     * 强制格式化小数的长度，四舍五入
     *
     * @param number 数字
     * @param len    位数
     * @return 结果
     */
    public static double nround(float number, int len) {
        // Built from the float's exact binary value, not its printed decimal, so a half that is
        // not exact in binary can round down; round4 goes through Float.toString instead.
        BigDecimal bd = new BigDecimal(number);
        return bd.setScale(len, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * 四舍五入
     *
     * @param v     数字
     * @param scale 精度
     * @return 结果
     */
    public static double round4(double v, int scale) {
        if (scale < 0) {
            throw new IllegalArgumentException(
                    "The scale must be a positive integer or zero");
        }
        // Double.toString gives the shortest decimal form, so 2.675 rounds to 2.68 at scale 2,
        // whereas nround(double) starts from the exact binary value 2.67499… and gives 2.67.
        BigDecimal b = new BigDecimal(Double.toString(v));
        BigDecimal one = new BigDecimal("1");
        return b.divide(one, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * 四舍五入
     *
     * @param v     数字
     * @param scale 精度
     * @return 结果
     */
    public static double round4(float v, int scale) {
        if (scale < 0) {
            throw new IllegalArgumentException(
                    "The scale must be a positive integer or zero");
        }
        BigDecimal b = new BigDecimal(Float.toString(v));
        BigDecimal one = new BigDecimal("1");
        return b.divide(one, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * 强制格式化小数的长度，四舍五入
     *
     * @param number 数字
     * @param len    位数
     * @return 结果
     */
    public static double nround(double number, int len) {
        BigDecimal bd = new BigDecimal(number);
        return bd.setScale(len, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * 将经度或纬度 转换居DMS
     *
     * @param d 经度或纬度
     * @return 格式化后的结果
     */
    public static String convertDMS(double d) {
        // Location.convert with FORMAT_SECONDS yields degrees:minutes:seconds; the first colon
        // becomes a degree sign, the next a prime, and a double prime closes the seconds, while a
        // negative input keeps its leading minus sign.
        String res = Location.convert(d, Location.FORMAT_SECONDS).replaceFirst(
                ":", "°").replaceFirst(":", "′");
        return res + "″";
    }

    /**
     * 根据开始，结束获得小时，分钟，秒格式
     *
     * @param begin 开始
     * @param end   结束
     * @return 结果
     */

    public static String getHMS(String begin, String end) {
        // Placeholder returned when either string fails to parse against yyyy-MM-dd HH:mm:ss or
        // any other exception occurs.
        String ret = "-- -- --";
        try {
            Date bt = sdf_full.parse(begin);
            Date et = sdf_full.parse(end);

            ret = getHMS(bt, et);
        } catch (Exception e) {
            Logger.w("解析开始结束日期错误.");
        }
        return ret;
    }

    /**
     * 根据开始，结束获得小时，分钟，秒格式
     *
     * @param bt 开始
     * @param et 结束
     * @return 结果
     */

    public static String getHMS(Date bt, Date et) {
        String ret = "-- -- --";
        try {
            long between = (et.getTime() - bt.getTime()) / 1000;
            // Hours are not taken modulo 24, so whole days fold into the hour count; 3725 s gives
            // 1 h, 2 min, 5 s.
            long hour = between / 3600;
            long minute = between % 3600 / 60;
            long second = between % 60;

            String sday = "";
            String shour = "";
            // The hour part and its colon appear only when non-zero, so 3725 s gives "1:2′5″" and
            // 125 s gives "2′5″"; minutes and seconds are not zero-padded.
            if (hour != 0) {
                shour = hour + ":";
            }

            String sminu = minute + "′";
            String ssec = second + "″";

            ret = sday + shour + sminu + ssec;
        } catch (Exception e) {
            Logger.w("解析开始结束日期错误.");
        }
        return ret;
    }

    /**
     * 根据地理坐标点获取具体地址
     * @param ctx 上下文对象
     * @param location 坐标点
     * @return 服务器返回结果
     */
    public static String getAddressbyGeoPoint(Context ctx, Location location) {

        String result;

        if (location == null) {
            result = "";
        } else {
            StringBuilder sb = new StringBuilder();
            Geocoder gc = new Geocoder(ctx, Locale.getDefault());
            List<Address> lstAddr = null;

            try {
                // At most one result is requested; an IOException is logged and leaves the list
                // null, so the method then returns an empty string, as it does for an empty list.
                lstAddr = gc.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            } catch (IOException e) {
                Logger.e("HangzhouBike", e.getMessage());
            }

            if (lstAddr != null && lstAddr.size() > 0) {
                Address addr = lstAddr.get(0);

                // Address lines 0, 1 and 2 are used, and each part kept ends with a space.
                if (addr.getAddressLine(0) != null) {
                    sb.append(addr.getAddressLine(0)).append(" ");
                }

                if (addr.getAddressLine(1) != null) {
                    sb.append(addr.getAddressLine(1)).append(" ");
                }

                if (addr.getAddressLine(2) != null) {
                    sb.append(addr.getAddressLine(2)).append(" ");
                }
            }
            result = sb.toString();
        }

        return result;
    }

    /**
     * 复制Assets下的文件到路径上
     *
     * @param assetsName     名称
     * @param outFileName    输出文件名
     * @param myContext context
     * @throws IOException
     */
    public static void copyAssets(String assetsName, String outFileName, Context myContext)
            throws IOException {
        // FileOutputStream creates or overwrites the output file but not its parent directories,
        // and any IOException from open, read or write propagates to the caller.
        InputStream myInput = myContext.getAssets().open(assetsName);
        OutputStream myOutput = new FileOutputStream(outFileName);
        byte[] buffer = new byte[1024];
        int length;
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    /**
     * 复制文件，
     *
     * @param from 来源
     * @param to   目标
     * @return 结果
     */
    public static boolean copy(String from, String to) {

        boolean result = true;
        try {

            String target;
            // Collapses doubled slashes in one left-to-right pass, so "a//b" becomes "a/b" while
            // "a///b" becomes "a//b".
            target = StringTools.replace(to, "//", "/");

            // The parent directory is everything before the last slash; a target with no slash
            // makes lastIndexOf return -1, substring throws, and the method returns false.
            String toPath = target.substring(0, target.lastIndexOf("/"));
            File f = new File(toPath);

            /**
             * 如果目录不存在，创建目录
             */
            if (!f.exists()) {
                f.mkdirs();
            }

            // 拷贝文件
            int c;

            BufferedInputStream bin = new BufferedInputStream(new FileInputStream(
                    from));
            BufferedOutputStream bout = new BufferedOutputStream(
                    new FileOutputStream(target));
            while ((c = bin.read()) != -1) {
                bout.write(c);
            }

            bin.close();
            bout.close();

        } catch (Exception e) {
            Logger.e("复制文件异常.", e);
            // Any failure, including a missing source file or a directory that could not be
            // created, is logged and reported as false rather than thrown.
            result = false;
        }

        return result;
    }

    /**
     * 匹配字符串的替换.
     *
     * @param srcStr 需要替换的源字符串
     * @param oldStr 被替换的字符
     * @param newStr 替换的字符串
     * @return 结果
     */
    public static String replace(String srcStr, String oldStr, String newStr) {
        int index;
        StringBuffer sb;
        // Finds the first match, emits the text before it plus newStr, then recurses on the rest,
        // so matches are replaced left to right without overlap: replace("a//b//", "//", "/")
        // gives "a/" + "b/" = "a/b/".
        index = srcStr.indexOf(oldStr);
        sb = new StringBuffer();
        if (index != -1) {
            sb.append(srcStr.substring(0, index) + newStr);
            // When the match ends the string there is nothing left to recurse on. oldStr must not
            // be empty: indexOf("") is 0, so the recursion would restart on the same string
            // without end.
            if ((index + oldStr.length()) < srcStr.length()) {
                sb.append(replace(srcStr.substring((oldStr.length() + index),
                        srcStr.length()), oldStr, newStr));
            }
            srcStr = sb.toString();
        }
        return srcStr;
    }

    /**
     * 判断是否是时间的格式
     *
     * @param partten 键入的格式,HH:MM:SS
     */
    public static boolean isDateStr(String partten, String stime) {
        boolean ret;

        try {
            SimpleDateFormat fmt = new SimpleDateFormat(partten);
            // Non-lenient parsing rejects out-of-range fields, so with "HH:mm:ss" the input
            // "25:00:00" fails instead of rolling over to the next day.
            fmt.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = fmt.parse(stime, pos);
            // The whole string must be consumed; "12:30:00x" parses a prefix but leaves the index
            // at 8 rather than 9, so it is rejected.
            if (d == null || pos.getIndex() != stime.length()) {
                throw new ParseException(stime, pos.getErrorIndex());
            }
            if (d == null) {
                ret = false;
            } else {
                ret = true;
            }
        } catch (ParseException e) {
            ret = false;
        }
        return ret;
    }

    /**
     * 产生随机32位字符串
     * 
     * @return 随机的字符串
     */
    public static String gainUUID() {
        // A random UUID's 36-character text minus its four hyphens leaves 32 lowercase hex digits.
        return UUID.randomUUID().toString().replaceAll("-", "").toLowerCase();
    }
}
