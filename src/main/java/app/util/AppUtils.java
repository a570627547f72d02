package app.util;

import I0.ApiClient;
import I0.DefterApi;
import app.model.Account;
import app.model.ApiResponse;
import app.model.CurrencyInfo;
import app.model.DateRangeFilter;
import app.model.ExchangeRates;
import app.model.Subscription;
import app.model.Transaction2;
import app.model.Workspace;
import app.res.DrawableRes;
import app.res.StringIds;

import com.jalralio.accountbook.ACPro;
import com.jalralio.accountbook.ACStart;
import com.jalralio.accountbook.BaseActivity;
import com.jalralio.accountbook.HDApplication;
import com.jalralio.accountbook.views.DialogBuilder;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.json.JSONObject;

import java.io.File;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.DecimalFormatSymbols;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers shared by the screens: empty checks, number, currency and date formatting,
 * preferences, locale, resources, dialogs and the ways into the start and Pro screens.
 */
public class AppUtils {
    /** Wire format of dates sent to the server (API.md §1), in the device time zone. */
    private static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    /** Forms accepted when reading dates from the server, tried in this order. */
    private static final String[] ISO_PARSE_FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"
    };
    /** Languages offered by the language picker. */
    private static final String[] LANGUAGES = {"en", "tr", "ar"};
    /**
     * Written by showLanguagePicker and read by getSelectedLocale. Without it the app follows the
     * device language.
     */
    private static final String PREF_LANGUAGE = "language";

    // ----------------------------------------------------------------------------------------
    // Empty checks and collections
    // ----------------------------------------------------------------------------------------

    public static boolean isEmpty(CharSequence text) {
        // Only null and zero length count as empty; a text of spaces does not.
        return text == null || text.length() == 0;
    }

    public static int sizeOf(Collection<?> items) {
        return items == null ? 0 : items.size();
    }

    public static int lengthOf(int[] items) {
        return items == null ? 0 : items.length;
    }

    /**
     * The item at index, or null when the list is null or the index is out of range.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getItemAt(List<?> items, int index) {
        if (items == null || index < 0 || index >= items.size()) {
            return null;
        }
        return (T) items.get(index);
    }

    /** Position of value in items, or -1. */
    public static int indexOf(int[] items, int value) {
        // A null array gives -1. With duplicates, the first position wins.
        for (int i = 0; i < lengthOf(items); i++) {
            if (items[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /** Parses "1,2,3"; parts that are not numbers are skipped. Empty text gives null. */
    public static int[] parseIntArray(String text) {
        if (isEmpty(text)) {
            return null;
        }
        List<Integer> values = new ArrayList<>();
        // split drops trailing empty parts. "1, x,3" gives [1, 3], and "a,b" gives an empty array
        // rather than null.
        for (String part : text.split(",")) {
            try {
                values.add(Integer.parseInt(part.trim()));
            } catch (NumberFormatException e) {
                // skipped
            }
        }
        int[] result = new int[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i);
        }
        return result;
    }

    /** Puts a value, ignoring the JSONException that only a bad key or NaN can raise. */
    public static void putJson(JSONObject json, String key, Object value) {
        try {
            // A null json also ends in the catch, so the call then does nothing.
            json.put(key, value);
        } catch (Exception e) {
            // nothing stored
        }
    }

    // ----------------------------------------------------------------------------------------
    // Text
    // ----------------------------------------------------------------------------------------

    /** First and last name joined by a space; missing parts are left out. */
    public static String joinNames(String first, String last) {
        // joinNames("Ada", null) gives "Ada"; both missing gives "".
        return ((isEmpty(first) ? "" : first.trim()) + " " + (isEmpty(last) ? "" : last.trim())).trim();
    }

    /** Lower case without accents, for searching. Null gives "". */
    public static String normalizeText(String text) {
        if (text == null) {
            return "";
        }
        // Lowercasing uses the current locale, so under Turkish "I" becomes "ı". That letter has
        // no decomposition, so it is mapped to "i" by hand. NFD then splits accents off for
        // removal: "Çay" gives "cay".
        String lower = text.toLowerCase(getCurrentLocale()).replace('ı', 'i');
        return Normalizer.normalize(lower, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    /** Cuts text to maxLength characters and marks the cut; 0 or less keeps the whole text. */
    public static String truncate(String text, int maxLength) {
        if (text == null) {
            return "";
        }
        if (maxLength <= 0 || text.length() <= maxLength) {
            return text;
        }
        // The cut end is trimmed before the mark: truncate("Hello world", 6) gives "Hello…". The
        // result can therefore exceed maxLength by one character.
        return text.substring(0, maxLength).trim() + "…";
    }

    public static boolean isValidEmail(String text) {
        return !isEmpty(text) && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    /** Lower-case hex MD5 of the UTF-8 text; null gives null. */
    public static String md5(String text) {
        if (text == null) {
            return null;
        }
        try {
            // Any failure, including the checked encoding exception, gives null.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps the leading zero of bytes below 16, so the result is always 32
                // characters.
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static String urlEncode(String text) {
        try {
            // This is form encoding: a space becomes "+", not "%20". Null is encoded as "".
            return URLEncoder.encode(text == null ? "" : text, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    // ----------------------------------------------------------------------------------------
    // Numbers and currencies
    // ----------------------------------------------------------------------------------------

    private static NumberFormat numberFormat(int minFraction, int maxFraction, boolean grouping) {
        // A new instance per call picks up the current locale each time.
        NumberFormat format = NumberFormat.getNumberInstance(getCurrentLocale());
        format.setMinimumFractionDigits(minFraction);
        format.setMaximumFractionDigits(maxFraction);
        format.setGroupingUsed(grouping);
        return format;
    }

    /** Grouped, with two decimals when decimal is true and none otherwise. */
    public static String formatNumber(double value, boolean decimal) {
        // DecimalFormat rounds half to even: formatNumber(1234.5, false) gives "1,234" in English
        // and "1.234" in Turkish.
        return numberFormat(decimal ? 2 : 0, decimal ? 2 : 0, true).format(value);
    }

    /** Grouped, with exactly the given number of decimals. */
    public static String formatWithDigits(double value, int digits) {
        return numberFormat(digits, digits, true).format(value);
    }

    /** Grouped money amount with two decimals. */
    public static String formatAmount(double value) {
        return formatNumber(value, true);
    }

    public static String formatMoney(double value) {
        return formatAmount(value);
    }

    /** Rounded to the unit's precision first, so -0.004 shows as 0. */
    public static String formatRounded(double value, boolean decimal) {
        // Math.round(-0.4) is 0, while formatNumber(-0.004, true) alone would print "-0.00".
        return formatNumber(decimal ? round2(value) : Math.round(value), decimal);
    }

    /** Ungrouped, up to four decimals: the form typed into amount fields and read back by parseNumber. */
    public static String formatPlain(double value) {
        // There is no grouping, so parseNumber cannot mistake a separator: 1234.56789 gives
        // "1234.5679" in English and "1234,5679" in Turkish.
        return numberFormat(0, 4, false).format(value);
    }

    public static String formatInt(int value) {
        return numberFormat(0, 0, false).format(value);
    }

    /** A ratio as a percentage, for example 0.125 gives "12.5%". */
    public static String formatPercent(double ratio) {
        NumberFormat format = NumberFormat.getPercentInstance(getCurrentLocale());
        format.setMaximumFractionDigits(1);
        return format.format(ratio);
    }

    public static char getDecimalSeparator2() {
        return DecimalFormatSymbols.getInstance(getCurrentLocale()).getDecimalSeparator();
    }

    /** Reads a typed amount in the current locale's separators; text that is no number gives 0. */
    public static double parseNumber(String text) {
        if (isEmpty(text)) {
            return 0;
        }
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(getCurrentLocale());
        // Grouping marks are removed before the decimal mark becomes ".", so Turkish "1.234,5"
        // gives 1234.5. For the same reason, English "1,5" reads as 15.
        String plain = text.trim().replace(" ", "").replace("" + symbols.getGroupingSeparator(), "")
                .replace(symbols.getDecimalSeparator(), '.');
        try {
            return Double.parseDouble(plain);
        } catch (NumberFormatException e) {
            // The fallback reads the longest valid prefix, so "12abc" gives 12. Text with no
            // leading number gives 0.
            Number number = NumberFormat.getNumberInstance(getCurrentLocale()).parse(text.trim(), new ParsePosition(0));
            return number == null ? 0 : number.doubleValue();
        }
    }

    public static double getAmount(EditText field) {
        return parseNumber("" + field.getText());
    }

    public static double round2(double value) {
        // Half rounds up, but on the binary value: round2(2.675) gives 2.67, because 2.675 * 100
        // is just below 267.5.
        return Math.round(value * 100.0) / 100.0;
    }

    public static boolean isDecimal(CurrencyInfo unit) {
        // A missing unit or flag counts as decimal.
        return unit == null || unit.isDecimal == null || unit.isDecimal;
    }

    /** True when the unit's symbol is written before the amount. */
    public static boolean isCurrencyFirst(CurrencyInfo unit) {
        // A unit placed first but without a symbol counts as not first, so setAmountText writes
        // its code after the amount.
        return unit != null && Boolean.TRUE.equals(unit.isLeft) && !isEmpty(unit.symbol);
    }

    /**
     * The amount in the unit's precision, with the symbol in front when the unit puts it first.
     * A symbol written after the amount is left to the caller.
     */
    public static String formatWithCurrency(double value, CurrencyInfo unit) {
        // A unit "$" placed first gives "$ 1,234.50".
        return (isCurrencyFirst(unit) ? unit.symbol + " " : "") + formatNumber(value, isDecimal(unit));
    }

    /** Short code of a unit: its ISO code, else its symbol, else its name. */
    public static String getCurrencyLabel(CurrencyInfo unit) {
        if (unit == null) {
            return "";
        }
        if (!isEmpty(unit.symbolGlobal)) {
            return unit.symbolGlobal;
        }
        return !isEmpty(unit.symbol) ? unit.symbol : (unit.currencyName == null ? "" : unit.currencyName);
    }

    public static String formatCurrency(CurrencyInfo unit) {
        return "(" + getCurrencyLabel(unit) + ")";
    }

    /** Symbol of the open book's currency, else of the device locale's currency. */
    public static String getCurrencySymbol() {
        Workspace book = AppSession.getInstance().getPeriod().book;
        CurrencyInfo unit = book != null ? book.getCurrency() : null;
        if (unit != null && !isEmpty(unit.symbol)) {
            return unit.symbol;
        }
        try {
            // A locale picked in the app has only a language, for which Currency.getInstance
            // throws, so the result is then "".
            return Currency.getInstance(getCurrentLocale()).getSymbol(getCurrentLocale());
        } catch (Exception e) {
            return "";
        }
    }

    public static void setCurrencyLabels(CurrencyInfo unit, TextView nameView, TextView codeView) {
        nameView.setText(unit == null ? "" : (!isEmpty(unit.currencyName) ? unit.currencyName : getCurrencyLabel(unit)));
        codeView.setText(unitSymbol(unit));
    }

    /** The unit's symbol, else its code; "" for no unit. */
    private static String unitSymbol(CurrencyInfo unit) {
        return unit != null && !isEmpty(unit.symbol) ? unit.symbol : getCurrencyLabel(unit);
    }

    /**
     * Writes an amount into amountView. The unit's symbol goes into unitView when there is one,
     * or into the amount text when unitView is null; without showUnit no symbol is written.
     * Without showSign the amount is shown without its sign.
     */
    public static void setAmountText(double amount, CurrencyInfo unit, boolean showUnit, boolean showSign,
                                     TextView amountView, TextView unitView) {
        // Without showSign, -5 is shown as 5.00, or as 5 for a whole-number unit.
        double value = showSign ? amount : Math.abs(amount);
        if (unitView == null) {
            // With the symbol after, 1234.5 and "TL" give "1,234.50 TL". A null unit gives the
            // bare number.
            amountView.setText(showUnit ? formatWithCurrency(value, unit)
                    + (isCurrencyFirst(unit) || unit == null ? "" : " " + unitSymbol(unit)) : formatNumber(value, isDecimal(unit)));
            return;
        }
        amountView.setText(formatNumber(value, isDecimal(unit)));
        unitView.setText(showUnit ? unitSymbol(unit) : "");
    }

    /** setAmountText with the unit shown. */
    public static void showAmount(double amount, CurrencyInfo unit, boolean showSign, TextView amountView, TextView unitView) {
        setAmountText(amount, unit, true, showSign, amountView, unitView);
    }

    /**
     * Rate of a transfer between two currencies, for example "1 USD = 32.5000 TRY", taken from the
     * two amounts. Units missing on either side are the book's currency. Zero amounts give "".
     */
    public static String formatRateText(Transaction2 item, Account account, Workspace book) {
        if (item == null || item.counterItem == null || item.amount == 0 || item.counterItem.amount == 0) {
            return "";
        }
        // book is read only when a side has no unit, and it must then be non-null.
        CurrencyInfo from = account != null && account.unit != null ? account.unit : book.getCurrency();
        CurrencyInfo to = item.counterItem.account != null && item.counterItem.account.unit != null
                ? item.counterItem.account.unit : book.getCurrency();
        // abs keeps the rate positive whatever the signs: amounts -100 and 3250 give 32.5000.
        double rate = Math.abs(item.counterItem.amount / item.amount);
        return "1 " + getCurrencyLabel(from) + " = " + formatWithDigits(rate, 4) + " " + getCurrencyLabel(to);
    }

    /**
     * Rate from one ISO code to another, from the exchange list cached in the session. Its rates
     * are units per one base unit; 0 when either code has no rate.
     */
    public static double convertRate(String fromCode, String toCode) {
        ExchangeRates rates = AppSession.getInstance().remoteProfile;
        if (rates == null) {
            return 0;
        }
        double from = rateOf(rates, fromCode);
        double to = rateOf(rates, toCode);
        // With rates per base unit of EUR 0.9 and TRY 32.4, convertRate("EUR", "TRY") is 32.4 /
        // 0.9 = 36.
        return from == 0 ? 0 : to / from;
    }

    private static double rateOf(ExchangeRates rates, String code) {
        if (code == null) {
            return 0;
        }
        // The base code rates 1 even when the list lacks it. Entries at or below zero are skipped,
        // and the first match wins.
        if (code.equals(rates.baseCurrency)) {
            return 1;
        }
        for (int i = 0; i < sizeOf(rates.rates); i++) {
            CurrencyInfo info = getItemAt(rates.rates, i);
            if (info != null && code.equals(info.symbolGlobal) && info.rate > 0) {
                return info.rate;
            }
        }
        return 0;
    }

    // ----------------------------------------------------------------------------------------
    // Dates
    // ----------------------------------------------------------------------------------------

    /** The wire form of a date (API.md §1); null gives "". */
    public static String formatIsoDate(Date date) {
        // No offset is written, so the server gets device local time. Locale.US keeps the digits
        // ASCII.
        return date == null ? "" : new SimpleDateFormat(ISO_FORMAT, Locale.US).format(date);
    }

    /** Reads any of the date forms the server sends; anything else gives null. */
    public static Date parseIsoDate(String text) {
        if (isEmpty(text)) {
            return null;
        }
        String value = text.trim();
        // Non-lenient parsing rejects out-of-range fields such as month 13. Forms without an
        // offset are read in the device time zone.
        for (String pattern : ISO_PARSE_FORMATS) {
            ParsePosition position = new ParsePosition(0);
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            Date date = format.parse(value, position);
            // Requiring the whole text stops "yyyy-MM-dd" from accepting a longer, unmatched text
            // by its date part alone.
            if (date != null && position.getIndex() == value.length()) {
                return date;
            }
        }
        return null;
    }

    public static String formatDate(Date date) {
        return date == null ? "" : java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, getCurrentLocale()).format(date);
    }

    public static String formatDateTime(Date date) {
        return date == null ? "" : java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM,
                java.text.DateFormat.SHORT, getCurrentLocale()).format(date);
    }

    /** "5 minutes ago", "Yesterday", "3 days ago" ...; null for a null date. */
    public static String formatRelativeDate(Date date) {
        // MINUTE_IN_MILLIS is the finest unit used, so seconds are never shown.
        return date == null ? null : android.text.format.DateUtils.getRelativeTimeSpanString(date.getTime(),
                System.currentTimeMillis(), android.text.format.DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /** The locale's pattern for a skeleton such as "yyyyMMMd". */
    public static String getBestDatePattern(String skeleton) {
        // For example, "yyyyMMMd" gives "MMM d, yyyy" in US English.
        return DateFormat.getBestDateTimePattern(getCurrentLocale(), skeleton);
    }

    /** Calendar days from date to today; negative for a future date, 0 for null. */
    public static long daysSince(Date date) {
        if (date == null) {
            return 0;
        }
        long millis = startOfDay(new Date()).getTime() - startOfDay(date).getTime();
        // Rounding absorbs days of 23 or 25 hours around clock changes: 23 hours is 0.96 of a day,
        // which rounds to 1.
        return Math.round(millis / (24.0 * 60 * 60 * 1000));
    }

    public static Date startOfDay(Date date) {
        return dayBound(date, 0, 0, 0, 0);
    }

    public static Date endOfDay(Date date) {
        return dayBound(date, 23, 59, 59, 999);
    }

    /**
     * Bounds are taken in the device time zone.
     */
    private static Date dayBound(Date date, int hour, int minute, int second, int milli) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, milli);
        return calendar.getTime();
    }

    /** The device's offset from UTC, for example "+0300". */
    public static String getTimeZoneOffset() {
        // This is the offset at this moment, so it includes daylight saving when in effect.
        return new SimpleDateFormat("Z", Locale.US).format(new Date());
    }

    /**
     * Splits items into runs of consecutive items with the same item day, keeping their order.
     */
    public static ArrayList groupByDay(List items) {
        // Items must be Transaction2. Only neighbours merge: days A, B, A give three groups. Items
        // without a date share the day "".
        ArrayList<ArrayList<Transaction2>> groups = new ArrayList<>();
        ArrayList<Transaction2> group = null;
        String groupDay = null;
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
        for (int i = 0; i < sizeOf(items); i++) {
            Transaction2 item = getItemAt(items, i);
            String day = item.itemDate == null ? "" : dayFormat.format(item.itemDate);
            if (group == null || !day.equals(groupDay)) {
                group = new ArrayList<>();
                groups.add(group);
                groupDay = day;
            }
            group.add(item);
        }
        return groups;
    }

    // ----------------------------------------------------------------------------------------
    // Preferences
    // ----------------------------------------------------------------------------------------

    private static SharedPreferences prefs() {
        Context context = getAppContext();
        // This is the default shared preferences file name, so keys here share one store with it.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /** The stored text, or null when the key is not set. */
    public static String getPrefString(String key) {
        return prefs().getString(key, null);
    }

    /** Stores the text; null removes the key. */
    public static void putPref(String key, String value) {
        if (value == null) {
            // apply writes in the background, and reads in this process see the new value at once.
            prefs().edit().remove(key).apply();
        } else {
            prefs().edit().putString(key, value).apply();
        }
    }

    /** True when the key holds "1". */
    public static boolean getPrefBoolean(String key) {
        // Any other stored text, such as "true", counts as false.
        return "1".equals(getPrefString(key));
    }

    /** Stores "1" for true and removes the key for false. */
    public static void setPrefFlag(String key, boolean value) {
        putPref(key, value ? "1" : null);
    }

    public static boolean isFlagSet(String key) {
        return getPrefBoolean(key);
    }

    public static void setFlagTrue(String key) {
        setPrefFlag(key, true);
    }

    // ----------------------------------------------------------------------------------------
    // Locale
    // ----------------------------------------------------------------------------------------

    /** The language picked in the app, or null to follow the device. */
    public static Locale getSelectedLocale() {
        String code = getPrefString(PREF_LANGUAGE);
        // The locale carries a language only, with no country.
        return isEmpty(code) ? null : new Locale(code);
    }

    public static Locale getCurrentLocale() {
        Locale selected = getSelectedLocale();
        return selected != null ? selected : Locale.getDefault();
    }

    public static String getLanguageCode() {
        return getCurrentLocale().getLanguage();
    }

    /** Name of the current language in that language, for example "Türkçe". */
    public static String getLanguageName() {
        return languageName(getCurrentLocale());
    }

    private static String languageName(Locale locale) {
        String name = locale.getDisplayLanguage(locale);
        // Some languages name themselves in lower case, so the first letter is raised by that
        // locale's rules.
        return isEmpty(name) ? locale.getLanguage() : name.substring(0, 1).toUpperCase(locale) + name.substring(1);
    }

    /**
     * Lists the app's languages. Picking one stores it and gives its code to callback; picking the
     * current one gives "".
     */
    public static void showLanguagePicker(BaseActivity activity, final DefterApi.Callback<String> callback) {
        DialogBuilder builder = DialogBuilder.create(activity, "", "");
        for (final String code : LANGUAGES) {
            // Compared at tap time: picking the current language gives "" and stores nothing.
            builder.addButton(languageName(new Locale(code)), () -> {
                if (code.equals(getLanguageCode())) {
                    callback.onResult("");
                    return;
                }
                putPref(PREF_LANGUAGE, code);
                callback.onResult(code);
            });
        }
        builder.show();
    }

    // ----------------------------------------------------------------------------------------
    // Context and resources
    // ----------------------------------------------------------------------------------------

    public static Context getAppContext() {
        return HDApplication.instance;
    }

    /** Resources of the open screen, which carry the app's language, else of the application. */
    private static Resources resources() {
        return (BaseActivity.current != null ? BaseActivity.current : getAppContext()).getResources();
    }

    public static DefterApi getStore() {
        return DefterApi.getInstance(getAppContext());
    }

    public static String getString(int id) {
        return resources().getString(id);
    }

    public static String getString2(int id) {
        return getString(id);
    }

    public static String getFormattedString(int id, Object... args) {
        return resources().getString(id, args);
    }

    public static String format(int id, Object... args) {
        return getFormattedString(id, args);
    }

    public static String formatString(int id, Object... args) {
        return getFormattedString(id, args);
    }

    public static String formatResource(int id, Object... args) {
        return getFormattedString(id, args);
    }

    public static int getColor(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }

    public static ColorStateList getColorStateList(Context context, int id) {
        return ContextCompat.getColorStateList(context, id);
    }

    /** Id of the drawable with this name, or 0. */
    public static int getDrawableId(Context context, String name) {
        // getIdentifier also gives 0 for an unknown name.
        return isEmpty(name) ? 0 : context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * The string resource for a server code: "-4041" is looked up as "e_4041", "998" as "e998".
     * Null when there is none.
     */
    public static String findLocalizedString(Context context, String name) {
        if (isEmpty(name)) {
            return null;
        }
        int id = context.getResources().getIdentifier("e" + name.replace('-', '_'), "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }

    /**
     * The localized text for value (see findLocalizedString), else value itself, after a ":" when
     * separated is true. Used to tell apart the reasons the Pro screen is opened for.
     */
    public static String getLocalizedSuffix(Context context, String value, boolean separated) {
        String text = findLocalizedString(context, value);
        text = isEmpty(text) ? value : text;
        // With no resource, the raw value is used: "998" gives ":998" when separated. A null value
        // gives "".
        return isEmpty(text) ? "" : (separated ? ":" : "") + text;
    }

    public static File getDocumentsDirectory() {
        File dir = getAppContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        // External storage can be unavailable, in which case getExternalFilesDir gives null and
        // internal storage is used.
        return dir != null ? dir : getAppContext().getFilesDir();
    }

    /** Address of an image on the web site; localized images sit under the language code. */
    public static String buildImageUrl(String path, boolean localized) {
        // Path "a.png", localized under Turkish, gives homeUrl + "/tr/a.png". The path should have
        // no leading slash.
        return AppConfig.homeUrl + "/" + (localized ? getLanguageCode() + "/" : "") + path;
    }

    /** Avatar of a contact: a person for no linked user, else the badge of the user's plan. */
    public static void setTypeIcon(BaseActivity activity, ImageView view, int subscriptionState, boolean linked) {
        view.setImageResource(!linked ? DrawableRes.ic_person
                : Subscription.isPaidType(subscriptionState) ? DrawableRes.icPlanSpecial : DrawableRes.icPlanBasic);
    }

    // ----------------------------------------------------------------------------------------
    // Server codes (API.md §1, AppConfig)
    // ----------------------------------------------------------------------------------------

    /** True for the codes that need a paid plan. */
    public static boolean isTypeInFirstSet(ApiResponse response) {
        // indexOf treats a null list as empty, so a null list matches no code.
        return response != null && indexOf(AppConfig.iconResourceIds, response.errorCode) >= 0;
    }

    /** True for the codes that need a registered user. */
    public static boolean isTypeInSecondSet(ApiResponse response) {
        return response != null && indexOf(AppConfig.otherResourceIds, response.errorCode) >= 0;
    }

    public static boolean requiresPro(ApiResponse response) {
        return isTypeInFirstSet(response);
    }

    // ----------------------------------------------------------------------------------------
    // Dialogs and screens
    // ----------------------------------------------------------------------------------------

    /** A dialog without title or frame, for the app's own content views. */
    public static Dialog createDialog(Context context) {
        Dialog dialog = new Dialog(context);
        // requestWindowFeature must come before any content is set on the dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            // A transparent window lets the content view's own background and corners show.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    /** Shows a server message on the open screen; nothing when no screen is open. */
    public static void showMessage(ApiResponse response) {
        if (BaseActivity.current != null) {
            BaseActivity.current.showError(response, "Api");
        }
    }

    /**
     * Offers to send a request again that failed for want of a connection; closing answers the
     * caller with the connection error (-1999), which screens show no dialog for.
     */
    public static void showConfirmDialog(final ApiClient.PendingRequest request) {
        final BaseActivity activity = BaseActivity.current;
        // With no screen, or one that is closing, no dialog is shown, and the request then gets
        // neither answer.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // runOnUiThread lets this be called from any thread.
        activity.runOnUiThread(() -> DialogBuilder.create(activity, activity.resolveString(StringIds.errorTitle),
                        activity.resolveString(StringIds.offlineMessage))
                .addButton(StringIds.offlineAction, request::retry)
                .addButton(StringIds.close, request::onConnectionError)
                .show());
    }

    /**
     * Opens the date picker on initial (or fallback when initial is null), up to maxDate when
     * given, then the time picker when withTime; callback gets the picked Calendar.
     */
    public static void showDateTimePicker(final BaseActivity activity, Calendar initial, Calendar fallback, Calendar maxDate,
                                          final boolean withTime, String title, final DefterApi.Callback callback) {
        final Calendar picked = Calendar.getInstance();
        // With neither date given, the pickers start at now.
        Calendar start = initial != null ? initial : fallback;
        if (start != null) {
            picked.setTime(start.getTime());
        }
        DatePickerDialog dialog = new DatePickerDialog(activity, (view, year, month, day) -> {
            // DatePicker months are zero-based like Calendar.MONTH, so they pass straight through.
            // The time of day is kept.
            picked.set(year, month, day);
            if (!withTime) {
                // Without time, the hour and minute stay those of the start date or of now.
                callback.onResult(picked);
                return;
            }
            new TimePickerDialog(activity, (timeView, hour, minute) -> {
                picked.set(Calendar.HOUR_OF_DAY, hour);
                picked.set(Calendar.MINUTE, minute);
                callback.onResult(picked);
            }, picked.get(Calendar.HOUR_OF_DAY), picked.get(Calendar.MINUTE), DateFormat.is24HourFormat(activity)).show();
        }, picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH));
        if (maxDate != null) {
            dialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
        }
        if (!isEmpty(title)) {
            dialog.setTitle(title);
        }
        dialog.show();
    }

    /** Lists the selectable presets under the current range; callback gets a range for the one picked. */
    public static void showIntervalPicker(BaseActivity activity, DateRangeFilter current, final DefterApi.Callback callback) {
        DialogBuilder builder = DialogBuilder.create(activity, current != null ? current.formatRange() : "", "");
        for (final DateRangeFilter.DateRangePreset preset : DateRangeFilter.selectablePresets) {
            // Each pick builds a new range from the preset; the current range is only shown as the
            // title.
            builder.addButton(DateRangeFilter.getPresetLabel(preset), () -> callback.onResult(new DateRangeFilter(preset)));
        }
        builder.show();
    }

    /** Opens the start screen as a new task, for example after a session error. */
    public static void restartToSplash(Activity activity) {
        Intent intent = new Intent(activity, ACStart.class);
        // CLEAR_TASK with NEW_TASK drops the whole back stack, so back cannot return to the old
        // screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Opens the Pro screen on target (a section ACPro knows, such as "more_features" or
     * "book_share"); purpose and suffix name the reason in its log.
     */
    public static void openProPage(BaseActivity activity, String target, String purpose, String suffix) {
        ActivityHolder param = new ActivityHolder("acpro");
        param.tag = target;
        // A null suffix is left out; a null purpose becomes the text "null".
        param.message = purpose + (suffix == null ? "" : suffix);
        // Only the holder's name travels in the intent, so the holder is saved before the screen
        // starts.
        param.save();
        activity.startActivity(new Intent(activity, ACPro.class).putExtra("paramclass", param.activityName));
    }

    public static void openProFeature(BaseActivity activity, String target, String purpose, String suffix) {
        openProPage(activity, target, purpose, suffix);
    }

    public static void openMoreFeatures(BaseActivity activity, String purpose, String suffix) {
        openProPage(activity, "more_features", purpose, suffix);
    }

    public static void showUpgrade(BaseActivity activity, String purpose, String suffix) {
        openMoreFeatures(activity, purpose, suffix);
    }

    public static void promptUpgrade(BaseActivity activity, View root, String target, String purpose, String suffix) {
        openProPage(activity, target, purpose, suffix);
    }
}
