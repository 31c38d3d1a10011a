/*
 * Reads and writes int values in named, private SharedPreferences files of the application,
 * looking each file up through XLApplication.getInstance() on every call.
 */
package com.torvalix.xlapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.torvalix.xlapp.XLApplication;

/**
 * 按名称区分的 SharedPreferences（如未读消息计数）
 */
public class SharedPreferencesManager {

    private static SharedPreferences sp(String store) {
        return XLApplication.getInstance().getSharedPreferences(store, Context.MODE_PRIVATE);
    }

    public static int getInt(String store, String key, int def) {
        return sp(store).getInt(key, def);
    }

    public static void putInt(String store, String key, int value) {
        // apply returns at once and writes to disk later; removeInt uses commit instead so it can
        // report whether the write succeeded.
        sp(store).edit().putInt(key, value).apply();
    }

    /**
     * 删除一个键
     *
     * @return 提交结果
     */
    public static boolean removeInt(String store, String key) {
        return sp(store).edit().remove(key).commit();
    }

    public static void clear(String store) {
        sp(store).edit().clear().apply();
    }
}
