/*
 * Parses a workspace reply and derives its account grouping and per-currency totals. The JSON
 * constructor branches on "type". A summary reply builds sections from pre-summarised balances and
 * merges them. A search reply keeps only the accounts. Any other type reads identity, props,
 * subscriptions, sharing, monthly data and counters, then sorts the accounts, regroups them into
 * sections and computes totals. The sort order and the hidden-values flag live in app preferences
 * keyed by the workspace id. Balances are converted into the workspace currency, which falls back
 * to the session user's base unit when unset.
 */
package app.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.res.Strings;
import app.ui.views.Permissions;
import app.util.AppSession;
import app.util.AppUtils;
import app.util.TransactionFilter.Sort;
import app.util.TransactionFilter.SortKey;
import app.util.TransactionFilter.SortOrder;

public class Workspace extends ApiResponse {

    /**
     * Container account whose items hold the monthly transactions. It stays null when the reply
     * has no "monthly" object.
     */
    public Account monthly;
    private AccountType accountType; // personal, small, medium
    public boolean active;
    public List<Account> accounts; // all accounts
    public UserAccess share;
    public List sharedTo; // (shared_to)
    public BudgetReport categoryReport;
    public CurrencyInfo currency;
    public PlanSize planSize;
    public List<Section> sections; // accounts grouped by type

    /**
     * Holds Subscription objects parsed from "subs"; findSubscription reads its first element.
     */
    public List subscriptions;
    public List<BalanceSummary> unpaidAccounts; // balance summaries per unit
    public String description;
    public Date creationDate;
    public String name;
    public String timeZone;

    public int displayMode; // compact (2), normal (1)
    public int id;
    public int startDay; // month start day
    public int userId;

    /**
     * Read from the "note" object, not from the top level, and -1 when absent.
     */
    public int order;
    public int inMonthCount;
    public int dueCount;
    public int notificationUnreadCount;
    public int subsType;
    public int todoCount;
    public int todoDeferredCount;

    public boolean budgetExceeded;
    /**
     * Sum of unpaidAccounts converted into getCurrency() by computeTotals.
     */
    public double balance;
    public boolean homeBudget;

    public Summary monthlySummary;

    /**
     * Sets the same defaults as the JSON constructor, except that accounts is left null.
     */
    public Workspace() {
        active = false;
        accountType = AccountType.Undefined;
        share = new UserAccess();
        categoryReport = null;
        currency = null;
        planSize = PlanSize.Medium;
        sections = null;
        subscriptions = new ArrayList<>();

        unpaidAccounts = null;

        displayMode = 1;
        id = -1;
        startDay = 1;
        userId = -1;
        order = -1;

        inMonthCount = -1;
        dueCount = -1;
        notificationUnreadCount = -1;
        subsType = 0;
        todoCount = -1;
        todoDeferredCount = -1;

        budgetExceeded = false;
        balance = 0.0;
        sharedTo = null;
        homeBudget = false;

        monthly = null;
        monthlySummary = null;
    }

    /**
     * super(obj) runs first, so the defaults below are set after meta parsing. After this
     * constructor, accounts is always non-null.
     */
    public Workspace(JSONObject obj) {
        super(obj);
        active = false;
        accountType = AccountType.Undefined;
        share = new UserAccess();
        categoryReport = null;
        currency = null;
        planSize = PlanSize.Medium;
        sections = null;
        subscriptions = new ArrayList<>();

        unpaidAccounts = null;

        displayMode = 1;
        id = -1;
        startDay = 1;
        userId = -1;
        order = -1;

        inMonthCount = -1;
        dueCount = -1;
        notificationUnreadCount = -1;
        subsType = 0;
        todoCount = -1;
        todoDeferredCount = -1;

        budgetExceeded = false;
        balance = 0.0;
        sharedTo = null;
        homeBudget = false;

        monthly = null;
        monthlySummary = null;

        accounts = new ArrayList<>();
        // Accounts are parsed before the switch, so every branch, search included, keeps them.
        List jaccounts = getList(obj, "account");
        for (int i = 0; i < jaccounts.size(); i++) {
            Account m = new Account((JSONObject) jaccounts.get(i));
            accounts.add(m);
        }
        // Prefixing "" turns a null type into "null", so a missing type falls to the default
        // branch instead of throwing in the switch.
        String type = "" + getString("type", obj);
        switch (type) {
            case "summary":
                try {
                    // Summary replies carry the currency at the top-level "unit". If it is
                    // missing, currency stays null and getCurrency falls back to the session user.
                    currency = new CurrencyInfo(obj.getJSONObject("unit"));
                } catch (Exception ignore) {
                }
                // Sections parsed from JSON bring balance summaries but no account items.
                // computeSummaryTotals then merges those summaries.
                List sections = getList(obj, "summary");
                this.sections = new ArrayList<Section>();
                for (int i = 0; i < sections.size(); i++) {
                    Section sc = new Section((JSONObject) sections.get(i));
                    this.sections.add(sc);
                }
                computeSummaryTotals();
                break;
            case "search":
                break;
            default:
                id = getInt("id", obj);
                userId = getInt("user_id", obj);
                name = getString("name", obj);
                description = getString("description", obj);
                creationDate = getDate("creation_date", obj);
                budgetExceeded = getBoolean("budget_exceeded", obj);
                // Any failure inside props, such as a missing unit, skips every later props read,
                // and those fields keep their defaults.
                try {
                    JSONObject props = obj.getJSONObject("props");
                    displayMode = normalizeMode(getInt("um", props)); // normal, compact
                    // When the next lines run, parseSize overwrites the planSize that
                    // setAccountType derives here. The "size" value therefore decides the plan,
                    // and an unknown value gives Medium.
                    setAccountType(parseType(getString("ut", props)));
                    startDay = getInt("sd", props);
                    timeZone = getString("tz", props);
                    planSize = parseSize(getString("size", props));
                    currency = new CurrencyInfo(props.getJSONObject("unit"));
                    // A missing "bm" reads as null, which is not "-1", so a Home plan without bm
                    // counts as a home budget.
                    homeBudget = planSize == PlanSize.Home && !"-1".equals(getString("bm", props));
                } catch (Exception ignore) {
                }
                setSubsType(getInt("subs_type", obj));
                try {
                    JSONArray subs = obj.getJSONArray("subs");
                    for (int i = 0; i < subs.length(); i++) {
                        subscriptions.add(new Subscription((JSONObject) subs.get(i)));
                    }
                } catch (Exception ignore) {
                }
                try {
                    // Order matters here. If share_info is present, share is replaced entirely
                    // below, after this owner was attached to the default object.
                    JSONObject owner = obj.getJSONObject("owner");
                    if (owner != null) {
                        share.sharedBy = new SharedContact(owner, false);
                    }
                } catch (Exception ignore) {
                }
                try {
                    JSONObject shareInfo = obj.getJSONObject("share_info");
                    share = new UserAccess(shareInfo);
                } catch (Exception ignore) {
                }
                try {
                    JSONArray shareTo = obj.getJSONArray("shared_to");
                    if (shareTo != null) {
                        // sharedTo stays null when the array is absent. A non-object element ends
                        // the loop, and the contacts added before it are kept.
                        sharedTo = new ArrayList<>();
                        for (int i = 0; i < shareTo.length(); i++) {
                            SharedContact sp = new SharedContact((JSONObject) shareTo.get(i), false);
                            sharedTo.add(sp);
                        }
                    }
                } catch (Exception ignore) {
                }
                try {
                    JSONObject monthly = obj.getJSONObject("monthly_summary");
                    if (monthly != null) {
                        monthlySummary = new Summary(monthly);
                    }
                } catch (Exception e) {
                }

                try {
                    JSONObject mts = obj.getJSONObject("monthly");
                    this.monthly = new Account();
                    this.monthly.items = new ArrayList<>();
                    try {
                        JSONArray mArr = mts.getJSONArray("item");
                        for (int i = 0; i < mArr.length(); i++) {
                            Transaction2 t = new Transaction2((JSONObject) mArr.get(i));
                            monthly.items.add(t);
                        }
                    } catch (Exception ignore) {
                    }
                    // A missing cat_report leaves categoryReport null, but the monthly container
                    // and its parsed items are kept.
                    JSONObject cr = mts.getJSONObject("cat_report");
                    categoryReport = new BudgetReport(cr);
                } catch (Exception ignore) {
                }
                // Sorts the accounts and rebuilds the sections. This must come before
                // computeAccountTotals, which reads section items and summaries.
                sortByUserPreference();
                computeAccountTotals();
                notificationUnreadCount = getInt("notification_unread_count", obj);
                try {
                    JSONObject upcoming = obj.getJSONObject("upcoming");
                    inMonthCount = getInt("inmonth_count", upcoming);
                    dueCount = getInt("due_count", upcoming);
                } catch (Exception ignore) {
                }
                try {
                    // The to-do counts and the order come from the "note" object. If that object
                    // is missing, all three stay -1.
                    JSONObject upcoming = obj.getJSONObject("note");
                    todoCount = getInt("todo", upcoming);
                    todoDeferredCount = getInt("todo_deferred", upcoming);
                    order = getInt("order", upcoming);
                } catch (Exception ignore) {
                }
        }
    }

    public enum AccountType {
        Undefined, Personal, Small, Medium
    }

    public enum PlanSize {
        Home, Medium, Mega, MegaPlus
    }

    // A group of accounts of one type with its per-unit balances and total.
    public class Section extends ApiResponse {
        public int typeId = -1;
        public List<Account> items = null;
        public List<BalanceSummary> summaries = null;
        public double total = 0.0;

        public Section() {
        }

        /**
         * Sets typeId and summaries only. items stays null, so the summary branch's sections have
         * no accounts.
         */
        public Section(JSONObject obj) {
            if (obj != null) {
                try {
                    typeId = getInt("type_id", obj);
                    summaries = new ArrayList<>();
                    List list = getList(obj, "summary");
                    for (int i = 0; i < list.size(); i++) {
                        summaries.add(new BalanceSummary((JSONObject) list.get(i)));
                    }
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Sorts the given list in place and returns that same list. A null or empty list, a null sort,
     * or a none sort is returned untouched.
     */
    public static List sortAccounts(List list, Sort sort) {
        if (AppUtils.sizeOf(list) != 0 && sort != null && !sort.isNone()) {
            Collections.sort(list, Account.comparatorFor(sort));
        }
        return list;
    }

    /**
     * Null becomes "null" and, like any unknown value, maps to Medium.
     */
    public static PlanSize parseSize(String size) {
        size = "" + size;
        switch (size) {
            case "home":
                return PlanSize.Home;
            case "megap":
                return PlanSize.MegaPlus;
            case "mega":
                return PlanSize.Mega;
            default:
                return PlanSize.Medium;
        }
    }

    /**
     * Keeps only 1 and 2. For example, a missing um (-1) or a 3 becomes 0, which isCompact treats
     * as not compact.
     */
    public static int normalizeMode(int m) {
        return m == 1 || m == 2 ? m : 0;
    }

    /**
     * Null becomes "null" and, like any unknown value, gives Undefined. getAccountTypeName is the
     * reverse mapping.
     */
    public static AccountType parseType(String accountType) {
        // personal,small,medium
        accountType = "" + accountType;
        switch (accountType) {
            case "personal":
                return AccountType.Personal;
            case "small":
                return AccountType.Small;
            case "medium":
                return AccountType.Medium;
            default:
                return AccountType.Undefined;
        }
    }

    /**
     * Converts each summary into the unit passed in. Summaries without a currency unit or balance
     * are skipped. A unit with the same symbolGlobal uses rate 1, and any other unit uses its own
     * rate, with a zero rate skipped. Example: the target is EUR and a USD summary has total 100
     * and rate 0.9, so 90 is added.
     */
    public static Totals sumBalance(CurrencyInfo unit, List accounts) {
        Totals totals = new Totals();
        if (accounts != null && accounts.size() != 0 && unit != null) {
            for (BalanceSummary s : (List<BalanceSummary>) accounts) {
                if (s.unit != null && s.unit.isCurrency && s.balance != null) {
                    double rate = s.unit.rate;
                    if (s.unit.symbolGlobal.equals(unit.symbolGlobal)) {
                        rate = 1.0;
                    }
                    if (rate > 0.0) {
                        totals.total += s.balance.total * rate;
                        totals.positive += s.balance.positive * rate;
                        totals.negative += s.balance.negative * rate;
                    }
                }
            }
        }
        return totals;
    }

    /**
     * The section gets non-null items and summaries lists, so groupAccounts can add accounts and
     * computeAccountTotals can add summaries.
     */
    private void addSection(int typeId) {
        Section sty = new Section();
        sty.typeId = typeId;
        sty.items = new ArrayList<>();
        sty.summaries = new ArrayList<>();
        sections.add(sty);
    }

    /**
     * Adds every counted account into its section's per-unit summaries, and into the
     * workspace-wide unpaidAccounts. Type 6 and accounts marked excludeFromTotal are left out.
     * unpaidAccounts is rebuilt here, but section summaries are only appended to, so they rely on
     * groupAccounts having just created them.
     */
    private void computeAccountTotals() {
        if (this.sections != null) {
            for (Section s : (List<Section>) this.sections) {
                if (s.items != null && s.typeId != 6) {
                    for (Account a : (List<Account>) s.items) {
                        if (!a.excludeFromTotal) {
                            BalanceSummary.addAccountTotal(a, s.summaries);
                        }
                    }
                }
            }
        }
        unpaidAccounts = new ArrayList<>();
        if (this.accounts != null) {
            for (Account a : (List<Account>) this.accounts) {
                if (!a.excludeFromTotal && a.typeId != 6) {
                    BalanceSummary.addAccountTotal(a, unpaidAccounts);
                }
            }
        }
        computeTotals();
    }

    /**
     * Expects sections to be non-null, as both constructor branches ensure before calling. Each
     * section total and the workspace balance come from sumBalance in getCurrency().
     */
    private void computeTotals() {
        for (Section s : (List<Section>) this.sections) {
            Totals result = sumBalance(getCurrency(), s.summaries);
            s.total = result.total;
        }
        Totals result = sumBalance(getCurrency(), unpaidAccounts);
        balance = result.total;
    }

    /**
     * Returns a placeholder Account whose name is a hint, shown in an empty section. It does so
     * only for types 1, 4 and 5, under their account-count limits, and when the hint is not
     * dismissed. Example: type 4 with 2 accounts in the workspace and no dismissal gives the type
     * 4 hint. A non-zero count in the section gives null at once.
     */
    public Account buildWarning(int typeId, int countInCategory) {
        if (countInCategory != 0) {
            return null;
        }
        Account m = new Account();
        m.typeId = typeId;
        m.unit = getCurrency();
        switch (typeId) {
            case 1:
                if (AppUtils.sizeOf(accounts) <= 10) {
                    if (!Permissions.isHintDismissed(id, typeId)) {
                        if (this.planSize == PlanSize.Home) {
                            m.name = AppUtils.getString(Strings.emptyAccountsHomeHint);
                        } else {
                            m.name = AppUtils.getString(Strings.emptyAccountsHint);
                        }
                        return m;
                    }
                }
                break;
            case 4:
                if (AppUtils.sizeOf(accounts) <= 3 && !Permissions.isHintDismissed(id, typeId)) {
                    m.name = AppUtils.getString(Strings.emptyType4Hint);
                    return m;
                }
                break;
            case 5:
                // Either at most 3 accounts on a Home plan, or any number of accounts when
                // isHomeSize is true (Mega or MegaPlus).
                if ((AppUtils.sizeOf(accounts) <= 3 && planSize == PlanSize.Home) || isHomeSize()) {
                    if (!Permissions.isHintDismissed(id, typeId)) {
                        m.name = AppUtils.getString(Strings.emptyType5Hint);
                        return m;
                    }
                }
                break;
            default:
                return null;
        }
        return null;
    }

    /**
     * Rebuilds sections from scratch, one per code in Account.TYPE_CODES, and then places each
     * account. Accounts shared by someone else go to section -98, whatever their type.
     */
    public void groupAccounts() {
        this.sections = new ArrayList<Section>();
        for (int typeId : Account.TYPE_CODES) {
            addSection(typeId);
        }
        if (accounts != null) {
            for (int i = 0; i < accounts.size(); i++) {
                Account account = (Account) accounts.get(i);
                Section st = this.findSection(account.typeId);
                if (account.sharedBy != null) {
                    st = findSection(-98);
                }
                // findSection never returns null; a type with no section gets a detached section
                // without items, and such accounts go to section -1.
                if (st.items == null) {
                    st = this.findSection(-1);
                }
                if (st != null) {
                    st.items.add(account);
                }
            }
            // The shared section is re-sorted by type, so it does not follow the user's chosen
            // order.
            if (AppUtils.sizeOf(findSection(-98).items) > 0) {
                Collections.sort(findSection(-98).items, Account.BY_TYPE_COMPARATOR);
            }
        }
    }

    /**
     * Only the presence of the preference matters; its stored value is not read.
     */
    public boolean isAccountValuesHidden() {
        return AppUtils.getPrefString("hide_account_values_" + this.id) != null;
    }

    /**
     * True for Mega and MegaPlus only, not for Home.
     */
    public boolean isHomeSize() {
        switch (planSize) {
            case Mega:
            case MegaPlus:
                return true;
            default:
                return false;
        }
    }

    /**
     * Only mode 2 is compact. Both 1 and the 0 produced by normalizeMode are not compact.
     */
    public boolean isCompact() {
        return this.displayMode == 2;
    }

    /**
     * Rebuilds unpaidAccounts by merging the summaries of every section except type 6. It passes
     * this.currency directly, not the getCurrency() fallback. It requires each counted section to
     * have non-null summaries.
     */
    public void computeSummaryTotals() {
        unpaidAccounts = new ArrayList<>();
        if (this.sections != null) {
            for (Section sc : (List<Section>) this.sections) {
                if (sc.typeId != 6) {
                    for (BalanceSummary s : (List<BalanceSummary>) sc.summaries) {
                        BalanceSummary.mergeBalance(s, unpaidAccounts, this.currency);
                    }
                }
            }
        }
        computeTotals();
    }

    /**
     * Hiding stores "1"; showing stores null instead of a value.
     */
    public void setAccountValuesHidden(boolean hidden) {
        AppUtils.putPref("hide_account_values_" + this.id, hidden ? "1" : null);
    }

    public void setPlanSize(PlanSize planSize) {
        this.planSize = planSize;
    }

    /**
     * Written under the same per-workspace key that loadSorting reads.
     */
    public void saveSorting(Sort sort) {
        AppUtils.putPref("account_sorting_" + id, sort.toCode());
    }

    /**
     * Keeps -2, 1 to 6, 101 and 102. Anything else becomes 0. For example, a missing subs_type
     * (-1) or a 7 becomes 0.
     */
    public void setSubsType(int subsType) {
        switch (subsType) {
            case -2:
                this.subsType = -2;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 101:
            case 102:
                this.subsType = subsType;
                break;
            default:
                this.subsType = 0;
                break;
        }
    }

    /**
     * A Mega or MegaPlus plan is left as it is. Otherwise Personal sets Home, and any other type
     * sets Medium.
     */
    public void setAccountType(AccountType type) {
        accountType = type;
        if (isHomeSize()) {
            return;
        }
        switch (accountType) {
            case Personal:
                this.planSize = PlanSize.Home;
                break;
            default:
                this.planSize = PlanSize.Medium;
                break;
        }
    }

    public void sortByUserPreference() {
        applySorting(this.loadSorting());
    }

    /**
     * A null sort means alphabetic ascending. groupAccounts then creates new sections with empty
     * summaries and total 0.0, and this method does not recompute them.
     */
    public void applySorting(Sort sort) {
        if (sort == null) {
            sort = new Sort();
            sort.key = SortKey.Alphabetic;
            sort.order = SortOrder.Ascending;
        }
        accounts = sortAccounts(accounts, sort);
        groupAccounts();
    }

    /**
     * Hints are skipped for a workspace 15 or more days old that has accounts. Otherwise each
     * section the user may access gets a hint when buildWarning returns one. Example: created 3
     * days ago with 5 accounts, so hints are still considered.
     */
    public void addWarnings() {
        if (AppUtils.daysSince(creationDate) >= 15 && AppUtils.sizeOf(accounts) > 0) {
            return;
        }
        for (Section s : (List<Section>) sections) {
            if (!this.share.canAccessAccountType(s.typeId)) {
                continue;
            }
            Account m = buildWarning(s.typeId, AppUtils.sizeOf(s.items));
            if (m != null) {
                s.items.add(m);
            }
        }
    }

    /**
     * Returns the first section with a matching typeId. If none matches, a new Section is returned
     * that is not added to sections, with typeId -1 and null items.
     */
    public Section findSection(int typeId) {
        if (this.sections != null) {
            for (Section st : (List<Section>) this.sections) {
                if (st.typeId == typeId) {
                    return st;
                }
            }
        }
        return new Section(); // dummy
    }

    /**
     * Prefers the workspace's first subscription, then the user's latest, and null when neither
     * exists.
     */
    public Subscription findSubscription(User user) {
        Subscription s = (Subscription) AppUtils.getItemAt(subscriptions, 0);
        if (s != null) {
            return s;
        }
        if (user != null) {
            return user.getLatestSubscription();
        }
        return null;
    }

    /**
     * The codes -2, 101 and 102 are returned as they are. Otherwise the workspace owner's own
     * subscriptionState is used, and any other user gets 0.
     */
    public int resolveSubsType(User u) {
        switch (this.subsType) {
            case -2:
            case 101:
            case 102:
                return this.subsType;
            default:
                if (u != null && u.userId == userId) {
                    return u.subscriptionState;
                }
                return 0;
        }
    }

    /**
     * The workspace currency wins. If it is null, the session user's base unit is used, and null
     * is returned when no user is signed in.
     */
    public CurrencyInfo getCurrency() {
        if (this.currency != null) {
            return currency;
        }
        if (AppSession.getInstance().getUser() != null) {
            return AppSession.getInstance().getUser().baseUnit;
        }
        return null;
    }

    /**
     * The shared-by text wins when it is set. Otherwise up to two contact names are listed.
     * Example: four contacts give "A, B" passed to andMoreFormat with 2. With no sharing, the
     * result is an empty string.
     */
    public String getOwnerSummary() {
        if (this.share != null && this.share.sharedBy != null) {
            return AppUtils.format(Strings.sharedByFormat, this.share.sharedBy.getDisplayName());
        }
        String sharedWithCaption = "";
        if (this.sharedTo != null && this.sharedTo.size() > 0) {
            if (this.sharedTo.size() > 0) {
                sharedWithCaption += ((SharedContact) sharedTo.get(0)).getDisplayName();
            }
            if (this.sharedTo.size() > 1) {
                sharedWithCaption += ", " + ((SharedContact) sharedTo.get(1)).getDisplayName();
            }
            if (this.sharedTo.size() > 2) {
                sharedWithCaption = AppUtils.format(Strings.andMoreFormat, sharedWithCaption, this.sharedTo.size() - 2);
            }
            return AppUtils.format(Strings.sharedWithFormat, sharedWithCaption);
        }
        return "";
    }

    public Sort loadSorting() {
        // String.valueOf turns a missing preference into "null" before Sort.parseKey sees it.
        return Sort.parseKey(String.valueOf(AppUtils.getPrefString("account_sorting_" + id)));
    }

    public AccountType getAccountType() {
        return accountType;
    }

    /**
     * Undefined gives "undefined", which parseType maps back to Undefined through its default
     * case.
     */
    public String getAccountTypeName() {
        switch (accountType) {
            case Personal:
                return "personal";
            case Small:
                return "small";
            case Medium:
                return "medium";
            default:
                return "undefined";
        }
    }
}
