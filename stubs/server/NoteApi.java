// Replacement for the app's backend, which cannot be had: notes, N1–N4 GET/POST/DELETE /notes (NOTE: notes,
// messages, to-dos, orders of a book with their stats) and N5–N7 GET/POST/DELETE /note (CN: the older
// contact notes, one table with a family mark), and the book's note counters of the WS shape.
package server;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import server.Api.Req;
import server.Store.Account;
import server.Store.Book;
import server.Store.Contact;
import server.Store.Note;
import server.Store.User;

import static server.Api.obj;

final class NoteApi {
    private NoteApi() {}

    static void register(Api.Router r, Store s) {
        r.add("GET", "/notes", true, q -> list(s, q));
        r.add("POST", "/notes", true, q -> json(s, q.has("id") ? update(s, q, note(s, q.user, q.integer("id", 0), false, true)) : create(s, q)));
        r.add("DELETE", "/notes", true, q -> {
            Note n = note(s, q.user, q.integer("id", 0), false, false);
            n.status = q.flag("undelete") ? 1 : 0;
            n.updated = Instant.now();
            return json(s, n);
        });
        r.add("GET", "/note", true, q -> {
            Contact c = ContactApi.contact(s, q.user, q.integer("contact_id", 0), false);
            return Api.put(contactNotes(s, c, q.user, q.integer("last_id", 0), q.integer("page_size", 50)), "contact",
                obj("id", c.id, "name", c.name, "surname", c.surname, "msisdn", c.msisdn, "email_list", new JSONArray()));
        });
        r.add("POST", "/note", true, q -> cn(saveContactNote(s, q)));
        r.add("DELETE", "/note", true, q -> {
            Note n = note(s, q.user, q.integer("id", 0), true, true);
            n.status = 0;
            n.updated = Instant.now();
            return null;
        });
    }

    /**
     * A note of the family ({@code cn}) in a book the user sees; the author, the book's owner or a writing
     * member may change it. {@code live}: not deleted.
     */
    static Note note(Store s, User u, int id, boolean cn, boolean live) {
        Note n = s.notes.get(id);
        if (n == null || n.cn != cn || live && n.status == 0) throw Api.notFound("Note " + id + " not found.");
        int role = s.role(s.books.get(n.bookId), u);
        if (role == 0) throw Api.forbidden("You have no access to this note.");
        if (n.authorId != u.id && role == 3) throw Api.forbidden("You can only read this note.");
        return n;
    }

    /**
     * N1: {notes:[NOTE], stats}: the book's notes, newest first, page_size (50) ids below last_id; type (-2 or
     * none: any), status (none: all but deleted), target_user_id, contact_id narrow it.
     */
    static JSONObject list(Store s, Req q) {
        Book b = BookApi.visibleBook(s, q.user, q.integer("book_id", 0));
        int type = q.integer("type", -2), status = q.integer("status", -1), target = q.integer("target_user_id", -1),
            contact = q.integer("contact_id", -1), lastId = q.integer("last_id", 0), size = q.integer("page_size", 50);
        List<Note> found = new ArrayList<>();
        for (Note n : s.notes.values())
            if (n.bookId == b.id && !n.cn && (type < 0 || n.type == type) && (status < 0 ? n.status != 0 : n.status == status)
                    && (target < 0 || n.targetUserId == target) && (contact < 0 || n.contactId == contact)
                    && (lastId <= 0 || n.id < lastId)) found.add(n);
        JSONArray out = new JSONArray();
        for (int i = found.size() - 1; i >= 0 && (size <= 0 || out.length() < size); i--) out.put(json(s, found.get(i)));
        return obj("notes", out, "stats", stats(s, b));
    }

    /** {todo (active to-dos), todo_deferred, order (active orders)} of the book: N1 stats and the WS "note". */
    static JSONObject stats(Store s, Book b) {
        int todo = 0, deferred = 0, order = 0;
        for (Note n : s.notes.values()) {
            if (n.bookId != b.id || n.cn) continue;
            if (n.type == 2 && n.status == 1) todo++;
            if (n.type == 2 && n.status == 3) deferred++;
            if (n.type == 3 && n.status == 1) order++;
        }
        return obj("todo", todo, "todo_deferred", deferred, "order", order);
    }

    /** N2: body, type (0), book_id (else the account's or contact's book, else the default one), account_id, contact_id, target_msisdn. */
    static Note create(Store s, Req q) {
        Note n = new Note();
        n.authorId = q.user.id;
        Account a = q.integer("account_id", 0) > 0 ? AccountApi.account(s, q.user, q.integer("account_id", 0), false) : null;
        Contact c = q.integer("contact_id", 0) > 0 ? ContactApi.contact(s, q.user, q.integer("contact_id", 0), false) : null;
        int bookId = q.integer("book_id", 0) > 0 ? q.integer("book_id", 0) : a != null ? a.bookId : c != null ? c.bookId : 0;
        Book b = a != null && bookId == a.bookId ? s.books.get(a.bookId) : BookApi.visibleBook(s, q.user, bookId);
        if (a == null && s.role(b, q.user) == 3 && s.share(b, q.user.msisdn).privilege.optInt("notes", 0) != 1)
            throw Api.forbidden("You can only read the notes of this book.");
        n.bookId = b.id;
        q.params.remove("id");
        update(s, q, n);
        if (n.body.isEmpty()) throw Api.bad("Write the note first.");
        n.id = s.nextId("note");
        s.notes.put(n.id, n);
        return n;
    }

    /** N3 (and N2's fields): body, type 0..3, status 0..3, account_id, contact_id, target_msisdn; all checked first. */
    static Note update(Store s, Req q, Note n) {
        String body = q.raw("body");
        int type = q.integer("type", n.type), status = q.integer("status", n.status);
        if (body != null && body.length() > 5000) throw Api.bad("The note is too long (at most 5000 characters).");
        if (type < 0 || type > 3) throw Api.bad("Invalid note type: " + type);
        if (status < 0 || status > 3) throw Api.bad("Invalid note status: " + status);
        int accountId = q.integer("account_id", 0) > 0 ? AccountApi.account(s, q.user, q.integer("account_id", 0), false).id : n.accountId;
        int contactId = q.integer("contact_id", 0) > 0 ? ContactApi.contact(s, q.user, q.integer("contact_id", 0), false).id : n.contactId;
        String msisdn = q.str("target_msisdn");
        if (msisdn != null && Api.phone(msisdn) == null) throw Api.bad("Invalid phone number: " + msisdn);
        if (body != null && !body.trim().isEmpty()) n.body = body.trim();
        n.type = type; n.status = status; n.accountId = accountId; n.contactId = contactId;
        if (msisdn != null) {
            n.targetMsisdn = Api.phone(msisdn);
            User t = ContactApi.user(s, msisdn);
            n.targetUserId = t == null ? 0 : t.id;
        }
        n.updated = Instant.now();
        return n;
    }

    /** The NOTE shape (flat: the client reads a single note at the reply's top level). */
    static JSONObject json(Store s, Note n) {
        Account a = s.accounts.get(n.accountId);
        Contact c = s.contacts.get(n.contactId);
        User u = s.users.get(n.authorId), t = s.users.get(n.targetUserId);
        JSONObject j = obj("id", n.id, "creation_date", Api.date(n.created), "update_date", Api.date(n.updated),
            "status", n.status, "type", n.type, "flag", n.flag, "privacy", n.privacy, "body", n.body, "attachment_count", 0,
            "book_id", n.bookId, "contact_id", n.contactId > 0 ? n.contactId : null, "account_id", n.accountId > 0 ? n.accountId : null,
            "user_id", n.authorId, "user", u == null ? null : person(u),
            "account", a == null ? null : obj("id", a.id, "book_id", a.bookId, "name", a.name, "type_id", a.typeId, "status", a.status),
            "contact", c == null ? null : ContactApi.json(s, c));
        if (t != null) { Api.put(j, "target_user_id", t.id); Api.put(j, "target_user", person(t)); }
        else if (n.targetMsisdn != null) Api.put(j, "target_user", obj("id", 0, "phone", n.targetMsisdn));
        return j;
    }

    /** P: id, name, surname, phone, is_subscribed. */
    static JSONObject person(User u) {
        return obj("id", u.id, "name", u.name, "surname", u.surname, "phone", u.msisdn, "is_subscribed", 0);
    }

    /** C2 notes2: the contact's live NOTE-family notes, newest first. */
    static JSONArray ofContact(Store s, Contact c) {
        JSONArray out = new JSONArray();
        List<Note> list = new ArrayList<>(s.notes.values());
        for (int i = list.size() - 1; i >= 0; i--)
            if (!list.get(i).cn && list.get(i).contactId == c.id && list.get(i).status != 0) out.put(json(s, list.get(i)));
        return out;
    }

    /** N5 lists: {notes:[CN] (the viewer's), public_notes:[CN] (the other members')}, newest first, ids below lastId. */
    static JSONObject contactNotes(Store s, Contact c, User viewer, int lastId, int size) {
        JSONArray mine = new JSONArray(), others = new JSONArray();
        List<Note> list = new ArrayList<>(s.notes.values());
        for (int i = list.size() - 1; i >= 0; i--) {
            Note n = list.get(i);
            if (!n.cn || n.contactId != c.id || n.status == 0 || lastId > 0 && n.id >= lastId) continue;
            JSONArray to = n.authorId == viewer.id ? mine : others;
            if (size <= 0 || to.length() < size) to.put(cn(n));
        }
        return obj("notes", mine, "public_notes", others);
    }

    /** N6: with id the contact note's body (and type, date) change; without it contact_id gets a new one. */
    static Note saveContactNote(Store s, Req q) {
        String body = q.raw("body") == null ? "" : q.raw("body").trim();
        if (body.isEmpty()) throw Api.bad("Write the note first.");
        if (body.length() > 5000) throw Api.bad("The note is too long (at most 5000 characters).");
        Instant date = Api.parseDate(q.str("date"), "date");
        Note n;
        if (q.integer("id", 0) > 0) {
            n = note(s, q.user, q.integer("id", 0), true, true);
        } else {
            Contact c = ContactApi.contact(s, q.user, q.integer("contact_id", 0), true);
            n = new Note();
            n.cn = true;
            n.id = s.nextId("note");
            n.bookId = c.bookId;
            n.contactId = c.id;
            n.authorId = q.user.id;
            s.notes.put(n.id, n);
        }
        n.body = body;
        n.type = q.integer("type", n.type);
        n.updated = date != null ? date : Instant.now();
        if (q.str("reminder_date") != null) n.reminder = Api.parseDate(q.str("reminder_date"), "reminder_date");
        return n;
    }

    /** The CN shape (flat). */
    static JSONObject cn(Note n) {
        return obj("id", n.id, "contact_id", n.contactId, "body", n.body, "creation_date", Api.date(n.created),
            "update_date", Api.date(n.updated), "reminder_date", Api.date(n.reminder));
    }
}
