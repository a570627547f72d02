/*
 * Shows a conversation of feedback messages and replies, and lets the user send a new message.
 * loadFeedbackPage fetches up to 50 messages at the current offset and puts the messages already
 * shown after them. It stores the merged list in feedbackPage, which FeedbackAdapter reads on
 * every call. The offset then becomes the id of the first message, so each swipe-to-refresh adds
 * the next page in front. sendFeedback posts the typed text, reports the outcome in a dialog and
 * reloads from offset 0. The progress indicator acts as a shared busy flag that both paths check
 * before starting.
 */
package com.jalralio.accountbook;

import I0.DefterApi;
import app.model.ApiResponse;
import app.model.Feedback;
import app.model.FeedbackList;
import app.res.DrawableRes;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringRes;
import app.util.AppUtils;

import com.jalralio.accountbook.views.DialogBuilder;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Date;

public class ACFeedback extends BaseActivity {
    //--------------------------------------------------------------------------

    private Button sendButton = null;
    private EditText messageInput = null;
    private ListView feedbackList = null;
    private SwipeRefreshLayout refreshLayout = null;

    // Scroll to the last message only once, after the first load.
    private boolean scrollPending = true;

    private ArrayAdapter adapter = null;
    /**
     * Holds the id of the first message in the merged list after the last successful load, and is
     * sent as the paging position of the next request; 0 marks a fresh load, which also makes the
     * load jump to the last row.
     */
    private int offset = 0;

    /**
     * Replaced rather than edited on each load; the adapter reads this field on every call, so a
     * new instance is displayed without rebinding the adapter.
     */
    private FeedbackList feedbackPage = new FeedbackList();

    //--------------------------------------------------------------------------

    private void loadFeedbackPage() {
        // The progress indicator doubles as a busy flag, so a load or send cannot start while
        // another request is running.
        if (isProgressShowing()) return;
        setProgressVisible(true);
        getStorage().getFeedbackList(
                offset, 50,
                new DefterApi.Callback() {
                    @Override public void onResult(Object r) { handleFeedbackList((FeedbackList)r); }
                    public void handleFeedbackList(final FeedbackList result) {
                        // Progress is hidden before switching threads; the list and views are only
                        // touched inside the Runnable on the UI thread.
                        setProgressVisible(false);
                        runOnUiThread(
                                new Runnable() {
                                    @Override public void run() {
                                        refreshLayout.setRefreshing(false);
                                        // A null result, or one that fails isSuccess, goes to
                                        // showError and leaves the current page and offset
                                        // unchanged.
                                        if (result != null && result.isSuccess()) {
                                            //-------------------------------------
                                            result.messages.addAll(feedbackPage.messages);
                                            // After the addAll above, the result holds the fetched
                                            // messages followed by those already shown, e.g.
                                            // fetched ids [7, 8] plus shown [9, 10] gives [7, 8,
                                            // 9, 10].
                                            feedbackPage = result;
                                            showWelcomeMessages();
                                            // This tests the merged list. When the thread is
                                            // empty, showWelcomeMessages has swapped in a separate
                                            // greeting list, result.messages stays empty and this
                                            // block is skipped, so the greetings never set the
                                            // offset.
                                            if (result.messages.size() > 0) {
                                                // Only a fresh load pins the view to the last row;
                                                // no jump is made when older messages are paged in.
                                                if (offset <= 0) feedbackList.setSelection(feedbackPage.messages.size() - 1);
                                                // The next swipe sends this id, e.g. a merged list
                                                // starting at id 7 makes the next request use offset
                                                // 7.
                                                offset = ((Feedback) result.messages.get(0)).id;
                                            }
                                            //-------------------------------------
                                        } else {
                                            showError(result, "Feedback");
                                        }
                                    }
                                });
                    }
                }
        );
    }

    //--------------------------------------------------------------------------

    private void sendFeedback() {
        if (isProgressShowing()) return;

        // Concatenating with an empty string turns the Editable into a plain String.
        final String msg = "" + messageInput.getText();
        // Texts of three characters or fewer are dropped without any notice, e.g. "ok!" is ignored
        // while "okay" is sent.
        if (msg.length() <= 3) return;

        setProgressVisible(true);
        getStorage().sendFeedback(
                msg,
                new DefterApi.Callback() {
                    @Override public void onResult(Object r) { handleSendResult((ApiResponse)r); }
                    public void handleSendResult(final ApiResponse result) {
                        runOnUiThread(
                                new Runnable() {
                                    @Override public void run() {
                                        // Progress must be hidden here, because loadFeedbackPage
                                        // below returns early while it is showing.
                                        setProgressVisible(false);
                                        String message;
                                        if (result.isSuccess()) {
                                            message = resolveString(StringRes.feedbackSent);
                                            // The input is cleared only on success, so a failed
                                            // message stays in the field and can be retried
                                            // without retyping.
                                            messageInput.setText("");
                                            dismissFocus(messageInput);
                                        } else {
                                            message = resolveString(StringRes.feedbackFailed);
                                        }
                                        DialogBuilder.showDialog(ACFeedback.this, "", message, null);

                                        // Throw away current page
                                        // Load from scratch
                                        feedbackPage = new FeedbackList();
                                        // Resetting the offset to 0 makes the reload act like the
                                        // first one, including the jump to the last row, whether
                                        // or not sending succeeded.
                                        offset = 0;
                                        loadFeedbackPage();
                                    }
                                });
                    }
                });
    }

    //--------------------------------------------------------------------------

    private void showWelcomeMessages() {
        // With nothing to show, two greeting items are built locally and marked as replies, so
        // they are drawn with the reply layout and stamped with the current time.
        if (feedbackPage.messages.size() == 0) {
            Feedback welcomeFeedback;

            feedbackPage = new FeedbackList();

            welcomeFeedback = new Feedback();
            welcomeFeedback.isReply = true;
            welcomeFeedback.feedback = resolveString(StringRes.welcomeGreeting) + "!";
            welcomeFeedback.creationDate = new Date();
            feedbackPage.messages.add(welcomeFeedback);

            welcomeFeedback = new Feedback();
            welcomeFeedback.isReply = true;
            welcomeFeedback.feedback = resolveString(StringRes.welcomeMessage);
            welcomeFeedback.creationDate = new Date();
            feedbackPage.messages.add(welcomeFeedback);
        }

        feedbackList.setVisibility(View.VISIBLE);

        adapter.notifyDataSetChanged();

        // Clamped to 0 so setSelection never receives -1 when the adapter is empty.
        int lastPosition = adapter.getCount() - 1;
        if (lastPosition < 0) lastPosition = 0;
        // scrollPending is never set back to true, so this scroll happens only on the first
        // display; later fresh loads rely on the setSelection in loadFeedbackPage.
        if (scrollPending) {
            feedbackList.setSelection(lastPosition);
            scrollPending = false;
        }
    }

    //--------------------------------------------------------------------------

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activityFeedback);
        setupToolbar();

        setTitle(StringRes.feedbackTitle);

        setToolbarIcon(DrawableRes.feedbackIcon);

        // The adapter exists before any load starts, so the load callback always has an adapter to
        // notify.
        adapter = new FeedbackAdapter();
        feedbackList = (ListView)findViewById(ResourceIds.feedbackList);
        feedbackList.setAdapter(adapter);

        refreshLayout = (SwipeRefreshLayout)findViewById(ResourceIds.refreshLayout);
        sendButton = (Button)findViewById(ResourceIds.sendButton);
        messageInput = (EditText)findViewById(ResourceIds.messageInput);
        messageInput.clearFocus();
        sendButton.setOnClickListener(
                new View.OnClickListener() {
                    // Both events are logged on every tap, including taps that sendFeedback
                    // ignores because it is busy or the text is too short.
                    @Override public void onClick(View v) {
                        sendFeedback();
                        logEvent("Feedback", "action:send");
                        logEvent("Feature", "feature:feedback-send");
                    }
                });
        refreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    // A swipe requests the page at the current offset, and the result is placed in
                    // front of the shown messages; the spinner is stopped in the load callback.
                    @Override public void onRefresh() {
                        loadFeedbackPage();
                        logEvent("Feedback", "action:load-more");
                    }
                });

        // The first load starts only after all views are bound, because its callback uses
        // refreshLayout and feedbackList.
        loadFeedbackPage();
        logScreenName("Feedback");
    }

    @Override protected void onRestart() {
        super.onRestart();
    }

    //--------------------------------------------------------------------------

    private class FeedbackAdapter extends ArrayAdapter {
        public FeedbackAdapter() {
            // The base class gets the list of the initial feedbackPage, but the overrides below
            // read the field, so later replacements of feedbackPage are what is displayed.
            super(ACFeedback.this, LayoutIds.feedbackReplyItem, feedbackPage.messages);
        }

        @Override public int getCount() {
            return AppUtils.sizeOf(feedbackPage.messages);
        }

        private static final int VIEW_TYPE_REPLY = 0;
        private static final int VIEW_TYPE_MESSAGE = 1;

        /**
         * Two view types make ListView hand getView only recycled rows of the same kind, so the
         * inflate-if-null branches always receive a matching layout.
         */
        @Override public int getViewTypeCount() {
            return 2;
        }

        @Override public int getItemViewType(int position) {
            boolean isReply = ((Feedback) feedbackPage.messages.get(position)).isReply;

            if (isReply) {
                return VIEW_TYPE_REPLY;
            } else {
                return VIEW_TYPE_MESSAGE;
            }
        }

        @Override public boolean isEnabled(int position) {
            return false; // NOTE: Disable visual feedback of click
        }

        @Override public View getView(int position, View view, ViewGroup parent) {
            View row = view;

            final int viewType = getItemViewType(position);

            switch (viewType) {
                case VIEW_TYPE_REPLY: {
                    if (row == null) {
                        row = getLayoutInflater().inflate(LayoutIds.feedbackReplyItem, parent, false);
                    }

                    final Feedback feedback = (Feedback) feedbackPage.messages.get(position);

                    final TextView messageText = (TextView) row.findViewById(ResourceIds.messageText);
                    messageText.setText(feedback.feedback);

                    final TextView timeText = (TextView) row.findViewById(ResourceIds.timeText);
                    timeText.setText(AppUtils.formatRelativeDate(feedback.creationDate));

                    break;
                }
                case VIEW_TYPE_MESSAGE: {
                    if (row == null) {
                        row = getLayoutInflater().inflate(LayoutIds.feedbackMessageItem, parent, false);
                    }

                    final Feedback feedback = (Feedback) feedbackPage.messages.get(position);

                    final TextView messageText = (TextView) row.findViewById(ResourceIds.messageText);
                    messageText.setText(feedback.feedback);

                    final TextView timeText = (TextView) row.findViewById(ResourceIds.timeText);
                    timeText.setText(AppUtils.formatRelativeDate(feedback.creationDate));

                    break;
                }
            }

            return row;
        }
    }
}
