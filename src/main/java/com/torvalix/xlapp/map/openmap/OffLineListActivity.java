/*
 * Lists the offline map archives found in the osmdroid folder on external storage, opens a tapped
 * one in OffLineShowActivity, and deletes a row's file after the user confirms. Each file's row
 * data is parsed from its name into the shared dataList, which the SimpleAdapter reads and a
 * ViewBinder turns into per-row delete buttons. A result from OffLineSelectorActivity becomes a
 * DownloadEntity (tile URL template, destination zip, temp folder, zoom range, bounds) stored
 * through DownloadDBHelper, and initData then lists pending downloads next to finished zip
 * archives. DownloadTask wraps one OffLineDownTools run in an AsyncTask, relays its handler
 * messages to the UI, and saves progress to the database when paused or stopped.
 */
package com.torvalix.xlapp.map.openmap;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.common.activities.AbstractActivity;
import com.torvalix.xlapp.db.DownloadDBHelper;
import com.torvalix.xlapp.map.FileTools;
import com.torvalix.xlapp.map.IMapActivity;
import com.torvalix.xlapp.map.MapConstants;
import com.torvalix.xlapp.utils.DialogUtil;
import com.torvalix.xlapp.utils.StringTools;
import com.torvalix.xlapp.view.CustomDialog;
import com.torvalix.xlapp.view.CustomNavBar;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.osmdroid.tileprovider.modules.ArchiveFileFactory;
import org.osmdroid.util.BoundingBox;

/**
 * initFiles and initData both refill the same dataList instance the adapter was built with, so a
 * refresh must clear and add to that list rather than assign a new one, or the adapter keeps
 * showing stale rows.
 */
public class OffLineListActivity extends AbstractActivity {
    private static final String TAG = "OffLineListActivity";

    private ListView listView;
    private SimpleAdapter adapter;
    /**
     * Each row is a map of string keys to values; which keys exist depends on whether initFiles or
     * initData built the row.
     */
    private List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();

    private ProgressDialog pd; //删除文件时显示的进度框
    private LinearLayout empty_layout;

    private String rootPath;
    /**
     * Static, so it is shared by every instance of this activity; a DownloadTask removes itself in
     * onPostExecute, and findTaskByEntityId searches it by entity id.
     */
    private static List<DownloadTask> taskList = new ArrayList<DownloadTask>();

    @Override
    public void onMyCreate(Bundle savedInstanceState) {
        setContentView(R.layout.offline_list_activity);
        getIntent();

        String city; //title name
        city = getString(R.string.offline_list_activity_3);

        //设置标题
        titleBar.setCenterText(city);

        //根目录路径
        rootPath = MapConstants.OSMDROID_PATH.getPath();
        empty_layout = (LinearLayout) findViewById(R.id.empty_layout);
        listView = (ListView) findViewById(R.id.listView);
        //设置点击事件监听器
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                //获取部分相关参数
                String north = (String) dataList.get(position).get("north");
                String east = (String) dataList.get(position).get("east");
                String south = (String) dataList.get(position).get("south");
                String west = (String) dataList.get(position).get("west");
                String zoomMax = (String) dataList.get(position).get("txtLevel");
                String filename = (String) dataList.get(position).get("txtPath");
                String mapType = (String) dataList.get(position).get("txtMapType");

                //跳转到地图显示页面
                Intent intent = new Intent(OffLineListActivity.this, OffLineShowActivity.class);
                // The bounds and level arrive as strings cut from the file name, so they are
                // parsed here; for "park_..._16_40.1_116.5_39.9_116.2" north is 40.1, east 116.5,
                // south 39.9, west 116.2 and zoomMax 16, while zoomMin is fixed at 12 rather than
                // read from the row.
                intent.putExtra("north", Double.parseDouble(north));
                intent.putExtra("east", Double.parseDouble(east));
                intent.putExtra("south", Double.parseDouble(south));
                intent.putExtra("west", Double.parseDouble(west));
                intent.putExtra("zoomMax", Integer.parseInt(zoomMax));
                intent.putExtra("zoomMin", 12);
                intent.putExtra("mapType", mapType);
                intent.putExtra("filename", filename);
                startActivity(intent);
            }
        });
        listView.setDividerHeight(2);
        // The keys and view ids pair up by position, so txtFileName is shown in the txtPath view
        // and the absolute path under txtPath is handed to layoutTop, which only the ViewBinder
        // below knows how to bind.
        adapter = new SimpleAdapter(this, dataList, R.layout.offline_list_item,

                new String[]{"txtContent","txtTime", "txtFileName","txtSize","txtLevel", "txtPath"},
                new int[]{R.id.txtContent,R.id.txtTime,R.id.txtPath,R.id.txtSize,R.id.txtLevel, R.id.layoutTop});

        //设置适配器的视图绑定，适用于有不同数据类型的适配器
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                // Only layoutTop gets custom binding, with the row's absolute path as data;
                // returning true tells SimpleAdapter the view is handled, and returning false lets
                // it apply its default text binding to the other views.
                if(view.getId() == R.id.layoutTop){
                    final Button btnDelete = (Button) view.findViewById(R.id.btnDelete);
                    Button btnStartStop = (Button) view.findViewById(R.id.btnStartStop);
                    LinearLayout layoutBottom = (LinearLayout) view.findViewById(R.id.layoutButtom);
                    final TextView view1 = (TextView) view.findViewById(R.id.txtProgress);
                    ProgressBar bar = (ProgressBar) view.findViewById(R.id.progressBar1);

                    // Captured per row, so each delete button acts on the file of the row it was
                    // bound for.
                    final String filename = (String)data;
                    btnDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DialogUtil.showDialogOkCancel(OffLineListActivity.this, null, getString(R.string.offline_list_activity_11),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Removes the archive and then a sibling file with the
                                            // same name plus "-journal"; either delete may fail
                                            // without stopping the other, and initFiles then
                                            // rescans the folder so the list reflects what is
                                            // really on disk.
                                            File file = new File(filename);
                                            boolean ret = file.delete();
                                            Logger.d("delete file ret = " + ret);

                                            File f = new File(filename + "-journal");
                                            boolean j = f.delete();
                                            Logger.d("delete journal file ret = " + ret + ", j = " + j);

                                            initFiles();
                                        }
                                    });
                        }
                    });
                    Logger.d("setViewBinder.setViewValue filename = "+filename);
                    // Offline archives have no running download, so the progress area and the
                    // start/stop button are hidden for every row bound here.
                    layoutBottom.setVisibility(View.GONE);
                    btnStartStop.setVisibility(View.GONE);
                    return true;
                } else {
                    return false;
                }
            }
        });

        listView.setAdapter(adapter);

        // First scan of the folder; onResume scans again each time the activity returns to the
        // front.
        initFiles();

        titleBar = (CustomNavBar) findViewById(R.id.titleBar);
        // The right-hand text of the nav bar opens the selector with request code 100, the same
        // code onClickAdd uses and onActivityResult checks.
        titleBar.setOnItemclickListner(CustomNavBar.ClickType_RIGHT_TEXT, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(OffLineListActivity.this, OffLineSelectorActivity.class);
                startActivityForResult(intent, 100);
            }
        });
    }

    /**
     * Built during construction of the activity, so it runs on the main looper; message 0, sent
     * after a background delete, dismisses the progress dialog and rebuilds the list on the UI
     * thread.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 0){
                if(pd != null){
                    pd.dismiss();
                }
                initData();
                adapter.notifyDataSetChanged();
            }
        };
    };
    //删除文件
    private void deleteFile(final String path, final String imgPath) {
        // The dialog is shown before the thread starts, and the thread touches no views itself: it
        // deletes a directory recursively or a single file, then the preview image, and posts
        // message 0 so mHandler updates the UI.
        pd = ProgressDialog.show(OffLineListActivity.this, null, getString(R.string.offline_list_activity_0)); //显示删除提示
        new Thread() {
            @Override
            public void run() {
                Logger.d("DeleteTask doInBackground=" + path + ", imgPath=" + imgPath);
                File f = new File(path);
                if(f.isDirectory()) {
                    FileTools.deleteDir(f);
                } else {
                    f.delete();
                }

                File fimg = new File(imgPath);
                fimg.delete();

                mHandler.sendEmptyMessage(0);
            }
        }.start();
    }

    /**
     * Runs one DownloadEntity through OffLineDownTools on a background thread and returns true on
     * completion, or false when offline or paused.
     */
    public class DownloadTask extends AsyncTask<Void, Integer, Boolean> {
        Button btnPause;
        /**
         * doInBackground declares locals with these same values and passes those, so changing only
         * these fields does not change what run receives.
         */
        final int pThreadCount = 5; //线程数

        final String pFileAppendix = "/";

        DownloadEntity entity;
        OffLineDownTools odt;

        ProgressBar progress;
        TextView txtProgress;

        /**
         * Set in onPreExecute, which runs on the UI thread before doInBackground reads it.
         */
        private boolean isConnected = true; //网络是否存在
        private boolean isPause = false;

        public DownloadTask(DownloadEntity entity, ProgressBar progress, TextView txtProgress) {
            super();
            // This handler runs on the looper of the thread that builds the task; MSG_STOPPED
            // re-enables the pause button with the resume text, MSG_PROGRESS carries an int pair
            // forwarded as primary and secondary progress, and MSG_FINISHED marks the button
            // finished and disables it.
            odt = new OffLineDownTools(new Handler() {
                @SuppressLint("HandlerLeak")
                @Override
                public void handleMessage(Message msg) {
                    if(msg.what == OffLineDownTools.MSG_STOPPED){ //用户中断下载
                        if(btnPause != null){
                            btnPause.setText(R.string.btn_goon);
                            btnPause.setEnabled(true);
                        }
                    } else if(msg.what == OffLineDownTools.MSG_PROGRESS){
                        int[] ps = (int[])msg.obj;
                        publishProgress(ps[0], ps[1]);
                    } else if(msg.what == OffLineDownTools.MSG_FINISHED){ //下载完成
                        if(btnPause != null){
                            btnPause.setText(R.string.btn_finish);
                            btnPause.setEnabled(false);
                        }
                    }
                }
            });

            this.entity = entity;

            this.progress = progress;
            // The bar is made visible as soon as the task is created, before any progress arrives.
            this.progress.setVisibility(View.VISIBLE);

            this.txtProgress = txtProgress;
        }

        /**
         * isPause is set before cancelling so that, once run returns, doInBackground reports
         * false; the current bar value is stored under the entity id, and the button stays
         * disabled until MSG_STOPPED re-enables it.
         */
        public void pause(Button pauseBtn){
            isPause = true;
            btnPause = pauseBtn;
            if(btnPause != null){
                btnPause.setText(R.string.offline_list_activity_13);
                btnPause.setEnabled(false);
            }
            if(progress != null){
                DownloadDBHelper db = new DownloadDBHelper(OffLineListActivity.this);
                db.updateMain(entity.id, progress.getProgress());
                db.close();
            }
            odt.cancel();
        }

        public boolean isPause(){
            return isPause;
        }

        /**
         * Rebinds the task to a new row's views, so later progress and handler messages update the
         * row now on screen.
         */
        public void setProgress(ProgressBar progress, Button btn, TextView txtProgress) {
            this.progress = progress;
            btnPause = btn;
            this.progress.setVisibility(View.VISIBLE);
            this.txtProgress = txtProgress;
        }

        /**
         * Returns 0 when there is no entity, the same id initData gives to rows for finished
         * archives.
         */
        public int getEntityId(){
            return entity != null ? entity.id : 0;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            //网络不存在，取消任务
            if (!isConnected) return false;

            Logger.d("\u5f00\u59cb\u4e0b\u8f7d.....");

            // These fields come from the entity that onActivityResult filled in and saved to the
            // database.
            String pServerURL = entity.pServerURL;
            String pDestinationFile = entity.pDestinationFile;
            String pTempFolder = entity.pTempFolder;
            int pThreadCount = 5;
            String pFileAppendix = "/";

            // now you start downloading
            odt.run(pServerURL, pDestinationFile, pTempFolder, pThreadCount, pFileAppendix,entity.pMinZoom, entity.pMaxZoom,
                    entity.pNorth, entity.pSouth,
                    entity.pEast, entity.pWest);

            // A paused run returns false, so onPostExecute saves progress instead of deleting the
            // database row.
            if(isPause) return false;

            // Fills both the primary and the secondary bar on success.
            publishProgress(100, 100);
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //判断网络是否存在
            ConnectivityManager cManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo gives null with no active network, which counts as offline
            // here; the task then shows zero progress and a notice, and doInBackground returns
            // false straight away.
            NetworkInfo info = cManager.getActiveNetworkInfo();
            if (info != null && info.isAvailable()) {
                isConnected = true;
            } else {
                isConnected = false;
                publishProgress(0, 0);
                DialogUtil.showDialog(OffLineListActivity.this, getString(R.string.res_tips),
                        getString(R.string.offline_list_activity_14), false);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if(progress != null) {
                // values[0] drives the primary bar and the percent text, values[1] the secondary
                // bar; for example (42, 60) shows "42%".
                int p1 = values[0];
                progress.setProgress(p1);
                progress.setSecondaryProgress(values[1]);

                txtProgress.setText(p1 + "%");
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            Logger.d("onPostExecute taskList.size=" + taskList.size());
            // The task leaves the shared list whatever its outcome.
            taskList.remove(this);
            Logger.d("onPostExecute removed taskList.size=" + taskList.size());

            // On success the database row is deleted and the list rebuilt, so the entry moves from
            // pending to finished archive; otherwise the bar value is saved so the entry is listed
            // again with its progress.
            if(aBoolean){
                DownloadDBHelper db = new DownloadDBHelper(OffLineListActivity.this);
                db.deleteMain(entity.id);
                db.close();
                initData();
                adapter.notifyDataSetChanged();
                Logger.d("\u4efb\u52a1\u7ed3\u675f\uff01\u4e0b\u8f7d\u6570\u636e\u6210\u529f\u7ed3\u675f\uff01\u5220\u9664download data id=" + entity.id);
            } else if(progress != null){
                DownloadDBHelper db = new DownloadDBHelper(OffLineListActivity.this);
                db.updateMain(entity.id, progress.getProgress());
                db.close();
                Logger.d("\u4efb\u52a1\u7ed3\u675f\uff01\u6682\u505c\u4efb\u52a1 id="+entity.id+", progress="+progress.getProgress());
            }
        }
    }

    /**
     * 删除文件及其预览图。
     * */
    private class DeleteTask extends AsyncTask<String, Void, Boolean> {
        /**
         * This task keeps its own dialog, separate from the activity's pd field.
         */
        ProgressDialog pd;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = ProgressDialog.show(OffLineListActivity.this, null, getString(R.string.offline_list_activity_0)); //显示删除提示
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // params[0] is the map path (a directory is removed recursively) and params[1] its
            // preview image; any exception returns false, but onPostExecute refreshes the list
            // either way.
            try {
                String path = params[0];
                Logger.d("DeleteTask doInBackground=" + path + ", imgPath=" + params[1]);
                File f = new File(path);
                if(f.isDirectory()) {
                    FileTools.deleteDir(f);
                } else {
                    f.delete();
                }

                File fimg = new File(params[1]);
                fimg.delete();
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if(pd != null){
                pd.dismiss();
            }
            initData();
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Linear scan returning the first task whose entity id matches, or null when the list is empty
     * or nothing matches.
     */
    private DownloadTask findTaskByEntityId(int id){
        DownloadTask dt = null;
        if(taskList != null && taskList.size() >= 1){
            for (DownloadTask dtt : taskList) {
                if(dtt.getEntityId() == id){
                    dt = dtt;
                    break;
                }
            }
        }
        return dt;
    }

    /**
     * 扫描离线地图文件并刷新列表。
     * */
    private void initFiles(){
        // Only the top level of this folder is scanned; subfolders are skipped, and a file is kept
        // only if osmdroid's ArchiveFileFactory has its lowercased extension registered.
        File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/osmdroid/");
        if (f.exists()) {
            // listFiles gives null when the folder cannot be read; the list is then left as it was
            // and no message is shown.
            File[] list = f.listFiles();
            if (list != null) {
                List<Map<String, Object>> fileList = new ArrayList<Map<String, Object>>();
                for (int i = 0; i < list.length; i++) {
                    if (!list[i].isDirectory()) {
                        String name = list[i].getName().toLowerCase();
                        if (name.contains(".")) {
                            // Takes the text after the last dot, so "Park.Map.SQLITE" gives
                            // "sqlite"; a name ending in a dot gives an empty extension and is
                            // skipped.
                            name = name.substring(name.lastIndexOf(".") + 1);
                            if (name.length() == 0)
                                continue;
                            if (ArchiveFileFactory.isFileExtensionRegistered(name)) {
                                File file = list[i];
                                Map<String, Object> map = new HashMap<String, Object>();
                                // The file name, minus its extension, is split on "_" into
                                // name_mapType_maxZoom_north_east_south_west; e.g.
                                // "park_GoogleMap_16_40.1_116.5_39.9_116.2.sqlite" gives seven
                                // parts. Files with fewer than seven parts are skipped, so the
                                // click handler can always parse the four bounds and the level.
                                String[] names = file.getName().substring(0, file.getName().lastIndexOf(".")).split("_");
                                if(names.length >= 7) {
                                    map.put("txtContent", names[0]);
                                    map.put("txtTime", StringTools.sdf_full.format(new Date(file.lastModified())));
                                    // Bytes to megabytes with two decimals; Locale.ROOT keeps a
                                    // dot as the separator, so 3,145,728 bytes shows "3.00 MB".
                                    map.put("txtSize", String.format(Locale.ROOT, "%.2f MB", file.length() / 1024.0 / 1024.0));
                                    map.put("txtMapType", names[1]);
                                    map.put("txtLevel", names[2]);
                                    map.put("north", names[3]);
                                    map.put("east", names[4]);
                                    map.put("south", names[5]);
                                    map.put("west", names[6]);

                                    map.put("txtFileName", file.getName());
                                    map.put("txtPath", file.getAbsolutePath());
                                    fileList.add(map);
                                }
                            }
                        }
                    }
                }
                // The new rows are gathered first and swapped in together, so a failed scan never
                // leaves the list half cleared.
                dataList.clear();
                dataList.addAll(fileList);
                adapter.notifyDataSetChanged();
                // The empty-state layout is shown only when no archive passed the checks.
                empty_layout.setVisibility(dataList.size() > 0 ? View.GONE : View.VISIBLE);
            }
        } else {
            // A missing folder only raises a toast; dataList keeps its previous rows.
            Toast.makeText(this, f.getAbsolutePath() + " dir not found!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rebuilds dataList from rootPath: pending downloads from the database come first, then the
     * folder's .zip files; nothing is rebuilt when the folder cannot be listed.
     */
    private void initData() {
        Logger.d("initData rootPath=" + rootPath);
        File root = new File(rootPath);

        if(root.listFiles() != null) {
            // Directories sort before files, then newer lastModified first; with times 1000 and
            // 2000, the 1000 file gets 1 and goes after the 2000 one.
            List<File> fs = Arrays.asList(root.listFiles());
            //排序:目录优先,默认按时间最新排序
            Collections.sort(fs, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    if (o1.isDirectory() && o2.isFile())
                        return -1;
                    if (o1.isFile() && o2.isDirectory())
                        return 1;

                    return (o1.lastModified() <= o2.lastModified()) ? 1 : -1;
                }
            });

            dataList.clear();
            Map<String, Object> map;
            //未下载完的显示
            DownloadDBHelper db = new DownloadDBHelper(this);
            List<DownloadEntity> list = db.getMainAll();
            db.close();
            for (DownloadEntity entity : list) {
                map = new HashMap<String, Object>();
                // Names follow the form built in onActivityResult, name_mapType_zoomMin_zoomMax;
                // "park_CycleMap_10_15" gives the level prefix plus "10_15".
                String[] names = entity.name.split("_");
                String level = getString(R.string.offline_list_activity_1);
                try{
                    // With fewer than four parts the index throws, the catch keeps the default
                    // label, and the row is still added.
                    level = getString(R.string.offline_list_activity_2)+names[2] + "_" + names[3];
                    level = level.replace(".zip", "");
                } catch(Exception e){

                }
                map.put("txtContent", names[0]);
                // A pending download has no file yet, so it is stamped with the current time and
                // an unknown size.
                map.put("txtTime", StringTools.sdf_full.format(new Date()));
                map.put("txtSize", "-- MB");
                map.put("txtLevel", level);
                File f = new File(entity.pDestinationFile);
                map.put("txtPath", f.getName());
                map.put("path", f.getAbsolutePath());
                // The preview image path is the archive path with .png in place of .zip.
                map.put("img", f.getPath().replace(".zip", ".png"));
                map.put("entity", entity);
                dataList.add(map);
                Logger.d("initData DownloadEntity id=" + entity.id + " name="+entity.name);
            }
            for (File f : fs) {
                if(f.getPath().endsWith(".zip")){
                    String[] names = f.getName().split("_");
                    String level = getString(R.string.offline_list_activity_1);
                    try{
                        // Here the parts come from the file name, so names[3] carries ".zip" (for
                        // example "15.zip"), which the replace below strips.
                        level = getString(R.string.offline_list_activity_2)+names[2] + "_" + names[3];
                        level = level.replace(".zip", "");
                    } catch(Exception e){
                        e.printStackTrace();
                    }
                    map = new HashMap<String, Object>();
                    map.put("txtContent", names[0]);
                    map.put("txtTime", StringTools.sdf_full.format(new Date(f.lastModified())));
                    map.put("txtLevel", level);
                    double size = f.length()/1024.0/1024;
                    map.put("txtSize", StringTools.nround(size, 2) + " MB");
                    map.put("txtPath", f.getName());
                    map.put("path", f.getAbsolutePath());
                    map.put("img", f.getPath().replace(".zip", ".png"));
                    // An entity with id 0 marks an archive found on disk that has no database row.
                    DownloadEntity entity = new DownloadEntity();
                    entity.id = 0;
                    entity.pDestinationFile = f.getPath();
                    map.put("entity", entity);
                    dataList.add(map);
                    Logger.d("initData fileName=" + f.getName());
                }
            }
        }

        // Shows the empty-state layout only when neither source produced a row.
        if (dataList.size() > 0) {
            empty_layout.setVisibility(View.GONE);
        } else {
            empty_layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the selector with request code 100, the same as the nav-bar action.
     */
    public void onClickAdd(View v) {
        Intent intent = new Intent();
        intent.setClass(this, OffLineSelectorActivity.class);
        startActivityForResult(intent, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK && requestCode == 100){
            // Missing zoom extras fall back to 1.
            int zoomMin = data.getIntExtra("zoomMin", 1);
            int zoomMax = data.getIntExtra("zoomMax", 1);
            String type  = data.getStringExtra("mapType");
            // The mapType extra must be the exact name of a MapType constant; valueOf throws on a
            // null or unknown name.
            IMapActivity.MapType mMapType = IMapActivity.MapType.valueOf(type);
            String name = data.getStringExtra("name");
            BoundingBox box = (BoundingBox)data.getSerializableExtra("box");
            Logger.d("onActivityResult name=" + name);
            // The name encodes the area, map type and zoom range, such as "park_CycleMap_10_15",
            // and initData parses it back in that order.
            String fn = name + "_" + mMapType.name() + "_" + zoomMin + "_" + zoomMax;
            // The scale is capped at 1.5: a density of 3.0 sends scale=1.5, while 1.0 stays
            // scale=1.0.
            float density = getResources().getDisplayMetrics().density;
            if(density > 1.5){
                density = 1.5f;
            }
            String pServerURL;
            // Each template holds three %d placeholders in zoom, x, y order; the first three types
            // carry the scale and language in the query, and any other type uses the default tile
            // server.
            switch (mMapType){
                case GoogleMap:
                    pServerURL = "http://mt2.google.cn/vt/lyrs=m&hl=zh-CN&gl=cn&scale="+density+"&z=%d&x=%d&y=%d&.png";
                    break;
                case GoogleSatellite:
                    pServerURL = "http://mt2.google.cn/vt/lyrs=y&hl=zh-CN&gl=cn&scale="+density+"&z=%d&x=%d&y=%d&.png";
                    break;
                case GoogleTerrain:
                    pServerURL = "http://mt2.google.cn/vt/lyrs=p&hl=zh-CN&gl=cn&scale="+density+"&z=%d&x=%d&y=%d&.png";
                    break;
                case CycleMap:
                    pServerURL = "http://b.tile.opencyclemap.org/cycle/%d/%d/%d.png";
                    break;
                default:
                    pServerURL = "http://b.tile.openstreetmap.org/%d/%d/%d.png";
            }

            Logger.d("pServerURL=" + pServerURL);
            // The zip is stored under the osmdroid folder with the name built above, and the temp
            // folder is named after the map type.
            String pDestinationFile = MapConstants.OSMDROID_PATH.getPath() + "/" + fn + ".zip";
            String pTempFolder = MapConstants.OSMDROID_PATH.getPath() + "/" + mMapType.name();

            DownloadEntity entity = new DownloadEntity();
            entity.name = fn;
            entity.pServerURL = pServerURL;
            entity.pDestinationFile = pDestinationFile;
            entity.pTempFolder = pTempFolder;
            entity.pMinZoom = zoomMin;
            entity.pMaxZoom = zoomMax;
            entity.pNorth = box.getLatNorth();
            entity.pWest = box.getLonWest();
            entity.pSouth = box.getLatSouth();
            entity.pEast = box.getLonEast();
            // Only a database row is written here; no download starts, and initData lists the
            // entity as pending.
            DownloadDBHelper db = new DownloadDBHelper(this);
            db.insertMain(entity);
            db.close();

            initData();
            adapter.notifyDataSetChanged();
        }
    }

    public void onClickClose(View v) {
        finish();
    }

    public void onClickHelp(View v){
        // A cancelable help dialog whose OK button only dismisses it.
        final CustomDialog dialog = new CustomDialog(this);
        dialog.setCancelable(true);
        dialog.setTitle(R.string.offline_list_activity_15);
        dialog.setMessage(getString(R.string.offline_list_activity_16));
        dialog.setOnYesListener(getString(R.string.res_ok),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        //点击事件
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Rescans on every resume so files added or removed elsewhere appear in the list.
        initFiles();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the analytics resume call in onResume.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
