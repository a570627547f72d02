// Replacement for the app's backend, which cannot be had: the reports of the dashboard and the report
// screens, R1 GET /balance (BR by account and period), R2 GET /account/{id}/report (BR by category) and R3
// GET /book/summary (SUM). Sums are taken in each account's unit and converted to the book's unit with the
// seed rates; a unit that cannot be converted stays out of converted totals. Deleted accounts are left out.
package server;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.IsoFields;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import server.Api.Req;
import server.Store.Account;
import server.Store.Book;
import server.Store.Item;

import static server.AccountApi.round;
import static server.Api.obj;

final class ReportApi {
    private ReportApi() {}

    static final Set<String> SELL = Set.of("income_receipt", "income_inventory", "income_receipt_stock"),
        BUY = Set.of("expense_bill", "expense_inventory", "expense_bill_stock");

    static void register(Api.Router r, Store s) {
        r.add("GET", "/balance", true, q -> periodReport(s, q));
        r.add("GET", "/account/{id}/report", true, q -> {
            int id = q.varInt("id");
            Account only = id > 0 ? AccountApi.account(s, q.user, id, false) : null;
            Book b = only != null ? s.books.get(only.bookId) : BookApi.visibleBook(s, q.user, q.integer("book_id", 0));
            return categoryReport(s, b, only, date(q, "start_date"), date(q, "end_date"));
        });
        r.add("GET", "/book/summary", true, q -> summary(s, BookApi.visibleBook(s, q.user, q.integer("book_id", 0)),
            date(q, "start_date"), date(q, "end_date")));
    }

    /**
     * R1: booked items matching the filter (txn_type, account_id, account_type, nested_cat_id, dates), per
     * account and period (period_type d/w/m/y, default m; period_name = the period's start date, weekly
     * "yyyy-w"), and per unit and period across accounts (period_totals, with the rate to the book's unit).
     * Without an account filter only the posted leg of a two-sided entry counts, so pairs do not cancel.
     */
    static JSONObject periodReport(Store s, Req q) {
        Book b = BookApi.visibleBook(s, q.user, q.integer("book_id", 0));
        String txn = q.str("txn_type"), p = q.str("period_type") == null ? "m" : q.str("period_type");
        if (!p.matches("[dwmy]")) throw Api.bad("Invalid period_type: " + p);
        int accountId = q.integer("account_id", 0);
        Set<Integer> types = accountTypes(q.str("account_type"));
        Integer cat = q.str("nested_cat_id") == null ? null : q.integer("nested_cat_id", 0);
        Instant from = date(q, "start_date"), to = date(q, "end_date");
        boolean oneLeg = accountId <= 0 && types == null;
        JSONArray accounts = new JSONArray(), periods = new JSONArray(), periodTotals = new JSONArray();
        Map<LocalDate, Map<Integer, double[]>> totals = new TreeMap<>();    // period → unit → {pos, neg}
        double[] all = new double[2];
        for (Account a : s.accountsOf(b)) {
            if (a.status == -1 || accountId > 0 && a.id != accountId || types != null && !types.contains(a.typeId)) continue;
            Map<LocalDate, double[]> mine = new TreeMap<>();
            for (Item i : s.itemsOf(a))
                if (i.booked() && in(i.itemDate, from, to) && !(oneLeg && i.mirror) && matches(txn, i)
                        && (cat == null || CategoryApi.contains(s, i, cat)))
                    AccountApi.add(mine.computeIfAbsent(periodStart(i.itemDate, p), k -> new double[2]), i.amount);
            if (mine.isEmpty()) continue;
            accounts.put(AccountApi.accJson(s, a, q.user));
            double rate = AccountApi.rate(a.unitId, b.unitId);
            mine.forEach((d, t) -> {
                periods.put(pt(a.id, a.unitId, b, periodName(d, p), t));
                double[] u = totals.computeIfAbsent(d, k -> new TreeMap<>()).computeIfAbsent(a.unitId, k -> new double[2]);
                u[0] += t[0]; u[1] += t[1];
                all[0] += t[0] * rate; all[1] += t[1] * rate;
            });
        }
        totals.forEach((d, units) -> units.forEach((u, t) -> periodTotals.put(pt(0, u, b, periodName(d, p), t))));
        return obj("account", accounts, "period", periods, "period_totals", periodTotals,
            "total_balance", round(all[0] + all[1]), "positive_balance", round(all[0]), "negative_balance", round(all[1]),
            "unit_id", b.unitId, "params", obj("book_id", b.id, "account_id", accountId, "nested_cat_id", cat == null ? 0 : cat,
                "default_unit_id", b.unitId, "txn_type", txn, "account_type", q.str("account_type"),
                "start_date", Api.date(from), "end_date", Api.date(to), "period_type", p));
    }

    /**
     * R2: income and expense entries (one-sided, booked, in the range) of one account or of the whole book,
     * summed per category (built-in id, custom -id, 0 uncategorized) with their counts; category_parents
     * rolls the subcategories up into their parents. Totals are signed: income positive, expense negative.
     */
    static JSONObject categoryReport(Store s, Book b, Account only, Instant from, Instant to) {
        Map<Integer, double[]> cats = new TreeMap<>(), parents = new TreeMap<>();    // id → {total, count}
        double[] all = new double[2];
        int unitId = only != null ? only.unitId : b.unitId;         // one account: in its own unit
        for (Account a : s.accountsOf(b)) {
            double rate = AccountApi.rate(a.unitId, unitId);
            if (only != null ? a != only : a.status == -1 || rate == 0) continue;
            for (Item i : s.itemsOf(a)) {
                if (!i.booked() || !in(i.itemDate, from, to) || !profitLeg(i)) continue;
                double v = i.amount * rate;
                int id = CategoryApi.of(i);
                count(cats, id, v);
                int parent = CategoryApi.parentOf(s, id);
                if (parent != 0) count(parents, parent, v);
                AccountApi.add(all, v);
            }
        }
        return obj("category", stats(s, b, cats), "category_parents", stats(s, b, parents),
            "total_balance", round(all[0] + all[1]), "positive_balance", round(all[0]), "negative_balance", round(all[1]),
            "unit_id", unitId, "params", obj("book_id", b.id, "account_id", only == null ? 0 : only.id,
                "default_unit_id", unitId, "start_date", Api.date(from), "end_date", Api.date(to), "period_type", "m"));
    }

    /**
     * R3, SUM in the book's unit: buy (purchases), sell (sales), collect, pay over the posted legs; profit
     * (income/expense entries) and cashflow (in/out of accounts of type 1, 3, 4, transfers among them and
     * opening entries left out), each with the booked sums in the range, the upcoming ones due in the range,
     * and the overdue ones (upcoming_due).
     */
    static JSONObject summary(Store s, Book b, Instant from, Instant to) {
        double[] deals = new double[4];                          // buy, sell, collect, pay
        double[] profit = new double[6], cash = new double[6];   // pos, neg, upcoming pos/neg, due pos/neg
        Instant now = Instant.now();
        for (Account a : s.accountsOf(b)) {
            double rate = AccountApi.rate(a.unitId, b.unitId);
            if (a.status == -1 || rate == 0) continue;
            for (Item i : s.itemsOf(a)) {
                if (i.repeatRule != null) continue;             // a template: its occurrences count
                double v = i.amount * rate;
                Item c = i.counterId > 0 ? s.items.get(i.counterId) : null;
                boolean flow = cashLike(a) && !"init".equals(i.type) && (c == null || !cashLike(s.accounts.get(c.accountId)));
                boolean pl = profitLeg(i);
                if (i.booked()) {
                    if (!in(i.itemDate, from, to)) continue;
                    String t = i.type == null ? "" : i.type;
                    int k = BUY.contains(t) ? 0 : SELL.contains(t) ? 1 : t.equals("collection") ? 2 : t.equals("payment") ? 3 : -1;
                    if (k >= 0 && !i.mirror) deals[k] += Math.abs(v);
                    slot(pl, profit, 0, v);
                    slot(flow, cash, 0, v);
                } else {
                    boolean inRange = in(i.dueDate, from, to), overdue = i.dueDate.isBefore(now) && in(i.dueDate, null, to);
                    slot(pl && inRange, profit, 2, v);
                    slot(flow && inRange, cash, 2, v);
                    slot(pl && overdue, profit, 4, v);
                    slot(flow && overdue, cash, 4, v);
                }
            }
        }
        return obj("totals", obj("unit_id", b.unitId, "buy", round(deals[0]), "sell", round(deals[1]),
                "collect", round(deals[2]), "pay", round(deals[3]), "profit", ut(b, profit), "cashflow", ut(b, cash)),
            "q", obj("start_date", Api.date(from), "end_date", Api.date(to)));
    }

    // ---- helpers ----

    /** An income/expense entry: one-sided (no counter leg), not an opening entry. */
    static boolean profitLeg(Item i) {
        return i.counterId == 0 && !"init".equals(i.type) && (i.type == null || AccountApi.ONE_SIDED.contains(i.type));
    }

    /** txn_type: income, expense, income_expense, in_out, sell_collect, buy_sell or one item type key. */
    static boolean matches(String filter, Item i) {
        if (filter == null) return true;
        String t = i.type == null ? "" : i.type;
        switch (filter) {
            case "income": return t.startsWith("income_");
            case "expense": return t.startsWith("expense_");
            case "income_expense": return profitLeg(i);
            case "in_out": return t.equals("collection") || t.equals("payment");
            case "sell_collect": return SELL.contains(t) || t.equals("collection");
            case "buy_sell": return SELL.contains(t) || BUY.contains(t);
            default: return t.equals(filter);
        }
    }

    /** account_type "1,2" → {1, 2}; absent or "own" (every account here is the caller's) → null = any. */
    static Set<Integer> accountTypes(String s) {
        if (s == null || s.equals("own")) return null;
        Set<Integer> out = new HashSet<>();
        for (String t : s.split(","))
            try { out.add(Integer.parseInt(t.trim())); } catch (NumberFormatException e) { throw Api.bad("Invalid account_type: " + s); }
        return out;
    }

    private static boolean cashLike(Account a) { return a.typeId == 1 || a.typeId == 3 || a.typeId == 4; }

    private static boolean in(Instant t, Instant from, Instant to) {
        return t != null && (from == null || !t.isBefore(from)) && (to == null || !t.isAfter(to));
    }

    private static Instant date(Req q, String k) { return Api.parseDate(q.str(k), k); }

    private static LocalDate periodStart(Instant t, String p) {
        LocalDate d = t.atZone(ZoneOffset.UTC).toLocalDate();
        switch (p) {
            case "d": return d;
            case "w": return d.with(DayOfWeek.MONDAY);
            case "y": return d.withDayOfYear(1);
            default: return d.withDayOfMonth(1);
        }
    }

    private static String periodName(LocalDate d, String p) {
        return p.equals("w") ? d.get(IsoFields.WEEK_BASED_YEAR) + "-" + d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR) : d.toString();
    }

    /** PT: one account's (or, with account 0, all accounts') sums in one unit and period. */
    private static JSONObject pt(int accountId, int unitId, Book b, String name, double[] t) {
        return obj("account_id", accountId, "unit_id", unitId, "unit_symbol", Seeds.unit(unitId).code(),
            "rate", AccountApi.rate(unitId, b.unitId), "total_balance", round(t[0] + t[1]),
            "positive_balance", round(t[0]), "negative_balance", round(t[1]), "period_name", name);
    }

    private static void count(Map<Integer, double[]> m, int id, double v) {
        double[] t = m.computeIfAbsent(id, k -> new double[2]);
        t[0] += v;
        t[1]++;
    }

    /** CS: the CAT fields plus total and transaction_count. */
    private static JSONArray stats(Store s, Book b, Map<Integer, double[]> m) {
        JSONArray out = new JSONArray();
        m.forEach((id, t) -> out.put(Api.put(Api.put(CategoryApi.json(s, b.id, id), "total", round(t[0])), "transaction_count", (int) t[1])));
        return out;
    }

    /** Adds v to t[at] (positive) or t[at + 1] (negative) when {@code when}. */
    private static void slot(boolean when, double[] t, int at, double v) {
        if (when) t[v > 0 ? at : at + 1] += v;
    }

    /** UT: positive, negative and the upcoming variants, in the book's unit. */
    private static JSONObject ut(Book b, double[] t) {
        return obj("unit_id", b.unitId, "positive", round(t[0]), "negative", round(t[1]),
            "upcoming_positive", round(t[2]), "upcoming_negative", round(t[3]),
            "upcoming_due_positive", round(t[4]), "upcoming_due_negative", round(t[5]));
    }
}
