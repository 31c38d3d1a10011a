/*
 * Builds a folder in the app cache with a subfolder, files with several endings and one hidden
 * file. It opens the file browser on that folder, first with the "kml" type and then with no type,
 * and compares the names listed each time. Last, it selects everything, confirms, and checks the
 * comma-joined file paths handed back as the activity's result.
 */
package com.torvalix.xlapp.common.filebrowser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.torvalix.xlapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The browser lists folders and only the files of the asked type. */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {

    @Test
    public void onlyFilesOfTheAskedTypeAreListed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getCacheDir(), "tracks");
        // mkdirs also creates the tracks folder itself, which the files below need.
        new File(dir, "old").mkdirs();
        // The name starting with a dot is never listed. The zip file matches neither filter.
        for (String name : new String[] { "a.kml", "b.kmz", "c.zip", "d.txt", ".e.kml" }) {
            new File(dir, name).createNewFile();
        }
        // "ext" chooses the file type and "path" the starting folder.
        Intent intent = new Intent(app, FileBrowser.class).putExtra("ext", "kml").putExtra("path", dir.getPath());
        FileBrowser browser = Robolectric.buildActivity(FileBrowser.class, intent).setup().get();

        // The "kml" type admits both .kml and .kmz. The parent-folder row and the subfolder are
        // always listed. Both sides are sorted, so display order does not matter.
        assertEquals(names(browser), listed(browser, "返回上级目录", "old", "a.kml", "b.kmz"));

        // without a known type the default endings are used
        intent = new Intent(app, FileBrowser.class).putExtra("path", dir.getPath());
        browser = Robolectric.buildActivity(FileBrowser.class, intent).setup().get();
        // Without a type, .txt is listed too, but .zip still is not.
        assertEquals(names(browser), listed(browser, "返回上级目录", "old", "a.kml", "b.kmz", "d.txt"));

        // select all, then confirm: the files alone are handed back, not the back row or a folder
        browser.findViewById(R.id.btnSelect).performClick();
        browser.findViewById(R.id.btnFileAuto).performClick();
        String files = shadowOf(browser).getResultIntent().getStringExtra("files");
        // Each chosen file's full path is followed by a comma, trailing comma included, in list
        // order. The folder and the back row are left out.
        assertEquals(dir + "/a.kml," + dir + "/b.kmz," + dir + "/d.txt,", files);
    }

    /**
     * Sorts the expected names in natural order to match the sorted adapter names.
     */
    private static List<String> listed(FileBrowser browser, String... names) {
        List<String> list = new ArrayList<String>();
        for (String n : names) {
            list.add(n);
        }
        list.sort(null);
        return list;
    }

    /**
     * Reads the text of every adapter entry and sorts it, so comparisons ignore row order.
     */
    private static List<String> names(FileBrowser browser) {
        ListAdapter adapter = ((ListView) browser.findViewById(R.id.listFileBrowser)).getAdapter();
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            list.add(((IconText) adapter.getItem(i)).getText());
        }
        list.sort(null);
        return list;
    }
}
