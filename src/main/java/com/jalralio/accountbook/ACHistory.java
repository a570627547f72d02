/*
 * Shows a book's transaction history as a paged list grouped by day, with a filter bar on top.
 * loadPage fetches pages of transactions through a storage callback into pageResult.
 * AppUtils.groupByDay then splits them into per-day groups, and buildRows flattens those groups
 * into rows of Option markers for header, item, footer and empty states. HistoryAdapter reads rows
 * and groups directly, and drawing the footer row calls loadPage(true), so scrolling to the end
 * pulls in the next page. Changing the filter, or coming back to the screen with history marked
 * dirty, reloads from the first page.
 */
package com.jalralio.accountbook;

import app.res.DrawableRes;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringIds;
import app.res.SummaryView;

import app.util.ActivityHolder;
import app.util.AppUtils;
import app.util.Option;
import app.util.TransactionFilter;

import I0.DefterApi;

import app.model.Account;
import app.model.DateRangeFilter;
import app.model.PeriodTotal;
import app.model.Transaction2;

import androidx.activity.result.ActivityResult;

import com.jalralio.accountbook.views.ItemViewHolder;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * history activity
 *
 */
public class ACHistory extends BaseActivity {

    /**
     * Built once in onCreate. Its own list is never filled, because counts and views come from
     * rows.
     */
    private ArrayAdapter adapter = null;
    private ListView listView = null;
    private VFilterBar filterBar = null;
    /**
     * Holds every transaction loaded since the last first-page load. Its last item's transactionId
     * becomes the offset for the next page.
     */
    private Account pageResult = new Account();
    /**
     * Holds one inner list of transactions per day, as built by AppUtils.groupByDay. Option.index
     * in rows points into this list.
     */
    private ArrayList groups = new ArrayList();
    /**
     * Set once a page comes back short, empty or failed. While it is true, buildRows adds no
     * footer, so no further page is requested.
     */
    private boolean endReached = false;
    /**
     * Flat view of groups with one Option per list position, so a ListView position is also an
     * index into this list.
     */
    private List rows = new ArrayList();

    /**
     * Starts the history screen with the given filter carried in an ActivityHolder, which onCreate
     * reads back through readParam. A null caller does nothing, and the result callback is empty.
     */
    public static void open(BaseActivity caller, TransactionFilter filter) {
        if (caller == null) {
            return;
        }

        Intent intent = new Intent(caller, ACHistory.class);
        ActivityHolder ah = new ActivityHolder("achistory");
        ah.filter = filter;

        caller.launchForResult(intent, ah, new BaseActivity.ParamResultListener() {
            @Override
            public void onResult(ActivityResult result, Intent data, ActivityHolder holder) {

            }
        });
    }

    /**
     * Opens a cancelable dialog holding a SummaryView for the single day of the given date. Start
     * and end are both that date, and the period is daily.
     */
    private void showDatePicker(Date date) {
        Dialog dlg = AppUtils.createDialog(this);

        SummaryView sv = new SummaryView(this, null);
        sv.showAll = true;
        sv.period = new DateRangeFilter(date, date);
        sv.period.setRepeatMode(PeriodTotal.PeriodType.Daily);
        sv.bindViews();

        dlg.setContentView(sv);
        dlg.setCancelable(true);
        dlg.show();
    }

    /**
     * Loads the first page when next is false, discarding earlier results, or the page after the
     * last loaded transaction when next is true. It returns at once while the progress bar is
     * showing, so repeated footer draws cannot start overlapping requests.
     */
    private void loadPage(final boolean next) {
        if (isProgressShowing()) {
            return;
        }

        int offset = 0;
        if (next) {
            if (endReached) {
                return;
            }

            if (pageResult.items == null) {
                pageResult.items = new ArrayList();
            }

            // The offset passed is the id of the last loaded transaction, not a count. With no
            // items loaded yet it stays 0.
            int size = pageResult.items.size();
            if (size > 0) {
                Transaction2 txn = (Transaction2) pageResult.items.get(size - 1);
                offset = txn.transactionId;
            }
        } else {
            // Starts a new result list and reopens paging for the current filter.
            pageResult = new Account();
            pageResult.items = new ArrayList();
            endReached = false;
        }

        setProgressVisible(true);
        getStorage().loadHistory(appState().getBookId(), filterBar.filter, offset, new DefterApi.Callback() {
            @Override
            public void onResult(Object data) {
                handleResult((Account) data);
            }

            public void handleResult(Account result) {
                setProgressVisible(false);
                if (result.isSuccess()) {
                    if (result.items != null && AppUtils.sizeOf(result.items) > 0) {
                        // When nothing is loaded yet, the returned list is taken over as is
                        // instead of being copied into.
                        int size = AppUtils.sizeOf(pageResult.items);
                        if (size > 0) {
                            pageResult.items.addAll(result.items);
                        } else {
                            pageResult.items = result.items;
                        }

                        // A page of fewer than 50 items is taken as the last one. For example, 50
                        // returned items keep the footer, while 37 end paging.
                        if (AppUtils.sizeOf(result.items) < 50) {
                            endReached = true;
                        }
                    } else {
                        endReached = true;
                    }

                    // Groups and rows are rebuilt from the whole accumulated list each time, not
                    // just from the new page.
                    groups = AppUtils.groupByDay(pageResult.items);
                    buildRows();

                    // The adapter's own list stays empty, so clearing it only serves to trigger a
                    // redraw. getCount and getView then read the rebuilt rows.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            adapter.clear();
                            adapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    // Errors of the kind isTypeInFirstSet picks out open the more-features screen,
                    // tagged with the error code's localized suffix. Other errors are shown as a
                    // plain error.
                    if (AppUtils.isTypeInFirstSet(result)) {
                        AppUtils.openMoreFeatures(ACHistory.this, "filter-requires-pro", AppUtils.getLocalizedSuffix(ACHistory.this, "" + result.errorCode, true));
                    } else {
                        showError(result, "History");
                    }

                    // After a failed load the footer is dropped so drawing it does not request
                    // again; a first-page load brings it back.
                    endReached = true;
                    buildRows();
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Header rows open the day summary dialog for their day's date, and item rows open the
     * transaction through ACAccount.launchEntry. isEnabled returns false for empty and footer
     * rows, so the list does not report clicks on them. Every Option seen here is therefore a
     * header or an item.
     */
    private void bindItemClick() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Option option = (Option) rows.get(position);
                if (option.enabled) {
                    // For a header, option.index picks the day group, and that group's first
                    // transaction supplies the date.
                    ArrayList subGroup = (ArrayList) groups.get(option.index);

                    if (subGroup.size() > 0) {
                        Transaction2 dummy = (Transaction2) subGroup.get(0);
                        showDatePicker(dummy.itemDate);
                    }
                } else {
                    ArrayList subGroup = (ArrayList) groups.get(option.index);
                    // For an item, option.limit is the transaction's position inside its day
                    // group.
                    Transaction2 txn = (Transaction2) subGroup.get(option.limit);

                    if (txn != null) {
                        ACAccount.launchEntry(txn, ACHistory.this);
                        logEvent("History", "action:show-item");
                        logEvent("Feature", "feature:item-show");
                    }
                }
            }
        });
    }

    /**
     * Flattens groups into rows. Each non-empty day gets a header Option with enabled true and
     * limit -1, then one Option per transaction carrying the group index and position, then a
     * LOAD_MORE footer unless endReached is set. For example, groups [[a, b], [c]] with more to
     * load give six rows: header 0, item 0/0, item 0/1, header 1, item 1/0, footer. With no
     * groups, the only row is EMPTY.
     */
    private void buildRows() {
        rows = new ArrayList();

        if (groups.size() > 0) {
            int index = 0;
            for (Iterator it = groups.iterator(); it.hasNext(); ) {
                ArrayList subGroup = (ArrayList) it.next();

                // header
                if (subGroup.size() > 0) {
                    rows.add(new Option(true,
                            index,
                            -1,
                            ""));

                }

                // j counts up once per transaction, so it is the position that bindItemClick and
                // getView pass to subGroup.get.
                int j = 0;
                for (Iterator it2 = subGroup.iterator(); it2.hasNext(); j++) {
                    Transaction2 txn = (Transaction2) it2.next();
                    rows.add(new Option(index, j, ""));

                }

                index++;
            }

            if (endReached == false) {
                // footer
                rows.add(new Option(0,
                        groups.size(),
                        "LOAD_MORE"));
            }
        } else {
            // empty
            rows.add(new Option(true, -1, -1, "EMPTY"));
        }
    }

    /**
     * Wires up the filter bar, its progress bar and the list, then loads the first page. The
     * filter comes from the launch parameter when one was passed, otherwise from a new
     * TransactionFilter, so filterBar.filter is set before loadPage runs.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_history);

        filterBar = (VFilterBar) findViewById(ResourceIds.filter_bar);
        filterBar.resetEnabled = true;
        View progress = filterBar.findViewById(ResourceIds.progress_bar);
        attachProgressBar((ProgressBar) progress, false);

        ActivityHolder ah = readParam();
        currentParam = ah;

        if (ah != null) {
            if (ah.filter != null) {
                filterBar.filter = ah.filter;
            }
        }

        if (filterBar.filter == null) {
            filterBar.filter = new TransactionFilter();
        }

        filterBar.saveListener = new VFilterBar.SaveListener() {
            @Override
            public void onSave() {
                // The report gets a copy of the filter, not the bar's live filter object.
                ACSendReport.openBookTxnReport(ACHistory.this, filterBar.filter.copy());
            }
        };

        filterBar.setupViews();
        filterBar.filterView.listener = new FilterView.FilterListener() {
            @Override
            public void onFilterResult(TransactionFilter filter) {
                filterBar.dismissDialog();
                // A null result only closes the dialog, keeping the current filter and list.
                if (filter != null) {
                    filterBar.filter = filter;
                    filterBar.refreshTitle();
                    loadPage(false); // first page
                }
            }
        };

        filterBar.setTitle(resolveString(StringIds.history));
        filterBar.setTitleIcon(DrawableRes.history_icon);
        filterBar.setTitleIcon(DrawableRes.history_icon);

        listView = (ListView) findViewById(ResourceIds.history_list);
        adapter = new HistoryAdapter();
        listView.setAdapter(adapter);

        loadPage(false); // first page
        bindItemClick();
        logScreenName("History");
    }

    /**
     * Returning to this screen reloads from the first page when the shared session flag says
     * history changed. The flag is not cleared here.
     */
    protected void onRestart() {
        super.onRestart();
        if (appState().getPeriod().sessionFlags.historyDirty) {
            loadPage(false);

        }
    }

    /**
     * Serves the four row kinds from rows and groups. The list passed to ArrayAdapter stays empty,
     * since getCount is taken from rows.
     */
    private class HistoryAdapter extends ArrayAdapter {

        public HistoryAdapter() {
            super(ACHistory.this, LayoutIds.history_item, new ArrayList());
        }

        /**
         * Must match the four values getItemViewType returns, 0 to 3, so the list hands each row a
         * recycled view of its own layout.
         */
        public int getViewTypeCount() {
            return 4;

        }

        /**
         * Only content rows (type 0) and day headers (type 2) can be clicked.
         */
        public boolean isEnabled(int position) {
            int type = getItemViewType(position);
            if (type == 0 || type == 2) {
                return true;

            }

            return false;
        }

        /**
         * EMPTY is tested before enabled because the empty marker is built with enabled true; in
         * the other order it would be drawn as a header. A position beyond rows falls back to 0.
         */
        public int getItemViewType(int position) {
            if (rows != null && AppUtils.sizeOf(rows) > position) {
                Option option = (Option) rows.get(position);
                if ("EMPTY".equals(option.text)) {
                    return 1; // empty

                }

                if (option.enabled) {
                    return 2; // header
                }

                if ("LOAD_MORE".equals(option.text)) {
                    return 3; // load more

                }

            }

            return 0; // normal content row

        }

        public int getCount() {
            return rows.size();

        }

        /**
         * Inflates a row only when no recycled view is given. Because recycling is per type, a
         * convertView always has the layout of the case it reaches.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            int type = getItemViewType(position);
            Option option = (Option) rows.get(position);

            switch (type) {
                case 0: {
                    // normal
                    ItemViewHolder holder = null;
                    if (row == null) {
                        row = getLayoutInflater().inflate(LayoutIds.history_item, parent, false);
                        holder = new ItemViewHolder(row);
                        row.setTag(holder);
                    } else {
                        holder = ItemViewHolder.fromView(row);
                    }

                    ArrayList subGroup = (ArrayList) (groups.get(option.index));
                    Transaction2 txn = (Transaction2) subGroup.get(option.limit);

                    if (txn != null && holder != null) {
                        holder.bindSubItem(txn, ACHistory.this);
                        // The overlay is turned on only for the last transaction of its day. For
                        // example, in a day with three items it shows for limit 2.
                        holder.setOverlayVisible((subGroup.size() - 1 == option.limit));
                    }
                    break;

                }
                case 1: {
                    // empty
                    if (row == null) {
                        row = getLayoutInflater().inflate(LayoutIds.empty_row, parent, false);
                    }

                    TextView tv = (TextView) row.findViewById(ResourceIds.empty_text);
                    tv.setText(StringIds.no_history);
                    break;

                }
                case 2: {
                    if (row == null) {
                        row = getLayoutInflater().inflate(LayoutIds.history_header, parent, false);
                    }

                    TextView day = (TextView) row.findViewById(ResourceIds.day_text);
                    TextView monthYear = (TextView) row.findViewById(ResourceIds.month_year_text);
                    TextView weekDay = (TextView) row.findViewById(ResourceIds.week_day_text);

                    ArrayList subGroup = (ArrayList) (groups.get(option.index));
                    if (subGroup.size() > 0) {
                        Transaction2 dummy = (Transaction2) subGroup.get(0);
                        // Header text uses the default locale: day of month, full weekday name,
                        // and full month name with year.
                        day.setText(new SimpleDateFormat("d").format(dummy.itemDate));
                        weekDay.setText(new SimpleDateFormat("EEEE").format(dummy.itemDate));
                        monthYear.setText(new SimpleDateFormat("MMMM yyyy").format(dummy.itemDate));
                    } else {
                        day.setText("??");
                        weekDay.setText("??");
                        monthYear.setText("??");
                    }
                    break;

                }
                case 3: {
                    if (row == null) {
                        row = getLayoutInflater().inflate(LayoutIds.load_more_row, parent, false);
                    }

                    TextView tv = (TextView) row.findViewById(ResourceIds.load_more_text);
                    tv.setText(StringIds.load_more);
                    // Drawing the footer is what requests the next page. loadPage ignores the call
                    // while a load is running or once endReached is set.
                    loadPage(true); // next page

                    break;

                }
            }

            return row;
        }
    }
}
