/*
 * Walks from the map tab through the offline list, source selector and manager to the Baidu
 * offline city screen. It checks that no city packages are listed, that a download search for a
 * city finds none, and that the local list can be shown. The last checks require that back returns
 * to the selector and ends the Baidu screen.
 */
package com.torvalix.xlapp.map.baidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;

import com.torvalix.xlapp.R;
import com.torvalix.xlapp.hosts.Phone;
import com.torvalix.xlapp.map.MapTab;
import com.torvalix.xlapp.map.OffLineManagerActivity;
import com.torvalix.xlapp.map.openmap.OffLineListActivity;
import com.torvalix.xlapp.map.openmap.OffLineSelectorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Baidu offline city packages, reached from the offline source choice (nothing is downloaded by the stand-in). */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapActivityTest {

    @Test
    public void baiduSourceOpensTheCityPackagesAndLeavesCleanly() throws Exception {
        Phone phone = Phone.withLocale("zh-CN");
        MapTab.open(phone);
        phone.tap(R.id.btnOfflineOpen);
        phone.waitFor(OffLineListActivity.class);
        phone.tap(R.id.tv_titlebar_right);
        OffLineSelectorActivity selector = phone.waitFor(OffLineSelectorActivity.class);
        phone.run(Duration.ofSeconds(1));
        phone.tap(R.id.btnOfflineSelect);
        phone.waitFor(OffLineManagerActivity.class);
        MapTab.tapText(phone, "百度地图");

        OfflineMapActivity baidu = phone.waitFor(OfflineMapActivity.class);
        // No city groups are listed when the screen opens.
        assertEquals(0, ((ExpandableListView) baidu.findViewById(android.R.id.list)).getExpandableListAdapter().getGroupCount());
        phone.type(R.id.city, "北京");
        MapTab.tapText(phone, "下载");
        assertEquals("抱歉，没有找到对应的离线地图包！", phone.waitForToast());
        // Called directly with a null view, so the handler must not use its argument.
        baidu.clickLocalMapListButton(null);
        assertEquals(View.VISIBLE, baidu.findViewById(R.id.localmap_layout).getVisibility());
        phone.back(); // leaving pauses the shown city id
        phone.waitUntil(() -> phone.current() == selector);
        // Either state is accepted, because destruction may not have run yet when the selector is
        // current.
        assertTrue(baidu.isDestroyed() || baidu.isFinishing());
    }
}
