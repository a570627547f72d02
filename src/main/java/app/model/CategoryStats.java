/*
 * Parses a per-category statistics entry whose category fields sit at the top level of the JSON
 * object, then reads the total amount and transaction count.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.util.AppUtils;
import app.util.ChartUtils;

public class CategoryStats extends ApiResponse 
{
	public Category category = null;
	public double total = 0;
	public int transactionCount = 0;
	public List entries = new ArrayList();
	
	public int count = 0;
	public double balance = 0;
	
	public boolean active = false;
	
	public CategoryStats(JSONObject json)
	{
		super(json);
		
		// The no-arg Category is filled by hand from this same object; the id negation and icon
		// fallback repeat Category's JSON constructor and must be kept in step with it.
		category = new Category();
		category.id = getInt("id", json);
		category.custom = getBoolean("custom", json);
		
		if(category.custom)
			category.id *= -1;
		
		category.name = getString("name", json);
		category.parentId = getInt("parent_id", json);
		category.icon = getString("icon", json);
		
		if(AppUtils.isEmpty(category.icon))
		{
			category.icon = ChartUtils.randomIconName(category.id);			
		}
		else if(category.icon.endsWith(".png"))
		{
			category.icon = category.icon.replace(".png", "");
		}
		
		category.limit = getDouble("limit", json);
		
		// total and transactionCount are the only statistics read here; entries, count, balance
		// and active keep their initial values.
		total = getDouble("total", json);
		transactionCount = getInt("transaction_count", json);
			
	}
}
