/*
 * Robolectric tests of notifications: the inbox screen opened from the side menu, the push
 * service, and taps on posted notifications that start the app through ACStart. Entries that raise
 * notifications are made on the server by friendAddsEntry, which shares the owner's account with a
 * friend and adds an item under the friend's token. inbox reads the owner's notifications from the
 * server, and pushTokenOnServer reads the push token the test server keeps. Push messages are
 * built as Bundles and passed to onMessageReceived, and the posted notification is read from the
 * shadow NotificationManager.
 */
package com.jalralio.accountbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.res.ResourceIds;
import app.util.AppSession;

import com.google.firebase.messaging.RemoteMessage;
import com.jalralio.accountbook.services.fcm.HDFirebaseMessagingService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Before
    public void setUp() {
        TestSupport.freshProcess();
    }

    @Test
    public void anEntryAFriendAddsShowsUnreadOpensItsAccountAndIsDeleted() throws Exception {
        ACBook book = TestSupport.continueToBook().get();
        int accountId = TestSupport.addAccount(book, "Shared cash");
        friendAddsEntry(accountId, "+15550004001", "Lunch");

        // The side menu's notifications item opens the inbox: one unread notification.
        book.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        book.findViewById(ResourceIds.menuNotifications).performClick();
        ACNotifications inbox = TestSupport.next(book, ACNotifications.class);
        ListView rows = inbox.findViewById(R.id.lstNotifications);
        TestSupport.idleUntil(() -> rows.getChildCount() == 1);
        // A row shows the entry's description, then the account name on the next line.
        assertTrue(TestSupport.textOf(rows), TestSupport.textOf(rows).contains("Lunch\nShared cash"));
        View markAll = inbox.findViewById(R.id.btnMarkAsRead);
        // The mark-all-read button shows while a notification is unread.
        assertTrue(markAll.isShown());

        // Opening it opens the entry's account and marks it read.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        ACAccount account = TestSupport.next(inbox, ACAccount.class);
        TestSupport.idleUntil(() -> "Shared cash".contentEquals(((TextView) account.findViewById(ResourceIds.title)).getText()));
        // Opening the row marks it read, which hides the mark-all button and brings the server's
        // unread count to 0.
        TestSupport.idleUntil(() -> !markAll.isShown());
        assertEquals(0, inbox().getInt("unread_count"));

        // The menu's toggle shows the rows' delete buttons; deleting removes it here and on the server.
        inbox.onOptionsItemSelected(new RoboMenuItem(R.id.action_unread));
        TestSupport.idleUntil(() -> rows.getChildAt(0).findViewById(R.id.deleteButton).isShown());
        rows.getChildAt(0).findViewById(R.id.deleteButton).performClick();
        TestSupport.idleUntil(() -> rows.getChildCount() == 0);
        assertEquals(0, inbox().getJSONArray("notification").length());
    }

    @Test
    public void aPushMessagePostsANotificationWhoseTapOpensTheEntry() throws Exception {
        ACBook book = TestSupport.continueToBook().get();
        // A new push token is kept and sent to the server.
        HDFirebaseMessagingService service = Robolectric.buildService(HDFirebaseMessagingService.class).create().get();
        service.onNewToken("push-token-1");
        assertEquals("push-token-1", HDFirebaseMessagingService.getPushToken());
        // The token reaches the server asynchronously, so the test waits for it to be stored.
        TestSupport.idleUntil(() -> "push-token-1".equals(pushTokenOnServer(AppSession.getToken())));

        int accountId = TestSupport.addAccount(book, "Shared cash");
        int entryId = friendAddsEntry(accountId, "+15550004002", "Taxi");
        // The friend's entry gave the owner a notification; its id goes into the push so that the
        // tap can mark it read.
        int notificationId = inbox().getJSONArray("notification").getJSONObject(0).getInt("id");

        // The server's push, as Firebase hands it to the service.
        Bundle push = new Bundle();
        // The gcm.n. keys form the notification part that RemoteMessage carries; the last test
        // shows that without gcm.n.e nothing is posted.
        push.putString("gcm.n.e", "1");
        push.putString("gcm.n.title", "New entry");
        push.putString("gcm.n.body", "Taxi");
        // The remaining keys are data that the tap carries: the event type and the ids of the
        // notification, account and entry, all as strings.
        push.putString("type", "ITEM_ADDED");
        push.putString("notification_id", "" + notificationId);
        push.putString("acc_id", "" + accountId);
        push.putString("txn_id", "" + entryId);
        service.onMessageReceived(new RemoteMessage(push));
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The service posts its notification under id 1.
        android.app.Notification posted = shadowOf(manager).getNotification(1);
        assertEquals("New entry", shadowOf(posted).getContentTitle().toString());
        assertEquals("Taxi", shadowOf(posted).getContentText().toString());

        // The tap starts the app, whose main screen opens the entry's account and marks it read.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        ACStart start = Robolectric.buildActivity(ACStart.class, tap).setup().get();
        ACBook main = TestSupport.next(start, ACBook.class);
        // The main screen goes on to open the account while staying open itself, as the
        // isFinishing check below shows.
        ACAccount account = TestSupport.next(main, ACAccount.class);
        TestSupport.idleUntil(() -> "Shared cash".contentEquals(((TextView) account.findViewById(ResourceIds.title)).getText()));
        // optInt with -1 lets the wait keep polling while unread_count is missing.
        TestSupport.idleUntil(() -> inbox().optInt("unread_count", -1) == 0);
        assertFalse(main.isFinishing());
    }

    @Test
    public void aDataOnlyPushPostsNothingAndAFeedbackReplyOpensTheFeedbackScreen() {
        TestSupport.continueToBook();
        HDFirebaseMessagingService service = Robolectric.buildService(HDFirebaseMessagingService.class).create().get();
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Bundle push = new Bundle();
        push.putString("type", "FEEDBACK_REPLIED");
        // This push has only a data key and no notification part, so nothing is posted.
        service.onMessageReceived(new RemoteMessage(push));
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        // The same type with a notification part added is posted under id 1, and its tap leads
        // through the main screen to ACFeedback.
        push.putString("gcm.n.e", "1");
        push.putString("gcm.n.body", "We answered your message");
        service.onMessageReceived(new RemoteMessage(push));
        Intent tap = shadowOf(shadowOf(manager).getNotification(1).contentIntent).getSavedIntent();
        ACStart start = Robolectric.buildActivity(ACStart.class, tap).setup().get();
        TestSupport.next(TestSupport.next(start, ACBook.class), ACFeedback.class);
    }

    /** The owner shares the account to a friend (as SharingTest does on its screens), who adds an entry on it. */
    private static int friendAddsEntry(int accountId, String friend, String description) throws Exception {
        String friendToken = TestSupport.confirmedUserToken(friend);
        // The owner's token shares the account with the friend's number; the friend then posts an
        // item of 12 on it, and the item's id is returned.
        TestSupport.post("/share", new JSONObject().put("token", AppSession.getToken()).put("account_id", accountId)
                .put("msisdn", friend).put("share_type", 2));
        return TestSupport.post("/item", new JSONObject().put("token", friendToken).put("account_id", accountId)
                .put("amount", 12).put("description", description)).getJSONObject("item").getInt("id");
    }

    private static JSONObject inbox() {
        // Failures are wrapped in AssertionError, so the idleUntil conditions can call this
        // without handling a checked exception.
        try {
            return TestSupport.get("/notification?token=" + AppSession.getToken());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The push token the server keeps for the user (it has no endpoint that shows it). */
    private static String pushTokenOnServer(String token) {
        try {
            // This reads the server object's private store field, finds the user by session token
            // through its private userByToken, and returns that user's notifToken.
            java.lang.reflect.Field field = TestSupport.server().getClass().getDeclaredField("store");
            field.setAccessible(true);
            Object store = field.get(TestSupport.server());
            java.lang.reflect.Method user = store.getClass().getDeclaredMethod("userByToken", String.class);
            user.setAccessible(true);
            Object found = user.invoke(store, token);
            field = found.getClass().getDeclaredField("notifToken");
            field.setAccessible(true);
            return (String) field.get(found);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
