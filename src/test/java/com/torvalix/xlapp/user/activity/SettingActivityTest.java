/*
 * Checks the settings screen reached from the my tab. One test changes the name, age, sex,
 * province and SOS number, then checks that the server account, the cached member row and the my
 * tab all show the new values. The other test checks that saving is refused when the nickname or
 * the SOS number is missing, when the SOS number is too short, or when the token is no longer
 * accepted. openSettings is the shared route: register, log in, then open the personal information
 * row.
 */
package com.torvalix.xlapp.user.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.torvalix.xlapp.MainActivity;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.chart.db.MemberInfoDBHelper;
import com.torvalix.xlapp.chart.models.MemberInfoModel;
import com.torvalix.xlapp.hosts.AccountApi;
import com.torvalix.xlapp.hosts.Phone;
import com.torvalix.xlapp.utils.AppConstant;
import com.torvalix.xlapp.utils.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen, opened from the my tab, saving the profile on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /** Logs in with a phone number and opens the settings from the my tab. */
    static Phone openSettings(String tel) throws Exception {
        // Each test passes its own number, so the accounts made by the two tests do not collide on
        // the server.
        AccountApi.get().register(tel, "secret1", "老王");
        Phone phone = Phone.withLocale("zh-CN");
        SpUtils.putKeyBoolean("P_IS_FIRST", false); // the guide was seen before
        phone.launch();
        phone.waitFor(LoginActivity.class);
        phone.type(R.id.et_telephone, tel).type(R.id.set_pwd, "secret1").tap(R.id.login);
        phone.waitFor(MainActivity.class);
        phone.tap(R.id.layout_my).tap(R.id.rl_personal_information);
        phone.waitFor(SettingActivity.class);
        return phone;
    }

    static String text(Phone phone, int id) {
        return ((TextView) phone.current().findViewById(id)).getText().toString();
    }

    @Test
    public void editedProfileIsSavedOnTheServerAndLocally() throws Exception {
        Phone phone = openSettings("13911110001");
        assertEquals("老王", text(phone, R.id.tv_nick_name));

        // Item 2 of the sex dialog appears as 女 on screen and is sent to the server as the code
        // "2".
        phone.type(R.id.tv_nick_name, "小李").type(R.id.tv_age, "30").tap(R.id.ll_sex);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        phone.tap(R.id.ll_adress);
        Dialog address = ShadowDialog.getLatestDialog();
        // The android "increment" id finds the platform picker's step button inside the province
        // wheel, so each click moves the wheel by one entry.
        View next = address.findViewById(R.id.npProvince)
                .findViewById(phone.app().getResources().getIdentifier("increment", "id", "android"));
        next.performClick(); // the province wheel: 北京, 天津, 上海
        next.performClick();
        // Confirming sets both city and area to the chosen province, as the later checks on 上海 上海
        // show.
        address.findViewById(R.id.btnOk).performClick();
        phone.tap(R.id.ll_tel);
        phone.waitFor(SettingPhoneActivity.class);
        // The number typed on the phone screen comes back with +86 in front: 13800000000 becomes
        // +8613800000000.
        phone.type(R.id.ed_tel, "13800000000").tap(R.id.ll_left); // the title bar's back arrow
        phone.waitFor(SettingActivity.class);
        assertEquals("女", text(phone, R.id.tv_sex));
        assertEquals("+8613800000000", text(phone, R.id.tv_tel));

        phone.tap(R.id.btn_save);
        phone.waitFor(MainActivity.class);
        AccountApi.Account a = AccountApi.get().account("13911110001");
        // Joining the fields makes one assertion cover all six. The server keeps sex as a code,
        // while the local member keeps the label.
        assertEquals("小李 2 30 +8613800000000 上海 上海",
                String.join(" ", a.user_nicename, a.sex, a.age, a.user_sos_tel, a.city, a.area));
        MemberInfoModel me = new MemberInfoDBHelper(phone.app()).getMemberInfoByUid(AppConstant.getCurrentUserId());
        assertEquals("小李 女 30 +8613800000000 上海 上海", String.join(" ", me.getNickname(), me.getGender(),
                me.getAge(), me.getSosMobile(), me.getCity(), me.getArea()));
        // Passing the texts as the message shows the whole screen when the check fails.
        assertTrue(phone.texts().toString(), phone.texts().containsAll(java.util.Arrays.asList("小李", "年龄：30", "上海")));
    }

    @Test
    public void saveIsRefusedWithoutNicknameOrSosNumberOrWithAnExpiredToken() throws Exception {
        Phone phone = openSettings("13911110002");
        // Both refusals are read with lastToast, so the checks run before any request is sent. The
        // nickname is checked first, then the SOS number.
        phone.type(R.id.tv_nick_name, "").tap(R.id.btn_save);
        assertEquals(phone.app().getString(R.string.setting_activity_1), phone.lastToast());
        phone.type(R.id.tv_nick_name, "小李").tap(R.id.btn_save);
        assertEquals(phone.app().getString(R.string.setting_activity_2), phone.lastToast());

        phone.tap(R.id.ll_tel);
        phone.waitFor(SettingPhoneActivity.class);
        // The three-digit number is refused on the phone screen itself, and tv_tel stays empty.
        phone.type(R.id.ed_tel, "138").tap(R.id.ll_left);
        assertEquals(phone.app().getString(R.string.findpwd_acivity_3), phone.lastToast());
        phone.waitFor(SettingActivity.class);
        assertEquals("", text(phone, R.id.tv_tel));

        phone.type(R.id.tv_tel, "+8613800000000");
        // The server rejects the save with 请先登录. The account keeps its old nickname, which shows
        // that nothing was written.
        SpUtils.putKeyString(SpUtils.TOKEN, "expired"); // the session is no longer valid
        phone.tap(R.id.btn_save);
        assertEquals("请先登录", phone.waitForToast());
        assertTrue(phone.current() instanceof SettingActivity);
        assertEquals("老王", AccountApi.get().account("13911110002").user_nicename);
    }
}
