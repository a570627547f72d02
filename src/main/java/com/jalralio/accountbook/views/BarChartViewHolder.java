/*
 * Draws a grouped bar chart of expense and income per period from the report that loadLast12Report
 * returns, as one page of a top slider. initChart styles the chart once in configureChart and then
 * draws a faded twelve-month placeholder. onShown requests the report, and when a valid one
 * arrives renderChart replaces the placeholder with real bars. The loading flag is shared between
 * onShown and its callback so that only one request runs at a time. The package-level static
 * helpers let that anonymous callback reach the holder's private state, and reset draws the
 * placeholder again.
 */
package com.jalralio.accountbook.views;

import app.res.ColorIds;
import app.res.ResourceIds;
import app.res.ResourceIds2;

import app.util.AppUtils;
import app.util.TransactionFilter;

import app.model.BudgetReport;
import app.model.AccountGroup;
import app.model.PeriodTotal;
import app.model.TransactionType;

import I0.DefterApi;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.jalralio.accountbook.ACBook;
import com.jalralio.accountbook.ACReport2;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.DefaultAxisValueFormatter;
import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.DateFormatSymbols;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class BarChartViewHolder
    extends RecyclerView.ViewHolder
    implements VTopSlider.TopSliderItem
{

    private final Button reportButton;

    public View view;

    /**
     * Gives every render its strings, colors, app state and report navigation.
     */
    private ACBook book;
    private final BarChart chart;
    private final TextView emptyText;
    /**
     * True from the request in onShown until its callback runs; any onShown call while it is true
     * returns at once.
     */
    private boolean loading = false;
    private ProgressBar progressBar = null;
    /**
     * Cleared by the first render with real data, so only that render animates; placeholder
     * renders leave it set.
     */
    private boolean animateOnFirstLoad = true;

    public BarChartViewHolder(View itemView, ACBook book) {
        super(itemView);

        this.book = book;
        this.view = itemView;
        this.chart = itemView.findViewById(ResourceIds.barChart);

        this.emptyText = itemView.findViewById(ResourceIds.chartEmptyText);

        this.reportButton = view.findViewById(
            ResourceIds.reportButton
        );

        this.progressBar = view.findViewById(
            ResourceIds.progressBar
        );
        this.progressBar.setVisibility(View.GONE);

        // The button opens the report screen with a fresh filter limited to income and expense
        // transactions, whatever the chart currently shows.
        reportButton
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    TransactionFilter filter = new TransactionFilter();
                    filter.txnType = TransactionType.INCOME_EXPENSE;

                    ACReport2.openReport(
                        book,
                        filter
                    );
                }
            });
    }

    /**
     * Sets the styling that does not depend on data. renderChart later overrides the x axis, left
     * axis and legend text colors on every render. Both axis minimums are 0 because every bar
     * value is made non-negative.
     */
    private void configureChart()
    {
        Description desc = new Description();
        desc.setText("");

        // Once more than 15 entries are visible the library draws no value labels; the value
        // formatter also returns empty text, so labels stay hidden either way.
        chart.setMaxVisibleValueCount(15);
        chart.getAxisRight().setEnabled(false);
        chart.setDescription(desc);
        chart.setNoDataText(
            book
            .resolveString(ResourceIds2.noDataLabel)
            .toUpperCase()
        );
        chart.setNoDataTextColor(
            book.colorOf(ColorIds.chartNoData)
        );

        Legend l = chart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        l.setTextColor(book.colorOf(ColorIds.chartText));

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAxisMinimum(0f);
        xAxis.setAxisLineColor(
            book.colorOf(ColorIds.chartAxis)
        );
        xAxis.setGridColor(
            book.colorOf(ColorIds.chartBackground)
        );
        xAxis.setTextColor(
            book.colorOf(ColorIds.chartText)
        );
        // Granularity 1 gives one label per group, and centered labels sit in the middle of each
        // group that groupBars lays out.
        xAxis.setGranularity(1f);
        xAxis.setCenterAxisLabels(true);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setLabelCount(5);
        leftAxis.setGridColor(
            ColorUtils.setAlphaComponent(book.colorOf(ColorIds.chartAxis), 64)
        );
        leftAxis.setAxisLineColor(
            book.colorOf(ColorIds.chartBackground)
        );
        leftAxis.setTextColor(
            book.colorOf(ColorIds.chartAxis)
        );
        leftAxis.setAxisMinimum(0f);
    }

    /**
     * Static accessors that the anonymous callback in onShown uses to read and change the private
     * fields of its holder.
     */
    static ACBook getBook(BarChartViewHolder holder) {
        return holder.book;
    }

    static ProgressBar getProgressBar(BarChartViewHolder holder) {
        return holder.progressBar;
    }

    static void setLoading(BarChartViewHolder holder, boolean value) {
        holder.loading = value;
    }

    static void renderReport(BarChartViewHolder holder, BudgetReport data) {
        holder.renderChart(data);
    }

    /**
     * Picks one account group from the report in priority order: overall totals, then the first
     * group total, then the first account. A null report, a report with none of these, or a group
     * with no entries gives the placeholder.
     */
    private void renderChart(BudgetReport data)
    {
        AccountGroup accountGroup = null;
        if (data != null) {
            if (data.overallTotals != null) {
                accountGroup = data.overallTotals;
            }
            else if (data.groupTotals != null && data.groupTotals.size() > 0) {
                accountGroup = data.groupTotals.get(0);
            }
            else if (data.accounts != null && data.accounts.size() > 0) {
                accountGroup = data.accounts.get(0);
            }
        }

        boolean noData = accountGroup == null || accountGroup.entries.size() == 0;

        ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();
        ArrayList<BarEntry> yVals2 = new ArrayList<BarEntry>();
        final ArrayList<String> xVals = new ArrayList<String>();

        if (noData) {
            // Placeholder values shown while there is no data
            DateFormatSymbols dfs = new DateFormatSymbols();
            String[] months = dfs.getShortMonths();
            int[] narr = new int[] {
                79, 34, 68, 53, 97, 65, 47, 84, 70, 59, 92, 83
            };
            int[] aarr = new int[] {
                53, 87, 55, 47, 74, 65, 59, 82, 34, 73, 69, 58
            };
            // Twelve placeholder pairs, one per month, each labeled with the locale's short month
            // name.
            for (int i = 0; i < 12; i++) {
                yVals1.add(new BarEntry(i, narr[i]));
                yVals2.add(new BarEntry(i, aarr[i]));
                xVals.add(months[i]);
            }
        }
        else {
            // Short month name in the default locale, used for entries that carry a date but no
            // label.
            Format formatter = new SimpleDateFormat("MMM");

            for (int i = 0; i < accountGroup.entries.size(); i++) {
                PeriodTotal entry = accountGroup.entries.get(i);

                // Expense bars use the magnitude of the negative balance so they rise from the
                // zero minimum; for example a negativeBalance of -120 becomes a bar of height 120.
                yVals1.add(new BarEntry(i, (float) Math.abs(entry.negativeBalance)));
                yVals2.add(new BarEntry(i, (float) entry.positiveBalance));

                // The entry label wins; a short month name from the date is used only when the
                // label is empty and a date exists. Both missing adds an empty label.
                if (
                    AppUtils.isEmpty(entry.label) &&
                    entry.date != null
                ) {
                    xVals.add(formatter.format(entry.date.getTime()));
                }
                else {
                    xVals.add(entry.label == null ? "" : entry.label);
                }
            }
        }

        // The empty-state text is shown only together with the placeholder.
        emptyText.setVisibility(noData ? View.VISIBLE : View.GONE);

        // Placeholder bars use the primary text color at alpha 25 and 50 out of 255; real data
        // uses the negative and positive colors.
        int color1 = noData ? ColorUtils.setAlphaComponent(book.colorOf(ColorIds.textPrimary), 25) : book.colorOf(ColorIds.negative);
        int color2 = noData ? ColorUtils.setAlphaComponent(book.colorOf(ColorIds.textPrimary), 50) : book.colorOf(ColorIds.positive);
        // Alpha 255 makes this the fully opaque primary text color, used for value text, axis
        // labels and the legend.
        int legendColor = ColorUtils.setAlphaComponent(book.colorOf(ColorIds.textPrimary), 255);

        // Returns empty text so no numbers are drawn above the bars.
        ValueFormatter dvf = new DefaultValueFormatter(0) {
            @Override
            public String getFormattedValue(float value) {
                return "";
            }
        };

        // Rounds the axis position to the nearest index into xVals and upper-cases that label;
        // positions outside the list get an empty label.
        ValueFormatter xAxisValueFormatter = new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                int index = Math.round(value);
                if (index < 0 || xVals == null || xVals.size() <= index) {
                    return "";
                }
                return xVals.get(index).toUpperCase();
            }
        };

        // Formats left axis labels with no decimal digits through AppUtils, converting the float
        // to a double via its string form.
        ValueFormatter yAxisValueFormatter = new DefaultAxisValueFormatter(0) {
            @Override
            public String getFormattedValue(float value) {
                return AppUtils.formatWithDigits(Double.parseDouble("" + value), 0);
            }
        };

        String ls = book.resolveString(ResourceIds2.expenseLabel).toUpperCase();
        String lb = book.resolveString(ResourceIds2.incomeLabel).toUpperCase();

        BarDataSet set1 = new BarDataSet(
            yVals1, ls
        );
        set1.setColors(color1);
        set1.setValueTextColor(color1);
        set1.setValueTextSize(10f);
        set1.setValueFormatter(dvf);

        BarDataSet set2 = new BarDataSet(
            yVals2, lb
        );
        set2.setColors(color2);
        set2.setValueTextColor(legendColor);
        set2.setValueTextSize(10f);
        set2.setValueFormatter(dvf);

        // The income set goes in first, so within each group the income bar is placed before the
        // expense bar.
        ArrayList dataSets = new ArrayList();
        dataSets.add(set2);
        dataSets.add(set1);

        BarData barData = new BarData(dataSets);

        // The previous data is cleared before the new data is attached, so placeholder and real
        // bars are never drawn together.
        chart.clear();
        chart.setData(barData);

        // Group width has to be 1 to match the axis granularity. A group space of 0.2 plus two
        // bars of (0.5 width + -0.1 bar space) gives 0.2 + 2 × 0.4 = 1.0, so group i spans i to
        // i+1 starting from x 0.
        chart.getBarData().setBarWidth(0.5f);
        chart.groupBars(0F, 0.2F, -0.1F);

        XAxis xAxis = chart.getXAxis();
        xAxis.setValueFormatter(xAxisValueFormatter);
        // The axis ends after the last group (each group is 1 wide); yVals1 and yVals2 always have
        // the same count.
        xAxis.setAxisMaximum(yVals1.size());
        xAxis.setTextColor(legendColor);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setValueFormatter(yAxisValueFormatter);
        leftAxis.setTextColor(legendColor);

        Legend l = chart.getLegend();
        l.setTextColor(legendColor);

        // Redraws with the new data; the one-time Y animation runs only for the first real data.
        chart.invalidate();

        if (!noData && animateOnFirstLoad) {
            animateOnFirstLoad = false;
            chart.animateY(1000);
        }
    }

    /**
     * Styles the chart once, then shows the placeholder until onShown delivers data.
     */
    public void initChart()
    {
        configureChart();
        renderChart(null);
    }

    /**
     * Starts at most one report load at a time and shows the progress bar while it runs.
     */
    @Override
    public void onShown() {
        if (loading) {
            return;
        }
        loading = true;
        progressBar.setVisibility(View.VISIBLE);

        book
            .appState()
            .getPeriod()
            .loadLast12Report(new DefterApi.Callback<BudgetReport>() {
                // Loading state and progress bar are cleared before the validity check. A null or
                // invalid report therefore still ends the request and leaves the chart as it was,
                // placeholder or earlier data.
                public void onResult(BudgetReport arr) {
                    setLoading(BarChartViewHolder.this, false);
                    getProgressBar(BarChartViewHolder.this).setVisibility(View.GONE);

                    if (arr != null && arr.isValid()) {
                        renderReport(BarChartViewHolder.this, arr);
                    }
                }
            });
    }

    /**
     * Returns to the placeholder without touching the loading flag or the first-load flag, so once
     * real data has animated, later real data is not animated again.
     */
    @Override
    public void reset()
    {
        renderChart(null);
    }
}
