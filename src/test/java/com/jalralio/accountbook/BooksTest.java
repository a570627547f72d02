/*
 * Exercises the book screens against the stub server. In one test another user renames a book and
 * shares it to this user's confirmed phone; the list must show it beside "My book". A new book is
 * then created through the profile, where an empty name is refused first, and the new book opens
 * as the current one. The other test renames the current book and changes its unit, then fills the
 * user's book limit on the server so that saving one more opens ACPro. pickCurrency answers the
 * profile's unit picker by running ACUnits itself, and the other helpers read the server's book
 * list or confirm a phone by OTP.
 */
package com.jalralio.accountbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import app.res.ResourceIds;
import app.util.AppSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BooksTest {

    /**
     * Used both as the signed-in user's confirmed phone and as the number the other user shares
     * to.
     */
    private static final String PHONE = "+905551110001";

    @Before
    public void setUp() {
        TestSupport.freshProcess();
    }

    @Test
    public void theListShowsOwnAndSharedBooksAndANewBookOpensOnTheMainScreen() throws Exception {
        ActivityController<ACBook> controller = TestSupport.continueToBook();
        ACBook book = controller.get();
        // The share below is addressed by phone number, so this user's number is confirmed first.
        confirmPhone(AppSession.getToken(), PHONE);
        String other = TestSupport.confirmedUserToken("+905551110002");
        // The other user's first own book, renamed before it is shared.
        int shop = ownBooks(other).getJSONObject(0).getInt("id");
        TestSupport.post("/book/" + shop, new JSONObject().put("token", other).put("name", "Shop"));
        TestSupport.post("/book/share", new JSONObject().put("token", other).put("book_id", shop)
                .put("msisdn", PHONE).put("type", 2).put("privilege", new JSONObject()));

        book.findViewById(ResourceIds.menuBookList).performClick();
        // The controller is kept, not just the activity, so the list can be paused and resumed
        // later.
        ActivityController<ACBookList> listController = TestSupport.nextController(book, ACBookList.class);
        ACBookList list = listController.get();
        TestSupport.idleUntil(() -> TestSupport.textOf(list.findViewById(ResourceIds.bookListView)).contains("Shop"));
        assertTrue(TestSupport.textOf(list.findViewById(ResourceIds.bookListView)).contains("My book"));

        shadowOf(list).clickMenuItem(ResourceIds.actionNew);
        ACBookProfile profile = TestSupport.next(list, ACBookProfile.class);
        profile.findViewById(ResourceIds.saveButton).performClick();
        // With no name, saving must keep the profile open.
        assertFalse("an empty name is not saved", profile.isFinishing());

        ((EditText) profile.findViewById(ResourceIds.nameEdit)).setText("Home");
        pickCurrency(profile, "EUR");
        profile.findViewById(ResourceIds.startDayButton).performClick();
        // Start day 5, which the server stores under props.sd as checked below.
        TestSupport.clickInDialog("5");
        profile.findViewById(ResourceIds.saveButton).performClick();
        TestSupport.idleUntil(profile::isFinishing);

        // Index 1 expects the created book to follow the user's first own book in the server's
        // list.
        JSONObject created = ownBooks(AppSession.getToken()).getJSONObject(1);
        assertEquals("Home", created.getString("name"));
        assertEquals("EUR", created.getJSONObject("props").getJSONObject("unit").getString("symbol_global"));
        assertEquals(5, created.getJSONObject("props").getInt("sd"));

        // Back on the list, the new book opens as the current one.
        listController.pause().resume();
        ListView rows = list.findViewById(ResourceIds.bookListView);
        TestSupport.idleUntil(() -> TestSupport.textOf(rows).contains("Home"));
        rowOf(rows, "Home").findViewById(ResourceIds.openButton).performClick();
        // Opening a book closes the list; the main screen then shows that book's title once it is
        // resumed.
        assertTrue(list.isFinishing());
        controller.pause().resume();
        TestSupport.idleUntil(() -> "Home".contentEquals(book.getTitle()));
    }

    @Test
    public void renamingAndChangingTheUnitIsSavedAndTheLimitOpensTheUpgrade() throws Exception {
        ActivityController<ACBook> controller = TestSupport.continueToBook();
        ACBook book = controller.get();
        int id = book.currentSettings().id;

        Intent intent = new Intent(book, ACBookProfile.class).putExtra("book_id", id);
        ACBookProfile profile = Robolectric.buildActivity(ACBookProfile.class, intent).setup().get();
        EditText name = profile.findViewById(ResourceIds.nameEdit);
        // Waits until the book's current name has reached the field before typing the new one.
        TestSupport.idleUntil(() -> "My book".contentEquals(name.getText()));
        name.setText("Family");
        pickCurrency(profile, "GBP");
        profile.findViewById(ResourceIds.saveButton).performClick();
        TestSupport.idleUntil(profile::isFinishing);
        JSONObject saved = TestSupport.get("/book/" + id + "?mode=info&token=" + AppSession.getToken());
        assertEquals("Family", saved.getString("name"));
        assertEquals("GBP", saved.getJSONObject("props").getJSONObject("unit").getString("symbol_global"));
        controller.pause().resume();
        TestSupport.idleUntil(() -> "Family".contentEquals(book.getTitle()));

        // The server refuses a book past the user's limit; the app shows the upgrade page.
        int free = ownBooksLimit(AppSession.getToken()) - ownBooks(AppSession.getToken()).length();
        for (int i = 0; i < free; i++) {
            TestSupport.post("/book", new JSONObject().put("token", AppSession.getToken()).put("name", "Book " + i));
        }
        // Unlike the rename above, this profile has no book_id extra, so saving asks for a new
        // book.
        ACBookProfile extra = Robolectric.buildActivity(ACBookProfile.class, new Intent(book, ACBookProfile.class)).setup().get();
        ((EditText) extra.findViewById(ResourceIds.nameEdit)).setText("One too many");
        extra.findViewById(ResourceIds.saveButton).performClick();
        TestSupport.idleUntil(() -> shadowOf(extra).peekNextStartedActivity() != null);
        // The refused save must start ACPro and leave the profile open.
        assertEquals(ACPro.class.getName(), shadowOf(extra).getNextStartedActivity().getComponent().getClassName());
        assertFalse(extra.isFinishing());
    }

    /** The currency picker the profile opens, answered with the unit of this ISO code. */
    private static void pickCurrency(ACBookProfile profile, String iso) {
        profile.findViewById(ResourceIds.defaultUnitButton).performClick();
        ShadowActivity.IntentForResult request = shadowOf(profile).getNextStartedActivityForResult();
        // Drains the same request from the plain started-activity queue, which records it too.
        shadowOf(profile).getNextStartedActivity();
        // Robolectric does not run the started picker, so ACUnits is built here from the request
        // intent.
        ACUnits units = Robolectric.buildActivity(ACUnits.class, request.intent).setup().get();
        ListView list = units.findViewById(ResourceIds.unitsList);
        // Waits until the unit rows have loaded before searching them.
        TestSupport.idleUntil(() -> TestSupport.textOf(list).contains(iso));
        // Rows are built from the adapter rather than read as children, so undrawn rows are
        // searched too; the first row whose text contains the code is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            if (TestSupport.rowText(row).contains(iso)) {
                list.performItemClick(row, i, i);
                break;
            }
        }
        // Choosing a unit must finish the picker; its result intent is then handed back to the
        // profile as the answer to the request.
        assertTrue(units.isFinishing());
        shadowOf(profile).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(units).getResultIntent());
    }

    private static android.view.View rowOf(ListView rows, String text) {
        // Unlike pickCurrency, this helper searches only the drawn children; a row that is not
        // laid out fails with an AssertionError.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (TestSupport.textOf(rows.getChildAt(i)).contains(text)) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static void confirmPhone(String token, String msisdn) throws Exception {
        TestSupport.post("/otp", new JSONObject().put("token", token).put("msisdn", msisdn));
        // The code comes from the stub server's record of the last OTP sent to this number.
        TestSupport.post("/otp/check", new JSONObject().put("token", token).put("code", TestSupport.server().lastOtp(msisdn)));
    }

    private static JSONArray ownBooks(String token) throws Exception {
        return TestSupport.get("/booklist?token=" + token).getJSONArray("own");
    }

    private static int ownBooksLimit(String token) throws Exception {
        // Read from the same booklist reply that gives the own array.
        return TestSupport.get("/booklist?token=" + token).getInt("limit");
    }
}
