/*
 * Shows the session's products in a list, with swipe-to-refresh, a search bar that folds away, and
 * a button that opens the product profile screen. loadInventory stores a successful ProductGroup
 * reply in inventoryData. buildRows turns that group into one Option row per product in rows. The
 * adapter counts and draws from rows, and findProductAt maps each row back to its product. Because
 * each load replaces inventoryData, buildRows has to run before the adapter is notified, or the
 * list shows stale positions.
 */
package com.jalralio.accountbook.inventory;

import I0.DefterApi;

import app.billing.Product;
import app.billing.ProductGroup;

import app.res.ColorIds;
import app.res.DrawableRes;
import app.res.LayoutIds;
import app.res.ResourceIds;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;

import com.jalralio.accountbook.ui.ProductViewHolder;

import app.util.AppUtils;
import app.util.Option;

import com.jalralio.accountbook.BaseActivity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class ACInventory extends BaseActivity {
    private ArrayAdapter adapter = null;

    private EditText searchInput = null;
    private Button clearButton = null;
    private ImageButton addProductButton = null;
    private ImageButton searchToggleButton = null;
    private View searchBar = null;
    private ProgressBar progressBar3 = null;

    private SwipeRefreshLayout refreshLayout = null;
    private ListView listView = null;
    /**
     * Mirrors the search bar's visibility. It is set together with every visibility change made in
     * setUpSearch.
     */
    private boolean searchShown = false;

    /**
     * Starts as an empty group so that buildRows and findProductAt have a non-null object before
     * the first reply arrives.
     */
    private ProductGroup inventoryData = new ProductGroup();
    /**
     * Holds one Option per product, rebuilt by buildRows. The adapter's count and positions index
     * into this list, not into the adapter's own list.
     */
    private List rows = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_inventory);
        setupToolbar();
        setToolbarIcon(DrawableRes.toolbar_icon);
        applyStatusBarColor(ColorIds.status_bar);
        ProgressBar progressBar2 = (ProgressBar) findViewById(ResourceIds.toolbarProgress);
        attachProgressBar(progressBar2, false);
        progressBar3 = (ProgressBar) findViewById(ResourceIds.list_progress);
        // The list spinner stays hidden from the start.
        progressBar3.setVisibility(View.INVISIBLE);
        refreshLayout = (SwipeRefreshLayout) findViewById(ResourceIds.swipe_refresh);
        addProductButton = (ImageButton) findViewById(ResourceIds.add_button);
        // The adapter's own backing list stays empty. getCount and getView read rows instead, so
        // notifyDataSetChanged is what makes changes to rows visible.
        adapter = new InventoryAdapter();

        listView = (ListView) findViewById(ResourceIds.list_view);
        listView.setVisibility(View.VISIBLE);
        listView.setAdapter(adapter);

        // Resets the group with an empty product list, so sizeOf reports 0 until the first
        // successful load.
        inventoryData = new ProductGroup();
        inventoryData.products = new ArrayList();
        setUpListListener();
        setUpSearch();
        addProductButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchProductProfile();
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Stops the swipe indicator at once instead of waiting for the request, so it does
                // not depend on the reply arriving.
                refreshLayout.setRefreshing(false);
                loadInventory();
                logEvent("\u0131nventory", new String[]{"action:refresh"});
            }
        });
        // Runs the first load as soon as the views and listeners are wired.
        loadInventory();
    }

    /**
     * Wires the search controls. The bar starts hidden. The toggle button shows it with keyboard
     * focus or hides it and drops focus. The clear button empties the text, hides the bar and
     * rebuilds rows.
     */
    private void setUpSearch() {
        searchToggleButton = (ImageButton) findViewById(ResourceIds.search_toggle_button);
        searchBar = findViewById(ResourceIds.search_bar);
        searchInput = (EditText) findViewById(ResourceIds.search_input);
        clearButton = (Button) findViewById(ResourceIds.clear_button);
        searchBar.setVisibility(View.GONE);
        searchInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        clearButton.setVisibility(View.GONE);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((EditText) findViewById(ResourceIds.search_input)).setText("");
                adapter.notifyDataSetChanged();
                dismissFocus(searchInput);
                searchBar.setVisibility(View.GONE);
                searchShown = false;
                // Rows are rebuilt after the bar is hidden and searchShown is reset.
                buildRows();
            }
        });
        searchToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (searchBar.getVisibility() == View.VISIBLE) {
                    searchBar.setVisibility(View.GONE);
                    searchShown = false;
                    dismissFocus(searchInput);
                } else {
                    searchBar.setVisibility(View.VISIBLE);
                    searchShown = true;
                    focusWithKeyboard(searchInput);
                }
                buildRows();
            }
        });
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // The clear button follows focus: it is visible while the input has focus and gone
                // when focus leaves.
                clearButton.setVisibility(b ? View.VISIBLE : View.GONE);
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Concatenating with "" turns the sequence into a String for the emptiness check.
                // Non-empty text shows the clear button, but empty text does not hide it here;
                // only losing focus does.
                if (!AppUtils.isEmpty("" + charSequence)) {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Requests products from the session with the fixed arguments null, 50 and 0, and handles the
     * reply in the callback. On success, inventoryData is replaced wholesale, rows are rebuilt and
     * the adapter is notified. A null or failed reply goes to showError with the "inventory" tag
     * and leaves the previous data and rows as they were.
     */
    private void loadInventory() {
        currentSession().listProducts(null, 50, 0, new DefterApi.Callback() {
            @Override
            public void onResult(Object o) {
                handleResponse((ProductGroup) o);
            }

            public void handleResponse(ProductGroup productGrup) {
                if (productGrup != null && productGrup.isSuccess()) {
                    inventoryData = productGrup;
                    buildRows();
                    adapter.notifyDataSetChanged();
                } else {
                    showError(productGrup, "inventory");
                }
            }
        });
    }

    private void setUpListListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int i, long l) {
                // Taps are ignored while BaseActivity reports its progress indicator as showing.
                if (isProgressShowing()) {
                    return;
                }

            }
        });
    }

    /**
     * Resolves a list position to a product through the Option stored in rows, using its limit as
     * the index into inventoryData.products. It returns null when there is no option, the group
     * has no products, the option is enabled, or the index is out of range. For example, with 3
     * products, limit 2 returns products.get(2) and limit 3 returns null.
     */
    private Product findProductAt(int position) {
        Option option = (Option) AppUtils.getItemAt(rows, position);
        if (option != null) {
            if (inventoryData != null && AppUtils.sizeOf(inventoryData.products) >= 1) {
                if (option.enabled) {
                    return null;
                }
                if (inventoryData.products.size() > option.limit) {
                    return (Product) inventoryData.products.get(option.limit);
                }
            }
        }
        return null;
    }

    /**
     * Clears rows, then adds one Option per product and passes the loop index i. A null group or
     * empty product list leaves rows empty. For example, 3 products give 3 rows built with indices
     * 0, 1 and 2.
     */
    private void buildRows() {
        rows.clear();
        if (inventoryData != null) {
            if (AppUtils.sizeOf(inventoryData.products) > 0) {
                for (int i = 0; i < AppUtils.sizeOf(inventoryData.products); i++) {
                    Product product = (Product) inventoryData.products.get(i);
                    rows.add(new Option(false, 1, i, null));
                }
            }
        }
    }

    /**
     * Draws each entry of rows with the product item layout, recycling views through a tagged
     * ProductViewHolder.
     */
    private class InventoryAdapter extends ArrayAdapter {
        public InventoryAdapter() {
            super(ACInventory.this, LayoutIds.list_row, new ArrayList());
        }

        @Override
        public int getCount() {
            return AppUtils.sizeOf(rows);
        }

        @Override
        public int getViewTypeCount() {
            // Seven types are declared, but getItemViewType returns 0 for every position. So every
            // row takes the product branch in getView, and isEnabled is true for all rows.
            return 7;
        }

        @Override
        public int getItemViewType(int position) {
            Option option = (Option) AppUtils.getItemAt(rows, position);
            return 0;
        }

        @Override
        public boolean isEnabled(int position) {
            return getItemViewType(position) == 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            Option option = (Option) AppUtils.getItemAt(rows, position);
            if (type == 0) {
                ProductViewHolder holder;
                // The first use inflates the layout and tags it with a new holder; recycled views
                // get their holder back through ProductViewHolder.from.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(LayoutIds.item_product, parent, false);
                    holder = new ProductViewHolder(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = ProductViewHolder.from(convertView);
                }

                Product product = findProductAt(position);
                // Binding is skipped when no product maps to this position.
                if (product != null && holder != null) {
                    holder.bind(product, ACInventory.this);
                    // In this list the row's menu button is hidden, and options are bound with the
                    // false flag.
                    holder.menuButton.setVisibility(View.INVISIBLE);
                    holder.bindOptions(product, ACInventory.this, false);
                }

                return convertView;
            }

            return convertView;
        }
    }

    /**
     * Launcher used by launchProductProfile; its callback reads the result code only.
     */
    ActivityResultLauncher productLauncher = createResultLauncher(new BaseActivity.ResultListener() {
        @Override
        public void onResult(ActivityResult activityResult, Intent intent) {
            activityResult.getResultCode();
        }
    });
    
    /**
     * Opens ACProductProfile without attaching a product.
     */
    private void launchProductProfile() {
        Intent intent = new Intent(this, ACProductProfile.class);
        productLauncher.launch(intent);
    }
}
