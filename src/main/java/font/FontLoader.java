/*
 * Resolves font requests to Typefaces through a 16-entry LRU cache keyed by request identifiers
 * plus style. fetchFont is asynchronous: concurrent calls for the same key share one background
 * fetch, and every waiting consumer is answered on the handler from MainHandler.getInstance().
 * loadFontBlocking resolves either on the calling thread or on the shared executor with a timeout.
 * Both paths use getFontSync, which fetches the font family, turns its status into a result code,
 * then builds and caches the Typeface.
 */
package font;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Process;

import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;
import androidx.core.util.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

abstract class FontLoader {

    /**
     * Holds either a typeface with code 0, or a nonzero code with a null typeface. Codes produced
     * here include -1 for a missing package and -3 for build failures and exceptions, plus
     * whatever resultCodeOf returns.
     */
    static final class FontResult {
        final int resultCode;
        final Typeface typeface;

        FontResult(int resultCode) {
            this.typeface = null;
            this.resultCode = resultCode;
        }

        FontResult(Typeface typeface) {
            this.typeface = typeface;
            this.resultCode = 0;
        }

        boolean isSuccess() {
            return resultCode == 0;
        }
    }

    /**
     * Keys are buildCacheKey strings. The cache uses raw types, so reads need a cast to Typeface.
     */
    static final LruCache typefaceCache = new LruCache<>(16);
    /**
     * A single background thread that exits after 10 000 ms idle, so fetches run one at a time in
     * submission order.
     */
    private static final ExecutorService executor = FontTaskUtils.createBackgroundExecutor("fonts-androidx",
            Process.THREAD_PRIORITY_BACKGROUND, 10000);
    /**
     * Guards every read and write of pendingRequests.
     */
    static final Object lock = new Object();
    /**
     * Maps a cache key to the ArrayList of consumers waiting on the fetch in flight for that key.
     */
    static final SimpleArrayMap pendingRequests = new SimpleArrayMap();

    /**
     * For example, identifiers "a" and "b" with style 1 give "a-1;b-1", and a single request gives
     * "a-1".
     */
    private static String buildCacheKey(List requests, int style) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < requests.size(); ++i) {
            FontRequest request = (FontRequest) requests.get(i);
            sb.append(request.getIdentifier());
            sb.append("-");
            sb.append(style);
            if (i < requests.size() - 1) {
                sb.append(";");
            }
        }
        return sb.toString();
    }

    // Status 1 maps to -2, any other failing status to -3; otherwise the first font that failed decides.
    private static int resultCodeOf(FontsContract.FontFamilyResult fontFamilyResult) {
        int resultCode = -3;
        if (fontFamilyResult.getStatusCode() != 0) {
            if (fontFamilyResult.getStatusCode() != 1) {
                return resultCode;
            } else {
                return -2;
            }
        } else {
            // A successful status with a null or empty fonts array yields 1.
            resultCode = 1;
            FontsContract.FontInfo[] fonts = fontFamilyResult.getFonts();
            if (fonts != null && fonts.length != 0) {
                resultCode = 0;
                FontsContract.FontInfo[] fontArray = fonts;
                int count = fonts.length;

                for(int index = 0; index < count; ++index) {
                    FontsContract.FontInfo font = fontArray[index];
                    int fontResult = font.getResultCode();
                    if (fontResult != 0) {
                        // Negative font codes collapse to -3, and positive ones pass through
                        // unchanged; for example, codes 0, 2, -1 give 2.
                        if (fontResult < 0) {
                            return -3;
                        }

                        return fontResult;
                    }
                }
            }

            return resultCode;
        }
    }

    /**
     * The cache is checked again because another call may have filled it after this task was
     * scheduled. The z0.a_2.a call is paired with z0.a_2.b in finally, so the pair runs on every
     * return and on any exception.
     */
    static FontResult getFontSync(final String id, Context context, List request, int style) {
        z0.a_2.a("getFontSync");

        try {
            Typeface cachedFont = (Typeface)typefaceCache.get(id);
            if (cachedFont != null) {
                FontResult fontResult = new FontResult(cachedFont);
                return fontResult;
            }

            FontsContract.FontFamilyResult fontFamilyResult;
            try {
                fontFamilyResult = FontFetcher.fetchFontFamily(context, request, null);
            } catch (PackageManager.NameNotFoundException e) {
                FontResult fontResult = new FontResult(-1);
                return fontResult;
            }

            int resultCode = resultCodeOf(fontFamilyResult);
            if (resultCode != 0) {
                FontResult fontResult = new FontResult(resultCode);
                return fontResult;
            } else {
                Typeface typeface;
                // On API 29 and later, a result with more than one family uses the whole list;
                // otherwise only the first family's fonts are used.
                if (fontFamilyResult.hasFallbackFonts() && Build.VERSION.SDK_INT >= 29) {
                    typeface = C.h_2.c(context, null, fontFamilyResult.getFontList(), style);
                } else {
                    typeface = C.h_2.b(context, null, fontFamilyResult.getFonts(), style);
                }

                // Only non-null typefaces are cached, so a failed key is fetched again on the next
                // call.
                if (typeface != null) {
                    typefaceCache.put(id, typeface);
                    FontResult fontResult = new FontResult(typeface);
                    return fontResult;
                } else {
                    FontResult fontResult = new FontResult(-3);
                    return fontResult;
                }
            }
        } finally {
            z0.a_2.b();
        }
    }

    /**
     * On a cache hit, it reports the typeface to the callback and also returns it. Otherwise it
     * returns null and reports later. Only the first caller for a key schedules a fetch; later
     * callers with the same key just add their consumer to the pending list.
     */
    static Typeface fetchFont(final Context context, final List request, final int style, Executor executor, final FontResultReceiver callback) {
        final String id = buildCacheKey(request, style);
        Typeface cachedFont = (Typeface) typefaceCache.get(id);
        if (cachedFont != null) {
            callback.onResult(new FontResult(cachedFont));
            return cachedFont;
        } else {
            final Consumer consumer = new Consumer() {

                public void onFontResult(FontResult result) {
                    // A null result, which CallbackRunnable passes when the callable throws, is
                    // reported as -3.
                    if (result == null) {
                        result = new FontResult(-3);
                    }

                    callback.onResult(result);
                }

                public void accept(Object result) {
                    onFontResult((FontResult) result);
                }
            };

            // Checking and inserting under one lock keeps two callers with the same key from both
            // scheduling a fetch.
            synchronized(lock) {
                SimpleArrayMap pendingConsumers = pendingRequests;
                ArrayList pendingReplies = (ArrayList) pendingConsumers.get(id);
                if (pendingReplies != null) {
                    pendingReplies.add(consumer);
                    return null;
                }

                pendingReplies = new ArrayList();
                pendingReplies.add(consumer);
                pendingConsumers.put(id, pendingReplies);
            }

            Callable fontFetcher = new Callable() {

                @Override
                public FontResult call() {
                    try {
                        return getFontSync(id, context, request, style);
                    } catch (Throwable e) {
                        return new FontResult(-3);
                    }
                }
            };

            // Uses the caller's executor if one is given, else the shared one. The reply removes
            // the key under the lock before calling consumers, so a request that arrives during
            // delivery starts a fresh fetch instead of joining a finished one.
            FontTaskUtils.executeAndReply(executor == null ? FontLoader.executor : executor, fontFetcher, new Consumer() {

                public void onFontResult(FontResult result) {
                    ArrayList pendingReplies;
                    synchronized (lock) {
                        SimpleArrayMap pendingRequests = FontLoader.pendingRequests;
                        pendingReplies = (ArrayList) pendingRequests.get(id);
                        if (pendingReplies == null) {
                            return;
                        }

                        pendingRequests.remove(id);
                    }

                    for (int i = 0; i < pendingReplies.size(); ++i) {
                        ((Consumer) pendingReplies.get(i)).accept(result);
                    }

                }

                public void accept(Object result) {
                    onFontResult((FontResult) result);
                }

            });

            return null;
        }
    }

    /**
     * Handles a single request and does not join fetchFont's pending map. A timeout of -1 runs
     * getFontSync on the calling thread. Any other value submits the work to the shared executor
     * and waits up to that many milliseconds; a timeout or interrupt reports -3 and returns null.
     */
    static Typeface loadFontBlocking(final Context context, final FontRequest request, final FontResultReceiver callback, final int style, int timeout) {

        final List list = C.f_2.a(request);
        final String id = buildCacheKey(list, style);

        Typeface cachedFont = (Typeface)typefaceCache.get(id);
        if (cachedFont != null) {
            callback.onResult(new FontResult(cachedFont));
            return cachedFont;
        } else if (timeout == -1) {
            FontResult result = getFontSync(id, context, C.f_2.a(request), style);
            callback.onResult(result);
            return result.typeface;
        } else {
            Callable fontFetcher = new Callable() {

                @Override
                public FontResult call() {
                    return getFontSync(id, context, C.f_2.a(request), style);
                }
            };

            try {
                // An exception inside the task reaches the caller as a RuntimeException from
                // getWithTimeout and is not reported to the callback.
                FontResult result = (FontResult) FontTaskUtils.getWithTimeout(executor, fontFetcher, timeout);
                callback.onResult(result);
                return result.typeface;
            } catch (InterruptedException e) {
                callback.onResult(new FontResult(-3));
                return null;
            }
        }
    }

}
