/*
 * Checks which screen each start path leads to. A first run goes from the lock screen through
 * ACStart to the intro. A stored token that the server knows opens the book for that user and
 * sends the device's time zone offset to the server. A token the server does not know ends at the
 * intro. Other tests cover the intro's page count in each mode, and the account list opening when
 * built directly.
 */
package com.jalralio.accountbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import app.res.ResourceIds;
import app.util.AccountSession;
import app.util.AppSession;

import java.util.TimeZone;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        TestSupport.freshProcess();
    }

    @Test
    public void firstRunGoesFromTheLauncherThroughStartToTheIntro() {
        // With no passcode stored, the lock screen finishes at once and hands over to ACStart.
        ACAppLock lock = Robolectric.buildActivity(ACAppLock.class).setup().get();
        assertTrue(lock.isFinishing());
        ACStart start = TestSupport.next(lock, ACStart.class);
        ACIntro intro = TestSupport.next(start, ACIntro.class);

        ViewPager2 pager = intro.findViewById(ResourceIds.introPager);
        assertEquals(4, pager.getAdapter().getItemCount());
        // Jumps to the last of the four pages without animation; the continue and login buttons
        // show there.
        pager.setCurrentItem(3, false);
        TestSupport.idleUntil(() -> intro.findViewById(ResourceIds.continueButton).isShown());
        assertTrue(intro.findViewById(ResourceIds.loginButton).isShown());
        assertEquals(View.VISIBLE, intro.findViewById(ResourceIds.topLoginButton).getVisibility());
    }

    @Test
    public void aPersonalBookHasOneIntroPageWithItsButtons() {
        ACIntro intro = Robolectric.buildActivity(ACIntro.class).setup().get();
        // Choosing personal cuts the intro down to a single page.
        intro.findViewById(ResourceIds.personalButton).performClick();
        assertEquals(1, ((ViewPager2) intro.findViewById(ResourceIds.introPager)).getAdapter().getItemCount());
        TestSupport.idleUntil(() -> intro.findViewById(ResourceIds.continueButton).isShown());
    }

    @Test
    public void aStoredSessionOpensTheBookWithItsUser() throws Exception {
        String token = TestSupport.confirmedUserToken("+15550004001");
        int id = TestSupport.get("/user?token=" + token).getJSONObject("user").getInt("id");
        AppSession.setToken(token);
        // Marking the intro as shown keeps the start from going to the intro, so a valid token
        // leads to the book.
        AccountSession.markIntroShown();
        TimeZone zone = TimeZone.getDefault();
        // The default time zone is JVM-wide, so it is put back in the finally block; Tokyo is
        // expected to reach the server as "+0900".
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            ACAppLock lock = Robolectric.buildActivity(ACAppLock.class).setup().get();
            ACStart start = TestSupport.next(lock, ACStart.class);
            TestSupport.next(start, ACBook.class);
            assertEquals(id, AppSession.getInstance().getUser().userId);
            TestSupport.idleUntil(() -> "+0900".equals(timezoneOnServer(token)));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private static String timezoneOnServer(String token) {
        // Exceptions are wrapped so that the call can be used inside the idleUntil lambda.
        try {
            return TestSupport.get("/user?token=" + token).getJSONObject("user").getString("timezone");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theAccountListStartsWhenOpenedByName() {
        // A blank User gives the account list a session to open with.
        AppSession.getInstance().setUser(new app.model.User());
        ACAccountList list = Robolectric.buildActivity(ACAccountList.class).setup().get();
        assertFalse(list.isFinishing());
        assertTrue(list.findViewById(ResourceIds.accountListView).isShown());
    }

    @Test
    public void aSessionTheServerNoLongerKnowsStartsAtTheIntro() {
        // "forgotten" is a token the server never issued, so ACStart falls back to the intro even
        // though the intro was marked as shown.
        AppSession.setToken("forgotten");
        AccountSession.markIntroShown();

        ACStart start = Robolectric.buildActivity(ACStart.class).setup().get();
        TestSupport.next(start, ACIntro.class);
    }
}
