/*
 * Public entry points for font loading. fetchFonts builds a Typeface from a FontInfo array,
 * queryFonts fetches the family result for one request, and requestFont sends work to FontLoader's
 * blocking or asynchronous path, with results delivered through a FontResultReceiver on the given
 * handler. It also defines the FontInfo and FontFamilyResult value types that carry per-font and
 * per-family results.
 */
package font;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;

import androidx.core.util.Preconditions;

import java.util.Collections;
import java.util.List;

public abstract class FontsContract {

    public abstract static class FontCallback {
        public abstract void onTypefaceRetrieved(Typeface typeface);

        public abstract void onTypefaceRequestFailed(int reason);
    }

    public FontsContract() {
    }

    /**
     * Always builds with style 0.
     */
    public static Typeface fetchFonts(Context context, CancellationSignal signal, FontInfo[] font) {
        return C.h_2.b(context, signal, font, 0);
    }

    public static FontFamilyResult queryFonts(Context context, CancellationSignal signal, FontRequest request) throws PackageManager.NameNotFoundException {
        return FontFetcher.fetchFontFamily(context, C.f_2.a(request), signal);
    }

    /**
     * A blocking fetch needs exactly one request: more than one throws IllegalArgumentException,
     * and an empty list fails at get(0). The handler is checked for null when the receiver is
     * built, so a null handler throws before any fetch. The async path passes a null executor, so
     * FontLoader's shared one is used.
     */
    public static Typeface requestFont(Context context, List fontRequest, int style, boolean isBlockingFetch, int timeout, Handler handler, final FontCallback callback) {
        FontResultReceiver receiver = new FontResultReceiver(callback, FontTaskUtils.handlerExecutor(handler));
        if (isBlockingFetch) {
            if (fontRequest.size() > 1) {
                throw new IllegalArgumentException("Fallbacks with blocking fetches are not supported for performance reasons");
            } else {
                FontRequest request = (FontRequest) fontRequest.get(0);
                return FontLoader.loadFontBlocking(context, request, receiver, style, timeout);
            }
        } else {
            return FontLoader.fetchFont(context, fontRequest, style, null, receiver);
        }
    }

    public static class FontInfo {
        private final Uri uri;
        private final int ttcIndex;
        private final int weight;
        private final boolean italic;
        /**
         * Zero means success; FontLoader reports the first nonzero code it finds, with negative
         * codes collapsed to -3.
         */
        private final int resultCode;

        public FontInfo(Uri uri, int ttcIndex, int weight, boolean italic, int resultCode) {
            // A null uri throws NullPointerException here.
            this.uri = (Uri)Preconditions.checkNotNull(uri);
            this.ttcIndex = ttcIndex;
            this.weight = weight;
            this.italic = italic;
            this.resultCode = resultCode;
        }

        static FontInfo create(Uri uri, int ttcIndex, int weight, boolean italic, int resultCode) {
            return new FontInfo(uri, ttcIndex, weight, italic, resultCode);
        }

        public int getResultCode() {
            return this.resultCode;
        }

        public int getTtcIndex() {
            return this.ttcIndex;
        }

        public Uri getUri() {
            return this.uri;
        }

        public int getWeight() {
            return this.weight;
        }

        public boolean isItalic() {
            return this.italic;
        }
    }

    public static class FontFamilyResult {
        private final List fontFamilies;
        private final int statusCode;

        /**
         * The array becomes the only element of an immutable single-element list, so getFonts
         * returns it and hasFallbackFonts is false.
         */
        public FontFamilyResult(int statusCode, FontInfo[] fonts) {
            this.statusCode = statusCode;
            this.fontFamilies = Collections.singletonList(fonts);
        }

        FontFamilyResult(int statusCode, List fontFamilies) {
            this.statusCode = statusCode;
            this.fontFamilies = fontFamilies;
        }

        static FontFamilyResult create(int statusCode, List fontFamilies) {
            return new FontFamilyResult(statusCode, fontFamilies);
        }

        static FontFamilyResult createFromFonts(int statusCode, FontInfo[] fonts) {
            return new FontFamilyResult(statusCode, fonts);
        }

        public List getFontList() {
            return this.fontFamilies;
        }

        /**
         * Always returns the first family; an empty family list throws IndexOutOfBoundsException.
         */
        public FontInfo[] getFonts() {
            return (FontInfo[])this.fontFamilies.get(0);
        }

        public int getStatusCode() {
            return this.statusCode;
        }

        /**
         * True for more than one family; on API 29 and later FontLoader then builds from the whole
         * list.
         */
        boolean hasFallbackFonts() {
            return this.fontFamilies.size() > 1;
        }
    }
}
