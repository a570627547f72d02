/*
 * Shows a periodic report for the current filter as two charts: grouped bars of positive and
 * negative totals per period, and a line of the running balance. onCreate sets up the filter bar
 * and calls loadData, which copies the filter, fills in defaults and starts a storage request with
 * a ReportCallback. ReportResultTask later stores the loaded report through the static accessors
 * and calls refreshCharts, which rebuilds both charts from reportData. Both loadData and
 * updateCharts read filterBar.filter, so a reload and the labels shown both depend on that shared
 * filter.
 */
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

import com.github.mikephil.charting.components.*;
import com.github.mikephil.charting.data.*;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.formatter.*;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ACReport2 extends BaseActivity {

    private LineChart lineChart = null;
    private BarChart barChart = null;
    /**
     * Starts as an empty report and is replaced by ReportResultTask after each successful load;
     * the charts and filter bar stay null until onCreate finds them.
     */
    private BudgetReport reportData = new BudgetReport();
    private VFilterBar filterBar = null;

    /**
     * These static accessors let ReportResultTask read and replace the report and trigger a
     * redraw; it calls them from runOnUiThread, so chart updates happen on the UI thread.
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

    /**
     * Runs at the start of every non-empty updateCharts, so axis, legend and colour settings are
     * reapplied before each redraw; one Description with empty text is shared by both charts to
     * hide their description labels.
     */
    private void configureCharts() {
        Description desc = new Description();
        desc.setText("");
        int textColor = colorOf(ColorIds.noDataText);
        int gridColor = colorOf(ColorIds.axisText);

        // bar chart
        barChart.setMaxVisibleValueCount(30);
        barChart.getAxisRight().setEnabled(false);
        barChart.setDescription(desc);
        barChart.setNoDataText(resolveString(StringIds.noChartData).toUpperCase());
        barChart.setNoDataTextColor(textColor);
        // legend
        Legend l = barChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        l.setTextColor(colorOf(ColorIds.legendText));
        // init x axis
        XAxis xa = barChart.getXAxis();
        xa.setPosition(XAxis.XAxisPosition.BOTTOM);
        // The x axis starts at 0 because groupBars below places the first group at x 0, and
        // centred labels put each period name under its group.
        xa.setAxisMinimum(0f);
        xa.setGridColor(colorOf(ColorIds.axisLine));
        xa.setTextColor(gridColor);
        xa.setAxisLineColor(textColor);
        xa.setGranularity(1f);
        xa.setCenterAxisLabels(true);
        // init y axis
        YAxis leftAxis = barChart.getAxisLeft();
        leftAxis.setGridColor(colorOf(ColorIds.axisLine));
        leftAxis.setAxisLineColor(colorOf(ColorIds.axisLine));
        leftAxis.setTextColor(gridColor);
        // Bar heights are never negative (negative totals are drawn as absolute values), so the
        // bar y axis is pinned at 0.
        leftAxis.setAxisMinimum(0f);

        // line chart
        lineChart.setMaxVisibleValueCount(30);
        lineChart.getAxisRight().setEnabled(false);
        lineChart.setDescription(desc);
        lineChart.setNoDataText(resolveString(StringIds.noChartData).toUpperCase());
        lineChart.setNoDataTextColor(textColor);
        // init x axis
        XAxis xaxis = lineChart.getXAxis();
        xaxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Starting at -1 leaves one unit of space before the first point at x 0; the axis
        // formatter returns an empty label for negative positions.
        xaxis.setAxisMinimum(-1f);
        xaxis.setGridColor(colorOf(ColorIds.axisLine));
        xaxis.setTextColor(gridColor);
        xaxis.setAxisLineColor(colorOf(ColorIds.axisLine));
        xaxis.setGranularity(1f);
        // init y axis
        YAxis left = lineChart.getAxisLeft();
        left.setGridColor(colorOf(ColorIds.axisLine));
        left.setAxisLineColor(colorOf(ColorIds.axisLine));
        // The line y axis has no fixed minimum because the running balance can drop below zero.
        left.setTextColor(gridColor);
        // legend
        Legend lineLegend = lineChart.getLegend();
        lineLegend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        lineLegend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        lineLegend.setTextColor(colorOf(ColorIds.legendText));
    }

    private void loadData() {
        // Works on a copy so the defaults and day-boundary changes below go only to the request,
        // not to filterBar.filter.
        TransactionFilter filter = filterBar.filter.copy();
        // read account and date range filter
        int accountId = -1;
        if (filter.account != null)
            accountId = filter.account.id;
        int from = 1;
        // The last-12-months preset is used when there is no range or both ends are null; only
        // then is the preset code 6 instead of 1.
        if (filter.dateRange == null ||
                (filter.dateRange.startDate == null && filter.dateRange.endDate == null)) {
            // last 12 months by default
            filter.dateRange = new DateRangeFilter(DateRangeFilter.DateRangePreset.LAST_12_MONTHS);
            filterBar.refreshTitle();
            from = 6;
        }
        // monthly report by default
        if (filter.periodType == PeriodTotal.PeriodType.None)
            filter.periodType = PeriodTotal.PeriodType.Monthly;
        // start of day / end of day
        filter.dateRange.startDate = AppUtils.startOfDay(filter.dateRange.startDate);
        // Both range ends are widened to whole days so transactions on the boundary days are
        // included.
        filter.dateRange.endDate = AppUtils.endOfDay(filter.dateRange.endDate);
        // load data in background
        setProgressVisible(true);
        // The callback keeps the normalized copy, the preset code and the account id so the result
        // can be post-processed against the same settings; it also hides the progress indicator
        // shown here.
        getStorage().getBalanceReport(appState().getBookId(), filter, new ReportCallback(this, filter, from, accountId));
    }

    /**
     * Picks the first available source in the order overall totals, first group, first account,
     * then draws one point or bar pair per period. If the chosen source has no periods, both
     * charts are cleared even when a later source has data.
     */
    private void updateCharts() {
        List<Entry> credit = new ArrayList<>();
        List<BarEntry> debitNeg = new ArrayList<>();
        List<BarEntry> debitPos = new ArrayList<>();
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
        // clear plus invalidate redraws the charts empty so the no-data text appears.
        if (dataEntry == null || dataEntry.entries.size() == 0) {
            lineChart.clear();
            lineChart.invalidate();
            barChart.clear();
            barChart.invalidate();
            return;
        }
        final SimpleDateFormat monthFormat = new SimpleDateFormat("MMM");
        final SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
        final SimpleDateFormat otherFormat = new SimpleDateFormat("dd MMM");
        double balance = 0.0d;
        // The loop index m is the x value for all three series and the index into labels, so each
        // list ends up with one item per period. Example: period balances 100, -30, 50 give line
        // points 100, 70, 120; a negative total of -40 becomes a bar of height 40.
        for (int m = 0; m < dataEntry.entries.size(); m++) {
            PeriodTotal p = dataEntry.entries.get(m);
            balance += p.totalBalance;
            credit.add(new Entry(m, (float) balance));
            debitNeg.add(new BarEntry(m, Math.abs((float) p.negativeBalance)));
            debitPos.add(new BarEntry(m, (float) p.positiveBalance));
            // The date format follows filterBar.filter.periodType, not the defaulted copy used for
            // the request: Annual shows the year, Monthly the month, anything else day and month.
            if (AppUtils.isEmpty(p.label) && p.date != null) {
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
        // "??" is shown in the labels when the chosen source has no account or no unit.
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
        ValueFormatter valueFormatter = new DefaultValueFormatter(0) {
            @Override
            public String getFormattedValue(float value) {
                if (value != 0.0f) {
                    return AppUtils.formatWithDigits(
                            Double.parseDouble("" + value), 0);
                }
                return "";
            }
        };
        // x axis labels
        ValueFormatter axisFormatter = new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Rounding maps an axis position to a period index; negative or past-the-end
                // positions, such as -1 and n on the line chart, get an empty label.
                int val = Math.round(value);
                String label = "";
                if (val >= 0 && labels != null && labels.size() > val)
                    label = labels.get(val).toUpperCase();
                return label;
            }
        };

        // Unlike the value formatter above, this y-axis formatter also prints zero, so the 0 grid
        // line keeps its label.
        ValueFormatter valueForamtter = new DefaultAxisValueFormatter(0) {
            @Override
            public String getFormattedValue(float value) {
                return AppUtils.formatWithDigits(
                        Double.parseDouble("" + value), 0);
            }
        };
        // bar chart
        String negativeLabel = resolveString(StringIds.totalNegative).toUpperCase();
        String positiveLabel = resolveString(StringIds.totalPositive).toUpperCase();
        // A transaction type filter takes precedence over an account filter; the type key is
        // compared as a string against the buy/sell and in/out keys, and any other type keeps the
        // total labels.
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
            // With an account filter, the currency symbol is appended to both legend labels.
            positiveLabel = (resolveString(StringIds.totalPositive) + " - " + symbol).toUpperCase();
            negativeLabel = (resolveString(StringIds.totalNegative) + " - " + symbol).toUpperCase();
        }
        BarDataSet barNeg = new BarDataSet(debitNeg, negativeLabel);
        barNeg.setColors(negColor);
        barNeg.setValueTextColor(negColor);
        barNeg.setValueTextSize(10f);
        barNeg.setValueFormatter(valueFormatter);

        BarDataSet barPos = new BarDataSet(debitPos, positiveLabel);
        barPos.setColors(posColor);
        barPos.setValueTextColor(posColor);
        barPos.setValueTextSize(10f);
        barPos.setValueFormatter(valueFormatter);

        // The positive set is added first, so within each group the positive bar is drawn before
        // the negative one.
        ArrayList<IBarDataSet> sets = new ArrayList<>();
        sets.add(barPos);
        sets.add(barNeg);
        BarData data1 = new BarData(sets);
        barChart.clear();
        barChart.setData(data1);
        // The bar width (0.5) and the spacing values passed to groupBars are set after setData, because
        // they act on the data just attached.
        barChart.getBarData().setBarWidth(0.5f);
        // The group width comes out as 0.2 + 2 × (0.5 − 0.1) = 1.0, so each period occupies
        // exactly one x unit, matching granularity 1 and the axis maximum below.
        barChart.groupBars(0f, 0.2f, -0.1f);
        // init x axis
        AxisBase x1 = barChart.getXAxis();
        x1.setValueFormatter(axisFormatter);
        // The axis ends at the period count; with 12 periods it spans 0 to 12, holding 12 groups
        // one unit wide.
        x1.setAxisMaximum(credit.size());
        // init y axis
        barChart.getAxisLeft().setValueFormatter(valueForamtter);
        // refresh
        barChart.invalidate();

        lineChart.clear();
        LineData creditMinusDebit = new LineData();
        LineDataSet creditLine = new LineDataSet(credit, (resolveString(StringIds.runningBalance) + " - " + symbol).toUpperCase());
        creditLine.setColor(posColor);
        creditLine.setCircleColor(posColor);
        creditLine.setCircleHoleColor(circleColor);
        creditLine.setValueTextColor(gridColor);
        creditLine.setLineWidth(2f);
        creditLine.setCircleHoleRadius(1f);
        creditLine.setCircleRadius(3f);
        creditLine.setValueTextSize(10f);
        creditMinusDebit.addDataSet(creditLine);
        creditLine.setValueFormatter(valueFormatter);
        lineChart.setData(creditMinusDebit);
        // init x axis
        AxisBase xAxis = lineChart.getXAxis();
        // Points sit at 0 to n−1, so with the minimum of -1 the line has one unit of margin on
        // each side.
        xAxis.setAxisMaximum(credit.size());
        xAxis.setValueFormatter(axisFormatter);
        // init y axis
        lineChart.getAxisLeft().setValueFormatter(valueForamtter);
        lineChart.invalidate();
    }

    /**
     * Both portrait and landscape redraw from the stored report without reloading and reopen the
     * filter dialog; any other orientation value does nothing.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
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
        // The progress bar lives inside the filter bar, so the filter bar must be found first.
        filterBar = (VFilterBar) findViewById(ViewIds.desktopFilterBar);
        ProgressBar pb = (ProgressBar) filterBar.findViewById(ViewIds.simpleProgressBar);
        attachProgressBar(pb, false);
        // init charts
        lineChart = (LineChart) findViewById(ViewIds.lineChart2);
        barChart = (BarChart) findViewById(ViewIds.groupedChart2);
        // initialize filter
        ActivityHolder in = readParam();
        currentParam = in;
        // A filter passed by the caller takes precedence; otherwise an empty filter is created so
        // later code can read filterBar.filter without a null check.
        if (in != null && in.filter != null)
            filterBar.filter = in.filter;
        if (filterBar.filter == null)
            filterBar.filter = new TransactionFilter();
        // The mode is set before setupViews, so the views are built for a periodic report.
        filterBar.filterView.mode = FilterView.FilterMode.PeriodicReport;
        filterBar.setupViews();
        filterBar.setTitle(resolveString(StringIds.periodicReportTitle));
        filterBar.setTitleIcon(DrawableRes.ic_nav_report);
        filterBar.filterView.listener = new FilterView.FilterListener() {
            @Override
            public void onFilterResult(TransactionFilter filter) {
                filterBar.dismissDialog();
                // A null result means the dialog closed without a new filter, so no reload
                // happens; the event is logged either way.
                if (filter != null) {
                    filterBar.filter = filter;
                    loadData();
                    filterBar.refreshTitle();
                }
                logEvent("Report2", "action:filter");
            }
        };
        // The first load runs immediately with whatever filter was set above.
        loadData();
        logScreenName("Report2");
    }

    /**
     * A null context is ignored. The filter travels in an ActivityHolder tagged "acreport2", and
     * the result listener does nothing when the report closes.
     */
    public static void openReport(BaseActivity context, TransactionFilter filter) {
        if (context == null)
            return;
        Intent intent = new Intent(context, ACReport2.class);
        ActivityHolder p = new ActivityHolder("acreport2");
        p.filter = filter;
        context.launchForResult(intent, p, new BaseActivity.ParamResultListener() {
            @Override
            public void onResult(androidx.activity.result.ActivityResult result, Intent data, ActivityHolder in) {
                // nothing to do when the report closes
            }
        });
    }
}
