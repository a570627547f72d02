// Replacement for the app's backend, which cannot be had: feedback, M4 GET /feedback (the user's thread,
// newest first, paged by last_id) and M5 POST /feedback (fb: a message to the support side, which has no staff
// here, so the thread holds the user's own messages).
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import server.Api.Req;
import server.Store.Feedback;

import static server.Api.obj;

final class FeedbackApi {
    private FeedbackApi() {}

    static void register(Api.Router r, Store s) {
        r.add("GET", "/feedback", true, q -> list(s, q));
        r.add("POST", "/feedback", true, q -> {
            String text = q.raw("fb") == null ? "" : q.raw("fb").trim();
            if (text.isEmpty()) throw Api.bad("Write your message first.");
            if (text.length() > 5000) throw Api.bad("The message is too long (at most 5000 characters).");
            Feedback f = new Feedback();
            f.id = s.nextId("feedback");
            f.userId = q.user.id;
            f.deviceId = q.user.device.optString("device", null);
            f.text = text;
            s.feedback.put(f.id, f);
            return null;
        });
    }

    /** M4: {messages:[{id, user_id, device_id, feedback, creation_date, is_reply}]}, newest first, page_size (50) ids below last_id. */
    static JSONObject list(Store s, Req q) {
        JSONArray out = new JSONArray();
        for (Feedback f : Api.newestPage(q, s.feedback.values(), f -> f.id, f -> f.userId))
            out.put(obj("id", f.id, "user_id", f.userId, "device_id", f.deviceId, "feedback", f.text,
                "creation_date", Api.date(f.created), "is_reply", false));
        return obj("messages", out);
    }
}
