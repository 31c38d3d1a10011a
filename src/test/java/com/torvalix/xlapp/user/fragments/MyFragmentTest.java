package com.torvalix.xlapp.user.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torvalix.xlapp.MainActivity;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.chart.db.TeamInfoDBHelper;
import com.torvalix.xlapp.hosts.AccountApi;
import com.torvalix.xlapp.hosts.Phone;
import com.torvalix.xlapp.user.activity.DeviceManageActivity;
import com.torvalix.xlapp.user.activity.FaqActivity;
import com.torvalix.xlapp.user.activity.FootPrintActivity;
import com.torvalix.xlapp.user.activity.HelpCenterActivity;
import com.torvalix.xlapp.user.activity.LoginActivity;
import com.torvalix.xlapp.user.activity.SettingActivity;
import com.torvalix.xlapp.utils.AppConstant;
import com.torvalix.xlapp.utils.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

/** The my tab of MainActivity: the profile, the screens it opens, and logout. */
@RunWith(RobolectricTestRunner.class)
public class MyFragmentTest {

    /** Logs in with a phone number and taps the my tab. */
    static Phone openMyTab(String tel) throws Exception {
        Phone phone = Phone.withLocale("zh-CN");
        SpUtils.putKeyBoolean("P_IS_FIRST", false); // the guide was seen before
        phone.launch();
        phone.waitFor(LoginActivity.class);
        // Every account here is registered with the password this helper types, secret1.
        phone.type(R.id.et_telephone, tel).type(R.id.set_pwd, "secret1").tap(R.id.login);
        phone.waitFor(MainActivity.class);
        // tap returns the phone, so callers get it already on the my tab.
        return phone.tap(R.id.layout_my);
    }

    /**
     * Only checks that the row's screen starts, then returns to the main screen.
     */
    static void openAndGoBack(Phone phone, int row, Class<? extends Activity> screen) throws Exception {
        phone.tap(row);
        phone.waitFor(screen);
        phone.back();
        phone.waitFor(MainActivity.class);
    }

    @Test
    public void myTabShowsTheProfileAndOpensItsScreens() throws Exception {
        AccountApi.Account a = AccountApi.get().register("13922220001", "secret1", "老张");
        a.sex = "1";
        a.age = "40";
        a.city = "广东";
        a.area = "深圳";
        Phone phone = openMyTab("13922220001");
        // The visible texts double as the failure message, so a mismatch shows what was on screen.
        assertTrue(phone.texts().toString(), phone.texts().containsAll(Arrays.asList("老张", "男", "年龄：40", "广东", "深圳")));

        phone.tap(R.id.rl_help);
        phone.waitFor(HelpCenterActivity.class);
        assertTrue(phone.texts().contains("APP版本：3.0.0"));
        phone.back().waitFor(MainActivity.class);
        phone.tap(R.id.rl_faq);
        phone.waitFor(FaqActivity.class);
        assertTrue(phone.texts().contains(phone.app().getString(R.string.faq_content)));
        phone.back().waitFor(MainActivity.class);
        openAndGoBack(phone, R.id.rl_device_control, DeviceManageActivity.class);
        openAndGoBack(phone, R.id.rl_footprint, FootPrintActivity.class);
    }

    @Test
    public void aProfileWithoutNicknameSendsTheUserToTheSettings() throws Exception {
        AccountApi.get().register("13922220002", "secret1", "");
        Phone phone = openMyTab("13922220002");
        phone.waitFor(SettingActivity.class);
        assertEquals(phone.app().getString(R.string.my_frag_0), phone.lastToast());
        // asked once: coming back without a nickname stays on the main screen
        MainActivity main = phone.back().waitFor(MainActivity.class);
        // A second's wait gives any repeated redirect time to happen, and the main screen must
        // still be current afterwards.
        phone.run(Duration.ofSeconds(1));
        assertEquals(main, phone.current());
    }

    @Test
    public void logoutClearsTheUserAndReturnsToTheLoginScreen() throws Exception {
        AccountApi.get().register("13922220003", "secret1", "老张");
        Phone phone = openMyTab("13922220003");
        ConnectivityManager cm = (ConnectivityManager) phone.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, logout refuses with my_frag_11. The saved network is restored
        // afterwards so the later steps run online.
        shadowOf(cm).setActiveNetworkInfo(null);
        phone.tap(R.id.rl_logout);
        assertEquals(phone.app().getString(R.string.my_frag_11), phone.lastToast());
        shadowOf(cm).setActiveNetworkInfo(online);

        TeamInfoDBHelper teams = new TeamInfoDBHelper(phone.app());
        // A team led by the current user makes logout refuse with my_frag_10, and dismissing the
        // team clears the way.
        teams.createTeamByLeader(AppConstant.getCurrentUserId(), "7", "小队", "01", "3", "8", 1);
        phone.tap(R.id.rl_logout);
        assertEquals(phone.app().getString(R.string.my_frag_10), phone.lastToast());
        teams.dismissTeam("7");

        phone.tap(R.id.rl_logout);
        // Only this third attempt opens a dialog, and its right button confirms the logout.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        phone.waitFor(LoginActivity.class);
        assertEquals("", SpUtils.getKeyString(SpUtils.TOKEN, ""));
        assertEquals("", AppConstant.getCurrentUserId());
    }
}
