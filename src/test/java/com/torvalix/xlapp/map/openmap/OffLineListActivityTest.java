/*
 * Exercises offline tile archives end to end on a phone. The first test picks OpenStreetMap as the
 * source and sets a zoom and name in the download dialog. It checks that the tile server served
 * exactly the estimated number of tiles, then opens the archive in OffLineShowActivity and deletes
 * it from the list. The second test seeds files in the osmdroid folder to show that the list reads
 * an archive's area, zoom and map type from its file name alone. It also checks that the list
 * passes those values on when a row is tapped.
 */
package com.torvalix.xlapp.map.openmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torvalix.xlapp.R;
import com.torvalix.xlapp.hosts.MapTiles;
import com.torvalix.xlapp.hosts.Phone;
import com.torvalix.xlapp.map.MapTab;
import com.torvalix.xlapp.map.OffLineManagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.modules.OfflineTileProvider;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

/** Offline OSM tiles: the archives listed from their names; choose a source and an area, download it into an archive, view it offline, delete it. */
@RunWith(RobolectricTestRunner.class)
public class OffLineListActivityTest {

    @Test
    public void areaIsDownloadedListedShownOfflineAndDeleted() throws Exception {
        Phone phone = Phone.withLocale("zh-CN");
        RuntimeEnvironment.setQualifiers("+w360dp-h640dp"); // a phone's screen: the default box is inset from its edges
        new File(Environment.getExternalStorageDirectory(), "osmdroid").mkdirs(); // osmdroid makes it once per process
        MapTab.open(phone);
        phone.tap(R.id.btnOfflineOpen);
        OffLineListActivity list = phone.waitFor(OffLineListActivity.class);
        phone.tap(R.id.tv_titlebar_right); // 添加
        phone.waitFor(OffLineSelectorActivity.class);
        // Lets a second of run time pass before the next tap, as after each screen change in this
        // test.
        phone.run(Duration.ofSeconds(1));

        phone.tap(R.id.btnOfflineSelect); // the source
        phone.waitFor(OffLineManagerActivity.class);
        // The source is chosen by its label text in OffLineManagerActivity, which then returns to
        // the selector.
        MapTab.tapText(phone, "开源地图(OpenStreetMap)");
        phone.waitFor(OffLineSelectorActivity.class);
        phone.run(Duration.ofSeconds(1));

        phone.tap(R.id.btnOfflineOk);
        // The latest dialog is the one opened by btnOfflineOk, and its views are set directly.
        Dialog dlg = ShadowDialog.getLatestDialog();
        ((SeekBar) dlg.findViewById(R.id.zoomSeekBar)).setProgress(12);
        ((EditText) dlg.findViewById(R.id.dtFileName)).setText("park");
        // The size text is read after the zoom is set to 12, so the estimate covers the box up to
        // that zoom.
        String estimate = ((TextView) dlg.findViewById(R.id.txtSize)).getText().toString();
        assertTrue(estimate, estimate.matches("瓦片数：\\d+，预计大小：.+"));
        // Keeps the first run of digits before the full-width comma; for example, 瓦片数：17，预计大小：…
        // gives 17.
        int tiles = Integer.parseInt(estimate.replaceAll("\\D*(\\d+)，.*", "$1"));
        // MapTiles counts the tiles served per source; taking the count before the download makes
        // the difference below equal to the tiles this download fetched.
        int before = MapTiles.served(MapTiles.OSM);
        dlg.findViewById(R.id.positiveButton).performClick();

        phone.waitUntil(() -> phone.current() == list);
        // The completion toast text is English even under the zh-CN locale.
        assertEquals("Download complete!", phone.lastToast());
        assertEquals(tiles, MapTiles.served(MapTiles.OSM) - before); // zoom 10 to 12 of the box
        ListView rows = (ListView) list.findViewById(R.id.listView);
        phone.waitUntil(() -> rows.getChildCount() == 1);
        // The archive lands in the osmdroid folder made above, as a single .sqlite file.
        File[] files = new File(Environment.getExternalStorageDirectory(), "osmdroid").listFiles((d, n) -> n.endsWith(".sqlite"));
        assertEquals(1, files.length);
        // The file name carries the area name, map type, zoom and four coordinates, which the list
        // reads back.
        assertTrue(files[0].getName(), files[0].getName().matches("park_Mapnik_12_[-.\\d]+_[-.\\d]+_[-.\\d]+_[-.\\d]+\\.sqlite"));
        assertEquals("park", MapTab.text(rows.getChildAt(0), R.id.txtContent));
        assertEquals("12", MapTab.text(rows.getChildAt(0), R.id.txtLevel));

        rows.performItemClick(rows.getChildAt(0), 0, 0);
        OffLineShowActivity show = phone.waitFor(OffLineShowActivity.class);
        phone.run(Duration.ofSeconds(1));
        MapView map = (MapView) show.findViewById(R.id.mapView);
        // Only the tapped archive is loaded by the offline tile provider.
        assertEquals(1, ((OfflineTileProvider) map.getTileProvider()).getArchives().length); // that archive only
        phone.back();
        phone.waitUntil(() -> phone.current() == list);

        // Delete asks for confirmation first; the positive button of the latest alert is what
        // removes the file.
        rows.getChildAt(0).findViewById(R.id.btnDelete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Half a second lets the deletion and list refresh finish before the checks.
        phone.run(Duration.ofMillis(500));
        assertFalse(files[0].exists());
        assertEquals(0, rows.getAdapter().getCount());
        assertEquals(android.view.View.VISIBLE, list.findViewById(R.id.empty_layout).getVisibility()); // with its add button
    }

    @Test
    public void onlyArchivesNamedAfterTheirAreaAreListed() throws Exception {
        Phone phone = Phone.withLocale("zh-CN");
        File dir = new File(Environment.getExternalStorageDirectory(), "osmdroid");
        dir.mkdirs();
        // Only this name has the area form: name, map type, zoom, then north, east, south and
        // west.
        new File(dir, "west_GoogleMap_14_40.1_116.5_39.9_116.2.sqlite").createNewFile();
        new File(dir, "old.sqlite").createNewFile(); // no area in the name
        new File(dir, "notes_a_1_2_3_4_5.txt").createNewFile(); // not an archive
        MapTab.open(phone);
        phone.tap(R.id.btnOfflineOpen);
        OffLineListActivity list = phone.waitFor(OffLineListActivity.class);
        ListView rows = (ListView) list.findViewById(R.id.listView);
        // Waits for a single row, because the other two files are skipped.
        phone.waitUntil(() -> rows.getChildCount() == 1);
        assertEquals("west", MapTab.text(rows.getChildAt(0), R.id.txtContent));
        assertEquals("14", MapTab.text(rows.getChildAt(0), R.id.txtLevel));

        rows.performItemClick(rows.getChildAt(0), 0, 0);
        // The started intent is read instead of waiting for the show screen, so the extras are
        // checked exactly as sent.
        Intent show = shadowOf(list).getNextStartedActivity();
        // Coordinates come back in file-name order: 40.1 north, 116.5 east, 39.9 south and 116.2
        // west, with zoom 14 as zoomMax and GoogleMap as mapType.
        assertEquals(40.1, show.getDoubleExtra("north", 0), 0);
        assertEquals(116.5, show.getDoubleExtra("east", 0), 0);
        assertEquals(39.9, show.getDoubleExtra("south", 0), 0);
        assertEquals(116.2, show.getDoubleExtra("west", 0), 0);
        assertEquals(14, show.getIntExtra("zoomMax", 0));
        assertEquals("GoogleMap", show.getStringExtra("mapType"));
    }
}
