// Replacement for the app's backend, which cannot be had: inventory, V1–V3 products (GET /inventory/product/list,
// GET /book/inventory/product, POST /inventory/product), V4 (read by SearchApi's GET /inventory/invoice) and V6
// invoices (POST /inventory/invoice), V7/V8 their lines (POST/DELETE /inventory/txn). An invoice's total is
// counted from its lines: quantity × the product's sale price, plus the product's VAT. One with an account is
// posted there as an entry. A product's stock is the sum of its lines: bills add, sales take away.
package server;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import server.Api.Req;
import server.Store.Account;
import server.Store.Book;
import server.Store.Invoice;
import server.Store.InvoiceItem;
import server.Store.Item;
import server.Store.Product;
import server.Store.User;

import static server.Api.obj;

final class InventoryApi {
    private InventoryApi() {}

    static void register(Api.Router r, Store s) {
        r.add("GET", "/inventory/product/list", true, q -> {
            Book b = book(s, q.user, q.integer("book_id", 0), false);
            JSONArray list = new JSONArray();
            for (Product p : s.products.values()) if (p.bookId == b.id && p.status != -1) list.put(productJson(s, p));
            return obj("product", list);
        });
        r.add("GET", "/book/inventory/product", true, q -> single(s, product(s, q.user, q.integer("id", 0), false)));
        r.add("POST", "/inventory/product", true, q -> single(s, saveProduct(s, q)));
        r.add("POST", "/inventory/invoice", true, q -> obj("invoice", invoiceJson(s, saveInvoice(s, q), q.user)));
        r.add("POST", "/inventory/txn", true, q -> obj("item", lineJson(s, addLine(s, q))));
        r.add("DELETE", "/inventory/txn", true, q -> {
            InvoiceItem line = s.invoiceItems.get(q.integer("id", 0));
            if (line == null || line.deleted) throw Api.notFound("Invoice line " + q.str("id") + " not found.");
            Invoice v = invoice(s, q.user, line.invoiceId, true);
            line.deleted = true;
            recount(s, v, q.user, false);
            return obj("item", lineJson(s, line));
        });
    }

    /** The book {@code id} as BookApi reads it, when the user sees it ({@code write}: and may change it). */
    static Book book(Store s, User u, int id, boolean write) {
        return access(s, u, BookApi.visibleBook(s, u, id), write);
    }

    private static Book access(Store s, User u, Book b, boolean write) {
        if (write) return CategoryApi.writable(s, u, b);
        if (s.role(b, u) == 0) throw Api.forbidden("You have no access to this book.");
        return b;
    }

    static Product product(Store s, User u, int id, boolean write) {
        Product p = s.products.get(id);
        if (p == null) throw Api.notFound("Product " + id + " not found.");
        access(s, u, s.books.get(p.bookId), write);
        return p;
    }

    static Invoice invoice(Store s, User u, int id, boolean write) {
        Invoice v = s.invoices.get(id);
        if (v == null) throw Api.notFound("Invoice " + id + " not found.");
        access(s, u, s.books.get(v.bookId), write);
        return v;
    }

    /** V4: by id, or by the entry it was posted as (acc_txn_id). */
    static JSONObject read(Store s, Req q) {
        int txn = q.integer("acc_txn_id", 0);
        if (txn <= 0) return obj("invoice", invoiceJson(s, invoice(s, q.user, q.integer("id", 0), false), q.user));
        for (Invoice v : s.invoices.values())
            if (v.txnId == txn) return obj("invoice", invoiceJson(s, invoice(s, q.user, v.id, false), q.user));
        throw Api.notFound("No invoice for entry " + txn + ".");
    }

    /**
     * V3: with id the product changes, else book_id gets a new one. name (required), description, short_info,
     * barcode, unit_id, price_unit_id (a currency; the book's by default), price_in, price_out, vat_ratio (a
     * fraction, kept as percent); all checked before any is set.
     */
    static Product saveProduct(Store s, Req q) {
        Product p = q.integer("id", 0) > 0 ? product(s, q.user, q.integer("id", 0), true) : null;
        Book b = p != null ? s.books.get(p.bookId) : book(s, q.user, q.integer("book_id", 0), true);
        String name = q.str("name") != null ? q.str("name") : p == null ? null : p.name;
        if (name == null) throw Api.bad("Product name is required.");
        if (name.length() > 200) throw Api.bad("The product name is too long (at most 200 characters).");
        int unit = q.integer("unit_id", p == null ? 0 : p.unitId), priceUnit = q.integer("price_unit_id", p == null ? b.unitId : p.priceUnitId);
        if (unit != 0 && Seeds.unit(unit) == null) throw Api.bad("Unknown unit: " + unit);
        if (Seeds.unit(priceUnit) == null || !Seeds.unit(priceUnit).currency()) throw Api.bad("Unknown currency: " + priceUnit);
        double in = q.has("price_in") ? AccountApi.number(q, "price_in") : p == null ? 0 : p.priceIn;
        double out = q.has("price_out") ? AccountApi.number(q, "price_out") : p == null ? 0 : p.priceOut;
        double vat = q.has("vat_ratio") ? AccountApi.number(q, "vat_ratio") * 100 : p == null ? 0 : p.vat;
        if (in < 0 || out < 0) throw Api.bad("Prices cannot be negative.");
        if (vat < 0 || vat > 100) throw Api.bad("VAT must be 0 to 100 percent.");
        if (p == null) {
            p = new Product();
            p.id = s.nextId("product");
            p.bookId = b.id; p.userId = q.user.id;
            s.products.put(p.id, p);
        }
        p.name = name; p.unitId = unit; p.priceUnitId = priceUnit; p.priceIn = in; p.priceOut = out; p.vat = AccountApi.round(vat);
        if (q.has("description")) p.description = q.raw("description").trim();
        if (q.has("short_info")) p.shortInfo = q.raw("short_info").trim();
        if (q.has("barcode")) p.barcode = q.raw("barcode").trim();
        p.updated = Instant.now();
        return p;
    }

    /**
     * V6: with id the invoice changes, else book_id gets a new one: type 1 sale / 2 bill, status -1..3, unit_id,
     * account_id or txn_id, order_date, items [{id (a line of it; none: a new line without product), amount,
     * detail, status}]. The total is counted again; the first save with an account posts the entry there.
     */
    static Invoice saveInvoice(Store s, Req q) {
        Invoice v = q.integer("id", 0) > 0 ? invoice(s, q.user, q.integer("id", 0), true) : null;
        Book b = v != null ? s.books.get(v.bookId) : book(s, q.user, q.integer("book_id", 0), true);
        int type = q.integer("type", v == null ? 1 : v.type), status = q.integer("status", v == null ? 0 : v.status);
        int unit = q.integer("unit_id", v == null ? b.unitId : v.unitId);
        if (type != 1 && type != 2) throw Api.bad("Invalid invoice type: " + type);
        if (status < -1 || status > 3) throw Api.bad("Invalid invoice status: " + status);
        if (Seeds.unit(unit) == null || !Seeds.unit(unit).currency()) throw Api.bad("Unknown currency: " + unit);
        Account a = q.integer("account_id", 0) > 0 ? AccountApi.account(s, q.user, q.integer("account_id", 0), true) : null;
        if (a != null && a.bookId != b.id) throw Api.bad("The account \"" + a.name + "\" belongs to another book.");
        Item txn = q.integer("txn_id", 0) > 0 ? ItemApi.item(s, q.user, q.integer("txn_id", 0), true) : null;
        Instant order = Api.parseDate(q.str("order_date"), "order_date");
        JSONArray items = q.params.optJSONArray("items");
        List<Req> lines = new ArrayList<>();
        for (int i = 0; items != null && i < items.length(); i++) {
            Req line = new Req("POST", "", items.optJSONObject(i) == null ? new JSONObject() : items.optJSONObject(i), null);
            InvoiceItem old = s.invoiceItems.get(line.integer("id", 0));
            if (line.integer("id", 0) > 0 && (v == null || old == null || old.deleted || old.invoiceId != v.id))
                throw Api.bad("Line " + line.str("id") + " is not on this invoice.");
            AccountApi.number(line, "amount");
            lines.add(line);
        }
        if (v == null) {
            v = new Invoice();
            v.id = s.nextId("invoice");
            v.bookId = b.id; v.userId = q.user.id;
            s.invoices.put(v.id, v);
        }
        v.type = type; v.status = status; v.unitId = unit;
        if (a != null) v.accountId = a.id;
        if (txn != null) v.txnId = txn.id;
        if (order != null) v.orderDate = order;
        for (Req line : lines) {
            InvoiceItem l = line.integer("id", 0) > 0 ? s.invoiceItems.get(line.integer("id", 0)) : newLine(s, v, q.user, 0);
            l.amount = AccountApi.number(line, "amount");
            l.description = line.raw("detail") == null ? l.description : line.raw("detail").trim();
            l.status = line.integer("status", l.status);
        }
        v.updated = Instant.now();
        recount(s, v, q.user, true);
        return v;
    }

    /** V7: a line of invoice_id: product_id (of the same book), amount (the quantity), type, status. */
    static InvoiceItem addLine(Store s, Req q) {
        Invoice v = invoice(s, q.user, q.integer("invoice_id", 0), true);
        Product p = q.integer("product_id", 0) > 0 ? product(s, q.user, q.integer("product_id", 0), false) : null;
        if (p != null && p.bookId != v.bookId) throw Api.bad("The product \"" + p.name + "\" belongs to another book.");
        double amount = AccountApi.number(q, "amount");
        if (amount == 0) throw Api.bad("Enter a quantity.");
        InvoiceItem l = newLine(s, v, q.user, p == null ? 0 : p.id);
        l.amount = amount;
        l.type = q.str("type");
        l.status = q.integer("status", 1);
        recount(s, v, q.user, false);
        return l;
    }

    private static InvoiceItem newLine(Store s, Invoice v, User u, int productId) {
        InvoiceItem l = new InvoiceItem();
        l.id = s.nextId("invoice_item");
        l.invoiceId = v.id;
        l.userId = u.id;
        l.productId = productId;
        s.invoiceItems.put(l.id, l);
        return l;
    }

    /**
     * Counts the invoice's total from its lines and brings its entry in line: a sale enters the account
     * (income_inventory), a bill leaves it (expense_inventory). {@code post}: an invoice with an account, a
     * total and no entry yet gets one.
     */
    static void recount(Store s, Invoice v, User u, boolean post) {
        double total = 0;
        for (InvoiceItem l : s.invoiceItems.values()) {
            Product p = s.products.get(l.productId);
            if (l.invoiceId == v.id && !l.deleted && p != null) total += l.amount * p.priceOut * (1 + p.vat / 100);
        }
        v.total = AccountApi.round(total);
        Item e = v.txnId > 0 ? s.items.get(v.txnId) : null;
        boolean added = e == null || e.deleted;
        if (added && !(post && v.accountId > 0 && v.total != 0)) return;
        if (added) {
            e = new Item();
            e.id = s.nextId("item");
            e.authorId = u.id;
            e.description = "Invoice " + v.id;
            s.items.put(e.id, e);
            v.txnId = e.id;
        }
        if (v.accountId > 0) e.accountId = v.accountId;
        e.amount = v.type == 2 ? -v.total : v.total;
        e.type = v.type == 2 ? "expense_inventory" : "income_inventory";
        e.itemDate = v.orderDate != null ? v.orderDate : e.itemDate != null ? e.itemDate : Instant.now();
        e.updated = Instant.now();
        s.accounts.get(e.accountId).updated = e.updated;
        NotificationApi.item(s, added ? "ITEM_ADDED" : "ITEM_UPDATED", u, e);
    }

    /** The product's stock: its lines on invoices that are not cancelled, bills adding and sales taking away. */
    static double stock(Store s, Product p) {
        double sum = 0;
        for (InvoiceItem l : s.invoiceItems.values()) {
            Invoice v = s.invoices.get(l.invoiceId);
            if (l.productId == p.id && !l.deleted && v.status != -1) sum += v.type == 2 ? l.amount : -l.amount;
        }
        return AccountApi.round(sum);
    }

    /** The single-product reply: {product:PROD, reserve:[{warehouse}]}. */
    static JSONObject single(Store s, Product p) {
        JSONObject j = productJson(s, p);
        return obj("product", j, "reserve", j.opt("reserve"));
    }

    /** The PROD shape (VAT in percent), with its stock as the one warehouse's reserve. */
    static JSONObject productJson(Store s, Product p) {
        Seeds.Unit base = Seeds.unit(s.books.get(p.bookId).unitId);
        JSONObject stock = obj("id", p.id, "book_id", p.bookId, "user_id", p.userId, "warehouse_id", 1, "min_level", 0,
            "max_level", 0, "amount", stock(s, p), "status", 1, "creation_date", Api.date(p.created), "update_date", Api.date(p.updated));
        return obj("id", p.id, "book_id", p.bookId, "user_id", p.userId, "name", p.name, "description", p.description,
            "short_info", p.shortInfo, "unit", Seeds.unitJson(Seeds.unit(p.unitId), base), "unit_id", p.unitId,
            "price_unit", Seeds.unitJson(Seeds.unit(p.priceUnitId), base), "price_unit_id", p.priceUnitId,
            "price_in", p.priceIn, "price_out", p.priceOut, "vat_ratio", p.vat, "barcode", p.barcode, "type", p.type,
            "status", p.status, "creation_date", Api.date(p.created), "update_date", Api.date(p.updated),
            "reserve", new JSONArray().put(obj("warehouse", stock)));
    }

    /** The II shape (flat; replies wrap it in "item"). */
    static JSONObject lineJson(Store s, InvoiceItem l) {
        Product p = s.products.get(l.productId);
        return obj("id", l.id, "book_id", s.invoices.get(l.invoiceId).bookId, "invoice_id", l.invoiceId, "user_id", l.userId,
            "amount", l.amount, "description", l.description, "type", l.type, "status", l.status,
            "product", p == null ? null : productJson(s, p));
    }

    /** The INV shape (flat; replies wrap it in "invoice") with its live lines. */
    static JSONObject invoiceJson(Store s, Invoice v, User viewer) {
        Account a = s.accounts.get(v.accountId);
        JSONArray lines = new JSONArray();
        for (InvoiceItem l : s.invoiceItems.values()) if (l.invoiceId == v.id && !l.deleted) lines.put(lineJson(s, l));
        return obj("id", v.id, "book_id", v.bookId, "user_id", v.userId, "type", v.type, "status", v.status,
            "txn_id", v.txnId > 0 ? v.txnId : null, "creation_date", Api.date(v.created), "update_date", Api.date(v.updated),
            "order_date", Api.date(v.orderDate), "total", v.total,
            "unit", Seeds.unitJson(Seeds.unit(v.unitId), Seeds.unit(s.books.get(v.bookId).unitId)), "unit_id", v.unitId,
            "account", a == null ? null : AccountApi.accJson(s, a, viewer), "account_id", a == null ? null : a.id, "items", lines);
    }
}
