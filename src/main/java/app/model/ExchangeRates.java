/*
 * Turns an exchange-rate response into a base currency code and a list of CurrencyInfo items, each
 * with a rate, a unit symbol and an optional date parsed from a dash-separated year-month-day
 * string. Parsing errors are swallowed, so the object keeps whatever was read before the failure.
 */
package app.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.AppUtils;

public class ExchangeRates extends ApiResponse
{
    /**
     * Raw list of CurrencyInfo; it is null only when the JSON constructor receives null.
     */
    public List         rates        = null;
    public String       baseCurrency = null;



    //----------
    // Creates
    //----------

    public ExchangeRates()
    {
        rates = new ArrayList<CurrencyInfo>();
    }



    public ExchangeRates(JSONObject json)
    {
        if (json != null)
        {
            baseCurrency = getString("base", json);

            rates = new ArrayList<CurrencyInfo>();
            try
            {
                // A missing or non-array "rates" value throws and is caught, leaving rates empty;
                // a failure on one element stops the loop but keeps the items already added.
                JSONArray array = json.getJSONArray("rates");
                if (array != null)
                {
                    for (int i=0; i < array.length(); i++)
                    {
                        JSONObject item = (JSONObject) array.get(i);
                        CurrencyInfo currencyInfo = new CurrencyInfo();

                        currencyInfo.rate = getDouble("rate", item);
                        currencyInfo.symbolGlobal = getString("unit_symbol", item);

                        String dateStr = getString("date", item);
                        if (!AppUtils.isEmpty(dateStr))
                        {
                            // A date of the form year-month-day splits into three numeric tokens.
                            String[] tokens = dateStr.split("-");
                            // Two tokens pass this check but throw on tokens[2], which the inner
                            // catch absorbs, leaving date unset; non-numeric tokens end the same
                            // way.
                            if (tokens.length > 1)
                            {
                                try
                                {
                                    Calendar cal = Calendar.getInstance();
                                    // Calendar months are zero-based, hence the minus one; the
                                    // time of day is set to midnight in the default time zone.
                                    cal.set(Integer.parseInt(tokens[0]), Integer.parseInt(tokens[1]) - 1, Integer.parseInt(tokens[2]), 0, 0, 0);
                                    currencyInfo.date = cal.getTime();
                                }
                                catch (Exception ex)
                                {
                                }
                            }
                        }

                        rates.add(currencyInfo);
                    }
                }
            }
            catch (Exception ex)
            {
            }
        }
    }
}
