/*
 * Drives the app through a phone to record GPS tracks on the map tab, then checks what the trace
 * database holds afterwards. Each test logs in as a guest with openMapAsGuest and feeds positions
 * through fix, which only moves north of a fixed start. It reads results back with onlyTrack and
 * points, each of which opens and closes its own TraceDBHelper. The first test covers begin,
 * pause, resume, stop and save, including the recording notification. The second seeds an
 * unfinished track and its id in preferences to check that recording resumes on that track.
 */
package com.torvalix.xlapp.map.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;

import com.torvalix.xlapp.MainActivity;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.db.TraceDBHelper;
import com.torvalix.xlapp.db.TraceMain;
import com.torvalix.xlapp.hosts.Phone;
import com.torvalix.xlapp.map.MapConstants;
import com.torvalix.xlapp.map.MyOverlayItem;
import com.torvalix.xlapp.map.TraceEditActivity;
import com.torvalix.xlapp.user.activity.LoginActivity;
import com.torvalix.xlapp.utils.SpUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Recording a track on the map tab with the phone's GPS, and saving it on the edit screen. */
@RunWith(RobolectricTestRunner.class)
public class TraceRecordingTest {

    private Phone phone;

    @Before
    public void newPhone() throws Exception {
        phone = Phone.withLocale("zh-CN");
        // The flag is set to false before every test, and openMapAsGuest then expects launch to
        // reach LoginActivity.
        SpUtils.putKeyBoolean("P_IS_FIRST", false);
    }

    @Test
    public void beginPauseStopAndSaveARecordedTrack() throws Exception {
        openMapAsGuest();
        phone.tap(R.id.btnBegin);
        // btnPause becoming visible is the sign that recording has begun.
        assertEquals(View.VISIBLE, phone.current().findViewById(R.id.btnPause).getVisibility());
        fix(10);
        fix(20);
        phone.tap(R.id.btnPause);
        fix(30); // paused: not stored
        phone.tap(R.id.btnBegin);
        fix(40);
        // The notification is read before btnStop, while recording is still on. Id 100 is the id
        // under which the recording notification is posted, and its title and text are checked at
        // the end against the saved mileage.
        Notification shown = shadowOf((NotificationManager) phone.app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(100);

        phone.tap(R.id.btnStop);
        // Stopping opens the edit screen, and the memo and line type set there are what onlyTrack
        // finds after saving.
        TraceEditActivity edit = phone.waitFor(TraceEditActivity.class);
        phone.type(R.id.editContent, "西山早练");
        ((Spinner) edit.findViewById(R.id.spinner1)).setSelection(2);
        phone.tap(R.id.btnSave).waitFor(MainActivity.class);

        // Back on MainActivity, the begin button is shown again, ready for a new track.
        assertEquals(View.VISIBLE, phone.current().findViewById(R.id.btnBegin).getVisibility());
        TraceMain main = onlyTrack();
        assertEquals("西山早练", main.memo);
        assertEquals(2, main.lineType);
        // There are five stored points in this order: a start, three line points and an end; the
        // fix at 30, taken while paused, adds none.
        List<MyOverlayItem> points = points(main, "start", "line", "line", "line", "end");
        // Every fix is sent with altitude 100, so the start point carries that altitude.
        assertEquals(100, points.get(0).alt, 0.01);
        // The stored mileage must match the distance along the line points within 1 metre; fixes
        // 10 metres apart in latitude give about 10 metres a step.
        assertEquals(metres(points), Integer.parseInt(main.mi), 1);
        assertTrue(main.endTime.compareTo(main.beginTime) >= 0);
        assertEquals("正在记录轨迹", shown.extras.getString(Notification.EXTRA_TITLE));
        // The notification text must end with the saved mileage, so the figure shown while
        // recording equals the one stored.
        assertTrue(shown.extras.getString(Notification.EXTRA_TEXT), shown.extras.getString(Notification.EXTRA_TEXT)
                .endsWith("里程(米)：" + main.mi));
    }

    @Test
    public void anUnfinishedTrackGoesOnAfterARestart() throws Exception {
        // the app was closed while it recorded: the track and its id are stored
        TraceDBHelper db = new TraceDBHelper(phone.app());
        // The row gets a name and begin time only, like a track left open, and its returned id is
        // the one stored under P_TRACE_LINE_ID below.
        int id = db.insertMain("default_20261214080000", "2026-12-14 08:00:00");
        MyOverlayItem start = new MyOverlayItem();
        start.lat = 39.9;
        start.lon = 116.4;
        start.pType = "start";
        start.time = "2026-12-14 08:00:00";
        db.insertPoint(id, start);
        db.close();
        // commit writes synchronously, so the id is stored before the app is launched.
        PreferenceManager.getDefaultSharedPreferences(phone.app()).edit()
                .putInt(MapConstants.P_TRACE_LINE_ID, id).commit();

        openMapAsGuest();
        // btnStop being visible right after opening means recording resumed on the stored track
        // without a tap on begin.
        assertEquals(View.VISIBLE, phone.current().findViewById(R.id.btnStop).getVisibility());
        fix(0);
        fix(10);
        phone.tap(R.id.btnStop);
        phone.waitFor(TraceEditActivity.class);
        phone.tap(R.id.btnSave).waitFor(MainActivity.class);

        TraceMain main = onlyTrack();
        // The seeded row is finished rather than a new one made: its id and memo stay those
        // inserted above.
        assertEquals(id, main.id);
        assertEquals("default_20261214080000", main.memo);
        // The seeded start point is kept, and the two new fixes add two line points before the
        // end.
        points(main, "start", "line", "line", "end");
        // Saving sets the stored id to -1; 0 is the default here, so a missing key would also fail
        // this check.
        assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(phone.app())
                .getInt(MapConstants.P_TRACE_LINE_ID, 0));
    }

    /** Guest login with the phone's GPS on and a fix. */
    private void openMapAsGuest() throws Exception {
        phone.launch().waitFor(LoginActivity.class);
        // The fix is given before tapping youke, so a position already exists when MainActivity
        // opens.
        fix(-10);
        phone.tap(R.id.youke).waitFor(MainActivity.class);
    }

    /** A GPS fix n metres north of the start. */
    private void fix(double metres) throws Exception {
        // Uses 111195 metres per degree of latitude, so fix(10) sends 39.9 + 10/111195, about
        // 39.90009, at longitude 116.4 and altitude 100.
        phone.gpsFix(39.9 + metres / 111195.0, 116.4, 100);
    }

    private TraceMain onlyTrack() {
        TraceDBHelper db = new TraceDBHelper(phone.app());
        List<TraceMain> mains = db.getMainAll();
        db.close();
        // Fails unless exactly one track is stored, so a resumed track that made a second row
        // would be caught.
        assertEquals(1, mains.size());
        return mains.get(0);
    }

    private List<MyOverlayItem> points(TraceMain main, String... types) {
        TraceDBHelper db = new TraceDBHelper(phone.app());
        List<MyOverlayItem> points = db.getPointByMainId(main.id);
        db.close();
        List<String> stored = new ArrayList<String>();
        for (MyOverlayItem p : points) {
            stored.add(p.pType);
        }
        // Compares the order of point types, not just their count; the points are returned for
        // further checks.
        assertEquals(List.of(types), stored);
        return points;
    }

    /** The distance along the stored line points. */
    private static int metres(List<MyOverlayItem> points) {
        // Sums only consecutive line points: start and end points are skipped, and the first line
        // point only sets last. The float sum is truncated by the int cast, which the 1 metre
        // tolerance in the caller absorbs.
        float sum = 0;
        MyOverlayItem last = null;
        for (MyOverlayItem p : points) {
            if (p.pType.equals("line")) {
                if (last != null) {
                    float[] d = new float[1];
                    Location.distanceBetween(last.lat, last.lon, p.lat, p.lon, d);
                    sum += d[0];
                }
                last = p;
            }
        }
        return (int) sum;
    }
}
