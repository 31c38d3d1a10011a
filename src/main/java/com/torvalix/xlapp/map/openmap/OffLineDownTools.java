/*
 * Estimates download size from an average byte count per tile, and builds offline tile archives.
 * run lists every tile in the bounding box and zoom range, downloads the missing ones into
 * tempFolder on a fixed thread pool, then zips them in tile order on the calling thread. Progress,
 * stop and finish are reported only as messages on the supplied Handler. The volatile cancel flag
 * is shared by cancel(), the workers and both phases.
 */
package com.torvalix.xlapp.map.openmap;

import android.content.Context;
import android.os.Handler;
import android.text.format.Formatter;

import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.map.IMapActivity;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.cachemanager.CacheManager;
import org.osmdroid.util.BoundingBox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 离线瓦片工具：估算下载大小；按区域和缩放级别下载瓦片并打包为 zip
 * <p/>
 * 打包结果的条目为 &lt;临时目录名&gt;/z/x/y.png，临时目录名即瓦片源名称，可由 osmdroid 的 ZipFileArchive 读取
 */
public class OffLineDownTools {

    /** 下载中断（用户中断或打包失败） */
    public static final int MSG_STOPPED = 900;
    /** 进度，obj 为 int[]{下载百分比, 打包百分比} */
    public static final int MSG_PROGRESS = 950;
    /** 下载并打包完成 */
    public static final int MSG_FINISHED = 1000;

    private final Handler mHandler;
    private volatile boolean mCancel;
    /** 上次发送的进度，只发送递增的进度 */
    private int mLastProgress = -1;

    public OffLineDownTools(Handler handler) {
        mHandler = handler;
    }

    /**
     * 估算离线瓦片总大小
     *
     * @param tileCount 瓦片数
     * @return 格式化后的大小，如 "12.5 MB"
     */
    public static String sumTotalSize(int tileCount, IMapActivity.MapType type, Context ctx) {
        // Types not listed fall back to 13 KB per tile.
        long avg; // 单张瓦片平均字节数（经验值）
        switch (type) {
            case GoogleSatellite:
                avg = 22 * 1024;
                break;
            case GoogleTerrain:
            case GoogleMap:
                avg = 10 * 1024;
                break;
            default:
                avg = 13 * 1024;
                break;
        }
        // Example: 1000 satellite tiles give 1000 × 22528 = 22,528,000 bytes; the int count is
        // widened to long before the multiply.
        return Formatter.formatFileSize(ctx, tileCount * avg);
    }

    /**
     * 中断 run，run 返回前发送 900
     */
    public void cancel() {
        // Only sets the flag: workers skip tiles they haven't started yet, and the wait loop calls
        // shutdownNow within about a second.
        mCancel = true;
    }

    /**
     * 下载区域内的瓦片到临时目录并打包为 zip，阻塞直到完成或中断；已存在的瓦片不再下载
     *
     * @param serverUrl    瓦片地址格式，依次填入 z、x、y
     * @param destFile     zip 文件
     * @param tempFolder   临时目录，瓦片存为 z/x/y.png
     * @param fileAppendix 追加在瓦片文件名后
     */
    public void run(final String serverUrl, String destFile, String tempFolder, int threadCount, String fileAppendix,
                    int minZoom, int maxZoom, double north, double south, double east, double west) {
        // Reset on every call, so a cancel() made before run starts has no effect.
        mCancel = false;
        mLastProgress = -1;
        final List<MapTile> tiles = CacheManager.getTilesCoverage(new BoundingBox(north, east, south, west), minZoom, maxZoom);
        // The extension is the text from the last '.' in serverUrl, e.g. ".png"; a URL without a
        // '.' makes substring throw.
        final String ext = serverUrl.substring(serverUrl.lastIndexOf('.'));
        final File[] files = new File[tiles.size()];
        for (int i = 0; i < files.length; i++) {
            MapTile t = tiles.get(i);
            // The same index i addresses tiles and files; e.g. z=12, x=3421, y=1710 gives
            // tempFolder/12/3421/1710.png followed by fileAppendix.
            files[i] = new File(tempFolder + "/" + t.getZoomLevel() + "/" + t.getX() + "/" + t.getY() + ext + fileAppendix);
        }

        // 下载
        final AtomicInteger done = new AtomicInteger();
        ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, threadCount));
        for (int i = 0; i < files.length; i++) {
            final MapTile t = tiles.get(i);
            final File f = files[i];
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    if (mCancel) return;
                    // A failed download leaves no file, so a later run retries that tile.
                    if (!f.exists()) {
                        download(String.format(serverUrl, t.getZoomLevel(), t.getX(), t.getY()), f);
                    }
                    // done counts every finished task, skipped and failed tiles included, so the
                    // download percentage reaches 100 even when some tiles failed.
                    progress(done.incrementAndGet(), files.length, 0);
                }
            });
        }
        pool.shutdown();
        try {
            // shutdownNow drops queued tasks and interrupts running ones; the loop still waits
            // until every worker has returned.
            while (!pool.awaitTermination(1, TimeUnit.SECONDS)) {
                if (mCancel) pool.shutdownNow();
            }
        } catch (InterruptedException e) {
            // An interrupt of the calling thread counts as a cancel.
            mCancel = true;
        }
        if (mCancel) {
            mHandler.sendEmptyMessage(MSG_STOPPED);
            return;
        }

        // 打包
        String dir = new File(tempFolder).getName();
        File dest = new File(destFile);
        dest.getParentFile().mkdirs();
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(dest))) {
            byte[] buf = new byte[8192];
            for (int i = 0; i < files.length; i++) {
                if (mCancel) break;
                MapTile t = tiles.get(i);
                // Tiles that never downloaded are left out of the archive.
                if (files[i].isFile()) {
                    // The entry root is the last path segment of tempFolder, and entry names leave
                    // out fileAppendix.
                    zos.putNextEntry(new ZipEntry(dir + "/" + t.getZoomLevel() + "/" + t.getX() + "/" + t.getY() + ext));
                    try (InputStream in = new FileInputStream(files[i])) {
                        int n;
                        while ((n = in.read(buf)) != -1) zos.write(buf, 0, n);
                    }
                    zos.closeEntry();
                }
                // downloaded equals total here, so the first percentage stays at 100 while the
                // second grows; e.g. 50 of 200 tiles zipped gives 25.
                progress(files.length, files.length, i + 1);
            }
        } catch (Exception e) {
            Logger.e(e, "打包失败:" + destFile);
            mCancel = true;
        }
        if (mCancel) {
            // The partial archive is removed, while the downloaded tiles stay for a later run.
            dest.delete();
            mHandler.sendEmptyMessage(MSG_STOPPED);
            return;
        }
        for (File f : files) {
            f.delete();
        }
        mHandler.sendEmptyMessage(MSG_FINISHED);
    }

    private synchronized void progress(int downloaded, int total, int zipped) {
        // Workers call this concurrently, hence synchronized. Integer percentages are packed into
        // one number for comparison: 37 of 200 downloaded gives 18000, and 50 of 200 zipped gives
        // 100025. Repeats within one percent and out-of-order finishes are dropped.
        int p1 = downloaded * 100 / total;
        int p2 = zipped * 100 / total;
        if (p1 * 1000 + p2 <= mLastProgress) return;
        mLastProgress = p1 * 1000 + p2;
        mHandler.obtainMessage(MSG_PROGRESS, new int[]{p1, p2}).sendToTarget();
    }

    private static void download(String url, File f) {
        HttpURLConnection conn = null;
        // Data goes to a .tmp file that is renamed only once complete, so run's exists() check
        // never takes a partial tile as done.
        File tmp = new File(f.getPath() + ".tmp");
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // A non-200 answer leaves no file.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return;
            f.getParentFile().mkdirs();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            }
            tmp.renameTo(f);
        } catch (Exception e) {
            Logger.e(e, "瓦片下载失败:" + url);
            tmp.delete();
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
