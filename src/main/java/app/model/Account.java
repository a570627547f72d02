/*
 * Builds an account model from a server response and prepares its transactions for display. The
 * JSON constructor fills identity, balance, sharing and paging fields and parses the item, note,
 * upcoming and repeating lists, expanding repeating entries into the upcoming list. mergeFrom
 * appends a later page of results, and regroup then buckets items and notes by calendar month and
 * gives each entry a running balance. Static helpers supply labels, icons and comparators for
 * sorting accounts by type, name, date or converted balance.
 */
package app.model;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.res.DrawableRes;
import app.res.ResourceIds2;
import app.util.AppSession;
import app.util.AppUtils;
import app.util.TransactionFilter;
import org.json.JSONArray;
import org.json.JSONObject;

public class Account extends ApiResponse {
    /**
     * Order in which BY_TYPE_COMPARATOR sorts account types: a type earlier in this array sorts
     * first, so type 1 comes before type 2, which sits second to last.
     */
    public static final int[] TYPE_CODES = new int[]{
            1, 4, 5, -98, 6, 3, 7, 2, -1
    };

    public int id = -1;
    public int bookId = -1;
    public String name = null;
    public String description = null;
    /**
     * Replaced by a fresh Totals in the JSON constructor and filled from the response's top-level
     * balance block.
     */
    public Totals balance = new Totals();
    public Boolean excludeFromTotal = false;
    public double upcomingTotal = 0;
    public double savingSum = 0;
    /**
     * Used by the Date and UpdateDate sorts, each falling back to the other date when its own is
     * null.
     */
    public Date creationDate = null;
    public Date updateDate = null;
    public int status = 1;
    /**
     * Stays 1 unless the response gives 1, 2 or 3.
     */
    public int privilege = 1;
    public List items = null;
    public List notes = null;
    /**
     * Month buckets of items and notes, oldest month first, rebuilt by regroup; each entry then
     * carries a running balance in its details.
     */
    public List<MonthlyTotal> groupedItems = new ArrayList();
    /**
     * Server month totals; applyBalances copies their balances onto the matching grouped months.
     */
    public List monthlyTotals = new ArrayList();
    public List upcoming = null;
    /**
     * Month buckets of upcoming entries, built by regroup with balances running forward from the
     * current balance.
     */
    public List groupedUpcoming = new ArrayList();
    public List unusedList = new ArrayList();
    /**
     * Repeating templates; in the constructor each one is expanded into dated entries appended to
     * upcoming.
     */
    public List repeating = null;
    public Transaction2 extTxn = null;
    public List sharedTo = null;
    public SharedContact sharedBy = null;
    public List contacts = null;
    public CurrencyInfo unit = null;
    public int typeId = -1;
    /**
     * Paging cursor: null until parsed or created by ensureNextPage, and replaced by each
     * mergeFrom.
     */
    public NextPage nextPage = null;
    public boolean reversedShare = false;
    public boolean deleted = false;

    public Account() {
        super();
    }

    /**
     * Looks for the account fields first in a one-element account array, then in an account
     * object, and otherwise in the response itself. Each optional block is parsed in its own try,
     * so a missing or malformed block leaves that field at its default or as an empty list without
     * stopping the rest.
     */
    public Account(JSONObject json) {
        super(json);
        if (json != null) {
            JSONObject data = null;
            try {
                JSONArray arr = json.getJSONArray("account");
                if (arr != null && arr.length() == 1) {
                    data = (JSONObject) arr.get(0);
                }
            } catch (Exception e) {
                data = null;
            }
            if (data == null) {
                try {
                    data = json.getJSONObject("account");
                } catch (Exception e) {
                    data = null;
                }
            }
            if (data == null)
                data = json;

            id = ApiResponse.getInt("id", data);
            bookId = ApiResponse.getInt("book_id", data);
            name = ApiResponse.getString("name", data);
            description = ApiResponse.getString("description", data);
            creationDate = ApiResponse.getDate("creation_date", data);
            updateDate = ApiResponse.getDate("update_date", data);

            balance = new Totals();
            try {
                // The balance block is read from the top-level response, not from the resolved
                // account data.
                JSONObject totals = json.getJSONObject("balance");
                balance.positive = ApiResponse.getDouble("positive", totals);
                balance.negative = ApiResponse.getDouble("negative", totals);
                balance.total = ApiResponse.getDouble("total", totals);
                upcomingTotal = ApiResponse.getDouble("upcoming_total", totals);
            } catch (Exception e) {
            }

            // This assignment replaces any upcoming total taken from the balance block above.
            upcomingTotal = ApiResponse.getDouble("duedate_tbalance", data);
            savingSum = ApiResponse.getDouble("saving_sum", data);

            typeId = ApiResponse.getInt("type_id", data);
            status = ApiResponse.getInt("status", data);
            int priv = ApiResponse.getInt("privilege", data);
            // Any other privilege value keeps the default of 1.
            if (priv == 1 || priv == 2 || priv == 3)
                privilege = priv;

            excludeFromTotal = ApiResponse.getBoolean("exclude_from_total", data);

            // When json is non-null, items, notes, upcoming, repeating and contacts are non-null
            // after this constructor even if their arrays are absent; a failure partway through an
            // array keeps the entries added so far.
            items = new ArrayList();
            try {
                JSONArray itemArr = data.getJSONArray("item");
                if (itemArr != null) {
                    for (int i = 0; i < itemArr.length(); i++) {
                        Transaction2 txn = new Transaction2((JSONObject) itemArr.get(i));
                        items.add(txn);
                    }
                }
            } catch (Exception e) {
            }

            notes = new ArrayList();
            try {
                JSONArray noteArr = data.getJSONArray("notes");
                for (int i = 0; i < noteArr.length(); i++) {
                    Transaction note = new Transaction((JSONObject) noteArr.get(i));
                    notes.add(note);
                }
            } catch (Exception e) {
            }

            upcoming = new ArrayList();
            try {
                JSONArray upArr = data.getJSONArray("upcoming");
                if (upArr != null) {
                    for (int i = 0; i < upArr.length(); i++) {
                        upcoming.add(new Transaction2((JSONObject) upArr.get(i)));
                    }
                    // Reverses the server order of upcoming entries; the date sort after repeating
                    // is parsed reorders them again, but only when a repeating array is present.
                    Collections.reverse(upcoming);
                }
            } catch (Exception e) {
            }

            repeating = new ArrayList();
            try {
                JSONArray repArr = data.getJSONArray("repeating");
                if (repArr != null) {
                    for (int i = 0; i < repArr.length(); i++) {
                        Transaction2 rep = new Transaction2((JSONObject) repArr.get(i));
                        repeating.add(rep);
                    }
                    Collections.reverse(repeating);
                    // Must run after upcoming is filled, since it scans upcoming for each
                    // template's children and then appends generated entries; the sort that
                    // follows puts the originals and the generated entries together in due-date
                    // order.
                    linkRepeatingItems();
                    Collections.sort(upcoming, BY_DATE_COMPARATOR);
                }
            } catch (Exception e) {
            }

            try {
                JSONObject extTxnObj = data.getJSONObject("ext_txn");
                if (extTxnObj != null) {
                    extTxn = new Transaction2(extTxnObj);
                }
            } catch (Exception e) {
            }

            try {
                JSONObject sharedByObj = data.getJSONObject("shared_by");
                if (sharedByObj != null) {
                    sharedBy = new SharedContact(sharedByObj, true);
                }
            } catch (Exception e) {
            }

            try {
                JSONArray shArr = data.getJSONArray("shared_to");
                if (shArr != null) {
                    // sharedTo stays null when the response has no shared_to array, and
                    // sharedWithText treats that like an empty list.
                    sharedTo = new ArrayList();
                    for (int i = 0; i < shArr.length(); i++) {
                        sharedTo.add(new SharedContact((JSONObject) shArr.get(i), true));
                    }
                }
            } catch (Exception e) {
            }

            try {
                unit = new CurrencyInfo(data.getJSONObject("unit"));
            } catch (Exception e) {
            }

            try {
                // Only the value 1 sets reversedShare; any other value leaves it false.
                reversedShare = (data.getInt("reversed_share") == 1);
            } catch (Exception e) {
            }

            try {
                // An account with status 0 is marked deleted; a missing status leaves deleted
                // false.
                deleted = (data.getInt("status") == 0);
            } catch (Exception e) {
            }

            try {
                JSONArray mtArr = data.getJSONArray("monthly_totals");
                if (mtArr != null) {
                    for (int i = 0; i < mtArr.length(); i++) {
                        // Appended to the initially empty monthlyTotals list.
                        monthlyTotals.add(new MonthlyTotal((JSONObject) mtArr.get(i)));
                    }
                }
            } catch (Exception e) {
            }

            contacts = new ArrayList();
            try {
                JSONArray cArr = data.getJSONArray("contact");
                if (cArr != null) {
                    for (int i = 0; i < cArr.length(); i++) {
                        Contact2 c = new Contact2((JSONObject) cArr.get(i));
                        contacts.add(c);
                    }
                }
            } catch (Exception e) {
            }

            try {
                nextPage = new NextPage(data.getJSONObject("next_page"));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Assigns each transaction a running balance in details.total, then sets each month's balance.
     * Forward mode (reverse false) walks months and their items from newest to oldest, so the
     * newest entry gets endBalance.total and each older one gets the later entry's total minus
     * that later entry's amount: with an end of 100 and the last two amounts -20 then +30, they
     * get 70 and 100. Reverse mode walks oldest first and adds each amount to the previous total,
     * so an end of 100 followed by -20 and +5 gives 80 and 85.
     */
    private static void applyBalances(List monthly, List prevMonthly, Totals endBalance, boolean reverse) {
        if (AppUtils.sizeOf(monthly) >= 1) {
            Transaction2 prev = null;
            if (reverse) {
                for (int i = 0; i < monthly.size(); i++) {
                    MonthlyTotal mt = (MonthlyTotal) monthly.get(i);
                    for (int j = 0; j < mt.items.size(); j++) {
                        Transaction2 txn = (Transaction2) mt.items.get(j);
                        // Entries with a zero amount that wrap a parent, such as the note wrappers
                        // made in regroup, get no details and do not move the running total.
                        if (txn.amount != 0 || txn.parent == null) {
                            txn.details = new Totals();
                            txn.details.total = (prev == null) ? endBalance.total : prev.details.total;
                            txn.details.total += txn.amount;
                            prev = txn;
                        }
                    }
                }
            } else {
                for (int i = 0; i < monthly.size(); i++) {
                    MonthlyTotal mt = (MonthlyTotal) monthly.get(monthly.size() - i - 1);
                    for (int j = 0; j < mt.items.size(); j++) {
                        Transaction2 txn = (Transaction2) mt.items.get(mt.items.size() - j - 1);
                        if (txn.amount != 0 || txn.parent == null) {
                            txn.details = new Totals();
                            txn.details.total = (prev == null) ? endBalance.total : (prev.details.total - prev.amount);
                            prev = txn;
                        }
                    }
                }
            }

            // With server month totals, a grouped month takes the balance of the total whose month
            // is one higher. Grouped months come from Calendar and count from 0, while parsed
            // totals keep the number from the text, so grouped March is month 2 and matches a
            // total parsed as 3. Months with no match keep their existing balance.
            if (AppUtils.sizeOf(prevMonthly) > 0) {
                for (Object o : monthly) {
                    MonthlyTotal mt = (MonthlyTotal) o;
                    for (Object o2 : prevMonthly) {
                        MonthlyTotal prevMT = (MonthlyTotal) o2;
                        if (prevMT.year == mt.year && prevMT.month == mt.month + 1) {
                            mt.balance = prevMT.balance;
                            break;
                        }
                    }
                }
            } else {
                // Without server totals, each month's balance is summed from its items; amounts of
                // zero or below count as negative, so the total equals the sum of all amounts.
                for (Object o : monthly) {
                    MonthlyTotal mt = (MonthlyTotal) o;
                    mt.balance = new Totals();
                    mt.balance.negative = 0;
                    mt.balance.positive = 0;
                    if (mt.items != null) {
                        for (Object o2 : mt.items) {
                            Transaction2 txn = (Transaction2) o2;
                            if (txn.amount > 0) {
                                mt.balance.positive += txn.amount;
                            } else {
                                mt.balance.negative += txn.amount;
                            }
                        }
                        mt.balance.total = mt.balance.positive + mt.balance.negative;
                    }
                }
            }
        }
    }

    /**
     * Package-level entry used by comparatorFor; it passes straight through to compareWith.
     */
    static int compareAccounts(Account a1, Account a2,
                               Collator collator, TransactionFilter.Sort sort) {
        return compareWith(a1, a2, collator, sort);
    }

    /**
     * Type -1 and any unlisted id, including -98 from TYPE_CODES, get the generic other-type icon.
     */
    public static int typeIcon(int typeId) {
        switch (typeId) {
            case -1:
                return DrawableRes.accountTypeOtherIcon;
            case 1:
                return DrawableRes.accountType1Icon;
            case 2:
                return DrawableRes.accountType2Icon;
            case 3:
                return DrawableRes.accountType3Icon;
            case 4:
                return DrawableRes.accountType4Icon;
            case 5:
                return DrawableRes.accountType5Icon;
            case 6:
                return DrawableRes.accountType6Icon;
            case 7:
                return DrawableRes.accountType7Icon;
            default:
                return DrawableRes.accountTypeOtherIcon;
        }
    }

    /**
     * Gives the label without the home suffix that typeLabel can add for type 2.
     */
    public static String typeName(int typeId) {
        return typeLabel(typeId, false);
    }

    /**
     * Returns a localized label for a type id, or the id in brackets for an unlisted one, so 9
     * gives [9]. Types 1 and 2 use their home labels when the current book's plan size is Home;
     * otherwise type 2 with appendHomeLabel adds the home label in parentheses when it differs.
     * This needs an active session period with a book, which is read for every id.
     */
    public static String typeLabel(int typeId, boolean appendHomeLabel) {
        String label = "[" + typeId + "]";
        Workspace settings = AppSession.getInstance().getPeriod().book;
        switch (typeId) {
            case 1:
                label = (settings.planSize == Workspace.PlanSize.Home)
                        ? AppUtils.getString2(ResourceIds2.accountType1HomeLabel)
                        : AppUtils.getString2(ResourceIds2.accountType1Label);
                break;
            case 2:
                if (settings.planSize == Workspace.PlanSize.Home)
                    label = AppUtils.getString2(ResourceIds2.accountType2HomeLabel);
                else {
                    label = AppUtils.getString2(ResourceIds2.accountType2Label);
                    if (appendHomeLabel && !AppUtils.isEmpty(label)) {
                        String homeLabel = AppUtils.getString2(ResourceIds2.accountType2HomeLabel);
                        if (!label.equals(homeLabel)) {
                            label += (" (" + homeLabel + ")");
                        }
                    }
                }
                break;
            case 3:
                label = AppUtils.getString2(ResourceIds2.accountType3Label);
                break;
            case 4:
                label = AppUtils.getString2(ResourceIds2.accountType4Label);
                break;
            case 5:
                label = AppUtils.getString2(ResourceIds2.accountType5Label);
                break;
            case 6:
                label = AppUtils.getString2(ResourceIds2.accountType6Label);
                break;
            case 7:
                label = AppUtils.getString2(ResourceIds2.accountType7Label);
                break;
            case -1:
                label = AppUtils.getString2(ResourceIds2.accountTypeOtherLabel);
                break;
            case -98:
                label = AppUtils.getString2(ResourceIds2.accountTypeMinus98Label);
                break;
            case -99:
                // -99 joins the labels of types 1, 4 and 3 with spaces.
                label = AppUtils.getString2(ResourceIds2.accountType1Label) + " "
                        + AppUtils.getString2(ResourceIds2.accountType4Label) + " "
                        + AppUtils.getString2(ResourceIds2.accountType3Label);
                break;
        }
        return label;
    }

    /**
     * Returns 0 when sort is null or none. Alphabetic compares names with the given collator,
     * swapping the operands for Descending, and returns 1 when either name is null. Date and
     * UpdateDate each compare one date, falling back to the other date and then to the current
     * time when both are null.
     */
    private static int compareWith(Account a1, Account a2,
                                   Collator collator, TransactionFilter.Sort sort) {
        int result = 0;
        if (sort != null && !sort.isNone()) {
            switch (sort.key) {
                case Alphabetic:
                    if (a1.name == null || a2.name == null) {
                        result = 1;
                    } else {
                        switch (sort.order) {
                            case Descending:
                                result = collator.compare(a2.name, a1.name);
                                break;
                            default:
                                result = collator.compare(a1.name, a2.name);
                                break;
                        }
                    }
                    return result;
                case Date: {
                    Date d1 = a1.creationDate;
                    if (d1 == null) {
                        d1 = a1.updateDate;
                        if (d1 == null)
                            d1 = new Date();
                    }
                    Date d2 = a2.creationDate;
                    if (d2 == null) {
                        d2 = a2.updateDate;
                        if (d2 == null)
                            d2 = new Date();
                    }
                    switch (sort.order) {
                        case Descending:
                            return d2.compareTo(d1);
                        case Ascending:
                            return d1.compareTo(d2);
                    }
                    // any other order falls through to the update date and then the amount
                }
                case UpdateDate: {
                    Date d1 = a1.updateDate;
                    if (d1 == null) {
                        d1 = a1.creationDate;
                        if (d1 == null)
                            d1 = new Date();
                    }
                    Date d2 = a2.updateDate;
                    if (d2 == null) {
                        d2 = a2.creationDate;
                        if (d2 == null)
                            d2 = new Date();
                    }
                    switch (sort.order) {
                        case Descending:
                            return d2.compareTo(d1);
                        case Ascending:
                            return d1.compareTo(d2);
                    }
                    // any other order falls through to the amount
                }
                // Compares balance totals converted by the unit rate, using a rate of 1 when there
                // is no unit or its rate is not positive. Every sign case gives -1 when d1 is
                // larger, so the larger converted total sorts first, and Ascending swaps the
                // operands to put the smaller first. With totals of 100 and 50 at rate 1,
                // Descending gives -1 and Ascending gives 1.
                case Amount: {
                    double o1 = 0, o2 = 0;
                    if (a1.balance != null)
                        o1 = a1.balance.total * (a1.unit != null && a1.unit.rate > 0 ? a1.unit.rate : 1);
                    if (a2.balance != null)
                        o2 = a2.balance.total * (a2.unit != null && a2.unit.rate > 0 ? a2.unit.rate : 1);
                    double d1 = o1;
                    double d2 = o2;
                    switch (sort.order) {
                        case Ascending:
                            d2 = o1;
                            d1 = o2;
                            break;
                    }
                    if (d1 == d2)
                        result = 0;
                    else if (d1 > 0 && d2 > 0)
                        result = (d1 > d2) ? -1 : 1;
                    else if (d1 < 0 && d2 < 0)
                        result = (d1 > d2) ? -1 : 1;
                    else
                        result = (d1 > d2) ? -1 : 1;
                    return result;
                }
                // Any other sort key leaves the order unchanged.
                default:
                    return 0;
            }
        }
        return result;
    }

    /**
     * Returns a comparator for accounts that captures the given sort and reads it on every call.
     */
    public static Comparator comparatorFor(TransactionFilter.Sort sort) {
        return new Comparator() {
            private Collator collator = null;

            public int compareAccounts(Account a1, Account a2) {
                if (this.collator == null) {
                    // Created on first use with the default locale; primary strength typically
                    // ignores case and accent differences, so names that differ only in those
                    // compare as 0.
                    this.collator = Collator.getInstance(Locale.getDefault());
                    this.collator.setStrength(Collator.PRIMARY);
                }
                return Account.compareAccounts(a1, a2, this.collator, sort);
            }

            public int compare(Object object1, Object object2) {
                return compareAccounts((Account) object1, (Account) object2);
            }
        };
    }

    /**
     * For each repeating template, finds the upcoming entries whose repeatingTxnId equals the
     * template's transactionId and that have a due date, and tracks their earliest and latest due
     * dates. The earliest date goes to the repeat rule's position and the latest to
     * generateRepeats. Any generated repeat dates are expanded into entries appended to upcoming.
     * Both dates stay null when no child matches.
     */
    private void linkRepeatingItems() {
        for (int i = 0; i < repeating.size(); i++) {
            Transaction2 txn = (Transaction2) repeating.get(i);
            Date maxDate = null, minDate = null;

            if (upcoming != null) {
                for (int j = 0; j < upcoming.size(); j++) {
                    Transaction2 child = (Transaction2) upcoming.get(j);
                    if (child.repeatingTxnId != txn.transactionId)
                        continue;
                    if (child.dueDate == null)
                        continue;
                    if (maxDate == null || child.dueDate.compareTo(maxDate) > 0) {
                        maxDate = child.dueDate;
                    }
                    if (minDate == null || child.dueDate.compareTo(minDate) < 0) {
                        minDate = child.dueDate;
                    }
                }
            }

            if (txn.repeatRule != null) {
                txn.repeatRule.computePosition(txn.dueDate, minDate);
            }

            txn.generateRepeats(maxDate);

            if (txn.repeatDates != null && txn.repeatDates.size() > 0) {
                if (upcoming == null)
                    upcoming = new ArrayList();
                List expansion = txn.expandRepeats();
                upcoming.addAll(expansion);
            }
        }
    }

    /**
     * Orders upcoming entries by due date, returning 1 whenever either entry is not marked
     * upcoming or lacks a due date; only the constructor uses it, after repeating entries are
     * expanded.
     */
    private static Comparator BY_DATE_COMPARATOR = new Comparator() {
        private Collator collator = null;

        public int compareByDate(Transaction2 o1, Transaction2 o2) {
            int result = 1;
            if (this.collator == null) {
                this.collator = Collator.getInstance();
                this.collator.setStrength(Collator.PRIMARY);
            }
            if (o1.upcoming && o2.upcoming && o1.dueDate != null && o2.dueDate != null) {
                result = o1.dueDate.compareTo(o2.dueDate);
            }
            return result;
        }

        public int compare(Object object1, Object object2) {
            return compareByDate((Transaction2) object1, (Transaction2) object2);
        }
    };

    /**
     * Sorts accounts by the position of their typeId in TYPE_CODES, so type 4 (index 1) comes
     * before type 6 (index 4). Equal type ids compare as 0.
     */
    public static Comparator BY_TYPE_COMPARATOR = new Comparator() {
        public int compareByType(Account o1, Account o2) {
            int result;
            if (o1.typeId == o2.typeId)
                result = 0;
            else {
                int i1 = AppUtils.indexOf(TYPE_CODES, o1.typeId);
                int i2 = AppUtils.indexOf(TYPE_CODES, o2.typeId);
                result = i1 > i2 ? 1 : -1;
            }
            return result;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareByType((Account) o1, (Account) o2);
        }
    };

    /**
     * Buckets transactions by the year and month of their display date and returns the buckets
     * oldest first, with each bucket's items sorted by date. A null or empty list gives an empty
     * list.
     */
    private static List groupByMonth(List items) {
        List monthly = new ArrayList();
        if (AppUtils.sizeOf(items) < 1) {
            return monthly;
        }

        Map monthMap = new HashMap();
        MonthlyTotal mt;
        int month, year;
        String key;
        for (int i = 0; i < items.size(); i++) {
            Transaction2 txn = (Transaction2) items.get(i);

            // A transaction with no display date keeps the calendar's current time, so it lands in
            // the current month.
            Calendar cal = Calendar.getInstance();
            Date txnDate = txn.getDisplayDate();
            if (txnDate != null) {
                cal.setTime(txnDate);
            }

            month = cal.get(Calendar.MONTH);
            year = cal.get(Calendar.YEAR);
            // Calendar months count from 0, so the key for March 2024 is 2024_02 and the key for
            // November is 2024_10.
            key = "" + year + "_" + (month < 10 ? "0" : "") + month;

            mt = (MonthlyTotal) monthMap.get(key);
            if (mt == null) {
                mt = new MonthlyTotal();
                mt.month = month;
                mt.year = year;
                mt.items = new ArrayList();
                monthMap.put(key, mt);
            }
            mt.items.add(txn);
        }

        Comparator mtComparator = new Comparator() {
            private Collator collator = null;

            public int compareMonths(MonthlyTotal o1, MonthlyTotal o2) {
                int result = 1;
                if (this.collator == null) {
                    this.collator = Collator.getInstance();
                    this.collator.setStrength(Collator.PRIMARY);
                }
                // Counts months since year zero, so January 2024 (24288) sorts after December 2023
                // (24287).
                result = (o1.year * 12 + o1.month) - (o2.year * 12 + o2.month);
                return result;
            }

            public int compare(Object object1, Object object2) {
                return compareMonths((MonthlyTotal) object1, (MonthlyTotal) object2);
            }
        };

        Comparator txnComparator = new Comparator() {
            private Collator collator = null;

            public int compareTxns(Transaction2 o1, Transaction2 o2) {
                int result = 1;
                if (this.collator == null) {
                    this.collator = Collator.getInstance();
                    this.collator.setStrength(Collator.PRIMARY);
                }
                Date t1 = o1.getDisplayDate();
                Date t2 = o2.getDisplayDate();
                // Returns 1 when either date is missing, so such entries are not ordered by date.
                if (t1 == null || t2 == null)
                    return result;
                if (t1.compareTo(t2) == 0) {
                    // Entries with the same date are ordered by transactionId, lower first.
                    result = (o1.transactionId > o2.transactionId) ? 1 : -1;
                } else {
                    result = t1.compareTo(t2);
                }
                return result;
            }

            public int compare(Object object1, Object object2) {
                return compareTxns((Transaction2) object1, (Transaction2) object2);
            }
        };

        // The buckets are taken from the map and then sorted, because HashMap order is
        // unspecified.
        monthly = new ArrayList(monthMap.values());
        Collections.sort(monthly, mtComparator);

        Iterator itr = monthly.iterator();
        while (itr.hasNext()) {
            mt = (MonthlyTotal) itr.next();
            Collections.sort(mt.items, txnComparator);
        }

        return monthly;
    }

    /**
     * Appends another page of results. Items and notes are added only when both sides have lists,
     * and month totals are added only for year-month pairs not already present. nextPage is
     * replaced even when the other page's cursor is null. groupedItems and groupedUpcoming stay
     * unchanged until regroup runs.
     */
    public void mergeFrom(Account a) {
        if (a == null)
            return;

        if (items != null && a.items != null)
            items.addAll(a.items);
        if (notes != null && a.notes != null)
            notes.addAll(a.notes);

        List monthTotalsToAdd = new ArrayList();
        if (monthlyTotals != null && a.monthlyTotals != null) {
            for (int i = 0; i < a.monthlyTotals.size(); i++) {
                MonthlyTotal mt = (MonthlyTotal) a.monthlyTotals.get(i);
                boolean exists = false;
                for (int j = 0; j < monthlyTotals.size(); j++) {
                    MonthlyTotal lmt = (MonthlyTotal) monthlyTotals.get(j);
                    if (lmt.year == mt.year && lmt.month == mt.month) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    monthTotalsToAdd.add(mt);
                }
            }
            monthlyTotals.addAll(monthTotalsToAdd);
        }

        nextPage = a.nextPage;
    }

    /**
     * Rebuilds the month groups from items, notes and upcoming, then fills in running balances.
     * Past items run backward from the current balance and take the server month totals, while
     * upcoming entries run forward with month totals summed from the entries. It runs when any of
     * the three lists has entries, and then requires both items and notes to be non-null, as the
     * JSON constructor leaves them.
     */
    public void regroup() {
        if (AppUtils.sizeOf(items) > 0 || AppUtils.sizeOf(upcoming) > 0 || AppUtils.sizeOf(notes) > 0) {
            List all = new ArrayList();
            all.addAll(items);
            int i;
            Transaction2 txn;
            for (i = 0; i < notes.size(); i++) {
                Transaction note = (Transaction) notes.get(i);
                // Each note is wrapped in an empty Transaction2 whose parent is the note, so notes
                // can be grouped and sorted together with the items.
                txn = new Transaction2();
                txn.parent = note;
                all.add(txn);
            }

            groupedItems = groupByMonth(all);
            applyBalances(groupedItems, monthlyTotals, balance, false);

            groupedUpcoming = groupByMonth(upcoming);
            applyBalances(groupedUpcoming, null, balance, true);
        }
    }

    /**
     * Creates a cursor only when none was parsed. A page of exactly 50 items sets the cursor after
     * the last item with typeFilter 1, so hasMore is true; any other count sets -1, so hasMore is
     * false.
     */
    public void ensureNextPage() {
        if (nextPage == null) {
            nextPage = new NextPage();
            // a full page of 50 items means more may follow
            if (AppUtils.sizeOf(items) == 50) {
                Transaction2 last = (Transaction2) items.get(items.size() - 1);
                nextPage.lastTxnId = last.transactionId;
                nextPage.lastTxnDate = last.itemDate;
                nextPage.typeFilter = 1;
            } else {
                nextPage.typeFilter = -1;
            }
        }
    }

    /**
     * Prefers the unit's own symbol, then its global symbol, and returns an empty string when a
     * unit has neither; without a unit it uses the app-wide currency symbol.
     */
    public String unitName() {
        String result = "";
        if (unit != null) {
            if (unit.symbol != null)
                result = unit.symbol;
            else if (unit.symbolGlobal != null)
                result = unit.symbolGlobal;
        } else {
            result = AppUtils.getCurrencySymbol();
        }
        return result;
    }

    /**
     * sharedBy takes precedence over sharedTo. Otherwise up to two recipient names are joined with
     * a comma, and any further recipients are counted, so four recipients give the first two names
     * and 2; the result is then wrapped in the shared-to format. Returns an empty string when
     * neither field is set.
     */
    public String sharedWithText() {
        String info = "";
        if (sharedBy != null) {
            info = AppUtils.formatString(ResourceIds2.sharedByFormat, sharedBy.getDisplayName());
        } else if (sharedTo != null && sharedTo.size() > 0) {
            if (sharedTo.size() > 0)
                info = ((SharedContact) sharedTo.get(0)).getDisplayName();
            if (sharedTo.size() > 1)
                info += ", " + ((SharedContact) sharedTo.get(1)).getDisplayName();
            if (sharedTo.size() > 2)
                info = AppUtils.formatString(ResourceIds2.sharedNamesAndMoreFormat, info, (sharedTo.size() - 2));
            info = AppUtils.formatString(ResourceIds2.sharedToFormat, info);
        }
        return info;
    }

    /**
     * True for privilege 1, which is also the value kept when the response gives anything other
     * than 1, 2 or 3.
     */
    public boolean isPrivate() {
        return (privilege == 1);
    }


    /**
     * Paging cursor that names the last transaction and note already loaded; typeFilter -1 marks
     * the end of the data.
     */
    public static class NextPage {
        public int lastTxnId = -1;
        public Date lastTxnDate = null;
        public int lastNoteId = -1;
        public Date lastNoteDate = null;
        public int typeFilter = 1;

        public NextPage() {
            super();
        }

        /**
         * A missing type_filter keeps 1, and a value outside -1 to 2 is reset to 1, so an
         * unexpected value reads as more data being available.
         */
        public NextPage(JSONObject json) {
            super();
            if (json != null) {
                lastTxnId = ApiResponse.getInt("last_txn_id", json);
                lastTxnDate = ApiResponse.getDate("last_txn_date", json);
                lastNoteId = ApiResponse.getInt("last_note_id", json);
                lastNoteDate = ApiResponse.getDate("last_note_date", json);
                try {
                    typeFilter = json.getInt("type_filter");
                    if (typeFilter != -1 &&
                            typeFilter != 0 &&
                            typeFilter != 1 &&
                            typeFilter != 2) {
                        typeFilter = 1;
                    }
                } catch (Exception e) {
                }
            }
        }

        public boolean hasMore() {
            return (this.typeFilter != -1);
        }
    }

}
