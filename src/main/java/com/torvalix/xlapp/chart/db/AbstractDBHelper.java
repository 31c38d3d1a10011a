/*
 * Base for the database helpers, keeping the Android Context each one is built with.
 */
package com.torvalix.xlapp.chart.db;

import android.content.Context;

public abstract class AbstractDBHelper {

    protected Context context;

    public AbstractDBHelper(Context context) {
        this.context = context;
    }

}
