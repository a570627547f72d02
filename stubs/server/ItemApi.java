// Replacement for the app's backend, which cannot be had: changes to entries, I2/I3 POST /item/{id} (edit,
// mark paid; both legs of a two-sided entry; the next occurrence of a repeating one), I4 DELETE /item/{id},
// and the book-wide lists I9 GET /book/{id}/upcoming and I10 GET /book/{id}/history. Entry changes are
// told to the other members of a shared book or account (NotificationApi).
package server;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import server.Api.Req;
import server.Store.Account;
import server.Store.Book;
import server.Store.Item;
import server.Store.User;

import static server.Api.obj;

final class ItemApi {
    private ItemApi() {}

    private static final Pattern RULE = Pattern.compile("(\\d*)([dwmy]);(?:(\\d+)([dwmy]))?");

    static void register(Api.Router r, Store s) {
        r.add("POST", "/item/{id}", true, q -> edit(s, q));
        r.add("DELETE", "/item/{id}", true, q -> delete(s, q));
        r.add("GET", "/book/{id}/upcoming", true, q -> upcoming(s, q));
        r.add("GET", "/book/{id}/history", true, q -> history(s, q));
    }

    /** A live entry whose account the user may see ({@code write}: change). */
    static Item item(Store s, User u, int id, boolean write) {
        Item i = s.items.get(id);
        if (i == null || i.deleted) throw Api.notFound("Entry " + id + " not found.");
        AccountApi.account(s, u, i.accountId, write);
        return i;
    }

    private static Item counter(Store s, Item i) {
        Item c = i.counterId > 0 ? s.items.get(i.counterId) : null;
        return c == null || c.deleted ? null : c;
    }

    /**
     * I2/I3: description, amount (signed for this leg; the counter leg gets -amount in the same unit, else
     * -sign(amount) × target_amount, or the seed rate, or its old size), cat_id/user_cat_id, then
     * upcoming_type+deadline (upcoming) or item_date (booked). Both legs change alike. Paying an occurrence
     * of a repeating entry materialises the next one. Everything is checked before anything is set.
     */
    static JSONObject edit(Store s, Req q) {
        Item i = item(s, q.user, q.varInt("id"), true), c = counter(s, i);
        Account a = s.accounts.get(i.accountId), ca = c == null ? null : AccountApi.account(s, q.user, c.accountId, true);
        Double amount = q.str("amount") == null ? null : AccountApi.number(q, "amount");
        if (amount != null && amount == 0) throw Api.bad("Enter an amount.");
        String description = q.raw("description") == null ? null : q.raw("description").trim();
        if (description != null && description.length() > 500) throw Api.bad("The description is too long (at most 500 characters).");
        int[] cat = CategoryApi.pick(s, q, a.bookId);
        int upcoming = q.integer("upcoming_type", 0);
        Instant due = upcoming == 1 || upcoming == 2 ? Api.parseDate(q.need("deadline", "Due date"), "deadline") : null;
        Instant date = due == null ? Api.parseDate(q.str("item_date"), "item_date") : null;
        if (i.repeatRule != null && date != null)
            throw Api.bad("A repeating entry stays upcoming. Mark one of its occurrences paid instead.");
        double other = 0;
        if (amount != null && c != null) {
            double ta = q.has("target_amount") ? Math.abs(AccountApi.number(q, "target_amount")) : 0;
            double rate = AccountApi.rate(a.unitId, ca.unitId);
            other = ca.unitId == a.unitId ? -amount
                : -Math.signum(amount) * (ta > 0 ? ta : rate > 0 ? Math.abs(amount) * rate : Math.abs(c.amount));
        }
        Instant oldDue = i.dueDate, now = Instant.now();
        boolean paid = i.upcoming > 0 && date != null && i.repeatingId > 0;
        for (Item leg : c == null ? List.of(i) : List.of(i, c)) {
            if (amount != null) leg.amount = AccountApi.round(leg == i ? amount : other);
            if (description != null) leg.description = description;
            if (cat != null) { leg.catId = cat[0]; leg.userCatId = cat[1]; }
            if (due != null) { leg.upcoming = upcoming; leg.dueDate = due; leg.itemDate = null; }
            else if (date != null) { leg.upcoming = 0; leg.itemDate = date; leg.dueDate = null; }
            leg.updated = now;
            s.accounts.get(leg.accountId).updated = now;
        }
        if (paid) nextOccurrence(s, i, oldDue);
        NotificationApi.item(s, "ITEM_UPDATED", q.user, i);
        return obj("item", AccountApi.itemJson(s, i));
    }

    /**
     * After an occurrence due on {@code due} is paid: unless the series still has a pending occurrence due
     * later, the next one (with the template's counter leg) is added, while it falls inside the rule's span
     * counted from the template's first due date ("m;6m": monthly for six months; no span: forever).
     */
    private static void nextOccurrence(Store s, Item paid, Instant due) {
        Item t = s.items.get(paid.repeatingId);
        if (t == null || t.deleted || t.repeatRule == null || due == null) return;
        for (Item x : s.items.values()) if (x.repeatingId == t.id && x.pending() && x.dueDate.isAfter(due)) return;
        Matcher m = RULE.matcher(t.repeatRule);
        if (!m.matches()) return;
        Instant next = plus(due, m.group(1).isEmpty() ? 1 : Integer.parseInt(m.group(1)), m.group(2));
        if (m.group(3) != null && !next.isBefore(plus(t.dueDate, Integer.parseInt(m.group(3)), m.group(4)))) return;
        Item tc = counter(s, t), child = occurrence(s, t, next), cc = tc == null ? null : occurrence(s, tc, next);
        if (cc != null) { child.counterId = cc.id; cc.counterId = child.id; }
    }

    private static Item occurrence(Store s, Item t, Instant due) {
        Item i = new Item();
        i.id = s.nextId("item");
        i.accountId = t.accountId; i.authorId = t.authorId; i.type = t.type; i.description = t.description;
        i.catId = t.catId; i.userCatId = t.userCatId; i.amount = t.amount; i.mirror = t.mirror;
        i.upcoming = t.upcoming; i.dueDate = due; i.repeatingId = t.id;
        s.items.put(i.id, i);
        return i;
    }

    private static Instant plus(Instant t, int n, String unit) {
        ZonedDateTime z = t.atZone(ZoneOffset.UTC);
        return (unit.equals("d") ? z.plusDays(n) : unit.equals("w") ? z.plusWeeks(n) : unit.equals("m") ? z.plusMonths(n) : z.plusYears(n)).toInstant();
    }

    /**
     * I4: deletes the entry; with delete_target=1 its counter leg too, otherwise the counter leg stays as a
     * plain entry (no counter_item). A repeating template takes its pending occurrences with it.
     */
    static JSONObject delete(Store s, Req q) {
        Item i = item(s, q.user, q.varInt("id"), true);
        boolean both = q.flag("delete_target");
        Item c = counter(s, i);
        if (both && c != null) AccountApi.account(s, q.user, c.accountId, true);
        NotificationApi.item(s, "ITEM_DELETED", q.user, i);
        remove(s, i, both);
        if (i.repeatRule != null)
            for (Item x : new ArrayList<>(s.items.values())) if (x.repeatingId == i.id && x.pending()) remove(s, x, both);
        return obj("item", AccountApi.itemJson(s, i));
    }

    private static void remove(Store s, Item i, boolean both) {
        Instant now = Instant.now();
        Item c = counter(s, i);
        i.deleted = true;
        i.updated = now;
        if (c == null) return;
        if (both) { c.deleted = true; c.updated = now; return; }
        c.counterId = 0; c.mirror = false; c.updated = now;
        i.counterId = 0;
    }

    // ---- book-wide lists ----

    /** I9: {item:[ITEM]} pending and confirmed upcoming entries of the book (not the templates), by due date. */
    static JSONObject upcoming(Store s, Req q) {
        Book b = BookApi.visibleBook(s, q.user, q.varInt("id"));
        List<Item> list = new ArrayList<>();
        for (Account a : s.accountsOf(b))
            if (a.status != -1) for (Item i : s.itemsOf(a)) if (i.pending() && oneLeg(s, b, i)) list.add(i);
        list.sort(Comparator.comparing((Item i) -> i.dueDate).thenComparingInt(i -> i.id));
        return obj("item", listed(s, list, q.user));
    }

    /**
     * I10: {item:[ITEM]} booked entries of the book matching the filter (txn_type, account_id,
     * account_type, nested_cat_id, start_date, end_date), sorted by sort (date, update, alphabetic,
     * amount, price) and sd (default date desc), page_size 50 after the entry last_id. Without an
     * account filter a two-sided entry shows once (its posted leg).
     */
    static JSONObject history(Store s, Req q) {
        Book b = BookApi.visibleBook(s, q.user, q.varInt("id"));
        int accountId = q.integer("account_id", 0), size = q.integer("page_size", AccountApi.PAGE), lastId = q.integer("last_id", 0);
        Set<Integer> types = ReportApi.accountTypes(q.str("account_type"));
        String txn = q.str("txn_type");
        Integer cat = q.str("nested_cat_id") == null ? null : q.integer("nested_cat_id", 0);
        Instant from = Api.parseDate(q.str("start_date"), "start_date"), to = Api.parseDate(q.str("end_date"), "end_date");
        List<Item> list = new ArrayList<>();
        for (Account a : s.accountsOf(b)) {
            if (a.status == -1 || accountId > 0 && a.id != accountId || types != null && !types.contains(a.typeId)) continue;
            for (Item i : s.itemsOf(a))
                if (i.booked() && (from == null || !i.itemDate.isBefore(from)) && (to == null || !i.itemDate.isAfter(to))
                        && ReportApi.matches(txn, i) && (cat == null || CategoryApi.contains(s, i, cat))
                        && (accountId > 0 || oneLeg(s, b, i))) list.add(i);
        }
        String sort = q.str("sort") == null ? "date" : q.str("sort");
        Comparator<Item> key = switch (sort) {
            case "update" -> Comparator.comparing((Item i) -> i.updated);
            case "alphabetic" -> Comparator.comparing((Item i) -> i.description, String.CASE_INSENSITIVE_ORDER);
            case "amount", "price" -> Comparator.comparingDouble((Item i) -> Math.abs(i.amount));
            case "date" -> Comparator.comparing((Item i) -> i.itemDate);
            default -> throw Api.bad("Invalid sort: " + sort);
        };
        Comparator<Item> order = key.thenComparingInt(i -> i.id);
        if (!"asc".equals(q.str("sd"))) order = order.reversed();
        list.sort(order);
        Item cursor = lastId > 0 ? s.items.get(lastId) : null;
        List<Item> page = new ArrayList<>();
        for (Item i : list) {
            if (lastId > 0 && (cursor != null ? order.compare(i, cursor) <= 0 : i.id >= lastId)) continue;
            if (size > 0 && page.size() == size) break;
            page.add(i);
        }
        return obj("item", listed(s, page, q.user));
    }

    /** Leaves out the mirror leg of a pair whose posted leg is listed too (same book, account not deleted). */
    static boolean oneLeg(Store s, Book b, Item i) {
        Item c = i.mirror ? counter(s, i) : null;
        Account ca = c == null ? null : s.accounts.get(c.accountId);
        return ca == null || ca.bookId != b.id || ca.status == -1;
    }

    /** ITEMs, each with a small ACC (no balance) so a book-wide list can name the account. */
    static JSONArray listed(Store s, List<Item> list, User viewer) {
        JSONArray out = new JSONArray();
        for (Item i : list) {
            Account a = s.accounts.get(i.accountId);
            Book b = s.books.get(a.bookId);
            out.put(Api.put(AccountApi.itemJson(s, i), "account", obj("id", a.id, "book_id", a.bookId, "name", a.name,
                "type_id", a.typeId, "status", a.status, "privilege", Math.max(1, s.accountRole(a, viewer)),
                "unit", Seeds.unitJson(Seeds.unit(a.unitId), Seeds.unit(b.unitId)))));
        }
        return out;
    }
}
