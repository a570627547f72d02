/*
 * Holds one phone number with its label, confirmation flag and subscription type, keeping the raw
 * msisdn and its normalized form in step through setMsisdn.
 */
package app.model;

import org.json.JSONObject;

import app.util.AppUtils;
import app.util.ContactManager;

public class Phone extends ApiResponse {
	
	public String label = null;
	private String msisdn = null;
	private String normalizedMsisdn = null;
	public Boolean confirmed = false;
	public int subscriptionType = 0;
	
	public Phone() {}
	
	public Phone(JSONObject jsObject) {
		if (jsObject == null)
			return;
		
		try {
			label = getString("label", jsObject);
			setMsisdn(getString("msisdn", jsObject));
			confirmed = getBoolean("confirmed", jsObject);
			subscriptionType = getInt("subs_type", jsObject);
		} catch (Exception ex) {}
	}
	
	public String getNormalizedMsisdn() {
		return normalizedMsisdn;
	}
	
	public String getMsisdn() {
		return msisdn;
	}
	
	public JSONObject toJson() {
		JSONObject obj = new JSONObject();
		AppUtils.putJson(obj, "label", label);
		AppUtils.putJson(obj, "msisdn", msisdn);
		return obj;
	}
	
	/**
	 * This is the only writer of both number fields, so the normalized copy that Contact uses for
	 * lookups always matches the raw value.
	 */
	public void setMsisdn(String value) {
		msisdn = value;
		normalizedMsisdn = ContactManager.formatPhoneNumber(value);
	}
}
