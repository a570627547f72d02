/*
 * Runs the ACUserInfo screen against the server reached through TestSupport, checking results on
 * the server rather than in the UI. Each test opens the screen with a "type" extra that picks the
 * form (name, email, setpassword or changepassword). It then fills the form's fields and presses
 * the save menu item. Success is read back either from the /user record or by trying a login.
 * setUp gives every test a fresh process and a newly confirmed user, whose token and user record
 * are put in AppSession before any screen opens.
 */
package com.jalralio.accountbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import app.model.User;
import app.res.ResourceIds;
import app.res.StringIds;
import app.util.AppSession;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserInfoTest {

    /**
     * Counter appended to the phone number so users differ between tests. The first setUp gives
     * +15550003001, the next +15550003002.
     */
    private static int users = 0;
    private String phone;
    private String token;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
        phone = "+1555000300" + (++users);
        token = TestSupport.confirmedUserToken(phone);
        // The screens work from the session, so the token and the fetched user must be in place
        // before open() builds an activity.
        AppSession.setToken(token);
        AppSession.getInstance().setUser(new User(TestSupport.get("/user?token=" + token)));
    }

    @Test
    public void nameAndEmailChangeOnTheServer() throws Exception {
        ACUserInfo name = open("name");
        ((EditText) name.findViewById(ResourceIds.editName)).setText("Grace");
        ((EditText) name.findViewById(ResourceIds.editAltName)).setText("Hopper");
        save(name);
        // The name screen finishes only once its save is done, so waiting here keeps the email
        // save from overlapping it.
        TestSupport.idleUntil(name::isFinishing);

        ACUserInfo email = open("email");
        ((EditText) email.findViewById(ResourceIds.editEmail)).setText("grace@example.org");
        save(email);
        // Saving the email raises a dialog, and the screen does not finish until its OK is
        // pressed.
        TestSupport.clickInDialog("OK");
        TestSupport.idleUntil(email::isFinishing);

        JSONObject user = TestSupport.get("/user?token=" + token).getJSONObject("user");
        // The value typed into editAltName is stored by the server as "surname".
        assertEquals("Grace", user.getString("name"));
        assertEquals("Hopper", user.getString("surname"));
        assertEquals("grace@example.org", user.getString("email"));
    }

    @Test
    public void aPasswordIsSetChangedAndResetWithTheServersCode() throws Exception {
        ACUserInfo set = open("setpassword");
        typePasswords(set, "Secret123", "Secret123");
        save(set);
        TestSupport.clickInDialog("OK");
        TestSupport.idleUntil(set::isFinishing);
        assertTrue(logsIn("Secret123"));

        ACUserInfo change = open("changepassword");
        typePasswords(change, "Better456!", "Better456!");
        save(change);
        // Checked straight after the save, so the refusal has to come before anything is sent.
        assertFalse("an empty current password is refused", change.isFinishing());
        ((EditText) change.findViewById(ResourceIds.editCurrentPassword)).setText("Secret123");
        save(change);
        TestSupport.idleUntil(change::isFinishing);
        assertTrue(logsIn("Better456!"));

        ACUserInfo reset = open("changepassword");
        // Reset path: the button asks for confirmation in a dialog labelled with the sendResetCode
        // string. The server then issues a code, and the code field is shown.
        reset.findViewById(ResourceIds.buttonReset).performClick();
        TestSupport.clickInDialog(reset.resolveString(StringIds.sendResetCode));
        TestSupport.idleUntil(() -> reset.findViewById(ResourceIds.editResetCode).isShown());
        typePasswords(reset, "Fresh789?", "Fresh789?");
        save(reset);
        assertFalse("an empty reset code is refused", reset.isFinishing());
        ((EditText) reset.findViewById(ResourceIds.editResetCode)).setText(TestSupport.server().lastOtp(phone));
        save(reset);
        TestSupport.idleUntil(reset::isFinishing);
        assertTrue(logsIn("Fresh789?"));
        // The reset has to replace the previous password, not add a second one.
        assertFalse(logsIn("Better456!"));
    }

    @Test
    public void passwordsThatDoNotMatchOrAreTooWeakAreNotSent() throws Exception {
        ACUserInfo set = open("setpassword");
        typePasswords(set, "Secret123", "Secret124");
        save(set);
        typePasswords(set, "abc", "abc");
        save(set);
        assertFalse(set.isFinishing());
        // A setpwd of 0 shows that neither the mismatched pair nor the weak one reached the
        // server.
        assertEquals(0, TestSupport.get("/user?token=" + token).getJSONObject("user").getInt("setpwd"));
    }

    private static ACUserInfo open(String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ACUserInfo.class).putExtra("type", type);
        return Robolectric.buildActivity(ACUserInfo.class, intent).setup().get();
    }

    private static void typePasswords(ACUserInfo screen, String password, String confirm) {
        ((EditText) screen.findViewById(ResourceIds.editNewPassword)).setText(password);
        ((EditText) screen.findViewById(ResourceIds.editConfirmPassword)).setText(confirm);
    }

    private static void save(ACUserInfo screen) {
        shadowOf(screen).clickMenuItem(ResourceIds.actionSave);
        TestSupport.idleUntil(() -> true);
    }

    private boolean logsIn(String password) throws Exception {
        JSONObject reply = TestSupport.post("/user/login",
                new JSONObject().put("notoken", "1").put("login", phone).put("password", password));
        // In the login reply, an errorCode of -1 marks success.
        return reply.getJSONObject("meta").getInt("errorCode") == -1;
    }
}
