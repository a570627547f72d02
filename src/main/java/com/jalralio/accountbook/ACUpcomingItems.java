/*
 * Lists upcoming transactions from the shared period's historyData and opens an item, or a summary
 * report, on tap. loadItems asks getPeriod() to load history, and on success buildRows flattens
 * historyData.groups into Option rows, each pointing at a group index and an item index.
 * UpcomingAdapter turns each row into one of four view types, and the click handler reads the same
 * indices back from historyData, so rows must be rebuilt whenever historyData changes. onCreate
 * sets the historyDirty flag and onRestart checks it to decide whether to reload.
 */
package com.jalralio.accountbook;

import I0.DefterApi;
import app.model.ApiResponse;
import app.model.MonthlyTotal;
import app.model.MonthlyTransactions;
import app.model.Transaction2;
import app.res.ColorIds;
import app.res.DrawableRes;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringIds;
import app.util.AppUtils;
import app.util.Option;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jalralio.accountbook.views.ItemViewHolder;
import com.jalralio.accountbook.views.VInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Shows upcoming transactions grouped by period; each row is an Option that points into
 * getPeriod().historyData.groups by group and item index.
 */
public class ACUpcomingItems extends BaseActivity {

    //region [ Fields ]

    private ArrayAdapter adapter = null;

    /**
     * Looked up again in setupClicks.
     */
    private ListView listView = null;

    /**
     * Flat Option rows from buildRows; getCount, getItemViewType, getView and the click handler
     * all index into it, so it must stay in step with historyData.groups.
     */
    private List rows = new ArrayList();

    //endregion

    //region [ Event Handlers ]

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(LayoutIds.activityUpcoming);
        this.setupToolbar();
        this.setTitle(StringIds.upcomingTitle);
        this.setToolbarIcon(DrawableRes.upcomingIcon);

        this.applyStatusBarColor(ColorIds.statusBar);

        this.listView = (ListView)this.findViewById(ResourceIds.upcomingList);

        this.adapter = new UpcomingAdapter();

        this.listView.setAdapter(this.adapter);

        // Marks the period's history as needing an update; onRestart reads the same flag.
        this.appState().getPeriod().sessionFlags.historyDirty = true;

        // The load runs after the adapter is attached, because its callback notifies that adapter.
        this.loadItems();

        this.setupClicks();

        this.logScreenName("Upcoming");
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Reloads on return to this screen only while the flag is set; otherwise the existing rows
        // are kept.
        if (this.appState().getPeriod().sessionFlags.historyDirty) {
            this.loadItems();

            this.logEvent("Upcoming", "log:need-update");
        }
    }

    //endregion

    //region [ Method Declarations ]

    private void loadItems() {
        // Guards against overlapping loads: a call made while the progress bar shows does nothing.
        if (this.isProgressShowing()) {
            return;
        }

        this.setProgressVisible(true);

        this.appState().getPeriod().loadHistory(new DefterApi.Callback() {

            @Override
            public void onResult(Object response) {
                this.handleResult((ApiResponse)response);
            }

            public void handleResult(ApiResponse result) {
                ACUpcomingItems.this.setProgressVisible(false);

                // Rows are rebuilt only when isSuccess holds; otherwise the adapter is
                // refreshed over the existing rows.
                if (result.isSuccess()) {
                    ACUpcomingItems.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // buildRows reads historyData and sets the listView background, so it
                            // runs on the UI thread, and rows are replaced before the notify.
                            ACUpcomingItems.this.buildRows();

                            // clear() empties the adapter's own list, which always stays empty;
                            // the visible rows come from the rows field.
                            ACUpcomingItems.this.adapter.clear();
                            ACUpcomingItems.this.adapter.notifyDataSetChanged();
                        }
                    });

                    // The return keeps the failure-path notify below from also running.
                    return;
                }

                ACUpcomingItems.this.adapter.notifyDataSetChanged();
            }

        });
    }

    private void setupClicks() {
        this.listView = (ListView)this.findViewById(ResourceIds.upcomingList);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView parent, View cellView, int location, long id) {
                Option option = (Option)AppUtils.getItemAt(ACUpcomingItems.this.rows, location);

                // Enabled rows that reach here are group headers. The EMPTY and SUGGESTION rows
                // are also built enabled, but isEnabled keeps them from being clicked.
                if (option.enabled) {
                    Intent intent = new Intent(ACUpcomingItems.this, ACSummaryReport.class);
                    // Opens the summary report with the extra "type" set to 1.
                    intent.putExtra("type", 1);
                    ACUpcomingItems.this.startActivity(intent);

                    BaseActivity.logEvent("Upcoming", "action:show-upcoming-summary");

                    return;
                }

                // Uses the same group and item indices that buildRows stored; they are valid only
                // while historyData still matches rows.
                Transaction2 item = ACUpcomingItems.this.appState().getPeriod().historyData.groups.get(option.index).items.get(option.limit);

                if (item != null) {
                    ACAccount.launchEntry(item, ACUpcomingItems.this);

                    BaseActivity.logEvent("Upcoming", "action:show-item");
                    BaseActivity.logEvent("Feature", "feature:item-show");
                }
            }
        });
    }

    /**
     * With no items, rows holds two placeholder rows; otherwise each group contributes a header,
     * if it has items, followed by its items. Example: groups with 2, 0 and 1 items give 5 rows:
     * header 0, items 0/0 and 0/1, header 2, item 2/0.
     */
    private void buildRows() {
        this.rows = new ArrayList();

        MonthlyTransactions monthlyTransactions = this.appState().getPeriod().historyData;

        // Emptiness is judged by historyData.items, not by groups. getItemViewType types the
        // placeholder rows by their text, so their -1 indices are never read.
        if (monthlyTransactions.items == null || monthlyTransactions.items.size() == 0) {
            Option option = new Option(true, -1, -1, "EMPTY");
            this.rows.add(option);

            option = new Option(true, -1, -1, "SUGGESTION");
            this.rows.add(option);

            // This background is set only on the empty path.
            this.listView.setBackgroundColor(this.colorOf(ColorIds.emptyBackground));

            return;
        }

        // Counted over every group, including empty ones, so groupIndex always equals the position
        // in historyData.groups that getView and the click handler read.
        int groupIndex = 0;

        for (MonthlyTotal bucket : monthlyTransactions.groups) {
            // An empty group gets no header and, having no items, no rows at all.
            if (bucket.items.size() > 0) {
                Option headerOption = new Option(true, groupIndex, -1, "");

                this.rows.add(headerOption);
            }

            int itemIndex = 0;

            for (Transaction2 item : bucket.items) {
                Option option = new Option(groupIndex, itemIndex, "");

                this.rows.add(option);

                itemIndex++;
            }

            groupIndex++;
        }
    }

    //endregion

    //region [ Inner Classes ]

    private class UpcomingAdapter extends ArrayAdapter {

        //region [ Constructors ]

        public UpcomingAdapter() {
            // The adapter's own list stays empty; counts and views come from rows.
            super(ACUpcomingItems.this, LayoutIds.itemRow, new ArrayList());
        }

        //endregion

        //region [ Event Handlers & Overrides ]

        @Override
        public int getCount() {
            return ACUpcomingItems.this.rows.size();
        }

        @Override
        public boolean isEnabled(int position) {
            final int viewType = this.getItemViewType(position);

            // Items (0) and group headers (2) are clickable; empty (1) and suggestion (3) rows are
            // not.
            return viewType == 0 || viewType == 2;
        }

        @Override
        public int getViewTypeCount() {
            // Four types, so a recycled cell is only reused for a row with the same layout.
            return 4;
        }

        @Override
        public int getItemViewType(int position) {
            Option option = (Option)AppUtils.getItemAt(ACUpcomingItems.this.rows, position);

            // Text is checked before enabled because the placeholder rows are also built enabled;
            // in the other order they would be typed as headers, and getView would call
            // groups.get(-1).
            if ("EMPTY".equals(option.text)) {
                return 1; // Empty item
            }

            if ("SUGGESTION".equals(option.text)) {
                return 3; // Suggestion information
            }

            if (option.enabled) {
                return 2; // Grouped header
            }

            return 0; // Normal item
        }

        @Override
        public View getView(int position, View cellView, ViewGroup root) {
            final int viewType = this.getItemViewType(position);

            final Option option = (Option)AppUtils.getItemAt(ACUpcomingItems.this.rows, position);

            switch (viewType) {
                case 1: { // Empty view
                    if (cellView == null) {
                        cellView = ACUpcomingItems.this.getLayoutInflater().inflate(LayoutIds.emptyRow, root, false);
                    }

                    final TextView spaceView = (TextView)cellView.findViewById(ResourceIds.emptySpacer);
                    spaceView.setText("");

                    final VInfo vinfo = (VInfo)cellView.findViewById(ResourceIds.emptyInfo);

                    // The buttons and title are hidden so only the empty message and icon show.
                    vinfo.negativeButton.setVisibility(View.GONE);
                    vinfo.positiveButton.setVisibility(View.GONE);
                    vinfo.titleView.setVisibility(View.GONE);
                    vinfo.messageView.setText(StringIds.upcomingEmpty);
                    vinfo.iconView.setImageResource(DrawableRes.upcomingIcon);

                    break;
                }

                case 3: { // Suggestion view
                    if (cellView == null) {
                        cellView = ACUpcomingItems.this.getLayoutInflater().inflate(LayoutIds.suggestionRow, root, false);
                    }

                    final TextView titleView = (TextView)cellView.findViewById(ResourceIds.suggestionTitle);
                    final TextView mesageView = (TextView)cellView.findViewById(ResourceIds.suggestionMessage);

                    // When no tour is found, the title and message keep the layout's own text and
                    // the watch button gets no handler.
                    VInfo.Tour tour = VInfo.findTour("upcoming", ACUpcomingItems.this);

                    if (tour != null) {
                        titleView.setText("");
                        mesageView.setText(StringIds.upcomingSuggestion);

                        final VInfo.TourVideo tourVideo = tour.getVideoForLocale();
                        // The watch button gets a handler only when the tour has a video for the
                        // current locale.
                        if (tourVideo != null) {
                            final Button watchButton = (Button)cellView.findViewById(ResourceIds.suggestionWatch);
                            watchButton.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    VInfo.openYoutube(ACUpcomingItems.this, tourVideo.videoId);

                                    BaseActivity.logEvent("Upcoming", "action:show-upcoming-video");
                                }
                            });
                        }
                    }

                    break;
                }

                case 2: { // Grouped Header item
                    if (cellView == null) {
                        cellView = ACUpcomingItems.this.getLayoutInflater().inflate(LayoutIds.groupHeaderRow, root, false);

                        // The extra header views are hidden only on inflation; a recycled type-2
                        // cell was inflated here, so they are already hidden.
                        cellView.findViewById(ResourceIds.groupHeaderExtra).setVisibility(View.GONE);
                        cellView.findViewById(ResourceIds.groupHeaderSecondExtra).setVisibility(View.GONE);
                    }

                    final TextView nameView = (TextView)cellView.findViewById(ResourceIds.groupHeaderName);
                    final MonthlyTransactions.MonthBucket bucket = ACUpcomingItems.this.appState().getPeriod().historyData.groups.get(option.index);

                    nameView.setVisibility(View.VISIBLE);
                    nameView.setAllCaps(false);
                    nameView.setTextColor(ACUpcomingItems.this.colorOf(ColorIds.groupHeaderText));

                    // The final text colour depends on the bucket: Past buckets get pastGroupText
                    // and every other bucket gets futureGroupText.
                    nameView.setTextColor(colorOf(bucket.bucket == MonthlyTransactions.BucketType.Past ? ColorIds.pastGroupText : ColorIds.futureGroupText));

                    switch (bucket.bucket) {
                        case CurrentMonth: { // Current month
                            // The header shows the current month and year in the default locale,
                            // upper-cased, followed by the bucket label in parentheses.
                            SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());

                            nameView.setText(dateFormat.format(new Date()).toUpperCase() + " (" + bucket.getLabel() + ")");
                            break;
                        }

                        case NextMonth: { // Next month
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(new Date());

                            // Calendar.add carries over into the year, so from the last month of a
                            // year this gives the first month of the next.
                            calendar.add(Calendar.MONTH, 1);

                            SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());

                            nameView.setText(dateFormat.format(calendar.getTime()).toUpperCase() + " (" + bucket.getLabel() + ")");
                            break;
                        }

                        default: // Not current month
                            // Any other bucket shows only its label, upper-cased.
                            nameView.setText(bucket.getLabel().toUpperCase());
                            break;
                    }

                    break;
                }

                case 0: { // Financial item
                    ItemViewHolder holder;

                    // The holder is created once per inflated cell and stored as its tag, so
                    // recycled cells get it back through fromView.
                    if (cellView == null) {
                        cellView = ACUpcomingItems.this.getLayoutInflater().inflate(LayoutIds.itemRow, root, false);

                        holder = new ItemViewHolder(cellView);
                        cellView.setTag(holder);
                    } else {
                        holder = ItemViewHolder.fromView(cellView);
                    }

                    // Uses the same indices as the click handler; binding is skipped when the
                    // entry or the holder is null.
                    Transaction2 transaction = ACUpcomingItems.this.appState().getPeriod().historyData.groups.get(option.index).items.get(option.limit);

                    if (transaction != null && holder != null) {
                        holder.bindSubItem(transaction, ACUpcomingItems.this);
                    }

                    break;
                }
            }

            return cellView;
        }

        //endregion
    }

    //endregion
}
