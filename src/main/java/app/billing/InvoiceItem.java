/*
 * InvoiceItem.java represents one invoice line: a quantity in amount, priced by a unit price and
 * taxed by a VAT ratio. Both the price and the ratio come from the product unless a setter has
 * stored an override. baseTotal, taxAmount and grossTotal build on each other. isSameItem matches
 * lines by a positive server id, or else by the uuid that the no-argument constructor gives to
 * locally created items.
 */
package app.billing;

import app.model.ApiResponse;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;

public class InvoiceItem extends ApiResponse {
    public double amount = 0;
    public ArrayList attachments = null;
    public int bookId = -1;
    public Date date = null;
    public String description = null;
    public int invoiceId = -1;
    public int itemId = -1;
    /**
     * These overrides are read only when their matching has-flag is true; the setters manage both
     * together.
     */
    private double unitPriceOverride = 0;
    private double vatRatioOverride = 0;
    private boolean hasUnitPriceOverride = false;
    private boolean hasVatRatioOverride = false;

    public Product product = null;
    public int status = 1;
    public String type = null;

    /**
     * Items parsed from JSON keep the empty uuid, so isSameItem can match them only through a
     * positive itemId.
     */
    protected String uuid = "";
    public int userId = -1;

    public InvoiceItem() {
        this.uuid = UUID.randomUUID().toString();
    }

    public InvoiceItem(JSONObject responseData) {
        super(responseData);
        JSONObject jsonObj = ApiResponse.getJsonObject(responseData, "item");
        if (jsonObj != null) {
            try {
                this.product = new Product(jsonObj.getJSONObject("product"));
            } catch (Exception e) {
            }
            this.itemId = ApiResponse.getInt("id", jsonObj);
            this.bookId = ApiResponse.getInt("book_id", jsonObj);
            this.invoiceId = ApiResponse.getInt("invoice_id", jsonObj);
            this.userId = ApiResponse.getInt("user_id", jsonObj);
            this.amount = ApiResponse.getDouble("amount", jsonObj);
            this.description = ApiResponse.getString("description", jsonObj);
            this.type = ApiResponse.getString("type", jsonObj);
        }
    }

    /**
     * The copy gets a fresh uuid, so it matches the original only through a positive itemId.
     * Overrides, status and attachments are not carried over, so the copy reports the product's
     * price and ratio.
     */
    public InvoiceItem copy() {
        InvoiceItem invoiceItem = new InvoiceItem();
        invoiceItem.itemId = this.itemId;
        invoiceItem.bookId = this.bookId;
        invoiceItem.invoiceId = this.invoiceId;
        invoiceItem.userId = this.userId;
        invoiceItem.type = this.type;
        invoiceItem.amount = this.amount;
        invoiceItem.description = this.description;
        invoiceItem.date = this.date;
        if (this.product != null) {
            invoiceItem.product = this.product.copy();
        }
        return invoiceItem;
    }

    /**
     * For example, an amount of 3 at a unit price of 10 gives 30.
     */
    public double baseTotal() {
        return this.amount * getUnitPrice();
    }

    /**
     * With the 30 above and a ratio of 0.2, taxAmount is 6 and the gross total is 36.
     */
    public double grossTotal() {
        return baseTotal() + taxAmount();
    }

    /**
     * Precedence: the override, then the product's priceOut, then 0 when there is no product.
     */
    public double getUnitPrice() {
        if (this.hasUnitPriceOverride) {
            return this.unitPriceOverride;
        }
        Product product = this.product;
        if (product != null) {
            return product.priceOut;
        }
        return 0;
    }

    /**
     * The product's vatRatio is already a fraction, since Product divides the parsed percentage by
     * 100.
     */
    public double getVatRatio() {
        Product product;
        if (this.hasVatRatioOverride) {
            return this.vatRatioOverride;
        }
        if (!(this.product == null || (product = this.product) == null)) {
            return product.vatRatio;
        }
        return 0;
    }

    public double taxAmount() {
        return baseTotal() * getVatRatio();
    }

    /**
     * A positive itemId that is equal on both sides decides at once. Otherwise both uuids must be
     * equal and non-empty; two items parsed from JSON without ids are never the same.
     */
    public boolean isSameItem(InvoiceItem otherItem) {
        boolean same = true;
        if (otherItem == null) {
            return false;
        }
        if (this.itemId > 0 && this.itemId == otherItem.itemId) {
            return true;
        }
        if (AppUtils.isEmpty(this.uuid) || !this.uuid.equals(otherItem.uuid)) {
            same = false;
        }
        return same;
    }

    /**
     * The description is sent under the key "detail". Product, type and dates are not written, and
     * the id is written only when it is positive.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            if (this.itemId > 0) {
                json.put("id", this.itemId);
            }
            json.put("amount", this.amount);
            json.put("detail", this.description);
            json.put("status", this.status);
        } catch (Exception e) {
        }
        return json;
    }

    public void setUnitPrice(double unitPrice) {
        // Throws a NullPointerException when no product is set. A price equal to the product's
        // priceOut sets no override and clears an override already set.
        if (unitPrice != this.product.priceOut) {
            this.hasUnitPriceOverride = true;
            this.unitPriceOverride = unitPrice;
        } else {
            this.hasUnitPriceOverride = false;
        }
    }

    public void setVatRatio(double vatRatio) {
        // Throws a NullPointerException when no product is set. A ratio equal to the product's
        // vatRatio clears any earlier override.
        if (vatRatio != this.product.vatRatio) {
            this.hasVatRatioOverride = true;
            this.vatRatioOverride = vatRatio;
        } else {
            this.hasVatRatioOverride = false;
        }
    }
}
