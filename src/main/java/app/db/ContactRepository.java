package app.db;

import app.contact.dao.AddressBookDao;
import app.contact.dao.ContactDao;
import app.contact.dao.KeySuggestionWriter;
import app.contact.dao.ResponseDao;
import app.contact.entity.PhoneContact;
import app.contact.entity.Response;
import app.contact.model.ContactSummary;
import app.model.Contact;
import app.model.Contact2;
import app.model.ContactSync;
import app.model.Phone;
import app.model.User;
import app.util.AppUtils;

import com.jalralio.accountbook.api.db.HDAppDB;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The app's local store, over the Room database HDAppDB: cached GET replies (response), the
 * book's contacts (book_contact), the phone's address-book contacts (phone_contact) and recent
 * search keys (key_suggestion). Every call runs on the calling thread.
 */
public final class ContactRepository {

    private ContactRepository() {}

    /**
     * Stores the reply under the MD5 of its URL, replacing an earlier reply for the same URL.
     */
    public static void cacheResponse(String response, String url) {
        ResponseDao dao = HDAppDB.getInstance().getResponseDao();
        // getCachedResponse must hash the URL the same way, or it will not find this row.
        String urlHash = AppUtils.md5(url);
        // Reusing the found row keeps its id, so the reply is replaced in place.
        Response cached = dao.getByUrlHash(urlHash);
        if (cached == null) {
            dao.insert(new Response(new Date(), response, urlHash));
        } else {
            cached.setDate(new Date());
            cached.setResponse(response);
            dao.update(cached);
        }
    }

    /**
     * The reply last cached for this URL, or null.
     */
    public static String getCachedResponse(String url) {
        Response cached = HDAppDB.getInstance().getResponseDao().getByUrlHash(AppUtils.md5(url));
        return cached != null ? cached.getResponse() : null;
    }

    /**
     * All stored contacts of the book; contacts is never null, deletedContacts stays null.
     */
    public static ContactSync loadSync(int bookId) {
        ContactSync sync = new ContactSync();
        sync.bookId = bookId;
        sync.contacts = new ArrayList<>();
        // The list is untyped; every element must be an app.contact.entity.Contact, or the cast
        // throws.
        for (Object row : HDAppDB.getInstance().getPhoneContactDao().listByAddressBook((long) bookId)) {
            sync.contacts.add(toContact2((app.contact.entity.Contact) row));
        }
        return sync;
    }

    /**
     * The stored book contact with this number, or null.
     */
    public static Contact2 findByMsisdn(String msisdn) {
        app.contact.entity.Contact row = HDAppDB.getInstance().getPhoneContactDao().getByHash(msisdn);
        return row != null ? toContact2(row) : null;
    }

    /**
     * Inserts the contact, or updates the stored one with the same contactId.
     */
    public static void upsertContact(Contact2 contact) {
        AddressBookDao dao = HDAppDB.getInstance().getPhoneContactDao();
        app.contact.entity.Contact row = toRow(contact);
        // The id comes from contactId, so contactId alone decides between insert and update.
        if (dao.getById(row.getId()) == null) {
            dao.insert(row);
        } else {
            dao.update(row);
        }
    }

    public static void removeById(int contactId) {
        app.contact.entity.Contact row = new app.contact.entity.Contact();
        row.setId((long) contactId);
        HDAppDB.getInstance().getPhoneContactDao().delete(row);
    }

    /**
     * The stored phone contact with this address-book id (objectId), or null. Its searchKey and
     * pending flag are the stored ones.
     */
    public static Contact findByObjectId(String objectId) {
        PhoneContact row = HDAppDB.getInstance().getBookContactDao().getByAddressBookId(objectId);
        if (row == null) {
            return null;
        }
        Contact contact = new Contact();
        contact.objectId = row.getAddressbookId();
        contact.name = row.getName();
        contact.surname = row.getSurname();
        contact.searchKey = row.getHash();
        contact.pending = row.isChecked();
        // A null phones column leaves contact.phones unset rather than an empty list.
        if (row.getPhones() != null) {
            contact.phones = new ArrayList<Phone>();
            // A malformed array keeps the phones parsed before the failure, and the contact is
            // still returned.
            try {
                JSONArray array = new JSONArray(row.getPhones());
                for (int i = 0; i < array.length(); i++) {
                    contact.phones.add(new Phone(array.getJSONObject(i)));
                }
            } catch (Exception ex) {}
        }
        return contact;
    }

    /**
     * Inserts the phone contact, or updates the stored one with the same objectId, with its
     * current search key and pending flag.
     */
    public static void save(Contact contact) {
        KeySuggestionWriter dao = HDAppDB.getInstance().getBookContactDao();
        PhoneContact row = dao.getByAddressBookId(contact.objectId);
        // Kept because row is no longer null by the time insert or update is chosen.
        boolean isNew = row == null;
        if (isNew) {
            row = new PhoneContact();
            row.setAddressbookId(contact.objectId);
            // creationDate is set only on the first save; updateDate is set on every save.
            row.setCreationDate(new Date());
        }
        row.setUpdateDate(new Date());
        row.setHash(contact.searchKey);
        row.setName(contact.name);
        row.setSurname(contact.surname);
        // Null phones are stored as null, so findByObjectId gives back null rather than an empty
        // list.
        if (contact.phones != null) {
            JSONArray array = new JSONArray();
            for (Phone phone : contact.phones) {
                array.put(phone.toJson());
            }
            row.setPhones(array.toString());
        } else {
            row.setPhones(null);
        }
        row.setChecked(contact.pending);
        if (isNew) {
            dao.insert(row);
        } else {
            dao.update(row);
        }
    }

    /**
     * Sets the pending flag of the stored phone contact when it is stored with this search key, and
     * returns the flag it now has: false when no copy with this key is stored.
     */
    public static boolean updatePending(String objectId, String searchKey, boolean pending) {
        KeySuggestionWriter dao = HDAppDB.getInstance().getBookContactDao();
        PhoneContact row = dao.getByAddressBookId(objectId);
        // A row stored under another search key is left unchanged, and false is returned.
        if (row == null || !row.getHash().equals(searchKey)) {
            return false;
        }
        row.setChecked(pending);
        row.setUpdateDate(new Date());
        dao.update(row);
        return pending;
    }

    /**
     * Saves a search: a key already stored for the book and type has its count raised by one.
     */
    public static void addRecent(ContactSummary suggestion) {
        ContactDao dao = HDAppDB.getInstance().getKeySuggestionDao();
        // A match needs the book, the type and the key together; the same key under another type
        // is a separate row.
        ContactSummary stored = dao.findByBookIdAndMsisdn(suggestion.getBookId(), suggestion.getType(), suggestion.getKey());
        if (stored == null) {
            dao.insertAll(suggestion);
        } else {
            // The passed suggestion is dropped here; only the stored row's count and updateDate
            // change.
            stored.setCount(stored.getCount() + 1);
            stored.setUpdateDate(new Date());
            dao.updateAll(stored);
        }
    }

    /**
     * Up to limit saved searches of the book and type, most searched first, in a list the caller
     * may add to.
     */
    public static List<ContactSummary> loadRecent(int bookId, String type, int limit) {
        return HDAppDB.getInstance().getKeySuggestionDao().search((long) bookId, type, limit);
    }

    /**
     * Deletes the saved search by its id; one that was never saved (no id) changes nothing.
     */
    public static void removeRecent(ContactSummary suggestion) {
        HDAppDB.getInstance().getKeySuggestionDao().delete(suggestion);
    }

    /**
     * Deletes every saved search of the book and type.
     */
    public static void clearRecent(int bookId, String type) {
        HDAppDB.getInstance().getKeySuggestionDao().updateStatus((long) bookId, type);
    }

    /**
     * Copies a book_contact row into the app model, narrowing long columns to int with intValue.
     */
    private static Contact2 toContact2(app.contact.entity.Contact row) {
        Contact2 contact = new Contact2();
        contact.contactId = row.getId().intValue();
        contact.bookId = row.getBookId().intValue();
        contact.firstName = row.getName();
        contact.lastName = row.getSurname();
        contact.setMsisdn(row.getMsisdn());
        contact.email = row.getEmail();
        contact.company = row.getCompany();
        contact.jobTitle = row.getJobTitle();
        // subsType is read only for confirmed users, so other rows may leave it null.
        if (row.isConfirmedUser()) {
            contact.user = new User();
            contact.user.phoneConfirmed = true;
            contact.user.setSubscriptionState(row.getSubsType().intValue());
        }
        // A null accountCount becomes 0, unlike id, bookId and status, which must be set.
        contact.accountCount = row.getAccountCount() != null ? row.getAccountCount().intValue() : 0;
        contact.creationDate = row.getCreationDate();
        contact.updateDate = row.getUpdateDate();
        contact.status = row.getStatus().intValue();
        return contact;
    }

    /**
     * creation_date is NOT NULL, so a contact without one is stored as created now.
     */
    private static app.contact.entity.Contact toRow(Contact2 contact) {
        app.contact.entity.Contact row = new app.contact.entity.Contact();
        row.setId((long) contact.contactId);
        row.setBookId((long) contact.bookId);
        row.setName(contact.firstName);
        row.setSurname(contact.lastName);
        row.setMsisdn(contact.getMsisdn());
        row.setEmail(contact.email);
        row.setCompany(contact.company);
        row.setJobTitle(contact.jobTitle);
        row.setConfirmedUser(contact.isSubscribed());
        // A contact without a user stores subsType 0.
        row.setSubsType((long) (contact.user != null ? contact.user.subscriptionState : 0));
        row.setAccountCount((long) contact.accountCount);
        row.setCreationDate(contact.creationDate != null ? contact.creationDate : new Date());
        // Copied as is and may be null, unlike creationDate.
        row.setUpdateDate(contact.updateDate);
        row.setStatus((long) contact.status);
        return row;
    }
}
