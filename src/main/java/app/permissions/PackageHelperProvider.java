/*
 * Hands out one process-wide PackageHelper, created lazily under the lock on the first request.
 */
package app.permissions;

import android.content.Context;

public class PackageHelperProvider {
    private static final PackageHelperProvider instance = new PackageHelperProvider();
    private PackageHelper helper = null;

    public static PackageHelper getInstance(final Context context) {
        return instance.getOrCreateHelper(context);
    }

    public final synchronized PackageHelper getOrCreateHelper(Context context) {
        if (helper == null) {
            // The context of the first call decides; later calls get the same helper whatever
            // context they pass.
            final var ctx = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            helper = new PackageHelper(ctx);
        }
        return helper;
    }
}
