/*
 * Public static settings: two service URLs, a file-provider authority and two fixed integer arrays
 * of resource ids; only the arrays are final, so the three strings can be reassigned at run time.
 */
package app.util;

public abstract class AppConfig {
    public static String homeUrl = "https://app.example";
    public static String getUrl = "https://app.example/get";
    public static String fileProviderAuthority = "com.jalralio.accountbook.fileProvider";

    public static final int[] iconResourceIds = new int[] {
            -40311, -40325, -40326, -40327, -40328, -40329
    };

    public static final int[] otherResourceIds = new int[] {
            -40339
    };
}
