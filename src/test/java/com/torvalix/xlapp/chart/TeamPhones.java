/*
 * Static helpers shared by the team tests. They prepare a phone whose member is stored, logged in
 * and paired with the radio, launch it to the chat tab, seed a team joined earlier, and drive
 * lists and dialogs as a user would. They also turn bitmaps into NV21 camera frames for the QR
 * scanner and inspect what the app wrote to the radio. The list helpers build each row with the
 * adapter's getView(i, null, list) instead of reading the on-screen children, so rows scrolled out
 * of view are found too.
 */
package com.torvalix.xlapp.chart;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvalix.xlapp.MainActivity;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.chart.activities.JoinTeamActivity;
import com.torvalix.xlapp.chart.activities.NewTeamActivity;
import com.torvalix.xlapp.chart.activities.TeamInfoActivity;
import com.torvalix.xlapp.chart.db.MemberInfoDBHelper;
import com.torvalix.xlapp.chart.db.TeamInfoDBHelper;
import com.torvalix.xlapp.hosts.Phone;
import com.torvalix.xlapp.hosts.RadioStandIn;
import com.torvalix.xlapp.service.BluetoothLeService;
import com.torvalix.xlapp.service.ComService;
import com.torvalix.xlapp.utils.AppConstant;
import com.torvalix.xlapp.utils.SpUtils;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Phones for the team jobs: a user who logged in before, with the radio paired. */
public final class TeamPhones {

    /**
     * Never instantiated.
     */
    private TeamPhones() {
    }

    /**
     * Launches the app for a user who logged in before and paired the radio, and opens the chat
     * tab once the radio is connected.
     */
    public static Phone onChatTab(String nick, String mobile) throws Exception {
        return openChatTab(withUser(nick, mobile));
    }

    /** A phone whose user logged in before and paired the radio; the app is not started yet. */
    public static Phone withUser(String nick, String mobile) throws Exception {
        Phone phone = Phone.withLocale("zh-CN");
        MemberInfoDBHelper members = new MemberInfoDBHelper(phone.app());
        // The returned uid is what the app later reads as USER_UID.
        String uid = members.createMember(nick, "05", "男", "30", "北京", "海淀", mobile, "");
        members.setCurrentLoginUser(mobile);
        SpUtils.putKeyString(SpUtils.USER_UID, uid);
        SpUtils.putKeyString(SpUtils.USER_TEL, mobile);
        SpUtils.putKeyString(SpUtils.TOKEN, "t-" + mobile);
        SpUtils.putKeyBoolean("P_IS_FIRST", false);
        SpUtils.putKeyBoolean("P_IS_FIRST_team_tips", false); // guide and team tips seen before
        // Points the app's default radio address at the radio that Phone exposes as phone.radio.
        SpUtils.putKeyString(BluetoothLeService.KEY_DEFAULT_ADDRESS, RadioStandIn.ADDRESS);
        return phone;
    }

    /** Launches the app and opens the chat tab once the radio is connected. */
    public static Phone openChatTab(Phone phone) throws Exception {
        phone.launch();
        phone.waitFor(MainActivity.class);
        phone.tap(R.id.layout_chat);
        // The chat tab counts as ready only once its loading view is GONE.
        phone.waitUntil(() -> phone.current().findViewById(R.id.loadingView).getVisibility() == View.GONE);
        return phone;
    }

    /**
     * The user joined the team earlier as member memberNo (its leader, member 1, is on the air):
     * the team, both members and the radio's settings are stored.
     */
    public static void joinedBefore(Phone phone, String teamName, int channel, int count, int memberNo) throws Exception {
        TeamInfoDBHelper teams = new TeamInfoDBHelper(phone.app());
        MemberInfoDBHelper members = new MemberInfoDBHelper(phone.app());
        // Reads the current user's id, so withUser (or an equivalent login) must have run first.
        String me = AppConstant.getCurrentUserId();
        // Team number "1" and logo "03"; channel and count are stored as strings.
        teams.applyToJoinTeamByMember(me, "1", teamName, "03", "" + channel, "" + count, 1);
        teams.joinTeam(me, "" + memberNo, "1");
        String leader = members.createMember("队长", "02", "男", "40", "", "", "13800000001", "");
        // The leader is stored as member "1" of team "1", and the next line marks him as its
        // leader.
        teams.joinTeam(leader, "1", "1");
        teams.setLeaderNo("1", leader, "1");
        // Stores the channel, member count and member number as the radio's settings.
        AppConstant.saveXBInfo(channel, count, memberNo);
        // Has the radio announce member 1, so the leader is on the air.
        phone.radio.team().member(1, "队长");
    }

    /** Creates a team from the chat tab as the user does; ends on the team's info screen. */
    public static void createTeam(Phone phone, String name, int count, int channel) throws Exception {
        phone.tap(R.id.btnCreateTeam);
        phone.waitFor(NewTeamActivity.class);
        phone.type(R.id.teamName, name).type(R.id.teamCount, "" + count).type(R.id.teamChannel, "" + channel);
        phone.tap(R.id.btnCreate);
        phone.waitFor(TeamInfoActivity.class);
    }

    /** Taps the row of the list (by id) on top that shows the given text. */
    public static void tapRow(Phone phone, int listId, String text) throws Exception {
        ListView list = (ListView) phone.current().findViewById(listId);
        int i = row(list, text);
        // A freshly built row view and its item id go through the list's item-click path. The 300
        // ms run then lets any posted work finish.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        phone.run(Duration.ofMillis(300));
    }

    /** Taps the view (by id) in the row of the list (by id) on top that shows the given text. */
    public static void tapInRow(Phone phone, int listId, String text, int viewId) throws Exception {
        ListView list = (ListView) phone.current().findViewById(listId);
        // The click goes to a freshly built row, so it reaches only the listener that getView
        // attaches to that view.
        list.getAdapter().getView(row(list, text), null, list).findViewById(viewId).performClick();
        phone.run(Duration.ofMillis(300));
    }

    /**
     * Returns the index of the first row whose visible texts include the text. If none does, it
     * fails with the texts of every row.
     */
    private static int row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                return i;
            }
        }
        throw new AssertionError("no row " + text + " in " + rowTexts(list));
    }

    /** Taps the right-hand (confirming) button of the two-button dialog on screen. */
    public static void confirm(Phone phone) throws Exception {
        // Uses the most recently shown dialog; btn_right is the confirming button.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        phone.run(Duration.ofMillis(300));
    }

    /** What the QR code the image view shows says, as a camera frame of it decodes. */
    public static String qr(ImageView image) {
        // The image's drawable must be a BitmapDrawable, otherwise the cast throws.
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        return JoinTeamActivity.decodeFrame(nv21(bitmap), bitmap.getWidth(), bitmap.getHeight());
    }

    /** A camera frame (NV21: the luminance plane, then the colour plane) of what the bitmap shows. */
    public static byte[] nv21(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // NV21 holds w*h luminance bytes, then interleaved colour bytes at quarter resolution,
        // which is half as many again. A 600×600 bitmap gives 360000 + 180000 = 540000 bytes.
        byte[] frame = new byte[w * h * 3 / 2];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // Takes red, green and blue from bits 16–23, 8–15 and 0–7 (alpha is ignored) and
            // weights them 299/587/114 per thousand. White gives 255×1000/1000 = 255 and black
            // gives 0.
            frame[i] = (byte) ((((p >> 16) & 0xFF) * 299 + ((p >> 8) & 0xFF) * 587 + (p & 0xFF) * 114) / 1000);
        }
        // Setting every colour byte to 128 means no colour, so the frame is greyscale and only the
        // luminance carries the image.
        Arrays.fill(frame, w * h, frame.length, (byte) 128);
        return frame;
    }

    /** The texts of each row of the list (by id) on top, whether scrolled into view or not. */
    public static List<List<String>> rows(Phone phone, int listId) {
        return rowTexts((ListView) phone.current().findViewById(listId));
    }

    private static List<List<String>> rowTexts(ListView list) {
        List<List<String>> rows = new ArrayList<List<String>>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    private static List<String> texts(View v) {
        List<String> texts = new ArrayList<String>();
        // Views that are not VISIBLE are skipped together with all their children, and empty texts
        // are skipped. Texts are collected depth-first, in child order.
        if (v.getVisibility() == View.VISIBLE) {
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                texts.add(((TextView) v).getText().toString());
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) v).getChildAt(i)));
                }
            }
        }
        return texts;
    }

    /** Whether the app has written this frame to the radio. */
    public static boolean wrote(Phone phone, int... frame) {
        // Each int is narrowed to a byte so callers can write values above 127; 0xAA, for example,
        // becomes -86.
        byte[] f = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) {
            f[i] = (byte) frame[i];
        }
        // True if any frame the radio received equals this one byte for byte.
        return phone.radio.getFrames().stream().anyMatch(w -> Arrays.equals(w, f));
    }

    /** Waits until the app's queue of frames for the radio is empty (all acknowledged). */
    public static void allAcknowledged(Phone phone) throws Exception {
        // Waits until the ComService instance's message queue count reaches zero.
        phone.waitUntil(() -> ComService.getInstance().getMsgQueueCount() == 0);
    }
}
