/*
 * Holds one process-wide Room database and the three manual migrations that bring older stored
 * schemas up to version 4. initialize must run before getInstance, because getInstance only
 * returns the field that initialize fills. The four abstract getters hand out the data access
 * objects that the generated subclass builds.
 */
package com.jalralio.accountbook.api.db;

import app.contact.dao.AddressBookDao;
import app.contact.dao.ContactDao;
import app.contact.dao.KeySuggestionWriter;
import app.contact.dao.ResponseDao;

import android.content.Context;

import androidx.room.migration.Migration;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

public abstract class HDAppDB extends RoomDatabase {

    public abstract ResponseDao getResponseDao();

    public abstract AddressBookDao getPhoneContactDao();

    public abstract KeySuggestionWriter getBookContactDao();

    public abstract ContactDao getKeySuggestionDao();

    /**
     * Null until initialize has run; every caller of getInstance shares this one object.
     */
    private static HDAppDB instance = null;

    /**
     * Only the first call builds the database; later calls return without effect, even when given
     * a different Context. The application context keeps the database from holding on to a
     * short-lived component such as an activity. allowMainThreadQueries lets Room run queries on
     * the UI thread instead of throwing.
     */
    public static void initialize(Context context) {
        if (null == instance) {
            instance = Room.databaseBuilder(context.getApplicationContext(), HDAppDB.class, "user-database")
                    .allowMainThreadQueries()
                    .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4).build();
        }
    }

    /**
     * Returns null if initialize has not been called yet.
     */
    public static HDAppDB getInstance() {
        return instance;

    }

    /**
     * Adds the phone_contact and book_contact tables to a version 1 store; IF NOT EXISTS lets the
     * step run over a file where either table already exists.
     */
    static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE IF NOT EXISTS `phone_contact` ( `id` INTEGER not null, `addressbook_id` TEXT " +
                    "null, `hash` TEXT not null, `creation_date` INTEGER null, `update_date` INTEGER not null," +
                    " `name` TEXT null, `surname` TEXT null, `phones` TEXT null, `is_checked` INTEGER not null, " +
                    "PRIMARY KEY(`id`) )");
            database.execSQL("CREATE TABLE IF NOT EXISTS `book_contact` ( `id` INTEGER not null, `book_id` INTEGER not null," +
                    " `name` TEXT null, `surname` TEXT null, `msisdn` TEXT null, `email` TEXT null, `job_title` TEXT " +
                    "null, `company` TEXT null, `image_name` TEXT null, `is_confirmed_user` INTEGER not null, " +
                    "`account_count` INTEGER null, `subs_type` INTEGER not null, `creation_date` INTEGER not null, " +
                    "`update_date` INTEGER null, `status` INTEGER not null, PRIMARY KEY(`id`) )");
        }
    };

    /**
     * An empty step still lets a version 2 store reach version 4; without it Room would find no
     * migration path starting at 2.
     */
    static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // No schema changes in this step.
        }
    };

    /**
     * Adds the key_suggestion table and is the last step, ending at version 4, the version the
     * generated open delegate declares.
     */
    static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {

            database.execSQL("CREATE TABLE IF NOT EXISTS `key_suggestion` ( `id` INTEGER not null, `creation_date` " +
                    "INTEGER not null, `update_date` INTEGER not null, `book_id` INTEGER not null, `type` TEXT " +
                    "not null, `key` TEXT not null, `count` INTEGER not null, PRIMARY KEY(`id`) )");
        }
    };


}
