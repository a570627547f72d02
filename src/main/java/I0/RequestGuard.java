/*
 * Process-wide singleton that owns the Volley RequestQueue and one "current" ApiClient slot, which
 * ApiClient uses to allow one guarded request at a time. setCurrent posts the client's timeout
 * runnable to the main looper 60 s later. cancelCurrent clears the slot and removes that runnable,
 * while the runnable itself clears the slot if the client still holds it.
 */
package I0;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class RequestGuard{
    /**
     * A 60 000 ms socket timeout with zero retries and a backoff multiplier of 1, so Volley never
     * resends a failed or timed-out request.
     */
    private static final DefaultRetryPolicy DEFAULT_RETRY_POLICY = new DefaultRetryPolicy(60 * 1000, 0, 1f);

    private RequestQueue requestQueue = null;
    private static RequestGuard instance;
    private Context context;

    private RequestGuard(Context context){
        this.context = context;
    }

    /**
     * Only the first caller's Context is kept; later arguments are ignored, and that Context later
     * creates the queue.
     */
    public static synchronized RequestGuard getInstance(Context context){
        if(instance == null)
            instance = new RequestGuard(context);

        return instance;
    }

    private RequestQueue getRequestQueue(){
        if(requestQueue == null)
            requestQueue = Volley.newRequestQueue(context);

        return requestQueue;
    }

    public void addRequest(StringRequest request){
        request.setShouldCache(false); // no-cache requests.
        // Every request queued here shares the same policy instance.
        request.setRetryPolicy(DEFAULT_RETRY_POLICY);
        getRequestQueue().add(request);
    }

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public Handler getHandler() {
        if (mainHandler==null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public ApiClient currentRequest = null;

    public boolean hasCurrentRequest() {
        return currentRequest!=null;
    }

    public boolean isCurrent(ApiClient client) {
        return hasCurrentRequest() && currentRequest==client;
    }

    /**
     * Does nothing when the slot is empty or held by a different client.
     */
    public void cancelCurrent(ApiClient client) {
        if (isCurrent(client)) {
            clearCurrent();
            getHandler().removeCallbacks(client.getTimeoutRunnable());
        }
    }

    public void clearCurrent() {
        setCurrent(null);
    }

    /**
     * Passing null does not remove a timeout already posted; only cancelCurrent removes it.
     */
    public void setCurrent(ApiClient client) {
        currentRequest = client;
        if (client!=null) {
            getHandler().postDelayed(client.getTimeoutRunnable(), 60 * 1000);
        }
    }
}
