/*
 * Holds a list of contacts parsed from a "contact" JSON array, plus a digest of their search keys
 * used to tell whether the list changed. updateHash must run before matchesHash, which returns
 * false while no hash is set.
 */
package app.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.AppUtils;

public class ContactBook extends ApiResponse {
	
	public List <Contact> contacts = null;
	private String contentHash = null;
	
	public ContactBook() {}

	public ContactBook(JSONObject jsObject) {
		super(jsObject);
		
		if (jsObject == null)
			return;
		
		try {
			JSONArray array = jsObject.getJSONArray("contact");
			if (array != null) {
				contacts = new ArrayList <Contact> ();
				for (int i=0; i < array.length(); i++)
					contacts.add(new Contact((JSONObject)array.get(i)));
			}
		} catch (Exception ex) {}
	}
	
	public boolean matchesHash(String hash) {
		return (!AppUtils.isEmpty(contentHash) && contentHash.equals(hash));
	}
	
	public JSONObject toJson() {
		JSONObject obj = new JSONObject();
		
		if (contacts != null) {
			List <JSONObject> arr = new ArrayList <JSONObject> ();
			for (int i=0; i < contacts.size(); i++)
				arr.add(contacts.get(i).toJson());
			
			try {
				obj.put("contact", new JSONArray(arr));
			} catch (Exception ex) {}
		}
		
		return obj;
	}
	
	public void updateHash() {
		if (contacts == null || contacts.size() == 0) {
			contentHash = null;
			return;
		}
		// Keys are joined in list order, so the same contacts in another order give a different
		// hash, and each contact's searchKey must already be current.
		List <String> keys = new ArrayList <String> ();
		for (Contact contact : contacts)
			keys.add(contact.searchKey);
		contentHash = AppUtils.md5(TextUtils.join("_", keys));
	}
}
