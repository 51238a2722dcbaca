/*
 * Stores sticker packs and their stickers in a local SQLite database that this helper creates and
 * migrates. Callers share one helper from getInstance. onCreate builds the pack table, then the
 * sticker table, then runs the statements in StickerManager.CREATE_INDEX_SQL. Sticker rows point
 * at their pack through the sticker pack id column, and onUpgrade brings databases from older
 * schema versions up to the current one.
 */
package com.welvivia.sticker_view.sticker.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.welvivia.sticker_view.sticker.StickerManager;

/**
 * Database helper used to load/save data regarding stickers.
 */
public class StickerDbHelper extends SQLiteOpenHelper {

    /**
     * Column names are public so that queries and cursor reads elsewhere use the same names as the
     * create statements.
     */
    public static final String KEY_FILE_PATH = "file_path";
    public static final String KEY_PACK_ICON = "pack_icon";
    public static final String KEY_PACK_INSTALLED = "sticker_pack_installed";
    public static final String KEY_PACK_VERSION = "pack_version";
    public static final String KEY_ID = BaseColumns._ID;
    public static final String KEY_LAST_USED = "last_used";
    public static final String KEY_FAVOURITE = "sticker_favourite";
    public static final String KEY_PACK_AUTHOR = "sticker_pack_author";
    public static final String KEY_PACK_TITLE = "sticker_pack_title";
    public static final String KEY_PACK_KEY = "sticker_pack_key";
    public static final String KEY_STICKER_AUTHORITY_STICKER_ID = "sticker_authority_sticker_id";
    public static final String KEY_STICKER_PACK_ID = "sticker_pack_id";
    public static final String KEY_EMOJI = "sticker_emoji";
    public static final String KEY_AUTHORITY = "authority";

    public static final String TABLE_STICKER = "sticker_table";
    public static final String TABLE_PACK = "sticker_pack_table";

    private static final String KEY_STICKER_NAME = "sticker_name";

    /**
     * Raising this number makes the platform call onUpgrade with the stored old version the next
     * time the database is opened. onCreate only runs for a database file that does not exist yet.
     */
    private static final int DATABASE_VERSION = 4;

    private static final String DATABASE_NAME = "sticker.db";

    private static final String DATABASE_CREATE_PACK_TABLE = "CREATE TABLE " + TABLE_PACK + " ("
            + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + KEY_AUTHORITY + " TEXT NOT NULL, "
            + KEY_STICKER_AUTHORITY_STICKER_ID + " TEXT NOT NULL, "
            + KEY_PACK_KEY + " TEXT NOT NULL, "
            + KEY_PACK_TITLE + " TEXT NOT NULL, "
            + KEY_PACK_AUTHOR + " TEXT NOT NULL, "
            + KEY_PACK_INSTALLED + " INTEGER NOT NULL DEFAULT 0, "
            + KEY_PACK_VERSION + " INTEGER NOT NULL DEFAULT 0, "
            + KEY_FILE_PATH + " TEXT , "
            + KEY_PACK_ICON + " TEXT "
            + ")";

    /**
     * The UNIQUE clause with ON CONFLICT IGNORE silently skips an insert that repeats an existing
     * pack id and sticker name pair instead of failing. Adding a pack's stickers again therefore
     * leaves one row per name.
     */
    private static final String DATABASE_CREATE_STICKER_TABLE = "CREATE TABLE " + TABLE_STICKER + " ("
            + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + KEY_STICKER_PACK_ID + " INTEGER NOT NULL , "
            + KEY_STICKER_AUTHORITY_STICKER_ID + " INTEGER NOT NULL, "
            + KEY_FAVOURITE + " INTEGER NOT NULL DEFAULT 0 , "
            + KEY_STICKER_NAME + " TEXT NOT NULL, "
            + KEY_FILE_PATH + " TEXT NOT NULL, "
            + KEY_EMOJI + " TEXT NOT NULL, "
            + KEY_LAST_USED + " INTEGER, "
            + "UNIQUE(" + KEY_STICKER_PACK_ID + ", " + KEY_STICKER_NAME + ") ON CONFLICT IGNORE"

            + ")";
    public static StickerDbHelper instance;

    public StickerDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Builds the helper on the first call and returns that same object to every later caller, so
     * all of them share one opened database.
     */
    public static StickerDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new StickerDbHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE_PACK_TABLE);

        db.execSQL(DATABASE_CREATE_STICKER_TABLE);

        // These statements run only after both tables exist, so they can refer to either one.
        for (String cql : StickerManager.CREATE_INDEX_SQL) {
            db.execSQL(cql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // From version 1, both tables are dropped and rebuilt at the current schema, and the two
        // ALTER statements below then fail on columns that already exist. From version 2, both
        // columns are added. From version 3, only the favourite column is added.
        if (oldVersion == 1) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_PACK);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_STICKER);
            onCreate(db);
        }
        if (oldVersion < 3) {
            // The empty catch lets the upgrade go on when the column is already present, as
            // happens after the rebuild above.
            try {
                db.execSQL("ALTER TABLE " + TABLE_STICKER + " ADD COLUMN " + KEY_STICKER_AUTHORITY_STICKER_ID + " INTEGER NOT NULL DEFAULT 0");
            } catch (SQLiteException sqe) {
            }
        }
        if (oldVersion < 4) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_STICKER + " ADD COLUMN " + KEY_FAVOURITE + " INTEGER NOT NULL DEFAULT 0");
            } catch (SQLiteException sqe) {
            }
        }
    }
}
