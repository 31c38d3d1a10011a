/*
 * Downloads an APK named by the start intent's "url" extra on a worker thread and shows percent
 * progress in an ongoing notification. When the download ends it cancels the notification, opens
 * the package installer if the file arrived, and stops itself. The volatile downloading flag is
 * the only state shared between the main thread, where onStartCommand runs, and the worker. It is
 * set before the thread starts and cleared after install, so starts that arrive mid-download are
 * dropped. Every start returns START_NOT_STICKY, so a killed service is not restarted to resume.
 */
package com.torvalix.xlapp.update;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.torvalix.xlapp.R;
import com.torvalix.xlapp.utils.NotificationManagerUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本APK：后台线程下载，通知栏显示进度，完成后打开安装界面并结束服务
 * <p>
 * 启动参数：String extra "url"，APK的下载地址
 */
public class UpdateService extends Service {
	private static final String TAG = "UpdateService";
	/**
	 * One fixed id, so each showProgress call replaces the same notification instead of stacking
	 * new ones, and cancel removes it.
	 */
	private static final int NOTIFY_ID = 0x7570;
	/**
	 * MIME type that lets the ACTION_VIEW intent in install resolve to the package installer.
	 */
	private static final String APK_TYPE = "application/vnd.android.package-archive";

	private NotificationManagerUtils notificationUtils;
	/** 正在下载时忽略重复的启动 */
	private volatile boolean downloading = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		notificationUtils = new NotificationManagerUtils(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent and a missing extra both produce a null url, which the empty check below
		// handles.
		final String url = intent == null ? null : intent.getStringExtra("url");
		// Checked before the url, so a duplicate start neither stops the running service nor
		// starts a second thread.
		if (downloading) {
			return START_NOT_STICKY;
		}
		if (url == null || url.trim().length() == 0) {
			Log.e(TAG, "没有下载地址");
			stopSelf();
			return START_NOT_STICKY;
		}
		// Set on the main thread before the worker exists, so a start delivered right after this
		// one already sees true.
		downloading = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				File apk = download(url.trim());
				// Cancelled on success and failure alike, so a failed download leaves no stuck
				// ongoing notification.
				notificationUtils.cancel(NOTIFY_ID);
				if (apk != null) {
					install(apk);
				}
				// Cleared before stopSelf. stopSelf() without a start id stops the service even if
				// other starts arrived meanwhile.
				downloading = false;
				stopSelf();
			}
		}, TAG).start();
		return START_NOT_STICKY;
	}

	/**
	 * 下载到 SD卡/torvalix/apk 目录
	 *
	 * @return 下载好的文件，失败返回null
	 */
	private File download(String url) {
		// Fixed target path on external storage, so every download overwrites the same
		// <package>.apk file.
		File dir = new File(Environment.getExternalStorageDirectory(), "torvalix/apk");
		File apk = new File(dir, getPackageName() + ".apk");
		HttpURLConnection conn = null;
		try {
			// Turning a failed mkdirs into an IOException sends it through the common catch, which
			// returns null.
			if (!dir.exists() && !dir.mkdirs()) {
				throw new IOException("无法创建目录 " + dir);
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			// Any final status other than 200 counts as failure and ends in the catch.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			// getContentLength returns -1 when the server sends no length. That switches the
			// notification to indeterminate mode and skips the percent updates below.
			long total = conn.getContentLength();
			long done = 0;
			// -1 guarantees the first computed percent differs from it and posts an update.
			int lastPercent = -1;
			showProgress(0, total <= 0);
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(apk);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					done += n;
					// 进度变化时才刷新通知
					if (total > 0) {
						// The multiplication happens in long, so large files cannot overflow; for
						// example, 4096 of 8192 bytes gives 50.
						int percent = (int) (done * 100 / total);
						// Posts a notification only when the whole percent changes, so there is
						// one update per step however small the reads are.
						if (percent != lastPercent) {
							lastPercent = percent;
							showProgress(percent, false);
						}
					}
				}
			} finally {
				out.close();
				in.close();
			}
			Log.d(TAG, "下载完成 " + apk + ", " + done + " bytes");
			return apk;
		} catch (Exception e) {
			Log.e(TAG, "下载新版本出错. url=" + url, e);
			// Removes any partial file so a failed run never leaves a truncated APK behind.
			apk.delete();
			return null;
		} finally {
			if (conn != null) {
				// Runs on success and failure alike to release the connection.
				conn.disconnect();
			}
		}
	}

	/**
	 * 通知栏显示下载进度
	 *
	 * @param percent       百分比
	 * @param indeterminate 不知道文件大小时为true
	 */
	private void showProgress(int percent, boolean indeterminate) {
		// Rebuilt on every call. setOnlyAlertOnce stops the repeated notify calls for the same id
		// from alerting again, and setOngoing keeps the user from swiping the notification away
		// mid-download.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(indeterminate ? "" : percent + "%")
				.setProgress(100, percent, indeterminate)
				.setOngoing(true)
				.setOnlyAlertOnce(true);
		notificationUtils.notify(NOTIFY_ID, builder.build());
	}

	/**
	 * 打开系统安装界面
	 */
	private void install(File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// targetSdkVersion < 24，可以直接用 file:// Uri
		intent.setDataAndType(Uri.fromFile(apk), APK_TYPE);
		// Required because the activity is started from a Service context, which has no task of
		// its own.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			// A failure, such as no activity handling the type, is only logged, and the worker
			// still stops the service afterwards.
			startActivity(intent);
		} catch (Exception e) {
			Log.e(TAG, "打开安装界面出错.", e);
		}
	}
}
