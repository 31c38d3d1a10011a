/*
 * Works on one track written by the @Before method: 12500 m over 1 h 30 min, with three points at
 * altitudes 100, 120 and 90. The main test logs in as a registered account and checks the figures.
 * It then exports, shares, renames, uploads and downloads the cloud copy, each step relying on the
 * one before. The guest test checks that upload is refused. id keeps the row id for track() and
 * the export name.
 */
package com.torvalix.xlapp.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.AdapterView;
import android.widget.TextView;

import com.torvalix.xlapp.MainActivity;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.db.TraceDBHelper;
import com.torvalix.xlapp.db.TraceMain;
import com.torvalix.xlapp.hosts.AccountApi;
import com.torvalix.xlapp.hosts.Phone;
import com.torvalix.xlapp.user.activity.FootPrintActivity;
import com.torvalix.xlapp.user.activity.LoginActivity;
import com.torvalix.xlapp.utils.ConfigUtils;
import com.torvalix.xlapp.utils.SpUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** The track info screen: figures, show on map, export, share, edit, upload and cloud download. */
@RunWith(RobolectricTestRunner.class)
public class TraceInfoActivityTest {

    private Phone phone;
    private int id;

    @Before
    public void aStoredTrack() throws Exception {
        phone = Phone.withLocale("zh-CN");
        SpUtils.putKeyBoolean("P_IS_FIRST", false);
        TraceDBHelper db = new TraceDBHelper(phone.app());
        id = db.insertMain("西山", "2026-12-14 08:00:00", "2026-12-14 09:30:00", "12500");
        for (double alt : new double[] { 100, 120, 90 }) {
            MyOverlayItem p = new MyOverlayItem();
            // Latitude follows altitude (39.91, 39.912, 39.909), so the three points are distinct.
            p.lat = 39.9 + alt / 10000;
            p.lon = 116.4;
            p.alt = alt;
            p.pType = "line";
            p.time = "2026-12-14 08:30:00";
            db.insertPoint(id, p);
        }
        db.close();
    }

    @Test
    public void figuresExportShareEditUploadAndDownloadFromTheCloud() throws Exception {
        AccountApi.get().register("13900000003", "pw3", "阿山");
        phone.launch().waitFor(LoginActivity.class);
        phone.type(R.id.et_telephone, "13900000003").type(R.id.set_pwd, "pw3").tap(R.id.login);
        openInfoFromTheTrackList();
        // 12500 m is 12.5 km. The duration is 1 h 30 min, giving 12.5 / 1.5 = 8.33 km/h. Altitude
        // runs from the first point's 100 m to the last point's 90 m, a change of -10 m; the 120 m
        // point is not shown.
        assertEquals("12.5 km", text(R.id.tvLen));
        assertEquals(" 1: 30′ 0″ ", text(R.id.tvTime));
        assertEquals("8.33 km/h", text(R.id.tvSpeed));
        assertEquals("100m -- 90m / -10m", text(R.id.tvAlt));
        assertEquals("3个", text(R.id.tvCount));

        phone.tap(R.id.chkLoad);
        // Ticking chkLoad writes isload = 1 to the track's row.
        assertEquals(1, track().isload);

        // The export is named by row id followed by track name, inside ConfigUtils.traceDbDir.
        File zip = new File(ConfigUtils.traceDbDir, id + "西山.zip");
        phone.tap(R.id.btnExport).waitUntil(zip::isFile);
        phone.tap(R.id.btnShare);
        // The last intent sent to other apps is the chooser. Its wrapped send intent carries the
        // zip as a file Uri.
        Intent chooser = phone.sentToOtherApps().get(phone.sentToOtherApps().size() - 1);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/zip", send.getType());
        assertEquals(Uri.fromFile(zip), send.getParcelableExtra(Intent.EXTRA_STREAM));

        phone.tap(R.id.tvEdit).waitFor(TraceEditActivity.class);
        phone.type(R.id.editContent, "西山环线").tap(R.id.btnSave).waitFor(TraceInfoActivity.class);
        // The renamed title shows up only after the save returns, so it is polled.
        phone.waitUntil(() -> text(R.id.tvName).equals("西山环线"));

        phone.tap(R.id.btnUp);
        assertEquals("上传成功", phone.waitForToast());
        List<AccountApi.Line> lines = AccountApi.get().lines("13900000003");
        assertEquals(1, lines.size());
        assertEquals("西山环线", lines.get(0).line_name);
        // A successful upload sets isbackups to 1 on the local row.
        assertEquals(1, track().isbackups);

        phone.back().waitFor(TraceListActivity.class);
        phone.waitUntil(() -> phone.hasRow(R.id.listHot, "西山环线"));

        // the cloud copy, from the footprint's cloud tab
        phone.back().waitFor(MainActivity.class);
        phone.tap(R.id.layout_my).tap(R.id.rl_footprint).waitFor(FootPrintActivity.class);
        phone.tap(R.id.tv_net);
        AdapterView<?> cloud = footprintList(1);
        phone.waitUntil(() -> cloud.getAdapter() != null && cloud.getAdapter().getCount() == 1);
        phone.tapRow(cloud, "西山环线").waitFor(TraceInfoActivity.class);
        phone.tap(R.id.btnDown);
        assertEquals("西山环线下载完成", phone.waitForToast());
        TraceDBHelper db = new TraceDBHelper(phone.app());
        List<TraceMain> mains = db.getMainAll();
        // The download adds a second local row instead of replacing the original. The downloaded
        // copy is expected first in getMainAll, with all 3 points.
        assertEquals(2, mains.size());
        assertEquals("西山环线", mains.get(0).memo);
        assertEquals(3, db.getPointByMainId(mains.get(0).id).size());
        db.close();
    }

    @Test
    public void aGuestCannotUpload() throws Exception {
        phone.launch().waitFor(LoginActivity.class);
        phone.tap(R.id.youke);
        openInfoFromTheTrackList();
        phone.tap(R.id.btnUp);
        assertEquals("游客模式不能上传线路，请先登录", phone.lastToast());
        assertEquals(0, track().isbackups);
    }

    private void openInfoFromTheTrackList() throws Exception {
        phone.waitFor(MainActivity.class);
        phone.tap(R.id.btnList).waitFor(TraceListActivity.class);
        // The list has to reach a count of 2 for this one stored track. The list test reads titles
        // only from position 1, so the first row is not a track.
        phone.waitUntil(() -> ((AdapterView<?>) phone.current().findViewById(R.id.listHot)).getCount() == 2);
        phone.tapRow(R.id.listHot, "西山").waitFor(TraceInfoActivity.class);
        // A filled point count means the figures have been computed.
        phone.waitUntil(() -> !text(R.id.tvCount).isEmpty());
    }

    private String text(int id) {
        return ((TextView) phone.current().findViewById(id)).getText().toString();
    }

    /**
     * Reads the row again by id each time, so the checks see what the screen wrote.
     */
    private TraceMain track() {
        TraceDBHelper db = new TraceDBHelper(phone.app());
        TraceMain main = db.getMainById(id);
        db.close();
        return main;
    }

    /** The list of a footprint page: 0 local, 1 cloud. */
    private AdapterView<?> footprintList(int page) {
        // Relies on the fragment manager listing the pages in order, local first.
        Fragment f = ((FootPrintActivity) phone.current()).getSupportFragmentManager().getFragments().get(page);
        return (AdapterView<?>) f.getView().findViewById(R.id.lv_list);
    }
}
