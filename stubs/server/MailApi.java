// Replacement for the app's backend, which cannot be had: the e-mailed reports, B11 POST /book/send-account-list
// (the book's accounts with balances), C9 POST /account/{id}/send-txn-list (the account's entries in range) and
// I11 POST /book/{id}/history/send-txn-list (the book's booked entries matching the filter). There is no mail
// here: each message goes to the store's outbox (to, kind, subject, CSV body) and is printed on one line.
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

import static server.AccountApi.round;
import static server.Api.obj;

final class MailApi {
    private MailApi() {}

    static void register(Api.Router r, Store s) {
        r.add("POST", "/book/send-account-list", true, q -> accountList(s, q));
        r.add("POST", "/account/{id}/send-txn-list", true, q -> accountTxns(s, q));
        r.add("POST", "/book/{id}/history/send-txn-list", true, q -> historyTxns(s, q));
    }

    /** B11: the book's accounts that are not deleted (account_type filter), each with its balance. */
    static JSONObject accountList(Store s, Req q) {
        String to = email(q);
        Book b = BookApi.visibleBook(s, q.user, q.integer("book_id", 0));
        Set<Integer> types = ReportApi.accountTypes(q.str("account_type"));
        StringBuilder csv = new StringBuilder("account,type,unit,positive,negative,balance");
        for (Account a : s.accountsOf(b)) {
            if (a.status == -1 || types != null && !types.contains(a.typeId)) continue;
            double[] t = AccountApi.sums(s, a);
            csv.append('\n').append(cell(a.name)).append(',').append(a.typeId).append(',').append(Seeds.unit(a.unitId).code())
                .append(',').append(round(t[0])).append(',').append(round(t[1])).append(',').append(round(t[0] + t[1]));
        }
        send(s, to, "account-list", b.name + ": account list", q, csv);
        return null;
    }

    /** C9: the account's booked entries between start_date and end_date (either may be absent), oldest first. */
    static JSONObject accountTxns(Store s, Req q) {
        String to = email(q);
        Account a = AccountApi.account(s, q.user, q.varInt("id"), false);
        Instant from = Api.parseDate(q.str("start_date"), "start_date"), until = Api.parseDate(q.str("end_date"), "end_date");
        List<Item> list = new ArrayList<>();
        for (Item i : s.itemsOf(a))
            if (i.booked() && (from == null || !i.itemDate.isBefore(from)) && (until == null || !i.itemDate.isAfter(until))) list.add(i);
        list.sort(Comparator.comparing((Item i) -> i.itemDate).thenComparingInt(i -> i.id));
        StringBuilder csv = new StringBuilder("date,type,description,amount");
        for (Item i : list)
            csv.append('\n').append(Api.date(i.itemDate)).append(',').append(i.type).append(',').append(cell(i.description))
                .append(',').append(round(i.amount));
        send(s, to, "account-txn-list", a.name + ": transactions", q, csv);
        return null;
    }

    /** I11: what I10 lists for the same filter, every page, newest first. */
    static JSONObject historyTxns(Store s, Req q) throws Exception {
        String to = email(q);
        Book b = BookApi.visibleBook(s, q.user, q.varInt("id"));
        q.params.remove("last_id");
        q.params.put("page_size", 0);                      // every entry, not a page
        JSONArray items = ItemApi.history(s, q).getJSONArray("item");
        StringBuilder csv = new StringBuilder("date,account,type,description,amount");
        for (int k = 0; k < items.length(); k++) {
            JSONObject i = items.getJSONObject(k);
            csv.append('\n').append(i.optString("item_date")).append(',').append(cell(i.getJSONObject("account").optString("name")))
                .append(',').append(i.optString("type")).append(',').append(cell(i.optString("description"))).append(',').append(i.optDouble("amount"));
        }
        send(s, to, "history-txn-list", b.name + ": transaction list", q, csv);
        return null;
    }

    private static String email(Req q) {
        String to = q.need("email", "An e-mail address");
        if (!Api.isEmail(to)) throw Api.bad("Invalid e-mail address: " + to);
        return to;
    }

    /** A CSV cell: quoted when it holds a comma, a quote or a line break. */
    private static String cell(String v) {
        if (v == null) return "";
        return v.matches("(?s).*[,\"\\n\\r].*") ? "\"" + v.replace("\"", "\"\"") + "\"" : v;
    }

    private static void send(Store s, String to, String kind, String subject, Req q, StringBuilder csv) {
        JSONObject filter = new JSONObject();
        for (String k : new String[] {"txn_type", "account_id", "account_type", "nested_cat_id", "start_date", "end_date", "sort", "sd", "lang"})
            if (q.str(k) != null) Api.put(filter, k, q.str(k));
        s.outbox.add(obj("to", to, "kind", kind, "subject", subject, "filter", filter, "csv", csv.toString(), "sent", Api.date(Instant.now())));
        System.out.println("Mail to " + to + ": " + subject + " (" + kind + ") " + csv.toString().replace("\n", " | "));
    }
}
