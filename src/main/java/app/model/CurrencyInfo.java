/*
 * Builds a currency unit from a JSON object: its id, name, symbols, display flags and an exchange
 * rate. It does not call super(obj), so the meta fields stay at their defaults. When symbol_global
 * is set, the name is replaced by the platform Currency display name for that code.
 */
package app.model;

import java.util.Currency;
import java.util.Date;

import org.json.JSONObject;

import app.util.AppUtils;

public class CurrencyInfo extends ApiResponse {

    public Date date = null;
    public int currencyId = -1;
    public String currencyName = null;
    public Boolean isCurrency = false;
    public Boolean isDecimal = true;
    public Boolean isLeft = false;
    public String symbol = null;
    public String symbolGlobal = null;
    public double rate = 0.0;
    public int rateUnitId = -1;

    public CurrencyInfo() {
    }

    public CurrencyInfo(JSONObject obj) {
        if (obj != null) {
            currencyId = getInt("id", obj);
            currencyName = getString("name", obj);
            symbol = getString("symbol", obj);
            symbolGlobal = getString("symbol_global", obj);
            // Currency.getInstance throws for a code it does not know. The exception is caught
            // here, so the name sent in the JSON is kept.
            if (!AppUtils.isEmpty(symbolGlobal)) {
                try {
                    currencyName = Currency.getInstance(symbolGlobal).getDisplayName();
                } catch (Exception e) {
                }
            }
            isLeft = getBoolean("is_left", obj);
            isCurrency = getBoolean("is_currency", obj);
            // A missing is_decimal reads as false, which overrides the field's true default
            // whenever obj is non-null.
            isDecimal = getBoolean("is_decimal", obj);
            // A missing or non-positive rate reads as 0.0. Then rate stays 0.0 and rateUnitId
            // stays -1, and Workspace.sumBalance skips this unit unless its symbol matches the
            // target.
            double theRate = getDouble("rate", obj);
            if (theRate > 0) {
                rate = theRate;
                rateUnitId = getInt("rate_unit_id", obj);
            } else {
                rate = 0.0;
            }
        }
    }

}
