/*
 * Models a repeating schedule: a frequency Period plus a count of occurrences, where 0 means no
 * limit. A schedule is read from and written to rule text of the form frequency;span, with the
 * span equal to the frequency times the count. generateDates steps from a seed date by the
 * frequency to list occurrence dates, and computePosition counts how many occurrences fall before
 * a given date and works out the last occurrence's date. The static helpers supply preset
 * frequencies, count choices and display text for pickers.
 */
package app.model;

import app.res.ResourceIds2;
import app.util.AppUtils;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class Schedule {

    /**
     * Lazily filled static caches shared by all schedules; getPresets and getChoices return them
     * directly.
     */
    private static List<Period> presets = new ArrayList<Period>();
    private static int[] choices = null;

    public int rank = 0;
    public Period frequency = null; // frequency is stored as period instance

    /**
     * Number of occurrences; 0 or less is shown as unlimited by describeCount and leaves
     * generateDates to stop only at its other limits.
     */
    public int count = 0;
    private int position = 0; // next position in schedule (relative to a seed date)
    private java.util.Date endDate = null;

    public Schedule() {
    }

    public static Schedule fromRule(String data) {
        if (data == null) return null;
        // Text before the first semicolon is the frequency and text after it the total span.
        String[] parts = data.split(";");
        if (parts != null && parts.length > 0) {
            Schedule s = new Schedule();
            s.frequency = Period.parse(parts[0]);
            if (s.frequency != null) {
                s.count = 0;
                if (parts.length > 1) {
                    Period p = Period.parse(parts[1]);
                    // The span counts only when its unit matches the frequency's and it is
                    // positive; for example a 2-month frequency with a 6-month span gives count 3,
                    // while a span in weeks leaves count 0.
                    if (p != null && ("" + p.unit).equals(s.frequency.unit) && p.count > 0) {
                        s.count = (int)Math.floor(p.count / s.frequency.count);
                    }
                }
                return s;
            }
        }
        return null;
    }

    public static int[] getChoices() {
        if (choices == null) {
            // Index 0 holds 0 for unlimited and indexes 1 to 59 hold 2 to 60, so 1 is never
            // offered.
            choices = new int[60];
            choices[0] = 0;
            for (int i = 2; i < 60 + 1; i++) {
                choices[i - 1] = i;
            }
        }
        return choices;
    }

    public static String[] countOptions(Period intervals) {
        if (intervals == null) return null;
        int[] choices = Schedule.getChoices();
        String[] labels = new String[choices.length];
        // Labels line up with getChoices by index, so a picked label's index maps back to its
        // count through that array.
        for (int i = 0; i < choices.length; i++) {
            labels[i] = Schedule.describeCount(intervals, choices[i]);
        }
        return labels;
    }

    public static String describeDate(Period frequency, java.util.Date date) {
        if (frequency == null || date == null) return "??";
        Calendar seed = Calendar.getInstance();
        seed.setTime(date);

        // Weekly text names the weekday, monthly the day of the month and yearly the day and
        // month, each in the plural wording when the frequency count exceeds 1.
        switch (frequency.unit) {
            case "w":
                return AppUtils.formatResource(
                        (frequency.count > 1 ? ResourceIds2.multiWeeklyOnWeekday : ResourceIds2.weeklyOnWeekday),
                        new java.text.SimpleDateFormat("EEEE", Locale.getDefault()).format(date)
                );
            case "m":
                return AppUtils.formatResource(
                        (frequency.count > 1 ? ResourceIds2.multiMonthlyOnDay : ResourceIds2.monthlyOnDay),
                        seed.get(Calendar.DAY_OF_MONTH)
                );
            case "y":
                return AppUtils.formatResource(
                        (frequency.count > 1 ? ResourceIds2.multiYearlyOnDate : ResourceIds2.yearlyOnDate),
                        new java.text.SimpleDateFormat("dd MMMM", Locale.getDefault()).format(date)
                );
        }

        // Any other unit falls back to fixed text with placeholders.
        return (frequency.count > 1 ? "First" : "Every") + " ?? " + AppUtils.formatDateTime(date) + " day";
    }

    public static String describeCount(Period frequency, int count) {
        if (frequency == null) return "??";
        // Counts above 0 show the number; 0 or negative shows the unlimited text.
        return count > 0
                ? AppUtils.formatResource(ResourceIds2.repeatCount, "" + count)
                : AppUtils.getString2(ResourceIds2.repeatUnlimited);
    }

    public static List<Period> getPresets() {
        // Filled on the first call only; later calls return the same list, so a caller's changes
        // to it persist.
        if (presets.size() == 0) {
            presets.add(new Period("m", 1));
            presets.add(new Period("m", 2));
            presets.add(new Period("m", 3));
            presets.add(new Period("m", 6));
            presets.add(new Period("w", 1));
            presets.add(new Period("w", 2));
            presets.add(new Period("y", 1));
        }
        return presets;
    }

    public static List<String> getPresetNames() {
        List<Period> presets = Schedule.getPresets();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < presets.size(); i++) {
            // Names keep the preset order, so a picked index selects the same entry from
            // getPresets.
            names.add(presets.get(i).label);
        }
        return names;
    }

    public int getPosition() {
        return position;
    }

    public List<java.util.Date> generateDates(java.util.Date seedDate, java.util.Date startDate, java.util.Date endDate) {
        List<java.util.Date> dates = new ArrayList<java.util.Date>();
        // A missing seed counts from now, but a missing start yields no dates.
        if (seedDate == null) {
            seedDate = new java.util.Date();
        }
        if (startDate == null) return dates;

        Calendar start = Calendar.getInstance();
        start.setTime(startDate);
        Calendar end = Calendar.getInstance();
        if (endDate != null) {
            end.setTime(endDate);
        } else {
            // default end: January 1st of the year following start shifted by 4 months
            Calendar dt = Calendar.getInstance();
            dt.setTime(start.getTime());
            dt.add(Calendar.MONTH, 4);
            // For example, a start in September moves to January of the next year, so the end is
            // January 1 of the year after that.
            end.set(dt.get(Calendar.YEAR) + 1, 0, 1, 0, 0, 0);
        }
        Calendar seed = Calendar.getInstance();
        seed.setTime(seedDate);
        java.util.Date current = end.getTime();
        // The loop stops after count steps when count is positive, after 100 steps in any case, or
        // once the seed reaches the end; steps count even while the seed is not yet after start,
        // so count limits steps from the seed rather than dates returned.
        for (int i = 0; (count < 1 || i < count) && i < 100 && seed.compareTo(end) < 0; i++) {
            // Only seed dates strictly after start are returned.
            if (start.compareTo(seed) < 0) {
                dates.add(seed.getTime());
            }

            switch (frequency.unit) {
                case "w":
                    seed.add(Calendar.DATE, frequency.count * 7);
                    break;
                case "m":
                    seed.add(Calendar.MONTH, frequency.count);
                    break;
                case "y":
                    seed.add(Calendar.YEAR, frequency.count);
                    break;
            }
        }
        current = seed.getTime();
        return dates;
    }

    public java.util.Date getEndDate() {
        return this.endDate;
    }

    public String serialize() {
        if (frequency != null) {
            // With 0 or 1 occurrences the span is left empty. For example, count 3 on "m" with
            // count 2 writes "<code>;6m", which fromRule reads back as 3.
            return "" + frequency.code + ";" + (count > 1 ? "" + (frequency.count * count) + frequency.unit : "");
        }
        return "??";
    }

    /**
     * Re-calculate position from a seed date
     */
    public void computePosition(java.util.Date startAt, java.util.Date endAt) {
        // position stays 0 unless count is at least 2 and both a frequency and a start are given;
        // a missing endAt sets -1.
        this.position = 0;
        if (count >= 2 && frequency != null && startAt != null) {
            // calculate schedule position and end date
            if (endAt == null) {
                this.position = -1;
            } else {
                Calendar seed = Calendar.getInstance();
                seed.setTime(startAt);
                Calendar end = Calendar.getInstance();
                end.setTime(endAt);
                // Counts steps from startAt while the seed is before endAt, capped at count; for
                // example monthly frequency 1, count 6 and endAt two and a half months after
                // startAt give position 3.
                while (this.position < count && seed.compareTo(end) < 0) {
                    this.position++;
                    switch (frequency.unit) {
                        case "w":
                            seed.add(Calendar.DATE, frequency.count * 7);
                            break;
                        case "m":
                            seed.add(Calendar.MONTH, frequency.count);
                            break;
                        case "y":
                            seed.add(Calendar.YEAR, frequency.count);
                            break;
                    }
                }
            }
            // The end date is the last occurrence, count - 1 steps after startAt, so monthly
            // frequency 1 with count 6 gives five months later; with count below 2 endDate keeps
            // its earlier value.
            Calendar dt = Calendar.getInstance();
            dt.setTime(startAt);
            switch (frequency.unit) {
                case "w":
                    dt.add(Calendar.DATE, 7 * frequency.count * (this.count - 1));
                    break;
                case "m":
                    dt.add(Calendar.MONTH, frequency.count * (this.count - 1));
                    break;
                case "y":
                    dt.add(Calendar.YEAR, frequency.count * (this.count - 1));
                    break;
            }
            this.endDate = dt.getTime();
        }
    }
}
