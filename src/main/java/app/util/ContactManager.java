/*
 * Keeps one shared, sorted, in-memory contact list for the current book, built from the local
 * contact store, the device address book and server replies. start sends a given list to the
 * server in chunks and then syncs. sync reads device contacts (with READ_CONTACTS granted), keeps
 * those not already awaiting a check, rebuilds the cache, and sends them in chunks of 200. After
 * the last chunk, syncBookContacts fetches server changes in pages of 500 and rebuilds the cache
 * again. All state is static, and view must be set by start or sync before the chunked and
 * fetching methods run, because they call it without a null check.
 */
package app.util;

import I0.DefterApi;
import androidx.core.content.ContextCompat;
import app.db.ContactRepository;
import app.model.Account;
import app.model.Phone;
import app.model.Contact;
import app.model.Contact2;
import app.model.ContactBook;
import app.model.ContactSync;
import app.model.User;
import app.model.Workspace;

import com.jalralio.accountbook.ACContacts;
import com.jalralio.accountbook.BaseActivity;

import android.Manifest;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Every member is static, so all callers share one cache, one book id and one progress view.
 */
public abstract class ContactManager {
  /**
   * The collator is created on first use with the default locale at PRIMARY strength, so case and
   * accent differences compare equal. Appending "" turns a null name into "null", so the collator
   * never receives null.
   */
  private static Comparator<Contact2> nameComparator = new Comparator<Contact2> () {
    private Collator collator = null;
    public int compareContacts(Contact2 a, Contact2 b) {
      if (collator == null) {
        collator = Collator.getInstance(Locale.getDefault());
        collator.setStrength(Collator.PRIMARY);
      }
      return collator.compare(a.getFullName() + "", b.getFullName() + "");
    }

    @Override
    public int compare(Contact2 objA, Contact2 objB) {
      return compareContacts(objA, objB);
    }
  };

  /**
   * Set to true whenever updateCache or removeCachedContact changes the cache; nothing in this
   * class sets it back to false.
   */
  public static boolean changed = false;

  /**
   * Stays -1 until start or sync copies the session's getEntryCount value into it; in sync, a
   * different value forces a full reset.
   */
  public static int bookId = -1;
  private static ContactBook phoneContacts = null;
  /**
   * Holds the server reply to the last check chunk; mergeContacts reads subscription states from
   * it. While it is null, checkContacts still sends an empty chunk so that a reply can be stored.
   */
  private static ContactBook pendingContacts = null;
  /**
   * The list returned by getCachedContacts and searchContacts; it is null until the first rebuild
   * or updateCache.
   */
  private static ContactSync cachedContacts = null;
  /**
   * reloadContactsFromDB rebuilds the cache only when this flag or hasUpdate is true, and it
   * clears both afterwards.
   */
  public static boolean needReload = true;
  private static boolean hasUpdate = true;
  public static boolean phoneSyncEnabled = true;
  private static boolean loaded;
  private static ACContacts view;

  /**
   * The preference holds seconds, for example "3600" becomes 3,600,000 ms. A missing or
   * non-numeric value makes parseLong throw, and the method then returns null.
   */
  public static Date getContactUpdateDate(int bookId) {
    try {
      long dateSec = Long.parseLong(AppUtils.getPrefString("book_contact_update_date_" + bookId));
      return new Date(dateSec * 1000);
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * Converts each device contact to a Contact2. Then, for each converted pending contact that has
   * a number and is subscribed, it replaces the user of the first device contact with the same
   * normalized number, copying the subscription state. It returns an empty list when phone sync is
   * off or nothing was read.
   */
  private static ContactSync mergeContacts () {
    ContactSync res = new ContactSync();
    res.contacts = new ArrayList<>();
    if (phoneSyncEnabled && phoneContacts != null) {
      for (Contact c : phoneContacts.contacts) {
        res.contacts.add(toContact(c));
      }

      if (pendingContacts != null && AppUtils.sizeOf(pendingContacts.contacts) > 0) {
        ContactSync phoneContactsX = new ContactSync();
        phoneContactsX.contacts = new ArrayList<>();
        for (Contact pc : pendingContacts.contacts) {
          phoneContactsX.contacts.add(toContact(pc));
        }

        // The pending contacts are converted first, so only each one's first phone decides the
        // number that is matched.
        for (Contact2 pc : phoneContactsX.contacts) {
          if (!AppUtils.isEmpty(pc.getNormalizedMsisdn()) && pc.isSubscribed()) {
            for (Contact2 dpc : res.contacts) {
              if (pc.getNormalizedMsisdn().equals(dpc.getNormalizedMsisdn())) {
                dpc.user = new User();
                dpc.user.phoneConfirmed = true;
                dpc.user.subscriptionState = pc.user.subscriptionState;
                break;
              }
            }
          }
        }
      }
    }
    return res;
  }

  /**
   * Lower-cases nothing itself but relies on normalizeText on both sides, then matches the
   * contact's full name as a substring of each account name or description in the current period's
   * book. For example, "ali" matches an account named "Ali Store". An empty name gives an empty
   * list, and accounts already linked to the contact by id are left out.
   */
  public static Workspace findMatchingEntries(Contact2 toContact) {
    Workspace res = new Workspace();
    res.accounts = new ArrayList<>();
    if (toContact != null) {
      String name = AppUtils.normalizeText(toContact.getFullName());
      if (!AppUtils.isEmpty(name)) {
        for (Account ab : AppSession.getInstance().getPeriod().book.accounts) {
          if (AppUtils.normalizeText(ab.name).contains(name) || AppUtils.normalizeText(ab.description).contains(name)) {
            if (AppUtils.sizeOf(toContact.linkedAccounts) > 0) {
              // if a - b are equals and a is already exists in target contact don't add b to matched entries.
              boolean aExistsInContact = false;
              for (Account a : toContact.linkedAccounts) {
                if (a.id == ab.id) {
                  aExistsInContact = true;
                  break;
                }
              }

              if (!aExistsInContact) {
                res.accounts.add(ab);
              }
            } else {
              res.accounts.add(ab);
            }
          }
        }
      }
    }
    return res;
  }

  public static boolean hasContactsPermission(BaseActivity activity) {
    return ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Sends migrate.contacts in chunks of 200 starting at offset; each successful callback calls
   * this again with the next offset, so requests run one after another. Example with 450 contacts:
   * chunks 0-200, 200-400 and 400-450, with progress 44, 88 and then 100. Sending stops after the
   * chunk that reaches 6000, even if more contacts remain.
   */
  public static void migrateContacts(final ContactSync migrate, final int offset) {
    int total = 0, nextOffset = 0;
    boolean isLastTurn;
    ContactSync migrateChunk = null;

    if (migrate != null) {
      total = AppUtils.sizeOf(migrate.contacts);
    }

    migrateChunk = new ContactSync();
    migrateChunk.contacts = new ArrayList<>();
    // With no contacts, the chunk stays empty, so the else branch at the end goes straight to
    // syncBookContacts(true).
    if (total == 0) {
      view.setProgress2(100);
      isLastTurn = true;
    } else if (offset < total) {
      if (offset == 0) {
        view.setProgress2(0);
      }

      nextOffset = offset + 200;
      isLastTurn = false;
      if (nextOffset >= total) {
        nextOffset = total;
        isLastTurn = true;
      }

      if (nextOffset >= 6000) {
        isLastTurn = true;
      }

      // subList returns a view backed by migrate.contacts, so that list must not be structurally
      // changed while chunks are in flight.
      migrateChunk.contacts = migrate.contacts.subList(offset, nextOffset);
    } else {
      isLastTurn = true;
    }

    if (AppUtils.sizeOf(migrateChunk.contacts) > 0) {
      view.setProgressVisible(true);
      final int finalTotal = total, finalNextOffset = nextOffset;
      final boolean finalIsLastTurn = isLastTurn;
      AppUtils.getStore().addBookContacts(bookId, migrateChunk, new DefterApi.Callback() {
        @Override
        public void onResult(Object result) {
          handle((ContactSync) result);
        }

        public void handle (ContactSync result) {
          // A failed or null reply drops the remaining chunks, but the book is still synced.
          if (result == null || !result.isSuccess()) {
            view.showError(result, "Contacts");
            view.setProgress2(100);
            syncBookContacts(true);
            return;
          }

          if (finalIsLastTurn) {
            Analytics.logEventWithParams("ContactManager", "migrateCount:" + finalTotal);
            view.setProgress2(100);
            syncBookContacts(true);
          } else {
            // Integer percent, for example 200 * 100 / 450 = 44.
            view.setProgress2(finalTotal > 0 ? (finalNextOffset * 100 / finalTotal) : 100);
            migrateContacts(migrate, finalNextOffset);
          }
        }
      });
    } else {
      view.setProgress2(100);
      syncBookContacts(true);
    }
  }

  /**
   * Unlike sync, a changed book value here only updates bookId; the cache and update date are not
   * reset.
   */
  public static void start(ACContacts activity, ContactSync toMigrate) {
    view = activity;
    if (bookId != AppSession.getInstance().getEntryCount()) {
      bookId = AppSession.getInstance().getEntryCount();
    }

    migrateContacts(toMigrate, 0);
  }

  /**
   * When a flag is set, the cache becomes every stored contact plus each merged device contact
   * whose normalized number no stored contact has. Device contacts without a number are dropped,
   * and the result is sorted by name. The view is told to hide progress and resume in both
   * branches.
   */
  private static void reloadContactsFromDB() {
    if (needReload || hasUpdate) {
      Analytics.logEventWithParams("ContactManager", "method:reloadContactsFromDB");
      ContactSync dbContacts = ContactRepository.loadSync(bookId);
      ContactSync phoneContacts_ = mergeContacts();
      cachedContacts = new ContactSync();
      cachedContacts.contacts = new ArrayList<>();

      cachedContacts.contacts.addAll(dbContacts.contacts);
      // Only the presence of a number matters, so duplicate numbers among stored contacts just
      // overwrite each other here.
      HashMap<String, Contact2> checkNeededContacts = new HashMap<>();
      for (Contact2 dbContact : dbContacts.contacts) {
        String phone = dbContact.getNormalizedMsisdn();
        if (!AppUtils.isEmpty(phone)) {
          checkNeededContacts.put(phone, dbContact);
        }
      }
      for (Contact2 phoneContact : phoneContacts_.contacts) {
        String phone = phoneContact.getNormalizedMsisdn();
        if (!AppUtils.isEmpty(phone) && checkNeededContacts.get(phone) == null) {
          cachedContacts.contacts.add(phoneContact);
        }
      }
      Collections.sort(cachedContacts.contacts, nameComparator);
      needReload = false;
      hasUpdate = false;
    } else {
      Analytics.logEventWithParams("ContactManager", "method:reloadContactsFromDB > no new update");
    }

    if (view != null) {
      view.setProgressVisible(false);
      view.resumeAfterMigrate();
    }
  }

  /**
   * With the stored date cleared, the next syncBookContacts sees no date and fetches without
   * waiting for the 300-second window.
   */
  public static void resetUpdateDate () {
    pendingContacts = null;
    setContactUpdateDate(bookId, null);
  }

  /**
   * Setting both flags makes the next reloadContactsFromDB rebuild the cache from scratch.
   */
  private static void reset() {
    phoneContacts = null;
    cachedContacts = null;
    pendingContacts = null;
    needReload = true;
    hasUpdate = true;
    loaded = false;
  }

  /**
   * For each device contact, the stored copy is looked up by objectId. A contact is skipped only
   * if that copy has the same non-empty searchKey and is still marked pending. Every other contact
   * is saved with pending cleared and returned for checking. A stored hash that matches the whole
   * book's hash instead marks all contacts pending and returns an empty list.
   */
  private static ContactBook filterUnchecked (ContactBook contactBook) {
    ContactBook uncheckedPhones = new ContactBook();
    uncheckedPhones.contacts = new ArrayList<>();
    for (Contact contact : contactBook.contacts) {
      boolean toCheck = true;
      Contact localContact = ContactRepository.findByObjectId(contact.objectId);
      if (localContact != null && !AppUtils.isEmpty(localContact.searchKey) && localContact.searchKey.equals(contact.searchKey)) {
        if (localContact.pending) {
          // this contact already sent to server and check is pending
          toCheck = false;
        }
      }

      if (toCheck) {
        // Clearing pending means a contact whose searchKey changed will be sent again.
        contact.pending = false;
        ContactRepository.save(contact);
        uncheckedPhones.contacts.add(contact);
      }
    }
    int countOfUncheckedPhones = AppUtils.sizeOf(uncheckedPhones.contacts);
    // Counts are bucketed: 0, 1-2, 3-9, 10-99 or 100+, so 5 is logged as "3-9".
    Analytics.logEventWithParams("ContactManager", "uncheckedPhones:" + (countOfUncheckedPhones < 1 ? "0" : countOfUncheckedPhones < 3 ? "1-2" : countOfUncheckedPhones < 10 ? "3-9" : countOfUncheckedPhones < 100 ? "10-99" : "100+"));

    String lastCheckHashes = AppUtils.getPrefString("CONTACT_LAST_HASH");
    if (!AppUtils.isEmpty(lastCheckHashes)) {
      contactBook.updateHash();
      // The stored hash is cleared before the comparison, so it can shorten at most one sync.
      AppUtils.putPref("CONTACT_LAST_HASH", null);
      if (contactBook.matchesHash(lastCheckHashes)) {
        refreshCheckStatus(contactBook);
        uncheckedPhones.contacts = new ArrayList<>();
      }
    }
    return uncheckedPhones;
  }

  /**
   * Stores the repository's returned pending flag on each contact, keyed by objectId and
   * searchKey. A null or empty book does nothing.
   */
  private static void refreshCheckStatus(ContactBook contactBook) {
    if (contactBook != null && AppUtils.sizeOf(contactBook.contacts) != 0) {
      for (Contact localContact : contactBook.contacts) {
        localContact.pending = ContactRepository.updatePending(localContact.objectId, localContact.searchKey, true);
      }
    }
  }

  /**
   * A null date stores null, which getContactUpdateDate reads back as null. Integer division drops
   * the milliseconds.
   */
  public static void setContactUpdateDate(int bookId, Date date) {
    // stored in seconds, as read back by getContactUpdateDate
    AppUtils.putPref("book_contact_update_date_" + bookId, null == date ? null : date.getTime() / 1000 + "");
  }

  /**
   * A null activity makes this a no-op. When the session's value differs from bookId, the new
   * value is adopted and the cache and update date are reset. The cache is rebuilt before checking
   * so the view has data while requests run.
   */
  public static void sync(ACContacts activity, boolean reset) {
    if (activity == null) {
      return;
    }

    view = activity;
    Analytics.logEventWithParams("ContactManager", "method:sync");
    if (bookId != AppSession.getInstance().getEntryCount()) {
      bookId = AppSession.getInstance().getEntryCount();
      reset = true;
    }

    if (reset) {
      reset();
      resetUpdateDate();
    }

    // phoneContacts is assigned inside the expression. Without the permission it keeps its
    // previous value, or null after a reset, and checkContacts then gets null.
    ContactBook uncheckedContacts = hasContactsPermission(activity) ? filterUnchecked(phoneContacts = readPhoneContacts(view)) : null;
    reloadContactsFromDB();
    view.setProgress2(0);
    checkContacts(uncheckedContacts, 0);
  }

  /**
   * Passing false keeps the 300-second limit between fetches.
   */
  private static void syncBookContactsAuto () {
    syncBookContacts(false);
  }

  /**
   * A fetch happens when justSend is true, no date is stored, or more than 300 seconds have
   * passed. For example, a check 200 seconds ago with justSend false only rebuilds the cache from
   * the store.
   */
  private static void syncBookContacts (boolean justSend) {
    Analytics.logEventWithParams("ContactManager", "method:syncBookContacts");
    Date lastCheckDate = getContactUpdateDate(bookId);
    if (justSend || lastCheckDate == null || ((new Date()).getTime() - lastCheckDate.getTime()) / 1000 > 300) {
      Analytics.logEventWithParams("ContactManager", "last-check-date-passed:true");
      fetchBookContacts(bookId, lastCheckDate, -1, 0);
    } else {
      Analytics.logEventWithParams("ContactManager", "last-check-date-passed:false");
      reloadContactsFromDB();
    }
  }

  /**
   * The reply is cast to Contact2, so the store must return that type here.
   */
  public static void saveContact(final Contact2 contact, final DefterApi.Callback callback) {
    AppUtils.getStore().updateBookContact(contact, new DefterApi.Callback() {
      @Override
      public void onResult(Object result) {
        handle((Contact2) result);
      }

      public void handle(Contact2 result) {
        // The cache is only touched when isSuccess() is true; the callback is always called.
        if (result.isSuccess()) {
          updateCache(result);
        }
        callback.onResult(result);
      }
    });
  }

  /**
   * Uses the same 200-per-chunk and 6000-cap scheme as migrateContacts. Each chunk is sent with a
   * flag that is true while more chunks follow. After the last successful chunk, the reply becomes
   * pendingContacts, needReload is set, and the book is synced within the 300-second limit.
   */
  private static void checkContacts(ContactBook c, int offset) {
    int total = 0, nextOffset = 0;
    boolean isLastTurn;
    ContactBook checkChunk = null;

    if (c != null) {
      total = AppUtils.sizeOf(c.contacts);
    }

    checkChunk = new ContactBook();
    checkChunk.contacts = new ArrayList<>();
    if (total == 0) {
      view.setProgress2(100);
      isLastTurn = true;
    } else if (offset < total) {
      if (offset == 0) {
        view.setProgress2(0);
      }

      nextOffset = offset + 200;
      isLastTurn = false;
      if (nextOffset >= total) {
        nextOffset = total;
        isLastTurn = true;
      }
      if (nextOffset >= 6000) {
        isLastTurn = true;
      }

      checkChunk.contacts = c.contacts.subList(offset, nextOffset);
    } else {
      isLastTurn = true;
    }

    // Once a reply is stored, an empty chunk is not sent. Before that, an empty chunk is still
    // sent as a last turn, so its reply can become pendingContacts.
    if (AppUtils.sizeOf(checkChunk.contacts) < 1 && pendingContacts != null) {
      view.setProgress2(100);
      syncBookContactsAuto();
      return;
    }
    view.setProgressVisible(true);

    final int finalTotal = total, finalNextOffset = nextOffset;
    final boolean finalIsLastTurn = isLastTurn;
    final ContactBook finalCheckChunk = checkChunk;
    AppUtils.getStore().sendContactList(checkChunk, !isLastTurn, new DefterApi.Callback () {
      @Override
      public void onResult(Object result) {
        handle((ContactBook) result);
      }

      public void handle (ContactBook result) {
        // On failure the chunk is not marked pending, so filterUnchecked offers it again on the
        // next sync.
        if (result == null || !result.isSuccess()) {
          view.showError(result, "Contacts");
          syncBookContactsAuto();
          return;
        }

        refreshCheckStatus(finalCheckChunk);

        view.setProgress2(finalTotal > 0 ? (finalNextOffset * 100 / finalTotal) : 100);
        if (finalIsLastTurn) {
          pendingContacts = result;
          needReload = true;
          syncBookContactsAuto();
          Analytics.logEventWithParams("ContactManager", "checkedCount:" + finalTotal, "confirmedPhoneCount:" + AppUtils.sizeOf(pendingContacts.contacts));
        } else {
          // The original book is passed back with the next offset, so the next chunk is sent only
          // after this reply arrives.
          checkContacts(c, finalNextOffset);
        }
      }
    });
  }

  /**
   * Upserts come before removals, so a contact that is both returned and deleted in one batch ends
   * up removed.
   */
  private static void saveBatch(ContactSync batch) {
    for (Contact2 contact2 : batch.contacts) {
      ContactRepository.upsertContact(contact2);
    }

    if (AppUtils.sizeOf(batch.deletedContacts) > 0) {
      for (Contact2 dch : batch.deletedContacts) {
        ContactRepository.removeById(dch.contactId);
      }
    }
  }

  /**
   * Only the first phone sets the number and confirmation. A user is attached only when that phone
   * is confirmed, and the source contact is kept in info.
   */
  public static Contact2 toContact(Contact contact) {
    if (contact == null) return null;
    Contact2 res = new Contact2();
    res.info = contact;
    res.firstName = contact.name;
    res.lastName = contact.surname;
    if (contact.phones != null && contact.phones.size() > 0) {
      Phone p = contact.phones.get(0);
      res.setMsisdn(p.getNormalizedMsisdn());
      if (p.confirmed) {
        res.user = new User();
        res.user.phoneConfirmed = true;
        res.user.subscriptionState = p.subscriptionType;
      }
    }
    return res;
  }

  /**
   * A null contact gets an immediate null result with no server call.
   */
  public static void saveRawContact (int bookId, Contact contact, final DefterApi.Callback callback) {
    if (contact == null) {
      callback.onResult(null);
      return;
    }

    Contact2 toUpdate = toContact(contact);
    updateContact(bookId, toUpdate, callback);
  }

  /**
   * Ids below 1 are ignored. The store is only touched when the id is found in the cache, and then
   * the first matching entry is removed.
   */
  private static void removeCachedContact(int id) {
    if (id >= 1 && cachedContacts != null) {
      Contact2 toRemove = null;
      for (Contact2 cached : cachedContacts.contacts) {
        if (cached.contactId == id) {
          toRemove = cached;
          break;
        }
      }
      if (toRemove != null) {
        cachedContacts.contacts.remove(toRemove);
        ContactRepository.removeById(id);
        changed = true;
      }
    }
  }

  /**
   * The cache and the store are changed only after the server reports success.
   */
  public static void deleteContact(final Contact2 contact, final DefterApi.Callback callback) {
    AppUtils.getStore().deleteBookContact(contact.contactId, new DefterApi.Callback () {
      @Override
      public void onResult(Object result) {
        handle((Contact2) result);
      }

      public void handle (Contact2 result) {
        if (result.isSuccess()) {
          removeCachedContact(contact.contactId);
        }
        callback.onResult(result);
      }
    });
  }

  /**
   * Returns the live cached list, so changes to it change the cache.
   */
  public static ContactSync getCachedContacts () {
    if (cachedContacts != null) {
      return cachedContacts;
    } else {
      return new ContactSync();
    }
  }

  /**
   * Fetches one contact by searchKey and merges it into the cache on success.
   */
  public static void loadContact (int bookId, String searchKey, final DefterApi.Callback callback) {
    AppUtils.getStore().getBookContact(bookId, searchKey, new DefterApi.Callback() {
      @Override
      public void onResult(Object result) {
        handle((Contact2) result);
      }

      public void handle (Contact2 result) {
        if (result.isSuccess()) {
          updateCache(result);
        }
        callback.onResult(result);
      }
    });
  }

  /**
   * Requests up to 500 changes after tailId, always with the same lastUpdateDate. Each non-empty
   * successful page is saved and sets hasUpdate. A page of exactly 500 items (contacts plus
   * deletions) triggers the next page from result.getLastSyncId(). For example, 1200 changes take
   * pages of 500, 500 and 200, while exactly 1000 needs a third, empty request to end.
   */
  private static void fetchBookContacts(final int bookId, final Date lastUpdateDate, final int tailId, final int attempt) {
    view.setProgressVisible(true);
    // Each page captures its own time; only the final page's time is stored as the new update
    // date.
    final Date requestDate = new Date();
    AppUtils.getStore().getBookContacts(bookId, lastUpdateDate, tailId, 500, new DefterApi.Callback() {
      @Override
      public void onResult(Object result) {
        handle((ContactSync) result);
      }

      public void handle (ContactSync result) {
        boolean terminateRecursion = false;

        if (result != null && result.isSuccess() && (AppUtils.sizeOf(result.contacts) > 0 || AppUtils.sizeOf(result.deletedContacts) > 0)) {
          hasUpdate = true;
          saveBatch(result);
          if (AppUtils.sizeOf(result.contacts) + AppUtils.sizeOf(result.deletedContacts) == 500) {
            fetchBookContacts(bookId, lastUpdateDate, result.getLastSyncId(), attempt + 1);
          } else {
            terminateRecursion = true;
          }
        } else {
          // A failed or empty reply also ends paging and still stores the date, so an automatic
          // sync within the next 300 seconds does not fetch.
          terminateRecursion = true;
        }

        if (terminateRecursion) {
          setContactUpdateDate(bookId, requestDate);
          reloadContactsFromDB();
          Analytics.logEventWithParams("ContactManager", "method:getBookContacts" + (hasUpdate ? "> nonew" : ""));
        }
      }
    });
  }

  /**
   * Runs four queries: contacts (id, display name, phone flag) build the map; structured-name rows
   * set name and surname; phone rows add numbers with spaces removed; email rows add addresses.
   * Only contacts with at least one phone are returned, each with its search key refreshed. With
   * no activity and no view, an empty book is returned.
   */
  private static ContactBook readPhoneContacts(BaseActivity _activity) {
    Analytics.logEventWithParams("ContactManager", "method:getContactsFromPhone");
    ContactBook res = new ContactBook();
    res.contacts = new ArrayList<>();
    BaseActivity activity = _activity;
    if (_activity == null && view != null) {
      activity = view;
    }
    if (activity != null) {
      Map<String, Contact> map = new HashMap<>();
      ContentResolver cr = activity.getContentResolver();
      Cursor c = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
      if (c != null && c.getCount() > 0) {
        while (c.moveToNext()) {
          String id = getCursorString(c, ContactsContract.Contacts._ID);
          String name = getCursorString(c, ContactsContract.Contacts.DISPLAY_NAME);

          if (AppUtils.isEmpty(id)) {
            continue;
          }

          boolean hasPhoneNumber = false;
          try {
            hasPhoneNumber = Integer.parseInt(getCursorString(c, ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0;
          } catch (Exception ex) {
            hasPhoneNumber = false;
          }
          if (AppUtils.isEmpty(name)) {
            // A placeholder keeps contacts without a display name.
            name = "name";
          }

          if (hasPhoneNumber) {
            Contact contact = new Contact();
            contact.name = name;
            contact.surname = "";
            contact.objectId = id;
            contact.phones = new ArrayList<>();
            contact.emails = new ArrayList<>();
            map.put(id, contact);
          }
        }
        c.close();
      }

      // Despite its name, this array is the selection argument for "MIMETYPE = ?", which limits
      // the rows to structured names.
      String[] projection = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
      Cursor nameCur = cr.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.MIMETYPE + " = ?",
          projection, null);
      if (nameCur != null) {
        while (nameCur.moveToNext()) {
          String contact_id = getCursorString(nameCur, ContactsContract.Data.CONTACT_ID);
          if (AppUtils.isEmpty(contact_id)) {
            continue;
          }
          Contact contact = map.get(contact_id);
          if (contact != null) {
            // Given and family name overwrite the display name, even when these columns are null.
            contact.name = getCursorString(nameCur, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
            contact.surname = getCursorString(nameCur, ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
          }
        }
        nameCur.close();
      }

      Cursor phoneCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
          null, null, null);
      if (phoneCur != null) {
        while (phoneCur.moveToNext()) {
          String contact_id = getCursorString(phoneCur, ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
          String number = getCursorString(phoneCur, ContactsContract.CommonDataKinds.Phone.NUMBER);
          String label = getCursorString(phoneCur, ContactsContract.CommonDataKinds.Phone.LABEL);
          int typeIndex = phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
          if (typeIndex > 0) {
            int phoneType = phoneCur.getInt(typeIndex);
            // getTypeLabel turns the type code into a localized label, and uses the custom label
            // for custom types.
            label = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(activity.getResources(), phoneType, label);
          }

          if (!AppUtils.isEmpty(number)) {
            number = number.replace(" ", "");
          }

          if (AppUtils.isEmpty(contact_id) || AppUtils.isEmpty(number)) {
            continue;
          }

          Contact contact = map.get(contact_id);

          if (contact != null) {
            Phone phone = new Phone();
            if (!AppUtils.isEmpty(label)) {
              phone.setMsisdn(number);
            }
            phone.label = label;
            contact.phones.add(phone);
          }
        }
        phoneCur.close();
      }

      Cursor emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
          null, null, null);
      if (emailCur != null) {
        while (emailCur.moveToNext()) {
          String contact_id = getCursorString(emailCur, ContactsContract.CommonDataKinds.Email.CONTACT_ID);
          String email = getCursorString(emailCur, ContactsContract.CommonDataKinds.Email.DATA);

          if (AppUtils.isEmpty(contact_id) || AppUtils.isEmpty(email))
          {
            continue;
          }

          Contact contact = map.get(contact_id);
          if (contact != null) {
            contact.emails.add(email);
          }
        }
        emailCur.close();
      }

      // Map order is unspecified; sorting happens later in reloadContactsFromDB.
      List<Contact> resultRaw = new ArrayList<>(map.values());
      for (int i = 0; i < resultRaw.size(); i++) {
        Contact c_ = resultRaw.get(i);
        if (c_ != null && c_.phones != null && c_.phones.size() > 0) {
          res.contacts.add(c_);
          c_.updateSearchKey();
        }
      }
    }
    return res;
  }

  /**
   * A null cursor, an empty field name or a missing column (index -1) gives null.
   */
  private static String getCursorString (Cursor c, String field) {
    if (c == null || AppUtils.isEmpty(field)) {
      return null;
    }

    int columnIndex = c.getColumnIndex(field);
    if (columnIndex > -1) {
      return c.getString(columnIndex);
    }
    return null;
  }

  /**
   * An empty query or a missing cache returns cachedContacts itself, which may be null. Otherwise
   * each contact's normalized full name, subtitle and number are joined, and the normalized term
   * is searched for as a substring.
   */
  public static ContactSync searchContacts(String query) {
    if (AppUtils.isEmpty(query) || cachedContacts == null) {
      return cachedContacts;
    }

    String term = AppUtils.normalizeText(query);
    ContactSync res = new ContactSync();
    res.contacts = new ArrayList<>();

    String name;
    for (Contact2 c : cachedContacts.contacts) {
      name = AppUtils.normalizeText(c.getFullName() + " " + c.getSubtitle() + " " + c.getNormalizedMsisdn());
      if (name.contains(term)) {
        res.contacts.add(c);
      }
    }

    return res;
  }

  /**
   * Runs only when the signed-in user has a confirmed phone. It keeps only digits and '+'. A
   * result of 7 or fewer characters, or one without a leading '+', is prefixed with the start of
   * the user's number so both have the same length. Example: user "+12345678901" and input "(555)
   * 0100" give "5550100", which becomes "+1234" + "5550100".
   */
  public static String formatPhoneNumber(String phone) {
    User me = AppSession.getInstance().getUser();
    if (AppUtils.isEmpty(phone) || me == null || AppUtils.isEmpty(me.phone) || !me.phoneConfirmed) {
      return phone;
    }

    String mobile = me.phone;
    String[] allowedChars = new String[]{"1", "2", "3", "4", "5", "6", "7",
        "8", "9", "0", "+"};
    String filtered = "";
    for (int i = 0; i < phone.length(); i++) {
      for (String allowedChar : allowedChars) {
        if (allowedChar.equals(phone.substring(i, i + 1))) {
          filtered += allowedChar;
          break;
        }
      }
    }

    if (filtered.length() <= 7 || !filtered.startsWith("+")) {
      if (mobile.length() > filtered.length()) {
        return mobile.substring(0, mobile.length() - filtered.length()) + filtered;
      }
    }

    return filtered;
  }

  /**
   * Adds the contact to the given book on the server, and merges the reply into the cache on
   * success.
   */
  public static void updateContact (int bookId, Contact2 contact, final DefterApi.Callback callback) {
    AppUtils.getStore().addBookContact(bookId, contact, new DefterApi.Callback() {
      @Override
      public void onResult(Object result) {
        handle((Contact2) result);
      }

      public void handle (Contact2 result) {
        if (result.isSuccess()) {
          updateCache(result);
        }
        callback.onResult(result);
      }
    });
  }

  /**
   * Cached entries with a positive contactId match only by id; entries without one match by the
   * new contact's normalized number. The first match is replaced, the contact is upserted into the
   * store, and the list is re-sorted. A missing cache is created first.
   */
  private static void updateCache (Contact2 contact) {
    if (cachedContacts != null) {
      Contact2 toRemove = null;
      for (Contact2 cached : cachedContacts.contacts) {
        // search cache by contact id
        if (cached.contactId > 0) {
          if (cached.contactId == contact.contactId) {
            toRemove = cached;
            break;
          }
        } else if (!AppUtils.isEmpty(contact.getNormalizedMsisdn()) &&
            contact.getNormalizedMsisdn().equals(cached.getNormalizedMsisdn())) {
          // search cache by phone number
          toRemove = cached;
          break;
        }
      }

      if (toRemove != null) {
        cachedContacts.contacts.remove(toRemove);
      }
    } else {
      cachedContacts = new ContactSync();
      cachedContacts.contacts = new ArrayList<>();
    }

    ContactRepository.upsertContact(contact);
    cachedContacts.contacts.add(contact);
    changed = true;
    Collections.sort(cachedContacts.contacts, nameComparator);
  }
}
