/*
 * Checks the offline download estimate: osmdroid's tile count for a small box over zoom 10 to 12,
 * and how OffLineDownTools.sumTotalSize turns a tile count into a size per map type.
 */
package com.torvalix.xlapp.map.openmap;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.torvalix.xlapp.map.IMapActivity.MapType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.cachemanager.CacheManager;
import org.osmdroid.util.BoundingBox;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The download estimate: the tiles of the box from zoom 10 up, at an average size per map type. */
@RunWith(RobolectricTestRunner.class)
public class OffLineDownToolsTest {

    @Test
    public void estimateCountsTilesAndSizesThemByMapType() {
        Context ctx = RuntimeEnvironment.getApplication();
        int tiles = CacheManager.getTilesCoverage(new BoundingBox(40.0, 116.5, 39.9, 116.3), 10, 12).size();
        assertEquals(2 * 2 + 2 * 2 + 3 * 3, tiles); // the slippy-map tiles the box touches at zoom 10, 11, 12
        // Sizes are KiB per tile expressed in decimal megabytes: 100 × 22 × 1024 = 2,252,800
        // bytes, shown as 2.25 MB.
        assertEquals("2.25 MB", OffLineDownTools.sumTotalSize(100, MapType.GoogleSatellite, ctx)); // 22 KiB a tile
        assertEquals("1.02 MB", OffLineDownTools.sumTotalSize(100, MapType.GoogleMap, ctx)); // 10 KiB
        assertEquals("1.33 MB", OffLineDownTools.sumTotalSize(100, MapType.Mapnik, ctx)); // 13 KiB
    }
}
