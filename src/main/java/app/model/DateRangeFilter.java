/*
 * Builds and formats date ranges for filtering, either from a fixed preset relative to today or
 * from a repeat mode that snaps the range to the day, week, month or year around a reference date.
 * setPreset writes startDate and endDate directly after clearing the repeat mode. setRepeatMode
 * and shift go through recalculate, which rebuilds both dates from the current endDate (or now
 * when it is null). So endDate is the anchor shared by shifting and recalculation. The formatting
 * and static label helpers only read these fields or today's date.
 */
package app.model;

import app.res.ResourceIds2;
import app.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateRangeFilter {
    public DateRangeFilter() { }
    /**
     * Calls reset first so the repeat mode is None; a later setRepeatMode would otherwise
     * recompute and overwrite the given dates.
     */
    public DateRangeFilter(Date s, Date e) {
        reset();
        startDate = s;
        endDate = e;
    }

    public DateRangeFilter(DateRangePreset filter) {
        setPreset(filter);
    }

    /**
     * None means the dates are a plain range and shift does nothing; any other mode makes
     * recalculate snap the dates to that period.
     */
    private PeriodTotal.PeriodType repeatMode = PeriodTotal.PeriodType.None;
    /**
     * Anchor day for Monthly periods only; 1 means calendar months. It is changed through
     * setDayOfMonth.
     */
    private int dayOfMonth = 1;

    public Date startDate = null;
    /**
     * Also the reference date for recalculate, so shifting and switching modes keep the period
     * that contains this end.
     */
    public Date endDate = null;

    public PeriodTotal.PeriodType getRepeatMode() {
        return repeatMode;
    }

    /**
     * Moves only endDate by offset periods, then recalculate rebuilds both ends around it. For
     * example, Monthly with end 31 Mar 23:59:59 and offset -1 gives a reference of 28 or 29 Feb,
     * then the range 1 Feb to the last second of February. With None the method returns before
     * changing anything.
     */
    public void shift(int offset) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(endDate);

        switch(repeatMode) {
            case Annual: {
                cal.add(Calendar.YEAR, offset);
                endDate = cal.getTime();
                break;
            }
            case Monthly: {
                cal.add(Calendar.MONTH, offset);
                endDate = cal.getTime();
                break;
            }
            case Weekly: {
                cal.add(Calendar.WEEK_OF_YEAR, offset);
                endDate = cal.getTime();
                break;
            }
            case Daily: {
                cal.add(Calendar.DAY_OF_MONTH, offset);
                endDate = cal.getTime();
                break;
            }
            default: return;
        }

        recalculate();
    }

    public void reset() {
        setRepeatMode(PeriodTotal.PeriodType.None);
    }

    /**
     * Every preset sets startDate to local midnight and endDate to one second before a midnight,
     * so both ends are inclusive. Presets named "this" end at the close of today rather than the
     * close of the month or year.
     */
    public void setPreset(DateRangePreset filter) {
        reset();

        Calendar today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR); int month = today.get(Calendar.MONTH); int day = today.get(Calendar.DAY_OF_MONTH);

        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();

        switch(filter) {
            case YESTERDAY: {
                // For YESTERDAY, if today is 15 Mar, start is 14 Mar 00:00:00 and end is midnight
                // of 15 Mar minus one second, so 14 Mar 23:59:59.
                start.set(year, month, day, 0, 0, 0);
                start.add(Calendar.DAY_OF_MONTH, -1);
                startDate = start.getTime();

                end.set(year, month, day, 0, 0, 0);
                end.add(Calendar.SECOND, -1);
                endDate = end.getTime();
                break;
            }
            case TODAY: {
                start.set(year, month, day, 0, 0, 0);
                startDate = start.getTime();

                end.set(year, month, day, 0, 0, 0);
                // Adding one day and then subtracting one second gives 23:59:59 today, and the
                // calendar carries over month and year ends.
                end.add(Calendar.DAY_OF_MONTH, 1);
                end.add(Calendar.SECOND, -1);
                endDate = end.getTime();
                break;
            }
            case THIS_MONTH: {
                start.set(year, month, 1, 0, 0, 0);
                startDate = start.getTime();

                end.set(year, month, day, 0, 0, 0);
                end.add(Calendar.DAY_OF_MONTH, 1);
                end.add(Calendar.SECOND, -1);
                endDate = end.getTime();
                break;
            }
            case LAST_MONTH: {
                // Takes the first of this month and goes back one month, so in January this rolls
                // to 1 December of the previous year.
                start.set(year, month, 1, 0, 0, 0);
                start.add(Calendar.MONTH, -1);
                startDate = start.getTime();

                end.set(year, month, 1, 0, 0, 0);
                end.add(Calendar.SECOND, -1);
                endDate = end.getTime();
                break;
            }
            case THIS_YEAR: {
                start.set(year, 0, 1, 0, 0, 0);
                startDate = start.getTime();

                end.set(year, month, day, 0, 0, 0);
                end.add(Calendar.DAY_OF_MONTH, 1);
                end.add(Calendar.SECOND, -1);
                endDate = end.getTime();
                break;
            }
            case PREVIOUS_YEAR: {
                start.set(year, 0, 1, 0, 0, 0);
                start.add(Calendar.YEAR, -1);
                startDate = start.getTime();

                end.set(year, 0, 1, 0, 0, 0);
                end.add(Calendar.SECOND, -1);
                endDate = end.getTime();
                break;
            }
            case LAST_7_DAYS: {
                start.set(year, month, day, 0, 0, 0);
                // Goes back six days, not seven, because today counts as one of the seven days.
                // LAST_30_DAYS goes back 29 for the same reason.
                start.add(Calendar.DAY_OF_MONTH, -6);
                startDate = start.getTime();

                end.set(year, month, day, 0, 0, 0);
                end.add(Calendar.DAY_OF_MONTH, 1);
                end.add(Calendar.SECOND, -1);
                endDate = end.getTime();
                break;
            }
            case LAST_30_DAYS: {
                start.set(year, month, day, 0, 0, 0);
                start.add(Calendar.DAY_OF_MONTH, -29);
                startDate = start.getTime();

                end.set(year, month, day, 0, 0, 0);
                end.add(Calendar.DAY_OF_MONTH, 1);
                end.add(Calendar.SECOND, -1);
                endDate = end.getTime();
                break;
            }
            case LAST_3_MONTHS: {
                start.set(year, month, day, 0, 0, 0);
                // Goes back three months and then forward one day, so the window has no overlap
                // with the same calendar date. From 15 Mar this gives 16 Dec to 15 Mar 23:59:59.
                start.add(Calendar.MONTH, -3);
                start.add(Calendar.DAY_OF_MONTH, 1);
                startDate = start.getTime();

                end.set(year, month, day, 0, 0, 0);
                end.add(Calendar.DAY_OF_MONTH, 1);
                end.add(Calendar.SECOND, -1);
                endDate = end.getTime();
                break;
            }
            case LAST_6_MONTHS: {
                start.set(year, month, day, 0, 0, 0);
                start.add(Calendar.MONTH, -6);
                start.add(Calendar.DAY_OF_MONTH, 1);
                startDate = start.getTime();

                end.set(year, month, day, 0, 0, 0);
                end.add(Calendar.DAY_OF_MONTH, 1);
                end.add(Calendar.SECOND, -1);
                endDate = end.getTime();
                break;
            }
            case LAST_12_MONTHS: {
                start.set(year, month, day, 0, 0, 0);
                start.add(Calendar.MONTH, -12);
                start.add(Calendar.DAY_OF_MONTH, 1);
                startDate = start.getTime();

                end.set(year, month, day, 0, 0, 0);
                end.add(Calendar.DAY_OF_MONTH, 1);
                end.add(Calendar.SECOND, -1);
                endDate = end.getTime();
                break;
            }
            case FROM_THE_START: {
                start.set(2010, 0, 1, 0, 0, 0);
                startDate = start.getTime();

                end.set(year, month, day, 0, 0, 0);
                end.add(Calendar.DAY_OF_MONTH, 1);
                end.add(Calendar.SECOND, -1);
                endDate = end.getTime();
                break;
            }
            default: {
                // Custom range: start of the current year up to the end of today
                start.set(year, 0, 1, 0, 0, 0);
                startDate = start.getTime();

                end.set(year, month, day, 0, 0, 0);
                end.add(Calendar.DAY_OF_MONTH, 1);
                end.add(Calendar.SECOND, -1);
                endDate = end.getTime();
            }
        }
    }

    /**
     * Only days 1 to 28 are accepted, so the anchor exists in every month, February included.
     * Other values are ignored silently. The dates are not recomputed here, so the new anchor
     * takes effect on the next setRepeatMode or shift.
     */
    public void setDayOfMonth(int day) {
        if (day > 0 && day < 29) {
            this.dayOfMonth = day;
        }
    }

    /**
     * Gives a label that suits the active period. Weekly shows both ends without year and then the
     * start's year. Annual shows only the year. Monthly and Daily format startDate alone. None
     * falls back to formatRange.
     */
    public String formatForRepeatMode() {
        String formatted = null;
        switch(repeatMode) {
            case Weekly: {
                String format = AppUtils.getBestDatePattern("MMMd");
                // Each piece is formatted with the default locale. The date pattern comes from
                // AppUtils.getBestDatePattern, given the skeleton shown.
                formatted = new SimpleDateFormat(format, Locale.getDefault()).format(startDate) + " - " +
                        new SimpleDateFormat(format, Locale.getDefault()).format(endDate) +
                        " " + new SimpleDateFormat("yyyy", Locale.getDefault()).format(startDate);
                break;
            }
            case Annual: {
                formatted = new SimpleDateFormat("yyyy", Locale.getDefault()).format(startDate);
                break;
            }
            case Monthly: {
                String format = AppUtils.getBestDatePattern("yyyyMMMM");
                formatted = new SimpleDateFormat(format, Locale.getDefault()).format(startDate);
                break;
            }
            case Daily: {
                String format = AppUtils.getBestDatePattern("yyyyMMMd");
                formatted = new SimpleDateFormat(format, Locale.getDefault()).format(startDate);
                break;
            }
            default: {
                formatted = formatRange();
                break;
            }
        }
        return formatted;
    }

    /**
     * Reduces the text as far as the two dates share parts. Returns an empty string when both
     * dates are null and "--" when only one is null.
     */
    public String formatRange() {
        if (startDate != null && endDate != null) {
            String format = AppUtils.getBestDatePattern("yyyyMMMd");
            // locale specific format of start/end dates
            Calendar sc = Calendar.getInstance();
            Calendar cc = Calendar.getInstance();
            Calendar ec = Calendar.getInstance();

            cc.setTime(startDate);
            ec.setTime(endDate);
            // Compares calendar fields of start (cc) and end (ec) to pick the shortest form that
            // is still clear.
            if (cc.get(Calendar.YEAR) == ec.get(Calendar.YEAR)) {
                if (cc.get(Calendar.MONTH) == ec.get(Calendar.MONTH)) {
                    if (cc.get(Calendar.DAY_OF_MONTH) == ec.get(Calendar.DAY_OF_MONTH)) {
                        // single day
                        return new SimpleDateFormat(format, Locale.getDefault()).format(startDate);
                    } else {
                        // 3-5 MMMM
                        format = AppUtils.getBestDatePattern("yyyyMMMM");
                        // Same month, different days. For example 3 Mar to 5 Mar gives "3-5 "
                        // followed by the month-and-year text of the start.
                        return cc.get(Calendar.DAY_OF_MONTH) + "-" + ec.get(Calendar.DAY_OF_MONTH) + " " +
                                new SimpleDateFormat(format, Locale.getDefault()).format(startDate);
                    }
                } else {
                    // MMMMd - MMMMd
                    format = AppUtils.getBestDatePattern("MMMMd");
                    // sc was never set, so it holds the current time. The month-day pattern
                    // without a year is used when the end falls in the current year; otherwise the
                    // start's year is appended once.
                    if (sc.get(Calendar.YEAR) == ec.get(Calendar.YEAR)) {
                        return new SimpleDateFormat(format, Locale.getDefault()).format(startDate) + " - " +
                                new SimpleDateFormat(format, Locale.getDefault()).format(endDate);
                    } else {
                        format = AppUtils.getBestDatePattern("MMMd");
                        // MMM d - MMM d yyyy
                        return new SimpleDateFormat(format, Locale.getDefault()).format(startDate) + " - " +
                                new SimpleDateFormat(format, Locale.getDefault()).format(endDate) + " " +
                                cc.get(Calendar.YEAR);
                    }
                }
            } else {
                // The dates are in different years, so both are printed in full with the
                // year-month-day pattern.
                return new SimpleDateFormat(format, Locale.getDefault()).format(startDate) + " - " + new SimpleDateFormat(format, Locale.getDefault()).format(endDate);
            }
        } else if (startDate == null && endDate == null) {
            return "";
        }
        return "--";
    }

    /**
     * The mode is always stored. Only a non-null mode other than None triggers recalculate, so
     * going back to None keeps the dates as they stand.
     */
    public void setRepeatMode(PeriodTotal.PeriodType repeatMode) {
        this.repeatMode = repeatMode;
        if (repeatMode != null && repeatMode != PeriodTotal.PeriodType.None) {
            recalculate();
        }
    }

    /**
     * Recalculates start/end dates for the specified repeat mode
     */
    private void recalculate() {
        // Guards direct calls from shift; None and null leave the dates alone.
        if (repeatMode == PeriodTotal.PeriodType.None || repeatMode == null) { return; }

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        int currentYear = cal.get(Calendar.YEAR);
        int currentMonth = cal.get(Calendar.MONTH);

        // When endDate is null, the period containing the current moment is used.
        Date initialDate = new Date();
        if (endDate != null) {
            initialDate = endDate;
        }

        Calendar now = Calendar.getInstance();
        now.setTime(initialDate);
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        int day = now.get(Calendar.DAY_OF_MONTH);
        int week = now.get(Calendar.WEEK_OF_YEAR);

        Locale locale = AppUtils.getCurrentLocale();

        Calendar start = Calendar.getInstance(locale);
        Calendar end = Calendar.getInstance(locale);

        switch(repeatMode) {
            case Annual: {
                start.set(year, 0, 1, 0, 0, 0);
                startDate = start.getTime();
                // When the reference year is the current year, the end stops at the last second of
                // the current month rather than 31 December. For example, if today is in March,
                // end is the last second of March. Other years run to 31 Dec 23:59:59.
                if (year == currentYear) {
                    end.set(currentYear, currentMonth, 1, 0, 0, 0);
                    end.add(Calendar.MONTH, 1);
                } else {
                    end.set(year, 0, 1, 0, 0, 0);
                    end.add(Calendar.YEAR, 1);
                }
                end.add(Calendar.SECOND, -1);
                endDate = end.getTime();
                break;
            }
            case Monthly: {
                // With an anchor above 1 a period runs from that day to the day before it next
                // month. For example, anchor 15 and a reference of 10 Apr give 15 Mar 00:00:00 to
                // 14 Apr 23:59:59.
                if (this.dayOfMonth > 1) {
                    start.set(year, month, this.dayOfMonth, 0, 0, 0);

                    // If the reference date falls before the anchor day in its month, the
                    // period started in the previous month.
                    if (day < this.dayOfMonth) {
                        start.add(Calendar.MONTH, -1);
                    }
                } else {
                    start.set(year, month, 1, 0, 0, 0);
                }
                startDate = start.getTime();

                // The end is derived from the start, one month minus one second. This way the
                // period length follows the month it begins in.
                end.setTime(startDate);
                end.add(Calendar.MONTH, 1);
                end.add(Calendar.SECOND, -1);
                endDate = end.getTime();
                break;
            }
            case Weekly: {
                // This uses the week containing the reference date, starting on the
                // locale's first weekday at midnight.
                start.set(year, month, day, 0, 0, 0);
                // Moves to the first weekday of the reference's week and week-year. The earlier
                // set supplies midnight as the time of day, because setWeekDate keeps the time
                // fields.
                start.setWeekDate(now.getWeekYear(), week, start.getFirstDayOfWeek());
                startDate = start.getTime();

                end.setTime(startDate);
                end.add(Calendar.WEEK_OF_YEAR, 1);
                end.add(Calendar.SECOND, -1);
                endDate = end.getTime();
                break;
            }
            case Daily: {
                // A Daily period is midnight of the reference day through 23:59:59 of the same
                // day.
                start.set(year, month, day, 0, 0, 0);
                startDate = start.getTime();

                end.setTime(startDate);
                end.add(Calendar.DAY_OF_MONTH, 1);
                end.add(Calendar.SECOND, -1);
                endDate = end.getTime();
                break;
            }
            default: return;
        }
    }

    /**
     * Short uppercase title from today's date for presets that name a single year, weekday or
     * month. It uses the default locale. Every other preset gets an empty string.
     */
    public static String getPresetTitle(DateRangeFilter.DateRangePreset p) {
        Calendar today = Calendar.getInstance();
        switch(p) {
            case THIS_YEAR: return "" + today.get(Calendar.YEAR);
            case TODAY: return new SimpleDateFormat("EEEE").format(today.getTime()).toUpperCase();
            case YESTERDAY: {
                today.add(Calendar.DAY_OF_MONTH, -1);
                return new SimpleDateFormat("EEEE").format(today.getTime()).toUpperCase();
            }
            case THIS_MONTH: {
                return new SimpleDateFormat("MMMM").format(today.getTime()).toUpperCase();
            }
            case LAST_MONTH: {
                today.add(Calendar.MONTH, -1);
                return new SimpleDateFormat("MMMM").format(today.getTime()).toUpperCase();
            }
            case PREVIOUS_YEAR: return "" + (today.get(Calendar.YEAR) - 1);
            default: break;
        }
        return "";
    }
    /**
     * Maps each preset to its own resource string through AppUtils.getString2. CUSTOM and anything
     * unlisted take the default resource.
     */
    public static String getPresetLabel(DateRangePreset p) {
        String title = "";
        switch(p) {
            case THIS_YEAR: {
                title = AppUtils.getString2(ResourceIds2.resourceIdLowerF6);
                break;
            }
            case TODAY: {
                title = AppUtils.getString2(ResourceIds2.resourceIdLowerG6);
                break;
            }
            case YESTERDAY: {
                title = AppUtils.getString2(ResourceIds2.resourceIdT6);
                break;
            }
            case THIS_MONTH: {
                title = AppUtils.getString2(ResourceIds2.resourceIdLowerE6);
                break;
            }
            case LAST_MONTH: {
                title = AppUtils.getString2(ResourceIds2.resourceIdA2);
                break;
            }
            case PREVIOUS_YEAR: {
                title = AppUtils.getString2(ResourceIds2.resourceIdW3);
                break;
            }
            case LAST_7_DAYS: {
                title = AppUtils.getString2(ResourceIds2.resourceIdLowerZ2);
                break;
            }
            case LAST_30_DAYS: {
                title = AppUtils.getString2(ResourceIds2.resourceIdLowerW2);
                break;
            }
            case FROM_THE_START: {
                title = AppUtils.getString2(ResourceIds2.resourceIdZ1);
                break;
            }
            case LAST_3_MONTHS: {
                title = AppUtils.getString2(ResourceIds2.resourceIdLowerX2);
                break;
            }
            case LAST_6_MONTHS: {
                title = AppUtils.getString2(ResourceIds2.resourceIdLowerY2);
                break;
            }
            case LAST_12_MONTHS: {
                title = AppUtils.getString2(ResourceIds2.resourceIdLowerV2);
                break;
            }
            default: {
                title = AppUtils.getString2(ResourceIds2.resourceIdLowerN1);// Custom
                break;
            }
        }
        return title;
    }

    /**
     * CUSTOM has no case of its own in setPreset or the label helpers and is handled by their
     * default branches.
     */
    public enum DateRangePreset {
        THIS_YEAR,
        TODAY,
        YESTERDAY,
        THIS_MONTH,
        LAST_MONTH,
        PREVIOUS_YEAR,
        LAST_7_DAYS,
        LAST_30_DAYS,
        LAST_3_MONTHS,
        LAST_6_MONTHS,
        LAST_12_MONTHS,
        FROM_THE_START,
        CUSTOM
    }

    /**
     * Every preset except CUSTOM, in the order shown rather than enum order.
     */
    public static DateRangePreset[] allPresets = new DateRangePreset[] {
            DateRangePreset.TODAY,
            DateRangePreset.YESTERDAY,
            DateRangePreset.THIS_MONTH,
            DateRangePreset.LAST_MONTH,
            DateRangePreset.THIS_YEAR,
            DateRangePreset.PREVIOUS_YEAR,
            DateRangePreset.LAST_7_DAYS,
            DateRangePreset.LAST_30_DAYS,
            DateRangePreset.LAST_3_MONTHS,
            DateRangePreset.LAST_6_MONTHS,
            DateRangePreset.LAST_12_MONTHS,
            DateRangePreset.FROM_THE_START
    };

    /**
     * Like allPresets but without TODAY and YESTERDAY.
     */
    public static DateRangePreset[] selectablePresets = new DateRangePreset[] {
            DateRangePreset.THIS_MONTH,
            DateRangePreset.LAST_MONTH,
            DateRangePreset.THIS_YEAR,
            DateRangePreset.PREVIOUS_YEAR,
            DateRangePreset.LAST_7_DAYS,
            DateRangePreset.LAST_30_DAYS,
            DateRangePreset.LAST_3_MONTHS,
            DateRangePreset.LAST_6_MONTHS,
            DateRangePreset.LAST_12_MONTHS,
            DateRangePreset.FROM_THE_START
    };
}
