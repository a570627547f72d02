/*
 * Covers the side-menu feedback and help screens against the test server. An empty feedback
 * message is not sent and shows no dialog. A sent message is confirmed, clears the input and
 * appears both on screen and on the server. The thread holds only the user's own messages, oldest
 * first, and a blank message is refused with an error code. The help list matches the server's
 * articles, and a thumbnail opens the gallery on its picture.
 */
package com.jalralio.accountbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import app.res.ResourceIds;
import app.util.AppSession;



import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FeedbackHelpTest {

    @Before
    public void setUp() {
        TestSupport.freshProcess();
    }

    @Test
    public void aFeedbackMessageIsSentAndShowsInTheThread() throws Exception {
        ACBook book = TestSupport.continueToBook().get();
        ACFeedback feedback = fromMenu(book, ResourceIds.menuFeedback, ACFeedback.class);
        ListView thread = feedback.findViewById(ResourceIds.feedbackList);
        // Waiting for this row means the thread has been drawn before any send is tried.
        TestSupport.idleUntil(() -> rows(thread).contains("Write us your questions"));

        // An empty message is not sent.
        feedback.findViewById(ResourceIds.sendButton).performClick();
        TestSupport.idleUntil(() -> true);
        // No dialog and an empty server thread show the empty send never left the screen.
        assertNull(ShadowDialog.getLatestDialog());
        // An empty query string fetches the whole thread.
        assertEquals(0, thread("").length());

        ((EditText) feedback.findViewById(ResourceIds.messageInput)).setText("Please add a total row to reports");
        feedback.findViewById(ResourceIds.sendButton).performClick();
        // The confirmation is read from the whole text of the showing dialog's window.
        assertTrue(TestSupport.textOf(TestSupport.dialog().getWindow().getDecorView()).contains("your message was sent"));
        TestSupport.idleUntil(() -> rows(thread).contains("Please add a total row to reports"));
        assertEquals("", ((EditText) feedback.findViewById(ResourceIds.messageInput)).getText().toString());
        // It is the only message on the server, so it sits at index 0.
        assertEquals("Please add a total row to reports", thread("").getJSONObject(0).getString("feedback"));
    }

    @Test
    public void helpListsTheServersArticlesAndOpensOnesPictures() throws Exception {
        ACBook book = TestSupport.continueToBook().get();
        ACHelp help = fromMenu(book, ResourceIds.menuHelp, ACHelp.class);
        ListView list = help.findViewById(ResourceIds.helpList);
        JSONArray articles = TestSupport.get("/help?ut=c").getJSONArray("help");
        // The list must have the server's article count, and each row, in order, must contain its
        // article's title.
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == articles.length());
        for (int i = 0; i < articles.length(); i++) {
            assertTrue(TestSupport.rowText(row(list, i)).contains(articles.getJSONObject(i).getString("title")));
        }

        // "Getting started" has two pictures: the second thumbnail opens the gallery on it.
        ViewGroup thumbnails = row(list, 0).findViewById(ResourceIds.imageLayout);
        assertEquals(2, thumbnails.getChildCount());
        thumbnails.getChildAt(1).performClick();
        ACImageGallery gallery = TestSupport.next(help, ACImageGallery.class);
        ViewPager pager = gallery.findViewById(ResourceIds.image_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // Each page's image view is found by its tag, the picture's URL, here the first article's
        // second URL.
        ImageView picture = pager.findViewWithTag(articles.getJSONObject(0).getJSONArray("img_url_list").getString(1));
        // Polls until the image view holds a bitmap 640 px wide, meaning the picture has been
        // loaded.
        TestSupport.idleUntil(() -> picture.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 640);
    }

    @Test
    public void theThreadIsTheUsersOwnOldestFirstAndABlankMessageIsRefused() throws Exception {
        ACBook book = TestSupport.continueToBook().get();
        String token = AppSession.getToken();
        for (String text : new String[] {"first", "second", "third"}) {
            // Three messages from this user and one from a second confirmed user; only the first
            // three may appear in this user's thread.
            TestSupport.post("/feedback", new JSONObject().put("token", token).put("fb", text));
        }
        TestSupport.post("/feedback", new JSONObject().put("token", TestSupport.confirmedUserToken("+15550004401")).put("fb", "other"));
        JSONObject blank = TestSupport.post("/feedback", new JSONObject().put("token", token).put("fb", "   "));
        // A whitespace-only message is refused with errorCode -4000 and must not enter the thread.
        assertEquals(-4000, blank.getJSONObject("meta").getInt("errorCode"));

        ACFeedback feedback = fromMenu(book, ResourceIds.menuFeedback, ACFeedback.class);
        ListView thread = feedback.findViewById(ResourceIds.feedbackList);
        // Exactly three rows: neither the other user's message nor the blank one is listed.
        TestSupport.idleUntil(() -> thread.getAdapter().getCount() == 3);
        // (?s) lets .* cross row boundaries, so this checks only the order first, second, third.
        assertTrue(rows(thread).matches("(?s)first.*second.*third.*"));
    }

    /** Opens the book's side menu and the screen of one of its items. */
    private static <T extends BaseActivity> T fromMenu(ACBook book, int item, Class<T> type) {
        // Selecting the home item opens the side menu; its item is then found and clicked on the
        // book, and the screen it starts is returned.
        book.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        book.findViewById(item).performClick();
        return TestSupport.next(book, type);
    }

    private static View row(ListView list, int position) {
        // Inflates a fresh row view from the adapter, whatever the list has laid out.
        return list.getAdapter().getView(position, null, list);
    }

    private static String rows(ListView list) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            text.append(TestSupport.rowText(row(list, i)));
        }
        return text.toString();
    }

    /** The user's feedback thread on the server, newest first. */
    private static JSONArray thread(String query) throws Exception {
        // query is appended after the token, so a non-empty one must begin with &.
        return TestSupport.get("/feedback?token=" + AppSession.getToken() + query).getJSONArray("messages");
    }
}
