/*
 * Lets the current user edit one piece of account data per visit: first and last name, e-mail
 * address, or a password that is changed with the current one, set without one, or reset with a
 * reset code. onCreate turns the intent extra "type" into mode, and applyMode shows only that
 * mode's views. The save menu item calls submit, which dispatches to the matching request method.
 * Each request method checks its inputs, sets busy, calls the storage API and clears busy in the
 * callback, then shows an error or updates app state and leaves through finishWithResult with
 * RESULT_OK.
 */
package com.jalralio.accountbook;

import app.model.ApiResponse;
import app.model.User;
import I0.DefterApi;
import app.res.ColorIds;
import app.res.DrawableRes;
import app.res.LayoutIds;
import app.res.MenuIds;
import app.res.ResourceIds;
import app.res.StringIds;
import app.util.AppConfig;
import app.util.AppUtils;

import com.jalralio.accountbook.views.DialogBuilder;
import com.jalralio.accountbook.views.ListDialogView;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

// User info activity
public class ACUserInfo extends BaseActivity {

    /**
     * Chooses which views applyMode shows and which request submit sends; onCreate picks it from
     * the intent extra "type", and requestResetCode switches to ResetPassword.
     */
    public enum UserInfoMode {
        ChangePassword,
        SetPassword,
        ResetPassword,
        UserName,
        Email
    }


    /**
     * Save action from the options menu; it is null until onCreateOptionsMenu runs, so applyMode
     * checks it before use.
     */
    private MenuItem saveItem = null;
    EditText nameField = null;
    EditText altNameField = null;
    EditText emailField = null;
    EditText resetCodeField = null;
    EditText currentPasswordField = null;
    EditText newPasswordField = null;
    EditText confirmPasswordField = null;
    Button resetButton = null;
    LinearLayout emailLayout = null;
    LinearLayout passwordLayout = null;
    LinearLayout nameLayout = null;
    LinearLayout confirmLayout = null;
    TextView strengthText = null;
    TextView upperRuleView = null;
    TextView lowerRuleView = null;
    TextView digitRuleView = null;
    TextView symbolRuleView = null;
    /**
     * Read by onCreateOptionsMenu when the menu is built; applyMode clears it when it runs before
     * the menu exists.
     */
    private Boolean saveHidden = false;
    /**
     * Default mode, kept when the intent has no "type" extra or an unrecognised value.
     */
    UserInfoMode mode = UserInfoMode.UserName;
    /**
     * Set before each request is sent and cleared first thing in its callback, so the early return
     * in each request method ignores a second save while one is in flight.
     */
    private Boolean busy = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set layout
        setContentView(LayoutIds.activityUserInfo);
        setupToolbar();
        setTitle(StringIds.userInfo);
        setToolbarIcon(DrawableRes.toolbarIcon);
        applyStatusBarColor(ColorIds.panel);

        // get views
        emailLayout = (LinearLayout)findViewById(ResourceIds.layoutEmail);
        passwordLayout = (LinearLayout)findViewById(ResourceIds.layoutPassword);
        nameLayout = (LinearLayout)findViewById(ResourceIds.layoutName);
        nameField = (EditText)findViewById(ResourceIds.editName);
        altNameField = (EditText)findViewById(ResourceIds.editAltName);
        emailField = (EditText)findViewById(ResourceIds.editEmail);
        resetCodeField = (EditText)findViewById(ResourceIds.editResetCode);
        currentPasswordField = (EditText)findViewById(ResourceIds.editCurrentPassword);
        newPasswordField = (EditText)findViewById(ResourceIds.editNewPassword);
        confirmPasswordField = (EditText)findViewById(ResourceIds.editConfirmPassword);
        confirmLayout = (LinearLayout)findViewById(ResourceIds.layoutConfirm);
        upperRuleView = (TextView)findViewById(ResourceIds.ruleUpper);
        lowerRuleView = (TextView)findViewById(ResourceIds.ruleLower);
        digitRuleView = (TextView)findViewById(ResourceIds.ruleDigit);
        symbolRuleView = (TextView)findViewById(ResourceIds.ruleSymbol);
        strengthText = (TextView)findViewById(ResourceIds.textStrength);
        resetButton = (Button)findViewById(ResourceIds.buttonReset);

        // set values
        nameField.setText(appState().getUser().firstName);
        altNameField.setText(appState().getUser().lastName);
        emailField.setText(appState().getUser().email);

        // add listeners
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogBuilder.create(
                        ACUserInfo.this, resolveString(StringIds.setPassword),
                        resolveString(StringIds.lostPasswordMessage))
                    .addButton(
                        StringIds.sendResetCode, DrawableRes.resetIcon,
                        new ListDialogView.ItemAction() {
                            @Override
                            public void run() {
                                requestResetCode();
                            }
                        })
                    .addCloseButton()
                    .show();

                logEvent("UserInfo", "action:lost-password");
            }
        });

        // add listeners
        newPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateStrengthLabel();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // add listeners
        confirmPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateMatchLabel();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // log
        logScreenName("UserInfo");

        // get mode from intent
        String type = "" + getIntent().getStringExtra("type");
        switch (type) {
            case "setpassword":
                mode = UserInfoMode.SetPassword;
                break;
            case "resetpassword":
                mode = UserInfoMode.ResetPassword;
                break;
            case "name":
                mode = UserInfoMode.UserName;
                break;
            case "email":
                mode = UserInfoMode.Email;
                break;
            case "changepassword":
                mode = UserInfoMode.ChangePassword;
                break;
        }

        // apply mode
        applyMode();

        // log
        logScreenName("UserInfo");
    }


    // create options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.save, menu);
        saveItem = menu.findItem(ResourceIds.actionSave);
        // applyMode may already have run before the menu existed; saveHidden carries its choice
        // into the new item.
        if(saveHidden) {
            saveItem.setVisible(false);
        }
        return true;
    }

    // submits when the save item is selected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == ResourceIds.actionSave) {
            // submit only starts a request whose result arrives later in a callback, so the super
            // call runs straight away.
            submit();
        }
        return super.onOptionsItemSelected(item);
    }


    // applies the mode
    private void applyMode() {
        // Everything is hidden first so each case only shows its own views; nothing from the
        // previous mode stays visible, as when requestResetCode switches mode.
        emailLayout.setVisibility(View.GONE);
        passwordLayout.setVisibility(View.GONE);
        nameLayout.setVisibility(View.GONE);
        confirmLayout.setVisibility(View.GONE);
        strengthText.setText("");
        // Scoring the empty string matches no rule, so all four rule views go back to the unmet
        // colors; the returned score is ignored.
        passwordStrength("");

        if(saveItem != null) {
            saveItem.setVisible(true);
        }
        else {
            saveHidden = false;
        }

        // Each password case shows the shared password layout, then picks which of the
        // current-password field, reset-code field and reset button appear, and focuses the first
        // field the user has to fill.
        switch (mode) {
        case ChangePassword:
            setTitle(StringIds.changePassword);
            passwordLayout.setVisibility(View.VISIBLE);
            currentPasswordField.setVisibility(View.VISIBLE);
            newPasswordField.setVisibility(View.VISIBLE);
            confirmPasswordField.setVisibility(View.VISIBLE);
            resetCodeField.setVisibility(View.GONE);
            resetButton.setVisibility(View.VISIBLE);
            confirmLayout.setVisibility(View.VISIBLE);
            focusWithKeyboard(currentPasswordField);
            logEvent("UserInfo", "log:change-password");
            break;
        case SetPassword:
            setTitle(StringIds.setPassword);
            passwordLayout.setVisibility(View.VISIBLE);
            currentPasswordField.setVisibility(View.GONE);
            newPasswordField.setVisibility(View.VISIBLE);
            confirmPasswordField.setVisibility(View.VISIBLE);
            resetCodeField.setVisibility(View.GONE);
            resetButton.setVisibility(View.GONE);
            confirmLayout.setVisibility(View.VISIBLE);
            focusWithKeyboard(newPasswordField);
            logEvent("UserInfo", "log:set-password");
            break;
        case ResetPassword:
            setTitle(StringIds.resetPassword);
            passwordLayout.setVisibility(View.VISIBLE);
            currentPasswordField.setVisibility(View.GONE);
            newPasswordField.setVisibility(View.VISIBLE);
            confirmPasswordField.setVisibility(View.VISIBLE);
            resetCodeField.setVisibility(View.VISIBLE);
            resetButton.setVisibility(View.GONE);
            confirmLayout.setVisibility(View.VISIBLE);
            focusWithKeyboard(resetCodeField);
            logEvent("UserInfo", "log:reset-password");
            break;
        case UserName:
            setTitle(StringIds.userName);
            nameLayout.setVisibility(View.VISIBLE);
            focusWithKeyboard(nameField);
            logEvent("UserInfo", "log:username");
            break;
        case Email:
            setTitle(StringIds.email);
            emailLayout.setVisibility(View.VISIBLE);
            focusWithKeyboard(emailField);
            logEvent("UserInfo", "log:email");
            break;
        }
    }


    // resets the password with the reset code
    private void resetPassword() {
        // A request goes out only with a non-empty code, equal new and confirmation entries and a
        // strength of at least 2; otherwise it returns silently with busy still false. For example
        // "abcde" scores 1 for length 5 plus 1 for lowercase, 2, and passes, while "abcd" scores 0
        // and is rejected.
        if(busy) return;
        String code = "" + resetCodeField.getText();
        String newPW = "" + newPasswordField.getText();
        String confirm = "" + confirmPasswordField.getText();

        // check
        if(AppUtils.isEmpty(code) || !newPW.equals(confirm) || passwordStrength(newPW) <= 1) {
            return;
        }

        // set busy
        busy = true;

        // reset password
        getStorage().resetPassword(code, newPW, new DefterApi.Callback() {
            @Override
            public void onResult(Object result) {
                handleResponse((ApiResponse) result);
            }
            public void handleResponse(ApiResponse response) {
                // clear busy
                busy = false;

                // failed
                if (!response.isSuccess()) {
                    // On failure the activity stays open with its inputs, and busy is already
                    // cleared, so the user can correct them and save again.
                    showError(response, "UserInfo");
                    return;
                }
                finishWithResult();
            }
        });
    }


    // set the password
    private void setPassword() {
        // Same checks as resetPassword without the code; null goes where changePassword sends the
        // current password, since this mode shows no current-password field.
        if(busy) return;
        String newPW = "" + newPasswordField.getText();
        String confirm = "" + confirmPasswordField.getText();

        // check
        if(!newPW.equals(confirm) || passwordStrength(newPW) <= 1) {
            return;
        }

        // set busy
        busy = true;

        // change password
        getStorage().changePassword(null, newPW, new DefterApi.Callback() {
            @Override
            public void onResult(Object result) {
                handleResponse((ApiResponse) result);
            }
            public void handleResponse(ApiResponse response) {
                // clear busy
                busy = false;

                // failed
                if (!response.isSuccess()) {
                    showError(response, "UserInfo");
                    return;
                }

                // success
                appState().getUser().passwordSet = true;
                DialogBuilder.showDialog(
                    ACUserInfo.this, "",
                    resolveFormattedString(StringIds.passwordSetMessage, AppConfig.homeUrl),
                    new ListDialogView.ItemAction()
                    {
                        @Override
                        public void run()
                        {
                            finishWithResult();
                        }
                    });
            }
        });
    }


    // sets the rule color
    private void setRuleColor(TextView view, boolean match) {
        // Met rules get the highlight background tint and text color, unmet ones the panel colors.
        int _green = colorOf(ColorIds.highlight);
        int _red = colorOf(ColorIds.panel);
        int _green2 = colorOf(ColorIds.highlightText);
        int _red2 = colorOf(ColorIds.panelText);

        // set color that indicates if the rule is met
        view.setBackgroundTintList(ColorStateList.valueOf(
            match ? _green : _red));
        view.setTextColor(
            match ? _green2 : _red2);
    }


    // changes the password
    private void changePassword() {
        // Needs a non-empty current password, equal new and confirmation entries and a strength of
        // at least 2, else it returns without sending.
        if(busy) return;
        String oldPW = "" + currentPasswordField.getText();
        String newPW = "" + newPasswordField.getText();
        String confirm = "" + confirmPasswordField.getText();

        // check
        if(AppUtils.isEmpty(oldPW) || !newPW.equals(confirm) || passwordStrength(newPW) <= 1) {
            return;
        }

        // set busy
        busy = true;

        // change password
        getStorage().changePassword(oldPW, newPW, new DefterApi.Callback() {
            @Override
            public void onResult(Object result) {
                handleResponse((ApiResponse) result);
            }
            public void handleResponse(ApiResponse response) {
                // clear busy
                busy = false;

                // failed
                if (!response.isSuccess()) {
                    showError(response, "UserInfo");
                    return;
                }

                finishWithResult();
            }
        });
    }


    // changes the user name
    private void changeUserName() {
        // Both names are sent as typed, with no local checks.
        if(busy) return;
        String first = nameField.getText().toString();
        String last = altNameField.getText().toString();

        // set busy
        busy = true;

        // change name
        getStorage().updateUserName(first, last, new DefterApi.Callback() {
            @Override
            public void onResult(Object result) {
                // This endpoint answers with a User object that carries the success flag itself.
                handleResponse((User) result);
            }
            public void handleResponse(User user) {
                // clear busy
                busy = false;

                // failed
                if (!user.isSuccess()) {
                    showError(user, "UserInfo");
                    return;
                }

                // The cached user is replaced, so later appState().getUser() calls return the
                // server's copy.
                appState().setUser(user);
                finishWithResult();
            }
        });
    }


    // changes the e-mail address
    private void changeEmail() {
        // The address is sent as typed, with no local checks.
        if(busy) return;
        String email = emailField.getText().toString();

        // set busy
        busy = true;

        // change email
        getStorage().updateUserEmail(email, new DefterApi.Callback() {
            @Override
            public void onResult(Object result) {
                handleResponse((User) result);
            }
            public void handleResponse(User user) {
                // clear busy
                busy = false;

                // failed
                if (!user.isSuccess()) {
                    showError(user, "UserInfo");
                    return;
                }

                appState().setUser(user);

                // success
                DialogBuilder.showDialog(
                    ACUserInfo.this, email,
                    resolveString(StringIds.emailChangedMessage),
                    new ListDialogView.ItemAction()
                    {
                        @Override
                        public void run()
                        {
                            finishWithResult();
                        }
                    });
            }
        });
    }


    // submit
    private void submit() {

        // handle mode
        switch(mode) {
        // Each event is logged right after the method returns, before any response and whether or
        // not its checks let a request go out.
        case ChangePassword:
            changePassword();
            logEvent("UserInfo", "action:change-password");
            break;

        case SetPassword:
            setPassword();
            logEvent("UserInfo", "action:set-password");
            break;

        case ResetPassword:
            resetPassword();
            logEvent("UserInfo", "action:reset-password");
            break;

        case UserName:
            changeUserName();
            logEvent("UserInfo", "action:set-user-name");
            break;

        case Email:
            changeEmail();
            logEvent("UserInfo", "action:set-email");
            break;
        }
    }


    // update the strength label
    private void updateStrengthLabel() {
        // Scores map to labels as 6 strong, 4 or 5 medium, 0 to 3 weak; for example "Abcdef1!"
        // gets 2 for length 8 plus 4 rules, 6, strong, while "abcdefgh" gets 2 plus 1, 3, weak.
        String pwText = newPasswordField.getText().toString();
        int strength = passwordStrength(pwText);

        if (strength > 5) {
            strengthText.setText(StringIds.strengthStrong);
            strengthText.setTextColor(colorOf(ColorIds.success));
        }
        else if (strength > 3) {
            strengthText.setText(StringIds.strengthMedium);
            strengthText.setTextColor(colorOf(ColorIds.warning));
        }
        else {
            strengthText.setText(StringIds.strengthWeak);
            strengthText.setTextColor(colorOf(ColorIds.negative));
        }
    }


    // password confirmation
    private void updateMatchLabel() {
        // check strength
        String pwText = "" + newPasswordField.getText();
        // Below a score of 4 the label keeps what updateStrengthLabel wrote; the score call still
        // recolors the rule views.
        if (!isAcceptable(pwText)) return;

        // update
        pwText = newPasswordField.getText().toString();
        String confirm = confirmPasswordField.getText().toString();

        if (pwText.equals(confirm)) {
            strengthText.setText(StringIds.passwordsMatch);
            strengthText.setTextColor(colorOf(ColorIds.success));
        }
        else {
            strengthText.setText(StringIds.passwordsDontMatch);
            strengthText.setTextColor(colorOf(ColorIds.negative));
        }
    }


    // determines if a password is acceptable
    private Boolean isAcceptable(String pwText) {
        // This threshold of 4 is stricter than the submit checks, which accept any score of 2 or
        // more.
        return passwordStrength(pwText) > 3;
    }


    // gets the password strength
    private int passwordStrength(String pwText) {
        // check against rules
        String[] rules = new String[] {
            "^.*[A-Z].*$", "^.*[a-z].*$", "^.*[0-9].*$",
            "^.*[!@#%&\\-_=:;\"\'<>,`~\\*\\?\\+\\[\\]\\(\\)\\{\\}\\^\\$\\|\\\\\\.\\/].*$"
        };

        // set labels
        setRuleColor(upperRuleView, pwText.matches(rules[0]));
        // Coloring runs before the empty and length checks, so the rule views reflect every string
        // scored, including the empty one from applyMode.
        setRuleColor(lowerRuleView, pwText.matches(rules[1]));
        setRuleColor(digitRuleView, pwText.matches(rules[2]));
        setRuleColor(symbolRuleView, pwText.matches(rules[3]));

        // check length
        if(AppUtils.isEmpty(pwText)) return 0;
        // Length sets the base: 8 or more characters give 2, 5 to 7 give 1, fewer give 0, and a
        // zero base returns at once, so short passwords never earn rule points. Each matched rule
        // then adds 1, up to 6; for example "ab1" returns 0 and "abc12" returns 1 + 2 = 3.
        int strength = pwText.length() > 7 ? 2 : (pwText.length() > 4 ? 1 : 0);
        if(strength == 0) return strength;

        // check rules
        for(int i = 0; i < rules.length; i++) {
            // Each pattern wraps its character class in ^.* and .*$ because String.matches needs
            // the whole string to match, so one occurrence anywhere is enough.
            if(pwText.matches(rules[i])) strength++;
        }
        return strength;
    }


    // finishes the activity with result
    private void finishWithResult() {
        // Callers reach this from API callbacks, so setResult and finish are run on the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {

                // get intent
                Intent returnIntent = getIntent();

                // send result
                setResult(Activity.RESULT_OK, returnIntent);

                // finish
                finish();
            }
        });
    }


    // requests a reset code
    private void requestResetCode() {
        // Shares busy with the save requests, so asking for a code does nothing while any request
        // is pending.
        if(busy) return;

        // set busy
        busy = true;

        // request reset
        getStorage().requestPasswordReset(new DefterApi.Callback() {
            @Override
            public void onResult(Object result) {
                handleResponse((ApiResponse) result);
            }
            public void handleResponse(ApiResponse response) {
                // clear busy
                busy = false;

                // failed
                if (!response.isSuccess()) {
                    showError(response, "UserInfo");
                    return;
                }

                // switch to the reset password mode
                runOnUiThread(new Runnable() {
                    public void run() {
                        // ResetPassword reveals and focuses the code field; applyMode touches
                        // views, hence the UI thread.
                        mode = UserInfoMode.ResetPassword;
                        applyMode();
                    }
                });
            }
        });
    }
}
