/*
 * Keeps process-wide settings: two mutable Bluetooth flags that start false on every process
 * launch, fixed system ids, and accessors that store the current user id and team channel data
 * through SpUtils, so those values outlive the process.
 */
package com.torvalix.xlapp.utils;

public abstract class AppConstant {

	// 蓝牙手动搜索
	public static boolean IS_BLUETOOTH_MANUAL = false;
	// 蓝牙复位标志
	public static boolean IS_RESET_XB = false;

	// 系统会员
	public static String SYSTEM_USER_ID = "-999";
	public static String SYSTEM_MEMBER_NO = "-999";
	// 选择头像的request和resultCode
	public static final int REQUEST_SELECT_LOGO = 0;
	public static final int RESULTCODE_SELECT_LOGO = 0;

	/* 当前系统用户信息 */
	public static String getCurrentUserId() {
		// Returns an empty string, not null, when no user id has been stored yet.
		return SpUtils.getKeyString(SpUtils.USER_UID, "");
	}

	public static void setCurrentUserId(String CurrentUserId) {
		SpUtils.putKeyString(SpUtils.USER_UID, CurrentUserId);
	}

	// 队长编号
	private final static int leaderNo = 1;

	public static int getLeaderNo() {
		return leaderNo;
	}

	public static void setLeaderNo(int leaderNo) {
	}

	/* 当前系统登录用户队伍信息 */
	public static void saveXBInfo(int channel, int memberCount, int memberNo) {
		SpUtils.putKeyInt("P_TEAM_CHANNEL", channel);
		SpUtils.putKeyInt("P_TEAM_MEMBER_COUNT", memberCount);
		SpUtils.putKeyInt("P_TEAM_MEMBER_NO", memberNo);
	}
}
