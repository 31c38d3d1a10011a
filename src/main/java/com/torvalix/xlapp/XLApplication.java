/*
 * Application subclass that stores itself in a static field at startup and turns on Logger output.
 * It can also copy this process's logcat lines into a timestamped file on external storage.
 * getInstance returns null until onCreate has run.
 */
package com.torvalix.xlapp;

import android.app.Application;
import android.os.Environment;
import android.os.Process;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.utils.FileUtils;
import com.torvalix.xlapp.utils.StringTools;

import java.util.Date;

/**
 * 应用程序入口，全局单例
 */
public class XLApplication extends Application {

	private static XLApplication instance;

	public static XLApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Logger prints nothing until an adapter is added.
		Logger.addLogAdapter(new AndroidLogAdapter());
	}

	/**
	 * 提取日志：把本进程的系统日志写入 torvalix/log 目录下的文件
	 */
	public void extractLogToFile() {
		String dir = Environment.getExternalStorageDirectory().getPath() + "/torvalix/log";
		try {
			// -d dumps the buffered lines and exits, -v time adds timestamps, and --pid keeps only
			// this process's lines.
			java.lang.Process p = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-v", "time",
					"--pid=" + Process.myPid() });
			new FileUtils().write2SDFromInput(dir, "xl_" + StringTools.sdf_ymdhm.format(new Date()) + ".log",
					p.getInputStream());
		} catch (Exception e) {
			Logger.e(e, "提取日志失败");
		}
	}
}
