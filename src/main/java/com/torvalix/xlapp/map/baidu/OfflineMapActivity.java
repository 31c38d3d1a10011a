/*
 * Lets the user list offline map packages by city, search for one by name, and start, pause,
 * resume, update, remove or open downloaded maps. One MKOfflineMap is created in onCreate and
 * initialised with this activity as its listener, and it is destroyed in onDestroy. Its progress
 * callbacks reload localMapList and refresh the download list. The screen has a city-list panel
 * and a download-manager panel that the click handlers toggle. Starting any download switches to
 * the manager and shows a progress dialog, which initViewItem dismisses once some package reports
 * progress.
 */
package com.torvalix.xlapp.map.baidu;

import android.app.ExpandableListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.map.MapActivity;

import java.util.ArrayList;

public class OfflineMapActivity extends ExpandableListActivity implements MKOfflineMapListener {
	private final static String TAG = OfflineMapActivity.class.getSimpleName();
	
	private MKOfflineMap mOffline = null;
	/**
	 * Top-level records from the SDK; each may carry childCities, which become the expandable
	 * children.
	 */
	private ArrayList<MKOLSearchRecord> cityListData = null;
	/**
	 * Holds the city id of the last successful search; stop and onPause parse it as an integer.
	 */
	private TextView cidView;
	private EditText cityNameView;
	private TextView stateView;
	/**
	 * updateView replaces this list rather than changing it, and keeps it non-null so
	 * LocalMapAdapter can size it.
	 */
	private ArrayList<MKOLUpdateElement> localMapList = null;
	private LocalMapAdapter lAdapter = null;
	/**
	 * Every start action shows a new dialog and stores it here, replacing the previous reference.
	 */
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because window features cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offline_map);
		mOffline=new MKOfflineMap();
		// Initialised before initView, which reads the city list and the update info from this
		// module.
		mOffline.init(this);
		initView();

		// Runs after initView so that updateView finds lAdapter already set; a message appears
		// only when at least one package is imported.
		importFromSDCard(null);

	}

	private void initView() {
		cidView = (TextView) findViewById(R.id.cityid);

		cityNameView = (EditText) findViewById(R.id.city);
		stateView = (TextView) findViewById(R.id.state);

		cityListData = mOffline.getOfflineCityList();
		ExpandableListView cityList=getExpandableListView();
		cityList.setAdapter(new CityListAdapter());
		
		LinearLayout cl = (LinearLayout) findViewById(R.id.citylist_layout);
		LinearLayout lml = (LinearLayout) findViewById(R.id.localmap_layout);

		// The screen opens on the city-list panel.
		lml.setVisibility(View.GONE);
		cl.setVisibility(View.VISIBLE);
		
		localMapList = mOffline.getAllUpdateInfo();
		if (localMapList == null) {
			localMapList = new ArrayList<MKOLUpdateElement>();
		}
		ListView localMapListView = (ListView) findViewById(R.id.localmaplist);
		lAdapter = new LocalMapAdapter();
		localMapListView.setAdapter(lAdapter);

	}

	public void clickCityListButton(View view) {
		LinearLayout cl = (LinearLayout) findViewById(R.id.citylist_layout);
		LinearLayout lml = (LinearLayout) findViewById(R.id.localmap_layout);

		lml.setVisibility(View.GONE);
		cl.setVisibility(View.VISIBLE);
	}

	/**
	 * 切换至下载管理列表
	 */
	public void clickLocalMapListButton(View view) {
		LinearLayout cl = (LinearLayout) findViewById(R.id.citylist_layout);
		LinearLayout lml = (LinearLayout) findViewById(R.id.localmap_layout);

		lml.setVisibility(View.VISIBLE);
		cl.setVisibility(View.GONE);
	}

	// 关闭按钮
	public void onClickClose(View v) {
		this.finish();
	}

	// 帮助按钮
	public void onClickViewHelp(View v) {
	}

	/**
	 * Groups are the top-level records and children are their childCities; ids come from cityID,
	 * and hasStableIds is false.
	 */
	class CityListAdapter extends BaseExpandableListAdapter {

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return cityListData.get(groupPosition).childCities.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return cityListData.get(groupPosition).childCities.get(childPosition).cityID;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			final MKOLSearchRecord item = (MKOLSearchRecord) getChild(groupPosition, childPosition);
			// A new row is inflated on every call instead of reusing convertView.
			View view = getLayoutInflater().inflate(R.layout.offline_city_list, null);
			Button btnStart = (Button) view.findViewById(R.id.btnStart);
			btnStart.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Starts or continues this city's download, then shows the manager panel and
					// an indeterminate, cancelable dialog that stays until a row reports progress
					// above zero.
					mOffline.start(item.cityID);
					clickLocalMapListButton(null);
					Toast.makeText(OfflineMapActivity.this, "开始下载离线地图: " + item.cityName,
							Toast.LENGTH_SHORT).show();
					pd = ProgressDialog.show(OfflineMapActivity.this, null, "正在加载,请稍候...", true, true);
				}
			});
			TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
			TextView txtSize = (TextView) view.findViewById(R.id.txtSize);
			txtTitle.setText(item.cityName);
			txtSize.setText(formatDataSize(item.size));
			Logger.d("childPosition=" + childPosition+", item.cityName="+item.cityName+", item.cityID="+item.cityID);
			return view;			 
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			int count = 0;
			// A group whose childCities is null has no children to expand into.
			if (cityListData.get(groupPosition).childCities == null) {
				count = 0;
			} else {
				count = cityListData.get(groupPosition).childCities.size();
				Logger.d("getChildrenCount ="+count+", groupPosition=" + groupPosition);
			}
			return count;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return cityListData.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return cityListData.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return cityListData.get(groupPosition).cityID;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			final MKOLSearchRecord item = (MKOLSearchRecord) getGroup(groupPosition);
			View view = getLayoutInflater().inflate(R.layout.offline_city_list, null);
			Button btnStart = (Button) view.findViewById(R.id.btnStart);
			btnStart.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mOffline.start(item.cityID);
					clickLocalMapListButton(null);
					Toast.makeText(OfflineMapActivity.this, "开始下载离线地图: " + item.cityName,
							Toast.LENGTH_SHORT).show();
					pd = ProgressDialog.show(OfflineMapActivity.this, null, "正在加载,请稍候...", true, true);
				}
			});
			TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
			TextView txtSize = (TextView) view.findViewById(R.id.txtSize);
			// Appends the child count, so a group with 12 cities shows as "Name(12)".
			txtTitle.setText(item.cityName + (item.childCities != null ? ("(" + item.childCities.size() + ")") : ""));
			txtSize.setText(formatDataSize(item.size));
			return view;			 
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Rows cannot be selected; every action goes through the row's button.
			return false;
		}

	}

	public void search(View view) {
		ArrayList<MKOLSearchRecord> records = mOffline.searchCity(cityNameView.getText().toString());
		// Goes on only when there is exactly one match; no match and several matches both show the
		// not-found toast.
		if (records == null || records.size() != 1) {
			Toast.makeText(this, "抱歉，没有找到对应的离线地图包！", Toast.LENGTH_LONG).show();
			return;
		}
		// 隐藏软键盘
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard tied to the focused view before the download starts.
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		// Remembered so that stop and onPause can pause this same city later.
		cidView.setText(String.valueOf(records.get(0).cityID));
		int cityid = records.get(0).cityID;
		mOffline.start(cityid);
		clickLocalMapListButton(null);
		Toast.makeText(this, "开始下载离线地图: " + records.get(0).cityName, Toast.LENGTH_LONG).show();
		pd = ProgressDialog.show(OfflineMapActivity.this, null, "正在加载,请稍候...", true, true);
	}

	public void stop(View view) {
		// Expects cidView to hold an integer, which search sets.
		int cityid = Integer.parseInt(cidView.getText().toString());
		mOffline.pause(cityid);
		Toast.makeText(this, "暂停下载离线地图. cityid: " + cityid, Toast.LENGTH_SHORT).show();
	}

	public void importFromSDCard(View view) {
		// Returns the number of packages imported; zero leaves the list as it is.
		int num = mOffline.importOfflineData();
		String msg = "";
		if (num != 0) {
			msg = String.format("成功导入 %d 个离线包，可以在下载管理查看", num);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			updateView();
		}
	}

	public void updateView() {
		// Fetches a fresh list from the SDK; a null result becomes an empty list, so getCount
		// never works on null.
		localMapList = mOffline.getAllUpdateInfo();
		if (localMapList == null) {
			localMapList = new ArrayList<MKOLUpdateElement>();
		}
		lAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		// Pauses the searched city's download when the screen is left.
		int cityid = Integer.parseInt(cidView.getText().toString());
		mOffline.pause(cityid);
		super.onPause();
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// 退出时，销毁离线地图模块
		mOffline.destroy();

		super.onDestroy();
	}

	/**
	 * 离线地图管理列表适配器
	 */
	public class LocalMapAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return localMapList.size();
		}

		@Override
		public Object getItem(int index) {
			return localMapList.get(index);
		}

		@Override
		public long getItemId(int index) {
			// The row's position doubles as its id.
			return index;
		}

		@Override
		public View getView(int index, View view, ViewGroup arg2) {
			final MKOLUpdateElement e = (MKOLUpdateElement) getItem(index);
			// A fresh row is inflated every time, as in the city list.
			view = View.inflate(OfflineMapActivity.this, R.layout.offline_localmap_list, null);
			initViewItem(view, e);
			return view;
		}

		void initViewItem(View view, final MKOLUpdateElement e) {
			Button display = (Button) view.findViewById(R.id.display);
			Button remove = (Button) view.findViewById(R.id.remove);
			TextView title = (TextView) view.findViewById(R.id.title);
			Button update = (Button) view.findViewById(R.id.update);
			TextView ratio = (TextView) view.findViewById(R.id.ratio);
			ratio.setText(e.ratio + "%");
			title.setText(e.cityName);
			// The update button is enabled only when the SDK flags a newer package.
			if (e.update) {
				update.setText("可更新");
				update.setEnabled(true);
				update.setTextColor(Color.RED);
			} else {
				update.setText("最新");
				update.setEnabled(false);
				update.setTextColor(0xff969696);
			}
			
			// This runs on every refresh, so any row above 0 percent closes the dialog, not only
			// the city just started.
			if(pd!=null&&pd.isShowing()&&e.ratio>0)
			{
				pd.dismiss();
			}
			
			// A package at 100 percent is treated as finished whatever its status says, and this
			// also changes the status that the display button's click reads.
			if (e.ratio == 100) {
				e.status = MKOLUpdateElement.FINISHED;
			}

			// The label follows the state: pause while downloading, view when finished, continue
			// when suspended, disabled while waiting, and start otherwise.
			switch (e.status) {
			case MKOLUpdateElement.DOWNLOADING:
				display.setText("暂停");
				display.setEnabled(true);
				break;
			case MKOLUpdateElement.FINISHED:
				display.setText("查看");
				display.setEnabled(true);
				break;
			case MKOLUpdateElement.SUSPENDED:
				display.setText("继续");
				display.setEnabled(true);
				break;
			case MKOLUpdateElement.WAITING:
				display.setText("等待");
				display.setEnabled(false);
				break;
			default:
				display.setText("开始");
				display.setEnabled(true);
				break;
			}

			remove.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Deletes the package and reloads the list so the row disappears.
					mOffline.remove(e.cityID);
					updateView();
				}
			});
			update.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// An update removes the old package and then downloads the city again.
					mOffline.remove(e.cityID);
					mOffline.start(e.cityID);
					Toast.makeText(OfflineMapActivity.this, "开始更新离线地图: " + e.cityName,
							Toast.LENGTH_SHORT).show();
					pd = ProgressDialog.show(OfflineMapActivity.this, null, "正在加载,请稍候...", true, true);
				}
			});
			display.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Switches on the same status as the label, so a package at 100 percent opens
					// the map.
					switch (e.status) {
					case MKOLUpdateElement.DOWNLOADING:
						mOffline.pause(e.cityID);
						Toast.makeText(OfflineMapActivity.this, "暂停下载离线地图: " + e.cityName,
								Toast.LENGTH_SHORT).show();
						// The button stays disabled until updateView rebuilds the rows with the
						// new state.
						v.setEnabled(false);
						break;
					case MKOLUpdateElement.FINISHED:
						Intent intent = new Intent();
						// Passes longitude as x and latitude as y to MapActivity.
						intent.putExtra("x", e.geoPt.longitude);
						intent.putExtra("y", e.geoPt.latitude);
						intent.setClass(OfflineMapActivity.this, MapActivity.class);
						OfflineMapActivity.this.startActivity(intent);
						break;
					case MKOLUpdateElement.SUSPENDED:
						mOffline.start(e.cityID);
						Toast.makeText(OfflineMapActivity.this, "开始下载离线地图: " + e.cityName,
								Toast.LENGTH_SHORT).show();
						v.setEnabled(false);
						break;
					default:
						mOffline.start(e.cityID);
						Toast.makeText(OfflineMapActivity.this, "开始下载离线地图: " + e.cityName,
								Toast.LENGTH_SHORT).show();
						v.setEnabled(false);
						break;
					}
					// Rebuilds the rows so every label shows the new status.
					updateView();
				}
			});

		}

	}

	/**
	 * 将数据长度转成MB或者KB
	 */
	public String formatDataSize(int size) {
		// Below 1 MiB it shows whole kilobytes, truncated, so 524288 gives "512K" and 1000 gives
		// "0K". Larger sizes show megabytes to one decimal, so 1572864 gives "1.5M". Formatting
		// uses the default locale.
		String ret = "";
		if (size < (1024 * 1024)) {
			ret = String.format("%dK", size / 1024);
		} else {
			ret = String.format("%.1fM", size / (1024 * 1024.0));
		}
		return ret;
	}

	
	/**
	 *  离线地图模块回调函数
	 */
	@Override
	public void onGetOfflineMapState(int type, int state) {
		switch (type) {
		case MKOfflineMap.TYPE_DOWNLOAD_UPDATE: {
			// For progress updates the state argument is the city id, which is used to look up
			// that package.
			MKOLUpdateElement update = mOffline.getUpdateInfo(state);
			// 处理下载进度更新提示
			if (update != null) {
				// The doubled percent sign prints a literal percent, for example "Name : 45%".
				stateView.setText(String.format("%s : %d%%", update.cityName, update.ratio));
				updateView();
			}
		}
			break;

		case MKOfflineMap.TYPE_NEW_OFFLINE:
			// 有新离线地图安装
			Logger.d("OfflineDemo", String.format("add offlinemap num:%d", state));
			break;
		default:
			break;
		}
	}
}
