/*
 * Represents one period's balances for an account or currency and builds evenly spaced series of
 * them. The JSON constructor reads a row and tries to date it from its period name. fillPeriods
 * then normalises every item's date for the chosen PeriodType, sorts the list with dateComparator,
 * and walks from the earliest date to the end date one period at a time, inserting blank
 * placeholders where no row exists and setting display labels. For monthly series it also prepends
 * earlier months made by createPeriod until the series reaches a minimum length.
 */
package app.model;

import app.util.AppUtils;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class PeriodTotal extends ApiResponse {

    /**
     * Shared parser for period names in year-month-day form, used by the constructor and
     * normalizeDate.
     */
    private static java.text.SimpleDateFormat periodFormat = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    private static java.util.Comparator dateComparator = new java.util.Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            return compareByDate((PeriodTotal) o1, (PeriodTotal) o2);
        }

        // order by date
        public int compareByDate(PeriodTotal t1, PeriodTotal t2) {
            if (t1.date != null && t2.date != null) {
                return t1.date.compareTo(t2.date);
            }
            // When either date is missing the first item is reported as greater, whichever of the
            // two lacks it.
            return 1;
        }
    };

    public enum PeriodType {
        None,
        Daily,
        Weekly,
        Monthly,
        Annual
    }

    public int accountId = 0;
    public int unitId = 0;
    public String unitSymbol = null;
    public double rate = 0;
    public double totalBalance = 0;
    public double positiveBalance = 0;
    public double negativeBalance = 0;
    public String label = "";
    public String periodName = "";
    public java.util.Date date = null;

    public PeriodTotal() {
    }

    public PeriodTotal(JSONObject data) {
        this.accountId = ApiResponse.getInt("account_id", data);
        this.unitId = ApiResponse.getInt("unit_id", data);
        this.unitSymbol = ApiResponse.getString("unit_symbol", data);
        double rate = ApiResponse.getDouble("rate", data);
        // Non-positive rates are stored as 0, which BudgetReport treats as a row to leave out of
        // the converted overall totals.
        this.rate = (rate > 0 ? rate : 0);
        this.totalBalance = ApiResponse.getDouble("total_balance", data);
        this.positiveBalance = ApiResponse.getDouble("positive_balance", data);
        this.negativeBalance = ApiResponse.getDouble("negative_balance", data);
        this.periodName = ApiResponse.getString("period_name", data);
        // A name that does not parse leaves date null.
        try {
            // assume yyyy-MM-dd
            this.date = periodFormat.parse(this.periodName);
        } catch (Exception ex) {
        }
    }

    /**
     * Builds an empty period index steps from start, stepping by a day, a week, a year, or a month
     * for any other type, and labels it; a null start gives a period with no date and an empty
     * label, and fillPeriods passes negative indexes to reach months before the start.
     */
    private static PeriodTotal createPeriod(java.util.Date start, PeriodType periodType, int index) {
        PeriodTotal period = new PeriodTotal();
        if (start == null) return period;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(start);
        java.text.DateFormat format = null;
        switch (periodType) {
            case Daily:
                calendar.add(Calendar.DAY_OF_YEAR, index);
                format = new java.text.SimpleDateFormat("MMM dd", Locale.getDefault());
                break;
            case Weekly:
                calendar.add(Calendar.DAY_OF_YEAR, index * 7);
                format = new java.text.SimpleDateFormat("MMM dd", Locale.getDefault());
                break;
            case Annual:
                calendar.add(Calendar.YEAR, index);
                format = new java.text.SimpleDateFormat("yyyy", Locale.getDefault());
                break;
            default:
                calendar.add(Calendar.MONTH, index);
                // A January label carries a two-digit year so the series marks where a new year
                // begins; other months show only the month.
                format = (calendar.get(Calendar.MONTH) == Calendar.JANUARY)
                        ? new java.text.SimpleDateFormat("MMM yy", Locale.getDefault())
                        : new java.text.SimpleDateFormat("MMM", Locale.getDefault());
                break;
        }
        period.date = calendar.getTime();
        period.label = format.format(period.date);
        return period;
    }

    public static PeriodType parsePeriodType(String value) {
        // Prefixing an empty string turns a null value into the text null instead of throwing, and
        // the value is lower-cased before it is compared with each Period unit.
        if (("" + Period.DAY.unit).equals(("" + value).toLowerCase())) {
            return PeriodType.Daily;
        } else if (("" + Period.WEEK.unit).equals(("" + value).toLowerCase())) {
            return PeriodType.Weekly;
        } else if (("" + Period.MONTH.unit).equals(("" + value).toLowerCase())) {
            return PeriodType.Monthly;
        } else if (("" + Period.YEAR.unit).equals(("" + value).toLowerCase())) {
            return PeriodType.Annual;
        }
        return PeriodType.None;
    }

    /**
     * Fill in missing intervals from the first entry up to the filter's end date
     * (or now), padding monthly series at the front up to minLength.
     */
    public static List fillPeriods(List items, BudgetReport.Filter filter, int minLength) {

        // The start comes from the first item after the dates are normalised and sorted.
        if (items == null || items.size() < 1 || filter == null) return items;

        // normalizeDate rewrites each item's date in place, so the caller's objects change.
        for (Object itemObj : items) {
            PeriodTotal item = (PeriodTotal) itemObj;
            item.normalizeDate(filter.periodType);
        }

        // Only the first item is checked, before sorting; the sort then reorders the caller's list
        // in place.
        if (((PeriodTotal) items.get(0)).date == null) return items;
        Collections.sort(items, dateComparator);
        java.util.Date start = ((PeriodTotal) items.get(0)).date;
        if (start == null) return items;

        java.util.Date endDate = filter.endDate;
        // Without an end date in the filter the series runs up to the current time.
        if (endDate == null) endDate = new Date();
        List aggregated = new ArrayList();
        Calendar calendar = Calendar.getInstance();
        java.util.Date current = start;
        int insertAt = 0;
        // The do-while always yields at least one entry, even when the start is not before the end
        // date.
        do {
            PeriodTotal currentItem = null;
            // Each step takes at most one real item, the next unused one dated no later than the
            // step, or else adds a blank placeholder dated at the step; for example, monthly items
            // at the start and two months later with an end three months after the start give
            // item, placeholder, item, then stop.
            if (items.size() > insertAt && current.getTime() >= ((PeriodTotal) items.get(insertAt)).date.getTime()) {
                currentItem = (PeriodTotal) items.get(insertAt);
                insertAt++;
            } else {
                currentItem = new PeriodTotal();
                currentItem.date = current;
            }

            aggregated.add(currentItem);

            // increment to next period
            calendar.setTime(current);
            // The label comes from the added entry's own date, set before the calendar moves to
            // the next step.
            switch (filter.periodType) {
                case Daily:
                    // daily
                    calendar.add(Calendar.DATE, 1);
                    currentItem.label = new java.text.SimpleDateFormat("MMM dd", Locale.getDefault()).format(currentItem.date);
                    break;
                case Weekly:
                    // weekly
                    calendar.add(Calendar.DAY_OF_YEAR, 7);
                    currentItem.label = new java.text.SimpleDateFormat("MMM dd", Locale.getDefault()).format(currentItem.date);
                    break;
                case Annual:
                    // annual
                    calendar.add(Calendar.YEAR, 1);
                    currentItem.label = new java.text.SimpleDateFormat("yyyy", Locale.getDefault()).format(currentItem.date);
                    break;
                // Monthly and None both take this branch; the month test reads the calendar before
                // it advances, so it checks the current step's month.
                default:
                    // monthly
                    if (calendar.get(Calendar.MONTH) == Calendar.JANUARY) {
                        currentItem.label = new java.text.SimpleDateFormat("MMM yy", Locale.getDefault()).format(currentItem.date);
                    } else {
                        currentItem.label = new java.text.SimpleDateFormat("MMM", Locale.getDefault()).format(currentItem.date);
                    }
                    calendar.add(Calendar.MONTH, 1);
                    break;
            }
            current = calendar.getTime();

        } while (current.getTime() < endDate.getTime());

        // Only monthly series are padded; for example, minLength 12 with 9 entries adds 3,
        // inserting offsets -1, -2 and -3 each at the front, which leaves them in date order.
        if (aggregated.size() < minLength) {
            // fill in missing entries at the beginning
            switch (filter.periodType) {
                case Monthly:
                    // monthly
                    int count = minLength - aggregated.size();
                    for (int i = 0; i < count; i++) {
                        aggregated.add(0, createPeriod(start, PeriodType.Monthly, (i + 1) * -1));
                    }
                    break;
            }
        }

        return aggregated;
    }

    public void normalizeDate(PeriodType periodType) {
        // The null check matters because a switch on a null enum throws.
        if (periodType == null) return;
        switch (periodType) {
            case Weekly:
                Calendar calendar = Calendar.getInstance();
                calendar.clear();

                // Weekly names are read as a year and a week number joined by a hyphen; a name of
                // three characters or fewer, without a hyphen, or with non-numeric parts leaves
                // the calendar cleared, so the date becomes the epoch start.
                if (!AppUtils.isEmpty(this.periodName) && this.periodName.length() > 3) {
                    String[] parts = this.periodName.split("-");
                    if (parts.length > 1) {
                        try {
                            int year = Integer.parseInt(parts[0]);
                            calendar.set(Calendar.WEEK_OF_YEAR, Integer.parseInt(parts[1]));
                            calendar.set(Calendar.YEAR, year);
                        } catch (Exception ex) {
                            // ignore
                        }
                    }
                }

                this.date = calendar.getTime();
                break;
            default:
                // Other types re-parse the name, and on failure the date already on the item, such
                // as one set by AccountGroup.layoutPeriods, is kept.
                java.text.DateFormat format = this.periodFormat;
                try {
                    this.date = format.parse(this.periodName);
                } catch (Exception ex) {
                }
                break;
        }
    }
}
