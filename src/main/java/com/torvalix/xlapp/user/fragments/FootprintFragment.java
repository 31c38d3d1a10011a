/*
 * Shows a list of trace records in one of two modes: fragmentType 1 reads them from the local
 * trace database, and any other type fetches the current user's records from the server. The host
 * FootPrintActivity drives the fragment by calling changeByActivity with action codes, and the
 * fragment answers through mListener.listener with status codes. Background AsyncTasks load lists,
 * import zip files, upload checked local records and delete remote ones. Each task writes into the
 * shared data list and adapter, and then sends message 1 to mHandler so the list or the empty tip
 * is shown. The single pd field holds whichever progress dialog the current task opened. onAttach
 * must run before any path that reaches mListener.
 */
package com.torvalix.xlapp.user.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.BaseFragment;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.common.filebrowser.FileBrowser;
import com.torvalix.xlapp.db.TraceDBHelper;
import com.torvalix.xlapp.db.TraceMain;
import com.torvalix.xlapp.exception.NoConnectException;
import com.torvalix.xlapp.exception.ParserException;
import com.torvalix.xlapp.map.TraceInfoActivity;
import com.torvalix.xlapp.net.requrest.DownloadProgressListener;
import com.torvalix.xlapp.net.requrest.Downloader;
import com.torvalix.xlapp.net.requrest.NetEngine;
import com.torvalix.xlapp.net.requrest.NetUtils;
import com.torvalix.xlapp.net.result.BaseResult;
import com.torvalix.xlapp.net.result.LineResult;
import com.torvalix.xlapp.user.activity.FootPrintActivity;
import com.torvalix.xlapp.user.adapters.FootPointAdapter;
import com.torvalix.xlapp.user.db.DbManager;
import com.torvalix.xlapp.utils.ConfigUtils;
import com.torvalix.xlapp.utils.SpUtils;
import com.torvalix.xlapp.utils.StringUtils;
import com.torvalix.xlapp.utils.TimeUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FootprintFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
	ListView listView;
	FootPointAdapter adapter;
	/**
	 * Backing list shared with the adapter and every task. GetHouseLine and GetLineTask replace
	 * the reference, while import, upload and local delete clear and refill the same instance.
	 */
	List<TraceMain> data;
	/**
	 * Flipped by checkAll and recomputed by judgeIsCheckedAll after each toggle in edit mode.
	 */
	Boolean isCheckedAll = false;
	TextView tvTip;
	SwipeRefreshLayout swrRefreshLayout;
	/**
	 * Kept so that a task still PENDING can be cancelled before a new one of the same kind starts.
	 */
	private GetLineTask getlinetask;
	private GetHouseLine getHouseLine;
	private DeleteLineByIds deleteLineByIds;
	/**
	 * Set in onAttach by casting the host activity.
	 */
	private FootPrintActivity mListener;

	/**
	 * Posts UI work onto the looper of the thread that constructs the fragment. LoadUpDataTask
	 * needs this because it sends its progress text from the background. Message 1 means the list
	 * was refreshed, 100 sets pd's text to obj, and -2 closes pd after a download.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Both branches report code 0; only the visibility of the list versus the tip differs.
			if (msg.what == 1) {
				if (data.size() > 0) {
					swrRefreshLayout.setVisibility(View.VISIBLE);
					tvTip.setVisibility(View.GONE);
					mListener.listener(0, fragmentType);
				} else {
					swrRefreshLayout.setVisibility(View.GONE);
					tvTip.setVisibility(View.VISIBLE);
					mListener.listener(0, fragmentType);
				}
			} else if (msg.what == 100) {
				if (pd != null) {
					pd.setMessage("" + msg.obj);
				}
			} else if (msg.what == -2 && pd != null) {
				pd.dismiss();
				mListener.listener(5, fragmentType);
			}

		};
	};

	/**
	 * Codes this fragment sends: 0 after a list refresh, 3 when every row is checked, 4 when not,
	 * 5 after an upload or download, and fragmentType itself on entering edit mode.
	 */
	public interface OnFootPrintListener {
		void listener(int code, int type);
	}

	public FootprintFragment() {
	}

	int fragmentType;

	/**
	 * Also stores the type in the arguments bundle so that fetchIntent can restore it later.
	 */
	public FootprintFragment(int type) {
		fragmentType = type;
		// Kept in the arguments too, which the system hands back when it re-creates this fragment
		// through the no-argument constructor.
		Bundle args = new Bundle();
		args.putInt("fragmentType", type);
		setArguments(args);
	}

	public static FootprintFragment getInstance(int type) {
		FootprintFragment footprintFragment = new FootprintFragment(type);
		return footprintFragment;
	}

	@Override
	public View initUI(LayoutInflater inflater, ViewGroup container) {
		view = inflater.inflate(R.layout.fragment_foot_print, null);
		return view;
	}

	@Override
	public void initView(View v) {
		listView = (ListView) v.findViewById(R.id.lv_list);
		tvTip = (TextView) v.findViewById(R.id.tv_tip);
		swrRefreshLayout = (SwipeRefreshLayout) v
				.findViewById(R.id.sw_refresh);
		swrRefreshLayout.setOnRefreshListener(this);
		swrRefreshLayout.setColorSchemeResources(R.color.color_22B8E6);
	}

	@Override
	public void initData() {
	}

	@Override
	public void registerListeners() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Adapter type 1 is edit mode. A tap toggles the row's check and re-evaluates
				// select-all. Otherwise the tap opens TraceInfoActivity with the row's fields.
				if (adapter.getType() == 1) {
					if (data.get(position).isChecked()) {
						data.get(position).setChecked(false);
						judgeIsCheckedAll();
					} else {
						data.get(position).setChecked(true);
						judgeIsCheckedAll();
					}
					adapter.notifyDataSetChanged();
				} else {
					Intent intent = new Intent();
					intent.putExtra("id", data.get(position).getId());
					intent.putExtra("type", fragmentType);
					intent.putExtra("beginTime", data.get(position)
							.getBeginTime());
					intent.putExtra("endTime", data.get(position).endTime);
					intent.putExtra("memo", data.get(position).memo);
					intent.putExtra("mi", data.get(position).mi);
					intent.putExtra("lineType", data.get(position).lineType);
					intent.putExtra("desc", data.get(position).desc);
					intent.putExtra("isload", data.get(position).isload);
					intent.putExtra("area", data.get(position).area);
					// filepath is only sent when the record has one, so TraceInfoActivity receives
					// no extra for blank paths.
					if (!StringUtils.isEmpty(data.get(position).file_path))
						intent.putExtra("filepath",
								data.get(position).file_path);
					intent.setClass(getActivity(), TraceInfoActivity.class);
					startActivity(intent);
				}
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The first long press switches to edit mode and reports fragmentType as the code.
				// Later long presses in edit mode change nothing.
				if (adapter.getType() != 1) {
					adapter.setType(1);
					adapter.notifyDataSetChanged();
					mListener.listener(fragmentType, fragmentType);
				}
				return false;
			}
		});
	}

	@Override
	public void fetchIntent() {
		// Overwrites the field from the arguments, so a fragment built through the empty
		// constructor with arguments regains its type.
		fragmentType = getArguments().getInt("fragmentType");
	}

	/**
	 * Fragment 中的按钮点击事件
	 * 
	 * 0：退出编辑状态 1：全选 2：删除 3：上传或下载 4：导入 5：刷新列表
	 */
	public void changeByActivity(int change) {
		// Guests (IS_YOUKE) are refused actions 2 and 3 except the local delete. For type 1,
		// action 2 deletes local rows and action 3 uploads them. For other types, action 2 deletes
		// on the server and action 3 downloads files.
		switch (change) {
		case 0:
			if (adapter != null) {
				adapter.setType(0);
				adapter.notifyDataSetChanged();
			}
			break;
		case 1:
			checkAll();
			break;
		case 2:
			if (fragmentType == 1) {
				deleteHome();
			} else {
				if (!SpUtils.getKeyBoolean(SpUtils.IS_YOUKE, false))
					deleteNetwork();
				else
					Toast.makeText(getActivity(), R.string.footprint_frag_0,
							Toast.LENGTH_SHORT).show();
			}
			break;
		case 3:
			if (!SpUtils.getKeyBoolean(SpUtils.IS_YOUKE, false)) {
				if (fragmentType == 1) {
					loadUpLine();
				} else {
					loadDown();
				}
			} else {
				Toast.makeText(getActivity(), R.string.footprint_frag_0,
						Toast.LENGTH_SHORT).show();
			}
			break;
		case 4:
			// The import needs mounted external storage. The picked files come back to
			// onActivityResult under request code 201.
			String Result = Environment.getExternalStorageState();
			if (!Result.equals(Environment.MEDIA_MOUNTED)) {
				showToast(getString(R.string.res_sderror));
				return;
			}
			// 打开文件浏览器进行导入
			System.gc();
			Intent intent = new Intent();
			intent.setClass(this.getActivity(), FileBrowser.class);
			intent.putExtra("path", ConfigUtils.traceDbDir);
			intent.putExtra("ext", "zip");//文件后缀
			startActivityForResult(intent, 201);
			break;
		case 5:
			// For type 1 this reload queries the database synchronously on the calling thread,
			// unlike GetHouseLine.
			if (fragmentType == 1) {
				data = initDataList();
				if (data != null) {
					if (adapter == null) {
						adapter = new FootPointAdapter(getActivity(), data,
								fragmentType);
						listView.setAdapter(adapter);
					} else {
						adapter.setDate(data);
						adapter.notifyDataSetChanged();
					}
					mHandler.sendEmptyMessage(1);

				} else {
					tvTip.setVisibility(View.VISIBLE);
					swrRefreshLayout.setVisibility(View.GONE);
				}

			} else {
				if (!SpUtils.getKeyBoolean(SpUtils.IS_YOUKE, false))
					getLineByTel();
				else {
					swrRefreshLayout.setVisibility(View.GONE);
					tvTip.setText(R.string.footprint_frag_0);
					tvTip.setVisibility(View.VISIBLE);
				}
			}
			break;
		}
	}

	/**
	 * 执行下载任务
	 */
	private void loadDown() {
		// Refuses with a toast unless at least one row is checked.
		boolean isCheck = false;
		for (TraceMain trace : data) {
			if (trace.isChecked) {
				isCheck = true;
				break;
			}
		}
		if (isCheck) {
			downLoadLine();
		} else {
			showToast(getString(R.string.footprint_frag_1));
		}
	}

	/**
	 * Builds one URL per checked row by appending its file_path to a fixed base address, then
	 * passes the URLs and pd to Downloader. The completion and error callbacks both send -2 so the
	 * handler closes pd and reports code 5.
	 */
	private void downLoadLine() {
		List<String> urls = new ArrayList<>();
		for (int i = 0; i < data.size(); i++) {
			if (data.get(i).isChecked)
				urls.add("http://app.example/" + data.get(i).file_path);
		}
		pd = ProgressDialog.show(getActivity(), null,
				getString(R.string.footprint_frag_2), true, false);
		Downloader downloader = Downloader.run(getActivity(), pd, new DownloadProgressListener() {
			
			@Override
			public void updateDownloading(int cur, long currentLength, long maxLength, double speed, double time) {
			}
			
			@Override
			public void onDownloaded(String fileName) {
				Toast.makeText(getActivity(), R.string.trace_info_activity_10, Toast.LENGTH_SHORT).show();
		        mHandler.sendEmptyMessage(-2);
			}
			
			@Override
			public void onBeforeDownload(String fileName) {
			}
			
			@Override
			public void onDownloadError(String errorMessage) {
		        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
		        mHandler.sendEmptyMessage(-2);
			}
		}, urls);
		// A null downloader gets no callbacks, so the dialog is closed here instead.
		if(downloader==null && pd != null){
			pd.dismiss();
		}
		return;
	}

	/**
	 * 向服务器导入数据
	 */
	private void loadUpLine() {
		// Same check-first rule as loadDown; the real work happens in LoadUpDataTask.
		boolean isCheck = false;
		for (TraceMain trace : data) {
			if (trace.isChecked) {
				isCheck = true;
				break;
			}
		}
		if (isCheck) {
			new LoadUpDataTask().execute();
		} else {
			showToast(getString(R.string.footprint_frag_3));
		}
	}

	/**
	 * After confirmation, deletes each checked row from the database by id and reloads the full
	 * list into the same instance the adapter holds. It then leaves edit mode. A null list does
	 * nothing, and shows no toast either.
	 */
	private void deleteHome() {
		boolean isCheckValue = false;
		if (data != null) {
			for (TraceMain main : data) {
				if (main.isChecked) {
					isCheckValue = true;
					break;
				}
			}
			if (isCheckValue) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(getString(R.string.trace_list_fragment_5));
				builder.setTitle(R.string.res_tips);
				builder.setPositiveButton(R.string.res_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								TraceDBHelper db = new TraceDBHelper(
										getActivity());
								for (int i = 0; i < data.size(); i++) {
									if (data.get(i).isChecked) {
										db.deleteMain(data.get(i).getId());
									}
								}
								data.clear();
								data.addAll(initDataList());
								db.close();
								adapter.setType(0);
								adapter.setDate(data);
								mHandler.sendEmptyMessage(1);
							}
						});
				builder.setNegativeButton(R.string.res_cancel, null);
				builder.create().show();

			} else {
				showToast(getString(R.string.trace_list_fragment_4));
			}
		}
	}

	/**
	 * After confirmation, joins the ids of the checked rows with commas and hands the string to
	 * deleteLineByIds.
	 */
	private void deleteNetwork() {
		boolean isCheckValue = false;
		if (data != null) {
			for (TraceMain main : data) {
				if (main.isChecked) {
					isCheckValue = true;
					break;
				}
			}
			if (isCheckValue) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(getString(R.string.trace_list_fragment_5));
				builder.setTitle(R.string.res_tips);
				builder.setPositiveButton(R.string.res_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String ids = "";
								for (int i = 0; i < data.size(); i++) {
									if (data.get(i).isChecked) {
										ids += data.get(i).id + ",";
									}
								}
								// Drops the trailing comma. For example, ids 12 and 15 build
								// "12,15,", which becomes "12,15".
								ids = ids.trim().substring(0, ids.length() - 1);
								deleteLineByIds(ids);
							}
						});
				builder.setNegativeButton(R.string.res_cancel, null);
				builder.create().show();

			} else {
				showToast(getString(R.string.trace_list_fragment_4));
			}
		}
	}

	/**
	 * 判断选择是否全部，确定Fragment中点击事件
	 */
	private void judgeIsCheckedAll() {
		// The loop stops at the first unchecked row, leaving false. It ends true only if every row
		// is checked. An empty list leaves the previous value and then reports from it.
		for (TraceMain main : data) {
			if (!main.isChecked) {
				isCheckedAll = false;
				break;
			} else {
				isCheckedAll = true;
			}
		}
		if (isCheckedAll) {
			mListener.listener(3, fragmentType);
		} else {
			mListener.listener(4, fragmentType);
		}
	}

	/**
	 * Acts as a toggle: it flips the flag and applies it to every row, so a second call unchecks
	 * them all. The activity gets no code from this path.
	 */
	private void checkAll() {
		isCheckedAll = !isCheckedAll;
		for (TraceMain main : data) {
			main.setChecked(isCheckedAll);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Opens a helper, reads every main row, closes the helper and returns the list. It runs on
	 * whichever thread calls it.
	 */
	private List<TraceMain> initDataList() {
		TraceDBHelper db = new TraceDBHelper(getActivity());
		List<TraceMain> list = db.getMainAll();
		db.close();
		return list;
	}

	/**
	 * Reloads every time the fragment resumes, including after TraceInfoActivity or the file
	 * browser returns. For non-local types a guest sees the tip instead.
	 */
	public void onResume() {
		super.onResume();
		if (fragmentType == 1) {
			getLineByHouse();
		} else {
			if (!SpUtils.getKeyBoolean(SpUtils.IS_YOUKE, false))
				getLineByTel();
			else {
				swrRefreshLayout.setVisibility(View.GONE);
				tvTip.setText(R.string.footprint_frag_0);
				tvTip.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * The cast throws ClassCastException unless the host is a FootPrintActivity.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
		mListener = (FootPrintActivity) activity;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Here the parameter data is the returned Intent and shadows the list field. Its "files"
		// extra is a comma-separated list handled by ImportDataTask.
		if (resultCode == Activity.RESULT_OK && requestCode == 201) {
			String files = data.getStringExtra("files");
			new ImportDataTask().execute(files);
		}
	}

	/**
	 * One shared reference: each task's onPreExecute replaces it, so overlapping tasks leave only
	 * the latest dialog reachable.
	 */
	private ProgressDialog pd;

	/**
	 * Splits the file list on commas, skips empty entries and imports each file in turn, stopping
	 * at the first failure. Files imported before a failure stay imported. For example,
	 * "a.zip,,b.zip" imports a.zip and then b.zip; an empty string imports nothing and returns
	 * true.
	 */
	private class ImportDataTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// open a progress dialog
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
			String[] arrs = files.split(",");
			DbManager dbManager = new DbManager(getActivity(), pd);
			for (String f : arrs) {
				if (!f.equals("")) {
					ret = dbManager.importDb(f);
					if (!ret) {
						break;
					}
				}
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (pd != null) {
				pd.dismiss();
			}
			if (result) {
				showToast(getString(R.string.footprint_frag_4));
			} else {
				showToast(getString(R.string.footprint_frag_5));
			}
			// Reloads from the database whatever the result, so partial imports still show.
			data.clear();
			data.addAll(initDataList());
			adapter.setDate(data);
			mHandler.sendEmptyMessage(1);
			super.onPostExecute(result);
		}
	}

	/**
	 * For each checked row: posts progress through mHandler, since pd must not be touched from
	 * this thread. It exports the record into a zip named from the current time and uploads that
	 * zip with the user's tel and uid. On retCode "1" it marks the row as backed up. The temporary
	 * zip is deleted after each row.
	 */
	private class LoadUpDataTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// open a progress dialog
			pd = ProgressDialog.show(getActivity(),
					null,
					getString(R.string.trace_info_activity_14), true,
					false);
		}

		@Override
		protected String doInBackground(Void... params) {
			String ret = null;
			boolean isLoadFlag = false;
			TraceDBHelper db = null;
			try {
				db = new TraceDBHelper(getActivity());
				NetEngine ne = new NetEngine(getActivity());
				for (int i = 0; i < data.size(); i++) {
					if (data.get(i).isChecked) {
						isLoadFlag = true;
						mHandler.sendMessage(mHandler.obtainMessage(100,
								getString(R.string.trace_info_activity_17)
										+ data.get(i).memo));
						// This time text, with that character removed, names both the zip and the
						// database path given to the export.
						String time = TimeUtils.getOnlyTime().replace("日", "");
						File file = null;
						boolean zipRes = false;
						String fliePath = ConfigUtils.traceDbDir + "/a" + time
								+ ".zip";
						file = new File(fliePath);
						// Removes any leftover zip of the same name, so the upload cannot pick up
						// an old file.
						if (file.exists()) {
							file.delete();
						}
						zipRes = DbManager.exportZipForUpLoad(data.get(i).id,
								ConfigUtils.traceDbDir + "/a" + time
										+ "/a" + time + ".db",
								getActivity(),mHandler);
						if (zipRes) {
							BaseResult result = ne.postRequestFile(
									BaseResult.class, "avatar", file.getPath(),
									"a", "user_lines_upload", "tel",
									SpUtils.getKeyString(SpUtils.USER_TEL, ""),
									"user_id",
									SpUtils.getKeyString(
											SpUtils.USER_NET_UID, ""));
							// retCode "1" is success. ret keeps only the status of the last row
							// uploaded, and a failed export does not change it.
							if (result.getRetCode().equals("1")) {
								mHandler.sendMessage(mHandler.obtainMessage(
										100,
										data.get(i).memo
												+ getString(R.string.trace_info_activity_15)));
								db.updateMainIsBackup(data.get(i).id, 1);
								ret = getString(R.string.trace_info_activity_15);
							} else {
								mHandler.sendMessage(mHandler.obtainMessage(
										100,
										data.get(i).memo
												+ result.getRetDesc()));
								ret = getString(R.string.trace_info_activity_16);
							}
						} else {
							mHandler.sendMessage(mHandler.obtainMessage(100,
									data.get(i).memo
											+ getString(R.string.trace_info_activity_16)));
						}
						if (file != null) {
							file.delete();
						}
					}
				}
				if (!isLoadFlag) {
					ret = getString(R.string.footprint_frag_6);
				}
			} catch (Throwable e) {
				e.printStackTrace();
				ret = e.toString();
				Logger.e("footprint_loadUp",e.toString());
			} finally {
				if (db != null) {
					db.close();
				}
			}
			return ret;
		}

		@Override
		protected void onPostExecute(String result) {
			// Closes the dialog, reloads local rows (refreshing backup flags), exits edit mode and
			// reports code 5.
			if (pd != null) {
				pd.dismiss();
			}
			showToast(result);
			data.clear();
			data.addAll(initDataList());
			adapter.setType(0);
			adapter.setDate(data);
			mHandler.sendEmptyMessage(1);
			mListener.listener(5, fragmentType);
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Loads the local list off the main thread while the refresh spinner shows. It replaces the
	 * data reference and creates the adapter on the first load.
	 */
	class GetHouseLine extends AsyncTask<Void, Void, List<TraceMain>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			swrRefreshLayout.setRefreshing(true);
		}

		@Override
		protected List<TraceMain> doInBackground(Void... params) {
			return initDataList();
		}

		@Override
		protected void onPostExecute(List<TraceMain> result) {
			super.onPostExecute(result);
			swrRefreshLayout.setRefreshing(false);
			data = result;
			if (data != null) {
				if (adapter == null) {
					adapter = new FootPointAdapter(getActivity(), data,
							fragmentType);
					listView.setAdapter(adapter);
				} else {
					adapter.setDate(data);
					adapter.notifyDataSetChanged();
				}
				mHandler.sendEmptyMessage(1);
			} else {
				tvTip.setVisibility(View.VISIBLE);
				swrRefreshLayout.setVisibility(View.GONE);
			}

		}

	}

	/**
	 * Fetches the user's remote lines. The result is either a parsed LineResult or a String code.
	 */
	class GetLineTask extends AsyncTask<Void, Void, Object> {
		String sex;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			swrRefreshLayout.setRefreshing(true);
		}

		@Override
		protected Object doInBackground(Void... params) {
			// Starts at the no-connection code, so a ParserException or any other swallowed error
			// leaves this value and shows the no-connection toast.
			Object obj = NoConnectException.NO_CONNECTION_EXCEPTION_CODE;
			try {
				NetEngine ne = new NetEngine(getActivity());
				obj = ne.getRequest(LineResult.class, "a", "user_get_line_data",
						"tel", SpUtils.getKeyString(SpUtils.USER_TEL, ""),
						"user_id",
						SpUtils.getKeyString(SpUtils.USER_NET_UID, ""));
			} catch (NoConnectException e) {
				obj = e.getMessage();
			} catch (IOException e) {
				obj = NetUtils.TIME_OUT;
			} catch (ParserException e) {
			} catch (Throwable e) {
			}
			return obj;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			swrRefreshLayout.setRefreshing(false);
			if (result == null) {
				showToast(getString(R.string.abstract_activity_1));
			} else {
				if (result.getClass().equals(String.class)) {
					// Compares by reference, so only the exact constant instances pick these
					// messages. Any other String, such as an exception message that is a different
					// instance, is shown as is.
					if ((String) result == NoConnectException.NO_CONNECTION_EXCEPTION_CODE) {
						showToast(getString(R.string.abstract_activity_2));
					} else if ((String) result == NetUtils.TIME_OUT) {
						showToast(getString(R.string.abstract_activity_3));
					} else {
						showToast((String) result);
					}
				} else {
					// A retCode other than "1" shows the server's description, or a generic
					// message when that is blank.
					if (!((BaseResult) result).getRetCode().equals("1")) {
						showToast(StringUtils
								.isBlank(((BaseResult) result).getRetDesc()) ? getString(R.string.abstract_activity_1)
								: ((BaseResult) result).getRetDesc());
					} else {
						LineResult lr = (LineResult) result;
						// When the server sends no lines, data stays as the cleared empty list and
						// message 1 shows the tip. If data was already null, it stays null and the
						// tip is shown directly.
						if (data != null)
							data.clear();
						List<LineResult.LineData> lines = lr.getRetValue();
						if (lines != null && lines.size() > 0) {
							data = new ArrayList<>();
							// Maps server fields onto TraceMain: line_name becomes memo and length
							// becomes mi.
							for (LineResult.LineData l : lines) {
								TraceMain main = new TraceMain();
								main.beginTime = l.begin_time;
								main.area = l.area;
								main.desc = l.line_desc;
								main.endTime = l.end_time;
								main.id = l.id;
								main.isload = l.is_load;
								main.lineType = l.line_type;
								main.memo = l.line_name;
								main.mi = l.length;
								main.file_path = l.file_path;
								data.add(main);
							}
						}

						if (data != null) {
							if (adapter == null) {
								adapter = new FootPointAdapter(getActivity(),
										data, fragmentType);
								// Reset to type 0 so a refresh always leaves edit mode.
								adapter.setType(0);
								listView.setAdapter(adapter);
							} else {
								adapter.setDate(data);
								adapter.setType(0);
								adapter.notifyDataSetChanged();
							}
							mHandler.sendEmptyMessage(1);
						} else {
							tvTip.setVisibility(View.VISIBLE);
							swrRefreshLayout.setVisibility(View.GONE);
						}
					}
				}
			}
		}
	}

	/**
	 * Swipe-down uses the same branching as onResume.
	 */
	@Override
	public void onRefresh() {
		if (fragmentType == 1) {
			getLineByHouse();
		} else {
			if (!SpUtils.getKeyBoolean(SpUtils.IS_YOUKE, false))
				getLineByTel();
			else {
				swrRefreshLayout.setVisibility(View.GONE);
				tvTip.setText(R.string.footprint_frag_0);
				tvTip.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Only a task still PENDING is cancelled. One already running keeps going, and the last
	 * onPostExecute to finish decides the list.
	 */
	private void getLineByHouse() {
		if (getHouseLine != null
				&& getHouseLine.getStatus() == AsyncTask.Status.PENDING) {
			getHouseLine.cancel(true);
		}
		getHouseLine = new GetHouseLine();
		getHouseLine.execute();
	}

	private void getLineByTel() {
		if (getlinetask != null && getlinetask.getStatus() == AsyncTask.Status.PENDING) {
			getlinetask.cancel(true);
		}
		getlinetask = new GetLineTask();
		getlinetask.execute();
	}

	private void deleteLineByIds(String ids) {
		if (deleteLineByIds != null
				&& deleteLineByIds.getStatus() == AsyncTask.Status.PENDING) {
			deleteLineByIds.cancel(true);
		}
		deleteLineByIds = new DeleteLineByIds();
		deleteLineByIds.execute(ids);
	}

	/**
	 * Deletes the comma-joined ids on the server. On success it refetches the remote list through
	 * getLineByTel, whose result also leaves edit mode. Errors map to toasts the same way as in
	 * GetLineTask.
	 */
	class DeleteLineByIds extends AsyncTask<String, Void, Object> {
		String sex;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = ProgressDialog.show(getActivity(), null,
					getString(R.string.footprint_frag_7), true, false);
		}

		@Override
		protected Object doInBackground(String... params) {
			Object obj = NoConnectException.NO_CONNECTION_EXCEPTION_CODE;
			try {
				NetEngine ne = new NetEngine(getActivity());
				obj = ne.getRequest(BaseResult.class, "a", "user_del_line",
						"tel", SpUtils.getKeyString(SpUtils.USER_TEL, ""),
						"id", params[0]);
			} catch (NoConnectException e) {
				obj = e.getMessage();
			} catch (IOException e) {
				obj = NetUtils.TIME_OUT;
			} catch (ParserException e) {
			} catch (Throwable e) {
			}
			return obj;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			pd.dismiss();
			if (result == null) {
				showToast(getString(R.string.abstract_activity_1));
			} else {
				if (result.getClass().equals(String.class)) {
					if ((String) result == NoConnectException.NO_CONNECTION_EXCEPTION_CODE) {
						showToast(getString(R.string.abstract_activity_2));
					} else if ((String) result == NetUtils.TIME_OUT) {
						showToast(getString(R.string.abstract_activity_3));
					} else {
						showToast((String) result);
					}
				} else {
					if (!((BaseResult) result).getRetCode().equals("1")) {
						showToast(StringUtils
								.isBlank(((BaseResult) result).getRetDesc()) ? getString(R.string.abstract_activity_1)
								: ((BaseResult) result).getRetDesc());
					} else {
						showToast(((BaseResult) result).getRetDesc());
						if (!SpUtils.getKeyBoolean(SpUtils.IS_YOUKE, false))
							getLineByTel();
						else {
							swrRefreshLayout.setVisibility(View.GONE);
							tvTip.setText(R.string.footprint_frag_0);
							tvTip.setVisibility(View.VISIBLE);
						}

					}
				}
			}
		}
	}
}
