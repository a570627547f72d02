/*
 * Stores and loads Contact objects in the book_contact table of a Room database. The constructor
 * builds three adapters, one each for insert, delete and update. Each adapter holds the SQL for
 * its statement and binds a Contact's fields to the placeholders. The write methods run these
 * adapters inside DBUtil.performBlocking on a writable connection in a transaction. The read
 * methods prepare their own SELECT, look up every column by name and rebuild each row field by
 * field into a new Contact, turning dates to and from Long timestamps through DateConverter. The
 * only shared state is the database and the three adapters, all set once in the constructor.
 */
package app.contact.dao;

import app.contact.converter.DateConverter;
import app.contact.entity.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;

import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;

import androidx.sqlite.SQLiteStatement;

/**
 * Implements AddressBookDao with three writes (insert, delete, update) and three reads
 * (listByAddressBook, getById, getByHash), all blocking the calling thread until the database work
 * ends.
 */
public final class ContactDaoImpl implements AddressBookDao {

    /**
     * Database that every method hands to DBUtil.performBlocking to get a connection; it is never
     * replaced after construction.
     */
    private final RoomDatabase __db;
    /**
     * Built once and reused for every insert; it supplies the INSERT text and the binding of all
     * fifteen columns.
     */
    private final EntityInsertAdapter __insertionAdapterOfContact;
    /**
     * Reused for every delete; it binds only the id into a single-parameter DELETE.
     */
    private final EntityDeleteOrUpdateAdapter __deletionAdapterOfContact;
    /**
     * Reused for every update; it binds the fifteen column values plus the id again for the WHERE
     * clause.
     */
    private final EntityDeleteOrUpdateAdapter __updateAdapterOfContact;

    /**
     * Only builds the adapters; no statement is prepared and the database is not touched until a
     * write method runs.
     */
    public ContactDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfContact = new EntityInsertAdapter() {
            @Override
            protected void bind(SQLiteStatement q, Object contact) {
                bind(q, (Contact) contact);
            }

            @Override
            protected String createQuery() {
                // Column list and placeholders must stay in the same order and count (fifteen
                // each), because bind fills positions 1 to 15 by index. OR ABORT makes a
                // constraint conflict, such as an id already in the table, abort this statement
                // and throw.
                return "INSERT OR ABORT INTO `book_contact` (`id`,`book_id`,`name`,`surname`,`msisdn`,`email`,`company`,`job_title`,`image_name`,`is_confirmed_user`,`subs_type`,`account_count`,`creation_date`,`update_date`,`status`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            // Positions are 1-based and follow the column list above: 1 is id, 9 is image_name, 15
            // is status. Each nullable field gets an explicit bindNull so a null field is stored
            // as SQL NULL.
            protected void bind(SQLiteStatement q, Contact contact) {
                // A null id is bound as NULL; what the table does with a NULL id depends on its
                // schema.
                if (contact.getId() == null) {
                    q.bindNull(1);
                } else {
                    q.bindLong(1, contact.getId());
                }
                if (contact.getBookId() == null) {
                    q.bindNull(2);
                } else {
                    q.bindLong(2, contact.getBookId());
                }
                if (contact.getName() == null) {
                    q.bindNull(3);
                } else {
                    q.bindText(3, contact.getName());
                }
                if (contact.getSurname() == null) {
                    q.bindNull(4);
                } else {
                    q.bindText(4, contact.getSurname());
                }
                if (contact.getMsisdn() == null) {
                    q.bindNull(5);
                } else {
                    q.bindText(5, contact.getMsisdn());
                }
                if (contact.getEmail() == null) {
                    q.bindNull(6);
                } else {
                    q.bindText(6, contact.getEmail());
                }
                if (contact.getCompany() == null) {
                    q.bindNull(7);
                } else {
                    q.bindText(7, contact.getCompany());
                }
                if (contact.getJobTitle() == null) {
                    q.bindNull(8);
                } else {
                    q.bindText(8, contact.getJobTitle());
                }
                if (contact.getImageName() == null) {
                    q.bindNull(9);
                } else {
                    q.bindText(9, contact.getImageName());
                }
                // isConfirmedUser returns a primitive boolean, so there is no null branch; true is
                // stored as 1 and false as 0.
                q.bindLong(10, contact.isConfirmedUser() ? 1L : 0L);
                // subs_type and account_count are Long fields and are bound as integers when
                // present.
                if (contact.getSubsType() == null) {
                    q.bindNull(11);
                } else {
                    q.bindLong(11, contact.getSubsType());
                }
                if (contact.getAccountCount() == null) {
                    q.bindNull(12);
                } else {
                    q.bindLong(12, contact.getAccountCount());
                }
                final Long _tmp;
                // The Date is stored as the Long that DateConverter.dateToTimestamp returns; if
                // the converter returns null, the column gets NULL instead.
                _tmp = DateConverter.dateToTimestamp(contact.getCreationDate());
                if (_tmp == null) {
                    q.bindNull(13);
                } else {
                    q.bindLong(13, _tmp);
                }
                final Long _tmp_1;
                _tmp_1 = DateConverter.dateToTimestamp(contact.getUpdateDate());
                if (_tmp_1 == null) {
                    q.bindNull(14);
                } else {
                    q.bindLong(14, _tmp_1);
                }
                // Status is bound last, at position 15, matching the final column in the INSERT
                // list.
                if (contact.getStatus() == null) {
                    q.bindNull(15);
                } else {
                    q.bindLong(15, contact.getStatus());
                }
            }
        };
        this.__deletionAdapterOfContact = new EntityDeleteOrUpdateAdapter() {
            @Override
            protected void bind(SQLiteStatement q, Object contact) {
                // Same cast-and-forward pattern as the insert adapter; the base class only knows
                // the entity as Object.
                bind(q, (Contact) contact);
            }

            @Override
            protected String createQuery() {
                // Deletes match on id alone, so the rest of the Contact's fields play no part in
                // which row goes.
                return "DELETE FROM `book_contact` WHERE `id` = ?";
            }

            protected void bind(SQLiteStatement q, Contact contact) {
                // With a null id the statement becomes `id` = NULL, which is never true in SQL, so
                // no row is deleted and no error is raised.
                if (contact.getId() == null) {
                    q.bindNull(1);
                } else {
                    q.bindLong(1, contact.getId());
                }
            }
        };
        this.__updateAdapterOfContact = new EntityDeleteOrUpdateAdapter() {
            @Override
            protected void bind(SQLiteStatement q, Object contact) {
                // Forwards to the typed bind below after casting, as in the other two adapters.
                bind(q, (Contact) contact);
            }

            @Override
            protected String createQuery() {
                // Sixteen placeholders: fifteen for the SET list and one for the WHERE id. OR
                // ABORT makes a constraint conflict abort the statement and throw.
                return "UPDATE OR ABORT `book_contact` SET `id` = ?,`book_id` = ?,`name` = ?,`surname` = ?,`msisdn` = ?,`email` = ?,`company` = ?,`job_title` = ?,`image_name` = ?,`is_confirmed_user` = ?,`subs_type` = ?,`account_count` = ?,`creation_date` = ?,`update_date` = ?,`status` = ? WHERE `id` = ?";
            }

            // Positions 1 to 15 repeat the insert binding exactly; any column added to the SET
            // list must be added here at the same index, and the WHERE id must stay last.
            protected void bind(SQLiteStatement q, Contact contact) {
                if (contact.getId() == null) {
                    q.bindNull(1);
                } else {
                    q.bindLong(1, contact.getId());
                }
                if (contact.getBookId() == null) {
                    q.bindNull(2);
                } else {
                    q.bindLong(2, contact.getBookId());
                }
                if (contact.getName() == null) {
                    q.bindNull(3);
                } else {
                    q.bindText(3, contact.getName());
                }
                if (contact.getSurname() == null) {
                    q.bindNull(4);
                } else {
                    q.bindText(4, contact.getSurname());
                }
                if (contact.getMsisdn() == null) {
                    q.bindNull(5);
                } else {
                    q.bindText(5, contact.getMsisdn());
                }
                if (contact.getEmail() == null) {
                    q.bindNull(6);
                } else {
                    q.bindText(6, contact.getEmail());
                }
                if (contact.getCompany() == null) {
                    q.bindNull(7);
                } else {
                    q.bindText(7, contact.getCompany());
                }
                if (contact.getJobTitle() == null) {
                    q.bindNull(8);
                } else {
                    q.bindText(8, contact.getJobTitle());
                }
                if (contact.getImageName() == null) {
                    q.bindNull(9);
                } else {
                    q.bindText(9, contact.getImageName());
                }
                // Stored as 1 or 0, the same encoding the read methods decode with a nonzero test.
                q.bindLong(10, contact.isConfirmedUser() ? 1L : 0L);
                if (contact.getSubsType() == null) {
                    q.bindNull(11);
                } else {
                    q.bindLong(11, contact.getSubsType());
                }
                if (contact.getAccountCount() == null) {
                    q.bindNull(12);
                } else {
                    q.bindLong(12, contact.getAccountCount());
                }
                final Long _tmp;
                // The update writes dates through DateConverter just as the insert does, so rows
                // written either way read back the same.
                _tmp = DateConverter.dateToTimestamp(contact.getCreationDate());
                if (_tmp == null) {
                    q.bindNull(13);
                } else {
                    q.bindLong(13, _tmp);
                }
                final Long _tmp_1;
                _tmp_1 = DateConverter.dateToTimestamp(contact.getUpdateDate());
                if (_tmp_1 == null) {
                    q.bindNull(14);
                } else {
                    q.bindLong(14, _tmp_1);
                }
                if (contact.getStatus() == null) {
                    q.bindNull(15);
                } else {
                    q.bindLong(15, contact.getStatus());
                }
                // Position 16 is the WHERE key, bound from the same getId as position 1. For a
                // Contact with id 42 the row becomes SET `id` = 42 ... WHERE `id` = 42, so the key
                // never changes. A Contact whose id matches no row, or whose id is null, updates
                // nothing and raises no error.
                if (contact.getId() == null) {
                    q.bindNull(16);
                } else {
                    q.bindLong(16, contact.getId());
                }
            }
        };
    }

    // This DAO needs no type converters from the database.
    public static List getRequiredConverters() {
        // Returns the shared immutable empty list from Collections, so callers cannot add to it.
        return Collections.EMPTY_LIST;
    }

    @Override
    public void insert(final Contact entity) {
        // The flags false, true ask Room for a writable connection with the block run inside a
        // transaction; a failure from INSERT OR ABORT propagates out of this call and the
        // transaction is rolled back.
        DBUtil.performBlocking(__db, false, true, (db) -> {
            // Inserts exactly one entity; the adapter prepares the statement, binds it through the
            // typed bind and runs it.
            __insertionAdapterOfContact.insert(db, entity);
            // The block must return a value for performBlocking, so null stands for the void
            // result.
            return null;
        });
    }

    @Override
    public void delete(final Contact... entities) {
        // All entities are deleted inside one transaction, so if one delete throws, none of the
        // batch stays deleted. Calling with no entities does nothing.
        DBUtil.performBlocking(__db, false, true, (db) -> {
            // handleMultiple binds and runs the DELETE once per entity; the number of rows it
            // affected is not passed back to the caller.
            __deletionAdapterOfContact.handleMultiple(db, entities);
            return null;
        });
    }

    @Override
    public void update(final Contact... entities) {
        // Update, like delete, goes through handleMultiple; insert has its own adapter method.
        DBUtil.performBlocking(__db, false, true, (db) -> {
            // The whole batch shares one transaction, so a conflict on any entity rolls back the
            // updates already made in this call.
            __updateAdapterOfContact.handleMultiple(db, entities);
            return null;
        });
    }

    @Override
    public List<Contact> listByAddressBook(final Long addressBookId) {
        // The flags true, false ask for a read-only connection without a transaction, which is
        // enough for a single SELECT.
        return DBUtil.performBlocking(__db, true, false, (_connection) -> {
            // There is no ORDER BY, so the order of the returned contacts is whatever the database
            // yields.
            final String _sql = "SELECT * FROM book_contact WHERE book_id = ?";
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                int _argIndex = 1;
                // A null addressBookId binds NULL, and book_id = NULL never matches, so the result
                // is an empty list rather than an error.
                if (addressBookId == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindLong(_argIndex, addressBookId);
                }
                // Columns are looked up by name once, before the loop, so the positional order of
                // SELECT * does not matter; the call fails if a named column is missing from the
                // result.
                final int _cursorIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id"), _cursorIndexOfBookId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "book_id"), _cursorIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name"), _cursorIndexOfSurname = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "surname"), _cursorIndexOfMsisdn = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "msisdn"), _cursorIndexOfEmail = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "email"), _cursorIndexOfCompany = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "company"), _cursorIndexOfJobTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "job_title"), _cursorIndexOfImageName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "image_name"), _cursorIndexOfIsConfirmedUser = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_confirmed_user"), _cursorIndexOfSubsType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subs_type"), _cursorIndexOfAccountCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "account_count"), _cursorIndexOfCreationDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "creation_date"), _cursorIndexOfUpdateDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "update_date"), _cursorIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
                // Stays empty, not null, when no row matches.
                final List<Contact> _result = new ArrayList();
                // step moves to the next row and returns false after the last one, ending the
                // loop.
                while (_stmt.step()) {
                    final Contact _item;
                    // A new Contact is built for every row, so the list never holds the same
                    // object twice.
                    _item = new Contact();
                    final Long _tmpId;
                    // Each nullable column is checked with isNull first, because getLong and
                    // getText cannot express NULL; a NULL id leaves the Contact's id null.
                    if (_stmt.isNull(_cursorIndexOfId)) {
                        _tmpId = null;
                    } else {
                        _tmpId = _stmt.getLong(_cursorIndexOfId);
                    }
                    _item.setId(_tmpId);
                    final Long _tmpBookId;
                    if (_stmt.isNull(_cursorIndexOfBookId)) {
                        _tmpBookId = null;
                    } else {
                        _tmpBookId = _stmt.getLong(_cursorIndexOfBookId);
                    }
                    _item.setBookId(_tmpBookId);
                    final String _tmpName;
                    if (_stmt.isNull(_cursorIndexOfName)) {
                        _tmpName = null;
                    } else {
                        _tmpName = _stmt.getText(_cursorIndexOfName);
                    }
                    _item.setName(_tmpName);
                    final String _tmpSurname;
                    if (_stmt.isNull(_cursorIndexOfSurname)) {
                        _tmpSurname = null;
                    } else {
                        _tmpSurname = _stmt.getText(_cursorIndexOfSurname);
                    }
                    _item.setSurname(_tmpSurname);
                    final String _tmpMsisdn;
                    if (_stmt.isNull(_cursorIndexOfMsisdn)) {
                        _tmpMsisdn = null;
                    } else {
                        _tmpMsisdn = _stmt.getText(_cursorIndexOfMsisdn);
                    }
                    _item.setMsisdn(_tmpMsisdn);
                    final String _tmpEmail;
                    if (_stmt.isNull(_cursorIndexOfEmail)) {
                        _tmpEmail = null;
                    } else {
                        _tmpEmail = _stmt.getText(_cursorIndexOfEmail);
                    }
                    _item.setEmail(_tmpEmail);
                    final String _tmpCompany;
                    if (_stmt.isNull(_cursorIndexOfCompany)) {
                        _tmpCompany = null;
                    } else {
                        _tmpCompany = _stmt.getText(_cursorIndexOfCompany);
                    }
                    _item.setCompany(_tmpCompany);
                    final String _tmpJobTitle;
                    if (_stmt.isNull(_cursorIndexOfJobTitle)) {
                        _tmpJobTitle = null;
                    } else {
                        _tmpJobTitle = _stmt.getText(_cursorIndexOfJobTitle);
                    }
                    _item.setJobTitle(_tmpJobTitle);
                    final String _tmpImageName;
                    if (_stmt.isNull(_cursorIndexOfImageName)) {
                        _tmpImageName = null;
                    } else {
                        _tmpImageName = _stmt.getText(_cursorIndexOfImageName);
                    }
                    _item.setImageName(_tmpImageName);
                    final boolean _tmpIsConfirmedUser;
                    // The stored 1 or 0 is read back as a boolean by testing for nonzero; a NULL
                    // in this column reads as 0 and gives false.
                    _tmpIsConfirmedUser = (int) _stmt.getLong(_cursorIndexOfIsConfirmedUser) != 0;
                    _item.setConfirmedUser(_tmpIsConfirmedUser);
                    final Long _tmpSubsType;
                    if (_stmt.isNull(_cursorIndexOfSubsType)) {
                        _tmpSubsType = null;
                    } else {
                        _tmpSubsType = _stmt.getLong(_cursorIndexOfSubsType);
                    }
                    _item.setSubsType(_tmpSubsType);
                    final Long _tmpAccountCount;
                    if (_stmt.isNull(_cursorIndexOfAccountCount)) {
                        _tmpAccountCount = null;
                    } else {
                        _tmpAccountCount = _stmt.getLong(_cursorIndexOfAccountCount);
                    }
                    _item.setAccountCount(_tmpAccountCount);
                    final Long _tmp;
                    // The date is read as a nullable Long first and only then handed to
                    // DateConverter.fromTimestamp; a NULL column passes null to the converter.
                    if (_stmt.isNull(_cursorIndexOfCreationDate)) {
                        _tmp = null;
                    } else {
                        _tmp = _stmt.getLong(_cursorIndexOfCreationDate);
                    }
                    final Date _tmpCreationDate;
                    _tmpCreationDate = DateConverter.fromTimestamp(_tmp);
                    _item.setCreationDate(_tmpCreationDate);
                    final Long _tmp_1;
                    if (_stmt.isNull(_cursorIndexOfUpdateDate)) {
                        _tmp_1 = null;
                    } else {
                        _tmp_1 = _stmt.getLong(_cursorIndexOfUpdateDate);
                    }
                    final Date _tmpUpdateDate;
                    _tmpUpdateDate = DateConverter.fromTimestamp(_tmp_1);
                    _item.setUpdateDate(_tmpUpdateDate);
                    final Long _tmpStatus;
                    if (_stmt.isNull(_cursorIndexOfStatus)) {
                        _tmpStatus = null;
                    } else {
                        _tmpStatus = _stmt.getLong(_cursorIndexOfStatus);
                    }
                    _item.setStatus(_tmpStatus);
                    // The row is added only after all fifteen fields are set, so a failure while
                    // reading a row leaves it out of the list.
                    _result.add(_item);
                }
                return _result;
            } finally {
                // Runs even when reading a column throws, so the prepared statement is released
                // before the connection goes back to Room.
                _stmt.close();
            }
        });
    }

    @Override
    public Contact getById(final Long contactId) {
        // Read-only and without a transaction, as in listByAddressBook.
        return DBUtil.performBlocking(__db, true, false, (_connection) -> {
            final String _sql = "SELECT * FROM book_contact WHERE id = ?";
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                int _argIndex = 1;
                // A null contactId binds NULL, which matches no row, so the method returns null.
                if (contactId == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindLong(_argIndex, contactId);
                }
                // Column indexes come from the result by name, so they stay right whichever order
                // SELECT * returns columns in.
                final int _cursorIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id"), _cursorIndexOfBookId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "book_id"), _cursorIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name"), _cursorIndexOfSurname = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "surname"), _cursorIndexOfMsisdn = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "msisdn"), _cursorIndexOfEmail = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "email"), _cursorIndexOfCompany = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "company"), _cursorIndexOfJobTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "job_title"), _cursorIndexOfImageName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "image_name"), _cursorIndexOfIsConfirmedUser = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_confirmed_user"), _cursorIndexOfSubsType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subs_type"), _cursorIndexOfAccountCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "account_count"), _cursorIndexOfCreationDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "creation_date"), _cursorIndexOfUpdateDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "update_date"), _cursorIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
                final Contact _result;
                // Only one step is taken: the first matching row is read, and any further rows are
                // ignored.
                if (_stmt.step()) {
                    _result = new Contact();
                    final Long _tmpId;
                    if (_stmt.isNull(_cursorIndexOfId)) {
                        _tmpId = null;
                    } else {
                        _tmpId = _stmt.getLong(_cursorIndexOfId);
                    }
                    _result.setId(_tmpId);
                    final Long _tmpBookId;
                    if (_stmt.isNull(_cursorIndexOfBookId)) {
                        _tmpBookId = null;
                    } else {
                        _tmpBookId = _stmt.getLong(_cursorIndexOfBookId);
                    }
                    _result.setBookId(_tmpBookId);
                    final String _tmpName;
                    if (_stmt.isNull(_cursorIndexOfName)) {
                        _tmpName = null;
                    } else {
                        _tmpName = _stmt.getText(_cursorIndexOfName);
                    }
                    _result.setName(_tmpName);
                    final String _tmpSurname;
                    if (_stmt.isNull(_cursorIndexOfSurname)) {
                        _tmpSurname = null;
                    } else {
                        _tmpSurname = _stmt.getText(_cursorIndexOfSurname);
                    }
                    _result.setSurname(_tmpSurname);
                    final String _tmpMsisdn;
                    if (_stmt.isNull(_cursorIndexOfMsisdn)) {
                        _tmpMsisdn = null;
                    } else {
                        _tmpMsisdn = _stmt.getText(_cursorIndexOfMsisdn);
                    }
                    _result.setMsisdn(_tmpMsisdn);
                    final String _tmpEmail;
                    if (_stmt.isNull(_cursorIndexOfEmail)) {
                        _tmpEmail = null;
                    } else {
                        _tmpEmail = _stmt.getText(_cursorIndexOfEmail);
                    }
                    _result.setEmail(_tmpEmail);
                    final String _tmpCompany;
                    if (_stmt.isNull(_cursorIndexOfCompany)) {
                        _tmpCompany = null;
                    } else {
                        _tmpCompany = _stmt.getText(_cursorIndexOfCompany);
                    }
                    _result.setCompany(_tmpCompany);
                    final String _tmpJobTitle;
                    if (_stmt.isNull(_cursorIndexOfJobTitle)) {
                        _tmpJobTitle = null;
                    } else {
                        _tmpJobTitle = _stmt.getText(_cursorIndexOfJobTitle);
                    }
                    _result.setJobTitle(_tmpJobTitle);
                    final String _tmpImageName;
                    if (_stmt.isNull(_cursorIndexOfImageName)) {
                        _tmpImageName = null;
                    } else {
                        _tmpImageName = _stmt.getText(_cursorIndexOfImageName);
                    }
                    _result.setImageName(_tmpImageName);
                    final boolean _tmpIsConfirmedUser;
                    // Same nonzero decoding as the list query; 1 gives true and 0 or NULL gives
                    // false.
                    _tmpIsConfirmedUser = (int) _stmt.getLong(_cursorIndexOfIsConfirmedUser) != 0;
                    _result.setConfirmedUser(_tmpIsConfirmedUser);
                    final Long _tmpSubsType;
                    if (_stmt.isNull(_cursorIndexOfSubsType)) {
                        _tmpSubsType = null;
                    } else {
                        _tmpSubsType = _stmt.getLong(_cursorIndexOfSubsType);
                    }
                    _result.setSubsType(_tmpSubsType);
                    final Long _tmpAccountCount;
                    if (_stmt.isNull(_cursorIndexOfAccountCount)) {
                        _tmpAccountCount = null;
                    } else {
                        _tmpAccountCount = _stmt.getLong(_cursorIndexOfAccountCount);
                    }
                    _result.setAccountCount(_tmpAccountCount);
                    final Long _tmp;
                    if (_stmt.isNull(_cursorIndexOfCreationDate)) {
                        _tmp = null;
                    } else {
                        _tmp = _stmt.getLong(_cursorIndexOfCreationDate);
                    }
                    final Date _tmpCreationDate;
                    // The timestamp goes through DateConverter.fromTimestamp, mirroring the
                    // dateToTimestamp call used when writing.
                    _tmpCreationDate = DateConverter.fromTimestamp(_tmp);
                    _result.setCreationDate(_tmpCreationDate);
                    final Long _tmp_1;
                    if (_stmt.isNull(_cursorIndexOfUpdateDate)) {
                        _tmp_1 = null;
                    } else {
                        _tmp_1 = _stmt.getLong(_cursorIndexOfUpdateDate);
                    }
                    final Date _tmpUpdateDate;
                    _tmpUpdateDate = DateConverter.fromTimestamp(_tmp_1);
                    _result.setUpdateDate(_tmpUpdateDate);
                    final Long _tmpStatus;
                    if (_stmt.isNull(_cursorIndexOfStatus)) {
                        _tmpStatus = null;
                    } else {
                        _tmpStatus = _stmt.getLong(_cursorIndexOfStatus);
                    }
                    _result.setStatus(_tmpStatus);
                } else {
                    // A missing row gives null rather than an exception, so callers must check the
                    // result.
                    _result = null;
                }
                return _result;
            } finally {
                // Closes the statement whether or not a row was found or a read failed.
                _stmt.close();
            }
        });
    }

    @Override
    public Contact getByHash(final String hash) {
        // Read-only and without a transaction; the argument is compared against the msisdn column
        // as text.
        return DBUtil.performBlocking(__db, true, false, (_connection) -> {
            // The parameter is matched against msisdn, the same column that the insert and update
            // fill from getMsisdn.
            final String _sql = "SELECT * FROM book_contact WHERE msisdn = ?";
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                int _argIndex = 1;
                // A null argument binds NULL, which msisdn = NULL never matches, so the method
                // returns null.
                if (hash == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindText(_argIndex, hash);
                }
                final int _cursorIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id"), _cursorIndexOfBookId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "book_id"), _cursorIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name"), _cursorIndexOfSurname = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "surname"), _cursorIndexOfMsisdn = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "msisdn"), _cursorIndexOfEmail = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "email"), _cursorIndexOfCompany = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "company"), _cursorIndexOfJobTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "job_title"), _cursorIndexOfImageName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "image_name"), _cursorIndexOfIsConfirmedUser = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_confirmed_user"), _cursorIndexOfSubsType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subs_type"), _cursorIndexOfAccountCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "account_count"), _cursorIndexOfCreationDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "creation_date"), _cursorIndexOfUpdateDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "update_date"), _cursorIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
                final Contact _result;
                // If several contacts share the same msisdn, only the first row the database
                // returns is used, and with no ORDER BY that choice is not fixed.
                if (_stmt.step()) {
                    _result = new Contact();
                    final Long _tmpId;
                    if (_stmt.isNull(_cursorIndexOfId)) {
                        _tmpId = null;
                    } else {
                        _tmpId = _stmt.getLong(_cursorIndexOfId);
                    }
                    _result.setId(_tmpId);
                    final Long _tmpBookId;
                    if (_stmt.isNull(_cursorIndexOfBookId)) {
                        _tmpBookId = null;
                    } else {
                        _tmpBookId = _stmt.getLong(_cursorIndexOfBookId);
                    }
                    _result.setBookId(_tmpBookId);
                    final String _tmpName;
                    if (_stmt.isNull(_cursorIndexOfName)) {
                        _tmpName = null;
                    } else {
                        _tmpName = _stmt.getText(_cursorIndexOfName);
                    }
                    _result.setName(_tmpName);
                    final String _tmpSurname;
                    if (_stmt.isNull(_cursorIndexOfSurname)) {
                        _tmpSurname = null;
                    } else {
                        _tmpSurname = _stmt.getText(_cursorIndexOfSurname);
                    }
                    _result.setSurname(_tmpSurname);
                    final String _tmpMsisdn;
                    if (_stmt.isNull(_cursorIndexOfMsisdn)) {
                        _tmpMsisdn = null;
                    } else {
                        _tmpMsisdn = _stmt.getText(_cursorIndexOfMsisdn);
                    }
                    _result.setMsisdn(_tmpMsisdn);
                    final String _tmpEmail;
                    if (_stmt.isNull(_cursorIndexOfEmail)) {
                        _tmpEmail = null;
                    } else {
                        _tmpEmail = _stmt.getText(_cursorIndexOfEmail);
                    }
                    _result.setEmail(_tmpEmail);
                    final String _tmpCompany;
                    if (_stmt.isNull(_cursorIndexOfCompany)) {
                        _tmpCompany = null;
                    } else {
                        _tmpCompany = _stmt.getText(_cursorIndexOfCompany);
                    }
                    _result.setCompany(_tmpCompany);
                    final String _tmpJobTitle;
                    if (_stmt.isNull(_cursorIndexOfJobTitle)) {
                        _tmpJobTitle = null;
                    } else {
                        _tmpJobTitle = _stmt.getText(_cursorIndexOfJobTitle);
                    }
                    _result.setJobTitle(_tmpJobTitle);
                    final String _tmpImageName;
                    if (_stmt.isNull(_cursorIndexOfImageName)) {
                        _tmpImageName = null;
                    } else {
                        _tmpImageName = _stmt.getText(_cursorIndexOfImageName);
                    }
                    _result.setImageName(_tmpImageName);
                    final boolean _tmpIsConfirmedUser;
                    // Nonzero means confirmed, matching the 1 or 0 the adapters write.
                    _tmpIsConfirmedUser = (int) _stmt.getLong(_cursorIndexOfIsConfirmedUser) != 0;
                    _result.setConfirmedUser(_tmpIsConfirmedUser);
                    final Long _tmpSubsType;
                    if (_stmt.isNull(_cursorIndexOfSubsType)) {
                        _tmpSubsType = null;
                    } else {
                        _tmpSubsType = _stmt.getLong(_cursorIndexOfSubsType);
                    }
                    _result.setSubsType(_tmpSubsType);
                    final Long _tmpAccountCount;
                    if (_stmt.isNull(_cursorIndexOfAccountCount)) {
                        _tmpAccountCount = null;
                    } else {
                        _tmpAccountCount = _stmt.getLong(_cursorIndexOfAccountCount);
                    }
                    _result.setAccountCount(_tmpAccountCount);
                    final Long _tmp;
                    if (_stmt.isNull(_cursorIndexOfCreationDate)) {
                        _tmp = null;
                    } else {
                        _tmp = _stmt.getLong(_cursorIndexOfCreationDate);
                    }
                    final Date _tmpCreationDate;
                    // Creation and update dates are rebuilt through DateConverter just as in the
                    // other two reads.
                    _tmpCreationDate = DateConverter.fromTimestamp(_tmp);
                    _result.setCreationDate(_tmpCreationDate);
                    final Long _tmp_1;
                    if (_stmt.isNull(_cursorIndexOfUpdateDate)) {
                        _tmp_1 = null;
                    } else {
                        _tmp_1 = _stmt.getLong(_cursorIndexOfUpdateDate);
                    }
                    final Date _tmpUpdateDate;
                    _tmpUpdateDate = DateConverter.fromTimestamp(_tmp_1);
                    _result.setUpdateDate(_tmpUpdateDate);
                    final Long _tmpStatus;
                    if (_stmt.isNull(_cursorIndexOfStatus)) {
                        _tmpStatus = null;
                    } else {
                        _tmpStatus = _stmt.getLong(_cursorIndexOfStatus);
                    }
                    _result.setStatus(_tmpStatus);
                } else {
                    // No contact with that msisdn yields null, not an empty Contact.
                    _result = null;
                }
                return _result;
            } finally {
                // Releases the statement on every exit path, including exceptions thrown while
                // reading columns.
                _stmt.close();
            }
        });
    }
}
