// Replacement for the app's backend, which cannot be had: book sharing, B9 POST /book/share and B10 DELETE
// /book/share, account sharing, C7 POST /share and C8 DELETE /share, and the SC (owner, shared_to,
// shared_by) and UA (share_info) shapes the workspace and account replies carry.
package server;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import server.Api.Req;
import server.Store.Account;
import server.Store.AccountShare;
import server.Store.Book;
import server.Store.BookShare;
import server.Store.User;

import static server.Api.obj;

final class ShareApi {
    private ShareApi() {}

    static void register(Api.Router r, Store s) {
        r.add("POST", "/book/share", true, q -> share(s, q));
        r.add("DELETE", "/book/share", true, q -> unshare(s, q));
        r.add("POST", "/share", true, q -> shareAccount(s, q));
        r.add("DELETE", "/share", true, q -> unshareAccount(s, q));
    }

    /** The request's msisdn, normalised, refused when invalid or the caller's own. */
    private static String msisdn(Req q) {
        String msisdn = Api.phone(q.need("msisdn", "Phone number"));
        if (msisdn == null) throw Api.bad("Invalid phone number: " + q.str("msisdn"));
        if (q.user.msisdn != null && Api.key(msisdn).equals(Api.key(q.user.msisdn)))
            throw Api.bad("You cannot share with yourself.");
        return msisdn;
    }

    /**
     * C7: the book's owner shares account_id to msisdn, or changes the type of the share: share_type 3
     * read, 2 write (1, or write "1", also write). The recipient is told (ACCOUNT_SHARED) on a new share.
     */
    static JSONObject shareAccount(Store s, Req q) {
        Account a = AccountApi.account(s, q.user, q.integer("account_id", 0), true);
        if (s.role(s.books.get(a.bookId), q.user) != 1) throw Api.forbidden("Only the owner can share this account.");
        String msisdn = msisdn(q);
        int type = q.integer("share_type", q.flag("write") ? 2 : 3);
        if (type < 1 || type > 3) throw Api.bad("The share type must be 2 (write) or 3 (read).");
        AccountShare sh = s.accountShare(a, msisdn);
        if (sh == null) {
            sh = new AccountShare();
            sh.id = s.nextId("accountShare");
            sh.accountId = a.id;
            sh.msisdn = msisdn;
            s.accountShares.put(sh.id, sh);
            NotificationApi.account(s, s.userByLogin(msisdn), "ACCOUNT_SHARED", q.user, a);
        }
        sh.type = type == 3 && !q.flag("write") ? 3 : 2;
        return null;
    }

    /** C8: the owner removes the share of msisdn; without it the caller leaves the account shared to them. */
    static JSONObject unshareAccount(Store s, Req q) {
        Account a = s.accounts.get(q.integer("account_id", 0));
        if (a == null) throw Api.notFound("Account " + q.str("account_id") + " not found.");
        String msisdn = q.str("msisdn");
        boolean owner = s.role(s.books.get(a.bookId), q.user) == 1;
        if (msisdn != null && !owner) throw Api.forbidden("Only the owner can remove a share.");
        if (msisdn == null && owner) throw Api.bad("Phone number is required.");
        AccountShare sh = s.accountShare(a, msisdn != null ? msisdn : q.user.msisdnConfirmed ? q.user.msisdn : null);
        if (sh == null) throw Api.notFound("This account is not shared with " + (msisdn != null ? msisdn : "you") + ".");
        s.accountShares.remove(sh.id);
        NotificationApi.account(s, owner ? s.userByLogin(sh.msisdn) : s.users.get(s.books.get(a.bookId).ownerId), "ACCOUNT_UNSHARED", q.user, a);
        return null;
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
            NotificationApi.book(s, s.userByLogin(msisdn), "BOOK_SHARED", q.user, b);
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
        NotificationApi.book(s, msisdn != null ? s.userByLogin(sh.msisdn) : s.users.get(b.ownerId), "BOOK_UNSHARED", q.user, b);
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

    /**
     * Adds shared_by (SC of the book's owner, share_type) for a viewer who sees the account through an
     * account share, shared_to (SC per share; book_name carries the msisdn as for books) for the book's members.
     */
    static void addSharing(Store s, Account a, User viewer, JSONObject acc) {
        Book b = s.books.get(a.bookId);
        if (s.role(b, viewer) == 0) {
            User owner = s.users.get(b.ownerId);
            Api.put(acc, "shared_by", Api.put(contact(owner), "share_type", s.accountRole(a, viewer)));
            return;
        }
        JSONArray list = new JSONArray();
        for (AccountShare sh : s.sharesOf(a)) {
            User u = s.userByLogin(sh.msisdn);
            JSONObject sc = obj("msisdn", sh.msisdn, "book_name", sh.msisdn, "share_type", sh.type);
            if (u != null) { Api.put(sc, "id", u.id); Api.put(sc, "name", u.name); Api.put(sc, "surname", u.surname); }
            list.put(sc);
        }
        if (list.length() > 0) Api.put(acc, "shared_to", list);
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
