package com.torvalix.xlapp.user.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;

import com.torvalix.xlapp.MainActivity;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.db.TraceDBHelper;
import com.torvalix.xlapp.db.TraceMain;
import com.torvalix.xlapp.hosts.AccountApi;
import com.torvalix.xlapp.hosts.Phone;
import com.torvalix.xlapp.map.MyOverlayItem;
import com.torvalix.xlapp.utils.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** My footprint: local tracks go up to the cloud, cloud tracks come down, both are deleted. */
@RunWith(RobolectricTestRunner.class)
public class FootPrintActivityTest {

    /**
     * Set at the start of the test and used by the helpers, which need the running app and the
     * current activity.
     */
    private Phone phone;

    @Test
    public void uploadDownloadAndDeleteLocalAndCloudTracks() throws Exception {
        phone = Phone.withLocale("zh-CN");
        SpUtils.putKeyBoolean("P_IS_FIRST", false);
        AccountApi.get().register("13900000005", "pw5", "湖人");
        track("湖边", 2);
        track("东湖", 3);
        phone.launch().waitFor(LoginActivity.class);
        phone.type(R.id.et_telephone, "13900000005").type(R.id.set_pwd, "pw5").tap(R.id.login);
        phone.waitFor(MainActivity.class);
        phone.tap(R.id.layout_my).tap(R.id.rl_footprint).waitFor(FootPrintActivity.class);
        AdapterView<?> local = list(0);
        AdapterView<?> cloud = list(1);
        phone.waitUntil(() -> local.getAdapter() != null && local.getAdapter().getCount() == 2);
        // Before upload the row shows tv_xianlu, and after upload tv_beifen becomes visible.
        assertEquals(View.VISIBLE, phone.row(local, "湖边").findViewById(R.id.tv_xianlu).getVisibility());

        phone.longTapRow(local, "湖边").tap(R.id.tv_up_load);
        assertEquals("上传成功", phone.waitForToast());
        assertEquals(List.of("湖边"), names(AccountApi.get().lines("13900000005")));
        assertEquals(View.VISIBLE, phone.row(local, "湖边").findViewById(R.id.tv_beifen).getVisibility());

        phone.tap(R.id.tv_net);
        phone.waitUntil(() -> cloud.getAdapter() != null && cloud.getAdapter().getCount() == 1);
        phone.longTapRow(cloud, "湖边").tap(R.id.tv_up_load);
        assertEquals("下载完成", phone.waitForToast());
        // The download adds a new local row instead of reusing the uploaded one, so the name
        // appears twice.
        assertEquals(List.of("湖边", "东湖", "湖边"), localNames());
        TraceDBHelper db = new TraceDBHelper(phone.app());
        // The first row returned by getMainAll must hold the two points it was seeded with.
        assertEquals(2, db.getPointByMainId(db.getMainAll().get(0).id).size());
        db.close();

        // Deleting on the cloud page removes only the server copy, and the toast counts one line.
        phone.tap(R.id.tv_delect).tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("已删除1条线路", phone.waitForToast());
        assertTrue(AccountApi.get().lines("13900000005").isEmpty());
        phone.waitUntil(() -> cloud.getAdapter().getCount() == 0);

        // Back on the local page, deleting the other track leaves both copies of the first.
        phone.tap(R.id.tv_home).longTapRow(local, "东湖").tap(R.id.tv_delect).tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("湖边", "湖边"), localNames());

        phone.current().recreate(); // as after a rotation: the first page still lists the phone's tracks
        phone.run(Duration.ofSeconds(1));
        AdapterView<?> restored = list(0);
        phone.waitUntil(() -> restored.getAdapter() != null && restored.getAdapter().getCount() == 2);
    }

    /**
     * Writes a track whose points step up by 0.01 in latitude at longitude 114.3, so 2 points give
     * 30.5 and 30.51. The time string has room for a single digit of i, so it stays well-formed
     * only for up to 10 points.
     */
    private void track(String name, int points) {
        TraceDBHelper db = new TraceDBHelper(phone.app());
        int id = db.insertMain(name, "2026-12-14 08:00:00", "2026-12-14 09:00:00", "2500");
        for (int i = 0; i < points; i++) {
            MyOverlayItem p = new MyOverlayItem();
            p.lat = 30.5 + i / 100.0;
            p.lon = 114.3;
            p.pType = "line";
            p.time = "2026-12-14 08:0" + i + ":00";
            db.insertPoint(id, p);
        }
        db.close();
    }

    /** The list of a footprint page: 0 local, 1 cloud. */
    private AdapterView<?> list(int page) {
        // The fragments are read from the current activity on each call, so after recreate the
        // lists come from the new fragments.
        Fragment f = ((FootPrintActivity) phone.current()).getSupportFragmentManager().getFragments().get(page);
        return (AdapterView<?>) f.getView().findViewById(R.id.lv_list);
    }

    /**
     * Returns track names from memo, in the order getMainAll returns them.
     */
    private List<String> localNames() {
        TraceDBHelper db = new TraceDBHelper(phone.app());
        List<String> names = new ArrayList<String>();
        for (TraceMain m : db.getMainAll()) {
            names.add(m.memo);
        }
        db.close();
        return names;
    }

    private static List<String> names(List<AccountApi.Line> lines) {
        List<String> names = new ArrayList<String>();
        for (AccountApi.Line l : lines) {
            names.add(l.line_name);
        }
        return names;
    }
}
