/*
 * Encodes key/value pairs as a UTF-8 form string, in the map's or bundle's own iteration order;
 * both entry points share append for separators and escaping.
 */
package com.torvalix.xlapp.net.requrest;

import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 网络请求工具
 */
public class NetUtils {

    /**
     * 请求超时（按引用比较）
     */
    public static final String TIME_OUT = "连接超时";

    /**
     * 把参数编码成 k=v&k=v（application/x-www-form-urlencoded）
     */
    public static String formatPostData(Bundle params) {
        StringBuilder sb = new StringBuilder();
        // Bundle.getString gives null for values that aren't Strings, and those then encode as
        // empty.
        for (String key : params.keySet()) {
            append(sb, key, params.getString(key));
        }
        return sb.toString();
    }

    static String formatPostData(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            append(sb, e.getKey(), e.getValue());
        }
        return sb.toString();
    }

    private static void append(StringBuilder sb, String key, String value) {
        try {
            // A separator only comes after the first pair; e.g. {a="x y", b=null} becomes
            // a=x+y&b=.
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(key, "UTF-8")).append('=')
                    .append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this line is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }
}
