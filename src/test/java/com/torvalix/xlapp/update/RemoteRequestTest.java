/*
 * Serves one version entry through UpdateRoute and checks that RemoteRequest.checkVersion reads
 * the id, APK link, date and notes from the first item of the gb2312 list. The notes hold Chinese
 * characters, an ampersand and a full-width colon, and all of them must come back unchanged.
 */
package com.torvalix.xlapp.update;

import static org.junit.Assert.assertEquals;

import com.torvalix.xlapp.hosts.UpdateRoute;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/** The version list: gb2312 XML, its first <li> read into an ImageAndText. */
@RunWith(RobolectricTestRunner.class)
public class RemoteRequestTest {

    @After
    public void offerTheAppsOwnVersionAgain() throws Exception {
        // Returns the route to offering the app's own version, so other tests see no update.
        UpdateRoute.get().reset();
    }

    @Test
    public void checkVersionReadsTheFirstItemOfTheGb2312List() throws Exception {
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        UpdateRoute route = UpdateRoute.get();
        route.offer(302, "2030-06-01", "地图 & 轨迹：更快", UpdateRoute.apkOf(302));

        ImageAndText item = RemoteRequest.checkVersion(RuntimeEnvironment.getApplication());

        assertEquals("302", item.getId());
        assertEquals(route.apkUrl(), item.getImageUrl());
        assertEquals("2030-06-01", item.getDate());
        assertEquals("地图 & 轨迹：更快", item.getInfo());
    }
}
