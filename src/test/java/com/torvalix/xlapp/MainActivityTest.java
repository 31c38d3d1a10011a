/*
 * Drives the main screen end to end through the Phone helper: each test builds a fresh zh-CN
 * phone, logs in as a guest, and advances the main looper by fixed durations between taps, swipes
 * and back presses. Setting P_IS_FIRST to false skips the first-run guide; tests that want the
 * guide leave it unset and share throughTheGuide. The exit-dialog tests drain the stopped-service
 * queue before pressing back, so only stops caused by the dialog are counted. The update test
 * wraps the update host's route on the StandInServer with a recorder and puts the plain route back
 * in finally.
 */
package com.torvalix.xlapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.torvalix.xlapp.hosts.Phone;
import com.torvalix.xlapp.hosts.StandInServer;
import com.torvalix.xlapp.hosts.UpdateRoute;
import com.torvalix.xlapp.service.GpsService;
import com.torvalix.xlapp.user.activity.BootHelpActivity;
import com.torvalix.xlapp.user.activity.DeviceManageActivity;
import com.torvalix.xlapp.user.activity.LoginActivity;
import com.torvalix.xlapp.utils.AppConstant;
import com.torvalix.xlapp.utils.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The main screen: tabs, first-run guide, exit dialog and update check, reached as a guest. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Launches the app, waits for the login screen and taps the guest button. It returns whatever
     * tap returns, which callers chain waitFor on.
     */
    private static Phone guestLogin(Phone phone) throws Exception {
        phone.launch();
        phone.waitFor(LoginActivity.class);
        return phone.tap(R.id.youke);
    }

    /**
     * Drains the shadow application's queue of stopped-service intents and collects their
     * component class names. Each call therefore reports only the stops that happened since the
     * previous call.
     */
    private static List<String> stoppedServices(Phone phone) {
        List<String> names = new ArrayList<String>();
        Intent stopped;
        // getNextStoppedService returns null once the queue is empty, which ends the loop.
        while ((stopped = shadowOf(phone.app()).getNextStoppedService()) != null) {
            names.add(stopped.getComponent().getClassName());
        }
        return names;
    }

    @Test
    public void tabsSwitchBetweenChatMyAndMap() throws Exception {
        Phone phone = Phone.withLocale("zh-CN");
        SpUtils.putKeyBoolean("P_IS_FIRST", false); // the guide was seen before
        MainActivity main = guestLogin(phone).waitFor(MainActivity.class);
        // The map tab is the one shown after login, recognised by its label.
        assertTrue(phone.texts().contains("开始记录"));
        // Read from the app's resources so the tab-label checks compare against the same colour
        // int the app applies to the pressed tab.
        int pressed = main.getResources().getColor(R.color.color_27B9E6);

        phone.tap(R.id.layout_chat);
        assertTrue(phone.texts().contains("创建队伍"));
        assertFalse(phone.texts().contains("开始记录"));
        // Together these asserts pin the tab index order: chat is 0, map is 1 and my is 2,
        // whatever order the tabs are tapped in.
        assertEquals(0, MainActivity.NOW_FRM_INDEX);
        assertEquals(pressed, ((TextView) main.findViewById(R.id.tv_id_chat)).getCurrentTextColor());

        phone.tap(R.id.layout_my);
        assertTrue(phone.texts().contains("退出登录"));
        assertFalse(phone.texts().contains("创建队伍"));
        assertEquals(2, MainActivity.NOW_FRM_INDEX);

        phone.tap(R.id.layout_map);
        assertTrue(phone.texts().contains("开始记录"));
        assertFalse(phone.texts().contains("退出登录"));
        assertEquals(1, MainActivity.NOW_FRM_INDEX);
        assertEquals(pressed, ((TextView) main.findViewById(R.id.tv_id_map)).getCurrentTextColor());
    }

    /** Reads the first-run guide page by page, starts, and closes the map tip. */
    private static void throughTheGuide(Phone phone) throws Exception {
        BootHelpActivity help = phone.waitFor(BootHelpActivity.class);
        // The start button stays hidden until the last page.
        assertEquals(View.GONE, help.findViewById(R.id.btnStart).getVisibility());
        // The user reads each page, then swipes on; meanwhile the main screen's 3 s connection poll
        // finds no radio and stops (its removeMessages(0) would also drop a pending openDevice).
        for (int page = 1; page < 4; page++) {
            // Pages 1 to 3 are set in turn, so the fourth page (index 3) is reached after 3 × 2 s
            // = 6 s of reading.
            phone.run(Duration.ofSeconds(2));
            ((ViewPager) help.findViewById(R.id.viewPager)).setCurrentItem(page);
        }
        phone.run(Duration.ofMillis(300));
        // The page counter confirms the last page is showing before start is tapped.
        assertTrue(phone.texts().contains("4/4"));
        phone.tap(R.id.btnStart);
        phone.waitFor(TipsActivity.class);
        phone.tap(R.id.img);
        phone.waitFor(MainActivity.class);
    }

    @Test
    public void firstRunShowsTheGuideThenTheMapTipThenDeviceManagement() throws Exception {
        // The flag is static, so it is set explicitly here instead of relying on whatever value an
        // earlier test left behind.
        AppConstant.IS_BLUETOOTH_MANUAL = false;
        Phone phone = Phone.withLocale("zh-CN");
        throughTheGuide(guestLogin(phone));
        // Passing true as the default makes a missing key fail the check, so the guide must really
        // have written false.
        assertFalse(SpUtils.getKeyBoolean("P_IS_FIRST", true));
        // No tap leads here: after the tip closes, the app opens device management by itself and
        // sets the manual flag checked next.
        phone.waitFor(DeviceManageActivity.class);
        assertTrue(AppConstant.IS_BLUETOOTH_MANUAL);
    }

    @Test
    public void deviceManagementOpenedByHandIsNotOpenedAgain() throws Exception {
        AppConstant.IS_BLUETOOTH_MANUAL = false;
        Phone phone = Phone.withLocale("zh-CN");
        throughTheGuide(guestLogin(phone));
        phone.tap(R.id.layout_my).tap(R.id.rl_device_control);
        DeviceManageActivity opened = phone.waitFor(DeviceManageActivity.class);
        // Six seconds gives any delayed automatic open time to fire. assertSame then shows that
        // the screen opened by hand is still on top and no second one was started.
        phone.run(Duration.ofSeconds(6));
        assertSame(opened, phone.current());
    }

    @Test
    public void leavingTheGuideWithBackSkipsTheTips() throws Exception {
        Phone phone = Phone.withLocale("zh-CN");
        guestLogin(phone).waitFor(BootHelpActivity.class);
        phone.back();
        phone.waitFor(MainActivity.class);
        // The extra second shows that no tip screen follows when the guide is left with back.
        phone.run(Duration.ofSeconds(1));
        assertTrue(phone.current() instanceof MainActivity);
    }

    @Test
    public void exitDialogCancelStaysAndOkFinishesAndStopsGps() throws Exception {
        Phone phone = Phone.withLocale("zh-CN");
        SpUtils.putKeyBoolean("P_IS_FIRST", false);
        MainActivity main = guestLogin(phone).waitFor(MainActivity.class);
        // Discards the stops from startup so the final assertion sees only those caused by the
        // dialog.
        stoppedServices(phone);

        phone.back();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定退出程序吗？", shadowOf(dialog).getMessage().toString());
        // The negative button only dismisses the dialog; the activity must keep running.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        phone.run(Duration.ofMillis(300));
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());

        phone.back();
        // The positive button finishes the activity and also stops GpsService.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.run(Duration.ofMillis(300));
        assertTrue(main.isDestroyed());
        assertTrue(stoppedServices(phone).contains(GpsService.class.getName()));
    }

    @Test
    public void exitDialogBackgroundRunFinishesAndKeepsGps() throws Exception {
        Phone phone = Phone.withLocale("zh-CN");
        SpUtils.putKeyBoolean("P_IS_FIRST", false);
        MainActivity main = guestLogin(phone).waitFor(MainActivity.class);
        stoppedServices(phone);

        phone.back();
        // The neutral button finishes the activity but, unlike the positive one, leaves GpsService
        // running.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        phone.run(Duration.ofMillis(300));
        assertTrue(main.isDestroyed());
        assertFalse(stoppedServices(phone).contains(GpsService.class.getName()));
    }

    @Test
    public void updateCheckOfferingTheSameVersionShowsNothing() throws Exception {
        // A copy-on-write list, because the server handler adds to it on the server's thread while
        // the test's waitUntil reads it.
        final List<String> asked = new CopyOnWriteArrayList<String>();
        StandInServer server = StandInServer.start();
        final UpdateRoute update = UpdateRoute.get(); // offers the app's own version, 300
        // Records each requested path and then delegates, so the response is unchanged.
        server.route(UpdateRoute.HOST, (exchange, uri) -> {
            asked.add(uri.getPath());
            update.handle(exchange, uri);
        });
        try {
            Phone phone = Phone.withLocale("zh-CN");
            SpUtils.putKeyBoolean("P_IS_FIRST", false);
            guestLogin(phone).waitFor(MainActivity.class);
            // Waits for the first request, then one more second so that any dialog or toast the
            // reply would cause has time to appear.
            phone.waitUntil(() -> !asked.isEmpty()).run(Duration.ofSeconds(1));
            assertEquals("/update/checkversion.txt", asked.get(0));
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            assertNull(phone.lastToast());
            assertTrue(phone.current() instanceof MainActivity);
        } finally {
            // Puts the unwrapped route back so later tests do not keep recording into this list.
            server.route(UpdateRoute.HOST, update);
        }
    }
}
