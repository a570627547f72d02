/*
 * Shows a searchable list of currency entries and finishes with the one the user taps as the
 * result. onCreate sets empty lists and wires the search box, then loadUnits fetches CurrencyUnits
 * through appState and, on success, pins the settings currency and the saved selectedId to the
 * front. applyFilter fills the fields units and currencies from accountData by query and
 * filterMode, rebuildRows flattens them into Option rows, and UnitAdapter and unitAt map each row
 * position back to an entry. applyFilter must run before rebuildRows, because rows only reflect
 * the lists set by the last filter pass.
 */
package com.jalralio.accountbook;

import I0.DefterApi;
import app.model.CurrencyInfo;
import app.model.CurrencyUnits;
import app.res.ColorIds;
import app.res.DrawableRes;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringIds;
import app.util.ActivityHolder;
import app.util.AppUtils;
import app.util.Option;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ACUnits extends BaseActivity {

    //region [ Sub-Classes ]

    public static class SavedState extends ActivityHolder {

        public SavedState() {
            super("acunits");
        }

        /**
         * Unit hides the group built from units, Currency hides the one built from currencies, and
         * All shows both.
         */
        public ACUnits.FilterMode filterMode = FilterMode.All;

        /**
         * Id of the entry to pin at the front of accountData.currencies after loading; the default
         * -1 is ignored, because moveUnitToFront skips ids of zero or below.
         */
        public int selectedId = -1;
    }

    public enum FilterMode {
        All,
        Unit,
        Currency
    }

    //endregion

    //region [ Fields ]

    private CurrencyUnits accountData = new CurrencyUnits();

    /**
     * Shown as group 1. applyFilter fills it from accountData.units, and with an empty query it
     * holds that same list object, not a filtered list.
     */
    private List currencies = null;

    /**
     * Shown as group 0 and filled from accountData.currencies; applyFilter replaces the reference
     * on every call.
     */
    private List units = null;

    /**
     * Its count and views come from rows and unitAt, not from the list handed to the ArrayAdapter
     * constructor.
     */
    private ArrayAdapter adapter = null;

    private ListView listView = null;

    /**
     * Copied from savedState in onCreate and pinned to the front after each successful load.
     */
    private int selectedId = -1;

    EditText searchBox = null;

    private ImageButton clearButton = null;

    public ACUnits.FilterMode filterMode = FilterMode.All;

    private SavedState savedState = null;

    /**
     * Flat Option rows built by rebuildRows; getCount, getItemViewType and unitAt all index into
     * it, so it must be replaced before notifyDataSetChanged.
     */
    private List rows = new ArrayList();

    /**
     * True while a non-empty query is active, so the search event is logged once per search and
     * not on every keystroke; an empty query resets it.
     */
    private boolean searching = false;

    //endregion

    //region [ Event Handlers ]

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(LayoutIds.activityUnits);
        this.setupToolbar();
        this.setTitle(StringIds.unitsTitle);
        this.setToolbarIcon(DrawableRes.unitsIcon);

        this.attachProgressBar((ProgressBar)this.findViewById(ResourceIds.unitsProgress), true);

        this.applyStatusBarColor(ColorIds.statusBar);

        // Without a passed state a default SavedState is used.
        this.savedState = ActivityHolder.asSavedState(this.readParam());

        // When no state is available the field defaults stay in force: FilterMode.All and -1.
        if (this.savedState != null) {
            this.filterMode = this.savedState.filterMode;
            this.selectedId = this.savedState.selectedId;
        }

        this.listView = (ListView)findViewById(ResourceIds.unitsList);

        // The empty lists are set before the first applyFilter so the filter loops and the adapter
        // have non-null lists while the fetch is still running.
        this.accountData = new CurrencyUnits();

        this.accountData.units = new ArrayList();
        this.accountData.currencies = new ArrayList();

        // Points units and currencies at those empty lists; rows stays empty until the first
        // rebuildRows, so the list starts blank.
        this.applyFilter("");

        // The adapter must exist before the text listener is attached, because onTextChanged ends
        // in rebuildRows, which calls notifyDataSetChanged on it.
        this.adapter = new UnitAdapter();
        this.listView.setAdapter(this.adapter);

        this.searchBox = (EditText)findViewById(ResourceIds.unitsSearch);
        this.searchBox.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        this.clearButton = (ImageButton)findViewById(ResourceIds.unitsSearchClear);
        // Hidden at start; onTextChanged shows it only while the box holds text.
        this.clearButton.setVisibility(View.INVISIBLE);

        this.clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // setText("") also fires onTextChanged, which hides the button; the filter and
                // rebuild then restore both groups to the full lists.
                ACUnits.this.searchBox.setText("");
                ACUnits.this.applyFilter("");
                ACUnits.this.rebuildRows();
            }

        });

        this.searchBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Each change filters again from accountData and not from the last result. For
                // example, typing "e" and then "eu" scans the full lists both times.
                if (AppUtils.isEmpty("" + s)) {
                    ACUnits.this.clearButton.setVisibility(View.INVISIBLE);
                } else {
                    ACUnits.this.clearButton.setVisibility(View.VISIBLE);
                }

                ACUnits.this.applyFilter(s.toString());
                ACUnits.this.rebuildRows();
            }
        });

        // The fetch starts only after the adapter and listeners exist, because its callback
        // rebuilds rows through the adapter.
        this.loadUnits();

        this.setupList();

        this.logScreenName("AccountUnit");
    }

    //endregion

    //region [ Method Declarations ]

    private void loadUnits() {
        // Stays visible until the callback runs; while it shows, onItemClick ignores taps.
        this.setProgressVisible(true);

        this.appState().fetchUnits(new DefterApi.Callback() {

            @Override
            public void onResult(Object response) {
                this.handleResult((CurrencyUnits) response);
            }

            public void handleResult(final CurrencyUnits result) {
                ACUnits.this.setProgressVisible(false);

                ACUnits.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Data is replaced only when isSuccess holds; otherwise the previous
                        // lists stay and only the rows are rebuilt.
                        if (result != null && result.isSuccess()) {
                            // The whole response replaces accountData, so both lists now come from
                            // it.
                            ACUnits.this.accountData = result;

                            // The settings currency moves first and selectedId second, so the
                            // selected entry ends at index 0. Example: ids [3,5,7] with settings 7
                            // and selected 5 become [7,3,5] and then [5,7,3].
                            if (ACUnits.this.currentSettings().getCurrency() != null) {
                                ACUnits.this.moveUnitToFront(ACUnits.this.currentSettings().getCurrency().currencyId);
                            }

                            ACUnits.this.moveUnitToFront(ACUnits.this.selectedId);

                            // Resets both filtered lists to the new data with an empty query,
                            // whatever text is still in searchBox.
                            ACUnits.this.applyFilter("");

                            // clear() empties the list the adapter was built on; the visible rows
                            // come from the rebuildRows call right after.
                            ACUnits.this.adapter.clear();
                            ACUnits.this.rebuildRows();
                        } else {
                            ACUnits.this.rebuildRows();
                        }
                    }

                });
            }
        });
    }

    /**
     * Moves the first entry of accountData.currencies whose currencyId equals targetId to index 0
     * and keeps the rest in order. An id of zero or below, a null list or no match leaves the list
     * unchanged.
     */
    private void moveUnitToFront(int targetId) {
        if (targetId <= 0 || this.accountData.currencies == null) {
            return;
        }

        for (int unitIndex = 0; unitIndex < this.accountData.currencies.size(); unitIndex++) {
            CurrencyInfo info = (CurrencyInfo)this.accountData.currencies.get(unitIndex);

            if (info.currencyId == targetId) {
                // Removing before inserting at 0 keeps a single copy, and returning at once stops
                // the loop from walking the shifted indices.
                this.accountData.currencies.remove(unitIndex);
                this.accountData.currencies.add(0, info);
                return;
            }
        }
    }

    /**
     * Installs the tap handler. A tap while loading is ignored; otherwise the progress bar is
     * shown and the tapped entry is returned through chooseUnit.
     */
    private void setupList() {
        this.listView = (ListView)findViewById(ResourceIds.unitsList);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView parent, View view, int location, long id) {
                if (ACUnits.this.isProgressShowing()) {
                    return;
                }

                // Shown before the lookup, so the guard above drops any further tap.
                ACUnits.this.setProgressVisible(true);

                // A header row gives null here, though isEnabled already keeps headers from being
                // clicked.
                CurrencyInfo info = ACUnits.this.unitAt(location);

                if (info != null) {
                    BaseActivity.logEvent("AccountUnit", "action:select", "selected-unit:" + info.symbol);

                    ACUnits.this.chooseUnit(info);
                }
            }
        });
    }

    /**
     * Precondition: text is non-null. Only the exact empty string restores the full lists; any
     * other text, even a single space, builds new filtered lists.
     */
    private void applyFilter(String text) {
        if (text.equals("")) {
            this.currencies = this.accountData.units;
            this.units = this.accountData.currencies;
            this.searching = false;
        } else {
            // The query and each compared field both go through normalizeText, so contains
            // compares the normalized forms.
            text = AppUtils.normalizeText(text);

            if (!this.searching) {
                this.logEvent("AccountUnit", "action:search");
                this.searching = true;
            }

            this.currencies = new ArrayList();
            this.units = new ArrayList();

            // Entries of accountData.units that match on symbol or currencyName go to currencies;
            // null entries are skipped.
            for (int unitIndex = 0; unitIndex < this.accountData.units.size(); unitIndex++) {
                CurrencyInfo info = (CurrencyInfo)this.accountData.units.get(unitIndex);

                if (info != null && (AppUtils.normalizeText(info.symbol).contains(text)
                        || AppUtils.normalizeText(info.currencyName).contains(text))) {
                    this.currencies.add(info);
                }
            }

            // Entries of accountData.currencies match on symbolGlobal or currencyName instead and
            // go to units.
            for (int unitIndex = 0; unitIndex < this.accountData.currencies.size(); unitIndex++) {
                CurrencyInfo info = (CurrencyInfo)this.accountData.currencies.get(unitIndex);

                if (info != null && (AppUtils.normalizeText(info.symbolGlobal).contains(text)
                        || AppUtils.normalizeText(info.currencyName).contains(text))) {
                    this.units.add(info);
                }
            }
        }

        // Runs after both paths, so the mode empties its side even for an empty query; rebuildRows
        // also skips that side.
        switch (this.filterMode) {
            case All:
                break;

            case Unit:
                this.units = new ArrayList();
                break;

            case Currency:
                this.currencies = new ArrayList();
                break;
        }
    }

    /**
     * Flattens units and then currencies into one rows list and notifies the adapter. Example: 2
     * entries in units and 3 in currencies with mode All give 6 rows: two group-0 entries, a
     * group-1 header at position 2, then three group-1 entries, and unitAt(3) returns
     * currencies[0].
     */
    private void rebuildRows() {
        ArrayList list = new ArrayList();
        Option option;

        // Group 0 rows have no header row, group 1 rows get one
        if (AppUtils.sizeOf(this.units) > 0 && this.filterMode != ACUnits.FilterMode.Unit) {
            for (int unitIndex = 0; unitIndex < AppUtils.sizeOf(this.units); unitIndex++) {
                option = new Option(0, unitIndex, "");

                list.add(option);
            }
        }

        if (AppUtils.sizeOf(this.currencies) > 0 && this.filterMode != ACUnits.FilterMode.Currency) {
            // Header row for group 1, built with the four-argument form. unitAt and
            // getItemViewType treat rows whose enabled field is set as headers.
            option = new Option(true, 1, 0, "");

            list.add(option);

            for (int unitIndex = 0; unitIndex < AppUtils.sizeOf(this.currencies); unitIndex++) {
                option = new Option(1, unitIndex, "");

                list.add(option);
            }
        }

        // The list is swapped in whole before notifyDataSetChanged, so the adapter reads either
        // the old rows or the complete new ones.
        this.rows = list;

        this.adapter.notifyDataSetChanged();
    }

    /**
     * Stores the chosen entry in savedState and finishes with it as the result; this requires
     * savedState to be non-null.
     */
    private void chooseUnit(CurrencyInfo unit) {
        this.savedState.setData(unit);
        this.finishWithResult(this.savedState);
    }

    /**
     * Maps a row position to its entry: option.index picks the group (0 is units, 1 is currencies)
     * and option.limit the position within it. Headers and any other group value give null.
     */
    private CurrencyInfo unitAt(int index) {
        Option option = (Option)AppUtils.getItemAt(this.rows, index);

        if (option == null || option.enabled) {
            return null;
        }
        switch (option.index) {
            case 0:
                return (CurrencyInfo)AppUtils.getItemAt(this.units, option.limit);

            case 1:
                return (CurrencyInfo)AppUtils.getItemAt(this.currencies, option.limit);
        }
        return null;
    }

    //endregion

    //region [ Inner Classes ]

    private class UnitAdapter extends ArrayAdapter {

        //region [ Constructors ]

        public UnitAdapter() {
            // The list passed here is units as it stood at construction; getCount and getView use
            // rows instead.
            super(ACUnits.this, LayoutIds.unitRow, ACUnits.this.units);
        }

        //endregion

        //region [ Event Handlers & Overrides ]

        @Override
        public int getCount() {
            // This is the number of rows, not of entries: in the earlier example it is 6, though
            // units holds 2.
            return AppUtils.sizeOf(ACUnits.this.rows);
        }

        @Override
        public int getViewTypeCount() {
            // Type 0 is an entry and type 1 a header, so ListView recycles header cells and entry
            // cells separately.
            return 2;
        }

        @Override
        public boolean isEnabled(int position) {
            // Only entry rows are clickable; the header row is not.
            return this.getItemViewType(position) == 0;
        }

        @Override
        public int getItemViewType(int position) {
            Option option = (Option)AppUtils.getItemAt(ACUnits.this.rows, position);

            if (option != null && option.enabled) {
                return 1;
            }

            return 0; // Unit/Currency item
        }

        @Override
        public View getView(int position, View cellView, ViewGroup parent) {
            final int viewType = this.getItemViewType(position);
            final Option option = (Option)AppUtils.getItemAt(ACUnits.this.rows, position);

            switch (viewType) {
                case 0: // Unit/Currency item
                    if (cellView == null) {
                        // Inflated only when no recycled cell is given; a recycled type-0 cell
                        // already has the entry layout.
                        cellView = ACUnits.this.getLayoutInflater().inflate(LayoutIds.unitRow, parent, false);
                    }

                    final CurrencyInfo info = ACUnits.this.unitAt(position);

                    final TextView symbolView = (TextView)cellView.findViewById(ResourceIds.unitSymbol);
                    symbolView.setText(info.symbol);

                    final TextView globalSymbolView = (TextView)cellView.findViewById(ResourceIds.unitGlobalSymbol);
                    // A null symbolGlobal shows as empty text.
                    globalSymbolView.setText(info.symbolGlobal == null ? "" : info.symbolGlobal);

                    final TextView nameView = (TextView)cellView.findViewById(ResourceIds.unitName);
                    nameView.setText(info.currencyName);

                    break;

                case 1: { // Group header
                    if (cellView == null) {
                        cellView = ACUnits.this.getLayoutInflater().inflate(LayoutIds.sectionHeaderRow, parent, false);
                    }

                    final TextView titleView = (TextView)cellView.findViewById(ResourceIds.sectionTitle);

                    // The background is reset to the default on every bind, because a recycled
                    // header cell may still carry the group-1 colour.
                    cellView.setBackgroundColor(colorOf(ColorIds.sectionBackground));

                    if (option != null && option.enabled) {
                        switch (option.index) {
                            case 0:
                                titleView.setText(StringIds.unitsSectionTitle);
                                break;

                            case 1:
                                // Group 1 headers get their own text and background colours and
                                // the currencies title.
                                titleView.setTextColor(colorOf(ColorIds.secondSectionText));
                                cellView.setBackgroundColor(colorOf(ColorIds.secondSectionBackground));
                                titleView.setText(StringIds.currenciesSectionTitle);
                                break;
                        }
                    }
                }
            }

            return cellView;
        }

        //endregion
    }

    //endregion
}
