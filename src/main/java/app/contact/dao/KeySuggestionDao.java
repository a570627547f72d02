/*
 * Stores and reads ContactSummary records in the key_suggestion table. The constructor builds
 * three statement adapters once: an insert and an update that bind all seven columns, and a delete
 * that binds only the id. insertAll, updateAll and delete hand entities to those adapters. The
 * query methods prepare their own SELECT, bind arguments with NULL for null values, look up column
 * positions by name, copy each row into a new ContactSummary, and close the statement in a finally
 * block. Date fields cross the boundary as long timestamps through DateConverter in both
 * directions, and updateStatus removes rows instead of changing them.
 */
package app.contact.dao;

import app.contact.model.ContactSummary;

import app.contact.converter.DateConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;

import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

/**
 * Room-style DAO over the key_suggestion table; every public method runs its SQL through
 * DBUtil.performBlocking, whose two flags are false/true for writes and true/false for reads.
 */
public final class KeySuggestionDao implements ContactDao {
    /**
     * Database handle shared by every call; each method gets its connection through
     * DBUtil.performBlocking, and the class keeps no connection of its own.
     */
    private final RoomDatabase __db;
    /**
     * Built once in the constructor and reused for every insertAll call; its placeholder order
     * must match the bind order below.
     */
    private final EntityInsertAdapter insertAdapter;
    /**
     * Delete adapter binds only the id, so its statement needs a single value per entity.
     */
    private final EntityDeleteOrUpdateAdapter deleteAdapter;
    /**
     * Update adapter binds eight values: the seven columns, then the id again for the WHERE
     * clause.
     */
    private final EntityDeleteOrUpdateAdapter updateAdapter;
    /**
     * Returns the shared immutable empty list from Collections, raw-typed; callers that try to add
     * to it get UnsupportedOperationException.
     */
    public static List emptyList() { return Collections.EMPTY_LIST;}

    public KeySuggestionDao(RoomDatabase __db) {
        this.__db = __db;
        this.insertAdapter = new EntityInsertAdapter() {
            @Override
            protected String createQuery() {
                // Placeholders 1 to 7 follow the column list, so bind index n must hold the nth
                // column; with OR ABORT a constraint conflict stops the statement with an error
                // and undoes that statement's change.
                return "INSERT OR ABORT INTO `key_suggestion` (`id`,`book_id`,`creation_date`,`update_date`,`type`,`key`,`count`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SQLiteStatement stmt, Object entity) {
                // The adapter entry point receives Object; the cast means an entity that is not a
                // ContactSummary fails with ClassCastException before anything is bound.
                bind(stmt, (ContactSummary) entity);
            }

            // Each nullable getter binds SQL NULL through bindNull(index) instead of a value, so null
            // fields reach the table as NULL rather than throwing.
            protected void bind(SQLiteStatement stmt, ContactSummary entity) {
                if (entity.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, entity.getId());
                }

                if (entity.getBookId() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindLong(2, entity.getBookId());
                }

                // The creation date becomes a long through DateConverter; when the converter
                // yields null, the column gets NULL instead of a value.
                Long timestamp = DateConverter.dateToTimestamp(entity.getCreationDate());
                if (timestamp == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindLong(3, timestamp.longValue());
                }

                // The same local is reused for the update date, bound to position 4.
                timestamp = DateConverter.dateToTimestamp(entity.getUpdateDate());
                if (timestamp == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindLong(4, timestamp.longValue());
                }

                if (entity.getType() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindText(5, entity.getType());
                }

                if (entity.getKey() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindText(6, entity.getKey());
                }

                if (entity.getCount() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindLong(7, entity.getCount());
                }

            }
        };
        this.deleteAdapter = new EntityDeleteOrUpdateAdapter() {
            @Override
            protected String createQuery() {
                // Only the id takes part, so the other fields of the passed entity may be stale; a
                // null id binds NULL, and `id = NULL` is never true in SQL, so nothing is deleted.
                return "DELETE FROM `key_suggestion` WHERE `id` = ?";
            }

            @Override
            protected void bind(SQLiteStatement stmt, Object entity) {
                bind(stmt, (ContactSummary) entity);
            }

            protected void bind(SQLiteStatement stmt, ContactSummary entity) {
                if (entity.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, entity.getId());
                }

            }
        };
        this.updateAdapter = new EntityDeleteOrUpdateAdapter() {
            @Override
            protected String createQuery() {
                // The id appears both in SET and in WHERE, and both are bound from the same getId,
                // so this update can rewrite the other six columns of a row but never move it to
                // another id; an entity whose id matches no row changes nothing.
                return "UPDATE OR ABORT `key_suggestion` SET `id` = ?,`book_id` = ?,`creation_date` = ?,`update_date` = ?,`type` = ?,`key` = ?,`count` = ? WHERE `id` = ?";
            }

            @Override
            protected void bind(SQLiteStatement stmt, Object entity) {
                bind(stmt, (ContactSummary) entity);
            }

            protected void bind(SQLiteStatement stmt, ContactSummary entity) {
                if (entity.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, entity.getId());
                }

                if (entity.getBookId() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindLong(2, entity.getBookId());
                }

                Long timestamp = DateConverter.dateToTimestamp(entity.getCreationDate());
                if (timestamp == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindLong(3, timestamp.longValue());
                }

                timestamp = DateConverter.dateToTimestamp(entity.getUpdateDate());
                if (timestamp == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindLong(4, timestamp.longValue());
                }

                if (entity.getType() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindText(5, entity.getType());
                }

                if (entity.getKey() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindText(6, entity.getKey());
                }

                if (entity.getCount() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindLong(7, entity.getCount());
                }

                // Position 8 is the WHERE id, bound again from getId, so the row is chosen by the
                // entity's current id.
                if (entity.getId() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindLong(8, entity.getId());
                }

            }
        };
    }

    @Override
    public List<ContactSummary> search(final Long bookId, final String type, final int k) {
        // Returns at most k rows of the given book and type, highest count first; for k = 3 and
        // counts 9, 5, 5, 1 it returns the rows with 9 and both 5s, with the order between equal
        // counts left to SQLite. A null bookId or type binds NULL, which no `=` comparison
        // matches, so the list comes back empty; a negative k makes SQLite apply no limit.
        return (List) DBUtil.performBlocking(this.__db, true, false, _db -> {
            SQLiteStatement _stmt = ((SQLiteConnection) _db).prepare("SELECT * FROM key_suggestion WHERE book_id = ? and type = ? order by count desc limit ?");

            try {
                if (bookId == null) {
                    _stmt.bindNull(1);
                } else {
                    _stmt.bindLong(1, bookId);
                }

                if (type == null) {
                    _stmt.bindNull(2);
                } else {
                    _stmt.bindText(2, type);
                }

                // k is bound as the LIMIT value at position 3, after the two filters.
                _stmt.bindLong(3, k);
                // Column positions are found by name once, before the row loop, so SELECT * works
                // whatever the table's column order is; a missing column throws here before any
                // row is read.
                int _cursorIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
                int _cursorIndexOfBookId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "book_id");
                int _cursorIndexOfCreationDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "creation_date");
                int _cursorIndexOfUpdateDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "update_date");
                int _cursorIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type");
                int _cursorIndexOfKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "key");
                int _cursorIndexOfCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "count");
                // A new ArrayList on each call, so the caller may change the returned list without
                // touching the database.
                List<ContactSummary> _result = new ArrayList<>();

                // Each step() call advances to the next row; false ends the loop, and with no rows
                // the result stays an empty list, never null.
                while (_stmt.step()) {
                    ContactSummary _item = new ContactSummary();
                    if (_stmt.isNull(_cursorIndexOfId)) {
                        _item.setId((Long) null);
                    } else {
                        _item.setId(_stmt.getLong(_cursorIndexOfId));
                    }

                    if (_stmt.isNull(_cursorIndexOfBookId)) {
                        _item.setBookId((Long) null);
                    } else {
                        _item.setBookId(_stmt.getLong(_cursorIndexOfBookId));
                    }

                    // One temporary holds first the creation timestamp and then the update
                    // timestamp; NULL columns pass null into DateConverter.fromTimestamp.
                    Long _tmpTimestamp;
                    if (_stmt.isNull(_cursorIndexOfCreationDate)) {
                        _tmpTimestamp = null;
                    } else {
                        _tmpTimestamp = _stmt.getLong(_cursorIndexOfCreationDate);
                    }

                    _item.setCreationDate(DateConverter.fromTimestamp(_tmpTimestamp));
                    if (_stmt.isNull(_cursorIndexOfUpdateDate)) {
                        _tmpTimestamp = null;
                    } else {
                        _tmpTimestamp = _stmt.getLong(_cursorIndexOfUpdateDate);
                    }

                    _item.setUpdateDate(DateConverter.fromTimestamp(_tmpTimestamp));
                    if (_stmt.isNull(_cursorIndexOfType)) {
                        _item.setType((String) null);
                    } else {
                        _item.setType(_stmt.getText(_cursorIndexOfType));
                    }

                    if (_stmt.isNull(_cursorIndexOfKey)) {
                        _item.setKey((String) null);
                    } else {
                        _item.setKey(_stmt.getText(_cursorIndexOfKey));
                    }

                    // The count is read into a boxed Long so a NULL column stays null on the
                    // entity, rather than the 0 that getLong gives for NULL.
                    Long _tmpCount;
                    if (_stmt.isNull(_cursorIndexOfCount)) {
                        _tmpCount = null;
                    } else {
                        _tmpCount = _stmt.getLong(_cursorIndexOfCount);
                    }

                    _item.setCount(_tmpCount);
                    _result.add(_item);
                }

                return _result;
            } finally {
                // Closing in finally frees the prepared statement whether the loop finishes or a
                // read throws.
                _stmt.close();
            }
        });
    }

    @Override
    public void insertAll(final ContactSummary... ks) {
        // Writes use the false/true flags; insertAdapter binds each given entity in turn into the
        // INSERT OR ABORT above, so a conflicting entity makes the call throw.
        DBUtil.performBlocking(this.__db, false, true, _db -> {
            KeySuggestionDao.this.insertAdapter.insert((SQLiteConnection) _db, ks);
            return null;
        });
    }

    @Override
    public void updateAll(final ContactSummary... ks) {
        DBUtil.performBlocking(this.__db, false, true, _db -> {
            // Runs the UPDATE once per entity; an entity whose id matches no row changes nothing
            // and raises no error.
            KeySuggestionDao.this.updateAdapter.handleMultiple((SQLiteConnection) _db, ks);
            return null;
        });
    }

    @Override
    public void delete(final ContactSummary keySuggestion) {
        DBUtil.performBlocking(this.__db, false, true, _db -> {
            // Removes the row with the entity's id, through deleteAdapter.
            KeySuggestionDao.this.deleteAdapter.handle((SQLiteConnection) _db, keySuggestion);
            return null;
        });
    }

    @Override
    public ContactSummary findById(final Long id) {
        // Reads one row by id; when no row matches, step() returns false and the method returns
        // null rather than an empty object.
        return (ContactSummary) DBUtil.performBlocking(this.__db, true, false, _db -> {
            SQLiteStatement _stmt = ((SQLiteConnection) _db).prepare("SELECT * FROM key_suggestion WHERE id = ?");

            try {
                if (id == null) {
                    _stmt.bindNull(1);
                } else {
                    _stmt.bindLong(1, id);
                }

                int _cursorIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
                int _cursorIndexOfBookId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "book_id");
                int _cursorIndexOfCreationDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "creation_date");
                int _cursorIndexOfUpdateDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "update_date");
                int _cursorIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type");
                int _cursorIndexOfKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "key");
                int _cursorIndexOfCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "count");
                // Stays null unless the single step() below finds a row; only that first row is
                // read.
                ContactSummary _result = null;
                if (_stmt.step()) {
                    _result = new ContactSummary();
                    if (_stmt.isNull(_cursorIndexOfId)) {
                        _result.setId((Long) null);
                    } else {
                        _result.setId(_stmt.getLong(_cursorIndexOfId));
                    }

                    if (_stmt.isNull(_cursorIndexOfBookId)) {
                        _result.setBookId((Long) null);
                    } else {
                        _result.setBookId(_stmt.getLong(_cursorIndexOfBookId));
                    }

                    Long _tmpTimestamp;
                    if (_stmt.isNull(_cursorIndexOfCreationDate)) {
                        _tmpTimestamp = null;
                    } else {
                        _tmpTimestamp = _stmt.getLong(_cursorIndexOfCreationDate);
                    }

                    _result.setCreationDate(DateConverter.fromTimestamp(_tmpTimestamp));
                    if (_stmt.isNull(_cursorIndexOfUpdateDate)) {
                        _tmpTimestamp = null;
                    } else {
                        _tmpTimestamp = _stmt.getLong(_cursorIndexOfUpdateDate);
                    }

                    _result.setUpdateDate(DateConverter.fromTimestamp(_tmpTimestamp));
                    if (_stmt.isNull(_cursorIndexOfType)) {
                        _result.setType((String) null);
                    } else {
                        _result.setType(_stmt.getText(_cursorIndexOfType));
                    }

                    if (_stmt.isNull(_cursorIndexOfKey)) {
                        _result.setKey((String) null);
                    } else {
                        _result.setKey(_stmt.getText(_cursorIndexOfKey));
                    }

                    Long _tmpCount;
                    if (_stmt.isNull(_cursorIndexOfCount)) {
                        _tmpCount = null;
                    } else {
                        _tmpCount = _stmt.getLong(_cursorIndexOfCount);
                    }

                    _result.setCount(_tmpCount);
                }

                return _result;
            } finally {
                _stmt.close();
            }
        });
    }

    @Override
    public ContactSummary findByBookIdAndMsisdn(final Long bookId, final String type, final String key) {
        // Looks up one row that matches book_id, type and key together; if several match, only the
        // first row SQLite returns is read, and if none match the result is null. Any null
        // argument binds NULL, which matches nothing, so the result is then null too.
        return (ContactSummary) DBUtil.performBlocking(this.__db, true, false, _db -> {
            SQLiteStatement _stmt = ((SQLiteConnection) _db).prepare("SELECT * FROM key_suggestion WHERE book_id = ? and type = ? and key = ?");

            try {
                if (bookId == null) {
                    _stmt.bindNull(1);
                } else {
                    _stmt.bindLong(1, bookId);
                }

                if (type == null) {
                    _stmt.bindNull(2);
                } else {
                    _stmt.bindText(2, type);
                }

                if (key == null) {
                    _stmt.bindNull(3);
                } else {
                    _stmt.bindText(3, key);
                }

                int _cursorIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
                int _cursorIndexOfBookId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "book_id");
                int _cursorIndexOfCreationDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "creation_date");
                int _cursorIndexOfUpdateDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "update_date");
                int _cursorIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type");
                int _cursorIndexOfKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "key");
                int _cursorIndexOfCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "count");
                ContactSummary _result = null;
                if (_stmt.step()) {
                    _result = new ContactSummary();
                    if (_stmt.isNull(_cursorIndexOfId)) {
                        _result.setId((Long) null);
                    } else {
                        _result.setId(_stmt.getLong(_cursorIndexOfId));
                    }

                    if (_stmt.isNull(_cursorIndexOfBookId)) {
                        _result.setBookId((Long) null);
                    } else {
                        _result.setBookId(_stmt.getLong(_cursorIndexOfBookId));
                    }

                    Long _tmpTimestamp;
                    if (_stmt.isNull(_cursorIndexOfCreationDate)) {
                        _tmpTimestamp = null;
                    } else {
                        _tmpTimestamp = _stmt.getLong(_cursorIndexOfCreationDate);
                    }

                    _result.setCreationDate(DateConverter.fromTimestamp(_tmpTimestamp));
                    if (_stmt.isNull(_cursorIndexOfUpdateDate)) {
                        _tmpTimestamp = null;
                    } else {
                        _tmpTimestamp = _stmt.getLong(_cursorIndexOfUpdateDate);
                    }

                    _result.setUpdateDate(DateConverter.fromTimestamp(_tmpTimestamp));
                    if (_stmt.isNull(_cursorIndexOfType)) {
                        _result.setType((String) null);
                    } else {
                        _result.setType(_stmt.getText(_cursorIndexOfType));
                    }

                    if (_stmt.isNull(_cursorIndexOfKey)) {
                        _result.setKey((String) null);
                    } else {
                        _result.setKey(_stmt.getText(_cursorIndexOfKey));
                    }

                    Long _tmpCount;
                    if (_stmt.isNull(_cursorIndexOfCount)) {
                        _tmpCount = null;
                    } else {
                        _tmpCount = _stmt.getLong(_cursorIndexOfCount);
                    }

                    _result.setCount(_tmpCount);
                }

                return _result;
            } finally {
                _stmt.close();
            }
        });
    }

    // Deletes every suggestion of the given book and type.
    @Override
    public void updateStatus(final Long bookId, final String type) {
        DBUtil.performBlocking(this.__db, false, true, _db -> {
            // The statement is a DELETE; with a null bookId or type it binds NULL and removes no
            // rows.
            SQLiteStatement _stmt = ((SQLiteConnection) _db).prepare("DELETE FROM key_suggestion WHERE book_id = ? and type = ?");

            try {
                if (bookId == null) {
                    _stmt.bindNull(1);
                } else {
                    _stmt.bindLong(1, bookId);
                }

                if (type == null) {
                    _stmt.bindNull(2);
                } else {
                    _stmt.bindText(2, type);
                }

                // step() runs the DELETE; its result is ignored.
                _stmt.step();
            } finally {
                // Closing in finally releases the statement even when the delete throws.
                _stmt.close();
            }

            return null;
        });
    }
}
