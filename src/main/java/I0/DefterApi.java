/*
 * Wraps the app's backend endpoints behind one process-wide object. Most public methods build
 * either a GET or DELETE URL with query parameters or a JSON body for a POST, and add the session
 * token from AppSession. Each request goes through a fresh ApiClient, and the reply is parsed into
 * the model class named in that method's lambda. The parsed model goes first to reportError, which
 * logs an analytics event when it did not succeed, and is then handed to the caller's Callback
 * either way, so callers must check success themselves. After handing a request to the client,
 * each method records an "API Call" analytics event through trackCall.
 */
package I0;

import app.util.Analytics;
import app.util.AppSession;
import app.util.AppUtils;
import app.util.TransactionFilter;

import app.model.Account;
import app.model.AccountSnapshot;
import app.model.ApiResponse;
import app.model.BankInfo;
import app.model.BudgetReport;
import app.model.Category;
import app.model.CategoryList;
import app.model.Contact2;
import app.model.ContactBook;
import app.model.ContactDetails;
import app.model.ContactSync;
import app.model.CurrencyUnits;
import app.model.DownloadUrl;
import app.model.ExchangeRates;
import app.model.FeedbackList;
import app.model.FileList;
import app.model.HelpList;
import app.model.Journal;
import app.model.MonthlyTransactions;
import app.model.Note;
import app.model.NotificationList;
import app.model.ShareLimit;
import app.model.StringPair;
import app.model.Summary;
import app.model.Transaction;
import app.model.Transaction2;
import app.model.User;
import app.model.UserAccess;
import app.model.VersionInfo;
import app.model.Workspace;

import app.billing.InvoiceItem;
import app.billing.Invoice;
import app.billing.Product;
import app.billing.ProductGroup;

import android.content.Context;
import android.os.Build;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every public method returns void, so results reach callers only through the Callback argument.
 * Exceptions thrown while building parameters are caught inside each method. A failing step drops
 * the fields it was setting and the request still goes out.
 */
public class DefterApi {

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static DefterApi instance;
    /**
     * The Context from the first getInstance call. Each ApiClient created by newApiClient is built
     * from it.
     */
    private Context context;
    public static boolean testMode = false;
    public static boolean offlineMode = false;

    /**
     * Private so that the only way to obtain an instance is getInstance.
     */
    private DefterApi(Context ctx) {
        context = ctx;
    }

    /**
     * Synchronized so two threads making the first call at once cannot each create an instance.
     * Once the instance exists, later calls return it and ignore their ctx argument, so the first
     * caller's Context serves every later request.
     */
    public static synchronized DefterApi getInstance(Context ctx) {
        if (instance == null) {
            instance = new DefterApi(ctx);
        }
        return instance;
    }

    /**
     * A new client is created for each request, so no client object or its per-request state is
     * shared between calls.
     */
    private ApiClient newApiClient() {
        return new ApiClient(context);
    }

    /**
     * Receives the parsed model object, even when the server reported an error. The methods here
     * take the raw type, so callers cast the result to the class built in each method's response
     * lambda, for example Workspace for getBook.
     */
    public interface Callback<T> {
        void onResult(T response);
    }

    /**
     * Static bridge with the same effect as calling reportError directly. Most lambdas go through
     * it, while getVersion, registerUser, login and confirmPhoneNumber call reportError
     * themselves.
     */
    private static void dispatchResponse(DefterApi api, ApiResponse resp, String type) {
        api.reportError(resp, type);
    }

    /**
     * Read on every call rather than cached. A token stored after login is therefore used by the
     * next URL or body built, while a URL already built keeps the value it had.
     */
    private static String getToken() {
        return AppSession.getToken();
    }

    /**
     * Resolved once when the class loads, from the system property "api.base.url" or else the
     * default. Setting the property afterwards does not change the URLs built here. Every endpoint
     * path below is appended directly to this value.
     */
    private static final String baseUrl = System.getProperty("api.base.url", "https://api.ledger.example/v2.2");

    /**
     * Sends app, OS, language and device details with the version query and records the same
     * details as a separate "Version" analytics event before the usual "API Call" event.
     */
    public void getVersion(Callback callback) {
        String url = baseUrl + "/version?token=" + getToken();

        try {
            // The whole right-hand side is evaluated before the += assignment. If
            // URLEncoder.encode throws, url keeps only the token part and the "Version" event
            // below is skipped, but the request still goes out.
            url += "&av=12.0.4&os=android&an=ledger&v=" + Build.VERSION.RELEASE + "&l=" + AppUtils.getCurrentLocale() + "&d=" + URLEncoder.encode(Build.MODEL, "UTF-8");
            // Double-brace initialisation: an anonymous HashMap subclass whose instance
            // initialiser fills the map before it is passed to the logger.
            Analytics.logEventInternal("Version", new HashMap() {{
                put("appVersion", "12.0.4");
                put("os", "android");
                put("osVersion", Build.VERSION.RELEASE);
                put("language", "" + AppUtils.getCurrentLocale());
                put("device", Build.MODEL);
            }});
        } catch (Exception e) {
        }

        newApiClient().get(url, response -> {
            VersionInfo result = new VersionInfo(response);
            // Calls reportError directly, not through dispatchResponse. The logged result is the
            // same.
            reportError(result, "getVersion");
            callback.onResult(result);
        });
        trackApiCall("getVersion");
    }

    /**
     * The offline flag goes to the client's fetch method, unlike get used by most reads. It is
     * also recorded on the analytics event through trackCall, which adds offline=true when it is
     * set.
     */
    public void getUser(boolean offline, Callback callback) {
        String url = baseUrl + "/user?token=" + getToken();

        newApiClient().fetch(offline, url, response -> {
            User result = new User(response);
            dispatchResponse(DefterApi.this, result, "getUser");
            callback.onResult(result);
        });
        trackCall("getUser", offline);
    }

    public void getBookList(Callback callback) {
        String url = baseUrl + "/booklist?token=" + getToken();

        newApiClient().get(url, response -> {
            ShareLimit result = new ShareLimit(response);
            dispatchResponse(DefterApi.this, result, "getBookList");
            callback.onResult(result);
        });
        trackApiCall("getBookList");
    }

    /**
     * Convenience form of getBookDetails that always asks for the full form (ubs=1) rather than
     * mode=info.
     */
    public void getBook(boolean offline, int id, Callback callback) {
        getBookDetails(offline, id, false, callback);
    }

    /**
     * Builds one of two query shapes. With id 7 and infoOnly set, the URL is
     * /book/7?mode=info&token=...&l=..., otherwise /book/7?ubs=1&token=...&l=.... Both shapes log
     * errors and analytics under "getBook".
     */
    public void getBookDetails(boolean offline, int id, boolean infoOnly, Callback callback) {
        String param = "ubs=1";
        if (infoOnly) {
            param = "mode=info";
        }
        String url = baseUrl + "/book/" + id + "?" + param + "&token=" + getToken() + "&l=" + AppUtils.getLanguageCode();

        newApiClient().fetch(offline, url, response -> {
            Workspace result = new Workspace(response);
            dispatchResponse(DefterApi.this, result, "getBook");
            callback.onResult(result);
        });
        trackCall("getBook", offline);
    }

    /**
     * Reuses the Workspace model for the balance reply. The book id travels as a query parameter
     * here, not in the path as in getBookDetails.
     */
    public void loadWorkspace(int id, Callback callback) {
        String url = baseUrl + "/book/balance?book_id=" + id + "&token=" + getToken();

        newApiClient().get(url, response -> {
            Workspace result = new Workspace(response);
            dispatchResponse(DefterApi.this, result, "getBookBalance");
            callback.onResult(result);
        });
        trackApiCall("getBookBalance");
    }

    /**
     * Passes the sentinels that suppress every optional fragment. The resulting URL carries only
     * ubs=1, type_filter=0, page_size=-1, the language code and the token.
     */
    public void getAccountById(int id, Callback callback) {
        getAccountTransactions(id, -1, null, -1, null, 0, -1, 0, callback);
    }

    /**
     * Paging uses two independent cursors, one for transactions (lastId, lastDate) and one for
     * notes (lastNoteId, lastNoteDate). Each cursor field is added only when set, and ext_txn_id
     * is added only when extTxnId is positive.
     */
    public void getAccountTransactions(int id, int lastId, Date lastDate,
                                       int lastNoteId, Date lastNoteDate, int typeFilter, int pageSize,
                                       int extTxnId, Callback callback) {

        String lastTxnId = "";
        // Zero counts as a valid id here because the test is > -1, while extTxnId below needs > 0.
        // A lastId of 0 therefore still adds &last_id=0.
        if (lastId > -1) {
            lastTxnId = "&last_id=" + lastId;
        }

        String lastTxnDate = "";
        if (lastDate != null) {
            // The date is formatted by AppUtils and then URL-encoded, because characters in the
            // formatted date can clash with query syntax.
            lastTxnDate = "&last_txn_date=" + AppUtils.urlEncode(AppUtils.formatIsoDate(lastDate));
        }

        String lastNoteIdStr = "";
        if (lastNoteId > -1) {
            lastNoteIdStr = "&last_note_id=" + lastNoteId;
        }

        String lastNoteDateStr = "";
        if (lastNoteDate != null) {
            lastNoteDateStr = "&last_note_date=" + AppUtils.urlEncode(AppUtils.formatIsoDate(lastNoteDate));
        }

        String extTxnIdStr = "";
        if (extTxnId > 0) {
            extTxnIdStr = "&ext_txn_id=" + extTxnId;
        }

        // type_filter and page_size are always present, even when they hold the sentinel values
        // used by getAccountById.
        String url = baseUrl + "/account/" + id + "?ubs=1&type_filter=" + typeFilter + lastTxnId + lastTxnDate + lastNoteIdStr + lastNoteDateStr + extTxnIdStr + "&page_size=" + pageSize + "&l=" + AppUtils.getLanguageCode() + "&token=" + getToken();

        newApiClient().get(url, response -> {
            Account result = new Account(response);
            dispatchResponse(DefterApi.this, result, "getAccount");
            callback.onResult(result);
        });
        trackApiCall("getAccount");
    }

    /**
     * Page size is fixed at 50 and last_id is always sent. The filter's own fragment from
     * TransactionFilter is spliced in between, so its parameters join the rest of the query.
     */
    public void loadHistory(int bookId, TransactionFilter filter, int lastId,
                               Callback callback) {
        String url = baseUrl + "/book/" + bookId + "/history?last_id=" + lastId + "&page_size=50" + TransactionFilter.toQueryFragment(filter) + "&token=" + getToken() + "&lang=" + AppUtils.getCurrentLocale();

        newApiClient().get(url, response -> {
            Account result = new Account(response);
            dispatchResponse(DefterApi.this, result, "getHistory");
            callback.onResult(result);
        });
        trackApiCall("getHistory");
    }

    /**
     * An empty or null base, as judged by AppUtils.isEmpty, leaves the base parameter out, and the
     * value is appended without URL-encoding.
     */
    public void getExchangeList(String base, Date exDate, Callback callback) {
        String extra = "";
        if (!AppUtils.isEmpty(base)) {
            extra = "&base=" + base;
        }
        String url = baseUrl + "/exchange?token=" + getToken() + extra + "&l=" + AppUtils.getCurrentLocale();

        newApiClient().get(url, response -> {
            ExchangeRates result = new ExchangeRates(response);
            dispatchResponse(DefterApi.this, result, "getExchangeList");
            callback.onResult(result);
        });
        trackApiCall("getExchangeList");
    }

    public void getUpcomingItems(int id, Callback callback) {
        String url = baseUrl + "/book/" + id + "/upcoming?ubs=1&token=" + getToken();

        newApiClient().get(url, response -> {
            MonthlyTransactions result = new MonthlyTransactions(response);
            dispatchResponse(DefterApi.this, result, "getUpcomingItems");
            callback.onResult(result);
        });
        trackApiCall("getUpcomingItems");
    }

    public void getBalanceReport(int bookId, TransactionFilter filter,
                                 Callback callback) {
        // Requests the balance report with use_txn_types=1 and ubs=1 always set. The locale goes
        // as lang, while other endpoints use l for the same value.
        String url = baseUrl + "/balance?book_id=" + bookId + TransactionFilter.toQueryFragment(filter) + "&use_txn_types=1&lang=" + AppUtils.getCurrentLocale() + "&ubs=1&token=" + getToken();

        newApiClient().get(url, response -> {
            BudgetReport result = new BudgetReport(response);
            dispatchResponse(DefterApi.this, result, "getReport");
            callback.onResult(result);
        });
        trackApiCall("getBalanceReport");
    }

    /**
     * Delegates to searchWithFilterHelper with st=txn, so accountId ends up in that helper's
     * book_id parameter.
     */
    public void searchTransactions(String query, int accountId, TransactionFilter filter, Callback callback) {
        searchWithFilterHelper(query, accountId, "&st=txn" + TransactionFilter.toQueryFragment(filter), callback);
    }

    /**
     * Same as searchTransactions but with st=note.
     */
    public void searchNotesWithFilter(String query, int accountId, TransactionFilter filter, Callback callback) {
        searchWithFilterHelper(query, accountId, "&st=note" + TransactionFilter.toQueryFragment(filter), callback);
    }

    /**
     * The q parameter is added only when the query is non-empty and encoded without error. An
     * empty result of either step drops q, leaving a plain contact listing under the filter. sm=1
     * is always sent.
     */
    public void searchBookContacts(String query, int bookId, TransactionFilter filter, Callback callback) {

        String encodedQuery = "";

        if (!AppUtils.isEmpty(query)) {
            try {
                encodedQuery = URLEncoder.encode(query, "UTF-8");
            } catch (Exception e) {
            }
        }
        String queryString = "";
        if (!AppUtils.isEmpty(encodedQuery)) {
            queryString = "&q=" + encodedQuery;
        }
        String url = baseUrl + "/book/contact?book_id=" + bookId + "&sm=1" + queryString + TransactionFilter.toQueryFragment(filter) + "&token=" + getToken();
        newApiClient().get(url, response -> {
            AccountSnapshot result = new AccountSnapshot(response);
            dispatchResponse(DefterApi.this, result, "getBookContacts");
            callback.onResult(result);
        });
        trackApiCall("getBookContacts");

    }

    /**
     * Incremental contact sync. update_date is added only for a non-null lastSyncTime that encoded
     * successfully, while last_id and page_size are always sent, so a first full sync can pass
     * null for the time.
     */
    public void getBookContacts(int bookId, Date lastSyncTime, int lastId, int pageSize, Callback callback) {
        String syncTime = "";
        if (lastSyncTime != null) {
            try {
                syncTime = URLEncoder.encode(AppUtils.formatIsoDate(lastSyncTime), "UTF-8");
            } catch (Exception e) {
            }
        }
        String url = baseUrl + "/book/contact?book_id=" + bookId + (AppUtils.isEmpty(syncTime) ? "" : "&update_date=" + syncTime) + "&last_id=" + lastId + "&page_size=" + pageSize + "&token=" + getToken();

        newApiClient().get(url, response -> {
            ContactSync result = new ContactSync(response);
            dispatchResponse(DefterApi.this, result, "getBookContacts");
            callback.onResult(result);
        });
        trackApiCall("getBookContacts");

    }

    public void getBookContact(int contactId, String mode, Callback callback) {
        // When mode is given, the fragment &mode=<mode>& is inserted before &token, so the mode
        // value goes in unencoded.
        String url = baseUrl + "/book/contact?contact_id=" + contactId + (AppUtils.isEmpty(mode) ? "" : "&mode=" + mode + "&") + "&token=" + getToken();

        newApiClient().get(url, response -> {
            Contact2 result = new Contact2(response);
            dispatchResponse(DefterApi.this, result, "deleteCategory");
            callback.onResult(result);
        });
        trackApiCall("getBookContact");

    }

    public void getCategories(int bookId, String userType, Callback callback) {
        // The ut parameter is added only for a non-empty userType. The locale is always sent as l.
        String url = baseUrl + "/book/category?book_id=" + bookId + (AppUtils.isEmpty(userType) ? "" : "&ut=" + userType) + "&token=" + getToken() + "&l=" + AppUtils.getCurrentLocale();

        newApiClient().get(url, response -> {
            CategoryList result = new CategoryList(response);
            dispatchResponse(DefterApi.this, result, "getCategories");
            callback.onResult(result);
        });
        trackApiCall("getCategories");
    }

    public void getContactNotes(int contactId, int lastId, Callback callback) {
        // Notes for one contact, fixed at 50 per page, paged by last_id.
        String url = baseUrl + "/note?contact_id=" + contactId + "&last_id=" + lastId + "&page_size=50&token=" + getToken();
        newApiClient().get(url, response -> {
            ContactDetails result = new ContactDetails(response);
            dispatchResponse(DefterApi.this, result, "getContactNoteList");
            callback.onResult(result);
        });
        trackApiCall("getContactNoteList");
    }

    public void getAccountUnits(Callback callback) {
        String url = baseUrl + "/account/unit?token=" + getToken() + "&l=" + AppUtils.getCurrentLocale();

        newApiClient().get(url, response -> {
            CurrencyUnits result = new CurrencyUnits(response);
            dispatchResponse(DefterApi.this, result, "getAccountUnits");
            callback.onResult(result);
        });
        trackApiCall("getAccountUnits");
    }

    public void getHelpTopics(String usertype, Callback callback) {
        // usertype is appended as given, without a check for empty and without encoding. The
        // os=android parameter is fixed.
        String url = baseUrl + "/help?token=" + getToken() + "&ut=" + usertype + "&os=android&lang=" + AppUtils.getCurrentLocale();

        newApiClient().get(url, response -> {
            HelpList result = new HelpList(response);
            dispatchResponse(DefterApi.this, result, "getHelpList");
            callback.onResult(result);
        });
        trackApiCall("getHelpList");
    }

    public void getBankHelp(Callback callback) {
        String url = baseUrl + "/help/bank-info?token=" + getToken() + "&os=android&lang=" + AppUtils.getCurrentLocale();

        newApiClient().get(url, response -> {
            BankInfo result = new BankInfo(response);
            dispatchResponse(DefterApi.this, result, "getHelpList");
            callback.onResult(result);
        });
        trackApiCall("getHelpList");
    }

    /**
     * deletedOnly chooses the query prefix and also the name used for error logging and analytics.
     * With id 3, deletedOnly gives /book/3/archive?deleted=1&token=... logged as "getDeleted", and
     * otherwise /book/3/archive?token=... logged as "getArchive".
     */
    public void getArchivedBook(int id, boolean deletedOnly, Callback callback) {
        String deleted = "";
        if (deletedOnly) {
            deleted = "deleted=1&";
        }
        String url = baseUrl + "/book/" + id + "/archive?" + deleted + "token=" + getToken();

        newApiClient().get(url, response -> {
            Workspace result = new Workspace(response);
            dispatchResponse(DefterApi.this, result, deletedOnly ? "getDeleted" : "getArchive");
            callback.onResult(result);
        });
        trackApiCall(deletedOnly ? "getDeleted" : "getArchive");
    }

    public void getPeriodReportSummary(int bookId, Date startDate, Date endDate,
                                       Callback callback) {

        // a failure while encoding the start date leaves both dates empty
        String startDateStr = "";
        String endDateStr = "";
        try {
            // A null date leaves its string empty, so the parameter is still sent with no value,
            // as in start_date=&end_date=.
            if (startDate != null) {
                startDateStr = URLEncoder.encode(AppUtils.formatIsoDate(startDate), "UTF-8");
            }
            if (endDate != null) {
                endDateStr = URLEncoder.encode(AppUtils.formatIsoDate(endDate), "UTF-8");
            }
        } catch (Exception e) {
        }

        // Both date parameters are always present in the URL, even when empty, and ubs=1 is fixed.
        String url = baseUrl + "/book/summary?book_id=" + bookId + "&start_date=" + startDateStr + "&end_date=" + endDateStr + "&ubs=1&token=" + getToken();

        newApiClient().get(url, response -> {
            Summary result = new Summary(response);
            dispatchResponse(DefterApi.this, result, "getReport");
            callback.onResult(result);
        });
        trackApiCall("getPeriodReportSummary");
    }

    /**
     * Report for one account over an optional date range. Dates follow the same rules as
     * getPeriodReportSummary.
     */
    public void getCategoryReport(int accountId, int bookId, Date startDate, Date endDate,
                                  Callback callback) {

        // a failure while encoding the start date leaves both dates empty
        String startDateStr = "";
        String endDateStr = "";
        try {
            if (startDate != null) {
                startDateStr = URLEncoder.encode(AppUtils.formatIsoDate(startDate), "UTF-8");
            }
            if (endDate != null) {
                endDateStr = URLEncoder.encode(AppUtils.formatIsoDate(endDate), "UTF-8");
            }
        } catch (Exception e) {
        }
        String bookIdStr = "";
        // book_id is added only for a positive bookId, so 0 or a negative id requests the report
        // without a book scope.
        if (bookId > 0) {
            bookIdStr = "&book_id=" + bookId;
        }

        String url = baseUrl + "/account/" + accountId + "/report?start_date=" + startDateStr + "&end_date=" + endDateStr + bookIdStr + "&ubs=1&token=" + getToken() + "&lang=" + AppUtils.getCurrentLocale();

        newApiClient().get(url, response -> {
            BudgetReport result = new BudgetReport(response);
            dispatchResponse(DefterApi.this, result, "getbalanceReport");
            callback.onResult(result);
        });
        trackApiCall("getCategoryReport");
    }

    public void getNotifications(int lastId, int pageSize, Callback callback) {
        // Both last_id and page_size are sent exactly as given, with no sentinel filtering.
        String url = baseUrl + "/notification?last_id=" + lastId + "&page_size=" + pageSize + "&token=" + getToken();

        newApiClient().get(url, response -> {
            NotificationList result = new NotificationList(response);
            dispatchResponse(DefterApi.this, result, "getNotifications");
            callback.onResult(result);
        });
        trackApiCall("getNotifications");
    }

    public void getFeedbackList(int lastId, int pageSize, Callback callback) {
        String url = baseUrl + "/feedback?last_id=" + lastId + "&page_size=" + pageSize + "&token=" + getToken();
        newApiClient().get(url, response -> {
            FeedbackList result = new FeedbackList(response);
            dispatchResponse(DefterApi.this, result, "getFeedbackList");

            callback.onResult(result);
        });
        trackApiCall("getFeedbackList");
    }

    /**
     * Each filter has its own sentinel. noteType is skipped only when exactly -1, status, uid and
     * contactId are skipped below 0, and lastId is skipped unless positive. For example
     * getNotes(5, -1, 0, -1, -1, 0, true, cb) builds
     * /notes?book_id=5&status=0&extended=1&page_size=50&token=....
     */
    public void getNotes(int bookId, int noteType, int status, int uid, int contactId, int lastId,
                         boolean extended, Callback callback) {
        String url = baseUrl + "/notes?book_id=" + bookId + (noteType != -1 ? "&type=" + noteType : "") + (status > -1 ? "&status=" + status : "") + (extended ? "&extended=1" : "") + (uid > -1 ? "&target_user_id=" + uid : "") + (contactId > -1 ? "&contact_id=" + contactId : "") + (lastId > 0 ? "&last_id=" + lastId : "") + "&page_size=" + 50 + "&token=" + getToken();

        newApiClient().get(url, response -> {
            Journal result = new Journal(response);
            dispatchResponse(DefterApi.this, result, "getNotes");
            callback.onResult(result);
        });

        trackApiCall("getNotes");
    }

    public void getProductList(int bookId, Callback callback) {
        String url = baseUrl + "/inventory/product/list?book_id=" + bookId + "&token=" + getToken();

        newApiClient().get(url, response -> {
            ProductGroup result = new ProductGroup(response);
            dispatchResponse(DefterApi.this, result, "getProductList");
            callback.onResult(result);
        });
        trackApiCall("getProductList");
    }

    public void getProduct(int id, Callback callback) {
        // The single-product endpoint sits under /book/inventory/product, while the list above
        // uses /inventory/product/list.
        String url = baseUrl + "/book/inventory/product?" + "id=" + id + "&token=" + getToken();

        newApiClient().get(url, response -> {
            Product result = new Product(response);
            dispatchResponse(DefterApi.this, result, "getProduct");
            callback.onResult(result);
        });
        trackApiCall("getProduct");
    }

    public void getInvoice(int id, Callback callback) {
        String url = baseUrl + "/inventory/invoice?id=" + id + "&token=" + getToken();

        newApiClient().get(url, response -> {
            Invoice result = new Invoice(response);
            dispatchResponse(DefterApi.this, result, "getInvoice");
            callback.onResult(result);
        });
        trackApiCall("getInvoice");
    }

    /**
     * Same endpoint and model as getInvoice, but it looks the invoice up by the linked account
     * transaction id (acc_txn_id) instead of the invoice id.
     */
    public void fetchSavedInvoice(int txnId, Callback callback) {
        String url = baseUrl + "/inventory/invoice?acc_txn_id=" + txnId + "&token=" + getToken();

        newApiClient().get(url, response -> {
            Invoice result = new Invoice(response);
            dispatchResponse(DefterApi.this, result, "getInvoice");
            callback.onResult(result);
        });
        trackApiCall("getInvoice");
    }

    /**
     * Builds the search fragment in a fixed order: st=acc, account types, then the filter
     * fragment, then the offset. For types {1, 3} and offset 20 this gives
     * &st=acc&account_type=1,3<filter>&offset=20.
     */
    public void searchAccounts(String query, int bookId, int[] types, TransactionFilter filter, int offset,
                               Callback callback) {
        String typeStr = "";
        // Types are joined with commas, with no comma before the first. An empty array, by
        // AppUtils.lengthOf, leaves account_type out.
        if (AppUtils.lengthOf(types) > 0) {
            typeStr = "&account_type=";
            for (int i = 0; i < types.length; i++) {
                typeStr += (i == 0 ? "" : ",") + types[i];
            }
        }
        String offsetStr = "";
        // An offset of 0 or below omits the parameter, so the first page needs no offset.
        if (offset > 0) {
            offsetStr = "&offset=" + offset;
        }

        searchWithFilterHelper(query, bookId, "&st=acc" + typeStr + TransactionFilter.toQueryFragment(filter) + offsetStr, callback);
    }

    /**
     * The reply is parsed as AccountSnapshot, the same model the other search methods return, and
     * is logged under "invoice".
     */
    public void searchInvoices(String query, int bookId, Callback callback) {
        String encodedQuery = "";
        try {
            encodedQuery = URLEncoder.encode(query, "UTF-8");
        } catch (Exception e) {
        }

        String url = baseUrl + "/inventory/invoice?book_id=" + bookId + "&token=" + getToken();
        newApiClient().get(url, response -> {
            AccountSnapshot result = new AccountSnapshot(response);
            dispatchResponse(DefterApi.this, result, "invoice");
            callback.onResult(result);
        });
        trackApiCall("search");
    }

    public void searchInventory(String query, int bookId, TransactionFilter filter, Callback callback) {
        String encodedQuery = "";
        try {
            // URLEncoder.encode throws NullPointerException for a null query. The catch leaves
            // encodedQuery empty, and the URL then carries q= with no value.
            encodedQuery = URLEncoder.encode(query, "UTF-8");
        } catch (Exception e) {
        }

        String url = baseUrl + "/inventory/search?book_id=" + bookId + "&q=" + encodedQuery + TransactionFilter.toQueryFragment(filter) + "&token=" + getToken();
        newApiClient().get(url, response -> {
            AccountSnapshot result = new AccountSnapshot(response);
            dispatchResponse(DefterApi.this, result, "search");
            callback.onResult(result);
        });
        trackApiCall("search");
    }

    /**
     * The try covers only exceptions thrown while the client is created or the request is issued.
     * trackApiCall still runs after such a failure, but the callback is not called.
     */
    public void getItemFileDownloadUrl(Integer fileId, Integer itemId, Callback callback) {
        String url = baseUrl + "/txn/" + itemId + "/file/" + fileId + "?token=" + getToken();
        try {
            newApiClient().get(url, response -> {
                DownloadUrl result = new DownloadUrl(response);
                dispatchResponse(DefterApi.this, result, "getItemFileDownladURL");
                callback.onResult(result);
            });
        } catch (Exception ex) {
        }
        trackApiCall("getItemFileDownladURL");
    }

    /**
     * Asks for upload targets for one file. The body takes the form
     * {"files":[{"mime_type":..,"file_size":..}],"token":..}, and the reply is parsed as a
     * FileList.
     */
    public void getItemFileUploadUrls(Integer itemId, String mimeType, int fileSize, Callback callback) {
        String url = baseUrl + "/txn/" + itemId + "/file";
        JSONObject params = new JSONObject();
        JSONObject file = new JSONObject();

        // The three steps (file fields, files array, token) sit in separate try blocks, so a
        // failure in one step does not drop the fields added by the others.
        try {
            file.put("mime_type", mimeType);
            file.put("file_size", fileSize);
        } catch (Exception e) {
        }

        JSONArray files = new JSONArray();
        files.put(file);

        try {
            params.put("files", files);
        } catch (Exception e) {
        }

        try {
            params.put("token", getToken());
        } catch (Exception e) {
        }

        newApiClient().post(url, params, response -> {
            FileList result = new FileList(response);
            dispatchResponse(DefterApi.this, result, "getItemFileUploadURLS");
            callback.onResult(result);
        });
        trackApiCall("getItemFileUploadURLS");
    }

    /**
     * Shared by the transaction, note and account searches. The id passed as accountId is sent as
     * book_id, typeStr is spliced in unchanged when non-empty, and q and lang are always present.
     */
    public void searchWithFilterHelper(String query, int accountId, String typeStr,
                                       Callback callback) {
        String encodedQuery = "";
        try {
            // A null query makes the encoder throw. The catch keeps encodedQuery empty, so q= goes
            // out with no value.
            encodedQuery = URLEncoder.encode(query, "UTF-8");
        } catch (Exception e) {
        }

        String url = baseUrl + "/search/?book_id=" + accountId + (AppUtils.isEmpty(typeStr) ? "" : typeStr) + "&q=" + encodedQuery + "&lang=" + AppUtils.getCurrentLocale() + "&token=" + getToken();
        newApiClient().get(url, response -> {
            AccountSnapshot result = new AccountSnapshot(response);
            dispatchResponse(DefterApi.this, result, "search");
            callback.onResult(result);
        });
        trackApiCall("search");
    }

    /**
     * Creates an account in a book with name, description, unit and type. contact_id is sent only
     * for a positive contactId, linking the new account to that contact.
     */
    public void addAccount(int bookId, String accountName,
                           String accountDesc, int unitId, int type, int contactId, Callback callback) {
        String url = baseUrl + "/account";

        JSONObject params = new JSONObject();

        try {
            params.put("token", getToken());
            params.put("book_id", bookId);
            params.put("name", accountName);
            params.put("description", accountDesc);
            params.put("unit_id", unitId);
            params.put("type_id", type);
            if (contactId > 0) {
                params.put("contact_id", contactId);
            }
        } catch (Exception e) {
        }
        newApiClient().post(url, params, response -> {
            Account result = new Account(response);
            dispatchResponse(DefterApi.this, result, "addAccount");
            callback.onResult(result);
        });
        trackApiCall("addAccount");
    }

    /**
     * Builds the item body in one try block and adds the token in a separate one. If a put in the
     * first block throws (JSONObject.put rejects NaN or infinite doubles, such as amount), every
     * later field in that block is lost, but the token is still added.
     */
    public void addItem(int accountId, String type, double amount,
                        String desc, Date date, int catId, int upcoming, String upcomingRule,
                        int targetAccount, boolean sendRate, double targetAmount, Callback callback) {
        String url = baseUrl + "/item";
        JSONObject params = new JSONObject();

        try {
            params.put("account_id", accountId);
            params.put("description", desc);
            params.put("amount", amount);
            params.put("type", type);

            // target_account is sent only when positive, and target_amount only when sendRate is
            // also set. A targetAmount passed with sendRate false is ignored.
            if (targetAccount > 0) {
                params.put("target_account", targetAccount);
                if (sendRate) {
                    params.put("target_amount", targetAmount);
                }
            }

            // The sign of catId picks the key. A positive value is sent as cat_id, and a negative
            // one as user_cat_id with the sign removed, so -12 becomes user_cat_id 12. Zero sends
            // neither.
            if (catId != 0) {
                if (catId > 0) {
                    params.put("cat_id", catId);
                } else {
                    params.put("user_cat_id", catId * -1);
                }
            }
            // A missing date falls back to the current time, so the date field below is always
            // filled.
            if (date == null) {
                date = new Date();
            }
            // Upcoming types 1 and 2 send upcoming_type, deadline and an optional repeat_rule
            // instead of item_date. Any other value, for example 0, records an ordinary dated
            // item.
            if (upcoming != 1 && upcoming != 2) {
                params.put("item_date", AppUtils.formatIsoDate(date));
            } else {
                params.put("upcoming_type", upcoming);
                params.put("deadline", AppUtils.formatIsoDate(date));
                if (upcomingRule != null) {
                    params.put("repeat_rule", upcomingRule);
                }
            }
        } catch (Exception e) {
        }

        try {
            params.put("token", getToken());
        } catch (Exception e) {
        }

        newApiClient().post(url, params, response -> {
            Transaction2 result = new Transaction2(response);
            dispatchResponse(DefterApi.this, result, "addItem");
            callback.onResult(result);
        });
        trackApiCall("addItem");
    }

    /**
     * Each optional target is sent only when set: type, book_id, account_id and contact_id when
     * positive, and target_msisdn when non-empty. The token and body are always included.
     */
    public void addNote(int type, String body, int bookId,
                        int accountId, String msisdn, int contactId, Callback callback) {
        String url = baseUrl + "/notes";
        JSONObject params = new JSONObject();

        try {
            params.put("token", getToken());
            params.put("body", body);
            if (type > 0) {
                params.put("type", type);
            }
            if (bookId > 0) {
                params.put("book_id", bookId);
            }
            if (accountId > 0) {
                params.put("account_id", accountId);
            }
            if (contactId > 0) {
                params.put("contact_id", contactId);
            }
            if (!AppUtils.isEmpty(msisdn)) {
                params.put("target_msisdn", msisdn);
            }
        } catch (Exception e) {
        }

        newApiClient().post(url, params, response -> {
            Transaction result = new Transaction(response);
            dispatchResponse(DefterApi.this, result, "addNote");
            callback.onResult(result);
        });
        trackApiCall("addNote");
    }

    public void addContactLink(int contactId, int accountId, Callback callback) {
        String url = baseUrl + "/book/contact/link";
        JSONObject params = new JSONObject();

        try {
            params.put("token", getToken());
            params.put("contact_id", contactId);
            params.put("account_id", accountId);
        } catch (Exception e) {
        }

        newApiClient().post(url, params, response -> {
            ApiResponse result = new ApiResponse(response);
            dispatchResponse(DefterApi.this, result, "addContactLink");
            callback.onResult(result);
        });
        trackApiCall("addContactLink");
    }

    /**
     * book_id and token are added to the object returned by invoice.toJson(), which is the object
     * posted.
     */
    public void addInvoice(int bookId, Invoice invoice, Callback callback) {
        String url = baseUrl + "/inventory/invoice";
        JSONObject params = invoice.toJson();

        try {
            params.put("book_id", bookId);
            params.put("token", getToken());
        } catch (Exception e) {
        }

        newApiClient().post(url, params, response -> {
            Invoice result = new Invoice(response);
            dispatchResponse(DefterApi.this, result, "addInvoice");
            callback.onResult(result);
        });
        trackApiCall("addInvoice");
    }

    /**
     * A null body is replaced by an empty object. No token is added, and the reply is parsed as
     * User and logged through reportError.
     */
    public void registerUser(JSONObject body, Callback callback) {
        String url = baseUrl + "/user";
        JSONObject params = body == null ? new JSONObject() : body;

        newApiClient().post(url, params, response -> {
            User result = new User(response);
            reportError(result, "registerNewUser");
            callback.onResult(result);
        });
        trackApiCall("registerNewUser");
    }

    /**
     * Builds one of two bodies depending on whether a session token exists. Without one, the
     * caller's info object, or a new one if null, gets login, password and notoken=1 added. With
     * one, info is ignored and a new object carries login, password and the token.
     */
    public void login(String username, String password, JSONObject info,
                      Callback callback) {
        String url = baseUrl + "/user/login";
        JSONObject params = new JSONObject();
        if (AppUtils.isEmpty(getToken())) {
            // params now refers to the caller's info object itself, so the keys put below appear
            // in that object after the call.
            params = info;

            if (params == null) {
                params = new JSONObject();
            }
            try {
                params.put("login", username);
                params.put("password", password);
                params.put("notoken", "1");
            } catch (Exception e) {
            }
        } else {
            try {
                params.put("login", username);
                params.put("password", password);
                params.put("token", getToken());
            } catch (Exception e) {
            }
        }
        newApiClient().post(url, params, response -> {
            User result = new User(response);
            reportError(result, "login");
            callback.onResult(result);
        });
        trackApiCall("login");
    }

    /**
     * silent chooses the flag sent with the contact book: silent=1 when true, confirmed_only=2
     * otherwise.
     */
    public void sendContactList(ContactBook contactBook, boolean silent, Callback callback) {
        String url = baseUrl + "/contacts";

        JSONObject params = null;
        if (contactBook != null) {
            params = contactBook.toJson();
        }

        try {
            params.put("token", getToken());
            if (silent) {
                params.put("silent", "1");
            } else {
                params.put("confirmed_only", "2");
            }
        } catch (Exception e) {
        }

        newApiClient().post(url, params, response -> {
            ContactBook result = new ContactBook(response);
            dispatchResponse(DefterApi.this, result, "sendContactList");
            callback.onResult(result);
        });
        trackApiCall("sendContactList");
    }

    /**
     * Only id and token are always sent. body and msisdn go only when non-empty, and type, status,
     * accountId and contactId only when positive, so a value of 0 or an empty string leaves the
     * stored field as the server has it.
     */
    public void updateNote(int noteId, int type, int status, String body,
                           int accountId, String msisdn, int contactId, Callback callback) {
        String url = baseUrl + "/notes";
        JSONObject params = new JSONObject();

        try {
            params.put("token", getToken());
            params.put("id", noteId);
            if (!AppUtils.isEmpty(body)) {
                params.put("body", body);
            }
            if (type > 0) {
                params.put("type", type);
            }
            if (status > 0) {
                params.put("status", status);
            }
            if (accountId > 0) {
                params.put("account_id", accountId);
            }
            if (contactId > 0) {
                params.put("contact_id", contactId);
            }
            if (!AppUtils.isEmpty(msisdn)) {
                params.put("target_msisdn", msisdn);
            }
        } catch (Exception e) {
        }
        newApiClient().post(url, params, response -> {
            Transaction result = new Transaction(response);
            dispatchResponse(DefterApi.this, result, "updateNote");
            callback.onResult(result);
        });
        trackApiCall("updateNote");
    }

    /**
     * Unlike addItem, target_amount is sent whenever it is non-zero, and no target account is
     * involved. The category sign rule is the same as in addItem: -5 becomes user_cat_id 5, and
     * zero sends neither.
     */
    public void updateItem(int itemId, double amount, String desc, Date dateObj,
                           int category_id, int upcoming, double targetAmount, Callback callback) {
        String url = baseUrl + "/item/" + itemId;
        JSONObject params = new JSONObject();

        try {
            params.put("description", desc);
            params.put("amount", amount);
            if (targetAmount != 0) {
                params.put("target_amount", targetAmount);
            }
            if (category_id != 0) {
                if (category_id > 0) {
                    params.put("cat_id", category_id);
                } else {
                    params.put("user_cat_id", category_id * -1);
                }
            }
            if (dateObj == null) {
                dateObj = new Date();
            }
            // Exactly one of deadline and item_date carries the date and the other is sent as an
            // empty string. With upcoming 2, deadline gets the formatted date and item_date is "".
            if (upcoming == 1 || upcoming == 2) {
                params.put("upcoming_type", upcoming);
                params.put("deadline", AppUtils.formatIsoDate(dateObj));
                params.put("item_date", "");
            } else {
                params.put("item_date", AppUtils.formatIsoDate(dateObj));
                params.put("deadline", "");
            }
        } catch (Exception e) {
        }

        try {
            params.put("token", getToken());
        } catch (Exception e) {
        }

        newApiClient().post(url, params, response -> {
            Transaction2 result = new Transaction2(response);
            dispatchResponse(DefterApi.this, result, "updateItem");
            callback.onResult(result);
        });
        trackApiCall("updateItem");
    }

    /**
     * Posts to the same endpoint as addInvoice, and the body has no book_id.
     */
    public void updateInvoice(Invoice invoice, Callback callback) {
        String url = baseUrl + "/inventory/invoice";
        JSONObject params = invoice.toJson();

        try {
            params.put("token", getToken());
        } catch (Exception e) {
        }

        newApiClient().post(url, params, response -> {
            Invoice result = new Invoice(response);
            dispatchResponse(DefterApi.this, result, "updateInvoice");
            callback.onResult(result);
        });
        trackApiCall("updateInvoice");
    }

    /**
     * Targets /note, the contact-note endpoint also used by getContactNotes and deleteContactNote,
     * rather than /notes used by addNote and updateNote. All four fields are always sent.
     */
    public void updateContactNote(int noteId, String body, int type, Date date, Callback callback) {
        String url = baseUrl + "/note";
        JSONObject params = new JSONObject();

        try {
            params.put("id", noteId);
            params.put("body", body);
            params.put("type", type);
            params.put("date", AppUtils.formatIsoDate(date));
        } catch (Exception e) {
        }

        try {
            params.put("token", getToken());
        } catch (Exception e) {
        }

        newApiClient().post(url, params, response -> {
            Note result = new Note(response);
            dispatchResponse(DefterApi.this, result, "updateContactNote");
            callback.onResult(result);
        });
        trackApiCall("updateContactNote");
    }

    /**
     * A positive catId sends only book_id and mirror_id. Zero or a negative catId sends cat_id as
     * its absolute value along with name, parent_id and icon, so -8 becomes cat_id 8. limit is
     * sent only when 0 or above, so a negative limit leaves it unchanged.
     */
    public void updateCategory(int catId, int bookId, String catName,
                               int parentId, String icon, double limit, Callback callback) {
        String url = baseUrl + "/book/category";
        JSONObject params = new JSONObject();

        try {
            params.put("token", getToken());
            if (catId > 0) {
                params.put("book_id", bookId);
                params.put("mirror_id", catId);
            } else {
                params.put("cat_id", Math.abs(catId));
                params.put("name", catName);
                params.put("parent_id", parentId);
                params.put("icon", icon);
            }
            if (limit >= 0) {
                params.put("limit", limit);
            }
        } catch (Exception e) {
        }

        newApiClient().post(url, params, response -> {
            Category result = new Category(response);
            dispatchResponse(DefterApi.this, result, "updateCategory");
            callback.onResult(result);
        });
        trackApiCall("updateCategory");
    }

    /**
     * name, book_id, parent_id and icon are always sent. A negative limit leaves out the limit
     * key, as in updateCategory.
     */
    public void addCategory(String name, int bookId, int parentId, String icon,
                            double limit, Callback callback2) {
        String url = baseUrl + "/book/category";
        JSONObject params = new JSONObject();

        try {
            params.put("token", getToken());
            params.put("name", name);
            params.put("book_id", bookId);
            params.put("parent_id", parentId);
            params.put("icon", icon);
            if (limit >= 0) {
                params.put("limit", limit);
            }
        } catch (Exception e) {
        }
        newApiClient().post(url, params, response -> {
            Category result = new Category(response);
            dispatchResponse(DefterApi.this, result, "addCategory");
            callback2.onResult(result);
        });
        trackApiCall("addCategory");
    }

    public void addProduct(int bookId, Product product,
                           Callback callback) {
        String url = baseUrl + "/inventory/product";
        JSONObject params = new JSONObject();

        try {
            // If product.toJson() throws, params stays the empty object created above and is
            // posted without book_id or token.
            params = product.toJson();
            params.put("book_id", bookId);
            params.put("token", getToken());
        } catch (Exception e) {
        }

        newApiClient().post(url, params, response -> {
            Product result = new Product(response);
            dispatchResponse(DefterApi.this, result, "addProduct");
            callback.onResult(result);
        });
        trackApiCall("addProduct");
    }

    /**
     * Copies fields from the invoice item into a new body. product_id is sent only when the item
     * has a product, and the remaining fields are sent as they are.
     */
    public void addInventoryTxn(int bookId, InvoiceItem invoiceItem,
                                Callback callback) {
        String url = baseUrl + "/inventory/txn";
        JSONObject params = new JSONObject();

        try {
            params.put("invoice_id", invoiceItem.invoiceId);
            if (invoiceItem.product != null) {
                params.put("product_id", invoiceItem.product.id);
            }
            params.put("type", invoiceItem.type);
            params.put("status", invoiceItem.status);
            params.put("amount", invoiceItem.amount);
            params.put("book_id", bookId);

            params.put("token", getToken());
        } catch (Exception e) {
        }
        newApiClient().post(url, params, response -> {
            InvoiceItem result = new InvoiceItem(response);
            dispatchResponse(DefterApi.this, result, "addInvTxn");
            callback.onResult(result);
        });
        trackApiCall("addInvTxn");
    }

    /**
     * Sends the book's name and description, plus an optional props object built from the extras.
     */
    public void addBook(String bookName, String bookDesc, List extras, Callback callback) {
        String url = baseUrl + "/book";
        JSONObject params = new JSONObject();

        try {
            params.put("token", getToken());
            params.put("name", bookName);
            params.put("description", bookDesc);
            // Each StringPair becomes one key of props. A repeated name keeps the last value,
            // because JSONObject.put replaces an existing key. An empty or null list sends no
            // props key at all.
            if (extras != null && extras.size() > 0) {
                JSONObject props = new JSONObject();
                // The raw list is cast element by element in the loop. An element that is not a
                // StringPair throws ClassCastException, which the catch swallows, so props is left
                // out while token, name and description have already been set.
                for (StringPair pair : (List<StringPair>) extras) {
                    props.put(pair.name, pair.value);
                }
                params.put("props", props);
            }
        } catch (Exception e) {
        }

        newApiClient().post(url, params, response -> {
            Workspace result = new Workspace(response);
            dispatchResponse(DefterApi.this, result, "addBook");
            callback.onResult(result);
        });
        trackApiCall("addBook");
    }

    /**
     * book_id and token are added to the object from contact.toJson(), which is the object posted.
     */
    public void addBookContact(int bookId, Contact2 contact, Callback callback) {
        String url = baseUrl + "/book/contact";
        JSONObject params = contact.toJson();

        try {
            params.put("book_id", bookId);
            params.put("token", getToken());
        } catch (Exception e) {
        }
        newApiClient().post(url, params, response -> {
            Contact2 result = new Contact2(response);
            dispatchResponse(DefterApi.this, result, "addBookContact");
            callback.onResult(result);
        });
        trackApiCall("addBookContact");
    }

    /**
     * bulk=1 is added to the serialised contact list, and the parsed reply is a ContactSync.
     */
    public void addBookContacts(int bookId, ContactSync contacts, Callback callback) {
        String url = baseUrl + "/book/contact";
        JSONObject params = null;
        if (contacts != null) {
            params = contacts.toJson();
        }

        try {
            params.put("book_id", bookId);
            params.put("bulk", "1");
            params.put("token", getToken());
        } catch (Exception e) {
        }
        newApiClient().post(url, params, response -> {
            ContactSync result = new ContactSync(response);
            dispatchResponse(DefterApi.this, result, "addBookContactList");
            callback.onResult(result);
        });
        trackApiCall("addBookContactList");
    }

    public void confirmPhoneNumber(String sms, String msisdn, JSONObject info,
                                   Callback callback) {
        // Codes of five characters or fewer are rejected locally. "12345" fails and "123456"
        // passes. The synthesized User with errorCode -4000 goes to the callback at once, with no
        // request, no error logging and no analytics event.
        if (AppUtils.isEmpty(sms) || sms.length() <= 5) {
            ApiResponse result = new User();
            result.errorCode = -4000;
            result.errorMessage = "code missing";
            callback.onResult(result);
            return;
        }
        String url = baseUrl + "/otp/check";
        JSONObject params = new JSONObject();

        // Without a session token, the caller's info object (or a new one) carries notoken=1,
        // msisdn and the code. With a token, only token and code are sent, and both msisdn and
        // info are ignored.
        if (AppUtils.isEmpty(getToken())) {
            params = info;
            if (params == null) {
                params = new JSONObject();
            }
            try {
                params.put("notoken", "1");
                params.put("msisdn", msisdn);
                params.put("code", sms);
            } catch (Exception e) {
            }
        } else {
            try {
                params.put("token", getToken());
                params.put("code", sms);
            } catch (Exception e) {
            }
        }
        newApiClient().post(url, params, response -> {
            User result = new User(response);
            reportError(result, "confirmPhoneNumber");

            callback.onResult(result);
        });
        trackApiCall("confirmPhoneNumber");
    }

    /**
     * Applies the same local length check as confirmPhoneNumber, with a different error message.
     * The body marks notoken=1 when no session token exists and sends the token otherwise, along
     * with the language code and msisdn.
     */
    public void sendOtp(String msisdn, Callback callback) {
        if (AppUtils.isEmpty(msisdn) || msisdn.length() <= 5) {
            ApiResponse result = new User();
            result.errorCode = -4000;
            result.errorMessage = "Phone number missing";
            callback.onResult(result);
            return;
        }
        String url = baseUrl + "/otp";
        JSONObject params = new JSONObject();

        try {
            if (AppUtils.isEmpty(getToken())) {
                params.put("notoken", "1");
            } else {
                params.put("token", getToken());
            }
            params.put("l", AppUtils.getLanguageCode());
            params.put("msisdn", msisdn);
        } catch (Exception e) {
        }
        newApiClient().post(url, params, response -> {
            User result = new User(response);
            dispatchResponse(DefterApi.this, result, "sendPhoneNumber");
            callback.onResult(result);
        });
        trackApiCall("sendPhoneNumber");
    }

    /**
     * The body carries only the session token.
     */
    public void requestPasswordReset(Callback callback) {

        String url = baseUrl + "/password/lost";
        JSONObject params = new JSONObject();

        try {
            params.put("token", getToken());
        } catch (Exception e) {
        }

        newApiClient().post(url, params, response -> {
            ApiResponse result = new ApiResponse(response);
            dispatchResponse(DefterApi.this, result, "requestPasswordSMSCode");
            callback.onResult(result);
        });
        trackApiCall("requestPasswordSMSCode");
    }

    /**
     * The feedback text and the token are put in separate try blocks, so a failure putting the
     * text still leaves the token in place.
     */
    public void sendFeedback(String feedback, Callback callback) {
        String url = baseUrl + "/feedback";
        JSONObject params = new JSONObject();

        try {
            params.put("fb", feedback);
        } catch (Exception e) {
        }

        try {
            params.put("token", getToken());
        } catch (Exception e) {
        }

        newApiClient().post(url, params, response -> {
            ApiResponse result = new ApiResponse(response);
            dispatchResponse(DefterApi.this, result, "sendFeedback");
            callback.onResult(result);
        });
        trackApiCall("sendFeedback");
    }

    /**
     * Asks the server to email the account's transactions. start_date and end_date are sent only
     * for non-null dates, and the locale always goes as lang.
     */
    public void sendTransactionReport(int accountId, String email,
                                      Date startDate, Date endDate, Callback callback) {
        String url = baseUrl + "/account/" + accountId + "/send-txn-list";
        JSONObject params = new JSONObject();

        try {
            params.put("token", getToken());
            params.put("email", email);
            if (startDate != null) {
                params.put("start_date", AppUtils.formatIsoDate(startDate));
            }
            if (endDate != null) {
                params.put("end_date", AppUtils.formatIsoDate(endDate));
            }
            params.put("lang", AppUtils.getCurrentLocale());
        } catch (Exception e) {
        }

        newApiClient().post(url, params, response -> {
            ApiResponse result = new ApiResponse(response);
            dispatchResponse(DefterApi.this, result, "sendReportToEmail");
            callback.onResult(result);
        });
        trackApiCall("sendReportToEmail");
    }

    /**
     * Unlike most writes here, this goes through the client's send method with false as the third
     * argument. The reply is parsed as User.
     */
    public void verifyPurchaseReceipt(String receipt, String signature, int bookId, Callback callback) {
        String url = baseUrl + "/subs/verify-android-receipt";
        JSONObject params = new JSONObject();

        try {
            params.put("book_id", bookId);
            params.put("receipt", receipt);
            params.put("signature", signature);
        } catch (Exception e) {
        }

        try {
            params.put("token", getToken());
        } catch (Exception e) {
        }

        newApiClient().send(url, params, false, response -> {
            User result = new User(response);
            dispatchResponse(DefterApi.this, result, "sendPurchase");
            callback.onResult(result);
        });
        trackApiCall("sendPurchase");
    }

    /**
     * A positive id marks one notification, for example /notification/5. Any other id posts to
     * /notification/ with all=1 to mark them all. The token is put first, so it is sent in both
     * cases.
     */
    public void markNotificationsRead(int id, Callback callback) {

        String url = baseUrl + "/notification/";
        JSONObject params = new JSONObject();
        try {
            params.put("token", getToken());
        } catch (Exception e) {
        }

        if (id > 0) {
            url += id;
        } else {
            try {
                params.put("all", 1);
            } catch (Exception e) {
            }
        }
        newApiClient().post(url, params, response -> {
            ApiResponse result = new ApiResponse(response);
            dispatchResponse(DefterApi.this, result, "setAsReadNotification");
            callback.onResult(result);
        });
        trackApiCall("setAsReadNotification");

    }

    public void shareAccount(int accountId, int shareType, String msisdn, Callback callback) {
        String url = baseUrl + "/share";
        JSONObject params = new JSONObject();

        try {
            params.put("token", getToken());
            params.put("account_id", accountId);
            params.put("share_type", shareType);
            // write is derived from shareType: 2 gives "1" and every other value gives "0".
            // share_type itself is also sent.
            params.put("write", shareType == 2 ? "1" : "0");
            params.put("msisdn", msisdn);
        } catch (Exception e) {
        }

        newApiClient().post(url, params, response -> {
            ApiResponse result = new ApiResponse(response);
            dispatchResponse(DefterApi.this, result, "shareAccount");
            callback.onResult(result);
        });
        trackApiCall("shareAccount");
    }

    /**
     * Starts from access.toJson() when access is given, otherwise an empty object, then adds
     * token, book_id and msisdn.
     */
    public void shareBook(int bookId, UserAccess access, String msisdn, Callback callback) {
        String url = baseUrl + "/book/share";
        JSONObject params = null;

        if (access != null) {
            params = access.toJson();
        } else {
            params = new JSONObject();
        }

        try {
            params.put("token", getToken());
            params.put("book_id", bookId);
            params.put("msisdn", msisdn);
        } catch (Exception e) {
        }
        newApiClient().post(url, params, response -> {
            ApiResponse result = new ApiResponse(response);
            dispatchResponse(DefterApi.this, result, "shareBook");
            callback.onResult(result);
        });
        trackApiCall("shareBook");
    }

    /**
     * isExclude is a boxed Boolean. A null value throws NullPointerException while being unboxed
     * inside the try, so only the token is posted.
     */
    public void excludeAccount(int id, Boolean isExclude, Callback callback) {
        String url = baseUrl + "/account/" + id;

        JSONObject params = new JSONObject();

        try {
            params.put("token", getToken());
            params.put("exclude_from_total", isExclude ? "1" : "0");
        } catch (Exception e) {
        }

        newApiClient().post(url, params, response -> {
            Account result = new Account(response);
            dispatchResponse(DefterApi.this, result, "updateAccount");
            callback.onResult(result);
        });
        trackApiCall("excludeAccount");
    }

    /**
     * The filter's JSON is used as the body base, and token, book_id, email and the language code
     * are added to it. A null filter starts from an empty object.
     */
    public void sendAccountListReport(String email, int targetBookId,
                                      TransactionFilter filter, Callback callback) {

        String url = baseUrl + "/book/send-account-list";
        JSONObject params = new JSONObject();
        if (filter != null) {
            params = filter.toJson();
        }
        try {
            params.put("token", getToken());
            params.put("book_id", targetBookId);
            params.put("email", email);
            params.put("lang", AppUtils.getLanguageCode());
        } catch (Exception e) {
        }

        newApiClient().post(url, params, response -> {
            ApiResponse result = new ApiResponse(response);
            dispatchResponse(DefterApi.this, result, "sendHistoryReport");
            callback.onResult(result);
        });
        trackApiCall("sendHistoryReport");
    }

    /**
     * Unlike sendAccountListReport, the book id goes in the path and not the body. Errors from
     * both methods are logged under the same name.
     */
    public void sendTransactionListReport(String email, int bookId,
                                          TransactionFilter filter, Callback callback) {
        String url = baseUrl + "/book/" + bookId + "/history/send-txn-list";
        JSONObject params = new JSONObject();
        if (filter != null) {
            params = filter.toJson();
        }
        try {
            params.put("token", getToken());
            params.put("email", email);
            params.put("lang", AppUtils.getLanguageCode());
        } catch (Exception e) {
        }

        newApiClient().post(url, params, response -> {
            ApiResponse result = new ApiResponse(response);
            dispatchResponse(DefterApi.this, result, "sendHistoryReport");
            callback.onResult(result);
        });
        trackApiCall("sendHistoryReport");
    }

    /**
     * Shared by the updateUser* helpers. The token is added straight into the caller's info
     * object, which is posted, so the caller sees the token key after the call.
     */
    public void updateUserInfo(JSONObject info, Callback callback) {
        String url = baseUrl + "/user";
        try {
            info.put("token", getToken());
        } catch (Exception e) {
        }

        newApiClient().post(url, info, response -> {
            User result = new User(response);
            dispatchResponse(DefterApi.this, result, "updateUserInfo");
            callback.onResult(result);
        });
        trackApiCall("updateUserInfo");
    }

    /**
     * Sends only name and surname through updateUserInfo, and the caller gets the parsed User.
     */
    public void updateUserName(String name, String surname, Callback callback) {
        JSONObject info = new JSONObject();
        try {
            info.put("name", name);
            info.put("surname", surname);
        } catch (Exception e) {
        }
        updateUserInfo(info, callback);
    }

    public void updateUserEmail(String email, Callback callback) {
        JSONObject info = new JSONObject();

        try {
            info.put("email", email);
        } catch (Exception e) {
        }

        updateUserInfo(info, callback);
    }

    public void updateTimezone(String timezone, Callback callback) {
        JSONObject info = new JSONObject();

        try {
            info.put("timezone", timezone);
        } catch (Exception e) {
        }

        updateUserInfo(info, callback);
    }

    /**
     * Sends the push token with os=android through updateUserInfo. A second analytics event named
     * updatePushToken is recorded alongside that method's own updateUserInfo event.
     */
    public void updatePushToken(String token, Callback callback) {
        JSONObject info = new JSONObject();

        try {
            info.put("notif_token", token);
            info.put("os", "android");
        } catch (Exception e) {
        }

        updateUserInfo(info, callback);
        trackApiCall("updatePushToken");
    }

    /**
     * oldpassword is sent only when non-empty, so an empty oldPass posts just the new password and
     * the token.
     */
    public void changePassword(String oldPass, String newPass, Callback callback) {
        String url = baseUrl + "/password/change";
        JSONObject params = new JSONObject();

        try {
            params.put("password", newPass);
            if (!AppUtils.isEmpty(oldPass)) {
                params.put("oldpassword", oldPass);
            }
        } catch (Exception e) {
        }

        try {
            params.put("token", getToken());
        } catch (Exception e) {
        }

        newApiClient().post(url, params, response -> {
            ApiResponse result = new ApiResponse(response);
            dispatchResponse(DefterApi.this, result, "changePassword");
            callback.onResult(result);
        });
        trackApiCall("changePassword");
    }

    /**
     * Sends the new password with the confirmation code as confirm_code, plus the session token.
     */
    public void resetPassword(String code, String newPass, Callback callback) {
        String url = baseUrl + "/password/reset";
        JSONObject params = new JSONObject();

        try {
            params.put("password", newPass);
            params.put("confirm_code", code);
        } catch (Exception e) {
        }

        try {
            params.put("token", getToken());
        } catch (Exception e) {
        }

        newApiClient().post(url, params, response -> {
            ApiResponse result = new ApiResponse(response);
            dispatchResponse(DefterApi.this, result, "resetPassword");
            callback.onResult(result);
        });
        trackApiCall("resetPassword");
    }

    /**
     * Posts to the same item endpoint as updateItem, setting item_date to the paid date and
     * deadline to an empty string. Errors are logged as "updateItem" but analytics records
     * "setaspaid".
     */
    public void setItemAsPaid(int itemId, Date paidDate, Callback callback) {
        String url = baseUrl + "/item/" + itemId;
        JSONObject params = new JSONObject();

        try {
            params.put("item_date", AppUtils.formatIsoDate(paidDate));
            params.put("deadline", "");
        } catch (Exception e) {
        }

        try {
            params.put("token", getToken());
        } catch (Exception e) {
        }

        newApiClient().post(url, params, response -> {
            Transaction2 result = new Transaction2(response);
            dispatchResponse(DefterApi.this, result, "updateItem");
            callback.onResult(result);
        });
        trackApiCall("setaspaid");
    }

    /**
     * Builds the same body as addBook, with props from the extras, but posts to the book's own
     * path.
     */
    public void updateBook(int bookId, String bookName, String bookDesc, List extras, Callback callback) {

        String url = baseUrl + "/book/" + bookId;
        JSONObject params = new JSONObject();

        try {
            params.put("token", getToken());
            params.put("name", bookName);
            params.put("description", bookDesc);
            if (extras != null && extras.size() > 0) {
                JSONObject props = new JSONObject();
                for (StringPair pair : (List<StringPair>) extras) {
                    props.put(pair.name, pair.value);
                }
                params.put("props", props);
            }
        } catch (Exception e) {
        }

        newApiClient().post(url, params, response -> {
            Workspace result = new Workspace(response);
            dispatchResponse(DefterApi.this, result, "updateBook");
            callback.onResult(result);
        });
        trackApiCall("updateBook");
    }

    /**
     * Wraps the unit in a props object under key "um" and delegates to updateBookProps. Two
     * analytics events are recorded: updateBookProps and updateBookUnit.
     */
    public void updateBookUnit(int id, int unit, Callback callback) {
        JSONObject props = new JSONObject();

        try {
            props.put("um", unit);
        } catch (Exception e) {
        }

        updateBookProps(id, props, callback);
        trackApiCall("updateBookUnit");
    }

    /**
     * The caller's props are nested under a "props" key next to the token rather than merged into
     * the body.
     */
    public void updateBookProps(int bookId, JSONObject props, Callback callback) {
        String url = baseUrl + "/book/" + bookId + "/prop";
        JSONObject params = new JSONObject();

        try {
            params.put("props", props);
            params.put("token", getToken());
        } catch (Exception e) {
        }
        newApiClient().post(url, params, response -> {
            ApiResponse result = new ApiResponse(response);
            dispatchResponse(DefterApi.this, result, "updateBookProps");
            callback.onResult(result);
        });
        trackApiCall("updateBookProps");
    }

    /**
     * Always sends all four fields, so each call overwrites name, description, unit and type
     * together.
     */
    public void updateAccount(int id, String accountName, String accountDesc,
                              int accountCurrency, int accountType, Callback callback) {
        String url = baseUrl + "/account/" + id;
        JSONObject params = new JSONObject();

        try {
            params.put("token", getToken());
            params.put("name", accountName);
            params.put("description", accountDesc);
            params.put("unit_id", accountCurrency);
            params.put("type_id", accountType);
        } catch (Exception e) {
        }

        newApiClient().post(url, params, response -> {
            Account result = new Account(response);
            dispatchResponse(DefterApi.this, result, "updateAccount");
            callback.onResult(result);
        });
        trackApiCall("updateAccount");
    }

    /**
     * Posts contact.toJson() plus the token to the same path addBookContact uses. Here no book_id
     * is added.
     */
    public void updateBookContact(Contact2 contact, Callback callback) {
        String url = baseUrl + "/book/contact";
        JSONObject params = contact.toJson();

        try {
            params.put("token", getToken());
        } catch (Exception e) {
        }
        newApiClient().post(url, params, response -> {
            Contact2 result = new Contact2(response);
            dispatchResponse(DefterApi.this, result, "updateBookContact");
            callback.onResult(result);
        });
        trackApiCall("updateBookContact");
    }

    public void archiveAccount(int accountId, boolean newState, Callback callback) {
        // The state selects the path suffix: true posts to /account/<id>/hide and false to
        // /account/<id>/show. The body holds only the token.
        String url = baseUrl + "/account/" + accountId + "/" + (newState ? "hide" : "show");
        JSONObject params = new JSONObject();

        try {
            params.put("token", getToken());
        } catch (Exception e) {
        }

        newApiClient().post(url, params, response -> {
            ApiResponse result = new ApiResponse(response);
            dispatchResponse(DefterApi.this, result, "archiveAccount");
            callback.onResult(result);
        });
        trackApiCall("archiveAccount");
    }

    public void reverseAccount(int accountId, boolean newState, Callback callback) {
        // true posts to /account/<id>/reverse and false to /account/<id>/unreverse.
        String url = baseUrl + "/account/" + accountId + "/" + (newState ? "reverse" : "unreverse");
        JSONObject params = new JSONObject();

        try {
            params.put("token", getToken());
        } catch (Exception e) {
        }
        newApiClient().post(url, params, response -> {
            ApiResponse result = new ApiResponse(response);
            dispatchResponse(DefterApi.this, result, "reverseAccount");
            callback.onResult(result);
        });
        trackApiCall("reverseAccount");
    }

    /**
     * The key is part of the path. The body carries the value and hidden as "1" or "0". Like
     * verifyPurchaseReceipt, this uses the client's send with false as its third argument.
     */
    public void setUserProperty(String key, String value, boolean hide, Callback callback) {
        String url = baseUrl + "/user/prop/" + key;
        JSONObject params = new JSONObject();

        try {
            params.put("token", getToken());
            params.put("property_value", value);
            params.put("hidden", hide ? "1" : "0");
        } catch (Exception e) {
        }

        newApiClient().send(url, params, false, response -> {
            ApiResponse result = new ApiResponse(response);
            dispatchResponse(DefterApi.this, result, "setUserProperty");
            callback.onResult(result);
        });
        trackApiCall("setUserProperty");
    }

    public void hideCategory(int catId, boolean newState, Callback callback) {
        // true posts to /cat/<id>/hide and false to /cat/<id>/unhide. The reply is parsed as
        // Category.
        String url = baseUrl + "/cat/" + catId + "/" + (newState ? "hide" : "unhide");
        JSONObject params = new JSONObject();

        try {
            params.put("token", getToken());
        } catch (Exception e) {
        }

        newApiClient().post(url, params, response -> {
            Category result = new Category(response);
            dispatchResponse(DefterApi.this, result, "deleteCategory");
            callback.onResult(result);
        });
        trackApiCall("hideCategory");
    }

    /**
     * Without a msisdn the DELETE names only the account. When msisdn is given it is URL-encoded
     * first, and an encoding failure leaves &msisdn= with no value.
     */
    public void unshareAccount(int id, String msisdn, Callback callback) {
        String url = baseUrl + "/share?token=" + getToken() + "&account_id=" + id;
        if (!AppUtils.isEmpty(msisdn)) {
            String encodedStr = "";
            try {
                encodedStr = URLEncoder.encode(msisdn, "UTF-8");
            } catch (Exception ex) {
            }

            url += "&msisdn=" + encodedStr;
        }
        newApiClient().delete(url, response -> {
            ApiResponse result = new ApiResponse(response);
            dispatchResponse(DefterApi.this, result, "unshareAccount");
            callback.onResult(result);
        });
        trackApiCall("unshareAccount");
    }

    /**
     * Same rules as unshareAccount, keyed by book_id instead of account_id.
     */
    public void unshareBook(int id, String msisdn, Callback callback) {
        String url = baseUrl + "/book/share?book_id=" + id + "&token=" + getToken();
        if (!AppUtils.isEmpty(msisdn)) {
            String encodedStr = "";
            try {
                encodedStr = URLEncoder.encode(msisdn, "UTF-8");
            } catch (Exception ex) {
            }

            url += "&msisdn=" + encodedStr;
        }
        newApiClient().delete(url, response -> {
            ApiResponse result = new ApiResponse(response);
            dispatchResponse(DefterApi.this, result, "unshareBook");
            callback.onResult(result);
        });
        trackApiCall("unshareBook");
    }

    /**
     * The deleted flag is passed as isDestroy. deleteAccount(4, true) issues DELETE
     * /account/4/?destroy=1&token=..., and false gives /account/4/?token=....
     */
    public void deleteAccount(int id, boolean deleted, Callback callback) {
        deleteOrUndeleteAccount(id, 0, false, deleted, callback);
    }

    /**
     * Restores the account into the given book. undeleteAccount(4, 9) issues DELETE
     * /account/4/?undelete=1&book_id=9&token=....
     */
    public void undeleteAccount(int accountId, int to_bookId, Callback callback) {
        deleteOrUndeleteAccount(accountId, to_bookId, true, false, callback);
    }

    public void deleteSavedItem(int id, Callback callback) {
        String url = baseUrl + "/inventory/txn?id=" + id + "&token=" + getToken();

        newApiClient().delete(url, response -> {
            InvoiceItem result = new InvoiceItem(response);
            dispatchResponse(DefterApi.this, result, "deleteInvTxn");
            callback.onResult(result);
        });
        trackApiCall("deleteInvTxn");
    }

    public void deleteBookContact(int contactId, Callback callback) {
        String url = baseUrl + "/book/contact?id=" + contactId + "&token=" + getToken();

        newApiClient().delete(url, response -> {
            Contact2 result = new Contact2(response);
            dispatchResponse(DefterApi.this, result, "deleteBookContact");
            callback.onResult(result);
        });
        trackApiCall("deleteBookContact");
    }

    public void deleteItem(int itemId, boolean deleteTarget, Callback callback) {

        // delete_target=1 is appended only when deleteTarget is set. The empty-string
        // concatenation adds nothing.
        String url = baseUrl + "/item/" + itemId + "/?token=" + getToken() + "" + (deleteTarget ? "&delete_target=1" : "");

        newApiClient().delete(url, response -> {
            Transaction2 result = new Transaction2(response);
            dispatchResponse(DefterApi.this, result, "deleteItem");
            callback.onResult(result);
        });
        trackApiCall("deleteItem");
    }

    public void deleteNote(int noteId, boolean undelete, Callback callback) {
        // Restoring also uses the DELETE method, marked by undelete=1.
        String url = baseUrl + "/notes?id=" + noteId + (undelete ? "&undelete=1" : "") + "&token=" + getToken();

        newApiClient().delete(url, response -> {
            Transaction result = new Transaction(response);
            dispatchResponse(DefterApi.this, result, "deleteNote");
            callback.onResult(result);
        });
        trackApiCall("deleteNote");
    }

    public void deleteNotification(int id, Callback callback) {
        // The single id is sent as id_list.
        String url = baseUrl + "/notification?id_list=" + id + "&token=" + getToken();

        newApiClient().delete(url, response -> {
            ApiResponse result = new ApiResponse(response);
            dispatchResponse(DefterApi.this, result, "setAsReadNotification");
            callback.onResult(result);
        });
        trackApiCall("deleteNotification");
    }

    public void deleteContactNote(int noteId, Callback callback) {
        String url = baseUrl + "/note?id=" + noteId + "&token=" + getToken();

        newApiClient().delete(url, response -> {
            ApiResponse result = new ApiResponse(response);
            dispatchResponse(DefterApi.this, result, "deleteContactNote");
            callback.onResult(result);
        });
        trackApiCall("deleteContactNote");
    }

    public void deleteCategory(int catId, Callback callback2) {
        String url = baseUrl + "/book/category?cat_id=" + catId + "&token=" + getToken();

        newApiClient().delete(url, response -> {
            Category result = new Category(response);
            dispatchResponse(DefterApi.this, result, "deleteCategory");
            callback2.onResult(result);
        });
        trackApiCall("deleteCategory");
    }

    public void deleteContactLink(int contactId, int accountId, Callback callback) {
        // Both ids travel in the query, mirroring the body of addContactLink.
        String url = baseUrl + "/book/contact/link?contact_id=" + contactId + "&account_id=" + accountId + "&token=" + getToken();

        newApiClient().delete(url, response -> {
            ApiResponse result = new ApiResponse(response);
            dispatchResponse(DefterApi.this, result, "deleteContactLink");
            callback.onResult(result);
        });
        trackApiCall("deleteContactLink");
    }

    /**
     * The try catches only exceptions thrown while the request is issued. trackApiCall still runs
     * afterwards.
     */
    public void deleteItemFile(Integer fileId, Integer itemId, Callback callback) {
        String url = baseUrl + "/txn/" + itemId + "/file/" + fileId + "?token=" + getToken();
        try {
            newApiClient().delete(url, response -> {
                ApiResponse result = new ApiResponse(response);
                dispatchResponse(DefterApi.this, result, "deleteItemFile");
                callback.onResult(result);
            });
        } catch (Exception ex) {
        }
        trackApiCall("deleteItemFile");
    }

    private void deleteOrUndeleteAccount(int accountId, int targetBook, boolean isUndelete,
                                         boolean isDestroy, Callback callback) {
        // isUndelete takes precedence. When it is set, isDestroy is ignored and the target book id
        // is sent. Only when it is false does isDestroy add destroy=1.
        String url = baseUrl + "/account/" + accountId + "/?" + (isUndelete ? "undelete=1&book_id=" + targetBook + "&" : (isDestroy ? "destroy=1&" : "")) + "token=" + getToken();

        newApiClient().delete(url, response -> {
            Account result = new Account(response);
            dispatchResponse(DefterApi.this, result, "deleteAccount");
            callback.onResult(result);
        });
        // Analytics separates restores from deletions, while errors from both are logged as
        // "deleteAccount".
        trackApiCall(isUndelete ? "undeleteAccount" : "deleteAccount");
    }

    /**
     * Shorthand for a call with no offline marker. Only getUser and getBookDetails call trackCall
     * directly with their flag.
     */
    private void trackApiCall(String apiName) {

        trackCall(apiName, false);
    }

    /**
     * Logs one "API Call" event whose action is the given name. The offline key is present only
     * when the flag is true and is never set to "false".
     */
    private void trackCall(String apiName, boolean offline) {

        Analytics.logEventInternal("API Call", new HashMap() {{
            put("action", apiName);
            if (offline) {
                put("offline", "true");
            }
        }});
    }

    /**
     * An error is logged only for a non-null response that did not succeed. The code is
     * sent as text, for example -4000 becomes "-4000".
     */
    private void reportError(ApiResponse resp, String apiName) {

        // A null resp or a successful one logs nothing. errorMessage is put as it is, so a null
        // message becomes a null map value.
        if (resp != null && !resp.isSuccess()) {
            Analytics.logEventInternal("API Call: Error", new HashMap() {{
                put("type", apiName);
                put("code", "" + resp.errorCode);
                put("message", resp.errorMessage);
            }});
        }
    }

}
