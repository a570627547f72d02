package com.jalralio.accountbook;

import I0.DefterApi;
import app.model.Account;
import app.model.AccountSnapshot;
import app.model.ApiResponse;
import app.model.Contact2;
import app.model.Note;
import app.model.Person;
import app.model.Transaction;
import app.res.ColorIds;
import app.res.DrawableRes;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringIds;
import androidx.activity.result.ActivityResult;
import app.ui.views.ViewHost;
import app.util.ActivityHolder;
import app.util.Analytics;
import app.util.AppSession;
import app.util.AppUtils;

import com.jalralio.accountbook.views.DialogBuilder;
import com.jalralio.accountbook.views.ListDialogView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

public class VNoteForm extends LinearLayout {

    private int mode = -1;
    private ViewHost host = null;
    private boolean ready = false;
    /**
     * Set to true just before a server call and cleared in that call's callback. While it is true,
     * save() returns at once, so a second tap cannot send the same entry twice.
     */
    private boolean busy = false;

    /**
     * Defaults set by the owning screen. getNote() copies them into each new working note, and
     * save() writes any non-null one onto the entry again before sending, so a non-null default
     * replaces whatever the pickers chose.
     */
    public Account account = null;
    public Contact2 contact = null;

    /**
     * Working copy that the UI edits. Null means start fresh: getNote() then builds a new one on
     * first access.
     */
    private Transaction note = null;
    /**
     * The unmodified entry while editing an existing, unlocked note; it is passed as the first
     * argument to the categories update call. getNote() sets it to null whenever it creates a
     * fresh note.
     */
    private Transaction originalNote = null;
    private View header = null;
    private TextView noteText = null;
    private Button saveButton = null;
    private Button cancelButton = null;

    private Button noteTypeButton = null;
    private ImageView noteTypeIcon = null;
    private ImageView noteTypeCheck = null;

    private Button todoTypeButton = null;
    private ImageView todoTypeIcon = null;
    private ImageView todoTypeCheck = null;

    private Button orderTypeButton = null;
    private ImageView orderTypeIcon = null;
    private ImageView orderTypeCheck = null;

    private ImageButton noopButton = null;

    private Button targetUserButton = null;
    private ImageView targetUserIcon = null;
    private Button accountButton = null;
    private ImageView accountIcon = null;
    private Button contactButton = null;
    private ImageView contactIcon = null;

    /**
     * updateRowVisibility() keeps exactly one of these two rows visible, based on note.locked.
     */
    private View privateRow = null;
    private View sharedRow = null;


    /**
     * Only inflates the layout into this view; the child views are looked up later, in bind().
     */
    public VNoteForm(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(LayoutIds.v_entry_form, this, true);
    }

    //region ACTIONS

    private void save() {
        if (busy) {
            return;
        }

        // An empty body sends nothing. The check runs before busy is set, so the form stays usable
        // after this early return.
        String body = noteText.getText().toString();
        if (AppUtils.isEmpty(body)) {
            return;
        }

        Transaction entry = getNote();

        if (account != null) {
            entry.account = account;
        }

        if (contact != null) {
            entry.contact = contact;
        }


        // Each value falls back to a "none" marker when its field is absent: -1 for a missing
        // account or contact, and null for a missing target user. A target user cleared through
        // the remove dialog is a placeholder Person with phone "0", so in that case "0" is sent,
        // not null.
        int accountId = entry.account != null ? entry.account.id : -1;
        int contactId = entry.contact != null ? entry.contact.contactId : -1;
        String phone = entry.targetUser != null ? entry.targetUser.getPhone() : null;

        // Captured as final so the callbacks below can report errors through the same activity.
        final BaseActivity activity = host.getActivity();

        busy = true;

        // A positive transactionId means the entry already exists on the server, so it is updated;
        // otherwise the add call further down creates it.
        if (entry.transactionId > 0) {

            // Locked entries go through storage.updateContactNote with only the id, the new body,
            // 0 and the current time. Type, account, contact and target user are not sent on this
            // path.
            if (entry.locked) {
                activity.getStorage().updateContactNote(entry.transactionId, body, 0, new Date(), new DefterApi.Callback() {
                    @Override
                    public void onResult(Object result) {
                        // The callback delivers a plain Object, which is cast to Note here; a
                        // result of any other type would throw ClassCastException.
                        Note res = (Note) result;
                        onResponse(res);
                    }

                    public void onResponse(Note result) {
                        busy = false;
                        // busy is cleared on both outcomes. On failure the error is shown and the
                        // typed text stays in place, so the user can try again.
                        if (result.isSuccess()) {
                            reset();
                            host.refresh();
                            return;
                        }

                        activity.showError(result, "NoteForm");
                    }
                });

                return;
            }

            // Unlocked existing entries are updated by sending the loaded original together with
            // the edited type, status, body and the ids and phone worked out above.
            activity.appState().getCategories().update(originalNote, entry.type, entry.status, body, accountId, phone, contactId, new DefterApi.Callback() {
                @Override
                public void onResult(Object result) {
                    Transaction res = (Transaction) result;
                    onResponse(res);
                }

                public void onResponse(Transaction result) {
                    busy = false;
                    if (result.isSuccess()) {
                        reset();
                        host.refresh();
                        return;
                    }

                    activity.showError(result, "NoteForm");
                }
            });

            // Logged as soon as the request is issued, not when it completes; the source tells
            // whether a default account was set.
            Analytics.logEventWithParams("NoteForm", "action:edit", "source:" + (account != null ? "account" : "main"));
            return;
        }

        // New entries carry the bookId that getNote() assigned. The text is read again from
        // noteText, which gives the same string as body.
        activity.appState().getCategories().addNote(entry.bookId, "" + noteText.getText(), entry.type, entry.status, accountId, phone, contactId, new DefterApi.Callback() {
            @Override
            public void onResult(Object result) {
                Transaction res = (Transaction) result;
                onResponse(res);
            }

            public void onResponse(Transaction result) {
                busy = false;
                if (result.isSuccess()) {
                    reset();
                    host.refresh();
                    return;
                }

                activity.showError(result, "NoteForm");
            }
        });

        Analytics.logEventWithParams("NoteForm", "action:add", "source:" + (account != null ? "account" : "main"));
    }

    /**
     * If a target user is already set, a dialog offers change or remove; otherwise the picker
     * opens directly. A removed user is still a non-null placeholder, so the next tap shows the
     * dialog again.
     */
    private void changeTargetUser() {
        if (getNote().targetUser != null) {
            DialogBuilder.create(host.getActivity(), getNote().targetUser.getFullName(), "")
                    .addButton(StringIds.change, DrawableRes.icon_list_images, new ListDialogView.ItemAction() {
                        @Override
                        public void run() {
                            selectTargetUser();
                        }
                    })
                    .addButton(StringIds.remove, DrawableRes.icon_list_issue, new ListDialogView.ItemAction() {
                        @Override
                        public void run() {
                            // Removal does not set the field to null. It stores a Person whose
                            // phone is "0"; refreshView() shows that as an empty, inactive field,
                            // and save() sends "0" as the phone.
                            getNote().targetUser = new Person();
                            getNote().targetUser.setPhone("0");
                            refreshView();
                        }
                    })
                    .addCloseButton().show();
        } else {
            selectTargetUser();
        }

        Analytics.logEventWithParams("NoteForm", "action:change-targetuser");
    }

    private void selectContact() {
        ACContacts.pickContact(host.getActivity(), host.getActivity().currentSettings(),"note-select-contact", new DefterApi.Callback() {
            @Override
            public void onResult(Object result) {
                Contact2 res = (Contact2) result;
                onPicked(res);
            }

            // A null pick, such as a cancelled picker, leaves the current contact unchanged.
            public void onPicked(Contact2 contact) {
                if (contact != null) {
                    note.contact = contact;
                    refreshView();
                }

            }
        });

        Analytics.logEventWithParams("NoteForm", "action:select-targetuser");
    }

    /**
     * Opens the account search screen with its add button hidden. The chosen account comes back
     * through the ActivityHolder that launchForResult passes to the listener.
     */
    private void selectAccount() {
        Intent intent = new Intent(host.getActivity(), ACSearch.class);
        ACSearch.SearchArguments arguments = new ACSearch.SearchArguments();
        arguments.searchType = AccountSnapshot.EntityType.account;
        arguments.hideAddButton = true;
        arguments.message = "noteform";
        arguments.linkedAccount = account;

        if (isAccountLinked()) {
            arguments.linkedAccount = account;
        }

        host.getActivity().launchForResult(intent, arguments, new BaseActivity.ParamResultListener() {
            @Override
            public void onResult(ActivityResult result, Intent data, ActivityHolder holder) {
                Account res;
                // The note changes only when the result is RESULT_OK and the unwrapped holder
                // carries an Account. Any other result leaves the current account as it was.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    holder = ActivityHolder.unwrap(holder);
                    if (holder == null || holder.getData() == null) {
                        return;
                    }

                    ApiResponse apiResponse = holder.getData();
                    if (apiResponse instanceof Account) {
                        res = (Account) apiResponse;
                        if (res != null) {
                            getNote().account = res;
                            refreshView();
                            return;
                        }
                    }
                }
            }
        });

        Analytics.logEventWithParams("NoteForm", "action:select-account");
    }

    private void selectTargetUser() {

        ACContacts.pickContactForUser(host.getActivity(), host.getActivity().currentSettings(), "note-select-user", new DefterApi.Callback() {
            @Override
            public void onResult(Object result) {
                Contact2 res = (Contact2) result;
                onPicked(res);
            }

            // null means nothing was picked. A contact whose success flag is false is reported as
            // an error; otherwise its summary Person becomes the target user.
            public void onPicked(Contact2 contact) {
                if (contact != null) {
                    if (contact.isSuccess()) {
                        getNote().targetUser = contact.toSummary();
                        refreshView();
                        return;
                    }

                    host.getActivity().showError(contact, "note-select-user");
                }

            }
        });

        Analytics.logEventWithParams("NoteForm", "action:select-targetuser");
    }

    /**
     * Any code other than the three listed below is ignored without changing or logging anything;
     * for example, setNoteType(1) returns with note.type unchanged.
     */
    private void setNoteType(int type) {
        String actionName = "";

        boolean actionOk = true;

        // 0: note, 2: todo, 3: order
        switch (type) {
            case 0:
                actionName = "note";
                break;
            case 2:
                actionName = "todo";
                break;
            case 3:
                actionName = "order";
                break;
            default:
                actionOk = false;
                break;
        }

        if (actionOk) {
            getNote().type = type;
            updateNoteTypeViews();
            Analytics.logEventWithParams("NoteForm", "action:select-" + actionName);
        }
    }

    private void validateText() {
        String body = "" + noteText.getText();
        // result is not used
        AppUtils.isEmpty(body);
    }

    //endregion


    //region EVENTS

    private void onReset() {

    }

    //endregion

    private void updateRowVisibility() {
        // A missing note counts as unlocked. Unlocked shows privateRow and hides sharedRow; locked
        // does the reverse.
        boolean isPublic = note == null || !note.locked;

        privateRow.setVisibility(isPublic ? View.VISIBLE : View.GONE);
        sharedRow.setVisibility(isPublic ? View.GONE : View.VISIBLE);
    }

    /**
     * First resets all three kind buttons to no label, the neutral tint and a hidden check mark,
     * then highlights the one matching note.type. A type outside 0, 2 and 3 leaves all three
     * unselected.
     */
    private void updateNoteTypeViews() {
        BaseActivity activity = host.getActivity();


        int colorInActive = AppUtils.getColor(activity, ColorIds.iconActive);
        int colorActive = AppUtils.getColor(activity, ColorIds.success);

        noteTypeButton.setText("");
        noteTypeIcon.setColorFilter(colorInActive);
        noteTypeCheck.setVisibility(View.GONE);

        todoTypeButton.setText("");
        todoTypeIcon.setColorFilter(colorInActive);
        todoTypeCheck.setVisibility(View.GONE);

        orderTypeButton.setText("");
        orderTypeIcon.setColorFilter(colorInActive);
        orderTypeCheck.setVisibility(View.GONE);


        switch (getNote().type) {
            case 0:
                noteTypeButton.setText(StringIds.note);
                noteTypeIcon.setColorFilter(colorActive);
                noteTypeCheck.setVisibility(View.VISIBLE);
                break;
            case 2:
                todoTypeButton.setText(StringIds.todo);
                todoTypeIcon.setColorFilter(colorActive);
                todoTypeCheck.setVisibility(View.VISIBLE);
                break;
            case 3:
                orderTypeButton.setText(StringIds.order);
                orderTypeIcon.setColorFilter(colorActive);
                orderTypeCheck.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * setNote(null) leaves note as null, and its own call to getNote() then builds a fresh note.
     * That fresh note clears originalNote, refocuses the text field and refreshes every widget.
     */
    private void reset() {
        setNote(null);
        onReset();
    }

    /**
     * Same pattern as changeTargetUser: a dialog to change or remove an existing account, or the
     * search screen opened directly when none is set.
     */
    private void changeAccount() {
        if (getNote().account != null) {
            DialogBuilder.create(host.getActivity(), getNote().account.name, "")
                    .addButton(StringIds.change, DrawableRes.icon_list_images, new ListDialogView.ItemAction() {
                        @Override
                        public void run() {
                            selectAccount();
                        }
                    })
                    .addButton(StringIds.remove, DrawableRes.icon_list_issue, new ListDialogView.ItemAction() {
                        @Override
                        public void run() {
                            getNote().account = null;
                            refreshView();
                        }
                    })
                    .addCloseButton().show();
        } else {
            selectAccount();
        }

        Analytics.logEventWithParams("NoteForm", "action:change-account");
    }

    /**
     * Resets before dismissing, so the next time the form is shown it starts blank.
     */
    private void cancel() {
        reset();
        host.dismiss();
        Analytics.logEventWithParams("NoteForm", "action:cancel");
    }

    /**
     * Like the other change dialogs, but it also offers an entry that opens the linked contact.
     */
    private void changeContact() {
        if (getNote().contact != null) {
            final BaseActivity activity = host.getActivity();

            DialogBuilder.create(activity, getNote().contact.getFullName(), "")
                    .addButton(StringIds.open, DrawableRes.icon_list_open, new ListDialogView.ItemAction() {
                        @Override
                        public void run() {
                            ACContact.openContactFromList(getNote().contact, activity);
                        }
                    })
                    .addButton(StringIds.change, DrawableRes.icon_list_images, new ListDialogView.ItemAction() {
                        @Override
                        public void run() {
                            selectContact();
                        }
                    })
                    .addButton(StringIds.remove, DrawableRes.icon_list_issue, new ListDialogView.ItemAction() {
                        @Override
                        public void run() {
                            getNote().contact = null;
                            refreshView();
                        }
                    })
                    .addCloseButton().show();
        } else {
            selectContact();
        }

        Analytics.logEventWithParams("NoteForm", "action:change-contact");
    }

    /**
     * Rebuilds every widget from getNote(), so it must run after any change to the working note.
     * Because it goes through getNote(), it also creates a fresh note when none exists.
     */
    public void refreshView() {
        // Uses the update label whenever the working note carries a server id.
        saveButton.setText(isEditing() ? StringIds.update : StringIds.save);

        updateNoteTypeViews();

        updateRowVisibility();

        validateText();

        Transaction entry = getNote();
        BaseActivity activity = host.getActivity();

        int colorActive = AppUtils.getColor(activity, ColorIds.iconActive);
        int colorInActive = AppUtils.getColor(activity, ColorIds.iconInActive);

        if (entry.account != null) {
            accountButton.setText(entry.account.name);
            accountIcon.setColorFilter(colorActive);
        } else {
            accountButton.setText("");
            accountIcon.setColorFilter(colorInActive);
        }

        String targetUser = "";

        // A null target user, or the "0" placeholder, shows an empty, inactive field. If the
        // person's id equals the current user's id, that user's phone is shown in place of a name;
        // any other person shows their full name.
        if (entry.targetUser != null) {
            if ("0".equals(entry.targetUser.getPhone())) {
                targetUserIcon.setColorFilter(colorInActive);
            } else {
                if (entry.targetUser.personId == activity.appState().getCurrentUser().userId) {
                    targetUser = activity.appState().getCurrentUser().phone;
                } else {
                    targetUser = entry.targetUser.getFullName();
                }
                targetUserIcon.setColorFilter(colorActive);
            }
        } else {
            targetUserIcon.setColorFilter(colorInActive);
        }

        targetUserButton.setText(targetUser);

        if (entry.contact != null) {
            contactButton.setText(entry.contact.getFullName());
            contactIcon.setColorFilter(colorActive);
        } else {
            contactButton.setText("");
            contactIcon.setColorFilter(colorInActive);
        }
    }

    /**
     * A fresh note starts with type 0 and the current defaults. Its bookId comes from the
     * session's entry count only when the default account is not shared; otherwise bookId keeps
     * Transaction's own default.
     */
    public Transaction getNote() {
        if (note == null) {
            note = new Transaction();
            note.type = 0;
            note.account = account;
            note.contact = contact;

            if (!isAccountLinked()) {
                note.bookId = AppSession.getInstance().getEntryCount();
            }

            // Cleared so that a fresh note is never paired with a previously loaded original.
            originalNote = null;
        }

        return note;
    }

    /**
     * Null input or a non-positive id is ignored. Like setNote(), this keeps the loaded entry as
     * originalNote and edits a copy() of it.
     */
    public void loadFromTransaction(Note obj) {
        if (obj == null || obj.id <= 0) {
            return;
        }

        originalNote = obj.toEntry();
        note = originalNote.copy();
        // getNote() returns the copy just assigned, so the text field shows the loaded body.
        noteText.setText(getNote().body);
        host.getActivity().focusWithKeyboard(noteText);

        refreshView();

        Analytics.logEventWithParams("NoteForm", "action:edit");
    }

    /**
     * When obj is null or has no server id, it becomes the working note directly and originalNote
     * is not touched here. When it has an id, it is kept as the original and only a copy() is
     * edited.
     */
    public void setNote(Transaction obj) {
        if (obj == null || obj.transactionId <= 0) {
            note = obj;
        } else {
            originalNote = obj;
            note = obj.copy();
        }

        // For a null obj, this getNote() call creates the fresh note and clears originalNote.
        noteText.setText(getNote().body);
        host.getActivity().focusWithKeyboard(noteText);

        refreshView();

        // Logged on every call, including the call that reset() makes.
        Analytics.logEventWithParams("NoteForm", "action:edit");
    }

    /**
     * Stores the host and looks up every child view; it must be called once before any other
     * method. The empty listener makes the form clickable, so taps on its background are consumed
     * here.
     */
    public void bind(ViewHost host) {
        this.host = host;

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        header = findViewById(ResourceIds.header);
        noteText = (TextView) findViewById(ResourceIds.noteText);
        saveButton = (Button) findViewById(ResourceIds.saveButton);
        cancelButton = (Button) findViewById(ResourceIds.cancelButton);

        noteTypeButton = (Button) findViewById(ResourceIds.noteTypeButton);
        noteTypeIcon = (ImageView) findViewById(ResourceIds.noteTypeIcon);
        noteTypeCheck = (ImageView) findViewById(ResourceIds.noteTypeCheck);
        todoTypeButton = (Button) findViewById(ResourceIds.todoTypeButton);
        todoTypeIcon = (ImageView) findViewById(ResourceIds.todoTypeIcon);
        todoTypeCheck = (ImageView) findViewById(ResourceIds.todoTypeCheck);
        orderTypeButton = (Button) findViewById(ResourceIds.orderTypeButton);
        orderTypeIcon = (ImageView) findViewById(ResourceIds.orderTypeIcon);
        orderTypeCheck = (ImageView) findViewById(ResourceIds.orderTypeCheck);

        noopButton = (ImageButton) findViewById(ResourceIds.noopButton);
        targetUserButton = (Button) findViewById(ResourceIds.targetUserButton);
        targetUserIcon = (ImageView) findViewById(ResourceIds.targetUserIcon);
        contactButton = (Button) findViewById(ResourceIds.contactButton);
        contactIcon = (ImageView) findViewById(ResourceIds.contactIcon);
        accountButton = (Button) findViewById(ResourceIds.accountButton);
        accountIcon = (ImageView) findViewById(ResourceIds.accountIcon);

        privateRow = (View)findViewById(ResourceIds.privateRow);
        sharedRow = (View)findViewById(ResourceIds.sharedRow);

        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });

        noteTypeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setNoteType(0);
            }
        });

        todoTypeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setNoteType(2);
            }
        });


        orderTypeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setNoteType(3);
            }
        });


        // Has an empty listener, so taps on this button do nothing beyond being consumed.
        noopButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        targetUserButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                changeTargetUser();
            }
        });
        contactButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                changeContact();
            }
        });
        accountButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                changeAccount();
            }
        });


    }

    /**
     * Reads the field directly, not through getNote(), so calling it never creates a note; with no
     * note it returns false.
     */
    public boolean isEditing() {
        return note != null && note.transactionId > 0;
    }

    /**
     * True only when a default account is set and it carries a sharedBy value.
     */
    public boolean isAccountLinked() {
        return account != null && account.sharedBy != null;
    }
}
