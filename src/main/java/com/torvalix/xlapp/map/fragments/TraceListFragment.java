/*
 * Lists saved traces from TraceDBHelper in a searchable, multi-select list and lets the user open,
 * delete or return traces, or import KML files. refresh loads rows on a worker thread into
 * tempList, then message 50 on mHandler copies them into dataList, the list the SimpleAdapter
 * reads. The search box rebuilds dataList from tempList. Checked ids live in idList, which the
 * checkbox binder and the select-all, delete and done buttons keep in step. Results from the file
 * browser (201) and the trace detail screen (100) arrive in onActivityResult. When the fragment is
 * shown as an activity, chosen ids go back to the caller as the "ids" extra.
 */
package com.torvalix.xlapp.map.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.SimpleAdapter.ViewBinder;
import android.widget.Toast;

import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.common.filebrowser.FileBrowser;
import com.torvalix.xlapp.db.TraceDBHelper;
import com.torvalix.xlapp.db.TraceMain;
import com.torvalix.xlapp.map.LineTypeAdapter;
import com.torvalix.xlapp.map.TraceInfoActivity;
import com.torvalix.xlapp.utils.KmlManager;
import com.torvalix.xlapp.utils.StringTools;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TraceListFragment extends Fragment {
	protected static final String TAG = "TraceListFragment";

	/**
	 * The adapter holds this same list object, so later updates change its contents in place
	 * rather than assigning a new list. Each map uses the keys built in initDataList.
	 */
	private List<Map<String, Object>> dataList;
	private SimpleAdapter adapter;

	private ListView listHot;
	private LinearLayout empty_layout;
	private View rootView;
	private View layTopAction;
	private Button btnViewLine;
	private Button btnImportKml;

	/**
	 * Shared with ImportDataTask and the KmlManager it creates. Handler messages 0, -1 and 100
	 * dismiss it or update its text when it is set.
	 */
	private ProgressDialog pd;

	private boolean isActivity = false;

	/**** 设置是否是Activity方式打开 ****/
	public void setIsActivity(boolean isActivity) {
		// Reads views through rootView, so call this only after onCreateView. When true, the close
		// button appears, and the return actions set a result and finish the host activity.
		this.isActivity = isActivity;

		if (isActivity) {
			Button btnClose = (Button) findViewById(R.id.btnClose);
			btnClose.setVisibility(View.VISIBLE);
			btnClose.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().finish();
				}
			});
		}
	}

	/**
	 * Trace ids the user has checked. The checkbox handler checks contains before adding, so an id
	 * appears at most once from that path.
	 */
	private ArrayList<Integer> idList = new ArrayList<Integer>();

	public static TraceListFragment newInstance() {
		TraceListFragment fragment = new TraceListFragment();
		return fragment;
	}

	public TraceListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private View findViewById(int resid) {
		return rootView.findViewById(resid);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater
				.inflate(R.layout.trace_list, container, /* root */false);

		empty_layout = (LinearLayout) findViewById(R.id.empty_layout);
		layTopAction = findViewById(R.id.layTopAction);
		btnViewLine = (Button) findViewById(R.id.btnViewLine);
		btnImportKml = (Button) findViewById(R.id.btnImportKml);
		btnImportKml.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Import starts the browser inside the storage export folder, so it needs mounted
				// external storage.
				if (!Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					Toast.makeText(getActivity(), R.string.res_sderror,
							Toast.LENGTH_SHORT).show();
				} else {
					System.gc();

					Intent intent = new Intent();
					intent.setClass(getActivity(), FileBrowser.class);
					intent.putExtra("path", Environment
							.getExternalStorageDirectory().getPath()
							+ "/torvalix/export");
					intent.putExtra("ext", "kml");

					// Request code 201 marks this result as a file-browser pick in
					// onActivityResult.
					startActivityForResult(intent, 201);
				}
			}
		});
		btnViewLine.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (idList.size() < 1) {
					Toast.makeText(getActivity(),
							R.string.trace_list_fragment_3, Toast.LENGTH_SHORT)
							.show();
				} else {
					Intent intent = new Intent();
					intent.putIntegerArrayListExtra("ids", idList);
					// In fragment mode a non-empty selection produces no action here. Only
					// activity mode returns the ids.
					if (isActivity) {
						getActivity().setResult(Activity.RESULT_OK, intent);
						getActivity().finish();
					}
				}
			}
		});

		findViewById(R.id.btnSelAll).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag acts as a toggle. A tag that is set and is not "1" selects every row now
				// in dataList and sets "1". A null tag or "1" clears the selection, sets "0" and
				// hides the action bar. With no tag at first, the first press clears and the
				// second press selects all.
				if (v.getTag() != null && !v.getTag().equals("1")) {
					idList.clear();
					for (Map<String, Object> item : dataList) {
						idList.add((Integer) item.get("id"));
					}

					v.setTag("1");
				} else {
					idList.clear();

					v.setTag("0");
					layTopAction.setVisibility(View.GONE);
				}

				// Rebinding re-evaluates every checkbox against idList.
				adapter.notifyDataSetChanged();
			}
		});

		findViewById(R.id.btnDelete).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (idList.size() < 1) {
							Toast.makeText(getActivity(),
									R.string.trace_list_fragment_4,
									Toast.LENGTH_SHORT).show();
						} else {
							AlertDialog.Builder builder = new Builder(
									getActivity());
							builder.setMessage(R.string.trace_list_fragment_5);
							builder.setTitle(R.string.res_tips);
							builder.setPositiveButton(R.string.res_ok,
									new android.content.DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Deletes every selected main record through one
											// helper and closes it before reloading.
											TraceDBHelper db = new TraceDBHelper(
													getActivity());
											for (int id : idList) {
												db.deleteMain(id);
											}
											db.close();

											idList.clear();
											layTopAction
													.setVisibility(View.GONE);

											// The reload is asynchronous, so rows update about 300
											// ms later.
											refresh();
										}
									});
							builder.setNegativeButton(R.string.res_cancel,
									null);
							builder.create().show();
						}
					}
				});

		findViewById(R.id.btnDone).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				layTopAction.setVisibility(View.GONE);
			}
		});

		initList();

		return rootView;
	}

	private void initList() {
		dataList = new ArrayList<Map<String, Object>>();

		listHot = (ListView) findViewById(R.id.listHot);

		View headerView = LayoutInflater.from(getActivity()).inflate(
				R.layout.trace_list_header, null);
		// The header takes adapter position 0, so every row position is one more than its index in
		// dataList (see ListOnItemClick).
		listHot.addHeaderView(headerView);
		listHot.setOnItemClickListener(new ListOnItemClick());

		adapter = new SimpleAdapter(getActivity(), dataList,
				R.layout.trace_list_item_layout, new String[] { "txtTitle",
						"txtContent", "txtSaveTime", "id", "txtTime",
						"txtSpeed", "lineType" }, new int[] {R.id.txtTitle,
						R.id.txtContent, R.id.txtSaveTime, R.id.checkBox,
						R.id.txtTime, R.id.txtSpeed, R.id.img });

		// The "id" key is bound to the checkbox and "lineType" to the image. Both need custom
		// binding, which this binder provides.
		adapter.setViewBinder(new ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data,
					String textRepresentation) {
				if (view instanceof CheckBox) {
					CheckBox ck = (CheckBox) view;
					// The row id is stored as the tag so the click handler knows which id it
					// toggles. The checked state is recomputed from idList on every bind because
					// row views are reused.
					ck.setTag(data);
					ck.setChecked(idList.contains(data));
					ck.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							CheckBox cv = (CheckBox) v;
							Integer id = (Integer) cv.getTag();
							boolean isChecked = cv.isChecked();

							Logger.d("buttonView.getTag()=" + id
									+ ", isChecked=" + isChecked);

							// Adds the id if the box is checked and the id is absent, otherwise
							// removes it if present. id is an Integer, so remove(Object) removes
							// by value, not by index.
							if (isChecked && !idList.contains(id)) {
								idList.add(id);
							} else if (idList.contains(id)) {
								idList.remove(id);
							}

							// The action bar is visible exactly when at least one id is selected.
							if (idList.size() > 0) {
								if (layTopAction.getVisibility() == View.GONE)
									layTopAction.setVisibility(View.VISIBLE);
							} else {
								layTopAction.setVisibility(View.GONE);
							}
						}
					});
					ck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {

						}
					});

					// Returning true tells SimpleAdapter the view is bound. The false at the end
					// falls back to its default text binding for the text fields.
					return true;
				} else if (view.getId() == R.id.img) {
					int lineType = (Integer) data;
					int resid = LineTypeAdapter.getDrawableResId(lineType);
					ImageView iv = (ImageView) view;
					iv.setImageResource(resid);

					return true;
				} else {
					if (view.getId() == R.id.txtTime) {
					}
					if (view.getId() == R.id.txtSpeed) {
					}
				}

				return false;
			}
		});
		listHot.setAdapter(adapter);

		// 长按弹出菜单
		registerForContextMenu(listHot);

		final EditText etSearch = (EditText) headerView
				.findViewById(R.id.etSearch);
		final View btnSearchCancel = headerView
				.findViewById(R.id.btnSearchCancel);

		// 搜索
		etSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.equals("")) {
					btnSearchCancel.setVisibility(View.GONE);

					dataList.addAll(tempList);
				} else {
					btnSearchCancel.setVisibility(View.VISIBLE);

					String query = s.toString();
					// Pattern.quote makes the query literal, and find matches it anywhere in the
					// title. For example, "a.b" matches only titles containing "a.b", not "axb".
					Pattern pattern = Pattern.compile(Pattern.quote(query));
					dataList.clear();
					// Filters from tempList, the last loaded rows, so each search starts from all
					// traces rather than from the previous result.
					for (int i = 0; i < tempList.size(); i++) {
						Map<String, Object> item = tempList.get(i);
						Matcher matcher = pattern.matcher(item.get("txtTitle")
								.toString());
						if (matcher.find()) {
							dataList.add(item);
						}
					}

					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		btnSearchCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				etSearch.setText("");

				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// The flag 2 is InputMethodManager.HIDE_NOT_ALWAYS.
				imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 2);
			}
		});
	}

	/**
	 * Shows the empty view when dataList has no rows. It is called after each reload is copied in.
	 */
	private void checkList() {
		if (dataList.size() > 0) {
			empty_layout.setVisibility(View.GONE);
		} else {
			empty_layout.setVisibility(View.VISIBLE);
		}
	}

	public void onClickClose(View v) {
		getActivity().finish();
	}

	/**
	 * Runs on refresh's worker thread. It turns every main record into a display map, using "--"
	 * placeholders for values that cannot be computed.
	 */
	private List<Map<String, Object>> initDataList() {
		TraceDBHelper db = new TraceDBHelper(getActivity());
		List<TraceMain> list = db.getMainAll();
		db.close();

		List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
		for (TraceMain item : list) {
			String s = getString(R.string.trace_list_fragment_6) + "--";
			String time = getString(R.string.trace_list_fragment_7) + "--";
			String speed = getString(R.string.trace_list_fragment_8) + "--";

			double dmi = 0;
			try {
				// mi is a distance in metres held as text, so "12345" gives 12.345 before it is
				// rounded to 2 places by StringTools.nround with a " KM" suffix. Text that does
				// not parse is shown as-is with "m".
				dmi = Double.parseDouble(item.mi.trim());
				s = " " + getString(R.string.trace_list_fragment_6)
						+ StringTools.nround(dmi / 1000, 2) + " KM";
			} catch (Exception e) {
				s = " " + getString(R.string.trace_list_fragment_6) + item.mi
						+ "m";
			}

			try {
				// Duration and speed are only filled in when both times are non-empty and parse
				// with sdf_full. Otherwise the placeholders remain.
				if (!item.beginTime.equals("") && !item.endTime.equals("")) {
					Date bt = StringTools.sdf_full
							.parse(item.beginTime);
					Date et = StringTools.sdf_full
							.parse(item.endTime);
					// 取秒时间差
					long between = (et.getTime() - bt.getTime()) / 1000;

					// For example, between = 90061 gives day 1, hour 1, minute 1 and second 1,
					// which displays as " 1d 1: 1′ 1″ ". Minutes and seconds are always shown,
					// while day and hour are shown only when non-zero.
					long day = between / 86400L;
					long hour = (between % 86400L) / 3600;
					long minute = (between % 3600L) / 60;
					long second = between % 60;

					String sday = "";
					String shour = "";
					String sminu = "";
					String ssec = "";
					if (day != 0) {
						sday = day + "d ";
					}
					if (hour != 0) {
						shour = hour + ": ";
					}
					sminu = minute + "′ ";
					ssec = second + "″ ";
					time = " " + sday + shour + sminu + ssec;

					// 计算时速
					if (dmi != 0) {
						// Speed in km/h is (metres / 1000) / (seconds / 3600). For example, 5000 m
						// over 1800 s gives 5 / 0.5 = 10 km/h.
						double hh = between / 60.0 / 60.0;
						double dspeed = dmi / 1000.0 / hh;
						speed = getString(R.string.trace_list_fragment_8)
								+ StringTools.nround(dspeed, 2) + " km/h";
					}
				}
			} catch (Exception e) {
				Logger.d("开始结束日期格式错误.");
			}

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("txtTitle", item.memo);
			map.put("txtContent", s);
			map.put("txtSaveTime", item.beginTime);
			map.put("id", item.id);
			// endTime and desc are carried in the map but no view is bound to them.
			map.put("endTime", item.endTime);
			map.put("txtTime", time);
			map.put("txtSpeed", speed);
			map.put("lineType", item.lineType);
			map.put("desc", item.desc);

			dataList.add(map);
		}

		return dataList;
	}

	/**
	 * Written by refresh's worker thread and read on the main thread by message 50 and by the
	 * search filter.
	 */
	private List<Map<String, Object>> tempList;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 0 reports a finished operation. It shows msg.obj with the external storage
			// root replaced by "/SD卡".
			if (msg.what == 0) {
				if (pd != null)
					pd.dismiss();

				String tips = "";
				String s = msg.obj != null ? msg.obj.toString() : "";
				s = s.replace(Environment.getExternalStorageDirectory()
						.getPath(), "/SD卡");

				tips = getActivity().getString(R.string.trace_list_fragment_1)
						+ s + "。";
				AlertDialog.Builder builder = new Builder(getActivity());
				builder.setMessage(tips);
				builder.setTitle(R.string.trace_list_fragment_2);
				builder.setPositiveButton(R.string.res_ok,
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});
				builder.create().show();
			} else if (msg.what == 50) {
				if (tempList != null) {
					dataList.clear();
					dataList.addAll(tempList);
				}

				checkList();
				adapter.notifyDataSetChanged();
			} else if (msg.what == -1) {
				if (pd != null)
					pd.dismiss();

				String tips = "" + (msg.obj != null ? msg.obj.toString() : "")
						+ "";
				AlertDialog.Builder builder = new Builder(getActivity());
				builder.setMessage(tips);
				builder.setTitle(R.string.res_tips);
				builder.setPositiveButton(R.string.res_ok,
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});
				builder.create().show();
			} else if (msg.what == 100) {
				if (pd != null)
					pd.setMessage("" + msg.obj);
			}
		}
	};

	public void refresh() {
		// Without an activity there is no context for the database helper, so the reload is
		// skipped.
		if (getActivity() == null)
			return;

		// The database is read on a new thread after a 300 ms delay, and the rows are handed back
		// through message 50.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Thread t = new Thread() {
					@Override
					public void run() {
						tempList = initDataList();

						mHandler.sendEmptyMessage(50);
					}
				};
				t.start();
			}
		}, 300);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Logger.d("onActivityResult requestCode=" + requestCode + ", resultCode="
				+ resultCode);

		// Only RESULT_OK results are acted on; cancelled screens change nothing.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 201) {
				// "files" is a comma-separated list of paths, imported in the background.
				String files = data.getStringExtra("files");
				new ImportDataTask().execute(files);
			} else if (requestCode == 100 && data != null && data.hasExtra("id")) {
				Intent intent = new Intent();
				ArrayList<Integer> ids = new ArrayList<Integer>();
				ids.add(data.getIntExtra("id", 0));
				intent.putIntegerArrayListExtra("ids", ids);

				if (isActivity) {
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
				}
			} else {
				// Any other request code only reloads the list.
				refresh();
				checkList();
				adapter.notifyDataSetChanged();
			}
		}
	}

	private class ListOnItemClick implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int position,
				long id) {
			// Position 0 is the search header.
			if (position < 1)
				return;

			// Maps the clicked position to the current, possibly filtered, row in dataList by
			// subtracting one for the header.
			int mainId = Integer.parseInt(dataList.get(position - 1)
					.get("id").toString());

			Intent intent = new Intent();
			intent.putExtra("id", mainId);
			intent.putExtra("type", 1);
			intent.setClass(getActivity(), TraceInfoActivity.class);

			// Request code 100 makes a returned "id" reach the branch in onActivityResult.
			startActivityForResult(intent, 100);
		}
	}

	private class ImportDataTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The dialog is indeterminate and cannot be cancelled, and it is handed to KmlManager
			// below.
			pd = ProgressDialog.show(getActivity(), null,
					getString(R.string.trace_list_fragment_9), true, false);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean ret = true;

			String files = "";
			if (params != null && params.length > 0) {
				files = params[0];
			}

			// Empty entries are skipped and the loop stops at the first failed import. For
			// example, "a.kml,,b.kml" imports a then b, and an empty input splits to [""] and
			// returns true.
			String[] arrs = files.split(",");
			KmlManager kmlManager = new KmlManager(getActivity(), pd);
			for (String f : arrs) {
				if (!f.equals("")) {
					ret = kmlManager.importKML(f);
					if (!ret)
						break;
				}
			}

			return ret;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (pd != null)
				pd.dismiss();

			// A success or failure toast is shown, and the list is reloaded in both cases.
			if (result) {
				Toast.makeText(getActivity(),
						R.string.trace_list_fragment_10, Toast.LENGTH_LONG)
						.show();
			} else {
				Toast.makeText(getActivity(),
						R.string.trace_list_fragment_11, Toast.LENGTH_LONG)
						.show();
			}

			refresh();

			super.onPostExecute(result);
		}
	}

	/**
	 * Both listener classes here have empty onClick methods, so attaching them has no effect.
	 */
	public class BtnReturnOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {

		}
	}

	public class BtnRefreshOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {

		}
	}
}
