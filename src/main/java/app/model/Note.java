/*
 * Parses a contact note from JSON and turns it into a NoteType, a display label, or a locked
 * Transaction entry.
 */
package app.model;

import java.util.Date;

import org.json.JSONObject;

public class Note extends ApiResponse 
{
	public enum NoteType {
		DEFAULT,
		REMINDER,
		MEETING,
		PHONE_CALL,
		EMAIL,
		INFO
	}
	
	public int id = -1;
	public int contactId = -1;
	public String body = null;
	public int priority = 1;
	
	public boolean isPublic = false;
	public Date creationDate = null;
	public Date reminderDate = null;
	
	public NoteType type = NoteType.DEFAULT;
	
	public Note(JSONObject json)
	{
		super(json);
		
		if(json != null)
		{
			id = getInt("id", json);
			contactId = getInt("contact_id", json);
			body = getString("body", json);
			
			creationDate = getDate("creation_date", json);
			reminderDate = getDate("reminder_date", json);
			
			// The type is chosen from the body text: exactly "PHONE_CALL" or "INFO" selects that
			// type, anything else gives DEFAULT, and a null body concatenates to "null" so the
			// switch never sees null.
			switch("" + getString("body", json))
			{
				case "PHONE_CALL":
					type = NoteType.PHONE_CALL;
					break;
				case "INFO":
					type = NoteType.INFO;
					break;
				default:
					type = NoteType.DEFAULT;
					break;
			}
		}
	}
	
	/**
	 * Copies id, contact id, body and creation date into a Transaction marked locked;
	 * reminderDate, priority and type are not carried over.
	 */
	public Transaction toEntry()
	{
		Transaction entry = new Transaction();
		entry.transactionId = id;
		entry.contactId = contactId;
		entry.body = body;
		entry.creationDate = creationDate;
		entry.locked = true;
		
		return entry;
	}
	
	/**
	 * DEFAULT has no label and returns an empty string.
	 */
	public String getTypeLabel()
	{
		switch(type)
		{
		case REMINDER:
			return "Reminder";
		case MEETING:
			return "Meeting";
		case PHONE_CALL:
			return "Phone Call";
		case EMAIL:
			return "Email";
		case INFO:
			return "Info";
		default:
			return "";
		}
	}
}
