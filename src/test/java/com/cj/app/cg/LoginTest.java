/*
 * Drives the Login activity. submit() fills the mobile and password fields and calls sub_login
 * directly. logIn() waits for the screen to finish and returns the com_cj_qhyb_pref preferences,
 * which the other test classes use as their logged-in member. The tests check the stored member
 * fields, a refused password, and the prompts for empty fields.
 */
package com.cj.app.cg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Before
    public void setUp() throws Exception {
        Server.start();
    }

    static Login submit(String name, String password) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.mobile)).setText(name);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        // Called directly with a null view instead of clicking a button.
        login.sub_login(null);
        return login;
    }

    /** Logs a seed member in through the screen, as the other tests' members do. */
    static SharedPreferences logIn(String name) throws Exception {
        // Every seed member the tests use, such as "user" and "shop", logs in with the password
        // 123456.
        Login login = submit(name, "123456");
        // The screen finishing is the sign of a successful login; the saved preferences are read
        // only after that.
        Ui.idleUntil(login::isFinishing, 10000);
        return login.getSharedPreferences("com_cj_qhyb_pref", Context.MODE_PRIVATE);
    }

    @Test
    public void theShopShortcutLogsTheShopOwnerInAndKeepsTheMember() throws Exception {
        SharedPreferences pre = logIn("shop");
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        // Logging in as "shop" must store user_id 2 together with the shop fields role_id,
        // store_id and is_caigou.
        assertEquals("2", pre.getString("user_id", ""));
        assertEquals("1", pre.getString("role_id", ""));
        assertEquals("1", pre.getString("store_id", ""));
        assertEquals("1", pre.getString("is_caigou", ""));
        // Only the length of the session key is checked: 32 characters.
        assertEquals(32, pre.getString("key", "").length());
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        Login login = submit("13900000001", "654321");
        // The refusal comes from the server reply, so the toast is polled for. The screen must
        // stay open and user_id must stay unset.
        Ui.idleUntil(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertFalse(login.isFinishing());
        assertEquals("", login.getSharedPreferences("com_cj_qhyb_pref", Context.MODE_PRIVATE).getString("user_id", ""));
    }

    @Test
    public void emptyFieldsAreAskedFor() {
        submit("", "123456");
        // Empty fields are rejected before any request, so the toasts are checked right away
        // without idling.
        assertEquals("请输入手机号码或用户名", ShadowToast.getTextOfLatestToast());
        Login login = submit("user", "");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        assertTrue(!login.isFinishing());
    }
}
