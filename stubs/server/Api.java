// Replacement for the app's backend, which cannot be had: the request, the errors, the router and the
// wire helpers (JSON building, 1/0 booleans, lenient dates, phone numbers) shared by the endpoint files.
package server;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

final class Api {
    private Api() {}

    /** An endpoint: gets the parsed request, returns the payload (null = meta only) or throws {@link Fail}. */
    interface Handler { JSONObject handle(Req r) throws Exception; }

    /** One request: query params (GET/DELETE/PUT) or the JSON body merged over them (POST). */
    static final class Req {
        final String method, path;
        final JSONObject params;
        final byte[] body;                      // raw bytes (PUT uploads)
        final Map<String, String> vars = new HashMap<>();
        String token;                           // as sent, null when missing or empty
        Store.User user;                        // the token's user, null when unknown
        String contentType;                     // the Content-Type header as sent
        byte[] rawReply;                        // set by a handler: these bytes go out instead of JSON
        String rawType;                         // ... with this content type

        Req(String method, String path, JSONObject params, byte[] body) {
            this.method = method; this.path = path; this.params = params; this.body = body;
        }
        boolean has(String k) { return params.has(k) && !params.isNull(k); }
        /** Untrimmed value, "" kept (item_date:"" means "clear"); null when absent. */
        String raw(String k) { return has(k) ? String.valueOf(params.opt(k)) : null; }
        /** Trimmed value; null when absent or empty. */
        String str(String k) {
            String s = raw(k);
            return s == null || s.trim().isEmpty() ? null : s.trim();
        }
        String need(String k, String label) {
            String s = str(k);
            if (s == null) throw bad(label + " is required.");
            return s;
        }
        int integer(String k, int def) {
            String s = str(k);
            if (s == null) return def;
            try { return (int) Double.parseDouble(s); } catch (NumberFormatException e) { throw bad(k + " must be a number."); }
        }
        boolean flag(String k) { String s = str(k); return "1".equals(s) || "true".equalsIgnoreCase(s); }
        String var(String k) { return vars.get(k); }
        int varInt(String k) {
            try { return Integer.parseInt(vars.get(k)); } catch (NumberFormatException e) { throw bad("Invalid " + k + ": " + vars.get(k)); }
        }
    }

    /** An error reply: meta.errorCode / errorMessage / httpStatusCode. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code, http;
        Fail(int code, int http, String message) { super(message); this.code = code; this.http = http; }
    }

    // Error codes (the client reads -1, -4041 and -40338, -5031; any other code shows "message (code)").
    static final int OK = -1, INVALID = -4000, WRONG_CODE = -4001, NO_CODE = -4002, BAD_LOGIN = -4003,
        BAD_OLD_PASSWORD = -4004, BAD_RESET_CODE = -4005, UNCONFIRMED = -4006, NOT_VERIFIED = -4020,
        FORBIDDEN = -4030, NOT_FOUND = -4040, SESSION = -4041, BAD_METHOD = -4050, CONFLICT = -4090,
        INTERNAL = -5000, PLAN_LIMIT = -40311;     // PLAN_LIMIT: in the client's upsell set (AppConfig)

    static Fail bad(String msg) { return new Fail(INVALID, 400, msg); }
    static Fail fail(int code, int http, String msg) { return new Fail(code, http, msg); }
    static Fail session() { return new Fail(SESSION, 401, "Your session has expired. Please sign in again."); }
    static Fail notFound(String msg) { return new Fail(NOT_FOUND, 404, msg); }
    static Fail forbidden(String msg) { return new Fail(FORBIDDEN, 403, msg); }

    /** Routes "/a/{x}/b" patterns; a literal segment beats a {var} at the first place they differ. */
    static final class Router {
        record Route(String method, String[] segs, boolean auth, Handler handler) {}
        record Match(Route route, Map<String, String> vars) {}
        private final List<Route> routes = new ArrayList<>();

        void add(String method, String pattern, boolean auth, Handler h) {
            routes.add(new Route(method, split(pattern), auth, h));
        }

        Match find(String method, String path) {
            String[] segs = split(path);
            Route best = null; String bestRank = null; boolean pathKnown = false;
            for (Route r : routes) {
                String rank = rank(r.segs, segs);
                if (rank == null) continue;
                pathKnown = true;
                if (r.method.equals(method) && (bestRank == null || rank.compareTo(bestRank) > 0)) { best = r; bestRank = rank; }
            }
            if (best == null) {
                if (pathKnown) throw fail(BAD_METHOD, 405, method + " is not supported on " + path);
                throw notFound("Unknown endpoint: " + method + " " + path);
            }
            Map<String, String> vars = new HashMap<>();
            for (int i = 0; i < segs.length; i++)
                if (isVar(best.segs[i])) vars.put(best.segs[i].substring(1, best.segs[i].length() - 1), segs[i]);
            return new Match(best, vars);
        }

        /** "1" per literal, "0" per variable; null when the route does not fit the path. */
        private static String rank(String[] pattern, String[] segs) {
            if (pattern.length != segs.length) return null;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < segs.length; i++) {
                if (isVar(pattern[i])) sb.append('0');
                else if (pattern[i].equals(segs[i])) sb.append('1');
                else return null;
            }
            return sb.toString();
        }
        private static boolean isVar(String s) { return s.startsWith("{") && s.endsWith("}"); }
        private static String[] split(String p) {
            List<String> out = new ArrayList<>();
            for (String s : p.split("/")) if (!s.isEmpty()) out.add(s);
            return out.toArray(new String[0]);
        }
    }

    // ---- JSON building (org.json's put throws a checked exception) ----

    /** obj("a", 1, "b", null) → {"a":1,"b":null}; Java booleans become 1/0. */
    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    static JSONObject put(JSONObject o, String k, Object v) {
        try {
            o.put(k, v == null ? JSONObject.NULL : v instanceof Boolean b ? bit(b) : v);
        } catch (JSONException e) {
            throw new IllegalArgumentException(k + ": " + e.getMessage(), e);
        }
        return o;
    }

    static int bit(boolean b) { return b ? 1 : 0; }

    // ---- dates: one output form, lenient input ----

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX").withZone(ZoneOffset.UTC);
    private static final Pattern DATE = Pattern.compile(
        "(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:[T ](\\d{1,2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d{1,9}))?)?)?\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?");

    /** The one output form: "2025-01-31T09:15:00Z" (UTC, seconds). */
    static String date(Instant t) { return t == null ? null : ISO.format(t); }

    static String day(LocalDate d) { return d == null ? null : d.toString(); }

    /**
     * Reads yyyy-MM-dd'T'HH:mm:ss[.SSS][Z|±hh:mm|±hhmm], "yyyy-MM-dd HH:mm:ss" and yyyy-MM-dd; without an
     * offset the time is UTC. Null for null/empty; a bad value throws an INVALID error naming the field.
     */
    static Instant parseDate(String s, String field) {
        if (s == null || s.trim().isEmpty()) return null;
        Matcher m = DATE.matcher(s.trim());
        if (!m.matches()) throw bad("Invalid date for " + field + ": " + s);
        try {
            LocalDateTime t = LocalDateTime.of(num(m.group(1)), num(m.group(2)), num(m.group(3)),
                num(m.group(4)), num(m.group(5)), num(m.group(6)));
            if (m.group(7) != null) t = t.plusNanos(Long.parseLong((m.group(7) + "00000000").substring(0, 9)));
            String z = m.group(8);
            ZoneOffset off = z == null || z.equals("Z") ? ZoneOffset.UTC
                : ZoneOffset.of(z.length() == 5 ? z.substring(0, 3) + ":" + z.substring(3) : z);
            return t.toInstant(off);
        } catch (RuntimeException e) {
            throw bad("Invalid date for " + field + ": " + s);
        }
    }
    private static int num(String g) { return g == null ? 0 : Integer.parseInt(g); }

    // ---- phone numbers and e-mail ----

    /** Keeps a leading '+' and the digits: "+90 (555) 123-45" → "+9055512345"; null when under 6 digits. */
    static String phone(String s) {
        if (s == null) return null;
        String digits = s.replaceAll("[^0-9]", "");
        if (digits.length() < 6 || digits.length() > 16 || !s.trim().matches("^\\+?[0-9 ()./-]+$")) return null;
        return (s.trim().startsWith("+") ? "+" : "") + digits;
    }

    /** Lookup key of a phone number (digits only) or an e-mail (lower case). */
    static String key(String login) {
        if (login == null) return null;
        return login.contains("@") ? "e:" + login.trim().toLowerCase() : "m:" + login.replaceAll("[^0-9]", "");
    }

    static boolean isEmail(String s) {
        return s != null && s.length() <= 254 && s.matches("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    }

    /** The asking user's records among {@code all} (oldest first) with ids below last_id: newest first, page_size (50) at most. */
    static <T> List<T> newestPage(Req q, Iterable<T> all, ToIntFunction<T> id, ToIntFunction<T> userId) {
        int lastId = q.integer("last_id", 0), size = q.integer("page_size", 50);
        List<T> mine = new ArrayList<>();
        for (T t : all)
            if (userId.applyAsInt(t) == q.user.id && (lastId <= 0 || id.applyAsInt(t) < lastId)) mine.add(t);
        List<T> page = new ArrayList<>();
        for (int i = mine.size() - 1; i >= 0 && (size <= 0 || page.size() < size); i--) page.add(mine.get(i));
        return page;
    }
}
