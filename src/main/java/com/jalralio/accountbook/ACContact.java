/*
 * Shows one contact's detail screen: a header with name, company, phone, email and photo, above a
 * list that mixes an invite box, linked accounts, transactions, personal notes and public notes.
 * Loading runs as a chain. loadContact fetches the contact, reloadList recounts suggested accounts
 * and rebuilds rows, and loadExtras then fetches transactions into extraNotes and rebuilds again.
 * The rows list is the shared state: buildRows fills it with Option entries, and the adapter's
 * view types and the position lookups read it. Click handlers change selectedPosition, showExtras
 * and linkEditMode, then ask the list to redraw. Edits go through the note form, the profile
 * screen and the account search screen, and contactChanged records whether the caller is told on
 * exit that the contact was updated.
 */
package com.jalralio.accountbook;

import I0.DefterApi;
import image.ImageLoader;
import app.model.Account;
import app.model.AccountSnapshot;
import app.model.ApiResponse;
import app.model.Contact2;
import app.model.ContactDetails;
import app.model.Journal;
import app.model.Note;
import app.model.Transaction;
import app.model.User;
import app.model.Workspace;
import app.res.ColorIds;
import app.res.DrawableRes;
import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;
import androidx.activity.result.ActivityResult;
import app.ui.views.ViewHost;
import app.util.ActivityHolder;
import app.util.Analytics;
import app.util.AppConfig;
import app.util.AppUtils;
import app.util.ContactManager;
import app.util.Option;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalralio.accountbook.views.DialogBuilder;
import com.jalralio.accountbook.views.ListDialogView;
import com.jalralio.accountbook.views.NoteViewHolder;
import com.jalralio.accountbook.views.VInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Activity that also serves as the ViewHost passed to the note form and the transaction row
 * holders; applyFilter, refresh, dismiss and getActivity are the host calls it answers.
 */
public class ACContact extends BaseActivity implements ViewHost{

    private ImageLoader listHelper = null;
    private SwipeRefreshLayout swipeRefresh = null;
    /**
     * The count and views come from rows, not from the adapter's own backing list, which nothing
     * fills. So clear() alone changes nothing on screen; notifyDataSetChanged is what makes the
     * list read rows again.
     */
    private ArrayAdapter adapter = null;
    private ListView listView = null;
    private Button addButton = null;
    private ImageView contactTypeIcon = null;
    private Button profileButton = null;
    private TextView nameText = null;
    private TextView subtitleText = null;
    private TextView companyText = null;
    private ImageView photoImage = null;
    private ImageButton callButton = null;
    private TextView phoneText = null;
    private ImageButton emailButton = null;
    private TextView emailText = null;
    private ImageButton newNoteButton = null;
    private VNoteForm noteForm = null;
    private Contact2 contact = null;
    /**
     * Id that loadContact and loadNotes request; taken from the launched contact or, failing that,
     * from the launch param id.
     */
    private int contactId = 0;
    private int pageIndex = 0;
    /**
     * -1 means no row is selected; otherwise it is a position in rows whose edit and delete
     * controls are shown. It holds a position, not an item, so after rows are rebuilt it points at
     * whatever row now sits there.
     */
    private int selectedPosition = -1;
    /**
     * When false, buildRows leaves out the transaction and personal-note rows; a tap on the
     * section-3 header flips it.
     */
    private boolean showExtras = true;
    /**
     * Shows the unlink button on account rows and the done icon on the actions row; buildRows
     * switches it off whenever no accounts are linked.
     */
    private boolean linkEditMode = false;
    /**
     * Set after a profile edit or a successful unlink; saveAndFinish turns it into an updated
     * status for the caller.
     */
    private boolean contactChanged = false;
    /**
     * Count of matching workspace accounts not yet linked, from countSuggestedAccounts. The
     * actions row uses it to choose between searching for an account and creating one.
     */
    private int suggestedCount = 0;
    /**
     * One Option per list row. enabled marks a header or box row, index marks the section, limit
     * is the item's position in that section's list, and text tags special rows such as INVITE,
     * INFO and NO_RESULTS.
     */
    private List rows = new ArrayList();

    /**
     * Opens this screen for a contact; nothing happens when either the contact or the calling
     * activity is null.
     */
    public static void startContactActivity(Contact2 c, BaseActivity activity, boolean reset, String str) {
        if (c != null && activity != null) {
            Intent i = new Intent(activity, ACContact.class);
            if (reset) {
                // With reset set, the new screen appears without a transition animation.
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }
            ActivityHolder param = new ActivityHolder("accontact");
            param.data = c;
            param.message = str;
            // The result listener is empty, so whatever this screen returns is ignored on this
            // launch path.
            activity.launchForResult(i, param, new ParamResultListener() {
                @Override
                public void onResult(ActivityResult result, Intent data, ActivityHolder param) {}
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.ac_contact);

        setupToolbar();

        applyStatusBarColor(ColorIds.background);

        attachProgressBar((ProgressBar) findViewById(ViewIds.progress), false);

        listHelper = new ImageLoader(this);

        // The launch param must be read before the list is built, because contact and contactId
        // feed refreshViews and loadContact below.
        currentParam = readParam();
        if (currentParam != null) {
            if (currentParam.data != null && (currentParam.data instanceof Contact2)) {
                contact = (Contact2)currentParam.data;
                contactId = contact.contactId;
            }
            // Falls back to the param id when no contact object came with the launch or its id is
            // not positive; if both are missing, contactId stays 0 and is still passed to
            // loadContact.
            if (contactId <= 0 && currentParam.id > 0) { contactId = currentParam.id; }
        }

        swipeRefresh = (SwipeRefreshLayout) findViewById(ViewIds.refresh_view);
        listView = (ListView) findViewById(ViewIds.list);

        // The adapter is attached before any data exists; getCount reads rows, which starts as an
        // empty list, so the list is simply empty until buildRows runs.
        adapter = new ContactAdapter();
        listView.setAdapter(adapter);

        addButton = (Button) findViewById(ViewIds.edit_button);
        phoneText = (TextView) findViewById(ViewIds.msisdn_text);
        callButton = (ImageButton) findViewById(ViewIds.call_button);
        emailText = (TextView) findViewById(ViewIds.email_text);
        emailButton = (ImageButton) findViewById(ViewIds.email_button);
        contactTypeIcon = (ImageView) findViewById(ViewIds.contact_type_icon);
        profileButton = (Button) findViewById(ViewIds.profile_button);
        nameText = (TextView) findViewById(ViewIds.name_text);
        subtitleText = (TextView) findViewById(ViewIds.secondary_name_text);
        companyText = (TextView) findViewById(ViewIds.job_text);
        photoImage = (ImageView) findViewById(ViewIds.photo_image);
        newNoteButton = (ImageButton) findViewById(ViewIds.new_note_button);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh re-runs the full load chain; the spinner is stopped only in
                // loadContact's success branch.
                loadContact();
                logEvent("Contact", "action:refresh");
            }
        });

        newNoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The form is emptied before it is shown, so a new note never starts with text
                // left from an earlier edit.
                clearNoteForm();
                showNoteForm(true);
                logEvent("Contact", "action:new-note");
            }
        });

        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showContactProfile(contact);
                logEvent("Contact", "action:show-profile");
            }
        });

        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contact != null) {
                    // With no email on file, the profile screen opens instead of an email app; the
                    // call button below does the same when the phone number is empty.
                    if (AppUtils.isEmpty(contact.email)) {
                        showContactProfile(contact);
                        logEvent("Contact", "action:profile-email-missing");
                    } else {
                        openEmailApp();
                        logEvent("Contact", "action:open-email");
                    }
                }
            }
        });

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contact != null) {
                    if (AppUtils.isEmpty(contact.getMsisdn())) {
                        showContactProfile(contact);
                        logEvent("Contact", "action:profile-phonenumber-missing");
                    } else {
                        dial( contact.getMsisdn() );
                        logEvent("Contact", "action:call");
                    }
                }
            }
        });

        // Back goes through saveAndFinish, so the caller learns about changes made here instead of
        // the screen just closing.
        this.getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() { saveAndFinish(); }
        });

        noteForm = findViewById(ViewIds.noteform);
        // bind must run before showNoteForm and clearNoteForm, which both use noteForm.
        noteForm.bind(this);

        showNoteForm(false);

        bindListClicks();
        // refreshViews first paints whatever contact came with the launch, or an empty
        // placeholder, and loadContact then replaces it with fresh data.
        refreshViews();
        loadContact();

        logScreenName("Contact");
    }

    private void refreshViews() {
        // Replaces a null contact with an empty Contact2, so the field reads below, and later
        // code, work on an object.
        if (contact == null) { contact = new Contact2(); }
        nameText.setText(contact.getDisplayName());
        if (AppUtils.isEmpty(contact.getSecondaryName())) {
            subtitleText.setVisibility(View.GONE);
        } else {
            subtitleText.setVisibility(View.VISIBLE);
            subtitleText.setText(contact.getSecondaryName());
        }
        // Type 2 selects the company icon; any other value gets the person icon.
        if (contact.type == 2) {
            contactTypeIcon.setImageResource(DrawableRes.ic_company);
        } else {
            contactTypeIcon.setImageResource(DrawableRes.ic_person);
        }
        if (AppUtils.isEmpty(contact.jobTitle)) {
            companyText.setVisibility(View.GONE);
        } else {
            companyText.setVisibility(View.VISIBLE);
            companyText.setText(contact.jobTitle);
        }
        // Visibility is judged on getMsisdn, but the text shown is getNormalizedMsisdn formatted
        // by PhoneNumberUtils for the device locale's country code.
        if (AppUtils.isEmpty(contact.getMsisdn())) {
            phoneText.setVisibility(View.GONE);
        } else {
            phoneText.setVisibility(View.VISIBLE);
            phoneText.setText(PhoneNumberUtils.formatNumber(contact.getNormalizedMsisdn() , Locale.getDefault().getCountry()));
        }
        if (AppUtils.isEmpty(contact.email)) {
            emailText.setVisibility(View.GONE);
        } else {
            emailText.setVisibility(View.VISIBLE);
            emailText.setText(contact.email);
        }
        // A null user hides the photo; see bindPhoto.
        bindPhoto(contact.user);
    }

    /**
     * Opens the profile screen and applies its result. A deleted contact closes this screen as
     * well; an edited contact replaces the header data.
     */
    private void showContactProfile(Contact2 c) {
        if (c == null) { return; }

        Intent i = new Intent(this, ACContactProfile.class);

        ActivityHolder param = new ActivityHolder("accontactprofile");
        param.data = c;

        launchForResult(i, param, new ParamResultListener() {
            @Override
            public void onResult(ActivityResult result, Intent data, ActivityHolder param) {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    // A deletion is passed straight up to this screen's own caller with the same
                    // status, and this screen finishes.
                    if (param != null && param.status == ActivityHolder.ActivityStatus.deleted) {
                        currentParam.status = param.status;
                        finishWithResult(currentParam);
                    } else {
                        ApiResponse response = ActivityHolder.dataOf(param);
                        if (response != null && response instanceof Contact2) {
                            Contact2 newContact = (Contact2)response;
                            contactChanged = true;
                            // The lists this screen loaded are carried over to the returned
                            // contact, so the account and note rows survive the swap without a
                            // reload.
                            newContact.linkedAccounts = contact.linkedAccounts;
                            newContact.notes = contact.notes;
                            newContact.publicNotes = contact.publicNotes;
                            newContact.extraNotes = contact.extraNotes;
                            contact = newContact;
                            refreshViews();
                        }
                    }
                }
            }
        });

        Analytics.logEventWithParams("Contact", "action:show-contact-profile");
    }

    private void openEmailApp() {
        // Opens the device's default email app at its main screen; any exception from
        // startActivity is swallowed, so a device without one stays on this screen.
        try {
            Intent emailIntent = new Intent(android.content.Intent.ACTION_MAIN);
            emailIntent.addCategory(Intent.CATEGORY_APP_EMAIL);
            startActivity(emailIntent);
        } catch (Exception e) {}
    }

    /**
     * Shows the note form and hides the new-note button, or the reverse; the two are never visible
     * together.
     */
    private void showNoteForm(boolean b) {
        if (b) {
            noteForm.setVisibility(View.VISIBLE);
            newNoteButton.setVisibility(View.GONE);
        } else {
            // Hiding also closes the soft keyboard, which could still be open from typing in the
            // form.
            hideCurrentKeyboard();
            if (noteForm != null) { noteForm.setVisibility(View.GONE); }
            newNoteButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Recounts suggestions, rebuilds rows and redraws, then empties and hides the note form, so
     * every reload ends with the form closed.
     */
    private void reloadList() {
        countSuggestedAccounts();
        buildRows();
        adapter.clear();
        adapter.notifyDataSetChanged();
        clearNoteForm();
        showNoteForm(false);
    }

    private void unlinkAccount(Account a) {
        // Returns early while progress is showing, so a second tap during a pending request sends
        // nothing; createQuickAccountAction and deleteNoteRequest do the same.
        if (isProgressShowing()) { return; }
        setProgressVisible(true);

        getStorage().deleteContactLink(contact.contactId, a.id, new DefterApi.Callback() {
            public void onResult(Object result) { handleResult((ApiResponse)result); }

            public void handleResult(ApiResponse result) {
                setProgressVisible(false);
                // In the isSuccess() branch, the whole contact is reloaded rather than the
                // account being removed locally. contactChanged makes the caller refresh on exit.
                if (result.isSuccess()) {
                    loadContact();
                    contactChanged = true;
                } else {
                    showError(result, "ACContact");
                }
            }
        });

        logEvent("Contact", "action:account-unlink");
    }

    /**
     * Counts accounts from the matching workspace entries that are not yet linked. Example:
     * workspace accounts with ids 5, 7 and 9 and linked accounts containing 7 give suggestedCount
     * 2. With nothing linked, every workspace account counts; with no matching workspace, the
     * count is 0.
     */
    private void countSuggestedAccounts() {
        Workspace ws = ContactManager.findMatchingEntries(contact);
        suggestedCount = 0;
        if (ws != null && AppUtils.sizeOf(ws.accounts) > 0) {
            if (AppUtils.sizeOf(contact.linkedAccounts) > 0) {
                boolean found = false;
                int count = 0;
                // Nested scan by id, so its cost grows with workspace accounts times linked
                // accounts.
                for (Account ac : (List<Account>) ws.accounts) {
                    found = false;
                    for (Account c : (List<Account>) contact.linkedAccounts) {
                        if (c.id == ac.id) { found = true; break; }
                    }
                    if (!found) { count++; }
                }
                suggestedCount = count;
            } else {
                suggestedCount = AppUtils.sizeOf(ws.accounts);
            }
        }
        // The count is logged on every call, including when it is 0.
        logEvent("Contact", "suggested-account-count:" + suggestedCount);
    }

    private void showContactMenu() {
        // The dialog message previews the share text in quotes on its own lines.
        DialogBuilder dlg = DialogBuilder.create(this, resolveString(StringIds.selectMessage).toUpperCase(), "\n\"" + buildShareText() + "\"\n");
        // An SMS item is added only when there is a normalized number, and an email item only when
        // an email exists; the share button is always added.
        if (!AppUtils.isEmpty(contact.getNormalizedMsisdn())) {
            dlg.addItem(new ListDialogView.ListItem(PhoneNumberUtils.formatNumber(contact.getNormalizedMsisdn(), Locale.getDefault().getCountry()), contact.getDisplayName(),
                    "", DrawableRes.ic_sms, new ListDialogView.ItemAction() {
                @Override
                public void run() {
                    sendSmsIntent();
                }
            }));
        }
        if (!AppUtils.isEmpty(contact.email)) {
            dlg.addItem(new ListDialogView.ListItem(contact.email, contact.getDisplayName(), "", DrawableRes.ic_email, new ListDialogView.ItemAction() {
                @Override
                public void run() {
                    sendEmailIntent();
                }
            }));
        }
        dlg.addButton(StringIds.shareMessage, DrawableRes.ic_share, new ListDialogView.ItemAction() {
            @Override
            public void run() {
                shareIntent();
            }
        });
        dlg.show();
    }

    /**
     * Setting a null note empties the form.
     */
    private void clearNoteForm() { noteForm.setNote(null); }

    private void showNoteDeleteDialog(Note n) {
        // The delete request is sent only when the confirm button is pressed; the close button
        // just dismisses the dialog.
        DialogBuilder.create(this, resolveString(StringIds.sureQuestion), resolveString(StringIds.aboutToDeleteList))
                .addButton(StringIds.sureQuestion, DrawableRes.ic_delete, new ListDialogView.ItemAction() {
                    @Override
                    public void run() {
                        deleteNoteRequest(n);
                    }
                })
                .addCloseButton()
                .show();
    }

    /**
     * Creates an account named after the contact in the current book and currency, tied to this
     * contact's id, and opens it on success.
     */
    private void createQuickAccountAction() {
        if (contact == null || isProgressShowing()) { return; }
        setProgressVisible(true);
        // The literal 2 and the contact id are passed through to the storage call as they stand.
        getStorage().addAccount(appState().getBookId(), contact.getFullName(), null, currentSettings().getCurrency().currencyId,
                2, contact.contactId, new DefterApi.Callback() {
            public void onResult(Object result) { handleResult((Account)result); }

            public void handleResult(Account result) {
                setProgressVisible(false);
                if (result.isSuccess()) {
                    // Period flags are reset before the new account opens.
                    appState().getPeriod().resetFlags();
                    ACAccount.launchAccount(result, ACContact.this);
                } else if (AppUtils.isTypeInFirstSet(result)) {
                    // Errors matched by AppUtils.isTypeInFirstSet lead to the pro-feature screen,
                    // with the error code passed in as a localized suffix; any other failure shows
                    // a plain error.
                    AppUtils.openProFeature(ACContact.this, "more_account",
                            "more-account-requires-pro",
                            AppUtils.getLocalizedSuffix(ACContact.this, "" + result.errorCode, true));
                } else {
                    showError(result, "Contact");
                }
            }
        });

        logEvent("Contact", "action:create-quick-account");
    }

    private void deleteNoteRequest(final Note n) {
        if (n == null || isProgressShowing()) { return; }
        setProgressVisible(true);
        // Once the delete succeeds, the notes are fetched again rather than the note being removed
        // locally.
        getStorage().deleteContactNote(n.id, new DefterApi.Callback() {
            public void onResult(Object result) { handleResult((ApiResponse) result); }

            public void handleResult(ApiResponse result) {
                setProgressVisible(false);
                if (result == null || !result.isSuccess()) {
                    showError(result, "Contact");
                } else {
                    // The selection is cleared, because the rows shift once the deleted note is
                    // gone.
                    selectedPosition = -1;
                    // The reload is posted to the UI thread, since loadNotes and the list updates
                    // touch views.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadNotes();
                        }
                    });
                }
            }
        });
    }

    private void dial(String number){
        // An empty number does nothing. ACTION_DIAL opens the dialer with the number filled in; it
        // does not place the call.
        if ( AppUtils.isEmpty(number) ) { return; }
        Uri call = Uri.parse("tel:" + number);
        startActivity(new Intent(Intent.ACTION_DIAL, call));
    }

    /**
     * Fills the form from an existing note and shows it; this is the path used by a note row's
     * edit button.
     */
    public void showNoteEditor(Note tx) {
        if (noteForm != null) {
            noteForm.loadFromTransaction(tx);
            showNoteForm(true);
        }
    }

    /**
     * Maps a list position to a personal or public note, or null for headers, other sections or
     * out-of-range positions. Example: a disabled row with index 2 and limit 1 returns
     * contact.notes.get(1).
     */
    private Note noteAtPosition(int pos){
        if ( pos < AppUtils.sizeOf(rows) ) {
            Option option = (Option)rows.get(pos);
            // Header and box rows never map to a note.
            if (option.enabled) { return null; }
            if (option.index == 2) {
                // limit is checked against the list size, so a row left over from before a shorter
                // reload returns null instead of throwing.
                if (option.limit < AppUtils.sizeOf(contact.notes)) { return (Note) contact.notes.get(option.limit); }
            } else if (option.index == 1) {
                if (option.limit < AppUtils.sizeOf(contact.publicNotes)) { return (Note) contact.publicNotes.get(option.limit); }
            }
        }
        return null;
    }

    private String buildShareText() {
        // The share text is the talking message formatted with the demo-link string, a blank line,
        // then AppConfig.getUrl.
        String ref = resolveString(StringIds.demoLinkMessage);
        String text = (resolveFormattedString(StringIds.talkingMessage, ref));
        text += "\n\n" + AppConfig.getUrl;
        return text;
    }

    private Account accountAtPosition(int pos) {
        // Uses rows.get directly, so pos must lie inside rows; the limit is still checked against
        // linkedAccounts before reading.
        Option option = (Option)rows.get(pos);
        if (option != null && option.index == 0 && contact != null && AppUtils.sizeOf(contact.linkedAccounts) > option.limit) {
            return (Account)contact.linkedAccounts.get(option.limit);
        }
        return null;
    }

    private Transaction profileRowAtPosition(int pos){
        Option option = (Option)AppUtils.getItemAt(rows, pos);
        // Only disabled rows of section 3 map to transactions; limit indexes extraNotes.
        if (option != null && !option.enabled && option.index == 3) {
            return (Transaction) AppUtils.getItemAt(contact.extraNotes, option.limit);
        }
        return null;
    }

    private void loadContact() {
        setProgressVisible(true);
        // The load mode passed is always "normal"; the result goes through handleResult with a
        // cast to Contact2.
        ContactManager.loadContact(contactId, "normal", new DefterApi.Callback() {
            public void onResult(Object result) { handleResult((Contact2)result); }

            public void handleResult(Contact2 result) {
                setProgressVisible(false);
                // Only the isSuccess() branch touches the screen. Otherwise only the error is
                // shown, and the refresh spinner keeps spinning.
                if (result.isSuccess()) {
                    contact = result;
                    // The note form gets the fresh contact object, so notes saved from it refer to
                    // the current data.
                    noteForm.contact = contact;
                    swipeRefresh.setRefreshing(false);
                    refreshViews();
                    // reloadList runs first with the new contact's lists, and loadExtras then
                    // fetches transactions and rebuilds the rows a second time.
                    reloadList();
                    loadExtras();
                    // Logs linked-account and note counts; the note count adds personal notes and
                    // extraNotes at this point, before loadExtras returns.
                    logEvent("Contact", "linked-account-count:" + AppUtils.sizeOf(contact.linkedAccounts));
                    logEvent("Contact", "note-count:" + (AppUtils.sizeOf(contact.notes) + AppUtils.sizeOf(contact.extraNotes)));
                } else {
                    showError(result, "BookContact");
                }
            }
        });
    }

    private void loadNotes() {
        setProgressVisible(true);
        // Requests notes for contactId at pageIndex; only contact.notes is replaced, and the other
        // lists stay as they were.
        getStorage().getContactNotes(contactId, pageIndex, new DefterApi.Callback() {
            public void onResult(Object result) { handleResult((ContactDetails) result); }

            public void handleResult(final ContactDetails result) {
                setProgressVisible(false);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null && result.isSuccess()) {
                            contact.notes = result.notes;
                            reloadList();
                            // Each notes reload also refetches transactions, so a delete or form
                            // refresh triggers two list rebuilds.
                            loadExtras();
                        } else {
                            showError(result, "Contact");
                        }
                    }
                });
            }
        });
    }

    private void loadExtras(){
        setProgressVisible(true);

        // The numeric arguments are passed to the storage call as they stand; the result's notes
        // become contact.extraNotes.
        getStorage().getNotes(currentSettings().id, -2, 1, -1,
                contact.contactId, 0, false, new DefterApi.Callback() {
            public void onResult(Object result) { handleResult((Journal) result); }

            public void handleResult(final Journal result) {
                setProgressVisible(false);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null && result.isSuccess()) {
                            // Replaces extraNotes and rebuilds, but does not call loadExtras
                            // again, which ends the load chain.
                            contact.extraNotes = result.notes;
                            reloadList();
                        } else {
                            showError(result, "Contact");
                        }
                    }
                });
            }
        });
    }

    private void saveAndFinish() {
        // currentParam is returned unchanged unless contactChanged is set, in which case its
        // status becomes updated first.
        if (contactChanged) { currentParam.status = ActivityHolder.ActivityStatus.updated; }
        finishWithResult(currentParam);
    }

    @Override
    public void applyFilter(Transaction t) {
        if (noteForm != null) {
            noteForm.setNote(t);
            showNoteForm(true);
        }
    }

    @Override
    public BaseActivity getActivity(){ return this; }

    /**
     * ViewHost hook: refetches notes, which also rebuilds the rows and refetches transactions.
     */
    @Override
    public void refresh(){ loadNotes(); }

    @Override
    public void dismiss() {
        clearNoteForm();
        showNoteForm(false);
    }

    private void sendEmailIntent() {
        // Sends nothing without a contact or an email; otherwise it prefills the recipient, a
        // subject from the demo-link string, and the share text.
        if (contact == null || AppUtils.isEmpty(contact.email)) { return; }
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("plain/text");
        i.putExtra(Intent.EXTRA_EMAIL, new String[] { contact.email });
        i.putExtra(Intent.EXTRA_SUBJECT, resolveString(StringIds.demoLinkMessage));
        i.putExtra(Intent.EXTRA_TEXT, buildShareText());
        startActivity(i);
    }

    private void sendSmsIntent() {
        if (contact != null) {
            // The normalized number is used both in the smsto URI and as the address extra;
            // buildShareText fills the body extra.
            String number = contact.getNormalizedMsisdn();
            Intent smsIntent = new Intent(Intent.ACTION_VIEW);
            smsIntent.putExtra("address", number);
            smsIntent.putExtra("sms_body", buildShareText());
            smsIntent.setData(Uri.parse("smsto:" + number));
            startActivity(smsIntent);
        }
    }

    /**
     * Click handling by row kind. Section-3 rows and notes toggle the selection: tapping the
     * selected row again deselects it. On any other row the selection is cleared. On a header, the
     * rows are rebuilt, and a header with index 3 also toggles showExtras.
     */
    private void bindListClicks() {
        ListView list = (ListView)findViewById(ViewIds.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are checked in order: transaction first, then note, then anything else.
                // Example: tapping a note at position 5 selects it; tapping it again sets
                // selectedPosition back to -1.
                Transaction tx = profileRowAtPosition(position);
                if (tx == null) {
                    Note n = noteAtPosition(position);
                    if (n == null) {
                        selectedPosition = -1;
                        // Reached for headers, account rows and boxes; only enabled rows cause a
                        // rebuild.
                        Option o = (Option)AppUtils.getItemAt(rows, position);
                        if (o != null && o.enabled) {
                            if (o.index == 3) {
                                showExtras = !showExtras;
                            }
                            buildRows();
                        }
                    } else {
                        if (selectedPosition == position) {
                            selectedPosition = -1;
                        } else {
                            selectedPosition  = position;
                        }
                    }
                } else {
                    if (selectedPosition == position) {
                        selectedPosition = -1;
                    } else {
                        selectedPosition  = position;
                    }
                }
                // Every tap redraws, so a changed selection or a rebuilt row set shows at once.
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void shareIntent(){
        // Plain-text share of the same message through the system chooser, with no chooser title.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, buildShareText());
        sendIntent.setType("text/plain");
        Intent shareIntent = Intent.createChooser(sendIntent, null);
        startActivity(shareIntent);
    }

    private void bindPhoto(User u){
        // Without a user, the subscription state passed to setTypeIcon stays 0 and the photo view
        // is hidden.
        boolean exists = u != null;
        int pro = 0;
        if (exists) { pro = u.subscriptionState; }
        AppUtils.setTypeIcon(this, photoImage, pro, exists);
        photoImage.setVisibility(exists ? View.VISIBLE : View.GONE);
    }

    /**
     * Renders rows as eight view types; the type of each row decides its layout and which lookup
     * reads its item.
     */
    private class ContactAdapter extends ArrayAdapter{
        public ContactAdapter() {
            super(ACContact.this, LayoutIds.list_item_tx, new ArrayList());
        }

        // Count of different item view types.
        // WARNING do not miss a view type!
        public int getViewTypeCount() { return 8;  }

        @Override
        public boolean isEnabled(int position) { return true; }

        @Override
        public int getCount() {
            // The row count is the size of rows, not of the adapter's own list.
            return AppUtils.sizeOf(rows);
        }

        /**
         * Enabled rows map to 7 for INVITE, 4 for a section-0 header, 2 for INFO and 1 for other
         * headers. Disabled rows map to 6 or 3 in section 0, 5 in section 3, and 0 otherwise.
         * Example: INVITE, header 0, two accounts, header 3, INFO give types 7, 4, 3, 3, 1, 2.
         */
        public int getItemViewType(int pos) {
            Option option = null;
            if (pos < AppUtils.sizeOf(rows)) {
                option = (Option)rows.get(pos);
            }
            if (option != null)  {
                if (option.enabled) {
                    if ("INVITE".equals(option.text)) {
                        return 7; // Invite box
                    }
                    if (option.index != 0) {
                        if ("INFO".equals(option.text)) {
                            return 2; // Info box
                        }
                        return 1; // title
                    }
                    return 4;
                } else if (option.index == 0) {
                    if ("NO_RESULTS".equals(option.text)) {
                        return 6;
                    }
                    return 3; // Contact account
                } else if (option.index == 3)  {
                    return 5; // Financial transaction
                }
            }
            return 0; // Note
        }

        // Returns a View of the type returned from getItemViewType()
        public View getView(int pos, View view, ViewGroup parent) {
            Option option = null;
            // ListView only hands back a recycled view of the same type, so each case can reuse
            // view without checking its layout.
            int type = getItemViewType(pos);
            NoteViewHolder holder = null;
            switch (type) {
                case 0: {
                    if (view == null) {
                        LayoutInflater inflater = getLayoutInflater();
                        view = inflater.inflate(LayoutIds.list_item_tx, parent, false);
                    }
                    final Note note = noteAtPosition(pos);
                    if ( note != null ) {
                        TextView messageText = (TextView) view.findViewById(ViewIds.note_text);
                        final TextView typeText = (TextView) view.findViewById(ViewIds.type_text);
                        final ImageView statusImage = (ImageView) view.findViewById(ViewIds.status_image);
                        final View buttonLayout = view.findViewById(ViewIds.button_layout);
                        final View root = view.findViewById(ViewIds.item_layout);
                        TextView dateText = (TextView) view.findViewById(ViewIds.date_text);
                        // Only the selected note row shows its buttons and the highlight; every
                        // other note row resets both, because recycled views may carry the old
                        // state.
                        if (selectedPosition == pos) {
                            buttonLayout.setVisibility(View.VISIBLE);
                            root.setBackgroundColor(colorOf(ColorIds.selectedBackground));
                            Button edit = (Button) view.findViewById(ViewIds.edit_button);
                            ImageButton deleteButton = (ImageButton) view.findViewById(ViewIds.delete_button);
                            // Listeners are attached only while the row is selected; they capture
                            // this row's note.
                            edit.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showNoteEditor(note);
                                    logEvent("Contact", "action:show-note-edit");
                                }
                            });
                            deleteButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showNoteDeleteDialog(note);
                                    logEvent("Contact", "action:delete-note");
                                }
                            });
                        } else {
                            buttonLayout.setVisibility(View.GONE);
                            root.setBackgroundColor(colorOf(ColorIds.background));
                        }
                        messageText.setText(note.body);
                        typeText.setText(note.getTypeLabel());
                        dateText.setText(AppUtils.formatDateTime(note.creationDate));
                    }
                    return view;
                }
                case 1: {
                    // Category labels
                    if (view == null) {
                        view = getLayoutInflater().inflate(LayoutIds.list_item_category, parent, false);
                    }
                    // Titles come from the row's section index; index 2 and 3 both show the
                    // finance label in upper case.
                    option = (pos < AppUtils.sizeOf(rows)) ? (Option)rows.get(pos) : null;
                    view.setBackgroundColor(colorOf(ColorIds.sectionBackground));
                    TextView label = (TextView) view.findViewById(ViewIds.label);
                    switch (option.index) {
                        case 0: {
                            label.setText(StringIds.label_linked_accounts);
                            break;
                        }
                        case 1: {
                            label.setText("Public notes by " + contact.getFullName());
                            break;
                        }
                        case 2: { label.setText(resolveString(StringIds.label_finance).toUpperCase()); break; }
                        case 3: { label.setText(resolveString(StringIds.label_finance).toUpperCase()); break; }
                        default: {}
                    }
                    return view;
                }
                case 2: {
                    // Info message (for empty list)
                    if (view == null) {
                        LayoutInflater inflater = getLayoutInflater();
                        view = inflater.inflate(LayoutIds.list_item_info, parent, false);
                    }
                    VInfo vInfo = (VInfo) view.findViewById(ViewIds.info_view);
                    vInfo.setBackgroundColor(colorOf(ColorIds.sectionBackground));
                    vInfo.titleView.setVisibility(View.VISIBLE);
                    vInfo.negativeButton.setVisibility(View.GONE);
                    vInfo.positiveButton.setVisibility(View.GONE);
                    vInfo.titleView.setVisibility(View.GONE);
                    vInfo.titleView.setText("");
                    // The info box always shows the same help text and hides both buttons.
                    vInfo.messageView.setText(StringIds.contact_help_extras);
                    vInfo.iconView.setImageResource(DrawableRes.ic_info);
                    vInfo.iconView.setColorFilter(colorOf(ColorIds.infoIconTint));
                    break;
                }
                case 3: {
                    // Contact account item
                    if (view == null) {
                        LayoutInflater inflater = getLayoutInflater();
                        view = inflater.inflate(LayoutIds.list_item_contact_account, parent, false);
                    }
                    TextView nameText = (TextView) view.findViewById(ViewIds.account_name_text);
                    final TextView balanceText = (TextView) view.findViewById(ViewIds.balance_text);
                    ImageView image = (ImageView) view.findViewById(ViewIds.image_view);
                    Button linkButton = (Button) view.findViewById(ViewIds.link_button);
                    final ImageButton unlinkButton = (ImageButton) view.findViewById(ViewIds.unlink_button);
                    // Unlink buttons show only in link-edit mode; the row body opens the account.
                    unlinkButton.setVisibility(linkEditMode ? View.VISIBLE : View.GONE);
                    option = (pos < AppUtils.sizeOf(rows)) ? (Option)rows.get(pos) : null;
                    if (option != null && option.index == 0) {
                        final Account a = accountAtPosition(pos);
                        if (a != null) {
                            linkButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) { ACAccount.launchAccount(a, ACContact.this); }
                            });
                            unlinkButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) { unlinkAccount(a);
                                }
                            });
                            nameText.setText(!AppUtils.isEmpty(a.name) ? a.name : resolveString(StringIds.hint_account));
                            image.setImageResource(Account.typeIcon(a.typeId));
                            // The balance is blank when either the unit or the balance is missing.
                            if (a.unit == null || a.balance == null) { balanceText.setText(""); }
                            else {
                                String unitName = "";
                                // The unit name goes after the amount unless the unit is marked as
                                // currency-first.
                                if (!AppUtils.isCurrencyFirst(a.unit)) { unitName = " " + a.unitName(); }
                                balanceText.setText(AppUtils.formatWithCurrency(a.balance.total, a.unit) + unitName);
                            }
                        }
                    }
                    break;
                }
                case 4: {
                    if (view == null) {
                        LayoutInflater inflater = getLayoutInflater();
                        view = inflater.inflate(LayoutIds.list_item_account_actions, parent, false);
                    }

                    ImageButton searchButton = (ImageButton) view.findViewById(ViewIds.search_button);
                    Button newButton = (Button) view.findViewById(ViewIds.new_button);
                    ImageButton editButton = (ImageButton) view.findViewById(ViewIds.edit_button);

                    // With linked accounts, the edit button replaces the new button. With none,
                    // the new button shows only when suggestedCount is 0.
                    if (contact != null && AppUtils.sizeOf(contact.linkedAccounts) > 0) {
                        editButton.setVisibility(View.VISIBLE);
                        newButton.setVisibility(View.GONE);
                    } else {
                        editButton.setVisibility(View.GONE);
                        if (suggestedCount > 0) {
                            newButton.setVisibility(View.GONE);
                        } else {
                            newButton.setVisibility(View.VISIBLE);
                        }
                    }

                    if (linkEditMode) {
                        editButton.setImageResource(DrawableRes.ic_done);
                    } else {
                        editButton.setImageResource(DrawableRes.ic_edit);
                    }

                    searchButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openAccountSearch();
                        }
                    });

                    newButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            logEvent("Contact", "action:select-quick-account");
                            // The handler still checks suggestedCount: with suggestions it opens
                            // the search, otherwise it creates a quick account.
                            if (suggestedCount > 0) {
                                openAccountSearch();
                            } else {
                                createQuickAccountAction();
                            }
                        }
                    });

                    editButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Toggles link-edit mode and redraws; rows are not rebuilt, so only
                            // the icons and unlink buttons change.
                            linkEditMode = !linkEditMode;
                            adapter.clear();
                            adapter.notifyDataSetChanged();
                            if (linkEditMode) { logEvent("Contact", "action:link-edit-mode"); }
                        }
                    });
                    break;
                }
                case 5: {
                    if (view == null) {
                        view = getLayoutInflater().inflate(LayoutIds.list_item_contact_tx, parent, false);
                        // The holder is stored in the view's tag so a recycled view skips the
                        // lookups on later binds.
                        holder = new NoteViewHolder(view);
                        view.setTag(holder);
                    } else {
                        holder = NoteViewHolder.getHolder(view);
                    }
                    Transaction tx = profileRowAtPosition(pos);
                    if (tx != null) {
                        holder.bind(tx, NoteViewHolder.BindMode.contact, ACContact.this);
                        // Action buttons are bound with the selected flag for this position.
                        holder.bindActionButtons(tx, ACContact.this, selectedPosition == pos, true);
                    }
                    break;
                }
                case 6: {
                    if (view == null) {
                        view = getLayoutInflater().inflate(LayoutIds.list_item_error, parent, false);
                    }
                    View progressBar = view.findViewById(ViewIds.error_progress);
                    // The error layout's spinner is hidden; this row shows only the no-accounts
                    // icon and message.
                    progressBar.setVisibility(View.GONE);
                    ImageView iconView = (ImageView) view.findViewById(ViewIds.icon_view);
                    iconView.setImageResource(DrawableRes.ic_no_accounts);
                    TextView messageText = (TextView) view.findViewById(ViewIds.error_text);
                    messageText.setText(StringIds.no_accounts_for_contact);
                    break;
                }
                case 7: // Invite box
                    if (view == null) {
                        LayoutInflater inflater = getLayoutInflater();
                        view = inflater.inflate(LayoutIds.list_item_contact_invite, parent, false);
                    }
                    // Invite rows are rebuilt each time they are drawn; bindInviteView skips its
                    // text and listener when there is no contact.
                    bindInviteView(view);
            }
            return view;
        }
    }

    /**
     * Fills the invite text with the contact's name and the demo-link string; the button opens the
     * contact menu with SMS, email and share choices.
     */
    private void bindInviteView(View view) {
        TextView tv = (TextView) view.findViewById(ViewIds.invite_label);
        Button btn = (Button) view.findViewById(ViewIds.invite_button);
        if (contact != null) {
            tv.setText(resolveFormattedString(StringIds.invitePersonMessage, contact.getDisplayName(),
                    resolveString(StringIds.demoLinkMessage)));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { showContactMenu(); }
            });
        }
    }

    private void linkAccount(final Account a) {
        // A null account does nothing. Success adds the account locally and redraws, without
        // reloading the contact.
        if (a == null) { return; }
        setProgressVisible(true);
        getStorage().addContactLink(contact.contactId, a.id, new DefterApi.Callback() {
            public void onResult(Object result) { handleResult((ApiResponse) result); }

            public void handleResult(ApiResponse result) {
                setProgressVisible(false);
                if (result.isSuccess()) {
                    Account b = contact.findLinkedAccount(a.id);
                    // Adds the account only when findLinkedAccount does not already return one
                    // with the same id, so a repeated link leaves no duplicate row.
                    if (b == null) {
                        contact.linkedAccounts.add(a);
                    }
                    reloadList();
                } else {
                    // A failure is logged and shown, and the local list is left as it was.
                    logEvent("Contact", "log:linked-account-update-failed");
                    showError(result, "Contact");
                }
            }
        });

        logEvent("Contact", "action:link-account");
    }

    /**
     * Starts from a fresh list each time. Example: an unsubscribed contact with two linked
     * accounts and no notes or transactions gets INVITE, header 0, account 0, account 1, header 3
     * and INFO.
     */
    private void buildRows() {
        rows = new ArrayList();
        // The invite box is added only for a contact that is not subscribed.
        if (contact != null && !(contact.isSubscribed())) { rows.add(new Option(true, -1, 0, "INVITE")); }
        // Linked accounts
        rows.add(new Option(true, 0, 0, ""));
        // Linked-account rows store the index of each account in linkedAccounts.
        if (AppUtils.sizeOf(contact.linkedAccounts) > 0) {
            for (int i = 0; i < AppUtils.sizeOf(contact.linkedAccounts); i++) {
                rows.add(new Option(false, 0, i, null));
            }
        } else {
            rows.add(new Option(false, 0, 0, "NO_RESULTS"));
            // With nothing linked, a NO_RESULTS row takes the accounts' place and link-edit mode
            // is switched off.
            linkEditMode = false;
        }
        // The section-3 header is always added, even when its section is empty, so the showExtras
        // toggle stays reachable.
        rows.add(new Option(true, 3, 0, null));
        // INFO appears only when transactions, personal notes and public notes are all empty.
        if ((AppUtils.sizeOf(contact.extraNotes) + AppUtils.sizeOf(contact.publicNotes) + AppUtils.sizeOf(contact.notes)) == 0) {
            rows.add(new Option(true, 3, 0, "INFO")); // Show info message
        }
        // Transactions and personal notes
        if (AppUtils.sizeOf(contact.extraNotes) > 0 && showExtras) {
            // Transactions come before personal notes, and both are left out while showExtras is
            // false.
            for (int i = 0; i < AppUtils.sizeOf(contact.extraNotes); i++) {
                rows.add(new Option(false, 3, i, null));
            }
        }
        if (AppUtils.sizeOf(contact.notes) > 0 && showExtras) {
            for (int i = 0; i < AppUtils.sizeOf(contact.notes); i++) {
                rows.add(new Option(false, 2, i, null));
            }
        }
        // Public notes
        if (AppUtils.sizeOf(contact.publicNotes) > 0) {
            // Public notes get their own header, added only when there is at least one, and are
            // not affected by showExtras.
            rows.add(new Option(true, 1, 0, null));
            for (int i = 0; i < AppUtils.sizeOf(contact.publicNotes); i++) {
                rows.add(new Option(false, 1, i, null));
            }
        }
    }

    private void openAccountSearch() {
        // Opens the account search in link-contact mode with this contact attached; a picked
        // account is linked on return.
        Intent i = new Intent(this, ACSearch.class);
        ACSearch.SearchArguments arg = new ACSearch.SearchArguments();
        arg.searchType = AccountSnapshot.EntityType.account;
        arg.purpose = ACSearch.SearchPurpose.linkContact;
        arg.message = "contact-link";
        arg.linkedContact = contact;

        launchForResult(i, arg, new ParamResultListener() {
            @Override
            public void onResult(ActivityResult result, Intent data, ActivityHolder param) {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    // Only an OK result whose data is an Account leads to linkAccount; anything
                    // else is ignored.
                    param = ActivityHolder.asSearchArguments(param);
                    if (param != null && param.getData() != null ) {
                        ApiResponse resp = param.getData();
                        if (resp instanceof Account) {
                            Account account = (Account)resp;
                            if (account != null) {
                                linkAccount(account);
                            }
                        }
                    }
                }
            }
        });

        logEvent("Contact", "action:account-select");
    }

    /**
     * Shortcut for opening a contact from a list: normal animation and an empty message.
     */
    public static void openContactFromList(Contact2 c, BaseActivity activity) {
        startContactActivity(c, activity, false, "");
    }
}
