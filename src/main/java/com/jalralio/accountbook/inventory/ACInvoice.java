/*
 * Runs an invoice editor screen: it loads or starts an invoice, shows its items in a list with a
 * header row and a totals row, and lets the user add, edit, select and delete items and link an
 * account. The activity fields `invoice`, `rows`, `selectedItem` and `editing` are shared state.
 * `rebuildRows` turns that state into row descriptors, and `ItemAdapter` turns each descriptor
 * back into an item and a view. Every server or storage call first shows the progress bar and does
 * nothing if it is already showing, so only one request runs at a time. Each callback hides the
 * progress bar again, then updates the state and calls `refreshHeader` and/or `rebuildRows`.
 */
package com.jalralio.accountbook.inventory;

import app.res.R;

import app.util.Analytics;
import app.util.ActivityHolder;
import app.util.AppUtils;
import app.util.Option;

import I0.DefterApi;

import app.model.Account;
import app.model.ApiResponse;
import app.model.CurrencyInfo;
import app.model.AccountSnapshot.EntityType;
import app.model.Transaction2;

import app.billing.Invoice;
import app.billing.InvoiceItem;
import app.billing.Product;

import androidx.activity.result.ActivityResult;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalralio.accountbook.ACAccount;
import com.jalralio.accountbook.ACSearch;
import com.jalralio.accountbook.ACSearch.SearchArguments;
import com.jalralio.accountbook.BaseActivity;
import com.jalralio.accountbook.inventory.views.VInvoiceItemForm;
import com.jalralio.accountbook.views.ListDialogView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ACInvoice extends BaseActivity {
    /**
     * The invoice being edited; null until `onCreate` or a load callback sets it. Most code
     * reaches it through `getOrCreateInvoice`, which creates it on demand.
     */
    private Invoice invoice = null;
    /**
     * A product passed in at launch; it is held only until `onCreate` opens it in the item form,
     * and is then cleared.
     */
    private Product pendingProduct = null;
    /**
     * The item whose row is expanded with edit and delete controls, or null. Matching uses
     * `isSameItem`, not reference equality.
     */
    private InvoiceItem selectedItem = null;
    /**
     * True while `selectedItem` is open in the item form; `rebuildRows` then tags that item's row
     * as `ITEM_EDIT`. A plain row click resets it to false.
     */
    private boolean editing = false;

    /**
     * Set in `onCreate` before any refresh, because `rebuildRows` calls `notifyDataSetChanged` on
     * it.
     */
    private ArrayAdapter adapter = null;
    private ListView listView = null;
    private VInvoiceItemForm itemForm = null;
    private Button saveButton = null;
    private Button totalButton = null;
    private ImageButton addItemButton = null;
    private Button typeButton = null;
    private TextView accountLabel = null;
    private Button menuButton = null;

    /**
     * Row descriptors for the list, rebuilt as a new list by `rebuildRows`. The adapter reads this
     * field directly on every call, so swapping the list and notifying is enough to redraw.
     */
    private List rows = new ArrayList();

    /**
     * The list passed to the `ArrayAdapter` constructor stays empty. `getCount`, `getItemViewType`
     * and `getView` are overridden to read `rows` instead, so the base adapter's own storage is
     * not used.
     */
    private class ItemAdapter extends ArrayAdapter {
        public ItemAdapter() {
            super(ACInvoice.this,
                    R.layout.invoice_item,
                    new ArrayList()
            );
        }

        /**
         * Every row reports itself clickable, including the header and totals rows.
         * `onItemSelected` ignores clicks on those rows because `getItemAt` returns null for them.
         */
        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        /**
         * `ListView` needs every value from `getItemViewType` to fall in the range 0 to count
         * minus 1. This code only returns 0, 2, 3 and 4, so a count of 5 covers them.
         */
        @Override
        public int getViewTypeCount() {
            return 5;
        }

        /**
         * Returns the view type for a row. Positions past the end of `rows` fall back to 0 so a
         * stale call cannot throw.
         */
        @Override
        public int getItemViewType(int position) {
            int type = 0;

            // `rows` is replaced, never mutated, so this guard only matters if the list shrank
            // between notify and layout.
            if(rows == null || position >= rows.size()) {
                return 0;
            }

            Option option = (Option) rows.get(position);

            // 0: item row, 2: header, 3: totals, 4: note row
            switch("" + option.text) {
                case "HEADER":
                    return 2;
                case "ITEM_EDIT":
                    return 0;
                case "TOTALS":
                    return 3;
            }

            // Any row that is not `HEADER`, `ITEM_EDIT` or `TOTALS` becomes a note row only when
            // its `index` is 1 and its `enabled` flag is set; otherwise it is drawn as an item
            // row.
            if (option.index == 1
                    && option.enabled
            ) {
                type = 4;
            }

            return type;
        }

        /**
         * Counts `rows`, not the base adapter's list. With two invoice items this is 4: the
         * header, two item rows and totals.
         */
        @Override
        public int getCount() {
            return rows.size() ;
        }

        /**
         * Builds or recycles the view for one row. A recycled `convertView` is only reused within
         * the same view type, so each case inflates its own layout only when nothing was passed
         * in. Listeners are set again on every bind because recycled views keep the previous row's
         * listeners.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Option option = (Option) rows.get(position);
            int type = getItemViewType(position);
            View root = convertView;

            switch(type) {
                case 0: // item row
                    // `getLayoutInflater()` here is the enclosing activity's, reached because this
                    // is an inner class.
                    if(convertView == null) {
                        root = getLayoutInflater().inflate(
                                R.layout.invoice_item, parent, false
                        );
                    }

                    // The background tells the row being edited in the form apart from other item
                    // rows. Both colors must be set, or a recycled view would keep the old one.
                    if("ITEM_EDIT".equals(option.text)) {
                        root.setBackgroundColor(colorOf(R.color.editing_item_background));
                    } else {
                        root.setBackgroundColor(colorOf(R.color.section_header));
                    }

                    Button edit = root.findViewById(R.id.remove_button);
                    TextView productName = root.findViewById(R.id.product_name);
                    TextView productDescription = root.findViewById(R.id.product_description);
                    TextView amount = root.findViewById(R.id.amount);
                    TextView amountUnit = root.findViewById(R.id.amount_unit);
                    TextView qty = root.findViewById(R.id.qty);
                    TextView qtyUnit = root.findViewById(R.id.qty_unit);
                    TextView price = root.findViewById(R.id.price);
                    TextView priceUnit = root.findViewById(R.id.price_unit);
                    TextView vatRatio = root.findViewById(R.id.vat_ratio);

                    // Resolves the item through the row's stored position, not through this
                    // adapter position. Header and totals rows give null, so nothing below runs
                    // for them.
                    final InvoiceItem item = getItemAt(position);

                    if (item != null) {
                        // The small button is shown only on the selected row. Clicking it
                        // collapses the selection; the check is repeated inside the click in case
                        // the selection changed after binding.
                        if (isSelectedItem(item)) {
                            edit.setVisibility(View.VISIBLE);

                            // Captures `item`, which is final, so the listener acts on the item
                            // this view was bound to, even after the view is recycled and bound
                            // again.
                            edit.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (isSelectedItem(item)) {
                                        clearSelection();
                                    }
                                }

                            });
                        } else {
                            edit.setVisibility(View.GONE);
                        }

                        // The VAT label is shown only when the item has a nonzero ratio, formatted
                        // as a percentage with a leading plus.
                        if (item.getVatRatio() != 0.0) {
                            vatRatio.setVisibility(View.VISIBLE);
                            vatRatio.setText("+ " + AppUtils.formatPercent(item.getVatRatio()));
                        } else {
                            vatRatio.setVisibility(View.GONE);
                        }

                        Product product = item.product;

                        if (product != null) {
                            productName.setText(product.name);

                            // The description view is hidden when the description is empty, so
                            // item rows without one stay compact.
                            productDescription.setVisibility(
                                    AppUtils.isEmpty(product.description) ? View.GONE : View.VISIBLE
                            );

                            productDescription.setText(
                                    product.description
                            );

                            // Three figures are filled from the same item: the gross line total
                            // and unit price use the product's price unit, and the quantity uses
                            // the product's own unit.
                            AppUtils.setAmountText(
                                    item.grossTotal(),
                                    product.priceUnit,
                                    true,
                                    false,
                                    amount,
                                    amountUnit
                            );

                            AppUtils.setAmountText(
                                    item.amount,
                                    product.unit,
                                    true,
                                    false,
                                    qty,
                                    qtyUnit
                            );

                            AppUtils.setAmountText(
                                    item.getUnitPrice(),
                                    product.priceUnit,
                                    true,
                                    false,
                                    price,
                                    priceUnit
                            );
                        }

                        View subArea = root.findViewById(
                                R.id.item_sub_area
                        );

                        // The expanded sub area with the edit and delete buttons appears only on
                        // the selected row. Its buttons get listeners only then, because they are
                        // hidden otherwise.
                        boolean useTwo = isSelectedItem(item);

                        subArea.setVisibility(
                                useTwo ? View.VISIBLE : View.GONE
                        );

                        if(useTwo) {
                            Button editItem = subArea.findViewById(
                                    R.id.edit_item_button
                            );

                            // Edit puts the item into the form and sets `editing`. The rebuild
                            // then re-tags this row as `ITEM_EDIT` so it takes the editing
                            // background.
                            editItem.setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            selectedItem = item;
                                            editing = true;
                                            itemForm.editItem(item);

                                            rebuildRows(); // show edits;
                                        }
                                    }
                            );

                            Button delete = subArea.findViewById(
                                    R.id.delete_item_button
                            );

                            // Delete goes through `deleteItem`. That method removes the item
                            // locally only after storage reports success.
                            delete.setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            deleteItem(item);
                                        }

                                    }
                            );
                        }
                    }

                    break;

                case 4: // note row
                    if(convertView == null) {
                        root = getLayoutInflater().inflate(
                                R.layout.invoice_note_row, parent, false
                        );
                    }

                    // Note rows reuse the same layout and always set the background, so recycled
                    // views keep the same look.
                    TextView noteText = root.findViewById(R.id.note_text);
                    root.setBackgroundColor(colorOf(R.color.note_background));

                    // This repeats the condition in `getItemViewType`. A row that reached type 4
                    // always meets it, so the `"?"` text only shows if the two checks stop
                    // matching.
                    if (option.index == 1
                            && option.enabled) {
                        noteText.setText(R.string.invoice_note);
                    } else {
                        noteText.setText("?");
                    }

                    break;

                case 3: // totals with the product add button
                    if(convertView == null) {
                        root = getLayoutInflater().inflate(
                                R.layout.invoice_product_add, parent, false
                        );
                    }

                    // The add button is part of the totals row, so it sits below the last item and
                    // stays there when the list is empty.
                    Button addButton = root.findViewById(
                            R.id.product_add_button
                    );

                    addButton.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openProductSearchForm();
                                }
                            }
                    );

                    // The empty-list message shows only when the invoice has no items. It uses
                    // `AppUtils.sizeOf`, which the rest of the file uses to size lists that may be
                    // absent.
                    root.findViewById(R.id.message_view)
                            .setVisibility(
                                    AppUtils.sizeOf(invoice.items) > 0 ?
                                            View.GONE : View.VISIBLE
                            );

                    CurrencyInfo cinfo = currentSettings().getCurrency();
                    View totals = root.findViewById(R.id.totals);
                    TextView grossAmount = root.findViewById(R.id.total_gross_amount);
                    TextView taxAmount = root.findViewById(R.id.total_tax_amount);
                    TextView grandTotal = root.findViewById(R.id.amount);
                    TextView grandTotalUnit = root.findViewById(R.id.amount_unit);

                    // Fills the base, tax and grand totals from the invoice's own getters, all in
                    // the session currency. The totals block is then hidden when there are no
                    // items, so an empty invoice shows only the message.
                    if (invoice != null) {
                        AppUtils.showAmount(
                                invoice.getBaseTotal(),
                                cinfo,
                                false,
                                grossAmount,
                                null
                        );

                        AppUtils.showAmount(
                                invoice.getTaxTotal(),
                                cinfo,
                                false,
                                taxAmount,
                                null
                        );

                        AppUtils.setAmountText(
                                invoice.getGrandTotal(),
                                cinfo,
                                true,
                                false,
                                grandTotal,
                                grandTotalUnit
                        );

                        // The totals block and the empty message are toggled by the same item
                        // count, so exactly one of them is visible at a time.
                        if(AppUtils.sizeOf(invoice.items) > 0) {
                            totals.setVisibility(View.VISIBLE);
                        } else {
                            totals.setVisibility(View.GONE);
                        }
                    }

                    TextView orLabel = root.findViewById(R.id.or_label);
                    final EditText searchInput = root.findViewById(R.id.et_product_quick_search);

                    // Tapping the "or" label swaps it for the quick search input. Both views are
                    // captured, which Java allows because they are local and never reassigned.
                    orLabel.setOnClickListener(
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    searchInput.setVisibility(View.VISIBLE);
                                    orLabel.setVisibility(View.GONE);
                                }
                            }
                    );

                    break;

                // The header row has no dynamic content, so a recycled view is returned unchanged.
                case 2: // header
                    if(convertView == null) {
                        root = getLayoutInflater().inflate(
                                R.layout.item_invoice_header, parent, false
                        );
                    }
                    break;
            }


            return root;
        }
    }

    /**
     * Saves one item from the form. The invoice must have a server id before an item can point at
     * it, so the work runs inside the `ensureInvoice` callback, after the invoice exists on the
     * server.
     */
    private void saveItem(
            final InvoiceItem item
    ) {
        if(item == null) {
            return;
        }

        // `ensureInvoice` calls back right away when the invoice already has an id. Otherwise it
        // calls back after creation, and not at all if a request is already in progress; in that
        // last case nothing is saved.
        ensureInvoice(
                new DefterApi.Callback() {
                    @Override
                    public void onResult(Object result) {
                        onApiResponse((ApiResponse) result);
                    }

                    public void onApiResponse(ApiResponse result) {
                        if(result == null || !result.isSuccess()) {
                            return;
                        }

                        // A negative index means the item is not in the invoice yet and must be
                        // created on the server first. An item already in the list goes straight
                        // to `addItem`.
                        int idx = getOrCreateInvoice().indexOfItem(
                                item
                        );

                        // The item takes the invoice id from the invoice, which may have just been
                        // replaced by the creation callback. That is why it is read through
                        // `getOrCreateInvoice` here rather than captured earlier.
                        if(idx < 0) {
                            item.invoiceId = getOrCreateInvoice().id;

                            currentSession()
                                    .saveInvoiceItem(
                                            item,
                                            new DefterApi.Callback() {

                                                @Override
                                                public void onResult(Object result) {
                                                    onItemSaved((InvoiceItem) result);
                                                }

                                                // The server-assigned `itemId` is copied onto the
                                                // local item before it is added. `deleteItem` later
                                                // needs that id to remove it from storage.
                                                public void onItemSaved(InvoiceItem result) {
                                                    if (result.isSuccess()) {
                                                        item.itemId = result.itemId;
                                                        getOrCreateInvoice().addItem(item);
                                                        refreshAll();
                                                        return;
                                                    }
                                                    showError(result, "Invoice");
                                                }

                                            }
                                    );
                        } else {
                            // Items already present are passed back to `addItem` and the screen is
                            // refreshed, without a server call.
                            getOrCreateInvoice().addItem(item);
                            refreshAll();
                        }
                    }
                }
        );
    }

    /**
     * Makes sure the invoice has a server id, then hands the invoice to `callback`. An invoice
     * with `id` above 0 is treated as already created.
     */
    private void ensureInvoice(
            final DefterApi.Callback callback
    ) {
        // This path runs the callback synchronously, so `saveItem`'s inner logic runs before
        // `ensureInvoice` returns.
        if(getOrCreateInvoice().id > 0) {
            if(callback != null) {
                callback.onResult(
                        getOrCreateInvoice()
                );
            }

            return;
        } else {
            // While another request shows the progress bar, this returns without calling the
            // callback. The caller's pending work is dropped rather than queued.
            if(isProgressShowing()) {
                return;
            }

            setProgressVisible(true);

            currentSession()
                    .createInvoice(
                            getOrCreateInvoice(),
                            new DefterApi.Callback() {

                                @Override
                                public void onResult(Object result) {
                                    onInvoiceCreated((Invoice) result);
                                }

                                // A non-null result replaces the local invoice, so later calls see
                                // its server id. A null result shows an error and is still passed
                                // on, and the callback's own null check then stops.
                                public void onInvoiceCreated(Invoice result) {
                                    setProgressVisible(false);

                                    if(result != null) {
                                        invoice = result;
                                    } else {
                                        showError(null, "Invoice");
                                    }

                                    // The callback receives the returned invoice, not the one that
                                    // was sent, so both paths hand over an object whose `id`
                                    // reflects the server.
                                    if(callback != null) {
                                        callback.onResult(
                                                result
                                        );
                                    }
                                }

                            }
                    );
        }
    }

    /**
     * Creates the invoice on first use, with the session currency as its unit and an empty item
     * list. This gives the rest of the code a non-null invoice and item list to work with.
     */
    private Invoice getOrCreateInvoice() {
        if(invoice == null) {
            invoice = new Invoice();
            invoice.unit = currentSettings().getCurrency();
            invoice.items = new ArrayList();
        }

        return invoice;
    }

    /**
     * Maps a list position to an invoice item. Only rows with `index` 1 are item rows; their
     * `limit` is read as the position in `invoice.items`, and it must be below the item count.
     */
    private InvoiceItem getItemAt(int position) {
        InvoiceItem item = null;

        Option option = (Option) AppUtils.getItemAt(rows, position);

        // `rebuildRows` passes each item's list position as the second constructor argument. For
        // two items the rows are `HEADER`, item 0, item 1 and `TOTALS`, so list position 2
        // resolves to `items.get(1)`. The bounds check returns null if the items changed after the
        // rows were built.
        if(option != null
                && (option.index == 1
                    && option.limit < AppUtils
                                        .sizeOf(
                                                getOrCreateInvoice()
                                                    .items
                                        )
                    )
        ) {
            item = (InvoiceItem) getOrCreateInvoice()
                    .items
                    .get(option.limit);
        }

        return item;
    }

    /**
     * False whenever nothing is selected. Otherwise the match is decided by `isSameItem`, so an
     * equal copy of an item counts as selected.
     */
    private boolean isSelectedItem(InvoiceItem item) {
        boolean ret = false;
        if (selectedItem != null) {
            ret = selectedItem.isSameItem(item);
        }

        return ret;
    }

    /**
     * The header must be refreshed before the rows, because the rows' totals view reads the same
     * invoice state.
     */
    private void refreshAll() {
        refreshHeader();
        rebuildRows();
    }

    /**
     * Loads an invoice by server id. The progress check prevents overlapping loads; a second call
     * while one is running is ignored.
     */
    private void fetchInvoice(int id) {
        if (isProgressShowing()) {
            return;
        }

        setProgressVisible(true);
        currentSession()
                .getInvoice(
                        id,
                        new DefterApi.Callback() {
                            @Override
                            public void onResult(Object result) {
                                onInvoiceFetched((Invoice) result);
                            }

                            public void onInvoiceFetched(Invoice result) {
                                setProgressVisible(false);

                                // On success the fetched invoice replaces the local one outright,
                                // dropping any local state. On failure the current invoice is kept
                                // and an error is shown.
                                if (result != null) {
                                    invoice = result;
                                    refreshHeader();
                                    rebuildRows();
                                    return;
                                }
                                showError(null, "Invoice");
                            }

                        }
                );
    }

    /**
     * Loads the invoice linked to a transaction from local storage instead of the session. It uses
     * the same progress guard and the same replace-or-error handling as `fetchInvoice`.
     */
    private void loadSavedInvoice(int txnId) {
        if(isProgressShowing()) {
            return;
        }

        setProgressVisible(true);

        getStorage()
                .fetchSavedInvoice(
                        txnId,
                        new DefterApi.Callback() {

                            @Override
                            public void onResult(Object result) {
                                onInvoiceFetched((Invoice) result);
                            }

                            public void onInvoiceFetched(
                                    Invoice result
                            ) {
                                setProgressVisible(false);

                                if(result != null) {
                                    invoice = result;
                                    refreshHeader();
                                    rebuildRows();

                                    return;
                                }

                                showError(null, "Invoice");
                            }

                        }
                );
    }

    /**
     * Deletes one item through storage by its `itemId`. A null item, or a request already in
     * progress, makes this a no-op.
     */
    private void deleteItem(InvoiceItem item) {
        if(item == null || isProgressShowing()) {
            return;
        }

        setProgressVisible(true);

        // The item is kept in a final local so the callback can remove that exact item from the
        // list once storage confirms.
        final InvoiceItem toDelete = item;

        getStorage().deleteSavedItem(
                item.itemId,
                new DefterApi.Callback() {

                    @Override
                    public void onResult(Object result) {
                        onItemDeleted((InvoiceItem) result);
                    }

                    // Only after success is the item removed from the local list and the selection
                    // and editing state cleared. On failure the list stays as it was and an error
                    // is shown.
                    public void onItemDeleted(InvoiceItem result) {
                        setProgressVisible(false);

                        if (result.isSuccess()) {
                            getOrCreateInvoice().items.remove(toDelete);
                            selectedItem = null;
                            editing = false;

                            refreshAll();

                            return;
                        }

                        showError(result, "Invoice");
                    }
                }
        );
    }

    /**
     * Submits the whole invoice through the session. It is guarded by the progress bar like every
     * other request.
     */
    private void saveInvoice() {
        if(isProgressShowing()) {
            return;
        }

        setProgressVisible(true);

        currentSession().submitInvoice(
                getOrCreateInvoice(),
                new DefterApi.Callback() {

                    @Override
                    public void onResult(Object result) {
                        onSubmitted((Invoice) result);
                    }

                    // Success needs no further action here. Failure shows the error carried by the
                    // returned object, and the local invoice stays unchanged.
                    public void onSubmitted(Invoice result) {
                        setProgressVisible(false);

                        if(result.isSuccess()) {
                            return;
                        }

                        showError(result, "Invoice");
                    }

                }
        );
    }

    /**
     * Rebuilds the row descriptors from the current invoice. The result is always one header row,
     * one row per item in list order, and one totals row.
     */
    private void rebuildRows() {
        rows = new ArrayList();
        // The header always comes first, so the item rows start at list position 1 and the totals
        // row is always last.
        rows.add(new Option(0, 0, "HEADER"));

        if(AppUtils.sizeOf(getOrCreateInvoice().items) != 0) {
            for(int idx = 0; idx < AppUtils.sizeOf(getOrCreateInvoice().items); idx++) {
                InvoiceItem item = (InvoiceItem) getOrCreateInvoice().items.get(idx);

                // Only the selected item, and only while `editing` is set, gets the `ITEM_EDIT`
                // tag. Every other item row has empty text, so `getItemViewType` puts it on its
                // default item path.
                if(editing
                        && isSelectedItem(item)
                ) {
                    rows.add(new Option(1, idx, "ITEM_EDIT"));
                } else {
                    rows.add(new Option(1, idx, ""));
                }
            }
        }

        // `notifyDataSetChanged` is what makes the adapter read the new `rows` list. This requires
        // `adapter` to be set, which `onCreate` does before any rebuild.
        rows.add(new Option(2, 0, "TOTALS"));
        adapter.notifyDataSetChanged();
    }

    /**
     * Brings the top bar in line with the invoice. With no invoice, only the save, status and add
     * buttons are hidden.
     */
    private void refreshHeader() {
        if(invoice != null) {
            typeButton.setText(invoice.getTypeText());
            totalButton.setText(invoice.getStatusText());

            // With an account linked, the account name and a save prompt are shown. Without one,
            // the label and button ask the user to pick an account, which matches the save
            // button's click path that opens account search.
            if(invoice.account != null) {
                accountLabel.setText(invoice.account.name);
                saveButton.setText(R.string.would_you_like_to_save);
            } else {
                accountLabel.setText(R.string.please_select_an_account_button);
                saveButton.setText(R.string.go_to_book_settings2);
            }

            // Saving and adding from the top bar are offered only once the invoice has at least
            // one item.
            if (AppUtils.sizeOf(invoice.items) > 0) {
                saveButton.setVisibility(View.VISIBLE);
                addItemButton.setVisibility(View.VISIBLE);
            } else {
                saveButton.setVisibility(View.GONE);
                addItemButton.setVisibility(View.GONE);
            }

            // The status button is shown only for an invoice the server has given an id.
            if (invoice.id > 0) {
                totalButton.setVisibility(View.VISIBLE);
            } else {
                totalButton.setVisibility(View.GONE);
            }

            ImageView typeIcon = findViewById(R.id.type_icon);

            if(typeIcon != null) {
                // Type 1 shows the icon upright and type 2 rotated by half a turn. Any other value
                // leaves the rotation unchanged.
                switch(invoice.type) {
                    case 1:
                        typeIcon.setRotation(
                                0.0f
                        );
                        break;
                    case 2:
                        typeIcon.setRotation(
                                180.0f
                        );
                        break;
                }
            }


            typeButton.setText(invoice.getTypeText());
        } else {
            saveButton.setVisibility(View.GONE);
            totalButton.setVisibility(View.GONE);
            addItemButton.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the search screen for products. A chosen product is not added to the invoice here; it
     * only becomes a new item in the form, and `saveItem` runs when the form reports a save.
     */
    private void openProductSearchForm() {
        Intent intent = new Intent(this, ACSearch.class);
        SearchArguments params
                = new SearchArguments();

        params.searchType = EntityType.product;

        launchForResult(
                intent,
                params,
                new ParamResultListener() {
                    @Override
                    public void onResult(
                            ActivityResult result,
                            Intent intent,
                            ActivityHolder data
                    ) {
                        if(result.getResultCode() == Activity.RESULT_OK) {
                            final ActivityHolder holder =
                                    ActivityHolder.unwrap(
                                            data
                                    );

                            // `unwrap` may give null, and the data may be missing or of another
                            // type. Any of these cases ends the handler without changing the form.
                            if(holder != null
                                    && holder.getData() != null) {
                                ApiResponse added = holder.getData();

                                if(added instanceof Product) {
                                    InvoiceItem pending = new InvoiceItem();

                                    pending.product = (Product) added;

                                    itemForm.showItem(
                                            pending
                                    );

                                    itemForm.setFocused(true);
                                }
                            }
                        }
                    }
                }
        );
    }

    /**
     * Toggles the selection. Picking the selected item clears it, picking another item selects
     * that one instead, and null changes nothing.
     */
    private void selectItem(InvoiceItem item) {
        if(item != null) {
            if(isSelectedItem(item)) {
                selectedItem = null;
            } else {
                selectedItem = item;
            }
        }
    }

    /**
     * Passing the current selection to `selectItem` takes its toggle-off branch. The list's
     * checked state is cleared and the adapter redrawn so the expanded controls disappear.
     */
    public void clearSelection() {
        selectItem(selectedItem); // trigger unselect case;
        listView.clearChoices();
        adapter.notifyDataSetChanged();
    }

    /**
     * Handles a plain click on a list row. Only item rows act; the header and totals rows resolve
     * to null and just hide the keyboard.
     */
    public void onItemSelected(
            AdapterView<?> parent,
            View view,
            int pos,
            long id
    ) {
        logEvent(
            "Invoice",
            "action:item-selected"
        );

        InvoiceItem item = getItemAt(pos);

        // A plain click always leaves edit mode before toggling the selection. So clicking the row
        // that is being edited collapses it and drops its editing background.
        if(item != null) {
            editing = false;
            selectItem(item);
            rebuildRows();
        }

        hideCurrentKeyboard();
    }

    /**
     * Opens the search screen filtered to accounts, restricted by `accountKinds`. A returned
     * `Account` is linked to the invoice and the header is refreshed.
     */
    public void openAccountSearch() {
        Intent intent = new Intent(this, ACSearch.class);
        SearchArguments params
                = new SearchArguments();

        params.searchType = EntityType.account;
        params.accountKinds = new int[] {
                2
        };

        launchForResult(
            intent,
            params,
            new ParamResultListener() {

                @Override
                public void onResult(
                    ActivityResult result,
                    Intent intent,
                    ActivityHolder holder
                ) {
                    if(result.getResultCode() == Activity.RESULT_OK) {
                        // `dataOf` reads the payload from the unwrapped holder. The `instanceof`
                        // check then also covers a missing result.
                        ApiResponse data = ActivityHolder.dataOf(ActivityHolder.unwrap(holder));

                        if(data instanceof Account) {
                            invoice.account = (Account) data;
                            refreshHeader();
                        }
                    }
                }

            }
        );

        // The analytics event is logged as soon as the search is launched, not when an account is
        // picked.
        Analytics.logEventWithParams(
                "Book",
                "showaccountlist:debts"
        );
    }

    /**
     * Sets up the screen and chooses how to get the invoice. The launch parameter's data decides
     * the source: an `Invoice` is used directly, a `Product` starts a new invoice with that
     * product pending, and a `Transaction2` leads to a storage load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.v_invoice_editor);
        applyStatusBarColor(R.color.section_header);
        attachProgressBar((ProgressBar) findViewById(R.id.progress_bar), false);

        currentParam = readParam();

        Transaction2 txn = null;

        // Missing parameters or data leave `invoice`, `pendingProduct` and `txn` null. The load
        // decision at the end then starts a blank invoice.
        if(currentParam != null
            && currentParam.data != null) {
            if(currentParam.data instanceof Invoice) {
                invoice = (Invoice) currentParam.data;
            } else if (currentParam.data instanceof Product) {
                invoice = new Invoice();
                pendingProduct = ((Product) currentParam.data);
            } else if(currentParam.data instanceof Transaction2) {
                txn = (Transaction2) currentParam.data;
            }
        }

        listView = findViewById(
                R.id.items
        );

        // The adapter is created and stored in the field in one step. Later `rebuildRows` calls
        // depend on this field being set.
        listView.setAdapter(
                adapter = new ItemAdapter()
        );

        listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
                        onItemSelected(parent, view, i, l);
                    }
                }
        );

        totalButton = findViewById(
                R.id.invoice_total
        );

        addItemButton = findViewById(
                R.id.add_item_button
        );

        typeButton = findViewById(
                R.id.invoice_type
        );

        accountLabel = findViewById(
                R.id.account_label
        );

        menuButton = findViewById(
                R.id.context_menu
        );

        saveButton = findViewById(
                R.id.save_button
        );

        itemForm = findViewById(
                R.id.invoice_form
        );

        // The form needs the activity reference before `bindViews`, and starts hidden. It becomes
        // visible through `showItem` or `editItem`.
        itemForm.activity = this;
        itemForm.bindViews();
        itemForm.setVisible(false);
        // The form hands back the item being saved. `saveItem` does the asynchronous server work,
        // and `refreshAll` redraws right away in the meantime.
        itemForm.listener = new VInvoiceItemForm.ItemSaveListener() {
            @Override
            public void onSave(InvoiceItem added) {
                if(added != null) {
                    saveItem(added);
                    refreshAll();
                }
            }

        };

        // With no linked account, the menu goes straight to account search. Otherwise it lists
        // three actions under the account name.
        menuButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(getOrCreateInvoice().account == null) {
                            openAccountSearch();

                            return;
                        }

                        // The dialog reports picks by position, so the order of these three `add`
                        // calls must match the cases in the switch below.
                        ArrayList<ListDialogView.ListItem> items =
                                new ArrayList<>();

                        items.add(new ListDialogView.ListItem(
                            resolveString(R.string.select__another),
                            null,
                            null,
                            R.drawable.bustsinsilhouette
                        ));

                        items.add(new ListDialogView.ListItem(
                            resolveString(R.string.open_transaction),
                            null,
                            null,
                            R.drawable.book_open_bookmark
                        ));

                        items.add(new ListDialogView.ListItem(
                            resolveString(R.string.unassociate_account),
                            null,
                            null,
                            R.drawable.box_archive
                        ));

                        ListDialogView.showSimpleDialog(
                            ACInvoice.this,
                            getOrCreateInvoice().account.name,
                            items,
                            new ListDialogView.ItemCallback() {
                                public void onItemSelected(
                                    ListDialogView.ListItem item
                                ) {
                                    // A null pick or a negative index means the dialog was
                                    // dismissed without a choice.
                                    if(item != null
                                        && item.index > -1
                                    ) {
                                        // The entries are checked by position in the order they
                                        // were added: 0 picks another account, 1 opens the linked
                                        // entry or the account, 2 removes the account.
                                        switch(item.index) {
                                            case 1: // open the linked entry or account
                                                if(getOrCreateInvoice().account != null) {
                                                    // A positive `txnId` means the invoice is linked to
                                                    // a transaction, so that entry is opened with a
                                                    // transaction built just to carry the id and
                                                    // account. Otherwise the account itself is opened.
                                                    if(getOrCreateInvoice().txnId > 0) {
                                                        Transaction2 txn = new Transaction2();
                                                        txn.transactionId = getOrCreateInvoice().txnId;
                                                        txn.account = getOrCreateInvoice().account;

                                                        ACAccount.launchEntry(
                                                                txn,
                                                                ACInvoice.this
                                                        );

                                                        return;
                                                    }

                                                    ACAccount.launchAccount(
                                                            getOrCreateInvoice().account,
                                                            ACInvoice.this
                                                    );
                                                }
                                                break;
                                            case 0: // associate with another;
                                                openAccountSearch();
                                                break;

                                            // Only the local link is cleared. The header then
                                            // switches to asking for an account, and nothing is
                                            // sent to the server.
                                            case 2: // unassociate;
                                                getOrCreateInvoice().account = null;
                                                refreshHeader();
                                                break;
                                        }
                                    }
                                }
                            }
                        );
                    }
                }
        );

        // Saving requires a linked account and opens account search when there is none. The first
        // save of an invoice with no order date stamps the current time and sets `status` to 1
        // before submitting; later saves keep both as they are.
        saveButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(invoice != null) {
                            if(invoice.account == null) {
                                openAccountSearch();
                            } else {
                                if(invoice.orderDate == null) {
                                    invoice.orderDate = new Date();
                                    invoice.status = 1;
                                }

                                saveInvoice();
                            }
                        }
                    }
                }
        );

        // Flips the invoice type between 1 and 2. Any other value becomes 1, and `refreshAll`
        // updates the type text and icon.
        typeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(invoice != null) {
                            if(invoice.type == 1) {
                                invoice.type = 2;
                            } else {
                                invoice.type = 1;
                            }

                            refreshAll();
                        }
                    }
                }
        );

        // Chooses the invoice source, in this order: the server id of a passed invoice, then the
        // parameter's own id, then the transaction, then a blank invoice.
        int toLoadId = -1;

        // A passed invoice with `id` above 0 is reloaded from the server rather than used as
        // passed. For example, an invoice with id 12 leads to `fetchInvoice(12)`.
        if (invoice != null
                && invoice.id > 0) {
            toLoadId = invoice.id;
        } else if (currentParam != null) {
            toLoadId = currentParam.id;
            // Zero or negative parameter ids are normalised to -1 so the check below treats them
            // as "nothing to load".
            toLoadId = toLoadId > 0 ? toLoadId : -1;
        }

        if (toLoadId > 0) {
            fetchInvoice(toLoadId);
        } else {
            // A transaction is used only when no server id was found and it has an id above 0.
            if(txn != null
                    && txn.transactionId > 0) {
                loadSavedInvoice(
                        txn.transactionId
                );
            }else {
                // On this path the invoice is always replaced by a new one, including one passed
                // in the parameters without a server id. Its unit and item list are left as the
                // `Invoice` constructor sets them, since `getOrCreateInvoice` only fills those in
                // when `invoice` is null.
                invoice = new Invoice();
                refreshAll();

                // A product passed at launch is opened once in the form as a new item, and the
                // field is cleared so it is not shown again.
                if(pendingProduct != null) {
                    InvoiceItem pendingItem = new InvoiceItem();
                    pendingItem.product = pendingProduct;
                    pendingProduct = null;

                    itemForm.showItem(pendingItem);
                    itemForm.setFocused(true);
                }
            }
        }

        logScreenName(
            "Invoice"
        );
    }

}
