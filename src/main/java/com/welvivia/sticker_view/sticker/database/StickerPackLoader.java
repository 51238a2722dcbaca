/*
 * Reads rows from the pack table and turns each one into a StickerPack. readPack maps the row
 * under the cursor. loadPackById uses it for a single pack, and queryPacks with loadInBackground
 * use it to build the list the loader delivers. That list holds either all packs or only those
 * whose installed column equals 1. Every read goes through the shared StickerDbHelper instance.
 */
package com.welvivia.sticker_view.sticker.database;

import static com.welvivia.sticker_view.sticker.database.StickerDbHelper.KEY_AUTHORITY;
import static com.welvivia.sticker_view.sticker.database.StickerDbHelper.KEY_FILE_PATH;
import static com.welvivia.sticker_view.sticker.database.StickerDbHelper.KEY_ID;
import static com.welvivia.sticker_view.sticker.database.StickerDbHelper.KEY_PACK_AUTHOR;
import static com.welvivia.sticker_view.sticker.database.StickerDbHelper.KEY_PACK_ICON;
import static com.welvivia.sticker_view.sticker.database.StickerDbHelper.KEY_PACK_INSTALLED;
import static com.welvivia.sticker_view.sticker.database.StickerDbHelper.KEY_PACK_TITLE;
import static com.welvivia.sticker_view.sticker.database.StickerDbHelper.KEY_PACK_VERSION;
import static com.welvivia.sticker_view.sticker.database.StickerDbHelper.KEY_STICKER_AUTHORITY_STICKER_ID;
import static com.welvivia.sticker_view.sticker.database.StickerDbHelper.TABLE_PACK;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welvivia.sticker_view.sticker.StickerManager;
import com.welvivia.sticker_view.sticker.StickerPack;

import java.util.ArrayList;

/**
 * Async loader for packs data. Does the db query and converts the models.
 */
public class StickerPackLoader extends androidx.loader.content.AsyncTaskLoader<ArrayList<StickerPack>> {

    /**
     * Set once in the constructor and applied on every background load.
     */
    boolean installedOnly;

    public StickerPackLoader(Context context, boolean installedOnly) {
        super(context);
        this.installedOnly = installedOnly;

        // make sure the sticker manager is created
        StickerManager.getInstance(context);
    }

    /**
     * Reads the row the cursor is positioned on and neither moves nor closes the cursor.
     * getColumnIndexOrThrow throws when a column is missing, so the cursor must carry every pack
     * column; the null projections in this class supply them all.
     */
    public static StickerPack readPack(Cursor cursor) {
        StickerPack stickerPack = new StickerPack();
        stickerPack.title = cursor.getString(cursor.getColumnIndexOrThrow(KEY_PACK_TITLE));
        stickerPack.authority = cursor.getString(cursor.getColumnIndexOrThrow(KEY_AUTHORITY));
        stickerPack.authorityStickerId = cursor.getLong(cursor
                .getColumnIndexOrThrow(KEY_STICKER_AUTHORITY_STICKER_ID));
        stickerPack.count = cursor.getInt(cursor
                .getColumnIndexOrThrow(KEY_PACK_INSTALLED));
        stickerPack.localId = cursor.getLong(cursor.getColumnIndexOrThrow(KEY_ID));
        stickerPack.authorityStickerId = cursor
                .getLong(cursor.getColumnIndexOrThrow(KEY_STICKER_AUTHORITY_STICKER_ID));
        stickerPack.filePath = cursor.getString(cursor
                .getColumnIndexOrThrow(KEY_FILE_PATH));
        stickerPack.iconUri = cursor.getString(cursor
                .getColumnIndexOrThrow(KEY_PACK_ICON));
        stickerPack.author = cursor.getString(cursor
                .getColumnIndexOrThrow(KEY_PACK_AUTHOR));
        stickerPack.version = cursor.getInt(cursor
                .getColumnIndexOrThrow(KEY_PACK_VERSION));
        return stickerPack;
    }

    public static StickerPack loadPackById(Context context, long id) {
        SQLiteDatabase db = StickerDbHelper.getInstance(context).getReadableDatabase();
        // In SQLite an INTEGER PRIMARY KEY column is an alias of rowid, so matching rowid matches
        // the _id value that readPack puts into localId.
        Cursor cursor = db.query(TABLE_PACK, null, "sticker_pack_table.rowid =? ", new String[]{String.valueOf(id)}, null, null, null);
        try {
            // Returns null when no row has that id. The finally block closes the cursor on both
            // the return and the exception path.
            if (cursor.moveToNext()) {
                return readPack(cursor);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The caller owns the returned cursor and must close it. With installedOnly, the bound
     * argument is the string "1", which the column's INTEGER affinity compares as the number 1.
     * Without it, every pack row is returned.
     */
    public static Cursor queryPacks(Context context, boolean installedOnly) {
        SQLiteDatabase db = StickerDbHelper.getInstance(context).getReadableDatabase();
        return db.query(TABLE_PACK, null,
                installedOnly ? KEY_PACK_INSTALLED + " = ? " : null,
                installedOnly ? new String[]{String.valueOf(1)} : null,
                null, null, null);
    }

    @Override
    public ArrayList<StickerPack> loadInBackground() {
        ArrayList<StickerPack> packs = new ArrayList<>();
        Cursor cursor = queryPacks(getContext(), installedOnly);
        try {
            while (cursor.moveToNext()) {
                StickerPack pack = readPack(cursor);
                packs.add(pack);
            }
        } finally {
            cursor.close();
        }
        return packs;
    }
}
