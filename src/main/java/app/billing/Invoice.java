/*
 * Invoice.java models an invoice read from the "invoice" object of a response. It holds line items
 * whose base and tax totals are summed to give the grand total that toJson sends back. The unit
 * and the account are parsed as full objects when present, or else rebuilt from their ids. addItem
 * and indexOfItem keep the item list free of entries that isSameItem treats as equal. statusText
 * and typeText turn numeric codes into resource strings.
 */
package app.billing;

import app.model.Account;

import app.model.ApiResponse;

import app.model.Contact2;

import app.model.CurrencyInfo;

import app.res.ResourceIds2;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Invoice extends ApiResponse {
    public Account account = null;
    public Date creationDate = null;
    public int id = -1;
    public List<InvoiceItem> items = null;
    public int bookId = -1;
    public Contact2 paymentMethod = null;
    public Date orderDate = null;
    public int status = 2;
    public double total = 0;
    public CurrencyInfo unit = null;
    public Date updateDate = null;
    public int txnId = -1;
    public int type = 1;

    public Invoice() {
    }

    /**
     * When the response has no "invoice" object, every field keeps its default and items stays
     * null.
     */
    public Invoice(JSONObject responseData) {
        super(responseData);
        int accountId;
        JSONObject jsonObj = ApiResponse.getJsonObject(responseData, "invoice");
        if (jsonObj != null) {
            this.id = ApiResponse.getInt("id", jsonObj);
            this.bookId = ApiResponse.getInt("book_id", jsonObj);
            this.type = ApiResponse.getInt("type", jsonObj);
            this.status = ApiResponse.getInt("status", jsonObj);
            this.txnId = ApiResponse.getInt("txn_id", jsonObj);
            this.creationDate = ApiResponse.getDate("creation_date", jsonObj);
            this.updateDate = ApiResponse.getDate("update_date", jsonObj);
            this.orderDate = ApiResponse.getDate("order_date", jsonObj);
            this.total = ApiResponse.getDouble("total", jsonObj);
            // getJSONObject throws when "unit" is missing or is not an object, so control falls to
            // the id path. A unit is then made only for a positive unit_id; otherwise unit stays
            // null.
            try {
                this.unit = new CurrencyInfo(jsonObj.getJSONObject("unit"));
            } catch (Exception e) {
                int unitId = ApiResponse.getInt("unit_id", jsonObj);
                if (unitId > 0) {
                    this.unit = new CurrencyInfo();
                    this.unit.currencyId = unitId;
                    this.unit.isCurrency = Boolean.valueOf(true);
                }
            }
            // The account follows the same rule as the unit: full object first, then a bare
            // Account holding only a positive account_id.
            try {
                this.account = new Account(jsonObj.getJSONObject("account"));
            } catch (Exception e) {
                accountId = ApiResponse.getInt("account_id", jsonObj);
                if (accountId > 0) {
                    this.account = new Account();
                    this.account.id = accountId;
                }
            }
            List<JSONObject> itemsList = ApiResponse.getList(jsonObj, "items");
            this.items = new ArrayList();
            for (int i = 0; i < itemsList.size(); i = i + 1) {
                this.items.add(new InvoiceItem((JSONObject) itemsList.get(i)));
            }
        }
    }

    /**
     * Maps codes -1 to 3 to their resource strings and any other code to "??"; for example, 4
     * returns "??".
     */
    public static String statusText(int status) {
        if (status != -1) {
            if (status != 0) {
                if (status != 1) {
                    if (status != 2) {
                        if (status != 3) {
                            return "??";
                        }
                        return AppUtils.getString2(ResourceIds2.invoiceStatusThree);
                    }
                    return AppUtils.getString2(ResourceIds2.invoiceStatusTwo);
                }
                return AppUtils.getString2(ResourceIds2.invoiceStatusOne);
            }
            return AppUtils.getString2(ResourceIds2.invoiceStatusZero);
        }
        return AppUtils.getString2(ResourceIds2.invoiceStatusMinusOne);
    }

    /**
     * Only types 1 and 2 have texts; any other value gives "??".
     */
    public static String typeText(int type) {
        if (type != 1) {
            return type != 2 ? "??" : AppUtils.getString2(ResourceIds2.invoiceTypeTwo);
        }
        return AppUtils.getString2(ResourceIds2.invoiceTypeOne);
    }

    /**
     * A null item is ignored. When AppUtils.sizeOf reports no items, a new list is made holding
     * just this item. Otherwise an item that isSameItem matches replaces the entry in its place,
     * and a new item is appended, so each item appears once.
     */
    public void addItem(InvoiceItem item) {
        if (item != null) {
            if (AppUtils.sizeOf(this.items) == 0) {
                this.items = new ArrayList();
                this.items.add(item);
                return;
            }
            int itemIndex = indexOfItem(item);
            if (itemIndex < 0) {
                this.items.add(item);
            } else {
                this.items.set(itemIndex, item);
            }
        }
    }

    /**
     * Sums amount times unit price over all items; for example, items of 3 × 10 and 2 × 5 give 40.
     */
    public double getBaseTotal() {
        double sum = 0;
        if (AppUtils.sizeOf(this.items) > 0) {
            for (int i = 0; i < this.items.size(); i++) {
                sum += this.items.get(i).baseTotal();
            }
        }
        return sum;
    }

    public String getStatusText() {
        return statusText(this.status);
    }

    /**
     * Base plus tax, so the 40 above with every item at a 0.2 VAT ratio gives 40 + 8 = 48.
     */
    public double getGrandTotal() {
        return getBaseTotal() + getTaxTotal();
    }

    /**
     * Returns the first position whose item isSameItem accepts, or -1 when none matches or the
     * argument is null.
     */
    public int indexOfItem(InvoiceItem item) {
        if (item != null) {
            for (int i = 0; i < this.items.size(); i++) {
                if (item.isSameItem(this.items.get(i))) {
                    return i;
                }
            }
        }
        return -1;
    }

    public String getTypeText() {
        return typeText(this.type);
    }

    public double getTaxTotal() {
        double sum = 0;
        if (AppUtils.sizeOf(this.items) > 0) {
            for (int i = 0; i < this.items.size(); i++) {
                sum += this.items.get(i).taxAmount();
            }
        }
        return sum;
    }

    /**
     * A saved invoice is identified by its positive id, and a new one by its book_id. The total
     * sent is recomputed from the items by getGrandTotal, not taken from the total field. An
     * exception stops the filling and the keys put so far are returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            if (this.id > 0) {
                json.put("id", this.id);
            } else {
                json.put("book_id", this.bookId);
            }
            if (this.unit != null) {
                json.put("unit_id", this.unit.currencyId);
            }
            json.put("status", this.status);
            json.put("type", this.type);
            json.put("total", getGrandTotal());
            // A positive txn_id takes precedence, and account_id is written only when there is
            // none.
            if (this.txnId > 0) {
                json.put("txn_id", this.txnId);
            } else if (this.account != null) {
                json.put("account_id", this.account.id);
            }
            if (this.orderDate != null) {
                json.put("order_date", AppUtils.formatIsoDate(this.orderDate));
            }
            if (this.items != null) {
                ArrayList<JSONObject> itemJsonList = new ArrayList<>();
                for (int i = 0; i < this.items.size(); i++) {
                    itemJsonList.add(this.items.get(i).toJson());
                }
                json.put("items", new JSONArray(itemJsonList));
            }
        } catch (Exception e) {
        }
        return json;
    }
}
