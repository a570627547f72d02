/*
 * Product.java parses a product from the "product" object of a response, with unit, category and
 * price unit taken as full objects or rebuilt from their ids. Warehouse stock entries come from
 * the response's top-level "reserve" list. prepare then swaps units that came only as ids for the
 * full units known to the session. copy and toJson give a detached copy and a request body.
 */
package app.billing;

import app.model.ApiResponse;

import app.model.CurrencyInfo;

import app.res.ResourceIds2;

import app.util.AppSession;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class Product extends ApiResponse {
    public Date creationDate = null;
    public String barcode = null;
    public String code = null;
    public String description = null;
    public int id = -1;
    public int bookId = -1;
    public double priceIn = 0;
    public double priceOut = 0;
    public CurrencyInfo priceUnit = null;
    public String shortInfo = null;
    public int status = 1;
    public CurrencyInfo unit = null;
    public Date updateDate = null;
    public double vatRatio = 0;
    public int productType = -1;
    public Category category = null;
    public List<WarehouseStock> reserves = null;
    public String name = null;
    public int userId = -1;

    /**
     * A new product starts with unit id 1 and the symbol from the defaultUnitSymbol resource.
     */
    public Product() {
        CurrencyInfo currencyInfo = new CurrencyInfo();
        this.unit = currencyInfo;
        currencyInfo.currencyId = 1;
        this.unit.symbol = AppUtils.getString2(ResourceIds2.defaultUnitSymbol);
    }

    /**
     * Unlike Invoice, the unit and price unit are always non-null after parsing, even without an
     * id, while the category stays null unless category_id is positive.
     */
    public Product(JSONObject responseData) {
        super(responseData);
        JSONObject jsonObj = ApiResponse.getJsonObject(responseData, "product");
        if (jsonObj != null) {
            this.id = ApiResponse.getInt("id", jsonObj);
            this.bookId = ApiResponse.getInt("book_id", jsonObj);
            this.userId = ApiResponse.getInt("user_id", jsonObj);
            this.name = ApiResponse.getString("name", jsonObj);
            this.description = ApiResponse.getString("description", jsonObj);
            this.shortInfo = ApiResponse.getString("short_info", jsonObj);
            try {
                this.unit = new CurrencyInfo(jsonObj.getJSONObject("unit"));
            } catch (Exception e) {
                this.unit = new CurrencyInfo();
                int unitId = ApiResponse.getInt("unit_id", jsonObj);
                if (unitId > 0) {
                    this.unit.currencyId = unitId;
                }
            }
            try {
                this.category = new Category(jsonObj.getJSONObject("category"));
            } catch (Exception e) {
                int categoryId = ApiResponse.getInt("category_id", jsonObj);
                if (categoryId > 0) {
                    this.category = new Category();
                    this.category.id = categoryId;
                }
            }
            try {
                this.priceUnit = new CurrencyInfo(jsonObj.getJSONObject("price_unit"));
            } catch (Exception e) {
                this.priceUnit = new CurrencyInfo();
                int priceUnitId = ApiResponse.getInt("price_unit_id", jsonObj);
                if (priceUnitId > 0) {
                    this.priceUnit.currencyId = priceUnitId;
                }
            }
            this.priceIn = ApiResponse.getDouble("price_in", jsonObj);
            this.priceOut = ApiResponse.getDouble("price_out", jsonObj);
            // The API sends a percentage, which is stored as a fraction: 20 becomes 0.2, and
            // InvoiceItem multiplies by it directly.
            this.vatRatio = ApiResponse.getDouble("vat_ratio", jsonObj) / 100;
            this.barcode = ApiResponse.getString("barcode", jsonObj);
            this.creationDate = ApiResponse.getDate("creation_date", jsonObj);
            this.updateDate = ApiResponse.getDate("update_date", jsonObj);
            int type = ApiResponse.getInt("type", jsonObj);
            // Only type 2 is kept; any other value, missing ones included, becomes 1.
            if (type == 2) {
                this.productType = type;
            } else {
                this.productType = 1;
            }
            int statusValue = ApiResponse.getInt("status", jsonObj);
            // Status values outside -1, 0 and 1 become -99, the same rule as in Category and
            // WarehouseStock.
            if (statusValue == -1 || statusValue == 0 || statusValue == 1) {
                this.status = statusValue;
            } else {
                this.status = -99;
            }
        }
        this.reserves = new ArrayList();
        // The reserves are read from the outer response rather than from the product object, so
        // they are built even when "product" is absent.
        List<JSONObject> reservesList = ApiResponse.getList(responseData, "reserve");
        for (int i = 0; i < reservesList.size(); i = i + 1) {
            this.reserves.add(new WarehouseStock(reservesList.get(i)));
        }
    }

    /**
     * A unit or price unit that came only as an id is replaced by the matching unit the session
     * has loaded, or by the book currency; an id that matches neither stays as it is.
     */
    public void prepare() {
        this.unit = resolveUnit(this.unit);
        this.priceUnit = resolveUnit(this.priceUnit);
    }

    /**
     * A unit that is null, has no positive id or already has a symbol counts as resolved and is
     * returned unchanged. Candidates are searched in this order: remote currencies, then remote
     * units, then the book currency, and the first id match wins. For example, id 3 found in both
     * currencies and units returns the currencies entry. This needs the session to have a period
     * with a book.
     */
    private static CurrencyInfo resolveUnit(CurrencyInfo unit) {
        if (unit == null || unit.currencyId <= 0 || unit.symbol != null) {
            return unit;
        }
        AppSession session = AppSession.getInstance();
        List<CurrencyInfo> known = new ArrayList<>();
        if (session.remoteAccount != null) {
            if (session.remoteAccount.currencies != null) {
                known.addAll(session.remoteAccount.currencies);
            }
            if (session.remoteAccount.units != null) {
                known.addAll(session.remoteAccount.units);
            }
        }
        CurrencyInfo bookCurrency = session.getPeriod().book.getCurrency();
        if (bookCurrency != null) {
            known.add(bookCurrency);
        }
        for (CurrencyInfo candidate : known) {
            if (candidate.currencyId == unit.currencyId) {
                return candidate;
            }
        }
        return unit;
    }

    /**
     * unit, category and priceUnit are shared references, not copies, and reserves are left out.
     * The default unit built by the no-argument constructor is overwritten.
     */
    public Product copy() {
        Product product = new Product();
        product.id = this.id;
        product.bookId = this.bookId;
        product.userId = this.userId;
        product.productType = this.productType;
        product.status = this.status;
        product.name = this.name;
        product.description = this.description;
        product.shortInfo = this.shortInfo;
        product.unit = this.unit;
        product.category = this.category;
        product.priceUnit = this.priceUnit;
        product.priceIn = this.priceIn;
        product.priceOut = this.priceOut;
        product.vatRatio = this.vatRatio;
        product.barcode = this.barcode;
        product.code = this.code;
        product.creationDate = this.creationDate;
        product.updateDate = this.updateDate;
        return product;
    }

    /**
     * Like Invoice, a saved product sends its positive id and a new one sends book_id. Only the
     * ids of the units are sent. Keys put before an exception are still returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            if (this.id > 0) {
                json.put("id", this.id);
            } else {
                json.put("book_id", this.bookId);
            }
            json.put("name", this.name);
            json.put("description", this.description);
            json.put("short_info", this.shortInfo);
            if (this.unit != null) {
                json.put("unit_id", this.unit.currencyId);
            }
            if (this.priceUnit != null) {
                json.put("price_unit_id", this.priceUnit.currencyId);
            }
            json.put("price_in", this.priceIn);
            json.put("price_out", this.priceOut);
            json.put("vat_ratio", this.vatRatio);
            json.put("barcode", this.barcode);
        } catch (Exception e) {
        }
        return json;
    }
}
