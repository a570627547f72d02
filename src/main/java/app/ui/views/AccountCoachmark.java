/*
 * Decides whether the account screen should show its one coachmark, a hint to rotate the device,
 * and shows it as a dialog. bestNext picks the state from the account's item count, the user's
 * account age in days and a persisted flag, and logs a show event when it picks Rotate. show
 * builds the dialog for a given state. Both dialog buttons end the coachmark for this process by
 * setting shown and resetting the shared static state to None. Only the action button also
 * persists the flag that keeps the hint away in later sessions.
 */
package app.ui.views;

import app.res.DrawableRes;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringIds;

import app.util.AppUtils;
import app.util.Analytics;

import app.model.Account;
import app.model.User;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalralio.accountbook.ACAccount;

public abstract class AccountCoachmark {

    /**
     * Once true, bestNext always returns None until the process restarts.
     */
    public static boolean shown = false;
    /**
     * Holds the last result of bestNext and is shared by all callers. clearRotateHint only acts
     * while it still holds Rotate.
     */
    private static CoachmarkState state = CoachmarkState.Undefined;

    public enum CoachmarkState {
        Rotate, Undefined, None
    }

    // ---- Dismiss logic used by the dialog buttons ----

    static void dismissSilently(CoachmarkState coachmarkState) {
        markDismissed(coachmarkState);
    }

    /**
     * Called by the action button. Unlike dismissSilently, it writes the persisted flag when the
     * state is Rotate.
     */
    static void dismissFromButton(CoachmarkState coachmarkState, View view) {
        dismissRotateHint(coachmarkState, view);
    }

    private static void markDismissed(CoachmarkState coachmarkState) {
        switch (coachmarkState) {
            case Rotate:
                break;
            case Undefined:
            case None:
            default:
                break;
        }
        shown = true;
        state = CoachmarkState.None;
    }

    private static void dismissRotateHint(CoachmarkState coachmarkState, View view) {
        if (coachmarkState == CoachmarkState.Rotate) {
            // Persisting the flag makes bestNext skip Rotate in later sessions, because shown
            // alone lasts only for the process.
            AppUtils.setFlagTrue("cm_rotate_device");
            Analytics.logEventWithParams("Account", "action:account-rotate-close");
        }
        shown = true;
        state = CoachmarkState.None;
    }

    public static CoachmarkState bestNext(final Account account, final User user) {
        if (account == null) {
            return CoachmarkState.None;
        }
        if (shown) {
            state = CoachmarkState.None;
        } else {
            String action = null;
            // Account age is taken as an absolute day count, so a creation date more than 365 days
            // away in either direction counts as old. A null user counts as new.
            final boolean oldUser = user != null && Math.abs(AppUtils.daysSince(user.creationDate)) > 365L;
            // Example: an account with 6 items, an unset flag and a user created 30 days ago gives
            // Rotate. An account with 5 items, or the same account once the flag is set, gives
            // None.
            if (AppUtils.sizeOf(account.items) == 0) {
                // No items yet - don't show any coachmark
                state = CoachmarkState.None;
            } else if (AppUtils.sizeOf(account.items) > 5
                    && !AppUtils.isFlagSet("cm_rotate_device")
                    && !oldUser) {
                state = CoachmarkState.Rotate;
                action = "rotate";
            } else {
                state = CoachmarkState.None;
            }

            // Only the Rotate branch sets action, so a show event is logged for each bestNext call
            // that picks Rotate.
            if (!AppUtils.isEmpty(action)) {
                Analytics.logEventWithParams("Coachmark", "coachmark-account-info:" + action + "-show");
            }
        }
        return state;
    }

    public static void clearRotateHint() {
        if (state == CoachmarkState.Rotate) {
            AppUtils.setFlagTrue("cm_rotate_device");
            state = CoachmarkState.None;
        }
    }

    /**
     * Does nothing without an account. The account serves both as the dialog's context and as the
     * target of checkStatus after the action button.
     */
    public static void show(final CoachmarkState coachmarkState, final ACAccount account) {
        if (account == null) {
            return;
        }
        final Dialog dialog = AppUtils.createDialog(account);
        final LayoutInflater inflater = (LayoutInflater)account.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(LayoutIds.coachmarkDialog, null, false);
        dialogView.setBackgroundResource(DrawableRes.dialogBackground);
        final TextView titleView = dialogView.findViewById(ResourceIds.coachmarkTitle);
        final TextView messageView = dialogView.findViewById(ResourceIds.coachmarkMessage);
        final ImageView iconView = dialogView.findViewById(ResourceIds.coachmarkIcon);
        final Button actionButton = dialogView.findViewById(ResourceIds.coachmarkButton);
        final Button laterButton = dialogView.findViewById(ResourceIds.coachmarkSecondaryButton);

        // For Rotate the secondary button is hidden, which leaves OK as the only way out. Other
        // states show the dialog with emptied texts.
        switch(coachmarkState) {
        case Rotate:
            titleView.setVisibility(View.GONE);
            messageView.setText(StringIds.rotate_message);
            iconView.setImageResource(DrawableRes.iconPhoneLandscape);
            laterButton.setVisibility(View.GONE);
            iconView.clearColorFilter();
            actionButton.setText(StringIds.title_ok);
            break;
        case Undefined:
        case None:
        default:
            titleView.setText("");
            messageView.setText("");
            break;
        }
        actionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes the dialog before updating the coachmark state, then lets the account
                // react to the state that was shown.
                dialog.dismiss();
                dismissFromButton(coachmarkState, v);
                if (account != null) {
                    account.checkStatus(coachmarkState);
                }
            }
        });
        laterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Sets shown without persisting the flag, so the hint can return after the process
                // restarts.
                dismissSilently(coachmarkState);
            }
        });
        // The dialog is not cancelable, so back presses and outside taps cannot close it; only a
        // button can.
        dialog.setCancelable(false);
        dialog.setContentView(dialogView);
        dialog.show();
    }
}
