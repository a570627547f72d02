/*
 * Category.java builds a category from a flat JSON response. Status values other than -1, 0 and 1
 * become -99. An icon name is always present afterwards: a missing one is derived from the id, and
 * ".png" is removed from a given one.
 */
package app.billing;

import app.model.ApiResponse;

import app.util.ChartUtils;

import app.util.AppUtils;

import org.json.JSONObject;

public class Category extends ApiResponse {
    public int bookId = -1;
    public String description = null;
    public String icon = "";
    public int id = -1;
    public String name = null;
    public int parentId = -1;
    public int status = 1;
    public int userId = -1;

    public Category() {
    }

    public Category(JSONObject responseData) {
        super(responseData);
        this.id = ApiResponse.getInt("id", responseData);
        this.bookId = ApiResponse.getInt("book_id", responseData);
        this.userId = ApiResponse.getInt("user_id", responseData);
        this.name = ApiResponse.getString("name", responseData);
        this.description = ApiResponse.getString("description", responseData);
        this.parentId = ApiResponse.getInt("parent_id", responseData);
        this.icon = ApiResponse.getString("icon", responseData);
        int statusValue = ApiResponse.getInt("status", responseData);
        // Only -1, 0 and 1 are kept as they are; for example, 5 or a missing value that getInt
        // reports as some other number is stored as -99.
        if (statusValue == -1 || statusValue == 0 || statusValue == 1) {
            this.status = statusValue;
        } else {
            this.status = -99;
        }
        // An empty icon is replaced by the name ChartUtils.randomIconName gives for this id.
        // Otherwise replace removes every ".png", not only a final one, so "cash.png" becomes
        // "cash".
        if (AppUtils.isEmpty(this.icon)) {
            this.icon = ChartUtils.randomIconName(this.id);
        } else if (this.icon.endsWith(".png")) {
            this.icon = this.icon.replace(".png", "");
        }
    }
}
