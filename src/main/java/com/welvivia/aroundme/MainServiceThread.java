/*
 * A background Android service keeps Firebase Realtime Database listeners open for the signed-in
 * user. It covers direct chats, group chats, chat status, call status and notifications, and it
 * writes what arrives into local SQLite tables. It also runs GeoFire location queries and per-user
 * feed-stack listeners, and passes each feed through processFeedSnapshot before it is stored.
 * onCreate builds the database references, starts each listener and finally runs refreshLocation.
 * onDestroy removes the listeners and broadcasts a restart. Static helpers reach the running
 * instance through serviceRef, which is set in onStartCommand, and share processedFeedIds and the
 * local database across callers.
 */
package com.welvivia.aroundme;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.welvivia.aroundme.Managers.JobManagers.MainJobService;
import com.welvivia.aroundme.api.ServerRequests;
import com.welvivia.aroundme.OtherClasses.DataTypes.ChatReplyData;
import com.welvivia.aroundme.OtherClasses.DataTypes.FeedData;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupChatData;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupFeedData;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupMemberData;
import com.welvivia.aroundme.OtherClasses.DataTypes.LocationData;
import com.welvivia.aroundme.OtherClasses.DataTypes.NotificationData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserContactData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserPrivacyData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.DatabaseHelper;
import com.welvivia.aroundme.OtherClasses.callbacks.IntStringListener;
import com.welvivia.aroundme.OtherClasses.callbacks.ExtendedStringListener;
import com.welvivia.aroundme.OtherClasses.callbacks.GroupChatListener;
import com.welvivia.aroundme.OtherClasses.callbacks.GroupFeedListener;
import com.welvivia.aroundme.OtherClasses.callbacks.GroupFeedUtils;
import com.welvivia.aroundme.OtherClasses.callbacks.MapCallback;
import com.welvivia.aroundme.OtherClasses.callbacks.ObjectListener;
import com.welvivia.aroundme.OtherClasses.callbacks.ObjectActions;
import com.welvivia.aroundme.OtherClasses.callbacks.StringListener;
import com.welvivia.aroundme.OtherClasses.callbacks.UserStateListener;
import com.welvivia.aroundme.OtherClasses.callbacks.UserUtils;
import com.welvivia.aroundme.OtherClasses.callbacks.UserWholeListener;
import com.welvivia.aroundme.Services.FileDownloadService;
import com.welvivia.aroundme.Views.CustomMakers.NotificationTag;
import com.welvivia.aroundme.Views.UserNameTextView;
import com.welvivia.aroundme.WebRTC.AroundCall.WebCallActivity;
import com.welvivia.aroundme.WebRTC.AroundCall.WebCall_Service;
import com.welvivia.aroundme.data.DownloadManager;
import com.welvivia.aroundme.data.ChatQueries;
import com.welvivia.aroundme.data.FeedStore;
import com.welvivia.aroundme.data.LocalDatabase;
import com.welvivia.aroundme.data.NotificationHelper;
import com.welvivia.aroundme.data.NotificationHelper2;
import com.welvivia.aroundme.data.PrefHelper;
import com.welvivia.aroundme.data.SyncStarter;
import com.welvivia.aroundme.data.UserDataManager;
import com.welvivia.aroundme.feed.ChatListFragment;
import com.welvivia.aroundme.util.ChatSender;
import com.welvivia.aroundme.util.MessageFormatter;
import com.welvivia.aroundme.data.MediaUtils;
import com.welvivia.aroundme.helpers.locale.HotspotUtils;

import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQueryEventListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MainServiceThread extends Service {

    /**
     * Records how a feed reached the service. processFeedSnapshot drops visibility-1 feeds that
     * arrive as NONE or LOCATIONS. geoListener picks NEARBY or LOCATIONS by distance, and
     * feedStackListener always passes FOLLOWING.
     */
    public enum FollowType {NONE, NEARBY, FOLLOWING, LOCATIONS}

    /**
     * Set in onStartCommand and cleared in onDestroy. handleGroupMember and removeGroupMember
     * reach the live instance only through this reference, so they leave group listeners untouched
     * when it is null or has been cleared.
     */
    public static WeakReference<MainServiceThread> serviceRef;
    /**
     * Feed keys that have already entered processFeedSnapshot during this process's lifetime. A
     * repeated key only triggers onFeedRefresh. Entries are added but never removed here, and
     * contains scans the whole list.
     */
    public static ArrayList<String> processedFeedIds = new ArrayList<>();
    public DatabaseReference rootRef;
    /**
     * Position taken from the saved location by refreshLocation, and zeroed when FILTER_NONE is
     * not selected. geoListener measures each feed's distance from this point.
     */
    Double latitude = 0.0, longitude = 0.0;
    DatabaseReference chatDataRef;
    DatabaseReference chatStatusRef, callStatusRef, notificationRef;
    ChildEventListener groupChatListener;
    ChildEventListener chatStatusListener, callStatusListener, notificationListener;
    DatabaseReference chatGroupRef, groupsRef;
    SQLiteDatabase chatWriteDb, chatReadDb;
    private BroadcastReceiver feedReceiver;
    /**
     * These values are compared as strings against the "filter_feed" preference set, for example
     * "1" for FILTER_FOLLOWING.
     */
    public static int FILTER_FOLLOWING = 1, FILTER_NEARBY = 2, FILTER_NONE = 0;
    /**
     * Assigned in onCreate and read by the chat listeners and the contacts receiver to get the
     * signed-in user's id and phone number.
     */
    static FirebaseUser currentUser;
    static String currentUserId;
    com.firebase.geofire.GeoFire geoFire;
    /**
     * Holds every GeoQuery that queryGeoFeeds creates. The list is emptied only after each query's
     * listeners are removed, in queryNearbyLocations and in onDestroy.
     */
    ArrayList<com.firebase.geofire.GeoQuery> geoQueries = new ArrayList<>();
    /**
     * While this is false, autoDeleteNow deletes expired feeds whatever the feed auto-delete
     * preference says.
     */
    boolean startupDone = false;
    /**
     * Last inputs used to build listeners. sameLocations and sameUsers compare against them so an
     * unchanged list does not rebuild anything.
     */
    ArrayList<LocationData> lastLocations;
    ArrayList<UserWholeData> lastUsers;
    /**
     * Group chat and group chat_status listeners keyed by the reference they are attached to.
     * removeAllListeners detaches and forgets every entry. listenChats looks up a freshly built
     * reference, so its check depends on references to the same path comparing equal.
     */
    private HashMap<DatabaseReference, ChildEventListener> chatListeners = new HashMap<>();
    private BroadcastReceiver notifyContactsReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void requestChat(final Activity activity, final String user_id, final StringListener stringListener) {
        // Fetches the target's profile and hands the result to ChatPrivacyCheck, which reports
        // back through stringListener.
        Profile_Activity.fetchProfile(user_id, new ChatPrivacyCheck(activity, user_id, stringListener));
    }

    public static void followUser(final Activity activity, final String user_id, final StringListener stringListener) {
        // Same flow as requestChat, but the fetched profile goes to FollowPrivacyCheck.
        Profile_Activity.fetchProfile(user_id, new FollowPrivacyCheck(activity, user_id, stringListener));
    }

    /**
     * With isSelected false the member is removed. With newType 1, checkGroupAdmins first checks
     * whether any other admin exists: onObjectAdded means one does and onObjectRemoved means none
     * does. Both outcomes are forwarded to RemoveAdminCallback. Any other type goes straight to
     * onObjectAdded(null).
     */
    public static void handleGroupMemberChange(final Context context, final String userid, final int newType, final String groupid, boolean isSelected) {
        final ObjectListener removeCallback = new RemoveAdminCallback(context, groupid, userid);
        if (isSelected) {
            if (newType == 1) {
                checkGroupAdmins(groupid, userid, new ObjectListener() {
                    @Override
                    public void onObjectAdded(Object object) {
                        removeCallback.onObjectAdded(object);
                    }

                    @Override
                    public void onObjectRemoved(Object object) {
                        removeCallback.onObjectRemoved(object);
                    }
                });
            } else {
                removeCallback.onObjectAdded(null);
            }
        } else {
            removeGroupMember(context, userid, groupid);
        }
    }

    public static void setMemberType(final Context context, final String groupid, final String userid, final int memberType) {
        // Points at the group's member list in Firebase, which MemberTypeCallback uses to apply
        // the change.
        final DatabaseReference chatGroupsRef = FirebaseDatabase.getInstance().getReference().child("groups").child(groupid).child("group_members");
        final ObjectListener removeCallback = new MemberTypeCallback(context, chatGroupsRef, userid, memberType, groupid);

        // Only a change to type 0 asks checkGroupAdmins whether another admin remains. Every other
        // type calls onObjectAdded(null) directly.
        if (memberType == 0) {
            checkGroupAdmins(groupid, userid, new ObjectListener() {
                @Override
                public void onObjectAdded(Object object) {
                    removeCallback.onObjectAdded(object);
                }

                @Override
                public void onObjectRemoved(Object object) {
                    removeCallback.onObjectRemoved(object);
                }
            });
        } else {
            removeCallback.onObjectAdded(null);
        }
    }

    public static void updateMemberType(Context context, String userid, String user_id, int type) {
        // The first id fills the groupid column and the second fills group_userid. The
        // GROUP_MEMBER_UPDATED broadcast carries the first id as userId.
        SQLiteDatabase db = LocalDatabase.getHelper(context).getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("member_type", type);
        db.update("group_members", contentValues, "groupid=? AND group_userid=? ", new String[]{userid, user_id});
        Intent new_feed = new Intent("GROUP_MEMBER_UPDATED");
        new_feed.putExtra("userId", userid);
        context.sendBroadcast(new_feed);
    }

    static void refreshGroup(Context context, String groupid) {
        // Drops every local member row of the group, for example before the list is reloaded.
        LocalDatabase.getHelper(context).getWritableDatabase().delete("group_members", "groupid=?", new String[]{groupid});
    }

    static void startChatDirectly(Context context, String userid) {
        // Sets user_type to 1 through updateChatType, which also loads the user when no local row
        // exists.
        updateChatType(context, userid, 1);
    }

    static void followUserDirectly(Context context, String userid) {
        // Goes through scheduleUserUpdate with UserDataManager.defaultChatType, so the local
        // follow_type changes as well as the queued job.
        scheduleUserUpdate(context, userid, UserDataManager.defaultChatType);
    }

    public static void addGroup(Context context, String user_id, Long timestamp) {
        // Makes one read of the table returned by getTableForGroup(false) at user_id.
        // UserContactListener receives the result together with the timestamp.
        FirebaseDatabase.getInstance().getReference().child(UserDataManager.getTableForGroup(false)).child(user_id).addListenerForSingleValueEvent(new UserContactListener(context, user_id, timestamp));
    }

    public static void loadUser(Context context, String userid, UserWholeListener userListener) {
        // A local row answers at once. Otherwise the user is loaded with defaults, and only
        // onUserUpdated reaches the caller's listener.
        final UserWholeData userData = UserDataManager.getUserById(context, userid);
        if (userData == null) {
            MainServiceThread.loadUserWithDefaults(context, userid, null, null, new UserWholeListener() {
                @Override
                public void onUserUpdated(UserWholeData userData) {
                    if (userListener != null) {
                        userListener.onUserUpdated(userData);
                    }
                }

                @Override
                public void onUserLoaded(UserWholeData userData) {
                    UserUtils.updateUser(this, userData);
                }
            });

        } else {
            if (userListener != null) {
                userListener.onUserUpdated(userData);
            }
        }
    }

    public static void addGroupMember(Context context, GroupMemberData memberData, String groupid) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("groupid", groupid);
        contentValues.put("group_userid", memberData.userid);
        contentValues.put("member_type", memberData.member_type);
        SQLiteDatabase db = LocalDatabase.getHelper(context).getWritableDatabase();
        // Plain insert. Nothing here checks for an existing row of the same group and user.
        db.insert("group_members", null, contentValues);
    }

    /**
     * Outside the service, a joined group's chats are listened to by the running service. Without
     * one, restoreGroupListeners picks the group up from group_members at the next start.
     */
    public static void handleGroupMember(Context context, String groupId, long lastReceiveTime) {
        // Does nothing when no service instance is alive.
        MainServiceThread service = serviceRef != null ? serviceRef.get() : null;
        if (service != null) {
            service.listenChats(groupId, lastReceiveTime);
        }
    }

    public static void checkGroupJoin(final Context context, final String group_id, final String current_user_id, final ExtendedStringListener stringListener) {
        // Reads the contact and block flags that the group's profile holds for the signed-in user,
        // then lets GroupJoinCheckCallback decide and report through stringListener.
        fetchContactFlags(group_id, new GroupJoinCheckCallback(stringListener, group_id, current_user_id, context));

    }

    public static void onChatInserted(Context context, GroupChatData groupChatData, String userid, long originalSl, long lastReceivedSl) {
        SQLiteDatabase db = LocalDatabase.getHelper(context).getWritableDatabase();
    }

    public static void unfollowUser(Activity activity, final int type, final String userid, final StringListener stringListener) {
        // A pending request is not cancelled right away. A snackbar offers an unfollow action that
        // is handled by UnfollowClickListener.
        if (type == UserDataManager.pendingChatType) {
            Snackbar msg = Snackbar.make(activity.findViewById(android.R.id.content), R.string.follow_request_still_pending_with_unfollow, Snackbar.LENGTH_LONG);
            msg.setAction(R.string.unfollow, new UnfollowClickListener(activity, userid, stringListener));
            TextView textView = msg.getView().
                    findViewById(R.id.snackbar_text);
            textView.setMaxLines(5);  // show multiple line
            msg.show();
        } else {
            // Any other type queues the change to acceptedChatType and reports that value as a
            // string immediately, without waiting for the job.
            scheduleUserUpdate(activity, userid, UserDataManager.acceptedChatType);
            stringListener.onStringSelected(String.valueOf(UserDataManager.acceptedChatType));
        }
    }

    /**
     * Merges a remote user record into user_data. With no single matching row, the user is saved
     * new, with the image downloaded unless noLoad is set. With an existing row, the local type
     * and name can win, the image is downloaded only when its remote URL changed, and music info
     * is refreshed when it differs.
     */
    public static void saveUser(final Context context, final UserWholeData userData, final UserWholeListener userListener, final boolean isUserVisible, boolean noLoad) {
        SQLiteDatabase db = LocalDatabase.getHelper(context).getReadableDatabase();
        Cursor cursor = db.query("user_data",
                new String[]{"userid", "name", "userme", "number", "local_url", "global_url", "music_global"},
                "userid =?", new String[]{userData.user_id}, null, null, null, null);
        // A count other than 1, including duplicates, is handled the same way as a missing row.
        final int rowCount = cursor.getCount();
        if (rowCount != 1 || !cursor.moveToNext()) {
            if (!noLoad) {
                DownloadManager.download(context, userData.img_url, false, 2, null, new IntStringListener() {
                    @Override
                    public void onIndexRemoved(int position) {
                        // A failed download still saves the user, with the string "null" in place
                        // of a local image path.
                        String thumbnailUrl = "null";
                        onTextChanged(thumbnailUrl);
                    }

                    @Override
                    public void onIndexSelected(int selection) {

                    }

                    @Override
                    public void onTextChanged(String mediaExternalFile) {
                        // Type 2 users are marked as a contact under the signed-in user's profile
                        // in Firebase.
                        if (userData.type == 2) {
                            FirebaseDatabase.getInstance().getReference().child("user_profile").child(TabbedActivity.getFirebaseUser().getUid()).child("contacts").child(userData.user_id).child("contact").setValue("1");
                        }
                        // The remote URL is kept in input and handed to saveUserData beside the
                        // downloaded local path.
                        String input = userData.img_url;
                        userData.img_url = mediaExternalFile;
                        TabbedActivity.saveUserData(context, userData, input, true, isUserVisible);
                        TabbedActivity.updateMusicInfo(context, userData.user_id, userData.music_url, null, userData.status_timestamp);
                        if (userListener != null) {
                            userListener.onUserUpdated(userData);
                        }
                    }
                });
            } else {
                if (userData.type == 2) {
                    FirebaseDatabase.getInstance().getReference().child("user_profile").child(TabbedActivity.getFirebaseUser().getUid()).child("contacts").child(userData.user_id).child("contact").setValue("1");
                }
                TabbedActivity.saveUserData(context, userData, null, false, isUserVisible);
                if (userListener != null) {
                    userListener.onUserUpdated(userData);
                }
            }
        } else {
            // userme from the stored row, read here as localType.
            int localType = cursor.getInt(cursor.getColumnIndexOrThrow("userme"));
            // The stored name is kept only when the user is not visible and localType is 2. For
            // example, localType 2 with isUserVisible false keeps the local name, while localType
            // 1 takes the remote name.
            boolean isDataUpdate = isUserVisible || localType != 2;
            if (!isDataUpdate) {
                userData.user_name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            }
            // A stored type of 2, or a stored 0 on the signed-in user's own row, overrides the
            // incoming type.
            if ((localType == 0 && userData.user_id.equals(TabbedActivity.getFirebaseUser().getUid())) || localType == 2) {
                userData.type = localType;
            }
            // A download happens only when the incoming URL is null or differs from global_url.
            // Otherwise the stored local_url is reused without a network call.
            if (!noLoad && (userData.img_url == null || !userData.img_url.equals(cursor.getString(cursor.getColumnIndexOrThrow("global_url"))))) {
                DownloadManager.download(context, userData.img_url, false, 2, null, new IntStringListener() {
                    @Override
                    public void onIndexRemoved(int position) {
                        String thumbnailUrl = "null";
                        onTextChanged(thumbnailUrl);
                    }

                    @Override
                    public void onIndexSelected(int selection) {

                    }

                    @Override
                    public void onTextChanged(String mediaExternalFile) {
                        String input = userData.img_url;
                        userData.img_url = mediaExternalFile;
                        if (userData.type == 2) {
                            // The contact flag is written only when the user changes to type 2,
                            // not on every save.
                            if (localType != userData.type) {
                                FirebaseDatabase.getInstance().getReference().child("user_profile").child(TabbedActivity.getFirebaseUser().getUid())
                                        .child("contacts").child(userData.user_id).child("contact").setValue("1");
                            }
                        }

                        TabbedActivity.saveUserData(context, userData, input, false, isDataUpdate);
                        if (userListener != null) {
                            userListener.onUserUpdated(userData);
                        }
                    }

                });
            } else {
                userData.img_url = cursor.getString(cursor.getColumnIndexOrThrow("local_url"));
                if (userData.type == 2) {
                    if (localType != userData.type) {
                        FirebaseDatabase.getInstance().getReference().child("user_profile").child(TabbedActivity.getFirebaseUser().getUid())
                                .child("contacts").child(userData.user_id).child("contact").setValue("1");
                    }
                }
                TabbedActivity.saveUserData(context, userData, userData.img_url, false, isDataUpdate);
                if (userListener != null) {
                    userListener.onUserUpdated(userData);
                }
            }
            // A null music URL is compared as the string "null", matching how an empty value is
            // stored.
            if (userData.music_url == null) {
                userData.music_url = "null";
            }
            String music_url = cursor.getString(cursor.getColumnIndexOrThrow("music_global"));
            if (!userData.music_url.equals(music_url)) {
                TabbedActivity.updateMusicInfo(context, userData.user_id, userData.music_url, null, userData.status_timestamp);
            }
        }
        cursor.close();
    }

    /**
     * lstrec_sl holds the last received sequence value for a user.
     */
    public static void updateContactRecTime(Context context, long last_rec_time, String userid) {
        final SQLiteDatabase db = LocalDatabase.getHelper(context).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("lstrec_sl", last_rec_time);
        db.update("user_data", cv, "userid =?", new String[]{userid});
    }

    /**
     * Filters one feed snapshot in a fixed order: expiry, already processed, already seen, removed
     * marker, blocked author, visibility, and finally reply count. A feed that passes every check
     * and is not stored locally is fetched from the server and downloaded. Most early exits call
     * onFeedRefresh, but removed markers and blocked authors return silently.
     */
    public static void processFeedSnapshot(final Context ctx, DataSnapshot data, GeoLocation location, final FollowType followType, final GroupFeedListener eventListener, boolean isUserVisible) {
        final GroupFeedData groupFeed = data.getValue(GroupFeedData.class);
        // Compares the feed's age against the cache window. If getCacheTimestamp returns
        // 86,400,000 (one day), a feed stamped 25 hours ago is dropped and one stamped 23 hours
        // ago continues.
        if (groupFeed == null || groupFeed.timestamp < System.currentTimeMillis() - FeedStore.getCacheTimestamp(ctx)) {
            if (eventListener != null) {
                eventListener.onFeedRefresh();
            }
        } else {
            if (groupFeed.visibility == null) {
                groupFeed.visibility = 0;
            }
            groupFeed.feedID = data.getKey();
            // Stops a feed seen through both a geo query and a feed-stack listener from being
            // handled twice.
            if (processedFeedIds.contains(groupFeed.feedID)) {
                if (eventListener != null) {
                    eventListener.onFeedRefresh();
                }
                return;
            } else {
                // The id is recorded before the later checks, so a feed skipped for visibility is
                // not considered again in this process.
                processedFeedIds.add(groupFeed.feedID);
            }

            // Ids the user has already seen locally are refreshed but never stored again.
            if (FeedStore.loadSeenIds(ctx).contains(groupFeed.feedID)) {
                if (eventListener != null) {
                    eventListener.onFeedRefresh();
                }
                return;
            }
            Boolean removed = data.child("removed").getValue(Boolean.class);
            if (removed == null) removed = false;
            // A removed marker points at oldFeedId. FEED_UPDATED is broadcast only when a local
            // row was actually deleted.
            if (removed) {
                String oldFeedId = data.child("oldFeedId").getValue(String.class);
                if (oldFeedId != null) {
                    FeedStore feedStore = new FeedStore(ctx);
                    if (feedStore.deleteFeed(ctx, oldFeedId) > 0) {
                        Intent new_feed = new Intent();
                        new_feed.setAction("FEED_UPDATED");
                        ctx.sendBroadcast(new_feed);
                    }
                }
                return;
            } else if (UserDataManager.isUserBlocked(ctx, groupFeed.userid)) {
                // Blocked authors are dropped without notifying the listener.
                return;
            } else if (groupFeed.visibility == 1
                    && (followType == FollowType.NONE || followType == FollowType.LOCATIONS)) {
                // Visibility 1 feeds are kept only when they arrive as NEARBY or FOLLOWING.
                if (eventListener != null) {
                    eventListener.onFeedRefresh();
                }
                return; // skip this feed
            } else if (groupFeed.visibility == 2) {
                UserWholeData UserWholeData = UserDataManager.getUserById(ctx, groupFeed.userid);
                if (UserWholeData == null || UserWholeData.remoteContact == 0) {
                    if (eventListener != null) {
                        eventListener.onFeedRefresh();
                    }
                    return;
                }
            }
            // The signed-in user's own reaction is read from the snapshot. It must be numeric,
            // because parseInt is applied to its text.
            Object value = data.child("feed_reactions").child(TabbedActivity.getFirebaseUser().getUid()).getValue();
            if (value != null) {
                groupFeed.reactStatus = (int) Integer.parseInt(value.toString());
            }
            // When this returns true nothing more is done. A false result triggers a server fetch
            // of the full feed.
            boolean isReplyCountUpdated = FeedStore.setReplyCountOrExists(ctx, groupFeed.feedID, groupFeed.replyCount);
            if (!isReplyCountUpdated) {
                ServerRequests.getFeed(ctx, groupFeed.feedID, new ObjectListener() {
                    @Override
                    public void onObjectAdded(Object object) {
                        FeedData feedData = (FeedData) object;
                        // The server copy is combined with values from the snapshot: the reply
                        // count and key come from Firebase, ifseen is set to 2, and the position
                        // comes from the GeoLocation passed in.
                        GroupFeedData mainFeedData = new GroupFeedData(feedData);
                        mainFeedData.replyCount = groupFeed.replyCount;
                        mainFeedData.feedID = groupFeed.feedID;
                        mainFeedData.ifseen = 2;
                        mainFeedData.loc = new LocationData();
                        mainFeedData.loc.setProvider(mainFeedData.location);
                        mainFeedData.loc.setLatLng(new LatLng(location.latitude, location.longitude));
                        // autoload is false here, and isUserVisible chooses the download path
                        // inside startFeedDownload.
                        startFeedDownload(ctx, mainFeedData, false, eventListener, isUserVisible);
                    }

                    @Override
                    public void onObjectRemoved(Object object) {
                        ObjectActions.applyObject(this, object);
                    }
                });
            }
        }
    }

    public static void updateChatType(final Context context, final String userid, final int newType) {
        // The new user_type is written when the row exists. With no row, the user is loaded with
        // defaults and the same update is repeated once onUserUpdated reports the row.
        SQLiteDatabase db = LocalDatabase.getHelper(context).getWritableDatabase();
        final ContentValues contentValues = new ContentValues();
        contentValues.put("user_type", newType);
        long count = db.update("user_data", contentValues, "userid =? ", new String[]{userid});
        if (count == 0) {
            loadUserWithDefaults(context, userid, null, null, new UserWholeListener() {
                @Override
                public void onUserLoaded(UserWholeData UserWholeData) {
                    UserUtils.updateUser(this, UserWholeData);
                }

                @Override
                public void onUserUpdated(UserWholeData userData) {
                    db.update("user_data", contentValues, "userid =? ", new String[]{userid});
                }
            });
        }
    }

    public static void scheduleUserUpdate(Context context, String userid, int status) {
        // Builds the work input with userid, the value 300 under "type", and the new status. The
        // user id is also passed to MainJobService.enqueue.
        final androidx.work.Data.Builder data = new androidx.work.Data.Builder();
        data.putString("userid", userid);
        data.putInt("type", 300);
        data.putInt("status", status);
        MainJobService.enqueue(context, null, data.build(), userid, null);
        // The local follow_type is updated in the same call, independent of when the queued job
        // runs.
        updateFollowStatus(context, userid, status);
    }

    public static void observeFeedReactions(final Context context, final String feedId, ExtendedStringListener listener) {
        // Reads the signed-in user's local record for LikesCountListener, which receives the
        // single read of feed_reactions/feedId.
        UserWholeData userData = UserDataManager.getUserById(context, TabbedActivity.getFirebaseUser().getUid());
        DatabaseReference rootReference = FirebaseDatabase.getInstance().getReference();
        DatabaseReference databaseReference = rootReference.child("feed_reactions").child(feedId);
        databaseReference.addListenerForSingleValueEvent(new LikesCountListener(context, rootReference, userData, feedId));
    }

    public static void updateFollowStatus(final Context context, final String userid, final int follow_type) {
        // Same write-or-load pattern as updateChatType. After the write, in either path, the
        // following count is recalculated.
        SQLiteDatabase db = LocalDatabase.getHelper(context).getWritableDatabase();
        final ContentValues contentValues = new ContentValues();
        contentValues.put("follow_type", follow_type);
        long count = db.update("user_data", contentValues, "userid =? ", new String[]{userid});
        if (count == 0) {
            loadUserWithDefaults(context, userid, null, null, new UserWholeListener() {
                @Override
                public void onUserLoaded(UserWholeData UserWholeData) {
                    UserUtils.updateUser(this, UserWholeData);
                }

                @Override
                public void onUserUpdated(UserWholeData UserWholeData) {
                    db.update("user_data", contentValues, "userid =? ", new String[]{userid});
                    UserDataManager.updateFollowingCount(context);
                }
            });
        } else {
            UserDataManager.updateFollowingCount(context);
        }

    }

    static int updateLikeDislikeCounts(Context context, String userid, Integer likes, Integer dislikes) {
        // Only the counts passed as non-null are written. The result is the number of rows
        // updated, so 0 means no local row for this user.
        SQLiteDatabase db = LocalDatabase.getHelper(context).getWritableDatabase();
        ContentValues cv = new ContentValues();
        if (likes != null)
            cv.put("like_amount", likes);
        if (dislikes != null)
            cv.put("dislike_amount", dislikes);
        int count = db.update("user_data", cv, "userid =? ", new String[]{userid});
        return count;
    }

    /**
     * Static and synchronized, so feed downloads queue on the class lock. When the user is not
     * looking, a new FileDownloadService instance's handleIntent is called directly with the feed
     * in the "x" extra. Otherwise downloadFeed reports to the listener.
     */
    static synchronized void startFeedDownload(Context ctx, GroupFeedData groupFeedData, boolean autoload, GroupFeedListener GroupFeedListener, boolean isUserVisible) {
        if (!isUserVisible) {
            Intent intent = new Intent(ctx, FileDownloadService.class);
            intent.putExtra("x", groupFeedData);
            intent.putExtra("autodownload", autoload);
            intent.putExtra("downloadType", FileDownloadService.DownloadType.FEED);
            FileDownloadService fs = new FileDownloadService();
            fs.handleIntent(intent, ctx);
        } else {
            FileDownloadService.downloadFeed(ctx, groupFeedData, autoload, GroupFeedListener);
        }
    }

    public static long insertGroupChat(Context context, GroupChatData chatData, String groupID) {
        // Stores the chat, writes the new row id and group id back into chatData, and increments
        // the chat tab count.
        long row = LocalDatabase.insertChat(context, chatData, groupID);
        chatData.chatRow = row;
        chatData.group_userid = groupID;
        TabbedActivity.TabCounts.updateChatCount(context, true);
        boolean isUserChatting = false;
        // The chat counts as "open" only when an active chat window shows the same user id as the
        // message.
        if (ChatWindow.activeInstance != null && ChatWindow.currentUserId != null && ChatWindow.currentUserId.equals(chatData.userid)) {
            isUserChatting = true;
        }
        if (isUserChatting) {
            // The open window receives the chat through the aroundme.NEWCHAT broadcast, with the
            // group's user data attached when a group id is given.
            Intent intent = new Intent("aroundme.NEWCHAT");
            if (groupID != null)
                chatData.userData = UserDataManager.getUserById(context, groupID);
            intent.putExtra("receivedChat", chatData);
            intent.putExtra("chatReceiving", true);
            context.sendBroadcast(intent);
        } else {
            // A created but inactive window showing this chat is told to reload. A notification is
            // shown, and the chat list refreshes only when its fragment is active.
            ChatWindow chatActivity = ChatWindow.createdInstance;
            if (chatActivity != null && chatActivity.chatUser != null
                    && chatActivity.chatUser.user_id.equals(chatData.userid)) {
                ChatWindow.shouldReloadMessages = true;
            }

            NotificationHelper.showChatNotification(context, chatData.userid, chatData.msg);
            if (ChatListFragment.activeInstance != null) {
                Intent intent2 = new Intent();
                intent2.setAction("CHAT_UPDATED");
                context.sendBroadcast(intent2);
            }
        }
        return row;
    }

    public static long insertFeed(Context context, GroupFeedData groupFeedData) {
        // Every insert broadcasts FEED_UPDATED, whatever row id is returned.
        long row = FeedStore.insertFeed(context, groupFeedData);

        // notify feed listener
        Intent new_feed = new Intent();
        new_feed.setAction("FEED_UPDATED");
        context.sendBroadcast(new_feed);
        return row;
    }

    /**
     * Removing the signed-in user rebuilds the group listeners from the updated table and marks
     * the group inactive in the profile. Without a running service the listeners are not rebuilt.
     */
    public static void removeGroupMember(Context ctx, String userid, String groupid) {
        SQLiteDatabase db = LocalDatabase.getHelper(ctx).getWritableDatabase();
        db.delete("group_members", "groupid =? AND group_userid =?", new String[]{groupid, userid});
        if (userid.equals(TabbedActivity.getFirebaseUser().getUid())) {
            MainServiceThread service = serviceRef != null ? serviceRef.get() : null;
            if (service != null) {
                service.restoreGroupListeners();
            }
            FirebaseDatabase.getInstance().getReference().child("user_profile").child(TabbedActivity.getFirebaseUser().getUid()).child("groups").child(groupid).child("active").setValue(0);
        }
        Intent new_feed = new Intent("GROUP_MEMBER_UPDATED");
        new_feed.putExtra("userId", groupid);
        ctx.sendBroadcast(new_feed);
    }

    public static void clearReactionNotifications(Context ctx, String userid) {
        // Deletes this user's type 12 entries, then asks notification views to refresh with type
        // 1.
        deleteNotifications(ctx, 12, userid);
        Intent intent = new Intent("NOTIFICATION_UPDATED");
        intent.putExtra("type", 1);
        ctx.sendBroadcast(intent);
    }

    public static void clearCommentNotifications(Context ctx, String userid) {
        // Same as clearReactionNotifications but for type 11 entries.
        deleteNotifications(ctx, 11, userid);
        Intent intent = new Intent("NOTIFICATION_UPDATED");
        intent.putExtra("type", 1);
        ctx.sendBroadcast(intent);
    }

    public static void deleteNotifications(Context ctx, int type, String userid) {
        SQLiteDatabase db = LocalDatabase.getHelper(ctx).getWritableDatabase();
        db.delete("notification_data", "not_type =? AND user_id =? ", new String[]{String.valueOf(type), userid});
    }

    public static void saveNotification(Context context, NotificationData notificationData) {
        // Acts as an upsert keyed on user, type and link. Matching rows are updated, surplus
        // duplicates are deleted, and a row is inserted only when nothing matched. Only an insert
        // raises the badge count. Every call ends with a NOTIFICATION_UPDATED broadcast.
        SQLiteDatabase db = LocalDatabase.getHelper(context).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("user_id", notificationData.userid);
        // A zero timestamp is replaced with the current time.
        cv.put("timestamp", notificationData.timestamp != 0 ? notificationData.timestamp : System.currentTimeMillis());
        cv.put("status", 0);
        cv.put("text", notificationData.text);
        cv.put("seen_status", 2);
        cv.put("image_url", notificationData.image);
        cv.put("not_link", notificationData.link);
        cv.put("not_type", notificationData.type);
        cv.put("not_meta_data", notificationData.metaData);
        // The link is bound as an argument instead of being written into the SQL
        String linkClause = notificationData.link == null ? " IS NULL " : " =? ";
        // Two arguments when the link is null, which is matched with IS NULL, and three otherwise.
        // This keeps the argument count equal to the placeholders.
        String[] selectionArgs = notificationData.link == null
                ? new String[]{notificationData.userid, String.valueOf(notificationData.type)}
                : new String[]{notificationData.userid, String.valueOf(notificationData.type), notificationData.link};
        int count = db.update("notification_data", cv, "user_id =? AND not_type =? AND not_link" + linkClause, selectionArgs);

        // All matching rows now hold the same values, so count − 1 of them are deleted. For
        // example, 3 matches bind LIMIT 2 and leave one row.
        if (count > 1) {
            String[] deleteArgs = Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
            deleteArgs[selectionArgs.length] = String.valueOf(count - 1);
            db.execSQL("DELETE FROM notification_data WHERE notification_data.rowid IN (SELECT notification_data.rowid FROM notification_data WHERE user_id =? AND not_type =? AND not_link"
                    + linkClause + " LIMIT ?  )", deleteArgs);
        }
        // Only a new notification sends MainBroadcast type 2 with incrementCount 1. An update of
        // an existing row leaves the counter alone.
        if (count <= 0) {
            db.insert("notification_data", null, cv);
            Intent intent1 = new Intent("com.welvivia.aroundme.TabbedActivity.MainBroadcast");
            intent1.putExtra("broadcastType", 2);
            intent1.putExtra("isRequest", NotificationTag.isRequestType(notificationData.type));
            intent1.putExtra("incrementCount", 1);
            context.sendBroadcast(intent1);
        }

        Intent tab_intent = new Intent("NOTIFICATION_UPDATED");
        // Types 10 through 800 refresh with type 1 and all others with type 0. For example, 11
        // gives 1, while 5 and 900 give 0.
        tab_intent.putExtra("type", notificationData.type >= 10 && notificationData.type <= 800 ? 1 : 0);
        context.sendBroadcast(tab_intent);
    }

    /**
     * Reads the group's members once. onObjectAdded(null) fires as soon as one member other than
     * userid has member_type 1, and onObjectRemoved(null) fires when none has. A cancelled read
     * calls neither.
     */
    public static void checkGroupAdmins(final String currentGroupId, final String userid, final ObjectListener objectListener) {
        DatabaseReference groupRef = FirebaseDatabase.getInstance().getReference().child("groups").child(currentGroupId).child("group_members");
        groupRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                int admins = 0;
                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    Integer member_type = ds.child("member_type").getValue(Integer.class);
                    if (!userid.equals(ds.getKey()) && member_type != null && member_type == 1) {
                        admins++;
                    }
                    // Placed inside the loop, so the scan stops at the first other admin found.
                    if (admins >= 1) {
                        objectListener.onObjectAdded(null);
                        return;
                    }
                }
                objectListener.onObjectRemoved(null);
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError error) {

            }
        });

    }

    static Integer readIntOrDefault(DataSnapshot snapshot, Integer defaultValue) {
        // Returns the stored integer, or defaultValue when the child is missing.
        Integer v = snapshot.getValue(Integer.class);
        return v != null ? v : defaultValue;
    }

    public static UserPrivacyData readPrivacy(DataSnapshot data) {
        // priv_number and priv_location get fixed defaults when missing. The other fields stay
        // null, which saveUserPrivacy treats as "leave unchanged" for integers and false for the
        // boolean settings.
        UserPrivacyData ud = new UserPrivacyData();
        ud.priv_activity_status = readIntOrDefault(data.child("priv_activity_status"), null);
        ud.priv_profile_picture = readIntOrDefault(data.child("priv_profile_picture"), null);
        ud.priv_profile_status = readIntOrDefault(data.child("priv_profile_status"), null);
        ud.priv_number = readIntOrDefault(data.child("priv_number"), UserPrivacyData.PRIV_VAL_CONTACTS_ONLY);
        ud.priv_location = readIntOrDefault(data.child("priv_location"), UserPrivacyData.PRIV_VAL_NEARBY_ONLY);
        ud.priv_anyonefollow = readIntOrDefault(data.child("priv_anyonefollow"), null);
        ud.priv_showinnearby = readIntOrDefault(data.child("priv_showinnearby"), null);
        ud.priv_anyonemessage = readIntOrDefault(data.child("priv_anyonemessage"), null);
        return ud;
    }

    public static void readUserCounts(final UserWholeData userWholeData, DataSnapshot contactData) {
        // Followers are counted by child nodes, while following and reputation are stored
        // integers. A missing node counts as 0.
        DataSnapshot followers = contactData.child("followers");
        DataSnapshot following = contactData.child("following");
        DataSnapshot rep = contactData.child("reputation");
        int follower_count = 0, following_count = 0, rep_count = 0;
        if (followers.getValue() != null) {
            follower_count = (int) followers.getChildrenCount();
        }

        if (following.getValue() != null) {
            following_count = following.getValue(Integer.class);
        }

        if (rep.getValue() != null) {
            rep_count = rep.getValue(Integer.class);
        }
        userWholeData.reputation_count = rep_count;
        userWholeData.followers_count = follower_count;
        userWholeData.following_count = following_count;
    }

    public static void saveUserPrivacy(Context context, UserPrivacyData userPrivacyData) {
        // Each integer setting is written only when present, so a missing value keeps the earlier
        // preference.
        if (userPrivacyData.priv_activity_status != null)
            PrefHelper.putInteger(context, "priv_activity_status", userPrivacyData.priv_activity_status);

        if (userPrivacyData.priv_profile_picture != null)
            PrefHelper.putInteger(context, "priv_profile_picture", userPrivacyData.priv_profile_picture);

        if (userPrivacyData.priv_profile_status != null)
            PrefHelper.putInteger(context, "priv_profile_status", userPrivacyData.priv_profile_status);

        if (userPrivacyData.priv_number != null)
            PrefHelper.putInteger(context, "priv_number", userPrivacyData.priv_number);

        if (userPrivacyData.priv_location != null)
            PrefHelper.putInteger(context, "priv_location", userPrivacyData.priv_location);

        // These three are always written: null or 0 stores false, and any other value stores true.
        PrefHelper.putBoolean2(context, "priv_anyonefollow",
                userPrivacyData.priv_anyonefollow != null && userPrivacyData.priv_anyonefollow != 0);

        PrefHelper.putBoolean2(context, "priv_showinnearby",
                userPrivacyData.priv_showinnearby != null && userPrivacyData.priv_showinnearby != 0);

        PrefHelper.putBoolean2(context, "priv_anyonemessage",
                userPrivacyData.priv_anyonemessage != null && userPrivacyData.priv_anyonemessage != 0);
    }

    /**
     * Three sources: isFirebase false looks up the contact table by its number field and sets type
     * 2. The user_profile table is read through fetchUserProfile and sets type 1. Any other table
     * is read by key. Other users get remoteContact and remoteBlock filled in before
     * onUserStateChanged.
     */
    public static void loadUserProfile(final Context context, final String userid, Integer type, boolean isFirebase, boolean isUserMe, final UserStateListener userStateListener) {
        if (!isFirebase) {
            final DatabaseReference contactsRef = FirebaseDatabase.getInstance().getReference()
                    .child(UserDataManager.getContactTable(type));
            // limitToFirst(1) means at most one contact record can match the number.
            com.google.firebase.database.Query query = contactsRef.orderByChild("number").equalTo(userid).limitToFirst(1);
            query.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    for (DataSnapshot dataSnapshot0 : dataSnapshot.getChildren()) {
                        DataSnapshot dataSnapshot1 = dataSnapshot0;

                        UserContactData userContactData = dataSnapshot1.getValue(UserContactData.class);
                        userContactData.music_url = dataSnapshot1.child("music_url").getValue(String.class);
                        userContactData.type = 2;
                        UserPrivacyData userPrivacyData = readUserPrivacy(dataSnapshot1);
                        UserWholeData userWholeData = new UserWholeData(userContactData, userPrivacyData);
                        readUserCounts(userWholeData, dataSnapshot1);
                        // For other users the flags are read from that user's contacts entry for
                        // the signed-in user, before the listener is called. For the user
                        // themself, the listener is called directly.
                        if (!isUserMe) {
                            fetchContactFlags(userWholeData.user_id, new MapCallback() {
                                @Override
                                public void onCountsLoaded(HashMap<String, Integer> counts) {
                                    userWholeData.remoteContact = counts.get("contact");
                                    userWholeData.remoteBlock = counts.get("block");
                                    userStateListener.onUserStateChanged(userWholeData);
                                }
                            });
                        } else {
                            userStateListener.onUserStateChanged(userWholeData);
                        }
                    }
                    // Zero children means not found. Each child found calls onUserStateChanged
                    // separately.
                    if (dataSnapshot.getChildrenCount() < 1) {
                        userStateListener.onUserStateReset();
                    }

                }

                @Override
                public void onCancelled(com.google.firebase.database.DatabaseError error) {
                    userStateListener.onUserStateReset();
                }
            });
        } else {
            // Only the user_profile table is fetched through ServerRequests.getUser.
            if (UserDataManager.getContactTable(type).equals("user_profile")) {
                ServerRequests.getUser(context, userid, new ObjectListener() {
                    @Override
                    public void onObjectAdded(Object object) {
                        UserWholeData userWholeData = (UserWholeData) object;
                        // An empty or id-less response resets the listener and deletes the user
                        // from the local database.
                        if (userWholeData != null && userWholeData.user_id != null) {
                            userWholeData.type = 1;
                            if (!isUserMe) {
                                fetchContactFlags(userWholeData.user_id, new MapCallback() {
                                    @Override
                                    public void onCountsLoaded(HashMap<String, Integer> counts) {
                                        userWholeData.remoteContact = counts.get("contact");
                                        userWholeData.remoteBlock = counts.get("block");
                                        userStateListener.onUserStateChanged(userWholeData);
                                    }
                                });
                            } else {
                                userStateListener.onUserStateChanged(userWholeData);
                            }

                        } else {
                            userStateListener.onUserStateReset();
                            UserDataManager.deleteUser(context, userid);
                        }
                    }

                    @Override
                    public void onObjectRemoved(Object object) {

                    }
                });
            } else {
                // Any other table is read directly by user id. This path sets no type and does not
                // fetch contact flags.
                final DatabaseReference contactsRef = FirebaseDatabase.getInstance().getReference()
                        .child(UserDataManager.getContactTable(type))
                        .child(userid);
                contactsRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot data) {

                        // A missing record, or one without user_id, resets the listener and
                        // deletes the local user.
                        UserContactData userContactData = data.getValue(UserContactData.class);
                        if (userContactData == null || userContactData.user_id == null) {
                            userStateListener.onUserStateReset();
                            UserDataManager.deleteUser(context, userid);
                        } else {
                            UserPrivacyData userPrivacyData = readUserPrivacy(data);
                            if (userPrivacyData != null) {
                                UserWholeData userWholeData = new UserWholeData(userContactData, userPrivacyData);
                                readUserCounts(userWholeData, data);
                                userStateListener.onUserStateChanged(userWholeData);
                            }
                        }
                    }

                    @Override
                    public void onCancelled(com.google.firebase.database.DatabaseError error) {
                        userStateListener.onUserStateReset();
                    }
                });
            }

        }
    }

    public static UserPrivacyData readUserPrivacy(DataSnapshot dataSnapshot) {
        // A missing or empty user_privacy node gives a fresh UserPrivacyData with no values set.
        DataSnapshot privacyData = dataSnapshot.child("user_privacy");
        if (privacyData == null) {
            return new UserPrivacyData();
        } else if (privacyData.getChildrenCount() < 1) {
            return new UserPrivacyData();
        } else {
            return readPrivacy(privacyData);
        }
    }

    public static void processFeed(Context ctx, DataSnapshot data, GeoLocation location,
                                   FollowType followType, final GroupFeedListener eventListener, boolean isUserVisible) {
        // Wraps the caller's listener. Item clicks are forwarded to it, while refresh requests go
        // to GroupFeedUtils.refreshFeed and not back to the caller.
        processFeedSnapshot(ctx, data, location, followType, new GroupFeedListener() {
            @Override
            public void onFeedItemClick(GroupFeedData groupFeedData) {
                if (eventListener != null) {
                    eventListener.onFeedItemClick(groupFeedData);
                }
            }

            @Override
            public void onFeedRefresh() {
                GroupFeedUtils.refreshFeed(this);
            }
        }, isUserVisible);
    }

    public static void loadUserWithDefaults(final Context context, final String userId, Integer customDefaultType, Integer customDefaultMode, final UserWholeListener userWholeListener) {
        // The optional default type and mode are passed to UserDataManager.followUser.
        // onUserUpdated reaches the caller, and onUserLoaded goes through UserUtils.updateUser.
        UserDataManager.followUser(context, userId, customDefaultType, customDefaultMode, new UserWholeListener() {
            @Override
            public void onUserUpdated(UserWholeData userWholeData) {
                if (userWholeListener != null) {
                    userWholeListener.onUserUpdated(userWholeData);
                }
            }

            @Override
            public void onUserLoaded(UserWholeData userWholeData) {
                UserUtils.updateUser(this, userWholeData);
            }
        });
    }

    /**
     * Expired feeds are deleted whenever startupDone is false, or else when auto delete is off.
     * Chats are trimmed only when chat auto delete is on.
     */
    void autoDeleteNow(final Integer type, final StringListener stringListener) {
        SQLiteDatabase db = LocalDatabase.getHelper(getApplicationContext()).getWritableDatabase();
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean shouldDeleteFeed = !startupDone || !defaultSharedPreferences
                .getBoolean(PrefHelper.KEY_FEED_AUTO_DELETE, false);
        int deletedFeeds = 0;
        if (shouldDeleteFeed) {
            // Selects feeds older than the cache window, the same cutoff processFeedSnapshot uses
            // for incoming feeds.
            Cursor cur = db.query("feed_data", new String[]{"feed_id"}, "feed_timestamp<?", new String[]{String
                    .valueOf(System.currentTimeMillis() - FeedStore.getCacheTimestamp(getApplicationContext()))}, null, null, null);
            // Requests reaction data for each expiring feed. This walks the cursor to its end.
            processFeedCursor(getApplicationContext(), cur, true);
            // Rewinds before the delete loop, because processFeedCursor left the cursor past its
            // last row.
            cur.moveToPosition(-1);
            FeedStore feedStore = new FeedStore(getApplicationContext());
            while (cur.moveToNext()) {
                deletedFeeds += feedStore.deleteFeed(getApplicationContext(), cur.getString(cur.getColumnIndexOrThrow("feed_id")));
            }
            cur.close();
        }

        int deletedChats = 0;
        boolean shouldDeleteChats = defaultSharedPreferences.getBoolean(PrefHelper.KEY_CHAT_AUTO_DELETE, false);
        if (shouldDeleteChats) {
            // The per-chat limit is stored as a string, defaulting to "300". A non-numeric value
            // makes parseInt throw.
            int maxRows = Integer.parseInt(defaultSharedPreferences.getString(PrefHelper.KEY_CHAT_AUTO_DELETE_SIZE, "300"));
            // One row per chat_id with its message count.
            Cursor cur = db.rawQuery("SELECT count(*) as chatcount,* FROM chat_data GROUP BY chat_id", null);
            while (cur.moveToNext()) {
                int chatCount = cur.getInt(cur.getColumnIndexOrThrow("chatcount"));
                String chatId = cur.getString(cur.getColumnIndexOrThrow("chat_id"));
                // For example, with maxRows 300 and chatCount 320, the oldest 20 messages by
                // chat_timestamp are deleted.
                if (chatCount > maxRows) {
                    // Remove the oldest messages above the limit
                    Cursor cursor = db.query("chat_data", new String[]{"rowid as rowID", "*"},
                            "chat_id =?", new String[]{chatId}, null, null,
                            "chat_timestamp ASC ", "" + (chatCount - maxRows));
                    while (cursor.moveToNext()) {
                        deletedChats += ChatQueries.deleteChatRow(getApplicationContext(),
                                cursor.getLong(cursor.getColumnIndexOrThrow("rowID")), false);
                    }
                    cursor.close();
                }
            }
            cur.close();
        }

        // type 0 reports deleted feeds and type 1 reports deleted chats. onCreate passes null, so
        // nothing is reported then.
        if (type != null && stringListener != null) {
            if (type == 0) {
                stringListener.onStringSelected("" + getApplicationContext().getResources().getQuantityString(R.plurals
                        .x_feeds_removed, deletedFeeds, deletedFeeds));
            } else if (type == 1) {
                stringListener.onStringSelected("" + getApplicationContext().getResources().getQuantityString(R.plurals
                        .x_chats_removed, deletedChats, deletedChats));
            }
        }
    }

    void processFeedCursor(Context context, Cursor cur, boolean isCurrenFeed) {
        // Leaves the cursor after its last row, so callers must reposition it before reading
        // again.
        while (cur.moveToNext()) {
            String feedID = cur.getString(cur.getColumnIndexOrThrow("feed_id"));
            observeFeedReactions(context, feedID, null);
        }
    }

    static void updateUserTimestamp(Context context, String userId, long timeStamp) {
        // listenChats stores each group message's time here under the group id. getUserTimestamp
        // reads it back to choose where a rebuilt listener starts.
        ContentValues cv = new ContentValues();
        cv.put("timestamp", timeStamp);
        SQLiteDatabase db = LocalDatabase.getHelper(context).getWritableDatabase();
        db.update("user_data", cv, "userid =?", new String[]{userId});
    }

    synchronized void downloadChat(GroupChatData groupChatData, String user_id, boolean isFollowDownload, String groupID, final DeliveryCallback deliveryCallback) {
        // The chat goes in the "x" extra with the CHAT download type and the group id. It is
        // processed by calling handleIntent on a new FileDownloadService instance, not by starting
        // the service.
        Intent intent = new Intent(getApplicationContext(), FileDownloadService.class);
        intent.putExtra("x", groupChatData);
        intent.putExtra("autodownload", isFollowDownload);
        intent.putExtra("groupID", groupID);
        intent.putExtra("downloadType", FileDownloadService.DownloadType.CHAT);

        FileDownloadService fs = new FileDownloadService();
        fs.handleIntent(intent, getApplicationContext());
    }

    static void fetchContactFlags(String contact_userid, MapCallback mapCallback) {
        // Reads the contacted user's contacts entry for the signed-in user. The presence of
        // "contact" or "block" maps to 1 and absence maps to 0. A cancelled read calls nothing.
        DatabaseReference firebase_counts = FirebaseDatabase.getInstance().getReference().child("user_profile")
                .child(contact_userid)
                .child("contacts")
                .child(TabbedActivity.getFirebaseUser().getUid());
        firebase_counts.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                HashMap<String, Integer> hashMap = new HashMap<>();
                Object contact = dataSnapshot.child("contact").getValue();
                if (contact == null) {
                    hashMap.put("contact", 0);
                } else {
                    hashMap.put("contact", 1);
                }
                if (dataSnapshot.child("block").getValue() == null) {
                    hashMap.put("block", 0);
                } else {
                    hashMap.put("block", 1);
                }
                mapCallback.onCountsLoaded(hashMap);
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError error) {

            }
        });
    }

    public static void fetchFeedLocation(String contact_userid, FollowListener mapCallback) {
        // Reads the GeoFire entry under feeds_location, whose "l" node stores latitude at 0 and
        // longitude at 1. A missing coordinate becomes 0.0.
        DatabaseReference firebase_counts = FirebaseDatabase.getInstance().getReference()
                .child("feeds_location")
                .child(contact_userid);
        firebase_counts.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Double lat = dataSnapshot.child("l").child("0").getValue(Double.class);
                Double lng = dataSnapshot.child("l").child("1").getValue(Double.class);
                lat = lat == null ? 0.0 : lat;
                lng = lng == null ? 0.0 : lng;
                if (mapCallback != null) {
                    mapCallback.onLocation(new GeoLocation(lat, lng));
                }
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError error) {

            }
        });
    }

    public static void fetchFeedStack(String contact_userid, FeedChildCallback feedChildCallback) {
        // One read of feed_stack/<id>, handed unchanged to the callback. A cancelled read calls
        // nothing.
        DatabaseReference feedStackRef = FirebaseDatabase.getInstance().getReference()
                .child("feed_stack")
                .child(contact_userid);
        feedStackRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                feedChildCallback.onSnapshot(dataSnapshot);
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError error) {

            }
        });
    }

    static void lookupContact(String group_id, ContactLookupCallback contactLookupCallback) {
        DatabaseReference contactGroupRef = FirebaseDatabase.getInstance().getReference().child("groups").child(group_id);
        contactGroupRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A group that does not exist reports a receive time of 0 and member type -1.
                if (dataSnapshot.getValue() == null) {
                    contactLookupCallback.onContactFound(0L, -1);
                } else {
                    Long last_rece_time = dataSnapshot.child("chat_status").child(TabbedActivity
                            .getFirebaseUser().getUid()).child("last_rece_time").getValue(Long.class);
                    Integer member_type = dataSnapshot.child("group_members").child(TabbedActivity
                            .getFirebaseUser().getUid()).child("member_type").getValue(Integer.class);

                    // The signed-in user's last receive time and member type, with the same 0 and
                    // -1 fallbacks when missing.
                    contactLookupCallback.onContactFound(last_rece_time != null ? last_rece_time : 0L, member_type != null ? member_type : -1);
                }
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError error) {

            }
        });
    }

    void updateLastTimes(String user_id, Long lastTime, boolean is_delivery, String groupId) {
        // A member's status update without this field changes nothing.
        if (lastTime == null) {
            return;
        }
        SQLiteDatabase db = chatWriteDb;
        ContentValues cv = new ContentValues();
        int ifseen;
        // A delivery update moves chats to ifseen 2. A seen update writes last_seen_time and moves
        // chats to 3.
        if (is_delivery) {
            cv.put("last_rece_time", lastTime);
            ifseen = 2;
        } else {
            cv.put("last_seen_time", lastTime);
            ifseen = 3;
        }
        // The member row is written first so that getGroupTime below already sees the new time.
        db.update("group_members", cv, "groupid =? AND group_userid =?", new String[]{groupId, user_id});
        ContentValues chatStatus = new ContentValues();
        // The cutoff is the oldest time among all members plus one. For example, member receive
        // times of 1000 and 1500 give 1001.
        long key = getGroupTime(groupId, ifseen) + 1;
        chatStatus.put("chat_ifseen", ifseen);
        // Only chats dispatched at or before the cutoff whose state is still below the target are
        // raised, so a seen chat is never lowered back to delivered.
        db.update("chat_data", chatStatus, "chat_id =? AND chat_dispatch_timestamp <=? AND chat_ifseen <?",
                new String[]{groupId, "" + key, "" + ifseen});

        // Open chat windows and the chat list are told the new state after the database write.
        ChatSender.refreshChatWindow(groupId);
        ChatListFragment.updateMessageSeen(getApplicationContext(), groupId, key, ifseen);
    }

    void updateGroupLastReceived(long timeStamp, String groupId) {
        SQLiteDatabase db = chatWriteDb;
        ContentValues cv = new ContentValues();
        cv.put("last_rece_time", timeStamp);
        // Records receipt for the signed-in user's own member row in the group.
        db.update("group_members", cv, "groupid =? AND group_userid =?", new String[]{groupId, currentUser.getUid()});
    }

    public static void notifyGroupMemberUpdate(Context context, String userId, String groupId, boolean isAdded, int type, String groupName) {

        String message = "notifyUserOnGroupInfoUpdate NEW " + type;
        DatabaseReference myChatGroupReference = FirebaseDatabase.getInstance().getReference().child("groups").child(groupId).child("group_members").child(userId);

        // Removes the member from the group in Firebase before the group message is sent.
        myChatGroupReference.removeValue();

        UserWholeData chatUserData = UserDataManager.getUserById(context, groupId);
        // Clearing the schedule and expiry times on the group's local record makes
        // sendOrScheduleMessage treat the message as unscheduled.
        chatUserData.chat_scheduletime = null;
        chatUserData.chat_expiretime = null;
        ChatSender.sendOrScheduleMessage(context, type, null, userId, groupName, null, chatUserData, new GroupChatListener() {
            @Override
            public void onChatAdded(GroupChatData object) {

            }

            @Override
            public void onChatRemoved(GroupChatData object) {

            }
        }, false, false);
    }

    boolean sameLocations(ArrayList<LocationData> locationDataArrayList) {
        // Comparison depends on order. The same points in a different order count as changed and
        // rebuild every geo query.
        if (lastLocations == null) {
            return false;
        } else if (!(locationDataArrayList.size() == lastLocations.size())) {
            return false;
        } else {
            for (int i = 0; i < lastLocations.size(); i++) {
                // Latitude and longitude must both be equal, compared as boxed Double values.
                if (lastLocations.get(i).latitude.equals(locationDataArrayList.get(i).latitude)
                        && lastLocations.get(i).longitude.equals(locationDataArrayList.get(i).longitude)) {

                } else {
                    return false;
                }

            }
        }
        return true;
    }

    boolean sameUsers(ArrayList<UserWholeData> locationDataArrayList) {
        // Also order-sensitive, comparing user ids by position only.
        if (lastUsers == null) {
            return false;
        } else if (!(locationDataArrayList.size() == lastUsers.size())) {
            return false;
        } else {
            for (int i = 0; i < lastUsers.size(); i++) {
                if (lastUsers.get(i).user_id.equals(locationDataArrayList.get(i).user_id)) {

                } else {
                    return false;
                }

            }
        }
        return true;
    }

    /**
     * A missing saved location makes getLatitude throw, and the refresh ends without querying.
     * Without FILTER_NONE in the set, the position is zeroed, so no "current" entry is
     * added and distances are measured from 0,0.
     */
    void refreshLocation(Context context) {
        Location location = HotspotUtils.getSavedLocation(context);
        try {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        } catch (Exception e) {
            return;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // With no stored set, the default comes from PrefHelper.getThreadIdSet.
        Set<String> preferenceSet = preferences.getStringSet("filter_feed", PrefHelper.getThreadIdSet());
        if (!preferenceSet.contains("" + FILTER_NONE)) {
            latitude = longitude = 0.0;
        }
        // Listens to the feed stacks of users with follow type 1.
        if (preferenceSet.contains("" + FILTER_FOLLOWING)) {
            queryNearbyUsers();
        }

        // Nearby querying uses the possibly zeroed position, so only saved locations are queried
        // when FILTER_NONE is off.
        if (preferenceSet.contains("" + FILTER_NEARBY)) {
            queryNearbyLocations(latitude, longitude, false);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        rootRef = FirebaseDatabase.getInstance().getReference();
        // Any GET_FEED_UPDATED broadcast re-runs the location and feed queries.
        IntentFilter filter = new IntentFilter("GET_FEED_UPDATED");
        feedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshLocation(context);
            }
        };
        registerReceiver(feedReceiver, filter);
        // Separate helpers supply the write and read handles used by the chat code through the
        // service's lifetime.
        chatWriteDb = new DatabaseHelper(getApplicationContext()).getWritableDatabase();
        chatReadDb = new DatabaseHelper(getApplicationContext()).getReadableDatabase();
        currentUser = TabbedActivity.getFirebaseUser();
        // stopSelf only requests the stop. The rest of onCreate still runs, so both receivers are
        // registered in every case and onDestroy can unregister both.
        if (currentUser == null) {
            currentUserId = null;
            stopSelf();
        } else {
            currentUserId = currentUser.getUid();
            chatDataRef = FirebaseDatabase.getInstance().getReference()
                    .child("chat_data")
                    .child(currentUserId);

            chatStatusRef = FirebaseDatabase.getInstance().getReference()
                    .child("chat_status")
                    .child(currentUserId);
            callStatusRef = FirebaseDatabase.getInstance().getReference(WebCallActivity.webCallTag)
                    .child(TabbedActivity.getFirebaseUser().getUid());
            notificationRef = NotificationHelper2.getNotificationRef(currentUserId);
            groupsRef = FirebaseDatabase.getInstance().getReference().
                    child("groups");
            chatGroupRef = FirebaseDatabase.getInstance().getReference().
                    child("chat_group");

            // Trims old feeds and chats before any listener can add new rows. The null type means
            // nothing is reported.
            autoDeleteNow(null, null);
            // Starts the direct chat listener, then rebuilds group listeners from the local member
            // table, then starts the chat status listener.
            listenGroupChats();
            restoreGroupListeners();
            listenChatStatus();

            listenNotifications();
            prepareContext(getApplicationContext());


            startCallStatusListener();
            com.welvivia.aroundme.WebRTC.AroundWeb.WebAccess_Service.listenForRequests(this, currentUserId);
            SyncStarter.startSyncIfNeeded(this, currentUser.getPhoneNumber(), false);
        }
        DatabaseReference geoRef = FirebaseDatabase.getInstance().getReference("feeds_location");
        // geoFire must exist before refreshLocation below, which may call queryGeoFeeds.
        geoFire = new com.firebase.geofire.GeoFire(geoRef);
        currentUserId = null;
        IntentFilter filter1 = new IntentFilter("GET_CONTACTS_UPDATED");
        notifyContactsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each GET_CONTACTS_UPDATED broadcast starts a contact sync, with true as the last
                // argument where onCreate passes false.
                SyncStarter.startSyncIfNeeded(MainServiceThread.this, currentUser.getPhoneNumber(), true);
            }
        };
        registerReceiver(notifyContactsReceiver, filter1);

        // Runs last, after geoFire and the receivers are ready.
        refreshLocation(getApplicationContext());
    }

    public static void prepareContext(Context context1) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Replaced on every start command, so static helpers always reach the newest instance.
        serviceRef = new WeakReference<MainServiceThread>(this);
        String userid = currentUserId;
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared first so static helpers stop reaching this instance while it shuts down.
        serviceRef = null;
        removeAllListeners();
        if (groupChatListener != null) {
            chatDataRef.removeEventListener(groupChatListener);
            groupChatListener = null;
        }
        if (chatStatusListener != null) {
            chatStatusRef.removeEventListener(chatStatusListener);
            chatStatusListener = null;
        }
        if (callStatusListener != null) {
            callStatusRef.removeEventListener(callStatusListener);
            callStatusListener = null;
        }
        if (notificationListener != null) {
            notificationRef.removeEventListener(notificationListener);
            notificationListener = null;
        }

        // Every geo query's listeners are detached before the list is emptied.
        for (com.firebase.geofire.GeoQuery query : geoQueries) {
            query.removeAllListeners();
        }
        geoQueries.clear();

        // RESTART is broadcast just before the receivers are unregistered.
        Intent intent = new Intent("com.welvivia.aroundme.RESTART");
        sendBroadcast(intent);
        unregisterReceiver(notifyContactsReceiver);
        unregisterReceiver(feedReceiver);
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the task from recents also broadcasts RESTART.
        Intent restartServiceIntent = new Intent("com.welvivia.aroundme.RESTART");
        sendBroadcast(restartServiceIntent);
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Attaches one listener per group to chat_group/<group>/chats, ordered by timestamp and
     * starting at last_rece_time. Each new message is stored under the group id after messages
     * from the signed-in user are skipped. Its dispatch time then becomes the group's local last
     * receive time.
     */
    public void listenChats(final String groupId, long last_rece_time) {
        ChildEventListener chatListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String s) {
                GroupChatData chatData = snapshot.getValue(GroupChatData.class);
                // The real sender is kept before userid is replaced with the group id, which is
                // the id chats are stored and shown under.
                String user_id = chatData.userid;
                chatData.userid = groupId; //group user
                // This runs before the own-message check, so the user's own messages also advance
                // the time that getUserTimestamp gives a rebuilt listener.
                updateUserTimestamp(getApplicationContext(), chatData.userid, chatData.timestamp);
                if (user_id.equals(currentUser.getUid())) {
                    return;
                }
                // Apart from blocked senders, which end in onSuccess, deliverChat finishes by
                // calling onFailure. That branch is therefore the one that writes the receive time
                // to Firebase.
                deliverChat(chatData, user_id, null, new DeliveryCallback() {
                    @Override
                    public void onSuccess() {
                        // Type 20 nodes are removed from Firebase after handling. Other messages
                        // stay in the group.
                        if (chatData.type == 20) {
                            snapshot.getRef().removeValue();
                        }
                        updateGroupLastReceived(chatData.dispatch_timestamp, chatData.userid);
                    }

                    @Override
                    public void onFailure() {
                        if (chatData.type == 20) {
                            snapshot.getRef().removeValue();
                        }
                        groupsRef.child(chatData.userid).child("chat_status").child(currentUser.getUid())
                                .child("last_rece_time").setValue(chatData.dispatch_timestamp);
                        updateGroupLastReceived(chatData.dispatch_timestamp, chatData.userid);
                    }
                });
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String s) {

            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String s) {

            }


            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError error) {

            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {

            }
        };
        // Only the first call for a group attaches listeners. Later calls with a different start
        // time change nothing until removeAllListeners clears the map.
        if (chatListeners.get(chatGroupRef.child(groupId).child("chats")) == null) {
            chatListeners.put(chatGroupRef.child(groupId).child("chats"), chatListener);
            chatGroupRef
                    .child(groupId)
                    .child("chats")
                    .orderByChild("timestamp")
                    .startAt(last_rece_time)
                    .addChildEventListener(chatListener);
            // Each group's member status is watched once, together with its chat listener.
            watchChatStatus(groupId);
        }
    }

    void watchChatStatus(final String groupId) {
        DatabaseReference databaseReference = groupsRef.child(groupId).child("chat_status");
        ChildEventListener statusListener = new ChildEventListener() {
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                // Each member's change applies the delivery time first and then the seen time, so
                // both can update in one event.
                updateLastTimes(dataSnapshot.getKey(), dataSnapshot.child("last_rece_time").getValue(Long.class), true, groupId);
                if (dataSnapshot.child("last_seen_time").getValue() != null) {
                    updateLastTimes(dataSnapshot.getKey(), dataSnapshot.child("last_seen_time").getValue(Long.class), false, groupId);
                }
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError error) {

            }

            @Override
            public void onChildAdded(DataSnapshot snapshot, String s) {

            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {

            }
        };
        databaseReference.addChildEventListener(statusListener);
        chatListeners.put(databaseReference, statusListener);
    }

    long getUserTimestamp(String userId) {
        Cursor curs = chatReadDb.query("user_data",
                new String[]{"timestamp"},
                "userid =?", new String[]{userId}, null, null
                , null, null);
        try {
            curs.moveToNext();
            // The +1 excludes a chat at exactly the stored time from the inclusive startAt. For
            // example, a stored time of 5000 starts the listener at 5001. restoreGroupListeners
            // only passes ids taken from user_data.
            return curs.getLong(curs.getColumnIndexOrThrow("timestamp")) + 1;
        } finally {
            curs.close();
        }
    }

    // Oldest delivery (2) or seen (3) time among the group's members
    long getGroupTime(String groupId, int ifseen) {
        Cursor cursor = chatReadDb.query("group_members", new String[]{"last_rece_time", "last_seen_time"}, "groupid =?",
                new String[]{groupId}, null, null, null, null);
        // Both minimums start at the current time, so a group with no member rows returns now.
        long minReceived = System.currentTimeMillis();
        long minSeen = minReceived;
        while (cursor.moveToNext()) {
            long receivedTime = cursor.getLong(cursor.getColumnIndexOrThrow("last_rece_time"));
            long seenTime = cursor.getLong(cursor.getColumnIndexOrThrow("last_seen_time"));
            if (minReceived > receivedTime) {
                minReceived = receivedTime;
            }
            if (minSeen > seenTime) {
                minSeen = seenTime;
            }
        }
        cursor.close();
        // ifseen 2 returns the oldest delivery time, 3 returns the oldest seen time, and any other
        // value returns 0.
        if (ifseen == 2) {
            return minReceived;
        }
        if (ifseen == 3) {
            return minSeen;
        }
        return 0L;
    }

    public void removeAllListeners() {
        // Removal goes through the iterator so that entries can be deleted while iterating.
        Iterator<Map.Entry<DatabaseReference, ChildEventListener>> it = chatListeners.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<DatabaseReference, ChildEventListener> pair = it.next();
            pair.getKey().removeEventListener(pair.getValue());
            it.remove();
        }
    }

    void restoreGroupListeners() {
        removeAllListeners();
        // Selects groups stored in user_data with userme of at least 15, in which the signed-in
        // user is a member, and whose remote_block is not 1.
        String selection = "SELECT user_data.userid FROM user_data INNER JOIN group_members ON user_data.userid = group_members.groupid WHERE user_data.userme >=? AND group_members.group_userid=? AND user_data.remote_block!=?";

        // Arguments in placeholder order: the userme threshold, the signed-in user's id, and the
        // remote_block value to exclude.
        Cursor cursor = chatReadDb.rawQuery(selection, new String[]{"15",
                TabbedActivity.getFirebaseUser().getUid(), "1"});
        while (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndexOrThrow("userid"));
            listenChats(id, getUserTimestamp(id));
        }
        cursor.close();
    }

    synchronized void deliverChat(GroupChatData snapshot1, String user_id, String groupID, DeliveryCallback deliveryCallback) {
        // A message from a blocked sender is acknowledged through onSuccess but never stored.
        if (UserDataManager.isUserBlocked(getApplicationContext(), snapshot1.userid)) {
            deliveryCallback.onSuccess();
            return;
        }
        // Incoming chats are stored as received, with sender 1 and msgseen 2.
        snapshot1.sender = 1;
        snapshot1.msgseen = 2;
        // Reply data is stored as a reply row when present, otherwise reply_id is cleared.
        ChatReplyData chatReplyData = ChatReplyData.getReplyDataFromJSONString(snapshot1.reply_data);
        if (chatReplyData == null) {
            snapshot1.reply_id = null;
        } else {
            snapshot1.chatReply = chatReplyData;
            snapshot1.reply_id = LocalDatabase.insertReply(chatReplyData);
        }

        // The sender's time is kept as dispatch_timestamp, which delivery and seen updates compare
        // against. timestamp becomes the local receive time.
        snapshot1.dispatch_timestamp = snapshot1.timestamp;
        snapshot1.timestamp = System.currentTimeMillis();

        // Every type except 20 goes through the chat download path.
        if (snapshot1.type != 20) {
            downloadChat(snapshot1, groupID, false, user_id, deliveryCallback);
        } else if (snapshot1.msg.equals(currentUser.getUid())) {
            UserContactData poker = UserDataManager.getUserById(getApplicationContext(), user_id);
            if (poker != null) {
                Toast.makeText(MainServiceThread.this, "Poke from " +
                        UserNameTextView.buildSpannedName(getApplicationContext(), poker.type, poker.user_name, true), Toast.LENGTH_SHORT).show();

                if (ChatWindow.currentUserId != null && ChatWindow.currentUserId.equals(snapshot1.userid)) {
                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        //deprecated in API 26
                        v.vibrate(500);
                    }
                }
            }

        }

        // Every non-blocked path ends here after the type-specific work.
        deliveryCallback.onFailure();
    }

    void applyUserState(final Context context, final String userid, boolean isSuspended) {
        SQLiteDatabase db = LocalDatabase.getHelper(context).getWritableDatabase();
        final ContentValues contentValues = new ContentValues();
    }

    /**
     * When callState is true, a DIALING state qualifies once its timestamp is missing or more than
     * 60 s old, and CALL_ENDED or RECEIVER_BUSY qualify when containsStateCheck is null. For
     * example, DIALING at 10,000 ms qualifies at 70,001 ms. When callState is false, CALL_ENDED or
     * RECEIVER_BUSY qualify only when containsStateCheck is NOT_ANSWERED, RECEIVER_BUSY or
     * RINGING.
     */
    boolean shouldHandleCallStatus(boolean callState, Long timestamp, WebCall_Service.CallState state, WebCall_Service.CallState containsStateCheck) {
        if (callState) {
            if (state == WebCall_Service.CallState.DIALING && (timestamp == null || timestamp + 60 * 1000 < System.currentTimeMillis())) {
                return true;
            }
            if ((state == WebCall_Service.CallState.CALL_ENDED || state == WebCall_Service.CallState.RECEIVER_BUSY)
                    && containsStateCheck == null) {
                return true;
            }

        } else {
            if ((state == WebCall_Service.CallState.CALL_ENDED
                    || state == WebCall_Service.CallState.RECEIVER_BUSY)
                    && (containsStateCheck == WebCall_Service.CallState.NOT_ANSWERED
                    || containsStateCheck == WebCall_Service.CallState.RECEIVER_BUSY
                    || containsStateCheck == WebCall_Service.CallState.RINGING))
                return true;
        }
        return false;
    }

    /**
     * Without queryRange, the radius comes from the "pref_feed_radius" preference, default "2". A
     * value that is not numeric makes parseDouble throw. geoQueries keeps every query created.
     */
    void queryGeoFeeds(Double latitude, Double longitude, Float queryRange) {
        double radius;
        if (queryRange == null) {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            radius = Double.parseDouble(defaultSharedPreferences.getString("pref_feed_radius", "2"));
        } else {
            radius = queryRange;
        }
        // GeoFire radii are in kilometres, so the default "2" queries a 2 km circle.
        com.firebase.geofire.GeoQuery geoQuery0 = geoFire.queryAtLocation(new GeoLocation(latitude, longitude), radius);
        geoQueries.add(geoQuery0);
        // All geo queries share geoListener, which handles every key that enters.
        geoQuery0.addGeoQueryEventListener(geoListener);
    }

    void listenUserFeeds(String user) {
        // Just get feeds from this user's feed stack
        com.google.firebase.database.Query contactReference = rootRef.child("feed_stack").orderByChild("userid").startAt(user).endAt(user);
        // The shared listener is detached from this query before it is attached again.
        contactReference.removeEventListener(feedStackListener);
        contactReference.addChildEventListener(feedStackListener);
    }

    void queryNearbyLocations(Double latitude, Double longitude, boolean recreateListeners) {
        // recreateListeners true skips the saved locations, leaving only the current position, if
        // any.
        ArrayList<LocationData> locations = new ArrayList<>();
        if (!recreateListeners)
            locations.addAll(HotspotUtils.loadLocations(getApplicationContext(), true));
        // Both coordinates must be nonzero. A point exactly on the equator or on the prime
        // meridian is left out, as is the zeroed position.
        if (latitude != 0 && longitude != 0) {
            locations.add(new LocationData(latitude, longitude, "current"));
        }

        // An unchanged list keeps the existing queries and returns without rebuilding.
        if (sameLocations(locations))
            return;
        for (com.firebase.geofire.GeoQuery query : geoQueries) {
            query.removeAllListeners();
        }
        geoQueries.clear();

        // Stored before the queries are built, so the next call compares against this list.
        lastLocations = locations;
        for (int i = 0; i < locations.size(); i++) {
            queryGeoFeeds(locations.get(i).latitude, locations.get(i).longitude, locations.get(i).radius);
        }
    }

    void queryNearbyUsers() {
        // Users whose follow type is 1, in the order UserDataManager returns them.
        ArrayList<UserWholeData> users = UserDataManager.getUsersByFollowType(getApplicationContext(), 1);

        if (sameUsers(users))
            return;

        lastUsers = users;
        // Each user in a changed list gets listenUserFeeds. Users no longer in the list are not
        // detached here.
        for (int i = 0; i < users.size(); i++) {
            listenUserFeeds(users.get(i).user_id);
        }
    }

    /**
     * Attaches one listener to chat_status/<me> for the service's lifetime. Each child is a
     * contact, and its entries carry numberType, timestamp and last_msg. numberType 0 marks chats
     * up to last_msg as 2, any other value marks them as 3. Each entry is deleted from Firebase
     * once applied.
     */
    void listenChatStatus() {
        if (chatStatusListener == null) {
            chatStatusListener = new ChildEventListener() {
                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                    for (DataSnapshot dataSnapshot3 : dataSnapshot.getChildren()) {
                        int numberType = Integer.parseInt(dataSnapshot3.child("numberType").getValue().toString());
                        String timestamp = dataSnapshot3.child("timestamp").getValue().toString();
                        String last_msg = dataSnapshot3.child("last_msg").getValue().toString();
                        LocalDatabase.markChatSeen(MainServiceThread.this.getApplicationContext(), dataSnapshot.getKey(),
                                Long.parseLong(last_msg), numberType == 0 ? 2 : 3, true, false);
                        // Removing the entry stops it being applied again when the listener is
                        // re-attached.
                        dataSnapshot3.getRef().removeValue();
                    }
                }

                @Override
                public void onChildAdded(DataSnapshot snapshot, String s) {
                    // Entries present when the listener attaches arrive as additions and get the
                    // same handling.
                    onChildChanged(snapshot, s);
                }

                @Override
                public void onCancelled(com.google.firebase.database.DatabaseError error) {

                }

                @Override
                public void onChildMoved(DataSnapshot snapshot, String s) {

                }

                @Override
                public void onChildRemoved(DataSnapshot snapshot) {

                }
            };
            chatStatusRef.addChildEventListener(chatStatusListener);
        }
    }

    /**
     * Attaches one listener to the user's notification node. Each notification is deleted from
     * Firebase as soon as it is read, then dispatched by type. Notifications from blocked senders
     * are dropped after deletion.
     */
    void listenNotifications() {
        if (notificationListener == null) {
            notificationListener = new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot snapshot, String s) {
                    NotificationData notificationData = snapshot.getValue(NotificationData.class);
                    // Deleted before handling, so a notification that fails later is not delivered
                    // again.
                    snapshot.getRef().removeValue();
                    String userid = notificationData.userid;
                    if (userid != null && UserDataManager.isUserBlocked(MainServiceThread.this, userid)) {
                        return;
                    }
                    switch (notificationData.type) {
                        case 0:
                        case 1:
                        case 11:
                        case 12:
                            saveNotification(getApplicationContext(), notificationData);
                            break;
                        case 2:
                            // Type 2 images are fetched from Firebase Storage by their URL.
                            com.google.firebase.storage.StorageReference imageRef = com.google.firebase.storage.FirebaseStorage.getInstance().getReferenceFromUrl(notificationData.image);
                            try {
                                File.createTempFile("images", "png");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // getBytes fails for images over 1 MiB. The failure listener does
                            // nothing, so no notification is saved in that case.
                            imageRef.getBytes(1048576L).addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<byte[]>() {
                                @Override
                                public void onSuccess(byte[] bytes) {
                                    try {
                                        // The image is written to a media folder on external
                                        // storage. The notification is saved with that file's URI
                                        // in place of the remote URL.
                                        File mediaDir = new File(Environment.getExternalStorageDirectory().getPath(),
                                                "AroundMe Files/Media");
                                        if (!mediaDir.exists()) {
                                            mediaDir.mkdirs();
                                        }
                                        String fileName = MessageFormatter.createMediaFileName(1) + ".png";
                                        FileOutputStream stream = new FileOutputStream(new File(mediaDir.getAbsolutePath(),
                                                fileName));
                                        try {
                                            stream.write(bytes);
                                        } finally {
                                            stream.close();
                                        }
                                        notificationData.image = mediaDir.toURI().toString() + fileName;
                                        saveNotification(getApplicationContext(), notificationData);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                }
                            });
                            break;
                        case 3:
                            // Types 3 and 4 change the local relationship first and then save the
                            // notification.
                            followUserDirectly(getApplicationContext(), notificationData.userid);
                            saveNotification(getApplicationContext(), notificationData);
                            break;
                        case 4:
                            startChatDirectly(getApplicationContext(), notificationData.userid);
                            saveNotification(getApplicationContext(), notificationData);
                            break;
                        case 5:
                            saveNotification(getApplicationContext(), notificationData);
                            NotificationHelper.showFollowNotification(getApplicationContext(), notificationData);
                            break;
                        case 13:
                            clearCommentNotifications(getApplicationContext(), notificationData.userid);
                            break;
                        case 14:
                            clearReactionNotifications(getApplicationContext(), notificationData.userid);
                            break;
                        case 15:
                            // Type 15 carries the group id in its text field and passes the
                            // notification time to addGroup.
                            addGroup(MainServiceThread.this, notificationData.text, notificationData.timestamp);
                            break;
                        case 21:
                            applyUserState(getApplicationContext(), notificationData.userid, true);
                            break;
                        case 22:
                            applyUserState(getApplicationContext(), notificationData.userid, false);
                            break;
                        case 100:
                            if (!notificationData.userid.equals(TabbedActivity.getFirebaseUser().getUid())) {
                                // Types 100 and 900 record the feed as seen only for other users'
                                // ids. Type 900 also passes the notification to
                                // NotificationHelper2.
                                LocalDatabase.saveFeedSeen(getApplicationContext(), notificationData, false);
                            }
                            break;
                        case 900:
                            if (!notificationData.userid.equals(TabbedActivity.getFirebaseUser().getUid())) {
                                LocalDatabase.saveFeedSeen(getApplicationContext(), notificationData, true);
                            }
                            NotificationHelper2.handleNotification(getApplicationContext(), notificationData);
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onCancelled(com.google.firebase.database.DatabaseError error) {

                }

                @Override
                public void onChildChanged(DataSnapshot snapshot, String s) {

                }

                @Override
                public void onChildMoved(DataSnapshot snapshot, String s) {

                }

                @Override
                public void onChildRemoved(DataSnapshot snapshot) {

                }
            };
            notificationRef.addChildEventListener(notificationListener);
        }
    }

    /**
     * Result of deliverChat. Callers remove or acknowledge the Firebase node in either branch.
     */
    interface DeliveryCallback {
        void onSuccess();

        void onFailure();
    }

    public interface FeedChildCallback {
        void onSnapshot(DataSnapshot snapshot);
    }

    public interface FollowListener {
        void onLocation(GeoLocation location);
    }

    /**
     * Reports the signed-in user's last receive time and member type in a group, or 0 and -1 when
     * missing.
     */
    interface ContactLookupCallback {
        void onContactFound(long lastReceiveTime, int memberType);
    }

    void startCallStatusListener() {
        // Attached once. CallStatusListener gets the service itself.
        if (callStatusListener == null) {
            callStatusListener = new CallStatusListener(this);
            callStatusRef.addChildEventListener(callStatusListener);
        }

    }

    void startWebCall(Intent intent, UserWholeData contactData) {
        // Redirects the given intent to WebCall_Service as an incoming call, with isOffering false
        // and callrow -1. It is started as a foreground service, which ContextCompat handles
        // across API levels.
        intent.setComponent(new ComponentName(getBaseContext(), WebCall_Service.class));
        intent.setAction("CALL_INCOMING");
        intent.putExtra("isOffering", false);
        intent.putExtra("callrow", -1);
        androidx.core.content.ContextCompat.startForegroundService(MainServiceThread.this, intent);
    }

    /**
     * Attaches one listener to chat_data/<me>. Every chat added there is delivered and then
     * deleted from Firebase. On the onFailure path, the sender's chat_status entry for the
     * signed-in user is also updated with the chat's sl, and that value is saved locally as
     * lstrec_sl.
     */
    void listenGroupChats() {
        if (groupChatListener == null) {
            groupChatListener = new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot snapshot, String s) {
                    GroupChatData chatData = snapshot.getValue(GroupChatData.class);
                    DatabaseReference ref = snapshot.getRef();
                    // Removing the root URL from the parent reference's URL leaves that parent's
                    // path relative to the root.
                    String groupId = ref.getParent().toString().replace(snapshot.getRef().getRoot().toString(), "");
                    deliverChat(chatData, null, groupId, new DeliveryCallback() {
                        @Override
                        public void onSuccess() {
                            snapshot.getRef().removeValue();
                        }

                        @Override
                        public void onFailure() {
                            snapshot.getRef().removeValue();
                            // The last-message update targets chat_status/<sender>/<me>. Only once
                            // it reports back is the local receive value written.
                            UserDataManager.updateLastMessage(getApplicationContext(), 0, chatData.sl, FirebaseDatabase.getInstance().getReference().child("chat_status").child(chatData.userid).child(TabbedActivity
                                    .getFirebaseUser().getUid()), new ExtendedStringListener() {
                                @Override
                                public void onStringSelected(String string) {
                                    updateContactRecTime(getApplicationContext(), chatData.sl, chatData.userid);
                                }

                                @Override
                                public void onStringChanged(String string) {

                                }
                            });
                        }
                    });
                }

                @Override
                public void onChildMoved(DataSnapshot snapshot, String s) {

                }

                @Override
                public void onChildChanged(DataSnapshot snapshot, String s) {

                }

                @Override
                public void onCancelled(com.google.firebase.database.DatabaseError error) {

                }

                @Override
                public void onChildRemoved(DataSnapshot snapshot) {

                }
            };
            chatDataRef.addChildEventListener(groupChatListener);
        }
    }

    /**
     * Shared by every geo query. Each key that enters a query is looked up in feed_stack and
     * handled as a feed that is not shown to the user.
     */
    GeoQueryEventListener geoListener = new GeoQueryEventListener() {
        @Override
        public void onKeyEntered(final String feedID, GeoLocation geoLocation) {
            // fetch from firebase
            fetchFeedStack(feedID, new FeedChildCallback() {
                @Override
                public void onSnapshot(DataSnapshot dataSnapshot) {
                    Location loc1 = new Location("");
                    loc1.setLatitude(latitude);
                    loc1.setLongitude(longitude);

                    Location loc2 = new Location("");
                    loc2.setLatitude(geoLocation.latitude);
                    loc2.setLongitude(geoLocation.longitude);

                    // Compares metres with the radius preference in kilometres times 1000. With
                    // "2", a feed 1,500 m away is NEARBY and one 3,000 m away is LOCATIONS.
                    FollowType followType = loc1.distanceTo(loc2) <= Double.parseDouble(PreferenceManager
                            .getDefaultSharedPreferences(getApplicationContext()).getString("pref_feed_radius", "2")) * 1000 ?
                            FollowType.NEARBY : FollowType.LOCATIONS;
                    // A null listener and isUserVisible false send accepted feeds through the
                    // FileDownloadService.handleIntent path.
                    processFeed(getBaseContext(), dataSnapshot, geoLocation, followType, null, false);
                }
            });
        }

        @Override
        public void onGeoQueryError(com.google.firebase.database.DatabaseError error) {

        }

        @Override
        public void onKeyMoved(String key, GeoLocation location) {

        }


        @Override
        public void onGeoQueryReady() {

        }

        @Override
        public void onKeyExited(String key) {

        }
    };
    /**
     * Only onChildAdded reacts. Entries with no value are ignored, and every hit is classed FOLLOWING after
     * its location is fetched.
     */
    ChildEventListener feedStackListener = new ChildEventListener() {
        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onChildAdded(final DataSnapshot data, String s) {
            // The same feed_stack key is used as the feeds_location key for the position.
            if (data.getValue() == null) {
                return;
            }
            fetchFeedLocation(data.getKey(), new FollowListener() {
                @Override
                public void onLocation(GeoLocation geoLocation) {
                    // isUserVisible false, so the feed is downloaded through handleIntent as with
                    // geo hits.
                    processFeed(getBaseContext(), data, geoLocation, FollowType.FOLLOWING, null, false);
                }
            });
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {

        }

        @Override
        public void onCancelled(com.google.firebase.database.DatabaseError error) {

        }


    };

}
