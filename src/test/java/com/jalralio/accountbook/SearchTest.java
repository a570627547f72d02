/*
 * Drives the search screen under Robolectric in two modes: as an account picker that the reports
 * screen starts for a result, and as a search over all kinds of records with one tab per kind. The
 * test first puts two accounts, one expense entry, one note and one contact into the book, using
 * the test server's HTTP endpoints. In picker mode, the picker's result is handed back to the
 * reports screen, which then opens the periodic report for the chosen account. The helpers type,
 * tab and rowOf work the same way: they change the UI, then advance the main looper, and force a
 * layout before reading child rows by their text.
 */
package com.jalralio.accountbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.res.ResourceIds;
import app.res.ViewIds;
import app.util.AppSession;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void setUp() {
        // Runs before each test, so every test starts from TestSupport.freshProcess rather than
        // from records or session state that an earlier test left behind.
        TestSupport.freshProcess();
    }

    @Test
    public void findsAccountEntryNoteAndContactAndPicksAnAccountForAReport() throws Exception {
        ACBook book = TestSupport.continueToBook().get();
        String token = AppSession.getToken();
        int bookId = AppSession.getInstance().getBookId();
        // addAccount returns the new account's id, and that id becomes the expense's account_id
        // below; the "Bank" account only needs its name to show up in search.
        int cash = TestSupport.addAccount(book, "Cash box");
        TestSupport.addAccount(book, "Bank");
        // The entry is an expense with a negative amount, dated now; the date is formatted in the
        // JVM's default time zone as year-month-day hours:minutes:seconds.
        TestSupport.post("/item", new JSONObject().put("token", token).put("account_id", cash).put("amount", -40)
                .put("type", "expense_direct").put("cat_id", 11).put("description", "Weekly groceries")
                .put("item_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
        TestSupport.post("/notes", new JSONObject().put("token", token).put("book_id", bookId).put("body", "Call the plumber").put("type", 0));
        TestSupport.post("/book/contact", new JSONObject().put("token", token).put("book_id", bookId)
                .put("name", "Zeynep").put("surname", "Kaya").put("msisdn", "+905321112244"));

        // Reports: the account's periodic report asks the search for an account and opens it for the pick.
        book.findViewById(ResourceIds.bottomBar).findViewById(ResourceIds.reportButton).performClick();
        ACReportMain reports = TestSupport.next(book, ACReportMain.class);
        reports.findViewById(ResourceIds.accountPeriodicReportButton).performClick();
        // The periodic report button starts the search for a result; the captured request keeps
        // the intent the picker must be built from.
        ShadowActivity.IntentForResult request = shadowOf(reports).getNextStartedActivityForResult();
        shadowOf(reports).getNextStartedActivity();
        ACSearch picker = Robolectric.buildActivity(ACSearch.class, request.intent).setup().get();
        // The lower-case "cash" still finds "Cash box", so the picker's matching ignores case.
        type(picker, "cash");
        rowOf(picker, "Cash box").performClick();
        // Tapping a row ends the picker at once, with the chosen account as its result.
        assertTrue(picker.isFinishing());
        // Hands the picker's result back to the reports screen, which is what the system does when
        // a started-for-result activity finishes.
        shadowOf(reports).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        Intent report = shadowOf(reports).getNextStartedActivity();
        assertEquals(ACReport2.class.getName(), report.getComponent().getClassName());
        // The report gets its filter through ActivityHolder, keyed by the paramclass extra; the
        // account name in that filter shows that the pick was carried through.
        assertEquals("Cash box", app.util.ActivityHolder.take(report.getStringExtra("paramclass")).filter.account.name);

        // The search over all kinds: entries, notes and contacts, each on its tab; no match shows the empty state.
        ACSearch.SearchArguments all = new ACSearch.SearchArguments();
        // allTypes turns on the entry, note and contact tabs; with no tab chosen yet, the first
        // query below searches accounts.
        all.allTypes = true;
        book.launchForResult(new Intent(book, ACSearch.class), all, null);
        ACSearch search = TestSupport.next(book, ACSearch.class);
        type(search, "bank");
        assertTrue(TestSupport.textOf(rowOf(search, "Bank")).contains("Bank"));
        tab(search, "Transactions");
        type(search, "grocer");
        rowOf(search, "Weekly groceries");
        tab(search, "Notes");
        type(search, "plumb");
        rowOf(search, "Call the plumber");
        // "roof" matches no note, so the list shows a single empty-state row; that row reads "No
        // account found." even on the Notes tab.
        type(search, "roof");
        rowOf(search, "No account found.");
        tab(search, "Contacts");
        type(search, "zeyn");
        rowOf(search, "Zeynep");
    }

    /** Types into the search box and lets the search's pause pass. */
    private static void type(ACSearch search, String text) {
        ((EditText) search.findViewById(ViewIds.search_input)).setText(text);
        // Moves the main looper's clock forward two seconds, so a search posted with a shorter
        // delay runs before the caller looks for rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Taps the type tab that reads the label. */
    private static void tab(ACSearch search, String label) {
        ViewGroup tabs = search.findViewById(ViewIds.type_list);
        TestSupport.idleUntil(() -> {
            // measure(0, 0) passes UNSPECIFIED specs and layout fixes a 1080-pixel width; the
            // group is laid out again on each poll so that new tab views get attached.
            tabs.measure(0, 0);
            tabs.layout(0, 0, 1080, 200);
            return find(tabs, label) != null;
        });
        // The click goes to the tab_button inside the matching tab view, not to the tab's
        // container.
        find(tabs, label).findViewById(ViewIds.tab_button).performClick();
    }

    /** The result row that shows the text, once it shows. */
    private static View rowOf(ACSearch search, String text) {
        ViewGroup list = search.findViewById(ViewIds.result_list);
        TestSupport.idleUntil(() -> {
            list.measure(0, 0);
            // Each poll lays the list out 4000 pixels tall, so many result rows get attached
            // before their text is checked.
            list.layout(0, 0, 1080, 4000);
            return find(list, text) != null;
        });
        // Looks the row up again, because the polling lambda returns only a boolean.
        return find(list, text);
    }

    /**
     * Returns the first direct child whose text contains the given text as a substring, or null;
     * for example, "Bank" would also match a row reading "Bank fees".
     */
    private static View find(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (TestSupport.textOf(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
