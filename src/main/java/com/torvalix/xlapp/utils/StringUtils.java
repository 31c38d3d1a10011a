/*
 * Null-tolerant text checks used to validate input.
 */
package com.torvalix.xlapp.utils;

import java.util.regex.Pattern;

/**
 * 字符串判断工具
 */
public class StringUtils {

    private static final Pattern EMAIL =
            Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

    /**
     * 为 null 或 toString() 去空格后为空
     */
    public static boolean isEmpty(Object obj) {
        // Works through toString, so a StringBuilder holding only spaces also counts as empty.
        return obj == null || obj.toString().trim().length() == 0;
    }

    /**
     * 为 null 或只含空白字符
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * 是否是邮箱格式
     */
    public static boolean isEmail(String str) {
        // The input is trimmed first, and the domain must contain a dot followed by at least two
        // letters.
        return str != null && EMAIL.matcher(str.trim()).matches();
    }
}
