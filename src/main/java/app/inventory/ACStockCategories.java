/*
 * Shows the book's products in one list, with a header row for each category followed by that
 * category's products. loadProducts asks the current session for products, and buildRows flattens
 * them into rows. The adapter uses two view types and disables header rows, so only product rows
 * take taps. A tap opens ACProductProfile, and the list is loaded again when that screen returns.
 * rows is shared by the adapter and the click handler, and buildRows replaces it whole on each
 * successful load.
 */
package app.inventory;

import I0.DefterApi;

import app.billing.Product;
import app.billing.ProductGroup;

import app.res.ColorIds;
import app.res.DrawableRes;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringIds;
import app.res.ViewIds;

import app.util.ActivityHolder;
import app.util.AppUtils;

import androidx.activity.result.ActivityResult;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalralio.accountbook.BaseActivity;
import com.jalralio.accountbook.inventory.ACProductProfile;
import com.jalralio.accountbook.ui.ProductViewHolder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the book's products grouped by category: a header row per category followed by its
 * products, with the products that have no category last. Tapping a product opens its profile.
 */
public class ACStockCategories extends BaseActivity {
    private ListView listView = null;
    private TextView emptyText = null;
    private ArrayAdapter adapter = null;
    /** A String is a category header, a Product a product row. */
    private List<Object> rows = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_stock_categories);
        setupToolbar();
        setToolbarIcon(DrawableRes.toolbar_icon);
        setTitle(StringIds.stock_categories);
        applyStatusBarColor(ColorIds.status_bar);

        emptyText = (TextView) findViewById(ResourceIds.empty_text);
        emptyText.setText(StringIds.stock_categories_empty);
        listView = (ListView) findViewById(ResourceIds.list_view);
        adapter = new CategoryAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row is checked by type because header positions hold Strings; isEnabled
                // already keeps header rows from being clicked.
                Object row = AppUtils.getItemAt(rows, position);
                if (row instanceof Product) {
                    openProduct((Product) row);
                }
            }
        });

        loadProducts();
        logScreenName("StockCategories");
    }

    private void loadProducts() {
        currentSession().listProducts(null, 50, 0, new DefterApi.Callback() {
            @Override
            public void onResult(Object result) {
                onLoaded((ProductGroup) result);
            }

            public void onLoaded(ProductGroup result) {
                // On a null or failed result the earlier rows stay as they were.
                if (result == null || !result.isSuccess()) {
                    showError(result, "StockCategories");
                    return;
                }
                buildRows(result.products);
                // rows is empty only when no product came back, because every product lands either
                // in a category group or in the no-category group.
                emptyText.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Groups by category id in the order the categories first appear; a category that came only
     * as an id is headed "#id".
     */
    private void buildRows(List<Product> products) {
        // names keeps one header per id, taken from the first product seen in that category. A
        // later product with another name for the same id does not change it.
        Map<Integer, List<Product>> groups = new LinkedHashMap<>();
        Map<Integer, String> names = new LinkedHashMap<>();
        List<Product> uncategorized = new ArrayList<>();
        for (int i = 0; i < AppUtils.sizeOf(products); i++) {
            Product product = products.get(i);
            // A missing category, or a category id of zero or less, counts as no category.
            if (product.category == null || product.category.id <= 0) {
                uncategorized.add(product);
                continue;
            }
            int id = product.category.id;
            if (!groups.containsKey(id)) {
                groups.put(id, new ArrayList<Product>());
                names.put(id, AppUtils.isEmpty(product.category.name) ? "#" + id : product.category.name);
            }
            groups.get(id).add(product);
        }
        // Example: P1 (id 3, "Tools"), P2 (id 5, no name), P3 (id 3) and P4 (no category) give
        // "Tools", P1, P3, "#5", P2, then the no-category header and P4.
        rows = new ArrayList<>();
        for (Map.Entry<Integer, List<Product>> group : groups.entrySet()) {
            rows.add(names.get(group.getKey()));
            rows.addAll(group.getValue());
        }
        if (!uncategorized.isEmpty()) {
            // The no-category header is also a String, so it is drawn and disabled like any other
            // header.
            rows.add(resolveString(StringIds.no_category));
            rows.addAll(uncategorized);
        }
    }

    private void openProduct(Product product) {
        ActivityHolder args = new ActivityHolder("acproductprofile");
        args.data = product;
        launchForResult(new Intent(this, ACProductProfile.class), args, new ParamResultListener() {
            @Override
            public void onResult(ActivityResult result, Intent data, ActivityHolder param) {
                // The list reloads whatever the profile screen returns, so changes made there show
                // up here.
                loadProducts();
            }
        });
    }

    private class CategoryAdapter extends ArrayAdapter {
        public CategoryAdapter() {
            // Count and items come from rows; the superclass list stays empty.
            super(ACStockCategories.this, LayoutIds.item_product, new ArrayList());
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public int getViewTypeCount() {
            // Type 0 is a product row and type 1 is a header. The list recycles a view only into a
            // row of the same type, which getView relies on when it reuses convertView.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position) instanceof Product ? 0 : 1;
        }

        @Override
        public boolean isEnabled(int position) {
            return getItemViewType(position) == 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object row = rows.get(position);
            if (row instanceof Product) {
                ProductViewHolder holder;
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(LayoutIds.item_product, parent, false);
                    holder = new ProductViewHolder(convertView);
                    convertView.setTag(holder);
                } else {
                    // A recycled product view already carries the holder that the inflate branch
                    // attached to it.
                    holder = ProductViewHolder.from(convertView);
                }
                holder.bind((Product) row, ACStockCategories.this);
                // bind runs first, and the row menu is then hidden in this list.
                holder.menuButton.setVisibility(View.GONE);
                return convertView;
            }
            // A recycled header view is reused as it is; only its title is set again below.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(LayoutIds.row_section_header, parent, false);
            }
            TextView title = convertView.findViewById(ViewIds.section_title);
            title.setText((String) row);
            return convertView;
        }
    }
}
