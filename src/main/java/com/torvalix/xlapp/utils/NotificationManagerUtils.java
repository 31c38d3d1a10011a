package com.torvalix.xlapp.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.torvalix.xlapp.chart.services.NoticeMessage;

import java.util.HashMap;

public class NotificationManagerUtils {
	private Context context;
	private NotificationManager manager;

	public NotificationManagerUtils(Context context) {
		this.context = context;
		manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * 
	 * <p>
	 * Title: genNotification
	 * </p>
	 * <p>
	 * Description: 返回Notification
	 * </p>
	 * 
	 * @param notifyId
	 *            the notifyId is specific to a post()d notification and should
	 *            be unique in the posting package
	 * @param iconResId
	 *            notification显示的小图
	 * @param notifyShowText
	 *            notification滚动文字
	 * @param title
	 *            是标题
	 * @param content
	 *            下面的文字
	 * @param target
	 *            目的activity
	 * @return
	 */
	public Notification genNotification(int notifyId, int iconResId, String notifyShowText, String title,
			String content, Class<?> target, HashMap<String, Object> params, boolean isSound) {
		Intent intent = new Intent();
		if (target != null) {
			intent.setClass(context, target);
			// SINGLE_TOP reuses the target Activity when it is already on top, so the extras
			// arrive through onNewIntent.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}

		if (params != null && params.size() > 0) {
			intent.putExtra(NoticeMessage.PARAMS_NOTIFY_KEY, params);
		}

		// notifyId as the request code gives each notification its own PendingIntent;
		// FLAG_UPDATE_CURRENT refreshes the extras when the same notifyId is posted again.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// 定义notification定义builder
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

		// 显示notifcation的一些配置信息 如 标题， 下面的文字，点击去处跳转的activity等
		mBuilder.setContentTitle(title).setContentText(content).setContentIntent(pendingIntent).setTicker(notifyShowText).setWhen(System.currentTimeMillis()).setPriority(0)
				.setOngoing(false).setSmallIcon(iconResId);

		// 是否需要播放声音
		if (isSound) {
			mBuilder.setDefaults(Notification.DEFAULT_ALL);
		}
		Notification n = mBuilder.build();
		// Assignment, not OR, so this discards any flags the builder set and keeps only
		// auto-cancel.
		n.flags = Notification.FLAG_AUTO_CANCEL;// 在下拉状态框中 点击后可以消除掉该notification,

		return n;
	}

	/**
	 * <p>
	 * Title: notify
	 * </p>
	 * <p>
	 * Description: 发送notification
	 * </p>
	 * 
	 * @param notifyId
	 * @param n
	 */
	public void notify(int notifyId, Notification n) {
		if (manager != null) {
			manager.notify(notifyId, n);
		}
	}

	/**
	 * 将id对应的notification从状态栏中清除
	 * 
	 * @param id
	 */
	public void cancel(int id) {
		if (manager != null) {
			manager.cancel(id);
		}
	}

}
