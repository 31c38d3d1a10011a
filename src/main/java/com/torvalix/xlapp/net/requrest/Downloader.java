/*
 * Downloads one or more files on a background AsyncTask, resumes partial files with an HTTP Range
 * request, and passes each finished or already-present file to DbManager for import.
 * doInBackground calls downloadFile or importDB for each map entry, and both report through
 * publishProgress. onProgressUpdate unpacks the Object[] on the UI thread and forwards it to the
 * DownloadProgressListener. The static run overloads turn URLs into a URL-to-path map and start
 * the task.
 */
package com.torvalix.xlapp.net.requrest;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.user.db.DbManager;
import com.torvalix.xlapp.utils.ConfigUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Downloader extends AsyncTask<Map<String, String>, Object, Void> {
    private static final String LOCAL = "local";
    /**
     * Action codes are negative and always come first in each publishProgress call, so
     * onProgressUpdate can tell the layouts apart.
     */
    public static final int FINISH = -1;
    public static final int PAUSE = -2;
    private static final int BEGIN = -3;
    private static final int RUNNING = -4;
    private static final int ERROR = -5;

    private static final int SIZE = 1024;

    private Context mCtx = null;
    //下载监听
    private DownloadProgressListener pgrListener = null;
    /**
     * Set to the number of map entries and decremented on each FINISH event. onDownloaded
     * therefore fires once, when the last entry finishes.
     */
    int downloadCount = 0;

    private String mURL = "";
    private String mLocateFile = "";
    ProgressDialog mPd;

    public Downloader(Context ctx, ProgressDialog pd, DownloadProgressListener listener) {
        mCtx = ctx;
        this.pgrListener = listener;
        mPd = pd;
    }

    private String downloadFile(String urlString, String outfile) {
        //发送下载开始
        publishProgress(BEGIN);
        long size = 0;
        File ofile = new File(outfile);
        if (ofile.exists()) {
            size = ofile.length();
        }
        //设置下载缓存大小
        byte[] buffer = new byte[1024 * 10];
        int result = FINISH;
        try {
            //打开连接
            URL url = new URL(urlString);
            URLConnection conn = url.openConnection();
            // Asks for an unencoded body, so Content-Length counts the same bytes that are written
            // to the file.
            conn.setRequestProperty("Accept-Encoding", "identity");
            //断点续传
            if (size > 0) {
                // For example, a 4096-byte partial file sends Range: bytes=4096-, which asks only
                // for the remaining bytes.
                String prop = "bytes=" + size + "-";
                conn.setRequestProperty("Range", prop);
            }
            //下载
            InputStream is = conn.getInputStream();
            // Content-Length then covers only the remaining bytes, so the stored size is added to
            // it. For example, 4096 stored plus 6000 sent gives max 10096.
            long max = size + conn.getContentLength();

            // Opened in append mode so resumed bytes follow the partial data.
            FileOutputStream writer = new FileOutputStream(outfile, true);
            //-------记录每秒的下载速度-----
            long time = System.currentTimeMillis();
            long nextPush = time + 1000;
            long currentSize = 0;
            while (true) {
                int len = is.read(buffer);
                if (len == -1) break;
                writer.write(buffer, 0, len);
                size += len;
                currentSize += len;

                //每秒推送一次
                if (System.currentTimeMillis() > nextPush) {
                    nextPush = System.currentTimeMillis() + 1000;
                    double tsp = (System.currentTimeMillis() - time) / 1000.0;
                    double spd = (double) currentSize / tsp;
                    publishProgress(RUNNING, size, max, spd, tsp);

                }
                // Cancellation is checked after every chunk. The partial file stays on disk, so a
                // later run resumes from it.
                if (isCancelled()) {
                    result = PAUSE;
                    break;
                }
            }
            writer.close();

            double tsp = (System.currentTimeMillis() - time) / 1000.0;
            double spd = (double) currentSize / tsp;
            //下载完成
            if (result == FINISH) {
                // After a complete read, a final update with size equal to max is sent before the
                // import, and importDB then publishes FINISH.
                publishProgress(RUNNING, max, max, spd, tsp);
                importDB(outfile);
            } else {
                publishProgress(result, max, spd, tsp);
            }
        } catch (MalformedURLException e) {
            publishProgress(ERROR, "url格式错误");
            outfile = null;
        } catch (IOException e) {
            e.printStackTrace();
            publishProgress(ERROR, "网络错误，请检查网络");
            outfile = null;
        }
        // Returns the output path, or null after a URL or IO error was published. doInBackground
        // ignores this value.
        return outfile;
    }

    public void importDB(String filePath) {
        // Runs on the background thread. The FINISH event carries the imported path, which reaches
        // the listener once every entry is done.
        DbManager dbManager=new DbManager(mCtx, mPd);
        dbManager.importDb(filePath);//导入数据库
        publishProgress(FINISH,filePath);

    }
    /**
     * 返回由数字+单位组成的文件大小描述串
     * @param sp
     * @return
     */
    public static String getSize(double sp) {
        String spt = "B";
        if (sp > 1048576) {
            sp /= 1048576;
            spt = "MB";
        } else if (sp > 1024) {
            sp /= 1024;
            spt = "KB";
        }
        // Truncates to two decimals. For example, 1536 becomes 1.5 in KB, so x=150 and rs is
        // "150", giving 1.50KB.
        int x = (int) (sp * 100);
        String rs = x + "";
        //补足位数，保证能取出两位小数
        while (rs.length() < 3) {
            rs = "0" + rs;
        }
        rs = rs.substring(0, rs.length() - 2) + "."
                + rs.substring(rs.length() - 2);
        return rs + spt;
    }

    public String getUrl() {
        return mURL;
    }

    public String getLocateFile() {
        return mLocateFile;
    }

    protected Void doInBackground(Map<String, String>... params) {
        if (params != null && params.length > 0) {
            Map<String, String> urlOutFiles = params[0];
            downloadCount = urlOutFiles.size();
            // HashMap gives no fixed key order, so entries are processed in no fixed order. Keys
            // equal to local or starting with "local " import their value without downloading.
            for (String key : urlOutFiles.keySet()) {
                //--------------------------导入数据库
                if (key.equals(LOCAL) || key.startsWith(LOCAL + " ")) {
                    importDB(urlOutFiles.get(key));
                } else {
                    downloadFile(key, urlOutFiles.get(key));
                }
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        // Layouts are: BEGIN alone; ERROR then a message; FINISH then a path; RUNNING then Long
        // size, Long max, Double speed and Double seconds, autoboxed from the primitives in
        // downloadFile.
        int action = (Integer) values[0];
        if (action == FINISH) {

            if (pgrListener != null) {
                downloadCount--;
                if (downloadCount < 1) {
                    pgrListener.onDownloaded(values[1].toString());
                }
            }
        } else if (action == BEGIN) {
            if (pgrListener != null) {
                pgrListener.onBeforeDownload(mURL);
            }
        } else {
            if (action == ERROR) {
                if (pgrListener != null) {
                    pgrListener.onDownloadError(values[1].toString());
                }
                return;
            }
            long size = (Long) values[1];
            long max = (Long) values[2];
            double speed = (Double) values[3];
            double tsp = (Double) values[4];
            onDownloadUpdate(action, size, max, speed, tsp);
        }
    }

    public void onDownloadUpdate(int action, long size, long max, double speed, double time) {
        Logger.i("dd", "Downloaded " + size + "/" + max + " (" + speed + "," + time + ")");
        if (pgrListener != null) {
            pgrListener.updateDownloading(action, size, max, speed, time);
        }
    }


    @SuppressLint("NewApi")
    public static Downloader run(Context mContext, ProgressDialog pd, DownloadProgressListener listener, Map<String, String> parms) {
        Downloader downer = new Downloader(mContext, pd, listener);
        //sdk 11 以上可以并行下载
        if (Build.VERSION.SDK_INT >= 11) {
            downer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parms);
        } else {
            downer.execute(parms);
        }
        return downer;
    }
    /*
	 * 默认下载
	 */

    public static Downloader run(Context mContext, ProgressDialog pd, DownloadProgressListener listener, String url) {
        Uri r = Uri.parse(url);

        // The last URL path segment becomes the file name. run returns null without starting a
        // task when it is not a plain name.
        String outfile = r.getLastPathSegment();
        if (!isPlainFileName(outfile)) {
            return null;
        }
        //如果存在就删除文件
        if (mContext.getFileStreamPath(outfile).exists()) {
            mContext.deleteFile(outfile);
        }
        Map<String, String> parms = new HashMap<String, String>();
        String path = ConfigUtils.traceDownload + "/" + outfile;
        //如果本地没有该文件
        if (!new File(path).exists()) {
            parms.put(url, path);
        } else {
            parms.put(LOCAL, path);

        }
        return run(mContext, pd, listener, parms);
    }

    /*
     * 批量下载
     */
    public static Downloader run(Context mContext, ProgressDialog pd, DownloadProgressListener listener, List<String> urls) {

        Map<String, String> parms = new HashMap<String, String>();
        for (String url : urls) {
            Uri r = Uri.parse(url);

            String outfile = r.getLastPathSegment();
            // Unusable names are skipped and the rest of the batch continues. If none remain, null
            // is returned and no task starts.
            if (!isPlainFileName(outfile)) {
                continue;
            }
            //如果存在就删除文件
            if (mContext.getFileStreamPath(outfile).exists()) {
                mContext.deleteFile(outfile);
            }
            String path = ConfigUtils.traceDownload + "/" + outfile;


            //如果本地没有该文件
            if (!new File(path).exists()) {
                parms.put(url, path);
            } else {
                // Appending the path to each local key keeps several existing files from
                // overwriting each other in the map.
                parms.put(LOCAL + " " + path, path);
            }

        }
        if (parms.isEmpty()) {
            return null;
        }
        return run(mContext, pd, listener, parms);
    }

    private static boolean isPlainFileName(String name) {
        // Accepts only a single non-empty path segment other than . or .., so the joined path
        // stays a direct child of ConfigUtils.traceDownload.
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0;
    }


}
