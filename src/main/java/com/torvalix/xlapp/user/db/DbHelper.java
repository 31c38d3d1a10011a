/*
 * Opens an xUtils DbUtils database at schema version 3, creates the UserTraceMain and
 * UserOverlayItem tables when missing, and hands out the DbUtils through getDBUtils. On a version
 * change the nested listener drops both tables and creates them again.
 */
package com.torvalix.xlapp.user.db;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.orhanobut.logger.Logger;

/**
 *
 * 全局数据库操作类.
 *
 */
public class DbHelper {

    private DbUtils dbUtils;
    private static DbHelper helper;
    private Context context;

    private DbHelper(Context context, String dataBasePath, String dataBaseName) {
        try {
            this.context = context;
            // If create throws, the catch below only logs and dbUtils stays null, so getDBUtils
            // returns null.
            dbUtils = DbUtils.create(context, dataBasePath, dataBaseName, 3, new DataBaseUpgradeListener());
            initTables(dbUtils);
            dbUtils.configDebug(true);//开启sql语句调试功能.
        } catch (Exception e) {
            Logger.e("初始化数据库帮助类出现异常.", e);
        }
    }

    public static synchronized DbHelper getInstance(Context context, String dataBasePath, String dataBaseName) {
        // Each call builds a new helper and replaces the stored one, opening the database again.
        helper = new DbHelper(context, dataBasePath, dataBaseName);
        return helper;
    }

    public DbUtils getDBUtils() {
        return dbUtils;
    }

    /**
     * 初始化所有表.
     */
    private void initTables(DbUtils dao) throws DbException {
        dao.createTableIfNotExist(UserTraceMain.class);
        dao.createTableIfNotExist(UserOverlayItem.class);
    }

    /**
     * 删除所有表.
     */
    private void dropTables(DbUtils dao) throws DbException {
        dao.dropTable(UserTraceMain.class);
        dao.dropTable(UserOverlayItem.class);
    }

    /**
     * 数据库升级侦听器.
     */
    public class DataBaseUpgradeListener implements DbUtils.DbUpgradeListener {
        @Override
        public void onUpgrade(DbUtils dao, int oldVersion, int newVersion) {
            Logger.d("数据库升级操作, 老版本:" + oldVersion + ",新版本:" + newVersion);
            try {
                // Dropping before recreating discards every stored row in both tables; a failure
                // here is only logged.
                dropTables(dao);
                initTables(dao);
            } catch (DbException e) {
                Logger.e("数据库升级时出现异常.", e);
            }
        }
    }
}
