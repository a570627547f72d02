/*
 * Exercises the account ledger end to end. It adds accounts through the profile screen, enters
 * income, expense and transfer amounts on the numpad, answers the category and account pickers,
 * back-dates an entry, and edits and deletes rows. Each result is checked both in the drawn ledger
 * and in the server's entries. The form opens each picker for a result, so the helpers take the
 * started intent, build the picker activity by hand, tap a row and pass the picker's result back
 * to the form. Helpers lay out lists or inflate adapter rows directly, and actions are followed by
 * idle waits so queued work and server replies finish before the next check.
 */
package com.jalralio.accountbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Account;
import app.res.ResourceIds;
import app.util.AppSession;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EntriesTest {

    @Before
    public void setUp() {
        TestSupport.freshProcess();
    }

    @Test
    public void incomeAndExpenseChangeTheBalanceAndAnEntryIsEditedAndDeleted() throws Exception {
        ActivityController<ACBook> controller = TestSupport.continueToBook();
        ACBook book = controller.get();
        addAccount(book, "Cash", 1);
        ACAccount account = openAccount(book, "Cash");

        // An empty or zero amount is not saved: nothing is sent and no category is asked for.
        save(account);
        type(account, "0");
        save(account);
        assertEquals(null, shadowOf(account).getNextStartedActivity());
        assertEquals(0, entries(account.account.id).length());

        // Clears the 0 typed above before the real amount is entered.
        account.findViewById(ResourceIds.numpad_backspace).performClick();
        chooseType(account, "Income");
        type(account, "1000");
        save(account);
        pickCategory(account, "SALARY");
        // Waits for the new category in the ledger and for the progress indicator to go, so the
        // entry has come back from the server.
        TestSupport.idleUntil(() -> ledger(account).contains("SALARY") && !account.isProgressShowing());

        // The expense is back-dated to yesterday with the date button; its photo button shows before any category.
        chooseType(account, "Expense");
        // The photo button is checked right after the type switch, before any category has been
        // picked.
        assertTrue(account.findViewById(ResourceIds.imageButton).isShown());
        type(account, "250");
        View date = account.findViewById(ResourceIds.dateButton);
        assertTrue(date.isShown());
        date.performClick();
        // Yesterday comes from today's calendar, so on the first of a month the picker gets the
        // previous month's last day.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the date picker brings up a further dialog. The wait makes sure the latest
        // dialog is no longer the picker before that one is confirmed.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != picker);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> true);
        save(account);
        pickCategory(account, "FOOD");
        TestSupport.idleUntil(() -> ledger(account).contains("FOOD") && !account.isProgressShowing());
        // 750.00 is the 1000 income less the 250 expense.
        assertTrue(ledger(account), ledger(account).contains("$ 750.00"));
        assertEquals(2, entries(account.account.id).length());
        // Only the date part of the server's item_date is compared, so the time of day the entry
        // carries does not matter.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(yesterday.getTime()),
                entry(account.account.id, "expense_direct").getString("item_date").substring(0, 10));

        // The main screen shows the new balance when it comes back.
        account.finish();
        // Pausing and resuming the book simulates returning to it from the closed ledger.
        controller.pause().resume();
        TestSupport.idleUntil(() -> TestSupport.textOf(book.findViewById(ResourceIds.bookAccountList)).contains("750"));

        // The expense is edited to 300 through its row's edit button.
        ACAccount again = openAccount(book, "Cash");
        View food = selectRow(again, "FOOD");
        food.findViewById(ResourceIds.buttonEdit).performClick();
        // The edit form is ready once its amount field exists and shows the old 250.
        TestSupport.idleUntil(() -> again.findViewById(ResourceIds.amountField) != null
                && "250".equals(((EditText) again.findViewById(ResourceIds.amountField)).getText().toString()));
        // Three backspaces clear the three digits of 250 before 300 is typed.
        for (int i = 0; i < 3; i++) {
            again.findViewById(ResourceIds.numpad_backspace).performClick();
        }
        type(again, "300");
        save(again);
        // 700.00 is 1000 less the edited 300; the server must then hold the expense as -300.
        TestSupport.idleUntil(() -> ledger(again).contains("$ 700.00") && !again.isProgressShowing());
        assertEquals(-300, entry(again.account.id, "expense_direct").getDouble("amount"), 0.001);

        // The income is deleted after its confirmation.
        selectRow(again, "SALARY").findViewById(ResourceIds.buttonDelete).performClick();
        clickDialogButton("Delete");
        TestSupport.idleUntil(() -> !ledger(again).contains("SALARY") && !again.isProgressShowing());
        // With the income gone, only the -300 expense is left, and the ledger shows it with its
        // sign.
        assertTrue(ledger(again), ledger(again).contains("$ -300.00"));
        assertEquals(1, entries(again.account.id).length());
        again.finish();
        controller.pause().resume();
        // The main screen shows the balance without its sign.
        TestSupport.idleUntil(() -> TestSupport.textOf(book.findViewById(ResourceIds.bookAccountList)).contains("Cash\n300.00\n"));
    }

    @Test
    public void aTransferMakesBothLegsAndDeletingItRemovesBoth() throws Exception {
        ActivityController<ACBook> controller = TestSupport.continueToBook();
        ACBook book = controller.get();
        int cash = addAccount(book, "Cash", 1);
        // A euro account, made by another device of the user.
        int bank = TestSupport.post("/account", new JSONObject().put("token", AppSession.getToken())
                .put("book_id", book.currentSettings().id).put("name", "Bank").put("type_id", 1).put("unit_id", 2))
                .getJSONObject("account").getInt("id");
        book.reloadAfterChange();
        TestSupport.idleUntil(() -> TestSupport.findAccount(book, "Bank") != null);
        ACAccount account = openAccount(book, "Cash");

        chooseType(account, "Transfer");
        type(account, "400");
        save(account);
        pickAccount(account, "Bank");
        // The accounts' currencies differ: the form asks for the euro amount, offering the day's rate.
        EditText euros = account.findViewById(ResourceIds.editToAmount);
        // The converted amount is filled in asynchronously; the exchange line is read only after
        // the field has text.
        TestSupport.idleUntil(() -> euros.getText().length() > 0);
        assertTrue(visibleText(account.findViewById(ResourceIds.exchangeView)).contains("1 EUR = 1.035 USD"));
        account.findViewById(ResourceIds.buttonUse).performClick();
        TestSupport.idleUntil(() -> ledger(account).contains("Bank") && !account.isProgressShowing());
        // The cash leg leaves as -400; the bank leg receives 400 / 1.035 ≈ 386.47, checked within
        // 0.01.
        assertEquals(-400, entry(cash, "transfer").getDouble("amount"), 0.001);
        assertEquals(400 / 1.035, entry(bank, "transfer").getDouble("amount"), 0.01);

        selectRow(account, "Bank").findViewById(ResourceIds.buttonDelete).performClick();
        clickDialogButton("Delete");
        TestSupport.idleUntil(() -> !ledger(account).contains("Bank") && !account.isProgressShowing());
        // Deleting the one transfer row empties both accounts on the server.
        assertEquals(0, entries(cash).length());
        assertEquals(0, entries(bank).length());
    }

    /** Answers the account picker the form opens with the account of this name. */
    private static void pickAccount(ACAccount account, String name) {
        // The form must have started the search screen for a result; any other screen fails here.
        ShadowActivity.IntentForResult request = shadowOf(account).getNextStartedActivityForResult();
        assertEquals(ACSearch.class.getName(), request.intent.getComponent().getClassName());
        // Robolectric records a for-result start in its plain started-activity queue as well, so
        // that queue is drained too and stays clear for the next started screen.
        shadowOf(account).getNextStartedActivity();
        // The picker is built from the form's own intent, so it receives the same extras.
        ACSearch search = Robolectric.buildActivity(ACSearch.class, request.intent).setup().get();
        RecyclerView list = search.findViewById(app.res.ViewIds.result_list);
        // RecyclerView makes its rows only during layout, so the list is laid out at 720 px before
        // its children are searched.
        TestSupport.idleUntil(() -> visibleText(laidOut(list, 720)).contains(name));
        for (int i = 0; i < list.getChildCount(); i++) {
            if (visibleText(list.getChildAt(i)).contains(name)) {
                list.getChildAt(i).performClick();
                break;
            }
        }
        assertTrue(search.isFinishing());
        // Passes the picker's result code and data back to the form as if the picker had returned.
        shadowOf(account).receiveResult(request.intent, shadowOf(search).getResultCode(),
                shadowOf(search).getResultIntent());
        TestSupport.idleUntil(() -> true);
    }

    /** Opens the account's row on the main screen. */
    private static ACAccount openAccount(ACBook book, String name) {
        // The last row whose text contains the name is kept. If none matches, row stays null and
        // the click throws.
        RecyclerView rows = laidOut(book.findViewById(ResourceIds.bookAccountList), 720);
        View row = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (TestSupport.textOf(rows.getChildAt(i)).contains(name)) {
                row = rows.getChildAt(i);
            }
        }
        row.performClick();
        ACAccount account = TestSupport.next(book, ACAccount.class);
        // Returns only after the ledger's first load has finished.
        TestSupport.idleUntil(() -> !account.isProgressShowing());
        return account;
    }

    /** Adds an account the way the book's menus do: the account profile, type and name, save. */
    private static int addAccount(ACBook book, String name, int type) {
        // The profile is opened through the book, then taken as the book's next started screen.
        ACAccountProfile.openAccountProfile(book);
        ACAccountProfile profile = TestSupport.next(book, ACAccountProfile.class);
        ListView types = profile.findViewById(ResourceIds.typeList);
        // The type's label is matched in upper case against each adapter row, inflated fresh from
        // the top.
        String label = Account.typeLabel(type, true).toUpperCase();
        int position = 0;
        while (!visibleText(types.getAdapter().getView(position, null, types)).contains(label)) {
            position++;
        }
        // The click goes through the list's item-click path with the matched row view and its
        // position.
        types.performItemClick(types.getAdapter().getView(position, null, types), position, 0);
        ((EditText) profile.findViewById(ResourceIds.nameInput)).setText(name);
        profile.findViewById(ResourceIds.saveButton).performClick();
        TestSupport.idleUntil(profile::isFinishing);
        // Reloads the book and polls until the account appears, then returns its server id for
        // later server queries.
        book.reloadAfterChange();
        TestSupport.idleUntil(() -> TestSupport.findAccount(book, name) != null);
        return TestSupport.findAccount(book, name).id;
    }

    /** Taps the form's type button that reads {@code label}. */
    private static void chooseType(ACAccount account, String label) {
        // A 3000 px width gives every type button room to be laid out as a child. Matching ignores
        // case, and an unknown label fails, listing the buttons' texts.
        RecyclerView types = laidOut(account.findViewById(ResourceIds.itemTypeList), 3000);
        for (int i = 0; i < types.getChildCount(); i++) {
            android.widget.Button button = types.getChildAt(i).findViewById(ResourceIds.itemButton);
            if (label.equalsIgnoreCase(button.getText().toString())) {
                button.performClick();
                return;
            }
        }
        throw new AssertionError("no type " + label + " in " + visibleText(types));
    }

    /** Types the amount on the form's numpad. */
    private static void type(ACAccount account, String digits) {
        int[] keys = {ResourceIds.numpad_digit0, ResourceIds.numpad_digit1, ResourceIds.numpad_digit2,
                ResourceIds.numpad_digit3, ResourceIds.numpad_digit4, ResourceIds.numpad_digit5,
                ResourceIds.numpad_digit6, ResourceIds.numpad_digit7, ResourceIds.numpad_digit8,
                ResourceIds.numpad_digit9};
        for (char digit : digits.toCharArray()) {
            // Each character indexes the key table by its offset from '0', so only digits 0-9 may
            // be passed; "1000" taps 1, 0, 0, 0.
            account.findViewById(keys[digit - '0']).performClick();
        }
    }

    private static void save(ACAccount account) {
        // Taps save and lets queued work run; the caller checks what followed.
        account.findViewById(ResourceIds.saveButton).performClick();
        TestSupport.idleUntil(() -> true);
    }

    /** Answers the category picker the form opens with the category of this name. */
    private static void pickCategory(ACAccount account, String name) {
        // Same exchange as the account picker: take the for-result intent, drain the plain queue,
        // then build the picker from that intent.
        ShadowActivity.IntentForResult request = shadowOf(account).getNextStartedActivityForResult();
        assertEquals(ACCategories.class.getName(), request.intent.getComponent().getClassName());
        shadowOf(account).getNextStartedActivity();
        ACCategories categories = Robolectric.buildActivity(ACCategories.class, request.intent).setup().get();
        ListView list = categories.findViewById(ResourceIds.categoryList);
        TestSupport.idleUntil(() -> list.getAdapter().getCount() > 1);
        int row = 0;
        // Row texts are upper-cased before matching, so callers must pass upper-case names such as
        // FOOD or SALARY.
        while (!visibleText(list.getAdapter().getView(row, null, list)).toUpperCase().contains(name)) {
            row++;
        }
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
        assertTrue(categories.isFinishing());
        shadowOf(account).receiveResult(request.intent, shadowOf(categories).getResultCode(),
                shadowOf(categories).getResultIntent());
        TestSupport.idleUntil(() -> true);
    }

    /** Taps the ledger's row that reads {@code text} and returns it, drawn again with its actions. */
    private static View selectRow(ACAccount account, String text) {
        ListView list = account.findViewById(ResourceIds.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (visibleText(list.getAdapter().getView(i, null, list)).contains(text)) {
                // No row view is passed to the click, only the position. The row is then inflated
                // again so the returned view carries its edit and delete buttons.
                list.performItemClick(null, i, 0);
                return list.getAdapter().getView(i, null, list);
            }
        }
        throw new AssertionError("no row " + text + " in " + ledger(account));
    }

    /** The account's entries on the server. */
    private static JSONArray entries(int accountId) throws Exception {
        // Reads up to 50 entries. An account with none has no item array, and an empty array is
        // returned in its place so callers can still take its length.
        JSONObject reply = TestSupport.get("/account/" + accountId + "?page_size=50&token=" + AppSession.getToken());
        return reply.getJSONObject("account").optJSONArray("item") == null ? new JSONArray()
                : reply.getJSONObject("account").getJSONArray("item");
    }

    /**
     * Returns the first server entry of the given type, such as expense_direct or transfer, or
     * fails the test, listing all the account's entries.
     */
    private static JSONObject entry(int accountId, String type) throws Exception {
        JSONArray items = entries(accountId);
        for (int i = 0; i < items.length(); i++) {
            if (type.equals(items.getJSONObject(i).getString("type"))) {
                return items.getJSONObject(i);
            }
        }
        throw new AssertionError("no " + type + " in " + items);
    }

    /** Clicks the showing dialog's button that reads {@code label} (its title may read the same). */
    private static void clickDialogButton(String label) {
        // The whole dialog window is searched, and a missing button fails with its label.
        View button = button(TestSupport.dialog().getWindow().getDecorView(), label);
        if (button == null) {
            throw new AssertionError("no button " + label);
        }
        button.performClick();
        TestSupport.idleUntil(() -> true);
    }

    /**
     * Depth-first search for a text view reading exactly label; the nearest view with a click
     * listener, the text view itself or an ancestor, is returned. A matching text with no
     * clickable ancestor, such as a title, is passed over and the search goes on into the other
     * children.
     */
    private static View button(View view, String label) {
        if (view instanceof android.widget.TextView && label.contentEquals(((android.widget.TextView) view).getText())) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) {
                    return v;
                }
            }
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = button(((android.view.ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The list laid out this wide and tall enough for all its rows. */
    private static RecyclerView laidOut(RecyclerView list, int width) {
        // An exact 2000 px height means only rows that fit within it are created as children.
        list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, width, 2000);
        return list;
    }

    /** The ledger's rows as the list draws them, one text per row. */
    private static String ledger(ACAccount account) {
        ListView list = account.findViewById(ResourceIds.list);
        StringBuilder text = new StringBuilder();
        // Each adapter row is inflated fresh, and the texts are joined with | so adjacent rows
        // stay apart.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            text.append(visibleText(list.getAdapter().getView(i, null, list))).append("|");
        }
        return text.toString();
    }

    /** The texts of the visible views under this one. */
    private static String visibleText(View view) {
        // A hidden or gone view adds nothing, and neither do its children, since recursion stops
        // here.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof android.widget.TextView) {
            // Each text is followed by a space, so texts of sibling views do not run together.
            text.append(((android.widget.TextView) view).getText()).append(' ');
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                text.append(visibleText(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
