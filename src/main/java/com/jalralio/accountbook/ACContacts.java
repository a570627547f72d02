/*
 * Shows the user's contacts in one sectioned list, and also acts as a picker that other screens
 * launch to get a Contact2 back. Callers build a ContactRequest whose scope decides which rows
 * appear and what a tap does. onCreate reads that request, waits for a confirmed account, then
 * lets updateStage choose Welcome, Migrate or Default, which in turn asks for permission or starts
 * a ContactManager sync. Loaded or searched contacts land in allContacts and filteredContacts, and
 * rebuildRows turns them into the Option list in rows. ContactListAdapter and the click listener
 * both read rows by position through getContactAt, so rows must be rebuilt before the adapter is
 * notified.
 */
package com.jalralio.accountbook;

import androidx.activity.result.ActivityResult;
import androidx.core.app.ActivityCompat;

import I0.DefterApi;
import image.ImageLoader;
import app.model.Account;
import app.model.ApiResponse;
import app.model.Contact;
import app.model.Contact2;
import app.model.ContactSync;
import app.model.User;
import app.model.UserAccess;
import app.model.Workspace;
import app.ui.views.ContactRowHolder;
import app.ui.views.ContactsCoachmark;
import app.util.AccountSession;
import app.util.ActivityHolder;
import app.util.Analytics;
import app.util.AppConfig;
import app.util.AppUtils;
import app.util.ContactManager;
import app.util.Option;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalralio.accountbook.views.DialogBuilder;
import com.jalralio.accountbook.views.ListDialogView;
import com.jalralio.accountbook.views.VInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Static entry points (pickContact, pickContactForUser, shareProfile, shareBook, openWithQuery)
 * start this activity with a ContactRequest. Instance code answers them through request.setData
 * and finishWithResult.
 */
public class ACContacts extends BaseActivity {


  private View toolbarView = null;
  private EditText searchInput = null;
  private ImageButton clearButton = null;
  private ImageButton menuButton = null;
  private ImageButton phoneSourceButton = null;
  /**
   * Wrapper around phoneSourceButton; updateSourceButton hides it in Welcome and Migrate and shows
   * it otherwise.
   */
  private View phoneSourceContainer = null;
  /**
   * Visible only in the Welcome stage; updateStage hides it in Migrate and Default.
   */
  private View migrateContainer = null;
  private Button welcomeButton = null; // Akışı başlat butonu (Welcome)
  private ImageView headerImage = null; // Üstteki resim
  /**
   * Permission prompt block that updateEmptyState shows while READ_CONTACTS is not granted.
   */
  private View retryContainer = null;
  private TextView messageText = null;
  private Button retryButton = null;
  /**
   * Percentage bar driven by setProgress2; loadContacts hides it again.
   */
  private ProgressBar progressBar2 = null;

  /**
   * Its own backing list stays empty because getCount and getView read rows, so
   * notifyDataSetChanged is what refreshes the list.
   */
  private ArrayAdapter adapter = null;
  private SwipeRefreshLayout refreshLayout = null;

  private final int mode = 0;
  private final String country = Locale.getDefault().getCountry();
  /**
   * True while the search box holds text; rebuildRows then leaves out the suggested section.
   */
  private boolean searching = false;

  /**
   * Contacts listed under letter headers; loadContacts replaces it with the cache and
   * onSearchChanged with search results. Rows whose index is 1 point into this list.
   */
  private ContactSync allContacts = null;
  /**
   * Suggestions matched against searchText in loadContacts; rows whose index is 0 point into this
   * list. It keeps its old value when searchText is shorter than three characters.
   */
  private ContactSync filteredContacts = null;

  private Contact2 selectedContact = null;

  /**
   * Created lazily on the first rotateImage call.
   */
  ImageLoader imageRotator = null;
  /**
   * Copied from request.message; passed to logScreenSource and appended to the profile screen's
   * message.
   */
  private String sourceTag = "";

  private Stage stage = Stage.Default;
  private Scope scope = Scope.None;

  /**
   * Starts as request.tag; it drives the suggested section and pre-fills the name in
   * addNewContact.
   */
  protected String searchText = "";
  /**
   * Null when the activity was not started with a ContactRequest, yet the picker branches call
   * setData on it.
   */
  private ContactRequest request = null;

  // resim rotasyonu için
  private int rotationIndex = -1;

  /**
   * Parameter object handed to ActivityHolder under the name "accontact". onCreate reads its tag
   * as the search text and its message as the source tag, and setData carries the chosen contact
   * back to the caller.
   */
  public static class ContactRequest extends ActivityHolder {

    public ContactRequest() {
      super("accontact");
    }

    /**
     * Decides which rows rebuildRows adds and what a tap returns; the default is view-only.
     */
    public Scope scope = Scope.None;
    /**
     * Text shown by the SHARE_TOP row.
     */
    public String title = "";
  }

  /**
   * Flat list of Option rows, one per ListView position, replaced wholesale by rebuildRows.
   */
  private List rows = new ArrayList<>();

  public enum Stage {
    Default, // Uygulamada normal kullanım
    Welcome, // İlk açılış ekranı
    Migrate // DB'ye geçiş ekranı
  }

  /**
   * User and Share both list only subscribed contacts; Share adds the share header and the
   * by-phone row, while User adds the OWN row.
   */
  public enum Scope {
    None, // Seçim yok, yalnızca görüntüleme
    All, // Tümü. Telefon kişileri de göster
    User, // Yalnızca Defter abonesi kullanıcılar
    Share // Yalnızca Defter abonesi kullanıcılar
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_accontacts);
    attachProgressBar((ProgressBar) findViewById(R.id.progressBar1), false);
    setupToolbar();

    applyStatusBarColor(R.color.status_bar);

    initRows();
    // When this gives null, scope stays None and searchText stays empty.
    request = ActivityHolder.asContactRequest(readParam());
    if (request != null) {
      searchText = request.tag;
      scope = request.scope;
      sourceTag = request.message;
    }

    findViewById(R.id.expandableListView1).setVisibility(View.INVISIBLE);

    progressBar2 = findViewById(R.id.progressBar2);
    progressBar2.setVisibility(View.INVISIBLE);

    refreshLayout = findViewById(R.id.refreshLayout);

    menuButton = findViewById(R.id.ImageButton01);
    phoneSourceButton = findViewById(R.id.imageButton01);
    phoneSourceContainer = findViewById(R.id.phoneSource);

    migrateContainer = findViewById(R.id.migrate);

    headerImage = findViewById(R.id.headerImage);
    welcomeButton = findViewById(R.id.button);

    retryContainer = findViewById(R.id.retry);
    messageText = findViewById(R.id.message);
    retryButton = findViewById(R.id.retryButton);

    adapter = new ContactListAdapter();
    ListView listView = findViewById(R.id.expandableListView1);
    listView.setVisibility(View.VISIBLE);
    listView.setAdapter(adapter);

    // Starts with an empty list so the adapter and rebuildRows have something to read before the
    // first load.
    allContacts = new ContactSync();
    allContacts.contacts = new ArrayList<>();

    setupList();
    bindSearch();

    phoneSourceButton.setOnClickListener(v -> toggleSource());
    menuButton.setOnClickListener(v -> addNewContact());
    // The swipe spinner is stopped at once, because reloadDataNow shows its own progress while the
    // forced sync runs.
    refreshLayout.setOnRefreshListener(() -> {
      refreshLayout.setRefreshing(false);
      reloadDataNow(true);
      logEvent("Contact", "action:refresh");
    });

    retryContainer.setVisibility(View.GONE);
    migrateContainer.setVisibility(View.GONE);

    // The first tap only shows the second image; a later tap, once rotationIndex is 1, stores the
    // welcome flag and moves on. Trace: updateStage's rotateImage sets 0, tap one rotates to 1,
    // tap two advances.
    welcomeButton.setOnClickListener(v -> {
      if (rotationIndex < 1) {
        rotateImage();
        return;
      }

      AppUtils.setFlagTrue("cm_c_welcome");
      updateStage();
    });

    bindSearch();

    // Everything after this needs a confirmed account. Otherwise the register flow runs first, and
    // a failed or cancelled registration closes this screen.
    if (AccountSession.isConfirmed()) {
      updateStage();
    } else {
      logEvent("Contacts", "log:show-register");
      // register
      ACRegister.startForPurpose(this, true, "contact", new DefterApi.Callback() {
        @Override
        public void onResult(Object result) {
          ACRegister.RegisterArgs args = (ACRegister.RegisterArgs) result;
          if (args == null || !args.resultOk || !AccountSession.isConfirmed()) {
            finish();
            return;
          }
          updateStage();
        }
      });
    }
    logScreenSource("Contacts", sourceTag);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // changed is a shared flag, so it is cleared after reloading from the cache to keep the next
    // resume from reloading again.
    if (ContactManager.changed) {
      loadContacts();
      ContactManager.changed = false;
    }

  }

  /**
   * Wires the search box so every text change goes through onSearchChanged. The clear button
   * empties the box, re-filters the list and hides the keyboard.
   */
  private void bindSearch() {
    toolbarView = findViewById(R.id.toolBar);

    searchInput = findViewById(R.id.editText01);
    clearButton = findViewById(R.id.clearButton1);
    searchInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    clearButton.setVisibility(View.GONE);
    clearButton.setOnClickListener(view -> {
      searchInput.setText("");
      onSearchChanged();
      hideKeyboard(searchInput, false);
    });
    searchInput.addTextChangedListener(new TextWatcher() {

      public void afterTextChanged(Editable s) {
      }

      public void beforeTextChanged(CharSequence s, int start,
                                    int count, int after) {
      }

      public void onTextChanged(CharSequence s, int start,
                                int before, int count) {
        onSearchChanged();
      }
    });
  }

  /**
   * Shows the retry block only when READ_CONTACTS is missing. Its button sets openSettingsOnDeny,
   * so a further denial sends the user to the app settings screen.
   */
  private void updateEmptyState() {
    if (ContactManager.hasContactsPermission(this)) {
      retryContainer.setVisibility(View.GONE);
      return;
    }

    retryContainer.setVisibility(View.VISIBLE);
    messageText.setText(resolveFormattedString(R.string.contacts_permission_missing, resolveString(R.string.contacts)));
    retryButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openSettingsOnDeny = true;
        logEvent("Contacts", "action:retry-permission");
        requestPermission();
      }
    });
  }

  private void reloadData() {
    reloadDataNow(false);
  }

  /**
   * Skips while a progress indicator is already up, so repeated refreshes or toggles don't start
   * overlapping syncs; force is passed through to ContactManager.sync.
   */
  private void reloadDataNow(boolean force) {
    if (isProgressShowing()) {
      return;
    }

    updateEmptyState();
    updateSourceButton();

    setProgressVisible(true);
    ContactManager.sync(this, force);
  }

  /**
   * Rebuilds state from ContactManager's cache, falling back to an empty list. The view updates
   * are posted with runOnUiThread so this can be called from any thread.
   */
  private void loadContacts() {

    ContactSync cached = ContactManager.getCachedContacts();

    allContacts = cached;
    if (allContacts == null) {
      allContacts = new ContactSync();
      allContacts.contacts = new ArrayList<>();
    }

    // Suggestions need at least three characters: "al" yields none, while "ali" queries
    // searchContacts.
    if (!AppUtils.isEmpty(searchText) && searchText.length() >= 3) {

      ContactSync search = ContactManager.searchContacts(searchText);
      // User and Share keep only the subscribed matches.
      switch (scope) {
        case User:
        case Share:
          ContactSync contacts = new ContactSync();
          contacts.contacts = new ArrayList<>();
          for (Contact2 contact : search.contacts) {
            if (contact.isSubscribed()) {
              contacts.contacts.add(contact);
            }
          }

          filteredContacts = contacts;
          break;

        default:
          filteredContacts = search;
      }
    }

    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        progressBar2.setVisibility(View.INVISIBLE);
        initRows();

        rebuildRows();

        refreshLayout.setRefreshing(false);

        // clear empties only the unused backing list; the notify is what makes the ListView
        // re-read rows.
        adapter.clear();
        adapter.notifyDataSetChanged();
      }

    });
  }

  private void setupList() {
    ListView listview = findViewById(R.id.expandableListView1);
    listview.setOnItemClickListener((parent, view, position, id) -> {
      // Taps are ignored while a sync or migration shows progress.
      if (isProgressShowing()) {
        return;
      }
      String purpose = "none";


      // Only rows of view type 0 get here, because isEnabled rejects every other type.
      Contact2 contact = getContactAt(position);
      Option meta = (Option) AppUtils.getItemAt(rows, position);
      if (contact != null) {
        switch (stage) {
          case Welcome:
            break;

          case Migrate:

            // In Migrate, a tap toggles the selection flag of a contact whose contactId is -1 and
            // which has info; countMigratable and migrate read that flag.
            if (contact.info != null && contact.contactId == -1) {
              contact.info.active = !contact.info.active;
              adapter.notifyDataSetChanged();
            }

            break;

          default:
            switch (scope) {

              // All hands back any listed contact, subscribed or not.
              case All: {
                request.setData(contact);
                finishWithResult(request);
                break;
              }

              // User and Share hand back only subscribed contacts; tapping any other contact keeps
              // this screen open.
              case User:
              case Share: {
                if (contact.isSubscribed()) {
                  request.setData(contact);
                  finishWithResult(request);
                }
                purpose = "select";
                break;
              }

              case None: {
                // The OWN row goes to showOwnProfile instead of opening a contact screen.
                if (meta != null && "OWN".equals(meta.text)) {
                  showOwnProfile();
                  purpose = "show-own";
                } else {
                  selectedContact = contact;
                  // contactId -1 together with info decides between the profile editor and the
                  // contact's book.
                  if (contact.contactId == -1 && contact.info != null) {
                    // Yeni eklemek isterse
                    openContactProfile(contact);
                  } else {
                    // Kişinin defterini açar.
                    ACContact.openContactFromList(contact, ACContacts.this);
                  }

                  purpose = "show";
                }
                break;
              }

              default:
                purpose = "default";
            }
        }
      }

      // meta.index 0 marks suggested rows and the OWN row, which get the -suggested suffix in the
      // log.
      logEvent("Contacts", "action:select", "select-purpose:" + purpose + ((meta.index == 0) ? "-suggested" : ""));
    });
  }

  /**
   * Runs on every keystroke. The searchContacts results replace allContacts outright, and any
   * non-empty text sets searching so the suggested section is dropped. An emptied box still calls
   * searchContacts with "".
   */
  private void onSearchChanged() {
    updateClearButton();

    String phoneNo = "" + searchInput.getText();
    searching = !AppUtils.isEmpty(phoneNo);

    allContacts = ContactManager.searchContacts(phoneNo);

    rebuildRows();
    adapter.notifyDataSetChanged();
  }

  /**
   * Scope All lets the user pick any contact; a blank message falls back to "select-contact" for
   * logging.
   */
  public static void pickContact(BaseActivity activity, Workspace workspace, String message, DefterApi.Callback callback) {
    ContactRequest request = new ContactRequest();
    request.scope = Scope.All;
    request.message = AppUtils.isEmpty(message) ? "select-contact" : message;
    startPicker(activity, request, callback);
  }

  /**
   * Same as pickContact, but only subscribed contacts are listed and the OWN row sits on top.
   */
  public static void pickContactForUser(BaseActivity activity, Workspace workspace, String message, DefterApi.Callback callback) {
    ContactRequest request = new ContactRequest();
    request.scope = Scope.User;
    request.message = AppUtils.isEmpty(message) ? "select-contact" : message;
    startPicker(activity, request, callback);
  }

  public void showOwnProfile() {
  }

  /**
   * The callback gets null at once for a null activity or request, and null when the returned data
   * is not a Contact2. It is never called when the picker ends without RESULT_OK.
   */
  public static void startPicker(BaseActivity activity, ContactRequest request, DefterApi.Callback callback) {
    if (activity == null || request == null) {
      if (callback != null)
        callback.onResult(null);
      return;
    }

    Intent intent = new Intent(activity, ACContacts.class);
    activity.launchForResult(intent, request, new BaseActivity.ParamResultListener() {
      @Override
      public void onResult(ActivityResult result, Intent data, ActivityHolder holder) {
        if (result.getResultCode() != RESULT_OK) {
          return;
        }
        ApiResponse response = ActivityHolder.dataOf(holder);
        if (response instanceof Contact2) {
          if (callback != null)
            callback.onResult((Contact2) response);
        } else {
          if (callback != null)
            callback.onResult(null);
        }
      }
    });
  }

  /**
   * Lets the user pick a subscribed contact, then asks writable or read-only before sharing the
   * account. The callback receives the share response, or null when inputs are missing or no
   * contact came back.
   */
  public static void shareProfile(BaseActivity activity, Workspace workspace, Account account, DefterApi.Callback callback) {
    if (activity == null || account == null || workspace == null) {
      if (callback != null)
        callback.onResult(null);
      return;
    }

    Intent intent = new Intent(activity, ACContacts.class);
    ContactRequest request = new ContactRequest();
    request.scope = Scope.Share;
    request.title = activity.resolveFormattedString(R.string.share_title, account.name);
    request.message = "account-profile-share";
    activity.launchForResult(intent, request, new BaseActivity.ParamResultListener() {
      @Override
      public void onResult(ActivityResult result, Intent data, ActivityHolder holder) {
        if (result.getResultCode() != RESULT_OK) {
          return;
        }
        ApiResponse response = ActivityHolder.dataOf(holder);
        if (response instanceof Contact2) {
          Contact2 contact = (Contact2) response;
          askAccountShareType(activity, workspace, account, contact, new DefterApi.Callback() {
            @Override
            public void onResult(Object value) {
              ApiResponse shared = (ApiResponse) value;
              if (callback != null)
                callback.onResult(shared);
            }
          });
          return;
        }
        if (callback != null)
          callback.onResult(null);
      }
    });
  }

  /**
   * The writable choice needs the special plan and otherwise opens the upgrade screen, while
   * read-only always shares. The work happens in each item's action, which is why the dialog's own
   * item callback is empty.
   */
  public static void askAccountShareType(BaseActivity activity, Workspace workspace, Account account, Contact2 contact, DefterApi.Callback callback) {
    logEvent("Contacts", "log:ask-share-type");
    ArrayList list = new ArrayList<>();
    list.add(new ListDialogView.ListItem(activity.resolveString(R.string.share_writable), "",
        "*" + activity.resolveString(R.string.premium).toUpperCase(), new ListDialogView.ItemAction() {
      @Override
      public void run() {
        if (AccountSession.isSpecialPlan()) {
          shareAccountWith(activity, workspace, account, contact, true, callback);
        } else {
          AppUtils.showUpgrade(activity, "share type", "");
        }
        logEvent("Contacts", "action:ask-share-type-writable");
      }
    }));
    list.add(new ListDialogView.ListItem(activity.resolveString(R.string.share_read_only), "", "",
        new ListDialogView.ItemAction() {
      @Override
      public void run() {
        shareAccountWith(activity, workspace, account, contact, false, callback);
        logEvent("Contacts", "action:ask-share-type-read-only");
      }
    }));
    ListDialogView.showDialog(activity, activity.resolveString(R.string.share).toUpperCase() + ": " + account.name,
        contact.firstName + "\n" + activity.resolveString(R.string.share_type_question), list,
        new ListDialogView.ItemCallback() {
      @Override
      public void onItemSelected(ListDialogView.ListItem item) {
      }
    });
  }

  /**
   * Does nothing, and never calls back, when an object is null, an id is negative or the contact
   * has no number.
   */
  public static void shareAccountWith(BaseActivity activity, Workspace workspace, Account account, Contact2 contact, boolean writable, DefterApi.Callback callback) {
    if (activity != null && workspace != null && workspace.id >= 0 && account != null && account.id >= 0
        && contact != null && !AppUtils.isEmpty(contact.getMsisdn())) {
      // 2: yazılabilir, 3: salt okunur
      activity.getStorage().shareAccount(account.id, writable ? 2 : 3, contact.getMsisdn(), new DefterApi.Callback() {
        @Override
        public void onResult(Object value) {
          ApiResponse response = (ApiResponse) value;
          if (callback != null)
            callback.onResult(response);
        }
      });
    }
  }

  /**
   * Same flow as shareProfile, but for the whole workspace; access is chosen in askBookAccess
   * instead of a two-item list.
   */
  public static void shareBook(BaseActivity activity, Workspace workspace, DefterApi.Callback callback) {
    if (activity == null || workspace == null) {
      if (callback != null)
        callback.onResult(null);
      return;
    }

    Intent intent = new Intent(activity, ACContacts.class);
    ContactRequest request = new ContactRequest();
    request.scope = Scope.Share;
    request.title = activity.resolveFormattedString(R.string.share_title, workspace.name);
    request.message = "book-share";
    activity.launchForResult(intent, request, new BaseActivity.ParamResultListener() {
      @Override
      public void onResult(ActivityResult result, Intent data, ActivityHolder holder) {
        if (result.getResultCode() != RESULT_OK) {
          return;
        }
        ApiResponse response = ActivityHolder.dataOf(holder);
        if (response instanceof Contact2) {
          Contact2 contact = (Contact2) response;
          askBookAccess(activity, workspace, contact, new DefterApi.Callback() {
            @Override
            public void onResult(Object value) {
              ApiResponse shared = (ApiResponse) value;
              if (callback != null)
                callback.onResult(shared);
            }
          });
          return;
        }
        if (callback != null)
          callback.onResult(null);
      }
    });
  }

  /**
   * Only the workspace owner on a paid plan can share; anyone else gets the upgrade prompt. With a
   * missing or negative input nothing happens and the callback is not called.
   */
  private static void shareBookWith(BaseActivity activity, Contact2 contact, Workspace workspace, UserAccess access, DefterApi.Callback callback) {
    if (workspace != null && workspace.id >= 0 && access != null && contact != null && !AppUtils.isEmpty(contact.getMsisdn())) {
      // Yalnızca defterin sahibi paylaşabilir
      if (workspace.userId == activity.appState().getUser().userId && AccountSession.hasPaidPlan()) {
        activity.getStorage().shareBook(workspace.id, access, contact.getMsisdn(), new DefterApi.Callback() {
          @Override
          public void onResult(Object value) {
            ApiResponse response = (ApiResponse) value;
            if (callback != null)
              callback.onResult(response);
          }
        });
        return;
      }
      AppUtils.promptUpgrade(activity, activity.getRootLayout(), "book_share", "share book", "");
    }
  }

  /**
   * The dialog cannot be cancelled, so ShareParamsView's submit is the only way out; a null access
   * closes it without sharing.
   */
  private static void askBookAccess(BaseActivity activity, Workspace workspace, Contact2 contact, DefterApi.Callback callback) {
    if (activity == null)
      return;

    Dialog dialog = AppUtils.createDialog(activity);
    ShareParamsView view = new ShareParamsView(activity, null);
    view.bindViews();
    view.listener = new ShareParamsView.ParamsCallback() {
      @Override
      public void onSubmit(UserAccess access) {
        dialog.dismiss();
        if (access != null)
          shareBookWith(activity, contact, workspace, access, callback);
      }
    };
    dialog.setContentView(view);
    dialog.setCancelable(false);
    dialog.show();
  }

  /**
   * Rows are rebuilt in this order: stage-specific rows, then the suggested section when not
   * searching, then allContacts under first-letter headers, and an EMPTY row when nothing was
   * listed. Welcome returns with no rows at all.
   */
  private void rebuildRows() {
    rows = new ArrayList<>();

    switch (stage) {
      case Welcome:
        return;

      case Migrate:

        // INFO shows the migration coachmark; MIGRATE_OPTIONS is added only when some contact has
        // a contactId below 1.
        rows.add(new Option(true, -1, -1, "INFO"));

        if (hasUnmigrated())
          rows.add(new Option(true, 0, 0, "MIGRATE_OPTIONS"));

        break;

      case Default:
      default:

        if (scope == Scope.Share) {
          rows.add(new Option(true, -1, -1, "SHARE_TOP"));
          rows.add(new Option(true, -1, -1, "SHARE_BY_PHONE"));
        }

        if (scope == Scope.User) {
          rows.add(new Option(true, 0, 0, "OWN"));
        }


        // Suggestions appear only while the search box is empty. They come from filteredContacts,
        // or, when there are none and scope is not Share, as a prompt to add searchText as a new
        // contact.
        if (!searching) {
          if (filteredContacts != null && AppUtils.sizeOf(filteredContacts.contacts) > 0) {
            // kişiler arasında öneriliyor
            rows.add(new Option(true, 0, 0, resolveString(R.string.suggested).toUpperCase()));
            for (int i = 0; i < AppUtils.sizeOf(filteredContacts.contacts); ++i) {
              rows.add(new Option(false, 0, i, null));
            }
          } else if (!AppUtils.isEmpty(searchText) && scope != Scope.Share) {
            rows.add(new Option(true, 0, 0, resolveString(R.string.suggested)));
            rows.add(new Option(true, 0, 0, "SUGGESTED_NEW"));
          }
        }


    }

    if (allContacts != null && AppUtils.sizeOf(allContacts.contacts) > 0) {
      String prefix = "";
      boolean itemListed = false;
      for (int index = 0; index < AppUtils.sizeOf(allContacts.contacts); ++index) {
        Contact2 contact = allContacts.contacts.get(index);

        // Migrate lists only contacts with contactId 0 or less; Share and User list only
        // subscribed contacts.
        if (stage == Stage.Migrate && contact.contactId > 0)
          continue;

        if ((scope == Scope.Share || scope == Scope.User) && !contact.isSubscribed())
          continue;

        itemListed = true;

        String fullName = contact.getFullName();

        // isimler
        if (!AppUtils.isEmpty(fullName)) {
          // The names "anna", "Adam", "bob" give header A, two contact rows, header B, then one
          // contact row. A contact with an empty name gets a row but no header.
          String c = fullName.substring(0, 1).toLowerCase();
          if (!prefix.equals(c.toLowerCase())) {
            prefix = c.toLowerCase();
            rows.add(new Option(true, 1, 0, prefix.toUpperCase()));
          }
        }

        // The stored position is the index in allContacts, not among listed rows, so skipped
        // contacts leave gaps that getContactAt still resolves correctly.
        rows.add(new Option(false, 1, index, null));
      }

      // In Migrate, the EMPTY row is added only when contacts permission is granted.
      if (!itemListed && (stage != Stage.Migrate || ContactManager.hasContactsPermission(this))) {
        // Kişi yok listede
        rows.add(new Option(true, 0, 0, "EMPTY"));
      }
    } else if (stage != Stage.Migrate || ContactManager.hasContactsPermission(this)) {
      // Kişi yok listede
      rows.add(new Option(true, 0, 0, "EMPTY"));
    }

  }

  private void initRows() {
  }

  /**
   * contact may be null when addNewContact has no search text. A deleted result closes this screen
   * as well; a returned contact is handed back under the scope rules, or opened after a forced
   * reload.
   */
  private void openContactProfile(Contact2 contact) {
    Intent intent = new Intent(this, ACContactProfile.class);
    ActivityHolder param = new ActivityHolder("accontactprofile");
    param.data = contact;
    param.message = "contact-list-" + sourceTag;
    launchForResult(intent, param, new BaseActivity.ParamResultListener() {
      @Override
      public void onResult(ActivityResult result, Intent data, ActivityHolder holder) {
        if (result.getResultCode() != RESULT_OK)
          return;

        if (holder != null && holder.status == ActivityHolder.ActivityStatus.deleted) {
          finish();
          return;
        }

        ApiResponse response = ActivityHolder.dataOf(holder);
        if (!(response instanceof Contact2))
          return;

        Contact2 contact = (Contact2) response;
        switch (scope) {
          case All:
            request.setData(contact);
            finishWithResult(request);

            break;

          case User:
          case Share:
            if (contact.isSubscribed()) {
              request.setData(contact);
              finishWithResult(request);
            } else {
              reloadDataNow(true);
            }

            break;

          default:
            reloadDataNow(true);
            ACContact.openContactFromList(contact, ACContacts.this);
        }

      }
    });
    logEvent("Contact", "action:show-contact-profile");
  }

  /**
   * The query travels in message, which onCreate stores as sourceTag rather than searchText; the
   * result of the launched screen is ignored.
   */
  public static void openWithQuery(BaseActivity activity, String query) {
    if (activity == null)
      return;

    Intent intent = new Intent(activity, ACContacts.class);
    final ContactRequest request = new ContactRequest();

    request.scope = Scope.None;
    request.message = query;

    activity.launchForResult(intent, request, new BaseActivity.ParamResultListener() {
      @Override
      public void onResult(ActivityResult result, Intent data, ActivityHolder holder) {
      }
    });
  }

  /**
   * searchText is split on |, spaces, tabs and line breaks. "a b" gives first name a and last name
   * b; "a b c d" gives first name "a b", last name c, and d is dropped. Empty text opens a blank
   * profile.
   */
  private void addNewContact() {
    Contact2 contact = null;

    if (!AppUtils.isEmpty(searchText)) {

      String[] parts = searchText.split("[\\| \t\n\r]+");
      if (parts != null && parts.length > 0) {
        contact = new Contact2();

        switch (parts.length) {
          case 1:
            contact.firstName = parts[0];
            break;

          case 2:
            contact.firstName = parts[0];
            contact.lastName = parts[1];
            break;

          default:
            if (parts.length > 2) {
              contact.firstName = parts[0] + " " + parts[1];
              contact.lastName = parts[2];
            }

        }
      }
    }
    openContactProfile(contact);
  }

  /**
   * Without permission, this turns phone sync on and asks for permission instead of toggling. With
   * permission, it flips the shared flag, marks the cache for reload and reloads.
   */
  private void toggleSource() {
    if (isProgressShowing()) {
      return;
    }

    if (!ContactManager.hasContactsPermission(this)) {
      logEvent("Contacts", "action:retry-permission-toggle");
      ContactManager.phoneSyncEnabled = true;
      requestPermission();
      return;
    }

    ContactManager.phoneSyncEnabled = !ContactManager.phoneSyncEnabled;
    ContactManager.needReload = true;
    logEvent("Contacts", "phone-source:" + (ContactManager.phoneSyncEnabled ? "on" : "off"));
    reloadData();
  }


  private void updateClearButton() {
    boolean empty = AppUtils.isEmpty("" + searchInput.getText());
    clearButton.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);
  }

  /**
   * In Default, the accent colours show phone sync only when it is enabled and the permission is
   * also granted.
   */
  private void updateSourceButton() {

    switch (stage) {
      case Welcome:
      case Migrate:
        phoneSourceContainer.setVisibility(View.GONE);
        break;

      default:
        if (ContactManager.phoneSyncEnabled && ContactManager.hasContactsPermission(this)) {
          phoneSourceButton.setColorFilter(colorOf(R.color.accent));
          phoneSourceButton.setBackgroundTintList(AppUtils.getColorStateList(this, R.color.surface));
        } else {
          phoneSourceButton.setColorFilter(colorOf(R.color.icon_inactive));
          phoneSourceButton.setBackgroundTintList(AppUtils.getColorStateList(this, R.color.button_inactive));
        }
        phoneSourceContainer.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Only None and All go through the onboarding stages, gated first by the cm_c_welcome flag and
   * then by cm_c_migrate; User and Share always get Default.
   */
  private void updateStage() {
    stage = Stage.Default;

    switch (scope) {
      case None:
      case All:

        if (!AppUtils.isFlagSet("cm_c_welcome"))
          stage = Stage.Welcome;
        else if (!AppUtils.isFlagSet("cm_c_migrate"))
          stage = Stage.Migrate;

        break;

    }

    switch (stage) {
      case Welcome:

        migrateContainer.setVisibility(View.VISIBLE);
        rotateImage();

        break;

      case Migrate:

        migrateContainer.setVisibility(View.GONE);
        // Migration reads phone contacts, so phone sync is forced on, and the search toolbar and
        // add button are hidden.
        ContactManager.phoneSyncEnabled = true;
        toolbarView.setVisibility(View.GONE);
        menuButton.setVisibility(View.GONE);

        // Mevcut kontaklar ile devam
        if (ContactManager.hasContactsPermission(this))
          reloadData();
        else
          loadContacts();

        break;

      default:
        migrateContainer.setVisibility(View.GONE);
        toolbarView.setVisibility(View.VISIBLE);
        menuButton.setVisibility(View.VISIBLE);

        // requestPermission reloads at once when permission exists, so the dialog appears only
        // when migration was never finished and permission is missing; with the flag set and no
        // permission, this just reloads.
        if (!AppUtils.isFlagSet("cm_c_migrate") || ContactManager.hasContactsPermission(this))
          requestPermission();
        else
          reloadData();

        break;

    }

    updateSourceButton();
  }

  public Stage getStage() {
    return stage;
  }

  /**
   * Maps a list position to a contact. The OWN row yields a Contact2 built from the signed-in
   * user, but only once their phone is confirmed. Disabled rows use index to choose
   * filteredContacts (0) or allContacts (1) and limit as the position in that list. Headers and
   * out-of-range positions return null.
   */
  private Contact2 getContactAt(int row) {
    Option o = (Option) AppUtils.getItemAt(rows, row);

    if (o != null) {

      if ("OWN".equals(o.text) && appState().getUser().phoneConfirmed) {
        Contact2 ownContact = new Contact2();
        User user = appState().getUser();
        ownContact.firstName = user.firstName;
        ownContact.lastName = user.lastName;
        ownContact.setMsisdn(user.phone);
        ownContact.user = new User();
        ownContact.user.phoneConfirmed = Boolean.TRUE;
        ownContact.user.subscriptionState = user.subscriptionState;

        return ownContact;
      }

      if (!o.enabled) {
        switch (o.index) {
          case 0:
            if (filteredContacts != null) {
              if (AppUtils.sizeOf(filteredContacts.contacts) > o.limit)
                return filteredContacts.contacts.get(o.limit);
            }
            break;

          case 1:
            if (AppUtils.sizeOf(allContacts.contacts) > o.limit)
              return allContacts.contacts.get(o.limit);
            break;


        }

      }

    }
    return null;
  }

  /**
   * Counts contacts still selected for migration; returns 0 outside Migrate.
   */
  private int countMigratable() {
    if (AppUtils.sizeOf(allContacts.contacts) > 0 && stage == Stage.Migrate) {
      int count = 0;

      for (int i = 0; i < AppUtils.sizeOf(allContacts.contacts); ++i) {
        Contact2 contact = allContacts.contacts.get(i);

        if (contact.contactId < 1 && contact.info != null && contact.info.active) {
          ++count;
        }
      }

      return count;
    }

    return 0;
  }

  /**
   * True as soon as any contact has a contactId below 1.
   */
  private boolean hasUnmigrated() {
    if (allContacts == null || AppUtils.sizeOf(allContacts.contacts) == 0)
      return false;

    for (int i = 0; i < AppUtils.sizeOf(allContacts.contacts); ++i) {
      Contact2 contact = allContacts.contacts.get(i);
      if (contact.contactId < 1)
        return true;
    }

    return false;
  }

  /**
   * Marks migration as done without importing anything; ignored while progress is showing.
   */
  public void skipMigrate() {
    if (isProgressShowing()) {
      return;
    }

    AppUtils.setFlagTrue("cm_c_migrate");
    updateStage();
  }

  /**
   * Sets the selection on every cached contact that has info, then redraws so the count in the
   * options row refreshes.
   */
  private void setAllMigrate(boolean select) {
    ContactSync cache = ContactManager.getCachedContacts();
    for (Contact2 contact : cache.contacts) {
      Contact contact2 = contact.info;
      if (contact2 != null)
        contact2.active = select;
    }

    adapter.notifyDataSetChanged();
  }

  /**
   * Builds a new Contact2 from each selected contact's info; a contact without a primary number is
   * still sent, just without an msisdn. The static migrating flag lets resumeAfterMigrate tell a
   * finished migration from an ordinary reload.
   */
  public void migrate() {
    ContactSync active = new ContactSync();
    active.contacts = new ArrayList<>();

    if (AppUtils.sizeOf(allContacts.contacts) > 0 && stage == Stage.Migrate) {
      for (int i = 0; i < AppUtils.sizeOf(allContacts.contacts); ++i) {
        Contact2 contact = allContacts.contacts.get(i);

        if (contact.contactId < 1 && contact.info != null && contact.info.active) {
          Contact2 contact2 = new Contact2();
          contact2.firstName = contact.info.name;
          contact2.lastName = contact.info.surname;

          String number = contact.info.getPrimaryMsisdn();

          if (!AppUtils.isEmpty(number)) {
            contact2.setMsisdn(number);
          }

          active.contacts.add(contact2);
        }
      }
    }

    migrating = true;
    setProgressVisible(true);
    ContactManager.start(this, active);
  }

  /**
   * Posted to the UI thread; 100 hides the bar, and any other value shows it at that progress.
   */
  public void setProgress2(int percent) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        progressBar2.setVisibility(percent == 100 ? View.INVISIBLE : View.VISIBLE);
        progressBar2.setProgress(percent);
      }
    });
  }

  /**
   * After a migration, this stores the flag and moves to Default via updateStage; otherwise it
   * only reloads from the cache.
   */
  public void resumeAfterMigrate() {
    if (migrating) {
      migrating = false;
      AppUtils.setFlagTrue("cm_c_migrate");
      updateStage();
    } else {
      loadContacts();
    }
  }


  /**
   * Static, so they outlive this instance: permissionRequested marks a request made through the
   * dialog, and openSettingsOnDeny marks one started from the retry button.
   */
  private static boolean permissionRequested = false;
  private static boolean openSettingsOnDeny = false;

  /**
   * Shows an in-app dialog before the system prompt. Allow fires the system request with code 0,
   * which onRequestPermissionsResult handles.
   */
  public void requestPermission() {
    if (ContactManager.hasContactsPermission(this)) {
      reloadData();
      return;
    }

    permissionRequested = true;

    logEvent("Contacts", "action:request-permission");
    DialogBuilder.create(this,
        resolveString(R.string.permission_title).toUpperCase(),
        resolveFormattedString(R.string.permission_message, resolveString(R.string.contacts), resolveString(R.string.contacts)))
      .addButton(R.string.allow, R.drawable.shield_alt_white, new ListDialogView.ItemAction() {
        @Override
        public void run() {
          ActivityCompat.requestPermissions(ACContacts.this, new String[]{Manifest.permission.READ_CONTACTS}, 0);
        }
      })
      .addButton(R.string.privacy, R.drawable.shield_alt_green, new ListDialogView.ItemAction() {
        @Override
        public void run() {
          String url = AppConfig.homeUrl + "/privacy";
          Intent i = new Intent(Intent.ACTION_VIEW);
          i.setData(Uri.parse(url));
          startActivity(i);

          logEvent("Contacts", "action:privacy");
        }
      })
      .addButton(R.string.cancel, R.drawable.times_gray, new ListDialogView.ItemAction() {
        @Override
        public void run() {

        }
      })
      .show();
  }

  /**
   * Only request code 0 is handled. Whatever the outcome, both static flags are cleared and the
   * list reloads; needReload is set only for a grant that came from this screen's dialog.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    switch (requestCode) {
      case 0:
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (!granted && openSettingsOnDeny) {
          VInfo.openAppSettings(this);
          logEvent("Contacts", "log:goto-permission-settings");
        }

        if (permissionRequested) {
          if (granted) {
            ContactManager.needReload = true;
          }

          logEvent("Contacts", "permission-result:" + (granted ? "granted" : "rejected"));
        }

        permissionRequested = false;
        openSettingsOnDeny = false;
        reloadData();

        break;
      default:
        break;
    }
  }

  /**
   * Set by migrate and cleared by resumeAfterMigrate.
   */
  private static boolean migrating = false;

  /**
   * Alternates the header image: rotationIndex goes from -1 to 0 (contacts1), then 1 (contacts2),
   * then back to 0.
   */
  private void rotateImage() {
    if (imageRotator == null) {
      imageRotator = new ImageLoader(this);
    }

    rotationIndex = (rotationIndex + 1) % 2;
    String imageName = rotationIndex != 0 ? AppUtils.buildImageUrl("ss/contacts2.png", true) : AppUtils.buildImageUrl("ss/contacts1.png", true);
    imageRotator.load(imageName, headerImage, 2000);
  }

  /**
   * View types are 0 contact or OWN, 1 share header, 2 section header, 3 migration info, 4
   * suggestion or by-phone action, 5 migrate select buttons, 6 empty. getViewTypeCount must stay
   * above the largest type.
   */
  private class ContactListAdapter extends ArrayAdapter {

    public ContactListAdapter() {
      super(ACContacts.this, R.layout.row_contact, new ArrayList());
    }

    @Override
    public int getCount() {
      return AppUtils.sizeOf(rows);
    }

    @Override
    public int getItemViewType(int position) {
      // Disabled options are contact rows. Enabled ones map by their text, and any other text is
      // treated as a section header.
      Option option = (Option) AppUtils.getItemAt(rows, position);
      if (option != null && option.enabled) {
        String text = "" + option.text;
        switch (text) {
          case "SHARE_BY_PHONE":
          case "SUGGESTED_NEW":
            return 4;
          case "OWN":
            return 0;
          case "INFO":
            return 3;
          case "EMPTY":
            return 6;
          case "SHARE_TOP":
            return 1;
          case "MIGRATE_OPTIONS":
            return 5;
          default:
            return 2;
        }
      }
      return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
      int itemViewType = getItemViewType(position);
      Option option = (Option) AppUtils.getItemAt(rows, position);
      switch (itemViewType) {
        case 0: {
          // kişi satırı
          ContactRowHolder holder;
          if (view == null) {
            view = getLayoutInflater().inflate(R.layout.row_contact, parent, false);
            holder = null;
          } else {
            // Recycled views reuse the holder kept in their tag.
            holder = ContactRowHolder.from(view);
          }
          if (holder == null) {
            holder = new ContactRowHolder(view);
            view.setTag(holder);
          }
          Contact2 contact = getContactAt(position);
          if (contact != null) {
            // The second argument turns on the selection display in Migrate for the None and All
            // scopes.
            holder.bind(contact, (scope == Scope.None || scope == Scope.All) && stage == Stage.Migrate,
                false, ACContacts.this);
          }
          return view;
        }

        case 1:
          if (view == null) {
            view = getLayoutInflater().inflate(R.layout.row_share_top, parent, false);
          }
          ((TextView) view.findViewById(R.id.shareTitle)).setText(request.title);
          return view;

        case 2: {
          // başlık satırı
          if (view == null) {
            view = getLayoutInflater().inflate(R.layout.row_header, parent, false);
          }
          TextView title = view.findViewById(R.id.headerText);
          view.setBackgroundColor(colorOf(R.color.surface));
          if (option != null && option.enabled) {
            title.setAllCaps(false);
            title.setText(option.text);
            // Letter headers, whose index is not 0, are muted; the suggested header uses the
            // accent colour.
            if (option.index != 0) {
              title.setTextColor(colorOf(R.color.text_muted));
              return view;
            }
            title.setTextColor(colorOf(R.color.accent));
          }
          return view;
        }

        case 3:
          if (view == null) {
            view = getLayoutInflater().inflate(R.layout.row_info, parent, false);
          }
          new ContactsCoachmark((VInfo) view.findViewById(R.id.info)).bind(ACContacts.this);
          return view;

        case 4: {
          if (view == null) {
            view = getLayoutInflater().inflate(R.layout.row_suggestion, parent, false);
          }
          ImageView icon = view.findViewById(R.id.icon);
          TextView title = view.findViewById(R.id.title);
          TextView subtitle = view.findViewById(R.id.subtitle);
          Button actionButton = view.findViewById(R.id.actionButton);
          view.setBackgroundColor(colorOf(R.color.surface));
          if (option != null) {
            String text = "" + option.text;
            if (!text.equals("SHARE_BY_PHONE")) {
              if (text.equals("SUGGESTED_NEW")) {
                icon.setImageResource(R.drawable.add_contact);
                title.setText(resolveFormattedString(R.string.add_contact_named, searchText));
                actionButton.setOnClickListener(v -> {
                  logEvent("Contacts", "select-purpose:select-suggested-new");
                  addNewContact();
                });
                return view;
              }
            } else {
              icon.setImageResource(R.drawable.add_contact);
              title.setText("");
              subtitle.setText(R.string.share_by_phone);
              actionButton.setOnClickListener(v -> {
                addNewContact();
                logEvent("Contacts", "action:add-by-phone");
              });
            }
          }
          return view;
        }

        case 5: {
          if (view == null) {
            view = getLayoutInflater().inflate(R.layout.row_migrate_options, parent, false);
          }
          Button selectAllButton = view.findViewById(R.id.selectAllButton);
          Button selectNoneButton = view.findViewById(R.id.selectNoneButton);
          ((TextView) view.findViewById(R.id.selectedCount)).setText("" + countMigratable());
          selectAllButton.setOnClickListener(v -> {
            setAllMigrate(true);
            logEvent("Contacts", "action:migrate-select-all");
          });
          selectNoneButton.setOnClickListener(v -> {
            setAllMigrate(false);
            logEvent("Contacts", "action:migrate-select-none");
          });
          return view;
        }

        case 6: {
          if (view == null) {
            view = getLayoutInflater().inflate(R.layout.row_empty, parent, false);
          }
          TextView emptyText = view.findViewById(R.id.emptyText);
          ((ImageView) view.findViewById(R.id.emptyImage)).setImageResource(R.drawable.empty_list);
          emptyText.setText(R.string.no_contacts);
          return view;
        }

        default:
          return view;
      }
    }

    @Override
    public int getViewTypeCount() {
      return 7;
    }

    @Override
    public boolean isEnabled(int position) {
      // Only type 0 rows, contacts and OWN, can be tapped.
      return getItemViewType(position) == 0;
    }
  }
}
