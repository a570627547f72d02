/*
 * Drives one account through create, edit, archive, unarchive, delete and restore on the real
 * screens, then checks each step twice: in the UI text and in the account as the server returns
 * it. Screens started for a result do not hand their result back here by themselves, so the test
 * captures each request and passes the result back with receiveResult. Pausing and resuming the
 * book makes ACBook.onResume reload the book, which refreshes its list.
 */
package com.jalralio.accountbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import app.res.ResourceIds;
import app.util.AppSession;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AccountLifecycleTest {

    @Before
    public void setUp() {
        TestSupport.freshProcess();
    }

    @Test
    public void anAccountIsCreatedEditedArchivedRestoredDeletedAndUndeleted() throws Exception {
        // The controller is kept so the book can be paused and resumed later to reload.
        ActivityController<ACBook> controller = TestSupport.continueToBook();
        ACBook book = controller.get();

        // Create: a type, a name and a unit; a blank name is refused.
        ACAccountProfile.openAccountProfile(book);
        ACAccountProfile profile = TestSupport.next(book, ACAccountProfile.class);
        ListView types = profile.findViewById(ResourceIds.typeList);
        // Picks the first type. Saving before a name is entered must leave the profile open.
        types.performItemClick(types.getAdapter().getView(0, null, types), 0, 0);
        profile.findViewById(ResourceIds.saveButton).performClick();
        assertFalse(profile.isFinishing());
        ((EditText) profile.findViewById(ResourceIds.nameInput)).setText("Wallet");
        pickUnit(profile, "EUR");
        profile.findViewById(ResourceIds.saveButton).performClick();
        TestSupport.idleUntil(profile::isFinishing);
        controller.pause().resume();
        View list = book.findViewById(ResourceIds.bookAccountList);
        TestSupport.idleUntil(() -> TestSupport.textOf(list).contains("Wallet"));
        // The new account's row shows its name, a zero balance with two decimals and the euro
        // sign, each on its own line.
        assertEquals("Wallet\n0.00\n€\n", TestSupport.textOf(list));
        // This is the only account at this point, so the first entry is the new one; its id reads
        // it back from the server below.
        int id = book.currentSettings().accounts.get(0).id;

        // Edit the name from the account's menu; the unit is locked once the account exists.
        ACAccount account = openFromList(book, "Wallet");
        account.findViewById(ResourceIds.btnMenuEdit).performClick();
        // Captured before the editor is built, because its intent is needed to return the editor's
        // result to the account screen.
        ShadowActivity.IntentForResult edit = shadowOf(account).getNextStartedActivityForResult();
        ACAccountProfile editor = TestSupport.next(account, ACAccountProfile.class);
        EditText name = editor.findViewById(ResourceIds.nameInput);
        TestSupport.idleUntil(() -> "Wallet".contentEquals(name.getText()));
        name.setText("Purse");
        assertFalse(editor.findViewById(ResourceIds.unitButton).isEnabled());
        editor.findViewById(ResourceIds.saveButton).performClick();
        TestSupport.idleUntil(editor::isFinishing);
        JSONObject saved = accountOnServer(id);
        assertEquals("Purse", saved.getString("name"));
        assertEquals("EUR", saved.getJSONObject("unit").getString("symbol_global"));

        // Once it receives the result, the account screen shows the new name.
        shadowOf(account).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        TestSupport.idleUntil(() -> TestSupport.textOf(account.getWindow().getDecorView()).contains("Purse"));

        // Archive it from the profile: the account screen closes, the book no longer lists it.
        account.findViewById(ResourceIds.btnMenuEdit).performClick();
        edit = shadowOf(account).getNextStartedActivityForResult();
        editor = TestSupport.next(account, ACAccountProfile.class);
        View archive = editor.findViewById(ResourceIds.archiveButton);
        TestSupport.idleUntil(archive::isShown);
        archive.performClick();
        TestSupport.idleUntil(editor::isFinishing);
        shadowOf(account).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        assertTrue(account.isFinishing());
        // On the server, status 0 is archived; below, 1 is live again and -1 is deleted.
        assertEquals(0, accountOnServer(id).getInt("status"));
        controller.pause().resume();
        TestSupport.idleUntil(() -> !TestSupport.textOf(list).contains("Purse"));

        // The archive lists it; opened from there, its own menu unarchives it.
        ACAccount archived = openFromArchive(openArchive(book), "Purse");
        archived.findViewById(ResourceIds.btnMenuArchive).performClick();
        TestSupport.clickInDialog("Unarchive");
        TestSupport.idleUntil(archived::isFinishing);
        assertEquals(1, accountOnServer(id).getInt("status"));

        // Deleted from its menu, it shows in the archive's deleted tab, which restores and opens it.
        controller.pause().resume();
        ACAccount live = openFromList(book, "Purse");
        live.findViewById(ResourceIds.btnMenuDelete).performClick();
        TestSupport.clickInDialog("Delete");
        TestSupport.idleUntil(live::isFinishing);
        assertEquals(-1, accountOnServer(id).getInt("status"));
        controller.pause().resume();
        ACBookArchive deleted = openArchive(book);
        deleted.findViewById(ResourceIds.deleted_tab_button).performClick();
        ListView rows = deleted.findViewById(ResourceIds.list_view);
        TestSupport.idleUntil(() -> TestSupport.textOf(rows).contains("Purse"));
        // Row 0 is enough because this is the only deleted account.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        TestSupport.clickInDialog("Restore");
        // Restoring opens the restored account's own screen.
        TestSupport.next(deleted, ACAccount.class);
        assertEquals(1, accountOnServer(id).getInt("status"));
        controller.pause().resume();
        TestSupport.idleUntil(() -> TestSupport.textOf(list).contains("Purse"));
    }

    /** The archive screen, from the side menu. */
    private static ACBookArchive openArchive(ACBook book) {
        // The home item toggles ACBook's side menu, where the archive entry is.
        book.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        book.findViewById(ResourceIds.menuArchive).performClick();
        return TestSupport.next(book, ACBookArchive.class);
    }

    /** The archived account's own screen, opened from the archive tab. */
    private static ACAccount openFromArchive(ACBookArchive archive, String name) {
        ListView rows = archive.findViewById(ResourceIds.list_view);
        TestSupport.idleUntil(() -> TestSupport.textOf(rows).contains(name));
        // Row 0 is the only archived account in this test.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        ACAccount account = TestSupport.next(archive, ACAccount.class);
        TestSupport.idleUntil(() -> !account.isProgressShowing());
        return account;
    }

    /** The account's own screen, opened from the book's list, loaded. */
    private static ACAccount openFromList(ACBook book, String name) {
        ViewGroup list = book.findViewById(ResourceIds.bookAccountList);
        TestSupport.idleUntil(() -> TestSupport.textOf(list).contains(name));
        // Only rows already laid out are children of the RecyclerView, so the search covers only
        // those.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (TestSupport.textOf(list.getChildAt(i)).contains(name)) {
                list.getChildAt(i).performClick();
                ACAccount account = TestSupport.next(book, ACAccount.class);
                TestSupport.idleUntil(() -> !account.isProgressShowing());
                return account;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static JSONObject accountOnServer(int id) throws Exception {
        // The response wraps the account in an "account" object. The session token is sent with
        // the request.
        return TestSupport.get("/account/" + id + "?page_size=-1&token=" + AppSession.getToken()).getJSONObject("account");
    }

    /** The unit picker the profile opens, answered with the unit of this ISO code. */
    private static void pickUnit(ACAccountProfile profile, String iso) {
        profile.findViewById(ResourceIds.unitButton).performClick();
        ShadowActivity.IntentForResult request = shadowOf(profile).getNextStartedActivityForResult();
        // Also drops the same launch from the plain started list, so that a later look for the
        // next started screen does not return the unit picker.
        shadowOf(profile).getNextStartedActivity();
        // The picker is built from the captured intent, so its result intent answers that request.
        ACUnits units = Robolectric.buildActivity(ACUnits.class, request.intent).setup().get();
        ListView list = units.findViewById(ResourceIds.unitsList);
        TestSupport.idleUntil(() -> TestSupport.textOf(list).contains(iso));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built from the adapter, so every unit is checked, not just the rows on
            // screen.
            View row = list.getAdapter().getView(i, null, list);
            if (TestSupport.rowText(row).contains(iso)) {
                list.performItemClick(row, i, i);
                break;
            }
        }
        // Tapping a unit must close the picker.
        assertTrue(units.isFinishing());
        shadowOf(profile).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(units).getResultIntent());
        TestSupport.idleUntil(() -> TestSupport.textOf(profile.findViewById(ResourceIds.currencyCode)).contains(iso));
    }
}
