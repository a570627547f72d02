// Replacement for the app's backend, which cannot be had: book sharing, B9 POST /book/share and B10 DELETE
// /book/share, and the SC (owner, shared_to) and UA (share_info) shapes the workspace replies carry.
package server;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import server.Api.Req;
import server.Store.Book;
import server.Store.BookShare;
import server.Store.User;

import static server.Api.obj;

final class ShareApi {
    private ShareApi() {}

    static void register(Api.Router r, Store s) {
        r.add("POST", "/book/share", true, q -> share(s, q));
        r.add("DELETE", "/book/share", true, q -> unshare(s, q));
    }

    /** B9: the owner shares the book to a phone number, or changes the role of an existing share. */
    static JSONObject share(Store s, Req q) {
        Book b = BookApi.visibleBook(s, q.user, q.integer("book_id", 0));
        if (s.role(b, q.user) != 1) throw Api.forbidden("Only the owner can share this book.");
        String msisdn = Api.phone(q.need("msisdn", "Phone number"));
        if (msisdn == null) throw Api.bad("Invalid phone number: " + q.str("msisdn"));
        if (q.user.msisdn != null && Api.key(msisdn).equals(Api.key(q.user.msisdn)))
            throw Api.bad("You cannot share a book with yourself.");
        int type = q.integer("type", 0);
        if (type < 1 || type > 3) throw Api.bad("The share type must be 1 (admin), 2 (operator) or 3 (custom).");
        JSONObject privilege = privilege(type, q.params.optJSONObject("privilege"));
        BookShare sh = s.share(b, msisdn);
        if (sh == null) {
            sh = new BookShare();
            sh.id = s.nextId("bookShare");
            sh.bookId = b.id;
            sh.msisdn = msisdn;
            s.bookShares.put(sh.id, sh);
        }
        sh.type = type;
        sh.privilege = privilege;
        return null;
    }

    /** B10: the owner removes the share of {@code msisdn}; without it the caller leaves the shared book. */
    static JSONObject unshare(Store s, Req q) {
        Book b = BookApi.visibleBook(s, q.user, q.integer("book_id", 0));
        String msisdn = q.str("msisdn");
        if (msisdn != null && s.role(b, q.user) != 1) throw Api.forbidden("Only the owner can remove a member.");
        if (msisdn == null && s.role(b, q.user) == 1) throw Api.bad("Phone number is required.");
        BookShare sh = s.share(b, msisdn != null ? msisdn : q.user.msisdn);
        if (sh == null) throw Api.notFound("This book is not shared with " + (msisdn != null ? msisdn : "you") + ".");
        s.bookShares.remove(sh.id);
        return null;
    }

    /** The stored privilege: admin and operator get their fixed sets (as the client's setRole), custom what was sent. */
    static JSONObject privilege(int type, JSONObject p) {
        JSONArray all = new JSONArray(List.of(1, 2, 3, 4, 5, 6, 7));
        if (type == 1) return obj("edit", 1, "reports", true, "contacts", true, "notes", true, "account_types", all);
        if (type == 2) return obj("edit", 2, "reports", false, "contacts", true, "notes", true, "account_types", all);
        Req q = new Req("POST", "", p == null ? new JSONObject() : p, null);
        int edit = q.integer("edit", 0);
        if (edit < 0 || edit > 2) throw Api.bad("Invalid edit privilege: " + edit);
        JSONArray in = p == null ? null : p.optJSONArray("account_types"), types = new JSONArray();
        for (int i = 0; in != null && i < in.length(); i++) {
            int t = in.optInt(i, 0);
            if (!AccountApi.ACCOUNT_TYPES.contains(t)) throw Api.bad("Invalid account type: " + in.opt(i));
            types.put(t);
        }
        return obj("edit", edit, "reports", q.flag("reports"), "contacts", q.flag("contacts"), "notes", q.flag("notes"),
            "account_types", types);
    }

    /** SC of a user (the owner): id, name, surname, msisdn. */
    static JSONObject contact(User u) {
        return obj("id", u.id, "name", u.name, "surname", u.surname, "msisdn", u.msisdn);
    }

    /** UA: type, privilege and shared_by (the owner; share_info replaces the client's owner-based sharedBy). */
    static JSONObject access(BookShare sh, User owner) {
        return obj("type", sh.type, "privilege", sh.privilege, "shared_by", contact(owner));
    }

    /**
     * Adds owner + share_info for a member, shared_to (SC per share) for the owner. book_name carries the
     * member's msisdn: the book profile sends SharedContact.bookName back as msisdn to change or remove a share.
     */
    static void addSharing(Store s, Book b, User viewer, JSONObject ws) {
        User owner = s.users.get(b.ownerId);
        if (s.role(b, viewer) == 1) {
            JSONArray list = new JSONArray();
            for (BookShare sh : s.sharesOf(b)) {
                User u = s.userByLogin(sh.msisdn);
                JSONObject sc = obj("msisdn", sh.msisdn, "book_name", sh.msisdn, "share_type", sh.type,
                    "props", obj("type", sh.type, "privilege", sh.privilege));
                if (u != null) { Api.put(sc, "id", u.id); Api.put(sc, "name", u.name); Api.put(sc, "surname", u.surname); }
                list.put(sc);
            }
            Api.put(ws, "shared_to", list);
        } else if (owner != null && viewer.msisdnConfirmed && s.share(b, viewer.msisdn) != null) {
            Api.put(ws, "owner", contact(owner));
            Api.put(ws, "share_info", access(s.share(b, viewer.msisdn), owner));
        }
    }
}
