/*
 * Checks both registration screens and the login that follows each. On the phone screen it
 * requests an SMS code, reads the code the account server last issued, and tries a wrong code
 * before the right one. On the e-mail screen it tries an address that is already registered before
 * a new one. After each success the app returns to its login screen with the identifier filled in,
 * and logging in stores the server's uid.
 */
package com.torvalix.xlapp.user.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.torvalix.xlapp.MainActivity;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.hosts.AccountApi;
import com.torvalix.xlapp.hosts.Phone;
import com.torvalix.xlapp.utils.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Registration by phone with an SMS code and by e-mail, each followed by a login. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    @Test
    public void phoneRegistrationWithACodeThenLogin() throws Exception {
        Phone phone = Phone.withLocale("zh-CN");
        SpUtils.putKeyBoolean("P_IS_FIRST", false); // the guide was seen before
        phone.launch();
        phone.waitFor(LoginActivity.class);
        phone.tap(R.id.user_register);
        phone.waitFor(RegisterActivity.class);

        // Asking for a code shows findpwd_acivity_10 once the server has accepted the request.
        phone.type(R.id.et_telephone, "15800001111").tap(R.id.get_code);
        assertEquals(phone.app().getString(R.string.findpwd_acivity_10), phone.waitForToast());
        // Reading the issued code from the server lets the test type a code that the server will
        // accept.
        String code = AccountApi.get().lastCode("15800001111");
        phone.type(R.id.et_pwd, "secret2").type(R.id.et_pwd2, "secret2");

        // The wrong code is chosen so it always differs from the real one: 000000, or 111111 if
        // the real code happens to be 000000.
        phone.type(R.id.validate_telephone, "000000".equals(code) ? "111111" : "000000").tap(R.id.register);
        assertEquals("验证码错误", phone.waitForToast());
        assertTrue(phone.current() instanceof RegisterActivity);

        phone.type(R.id.validate_telephone, code).tap(R.id.register);
        assertEquals(phone.app().getString(R.string.register_activity_7), phone.waitForToast());
        // On success the app goes back to LoginActivity with the new number already in
        // et_telephone, so only the password is typed next.
        phone.waitFor(LoginActivity.class);
        assertEquals("15800001111", text(phone, R.id.et_telephone));

        phone.type(R.id.set_pwd, "secret2").tap(R.id.login);
        phone.waitFor(MainActivity.class);
        assertEquals(AccountApi.get().account("15800001111").id, SpUtils.getKeyString(SpUtils.USER_NET_UID, ""));
    }

    @Test
    public void emailRegistrationThenLogin() throws Exception {
        // Registered first so that the first e-mail attempt hits an existing address.
        AccountApi.get().register("taken@mail.example", "secret1", "Taken");
        Phone phone = Phone.withLocale("en-US");
        SpUtils.putKeyBoolean("P_IS_FIRST", false);
        phone.launch();
        phone.waitFor(LoginEmailActivity.class);
        phone.tap(R.id.user_register);
        phone.waitFor(RegisterEmailActivity.class);

        phone.type(R.id.et_telephone, "taken@mail.example").type(R.id.et_pwd, "secret3").type(R.id.et_pwd2, "secret3")
                .tap(R.id.register);
        assertEquals(phone.app().getString(R.string.email_exist), phone.waitForToast());
        assertTrue(phone.current() instanceof RegisterEmailActivity);

        // Only the address is retyped. The two password fields still hold secret3 from the refused
        // attempt.
        phone.type(R.id.et_telephone, "bob@mail.example").tap(R.id.register);
        phone.waitFor(LoginEmailActivity.class);
        assertEquals("bob@mail.example", text(phone, R.id.et_telephone));

        phone.type(R.id.set_pwd, "secret3").tap(R.id.login);
        phone.waitFor(MainActivity.class);
        assertEquals(AccountApi.get().account("bob@mail.example").id, SpUtils.getKeyString(SpUtils.USER_NET_UID, ""));
    }

    /**
     * Reads a field of the current activity. The cast fails if the id does not belong to a
     * TextView.
     */
    static String text(Phone phone, int id) {
        return ((TextView) phone.current().findViewById(id)).getText().toString();
    }
}
