// Replacement for the app's backend, which cannot be had: the book endpoints the first screens need,
// B1 GET /booklist and B2/B3 GET /book/{id}, and the WS (workspace) shape they share.
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import server.Api.Req;
import server.Store.Book;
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
        JSONArray own = new JSONArray();
        for (Book b : s.ownBooks(u)) own.put(workspace(s, b, u, false));
        return obj("id", u.id, "limit", Store.BOOK_LIMIT, "used", own.length(), "own", own, "shared", new JSONArray());
    }

    /**
     * The WS shape. {@code full} (B2, ubs=1) adds the accounts and the dashboard counters; the info form
     * (B3, mode=info, and booklist entries) leaves them out. "owner"/"share_info" are only sent to someone
     * who is not the owner: the client reads a present owner as "shared with me".
     */
    static JSONObject workspace(Store s, Book b, User viewer, boolean full) {
        Seeds.Unit unit = Seeds.unit(b.unitId);
        JSONObject ws = obj("id", b.id, "user_id", b.ownerId, "name", b.name, "description", b.description,
            "creation_date", Api.date(b.created), "budget_exceeded", false, "subs_type", b.subsType,
            "subs", new JSONArray(),
            "props", obj("um", b.um, "ut", b.ut, "sd", b.sd, "tz", b.tz, "size", b.size,
                "unit", Seeds.unitJson(unit, unit), "bm", b.bm));
        if (full) {
            Api.put(ws, "account", new JSONArray());    // accounts (ACC with balance) join with the ledger endpoints
            Api.put(ws, "notification_unread_count", 0);
            Api.put(ws, "upcoming", obj("inmonth_count", 0, "due_count", 0));
            Api.put(ws, "note", obj("todo", 0, "todo_deferred", 0, "order", 0));
        }
        return ws;
    }
}
