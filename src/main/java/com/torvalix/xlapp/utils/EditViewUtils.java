/*
 * Validates EditText input: one check for non-empty text and one that caps the GBK byte length,
 * each setting an error on the field when it fails.
 */
package com.torvalix.xlapp.utils;

import android.widget.EditText;

import java.io.UnsupportedEncodingException;

/**
 * 输入框验证工具类
 */
public class EditViewUtils {

    /**
     * 判断输入框是否为空
     *
     * @param editView 输入框
     * @return true 不为空 false 输入框为null或者为空
     */

    public static boolean isEmpty(EditText editView) {
        // Returns true only when the field exists and holds text; an empty field gets an error and
        // false, a null field returns false silently.
        boolean f = false;
        if (editView != null) {
            String str = editView.getText().toString();
            if (str != null && str.length() != 0) {
                f = true;
            } else {
                editView.setError("不能为空.");
            }
        }
        return f;
    }

    /**
     * 中英混合判断 汉字占两个字节，英文数字占一个字节
     *
     * @param editview
     * @param maxlength
     * @return true 小于 false大于
     */
    public static boolean greaterLength(EditText editview, int maxlength) {
        boolean f = false;
        if (editview != null) {
            if (isEmpty(editview)) {
                String str = editview.getText().toString();
                try {
                    // GBK uses two bytes per Chinese character and one per ASCII letter or digit,
                    // so "ab中文" is 6 bytes and passes a maxlength of 10, while six Chinese
                    // characters (12 bytes) fail.
                    byte[] bytes = str.getBytes("GBK");
                    if (bytes.length > maxlength) {
                        editview.setError("汉字不能超过5个,英文不能超过10个..");
                        return f;
                    }
                } catch (UnsupportedEncodingException e) {
                    // If GBK is unsupported the length check is skipped and true is still
                    // returned.
                    e.printStackTrace();
                }
                f = true;
            }
        }
        return f;
    }

}
