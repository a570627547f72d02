package com.jalralio.accountbook;

import app.res.ColorIds;
import app.res.DrawableRes;
import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;

import app.util.ActivityHolder;
import app.util.AppUtils;
import app.util.TransactionFilter;

import app.model.AccountGroup;
import app.model.BudgetReport;
import app.model.DateRangeFilter;
import app.model.PeriodTotal;
import app.model.TransactionType;

import T0.g_2;
import T0.h_2;

import U0.j_2;
import U0.k_2;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows a periodic report for the filter bar's filter as two charts: a bar chart of positive and
 * negative totals per period and a line chart of the running balance.
 */
public class ACReport2 extends BaseActivity {

    private LineChart lineChart = null;
    private BarChart barChart = null;
    private BudgetReport reportData = new BudgetReport();
    private VFilterBar filterBar = null;

    /**
     * Static accessors let ReportResultTask, which runs outside this class, swap in a loaded
     * report and redraw the charts.
     */
    static BudgetReport getReportData(ACReport2 report) {
        return report.reportData;
    }

    static void setReportData(ACReport2 report, BudgetReport data) {
        report.reportData = data;
    }

    static void refreshCharts(ACReport2 report) {
        report.updateCharts();
    }

    private void configureCharts() {
        T0.c_2 desc = new T0.c_2();
        desc.l("");
        int textColor = colorOf(ColorIds.noDataText);
        int gridColor = colorOf(ColorIds.axisText);

        // bar chart
        barChart.setMaxVisibleValueCount(30);
        barChart.getAxisRight().g(false);
        barChart.setDescription(desc);
        barChart.setNoDataText(resolveString(StringIds.noChartData).toUpperCase());
        barChart.setNoDataTextColor(textColor);
        // legend
        T0.e_2 l = barChart.getLegend();
        l.H(T0.e_2.f_2.TOP);
        l.G(T0.e_2.d_2.CENTER);
        l.h(colorOf(ColorIds.legendText));
        // init x axis
        g_2 xa = barChart.getXAxis();
        xa.Q(g_2.a_2.BOTTOM);
        xa.F(0f);
        xa.I(colorOf(ColorIds.axisLine));
        xa.h(gridColor);
        xa.D(textColor);
        xa.H(1f);
        xa.G(true);
        // init y axis
        h_2 leftAxis = barChart.getAxisLeft();
        leftAxis.I(colorOf(ColorIds.axisLine));
        leftAxis.D(colorOf(ColorIds.axisLine));
        leftAxis.h(gridColor);
        leftAxis.F(0f);

        // line chart
        lineChart.setMaxVisibleValueCount(30);
        lineChart.getAxisRight().g(false);
        lineChart.setDescription(desc);
        lineChart.setNoDataText(resolveString(StringIds.noChartData).toUpperCase());
        lineChart.setNoDataTextColor(textColor);
        // init x axis
        g_2 xaxis = lineChart.getXAxis();
        xaxis.Q(g_2.a_2.BOTTOM);
        xaxis.F(-1f);
        xaxis.I(colorOf(ColorIds.axisLine));
        xaxis.h(gridColor);
        xaxis.D(colorOf(ColorIds.axisLine));
        xaxis.H(1f);
        // init y axis
        h_2 left = lineChart.getAxisLeft();
        left.I(colorOf(ColorIds.axisLine));
        left.D(colorOf(ColorIds.axisLine));
        left.h(gridColor);
        // legend
        T0.e_2 lineLegend = lineChart.getLegend();
        lineLegend.H(T0.e_2.f_2.TOP);
        lineLegend.G(T0.e_2.d_2.CENTER);
        lineLegend.h(colorOf(ColorIds.legendText));
    }

    private void loadData() {
        // Works on a copy, so the defaults filled in below reach only this request and do not
        // change the filter the user chose.
        TransactionFilter filter = filterBar.filter.copy();
        // read account and date range filter
        int accountId = -1;
        if (filter.account != null)
            accountId = filter.account.id;
        // Passed on to the callback as its preset code: 1 when the user gave a date range, 6 when
        // the default last-12-months range is filled in.
        int from = 1;
        // A range with neither a start nor an end date counts as no range at all.
        if (filter.dateRange == null ||
                (filter.dateRange.startDate == null && filter.dateRange.endDate == null)) {
            // last 12 months by default
            filter.dateRange = new DateRangeFilter(DateRangeFilter.DateRangePreset.LAST_12_MONTHS);
            // The title is refreshed here, but the default range was set on the copy, so
            // filterBar.filter keeps its empty range.
            filterBar.refreshTitle();
            from = 6;
        }
        // monthly report by default
        if (filter.periodType == PeriodTotal.PeriodType.None)
            filter.periodType = PeriodTotal.PeriodType.Monthly;
        // start of day / end of day
        filter.dateRange.startDate = AppUtils.startOfDay(filter.dateRange.startDate);
        filter.dateRange.endDate = AppUtils.endOfDay(filter.dateRange.endDate);
        // load data in background
        setProgressVisible(true);
        // The result arrives through ReportCallback, which hides the progress bar and hands the
        // data to ReportResultTask.
        getStorage().fetchPeriodicReport(appState().getCurrentBook(), filter, new ReportCallback(this, filter, from, accountId));
    }

    /**
     * Rebuilds both charts from reportData. The first source found is used: overall totals, then
     * the first group, then the first account.
     */
    private void updateCharts() {
        List<j_2> credit = new ArrayList<>();
        List<U0.c_2> debitNeg = new ArrayList<>();
        List<U0.c_2> debitPos = new ArrayList<>();
        final List<String> labels = new ArrayList<>();
        AccountGroup dataEntry = null;
        if (reportData != null) {
            if (reportData.overallTotals != null)
                dataEntry = reportData.overallTotals;
            else if (reportData.groupTotals != null && reportData.groupTotals.size() > 0)
                dataEntry = reportData.groupTotals.get(0);
            else if (reportData.accounts != null && reportData.accounts.size() > 0)
                dataEntry = reportData.accounts.get(0);
        }
        // With no data, both charts are cleared and redrawn so they show the no-data text instead
        // of stale values.
        if (dataEntry == null || dataEntry.entries.size() == 0) {
            lineChart.h();
            lineChart.invalidate();
            barChart.h();
            barChart.invalidate();
            return;
        }
        // The formats use the default locale. These labels only fill in for entries that have a
        // date but no label of their own.
        final SimpleDateFormat monthFormat = new SimpleDateFormat("MMM");
        final SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
        final SimpleDateFormat otherFormat = new SimpleDateFormat("dd MMM");
        // A running sum of each period's total. For totals 100, -30 and 50, the line shows 100, 70
        // and 120.
        double balance = 0.0d;
        for (int m = 0; m < dataEntry.entries.size(); m++) {
            PeriodTotal p = dataEntry.entries.get(m);
            balance += p.totalBalance;
            credit.add(new j_2(m, (float) balance));
            // Negative totals are drawn as positive bar heights so both bars of a period grow
            // upward.
            debitNeg.add(new U0.c_2(m, Math.abs((float) p.negativeBalance)));
            debitPos.add(new U0.c_2(m, (float) p.positiveBalance));
            if (AppUtils.isEmpty(p.label) && p.date != null) {
                // Labels follow the periodType of filterBar.filter, not the copy sent to storage.
                // If that period type is None, the day-and-month format is used.
                switch (filterBar.filter.periodType) {
                    case Annual:
                        labels.add(yearFormat.format(p.date.getTime()));
                        break;
                    case Monthly:
                        labels.add(monthFormat.format(p.date.getTime()));
                        break;
                    default:
                        labels.add(otherFormat.format(p.date.getTime()));
                }
            } else {
                labels.add(p.label);
            }
        }
        // Fallback symbol, used when the data entry has no account or the account has no unit.
        String symbol = "??";
        if (dataEntry.account != null && dataEntry.account.unit != null)
            symbol = dataEntry.account.unit.symbolGlobal;
        // colors
        int gridColor = colorOf(ColorIds.axisText);
        final int negColor = colorOf(ColorIds.negativeValue);
        final int posColor = colorOf(ColorIds.positiveValue);
        int circleColor = colorOf(ColorIds.lineCircle);
        // configure charts
        configureCharts();
        // value labels, empty for zero
        V0.c_2 valueFormatter = new V0.c_2(0) {
            @Override
            public String d(float value) {
                if (value != 0.0f) {
                    return AppUtils.formatWithDigits(
                            Double.parseDouble("" + value), 0);
                }
                return "";
            }
        };
        // x axis labels
        V0.e_2 axisFormatter = new V0.e_2() {
            @Override
            public String d(float value) {
                // Axis values are rounded to the nearest entry index. Values outside the label
                // list get an empty label.
                int val = Math.round(value);
                String label = "";
                if (val >= 0 && labels != null && labels.size() > val)
                    label = labels.get(val).toUpperCase();
                return label;
            }
        };

        V0.a_2 valueForamtter = new V0.a_2(0) {
            @Override
            public String d(float value) {
                return AppUtils.formatWithDigits(
                        Double.parseDouble("" + value), 0);
            }
        };
        // bar chart
        String negativeLabel = resolveString(StringIds.totalNegative).toUpperCase();
        String positiveLabel = resolveString(StringIds.totalPositive).toUpperCase();
        // A transaction type filter takes priority over an account filter when choosing the bar
        // legend text. Only an account filter adds the currency symbol.
        if (filterBar.filter.txnType != null) {
            String key = "" + filterBar.filter.txnType.key;
            if (key.equals(TransactionType.BUY_SELL.key)) {
                positiveLabel = resolveString(StringIds.buySellPositive).toUpperCase();
                negativeLabel = resolveString(StringIds.buySellNegative).toUpperCase();
            } else if (key.equals(TransactionType.IN_OUT.key)) {
                positiveLabel = resolveString(StringIds.inOutPositive).toUpperCase();
                negativeLabel = resolveString(StringIds.inOutNegative).toUpperCase();
            }
        } else if (filterBar.filter.account != null) {
            positiveLabel = (resolveString(StringIds.totalPositive) + " - " + symbol).toUpperCase();
            negativeLabel = (resolveString(StringIds.totalNegative) + " - " + symbol).toUpperCase();
        }
        U0.f_2 barNeg = new U0.b_2(debitNeg, negativeLabel);
        barNeg.z0(negColor);
        barNeg.A0(negColor);
        barNeg.B0(10f);
        barNeg.l(valueFormatter);

        U0.f_2 barPos = new U0.b_2(debitPos, positiveLabel);
        barPos.z0(posColor);
        barPos.A0(posColor);
        barPos.B0(10f);
        barPos.l(valueFormatter);

        ArrayList<U0.f_2> sets = new ArrayList<>();
        // The positive set is added first, so it is drawn as the first bar of each group.
        sets.add(barPos);
        sets.add(barNeg);
        U0.a_2 data1 = new U0.a_2(sets);
        barChart.h();
        barChart.setData(data1);
        // The bar width (0.5) and the spacing values passed to V are set after setData, because
        // they act on the data just attached.
        barChart.getBarData().x(0.5f);
        barChart.V(0f, 0.2f, -0.1f);
        // init x axis
        T0.a_2 x1 = barChart.getXAxis();
        x1.M(axisFormatter);
        // One x-axis label per period. The credit list has exactly one entry per period.
        x1.E(credit.size());
        // init y axis
        barChart.getAxisLeft().M(valueForamtter);
        // refresh
        barChart.invalidate();

        lineChart.h();
        U0.h_2 creditMinusDebit = new k_2();
        U0.l_2 creditLine = new U0.l_2(credit, (resolveString(StringIds.runningBalance) + " - " + symbol).toUpperCase());
        creditLine.x0(posColor);
        creditLine.K0(posColor);
        creditLine.L0(circleColor);
        creditLine.A0(gridColor);
        creditLine.I0(2f);
        creditLine.M0(1f);
        creditLine.N0(3f);
        creditLine.B0(10f);
        creditMinusDebit.a(creditLine);
        creditLine.l(valueFormatter);
        lineChart.setData(creditMinusDebit);
        // init x axis
        T0.a_2 xAxis = lineChart.getXAxis();
        xAxis.E(credit.size());
        xAxis.M(axisFormatter);
        // init y axis
        lineChart.getAxisLeft().M(valueForamtter);
        lineChart.invalidate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Portrait and landscape are handled the same way: the charts are redrawn and the filter
        // dialog is shown again.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            updateCharts();
            filterBar.showDialog();
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            updateCharts();
            filterBar.showDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.acreport2);
        filterBar = (VFilterBar) findViewById(ViewIds.desktopFilterBar);
        ProgressBar pb = (ProgressBar) filterBar.findViewById(ViewIds.simpleProgressBar);
        attachProgressBar(pb, false);
        // init charts
        lineChart = (LineChart) findViewById(ViewIds.lineChart2);
        barChart = (BarChart) findViewById(ViewIds.groupedChart2);
        // initialize filter
        ActivityHolder in = readParam();
        currentParam = in;
        // A filter passed by the caller wins. Otherwise a new, empty filter is used.
        if (in != null && in.filter != null)
            filterBar.filter = in.filter;
        if (filterBar.filter == null)
            filterBar.filter = new TransactionFilter();
        filterBar.filterView.mode = FilterView.FilterMode.PeriodicReport;
        filterBar.setupViews();
        filterBar.setTitle(resolveString(StringIds.periodicReportTitle));
        filterBar.setTitleIcon(DrawableRes.ic_nav_report);
        filterBar.filterView.listener = new FilterView.FilterListener() {
            @Override
            public void onFilterResult(TransactionFilter filter) {
                // The dialog is dismissed even when the filter result is null. A null result only
                // skips the reload.
                filterBar.dismissDialog();
                if (filter != null) {
                    filterBar.filter = filter;
                    loadData();
                    filterBar.refreshTitle();
                }
                logEvent("Report2", "action:filter");
            }
        };
        loadData();
        logScreenName("Report2");
    }

    /**
     * Opens the report for the given filter. A null context does nothing.
     */
    public static void openReport(BaseActivity context, TransactionFilter filter) {
        if (context == null)
            return;
        Intent intent = new Intent(context, ACReport2.class);
        ActivityHolder p = new ActivityHolder("acreport2");
        p.filter = filter;
        context.launchForResult(intent, p, new BaseActivity.ResultCallback() {
            @Override
            public void onResult(e.a_2 result, Intent data, ActivityHolder in) {
                // nothing to do when the report closes
            }
        });
    }
}
