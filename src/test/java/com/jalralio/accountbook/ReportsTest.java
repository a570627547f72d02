/*
 * Robolectric tests of the report screens. The data is written straight to the server through the
 * entry and upcoming helpers, and each test then opens the report hub from the side menu. Each
 * report activity is reached with TestSupport.next and waited on until its data or progress state
 * settles. The checks read chart data sets and the text of list rows, laid out tall enough to hold
 * every row.
 */
package com.jalralio.accountbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import app.model.Account;
import app.res.ResourceIds;
import app.res.ViewIds;
import app.util.AppSession;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    @Before
    public void setUp() {
        TestSupport.freshProcess();
    }

    @Test
    public void thePeriodReportsBarsAndTheCategoryPieMatchTheEntries() throws Exception {
        ACBook book = TestSupport.continueToBook().get();
        // addAccount returns the new account's id, which the entry helpers send to the server.
        int cash = TestSupport.addAccount(book, "Cash");
        Calendar now = Calendar.getInstance();
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        // Day 15 keeps the date well inside the previous month whatever today's date is.
        lastMonth.set(Calendar.DAY_OF_MONTH, 15);
        // Last month: income 800 in category 2 and expense 100 in category 11. This month: income
        // 1,000 in category 2, and expenses 250 in category 11 and 750 in category 12.
        entry(cash, 800, "income_direct", 2, lastMonth);
        entry(cash, -100, "expense_direct", 11, lastMonth);
        entry(cash, 1000, "income_direct", 2, now);
        entry(cash, -250, "expense_direct", 11, now);
        entry(cash, -750, "expense_direct", 12, now);

        ACReportMain hub = openReports(book);

        // The book's period report: one pair of bars per month, the last two months' income and expense.
        hub.findViewById(ResourceIds.bookPeriodicReportButton).performClick();
        ACReport2 period = TestSupport.next(hub, ACReport2.class);
        BarChart bars = period.findViewById(ViewIds.groupedChart2);
        TestSupport.idleUntil(() -> bars.getData() != null && !period.isProgressShowing());
        // Data set 0 is income and 1 is expense. The last index is this month and the one before
        // it is last month.
        BarDataSet income = (BarDataSet) bars.getData().getDataSets().get(0);
        BarDataSet expense = (BarDataSet) bars.getData().getDataSets().get(1);
        int last = income.getEntryCount() - 1;
        assertEquals(1000f, income.getEntryForIndex(last).getY(), 0.01);
        // Expense bars are shown as positive amounts: this month's 250 + 750 = 1,000.
        assertEquals(1000f, expense.getEntryForIndex(last).getY(), 0.01);
        assertEquals(800f, income.getEntryForIndex(last - 1).getY(), 0.01);
        assertEquals(100f, expense.getEntryForIndex(last - 1).getY(), 0.01);
        // The running balance: 700 after last month, unchanged by this month's 1,000 in and 1,000 out.
        LineDataSet balance = (LineDataSet) ((LineChart) period.findViewById(ViewIds.lineChart2)).getData().getDataSets().get(0);
        assertEquals(700f, balance.getEntryForIndex(last - 1).getY(), 0.01);
        assertEquals(700f, balance.getEntryForIndex(last).getY(), 0.01);

        // The book's category report for this month: Food a quarter of the spending, Rent three quarters.
        hub.findViewById(ResourceIds.bookCategoryReportButton).performClick();
        ACReportCategory categories = TestSupport.next(hub, ACReportCategory.class);
        ListView list = categories.findViewById(ResourceIds.N8);
        // Row 0 holds the pie, so more than one row means category rows have been loaded below it.
        TestSupport.idleUntil(() -> !categories.isProgressShowing() && list.getAdapter().getCount() > 1);
        Map<String, Float> shares = slices(list);
        assertEquals(shares.toString(), 2, shares.size());
        // 250 of the 1,000 spent is 25%, and 750 of it is 75%.
        assertEquals(25f, shares.get("FOOD"), 0.01);
        assertEquals(75f, shares.get("RENT"), 0.01);
        // A 4000-pixel layout makes every row a child view, so textOf can read all of them.
        TestSupport.layout(list, 4000);
        String rows = TestSupport.textOf(list);
        assertTrue(rows, rows.contains("RENT") && rows.contains("750") && rows.contains("FOOD") && rows.contains("250"));

        // The income side: all of it salary. Last month's expense: all of it food.
        categories.findViewById(ResourceIds.m3).performClick();
        // No wait here: the income share is already there once the switch is clicked. All 1,000 of
        // income is in one category, so that category's share is 100%.
        assertEquals(Map.of("SALARY", 100f), slices(list));
        categories.findViewById(ResourceIds.l3).performClick();
        categories.findViewById(ResourceIds.p3).performClick();
        // These two clicks cause a reload, so the test waits for progress to end and a single
        // slice before comparing.
        TestSupport.idleUntil(() -> !categories.isProgressShowing() && slices(list).size() == 1);
        assertEquals(Map.of("FOOD", 100f), slices(list));
    }

    @Test
    public void theSummaryReportTotalsEachAccountTypeAndTheUpcomingSummaryListsTheDueItems() throws Exception {
        ACBook book = TestSupport.continueToBook().get();
        // The third argument gives the two accounts different types, so the summary has one row
        // for each type.
        int cash = TestSupport.addAccount(book, "Cash", 0);
        int bank = TestSupport.addAccount(book, "Bank", 1);
        Calendar now = Calendar.getInstance();
        entry(cash, 1000, "income_direct", 2, now);
        entry(cash, -250, "expense_direct", 11, now);
        entry(bank, 400, "income_direct", 3, now);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // Both upcoming entries are due yesterday, so they count as overdue.
        upcoming(cash, -120, 12, yesterday);
        upcoming(bank, -60, 13, yesterday);
        book.reloadAfterChange();
        // Cash should settle at 1,000 - 250 = 750; the upcoming -120 is not part of the balance
        // the test waits for.
        TestSupport.idleUntil(() -> TestSupport.findAccount(book, "Cash").balance.total == 750);
        // Type names are upper-cased to match the upper-cased text of the rows.
        String cashType = Account.typeName(TestSupport.findAccount(book, "Cash").typeId).toUpperCase();
        String bankType = Account.typeName(TestSupport.findAccount(book, "Bank").typeId).toUpperCase();

        ACReportMain hub = openReports(book);
        hub.findViewById(ResourceIds.summaryButton).performClick();
        ACSummaryReport summary = TestSupport.next(hub, ACSummaryReport.class);
        ListView list = summary.findViewById(ResourceIds.summaryList);
        TestSupport.idleUntil(() -> laidOut(list).toUpperCase().contains(bankType));
        String shown = laidOut(list).toUpperCase();
        // The total is 750 + 400 = 1,150, written with a grouping separator.
        assertTrue(shown, shown.contains(cashType + "\n750") && shown.contains(bankType + "\n400")
                && shown.contains("1,150"));
        // The chart above the list: a money-in bar per account type.
        HorizontalBarChart chart = list.getChildAt(0).findViewById(ResourceIds.chart);
        // Data set 1 holds the money-in bars; the test expects one of them to be 750 and another
        // 400.
        BarDataSet moneyIn = (BarDataSet) chart.getData().getDataSets().get(1);
        List<Float> heights = new ArrayList<>();
        for (int i = 0; i < moneyIn.getEntryCount(); i++) {
            heights.add(moneyIn.getEntryForIndex(i).getY());
        }
        assertTrue(heights.toString(), heights.contains(750f) && heights.contains(400f));

        // The upcoming summary: both overdue entries, counted and summed.

        hub.findViewById(ResourceIds.upcomingSummaryButton).performClick();
        ACSummaryReport upcoming = TestSupport.next(hub, ACSummaryReport.class);
        ListView dueList = upcoming.findViewById(ResourceIds.summaryList);
        TestSupport.idleUntil(() -> dueList.getAdapter().getCount() > 0);
        String due = laidOut(dueList);
        // Two overdue entries, counted as 2 and summed to -120 + -60 = -180.00.
        assertTrue(due, due.contains("\n2\n-180.00"));
    }

    /** The list's rows, laid out, as text. */
    private static String laidOut(ListView list) {
        TestSupport.layout(list, 4000);
        return TestSupport.textOf(list);
    }

    /** An upcoming entry due on {@code due}, made by another device of the user. */
    private static void upcoming(int account, double amount, int category, Calendar due) throws Exception {
        // Unlike a plain entry, this one carries upcoming_type 1 and a deadline in place of an
        // item date.
        JSONObject reply = TestSupport.post("/item", new JSONObject().put("token", AppSession.getToken())
                .put("account_id", account).put("amount", amount).put("type", "expense_direct").put("cat_id", category)
                .put("upcoming_type", 1)
                .put("deadline", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(due.getTime())));
        // The test expects errorCode -1 in the reply's meta when the server accepts the item.
        assertEquals(-1, reply.getJSONObject("meta").getInt("errorCode"));
    }

    /** The category pie's slices: label to share in percent. */
    private static Map<String, Float> slices(ListView list) {
        // The view for row 0 is built fresh from the adapter, so it reflects the current data
        // without any layout pass.
        PieChart pie = list.getAdapter().getView(0, null, list).findViewById(ResourceIds.s6);
        PieDataSet slices = (PieDataSet) pie.getData().getDataSets().get(0);
        Map<String, Float> shares = new HashMap<>();
        for (int i = 0; i < slices.getEntryCount(); i++) {
            PieEntry slice = slices.getEntryForIndex(i);
            // If two slices shared a label, the later one would replace the earlier one in the
            // map.
            shares.put(slice.getLabel(), slice.getY());
        }
        return shares;
    }

    /** The side menu's Reports: the report hub. */
    private static ACReportMain openReports(ACBook book) {
        book.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        book.findViewById(ResourceIds.menuReports).performClick();
        return TestSupport.next(book, ACReportMain.class);
    }

    /** An entry made by another device of the user. */
    private static void entry(int account, double amount, String type, int category, Calendar date) throws Exception {
        JSONObject reply = TestSupport.post("/item", new JSONObject().put("token", AppSession.getToken())
                .put("account_id", account).put("amount", amount).put("type", type).put("cat_id", category)
                .put("item_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date.getTime())));
        assertEquals(-1, reply.getJSONObject("meta").getInt("errorCode"));
    }
}
