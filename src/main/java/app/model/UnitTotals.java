/*
 * Holds per-unit amount totals read from JSON: settled and upcoming sums, split by sign.
 */
package app.model;

import org.json.JSONObject;

public class UnitTotals extends ApiResponse {
	
	public int unitId = -1;
	public double positive = 0;
	public double negative = 0;
	public double upcomingPositive = 0;
	public double upcomingNegative = 0;
	public double upcomingDuePositive = 0;
	public double upcomingDueNegative = 0;
	
	public UnitTotals() {}
	
	public UnitTotals(JSONObject jsObject) {
		unitId = getInt("unit_id", jsObject);
		// Every amount is stored as an absolute value, so the sign lives in the field name: a
		// "negative" of -25.5 becomes 25.5.
		positive = Math.abs(getDouble("positive", jsObject));
		negative = Math.abs(getDouble("negative", jsObject));
		upcomingPositive = Math.abs(getDouble("upcoming_positive", jsObject));
		upcomingNegative = Math.abs(getDouble("upcoming_negative", jsObject));
		upcomingDuePositive = Math.abs(getDouble("upcoming_due_positive", jsObject));
		upcomingDueNegative = Math.abs(getDouble("upcoming_due_negative", jsObject));
	}
}
