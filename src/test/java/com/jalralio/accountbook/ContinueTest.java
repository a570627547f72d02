/*
 * Drives a fresh install through the intro pages and continues without an account. It then checks
 * four results: the session holds a token, the server's user for that token has the local user id
 * and the small usage type, the intro is marked as shown, and the book screen is titled "My book".
 * Process state is reset before the test so no earlier session carries over.
 */
package com.jalralio.accountbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.viewpager2.widget.ViewPager2;

import app.res.ResourceIds;
import app.util.AccountSession;
import app.util.AppSession;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContinueTest {

    @Before
    public void setUp() {
        TestSupport.freshProcess();
    }

    @Test
    public void continuingWithoutAnAccountCreatesAUserAndOpensTheBook() throws Exception {
        ACIntro intro = Robolectric.buildActivity(ACIntro.class).setup().get();
        // The usage type picked here is what the server user's usage_type must read at the end of
        // the test.
        intro.findViewById(ResourceIds.smallButton).performClick();
        ViewPager2 pager = intro.findViewById(ResourceIds.introPager);
        // Jumps to the last intro page without animation, then waits until the continue button is
        // shown before tapping it.
        pager.setCurrentItem(pager.getAdapter().getItemCount() - 1, false);
        TestSupport.idleUntil(() -> intro.findViewById(ResourceIds.continueButton).isShown());

        intro.findViewById(ResourceIds.continueButton).performClick();
        ACBook book = TestSupport.next(intro, ACBook.class);

        // The token is only checked for being non-empty, then used to fetch the server's view of
        // the new user.
        String token = AppSession.getToken();
        assertFalse(token.isEmpty());
        JSONObject user = TestSupport.get("/user?token=" + token).getJSONObject("user");
        assertEquals(AppSession.getInstance().getUser().userId, user.getInt("id"));
        assertEquals("small", user.getString("usage_type"));
        assertTrue(AccountSession.isIntroShown());
        TestSupport.idleUntil(() -> "My book".contentEquals(book.getTitle()));
    }
}
