/*
 * Checks the book's main screen against entries written straight to the test server: the balances
 * in the account list, the summary page total, the monthly page's figures and layout on a 360x640
 * dp screen, the monthly bars and the spending pie. The entries go through the server API, not the
 * UI, so the book is told to reload and the test polls until the figures arrive. Native graphics
 * mode gives the layout and visible-rectangle checks real measurements.
 */
package com.jalralio.accountbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import app.res.ResourceIds;
import app.util.AppSession;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Before
    public void setUp() {
        TestSupport.freshProcess();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theMainScreenShowsBalancesTotalsAndTheSlidersFiguresFromTheEntries() throws Exception {
        ActivityController<ACBook> controller = TestSupport.continueToBook();
        ACBook book = controller.get();
        int cash = TestSupport.addAccount(book, "Cash");
        int bank = TestSupport.addAccount(book, "Bank");

        // Entries made by another device of the same user.
        post(cash, 1000, "income_direct", 2);
        post(cash, -250, "expense_direct", 11);
        post(bank, 400, "income_direct", 3);
        // The posts bypass the app, so the book reloads. The wait needs both accounts and a
        // nonzero first balance, not just the account count.
        book.reloadAfterChange();
        TestSupport.idleUntil(() -> book.currentSettings().accounts.size() == 2
                && book.currentSettings().accounts.get(0).balance.total != 0);

        // Each row is name, balance and unit symbol on separate lines; Cash reads 750.00 from 1000
        // income less the 250 expense.
        String list = TestSupport.textOf(book.findViewById(ResourceIds.bookAccountList));
        // Each balance shows once: the accounts are in the book's own unit.
        assertEquals("Bank\n400.00\n$\nCash\n750.00\n$\n", list);

        // The book's totals: money in the accounts, on the summary page.
        String summary = TestSupport.textOf(TestSupport.sliderPage(book, com.jalralio.accountbook.views.SummaryViewHolder2.class).itemView);
        // 1,150 is the sum of both balances: 750 in Cash plus 400 in Bank.
        assertTrue(summary, summary.contains("1,150"));

        // This month's income, expense and profit (1,400 less 250), on the monthly page.
        View monthly = TestSupport.sliderPage(book, com.jalralio.accountbook.views.SummaryViewHolder.class).itemView;
        // 1,150.00 is the month's profit: income 1000 + 400 = 1,400, less the 250 expense.
        TestSupport.idleUntil(() -> TestSupport.textOf(monthly).contains("1,150.00"));
        String month = TestSupport.textOf(monthly);
        assertTrue(month, month.contains("Income\n1,400") && month.contains("Expense\n250"));
        // On a 360x640 dp screen the whole page fits the slider: the expense and the Details button show in full.
        book.getWindow().getDecorView().requestLayout();
        TestSupport.idleUntil(() -> !monthly.isLayoutRequested());
        for (int part : new int[] {ResourceIds.outTitleView, ResourceIds.outAmountView, ResourceIds.summaryButton}) {
            TextView shown = monthly.findViewById(part);
            Rect seen = new Rect();
            boolean visible = shown.getGlobalVisibleRect(seen);
            // A label counts as fully shown only if it has a visible rectangle as tall as the view
            // and at least one text line high, so a clipped or collapsed label fails.
            assertTrue(shown.getText() + " " + seen, visible
                    && seen.height() == shown.getHeight() && seen.height() >= shown.getLineHeight());
        }

        // The monthly bars: income and expense of this month.
        View barPage = TestSupport.sliderPage(book, com.jalralio.accountbook.views.BarChartViewHolder.class).itemView;
        TestSupport.idleUntil(() -> !barPage.findViewById(ResourceIds.chartEmptyText).isShown());
        BarChart bars = barPage.findViewById(ResourceIds.barChart);
        List<Float> heights = new ArrayList<>();
        for (Object set : bars.getData().getDataSets()) {
            BarDataSet bar = (BarDataSet) set;
            // The last entry of each data set is taken as this month's bar. The absolute value
            // ignores whether a set stores its bars as negative numbers.
            heights.add(Math.abs(bar.getEntryForIndex(bar.getEntryCount() - 1).getY()));
        }
        assertTrue(heights.toString(), heights.contains(1400f) && heights.contains(250f));

        // The pie: this month's spending by category, against the month's income.
        View piePage = TestSupport.sliderPage(book, com.jalralio.accountbook.views.PieChartViewHolder.class).itemView;
        PieChart pie = piePage.findViewById(ResourceIds.pieChart);
        // Waits for both chart data and for the page to stop reading No data before reading
        // entries.
        TestSupport.idleUntil(() -> pie.getData() != null && !TestSupport.textOf(piePage).contains("No data"));
        // The report button sits below the donut, clear of its slice labels.
        int[] chartAt = new int[2], buttonAt = new int[2];
        pie.getLocationInWindow(chartAt);
        piePage.findViewById(ResourceIds.reportButton).getLocationInWindow(buttonAt);
        // The button's top, in window coordinates, must be at or below the chart's bottom edge.
        assertTrue(buttonAt[1] >= chartAt[1] + pie.getHeight());
        PieEntry food = (PieEntry) pie.getData().getDataSets().get(0).getEntryForIndex(0);
        assertEquals("FOOD", food.getLabel());
        // The slice is a percentage of income: 250 * 100 / 1400 ≈ 17.86, within 0.01.
        assertEquals(250 * 100 / 1400f, food.getY(), 0.01);
    }

    /**
     * Writes one entry to the server the way another device would, dated now as yyyy-MM-dd
     * HH:mm:ss. The test fails unless the reply's meta.errorCode is -1. The sign of the amount is
     * sent as given, so the callers pass expenses as negative.
     */
    private static void post(int account, double amount, String type, int category) throws Exception {
        JSONObject reply = TestSupport.post("/item", new JSONObject().put("token", AppSession.getToken())
                .put("account_id", account).put("amount", amount).put("type", type).put("cat_id", category)
                .put("item_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
        assertEquals(-1, reply.getJSONObject("meta").getInt("errorCode"));
    }
}
