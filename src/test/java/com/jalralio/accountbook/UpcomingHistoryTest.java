/*
 * Drives the Upcoming, History and Categories screens through their UI under Robolectric. Entries
 * are made directly on the stub server by `entry` (a POST to `/item`, as another device would send
 * it), so the app has to load them itself. Most tests start with `freshProcess` and
 * `continueToBook` (a first-run anonymous book), then add a Cash account through the account
 * profile. Helpers open screens through the side menu (the home item, then a menu entry).
 * `rowWith` forces a layout and finds list rows by their text, and `shown` finds a visible view by
 * id.
 */
package com.jalralio.accountbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Schedule;
import app.model.Transaction2;
import app.res.Ids;
import app.res.ResourceIds;
import app.res.SummaryView;
import app.util.AppSession;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class UpcomingHistoryTest {

    @Before
    public void setUp() {
        TestSupport.freshProcess();
    }

    @Test
    public void aMonthlyUpcomingEntryShowsInUpcomingAndPayingItBooksItAndBringsTheNextOne() throws Exception {
        ACBook book = TestSupport.continueToBook().get();
        int cash = TestSupport.addAccount(book, "Cash");
        // An income of 500 today funds the account. The rent of -120 falls due two hours after now
        // and repeats by the monthly rule.
        entry(cash, 500, "income_direct", 2, new JSONObject().put("item_date", format(Calendar.getInstance())));
        Calendar due = Calendar.getInstance();
        due.add(Calendar.HOUR_OF_DAY, 2);
        entry(cash, -120, "expense_direct", 12, monthlyRent(due));

        ActivityController<ACUpcomingItems> upcomingController = openUpcoming(book);
        ACUpcomingItems upcoming = upcomingController.get();
        ListView list = upcoming.findViewById(ResourceIds.upcomingList);
        String shown = TestSupport.textOf(list);
        assertTrue(shown, shown.contains("Rent") && shown.contains("120") && shown.contains("Cash"));

        // The row opens the account's ledger on that entry, whose action bar marks it paid.
        ACAccount account = openEntry(upcoming, list);
        paidButton(account).performClick();
        // The balance reaches 500 - 120 = 380 only once the rent is booked as paid.
        TestSupport.idleUntil(() -> !account.isProgressShowing() && account.account.balance != null
                && account.account.balance.total == 380);

        // Back on Upcoming, the list reloads: next month's rent replaces this one.
        upcomingController.pause().stop().restart().start().resume();
        // The next due date is `due` plus one month. Only the yyyy-MM-dd day is compared, so the
        // time of day does not matter, and a single item means the paid occurrence has gone.
        Calendar next = (Calendar) due.clone();
        next.add(Calendar.MONTH, 1);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        TestSupport.idleUntil(() -> upcoming.appState().getPeriod().historyData.items.size() == 1
                && rowWith(list, "Rent") >= 0 && day.format(next.getTime()).equals(
                        day.format(((Transaction2) upcoming.appState().getPeriod().historyData.items.get(0)).dueDate)));
    }

    @Test
    public void aRepeatRuleIsSavedAgainAsItWasRead() {
        // The rule text must survive a parse and serialize round trip unchanged.
        assertEquals("2w;8w", Schedule.fromRule("2w;8w").serialize());
    }

    @Test
    public void payingAnEntryAnotherDeviceDeletedShowsTheServersError() throws Exception {
        ACBook book = TestSupport.continueToBook().get();
        int cash = TestSupport.addAccount(book, "Cash");
        entry(cash, 500, "income_direct", 2, new JSONObject().put("item_date", format(Calendar.getInstance())));
        Calendar due = Calendar.getInstance();
        due.add(Calendar.HOUR_OF_DAY, 2);
        entry(cash, -120, "expense_direct", 12, monthlyRent(due));

        ACUpcomingItems upcoming = openUpcoming(book).get();
        ACAccount account = openEntry(upcoming, upcoming.findViewById(ResourceIds.upcomingList));
        // The id of the occurrence shown on Upcoming; it is deleted on the server before the
        // ledger marks it paid.
        int occurrence = ((Transaction2) upcoming.appState().getPeriod().historyData.items.get(0)).transactionId;
        delete("/item/" + occurrence + "?token=" + AppSession.getToken());
        paidButton(account).performClick();
        String message = TestSupport.textOf(TestSupport.dialog().getWindow().getDecorView());
        // The dialog carries the server's message, which names the deleted occurrence's id.
        assertTrue(message, message.contains("Entry " + occurrence + " not found."));
    }

    @Test
    public void historyListsTheEntriesNewestFirstWithTheDaysSummaryAndAFilter() throws Exception {
        ACBook book = TestSupport.continueToBook().get();
        int cash = TestSupport.addAccount(book, "Cash");
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        String now = format(Calendar.getInstance());
        // Pay is a day older; Lunch and Bus share one timestamp string, and Bus is posted last.
        entry(cash, 1000, "income_direct", 2, new JSONObject().put("item_date", format(yesterday)).put("description", "Pay"));
        entry(cash, -250, "expense_direct", 11, new JSONObject().put("item_date", now).put("description", "Lunch"));
        entry(cash, -40, "expense_direct", 14, new JSONObject().put("item_date", now).put("description", "Bus"));

        book.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        book.findViewById(ResourceIds.menuHistory).performClick();
        ACHistory history = TestSupport.next(book, ACHistory.class);
        ListView list = history.findViewById(ResourceIds.history_list);
        TestSupport.idleUntil(() -> rowWith(list, "Pay") >= 0);
        String shown = TestSupport.textOf(list);
        // Expected order top to bottom: Bus, Lunch, Pay.
        assertTrue(shown, shown.indexOf("Bus") < shown.indexOf("Lunch") && shown.indexOf("Lunch") < shown.indexOf("Pay"));

        // Today's header opens the day's summary: 290 spent, nothing earned.
        list.performItemClick(list.getChildAt(0), 0, 0);
        View summary = TestSupport.dialog().getWindow().getDecorView();
        TestSupport.idleUntil(() -> TestSupport.textOf(summary).contains("-290.00"));
        // Its week is the one that holds today, and the next week starts seven days on.
        SummaryView days = (SummaryView) ((ViewGroup) summary.findViewById(android.R.id.content)).getChildAt(0);
        summary.findViewById(app.res.R.id.view_summary_week_btn).performClick();
        Date start = days.period.startDate;
        assertTrue(days.period.formatRange(), !start.after(new Date()) && days.period.endDate.after(new Date()));
        summary.findViewById(app.res.R.id.view_summary_next_btn).performClick();
        // The gap in days is rounded, so an hour's daylight-saving shift between the two weeks
        // still gives 7.
        assertEquals(7, Math.round((days.period.startDate.getTime() - start.getTime()) / 86400000.0));
        // Dismissed so that the next `dialog()` call waits for the filter dialog, not this one.
        TestSupport.dialog().dismiss();

        // The filter bar's filter: expenses only.
        history.findViewById(ResourceIds.btnOpenFilter).performClick();
        Dialog filter = TestSupport.dialog();
        // The type button opens another dialog, and `clickInDialog` picks EXPENSE from it.
        filter.findViewById(Ids.txn_type_button).performClick();
        TestSupport.clickInDialog("EXPENSE");
        filter.findViewById(Ids.ok_button).performClick();
        // Pay is income, so only it drops out; both expenses stay.
        TestSupport.idleUntil(() -> rowWith(list, "Pay") < 0 && rowWith(list, "Lunch") >= 0 && rowWith(list, "Bus") >= 0);
        assertTrue(TestSupport.textOf(history.findViewById(ResourceIds.filter_bar)).contains("EXPENSE"));
    }

    @Test
    public void aCustomCategoryWithABudgetIsOfferedInTheEntryFormAndAHiddenOneIsNot() throws Exception {
        ACBook book = TestSupport.continueToBook().get();
        int cash = TestSupport.addAccount(book, "Cash");
        ACCategories categories = openCategories(book);
        ListView list = categories.findViewById(ResourceIds.categoryList);
        addCategory(categories, "Pets", "300");
        TestSupport.idleUntil(() -> rowWith(list, "Pets") >= 0);
        // The budget of 300 appears on the Pets row as 300.00.
        assertTrue(TestSupport.textOf(list.getChildAt(rowWith(list, "Pets"))).contains("300.00"));

        // A built-in category's form offers its budget; its button hides it.
        Dialog form = tapRow(list, "Transport");
        assertNotNull(shown(form.getWindow().getDecorView(), ResourceIds.formAmountInput));
        // Hiding moves Transport under a Hidden row; it no longer has a row of its own.
        form.findViewById(ResourceIds.formDeleteButton).performClick();
        TestSupport.idleUntil(() -> rowWith(list, "Hidden") >= 0);
        assertTrue(rowWith(list, "Transport") < 0);
        categories.getOnBackPressedDispatcher().onBackPressed();

        // The entry form's category picker: Pets is there, Transport is not; the entry keeps Pets.
        ACAccount account = openAccount(book, "Cash");
        // The ledger's entry form may appear after loading, so the test waits until its category
        // button is visible.
        TestSupport.idleUntil(() -> shown(account.getWindow().getDecorView(), ResourceIds.categoryButton) != null);
        shown(account.getWindow().getDecorView(), ResourceIds.categoryButton).performClick();
        ACCategories picker = TestSupport.next(account, ACCategories.class);
        ListView pickList = picker.findViewById(ResourceIds.categoryList);
        TestSupport.idleUntil(() -> rowWith(pickList, "Pets") >= 0);
        assertTrue(rowWith(pickList, "Transport") < 0);
        tapRow(pickList, "Pets");
        TestSupport.idleUntil(picker::isFinishing);
        // The picker was built on its own by Robolectric, so its result is handed to the ledger by
        // hand.
        shadowOf(account).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The form shows the chosen category's name in upper case.
        TestSupport.idleUntil(() -> TestSupport.textOf(account.findViewById(ResourceIds.editForm)).contains("PETS"));
        ((EditText) account.findViewById(ResourceIds.amountField)).setText("45");
        ((EditText) account.findViewById(ResourceIds.noteField)).setText("Vet");
        account.findViewById(ResourceIds.saveButton).performClick();
        TestSupport.idleUntil(() -> account.account.items != null && account.account.items.size() == 1);
        Transaction2 vet = (Transaction2) account.account.items.get(0);
        assertEquals("Vet", vet.description);
        assertEquals("Pets", vet.category.name);
    }

    @Test
    public void aCategoryPastThePlansQuotaOpensTheUpgradeScreen() throws Exception {
        ACBook book = TestSupport.continueToBook().get();
        // Fifty categories are made straight on the server, and each reply must carry errorCode
        // -1.
        for (int i = 0; i < 50; i++) {
            JSONObject reply = TestSupport.post("/book/category", new JSONObject().put("token", AppSession.getToken())
                    .put("book_id", book.appState().getBookId()).put("name", "Group " + i));
            assertEquals(-1, reply.getJSONObject("meta").getInt("errorCode"));
        }
        ACCategories categories = openCategories(book);
        TestSupport.idleUntil(() -> rowWith(categories.findViewById(ResourceIds.categoryList), "Group 0") >= 0);
        // One more category added from the screen then leads to `ACPro` instead of being saved.
        addCategory(categories, "Pets", "");
        TestSupport.next(categories, ACPro.class);
    }

    /** The side menu's Categories, in edit mode, with its list loaded. */
    private static ACCategories openCategories(ACBook book) {
        // The home item opens the side menu, whose Categories entry is then clicked.
        book.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        book.findViewById(ResourceIds.menuCategories).performClick();
        ACCategories categories = TestSupport.next(book, ACCategories.class);
        // The built-in Transport row appearing shows the list has loaded.
        TestSupport.idleUntil(() -> rowWith(categories.findViewById(ResourceIds.categoryList), "Transport") >= 0);
        return categories;
    }

    /** The add button's form, filled in and saved. */
    private static void addCategory(ACCategories categories, String name, String budget) {
        categories.findViewById(ResourceIds.addButton).performClick();
        Dialog form = TestSupport.dialog();
        ((EditText) form.findViewById(ResourceIds.formNameInput)).setText(name);
        ((EditText) form.findViewById(ResourceIds.formAmountInput)).setText(budget);
        form.findViewById(ResourceIds.formSaveButton).performClick();
    }

    /** Taps the row that shows {@code text}; the dialog on screen afterwards. */
    private static Dialog tapRow(ListView list, String text) {
        int row = rowWith(list, text);
        // `getChildAt` takes the on-screen index, so the first visible position is subtracted from
        // the list position.
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, 0);
        TestSupport.idleUntil(() -> true);
        // The latest dialog; if the tap opened none, this may be an older dialog or null.
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /** The account's row on the book's list, tapped: its ledger with the entry form. */
    private static ACAccount openAccount(ACBook book, String name) {
        RecyclerView accounts = book.findViewById(ResourceIds.bookAccountList);
        // Lays the list out 2000 pixels tall so its rows exist as child views before they are
        // searched.
        TestSupport.layout(accounts, 2000);
        // Every row containing the name is clicked, not just the first.
        for (int i = 0; i < accounts.getChildCount(); i++) {
            if (TestSupport.textOf(accounts.getChildAt(i)).contains(name)) {
                accounts.getChildAt(i).performClick();
            }
        }
        return TestSupport.next(book, ACAccount.class);
    }

    /** The side menu's Upcoming, with its list loaded. */
    private static ActivityController<ACUpcomingItems> openUpcoming(ACBook book) {
        book.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        book.findViewById(ResourceIds.menuUpcoming).performClick();
        ActivityController<ACUpcomingItems> controller = TestSupport.nextController(book, ACUpcomingItems.class);
        ListView list = controller.get().findViewById(ResourceIds.upcomingList);
        // The Rent row appearing shows the upcoming list has loaded.
        TestSupport.idleUntil(() -> rowWith(list, "Rent") >= 0);
        return controller;
    }

    /** Taps the entry's row: the account's ledger opens with the entry selected. */
    private static ACAccount openEntry(ACUpcomingItems upcoming, ListView list) {
        int row = rowWith(list, "Rent");
        // The list position is turned into a child index, as in `tapRow`.
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, 0);
        ACAccount account = TestSupport.next(upcoming, ACAccount.class);
        // The ledger opens the entry with its paid button only after loading, so the test waits
        // for it.
        TestSupport.idleUntil(() -> paidButton(account) != null);
        return account;
    }

    /** The selected entry's Set as paid button in the ledger, once shown. */
    private static View paidButton(ACAccount account) {
        ListView ledger = account.findViewById(ResourceIds.list);
        // Called only to lay out the ledger; every row contains "", so the returned position is
        // ignored.
        rowWith(ledger, "");
        return shown(ledger, ResourceIds.buttonSetAsPaid);
    }

    /** The first view under {@code root} with this id that is shown; null when none is. */
    private static View shown(View root, int id) {
        // Depth-first, so the first match in child order wins; a view with the id that is not
        // shown is passed over, but its children are still searched.
        if (root.getId() == id && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = shown(((ViewGroup) root).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static JSONObject monthlyRent(Calendar due) throws Exception {
        // `upcoming_type` and `repeat_rule` are sent as given; the first test expects this rule to
        // bring the same entry back one month later.
        return new JSONObject().put("description", "Rent").put("upcoming_type", 1).put("repeat_rule", "m;")
                .put("deadline", format(due));
    }

    private static String format(Calendar date) {
        // Local time with no zone, down to seconds.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date.getTime());
    }

    /** An entry made by another device of the user. */
    private static void entry(int account, double amount, String type, int category, JSONObject more) throws Exception {
        // The fields are added to the caller's object, so a `JSONObject` passed in is changed.
        more.put("token", AppSession.getToken()).put("account_id", account).put("amount", amount).put("type", type)
                .put("cat_id", category);
        JSONObject reply = TestSupport.post("/item", more);
        // The test treats errorCode -1 as success.
        assertEquals(-1, reply.getJSONObject("meta").getInt("errorCode"));
    }

    private static void delete(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(TestSupport.server().baseUrl() + path).openConnection();
        connection.setRequestMethod("DELETE");
        // Only the 200 status is checked; the body is not read.
        assertEquals(200, connection.getResponseCode());
    }

    /** The list position of the first row that shows {@code text}, laid out; -1 when none does. */
    private static int rowWith(ListView list, String text) {
        // Measures the list at 720 by 4000 pixels so it creates rows for that height; rows below
        // that are not searched.
        TestSupport.layout(list, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (TestSupport.textOf(list.getChildAt(i)).contains(text)) {
                // Turns the child index into the adapter position, which `tapRow` and `openEntry`
                // convert back.
                return list.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }
}
