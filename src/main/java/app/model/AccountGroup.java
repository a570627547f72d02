/*
 * Holds one account's or one currency group's per-period totals and turns them into an evenly
 * spaced series: layoutPeriods dates any undated entry from its period name, then replaces entries
 * with the sorted, padded and labelled list that PeriodTotal.fillPeriods returns.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AccountGroup extends ApiResponse {

    public List<PeriodTotal> entries = new ArrayList<PeriodTotal>();
    public Account account = null;

    public AccountGroup() {
    }

    /**
     * Distribute the items into buckets of time
     */
    public void layoutPeriods(BudgetReport.Filter filter, int minLength) {

        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        switch (filter.periodType) {
            case Weekly:
                format = new java.text.SimpleDateFormat("yyyy-w", Locale.getDefault());
                break;
        }

        // convert date string to instance
        for (PeriodTotal total : this.entries) {
            // Entries that already carry a date keep it, and a name that fails to parse leaves the
            // date null.
            if (total.date != null) continue;
            try {
                total.date = format.parse(total.periodName);
            } catch (Exception ex) {
            }
        }

        this.entries = PeriodTotal.fillPeriods(this.entries, filter, minLength);
    }
}
