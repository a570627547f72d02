// Replacement for the app's backend, which cannot be had: the book endpoints B1 GET /booklist, B2/B3 GET
// /book/{id}, B4/B5 POST /book[/{id}], B6 POST /book/{id}/prop, B7 GET /book/balance, B8 GET
// /book/{id}/archive, and the WS (workspace) shapes they share (with the sharing fields of ShareApi).
package server;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import server.Api.Req;
import server.Store.Account;
import server.Store.Book;
import server.Store.Item;
import server.Store.User;

import static server.Api.obj;

final class BookApi {
    private BookApi() {}

    static void register(Api.Router r, Store s) {
        r.add("GET", "/booklist", true, q -> bookList(s, q.user));
        r.add("GET", "/book/{id}", true, q -> {
            Book b = visibleBook(s, q.user, q.varInt("id"));
            return workspace(s, b, q.user, !"info".equals(q.str("mode")));
        });
        r.add("POST", "/book", true, q -> create(s, q));
        r.add("POST", "/book/{id}", true, q -> {
            Book b = ownBook(s, q.user, q.varInt("id"));
            String name = name(q, b.name);
            applyProps(b, q.params.optJSONObject("props"));
            b.name = name;
            if (q.has("description")) b.description = q.raw("description").trim();
            return workspace(s, b, q.user, false);
        });
        r.add("POST", "/book/{id}/prop", true, q -> {
            applyProps(ownBook(s, q.user, q.varInt("id")), q.params.optJSONObject("props"));
            return null;
        });
        r.add("GET", "/book/balance", true, q -> balanceSummary(s, visibleBook(s, q.user, q.integer("book_id", 0)), q.user));
        r.add("GET", "/book/{id}/archive", true, q -> {
            Book b = visibleBook(s, q.user, q.varInt("id"));
            int status = q.flag("deleted") ? -1 : 0;
            JSONArray list = new JSONArray();
            for (Account a : s.accountsOf(b)) if (a.status == status) list.put(AccountApi.accJson(s, a, q.user));
            return obj("id", b.id, "name", b.name, "account", list);
        });
    }

    /** B4: a new own book, refused with PLAN_LIMIT (the client's upsell) past Store.BOOK_LIMIT. */
    static JSONObject create(Store s, Req q) {
        String name = name(q, null);
        if (s.ownBooks(q.user).size() >= Store.BOOK_LIMIT)
            throw Api.fail(Api.PLAN_LIMIT, 402, "You have " + Store.BOOK_LIMIT + " books, the most your plan allows.");
        Book b = s.createBook(q.user, name, q.str("description"), q.user.unitId);
        try {
            applyProps(b, q.params.optJSONObject("props"));
        } catch (Api.Fail f) {
            s.books.remove(b.id);
            throw f;
        }
        return workspace(s, b, q.user, false);
    }

    private static String name(Req q, String current) {
        String name = q.str("name");
        if (name == null && (current == null || q.has("name"))) throw Api.bad("Book name is required.");
        if (name != null && name.length() > 100) throw Api.bad("The book name is too long (at most 100 characters).");
        return name != null ? name : current;
    }

    /** The book when the user owns it; others get FORBIDDEN. */
    static Book ownBook(Store s, User u, int id) {
        Book b = visibleBook(s, u, id);
        if (s.role(b, u) != 1) throw Api.forbidden("Only the owner can change this book.");
        return b;
    }

    /** Merges props {uid, ut, um, sd, bm}, all checked before any is set; a new ut sets the plan size. */
    static void applyProps(Book b, JSONObject props) {
        if (props == null) return;
        Req p = new Req("POST", "", props, null);
        int uid = p.integer("uid", b.unitId), um = p.integer("um", b.um), sd = p.integer("sd", b.sd);
        String ut = p.str("ut") != null ? p.str("ut") : b.ut, bm = p.str("bm") != null ? p.str("bm") : b.bm;
        Seeds.Unit unit = Seeds.unit(uid);
        if (unit == null || !unit.currency()) throw Api.bad("Unknown currency: " + uid);
        if (!ut.matches("personal|small|medium")) throw Api.bad("Invalid usage type: " + ut);
        if (um != 1 && um != 2) throw Api.bad("Invalid display mode: " + um);
        if (sd < 1 || sd > 31) throw Api.bad("The month start day must be 1 to 31.");
        if (!bm.matches("1|-1")) throw Api.bad("Invalid budget mode: " + bm);
        if (!ut.equals(b.ut)) b.size = "personal".equals(ut) ? "home" : "medium";
        b.unitId = uid; b.ut = ut; b.um = um; b.sd = sd; b.bm = bm;
    }

    /**
     * The book {@code id} when the user may see it. 0, or the user's own id (some screens send it as a book
     * id), stands for the user's default book. Otherwise FORBIDDEN (exists, not visible) or NOT_FOUND.
     */
    static Book visibleBook(Store s, User u, int id) {
        Book b = s.books.get(id);
        if (b != null && s.role(b, u) > 0) return b;
        if (id == 0 || id == u.id) return s.books.get(u.defaultBookId);
        if (b != null) throw Api.forbidden("You have no access to this book.");
        throw Api.notFound("Book " + id + " not found.");
    }

    /** B1: {id, limit, used, own:[WS], shared:[WS]}; limit/used count the user's own books. */
    static JSONObject bookList(Store s, User u) {
        JSONArray own = new JSONArray(), shared = new JSONArray();
        for (Book b : s.ownBooks(u)) own.put(workspace(s, b, u, false));
        for (Book b : s.sharedBooks(u)) shared.put(workspace(s, b, u, false));
        return obj("id", u.id, "limit", Store.BOOK_LIMIT, "used", own.length(), "own", own, "shared", shared);
    }

    /**
     * The WS shape. {@code full} (B2, ubs=1) adds the accounts (in the default book also those shared to
     * the viewer, with shared_by) and the dashboard counters (upcoming, notes, unread notifications); the info form
     * (B3, mode=info, and booklist entries) leaves them out. "owner"/"share_info" are only sent to someone
     * who is not the owner: the client reads a present owner as "shared with me"; the owner gets "shared_to".
     */
    static JSONObject workspace(Store s, Book b, User viewer, boolean full) {
        Seeds.Unit unit = Seeds.unit(b.unitId);
        JSONObject ws = obj("id", b.id, "user_id", b.ownerId, "name", b.name, "description", b.description,
            "creation_date", Api.date(b.created), "budget_exceeded", CategoryApi.budgetExceeded(s, b), "subs_type", b.subsType,
            "subs", new JSONArray(),
            "props", obj("um", b.um, "ut", b.ut, "sd", b.sd, "tz", b.tz, "size", size(s, b),
                "unit", Seeds.unitJson(unit, unit), "bm", b.bm));
        ShareApi.addSharing(s, b, viewer, ws);
        if (!full) return ws;
        // Active accounts with their balances; the book total in its unit leaves out type 6 and excluded ones.
        JSONArray accounts = new JSONArray();
        double[] total = new double[2];
        Instant now = Instant.now();
        LocalDate today = LocalDate.now(ZoneOffset.UTC), monthStart = today.withDayOfMonth(1);
        Instant monthEnd = start(monthStart.plusMonths(1));
        int inMonth = 0, due = 0;
        for (Account a : s.accountsOf(b)) {
            if (a.status != 1) continue;
            accounts.put(AccountApi.accJson(s, a, viewer));
            double[] t = AccountApi.sums(s, a);
            double rate = AccountApi.rate(a.unitId, b.unitId);
            if (a.typeId != 6 && !a.excludeFromTotal) AccountApi.add(total, (t[0] + t[1]) * rate);
            for (Item i : s.itemsOf(a)) {
                if (!i.pending()) continue;
                if (!i.dueDate.isBefore(start(monthStart)) && i.dueDate.isBefore(monthEnd)) inMonth++;
                if (i.dueDate.isBefore(now)) due++;
            }
        }
        if (b.id == viewer.defaultBookId)        // accounts shared to the viewer: listed, not in the totals
            for (Account a : s.sharedAccounts(viewer)) if (a.status == 1) accounts.put(AccountApi.accJson(s, a, viewer));
        Api.put(ws, "account", accounts);
        Api.put(ws, "balance", obj("positive", AccountApi.round(total[0]), "negative", AccountApi.round(total[1]),
            "total", AccountApi.round(total[0] + total[1]), "unit_id", b.unitId));
        // The dashboard's month: the summary follows the month start day on home plans, the category
        // report is the calendar month up to the end of today (as the client asks for them).
        int sd = "home".equals(b.size) ? Math.min(b.sd, 28) : 1;
        LocalDate from = today.getDayOfMonth() >= sd ? today.withDayOfMonth(sd) : today.minusMonths(1).withDayOfMonth(sd);
        Api.put(ws, "monthly_summary", ReportApi.summary(s, b, start(from), start(from.plusMonths(1)).minusSeconds(1)));
        Api.put(ws, "monthly", obj("item", new JSONArray(),
            "cat_report", ReportApi.categoryReport(s, b, null, start(monthStart), start(today.plusDays(1)).minusSeconds(1))));
        Api.put(ws, "notification_unread_count", NotificationApi.unread(s, viewer));
        Api.put(ws, "upcoming", obj("inmonth_count", inMonth, "due_count", due));
        Api.put(ws, "note", NoteApi.stats(s, b));
        return ws;
    }

    /** The plan size: the books of an owner on the MEGA (101) or MEGA+ (102) plan are "mega" or "megap". */
    static String size(Store s, Book b) {
        int plan = s.users.get(b.ownerId).subsType;
        return plan == 102 ? "megap" : plan == 101 ? "mega" : b.size;
    }

    /**
     * B7, the WS-sum shape: the active accounts grouped by type, then unit, each with count and balance
     * TOT (positive/negative = the accounts' totals by sign); excluded accounts are left out of the sums.
     */
    static JSONObject balanceSummary(Store s, Book b, User viewer) {
        Seeds.Unit unit = Seeds.unit(b.unitId);
        Map<Integer, Map<Integer, double[]>> byType = new TreeMap<>();    // type → unit → {count, pos, neg}
        JSONArray accounts = new JSONArray();
        for (Account a : s.accountsOf(b)) {
            if (a.status != 1) continue;
            accounts.put(AccountApi.accJson(s, a, viewer));
            if (a.excludeFromTotal) continue;
            double[] t = AccountApi.sums(s, a), g = byType.computeIfAbsent(a.typeId, k -> new TreeMap<>())
                .computeIfAbsent(a.unitId, k -> new double[3]);
            g[0]++;
            if (t[0] + t[1] > 0) g[1] += t[0] + t[1]; else g[2] += t[0] + t[1];
        }
        JSONArray summary = new JSONArray();
        byType.forEach((type, units) -> {
            JSONArray list = new JSONArray();
            units.forEach((u, g) -> list.put(obj("count", (int) g[0], "unit", Seeds.unitJson(Seeds.unit(u), unit),
                "balance", obj("positive", AccountApi.round(g[1]), "negative", AccountApi.round(g[2]),
                    "total", AccountApi.round(g[1] + g[2])))));
            summary.put(obj("type_id", type, "summary", list));
        });
        return obj("type", "summary", "unit", Seeds.unitJson(unit, unit), "summary", summary, "account", accounts);
    }

    static Instant start(LocalDate d) { return d.atStartOfDay(ZoneOffset.UTC).toInstant(); }
}
