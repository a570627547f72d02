/*
 * WarehouseStock.java holds a stock record for one warehouse, parsed from the "warehouse" object
 * of a response; Product builds one for each of its reserve entries. Amount, minimum and maximum
 * levels, dates and ids are read directly. A status other than -1, 0 or 1 is stored as -99. When
 * the object is missing, every field keeps its default, such as id -1 and status 1.
 */
package app.billing;

import app.model.ApiResponse;

import java.util.Date;

import org.json.JSONObject;

public class WarehouseStock extends ApiResponse {
    public double amount = 0;
    public int bookId = -1;
    public Date creationDate = null;
    public int id = -1;
    public double maxLevel = 0;
    public double minLevel = 0;
    public int status = 1;
    public Date updateDate = null;
    public int userId = -1;
    public int warehouseId = -1;

    public WarehouseStock(JSONObject responseData) {
        super(responseData);
        JSONObject jsonObj = ApiResponse.getJsonObject(responseData, "warehouse");
        if (jsonObj != null) {
            this.id = ApiResponse.getInt("id", jsonObj);
            this.bookId = ApiResponse.getInt("book_id", jsonObj);
            this.userId = ApiResponse.getInt("user_id", jsonObj);
            this.warehouseId = ApiResponse.getInt("warehouse_id", jsonObj);
            this.minLevel = ApiResponse.getDouble("min_level", jsonObj);
            this.maxLevel = ApiResponse.getDouble("max_level", jsonObj);
            this.amount = ApiResponse.getDouble("amount", jsonObj);
            this.creationDate = ApiResponse.getDate("creation_date", jsonObj);
            this.updateDate = ApiResponse.getDate("update_date", jsonObj);
            int statusValue = ApiResponse.getInt("status", jsonObj);
            if (statusValue == -1 || statusValue == 0 || statusValue == 1) {
                this.status = statusValue;
            } else {
                this.status = -99;
            }
        }
    }
}
