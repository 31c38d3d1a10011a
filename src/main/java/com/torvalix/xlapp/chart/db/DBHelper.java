/*
 * Opens one shared xUtils database, version 3, and makes sure the six chat tables exist: teams,
 * team-member links, members, single chats, group chats and messages. Helpers get its DbUtils
 * through getInstance. Any version change wipes and rebuilds all six tables through the inner
 * upgrade listener.
 */
package com.torvalix.xlapp.chart.db;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.chart.models.GroupChatModel;
import com.torvalix.xlapp.chart.models.MemberInfoModel;
import com.torvalix.xlapp.chart.models.MessageModel;
import com.torvalix.xlapp.chart.models.SingleChatModel;
import com.torvalix.xlapp.chart.models.TeamInfoModel;
import com.torvalix.xlapp.chart.models.TeamToMemberModel;

public class DBHelper {

	// 上下文对象
	private Context context;
	// 数据库管理
	private DbUtils dbUtils;
	// single shared instance
	private static DBHelper helper = null;

	private DBHelper(Context context) {
		try {
			this.context = context;
			// Version 3 is what makes onUpgrade run on devices that hold an older file, and
			// raising it again drops all stored data. Any exception here is logged and swallowed,
			// which leaves dbUtils null for every caller.
			dbUtils = DbUtils.create(context, "xl.db",
					3, new DataBaseUpgradeListener());
			initTables(dbUtils);
			dbUtils.configDebug(true);
		} catch (Exception e) {
			Logger.e("初始化数据库帮助类出现异常.", e);
		}
	}

	/**
	 * The first time when the getInstance() method is called, makes a new
	 * instance of DBHelper and returns it,
	 */
	public static synchronized DBHelper getInstance(Context context) {
		// Only the context from the first call is used. Later calls get the same instance whatever
		// context they pass.
		if (helper == null)
			helper = new DBHelper(context);
		return helper;
	}

	public DbUtils getDBUtils() {
		return dbUtils;
	}

	private void initTables(DbUtils dao) throws DbException {
		//团队
		dao.createTableIfNotExist(TeamInfoModel.class);
		//团队与成员
		dao.createTableIfNotExist(TeamToMemberModel.class);
		//成员
		dao.createTableIfNotExist(MemberInfoModel.class);

		//单聊
		dao.createTableIfNotExist(SingleChatModel.class);
		//多聊
		dao.createTableIfNotExist(GroupChatModel.class);
		//消息
		dao.createTableIfNotExist(MessageModel.class);
	}

	private void dropTables(DbUtils dao) throws DbException {
		//团队
		dao.dropTable(TeamInfoModel.class);
		//团队与成员
		dao.dropTable(TeamToMemberModel.class);
		//成员
		dao.dropTable(MemberInfoModel.class);
		//单聊
		dao.dropTable(SingleChatModel.class);
		//多聊
		dao.dropTable(GroupChatModel.class);
		//消息
		dao.dropTable(MessageModel.class);
	}

	/**
	 * 数据库升级.
	 *
	 */
	public class DataBaseUpgradeListener implements
			DbUtils.DbUpgradeListener {
		@Override
		public void onUpgrade(DbUtils dao, int oldVersion, int
				newVersion) {
			Logger.d("数据库升级操作, 老版本:" + oldVersion +
					",新版本:" + newVersion);
			// 数据库升级
			try {
				// Every table is dropped before all are recreated, so an upgrade discards all rows
				// rather than migrating them. A failure partway through is only logged.
				dropTables(dao);
				initTables(dao);
			} catch (DbException e) {
				Logger.e("数据库升级时出现异常.", e);
			}
		}
	}
}
