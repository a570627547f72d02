/*
 * Parses a contact from server JSON, holds its names and phone numbers, and serialises it back.
 * The constructor reads the scalar fields, then phones from either a single "msisdn" string or a
 * "msisdn_list" array, then emails, and last calls updateSearchKey so searchKey is an MD5 digest
 * of names and numbers. ContactBook folds these keys into its own hash, so any change to names or
 * phones must be followed by updateSearchKey. getDisplayName prefers the name ContactRepository
 * holds for the first phone's normalized number.
 */
package app.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.db.ContactRepository;
import app.util.AppUtils;

public class Contact extends ApiResponse implements Comparable {
	
	public long id = -1;
	public String name = null;
	public String surname = null;
	public String objectId = null;
	public List <Phone> phones = null;
	public List <String> emails = null;
	public String searchKey = "";
	public boolean active = true;
	public boolean pending = false;
	
	public Contact() {}

	public Contact(JSONObject jsObject) {
		super(jsObject);
		
		if (jsObject != null) {
			try {
				id = (long)getInt("id", jsObject);
				name = getString("name", jsObject);
				surname = getString("surname", jsObject);
				objectId = getString("obj_id", jsObject);
				
				// A readable "msisdn" wins, and the list below is parsed only when it could not be
				// read, so a payload with both keys keeps one phone.
				String value = null;
				try {
					value = jsObject.getString("msisdn");
					phones = new ArrayList <Phone> ();
					Phone phone = new Phone();
					phone.setMsisdn(value);
					phones.add(phone);
				} catch (Exception ex) {}
				
				if (value == null) {
					try {
						JSONArray array = jsObject.getJSONArray("msisdn_list");
						if (array != null) {
							phones = new ArrayList <Phone> ();
							for (int i=0; i < array.length(); i++)
								phones.add(new Phone((JSONObject)array.get(i)));
						}
					} catch (Exception ex) {}
				}
				
				// org.json throws when "email_list" is absent; the outer catch absorbs it and
				// emails stays null, and updateSearchKey still runs because it sits outside the
				// try.
				JSONArray array = jsObject.getJSONArray("email_list");
				if (array != null) {
					emails = new ArrayList <String> ();
					for (int i=0; i < array.length(); i++)
						emails.add((String)array.get(i));
				}
			} catch (Exception ex) {}
		}
		
		updateSearchKey();
	}
	
	@Override
	public int compareTo(Object arg0) {
		return compareName((Contact)arg0);
	}
	
	public int compareName(Contact cont) {
		// Names are ordered without regard to case; if either name is empty or the other contact
		// is null, the two compare as equal (0).
		return (!AppUtils.isEmpty(name) && cont != null && !AppUtils.isEmpty(cont.name)) ? name.compareToIgnoreCase(cont.name) : 0;
	}
	
	public String getPrimaryMsisdn() {
		return (phones != null && phones.size() > 0) ?  phones.get(0).getMsisdn() : null;
	}
	
	public String getDisplayName() {
		String mobile = (phones != null && phones.size() > 0) ?  phones.get(0).getNormalizedMsisdn() : null;
		if (!AppUtils.isEmpty(mobile)) {
			Contact2 cont = ContactRepository.findByMsisdn(mobile);
			if (cont != null)
				return cont.getFullName();
		}

		// The fallback order is the repository name, then the joined name and surname, then the
		// normalized first number, then "??" when all of these are empty.
		return (!AppUtils.isEmpty(name) || !AppUtils.isEmpty(surname)) ?
			AppUtils.joinNames(name, surname) :
			(!AppUtils.isEmpty(mobile) ? mobile : "??");
	}
	
	public JSONObject toJson() {
		JSONObject obj = new JSONObject();
		if (id > -1L)
			AppUtils.putJson(obj, "id", id);
		AppUtils.putJson(obj, "name", name);
		AppUtils.putJson(obj, "surname", surname);
		AppUtils.putJson(obj, "obj_id", objectId);
		
		if (phones != null) {
			List <JSONObject> arr = new ArrayList <JSONObject> ();
			for (int i=0; i < phones.size(); i++)
				arr.add(phones.get(i).toJson());
			
			try {
				AppUtils.putJson(obj, "msisdn_list", new JSONArray(arr));
			} catch (Exception ex) {}
		}
		
		return obj;
	}
	
	/**
	 * Name, surname and each raw msisdn are joined with "_" before hashing; e.g. name "Ann", no
	 * surname and one phone "123" hash the text "Ann__123".
	 */
	public void updateSearchKey() {
		List <String> keys = new ArrayList <String> ();
		keys.add(!AppUtils.isEmpty(name) ? name : "");
		keys.add(!AppUtils.isEmpty(surname) ? surname : "");
		if (phones != null) {
			for (Phone p : phones)
				keys.add(p.getMsisdn());
		}
		searchKey = AppUtils.md5(TextUtils.join("_", keys));
	}
}
