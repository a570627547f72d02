/*
 * Supplies the concrete Room database behind HDAppDB: it creates, drops and checks the four tables
 * response, phone_contact, book_contact and key_suggestion, and lazily builds one data access
 * object per getter. Room calls createOpenDelegate when the store is opened. The delegate creates
 * all tables on a fresh store. On an older store, onValidateSchema checks each table's real shape
 * against the expected one after the migrations in HDAppDB have run. The same four table names are
 * repeated in createAllTables, dropAllTables, onValidateSchema, createInvalidationTracker and
 * clearAllTables, so a new table has to be added in each place.
 */
package com.jalralio.accountbook.api.db;

import app.contact.dao.AddressBookDao;
import app.contact.dao.ContactDao;
import app.contact.dao.ContactDaoImpl;
import app.contact.dao.KeySuggestionDao;
import app.contact.dao.KeySuggestionWriter;
import app.contact.dao.PhoneContactDaoImpl;
import app.contact.dao.ResponseDao;
import app.contact.dao.ResponseDaoImpl;

import androidx.room.InvalidationTracker;

import androidx.room.RoomOpenDelegate;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLite;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class HDAppDB_Impl extends HDAppDB {
    /**
     * Each DAO field is volatile, so a thread reading it outside the lock in a getter sees a fully
     * built object; the double-checked locking below depends on this.
     */
    private volatile ResponseDao _responseDao;

    /**
     * Backs getBookContactDao and holds a PhoneContactDaoImpl once it has been built.
     */
    private volatile KeySuggestionWriter _bookContactDao;

    /**
     * Backs getPhoneContactDao and holds a ContactDaoImpl once it has been built.
     */
    private volatile AddressBookDao _phoneContactDao;

    /**
     * Backs getKeySuggestionDao and holds a KeySuggestionDao once it has been built.
     */
    private volatile ContactDao _keySuggestionDao;

    @Override
    protected RoomOpenDelegate createOpenDelegate() {
        // Version 4 is the version MIGRATION_3_4 leads to. The first hash is the same identity
        // hash that createAllTables writes into room_master_table, so these two strings have to
        // change together.
        final RoomOpenDelegate _openCallback = new RoomOpenDelegate(4, "620fd5b2ed51779ca4b0c86b8e87dac7", "e7e1d2b01891f92a0a2f2cda07f05eeb") {
            // Used on the create path for a store that has no tables yet. IF NOT EXISTS leaves any
            // table already present untouched.
            @Override
            public void createAllTables(SQLiteConnection _db) {
                SQLite.execSQL(_db, "CREATE TABLE IF NOT EXISTS `response` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `date` INTEGER, `response` TEXT NOT NULL, `url_hash` TEXT NOT NULL)");
                SQLite.execSQL(_db, "CREATE TABLE IF NOT EXISTS `phone_contact` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `addressbook_id` TEXT, `hash` TEXT NOT NULL, `creation_date` INTEGER, `update_date` INTEGER NOT NULL, `name` TEXT, `surname` TEXT, `phones` TEXT, `is_checked` INTEGER NOT NULL)");
                SQLite.execSQL(_db, "CREATE TABLE IF NOT EXISTS `book_contact` (`id` INTEGER NOT NULL, `book_id` INTEGER NOT NULL, `name` TEXT, `surname` TEXT, `msisdn` TEXT, `email` TEXT, `company` TEXT, `job_title` TEXT, `image_name` TEXT, `is_confirmed_user` INTEGER NOT NULL, `subs_type` INTEGER NOT NULL, `account_count` INTEGER, `creation_date` INTEGER NOT NULL, `update_date` INTEGER, `status` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                SQLite.execSQL(_db, "CREATE TABLE IF NOT EXISTS `key_suggestion` (`id` INTEGER NOT NULL, `book_id` INTEGER NOT NULL, `creation_date` INTEGER NOT NULL, `update_date` INTEGER NOT NULL, `type` TEXT NOT NULL, `key` TEXT NOT NULL, `count` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                // Room reads the stored identity_hash back on later opens and compares it with the
                // delegate's hash to detect a schema that changed without a version bump.
                SQLite.execSQL(_db, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                SQLite.execSQL(_db, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '620fd5b2ed51779ca4b0c86b8e87dac7')");
            }

            // Drops only the four entity tables that createAllTables builds; room_master_table is
            // not dropped here.
            @Override
            public void dropAllTables(SQLiteConnection _db) {
                SQLite.execSQL(_db, "DROP TABLE IF EXISTS `response`");
                SQLite.execSQL(_db, "DROP TABLE IF EXISTS `phone_contact`");
                SQLite.execSQL(_db, "DROP TABLE IF EXISTS `book_contact`");
                SQLite.execSQL(_db, "DROP TABLE IF EXISTS `key_suggestion`");
            }

            @Override
            public void onCreate(SQLiteConnection _db) {
            }

            // Starts Room's invalidation tracking on every open, so observers of the tables named
            // in createInvalidationTracker receive change notices.
            @Override
            public void onOpen(SQLiteConnection _db) {
                HDAppDB_Impl.this.internalInitInvalidationTracker(_db);
            }

            // Runs before the HDAppDB migrations, removing Room's full-text sync triggers so that
            // migration SQL does not fire them.
            @Override
            public void onPreMigrate(SQLiteConnection _db) {
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public void onPostMigrate(SQLiteConnection _db) {
            }

            // Checks the tables in the fixed order response, phone_contact, book_contact,
            // key_suggestion and returns at the first mismatch, so a failure names only one table.
            // Each expected TableInfo is compared with what TableInfo.read finds in the file, and
            // success needs all four to match.
            @Override
            public RoomOpenDelegate.ValidationResult onValidateSchema(SQLiteConnection _db) {
                final HashMap<String, TableInfo.Column> _columnsResponse = new HashMap<String, TableInfo.Column>(4);
                // Column arguments are name, type affinity, not-null flag, primary key position (1
                // for the single key column, 0 otherwise), default value and origin. For example,
                // date is nullable, so its flag is false, while response is required, so its flag
                // is true.
                _columnsResponse.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsResponse.put("date", new TableInfo.Column("date", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsResponse.put("response", new TableInfo.Column("response", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsResponse.put("url_hash", new TableInfo.Column("url_hash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                // The empty sets mean the table is expected to have neither foreign keys nor
                // indices.
                final HashSet<TableInfo.ForeignKey> _foreignKeysResponse = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesResponse = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoResponse = new TableInfo("response", _columnsResponse, _foreignKeysResponse, _indicesResponse);
                final TableInfo _existingResponse = TableInfo.read(_db, "response");
                // The message sets the expected and found descriptions side by side, so a
                // difference such as a column that should be NOT NULL can be read off directly.
                // Room turns a false result into an error carrying this text.
                if (! _infoResponse.equals(_existingResponse)) {
                    return new RoomOpenDelegate.ValidationResult(false, "response(com.jalralio.accountbook.api.db.model.HDAPIResponse).\n"
                            + " Expected:\n" + _infoResponse + "\n"
                            + " Found:\n" + _existingResponse);
                }
                // Nine columns, matching the map capacity; besides id, only hash, update_date and
                // is_checked are NOT NULL, as in MIGRATION_1_2.
                final HashMap<String, TableInfo.Column> _columnsPhoneContact = new HashMap<String, TableInfo.Column>(9);
                _columnsPhoneContact.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPhoneContact.put("addressbook_id", new TableInfo.Column("addressbook_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPhoneContact.put("hash", new TableInfo.Column("hash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPhoneContact.put("creation_date", new TableInfo.Column("creation_date", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPhoneContact.put("update_date", new TableInfo.Column("update_date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPhoneContact.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPhoneContact.put("surname", new TableInfo.Column("surname", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPhoneContact.put("phones", new TableInfo.Column("phones", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPhoneContact.put("is_checked", new TableInfo.Column("is_checked", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysPhoneContact = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesPhoneContact = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoPhoneContact = new TableInfo("phone_contact", _columnsPhoneContact, _foreignKeysPhoneContact, _indicesPhoneContact);
                final TableInfo _existingPhoneContact = TableInfo.read(_db, "phone_contact");
                if (! _infoPhoneContact.equals(_existingPhoneContact)) {
                    return new RoomOpenDelegate.ValidationResult(false, "phone_contact(com.jalralio.accountbook.api.db.model.HDDBPhoneContact).\n"
                            + " Expected:\n" + _infoPhoneContact + "\n"
                            + " Found:\n" + _existingPhoneContact);
                }
                // Fifteen columns. They sit in a map keyed by name, so the order in which a CREATE
                // statement lists them plays no part in the comparison. The NOT NULL set is id,
                // book_id, is_confirmed_user, subs_type, creation_date and status.
                final HashMap<String, TableInfo.Column> _columnsBookContact = new HashMap<String, TableInfo.Column>(15);
                _columnsBookContact.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsBookContact.put("book_id", new TableInfo.Column("book_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsBookContact.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsBookContact.put("surname", new TableInfo.Column("surname", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsBookContact.put("msisdn", new TableInfo.Column("msisdn", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsBookContact.put("email", new TableInfo.Column("email", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsBookContact.put("company", new TableInfo.Column("company", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsBookContact.put("job_title", new TableInfo.Column("job_title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsBookContact.put("image_name", new TableInfo.Column("image_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsBookContact.put("is_confirmed_user", new TableInfo.Column("is_confirmed_user", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsBookContact.put("subs_type", new TableInfo.Column("subs_type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsBookContact.put("account_count", new TableInfo.Column("account_count", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsBookContact.put("creation_date", new TableInfo.Column("creation_date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsBookContact.put("update_date", new TableInfo.Column("update_date", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsBookContact.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysBookContact = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesBookContact = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoBookContact = new TableInfo("book_contact", _columnsBookContact, _foreignKeysBookContact, _indicesBookContact);
                final TableInfo _existingBookContact = TableInfo.read(_db, "book_contact");
                if (! _infoBookContact.equals(_existingBookContact)) {
                    return new RoomOpenDelegate.ValidationResult(false, "book_contact(com.jalralio.accountbook.api.db.model.HDDBBookContact).\n"
                            + " Expected:\n" + _infoBookContact + "\n"
                            + " Found:\n" + _existingBookContact);
                }
                // All seven columns are NOT NULL, as in both createAllTables and MIGRATION_3_4.
                final HashMap<String, TableInfo.Column> _columnsKeySuggestion = new HashMap<String, TableInfo.Column>(7);
                _columnsKeySuggestion.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsKeySuggestion.put("book_id", new TableInfo.Column("book_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsKeySuggestion.put("creation_date", new TableInfo.Column("creation_date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsKeySuggestion.put("update_date", new TableInfo.Column("update_date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsKeySuggestion.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsKeySuggestion.put("key", new TableInfo.Column("key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsKeySuggestion.put("count", new TableInfo.Column("count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysKeySuggestion = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesKeySuggestion = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoKeySuggestion = new TableInfo("key_suggestion", _columnsKeySuggestion, _foreignKeysKeySuggestion, _indicesKeySuggestion);
                final TableInfo _existingKeySuggestion = TableInfo.read(_db, "key_suggestion");
                if (! _infoKeySuggestion.equals(_existingKeySuggestion)) {
                    return new RoomOpenDelegate.ValidationResult(false, "key_suggestion(com.jalralio.accountbook.api.db.model.HDDBKeySuggestion).\n"
                            + " Expected:\n" + _infoKeySuggestion + "\n"
                            + " Found:\n" + _existingKeySuggestion);
                }
                // Reached only when all four tables match.
                return new RoomOpenDelegate.ValidationResult(true, null);
            }
        };
        return _openCallback;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // No full-text shadow tables or views exist, so both maps stay empty and only the four
        // named tables are watched.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "response","phone_contact","book_contact","key_suggestion");
    }

    @Override
    public void clearAllTables() {
        // Deletes the rows of all four tables but keeps their schema. The false flag agrees with
        // the empty foreign key sets declared in onValidateSchema.
        super.performClear(false, "response", "phone_contact", "book_contact", "key_suggestion");
    }

    @Override
    public List getAutoMigrations(Map specs) {
        // No auto migrations are declared, so every upgrade path comes from the Migration objects
        // added in HDAppDB.initialize.
        return new ArrayList();
    }

    @Override
    public Set getRequiredAutoMigrationSpecs() {
        // Empty because no auto migration needs a spec.
        return new HashSet();
    }

    @Override
    protected Map getRequiredTypeConverters() {
        // Maps each DAO interface to the converter list reported by the implementation class its
        // getter below constructs. For example, KeySuggestionWriter pairs with PhoneContactDaoImpl
        // in both places. Room uses this map to check that the required type converters were
        // provided.
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(ResponseDao.class, ResponseDaoImpl.getRequiredConverters());
        _typeConvertersMap.put(KeySuggestionWriter.class, PhoneContactDaoImpl.getRequiredConverters());
        _typeConvertersMap.put(AddressBookDao.class, ContactDaoImpl.getRequiredConverters());
        _typeConvertersMap.put(ContactDao.class, KeySuggestionDao.emptyList());
        return _typeConvertersMap;
    }

    @Override
    public ResponseDao getResponseDao() {
        // Double-checked locking: the unlocked read serves the common case. The second null test
        // inside the lock stops two threads that both saw null from building two instances, so
        // every later call returns the same ResponseDaoImpl.
        if (_responseDao != null) {
            return _responseDao;
        } else {
            synchronized(this) {
                if(_responseDao == null) {
                    _responseDao = new ResponseDaoImpl(this);
                }
                return _responseDao;
            }
        }
    }

    @Override
    public AddressBookDao getPhoneContactDao() {
        // Same pattern; the AddressBookDao here is a ContactDaoImpl. The lock is the database
        // object itself, shared with the other three getters.
        if (_phoneContactDao != null) {
            return _phoneContactDao;
        } else {
            synchronized(this) {
                if(_phoneContactDao == null) {
                    _phoneContactDao = new ContactDaoImpl(this);
                }
                return _phoneContactDao;
            }
        }
    }

    @Override
    public KeySuggestionWriter getBookContactDao() {
        // Same pattern, returning a PhoneContactDaoImpl typed as KeySuggestionWriter.
        if (_bookContactDao != null) {
            return _bookContactDao;
        } else {
            synchronized(this) {
                if(_bookContactDao == null) {
                    _bookContactDao = new PhoneContactDaoImpl(this);
                }
                return _bookContactDao;
            }
        }
    }

    @Override
    public ContactDao getKeySuggestionDao() {
        // Same pattern, returning a KeySuggestionDao typed as ContactDao.
        if (_keySuggestionDao != null) {
            return _keySuggestionDao;
        } else {
            synchronized(this) {
                if(_keySuggestionDao == null) {
                    _keySuggestionDao = new KeySuggestionDao(this);
                }
                return _keySuggestionDao;
            }
        }
    }
}
