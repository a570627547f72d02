/*
 * Parses a contact detail response into private notes, public notes and a contact, each in its own
 * try block, so a failing section affects only its own field. A missing array key leaves that list
 * null rather than empty.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactDetails extends ApiResponse 
{
	public List notes = null;
	public List publicNotes = null;
	public Contact contact = null;
	
	public ContactDetails(JSONObject json)
	{
		super(json);
		
		if(json != null)
		{
			try
			{
				JSONArray notesArray = json.getJSONArray("notes");
				if(notesArray != null)
				{
					// The list is created only after the array is found, so a missing "notes" key
					// leaves notes null.
					notes = new ArrayList();
					for(int i=0; i < notesArray.length(); ++i)
					{
						notes.add(new Note((JSONObject) notesArray.get(i)));
					}
				}
			}
			catch(Exception ex)
			{}
			
			try
			{
				JSONArray notesArray = json.getJSONArray("public_notes");
				if(notesArray != null)
				{
					publicNotes = new ArrayList();
					for(int i=0; i < notesArray.length(); ++i)
					{
						Note note = new Note((JSONObject) notesArray.get(i));
						// Notes from "public_notes" are flagged public here, because Note's
						// constructor leaves isPublic false.
						note.isPublic = true;
						
						publicNotes.add(note);
					}
				}
			}
			catch(Exception ex)
			{}
			
			try
			{
				JSONObject jsonContact = json.getJSONObject("contact");
				if(jsonContact != null)
				{
					contact = new Contact(jsonContact);
				}
			}
			catch(Exception ex)
			{}
		}
	}
}
