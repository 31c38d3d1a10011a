/*
 * Shows the details of one recorded trace: it fills a TraceMain from the intent extras, puts a map
 * fragment into a one-page ViewPager, and once the map reports it has loaded, runs ReadData to
 * work out distance, duration, average speed, altitude change and point count. The "type" extra
 * selects the behaviour: type 1 reads the trace from the local TraceDBHelper and allows the load
 * toggle, edit, share and export; other types allow download instead, and type 2 also refuses
 * upload. The progress dialog pd is shared by every flow and is updated or dismissed through
 * mHandler message codes 0, -1, 100 and -2. mHandlerShare turns a finished zip into a share
 * chooser and forwards any other code to mHandler.
 */
package com.torvalix.xlapp.map;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.ActivityManager;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.db.TraceDBHelper;
import com.torvalix.xlapp.db.TraceMain;
import com.torvalix.xlapp.map.IMapActivity.MapType;
import com.torvalix.xlapp.map.baidu.MapBaiduFragment;
import com.torvalix.xlapp.map.fragments.MainFragmentAdapter;
import com.torvalix.xlapp.map.openmap.OpenMapFragment;
import com.torvalix.xlapp.net.requrest.DownloadProgressListener;
import com.torvalix.xlapp.net.requrest.Downloader;
import com.torvalix.xlapp.net.requrest.NetEngine;
import com.torvalix.xlapp.net.result.BaseResult;
import com.torvalix.xlapp.user.db.DbManager;
import com.torvalix.xlapp.utils.ConfigUtils;
import com.torvalix.xlapp.utils.DensityUtil;
import com.torvalix.xlapp.utils.SpUtils;
import com.torvalix.xlapp.utils.StringTools;
import com.torvalix.xlapp.utils.StringUtils;
import com.torvalix.xlapp.utils.TimeUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Date;
import java.util.List;

public class TraceInfoActivity extends FragmentActivity implements MapActivityInterface {
	private final static String TAG = "TraceInfoActivity";
	/**
	 * Static and shared by every instance; the lifecycle methods below report each create, resume,
	 * pause and destroy to it.
	 */
	private static ActivityManager sManager = ActivityManager.getInstance();
	private ImageView imgView;
	private TextView tvName;
	private TextView tvTime;
	private TextView tvLen;
	private TextView tvSpeed;
	private TextView tvBeginTime;
	private TextView tvEndTime;
	private TextView tvDesc;
	private CheckBox chkLoad;
	/**
	 * Built from the intent extras in onCreate; for type 1, ReadData replaces it with the database
	 * row.
	 */
	private TraceMain traceMain 					= null;
	private List<MyOverlayItem> list;
	private List<MyOverlayItem> siteList;
	/**
	 * One dialog serves the share, export, upload and download flows, so any handler branch that
	 * dismisses it closes whichever dialog was opened last.
	 */
	private ProgressDialog pd;
	/**
	 * Copied from the "type" intent extra; defaults to 0 when the extra is absent.
	 */
	private int type 								= 0;
	private MainFragmentAdapter mAdapter;
	private ViewPager mPager;
	private MapType mMapType;
	private IMapActivity fragment;
	/**
	 * Reads the stored map name, defaulting to GoogleSatellite; MapType.valueOf throws if the
	 * stored name is not a constant of that enum. The two Baidu types get MapBaiduFragment and
	 * every other type gets OpenMapFragment.
	 */
	public void initMap(LatLng point, boolean isLast) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String mapName = settings.getString("P_MAP_TYPE",MapType.GoogleSatellite.name());
		mMapType = MapType.valueOf(mapName);
		if(mMapType == MapType.Baidu||mMapType == MapType.BaiduSatellite){
			fragment = new MapBaiduFragment(mMapType);
		}else{
			fragment = OpenMapFragment.newInstance(mMapType);
		}
		fragment.initMap(false, fragment.getLocalLatLng(point), 0);
		mAdapter = new MainFragmentAdapter(getSupportFragmentManager());
		mAdapter.addFragment((Fragment) fragment,getString(R.string.trace_info_activity_2));
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		fragment.setScrollEnable(false);
		fragment.setOnClickMap(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickViewMap(v);
			}
		});

		// ReadData starts only after the map has loaded, so the line can be drawn on it; a missing
		// or zero "id" extra skips loading altogether.
		fragment.setOnMapLoaded(new OnClickInterface() {
			@Override
			public void onClick(MyOverlayItem myOverlayItem, int p) {

				if (getIntent() != null && getIntent().getIntExtra("id", 0) != 0) {
					new ReadData().execute(new Integer[] { traceMain.id });
				}

				TraceInfoActivity.this.fragment.setButtonVisible(View.GONE, View.VISIBLE);
			}

		});
	}
	/**
	 * Loads a downscaled image from the given file, or from a file with the same name under the
	 * external trace folder if the given path does not exist.
	 */
	private class ShowImage extends AsyncTask<File, Void, Bitmap>{
		File imgFile;
		@Override
		protected Bitmap doInBackground(File... params) {
			imgFile = params[0];
			if(!imgFile.exists()){
				String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/torvalix/trace";
				imgFile = new File(path, imgFile.getName());
			}
			if(!imgFile.exists()){
				return null;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The decoder rounds inSampleSize down to a power of two, so 15 acts as 8 and each
			// side shrinks about eightfold.
			options.inSampleSize = 15;
			Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if(result != null){
				ImageView iv = new ImageView(TraceInfoActivity.this);
				iv.setImageBitmap(result);
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DensityUtil.dip2px(90), DensityUtil.dip2px(70));
				int margin = DensityUtil.dip2px(2);
				params.setMargins(margin, margin, margin, margin);
				iv.setLayoutParams(params);
				iv.setTag(imgFile.getPath());
				iv.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						String path = v.getTag().toString();
						Uri uri = Uri.fromFile(new File(path));
						Intent it = new Intent(Intent.ACTION_VIEW);
						it.setDataAndType(uri, "image/*");
						startActivity(it);
					}
				});
			}
		}

	}
	/**
	 * The dash strings are placeholders that stay on screen for any value whose parsing fails
	 * below.
	 */
	private class ReadData extends AsyncTask<Integer, Void, Boolean> {
		String smi = "-- --";
		String time = "-- -- --";
		String avgSpeed = "-- -- --";
		String sAlt = "-- -- --";
		String count = "-- -- --";

		@Override
		protected Boolean doInBackground(Integer... params) {
			int mainId = params[0];
			// Only type 1 reads the database; for other types list stays null, so altitude and
			// point count keep their placeholders and no line is drawn.
			if (type == 1) {
				TraceDBHelper db = new TraceDBHelper(TraceInfoActivity.this);
				traceMain = db.getMainById(mainId);
				list = db.getPointByMainId(mainId);
				siteList = db.getPointByType(mainId, "p");
				db.close();
			}
			double dmi = 0;
			try {
				// mi holds metres; for example "12345" becomes 12.35 km. A null or non-numeric
				// value leaves dmi at 0 and smi as the placeholder.
				dmi = Double.parseDouble(traceMain.mi.trim());
				smi = (StringTools.nround(dmi / 1000, 2)) + " " + "km";
			} catch (Exception e) {
			}
			try {
				// A null time throws here and is caught below, leaving time and speed as
				// placeholders.
				if (!traceMain.beginTime.equals("") && !traceMain.endTime.equals("")) {
					Date bt = StringTools.sdf_full.parse(traceMain.beginTime);
					Date et = StringTools.sdf_full.parse(traceMain.endTime);
					long ONE_DAY = 60 * 60 * 24;

					// Seconds between start and end. For 3725 s: day 0, hour 1, minute 2, second
					// 5, giving " 1: 2′ 5″ ". Day and hour are left out when zero, but minutes and
					// seconds always appear.
					long between = (et.getTime() - bt.getTime()) / 1000;// 除以1000是为了转换成秒

					long day = between / ONE_DAY;
					long hour = between % ONE_DAY / 3600;
					long minute = between % 3600 / 60;
					long second = between % 60;

					String sday = "";
					String shour = "";
					if (day != 0) {
						sday = (day + "d ");
					}
					if (hour != 0) {
						shour = hour + ": ";
					}
					String sminu = minute + "′ ";
					String ssec = second + "″ ";

					time = (" " + sday + shour + sminu + ssec);
					// Speed = km / hours; 12345 m over 3725 s gives 12.345 / 1.0347 ≈ 11.93 km/h.
					// With zero elapsed seconds the double division yields Infinity rather than
					// throwing.
					if (dmi != 0) {
						double hh = between / 60.0 / 60;
						double dspeed = dmi / 1000 / hh;
						avgSpeed = StringTools.nround(dspeed, 2) + " km/h";
					}
				}
			} catch (Exception e) {
				Logger.d("开始结束日期格式错误.");
			}
			// Needs at least two points. Altitudes are truncated to int: 100.7 and 350.2 give
			// "100m -- 350m / 249m".
			if (list != null && list.size() > 1) {
				MyOverlayItem item = list.get(0);
				MyOverlayItem item2 = list.get(list.size() - 1);
				sAlt = (int) item.alt + "m" + " -- " + (int) item2.alt + "m / "+ (int)(item2.alt - item.alt)+"m";
				count = list.size() + "个";
			}
			// The result is always null; onPostExecute does not use it.
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			tvName.setText(traceMain.memo);
			tvTime.setText(time);
			tvSpeed.setText(avgSpeed);
			tvLen.setText(smi);
			tvBeginTime.setText(traceMain.beginTime);
			tvEndTime.setText(traceMain.endTime);
			tvDesc.setText(traceMain.desc);
			imgView.setImageResource(LineTypeAdapter.getDrawableResId(traceMain.lineType));
			chkLoad.setChecked(traceMain.isload == 1);
			((TextView) findViewById(R.id.tvAlt)).setText(sAlt);
			((TextView) findViewById(R.id.tvCount)).setText(count);
			
			// list holds points only for type 1, matching doInBackground.
			if (type==1) {
				fragment.setLinePoints(list,  traceMain.id,  true,true);
			}
			
			View progressView = findViewById(R.id.progressBarInfo);
			Logger.d("progressView="+progressView);
			if(progressView!=null){
				progressView.setVisibility(View.GONE);
			}
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must come before setContentView, or Android throws once content has
		// been added.
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.trace_info_activity);
		imgView = (ImageView) findViewById(R.id.imgView);
		tvName = (TextView) findViewById(R.id.tvName);
		tvTime = (TextView) findViewById(R.id.tvTime);
		tvLen = (TextView) findViewById(R.id.tvLen);
		tvSpeed = (TextView) findViewById(R.id.tvSpeed);
		tvBeginTime = (TextView) findViewById(R.id.tvBeginTime);
		tvEndTime = (TextView) findViewById(R.id.tvEndTime);
		tvDesc = (TextView) findViewById(R.id.tvDesc);
		chkLoad = (CheckBox) findViewById(R.id.chkLoad);
		Intent intent = getIntent();
		type = intent.getIntExtra("type", 0);
		traceMain = new TraceMain();
		traceMain.id = intent.getIntExtra("id", 0);
		traceMain.beginTime = intent.getStringExtra("beginTime");
		traceMain.endTime = intent.getStringExtra("endTime");
		traceMain.memo = intent.getStringExtra("memo");
		traceMain.mi = intent.getStringExtra("mi");
		traceMain.lineType = intent.getIntExtra("lineType", 0);
		
		traceMain.desc = intent.getStringExtra("desc");
		traceMain.isload = intent.getIntExtra("isload", 0);
		traceMain.area = intent.getStringExtra("area");
		traceMain.file_path = intent.getStringExtra("filepath");

		// Only local traces (type 1) save the checkbox state to the database; for other types the
		// checkbox changes nothing.
		if (type == 1) {
			chkLoad.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					TraceDBHelper db = null;
					try {
						 db = new TraceDBHelper(TraceInfoActivity.this);
						 db.setTraceMainLoad(traceMain.id,(chkLoad.isChecked() ? 1 : 0));
						 db.close();
					} catch (Exception e) {
						Logger.e("", e);
					}
				}

			});
		}
				
		// Called after traceMain is set, because the map-loaded callback reads traceMain.id.
		initMap(null, false);
		sManager.onCreate(this);
	}
	/**
	 * The zip is named id plus memo. If it already exists, message 0 with its path goes straight
	 * to mHandlerShare. Otherwise the export runs and reports to mHandlerShare, which opens the
	 * chooser when it finishes.
	 */
	public void onClickShare(View v) {
		if (type == 1) {
			File file = new File(ConfigUtils.traceDbDir + "/" + traceMain.id + traceMain.memo+".zip");
			
			if (file.exists()) {
				Toast.makeText(getBaseContext(), R.string.trace_info_activity_3,
						Toast.LENGTH_SHORT).show();
				Message msg = mHandlerShare.obtainMessage(0, "");
				msg.getData().putString("path", file.getPath());
				mHandlerShare.sendMessage(msg);
			} else {
				pd = ProgressDialog.show(this, "Please wait...", getString(R.string.trace_info_activity_4),	true);
				DbManager.exportZip(traceMain.id,this, mHandlerShare);
			}
		} else {
			Toast.makeText(getApplicationContext(), R.string.trace_info_activity_5, Toast.LENGTH_SHORT).show();
		}

	}

	public void onClickClose(View v) {
		finish();
	}
	
	/**
	 * Request code 103; onActivityResult does not check the request code and reloads on any
	 * RESULT_OK.
	 */
	public void onClickEdit(View v) {
		if (type == 1) {
			Intent intent = new Intent();
			intent.putExtra("id", traceMain.id);
			intent.setClass(this, TraceEditActivity.class);
			startActivityForResult(intent, 103);
		} else {
			Toast.makeText(getApplicationContext(), R.string.trace_info_activity_6, Toast.LENGTH_SHORT).show();
		}

	}

	public void onClickViewMap(View v) {
	}

	/**
	 * Upload is refused for type 2 and for users flagged IS_YOUKE; an empty memo does nothing,
	 * with no message.
	 */
	public void onClickUp(View v) {
		if (type == 2) {
			Toast.makeText(getApplicationContext(), R.string.trace_info_activity_7, Toast.LENGTH_SHORT).show();
		} else {
			// 上传当前线路
			if(!SpUtils.getKeyBoolean(SpUtils.IS_YOUKE, false)){
				if (!StringUtils.isEmpty(traceMain.memo)) {
					new LoadUpDataTask().execute();
				}
			}else{
				Toast.makeText(this, R.string.trace_info_activity_8, Toast.LENGTH_SHORT).show();
			}
			
			
		}
	}

	/**
	 * Exports the trace to a timestamped zip, posts it to the server, and on retCode "1" marks the
	 * row as backed up. Progress text reaches pd through mHandler code 100.
	 */
	private class LoadUpDataTask extends AsyncTask<Void, Void, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Not cancelable, so it stays up until onPostExecute dismisses it.
			pd = ProgressDialog.show(TraceInfoActivity.this, null, getString(R.string.trace_info_activity_14), true, false);
		}

		@Override
		protected String doInBackground(Void... params) {
			String ret = null;
			TraceDBHelper db = null;
			try {
				db = new TraceDBHelper(TraceInfoActivity.this);
				NetEngine ne = new NetEngine(TraceInfoActivity.this);
				mHandler.sendMessage(mHandler.obtainMessage(100, getString(R.string.trace_info_activity_17)+ traceMain.memo));
				// The same timestamp names both the zip and the folder and file of the database to
				// export, so a stale zip with that name is deleted first.
				String timeAll = TimeUtils.getOnlyTime().replace("日", "");
				String fliePath = ConfigUtils.traceDbDir + "/a"+timeAll+".zip";
				File file = new File(fliePath);
				if(file.exists()){
					file.delete();
				}
				boolean zipRes = DbManager.exportZipForUpLoad(traceMain.id,ConfigUtils.traceDbDir + "/a"+timeAll+"/a"+timeAll+".db", TraceInfoActivity.this, mHandler);
				if (zipRes) {
					// Multipart post with the zip as the "avatar" file, plus action
					// user_lines_upload, the stored phone number and the user id.
					BaseResult result = ne.postRequestFile(BaseResult.class, "avatar",file.getPath(), 
							"a",
							"user_lines_upload",
							"tel",
							SpUtils.getKeyString(SpUtils.USER_TEL, ""),
							"user_id",
							SpUtils.getKeyString(SpUtils.USER_NET_UID, ""));
					if(result.retCode.equals("1")){
						mHandler.sendMessage(mHandler.obtainMessage(100, "线路:" + traceMain.memo + "上传成功"));
						db.updateMainIsBackup(traceMain.id, 1);
						ret = getString(R.string.trace_info_activity_15);
					}else{
						mHandler.sendMessage(mHandler.obtainMessage(100,"线路:" + traceMain.memo +  result.getRetDesc()));
						ret = getString(R.string.trace_info_activity_16);
					}
					
				} else {
					mHandler.sendMessage(mHandler.obtainMessage(100,"线路:" + traceMain.memo + "初始化失败"));
				}
				// Runs after both a successful and a failed upload, so the zip never stays on disk
				// unless an exception skips this line.
				if(file!=null){
					file.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// The exception text becomes the toast shown in onPostExecute.
				ret = e.toString();
			} catch (Throwable e) {
				e.printStackTrace();
				ret = e.toString();
			} finally {
				db.close();
			}
			return ret;
		}

		@Override
		protected void onPostExecute(String result) {
			if(pd!=null){
				pd.dismiss();
			}
			Toast.makeText(TraceInfoActivity.this, result, Toast.LENGTH_SHORT).show();
			super.onPostExecute(result);
		}
	}

	/**
	 * Type 1 traces are already local, so only other types download, from the stored file_path.
	 * Success and error both send -2 so that mHandler dismisses pd.
	 */
	public void onClickDown(View v) {
		if (type == 1) {
			Toast.makeText(getApplicationContext(), R.string.trace_info_activity_9, Toast.LENGTH_SHORT).show();
		} else {
			if(!StringUtils.isEmpty(traceMain.file_path)){
				pd = ProgressDialog.show(this, "Please wait...", "", true);
				Downloader.run(this, pd,new DownloadProgressListener() {

					@Override
					public void updateDownloading(int cur,long currentLength, long maxLength, double speed, double time) {
						
					}

					@Override
					public void onDownloaded(String fileName) {
							Toast.makeText(getApplicationContext(), traceMain.memo + getString(R.string.trace_info_activity_10), Toast.LENGTH_SHORT).show();
							mHandler.sendEmptyMessage(-2); 
					}

					@Override
					public void onDownloadError(final String errorMessage) {
							Toast.makeText(TraceInfoActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
							mHandler.sendEmptyMessage(-2); 
					}

					@Override
					public void onBeforeDownload(String fileName) {
							
					}
					
				}, "http://files.example/" + traceMain.file_path);
			}
		}

	}

	/**
	 * Code 0 shows a titled alert with msg.obj, -1 shows a tips alert, 100 replaces pd's text, and
	 * -2 only dismisses pd. Codes 0 and -1 also dismiss pd before showing the alert.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0) {// 打开dialog
				if (pd != null) {
					pd.dismiss();
				}
				String tips = "";
				if (msg.obj != null) {
					tips = msg.obj.toString();
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(
						TraceInfoActivity.this);
				builder.setMessage(tips);
				builder.setTitle(R.string.trace_info_activity_1);
				builder.setPositiveButton(R.string.res_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
							}
						});
				builder.create().show();
			} else if (msg.what == -1) {// 打开dialog
				if (pd != null) {
					pd.dismiss();
				}
				String msgs = "";
				if (msg.obj != null) {
					msgs = msg.obj.toString();
				}
				String tips = "" + msgs + "";
				AlertDialog.Builder builder = new AlertDialog.Builder(
						TraceInfoActivity.this);
				builder.setMessage(tips);
				builder.setTitle(R.string.res_tips);
				builder.setPositiveButton(R.string.res_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
							}
						});
				builder.create().show();
			} else if (msg.what == 100) {
				if (pd != null) {
					pd.setMessage("" + msg.obj);
				}
			} else if(msg.what == -2){
				if (pd != null) {
					pd.dismiss();
				}
			}
		}
	};

	/**
	 * Code 0 shares the zip named by the "path" bundle entry. Any other code goes straight to
	 * mHandler through dispatchMessage, on the same thread.
	 */
	private Handler mHandlerShare = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0) {
				if (msg.getData() != null) {
					String path = msg.getData().getString("path");
					mHandler.sendMessage(mHandler.obtainMessage(100, "正在打开分享...\n"));
					Toast.makeText(getBaseContext(), "正在打开分享，请稍候...",
							Toast.LENGTH_SHORT).show();
					Intent share = new Intent(Intent.ACTION_SEND);
					// 分享的内容
					share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
					share.setType("application/zip");
					// 通知系统执行分享工作
					startActivity(Intent.createChooser(share, "请选择分享方式"));

				} else {
					mHandler.sendMessage(mHandler.obtainMessage(-1, "抱歉，分享线路信息错误！"));

				}

				if (pd != null) {
					pd.dismiss();
				}
			} else {
				mHandler.dispatchMessage(msg);
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any successful child result reloads the trace and passes RESULT_OK on to this activity's
		// caller.
		if (resultCode == RESULT_OK) {
			new ReadData().execute(new Integer[] { traceMain.id });
			setResult(RESULT_OK);
		}

	}

	/**
	 * Unlike share, completion messages go to mHandler, so the user sees a dialog and no chooser
	 * opens. An existing zip counts as already exported.
	 */
	public void onClickExport(View v) {
		if (type == 1) {
			File file = new File(ConfigUtils.traceDbDir + "/" + traceMain.id + traceMain.memo+".zip");
			if (file.exists()) {
				Toast.makeText(getApplicationContext(),R.string.trace_info_activity_11, Toast.LENGTH_SHORT).show();
			} else {
				pd = ProgressDialog.show(this, "Please wait...", getString(R.string.trace_info_activity_12),	true);
				DbManager.exportZip(traceMain.id,this, mHandler);
			}
		} else {
			Toast.makeText(getApplicationContext(), R.string.trace_info_activity_13,Toast.LENGTH_SHORT).show();
		}

	}
	
	@Override
	public String getShareContent() {
		
		// This screen has no share text to supply.
		return null;
	}
	@Override
	public void onResume() {
		super.onResume();
		// Analytics and the shared ActivityManager are told about each resume and pause, in the
		// same order.
		MobclickAgent.onResume(this);
		sManager.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		sManager.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes pending messages 0, -1 and 100 from both handlers so they cannot open dialogs
		// after destruction.
		if(mHandler!=null){
			mHandler.removeMessages(0);
			mHandler.removeMessages(-1);
			mHandler.removeMessages(100);
		}
		if(mHandlerShare!=null){
			mHandlerShare.removeMessages(0);
			mHandlerShare.removeMessages(-1);
			mHandlerShare.removeMessages(100);
		}
		// Clears the points loaded by ReadData.
		if(list!=null){
			list.clear();
		}
		sManager.onDestroy(this);
	}
}
