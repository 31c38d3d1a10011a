/*
 * Shared steps for the map tests: reaching the main screen as a guest, feeding fixes and satellite
 * status through the shadowed LocationManager, and writing a team and its members' positions
 * together with the broadcasts that announce them. It also finds, taps and draws views. team()
 * numbers the leader 1 and the other member 2, and memberPositions() uses number 1 to decide which
 * position also goes on the leader's trail. The steps that act run the phone's clock forward
 * before returning, so the app has reacted by the time the caller checks.
 */
package com.torvalix.xlapp.map;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvalix.xlapp.MainActivity;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.chart.db.MemberInfoDBHelper;
import com.torvalix.xlapp.chart.db.TeamInfoDBHelper;
import com.torvalix.xlapp.db.TraceDBHelper;
import com.torvalix.xlapp.hosts.Phone;
import com.torvalix.xlapp.service.GpsService;
import com.torvalix.xlapp.user.activity.LoginActivity;
import com.torvalix.xlapp.utils.SpUtils;
import com.torvalix.xlapp.utils.StringTools;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.views.MapView;

import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

/** What a user does to reach the map tab, and what the phone's GPS and the team's radios feed it. */
public final class MapTab {

    private MapTab() {
    }

    /** Starts the app, logs in as a guest and returns the main screen, which opens on the map tab. */
    public static MainActivity open(Phone phone) throws Exception {
        // Set before launch so the app skips its first-run guide and shows the login screen.
        SpUtils.putKeyBoolean("P_IS_FIRST", false); // the guide was seen before
        phone.launch();
        phone.waitFor(LoginActivity.class);
        phone.tap(R.id.youke);
        MainActivity main = phone.waitFor(MainActivity.class);
        // One second lets the map tab finish starting before fixes are fed.
        phone.run(Duration.ofSeconds(1));
        return main;
    }

    /** The phone's GPS reports a fix (WGS-84) with the given number of satellites used. */
    public static void fix(Phone phone, double lat, double lon, int satellites) throws Exception {
        LocationManager lm = (LocationManager) phone.app().getSystemService(Context.LOCATION_SERVICE);
        GnssStatus.Builder status = new GnssStatus.Builder();
        // Each satellite is a GPS satellite marked as used in the fix, so the status reports
        // exactly `satellites` used. With 0, none are listed.
        for (int i = 1; i <= satellites; i++) {
            status.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 40, 45, 90, true, true, true, false, 0, false, 0);
        }
        shadowOf(lm).simulateGnssStatus(status.build());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(5);
        // Wall time and elapsed realtime are both set to now, so the fix is current by either
        // clock. The accuracy is a fixed 5 m.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
        phone.run(Duration.ofMillis(500));
    }

    /**
     * A team "7" led by member 1 ("老张") with member 2 ("小李"), the phone's user being a guest
     * outside it, as the team screens store it.
     */
    public static void team(Context ctx) throws Exception {
        MemberInfoDBHelper members = new MemberInfoDBHelper(ctx);
        TeamInfoDBHelper teams = new TeamInfoDBHelper(ctx);
        String leader = members.createMember("老张", "01", "男", "45", "", "", "13800000001", "");
        String member = members.createMember("小李", "02", "女", "28", "", "", "13800000002", "");
        // The leader creates team "7" and is then given number 1. The member joins it as number 2.
        teams.createTeamByLeader(leader, "7", "登山队", "03", "5", "2026-12-14 10:00:00", 1);
        teams.setLeaderNo("7", leader, "1");
        teams.joinTeam(member, "2", "7");
    }

    /**
     * Team members' radios report their positions (WGS-84), stored and announced as GpsService
     * does: the leader's (no 1) also goes on its trail (trace_item mid -10).
     */
    public static void memberPositions(Context ctx, int[] nos, double[][] latLon) {
        TraceDBHelper db = new TraceDBHelper(ctx);
        for (int i = 0; i < nos.length; i++) {
            MyOverlayItem item = new MyOverlayItem();
            item.pType = "line";
            item.lat = latLon[i][0];
            item.lon = latLon[i][1];
            item.time = StringTools.sdf_full.format(new Date());
            // Only number 1 is also written to the trail with main id -10, followed by its own
            // broadcast carrying the new point id. Every number, the leader included, is upserted
            // as a member point.
            if (nos[i] == 1) {
                item.markerStyle = 2;
                item.content = "line";
                int id = db.insertPoint(-10, item);
                ctx.sendBroadcast(new Intent(GpsService.BROADCAST_TEAMLEADER_LOC_CHANGE)
                        .putExtra("id", id).putExtra("lat", item.lat).putExtra("lon", item.lon));
            }
            db.insertOrUpdateMemberPoint(nos[i], item);
        }
        db.close();
        // A single member broadcast goes out after all rows are written and the helper is closed.
        // A receiver that reloads therefore reads every position from this call.
        ctx.sendBroadcast(new Intent(GpsService.BROADCAST_MEMBER_LOC_CHANGE));
    }

    /**
     * Reads the text of the TextView with that id under root. A missing id or a view of another
     * type fails with an exception.
     */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps the visible button or text showing the given text. */
    public static void tapText(Phone phone, String text) throws Exception {
        // Searches the current activity's whole decor view. The AssertionError names the screen
        // when nothing matches.
        View v = find(phone.current().getWindow().getDecorView(), text);
        if (v == null) {
            throw new AssertionError("no \"" + text + "\" on " + phone.current().getClass().getSimpleName());
        }
        v.performClick();
        phone.run(Duration.ofMillis(300));
    }

    /**
     * Depth-first search in child order. A view that is not VISIBLE hides its whole subtree.
     * contentEquals compares characters only, so styled text still matches. Returns the first
     * match, or null.
     */
    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Lets the phone draw frames of the view until the condition holds: osmdroid moves the map
     * (animateTo scrolls) and asks for its tiles while it draws.
     */
    public static void drawUntil(Phone phone, View v, BooleanSupplier condition) throws Exception {
        // Each poll draws v once before testing, because osmdroid scrolls and requests tiles only
        // while drawing.
        phone.waitUntil(() -> {
            draw(v);
            return condition.getAsBoolean();
        });
    }

    /** The tile the map shows at its centre, once it has one (fetched, written to and read back from its cache). */
    public static Drawable tileAtCentre(MapView map) {
        // Web Mercator tile indices: x = (lon + 180) / 360 · 2^z and y = (1 − ln(tan φ + sec φ) /
        // π) / 2 · 2^z. At zoom 2 with centre 39.9, 116.4: n = 4, x = int(3.29) = 3 and y =
        // int(1.52) = 1.
        int n = 1 << map.getZoomLevel();
        double lat = Math.toRadians(map.getMapCenter().getLatitude());
        int x = (int) ((map.getMapCenter().getLongitude() + 180) / 360 * n);
        int y = (int) ((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * n);
        return map.getTileProvider().getMapTile(new MapTile(map.getZoomLevel(), x, y));
    }

    /** What the view shows, drawn as the screen draws it. */
    public static Bitmap draw(View v) {
        // The view must already be laid out, because a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        return bitmap;
    }
}
