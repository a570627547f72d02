// Replacement for the app's backend, which cannot be had: the contacts of a book, P1–P3 GET /book/contact
// (sync, one contact, search), P4/P5 POST /book/contact (save one, bulk), P6 DELETE /book/contact (soft),
// P7 POST/DELETE /book/contact/link, P8 POST /contacts (which phone contacts are confirmed users), and C2.
package server;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

import server.Api.Req;
import server.Store.Account;
import server.Store.Book;
import server.Store.Contact;
import server.Store.User;

import static server.Api.obj;

final class ContactApi {
    private ContactApi() {}

    static void register(Api.Router r, Store s) {
        r.add("GET", "/book/contact", true, q -> q.has("contact_id") ? obj("contact", full(s, contact(s, q.user, q.integer("contact_id", 0), false),
            q.user, !"info".equals(q.str("mode")))) : q.flag("sm") ? search(s, q) : sync(s, q));
        r.add("POST", "/book/contact", true, q -> q.flag("bulk") ? bulk(s, q) : obj("contact", json(s, save(s, q.user, q.params, q.integer("book_id", 0)))));
        r.add("DELETE", "/book/contact", true, q -> {
            Contact c = contact(s, q.user, q.integer("id", 0), true);
            c.deleted = c.updated = Instant.now();
            return obj("contact", json(s, c));
        });
        r.add("POST", "/book/contact/link", true, q -> link(s, q, true));
        r.add("DELETE", "/book/contact/link", true, q -> link(s, q, false));
        r.add("POST", "/contacts", true, q -> confirmed(s, q));
    }

    /** A live contact of a book the user sees ({@code write}: a book the user may change). */
    static Contact contact(Store s, User u, int id, boolean write) {
        Contact c = s.contacts.get(id);
        if (c == null || c.deleted != null) throw Api.notFound("Contact " + id + " not found.");
        int role = s.role(s.books.get(c.bookId), u);
        if (role == 0) throw Api.forbidden("You have no access to this contact.");
        if (write) writable(s, s.books.get(c.bookId), u);
        return c;
    }

    /** The book, when the user owns it or is a member who may write or has the contacts privilege. */
    static Book writable(Store s, Book b, User u) {
        int role = s.role(b, u);
        if (role == 3 && s.share(b, u.msisdn).privilege.optInt("contacts", 0) != 1)
            throw Api.forbidden("You can only read the contacts of this book.");
        return b;
    }

    /**
     * P1: {book_id, update_date (now: the next sync's start), contact:[C2], deleted:[C2]}: contacts changed
     * since update_date (all without it: the client syncs in full at each start, and drops the deleted ones
     * it stored) with id above last_id, ascending id, page_size (500) over both lists together, as the
     * client pages on the larger last id of the two.
     */
    static JSONObject sync(Store s, Req q) {
        Book b = BookApi.visibleBook(s, q.user, q.integer("book_id", 0));
        Instant since = Api.parseDate(q.str("update_date"), "update_date");
        int lastId = q.integer("last_id", 0), size = q.integer("page_size", 500);
        JSONArray live = new JSONArray(), deleted = new JSONArray();
        for (Contact c : s.contacts.values()) {          // ids ascend in insertion order
            if (c.bookId != b.id || c.id <= lastId || since != null && c.updated.isBefore(since)) continue;
            if (size > 0 && live.length() + deleted.length() == size) break;
            (c.deleted != null ? deleted : live).put(json(s, c));
        }
        return obj("book_id", b.id, "update_date", Api.date(Instant.now()), "contact", live, "deleted", deleted);
    }

    /** P3: SNAP {contact:[C2], params}: live contacts whose name, company, job, e-mail or number holds q, by name. */
    static JSONObject search(Store s, Req q) {
        Book b = BookApi.visibleBook(s, q.user, q.integer("book_id", 0));
        String text = q.str("q") == null ? "" : q.str("q").toLowerCase();
        List<Contact> found = new ArrayList<>();
        for (Contact c : s.contacts.values()) {
            String all = Stream.of(c.name, c.surname, c.company, c.jobTitle, c.email, c.msisdn)
                .filter(x -> x != null).collect(Collectors.joining(" ")).toLowerCase();
            if (c.bookId == b.id && c.deleted == null && all.contains(text)) found.add(c);
        }
        found.sort(Comparator.comparing((Contact c) -> name(c), String.CASE_INSENSITIVE_ORDER));
        JSONArray list = new JSONArray();
        for (Contact c : found) list.put(json(s, c));
        return obj("contact", list, "params", obj("q", q.str("q"), "type", "contact", "book_id", b.id, "offset", 0, "no_more_data", 1));
    }

    private static String name(Contact c) {
        return c.type == 2 && c.company != null ? c.company : (c.name == null ? "" : c.name) + " " + (c.surname == null ? "" : c.surname);
    }

    /**
     * P4: C2 fields (the client sends the whole contact: what is missing is cleared). With id the contact
     * is changed, else created in book_id. A contact needs a name, a surname or a company.
     */
    static Contact save(Store s, User u, JSONObject p, int bookId) {
        Req q = new Req("POST", "", p, null);
        int id = q.integer("id", 0), type = q.integer("type", 1);
        Contact c = id > 0 ? contact(s, u, id, true) : new Contact();
        if (id <= 0) c.bookId = writable(s, BookApi.visibleBook(s, u, bookId > 0 ? bookId : q.integer("book_id", 0)), u).id;
        String name = q.str("name"), surname = q.str("surname"), company = q.str("company"), email = q.str("email");
        if (name == null && surname == null && company == null) throw Api.bad("Enter a name or a company.");
        for (String k : new String[] {"name", "surname", "company", "job_title", "email", "msisdn"})
            if (q.str(k) != null && q.str(k).length() > 200) throw Api.bad(k + " is too long (at most 200 characters).");
        if (email != null && !Api.isEmail(email)) throw Api.bad("Invalid e-mail address: " + email);
        if (q.str("msisdn") != null && Api.phone(q.str("msisdn")) == null) throw Api.bad("Invalid phone number: " + q.str("msisdn"));
        c.type = type == 2 ? 2 : 1;
        c.name = name; c.surname = surname; c.company = company; c.email = email;
        c.jobTitle = q.str("job_title");
        c.msisdn = Api.phone(q.str("msisdn"));
        c.updated = Instant.now();
        if (id <= 0) { c.id = s.nextId("contact"); s.contacts.put(c.id, c); }
        return c;
    }

    /** P5: {contact:[C2]}: each of contact:[..] created in book_id; a live contact with the same number is kept as it is instead. */
    static JSONObject bulk(Store s, Req q) throws Exception {
        Book b = writable(s, BookApi.visibleBook(s, q.user, q.integer("book_id", 0)), q.user);
        JSONArray in = q.params.optJSONArray("contact"), out = new JSONArray();
        if (in == null) throw Api.bad("contact:[..] is required.");
        for (int i = 0; i < in.length(); i++) {
            JSONObject p = in.optJSONObject(i);
            if (p == null) continue;
            p = new JSONObject(p.toString());
            p.remove("id");
            String m = Api.phone(p.optString("msisdn", null));
            Contact same = null;
            for (Contact c : s.contacts.values())
                if (m != null && c.bookId == b.id && c.deleted == null && c.msisdn != null && Api.key(c.msisdn).equals(Api.key(m))) same = c;
            out.put(json(s, same != null ? same : save(s, q.user, p, b.id)));
        }
        return obj("contact", out);
    }

    /** P7: links (or unlinks) contact_id and account_id; both must be visible, the contact's book writable. */
    static JSONObject link(Store s, Req q, boolean on) {
        Contact c = contact(s, q.user, q.integer("contact_id", 0), true);
        Account a = AccountApi.account(s, q.user, q.integer("account_id", 0), false);
        if (on) c.accountIds.add(a.id);
        else if (!c.accountIds.remove(a.id)) throw Api.notFound("The contact is not linked to this account.");
        c.updated = Instant.now();
        return null;
    }

    /**
     * P8: {contact:[..]}: the sent phone contacts that hold a number of a confirmed user, each with only those
     * numbers (msisdn_list [{label, msisdn, confirmed:1, subs_type}]).
     */
    static JSONObject confirmed(Store s, Req q) {
        JSONArray in = q.params.optJSONArray("contact"), out = new JSONArray();
        for (int i = 0; in != null && i < in.length(); i++) {
            JSONObject c = in.optJSONObject(i);
            JSONArray phones = c == null ? null : c.optJSONArray("msisdn_list"), hits = new JSONArray();
            for (int k = 0; phones != null && k < phones.length(); k++) {
                JSONObject ph = phones.optJSONObject(k);
                User u = ph == null ? null : user(s, ph.optString("msisdn", null));
                if (u != null && u != q.user)
                    hits.put(obj("label", ph.optString("label", ""), "msisdn", ph.optString("msisdn"), "confirmed", 1, "subs_type", 0));
            }
            if (hits.length() > 0)
                out.put(obj("id", c.opt("id"), "name", c.opt("name"), "surname", c.opt("surname"), "obj_id", c.opt("obj_id"),
                    "msisdn_list", hits, "email_list", new JSONArray()));
        }
        return obj("contact", out);
    }

    /** The user holding this number confirmed; numbers without the country code match on the last 10 digits. */
    static User user(Store s, String msisdn) {
        String d = msisdn == null ? "" : msisdn.replaceAll("[^0-9]", "");
        if (d.length() < 6) return null;
        for (User u : s.users.values()) {
            String e = u.msisdnConfirmed && u.msisdn != null ? u.msisdn.replaceAll("[^0-9]", "") : "";
            if (!e.isEmpty() && (e.equals(d) || d.length() >= 10 && e.length() >= 10 && e.endsWith(d.substring(d.length() - 10)))) return u;
        }
        return null;
    }

    /** C2 without lists: account_count counts the linked accounts that are not deleted; user = the number's user. */
    static JSONObject json(Store s, Contact c) {
        int count = 0;
        for (int id : c.accountIds) { Account a = s.accounts.get(id); if (a != null && a.status != -1) count++; }
        User u = user(s, c.msisdn);
        return obj("id", c.id, "book_id", c.bookId, "type", c.type, "name", c.name, "surname", c.surname,
            "job_title", c.jobTitle, "company", c.company, "email", c.email, "msisdn", c.msisdn,
            "status", c.deleted == null ? 1 : 0, "creation_date", Api.date(c.created), "update_date", Api.date(c.updated),
            "account_count", count,
            "user", u == null ? null : obj("id", u.id, "name", u.name, "surname", u.surname, "subs_type", 0));
    }

    /** P2, C2 full: + linked_accounts [{account:ACC}] the user sees, notes/public_notes (CN) and notes2 (NOTE). */
    static JSONObject full(Store s, Contact c, User viewer, boolean lists) {
        JSONObject j = json(s, c);
        if (!lists) return j;
        JSONArray linked = new JSONArray();
        for (int id : c.accountIds) {
            Account a = s.accounts.get(id);
            if (a != null && a.status != -1 && s.accountRole(a, viewer) > 0) linked.put(obj("account", AccountApi.accJson(s, a, viewer)));
        }
        Api.put(j, "linked_accounts", linked);
        JSONObject cn = NoteApi.contactNotes(s, c, viewer, 0, 0);
        Api.put(j, "notes", cn.opt("notes"));
        Api.put(j, "public_notes", cn.opt("public_notes"));
        Api.put(j, "notes2", NoteApi.ofContact(s, c));
        return j;
    }

    /** The ACC "contact" list: the live contacts linked to the account. */
    static JSONArray ofAccount(Store s, Account a) {
        JSONArray out = new JSONArray();
        for (Contact c : s.contacts.values()) if (c.deleted == null && c.accountIds.contains(a.id)) out.put(json(s, c));
        return out;
    }
}
