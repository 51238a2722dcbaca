/*
 * Loads stored users for contact lists and maps user_data cursor rows into UserWholeData. readUser
 * is the shared row mapper. The call, feed and reaction loaders pass true and get the shorter
 * column set, while loadInBackground passes false to also read contact details, privacy and
 * notification settings. loadInBackground picks a query by filterType and can put the current
 * user's own record first. It renames the current user's row and marks rows whose ids were passed
 * in as selected in the adapter.
 */
package com.welvivia.aroundme.loaders;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.loader.content.AsyncTaskLoader;

import com.welvivia.aroundme.OtherClasses.DataTypes.UserContactData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.adapters.ContactListAdapter;
import com.welvivia.aroundme.data.LocalDatabase;
import com.welvivia.aroundme.data.UserDataManager;

import java.util.ArrayList;

public class UserListLoader extends AsyncTaskLoader<ArrayList<UserWholeData>>
{
    /**
     * 3 selects followed users, 2 users whose userme is 2, -1 every user, and any other value
     * users whose userme equals it.
     */
    int filterType;
    boolean includeContacts, matchIds;
    /**
     * Ids to preselect; read only when matchIds is true.
     */
    ArrayList<String> userIds;
    /**
     * Receives the preselected users in its selectedItems map during the load.
     */
    ContactListAdapter resultHolder;

    public UserListLoader(Context context, int filterType, boolean matchIds, ArrayList<String> userIds, boolean includeContacts, ContactListAdapter resultHolder)
    {
        super(context);
        this.filterType = filterType;
        this.matchIds = matchIds;
        this.userIds = userIds;
        this.resultHolder = resultHolder;
        this.includeContacts = includeContacts;
    }

    /**
     * Each getColumnIndexOrThrow throws IllegalArgumentException when a column is missing from the
     * cursor, which the call and feed loaders catch. With includeGoogleNumbers true, only the
     * columns up to last_update_time are read and the rest keep their defaults.
     */
    public static UserWholeData readUser(Cursor cursor, boolean includeGoogleNumbers)
    {
        UserWholeData wholeData = new UserWholeData();
        wholeData.user_id = cursor.getString(cursor.getColumnIndexOrThrow("userid"));
        wholeData.user_name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        wholeData.type = cursor.getInt(cursor.getColumnIndexOrThrow("userme"));
        wholeData.status = cursor.getString(cursor.getColumnIndexOrThrow("status"));
        wholeData.followers_count = cursor.getInt(cursor.getColumnIndexOrThrow("user_followers_count"));
        wholeData.following_count = cursor.getInt(cursor.getColumnIndexOrThrow("user_following_count"));
        wholeData.reputation_count = cursor.getInt(cursor.getColumnIndexOrThrow("user_reputation_count"));

        try
        {
            // The group columns exist only when the cursor joins group_members. Otherwise
            // getColumnIndex gives -1, any exception from the read is swallowed, and both fields
            // keep their defaults.
            wholeData.groupMemberStatusId = cursor.getString(cursor.getColumnIndex("group_userid"));
            wholeData.groupAdmin = cursor.getInt(cursor.getColumnIndex("member_type"));
        } catch (Exception e)
        {
        }

        wholeData.img_url = cursor.getString(cursor.getColumnIndexOrThrow("local_url"));
        wholeData.global_url = cursor.getString(cursor.getColumnIndexOrThrow("global_url"));
        wholeData.privs.priv_profile_picture = cursor.getInt(cursor.getColumnIndexOrThrow("profile_status"));

        wholeData.remoteContact = cursor.getInt(cursor.getColumnIndexOrThrow("remote_contact"));
        wholeData.followType = cursor.getInt(cursor.getColumnIndexOrThrow("follow_type"));

        wholeData.remoteBlock = cursor.getInt(cursor.getColumnIndexOrThrow("remote_block"));
        wholeData.blockType = cursor.getInt(cursor.getColumnIndexOrThrow("user_block_type"));
        wholeData.muteTime = cursor.getLong(cursor.getColumnIndexOrThrow("user_chat_mute"));
        wholeData.user_mute_notificationAlso = cursor.getInt(cursor.getColumnIndexOrThrow("user_mute_notificationAlso"));

        wholeData.chat_not_channelId = cursor.getString(cursor.getColumnIndexOrThrow("user_chat_not_channelId"));

        wholeData.last_update_time = cursor.getLong(cursor.getColumnIndexOrThrow("last_update_time"));
        if (!includeGoogleNumbers)
        {
            wholeData.device_token = cursor.getString(cursor.getColumnIndexOrThrow("device_token"));
            wholeData.status_timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("status_timestamp"));
            //Privacy options
            wholeData.privs.priv_activity_status = cursor.getInt(cursor.getColumnIndexOrThrow("activity_status"));
            wholeData.privs.priv_location = cursor.getInt(cursor.getColumnIndexOrThrow("location_status"));
            wholeData.privs.priv_number = cursor.getInt(cursor.getColumnIndexOrThrow("number_status"));
            wholeData.privs.priv_profile_status = cursor.getInt(cursor.getColumnIndexOrThrow("status_status"));

            wholeData.chatType = cursor.getInt(cursor.getColumnIndexOrThrow("user_type"));
            wholeData.number = cursor.getString(cursor.getColumnIndexOrThrow("number"));

            //Privacy options
            wholeData.privs.priv_anyonefollow = cursor.getInt(cursor.getColumnIndexOrThrow("follow_privacy"));
            wholeData.privs.priv_showinnearby = cursor.getInt(cursor.getColumnIndexOrThrow("nearby_privacy"));
            wholeData.privs.priv_anyonemessage = cursor.getInt(cursor.getColumnIndexOrThrow("chat_privacy"));
            wholeData.music_url = cursor.getString(cursor.getColumnIndexOrThrow("music_local"));
            wholeData.music_timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("music_timestamp"));
            // A null or literal "null" local path falls back to the global music URL.
            if (wholeData.music_url == null || wholeData.music_url.equals("null")) wholeData.music_url = cursor.getString(cursor.getColumnIndexOrThrow("music_global"));

            wholeData.chat_expiretime = cursor.getInt(cursor.getColumnIndexOrThrow("user_chat_destro"));

            wholeData.not_uri = cursor.getString(cursor.getColumnIndexOrThrow("user_chat_not_sound"));
            wholeData.ringtone_uri = cursor.getString(cursor.getColumnIndexOrThrow("user_ringtone_sound"));
            wholeData.not_light = cursor.getInt(cursor.getColumnIndexOrThrow("user_chat_not_light"));
            wholeData.not_vibration = cursor.getInt(cursor.getColumnIndexOrThrow("user_chat_not_vibration"));
            wholeData.callMuteTime = cursor.getLong(cursor.getColumnIndexOrThrow("user_call_mute"));
            wholeData.call_incognito = cursor.getInt(cursor.getColumnIndexOrThrow("user_call_incognito"));

            // Normalised to an empty string, so it is never null after the full read.
            if(wholeData.not_uri == null)
                wholeData.not_uri = "";

            wholeData.chat_scheduletime = cursor.getLong(cursor.getColumnIndexOrThrow("user_chat_schedule"));
        }
        return wholeData;
    }

    @Override
    public ArrayList<UserWholeData> loadInBackground()
    {
        ArrayList userList = new ArrayList<>();
        Cursor cursor;
        SQLiteDatabase db = LocalDatabase.getHelper(getContext()).getReadableDatabase();

        if (filterType == 3)
        {
            cursor = db.query("user_data", null, "follow_type =?", new String[]{"1"}, null, null, "name", null);
        } else if (filterType == 2)
        {
            cursor = db.query("user_data", null, "userme =?", new String[]{String.valueOf(filterType)}, null, null, "name", null);
        } else
        {
            // The join pairs a user row whose id is a group id with the current user's membership
            // row in that group, which supplies group_userid and member_type for readUser. -1 uses
            // a left join over all users; other values use an inner join, so only rows that have
            // such a membership and a matching userme remain.
            String query = "SELECT * FROM user_data"
                    + (filterType != -1 ? " INNER JOIN " : " LEFT JOIN ") + "group_members ON user_data.userid"
                    + " = group_members.groupid"
                    + " AND ? = group_members.group_userid"
                    + (filterType != -1 ? " WHERE userme =?" : "")
                    + " ORDER BY name";

            String currentUserId = String.valueOf(TabbedActivity.getFirebaseUser().getUid());
            // Arguments follow the placeholder order: the current user id for the join, then
            // filterType for the WHERE clause.
            cursor = db.rawQuery(query, filterType != -1 ? new String[]{currentUserId, "" + filterType} : new String[]{currentUserId});
        }

        if (includeContacts)
        {
            // The current user's own record goes into the list ahead of the query rows, which are
            // sorted by name.
            UserWholeData contactData = UserDataManager.getUserById(getContext(), TabbedActivity.getFirebaseUser().getUid());
            // The short-circuit keeps userIds from being read when matchIds is false.
            if (matchIds && userIds.contains(contactData.user_id))
                resultHolder.selectedItems.put(contactData.user_id, contactData);
            userList.add(contactData);
        }

        while (cursor.moveToNext())
        {
            UserWholeData userContactData = readUser(cursor, false);
            if (matchIds && userIds.contains(userContactData.user_id))
                resultHolder.selectedItems.put(userContactData.user_id, userContactData);

            // The current user's row, if the query returns one, is shown under the localized
            // chat_you string instead of the stored name.
            if (userContactData.user_id.equals(TabbedActivity.getFirebaseUser().getUid()))
            {
                userContactData.user_name = getContext().getString(R.string.chat_you);
            }
            userList.add(userContactData);
        }
        cursor.close();
        return userList;
    }
}
