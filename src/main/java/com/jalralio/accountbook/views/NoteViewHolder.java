/*
 * Binds a Transaction to one row view and wires the row's actions. The constructor caches the
 * child views once. bind fills the title, time, icon colors, account and contact buttons, status
 * and owner lines from the transaction's type and status. bindActionButtons shows an expanded
 * panel whose buttons route to private static actions: edit, complete, delete, restore, share and
 * a per-status menu. The actions that call the categories store share one guard that returns early
 * while the activity's progress indicator is showing, and they ask the host to refresh after a
 * successful reply; getHolder recovers a holder kept as a view's tag.
 */
package com.jalralio.accountbook.views;

import I0.DefterApi;
import app.model.Transaction;
import app.res.ColorIds;
import app.res.DrawableRes;
import app.res.StringIds;
import app.res.ViewIds;
import app.ui.views.ViewHost;
import app.util.AppUtils;
import app.util.Analytics;

import com.jalralio.accountbook.ACAccount;
import com.jalralio.accountbook.ACContact;
import com.jalralio.accountbook.BaseActivity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds references to one row's child views, all filled once by the constructor. bind works on
 * these cached references, while bindActionButtons looks its buttons up again inside actionsView.
 */
public class NoteViewHolder {

    public ImageView            icon;
    public TextView             titleView;
    public TextView             ownerView;
    public Button               primaryButton;
    public Button               secondaryButton;
    public TextView             statusView;
    public TextView             infoView;
    public TextView             timeView;
    /**
     * bind shows this for types 2 and 3 unless the status is 2, and hides it for every other type.
     */
    public Button               completeButton;
    public Button               editButton;
    /**
     * Hidden with INVISIBLE rather than GONE when the row is collapsed, so it keeps its space in
     * the layout.
     */
    public View                 panelView;
    public View                 accentView;
    public Button               menuButton;
    public ImageButton          shareButton;
    public ImageButton          extraButton;
    public ImageButton          deleteButton;
    /**
     * The second row; bind shows it only when at least one of the account button, contact button,
     * status label or user detail applies, tracked through the goRow2 flag.
     */
    public View                 noteInfoView;
    /**
     * Container that bindActionButtons searches for its buttons; hidden with GONE when the row is
     * collapsed.
     */
    public View                 actionsView;

    /**
     * Static, so it is shared by every holder: the length limit bind hands to AppUtils.truncate
     * for titles, and changing it affects all later binds.
     */
    public static int previewLength = 200;

    /**
     * Chooses which link the row leaves out. account hides the account button and puts the tint
     * list on the icon background. contact hides the contact button. none hides neither. Both
     * contact and none put the tint list on the accent view.
     */
    public static enum BindMode {
        none,
        account,
        contact
    }

    /**
     * Looks up each child by id once, and the casts assume the layout uses these widget types. A
     * layout without the primary or secondary button fails at the setFocusable calls, because
     * findViewById returns null for a missing id.
     */
    public NoteViewHolder(View view) {
        icon = (ImageView) view.findViewById(ViewIds.icon);
        titleView = (TextView) view.findViewById(ViewIds.title);
        ownerView = (TextView) view.findViewById(ViewIds.owner);
        primaryButton = (Button) view.findViewById(ViewIds.primaryButton);
        secondaryButton = (Button) view.findViewById(ViewIds.secondaryButton);
        statusView = (TextView) view.findViewById(ViewIds.status);


        infoView = (TextView) view.findViewById(ViewIds.info);
        timeView = (TextView) view.findViewById(ViewIds.time);

        completeButton = (Button) view.findViewById(ViewIds.completeButton);
        editButton =  (Button) view.findViewById(ViewIds.editButton);

        extraButton = (ImageButton) view.findViewById(ViewIds.extraButton);
        deleteButton = (ImageButton) view.findViewById(ViewIds.deleteButton);
        shareButton =  (ImageButton) view.findViewById(ViewIds.shareButton);

        menuButton =  (Button) view.findViewById(ViewIds.menuButton);

        panelView = view.findViewById(ViewIds.panel);
        accentView = view.findViewById(ViewIds.accent);

        noteInfoView = view.findViewById(ViewIds.noteInfoRow);

        actionsView = view.findViewById(ViewIds.actions);

        primaryButton.setFocusable(false);
        secondaryButton.setFocusable(false);

    }

    /**
     * Same as bind with BindMode.none, so both the account and contact buttons can appear.
     */
    public void bindDefault(Transaction transaction, BaseActivity activity) {
        bind(transaction,BindMode.none, activity);
    }

    /**
     * Returns the holder kept in the view's tag, or null when isHolder rejects the view.
     */
    public static NoteViewHolder getHolder(View view) {
        if (isHolder(view)) return (NoteViewHolder) view.getTag();
        return null;
    }

    /**
     * Compares exact classes instead of using instanceof, so a subclass of NoteViewHolder in the
     * tag is rejected; a null view or null tag also gives false.
     */
    public static boolean isHolder(View view) {
        return view != null && view.getTag() != null && view.getTag().getClass() == NoteViewHolder.class;
    }

    /**
     * Fills the collapsed row in a fixed order: text, type/status icon, mode tint, status-0
     * override, link buttons, status label, info row, owner. Later steps overwrite what earlier
     * ones set on the icon, so this order decides the final look.
     */
    public void bind(Transaction transaction, BindMode mode, BaseActivity activity) {

        // Nothing is reset on a null transaction or activity, so the views keep whatever the
        // previous bind left in them.
        if (transaction == null || activity == null) return;

        titleView.setText(AppUtils.truncate(transaction.body, previewLength));
        timeView.setText(AppUtils.formatDateTime(transaction.creationDate));

        int primaryColor = activity.colorOf(ColorIds.primary);
        int accentColor = activity.colorOf(ColorIds.accent);
        int defaultColor = activity.colorOf(ColorIds.defaultColor);

        // Picks the icon image, its color filter and two background tints by type, then by status;
        // every type other than 2 and 3 falls to the note look.
        switch (transaction.type) {

            case 2: {

                switch (transaction.status) {
                    case 3: {
                        icon.setImageResource(DrawableRes.defer);
                        icon.setColorFilter(defaultColor);
                        // setAlphaComponent replaces only the alpha byte out of 255: 100 gives
                        // about 39% opacity, 50 about 20%, and 30 about 12%.
                        icon.setBackgroundTintList(ColorStateList.valueOf(ColorUtils.setAlphaComponent(accentColor,100)));
                        accentView.setBackgroundTintList(ColorStateList.valueOf(ColorUtils.setAlphaComponent(accentColor,100)));
                        completeButton.setVisibility(View.VISIBLE);
                        break;
                    }

                    case 2: {
                        icon.setImageResource(DrawableRes.actionDone);
                        icon.setColorFilter(primaryColor);
                        icon.setBackgroundTintList(ColorStateList.valueOf(ColorUtils.setAlphaComponent(primaryColor,50)));
                        accentView.setBackgroundTintList(ColorStateList.valueOf(ColorUtils.setAlphaComponent(primaryColor,50)));
                        completeButton.setVisibility(View.GONE);
                        break;
                    }

                    default: {
                        icon.setImageResource(DrawableRes.actionActive);
                        icon.setColorFilter(primaryColor);
                        icon.setBackgroundTintList(ColorStateList.valueOf(ColorUtils.setAlphaComponent(accentColor,100)));
                        accentView.setBackgroundTintList(ColorStateList.valueOf(ColorUtils.setAlphaComponent(accentColor,100)));
                        completeButton.setVisibility(View.VISIBLE);
                        break;
                    }
                }
                break;
            }
            case 3: {

                switch (transaction.status) {
                    case 2: {
                        icon.setImageResource(DrawableRes.reminderDone);
                        icon.setColorFilter(primaryColor);
                        icon.setBackgroundTintList(ColorStateList.valueOf(ColorUtils.setAlphaComponent(accentColor,100)));
                        accentView.setBackgroundTintList(ColorStateList.valueOf(ColorUtils.setAlphaComponent(accentColor,100)));
                        completeButton.setVisibility(View.GONE);
                        break;
                    }

                    default: {
                        icon.setImageResource(DrawableRes.reminder);
                        icon.setColorFilter(primaryColor);
                        icon.setBackgroundTintList(ColorStateList.valueOf(ColorUtils.setAlphaComponent(accentColor,100)));
                        accentView.setBackgroundTintList(ColorStateList.valueOf(ColorUtils.setAlphaComponent(accentColor,100)));
                        completeButton.setVisibility(View.VISIBLE);
                        break;
                    }
                }
                break;
            }

            default:
                icon.setImageResource(DrawableRes.note);
                icon.setColorFilter(primaryColor);
                icon.setBackgroundTintList(ColorStateList.valueOf(ColorUtils.setAlphaComponent(primaryColor,30)));
                accentView.setBackgroundTintList(ColorStateList.valueOf(ColorUtils.setAlphaComponent(primaryColor,50)));
                completeButton.setVisibility(View.GONE);
                break;
        }

        // Overwrites one of the two tints chosen above. With mode account the icon background
        // loses its switch tint; otherwise the accent view does. For example, a type 2, status 2
        // row in contact mode keeps the icon's primary-at-50 tint, while its accent view takes the
        // tint list.
        if (mode == BindMode.account) {
            icon.setBackgroundTintList(AppUtils.getColorStateList(activity,ColorIds.tint));
        } else {
            accentView.setBackgroundTintList(AppUtils.getColorStateList(activity,ColorIds.tint));
        }

        // Status 0 is applied last to the icon, so it wins over both the type switch and account
        // mode. The icon filter and its background both use defaultColor, the background at alpha
        // 50. The accent view keeps what was set above.
        if (transaction.status == 0) {
            icon.setBackgroundTintList(ColorStateList.valueOf(ColorUtils.setAlphaComponent(defaultColor, 50)));
            icon.setColorFilter(defaultColor);
        }

        // Set to true whenever second-row content is present; it is read only at the end, to show
        // or hide noteInfoView after the individual views are filled or hidden.
        boolean goRow2 = false;

        // Skipped in account mode even when the transaction has an account.
        if (transaction.account != null && mode != BindMode.account) {
            primaryButton.setVisibility(View.VISIBLE);
            primaryButton.setText(transaction.account.name);
            // Each bind replaces this listener, so a click reaches the account of the transaction
            // bound last, opened through activity.runOnUiThread.
            primaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ACAccount.launchAccount(transaction.account,activity);
                        }
                    });
                }
            });
            goRow2 = true;
        } else {
            // The text is cleared too, so a hidden button keeps nothing from an earlier bind; the
            // earlier click listener stays attached while the button is gone.
            primaryButton.setVisibility(View.GONE);
            primaryButton.setText("");
        }

        // Mirrors the account button: it is hidden in contact mode, and its click opens the
        // contact through ACContact.openContactFromList.
        if (transaction.contact != null && mode != BindMode.contact) {
            secondaryButton.setVisibility(View.VISIBLE);
            secondaryButton.setText(transaction.contact.getMsisdn());
            secondaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ACContact.openContactFromList(transaction.contact,activity);
                        }
                    });
                }
            });
            goRow2 = true;
        } else {
            secondaryButton.setVisibility(View.GONE);
            secondaryButton.setText("");
        }

        String statusText = "";
        int statusVisibility = View.VISIBLE;

        // Only statuses 2 and 3 produce a label and count toward the second row. Status 0, 1 or
        // any other value hides the label, so a status 1 item shows no status text.
        switch (transaction.status) {
            case 2: {
                statusText = activity.resolveString(StringIds.complete);
                goRow2 = true;
                break;
            }
            case 3: {
                statusText = activity.resolveString(StringIds.deferred);
                goRow2 = true;
                break;
            }
            default:
                statusVisibility = View.GONE;
                break;
        }
        statusView.setText(statusText);
        statusView.setVisibility(statusVisibility);

        String infoText = "";

        // Any user makes the second row visible, but the name is written only when that user is
        // not the current one. An item of the current user can therefore show the row with an
        // empty info text.
        if (transaction.user != null) {
            if (transaction.user.personId != activity.appState().currentUser().userId) {
                infoText += transaction.user.getFullName();
            }
            goRow2 = true;
        }

        infoView.setText(infoText);
        noteInfoView.setVisibility(goRow2 ? View.VISIBLE : View.GONE);

        // The owner line names the target user. When that is the current user, the current user's
        // phone is shown instead of a name.
        if (transaction.targetUser != null) {
            if (transaction.targetUser.personId == activity.appState().currentUser().userId) {
                ownerView.setText(activity.appState().currentUser().phone);
            } else {
                ownerView.setText(transaction.targetUser.getFullName());
            }
            ownerView.setVisibility(View.VISIBLE);

        } else {
            ownerView.setText("");
            ownerView.setVisibility(View.GONE);
        }

    }


    /**
     * Unlike bind, this leaves the icon, colors and link rows alone and handles only the title,
     * panel and action buttons. A collapsed row or a null transaction returns after hiding the
     * panel, so no listeners are set in that case.
     */
    public void bindActionButtons(final Transaction transaction, final ViewHost host, final boolean expanded, boolean allowEdit) {

        if (!expanded || transaction == null) {
            actionsView.setVisibility(View.GONE);
            // The panel uses INVISIBLE so the row height stays the same, while the actions
            // container uses GONE.
            panelView.setVisibility(View.INVISIBLE);
            return;
        }

        // The activity is read only after the early return, so collapsing a row never touches
        // host.getActivity().
        final BaseActivity activity = host.getActivity();
        // At this point expanded is always true, so 0 is the length passed to AppUtils.truncate
        // instead of previewLength.
        titleView.setText(AppUtils.truncate(transaction.body, expanded ? 0 : previewLength));

        panelView.setVisibility(View.VISIBLE);
        actionsView.setVisibility(View.VISIBLE);

        // These buttons are found again inside actionsView instead of using the fields the
        // constructor cached.
        Button btn_edit = (Button) actionsView.findViewById(ViewIds.editButton);
        Button btn_complete = (Button) actionsView.findViewById(ViewIds.completeButton);
        Button btn_menu = (Button) actionsView.findViewById(ViewIds.menuButton);
        ImageButton btn_share = (ImageButton) actionsView.findViewById(ViewIds.shareButton);
        ImageButton btn_add = (ImageButton) actionsView.findViewById(ViewIds.extraButton);
        ImageButton btn_delete = (ImageButton) actionsView.findViewById(ViewIds.deleteButton);

        // Without edit rights, share is the only button left visible. Complete is hidden here but
        // not re-shown in the else branch, so with edit rights it keeps whatever visibility it
        // already had.
        if (!allowEdit) {

            btn_edit.setVisibility(View.GONE);
            btn_complete.setVisibility(View.GONE);
            btn_menu.setVisibility(View.GONE);
            btn_add.setVisibility(View.GONE);
            btn_delete.setVisibility(View.GONE);
            btn_add.setVisibility(View.GONE);
        } else {
            btn_edit.setVisibility(View.VISIBLE);
            btn_menu.setVisibility(View.VISIBLE);
            btn_delete.setVisibility(View.VISIBLE);
        }

        // The extra button ends up hidden in both branches.
        btn_add.setVisibility(View.GONE);

        // Listeners are set even on buttons hidden above. They are replaced on every call and
        // capture this call's transaction and host.
        btn_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openEditor(transaction, host);
                    }
                });
            }
        });

        btn_complete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markCompleted(transaction, host);
            }
        });

        btn_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buildActionMenu(transaction, host);
            }
        });

        btn_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendShareIntent(transaction, host);
            }
        });

        btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askDelete(transaction, host);
            }
        });
    }


    /**
     * Editing is handed entirely to host.applyFilter with the transaction; this method only adds
     * the analytics event.
     */
    private static void openEditor(Transaction transaction, ViewHost host) {

        host.applyFilter(transaction);
        Analytics.logEventWithParams("VINote","action:edit");


    }


    /**
     * Sends the transaction's type value as fromStatus with toStatus 2: type 3 gives update(...,
     * 3, 2) and type 2 gives update(..., 2, 2). Any other type sends nothing, yet the completed
     * event is still logged, as it is when updateStatus returns early.
     */
    private static void markCompleted(Transaction transaction, ViewHost host) {

        switch (transaction.type) {
            case 3: {
                updateStatus(transaction, 3, 2, host);
                break;
            }
            case 2: {
                updateStatus(transaction, 2, 2, host);
                break;
            }
        }

        Analytics.logEventWithParams("VINote","action:completed");

    }


    /**
     * Shows a confirmation dialog whose delete button calls performDelete with forced false, plus
     * a close button. The analytics event is logged once show() returns, independent of which
     * button the user later picks.
     */
    private static void askDelete(final Transaction transaction, final ViewHost host) {

        final BaseActivity activity = host.getActivity();

        DialogBuilder.createWithTitleAndMessage(activity,
                        StringIds.delete, StringIds.deleteConfirmation)
                .addButton(StringIds.delete, DrawableRes.delete, new ListDialogView.ItemAction() {
                    @Override
                    public void run() {
                        performDelete(transaction,false,host);
                    }
                }).addCloseButton()
                .show();


        Analytics.logEventWithParams("VINote","action:ask-delete");

    }

    /**
     * Serves both delete (forced false, after askDelete) and the restore item in buildActionMenu
     * (forced true); forced is passed straight to the categories store.
     */
    private static void performDelete(Transaction transaction, boolean forced, final ViewHost host) {

        final BaseActivity activity = host.getActivity();

        // Returns without a request, and without logging, while any progress indicator is showing.
        // This keeps a second tap from starting an overlapping request.
        if (activity.isProgressShowing()) return;

        // The indicator is shown before the call and hidden first thing in the callback, whether
        // the reply succeeds or fails.
        activity.setProgressVisible(true);

        activity.appState().getCategories().delete(transaction, forced, new DefterApi.Callback<Transaction>() {
            @Override
            public void onResult(Transaction response) {
                activity.setProgressVisible(false);
                // When isSuccess is true, the host list is refreshed. Any other response is
                // passed to showError.
                if (response.isSuccess()) {
                    host.refresh();
                } else {
                    activity.showError(response,"VINote");
                }
            }
        });

        // Logged right after delete() returns, so the event does not depend on the result the
        // callback later receives.
        Analytics.logEventWithParams("VINote","action:delete");


    }

    /**
     * Uses the same progress guard and result handling as performDelete, but passes the
     * fromStatus/toStatus pair to the store's update and logs nothing itself. Callers log their
     * own events, even when this returns early.
     */
    private static void updateStatus(Transaction transaction, int fromStatus, int toStatus, final ViewHost host) {

        final BaseActivity activity = host.getActivity();

        if (activity.isProgressShowing()) return;

        activity.setProgressVisible(true);

        activity.appState().getCategories().update(transaction, fromStatus, toStatus, new DefterApi.Callback<Transaction>() {
            @Override
            public void onResult(Transaction response) {
                activity.setProgressVisible(false);
                if (response.isSuccess()) {
                    host.refresh();
                } else {
                    activity.showError(response,"VINote");
                }
            }
        });

    }

    /**
     * Shares only the body as plain text through the system chooser; the null title leaves the
     * chooser's default heading.
     */
    private static void sendShareIntent(final Transaction transaction, final ViewHost host)
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, transaction.body);
        sendIntent.setType("text/plain");
        Intent shareIntent = Intent.createChooser(sendIntent,null);
        host.getActivity().startActivity(shareIntent);

        Analytics.logEventWithParams("VINote","action:share");


    }


    /**
     * Builds the action list in order and shows it in a dialog. For example, type 2 with status 1
     * gives six items: delete, edit, share, make note, defer, complete. Type 3 with status 3, or
     * any type other than 2 and 3, gets only the first three.
     */
    private static void buildActionMenu(final Transaction transaction, final ViewHost host) {

        List<String> modes = new ArrayList<>();

        List<ListDialogView.ListItem> actions = new ArrayList<>();

        final BaseActivity activity = host.getActivity();

        // A transaction with status 0 gets only restore (the delete with the undelete flag), with
        // no confirmation dialog. Every other status gets delete with confirmation, edit and
        // share, followed by the status actions for its type.
        switch (transaction.status) {
            case 0:
                actions.add(new ListDialogView.ListItem(activity.resolveString(StringIds.restore), "", "", DrawableRes.ic_restore, new ListDialogView.ItemAction() {
                    @Override
                    public void run() {
                        performDelete(transaction, true, host);
                    }
                }));
                break;
            default:
                actions.add(new ListDialogView.ListItem(activity.resolveString(StringIds.delete), "", "", DrawableRes.delete, new ListDialogView.ItemAction() {
                    @Override
                    public void run() {
                        askDelete(transaction, host);
                    }
                }));

                actions.add(new ListDialogView.ListItem(activity.resolveString(StringIds.edit), "", "", DrawableRes.edit, new ListDialogView.ItemAction() {
                    @Override
                    public void run() {
                        openEditor(transaction, host);
                    }
                }));

                actions.add(new ListDialogView.ListItem(activity.resolveString(StringIds.share), "", "", DrawableRes.share, new ListDialogView.ItemAction() {
                    @Override
                    public void run() {
                        sendShareIntent(transaction, host);
                    }
                }));

                // Each status item calls updateStatus with toStatus 1 (activate), 2 (complete) or
                // 3 (defer). The fromStatus is transaction.type, except for make note, which
                // passes 0.
                switch (transaction.type) {
                    case 3: {

                        switch (transaction.status) {
                            case 1: {
                                actions.add(new ListDialogView.ListItem(activity.resolveString(StringIds.makeNote), "", "", DrawableRes.makeNote, new ListDialogView.ItemAction() {
                                    @Override
                                    public void run() {
                                        // Make note sends the pair 0 and 1 whatever the
                                        // transaction's type, unlike the other items, which pass
                                        // transaction.type.
                                        updateStatus(transaction, 0, 1, host);
                                        Analytics.logEventWithParams("VINote","action:make-note");
                                    }
                                }));

                                actions.add(new ListDialogView.ListItem(activity.resolveString(StringIds.complete), "", "", DrawableRes.complete, new ListDialogView.ItemAction() {
                                    @Override
                                    public void run() {
                                        updateStatus(transaction, transaction.type, 2, host);
                                        Analytics.logEventWithParams("VINote","action:complete");
                                    }
                                }));
                                break;
                            }
                            case 2: {
                                actions.add(new ListDialogView.ListItem(activity.resolveString(StringIds.activate), "", "", DrawableRes.actionActive, new ListDialogView.ItemAction() {
                                    @Override
                                    public void run() {
                                        updateStatus(transaction, transaction.type, 1, host);
                                        Analytics.logEventWithParams("VINote","action:activate");
                                    }
                                }));

                                break;
                            }
                        }
                        break;
                    }
                    // For type 2, a status 3 item offers make note, complete and activate but no
                    // defer, and a status 2 item offers only activate.
                    case 2: {
                        switch (transaction.status) {
                            case 3: {
                                actions.add(new ListDialogView.ListItem(activity.resolveString(StringIds.makeNote), "", "", DrawableRes.makeNote, new ListDialogView.ItemAction() {
                                    @Override
                                    public void run() {
                                        updateStatus(transaction, 0, 1, host);
                                        Analytics.logEventWithParams("VINote","action:defer");
                                    }
                                }));

                                actions.add(new ListDialogView.ListItem(activity.resolveString(StringIds.complete), "", "", DrawableRes.complete, new ListDialogView.ItemAction() {
                                    @Override
                                    public void run() {
                                        updateStatus(transaction, transaction.type, 2, host);
                                        Analytics.logEventWithParams("VINote","action:complete");
                                    }
                                }));

                                actions.add(new ListDialogView.ListItem(activity.resolveString(StringIds.activate), "", "", DrawableRes.actionActive, new ListDialogView.ItemAction() {
                                    @Override
                                    public void run() {
                                        updateStatus(transaction, transaction.type, 1, host);
                                        Analytics.logEventWithParams("VINote","action:activate");
                                    }
                                }));

                                break;
                            }
                            case 2: {
                                actions.add(new ListDialogView.ListItem(activity.resolveString(StringIds.activate), "", "", DrawableRes.actionActive, new ListDialogView.ItemAction() {
                                    @Override
                                    public void run() {
                                        updateStatus(transaction, transaction.type, 1, host);
                                        Analytics.logEventWithParams("VINote","action:activate");
                                    }
                                }));

                                break;
                            }
                            case 1:
                                actions.add(new ListDialogView.ListItem(activity.resolveString(StringIds.makeNote), "", "", DrawableRes.makeNote, new ListDialogView.ItemAction() {
                                    @Override
                                    public void run() {
                                        updateStatus(transaction, 0, 1, host);
                                        Analytics.logEventWithParams("VINote","action:makenote");
                                    }
                                }));

                                actions.add(new ListDialogView.ListItem(activity.resolveString(StringIds.defer), "", "", DrawableRes.defer, new ListDialogView.ItemAction() {
                                    @Override
                                    public void run() {
                                        updateStatus(transaction, transaction.type, 3, host);
                                        Analytics.logEventWithParams("VINote","action:defer");
                                    }
                                }));

                                actions.add(new ListDialogView.ListItem(activity.resolveString(StringIds.complete), "", "", DrawableRes.complete, new ListDialogView.ItemAction() {
                                    @Override
                                    public void run() {
                                        updateStatus(transaction, transaction.type, 2, host);
                                        Analytics.logEventWithParams("VINote","action:complete");
                                    }
                                }));

                                break;
                        }
                        break;

                    }
                }
        }

        // toUpperCase() without a Locale uses the device's default locale; the empty string is the
        // dialog's second text argument.
        DialogBuilder.create(activity,
                        activity.resolveString(StringIds.actions).toUpperCase(),"")
                        .setItems(actions)
                        .dismiss()
        .show();

    }


}
