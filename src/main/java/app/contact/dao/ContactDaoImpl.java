package app.contact.dao;

import app.contact.converter.DateConverter;
import app.contact.model.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import m0.e_2;
import m0.f_2;
import m0.r_2;

import s0.a_2;
import s0.i_2;

import u0.d_2;

/**
 * Maps Contact rows of the book_contact table to SQL: three statement adapters built once in the
 * constructor, plus hand-written query methods that read rows back column by column.
 */
public final class ContactDaoImpl implements AddressBookDao {

    private final r_2 __db;
    private final f_2 __insertionAdapterOfContact;
    private final e_2 __deletionAdapterOfContact;
    private final e_2 __updateAdapterOfContact;

    public ContactDaoImpl(r_2 __db) {
        this.__db = __db;
        // The insert adapter binds one Contact into 15 placeholders whose order must match the
        // column list in the SQL text exactly; reordering either side silently writes values into
        // the wrong columns.
        this.__insertionAdapterOfContact = new f_2() {
            @Override
            protected void a(d_2 q, Object contact) {
                bind(q, (Contact) contact);
            }

            @Override
            protected String b() {
                // OR ABORT makes a conflicting row (for example a duplicate id) fail the statement
                // instead of replacing the existing contact.
                return "INSERT OR ABORT INTO `book_contact` (`id`,`book_id`,`name`,`surname`,`msisdn`,`email`,`company`,`job_title`,`image_name`,`is_confirmed_user`,`subs_type`,`account_count`,`creation_date`,`update_date`,`status`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            protected void bind(d_2 q, Contact contact) {
                // A null id binds SQL NULL, which lets the database choose the key if id is the
                // integer primary key; a non-null id is written as given.
                if (contact.getId() == null) {
                    q.c(1);
                } else {
                    q.e(1, contact.getId());
                }
                if (contact.getBookId() == null) {
                    q.c(2);
                } else {
                    q.e(2, contact.getBookId());
                }
                if (contact.getName() == null) {
                    q.c(3);
                } else {
                    q.X(3, contact.getName());
                }
                if (contact.getSurname() == null) {
                    q.c(4);
                } else {
                    q.X(4, contact.getSurname());
                }
                if (contact.getMsisdn() == null) {
                    q.c(5);
                } else {
                    q.X(5, contact.getMsisdn());
                }
                if (contact.getEmail() == null) {
                    q.c(6);
                } else {
                    q.X(6, contact.getEmail());
                }
                if (contact.getCompany() == null) {
                    q.c(7);
                } else {
                    q.X(7, contact.getCompany());
                }
                if (contact.getJobTitle() == null) {
                    q.c(8);
                } else {
                    q.X(8, contact.getJobTitle());
                }
                if (contact.getImageName() == null) {
                    q.c(9);
                } else {
                    q.X(9, contact.getImageName());
                }
                // is_confirmed_user is a primitive boolean, so it never binds NULL; it is stored
                // as 1 or 0, and the readers turn any non-zero value back into true.
                q.e(10, contact.isConfirmedUser() ? 1L : 0L);
                if (contact.getSubsType() == null) {
                    q.c(11);
                } else {
                    q.e(11, contact.getSubsType());
                }
                if (contact.getAccountCount() == null) {
                    q.c(12);
                } else {
                    q.e(12, contact.getAccountCount());
                }
                // Dates go through DateConverter first; a null result from the converter binds
                // NULL, so a missing date round-trips as null.
                final Long _tmp;
                _tmp = DateConverter.dateToTimestamp(contact.getCreationDate());
                if (_tmp == null) {
                    q.c(13);
                } else {
                    q.e(13, _tmp);
                }
                final Long _tmp_1;
                _tmp_1 = DateConverter.dateToTimestamp(contact.getUpdateDate());
                if (_tmp_1 == null) {
                    q.c(14);
                } else {
                    q.e(14, _tmp_1);
                }
                if (contact.getStatus() == null) {
                    q.c(15);
                } else {
                    q.e(15, contact.getStatus());
                }
            }
        };
        // Delete matches on id only, so every other field of the passed Contact is ignored.
        this.__deletionAdapterOfContact = new e_2() {
            @Override
            protected void a(d_2 q, Object contact) {
                bind(q, (Contact) contact);
            }

            @Override
            protected String b() {
                return "DELETE FROM `book_contact` WHERE `id` = ?";
            }

            protected void bind(d_2 q, Contact contact) {
                // With a null id the WHERE clause compares against NULL, which matches no row, so
                // nothing is deleted.
                if (contact.getId() == null) {
                    q.c(1);
                } else {
                    q.e(1, contact.getId());
                }
            }
        };
        // Update rewrites all 15 columns and uses the id a second time, as placeholder 16, to pick
        // the row; a Contact whose id is null therefore changes nothing.
        this.__updateAdapterOfContact = new e_2() {
            @Override
            protected void a(d_2 q, Object contact) {
                bind(q, (Contact) contact);
            }

            @Override
            protected String b() {
                // OR ABORT here fails the statement if the new values break a constraint, leaving
                // the row unchanged.
                return "UPDATE OR ABORT `book_contact` SET `id` = ?,`book_id` = ?,`name` = ?,`surname` = ?,`msisdn` = ?,`email` = ?,`company` = ?,`job_title` = ?,`image_name` = ?,`is_confirmed_user` = ?,`subs_type` = ?,`account_count` = ?,`creation_date` = ?,`update_date` = ?,`status` = ? WHERE `id` = ?";
            }

            protected void bind(d_2 q, Contact contact) {
                if (contact.getId() == null) {
                    q.c(1);
                } else {
                    q.e(1, contact.getId());
                }
                if (contact.getBookId() == null) {
                    q.c(2);
                } else {
                    q.e(2, contact.getBookId());
                }
                if (contact.getName() == null) {
                    q.c(3);
                } else {
                    q.X(3, contact.getName());
                }
                if (contact.getSurname() == null) {
                    q.c(4);
                } else {
                    q.X(4, contact.getSurname());
                }
                if (contact.getMsisdn() == null) {
                    q.c(5);
                } else {
                    q.X(5, contact.getMsisdn());
                }
                if (contact.getEmail() == null) {
                    q.c(6);
                } else {
                    q.X(6, contact.getEmail());
                }
                if (contact.getCompany() == null) {
                    q.c(7);
                } else {
                    q.X(7, contact.getCompany());
                }
                if (contact.getJobTitle() == null) {
                    q.c(8);
                } else {
                    q.X(8, contact.getJobTitle());
                }
                if (contact.getImageName() == null) {
                    q.c(9);
                } else {
                    q.X(9, contact.getImageName());
                }
                q.e(10, contact.isConfirmedUser() ? 1L : 0L);
                if (contact.getSubsType() == null) {
                    q.c(11);
                } else {
                    q.e(11, contact.getSubsType());
                }
                if (contact.getAccountCount() == null) {
                    q.c(12);
                } else {
                    q.e(12, contact.getAccountCount());
                }
                final Long _tmp;
                _tmp = DateConverter.dateToTimestamp(contact.getCreationDate());
                if (_tmp == null) {
                    q.c(13);
                } else {
                    q.e(13, _tmp);
                }
                final Long _tmp_1;
                _tmp_1 = DateConverter.dateToTimestamp(contact.getUpdateDate());
                if (_tmp_1 == null) {
                    q.c(14);
                } else {
                    q.e(14, _tmp_1);
                }
                if (contact.getStatus() == null) {
                    q.c(15);
                } else {
                    q.e(15, contact.getStatus());
                }
                // Placeholder 16 feeds the WHERE clause, so it has to stay last and stay in step
                // with placeholder 1.
                if (contact.getId() == null) {
                    q.c(16);
                } else {
                    q.e(16, contact.getId());
                }
            }
        };
    }

    // This DAO needs no type converters from the database.
    public static List getRequiredConverters() {
        // An empty list is returned because the dates are converted by direct static calls to
        // DateConverter.
        return Collections.EMPTY_LIST;
    }

    @Override
    public void insert(final Contact... entities) {
        // The arguments false and true passed here are the same for insert, delete and update, and
        // the reads use true and false instead, so all writes share one mode and all reads share
        // another.
        a_2.b(__db, false, true, (db) -> {
            __insertionAdapterOfContact.c(db, entities);
            return null;
        });
    }

    @Override
    public void delete(final Contact entity) {
        a_2.b(__db, false, true, (db) -> {
            __deletionAdapterOfContact.c(db, entity);
            return null;
        });
    }

    @Override
    public void update(final Contact... entities) {
        // Update goes through a different adapter method (d) from insert and delete (c).
        a_2.b(__db, false, true, (db) -> {
            __updateAdapterOfContact.d(db, entities);
            return null;
        });
    }

    /**
     * Returns every contact whose book_id equals addressBookId. An id with no rows gives an empty
     * list, never null.
     */
    @Override
    public List<Contact> listByAddressBook(final Long addressBookId) {
        return a_2.b(__db, true, false, (_connection) -> {
            final String _sql = "SELECT * FROM book_contact WHERE book_id = ?";
            final d_2 _stmt = _connection.q0(_sql);
            try {
                int _argIndex = 1;
                // A null addressBookId binds NULL, and because book_id = NULL is never true the
                // result is an empty list, not the contacts that lack a book.
                if (addressBookId == null) {
                    _stmt.c(_argIndex);
                } else {
                    _stmt.e(_argIndex, addressBookId);
                }
                // Column positions are looked up by name once, before the loop, so the row reads
                // do not depend on the column order that SELECT * returns.
                final int _cursorIndexOfId = i_2.c(_stmt, "id"), _cursorIndexOfBookId = i_2.c(_stmt, "book_id"), _cursorIndexOfName = i_2.c(_stmt, "name"), _cursorIndexOfSurname = i_2.c(_stmt, "surname"), _cursorIndexOfMsisdn = i_2.c(_stmt, "msisdn"), _cursorIndexOfEmail = i_2.c(_stmt, "email"), _cursorIndexOfCompany = i_2.c(_stmt, "company"), _cursorIndexOfJobTitle = i_2.c(_stmt, "job_title"), _cursorIndexOfImageName = i_2.c(_stmt, "image_name"), _cursorIndexOfIsConfirmedUser = i_2.c(_stmt, "is_confirmed_user"), _cursorIndexOfSubsType = i_2.c(_stmt, "subs_type"), _cursorIndexOfAccountCount = i_2.c(_stmt, "account_count"), _cursorIndexOfCreationDate = i_2.c(_stmt, "creation_date"), _cursorIndexOfUpdateDate = i_2.c(_stmt, "update_date"), _cursorIndexOfStatus = i_2.c(_stmt, "status");
                final List<Contact> _result = new ArrayList();
                // The loop builds a new Contact for each row and appends it, so the list keeps the
                // order of the result rows.
                while (_stmt.j0()) {
                    final Contact _item;
                    _item = new Contact();
                    final Long _tmpId;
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
                        _tmpName = _stmt.s(_cursorIndexOfName);
                    }
                    _item.setName(_tmpName);
                    final String _tmpSurname;
                    if (_stmt.isNull(_cursorIndexOfSurname)) {
                        _tmpSurname = null;
                    } else {
                        _tmpSurname = _stmt.s(_cursorIndexOfSurname);
                    }
                    _item.setSurname(_tmpSurname);
                    final String _tmpMsisdn;
                    if (_stmt.isNull(_cursorIndexOfMsisdn)) {
                        _tmpMsisdn = null;
                    } else {
                        _tmpMsisdn = _stmt.s(_cursorIndexOfMsisdn);
                    }
                    _item.setMsisdn(_tmpMsisdn);
                    final String _tmpEmail;
                    if (_stmt.isNull(_cursorIndexOfEmail)) {
                        _tmpEmail = null;
                    } else {
                        _tmpEmail = _stmt.s(_cursorIndexOfEmail);
                    }
                    _item.setEmail(_tmpEmail);
                    final String _tmpCompany;
                    if (_stmt.isNull(_cursorIndexOfCompany)) {
                        _tmpCompany = null;
                    } else {
                        _tmpCompany = _stmt.s(_cursorIndexOfCompany);
                    }
                    _item.setCompany(_tmpCompany);
                    final String _tmpJobTitle;
                    if (_stmt.isNull(_cursorIndexOfJobTitle)) {
                        _tmpJobTitle = null;
                    } else {
                        _tmpJobTitle = _stmt.s(_cursorIndexOfJobTitle);
                    }
                    _item.setJobTitle(_tmpJobTitle);
                    final String _tmpImageName;
                    if (_stmt.isNull(_cursorIndexOfImageName)) {
                        _tmpImageName = null;
                    } else {
                        _tmpImageName = _stmt.s(_cursorIndexOfImageName);
                    }
                    _item.setImageName(_tmpImageName);
                    final boolean _tmpIsConfirmedUser;
                    // Every other column is null-checked, but this one is read without a check, so
                    // a NULL in is_confirmed_user reads as false.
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
                    if (_stmt.isNull(_cursorIndexOfCreationDate)) {
                        _tmp = null;
                    } else {
                        _tmp = _stmt.getLong(_cursorIndexOfCreationDate);
                    }
                    final Date _tmpCreationDate;
                    // The timestamp stays boxed so that a NULL column reaches DateConverter as
                    // null rather than as 0.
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
                    _result.add(_item);
                }
                return _result;
            } finally {
                // The statement is closed in finally, so it is released even if mapping a row
                // throws.
                _stmt.close();
            }
        });
    }

    @Override
    public Contact getById(final Long contactId) {
        return a_2.b(__db, true, false, (_connection) -> {
            final String _sql = "SELECT * FROM book_contact WHERE id = ?";
            final d_2 _stmt = _connection.q0(_sql);
            try {
                int _argIndex = 1;
                if (contactId == null) {
                    _stmt.c(_argIndex);
                } else {
                    _stmt.e(_argIndex, contactId);
                }
                final int _cursorIndexOfId = i_2.c(_stmt, "id"), _cursorIndexOfBookId = i_2.c(_stmt, "book_id"), _cursorIndexOfName = i_2.c(_stmt, "name"), _cursorIndexOfSurname = i_2.c(_stmt, "surname"), _cursorIndexOfMsisdn = i_2.c(_stmt, "msisdn"), _cursorIndexOfEmail = i_2.c(_stmt, "email"), _cursorIndexOfCompany = i_2.c(_stmt, "company"), _cursorIndexOfJobTitle = i_2.c(_stmt, "job_title"), _cursorIndexOfImageName = i_2.c(_stmt, "image_name"), _cursorIndexOfIsConfirmedUser = i_2.c(_stmt, "is_confirmed_user"), _cursorIndexOfSubsType = i_2.c(_stmt, "subs_type"), _cursorIndexOfAccountCount = i_2.c(_stmt, "account_count"), _cursorIndexOfCreationDate = i_2.c(_stmt, "creation_date"), _cursorIndexOfUpdateDate = i_2.c(_stmt, "update_date"), _cursorIndexOfStatus = i_2.c(_stmt, "status");
                final Contact _result;
                // Only the first row is read; since id selects the row, at most one is expected.
                if (_stmt.j0()) {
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
                        _tmpName = _stmt.s(_cursorIndexOfName);
                    }
                    _result.setName(_tmpName);
                    final String _tmpSurname;
                    if (_stmt.isNull(_cursorIndexOfSurname)) {
                        _tmpSurname = null;
                    } else {
                        _tmpSurname = _stmt.s(_cursorIndexOfSurname);
                    }
                    _result.setSurname(_tmpSurname);
                    final String _tmpMsisdn;
                    if (_stmt.isNull(_cursorIndexOfMsisdn)) {
                        _tmpMsisdn = null;
                    } else {
                        _tmpMsisdn = _stmt.s(_cursorIndexOfMsisdn);
                    }
                    _result.setMsisdn(_tmpMsisdn);
                    final String _tmpEmail;
                    if (_stmt.isNull(_cursorIndexOfEmail)) {
                        _tmpEmail = null;
                    } else {
                        _tmpEmail = _stmt.s(_cursorIndexOfEmail);
                    }
                    _result.setEmail(_tmpEmail);
                    final String _tmpCompany;
                    if (_stmt.isNull(_cursorIndexOfCompany)) {
                        _tmpCompany = null;
                    } else {
                        _tmpCompany = _stmt.s(_cursorIndexOfCompany);
                    }
                    _result.setCompany(_tmpCompany);
                    final String _tmpJobTitle;
                    if (_stmt.isNull(_cursorIndexOfJobTitle)) {
                        _tmpJobTitle = null;
                    } else {
                        _tmpJobTitle = _stmt.s(_cursorIndexOfJobTitle);
                    }
                    _result.setJobTitle(_tmpJobTitle);
                    final String _tmpImageName;
                    if (_stmt.isNull(_cursorIndexOfImageName)) {
                        _tmpImageName = null;
                    } else {
                        _tmpImageName = _stmt.s(_cursorIndexOfImageName);
                    }
                    _result.setImageName(_tmpImageName);
                    final boolean _tmpIsConfirmedUser;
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
                    _result = null;
                }
                return _result;
            } finally {
                _stmt.close();
            }
        });
    }

    @Override
    public Contact getByHash(final String hash) {
        return a_2.b(__db, true, false, (_connection) -> {
            final String _sql = "SELECT * FROM book_contact WHERE msisdn = ?";
            final d_2 _stmt = _connection.q0(_sql);
            try {
                int _argIndex = 1;
                if (hash == null) {
                    _stmt.c(_argIndex);
                } else {
                    // The value is bound as text because msisdn is a string column.
                    _stmt.X(_argIndex, hash);
                }
                final int _cursorIndexOfId = i_2.c(_stmt, "id"), _cursorIndexOfBookId = i_2.c(_stmt, "book_id"), _cursorIndexOfName = i_2.c(_stmt, "name"), _cursorIndexOfSurname = i_2.c(_stmt, "surname"), _cursorIndexOfMsisdn = i_2.c(_stmt, "msisdn"), _cursorIndexOfEmail = i_2.c(_stmt, "email"), _cursorIndexOfCompany = i_2.c(_stmt, "company"), _cursorIndexOfJobTitle = i_2.c(_stmt, "job_title"), _cursorIndexOfImageName = i_2.c(_stmt, "image_name"), _cursorIndexOfIsConfirmedUser = i_2.c(_stmt, "is_confirmed_user"), _cursorIndexOfSubsType = i_2.c(_stmt, "subs_type"), _cursorIndexOfAccountCount = i_2.c(_stmt, "account_count"), _cursorIndexOfCreationDate = i_2.c(_stmt, "creation_date"), _cursorIndexOfUpdateDate = i_2.c(_stmt, "update_date"), _cursorIndexOfStatus = i_2.c(_stmt, "status");
                final Contact _result;
                if (_stmt.j0()) {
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
                        _tmpName = _stmt.s(_cursorIndexOfName);
                    }
                    _result.setName(_tmpName);
                    final String _tmpSurname;
                    if (_stmt.isNull(_cursorIndexOfSurname)) {
                        _tmpSurname = null;
                    } else {
                        _tmpSurname = _stmt.s(_cursorIndexOfSurname);
                    }
                    _result.setSurname(_tmpSurname);
                    final String _tmpMsisdn;
                    if (_stmt.isNull(_cursorIndexOfMsisdn)) {
                        _tmpMsisdn = null;
                    } else {
                        _tmpMsisdn = _stmt.s(_cursorIndexOfMsisdn);
                    }
                    _result.setMsisdn(_tmpMsisdn);
                    final String _tmpEmail;
                    if (_stmt.isNull(_cursorIndexOfEmail)) {
                        _tmpEmail = null;
                    } else {
                        _tmpEmail = _stmt.s(_cursorIndexOfEmail);
                    }
                    _result.setEmail(_tmpEmail);
                    final String _tmpCompany;
                    if (_stmt.isNull(_cursorIndexOfCompany)) {
                        _tmpCompany = null;
                    } else {
                        _tmpCompany = _stmt.s(_cursorIndexOfCompany);
                    }
                    _result.setCompany(_tmpCompany);
                    final String _tmpJobTitle;
                    if (_stmt.isNull(_cursorIndexOfJobTitle)) {
                        _tmpJobTitle = null;
                    } else {
                        _tmpJobTitle = _stmt.s(_cursorIndexOfJobTitle);
                    }
                    _result.setJobTitle(_tmpJobTitle);
                    final String _tmpImageName;
                    if (_stmt.isNull(_cursorIndexOfImageName)) {
                        _tmpImageName = null;
                    } else {
                        _tmpImageName = _stmt.s(_cursorIndexOfImageName);
                    }
                    _result.setImageName(_tmpImageName);
                    final boolean _tmpIsConfirmedUser;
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
                    _result = null;
                }
                return _result;
            } finally {
                _stmt.close();
            }
        });
    }
}
