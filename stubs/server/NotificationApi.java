// Replacement for the app's backend, which cannot be had: notifications, M1 GET /notification, M2 POST
// /notification/{id} or /notification {all:1} (mark read), M3 DELETE /notification (id_list), and the hooks
// that raise them: BOOK_/ACCOUNT_SHARED/UNSHARED to the other party, ITEM_ADDED/UPDATED/DELETED to the
// other members of the entry's accounts.
package server;

import java.time.Instant;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import server.Api.Req;
import server.Store.Account;
import server.Store.Book;
import server.Store.Item;
import server.Store.Notification;
import server.Store.User;

import static server.Api.obj;

final class NotificationApi {
    private NotificationApi() {}

    static void register(Api.Router r, Store s) {
        r.add("GET", "/notification", true, q -> list(s, q));
        r.add("POST", "/notification", true, q -> {
            if (!q.flag("all")) throw Api.bad("Send all=1, or the notification id in the path.");
            for (Notification n : s.notifications.values()) if (n.userId == q.user.id) read(n);
            return null;
        });
        r.add("POST", "/notification/{id}", true, q -> {
            Notification n = s.notifications.get(q.varInt("id"));
            if (n == null || n.userId != q.user.id) throw Api.notFound("Notification " + q.var("id") + " not found.");
            read(n);
            return null;
        });
        r.add("DELETE", "/notification", true, q -> {
            for (String id : q.need("id_list", "id_list").split(",")) {
                Notification n = id.trim().matches("\\d+") ? s.notifications.get(Integer.parseInt(id.trim())) : null;
                if (n != null && n.userId == q.user.id) s.notifications.remove(n.id);
            }
            return null;
        });
    }

    private static void read(Notification n) { if (n.readAt == null) n.readAt = Instant.now(); }

    /** M1: {notification:[NOTIF], unread_count}, newest first, page_size (50) ids below last_id. */
    static JSONObject list(Store s, Req q) {
        JSONArray out = new JSONArray();
        for (Notification n : Api.newestPage(q, s.notifications.values(), n -> n.id, n -> n.userId))
            out.put(obj("id", n.id, "msg", n.msg, "creation_date", Api.date(n.created), "read", n.readAt != null,
                "read_date", Api.date(n.readAt), "data", n.data));
        return obj("notification", out, "unread_count", unread(s, q.user));
    }

    static int unread(Store s, User u) {
        int n = 0;
        for (Notification x : s.notifications.values()) if (x.userId == u.id && x.readAt == null) n++;
        return n;
    }

    /** Stores a notification for {@code to} (nobody when null): data.type and the actor's name, surname and msisdn. */
    static void raise(Store s, User to, String type, User actor, String msg, JSONObject data) {
        if (to == null || actor != null && to.id == actor.id) return;
        Notification n = new Notification();
        n.id = s.nextId("notification");
        n.userId = to.id;
        n.msg = msg;
        n.data = data;
        Api.put(data, "type", type);
        if (actor != null) { Api.put(data, "name", actor.name); Api.put(data, "surname", actor.surname); Api.put(data, "msisdn", actor.msisdn); }
        s.notifications.put(n.id, n);
    }

    /** BOOK_SHARED / BOOK_UNSHARED to {@code to} (the member, or the owner when the member leaves). */
    static void book(Store s, User to, String type, User actor, Book b) {
        raise(s, to, type, actor, who(actor) + (type.equals("BOOK_SHARED") ? " shared the book \"" : actor.id == b.ownerId
            ? " stopped sharing the book \"" : " left the book \"") + b.name + "\".", obj("book_id", b.id, "book_name", b.name));
    }

    /** ACCOUNT_SHARED / ACCOUNT_UNSHARED to {@code to} (the recipient, or the owner when the recipient leaves). */
    static void account(Store s, User to, String type, User actor, Account a) {
        Book b = s.books.get(a.bookId);
        raise(s, to, type, actor, who(actor) + (type.equals("ACCOUNT_SHARED") ? " shared the account \"" : actor.id == b.ownerId
            ? " stopped sharing the account \"" : " left the account \"") + a.name + "\".", obj("acc_id", a.id, "acc_name", a.name, "book_id", b.id, "book_name", b.name));
    }

    /**
     * ITEM_ADDED / ITEM_UPDATED / ITEM_DELETED to everyone else who sees the entry's account or its
     * counter leg's account (only when someone besides the author does: shared books and accounts).
     */
    static void item(Store s, String type, User actor, Item i) {
        Account a = s.accounts.get(i.accountId);
        Book b = s.books.get(a.bookId);
        Set<User> to = new LinkedHashSet<>(s.membersOf(a));
        Item c = i.counterId > 0 ? s.items.get(i.counterId) : null;
        if (c != null && s.accounts.containsKey(c.accountId)) to.addAll(s.membersOf(s.accounts.get(c.accountId)));
        String verb = type.equals("ITEM_ADDED") ? " added an entry to \"" : type.equals("ITEM_UPDATED") ? " changed an entry of \"" : " deleted an entry of \"";
        int cat = CategoryApi.of(i);
        for (User u : to)
            raise(s, u, type, actor, who(actor) + verb + a.name + "\".", obj("acc_id", a.id, "acc_name", a.name,
                "book_id", b.id, "book_name", b.name, "txn_id", i.id, "txn_desc", i.description, "txn_amount", i.amount,
                "txn_duedate", Api.date(i.dueDate),
                "txn_cat_name", cat != 0 ? CategoryApi.json(s, a.bookId, cat).optString("name", null) : null,
                "unit", Seeds.unitJson(Seeds.unit(a.unitId), Seeds.unit(b.unitId))));
    }

    /** "Name Surname", else the phone number, else "Someone". */
    static String who(User u) {
        String n = ((u.name == null ? "" : u.name) + " " + (u.surname == null ? "" : u.surname)).trim();
        return !n.isEmpty() ? n : u.msisdn != null ? u.msisdn : "Someone";
    }
}
