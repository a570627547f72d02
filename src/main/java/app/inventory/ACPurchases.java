/*
 * Shows the book's purchase bills. loadPurchases asks storage for the book's invoices and keeps
 * those of type 2 in purchases, and the adapter draws its rows straight from that list. Tapping a
 * row opens the bill in ACInvoice. Whatever result comes back from that screen, the list is
 * fetched again. A load is skipped while the progress indicator is showing.
 */
package app.inventory;

import I0.DefterApi;

import app.billing.Invoice;

import app.model.AccountSnapshot;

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
import com.jalralio.accountbook.inventory.ACInvoice;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the book's purchase bills (invoices of type 2) and opens one in ACInvoice when tapped.
 * The list is loaded again when the invoice screen returns.
 */
public class ACPurchases extends BaseActivity {
    private ListView listView = null;
    private TextView emptyText = null;
    private ArrayAdapter adapter = null;
    /**
     * Each successful load replaces this list rather than clearing it. The adapter's count, its
     * rows and the click handler all read it through this field, so they see the newest list.
     */
    private List<Invoice> purchases = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_purchases);
        setupToolbar();
        setToolbarIcon(DrawableRes.toolbar_icon);
        setTitle(StringIds.stock_purchases);
        applyStatusBarColor(ColorIds.status_bar);

        emptyText = (TextView) findViewById(ResourceIds.empty_text);
        emptyText.setText(StringIds.purchases_empty);
        listView = (ListView) findViewById(ResourceIds.list_view);
        adapter = new PurchaseAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // openInvoice returns early when no invoice comes back for the position.
                openInvoice((Invoice) AppUtils.getItemAt(purchases, position));
            }
        });

        loadPurchases();
        logScreenName("Purchases");
    }

    private void loadPurchases() {
        // Returning here while progress shows keeps a second search from starting, for example
        // when the invoice screen closes during a load.
        if (isProgressShowing()) {
            return;
        }
        setProgressVisible(true);
        getStorage().searchInvoices("", appState().getBookId(), new DefterApi.Callback() {
            @Override
            public void onResult(Object result) {
                onLoaded((AccountSnapshot) result);
            }

            public void onLoaded(AccountSnapshot result) {
                setProgressVisible(false);
                // On a null or failed result the progress is hidden first, then the error is
                // shown. The previous list stays on screen.
                if (result == null || !result.isSuccess()) {
                    showError(result, "Purchases");
                    return;
                }
                // Only purchase invoices (type 2) are kept; sales invoices are left out.
                purchases = new ArrayList<>();
                for (int i = 0; i < AppUtils.sizeOf(result.invoices); i++) {
                    Invoice invoice = (Invoice) result.invoices.get(i);
                    if (invoice.type == 2) {
                        purchases.add(invoice);
                    }
                }
                // The empty text shows only when no type 2 invoice was kept, even if other
                // invoices came back.
                emptyText.setVisibility(purchases.isEmpty() ? View.VISIBLE : View.GONE);
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void openInvoice(Invoice invoice) {
        if (invoice == null) {
            return;
        }
        ActivityHolder args = new ActivityHolder("acinvoice");
        args.data = invoice;
        // The reload runs whatever result the invoice screen returns, so edits made there show up
        // in the list.
        launchForResult(new Intent(this, ACInvoice.class), args, new ParamResultListener() {
            @Override
            public void onResult(ActivityResult result, Intent data, ActivityHolder param) {
                loadPurchases();
            }
        });
    }

    private class PurchaseAdapter extends ArrayAdapter {
        public PurchaseAdapter() {
            // Count and items come from purchases; the superclass list stays empty.
            super(ACPurchases.this, LayoutIds.row_invoice, new ArrayList());
        }

        @Override
        public int getCount() {
            return purchases.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // A recycled row is reused when one is given. Every label is set again below, so
            // nothing from the earlier invoice remains on it.
            if (row == null) {
                row = getLayoutInflater().inflate(LayoutIds.row_invoice, parent, false);
            }
            Invoice invoice = purchases.get(position);
            TextView title = row.findViewById(ViewIds.title_label);
            TextView date = row.findViewById(ViewIds.date_label);
            TextView total = row.findViewById(ViewIds.info_label);
            TextView status = row.findViewById(ViewIds.status_label);
            // The supplier account names the bill; a bill without one shows its type.
            title.setText(invoice.account != null ? invoice.account.name : invoice.getTypeText());
            // Setting an empty text clears the date left on a recycled row when this bill has no
            // order date.
            date.setText(invoice.orderDate != null ? AppUtils.formatDate(invoice.orderDate) : "");
            AppUtils.showAmount(invoice.total, invoice.unit, false, total, null);
            status.setText(invoice.getStatusText());
            return row;
        }
    }
}
