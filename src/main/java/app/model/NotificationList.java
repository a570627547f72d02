/*
 * Wraps a list of notifications parsed from a "notification" JSON array, plus the unread count.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationList extends ApiResponse {
	
	public List <Notification> notifications = null;
	public int unreadCount;
	
	public NotificationList() {
		notifications = new ArrayList <Notification> ();
	}
	
	public NotificationList(JSONObject jsObject) {
		super(jsObject);
		
		if (jsObject == null)
			return;
		
		try {
			JSONArray array = jsObject.getJSONArray("notification");
			if (array != null) {
				notifications = new ArrayList <Notification> ();
				for (int i=0; i < array.length(); i++)
					notifications.add(new Notification((JSONObject)array.get(i)));
			}
			
			// Read only after the array is parsed; a missing array throws first, so unreadCount
			// stays 0 and notifications stays null.
			unreadCount = getInt("unread_count", jsObject);
		} catch (Exception ex) {}
	}
}
