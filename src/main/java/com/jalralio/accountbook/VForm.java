/*
 * Provides the screen form for entering a new ledger item or editing an existing one. It takes an
 * amount from the numpad, a note, a type from a horizontal list, a date kind (transaction,
 * upcoming or repeating), a counter account or category, and an optional image. Saving runs
 * saveItem, then submitItem, which can pause to open the account search, the exchange-rate view or
 * the category picker; awaitingResult makes those callbacks call submitItem again. A successful
 * add or update leads to uploadImage, and finally to listener.onItemChanged. The host must set
 * activity, listener and activityLauncher and call setupViews before anything else, because every
 * view field stays null until then.
 */
package com.jalralio.accountbook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import I0.ApiClient;
import I0.ApiClient.ResponseListener;
import I0.DefterApi;
import I0.DefterApi.Callback;
import image.ImageLoader;
import app.model.Account;
import app.model.ApiResponse;
import app.model.Attachment;
import app.model.Category;
import app.model.CurrencyInfo;
import app.model.DownloadUrl;
import app.model.FileList;
import app.model.Payment;
import app.model.Period;
import app.model.Schedule;
import app.model.AccountSnapshot;
import app.model.Transaction2;
import app.model.Transaction2.EntryKind;
import app.model.TransactionType;
import app.model.UploadedFile;
import app.model.Workspace;
import app.res.ColorIds;
import app.res.DrawableRes;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.ResourceIds2;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResult;
import app.ui.views.EditableView;
import app.util.AccountSession;
import app.util.ActivityHolder;
import app.util.ActivityHolder.ActivityStatus;
import app.util.Analytics;
import app.util.AppConfig;
import app.util.AppSession;
import app.util.AppUtils;

import com.jalralio.accountbook.ACRegister.RegisterArgs;
import com.jalralio.accountbook.ACSearch.SearchArguments;
import com.jalralio.accountbook.ACSearch.SearchPurpose;
import com.jalralio.accountbook.BaseActivity.ParamResultListener;
import com.jalralio.accountbook.views.DialogBuilder;
import com.jalralio.accountbook.views.ListDialogView;
import com.jalralio.accountbook.views.ListDialogView.ItemAction;
import com.jalralio.accountbook.views.ListDialogView.ItemCallback;
import com.jalralio.accountbook.views.ListDialogView.ListItem;
import com.jalralio.accountbook.views.VNumpad;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

public class VForm extends LinearLayout implements EditableView {
    /**
     * Request code of the intent last launched through startActivityForPurpose: 701 for the
     * gallery, 702 for the camera, -1 when none; handleActivityResult resets it to -1.
     */
    private int formPurpose;
    public VForm.Listener listener;
    private ImageLoader thumbnailLoader;
    public BaseActivity activity;
    /**
     * Set only by startNewItem. In main mode the form chooses its own account, so resetState
     * clears account only in this mode.
     */
    private boolean mainMode;
    /**
     * True after loadItem with asTemplate false. It switches submitItem from addItem to
     * updateItem, takes the sign from the stored amount and locks the type and date-kind controls.
     */
    private boolean editing;
    /**
     * True from the moment an add or update request is sent until its callback runs; saveItem and
     * bindItemIfIdle do nothing while it is set.
     */
    private boolean sending;
    public Account account;
    /**
     * Working copy of the entry, created on demand by several methods; it carries counterItem,
     * category, repeatRule and files between the pickers and submitItem.
     */
    private Transaction2 item;
    /**
     * Selected type, or null until the type list selects one. Together with account it drives
     * isReversed, the account rows and the counter account kinds.
     */
    private TransactionType itemType;
    private EntryKind dateType;
    /**
     * Null means no chosen date; submitItem then uses the current time, and the date button shows
     * the "now" label.
     */
    private Calendar date;
    private boolean startingBalance;
    /**
     * When true and item has no category id, submitItem opens the category picker. saveItem
     * recomputes it on every save, and the picker clears it when it returns something other than a
     * Category.
     */
    private boolean askCategory;
    /**
     * Set once the exchange view returns a rate, so an edited item with a different counter
     * currency is not sent back to the rate prompt.
     */
    private boolean amountEdited;
    private CardView card;
    private LinearLayout extraLayout;
    private RecyclerView itemTypeList;
    private ItemTypeAdapter itemTypeAdapter;
    private View sendingIndicator;
    private EditText noteField;
    private EditText amountField;
    private LinearLayout coachmark;
    private LinearLayout typeRow;
    private Button dateButton;
    private TextView repeatSummary;
    private ImageButton clearDateButton;
    private LinearLayout dateRow;
    private TextView dateLabel;
    private ImageView dateIcon;
    private Button dateTypeCancel;
    private ImageButton upcomingButton;
    private ImageButton repeatingButton;
    private Button saveButton;
    private ImageView accountIcon;
    private TextView actionLabel;
    private FrameLayout accountFrame;
    private Button calcButton;
    private ImageButton simpleModeButton;
    private ImageButton cancelButton;
    private Button categoryButton;
    private ImageButton removeCategoryButton;
    private LinearLayout accountRow;
    private Button sourceButton;
    private Button targetButton;
    private ImageView sourceIcon;
    private TextView hintText;
    private ImageView targetIcon;
    private LinearLayout numpadLayout;
    private TextView amountHint;
    private LinearLayout headerLayout;
    private LinearLayout imageRow;
    private LinearLayout repeatOptions;
    private FrameLayout repeatingSection;
    private Button imageButton;
    private ImageView imagePreview;
    private ImageView secondaryIcon;
    private Button repeatTypeButton;
    private Button repeatCountButton;
    private LinearLayout totalRow;
    private TextView totalText;
    private VExchange exchangeView;
    private VNumpad numpad;
    private boolean focused;
    private Bitmap itemImage;
    /**
     * True once the image was changed in this session, including deletion (itemImage null). It
     * makes updateImageVisibility keep the local preview and makes uploadItemImage replace the
     * server file.
     */
    private boolean imageSet;
    /**
     * True while submitItem is paused for the account search or the category picker; their result
     * callbacks then call submitItem instead of refreshAll.
     */
    private boolean awaitingResult;
    /**
     * Assigned by the host; while it is null, startActivityForPurpose records the purpose but
     * launches nothing.
     */
    public ActivityResultLauncher activityLauncher;
    /**
     * Created on the first camera request and reused, so handleActivityResult can decode the file
     * that the last capture wrote.
     */
    CameraHelper cameraHelper;

    /**
     * Shows the magnitude only: -12.5 is written as formatPlain(12.5). The sign is reapplied in
     * saveItem from isReversed.
     */
    private void setAmountText(double amount) {
        this.setAmountText(AppUtils.formatPlain(Double.valueOf(Math.abs(amount))));
    }

    private void setAmountText(String text) {
        if(AppUtils.isEmpty(text)) {
            this.amountField.setText("");
        } else {
            this.amountField.setText(text);
            this.amountField.setSelection(text.length());
        }

    }

    /**
     * Only nulls the fields and inflates the layout into this view; the child views are looked up
     * later, in setupViews.
     */
    public VForm(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.formPurpose = -1;
        this.listener = null;
        this.thumbnailLoader = null;
        this.activity = null;
        this.mainMode = false;
        this.editing = false;
        this.sending = false;
        this.account = null;
        this.item = null;
        this.itemType = null;
        this.dateType = EntryKind.Transaction;
        this.date = null;
        this.startingBalance = false;
        this.askCategory = true;
        this.amountEdited = false;
        this.card = null;
        this.extraLayout = null;
        this.itemTypeList = null;
        this.itemTypeAdapter = null;
        this.sendingIndicator = null;
        this.noteField = null;
        this.amountField = null;
        this.coachmark = null;
        this.typeRow = null;
        this.dateButton = null;
        this.repeatSummary = null;
        this.clearDateButton = null;
        this.dateRow = null;
        this.dateLabel = null;
        this.dateIcon = null;
        this.dateTypeCancel = null;
        this.upcomingButton = null;
        this.repeatingButton = null;
        this.saveButton = null;
        this.accountIcon = null;
        this.actionLabel = null;
        this.accountFrame = null;
        this.calcButton = null;
        this.simpleModeButton = null;
        this.cancelButton = null;
        this.categoryButton = null;
        this.removeCategoryButton = null;
        this.accountRow = null;
        this.sourceButton = null;
        this.targetButton = null;
        this.sourceIcon = null;
        this.hintText = null;
        this.targetIcon = null;
        this.numpadLayout = null;
        this.amountHint = null;
        this.headerLayout = null;
        this.imageRow = null;
        this.repeatOptions = null;
        this.repeatingSection = null;
        this.imageButton = null;
        this.imagePreview = null;
        this.secondaryIcon = null;
        this.repeatTypeButton = null;
        this.repeatCountButton = null;
        this.totalRow = null;
        this.totalText = null;
        this.exchangeView = null;
        this.numpad = null;
        this.focused = false;
        this.itemImage = null;
        this.imageSet = false;
        this.awaitingResult = false;
        this.activityLauncher = null;
        this.cameraHelper = null;
        LayoutInflater inflater = (LayoutInflater)context.getSystemService("layout_inflater");
        inflater.inflate(LayoutIds.formView, this, true);
    }

    /**
     * Decides whether the amount is stored as negative. An edited item keeps its stored sign:
     * amount -40 gives true. A new item asks the type which side the account's type id is on, and
     * any result below 1 counts as reversed. Without a type or account it is false. The result
     * also picks colors, the counter account side and which source/target button is active.
     */
    private boolean isReversed() {
        if(this.itemType != null && this.account != null) {
            if(this.editing && this.item != null) {
                return this.item.amount < 0.0D;
            } else {
                return this.itemType.sideOf(this.account.typeId) < 1;
            }
        } else {
            return false;
        }
    }

    // The purpose is kept both in the intent and in a field so the result can be matched either way.
    private void startActivityForPurpose(Intent intent, int purpose) {
        intent.putExtra("form_purpose", purpose);
        this.formPurpose = purpose;
        // Without a launcher the intent is dropped, but formPurpose keeps the new value until the
        // next result arrives.
        if(this.activityLauncher != null) {
            this.activityLauncher.launch(intent);
        }

    }

    /**
     * Fills the type list. An edited item shows only its own type: first from its key, then
     * resolved from item and account, and INCOME_ANY as the last resort. A starting-balance form
     * gets the account type's default types. Otherwise it gets typesFor the account type and
     * balance, plus INIT under the conditions below. If no type is selected yet, selectFirst picks
     * index 0, which runs setItemType and refreshAll.
     */
    private void updateTypeList() {
        if(this.account != null) {
            if(this.editing && this.item != null) {
                TransactionType type = TransactionType.fromKey(this.item.type);
                if(type == null) {
                    type = TransactionType.resolve(this.item, this.account);
                }

                this.setAsOnlyItemType(type == null ? TransactionType.INCOME_ANY : type);
                return;
            }

            if(this.isSpecialItem()) {
                this.itemTypeAdapter.setItems(TransactionType.defaultTypes(this.account.typeId));
            } else {
                ArrayList types = TransactionType.typesFor(this.account.typeId, this.account.balance.total);
                // INIT is offered outside main mode while the account has fewer than 5 items. For
                // example, 3 items with none of type INIT append INIT to the end of the list.
                if(!this.mainMode && AppUtils.sizeOf(this.account.items) < 5) {
                    Iterator iterator = this.account.items.iterator();

                    // Offer the starting balance type only when the account has none yet.
                    while(true) {
                        // The iterator ran out without finding an INIT item, so the
                        // starting-balance type is appended.
                        if(!iterator.hasNext()) {
                            types.add(TransactionType.INIT);
                            break;
                        }

                        Transaction2 existing = (Transaction2)iterator.next();
                        if(TransactionType.INIT.key.equals(existing.type)) {
                            break;
                        }
                    }
                }

                this.itemTypeAdapter.setItems(types);
            }

            if(this.itemType != null) {
                // A type is already selected, so only the colors are redrawn and the selection
                // stays.
                this.itemTypeAdapter.notifyDataSetChanged();
            } else {
                this.itemTypeAdapter.selectFirst();
            }
        }

    }

    /**
     * Each capture reuses the helper's fixed file name, so a new photo overwrites the previous
     * one. The camera writes to the FileProvider URI passed as the output extra, and
     * handleActivityResult decodes it under purpose 702.
     */
    private void openCamera() {
        if(this.cameraHelper == null) {
            this.cameraHelper = new VForm.CameraHelper();
        }

        this.cameraHelper.createFile();
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        intent.putExtra("output", this.cameraHelper.fileUri());
        this.startActivityForPurpose(intent, 702);
    }

    /**
     * Opens the account search. In main mode the allowed kinds are the type's left ids for the
     * source and its right ids for the target, and the message becomes "form-main-source" or
     * "form-main-target". Outside main mode the kinds come from getCounterAccountTypes, side stays
     * empty so the message is "form-acc-", and the form's account is passed as linkedAccount.
     */
    private void showAccountList(SearchPurpose purpose) {
        Intent intent = new Intent(this.activity, ACSearch.class);
        SearchArguments arguments;
        (arguments = new SearchArguments()).searchType = AccountSnapshot.EntityType.account;
        String side = "";
        if(this.itemType != null && this.account != null) {
            arguments.purpose = purpose;
            if(this.mainMode) {
                switch(purpose) {
                    case source:
                        arguments.accountKinds = this.itemType.leftIds;
                        side = "source";
                        break;
                    case target:
                        arguments.accountKinds = this.itemType.rightIds;
                        side = "target";
                        break;
                    default:
                        break;
                }
            } else {
                // Outside main mode the picked account becomes the counter account, so only the
                // counter side's kinds are offered.
                arguments.accountKinds = this.getCounterAccountTypes();
            }
        }

        arguments.message = (this.mainMode?"form-main-":"form-acc-") + side;
        if(!this.mainMode) {
            arguments.linkedAccount = this.account;
        }

        this.activity.launchForResult(intent, arguments, new ParamResultListener() {
            // Nothing changes unless the result is RESULT_OK and the unwrapped holder carries
            // data.
            public void onResult(ActivityResult result, Intent data, ActivityHolder holder) {
                Account picked = null;
                if(result.getResultCode() == Activity.RESULT_OK) {
                    ActivityHolder unwrapped;
                    if((unwrapped = ActivityHolder.unwrap(holder)) == null || unwrapped.getData() == null) {
                        return;
                    }

                    if(unwrapped.getData() instanceof Account) {
                        picked = (Account)unwrapped.getData();
                    }

                    // In main mode the picked account replaces the form's own account rather than
                    // becoming a counter account, and only the rows and date label are redrawn.
                    if(VForm.this.mainMode) {
                        if(picked != null) {
                            VForm.this.account = picked;
                        }

                        VForm.this.updateAccountRows();
                        VForm.this.updateDateLabel();
                    } else if(picked == null || VForm.this.account != null && VForm.this.account.id == picked.id) {
                        VForm.this.awaitingResult = false;
                    } else if(picked.id > 0) {
                        if(VForm.this.item == null) {
                            VForm.this.item = new Transaction2();
                        }

                        VForm.this.item.counterItem = new Payment();
                        VForm.this.item.counterItem.account = picked;
                        Analytics.logEventWithParams("Form", "action:select-account");
                        // Resumes a save that was paused by submitItem; otherwise the form is just
                        // redrawn with the new account.
                        if(VForm.this.awaitingResult) {
                            VForm.this.submitItem();
                        } else {
                            VForm.this.refreshAll();
                        }
                    }
                }

            }
        });
        Analytics.logEventWithParams("Book", "showaccountlist:debts");
    }

    /**
     * Opens the category list. Results are ignored unless they are RESULT_OK and the holder's
     * status is not canceled.
     */
    private void openCategoryPicker() {
        Intent intent = new Intent(this.activity, ACCategories.class);
        ActivityHolder request = new ActivityHolder("accategories");
        this.activity.launchForResult(intent, request, new ParamResultListener() {
            public void onResult(ActivityResult result, Intent data, ActivityHolder holder) {
                if(result.getResultCode() == Activity.RESULT_OK && (holder == null || holder.status != ActivityStatus.canceled)) {
                    ApiResponse picked = ActivityHolder.dataOf(holder);
                    if(picked instanceof Category) {
                        if(VForm.this.item == null) {
                            VForm.this.item = new Transaction2();
                        }

                        VForm.this.item.category = (Category)picked;
                        Analytics.logEventWithParams("Form", "action:select-category");
                    } else {
                        VForm.this.askCategory = false;
                    }

                    if(VForm.this.awaitingResult) {
                        VForm.this.submitItem();
                    } else {
                        VForm.this.refreshAll();
                    }
                }

            }
        });
    }

    /**
     * Routed through setItemImage so imageSet becomes true. During an edit, uploadItemImage then
     * deletes the server file, and uploadImage finds no bytes to send.
     */
    private void clearItemImage() {
        this.setItemImage((Bitmap)null);
    }

    /**
     * Always replaces an existing rule with a new Schedule that uses the first preset frequency
     * and the first count choice. When a list is empty, that value keeps whatever the Schedule
     * constructor gives it.
     */
    private void ensureRepeatSettings() {
        if(this.item != null) {
            this.item.repeatRule = new Schedule();
            if(Schedule.getPresets().size() > 0) {
                this.item.repeatRule.frequency = (Period)Schedule.getPresets().get(0);
            }

            if(Schedule.getChoices().length > 0) {
                this.item.repeatRule.count = Schedule.getChoices()[0];
            }
        }

    }

    /**
     * A returned item that carries only the form account's id gets the form's Account object
     * attached before it reaches the listener. Items for other accounts pass through unchanged.
     */
    private void applyItem(Transaction2 changed) {
        if(changed.account == null) {
            int accountId = changed.accountId;
            if(accountId > 0 && this.account != null && accountId == this.account.id) {
                changed.account = this.account;
            }
        }

        if(this.listener != null) {
            this.listener.onItemChanged(changed);
        }

    }

    private void saveItem() {
        if(this.account != null) {
            int accountId = this.account.id;
            // In main mode the account may not exist on the server yet; create it first.
            if(accountId < 1 && this.mainMode) {
                this.activity.getStorage().addAccount(AppSession.getInstance().getBookId(), this.account.name, "", this.activity.currentSettings().getCurrency().currencyId, this.account.typeId, -1, new Callback() {
                    public void onResult(Object result) {
                        this.onAccountCreated((Account)result);
                    }

                    public void onAccountCreated(Account created) {
                        if(created.isSuccess()) {
                            VForm.this.account = created;
                            AppSession.getInstance().getPeriod().resetFlags();
                            VForm.this.saveItem();
                        }

                    }
                });
                return;
            }

            // A save click without a selected type, or while a request is in flight, is ignored.
            if(this.itemType != null && !this.isSending()) {
                if(this.item == null) {
                    this.item = new Transaction2();
                }

                double amount = this.getAmount();
                // A zero or empty amount saves nothing. Otherwise the typed value gets its sign
                // here: typing 50 on a reversed type stores -50.
                if(amount != 0.0D) {
                    this.item.amount = amount * (double)(this.isReversed() ? -1 : 1);
                    // A category is requested only when the item is not a starting balance and
                    // needsAccountSelection is false.
                    this.askCategory = this.needsTargetAccount();
                    if(!this.editing) {
                        // A counter account carried over from a template is dropped when the
                        // current type's side has no id array.
                        if(this.getCounterAccountTypes() == null) {
                            this.item.counterItem = null;
                        }

                        // When a category will be requested, a template's category is cleared so
                        // the user picks a new one.
                        if(this.askCategory) {
                            this.item.category = null;
                        }
                    }

                    this.submitItem();
                }
            }
        }

    }

    /**
     * Opens the system picker for any image type; handleActivityResult decodes the chosen URI
     * under purpose 701.
     */
    private void pickImage() {
        Intent intent;
        (intent = new Intent()).setType("image/*");
        intent.setAction("android.intent.action.GET_CONTENT");
        this.startActivityForPurpose(Intent.createChooser(intent, "Select Picture"), 701);
    }

    /**
     * Copies source into item and derives the date kind from it. A Transaction takes its date from
     * itemDate and other kinds from dueDate. If that date is null, date stays null, as resetState
     * left it.
     */
    private void loadItem(Transaction2 source, Boolean asTemplate) {
        this.item = this.copyItem(source, asTemplate);
        this.dateType = source.getKind();
        Date startDate;
        if(this.dateType == EntryKind.Transaction) {
            startDate = this.item.itemDate;
        } else {
            startDate = this.item.dueDate;
        }

        if(startDate != null) {
            this.date = new GregorianCalendar();
            this.date.setTime(startDate);
        }

        // A template takes its type from resolveIcon and stays a new entry. An edit leaves
        // itemType null, so updateTypeList later resolves and pins the stored type.
        if(asTemplate.booleanValue()) {
            this.itemType = source.resolveIcon(this.account);
        } else {
            this.itemType = null;
            this.editing = true;
        }

    }

    /**
     * Chooses the main-mode account among private accounts whose type is in the type's right ids,
     * or in its left ids when there are no right ids. Sections and kinds are scanned in order.
     */
    private void selectMainAccount() {
        if(this.mainMode && this.itemType != null) {
            int[] kinds;
            if(this.itemType.hasRightIds()) {
                kinds = this.itemType.rightIds;
            } else {
                kinds = this.itemType.leftIds;
            }

            if(kinds != null && kinds.length != 0) {
                // Without a loaded book or any sections, the current account is left unchanged.
                if(AppSession.getInstance().getPeriod().book == null || AppUtils.sizeOf(AppSession.getInstance().getPeriod().book.sections) == 0) {
                    return;
                }

                int savedId = -1;

                // A missing or non-numeric MAIN_ACCID preference leaves savedId at -1.
                try {
                    savedId = Integer.parseInt(AppUtils.getPrefString("MAIN_ACCID"));
                } catch (Exception e) {
                    ;
                }

                Account fallback = null;

                for(Workspace.Section section : (List<Workspace.Section>)AppSession.getInstance().getPeriod().book.sections) {
                    for(int kind : kinds) {
                        if(section.typeId == kind && AppUtils.sizeOf(section.items) > 0) {
                            for(Account candidate : (List<Account>)section.items) {
                                if(candidate.isPrivate()) {
                                    // The account saved by the last main-mode submit wins as soon
                                    // as it is met. Example: saved id 42 with private accounts 17
                                    // and then 42 selects 42.
                                    if(savedId > 0 && savedId == candidate.id) {
                                        this.account = candidate;
                                        return;
                                    }

                                    if(fallback == null) {
                                        // With no saved id, the first private match is taken at
                                        // once. With a saved id that is never met, the first match
                                        // kept as fallback is used: 17 in the example above. A
                                        // savedId of 0 also ends on the fallback.
                                        if(savedId < 0) {
                                            this.account = candidate;
                                            return;
                                        }

                                        fallback = candidate;
                                    }
                                }
                            }
                        }
                    }
                }

                if(fallback != null) {
                    this.account = fallback;
                }
            }
        }

    }

    /**
     * Keeps a counter account for new main-mode items. An existing counter account is kept when
     * its type id is among the counter kinds. Otherwise it is cleared.
     */
    private void updateCounterAccountTypes() {
        if(this.mainMode && !this.editing && this.account != null && this.item != null) {
            int[] kinds;
            if((kinds = this.getCounterAccountTypes()) == null) {
                return;
            }

            boolean found = false;
            if(this.item.counterItem != null && this.item.counterItem.account != null) {
                for(int kind : kinds) {
                    if(this.item.counterItem.account.typeId == kind) {
                        found = true;
                        break;
                    }
                }
            }

            if(!found) {
                this.item.counterItem = null;

                // Only kinds 1, 3, 4 and 5 that differ from the form account's type are tried. The
                // first one for which the period has a first category item becomes the counter
                // account, and the loop stops there.
                for(int kind : kinds) {
                    if((kind == 1 || kind == 3 || kind == 4 || kind == 5) && this.account.typeId != kind) {
                        Account counterAccount = this.activity.appState().getPeriod().findFirstCategoryItem(kind);
                        if(counterAccount != null) {
                            this.item.counterItem = new Payment();
                            this.item.counterItem.account = counterAccount;
                            found = true;
                        }
                    }

                    if(found) {
                        return;
                    }
                }
            }
        }

    }

    /**
     * Runs only for an item with a server id of 1 or more. Otherwise nothing happens and the
     * listener is not told.
     */
    private void uploadImage(final Transaction2 savedItem) {
        if(savedItem != null && savedItem.transactionId >= 1) {
            final byte[] bytes;
            // A null or empty result from compressBitmap counts as no image, and the item is
            // handed straight to applyItem.
            if((bytes = compressBitmap(this.itemImage)) != null && bytes.length > 0) {
                // The size is integer-divided by 104857 and then multiplied by 0.1. For example,
                // 300000 bytes gives 2, which is logged as 0.2.
                Analytics.logEventWithParams("Form", "item-have-image:yes", "attachment-size:" + bytes.length / 104857 * 0.1 + "MB");
                this.setImageProgress(true);
                // Asks for an upload URL for one JPEG of this length, then sends the same bytes to
                // the first URL returned.
                this.activity.getStorage().getItemFileUploadUrls(savedItem.transactionId, "image/jpeg", bytes.length, new Callback() {
                    public void onResult(Object result) {
                        this.onUploadResult((FileList)result);
                    }

                    public void onUploadResult(FileList fileList) {
                        if(fileList.isSuccess()) {
                            if(AppUtils.sizeOf(fileList.files) > 0) {
                                UploadedFile uploadedFile = (UploadedFile)fileList.files.get(0);
                                ApiClient client = new ApiClient(VForm.this.activity.getApplicationContext());
                                client.upload(uploadedFile.url, bytes, "image/jpeg", uploadedFile.expires, new ResponseListener() {
                                    public void onResponse(JSONObject response) {
                                        // The upload callback is moved to the UI thread, and the
                                        // item is handed to the listener 2000 ms later, when the
                                        // progress overlay is hidden.
                                        VForm.this.activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                                                    public void run() {
                                                        VForm.this.applyItem(savedItem);
                                                        VForm.this.setImageProgress(false);
                                                    }
                                                }, 2000L);
                                            }
                                        });
                                    }
                                });
                            }
                        } else {
                            // When no upload URL is granted, the item still reaches the listener
                            // before the error is shown, so the saved entry is not lost.
                            VForm.this.setImageProgress(false);
                            VForm.this.applyItem(savedItem);
                            VForm.this.activity.showError(fileList, "Form");
                        }
                    }
                });
            } else {
                Analytics.logEventWithParams("Form", "item-have-image:no");
                this.applyItem(savedItem);
            }
        }

    }

    /**
     * A locally chosen image is passed to the gallery through the static ACAccount.sharedBitmap
     * with the "formimage" flag. Otherwise the first server attachment is opened through a
     * download URL in a one-element list. With neither, nothing opens.
     */
    private void showImage() {
        if(this.imageSet) {
            Intent intent = new Intent(this.activity, ACImageGallery.class);
            ACAccount.sharedBitmap = this.itemImage;
            intent.putExtra("formimage", 1);
            this.activity.startActivity(intent);
        } else if(this.item != null && AppUtils.sizeOf(this.item.files) > 0) {
            Attachment attachment = (Attachment)this.item.files.get(0);
            this.activity.getStorage().getItemFileDownloadUrl(attachment.fileId, attachment.itemId, new Callback() {
                public void onResult(Object result) {
                    this.onDownloadUrl((DownloadUrl)result);
                }

                public void onDownloadUrl(DownloadUrl downloadUrl) {
                    if(downloadUrl.isSuccess()) {
                        ArrayList urls = new ArrayList();
                        urls.add(downloadUrl.url);
                        Intent intent;
                        (intent = new Intent(VForm.this.activity, ACImageGallery.class)).putExtra("position", 0);
                        intent.putExtra("data", urls);
                        VForm.this.activity.startActivity(intent);
                    }

                }
            });
        }

    }

    /**
     * The inverse of needsAccountSelection, except that a starting balance always gives false.
     */
    private boolean needsTargetAccount() {
        return this.isSpecialItem()?false:!this.needsAccountSelection();
    }

    /**
     * The cases are checked in order, and the first match decides. Main mode gives false; an
     * existing category gives true; a starting balance gives true only while editing; a type with
     * both left and right ids gives true; no account gives false. The last case goes by account
     * type id: 2 gives true, while 1, 3, 4 or 5 give false. The result shows the category row and,
     * through needsTargetAccount, turns off the category prompt.
     */
    public boolean needsAccountSelection() {
        if(this.mainMode) {
            return false;
        } else if(this.item != null && this.item.category != null) {
            return true;
        } else if(this.isSpecialItem()) {
            return this.isEditingItem();
        } else if(this.itemType != null && AppUtils.lengthOf(this.itemType.leftIds) > 0 && AppUtils.lengthOf(this.itemType.rightIds) > 0) {
            return true;
        } else if(this.account == null) {
            return false;
        } else {
            int typeId;
            if((typeId = this.account.typeId) != 1 && typeId != 3 && typeId != 4 && typeId != 5) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * The row is hidden when there is no type, or outside main mode when there is no stored
     * counter account and the type has one side. The else branch assumes itemType is non-null.
     */
    private void updateAccountRows() {
        boolean hasCounterAccount;
        if(this.editing && this.item != null && this.item.counterItem != null && this.item.counterItem.account != null) {
            hasCounterAccount = true;
        } else {
            hasCounterAccount = false;
        }

        boolean bothSides = this.itemType != null && this.itemType.hasBothSides();
        if(this.itemType == null || !hasCounterAccount && !this.mainMode && !bothSides) {
            this.accountRow.setVisibility(View.GONE);
            this.targetButton.setText(ResourceIds2.targetLabel);
            this.sourceButton.setText(ResourceIds2.sourceLabel);
            this.hintText.setText("");
        } else {
            this.accountRow.setVisibility(View.VISIBLE);
            // The small source icon is shown only when editing an item.
            this.sourceIcon.setVisibility(this.editing ? View.VISIBLE : View.GONE);
            Account sourceAccount = this.getSourceAccount();
            Account targetAccount = this.getTargetAccount();
            if(this.itemType.hasLeftIds()) {
                this.sourceButton.setVisibility(View.VISIBLE);
                if(sourceAccount != null) {
                    this.sourceButton.setText(this.accountLabelFor(sourceAccount));
                } else {
                    this.sourceButton.setText(ResourceIds2.sourceLabel);
                }
            } else {
                this.sourceButton.setVisibility(View.GONE);
                // A one-sided type hides the missing button, and the hint names the other side in
                // lower case, prefixed with "*", for example "*target".
                this.hintText.setText("*" + this.activity.resolveString(ResourceIds2.targetLabel).toLowerCase());
            }

            if(this.itemType.hasRightIds()) {
                this.targetButton.setVisibility(View.VISIBLE);
                if(targetAccount != null) {
                    this.targetButton.setText(this.accountLabelFor(targetAccount));
                } else {
                    this.targetButton.setText(ResourceIds2.targetLabel);
                }
            } else {
                this.targetButton.setVisibility(View.GONE);
                this.hintText.setText("*" + this.activity.resolveString(ResourceIds2.sourceLabel).toLowerCase());
            }

            // The arrow between the two buttons appears only when both sides exist. A one-sided
            // type shows the hint instead.
            if(this.itemType.hasBothSides()) {
                this.targetIcon.setVisibility(View.VISIBLE);
                this.hintText.setVisibility(View.GONE);
            } else {
                this.targetIcon.setVisibility(View.GONE);
                this.hintText.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Expanding shows the numpad area and makes the header transparent. An edited item gets the
     * reset button and the edit label. A new item gets its type's label, upper-cased, in main mode
     * or once the amount is positive, and the save label otherwise. Collapsing restores the
     * neutral card, the hint header and the save label. The type list is redrawn only when numpad
     * visibility actually changes, because its colors depend on it.
     */
    private void setDetailsExpanded(boolean expanded) {
        boolean changed = this.isNumpadShown() != expanded;
        if(expanded) {
            // setSaveButtonEnabled also paints the card positive or negative; the collapsed branch
            // instead sets the neutral card color directly.
            this.setSaveButtonEnabled(true);
            this.numpadLayout.setVisibility(View.VISIBLE);
            this.headerLayout.setBackgroundColor(0);
            if(this.isEditingItem()) {
                this.calcButton.setVisibility(View.VISIBLE);
                this.actionLabel.setText(ResourceIds2.editLabel);
            } else {
                this.calcButton.setVisibility(View.GONE);
                if(this.mainMode) {
                    this.repeatingSection.setVisibility(View.GONE);
                }

                double amount = this.getAmount();
                if(this.itemType != null && (this.mainMode || amount > 0.0D)) {
                    this.actionLabel.setText(this.itemType.getLabel().toUpperCase());
                } else {
                    this.actionLabel.setText(ResourceIds2.saveLabel);
                }
            }
        } else {
            this.card.setCardBackgroundColor(AppUtils.getColor(this.activity, ColorIds.cardBackground));
            this.calcButton.setVisibility(View.GONE);
            this.actionLabel.setText(ResourceIds2.saveLabel);
            this.headerLayout.setBackgroundColor(AppUtils.getColor(this.activity, ColorIds.hint));
            this.numpadLayout.setVisibility(View.GONE);
        }

        // The values 8 and 0 are View.GONE and View.VISIBLE, so cancel is hidden while editing an
        // item.
        this.cancelButton.setVisibility(this.isEditingItem()?8:0);
        this.cancelButton.setColorFilter(AppUtils.getColor(this.activity, expanded?ColorIds.textPrimary:ColorIds.textSecondary));
        this.simpleModeButton.setColorFilter(AppUtils.getColor(this.activity, expanded?ColorIds.textPrimary:ColorIds.textSecondary));
        if(changed) {
            this.itemTypeAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Shows the category row when needsAccountSelection is true. A chosen category is shown
     * upper-cased, and it can be removed only on new items. With no category and a hidden row, the
     * button keeps its previous text.
     */
    private void updateCategoryRow() {
        boolean visible = this.needsAccountSelection();
        this.imageRow.setVisibility(visible ? View.VISIBLE : View.GONE);
        if(this.item != null && this.item.category != null) {
            this.categoryButton.setText(("" + this.item.category.name).toUpperCase());
            this.categoryButton.setTextColor(AppUtils.getColor(this.getContext(), ColorIds.textPrimary));
            this.removeCategoryButton.setVisibility(this.editing ? View.GONE : View.VISIBLE);
        } else if(visible) {
            this.categoryButton.setText(ResourceIds2.categoryLabel);
            this.categoryButton.setTextColor(AppUtils.getColor(this.getContext(), ColorIds.hint));
            this.removeCategoryButton.setVisibility(View.GONE);
        }

    }

    /**
     * Shows the rate view for the two accounts and the signed amount, starting from rate, which is
     * 0 when no rate is known. A returned rate is stored on the counter item and submitItem runs
     * again. Dismissing it returns focus to the numpad.
     */
    private void showExchange(Account fromAccount, Account toAccount, double amount, double rate) {
        this.exchangeView.setVisibility(View.VISIBLE);
        this.exchangeView.bind(this.activity, fromAccount, toAccount, amount, rate, new Callback() {
            public void onResult(Object result) {
                this.onRateResult((Double)result);
            }

            public void onRateResult(Double rate) {
                VForm.this.exchangeView.setVisibility(View.GONE);
                if(rate != null) {
                    VForm.this.amountEdited = true;
                    VForm.this.item.counterItem.rate = rate.doubleValue();
                    VForm.this.submitItem();
                } else {
                    VForm.this.setFocusState(true);
                }

            }
        });
    }

    private void showImageMenu() {
        // Images are offered only under the plan checked here; otherwise the feature page opens
        // for "add-image".
        if(AccountSession.isSpecialPlan()) {
            DialogBuilder menu = DialogBuilder.create(this.activity, "", "").addButton(ResourceIds2.galleryLabel, DrawableRes.galleryIcon, new ItemAction() {
                public void run() {
                    VForm.this.pickImage();
                    Analytics.logEventWithParams("Form", "action:image-menu-gallery");
                }
            }).addButton(ResourceIds2.cameraLabel, DrawableRes.cameraIcon, new ItemAction() {
                public void run() {
                    VForm.this.openCamera();
                    Analytics.logEventWithParams("Form", "action:image-menu-camera");
                }
            });
            // Show and delete are added only when there is something to show: a local image set in
            // this session or a server attachment.
            if(this.itemImage != null && this.imageSet || this.item != null && AppUtils.sizeOf(this.item.files) > 0) {
                menu.addButton(ResourceIds2.showImageLabel, DrawableRes.galleryIcon, new ItemAction() {
                    public void run() {
                        VForm.this.showImage();
                        Analytics.logEventWithParams("Form", "action:image-menu-show");
                    }
                }).addButton(ResourceIds2.deleteLabel, DrawableRes.deleteIcon, new ItemAction() {
                    public void run() {
                        VForm.this.clearItemImage();
                        Analytics.logEventWithParams("Form", "action:image-menu-delete");
                    }
                });
            }

            menu.show();
        } else {
            Analytics.logEventWithParams("Form", "log:image-requires-pro");
            AppUtils.openMoreFeatures(this.activity, "add-image", "");
        }

        Analytics.logEventWithParams("Feature", "feature:item-image-settings");
    }

    /**
     * Gives "??" for a null account, or when the account has no unit and there is no user. For
     * example, "Cash" in a currency other than the settings currency becomes "Cash" plus the
     * formatted unit.
     */
    private String accountLabelFor(Account target) {
        // When the target's unit is null, only the name is shown.
        if(target != null && (target.unit != null || this.activity.appState().getUser() != null)) {
            String name = target.name;
            // Show the currency only when it differs from the default one.
            if(target.unit != null && this.activity.currentSettings().getCurrency().currencyId != target.unit.currencyId) {
                return name + " " + AppUtils.formatCurrency(target.unit);
            }

            return name;
        }

        return "??";
    }

    /**
     * Sets the date-kind controls. Main mode shows the type row without the upcoming or repeating
     * buttons. A starting balance hides the row. Otherwise the buttons follow dateType. It always
     * ends by updating the total row and the date label.
     */
    private void updateTypeButtons() {
        if(this.mainMode) {
            this.typeRow.setVisibility(View.VISIBLE);
            this.repeatingButton.setVisibility(View.GONE);
            this.upcomingButton.setVisibility(View.GONE);
            this.repeatOptions.setVisibility(View.GONE);
        } else if(this.itemType != TransactionType.INIT && !this.isSpecialItem()) {
            this.typeRow.setVisibility(View.VISIBLE);
            // Disabled while editing, so an existing item cannot be turned into a repeating one.
            this.repeatingButton.setEnabled(!this.editing);
            switch(this.dateType) {
                case Upcoming:
                    this.repeatOptions.setVisibility(View.GONE);
                    this.repeatingButton.setVisibility(View.GONE);
                    this.upcomingButton.setVisibility(View.GONE);
                    break;
                case Transaction:
                    this.repeatingButton.setVisibility(this.editing ? View.GONE : View.VISIBLE);
                    this.upcomingButton.setVisibility(View.VISIBLE);
                    this.repeatOptions.setVisibility(View.GONE);
                    break;
                // Entering repeating mode makes sure the item has a rule, so the summary and total
                // rows have a frequency and count to show.
                case Repeating:
                    this.repeatOptions.setVisibility(View.VISIBLE);
                    this.repeatingButton.setVisibility(View.GONE);
                    this.upcomingButton.setVisibility(View.GONE);
                    if(this.item == null) {
                        this.item = new Transaction2();
                    }

                    if(this.item.repeatRule == null) {
                        this.ensureRepeatSettings();
                    }
                    break;
                default:
                    break;
            }
        } else {
            this.typeRow.setVisibility(View.GONE);
            this.repeatOptions.setVisibility(View.GONE);
        }

        this.updateTotalRow();
        this.updateDateLabel();
    }

    /**
     * Opens registration only when the account is not confirmed yet. It is called when an add
     * fails with an error in AppUtils' second set.
     */
    private void showRegisterPrompt() {
        Analytics.logEventWithParams("Form", "log:show-register");
        if(!AccountSession.isConfirmed()) {
            ACRegister.startForPurpose(this.activity, true, "form", new Callback() {
                public void onResult(Object result) {
                    this.onRegisterResult((RegisterArgs)result);
                }

                public void onRegisterResult(RegisterArgs registerResult) {
                    if(registerResult != null && registerResult.resultOk) {
                        AccountSession.isConfirmed();
                    }

                }
            });
        }

    }

    /**
     * New upcoming and repeating items are moved to tomorrow at 10:00 unless their date is already
     * at or after that time. Then the button shows either the formatted date or the kind's
     * placeholder.
     */
    private void updateDateLabel() {
        switch(this.dateType) {
            case Upcoming:
            case Repeating:
                if(!this.editing) {
                    this.setDateTomorrow(false);
                }
                break;
            default:
                break;
        }

        if(this.date == null) {
            switch(this.dateType) {
                case Upcoming:
                    this.dateButton.setText(ResourceIds2.upcomingDateLabel);
                    break;
                case Transaction:
                    this.dateButton.setText(this.activity.resolveString(ResourceIds2.dateLabel) + ": " + this.activity.resolveString(ResourceIds2.nowLabel));
                    break;
                case Repeating:
                    this.dateButton.setText(ResourceIds2.repeatStartLabel);
                    break;
                default:
                    break;
            }

            // Without a date, the clear button is hidden and the placeholder is drawn in the hint
            // color.
            this.dateButton.setTextColor(AppUtils.getColor(this.getContext(), ColorIds.hint));
            this.clearDateButton.setVisibility(View.GONE);
        } else {
            this.dateButton.setText(AppUtils.formatDateTime(this.date.getTime()));
            this.dateButton.setTextColor(AppUtils.getColor(this.getContext(), ColorIds.textPrimary));
            this.clearDateButton.setVisibility(View.VISIBLE);
        }

        this.updateRepeatSummary();
    }

    /**
     * The offered counts are built for the first preset frequency. The chosen index is applied to
     * Schedule.getChoices(), and an index outside that array is ignored. The analytics line is
     * logged even when the dialog returns nothing.
     */
    private void pickRepeatCount() {
        List options = Arrays.asList(Schedule.countOptions((Period)AppUtils.getItemAt(Schedule.getPresets(), 0)));
        ListDialogView.showSimpleStringDialog(this.activity, this.activity.resolveString(ResourceIds2.repeatingLabel), options, new ItemCallback() {
            public void onItemSelected(ListItem selected) {
                if(selected != null && selected.index > -1) {
                    if(VForm.this.item == null) {
                        VForm.this.item = new Transaction2();
                    }

                    if(VForm.this.item.repeatRule == null) {
                        VForm.this.item.repeatRule = new Schedule();
                    }

                    if(Schedule.getChoices().length > selected.index) {
                        VForm.this.item.repeatRule.count = Schedule.getChoices()[selected.index];
                        VForm.this.updateDateLabel();
                        VForm.this.updateTotalRow();
                        Analytics.logEventWithParams("Form", "selected-repeat-count:" + VForm.this.item.repeatRule.count);
                    }
                }

                Analytics.logEventWithParams("Form", "action:select-repeat-count");
            }
        });
    }

    /**
     * Copies the note and amount from an item with a non-zero amount. Otherwise it clears both and
     * returns to the Transaction kind. It then refreshes the amount state, the type list (which
     * may select the first type), all rows and the move button, in that order.
     */
    private void loadItemFields() {
        if(this.item != null && this.item.amount != 0.0D) {
            this.noteField.setText(this.item.description);
            this.setAmountText(this.item.amount);
            this.setDateType(this.item.getKind());
        } else {
            this.noteField.setText("");
            this.setAmountText("");
            this.setDateType(EntryKind.Transaction);
        }

        this.updateAmountState();
        this.updateTypeList();
        this.refreshAll();
        this.updateMoveButton();
    }

    /**
     * Sets the rule's frequency to the preset at the chosen index. Only the date label and summary
     * are refreshed, not the total row.
     */
    private void pickRepeatType() {
        ListDialogView.showSimpleStringDialog(this.activity, this.activity.resolveString(ResourceIds2.repeatTypeLabel), Schedule.getPresetNames(), new ItemCallback() {
            public void onItemSelected(ListItem selected) {
                if(selected != null && selected.index > -1) {
                    if(VForm.this.item == null) {
                        VForm.this.item = new Transaction2();
                    }

                    if(VForm.this.item.repeatRule == null) {
                        VForm.this.item.repeatRule = new Schedule();
                    }

                    VForm.this.item.repeatRule.frequency = (Period)AppUtils.getItemAt(Schedule.getPresets(), selected.index);
                    VForm.this.updateDateLabel();
                    // "-" is logged when no preset exists at that index.
                    Analytics.logEventWithParams("Form", "selected-repeat-type:" + (VForm.this.item.repeatRule.frequency != null?VForm.this.item.repeatRule.frequency.code:"-"));
                }

                Analytics.logEventWithParams("Form", "action:select-repeat-type");
            }
        });
    }

    /**
     * The overlay belongs to the activity, not to this form, and the call is posted to the UI
     * thread because upload callbacks call it.
     */
    private void setImageProgress(final boolean visible) {
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                ((FrameLayout)VForm.this.activity.findViewById(ResourceIds.imageProgress)).setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void onEmptyHook() {
    }

    private void uploadItemImage() {
        if(this.item != null) {
            // A replaced image is removed on the server before the new one is uploaded.
            if(this.editing && this.imageSet && AppUtils.sizeOf(this.item.files) > 0) {
                Attachment attachment = (Attachment)this.item.files.get(0);
                this.activity.getStorage().deleteItemFile(attachment.fileId, attachment.itemId, new Callback() {
                    public void onResult(Object result) {
                        this.onDeleteResult((ApiResponse)result);
                    }

                    public void onDeleteResult(ApiResponse response) {
                        // The delete result is not checked; the new image, or none, is processed
                        // either way.
                        response.isSuccess();
                        VForm.this.uploadImage(VForm.this.item);
                    }
                });
            } else {
                this.uploadImage(this.item);
            }
        }

    }

    /**
     * Redraws every row from the current state; updateTypeButtons also updates the total and date
     * labels.
     */
    private void refreshAll() {
        this.updateTypeButtons();
        this.updateDateRow();
        this.updateAccountRows();
        this.updateCategoryRow();
        this.updateImageVisibility();
        this.onEmptyHook();
    }

    private double getAmount() {
        return AppUtils.getAmount(this.amountField);
    }

    /**
     * Example: a reversed type returns its rightIds and an unreversed one its leftIds. Without a
     * type it returns an empty array, not null.
     */
    private int[] getCounterAccountTypes() {
        return this.itemType != null?(this.isReversed()?this.itemType.rightIds:this.itemType.leftIds):new int[0];
    }

    /**
     * When not reversed, the counter account sits on the source side and the form's account on the
     * target side. Reversed swaps them. Null when the type has no left ids.
     */
    private Account getSourceAccount() {
        return this.itemType != null && this.itemType.hasLeftIds()?(this.isReversed()?this.account:(this.item != null && this.item.counterItem != null?this.item.counterItem.account:null)):null;
    }

    private Account getTargetAccount() {
        // itemType must be non-null here. The only caller, updateAccountRows, reaches this line
        // only in its branch where the type is set.
        return !this.itemType.hasRightIds()?null:(!this.isReversed()?this.account:(this.item != null && this.item.counterItem != null?this.item.counterItem.account:null));
    }

    /**
     * The repeating section is hidden in repeating mode and in main mode. The image button is
     * disabled for repeating items once an item exists.
     */
    private void updateImageVisibility() {
        if(this.dateType != EntryKind.Repeating && !this.mainMode) {
            this.repeatingSection.setVisibility(View.VISIBLE);
        } else {
            this.repeatingSection.setVisibility(View.GONE);
        }

        if(this.item != null && this.dateType == EntryKind.Repeating) {
            this.imageButton.setEnabled(false);
        } else {
            this.imageButton.setEnabled(true);
        }

        // Unless the image changed in this session, the preview loads the first server attachment
        // or is hidden and the local bitmap is dropped.
        if(!this.imageSet) {
            if(this.item != null && AppUtils.sizeOf(this.item.files) > 0) {
                this.setOriginalImage((Attachment)this.item.files.get(0));
            } else {
                this.imagePreview.setVisibility(View.INVISIBLE);
                this.itemImage = null;
            }
        }

    }

    /**
     * In repeating mode, it shows the start description for the frequency and the chosen date, or
     * now when no date is set, along with the frequency label and the count text. Otherwise it
     * shows placeholders.
     */
    private void updateRepeatSummary() {
        if(this.dateType == EntryKind.Repeating && this.item != null && this.item.repeatRule != null) {
            Schedule schedule = this.item.repeatRule;
            this.repeatSummary.setText(Schedule.describeDate(schedule.frequency, this.date != null?this.date.getTime():new Date()));
            this.repeatTypeButton.setText(this.item.repeatRule.frequency.label);
            this.repeatCountButton.setText(Schedule.describeCount(schedule.frequency, schedule.count));
            this.repeatSummary.setVisibility(View.VISIBLE);
        } else {
            this.repeatSummary.setVisibility(View.GONE);
            this.repeatTypeButton.setText(ResourceIds2.repeatTypeLabel);
            this.repeatCountButton.setText("??");
        }

    }

    /**
     * The simple-mode button appears only outside main mode, for account types 2 or 7, for a
     * confirmed user whose id matches the settings' user id.
     */
    private void updateMoveButton() {
        if(!this.mainMode && this.account != null && (this.account.typeId == 2 || this.account.typeId == 7) && this.activity.appState().getUser() != null && AccountSession.isConfirmed() && this.activity.currentSettings().userId == this.activity.appState().getUser().userId) {
            this.simpleModeButton.setVisibility(View.VISIBLE);
        } else {
            this.simpleModeButton.setVisibility(View.GONE);
        }

    }

    /**
     * Example: amount 25 with a count of 12 shows formatAmount(25) × 12 = formatAmount(300), plus
     * the account's global symbol when it has one. The row is hidden unless a repeating rule has a
     * positive count.
     */
    private void updateTotalRow() {
        if(this.dateType == EntryKind.Repeating && this.item != null && this.item.repeatRule != null && this.item.repeatRule.count > 0) {
            this.totalRow.setVisibility(View.VISIBLE);
            double amount = this.getAmount();
            StringBuilder builder = (new StringBuilder()).append(AppUtils.formatAmount(Double.valueOf(amount))).append(" \u00d7 ").append(this.item.repeatRule.count).append(" = ").append(AppUtils.formatAmount(Double.valueOf(amount * (double)this.item.repeatRule.count)));
            String suffix;
            if(this.account != null && this.account.unit != null && !AppUtils.isEmpty(this.account.unit.symbolGlobal)) {
                suffix = " " + this.account.unit.symbolGlobal;
            } else {
                suffix = "";
            }

            this.totalText.setText(builder.append(suffix).toString());
        } else {
            this.totalRow.setVisibility(View.GONE);
        }

    }

    /**
     * Clears entry state but keeps mainMode, and keeps the account outside main mode. Field texts
     * are not cleared here; loadItemFields does that.
     */
    private void resetState() {
        if(this.mainMode) {
            this.account = null;
        }

        this.item = null;
        this.itemType = null;
        this.startingBalance = false;
        this.editing = false;
        this.amountEdited = false;
        this.askCategory = true;
        this.date = null;
        this.dateType = EntryKind.Transaction;
        this.itemImage = null;
        this.imageSet = false;
        this.numpad.hidePanel();
        this.exchangeView.setVisibility(View.GONE);
    }

    /**
     * Re-entrant save step. It assumes item and itemType are set. It returns early to ask for a
     * counter account, a rate or a category, and each prompt calls it again when answered. It
     * clears awaitingResult first, so only the prompt opened on this pass can set it again.
     */
    private void submitItem() {
        this.awaitingResult = false;
        boolean upcoming = this.dateType == EntryKind.Upcoming;
        String repeatRule;
        if(this.dateType == EntryKind.Repeating) {
            Schedule schedule = this.item.repeatRule;
            repeatRule = schedule != null ? schedule.serialize() : null;
            // A repeating item is sent as upcoming, with its serialized rule.
            upcoming = true;
        } else {
            repeatRule = null;
        }

        int counterAccountId;
        if(this.item.counterItem != null && this.item.counterItem.account != null) {
            counterAccountId = this.item.counterItem.account.id;
        } else {
            counterAccountId = -1;
        }

        // A new item whose type has both sides cannot be saved without a counter account. The
        // search opens on the counter side (target when reversed), and the answer resumes this
        // method.
        if(!this.editing && this.itemType.hasBothSides() && counterAccountId < 0) {
            this.awaitingResult = true;
            this.showAccountList(this.isReversed() ? SearchPurpose.target : SearchPurpose.source);
            Analytics.logEventWithParams("Form", "log:ask-target");
            return;
        }

        // Both sides default to -1 when they have no unit, so two accounts without units do not
        // need a rate, while accounts with different currency ids do.
        int currencyId = this.account.unit != null ? this.account.unit.currencyId : -1;
        Payment counterItem = this.item.counterItem;
        CurrencyInfo counterCurrency;
        if(counterItem != null && counterItem.account != null) {
            counterCurrency = counterItem.account.unit;
        } else {
            counterCurrency = null;
        }

        int counterCurrencyId = counterCurrency != null ? counterCurrency.currencyId : -1;
        boolean needsExchange = counterItem != null && counterItem.account != null && currencyId != counterCurrencyId;
        double knownRate;
        boolean askRate;
        // An edit with differing currencies always asks once, starting from the stored rate. After
        // the view answers, amountEdited skips this branch. A new item is asked only while its
        // rate is still 0.
        if(this.editing && needsExchange && !this.amountEdited) {
            knownRate = counterItem.rate;
            askRate = true;
        } else {
            askRate = needsExchange && counterItem.rate == 0.0D;
            knownRate = 0.0D;
        }

        if(askRate) {
            this.setFocusState(false);
            this.showExchange(this.account, this.item.counterItem.account, this.item.amount, knownRate);
            return;
        }

        double rate;
        // Without an exchange, rate is sent as 0, and addItem's has-rate flag is then false.
        if(!needsExchange || (rate = counterItem.rate) == 0.0D) {
            rate = 0.0D;
        }

        Category category = this.item.category;
        int categoryId = category != null ? category.id : 0;
        // A category id of 0 means none.
        if(this.askCategory && categoryId == 0) {
            this.awaitingResult = true;
            this.openCategoryPicker();
            Analytics.logEventWithParams("Form", "log:ask-category");
            return;
        }

        Date time;
        if(this.date != null) {
            time = this.date.getTime();
            if(!this.editing) {
                Analytics.logEventWithParams("Form", "save-item-date:set");
            }
        } else {
            time = new Date();
            if(!this.editing) {
                Analytics.logEventWithParams("Form", "save-item-date:not-set");
            }
        }

        String typeKey = this.itemType.key;
        if(this.isSpecialItem()) {
            typeKey = TransactionType.INIT.key;
            if(!this.editing) {
                // A starting balance is dated just before the earliest existing item.
                Date earliest = new Date();
                if(AppUtils.sizeOf(this.account.items) > 0) {
                    Calendar calendar = Calendar.getInstance();
                    boolean found = false;
                    for(Transaction2 existing : (List<Transaction2>)this.account.items) {
                        // The earliest existing item date is found. For example, if it is at
                        // 09:00:00, the balance gets 08:59:59.
                        if(earliest.compareTo(existing.itemDate) > 0) {
                            earliest = existing.itemDate;
                            found = true;
                        }
                    }

                    if(found) {
                        calendar.setTime(earliest);
                        calendar.add(Calendar.SECOND, -1);
                        earliest = calendar.getTime();
                    }
                }

                Date startDate = this.account.creationDate;
                // An account creation date earlier than that moment is used instead.
                time = startDate != null && startDate.compareTo(earliest) < 0 ? this.account.creationDate : earliest;
            }

            // A starting balance is always sent as a plain item: not upcoming, with no rule, no
            // counter account and no rate.
            upcoming = false;
            repeatRule = null;
            counterAccountId = -1;
            rate = 0.0D;
        }

        this.setSending(true);
        String typeName = "";
        if(this.item != null && this.editing) {
            Analytics.logEventWithParams("Form", "log:update-item");
            DefterApi storage = this.activity.getStorage();
            // An update sends only amount, note, time, category, upcoming state and rate; type,
            // repeat rule and counter account are not sent.
            storage.updateItem(this.item.transactionId, this.item.amount, "" + this.noteField.getText(), time, categoryId, Transaction2.upcomingState(upcoming, false), rate, new Callback() {
                public void onResult(Object result) {
                    this.onSaved((Transaction2)result);
                }

                public void onSaved(Transaction2 saved) {
                    VForm.this.setSending(false);
                    AppSession.getInstance().getPeriod().resetFlags();
                    if(saved.isSuccess()) {
                        // uploadItemImage replaces or removes the server image as needed and then
                        // hands the item to the listener.
                        VForm.this.uploadItemImage();
                    } else {
                        VForm.this.activity.showError(saved, "Form");
                    }

                }
            });
            return;
        }

        if(this.mainMode) {
            // Stored so the next main-mode form starts on the same account through
            // selectMainAccount.
            AppUtils.putPref("MAIN_ACCID", "" + this.account.id);
        }

        DefterApi storage = this.activity.getStorage();
        storage.addItem(this.account.id, typeKey, this.item.amount, "" + this.noteField.getText(), time, categoryId, Transaction2.upcomingState(upcoming, false), repeatRule, counterAccountId, rate != 0.0D, rate, new Callback() {
            public void onResult(Object result) {
                this.onAdded((Transaction2)result);
            }

            public void onAdded(Transaction2 added) {
                VForm.this.setSending(false);
                AppSession.getInstance().getPeriod().resetFlags();
                if(VForm.this.dateType == EntryKind.Upcoming || VForm.this.dateType == EntryKind.Repeating) {
                    // Upcoming and repeating adds also set the period's history flag after the
                    // reset.
                    AppSession.getInstance().getPeriod().sessionFlags.historyDirty = true;
                }

                if(added.isSuccess()) {
                    VForm.this.uploadImage(added);
                } else if(AppUtils.requiresPro(added)) {
                    AppUtils.openMoreFeatures(VForm.this.activity, "repeating-requires-pro", AppUtils.getLocalizedSuffix(VForm.this.activity, "" + added.errorCode, true));
                } else if(AppUtils.isTypeInSecondSet(added)) {
                    VForm.this.showRegisterPrompt();
                } else {
                    VForm.this.activity.showError(added, "Form");
                }

            }
        });
        // typeName and the analytics line are computed right after the request is queued, from the
        // form state at that moment.
        switch(this.dateType) {
            case Upcoming:
                typeName = "upcoming";
                break;
            case Transaction:
                typeName = "transaction";
                break;
            case Repeating:
                typeName = "repeating";
                break;
            default:
                break;
        }

        Analytics.logEventWithParams("Form", "log:add-item",
                "item-code:" + (this.itemType != null ? this.itemType.key + " " + (this.item.amount < 0.0D ? "-" : "+") : "o"),
                "item-type:" + typeName,
                "item-have-text:" + (AppUtils.isEmpty(this.noteField.getText().toString()) ? "no" : "yes"),
                "item-have-target:" + (counterAccountId < 0 ? "no" : "yes"),
                "item-have-category:" + (categoryId == 0 ? "no" : "yes"),
                "item-mode:" + (this.mainMode ? "main" : "normal"));
    }

    /**
     * Enabled: the save area is painted for the sign from isReversed and its icon is shown.
     * Disabled: grey and icon hidden. Outside main mode the header and frame are also dimmed.
     * Either way the card takes the negative or positive color.
     */
    private void setSaveButtonEnabled(boolean enabled) {
        this.saveButton.setEnabled(enabled);
        if(enabled) {
            if(this.isReversed()) {
                this.accountFrame.setBackgroundResource(DrawableRes.saveBackgroundNegative);
                this.accountIcon.setImageResource(DrawableRes.saveIconNegative);
            } else {
                this.accountFrame.setBackgroundResource(DrawableRes.saveBackground);
                this.accountIcon.setImageResource(DrawableRes.saveIcon);
            }

            this.accountIcon.setVisibility(View.VISIBLE);
            if(!this.mainMode) {
                this.headerLayout.setAlpha(1.0F);
                this.accountFrame.setAlpha(1.0F);
            }
        } else {
            this.accountFrame.setBackgroundColor(AppUtils.getColor(this.activity, ColorIds.disabled));
            if(!this.mainMode) {
                this.headerLayout.setAlpha(0.9F);
                this.accountFrame.setAlpha(0.5F);
            }

            this.accountIcon.setVisibility(View.GONE);
        }

        this.card.setCardBackgroundColor(AppUtils.getColor(this.activity, this.isReversed()?ColorIds.negative:ColorIds.positive));
    }

    /**
     * Showing the numpad routes the amount field to it and hides the soft keyboard. Hiding it
     * restores normal input and drops focus from the field.
     */
    private void setNumpadFocus(boolean focus) {
        if(focus) {
            this.activity.setNumpadInput(this.amountField, true);
            this.activity.hideKeyboard(null, false);
        } else {
            this.activity.restoreInput(this.amountField);
            if(this.amountField.hasFocus()) {
                this.amountField.clearFocus();
            }
        }

        this.numpad.setNumpadVisible(focus);
    }

    /**
     * Replaces the list with a single type and selects it; used for edits and for main-mode forms.
     */
    private void setAsOnlyItemType(TransactionType type) {
        ArrayList types = new ArrayList();
        types.add(type);
        this.itemTypeAdapter.setItems(types);
        this.setItemType(type);
    }

    private void setDateTomorrow(boolean force) {
        Calendar now = Calendar.getInstance();
        Calendar tomorrow = Calendar.getInstance();
        // Day + 1 rolls over at month end. The time is set to 10:00:00; milliseconds are kept from
        // now.
        tomorrow.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH) + 1, 10, 0, 0);
        Date tomorrowTime = tomorrow.getTime();
        // Without force, a date already at or after tomorrow 10:00 is kept: a date two days ahead
        // stays, and a date for today is replaced.
        if(!force && this.date != null && this.date.getTime().getTime() >= tomorrowTime.getTime()) {
            ;
        } else {
            this.date = tomorrow;
        }

    }

    /**
     * Each kind change redraws the type buttons, date row and image controls together.
     */
    private void setDateType(EntryKind kind) {
        this.dateType = kind;
        this.updateTypeButtons();
        this.updateDateRow();
        this.updateImageVisibility();
    }

    /**
     * Oversized bitmaps are scaled first. Passing null marks the image as removed and hides the
     * preview behind the camera placeholder.
     */
    private void setItemImage(Bitmap bitmap) {
        this.imageSet = true;
        this.itemImage = scaleBitmap(bitmap);
        if(this.itemImage == null) {
            this.imagePreview.setVisibility(View.INVISIBLE);
            this.imagePreview.setImageResource(DrawableRes.cameraIcon);
        } else {
            this.imagePreview.setVisibility(View.VISIBLE);
            this.imagePreview.setImageBitmap(this.itemImage);
        }

    }

    /**
     * Selecting the current type again does nothing. A new type creates item if needed, adjusts
     * the counter account for main mode and redraws the list and rows.
     */
    private void setItemType(TransactionType type) {
        if(this.itemType != type) {
            this.itemType = type;
            if(this.item == null) {
                this.item = new Transaction2();
            }

            this.updateCounterAccountTypes();
            this.itemTypeAdapter.notifyDataSetChanged();
            this.refreshAll();
        }

    }

    private void setOriginalImage(Attachment attachment) {
        if(this.item != null && attachment != null) {
            if(this.thumbnailLoader == null) {
                this.thumbnailLoader = new ImageLoader(this.activity);
            }

            // The download URL is requested each time; on success the loader draws the file into
            // the preview, with 100 passed as its size argument.
            this.activity.getStorage().getItemFileDownloadUrl(attachment.fileId, attachment.itemId, new Callback() {
                public void onResult(Object result) {
                    this.onDownloadUrl((DownloadUrl)result);
                }

                public void onDownloadUrl(DownloadUrl downloadUrl) {
                    if(downloadUrl.isSuccess()) {
                        VForm.this.thumbnailLoader.load(downloadUrl.url, VForm.this.imagePreview, 100);
                    }

                }
            });
        }

    }

    private void setSending(boolean sending) {
        this.sending = sending;
        this.sendingIndicator.setVisibility(sending ? View.VISIBLE : View.GONE);
    }

    /**
     * Encodes as JPEG at quality 70. A null bitmap gives null, and an exception during encoding
     * gives an empty array; uploadImage treats both as no image.
     */
    private static byte[] compressBitmap(Bitmap bitmap) {
        if(bitmap != null) {
            byte[] bytes = new byte[0];
            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                bytes = stream.toByteArray();
                stream.close();
                return bytes;
            } catch (Exception e) {
                Analytics.logEventWithParams("Form", "inerrortype:compress", "inerror:" + e.getMessage());
                return bytes;
            }
        }

        return null;
    }

    /**
     * Builds a new item from source. A template keeps the id, description, amount, category and
     * the counter account's id, name and unit. A full copy also keeps the type, dates, flags, a
     * fresh Schedule with the same frequency and count, the counter payment's rate, side, id and
     * type, and only the first attachment.
     */
    private Transaction2 copyItem(Transaction2 source, Boolean asTemplate) {
        Transaction2 copy;
        (copy = new Transaction2()).transactionId = source.transactionId;
        copy.description = source.description;
        copy.amount = source.amount;
        copy.category = source.category;
        if(!asTemplate.booleanValue()) {
            copy.type = source.type;
            copy.itemDate = source.itemDate;
            copy.dueDate = source.dueDate;
            copy.upcoming = source.upcoming;
            copy.confirmed = source.confirmed;
            if(source.repeatRule != null) {
                Schedule schedule = new Schedule();
                copy.repeatRule = schedule;
                schedule.frequency = source.repeatRule.frequency;
                schedule.count = source.repeatRule.count;
            }
        }

        if(source.counterItem != null) {
            copy.counterItem = new Payment();
            if(!asTemplate.booleanValue()) {
                copy.counterItem.rate = source.counterItem.rate;
                copy.counterItem.isSource = source.counterItem.isSource;
                copy.counterItem.id = source.counterItem.id;
                copy.counterItem.type = source.counterItem.type;
            }

            // The counter account is a new Account holding only id, name and unit, not the
            // original object.
            copy.counterItem.account = new Account();
            copy.counterItem.account.id = source.counterItem.account.id;
            copy.counterItem.account.name = source.counterItem.account.name;
            copy.counterItem.account.unit = source.counterItem.account.unit;
        }

        if(!asTemplate.booleanValue() && AppUtils.sizeOf(source.files) > 0) {
            copy.files = new ArrayList();
            copy.files.add((Attachment)source.files.get(0));
        }

        return copy;
    }

    /**
     * Longer sides above 2048 are scaled down proportionally. Example: 4096x3072 gives scale
     * min(0.5, 0.667) = 0.5, so 2048x1536. Smaller bitmaps and null are returned as they are.
     */
    private static Bitmap scaleBitmap(Bitmap bitmap) {
        if(bitmap != null && (bitmap.getWidth() > 2048 || bitmap.getHeight() > 2048)) {
            float maxSize = 2048;
            float scale = Math.min(maxSize / (float)bitmap.getWidth(), maxSize / (float)bitmap.getHeight());
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round((float)bitmap.getWidth() * scale), Math.round(scale * (float)bitmap.getHeight()), true);
        }

        return bitmap;
    }

    private boolean isNumpadShown() {
        return this.numpadLayout.getVisibility() == View.VISIBLE;
    }

    public boolean isSending() {
        return this.sending;
    }

    /**
     * True in explicit starting-balance mode or when INIT is the selected type.
     */
    public boolean isSpecialItem() {
        return this.startingBalance || this.itemType == TransactionType.INIT;
    }

    /**
     * The purpose is taken from the returned intent when present, otherwise from formPurpose, and
     * formPurpose is cleared either way. A resultCode of -1 is Activity.RESULT_OK. Purpose 701
     * decodes the picked URI; 702 decodes the camera file.
     */
    protected void handleActivityResult(ActivityResult result, Intent data) {
        int purpose = -1;
        if(data != null) {
            purpose = data.getIntExtra("form_purpose", -1);
        }

        if(purpose < 0) {
            purpose = this.formPurpose;
        }

        this.formPurpose = -1;
        int resultCode = result.getResultCode();
        Bitmap bitmap;
        if(purpose != 701) {
            if(purpose == 702 && resultCode == -1 && (bitmap = this.cameraHelper.getCapturedBitmap()) != null) {
                this.setItemImage(bitmap);
                Analytics.logEventWithParams("Form", "action:select-camera", "image-size-camera:" + bitmap.getWidth() + "x" + bitmap.getHeight());
            }
        } else if(resultCode == -1) {
            bitmap = null;

            try {
                Uri uri = data.getData();
                bitmap = BitmapFactory.decodeStream(this.activity.getContentResolver().openInputStream(uri));
            } catch (Exception e) {
                Analytics.logEventWithParams("Form", "action:select-image", "image-select-exception:" + e.getMessage());
            }

            if(bitmap != null) {
                this.setItemImage(bitmap);
                Analytics.logEventWithParams("Form", "action:select-image", "image-size-selected:" + bitmap.getWidth() + "x" + bitmap.getHeight());
            }
        }

    }

    /**
     * Entry point for main mode. The type is fixed before selectMainAccount because that method
     * reads the type's id arrays, and updateAccountRows runs again afterwards to show the chosen
     * account. The form's top row is hidden. A null type does nothing.
     */
    public void startNewItem(TransactionType type) {
        if(type != null) {
            this.resetState();
            this.mainMode = true;
            this.setAsOnlyItemType(type);
            this.loadItemFields();
            this.selectMainAccount();
            this.updateAccountRows();
            this.setFormVisible(true);
            this.setFocusState(true);
            this.setDetailsExpanded(true);
            if(this.mainMode) {
                this.findViewById(ResourceIds.formTopRow).setVisibility(View.GONE);
            }
        }

    }

    /**
     * Rebuilds the type list from the current account, for example after its items or balance
     * change.
     */
    public void refreshUi() {
        this.updateTypeList();
    }

    /**
     * Clears the entry and the numpad but keeps the mode and, outside main mode, the account. The
     * reset button shown while editing calls this.
     */
    public void resetForm() {
        this.resetState();
        this.loadItemFields();
        this.setFocusState(true);
        this.numpad.clear();
    }

    public void setFormVisible(boolean visible) {
        if(visible) {
            this.setVisibility(View.VISIBLE);
        } else {
            this.setVisibility(View.GONE);
        }

    }

    /**
     * Shows a hint only outside main mode, for accounts with more than 10 items that were updated
     * within 365 days (or when activity is null). The upcoming hint comes first, then the
     * repeating one. The close button marks whichever was shown; after both, the key is empty and
     * nothing is shown.
     */
    public void showCoachmark() {
        if(!this.mainMode && this.account != null && AppUtils.sizeOf(this.account.items) > 10) {
            if(this.activity == null || Math.abs(AppUtils.daysSince(this.account.updateDate)) <= 365L) {
                Button closeButton = (Button)this.coachmark.findViewById(ResourceIds.coachmarkCloseButton);
                TextView messageText = (TextView)this.coachmark.findViewById(ResourceIds.coachmarkText);
                View arrow = this.coachmark.findViewById(ResourceIds.coachmarkArrow);
                String shownKey = "cm_upcoming";
                if(!AppUtils.isFlagSet("cm_upcoming")) {
                    messageText.setText(ResourceIds2.coachmarkUpcomingText);
                    arrow.setVisibility(View.VISIBLE);
                    this.coachmark.setVisibility(View.VISIBLE);
                    this.setDetailsExpanded(true);
                    this.setFocusState(true);
                    Analytics.logEventWithParams("Form", "coachmark:repeating");
                } else {
                    shownKey = "cm_repeating";
                    if(!AppUtils.isFlagSet("cm_repeating")) {
                        messageText.setText(ResourceIds2.coachmarkRepeatingText);
                        arrow.setVisibility(View.GONE);
                        this.coachmark.setVisibility(View.VISIBLE);
                        this.setDetailsExpanded(true);
                        this.setFocusState(true);
                        Analytics.logEventWithParams("Form", "coachmark:upcoming");
                    } else {
                        shownKey = "";
                    }
                }

                final String key = shownKey;
                closeButton.setOnClickListener(new OnClickListener() {
                    public void onClick(View view) {
                        VForm.this.setCoachmarkAsShown(key);
                        Analytics.logEventWithParams("Form", "coachmark:cancel");
                    }
                });
            }
        }

    }

    /**
     * Runs on every amount change. A positive amount enables saving and updates the repeat total.
     * Zero or empty clears the hint and disables saving.
     */
    public void updateAmountState() {
        double amount = this.getAmount();
        boolean positive = amount > 0.0D;
        if(positive) {
            this.setSaveButtonEnabled(true);
            this.onEmptyHook();
            this.updateTotalRow();
        } else {
            this.amountHint.setText("");
            this.setSaveButtonEnabled(false);
        }

        // The details stay expanded while editing or in main mode, even with an empty amount.
        this.setDetailsExpanded(this.editing || this.mainMode || positive);
    }

    /**
     * Shows a banner for main mode, for a starting balance (with cancel only on new items) or for
     * an upcoming or repeating kind. A plain transaction hides the row.
     */
    public void updateDateRow() {
        if(this.mainMode) {
            this.dateRow.setVisibility(View.VISIBLE);
            this.dateLabel.setText(ResourceIds2.mainModeLabel);
            this.dateLabel.setTextColor(this.activity.colorOf(ColorIds.textPrimary));
            this.dateTypeCancel.setVisibility(View.GONE);
            this.dateIcon.setVisibility(View.GONE);
            this.dateRow.setBackgroundColor(this.activity.colorOf(ColorIds.highlight));
        } else if(this.isSpecialItem()) {
            this.dateRow.setVisibility(View.VISIBLE);
            this.dateIcon.setVisibility(View.VISIBLE);
            this.dateLabel.setText(ResourceIds2.startingBalanceLabel);
            this.dateIcon.setImageResource(DrawableRes.startingBalanceIcon);
            if(this.isEditingItem()) {
                this.dateTypeCancel.setVisibility(View.GONE);
            } else {
                this.dateTypeCancel.setVisibility(View.VISIBLE);
            }
        } else {
            this.dateIcon.setVisibility(View.VISIBLE);
            this.dateTypeCancel.setVisibility(View.VISIBLE);
            switch(this.dateType) {
                case Upcoming:
                    this.dateRow.setVisibility(View.VISIBLE);
                    this.dateLabel.setText(ResourceIds2.upcomingLabel);
                    this.dateIcon.setImageResource(DrawableRes.upcomingIcon);
                    break;
                case Transaction:
                    this.dateRow.setVisibility(View.GONE);
                    break;
                case Repeating:
                    this.dateRow.setVisibility(View.VISIBLE);
                    this.dateLabel.setText(ResourceIds2.repeatingLabel);
                    this.dateIcon.setImageResource(DrawableRes.repeatingIcon);
                    break;
                default:
                    break;
            }
        }

    }

    public void showImageMenuAction() {
        this.showImageMenu();
    }

    public BaseActivity getActivity() {
        return this.activity;
    }

    /**
     * The amount field's text is the value exposed through EditableView; setTextValue writes it
     * back through setAmountText.
     */
    public String getTextValue() {
        return String.valueOf(this.amountField.getText());
    }

    public boolean isFocused() {
        return this.focused;
    }

    /**
     * Starts a new entry prefilled from source as a template.
     */
    public void bindItem(Transaction2 source) {
        if(source != null) {
            this.resetState();
            this.loadItem(source, Boolean.valueOf(true));
            this.loadItemFields();
        }
    }

    /**
     * Opens source for editing unless a request is still in flight.
     */
    public void bindItemIfIdle(Transaction2 source) {
        if(source != null && !this.isSending()) {
            this.resetState();
            this.loadItem(source, Boolean.valueOf(false));
            this.loadItemFields();
        }

    }

    public void setFocusState(boolean focused) {
        this.focused = focused;
        this.setNumpadFocus(focused);
    }

    /**
     * Stores the flag only while the hint is visible, so the upcoming and repeating buttons mark a
     * hint only when it is actually on screen.
     */
    public void setCoachmarkAsShown(String key) {
        if(this.coachmark.getVisibility() == View.VISIBLE) {
            this.coachmark.setVisibility(View.GONE);
            AppUtils.setFlagTrue(key);
        }

    }

    /**
     * Clearing itemType lets updateTypeList's selectFirst pick from the new list, which is the
     * default types while in starting-balance mode.
     */
    public void setStartingBalance(boolean startingBalance) {
        this.startingBalance = startingBalance;
        this.itemType = null;
        this.updateTypeList();
        if(startingBalance) {
            this.setDetailsExpanded(true);
        }

        this.updateDateRow();
    }

    public void setTextValue(String text) {
        this.setAmountText(text);
    }

    public boolean hasAmount() {
        return this.getAmount() > 0.0D;
    }

    /**
     * Looks up every child view and wires the listeners. The layout manager needs activity, so
     * activity must be set before this call.
     */
    public void setupViews() {
        // Swallows clicks so they do not reach views behind the form.
        this.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
            }
        });
        this.card = (CardView)this.findViewById(ResourceIds.formCard);
        this.sendingIndicator = this.findViewById(ResourceIds.sendingIndicator);
        this.extraLayout = (LinearLayout)this.findViewById(ResourceIds.extraLayout);
        this.saveButton = (Button)this.findViewById(ResourceIds.saveButton);
        this.accountIcon = (ImageView)this.findViewById(ResourceIds.accountIcon);
        this.actionLabel = (TextView)this.findViewById(ResourceIds.actionLabel);
        this.accountFrame = (FrameLayout)this.findViewById(ResourceIds.accountFrame);
        this.numpad = (VNumpad)this.findViewById(ResourceIds.numpad);
        this.calcButton = (Button)this.findViewById(ResourceIds.calcButton);
        this.simpleModeButton = (ImageButton)this.findViewById(ResourceIds.simpleModeButton);
        this.cancelButton = (ImageButton)this.findViewById(ResourceIds.cancelButton);
        this.accountRow = (LinearLayout)this.findViewById(ResourceIds.accountRow);
        this.targetButton = (Button)this.findViewById(ResourceIds.targetButton);
        this.sourceButton = (Button)this.findViewById(ResourceIds.sourceButton);
        this.sourceIcon = (ImageView)this.findViewById(ResourceIds.sourceIcon);
        this.hintText = (TextView)this.findViewById(ResourceIds.hintText);
        this.targetIcon = (ImageView)this.findViewById(ResourceIds.targetIcon);
        this.categoryButton = (Button)this.findViewById(ResourceIds.categoryButton);
        this.removeCategoryButton = (ImageButton)this.findViewById(ResourceIds.removeCategoryButton);
        this.repeatingSection = (FrameLayout)this.findViewById(ResourceIds.repeatingSection);
        this.imageButton = (Button)this.findViewById(ResourceIds.imageButton);
        this.imagePreview = (ImageView)this.findViewById(ResourceIds.imagePreview);
        this.secondaryIcon = (ImageView)this.findViewById(ResourceIds.secondaryIcon);
        this.amountField = (EditText)this.findViewById(ResourceIds.amountField);
        this.amountHint = (TextView)this.findViewById(ResourceIds.amountHint);
        this.noteField = (EditText)this.findViewById(ResourceIds.noteField);
        this.numpadLayout = (LinearLayout)this.findViewById(ResourceIds.numpadLayout);
        this.headerLayout = (LinearLayout)this.findViewById(ResourceIds.headerLayout);
        this.imageRow = (LinearLayout)this.findViewById(ResourceIds.imageRow);
        this.coachmark = (LinearLayout)this.findViewById(ResourceIds.coachmark);
        this.coachmark.setVisibility(View.GONE);
        this.numpadLayout.setVisibility(View.GONE);
        this.typeRow = (LinearLayout)this.findViewById(ResourceIds.typeRow);
        this.dateButton = (Button)this.findViewById(ResourceIds.dateButton);
        this.repeatSummary = (TextView)this.findViewById(ResourceIds.repeatSummary);
        this.dateRow = (LinearLayout)this.findViewById(ResourceIds.dateRow);
        this.dateLabel = (TextView)this.findViewById(ResourceIds.dateLabel);
        this.dateIcon = (ImageView)this.findViewById(ResourceIds.dateIcon);
        this.dateTypeCancel = (Button)this.findViewById(ResourceIds.dateTypeCancel);
        this.clearDateButton = (ImageButton)this.findViewById(ResourceIds.clearDateButton);
        this.upcomingButton = (ImageButton)this.findViewById(ResourceIds.upcomingButton);
        this.repeatingButton = (ImageButton)this.findViewById(ResourceIds.repeatingButton);
        this.repeatOptions = (LinearLayout)this.findViewById(ResourceIds.repeatOptions);
        this.totalRow = (LinearLayout)this.findViewById(ResourceIds.totalRow);
        this.totalText = (TextView)this.findViewById(ResourceIds.totalText);
        this.exchangeView = (VExchange)this.findViewById(ResourceIds.exchangeView);
        this.numpad.bind(this);
        this.numpad.setNumpadVisible(Boolean.valueOf(false));
        this.itemTypeList = (RecyclerView)this.findViewById(ResourceIds.itemTypeList);
        if(this.mainMode) {
            this.headerLayout.setAlpha(1.0F);
        }

        LinearLayoutManager manager;
        (manager = new LinearLayoutManager(this.activity)).setOrientation(0);
        this.itemTypeList.setLayoutManager(manager);
        this.itemTypeAdapter = new VForm.ItemTypeAdapter();
        this.itemTypeList.setAdapter(this.itemTypeAdapter);
        this.saveButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                VForm.this.saveItem();
                Analytics.logEventWithParams("Form", "action:" + (VForm.this.editing?"edit":"save"));
                if(VForm.this.editing) {
                    Analytics.logEventWithParams("Feature", "feature:item-save");
                }

            }
        });
        this.calcButton.setVisibility(View.GONE);
        // This button is shown only while editing an expanded item, and it turns the form back
        // into an empty new entry.
        this.calcButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                VForm.this.resetForm();
            }
        });
        this.cancelButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if(VForm.this.listener != null) {
                    VForm.this.listener.onCancel();
                }

            }
        });
        this.simpleModeButton.setVisibility(View.GONE);
        this.simpleModeButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if(VForm.this.listener != null) {
                    Analytics.logEventWithParams("Form", "action:simple-mode");
                    VForm.this.listener.onSimpleMode();
                }

            }
        });
        this.dateButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                String title;
                switch(VForm.this.dateType) {
                    case Upcoming:
                        title = VForm.this.activity.resolveString(ResourceIds2.upcomingDateLabel);
                        break;
                    case Transaction:
                        title = VForm.this.activity.resolveString(ResourceIds2.dateLabel);
                        break;
                    case Repeating:
                        title = VForm.this.activity.resolveString(ResourceIds2.repeatStartLabel);
                        break;
                    default:
                        title = "";
                        break;
                }

                AppUtils.showDateTimePicker(VForm.this.activity, VForm.this.date, (Calendar)null, (Calendar)null, true, title, new Callback() {
                    public void onResult(Object result) {
                        this.onPicked((Calendar)result);
                    }

                    // For new items the kind follows the picked time. Example: a future time on a
                    // Transaction switches it to Upcoming, and a past time on an Upcoming switches
                    // it back. Repeating is left alone.
                    public void onPicked(Calendar picked) {
                        VForm.this.date = picked;
                        if(VForm.this.date != null && !VForm.this.editing) {
                            long now = (new Date()).getTime();
                            if(VForm.this.dateType == EntryKind.Transaction) {
                                if(VForm.this.date.getTime().getTime() > now) {
                                    VForm.this.setDateType(EntryKind.Upcoming);
                                }
                            } else if(VForm.this.dateType == EntryKind.Upcoming && VForm.this.date.getTime().getTime() < now) {
                                VForm.this.setDateType(EntryKind.Transaction);
                            }
                        }

                        VForm.this.updateDateLabel();
                    }
                });
                Analytics.logEventWithParams("Form", "action:show-date");
                Analytics.logEventWithParams("Feature", "feature:item-date-show");
            }
        });
        this.clearDateButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Clearing falls back to the placeholder; updateDateLabel sets tomorrow again for
                // new upcoming or repeating items.
                VForm.this.date = null;
                VForm.this.updateDateLabel();
                Analytics.logEventWithParams("Form", "action:remove-date");
            }
        });
        this.repeatTypeButton = (Button)this.findViewById(ResourceIds.repeatTypeButton);
        this.repeatTypeButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                VForm.this.pickRepeatType();
            }
        });
        this.repeatCountButton = (Button)this.findViewById(ResourceIds.repeatCountButton);
        this.repeatCountButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                VForm.this.pickRepeatCount();
            }
        });
        this.upcomingButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                VForm.this.setCoachmarkAsShown("cm_upcoming");
                VForm.this.setDateType(EntryKind.Upcoming);
                Analytics.logEventWithParams("Form", "action:select-type-upcoming");
                Analytics.logEventWithParams("Feature", "feature:item-upcoming-activate");
            }
        });
        this.repeatingButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                VForm.this.setCoachmarkAsShown("cm_repeating");
                VForm.this.setDateType(EntryKind.Repeating);
                Analytics.logEventWithParams("Form", "action:select-type-repeating");
                Analytics.logEventWithParams("Feature", "feature:item-repeating-activate");
            }
        });
        // Returns to the plain Transaction kind. On new items it also clears the date and leaves
        // starting-balance mode, rebuilding the type list so a normal type is selected.
        this.dateTypeCancel.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                VForm.this.setCoachmarkAsShown("cm_repeating");
                if(!VForm.this.isEditingItem()) {
                    if(VForm.this.isSpecialItem()) {
                        VForm.this.itemType = null;
                        VForm.this.startingBalance = false;
                        VForm.this.updateTypeList();
                    }

                    VForm.this.date = null;
                }

                VForm.this.dateType = EntryKind.Transaction;
                VForm.this.refreshAll();
                Analytics.logEventWithParams("Feature", "feature:item-date-type-cancel");
            }
        });
        this.amountField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence text, int start, int before, int count) {
                VForm.this.updateAmountState();
            }

            public void afterTextChanged(Editable editable) {
            }
        });
        ((Button)this.findViewById(ResourceIds.amountTapArea)).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                VForm.this.setNumpadFocus(true);
            }
        });
        this.amountField.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                VForm.this.setNumpadFocus(hasFocus);
            }
        });
        // Images are not offered for repeating items. Below API level 30 the listener must allow
        // picking before the menu opens.
        this.imageButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if(VForm.this.dateType == EntryKind.Repeating) {
                    return;
                }

                boolean allowed = true;
                if(Build.VERSION.SDK_INT < 30) {
                    allowed = VForm.this.listener.canPickImage();
                }

                if(VForm.this.listener != null && allowed) {
                    VForm.this.showImageMenu();
                }

                Analytics.logEventWithParams("Form", "action:image");
            }
        });
        this.categoryButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                VForm.this.openCategoryPicker();
                Analytics.logEventWithParams("Form", "action:show-category");
                Analytics.logEventWithParams("Feature", "feature:item-category-show");
            }
        });
        this.removeCategoryButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if(VForm.this.item != null) {
                    VForm.this.item.category = null;
                    VForm.this.refreshAll();
                }

                Analytics.logEventWithParams("Form", "action:remove-category");
            }
        });
        this.targetButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Only new items can pick. In main mode both sides are pickable. Otherwise the
                // target is pickable only when reversed and the source only when not, which is the
                // side that holds the counter account.
                if(!VForm.this.editing && VForm.this.itemType.hasRightIds() && (VForm.this.mainMode || VForm.this.isReversed())) {
                    VForm.this.showAccountList(SearchPurpose.target);
                    Analytics.logEventWithParams("Form", "action:show-target");
                    Analytics.logEventWithParams("Feature", "feature:item-source-target-show");
                }

            }
        });
        this.sourceButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if(!VForm.this.editing && VForm.this.itemType.hasLeftIds() && (VForm.this.mainMode || !VForm.this.isReversed())) {
                    VForm.this.showAccountList(SearchPurpose.source);
                    Analytics.logEventWithParams("Form", "action:show-target");
                    Analytics.logEventWithParams("Feature", "feature:item-source-target-show");
                }

            }
        });
    }

    public boolean isEditingItem() {
        return this.editing;
    }

    /**
     * Implemented by the host: it gets saved items, cancel, the image permission check before API
     * 30, and the simple-mode request.
     */
    public interface Listener {
        void onItemChanged(Transaction2 item);

        void onCancel();

        boolean canPickImage();

        void onSimpleMode();
    }

    /**
     * Holds the list of TransactionType shown as the type row. setItems does not notify; callers
     * redraw with notifyDataSetChanged or selectFirst.
     */
    public class ItemTypeAdapter extends RecyclerView.Adapter {
        private ArrayList items = null;

        public ItemTypeAdapter() {
        }

        public void setItems(ArrayList items) {
            this.items = items;
        }

        public int getItemCount() {
            return AppUtils.sizeOf(this.items);
        }

        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            this.bindItemView((VForm.ItemViewHolder)holder, position);
        }

        /**
         * The selected type is drawn in the negative or positive color while the numpad is shown,
         * and in the primary color otherwise. Its icon copies the header alpha. Unselected types
         * are secondary while collapsed and primary while expanded.
         */
        public void bindItemView(final VForm.ItemViewHolder holder, int position) {
            final int adapterPosition = holder.getAdapterPosition();
            if(AppUtils.sizeOf(this.items) > adapterPosition) {
                TransactionType type = (TransactionType)this.items.get(adapterPosition);
                holder.itemButton.setText(type.getLabel());
                int primaryColor = AppUtils.getColor(VForm.this.getContext(), ColorIds.textPrimary);
                int secondaryColor = AppUtils.getColor(VForm.this.getContext(), ColorIds.textSecondary);
                int negativeColor = AppUtils.getColor(VForm.this.getContext(), ColorIds.negative);
                int positiveColor = AppUtils.getColor(VForm.this.getContext(), ColorIds.positive);
                if(type == VForm.this.itemType) {
                    if(VForm.this.isReversed()) {
                        holder.itemButton.setTextColor(VForm.this.isNumpadShown()?negativeColor:primaryColor);
                    } else {
                        holder.itemButton.setTextColor(VForm.this.isNumpadShown()?positiveColor:primaryColor);
                    }

                    holder.itemIcon.setVisibility(View.VISIBLE);
                    holder.itemIcon.setAlpha(VForm.this.headerLayout.getAlpha());
                } else {
                    holder.itemButton.setTextColor(!VForm.this.isNumpadShown()?secondaryColor:primaryColor);
                    holder.itemIcon.setVisibility(View.GONE);
                }
            } else {
                holder.itemButton.setText("??");
            }

            // The listener reuses the position captured at bind time and ignores it if the list
            // has since shrunk.
            holder.itemButton.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    if(AppUtils.sizeOf(ItemTypeAdapter.this.items) > adapterPosition) {
                        TransactionType selected = (TransactionType)ItemTypeAdapter.this.items.get(adapterPosition);
                        // Picking INIT on a new item switches to starting-balance mode. Any other
                        // type is selected, and the form expands and takes numpad focus.
                        if(TransactionType.INIT.key.equals(selected.key) && !VForm.this.editing && !VForm.this.editing) {
                            VForm.this.setStartingBalance(true);
                        } else {
                            VForm.this.setItemType(selected);
                            VForm.this.setDetailsExpanded(true);
                            VForm.this.setFocusState(true);
                        }
                    }

                }
            });
        }

        public VForm.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RelativeLayout layout = (RelativeLayout)LayoutInflater.from(parent.getContext()).inflate(LayoutIds.itemTypeRow, parent, false);
            return VForm.this.new ItemViewHolder(layout);
        }

        /**
         * Selecting through setItemType also creates item and redraws the rows; with an empty list
         * nothing changes.
         */
        public void selectFirst() {
            if(AppUtils.sizeOf(this.items) > 0) {
                VForm.this.setItemType((TransactionType)this.items.get(0));
            }

        }
    }

    /**
     * Keeps the single "image.jpg" file in the documents directory that the camera writes to, and
     * exposes it through the configured FileProvider authority.
     */
    private class CameraHelper {
        private File file;

        public CameraHelper() {
            this.file = null;
        }

        private void createFile() {
            this.file = new File(AppUtils.getDocumentsDirectory(), "image.jpg");
        }

        /**
         * ImageDecoder requires API level 28. Any failure, including a missing file, gives null,
         * so handleActivityResult leaves the image unchanged.
         */
        private Bitmap decodeCapture() {
            try {
                return ImageDecoder.decodeBitmap(ImageDecoder.createSource(VForm.this.activity.getContentResolver(), this.fileUri()));
            } catch (Exception e) {
                return null;
            }
        }

        private Uri fileUri() {
            return FileProvider.getUriForFile(VForm.this.activity, AppConfig.fileProviderAuthority, this.file);
        }

        public Bitmap getCapturedBitmap() {
            return this.decodeCapture();
        }
    }

    /**
     * Holds the row, its label button and the selection icon that bindItemView toggles.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout itemRow;
        public Button itemButton;
        public ImageView itemIcon;

        public ItemViewHolder(RelativeLayout row) {
            super(row);
            this.itemRow = row;
            this.itemButton = (Button)row.findViewById(ResourceIds.itemButton);
            this.itemIcon = (ImageView)row.findViewById(ResourceIds.itemIcon);
        }
    }
}
