package com.jalralio.accountbook.ui;

import app.billing.Product;

import app.res.ViewIds;

import app.util.ActivityHolder;
import app.util.AppUtils;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalralio.accountbook.BaseActivity;
import com.jalralio.accountbook.inventory.ACProductProfile;

/**
 * Caches the child views of a product row (item_product); the holder is kept in the row's tag so
 * a recycled row gets it back through from().
 */
public class ProductViewHolder {
    public TextView nameView = null;
    public TextView descriptionView = null;
    public TextView priceView = null;
    public TextView priceUnitView = null;
    public TextView stockView = null;
    public Button menuButton = null;

    public ProductViewHolder(View view) {
        nameView = view.findViewById(ViewIds.title_label);
        descriptionView = view.findViewById(ViewIds.info_label);
        priceView = view.findViewById(ViewIds.amount_label);
        priceUnitView = view.findViewById(ViewIds.unit_label);
        stockView = view.findViewById(ViewIds.stock_label);
        menuButton = view.findViewById(ViewIds.menuButton);
    }

    /**
     * The holder stored in the row's tag, or null when the row has none.
     */
    public static ProductViewHolder from(View view) {
        ProductViewHolder holder = null;
        if (view != null && view.getTag() instanceof ProductViewHolder) {
            holder = (ProductViewHolder) view.getTag();
        }
        return holder;
    }

    /**
     * Shows the name, the description (hidden when empty), the sale price in the price unit and the
     * stock (the product's warehouse amounts) in its unit.
     */
    public void bind(Product product, BaseActivity host) {
        // A null product or host returns early and leaves the row as it was last bound.
        if (product == null || host == null) {
            return;
        }
        nameView.setText(product.name);
        descriptionView.setText(product.description);
        descriptionView.setVisibility(AppUtils.isEmpty(product.description) ? View.GONE : View.VISIBLE);
        AppUtils.setAmountText(product.priceOut, product.priceUnit, true, false, priceView, priceUnitView);
        // Stock is the sum of the reserves' amounts. For example, reserves of 3 and 4.5 show 7.5,
        // and an empty list shows 0.
        double stock = 0;
        for (int i = 0; i < AppUtils.sizeOf(product.reserves); i++) {
            stock += product.reserves.get(i).amount;
        }
        AppUtils.setAmountText(stock, product.unit, true, true, stockView, null);
    }

    /**
     * With enabled set, the menu button opens the product's profile; otherwise it does nothing.
     * The button's visibility is left to the caller.
     */
    public void bindOptions(final Product product, final BaseActivity host, boolean enabled) {
        // The enabled state is applied even when the product or host is null.
        menuButton.setEnabled(enabled);
        if (!enabled || product == null || host == null) {
            // Clearing the listener stops a recycled row from opening the product it showed
            // before.
            menuButton.setOnClickListener(null);
            return;
        }
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHolder args = new ActivityHolder("acproductprofile");
                // The product is handed to the profile through the holder's data, and no result
                // callback is given.
                args.data = product;
                host.launchForResult(new Intent(host, ACProductProfile.class), args, null);
            }
        });
    }
}
