/*
 * Wraps Volley string requests for GET, POST, DELETE and PUT uploads, parses each reply as JSON
 * and hands it to the caller's ResponseListener. The post and delete calls first claim the shared
 * RequestGuard slot so that only one guarded call is outstanding, and they release it when the
 * reply or error arrives; otherwise a 60-second timeout runnable clears it. Replies pass through
 * handleJsonResponse, which updates DefterApi.offlineMode and testMode, logs online-status changes
 * and caches successful GET replies by URL in ContactRepository. Connection failures, timeouts and
 * non-JSON error bodies fall back to a cached GET reply, or else to a confirm dialog that receives
 * the PendingRequest.
 */
package I0;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import app.model.ApiResponse;

import app.db.ContactRepository;

import app.util.Analytics;
import app.util.AppSession;
import app.util.AppUtils;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ApiClient {

    /**
     * Comes from the process-wide RequestGuard singleton, so every ApiClient shares the same
     * one-request slot and the same Volley queue.
     */
    private RequestGuard requestGuard = null;
    /**
     * Receives a parsed server reply, a cached reply, or a synthetic object built by
     * createErrorJson.
     */
    public interface ResponseListener {
        void onResponse(JSONObject response);
    }

    public ApiClient(Context ctx) {
        requestGuard = RequestGuard.getInstance(ctx);
    }

    /**
     * Handles both successful bodies and JSON error bodies. It parses the body first, then
     * releases the guard for POST/DELETE, and only then drops unparsable or empty replies. A
     * maintenance code switches to offline and test mode and serves the cached reply for GET. Any
     * other code marks the client online before the listener runs.
     */
    private void handleJsonResponse(PendingRequest request, String responseStr) {
        JSONObject responseObj = null;
        try {
            responseObj = new JSONObject(responseStr);
        } catch (Exception e) {
            // not JSON; nothing is delivered below
        }

        // This runs before the null check, so a POST or DELETE whose body fails to parse still
        // frees the guard; GET never acquires it.
        if (request.method == Request.Method.POST || request.method == Request.Method.DELETE) {
            releaseGuard();
        }
        // When parsing failed, responseObj is null and the listener is never called, so the caller
        // gets no reply at all.
        if (responseObj==null || AppUtils.isEmpty(responseStr)) {
            return;
        }

        ApiResponse apiResponse = new ApiResponse(responseObj);

        // -5031: the server is in maintenance
        if (apiResponse.errorCode==-5031) {
            // The analytics event and the message appear only on the first maintenance reply;
            // later ones while offlineMode is already true are silent.
            if (!DefterApi.offlineMode) {
                Analytics.logEventWithParams("OnlineStatus", "log:maintenance");

                apiResponse.errorCode = -5031;
                AppUtils.showMessage(apiResponse);
            }

            DefterApi.offlineMode = true;
            DefterApi.testMode = true;

            // loadFromCache returns false for non-GET methods, so POST and DELETE get no callback
            // during maintenance.
            if (request.method == Request.Method.GET) {
                request.loadFromCache();
            }
            return;
        }

        // Processing continues after a session error, and the listener still receives the reply.
        if (apiResponse.isSessionError()) {
            AppSession.dismissReminder();
        }

        // Logs the switch back online only when the client was offline before.
        if (DefterApi.offlineMode) {
            Analytics.logEventWithParams("OnlineStatus", "log:online");
        }
        DefterApi.offlineMode = false;
        DefterApi.testMode = false;

        request.listener.onResponse(responseObj);

        // After the listener has run, a GET reply is cached by URL only when isSuccess() is
        // true.
        if (request.method==Request.Method.GET && apiResponse.isSuccess()) {
            ContactRepository.cacheResponse(responseStr, request.url);
        }
    }

    /**
     * For example, createErrorJson(998, "x") gives {"meta":{"errorCode":998,"errorMessage":"x"}}.
     * If a put throws, the object returned may be partly filled or empty.
     */
    private JSONObject createErrorJson(int errorCode, String errorMessage) {
        JSONObject errorObj = new JSONObject();
        try {
            JSONObject metaObj = new JSONObject();
            metaObj.put("errorCode", errorCode);
            metaObj.put("errorMessage", errorMessage);
            errorObj.put("meta", metaObj);
        } catch (Exception e) {
            ;
        }

        return errorObj;
    }

    /**
     * Marks the client offline, logging only on the transition, then tries the cached GET reply.
     * If no cached reply was delivered, including for every non-GET request, the request goes to
     * AppUtils.showConfirmDialog. A cached body that fails to parse first delivers error 201 to
     * the listener and still ends in the dialog.
     */
    private void handleOffline(PendingRequest request) {
        if (!DefterApi.offlineMode) {
            Analytics.logEventWithParams("OnlineStatus", "log:off");
        }
        DefterApi.offlineMode = true;

        // send cached data
        boolean loadedFromCache = request.loadFromCache();
        if (loadedFromCache) {
            return;
        }
        AppUtils.showConfirmDialog(request);
    }

    /**
     * No-connection and timeout errors go straight to offline handling. For other errors the body
     * is decoded as UTF-8, and if it parses as JSON it follows the normal reply path so server
     * error codes reach the listener. A null networkResponse throws inside the try, counts as
     * non-JSON and ends in handleOffline.
     */
    private void processErrorResponse(VolleyError error, PendingRequest request) {
        if (error instanceof NoConnectionError || error instanceof TimeoutError) {
            handleOffline(request);
            return;
        }

        String errorBody = "";
        boolean isJson = true;
        try {
            errorBody = new String( error.networkResponse.data, "UTF-8");
            new JSONObject(errorBody);
        } catch (Exception e) {
            isJson = false;
        }
        if (!AppUtils.isEmpty(errorBody) && isJson) {
            handleJsonResponse(request, errorBody);
            return;
        }

        handleOffline(request);
    }

    /**
     * Does nothing unless this client holds the slot; otherwise it clears the slot and removes
     * this client's pending timeout runnable.
     */
    private void releaseGuard() {
        requestGuard.cancelCurrent(this);
    }

    /**
     * When the slot is free, this takes it, which also starts the 60 s timeout, and returns true.
     * When the slot is busy, the callback gets error 998 synchronously and the caller does not
     * send the request.
     */
    private boolean acquireGuard(ResponseListener callback) {

        if (!requestGuard.hasCurrentRequest()) {
            requestGuard.setCurrent(this);
            return true;
        }

        if (callback != null) {
            JSONObject errorJson = createErrorJson(998, "Your previous request has not been responded yet.");
            callback.onResponse(errorJson);
        }

        return false;
    }


    /**
     * RequestGuard.addRequest turns off Volley caching and sets the 60 s, no-retry policy before
     * queuing.
     */
    private void addToQueue(StringRequest jsonRequest){
        requestGuard.addRequest(jsonRequest);
    }


    // Requests
    public void delete(final String url, final ResponseListener callback) {
        // On error the guard is released before processErrorResponse, so a later retry() can
        // acquire it again.
        if (!acquireGuard(callback)) {
            return;
        }

        final PendingRequest request = new PendingRequest(Request.Method.DELETE, url, null, callback);
        // Volley's raw Listener delivers Object; the cast holds because StringRequest delivers the
        // body as a String.
        StringRequest jsonRequest = new StringRequest(request.method, request.url, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((String) response);
            }

            public void handleResponse(String response) {
                handleJsonResponse(request, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                releaseGuard();
                processErrorResponse(error, request);
            }
        });

        addToQueue(jsonRequest);
    }

    /**
     * GET never touches the guard, so any number of GETs may run at once; they neither wait for
     * nor block a guarded POST or DELETE.
     */
    public void get(final String url, final ResponseListener callback) {

        final PendingRequest request = new PendingRequest(Request.Method.GET, url, null, callback);
        StringRequest jsonRequest = new StringRequest(request.method, request.url, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((String) response);
            }

            public void handleResponse(String response) {
                handleJsonResponse(request, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                processErrorResponse(error, request);
            }
        });

        addToQueue(jsonRequest);
    }

    /**
     * With cacheFirst, a parsable cached reply is delivered and no network call is made. If no
     * cached reply exists, get is called. If the cache holds unparsable text, the listener first
     * receives error 201 and then, after get, the network reply.
     */
    public void fetch(boolean cacheFirst, String url, ResponseListener callback) {
        if (cacheFirst) {
            PendingRequest request = new PendingRequest(Request.Method.GET, url, null, callback);
            boolean loadedFromCache = request.loadFromCache();
            if (!loadedFromCache) {
                get(url, callback);
                return;
            }
        } else {
            get(url, callback);
        }
    }

    /**
     * Created once per client so that setCurrent's postDelayed and cancelCurrent's removeCallbacks
     * use the same Runnable instance; removeCallbacks matches by instance.
     */
    public Runnable timeoutRunnable = null;
    public Runnable getTimeoutRunnable() {
        if (timeoutRunnable==null) {
            final ApiClient client = this;
            timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    // The slot is cleared only if this client still holds it, so a stale timeout
                    // from an earlier hold cannot clear another client's hold.
                    if (requestGuard.isCurrent(client)) {
                        requestGuard.clearCurrent();
                    }
                }
            };
        }

        return timeoutRunnable;
    }

    /**
     * Always goes through the guard; callers that must not wait on it use send with useGuard
     * false.
     */
    public void post(final String url, final JSONObject param, ResponseListener callback) {
        send(url, param, true, callback);
    }

    /**
     * With useGuard false no slot is taken. The reply and error paths still call releaseGuard,
     * which changes nothing unless this client is the current holder.
     */
    public void send(final String url, final JSONObject param, boolean useGuard, ResponseListener callback) {
        if (useGuard && !acquireGuard(callback)) {
            return;
        }


        final PendingRequest request = new PendingRequest(Request.Method.POST, url, param, callback);
        StringRequest jsonRequest = new StringRequest(request.method, request.url, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((String) response);
            }

            public void handleResponse(String response) {
                handleJsonResponse(request, response);
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                releaseGuard();
                processErrorResponse(error, request);
            }
        }) {
            @Override
            public String getBodyContentType() {
                // Tells the server the body is JSON text in UTF-8.
                return  "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                // A null param sends no body, and an encoding failure also leaves body null.
                byte[] body = null;
                try {
                    if (param==null) {
                        return null;
                    }

                    body = param.toString().getBytes("utf-8");
                } catch (Exception e) {
                }
                return body;
            }
        };

        addToQueue(jsonRequest);
    }

    /**
     * Holds the method, URL, JSON body and listener of one call, so the reply path can serve the
     * cache and the call can be re-issued unchanged. It is an inner class so it can call the
     * client's get, post, delete and createErrorJson.
     */
    public class PendingRequest {
        private int method;
        private String url;
        private JSONObject body;
        ResponseListener listener;

        public PendingRequest(int method, String url, JSONObject body, ResponseListener listener) {
            this.method = method;
            this.url = url;
            this.body = body;
            this.listener = listener;
        }

        /**
         * Returns true only when a non-empty cached string parsed and was delivered. A parse
         * failure delivers error 201 and returns false, so the caller continues after the listener
         * has already been told.
         */
        private boolean loadFromCache() {
            if (method!=Request.Method.GET) {
                return false;
            }

            String cachedResponse = ContactRepository.getCachedResponse(url);

            if (!AppUtils.isEmpty(cachedResponse)) {
                JSONObject responseObj;
                try {
                    responseObj = new JSONObject(cachedResponse);
                } catch (Exception e) {
                    listener.onResponse(createErrorJson(201, "JSONParseError"));
                    return false;
                }

                listener.onResponse(responseObj);
                return true;
            }

            return false;
        }

        public boolean isGet() {
            return method == Request.Method.GET;
        }

        /**
         * Re-issues the call through the same client, so POST and DELETE re-acquire the guard.
         * PUT, from upload, matches no case and does nothing.
         */
        public void retry() {
            switch (method) {
                case Request.Method.GET: {
                    get(url, listener);
                    break;
                }
                case Request.Method.POST: {
                    post(url, body, listener);
                    break;
                }
                case Request.Method.DELETE: {
                    delete(url, listener);
                    break;

                }
            }
        }

        /**
         * Reports error -1999 to the listener.
         */
        public void onConnectionError() {
            listener.onResponse(createErrorJson(-1999, "connectionError"));
        }
    }


    /**
     * Sends raw bytes as a PUT with caller-supplied headers and no guard. The Response.Listener
     * below ignores the body. On status 200, parseNetworkResponse sends a synthetic meta object
     * with errorCode -1 through handleJsonResponse, so the listener gets that object instead of
     * the server body. Volley calls parseNetworkResponse on its network thread.
     */
    public void upload(final String url, final byte[] data, final String contentType, final int expires, ResponseListener callback) {
        final PendingRequest request = new PendingRequest(Request.Method.PUT, url, null, callback);
        StringRequest jsonRequest = new StringRequest(request.method, request.url, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((String) response);
            }

            public void handleResponse(String response) {
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                processErrorResponse(error, request);
            }
        }) {
            @Override
            public Map getHeaders() {
                Map headers = new HashMap();

                headers.put("Content-type", contentType);
                headers.put("Accept", "application/json");
                // The expires value is sent as its decimal text; for example, 3600 becomes "3600".
                headers.put("Expires", expires +  "");
                // Taken from the byte array length, which matches what getBody returns.
                headers.put("Content-Length", Integer.toString(data.length));

                return headers;
            }

            @Override
            protected Response parseNetworkResponse(NetworkResponse response) {
                if (response.statusCode == 200) {
                    JSONObject data = createErrorJson(-1, "");
                    handleJsonResponse(request, data.toString());
                }
                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {
                return data;
            }
        };

        addToQueue(jsonRequest);
    }
}
