// Stand-in for the xUtils 2 class SqlInfo, written for this app's callers.
package com.lidroid.xutils.db.sqlite;

/** Raw SQL with its bind arguments; every argument is bound as a String. */
public class SqlInfo {

    private final String sql;
    private final Object[] bindArgs;

    public SqlInfo(String sql) {
        this(sql, (Object[]) null);
    }

    public SqlInfo(String sql, Object... bindArgs) {
        this.sql = sql;
        this.bindArgs = bindArgs;
    }

    public String getSql() {
        return sql;
    }

    /** The arguments as Strings (Integer 1 becomes "1"), or null when there are none. */
    public String[] getBindArgsAsStrings() {
        if (bindArgs == null || bindArgs.length == 0) {
            return null;
        }
        String[] args = new String[bindArgs.length];
        for (int i = 0; i < args.length; i++) {
            args[i] = bindArgs[i] == null ? null : bindArgs[i].toString();
        }
        return args;
    }
}
