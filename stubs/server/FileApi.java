// Replacement for the app's backend, which cannot be had: files of entries. I5 POST /txn/{item}/file gives
// upload URLs on this server, I6 PUT /upload/{key} stores the raw bytes, I7 GET /txn/{item}/file/{file}
// gives a download URL, GET /file/{key} serves the bytes with their mime type, I8 DELETE removes a file.
// The keys in these URLs stand for the token (the client sends none on the PUT or the image load).
package server;

import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;

import server.Api.Req;
import server.Store.File;
import server.Store.Item;

import static server.Api.obj;

final class FileApi {
    private FileApi() {}

    static final int MAX_SIZE = 10 << 20, UPLOAD_SECONDS = 900;

    static void register(Api.Router r, Store s) {
        r.add("POST", "/txn/{item}/file", true, q -> declare(s, q));
        r.add("PUT", "/upload/{key}", false, q -> upload(s, q));
        r.add("GET", "/txn/{a}/file/{b}", true, q -> {
            File f = find(s, q, false);
            if (f.bytes == null) throw Api.notFound("The file has not been uploaded yet.");
            return obj("url", url(s, f));
        });
        r.add("DELETE", "/txn/{a}/file/{b}", true, q -> {
            s.files.remove(find(s, q, true).id);
            return null;
        });
        r.add("GET", "/file/{key}", false, q -> {
            for (File f : s.files.values())
                if (f.downloadKey.equals(q.var("key")) && f.bytes != null) {
                    q.rawReply = f.bytes;
                    q.rawType = f.mime;
                    return null;
                }
            throw Api.notFound("File not found.");
        });
    }

    /**
     * I5: files:[{mime_type, file_size}] → files:[{id, url, expires (seconds), err_msg}]; a bad entry gets
     * only err_msg, and when every entry is bad the request fails with the first message.
     */
    static JSONObject declare(Store s, Req q) {
        Item i = ItemApi.item(s, q.user, q.varInt("item"), true);
        JSONArray in = q.params.optJSONArray("files"), out = new JSONArray();
        if (in == null || in.length() == 0) throw Api.bad("files is required.");
        String firstError = null;
        int made = 0;
        for (int k = 0; k < in.length(); k++) {
            JSONObject d = in.optJSONObject(k);
            String mime = d == null ? "" : d.optString("mime_type", "").trim();
            long size = d == null ? 0 : d.optLong("file_size", 0);
            String err = !mime.matches("[\\w.+-]+/[\\w.+-]+") ? "Unknown file type: " + mime
                : size <= 0 || size > MAX_SIZE ? "A file must be 1 byte to 10 MB." : null;
            if (err != null) {
                if (firstError == null) firstError = err;
                out.put(obj("id", -1, "url", null, "expires", 0, "err_msg", err));
                continue;
            }
            File f = new File();
            f.id = s.nextId("file");
            f.itemId = i.id;
            f.mime = mime;
            f.size = (int) size;
            f.uploadKey = s.newKey();
            f.downloadKey = s.newKey();
            f.expires = Instant.now().plusSeconds(UPLOAD_SECONDS);
            s.files.put(f.id, f);
            made++;
            out.put(obj("id", f.id, "url", s.base + "/upload/" + f.uploadKey, "expires", UPLOAD_SECONDS, "err_msg", null));
        }
        if (made == 0) throw Api.bad(firstError);
        return obj("files", out);
    }

    /** I6: the raw body is the file (a new PUT replaces it); Content-Type, when sent, wins over the declared type. */
    static JSONObject upload(Store s, Req q) {
        File f = null;
        for (File x : s.files.values()) if (x.uploadKey.equals(q.var("key"))) f = x;
        Item i = f == null ? null : s.items.get(f.itemId);
        if (i == null || i.deleted) throw Api.notFound("Unknown upload URL.");
        if (Instant.now().isAfter(f.expires)) throw Api.forbidden("The upload URL has expired. Ask for a new one.");
        if (q.body.length == 0 || q.body.length > MAX_SIZE) throw Api.bad("A file must be 1 byte to 10 MB.");
        f.bytes = q.body;
        f.size = q.body.length;
        if (q.contentType != null && !q.contentType.isBlank()) f.mime = q.contentType.split(";")[0].trim();
        i.updated = Instant.now();
        return null;
    }

    /**
     * The file of /txn/{a}/file/{b}: file b of item a as DefterApi builds it; the pair is also taken the
     * other way round (file a of item b), as older call sites sent it. The item must be live and visible.
     */
    private static File find(Store s, Req q, boolean write) {
        int a = q.varInt("a"), b = q.varInt("b");
        File f = s.files.get(b);
        if (f == null || f.itemId != a) {
            File g = s.files.get(a);
            f = g != null && g.itemId == b ? g : null;
        }
        if (f == null) throw Api.notFound("File " + b + " of entry " + a + " not found.");
        ItemApi.item(s, q.user, f.itemId, write);
        return f;
    }

    static String url(Store s, File f) { return s.base + "/file/" + f.downloadKey; }

    /** The ITEM files: [{id, item_id, url}] of the uploaded ones. */
    static JSONArray of(Store s, Item i) {
        JSONArray out = new JSONArray();
        for (File f : s.files.values()) if (f.itemId == i.id && f.bytes != null) out.put(obj("id", f.id, "item_id", f.itemId, "url", url(s, f)));
        return out;
    }
}
