/*
 * Robolectric tests of the login step of ACRegister against the test server. loginScreen builds
 * the screen, switches it to login and fills the two fields. logIn taps the login button, waits
 * for the screen to finish, and reads back through /user which user the new session token belongs
 * to. The failure test checks that a wrong password, and a number without its leading "+", each
 * leave the token and the screen as they were.
 */
package com.jalralio.accountbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import app.res.ResourceIds;
import app.res.StringIds;
import app.util.AppSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() {
        TestSupport.freshProcess();
    }

    @Test
    public void loggingInWithPhoneOrEmailStoresThatUsersToken() throws Exception {
        // userOnServer returns the new user's id; the first user has no email, so they can only
        // log in by phone.
        int byPhone = TestSupport.userOnServer("+15550002001", null, "secret1");
        int byEmail = TestSupport.userOnServer("+15550002002", "ada@example.org", "secret2");

        assertEquals(byPhone, logIn("+15550002001", "secret1"));
        assertEquals(byEmail, logIn("ada@example.org", "secret2"));
    }

    @Test
    public void aWrongPasswordOrALocalNumberKeepsTheLoginScreen() throws Exception {
        TestSupport.userOnServer("+15550002003", null, "secret3");
        String before = AppSession.getToken();
        ACRegister register = loginScreen("+15550002003", "wrong");
        register.findViewById(ResourceIds.loginButton).performClick();
        // The server's error code shows in the dialog text in parentheses.
        assertTrue(TestSupport.textOf(TestSupport.dialog().getWindow().getDecorView()).contains("(-4003)"));
        assertFalse(register.isFinishing());
        assertEquals(before, AppSession.getToken());
        TestSupport.dialog().dismiss();

        // The same number without its leading "+" is rejected by the screen with the phone format
        // message, and no progress is shown.
        ACRegister local = loginScreen("5550002003", "secret3");
        local.findViewById(ResourceIds.loginButton).performClick();
        assertTrue(TestSupport.textOf(TestSupport.dialog().getWindow().getDecorView())
                .contains(local.resolveString(StringIds.phoneFormatMessage)));
        assertFalse(local.isProgressShowing());
        assertEquals(before, AppSession.getToken());
    }

    /** Logs in on the register screen's login step; returns the id the stored token belongs to. */
    private int logIn(String login, String password) throws Exception {
        String before = AppSession.getToken();
        ACRegister register = loginScreen(login, password);
        register.findViewById(ResourceIds.loginButton).performClick();
        TestSupport.idleUntil(register::isFinishing);
        // A changed token shows that login stored a new one.
        assertNotEquals(before, AppSession.getToken());
        return TestSupport.get("/user?token=" + AppSession.getToken()).getJSONObject("user").getInt("id");
    }

    private ACRegister loginScreen(String login, String password) {
        ACRegister register = Robolectric.buildActivity(ACRegister.class).setup().get();
        // This button brings up the login fields on the register screen.
        register.findViewById(ResourceIds.showLoginButton).performClick();
        ((EditText) register.findViewById(ResourceIds.loginPhoneInput)).setText(login);
        ((EditText) register.findViewById(ResourceIds.loginPasswordInput)).setText(password);
        return register;
    }
}
