/*
 * Checks the e-mail login screen that the en-US locale opens. An unknown address and a wrong
 * password each give their own string resource as a toast. A correct login stores the token, the
 * uid and the address, and caches the profile. A second test makes the network unreachable and
 * expects the generic network error, with no token stored and the screen unchanged.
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
import com.torvalix.xlapp.net.requrest.SimpleClient;
import com.torvalix.xlapp.utils.AppConstant;
import com.torvalix.xlapp.utils.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

/** E-mail login, the login screen of non-Chinese locales, on the stand-in account server. */
@RunWith(RobolectricTestRunner.class)
public class LoginEmailActivityTest {

    @Test
    public void emailLoginStoresTheUserAndOpensTheMainScreen() throws Exception {
        // The city is set on the registered account so the login reply carries it into the member
        // row.
        AccountApi.get().register("ann@mail.example", "secret1", "Ann").city = "Oslo";
        Phone phone = Phone.withLocale("en-US");
        SpUtils.putKeyBoolean("P_IS_FIRST", false); // the guide was seen before
        phone.launch();
        phone.waitFor(LoginEmailActivity.class);

        // An address with no account gives login_not_exist, which is a different message from a
        // wrong password.
        phone.type(R.id.et_telephone, "nobody@mail.example").type(R.id.set_pwd, "secret1").tap(R.id.login);
        assertEquals(phone.app().getString(R.string.login_not_exist), phone.waitForToast());

        phone.type(R.id.et_telephone, "ann@mail.example").type(R.id.set_pwd, "wrong1").tap(R.id.login);
        assertEquals(phone.app().getString(R.string.login_incorrect), phone.waitForToast());
        assertTrue(phone.current() instanceof LoginEmailActivity);

        phone.type(R.id.set_pwd, "secret1").tap(R.id.login);
        phone.waitFor(MainActivity.class);
        assertFalse(SpUtils.getKeyString(SpUtils.TOKEN, "").isEmpty());
        // The e-mail address is stored under USER_TEL and as the member's mobile, so the phone
        // fields hold the address.
        assertEquals("ann@mail.example", SpUtils.getKeyString(SpUtils.USER_TEL, ""));
        assertEquals(AccountApi.get().account("ann@mail.example").id, SpUtils.getKeyString(SpUtils.USER_NET_UID, ""));
        MemberInfoModel me = new MemberInfoDBHelper(phone.app()).getMemberInfoByUid(AppConstant.getCurrentUserId());
        assertEquals("Ann", me.getNickname());
        assertEquals("Oslo", me.getCity());
        assertEquals("ann@mail.example", me.getMobile());
    }

    @Test
    public void loginWithoutAConnectionShowsTheNetworkError() throws Exception {
        Phone phone = Phone.withLocale("en-US");
        SpUtils.putKeyBoolean("P_IS_FIRST", false);
        phone.launch();
        phone.waitFor(LoginEmailActivity.class);
        // The current proxy port is saved so the finally block can put it back for later tests.
        String proxyPort = System.getProperty("http.proxyPort");
        // A socket bound to port 0 gets a free port from the system. Closing it at the end of this
        // block leaves that port with no listener, so requests sent through the proxy are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort())); // nothing listens there
        }
        // Without evicting the pooled connections, a connection kept alive by an earlier request
        // could still reach the server, and the login would succeed.
        new SimpleClient().getHttpClient().connectionPool().evictAll(); // no kept-alive connection either
        try {
            phone.type(R.id.et_telephone, "dan@mail.example").type(R.id.set_pwd, "secret1").tap(R.id.login);
            // The failure must show abstract_activity_2, not a login error, because no reply
            // arrives at all.
            assertEquals(phone.app().getString(R.string.abstract_activity_2), phone.waitForToast());
        } finally {
            System.setProperty("http.proxyPort", proxyPort);
        }
        assertTrue(phone.current() instanceof LoginEmailActivity);
        // A failed request must not leave a token behind.
        assertTrue(SpUtils.getKeyString(SpUtils.TOKEN, "").isEmpty());
    }
}
