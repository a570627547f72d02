// Replacement for the app's backend, which cannot be had: categories, K1 GET /book/category (the built-in
// seeds with the book's overrides, plus the book's custom ones), K2/K3 POST /book/category, K4 POST
// /cat/{id}/hide|unhide, K5 DELETE /book/category; the CAT shape items and reports use, and budget_exceeded.
// Ids: one space. Custom ids start above CUSTOM_BASE and go out positive with custom=1 (the client negates
// them); inside the server a "signed" id is the built-in id, or -id for a custom one, 0 = uncategorized.
package server;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import server.Api.Req;
import server.Store.Account;
import server.Store.Book;
import server.Store.Category;
import server.Store.Item;
import server.Store.User;

import static server.Api.obj;

final class CategoryApi {
    private CategoryApi() {}

    static final int CUSTOM_BASE = 1000;

    static void register(Api.Router r, Store s) {
        r.add("GET", "/book/category", true, q -> list(s, q));
        r.add("POST", "/book/category", true, q -> save(s, q));
        r.add("POST", "/cat/{id}/hide", true, q -> hide(s, q, true));
        r.add("POST", "/cat/{id}/unhide", true, q -> hide(s, q, false));
        r.add("DELETE", "/book/category", true, q -> delete(s, q));
    }

    /** K1: {limit, used, category:[CAT]}; limit/used = the custom-category quota. One built-in set serves ut c and p. */
    static JSONObject list(Store s, Req q) {
        Book b = BookApi.visibleBook(s, q.user, q.integer("book_id", 0));
        q.user.categoryBookId = b.id;                     // K4 on a built-in category applies to this book
        JSONArray list = new JSONArray();
        for (Seeds.Cat c : Seeds.CATEGORIES) list.put(json(s, b.id, c.id()));
        List<Category> own = customs(s, b);
        for (Category c : own) list.put(json(s, b.id, -c.id));
        return obj("limit", Store.CATEGORY_LIMIT, "used", own.size(), "category", list);
    }

    /**
     * K3 with mirror_id: the book's override of a built-in category (limit, hidden). K3 with cat_id: a
     * custom category's name, parent_id, icon, limit. K2 otherwise: a new custom category in book_id,
     * refused with PLAN_LIMIT past the quota. parent_id ≤ 0 = top level.
     */
    static JSONObject save(Store s, Req q) {
        double limit = limit(q);
        if (q.has("mirror_id")) {
            Book b = writable(s, q.user, BookApi.visibleBook(s, q.user, q.integer("book_id", 0)));
            int id = q.integer("mirror_id", 0);
            if (Seeds.category(id) == null) throw Api.notFound("Built-in category " + id + " not found.");
            Category o = override(s, b.id, id);
            if (limit >= 0) o.limit = limit;
            if (q.has("hidden")) o.hidden = q.flag("hidden");
            return json(s, b.id, id);
        }
        Category c = q.has("cat_id") ? custom(s, q.user, q.integer("cat_id", 0)) : null;
        Book b = c != null ? s.books.get(c.bookId) : writable(s, q.user, BookApi.visibleBook(s, q.user, q.integer("book_id", 0)));
        if (c == null && customs(s, b).size() >= Store.CATEGORY_LIMIT)
            throw Api.fail(Api.PLAN_LIMIT, 402, "This book has " + Store.CATEGORY_LIMIT + " categories, the most your plan allows.");
        String name = q.str("name");
        if (name == null && (c == null || q.has("name"))) throw Api.bad("Category name is required.");
        if (name != null && name.length() > 100) throw Api.bad("The category name is too long (at most 100 characters).");
        int parent = q.has("parent_id") ? parent(s, b, c, q.integer("parent_id", -1)) : c == null ? -1 : c.parentId;
        if (c == null) {
            c = new Category();
            c.id = CUSTOM_BASE + s.nextId("category");
            c.bookId = b.id;
            s.categories.put(c.id, c);
        }
        if (name != null) c.name = name;
        c.parentId = parent;
        if (q.has("icon")) c.icon = q.raw("icon").trim();
        if (q.has("description")) c.description = q.raw("description").trim();
        if (limit >= 0) c.limit = limit;
        return json(s, b.id, -c.id);
    }

    /** K4: id signed (negative = custom); a built-in one is hidden in the book of the user's last K1 list. */
    static JSONObject hide(Store s, Req q, boolean hidden) {
        int id = Math.abs(q.varInt("id"));
        if (s.categories.containsKey(id)) {
            Category c = custom(s, q.user, id);
            c.hidden = hidden;
            return json(s, c.bookId, -c.id);
        }
        if (Seeds.category(id) == null) throw Api.notFound("Category " + id + " not found.");
        Book b = writable(s, q.user, BookApi.visibleBook(s, q.user, q.user.categoryBookId));
        override(s, b.id, id).hidden = hidden;
        return json(s, b.id, id);
    }

    /** K5: deletes a custom category; its entries become uncategorized, its subcategories top level. */
    static JSONObject delete(Store s, Req q) {
        int id = Math.abs(q.integer("cat_id", 0));
        if (!s.categories.containsKey(id) && Seeds.category(id) != null)
            throw Api.bad("A built-in category cannot be deleted. Hide it instead.");
        Category c = custom(s, q.user, id);
        c.deleted = true;
        for (Item i : s.items.values()) if (i.userCatId == c.id) i.userCatId = 0;
        for (Category k : s.categories.values()) if (k.parentId == c.id) k.parentId = -1;
        return json(s, c.bookId, -c.id);
    }

    // ---- lookups ----

    /** The book's live custom categories. */
    static List<Category> customs(Store s, Book b) {
        List<Category> out = new ArrayList<>();
        for (Category c : s.categories.values()) if (c.bookId == b.id && !c.deleted) out.add(c);
        return out;
    }

    /** A live custom category (id unsigned) of a book the user may change. */
    private static Category custom(Store s, User u, int id) {
        Category c = s.categories.get(Math.abs(id));
        if (c == null || c.deleted) throw Api.notFound("Category " + id + " not found.");
        writable(s, u, s.books.get(c.bookId));
        return c;
    }

    static Book writable(Store s, User u, Book b) {
        int role = s.role(b, u);
        if (role == 0) throw Api.forbidden("You have no access to this book.");
        if (role == 3) throw Api.forbidden("You can only read this book.");
        return b;
    }

    private static Category override(Store s, int bookId, int id) {
        return s.overrides.computeIfAbsent(bookId + ":" + id, k -> {
            Category o = new Category();
            o.id = id;
            o.bookId = bookId;
            return o;
        });
    }

    /** A parent must be a top-level category (built-in, or custom of the same book), not itself, and a category with children stays top level. */
    private static int parent(Store s, Book b, Category c, int p) {
        if (p <= 0) return -1;
        Seeds.Cat seed = Seeds.category(p);
        Category k = s.categories.get(p);
        boolean top = seed != null ? seed.parentId() <= 0 : k != null && !k.deleted && k.bookId == b.id && k.parentId <= 0;
        if (!top || c != null && c.id == p) throw Api.bad("Invalid parent category: " + p);
        if (c != null) for (Category x : customs(s, b)) if (x.parentId == c.id) throw Api.bad("A category with subcategories cannot have a parent.");
        return p;
    }

    /** limit: absent → -1 (unchanged); else a number ≥ 0 (0 = no budget). */
    private static double limit(Req q) {
        String v = q.str("limit");
        if (v == null) return -1;
        try {
            double d = Double.parseDouble(v);
            if (d >= 0 && !Double.isInfinite(d)) return d;
        } catch (NumberFormatException e) { /* below */ }
        throw Api.bad("The limit must be a number, 0 or more.");
    }

    /** cat_id (built-in, or a custom id sent there) or user_cat_id of the request: {catId, userCatId}; null when none is sent. */
    static int[] pick(Store s, Req q, int bookId) {
        int cat = q.integer("cat_id", 0), user = q.integer("user_cat_id", 0);
        if (cat > 0 && Seeds.category(cat) != null) return new int[] {cat, 0};
        int id = cat > 0 ? cat : user;
        if (id <= 0) return null;
        Category c = s.categories.get(id);
        if (c == null || c.deleted || c.bookId != bookId) throw Api.bad("Unknown category: " + id);
        return new int[] {0, id};
    }

    /** The signed id of an entry's category. */
    static int of(Item i) { return i.catId > 0 ? i.catId : -i.userCatId; }

    /** The signed parent of a signed id, 0 for a top-level one. */
    static int parentOf(Store s, int id) {
        int p;
        if (id > 0) { Seeds.Cat c = Seeds.category(id); p = c == null ? -1 : c.parentId(); }
        else { Category c = s.categories.get(-id); p = c == null ? -1 : c.parentId; }
        return p <= 0 ? 0 : s.categories.containsKey(p) ? -p : p;
    }

    /** nested_cat_id: the category (signed) or a subcategory of it; 0 = uncategorized. */
    static boolean contains(Store s, Item i, int cat) {
        int id = of(i);
        return id == cat || cat != 0 && id != 0 && parentOf(s, id) == cat;
    }

    /** The CAT shape of a signed id, with the book's override for a built-in one. */
    static JSONObject json(Store s, int bookId, int id) {
        if (id >= 0) {
            JSONObject j = Seeds.categoryJson(id);
            Category o = s.overrides.get(bookId + ":" + id);
            if (o != null) { Api.put(j, "limit", o.limit); Api.put(j, "hidden", o.hidden); }
            return j;
        }
        Category c = s.categories.get(-id);
        if (c == null) return Seeds.categoryJson(id);
        return obj("id", c.id, "custom", true, "name", c.name, "description", c.description, "hidden", c.hidden,
            "parent_id", c.parentId, "limit", c.limit, "icon", c.icon);
    }

    /** A category's monthly limit in the book (0 = none). */
    private static double limitOf(Store s, int bookId, int id) {
        Category c = id > 0 ? s.overrides.get(bookId + ":" + id) : s.categories.get(-id);
        return c == null || c.deleted ? 0 : c.limit;
    }

    /**
     * budget_exceeded: some category (with its subcategories) whose Σ|expense| this calendar month, in the
     * book's unit, is over its limit. Expense = a booked one-sided entry with a negative amount.
     */
    static boolean budgetExceeded(Store s, Book b) {
        LocalDate month = LocalDate.now(ZoneOffset.UTC).withDayOfMonth(1);
        Instant from = BookApi.start(month), to = BookApi.start(month.plusMonths(1));
        Map<Integer, Double> spent = new HashMap<>();
        for (Account a : s.accountsOf(b)) {
            double rate = AccountApi.rate(a.unitId, b.unitId);
            if (a.status == -1 || rate == 0) continue;
            for (Item i : s.itemsOf(a)) {
                if (!i.booked() || i.amount >= 0 || !ReportApi.profitLeg(i) || i.itemDate.isBefore(from) || !i.itemDate.isBefore(to)) continue;
                for (int c = of(i), depth = 0; c != 0 && depth < 3; c = parentOf(s, c), depth++)
                    spent.merge(c, -i.amount * rate, Double::sum);
            }
        }
        for (Map.Entry<Integer, Double> e : spent.entrySet()) {
            double limit = limitOf(s, b.id, e.getKey());
            if (limit > 0 && e.getValue() > limit + 1e-9) return true;
        }
        return false;
    }
}
