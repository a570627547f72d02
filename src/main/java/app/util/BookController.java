/*
 * Holds the open book (a Workspace) for the session, together with dirty flags and cached reports,
 * and loads each piece from the store on demand. Each load method first answers from its cache or
 * flag, or with an empty result when the book is read-only. Otherwise it calls the store
 * asynchronously and updates the cache inside the callback before passing the result on. The
 * current book id is mirrored to the LAST_BOOK_ID preference, and loadBook sets isLoading so that
 * the other loaders answer as read-only while it runs.
 */
package app.util;

import I0.DefterApi;
import app.model.Account;
import app.model.ApiResponse;
import app.model.BudgetReport;
import app.model.CategoryList;
import app.model.DateRangeFilter;
import app.model.MonthlyTransactions;
import app.model.PeriodTotal;
import app.model.Summary;
import app.model.TransactionType;
import app.model.Workspace;

import java.util.ArrayList;
import java.util.List;

public class BookController {
  public LoadFlags sessionFlags;

  public Workspace book;

  private ApiCalls statsHolder = null;
  private BudgetReport cachedThisMonthReport = null;
  private BudgetReport cachedLast12Report = null;
  private Summary cachedCategoryReport = null;

  public boolean isLoading = false;

  public int bookId = 0;
  /**
   * Linear scan; returns false when lengthOf reports no entries.
   */
  private boolean containsId(int id, int[] ids){
    if (AppUtils.lengthOf(ids) > 0) {
      for (var item : ids)
        if (id == item) return true;
    }
    return false;
  }

  /**
   * Every flag starts true, so a fresh instance forces the flag-guarded loads to fetch again.
   * loadUser reads thisMonthDirty as its own flag.
   */
  public class LoadFlags {
    public boolean bookDirty = true;
    public boolean userDirty = true;
    public boolean summaryDirty = true;
    public boolean thisMonthDirty = true;
    public boolean historyDirty = true;
    public boolean categoryDirty = true;
    public boolean archiveDirty = true;
    public boolean deletedDirty = true;
  }

  public int currentMonthCount = 0;
  public int pastCount = 0;
  public MonthlyTransactions historyData = new MonthlyTransactions();

  public CategoryList cachedUser = null;

  public BookController(){
    book = new Workspace();
    sessionFlags = new LoadFlags();
    book.accounts = new ArrayList<Account>();
  }

  private void applyPreferences(){
    var session = AppSession.getInstance();
    if (session != null) {
      // Each count is copied only when it is zero or more, and a negative value leaves the
      // existing setting alone. For example, dueCount -1 keeps pastCount, while dueCount 4 sets it
      // to 4.
      if (book.notificationUnreadCount > -1) session.pendingCount = book.notificationUnreadCount;
      if (book.dueCount > -1) pastCount = book.dueCount;
      if (book.inMonthCount > -1) currentMonthCount = book.inMonthCount;

      var cts = session.getCategories().cacheFor(book.id);
      if (cts != null) {
        if (book.todoCount > -1) cts.sortOrder = book.todoCount;
        if (book.todoDeferredCount > -1) cts.sortDirection = book.todoDeferredCount;
        if (book.order > -1) cts.filterType = book.order;
      }

    }
  }

  /**
   * Clearing the three reports makes their loaders fetch again. cachedUser is kept, but loadUser
   * refetches anyway because the new flags have thisMonthDirty set.
   */
  public void resetFlags(){
    sessionFlags = new LoadFlags();
    sessionFlags.bookDirty = true;
    cachedLast12Report = null;
    cachedThisMonthReport = null;
    cachedCategoryReport = null;
  }

  public Account findAccount(int accountId){
    if (book != null && book.accounts != null) {
      for (var note : book.accounts) {
        if (note.id == accountId) return note;
      }
    }
    return null;
  }

  public int getLastBookId(){
    if (bookId == 0) {
      int id = 0;
      // An unset preference, or the empty string stored for a non-positive id, fails to parse and
      // leaves 0. Only positive ids are adopted, so bookId stays 0 until a book id is stored.
      try { id = Integer.parseInt("" + AppUtils.getPrefString("LAST_BOOK_ID")); } catch (Exception e) { }
      if (id > 0) bookId = id;
    }
    return bookId;
  }

  public void loadUser(final DefterApi.Callback callback){
    if (isReadOnly()) {
      callback.onResult(new CategoryList());
      return;
    }
    if (!sessionFlags.thisMonthDirty && cachedUser != null) {
      callback.onResult(cachedUser);
      return;
    }
    String ws = "c";
    if (book.planSize == Workspace.PlanSize.Home) ws = "p";
    AppUtils.getStore()
      .getCategories(getLastBookId(), ws, new DefterApi.Callback(){
        @Override
        public void onResult(Object result) { handleUser((CategoryList) result); }
        public void handleUser(CategoryList categories){
          // An invalid reply keeps the previous cachedUser, which may be null, yet still clears
          // the flag and passes that cached value on.
          if (categories.isValid()) cachedUser = categories;
          sessionFlags.thisMonthDirty = false;
          callback.onResult(cachedUser);
        }
      });
  }

  public ApiCalls getApiCalls(){
    // Created with the book id current at that time; setLastBookId drops it when the book changes.
    if (statsHolder == null) statsHolder = new ApiCalls(getLastBookId());
    return statsHolder;
  }

  public boolean isReadOnly(){
    return book.id < 1 || isLoading;
  }

  public void loadBook(final DefterApi.Callback callback) {
    if (!sessionFlags.bookDirty) {
      callback.onResult(new ApiResponse());
      return;
    }

    // isLoading makes isReadOnly true until the reply arrives, so report loads made in the
    // meantime answer with null or an empty result.
    isLoading = true;
    AppUtils.getStore().getBook(AppSession.needsReminder, getLastBookId(), new DefterApi.Callback(){
      @Override
      public void onResult(Object result) { handleBook((Workspace) result); }
      public void handleBook(Workspace bookData){
        isLoading = false;
        if (bookData.isValid()) {
          book = bookData;
          // Persists the id and, if it changed, drops the ApiCalls holder so that it is rebuilt
          // for the new book.
          setLastBookId(bookData.id);
          applyPreferences();

          // The book reply can carry reports that prime the caches, so the matching loaders answer
          // without another request. categoryReport fills the this-month cache and monthlySummary
          // fills the category cache.
          if (bookData.categoryReport != null) cachedThisMonthReport = bookData.categoryReport;
          if (bookData.monthlySummary != null) cachedCategoryReport = bookData.monthlySummary;

          sessionFlags.bookDirty = false;
          book.addWarnings();
        }
        // The caller receives the reply even when it is invalid; bookDirty then stays set, so the
        // next call retries.
        callback.onResult(bookData);
      }
    });
  }

  public void loadThisMonthReport(final DefterApi.Callback callback){
    if (isReadOnly()) {
      callback.onResult(null);
      return;
    }
    if (cachedThisMonthReport != null) {
      callback.onResult(cachedThisMonthReport);
      return;
    }

    TransactionFilter filter = new TransactionFilter();
    filter.dateRange = new DateRangeFilter();
    filter.dateRange.setPreset(DateRangeFilter.DateRangePreset.THIS_MONTH);

    AppUtils.getStore().getCategoryReport(0, bookId, filter.dateRange.startDate,
        filter.dateRange.endDate, new DefterApi.Callback() {
          public void onResult(Object response){ handleReport((BudgetReport) response);}
          public void handleReport(BudgetReport report){
            // Only a valid report is cached. A null or invalid one is still passed to the
            // callback, and the next call asks again.
            if (report != null && report.isValid()) cachedThisMonthReport = report;
            callback.onResult(report);
          }
        });
  }

  public void loadCategoryReport(final DefterApi.Callback callback){
    if (isReadOnly()) {
      callback.onResult(null);
      return;
    }

    if (cachedCategoryReport != null) {
      callback.onResult(cachedCategoryReport);
      return;
    }

    TransactionFilter filter = new TransactionFilter();
    filter.dateRange = new DateRangeFilter();
    // On the Home plan, a book whose period starts after the 1st gets that day of month set before
    // the monthly repeat mode is applied. For example, startDay 15 sets day 15, while startDay 1
    // keeps the default.
    if (book.planSize == Workspace.PlanSize.Home && book.startDay > 1) filter.dateRange.setDayOfMonth(book.startDay);
    filter.dateRange.setRepeatMode(PeriodTotal.PeriodType.Monthly);

    AppUtils.getStore().getPeriodReportSummary(bookId, filter.dateRange.startDate,
        filter.dateRange.endDate, new DefterApi.Callback() {
          public void onResult(Object response){ handleSummary((Summary) response); }
          public void handleSummary(Summary report){
            if (report != null && report.isValid()) cachedCategoryReport = report;
            callback.onResult(report);
          }
        });
  }

  public void loadLast12Report(final DefterApi.Callback callback) {
    if (isReadOnly()) {
      callback.onResult(null);
      return;
    }

    if (cachedLast12Report != null) {
      callback.onResult(cachedLast12Report);
      return;
    }

    TransactionFilter filter = new TransactionFilter();
    filter.periodType = PeriodTotal.PeriodType.Monthly;
    filter.dateRange = new DateRangeFilter();
    filter.dateRange.setPreset(DateRangeFilter.DateRangePreset.LAST_12_MONTHS);
    filter.txnType = TransactionType.INCOME_EXPENSE;

    AppUtils.getStore()
      .getBalanceReport(bookId, filter, new DefterApi.Callback(){
        public void onResult(Object result) { handleReport((BudgetReport) result); }
        public void handleReport(BudgetReport balance){
          if (balance != null && balance.isValid()){
            cachedLast12Report = balance;
            // applyPeriod runs on the cached object, which is the same object then passed to the
            // callback.
            cachedLast12Report.applyPeriod(filter.periodType, 6);
          }
          callback.onResult(balance);
        }
      });
  }

  public void loadHistory(final DefterApi.Callback callback) {
    if (isReadOnly()) {
      callback.onResult(new ApiResponse());
      return;
    }
    if (!sessionFlags.historyDirty) {
      callback.onResult(new ApiResponse());
      return;
    }

    AppUtils.getStore().getUpcomingItems(getLastBookId(), new DefterApi.Callback(){
      @Override
      public void onResult(Object result) { handleHistory((MonthlyTransactions) result); }
      public void handleHistory(MonthlyTransactions response){
        if (response.isValid()) {
          historyData = response;
          // Counts come from the transaction lists of the Past and CurrentMonth buckets. Other
          // buckets are ignored, and if a bucket kind repeats, the last one wins.
          if (historyData.groups.size() > 0) {
            for (MonthlyTransactions.MonthBucket bucket : historyData.groups) {
              switch (bucket.bucket) {
                case Past:
                  pastCount = AppUtils.sizeOf(bucket.transactions);
                  break;
                case CurrentMonth:
                  currentMonthCount = AppUtils.sizeOf(bucket.transactions);
                  break;
              }
            }
          }
          // Cleared only for a valid reply, so a failed fetch is retried on the next call.
          sessionFlags.historyDirty = false;
        }
        callback.onResult(response);
      }
    });
  }

  public void reset(){
    sessionFlags = new LoadFlags();
    resetFlags();
  }

  public Account findFirstCategoryItem(int typeId){
    if (book != null && book.sections != null) {
      for (var section : book.sections) {
        if (section.typeId == typeId){
          if (AppUtils.sizeOf(section.items) > 0) return section.items.get(0);
          // Only the first section with this type is considered.
          break;
        }
      }
    }
    return null;
  }

  public List filterAccounts(String text, int[] acctTypes, Account except, boolean mustMatchBookId) {
    List ret = new ArrayList();
    if (book == null) return ret;

    int wsId = book.id;
    // With mustMatchBookId, the book to match is the excluded account's own book when it has a
    // positive bookId, and the open book otherwise.
    if (mustMatchBookId && except != null && except.bookId > 0) wsId = except.bookId;
    if (!AppUtils.isEmpty(text)) text = AppUtils.normalizeText(text);
    if (AppUtils.sizeOf(book.accounts) > 0) {
      for (Account acct : book.accounts) {
        // The filters run in order: allowed types, where an empty list means any type; matching
        // book, where accounts with no positive bookId always pass; not the excluded account; and
        // the normalized text found in the name or description.
        if (AppUtils.lengthOf(acctTypes) > 0 && !containsId(acct.typeId, acctTypes)) continue;
        if (mustMatchBookId && acct.bookId > 0 && acct.bookId != wsId) continue;
        if (except != null && except.id > 0 && acct.id == except.id) continue;
        if (!AppUtils.isEmpty(text) && !AppUtils.normalizeText(acct.name).contains(text)
            && !AppUtils.normalizeText(acct.description).contains(text)) continue;
        ret.add(acct);
      }
    }
    return ret;
  }

  public void setLastBookId(int id){
    // A changed id drops the ApiCalls holder. A non-positive id stores an empty preference, which
    // getLastBookId reads back as no id.
    if (id != bookId) statsHolder = null;
    bookId = id;
    if (id > 0)
      AppUtils.putPref("LAST_BOOK_ID", "" + id);
    else
      AppUtils.putPref("LAST_BOOK_ID", "");
  }
}
