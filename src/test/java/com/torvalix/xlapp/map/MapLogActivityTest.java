/*
 * Opens the map log with a long press on the map tab's status bar after one fix. A second fix is
 * fed while the log is showing. rows() keeps screen texts in display order, so index 0 is the top
 * row.
 */
package com.torvalix.xlapp.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.torvalix.xlapp.MainActivity;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.hosts.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The map log (long press on the map tab's status bar) lists the latest fixes as they come. */
@RunWith(RobolectricTestRunner.class)
public class MapLogActivityTest {

    @Test
    public void logShowsEachNewFixOnTop() throws Exception {
        Phone phone = Phone.withLocale("zh-CN");
        MainActivity main = MapTab.open(phone);
        MapTab.fix(phone, 30.592850, 114.305539, 8);
        main.findViewById(R.id.layTop1).performLongClick();
        MapLogActivity log = phone.waitFor(MapLogActivity.class);
        ListView list = (ListView) log.findViewById(R.id.lvLog);
        int shown = list.getCount();
        // A row is a leading space, the time and ",gps:" with latitude and longitude joined by a
        // colon, then speed, distance and accuracy. Only four decimals of each coordinate are
        // pinned.
        assertTrue(rows(phone).get(0).matches(" \\d\\d:\\d\\d:\\d\\d,gps:30\\.5928\\d+:114\\.3055\\d+ 速:0\\.00 距:0\\.00 精:1\\.0"));

        phone.run(Duration.ofSeconds(5)); // GpsService asks for a fix every 5 s at most
        MapTab.fix(phone, 30.602850, 114.315539, 8); // about 1.4 km on, while the log is open
        // One new fix must add exactly one row, and it goes on top.
        assertEquals(shown + 1, list.getCount());
        assertTrue(rows(phone).get(0), rows(phone).get(0).contains(",gps:30.6028"));
        assertTrue(rows(phone).get(1).contains(",gps:30.5928"));
    }

    /** The log rows on the screen, newest first. */
    private static List<String> rows(Phone phone) {
        List<String> rows = new ArrayList<String>();
        for (String t : phone.texts()) {
            if (t.contains(",gps:")) {
                rows.add(t);
            }
        }
        return rows;
    }
}
