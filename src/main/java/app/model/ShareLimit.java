/*
 * Parses a share quota response: id, limit and used counts, plus two lists of Workspace entries
 * read from the "own" and "shared" arrays. Each list is created before parsing, so callers get an
 * empty list, not null, when an array is missing or json is null.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareLimit extends ApiResponse 
{
	public int id = -1;
	public int limit = 0;
	public int used = 0;
	
	public List ownShares = null;
	public List sharedShares = null;
	
	public ShareLimit()
	{
		super();
	}
	
	public ShareLimit(JSONObject json)
	{
		super(json);
		
		id = getInt("id", json);
		limit = getInt("limit", json);
		used = getInt("used", json);
		
		ownShares = new ArrayList();
		if(json != null)
		{
			try
			{
				// A missing key throws and is swallowed, leaving the list empty; a non-object
				// element ends the loop, keeping the entries read before it.
				JSONArray array = json.getJSONArray("own");
				if(array != null)
				{
					for(int i=0; i < array.length(); ++i)
					{
						JSONObject item = (JSONObject) array.get(i);
						
						Workspace entry = new Workspace(item);						
						ownShares.add(entry);
					}
				}
			}
			catch(Exception ex)
			{ }
		}
		
		sharedShares = new ArrayList();
		if(json != null)
		{
			try
			{
				// Parsed independently of "own", so a failure there does not affect this list.
				JSONArray array = json.getJSONArray("shared");
				if(array != null)
				{
					for(int i=0; i < array.length(); ++i)
					{
						JSONObject item = (JSONObject) array.get(i);
						
						Workspace entry = new Workspace(item);						
						sharedShares.add(entry);
					}
				}
			}
			catch(Exception ex)
			{ }
		}
	}

}
