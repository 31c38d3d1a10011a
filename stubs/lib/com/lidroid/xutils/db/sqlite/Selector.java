// Stand-in for the xUtils 2 class Selector, written for this app's callers.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A "select * from the entity's table" with an optional where clause. Conditions are joined flat
 * with AND / OR (no parentheses) and values are bound as parameters: null with "=" gives IS NULL,
 * null with "<>" gives IS NOT NULL, an array or collection gives (?,?,...).
 */
public class Selector {

    private final Class<?> entityType;
    private final StringBuilder where = new StringBuilder();
    private final List<String> args = new ArrayList<String>();

    private Selector(Class<?> entityType) {
        this.entityType = entityType;
    }

    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    public Selector where(String columnName, String op, Object value) {
        return append("AND", columnName, op, value);
    }

    public Selector and(String columnName, String op, Object value) {
        return append("AND", columnName, op, value);
    }

    public Selector or(String columnName, String op, Object value) {
        return append("OR", columnName, op, value);
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    /** The where clause without the WHERE keyword, "" when there is none. */
    public String getWhere() {
        return where.toString();
    }

    /** The bind arguments of getWhere(), or null when there are none. */
    public String[] getArgs() {
        return args.isEmpty() ? null : args.toArray(new String[0]);
    }

    private Selector append(String join, String columnName, String op, Object value) {
        if (where.length() > 0) {
            where.append(' ').append(join).append(' ');
        }
        where.append(columnName);
        if (value == null) {
            if ("=".equals(op)) {
                where.append(" IS NULL");
            } else if ("<>".equals(op) || "!=".equals(op)) {
                where.append(" IS NOT NULL");
            } else {
                where.append(' ').append(op).append(" NULL");
            }
            return this;
        }
        Iterable<?> items = null;
        if (value instanceof Object[]) {
            items = Arrays.asList((Object[]) value);
        } else if (value instanceof Iterable) {
            items = (Iterable<?>) value;
        }
        if (items == null) {
            where.append(' ').append(op).append(" ?");
            args.add(text(value));
        } else {
            where.append(' ').append(op).append(" (");
            String sep = "";
            for (Object item : items) {
                where.append(sep).append('?');
                args.add(text(item));
                sep = ",";
            }
            where.append(')');
        }
        return this;
    }

    private static String text(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "1" : "0";
        }
        return value.toString(); // a null element of an IN list fails here
    }
}
