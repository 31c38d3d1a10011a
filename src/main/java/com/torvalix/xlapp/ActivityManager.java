/*
 * Tracks every live activity of the app in one process-wide singleton, fed by BaseActivity's
 * lifecycle callbacks. Creation and resume move an activity to the end of the list, so the end is
 * the most recently shown screen, and destruction removes it. A resume/pause counter tells whether
 * any screen is in the foreground. All list and counter access is synchronized on the singleton.
 */
package com.torvalix.xlapp;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity栈管理：记录存活的Activity和前台状态
 * <p/>
 * 与 android.app.ActivityManager 同名，同时使用时需写全名
 */
public class ActivityManager {

	private static final ActivityManager instance = new ActivityManager();

	/** 存活的Activity，最近一次onResume的排在最后 */
	private final List<Activity> activities = new ArrayList<Activity>();
	/** 处于resumed状态的Activity个数 */
	private int resumedCount = 0;

	private ActivityManager() {
	}

	public static ActivityManager getInstance() {
		return instance;
	}

	public synchronized void onCreate(Activity activity) {
		// Removing first keeps each activity in the list at most once, even if it is reported
		// twice.
		activities.remove(activity);
		activities.add(activity);
	}

	public synchronized void onResume(Activity activity) {
		resumedCount++;
		// 移到末尾，成为栈顶
		activities.remove(activity);
		activities.add(activity);
	}

	public synchronized void onPause(Activity activity) {
		// The guard keeps the counter at zero or above when a pause arrives without a matching
		// resume.
		if (resumedCount > 0) {
			resumedCount--;
		}
	}

	public synchronized void onDestroy(Activity activity) {
		activities.remove(activity);
	}

	/**
	 * 栈顶Activity，没有时返回null
	 */
	public synchronized Activity getTopActivity() {
		return activities.isEmpty() ? null : activities.get(activities.size() - 1);
	}

	/**
	 * 存活Activity的副本
	 */
	public synchronized List<Activity> getActivities() {
		return new ArrayList<Activity>(activities);
	}

	/**
	 * 关闭所有Activity
	 */
	public void finishAllActivities() {
		// Loops over a snapshot, so lifecycle callbacks can change the list meanwhile without
		// disturbing the loop; finish() is called without holding the lock.
		for (Activity activity : getActivities()) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	/**
	 * 应用是否在后台："true" 没有Activity在前台，否则 "false"
	 */
	public synchronized String getAplicationInBackgroundFlag() {
		// For example, two resumes and one pause leave a count of 1, which gives "false".
		return String.valueOf(resumedCount == 0);
	}
}
