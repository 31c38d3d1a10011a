/*
 * Holds app-wide static helpers and state. These cover a lazily made BLE client, the chosen region
 * and industry codes with their texts, and a storage directory picked by whether external storage
 * is mounted. It also holds Universal Image Loader calls and camera and bitmap helpers. The region
 * and industry values are plain static fields that stay null until their setters run. getFileDir
 * caches its directory, so the path given on the first mounted call wins until storage is seen as
 * unmounted.
 */
package com.torvalix.xlapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.AbsoluteSizeSpan;
import android.widget.EditText;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.polidea.rxandroidble.RxBleClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class Global {
	public static final String KEY_PHOTO = "photo";

	/**
	 * 上传头像
	 */
	public static final String URL_UP_LOAD_PHOTO = "/a/t/user/upload-photo.json"; // 修改头像
	private static String sDQCode;
	private static String sDQText;

	private static String sIndustryCode;
	private static String sIndustryText;
	private static File sSdcardDir = null;
	private static File sCacheDir = null;
	private static RxBleClient rxBleClient = null;

	/**
	 * Synchronized, so concurrent first calls create only one client. The client is built from the
	 * application instance rather than from a screen's context.
	 */
	public static synchronized RxBleClient getRxBle() {
		if (rxBleClient == null) {
			rxBleClient = RxBleClient.create(XLApplication.getInstance());
		}
		return rxBleClient;
	}

	/**
	 * 设置EditText的hint内容字体大小
	 * 
	 * @param hintText
	 * @param edit
	 */
	public static void setEditHint(String hintText, EditText edit) {
		SpannableString ss = new SpannableString(hintText);
		// The size is 13 in dip because the second argument is true, and the span covers the whole
		// hint text.
		AbsoluteSizeSpan ass = new AbsoluteSizeSpan(13, true);
		ss.setSpan(ass, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		edit.setHint(new SpannedString(ss));
	}

	/**
	 * 获取Path下的File对象，有SdCard则存放在SD卡上
	 * 
	 * @param path
	 * @return
	 */
	public static File getFileDir(String path) {
		// With "/img" on the first call and "/log" on a later one, both calls return the "/img"
		// directory. When storage is not mounted, the cached SD directory is dropped and the app
		// cache directory is returned instead. The next mounted call then rebuilds the directory
		// from its own path.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			if (sSdcardDir == null) {
				initSdcardDir(path);
			}
			return sSdcardDir;
		} else {
			sSdcardDir = null;
			if (sCacheDir == null) {
				sCacheDir = XLApplication.getInstance().getCacheDir();
			}
			return sCacheDir;
		}
	}

	/**
	 * 初始化SD卡根目录
	 */
	private static void initSdcardDir(String path) {
		// For example, path "/img" gives "/sdcard//torvalix/img".
		String fileDir = "/sdcard/" + "/torvalix" + path;
		ensureDirExists(fileDir);
		sSdcardDir = new File(fileDir);
	}

	/**
	 * 确保目录存在，不存在则创建
	 * 
	 * @param dirString
	 * @return boolean
	 */
	public static boolean ensureDirExists(String dirString) {
		File dir = new File(dirString);
		if (!dir.exists()) {
			return dir.mkdirs();
		} else {
			return dir.isDirectory();
		}
	}

	/**
	 * 地区编码
	 * 
	 * @return
	 */
	public static String getDQCode() {
		return sDQCode;
	}

	public static void setDQCode(String sDQCode) {
		Global.sDQCode = sDQCode;
	}

	public static String getDQText() {
		return sDQText;
	}

	public static void setDQText(String sDQText) {
		Global.sDQText = sDQText;
	}

	/**
	 * 行业编码
	 * 
	 * @return
	 */
	public static String getIndustryCode() {
		return sIndustryCode;
	}

	public static void setIndustryCode(String sIndustryCode) {
		Global.sIndustryCode = sIndustryCode;
	}

	public static String getIndustryText() {
		return sIndustryText;
	}

	public static void setIndustryText(String sIndustryText) {
		Global.sIndustryText = sIndustryText;
	}

	/**
	 * 加载图片
	 * 
	 * @param context
	 * @param imageUrl
	 * @param photoImage
	 * @param defaultIcon
	 */
	@SuppressWarnings("deprecation")
	public static void loadPhoto(Context context, String imageUrl, ImageView photoImage, int defaultIcon) {
		// Any exception from the loader is caught and dropped, so the caller gets no error signal.
		try {
			ImageLoader imageLoader = ImageLoader.getInstance();
			// One defaultIcon serves while loading, for an empty URI and on failure.
			// RoundedBitmapDisplayer(4) rounds the corners with a radius of 4.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					// 设置图片下载期间显示的图片
					.showImageOnLoading(defaultIcon)
					// 设置图片Uri为空或是错误的时候显示的图片
					.showImageForEmptyUri(defaultIcon)
					// 设置图片加载或解码过程中发生错误显示的图片
					.showImageOnFail(defaultIcon)
					// 设置下载的图片是否缓存在内存中
					.cacheInMemory(true)
					// 设置下载的图片是否缓存在SD卡中
					.cacheOnDisk(true)
					// 考虑图片的EXIF信息
					.considerExifParams(true)
					.displayer(new RoundedBitmapDisplayer(4))// 是否设置为圆角，弧度为多少
					.build();
			imageLoader.displayImage(imageUrl, photoImage, options);
		} catch (Exception e) {
		}
	}

	/**
	 * 加载图片
	 * 
	 * @param context
	 * @param imageUrl
	 * @param photoImage
	 * @param defaultIcon
	 * @param bitOptions
	 */
	@SuppressWarnings("deprecation")
	public static void loadPhoto(Context context, String imageUrl, ImageView photoImage, int defaultIcon, BitmapFactory.Options bitOptions) {
		// Same as the four-argument form, but it also passes bitOptions to the decoder, for
		// example to set a sample size or bitmap config.
		try {
			ImageLoader imageLoader = ImageLoader.getInstance();
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					// 设置图片下载期间显示的图片
					.showImageOnLoading(defaultIcon)
					// 设置图片Uri为空或是错误的时候显示的图片
					.showImageForEmptyUri(defaultIcon)
					// 设置图片加载或解码过程中发生错误显示的图片
					.showImageOnFail(defaultIcon)
					// 设置下载的图片是否缓存在内存中
					.cacheInMemory(true)
					// 设置下载的图片是否缓存在SD卡中
					.cacheOnDisk(true)
					// 考虑图片的EXIF信息
					.considerExifParams(true)
					// 设置图片的解码类型
					.decodingOptions(bitOptions)
					.displayer(new RoundedBitmapDisplayer(4))// 是否设置为圆角，弧度为多少
					.build();
			imageLoader.displayImage(imageUrl, photoImage, options);
		} catch (Exception e) {
		}
	}

	/**
	 * 加载图片，不需要圆角
	 * 
	 * @param context
	 * @param imageUrl
	 * @param photoImage
	 * @param defaultIcon
	 */
	@SuppressWarnings("deprecation")
	public static void loadPhotoNoRound(Context context, String imageUrl, ImageView photoImage, int defaultIcon) {
		// Same options but with no rounded displayer, so the corners stay square.
		try {
			ImageLoader imageLoader = ImageLoader.getInstance();
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					// 设置图片下载期间显示的图片
					.showImageOnLoading(defaultIcon)
					// 设置图片Uri为空或是错误的时候显示的图片
					.showImageForEmptyUri(defaultIcon)
					// 设置图片加载或解码过程中发生错误显示的图片
					.showImageOnFail(defaultIcon)
					// 设置下载的图片是否缓存在内存中
					.cacheInMemory(true)
					// 设置下载的图片是否缓存在SD卡中
					.cacheOnDisk(true)
					// 考虑图片的EXIF信息
					.considerExifParams(true)
					.build();
			imageLoader.displayImage(imageUrl, photoImage, options);
		} catch (Exception e) {
		}
	}

	public static Intent createPhotoCaptureIntent(Uri uri) {
		// The action string is the value of MediaStore.ACTION_IMAGE_CAPTURE. EXTRA_OUTPUT asks the
		// camera app to write the image to uri.
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.putExtra("return-data", true);
		return intent;
	}

	/**
	 * A null bitmap gives null, and the IOException path also gives null.
	 */
	public static byte[] bitmap2Bytes(Bitmap photo) {
		if (photo == null) {
			return null;
		}
		// The initial buffer assumes 4 bytes per pixel, so 640x480 reserves 1,228,800 bytes. The
		// stream grows if the JPEG at quality 100 needs more.
		int size = photo.getWidth() * photo.getHeight() * 4;
		ByteArrayOutputStream out = new ByteArrayOutputStream(size);
		try {
			photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}
}
