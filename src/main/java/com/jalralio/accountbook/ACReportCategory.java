/*
 * Shows a category report for one account or for the whole workspace over a date range: a pie
 * chart row followed by one row per category and one row per entry of that category. onCreate
 * reads the filter from the launching holder, falls back to a monthly range, wires the buttons and
 * starts loadReport. loadReport asks storage for the report asynchronously and, on the UI thread,
 * stores it, may flip the income/expense side, and derives reportData through
 * ChartUtils.buildSummary. reload then rebuilds rows from reportData and refreshes the adapter.
 * The adapter and click handler never read the report directly; they map list positions through
 * rows and getRowItem, so reportData must be set before buildRows runs.
 */
package com.jalralio.accountbook;

import I0.DefterApi;

import app.model.Account;
import app.model.AccountSnapshot;
import app.model.ApiResponse;
import app.model.Category;
import app.model.BudgetReport;
import app.model.CategoryStats;
import app.model.DateRangeFilter;
import app.model.PeriodTotal;
import app.model.Workspace;

import app.res.ColorIds;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringIds;

import app.util.ActivityHolder;
import app.util.Analytics;
import app.util.AppUtils;
import app.util.ChartUtils;
import app.util.Option;
import app.util.TransactionFilter;

import androidx.core.graphics.ColorUtils;
import com.github.mikephil.charting.data.*;
import com.github.mikephil.charting.formatter.*;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ACReportCategory extends BaseActivity {
    /**
     * Holds the account and date range of the report. The account picker replaces it with a fresh
     * filter, while the period picker and moveMonth change only its dateRange.
     */
    private TransactionFilter reportParams = new TransactionFilter();
    /**
     * Last report that loaded successfully; it stays null until the first success, and renderChart
     * only styles the chart while it is null.
     */
    private BudgetReport summary = null;
    /**
     * Chart and slice data built from summary; buildRows, getRowItem, fillChart and reload all
     * read their lists and totals from it.
     */
    ChartUtils.Summary reportData = null;
    private ArrayAdapter adapter = null;
    private ListView listView = null;
    /**
     * Selects which slice list, which chart entries and which icon are used; loadReport may flip
     * it when the chosen side has no data.
     */
    private boolean _isIncome = false;
    private TextView subtitleView = null;
    private TextView expenseTotalView = null;
    private ImageView expenseIcon = null;
    private TextView noteView = null;
    private TextView incomeTotalView = null;
    private ImageView incomeIcon = null;
    private ImageButton previousMonthButton = null;
    private ImageButton nextMonthButton = null;
    private Button accountButton = null;
    private TextView accountNameView = null;
    private Button periodButton = null;
    private Button categoriesButton = null;
    private View budgetSettingsView = null;
    private View homeHintView = null;
    /**
     * One Option per list row. Its first element is a header whose enabled flag makes
     * getItemViewType return 1 (the chart). Each later element holds a category position in the
     * slice list as index and, as limit, either -1 for the category itself or the position of an
     * entry within it.
     */
    private List<Option> rows = new ArrayList<>();

    /**
     * The home hint appears only for the Home plan size with no account chosen; the
     * budget-settings hint also needs the BUDGET_SETTINGS_SHOWN flag to be unset, and the
     * categories button sets that flag.
     */
    private void updateHints() {
        if(currentSettings().planSize == Workspace.PlanSize.Home && reportParams.account == null) {
            homeHintView.setVisibility(View.VISIBLE);
            budgetSettingsView.setVisibility(AppUtils.getPrefBoolean("BUDGET_SETTINGS_SHOWN") == true ? View.GONE : View.VISIBLE);
        } else {
            homeHintView.setVisibility(View.GONE);
            budgetSettingsView.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the filter's own title when an account is chosen and the workspace name otherwise.
     */
    private void updateAccountTitle() {
        if(reportParams.account != null) {
            accountNameView.setText(reportParams.title(false, false));
        } else {
            accountNameView.setText(currentSettings().name); }
    }

    /**
     * Syncs the side icon, the month arrows and the period label with _isIncome and reportParams;
     * call it after either of them changes.
     */
    private void updateControls() {
        if(_isIncome) {
            expenseIcon.setVisibility(View.GONE);
            incomeIcon.setVisibility(View.VISIBLE);
        } else {
            expenseIcon.setVisibility(View.VISIBLE);
            incomeIcon.setVisibility(View.GONE);
        }
        // Both a None and a null repeat mode count as a range that cannot be stepped, so both
        // arrows are hidden.
        if(reportParams.dateRange.getRepeatMode() == PeriodTotal.PeriodType.None || reportParams.dateRange.getRepeatMode() == null) {
            previousMonthButton.setVisibility(View.GONE);
            nextMonthButton.setVisibility(View.GONE);
        } else {
            // The next arrow is offered only while the range ends before the current clock time;
            // otherwise it becomes INVISIBLE, which keeps its space in the layout instead of
            // collapsing it.
            if(reportParams.dateRange.endDate.getTime() < new Date().getTime()) {
                nextMonthButton.setVisibility(View.VISIBLE);
            } else { nextMonthButton.setVisibility(View.INVISIBLE); }
        }
        periodButton.setText(reportParams.dateRange.formatForRepeatMode());
    }

    /**
     * Resolves a list position to its CategoryStats through rows. Returns null when the position
     * is past rows or when the index or entry position is out of range. Example: with rows
     * [header, (0,-1), (0,0), (0,1), (1,-1)], position 3 returns entries[1] of slice 0 and
     * position 4 returns slice 1 itself.
     */
    private CategoryStats getRowItem(int index) {
        ArrayList<CategoryStats> stats = _isIncome ? reportData.expenseSlices : reportData.incomeSlices;
        if(AppUtils.sizeOf(rows) > index) {
            Option option = rows.get(index);
            if(AppUtils.sizeOf(stats) > option.index) {
                CategoryStats stat = (CategoryStats) stats.get(option.index);
                // a limit of -1 marks the row of the category itself, otherwise it indexes its entries
                if(option.limit == -1) { return stat; }
                if(AppUtils.sizeOf(stat.entries) > option.limit) {
                    return (CategoryStats) stat.entries.get(option.limit); }
            }
        }
        return null;
    }

    private void loadReport() {
        // A call made while the progress bar is showing is dropped, so only one request is in
        // flight at a time.
        if(isProgressShowing()) { return; }
        // An id of 0 means no account is chosen. In that case the book id is sent instead, so the
        // report covers the whole workspace. With an account, 0 is sent as the book id.
        final int accountId = (reportParams.account != null ? reportParams.account.id : 0);
        // Progress is shown before the request is sent, so moveMonth and later loadReport calls
        // return early until the callback hides it.
        setProgressVisible(true);
        getStorage().getCategoryReport(accountId, accountId <= 0
        ? appState().getBookId() : 0, reportParams.dateRange.startDate,
        reportParams.dateRange.endDate, new DefterApi.Callback() {
            // The result is cast to BudgetReport, so a result of any other type throws here.
            public void onResult(Object result) {
                onSummaryLoaded((BudgetReport) result);
            }

            public void onSummaryLoaded(final BudgetReport report) {
                // Progress is hidden on the callback thread before any UI work, so it is cleared
                // on the failure path too.
                setProgressVisible(false);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On a null or unsuccessful report, summary and reportData keep their
                        // previous values. Reports accepted by AppUtils.isTypeInFirstSet open the
                        // more-features screen with a suffix built from the error code; all others
                        // go to showError.
                        if(report == null || !report.isSuccess()) {
                            if(AppUtils.isTypeInFirstSet(report)) {
                                AppUtils.openMoreFeatures(ACReportCategory.this,
                                        "advanced-report-requires-pro",AppUtils.getLocalizedSuffix(ACReportCategory.this,
                                        "" + report.errorCode, true));
                                logEvent("ReportCategory", "log:requires-pro");
                            } else { showError(report, "ReportCategory"); }
                            return;
                        }
                        summary = report;
                        summary.applyPeriod(PeriodTotal.PeriodType.Monthly, 1);
                        // For a report scoped to one account, the group totals are replaced with
                        // an empty list before the chart data is built.
                        if(accountId > 0) { summary.groupTotals = new ArrayList<>(); }
                        // A positive category total counts as income, a negative one as expense,
                        // and zero as neither. Example: with income selected and totals of -5 and
                        // -8 only, the side switches to expense. With expense selected and every
                        // total 0, expense stays false and the side switches to income.
                        boolean expense = false, income = false;
                        for(CategoryStats cat : summary.categories) {
                            if(cat.total > 0.0) { income = true; }
                            if(cat.total < 0.0) { expense = true; }
                        }
                        if(_isIncome) {
                            if(!income && expense) { _isIncome = false; }
                        } else if(!expense) { _isIncome = true; }
                        // Controls and hints are refreshed after the possible side flip.
                        // reportData is rebuilt before reload, because buildRows reads from it.
                        updateControls();
                        updateHints();
                        reportData = ChartUtils.buildSummary(summary);
                        reload();
                    }
                });
            }
        });
    }

    /**
     * Tapping a row whose getRowItem result is null does nothing. Any other row opens the history
     * screen filtered to that row's category and the report's account, with a new DateRangeFilter
     * from the same start and end dates instead of the report's own range object.
     */
    private void setupListClick() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CategoryStats stats = getRowItem(position);
                if(stats == null) { return; }
                TransactionFilter filter = new TransactionFilter();
                filter.category = stats.category;
                filter.account = reportParams.account;
                filter.dateRange = new DateRangeFilter(reportParams.dateRange.startDate, reportParams.dateRange.endDate);
                ACHistory.open(ACReportCategory.this, filter);
                logEvent("Feature", "feature:report-category-category-select");
            }
        });
    }

    /**
     * With reportData null, rows ends up empty and the adapter shows nothing. Otherwise the header
     * always comes first, and each kept category is followed by one row for every one of its
     * entries. The stored index is the position in the full slice list, not among the kept
     * categories, so getRowItem can index the slice list directly.
     */
    private void buildRows() {
        rows = new ArrayList<>();
        if(reportData != null) {
            ArrayList<CategoryStats> stats = _isIncome ? reportData.expenseSlices : reportData.incomeSlices;
            rows.add(new Option(true, 0, 0, null));
            if(AppUtils.sizeOf(stats) > 0) {
                for(int i = 0; i < stats.size(); i++) {
                    CategoryStats stat = stats.get(i);
                    // The sign test keeps totals >= 0 on the income side and <= 0 on the expense
                    // side. Example: a total of -12.5 on the expense side gives 12.5 >= 0 and is
                    // kept. A zero total is kept on both sides.
                    if(stat.total * (_isIncome ? 1 : -1) >= 0.0) {
                        rows.add(new Option(i, -1, null));
                        for(int g = 0; g < stat.entries.size(); g++) {
                            CategoryStats stat_ch = (CategoryStats) stat.entries.get(g);
                            rows.add(new Option(i, g, null));
                        }
                    }
                }
            }
        }
    }

    /**
     * Expects the view to sit in a LinearLayout, because the cast fails otherwise; a null view is
     * ignored. The caller gives the two bars weights that add up to 1, such as 0.3 and 0.7.
     */
    private void setViewWeight(View barLeft, float weight) {
        if(barLeft == null) { return; }
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) barLeft.getLayoutParams();
        param.weight = weight;
        barLeft.setLayoutParams(param);
    }

    /**
     * Opens the search screen restricted to accounts and without an add button. A picked account
     * replaces the whole filter and keeps only the current date range, so any other filter fields,
     * such as a category passed in at launch, are dropped before the report reloads.
     */
    private void showAccountPicker() {
        Intent intent = new Intent(this, ACSearch.class);
        ACSearch.SearchArguments arg = new ACSearch.SearchArguments();
        arg.searchType = AccountSnapshot.EntityType.account;
        arg.hideAddButton = true;
        arg.tag = "report-in-category";
        launchForResult(intent, arg, new ParamResultListener() {
            @Override
            public void onResult(androidx.activity.result.ActivityResult activityResult, Intent data, ActivityHolder holder) {
                // The picked entity comes from the restored holder, not from the Intent extras.
                if(activityResult.getResultCode() == Activity.RESULT_OK && (holder = ActivityHolder.unwrap(holder)) != null && holder.getData() != null) {
                    ApiResponse resp = holder.getData();
                    // Only an Account result is applied; any other entity type returned by the
                    // search screen is ignored.
                    if(resp instanceof Account) {
                        Account account = (Account) resp;
                        if(account != null) {
                            DateRangeFilter dateRange = reportParams.dateRange;
                            reportParams = new TransactionFilter();
                            reportParams.account = account;
                            reportParams.dateRange = dateRange;
                            updateAccountTitle();
                            loadReport();
                        }
                    }
                }
            }
        });
        Analytics.logEventWithParams("Book", "showaccountlist:debts");
    }

    /**
     * A null range from the picker leaves the report unchanged. The arrows and the period label
     * are refreshed only when the new load succeeds, through updateControls in the loadReport
     * callback.
     */
    private void showPeriodPicker() {
        AppUtils.showIntervalPicker(ACReportCategory.this, reportParams.dateRange, new DefterApi.Callback() {
            @Override
            public void onResult(Object result) { applyRange((DateRangeFilter) result); }

            private void applyRange(DateRangeFilter range) {
                if(range != null) {
                    reportParams.dateRange = range;
                    updateAccountTitle();
                    loadReport();
                }
            }
        });
    }

    /**
     * Styling is applied on every bind; the chart gets data only after a report has loaded at
     * least once.
     */
    private void renderChart(PieChart chart) { styleChart(chart); if(summary == null) { return; }
        fillChart(chart, reportData, _isIncome);
    }

    /**
     * Fills the pie from the chosen side's entries. A slice is labelled only when its balance is
     * at least 3.0. Example: a balance of 2.5 gives a slice with no label, and 12.0 gives an
     * upper-cased category name.
     */
    private void fillChart(PieChart chart, ChartUtils.Summary data, boolean isIncome) {
        boolean noData = false;
        ArrayList<CategoryStats> entries = isIncome ? reportData.expenseItems : data.incomeItems;
        List<PieEntry> entrs = new ArrayList<>();
        if(entries.size() != 0) {
            for (CategoryStats e : entries) {
                entrs.add(new PieEntry((float) e.balance, e.balance >= 3.0 ? (""
                                + ChartUtils.categoryName(e, ACReportCategory.this)).toUpperCase() : null));
            }
        } else {
            // With no entries, eight fixed placeholder slices are drawn; only the first has a
            // label, from a string resource.
            noData = true;
            entrs.add(new PieEntry(40.0f, resolveString(StringIds.v3).toUpperCase()));
            entrs.add(new PieEntry(20.0f, ""));
            entrs.add(new PieEntry(13.0f, ""));
            entrs.add(new PieEntry(10.0f, ""));
            entrs.add(new PieEntry(7.0f, ""));
            entrs.add(new PieEntry(5.0f, ""));
            entrs.add(new PieEntry(3.0f, ""));
            entrs.add(new PieEntry(2.0f, ""));
        }
        // The same text serves as the dataset label and as the center text; the currency symbol is
        // added on a second line only for the workspace-wide report.
        int title = isIncome ? StringIds.d2 : StringIds.S1;
        String subtitle = resolveString(title).toUpperCase();
        if(reportParams.account == null) {
            subtitle += "\n" + currentSettings().getCurrency().symbol;
        }
        PieDataSet dataSet = new PieDataSet(entrs, subtitle);
        PieData data2 = new PieData(dataSet);
        dataSet.setValueTextSize((float) 11);
        // Values below 5 print nothing. Other values are divided by 100 and formatted as a
        // percent. Example: 12.0 becomes formatPercent(0.12), while 4.0 prints an empty string.
        dataSet.setValueFormatter(new DefaultValueFormatter(0) {
            public String getFormattedValue(float value) {
                return value >= 5.0 ? AppUtils.formatPercent(Double.parseDouble(value + "")
                        / 100.0D) : "";
            }
        });
        dataSet.setSliceSpace((float) 1);
        // Values sit outside the slices on two-segment leader lines; the first segment starts at
        // 102% of the slice radius.
        dataSet.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);
        dataSet.setValueLinePart1OffsetPercentage((float) 102);
        dataSet.setValueLinePart1Length((float) 0.5);
        dataSet.setValueLinePart2Length((float) 0.6);
        // The placeholder cycles four alpha variants of one color, with alphas 25, 51, 37 and 64
        // out of 255, across its eight slices. Value text and lines get alpha 0, so no numbers
        // show on it.
        if(noData) {
            chart.setRotationAngle(270);
            chart.setTransparentCircleAlpha(10);
            dataSet.setColors(Arrays.asList(new Integer[]{
                    ColorUtils.setAlphaComponent(colorOf(ColorIds.a), 25),
                    ColorUtils.setAlphaComponent(colorOf(ColorIds.a), 51),
                    ColorUtils.setAlphaComponent(colorOf(ColorIds.a), 37),
                    ColorUtils.setAlphaComponent(colorOf(ColorIds.a), 64)}));
            dataSet.setValueLineColor(ColorUtils.setAlphaComponent(colorOf(ColorIds.e), 0));
            dataSet.setValueTextColor(ColorUtils.setAlphaComponent(colorOf(ColorIds.e), 0));
            dataSet.setSelectionShift(8.0f);
            dataSet.setSliceSpace((float) 1);
        } else {
            chart.setRotationAngle(0);
            chart.setTransparentCircleAlpha(50);
            // The palette depends on the side; value lines use a half-transparent color, with
            // alpha 128.
            dataSet.setColors(isIncome ? ChartUtils.seriesColors : ChartUtils.fallbackColors);
            dataSet.setValueLineColor(ColorUtils.setAlphaComponent(colorOf(ColorIds.p), 128));
            dataSet.setValueTextColor(colorOf(ColorIds.s));
            dataSet.setSelectionShift(0.0f);
            dataSet.setSliceSpace((float) 1);
        }
        // The chart is cleared before the new data is set, so data from an earlier bind of a
        // recycled chart view is not kept.
        chart.clear();
        chart.setCenterText(subtitle);
        chart.setData(data2);
        // The placeholder highlights the slice at x 3 of dataset 0, the fourth entry (10.0), and
        // the selection shift of 8 pushes it out. Real data is animated in over 500 ms instead.
        if(noData) {
            chart.highlightValue(3.0f, 0);
        } else {
            chart.animateY(500); }
        chart.invalidate();
    }

    /**
     * Totals are written only when chart data exists and a user is signed in. Rows are rebuilt
     * from the cached reportData, without a network call, which lets the side toggles reuse it.
     */
    private void reload() {
        if(reportData != null && appState().getCurrentUser() != null) {
            AppUtils.showAmount(AppUtils.round2(reportData.expenseTotal),
                    currentSettings().getCurrency(), false, incomeTotalView, null);
            AppUtils.showAmount(AppUtils.round2(reportData.incomeTotal),
                    currentSettings().getCurrency(), false, expenseTotalView, null);
        }
        buildRows();
        // The adapter's own backing list stays empty, because getCount reads rows;
        // notifyDataSetChanged is what makes the list rebind from the new rows.
        adapter.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Entry point from another screen. A null activity is ignored. The filter travels in an
     * ActivityHolder that onCreate reads back through readParam, and the result of the screen is
     * ignored.
     */
    public static void launch(BaseActivity act, TransactionFilter filter) {
        if(act == null) { return; }
        Intent intent = new Intent(act, ACReportCategory.class);
        ActivityHolder holder = new ActivityHolder("acreportcategory");
        holder.filter = filter;
        act.launchForResult(intent, holder, new ParamResultListener() {
            @Override
            public void onResult(androidx.activity.result.ActivityResult activityResult, Intent data, ActivityHolder result) { }
        });
    }

    /**
     * Does nothing while a load is running. Stepping back is always allowed, and stepping forward
     * only while the range ends before now. Example: if the range ends in the future, +1 is
     * ignored and -1 shifts. updateControls runs before the load, so the label changes at once.
     */
    private void moveMonth(int dir) {
        if(isProgressShowing()) { return; }
        if(reportParams.dateRange.endDate.getTime() < new Date().getTime() || dir < 0) {
            reportParams.dateRange.shift(dir);
            updateControls();
            loadReport(); }
    }

    /**
     * Sets the parts of the chart's look that do not depend on the data. The hole covers 45% of
     * the radius and the translucent ring reaches 55%. The side offsets of 50 leave room for
     * labels drawn outside the slices.
     */
    public void styleChart(PieChart chart) {
        chart.setNoDataText(resolveString(StringIds.P1).toUpperCase());
        chart.setNoDataTextColor(colorOf(ColorIds.a));
        chart.setEntryLabelColor(colorOf(ColorIds.p));
        chart.setEntryLabelTextSize((float) 13);
        chart.setCenterTextColor(colorOf(ColorIds.m));
        chart.getLegend().setEnabled(false);
        chart.getDescription().setEnabled(false);
        chart.setCenterTextSize((float) 15);
        chart.setHoleColor(colorOf(ColorIds.t));
        chart.setHoleRadius(45.0f);
        chart.setTransparentCircleRadius(55.0f);
        chart.setTransparentCircleColor(colorOf(ColorIds.s));
        chart.setTransparentCircleAlpha(50);
        chart.setExtraOffsets(50.0f, 30.0f, 50.0f, 30.0f);
    }

    public void onConfigurationChanged(Configuration config) { super.onConfigurationChanged(config); }

    /**
     * The list and adapter are set up before the first loadReport, and reportParams is fixed
     * before any control reads it.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.C);
        attachProgressBar((ProgressBar) findViewById(ResourceIds.r9), false);
        accountButton = (Button) findViewById(ResourceIds.h);
        accountNameView = (TextView) findViewById(ResourceIds.qa);
        periodButton = (Button) findViewById(ResourceIds.n3);
        subtitleView = (TextView) findViewById(ResourceIds.se);
        expenseTotalView = (TextView) findViewById(ResourceIds.te);
        expenseIcon = (ImageView) findViewById(ResourceIds.n7);
        noteView = (TextView) findViewById(ResourceIds.ue);
        incomeTotalView = (TextView) findViewById(ResourceIds.ve);
        incomeIcon = (ImageView) findViewById(ResourceIds.o7);
        nextMonthButton = (ImageButton) findViewById(ResourceIds.o3);
        previousMonthButton = (ImageButton) findViewById(ResourceIds.p3);
        budgetSettingsView = findViewById(ResourceIds.Rg);
        homeHintView = findViewById(ResourceIds.Qg);
        categoriesButton = (Button) findViewById(ResourceIds.Y1);
        listView = (ListView) findViewById(ResourceIds.N8);
        adapter = new ReportAdapter();
        listView.setAdapter(adapter);
        setupListClick();
        currentParam = readParam();
        if(currentParam != null && currentParam.filter != null) {
            reportParams = currentParam.filter;
        }
        if(reportParams == null) {
            reportParams = new TransactionFilter();
        }
        // A missing range is created empty; a range with no end date gets the monthly repeat mode,
        // which updateControls and moveMonth depend on.
        DateRangeFilter dateRange = reportParams.dateRange;
        if(dateRange == null || dateRange.endDate == null) {
            if(dateRange == null) { reportParams.dateRange = new DateRangeFilter(null, null); }
            reportParams.dateRange.setRepeatMode(PeriodTotal.PeriodType.Monthly);
        }
        updateAccountTitle();
        periodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPeriodPicker();
            }
        });
        // The two side toggles do nothing when their side is already selected. Otherwise they flip
        // _isIncome and rebuild from the cached data without fetching again.
        findViewById(ResourceIds.m3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(_isIncome) {
                    return;
                }
                _isIncome = true;
                updateControls();
                reload();
                logEvent("Feature", "feature:report-category-income-expense-select");
            }
        });
        findViewById(ResourceIds.l3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!_isIncome) {
                    return;
                }
                _isIncome = false;
                updateControls();
                reload();
                logEvent("Feature", "feature:report-category-income-expense-select");
            }
        });
        accountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAccountPicker();
                logEvent("ReportCategory", "action:menu-show-account");
                logEvent("Feature", "feature:report-category-account-account-select");
            }
        });
        nextMonthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveMonth(+1);
                logEvent("Feature", "feature:report-category-month-browse");
            }
        });
        previousMonthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveMonth(-1);
                logEvent("Feature", "feature:report-category-month-browse");
            }
        });
        // Opens the category editor; any result from it reloads the report. The flag is set at
        // once, so the budget-settings hint hides without waiting for a reload.
        categoriesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ACCategories.launchWithCallback(ACReportCategory.this, "editmode", new DefterApi.Callback() {
                    @Override
                    public void onResult(Object result) {
                        onCategoryEdited((Category) result);
                    }

                    private void onCategoryEdited(Category category) {
                        loadReport();
                    }
                });
                AppUtils.setPrefFlag("BUDGET_SETTINGS_SHOWN", true);
                updateHints();
                logEvent("ReportCategory", "action:show-categories");
            }
        });
        // The controls and hints are drawn from the initial filter before the first report
        // arrives.
        updateControls();
        updateHints();
        loadReport();
        logScreenName("ReportCategory");
    }

    /**
     * Draws rows from the rows list. The ArrayAdapter's own list is never filled, so the
     * overridden getCount decides the size. View type 1 is the chart header and type 0 is a
     * category or entry row.
     */
    private class ReportAdapter extends ArrayAdapter {
        public ReportAdapter() { super(ACReportCategory.this, LayoutIds.T0,
                new ArrayList()); }

        @Override
        public int getCount() { return rows.size(); }

        @Override
        public int getViewTypeCount() { return 2; }

        @Override
        public boolean isEnabled(int position) { return true; }

        @Override
        public int getItemViewType(int position) { if(rows != null && position < rows.size())
            { Option row = (Option) rows.get(position); if(row.enabled == true)
            { return 1; } } return 0; }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            int type = getItemViewType(position);
            switch(type) {
                case 0: if(convertView == null) {
                    convertView = getLayoutInflater().inflate(LayoutIds.T0, parent, false);
                } view = convertView;
                    CategoryStats item = getRowItem(position);
                    TextView name = (TextView) view.findViewById(ResourceIds.wb);
                    TextView amount = (TextView) view.findViewById(ResourceIds.Ja);
                    TextView percent = (TextView) view.findViewById(ResourceIds.Nb);
                    TextView limitView = (TextView) view.findViewById(ResourceIds.dd);
                    TextView count = (TextView) view.findViewById(ResourceIds.Hb);
                    ImageView icon = (ImageView) view.findViewById(ResourceIds.I6);
                    View current = view.findViewById(ResourceIds.qg);
                    View barLeft = view.findViewById(ResourceIds.th);
                    View barRight = view.findViewById(ResourceIds.uh);
                    float ratio = 0.0f;
                    // The icon background and the left bar share one color; items that have
                    // entries use a fixed resource color, and other items use the item's count
                    // value as the color.
                    if(item != null) { int color = AppUtils.sizeOf(item.entries) > 0 ? colorOf(ColorIds.p) : item.count;
                        icon.setColorFilter(colorOf(ColorIds.s));
                        icon.setBackgroundTintList(ColorStateList.valueOf(color));
                        icon.setImageResource(AppUtils.getDrawableId(ACReportCategory.this, item.category.icon));
                        current.setVisibility(item.active ? View.VISIBLE : View.GONE);
                        name.setText(("" + ChartUtils.categoryName(item, ACReportCategory.this)).toUpperCase());
                        AppUtils.showAmount(AppUtils.round2(Math.abs(item.total)), currentSettings().getCurrency(),
                                false, amount, percent);
                        if(item.category != null && item.category.limit > 0) {
                            limitView.setVisibility(View.VISIBLE);
                            AppUtils.showAmount(item.category.limit, currentSettings().getCurrency(),
                                    true, limitView, null);
                            barLeft.setBackgroundColor(color);
                            // The bar ratio is the absolute total divided by the limit, capped at
                            // 1. Example: a total of -40 with a limit of 100 gives 0.4, so the
                            // bars are weighted 0.4 and 0.6. A total of -150 gives 1.5, which is
                            // capped to 1.0.
                            ratio = (float) Math.abs(((float) item.total) / item.category.limit);
                            if(ratio >= 1.0f) {
                                ratio = 1.0f; }
                        } else { limitView.setVisibility(View.GONE); }
                        // The amount turns to the alert color only at the cap, when the total is
                        // at or past the category limit; rows without a limit keep ratio 0.
                        amount.setTextColor(colorOf(ratio == 1.0f ? ColorIds.r : ColorIds.m));
                        percent.setTextColor(amount.getTextColors());
                        count.setText("" + item.transactionCount);
                    }
                    setViewWeight(barLeft, ratio);
                    setViewWeight(barRight, 1.0f - ratio);
                    break;
                // The header row inflates the chart layout, and renderChart redraws it on every
                // bind.
                case 1: if(convertView == null) {
                    convertView = getLayoutInflater().inflate(LayoutIds.R0, parent, false);
                }
                    view = convertView;
                    PieChart chart = (PieChart) view.findViewById(ResourceIds.s6);
                    renderChart(chart); break;
            }
            return view;
        }
    }
}
