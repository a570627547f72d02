/*
 * Models one journal transaction read from a JSON object. Scalar fields come from the inherited
 * getters. Each linked account, user, contact and target user is built from a nested object;
 * failing that, it becomes a stub that carries only a positive id. copy produces a new instance
 * that shares the same linked objects.
 */
package app.model;

import java.util.Date;

import org.json.JSONObject;

public class Transaction extends ApiResponse {

	public int transactionId = -1;
	public int status = 1;
	public int type = 0;
	public int flag = 0;
	public int privacy = 0;
	public Date creationDate = null;
	public Date updateDate = null;
	public String body = null;
	public int attachmentCount = 0;
	public int bookId = -1;
	public int contactId = -1;

	public Contact2 contact = null;
	public Account account = null;
	public Person user = null;
	public Person targetUser = null;

	public boolean locked = false;

	public Transaction() {

	}

	public Transaction(JSONObject jsonObject) {

		super(jsonObject);

		if (jsonObject != null) {
			transactionId = getInt("id", jsonObject);
			creationDate = getDate("creation_date", jsonObject);
			updateDate = getDate("update_date", jsonObject);
			status = getInt("status", jsonObject);
			type = getInt("type", jsonObject);
			flag = getInt("flag", jsonObject);
			privacy = getInt("privacy", jsonObject);
			body = getString("body", jsonObject);
			attachmentCount = getInt("attachment_count", jsonObject);

			bookId = getInt("book_id", jsonObject);
			contactId = getInt("contact_id", jsonObject);

			// org.json's getJSONObject throws when the key is absent or is not an object, which
			// leaves account null so the account_id fallback below runs.
			try {
				account = new Account(jsonObject.getJSONObject("account"));
			} catch (Exception e) {

			}

			// A stub is made only for ids above 0, so an id of 0 or below leaves the field null.
			// The same rule applies to user, contact and target user.
			if (account == null) {
				int accountId = getInt("account_id", jsonObject);
				if (accountId > 0) {
					account = new Account();
					account.id = accountId;
				}
			}

			try {
				user = new Person(jsonObject.getJSONObject("user"));
			} catch (Exception e) {

			}

			if (user == null) {
				int userId = getInt("user_id", jsonObject);
				if (userId > 0) {
					user = new Person();
					user.personId = userId;
				}
			}

			try {
				contact = new Contact2(jsonObject.getJSONObject("contact"));
			} catch (Exception e) {

			}

			if (contact == null) {
				// Reads contact_id again into a local that hides the field of the same name, so
				// the field set earlier is not changed.
				int contactId = getInt("contact_id", jsonObject);
				if (contactId > 0) {
					contact = new Contact2();
					contact.contactId = contactId;
				}
			}

			try {
				targetUser = new Person(jsonObject.getJSONObject("target_user"));
			} catch (Exception e) {

			}

			if (targetUser == null) {
				int targetUserId = getInt("target_user_id", jsonObject);
				if (targetUserId > 0) {
					targetUser = new Person();
					targetUser.personId = targetUserId;
				}
			}

		}
	}

	/**
	 * Copies field by field. Linked objects are shared, not cloned, and locked is not copied, so
	 * the copy starts with false.
	 */
	public Transaction copy() {

		Transaction transaction = new Transaction();

		transaction.transactionId = transactionId;
		transaction.body = body;
		transaction.user = user;
		transaction.account = account;
		transaction.contact = contact;
		transaction.contactId = contactId;
		transaction.targetUser = targetUser;
		transaction.attachmentCount = attachmentCount;
		transaction.bookId = bookId;
		transaction.updateDate = updateDate;
		transaction.creationDate = creationDate;
		transaction.flag = flag;
		transaction.privacy = privacy;
		transaction.status = status;
		transaction.type = type;

		return transaction;
	}

}
