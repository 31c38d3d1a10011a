/*
 * Lets the user browse storage, list only directories and files whose extensions match a filter,
 * tick files, and hand the ticked paths back to the caller as one comma-joined string. onCreate
 * picks the filter from the "ext" extra and the start folder from the "path" extra, then
 * browseToWhere lists and sorts a directory and fill turns it into IconText rows in
 * mDirectoryList, which backs the list adapter. Clicking a row toggles a file's tick or enters a
 * directory. A long click stores a path in MapConstants.FILE_PATH and opens the delete dialog,
 * which later reads that same shared field.
 */
package com.torvalix.xlapp.common.filebrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.map.MapConstants;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 选择要查看的文件.
 */
public class FileBrowser extends Activity implements CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "FileBrowser";
    public static final String AUTO_FLAG = "AUTO_FLAG";
    private ProgressDialog progressDialog;


    private static final int searchCount = 60;
    /**
     * Dialog id passed to showDialog by the long-click handler and matched in onCreateDialog.
     */
    private static final int DELETEFILE = 2;

    private TextView title;

    private ListView listFileBrowser;
    private View emptyLayout1;
    private View btnReturn, btnFileAuto;
    private Button btnSelect;

    private static boolean IS_CONTINUE = true;
    private static List<IconText> listFileBrowserAutoContent = new ArrayList<>();

    /**
     * Fixed at RELATIVE, so rows hold bare names and the click handlers rebuild full paths by
     * joining mCurrentDirectory with the row text.
     */
    private final DISPLAYMODE mDisplayMode = DISPLAYMODE.RELATIVE;
    /**
     * Rows for the directory on screen, rebuilt from fresh objects by fill; click handlers index
     * it with the row id.
     */
    private List<IconText> mDirectoryList = new ArrayList<>();
    /**
     * Replaced only when browseToWhere is given a directory, so it always names the directory
     * whose rows are listed.
     */
    private File mCurrentDirectory = new File("/sdcard/");
    private IconTextListAdapter mDirectoryListAdapter;

    /**
     * Default extension filter; checkEnds lower-cases only the file name, so every entry here must
     * be lower-case to match.
     */
    private String[] fileEnds = {".txt", ".kml", ".csv", ".kmz"};

    /**
     * Sets up the views and listeners, picks the filter and start folder from the intent extras,
     * then lists that folder.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // 去掉系统标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.files_list);
        title = (TextView) findViewById(R.id.title);

        // 文件列表
        listFileBrowser = (ListView) findViewById(R.id.listFileBrowser);
        listFileBrowser.setOnItemClickListener(new ListOnItemClick());
        listFileBrowser.setOnItemLongClickListener(onItemLongClickListener);
        emptyLayout1 = this.findViewById(R.id.empty1_layout);
        // 返回
        btnReturn = findViewById(R.id.btnReturn);
        btnReturn.setOnClickListener(new BtnReturnOnClickListener());
        // 自动开始
        btnFileAuto = findViewById(R.id.btnFileAuto);
        btnFileAuto.setOnClickListener(new BtnFileAutoOnClickListener());
        // 全选/反选
        btnSelect = (Button) findViewById(R.id.btnSelect);
        btnSelect.setOnClickListener(new BtnSelectOnClickListener());

        // A missing card only raises a toast; browsing is still attempted below.
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (!sdCardExist) {
            Toast.makeText(this, "SD卡挂载错误", Toast.LENGTH_LONG).show();
        }

        // An unknown or missing "ext" keeps the four default endings; for example ext="kml"
        // narrows the list to .kml and .kmz files.
        if (getIntent() != null) {
            if (getIntent().getStringExtra("ext") != null) {
                String ext = getIntent().getStringExtra("ext");

                if (ext.equals("db")) {
                    fileEnds = new String[]{
                            ".db",
                    };

                } else if (ext.equals("kml")) {
                    fileEnds = new String[]{
                            ".kml",
                            ".kmz",
                    };
                } else if (ext.equals("zip")) {
                    fileEnds = new String[]{
                            ".zip",
                    };
                } else if (ext.equals("bin")) {
                    fileEnds = new String[]{
                            ".bin",
                    };
                }
            }
        }
        // Starts at the external storage root unless "path" names an existing path; an empty or
        // missing value falls back to the root. An existing path that is a file only sets the
        // title, since browseToWhere lists directories only.
        try {
            File fpath = Environment.getExternalStorageDirectory();
            if (getIntent() != null) {
                if (getIntent().getStringExtra("path") != null) {
                    String path = getIntent().getStringExtra("path");
                    if (!path.equals("")) {
                        File nowPath = new File(path);
                        if (nowPath.exists()) {
                            fpath = nowPath;
                        }
                    }
                }
            }
            Logger.d("fpath=" + fpath.getPath());
            browseToWhere(fpath);

        } catch (Exception ex) {
            Logger.e("onCreate read sd card error.", ex);
            // Any failure during the first listing is shown in a dialog whose button only closes
            // it.
            new AlertDialog.Builder(FileBrowser.this)
                    .setMessage("step:7, " + ex.getMessage() + ", /n" + ex.toString())
                    .setPositiveButton(
                            "下一步", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
        }

    }

    // 帮助
    public void onClickHelp(View v) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Does nothing when the parent is "/", so browsing stops one level below the root; fill hides
     * the back row in the same case.
     */
    private void upOneLevel() {
        if (!mCurrentDirectory.getParent().equals("/")) {
            browseToWhere(mCurrentDirectory.getParentFile());
        }
    }

    private enum DISPLAYMODE {
        ABSOLUTE, RELATIVE
    }

    /**
     * 读取目录路径.
     *
     * @param aDirectory 当前目录
     */
    private void browseToWhere(File aDirectory) {
        if (mDisplayMode == DISPLAYMODE.RELATIVE) {
            setTitle(aDirectory.getAbsolutePath() + " - " + getString(R.string.app_name));
        }
        // Shows the storage root as a label; if the root is /mnt/sdcard, /mnt/sdcard/maps is shown
        // as SD卡/maps.
        String path = aDirectory.getPath();
        path = path.replace(Environment.getExternalStorageDirectory().getPath(), "SD卡");
        Logger.d("path=" + path + ", sd=" + Environment.getExternalStorageDirectory().getPath());

        title.setText(path);
        // A non-directory only updates the title; the current directory and rows stay, which lets
        // a file click keep the selections.
        if (aDirectory.isDirectory()) {
            mCurrentDirectory = aDirectory;
            // listFiles() returns null when the directory cannot be read; that case is shown as
            // an empty listing.
            File[] listed = aDirectory.listFiles();
            List<File> files = Arrays.asList(listed != null ? listed : new File[0]);
            // Directories sort before files, then names compare case-sensitively, so "B" comes
            // before "a".
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    if (o1.isDirectory() && o2.isFile()) {
                        return -1;
                    } else if (o1.isFile() && o2.isDirectory()) {
                        return 1;
                    } else {
                        return o1.getName().compareTo(o2.getName());
                    }
                }
            });
            fill(files);
        }
    }

    /**
     * 读取图标.
     *
     * @param files
     */
    private void fill(List<File> files) {
        if (files != null) {
            mDirectoryList.clear();
            // The back row's text must match the string ListOnItemClick tests for; it carries an
            // empty path and counts as a non-directory.
            if (!mCurrentDirectory.getParent().equals("/")) {
                mDirectoryList.add(new IconText(
                        "返回上级目录",
                        getResources().getDrawable(R.drawable.ic_menu_revert),
                        0,
                        "",
                        false
                ));
            }

            for (File currentFile : files) {
                String fileName = currentFile.getName();
                // Hidden names starting with a dot are never listed.
                if (dotStart(fileName)) {
                    continue;
                }
                Drawable currentIcon;
                String path = "";
                // Directories are always listed; files only when their extension passes checkEnds,
                // and only file rows carry an absolute path.
                if (currentFile.isDirectory()) {
                    currentIcon = getResources().getDrawable(R.drawable.folder32);
                } else {
                    if (checkEnds(fileName, fileEnds)) {
                        currentIcon = getResources().getDrawable(
                                R.drawable.category_icon_document);
                        path = currentFile.getAbsolutePath();
                    } else {
                        continue;
                    }
                }

                switch (mDisplayMode) {
                    case ABSOLUTE:
                        // The third argument is 0 for a directory and 1 for a file.
                        mDirectoryList.add(new IconText(currentFile.getPath(),
                                currentIcon, currentFile.isDirectory() ? 0
                                : 1, path, currentFile.isDirectory()));
                        break;
                    case RELATIVE:
                        mDirectoryList.add(new IconText(currentFile.getName(), currentIcon,
                                currentFile.isDirectory() ? 0
                                        : 1, path, currentFile.isDirectory()));
                        break;
                }
            }

            // Final order comes from IconText's own ordering, not the comparator above.
            Collections.sort(mDirectoryList);
            // A new adapter over new row objects is built on every listing, so ticks are lost
            // whenever a directory is re-listed.
            mDirectoryListAdapter = new IconTextListAdapter(this);
            mDirectoryListAdapter.setListItems(mDirectoryList);
            listFileBrowser.setAdapter(mDirectoryListAdapter);
        }
    }

    private boolean dotStart(String fileName) {
        return fileName.startsWith(".");
    }


    /**
     * 打开文件.
     *
     * @param file 文件
     */
    private void openFile(File file) {
        // The shared path is set before the type checks, so it changes even when the file is
        // rejected.
        MapConstants.FILE_PATH = file.getAbsolutePath();
        if (file.isFile()) {
            // Only endings from the imageEnds resource are accepted; anything else gets a toast.
            if (checkEnds(MapConstants.FILE_PATH, getResources().getStringArray(
                    R.array.imageEnds))) {

                setProgressBarIndeterminateVisibility(false);
                Intent intent = new Intent();
                intent.putExtra("fileName", file.getPath());
                startActivity(intent);
                setProgressBarIndeterminateVisibility(true);
            } else {
                Toast.makeText(this, "对不起，暂不支持的文件类型！", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /*
     * 检查文件扩展名是否在给定的扩展名列表之中
     */
    private boolean checkEnds(String checkItsEnd,
                              String[] fileEndings) {

        // Returns true on the first ending that matches; "Route.KML" against {".kml", ".kmz"}
        // becomes "route.kml" and matches ".kml". An empty ending list gives false.
        boolean chk = false;
        for (String aEnd : fileEndings) {
            checkItsEnd = checkItsEnd.toLowerCase();
            if (checkItsEnd.endsWith(aEnd)) {
                chk = true;
                break;
            }
        }
        return chk;
    }

    /*
     * 通过onCreateDialog构造对话框，删除文件确定会话框
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Ids other than DELETEFILE return null.
        Dialog dialog = null;
        switch (id) {
            // DELETEFILE is the id the long-click handler passes to showDialog.
            case DELETEFILE:
                dialog = new AlertDialog.Builder(this).setTitle("删除文件")
                        .setMessage("确定要删除该文件么？").setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        // The path is read when the button is pressed, so a reused
                                        // dialog still deletes the path stored by the latest long
                                        // click. The result of delete is not checked; the
                                        // re-listing shows whether the row is gone.
                                        setProgressBarIndeterminateVisibility(false);
                                        File f = new File(MapConstants.FILE_PATH);
                                        f.delete();
                                        setProgressBarIndeterminateVisibility(true);
                                        browseToWhere(mCurrentDirectory);
                                    }
                                }).setNeutralButton("取消",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                    }
                                }).create();
                break;
        }
        return dialog;
    }

    /*
     * 长按条目时弹出删除文件对话框
     */
    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> av, View view,
                                       int selectionRowID, long id) {
            // Under RELATIVE the row text is a bare name, so joining it to the current directory
            // gives the full path; any row can reach this, directories included.
            MapConstants.FILE_PATH = mCurrentDirectory.getAbsolutePath()
                    + "/" + mDirectoryList.get((int) id).getText();
            showDialog(DELETEFILE);
            return true;
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Each matching check re-lists the current directory, so one change that matches both an
        // orientation and a keyboard test lists it twice, clearing ticks each time.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            browseToWhere(mCurrentDirectory);
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            browseToWhere(mCurrentDirectory);
        }
        if (getResources().getConfiguration().keyboardHidden == Configuration.KEYBOARDHIDDEN_NO) {
            browseToWhere(mCurrentDirectory);
        }
        if (getResources().getConfiguration().keyboardHidden == Configuration.KEYBOARDHIDDEN_YES) {
            browseToWhere(mCurrentDirectory);
        }


    }

    /**
     * 文件夹列表
     */
    public class ListOnItemClick implements AdapterView.OnItemClickListener {

        /**
         * Enters a directory, climbs for the back row, or toggles a file's tick.
         */
        @Override
        public void onItemClick(AdapterView<?> av, View view,
                                int selectionRowID, long id) {

            try {

                // The row id is used as a list index, so the adapter's item ids must equal
                // positions.
                int mSelectedRow = (int) id;
                String selectedFileString = mDirectoryList.get(mSelectedRow).getText();
                if (selectedFileString.equals("当前目录")) {
                    browseToWhere(mCurrentDirectory);
                    // 上一级目录
                } else if (selectedFileString.equals("返回上级目录")) {
                    upOneLevel();
                } else {
                    File file = null;
                    switch (mDisplayMode) {
                        case ABSOLUTE:
                            file = new File(mDirectoryList.get(mSelectedRow).getText());
                            MapConstants.FILE_PATH = file.getAbsolutePath();
                            break;
                        case RELATIVE:
                            // Rebuilds the full path from the current directory and the bare row
                            // name.
                            file = new File(mCurrentDirectory.getAbsolutePath()
                                    + "/"
                                    + mDirectoryList.get(mSelectedRow).getText());
                            break;
                    }
                    // 切换选择状态
                    if (file != null && file.isFile()) {
                        IconText it = mDirectoryList.get(mSelectedRow);
                        it.setSelect(!it.isSelect());
                        mDirectoryListAdapter.notifyDataSetChanged();
                    }
                    if (file != null) {
                        browseToWhere(file);
                    }
                }
            } catch (Exception ex) {
                // Every failure in the click is logged and otherwise ignored.
                Logger.e("ListOnItemClick error.", ex);
            }


        }
    }

    class BtnSelectOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Each row is inverted, not all set to one value. Only file rows are toggled; the
            // "back" row and directories are skipped.
            for (IconText it : mDirectoryList) {
                // The back row's text names no file on disk, so isFile is false and it is skipped.
                if (new File(mCurrentDirectory, it.getText()).isFile()) {
                    it.setSelect(!it.isSelect());
                }
            }
            mDirectoryListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView,
                                 boolean isChecked) {
        Logger.d("onCheckedChanged buttonView=" + buttonView.getId() + ", isChecked=" + isChecked);
    }

    /**
     * ListView OnItemClickListener
     */
    public class AutoListOnItemClick implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> av, View view,
                                int selectionRowID, long id) {
            // The row text is taken as the file's path.
            String fileName = listFileBrowserAutoContent.get((int) id).getText();
            // 打开文件
            openFile(new File(fileName));
        }

    }

    /**
     * 选择文件读取的监听器
     */
    public class BtnFileAutoOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String res = "";
            // Joins each ticked row as "dir/name,", leaving a trailing comma; ticking a.kml and
            // b.csv in /sdcard gives "/sdcard/a.kml,/sdcard/b.csv,".
            for (IconText it : mDirectoryList) {
                String name = it.getText();
                if (it.isSelect()) {
                    res += mCurrentDirectory.getPath() + "/" + name + ",";
                }
            }
            Logger.d("res=" + res);
            // With nothing ticked the string stays empty and the activity stays open.
            if (res.equals("")) {
                Toast.makeText(FileBrowser.this, "抱歉，请先选择数据文件。", Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent();
                intent.putExtra("files", res);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * 点击返回的监听器
     */
    public class BtnReturnOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            finish();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.d("start onResume");
        setProgressBarIndeterminateVisibility(false);
        // Analytics session tracking, paired with onPause below.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
