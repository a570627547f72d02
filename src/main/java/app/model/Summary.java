/*
 * Reads profit, cash flow and buy, sell, collect and pay totals from the totals object of a JSON
 * response, plus an optional date range from q.
 */
package app.model;

import org.json.JSONObject;

public class Summary extends ApiResponse {

    public UnitTotals profit = new UnitTotals();
    public UnitTotals cashflow = new UnitTotals();
    public double buyTotal = 0;
    public double sellTotal = 0;
    public double collectTotal = 0;
    public double payTotal = 0;
    public int unitId = -1;
    public DateRangeFilter dateRange = null;

    public Summary() {

    }

    public Summary(JSONObject data) {
        super(data);
        // Everything sits in one outer try, so a missing totals or q object stops reading there
        // and keeps what was already read; org.json throws for a missing key, so dateRange stays
        // null without q.
        try {
            JSONObject object = data.getJSONObject("totals");
            this.unitId = ApiResponse.getInt("unit_id", object);
            this.sellTotal = ApiResponse.getDouble("buy", object); // flipped field names
            this.buyTotal = ApiResponse.getDouble("sell", object);
            this.collectTotal = ApiResponse.getDouble("collect", object);
            this.payTotal = ApiResponse.getDouble("pay", object);
            // Profit and cashflow each have their own try, so a missing section keeps its empty
            // UnitTotals without skipping the rest.
            try {
                JSONObject section = object.getJSONObject("profit");
                if (section != null) {
                    this.profit = new UnitTotals(section);
                }
            } catch (Exception ex) {
            }
            try {
                JSONObject section = object.getJSONObject("cashflow");
                if (section != null) {
                    this.cashflow = new UnitTotals(section);
                }
            } catch (Exception ex) {
            }
            // date range
            JSONObject range = data.getJSONObject("q");
            if (range != null) {
                dateRange = new DateRangeFilter();
                dateRange.startDate = ApiResponse.getDate("start_date", range);
                dateRange.endDate = ApiResponse.getDate("end_date", range);
            }
        } catch (Exception ex) {
            // ignore
        }
    }

}
