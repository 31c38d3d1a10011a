/*
 * Builds the app's storage directory paths once, when the class is first loaded, and creates any
 * directory that is still missing. The paths are only set when external storage is mounted;
 * otherwise every directory field stays an empty string, so paths built from them lack the storage
 * root.
 */
package com.torvalix.xlapp.utils;

import android.content.Context;
import android.os.Environment;

import com.orhanobut.logger.Logger;

import java.io.File;

public class ConfigUtils {

	private Context context;
	public final static String dbName = "xl.db";
	public final static int dbVersion = 3;

	private static String rootPath = "";
	public static String dbDir = "";
	public static String traceDbDir = "";
	public static String traceDownload = "";
	public static String picStorageDir = "";
	public static String QRStorageDir = "";

	static {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			rootPath = Environment.getExternalStorageDirectory().getPath();

			dbDir = rootPath + "/torvalix/db";
			File file = new File(dbDir);
			if (!file.exists()) {
				// mkdirs also creates missing parents, so the torvalix folder itself appears here
				// on first run.
				file.mkdirs();
			}
			Logger.i("数据库存储目录:" + dbDir);

			// 存储照片的父目录
			picStorageDir = rootPath + "/torvalix/imgs";
			file = new File(picStorageDir);
			if (!file.exists()) {
				file.mkdirs();
			}
			Logger.i("图片存储目录:" + picStorageDir);

			// 二维码图片目录
			QRStorageDir = picStorageDir + "/QRImage";
			file = new File(QRStorageDir);
			if (!file.exists()) {
				file.mkdirs();
			}
			Logger.i("二维码图片存储目录:" + QRStorageDir);

			// 轨迹数据库目录
			traceDbDir = rootPath + "/torvalix/traceDb";
			file = new File(traceDbDir);
			if (!file.exists()) {
				file.mkdirs();
			}
			Logger.i("轨迹数据库存储目录:" + traceDbDir);

			// 轨迹下载目录
			traceDownload = rootPath + "/torvalix/Download";
			file = new File(traceDownload);
			if (!file.exists()) {
				file.mkdirs();
			}
			Logger.i("轨迹下载目录:" + traceDownload);
		}
	}

	private static ConfigUtils utils;

}
