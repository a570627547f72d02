/*
 * Maps PhoneContact objects to and from rows of the phone_contact table on a Room database. The
 * constructor builds statement adapters, each pairing an SQL string with bind code that writes
 * entity fields to numbered placeholders, with null fields written as SQL NULL. insert and update
 * hand their varargs arrays to those adapters inside a blocking write on the database.
 * getByAddressBookId runs a blocking read and builds one PhoneContact from the first matching row,
 * or returns null. Dates travel through DateConverter as long timestamps, and is_checked is stored
 * as 1 or 0.
 */
package app.contact.dao;

import java.util.Collections;
import java.util.List;

import app.contact.converter.DateConverter;
import app.contact.entity.PhoneContact;

import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;

import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;

import androidx.sqlite.SQLiteStatement;

public final class PhoneContactDaoImpl implements KeySuggestionWriter {
   /**
    * Shared by every call; each method borrows a connection from it through
    * DBUtil.performBlocking.
    */
   private final RoomDatabase database;
   private final EntityInsertAdapter insertionAdapter;
   private final EntityDeleteOrUpdateAdapter deletionAdapter;
   private final EntityDeleteOrUpdateAdapter updateAdapter;

   public PhoneContactDaoImpl(RoomDatabase database) {
      this.database = database;
      // Placeholder numbers 1 to 9 must follow the column order in this INSERT; OR ABORT makes a
      // constraint conflict fail the statement instead of replacing the existing row.
      this.insertionAdapter = new EntityInsertAdapter() {
         protected String createQuery() {
            return "INSERT OR ABORT INTO `phone_contact` (`id`,`addressbook_id`,`hash`,`creation_date`,`update_date`,`name`,`surname`,`phones`,`is_checked`) VALUES (?,?,?,?,?,?,?,?,?)";
         }

         protected void bindEntity(SQLiteStatement statement, PhoneContact entity) {
            if (entity.getId() == null) {
               statement.bindNull(1);
            } else {
               statement.bindLong(1, entity.getId().longValue());
            }

            if (entity.getAddressbookId() == null) {
               statement.bindNull(2);
            } else {
               statement.bindText(2, entity.getAddressbookId());
            }

            if (entity.getHash() == null) {
               statement.bindNull(3);
            } else {
               statement.bindText(3, entity.getHash());
            }

            // Dates are stored as Long timestamps; when the converter yields null the column gets
            // NULL, and the same variable is reused for the update date below.
            Long timestamp = DateConverter.dateToTimestamp(entity.getCreationDate());
            if (timestamp == null) {
               statement.bindNull(4);
            } else {
               statement.bindLong(4, timestamp.longValue());
            }

            timestamp = DateConverter.dateToTimestamp(entity.getUpdateDate());
            if (timestamp == null) {
               statement.bindNull(5);
            } else {
               statement.bindLong(5, timestamp.longValue());
            }

            if (entity.getName() == null) {
               statement.bindNull(6);
            } else {
               statement.bindText(6, entity.getName());
            }

            if (entity.getSurname() == null) {
               statement.bindNull(7);
            } else {
               statement.bindText(7, entity.getSurname());
            }

            if (entity.getPhones() == null) {
               statement.bindNull(8);
            } else {
               statement.bindText(8, entity.getPhones());
            }

            // Always bound as 1 or 0, so this column never receives NULL from this adapter.
            statement.bindLong(9, entity.isChecked() ? 1L : 0L);
         }

         // The untyped hook the adapter calls; passing anything other than a PhoneContact fails at
         // this cast.
         protected void bind(SQLiteStatement statement, Object entity) {
            this.bindEntity(statement, (PhoneContact)entity);
         }
      };
      // Deletes by id alone; no other column is consulted.
      this.deletionAdapter = new EntityDeleteOrUpdateAdapter() {
         protected String createQuery() {
            return "DELETE FROM `phone_contact` WHERE `id` = ?";
         }

         protected void bindEntity(SQLiteStatement statement, PhoneContact entity) {
            if (entity.getId() == null) {
               statement.bindNull(1);
            } else {
               statement.bindLong(1, entity.getId().longValue());
            }

         }

         protected void bind(SQLiteStatement statement, Object entity) {
            this.bindEntity(statement, (PhoneContact)entity);
         }
      };
      // Rewrites all nine columns, id included, and finds the row by the entity's id bound a
      // second time as parameter 10; for an entity with id 7 this runs SET id = 7, … WHERE id = 7,
      // so the key stays the same.
      this.updateAdapter = new EntityDeleteOrUpdateAdapter() {
         protected String createQuery() {
            return "UPDATE OR ABORT `phone_contact` SET `id` = ?,`addressbook_id` = ?,`hash` = ?,`creation_date` = ?,`update_date` = ?,`name` = ?,`surname` = ?,`phones` = ?,`is_checked` = ? WHERE `id` = ?";
         }

         protected void bindEntity(SQLiteStatement statement, PhoneContact entity) {
            if (entity.getId() == null) {
               statement.bindNull(1);
            } else {
               statement.bindLong(1, entity.getId().longValue());
            }

            if (entity.getAddressbookId() == null) {
               statement.bindNull(2);
            } else {
               statement.bindText(2, entity.getAddressbookId());
            }

            if (entity.getHash() == null) {
               statement.bindNull(3);
            } else {
               statement.bindText(3, entity.getHash());
            }

            Long timestamp = DateConverter.dateToTimestamp(entity.getCreationDate());
            if (timestamp == null) {
               statement.bindNull(4);
            } else {
               statement.bindLong(4, timestamp.longValue());
            }

            timestamp = DateConverter.dateToTimestamp(entity.getUpdateDate());
            if (timestamp == null) {
               statement.bindNull(5);
            } else {
               statement.bindLong(5, timestamp.longValue());
            }

            if (entity.getName() == null) {
               statement.bindNull(6);
            } else {
               statement.bindText(6, entity.getName());
            }

            if (entity.getSurname() == null) {
               statement.bindNull(7);
            } else {
               statement.bindText(7, entity.getSurname());
            }

            if (entity.getPhones() == null) {
               statement.bindNull(8);
            } else {
               statement.bindText(8, entity.getPhones());
            }

            statement.bindLong(9, entity.isChecked() ? 1L : 0L);
            // With a null id the WHERE clause becomes id = NULL, which SQL never treats as true,
            // so no row is updated.
            if (entity.getId() == null) {
               statement.bindNull(10);
            } else {
               statement.bindLong(10, entity.getId().longValue());
            }

         }

         protected void bind(SQLiteStatement statement, Object entity) {
            this.bindEntity(statement, (PhoneContact)entity);
         }
      };
   }

   /**
    * This DAO needs no extra type converters, so it reports an empty immutable list.
    */
   public static List getRequiredConverters() {
      return Collections.EMPTY_LIST;
   }

   public void insert(PhoneContact... entity) {
      // Called as a writable connection inside a transaction, so the whole array is written as one
      // unit; the block returns null only because performBlocking expects a value.
      DBUtil.performBlocking(this.database, false, true, connection -> {
         this.insertionAdapter.insert(connection, entity);
         return null;
      });
   }

   public void update(PhoneContact... entity) {
      DBUtil.performBlocking(this.database, false, true, connection -> {
         // Runs the update statement once per entity in the array.
         this.updateAdapter.handleMultiple(connection, entity);
         return null;
      });
   }

   public PhoneContact getByAddressBookId(final String addressBookId) {
      final String _sql = "SELECT * FROM phone_contact WHERE addressbook_id = ?";
      // A read-only call with no transaction; the lambda's result becomes the method's return
      // value.
      return (PhoneContact)DBUtil.performBlocking(this.database, true, false, connection -> {
         SQLiteStatement _stmt = connection.prepare(_sql);

         PhoneContact result;
         try {
            // A null argument binds NULL, and addressbook_id = NULL never matches, so the method
            // then returns null.
            if (addressBookId == null) {
               _stmt.bindNull(1);
            } else {
               _stmt.bindText(1, addressBookId);
            }

            // Columns are looked up by name rather than relying on the order of SELECT *, and a
            // missing column throws here before any row is read.
            int _cursorIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
            int _cursorIndexOfAddressbookId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "addressbook_id");
            int _cursorIndexOfHash = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "hash");
            int _cursorIndexOfCreationDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "creation_date");
            int _cursorIndexOfUpdateDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "update_date");
            int _cursorIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
            int _cursorIndexOfSurname = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "surname");
            int _cursorIndexOfPhones = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "phones");
            int _cursorIndexOfIsChecked = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_checked");
            // Only the first matching row is read; further matches are ignored, and no match gives
            // null.
            if (_stmt.step()) {
               PhoneContact contact = new PhoneContact();
               // Each nullable column is checked with isNull first so a stored NULL comes back as
               // null rather than a default number or text.
               contact.setId(_stmt.isNull(_cursorIndexOfId) ? null : _stmt.getLong(_cursorIndexOfId));
               contact.setAddressbookId(_stmt.isNull(_cursorIndexOfAddressbookId) ? null : _stmt.getText(_cursorIndexOfAddressbookId));
               contact.setHash(_stmt.isNull(_cursorIndexOfHash) ? null : _stmt.getText(_cursorIndexOfHash));
               Long timestamp = _stmt.isNull(_cursorIndexOfCreationDate) ? null : _stmt.getLong(_cursorIndexOfCreationDate);
               contact.setCreationDate(DateConverter.fromTimestamp(timestamp));
               timestamp = _stmt.isNull(_cursorIndexOfUpdateDate) ? null : _stmt.getLong(_cursorIndexOfUpdateDate);
               contact.setUpdateDate(DateConverter.fromTimestamp(timestamp));
               contact.setName(_stmt.isNull(_cursorIndexOfName) ? null : _stmt.getText(_cursorIndexOfName));
               contact.setSurname(_stmt.isNull(_cursorIndexOfSurname) ? null : _stmt.getText(_cursorIndexOfSurname));
               contact.setPhones(_stmt.isNull(_cursorIndexOfPhones) ? null : _stmt.getText(_cursorIndexOfPhones));
               // Any nonzero stored value reads as true, so 1 gives true and 0 gives false.
               contact.setChecked((int)_stmt.getLong(_cursorIndexOfIsChecked) != 0);
               result = contact;
            } else {
               result = null;
            }
         } finally {
            // Closes the statement on every path, including when binding or reading throws.
            _stmt.close();
         }

         return result;
      });
   }
}
