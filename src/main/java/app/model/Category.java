/*
 * Builds a category from one JSON object of an API response, reading each field through the
 * inherited getters. Custom categories are kept under negated ids, and an empty icon is filled in
 * from the id, so the id must be set before the icon is resolved.
 */
package app.model;

import org.json.JSONObject;

import app.util.AppUtils;
import app.util.ChartUtils;

public class Category extends ApiResponse 
{
	public static int instanceCounter = 0;
	
	public int id = 0;
	public String name = null;
	public String description = null;
	public boolean custom = false;
	public boolean hidden = false;
	public int parentId = -1;
	public double limit = 0;
	public String icon = null;

	public boolean hasChildren = false;
	
	public Category()
	{
		super();
	}
	
	public Category(JSONObject response)
	{
		super(response);
		
		this.id = getInt("id", response);
		this.custom = getBoolean("custom", response);
		
		// Custom ids are negated, so custom category 7 becomes -7; CategoryList matches children
		// to parents through Math.abs of this value.
		if(this.custom)
			this.id *= -1;
		
		this.name = getString("name", response);
		this.description = getString("description", response);
		this.hidden = getBoolean("hidden", response);
		this.parentId = getInt("parent_id", response);
		this.limit = getDouble("limit", response);
		this.icon = getString("icon", response);
		
		// An empty icon gets a name from ChartUtils.randomIconName keyed on the possibly negated
		// id; a name such as "food.png" has ".png" removed to give "food".
		if(AppUtils.isEmpty(this.icon))
		{
			this.icon = ChartUtils.randomIconName(this.id);			
		}
		else if(this.icon.endsWith(".png"))
		{
			this.icon = this.icon.replace(".png", "");
		}
	}
}
