// Replacement for the app's backend, which cannot be had: a small working HTTP JSON server (JDK
// com.sun.net.httpserver + org.json, in-memory store) that answers the client's calls under /v2.2.
// Start: StubServer.start(port) in-process, or `java server.StubServer [port]` (prints its base URL).
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import static server.Api.obj;

public final class StubServer {
    static final String PREFIX = "/v2.2";

    private final Store store = new Store();
    private final Api.Router router = new Api.Router();
    private final AtomicLong requestIds = new AtomicLong();
    private final boolean log = Boolean.getBoolean("stub.server.log");
    private final HttpServer http;
    private final ExecutorService pool;

    private StubServer(int port) throws IOException {
        UserApi.register(router, store);
        BookApi.register(router, store);
        ShareApi.register(router, store);
        AccountApi.register(router, store);
        ReportApi.register(router, store);
        ItemApi.register(router, store);
        FileApi.register(router, store);
        CategoryApi.register(router, store);
        ContactApi.register(router, store);
        NoteApi.register(router, store);
        NotificationApi.register(router, store);
        FeedbackApi.register(router, store);
        MailApi.register(router, store);
        SearchApi.register(router, store);
        InventoryApi.register(router, store);
        Seeds.register(router, store);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::exchange);
        http.start();
    }

    /** Starts a server on 127.0.0.1; port 0 takes any free port. */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException("stub server: cannot listen on port " + port, e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + PREFIX; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The last one-time code sent to this phone number or e-mail (phone confirmation or password reset), or null. */
    public String lastOtp(String msisdnOrEmail) {
        synchronized (store) {
            return msisdnOrEmail == null ? null : store.lastCodes.get(Api.key(msisdnOrEmail));
        }
    }

    /** The last report mailed to this address (MailApi: to, kind, subject, filter, csv, sent), or null. */
    public JSONObject lastMail(String email) {
        synchronized (store) {
            for (int i = store.outbox.size() - 1; i >= 0; i--)
                if (store.outbox.get(i).optString("to").equalsIgnoreCase(email)) return store.outbox.get(i);
            return null;
        }
    }

    /** Gives the token's user a plan (is_subscribed 1..6, 101, 102; 0 = none), as the operator grants one by hand. */
    public void grantPlan(String token, int subsType) {
        synchronized (store) {
            store.userByToken(token).subsType = subsType;
        }
    }

    public static void main(String[] args) {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("stub.server.port", "8080"));
        StubServer server = start(port);
        System.out.println("Stub server: " + server.baseUrl());
    }

    // ---- one exchange: parse, route under the store lock, answer with the meta envelope ----

    private void exchange(HttpExchange ex) throws IOException {
        String requestId = String.format("r%06d", requestIds.incrementAndGet());
        String method = ex.getRequestMethod().toUpperCase();
        JSONObject reply = null;
        Api.Req req = null;
        int code = Api.OK, status = 200;
        String message = "";
        try {
            byte[] body = readAll(ex.getRequestBody());
            String path = normalise(ex.getRequestURI().getPath());
            req = new Api.Req(method, path, params(method, ex.getRequestURI().getRawQuery(), body), body);
            req.contentType = ex.getRequestHeaders().getFirst("Content-Type");
            String host = ex.getRequestHeaders().getFirst("Host");
            String token = req.str("token");
            req.token = "null".equals(token) ? null : token;     // a client without a token may send "null"
            synchronized (store) {
                req.user = store.userByToken(req.token);
                store.base = "http://" + (host != null ? host : "127.0.0.1:" + port()) + PREFIX;
                Api.Router.Match m = router.find(method, path);
                req.vars.putAll(m.vars());
                if (m.route().auth() && req.user == null) throw Api.session();
                reply = m.route().handler().handle(req);
            }
        } catch (Api.Fail f) {
            code = f.code; status = f.http; message = f.getMessage(); reply = null;
        } catch (Exception e) {
            code = Api.INTERNAL; status = 500; message = "Internal server error: " + e; reply = null;
            e.printStackTrace();
        }
        if (code == Api.OK && req != null && req.rawReply != null) {         // a stored file (FileApi)
            ex.getResponseHeaders().set("Content-Type", req.rawType);
            ex.sendResponseHeaders(200, req.rawReply.length == 0 ? -1 : req.rawReply.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(req.rawReply); }
            return;
        }
        if (reply == null) reply = new JSONObject();
        Api.put(reply, "meta", obj("errorCode", code, "errorMessage", message, "httpStatusCode", status, "requestId", requestId));
        if (log) System.out.println(method + " " + ex.getRequestURI() + " -> " + code + (message.isEmpty() ? "" : " " + message));
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // 200: the client reads the status from meta; but the raw upload (PUT) only has the HTTP status
        ex.sendResponseHeaders(method.equals("PUT") ? status : 200, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    /** "/v2.2//book/12/" → "/book/12"; outside the prefix → NOT_FOUND. */
    private static String normalise(String path) {
        String p = (path == null ? "/" : path).replaceAll("/{2,}", "/");
        if (!(p.equals(PREFIX) || p.startsWith(PREFIX + "/"))) throw Api.notFound("Unknown endpoint: " + p + " (the API lives under " + PREFIX + ")");
        p = p.substring(PREFIX.length());
        while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p.isEmpty() ? "/" : p;
    }

    /** Query params (empty names and values skipped, "&&" tolerated); for POST the JSON body goes over them. */
    private static JSONObject params(String method, String rawQuery, byte[] body) throws Exception {
        JSONObject p = new JSONObject();
        if (rawQuery != null)
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String k = decode(eq < 0 ? pair : pair.substring(0, eq)), v = eq < 0 ? "" : decode(pair.substring(eq + 1));
                if (!k.isEmpty() && !v.isEmpty()) p.put(k, v);
            }
        if (method.equals("POST") && body.length > 0) {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            JSONObject json;
            try {
                json = new JSONObject(text);
            } catch (Exception e) {
                throw Api.bad("The request body is not a JSON object.");
            }
            for (java.util.Iterator<String> it = json.keys(); it.hasNext(); ) {
                String k = it.next();
                p.put(k, json.get(k));
            }
        }
        return p;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;                                   // a stray '%': keep the text as sent
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
