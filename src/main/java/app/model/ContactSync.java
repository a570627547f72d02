/*
 * Parses a contact sync batch: the address book id, its update date, and lists of changed and
 * deleted contacts. Each array item goes through Contact2, which reads its fields from a nested
 * "contact" object. getLastSyncId picks a resume point from the ends of both lists, and toJson
 * writes the changed contacts back under the "contact" key.
 */
package app.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.AppUtils;

public class ContactSync extends ApiResponse 
{
	public List<Contact2> contacts = null;
	public List<Contact2> deletedContacts = null;
	
	public int bookId = -1;
	public Date updateDate = null;

	public ContactSync()
	{
		super();
	}
	
	public ContactSync(JSONObject json)
	{
		super(json);
		
		if(json != null)
		{		
			try
			{
				// bookId, updateDate and contacts share one try, so a failure stops the rest of
				// that block, and a missing "contact" key leaves contacts null.
				bookId = getInt("book_id", json);
				updateDate = getDate("update_date", json);
				
				JSONArray contactsArray = json.getJSONArray("contact");
				if(contactsArray != null)
				{
					contacts = new ArrayList();
					for(int i=0; i < contactsArray.length(); ++i)
					{
						Contact2 contact = new Contact2((JSONObject) contactsArray.get(i)); 
						contacts.add(contact);
					}
				}
			}
			catch(Exception ex)
			{}
			
			try
			{
				JSONArray deletedContactsArray = json.getJSONArray("deleted");
				if(deletedContactsArray != null)
				{
					deletedContacts = new ArrayList();
					for(int i=0; i < deletedContactsArray.length(); ++i)
					{
						Contact2 contact = new Contact2((JSONObject) deletedContactsArray.get(i)); 
						deletedContacts.add(contact);
					}
				}
			}
			catch(Exception ex)
			{}
		}
	}
	
	/**
	 * Takes the contactId of the last item in each list and returns the larger, or -1 when neither
	 * list has entries; last changed id 40 and last deleted id 52 give 52. Only the last item of
	 * each list is read, not every item.
	 */
	public int getLastSyncId()
	{
		int lastId = -1;
		int lastDeletedId = -1;

		// Determine last sync id
		if(AppUtils.sizeOf(contacts) > 0)
			lastId = ((Contact2)contacts.get(AppUtils.sizeOf(contacts) - 1)).contactId;
		
		if(AppUtils.sizeOf(deletedContacts) > 0)
			lastDeletedId = ((Contact2)deletedContacts.get(AppUtils.sizeOf(deletedContacts) - 1)).contactId;
		
		return Math.max(lastId, lastDeletedId);
	}
	
	public JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		
		// With null contacts the result is an empty object; deletedContacts is never written.
		if(contacts != null)
		{
			List contactsJson = new ArrayList(); 
			for(int i=0; i < contacts.size(); ++i)
			{
				Contact2 contact = (Contact2) contacts.get(i);
				contactsJson.add(contact.toJson());
			}
			
			try
			{
				json.put("contact", new JSONArray(contactsJson));
			}
			catch(Exception ex)
			{}
		}
		
		return json;
	}
}
