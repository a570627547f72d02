// Replacement for the app's backend, which cannot be had: accounts and entries (C1 POST /account, C2 POST
// /account/{id}, C3 GET /account/{id}, C4 hide/show, C5 reverse/unreverse, C6 DELETE /account/{id}, I1 POST
// /item), the ACC and ITEM shapes and the balance rules of API.md §3 that the book and report endpoints share.
// Access to an account is the book role or an account share (ShareApi), whichever gives more.
package server;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import server.Api.Req;
import server.Store.Account;
import server.Store.Book;
import server.Store.Item;
import server.Store.User;

import static server.Api.obj;

final class AccountApi {
    private AccountApi() {}

    /** Entry types on one account only; the others (transfer, payment ...) have a counter leg. */
    static final Set<String> ONE_SIDED = Set.of("init", "income_direct", "income_receipt", "income_inventory",
        "expense_direct", "expense_card", "expense_bill", "expense_inventory", "expense_employee");
    static final Set<String> TWO_SIDED = Set.of("transfer", "payment", "lend", "collection", "borrow",
        "income_receipt_stock", "expense_bill_stock");
    static final Set<Integer> ACCOUNT_TYPES = Set.of(-1, 1, 2, 3, 4, 5, 6, 7);
    static final int PAGE = 50;
    private static final String RULE = "\\d*[dwmy];(\\d+[dwmy])?";
    /** Newest first: item date desc, id desc (the paging order). */
    private static final Comparator<Item> NEWEST = Comparator.comparing((Item i) -> i.itemDate)
        .thenComparingInt(i -> i.id).reversed();

    static void register(Api.Router r, Store s) {
        r.add("POST", "/account", true, q -> create(s, q));
        r.add("POST", "/account/{id}", true, q -> {
            Account a = account(s, q.user, q.varInt("id"), true);
            apply(a, q, false);
            return reply(s, a, q.user);
        });
        r.add("GET", "/account/{id}", true, q -> read(s, q));
        r.add("POST", "/account/{id}/hide", true, q -> status(s, q, 0));
        r.add("POST", "/account/{id}/show", true, q -> status(s, q, 1));
        r.add("POST", "/account/{id}/reverse", true, q -> reverse(s, q, true));
        r.add("POST", "/account/{id}/unreverse", true, q -> reverse(s, q, false));
        r.add("DELETE", "/account/{id}", true, q -> delete(s, q));
        r.add("POST", "/item", true, q -> addItem(s, q));
    }

    /** The account when the user may see it ({@code write}: change it, and it is not deleted). */
    static Account account(Store s, User u, int id, boolean write) {
        Account a = s.accounts.get(id);
        if (a == null) throw Api.notFound("Account " + id + " not found.");
        int role = s.accountRole(a, u);
        if (role == 0) throw Api.forbidden("You have no access to this account.");
        if (write && role == 3) throw Api.forbidden("You can only read this account.");
        if (write && a.status == -1) throw Api.bad("The account \"" + a.name + "\" is deleted. Restore it first.");
        return a;
    }

    /** An account the user may see, refused to a read-only member. */
    private static Account writable(Store s, User u, int id) {
        Account a = account(s, u, id, false);
        if (s.accountRole(a, u) == 3) throw Api.forbidden("You can only read this account.");
        return a;
    }

    /** C4: hide (status 0, archive tab) or show (status 1; a deleted account comes back too). */
    static JSONObject status(Store s, Req q, int status) {
        Account a = writable(s, q.user, q.varInt("id"));
        if (status == 0 && a.status == -1) throw Api.bad("The account \"" + a.name + "\" is deleted. Restore it first.");
        a.status = status;
        a.updated = Instant.now();
        return null;
    }

    /** C5: reversed_share on or off. */
    static JSONObject reverse(Store s, Req q, boolean on) {
        Account a = account(s, q.user, q.varInt("id"), false);
        if (a.status == -1) throw Api.bad("The account \"" + a.name + "\" is deleted. Restore it first.");
        a.reversed = on;
        a.updated = Instant.now();
        return null;
    }

    /**
     * C6: soft delete (status -1); destroy=1 removes the account, its entries and their files (counter legs
     * elsewhere stay as plain entries); undelete=1&book_id=N restores a deleted account (status 1) into
     * book N (the user id stands for the default book). Replies with the ACC (as it was, after destroy).
     */
    static JSONObject delete(Store s, Req q) {
        Account a = writable(s, q.user, q.varInt("id"));
        if (q.flag("undelete")) {
            if (a.status != -1) throw Api.bad("The account \"" + a.name + "\" is not deleted.");
            Book b = BookApi.visibleBook(s, q.user, q.integer("book_id", a.bookId));
            if (s.role(b, q.user) == 3) throw Api.forbidden("You can only read this book.");
            a.bookId = b.id;
            a.status = 1;
        } else if (q.flag("destroy")) {
            JSONObject last = reply(s, a, q.user);
            for (Item i : new ArrayList<>(s.items.values())) {
                if (i.accountId != a.id) continue;
                Item c = s.items.get(i.counterId);
                if (c != null && c.accountId != a.id) { c.counterId = 0; c.mirror = false; }
                s.items.remove(i.id);
            }
            s.files.values().removeIf(f -> !s.items.containsKey(f.itemId));
            s.accountShares.values().removeIf(sh -> sh.accountId == a.id);
            for (Store.Contact c : s.contacts.values()) c.accountIds.remove(a.id);
            s.accounts.remove(a.id);
            Api.put(last.optJSONObject("account"), "status", -1);
            return last;
        } else {
            a.status = -1;
        }
        a.updated = Instant.now();
        return reply(s, a, q.user);
    }

    /** C1: a new account in book_id, in the book's unit unless unit_id is given; contact_id (>0) is linked to it. */
    static JSONObject create(Store s, Req q) {
        Book b = BookApi.visibleBook(s, q.user, q.integer("book_id", 0));
        if (s.role(b, q.user) == 3) throw Api.forbidden("You can only read this book.");
        Store.Contact contact = q.integer("contact_id", 0) > 0 ? ContactApi.contact(s, q.user, q.integer("contact_id", 0), true) : null;
        Account a = new Account();
        a.bookId = b.id;
        a.ownerId = q.user.id;
        a.unitId = b.unitId;
        apply(a, q, true);
        a.id = s.nextId("account");
        s.accounts.put(a.id, a);
        if (contact != null) { contact.accountIds.add(a.id); contact.updated = Instant.now(); }
        return reply(s, a, q.user);
    }

    /** C1/C2 fields, checked before any is set: name, description, unit_id, type_id, exclude_from_total. */
    private static void apply(Account a, Req q, boolean isNew) {
        String name = q.str("name");
        if (name == null && (isNew || q.has("name"))) throw Api.bad("Account name is required.");
        if (name != null && name.length() > 100) throw Api.bad("The account name is too long (at most 100 characters).");
        int unit = q.integer("unit_id", 0), type = q.integer("type_id", 0);
        if (unit > 0 && Seeds.unit(unit) == null) throw Api.bad("Unknown unit: " + unit);
        if (type != 0 && !ACCOUNT_TYPES.contains(type)) throw Api.bad("Unknown account type: " + type);
        if (name != null) a.name = name;
        if (q.has("description")) a.description = q.raw("description").trim();
        if (unit > 0) a.unitId = unit;
        if (type != 0) a.typeId = type;
        if (q.has("exclude_from_total")) a.excludeFromTotal = q.flag("exclude_from_total");
        a.updated = Instant.now();
    }

    /** Single-account reply: {"account":ACC, "balance":TOT} (the client reads balance at the top level). */
    static JSONObject reply(Store s, Account a, User viewer) {
        JSONObject acc = accJson(s, a, viewer);
        return obj("account", acc, "balance", acc.opt("balance"));
    }

    /**
     * C3: the account with one page of booked items (item date desc, id desc) after the cursor last_id
     * (+ last_txn_date), page_size 50 (-1 = all). The first page adds upcoming, repeating and monthly_totals.
     */
    static JSONObject read(Store s, Req q) {
        Account a = account(s, q.user, q.varInt("id"), false);
        int size = q.integer("page_size", PAGE), lastId = q.integer("last_id", 0);
        if (size == 0) size = PAGE;
        Item cursor = lastId > 0 ? s.items.get(lastId) : null;
        Instant lastDate = cursor != null && cursor.itemDate != null ? cursor.itemDate    // the stored date wins
            : Api.parseDate(q.str("last_txn_date"), "last_txn_date");
        boolean first = lastId <= 0 && lastDate == null;
        List<Item> booked = new ArrayList<>(), upcoming = new ArrayList<>(), repeating = new ArrayList<>();
        for (Item i : s.itemsOf(a)) (i.booked() ? booked : i.repeatRule != null ? repeating : upcoming).add(i);
        booked.sort(NEWEST);
        JSONArray page = new JSONArray();
        Item last = null;
        boolean more = false;
        for (Item i : booked) {
            if (!first && (lastDate == null ? i.id >= lastId
                : i.itemDate.isAfter(lastDate) || i.itemDate.equals(lastDate) && i.id >= lastId)) continue;
            if (size > 0 && page.length() == size) { more = true; break; }
            page.put(itemJson(s, i));
            last = i;
        }
        JSONObject acc = accJson(s, a, q.user);
        Api.put(acc, "item", page);
        if (first) {
            upcoming.sort(Comparator.comparing((Item i) -> i.dueDate));
            Api.put(acc, "upcoming", items(s, upcoming));
            Api.put(acc, "repeating", items(s, repeating));
            Api.put(acc, "monthly_totals", monthlyTotals(booked));
        }
        int typeFilter = q.integer("type_filter", 1);
        Api.put(acc, "next_page", obj("last_txn_id", last != null ? last.id : lastId,
            "last_txn_date", Api.date(last != null ? last.itemDate : lastDate),
            "type_filter", more ? (typeFilter >= 0 && typeFilter <= 2 ? typeFilter : 1) : -1));
        return obj("account", acc, "balance", acc.opt("balance"));
    }

    /** [{month "yyyy-MM", total, positive_total, negative_total}] over booked items, newest month first. */
    private static JSONArray monthlyTotals(List<Item> booked) {
        Map<String, double[]> months = new TreeMap<>(Comparator.reverseOrder());
        for (Item i : booked)
            add(months.computeIfAbsent(i.itemDate.atZone(ZoneOffset.UTC).toString().substring(0, 7), k -> new double[2]), i.amount);
        JSONArray out = new JSONArray();
        months.forEach((m, t) -> out.put(obj("month", m, "total", round(t[0] + t[1]),
            "positive_total", round(t[0]), "negative_total", round(t[1]))));
        return out;
    }

    /**
     * I1: an entry on account_id, amount signed for that account. With target_account a counter leg is
     * posted there: -amount in the same unit, else -sign(amount) * target_amount (or the seed rate). With
     * upcoming_type 1/2 the entry is upcoming on deadline; a repeat_rule makes it a template whose first
     * occurrence is materialised at once (repeating_txn_id = the template).
     */
    static JSONObject addItem(Store s, Req q) {
        if (!q.has("account_id")) throw Api.bad("account_id is required.");
        Account a = account(s, q.user, q.integer("account_id", 0), true);
        double amount = number(q, "amount");
        if (amount == 0) throw Api.bad("Enter an amount.");
        String type = q.str("type");
        if (type != null && !ONE_SIDED.contains(type) && !TWO_SIDED.contains(type)) throw Api.bad("Unknown entry type: " + type);
        String description = q.raw("description") == null ? "" : q.raw("description").trim();
        if (description.length() > 500) throw Api.bad("The description is too long (at most 500 characters).");
        int[] cat = CategoryApi.pick(s, q, a.bookId);
        Item p = new Item();
        p.authorId = q.user.id;
        p.type = type;
        p.description = description;
        if (cat != null) { p.catId = cat[0]; p.userCatId = cat[1]; }
        int upcoming = q.integer("upcoming_type", 0);
        if (upcoming == 1 || upcoming == 2) {
            p.upcoming = upcoming;
            p.dueDate = Api.parseDate(q.need("deadline", "Due date"), "deadline");
            p.repeatRule = q.str("repeat_rule");
            if (p.repeatRule != null && !p.repeatRule.matches(RULE)) throw Api.bad("Invalid repeat rule: " + p.repeatRule);
        } else {
            Instant date = Api.parseDate(q.str("item_date"), "item_date");
            p.itemDate = date != null ? date : Instant.now();
        }
        Account target = null;
        double targetAmount = 0;
        int targetId = q.integer("target_account", 0);
        if (targetId > 0) {
            target = account(s, q.user, targetId, true);
            if (target == a) throw Api.bad("The target account must be another account.");
            double ta = q.has("target_amount") ? Math.abs(number(q, "target_amount"))
                : Math.abs(amount) * rate(a.unitId, target.unitId);
            if (ta == 0) throw Api.bad("Enter the amount in the target account's unit (target_amount).");
            targetAmount = target.unitId == a.unitId ? -amount : -Math.signum(amount) * ta;
        }
        Item first = pair(s, p, a, amount, target, targetAmount);
        if (p.repeatRule != null) {                            // first occurrence of the template
            p.repeatRule = null;
            p.repeatingId = first.id;
            Item child = pair(s, p, a, amount, target, targetAmount);
            if (child.counterId > 0) s.items.get(child.counterId).repeatingId = first.counterId;
        }
        NotificationApi.item(s, "ITEM_ADDED", q.user, first);
        return obj("item", itemJson(s, first));
    }

    /** Stores a copy of {@code p} on {@code a}, and its counter leg on {@code target} when given. */
    private static Item pair(Store s, Item p, Account a, double amount, Account target, double targetAmount) {
        Item i = store(s, p, a, amount);
        if (target != null) {
            Item c = store(s, p, target, targetAmount);
            c.mirror = true;
            c.counterId = i.id;
            i.counterId = c.id;
        }
        return i;
    }

    private static Item store(Store s, Item p, Account a, double amount) {
        Item i = new Item();
        i.id = s.nextId("item");
        i.accountId = a.id;
        i.amount = round(amount);
        i.authorId = p.authorId; i.type = p.type; i.description = p.description;
        i.catId = p.catId; i.userCatId = p.userCatId; i.repeatingId = p.repeatingId;
        i.upcoming = p.upcoming; i.itemDate = p.itemDate; i.dueDate = p.dueDate; i.repeatRule = p.repeatRule;
        s.items.put(i.id, i);
        a.updated = Instant.now();
        return i;
    }

    // ---- shapes ----

    /** {positive, negative, total} over booked items and upcoming_total over pending ones: {pos, neg, up}. */
    static double[] sums(Store s, Account a) {
        double[] t = new double[3];
        for (Item i : s.itemsOf(a)) {
            if (i.booked()) add(t, i.amount);
            else if (i.pending()) t[2] += i.amount;
        }
        return t;
    }

    /** The ACC shape with its balance TOT inside (list elements carry it there), its linked contacts and sharing. */
    static JSONObject accJson(Store s, Account a, User viewer) {
        Book b = s.books.get(a.bookId);
        double[] t = sums(s, a);
        JSONObject acc = obj("id", a.id, "book_id", a.bookId, "name", a.name, "description", a.description,
            "type_id", a.typeId, "status", a.status, "privilege", Math.max(1, s.accountRole(a, viewer)),
            "exclude_from_total", a.excludeFromTotal, "reversed_share", a.reversed,
            "creation_date", Api.date(a.created), "update_date", Api.date(a.updated),
            "duedate_tbalance", round(t[2]), "saving_sum", 0,
            "unit", Seeds.unitJson(Seeds.unit(a.unitId), Seeds.unit(b.unitId)),
            "balance", obj("positive", round(t[0]), "negative", round(t[1]), "total", round(t[0] + t[1]),
                "upcoming_total", round(t[2])), "contact", ContactApi.ofAccount(s, a));
        ShareApi.addSharing(s, a, viewer, acc);
        return acc;
    }

    static JSONArray items(Store s, List<Item> list) {
        JSONArray out = new JSONArray();
        for (Item i : list) out.put(itemJson(s, i));
        return out;
    }

    /** The ITEM shape; camount is the amount in the book's unit (0 when it cannot be converted). */
    static JSONObject itemJson(Store s, Item i) {
        Account a = s.accounts.get(i.accountId);
        Book b = s.books.get(a.bookId);
        User author = s.users.get(i.authorId);
        int cat = CategoryApi.of(i);
        JSONObject j = obj("id", i.id, "account_id", i.accountId, "amount", i.amount,
            "camount", round(i.amount * rate(a.unitId, b.unitId)), "description", i.description, "type", i.type,
            "item_date", Api.date(i.itemDate), "due_date", Api.date(i.dueDate), "is_upcoming", i.upcoming,
            "repeat_rule", i.repeatRule, "cat_id", i.catId, "category", cat != 0 ? CategoryApi.json(s, a.bookId, cat) : null,
            "creation_date", Api.date(i.created), "update_date", Api.date(i.updated), "files", FileApi.of(s, i),
            "user", author == null ? null : obj("id", author.id, "name", author.name, "surname", author.surname));
        if (i.repeatingId > 0) Api.put(j, "repeating_txn_id", i.repeatingId);
        Item c = i.counterId > 0 ? s.items.get(i.counterId) : null;
        if (c != null) {
            Account ca = s.accounts.get(c.accountId);
            Api.put(j, "counter_item", obj("id", c.id, "amount", c.amount, "account_id", ca.id, "account_name", ca.name,
                "type", c.type, "is_source", c.amount < 0, "unit", Seeds.unitJson(Seeds.unit(ca.unitId), Seeds.unit(b.unitId))));
        }
        return j;
    }

    // ---- numbers ----

    /** What one {@code from} is worth in {@code to}: 1 for the same unit, the seed rate for currencies, else 0. */
    static double rate(int from, int to) {
        return from == to ? 1 : Seeds.rate(Seeds.unit(from), Seeds.unit(to));
    }

    /** Adds v to t[0] (positive) or t[1] (negative). */
    static void add(double[] t, double v) { if (v > 0) t[0] += v; else t[1] += v; }

    static double round(double v) { return Math.round(v * 1e6) / 1e6; }

    static double number(Req q, String k) {
        String v = q.need(k, k);
        try {
            double d = Double.parseDouble(v);
            if (Double.isNaN(d) || Double.isInfinite(d)) throw new NumberFormatException();
            return d;
        } catch (NumberFormatException e) {
            throw Api.bad(k + " must be a number.");
        }
    }
}
