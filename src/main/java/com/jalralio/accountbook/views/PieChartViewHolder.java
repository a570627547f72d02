/*
 * Draws a donut chart of category shares from the report that loadThisMonthReport returns, as one
 * page of a top slider, with a faded eight-slice placeholder until real data arrives. onShown
 * requests the report; a valid result is stored in the data field and then drawn by renderChart.
 * The report button later reuses that stored report's date range. renderChart gets totals and
 * category items from ChartUtils.buildSummary and restyles the chart on every call. The loading
 * flag allows only one request at a time, and static helpers give the callback access to the
 * private fields.
 */
package com.jalralio.accountbook.views;

import app.res.ColorIds;
import app.res.ResourceIds;
import app.res.ResourceIds2;

import app.util.ChartUtils;
import app.util.AppUtils;
import app.util.TransactionFilter;

import app.model.BudgetReport;
import app.model.CategoryStats;
import app.model.DateRangeFilter;
import app.model.TransactionType;

import I0.DefterApi;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.jalralio.accountbook.ACBook;
import com.jalralio.accountbook.ACReportCategory;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.DefaultValueFormatter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class PieChartViewHolder
    extends RecyclerView.ViewHolder
    implements VTopSlider.TopSliderItem
{

    private ProgressBar progressBar = null;
    private final Button reportButton;

    public View view;

    private ACBook book;
    private final PieChart chart;

    private boolean loading = false;
    /**
     * Cleared on the first real render, so only that render animates.
     */
    private boolean firstDraw = true;
    /**
     * Last valid report that was drawn, null until the first one arrives; the report button takes
     * its date range from here.
     */
    private BudgetReport data = null;

    public PieChartViewHolder(View itemView, ACBook book) {
        super(itemView);

        this.book = book;
        this.view = itemView;

        this.chart = itemView.findViewById(
            ResourceIds.pieChart
        );

        this.reportButton = view.findViewById(
            ResourceIds.reportButton
        );

        this.progressBar = view.findViewById(
            ResourceIds.progressBar
        );
        this.progressBar.setVisibility(View.GONE);

        reportButton
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    TransactionFilter filter = new TransactionFilter();
                    // The date range is copied only when the stored report has a filter with both
                    // a start and an end date; otherwise the report screen gets no date range.
                    if(
                        data != null &&
                        data.filter != null &&
                        data.filter.startDate != null &&
                        data.filter.endDate != null
                    ) {
                        filter.dateRange = new DateRangeFilter();
                                                filter.dateRange.startDate = data.filter.startDate;
                        filter.dateRange.endDate = data.filter.endDate;
                    }
                    filter.txnType = TransactionType.INCOME_EXPENSE;

                    ACReportCategory.launch(
                        book,
                        filter
                    );
                }
            });
    }

    static ACBook getBook(PieChartViewHolder holder) {
        return holder.book;
    }

    static ProgressBar getProgressBar(PieChartViewHolder holder) {
        return holder.progressBar;
    }

    static BudgetReport getData(PieChartViewHolder holder) {
        return holder.data;
    }

    static void setLoading(PieChartViewHolder holder, boolean value) {
        holder.loading = value;
    }

    static void setData(PieChartViewHolder holder, BudgetReport data) {
        holder.data = data;
    }

    static void renderResult(PieChartViewHolder holder, BudgetReport data) {
        holder.renderChart(data);
    }

    /**
     * Sets label, hole and transparent ring styling and hides legend and description. It runs at
     * the start of every renderChart, which then changes the rotation and ring alpha for each
     * case.
     */
    private void styleChart() {
        chart.setNoDataText(book
            .resolveString(ResourceIds2.noDataLabel)
            .toUpperCase());
        chart.setNoDataTextColor(book
            .colorOf(ColorIds.textPrimary));
        chart.setEntryLabelColor(book
            .colorOf(ColorIds.textPrimary));
        chart.setEntryLabelTextSize(12);
        chart.setCenterTextColor(book
            .colorOf(ColorIds.textPrimary));

        chart.getLegend().setEnabled(false);
        chart.getDescription().setEnabled(false);
        chart.setCenterTextSize(12);
        chart.setHoleColor(book
            .colorOf(ColorIds.chartBackground));
        chart.setHoleRadius(50f);
        chart.setTransparentCircleRadius(60f);
        chart.setTransparentCircleColor(book
            .colorOf(ColorIds.textPrimary));
        chart.setTransparentCircleAlpha(50);
        chart.setExtraOffsets(
            0, 10, 0, 20
        );
    }

    private void renderChart(BudgetReport data)
    {
        styleChart();

        ChartUtils.Summary summary = ChartUtils.buildSummary(data);
        ArrayList<CategoryStats > incomeItems = summary.incomeItems;

        // When expenses exceed the income magnitude, slices become shares of the expense total
        // plus a remainder slice. Example: expenseTotal 800, incomeTotal 600 and an item total of
        // 150 give 150 × 100 / 800 = 18.75, and the remainder is (800 - 600) × 100 / 800 = 25.
        boolean isNegative = (summary.expenseTotal > Math.abs(summary.incomeTotal));
        int[] colors = ChartUtils.fallbackColors;

        ArrayList<PieEntry> entries = new ArrayList<PieEntry>();
        // An empty item list selects the placeholder, whatever the totals are.
        boolean noData = incomeItems.size() == 0;
        if (!noData) {
            for (CategoryStats item : incomeItems) {
                // Otherwise the item's balance is used directly as the slice value.
                float percent = (float) item.balance;
                if (isNegative) {
                    percent = (float) Math.abs(item.total * 100.0 / summary.expenseTotal);
                }
                String label = null;
                // Slices below 3 get a null label, so no category name is drawn on them.
                if (percent >= 3) {
                    label = ("" + ChartUtils.categoryName(item, book)).toUpperCase();
                }
                entries.add(new PieEntry(percent, label));
            }

            if (isNegative) {
                float percent = (float) Math.abs(
                    (summary.expenseTotal - Math.abs(summary.incomeTotal)) * 100.0 / summary.expenseTotal
                );

                entries.add(
                    new PieEntry(
                        percent,
                        book
                            .resolveString(ResourceIds2.remainderLabel)
                            .toUpperCase()
                    )
                );
            }
        }
        else {
            // Placeholder slices shown while there is no data
            entries.add(
                new PieEntry(
                    40,
                    book
                        .resolveString(ResourceIds2.placeholderLabel)
                        .toUpperCase()
                )
            );
            // Eight placeholder slices that sum to 100, with only the first one labeled.
            entries.add(new PieEntry(20, ""));
            entries.add(new PieEntry(13, ""));
            entries.add(new PieEntry(10, ""));
            entries.add(new PieEntry(7, ""));
            entries.add(new PieEntry(5, ""));
            entries.add(new PieEntry(3, ""));
            entries.add(new PieEntry(2, ""));
        }

        // Full month name of the current date in the default locale, used in the center text
        // whatever the report's date range is.
        DateFormat df = new SimpleDateFormat("MMMM", Locale.getDefault());
        String mon = df.format(new Date()).toUpperCase();

        PieDataSet dataSet = new PieDataSet(
            entries, book
            .resolveString(ResourceIds2.expenseLabel)
        );
        PieData pieData = new PieData(dataSet);

        dataSet.setValueTextSize(11f);
        // Shows a percentage only for slices of at least 5. The value is divided by 100 before
        // formatPercent, so 18.75 is passed as 0.1875.
        dataSet.setValueFormatter(new DefaultValueFormatter(0) {
            @Override
            public String getFormattedValue(float value) {
                if (value >= 5) {
                    return AppUtils.formatPercent(Double.parseDouble("" + value) / 100);
                }
                return "";
            }
        });

        dataSet.setSliceSpace(1.0f);
        // Values sit outside the slices on leader lines whose offset and two segment lengths are
        // set below.
        dataSet.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);
        dataSet.setValueLinePart1OffsetPercentage(102f);
        dataSet.setValueLinePart1Length(0.5f);
        dataSet.setValueLinePart2Length(0.6f);

        if (noData) {
            chart.setRotationAngle(270f);
            chart.setTransparentCircleAlpha(10);

            // Four alpha levels of the primary text color repeat across the eight slices. Value
            // lines and value text get alpha 0, so nothing is written beside the placeholder.
            dataSet.setColors(Arrays.asList(
                new Integer[] {
                    ColorUtils.setAlphaComponent(book.colorOf(ColorIds.textPrimary), 25),
                    ColorUtils.setAlphaComponent(book.colorOf(ColorIds.textPrimary), 51),
                    ColorUtils.setAlphaComponent(book.colorOf(ColorIds.textPrimary), 37),
                    ColorUtils.setAlphaComponent(book.colorOf(ColorIds.textPrimary), 64),
                }
            ));
            dataSet.setValueLineColor(
                ColorUtils.setAlphaComponent(book.colorOf(ColorIds.textPrimary), 0)
            );
            dataSet.setValueTextColor(
                ColorUtils.setAlphaComponent(book.colorOf(ColorIds.textPrimary), 0)
            );
            // The 8-unit selection shift pushes out the slice highlighted after setData; real data
            // uses 0, so no slice moves.
            dataSet.setSelectionShift(8);
            dataSet.setSliceSpace(1);
        }
        else {
            chart.setRotationAngle(0f);
            chart.setTransparentCircleAlpha(50);

            if (isNegative) {
                // The shared fallback palette is cloned before it is edited. The last entry, which
                // is the remainder slice, gets the faded color; for example with 4 entries index 3
                // changes. With as many entries as colors or more, the palette is used unchanged.
                int[] array = (int[]) colors.clone();
                int len = entries.size();
                if (len > 0 && len < array.length) {
                    array[len - 1] = ColorUtils.setAlphaComponent(book.colorOf(ColorIds.textPrimary), 25);
                }
                dataSet.setColors(array);
            }
            else {
                dataSet.setColors(colors);
            }
            dataSet.setValueLineColor(
                ColorUtils.setAlphaComponent(book.colorOf(ColorIds.textPrimary), 64)
            );
            dataSet.setValueTextColor(
                book.colorOf(ColorIds.textPrimary)
            );
            dataSet.setSelectionShift(0f);
            dataSet.setSliceSpace(1.0f);
        }

        // Old data is cleared before the center text and the new data are applied.
        chart.clear();

        chart.setCenterTextSize(11f);
        chart.setCenterText(
            ((mon + "\n" + book.resolveString(ResourceIds2.expenseLabel)).toUpperCase())
        );
        chart.setData(pieData);
        if (noData) {
            // Placeholder gets its fourth slice (index 3) highlighted, pushed out by the selection
            // shift; real data gets a grow animation on its first render only.
            chart.highlightValue(3f, 0);
        }
        else if (firstDraw) {
            firstDraw = false;
            chart.animateY(500);
        }

        chart.invalidate();
    }

    /**
     * Styles the chart and shows the placeholder until onShown delivers data.
     */
    public void initChart()
    {
        styleChart();
        renderChart(null);
    }

    /**
     * Ignores calls while a load is pending and shows the progress bar while the request runs.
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
            .loadThisMonthReport(new DefterApi.Callback<BudgetReport>() {
                // Loading state is cleared before the validity check, so a null or invalid report
                // still ends the request and keeps the current chart. The report is stored before
                // drawing so the button's date range goes with what is drawn.
                public void onResult(BudgetReport catReport) {
                    getProgressBar(PieChartViewHolder.this).setVisibility(View.GONE);
                    setLoading(PieChartViewHolder.this, false);

                    if (catReport != null && catReport.isValid()) {
                        setData(PieChartViewHolder.this, catReport);
                        renderResult(PieChartViewHolder.this, catReport);
                    }
                }
            });
    }

    /**
     * Draws the placeholder but keeps the stored report, so the report button still uses its date
     * range.
     */
    @Override
    public void reset()
    {
        renderChart(null);
    }
}
