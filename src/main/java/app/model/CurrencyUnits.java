/*
 * Parses the "currency" and "unit" arrays of a response into two lists of CurrencyInfo. Every
 * entry in the first list is tagged as a currency and every entry in the second as not one, so
 * later code can tell the two kinds apart from the object alone.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CurrencyUnits extends ApiResponse {

    public List currencies = null;
    public List units = null;

    public CurrencyUnits() {
        currencies = new ArrayList();
        units = new ArrayList();
    }

    public CurrencyUnits(JSONObject json) {
        super(json);

        // With null JSON both lists stay null. Only the no-argument constructor guarantees empty
        // lists.
        if (json != null) {
            currencies = new ArrayList();
            units = new ArrayList();

            // Each array has its own try block, so a missing or malformed one leaves its list
            // empty or partly filled without affecting the other.
            try {
                JSONArray currenciesJson = json.getJSONArray("currency");
                if (currenciesJson != null) {
                    for (int i = 0; i < currenciesJson.length(); i++) {
                        JSONObject customerJson = (JSONObject) currenciesJson.get(i);
                        currencies.add(new CurrencyInfo(customerJson));
                    }
                }
            } catch (Exception e2) {
            }

            try {
                JSONArray unitsJson = json.getJSONArray("unit");
                if (unitsJson != null) {
                    for (int i = 0; i < unitsJson.length(); i++) {
                        JSONObject unitsObject = (JSONObject) unitsJson.get(i);
                        units.add(new CurrencyInfo(unitsObject));
                    }
                }
            } catch (Exception e2) {
            }

            for (CurrencyInfo curr : (List<CurrencyInfo>) currencies)
                curr.isCurrency = Boolean.TRUE;

            for (CurrencyInfo curr : (List<CurrencyInfo>) units)
                curr.isCurrency = Boolean.FALSE;
        }


    }

}
