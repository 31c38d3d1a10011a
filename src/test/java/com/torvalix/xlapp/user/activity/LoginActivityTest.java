/*
 * Checks phone-number login. A wrong or empty password keeps the user on LoginActivity with a
 * toast. The right password stores the token and the server user id in SpUtils and caches the
 * profile in MemberInfoDBHelper. The guest button reaches the main screen with no account at all.
 * Each test builds its own simulated phone in the zh-CN locale, in which the app opens
 * LoginActivity.
 */
package com.torvalix.xlapp.user.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

/** Phone and guest login on the stand-in account server. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void phoneLoginStoresTheUserAndOpensTheMainScreen() throws Exception {
        // The city is set on the returned account record before launch, so that the login reply
        // carries it into the local member row.
        AccountApi.get().register("19912345678", "secret1", "老王").city = "北京"; // 19: a newer mobile prefix
        Phone phone = Phone.withLocale("zh-CN");
        SpUtils.putKeyBoolean("P_IS_FIRST", false); // the guide was seen before
        phone.launch();
        phone.waitFor(LoginActivity.class);

        phone.type(R.id.et_telephone, "19912345678").type(R.id.set_pwd, "wrong").tap(R.id.login);
        // The server's reply text is shown as the toast, and no screen change follows.
        assertEquals("密码错误", phone.waitForToast());
        assertTrue(phone.current() instanceof LoginActivity);

        // The empty-password toast is read at once with lastToast, not waited for, so it must
        // appear without a round trip to the server.
        phone.type(R.id.set_pwd, "").tap(R.id.login);
        assertEquals(phone.app().getString(R.string.login_activity_7), phone.lastToast());

        phone.type(R.id.set_pwd, "secret1").tap(R.id.login);
        phone.waitFor(MainActivity.class);
        assertFalse(SpUtils.getKeyString(SpUtils.TOKEN, "").isEmpty());
        // The stored uid must equal the id the server assigned to this account.
        assertEquals(AccountApi.get().account("19912345678").id, SpUtils.getKeyString(SpUtils.USER_NET_UID, ""));
        // The lookup goes through AppConstant.getCurrentUserId(). It proves that login both set
        // the current user and cached that user's profile.
        MemberInfoModel me = new MemberInfoDBHelper(phone.app()).getMemberInfoByUid(AppConstant.getCurrentUserId());
        assertEquals("老王", me.getNickname());
        assertEquals("北京", me.getCity());
        // The database helper's own idea of the current user must match the cached member.
        assertEquals(me.getUid(), new MemberInfoDBHelper(phone.app()).getCurrentUserId());
    }

    @Test
    public void guestLoginOpensTheMainScreenWithAGuestMember() throws Exception {
        Phone phone = Phone.withLocale("zh-CN");
        SpUtils.putKeyBoolean("P_IS_FIRST", false); // the guide was seen before
        phone.launch();
        phone.waitFor(LoginActivity.class);
        phone.tap(R.id.youke);
        phone.waitFor(MainActivity.class);
        assertTrue(SpUtils.getKeyBoolean(SpUtils.IS_YOUKE, false));
        MemberInfoModel me = new MemberInfoDBHelper(phone.app()).getMemberInfoByUid(AppConstant.getCurrentUserId());
        // The guest gets a member row with a nickname beginning 游客 and a number beginning 100,
        // although no account was ever registered.
        assertTrue(me.getNickname().startsWith("游客"));
        assertTrue(me.getMobile().startsWith("100"));
    }
}
