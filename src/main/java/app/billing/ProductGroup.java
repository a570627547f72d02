/*
 * ProductGroup.java parses every entry of the response's "product" list into a Product. prepare
 * resolves the units of each product in turn, and does nothing when no list was parsed.
 */
package app.billing;

import app.model.ApiResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ProductGroup extends ApiResponse {
    public List<Product> products = null;

    public ProductGroup() {
    }

    public ProductGroup(JSONObject responseData) {
        super(responseData);
        List<JSONObject> jsonList = ApiResponse.getList(responseData, "product");
        this.products = new ArrayList();
        for (int i = 0; i < jsonList.size(); i = i + 1) {
            this.products.add(new Product(jsonList.get(i)));
        }
    }

    public void prepare() {
        if (this.products != null) {
            for (Product product : this.products) {
                product.prepare();
            }
        }
    }
}
