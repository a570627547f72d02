package com.jalralio.accountbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import app.res.ResourceIds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Before
    public void setUp() {
        TestSupport.freshProcess();
    }

    @Test
    public void theSideMenuOpensFromTheBookAndEachItemOpensItsScreen() {
        ACBook book = TestSupport.continueToBook().get();
        View menu = book.findViewById(ResourceIds.mainMenu);
        assertFalse(menu.isShown());
        book.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(menu.isShown());

        Object[][] items = {
            {ResourceIds.btnUserInfo, ACSettings.class}, {ResourceIds.menuEditBook, ACBookProfile.class},
            {ResourceIds.menuBookList, ACBookList.class}, {ResourceIds.menuCategories, ACCategories.class},
            {ResourceIds.menuHistory, ACHistory.class}, {ResourceIds.menuUpcoming, ACUpcomingItems.class},
            {ResourceIds.menuNotifications, ACNotifications.class}, {ResourceIds.menuReports, ACReportMain.class},
            {ResourceIds.menuArchive, ACBookArchive.class}, {ResourceIds.menuContacts, ACContacts.class},
            {ResourceIds.menuSettings, ACSettings.class}, {ResourceIds.menuHelp, ACHelp.class},
            {ResourceIds.menuFeedback, ACFeedback.class},
        };
        for (Object[] item : items) {
            book.findViewById((Integer) item[0]).performClick();
            TestSupport.idleUntil(() -> shadowOf(book).peekNextStartedActivity() != null);
            Intent intent = shadowOf(book).getNextStartedActivity();
            assertEquals(((Class<?>) item[1]).getName(), intent.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity((Class<? extends Activity>) item[1], intent).setup().get();
            TestSupport.idleUntil(() -> true);
            assertFalse(screen.getClass().getSimpleName(), screen.isFinishing());
        }

        book.findViewById(ResourceIds.menuNotes).performClick();
        assertEquals(ACBook.ViewMode.notes, book.viewMode);
        book.findViewById(ResourceIds.menuAccounts).performClick();
        assertEquals(ACBook.ViewMode.accounts, book.viewMode);
    }
}
