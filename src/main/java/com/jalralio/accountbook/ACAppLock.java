/*
 * Gates the app behind a lock screen. When the session is locked, it prompts for biometrics (if
 * that setting is on) or shows a passcode field. It opens ACStart once either check passes, or
 * straight away when the session is not locked. A biometric error falls back to the passcode when
 * one exists. Without a passcode, a cancel or timeout re-opens the prompt.
 */
package com.jalralio.accountbook;

import app.res.ColorIds;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.ResourceIds2;
import app.util.AccountSession;

import androidx.core.content.ContextCompat;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import java.util.concurrent.Executor;

public class ACAppLock extends BaseActivity {
    private LinearLayout lockContainer = null;
    private EditText passwordField = null;
    private TextView errorView = null;
    private boolean biometricEnabled = false;
    Executor executor = null;

    private boolean isBiometricAvailable() {
        // True only when canAuthenticate returns 0, the library's success code, for the requested
        // authenticator set.
        return BiometricManager.from(this).canAuthenticate(255) == 0;
    }

    private void navigateToStart() {
        // Finishing after starting ACStart removes the lock screen from the back stack, so Back
        // cannot return to it.
        startActivity(new Intent(this, ACStart.class));
        finish();
    }

    private void showBiometricPrompt() {
        // When the device cannot do biometrics, a passcode is used instead if one exists;
        // otherwise nothing is shown and the form stays invisible.
        if (!biometricEnabled) {
            if (AccountSession.hasPasscode()) {
                showPasswordEntry();
                return;
            }
            return;
        }
        // The passcode form stays hidden while the prompt is up.
        lockContainer.setVisibility(View.INVISIBLE);
        // Created once and reused when the prompt is re-opened after a cancel or timeout.
        if (executor == null) {
            executor = ContextCompat.getMainExecutor(this);
        }
        new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // On error, drops to the passcode when one exists; otherwise the prompt is shown
                // again after a cancel or timeout, so without a passcode the user cannot leave
                // this screen except by authenticating.
                if (AccountSession.hasPasscode()) {
                    showPasswordEntry();
                    return;
                }
                if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                        || errorCode == BiometricPrompt.ERROR_USER_CANCELED
                        || errorCode == BiometricPrompt.ERROR_TIMEOUT) {
                    showBiometricPrompt();
                }
            }

            @Override
            public void onAuthenticationFailed() {
                // A rejected attempt leaves the system prompt open for another try, so nothing
                // more is done here.
                super.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                navigateToStart();
            }
        }).authenticate(new BiometricPrompt.PromptInfo.Builder().setTitle(resolveString(ResourceIds2.appLock)).setSubtitle(resolveString(ResourceIds2.biometricPromptMessage)).setNegativeButtonText(resolveString(ResourceIds2.biometricPromptButton)).build());
    }

    /**
     * Shows the passcode form and unlocks as soon as the typed text matches, with no submit step.
     */
    private void showPasswordEntry() {
        lockContainer.setVisibility(View.VISIBLE);
        passwordField = (EditText) findViewById(ResourceIds.passlockInput);
        errorView = (TextView) findViewById(ResourceIds.passlockMessage);
        passwordField.requestFocus();
        focusWithKeyboard(passwordField);
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Checked on every keystroke. Example: with passcode "1234", "1", "12" and "123"
                // fail silently, and typing the fourth digit unlocks.
                if (AccountSession.checkPasscode("" + passwordField.getText())) {
                    BaseActivity.logEvent("Passlock", "log:pass");
                    navigateToStart();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Cleared before super.onCreate runs, so it already holds false during the base class
        // setup.
        restartEnabled = false;
        super.onCreate(bundle);
        setContentView(LayoutIds.activityAppLock);
        applyStatusBarColor(ColorIds.appLockStatusBar);
        lockContainer = (LinearLayout) findViewById(ResourceIds.passlockContainer);
        lockContainer.setVisibility(View.INVISIBLE);
        // Locked with the biometric setting on records whether the device can actually
        // authenticate, and showBiometricPrompt falls back if not. Locked with neither biometrics
        // nor a passcode shows nothing.
        if (AccountSession.isLocked()) {
            if (AccountSession.isBiometricEnabled()) {
                biometricEnabled = isBiometricAvailable();
                showBiometricPrompt();
            } else if (AccountSession.hasPasscode()) {
                showPasswordEntry();
            }
        } else {
            navigateToStart();
        }
        logScreenName("Passlock");
    }
}
