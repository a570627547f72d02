/*
 * Drives the contacts screen's coachmark, which either asks for contacts permission or offers a
 * migration. bind derives a state from the screen's stage and the permission, fills the VInfo
 * views and wires their buttons. Taps go through onOkAction or onCloseAction to confirm or close.
 * The state lives in a static field, so all instances share it and the last bind decides what both
 * actions do.
 */
package app.ui.views;

import app.res.ColorIds;
import app.res.DrawableRes;
import app.res.StringIds;

import app.util.Analytics;
import app.util.ContactManager;

import android.view.View;

import com.jalralio.accountbook.ACContacts;
import com.jalralio.accountbook.views.VInfo;

public class ContactsCoachmark {

    /**
     * Written only by bind and read by both button actions.
     */
    private static ContactsPermissionState permissionState = ContactsPermissionState.NotDetermined;

    public static enum ContactsPermissionState {
        RequestPermission, Migrate, NotDetermined, None
    }

    public VInfo views;

    public ContactsCoachmark(VInfo views) {
        this.views = views;
    }

    static void onCloseAction(final ContactsCoachmark waiter, final ACContacts inbox) {
        waiter.closeCoachmark(inbox);
    }

    static void onOkAction(final ContactsCoachmark waiter, final ACContacts inbox) {
        waiter.confirmCoachmark(inbox);
    }

    private void closeCoachmark(ACContacts inbox) {
        String source = "none";
        switch (permissionState) {
        case Migrate:
            source = "migrate";
            inbox.skipMigrate();
            break;
        case RequestPermission:
            source = "permission";
            // Skipping the permission request also skips the migration.
            inbox.skipMigrate();
            break;
        case NotDetermined:
        case None:
        default:
            // no op
            break;
        }
        // For states without an action, the logged event is coachmark-contacts-info:none-close.
        Analytics.logEventWithParams("Coachmark", "coachmark-contacts-info:" + source + "-close");
    }

    private void confirmCoachmark(ACContacts inbox) {
        // While a progress indicator is showing, the tap is ignored and nothing is logged.
        if (inbox.isProgressShowing() == true) {
            return;
        }
        String source = "";
        switch (permissionState) {
        case Migrate:
            source = "migrate";
            inbox.migrate();
            break;
        case RequestPermission:
            source = "permission";
            inbox.requestPermission();
            break;
        case NotDetermined:
        case None:
        default:
            // no op
            break;
        }
        // With no pending state, source stays empty and the event name becomes
        // coachmark-book-info:-ok.
        Analytics.logEventWithParams("Coachmark", "coachmark-book-info:" + source + "-ok");
    }

    public void bind(ACContacts inbox) {
        // Reset first, so any stage other than Migrate leaves the coachmark with no action.
        permissionState = ContactsPermissionState.None;
        switch (inbox.getStage()) {
        case Migrate:
            // Example: stage Migrate with permission already granted gives Migrate and a migrate
            // button. Without permission it gives RequestPermission and an OK button that requests
            // it.
            if (ContactManager.hasContactsPermission(inbox)) {
                permissionState = ContactsPermissionState.Migrate;
            } else {
                permissionState = ContactsPermissionState.RequestPermission;
            }
            break;
        default:
            // no op
            break;
        }
        // The title and both buttons are made visible on every bind, even for state None, where
        // only the message is cleared.
        views.titleView.setVisibility(View.VISIBLE);
        views.negativeButton.setVisibility(View.VISIBLE);
        views.positiveButton.setVisibility(View.VISIBLE);
        views.titleView.setTextColor(inbox.colorOf(ColorIds.textPrimary));
        views.positiveButton.setBackgroundResource(DrawableRes.buttonBackground);
        views.setBackgroundColor(inbox.colorOf(ColorIds.background));
        switch (permissionState) {
        case RequestPermission:
            views.titleView.setText(StringIds.coachmark_title_contacts);
            views.messageView.setText(StringIds.coachmark_message_contacts);
            views.iconView.setImageResource(DrawableRes.permissionIcon);
            views.iconView.setColorFilter(inbox.colorOf(ColorIds.textPrimary));
            views.positiveButton.setText(StringIds.title_ok);
            views.negativeButton.setText(StringIds.skip_button_title);
            break;
        case Migrate:
            views.titleView.setText(StringIds.coachmark_title_contacts);
            views.messageView.setText(StringIds.coachmark_message_contacts);
            views.iconView.setImageResource(DrawableRes.permissionIcon);
            views.iconView.setColorFilter(inbox.colorOf(ColorIds.textPrimary));
            views.positiveButton.setText(StringIds.title_migrate);
            views.negativeButton.setText(StringIds.skip_button_title);
            break;
        case NotDetermined:
        case None:
        default:
            views.messageView.setText("");
            break;
        }

        views.positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // runOnUiThread makes sure the action runs on the activity's UI thread.
                inbox.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onOkAction(ContactsCoachmark.this, inbox);
                    }
                });
            }
        });
        views.negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inbox.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onCloseAction(ContactsCoachmark.this, inbox);
                    }
                });
            }
        });
    }
}
