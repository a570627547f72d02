/*
 * Wraps the store's invoice and product calls, and each passes the caller's callback a result cast
 * to the expected billing type. Save and list calls send the ownerId given at construction.
 * getProduct and listProducts share the busy flag, so at most one of the two is in flight at a
 * time. Both run prepare on the result before the callback sees it.
 */
package app.util;

import I0.DefterApi;
import app.billing.Invoice;
import app.billing.InvoiceItem;
import app.billing.Product;
import app.billing.ProductGroup;

public class ApiCalls {
    /**
     * Used as the owner id for save and list calls; getInvoice, getProduct and submitInvoice do not use it.
     */
    private int ownerId = 0;

    public ApiCalls(int dbId) {
        this.ownerId = dbId;
    }

    /**
     * The store's answer is cast to InvoiceItem before delivery, so a non-null result of another
     * type throws ClassCastException inside the store callback. Every other method here casts the
     * same way to its own type.
     */
    public void saveInvoiceItem(InvoiceItem item, final DefterApi.Callback callback) {
        AppUtils.getStore().addInventoryTxn(this.ownerId, item, new DefterApi.Callback() {
            @Override
            public void onResult(Object o) { deliver((InvoiceItem) o); }
            public void deliver(InvoiceItem txn) { callback.onResult(txn); }
        });
    }

    public void createInvoice(Invoice batch, final DefterApi.Callback callback) {
        AppUtils.getStore().addInvoice(this.ownerId, batch, new DefterApi.Callback() {
            @Override
            public void onResult(Object o) { deliver((Invoice) o); }
            public void deliver(Invoice invoice) { callback.onResult(invoice); }
        });
    }

    public void saveProduct(Product draft, final DefterApi.Callback callback) {
        AppUtils.getStore().addProduct(this.ownerId, draft, new DefterApi.Callback() {
            @Override
            public void onResult(Object o) { deliver((Product) o); }
            public void deliver(Product product) { callback.onResult(product); }
        });
    }

    public void getInvoice(int id, final DefterApi.Callback callback) {
        AppUtils.getStore().getInvoice(id, new DefterApi.Callback() {
            @Override
            public void onResult(Object o) { deliver((Invoice) o); }
            public void deliver(Invoice invoice) { callback.onResult(invoice); }
        });
    }

    /**
     * Used only by getProduct and listProducts. While a request is pending, further calls return without
     * ever calling their callback, and busy is only cleared when a result arrives.
     */
    public boolean busy = false;

    public void getProduct(int id, final DefterApi.Callback callback) {
        if(busy) return;
        busy = true;
        AppUtils.getStore().getProduct(id, new DefterApi.Callback() {
            @Override
            public void onResult(Object o) { deliver((Product) o); }
            public void deliver(Product product) {
                // busy is cleared before prepare runs, so an exception in prepare or in the
                // callback still leaves later calls free to start.
                busy = false;
                product.prepare();
                callback.onResult(product);
            }
        });
    }

    public void listProducts(String keyword, int startCount, int pageSize, final DefterApi.Callback callback) {
        if(busy) return;
        busy = true;
        AppUtils.getStore().getProductList(this.ownerId, new DefterApi.Callback() {
            @Override
            public void onResult(Object o) { deliver((ProductGroup) o); }
            public void deliver(ProductGroup results) {
                busy = false;
                results.prepare();
                callback.onResult(results);
            }
        });
    }

    /**
     * Goes through updateInvoice, not addInvoice as createInvoice does, and sends no owner id.
     */
    public void submitInvoice(Invoice invoice, final DefterApi.Callback callback) {
        AppUtils.getStore().updateInvoice(invoice, new DefterApi.Callback() {
            @Override
            public void onResult(Object o) { deliver((Invoice) o); }
            public void deliver(Invoice invoice) { callback.onResult(invoice); }
        });
    }
}
