/*
 * Loads avatar and QR-code images into ImageViews through xUtils BitmapUtils, building each URI
 * from a fixed folder prefix plus a file name and substituting a default name when the given one
 * is blank. One shared instance comes from getInstance.
 */
package com.torvalix.xlapp.utils;

import android.content.Context;
import android.widget.ImageView;

import com.lidroid.xutils.BitmapUtils;

import java.io.File;

public class ImageUtils {

	private Context context;
	private BitmapUtils bitmapUtils;

	public static final String ROOT_STORAGE_PATH = "assets";

	/** 队伍头像目录 */
	public static final String TEAMLOGO_DIR = "team";

	/** 队员头像目录 */
	public static final String MEMBERLOGO_DIR = "member";

	public static final String TEAMLOGOS_STORAGE_PATH = ROOT_STORAGE_PATH + File.separator + TEAMLOGO_DIR + File.separator;// "assets/team/";

	public static final String MEMBERLOGOS_STORAGE_PATH = ROOT_STORAGE_PATH + File.separator + MEMBERLOGO_DIR
			+ File.separator;// "assets/member/";

	/**
	 * Read once when this class loads; if external storage was not mounted, QRStorageDir is empty
	 * and this becomes just the separator.
	 */
	public static final String TEAMQRIMG_STORAGE_PATH = ConfigUtils.QRStorageDir+File.separator;
	
	private static ImageUtils utils;
	
	// 队员头像默认图片
	public String DEFAULT_MEMBER_HEADER_PIC = "00.png";

	// 队伍头像默认图片
	public String DEFAULT_TEAM_HEADER_PIC = "00.png";
	
	//二维码默认图片
	public String DEFAULT_TEAM_QRIMAGE_PIC = "";

	/**
	 * The first caller's context is kept for every later call; contexts passed afterwards are
	 * ignored.
	 */
	public static synchronized ImageUtils getInstance(Context context) {
		if (utils == null)
			utils = new ImageUtils(context);
		return utils;
	}

	public ImageUtils(Context context) {
		this.context = context;
		bitmapUtils = new BitmapUtils(this.context);
	}

	/**
	 * 设置队员头像
	 * 
	 * @param img
	 * @param headerpic
	 */
	public void displayMemberHeaderPic(ImageView img, String headerpic) {
		// Besides null and empty, "-1" and a bare ".png" also mean no picture, so "07.png" maps to
		// "assets/member/07.png" and "-1" to "assets/member/00.png".
		if (null == headerpic || "".equals(headerpic) || headerpic.equals("-1") || headerpic.equals(".png")) {
			headerpic = DEFAULT_MEMBER_HEADER_PIC;
		}
		String uri = MEMBERLOGOS_STORAGE_PATH + headerpic;
		bitmapUtils.display(img, uri);
	}

	/**
	 * <p>
	 * Title: displayTeamHeaderPic
	 * </p>
	 * <p>
	 * Description: 显示队伍头像
	 * </p>
	 * 
	 * @param img
	 * @param headerpic
	 */
	public void displayTeamHeaderPic(ImageView img, String headerpic) {
		// Only null or empty falls back here; unlike member pictures, "-1" is used as a file name.
		if (null == headerpic || "".equals(headerpic)) {
			headerpic = DEFAULT_TEAM_HEADER_PIC;
		}
		String uri = TEAMLOGOS_STORAGE_PATH + headerpic;
		bitmapUtils.display(img, uri);
	}
	
	/**
	 *<p>Title: displayTeamQRImage</p>
	 *<p>Description: 显示二维码图片</p>
	 * @param img
	 * @param headerpic
	 */
	public void displayTeamQRImage(ImageView img, String headerpic) {
		if (null == headerpic || "".equals(headerpic)) {
			headerpic = DEFAULT_TEAM_QRIMAGE_PIC;
		}
		String uri = TEAMQRIMG_STORAGE_PATH + headerpic;
		bitmapUtils.display(img, uri);
	}

}
