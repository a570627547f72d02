/*
 * Builds a notification from server JSON and turns it into display data: a localized message, an
 * icon and optional account or transaction stubs. The constructor first locates the message object
 * and reads id, text, dates and read state from it, then reads "data". There setType maps the
 * server type string to the enum, and a switch on that enum fills the fields that type carries and
 * replaces message with a formatted string resource. A currency unit is then parsed from "data"
 * for every type. getIconRes, getAccount and getTransaction only read fields set here.
 */
package app.model;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.AppUtils;

public class Notification extends ApiResponse {

	public enum NotificationType { Undefined, UPCOMING, ACCOUNT_SHARED, ACCOUNT_UNSHARED, USER_JOINED, SHARED_USER_JOINED, ITEM_ADDED, ITEM_EDITED, ITEM_DELETED, ACCOUNT_ADDED, ACCOUNT_DELETED, BOOK_SHARED, BOOK_UNSHARED, FEEDBACK_REPLIED };
   
	/**
	 * Drives both the parsing switch in the constructor and the icon choice in getIconRes.
	 */
	public NotificationType type = NotificationType.Undefined;
	public int id = -1;
	public String rawMessage = null;
	public String message = null;
	public Date creationDate = null;
	public int read = 0;
	public Date readDate = null;
	
	public String firstName = null;
	public String lastName = null;
	public String msisdn = null;
	public int bookId = -1;
	public int accountId = -1;
	public int transactionId = -1;
	public double transactionAmount = 0;
	public CurrencyInfo unit = null;
	public String accountName = null;
	public String bookName = null;
	public String categoryName = null;
	public Date dueDate = null;
	public String transactionDescription = null;
	
	public Notification() {}
	
	public Notification(JSONObject jsObject) {
		super(jsObject);
		
		if (jsObject == null)
			return;
		
		// The message may come as a one-element array, as an object, or inline in the root object
		JSONObject jsMessages = null;
		try {
			// Only an array of exactly one element is accepted; an empty or longer array falls
			// through, getJSONObject then throws on the array value, and the root object is used.
			JSONArray array = jsObject.getJSONArray("messages");
			if (array != null && array.length() == 1)
				jsMessages = (JSONObject)array.get(0);
		} catch (Exception ex) {}
		
		if (jsMessages == null) {
			try {
				jsMessages = jsObject.getJSONObject("messages");
			} catch (Exception ex) {}
		}
		
		if (jsMessages == null)
			jsMessages = jsObject;

		id = getInt("id", jsMessages);
		rawMessage = getString("msg", jsMessages);
		// Starts as the raw text; the type switch below may overwrite it with a localized string,
		// while FEEDBACK_REPLIED and Undefined keep it.
		message = rawMessage;
		creationDate = getDate("creation_date", jsMessages);
		read = getInt("read", jsMessages);
		readDate = getDate("read_date", jsMessages);
		
		JSONObject jsData = null;
		try {
			jsData = jsObject.getJSONObject("data");
		} catch (Exception e) {}
		
		// Without a "data" object the type stays Undefined and only the message fields are set.
		if (jsData != null) {
			setType(getString("type", jsData));
			// Used only in the unit block; a CurrencyInfo is built only when this id is above -1.
			int unitId=-1;
			switch (type) {
				case BOOK_SHARED:
				case BOOK_UNSHARED:
					firstName = getString("name", jsData);
					lastName = getString("surname", jsData);
					accountId = getInt("acc_id", jsData);
					accountName = getString("acc_name", jsData);
					bookName = getString("book_name", jsData);
					bookId = getInt("book_id", jsData);
					// One string resource per direction, filled with the sender's joined name and
					// the book name.
					message = AppUtils.getFormattedString(type == NotificationType.BOOK_SHARED ? app.R.string.notif_shared_book : app.R.string.notif_unshared_book,
						AppUtils.joinNames(firstName, lastName), bookName);
					break;
				case ACCOUNT_ADDED:
				case ACCOUNT_DELETED:
					firstName = getString("name", jsData);
					lastName = getString("surname", jsData);
					accountId = getInt("acc_id", jsData);
					accountName = getString("acc_name", jsData);
					bookName = getString("book_name", jsData);
					bookId = getInt("book_id", jsData);
					// Account changes format the sender's name, the account name and the book
					// name, in that order.
					message = AppUtils.getFormattedString(type == NotificationType.ACCOUNT_DELETED ? app.R.string.notif_account_deleted : app.R.string.notif_account_added,
						AppUtils.joinNames(firstName, lastName), accountName, bookName);
					break;
				case SHARED_USER_JOINED:
					firstName = getString("name", jsData);
					lastName = getString("surname", jsData);
					message = AppUtils.getFormattedString(app.R.string.notif_joined, AppUtils.joinNames(firstName, lastName));
					break;
				case USER_JOINED:
					firstName = getString("name", jsData);
					lastName = getString("surname", jsData);
					// USER_JOINED differs from SHARED_USER_JOINED only by also keeping the
					// joiner's msisdn; both use the same joined message.
					msisdn = getString("msisdn", jsData);
					message = AppUtils.getFormattedString(app.R.string.notif_joined, AppUtils.joinNames(firstName, lastName));
					break;
				case ACCOUNT_SHARED:
				case ACCOUNT_UNSHARED:
					firstName = getString("name", jsData);
					lastName = getString("surname", jsData);
					accountId = getInt("acc_id", jsData);
					accountName = getString("acc_name", jsData);
					message = AppUtils.getFormattedString(type == NotificationType.ACCOUNT_SHARED ? app.R.string.notif_share_account : app.R.string.notif_stop_share_account, 
						AppUtils.joinNames(firstName, lastName), accountName);
					break;
				// The three item cases read the same transaction fields and differ only in the
				// message resource.
				case ITEM_DELETED:
					firstName = getString("name", jsData);
					lastName = getString("surname", jsData);
					transactionId = getInt("txn_id", jsData);
					accountId = getInt("acc_id", jsData);
					accountName = getString("acc_name", jsData);
					transactionDescription = getString("txn_desc", jsData);
					transactionAmount = getDouble("txn_amount", jsData);
					dueDate = getDate("txn_duedate", jsData);
					categoryName = getString("txn_cat_name", jsData);
					message = AppUtils.getFormattedString(app.R.string.notif_delete_item, AppUtils.joinNames(firstName, lastName));
					break;
				case ITEM_ADDED:
					firstName = getString("name", jsData);
					lastName = getString("surname", jsData);
					transactionId = getInt("txn_id", jsData);
					accountId = getInt("acc_id", jsData);
					accountName = getString("acc_name", jsData);
					transactionDescription = getString("txn_desc", jsData);
					transactionAmount = getDouble("txn_amount", jsData);
					dueDate = getDate("txn_duedate", jsData);
					categoryName = getString("txn_cat_name", jsData);
					message = AppUtils.getFormattedString(app.R.string.notif_add_item, AppUtils.joinNames(firstName, lastName));
					break;
				case ITEM_EDITED:
					firstName = getString("name", jsData);
					lastName = getString("surname", jsData);
					transactionId = getInt("txn_id", jsData);
					accountId = getInt("acc_id", jsData);
					accountName = getString("acc_name", jsData);
					transactionDescription = getString("txn_desc", jsData);
					transactionAmount = getDouble("txn_amount", jsData);
					dueDate = getDate("txn_duedate", jsData);
					categoryName = getString("txn_cat_name", jsData);
					message = AppUtils.getFormattedString(app.R.string.notif_edit_item, AppUtils.joinNames(firstName, lastName));
					break;
				// Upcoming items carry no sender, so the names stay null and the message is a
				// fixed string.
				case UPCOMING:
					transactionId = getInt("txn_id", jsData);
					accountId = getInt("acc_id", jsData);
					accountName = getString("acc_name", jsData);
					transactionDescription = getString("txn_desc", jsData);
					transactionAmount = getDouble("txn_amount", jsData);
					dueDate = getDate("txn_duedate", jsData);
					message = AppUtils.getString(app.R.string.n_upcoming);
					break;
				// Reached by FEEDBACK_REPLIED and Undefined: only the account id is read and the
				// raw message is kept.
				default:
					accountId = getInt("acc_id", jsData);
			}
			
			try {
				// A missing "unit" object makes getJSONObject throw, which leaves unit null.
				JSONObject jsUnit = jsData.getJSONObject("unit");
				if (jsUnit != null) {
					unitId = getInt("id", jsUnit);
					if (unitId > -1) {
						unit = new CurrencyInfo();
						unit.currencyId = unitId;
						unit.currencyName = getString("name", jsUnit);
						unit.symbol = getString("symbol", jsUnit);
						unit.symbolGlobal = getString("symbol_global", jsUnit);
						unit.isCurrency = getBoolean("is_currency", jsUnit);
						unit.isLeft = getBoolean("is_left", jsUnit);
					}
				}
			} catch (Exception ex) {}
		}
	}
	
	public Account getAccount() {
		// Returns a stub holding only id and name; ids of 0 or below, including the default -1,
		// give null.
		if (accountId > 0) {
			Account acc = new Account();
			acc.id = accountId;
			acc.name = accountName;
			return acc;
		} else
			return null;
	}
	
	public int getIconRes() {
		switch (type) {
			case ITEM_ADDED:
			case ITEM_EDITED:
			case ITEM_DELETED:
				return app.R.drawable.icon_item;
			case ACCOUNT_ADDED:
			case ACCOUNT_DELETED:
				return app.R.drawable.icon_account;
			case USER_JOINED:
			case SHARED_USER_JOINED:
				return app.R.drawable.icon_user_joined;
			case BOOK_SHARED:
				return app.R.drawable.icon_shared;
			case BOOK_UNSHARED:
				return app.R.drawable.icon_unshared;
			case ACCOUNT_SHARED:
				// ACCOUNT_SHARED uses the book-shared icon, while ACCOUNT_UNSHARED and
				// BOOK_UNSHARED share one icon.
				return app.R.drawable.icon_book_shared;
			case ACCOUNT_UNSHARED:
				return app.R.drawable.icon_unshared;
			case UPCOMING:
				return app.R.drawable.icon_upcoming;
			default:
				return app.R.drawable.icon_default;
		}
	}
	
	public Transaction2 getTransaction() {
		// Stub carrying only the transaction id, or null when the id is 0 or below.
		if (transactionId > 0) {
			Transaction2 item = new Transaction2();
			item.transactionId = transactionId;
			return item;
		} else
			return null;
	}

	public void setType(String v) {
		// A null type string leaves type unchanged, while any unknown string resets it to
		// Undefined.
		if (v == null)
			return;
		switch (v) {
			case "UPCOMING":
				type = NotificationType.UPCOMING;
				break;
			case "ITEM_ADDED":
				type = NotificationType.ITEM_ADDED;
				break;
			// The server name ITEM_UPDATED maps to ITEM_EDITED; every other case uses the enum's
			// own name.
			case "ITEM_UPDATED":
				type = NotificationType.ITEM_EDITED;
				break;
			case "ITEM_DELETED":
				type = NotificationType.ITEM_DELETED;
				break;
			case "SHARED_USER_JOINED":
				type = NotificationType.SHARED_USER_JOINED;
				break;
			case "USER_JOINED":
				type = NotificationType.USER_JOINED;
				break;
			case "ACCOUNT_SHARED":
				type = NotificationType.ACCOUNT_SHARED;
				break;
			case "ACCOUNT_UNSHARED":
				type = NotificationType.ACCOUNT_UNSHARED;
				break;
			case "ACCOUNT_DELETED":
				type = NotificationType.ACCOUNT_DELETED;
				break;
			case "ACCOUNT_ADDED":
				type = NotificationType.ACCOUNT_ADDED;
				break;
			case "BOOK_SHARED":
				type = NotificationType.BOOK_SHARED;
				break;
			case "BOOK_UNSHARED":
				type = NotificationType.BOOK_UNSHARED;
				break;
			case "FEEDBACK_REPLIED":
				type = NotificationType.FEEDBACK_REPLIED;
				break;
			default:
				type = NotificationType.Undefined;
				break;
		}
	}
}
