/*
 * Holds the report hub's string resource ids as public static ints taken from R, so callers can
 * name these strings without R.
 */
package res;

import com.jalralio.accountbook.R;

/**
 * String resource ids of the report hub.
 */
public abstract class ResourceIdsStr {
    public static int accountTypeDialogTitle = R.string.accountTypeDialogTitle;
    /**
     * The primary and secondary groups each have a title, a prefix, a first part and a second
     * part. The secondary group alone also has first and second home parts besides its home title.
     */
    public static int primaryFirstPart = R.string.primaryFirstPart;
    public static int primaryHomeTitle = R.string.primaryHomeTitle;
    public static int primaryPrefix = R.string.primaryPrefix;
    public static int primarySecondPart = R.string.primarySecondPart;
    public static int primaryTitle = R.string.primaryTitle;
    public static int reportsTitle = R.string.reportsTitle;
    public static int secondaryFirstPart = R.string.secondaryFirstPart;
    public static int secondaryHomeFirstPart = R.string.secondaryHomeFirstPart;
    public static int secondaryHomeSecondPart = R.string.secondaryHomeSecondPart;
    public static int secondaryHomeTitle = R.string.secondaryHomeTitle;
    public static int secondaryPrefix = R.string.secondaryPrefix;
    public static int secondarySecondPart = R.string.secondarySecondPart;
    public static int secondaryTitle = R.string.secondaryTitle;
}
