/*
 * Tests the contacts screens against the stub server. The first test adds, edits, links and
 * deletes one contact, walking ACContacts, ACContactProfile, ACContact and ACSearch by hand. Each
 * child screen's result intent is passed back with receiveResult, and the contact list is
 * refreshed by pausing and resuming it. The second test fills the server with contacts, then
 * restarts as a new process with ContactManager's static fields reset by reflection. It holds the
 * stub server's store lock so that no reply can arrive, and checks that the list shows stored
 * contacts before the sync replaces them. Helpers read row texts through adapters and click views
 * by their visible label.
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
import android.widget.TextView;

import app.res.ResourceIds;
import app.util.AccountSession;
import app.util.AppSession;
import app.util.ContactManager;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /**
     * The stub server that freshProcess returns; serverStore reads its store field through
     * reflection.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.freshProcess();
    }

    @Test
    public void aContactIsAddedEditedLinkedToAnAccountAndDeletedAndOneWithoutANameIsRefused() throws Exception {
        signIn("+15550003301");
        ACBook book = startApp();
        TestSupport.addAccount(book, "Shop");
        ActivityController<ACContacts> listController = openContacts(book);
        ACContacts list = listController.get();

        // The add button opens an empty profile; without a first name nothing is sent.
        list.findViewById(R.id.ImageButton01).performClick();
        // The add request is kept so the new contact's result can be delivered to the list later.
        ShadowActivity.IntentForResult add = shadowOf(list).getNextStartedActivityForResult();
        ACContactProfile profile = TestSupport.next(list, ACContactProfile.class);
        ((EditText) profile.findViewById(R.id.phone_input)).setText("+15550007788");
        profile.findViewById(R.id.save_button).performClick();
        TestSupport.idleUntil(() -> true);
        // A profile with a phone but no first name must stay open, and the server must still have
        // no contacts.
        assertFalse(profile.isFinishing());
        assertEquals(0, contactsOnServer().length());

        ((EditText) profile.findViewById(R.id.first_name_input)).setText("Ada");
        ((EditText) profile.findViewById(R.id.last_name_input)).setText("Lovelace");
        profile.findViewById(R.id.save_button).performClick();
        TestSupport.idleUntil(profile::isFinishing);
        JSONObject saved = contactsOnServer().getJSONObject(0);
        assertEquals("Ada", saved.getString("name"));
        assertEquals("+15550007788", saved.getString("msisdn"));

        // The list shows it and opens the new contact's screen.
        shadowOf(list).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(profile).getResultIntent());
        ACContact contact = TestSupport.next(list, ACContact.class);
        TestSupport.idleUntil(() -> shows(list, "Ada Lovelace"));
        TestSupport.idleUntil(() -> !contact.isProgressShowing());
        String header = TestSupport.textOf(contact.findViewById(R.id.name_text)) + TestSupport.textOf(contact.findViewById(R.id.msisdn_text));
        // The stored +15550007788 is expected back in the formatted form +1 555-000-7788.
        assertEquals("Ada Lovelace\n+1 555-000-7788\n", header);

        // Edit from the contact's profile button.
        contact.findViewById(R.id.profile_button).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(contact).getNextStartedActivityForResult();
        ACContactProfile editor = TestSupport.next(contact, ACContactProfile.class);
        EditText lastName = editor.findViewById(R.id.last_name_input);
        assertEquals("Lovelace", lastName.getText().toString());
        lastName.setText("King");
        editor.findViewById(R.id.save_button).performClick();
        TestSupport.idleUntil(editor::isFinishing);
        // The server must have the new surname before the result goes back to the contact screen.
        assertEquals("King", contactsOnServer().getJSONObject(0).getString("surname"));
        shadowOf(contact).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        assertEquals("Ada King\n", TestSupport.textOf(contact.findViewById(R.id.name_text)));
        // The list is expected to refresh on this pause and resume and show the edited name.
        listController.pause().resume();
        assertTrue(shows(list, "Ada King"));

        // Link: the search button of the accounts row picks an account, which then shows on the contact.
        ListView rows = contact.findViewById(R.id.list);
        // Before linking, no row of the contact may name the account.
        assertFalse(rowsText(rows).contains("Shop"));
        // findViewById on the list returns the first search button among its drawn rows.
        rows.findViewById(R.id.search_button).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(contact).getNextStartedActivityForResult();
        ACSearch search = TestSupport.next(contact, ACSearch.class);
        // Retried until the account's label shows in the search screen and has been clicked.
        TestSupport.idleUntil(() -> click(search.getWindow().getDecorView(), "Shop"));
        TestSupport.idleUntil(search::isFinishing);
        shadowOf(contact).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        TestSupport.idleUntil(() -> !contact.isProgressShowing());
        // The linked account must show with a zero balance; the rows' text is the failure message.
        assertTrue(rowsText(rows), rowsText(rows).contains("Shop\n$ 0.00\n"));
        JSONObject linked = TestSupport.get("/book/contact?contact_id=" + saved.getInt("id") + "&mode=normal&token=" + AppSession.getToken());
        assertEquals("Shop", linked.getJSONObject("contact").getJSONArray("linked_accounts").getJSONObject(0).getJSONObject("account").getString("name"));

        // Delete from the profile, confirmed: both screens close and the list no longer has it.
        contact.findViewById(R.id.profile_button).performClick();
        ShadowActivity.IntentForResult delete = shadowOf(contact).getNextStartedActivityForResult();
        ACContactProfile deleter = TestSupport.next(contact, ACContactProfile.class);
        deleter.findViewById(R.id.delete_button).performClick();
        // Confirms the delete dialog through its labelled button.
        assertTrue(click(TestSupport.dialog().getWindow().getDecorView(), "Delete"));
        TestSupport.idleUntil(deleter::isFinishing);
        assertEquals(0, contactsOnServer().length());
        shadowOf(contact).receiveResult(delete.intent, Activity.RESULT_OK, shadowOf(deleter).getResultIntent());
        // The deleted contact's result must close its screen as well.
        assertTrue(contact.isFinishing());
        listController.pause().resume();
        TestSupport.idleUntil(() -> !shows(list, "Ada"));
        // With no contacts left, the list must show its empty text.
        assertTrue(shows(list, "No contacts yet."));
    }

    @Test
    public void theListSyncsTheServersContactsAndTheNextRunShowsThemFromTheDatabaseBeforeTheServerAnswers() throws Exception {
        signIn("+15550003302");
        ACBook book = startApp();
        int grace = addOnServer("Grace", "Hopper", "+15550004401");
        int alan = addOnServer("Alan", "Turing", "+15550004402");

        ACContacts list = openContacts(book).get();
        TestSupport.idleUntil(() -> shows(list, "Grace Hopper") && shows(list, "Alan Turing"));

        // Meanwhile another device renames Grace and deletes Alan; then the app starts again as a new
        // process, with the database file it had.
        TestSupport.post("/book/contact", new JSONObject().put("token", AppSession.getToken()).put("id", grace)
                .put("name", "Grace").put("surname", "Brewster").put("msisdn", "+15550004401"));
        deleteOnServer(alan);
        // The ContactManager reset must follow freshProcess and come before startApp, so the new
        // run cannot reuse contacts held in memory from the first run.
        TestSupport.freshProcess();
        resetContactManager();
        ACBook again = startApp();
        ACContacts next;
        // startApp above ran while the server still answered; from here until the block ends,
        // server requests wait on this lock.
        synchronized (serverStore()) {
            // The server answers nothing while its store is held: what the list shows is stored.
            next = openContacts(again).get();
            TestSupport.idleUntil(() -> true);
            assertTrue(shows(next, "Grace Hopper"));
            assertTrue(shows(next, "Alan Turing"));
        }
        // Then the sync brings the server's changes.
        TestSupport.idleUntil(() -> shows(next, "Grace Brewster") && !shows(next, "Alan Turing"));
        assertFalse(shows(next, "Grace Hopper"));
    }

    private static boolean shows(ACContacts list, String text) {
        return rowsText(list.findViewById(R.id.expandableListView1)).contains(text);
    }

    /** A contact of the book, added by another device of the user; its id. */
    private static int addOnServer(String name, String surname, String msisdn) throws Exception {
        // The id in the reply's contact object is returned for later edits and deletes.
        return TestSupport.post("/book/contact", new JSONObject().put("token", AppSession.getToken())
                .put("book_id", AppSession.getInstance().getBookId()).put("name", name).put("surname", surname)
                .put("msisdn", msisdn)).getJSONObject("contact").getInt("id");
    }

    /** Deletes the contact as another device of the user does. */
    private static void deleteOnServer(int id) throws Exception {
        // Sent as a DELETE request on a raw connection, with the id and token in the query.
        HttpURLConnection connection = (HttpURLConnection) new URL(TestSupport.server().baseUrl()
                + "/book/contact?id=" + id + "&token=" + AppSession.getToken()).openConnection();
        connection.setRequestMethod("DELETE");
        try (InputStream in = connection.getInputStream()) {
            // The stub server reports success as meta.errorCode -1; any other code fails the test.
            assertEquals(-1, new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("meta").getInt("errorCode"));
        }
    }

    /** The server's in-memory store, which it holds while it answers a request. */
    private Object serverStore() throws ReflectiveOperationException {
        // The private store field is read by reflection; synchronizing on the returned object is
        // what holds the server's replies back.
        Field field = StubServer.class.getDeclaredField("store");
        field.setAccessible(true);
        return field.get(server);
    }

    /** The contact manager's state in memory, as a new process has it (freshProcess keeps it). */
    private static void resetContactManager() throws ReflectiveOperationException {
        // Each pair is a static field name and the value to set; a renamed field throws
        // NoSuchFieldException and fails the test.
        Object[][] fields = {{"bookId", -1}, {"cachedContacts", null}, {"phoneContacts", null},
            {"pendingContacts", null}, {"needReload", true}, {"hasUpdate", true}, {"loaded", false},
            {"changed", false}, {"view", null}};
        for (Object[] field : fields) {
            Field f = ContactManager.class.getDeclaredField((String) field[0]);
            f.setAccessible(true);
            // The null receiver works because the fields are static; boxed values such as -1 and
            // true are unwrapped by Field.set into primitive fields.
            f.set(null, field[1]);
        }
    }

    private static JSONArray contactsOnServer() throws Exception {
        return TestSupport.get("/book/contact?book_id=" + AppSession.getInstance().getBookId() + "&token=" + AppSession.getToken())
                .getJSONArray("contact");
    }

    /** The app started from its launcher with a stored session, as a new process; its book once loaded. */
    private static ACBook startApp() {
        // The start follows the launcher path: ACAppLock, then ACStart, then ACBook.
        ACAppLock lock = Robolectric.buildActivity(ACAppLock.class).setup().get();
        ACStart start = TestSupport.next(lock, ACStart.class);
        ACBook book = TestSupport.next(start, ACBook.class);
        // The method returns only once a book id is known and bookDirty is false.
        TestSupport.idleUntil(() -> AppSession.getInstance().getBookId() > 0 && !book.appState().getPeriod().sessionFlags.bookDirty);
        return book;
    }

    /** A user with a confirmed phone, signed in on this device. */
    private static void signIn(String msisdn) throws Exception {
        AppSession.setToken(TestSupport.confirmedUserToken(msisdn));
        // Recorded as shown so the start does not meet the intro.
        AccountSession.markIntroShown();
    }

    /** The side menu's Contacts, past the welcome pages and the phone-contacts offer. */
    private static ActivityController<ACContacts> openContacts(ACBook book) {
        // The home item is selected first, so the menu's Contacts entry can be clicked.
        book.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        book.findViewById(ResourceIds.menuContacts).performClick();
        ActivityController<ACContacts> controller = TestSupport.nextController(book, ACContacts.class);
        ACContacts list = controller.get();
        // A list that is not in the Welcome stage goes straight to the stage check.
        if (list.getStage() == ACContacts.Stage.Welcome) {
            list.findViewById(R.id.button).performClick();
            list.findViewById(R.id.button).performClick();
            TestSupport.idleUntil(() -> click(list.getWindow().getDecorView(), "Skip"));
        }
        // Either way, the list must end in the Default stage.
        assertEquals(ACContacts.Stage.Default, list.getStage());
        return controller;
    }

    /** The texts of all the list's rows, drawn or not. */
    private static String rowsText(ListView list) {
        StringBuilder text = new StringBuilder();
        // getView with a null convert view builds every row, so undrawn rows are read too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            text.append(texts(list.getAdapter().getView(i, null, list)));
        }
        return text.toString();
    }

    private static String texts(View view) {
        // A view that is not visible adds nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            // Each text ends with a newline, so a row holding texts A and B gives "A\nB\n".
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder text = new StringBuilder();
        // A view that is neither a TextView nor a group gives an empty string.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    /** Clicks the shown text under root that reads {@code label}, or its row that takes the click; false if none shows. */
    private static boolean click(View root, String label) {
        // A match needs a shown TextView whose whole text equals the label.
        if (root instanceof TextView && root.isShown() && label.contentEquals(((TextView) root).getText())) {
            // Walks up through parents that are Views and clicks the first one with a click
            // listener; if none has one, the search goes on among the remaining views.
            for (View target = root; target != null; target = target.getParent() instanceof View ? (View) target.getParent() : null) {
                if (target.hasOnClickListeners()) {
                    return target.performClick();
                }
            }
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                // The first subtree that clicks ends the search, so only one view is clicked even
                // if the label shows twice.
                if (click(((ViewGroup) root).getChildAt(i), label)) {
                    return true;
                }
            }
        }
        return false;
    }
}
