/*
 * Parses a contact from the nested "contact" object of a response, together with an optional user,
 * linked accounts and three note lists, and offers display helpers plus conversion to JSON and to
 * a Person summary. Each nested section is parsed in its own try block, so a missing or malformed
 * section leaves just that field at its default. The raw phone number is private and kept in step
 * with a normalized form through setMsisdn. Sorting compares first names, then last names,
 * ignoring case.
 */
package app.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.AppUtils;
import app.util.ContactManager;

public class Contact2 extends ApiResponse implements Comparable 
{
	public int contactId = -1;
	public int bookId = -1;
	// 1: person, 2: company
	public int type = 1;
	public String firstName = null;
	public String lastName = null;
	public String jobTitle = null;
	public String company = null;
	public String email = null;
	private String msisdn = null;
	private String normalizedMsisdn = null;
	public User user = null;
	
	public int accountCount = 0;
	public Date creationDate = null;
	public Date updateDate = null;
	public int status = 1;
	
	public Contact info = null;
	
	public List<Account> linkedAccounts = null;
	public List notes = null;
	public List publicNotes = null;
	public List extraNotes = null;
	
	public Contact2()
	{
		super();
	}
	
	public Contact2(JSONObject response)
	{
		super(response);
		
		// When the response has no "contact" object, every field keeps its initial value and all
		// four lists stay null.
		JSONObject contactResponse = getJsonObject(response, "contact");
		
		if(contactResponse != null)
		{
			try
			{
				contactId = getInt("id", contactResponse);
				bookId = getInt("book_id", contactResponse);
				
				// Any type other than 1 (person) or 2 (company) falls back to 1.
				int apiType = getInt("type", contactResponse);
				if(apiType == 2 || apiType == 1)
					 type = apiType;
				else
					type = 1;
				
				firstName = getString("name", contactResponse);
				lastName = getString("surname", contactResponse);
				jobTitle = getString("job_title", contactResponse);
				company = getString("company", contactResponse);
				email = getString("email", contactResponse);
				// Goes through setMsisdn so the normalized number is computed along with the raw
				// one.
				setMsisdn(getString("msisdn", contactResponse));
				
				try
				{
					// A missing "user" key throws here and is swallowed, leaving user null and
					// isSubscribed false.
					JSONObject userResponse = contactResponse.getJSONObject("user");
					user = new User(userResponse);
					
					// Only a user with a positive id takes its subscription state from "subs_type"
					// and is marked phone-confirmed, the flag isSubscribed checks.
					if(user.userId > 0)
					{
						user.setSubscriptionState(getInt("subs_type", userResponse));
						user.phoneConfirmed = true;
					}
				}
				catch(Exception ex)
				{}
				
				creationDate = getDate("creation_date", contactResponse);
				updateDate = getDate("update_date", contactResponse);
				
				status = 1;
			}
			catch(Exception ex)
			{}
			
			// Read outside the try above, so the count is kept even if an earlier field failed;
			// zero or negative values become 0.
			int acCount = getInt("account_count", contactResponse);
			accountCount = (acCount > 0) ? acCount : 0;			
			
			linkedAccounts = new ArrayList();
			try
			{
				JSONArray jsonLinkedAccounts = contactResponse.getJSONArray("linked_accounts");
				if(jsonLinkedAccounts != null)
				{
					for(int i=0; i < jsonLinkedAccounts.length(); ++i)
					{
						JSONObject jsonLinkedEntry = (JSONObject) jsonLinkedAccounts.get(i);
						
						// A missing "account" key throws and ends the loop through the outer
						// catch, keeping the accounts parsed before it.
						JSONObject jsonLinkedAccount = jsonLinkedEntry.getJSONObject("account");
						
						if(jsonLinkedAccount != null)
						{
							linkedAccounts.add(new Account(jsonLinkedAccount));
						}
					}
				}				
			}
			catch(Exception ex)
			{}
			
			notes = new ArrayList();
			try
			{
				JSONArray jsonNotes = contactResponse.getJSONArray("notes");
				if(jsonNotes != null)
				{
					for(int i=0; i < jsonNotes.length(); ++i)
					{
						notes.add(new Note((JSONObject) jsonNotes.get(i)));
					}
				}				
			}
			catch(Exception ex)
			{}
			
			publicNotes = new ArrayList();
			try
			{
				JSONArray jsonNotes = contactResponse.getJSONArray("public_notes");
				if(jsonNotes != null)
				{
					for(int i=0; i < jsonNotes.length(); ++i)
					{
						publicNotes.add(new Note((JSONObject) jsonNotes.get(i)));
					}
				}				
			}
			catch(Exception ex)
			{}
			
			extraNotes = new ArrayList();
			try
			{
				JSONArray extraNotesArray = contactResponse.getJSONArray("notes2");
				if(extraNotesArray != null)
				{
					for(int i=0; i < extraNotesArray.length(); ++i)
					{
						// Entries of "notes2" become Transaction objects, not Note objects.
						extraNotes.add(new Transaction((JSONObject) extraNotesArray.get(i)));
					}
				}				
			}
			catch(Exception ex)
			{}
		}
	}
	
	/**
	 * Accepts a Contact2 or a Contact; any other argument throws ClassCastException.
	 */
	public int compareTo(Object o)
	{
		// A Contact2 argument is copied into a temporary Contact holding only its names, so both
		// cases share compareByName.
		if(o instanceof Contact2)
		{
			Contact other = new Contact();
			other.name = ((Contact2) o).firstName;
			other.surname = ((Contact2) o).lastName;
			return compareByName(other);
		}
		
		Contact contact = (Contact) o;
		return compareByName(contact);
	}
	
	/**
	 * Compares first names ignoring case and, on a tie, last names; an empty first name on either
	 * side, or an empty last name on a tie, returns 0. Example: "anna"/"Lee" against "Anna"/"Kim"
	 * ties on the first name and gives a positive result from "Lee" against "Kim".
	 */
	public int compareByName(Contact contact)
	{
		if(!AppUtils.isEmpty(firstName) && contact != null && !AppUtils.isEmpty(contact.name))
		{
			if(firstName.compareToIgnoreCase(contact.name) == 0)
			{
				if(!AppUtils.isEmpty(lastName) && !AppUtils.isEmpty(contact.surname))
					return lastName.compareToIgnoreCase(contact.surname);
				else
					return 0;
			}
			
			return firstName.compareToIgnoreCase(contact.name);
		}
		
		return 0;
	}
	
	public String getFullName()
	{
		return AppUtils.joinNames(firstName, lastName);
	}
	
	public String getNormalizedMsisdn()
	{
		return normalizedMsisdn;
	}
	
	/**
	 * Linear search of linkedAccounts by account id, returning the first match or null.
	 */
	public Account findLinkedAccount(int id)
	{
		if(AppUtils.sizeOf(linkedAccounts) > 0)
		{
			for(Account ac : (List<Account>) linkedAccounts)
			{
				if(ac.id == id)
					return ac;
			}
		}
		
		return null;
	}
	
	/**
	 * Companies (type 2) show the company as the main name and the full name as the secondary one;
	 * every other type shows the reverse.
	 */
	public String getDisplayName()
	{
		if(type != 2)
			return getFullName();
		else
			return company;
	}
	
	public String getMsisdn()
	{
		return msisdn;
	}
	
	public String getSecondaryName()
	{
		if(type != 2)
			return company;
		else
			return getFullName();
	}
	
	/**
	 * Persons give "job @ company" or whichever of the two is set, companies give "full name /
	 * job" or whichever is set, otherwise an empty string; jobTitle "Engineer" with company "Labs"
	 * gives "Engineer @ Labs".
	 */
	public String getSubtitle()
	{
		if(type != 2)
		{
			if(!AppUtils.isEmpty(company) && !AppUtils.isEmpty(jobTitle))
				return jobTitle + " @ " + company;
			else if(!AppUtils.isEmpty(company))
				return company;
			else if(!AppUtils.isEmpty(jobTitle))
				return jobTitle;
		}
		else
		{
			if(!AppUtils.isEmpty(getFullName()) && !AppUtils.isEmpty(jobTitle))
				return getFullName() + " / " + jobTitle;
			else if(!AppUtils.isEmpty(getFullName()))
				return getFullName();
			else if(!AppUtils.isEmpty(jobTitle))
				return jobTitle;
		}
		
		return "";
	}
	
	public boolean isSubscribed()
	{
		return (user != null && user.phoneConfirmed);
	}
	
	public JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		
		try
		{
			// A contact with a positive id is identified by it; otherwise only book_id is written.
			if(this.contactId > 0)
				json.put("id", this.contactId);
			else
				json.put("book_id", this.bookId);
						
			json.put("status", this.status);
			json.put("type", this.type);
			json.put("name", this.firstName);
			json.put("surname", this.lastName);
			json.put("job_title", this.jobTitle);
			json.put("company", this.company);
			json.put("email", this.email);
			json.put("msisdn", this.msisdn);
			
			json.put("name", this.firstName);			
		}
		catch(Exception ex)
		{}
		
		return json;
	}
	
	/**
	 * Sets the raw number and recomputes the normalized form, which getNormalizedMsisdn and
	 * toSummary read.
	 */
	public void setMsisdn(String value)
	{
		msisdn = value;
		normalizedMsisdn = ContactManager.formatPhoneNumber(msisdn);
	}
	
	/**
	 * Builds a Person with the names and normalized phone, adding the user's id and subscription
	 * state only when a user is linked.
	 */
	public Person toSummary()
	{
		Person Person = new Person();
		Person.firstName = firstName;
		Person.lastName = lastName;
		
		if(user != null)
		{
			Person.personId = user.userId;
			Person.subscriptionState = user.subscriptionState;
		}
		
		Person.setPhone(getNormalizedMsisdn());
		
		return Person;
	}

}
