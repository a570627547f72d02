/*
 * Shows the signed-in user's notifications in a pull-to-refresh list and acts on them.
 * loadNotifications fetches one page from storage and replaces the shared notificationList field.
 * The adapter, the click handler and countUnread all read that field. appState().pendingCount
 * holds the unread total and decides whether the mark-all button is visible. Opening a
 * notification goes through the static openNotification, which picks an account, entry, book or
 * feedback screen and then marks the item read. Storage callbacks post their UI changes with
 * runOnUiThread. storePendingNotification turns push-message intent extras into a Notification
 * parked in HDFirebaseMessagingService.pendingRequest.
 */
package com.jalralio.accountbook;

import I0.DefterApi;
import app.model.Account;
import app.model.ApiResponse;
import app.model.Notification;
import app.model.NotificationList;
import app.model.Transaction2;
import res.R;
import app.util.AppUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalralio.accountbook.services.fcm.HDFirebaseMessagingService;

public class ACNotifications extends BaseActivity {
    private ListView lstNotifications = null;
    private ArrayAdapter notificationAdapter = null;
    private SwipeRefreshLayout swipeRefreshLayout = null;

    // When set, rows show a delete button and item clicks are ignored
    private boolean unreadOnly = false;
    /**
     * Passed as the start offset on every load. Nothing in this class changes it, so each load
     * asks for the same first page of 50.
     */
    private int offset = 0;

    /**
     * Starts as an empty instance so the adapter constructor can take its notifications list
     * before the first load finishes. Each successful load replaces it.
     */
    private NotificationList notificationList = new NotificationList();

    /**
     * Asks storage to delete the notification by id. Only on a successful response does it drop
     * the same object from the in-memory list and redraw, so a failed delete leaves the row in
     * place.
     */
    private void deleteNotification(final Notification notification) {
        getStorage().deleteNotification(notification.id, new DefterApi.Callback() {
            @Override
            public void onResult(Object data) {
                handleResponse((ApiResponse)data);
            }

            public void handleResponse(final ApiResponse response) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // A null response, such as from a failed request, is treated the same as
                        // an unsuccessful one and changes nothing.
                        if (response != null && response.isSuccess()) {
                            if (notificationList != null && notificationList.notifications != null) {
                                notificationList.notifications.remove(notification);
                                notificationAdapter.clear();
                                notificationAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Loads the first page of notifications and refreshes the unread count, mark-all button and
     * list.
     */
    private void loadNotifications() {
        // The progress indicator doubles as an in-flight flag, so a swipe refresh during a running
        // load does not start a second request.
        if (isProgressShowing())
            return;

        setProgressVisible(true);
        // Requests up to 50 notifications starting at offset. The result arrives in the callback
        // below as a NotificationList, or null.
        getStorage().getNotifications(offset, 50, new DefterApi.Callback() {
            @Override
            public void onResult(Object data) {
                handleLoaded((NotificationList) data);
            }

            public void handleLoaded(final NotificationList recvd) {
                setProgressVisible(false);
                final ACNotifications that = ACNotifications.this;
                that.runOnUiThread(new Runnable() {
                    public void run() {
                        // The swipe spinner is stopped whether the load succeeded or not.
                        that.swipeRefreshLayout.setRefreshing(false);

                        if (recvd != null && recvd.isSuccess()) {
                            // Replacing the whole object means later clicks and redraws use the
                            // new page, and the server's unreadCount becomes the pending count.
                            notificationList = recvd;
                            that.lstNotifications.setVisibility(View.VISIBLE);

                            // Uses the server-reported unread total rather than counting the
                            // loaded page, which may hold only part of the notifications.
                            appState().pendingCount = notificationList.unreadCount;
                            updateMarkAllButton();

                            notificationList.notifications.size();
                            notificationAdapter.clear();
                            notificationAdapter.notifyDataSetChanged();

                            BaseActivity.logEvent("Notifications", "unread-count:" + notificationList.unreadCount);
                        } else
                            showError(recvd, "Notifications");
                    }
                });
            }
        });
    }

    /**
     * Static and given any BaseActivity, so it can open a notification from outside this screen. A
     * null activity skips navigation but still sends the mark-read request.
     */
    public static void openNotification(BaseActivity activity, final Notification notification) {
        int bookId = 0;
        int accountId = 0;
        int transactionId = 0;

        switch (notification.type) {
            case ITEM_ADDED:
            case ITEM_DELETED:
            case ITEM_EDITED:
            case UPCOMING:
            case ACCOUNT_SHARED: {
                // Item, upcoming and account-shared notifications open a specific entry only when
                // both an account and a transaction are set and the item was not deleted. For
                // example, an ITEM_DELETED notice with accountId 7 and transactionId 12 opens
                // account 7 instead of the entry.
                if (notification.accountId > 0 && notification.transactionId != -1 && notification.type != Notification.NotificationType.ITEM_DELETED) {
                    accountId = notification.accountId;
                    transactionId = notification.transactionId;
                } else if (notification.accountId > 0) {
                    accountId = notification.accountId;
                }
                break;
            }
            case BOOK_SHARED: {
                if (notification.bookId > 0)
                    bookId = notification.bookId;
                break;
            }
            default: {
                if (notification.accountId > 0)
                    accountId = notification.accountId;
                break;
            }
        }

        if (activity != null) {
            if (accountId > 0) {
                Account account = notification.getAccount();
                // transactionId stays 0 when no entry was chosen. A notification whose
                // transactionId is 0 therefore also falls through to the account screen.
                if (transactionId != 0) {
                    Transaction2 transaction = notification.getTransaction();
                    transaction.account = account;
                    ACAccount.launchEntry(transaction, activity);
                    logEvent("Notifications", "log:show-item");
                } else {
                    ACAccount.launchAccount(account, activity);
                    logEvent("Notifications", "log:show-account");
                }
            } else if (bookId > 0) {
                // Book targets are checked only when no account was chosen. selectAndFinish
                // switches to the book and closes the calling activity.
                selectAndFinish(activity, bookId);
            } else if (notification.type.equals(Notification.NotificationType.FEEDBACK_REPLIED)) {
                activity.startActivity(new Intent(activity, ACFeedback.class));
                logEvent("Notifications", "log:show-feedback");
            }
        }

        // Uses read != 1, so any value other than 1 is sent for marking. The call goes through
        // AppUtils.getStore() because this method is static and has no getStorage() of its own.
        if (notification.read != 1) {
            final BaseActivity baseActivity = activity;
            AppUtils.getStore().markNotificationsRead(notification.id, new DefterApi.Callback() {
                @Override
                public void onResult(Object data) {
                    handleMarkRead((ApiResponse)data);
                }

                public void handleMarkRead(final ApiResponse response) {
                    // With a null activity there is no thread to post to, so the local read flag
                    // is left unchanged even when the server call succeeds.
                    if (baseActivity !=null)
                        baseActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (response != null && response.isSuccess()) {
                                    notification.read = 1;
                                }
                            }
                        });
                }
            });
        }
    }

    /**
     * Looks the list view up by id again instead of using the field; both refer to the same layout
     * view.
     */
    private void setupItemClick() {
        ListView lstNotifications = (ListView) findViewById(R.id.lstNotifications);
        lstNotifications.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                // The bounds check guards against a click arriving while notificationList holds
                // fewer rows than the list view last drew.
                if (!unreadOnly && position < AppUtils.sizeOf(notificationList.notifications)) {
                    final Notification notification = notificationList.notifications.get(position);
                    // Marks the item read on the server before opening it. The local flag and
                    // pending count change only in the callback. openNotification then checks read
                    // again, and read may still be 0 at that point.
                    if (notification.read == 0) {
                        getStorage().markNotificationsRead(notification.id, new DefterApi.Callback() {
                            @Override
                            public void onResult(Object data) {
                                handleRead((ApiResponse)data);
                            }

                            public void handleRead(ApiResponse response) {
                                if (response.isSuccess()) {
                                    notification.read = 1;
                                    countUnread();
                                }
                            }
                        });

                        notificationAdapter.clear();
                        notificationAdapter.notifyDataSetChanged();
                    }

                    // Navigation happens for both read and unread items. The mark-read request
                    // above does not block it.
                    openNotification(ACNotifications.this,notification);
                    logEvent("Notifications", "action:select");
                    logEvent("Feature", "feature:notification-select");
                }
            }
        });
    }

    /**
     * Ids below 1 are ignored. setPeriod runs only when the current book differs, and finish()
     * always closes the given activity once the id is valid.
     */
    private static void selectAndFinish(BaseActivity activity, int bookId) {
        if (bookId < 1)
            return;

        if (activity.appState().getBookId() != bookId)
            activity.appState().setPeriod(bookId);

        activity.finish();
    }

    /**
     * The mark-all button shows only while pendingCount is at least 1. It is called after any
     * change to that count and on resume.
     */
    private void updateMarkAllButton() {
        Button btnMarkAsRead = (Button) findViewById(R.id.btnMarkAsRead);

        if (appState().pendingCount < 1)
            btnMarkAsRead.setVisibility(View.GONE);
        else
            btnMarkAsRead.setVisibility(View.VISIBLE);
    }

    /**
     * Counts items whose read flag is exactly 0 in the loaded page, stores that as pendingCount
     * and refreshes the button. For example, flags 0, 1, 0 give a count of 2.
     */
    private void countUnread() {
        int count = 0;

        int size = notificationList.notifications.size();
        for (int i = 0; i < size; i++) {
            Notification notification = notificationList.notifications.get(i);
            if (notification.read == 0)
                count++;
        }

        appState().pendingCount = count;
        updateMarkAllButton();
    }

    /**
     * Builds a Notification from push extras and parks it in
     * HDFirebaseMessagingService.pendingRequest for later handling. Intents with neither extra are
     * ignored.
     */
    public static void storePendingNotification(Intent intent) {
        if (intent.hasExtra("notification_id") || intent.hasExtra("type")) {
            String type = intent.getStringExtra("type");

            Notification n = new Notification();
            n.setType(type);

            // Extras arrive as strings. A missing or non-numeric value makes parseInt throw, which
            // is swallowed so the field keeps its default.
            try {
                n.id = Integer.parseInt(intent.getStringExtra("notification_id"));
            } catch (Exception e) {}


            int accountId = 0;
            int transactionId = 0;

            // Only the types that point at an account read acc_id and txn_id. Any other type
            // leaves both at 0.
            switch (n.type) {
                case ITEM_ADDED:
                case ITEM_DELETED:
                case ITEM_EDITED:
                case UPCOMING:
                case ACCOUNT_SHARED: {
                    try {
                        accountId = Integer.parseInt(intent.getStringExtra("acc_id"));
                    } catch (Exception e) {}

                    try {
                        transactionId = Integer.parseInt(intent.getStringExtra("txn_id"));
                    } catch (Exception e) {}

                    break;
                }
            }

            // A transaction id is kept only together with a nonzero account id, so txn_id alone is
            // dropped.
            if (accountId != 0) {
                n.accountId = accountId;
                if (transactionId != 0)
                    n.transactionId = transactionId;
            }

            HDFirebaseMessagingService.pendingRequest = n;
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        setupToolbar();

        setTitle(R.string.notifications);
        setToolbarIcon(R.drawable.ic_notifications_white_24dp);

        // The adapter must exist before setAdapter below and before the first load calls clear and
        // notifyDataSetChanged on it.
        notificationAdapter = new NotificationAdapter();
        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeLayout);
        lstNotifications = (ListView) findViewById(R.id.lstNotifications);

        lstNotifications.setAdapter(notificationAdapter);

        // Pull-to-refresh reuses loadNotifications, so it is subject to the same in-flight guard.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadNotifications();
            }
        });

        Button btnMarkAsRead = (Button) findViewById(R.id.btnMarkAsRead);
        btnMarkAsRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the progress flag with loading, so mark-all cannot run alongside a load
                // or another mark-all.
                if (isProgressShowing())
                    return;

                setProgressVisible(true);
                // -1 marks all notifications as read
                getStorage().markNotificationsRead(-1, new DefterApi.Callback() {
                    @Override
                    public void onResult(Object data) {
                        handleMarkAll((ApiResponse)data);
                    }

                    public void handleMarkAll(final ApiResponse response) {
                        setProgressVisible(false);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // On success every loaded item is flagged read locally.
                                // countUnread then yields 0, which hides the button.
                                if (response != null && response.isSuccess()) {
                                    int size = notificationList.notifications.size();
                                    for (int i = 0; i < size; i++) {
                                        Notification notif = notificationList.notifications.get(i);
                                        notif.read = 1;
                                    }

                                    countUnread();
                                    notificationAdapter.clear();
                                    notificationAdapter.notifyDataSetChanged();
                                } else
                                    showError(response, "Notifications");

                                // Logged whether the request succeeded or failed.
                                logEvent("Notifications", "action:mark-all-as-read");
                            }
                        });
                    }
                });
            }
        });

        // The first load starts before the click listener is attached. The callback runs later on
        // the UI thread, so the order does not affect handling.
        loadNotifications();

        setupItemClick();

        logScreenName("Notifications");
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.notifications, menu);
        menu.findItem(R.id.action_unread);
        return true;
    }

    /**
     * Toggling flips the flag and the menu title, then redraws so each row shows or hides its
     * delete button.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_unread) {
            unreadOnly = !unreadOnly;
            item.setTitle(unreadOnly ? R.string.title_show_all_notifications : R.string.title_show_unread_notifications);

            notificationAdapter.clear();
            notificationAdapter.notifyDataSetChanged();
        }

        // Falls through to the base class for every item, including the toggle.
        return super.onOptionsItemSelected(item);
    }

    /**
     * pendingCount lives in shared app state and can change while this screen is in the
     * background, so the button is re-evaluated on return.
     */
    protected void onResume() {
        super.onResume();
        updateMarkAllButton();
    }

    /**
     * Reads size and rows directly from the current notificationList rather than from the list
     * passed to the constructor. A replaced list is picked up on the next redraw.
     */
    private class NotificationAdapter extends ArrayAdapter {
        public NotificationAdapter() {
            super(ACNotifications.this, R.layout.listitem_notification, notificationList.notifications);
        }

        public boolean isEnabled(int position) {
            return true;
        }

        /**
         * Two view types keep transaction rows and plain rows from being recycled into each other,
         * even though both inflate the same layout.
         */
        public int getViewTypeCount() {
            return 2;
        }

        public int getCount() {
            return AppUtils.sizeOf(notificationList.notifications);
        }

        // 1 for notifications about a transaction, 0 for the rest
        public int getItemViewType(int position) {
            Notification notification = notificationList.notifications.get(position);

            switch (notification.type) {
                case ITEM_ADDED:
                case ITEM_DELETED:
                case ITEM_EDITED:
                case UPCOMING: {
                    return 1;
                }
                default: {
                    return 0;
                }
            }
        }

        /**
         * Every visibility, text and colour is set on each call because a recycled row may carry
         * state from a different notification.
         */
        public View getView(int position, View view, ViewGroup parent) {
            int type = getItemViewType(position);

            final Notification notification = notificationList.notifications.get(position);

            // Only inflates when no recycled row is supplied. Otherwise the passed view is filled
            // in again.
            if (view == null)
                view = getLayoutInflater().inflate(R.layout.listitem_notification, parent, false);

            CardView itemCard = (CardView) view.findViewById(R.id.notificationCard);
            ImageButton deleteButton = (ImageButton) view.findViewById(R.id.deleteButton);

            // The delete button and its listener are tied to the unread-only mode flag. Rows drawn
            // outside that mode hide the button.
            if (unreadOnly) {
                deleteButton.setVisibility(View.VISIBLE);
                deleteButton.setOnClickListener( new View.OnClickListener() {
                    public void onClick(View view) {
                        deleteNotification(notification);
                    }
                });
            }
            else
                deleteButton.setVisibility(View.GONE);

            TextView txtMessage = (TextView) view.findViewById(R.id.txtMessage);
            txtMessage.setText(notification.message);

            ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
            imageView.setImageResource(notification.getIconRes());

            TextView dateView = (TextView) view.findViewById(R.id.txtDate);
            dateView.setText(("" + AppUtils.formatRelativeDate(notification.creationDate)).toUpperCase());

            // Read items get the read colours and all other values get the unread colours, on both
            // the divider and the icon tint.
            View divider = view.findViewById(R.id.divider);
            if (notification.read == 1) {
                divider.setBackgroundResource(R.color.colorAccountReadICBack);
                imageView.setColorFilter(colorOf(R.color.colorAccountReadICFore));
            } else {
                divider.setBackgroundResource(R.color.colorAccountUnreadICBack);
                imageView.setColorFilter(colorOf(R.color.colorAccountUnreadICFore));
            }

            // Type 0 hides the whole transaction card. Type 1 fills in category, description,
            // amount, due date and account name.
            switch (type) {
                case 0: {
                    itemCard.setVisibility(View.GONE);
                    break;
                }
                case 1: {
                    itemCard.setVisibility(View.VISIBLE);

                    TextView txtCategory = (TextView) view.findViewById(R.id.txtCategory);
                    if (AppUtils.isEmpty(notification.categoryName)) {
                        txtCategory.setText("");
                        txtCategory.setVisibility(View.GONE);
                    } else {
                        txtCategory.setText(notification.categoryName);
                        txtCategory.setVisibility(View.VISIBLE);
                    }

                    TextView txtDescription = (TextView) view.findViewById(R.id.txtDescription);
                    if (AppUtils.isEmpty(notification.transactionDescription)) {
                        txtDescription.setText("");
                        txtDescription.setVisibility(View.GONE);
                    } else {
                        txtDescription.setText(notification.transactionDescription);
                        txtDescription.setVisibility(View.VISIBLE);
                    }

                    TextView txtSymbol = (TextView) view.findViewById(R.id.txtSymbol);
                    TextView txtAmount = (TextView) view.findViewById(R.id.txtAmount);

                    txtAmount.setText(AppUtils.formatWithCurrency(notification.transactionAmount, notification.unit));

                    // The separate symbol view is filled only for units not marked currency-first.
                    // A null unit or a currency-first unit leaves it empty.
                    if (notification.unit != null && !AppUtils.isCurrencyFirst(notification.unit))
                        txtSymbol.setText(notification.unit.symbol);
                    else
                        txtSymbol.setText("");

                    // Negative amounts are drawn red. Zero and positive amounts are drawn green,
                    // for example -25 red and 0 green.
                    if (notification.transactionAmount < 0) {
                        txtAmount.setTextColor(colorOf(R.color.red));
                        txtSymbol.setTextColor(colorOf(R.color.red));
                    } else {
                        txtAmount.setTextColor(colorOf(R.color.green));
                        txtSymbol.setTextColor(colorOf(R.color.green));
                    }

                    TextView dueDateView = (TextView) view.findViewById(R.id.txtDueDate);

                    // A missing due date hides the whole layout, and a set due date shows it
                    // again, since a recycled row may have been hidden.
                    if (notification.dueDate != null) {
                        dueDateView.setText("" + AppUtils.formatDateTime(notification.dueDate));
                        view.findViewById(R.id.dueDateLayout).setVisibility(View.VISIBLE);
                    } else {
                        LinearLayout dueDateLayout = (LinearLayout) view.findViewById(R.id.dueDateLayout);
                        dueDateLayout.setVisibility(View.GONE);
                    }

                    TextView accountNameView = (TextView)view.findViewById(R.id.txtAccountName);
                    accountNameView.setText(notification.accountName);

                    break;
                }
            }

            return view;
        }
    }
}
