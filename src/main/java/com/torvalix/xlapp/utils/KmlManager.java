/*
 * Moves GPS traces between the trace database and files. importKML reads a KML file, or a KMZ
 * archive that it first unpacks, and stores one main record plus its points in a single
 * transaction. The static export methods run on their own threads and write a trace as KML, KMZ or
 * GPX under the export folder. All progress and results go through a Handler as what codes: 0 for
 * success, -1 for an error message and 100 for progress text. Import reports through the
 * instance's own main-looper handler, while export reports through the handler the caller passes
 * in.
 */
package com.torvalix.xlapp.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Xml;

import com.baidu.mapapi.model.LatLng;
import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.db.TraceDBHelper;
import com.torvalix.xlapp.db.TraceMain;
import com.torvalix.xlapp.map.FileTools;
import com.torvalix.xlapp.map.MyOverlayItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Import needs an instance, because it keeps per-import state in fields. Export works through the
 * static methods alone.
 */
public class KmlManager {

	private static final String TAG = "KmlManager";

	private Context ctx;

	/**
	 * Counts the points saved during the current import. importKML resets it, and saveImportItem
	 * uses it to send a progress message every 30 points.
	 */
	private int importCount = 0;

	private ProgressDialog pd;

	/**
	 * Set by importKML before parsing starts, so saveImportItem can resolve photo paths relative
	 * to the imported file. For a KMZ this is the folder the archive was unpacked into.
	 */
	private String xmlFilePath;// local importing xml file directory
								// path;

	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		// Bound to the main looper, so importKML can post to it from a worker thread and the
		// dialogs are still built on the UI thread. Code 100 only updates the progress dialog,
		// while 0 and -1 dismiss it and show an alert. pd may be null.
		@Override
		public void handleMessage(Message msg) {
			String message;
			if (msg.what == 0) {
				if (pd != null) {
					pd.dismiss();
				}

				message = msg.obj != null ? msg.obj.toString() : "";
				// Swaps the external storage root for a short display label, so
				// "<root>/torvalix/export/a.kml" is shown as "/SD卡/torvalix/export/a.kml".
				message = message.replace(Environment
						.getExternalStorageDirectory().getPath(), "/SD卡");

				String tips = "保存路径:" + message
						+ "。\n如果线路标记点含有照片，则会自动保存至导出文件夹下，使用时请将照片和导出文件同时复制。";
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				builder.setMessage(tips);
				builder.setTitle("导出成功");
				builder.setPositiveButton("确定",
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});
				AlertDialog ad = builder.create();
				ad.show();
			} else if (msg.what == -1) {
				if (pd != null) {
					pd.dismiss();
				}

				String em = "";
				Object template = msg.obj;
				if (template != null) {
					em = template.toString();
				}
				String tips = "" + em + "";
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				builder.setMessage(tips);
				builder.setTitle("提示信息");
				builder.setPositiveButton("确定",
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});
				AlertDialog ad = builder.create();
				ad.show();
			} else if (msg.what == 100) {
				if (pd != null) {
					pd.setMessage("" + msg.obj);
				}
			}

		}
	};

	public KmlManager(Context ctx, ProgressDialog pd) {
		this.ctx = ctx;
		this.pd = pd;
	}

	// 导入xml
	public boolean importKML(String file) {
		// The extension is taken from the last dot and compared ignoring case, so "route.KMZ"
		// gives ".KMZ" and is still handled as an archive.
		String ext = file.substring(file.lastIndexOf("."));
		String uncompressPath = "";
		if (ext.equalsIgnoreCase(".kmz")) {
			Logger.d("file is kmz begin uncompress");
			mHandler.sendMessage(mHandler.obtainMessage(100, "正在解压KMZ文件...\n"));
			ZipHelper zip = new ZipHelper();
			if (!zip.uncompress(file, false)) {
				Logger.d("kmz解压失败。");
				mHandler.sendMessage(mHandler.obtainMessage(-1, "导入失败，解压KMZ文件发生错误."));
				return false;
			}
			// The extracted files are looked for in the archive path minus its extension, so
			// "/x/route.kmz" is searched in "/x/route".
			uncompressPath = file.substring(0, file.lastIndexOf("."));
			Logger.d("uncompress path" + uncompressPath);
			File root = new File(uncompressPath);
			File kmlFile = new File(uncompressPath, "doc.kml");
			// 如果doc.kml文件不存在，就搜索压缩包下后缀为kml的文件，取第一个
			if (!kmlFile.exists()) {
				Logger.d("kmlFile is not exists. kmlFile=" + kmlFile.getPath());
				File[] flist = root.listFiles();
				// Only the top level of the unpacked folder is searched. The first entry in
				// listing order whose extension is ".kml" is used.
				for (File kmlf : flist) {
					String kmlfPath = kmlf.getPath();
					String extKml = kmlfPath.substring(kmlfPath.lastIndexOf("."));
					if (extKml.equalsIgnoreCase(".kml")) {
						kmlFile = kmlf;
						break;
					}
				}
			}
			if (!kmlFile.exists()) {
				Logger.d("没有找到kml文件.path=" + uncompressPath);
				mHandler.sendMessage(mHandler.obtainMessage(-1, "导入失败，没有找到kmz中的kml文件.\npath="
						+ uncompressPath));
				return false;
			}
			// From here on, file points to the extracted KML, but ext stays ".kmz". That keeps the
			// folder-based naming and the temporary-folder cleanup further down.
			file = kmlFile.getPath();
		}

		mHandler.sendMessage(mHandler.obtainMessage(100, "正在分析KML文件...\n"));
		importCount = 0;
		boolean result = true;
		String lstarTime = "";
		String lendTime = "";
		String llen = "0";
		XmlPullParser parser = Xml.newPullParser();
		TraceDBHelper db = new TraceDBHelper(ctx);
		// The main record and all points are written in one transaction. If any exception reaches
		// the catch, endTransaction runs without setTransactionSuccessful and nothing is
		// committed.
		db.beginTransaction();
		try {
			String lname = "";
			File xmlFile = new File(file);
			xmlFilePath = xmlFile.getParent();
			// For a KMZ the trace is named after the unpack folder, e.g. "route". For a KML the
			// name is the lowercased file name with ".kml" removed, so "Trip.KML" becomes "trip".
			if (ext.equalsIgnoreCase(".kmz")) {
				File path = new File(xmlFilePath);
				lname = path.getName();
			} else {
				lname = xmlFile.getName().toLowerCase();
				lname = lname.replace(".kml", "");
			}
			// The main row is inserted first, with empty times and length "0", to obtain the id
			// that every point row needs. The values parsed later are written by updateMain once
			// parsing ends.
			int mid = db.insertMain(lname, lstarTime, lendTime, llen);
			FileInputStream inStream = new FileInputStream(xmlFile);
			parser.setInput(inStream, "UTF-8");

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					// Document-level name text only fills lname when the file name gave an empty
					// one. Placemark names never reach this branch, because parseChannel consumes
					// them.
					if (name.equalsIgnoreCase("name")) {
						String stn = parser.nextText();
						if (lname.equals("")) {
							lname = stn;
						}
					} else if (name.equalsIgnoreCase("description")) {
						String sdesc = parser.nextText();
						try {
							// Expects the layout that exportKMLx writes: three comma-separated
							// "label：value" fields with a full-width colon, the third ending at
							// "。". "开始时间：A,结束时间：B,线路长度：12。…" yields A, B and "12". Any other
							// layout is logged and the defaults are kept.
							String[] fields = sdesc.split(",");
							lstarTime = fields[0].split("：")[1];
							lendTime = fields[1].split("：")[1];
							llen = fields[2].split("。")[0].split("：")[1];
						} catch (Exception ex) {
							Logger.e("解析线路信息错误，非工具箱导出kml.", ex);
						}
					} else if (name.equalsIgnoreCase("Placemark")) {
						// parseChannel consumes everything up to the matching Placemark end tag,
						// so the next() call below continues after that placemark.
						parseChannel(parser, db, mid);
					}
					break;
				}
				eventType = parser.next();
			}
			inStream.close();
			Logger.d("解析kml结束.......................................");
			db.updateMain(mid, lstarTime, lendTime, null, llen, 0, "");
			db.setTransactionSuccessful();
			// The temporary folder is removed only after a successful parse. When an exception
			// occurs, it stays on disk.
			if (ext.equalsIgnoreCase(".kmz")) {
				mHandler.sendMessage(mHandler.obtainMessage(100, "KMZ导入成功，正在清理临时文件...\n"));
				FileTools.deleteDir(new File(uncompressPath));
			}
		} catch (Exception e) {
			Logger.e("importKML error.", e);
			result = false;
		} finally {
			db.endTransaction();
			db.close();
		}
		return result;
	}

	/**
	 * Precondition: the parser is positioned on a Placemark start tag. The method gathers name,
	 * description, coordinates and markerStyle into one item, and at the Placemark end tag hands
	 * everything to parsePoints. Its return value is not used by importKML.
	 */
	private int parseChannel(XmlPullParser parser, TraceDBHelper db, int mid)
			throws XmlPullParserException, IOException {
		MyOverlayItem point = new MyOverlayItem();
		int eventType = parser.getEventType();
		String tagName = parser.getName();
		if (eventType != XmlPullParser.START_TAG
				|| !tagName.equalsIgnoreCase("Placemark")) {
			throw new RuntimeException(
					"not start with 'start tag', is this a start of a channel?");
		}

		String coords = null;
		// nextTag skips whitespace and throws if anything other than a start or end tag follows
		// <Placemark>.
		eventType = parser.nextTag();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String tag = parser.getName();
				if (tag.equalsIgnoreCase("name")) {
					String content = parser.nextText();
					Logger.d(tag+": ["+content+"]");
					point.content = content;
					// Only these two exact labels mark start and end points. Every other name
					// gives type "p", and the name text is always kept as the content.
					if (content.equals("线路起点")) {
						point.pType = "start";
					} else if (content.equals("线路终点")) {
						point.pType = "end";
					} else {
						point.pType = "p";
					}
				} else if (tag.equalsIgnoreCase("description")) {
					String content = parser.nextText();
					// Matches the export form `<img src="a.jpg" width="250"/>T`. Splitting on ">"
					// gives `<img src="a.jpg" width="250"/` and "T", and the two replaces strip
					// the wrapper. The result is photoPath "a.jpg" and time "T".
					if (content.indexOf("<img") != -1) {
						try {
							String[] imgs = content.split(">");
							String img = imgs[0];
							img = img.replace("<img src=\"", "");
							img = img.replace("\" width=\"250\"/", "");
							point.photoPath = img;
							point.time = imgs[1];
						} catch (Exception ex) {
							Logger.e("", ex);
						}
					} else {
						// Text without an image counts as a time only if it matches the pattern.
						// Otherwise time stays unset and saveImportItem stores "".
						if (StringTools
								.isDateStr("yyyy-MM-dd HH:mm:ss", content)) {
							point.time = content;
						}
					}
				} else if (tag.equalsIgnoreCase("coordinates")) {// 坐标行
					coords = parser.nextText();
				} else if (tag.equalsIgnoreCase("markerStyle")) {
					String content = parser.nextText();
					try {
						// A non-numeric style value falls back to 0 instead of failing the import.
						int ms = Integer.parseInt(content);
						point.markerStyle = ms;
					} catch (Exception ex) {
						point.markerStyle = 0;
					}
				}
				break;
			case XmlPullParser.END_TAG:
				String name = parser.getName();
				if (name.equalsIgnoreCase("Placemark")) {
					// The coordinates may come from a Point or a LineString; parsePoints tells
					// them apart by how many tuples there are.
					parsePoints(coords, db, mid, point);
					return parser.getEventType();
				}
				break;
			}
			eventType = parser.next();
		}
		// Reached only if the document ends before this Placemark is closed.
		return parser.getEventType();
	}

	// 轨迹点：116.40853739448928,39.92501065369208,52.036 116.40853739448928,
	// 39.92501065369208,52.036
	private void parsePoints(String content, TraceDBHelper db, int mid,
			MyOverlayItem point) {
		// A placemark without coordinates is dropped entirely, including its name and photo.
		if (content == null || content.equals(""))
			return;
		String s = content.trim();
		// Line breaks become spaces, so tuples split on single spaces. Runs of spaces produce
		// empty tokens, which the loop skips.
		s = s.replace("\r\n", " ");
		s = s.replace("\n", " ");
		// One item is reused for every tuple of a line, and its type, content and coordinates are
		// overwritten before each save.
		MyOverlayItem tpoint = new MyOverlayItem();
		String[] pts = s.split(" ");
		// More than one token means a path. For "1,2,3 4,5,6 7,8,9" the types are line_s, line and
		// line_e. Path points never carry the placemark's name, photo or time.
		if (pts.length > 1) {// line,save format,many points in same item
			int index = 0;
			final int last = pts.length - 1;
			for (String s1 : pts) {
				if (s1.equals(""))
					continue;
				if (index == 0) {
					tpoint.pType = "line_s";
				} else if (index == last) {
					tpoint.pType = "line_e";
				} else {
					tpoint.pType = "line";
				}
				tpoint.content = "line";
				tpoint = setPoint(tpoint, s1);
				saveImportItem(tpoint, db, mid);
				index++;
			}
		} else if (pts.length == 1) {
			// A single tuple is stored on the placemark's own item, so its name, photo, time and
			// style are saved with it.
			tpoint = setPoint(point, pts[0]);
			saveImportItem(tpoint, db, mid);
		}
	}

	private MyOverlayItem setPoint(MyOverlayItem tpoint, String s) {
		// Tuples are lon,lat with an optional altitude that defaults to "0". If parsing fails, the
		// fields not yet assigned keep whatever the item held before.
		String[] gps = s.trim().split(",");// lon,lat,alt 经度 纬度 海拔
		try {
			String lon = gps[0];
			String lat = gps[1];
			String alt = gps.length > 2 ? gps[2] : "0";
			tpoint.lon = Double.parseDouble(lon.trim());
			tpoint.lat = Double.parseDouble(lat.trim());
			tpoint.alt = Double.parseDouble(alt.trim());
		} catch (Exception ex) {
			Logger.w("解析添加线路点错误。s=" + s, ex);
		}
		return tpoint;
	}

	private void saveImportItem(MyOverlayItem item, TraceDBHelper db, int mid) {
		importCount++;
		if (item.time == null) {
			item.time = "";
		}
		db.insertPointNoId(mid, item);
		if (item.photoPath != null && !item.photoPath.equals("")) {
			// The photo path is relative to the imported file's folder. It is copied into the
			// trace folder under the same relative name.
			String nimgf = xmlFilePath + "/" + item.photoPath;
			String traceDir = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/torvalix/trace";
			String tarPath = traceDir + "/" + item.photoPath;
			File ftar = new File(tarPath);
			File fimgf = new File(nimgf);
			// Source and target must each resolve, canonically, inside their base folder, so a
			// path such as "../x.jpg" is logged and not copied.
			if (!isInsideDir(new File(String.valueOf(xmlFilePath)), fimgf)
					|| !isInsideDir(new File(traceDir), ftar)) {
				Logger.w("照片路径无效，跳过复制。photoPath=" + item.photoPath);
			} else if (fimgf.exists() && !ftar.exists()) {
				Logger.d("开始复制文件。src=" + nimgf + ", tar=" + tarPath);
				StringTools.copy(nimgf, tarPath);
			}
		}
		if (importCount % 30 == 0) {
			mHandler.sendMessage(mHandler.obtainMessage(100, "正在导入,请耐心等待...\n"
					+ importCount));
		}
	}

	/**
	 * Compares canonical paths. Adding a trailing separator keeps "/a/bc" from counting as inside
	 * "/a/b". The base folder itself is not inside, and an IOException gives false.
	 */
	private static boolean isInsideDir(File base, File f) {
		try {
			String b = base.getCanonicalPath();
			String p = f.getCanonicalPath();
			String prefix = b.endsWith(File.separator) ? b : b + File.separator;
			return p.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Writes the trace as <memo>.kml in export/<memo> and returns the file path, or null after
	 * sending a -1 message. Rows are streamed in order. Markers become Point placemarks, and each
	 * consecutive run of line rows is buffered and written as one LineString.
	 */
	private static String exportKMLx(int id, Context ctx, Handler mHandler) {
		Cursor cur = null;
		String res = null;
		TraceDBHelper db = null;
		try {
			db = new TraceDBHelper(ctx);
			TraceMain tm = db.getMainById(id);
			String tempName = tm.memo + ".kml";
			String dirPath = Environment.getExternalStorageDirectory()
					.getPath() + "/torvalix/export/" + tm.memo;
			String sourcePath = Environment.getExternalStorageDirectory()
					.getPath() + "/torvalix/trace";
			File fdp = new File(dirPath);
			if (!fdp.exists()) {
				fdp.mkdirs();
			}

			FileOutputStream fos = new FileOutputStream(dirPath + "/"
					+ tempName);
			String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";
			content += "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\" xmlns:kml=\"http://www.opengis.net/kml/2.2\" xmlns:atom=\"http://www.w3.org/2005/Atom\">\r\n";
			content += "<Document>\r\n";
			content += "<name>" + tm.memo + "</name>\r\n";
			content += "<open>1</open>\r\n";
			content += "<description>线路开始时间：" + tm.beginTime + ",结束时间："
					+ tm.endTime + ",线路长度：" + tm.mi
					+ "。由GPS工具箱导出。</description>\r\n";

			content += "<Style id=\"yellowLineGreenPoly\" >\r\n";
			content += "	<LineStyle>\r\n";
			content += "	<color>7f00ffff</color>\r\n";
			content += "	<width>4</width>\r\n";
			content += "	</LineStyle>\r\n";
			content += "	<PolyStyle>\r\n";
			content += "	<color>7f00ff00</color>\r\n";
			content += "	</PolyStyle>\r\n";
			content += "	</Style>\r\n";

			content += "<Folder>\r\n";
			content += "<name>线路标记点</name>\r\n";
			fos.write(content.getBytes());

			content = "";
			cur = db.getPointCurByMainId(id);
			String linePoints = "";
			int count = 0;
			String preLatlon = "";
			// Columns are read by position: id, mid, time, lat, lon, alt, content, pType,
			// photoPath, markerStyle.
			while (cur.moveToNext()) {
				count++;
				double lat = Double.parseDouble(cur.getString(3));
				double lon = Double.parseDouble(cur.getString(4));
				MyOverlayItem item = new MyOverlayItem(new LatLng(lat, lon), "");
				item.id = cur.getInt(0);
				item.mid = cur.getInt(1);
				item.time = cur.getString(2);
				item.lat = lat;
				item.lon = lon;
				item.alt = Double.parseDouble(cur.getString(5));
				item.content = cur.getString(6);
				item.pType = cur.getString(7);
				item.photoPath = cur.getString(8);
				item.markerStyle = cur.getInt(9);

				Logger.d(item.alt + ",content=" + item.content + ",id="
						+ item.id + "," + item.lat + "," + item.lon + ",mid="
						+ item.mid + "," + item.photoPath + ",pType="
						+ item.pType + "," + item.time);

				// KML orders coordinates lon,lat,alt. The same string is compared against the
				// previous row to detect repeated positions.
				String latlon = item.lon + "," + item.lat + "," + item.alt;
				if (item.pType.startsWith("line")) {
					// When a run starts right after a marker P, P is put in front, so for P, L1,
					// L2 the path is drawn P→L1→L2.
					if (!preLatlon.equals(latlon)) {// 如果这两个点不相等，就把第一个点(起点)写入文件
						if (linePoints.equals("")) {// 线段开头
							linePoints = "		" + preLatlon + "\r\n" + linePoints;
						} 
					}
					linePoints += "		" + latlon + "\r\n";
				} else {
					// A marker ends the buffered run. Its position is appended unless it equals
					// the last point, and the run is written before the marker's own placemark.
					if (!linePoints.equals("")) {
						if (!preLatlon.equals(latlon)) {//如果两点不相等，就把第二个点(结束点)写入文件
							linePoints += "		" + latlon + "\r\n";
						} 
						wirteKmlLine(linePoints, fos);
						linePoints = "";
					}
					String desc = "" + item.time;
					if (item.photoPath != null && !item.photoPath.equals("")) {// 如果有照片，就先处理照片.
						// Only the file name goes into the description, which is the form
						// parseChannel strips on import. The photo is copied next to the KML.
						String fn = item.photoPath
								.substring(item.photoPath.lastIndexOf("/") + 1);
						Logger.d("截取的文件名 fn=" + fn);
						desc = "<img src=\"" + fn + "\" width=\"250\"/>" + desc;
						// The photo is taken from the trace folder when present there. Otherwise
						// photoPath is used as it stands.
						File fsrc = new File(sourcePath, item.photoPath);
						String source = "";
						if (fsrc.exists()) {
							source = fsrc.getPath();
						} else {
							source = item.photoPath;
						}
						StringTools.copy(source, dirPath + "/" + fn);
					}

					content += "	<Placemark>\r\n";
					content += "		<name>" + item.content + "</name>\r\n";
					content += "		<description><![CDATA["
							+ desc + "]]></description>\r\n";
					content += "		<Point>\r\n";
					content += "		<coordinates>" + latlon
							+ "</coordinates>\r\n";
					content += "		</Point>\r\n";
					content += "		<markerStyle>" + item.markerStyle
							+ "</markerStyle>\r\n";
					content += "	</Placemark>\r\n";
					fos.write(content.getBytes());
					content = "";
				}
				// Progress is sent every 15 rows, markers and line points alike.
				if (count % 15 == 0) {// 每15个步进更新一次.
					mHandler.sendMessage(mHandler.obtainMessage(100,
							"正在导出线路KML,请稍候...\n" + count));
				}
				// Updated for every row, so the next row compares against the row just before it,
				// whatever its type.
				preLatlon = latlon;
			}
			
			// A run still buffered at the end of the cursor is written before the Folder is
			// closed.
			if(linePoints!=null && !linePoints.equals("")){// 写每一个路线的尾端点.
				wirteKmlLine(linePoints, fos);
			}

			content += "</Folder>\r\n";
			content += "</Document>\r\n";
			fos.write((content + "</kml>").getBytes());
			fos.close();
			res = dirPath + "/" + tempName;
		} catch (Exception ex) {
			mHandler.sendMessage(mHandler.obtainMessage(-1, "导出线路kml错误。\n"
					+ ex.getMessage() + "\n" + ex.toString()));
			Logger.e("导出kml异常.", ex);
		} finally {
			if (cur != null)
				cur.close();
			if (db != null)
				db.close();
		}
		return res;
	}
	
	/**
	 * Wraps the buffered coordinate lines in a LineString placemark, using the style declared in
	 * the document header.
	 */
	private static void wirteKmlLine(String lines, FileOutputStream fos) throws Exception{
		String content = "	<Placemark>\r\n";
		content += "		<name>线路追踪路径</name>\r\n";
		content += "		<visibility>1</visibility>\r\n";
		content += "		<description>GPS工具箱导出数据</description>\r\n";
		content += "		<styleUrl>#yellowLineGreenPoly</styleUrl>\r\n";
		content += "		<LineString>\r\n";
		content += "		<tessellate>1</tessellate>\r\n";
		content += "		<coordinates>\r\n";
		content += lines;
		content += "		</coordinates>\r\n";
		content += "		</LineString>\r\n";
		fos.write((content + "	</Placemark>\r\n").getBytes());
	}
	
	/**
	 * Runs the export on a new thread. On success it sends code 0 with the tips text, plus the
	 * export folder under "path" in the message data. On failure exportKMLx has already sent -1
	 * and nothing more is sent.
	 */
	public static void exportKML(final int id, final Context ctx,
			final Handler mHandler) {
		new Thread() {
			@Override
			public void run() {
				String res = exportKMLx(id, ctx, mHandler);
				if (res != null) {
					res = res.replace(Environment.getExternalStorageDirectory()
							.getPath(), "/SD卡");
					String tips = "保存路径:" + res
							+ "。\n如果线路标记点含有照片，则会自动保存至导出文件夹下，使用时请将照片和导出文件同时复制。";
					Message msg = mHandler.obtainMessage(0, "" + tips);
					File f = new File(res);
					msg.getData().putString("path", f.getParent());
					mHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 * Exports the KML first, then renames it to doc.kml, the name importKML looks for first, and
	 * packs the export folder. On success it sends code 0 with "path" set to folder + ".kmz".
	 */
	public static void exportKMZ(final int id, final Context ctx,
			final Handler mHandler) {
		new Thread() {
			@Override
			public void run() {
				String res = exportKMLx(id, ctx, mHandler);
				if (res != null) {
					mHandler.sendMessage(mHandler.obtainMessage(100,
							"正在压缩为KMZ,请稍候...\n"));
					File kmlFile = new File(res);
					String zipFilePath = kmlFile.getParent();
					File newFile = new File(zipFilePath, "doc.kml");
					kmlFile.renameTo(newFile);
					ZipHelper zip = new ZipHelper();
					if (zip.compress(zipFilePath, ".kmz", false)) {
						String sdfile = zipFilePath.replace(Environment
								.getExternalStorageDirectory().getPath(),
								"/SD卡");
						String tips = "保存路径:" + sdfile
								+ ".kmz。\nKML文件和相关照片都已包含在KMZ中。";
						Message msg = mHandler.obtainMessage(0, "" + tips);
						msg.getData().putString("path", zipFilePath + ".kmz");
						mHandler.sendMessage(msg);
					} else {
						mHandler.sendMessage(mHandler.obtainMessage(-1,
								"抱歉，导出线路kmz失败。打包出错。"));
					}
				}
			}
		}.start();
	}

	/**
	 * Loads the main record and all points into memory and closes the database before writing.
	 * Each marker becomes a wpt, and all line points form one trkseg in their stored order. On
	 * success, obj is the file path itself, with no "path" data, and any error is sent as -1.
	 */
	public static void exportGPX(final int id, final Context ctx,
			final Handler mHandler) {
		new Thread() {
			@Override
			public void run() {
				try {
					TraceDBHelper db = new TraceDBHelper(ctx);
					TraceMain tm = db.getMainById(id);
					List<MyOverlayItem> list = db.getPointByMainId(id);
					db.close();
					Logger.d("tm.memo=" + tm.memo + ",tm.beginTime="
							+ tm.beginTime + ",tm.endTime=" + tm.endTime
							+ ",tm.mi=" + tm.mi);
					ArrayList<MyOverlayItem> linePoints = new ArrayList<MyOverlayItem>();

					String tempName = tm.memo + ".gpx";
					String dirPath = Environment.getExternalStorageDirectory()
							.getPath() + "/torvalix/export/" + tm.memo;
					File fdp = new File(dirPath);
					fdp.mkdirs();
					FileOutputStream fos = new FileOutputStream(dirPath + "/"
							+ tempName);

					String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";
					content += "<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:xml=\"http://www.w3.org/XML/1998/namespace\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" creator=\"GPS工具箱 - http://www.maker.example\">\r\n";
					content += "<metadata>\r\n";
					content += "<name>" + tm.memo + "</name>\r\n";
					content += "<time>" + tm.beginTime + "</time>\r\n";
					content += "<desc>线路开始时间：" + tm.beginTime + ",结束时间："
							+ tm.endTime + ",线路长度：" + tm.mi
							+ "。由GPS工具箱导出。</desc>\r\n";
					content += "</metadata>\r\n";

					// Markers are written as they come, while line points are collected so the
					// single track can follow all waypoints.
					for (MyOverlayItem item : list) {
						Logger.d(item.alt + ",content=" + item.content + ",id="
								+ item.id + "," + item.lat + "," + item.lon
								+ ",mid=" + item.mid + "," + item.photoPath
								+ ",pType=" + item.pType + "," + item.time);
						if (item.pType.startsWith("line")) {
							linePoints.add(item);
						} else {
							String link = "";
							String img = "";
							if (item.photoPath != null
									&& !item.photoPath.equals("")) {
								String fn = item.photoPath
										.substring(item.photoPath
												.lastIndexOf("/") + 1);
								Logger.d("截取的文件名 fn=" + fn);
								link = "		<link href=\"" + fn
										+ "\"></link>\r\n";
								// The photo is referenced twice, as an img in desc and as a link
								// href. It is copied from photoPath as stored, without looking in
								// the trace folder first.
								img = "<img src=\"" + fn + "\" width=\"250\"/>";
								String target = dirPath + "/" + fn;
								StringTools.copy(item.photoPath, target);
							}
							content += "	<wpt lat=\"" + item.lat + "\" lon=\""
									+ item.lon + "\">\r\n";
							content += "		<ele>" + item.alt + "</ele>\r\n";
							content += "		<name>" + item.content
									+ "</name>\r\n";
							content += "		<desc><![CDATA[" + img
									+ "]]></desc>\r\n";
							content += "		<time>" + item.time
									+ "</time>\r\n";
							content += link;
							content += "		<sym>Crossing</sym>\r\n";
							content += "		<type><![CDATA[Crossing]]></type>\r\n";
							content += "	</wpt>\r\n";
							Logger.d("item.content=" + item.content);
						}
					}
					content += "<trk>\r\n";
					content += "	<name>线路追踪路径</name>\r\n";
					content += "	<desc>GPS工具箱导出数据</desc>\r\n";
					content += "	<trkseg>\r\n";
					for (MyOverlayItem item : linePoints) {
						content += "		<trkpt lat=\"" + item.lat
								+ "\" lon=\"" + item.lon + "\">\r\n";
						content += "		<ele>" + item.alt + "</ele>\r\n";
						content += "		<name></name>\r\n";
						content += "		<time>" + item.time + "</time>\r\n";
						content += "		</trkpt>\r\n\r\n";
					}

					content += "	</trkseg>\r\n";
					content += "</trk>\r\n";
					fos.write((content + "</gpx>").getBytes());
					fos.close();
					mHandler.sendMessage(mHandler.obtainMessage(0, ""
							+ dirPath + "/" + tempName));
				} catch (Exception ex) {
					mHandler.sendMessage(mHandler.obtainMessage(-1, "导出线路GPX错误。\n"
							+ ex.getMessage() + "\n" + ex.toString()));
				}
			}
		}.start();
	}
}
