/*
 * Static holders for the string resource ids of filter, sort, interval and empty-list captions.
 * Each field holds an id, not text, and is turned into text with AppUtils.getString, or with
 * AppUtils.getFormattedString when the resource takes arguments.
 */
package app.res;

import com.jalralio.accountbook.R;

/**
 * String resource ids of the filter and workspace captions.
 */
public abstract class Strings {
    /**
     * The fields are not final, so any assignment elsewhere changes the id that every later reader
     * gets.
     */
    public static int account_type = R.string.account_type;
    public static int andMoreFormat = R.string.andMoreFormat;
    public static int annual = R.string.annual;
    public static int daily = R.string.daily;
    public static int default_sort = R.string.default_sort;
    public static int emptyAccountsHint = R.string.emptyAccountsHint;
    public static int emptyAccountsHomeHint = R.string.emptyAccountsHomeHint;
    public static int emptyType4Hint = R.string.emptyType4Hint;
    public static int emptyType5Hint = R.string.emptyType5Hint;
    public static int end_date = R.string.end_date;
    public static int interval = R.string.interval;
    public static int interval_confirm = R.string.interval_confirm;
    public static int monthly = R.string.monthly;
    public static int no_end_date = R.string.no_end_date;
    public static int period = R.string.period;
    public static int sharedByFormat = R.string.sharedByFormat;
    public static int sharedWithFormat = R.string.sharedWithFormat;
    public static int sort = R.string.sort;
    public static int start_date = R.string.start_date;
    public static int transaction_type = R.string.transaction_type;
    public static int weekly = R.string.weekly;
}
