/*
 * Runs a track through the account server round trip. The test registers and logs in, stores a
 * track locally, exports it as a zip and uploads it. It then reads the track back from the line
 * list, downloads the file and checks that the track is in the trace database again. Network calls
 * go through NetEngine with the login token kept in SpUtils. The download reports through a
 * listener whose result the test polls for.
 */
package com.torvalix.xlapp.net.requrest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.torvalix.xlapp.db.TraceDBHelper;
import com.torvalix.xlapp.db.TraceMain;
import com.torvalix.xlapp.hosts.AccountApi;
import com.torvalix.xlapp.map.MyOverlayItem;
import com.torvalix.xlapp.net.result.BaseResult;
import com.torvalix.xlapp.net.result.CommonResult;
import com.torvalix.xlapp.net.result.LineResult;
import com.torvalix.xlapp.user.db.DbManager;
import com.torvalix.xlapp.utils.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;

/** A track zip uploaded to the account server is listed there and downloads back as a track. */
@RunWith(RobolectricTestRunner.class)
public class TrackZipServerTest {

    @Test
    public void uploadedTrackZipIsListedAndDownloadsBackAsATrack() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        // External storage is marked as mounted before exporting and downloading.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // register returns the new account, whose id is sent as user_id on upload and listing.
        String uid = AccountApi.get().register("13700000001", "pw1", "小李").id;
        NetEngine ne = new NetEngine(app);
        CommonResult login = ne.getRequest(CommonResult.class, "a", "user_login", "pwd", "pw1", "tel", "13700000001");
        // Later requests read the token from SpUtils, so it is stored right after login.
        SpUtils.putKeyString(SpUtils.TOKEN, login.getRetValue().getToken());

        TraceDBHelper db = new TraceDBHelper(app);
        // A finished track with a memo, times and a length of 3000; the two points below are its
        // only points.
        int id = db.insertMain("湖边", "2026-12-14 08:00:00", "2026-12-14 09:00:00", "3000");
        db.insertPoint(id, pointAt(30.1, 120.1));
        db.insertPoint(id, pointAt(30.2, 120.3));
        db.close();
        File dir = new File(app.getCacheDir(), "a20261214090000");
        // exportZipForUpLoad gets a .db path inside a cache directory. The zip it leaves is found
        // beside that directory, named after it with .zip added, and the call returns true here.
        assertTrue(DbManager.exportZipForUpLoad(id, new File(dir, dir.getName() + ".db").getPath(), app,
                new Handler(Looper.getMainLooper())));

        // The zip is posted under the avatar field, and a retCode of 1 marks success.
        BaseResult up = ne.postRequestFile(BaseResult.class, "avatar", dir.getPath() + ".zip", "a", "user_lines_upload",
                "tel", "13700000001", "user_id", uid);
        assertEquals("1", up.getRetCode());
        List<LineResult.LineData> lines = ne.getRequest(LineResult.class, "a", "user_get_line_data",
                "tel", "13700000001", "user_id", uid).getRetValue();
        assertEquals(1, lines.size());
        LineResult.LineData line = lines.get(0);
        assertEquals("湖边", line.line_name);
        assertEquals("3000", line.length);
        assertEquals("2026-12-14 09:00:00", line.end_time);

        // A single slot shared with the listener: it holds a file path on success or an error
        // message on failure, and null means still waiting.
        String[] done = new String[1];
        Downloader.run(app, null, new DownloadProgressListener() {
            public void updateDownloading(int cur, long currentLength, long maxLength, double speed, double time) {
            }

            public void onDownloaded(String tofile) {
                done[0] = tofile;
            }

            public void onBeforeDownload(String fileurl) {
            }

            public void onDownloadError(String errormsg) {
                done[0] = errormsg;
            }
        }, "http://files.example/" + line.file_path);
        // Polls for up to 20 seconds, idling the main looper on each pass so callbacks posted to
        // it run, and sleeping 20 ms between passes.
        for (long end = System.currentTimeMillis() + 20000; done[0] == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // An error message would not end in .zip, and it is shown as the failure text.
        assertTrue(done[0], done[0].endsWith(".zip"));
        db = new TraceDBHelper(app);
        TraceMain back = db.getMainAll().get(0);
        assertEquals("湖边", back.memo);
        // Both uploaded points come back under the imported track.
        assertEquals(2, db.getPointByMainId(back.id).size());
        db.close();
    }

    /**
     * All points share one time and the line type; only their position differs.
     */
    private static MyOverlayItem pointAt(double lat, double lon) {
        MyOverlayItem item = new MyOverlayItem();
        item.lat = lat;
        item.lon = lon;
        item.time = "2026-12-14 08:30:00";
        item.pType = "line";
        return item;
    }
}
