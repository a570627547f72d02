/*
 * Shows the income and expense or cash in and cash out totals of a Summary in a summary box that
 * flips between the two views. onShown loads a Summary asynchronously and passes a valid result to
 * showSummary, which sets the box title, cancels any running flip loop through resetHandler and
 * starts a new one with applySummary. The handler and pending runnable are static, so all
 * instances share one flip loop, and a new showSummary on any instance stops the previous one.
 */
package com.jalralio.accountbook.views;

import I0.DefterApi;
import app.model.CurrencyInfo;
import app.model.DateRangeFilter;
import app.model.Summary;
import app.model.Workspace;
import app.res.ResourceIds;
import app.res.StringIds;

import com.jalralio.accountbook.ACBook;
import com.jalralio.accountbook.BaseActivity;
import com.jalralio.accountbook.VSummaryBox;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SummaryViewHolder extends RecyclerView.ViewHolder implements VTopSlider.TopSliderItem {
    /**
     * Shared by all instances, and replaced in resetHandler after its pending callback is removed.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Most recently scheduled flip; applySummary overwrites it on every call, so it names the
     * runnable that resetHandler must cancel.
     */
    private static Runnable pendingRefresh = null;
    private ACBook book;
    private boolean active = true;
    /**
     * Prevents a second load from starting while one is running; cleared in the load callback.
     */
    private boolean loading = false;
    private VSummaryBox summaryBox = null;
    private ProgressBar progressBar = null;
    public View itemView;

    public SummaryViewHolder(View view, ACBook aCBook) {
        super(view);
        this.book = aCBook;
        this.itemView = view;
        this.summaryBox = (VSummaryBox) view.findViewById(ResourceIds.summaryBox);
        this.progressBar = (ProgressBar) this.itemView.findViewById(ResourceIds.summaryProgress);
        // Hidden until onShown starts a load.
        this.progressBar.setVisibility(View.GONE);
    }

    private void resetHandler() {
        Handler handler = mainHandler;
        if (handler != null) {
            Runnable runnable = pendingRefresh;
            if (runnable != null) {
                handler.removeCallbacks(runnable);
            }
        }
        mainHandler = new Handler(Looper.getMainLooper());
    }

    // Alternates between the profit and the cash flow view every five seconds.
    private void applySummary(final Summary summary, final boolean z) {
        // Returns without scheduling when the activity or the summary is null, which ends the flip
        // loop.
        BaseActivity baseActivity = this.book;
        if (baseActivity == null || summary == null) {
            return;
        }
        CurrencyInfo currencyInfo = baseActivity.currentSettings().getCurrency();
        this.summaryBox.setInTitle(this.book.resolveString(z ? StringIds.incomeTitle : StringIds.cashInTitle));
        this.summaryBox.setOutTitle(this.book.resolveString(z ? StringIds.expenseTitle : StringIds.cashOutTitle));
        // z true shows summary.profit with the income and expense titles, and false shows
        // summary.cashflow with the cash in and cash out titles.
        this.summaryBox.showSummary(z ? summary.profit : summary.cashflow, currencyInfo);
        if (z) {
            pendingRefresh = new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    SummaryViewHolder.this.applySummary(summary, false);
                }
            };
        } else {
            pendingRefresh = new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    SummaryViewHolder.this.applySummary(summary, true);
                }
            };
        }
        // Each run schedules the opposite view, for example profit now, cash flow at 5 s and
        // profit again at 10 s, until resetHandler removes the queued runnable.
        mainHandler.postDelayed(pendingRefresh, 5000L);
    }

    public void refresh() {
        // Shows whatever a newly constructed Summary holds and restarts the flip loop with it.
        showSummary(new Summary());
    }

    public void showSummary(Summary summary) {
        if (this.itemView != null && summary != null) {
            DateRangeFilter dateRangeFilter;
            // A Home plan whose start day is after the 1st takes the title from the summary's own
            // date range; otherwise the title is the current month name in the default locale,
            // upper-cased, for example MARCH.
            if (this.book.currentSettings().planSize == Workspace.PlanSize.Home && this.book.currentSettings().startDay > 1 && (dateRangeFilter = summary.dateRange) != null) {
                this.summaryBox.setTitle(dateRangeFilter.formatForRepeatMode());
            } else {
                this.summaryBox.setTitle(new SimpleDateFormat("MMMM", Locale.getDefault()).format(new Date()).toUpperCase());
            }
            // Clearing first stops two flip loops from alternating the same box at once.
            resetHandler();
            applySummary(summary, true);
            this.itemView.findViewById(ResourceIds.summaryButton).setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view) {
                    SummaryViewHolder.this.book.showSummaryDialog();
                }
            });
        }
    }

    @Override // com.jalralio.accountbook.views.VTopSlider.TopSliderItem
    public void onShown() {
        if (this.loading) {
            return;
        }
        this.loading = true;
        this.progressBar.setVisibility(View.VISIBLE);
        // A null or invalid result is ignored and the previous content stays on screen, while the
        // progress bar is hidden either way.
        this.book.appState().getPeriod().loadCategoryReport(new DefterApi.Callback<Summary>() {
            @Override // I0.DefterApi.Callback
            public void onResult(Summary summary) {
                SummaryViewHolder.this.loading = false;
                SummaryViewHolder.this.progressBar.setVisibility(View.GONE);
                if (summary == null || !summary.isValid()) {
                    return;
                }
                SummaryViewHolder.this.showSummary(summary);
            }
        });
    }

    @Override // com.jalralio.accountbook.views.VTopSlider.TopSliderItem
    public void reset() {
        showSummary(new Summary());
    }
}
