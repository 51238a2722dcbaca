/*
 * Defines and migrates the app's local SQLite schema, kept at version 12 in "around.db". onCreate
 * creates eleven tables, seeds row 1 of media_info and replay_data, and builds the indexes.
 * onUpgrade applies, in ascending order, each numbered step above the stored version; the steps
 * mostly add columns or rebuild a table through recreateTable and commonColumns. dropAllTables,
 * which clearDataForUser may call, drops the tables and rebuilds them by calling onCreate again.
 * Most upgrade steps catch SQLiteException, so one failed step does not stop the later ones.
 */
package com.welvivia.aroundme.OtherClasses;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.welvivia.aroundme.OtherClasses.DataTypes.UserContactData;
import com.welvivia.aroundme.data.UserDataManager;

import java.util.Arrays;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {


    public DatabaseHelper(Context context) {

        // Raising the version passed here makes SQLiteOpenHelper call onUpgrade with the stored
        // number on the next open; a fresh install gets only onCreate.
        super(context, "around.db", null, 12);

    }

    /**
     * Seeds media row 1, the value that feed_data.feed_media_id and chat_data.chat_media_id take
     * by default. The URI columns get the literal text "null", not SQL NULL.
     */
    public static void insertDefaultMediaInfo(SQLiteDatabase db) {

        ContentValues values = new ContentValues();
        // SQLite's INTEGER affinity stores the string "1" as the integer 1 in the primary key
        // column.
        values.put("media_sl_id", "1");
        values.put("media_lite_global", "null");
        values.put("media_lite_local", "null");
        values.put("media_global_uri", "null");
        values.put("media_local_uri", "null");
        values.put("media_time", System.currentTimeMillis());
        // SQLiteDatabase.insert returns -1 instead of throwing when a constraint fails, for
        // example when row 1 already exists. The update then resets that row to these values, so a
        // second call still leaves a single row 1.
        long rowid = db.insert("media_info", null, values);
        if (rowid == -1)
            db.update("media_info", values, "media_sl_id=?", new String[]{"1"});
    }

    /**
     * Seeds replay row 1, the default of chat_data.chat_replay_id. If row 1 already exists the
     * insert returns -1 and nothing else happens.
     */
    public static void insertDefaultReplayData(SQLiteDatabase db) {

        ContentValues values = new ContentValues();
        values.put("replay_sl_no","1");
        values.put("replay_type",0);
        db.insert("replay_data",null,values);
    }

    /**
     * The versions are boxed so onCreate can pass null. A null newVersion short-circuits the test
     * before oldVersion is unboxed, so the null oldVersion is never read. onUpgrade passes its old
     * version and 4, and only when the old version is below 4, so the condition holds there as
     * well.
     */
    void createIndexes(SQLiteDatabase db, Integer oldVersion, Integer newVersion) {

        if (newVersion == null || oldVersion < newVersion) {
            // The two UNIQUE indexes reject duplicate userid and feed_id values; the other indexes
            // only speed up lookups on their columns.
            db.execSQL("CREATE UNIQUE INDEX user_data_primary_index on user_data (userid);");

            db.execSQL("CREATE INDEX chat_data_primary_index on chat_data (chat_id);");

            db.execSQL("CREATE INDEX call_data_table_primary_index on call_data_table (call_userid);");

            db.execSQL("CREATE INDEX feed_seen_data_primary_index on feed_seen_data (seen_feedid);");

            db.execSQL("CREATE UNIQUE INDEX feed_data_feedid_index on feed_data (feed_id);");

            db.execSQL("CREATE INDEX feed_data_userid_index on feed_data (feed_user_id);");

            db.execSQL("CREATE INDEX group_members_primary_index on group_members (groupid);");
        }
    }

    /**
     * Everything is wiped and recreated unless a stored user exists for userid with type 0; a
     * userid that has no stored row also leads to a wipe.
     */
    public void clearDataForUser(Context context, String userid) {

        UserContactData data = UserDataManager.getUserById(context, userid);

        if (data != null && data.type == 0)
            return;

        // Because dropAllTables ends in onCreate, the tables come back empty apart from the seeded
        // row 1 in media_info and replay_data.
        dropAllTables(getWritableDatabase());
    }

    // Renames the table, recreates it and copies the old rows over; errors are ignored
    void recreateTable(SQLiteDatabase db, String table_name, String table_creation_string, String[] columnsToCheck) {


        try {
            // Renaming first keeps the old rows in the "_temp" table while the new definition
            // takes the original name. If the rename fails, for example because the table does not
            // exist, the outer catch skips every later step.
            db.execSQL("ALTER TABLE " + table_name + " RENAME TO " + table_name + "_temp");
            db.execSQL(table_creation_string);
            try {
                // SELECT * copies by column position, so it succeeds only when old and new column
                // counts match. If it fails, the shared columns are copied by name; if that fails
                // too, the temp table is kept with its rows.
                db.execSQL("INSERT INTO " + table_name + " SELECT * FROM " + table_name + "_temp");
            } catch (SQLiteException e) {
                // For example, new columns a, b, c and old columns a, c, d give "a","c", so a and
                // c are copied and b takes its default.
                String columns = commonColumns(db, table_name);
                db.execSQL("INSERT INTO " + table_name + " (" + columns + ") SELECT " + columns + " FROM " + table_name + "_temp");
            }

            // The temp table is dropped only after one of the copies has succeeded, because any
            // earlier failure jumps to the outer catch.
            db.execSQL("DROP TABLE " + table_name + "_temp");
        } catch (SQLiteException e) {

        }
    }

    /**
     * Returns the names found in both the new table and its "_temp" copy, in the new table's
     * column order, each double-quoted and comma-separated; with no shared name the result is the
     * empty string. The LIMIT 0 queries fetch no rows and serve only to expose column names, and
     * both cursors are closed in finally.
     */
    private static String commonColumns(SQLiteDatabase db, String table_name) {
        Cursor newCols = db.rawQuery("SELECT * FROM " + table_name + " LIMIT 0", null);
        Cursor oldCols = db.rawQuery("SELECT * FROM " + table_name + "_temp LIMIT 0", null);
        try {
            List<String> old = Arrays.asList(oldCols.getColumnNames());
            StringBuilder sb = new StringBuilder();
            for (String name : newCols.getColumnNames()) {
                if (!old.contains(name))
                    continue;
                if (sb.length() > 0)
                    sb.append(",");
                sb.append("\"").append(name).append("\"");
            }
            return sb.toString();
        } finally {
            newCols.close();
            oldCols.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL("CREATE TABLE feed_data(sl_no INTEGER,feed_user_id TEXT NOT NULL,feed_real_user_id TEXT,feed_id TEXT NOT NULL,feed_user_name TEXT NOT NULL,feed_timestamp INTEGER NOT NULL,feed_reply_count INTEGER DEFAULT 0,feed_advert INTEGER DEFAULT 0,feed_location TEXT,feed_visibility INTEGER DEFAULT 0,feed_type INTEGER NOT NULL,feed_seen INTEGER,feed_seen_count INTEGER DEFAULT 0,feed_text TEXT,feed_metadata TEXT,feed_media_id INTEGER DEFAULT 1,feed_allow_download INTEGER DEFAULT 1,link_id INTEGER ,feed_tagtype INTEGER DEFAULT 0, feed_reaction INTEGER DEFAULT 0, feed_latitude REAL,feed_longitude REAL)");

        // The composite primary key allows one row per feed and viewing user; a second insert for
        // the same pair fails the constraint.
        db.execSQL("CREATE TABLE feed_seen_data(seen_sl INTEGER,seen_feedrow INTEGER NOT NULL REFERENCES feed_data(feed_user_id),seen_feedid TEXT NOT NULL,seen_user_id TEXT NOT NULL,seen_user_name TEXT, seen_time INTEGER NOT NULL,feed_seen_feed_reaction INTEGER DEFAULT 0,PRIMARY KEY (seen_feedid, seen_user_id))");


        db.execSQL("CREATE TABLE location_data(location_name TEXT,status INTEGER NOT NULL,radius INTEGER DEFAULT 2,latitude REAL NOT NULL,longitude REAL NOT NULL)");


        db.execSQL("CREATE TABLE chat_data(chat_sl_no INTEGER,chat_id TEXT,chat_groupid TEXT,sender INTEGER NOT NULL,chat_type INTEGER NOT NULL,chat_timestamp INTEGER NOT NULL,chat_dispatch_timestamp INTEGER NOT NULL,chat_rece_times INTEGER DEFAULT 0,chat_seen_time INTEGER DEFAULT 0,chat_schedule INTEGER DEFAULT 0,chat_expire INTEGER DEFAULT 0,text TEXT,chat_meta TEXT,chat_ifseen INTEGER DEFAULT 0,chat_replay_id INTEGER DEFAULT 1,chat_media_id INTEGER DEFAULT 1)");

        // userid is UNIQUE here and also gets a unique index in createIndexes; sl_id is
        // AUTOINCREMENT, so its values are not reused after rows are deleted.
        db.execSQL("CREATE TABLE user_data(sl_id INTEGER PRIMARY KEY AUTOINCREMENT,userid TEXT UNIQUE,userme INTEGER,follow_type INTEGER DEFAULT 0,user_block_type INTEGER DEFAULT 0,user_type INTEGER DEFAULT 0,name TEXT,number TEXT,timestamp INTEGER,last_update_time INTEGER,lstrec_sl INT DEFAULT 0,status TEXT,device_token TEXT,status_timestamp INTEGER,music_timestamp INTEGER,global_url TEXT,local_url TEXT,music_global TEXT,music_local TEXT,user_chat_not_sound TEXT,user_ringtone_sound TEXT,user_chat_not_light INTEGER DEFAULT 0,user_chat_not_vibration INTEGER DEFAULT 0,user_chat_mute INTEGER DEFAULT 0,user_mute_notificationAlso INTEGER DEFAULT 0,user_call_mute INTEGER DEFAULT 0,user_chat_not_channelId TEXT,user_call_incognito INTEGER DEFAULT 0,user_chat_destro INTEGER DEFAULT 0,user_chat_schedule INTEGER DEFAULT 0,chat_pinned INTEGER DEFAULT 0,chat_hidden INTEGER DEFAULT 0,user_reputation_count INTEGER DEFAULT 0,user_followers_count INTEGER DEFAULT 0,user_following_count INTEGER DEFAULT 0,activity_status INTEGER DEFAULT 2,location_status INTEGER DEFAULT 2,profile_status INT DEFAULT 2,status_status INTEGER DEFAULT 2,music_status INTEGER DEFAULT 2,number_status INTEGER DEFAULT 2,follow_privacy INTEGER DEFAULT 0,nearby_privacy INTEGER DEFAULT 0,chat_privacy INTEGER DEFAULT 0,like_amount INTEGER DEFAULT 0,dislike_amount INTEGER DEFAULT 0,remote_contact INTEGER DEFAULT 0,remote_block INTEGER DEFAULT 0)");

        db.execSQL("CREATE TABLE notification_data(user_id TEXT NOT NULL,timestamp INTEGER NOT NULL,location TEXT,latitude REAL,longitude REAL,not_type INTEGER NOT NULL,not_meta_data TEXT,status INTEGER,seen_status INTEGER DEFAULT 2,text TEXT,image_url TEXT,not_link TEXT)");

        db.execSQL("CREATE TABLE search_data(search_type INTEGER,search_text TEXT,search_timestamp REAL)");

        // One row per group and member pair, enforced by the composite primary key.
        db.execSQL("CREATE TABLE group_members(sl_id INTEGER,groupid TEXT,group_userid TEXT,last_rece_time INT DEFAULT 0,last_seen_time INT DEFAULT 0,member_type INTEGER,member_chat_selfdestro INTEGER DEFAULT 0, PRIMARY KEY (groupid, group_userid))");

        db.execSQL("CREATE TABLE media_info(media_sl_id INTEGER PRIMARY KEY,media_global_uri TEXT UNIQUE,media_local_uri TEXT,media_lite_global TEXT UNIQUE,media_lite_local TEXT,media_time INTEGER NOT NULL,media_size INTEGER DEFAULT 0)");

        db.execSQL("CREATE TABLE replay_data(replay_sl_no INTEGER PRIMARY KEY,replay_userid TEXT,replay_username TEXT,replay_type INTEGER NOT NULL,content_sl INTEGER,content_id TEXT,content_uri TEXT,description TEXT)");


        db.execSQL("CREATE TABLE call_data_table(call_sl_no INTEGER,call_userid TEXT,call_type INTEGER NOT NULL,call_timestamp INTEGER NOT NULL,call_duration INTEGER DEFAULT 0,call_status INTEGER NOT NULL,call_isoffering INTEGER DEFAULT 0)");

        // The seed rows need media_info and replay_data to exist, and createIndexes must run after
        // every table it names has been created.
        insertDefaultMediaInfo(db);
        insertDefaultReplayData(db);
        createIndexes(db, null, null);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {


        // Each block tests only oldVersion, so one upgrade runs every later step in order: from
        // version 7 to 12, the steps for 8, 9, 11 and 12 run.
        if (oldVersion < 2) {
            try {
                // SQLite accepts ADD COLUMN with NOT NULL only when a non-null default is given,
                // so existing rows get 0. If the column already exists, the ALTER fails and is
                // ignored.
                db.execSQL("ALTER TABLE chat_data ADD COLUMN chat_dispatch_timestamp INTEGER NOT NULL DEFAULT 0 ");

            } catch (SQLiteException e) {

            }
        }

        if (oldVersion < 3) {
            // Rebuilds feed_seen_data to the current definition, including its composite primary
            // key; the old rows come across through recreateTable's copy.
            recreateTable(db, "feed_seen_data", "CREATE TABLE feed_seen_data(seen_sl INTEGER,seen_feedrow INTEGER NOT NULL REFERENCES feed_data(feed_user_id),seen_feedid TEXT NOT NULL,seen_user_id TEXT NOT NULL,seen_user_name TEXT, seen_time INTEGER NOT NULL,feed_seen_feed_reaction INTEGER DEFAULT 0,PRIMARY KEY (seen_feedid, seen_user_id))", null);
        }

        if (oldVersion < 4) {

            // Since this block runs only for oldVersion below 4, createIndexes always attempts all
            // the indexes here.
            createIndexes(db, oldVersion, 4);
        }


        if (oldVersion < 5) {

            try {
                db.execSQL("ALTER TABLE feed_data ADD COLUMN feed_reply_count INTEGER DEFAULT 0 ");
            } catch (SQLiteException e) {

            }
        }

        if (oldVersion < 6) {

            try {
                db.execSQL("ALTER TABLE notification_data ADD COLUMN not_meta_data TEXT ");
            } catch (SQLiteException e) {

            }
        }


        if (oldVersion < 7) {

            try {
                db.execSQL("ALTER TABLE feed_data ADD COLUMN link_id INTEGER ");
            } catch (SQLiteException e) {

            }
        }


        if (oldVersion < 8) {

            // When the old notification_data has fewer columns than this definition, the SELECT *
            // copy fails and the shared-column copy runs, so the added columns take their
            // defaults.
            recreateTable(db, "notification_data", "CREATE TABLE notification_data(user_id TEXT NOT NULL,timestamp INTEGER NOT NULL,location TEXT,latitude REAL,longitude REAL,not_type INTEGER NOT NULL,not_meta_data TEXT,status INTEGER,seen_status INTEGER DEFAULT 2,text TEXT,image_url TEXT,not_link TEXT)", null);
        }


        if (oldVersion < 9) {

            try {
                db.execSQL("ALTER TABLE user_data ADD COLUMN nearby_privacy INTEGER DEFAULT 0 ");
            } catch (SQLiteException e) {

            }
        }


        // No step exists for version 10. replay_data is recreated with only the default row 1
        // that onCreate inserts, and every link_id and chat_replay_id is reset to 0.
        if (oldVersion < 11) {


                try {
                    db.execSQL("DROP TABLE IF EXISTS replay_data");
                    db.execSQL("CREATE TABLE replay_data(replay_sl_no INTEGER PRIMARY KEY,replay_userid TEXT,replay_username TEXT,replay_type INTEGER NOT NULL,content_sl INTEGER,content_id TEXT,content_uri TEXT,description TEXT)");
                    insertDefaultReplayData(db);

                    ContentValues values = new ContentValues();
                    values.put("link_id",0);

                    db.update("feed_data",values,null,null);

                    values = new ContentValues();
                    values.put("chat_replay_id", 0);

                    db.update("chat_data", values, null, null);
                } catch (SQLiteException e) {

                }

        }


        // The last step matches version 12, the number passed to the superclass constructor.
        if (oldVersion < 12) {

                try {
                    db.execSQL("ALTER TABLE user_data ADD COLUMN user_following_count INTEGER DEFAULT 0 ");
                } catch (SQLiteException e) {

                }

        }
    }

    /**
     * Drops every table onCreate makes, plus sticker_pack_table and sticker_table, which onCreate
     * does not recreate, then rebuilds through onCreate. IF EXISTS lets each DROP pass when its
     * table is missing.
     */
    void dropAllTables(SQLiteDatabase db) {

        db.execSQL("DROP TABLE IF EXISTS feed_data");
        db.execSQL("DROP TABLE IF EXISTS feed_seen_data");
        db.execSQL("DROP TABLE IF EXISTS location_data");
        db.execSQL("DROP TABLE IF EXISTS chat_data");
        db.execSQL("DROP TABLE IF EXISTS user_data");
        db.execSQL("DROP TABLE IF EXISTS notification_data");
        db.execSQL("DROP TABLE IF EXISTS search_data");
        db.execSQL("DROP TABLE IF EXISTS group_members");
        db.execSQL("DROP TABLE IF EXISTS media_info");
        db.execSQL("DROP TABLE IF EXISTS replay_data");
        db.execSQL("DROP TABLE IF EXISTS call_data_table");
        db.execSQL("DROP TABLE IF EXISTS sticker_pack_table");
        db.execSQL("DROP TABLE IF EXISTS sticker_table");

        onCreate(db);
    }
}
