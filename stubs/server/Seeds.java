// Replacement for the app's backend, which cannot be had: the seed tables (units and exchange rates, a small
// built-in category set, help articles with their pictures, bank info, app version) and the read-only endpoints that serve them (C10, R5, M6, A12, A13).
package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import static server.Api.obj;

final class Seeds {
    private Seeds() {}

    /** usd = what one unit is worth in US dollars (currencies only; a static table dated RATE_DATE). */
    record Unit(int id, String code, String name, String symbol, boolean left, boolean currency, boolean decimal, double usd) {}

    static final String RATE_DATE = "2025-01-02";
    static final int USD = 1;

    static final List<Unit> UNITS = List.of(
        new Unit(1, "USD", "US Dollar", "$", true, true, true, 1.0),
        new Unit(2, "EUR", "Euro", "€", false, true, true, 1.035),
        new Unit(3, "GBP", "British Pound", "£", true, true, true, 1.245),
        new Unit(4, "TRY", "Turkish Lira", "₺", false, true, true, 0.0282),
        new Unit(5, "JPY", "Japanese Yen", "¥", true, true, false, 0.00636),
        new Unit(6, "CHF", "Swiss Franc", "CHF", false, true, true, 1.10),
        new Unit(7, "CAD", "Canadian Dollar", "C$", true, true, true, 0.695),
        new Unit(8, "AUD", "Australian Dollar", "A$", true, true, true, 0.62),
        new Unit(9, "INR", "Indian Rupee", "₹", true, true, true, 0.01167),
        new Unit(10, "CNY", "Chinese Yuan", "CN¥", true, true, true, 0.1367),
        new Unit(11, "RUB", "Russian Ruble", "₽", false, true, true, 0.0091),
        new Unit(12, "BRL", "Brazilian Real", "R$", true, true, true, 0.162),
        new Unit(13, "SAR", "Saudi Riyal", "SR", false, true, true, 0.2664),
        new Unit(14, "AED", "UAE Dirham", "AED", false, true, true, 0.2723),
        new Unit(15, "AZN", "Azerbaijani Manat", "₼", false, true, true, 0.588),
        new Unit(101, "PCS", "Piece", "pcs", false, false, false, 0),
        new Unit(102, "KG", "Kilogram", "kg", false, false, true, 0),
        new Unit(103, "G", "Gram", "g", false, false, true, 0),
        new Unit(104, "L", "Litre", "L", false, false, true, 0),
        new Unit(105, "M", "Metre", "m", false, false, true, 0),
        new Unit(106, "H", "Hour", "h", false, false, true, 0),
        new Unit(107, "BOX", "Box", "box", false, false, false, 0));

    static Unit unit(int id) {
        for (Unit u : UNITS) if (u.id == id) return u;
        return null;
    }

    /** The currency with this ISO code, or null. */
    static Unit currency(String code) {
        for (Unit u : UNITS) if (u.currency && u.code.equalsIgnoreCase(code == null ? "" : code.trim())) return u;
        return null;
    }

    /** What one {@code u} is worth in {@code base} (0 when either is not a currency). */
    static double rate(Unit u, Unit base) {
        if (u == null || base == null || !u.currency || !base.currency) return 0;
        double r = u.usd / base.usd;
        return Math.round(r * 1e6) / 1e6;
    }

    /** The U shape; a currency other than {@code base} carries its rate to it (rate_unit_id = base id). */
    static JSONObject unitJson(Unit u, Unit base) {
        if (u == null) return null;
        JSONObject j = obj("id", u.id, "name", u.name, "symbol", u.symbol, "symbol_global", u.code,
            "is_left", u.left, "is_currency", u.currency, "is_decimal", u.decimal);
        double r = rate(u, base);
        if (r > 0 && u != base) { Api.put(j, "rate", r); Api.put(j, "rate_unit_id", base.id); }
        return j;
    }

    static Unit unitOf(Store.User user) {
        Unit u = user == null ? null : unit(user.unitId);
        return u != null ? u : unit(USD);
    }

    /** A built-in category (parent -1 = top level); custom categories come with /book/category. */
    record Cat(int id, int parentId, String name, String icon) {}

    static final List<Cat> CATEGORIES = List.of(
        new Cat(1, -1, "Income", "wage"), new Cat(2, 1, "Salary", "wage"), new Cat(3, 1, "Sales", "sell"),
        new Cat(4, 1, "Other income", "gold_bar"),
        new Cat(10, -1, "Expenses", "bag_1"), new Cat(11, 10, "Food", "cutlery"), new Cat(12, 10, "Rent", "rent"),
        new Cat(13, 10, "Bills", "bill"), new Cat(14, 10, "Transport", "car"), new Cat(15, 10, "Other expenses", "trolley_cart"));

    static Cat category(int id) {
        for (Cat c : CATEGORIES) if (c.id == id) return c;
        return null;
    }

    /** The CAT shape: a built-in category (id > 0), "Uncategorized" (0) or a custom one (id < 0, no name kept yet). */
    static JSONObject categoryJson(int id) {
        Cat c = category(id);
        String name = c != null ? c.name : id == 0 ? "Uncategorized" : "Category " + -id;
        return obj("id", Math.abs(id), "custom", id < 0, "name", name, "description", "", "hidden", false,
            "parent_id", c != null ? c.parentId : -1, "limit", 0, "icon", c != null ? c.icon : "");
    }

    /** images: how many pictures the article has (GET /help/image/{id}-{n}.png, n from 1). */
    record Help(int id, String ut, String title, String content, String icon, int images) {}

    static final List<Help> HELP = List.of(
        new Help(1, "cp", "Getting started", "Create an account for each place your money is kept: cash, bank, card. "
            + "Then add entries to it; the book adds up the balances.", "help", 2),
        new Help(2, "cp", "Income and expenses", "Use + for money coming in and - for money going out. "
            + "Pick a category so the reports can group your spending.", "money", 1),
        new Help(3, "c", "Customers and suppliers", "A customer or supplier account keeps what they owe you and what "
            + "you owe them. Record sales, purchases, collections and payments on it.", "people", 0),
        new Help(4, "p", "Monthly budget", "Give a category a monthly limit; the book warns you when the month's "
            + "spending goes over it.", "budget", 0),
        new Help(5, "cp", "Sharing", "Share a book or a single account with someone by phone number; "
            + "they see it once they confirm that number.", "share", 0));

    static void register(Api.Router r, Store s) {
        r.add("GET", "/account/unit", false, Seeds::units);
        r.add("GET", "/exchange", false, Seeds::exchange);
        r.add("GET", "/help", false, q -> help(q, s.base));
        r.add("GET", "/help/image/{name}", false, Seeds::helpImage);
        r.add("GET", "/help/bank-info", false, q -> obj("bankinfo", obj(
            "title", "Bank transfer",
            "content", "This server takes no payments. Plans cannot be bought by bank transfer here.",
            "bankinfo", "Not available",
            "iban", "")));
        r.add("GET", "/version", false, q -> obj("version", obj("version", "12.0.4", "critical", 0),
            "web_url", "https://ledger.example"));
    }

    /** C10: {currency:[U], unit:[U]}; currency rates are given to the caller's base unit (USD without a session). */
    static JSONObject units(Api.Req q) {
        Unit base = unitOf(q.user);
        JSONArray currencies = new JSONArray(), units = new JSONArray();
        for (Unit u : UNITS) (u.currency ? currencies : units).put(unitJson(u, base));
        return obj("currency", currencies, "unit", units);
    }

    /** R5: {base, rates:[{rate, unit_symbol, date}]}; rate = how many unit_symbol one base is worth. */
    static JSONObject exchange(Api.Req q) {
        Unit base = q.str("base") == null ? unitOf(q.user) : currency(q.str("base"));
        if (base == null) throw Api.bad("Unknown currency: " + q.str("base"));
        JSONArray rates = new JSONArray();
        for (Unit u : UNITS)
            if (u.currency && u != base) rates.put(obj("rate", rate(base, u), "unit_symbol", u.code, "date", RATE_DATE));
        return obj("base", base.code, "rates", rates);
    }

    /** M6: {help:[...]}, the articles for ut=c (company) or p (personal); all without ut. */
    static JSONObject help(Api.Req q, String base) {
        String ut = q.str("ut");
        JSONArray list = new JSONArray();
        for (Help h : HELP)
            if (ut == null || h.ut.contains(ut))
                list.put(obj("id", h.id, "lang", "en", "title", h.title, "content", h.content,
                    "icon", h.icon, "img_url_list", images(base, h), "status", 1));
        return obj("help", list);
    }

    /** The article's picture addresses on this server. */
    private static JSONArray images(String base, Help h) {
        JSONArray urls = new JSONArray();
        for (int n = 1; n <= h.images; n++) urls.put(base + "/help/image/" + h.id + "-" + n + ".png");
        return urls;
    }

    /**
     * A help picture, "{id}-{n}.png", or the thumbnail the client asks for by width, "{id}-{n}_{width}.png":
     * a plain placeholder, one solid PNG, 5:8, 640 wide at most.
     */
    static JSONObject helpImage(Api.Req q) throws IOException {
        Matcher m = Pattern.compile("(\\d{1,6})-(\\d{1,3})(?:_(\\d{1,4}))?\\.png").matcher(q.var("name"));
        Help h = null;
        if (m.matches()) for (Help x : HELP) if (x.id == Integer.parseInt(m.group(1))) h = x;
        int n = h == null ? 0 : Integer.parseInt(m.group(2));
        if (n < 1 || n > h.images) throw Api.notFound("No help image " + q.var("name"));
        int w = m.group(3) == null ? 640 : Math.max(16, Math.min(640, Integer.parseInt(m.group(3)))), ht = w * 5 / 8;
        BufferedImage img = new BufferedImage(w, ht, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x3F51B5));
        g.fillRect(0, 0, w, ht);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        q.rawReply = out.toByteArray();
        q.rawType = "image/png";
        return null;
    }
}
