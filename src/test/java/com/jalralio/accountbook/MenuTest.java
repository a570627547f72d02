/*
 * Robolectric tests that drive the book screen's side menu, shortcut grid menus and plan banner,
 * and check that each control starts the expected activity. Each test gets an ACBook from
 * TestSupport, clicks a view, and then calls opens(), which takes the next recorded launch, checks
 * its target class and builds that activity with the same intent. Because opens() consumes each
 * launch it checks, clicks and checks must alternate one for one. Menu items that do not launch
 * anything switch the book's viewMode field in place instead.
 */
package com.jalralio.accountbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.inventory.ACPurchases;
import app.inventory.ACStockCategories;
import app.res.ResourceIds;

import com.jalralio.accountbook.inventory.ACInventory;
import com.jalralio.accountbook.inventory.ACInvoice;
import com.jalralio.accountbook.inventory.ACProductProfile;
import com.jalralio.accountbook.views.BannerViewHolder;
import com.jalralio.accountbook.views.ShortcutViewHolder;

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
        // Runs before every test, so each one starts from what freshProcess prepares rather than
        // from the screens or session of the test before it.
        TestSupport.freshProcess();
    }

    @Test
    public void theSideMenuOpensFromTheBookAndEachItemOpensItsScreen() {
        // The book is reached without signing in, which is why the plan button in the list below
        // leads to sign-up.
        ACBook book = TestSupport.continueToBook().get();
        View menu = book.findViewById(ResourceIds.mainMenu);
        assertFalse(menu.isShown());
        // The menu starts hidden; selecting the home item opens it, the same as a tap on the
        // toolbar's navigation button.
        book.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(menu.isShown());

        // Pairs of clickable view id and the activity it must start, checked in this order; two
        // entries both expect ACSettings.
        Object[][] items = {
            {ResourceIds.btnUserInfo, ACSettings.class}, {ResourceIds.menuEditBook, ACBookProfile.class},
            {ResourceIds.menuBookList, ACBookList.class}, {ResourceIds.menuCategories, ACCategories.class},
            {ResourceIds.menuHistory, ACHistory.class}, {ResourceIds.menuUpcoming, ACUpcomingItems.class},
            {ResourceIds.menuNotifications, ACNotifications.class}, {ResourceIds.menuReports, ACReportMain.class},
            {ResourceIds.menuArchive, ACBookArchive.class}, {ResourceIds.menuContacts, ACContacts.class},
            {ResourceIds.menuSettings, ACSettings.class}, {ResourceIds.menuHelp, ACHelp.class},
            {ResourceIds.menuFeedback, ACFeedback.class},
            // A guest's plan button asks to sign up first (ProTest opens the plans for a signed-in user).
            {ResourceIds.btnPlanAction, ACRegister.class},
        };
        for (Object[] item : items) {
            book.findViewById((Integer) item[0]).performClick();
            // The unchecked cast holds because every second element above is an Activity class.
            opens(book, (Class<? extends Activity>) item[1]);
        }

        // These three items start no screen; each one only changes the book's view mode, so the
        // field is checked directly.
        book.findViewById(ResourceIds.menuNotes).performClick();
        assertEquals(ACBook.ViewMode.notes, book.viewMode);
        book.findViewById(ResourceIds.menuBook).performClick();
        assertEquals(ACBook.ViewMode.items, book.viewMode);
        book.findViewById(ResourceIds.menuAccounts).performClick();
        assertEquals(ACBook.ViewMode.accounts, book.viewMode);
    }

    @Test
    public void theShortcutsAndTheirGridMenusOpenTheirScreens() throws Exception {
        ACBook book = TestSupport.signedInBook("+15550007201", 102).get();
        // Each shortcut button is paired with the screens its grid cells open, in cell order; a
        // class listed twice means two cells start the same activity.
        Object[][] menus = {
            {ResourceIds.accountsButton, new Class<?>[] {ACAccountProfile.class, ACHistory.class, ACUpcomingItems.class,
                ACBookList.class, ACSearch.class, ACBookArchive.class, ACBookArchive.class, ACCategories.class, ACReportMain.class}},
            {ResourceIds.inventoryButton, new Class<?>[] {ACProductProfile.class, ACInventory.class, ACPurchases.class,
                ACStockCategories.class, ACReportMain.class}},
            {ResourceIds.invoiceButton, new Class<?>[] {ACInvoice.class, ACInvoice.class, ACSearch.class, ACSearch.class}},
        };
        for (Object[] menu : menus) {
            Class<?>[] screens = (Class<?>[]) menu[1];
            for (int i = 0; i < screens.length; i++) {
                // The grid is fetched again for every cell because the previous cell's click is
                // followed by dismissing the dialog. Comparing the child count also asserts that
                // the grid holds exactly one cell per expected screen.
                RecyclerView cells = TestSupport.gridMenu(book, (Integer) menu[0]);
                assertEquals(screens.length, cells.getChildCount());
                cells.getChildAt(i).findViewById(app.res.R.id.button).performClick();
                // The dialog is dismissed before opens() builds the next activity.
                TestSupport.dialog().dismiss();
                opens(book, (Class<? extends Activity>) screens[i]);
            }
        }

        // The shortcut buttons sit on a slider page, found by its view holder class rather than by
        // a fixed position.
        View shortcuts = TestSupport.sliderPage(book, ShortcutViewHolder.class).itemView;
        shortcuts.findViewById(ResourceIds.accountSearchButton).performClick();
        opens(book, ACSearch.class);
        shortcuts.findViewById(ResourceIds.contactsButton).performClick();
        opens(book, ACContacts.class);
        shortcuts.findViewById(ResourceIds.notesButton).performClick();
        assertEquals(ACBook.ViewMode.notes, book.viewMode);
    }

    @Test
    public void anUnpaidUsersBannerOpensThePlans() throws Exception {
        // An unpaid user, whose slider shows the banner whose action leads to the plans screen.
        ACBook book = TestSupport.signedInBook("+15550007202", 0).get();
        TestSupport.sliderPage(book, BannerViewHolder.class).actionButton.performClick();
        opens(book, ACPro.class);
    }

    /** The screen the book started is {@code type}, and it opens and stays open. */
    private static void opens(ACBook book, Class<? extends Activity> type) {
        // Some clicks start their screen only after queued work runs, so this waits until a launch
        // has been recorded.
        TestSupport.idleUntil(() -> shadowOf(book).peekNextStartedActivity() != null);
        // Removes the launch from the queue, so the next opens() call sees only the launch that
        // follows it.
        Intent intent = shadowOf(book).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Builds the screen from the very intent the book sent and runs it through setup. A screen
        // that finishes itself during start-up then fails the check below, with its simple name as
        // the message.
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        TestSupport.idleUntil(() -> true);
        assertFalse(type.getSimpleName(), screen.isFinishing());
    }
}
