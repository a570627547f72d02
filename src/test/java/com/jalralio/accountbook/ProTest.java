/*
 * Robolectric tests of the paid-plan screen, the rate and share links, and the book's usage-mode
 * setting. Each test drives activities by clicks and moves to the next screen with
 * TestSupport.next. It waits on asynchronous loads with TestSupport.idleUntil, then checks both
 * what is shown and what the server stores, read back through TestSupport.get with the session
 * token. Two helpers do shared work: one opens the first account's ledger from the main screen,
 * and one reads the book's stored usage mode.
 */
package com.jalralio.accountbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.res.ResourceIds;
import app.res.ResourceIds2;
import app.res.ViewIds;
import app.util.AppConfig;
import app.util.AppSession;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.time.Duration;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ProTest {

    @Before
    public void setUp() {
        // Each test starts from the reset state that freshProcess sets up; the value it returns is
        // not needed here.
        TestSupport.freshProcess();
    }

    @Test
    public void aBookPastThePlanLimitOpensPlansThatCannotBeBoughtHereAndTheBankDetails() throws Exception {
        ACBook book = TestSupport.signedInBook("+905551230001", 0).get();
        String token = AppSession.getToken();
        JSONObject list = TestSupport.get("/booklist?token=" + token);
        // Posts books from the current owned count up to the plan limit, so the user then owns
        // exactly the limit. For example, with 1 owned and a limit of 3, it posts "Book 1" and
        // "Book 2".
        for (int i = list.getJSONArray("own").length(); i < list.getInt("limit"); i++) {
            TestSupport.post("/book", new JSONObject().put("token", token).put("name", "Book " + i));
        }
        // The profile is opened from a plain Intent with no extras; saving it is expected to lead
        // to ACPro, as the next step asserts.
        ACBookProfile profile = Robolectric.buildActivity(ACBookProfile.class, new Intent(book, ACBookProfile.class)).setup().get();
        ((EditText) profile.findViewById(ResourceIds.nameEdit)).setText("One too many");
        profile.findViewById(ResourceIds.saveButton).performClick();

        // The plans fade in; Play billing answers that it is unavailable, and the page says so.
        ACPro pro = TestSupport.next(profile, ACPro.class);
        // Advancing the main looper clock by three seconds lets the delayed fade-in steps run
        // before waiting for the error text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TestSupport.idleUntil(() -> pro.findViewById(ViewIds.errorText).isShown());
        String page = TestSupport.textOf(pro.getWindow().getDecorView());
        assertTrue(page, page.contains("Business 10\nUp to 10 users"));
        // 3 is Play Billing's BILLING_UNAVAILABLE response code; it appears after the localized
        // error label.
        assertTrue(page, page.contains(pro.resolveString(ResourceIds2.billingError) + ": 3: "));

        // A tap on a plan's Buy shows the server's bank details instead, and the user stays unpaid.
        TestSupport.tap(pro.findViewById(ViewIds.purchaseBoss10Button));
        String bank = TestSupport.textOf(TestSupport.dialog().getWindow().getDecorView());
        assertTrue(bank, bank.startsWith("Bank transfer\nThis server takes no payments.") && !bank.contains("Nothing here"));
        // Both the server's record and the app's in-memory user must still be unsubscribed.
        assertEquals(0, TestSupport.get("/user?token=" + token).getJSONObject("user").getInt("is_subscribed"));
        assertFalse(pro.appState().currentUser().isSubscribed());
    }

    @Test
    public void aPurchaseTheServerCannotVerifyUnlocksNothing() throws Exception {
        ACBook book = TestSupport.signedInBook("+15550008002", 0).get();
        // In these tests the home item is always selected before any control in the side menu is
        // clicked.
        book.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        book.findViewById(ResourceIds.btnPlanAction).performClick();
        ACPro pro = TestSupport.next(book, ACPro.class);

        // Were the store to report a purchase, its receipt goes to the server, which verifies none.
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"com.jalralio.accountbook.pron\","
                + "\"purchaseToken\":\"t1\",\"purchaseState\":0,\"acknowledged\":false}", "signature");
        // The purchase is handed to the listener directly, with response code 0 (OK), so no store
        // is involved; the receipt then goes to the server for verification.
        pro.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(), Collections.singletonList(purchase));
        String error = TestSupport.textOf(TestSupport.dialog().getWindow().getDecorView());
        assertTrue(error, error.contains("The purchase could not be verified"));
        // The on-screen error shows only the billing error label, and the screen stays open so the
        // user can try again.
        assertEquals(pro.resolveString(ResourceIds2.billingError), ((TextView) pro.findViewById(ViewIds.errorText)).getText().toString());
        assertFalse(pro.isFinishing());
        assertEquals(0, TestSupport.get("/user?token=" + AppSession.getToken()).getJSONObject("user").getInt("is_subscribed"));
    }

    @Test
    public void theMenuRatesAndSharesTheAppAndTheBookAndAccountScreensOpenSubscriptionsAndTourVideos() throws Exception {
        ACBook book = TestSupport.continueToBook().get();
        book.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        book.findViewById(ResourceIds.menuRate).performClick();
        TestSupport.clickInDialog(book.resolveString(ResourceIds2.rateAppButton));
        Intent rate = shadowOf(book).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertTrue(rate.getDataString(), rate.getDataString().startsWith("market://details?id="));

        book.findViewById(ResourceIds.btnShare).performClick();
        // The share intent is started asynchronously, so the test waits until an activity has been
        // queued before taking it.
        TestSupport.idleUntil(() -> shadowOf(book).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(book).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("I keep my accounts with Account Book. Get it here:\n" + AppConfig.getUrl,
                share.getStringExtra(Intent.EXTRA_TEXT));

        book.findViewById(ResourceIds.menuEditBook).performClick();
        ACBookProfile profile = TestSupport.next(book, ACBookProfile.class);
        profile.findViewById(ResourceIds.storeButton).performClick();
        Intent store = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The book profile's store button points at the Play subscriptions page for this package.
        assertTrue(store.getDataString(), store.getDataString().startsWith("https://play.google.com/store/account/subscriptions?package="));

        // A new account's suggestions offer the quick tour's video in the device's language.
        TestSupport.addAccount(book, "Cash");
        ACAccount account = openFirstAccount(book);
        ListView entries = account.findViewById(ResourceIds.list);
        // The suggestions button lives in the list's last row, so that row is built straight from
        // the adapter at count - 1 instead of being searched for among laid-out children.
        View footer = entries.getAdapter().getView(entries.getAdapter().getCount() - 1, null, entries);
        footer.findViewById(ResourceIds.suggestionsButton).performClick();
        TestSupport.clickInDialog(book.resolveString(ResourceIds2.quickTourTitle));
        // The vnd.youtube scheme carries the video id that the app picks.
        assertEquals("vnd.youtube:dpMVgxIRT44", shadowOf(account).getNextStartedActivity().getDataString());
    }

    @Test
    public void theUsageModeChosenOnAnEntryFormAndInTheBookSettingsIsSavedToTheBook() throws Exception {
        // The controller is kept so the book activity can be paused and resumed later in the test.
        ActivityController<ACBook> controller = TestSupport.signedInBook("+15550008001", 0);
        ACBook book = controller.get();
        int bookId = book.currentSettings().id;
        // The account is created directly on the server with type_id 2 and the book's currency.
        // The app only sees it after reloadAfterChange, which is why the next step waits for
        // exactly one account.
        TestSupport.post("/account", new JSONObject().put("token", AppSession.getToken()).put("book_id", bookId)
                .put("name", "Acme").put("type_id", 2).put("unit_id", book.currentSettings().getCurrency().currencyId));
        book.reloadAfterChange();
        TestSupport.idleUntil(() -> book.currentSettings().accounts.size() == 1);

        // The customer's entry form offers the simple mode; choosing it saves it to the book.
        ACAccount account = openFirstAccount(book);
        // The simple-mode button appears only once the entry form has loaded.
        TestSupport.idleUntil(() -> account.findViewById(ResourceIds.simpleModeButton).isShown());
        account.findViewById(ResourceIds.simpleModeButton).performClick();
        Dialog coachmark = TestSupport.dialog();
        coachmark.findViewById(ResourceIds.coachmarkSimpleButton).performClick();
        TestSupport.idleUntil(() -> !coachmark.isShowing());
        // Choosing simple mode is stored at once as um = 2; the normal mode chosen later is stored
        // as 1.
        assertEquals(2, displayMode(bookId));
        account.finish();
        // Cycles the book activity through pause and resume, as when the user returns to it from
        // the finished account screen.
        controller.pause().resume();

        // The main screen's book settings show it; the full mode chosen there is saved back.
        book.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        book.findViewById(ResourceIds.menuEditBook).performClick();
        ACBookProfile profile = TestSupport.next(book, ACBookProfile.class);
        TextView mode = profile.findViewById(ResourceIds.modeText);
        // Waiting for the alternative label shows that the profile has loaded the mode saved from
        // the entry form.
        TestSupport.idleUntil(() -> book.resolveString(ResourceIds2.displayModeAlt).contentEquals(mode.getText()));
        profile.findViewById(ResourceIds.usageModeButton).performClick();
        TestSupport.dialog().findViewById(ResourceIds.coachmarkNormalButton).performClick();
        // The label changes as soon as the mode is picked, but the server keeps 2 until the
        // profile is saved.
        assertEquals(book.resolveString(ResourceIds2.displayModeDefault), mode.getText().toString());
        profile.findViewById(ResourceIds.saveButton).performClick();
        // The profile finishing marks that the save has gone through, so the server value can be
        // read.
        TestSupport.idleUntil(profile::isFinishing);
        assertEquals(1, displayMode(bookId));
    }


    /** The first account's row on the main screen, tapped: its ledger, loaded. */
    private static ACAccount openFirstAccount(ACBook book) {
        RecyclerView rows = book.findViewById(ResourceIds.bookAccountList);
        // Builds and binds the first row's holder through the adapter rather than relying on the
        // RecyclerView's laid-out children; clicking the bound itemView runs that row's click
        // handling.
        RecyclerView.ViewHolder row = rows.getAdapter().createViewHolder(rows, rows.getAdapter().getItemViewType(0));
        rows.getAdapter().onBindViewHolder(row, 0);
        row.itemView.performClick();
        ACAccount account = TestSupport.next(book, ACAccount.class);
        // The ledger counts as loaded once its progress indicator is gone.
        TestSupport.idleUntil(() -> !account.isProgressShowing());
        return account;
    }

    /**
     * Reads the book's usage mode from the "um" property in the mode=info reply.
     */
    private static int displayMode(int bookId) throws Exception {
        return TestSupport.get("/book/" + bookId + "?mode=info&token=" + AppSession.getToken())
                .getJSONObject("props").getInt("um");
    }
}
