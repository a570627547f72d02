/*
 * Tests the settings screens: dark mode and whether it lasts across a restart, the language
 * choice, the app lock with a passcode or with biometrics, and signing up from settings followed
 * by a refresh that shows the plan and the password state. Tests reach a screen either by
 * navigating from the book or by building the activity directly after giving the session a blank
 * User. The form helper always fills whichever passcode dialog TestSupport.dialog returns right
 * now, so a caller that needs the current-passcode field sets it on that same dialog first.
 * tearDown puts the night mode back, because AppCompatDelegate keeps it in static state that would
 * otherwise carry into the next test.
 */
package com.jalralio.accountbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import app.res.ResourceIds;
import app.res.StringIds;
import app.util.AccountSession;
import app.util.AppSession;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        TestSupport.freshProcess();
    }

    @After
    public void tearDown() {
        // Without this reset, MODE_NIGHT_YES from a dark-mode test would remain the default for
        // every later test in this JVM.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void darkModeLanguageAndAppLockFromTheSettings() {
        ACBook book = TestSupport.continueToBook().get();
        // Acts as the toolbar's home item being selected, which comes before the click on the
        // settings entry.
        book.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        book.findViewById(ResourceIds.menuSettings).performClick();
        ACSettings settings = TestSupport.next(book, ACSettings.class);

        settings.findViewById(ResourceIds.settingsDarkMode).performClick();
        // A single click on the dark mode entry turns night mode on.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        settings.findViewById(ResourceIds.settingsAppLock).performClick();
        ACAppLockSettings lockSettings = TestSupport.next(settings, ACAppLockSettings.class);
        lockSettings.findViewById(ResourceIds.changePasswordButton).performClick();
        // The two entries differ, so no passcode is stored and a toast reports it; the
        // current-passcode field stays hidden because no passcode existed before.
        View form = form("2468", "1357");
        assertFalse(form.findViewById(ResourceIds.currentPasswordInput).isShown());
        assertEquals("The passwords do not match.", ShadowToast.getTextOfLatestToast());
        assertFalse(AccountSession.hasPasscode());
        // Matching entries store "2468", and the lock switch turns on.
        form("2468", "2468");
        assertTrue(((Checkable) lockSettings.findViewById(ResourceIds.passlockSwitch)).isChecked());

        // With a passcode stored, the lock screen shows its input and starts nothing; StartTest
        // shows that without a passcode it finishes straight away.
        ACAppLock lock = Robolectric.buildActivity(ACAppLock.class).setup().get();
        assertTrue(lock.findViewById(ResourceIds.passlockInput).isShown());
        assertNull(shadowOf(lock).getNextStartedActivity());

        settings.findViewById(ResourceIds.settingsSync).performClick();
        // Picking a different language restarts the app through ACStart, and the new locale's
        // language is tr.
        TestSupport.clickInDialog("Türkçe");
        ACStart start = TestSupport.next(settings, ACStart.class);
        assertEquals("tr", start.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    /** Fills the showing passcode form's new and repeated fields and submits it; the form. */
    private static View form(String password, String confirm) {
        // The decor view of the dialog that is showing; it is returned so a caller can check the
        // form's fields after the submit.
        View form = TestSupport.dialog().getWindow().getDecorView();
        ((EditText) form.findViewById(ResourceIds.newPasswordInput)).setText(password);
        ((EditText) form.findViewById(ResourceIds.confirmPasswordInput)).setText(confirm);
        form.findViewById(ResourceIds.passwordFormSubmit).performClick();
        return form;
    }

    @Test
    public void signingUpFillsTheProfileRowsAndARefreshShowsThePasswordAndPlan() throws Exception {
        TestSupport.continueToBook();
        ACSettings settings = Robolectric.buildActivity(ACSettings.class).setup().get();
        // A session with no signed-up user shows "Not set" in the email and name rows, and shows
        // the web access and upgrade entries.
        assertEquals("Not set", text(settings, ResourceIds.settingsEmail));
        assertEquals("Not set", text(settings, ResourceIds.settingsName));
        assertTrue(settings.findViewById(ResourceIds.settingsWebAccess).isShown());
        assertTrue(settings.findViewById(ResourceIds.settingsUpgrade).isShown());

        settings.findViewById(ResourceIds.settingsSignUp).performClick();
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        ACRegister register = Robolectric.buildActivity(ACRegister.class, request.intent).setup().get();
        ((EditText) register.findViewById(ResourceIds.phoneInput)).setText("5550007001");
        // The switch button opens a dialog; its send-code entry asks the server to send a code to
        // the typed phone.
        register.findViewById(ResourceIds.switchButton).performClick();
        TestSupport.clickInDialog(register.resolveString(StringIds.sendCodeLabel));
        TestSupport.idleUntil(() -> register.findViewById(ResourceIds.codePanel).isShown());
        EditText code = register.findViewById(ResourceIds.codeInput);
        // The ten typed digits reach the server as "+15550007001", so the register screen adds +1;
        // the server's last code for that number is the one to enter.
        code.setText(TestSupport.server().lastOtp("+15550007001"));
        // Completing the code with IME_ACTION_DONE submits it, and the name step then appears.
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestSupport.idleUntil(() -> register.findViewById(ResourceIds.namePanel).isShown());
        ((EditText) register.findViewById(ResourceIds.firstNameInput)).setText("Ada");
        EditText lastName = register.findViewById(ResourceIds.lastNameInput);
        lastName.setText("Byron");
        lastName.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestSupport.idleUntil(register::isFinishing);
        // Hands the finished register screen's result back to settings; the rows then fill in, and
        // the phone number shows in the email row.
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(register).getResultIntent());
        TestSupport.idleUntil(() -> "Ada Byron".equals(text(settings, ResourceIds.settingsName)));
        assertEquals("+15550007001", text(settings, ResourceIds.settingsEmail));
        assertFalse(settings.findViewById(ResourceIds.settingsAccountLayout).isShown());

        String token = AppSession.getToken();
        // The password and the plan are changed on the server directly; the sign-in click then
        // makes settings reload and show them.
        TestSupport.post("/password/change", new JSONObject().put("token", token).put("password", "secret1"));
        TestSupport.server().grantPlan(token, 4);
        settings.findViewById(ResourceIds.settingsSignIn).performClick();
        // The test expects the plan granted as 4 to show as "BOOK100", and the upgrade and web
        // access entries to hide.
        TestSupport.idleUntil(() -> "BOOK100".equals(text(settings, ResourceIds.settingsPlan)));
        assertFalse(settings.findViewById(ResourceIds.settingsUpgrade).isShown());
        assertFalse(settings.findViewById(ResourceIds.settingsWebAccess).isShown());
        assertEquals(settings.getString(R.string.passwordSetLabel), text(settings, ResourceIds.settingsPasswordStatus));

        settings.findViewById(ResourceIds.settingsBuyPro).performClick();
        // The Pro screen may be started after asynchronous work, so the test polls with peek,
        // which leaves the launch queued for the get below.
        TestSupport.idleUntil(() -> shadowOf(settings).peekNextStartedActivity() != null);
        Activity pro = Robolectric.buildActivity(ACPro.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        assertFalse(pro.isFinishing());
    }

    private static String text(Activity screen, int id) {
        // The concatenation turns the CharSequence into a String, so the result compares with
        // equals.
        return "" + ((TextView) screen.findViewById(id)).getText();
    }

    @Test
    public void turningTheLockOffOrChangingThePasscodeNeedsTheCurrentOne() {
        // A blank User, a stored passcode of 2468 and the lock turned on make up the state being
        // tested; savePasscode returns true when the passcode is saved.
        AppSession.getInstance().setUser(new app.model.User());
        assertTrue(AccountSession.savePasscode("2468", null));
        AccountSession.setLocked(true);
        ACAppLockSettings lockSettings = Robolectric.buildActivity(ACAppLockSettings.class).setup().get();
        Checkable passlock = lockSettings.findViewById(ResourceIds.passlockSwitch);
        assertTrue(passlock.isChecked());

        // Turning the lock off asks only for the current passcode; the new-passcode field is
        // hidden.
        lockSettings.findViewById(ResourceIds.passlockSwitch).performClick();
        View form = TestSupport.dialog().getWindow().getDecorView();
        assertFalse(form.findViewById(ResourceIds.newPasswordInput).isShown());
        EditText current = form.findViewById(ResourceIds.currentPasswordInput);
        // A wrong passcode (1111) leaves the lock on; the right one (2468) turns it off and
        // unchecks the switch.
        current.setText("1111");
        form.findViewById(ResourceIds.passwordFormSubmit).performClick();
        assertTrue(AccountSession.isLocked());
        current.setText("2468");
        form.findViewById(ResourceIds.passwordFormSubmit).performClick();
        assertFalse(AccountSession.isLocked());
        assertFalse(passlock.isChecked());

        lockSettings.findViewById(ResourceIds.changePasswordButton).performClick();
        // The current field belongs to the same dialog that form later fills, so its value stays
        // in place across the submits below.
        EditText current2 = TestSupport.dialog().getWindow().getDecorView().findViewById(ResourceIds.currentPasswordInput);
        current2.setText("1111");
        form("1357", "1357");
        // A wrong current passcode is rejected before the new one is checked.
        assertEquals("Wrong passcode", ShadowToast.getTextOfLatestToast());
        current2.setText("2468");
        // With the right current passcode, an empty new passcode is refused with "Set a passcode
        // first.".
        form("", "");
        assertEquals("Set a passcode first.", ShadowToast.getTextOfLatestToast());
        form("1357", "1357");
        // A successful change stores 1357 and turns the lock back on, even though the lock was
        // switched off earlier in this test.
        assertTrue(AccountSession.checkPasscode("1357"));
        assertTrue(AccountSession.isLocked());
    }

    @Test
    public void biometricsDecideWhatTurningTheLockOnAsksFor() {
        AppSession.getInstance().setUser(new app.model.User());
        ACAppLockSettings lockSettings = Robolectric.buildActivity(ACAppLockSettings.class).setup().get();
        // With Robolectric's default biometric state, the biometric switch is enabled.
        assertTrue(lockSettings.findViewById(ResourceIds.biometricSwitch).isEnabled());
        // When biometrics can be used, turning the lock on shows a biometric prompt instead of the
        // passcode form; a successful scan locks the app and enables biometrics.
        lockSettings.findViewById(ResourceIds.passlockSwitch).performClick();
        TestSupport.idleUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        TestSupport.idleUntil(AccountSession::isLocked);
        assertTrue(AccountSession.isBiometricEnabled());
        assertTrue(((Checkable) lockSettings.findViewById(ResourceIds.biometricSwitch)).isChecked());

        // When biometrics are on, the lock screen hides the passcode container, prompts for a
        // scan, and continues to ACStart after a success.
        ACAppLock lock = Robolectric.buildActivity(ACAppLock.class).setup().get();
        assertFalse(lock.findViewById(ResourceIds.passlockContainer).isShown());
        TestSupport.idleUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        TestSupport.next(lock, ACStart.class);

        AccountSession.setBiometric(false);
        // The lock and biometrics are cleared, then the shadow manager is told the device cannot
        // authenticate, before a fresh settings screen is built.
        AccountSession.setLocked(false);
        ((ShadowBiometricManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        ACAppLockSettings noBiometrics = Robolectric.buildActivity(ACAppLockSettings.class).setup().get();
        assertFalse(noBiometrics.findViewById(ResourceIds.biometricSwitch).isEnabled());
        // Without biometric hardware, the switch is disabled and the status row explains why.
        assertEquals("This device has no biometric hardware.", text(noBiometrics, ResourceIds.biometricStatus));
        noBiometrics.findViewById(ResourceIds.passlockSwitch).performClick();
        // The passcode form that opens is the new-passcode form, with no current-passcode field,
        // since no passcode is stored.
        assertFalse(TestSupport.dialog().getWindow().getDecorView().findViewById(ResourceIds.currentPasswordInput).isShown());
    }

    @Test
    public void theThemeChoiceHoldsAtTheNextStartAndTheSameLanguageDoesNotRestart() {
        AppSession.getInstance().setUser(new app.model.User());
        ACSettings settings = Robolectric.buildActivity(ACSettings.class).setup().get();
        settings.findViewById(ResourceIds.settingsDarkMode).performClick();
        // Resets night mode the way a new process would, then runs the Application's onCreate
        // again; the stored choice brings MODE_NIGHT_YES back.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        settings.findViewById(ResourceIds.settingsSync).performClick();
        TestSupport.clickInDialog("English");
        // Picking the language already in use starts nothing and does not finish settings.
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertFalse(settings.isFinishing());
        assertNotNull(ShadowDialog.getLatestDialog());
    }
}
