// Replacement for the app's backend, which cannot be had: R4 GET /search (a book's accounts, entries or
// notes holding a text), and V5/V9 (a book's invoices, its products holding a text) from InventoryApi's data.
package server;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import server.Api.Req;
import server.Store.Account;
import server.Store.Book;
import server.Store.Item;
import server.Store.Note;

import static server.Api.obj;

final class SearchApi {
    static final int PAGE = 50;

    private SearchApi() {}

    static void register(Api.Router r, Store s) {
        r.add("GET", "/search", true, q -> search(s, q));
        r.add("GET", "/inventory/invoice", true, q -> q.has("id") || q.has("acc_txn_id") ? InventoryApi.read(s, q) : invoices(s, q));
        r.add("GET", "/inventory/search", true, q -> products(s, q));
    }

    /**
     * R4: SNAP by st: acc (default) {account:[ACC]}: live accounts the user sees whose name or description
     * holds q, of account_type, by name (sort alphabetic/date/update, sd), PAGE from offset; txn
     * {transaction:[ITEM]}: booked entries whose description or category holds q, matching the filter
     * (txn_type, account_id, nested_cat_id, start_date, end_date), newest first; note {note:[NOTE]}: live
     * notes whose body holds q, newest first. params echo the query (offset: where the next page starts).
     */
    static JSONObject search(Store s, Req q) {
        Book b = BookApi.visibleBook(s, q.user, q.integer("book_id", 0));
        String text = q.str("q") == null ? "" : q.str("q").toLowerCase(), st = q.str("st") == null ? "acc" : q.str("st");
        Set<Integer> types = ReportApi.accountTypes(q.str("account_type"));
        int accountId = q.integer("account_id", 0), offset = Math.max(0, q.integer("offset", 0));
        JSONObject params = obj("q", q.str("q"), "type", st, "account_type", q.str("account_type"), "book_id", b.id,
            "sort", q.str("sort"), "sd", q.str("sd"), "offset", 0, "no_more_data", 1);
        List<Account> accounts = new ArrayList<>();
        for (Account a : s.accountsOf(b))
            if (a.status != -1 && s.accountRole(a, q.user) > 0 && (types == null || types.contains(a.typeId))
                    && (accountId <= 0 || a.id == accountId)) accounts.add(a);
        switch (st) {
            case "acc" -> {
                accounts.removeIf(a -> !(a.name + " " + a.description).toLowerCase().contains(text));
                Comparator<Account> order = switch (q.str("sort") == null ? "alphabetic" : q.str("sort")) {
                    case "date" -> Comparator.comparing((Account a) -> a.created);
                    case "update" -> Comparator.comparing((Account a) -> a.updated);
                    default -> Comparator.comparing((Account a) -> a.name, String.CASE_INSENSITIVE_ORDER);
                };
                accounts.sort("desc".equals(q.str("sd")) ? order.reversed() : order);
                JSONArray list = new JSONArray();
                for (int i = offset; i < accounts.size() && list.length() < PAGE; i++) list.put(AccountApi.accJson(s, accounts.get(i), q.user));
                Api.put(params, "offset", offset + list.length());
                Api.put(params, "no_more_data", Api.bit(offset + list.length() >= accounts.size()));
                return obj("account", list, "params", params);
            }
            case "txn" -> {
                String txn = q.str("txn_type");
                Integer cat = q.str("nested_cat_id") == null ? null : q.integer("nested_cat_id", 0);
                Instant from = Api.parseDate(q.str("start_date"), "start_date"), to = Api.parseDate(q.str("end_date"), "end_date");
                List<Item> found = new ArrayList<>();
                for (Account a : accounts)
                    for (Item i : s.itemsOf(a)) {
                        JSONObject c = CategoryApi.of(i) != 0 ? CategoryApi.json(s, b.id, CategoryApi.of(i)) : null;
                        String words = i.description + " " + (c == null ? "" : c.optString("name"));
                        if (i.booked() && ItemApi.oneLeg(s, b, i) && words.toLowerCase().contains(text) && ReportApi.matches(txn, i)
                                && (cat == null || CategoryApi.contains(s, i, cat))
                                && (from == null || !i.itemDate.isBefore(from)) && (to == null || !i.itemDate.isAfter(to))) found.add(i);
                    }
                found.sort(Comparator.comparing((Item i) -> i.itemDate).thenComparingInt(i -> i.id).reversed());
                return obj("transaction", ItemApi.listed(s, found, q.user), "params", params);
            }
            case "note" -> {
                JSONArray list = new JSONArray();
                List<Note> notes = new ArrayList<>(s.notes.values());
                for (int i = notes.size() - 1; i >= 0; i--) {
                    Note n = notes.get(i);
                    if (n.bookId == b.id && !n.cn && n.status != 0 && n.body.toLowerCase().contains(text)) list.put(NoteApi.json(s, n));
                }
                return obj("note", list, "params", params);
            }
            default -> throw Api.bad("Invalid st: " + st + " (acc, txn or note).");
        }
    }

    /** V5: SNAP {invoice:[INV]}: the book's invoices, newest first (one id with V4, by id or acc_txn_id). */
    static JSONObject invoices(Store s, Req q) {
        Book b = BookApi.visibleBook(s, q.user, q.integer("book_id", 0));
        JSONArray list = new JSONArray();
        List<Store.Invoice> all = new ArrayList<>(s.invoices.values());
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).bookId == b.id) list.put(InventoryApi.invoiceJson(s, all.get(i), q.user));
        return obj("invoice", list, "params", obj("q", q.str("q"), "type", "invoice", "book_id", b.id, "offset", 0, "no_more_data", 1));
    }

    /** V9: SNAP {product:[PROD]}: the book's live products whose name, description, code or barcode holds q, by name. */
    static JSONObject products(Store s, Req q) {
        Book b = BookApi.visibleBook(s, q.user, q.integer("book_id", 0));
        String text = q.str("q") == null ? "" : q.str("q").toLowerCase();
        List<Store.Product> found = new ArrayList<>();
        for (Store.Product p : s.products.values())
            if (p.bookId == b.id && p.status != -1
                    && String.join(" ", p.name, p.description, p.shortInfo, p.barcode).toLowerCase().contains(text)) found.add(p);
        found.sort(Comparator.comparing((Store.Product p) -> p.name, String.CASE_INSENSITIVE_ORDER));
        JSONArray list = new JSONArray();
        for (Store.Product p : found) list.put(InventoryApi.productJson(s, p));
        return obj("product", list, "params", obj("q", q.str("q"), "type", "product", "book_id", b.id, "offset", 0, "no_more_data", 1));
    }
}
