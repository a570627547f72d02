/*
 * Runs a sign-up and log-in screen as a small state machine over four steps: entering a phone
 * number, confirming a code sent to it, entering a name, and logging in with a password. The step
 * field decides which panel refreshScreen shows, which title the single options-menu action
 * carries, and which keyboard done actions are honoured. A phone number is cut down to '+' and
 * digits and confirmed in a dialog, then requestCode asks for a code and moves to ConfirmCode; a
 * confirmed code leads either to AskName or straight to finishing. Callers start the screen
 * through startForPurpose or startWithArgs and get the same RegisterArgs back with resultOk set,
 * but only on an OK activity result. Every submit method returns early while the progress
 * indicator shows, so repeated taps cannot start a second request.
 */
package com.jalralio.accountbook;

import app.model.CountryCode;
import app.model.User;
import app.res.DrawableRes;
import app.res.LayoutIds;
import app.res.MenuIds;
import app.res.ResourceIds;
import app.res.StringIds;
import app.util.AccountSession;
import app.util.ActivityHolder;
import app.util.AppConfig;
import app.util.AppUtils;

import I0.DefterApi;

import com.jalralio.accountbook.views.DialogBuilder;
import com.jalralio.accountbook.views.ListDialogView;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Fields hold view references found once in onCreate plus the flow state (step, signupByPhone,
 * pendingPhone, purpose, args) that the click handlers and network callbacks read and change.
 */
public class ACRegister extends BaseActivity {
    /**
     * The outcome the register screen hands back to its caller's callback.
     */
    public static class RegisterResult extends ActivityHolder {
        /**
         * Starts false and is set only by finishWithResult(boolean) just before the object is
         * handed back to the caller.
         */
        public boolean resultOk = false;

        public RegisterResult(String name) {
            super(name);
        }
    }

    /**
     * Serves as both the input and the output of the screen: onCreate reads it through readParam,
     * and finishWithResult returns the same instance with resultOk filled in.
     */
    public static class RegisterArgs extends RegisterResult {
        /**
         * onCreate honours AskPhone and Login as given; ConfirmCode is honoured only when a saved
         * pending number exists; AskName falls back to AskPhone.
         */
        public RegisterStep initialStep = RegisterStep.AskPhone;
        /**
         * When false, onCreate clears and hides the register hint text.
         */
        public boolean showHint = false;

        public RegisterArgs() {
            super("acregister");
        }
    }

    /**
     * The switches in this class work on ordinals (AskPhone 0, ConfirmCode 1, AskName 2, Login 3),
     * so reordering or inserting constants changes which branch each step takes.
     */
    public static enum RegisterStep {
        AskPhone,
        ConfirmCode,
        AskName,
        Login
    }

    private MenuItem menuItem = null;
    private RelativeLayout welcomePanel = null;
    private RelativeLayout phonePanel = null;
    private Button countryButton = null;
    private Button sendButton = null;
    private EditText phoneInput = null;
    private TextView countryCodeText = null;
    private RelativeLayout codePanel = null;
    private EditText codeInput = null;
    private TextView countdownText = null;
    private RelativeLayout namePanel = null;
    private EditText firstNameInput = null;
    private EditText lastNameInput = null;
    /**
     * The '+'-and-digits number the code was requested for, or the number restored from
     * AccountSession when resuming; it is shown as the title and sent with the code.
     */
    private String pendingPhone = null;
    private LinearLayout loginPanel = null;
    private EditText loginPhoneInput = null;
    private EditText loginPasswordInput = null;
    private Button showSignupByPhoneButton = null;
    private Button showLoginButton = null;
    private Button switchButton = null;
    private Button loginButton = null;
    /**
     * Created anew each time refreshScreen enters ConfirmCode; its tick handler cancels it once
     * the step changes.
     */
    CountDownTimer codeTimer = null;
    private RegisterStep step = RegisterStep.AskPhone;
    private boolean signupByPhone = false;
    /**
     * Taken from args.message, or "undefined" when that is empty; used only as a label in log
     * events.
     */
    private String purpose = "";
    private RegisterArgs args = null;

    /**
     * Enables login only when the trimmed login text passes AccountSession.isValidLogin and the
     * password is non-empty; the text watchers call this on every keystroke and refreshScreen
     * calls it on entering Login.
     */
    private void updateLoginButtonState() {
        String str = AppUtils.isEmpty(this.loginPhoneInput.getText().toString()) ? "" : this.loginPhoneInput.getText().toString().trim();
        boolean z = AccountSession.isValidLogin(str) && !AppUtils.isEmpty(this.loginPasswordInput.getText().toString());
        this.loginButton.setEnabled(z);
    }

    /**
     * menuItem stays null until the options menu is created, and onCreate's first refreshScreen
     * runs before that, so the null check skips the update; onPrepareOptionsMenu applies it later.
     */
    private void updateMenuItem() {
        if (this.menuItem == null) {
            return;
        }
        // AskPhone and Login have their own buttons, so the menu action is hidden there and shown
        // only for ConfirmCode and AskName.
        switch (this.step.ordinal()) {
            case 0:
            case 3:
                this.menuItem.setVisible(false);
                return;
            case 1:
                this.menuItem.setTitle(StringIds.confirmCodeAction);
                this.menuItem.setVisible(true);
                return;
            case 2:
                this.menuItem.setTitle(StringIds.saveNameAction);
                this.menuItem.setVisible(true);
                return;
            default:
                return;
        }
    }

    /**
     * Hides all five panels first so that exactly one panel for the current step is visible
     * afterwards; the welcome panel is never shown again here.
     */
    private void refreshScreen() {
        this.welcomePanel.setVisibility(View.INVISIBLE);
        this.phonePanel.setVisibility(View.INVISIBLE);
        this.codePanel.setVisibility(View.INVISIBLE);
        this.namePanel.setVisibility(View.INVISIBLE);
        this.loginPanel.setVisibility(View.INVISIBLE);
        switch (this.step.ordinal()) {
            case 0:
                // signupByPhone switches the title and the switch button label between the
                // phone-only variant and the plain register variant, and hides the extra sign-up
                // controls in the phone-only variant.
                setTitle(this.signupByPhone ? StringIds.phoneSignupTitle : StringIds.registerTitle);
                findViewById(ResourceIds.signupExtras).setVisibility(this.signupByPhone ? View.GONE : View.VISIBLE);
                this.switchButton.setText(this.signupByPhone ? StringIds.phoneSignupButton : StringIds.registerTitle);
                this.phonePanel.setVisibility(View.VISIBLE);
                focusWithKeyboard(this.phoneInput);
                logEvent("Register", "log:signup-shown");
                break;
            case 1:
                setTitle(this.pendingPhone);
                // Saving the pending number lets a later launch with initialStep ConfirmCode
                // resume this step; it is cleared after a successful confirmation or on the back
                // key.
                AccountSession.saveConfirmCode(this.pendingPhone);
                this.codePanel.setVisibility(View.VISIBLE);
                focusWithKeyboard(this.codeInput);
                // Shows the remaining time (m:ss) while the confirmation code step is active
                this.codeTimer = new CountDownTimer(300000L, 1000L) {
                    @Override
                    public void onFinish() {
                    }

                    @Override
                    public void onTick(long j) {
                        if (ACRegister.this.step == RegisterStep.ConfirmCode) {
                            // The tick value is milliseconds remaining: for example 125000 gives
                            // 125 s, so 2 minutes and 5 seconds, and the seconds are zero-padded
                            // to "2:05".
                            long j2 = (j / 1000) / 60;
                            long j3 = (j / 1000) % 60;
                            ACRegister.this.countdownText.setText(j2 + ":" + (j3 > 9 ? Long.valueOf(j3) : "0" + j3));
                            return;
                        }
                        // Reached once the step has moved on, so a stale timer stops updating the
                        // hidden countdown.
                        ACRegister.this.codeTimer.cancel();
                    }
                };
                this.codeTimer.start();
                logEvent("Register", "log:code-shown");
                break;
            case 2:
                this.namePanel.setVisibility(View.VISIBLE);
                focusWithKeyboard(this.firstNameInput);
                logEvent("Register", "log:name-shown");
                break;
            case 3:
                // Entering Login clears the phone-only flag, so a later AskPhone screen shows the
                // plain register variant unless showSignupByPhoneButton sets the flag again.
                this.signupByPhone = false;
                updateLoginButtonState();
                setTitle(StringIds.loginTitle);
                this.loginPanel.setVisibility(View.VISIBLE);
                focusWithKeyboard(this.loginPhoneInput);
                logEvent("Register", "log:login-shown");
                break;
        }
        updateMenuItem();
    }

    /**
     * Codes shorter than six characters are ignored without any message; otherwise the code and
     * pendingPhone go to AccountSession.changeCredentials.
     */
    private void submitConfirmCode() {
        if (isProgressShowing()) {
            return;
        }
        String str = codeInput.getText() + "";
        if (str.length() >= 6) {
            setProgressVisible(true);
            AccountSession.changeCredentials(str, this.pendingPhone, new DefterApi.Callback() {
                @Override
                public void onResult(Object obj) {
                    User user = (User) obj;
                    ACRegister.this.setProgressVisible(false);
                    // A response counts as failed unless it reports success and a positive userId;
                    // the error is shown and the user stays on the code step.
                    if (!user.isSuccess() || user.userId <= 0) {
                        ACRegister.this.showError(user, "Register");
                        return;
                    }
                    // Clears the saved pending number so that a later launch does not resume an
                    // already used code step.
                    AccountSession.saveConfirmCode(null);
                    AccountSession.logConfirmation("otp", ACRegister.this.purpose);
                    // A user without a first name is sent on to AskName; one who already has a
                    // name finishes with a positive result.
                    if (AppUtils.isEmpty(user.firstName)) {
                        ACRegister.this.step = RegisterStep.AskName;
                        ACRegister.this.refreshScreen();
                    } else {
                        ACRegister.this.finishWithResult(true);
                    }
                }
            });
        }
    }

    /**
     * Needs at least six characters after digitsOnly, otherwise nothing happens; the country code
     * text supplies the prefix. Example with prefix "+1" and input "023 456 789": digits are
     * "023456789", which starts with "0", so the dialog offers "+123456789" (zero dropped) and
     * "+1023456789" (zero kept).
     */
    private void submitPhone() {
        if (isProgressShowing()) {
            return;
        }
        // The formatting watcher on phoneInput inserts separators while typing; digitsOnly strips
        // them and keeps any '+'.
        final String digitsOnly = digitsOnly("" + this.phoneInput.getText());
        String str = "" + this.countryCodeText.getText();
        if (digitsOnly.length() >= 6) {
            if (digitsOnly.startsWith("0")) {
                final String substring = digitsOnly.substring(1);
                DialogBuilder create = DialogBuilder.create(this, null, resolveString(StringIds.chooseNumberMessage));
                create.addButton(formatPhone(str + substring), new ListDialogView.ItemAction() {
                    @Override
                    public void run() {
                        ACRegister.this.requestCode(str + substring);
                    }
                });
                create.addButton(formatPhone(str + digitsOnly), new ListDialogView.ItemAction() {
                    @Override
                    public void run() {
                        ACRegister.this.requestCode(str + digitsOnly);
                    }
                });
                // The third choice sends nothing and returns focus and the keyboard to the phone
                // field for editing.
                create.addButton(StringIds.editNumber, new ListDialogView.ItemAction() {
                    @Override
                    public void run() {
                        ACRegister aCRegister = ACRegister.this;
                        aCRegister.focusWithKeyboard(aCRegister.phoneInput);
                    }
                });
                create.show();
                return;
            }
            // Without a leading zero the full number is shown once for confirmation, with a send
            // button and a close button.
            DialogBuilder create2 = DialogBuilder.create(this, formatPhone(str + digitsOnly), resolveString(StringIds.confirmNumberMessage));
            create2.addButton(StringIds.sendCodeLabel, DrawableRes.sendIcon, new ListDialogView.ItemAction() {
                @Override
                public void run() {
                    ACRegister.this.requestCode(str + digitsOnly);
                }
            });
            create2.addCloseButton();
            create2.show();
        }
    }

    /**
     * Formats for display using the default locale's three-letter country code; any exception
     * returns the input unchanged, so the dialog still shows the raw number.
     */
    private String formatPhone(String str) {
        try {
            return PhoneNumberUtils.formatNumber("" + str, Locale.getDefault().getISO3Country());
        } catch (Exception unused) {
            return str;
        }
    }

    /**
     * Writes the outcome into the args object received in onCreate and finishes with that same
     * object, so any other fields the caller set come back as they were.
     */
    private void finishWithResult(boolean z) {
        RegisterArgs registerArgs = this.args;
        registerArgs.resultOk = z;
        finishWithResult(registerArgs);
    }

    /**
     * Keeps only '+' and the ASCII digits, in their original order, by checking each character
     * against the 12-entry table; an empty input returns "". Example: "+1 (234) 567-89" becomes
     * "+123456789".
     */
    private String digitsOnly(String str) {
        if (AppUtils.isEmpty(str)) {
            return "";
        }
        char[] cArr = {'+', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '0'};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char charAt = str.charAt(i);
            int i2 = 0;
            while (true) {
                if (i2 >= 12) {
                    break;
                } else if (cArr[i2] == charAt) {
                    sb.append(charAt);
                    break;
                } else {
                    i2++;
                }
            }
        }
        return sb.toString();
    }

    /**
     * Picks the country whose isoCode equals the default locale's country code, else the first
     * entry of CountryCode.getCountries, which therefore must not be empty.
     */
    private CountryCode defaultCountry() {
        List<CountryCode> countries = CountryCode.getCountries();
        String country = Locale.getDefault().getCountry();
        for (CountryCode countryCode : countries) {
            if (country.equals(countryCode.isoCode)) {
                return countryCode;
            }
        }
        return countries.get(0);
    }

    /**
     * The login text must pass isValidLogin; a phone number without a leading '+' is rejected with
     * a format dialog rather than sent, and any other valid login is sent only if the password is
     * non-empty.
     */
    private void submitLogin() {
        boolean z;
        if (isProgressShowing()) {
            return;
        }
        String str = AppUtils.isEmpty(this.loginPhoneInput.getText().toString()) ? "" : this.loginPhoneInput.getText().toString().trim();
        final String obj = this.loginPasswordInput.getText().toString();
        if (!AccountSession.isValidLogin(str)) {
            z = false;
        } else if (!AccountSession.isPhoneNumber(str) || str.startsWith("+")) {
            z = true;
        } else {
            logEvent("Register", "log:unmatched-phone-format");
            DialogBuilder.showDialog(this, resolveString(StringIds.errorTitle), resolveString(StringIds.phoneFormatMessage), null);
            z = false;
        }
        if (z && !AppUtils.isEmpty(obj)) {
            setProgressVisible(true);
            // Labels the success log "move" when a user is already present in the app state, "new"
            // otherwise; the label has no other effect.
            final String str2 = appState().getCurrentUser() == null ? "new" : "move";
            AccountSession.signIn(str, obj, new DefterApi.Callback() {
                @Override
                public void onResult(Object obj2) {
                    final User user = (User) obj2;
                    ACRegister.this.setProgressVisible(false);
                    ACRegister.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (user.isSuccess()) {
                                // A successful sign-in still finishes only when the phone is
                                // confirmed; otherwise an error dialog appears and the Login step
                                // stays open.
                                if (user.phoneConfirmed) {
                                    ACRegister.logEvent("Register", "log:login-success-" + str2);
                                    AccountSession.logConfirmation("login", ACRegister.this.purpose);
                                    ACRegister.this.finishWithResult(true);
                                    return;
                                }
                                DialogBuilder.showDialog(ACRegister.this, ACRegister.this.resolveString(StringIds.errorTitle).toUpperCase(), "No confirmed user?", null);
                                return;
                            }
                            // The empty callback means that dismissing the error leaves the user
                            // on the Login step to try again.
                            ACRegister.this.showErrorDialog(user, "Register", new DefterApi.Callback() {
                                @Override
                                public void onResult(Object obj2) {
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    /**
     * AskName is reached only after a successful code confirmation, so leaving there still reports
     * success; every other step logs which screen was cancelled and reports failure.
     */
    private void cancelFlow() {
        String str;
        if (this.step == RegisterStep.AskName) {
            finishWithResult(true);
            return;
        }
        // Maps step ordinals to log labels: 0 ask-phone, 1 confirm-code, 3 login, anything else
        // undefined.
        int i = this.step.ordinal();
        if (i != 0) {
            if (i == 1) {
                str = "confirm-code";
            } else {
                str = i != 3 ? "undefined" : "login";
            }
        } else {
            str = "ask-phone";
        }
        logEvent("Register", "action:cancel", "cancel-purpose:" + this.purpose, "cancel-screen:" + str);
        finishWithResult(false);
    }

    /**
     * Sends the first and last name exactly as typed, empty values included; on success the
     * returned user replaces the one in the app state before finishing, and on failure the screen
     * finishes negative after the error dialog is dismissed.
     */
    private void submitName() {
        if (isProgressShowing()) {
            return;
        }
        setProgressVisible(true);
        getStorage().updateUserName("" + this.firstNameInput.getText(), "" + this.lastNameInput.getText(), new DefterApi.Callback() {
            @Override
            public void onResult(Object obj) {
                final User user = (User) obj;
                ACRegister.this.setProgressVisible(false);
                ACRegister.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (user.isSuccess()) {
                            ACRegister.this.appState().setUser(user);
                            ACRegister.this.finishWithResult(true);
                        } else {
                            ACRegister.this.showErrorDialog(user, "Register", new DefterApi.Callback() {
                                @Override
                                public void onResult(Object obj2) {
                                    ACRegister.this.finishWithResult(false);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * pendingPhone is set before the request and is passed through digitsOnly again, so it holds
     * '+' and digits only; on success the flow moves to ConfirmCode, on failure it stays on
     * AskPhone with an error.
     */
    private void requestCode(String str) {
        if (isProgressShowing()) {
            return;
        }
        setProgressVisible(true);
        this.pendingPhone = digitsOnly(str);
        getStorage().sendOtp(this.pendingPhone, new DefterApi.Callback() {
            @Override
            public void onResult(Object obj) {
                final User user = (User) obj;
                ACRegister.this.setProgressVisible(false);
                ACRegister.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (user.isSuccess()) {
                            ACRegister.this.step = RegisterStep.ConfirmCode;
                            ACRegister.this.refreshScreen();
                            return;
                        }
                        ACRegister.this.showError(user, "Register");
                    }
                });
            }
        });
    }

    /**
     * The dial code text set here is the prefix submitPhone puts in front of the typed digits; the
     * button label is the flag plus the localized name, or the plain country name if no localized
     * name exists. A null country falls back to "+1" for both.
     */
    private void applyCountry(CountryCode countryCode) {
        if (countryCode != null) {
            this.countryCodeText.setText(countryCode.dialCode);
            Button button = this.countryButton;
            button.setText(countryCode.flag + "  " + (AppUtils.isEmpty(countryCode.localizedName) ? countryCode.countryName : countryCode.localizedName));
            return;
        }
        this.countryCodeText.setText("+1");
        this.countryButton.setText("+1");
    }

    /**
     * Items are added in the same order as the country list, so a chosen item's index maps
     * straight back through AppUtils.getItemAt. The preselected entry is the locale default from
     * defaultCountry, not the country currently applied.
     */
    private void showCountryPicker() {
        ArrayList arrayList = new ArrayList();
        final List<CountryCode> countries = CountryCode.getCountries();
        CountryCode countryCode = defaultCountry();
        Iterator<CountryCode> it = countries.iterator();
        while (it.hasNext()) {
            CountryCode next = it.next();
            ListDialogView.ListItem listItem = new ListDialogView.ListItem(next.dialCode, !AppUtils.isEmpty(next.localizedName) ? next.localizedName : next.countryName, next.flag);
            if (!AppUtils.isEmpty(next.isoCode) && next.isoCode.equals(countryCode.isoCode)) {
                listItem.selected = true;
            }
            arrayList.add(listItem);
        }
        ListDialogView.showSimpleDialog(this, "", arrayList, new ListDialogView.ItemCallback() {
            @Override
            public void onItemSelected(ListDialogView.ListItem listItem2) {
                // A null choice or a negative index leaves the current country unchanged.
                if (listItem2 == null || listItem2.index <= -1) {
                    return;
                }
                ACRegister.this.applyCountry((CountryCode) AppUtils.getItemAt(countries, listItem2.index));
            }
        });
    }

    /**
     * Returns without launching when the activity or the args are null. The caller's callback runs
     * only for RESULT_OK, with the returned holder cast back to RegisterArgs; any other result
     * code calls no callback at all.
     */
    public static void startWithArgs(BaseActivity baseActivity, RegisterArgs registerArgs, final DefterApi.Callback callback) {
        if (baseActivity == null || registerArgs == null) {
            return;
        }
        baseActivity.launchForResult(new Intent(baseActivity, ACRegister.class), registerArgs, new BaseActivity.ParamResultListener() {
            @Override
            public void onResult(ActivityResult activityResult, Intent intent, ActivityHolder activityHolder) {
                if (activityResult.getResultCode() == Activity.RESULT_OK) {
                    RegisterArgs registerArgs2 = ActivityHolder.asRegisterArgs(activityHolder);
                    DefterApi.Callback callback2 = callback;
                    if (callback2 != null) {
                        callback2.onResult(registerArgs2);
                    }
                }
            }
        });
    }

    /**
     * Always starts at AskPhone; the message string becomes the purpose label that the screen
     * logs.
     */
    public static void startForPurpose(BaseActivity baseActivity, boolean z, String str, DefterApi.Callback callback) {
        RegisterArgs registerArgs = new RegisterArgs();
        registerArgs.showHint = z;
        registerArgs.initialStep = RegisterStep.AskPhone;
        registerArgs.message = str;
        startWithArgs(baseActivity, registerArgs, callback);
    }

    /**
     * Re-applies the current step's panel, title and menu state after the configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        refreshScreen();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        this.restartEnabled = false;
        super.onCreate(bundle);
        setContentView(LayoutIds.activityRegister);
        setupToolbar();
        setTitle(StringIds.registerTitle);
        setToolbarIcon(DrawableRes.toolbarIcon);
        AccountSession.cacheCurrentUser();
        this.welcomePanel = (RelativeLayout) findViewById(ResourceIds.welcomePanel);
        this.phonePanel = (RelativeLayout) findViewById(ResourceIds.phonePanel);
        this.countryButton = (Button) findViewById(ResourceIds.countryButton);
        this.sendButton = (Button) findViewById(ResourceIds.sendButton);
        this.phoneInput = (EditText) findViewById(ResourceIds.phoneInput);
        this.countryCodeText = (TextView) findViewById(ResourceIds.countryCodeText);
        this.switchButton = (Button) findViewById(ResourceIds.switchButton);
        this.codePanel = (RelativeLayout) findViewById(ResourceIds.codePanel);
        this.codeInput = (EditText) findViewById(ResourceIds.codeInput);
        this.countdownText = (TextView) findViewById(ResourceIds.countdownText);
        this.namePanel = (RelativeLayout) findViewById(ResourceIds.namePanel);
        this.firstNameInput = (EditText) findViewById(ResourceIds.firstNameInput);
        this.lastNameInput = (EditText) findViewById(ResourceIds.lastNameInput);
        this.loginPanel = (LinearLayout) findViewById(ResourceIds.loginPanel);
        this.loginPhoneInput = (EditText) findViewById(ResourceIds.loginPhoneInput);
        this.loginPasswordInput = (EditText) findViewById(ResourceIds.loginPasswordInput);
        this.showSignupByPhoneButton = (Button) findViewById(ResourceIds.showSignupByPhoneButton);
        this.loginButton = (Button) findViewById(ResourceIds.loginButton);
        this.showLoginButton = (Button) findViewById(ResourceIds.showLoginButton);
        // When no RegisterArgs were passed, args stays null, purpose stays "" and the step stays
        // AskPhone.
        RegisterArgs registerArgs = ActivityHolder.asRegisterArgs(readParam());
        this.args = registerArgs;
        if (registerArgs != null) {
            this.purpose = !AppUtils.isEmpty(registerArgs.message) ? this.args.message : "undefined";
            TextView textView = (TextView) findViewById(ResourceIds.registerHintText);
            if (this.args.showHint) {
                textView.setText(StringIds.registerHint);
            } else {
                textView.setText("");
                textView.setVisibility(View.GONE);
            }
            // Ordinal 0 (AskPhone) and 3 (Login) are taken as given, 1 (ConfirmCode) depends on a
            // saved pending number, and anything else falls back to AskPhone.
            int ordinal = this.args.initialStep.ordinal();
            if (ordinal == 0) {
                this.step = this.args.initialStep;
            } else if (ordinal != 1) {
                if (ordinal != 3) {
                    this.step = RegisterStep.AskPhone;
                } else {
                    this.step = this.args.initialStep;
                }
            } else {
                // Resume a pending confirmation if a code was already requested
                String confirmCode = AccountSession.getConfirmCode();
                if (!AppUtils.isEmpty(confirmCode)) {
                    logEvent("Register", "log:waiting-for-code");
                    this.pendingPhone = confirmCode;
                    this.step = RegisterStep.ConfirmCode;
                } else {
                    this.step = RegisterStep.AskPhone;
                }
            }
        }
        // Formats the number as it is typed; submitPhone later removes the separators through
        // digitsOnly.
        this.phoneInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        this.countryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ACRegister.this.showCountryPicker();
            }
        });
        this.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ACRegister.this.submitPhone();
            }
        });
        this.phoneInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView2, int i, KeyEvent keyEvent) {
                // The keyboard's done action submits only while the matching step is showing.
                if (i == EditorInfo.IME_ACTION_DONE && ACRegister.this.step == RegisterStep.AskPhone) {
                    BaseActivity.logEvent("Register", "action:send-phone-keyboard");
                    ACRegister.this.submitPhone();
                    return true;
                }
                return false;
            }
        });
        // Both login fields re-check the login button on every change, so it enables as soon as
        // both values become acceptable.
        this.loginPhoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                ACRegister.this.updateLoginButtonState();
            }
        });
        this.loginPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                ACRegister.this.updateLoginButtonState();
            }
        });
        this.codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView2, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE && ACRegister.this.step == RegisterStep.ConfirmCode) {
                    BaseActivity.logEvent("Register", "action:send-confirm-code-keyboard");
                    ACRegister.this.submitConfirmCode();
                    return true;
                }
                return false;
            }
        });
        this.lastNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView2, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE && ACRegister.this.step == RegisterStep.AskName) {
                    BaseActivity.logEvent("Register", "action:send-name-keyboard");
                    ACRegister.this.submitName();
                    return true;
                }
                return false;
            }
        });
        // Switches to the phone-only variant of AskPhone; refreshScreen uses the flag for the
        // title, the extras and the switch button label.
        this.showSignupByPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseActivity.logEvent("Register", "action:show-signup-by-phone");
                ACRegister.this.step = RegisterStep.AskPhone;
                ACRegister.this.signupByPhone = true;
                ACRegister.this.refreshScreen();
            }
        });
        this.loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseActivity.logEvent("Register", "action:send-login-top");
                ACRegister.this.submitLogin();
            }
        });
        // Takes the same path as sendButton, so both buttons open the same confirmation dialog.
        this.switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseActivity.logEvent("Register", "action:send-phone-top");
                ACRegister.this.submitPhone();
            }
        });
        this.showLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseActivity.logEvent("Register", "action:show-login");
                ACRegister.this.step = RegisterStep.Login;
                ACRegister.this.refreshScreen();
            }
        });
        // An enabled callback replaces the default back behaviour, so back always ends in
        // cancelFlow, which finishes with a result.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                ACRegister.this.cancelFlow();
            }
        });
        // Applies the default country before the first refreshScreen so the phone step opens with
        // a dial code prefix already set.
        applyCountry(defaultCountry());
        refreshScreen();
        logEvent("Register", "purpose:" + this.purpose);
        logScreenName("Register");
        // Linkify treats each label as a regular expression and builds a link by adding the
        // matched label text to the page base URL.
        TextView textView2 = (TextView) findViewById(ResourceIds.termsText);
        textView2.setText(resolveFormattedString(StringIds.termsAgreementFormat, resolveString(StringIds.termsOfUse), resolveString(StringIds.privacyPolicy)));
        Linkify.addLinks(textView2, Pattern.compile(resolveString(StringIds.termsOfUse)), AppConfig.homeUrl + "/terms#");
        Linkify.addLinks(textView2, Pattern.compile(resolveString(StringIds.privacyPolicy)), AppConfig.homeUrl + "/privacy#");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stores the submit item so updateMenuItem can change its title and visibility as the step
        // changes.
        getMenuInflater().inflate(MenuIds.registerMenu, menu);
        this.menuItem = menu.findItem(ResourceIds.menuSubmit);
        return true;
    }

    @Override
    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        // Key code 4 is the platform back key. On ConfirmCode it clears the saved pending number,
        // and on AskName it submits the name. Both happen on the key press, alongside the
        // cancelFlow call from the back callback.
        if (i == 4) {
            int ordinal = this.step.ordinal();
            if (ordinal == 1) {
                AccountSession.saveConfirmCode(null);
            } else if (ordinal == 2) {
                submitName();
            }
        }
        return super.onKeyDown(i, keyEvent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem2) {
        // The submit item only does something on ConfirmCode and AskName, the two steps where
        // updateMenuItem makes it visible.
        if (menuItem2.getItemId() == ResourceIds.menuSubmit) {
            int ordinal = this.step.ordinal();
            if (ordinal == 1) {
                logEvent("Register", "action:send-confirm-code-top");
                submitConfirmCode();
            } else if (ordinal == 2) {
                submitName();
                logEvent("Register", "action:send-name-top");
            }
        }
        return super.onOptionsItemSelected(menuItem2);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Refreshes the item reference and its state each time the menu is prepared, covering the
        // first refreshScreen from onCreate that ran while menuItem was still null.
        this.menuItem = menu.findItem(ResourceIds.menuSubmit);
        updateMenuItem();
        return super.onPrepareOptionsMenu(menu);
    }
}
