/*
 * Wraps the sticker SQLite database. Query methods return raw cursors over sticker_table or
 * sticker_pack_table, which callers read through StickerCursor and must close, and write methods
 * insert, update or delete rows through the shared helper. setFavourite and updateLastUsed post a
 * change notice on Sticker.CONTENT_URI afterwards, which is how observing StickerFragment pages
 * learn to reload. One instance is kept in a static field and handed out by getInstance.
 */
package com.welvivia.sticker_view.sticker;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.welvivia.sticker_view.sticker.database.StickerDbHelper;

import java.io.Closeable;

public class StickerManager
{
    /**
     * IF NOT EXISTS makes these statements harmless to run more than once.
     */
    public static final String[] CREATE_INDEX_SQL = {
        "CREATE INDEX IF NOT EXISTS sticker_pack_id_index ON sticker_table (sticker_pack_id);",
        "CREATE INDEX IF NOT EXISTS sticker_sticker_id_index ON sticker_table (_id);",
    };
    static StickerManager instance;
    SQLiteOpenHelper dbHelper;

    /**
     * The constructor itself replaces the static instance, so building one directly also swaps the
     * shared object.
     */
    public StickerManager(Context context)
    {
        dbHelper = StickerDbHelper.getInstance(context);
        instance = this;
    }

    /**
     * Creates the instance on first use; later calls return that instance and ignore the context
     * passed in.
     */
    public static StickerManager getInstance(Context context)
    {
        if (instance == null)
            new StickerManager(context);
        return instance;
    }

    public static void notifyStickerChanged(Context context)
    {
        // notify sticker changed
        context.getContentResolver().notifyChange(StickerManager.Sticker.CONTENT_URI, null);
    }

    public Cursor queryRecentStickers()
    {
        // Only stickers with a nonzero last_used time, newest first, at most 30 rows.
        return dbHelper.getReadableDatabase().query("sticker_table",
                null,
                "last_used != ? ",
                new String[]{String.valueOf(0)},
                null,
                null,
                "last_used DESC ",
                String.valueOf(30)
        );
    }

    public Cursor queryStickerByPackAndName(long localId, String name)
    {
        return dbHelper.getReadableDatabase().query("sticker_table",
                null,
                "sticker_pack_id =? AND sticker_name =? ",
                new String[]{String.valueOf(localId), name},
                null,
                null,
                null
        );
    }

    /**
     * A pack is identified by its authority together with its authority sticker id, the same pair
     * that forms sticker_pack_key on insert.
     */
    public Cursor queryStickerPack(String authority, String authorityId)
    {
        return dbHelper.getReadableDatabase().query("sticker_pack_table",
                null,
                "authority =? AND sticker_authority_sticker_id =? ",
                new String[]{authority, authorityId},
                null,
                null,
                null
        );
    }

    /**
     * localId is the pack row id as text; rows come back in ascending _id order.
     */
    public Cursor queryStickersByPack(String localId)
    {
        return dbHelper.getReadableDatabase().query("sticker_table",
                null,
                "sticker_pack_id = ? ",
                new String[]{localId},
                null,
                null,
                "_id ASC "
        );
    }

    /**
     * Passing false selects the stickers whose flag is 0.
     */
    public Cursor queryFavouriteStickers(boolean isFavourite)
    {
        return dbHelper.getReadableDatabase().query("sticker_table",
                null,
                "sticker_favourite = ? ",
                new String[]{String.valueOf(isFavourite ? 1 : 0)},
                null,
                null,
                null
        );
    }

    /**
     * Favourite and last_used are not written, so the new row takes their column defaults; the
     * dialog sets the favourite afterwards with setFavourite. Returns the new row id, or -1 when
     * SQLite rejects the insert.
     */
    public long insertSticker(StickerItem sticker, boolean onConflictColumnPackName)
    {
        ContentValues values = new ContentValues();
        values.put("sticker_pack_id", sticker.packId);
        values.put("sticker_authority_sticker_id", sticker.authorityStickerId);
        values.put("sticker_name", sticker.name);
        values.put("sticker_emoji", sticker.emoji);
        values.put("file_path", sticker.filePath);
        return dbHelper.getWritableDatabase().insert("sticker_table", null, values);
    }

    /**
     * sticker_pack_key joins the authority and the authority sticker id with an underscore, so
     * authority a and id 7 give a_7. sticker_pack_installed is 1 only when isLocal is true.
     */
    public long insertStickerPack(StickerPack pack, boolean downloaded, boolean isLocal)
    {
        ContentValues values = new ContentValues();
        values.put("authority", pack.authority);
        values.put("sticker_authority_sticker_id", pack.authorityStickerId);
        values.put("sticker_pack_key", pack.authority + "_" + pack.authorityStickerId);
        values.put("sticker_pack_title", pack.title);
        values.put("sticker_pack_author", pack.author);
        values.put("sticker_pack_installed", (isLocal ? 1 : 0));
        values.put("file_path", pack.filePath);
        values.put("pack_icon", pack.iconUri);
        values.put("pack_version", pack.version);
        return dbHelper.getWritableDatabase().insert("sticker_pack_table", null, values);
    }

    /**
     * Rows are matched by the authority and authorityId arguments, not by the pack's fields, so
     * the same call can move a pack to new key values. Returns the number of rows changed.
     */
    public long updateStickerPack(StickerPack pack, boolean isOnline, boolean isLocal, String authority, String authorityId)
    {
        ContentValues values = new ContentValues();
        values.put("authority", pack.authority);
        values.put("sticker_authority_sticker_id", pack.authorityStickerId);
        values.put("sticker_pack_key", pack.authority + "_" + pack.authorityStickerId);
        values.put("sticker_pack_title", pack.title);
        values.put("sticker_pack_author", pack.author);
        values.put("sticker_pack_installed", (isLocal ? 1 : 0));
        values.put("file_path", pack.filePath);
        values.put("pack_icon", pack.iconUri);
        values.put("pack_version", pack.version);
        return dbHelper.getWritableDatabase().update("sticker_pack_table",
                values,
                "authority =? AND sticker_authority_sticker_id =?  ",
                new String[]{authority, authorityId}
            );
    }

    /**
     * Removes the pack's stickers before the pack row, matching the pack by its rowid. Returns
     * true only when both deletes removed something, so a pack with no stickers reports false even
     * though its row is gone.
     */
    public boolean deleteStickerPack(long localId)
    {
        int i = dbHelper.getWritableDatabase().delete("sticker_table",
                "sticker_pack_id =? ",
                new String[]{String.valueOf(localId)}
        );
        int j = dbHelper.getWritableDatabase().delete("sticker_pack_table",
                "sticker_pack_table.rowid =? ",
                new String[]{String.valueOf(localId)}
        );
        return i > 0 && j > 0;
    }

    public int deleteStickersByPack(long localId)
    {
        return dbHelper.getWritableDatabase().delete("sticker_table",
                "sticker_pack_id =? ",
                new String[]{String.valueOf(localId)}
        );
    }

    /**
     * The change notice is posted even when no row matched; the result tells whether one did.
     */
    public boolean setFavourite(Context context, long stickerId, int fav)
    {
        ContentValues values = new ContentValues();
        values.put("sticker_favourite", fav);
        long result = dbHelper.getWritableDatabase().update("sticker_table",
                values,
                "_id =? ",
                new String[]{String.valueOf(stickerId)}
            );
        notifyStickerChanged(context);
        return result > 0;
    }

    public boolean updateLastUsed(Context context, long stickerId)
    {
        ContentValues values = new ContentValues();
        // Wall-clock milliseconds, so a larger value is more recent, which queryRecentStickers
        // sorts on; rows left at 0 stay out of the recent list.
        values.put("last_used", System.currentTimeMillis());
        long result = dbHelper.getWritableDatabase().update("sticker_table",
                values,
                "_id =? ",
                new String[]{String.valueOf(stickerId)}
        );
        notifyStickerChanged(context);
        return result > 0;
    }

    /**
     * Reads StickerItem objects from a cursor of sticker_table rows and closes that cursor; it can
     * be used in try-with-resources.
     */
    public static final class StickerCursor implements Closeable
    {
        private final Cursor cursor;

        public StickerCursor(Cursor cursor)
        {
            this.cursor = cursor;
        }

        /**
         * Reads the current row without moving. getColumnIndexOrThrow throws
         * IllegalArgumentException when a column is missing, for example when the cursor comes
         * from the pack table.
         */
        public StickerItem readSticker()
        {
            return new StickerItem(
                    cursor.getLong(cursor.getColumnIndexOrThrow("sticker_pack_id")),
                    cursor.getLong(cursor.getColumnIndexOrThrow("sticker_authority_sticker_id")),
                    cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("sticker_favourite")),
                    cursor.getString(cursor.getColumnIndexOrThrow("sticker_emoji")),
                    cursor.getString(cursor.getColumnIndexOrThrow("file_path")),
                    cursor.getString(cursor.getColumnIndexOrThrow("sticker_name"))
            );
        }

        @Override
        public void close()
        {
            if (cursor != null)
                cursor.close();
        }

        /**
         * Moves forward first, so a fresh cursor yields its first row; null means either a null
         * cursor or no more rows.
         */
        public StickerItem readNextSticker()
        {
            return cursor != null && cursor.moveToNext() ? readSticker() : null;
        }
    }

    private static abstract class StickerProvider extends ContentProvider
    {
        @Override
        public boolean onCreate(){return false;}

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder){return null;}

        @Override
        public String getType(Uri uri){return null;}

        @Override
        public Uri insert(Uri uri, ContentValues values){return null;}

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs){return 0;}

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs){return 0;}
    }

    /**
     * Holds the URI used for change notices and for observer registration.
     */
    public static class Sticker extends StickerProvider{
        public static final Uri CONTENT_URI =    Uri.parse("content://com.welvivia.aroundme.database.sticker");
    }
}
