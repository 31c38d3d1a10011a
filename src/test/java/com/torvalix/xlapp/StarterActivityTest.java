/*
 * Checks where the splash sends the user. Each test builds StarterActivity directly with
 * Robolectric on a phone prepared by AndroidHost.setUpPhone, idles the main looper two seconds so
 * the delayed routing runs, and reads the next started activity. A new user's target depends on
 * the default locale, and a stored member with a uid and token goes to the main screen. Without
 * the BLE feature only a dialog appears. The default locale is saved before each test and restored
 * after it.
 */
package com.torvalix.xlapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.torvalix.xlapp.chart.db.MemberInfoDBHelper;
import com.torvalix.xlapp.hosts.AndroidHost;
import com.torvalix.xlapp.service.GpsService;
import com.torvalix.xlapp.user.activity.LoginActivity;
import com.torvalix.xlapp.user.activity.LoginEmailActivity;
import com.torvalix.xlapp.utils.SpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Locale;

/** The splash routes to the right first screen. */
@RunWith(RobolectricTestRunner.class)
public class StarterActivityTest {

    private Application app;
    private Locale locale;

    @Before
    public void setUp() {
        // Locale.setDefault changes the whole JVM, so the original is kept for tearDown to
        // restore.
        locale = Locale.getDefault();
        app = RuntimeEnvironment.getApplication();
        AndroidHost.setUpPhone(app);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    /**
     * setup() runs the activity through create, start and resume. The two-second idle lets the
     * delayed routing fire, and the splash must be finishing once it has routed. A null result
     * would make the callers' getComponent throw.
     */
    private Intent launch() {
        StarterActivity starter = Robolectric.buildActivity(StarterActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(starter.isFinishing());
        return shadowOf(starter).getNextStartedActivity();
    }

    @Test
    public void newUserGoesToThePhoneLoginOnChinese() {
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void newUserGoesToTheEmailLoginElsewhere() {
        Locale.setDefault(Locale.US);
        assertEquals(LoginEmailActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void storedMemberWithTokenGoesToTheMainScreen() throws Exception {
        // createMember returns the uid stored as USER_UID. Together with a token, this makes the
        // user count as logged in.
        String uid = new MemberInfoDBHelper(app).createMember("老张", "01", "男", "40", "", "", "13800000009", "");
        SpUtils.putKeyString(SpUtils.USER_UID, uid);
        SpUtils.putKeyString(SpUtils.TOKEN, "t-1");
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void withoutBleItOnlyShowsTheDialog() {
        // Turns BLE off on the shadow package manager before the splash is built.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        StarterActivity starter = Robolectric.buildActivity(StarterActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("需要蓝牙4.0，您的设备不支持，无法使用！", shadowOf(dialog).getMessage().toString());
        // No activity is started when BLE is missing.
        assertNull(shadowOf(starter).getNextStartedActivity());
        Intent service;
        // Drains every started service and requires that none of them is GpsService.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            assertFalse(GpsService.class.getName().equals(service.getComponent().getClassName()));
        }
    }
}
