/*
 * Shares a book and then an account from one user to another through the app's UI, and reads the
 * outcome straight from the test server's HTTP API. Each test confirms the owner's phone in the
 * app and creates the friend as a user on the server. It also adds the friend as a contact on the
 * server, so that the contact picker lists them. After sharing, the test logs in as the friend on
 * the same device and pauses and resumes the book's controller, so the book reloads for the new
 * session. Role labels are checked together with the share_type numbers on the server: Operator is
 * 2, Admin is 1 and "Can view" is 3.
 */
package com.jalralio.accountbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.res.ResourceIds;
import app.res.StringIds;
import app.util.AppSession;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    /**
     * Each test uses its own owner and friend pair; confirmInApp types these numbers without their
     * first two characters, so +15550003001 is typed as 5550003001.
     */
    private static final String OWNER = "+15550003001";
    private static final String FRIEND = "+15550003002";
    private static final String ACCOUNT_OWNER = "+15550003003";
    private static final String ACCOUNT_FRIEND = "+15550003004";

    @Before
    public void setUp() {
        TestSupport.freshProcess();
        // The user has let the app read the phone's contacts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    @Test
    public void aBookSharedAsOperatorChangesRoleIsRemovedAndShowsForTheFriend() throws Exception {
        ActivityController<ACBook> controller = TestSupport.continueToBook();
        ACBook book = controller.get();
        // The book's id is taken before the phone is confirmed; the wait below expects the reload
        // to open the same book.
        int bookId = book.currentSettings().id;
        TestSupport.userOnServer(FRIEND, null, "secret");
        // A paid plan shares books; the stub sells none, so the server grants one.
        TestSupport.server().grantPlan(AppSession.getToken(), 2);
        // Confirming in the app makes the server's token user the owner of this book; the plan
        // granted just before lets the book be shared.
        confirmInApp(OWNER);
        // Back on the main screen, which reloads the book for the confirmed user.
        controller.pause().resume();
        // The same book id with bookDirty cleared shows that the reload for the confirmed user has
        // finished.
        TestSupport.idleUntil(() -> book.appState().getBookId() == bookId && !book.appState().getPeriod().sessionFlags.bookDirty);
        // A contact of type 1 carrying the friend's number is what the share's contact picker
        // lists.
        addContactOnServer(bookId, "Friend", FRIEND);

        book.findViewById(ResourceIds.menuBookList).performClick();
        ACBookList list = TestSupport.next(book, ACBookList.class);
        ListView rows = list.findViewById(ResourceIds.bookListView);
        TestSupport.idleUntil(() -> TestSupport.textOf(rows).contains("My book"));
        // Each row has a settings button; it opens the book's profile, where the share button is.
        bookRow(rows, "My book").findViewById(ResourceIds.settingsButton).performClick();
        ACBookProfile profile = TestSupport.next(list, ACBookProfile.class);
        // Share answers once the book has loaded.
        TestSupport.idleUntil(() -> profile.findViewById(ResourceIds.shareButton).hasOnClickListeners());

        profile.findViewById(ResourceIds.shareButton).performClick();
        pickContact(profile, "Friend");
        // The access levels: operator.
        TestSupport.dialog().findViewById(ResourceIds.operator_button).performClick();
        // Saving with Operator selected creates one share on the server, with share_type 2.
        TestSupport.dialog().findViewById(ResourceIds.save_button).performClick();
        // shared_to may be missing, and so null, until a share exists; the null check keeps the
        // poll from failing early.
        TestSupport.idleUntil(() -> shares(bookId) != null && shares(bookId).length() == 1);
        assertEquals(2, shares(bookId).getJSONObject(0).getInt("share_type"));

        // The profile reloads and lists the share with its role.
        LinearLayout shareList = profile.findViewById(ResourceIds.shareList);
        // The share row shows the friend's number and a role button labelled with the current
        // role.
        TestSupport.idleUntil(() -> shareList.getChildCount() == 1);
        View row = shareList.getChildAt(0);
        Button role = row.findViewById(ResourceIds.roleButton);
        assertEquals("Operator", role.getText().toString());
        assertTrue(TestSupport.textOf(row), TestSupport.textOf(row).contains(FRIEND));

        // Change the role to admin.
        role.performClick();
        TestSupport.dialog().findViewById(ResourceIds.admin_button).performClick();
        TestSupport.dialog().findViewById(ResourceIds.save_button).performClick();
        // The label changes only after the server accepts the change, and the stored type becomes
        // 1.
        TestSupport.idleUntil(() -> "Admin".contentEquals(role.getText()));
        assertEquals(1, shares(bookId).getJSONObject(0).getInt("share_type"));

        // Remove the share, then give it back from the same row.
        View toggle = row.findViewById(ResourceIds.shareToggle);
        // The same toggle first removes the share and then gives it back; the second tap waits
        // until isBusy clears, and the restored share keeps type 1 (Admin).
        toggle.performClick();
        TestSupport.idleUntil(() -> shares(bookId).length() == 0);
        TestSupport.idleUntil(() -> !ACBookProfile.isBusy(profile));
        toggle.performClick();
        TestSupport.idleUntil(() -> shares(bookId).length() == 1);
        assertEquals(1, shares(bookId).getJSONObject(0).getInt("share_type"));

        // The friend logs in with that phone and finds the book among the shared ones.
        String ownerToken = AppSession.getToken();
        // The owner's token is read before this login, because the login replaces the session
        // token; the DELETE below uses it.
        logIn(FRIEND, "secret");
        controller.pause().resume();
        book.findViewById(ResourceIds.menuBookList).performClick();
        ListView friendRows = TestSupport.next(book, ACBookList.class).findViewById(ResourceIds.bookListView);
        // The list text joins the section header, the book name and the sharer's number with
        // newlines, as TestSupport.textOf returns them.
        TestSupport.idleUntil(() -> TestSupport.textOf(friendRows).contains("Shared with me\nMy book\nShared by " + OWNER));

        // The friend opens it; once the owner takes it back, the friend's next start opens the friend's own book.
        friendRows.getChildAt(rowIndex(friendRows, "Shared by " + OWNER)).findViewById(ResourceIds.openButton).performClick();
        // Opening the shared book makes it the current book; the wait confirms it loaded under the
        // same id.
        controller.pause().resume();
        TestSupport.idleUntil(() -> book.appState().getBookId() == bookId && !book.appState().getPeriod().sessionFlags.bookDirty);
        // The friend's own book is the first entry of "own" in the book list; the restart below is
        // expected to fall back to it.
        int own = TestSupport.get("/booklist?token=" + AppSession.getToken()).getJSONArray("own").getJSONObject(0).getInt("id");
        // The owner takes the share back through a DELETE on the server, while the friend's
        // session is the one in the app.
        HttpURLConnection takeBack = (HttpURLConnection) new URL(TestSupport.server().baseUrl() + "/book/share?book_id=" + bookId
                + "&msisdn=" + URLEncoder.encode(FRIEND, "UTF-8") + "&token=" + ownerToken).openConnection();
        takeBack.setRequestMethod("DELETE");
        assertEquals(200, takeBack.getResponseCode());
        // A fresh process starts from ACStart; since the shared book is no longer the friend's,
        // the book that opens is the friend's own.
        TestSupport.freshProcess();
        ACBook next = TestSupport.next(Robolectric.buildActivity(ACStart.class).setup().get(), ACBook.class);
        TestSupport.idleUntil(() -> !next.appState().getPeriod().sessionFlags.bookDirty);
        assertEquals(own, next.currentSettings().id);
    }

    @Test
    public void anAccountSharedReadOnlyShowsInTheFriendsBook() throws Exception {
        ActivityController<ACBook> controller = TestSupport.continueToBook();
        ACBook book = controller.get();
        int friend = TestSupport.userOnServer(ACCOUNT_FRIEND, null, "secret");
        confirmInApp(ACCOUNT_OWNER);
        controller.pause().resume();
        // Any book id above zero, with bookDirty cleared, means a book has loaded for the
        // confirmed owner.
        TestSupport.idleUntil(() -> book.appState().getBookId() > 0 && !book.appState().getPeriod().sessionFlags.bookDirty);
        addContactOnServer(book.appState().getBookId(), "Friend", ACCOUNT_FRIEND);

        ACAccountProfile.openAccountProfile(book);
        ACAccountProfile creator = TestSupport.next(book, ACAccountProfile.class);
        ListView types = creator.findViewById(ResourceIds.typeList);
        // Picks the first account type from the list before the account is named and saved.
        types.performItemClick(types.getAdapter().getView(0, null, types), 0, 0);
        ((EditText) creator.findViewById(ResourceIds.nameInput)).setText("Cash");
        creator.findViewById(ResourceIds.saveButton).performClick();
        TestSupport.idleUntil(creator::isFinishing);
        // Pause and resume make the book reload, so the new account appears in its list.
        controller.pause().resume();

        // The account's screen, its edit menu, its share button.
        ViewGroup accounts = book.findViewById(ResourceIds.bookAccountList);
        TestSupport.idleUntil(() -> TestSupport.textOf(accounts).contains("Cash"));
        // "Cash" is the only account, so it is child 0.
        accounts.getChildAt(0).performClick();
        ACAccount account = TestSupport.next(book, ACAccount.class);
        TestSupport.idleUntil(() -> !account.isProgressShowing());
        account.findViewById(ResourceIds.btnMenuEdit).performClick();
        ACAccountProfile profile = TestSupport.next(account, ACAccountProfile.class);
        View share = profile.findViewById(ResourceIds.shareButton);
        // The share button only appears once the account profile has loaded.
        TestSupport.idleUntil(share::isShown);
        share.performClick();
        pickContact(profile, "Friend");
        // The "Can only see" choice is listed afterwards as "Can view", and the server stores it
        // as share_type 3.
        TestSupport.clickInDialog("Can only see");
        View holder = profile.findViewById(ResourceIds.shareHolder);
        TestSupport.idleUntil(() -> TestSupport.textOf(holder).contains(ACCOUNT_FRIEND));
        assertTrue(TestSupport.textOf(holder), TestSupport.textOf(holder).contains("Can view"));
        int id = book.currentSettings().accounts.get(0).id;
        // page_size=-1 is passed with the account request; shared_to lists the friend's number and
        // the share type.
        JSONObject shared = TestSupport.get("/account/" + id + "?page_size=-1&token=" + AppSession.getToken())
                .getJSONObject("account").getJSONArray("shared_to").getJSONObject(0);
        assertEquals(ACCOUNT_FRIEND, shared.getString("msisdn"));
        assertEquals(3, shared.getInt("share_type"));

        // The friend logs in with that phone; the account shows in the friend's book.
        logIn(ACCOUNT_FRIEND, "secret");
        controller.pause().resume();
        // Waits until the book belongs to the friend and has finished loading, then until the
        // shared account shows.
        TestSupport.idleUntil(() -> book.currentSettings().userId == friend
                && !book.appState().getPeriod().sessionFlags.bookDirty);
        TestSupport.idleUntil(() -> TestSupport.textOf(accounts).contains("Cash"));
        // In the friend's book, the account's privilege equals the share's type, 3.
        assertEquals(3, book.currentSettings().accounts.get(0).privilege);
    }

    /** Logs in on the register screen's login step, as a second user on this device would. */
    private static void logIn(String login, String password) {
        // Built with no intent; the login step is reached through showLoginButton, and the screen
        // finishes once login succeeds.
        ACRegister register = Robolectric.buildActivity(ACRegister.class).setup().get();
        register.findViewById(ResourceIds.showLoginButton).performClick();
        ((EditText) register.findViewById(ResourceIds.loginPhoneInput)).setText(login);
        ((EditText) register.findViewById(ResourceIds.loginPasswordInput)).setText(password);
        register.findViewById(ResourceIds.loginButton).performClick();
        TestSupport.idleUntil(register::isFinishing);
    }

    /** The contact picker the share opens, answered with the contact named {@code name}. */
    private static void pickContact(Activity from, String name) {
        // Takes the contact picker's request, and also drains the same launch from the plain
        // started queue, so a later read there sees the next launch.
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        shadowOf(from).getNextStartedActivity();
        ACContacts contacts = Robolectric.buildActivity(ACContacts.class, request.intent).setup().get();
        ListView list = contacts.findViewById(R.id.expandableListView1);
        TestSupport.idleUntil(() -> TestSupport.textOf(list).contains(name));
        int i = rowIndex(list, name);
        // Passes the adapter position as the first visible position plus the child index, and the
        // child index as the id.
        list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, i);
        assertTrue(contacts.isFinishing());
        shadowOf(from).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(contacts).getResultIntent());
    }

    /** The book list's row of the book named {@code name}. */
    private static View bookRow(ListView rows, String name) {
        // Matches the bookName view exactly, not as a substring; rows without that view, such as
        // section headers, are skipped.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = rows.getChildAt(i).findViewById(ResourceIds.bookName);
            if (title != null && name.contentEquals(title.getText())) {
                return rows.getChildAt(i);
            }
        }
        // The failure message includes all the rows' text, which shows what the list held.
        throw new AssertionError("no book " + name + " in " + TestSupport.textOf(rows));
    }

    /**
     * Returns the index among the attached children, not the adapter position, of the first row
     * whose text contains the given text.
     */
    private static int rowIndex(ListView rows, String text) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (TestSupport.textOf(rows.getChildAt(i)).contains(text)) {
                return i;
            }
        }
        throw new AssertionError("no row " + text + " in " + TestSupport.textOf(rows));
    }

    /** The app's user confirms this phone on the register screen with the server's code. */
    private static void confirmInApp(String msisdn) {
        // Stops once the name panel shows; the test does not fill in the name step.
        ACRegister register = Robolectric.buildActivity(ACRegister.class).setup().get();
        ((EditText) register.findViewById(ResourceIds.phoneInput)).setText(msisdn.substring(2));
        register.findViewById(ResourceIds.switchButton).performClick();
        TestSupport.clickInDialog(register.resolveString(StringIds.sendCodeLabel));
        TestSupport.idleUntil(() -> register.findViewById(ResourceIds.codePanel).isShown());
        EditText code = register.findViewById(ResourceIds.codeInput);
        // The server's last code for the full number, with its +1, is the one typed in.
        code.setText(TestSupport.server().lastOtp(msisdn));
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestSupport.idleUntil(() -> register.findViewById(ResourceIds.namePanel).isShown());
    }

    private static void addContactOnServer(int bookId, String name, String msisdn) throws Exception {
        TestSupport.post("/book/contact", new JSONObject().put("token", AppSession.getToken())
                .put("book_id", bookId).put("type", 1).put("name", name).put("msisdn", msisdn));
    }

    /**
     * Turns checked exceptions into an AssertionError so this can be called inside idleUntil
     * lambdas; optJSONArray gives null when shared_to is absent.
     */
    private static JSONArray shares(int bookId) {
        try {
            return TestSupport.get("/book/" + bookId + "?mode=info&token=" + AppSession.getToken()).optJSONArray("shared_to");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
