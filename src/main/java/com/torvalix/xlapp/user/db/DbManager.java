/*
 * Moves recorded routes between the app's trace database and standalone .db files, which may be
 * zipped. Import unzips the file, finds a .db inside, copies its routes and points into the trace
 * database inside one transaction, and then deletes the extracted folder. Export writes one route
 * and its points into a new file database, and the zip variants then pack that file's folder and
 * delete the folder. Progress and outcome reach a Handler as messages: what 100 updates the
 * progress text, 0 reports success with a path, and -1 reports an error.
 */
package com.torvalix.xlapp.user.db;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.baidu.mapapi.model.LatLng;
import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.db.TraceDBHelper;
import com.torvalix.xlapp.db.TraceMain;
import com.torvalix.xlapp.map.MyOverlayItem;
import com.torvalix.xlapp.utils.ConfigUtils;
import com.torvalix.xlapp.utils.StringUtils;
import com.torvalix.xlapp.utils.ZipHelper;

import java.io.File;
import java.util.List;

public class DbManager {

	/**
	 * ctx is used to build the result dialogs and both database helpers; pd may be null, so every
	 * use is null-checked.
	 */
	private Context ctx;
	private ProgressDialog pd;
	private static final String TAG = "KmlManager";
	private String xmlFilePath;
	private int importCount = 0;

	public DbManager(Context ctx, ProgressDialog pd) {
		this.ctx = ctx;
		this.pd = pd;
	}

	/**
	 * Bound to the main looper, so the dialogs are created on the UI thread even when importDb
	 * runs on a worker thread. The message codes match those the static export methods send to
	 * their own handler.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				if (pd != null) {
					pd.dismiss();
				}
				String res = "";
				if (msg.obj != null) {
					res = msg.obj.toString();
				}
				// Shows the external storage root as "/SD卡", so "<root>/trace/7Hike.zip" is
				// displayed as "/SD卡/trace/7Hike.zip".
				res = res.replace(Environment.getExternalStorageDirectory().getPath(), "/SD卡");
				String tips = "保存路径:" + res;
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				builder.setMessage(tips);
				builder.setTitle("导出成功");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
							}
						});
				builder.create().show();
			} else if (msg.what == -1) {
				if (pd != null) {
					pd.dismiss();
				}
				String tips = "" + (msg.obj == null ? "" : msg.obj.toString()) + "";
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				builder.setMessage(tips);
				builder.setTitle("提示信息");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
							}
						});
				builder.create().show();
			} else if (msg.what == 100) {
				if (pd != null) {
					pd.setMessage("" + msg.obj);
				}
			}

		}
	};

	/**
	 * Runs on the caller's thread and only posts to the handler. It returns true only when the
	 * file's database held at least one route and every insert finished without an exception. A
	 * bad extension, a failed unzip or a missing .db posts a -1 message; an exception during the
	 * import is only logged.
	 */
	public boolean importDb(String file) {
		boolean res = false;
		// The extension is taken from the last dot and compared without case, so "route.ZIP" is
		// accepted.
		String extName = file.substring(file.lastIndexOf("."));
		if (extName.equalsIgnoreCase(".zip")) {
			Logger.d("file is zip begin uncompress");
			mHandler.sendMessage(mHandler.obtainMessage(100,
					"正在解压zip文件...\n"));
			ZipHelper zip = new ZipHelper();
			if (zip.uncompress(file, false)) {
				// The expected database shares its name with the zip, in a folder of that name, so
				// "/x/route.zip" leads to "/x/route/route.db".
				String path = file.substring(0, file.lastIndexOf("."));
				Logger.d("uncompress path" + path);
				File f = new File(path);
				File dbFile = new File(path, f.getName() + ".db");
				if (!dbFile.exists()) {// 没有找到对应文件名的db
					Logger.d("kmlFile is not exists. kmlFile="
							+ dbFile.getPath());
					// Falls back to the first ".db" file in the folder; a missing folder or a
					// file name with no dot is skipped.
					File[] files = f.listFiles();
					for (File tempf : files != null ? files : new File[0]) {
						String fp = tempf.getPath();
						String subfix = fp.substring(Math.max(0, fp.lastIndexOf(".")));
						if (subfix.equalsIgnoreCase(".db")) {
							dbFile = tempf;
							break;
						}
					}
				}
				if (dbFile.exists()) {
					String dbFilePath = dbFile.getPath();
					mHandler.sendMessage(mHandler.obtainMessage(100,
							"正在分析DB文件...\n"));
					importCount = 0;
					TraceFileDBHelper fileDBHelper = null;
					TraceDBHelper db = null;
					try {
						fileDBHelper = new TraceFileDBHelper(ctx, dbFilePath );
						db = new TraceDBHelper(ctx);
						// All routes and points are written inside one transaction. It is marked
						// successful only when at least one route was read, so an empty file
						// leaves res false.
						db.beginTransaction();
						List<UserTraceMain> lines = fileDBHelper
								.getMainAll();
						// A single MyOverlayItem is refilled for each point before it is passed to
						// insertPoint.
						MyOverlayItem oi = new MyOverlayItem();
						if (lines != null && lines.size() > 0) {
							for (UserTraceMain line : lines) {
								// tmid is the id the trace database returns for the new route, and
								// each point inserted below is linked to it.
								int tmid = db.insertMain(line.memo, line.beginTime, line.endTime, line.mi);
								// getPointByMainId takes no route id and returns every point row
								// in the file.
								List<UserOverlayItem> items = fileDBHelper.getPointByMainId();
								for (UserOverlayItem item : items) {
									oi.alt = item.alt;
									oi.content = item.content;
									oi.lat = item.lat;
									oi.lon = item.lon;
									oi.markerStyle = item.markerStyle;
									oi.photoPath = item.photoPath;
									oi.pType = item.pType;
									oi.speed = item.speed;
									oi.tempType = item.tempType;
									oi.time = item.time;
									db.insertPoint(tmid, oi);
								}
							}
							db.setTransactionSuccessful();
							res = true;
						}
						// Removes the extracted folder whether or not any route was found, but
						// only when nothing above threw.
						deleteDir(new File(new File(dbFilePath).getParent()));
						mHandler.sendMessage(mHandler.obtainMessage(100,
								"下载并导入成功...\n"));
					} catch (Exception e) {
						res = false;
						Logger.e("importDb error.", e);
					} finally {
						// Both databases are closed on every path, including after an exception.
						db.endTransaction();
						db.close();
						fileDBHelper.close();
					}

				} else {
					Logger.d("没有找到zip文件.path=" + path);
					mHandler.sendMessage(mHandler.obtainMessage(-1,
							"导入失败，没有找到zip中的db文件.\npath=" + path));
				}
			} else {
				Logger.d("kmz解压失败。");
				mHandler.sendMessage(mHandler.obtainMessage(-1,
						"导入失败，解压zip文件发生错误."));
			}
		} else {
			mHandler.sendMessage(mHandler.obtainMessage(-1, "文件格式有误"));
		}
		return res;
	}

	/**
	 * 根据mainId 导出db文件到指定路径，若filePath为空，则存在默认路径
	 *
	 * @param mainId
	 * @param filePath
	 * @param ctx
	 * @param mHandler
	 * @return 返回存放文件路径，失败返回null
	 */
	public static String exportDB(int mainId, String filePath, Context ctx, Handler mHandler) {
		// Reads the route by id, creates the file database, then copies each point row through a
		// cursor. It returns the file path on success or null on any exception; the null case has
		// already posted a -1 message, so callers only need to stop.
		String res = null;
		Cursor cur = null;
		TraceDBHelper db = null;
		TraceFileDBHelper fileDbHelper = null;
		try {
			db = new TraceDBHelper(ctx);
			TraceMain main = db.getMainById(mainId);
			if (StringUtils.isEmpty(filePath)) {
				// Default layout is "<traceDbDir>/<id><memo>/<id><memo>.db", so route 7 with memo
				// "Hike" goes to ".../7Hike/7Hike.db".
				filePath = ConfigUtils.traceDbDir
						+ "/" + main.id + main.memo + "/" + main.id + main.memo+".db";
			}
			fileDbHelper = new TraceFileDBHelper(ctx, filePath);
			fileDbHelper.insertMain(main);
			// Cursor columns, in order: 0 id, 1 mid, 2 time, 3 lat, 4 lon, 5 alt, 6 content, 7
			// pType, 8 photoPath, 9 markerStyle, 10 speed.
			cur = db.getPointCurByMainId(mainId);
			int index = 0;
			while (cur.moveToNext()) {
				index++;
				// lat, lon and alt are read as strings and parsed, so a non-numeric value throws
				// and ends in the catch block.
				double lat = Double.parseDouble(cur.getString(3));
				double lng = Double.parseDouble(cur.getString(4));
				double alt = Double.parseDouble(cur.getString(5));

				MyOverlayItem ot = new MyOverlayItem(new LatLng(lat, lng), "");
				ot.id = cur.getInt(0);
				ot.mid = cur.getInt(1);
				ot.time = cur.getString(2);
				ot.lat = lat;
				ot.lon = lng;
				ot.alt = Double.parseDouble(cur.getString(5));
				ot.content = cur.getString(6);
				ot.pType = cur.getString(7);
				ot.photoPath = cur.getString(8);
				ot.markerStyle = cur.getInt(9);
				ot.speed = cur.getDouble(10);
				fileDbHelper.insertPoint(ot);
				// Progress is posted after every 15th point, at 15, 30, 45 and so on.
				if (index % 15 == 0) {
					mHandler.sendMessage(mHandler.obtainMessage(100,
							"正在导出线路,请稍候...\n" + index));
				}
			}
			res = filePath;
		} catch (Exception e) {
			res = null;
			mHandler.sendMessage(mHandler.obtainMessage(-1,
					"导出线路错误。\n" + e.getMessage() + "\n" + e.toString()));
			Logger.e("导出异常.", e);
		} finally {
			if (cur != null) {
				cur.close();
			}
			if (db != null) {
				db.close();
			}
			// fileDbHelper is null if getMainById or path building threw.
			if (fileDbHelper != null) {
				fileDbHelper.close();
			}
		}
		return res;
	}

	/**
	 * Runs the export on a new thread and posts the success message there. On failure exportDB has
	 * already sent the -1 message.
	 */
	public static void exportDb(final int mainId, final Context ctx, final Handler mHandler) {

		new Thread() {
			@Override
			public void run() {
				String res = exportDB(mainId, null, ctx, mHandler);
				if (res != null) {
					res = res.replace(Environment.getExternalStorageDirectory().getPath(), "/SD卡");
					String tips = "保存路径:" + res + "。\n如果线路标记点含有照片，则会自动保存至导出文件夹下，使用时请将照片和导出文件同时复制。";
					Message msg = mHandler.obtainMessage(0, "" + tips);
					// The "path" extra carries the folder that holds the exported file, not the
					// file itself.
					msg.getData().putString("path", new File(res).getParent());
					mHandler.sendMessage(msg);
				}
			}
		}.start();

	}

	/**
	 * 导出DB文件并压缩为zip
	 *
	 * @param mainId
	 * @param ctx
	 * @param mHandler
	 */
	public static void exportZip(final int mainId, final Context ctx, final Handler mHandler) {
		// Exports to the default path on a new thread, then zips the folder that contains the .db
		// file.
		new Thread() {
			@Override
			public void run() {
				String res = exportDB(mainId, null, ctx, mHandler);
				if (res == null) {
					return;
				}
				mHandler.sendMessage(mHandler.obtainMessage(100,
						"正在压缩为ZIP文件,请稍候...\n"));
				File file = new File(res);
				String zipFilePath = file.getParent();
				ZipHelper zip = new ZipHelper();
				boolean success = zip.compress(zipFilePath, ".zip", false);
				if (success) {
					// The zip is taken to sit beside the folder, so ".../7Hike" becomes
					// ".../7Hike.zip". The success message is sent first, and then the unzipped
					// folder is deleted.
					res = zipFilePath + ".zip";
					String tips = "保存路径:" + res + "。";
					Message msg = mHandler.obtainMessage(0, "" + tips);
					msg.getData().putString("path", res);
					mHandler.sendMessage(msg);
					// 清除临时文件
					deleteDir(new File(zipFilePath));
				} else {
					mHandler
							.sendMessage(mHandler.obtainMessage(-1, "抱歉，导出线路zip失败。打包出错。"));
				}
			}
		}.start();
	}

	/**
	 * Synchronous form for upload: the caller picks the .db path, and everything in that path's
	 * parent folder is zipped. It returns false when either the export or the compression failed.
	 */
	public static boolean exportZipForUpLoad(final int mainId, final String filePath, final Context ctx, final Handler mHandler) {
		boolean success = false;
		File file = new File(filePath);
		String zipFilePath = file.getParent();
		String res = exportDB(mainId, filePath, ctx, mHandler);
		if (res != null) {
			mHandler.sendMessage(mHandler.obtainMessage(100,
					"正在压缩为ZIP文件,请稍候...\n"));
			ZipHelper zip = new ZipHelper();
			// 文件夹下的所有文件包括文件夹都压缩成一个zip包
			success = zip.compress(zipFilePath, ".zip", false);
			if (success) {
				// 清除临时文件
				deleteDir(new File(zipFilePath));
			} else {
				mHandler.sendMessage(mHandler.obtainMessage(-1, "抱歉，导出线路zip失败。打包出错。"));
			}
		}
		return success;
	}

	/**
	 * Deletes depth-first, removing children before the directory itself. It stops and returns
	 * false at the first entry that cannot be deleted, which leaves the rest in place.
	 */
	private static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}


}
