/*
 * Holds one month's balance totals and transactions, either parsed from a server month summary or
 * filled in by grouping transactions.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

import app.util.AppUtils;
import org.json.JSONObject;

public class MonthlyTotal extends ApiResponse {

    public Totals balance = new Totals();
    public List<Transaction2> items = new ArrayList();
    public int year = 0;
    public int month = 0;

    public MonthlyTotal() {
        super();
    }

    /**
     * The month text is split on dashes, so 2024-03 gives year 2024 and month 3; text without a
     * dash, or a part that is not a number, leaves that field at 0.
     */
    public MonthlyTotal(JSONObject json) {
        super(json);
        this.balance.total = ApiResponse.getDouble("total", json);
        this.balance.positive = ApiResponse.getDouble("positive_total", json);
        this.balance.negative = ApiResponse.getDouble("negative_total", json);
        String monthStr = ApiResponse.getString("month", json);
        if (!AppUtils.isEmpty(monthStr)) {
            String[] monthParts = monthStr.split("-");
            if (monthParts != null && monthParts.length > 1) {
                try {
                    this.year = Integer.parseInt(monthParts[0]);
                } catch (Exception ex) {
                }
                try {
                    this.month = Integer.parseInt(monthParts[1]);
                } catch (Exception ex) {
                }
            }
        }
    }
}
