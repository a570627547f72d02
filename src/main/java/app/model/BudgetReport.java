/*
 * Builds a budget report from a JSON response and prepares its period series. The constructor
 * reads accounts, splits the flat period list among them by account id, merges the period_totals
 * rows into one overall series in the book currency and into one series per currency, then reads
 * categories, balances and the request parameters into a Filter. applyPeriod must run afterwards;
 * it settles the period type and lays every series out through AccountGroup.layoutPeriods with
 * that shared Filter. Each JSON section is read inside its own try block, so a missing or
 * malformed section leaves its field at the default without stopping the rest.
 */
package app.model;

import app.util.AppSession;
import app.util.AppUtils;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BudgetReport extends ApiResponse {

    public List<CategoryStats> categories = new ArrayList<CategoryStats>();
    public List<CategoryStats> categoryParents = new ArrayList<CategoryStats>();

    public List<AccountGroup> accounts = new ArrayList<AccountGroup>();
    /**
     * Stays null unless the response has at least one period_totals row, which is why applyPeriod
     * checks it.
     */
    public AccountGroup overallTotals = null;
    /**
     * One group per unit id, each holding that unit's raw period_totals rows with no rate applied.
     */
    public List<AccountGroup> groupTotals = new ArrayList<AccountGroup>();
    public Totals balances = new Totals();
    public Filter filter = new Filter();

    public BudgetReport() {
    }

    public BudgetReport(JSONObject data) {
        super(data);
        if (data != null) {
            try {
                // The account key may hold an array or a single object; org.json's getJSONArray
                // throws for an object and getJSONObject throws for an array, so at most one of
                // these two blocks adds accounts.
                JSONArray arr = data.getJSONArray("account");
                if (arr != null && arr.length() > 0) {
                    for (int i = 0; i < arr.length(); i++) {
                        AccountGroup accountData = new AccountGroup();
                        accountData.account = new Account((JSONObject) arr.get(i));
                        accounts.add(accountData);
                    }
                }
            } catch (Exception ex) {
            }
            try {
                AccountGroup accountData = new AccountGroup();
                accountData.account = new Account(data.getJSONObject("account"));
                accounts.add(accountData);
            } catch (Exception ex) {
            }

            List<PeriodTotal> periods = new ArrayList<PeriodTotal>();
            try {
                JSONArray arr = data.getJSONArray("period");
                if (arr != null) {
                    periods = new ArrayList<PeriodTotal>();
                    for (int i = 0; i < arr.length(); i++) {
                        periods.add(new PeriodTotal((JSONObject) arr.get(i)));
                    }
                }
            } catch (Exception ex) {
            }
            // assign by account
            for (AccountGroup acct : this.accounts) {
                for (PeriodTotal pt : periods) {
                    // A row belongs to the account whose id equals the row's account_id; rows
                    // matching no account are left in the pool and dropped.
                    if (acct.account.id == pt.accountId) {
                        acct.entries.add(pt);
                    }
                }
                // Claimed rows leave the pool after each account, so a later account with the same
                // id finds none of them.
                for (PeriodTotal pt : acct.entries) {
                    periods.remove(pt);
                }
            }

            // combine period totals
            List<PeriodTotal> periodTotals = new ArrayList<PeriodTotal>();
            try {
                JSONArray arr = data.getJSONArray("period_totals");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        periodTotals.add(new PeriodTotal((JSONObject) arr.get(i)));
                    }
                }
            } catch (Exception ex) {
            }
            if (periodTotals.size() > 0) {
                AccountGroup totals = new AccountGroup();
                totals.account = new Account();
                // The overall series is expressed in the currency of the session's current period
                // book.
                totals.account.unit = AppSession.getInstance().getPeriod().book.getCurrency();

                for (PeriodTotal total : periodTotals) {
                    // A row needs a unit id of at least 1, a period name and a rate; PeriodTotal
                    // stores any non-positive rate as 0, so the last test drops rows without a
                    // positive rate.
                    if (total.unitId >= 1 && !AppUtils.isEmpty(total.periodName) && total.rate != 0) {
                        // Rows already in the book currency count at face value and others are
                        // multiplied by their rate; for example, 100 in the book currency plus 40
                        // at rate 0.5 for one period aggregate to 100 + 20 = 120.
                        double rate = (total.unitId == totals.account.unit.currencyId ? 1 : total.rate);
                        PeriodTotal agg = null;
                        // A linear search merges rows with equal period names, so each name
                        // appears once in the overall series.
                        for (PeriodTotal subTotal : totals.entries) {
                            if (total.periodName.equals(subTotal.periodName)) {
                                agg = subTotal;
                                break;
                            }
                        }
                        if (agg == null) {
                            agg = new PeriodTotal();
                            agg.periodName = total.periodName;
                            // The aggregate keeps the date of the first row seen for its period.
                            agg.date = total.date;
                            agg.unitId = totals.account.unit.currencyId;
                            agg.unitSymbol = totals.account.unit.symbolGlobal;
                            totals.entries.add(agg);
                        }
                        agg.negativeBalance += total.negativeBalance * rate;
                        agg.positiveBalance += total.positiveBalance * rate;
                        agg.totalBalance += total.totalBalance * rate;
                    }
                }
                this.overallTotals = totals;

                // This pass groups every row, including those skipped above, and applies no rate.
                for (PeriodTotal total : periodTotals) {
                    boolean added = false;
                    for (AccountGroup groupItem : this.groupTotals) {
                        // A unit id of 0 or less never matches an existing group, so each such row
                        // gets a group of its own.
                        if (total.unitId > 0 && groupItem.account.unit.currencyId == total.unitId) {
                            groupItem.entries.add(total);
                            added = true;
                            break;
                        }
                    }
                    if (!added) {
                        AccountGroup dt = new AccountGroup();
                        dt.account = new Account();
                        // A currency group gets a fresh CurrencyInfo with only its unit id set.
                        dt.account.unit = new CurrencyInfo();
                        dt.account.unit.currencyId = total.unitId;
                        this.groupTotals.add(dt);
                        dt.entries.add(total);
                    }
                }
            }

            // categories / subcategories
            try {
                JSONArray arr = data.getJSONArray("category");
                if (arr != null && arr.length() > 0) {
                    // The list is replaced only when the array has items; otherwise the initial
                    // empty list stays.
                    this.categories = new ArrayList<CategoryStats>();
                    for (int i = 0; i < arr.length(); i++) {
                        this.categories.add(new CategoryStats((JSONObject) arr.get(i)));
                    }
                }
            } catch (Exception ex) {
            }
            try {
                JSONArray arr = data.getJSONArray("category_parents");
                if (arr != null && arr.length() > 0) {
                    this.categoryParents = new ArrayList<CategoryStats>();
                    for (int i = 0; i < arr.length(); i++) {
                        this.categoryParents.add(new CategoryStats((JSONObject) arr.get(i)));
                    }
                }
            } catch (Exception ex) {
            }

            this.balances = new Totals();
            // Whole-report balances come straight from top-level keys, apart from the per-period
            // rows.
            this.balances.total = ApiResponse.getDouble("total_balance", data);
            this.balances.positive = ApiResponse.getDouble("positive_balance", data);
            this.balances.negative = ApiResponse.getDouble("negative_balance", data);
            ApiResponse.getInt("unit_id", data);
            try {
                // Without a params object the default Filter stays, whose period type is None.
                this.filter = new Filter(data.getJSONObject("params"));
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Specify how to break down the entries by period
     */
    public void applyPeriod(PeriodTotal.PeriodType type, int minLength) {
        if (this.filter == null) {
            this.filter = new Filter();
        }
        // A period type supplied by the response wins; the argument is used only when the Filter
        // has none.
        if (this.filter.periodType == PeriodTotal.PeriodType.None) {
            this.filter.periodType = type;
        }
        // Every series shares one Filter, so all are laid out with the same period type, end date
        // and minimum length.
        for (AccountGroup acct : this.accounts) {
            acct.layoutPeriods(this.filter, minLength);
        }
        for (AccountGroup groupTotal : this.groupTotals) {
            groupTotal.layoutPeriods(this.filter, minLength);
        }
        if (this.overallTotals != null) {
            this.overallTotals.layoutPeriods(this.filter, minLength);
        }
    }

    /**
     * Request parameters echoed by the response; ids default to -1 and dates to null when absent,
     * and fillPeriods reads the end date and period type.
     */
    public class Filter {
        public int bookId = -1;
        public int accountId = -1;
        public int categoryId = -1;
        public int nestedCategoryId = 0;
        public int defaultUnitId = -1;
        public String txnType = null;
        public String accountType = null;
        public java.util.Date startDate = null;
        public java.util.Date endDate = null;
        public PeriodTotal.PeriodType periodType = PeriodTotal.PeriodType.None;

        public Filter() {
        }

        public Filter(JSONObject data) {
            if (data != null) {
                this.bookId = ApiResponse.getInt("book_id", data);
                this.accountId = ApiResponse.getInt("account_id", data);
                this.categoryId = ApiResponse.getInt("cat_id", data);
                this.nestedCategoryId = ApiResponse.getInt("nested_cat_id", data);
                this.defaultUnitId = ApiResponse.getInt("default_unit_id", data);
                this.txnType = ApiResponse.getString("txn_type", data);
                this.accountType = ApiResponse.getString("account_type", data);
                this.startDate = ApiResponse.getDate("start_date", data);
                this.endDate = ApiResponse.getDate("end_date", data);

                // An absent or unrecognised period_type gives None.
                this.periodType = PeriodTotal.parsePeriodType(ApiResponse.getString("period_type", data));
            }
        }
    }

}
