// Stand-in for the xUtils 2 class DbUtils, written for this app's callers.
package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.db.table.DbModel;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Entity persistence on one SQLite database. Table name: @Table(name) of the class itself, else
 * the class name with '.' replaced by '_'. The id is the most-derived field named "id" (int or
 * long), an autoincrement key left out of INSERT. Every other non-static, non-@Transient field of
 * a supported type is a column, read through getX()/isX() and written through setX() when these
 * exist. Values are bound as parameters; writes are serialised by a lock, without transactions.
 */
public class DbUtils {

    public interface DbUpgradeListener {
        void onUpgrade(DbUtils db, int oldVersion, int newVersion);
    }

    /** One instance per database name (the folder is not part of the key). */
    private static final HashMap<String, DbUtils> INSTANCES = new HashMap<String, DbUtils>();
    private static final Map<Class<?>, TableInfo> TABLES = new HashMap<Class<?>, TableInfo>();
    /**
     * A field of any type outside this set, such as a Date, char, byte or byte[], is silently left
     * out of the table, whereas xUtils 2 maps those types through its column converters.
     */
    private static final Set<Class<?>> SUPPORTED = new HashSet<Class<?>>(Arrays.<Class<?>>asList(
            String.class, int.class, Integer.class, long.class, Long.class, boolean.class, Boolean.class,
            double.class, Double.class, float.class, Float.class, short.class, Short.class));

    private final String dbName;
    private final SQLiteDatabase database;
    private final ReentrantLock writeLock = new ReentrantLock();
    private volatile boolean debug;

    private DbUtils(String dbName, SQLiteDatabase database) {
        this.dbName = dbName;
        this.database = database;
    }

    public static DbUtils create(Context context, String dbName, int dbVersion, DbUpgradeListener listener) {
        return open(context, null, dbName, dbVersion, listener);
    }

    public static DbUtils create(Context context, String dbDir, String dbName, int dbVersion,
            DbUpgradeListener listener) {
        return open(context, dbDir, dbName, dbVersion, listener);
    }

    private static synchronized DbUtils open(Context context, String dbDir, String dbName, int dbVersion,
            DbUpgradeListener listener) {
        DbUtils db = INSTANCES.get(dbName);
        if (db == null || !db.database.isOpen()) {
            SQLiteDatabase sqlite;
            if (dbDir == null) {
                Context app = context.getApplicationContext();
                sqlite = (app != null ? app : context).openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            } else {
                File dir = new File(dbDir);
                dir.mkdirs();
                sqlite = SQLiteDatabase.openOrCreateDatabase(new File(dir, dbName), null);
            }
            db = new DbUtils(dbName, sqlite);
            INSTANCES.put(dbName, db);
        }
        int oldVersion = db.database.getVersion();
        if (oldVersion != dbVersion) {
            // When no listener is given, an older version only gets the new number and every table
            // stays, whereas xUtils 2 drops all tables in that case.
            if (oldVersion != 0 && listener != null) {
                listener.onUpgrade(db, oldVersion, dbVersion);
            }
            db.database.setVersion(dbVersion);
        }
        return db;
    }

    /** When on, every statement is logged through LogUtils.d. */
    public DbUtils configDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public void close() {
        synchronized (DbUtils.class) {
            if (INSTANCES.get(dbName) == this) {
                INSTANCES.remove(dbName);
            }
        }
        database.close();
    }

    // ---------------------------------------------------------------- schema

    public void createTableIfNotExist(Class<?> entityType) throws DbException {
        TableInfo t = table(entityType);
        if (tableExists(t.name)) {
            return;
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(t.name)
                .append(" ( \"").append(t.idName).append("\" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (ColumnInfo c : t.columns.values()) {
            sql.append(", \"").append(c.name).append("\" ").append(c.sqlType());
        }
        sql.append(" )");
        exec(sql.toString(), null, false);
        if (t.execAfterCreated.length() > 0) {
            exec(t.execAfterCreated, null, false);
        }
    }

    public void dropTable(Class<?> entityType) throws DbException {
        exec("DROP TABLE IF EXISTS " + table(entityType).name, null, false);
    }

    // ---------------------------------------------------------------- writes

    /** Always inserts; the id field is not touched. */
    public void save(Object entity) throws DbException {
        insert(entity);
    }

    /** Inserts and writes the generated id back into the entity's id field. */
    public boolean saveBindingId(Object entity) throws DbException {
        long id = insert(entity);
        if (id == -1) {
            return false;
        }
        table(entity.getClass()).setId(entity, id);
        return true;
    }

    /** A non-zero id updates every column of that row; otherwise as saveBindingId. */
    public void saveOrUpdate(Object entity) throws DbException {
        TableInfo t = table(entity.getClass());
        if (t.getId(entity) == 0) {
            saveBindingId(entity);
        } else {
            createTableIfNotExist(entity.getClass());
            update(entity);
        }
    }

    /**
     * Updates the named columns (all when none are named) of the row with the entity's id.
     * Unknown names are ignored. No-op when the table is missing; DbException when the id is 0.
     */
    public void update(Object entity, String... updateColumnNames) throws DbException {
        TableInfo t = table(entity.getClass());
        if (!tableExists(t.name)) {
            return;
        }
        long id = t.requireId(entity);
        Set<String> wanted = updateColumnNames == null || updateColumnNames.length == 0 ? null
                : new HashSet<String>(Arrays.asList(updateColumnNames));
        StringBuilder sql = new StringBuilder("UPDATE ").append(t.name).append(" SET ");
        List<Object> args = new ArrayList<Object>();
        for (ColumnInfo c : t.columns.values()) {
            if (wanted == null || wanted.contains(c.name)) {
                sql.append(args.isEmpty() ? "" : ", ").append('"').append(c.name).append("\" = ?");
                args.add(c.valueToSave(entity));
            }
        }
        if (args.isEmpty()) {
            throw new DbException("no column to update in " + t.name + ": " + Arrays.toString(updateColumnNames));
        }
        sql.append(" WHERE \"").append(t.idName).append("\" = ?");
        args.add(id);
        exec(sql.toString(), args, false);
    }

    /** Deletes the row with the entity's id. No-op when the table is missing; DbException when the id is 0. */
    public void delete(Object entity) throws DbException {
        TableInfo t = table(entity.getClass());
        if (!tableExists(t.name)) {
            return;
        }
        long id = t.requireId(entity);
        exec("DELETE FROM " + t.name + " WHERE \"" + t.idName + "\" = ?", Collections.<Object>singletonList(id), false);
    }

    public void deleteAll(List<?> entities) throws DbException {
        if (entities == null) {
            return;
        }
        for (Object entity : entities) {
            delete(entity);
        }
    }

    public void deleteAll(Class<?> entityType) throws DbException {
        TableInfo t = table(entityType);
        if (tableExists(t.name)) {
            exec("DELETE FROM " + t.name, null, false);
        }
    }

    // ---------------------------------------------------------------- queries

    /** The first matching row, or null when there is none or the table is missing. */
    @SuppressWarnings("unchecked")
    public <T> T findFirst(Selector selector) throws DbException {
        TableInfo t = table(selector.getEntityType());
        if (!tableExists(t.name)) {
            return null;
        }
        Cursor c = query(selectSql(t, selector) + " LIMIT 1", selector.getArgs());
        try {
            return c.moveToNext() ? (T) t.fromRow(c) : null;
        } finally {
            c.close();
        }
    }

    /** All matching rows; null only when the table is missing. */
    @SuppressWarnings("unchecked")
    public <T> List<T> findAll(Selector selector) throws DbException {
        TableInfo t = table(selector.getEntityType());
        if (!tableExists(t.name)) {
            return null;
        }
        Cursor c = query(selectSql(t, selector), selector.getArgs());
        try {
            List<T> list = new ArrayList<T>();
            while (c.moveToNext()) {
                list.add((T) t.fromRow(c));
            }
            return list;
        } finally {
            c.close();
        }
    }

    public <T> List<T> findAll(Class<T> entityType) throws DbException {
        return findAll(Selector.from(entityType));
    }

    /** Row count of the whole table; 0 when the table is missing. */
    public long count(Class<?> entityType) throws DbException {
        TableInfo t = table(entityType);
        if (!tableExists(t.name)) {
            return 0;
        }
        Cursor c = query("SELECT COUNT(\"" + t.idName + "\") FROM " + t.name, null);
        try {
            return c.moveToNext() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    /** Every row as a DbModel holding every column by name (a later duplicate name wins); never null. */
    public List<DbModel> findDbModelAll(SqlInfo sqlInfo) throws DbException {
        Cursor c = execQuery(sqlInfo);
        try {
            List<DbModel> list = new ArrayList<DbModel>();
            while (c.moveToNext()) {
                DbModel model = new DbModel();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    model.add(c.getColumnName(i), c.getString(i));
                }
                list.add(model);
            }
            return list;
        } finally {
            c.close();
        }
    }

    /** The raw cursor; the caller closes it. */
    public Cursor execQuery(SqlInfo sqlInfo) throws DbException {
        return query(sqlInfo.getSql(), sqlInfo.getBindArgsAsStrings());
    }

    // ---------------------------------------------------------------- helpers

    private static String selectSql(TableInfo t, Selector selector) {
        String where = selector.getWhere();
        return "SELECT * FROM " + t.name + (where.length() == 0 ? "" : " WHERE " + where);
    }

    private boolean tableExists(String name) throws DbException {
        try {
            Cursor c = database.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
                    new String[] {name});
            try {
                return c.moveToNext() && c.getInt(0) > 0;
            } finally {
                c.close();
            }
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    private Cursor query(String sql, String[] args) throws DbException {
        if (debug) {
            LogUtils.d(sql);
        }
        try {
            return database.rawQuery(sql, args);
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    private long insert(Object entity) throws DbException {
        TableInfo t = table(entity.getClass());
        createTableIfNotExist(entity.getClass());
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> args = new ArrayList<Object>();
        for (ColumnInfo c : t.columns.values()) {
            String sep = args.isEmpty() ? "" : ", ";
            names.append(sep).append('"').append(c.name).append('"');
            marks.append(sep).append('?');
            args.add(c.valueToSave(entity));
        }
        return exec("INSERT INTO " + t.name + " (" + names + ") VALUES (" + marks + ")", args, true);
    }

    /** Runs one write statement under the lock; returns the new row id for an insert. */
    private long exec(String sql, List<Object> args, boolean insert) throws DbException {
        if (debug) {
            LogUtils.d(sql);
        }
        writeLock.lock();
        try {
            SQLiteStatement st = database.compileStatement(sql);
            try {
                for (int i = 0; args != null && i < args.size(); i++) {
                    Object v = args.get(i);
                    if (v == null) {
                        st.bindNull(i + 1);
                    } else if (v instanceof Boolean) {
                        st.bindLong(i + 1, (Boolean) v ? 1 : 0);
                    } else if (v instanceof Double || v instanceof Float) {
                        st.bindDouble(i + 1, ((Number) v).doubleValue());
                    } else if (v instanceof Number) {
                        st.bindLong(i + 1, ((Number) v).longValue());
                    } else {
                        st.bindString(i + 1, v.toString());
                    }
                }
                if (insert) {
                    return st.executeInsert();
                }
                st.execute();
                return 0;
            } finally {
                st.close();
            }
        } catch (SQLException e) {
            throw new DbException(e);
        } finally {
            writeLock.unlock();
        }
    }

    private static synchronized TableInfo table(Class<?> type) throws DbException {
        TableInfo t = TABLES.get(type);
        if (t == null) {
            t = new TableInfo(type);
            TABLES.put(type, t);
        }
        return t;
    }

    /** The mapping of one entity class. */
    private static final class TableInfo {
        final String name;
        final String execAfterCreated;
        final Constructor<?> constructor;
        final Field id;
        final String idName;
        final LinkedHashMap<String, ColumnInfo> columns = new LinkedHashMap<String, ColumnInfo>();

        TableInfo(Class<?> type) throws DbException {
            Table table = type.getAnnotation(Table.class);
            name = table != null && table.name().length() > 0 ? table.name() : type.getName().replace('.', '_');
            execAfterCreated = table != null ? table.execAfterTableCreated() : "";
            Field idField = null;
            String idColumn = null;
            Set<String> seen = new HashSet<String>();
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    // a field hidden by a subclass field of the same name is taken once
                    if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic() || !seen.add(f.getName())
                            || f.isAnnotationPresent(Transient.class) || !SUPPORTED.contains(f.getType())) {
                        continue;
                    }
                    f.setAccessible(true);
                    Column column = f.getAnnotation(Column.class);
                    String columnName = column != null && column.column().length() > 0 ? column.column() : f.getName();
                    Class<?> ft = f.getType();
                    // Only a field named exactly "id" becomes the key here, whereas xUtils 2 also
                    // takes a field marked @Id or one named "_id".
                    if (idField == null && f.getName().equals("id")
                            && (ft == int.class || ft == Integer.class || ft == long.class || ft == Long.class)) {
                        idField = f;
                        idColumn = columnName;
                    } else if (!columns.containsKey(columnName)) {
                        columns.put(columnName, new ColumnInfo(type, f, columnName,
                                column != null ? column.defaultValue() : ""));
                    }
                }
            }
            if (idField == null) {
                throw new DbException("no int or long field named id in " + type.getName());
            }
            columns.remove(idColumn);
            id = idField;
            idName = idColumn;
            try {
                constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
            } catch (NoSuchMethodException e) {
                throw new DbException("no no-arg constructor in " + type.getName(), e);
            }
        }

        long getId(Object entity) throws DbException {
            try {
                Object v = id.get(entity);
                return v == null ? 0 : ((Number) v).longValue();
            } catch (IllegalAccessException e) {
                throw new DbException(e);
            }
        }

        long requireId(Object entity) throws DbException {
            long value = getId(entity);
            if (value == 0) {
                throw new DbException("this entity[" + entity.getClass().getName() + "]'s id value is null");
            }
            return value;
        }

        void setId(Object entity, long value) throws DbException {
            try {
                Class<?> ft = id.getType();
                id.set(entity, ft == int.class || ft == Integer.class ? (Object) (int) value : (Object) value);
            } catch (IllegalAccessException e) {
                throw new DbException(e);
            }
        }

        Object fromRow(Cursor c) throws DbException {
            Object entity;
            try {
                entity = constructor.newInstance();
            } catch (Exception e) {
                throw new DbException(e);
            }
            for (int i = 0; i < c.getColumnCount(); i++) {
                String column = c.getColumnName(i);
                if (column.equals(idName)) {
                    setId(entity, c.getLong(i));
                    continue;
                }
                ColumnInfo info = columns.get(column);
                if (info != null) {
                    info.read(entity, c, i);
                }
            }
            return entity;
        }
    }

    /** One mapped column; the getter and setter are looked up from the entity class upward. */
    private static final class ColumnInfo {
        final String name;
        final Field field;
        final Method getter;
        final Method setter;
        final String defaultValue;

        ColumnInfo(Class<?> type, Field field, String name, String defaultValue) {
            this.name = name;
            this.field = field;
            this.defaultValue = defaultValue;
            String fieldName = field.getName();
            Class<?> ft = field.getType();
            String cap = Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
            boolean bool = ft == boolean.class || ft == Boolean.class;
            boolean isPrefixed = bool && fieldName.startsWith("is") && fieldName.length() > 2;
            Method g = find(type, bool ? (isPrefixed ? fieldName : "is" + cap) : "get" + cap);
            if (g == null && bool) {
                g = find(type, "get" + cap);
            }
            getter = g != null && g.getReturnType() == ft ? g : null;
            Method s = find(type, "set" + (isPrefixed ? fieldName.substring(2) : cap), ft);
            setter = s == null && isPrefixed ? find(type, "set" + cap, ft) : s;
        }

        String sqlType() {
            Class<?> t = field.getType();
            if (t == String.class) {
                return "TEXT";
            }
            return t == double.class || t == Double.class || t == float.class || t == Float.class ? "REAL" : "INTEGER";
        }

        /** The getter's (else the field's) value; null falls back to @Column.defaultValue. */
        Object valueToSave(Object entity) throws DbException {
            Object v;
            try {
                v = getter != null ? getter.invoke(entity) : field.get(entity);
            } catch (Exception e) {
                throw new DbException("cannot read " + field, e);
            }
            return v == null && defaultValue.length() > 0 ? defaultValue : v;
        }

        /** A NULL column keeps the initialiser value unless a defaultValue is set. */
        void read(Object entity, Cursor c, int i) throws DbException {
            Class<?> t = field.getType();
            Object v;
            if (c.isNull(i)) {
                if (defaultValue.length() == 0) {
                    return;
                }
                v = parse(defaultValue, t);
            } else if (t == String.class) {
                v = c.getString(i);
            } else if (t == int.class || t == Integer.class) {
                v = c.getInt(i);
            } else if (t == long.class || t == Long.class) {
                v = c.getLong(i);
            } else if (t == boolean.class || t == Boolean.class) {
                v = c.getInt(i) == 1;
            } else if (t == double.class || t == Double.class) {
                v = c.getDouble(i);
            } else if (t == float.class || t == Float.class) {
                v = c.getFloat(i);
            } else {
                v = c.getShort(i);
            }
            try {
                if (setter != null) {
                    setter.invoke(entity, v);
                } else {
                    field.set(entity, v);
                }
            } catch (Exception e) {
                throw new DbException("cannot set " + field, e);
            }
        }

        private static Object parse(String s, Class<?> t) {
            if (t == String.class) {
                return s;
            } else if (t == int.class || t == Integer.class) {
                return Integer.valueOf(s);
            } else if (t == long.class || t == Long.class) {
                return Long.valueOf(s);
            } else if (t == boolean.class || t == Boolean.class) {
                return "1".equals(s) || Boolean.parseBoolean(s);
            } else if (t == double.class || t == Double.class) {
                return Double.valueOf(s);
            } else if (t == float.class || t == Float.class) {
                return Float.valueOf(s);
            }
            return Short.valueOf(s);
        }

        private static Method find(Class<?> type, String methodName, Class<?>... params) {
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                try {
                    Method m = c.getDeclaredMethod(methodName, params);
                    m.setAccessible(true);
                    return m;
                } catch (NoSuchMethodException e) {
                    // look further up
                }
            }
            return null;
        }
    }
}
