/*
 * Static file helpers for the map screens: copying one file or a whole directory tree, deleting a
 * directory recursively, testing whether a file opens, saving a Bitmap as PNG, and deleting two
 * cached menu images in the background. copy and copys first normalise their paths through
 * replace, and copys calls copy for each file it finds and itself for each entry. Copy and delete
 * failures come back as false results, and the copy, save and image-cleanup helpers log errors
 * through Logger rather than throwing.
 */
package com.torvalix.xlapp.map;

import android.graphics.Bitmap;
import android.os.Environment;

import com.orhanobut.logger.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class FileTools {
	private final static String TAG = "FileTools";
	/**
	 * Shared instance, needed only for exists, which is not static.
	 */
	public static FileTools instance = new FileTools();

	public static boolean copy(String fromFile, String toFile) {
		boolean r = true;
		try {
			Logger.d("copy from=" + fromFile + ", to=" + toFile);

			// Collapsing doubled slashes first keeps the parent directory computed next correct.
			toFile = replace(toFile, "//", "/");
			// The parent is everything before the last slash, so "/sdcard/a/b.txt" gives
			// "/sdcard/a"; a path with no slash makes substring throw, which the catch turns into
			// a false result.
			String dirFile = toFile.substring(0, toFile.lastIndexOf("/"));
			File f = new File(dirFile);
			if (!f.exists())
				f.mkdirs();

			BufferedInputStream bin = new BufferedInputStream(new FileInputStream(fromFile));
			BufferedOutputStream bot = new BufferedOutputStream(new FileOutputStream(toFile));
			
			int x = 0;
			
			// Copies one byte per read; the buffered streams keep this from costing a system call
			// per byte.
			while ((x = bin.read()) != -1) {
				bot.write(x);
			}

			bin.close();
			bot.close();
		} catch (Exception e) {
			r = false;
			Logger.e("复制文件异常.", e);
		}
		return r;
	}

	/**
	 * 清理菜单图片
	 */
	public static void removeMenuImage() {
		try
		{
			// The deletes run on a new thread so the caller does not wait on storage.
			new Thread()
            {
				@Override
				public void run() {
					String rootPath = Environment.getExternalStorageDirectory().getPath() + "/torvalix/.gps/imageCache/";
					File f = new File(rootPath + "img_btn0.tmp");
					// The delete result is ignored, so a file that is already gone is not an
					// error.
					f.delete();
					f = new File(rootPath + "img_btn1.tmp");
					f.delete();
					Logger.d("菜单图片清理完毕.");
				}
				
            }.start();
		}catch (Exception e)
		{
			Logger.e("清理菜单图片异常.", e);
		}
	}

	public boolean exists(String fileName) {
		try {
			// Opening a reader is the test: a missing, unreadable or directory path throws
			// FileNotFoundException and yields false.
			FileReader fr = new FileReader(new File(fileName));
			try {
				fr.close();
			} catch (IOException e) {
			}
			fr = null;
			return true;
		} catch (FileNotFoundException e) {
		}
		return false;
	}

	/**
	 * 字符串的替换
	 * 
	 * @param srcString
	 *            ：需要替换的源字符串
	 * @param subString
	 *            ：需要替换掉的字符串
	 * @param replace
	 *            :要替换成的字符串
	 * @return String :替换过的字符串
	 */
	public static String replace(String srcString, String subString, String replace) {
		// Replaces in one left-to-right pass without overlap: "a//b//c" becomes "a/b/c", but
		// "a///b" becomes "a//b".
		int index = srcString.indexOf(subString);
		StringBuffer sb = new StringBuffer();
		if (index != -1) {
			sb.append(srcString.substring(0, index) + replace);
			// Recursing only when text remains after the match avoids a call on an empty tail.
			if ((index + subString.length() < srcString.length())) {
				sb.append(replace(srcString.substring(index + subString.length(), srcString.length()), subString, replace));
			}
			srcString = sb.toString();
		}
		return srcString;
	}

	/**
	 * 复制整个文件夹内容
	 * 
	 * @param oldPath
	 *            String 原文件路径 如：c:/fqf
	 * @param newPath
	 *            String 复制后路径 如：f:/fqf/ff
	 * @return boolean
	 */
	public static boolean copys(String oldPath, String newPath) {
		Logger.d("copys from=" + oldPath + ", to=" + newPath);

		oldPath = replace(oldPath, "//", "/");
		newPath = replace(newPath, "//", "/");

		// Both paths end in a slash so child names can be appended directly.
		if (!oldPath.endsWith("/")) {
			oldPath += "/";
		}
		if (!newPath.endsWith("/")) {
			newPath += "/";
		}

		// 新建目标目录
		File newDirTarget = new File(newPath);
		if (!newDirTarget.exists())
			newDirTarget.mkdirs();

		// 源路径是目录时逐项复制
		File newDir = new File(oldPath);
		boolean r = true;
		// A source that is not a directory copies nothing, leaves only the target directory
		// created, and returns true.
		if (newDir.isDirectory()) {
			File[] files = newDir.listFiles();
			for (int i = 0; i < files.length; i++) {
				String fName = files[i].getName();

				if (files[i].isDirectory()) {
					File subdirTarget = new File(newPath + fName);
					if (!subdirTarget.exists()) {
						subdirTarget.mkdirs();
					}
				} else {
					if (!copy(oldPath + fName, newPath + fName))
						r = false;
				}
				// Every entry is also passed to copys, so subdirectories are walked in turn; r
				// turns false if any copy below fails, but the loop still goes on.
				if (!copys(oldPath + fName, newPath + fName))
					r = false;
			}
		}

		return r;

	}

	/**
	 * Depth-first: children are deleted before their directory, and the walk stops at the first
	 * child that cannot be deleted.
	 */
	public static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					boolean success = deleteDir(new File(dir, children[i]));
					if (!success) {
						return false;
					}
				}
			}
		}
		// For a plain file this is the only step; a path that does not exist returns false.
		return dir.delete();
	}

	/**
	 * 保存图片
	 */
	public static void saveMyBitmap(String bitName, Bitmap mBitmap) {
		// Each step has its own try, so a failure is logged and the next step still runs.
		File f = new File(bitName);
		try {
			f.createNewFile();
		} catch (IOException e) {
			Logger.e("在保存图片时出错：" + e.toString(), e);
		}

		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			Logger.e("在保存图片时出错：" + e.toString(), e);
		}
		
		try {
			// PNG is lossless, so the quality value of 100 has no effect; if the stream could not
			// be opened, this call fails and is logged.
			mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			fOut.flush();
		} catch (Exception e) {
			Logger.e("在保存图片时出错：" + e.toString(), e);
		}
		
		try {
			if (fOut != null)
				fOut.close();
		} catch (IOException e) {
			Logger.e("在保存图片时出错：" + e.toString(), e);
		}

	}
}
