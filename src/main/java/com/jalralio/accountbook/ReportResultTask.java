/*
 * Applies a loaded report on the UI thread. On success it stores the report in the activity,
 * applies the period type and preset code, and redraws the charts. Otherwise it either opens the
 * more-features screen with a localized suffix for the error code or shows the error.
 */
package com.jalralio.accountbook;

import app.model.BudgetReport;

import app.util.AppUtils;

import java.util.ArrayList;

class ReportResultTask implements Runnable {
    final ReportCallback outer;
    final BudgetReport result;

    ReportResultTask(ReportCallback callback, BudgetReport result) {
        outer = callback;
        this.result = result;
    }

    @Override
    public void run() {
        if (result != null && result.isSuccess()) {
            ACReport2.setReportData(outer.report, result);
            ACReport2.getReportData(outer.report)
                    .applyPeriod(outer.filter.periodType, outer.presetCode);
            // With an account filter, group totals are emptied, so updateCharts draws from overall
            // totals or, if those are absent, from the first account.
            if (outer.accountId > 0)
                ACReport2.getReportData(outer.report).groupTotals = new ArrayList<>();
            ACReport2.refreshCharts(outer.report);
        } else if (AppUtils.isTypeInFirstSet(result)) {
            // purchase required
            AppUtils.openMoreFeatures(
                    outer.report,
                    "advanced-report-requires-pro",
                    AppUtils.getLocalizedSuffix(outer.report, "" + result.errorCode, true));
            BaseActivity.logEvent("Report2", "log:requires-pro");
        } else {
            outer.report.showError(result, "Report2");
        }
    }
}
