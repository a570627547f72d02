package app.model;

import org.json.JSONObject;

public class SharedContact extends Contact {
	
	public ShareInfo props = new ShareInfo();
	public String bookName = "";
	
	/**
	 * With rawRole the share type is stored as raw flags only for 1 to 3, otherwise props keep
	 * what came from "props"; without it the type maps to a role, and any other value becomes
	 * None.
	 */
	public SharedContact(JSONObject jsObject, boolean rawRole) {
		super(jsObject);
		
		int shareType = getInt("share_type", jsObject);
		bookName = getString("book_name", jsObject);
		
		try {
			JSONObject js = jsObject.getJSONObject("props");
			props = new ShareInfo(js);
		} catch (Exception ex) {}
		
		if (rawRole) {
			if (shareType == 1 || shareType == 2 || shareType == 3)
				props.flags = shareType;
		} else {
			switch (shareType) {
				case 1: // Admin
					props.setRole(ShareInfo.AccessRole.Admin);
					break;
				case 2: // Operator
					props.setRole(ShareInfo.AccessRole.Operator);
					break;
				case 3: // Custom
					props.setRole(ShareInfo.AccessRole.Custom);
					break;
				default:
					props.setRole(ShareInfo.AccessRole.None);
			}
		}
	}
}
