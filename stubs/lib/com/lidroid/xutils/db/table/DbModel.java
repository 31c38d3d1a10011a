// Stand-in for the xUtils 2 class DbModel, written for this app's callers.
package com.lidroid.xutils.db.table;

import android.text.TextUtils;

import java.util.HashMap;

/** One result row of a raw query, column name to text value. */
public class DbModel {

    private final HashMap<String, String> values = new HashMap<String, String>();

    public void add(String columnName, String value) {
        values.put(columnName, value);
    }

    /** True when the column is absent, NULL or "". */
    public boolean isEmpty(String columnName) {
        return TextUtils.isEmpty(values.get(columnName));
    }

    public String getString(String columnName) {
        return values.get(columnName);
    }

    public int getInt(String columnName) {
        return Integer.valueOf(values.get(columnName));
    }

    public long getLong(String columnName) {
        return Long.valueOf(values.get(columnName));
    }
}
