package app.model;

import org.json.JSONObject;

public class Payment extends ApiResponse 
{
	public boolean isSource = false;
	public int id = -1;
	public double amount = 0;
	public Account account = null;
	public String type = null;
	// Exchange rate to the counter account's unit, set on the client when the units differ;
	// 0 means unknown.
	public double rate = 0;
	
	public Payment()
	{}
	
	/**
	 * Unlike other models, this never calls the JSON constructor of the base class. A missing "id"
	 * throws before anything else is set, leaving every field at its default.
	 */
	public Payment(JSONObject json)
	{
		try
		{
			id = json.getInt("id");
			amount = getDouble("amount", json);
			
			account = new Account();
			account.id = getInt("account_id", json);
			account.name = getString("account_name", json);
			
			type = getString("type", json);
			isSource = getBoolean("is_source", json);
			
			// A missing "unit" throws after the other fields are already set, so only the currency
			// stays unset.
			JSONObject jsonUnit = json.getJSONObject("unit");
			if(jsonUnit != null)
			{
				account.unit = new CurrencyInfo(jsonUnit);
			}
		}
		catch(Exception ex)
		{}
	}

}
