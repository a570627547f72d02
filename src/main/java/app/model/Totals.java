/*
 * Holds a total with its positive and negative parts; missing JSON fields read as 0.0, and meta
 * stays unset.
 */
package app.model;

import org.json.JSONObject;

public class Totals extends ApiResponse {

    public double total = 0.0;
    public double positive = 0.0;
    public double negative = 0.0;

    public Totals() {
    }

    public Totals(JSONObject obj) {
        positive = getDouble("positive", obj);
        negative = getDouble("negative", obj);
        total = getDouble("total", obj);
    }

}
