/*
 * Opens a standalone xUtils database at a given file path and maps the app's route and point
 * objects to UserTraceMain and UserOverlayItem rows. DbManager writes through insertMain and
 * insertPoint when exporting, and reads through getMainAll and getPointByMainId when importing.
 * close releases the underlying DbUtils.
 */
package com.torvalix.xlapp.user.db;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.torvalix.xlapp.Global;
import com.torvalix.xlapp.chart.db.AbstractDBHelper;
import com.torvalix.xlapp.db.TraceMain;
import com.torvalix.xlapp.map.MyOverlayItem;
import com.torvalix.xlapp.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TraceFileDBHelper extends AbstractDBHelper {

	private DbUtils dbUtils;

	public TraceFileDBHelper(Context context, String path) {
		super(context);
		File file = new File(path);
		// The path is split into folder and file name, so "/x/7Hike/7Hike.db" opens "7Hike.db" in
		// "/x/7Hike".
		dbUtils = DbHelper.getInstance(context, file.getParentFile().getPath(), file.getName()).getDBUtils();
	}

	/**
	 * Copies the route's fields, keeping its id so exported points with matching mid stay linked.
	 * It returns that id, read before saving, when saveBindingId succeeds and -1 otherwise.
	 */
	public int insertMain(TraceMain main) throws DbException {
		int res = -1;
		UserTraceMain line = new UserTraceMain();
		line.memo = main.memo;
		line.beginTime = main.beginTime;
		line.endTime = main.endTime;
		line.id = main.id;
		line.mi = main.mi;
		line.isbackups = main.isbackups;
		line.isload = main.isload;
		res = line.id;
		boolean _ok = this.dbUtils.saveBindingId(line);
		if (!_ok) {
			res = -1;
		}
		return res;
	}

	public void updateMain(TraceMain main) throws DbException {
		if (main != null) {
			UserTraceMain line = new UserTraceMain();
			line.memo = main.memo;
			line.beginTime = main.beginTime;
			line.endTime = main.endTime;
			line.id = main.id;
			line.mi = main.mi;
			line.isbackups = main.isbackups;
			line.isload = main.isload;
			// An id of -1 is skipped. Only the columns StringUtils.isEmpty does not count as empty
			// are updated, so blank fields leave the stored values as they are.
			if (line.id != -1) {
				List<String> list = new ArrayList<>();
				if (!StringUtils.isEmpty(line.memo)) {
					list.add("memo");
				}
				if (!StringUtils.isEmpty(line.beginTime)) {
					list.add("beginTime");
				}
				if (!StringUtils.isEmpty(line.endTime)) {
					list.add("endTime");
				}
				if (!StringUtils.isEmpty(line.mi)) {
					list.add("mi");
				}
				if (!StringUtils.isEmpty(Integer.valueOf(line.isbackups))) {
					list.add("isbackups");
				}
				if (!StringUtils.isEmpty(Integer.valueOf(line.isload))) {
					list.add("isload");
				}
				this.dbUtils.update(line, list.toArray(new String[0]));
			}
		}
	}

	/**
	 * Copies every point field, including mid. It returns the point's own id on a successful save,
	 * or -1.
	 */
	public int insertPoint(MyOverlayItem point) throws DbException {
		int res = -1;
		UserOverlayItem p = new UserOverlayItem();
		p.alt = point.alt;
		p.content = point.content;
		p.id = point.id;
		p.lat = point.lat;
		p.lon = point.lon;
		p.markerStyle = point.markerStyle;
		p.mid = point.mid;
		p.photoPath = point.photoPath;
		p.pType = point.pType;
		p.speed = point.speed;
		p.tempType = point.tempType;
		p.time = point.time;
		res = p.id;
		boolean _ok = this.dbUtils.saveBindingId(p);
		if (!_ok) {
			res = -1;
		}
		return res;
	}

	public List<UserTraceMain> getMainAll() throws DbException {
		List<UserTraceMain> lines = this.dbUtils.findAll(UserTraceMain.class);
		return lines;
	}

	/**
	 * No filter is applied; every point row in the file is returned.
	 */
	public List<UserOverlayItem> getPointByMainId() throws DbException {
		List<UserOverlayItem> list = this.dbUtils.findAll(UserOverlayItem.class);
		return list;
	}

	public static File getDbPath(String name) {
		File file = new File(Global.getFileDir("/loading/"), name + ".db");
		return file;
	}

	public void close() {
		if (this.dbUtils != null) {
			this.dbUtils.close();
		}
	}

}
