/*
 * Shows the profile of one account book and lets its owner create or edit it. A positive "book_id"
 * extra makes onCreate wire the advanced controls and call loadBook, whose result becomes
 * originalBook; without one the form starts from defaults. initForm copies originalBook, or the
 * current user's defaults, into draftBook. Pickers and switches change draftBook, refreshView
 * redraws from it, and save sends the name, the note and buildChanges' differences to update or
 * add. Share rows for saved books change roles and toggle sharing through helper callback classes,
 * which reach this activity through the static accessors; the busy flag turns away a second
 * request while one is pending.
 */
package com.jalralio.accountbook;

import I0.DefterApi;
import app.model.AccountSnapshot;
import app.model.ApiResponse;
import app.model.CurrencyInfo;
import app.model.SharedContact;
import app.model.StringPair;
import app.model.Subscription;
import app.model.UserAccess;
import app.model.Workspace;
import app.res.ColorIds;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.ResourceIds2;
import app.util.AccountSession;
import app.util.ActivityHolder;
import app.util.Analytics;
import app.util.AppSession;
import app.util.AppUtils;
import app.util.TransactionFilter;

import androidx.activity.result.ActivityResult;

import com.jalralio.accountbook.views.DialogBuilder;
import com.jalralio.accountbook.views.ListDialogView;
import com.jalralio.accountbook.views.VInfo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ACBookProfile extends BaseActivity {
    /**
     * From the "book_id" intent extra; 0 or less means a new book. That also decides keyboard
     * focus in refreshView() and whether the advanced listeners are wired.
     */
    private int bookId = 0;
    /**
     * The book as returned by loadBook; null while creating. isOwner treats null as owned, save
     * treats it as "add", and buildChanges then sends every field.
     */
    private Workspace originalBook = null;
    /**
     * Editable copy that the form controls write into. initForm replaces it with a fresh
     * Workspace, so anything set on it before initForm runs is dropped.
     */
    private Workspace draftBook = new Workspace();
    private final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM, Locale.getDefault());
    /**
     * One entry per sharedTo contact in the same order, true while that contact is shared.
     * buildShareList resets it to all true, and the toggle listener and share runnables read and
     * set it by index.
     */
    private List<Boolean> shareFlags = null;

    TextView titleView = null;
    Button saveButton = null;
    ImageView iconView = null;
    EditText nameEdit = null;
    EditText noteEdit = null;
    TextView dateView = null;
    LinearLayout shareLayout = null;
    LinearLayout hiddenLayout = null;
    Button unusedButton = null;
    TextView unusedText = null;

    Button shareButton = null;
    private View ownerMark = null;

    private Button upgradeButton = null;
    private TextView subtitleView = null;

    private Button upgradeButtonTwo = null;
    private TextView limitView = null;
    private TextView storeLabelView = null;
    private Button storeButton = null;
    private Button defaultUnitButton = null;
    private Button usageTypeButton = null;
    private TextView usageTypeText = null;
    private Button usageModeButton = null;
    private TextView modeText = null;
    private View usageModeLayout = null;
    private View modeLayout = null;
    private Button startDayButton = null;
    private TextView startDayText = null;
    private View advancedLayout = null;
    private Button accountSortButton = null;
    private TextView accountSortText = null;
    private SwitchCompat hideValuesSwitch = null;
    private SwitchCompat budgetSwitch = null;
    private View budgetLayout = null;
    private View accountsLayout = null;
    private TextView nameText = null;

    private ArrayAdapter sortAdapter = null;
    /**
     * Set before a save, role change, share toggle or mode toggle, and cleared by that action's
     * result handler; while true, the same actions return at once.
     */
    private boolean busy = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(LayoutIds.bookProfile);
        this.setupToolbar();
        this.applyStatusBarColor(ColorIds.statusBar);
        attachProgressBar((ProgressBar) findViewById(ResourceIds.progressBar), false);

        this.titleView = findViewById(ResourceIds.titleText);

        this.saveButton = findViewById(ResourceIds.saveButton);

        this.iconView = findViewById(ResourceIds.iconView);
        this.nameEdit = findViewById(ResourceIds.nameEdit);
        this.noteEdit = findViewById(ResourceIds.noteEdit);
        this.dateView = findViewById(ResourceIds.dateText);
        this.shareLayout = findViewById(ResourceIds.shareLayout);
        this.hiddenLayout = findViewById(ResourceIds.hiddenLayout);
        this.unusedButton = findViewById(ResourceIds.unusedButton);
        this.unusedText = findViewById(ResourceIds.unusedText);

        this.shareButton = findViewById(ResourceIds.shareButton);
        this.ownerMark = findViewById(ResourceIds.ownerMark);
        this.subtitleView = findViewById(ResourceIds.subtitleText);
        this.upgradeButtonTwo = findViewById(ResourceIds.upgradeButtonTwo);

        this.upgradeButton = findViewById(ResourceIds.upgradeButton);
        this.limitView = findViewById(ResourceIds.limitText);
        this.storeLabelView = findViewById(ResourceIds.storeLabelText);
        this.storeButton = findViewById(ResourceIds.storeButton);
        this.usageTypeText = findViewById(ResourceIds.usageTypeText);

        this.usageTypeButton = findViewById(ResourceIds.usageTypeButton);
        this.modeText = findViewById(ResourceIds.modeText);
        this.usageModeLayout = findViewById(ResourceIds.usageModeLayout);
        this.usageModeButton = findViewById(ResourceIds.usageModeButton);
        this.defaultUnitButton = findViewById(ResourceIds.defaultUnitButton);
        this.startDayButton = findViewById(ResourceIds.startDayButton);
        this.startDayText = findViewById(ResourceIds.startDayText);

        this.modeLayout = findViewById(ResourceIds.modeLayout);
        this.nameText = findViewById(ResourceIds.nameText);
        this.advancedLayout = findViewById(ResourceIds.advancedLayout);
        this.accountSortButton = findViewById(ResourceIds.accountSortButton);
        this.accountSortText = findViewById(ResourceIds.accountSortText);
        this.hideValuesSwitch = findViewById(ResourceIds.hideValuesSwitch);
        this.budgetSwitch = findViewById(ResourceIds.budgetSwitch);
        this.budgetLayout = findViewById(ResourceIds.budgetLayout);
        this.accountsLayout = findViewById(ResourceIds.accountsLayout);

        // Missing extra defaults to 0, which takes the new-book branch below.
        this.bookId = this.getIntent().getIntExtra("book_id", 0);
        this.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ACBookProfile.this.save();
            }
        });
        // Hidden until initForm decides, from ownership, whether the book may be saved.
        this.saveButton.setVisibility(View.GONE);
        this.usageTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Controls stay clickable for non-owners, so each handler repeats the owner check
                // before opening anything.
                if (ACBookProfile.this.isOwner()) {
                    BaseActivity.logEvent("Settings", "action:usagetype-show");
                    ACBookProfile.this.showUsageTypePicker();
                }
            }
        });
        this.usageModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ACBookProfile.this.isOwner()) {
                    BaseActivity.logEvent("Settings", "action:usagemode-show");
                    ACBookProfile.this.toggleBookMode();
                }
            }
        });
        this.defaultUnitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ACBookProfile.this.isOwner()) {
                    ACBookProfile.this.pickDefaultUnit();
                    BaseActivity.logEvent("Settings", "action:default-unit");
                    BaseActivity.logEvent("Feature", "feature:default-unit-show");
                }
            }
        });
        this.startDayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The owner check for this button lives inside pickStartDay.
                ACBookProfile.this.pickStartDay();
            }
        });
        // Upgrade, store, budget, hide-values and sort controls only matter for a saved book, so a
        // new book skips their listeners and hides the advanced section instead.
        if (this.bookId > 0) {
            this.upgradeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.openProPage(ACBookProfile.this, "book_upgrade", "book upgrade", "");
                    BaseActivity.logEvent("Settings", "action:buy-pro");
                    BaseActivity.logEvent("Feature", "feature:subscription-show");
                }
            });
            this.upgradeButtonTwo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.openProPage(ACBookProfile.this, "book_upgrade", "book upgrade", "");
                    BaseActivity.logEvent("Settings", "action:buy-pro");
                    BaseActivity.logEvent("Feature", "feature:subscription-show");
                }
            });
            this.storeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the current subscription's receipt subtype, or an empty string when
                    // there is no subscription.
                    VInfo.openSubscriptions(ACBookProfile.this, AccountSession.getSubscription() != null ? AccountSession.getSubscription().receiptSubType : "");
                    BaseActivity.logEvent("Settings", "action:show-subscription-android");
                    BaseActivity.logEvent("Feature", "feature:subscription-android-show");
                }
            });
            TextView textView = findViewById(ResourceIds.storeLabelText);
            textView.setText("Play Store");
            this.budgetSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ACBookProfile.this.isOwner()) {
                        // Only draftBook changes here; the value is sent with save as "bm", and
                        // only when the plan is Home.
                        ACBookProfile.this.draftBook.homeBudget = ACBookProfile.this.budgetSwitch.isChecked();
                        BaseActivity.logEvent("Settings", "action:budget-mode");
                        BaseActivity.logEvent("Feature", "feature:budget-mode");
                    }
                }
            });
            this.hideValuesSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Unlike the other controls, this changes originalBook directly and is not
                    // part of buildChanges.
                    ACBookProfile.this.toggleHide();
                    BaseActivity.logEvent("Settings", "action:toogle-hide-account-values");
                    BaseActivity.logEvent("Feature", "feature:show-hide-account-values");
                }
            });
            this.accountSortButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BaseActivity.logEvent("Settings", "action:accountsorting-show");
                    ACBookProfile.this.sortDialog();
                }
            });
            // false leaves the app's canSync flag as it is; shareBook reloads with true after a
            // share.
            this.loadBook(false);
        } else {
            this.advancedLayout.setVisibility(View.GONE);
            this.initForm();
        }
        logScreenName("BookProfile");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws from draftBook each time the screen returns, and refocuses the name field for a
        // new book.
        this.refreshView();
    }

    /**
     * Guarded by busy, which ShareRoleCallback clears when the request returns; the contact keeps
     * its old role until ShareRoleRunnable sees a success.
     */
    private void changeShare(final Button shareButton, final SharedContact sharedContact, final UserAccess access) {
        if (this.busy) {
            return;
        }
        this.busy = true;
        this.getStorage().shareBook(this.originalBook.id, access, sharedContact.bookName, new ShareRoleCallback(this, sharedContact, access, shareButton));
        BaseActivity.logEvent("BookProfile", "action:change-share");
    }
    /**
     * Labels a role button from the contact's current role; Admin and Operator get their own text,
     * every other role shares one label. A null button or contact leaves the label unchanged.
     */
    private void updateShareButton(Button shareButton, SharedContact sharedContact) {
        int textId;
        if (shareButton != null && sharedContact != null) {
            switch (sharedContact.props.role) {
                case Admin:
                    textId = ResourceIds2.roleAdmin;
                    shareButton.setText(textId);
                    return;
                case Operator:
                    textId = ResourceIds2.roleOperator;
                    shareButton.setText(textId);
                    return;
                default:
                    textId = ResourceIds2.roleOther;
                    shareButton.setText(textId);
                    return;
            }
        }
    }
    /**
     * Builds one sort dialog entry, using the sort's label and detail text for account entities;
     * choosing it runs applySort with that sort.
     */
    private ListDialogView.ListItem sortOption(final TransactionFilter.Sort sort) {
        return new ListDialogView.ListItem(sort.labelFor(AccountSnapshot.EntityType.account), "", sort.detailFor(AccountSnapshot.EntityType.account), new ListDialogView.ItemAction() {
            @Override
            public void run() {
                ACBookProfile.this.applySort(sort);
            }
        });
    }

    // Request parameters for the fields that differ from the loaded book.
    private List buildChanges() {
        String paramValue;
        ArrayList arrayList = new ArrayList();
        // Currency is compared by reference, so a different CurrencyInfo object counts as a change
        // even when its id matches. Example: a new book with the initForm defaults (Small, mode 1,
        // day 1, plan Medium) yields uid (when a currency is set), ut=small, um=1 and sd=1, but no
        // bm.
        if (this.draftBook.currency != null && (this.originalBook == null || this.originalBook.currency != this.draftBook.currency)) {
            arrayList.add(new StringPair("uid", "" + this.draftBook.currency.currencyId));
        }
        Workspace bookSettings = this.originalBook;
        if (bookSettings == null || bookSettings.getAccountType() != this.draftBook.getAccountType()) {
            // Personal and Medium keep their own names; Small and every other type are sent as
            // "small".
            switch (this.draftBook.getAccountType()) {
                case Personal:
                    paramValue = "personal";
                    break;
                case Medium:
                    paramValue = "medium";
                    break;
                default:
                    paramValue = "small";
                    break;
            }
            arrayList.add(new StringPair("ut", paramValue));
        }
        if (this.originalBook == null || this.originalBook.displayMode != this.draftBook.displayMode) {
            arrayList.add(new StringPair("um", "" + this.draftBook.displayMode));
        }
        if (this.originalBook == null || this.originalBook.startDay != this.draftBook.startDay) {
            arrayList.add(new StringPair("sd", "" + this.draftBook.startDay));
        }
        // The budget flag is sent only for Home plans, as "1" for on and "-1" for off.
        if (this.draftBook.planSize == Workspace.PlanSize.Home && (this.originalBook == null || this.originalBook.homeBudget != this.draftBook.homeBudget)) {
            arrayList.add(new StringPair("bm", this.draftBook.homeBudget ? "1" : "-1"));
        }
        return arrayList;
    }

    // A new book, or one created by the current user and not shared by someone else.
    private boolean isOwner() {
        Workspace bookSettings = this.originalBook;
        // Needs a logged-in user from appState. A null share also counts as not shared by someone
        // else.
        return bookSettings == null || (bookSettings.userId == this.appState().getUser().userId && (this.originalBook.share == null || this.originalBook.share.sharedBy == null));
    }

    private void loadBook(boolean sync) {
        // Setting canSync happens before the progress guard, so it takes effect even when a load
        // is already running.
        if(sync) {
            appState().canSync = sync;
        }
        // A visible progress indicator means a load is in flight, and a second call is dropped
        // rather than queued.
        if (this.isProgressShowing()) {
            return;
        }
        this.setProgressVisible(true);
        AppUtils.getStore().getBookDetails(AppSession.needsReminder, this.bookId, true, new DefterApi.Callback() {
            @Override
            public void onResult(Object obj) {
                handleLoaded((Workspace) obj);
            }
            public void handleLoaded(Workspace workspace) {
                ACBookProfile.this.setProgressVisible(false);
                // On any outcome but success the error dialog is shown, and closing it finishes
                // the activity, since there is no book to edit.
                if (workspace.isSuccess()) {
                    // Views are only touched inside runOnUiThread; the book reference is stored
                    // first so that initForm sees it.
                    ACBookProfile.this.originalBook = workspace;
                    ACBookProfile.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ACBookProfile.this.initForm();
                        }
                    });
                    return;
                }
                ACBookProfile.this.showErrorDialog(workspace, "BookProfile", new DefterApi.Callback() {
                    @Override
                    public void onResult(Object obj) {
                        handleDismissed((ApiResponse) obj);
                    }

                    public void handleDismissed(ApiResponse ignored) {
                        ACBookProfile.this.finish();
                    }
                });
            }
        });
    }

    private void save() {

        // A tap during a pending request is ignored; an empty or blank name also returns, without
        // setting busy.
        if (this.busy) {
            return;
        }
        // Prefixing "" turns the Editable into a String before trimming, so "  Home " becomes
        // "Home".
        String trim = ("" + this.nameEdit.getText()).trim();
        if(AppUtils.isEmpty(trim)) {
            return;
        }
        this.busy = true;
        if (this.originalBook != null) {
            // draftBook.id was copied from originalBook in initForm, so this updates the loaded
            // book.
            this.getStorage().updateBook(this.draftBook.id, trim, "" + this.noteEdit.getText(), buildChanges(), new DefterApi.Callback() {
                @Override
                public void onResult(Object obj) {
                    handleUpdated((Workspace) obj);
                }

                public void handleUpdated(Workspace apiResponse) {
                    // busy is cleared on both outcomes, so a failed save can be retried.
                    ACBookProfile.this.busy = false;
                    if (apiResponse.isSuccess()) {
                        ACBookProfile.this.appState().canSync = true;
                        // Runs before finish, so the period flags are reset while the edited book
                        // is still the current one.
                        ACBookProfile.this.updateDefault();
                        ACBookProfile.this.finish();
                        return;
                    }
                    BaseActivity.logEvent("BookProfile", "log:update-failed");
                    ACBookProfile.this.showError(apiResponse, "BookProfile");
                }
            });
            BaseActivity.logEvent("BookProfile", "action:update");
            return;
        }
        this.getStorage().addBook(trim, "" + this.noteEdit.getText(), buildChanges(), new DefterApi.Callback() {
            @Override
            public void onResult(Object obj) {
                handleCreated((Workspace) obj);
            }

            public void handleCreated(Workspace apiResponse) {
                ACBookProfile.this.busy = false;
                if (apiResponse.isSuccess()) {
                    ACBookProfile.this.appState().canSync = true;
                    ACBookProfile.this.finish();
                    return;
                }
                // Failures that AppUtils puts in its first type set open the pro feature page,
                // passing a localized suffix for the error code, instead of an error dialog.
                if (AppUtils.isTypeInFirstSet(apiResponse)) {
                    AppUtils.openProFeature(ACBookProfile.this, "more_book", "more-book-add", AppUtils.getLocalizedSuffix(ACBookProfile.this, "" + apiResponse.errorCode, true));
                    return;
                }
                ACBookProfile.this.showError(apiResponse, "BookProfile");
            }
        });
        BaseActivity.logEvent("BookProfile", "action:new");
    }

    private void applySort(TransactionFilter.Sort sort) {
        if (sort != null) {
            // Writes the sort to originalBook; it is not part of buildChanges.
            this.originalBook.saveSorting(sort);
            // Re-sorting only applies when this book is the one currently selected in app state.
            if (this.originalBook.id == this.currentSettings().id) {
                this.originalBook.sortByUserPreference();
            }
            this.updateDefault();
            this.refreshView();
            // The event name ends with the sort's code from toCode().
            Analytics.logEventWithParams("Settings", "action:sorting-type-" + sort.toCode());
        }
        this.refreshView();
    }

    private void updateDefault() {
        // Requires originalBook; called only from paths where a book was loaded.
        if (this.originalBook.id == this.currentSettings().id) {
            this.appState().getPeriod().resetFlags();
        }
    }

    private void setStartDay(int startDay) {
        // Values outside 1..31 fall back to 1: 0 or 32 become 1, while 15 stays 15.
        if (startDay <= 0 || startDay >= 32) {
            startDay = 1;
        }
        this.draftBook.startDay = startDay;
        this.refreshView();
    }

    private void setUsageMode(String str) {
        // The draft's type is set first, so the Home check below sees the plan size the draft has
        // after setAccountType.
        Workspace.AccountType type = Workspace.parseType(str);
        this.draftBook.setAccountType(type);
        // The budget flag follows the plan: on for Home, off for any other size.
        if (this.draftBook.planSize == Workspace.PlanSize.Home) {
            this.draftBook.homeBudget = true;
        } else {
            this.draftBook.homeBudget = false;
        }
        this.refreshView();
    }

    private void shareBook() {
        if (this.originalBook != null) {
            ACContacts.shareBook(this, this.originalBook, new DefterApi.Callback() {
                @Override
                public void onResult(Object obj) {
                    handleShared((ApiResponse) obj);
                }

                public void handleShared(ApiResponse apiResponse) {
                    // A null response does nothing; success reloads the book with sync on, which
                    // rebuilds the form and share list through initForm.
                    if (apiResponse != null) {
                        if (apiResponse.isSuccess()) {
                            ACBookProfile.this.loadBook(true);
                        } else {
                            ACBookProfile.this.showError(apiResponse, "share-book");
                        }
                    }
                }
            });
        }
    }

    private void sortDialog() {
        // Eight entries: each of the keys Alphabetic, Amount, Date and UpdateDate, in ascending
        // and then descending order.
        DialogBuilder.create(this, resolveString(ResourceIds2.accountSorting), "").addItem(sortOption(new TransactionFilter.Sort(TransactionFilter.SortKey.Alphabetic, TransactionFilter.SortOrder.Ascending))).addItem(sortOption(new TransactionFilter.Sort(TransactionFilter.SortKey.Alphabetic, TransactionFilter.SortOrder.Descending))).addItem(sortOption(new TransactionFilter.Sort(TransactionFilter.SortKey.Amount, TransactionFilter.SortOrder.Ascending))).addItem(sortOption(new TransactionFilter.Sort(TransactionFilter.SortKey.Amount, TransactionFilter.SortOrder.Descending))).addItem(sortOption(new TransactionFilter.Sort(TransactionFilter.SortKey.Date, TransactionFilter.SortOrder.Ascending))).addItem(sortOption(new TransactionFilter.Sort(TransactionFilter.SortKey.Date, TransactionFilter.SortOrder.Descending))).addItem(sortOption(new TransactionFilter.Sort(TransactionFilter.SortKey.UpdateDate, TransactionFilter.SortOrder.Ascending))).addItem(sortOption(new TransactionFilter.Sort(TransactionFilter.SortKey.UpdateDate, TransactionFilter.SortOrder.Descending))).dismiss().show();
    }

    private void pickDefaultUnit() {
        Intent intent = new Intent(this, ACUnits.class);
        ACUnits.SavedState savedState = new ACUnits.SavedState();
        // Preselects the currency of the app's current settings, not the draft's currency.
        savedState.selectedId = this.currentSettings().getCurrency().currencyId;
        savedState.filterMode = ACUnits.FilterMode.Currency;
        this.launchForResult(intent, savedState, new BaseActivity.ParamResultListener() {
            @Override
            public void onResult(ActivityResult activityResult, Intent intent, ActivityHolder activityHolder) {
                // Only a RESULT_OK carrying a CurrencyInfo changes the draft; nothing is redrawn
                // from here.
                if (activityResult.getResultCode() == Activity.RESULT_OK) {
                    ApiResponse result = ActivityHolder.dataOf(activityHolder);
                    if (result instanceof CurrencyInfo) {
                        ACBookProfile.this.draftBook.currency = (CurrencyInfo) result;
                    }
                }
            }
        });
    }

    // The name field gets the keyboard only when a new book is being created.
    private void refreshView() {
        this.refreshView(this.bookId < 1);
    }

    private void refreshView(boolean z) {
        // i is shared by the budget and accounts layouts, so once the Home case sets it to
        // View.GONE, the accounts layout stays gone as well.
        int i = View.VISIBLE;
        if (z) {
            focusWithKeyboard(this.nameEdit);
        }
        // With no currency, the symbol is cleared and the name shows "??".
        if (this.draftBook.currency != null) {
            ((TextView) this.findViewById(ResourceIds.currencySymbol)).setText(this.draftBook.currency.symbol);
            ((TextView) this.findViewById(ResourceIds.currencyName)).setText(this.draftBook.currency.currencyName);
        } else {
            ((TextView) this.findViewById(ResourceIds.currencySymbol)).setText("");
            ((TextView) this.findViewById(ResourceIds.currencyName)).setText("??");
        }
        // Mega and MegaPlus plans show the plan name; other plan sizes show the usage type, and
        // unknown types get the undefined label.
        switch (this.draftBook.planSize) {
            case Mega:
                this.usageTypeText.setText(ResourceIds2.planMega);
                break;
            case MegaPlus:
                this.usageTypeText.setText(ResourceIds2.planMegaPlus);
                break;
            default:
                switch (this.draftBook.getAccountType()) {
                    case Small:
                        this.usageTypeText.setText(ResourceIds2.usageSmall);
                        break;
                    case Personal:
                        this.usageTypeText.setText(ResourceIds2.usagePersonal);
                        break;
                    case Medium:
                        this.usageTypeText.setText(ResourceIds2.usageMedium);
                        break;
                    default:
                        this.usageTypeText.setText(ResourceIds2.usageUndefined);
                        break;
                }
        }
        int startDay = this.draftBook.startDay;
        this.startDayText.setText("" + startDay);

        this.nameText.setText(this.draftBook.timeZone);
        // The hide-values switch and sort label are only refreshed while the advanced section is
        // visible, which is never the case for a new book.
        if (this.advancedLayout.getVisibility() == View.VISIBLE) {
            this.hideValuesSwitch.setChecked(this.draftBook.isAccountValuesHidden());
            this.accountSortText.setText(this.draftBook.loadSorting().fullLabel(AccountSnapshot.EntityType.account));
        }
        switch (this.draftBook.planSize) {
            case Mega:
                this.budgetLayout.setVisibility(View.GONE);
                this.usageModeLayout.setVisibility(View.VISIBLE);
                this.modeLayout.setVisibility(View.GONE);
                break;
            case MegaPlus:
                this.budgetLayout.setVisibility(View.GONE);
                this.usageModeLayout.setVisibility(View.GONE);
                this.modeLayout.setVisibility(View.GONE);
                break;
            // Home shows the budget row only for a saved book, pins the display mode to 1 and
            // shows the plain mode row instead of the usage mode row.
            case Home:
                View view = this.budgetLayout;
                if (this.draftBook.id <= 0) {
                    i = View.GONE;
                }
                view.setVisibility(i);
                this.draftBook.displayMode = 1;
                this.usageModeLayout.setVisibility(View.GONE);
                this.modeLayout.setVisibility(View.VISIBLE);
                break;
            case Medium:
                // Medium plans drop the budget flag; plan sizes not listed here leave the three
                // layouts as they were.
                this.draftBook.homeBudget = false;
                this.budgetLayout.setVisibility(View.GONE);
                this.usageModeLayout.setVisibility(View.VISIBLE);
                this.modeLayout.setVisibility(View.GONE);
                break;
        }
        View view2 = this.accountsLayout;
        // 8 is View.GONE. Example: a Home plan with id 0 hides both layouts, while a Mega plan
        // with id 5 keeps i at VISIBLE and shows the accounts layout.
        if (this.draftBook.id <= 0) {
            i = 8;
        }
        view2.setVisibility(i);
        // Mode 2 gets the alternate label; any other value gets the default label.
        this.modeText.setText(this.draftBook.displayMode == 2 ? ResourceIds2.displayModeAlt : ResourceIds2.displayModeDefault);
        this.budgetSwitch.setChecked(this.draftBook.homeBudget);
    }

    private void initForm() {
        // Always starts from a fresh Workspace, so a reload after sharing discards unsaved draft
        // edits.
        this.draftBook = new Workspace();
        if (this.originalBook == null) {
            this.saveButton.setVisibility(View.VISIBLE);
            this.setTitle(ResourceIds2.newBook);
            this.advancedLayout.setVisibility(View.GONE);
            // New book defaults: Small type, Medium plan, mode 1, day 1, budget on, and the user's
            // base unit and time zone.
            this.draftBook.setAccountType(Workspace.AccountType.Small);
            this.draftBook.setPlanSize(Workspace.PlanSize.Medium);
            this.draftBook.displayMode = 1;
            this.draftBook.startDay = 1;
            this.draftBook.currency = this.appState().getUser().baseUnit;
            this.draftBook.timeZone = this.appState().getUser().timezone;
            this.draftBook.homeBudget = true;
            this.dateView.setVisibility(View.GONE);
        } else {
            this.draftBook.id = this.originalBook.id;
            Workspace workspace = this.draftBook;
            // An Undefined type is shown and saved as Small.
            workspace.setAccountType(this.originalBook.getAccountType() != Workspace.AccountType.Undefined ? this.originalBook.getAccountType() : Workspace.AccountType.Small);
            int i = this.originalBook.displayMode;
            Workspace workspace2 = this.draftBook;
            // Mode 0 is treated as 1, so an unset mode becomes the default mode.
            if (i == 0) {
                i = 1;
            }
            workspace2.displayMode = i;
            this.draftBook.setPlanSize(this.originalBook.planSize);
            this.draftBook.startDay = this.originalBook.startDay;
            this.draftBook.currency = this.originalBook.getCurrency();
            this.draftBook.timeZone = this.originalBook.timeZone != null ? this.originalBook.timeZone : this.appState().getUser().timezone;
            this.draftBook.homeBudget = this.originalBook.homeBudget;
            this.setTitle(ResourceIds2.bookProfile);
            this.saveButton.setVisibility(this.isOwner() ? View.VISIBLE : View.GONE);
            this.nameEdit.setText(this.originalBook.name);
            this.noteEdit.setText(this.originalBook.description);
            this.dateView.setVisibility(View.VISIBLE);
            this.dateView.setText(this.dateFormat.format(this.originalBook.creationDate));
            this.shareButton.setEnabled(this.isOwner());
            this.defaultUnitButton.setEnabled(this.isOwner());
            // The usage type also stays locked while the user's subscriptionState is 6.
            this.usageTypeButton.setEnabled(this.isOwner() && this.appState().getUser().subscriptionState != 6);
            this.usageModeButton.setEnabled(this.isOwner());
            this.budgetSwitch.setEnabled(this.isOwner());
        }
        // Runs after the save button's visibility is set, so a book shared by someone else ends up
        // read-only with save hidden. refreshView and the subscription labels follow.
        this.updateShareSection();
        this.refreshView();
        this.updateDefaultVisibility();
    }

    private void buildShareList() {
        final LinearLayout linearLayout = (LinearLayout) this.findViewById(ResourceIds.shareList);
        // Rows are rebuilt from scratch on every initForm. An empty or null sharedTo leaves
        // shareFlags as it was.
        linearLayout.removeAllViews();
        if (this.originalBook.sharedTo != null && this.originalBook.sharedTo.size() > 0) {
            this.shareFlags = new ArrayList();
            for (int i = 0; i < this.originalBook.sharedTo.size(); i++) {
                final SharedContact contact = (SharedContact) this.originalBook.sharedTo.get(i);
                // Every listed contact starts as shared, at the same index as in sharedTo;
                // ShareToggleListener relies on that match.
                this.shareFlags.add(true);
                View childContainer = this.getLayoutInflater().inflate(LayoutIds.shareItem, linearLayout, false);
                ((TextView) childContainer.findViewById(ResourceIds.contactName)).setText(contact.getDisplayName());
                ((TextView) childContainer.findViewById(ResourceIds.contactBook)).setText(contact.bookName);
                ImageButton childImageView = childContainer.findViewById(ResourceIds.shareToggle);
                childImageView.setOnClickListener(new ShareToggleListener(this, contact, childImageView));
                final Button button = (Button) childContainer.findViewById(ResourceIds.roleButton);
                this.updateShareButton(button, contact);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ACBookProfile.this.showShareMenu(button, contact);
                    }
                });
                linearLayout.addView(childContainer);
            }
        }
    }
    private void updateShareSection() {
        Workspace workspace = this.originalBook;
        // Unsaved books, or books with no positive id, have no share section at all.
        if (workspace == null || workspace.id <= 0) {
            this.shareLayout.setVisibility(View.GONE);
            this.hiddenLayout.setVisibility(View.GONE);
            return;
        }
        this.shareLayout.setVisibility(View.VISIBLE);
        this.hiddenLayout.setVisibility(View.GONE);
        this.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ACBookProfile.this.shareBook();
                BaseActivity.logEvent("BookProfile", "action:share");
                BaseActivity.logEvent("Feature", "feature:book-share");
            }
        });

        // A book shared by someone else becomes read-only: the name and note are locked, and the
        // share UI and save button are hidden.
        if (this.originalBook.share.sharedBy != null) {
            this.nameEdit.setEnabled(false);
            this.noteEdit.setEnabled(false);
            this.shareButton.setVisibility(View.GONE);
            this.shareLayout.setVisibility(View.GONE);
            this.hiddenLayout.setVisibility(View.GONE);
            this.saveButton.setVisibility(View.GONE);
            return;
        }
        this.buildShareList();
    }

    private void pickStartDay() {
        if (!this.isOwner()) {
            return;
        }
        ArrayList arrayList = new ArrayList();
        // Offers days 1 to 31 as text items.
        for (int i = 1; i < 32; i++) {
            arrayList.add(new ListDialogView.ListItem("" + i));
        }
        ListDialogView.showSimpleDialog(this, resolveString(ResourceIds2.startDay), arrayList, new ListDialogView.ItemCallback() {
            @Override
            public void onItemSelected(ListDialogView.ListItem item) {
                // Item indexes are zero-based, so index 0 is day 1; ownership is checked again
                // when the choice arrives.
                if (item != null && item.index > -1 && ACBookProfile.this.isOwner()) {
                    BaseActivity.logEvent("Settings", "start-date:" + (item.index + 1));
                    ACBookProfile.this.setStartDay(item.index + 1);
                }
            }
        });
    }

    private void updateDefaultVisibility() {
        Workspace workspace = this.originalBook;
        if (workspace != null && workspace.id >= 1) {
            // The owner mark compares only user ids and ignores whether the book is shared.
            if (this.originalBook.userId == this.appState().getUser().userId) {
                this.ownerMark.setVisibility(View.VISIBLE);
            } else {
                this.ownerMark.setVisibility(View.GONE);
            }
            // Plan types get the subscription's description and type label; anything else gets the
            // no-plan texts.
            if (Subscription.isPlanType(this.originalBook.resolveSubsType(this.appState().getUser()))) {
                this.limitView.setText(Subscription.describe(this.originalBook.findSubscription(this.appState().getUser()), false));
                this.subtitleView.setText(Subscription.typeLabel(this.originalBook.resolveSubsType(this.appState().getUser())));
            } else {
                this.limitView.setText(ResourceIds2.noPlanLimit);
                this.subtitleView.setText(ResourceIds2.noPlanSubtitle);
            }
            // Only a resolved subscription type of 101 hides the second upgrade button; any other
            // type leaves it as it was.
            if (this.originalBook.resolveSubsType(this.appState().getUser()) != 101) {
                return;
            }
            this.upgradeButtonTwo.setVisibility(View.GONE);
            return;

        }
        this.ownerMark.setVisibility(View.GONE);
    }
    private void toggleBookMode() {
        if (this.busy) {
            return;
        }
        this.busy = true;
        // busy stays set until the coachmark returns; true picks mode 2, anything else mode 1.
        VInfo.showCoachmark(this, null, true, new DefterApi.Callback() {
            @Override
            public void onResult(Object obj) {
                handleToggled((Boolean) obj);
            }

            public void handleToggled(final Boolean enabled) {
                ACBookProfile.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ACBookProfile.this.draftBook.displayMode = enabled ? 2 : 1;
                        ACBookProfile.this.busy = false;
                        ACBookProfile.this.refreshView();
                    }
                });
            }
        });
    }
    private void showUsageTypePicker() {
        // Home-size drafts keep their type, so the picker does not open for them.
        if (this.draftBook.isHomeSize()) {
            return;
        }
        Dialog dialog = AppUtils.createDialog(this);
        final VUsageType usageTypeView = new VUsageType(this, null);
        usageTypeView.bindViews();
        usageTypeView.listener = new VUsageType.UsageTypeListener() {
            @Override
            public void onUsageTypeSelected(Workspace.AccountType type) {
                String str;
                switch (type) {
                    case Small:
                        str = "small";
                        break;
                    case Personal:
                        str = "personal";
                        break;
                    case Medium:
                        str = "medium";
                        break;
                    default:
                        // Types other than the three shown pass an empty string to setUsageMode.
                        str = "";
                        break;
                }
                ACBookProfile.this.setUsageMode(str);
                BaseActivity.logEvent("Settings", "select-usage-type:" + str);
                dialog.dismiss();
            }
        };
        dialog.setContentView(usageTypeView);
        dialog.setCancelable(true);
        usageTypeView.showUsageType(this.draftBook.getAccountType(), true, false);
        dialog.show();
    }

    private void toggleHide() {
        // Flips the flag on the loaded book and resets period flags if it is the current book.
        this.originalBook.setAccountValuesHidden(!this.originalBook.isAccountValuesHidden());
        this.updateDefault();
    }

    /**
     * Package-level accessors through which the share callback, runnable and listener classes read
     * and change this activity's private state.
     */
    static boolean isBusy(ACBookProfile profile) {
        return profile.busy;
    }

    static Workspace getOriginalBook(ACBookProfile profile) {
        return profile.originalBook;
    }

    static List<Boolean> getShareFlags(ACBookProfile profile) {
        return profile.shareFlags;
    }

    static void setBusy(ACBookProfile profile, boolean busy) {
        profile.busy = busy;
    }

    static void updateShareRoleButton(ACBookProfile profile, Button button, SharedContact contact) {
        profile.updateShareButton(button, contact);
    }

    @Override
    public void setTitle(int titleResId) {
        // Writes to the layout's own title view rather than the window title.
        this.titleView.setText(titleResId);
    }

    public void showShareMenu(final Button shareButton, final SharedContact sharedContact) {
        final Dialog dialog = AppUtils.createDialog(this);
        final ShareParamsView shareParamsView = new ShareParamsView(this, null);
        shareParamsView.bindViews();
        shareParamsView.setParams(sharedContact.props);
        shareParamsView.listener = new ShareParamsView.ParamsCallback() {
            @Override
            public void onSubmit(UserAccess userAccess) {
                // The dialog cannot be cancelled, only submitted; a null access closes it without
                // sending anything.
                dialog.dismiss();
                if (userAccess != null) {
                    ACBookProfile.this.changeShare(shareButton, sharedContact, userAccess);
                }
            }
        };
        dialog.setContentView(shareParamsView);
        dialog.setCancelable(false);
        dialog.show();
    }
}
