/*
 * Opens the exchange list from the reports screen and checks it against the server's /exchange
 * rates for the book's currency. The title must name the base currency, the list must hold one row
 * per rate, and the first rate's unit symbol and inverted rate must appear.
 */
package com.jalralio.accountbook;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import app.res.ResourceIds;
import app.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExchangeTest {

    @Before
    public void setUp() {
        TestSupport.freshProcess();
    }

    @Test
    public void theExchangeListShowsTheServersRatesAgainstTheBooksCurrency() throws Exception {
        ACBook book = TestSupport.continueToBook().get();
        String base = book.currentSettings().getCurrency().symbolGlobal;
        book.findViewById(ResourceIds.menuReports).performClick();
        ACReportMain reports = TestSupport.next(book, ACReportMain.class);
        reports.findViewById(ResourceIds.exchangeListButton).performClick();
        ACExchangeList exchange = TestSupport.next(reports, ACExchangeList.class);
        assertTrue(exchange.getTitle().toString().contains(base));

        JSONArray rates = TestSupport.get("/exchange?base=" + base).getJSONArray("rates");
        ListView list = exchange.findViewById(ResourceIds.exchange_list);
        // Polls until the list holds exactly as many rows as the server returned rates.
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == rates.length());
        String shown = TestSupport.textOf(list);
        JSONObject first = rates.getJSONObject(0);
        assertTrue(shown, shown.contains(first.getString("unit_symbol")));
        // The list shows the inverse of the server rate, in the app's own amount format; a rate of
        // 0.5 would be shown as 2.
        assertTrue(shown, shown.contains(AppUtils.formatAmount(1 / first.getDouble("rate"))));
    }
}
