/*
 * Shows a dashboard card with profit and cash-flow totals for one period, plus a two-bar chart
 * comparing the buy and collect totals. The constructor only inflates the layout; bindViews must
 * be called next to find the views, wire the buttons, pick the first period and start the first
 * load. The period buttons and the previous/next arrows change `period`, restyle the buttons and
 * label through updatePeriodUi, and call fetchSummary. fetchSummary requests a Summary from the
 * activity's storage; the newest successful answer replaces `data`, and updateSummary redraws from
 * it. The profit and cash-flow buttons open dialogs that lead to history, a monthly report or a
 * category report, each with a filter built here.
 */
package app.res;

import app.model.DateRangeFilter;
import app.model.Period;
import app.model.PeriodTotal;
import app.model.Summary;
import app.model.TransactionType;
import app.model.Workspace;

import app.util.AppSession;
import app.util.AppUtils;
import app.util.TransactionFilter;

import I0.DefterApi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.jalralio.accountbook.ACHistory;
import com.jalralio.accountbook.ACReport2;
import com.jalralio.accountbook.ACReportCategory;
import com.jalralio.accountbook.BaseActivity;
import com.jalralio.accountbook.VSummaryBox;
import com.jalralio.accountbook.views.DialogBuilder;
import com.jalralio.accountbook.views.ListDialogView.ItemAction;
import com.jalralio.accountbook.views.ListDialogView.ListItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SummaryView extends LinearLayout {
    /**
     * Starts as an empty Summary so that the updateSummary call inside bindViews can draw before
     * any response arrives.
     */
    Summary data = new Summary();
    VSummaryBox inBox = null;
    VSummaryBox outBox = null;
    ProgressBar progressBar = null;
    Button periodButton = null;
    ImageButton prevButton = null;
    ImageButton nextButton = null;
    Button annualButton = null;
    Button monthlyButton = null;
    Button weeklyButton = null;
    Button dailyButton = null;
    View chartContainer = null;

    TextView ratioText = null;
    TextView rangeLabel = null;
    TextView inText = null;
    TextView outText = null;
    TextView footerText = null;
    View leftBar = null;
    View rightBar = null;
    /**
     * True from the moment a request is sent until its own response is accepted. Requests that
     * were overtaken leave it as the newer request set it.
     */
    boolean loading = false;
    /**
     * Counter of requests sent. It is volatile because the storage callback compares against it
     * when the answer arrives.
     */
    volatile int fetchSeq = 0;
    /**
     * Public, so a caller may assign a range before bindViews; bindViews only creates a monthly
     * default when this is still null.
     */
    public DateRangeFilter period = null;

    /**
     * The constructor casts its context, so the view can only be inflated inside a BaseActivity;
     * any other context throws ClassCastException.
     */
    BaseActivity activity = null;

    /**
     * When true, the options dialogs leave out the History entry.
     */
    public boolean showAll = false;

    Button profitButton = null;
    Button cashFlowButton = null;

    /**
     * Chooses which dialog, transaction type and title set the profit and cash-flow buttons use.
     */
    public enum ReportKind {
        Profit,
        CashFlow
    }

    public SummaryView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        activity = (BaseActivity) context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_summary_overview, this, true);

    }


    /**
     * Reads period.startDate and period.endDate, so it must not run before bindViews has set
     * `period`.
     */
    private void fetchSummary() {
        // Each period change starts a new request; results of an earlier request that arrive
        // later are ignored.
        final int seq = ++fetchSeq;
        loading = true;
        setLoadingVisible(true);

        // The request carries the session's entry count together with the current period bounds.
        activity.getStorage().getPeriodReportSummary(
                AppSession.getInstance().getEntryCount(),
                period.startDate,
                period.endDate,
                new DefterApi.Callback() {
                    @Override
                    public void onResult(Object result) {
                        handleSummary((Summary) result);
                    }

                    public void handleSummary(Summary data) {
                        // For example, tapping next twice quickly sends requests 1 and 2, leaving
                        // fetchSeq at 2. If response 1 arrives after that, it fails this check and
                        // is dropped, so an older range never overwrites a newer one.
                        if (seq != fetchSeq) return;
                        loading = false;
                        // A failed summary leaves the previous `data` in place and schedules no
                        // redraw.
                        if (data.isSuccess()) {
                            SummaryView.this.data = data;
                            // Changing views has to happen on the UI thread, so the progress bar
                            // and the redraw are posted through the activity.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setLoadingVisible(loading);
                                    updateSummary();
                                }
                            });
                        }
                    }

                });
    }

    /**
     * Gives the selected tab the selected background, the selected text colour and an accent tint.
     * Every other tab gets background resource 0, which clears its background, and the normal text
     * colour.
     */
    private void styleButton(Button btn, Button selected) {
        final int selectedTextColor = AppUtils.getColor(getContext(), Settings.selectedTextColor);
        final int normalTextColor = AppUtils.getColor(getContext(), Settings.textColor);
        btn.setBackgroundResource(btn == selected ?
                DrawableRes.bg_tab_selected : 0);
        btn.setTextColor((btn == selected) ?
                selectedTextColor : normalTextColor);

        if (btn == selected) {
            btn.setBackgroundTintList(
                    AppUtils.getColorStateList(activity, Settings.accentColor));
        }

    }

    /**
     * Must be called once after construction, because every view field stays null until it runs.
     * It ends by drawing the empty summary and starting the first fetch.
     */
    public void bindViews() {
        inBox = (VSummaryBox) findViewById(R.id.view_summary_in);
        outBox = (VSummaryBox) findViewById(R.id.view_summary_out);
        // In the Home plan the first box is titled "income - expense"; in other plans it is titled
        // "profit".
        if (activity.currentSettings().planSize == Workspace.PlanSize.Home) {
            inBox.setTitle((activity.resolveString(R.string.income) + " - " + activity.resolveString(R.string.expense)).toUpperCase());
        } else {
            inBox.setTitle((activity.resolveString(R.string.profit)).toUpperCase());
        }

        inBox.setInTitle(activity.resolveString(R.string.income).toUpperCase());
        inBox.setOutTitle(activity.resolveString(R.string.expense).toUpperCase());

        outBox.setTitle((activity.resolveString(R.string.cash_flow)).toUpperCase());
        outBox.setInTitle((activity.resolveString(R.string.cash_in)));
        outBox.setOutTitle((activity.resolveString(R.string.cash_out)));

        chartContainer = findViewById(R.id.view_summary_chart);
        rangeLabel = ((TextView) findViewById(R.id.view_summary_chart_label));
        rangeLabel.setText((activity.resolveString(R.string.collections) + "/" + activity.resolveString(R.string.sales)).toUpperCase());
        ratioText = ((TextView) findViewById(R.id.view_summary_chart_ratio));
        inText = ((TextView) findViewById(R.id.view_summary_chart_in));
        outText = ((TextView) findViewById(R.id.view_summary_chart_out));
        footerText = ((TextView) findViewById(R.id.footer));
        leftBar = findViewById(R.id.view_summary_chart_bar_left);
        rightBar = findViewById(R.id.view_summary_chart_bar_right);
        progressBar = (ProgressBar) findViewById(R.id.view_summary_progress_bar);
        // The spinner stays hidden until fetchSummary shows it.
        progressBar.setVisibility(GONE);

        periodButton = (Button) findViewById(R.id.view_summary_period_btn);
        prevButton = (ImageButton) findViewById(R.id.view_summary_prev_btn);
        nextButton = (ImageButton) findViewById(R.id.view_summary_next_btn);
        annualButton = (Button) findViewById(R.id.view_summary_year_btn);
        monthlyButton = (Button) findViewById(R.id.view_summary_month_btn);
        weeklyButton = (Button) findViewById(R.id.view_summary_week_btn);
        dailyButton = (Button) findViewById(R.id.view_summary_day_btn);
        profitButton = (Button) findViewById(R.id.view_summary_profit_btn);
        cashFlowButton = (Button) findViewById(R.id.view_summary_cashflow_btn);

        profitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionsDialog(ReportKind.Profit, showAll);
            }
        });
        cashFlowButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionsDialog(ReportKind.CashFlow, showAll);
            }
        });

        periodButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

       // shift steps the existing filter backward while keeping its repeat mode. updatePeriodUi
       // runs before the fetch, so the label and the next arrow change at once while the new
       // totals load.
       prevButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                period.shift(-1);
                updatePeriodUi();
                fetchSummary();
            }
        });

        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                period.shift(1);
                updatePeriodUi();
                fetchSummary();
            }
        });

        annualButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh filter replaces the old one, so any earlier steps made with the arrows
                // are dropped. The same applies to the other three mode buttons.
                period = new DateRangeFilter();
                period.setRepeatMode(PeriodTotal.PeriodType.Annual);
                updatePeriodUi();
                fetchSummary();
            }
        });

        monthlyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                period = new DateRangeFilter();
                period.setRepeatMode(PeriodTotal.PeriodType.Monthly);
                updatePeriodUi();
                fetchSummary();
            }
        });

        weeklyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                period = new DateRangeFilter();
                period.setRepeatMode(PeriodTotal.PeriodType.Weekly);
                updatePeriodUi();
                fetchSummary();
            }
        });

        dailyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                period = new DateRangeFilter();
                period.setRepeatMode(PeriodTotal.PeriodType.Daily);
                updatePeriodUi();
                fetchSummary();
            }
        });

        // A period assigned from outside is kept; otherwise the card opens in monthly mode.
        if (period == null) {
            period = new DateRangeFilter();
            period.setRepeatMode(PeriodTotal.PeriodType.Monthly);
        }
        // The tabs and label are set first and the current `data` is drawn, then the request is
        // sent. This order relies on the views bound above.
        updatePeriodUi();
        updateSummary();
        fetchSummary();
    }

    /**
     * Redraws everything from `data`, so it can run again after each accepted response.
     */
    public void updateSummary() {
        inBox.showSummary(data.profit, null);
        outBox.showSummary(data.cashflow, null);
        // The larger of the two totals fills 180dp; the other bar is scaled relative to it.
        if (data.buyTotal == 0) {
            ratioText.setText("");
            setWidthFraction(leftBar, 0);
            // With buyTotal at 0 there is nothing to divide by. The ratio text is cleared, and the
            // collect bar is either empty or full width.
            if ((data.collectTotal == 0)) {
                setWidthFraction(rightBar, 0);
            } else {
                setWidthFraction(rightBar, 180);
            }

        } else {
            // Example: buyTotal 200 and collectTotal 50 give the ratio 0.25, passed to
            // formatPercent. The left bar gets 180 and the right bar (int)(180*0.25) = 45.
            ratioText.setText(AppUtils.formatPercent(data.collectTotal / (double) data.buyTotal));
            if (data.collectTotal == 0) {
                setWidthFraction(rightBar, 0);
                setWidthFraction(leftBar, 180);
            } else if (data.collectTotal > data.buyTotal) {
                setWidthFraction(rightBar, 180);
                // Example: collectTotal 300 and buyTotal 200 give the right bar 180 and the left
                // bar (int)(180*200/300.0) = 120.
                setWidthFraction(leftBar, (int) (180 * (data.buyTotal / (double) data.collectTotal)));
            } else {
                setWidthFraction(leftBar, 180);
                setWidthFraction(rightBar, (int) (180 * (data.collectTotal / (double) data.buyTotal)));
            }
        }
        inText.setText(AppUtils.formatAmount(data.buyTotal));
        outText.setText(AppUtils.formatAmount(data.collectTotal));

        // The footer pairs the "purchases" label with sellTotal and the "payments" label with
        // payTotal, and upper-cases the whole line.
        footerText.setText((activity.resolveString(R.string.purchases) + ": " + AppUtils.formatAmount(data.sellTotal) +
                " | " + activity.resolveString(R.string.payments) + ": " + AppUtils.formatAmount(data.payTotal)).toUpperCase());

        // The comparison chart is shown only outside the Home plan.
        chartContainer.setVisibility(
                (activity.currentSettings().planSize == Workspace.PlanSize.Home) ?
                        GONE : VISIBLE);
    }

    /**
     * width is in dp, turned into pixels with the activity's display density; for example, 180 at
     * density 2.0 becomes 360 px. requestLayout makes the new width take effect.
     */
    private void setWidthFraction(View view, int width) {
        if (view == null) return;
        int widthInPixels = (int) (width * activity.getDisplayDensity());
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = widthInPixels;
        view.requestLayout();
    }

    /**
     * Copies the current range and its repeat mode into a new filter, so the category report
     * covers the same period as the card.
     */
    private void openCategoryReportAction() {
        final TransactionFilter filter = new TransactionFilter();
        filter.dateRange = new DateRangeFilter(period.startDate, period.endDate);
        filter.dateRange.setRepeatMode(period.getRepeatMode());
        ACReportCategory.launch(activity, filter);
    }

    private void setLoadingVisible(boolean visible) {
        progressBar.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * The range ignores `period`: this report always covers the current year, split by month.
     */
    private void openReportFor(ReportKind kind) {
        TransactionFilter filter = new TransactionFilter();
        switch (kind) {
            case Profit:
                filter.txnType = TransactionType.INCOME_EXPENSE;
                break;
            case CashFlow:
                filter.txnType = TransactionType.IN_OUT;
                break;
        }

        filter.dateRange = new DateRangeFilter(DateRangeFilter.DateRangePreset.THIS_YEAR);
        filter.periodType = PeriodTotal.PeriodType.Monthly;

        ACReport2.openReport(activity, filter);
    }

    /**
     * Builds the dialog for one report kind. History is added only when showAll is false, the
     * monthly report is always added, and the category report only for Profit.
     */
    private void showOptionsDialog(ReportKind kind, boolean showAll) {

        DialogBuilder builder = null;
        switch (kind) {
            case Profit:
                builder = DialogBuilder.create(activity,
                        (activity.resolveString(R.string.income) + " - " + activity.resolveString(R.string.expense)).toUpperCase(),
                        activity.resolveString(R.string.profit_options));
                break;
            case CashFlow:
                builder = DialogBuilder.create(activity,
                        (activity.resolveString(R.string.payments) + " - " + activity.resolveString(R.string.collections)).toUpperCase(),
                        activity.resolveString(R.string.cash_flow_options));
                break;
        }

        if (!showAll) {
            builder.addItem(new ListItem(activity.resolveString(R.string.history),
                    period.formatForRepeatMode(), "",
                    DrawableRes.ic_history, new ItemAction() {
                @Override
                public void run() {
                    openHistoryFor(kind);
                }
            }));
        }

        // The subtitle is the year of period.startDate followed by the month label, matching the
        // year-long monthly report the entry opens.
        builder.addItem(new ListItem(activity.resolveString(R.string.monthly_report),
                (new SimpleDateFormat("yyyy", Locale.getDefault()).format(period.startDate)) + " " + Period.MONTH.label,
                "", DrawableRes.ic_report, new ItemAction() {
            @Override
            public void run() {
                openReportFor(kind);
            }
        }));

        if (kind == ReportKind.Profit) {
            builder.addItem(new ListItem(activity.resolveString(R.string.category_report),
                    period.formatForRepeatMode(), "", DrawableRes.ic_category,
                    new ItemAction() {
                        @Override
                        public void run() {
                            openCategoryReportAction();
                        }
                    }));
        }

        builder.dismiss().show();

    }

    /**
     * Uses the current period's start and end but not its repeat mode, unlike the category report.
     */
    private void openHistoryFor(ReportKind kind) {
        TransactionFilter filter = new TransactionFilter();
        switch (kind) {
            case Profit:
                filter.txnType = TransactionType.INCOME_EXPENSE;
                break;
            case CashFlow:
                filter.txnType = TransactionType.IN_OUT;
                break;
        }

        filter.dateRange = new DateRangeFilter(period.startDate, period.endDate);
        ACHistory.open(activity, filter);
    }

    /**
     * Only known modes pick their own tab; Monthly and any other value highlight the monthly tab.
     * All four tabs are restyled, so only one ever looks selected.
     */
    private void updatePeriodUi() {

        Button activeButton = null;
        switch (period.getRepeatMode()) {
            case Daily:
                activeButton = dailyButton;
                break;
            case Weekly:
                activeButton = weeklyButton;
                break;
            case Annual:
                activeButton = annualButton;
                break;
            case Monthly:
            default:
                activeButton = monthlyButton;
                break;
        }

        styleButton(annualButton, activeButton);
        styleButton(monthlyButton, activeButton);
        styleButton(weeklyButton, activeButton);
        styleButton(dailyButton, activeButton);

        Date now = new Date();
        // When the period ends after the present moment, the next arrow is hidden, so the range
        // cannot be stepped past the current period. INVISIBLE keeps its space in the layout, so
        // the row does not shift.
        if (this.period.endDate.after(now)) {
            nextButton.setVisibility(View.INVISIBLE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
        }
        periodButton.setText(period.formatForRepeatMode());

    }
}
