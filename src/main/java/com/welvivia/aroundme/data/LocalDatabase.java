/*
 * Static access point to the app's SQLite database for chat, media, reply and feed-seen rows, plus
 * enqueueing of background jobs. Every query goes through one static DatabaseHelper, filled lazily
 * either by getHelper from a Context or by getSharedHelper from TabbedActivity. Whichever path
 * runs first decides the instance both paths then share. Several writes have side effects beyond
 * the database: insertChat notifies MainServiceThread, saveFeedSeen refreshes FeedStore's seen
 * count, and markChatSeen sends an update through AroundWebHandler and refreshes chat UI.
 */
package com.welvivia.aroundme.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.work.Data;

import com.welvivia.aroundme.MainServiceThread;
import com.welvivia.aroundme.Managers.JobManagers.MainJobService;
import com.welvivia.aroundme.OtherClasses.DataTypes.ChatReplyData;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupChatData;
import com.welvivia.aroundme.OtherClasses.DataTypes.NotificationData;
import com.welvivia.aroundme.OtherClasses.DatabaseHelper;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.WebRTC.AroundWeb.AroundWebHandler;
import com.welvivia.aroundme.feed.ChatListFragment;
import com.welvivia.aroundme.util.ChatSender;

public class LocalDatabase {

    /**
     * Shared by every method here. It is public, so outside code can also assign it.
     */
    public static DatabaseHelper dbHelper;

    // Falls back to the helper held by TabbedActivity and keeps both references in sync
    public static DatabaseHelper getSharedHelper() {
        // If TabbedActivity holds no helper either, this returns null.
        if (dbHelper == null)
            dbHelper = TabbedActivity.dbHelper;
        TabbedActivity.dbHelper = dbHelper;
        return dbHelper;
    }

    public static void scheduleChatJob(Context context, long serialNumber, boolean dispatchedSeen, int type, long timestamp, String userid) {
        // Builds job data of type 150 carrying the timestamp, user id and dispatchedSeen, the last
        // under the key "isNormalUser". serialNumber becomes the string argument to enqueue.
        Data.Builder builder = new Data.Builder()
                .putInt("type", 150)
                .putLong("chatSl", timestamp)
                .putString("userId", userid)
                .putBoolean("isNormalUser", dispatchedSeen);
        MainJobService.enqueue(context, null, builder.build(),
                String.valueOf(serialNumber), null);
    }


    public static void scheduleDispatchJob(Context context, long timestamp, String source, long dispatch_time) {
        // Same job type, but it carries dispatch_timestamp and always sets isNormalUser to false.
        // timestamp becomes the string argument.
        Data.Builder builder = new Data.Builder()
                .putInt("type", 150)
                .putLong("dispatch_timestamp", dispatch_time)
                .putString("userId", source)
                .putBoolean("isNormalUser", false);
        MainJobService.enqueue(context, null, builder.build(),
                String.valueOf(timestamp), null);
    }

    public static Cursor getFeedSeenData(Context context, String id) {
        SQLiteDatabase db = getHelper(context).getReadableDatabase();
        // The caller owns the returned cursor and must close it. It holds all columns of the rows
        // for one feed id.
        return db.query("feed_seen_data", null,
                "seen_feedid =?", new String[]{id}
                , null, null, null);
    }

    public static GroupChatData getChatData(Context context, long rowId) {
        DatabaseHelper dbHelper = getHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Left joins pull in the chat's media row and reply row. The alias rowID exposes
        // chat_data's rowid separately from the joined tables' columns.
        Cursor cursor = db.rawQuery("SELECT *,chat_data.rowid AS rowID FROM chat_data LEFT JOIN media_info " +
                "ON chat_data.chat_media_id = media_info.rowid LEFT JOIN replay_data " +
                "ON chat_data.chat_replay_id = replay_data.replay_sl_no " +
                "WHERE chat_data.rowid = ?", new String[]{"" + rowId});
        GroupChatData chatData = new GroupChatData();
        // Only the first row is read. With no match, an empty GroupChatData comes back instead of
        // null.
        if (cursor.moveToNext())
            chatData = ChatQueries.readChat(cursor, false);
        cursor.close();
        return chatData;
    }

    public static DatabaseHelper getHelper(Context context) {
        // The context is used only on the first call. Later calls return the same helper whatever
        // context they pass.
        if (dbHelper == null)
            dbHelper = new DatabaseHelper(context);
        return dbHelper;
    }

    public static Long insertReply(ChatReplyData replyData) {
        SQLiteDatabase writableDatabase = getSharedHelper().getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("replay_type", replyData.type);
        contentValues.put("content_id", replyData.content_ID);
        contentValues.put("content_sl", replyData.content_sl);
        contentValues.put("content_uri", replyData.contentUri);
        contentValues.put("description", replyData.description);
        contentValues.put("replay_userid", replyData.userID);
        contentValues.put("replay_username", replyData.userName);
        long row = writableDatabase.insert("replay_data", null, contentValues);
        // SQLiteDatabase.insert returns −1 on failure, and this is mapped to null.
        if (row < 0) return null;
        return row;
    }

    /**
     * The method is synchronized on the class, so concurrent calls through it insert one at a
     * time. media_time records the moment of insertion.
     */
    public static synchronized long insertMedia(Context context, String full, String mediaLocal, String lite, String liteLocal, Long size) {
        SQLiteDatabase db = getHelper(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("media_global_uri", full);
        values.put("media_local_uri", mediaLocal);
        values.put("media_lite_global", lite);
        values.put("media_lite_local", liteLocal);
        values.put("media_time", System.currentTimeMillis());
        values.put("media_size", size);
        long row = db.insert("media_info", null, values);
        return row;
    }

    public static long insertChat(Context context, final GroupChatData chatData, String groupId) {
        SQLiteDatabase db = getHelper(context).getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("chat_sl_no", chatData.sl);
        values.put("chat_id", chatData.userid);
        values.put("sender", chatData.sender);
        values.put("chat_type", chatData.type);
        values.put("chat_timestamp", chatData.timestamp);
        values.put("chat_dispatch_timestamp", chatData.dispatch_timestamp);
        values.put("text", chatData.msg);
        values.put("chat_meta", chatData.metaData);
        values.put("chat_expire", chatData.chatExpire);
        values.put("chat_schedule", chatData.chatSchedule);

        // Only for sender 1 are the seen state and receive time stored, and the receive time is
        // taken from the message timestamp.
        if (chatData.sender == 1) {
            values.put("chat_ifseen", chatData.msgseen);
            values.put("chat_rece_times", chatData.timestamp);
        }
        values.put("chat_media_id", chatData.media_id);
        values.put("chat_replay_id", chatData.reply_id);
        if (groupId != null)
            values.put("chat_groupid", groupId);
        long row = db.insert("chat_data", null, values);

        // MainServiceThread is notified with the row id whatever insert returned.
        MainServiceThread.onChatInserted(context, chatData, groupId, row, System.currentTimeMillis());

        return row;
    }

    public static long saveFeedSeen(Context context, NotificationData data, boolean isFeedReaction) {

        // Returns −1 without touching the database when rowId is 0 or text is null. text is used
        // as the feed id.
        if (data.rowId == 0 || data.text == null) return -1;
        SQLiteDatabase db = getHelper(context).getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("seen_time", data.timestamp);
        values.put("seen_user_id", data.userid);
        values.put("seen_feedid", data.text);
        values.put("seen_feedrow", data.rowId);
        if (isFeedReaction)
            values.put("feed_seen_feed_reaction", data.status);

        // The (user, feed) pair is updated first. Only when no row matches does it insert and then
        // recount the rows for the feed. So the seen count changes only on a new viewer. For
        // example, a third distinct user gives an insert, a cursor count of 3, and
        // setSeenCount(3).
        long rowAffected = db.update("feed_seen_data", values, "seen_user_id =? AND seen_feedid =? ",
                new String[]{data.userid, data.text});
        if (rowAffected < 1) {
            rowAffected = db.insert("feed_seen_data", null, values);
            Cursor cursor = getFeedSeenData(context, data.text);
            if (rowAffected != -1 && cursor.getCount() > 0) {
                FeedStore.setSeenCount(context, data.text, cursor.getCount());
            }
            cursor.close();
        }
        return rowAffected;
    }

    public static long updateMediaUris(long local, final String fullUri, final String localUri, final String liteUri, final String liteLocal) {
        SQLiteDatabase db = getSharedHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        // A null argument leaves its column unchanged. The value returned is the number of rows
        // updated, not a row id.
        if (fullUri != null)
            values.put("media_global_uri", fullUri);
        if (localUri != null)
            values.put("media_local_uri", localUri);
        if (liteUri != null)
            values.put("media_lite_global", liteUri);
        if (liteLocal != null)
            values.put("media_lite_local", liteLocal);
        long rowId = db.update("media_info", values, " rowid =? ",
                new String[]{"" + local});
        return rowId;
    }

    public static long updateMediaSize(long local, final Long size) {
        SQLiteDatabase db = getSharedHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        if (size != null)
            values.put("media_size", size);
        long rowId = db.update("media_info", values, " rowid =? ",
                new String[]{"" + local});
        return rowId;
    }

    public static void updateMediaLocalUri(String oldUri, String localUri) {
        SQLiteDatabase db = getSharedHelper().getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("media_local_uri", localUri);
        // Rewrites the local URI of every media row whose global URI equals oldUri.
        db.update("media_info", values, "media_global_uri = ?", new String[]{oldUri});
    }

    public static int markChatSeen(Context context, String userId, long timestamp, int seenType,
                                   boolean refreshUi, boolean isLocalOnly) {

        // Returns −1 before any write when this seen type may not be sent.
        if (!UserDataManager.canSendChatType(context, seenType)) return -1;

        int rowAffected = updateChatSeen(timestamp, seenType);

        // isLocalOnly skips the network update but keeps the local write.
        if (!isLocalOnly)
            AroundWebHandler.sendSeenUpdate(context,
                    userId, timestamp, seenType);

        if (refreshUi) {
            ChatSender.refreshChatWindow(userId);
            ChatListFragment.updateMessageSeen(context, userId,
                    System.currentTimeMillis(), seenType);
        }
        return rowAffected;
    }

    // seenFrom 2 stamps the receive time, 3 stamps the seen time
    public static int updateChatSeen(long timestamp, int seenFrom) {
        SQLiteDatabase db = getSharedHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("chat_ifseen", seenFrom);
        if (seenFrom == 2)
            values.put("chat_rece_times", System.currentTimeMillis());
        else if (seenFrom == 3)
            values.put("chat_seen_time", System.currentTimeMillis());
        // The chat_ifseen != seenFrom condition turns repeat calls into no-ops that return 0 and
        // keep the first stamp. For example, seenFrom 3 on a row already at 3 updates nothing.
        return db.update("chat_data", values, "rowid =? AND chat_ifseen !=? ",
                new String[]{String.valueOf(timestamp), String.valueOf(seenFrom)});
    }

    public static void cleanupChat(Context context, final String chatId) {
    }

}
