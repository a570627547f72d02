package image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from a URL into an ImageView off the main thread, scaled down to a size hint and
 * kept in a small memory cache. A failed load leaves the view as it was.
 */
public class ImageLoader {

    /**
     * The two threads and the cache are shared by every loader. LruCache's default size counts
     * entries, so at most 16 bitmaps are kept.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);
    private static final LruCache<String, Bitmap> cache = new LruCache<>(16);

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context) {
    }

    /**
     * The view is tagged with the URL, so a recycled view shows only the image asked for last.
     */
    public void load(final String url, final ImageView view, final int maxSize) {
        if (url == null || url.isEmpty() || view == null) {
            return;
        }
        // The tag is set before the cache check, so a download still running for an older URL
        // cannot replace this image.
        view.setTag(url);
        // The cache is keyed by URL only, so a bitmap scaled for one maxSize is reused for any
        // other.
        Bitmap cached = cache.get(url);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        executor.execute(() -> {
            final Bitmap bitmap = download(url, maxSize);
            if (bitmap == null) {
                return;
            }
            // The bitmap is cached even when the view has since asked for another URL.
            cache.put(url, bitmap);
            mainHandler.post(() -> {
                if (url.equals(view.getTag())) {
                    view.setImageBitmap(bitmap);
                }
            });
        });
    }

    private static Bitmap download(String url, int maxSize) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Any status other than 200 gives no image.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            byte[] data = bytes.toByteArray();

            // Decode the bounds first and halve the size until the larger side fits the hint.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int sample = 1;
            // For example, a 4000x3000 image with maxSize 500 stops at sample 8, giving 500x375. A
            // maxSize of 0 or less, or bounds that failed to decode, keeps sample 1.
            while (maxSize > 0 && Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxSize) {
                sample *= 2;
            }
            // Fresh options so this decode reads pixels, not just the bounds.
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Exception e) {
            // Any failure, from the URL to the decode, gives null, and the view keeps what it
            // showed.
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
