/*
 * Stores Response objects in the response table, with columns id, date, response and url_hash, on
 * a Room database. Insert, delete and update adapters are built once in the constructor; insert
 * and update pass their arrays to them inside a blocking write transaction. getByUrlHash runs a
 * blocking read that turns the first row whose url_hash matches into a Response, or returns null.
 * The date field is kept as a long timestamp through DateConverter.
 */
package app.contact.dao;

import java.util.Collections;
import java.util.List;

import app.contact.converter.DateConverter;
import app.contact.entity.Response;

import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;

import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;

import androidx.sqlite.SQLiteStatement;

public final class ResponseDaoImpl implements ResponseDao {
   private final RoomDatabase database;
   private final EntityInsertAdapter insertionAdapter;
   private final EntityDeleteOrUpdateAdapter deletionAdapter;
   private final EntityDeleteOrUpdateAdapter updateAdapter;

   public ResponseDaoImpl(RoomDatabase database) {
      this.database = database;
      // Binds the four columns in the order the INSERT lists them; OR ABORT fails the statement on
      // a constraint conflict rather than overwriting a row.
      this.insertionAdapter = new EntityInsertAdapter() {
         protected String createQuery() {
            return "INSERT OR ABORT INTO `response` (`id`,`date`,`response`,`url_hash`) VALUES (?,?,?,?)";
         }

         protected void bindEntity(SQLiteStatement statement, Response entity) {
            if (entity.getId() == null) {
               statement.bindNull(1);
            } else {
               statement.bindLong(1, entity.getId().longValue());
            }

            // A null converter result, for example from a missing date, is stored as SQL NULL.
            Long timestamp = DateConverter.dateToTimestamp(entity.getDate());
            if (timestamp == null) {
               statement.bindNull(2);
            } else {
               statement.bindLong(2, timestamp.longValue());
            }

            if (entity.getResponse() == null) {
               statement.bindNull(3);
            } else {
               statement.bindText(3, entity.getResponse());
            }

            if (entity.getUrlHash() == null) {
               statement.bindNull(4);
            } else {
               statement.bindText(4, entity.getUrlHash());
            }

         }

         // Casts to Response, so any other object type passed to the adapter fails here.
         protected void bind(SQLiteStatement statement, Object entity) {
            this.bindEntity(statement, (Response)entity);
         }
      };
      // Matches the row to delete by id only.
      this.deletionAdapter = new EntityDeleteOrUpdateAdapter() {
         protected String createQuery() {
            return "DELETE FROM `response` WHERE `id` = ?";
         }

         protected void bindEntity(SQLiteStatement statement, Response entity) {
            if (entity.getId() == null) {
               statement.bindNull(1);
            } else {
               statement.bindLong(1, entity.getId().longValue());
            }

         }

         protected void bind(SQLiteStatement statement, Object entity) {
            this.bindEntity(statement, (Response)entity);
         }
      };
      // Sets all four columns, id among them, on the row found by the entity's current id, which
      // is bound again as parameter 5.
      this.updateAdapter = new EntityDeleteOrUpdateAdapter() {
         protected String createQuery() {
            return "UPDATE OR ABORT `response` SET `id` = ?,`date` = ?,`response` = ?,`url_hash` = ? WHERE `id` = ?";
         }

         protected void bindEntity(SQLiteStatement statement, Response entity) {
            if (entity.getId() == null) {
               statement.bindNull(1);
            } else {
               statement.bindLong(1, entity.getId().longValue());
            }

            Long timestamp = DateConverter.dateToTimestamp(entity.getDate());
            if (timestamp == null) {
               statement.bindNull(2);
            } else {
               statement.bindLong(2, timestamp.longValue());
            }

            if (entity.getResponse() == null) {
               statement.bindNull(3);
            } else {
               statement.bindText(3, entity.getResponse());
            }

            if (entity.getUrlHash() == null) {
               statement.bindNull(4);
            } else {
               statement.bindText(4, entity.getUrlHash());
            }

            // A null id here turns the filter into id = NULL, which matches nothing, so the update
            // changes no row.
            if (entity.getId() == null) {
               statement.bindNull(5);
            } else {
               statement.bindLong(5, entity.getId().longValue());
            }

         }

         protected void bind(SQLiteStatement statement, Object entity) {
            this.bindEntity(statement, (Response)entity);
         }
      };
   }

   /**
    * No additional type converters are needed, so the list is empty.
    */
   public static List getRequiredConverters() {
      return Collections.EMPTY_LIST;
   }

   public void insert(Response... entity) {
      // A writable call wrapped in one transaction, so every Response in the array is inserted
      // together.
      DBUtil.performBlocking(this.database, false, true, connection -> {
         this.insertionAdapter.insert(connection, entity);
         return null;
      });
   }

   /**
    * Each Response in the array is matched and rewritten by its own id.
    */
   public void update(Response... entity) {
      DBUtil.performBlocking(this.database, false, true, connection -> {
         this.updateAdapter.handleMultiple(connection, entity);
         return null;
      });
   }

   public Response getByUrlHash(final String hash) {
      final String _sql = "SELECT * FROM response WHERE url_hash = ?";
      // Read-only and outside a transaction; whatever the lambda returns is cast back to Response.
      return (Response)DBUtil.performBlocking(this.database, true, false, connection -> {
         SQLiteStatement _stmt = connection.prepare(_sql);

         Response result;
         try {
            // Binding NULL for a null hash makes url_hash = NULL, which never matches, so the
            // lookup returns null.
            if (hash == null) {
               _stmt.bindNull(1);
            } else {
               _stmt.bindText(1, hash);
            }

            // Indexes are resolved by column name, so a schema missing one of these columns throws
            // before any row is read.
            int _cursorIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
            int _cursorIndexOfDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "date");
            int _cursorIndexOfResponse = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "response");
            int _cursorIndexOfUrlHash = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "url_hash");
            // Reads at most one row; with several rows sharing a hash, only the first one the
            // query yields is returned.
            if (_stmt.step()) {
               Response response = new Response();
               // isNull is tested before each read so a NULL column becomes a null field rather
               // than a default value.
               response.setId(_stmt.isNull(_cursorIndexOfId) ? null : _stmt.getLong(_cursorIndexOfId));
               Long timestamp = _stmt.isNull(_cursorIndexOfDate) ? null : _stmt.getLong(_cursorIndexOfDate);
               response.setDate(DateConverter.fromTimestamp(timestamp));
               response.setResponse(_stmt.isNull(_cursorIndexOfResponse) ? null : _stmt.getText(_cursorIndexOfResponse));
               response.setUrlHash(_stmt.isNull(_cursorIndexOfUrlHash) ? null : _stmt.getText(_cursorIndexOfUrlHash));
               result = response;
            } else {
               result = null;
            }
         } finally {
            // The statement is closed whether the read succeeds or throws.
            _stmt.close();
         }

         return result;
      });
   }
}
