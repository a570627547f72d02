/*
 * Carries the normalized filter, preset code and account id from loadData through the storage
 * request. When the report arrives it hides the progress indicator and posts a ReportResultTask
 * onto the UI thread.
 */
package com.jalralio.accountbook;

import app.model.BudgetReport;

import app.util.TransactionFilter;

import I0.DefterApi;

class ReportCallback implements DefterApi.Callback {
    final ACReport2 report;
    final TransactionFilter filter;
    final int presetCode;
    final int accountId;

    ReportCallback(ACReport2 acReport2, TransactionFilter filter, int presetCode, int accountId) {
        this.report = acReport2;
        this.filter = filter;
        this.presetCode = presetCode;
        this.accountId = accountId;
    }

    @Override
    public void onResult(Object data) {
        // The cast expects a BudgetReport; a null result passes through to ReportResultTask.
        onDataLoaded((BudgetReport) data);
    }

    public void onDataLoaded(final BudgetReport result) {
        // update ui
        report.setProgressVisible(false);
        report.runOnUiThread(new ReportResultTask(ReportCallback.this, result));
    }
}
