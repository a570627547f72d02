/*
 * Robolectric tests of phone registration against the StubServer returned by freshProcess. They
 * read the one-time code the server issued for a number and type it into the code panel. A wrong
 * or short code must leave the code panel up and the session unconfirmed; a correct code moves on
 * to the name panel, whose submit finishes the activity and saves the user.
 */
package com.jalralio.accountbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import app.res.ResourceIds;
import app.res.StringIds;
import app.util.AccountSession;
import app.util.AppSession;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /**
     * Kept from setUp so each test can read the one-time code the server issued.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.freshProcess();
    }

    @Test
    public void registeringByPhoneConfirmsTheNumberWithTheServersCodeAndSavesTheName() throws Exception {
        ACRegister register = Robolectric.buildActivity(ACRegister.class).setup().get();
        ((EditText) register.findViewById(ResourceIds.phoneInput)).setText("5550001122");
        register.findViewById(ResourceIds.switchButton).performClick();
        TestSupport.clickInDialog(register.resolveString(StringIds.sendCodeLabel));
        TestSupport.idleUntil(() -> register.findViewById(ResourceIds.codePanel).isShown());
        String code = server.lastOtp("+15550001122");

        EditText codeInput = register.findViewById(ResourceIds.codeInput);
        // Picks whichever of two fixed codes differs from the real one, so the attempt is always
        // wrong.
        codeInput.setText(code.equals("000000") ? "111111" : "000000");
        codeInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // A wrong code brings up an error dialog, and the code panel stays visible for another
        // try.
        assertTrue(TestSupport.textOf(TestSupport.dialog().getWindow().getDecorView()).contains("The code is not correct."));
        TestSupport.dialog().dismiss();
        assertEquals(View.VISIBLE, register.findViewById(ResourceIds.codePanel).getVisibility());

        codeInput.setText(code);
        codeInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestSupport.idleUntil(() -> register.findViewById(ResourceIds.namePanel).isShown());
        // The session is already confirmed once the correct code is accepted, before any name is
        // entered.
        assertTrue(AccountSession.isConfirmed());

        ((EditText) register.findViewById(ResourceIds.firstNameInput)).setText("Ada");
        EditText lastName = register.findViewById(ResourceIds.lastNameInput);
        lastName.setText("Byron");
        // The Done action on the last name submits the name form; the activity finishes once the
        // save is done.
        lastName.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestSupport.idleUntil(register::isFinishing);

        JSONObject user = TestSupport.get("/user?token=" + AppSession.getToken()).getJSONObject("user");
        assertEquals("Ada", user.getString("name"));
        assertEquals("Byron", user.getString("surname"));
        assertEquals("+15550001122", user.getString("msisdn"));
        // The server stores the confirmed number with msisdn_confirmed set to 1.
        assertEquals(1, user.getInt("msisdn_confirmed"));
    }

    @Test
    public void aLeadingZeroOffersTheNumberWithAndWithoutItAndShortCodesAreNotSent() throws Exception {
        ACRegister register = Robolectric.buildActivity(ACRegister.class).setup().get();
        ((EditText) register.findViewById(ResourceIds.phoneInput)).setText("05550001133");
        register.findViewById(ResourceIds.sendButton).performClick();
        // Keeps only '+', digits and line breaks, so the check does not depend on how the dialog
        // formats the choices.
        String dialog = TestSupport.textOf(TestSupport.dialog().getWindow().getDecorView()).replaceAll("[^+0-9\n]", "");
        // The version that keeps the leading zero is offered as +105550001133.
        assertTrue(dialog, dialog.contains("+105550001133\n"));
        // Picks the choice without the zero by comparing its digits with +15550001133.
        TestSupport.clickInDialog(text -> text.toString().replaceAll("[^+0-9]", "").equals("+15550001133"), "+15550001133");
        TestSupport.idleUntil(() -> register.findViewById(ResourceIds.codePanel).isShown());
        assertEquals(6, server.lastOtp("+15550001133").length());

        EditText codeInput = register.findViewById(ResourceIds.codeInput);
        // Enters only the first five of the six digits.
        codeInput.setText(server.lastOtp("+15550001133").substring(0, 5));
        codeInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // A condition that is true at once just lets pending main-thread work run one time.
        TestSupport.idleUntil(() -> true);
        // No progress indicator and no confirmation: a short code never reaches the server, and
        // the code panel stays open.
        assertFalse(register.isProgressShowing());
        assertFalse(AccountSession.isConfirmed());
        assertEquals(View.VISIBLE, register.findViewById(ResourceIds.codePanel).getVisibility());
    }
}
