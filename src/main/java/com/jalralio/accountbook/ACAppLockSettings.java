/*
 * Settings screen for the app lock: a passlock switch, a biometric switch and a password button.
 * Each control sets pendingAction and then opens either a password dialog or a biometric prompt.
 * Both handleFormSubmit and the biometric success callback read pendingAction to decide what to
 * change in AccountSession. closeForm dismisses the dialog, resets pendingAction to None and
 * re-syncs the switches from the saved session state. That re-sync undoes the visual toggle a
 * switch makes on click when a flow is cancelled or fails.
 */
package com.jalralio.accountbook;

import app.res.ColorIds;
import app.res.DrawableRes;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.ResourceIds2;
import app.util.AccountSession;
import app.util.AppUtils;

import com.jalralio.accountbook.views.DialogBuilder;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import java.util.concurrent.Executor;

public class ACAppLockSettings extends BaseActivity {
    private SwitchCompat biometricSwitch = null;
    private TextView summaryView = null;
    private TextView passwordStatus = null;
    private SwitchCompat passlockSwitch = null;
    private Button changePasswordButton = null;
    /**
     * Holds the most recent password dialog; it is replaced on each showPasswordForm and dismissed
     * by closeForm.
     */
    private Dialog formDialog = null;
    /**
     * Set only in onCreate, when canAuthenticate returns 0. It enables the biometric switch and
     * picks the passlock switch's first-time path.
     */
    boolean biometricAvailable = false;
    /**
     * Tells the form and the biometric callback which flow is in progress; closeForm and a
     * successful passlock toggle reset it to None.
     */
    private PasswordAction pendingAction = PasswordAction.None;

    /**
     * Dispatches on PasswordAction ordinals: 1 SetPassword, 2 TogglePasslock, 3 ChangePassword,
     * and 0 None does nothing. Every rejection shows a long toast (duration 1 is
     * Toast.LENGTH_LONG) and leaves the dialog open. Example: ChangePassword with the right
     * current password but new "abc" and confirm "abd" gives the mismatch toast.
     */
    private void handleFormSubmit(String current, String newPassword, String confirm) {
        int ordinal = pendingAction.ordinal();
        if (ordinal != 1) {
            if (ordinal != 2) {
                if (ordinal != 3) {
                    return;
                }
                if (AccountSession.checkPasscode(current)) {
                    if (!AppUtils.isEmpty(newPassword) && !AppUtils.isEmpty(confirm)) {
                        if (newPassword.equals(confirm)) {
                            changePassword(newPassword, current);
                            return;
                        }
                        Toast.makeText(getApplicationContext(), ResourceIds2.passwordMismatch, 1).show();
                        return;
                    }
                    Toast.makeText(getApplicationContext(), ResourceIds2.passwordNotSet, 1).show();
                    return;
                }
                Toast.makeText(getApplicationContext(), ResourceIds2.wrongPassword, 1).show();
                return;
            }
            // Toggle mode needs only the current password; a wrong one shows the mismatch message
            // here, unlike ChangePassword, which shows wrongPassword.
            if (AccountSession.checkPasscode(current)) {
                AccountSession.setLocked(!AccountSession.isLocked());
                closeForm();
                return;
            }
            Toast.makeText(getApplicationContext(), ResourceIds2.passwordMismatch, 1).show();
            return;
        }
        // SetPassword checks no current password; the current value passed on comes from the
        // hidden field of a freshly inflated form.
        if (!AppUtils.isEmpty(newPassword) && !AppUtils.isEmpty(confirm)) {
            if (newPassword.equals(confirm)) {
                changePassword(newPassword, current);
                return;
            }
            Toast.makeText(getApplicationContext(), ResourceIds2.passwordMismatch, 1).show();
            return;
        }
        Toast.makeText(getApplicationContext(), ResourceIds2.passwordNotSet, 1).show();
    }

    /**
     * Saves the new passcode through AccountSession, passing the current one along. Success turns
     * the lock on if it was off, so setting a password also enables passlock. Failure keeps the
     * dialog open.
     */
    private void changePassword(String password, String currentPassword) {
        if (AppUtils.isEmpty(password)) {
            Toast.makeText(getApplicationContext(), ResourceIds2.passwordNotSet, 1).show();
            return;
        } if (AccountSession.savePasscode(password, currentPassword)) {
            if (!AccountSession.isLocked()) {
                AccountSession.setLocked(true);
            }
            closeForm();
            BaseActivity.logEvent("Password", "log:changeok");
            return;
        }
        Toast.makeText(getApplicationContext(), "Your password cold not be changed at this time.", 1).show();
    }

    private void updateSwitchStates() {
        // The passlock switch shows the locked state only when a passcode or biometrics is
        // configured; otherwise it is off regardless of isLocked.
        if (!AccountSession.hasPasscode() && !AccountSession.isBiometricEnabled()) {
            passlockSwitch.setChecked(false);
        } else {
            passlockSwitch.setChecked(AccountSession.isLocked());
        }
        // The biometric switch can be tapped only when the device supports biometrics, but it
        // still reflects the saved setting either way.
        biometricSwitch.setEnabled(biometricAvailable);
        biometricSwitch.setChecked(AccountSession.isBiometricEnabled());
        if (AccountSession.hasPasscode()) {
            passwordStatus.setText(ResourceIds2.changePassword);
        } else {
            passwordStatus.setText(ResourceIds2.passwordNotSet);
        }
    }

    private void closeForm() {
        Dialog formDialog = this.formDialog;
        // Null until a form has been shown, as when onCreate calls this.
        if (formDialog != null) {
            formDialog.dismiss();
        }
        hideCurrentKeyboard();
        updateSwitchStates();
        this.pendingAction = PasswordAction.None;
    }

    /**
     * Inflates a new view on each call, so all fields start empty, then adapts it to
     * pendingAction. For None, no field is hidden, no title is set and nothing takes focus.
     */
    private void showPasswordForm() {
        formDialog = AppUtils.createDialog(this);
        View view = ((LayoutInflater) getSystemService("layout_inflater")).inflate(LayoutIds.dialogPassword, null, false);
        EditText currentField = (EditText) view.findViewById(ResourceIds.currentPasswordInput);
        EditText newField = (EditText) view.findViewById(ResourceIds.newPasswordInput);
        EditText confirmField = (EditText) view.findViewById(ResourceIds.confirmPasswordInput);
        TextView titleView = (TextView) view.findViewById(ResourceIds.passwordFormTitle);
        View submitButton = (Button) view.findViewById(ResourceIds.passwordFormSubmit);
        View cancelButton = (Button) view.findViewById(ResourceIds.passwordFormCancel);
        // Same ordinal mapping as handleFormSubmit. The fields that mode does not need are hidden.
        int ordinal = pendingAction.ordinal();
        if (ordinal != 1) {
            if (ordinal != 2) {
                // ChangePassword keeps all three fields; its title depends on whether a passcode
                // already exists.
                if (ordinal == 3) {
                    focusWithKeyboard(currentField);
                    if (AccountSession.hasPasscode()) {
                        titleView.setText(ResourceIds2.changePassword);
                    } else {
                        titleView.setText(ResourceIds2.passwordNotSet);
                    }
                }
            } else {
                focusWithKeyboard(currentField);
                newField.setVisibility(View.GONE);
                confirmField.setVisibility(View.GONE);
                titleView.setText(AccountSession.isLocked() ? ResourceIds2.disablePasslock : ResourceIds2.enablePasslock);
            }
        } else {
            currentField.setVisibility(View.GONE);
            focusWithKeyboard(newField);
            titleView.setText(ResourceIds2.setNewPassword);
        }
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view2) {
                // Field texts are read at click time and turned into Strings by concatenation with
                // "".
                handleFormSubmit("" + currentField.getText(), "" + newField.getText(), "" + confirmField.getText());
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view2) {
                closeForm();
                BaseActivity.logEvent("Password", "action:form-cancel");
            }
        });
        formDialog.setContentView(view);
        formDialog.setTitle("");
        formDialog.show();
    }

    /**
     * Runs a biometric prompt whose success depends on pendingAction. For TogglePasslock, it
     * unlocks if locked, or else turns on biometrics and the lock together. For any other action
     * it flips the biometric setting: enabling also locks, and disabling unlocks only when no
     * passcode remains. Example: biometrics on, passcode set, locked; a switch tap plus success
     * turns biometrics off and stays locked.
     */
    private void authenticateBiometric() {
        Executor executor = ContextCompat.getMainExecutor(this);
        new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // A user cancel or the negative button closes the prompt with no error dialog.
                if (!(errorCode == BiometricPrompt.ERROR_USER_CANCELED || errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON)) {
                    DialogBuilder.showDialog(ACAppLockSettings.this, null, "Authentication error: " + errString, null);
                }
                updateSwitchStates();
            }

            @Override
            public void onAuthenticationFailed() {
                // Called for each unrecognized attempt while the prompt stays up, so a dialog
                // appears each time.
                super.onAuthenticationFailed();
                DialogBuilder.showDialog(ACAppLockSettings.this, null, "Authentication failed!", null);
                updateSwitchStates();
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                if (pendingAction == PasswordAction.TogglePasslock) {
                    if (AccountSession.isLocked()) {
                        AccountSession.setLocked(false);
                    } else {
                        AccountSession.setBiometric(true);
                        AccountSession.setLocked(true);
                    }
                    pendingAction = PasswordAction.None;
                } else {
                    boolean wasBiometric = AccountSession.isBiometricEnabled();
                    AccountSession.setBiometric(!wasBiometric);
                    if (!wasBiometric) {
                        AccountSession.setLocked(true);
                    } else if (!AccountSession.hasPasscode()) {
                        AccountSession.setLocked(false);
                    }
                }
                updateSwitchStates();
            }
        }).authenticate(new BiometricPrompt.PromptInfo.Builder().setTitle(resolveString(ResourceIds2.appLock)).setSubtitle(resolveString(ResourceIds2.biometricPromptMessage)).setNegativeButtonText(resolveString(ResourceIds2.biometricPromptButton)).build());
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(LayoutIds.activityAppLockSettings);
        setupToolbar();
        setTitle(ResourceIds2.appLock);
        setToolbarIcon(DrawableRes.appLockIcon);
        applyStatusBarColor(ColorIds.appLockSettingsStatusBar);
        changePasswordButton = (Button) findViewById(ResourceIds.changePasswordButton);
        biometricSwitch = (SwitchCompat) findViewById(ResourceIds.biometricSwitch);
        summaryView = (TextView) findViewById(ResourceIds.biometricStatus);
        passwordStatus = (TextView) findViewById(ResourceIds.passwordStatus);
        passlockSwitch = (SwitchCompat) findViewById(ResourceIds.passlockSwitch);
        // The button opens ChangePassword when a passcode exists and SetPassword otherwise, which
        // decides whether the current field is shown.
        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AccountSession.hasPasscode()) {
                    pendingAction = PasswordAction.ChangePassword;
                } else {
                    pendingAction = PasswordAction.SetPassword;
                }
                showPasswordForm();
                BaseActivity.logEvent("Password", "action:change");
            }
        });
        biometricSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // None routes biometric success to the branch that flips the biometric setting.
                pendingAction = PasswordAction.None;
                authenticateBiometric();
                BaseActivity.logEvent("Password", "action:biometric");
                BaseActivity.logEvent("Feature", "feature:biometric");
            }
        });
        passlockSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When locked, the user confirms the change by biometrics if enabled, otherwise by
                // the current password. When unlocked, biometrics, then an existing passcode, are
                // used to confirm. With neither, it offers biometric setup if the device supports
                // it, or else switches to SetPassword, whose success locks via changePassword.
                pendingAction = PasswordAction.TogglePasslock;
                if (AccountSession.isLocked()) {
                    if (AccountSession.isBiometricEnabled()) {
                        authenticateBiometric();
                    } else {
                        showPasswordForm();
                    }
                } else if (AccountSession.isBiometricEnabled()) {
                    authenticateBiometric();
                } else if (AccountSession.hasPasscode()) {
                    showPasswordForm();
                } else {
                    ACAppLockSettings settings = ACAppLockSettings.this;
                    if (settings.biometricAvailable) {
                        settings.authenticateBiometric();
                    } else {
                        settings.pendingAction = PasswordAction.SetPassword;
                        settings.showPasswordForm();
                    }
                }
                BaseActivity.logEvent("Password", "action:toggle");
            }
        });
        logScreenName("Password");
        int availability = BiometricManager.from(this).canAuthenticate(255);
        // Code 0 means available. Codes 1 and 12 share the hardware-unavailable text, 11 the
        // not-enrolled text, and any other code the generic unavailable text.
        if (availability != 0) {
            if (availability != 1) {
                if (availability != 11) {
                    if (availability != 12) {
                        summaryView.setText(ResourceIds2.biometricUnavailable);
                    } else {
                        summaryView.setText(ResourceIds2.biometricHardwareUnavailable);
                    }
                } else {
                    summaryView.setText(ResourceIds2.biometricNotEnrolled);
                }
            } else {
                summaryView.setText(ResourceIds2.biometricHardwareUnavailable);
            }
        } else {
            biometricAvailable = true;
            summaryView.setText("");
        }
        // No dialog exists yet; this resets pendingAction and sets the switches from the saved
        // session state.
        closeForm();
    }

    /**
     * handleFormSubmit and showPasswordForm compare ordinals 0 to 3, so reordering these constants
     * changes which flow runs.
     */
    private enum PasswordAction {
        None,
        SetPassword,
        TogglePasslock,
        ChangePassword
    }
}
