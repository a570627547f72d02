/*
 * Extends a parsed contact with the book name and the access settings from "props", then applies
 * "share_type" either as raw flags or as a role.
 */
package app.model;

import org.json.JSONObject;

public class SharedContact extends Contact {
	
	public UserAccess props = new UserAccess();
	public String bookName = "";
	
	public SharedContact(JSONObject jsObject, boolean rawRole) {
		super(jsObject);
		
		int shareType = getInt("share_type", jsObject);
		bookName = getString("book_name", jsObject);
		
		try {
			JSONObject js = jsObject.getJSONObject("props");
			props = new UserAccess(js);
		} catch (Exception ex) {}
		
		// Raw mode copies share types 1 to 3 into flags and otherwise keeps the parsed props; role
		// mode maps any other value to None.
		if (rawRole) {
			if (shareType == 1 || shareType == 2 || shareType == 3)
				props.flags = shareType;
		} else {
			switch (shareType) {
				case 1: // Admin
					props.setRole(UserAccess.AccessRole.Admin);
					break;
				case 2: // Operator
					props.setRole(UserAccess.AccessRole.Operator);
					break;
				case 3: // Custom
					props.setRole(UserAccess.AccessRole.Custom);
					break;
				default:
					props.setRole(UserAccess.AccessRole.None);
			}
		}
	}
}
