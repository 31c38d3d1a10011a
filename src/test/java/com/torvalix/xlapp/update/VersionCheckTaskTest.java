/*
 * Covers the update check from launch to installer. When a newer version's end date still lies
 * ahead, a dialog shows the reformatted notes. Its positive button downloads the APK and starts
 * the installer with the exact bytes served. When the date has already passed, the task returns
 * false and shows nothing.
 */
package com.torvalix.xlapp.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.torvalix.xlapp.MainActivity;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.hosts.Phone;
import com.torvalix.xlapp.hosts.UpdateRoute;
import com.torvalix.xlapp.user.activity.LoginActivity;
import com.torvalix.xlapp.utils.SpUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;

/** The app-update check: a newer version before its end date is offered, downloaded and installed. */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTaskTest {

    @After
    public void offerTheAppsOwnVersionAgain() throws Exception {
        UpdateRoute.get().reset();
    }

    @Test
    public void aNewerVersionIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        byte[] apk = UpdateRoute.apkOf(301);
        // The end date lies 30 days ahead, so the offer is still valid.
        UpdateRoute.get().offer(301, LocalDate.now().plusDays(30).toString(), "修复蓝牙断开； 新增离线地图。", apk);
        Phone phone = Phone.withLocale("zh-CN");
        SpUtils.putKeyBoolean("P_IS_FIRST", false);
        phone.launch().waitFor(LoginActivity.class);
        phone.tap(R.id.youke).waitFor(MainActivity.class);

        phone.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本", shadowOf(dialog).getTitle().toString());
        // The notes are reformatted: the full-width semicolon and the space after it become ";"
        // plus a line break, and the final full-width stop becomes ";".
        assertEquals("修复蓝牙断开;\n新增离线地图;", shadowOf(dialog).getMessage().toString());
        // Drains the activities started so far, so the next one read after the click is the
        // installer.
        while (shadowOf(phone.app()).getNextStartedActivity() != null) {
            // the screens opened so far
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent[] install = new Intent[1];
        // The download runs in the background; the lambda polls until an activity starts and keeps
        // its intent in the array for the checks.
        phone.waitUntil(() -> (install[0] = shadowOf(phone.app()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The intent's data path points at the downloaded file, which must hold the APK bytes
        // unchanged.
        assertArrayEquals(apk, Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));
    }

    @Test
    public void aNewerVersionPastItsDateIsNotOffered() throws Exception {
        UpdateRoute.get().offer(301, LocalDate.now().minusDays(1).toString(), "旧的", UpdateRoute.apkOf(301));
        // doInBackground is called directly on the test thread; with a date one day past, it
        // returns false.
        assertFalse(new VersionCheckTask(RuntimeEnvironment.getApplication(), false).doInBackground());
    }
}
