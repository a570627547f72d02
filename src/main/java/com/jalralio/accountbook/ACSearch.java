/*
 * Searches one book's accounts, transactions, products, invoices, notes or contacts, then either
 * hands the chosen item back to the calling screen or opens it. onCreate copies the launch
 * arguments into fields and binds the views, and setupTypes ends by calling setSearchType, which
 * runs refreshSearch. refreshSearch picks one path: filter the current period's accounts locally,
 * show an empty result, or start a storage search after a one-second pause, and storage answers
 * come back through applyResults. rebuildRows flattens the current results into Option rows that
 * ResultsAdapter maps to view types and binds. The search type, filter, typed text, last query and
 * result snapshot are shared by all these steps.
 */
package com.jalralio.accountbook;

import app.res.ColorIds;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;

import app.util.ActivityHolder;
import app.util.AppUtils;
import app.util.Option;
import app.util.TransactionFilter;

import app.model.Account;
import app.model.AccountSnapshot;
import app.model.Contact2;
import app.model.ApiResponse;
import app.model.Transaction;
import app.model.Transaction2;
import app.model.Workspace;

import app.billing.Invoice;
import app.billing.Product;

import app.ui.views.ContactRowHolder;

import I0.DefterApi;

import app.db.ContactRepository;

import app.contact.model.ContactSummary;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalralio.accountbook.inventory.ACProductProfile;
import com.jalralio.accountbook.views.ItemViewHolder;
import com.jalralio.accountbook.views.NoteViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ACSearch extends BaseActivity {

  /**
   * Launch arguments for this screen. onCreate copies each field into the activity's own fields,
   * and the inherited message and tag become the logging source tag and an extra suggestion chip.
   * The same object is later filled with the picked item and passed to finishWithResult.
   */
  public static class SearchArguments extends ActivityHolder {
    public boolean hideAddButton = false;  // hide new-item button on the header
    public AccountSnapshot.EntityType searchType = AccountSnapshot.EntityType.account; // initial search mode
    public boolean selectMode = false;
    public SearchPurpose purpose = SearchPurpose.none;  // search context
    public boolean allTypes = false;  // switch between different search types
    public int[] accountKinds = null; // initial filter
    public Account linkedAccount = null;
    public Contact2 linkedContact = null;
    /**
     * Set to true when an account row with no positive id is clicked, so the caller can tell that
     * a search finished without picking an account; the outer class can write it because it is
     * nested here.
     */
    private boolean searched = false;

    public SearchArguments() {
      super("acsearch");
    }
  }

    /**
     * Only getModeLabel reads this, and only for the account tab; none gives an empty label, so
     * the tab falls back to its default title.
     */
    public enum SearchPurpose {
    none,
    source,
    target,
    linkContact
  }

  private SearchPurpose purpose = SearchPurpose.none;
  /**
   * ContactSummary chips for recent searches, reloaded by loadSuggestions from each rebuildRows
   * call that shows suggestions, and drawn by RecentSearchHolder.
   */
  private List suggestions = new ArrayList();   // search suggestions
  /**
   * Current user filter. setSearchType replaces it with a fresh TransactionFilter on each type
   * switch, and ensureFilter creates one whenever it is still null.
   */
  public TransactionFilter filter = null; // user filter
  private boolean homeSearch = true;  // flag for names-only search
  private SearchArguments args = null;
  /**
   * Latest search snapshot. Every Option row holds indexes into this object, so replacing it must
   * be followed by rebuildRows before rows are bound again.
   */
  private AccountSnapshot results = null; // search result
  private boolean hideAddButton = false;
  private String sourceTag = "";
  private AccountSnapshot.EntityType searchType = AccountSnapshot.EntityType.account; // initial search mode
  public boolean allTypes = false;
  private int[] accountKinds = null;
  private Account linkedAccount = null;
  private Contact2 linkedContact = null;
  /**
   * Taken from the launch tag and added after the stored recents as one more suggestion chip; it
   * is not saved to the repository.
   */
  private String presetQuery = null;
  private boolean selectMode = false;
  /**
   * Copied from the settings flag that hides account values and passed to the account card binder
   * for every ACCOUNT row.
   */
  private boolean allowPick = false;

  // Layout ID references
  private ImageView searchIcon = null;
  private ImageButton addButton = null;
  private EditText searchInput = null;
  private ImageButton clearButton = null;
  private RecyclerView resultList = null;
  private ResultsAdapter resultAdapter = null;
  private TextView hintText = null;
  private ImageButton refreshButton = null;
  private View filterPanel = null;
  private TextView filterSummary = null;
  private Button filterButton = null;
  private ImageButton clearFilterButton = null;
  // types
  private RecyclerView typeTabList = null;
  private TypeTabAdapter typeTabAdapter = null;

  /**
   * Main-looper handler, so the delayed search below runs on the UI thread.
   */
  private Handler handler = new Handler(Looper.getMainLooper());
  /**
   * The delayed search that is still waiting. refreshSearch cancels it before scheduling a new
   * one, and applyResults clears it.
   */
  private Runnable pendingSearch = null;
  /**
   * Query of the most recent request, local or remote. applyResults drops any answer whose query
   * differs, so a slow reply to an older keystroke cannot overwrite newer results.
   */
  private String lastQuery = "";
  private String inputText = "";
  /**
   * Set by a suggestion chip just before it changes the input text, so the resulting refreshSearch
   * searches at once instead of waiting; refreshSearch resets it on every run that gets past its
   * early returns.
   */
  private String pendingQuery = "";
  /**
   * Flat list of Option descriptors for the result list. Its text picks the view type, index
   * selects an account section, and limit selects the item inside a list (see accountAt and the
   * other lookups).
   */
  private List rows = new ArrayList();

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    // Steps are ordered so that every view is bound before setupTypes runs, because setSearchType
    // touches the add button, the tab adapter, the filter panel and the search input.
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.activity_search);
    setupToolbar();
    ProgressBar progressBar = findViewById(ViewIds.progress_bar);
    attachProgressBar(progressBar, false);
    applyStatusBarColor(ColorIds.status_bar);

    // If the launch parameter is not a SearchArguments, args is null and the field defaults stay:
    // account search, no kinds, no purpose.
    args = ActivityHolder.asSearchArguments(readParam());
    if (args != null) {
      searchType = args.searchType;
      accountKinds = args.accountKinds;
      purpose = args.purpose;
      allTypes = args.allTypes;
      hideAddButton = args.hideAddButton;
      sourceTag = args.message;
      linkedAccount = args.linkedAccount;
      linkedContact = args.linkedContact;
      presetQuery = args.tag;
      selectMode = args.selectMode;
    }

    // search-header
    searchIcon = findViewById(ViewIds.search_icon);
    addButton = findViewById(ViewIds.add_button);
    searchInput = findViewById(ViewIds.search_input);
    clearButton = findViewById(ViewIds.clear_button);
    hintText = findViewById(ViewIds.info_label);

    // search-result
    resultList = findViewById(ViewIds.result_list);
    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
    linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    resultList.setLayoutManager(linearLayoutManager);
    resultAdapter = new ResultsAdapter();
    resultList.setAdapter(resultAdapter);

    // setup types
    typeTabList = findViewById(ViewIds.type_list);
    LinearLayoutManager linearLayoutManager2 = new LinearLayoutManager(this);
    linearLayoutManager2.setOrientation(LinearLayoutManager.HORIZONTAL);
    typeTabList.setLayoutManager(linearLayoutManager2);
    typeTabAdapter = new TypeTabAdapter();
    typeTabList.setAdapter(typeTabAdapter);

    // setup search-panel
    refreshButton = findViewById(ViewIds.filter_button);
    filterPanel = findViewById(ViewIds.filter_panel);
    filterSummary = findViewById(ViewIds.filter_label);
    filterButton = findViewById(ViewIds.filter_open_button);
    clearFilterButton = findViewById(ViewIds.clear_filter_button);

    // Every text change, including the clear button's setText("") and a suggestion chip's setText,
    // goes through refreshSearch.
    searchInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        refreshSearch();
      }
      @Override
      public void afterTextChanged(Editable s) {
      }
    });
    // Enter on key-down only hides the keyboard and consumes the event; all other keys fall
    // through.
    searchInput.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {

        if(event.getAction() == KeyEvent.ACTION_DOWN ) {
          switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
              hideCurrentKeyboard();
              return true;
            default:
              break;
          }
        }
        return false;
      }
    });
    // Input is still empty here, so the keyboard opens unless this is a home-size account listing
    // limited to the single kind 2. searchType is still the launch value, because setupTypes may
    // change it afterwards.
    if (!isAccountOnly()) {
      focusWithKeyboard(searchInput);
    }
    clearButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        searchInput.setText("");
      }
    });
    // Runs once here because the text watcher fires only on changes, and the empty start must hide
    // the clear button.
    updateClearButton();
    setProgressVisible(false);

    // refreshButton is bound to the filter_button view; tapping it opens the filter dialog.
    refreshButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openFilterDialog();
      }
    });

    // add-button: new item
    if (hideAddButton) {
      addButton.setVisibility(View.GONE);
    }
    else {
      // A transaction search gets no add listener. For the other types the listener reads
      // searchType when clicked, not now, so after a tab switch it opens the profile screen for
      // the type shown at that moment.
      switch (searchType) {
        case transaction:
          addButton.setVisibility(View.GONE);
          break;
        default:
          addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              switch (searchType) {
                case product:
                  openProductProfile();
                  break;
                case account:
                  // The account profile opens only when the linked account has no positive book id
                  // or belongs to the current book.
                  if (! isLinkChanged())  {
                    openAccountProfile();
                  }
                  break;
                case contact:
                  openContactProfile();
                  break;
                default:
                  break;
              }
              // Both events are logged for any type, after the profile screen has been launched.
              logEvent("AcSearch", "action:add-new-account");
              logEvent("Feature", "feature:account-new");
            }
          });
          break;
      }
    }

    // Read once at creation; a settings change while this screen is open does not reach rows bound
    // later.
    allowPick = currentSettings().isAccountValuesHidden();

    setupTypes();

    logScreenSource("ACSearch", sourceTag);
  }

    /**
     * Builds the type tabs. With allTypes the tabs are account, transaction, product and invoice
     * (on the MegaPlus plan only), note and contact. Otherwise there is one tab for the launch
     * type, and a transaction search without allTypes falls into the default branch and becomes an
     * account search. setSearchType is called with initialized=true so the reset and the first
     * search happen even though the type did not change.
     */
    private void setupTypes() {
    ArrayList types = new ArrayList();
    if (allTypes) {
      types.add(AccountSnapshot.EntityType.account);
      types.add(AccountSnapshot.EntityType.transaction);
      if (currentSettings().planSize == Workspace.PlanSize.MegaPlus) {
        types.add(AccountSnapshot.EntityType.product);
        types.add(AccountSnapshot.EntityType.invoice);
      }
      types.add(AccountSnapshot.EntityType.note);
      types.add(AccountSnapshot.EntityType.contact);
    }
    else {
      switch (searchType) {
        case product:
        case account:
        case contact:
        case invoice:
        case note:
          types.add(searchType);
          break;
        default:
          searchType = AccountSnapshot.EntityType.account;
          types.add(searchType);
          break;
      }
    }
    typeTabAdapter.setItems(types);
    typeTabAdapter.notifyDataSetChanged();
    setSearchType(searchType, true);
    bindSearchPanel();
    updateHint();
  }

  private void updateClearButton() {
    // INVISIBLE rather than GONE keeps the button's space, so the input field does not shift while
    // typing.
    boolean empty = AppUtils.isEmpty(String.valueOf(searchInput.getText()));
    clearButton.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);
  }

  private void updateHint() {
    String hint = "";
    if (searchType == AccountSnapshot.EntityType.account && !allTypes && AppUtils.lengthOf(accountKinds) > 0) {
      for (int kind : accountKinds) {
      }
    }
    // An empty hint removes the label with GONE, so it takes no space.
    if (AppUtils.isEmpty(hint)) {
      hintText.setVisibility(View.GONE);
      return;
    }
    hintText.setVisibility(View.VISIBLE);
    hintText.setText(hint);
  }

  /**
   * True only on a home-size plan, for an account search whose kinds are exactly one entry equal
   * to 2, while the input is empty. Example: kinds {2} and no text gives true; typing "a" makes it
   * false and refreshSearch moves to the other branches.
   */
  private boolean isAccountOnly() {
    return currentSettings().isHomeSize() &&
            searchType == AccountSnapshot.EntityType.account &&
            AppUtils.lengthOf(accountKinds) == 1 &&
            accountKinds[0] == 2 &&
            AppUtils.isEmpty(searchInput.getText() + ""); // no search text
  }

  /**
   * True on home-size plans when a kind list is given and none of its entries is 2. Examples:
   * {1,3} gives true, {1,2} gives false, and null or empty gives false.
   */
  private boolean isAccountKindFilter() {
    if (!currentSettings().isHomeSize() ||
            AppUtils.lengthOf(accountKinds) == 0) {
      return false;
    }
    for (int i = 0; i < AppUtils.lengthOf(accountKinds); i++) {
      if (accountKinds[i] == 2) {
        return false;
      }
    }
    return true;
  }

  /**
   * When true, account matching is done locally over the current period (searchLocal) instead of a
   * storage query. That needs the account type, the homeSearch flag, and a Home or Medium plan or
   * a kind filter without kind 2.
   */
  private boolean isHomeSearch() {
    AccountSnapshot.EntityType entityType = searchType;
    return entityType == AccountSnapshot.EntityType.account &&
            homeSearch == true &&
            (currentSettings().planSize == Workspace.PlanSize.Home ||
            currentSettings().planSize == Workspace.PlanSize.Medium ||
                    isAccountKindFilter());
  }

  /**
   * Used by the empty-result header to pick between a prompt and a not-found message. Example:
   * account type, text "a", length 1 < 2, not a home search, gives true.
   */
  private boolean needsMoreInput() {
    // check if search term is long enough
    return (AppUtils.isEmpty(inputText) || inputText.length() < requiredLength()) && !isHomeSearch();
  }

  /**
   * Because && binds tighter than ||, the date part holds when dateRange is null or both of its
   * ends are null. The whole filter counts as unset when, in addition, the sort is null or none.
   * ensureFilter makes sure a filter object exists before it is read.
   */
  private boolean isFilterUnset() {
    boolean sortUnset = !(ensureFilter().sort != null && !ensureFilter().sort.isNone());
    return (ensureFilter().dateRange == null || ensureFilter().dateRange.endDate == null && ensureFilter().dateRange.startDate == null)
            && sortUnset;
  }

  /**
   * True only when the linked account names a positive book id that differs from the current
   * settings id; a book id of 0 counts as unchanged.
   */
  private boolean isLinkChanged() {
    return  (linkedAccount != null &&
            linkedAccount.bookId > 0 &&
            currentSettings().id != linkedAccount.bookId);
  }

  /**
   * Checks the cases in order and stops at the first that matches: local home search; account-only
   * listing; home-size unfiltered empty account search (local); no filter with text too short
   * (empty result, no request); read-only period (nothing changes); otherwise a storage search.
   * Reordering these changes which screen state wins.
   */
  private void refreshSearch() {
    updateClearButton();
    inputText = "" + searchInput.getText();
    // Resets the icon tint; only the too-short branch greys it out again.
    searchIcon.setColorFilter(colorOf(ColorIds.icon_default));
    if (isHomeSearch()) {
      searchLocal(inputText);
      return;
    }
    if (isAccountOnly()) {
      // Replaces any user filter with a new one that holds only the sort saved for this book, and
      // searches with empty text.
      filter = new TransactionFilter();
      filter.sort = getSavedSort();
      searchFor("");
      return;
    }
    if (currentSettings().isHomeSize() && searchType == AccountSnapshot.EntityType.account &&
            AppUtils.lengthOf(accountKinds) == 0 && AppUtils.isEmpty(inputText)) {
      searchLocal(inputText);
      return;
    }
    // Example: contact type with text "ab" (length 2 < 3) and no filter gives an empty snapshot
    // and no storage call. For invoices the required length is 0, so this branch never applies.
    if (isFilterUnset() && inputText.length() < requiredLength()) {
      searchIcon.setColorFilter(colorOf(ColorIds.icon_inactive));
      homeSearch = true;
      // An empty snapshot, so rebuildRows shows the empty-state row instead of older matches.
      results = new AccountSnapshot();
      results.computeSummaries();
      setProgressVisible(false);
      rebuildRows();
      return;
    }
    // For a read-only period the method returns without touching results, so whatever was shown
    // before stays on screen.
    if (appState().getPeriod().isReadOnly()) {
      return;
    }
    // Cancels the previous delayed search, so during fast typing only the last change within a
    // second reaches storage.
    if (pendingSearch != null) {
      handler.removeCallbacks(pendingSearch);
    }
    // Example: tapping the chip "rent" sets pendingQuery to "rent" and then the text; this call
    // sees inputText "rent" equal to it and searches at once. Typed text waits one second instead.
    if (!AppUtils.isEmpty(pendingQuery) && pendingQuery.equals(inputText)) {
      searchFor(inputText);
    } else {
      // wait for the typing to settle before searching
      final String query = inputText;
      pendingSearch = new Runnable() {
        @Override
        public void run() {
          searchFor(query);
        }
      };
      handler.postDelayed(pendingSearch, 1000L);
    }
    pendingQuery = "";
  }

  /**
   * Starts a fresh search (offset 0) with the current book, type, kinds and filter.
   */
  private void searchFor(String query) {
    searchFor(appState().getBookId(), searchType, query, accountKinds, filter, 0);
  }

  // main search method
  private void searchFor(final int bookId, final AccountSnapshot.EntityType entityType, final String query,
                         final int[] accountKinds, final TransactionFilter filter, final int offset) {
    // Recorded before the request goes out, so applyResults can tell this answer from any older
    // one still in flight.
    lastQuery = query;
    // A positive offset means the next page, and applyResults merges it with the shown results
    // instead of replacing them.
    final boolean hasMore = offset > 0;
    setProgressVisible(true);

    // The default branch covers account searches and is the only one that passes kinds and offset.
    // Product, contact, transaction and note searches pass the filter, and the invoice search
    // passes neither. Each callback treats its result as an AccountSnapshot.
    switch (entityType) {
      default:
        getStorage().searchAccounts(query, bookId, accountKinds, filter, offset, new DefterApi.Callback() {
          @Override
          public void onResult(Object result) {
            applyResults(entityType, query, hasMore, (AccountSnapshot) result);
          }
        });
        break;
      case product:
        getStorage().searchInventory(query, bookId, filter, new DefterApi.Callback() {
          @Override
          public void onResult(Object result) {
            applyResults(entityType, query, hasMore, (AccountSnapshot) result);
          }
        });
        break;
      case contact:
        getStorage().searchBookContacts(query, bookId, filter, new DefterApi.Callback() {
          @Override
          public void onResult(Object result) {
            applyResults(entityType, query, hasMore, (AccountSnapshot) result);
          }
        });
        break;
      case transaction:
        getStorage().searchTransactions(query, bookId, filter, new DefterApi.Callback() {
          @Override
          public void onResult(Object result) {
            applyResults(entityType, query, hasMore, (AccountSnapshot)result);
          }
        });
        break;
      case invoice:
        getStorage().searchInvoices(query, bookId, new DefterApi.Callback() {
          @Override
          public void onResult(Object result) {
            applyResults(entityType, query, hasMore, (AccountSnapshot)result);
          }
        });
        break;
      case note:
        getStorage().searchNotesWithFilter(query, bookId, filter, new DefterApi.Callback() {
          @Override
          public void onResult(Object result) {
            applyResults(entityType, query, hasMore, (AccountSnapshot)result);
          }
        });
        break;
    }
  }

  private void applyResults(final AccountSnapshot.EntityType entityType,
                            final String query, final boolean hasMore, final AccountSnapshot value) {
    // Cleared before the error check, so the pending marker is dropped on failure too.
    pendingSearch = null;
    // A missing or failed answer shows an error and keeps the previous results and rows as they
    // were.
    if (value == null || !value.isSuccess()) {
      showError(value, "Book");
      return;
    }
    // An answer counts only if it matches the latest query and the tab is still on the same type.
    // The concatenation means equals is never called on null. A stale answer is ignored and leaves
    // the progress bar as it is.
    if ((lastQuery + "").equals(query) && entityType == searchType) {
      setProgressVisible(false);
      if (hasMore && results != null) { // paging
        // The new page takes in the previous snapshot through merge and then becomes the current
        // snapshot.
        value.merge(results);
        results = value;
      } else { // fresh start
        results = value;
      }
      // The callback thread is not fixed by this code, so the row rebuild is posted to the UI
      // thread.
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          rebuildRows();
        }
      });
    }
  }

  /**
   * Filters the current period's accounts by the typed text and kinds, passing the linked account
   * and the inverse of selectMode. The user sort applies only when the filter holds a sort other
   * than none. Both callers pass inputText as query, and storing it in lastQuery makes any remote
   * answer still in flight stale.
   */
  private void searchLocal(final String query) {
    List values = appState().getPeriod().filterAccounts(inputText, accountKinds, linkedAccount, ! selectMode);
    AccountSnapshot snapshot = new AccountSnapshot();
    snapshot.applySort(values, (filter != null && ! filter.sort.isNone()) ? filter.sort : null);
    lastQuery = query;
    results = snapshot;
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        rebuildRows();
      }
    });
  }

  /**
   * Used by the "search more" row. It repeats the stored query with the offset recorded in it, so
   * a positive offset makes applyResults merge pages. Nothing happens before the first remote
   * search has produced a query.
   */
  private void retryLast() {
    if (results != null && results.query != null) {
      searchFor(results.query.bookId, results.query.entityType, results.query.searchText,
              results.query.accountTypes, results.query.sortSpec, results.query.offset);
    }
  }

  /**
   * Drops the stored recents for this book and type, then rebuilds. rebuildRows reloads
   * suggestions from the repository when the input is empty.
   */
  private void clearRecent() {
    ContactRepository.clearRecent(currentSettings().id, typeKey());
    suggestions.clear();
    rebuildRows();
  }

  /**
   * A null chip is ignored. Otherwise the chip is removed from storage and from the shown list
   * before the rebuild.
   */
  private void removeRecent(ContactSummary value) {
    if (value == null) {
      return;
    }
    ContactRepository.removeRecent(value);
    suggestions.remove(value);
    rebuildRows();
  }

  // main display update member
  private void rebuildRows() {

    // Rows are rebuilt from scratch on each call, and the adapter is notified at the end.
    rows = new ArrayList();
    // Suggestions appear only when the input is empty and neither local account mode applies; then
    // they are reloaded and, if any exist, a single SUGGESTIONS row comes first.
    if (! AppUtils.isEmpty(searchInput.getText() + "") || isHomeSearch() || isAccountOnly()) {
    } else { // show suggestions
      loadSuggestions();
      if (AppUtils.sizeOf(suggestions) > 0) {
        rows.add(new Option(-1, 0, "SUGGESTIONS"));
      }
    }

    switch (searchType) {
      default:
        // The emptiness check uses getAccounts() while the loop walks accountSummaries. For each
        // non-empty section it adds a header row and then one ACCOUNT row per item. Example:
        // sections A(2 items), B(0), C(1) give header(0), account(0,0), account(0,1), header(2),
        // account(2,0).
        if (results != null && AppUtils.sizeOf(results.getAccounts()) > 0) {
          for (int i = 0; i < AppUtils.sizeOf(results.accountSummaries); i++) { // sections
            Workspace.Section section = (Workspace.Section)results.accountSummaries.get(i);
            if (AppUtils.sizeOf(section.items) > 0) {
              rows.add(new Option(true, i, 0, "SECTION_HEADER"));
              for (int m = 0; m < AppUtils.sizeOf(section.items); m++) {
                rows.add(new Option(i, m, "ACCOUNT"));
              }
            }
          }
          // A SEARCH_MORE row follows the accounts unless matching was local or the last query
          // reported no more data.
          if (! isHomeSearch() &&
                  (results.query == null || ! results.query.noMoreData)) {
            rows.add(new Option(0, 0, "SEARCH_MORE")); // sentinel
          }
        }
        else {
          rows.add(new Option(0, 0, "SEARCH_EMPTY"));
        }
        break;
      // The other types add one row per item, with limit as the item's position in that type's
      // list, or a single SEARCH_EMPTY row.
      case contact:
        if (results != null && AppUtils.sizeOf(results.contacts) > 0) {
          for (int i = 0; i < AppUtils.sizeOf(results.contacts); i++) {
            rows.add(new Option(0, i, "CONTACT"));
          }
        }
        else {
          rows.add(new Option(0, 0, "SEARCH_EMPTY"));
        }
        break;
      case transaction:
        if (results != null && AppUtils.sizeOf(results.transactions) > 0) {
          for (int i = 0; i < AppUtils.sizeOf(results.transactions); i++) {
            rows.add(new Option(0, i, "TRANSACTION"));
          }
        }
        else {
          rows.add(new Option(0, 0, "SEARCH_EMPTY"));
        }
        break;
      case invoice:
        if (results != null && AppUtils.sizeOf(results.invoices) > 0) {
          for (int i = 0; i < AppUtils.sizeOf(results.invoices); i++) {
            rows.add(new Option(0, i, "INVOICE"));
          }
        }
        else {
          rows.add(new Option(0, 0, "SEARCH_EMPTY"));
        }
        break;
      case product:
        if (results != null && AppUtils.sizeOf(results.products) > 0) {
          for (int i = 0; i < AppUtils.sizeOf(results.products); i++) {
            rows.add(new Option(0, i, "PRODUCT"));
          }
        }
        else {
          rows.add(new Option(0, 0, "SEARCH_EMPTY"));
        }
        break;
      case note:
        if (results != null && AppUtils.sizeOf(results.notes) > 0) {
          for (int i = 0; i < AppUtils.sizeOf(results.notes); i++) {
            rows.add(new Option(0, i, "NOTE"));
          }
        }
        else {
          rows.add(new Option(0, 0, "SEARCH_EMPTY"));
        }
        break;
    }

    resultAdapter.notifyDataSetChanged();
  }

  /**
   * Creates and stores a filter when none exists, so calling it mutates the filter field.
   */
  private TransactionFilter ensureFilter() {
    if (filter == null) {
      filter = new TransactionFilter();
    }
    return filter;
  }

  /**
   * Opens the product editor. The typed text becomes the new product's name only when no product
   * matched. On RESULT_OK with a Product, that product is put into this screen's own args and
   * returned, as if it had been picked from the list.
   */
  private void openProductProfile() {
    Intent intent = new Intent(ACSearch.this, ACProductProfile.class);
    ActivityHolder args = new ActivityHolder("acproductprofile");
    String inputText = searchInput.getText() + "";
    if (! AppUtils.isEmpty(inputText) && AppUtils.sizeOf(results.products) == 0) {
      args.tag = inputText;
    }
    launchForResult(intent, args, new ParamResultListener() {
      @Override
      public void onResult(final ActivityResult result, final Intent returnIntent, final ActivityHolder resultHolder) {
        if (result.getResultCode() == Activity.RESULT_OK) {
          ApiResponse data = ActivityHolder.dataOf(resultHolder);
          if (data instanceof Product) {
            ACSearch.this.args.setData(data);
            finishWithResult(ACSearch.this.args);
          }
        }
      }
    });
  }

  /**
   * The message carries the source tag prefixed with "search-". A contact saved in the profile
   * screen is returned to this screen's caller right away.
   */
  private void openContactProfile() {
    Intent intent = new Intent(ACSearch.this, ACContactProfile.class);
    ActivityHolder args = new ActivityHolder("accontactprofile");
    args.message = "search-" + sourceTag;
    launchForResult(intent, args, new ParamResultListener() {
      @Override
      public void onResult(final ActivityResult result, final Intent returnIntent, final ActivityHolder resultHolder) {
        if (result.getResultCode() == Activity.RESULT_OK) {
          ApiResponse data = ActivityHolder.dataOf(resultHolder);
          if (data instanceof Contact2) {
            ACSearch.this.args.setData(data);
            finishWithResult(ACSearch.this.args);
          }
        }
      }
    });
  }

  /**
   * The account editor is limited to the launch account kinds and prefilled with the typed text
   * when no account matched. An Account that comes back is returned to this screen's caller.
   */
  private void openAccountProfile() {
    Intent intent = new Intent(ACSearch.this, ACAccountProfile.class);
    ACAccountProfile.ProfileArgs args = new ACAccountProfile.ProfileArgs();
    args.allowedTypes = this.args.accountKinds;
    String inputText = searchInput.getText() + "";
    if (! AppUtils.isEmpty(inputText) &&
            AppUtils.sizeOf(results.getAccounts()) == 0) {
      args.tag = inputText;
    }
    launchForResult(intent, args, new ParamResultListener() {
      @Override
      public void onResult(final ActivityResult result, final Intent returnIntent, final ActivityHolder resultHolder) {
        if (result.getResultCode() == Activity.RESULT_OK) {
          ApiResponse data = ActivityHolder.dataOf(resultHolder);
          if (data instanceof Account) {
            ACSearch.this.args.setData(data);
            finishWithResult(ACSearch.this.args);
          }
        }
      }
    });
  }

  /**
   * Key under which recent searches are stored and loaded. Account and any type without its own
   * case share "account".
   */
  private String typeKey() {
    switch (searchType) {
      case product:
        return "product";
      case contact:
        return "contact";
      case transaction:
        return "txn";
      case invoice:
        return "invoice";
      case note:
        return "note";
      default:
        return "account";
    }
  }

  /**
   * Loads the stored recents for this book and type, then appends the preset query and the linked
   * contact's full name as extra chips that are never saved.
   */
  private void loadSuggestions() {
    String type = typeKey();
    suggestions = ContactRepository.loadRecent(currentSettings().id, type, 3);
    if (!AppUtils.isEmpty(presetQuery)) {
      suggestions.add(new ContactSummary(currentSettings().id, type, presetQuery));
    }
    if (linkedContact != null) {
      suggestions.add(new ContactSummary(currentSettings().id, type, linkedContact.getFullName()));
    }
  }

  public void saveSort(TransactionFilter.Sort value) {
    // Sorting is stored per book id, so each book keeps its own sort.
    AppUtils.putPref("account_search_sorting_" + currentSettings().id,  value.toCode());
  }

  public TransactionFilter.Sort getSavedSort() {
    // The concatenation gives parseKey a non-null string even when no preference is stored.
    return TransactionFilter.Sort.parseKey(AppUtils.getPrefString("account_search_sorting_" + currentSettings().id) + "");
  }

  /**
   * An empty filter hides the summary panel and shows the plain filter button. Otherwise the panel
   * shows the filter title, then the sort label on a new line. Example: title "Last month" plus a
   * sort gives "Last month\n" followed by the sort label, and an empty title gives just the sort
   * label.
   */
  private void updateFilterLabel() {
    if (ensureFilter().isEmpty()) {
      filterPanel.setVisibility(View.GONE);
      refreshButton.setVisibility(View.VISIBLE);
    }
    else {
      filterPanel.setVisibility(View.VISIBLE);
      refreshButton.setVisibility(View.GONE);
      String summary = "";
      if (filter != null) {
        String title = filter.title(false, true);
        summary = title +
                (filter.sort == null || filter.sort.isNone() ? "" : ((AppUtils.isEmpty(title) ? "" : "\n")  + filter.sort.labelFor(searchType)));
      }
      filterSummary.setText(summary);
    }
  }

  /**
   * Opens a FilterView in Search mode for the current type, starting from the current filter. A
   * non-null result becomes the filter, its sort is saved on home-size plans, and the search runs
   * again. A null result only closes the dialog.
   */
  private void openFilterDialog() {

    FilterView view = new FilterView(ACSearch.this, null);
    view.activity = ACSearch.this;
    view.mode = FilterView.FilterMode.Search;
    view.entityKind = searchType;
    view.setFilter(filter);
    view.bindViews();
    final Dialog dialog = AppUtils.createDialog(ACSearch.this);
    dialog.setContentView(view);
    view.listener = new FilterView.FilterListener() {
      @Override
      public void onFilterResult(final TransactionFilter result) {
        dialog.dismiss();
        if (result != null) {
          ACSearch.this.filter = result;
          if (currentSettings().isHomeSize() && filter.sort != null) {
            saveSort(filter.sort);
          }
          updateFilterLabel();
          refreshSearch();
        }
      }
    };
    view.refreshAll();
    dialog.show();
  }

  /**
   * Returns a purpose label only for account searches; every other case gives "", so bindTab uses
   * its own title instead.
   */
  private String getModeLabel() {
    String ret = "";
    if (searchType == AccountSnapshot.EntityType.account) {
      switch (purpose) {
        case none:
          break;
        case source:
          ret = resolveString(StringIds.mode_source);
          break;
        case target:
          ret = resolveString(StringIds.mode_target);
          break;
        case linkContact:
          ret = resolveString(StringIds.mode_parent);
          break;
      }
    }
    return ret;
  }

  /**
   * Switching to the tab already shown does nothing unless initialized is true, which forces the
   * full reset used by setupTypes. Each switch starts from an empty filter, so filters never carry
   * over between types. Note and transaction tabs hide the add button with INVISIBLE, and
   * hideAddButton overrides everything with GONE.
   */
  private void setSearchType(AccountSnapshot.EntityType newType, boolean initialized) {
    if (!initialized && searchType == newType) {
      return;
    }
    filter = new TransactionFilter();
    updateFilterLabel();
    searchType = newType;
    switch (searchType) {
      case note:
      case transaction:
        addButton.setVisibility(View.INVISIBLE);
        break;
      default:
        addButton.setVisibility(View.VISIBLE);
        break;
    }
    if (hideAddButton) {
      addButton.setVisibility(View.GONE);
    }
    typeTabAdapter.notifyDataSetChanged();
    refreshSearch();
  }

  /**
   * Horizontal type tabs. The tab for the current type shows its label and icon; the others show a
   * button that switches to that type.
   */
  public class TypeTabAdapter extends RecyclerView.Adapter {

    private ArrayList items = null;

    @Override
    public TypeTabHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      RelativeLayout rowView = (RelativeLayout) inflater.inflate(LayoutIds.item_type_tab, parent, false);
      TypeTabHolder itemHolder = new TypeTabHolder(rowView);
      return itemHolder;
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder itemHolder, final int adapterPos) {
      bindTab((TypeTabHolder) itemHolder, adapterPos);
    }

    public void bindTab(final TypeTabHolder itemHolder, final int adapterPos) {
      // Reads the holder's adapter position instead of the passed one and captures it for the
      // click handler below.
      final int position = itemHolder.getAdapterPosition();
      if (AppUtils.sizeOf(items) > position) {
        AccountSnapshot.EntityType type = (AccountSnapshot.EntityType) items.get(position);
        int resId = StringIds.c_accounts;
        String text = "";
        switch (type) {
          case product:
            resId = StringIds.fi_products;
            break;
          // The account tab prefers the purpose label, then the generic accounts title, replaced
          // by the kind's type name when exactly one kind is set.
          case account:
            text = getModeLabel();
            if (AppUtils.isEmpty(text)) {
              text = resolveString(StringIds.c_accounts);
              if (AppUtils.lengthOf(accountKinds) > 0 && AppUtils.lengthOf(accountKinds) == 1) {
                text = Account.typeName(accountKinds[0]);
              }
            }
            break;
          case contact:
            resId = StringIds.fi_contacts;
            break;
          case transaction:
            resId = StringIds.fi_transactions;
            break;
          case invoice:
            resId = StringIds.fi_invoices;
            break;
          case note:
            resId = StringIds.fi_notes;
            break;
          default:
            break;
        }
        // Types without their own text use the string resource chosen above, which starts as the
        // accounts title.
        if (AppUtils.isEmpty(text)) {
          text = resolveString(resId);
        }
        itemHolder.label.setText(text);
        itemHolder.button.setText(text);
        if (type == searchType) {
          itemHolder.label.setVisibility(View.VISIBLE);
          itemHolder.icon.setVisibility(View.VISIBLE);
          itemHolder.button.setVisibility(View.INVISIBLE);
        } else {
          itemHolder.label.setVisibility(View.INVISIBLE);
          itemHolder.icon.setVisibility(View.INVISIBLE);
          itemHolder.button.setVisibility(View.VISIBLE);
        }
      }
      else {
        // A position past the item list shows "??".
        itemHolder.button.setText("??");
      }
      itemHolder.button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The size check is repeated at click time, because the item list can be replaced after
          // binding.
          if (AppUtils.sizeOf(items) > position) {
            setSearchType((AccountSnapshot.EntityType) items.get(position), false);
          }
        }
      });
    }

    public void setItems(ArrayList items) {
      this.items = items;
    }

    @Override
    public int getItemCount() {
      return AppUtils.sizeOf(items);
    }
  }

  public class TypeTabHolder extends RecyclerView.ViewHolder {

    public RelativeLayout view;
    public Button button;
    public TextView label;
    public ImageView icon;
    public TypeTabHolder(RelativeLayout v) {
      super(v);
      view = v;
      button = view.findViewById(ViewIds.tab_button);
      label = view.findViewById(ViewIds.tab_label);
      icon = view.findViewById(ViewIds.tab_icon);
    }
  }

    /**
     * Turns rows into views. Each Option's text picks the view type, and each row's click either
     * opens the item or returns it through args.
     */
    private class ResultsAdapter extends RecyclerView.Adapter {

    @Override
    public int getItemCount() {
      return rows.size();
    }

    /**
     * Internal view-type keys; only their distinctness matters to RecyclerView.
     */
    private final int DEFAULT_ROW = 0;
    private final int ENABLED_ROW = 1;
    private final int TRANSACTION = 2;
    private final int PRODUCT = 3;
    private final int NOTE = 4;
    private final int CONTACT = 5;
    private final int SEARCH_MORE = 6;
    private final int SEARCH_EMPTY = 7;
    private final int INVOICE = 8;
    private final int SUGGESTIONS = 9;
    private final int ACCOUNT = 10;
    private final int SECTION_HEADER = 11;

    /**
     * An enabled Option is a section header when its text says so, and otherwise a plain
     * ENABLED_ROW. A disabled Option is mapped by its text. Unknown text or an index past the rows
     * gives DEFAULT_ROW.
     */
    @Override
    public int getItemViewType(int index) {

      if (AppUtils.sizeOf(rows) > index) {
        Option option = (Option)rows.get(index);
        if (option.enabled) {
          switch (option.text + "") {
            case "SECTION_HEADER":
              return SECTION_HEADER;
            default:
              break;
          }
          return ENABLED_ROW;
        } else {
          switch (option.text + "") {
            case "ACCOUNT":
              return ACCOUNT;
            case "TRANSACTION":
              return TRANSACTION;
            case "INVOICE":
              return INVOICE;
            case "CONTACT":
              return CONTACT;
            case "PRODUCT":
              return PRODUCT;
            case "NOTE":
              return NOTE;
            case "SUGGESTIONS":
              return SUGGESTIONS;
            case "SEARCH_EMPTY":
              return SEARCH_EMPTY;
            case "SEARCH_MORE":
              return SEARCH_MORE;
          }
        }
      }
      return DEFAULT_ROW;
    }

    /**
     * Each case inflates its own row layout and copies the parent's width setting onto the row.
     * Contacts use ProductCardHolder, and ENABLED_ROW and the default share the plain account row.
     * The suggestion and empty-state holders are bound once here as well as in onBindViewHolder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      switch (viewType) {
        case SEARCH_MORE: {
          View rowView = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.row_search_more, parent, false);
          rowView.getLayoutParams().width = parent.getLayoutParams().width;
          SearchMoreHolder holder = new SearchMoreHolder(rowView);
          return holder;
        }
        case TRANSACTION: {
          View rowView = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.row_transaction, parent, false);
          rowView.getLayoutParams().width = parent.getLayoutParams().width;
          TransactionHolder holder = new TransactionHolder(rowView);
          return holder;
        }
        case INVOICE: {
          View rowView = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.row_invoice, parent, false);
          rowView.getLayoutParams().width = parent.getLayoutParams().width;
          InvoiceHolder holder = new InvoiceHolder(rowView);
          return holder;
        }
        case NOTE: {
          View rowView = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.row_note, parent, false);
          rowView.getLayoutParams().width = parent.getLayoutParams().width;
          NoteHolder holder = new NoteHolder(rowView);
          return holder;
        }
        case SECTION_HEADER: {
          View rowView = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.row_section_header, parent, false);
          rowView.getLayoutParams().width = parent.getLayoutParams().width;
          SectionHeaderHolder holder = new SectionHeaderHolder(rowView);
          return holder;
        }
        case ACCOUNT: {
          View rowView = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.row_account_card, parent, false);
          rowView.getLayoutParams().width = parent.getLayoutParams().width;
          AccountCardHolder holder = new AccountCardHolder(rowView);
          return holder;
        }
        case ENABLED_ROW: {
          View rowView = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.row_account, parent, false);
          rowView.getLayoutParams().width = parent.getLayoutParams().width;
          AccountRowHolder holder = new AccountRowHolder(rowView);
          return holder;
        }
        case CONTACT: {
          View rowView = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.row_contact, parent, false);
          rowView.getLayoutParams().width = parent.getLayoutParams().width;
          ProductCardHolder holder = new ProductCardHolder(rowView);
          return holder;
        }
        case SUGGESTIONS: {
          View rowView = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.row_suggestions, parent, false);
          rowView.getLayoutParams().width = parent.getLayoutParams().width;
          RecentSearchHolder holder = new RecentSearchHolder(rowView);
          holder.bindEmpty();
          holder.bindRecent();
          return holder;
        }
        case SEARCH_EMPTY: {
          View rowView = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.row_search_header, parent, false);
          rowView.getLayoutParams().width = parent.getLayoutParams().width;
          SearchHeaderHolder holder = new SearchHeaderHolder(rowView);
          holder.bindHeader();
          return holder;
        }
        default:
          View rowView = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.row_account, parent, false);
          rowView.getLayoutParams().width = parent.getLayoutParams().width;
          AccountRowHolder holder = new AccountRowHolder(rowView);
          return holder;
      }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder h, final int position) {
      // The view type is recomputed from the holder's adapter position, while the Option is read
      // at the bound position.
      final int viewType = h.getAdapterPosition();
      final Option thisButton = (Option) rows.get(position);
      switch (getItemViewType(viewType)) {
        // Enabled rows other than section headers get no data and no click handler.
        case ENABLED_ROW: {
          final AccountRowHolder holder = (AccountRowHolder)h;
          break;
        }
        case TRANSACTION: {
          final TransactionHolder holder = (TransactionHolder)h;
          final Transaction2 value = transactionAt(thisButton);
          holder.bindTransaction(value);
          holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Saves the text typed at click time as a recent search for this type.
              ContactRepository.addRecent(new ContactSummary(currentSettings().id,
                      typeKey(), inputText));
              // With selectMode set, the row opens the transaction entry; otherwise the
              // transaction goes back to the caller.
              if (selectMode) {
                ACAccount.launchEntry(value, ACSearch.this);
              } else {
                args.setData(value);
                finishWithResult(args);
              }
            }
          });
          break;
        }
        case INVOICE: {
          final InvoiceHolder holder = (InvoiceHolder)h;
          final Invoice value = invoiceAt(thisButton);
          holder.bindInvoice(value);
          holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              ContactRepository.addRecent(new ContactSummary(currentSettings().id,
                      typeKey(), inputText));
              args.setData(value);
              finishWithResult(args);
            }
          });
          break;
        }
        case NOTE: {
          final NoteHolder holder = (NoteHolder)h;
          final Transaction value = noteAt(thisButton);
          holder.bindNote(value);
          holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              ContactRepository.addRecent(new ContactSummary(currentSettings().id,
                      typeKey(), inputText));
              args.setData(value);
              finishWithResult(args);
            }
          });
          break;
        }
        // Products reuse the plain account row layout, bound through bindProductRow.
        case PRODUCT: {
          final AccountRowHolder holder = (AccountRowHolder)h;

          final Product value = productAt(thisButton);
          holder.bindProductRow(value);
          holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              ContactRepository.addRecent(new ContactSummary(currentSettings().id,
                      typeKey(), inputText));
              args.setData(value);
              finishWithResult(args);
            }
          });
          break;
        }
        case ACCOUNT: {
          final AccountCardHolder holder = (AccountCardHolder)h;

          final Account value = accountAt(thisButton);
          // The last argument tells the card whether the next row starts a different section or
          // the list ends there.
          holder.cardBinder.bind(value, allowPick, ACSearch.this,
                  isSectionBoundary(position));
          holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Local home searches are not recorded as recent searches.
              if (! isHomeSearch()) {
                ContactRepository.addRecent(new ContactSummary(currentSettings().id,
                        typeKey(), inputText));
              }
              // In selectMode or the account-only listing the account is opened. Otherwise an
              // account with a positive id is returned, and any other value only sets searched
              // before finishing.
              if (selectMode || isAccountOnly()) {
                ACAccount.launchAccount(value, ACSearch.this);
              }
              else {
                if (value != null && value.id > 0) {
                  args.setData(value);
                }
                else {
                  args.searched = true;
                }
                finishWithResult(args);
              }
            }
          });
          break;
        }
        case CONTACT: {
          final ProductCardHolder holder = (ProductCardHolder)h;
          final Contact2 value = contactAt(thisButton);
          // Set only when the filter sorts by Date, and passed to the contact card as its updated
          // flag.
          boolean stocked = filter != null && filter.sort != null && filter.sort.key == TransactionFilter.SortKey.Date;
          holder.bindProduct(value, stocked);
          holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              ContactRepository.addRecent(new ContactSummary(currentSettings().id,
                      typeKey(), inputText));
              if (selectMode) {
                ACContact.openContactFromList(value, ACSearch.this);
              }
              else {
                args.setData(value);
                finishWithResult(args);
              }
            }
          });
          break;
        }
        // Rebinding redraws the chips from the current suggestions list.
        case SUGGESTIONS: { // sentinel
          final RecentSearchHolder holder = (RecentSearchHolder)h;
          holder.bindRecent();
          break;
        }
        case SEARCH_EMPTY: { // sentinel
          final SearchHeaderHolder holder = (SearchHeaderHolder)h;
          holder.bindHeader();
          break;
        }
        // Loads the next page by repeating the last stored query.
        case SEARCH_MORE: { // sentinel
          final SearchMoreHolder searchMoreHolder = (SearchMoreHolder)h;
          searchMoreHolder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              retryLast();
            }
          });
          break;
        }
        case SECTION_HEADER: {
          final SectionHeaderHolder sectionHolder = (SectionHeaderHolder)h;
          // The header's index selects the section, and its type id gives the title; "??" is shown
          // when no section is found.
          Workspace.Section section = (Workspace.Section) AppUtils.getItemAt(results.accountSummaries,
                  thisButton.index);
          String title = section != null ? Account.typeName(section.typeId) : "??";
          sectionHolder.setTitle(title);
          break;
        }
        // Plain account row, used for DEFAULT_ROW. Its click logic matches ACCOUNT, except that it
        // always records the search and ignores the account-only case.
        default: {
          final AccountRowHolder holder = (AccountRowHolder)h;

          final Account value = accountAt(thisButton);
          holder.bindAccount(value);
          holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              ContactRepository.addRecent(new ContactSummary(currentSettings().id,
                      typeKey(), inputText));
              if (selectMode) {
                ACAccount.launchAccount(value, ACSearch.this);
              }
              else {
                if (value != null && value.id > 0) {
                  args.setData(value);
                }
                else {
                  args.searched = true;
                }
                finishWithResult(args);
              }
            }
          });
          break;
        }
      }
    }
  }

  /**
   * Minimum text length before a storage search runs without a filter: 2 for accounts and
   * products, 3 for contacts, transactions, notes and other types, 0 for invoices, so an invoice
   * search runs even with empty text.
   */
  private int requiredLength() {
    switch (searchType) {
      case account:
        return 2;
      case contact:
        return 3;
      case transaction:
        return 3;
      case product:
        return 2;
      case invoice:
        return 0;
      case note:
        return 3;
      default:
        return 3;
    }
  }

  /**
   * Wires the panel's open and clear buttons. Clearing installs a fresh filter, updates the label
   * and searches again. The final updateFilterLabel shows whichever of panel or button fits the
   * current filter.
   */
  private void bindSearchPanel() {

    filterPanel.setVisibility(View.GONE);
    filterButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openFilterDialog();
      }
    });
    clearFilterButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        filter = new TransactionFilter();
        updateFilterLabel();
        refreshSearch();
      }
    });

    updateFilterLabel();
  }

  /**
   * The row's limit is the invoice's position. Returns null when there is no row or no snapshot
   * yet.
   */
  private Invoice invoiceAt(Option thisButton) {
    if (thisButton != null && results != null) {
      return (Invoice)AppUtils.getItemAt(results.invoices, thisButton.limit);
    }
    return null;
  }

  private Transaction2 transactionAt(Option thisButton) {
    if (thisButton != null && results != null) {
      return (Transaction2)AppUtils.getItemAt(results.transactions, thisButton.limit);
    }
    return null;
  }

  private Transaction noteAt(final Option thisButton) {
    if (thisButton != null && results != null) {
      return (Transaction)AppUtils.getItemAt(results.notes, thisButton.limit);
    }
    return null;
  }

  /**
   * Compares the section index of this row with the next row. Example: account(0,1) followed by
   * header(2) gives true, and account(0,0) followed by account(0,1) gives false. A null from
   * either lookup counts as a boundary.
   */
  private boolean isSectionBoundary(int index) {
    Option thisitem = (Option) AppUtils.getItemAt(rows, index);
    Option nextitem = (Option) AppUtils.getItemAt(rows, index + 1);
    if (thisitem != null && nextitem != null) {
      return thisitem.index != nextitem.index;
    }
    return true;
  }

  /**
   * Two-level lookup: index selects the section in accountSummaries and limit selects the account
   * inside it; null when either is missing.
   */
  private Account accountAt(final Option thisButton) {
    if (thisButton != null && results != null) {
      Workspace.Section section = (Workspace.Section)AppUtils.getItemAt(results.accountSummaries, thisButton.index);
      if (section != null) {
        return (Account)AppUtils.getItemAt(section.items, thisButton.limit);
      }
    }
    return null;
  }

  private Product productAt(final Option thisButton) {
    if (thisButton != null && results != null) {
      return (Product) AppUtils.getItemAt(results.products, thisButton.limit);
    }
    return null;
  }

  private Contact2 contactAt(final Option thisButton) {
    if (thisButton != null && results != null) {
      return (Contact2) AppUtils.getItemAt(results.contacts, thisButton.limit);
    }
    return null;
  }

  /**
   * Plain list row for accounts and products. dateText is bound to the info_label view and shows
   * either a description or a date.
   */
  public class AccountRowHolder extends RecyclerView.ViewHolder {

    public View view;
    public TextView titleText = null;
    public TextView dateText = null;

    public ImageView statusIcon = null;
    public ImageView flagIcon = null;
    public View trailingRow = null;
    public View detailRow = null;
    public View footerRow = null;

    public TextView balanceText = null;
    public TextView subText = null;

    public AccountRowHolder(View v) {
      super(v);
      view = v;
      titleText = view.findViewById(ViewIds.title_label);
      dateText = view.findViewById(ViewIds.info_label);
      detailRow = view.findViewById(ViewIds.detail_row);
      balanceText = view.findViewById(ViewIds.amount_label);
      subText = view.findViewById(ViewIds.unit_label);

      statusIcon = view.findViewById(ViewIds.type_icon);
      trailingRow = view.findViewById(ViewIds.trailing_row);
      flagIcon = view.findViewById(ViewIds.status_flag);
      footerRow = view.findViewById(ViewIds.footer_row);
    }

    /**
     * A null product shows "??" and hides the detail rows. Otherwise the amount area shows 0.0
     * with the product's unit.
     */
    public void bindProductRow(Product value) {
      trailingRow.setVisibility(View.VISIBLE);
      flagIcon.setVisibility(View.GONE);
      statusIcon.setImageResource(DrawableIds.ic_product);
      if (value == null) {
        titleText.setText("??");
        dateText.setVisibility(View.GONE);
        detailRow.setVisibility(View.GONE);
      }
      else {
        titleText.setText(value.name);
        if (! AppUtils.isEmpty(value.description)) {
          dateText.setText(value.description + "");
          dateText.setVisibility(View.VISIBLE);
        } else {
          dateText.setText("");
          dateText.setVisibility(View.GONE);
        }
        detailRow.setVisibility(View.VISIBLE);
        AppUtils.showAmount(0.0, value.unit, true, balanceText, subText);
      }
    }

    /**
     * Each branch sets visibility and colour both ways, so a recycled row does not keep the
     * previous account's state. The deleted flag starts hidden for the same reason.
     */
    public void bindAccount(Account value) {

      trailingRow.setVisibility(View.VISIBLE);
      flagIcon.setVisibility(View.GONE);
      if (value == null) {
        statusIcon.setImageResource(DrawableIds.ic_account_unknown);
        titleText.setText("??");
        dateText.setVisibility(View.GONE);
        detailRow.setVisibility(View.GONE);
      }
      else {
        statusIcon.setImageResource(Account.typeIcon(value.typeId));
        titleText.setText(value.name);
        if (value.deleted) {
          flagIcon.setVisibility(View.VISIBLE);
          flagIcon.setImageResource(DrawableIds.ic_deleted);
        }
        // a date sort shows the matching date instead of the description
        boolean dateShown = false;
        // A Date or UpdateDate sort shows that date instead of the description; any other sort key
        // leaves the description.
        if (filter != null && filter.sort != null) {
          switch (filter.sort.key) {
            case Date:
              dateText.setText(AppUtils.formatDateTime(value.creationDate));
              dateText.setVisibility(View.VISIBLE);
              dateShown = true;
              break;
            case UpdateDate:
              dateText.setText(AppUtils.formatDateTime(value.updateDate));
              dateText.setVisibility(View.VISIBLE);
              dateShown = true;
              break;
            default:
              break;
          }
        }
        if (!dateShown) {
          if (! AppUtils.isEmpty(value.description)) {
            dateText.setText(value.description);
            dateText.setVisibility(View.VISIBLE);
          }
          else {
            dateText.setText("");
            dateText.setVisibility(View.GONE);
          }
        }
        int colorPrimary = AppUtils.getColor(ACSearch.this, ColorIds.text_primary);
        int colorSecondary = AppUtils.getColor(ACSearch.this, ColorIds.text_secondary);
        int colorAlert = AppUtils.getColor(ACSearch.this, ColorIds.negative);
        // Example: a balance of -5.0 tints the icon, title and amounts with the negative colour,
        // while 0.0 keeps the normal colours.
        if (value.balance.total < 0.0) {
          statusIcon.setColorFilter(colorOf(ColorIds.negative));
          titleText.setTextColor(colorAlert);
          balanceText.setTextColor(colorAlert);
          subText.setTextColor(colorAlert);
        } else {
          statusIcon.setColorFilter(colorOf(ColorIds.icon_default));
          titleText.setTextColor(colorPrimary);
          balanceText.setTextColor(colorSecondary);
          subText.setTextColor(colorSecondary);
        }
        detailRow.setVisibility(View.VISIBLE);
        AppUtils.showAmount(value.balance.total, value.unit, true,
                balanceText, subText);
      }
    }
  }

  /**
   * The card divider is hidden when the holder is created.
   */
  public class SectionHeaderHolder extends RecyclerView.ViewHolder {

    public View view;
    public TextView titleText = null;
    public SectionHeaderHolder(View v) {
      super(v);
      view = v;
      titleText = view.findViewById(ViewIds.section_title);
      View line = view.findViewById(ViewIds.card_line);
      line.setVisibility(View.GONE);
    }
    public void setTitle(String value) {
      titleText.setText(value);
    }
  }

  public class SearchMoreHolder extends RecyclerView.ViewHolder {
    public View view;
    public SearchMoreHolder(View v) {
      super(v);
      view = v;
    }
  }

  public class SearchHeaderHolder extends RecyclerView.ViewHolder {

    TextView titleText = null;
    TextView countText = null;
    ImageView icon = null;
    public View view;
    public SearchHeaderHolder(View v) {
      super(v);
      view = v;
      titleText = view.findViewById(ViewIds.title_label);
      countText = view.findViewById(ViewIds.count_label);
      icon = view.findViewById(ViewIds.type_icon);
    }
    /**
     * The icon follows the current type. While more input is needed the title names the type as a
     * prompt; otherwise it shows the not-found string for any type. The count label is hidden in
     * both cases.
     */
    public void bindHeader() {
      switch (searchType) {
        case product:
          icon.setImageResource(DrawableIds.ic_product);
          break;
        case contact:
          icon.setImageResource(DrawableIds.ic_contact);
          break;
        case transaction:
          icon.setImageResource(DrawableIds.ic_transaction);
          break;
        case invoice:
          icon.setImageResource(DrawableIds.ic_invoice);
          break;
        case note:
          icon.setImageResource(DrawableIds.ic_note);
          break;
        default:
          icon.setImageResource(DrawableIds.ic_account);
          break;
      }
      if (needsMoreInput()) {
        countText.setVisibility(View.GONE);
        switch (searchType) {
          case product:
            titleText.setText(resolveString(StringIds.fi_products));
            break;
          case contact:
            titleText.setText(resolveString(StringIds.fi_contacts));
            break;
          case transaction:
            titleText.setText(resolveString(StringIds.fi_transactions));
            break;
          case invoice:
            titleText.setText(resolveString(StringIds.fi_invoices));
            break;
          case note:
            titleText.setText(resolveString(StringIds.fi_notes));
            break;
          default:
            titleText.setText(resolveString(StringIds.c_accounts));
            break;
        }
      } else {
        countText.setVisibility(View.GONE);
        titleText.setText(StringIds.search_no_account_found);
      }
    }
  }

  /**
   * Suggestion chips. Each chip can rerun its text or remove it, and the clear-all label appears
   * only when there is more than one suggestion.
   */
  public class RecentSearchHolder extends RecyclerView.ViewHolder {

    public LinearLayout chipContainer = null;
    public TextView clearText = null;

    public View view;
    public RecentSearchHolder(View v) {
      super(v);
      view = v;
      chipContainer = v.findViewById(ViewIds.suggestions_row);
      clearText = view.findViewById(ViewIds.cancel_label);
    }

    public void bindEmpty() {
    }

    public void bindRecent() {
      clearText.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          clearRecent();
        }
      });
      if (AppUtils.sizeOf(suggestions) > 0) {
        clearText.setVisibility(AppUtils.sizeOf(suggestions) > 1 ? View.VISIBLE : View.GONE);
        // Old chips are removed first, so binding again does not add them twice.
        chipContainer.removeAllViews();
        for (final ContactSummary item : (List<ContactSummary>) suggestions) {
          View chip = getLayoutInflater().inflate(LayoutIds.item_suggestion, chipContainer, false);
          TextView chipText = chip.findViewById(ViewIds.title_label);
          Button btnSearchAgain = chip.findViewById(ViewIds.view_button);
          ImageButton btnRemoveSearchText = chip.findViewById(ViewIds.clear_button);
          chipText.setText(item.getText());
          btnSearchAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // pendingQuery is set before setText so that the text-change callback searches at
              // once instead of waiting a second.
              pendingQuery = item.getText();
              searchInput.setText(item.getText());
            }
          });
          btnRemoveSearchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              removeRecent(item);
            }
          });
          chipContainer.addView(chip);
        }
      }
    }
  }

  /**
   * Delegates the transaction card to ItemViewHolder, passing this activity as context.
   */
  public class TransactionHolder extends RecyclerView.ViewHolder {
    public ItemViewHolder transactionCard;
    public View view;

    public TransactionHolder(View v) {
      super(v);
      view = v;
      transactionCard = new ItemViewHolder(view);
    }
    public void bindTransaction(Transaction2 value) {
      transactionCard.bindSubItem(value, ACSearch.this);
    }
  }

  /**
   * Wraps the shared app.ui.views.AccountRowHolder; the full name tells it apart from the inner
   * AccountRowHolder above.
   */
  public class AccountCardHolder extends RecyclerView.ViewHolder {
    public app.ui.views.AccountRowHolder cardBinder = null;
    public View view = null;
    public AccountCardHolder(View v) {
      super(v);
      view = v;
      cardBinder = new app.ui.views.AccountRowHolder(view);
    }
  }

  /**
   * Binds Contact2 values through ContactRowHolder. The updated flag comes from the Date-sort
   * check in onBindViewHolder.
   */
  public class ProductCardHolder extends RecyclerView.ViewHolder {
    public ContactRowHolder productCard = null;
    public View view = null;
    public ProductCardHolder(View v) {
      super(v);
      view = v;
      productCard = new ContactRowHolder(view);
    }
    public void bindProduct(Contact2 value, boolean updated) {
      productCard.bind(value, false, updated, ACSearch.this);
    }

  }

  /**
   * Binds the note card, then its action buttons with no extra target and both flags false.
   */
  public class NoteHolder extends RecyclerView.ViewHolder {
    public View view;
    public NoteViewHolder noteCard;

    public NoteHolder(View v) {
      super(v);
      view = v;
      noteCard = new NoteViewHolder(v);
    }
    public void bindNote(Transaction value) {
      noteCard.bindDefault(value, ACSearch.this);
      noteCard.bindActionButtons(value, null, false, false);
    }
  }

  /**
   * Field names do not follow the view ids: typeText and kindText are bound to the amount and unit
   * labels, and amountText to the info label.
   */
  public class InvoiceHolder extends RecyclerView.ViewHolder {
    public TextView titleText = null;
    public TextView dateText = null;
    public TextView typeText = null;
    public TextView kindText = null;
    public TextView amountText = null;
    public TextView detailText = null;
    public TextView subText = null;
    public TextView tagText = null;
    public ImageView statusIcon = null;
    public ImageView iconView = null;
    public ImageView flagIcon = null;
    public View detailRow = null;
    public View trailingRow = null;
    public View footerRow = null;

    public View view;
    public InvoiceHolder(View v) {
      super(v);
      view = v;
      titleText = view.findViewById(ViewIds.title_label);
      dateText = view.findViewById(ViewIds.date_label);
      amountText = view.findViewById(ViewIds.info_label);
      subText = view.findViewById(ViewIds.contact_label);
      tagText = view.findViewById(ViewIds.tags_label);
      detailText = view.findViewById(ViewIds.status_label);
      statusIcon = view.findViewById(ViewIds.status_icon);
      detailRow = view.findViewById(ViewIds.detail_row);
      typeText = view.findViewById(ViewIds.amount_label);
      kindText = view.findViewById(ViewIds.unit_label);
      iconView = view.findViewById(ViewIds.type_icon);
      trailingRow = view.findViewById(ViewIds.trailing_row);
      flagIcon = view.findViewById(ViewIds.status_flag);
      footerRow = view.findViewById(ViewIds.footer_row);
    }
    public void bindInvoice(Invoice value) {
      flagIcon.setVisibility(View.GONE);
      if (value == null) {
        titleText.setText("??");
        amountText.setVisibility(View.GONE);
        detailRow.setVisibility(View.GONE);
        return;
      }
      int iconColor = colorOf(ColorIds.accent);
      // Type 2 gets the credit icon, a credit-tinted icon and negative-coloured text; any other
      // type gets the bill icon and primary text.
      if (value.type == 2) {
        iconColor = colorOf(ColorIds.credit);
        iconView.setImageResource(DrawableIds.ic_invoice_credit);
        titleText.setTextColor(colorOf(ColorIds.negative));
        typeText.setTextColor(colorOf(ColorIds.negative));
        kindText.setTextColor(colorOf(ColorIds.negative));
      } else {
        titleText.setTextColor(colorOf(ColorIds.text_primary));
        typeText.setTextColor(colorOf(ColorIds.text_primary));
        kindText.setTextColor(colorOf(ColorIds.text_primary));
        iconView.setImageResource(DrawableIds.ic_invoice_bill);
      }
      iconView.setColorFilter(iconColor);
      // An alpha of 25 out of 255 gives a faint, roughly 10% background of the same colour behind
      // the icon.
      iconView.setBackgroundTintList(ColorStateList.valueOf(ColorUtils.setAlphaComponent(iconColor, 25)));
      titleText.setText(value.getTypeText().toUpperCase());
      detailText.setText(value.getStatusText());
      // The date is set only when present, so a recycled row may keep an earlier invoice's date.
      if (value.creationDate != null) {
        dateText.setText(AppUtils.formatDateTime(value.creationDate));
      }
      if (value.account != null) {
        tagText.setVisibility(View.VISIBLE);
        tagText.setText(value.account.name);
      }
      else {
        tagText.setVisibility(View.GONE);
      }
      if (value.paymentMethod != null) {
        subText.setVisibility(View.VISIBLE);
        subText.setText(value.paymentMethod.getDisplayName());
      }
      else {
        subText.setVisibility(View.GONE);
      }
      statusIcon.setVisibility(View.GONE);
      amountText.setVisibility(View.GONE);
      detailRow.setVisibility(View.VISIBLE);
      // The total and unit are shown in the amount and unit labels (typeText and kindText).
      AppUtils.showAmount(value.total, value.unit, true,
              typeText, kindText);
    }
  }

}
