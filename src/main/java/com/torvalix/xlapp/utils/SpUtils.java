/*
 * Typed get/put wrappers around the application's default SharedPreferences, plus the key names
 * other code shares. Every put uses apply, so the getters see the new value at once while the disk
 * write happens in the background.
 */
package com.torvalix.xlapp.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torvalix.xlapp.XLApplication;

/**
 * 默认 SharedPreferences 的读写工具
 */
public class SpUtils {

    /**
     * 登录令牌；NetEngine 以同一字面量 "token" 读取，并作为表单字段名发送
     */
    public static final String TOKEN = "token";
    /** 登录手机号（邮箱用户为邮箱） */
    public static final String USER_TEL = "user_tel";
    /** 本地会员 uid */
    public static final String USER_UID = "user_uid";
    /** 服务器用户 id（数字） */
    public static final String USER_NET_UID = "user_net_uid";
    /** 游客模式 */
    public static final String IS_YOUKE = "is_youke";

    /**
     * Resolved on every call through XLApplication.getInstance(), so nothing is cached in this
     * class.
     */
    private static SharedPreferences sp() {
        return PreferenceManager.getDefaultSharedPreferences(XLApplication.getInstance());
    }

    /**
     * SharedPreferences throws ClassCastException when a key stored as another type is read here,
     * so each key must always be read with the getter that matches its put.
     */
    public static String getKeyString(String key, String def) {
        return sp().getString(key, def);
    }

    public static void putKeyString(String key, String value) {
        sp().edit().putString(key, value).apply();
    }

    public static boolean getKeyBoolean(String key, boolean def) {
        return sp().getBoolean(key, def);
    }

    public static void putKeyBoolean(String key, boolean value) {
        sp().edit().putBoolean(key, value).apply();
    }

    public static int getKeyInt(String key, int def) {
        return sp().getInt(key, def);
    }

    public static void putKeyInt(String key, int value) {
        sp().edit().putInt(key, value).apply();
    }

    public static long getKeyLong(String key, long def) {
        return sp().getLong(key, def);
    }

    public static void putKeyLong(String key, long value) {
        sp().edit().putLong(key, value).apply();
    }
}
