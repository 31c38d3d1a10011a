/*
 * Walks both password recovery flows through the UI against AccountApi. The zh-CN phone flow
 * starts at LoginActivity, and the en-US e-mail flow starts at LoginEmailActivity. Each flow asks
 * for a code and rejects a wrong code while staying on the recovery screen. It then accepts the
 * code the API issued, returns to the login screen and signs in with the new password, which the
 * API then holds.
 */
package com.torvalix.xlapp.user.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvalix.xlapp.MainActivity;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.hosts.AccountApi;
import com.torvalix.xlapp.hosts.Phone;
import com.torvalix.xlapp.utils.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Password recovery with a code sent by SMS or by e-mail, then a login with the new password. */
@RunWith(RobolectricTestRunner.class)
public class FindPwdActivityTest {

    @Test
    public void phoneRecoveryThenLoginWithTheNewPassword() throws Exception {
        AccountApi.get().register("17700002222", "oldpwd1", "小李");
        Phone phone = Phone.withLocale("zh-CN");
        SpUtils.putKeyBoolean("P_IS_FIRST", false); // the guide was seen before
        phone.launch();
        phone.waitFor(LoginActivity.class);
        phone.tap(R.id.forget_pwd);
        phone.waitFor(FindPwdActivity.class);

        phone.type(R.id.et_telephone, "17700002222").tap(R.id.btn_send_code);
        // Sending a code starts a countdown whose first text is 60 followed by findpwd_acivity_5.
        assertTrue(phone.texts().contains("60" + phone.app().getString(R.string.findpwd_acivity_5)));
        assertEquals(phone.app().getString(R.string.findpwd_acivity_10), phone.waitForToast());
        // The code is read from AccountApi, as the SMS would deliver it.
        String code = AccountApi.get().lastCode("17700002222");
        phone.type(R.id.et_new_pwd, "newpwd1").type(R.id.et_new_pwd2, "newpwd1");

        // This code always differs from the real one: "111111" if the real code is "000000",
        // otherwise "000000".
        phone.type(R.id.et_validate_code, "000000".equals(code) ? "111111" : "000000").tap(R.id.use_new_pwd);
        // The expected toast is a literal here, not a string resource.
        assertEquals("验证码错误", phone.waitForToast());
        // The rejected attempt keeps the screen open, so the next attempt reuses the passwords
        // typed above.
        assertTrue(phone.current() instanceof FindPwdActivity);

        phone.type(R.id.et_validate_code, code).tap(R.id.use_new_pwd);
        assertEquals(phone.app().getString(R.string.findpwd_acivity_12), phone.waitForToast());
        phone.waitFor(LoginActivity.class);
        phone.type(R.id.et_telephone, "17700002222").type(R.id.set_pwd, "newpwd1").tap(R.id.login);
        phone.waitFor(MainActivity.class);
        // The API now holds the new password, so the login above succeeded with it.
        assertEquals("newpwd1", AccountApi.get().account("17700002222").password);
    }

    @Test
    public void emailRecoveryThenLoginWithTheNewPassword() throws Exception {
        AccountApi.get().register("cat@mail.example", "oldpwd1", "Cat");
        Phone phone = Phone.withLocale("en-US");
        SpUtils.putKeyBoolean("P_IS_FIRST", false);
        phone.launch();
        phone.waitFor(LoginEmailActivity.class);
        phone.tap(R.id.forget_pwd);
        phone.waitFor(FindPwdEmailActivity.class);

        phone.type(R.id.et_telephone, "cat@mail.example").tap(R.id.btn_send_code);
        // Unlike the phone flow, this flow checks no countdown text.
        assertEquals(phone.app().getString(R.string.findpwd_acivity_10), phone.waitForToast());
        String code = AccountApi.get().lastCode("cat@mail.example");
        phone.type(R.id.et_new_pwd, "newpwd2").type(R.id.et_new_pwd2, "newpwd2");

        phone.type(R.id.et_validate_code, "000000".equals(code) ? "111111" : "000000").tap(R.id.use_new_pwd);
        // The e-mail flow reports a wrong code with the email_code_error resource.
        assertEquals(phone.app().getString(R.string.email_code_error), phone.waitForToast());
        assertTrue(phone.current() instanceof FindPwdEmailActivity);

        phone.type(R.id.et_validate_code, code).tap(R.id.use_new_pwd);
        // The right code leads straight back to LoginEmailActivity; no success toast is checked
        // here.
        phone.waitFor(LoginEmailActivity.class);
        phone.type(R.id.et_telephone, "cat@mail.example").type(R.id.set_pwd, "newpwd2").tap(R.id.login);
        phone.waitFor(MainActivity.class);
        assertEquals("newpwd2", AccountApi.get().account("cat@mail.example").password);
    }
}
