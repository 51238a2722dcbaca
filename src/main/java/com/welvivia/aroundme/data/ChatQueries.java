/*
 * Reads, builds and deletes chat rows in the local SQLite database, and turns cursor rows into
 * GroupChatData and ChatListData objects. The query methods build SQL that joins chat_data with
 * media_info, replay_data and user_data, and they return cursors that the caller must close.
 * loadChats, readChatById and queryUnseenChats read and close their own cursors.
 * readChatFromCursor maps one row, and its flags must match the joins of the query that produced
 * the cursor. Deletions go through showDeleteDialog, whose listener gets the media checkbox state;
 * media files and media_info rows are removed before the chat_data rows. The seen flow picks rows
 * with chat_ifseen 2 and passes 3 to LocalDatabase.updateChatSeen.
 */
package com.welvivia.aroundme.data;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.welvivia.aroundme.MainServiceThread;
import com.welvivia.aroundme.OtherClasses.DataTypes.ChatListData;
import com.welvivia.aroundme.OtherClasses.DataTypes.ChatReplyData;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupChatData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.callbacks.ObjectListener;
import com.welvivia.aroundme.OtherClasses.callbacks.UserWholeListener;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.Utils.Activity.DimensionUtils;
import com.welvivia.aroundme.feed.ChatListFragment;
import com.welvivia.aroundme.loaders.UserListLoader;

import java.util.ArrayList;

public class ChatQueries {
    /**
     * Sort direction for queryChatsOrdered, which orderClause turns into SQL.
     */
    public enum ChatSortOrder {
        TIMESTAMP_ASC,
        TIMESTAMP_DESC
    }

    /**
     * Appends a number to an IN list that is being built. A comma goes first only when the list
     * already ends in a digit, so the first value follows the opening parenthesis directly. string
     * must not be empty, because charAt(length - 1) throws on an empty string. Example: "IN(" with
     * 1 gives "IN(1", and "IN(1" with 3 gives "IN(1,3".
     */
    static String appendNumber(String string, int number) {

        char c = string.charAt(string.length() - 1);

        String output = string;
        if (Character.isDigit(c))
            output = output + ",";

        output = output + String.valueOf(number);

        return output;
    }

    /**
     * Maps a sort order to an ORDER BY fragment on chat_timestamp. Any value not matched gives
     * null, and queryChatsOrdered then returns no cursor. A null order throws NullPointerException
     * at the switch.
     */
    static String orderClause(ChatSortOrder order) {
        switch (order) {
            case TIMESTAMP_ASC:
                return "chat_timestamp ASC";
            case TIMESTAMP_DESC:
                return "chat_timestamp DESC";
            default:
                return null;
        }
    }

    /**
     * Maps every remaining row from the cursor's current position onward. The cursor is not closed
     * here, so the caller still owns it.
     */
    public static ArrayList<GroupChatData> readChats(Cursor c, boolean hasUser) {
        ArrayList<GroupChatData> chats = new ArrayList<>();

        while (c.moveToNext())
            chats.add(readChat(c, hasUser));

        return chats;
    }

    /**
     * Turns a bit mask into an SQL IN list of chat_type values, checked in this order: bit 1 gives
     * 1, bit 2 gives 2, bit 4 gives 3 and bit 8 gives 5. Example: type 5 sets bits 1 and 4, so the
     * list grows from "IN(" to "IN(1" to "IN(1,3" and closes as "IN(1,3)". Only integers are
     * written, so the result can be spliced into SQL without binding. A mask with none of these
     * bits gives "IN()".
     */
    public static String buildTypeInClause(int type) {

        // each flag bit selects one stored chat_type value
        String inClause = "IN(";
        if ((type & 1) == 1)
            inClause = appendNumber(inClause, 1);

        if ((type & 2) == 2)
            inClause = appendNumber(inClause, 2);

        if ((type & 4) == 4)
            inClause = appendNumber(inClause, 3);

        if ((type & 8) == 8)
            inClause = appendNumber(inClause, 5);

        inClause += ")";

        return inClause;
    }

    /**
     * Returns one row per chat_id for the chat list, joined to the user and media rows. Each row
     * has a msgpendingqueue count of its rows where chat_ifseen is 2 and sender is 1. With
     * chatHidden false, users whose chat_hidden is 1 are left out, while users with no chat_hidden
     * value stay in. Rows sort ascending by chat_pinned, then by chat_timestamp. The caller must
     * close the cursor.
     */
    public static Cursor queryChatList(Context context, boolean chatHidden) {
        SQLiteDatabase db = LocalDatabase.getHelper(context).getReadableDatabase();
        String LIST_QUERY = "SELECT count(case WHEN (chat_data.chat_ifseen =2" +
                " AND chat_data.sender =1" +
                ") then 1 else null end) as msgpendingqueue,* " +
                "FROM chat_data LEFT JOIN user_data ON " +
                "chat_data.chat_id = user_data.userid" +
                " LEFT JOIN media_info ON " +
                "chat_data.chat_media_id = media_info.rowid" +
                (chatHidden ? "" : " WHERE user_data.chat_hidden is NULL OR user_data.chat_hidden !=? ") +
                " GROUP BY chat_id" +
                " ORDER BY user_data.chat_pinned ,chat_data.chat_timestamp";
        // The WHERE clause and its one placeholder exist only when chatHidden is false, so the
        // bind array must match: no arguments when it is true, one value of 1 otherwise.
        Cursor cursor;
        if(chatHidden)
             cursor = db.rawQuery(LIST_QUERY, null);
        else
            cursor = db.rawQuery(LIST_QUERY, new String[]{String.valueOf(1)});


        return cursor;
    }

    /**
     * Returns every row of one chat_id whose chat_type is in the set picked by the type mask,
     * newest first. Media and reply columns are joined, and rowid is aliased as rowID for
     * readChatFromCursor. user_data is not joined here, and loadChats reads these rows with
     * hasUser false.
     */
    public static Cursor queryChatsByType(Context context, String userId, int type) {
        SQLiteDatabase db = LocalDatabase.getHelper(context).getReadableDatabase();

        String QUERY_ALL = "SELECT *,chat_data.rowid AS rowID FROM chat_data" +
                " LEFT JOIN media_info"
                + " ON chat_data.chat_media_id"
                + " = media_info" +
                ".rowid LEFT JOIN replay_data"
                + " ON chat_data.chat_replay_id" +
                " = replay_data.replay_sl_no" +
                " WHERE chat_data.chat_id =? AND "
                + "chat_data.chat_type "
                + buildTypeInClause(type)
                + "  ORDER BY chat_timestamp DESC";

        Cursor cursor = db.rawQuery(QUERY_ALL, new String[]{userId});

        return cursor;
    }

    /**
     * Runs queryChatsByType, maps every row and closes the cursor, so the caller gets only the
     * list.
     */
    public static ArrayList<GroupChatData> loadChats(Context context, String userId, int type) {
        Cursor c = queryChatsByType(context, userId, type);

        ArrayList<GroupChatData> chats = readChats(c, false);
        c.close();

        return chats;
    }

    /**
     * Returns all rows of one chat_id in the requested timestamp order, or null when the order
     * maps to no clause. For groups, user_data is joined through chat_groupid so each message
     * carries its sender's user columns; direct chats get no user columns. The caller must close
     * the cursor.
     */
    public static Cursor queryChatsOrdered(Context context, String userId, ChatSortOrder order, boolean isGroup) {
        String orderBy = orderClause(order);

        if (orderBy == null)
            return null;

        SQLiteDatabase db = LocalDatabase.getHelper(context).getReadableDatabase();

        String QUERY_ALL = "SELECT *,chat_data.rowid AS rowID" + " FROM chat_data" +
                (isGroup ? " LEFT JOIN user_data ON chat_data.chat_groupid = user_data.userid" : "") +
                " LEFT JOIN media_info ON " +
                "chat_data.chat_media_id = media_info.rowid" +
                " LEFT JOIN replay_data ON " +
                "chat_data.chat_replay_id = replay_data.replay_sl_no" +
                " WHERE chat_id =? ORDER BY " + orderBy;

        Cursor cursor = db.rawQuery(QUERY_ALL, new String[]{userId});

        return cursor;
    }

    /**
     * Passes each row of userId with chat_ifseen 2 to updateChatSeen, one at a time. It then
     * broadcasts CHAT_UPDATED only while ChatListFragment.activeInstance is set.
     */
    public static void refreshUnseenChats(Context context, String userId, boolean group) {
        ArrayList<GroupChatData> unseen = queryUnseenChats(context, userId);
        for (GroupChatData chatData : unseen) {
            updateChatSeen(context, chatData.chatRow, chatData.sl, chatData.userid, group);
        }


        if (ChatListFragment.activeInstance != null) {
            Intent i = new Intent("CHAT_UPDATED");
            context.sendBroadcast(i);
        }
    }

    /**
     * Schedules a chat job for the row through LocalDatabase, with 0 as the fourth argument, then
     * passes 3 to LocalDatabase.updateChatSeen. A row that no longer holds 2 is not returned again
     * by queryUnseenChats.
     */
    public static void updateChatSeen(Context context, long chatRow, long sl, String userid, boolean group) {

        LocalDatabase.scheduleChatJob(context, chatRow, group, 0, sl, userid);
        LocalDatabase.updateChatSeen(chatRow, 3);
    }

    /**
     * Does nothing when MediaUtils reports the media as still in use. Otherwise the preview file
     * in temp_url is scheduled for deletion either way, and a content URI is first turned into a
     * local path. final_url is deleted only when deleteFinalMedia is set and it starts with the
     * content URI prefix. A media_id above 1 also removes its media_info row.
     */
    public static void deleteMediaFiles(Context context, GroupChatData groupChatData, boolean after_shared, boolean deleteFinalMedia) {
        if (!MediaUtils.isMediaInUse(context, groupChatData.media_id, after_shared)) {
            if (groupChatData.temp_url != null && groupChatData.temp_url.startsWith(MediaUtils.contentUriPrefix))
                MediaUtils.deleteFileDelayed(context, MediaUtils.resolveLocalPath(context, groupChatData.temp_url));
            else
                MediaUtils.deleteFileDelayed(context, groupChatData.temp_url);

            if (deleteFinalMedia) {
                if (groupChatData.final_url != null && groupChatData.final_url.startsWith(MediaUtils.contentUriPrefix))
                    MediaUtils.deleteFileDelayed(context, MediaUtils.resolveLocalPath(context, groupChatData.final_url));
            }
            if (groupChatData.media_id > 1) {
                SQLiteDatabase db = LocalDatabase.getHelper(context).getWritableDatabase();
                db.delete("media_info", "media_sl_id=?", new String[]{String.valueOf(groupChatData.media_id)});
            }
        }
    }

    /**
     * Finds every chat row whose columnName equals value and that has a media_info row, and hands
     * its media to deleteMediaFiles. columnName is spliced into the SQL without binding, so
     * callers pass fixed column names such as rowid and chat_id. The INNER JOIN skips chats
     * without media, and media_id 1 or below is skipped again here.
     */
    public static void deleteMediaForColumn(Context context, String columnName, String value, boolean after_shared, boolean deleteFinalMedia) {
        SQLiteDatabase db = LocalDatabase.getHelper(context).getReadableDatabase();

        Cursor cursor = db.rawQuery(
                "SELECT * FROM chat_data"
                        + " INNER JOIN media_info ON " +
                        "chat_data.chat_media_id = " +
                        "media_info.rowid" + " WHERE chat_data." + columnName + " =? ",
                new String[]{value});

        while (cursor.moveToNext()) {
            GroupChatData groupChatData = new GroupChatData();
            groupChatData.final_url = cursor.getString(cursor.getColumnIndexOrThrow("media_local_uri"));
            groupChatData.temp_url = cursor.getString(cursor.getColumnIndexOrThrow("media_lite_local"));
            groupChatData.media_id = cursor.getInt(cursor.getColumnIndexOrThrow("chat_media_id"));

            if (groupChatData.media_id > 1)
                deleteMediaFiles(context, groupChatData, after_shared, deleteFinalMedia);
        }
        cursor.close();
    }

    /**
     * Shows the delete dialog. On confirmation it deletes every row in chats and passes the total
     * deleted count to objectListener.onObjectAdded as a Long. Cancelling forwards
     * onObjectRemoved(null). The dialog's deleteMedia argument is the Boolean checkbox state,
     * unboxed here by the cast.
     */
    public static void confirmDeleteChats(Context context, final ArrayList<GroupChatData> chats, final ObjectListener objectListener) {

        ObjectListener dialogListener = new ObjectListener() {
            @Override
            public void onObjectRemoved(Object cancelled) {
                if (objectListener != null)
                    objectListener.onObjectRemoved(null);
            }

            @Override
            public void onObjectAdded(Object deleteMedia) {
                long count = 0;

                for (int i = 0; i < chats.size(); i++)
                    count += deleteChatRow(context, chats.get(i).chatRow, (boolean) deleteMedia);

                if (objectListener != null)
                    objectListener.onObjectAdded(count);

            }
        };

        showDeleteDialog(context, dialogListener);
    }

    /**
     * Same dialog flow as confirmDeleteChats, but it deletes all chats of each user id and reports
     * the summed row count.
     */
    public static void confirmDeleteUserChats(Context context, final ArrayList<String> userIds, final ObjectListener objectListener) {

        ObjectListener dialogListener = new ObjectListener() {
            @Override
            public void onObjectRemoved(Object cancelled) {
                if (objectListener != null)
                    objectListener.onObjectRemoved(null);
            }

            @Override
            public void onObjectAdded(Object deleteMedia) {
                long count = 0;
                for (String userid : userIds) {
                    count += deleteUserChats(context, userid, (boolean) deleteMedia);
                }
                if (objectListener != null)
                    objectListener.onObjectAdded(count);
            }
        };

        showDeleteDialog(context, dialogListener);
    }

    /**
     * Media is deleted first because deleteMediaForColumn finds it by joining chat_data, and that
     * join would find nothing once the row is gone. Returns the number of chat_data rows removed,
     * 0 or 1 for one rowid.
     */
    public static long deleteChatRow(Context context, long row, boolean deleteMedia) {

        deleteMediaForColumn(context, "rowid", String.valueOf(row), false, deleteMedia);

        SQLiteDatabase db = LocalDatabase.getHelper(context).getWritableDatabase();
        return db.delete("chat_data", "rowid=?", new String[]{row + ""});
    }

    /**
     * Single-user variant of confirmDeleteUserChats; the count passed on is the row count from
     * deleteUserChats.
     */
    public static void confirmDeleteUserChat(Context context, final String userid, final ObjectListener objectListener) {

        ObjectListener dialogListener = new ObjectListener() {
            @Override
            public void onObjectRemoved(Object cancelled) {
                if (objectListener != null)
                    objectListener.onObjectRemoved(null);
            }

            @Override

            public void onObjectAdded(Object deleteMedia) {
                long count = deleteUserChats(context, userid, (boolean) deleteMedia);

                if (objectListener != null)
                    objectListener.onObjectAdded(count);
            }
        };

        showDeleteDialog(context, dialogListener);
    }

    /**
     * Removes the media of all rows with this chat_id, then the rows themselves. The order matters
     * for the same reason as in deleteChatRow. Returns how many rows were deleted.
     */
    public static long deleteUserChats(Context context, String userid, boolean deleteMedia) {

        deleteMediaForColumn(context, "chat_id", userid, false, deleteMedia);

        SQLiteDatabase db = LocalDatabase.getHelper(context).getWritableDatabase();
        return db.delete("chat_data", "chat_id=?", new String[]{userid});
    }

    /**
     * Loads one chat row by rowid with user, media and reply columns, or returns null when no row
     * matches. Groups join user_data on the sender id in chat_groupid; direct chats join on
     * chat_id.
     */
    public static GroupChatData readChatById(Context context, long chatRow, boolean isGroup) {
        SQLiteDatabase db = LocalDatabase.getHelper(context).getReadableDatabase();

        String QUERY_BY_ID = "SELECT *,chat_data.rowid AS rowID FROM chat_data" + (isGroup ?
                " LEFT JOIN user_data ON chat_data.chat_groupid = user_data.userid"
                : " LEFT JOIN user_data ON chat_data.chat_id = user_data.userid")
                +
                " LEFT JOIN media_info ON " +
                "chat_data.chat_media_id = media_info.rowid" +
                " LEFT JOIN replay_data ON " +
                "chat_data.chat_replay_id = replay_data.replay_sl_no" +
                " WHERE chat_data.rowid = ?";

        Cursor cursor = db.rawQuery(QUERY_BY_ID, new String[]{String.valueOf(chatRow)});

        GroupChatData MostRecentChatData = null;

        if (cursor.moveToNext()) {
            MostRecentChatData = readChat(cursor, true);
        }
        cursor.close();

        return MostRecentChatData;
    }

    /**
     * Builds a chat list entry from a queryChatList row, since only that query supplies
     * msgpendingqueue. If reading the joined user throws IllegalArgumentException or gives no
     * user_id, it starts a user load through MainServiceThread. That load broadcasts CHAT_UPDATED
     * once the user arrives, and null is returned for this row.
     */
    public static ChatListData readChatListItem(Context context, Cursor cursor) {

        ChatListData ChatListRecord = new ChatListData();

        ChatListRecord.chatData = readChat(cursor, false);

        try {
            ChatListRecord.userData = UserListLoader.readUser(cursor, true);

            if (ChatListRecord.userData.user_id == null) {
                throw new IllegalArgumentException();
            }

        } catch (IllegalArgumentException e) {
            MainServiceThread.loadUserWithDefaults(context, ChatListRecord.chatData.userid, ChatListRecord.userData.type, null, new UserWholeListener() {
                @Override
                public void onUserUpdated(UserWholeData user) {
                    Intent i = new Intent("CHAT_UPDATED");
                    context.sendBroadcast(i);
                }
            });

            return null;
        }

        ChatListRecord.msgQueue = cursor.getInt(cursor.getColumnIndexOrThrow("msgpendingqueue"));
        ChatListRecord.chat_pinned = cursor.getInt(cursor.getColumnIndexOrThrow("chat_pinned"));
        ChatListRecord.chat_hidden =cursor.getInt(cursor.getColumnIndexOrThrow("chat_hidden"));

        return ChatListRecord;
    }

    /**
     * Reads a row with media and reply columns expected; only the user columns are optional.
     */
    public static GroupChatData readChat(Cursor cursor, boolean hasUser) {
        return readChatFromCursor(cursor, hasUser, true, true);

    }

    /**
     * Maps the current cursor row to GroupChatData. The media reads use getColumnIndexOrThrow
     * outside any catch, so hasMedia must be false for cursors without media_info columns. Missing
     * reply or user columns are absorbed by their catch blocks instead.
     */
    public static GroupChatData readChatFromCursor(Cursor cursor, boolean hasUser, boolean hasMedia, boolean hasReply) {
        GroupChatData chatData = new GroupChatData();

        // rowID exists only where the query aliases chat_data.rowid. Without it, chatRow is left
        // unset instead of failing.
        try {
            chatData.chatRow = cursor.getLong(cursor.getColumnIndexOrThrow("rowID"));
        } catch (IllegalArgumentException e) {

        }

        chatData.sl = cursor.getLong(cursor.getColumnIndexOrThrow("chat_sl_no"));
        chatData.userid = cursor.getString(cursor.getColumnIndexOrThrow("chat_id"));
        chatData.group_userid = cursor.getString(cursor.getColumnIndexOrThrow("chat_groupid"));
        chatData.sender = cursor.getInt(cursor.getColumnIndexOrThrow("sender"));

        // For rows with sender 0, the serial number is taken from the local row id instead of
        // chat_sl_no.
        if (chatData.sender == 0) {
            chatData.sl = chatData.chatRow;
        }

        chatData.type = cursor.getInt(cursor.getColumnIndexOrThrow("chat_type"));
        chatData.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("chat_timestamp"));
        chatData.dispatch_timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("chat_dispatch_timestamp"));
        // A dispatch time of 0 falls back to the creation timestamp.
        if (chatData.dispatch_timestamp == 0)
            chatData.dispatch_timestamp = chatData.timestamp;

        chatData.chat_rece_time = cursor.getLong(cursor.getColumnIndexOrThrow("chat_rece_times"));
        chatData.chat_seen_time = cursor.getLong(cursor.getColumnIndexOrThrow("chat_seen_time"));

        chatData.msg = cursor.getString(cursor.getColumnIndexOrThrow("text"));
        chatData.metaData = cursor.getString(cursor.getColumnIndexOrThrow("chat_meta"));

        chatData.msgseen = cursor.getInt(cursor.getColumnIndexOrThrow("chat_ifseen"));
        chatData.chatExpire = cursor.getInt(cursor.getColumnIndexOrThrow("chat_expire"));
        chatData.chatSchedule = cursor.getLong(cursor.getColumnIndexOrThrow("chat_schedule"));
        if (hasMedia) {
            chatData.mediaSize = cursor.getLong(cursor.getColumnIndexOrThrow("media_size"));
            chatData.final_url = cursor.getString(cursor.getColumnIndexOrThrow("media_local_uri"));

            // A missing local copy, stored either as SQL NULL or as the text "null", falls back to
            // the global media URI.
            if (chatData.final_url == null || chatData.final_url.equals("null"))
                chatData.final_url = cursor.getString(cursor.getColumnIndexOrThrow("media_global_uri"));

            chatData.temp_url = cursor.getString(cursor.getColumnIndexOrThrow("media_lite_local"));
        }
        // chat_media_id is a chat_data column, so it is read even when hasMedia is false.
        chatData.media_id = cursor.getInt(cursor.getColumnIndexOrThrow("chat_media_id"));

        if (hasReply) {
            // A reply is built only when chat_replay_id is above 1. Otherwise the throw jumps to
            // the catch, which also handles missing reply columns, and chatReply ends up null.
            try {
                chatData.reply_id = cursor.getLong(cursor.getColumnIndexOrThrow("chat_replay_id"));

                if (chatData.reply_id != null && chatData.reply_id > 1) {
                    chatData.chatReply = new ChatReplyData();
                    chatData.chatReply.type = cursor.getInt(cursor.getColumnIndexOrThrow("replay_type"));
                    chatData.chatReply.description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
                    chatData.chatReply.userName = cursor.getString(cursor.getColumnIndexOrThrow("replay_username"));
                    chatData.chatReply.userID = cursor.getString(cursor.getColumnIndexOrThrow("replay_userid"));
                    chatData.chatReply.content_ID = cursor.getString(cursor.getColumnIndexOrThrow("content_id"));
                    chatData.chatReply.content_sl = cursor.getLong(cursor.getColumnIndexOrThrow("content_sl"));
                    chatData.chatReply.contentUri = cursor.getString(cursor.getColumnIndexOrThrow("content_uri"));
                } else {
                    throw new IllegalArgumentException();
                }
            } catch (IllegalArgumentException e) {
                chatData.chatReply = null;
            }
        }

        // Any failure while reading user columns is swallowed, including a missing column or a
        // null chat_groupid, and userData or name is left unset.
        if (hasUser) {
            try {
                chatData.userData = UserListLoader.readUser(cursor, true);

                // name is "You" when the group sender matches the id from
                // TabbedActivity.getFirebaseUser().getUid().
                if (chatData.group_userid.equals(TabbedActivity.getFirebaseUser().getUid()))
                    chatData.name = "You";
                else
                    chatData.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));


            } catch (Exception e) {

            }
        }

        return chatData;
    }

    /**
     * Returns the rows of one chat_id with chat_ifseen 2. The alias is passed as one projection
     * entry because SQLiteDatabase.query joins entries with commas, which gives "SELECT
     * *,chat_data.rowid AS rowID". No other table is joined, so the mapper runs with user, media
     * and reply reading all off.
     */
    public static ArrayList<GroupChatData> queryUnseenChats(Context context, String userId) {
        SQLiteDatabase db = LocalDatabase.getHelper(context).getReadableDatabase();


        Cursor cursor = db.query("chat_data",
                new String[]{"*,chat_data.rowid AS rowID"},
                "chat_id =? AND " +
                        "chat_ifseen =? ",
                new String[]{userId, String.valueOf(2)},
                null, null, null);

        ArrayList<GroupChatData> unseenChats = new ArrayList<>();
        while (cursor.moveToNext())
            unseenChats.add(readChatFromCursor(cursor, false, false, false));

        cursor.close();

        return unseenChats;
    }

    /**
     * Shows a confirmation dialog with a media checkbox ticked by default. Delete passes the
     * checkbox state to onObjectAdded as a Boolean, and Cancel calls onObjectRemoved(null).
     * Dismissing the dialog by back press calls neither, since no cancel listener is set.
     * objectListener is called without a null check.
     */
    public static void showDeleteDialog(Context context, final ObjectListener objectListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("Remove chat(s)");

        builder.setMessage("Do you really want to permanently remove these chat(s)?");

        builder.setCancelable(true);

        LinearLayout linearLayout = new LinearLayout(context);

        final CheckBox checkBox = new CheckBox(context);

        checkBox.setText("Remove medias associated with these chat(s)?");

        checkBox.setChecked(true);
        linearLayout.addView(checkBox);

        // Adds 20 dp of padding on the left and right, converted to pixels for the current screen
        // density.
        linearLayout.setPadding(DimensionUtils.dpToPx(context, 20.0F), 0, DimensionUtils.dpToPx(context, 20.0F), 0);

        builder.setView(linearLayout);

        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                objectListener.onObjectAdded(checkBox.isChecked());
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                objectListener.onObjectRemoved(null);
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
