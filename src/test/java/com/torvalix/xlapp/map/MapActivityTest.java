/*
 * Opens the standalone map with an intent carrying longitude x and latitude y, searches a typed
 * latitude and longitude, and checks that the bottom panel shows them back within 1e-5. The shown
 * text is then followed through the clipboard, the share chooser's text and navigation. Navigation
 * first needs a location fix, and option 0 then ends in a prompt to install the map app.
 */
package com.torvalix.xlapp.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.torvalix.xlapp.MainActivity;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.hosts.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** The standalone map: a position is marked, its coordinates copied, shared and navigated to. */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    @Test
    public void positionIsMarkedCopiedSharedAndNavigated() throws Exception {
        Phone phone = Phone.withLocale("zh-CN");
        MainActivity main = MapTab.open(phone);
        // as Baidu's offline "查看" opens it (x = longitude, y = latitude)
        main.startActivity(new Intent(main, MapActivity.class).putExtra("x", 116.40).putExtra("y", 39.91));
        MapActivity map = phone.waitFor(MapActivity.class);

        phone.tap(R.id.btnSearch);
        // The separator is a full-width comma followed by a space, and the search must still find
        // the position.
        phone.type(R.id.etLocation, "39.92， 116.41");
        phone.tap(R.id.btnLocation);
        View panel = map.findViewById(R.id.rlayoutButtom);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The shown text splits on an ASCII comma: index 0 is latitude and index 1 is longitude.
        String shown = MapTab.text(panel, R.id.popLocation); // back from BD-09, 6 decimals
        assertEquals(39.92, Double.parseDouble(shown.split(",")[0]), 1e-5);
        assertEquals(116.41, Double.parseDouble(shown.split(",")[1]), 1e-5);
        assertEquals(View.VISIBLE, map.findViewById(R.id.btnSearch).getVisibility());

        phone.tap(R.id.btnMapType);
        phone.waitFor(MapSelectActivity.class);
        phone.back(); // the map type screen is left without a choice
        // Backing out of the type screen must return to the same MapActivity instance.
        assertEquals(map, phone.waitFor(MapActivity.class));

        phone.tap(R.id.popLocation);
        assertEquals("经纬度已复制到剪贴板", phone.lastToast());
        ClipboardManager clip = (ClipboardManager) map.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(shown, clip.getPrimaryClip().getItemAt(0).getText().toString());

        MapTab.tapText(phone, map.getString(R.string.layout_share_location));
        Intent chooser = shadowOf(map).getNextStartedActivity();
        phone.waitUntil(() -> chooser != null);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The share text embeds exactly the shown coordinates, followed by a ,0.0 field.
        assertTrue(text, text.contains("http://gps-share.example/s/?s=" + shown + ",0.0&url="));

        MapTab.tapText(phone, map.getString(R.string.layout_navigate));
        assertEquals("正在定位...请稍候再试.", phone.lastToast()); // no fix yet
        MapTab.fix(phone, 39.907475, 116.391262, 7);
        // Six seconds after the fix let the screen pick it up before navigate is tapped again.
        phone.run(Duration.ofSeconds(6));
        MapTab.tapText(phone, map.getString(R.string.layout_navigate));
        AlertDialog how = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(how).clickOnItem(0); // 百度地图手机导航
        phone.run(Duration.ofMillis(300));
        assertEquals("您尚未安装百度地图app或app版本过低，点击确认安装？",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
