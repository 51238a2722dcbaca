/*
 * Stores and reads feed posts in the local SQLite database. Each feed_data row is joined with its
 * media_info and replay_data rows, and with user_data for some queries, then mapped into
 * GroupFeedData through readFeedFromCursor and cursorToFeeds. Deleting feeds first removes their
 * media files and rows. It then records the feed ids in shared preferences as one string joined by
 * "<<>>". loadSeenIds parses that string and caches it in the static cachedSeenIds until
 * saveCachedFeedIds clears it. Most helpers are static and reach the database through
 * LocalDatabase on each call, but the instance delete methods use the database held by a FeedStore
 * from getInstance or the constructor.
 */
package com.welvivia.aroundme.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import androidx.work.Data;

import com.welvivia.aroundme.MainServiceThread;
import com.welvivia.aroundme.Managers.JobManagers.MainJobService;
import com.welvivia.aroundme.OtherClasses.DataTypes.ChatReplyData;
import com.welvivia.aroundme.OtherClasses.DataTypes.FeedSeenData;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupFeedData;
import com.welvivia.aroundme.OtherClasses.DataTypes.LocationData;
import com.welvivia.aroundme.OtherClasses.callbacks.StringListener;
import com.welvivia.aroundme.loaders.UserListLoader;
import com.welvivia.aroundme.util.MessageFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("ALL")
public class FeedStore {

    public static String SEPARATOR = "::";
    public static String resolutionKey = "reso";
    public static String contentDurationKey = "content_duration";
    public static String feedTextFontKey = "feedTextFont";
    public static String feedBgColorKey = "feedBGColor";

    /**
     * sortClause turns each constant into the ORDER BY text for feed_seen or feed_timestamp.
     */
    public enum FeedSortOrder {FEED_SEEN_STATUS_ASC, FEED_SEEN_STATUS_DESC, TIMESTAMP_ASC, TIMESTAMP_DESC}

    /**
     * In-memory copy of the id set stored in preferences, shared by every caller; null means
     * loadSeenIds must parse the preference again.
     */
    static HashSet<String> cachedSeenIds;
    SQLiteDatabase database;
    /**
     * Lazily built by getInstance and dropped by clearInstance.
     */
    static FeedStore instance;
    /**
     * Null until getCacheTimestamp reads the preference or setCacheTimestamp writes it.
     */
    static Long cachedTimestamp;


    /**
     * The writable database is taken once here and used by the instance delete methods.
     */
    public FeedStore(Context iContext) {

        database = LocalDatabase.getHelper(iContext).getWritableDatabase();
    }

    /**
     * iKey is pasted into the WHERE text as a column expression, such as "feed_id", "feed_user_id"
     * or "feed_data.rowid", and only iValue is bound. There is no user_data join, so cursorToFeeds
     * is called with isJoinWithUser false.
     */
    static ArrayList<GroupFeedData> queryFeedsByColumn(Context iContext, String iKey, String iValue) {


        // readFeedFromCursor reads the rowid through the alias rowID, so the alias must stay in
        // every feed query.
        Cursor cursor = LocalDatabase.getHelper(iContext).getReadableDatabase().rawQuery("SELECT *,feed_data.rowid AS rowID FROM feed_data LEFT JOIN media_info ON feed_data.feed_media_id = media_info.rowid LEFT JOIN replay_data ON feed_data.link_id = replay_data.replay_sl_no WHERE " + iKey + " =? ", new String[]{iValue});
        ArrayList<GroupFeedData> retVal = cursorToFeeds(iContext, cursor, false, null);
        cursor.close();
        return retVal;
    }

    /**
     * Merges toRemove into the stored id set and restamps the time, so each save restarts the
     * one-day window. For example, a save 25 hours after the last one stores only toRemove, while
     * a save 2 hours later keeps the old ids as well.
     */
    static void saveCachedFeedIds(Context iContext, HashSet<String> toRemove) {
        HashSet xsavedSeenIdHashSet;

        // the saved ids are dropped once they are older than a day
        if (PrefHelper.getLong2(iContext, PrefHelper.KEY_LAST_DELETED_FEED_TIME, 0L) + 86400000L < System.currentTimeMillis()) {
            xsavedSeenIdHashSet = new HashSet<>();
        } else {
            // This may be the cached set itself, so addAll also changes cachedSeenIds until that
            // is cleared below.
            xsavedSeenIdHashSet = loadSeenIds(iContext);
        }
        xsavedSeenIdHashSet.addAll(toRemove);
        String[] array = (String[]) xsavedSeenIdHashSet.toArray(new String[xsavedSeenIdHashSet.size()]);
        StringBuilder dataSerialized = new StringBuilder();


        // Each id is followed by "<<>>", so a set {a, b} may be stored as "a<<>>b<<>>".
        // String.split drops the trailing empty piece when loading. An empty set stores "", which
        // loads back as a set holding one empty string.
        for (int i = 0; i < array.length; i++) {
            dataSerialized.append(array[i]).append("<<>>");

        }

        PrefHelper.putString2(iContext, PrefHelper.KEY_SERIALIZED_REMOVED_FEED, dataSerialized.toString());
        PrefHelper.putLong2(iContext, PrefHelper.KEY_LAST_DELETED_FEED_TIME, System.currentTimeMillis());
        // Clearing the cache makes the next loadSeenIds parse the string just written.
        FeedStore.cachedSeenIds = null;
    }

    /**
     * Only the context of the first call is used; later contexts are ignored until clearInstance
     * resets the singleton.
     */
    public static FeedStore getInstance(Context iContext) {

        FeedStore xThis = instance;
        if (xThis == null) {
            instance = new FeedStore(iContext);
        }
        return instance;


    }

    /**
     * Returns the rowid from SQLiteDatabase.insert, which is -1 when the insert fails.
     * feedData.loc must be non-null because its fields are read. A null feedID is stored as
     * "null_" plus a random lowercase string, so such rows still get differing feed_id values.
     */
    static public long insertFeed(Context iContext, GroupFeedData feedData) {

        SQLiteDatabase db = LocalDatabase.getHelper(iContext).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("sl_no", feedData.sl);
        cv.put("feed_user_id", feedData.userid);
        cv.put("feed_real_user_id", feedData.realUserId);
        cv.put("feed_id", feedData.feedID != null ? feedData.feedID : "null_" + MessageFormatter.randomLowerString());
        cv.put("feed_user_name", feedData.username);
        cv.put("feed_timestamp", feedData.timestamp);
        cv.put("feed_type", feedData.type);
        cv.put("feed_tagtype", feedData.tagType);
        cv.put("feed_allow_download", feedData.allowdownload);
        cv.put("feed_seen", feedData.ifseen);
        cv.put("feed_text", feedData.text);
        cv.put("feed_visibility", feedData.visibility);
        cv.put("feed_metadata", feedData.metaData);
        cv.put("feed_media_id", feedData.media_id);
        cv.put("feed_location", feedData.loc.location_name);
        cv.put("feed_latitude", feedData.loc.latitude);
        cv.put("feed_longitude", feedData.loc.longitude);
        cv.put("link_id", feedData.linkId);

        // With a null count the column is left out of the insert, so it keeps whatever default the
        // table gives it.
        if (feedData.replyCount != null) {
            cv.put("feed_reply_count", feedData.replyCount);
        }


        long rowId = db.insert("feed_data", null, cv);

        return rowId;


    }

    /**
     * Updating the static field as well lets getCacheTimestamp return the new value without
     * reading preferences.
     */
    static public void setCacheTimestamp(Context iContext, long timestamp) {

        PrefHelper.putLong2(iContext, PrefHelper.KEY_FEED_PERSISTENCE_TIME, timestamp);
        cachedTimestamp = timestamp;

    }

    /**
     * The addition happens inside a single UPDATE, so a negative count lowers the value. A NULL
     * feed_reply_count stays NULL, since NULL + n is NULL in SQLite. Returns the number of rows
     * changed, which is 0 for an unknown feedId.
     */
    public static int incrementReplyCount(Context iContext, String feedId, int count) {

        SQLiteStatement statement = LocalDatabase.getHelper(iContext).getWritableDatabase().compileStatement("UPDATE feed_data SET feed_reply_count = feed_reply_count + ? WHERE feed_id =? ");
        statement.bindLong(1, count);
        statement.bindString(2, feedId);
        int updated = statement.executeUpdateDelete();
        statement.close();
        return updated;

    }

    /**
     * Packs the feed into WorkManager Data and enqueues it through MainJobService. The "text"
     * entry carries the feed id, not the feed text, and "rowId" carries sl. The local row is then
     * updated by feedRow, the real rowid, to feed_seen 3.
     */
    public static void queueFeedUpload(Context iContext, GroupFeedData feedData) {


        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putString("userid", feedData.userid);
        dataBuilder.putInt("type", 100);
        dataBuilder.putInt("status", 3);
        dataBuilder.putLong("rowId", feedData.sl);
        dataBuilder.putString("text", feedData.feedID);

        MainJobService.enqueue(iContext, null, dataBuilder.build(), feedData.feedID, null);

        setSeenStatus(iContext, feedData.feedRow, 3);


    }

    /**
     * Returns the number of rows updated, not an id. Because rowid is unique, this is 0 or 1.
     */
    public static long updateFeedIdAndSeen(Context iContext, long rowId, String feedId, int status) {

        ContentValues cv = new ContentValues();
        cv.put("feed_id", feedId);
        cv.put("feed_seen", status);

        long id = LocalDatabase.getHelper(iContext).getWritableDatabase().update("feed_data", cv, "feed_data.rowid =?", new String[]{String.valueOf(rowId)});
        return id;
    }

    /**
     * Overwrites feed_seen_count for every row with this feed_id and returns how many rows
     * matched.
     */
    public static int setSeenCount(Context iContext, String feedId, int seenCount) {

        ContentValues cv = new ContentValues();
        cv.put("feed_seen_count", seenCount);

        return LocalDatabase.getHelper(iContext).getWritableDatabase().update("feed_data", cv, "feed_id =? ", new String[]{feedId});


    }

    /**
     * Matches by rowid, so at most one row changes. The return value tells whether it existed.
     */
    public static int setSeenStatus(Context iContext, long rowId, int seenStatus) {


        ContentValues cv = new ContentValues();
        cv.put("feed_seen", seenStatus);
        return LocalDatabase.getHelper(iContext).getWritableDatabase().update("feed_data", cv, "feed_data.rowid =? ", new String[]{String.valueOf(rowId)});

    }

    public static void markSeen(Context iContext, long row_id, int seenState) {
        FeedStore.setSeenStatus(iContext, row_id, seenState);

    }

    /**
     * Returns the number of rows updated, which is 0 when row_id does not exist.
     */
    public static int setReaction(Context iContext, long row_id, int reaction) {
        ContentValues cv = new ContentValues();
        SQLiteDatabase db = LocalDatabase.getHelper(iContext).getWritableDatabase();
        cv.put("feed_reaction", reaction);
        return db.update("feed_data", cv, "feed_data.rowid  =? ", new String[]{String.valueOf(row_id)});

    }

    /**
     * With a count, the update doubles as the existence test, since it reports whether any row
     * matched. With a null count the method only looks the id up and changes nothing.
     */
    public static boolean setReplyCountOrExists(Context iContext, String feedId, Integer replyCount) {

        boolean exists = false;
        if (replyCount != null) {
            ContentValues cv = new ContentValues();
            cv.put("feed_reply_count", replyCount);
            exists = LocalDatabase.getHelper(iContext).getReadableDatabase().update("feed_data", cv, "feed_id = ?", new String[]{feedId}) > 0;
        } else {
            Cursor cursor = LocalDatabase.getHelper(iContext).getReadableDatabase().rawQuery(" select feed_id  from feed_data where feed_id = ?", new String[]{feedId});
            if (cursor.getCount() == 0) {
                exists = false;
            } else {
                exists = true;
            }
            cursor.close();

        }
        return exists;

    }


    /**
     * The next getInstance then builds a fresh FeedStore, which fetches the writable database
     * again.
     */
    public static void clearInstance() {
        instance = null;
    }

    /**
     * Reads the cursor's current row without moving it. getColumnIndexOrThrow throws
     * IllegalArgumentException when a column is absent, so the cursor must include the media_info
     * and replay_data columns and the rowID alias. Columns left NULL by the LEFT JOINs read as 0
     * or null.
     */
    public static GroupFeedData readFeedFromCursor(Cursor cursor) {

        GroupFeedData feedData = new GroupFeedData();


        feedData.feedRow = cursor.getLong(cursor.getColumnIndexOrThrow("rowID"));
        feedData.feedID = cursor.getString(cursor.getColumnIndexOrThrow("feed_id"));
        feedData.sl = cursor.getLong(cursor.getColumnIndexOrThrow("sl_no"));
        feedData.mediaSize = cursor.getLong(cursor.getColumnIndexOrThrow("media_size"));
        feedData.media_id = cursor.getLong(cursor.getColumnIndexOrThrow("media_sl_id"));
        feedData.userid = cursor.getString(cursor.getColumnIndexOrThrow("feed_user_id"));
        feedData.realUserId = cursor.getString(cursor.getColumnIndexOrThrow(("feed_real_user_id")));
        feedData.username = cursor.getString(cursor.getColumnIndexOrThrow("feed_user_name"));
        feedData.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("feed_timestamp"));
        feedData.type = cursor.getInt(cursor.getColumnIndexOrThrow("feed_type"));
        feedData.reactStatus = cursor.getInt(cursor.getColumnIndexOrThrow("feed_reaction"));
        feedData.tagType = cursor.getInt(cursor.getColumnIndexOrThrow("feed_tagtype"));
        feedData.visibility = cursor.getInt(cursor.getColumnIndexOrThrow("feed_visibility"));
        feedData.allowdownload = cursor.getInt(cursor.getColumnIndexOrThrow("feed_allow_download"));
        feedData.ifseen = cursor.getInt(cursor.getColumnIndexOrThrow("feed_seen"));
        feedData.feedSeenCount = cursor.getInt(cursor.getColumnIndexOrThrow("feed_seen_count"));
        feedData.replyCount = cursor.getInt(cursor.getColumnIndexOrThrow("feed_reply_count"));
        feedData.text = cursor.getString(cursor.getColumnIndexOrThrow("feed_text"));
        feedData.metaData = cursor.getString(cursor.getColumnIndexOrThrow("feed_metadata"));
        feedData.uri = cursor.getString(cursor.getColumnIndexOrThrow("media_local_uri"));

        // A missing local uri, or one stored as the text "null", falls back to media_global_uri.
        if (feedData.uri == null || feedData.uri.equals("null")) {
            feedData.uri = cursor.getString(cursor.getColumnIndexOrThrow("media_global_uri"));
        }
        feedData.semi_uri = cursor.getString(cursor.getColumnIndexOrThrow("media_lite_local"));

        feedData.latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("feed_latitude"));
        feedData.longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("feed_longitude"));
        feedData.location = cursor.getString(cursor.getColumnIndexOrThrow("feed_location"));

        // loc is rebuilt from the separate columns, with the location name passed to setProvider.
        feedData.loc = new LocationData();
        feedData.loc.setProvider(feedData.location);
        feedData.loc.setLatitude(feedData.latitude);
        feedData.loc.setLongitude(feedData.longitude);
        feedData.linkId = cursor.getLong(cursor.getColumnIndexOrThrow("link_id"));

        // getLong reads a NULL link_id as 0, so feedLinkData is filled only for rows linked to a
        // replay_data row.
        if (feedData.linkId != null && feedData.linkId > 0) {
            feedData.feedLinkData = new ChatReplyData();
            feedData.feedLinkData.type = (cursor.getInt(cursor.getColumnIndexOrThrow("replay_type")));
            feedData.feedLinkData.description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
            feedData.feedLinkData.userName = cursor.getString(cursor.getColumnIndexOrThrow("replay_username"));
            feedData.feedLinkData.userID = cursor.getString(cursor.getColumnIndexOrThrow("replay_userid"));
            feedData.feedLinkData.content_ID = cursor.getString(cursor.getColumnIndexOrThrow("content_id"));
            feedData.feedLinkData.content_sl = cursor.getLong(cursor.getColumnIndexOrThrow("content_sl"));
            feedData.feedLinkData.contentUri = cursor.getString(cursor.getColumnIndexOrThrow("content_uri"));
        }


        return feedData;
    }

    /**
     * Reads all remaining rows and leaves the cursor open. With isJoinWithUser the cursor must
     * also hold user_data columns. A row whose user columns are absent, or whose user_id is null,
     * triggers a loadUserWithDefaults for the poster's id.
     */
    static public ArrayList<GroupFeedData> cursorToFeeds(Context context, Cursor cursor, boolean isJoinWithUser, StringListener listener) {
        ArrayList<GroupFeedData> feedDataList = new ArrayList<>();

        while (cursor.moveToNext()) {

            GroupFeedData feedData = readFeedFromCursor(cursor);

            if (isJoinWithUser) {
                // readUser throws IllegalArgumentException when the user columns are absent, and a
                // null user_id is turned into the same exception so that both cases take one path.
                try {
                    feedData.userData = UserListLoader.readUser(cursor, true);
                    if (feedData.userData.user_id == null) {
                        throw new IllegalArgumentException();
                    }
                } catch (IllegalArgumentException exception) {
                    // The feed is still added to the list; the missing user is handed to
                    // MainServiceThread to load.
                    MainServiceThread.loadUserWithDefaults(context, feedData.userid, feedData.userData.type, null, null);
                }
            }
            feedDataList.add(feedData);


        }
        return feedDataList;
    }

    /**
     * Each of the four constants has a case, so the result is null only if a constant is added
     * without one. A null order throws NullPointerException at the switch. queryFeedsByUser treats
     * a null result as "no query".
     */
    static String sortClause(FeedSortOrder order) {
        String sortClause = null;
        switch (order) {
            case FEED_SEEN_STATUS_ASC:
                sortClause = "feed_seen ASC";
                break;
            case FEED_SEEN_STATUS_DESC:
                sortClause = "feed_seen DESC";
                break;
            case TIMESTAMP_ASC:
                sortClause = "feed_timestamp ASC";
                break;
            case TIMESTAMP_DESC:
                sortClause = "feed_timestamp DESC";
                break;

        }
        return sortClause;
    }

    /**
     * Returns null, not an empty list, when feedIds is empty. Otherwise it builds one placeholder
     * per id, e.g. three ids give IN(?,?,?). The number of ids must stay within SQLite's
     * bound-parameter limit. prioritiseUnread sorts lower feed_seen first, then newest first. A
     * non-null maxResultCount becomes a LIMIT. The cursor is closed before returning.
     */
    public static ArrayList<GroupFeedData> getFeedsByIds(Context context, String[] feedIds, boolean prioritiseUnread, Integer maxResultCount) {

        SQLiteDatabase db = LocalDatabase.getHelper(context).getReadableDatabase();
        if (feedIds.length < 1) {
            return null;
        }

        StringBuilder rawQueryOrAddition = new StringBuilder();
        for (int i = 0; i < feedIds.length; i++) {

            if (i > 0) {
                rawQueryOrAddition.append(",");
            }
            rawQueryOrAddition.append("?");

        }

        // The ids are bound through the placeholders, and only the ORDER BY and LIMIT parts are
        // built as text. The user_data join supplies the columns that cursorToFeeds reads with
        // isJoinWithUser true.
        Cursor cursor = db.rawQuery("select feed_data.rowid AS rowID,* FROM feed_data LEFT JOIN user_data ON feed_data.feed_user_id = user_data.userid LEFT JOIN media_info ON feed_data.feed_media_id = media_info.rowid LEFT JOIN replay_data ON feed_data.link_id = replay_data.replay_sl_no WHERE feed_id IN(" + rawQueryOrAddition + ") " + " ORDER BY " + (prioritiseUnread ? "feed_seen asc, " : "") + "feed_timestamp desc " + (maxResultCount != null ? " LIMIT " + maxResultCount + " " : ""), feedIds);
        ArrayList<GroupFeedData> retVal = cursorToFeeds(context, cursor, true, null);
        cursor.close();
        return retVal;
    }

    /**
     * Finds feeds whose text contains the given substring, newest first. Backslash is declared the
     * ESCAPE character and each backslash in text is doubled, so "a\b" becomes the pattern
     * "%a\\b%" and matches a literal backslash.
     */
    public static ArrayList<GroupFeedData> searchFeedsByText(Context iContext, String text) {

        SQLiteDatabase db = LocalDatabase.getHelper(iContext).getReadableDatabase();
        Cursor cursor = db.rawQuery("select feed_data.rowid AS rowID,* FROM feed_data LEFT JOIN user_data ON feed_data.feed_user_id = user_data.userid LEFT JOIN media_info ON feed_data.feed_media_id = media_info.rowid LEFT JOIN replay_data ON feed_data.link_id = replay_data.replay_sl_no WHERE feed_text LIKE ? ESCAPE ? ORDER BY feed_timestamp desc", new String[]{"%" + text.replace("\\", "\\\\") + "%", "\\"});
        ArrayList<GroupFeedData> retVal = cursorToFeeds(iContext, cursor, true, null);
        cursor.close();
        return retVal;
    }

    /**
     * Returns the cached set itself rather than a copy, so a caller that changes it also changes
     * cachedSeenIds.
     */
    public static HashSet<String> loadSeenIds(Context iContext) {

        if (FeedStore.cachedSeenIds != null) {
            return FeedStore.cachedSeenIds;
        }
        String[] seenIds = PrefHelper.getString2(iContext, PrefHelper.KEY_SERIALIZED_REMOVED_FEED, "").split("<<>>");
        FeedStore.cachedSeenIds = new HashSet<>(Arrays.asList(seenIds));
        return FeedStore.cachedSeenIds;


    }


    /**
     * Once read, the value is cached in cachedTimestamp. When the preference is unset the result
     * is TimeUnit.DAYS.toMillis(14), which is 1,209,600,000.
     */
    public static long getCacheTimestamp(Context iContext) {

        if (FeedStore.cachedTimestamp != null) {
            return FeedStore.cachedTimestamp;
        }

        FeedStore.cachedTimestamp = PrefHelper.getLong2(iContext, PrefHelper.KEY_FEED_PERSISTENCE_TIME, TimeUnit.DAYS.toMillis(14));
        return FeedStore.cachedTimestamp;
    }

    //Seen Data

    // returns a cursor with the reaction_count and seen_count columns for the given feed
    public static Cursor queryFeedSeenCounts(Context iContext, String feedId) {

        // COUNT skips NULLs, so the CASE counts only rows whose reaction is 1. For example, 5 seen
        // rows with 2 reactions of 1 give reaction_count 2 and seen_count 5. The caller must close
        // the cursor.
        return LocalDatabase.getHelper(iContext).getReadableDatabase().query("feed_seen_data", new String[]{"COUNT(case feed_seen_feed_reaction when 1 then 1 else null end) AS reaction_count", "COUNT(*) AS seen_count"}, "seen_feedid =? ", new String[]{feedId}, null, null, null);
    }

    /**
     * Maps the current feed_seen_data row without moving the cursor.
     */
    public static FeedSeenData readFeedSeenData(Cursor cursor) {

        FeedSeenData data = new FeedSeenData();
        data.userId = cursor.getString(cursor.getColumnIndexOrThrow("seen_user_id"));
        data.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("seen_time"));
        data.feedId = cursor.getString(cursor.getColumnIndexOrThrow("seen_feedid"));
        data.feedReaction = cursor.getInt(cursor.getColumnIndexOrThrow("feed_seen_feed_reaction"));
        data.feedRow = cursor.getLong(cursor.getColumnIndexOrThrow("seen_feedrow"));
        return data;
    }

    // returns a cursor containing all fields of joined feed_seen_data and user_data for all the users who saw the given feed_id (sorted by seen time)
    public static Cursor queryFeedSeenUsers(Context iContext, String feedId) {
        // The caller owns and must close the returned cursor.
        return LocalDatabase.getHelper(iContext).getReadableDatabase().rawQuery("SELECT * FROM feed_seen_data LEFT JOIN user_data ON feed_seen_data.seen_user_id = user_data.userid WHERE feed_seen_data.seen_feedid =? ORDER BY feed_seen_data.seen_time", new String[]{feedId});

    }


    /**
     * Splits on the same "<<>>" separator that saveCachedFeedIds writes; trailing empty pieces are
     * dropped.
     */
    public static String[] splitIds(String data) {

        new LocationData();
        return (data.split("<<>>"));
    }

    /**
     * selector is appended straight after the user condition, so it must begin with a space, as in
     * " AND ..." or " ORDER BY ...". The columns suit cursorToFeeds with isJoinWithUser true. The
     * caller closes the cursor.
     */
    public static Cursor queryFeedsExcludingUser(Context iContext, String userId, String selector) {


        SQLiteDatabase db = LocalDatabase.getHelper(iContext).getReadableDatabase();
        return db.rawQuery("select feed_data.rowid AS rowID,* FROM feed_data LEFT JOIN user_data ON feed_data.feed_user_id = user_data.userid LEFT JOIN media_info ON feed_data.feed_media_id = media_info.rowid LEFT JOIN replay_data ON feed_data.link_id = replay_data.replay_sl_no WHERE feed_user_id !=?" + selector, new String[]{userId});

    }

    // Complete deletion
    public static void deleteMediaForFeeds(Context iContext, String column, String arg, boolean shouldDeleteLite) {


        // Only the media is removed here; the feed_data rows remain for the caller to delete
        // afterwards.
        ArrayList<GroupFeedData> toDelete = queryFeedsByColumn(iContext, column, arg);

        for (GroupFeedData d : toDelete) {
            deleteFeedMedia(iContext, d, shouldDeleteLite);
        }


    }

    /**
     * Nothing is deleted when feed is null or when MediaUtils reports the media_id as in use. A
     * semi_uri with the content prefix is resolved to a file path first, and any other value is
     * passed on as it is. The main uri is deleted only when it has the content prefix. The
     * media_info and replay_data rows are removed only for ids above 1.
     */
    static void deleteFeedMedia(Context iContext, GroupFeedData feed, boolean shouldDeleteLite) {


        boolean canDelete = true;
        if (feed != null) {
            canDelete = !MediaUtils.isMediaInUse(iContext, feed.media_id, shouldDeleteLite);
        }

        if (canDelete && feed != null) {

            String local = feed.semi_uri;
            if (local != null && local.startsWith(MediaUtils.contentUriPrefix)) {

                String path = MediaUtils.resolveLocalPath(iContext, feed.semi_uri);
                MediaUtils.deleteFileDelayed(iContext, path);

            } else {
                MediaUtils.deleteFileDelayed(iContext, feed.semi_uri);
            }
            local = feed.uri;
            if (local != null && local.startsWith(MediaUtils.contentUriPrefix)) {

                String path = MediaUtils.resolveLocalPath(iContext, feed.uri);
                MediaUtils.deleteFileDelayed(iContext, path);

            }

            if (feed.media_id > 1) {
                LocalDatabase.getHelper(iContext).getWritableDatabase().delete("media_info", "media_sl_id=?", new String[]{String.valueOf(feed.media_id)});
            }
            if (feed.linkId > 1) {
                LocalDatabase.getHelper(iContext).getWritableDatabase().delete("replay_data", "replay_sl_no=?", new String[]{String.valueOf(feed.linkId)});
            }


        }
    }

    /**
     * Collects every feed id the user posted and adds them to the stored id set. It reads
     * feed_data, so it must run before those rows are deleted; the sort order has no effect on the
     * set.
     */
    void forgetSeenIdsForUser(Context iContext, String user) {


        ArrayList<GroupFeedData> data = getFeedsByUser(iContext, user, FeedSortOrder.FEED_SEEN_STATUS_DESC);


        HashSet<String> set = new HashSet<>();

        for (GroupFeedData doomed : data) {
            set.add(doomed.feedID);
        }

        FeedStore.saveCachedFeedIds(iContext, set);


    }

    /**
     * Returns null when sortClause gives no clause; otherwise the caller must close the cursor.
     */
    public static Cursor queryFeedsByUser(Context iContext, String userId, FeedSortOrder sortOrder) {


        String sortClause = sortClause(sortOrder);
        if (sortClause == null) {
            return null;
        }

        return LocalDatabase.getHelper(iContext).getReadableDatabase().rawQuery("SELECT *,feed_data.rowid AS rowID FROM feed_data LEFT JOIN media_info ON feed_data.feed_media_id = media_info.rowid LEFT JOIN replay_data ON feed_data.link_id = replay_data.replay_sl_no WHERE feed_user_id =? ORDER BY " + sortClause, new String[]{userId});

    }

    public static GroupFeedData getFeedById(Context iContext, String feedId) {

        return getFirstFeed(iContext, "feed_id", feedId);

    }

    public static GroupFeedData getFeedByRow(Context iContext, long rowId) {
        return getFirstFeed(iContext, "feed_data.rowid", String.valueOf(rowId));
    }

    /**
     * Returns null when nothing matches. With several matches the query sets no order, so which
     * row comes first is not fixed.
     */
    static GroupFeedData getFirstFeed(Context iContext, String parameter, String value) {
        ArrayList<GroupFeedData> andFeeds = queryFeedsByColumn(iContext, parameter, value);
        if (andFeeds.size() > 0) {
            return andFeeds.get(0);
        }
        return null;
    }

    /**
     * The cursor from queryFeedsByUser is read fully and closed here.
     */
    public static ArrayList<GroupFeedData> getFeedsByUser(Context iContext, String userId, FeedSortOrder sortOrder) {

        LocalDatabase.getHelper(iContext).getReadableDatabase();
        Cursor cursor = queryFeedsByUser(iContext, userId, sortOrder);
        ArrayList<GroupFeedData> retVal = cursorToFeeds(iContext, cursor, false, null);
        cursor.close();
        return retVal;

    }

    /**
     * The order matters: both the media lookup and the id lookup read the user's feed_data rows,
     * so the rows are deleted last.
     */
    public void deleteUserFeeds(Context iContext, String user) {

        // First delete all the media
        deleteMediaForFeeds(iContext, "feed_user_id", user, false);

        // remember the feed ids in local prefs
        forgetSeenIdsForUser(iContext, user);

        // get rid of 'em
        database.delete("feed_data", "feed_user_id=?", new String[]{user});

    }

    /**
     * The id is saved before deletion, even when no row has it. Returns the number of feed_data
     * rows deleted.
     */
    public int deleteFeed(Context iContext, String feedId) {


        HashSet<String> del = new HashSet<>();

        del.add(feedId);

        FeedStore.saveCachedFeedIds(iContext, del);

        FeedStore.deleteMediaForFeeds(iContext, "feed_id", feedId, false);


        return database.delete("feed_data", "feed_id=?", new String[]{feedId});

    }

    /**
     * rowId must exist: getFeedByRow returns null otherwise, and feed.feedID is read from its
     * result. The id is saved and the media removed before the row itself is deleted.
     */
    public int deleteFeedByRow(Context iContext, long rowId) {


        HashSet<String> del = new HashSet<>();

        GroupFeedData feed = getFeedByRow(iContext, rowId);

        del.add(feed.feedID);

        FeedStore.saveCachedFeedIds(iContext, del);

        FeedStore.deleteMediaForFeeds(iContext, "feed_data.rowid", String.valueOf(rowId), false);


        return database.delete("feed_data", "rowid=? ", new String[]{String.valueOf(rowId)});

    }

}
