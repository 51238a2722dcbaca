/*
 * Static helpers for user records. They read and update the local SQLite user_data table, load
 * avatars with Glide, and run chat-request, follow and block flows against Firebase Realtime
 * Database and MainServiceThread. Most flows are asynchronous and report through small callback
 * interfaces declared here. Status values come back as strings and are parsed to ints. Block
 * changes go to Firebase first and are copied into user_data.user_block_type only after that write
 * succeeds.
 */
package com.welvivia.aroundme.data;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.welvivia.aroundme.ChatWindow;
import com.welvivia.aroundme.MainServiceThread;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.callbacks.ExtendedStringListener;
import com.welvivia.aroundme.OtherClasses.callbacks.StringListener;
import com.welvivia.aroundme.OtherClasses.callbacks.UserStateListener;
import com.welvivia.aroundme.OtherClasses.callbacks.UserUtils;
import com.welvivia.aroundme.OtherClasses.callbacks.UserWholeListener;
import com.welvivia.aroundme.FeedDialogs;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.SoloImageViewActivity;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.loaders.UserListLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class UserDataManager {
    /**
     * Set by getCurrentUser when it is null; nothing in this class clears it.
     */
    static FirebaseUser currentUser;
    /**
     * Loaded from preferences or generated once by getUniqueId, under that method's class lock.
     */
    private static String uniqueId;

    public static int pendingChatType = 3, defaultChatType = 1;
    /**
     * Has no initializer, so it is 0 unless other code assigns it. CancelRequestCallback, openChat
     * and canMessageUser all compare against or pass this value.
     */
    public static int acceptedChatType;

    /**
     * A null user gets the individual placeholder whatever its type. Otherwise privacy and
     * remote-contact flags from the user decide whether the real picture loads.
     */
    public static void loadUserAvatar(RequestManager request, ImageView imageV, UserWholeData user, boolean withClick) {
        if(user != null) {
            loadProfileImage(request, imageV, user.user_id,
                    user.privs.priv_profile_picture, user.remoteContact,
                    user.img_url, withClick, user.type);
            if (withClick) {
                // Clicking opens SoloImageViewActivity with the whole user as the userData extra,
                // so UserWholeData has to be Parcelable or Serializable for putExtra to accept it.
                imageV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(view.getContext(), SoloImageViewActivity.class);
                        intent.putExtra("userData", user);
                        view.getContext().startActivity(intent);
                    }
                });
            }
        }else{
            request.load(R.drawable.default_user).override(Target.SIZE_ORIGINAL).into(imageV);
        }
    }

    /**
     * A null userme is treated as 1, so the individual placeholder is used. The remote picture is
     * shown only when a URL exists and either isFollowAllowed passes or user_id equals
     * TabbedActivity.getFirebaseUser().getUid().
     */
    public static void loadProfileImage(RequestManager request, ImageView imageV, String user_id, Integer privacy, Integer remote,String img_url, boolean focusOn, Integer userme) {
        if(userme == null)
            userme = 1;

        // 15 is a group, 16 a channel
        int defPic = R.drawable.default_user;
        // For example, 15 gives default_group, 16 gives default_channel, and any other value,
        // including a null that became 1, keeps default_user.
        if(userme == 15) defPic = R.drawable.default_group;
        else if(userme == 16) defPic = R.drawable.default_channel;

        // The literal text "null" is treated the same as a missing URL.
        if (img_url != null && !img_url.equals("null")) {
            if(isFollowAllowed(privacy, remote) || TabbedActivity.getFirebaseUser().getUid().equals(user_id)) {
                // The disk cache is off, so any load not served from memory goes back to the URL;
                // the type's placeholder shows meanwhile.
                RequestOptions options = new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .override(Target.SIZE_ORIGINAL)
                        .skipMemoryCache(false);

                request.load(Uri.parse(img_url)).apply(options).placeholder(defPic).into(imageV);
                return;
            }
        }

        // Reached when there is no URL, or when privacy hides the picture from anyone but its
        // owner.
        request.load(defPic).override(Target.SIZE_ORIGINAL).into(imageV);
    }


    /**
     * Picks one of three paths. A pending request shows a snackbar offering to cancel it. A
     * canMessageUser result of false calls MainServiceThread.requestChat. Otherwise onChatBlocked
     * is called at once. For example, with chatType 0 (equal to an unset acceptedChatType),
     * priv_anyonemessage 2 and type 1, canMessageUser is false, so requestChat runs.
     */
    public static void openChat(final Activity context, final UserWholeData user, final ChatOpenCallback listener){
        if (user.chatType == pendingChatType) {
            showPendingRequestSnackbar(context, user.chatType , user.user_id, new StringListener() {
                        @Override
                        public void onStringSelected(String firstName) {
                            // After the cancel notification succeeds, CancelRequestCallback sends
                            // String.valueOf(acceptedChatType), so parseInt gets a number here.
                            if(listener != null)
                                listener.onChatTypeSelected(Integer.parseInt(firstName));
                        }
                    });
        } else if (!canMessageUser(user)) {
            MainServiceThread.requestChat(context, user.user_id, new StringListener() {
                        @Override
                        public void onStringSelected(String firstName) {
                            // The reply from requestChat must be numeric text, or parseInt throws
                            // NumberFormatException.
                            if(listener != null)
                                listener.onChatTypeSelected(Integer.parseInt(firstName));
                        }
                    });
        } else {
            if(listener != null)
                listener.onChatBlocked();
        }
    }

    /**
     * onChatTypeSelected gets a new chat type after an asynchronous request or cancellation.
     * onChatBlocked is called synchronously when openChat takes the third branch.
     */
    public static interface ChatOpenCallback{
        void onChatTypeSelected(int type);
        void onChatBlocked();
    }

    /**
     * A new type is written only to the in-memory user before being forwarded. The third branch
     * starts ChatWindow and does not forward onChatBlocked to the caller.
     */
    public static void openChatWindow(final Activity context, final UserWholeData user, final ChatOpenCallback listener){
        openChat(context, user, new ChatOpenCallback() {
            public void onChatTypeSelected(int type){
                user.chatType = type;
                if(listener != null)
                    listener.onChatTypeSelected(type);
            }

            public void onChatBlocked(){
                Intent intent = new Intent(context, ChatWindow.class);
                intent.putExtra("userid", user.user_id);
                intent.putExtra("user_type", user.type);
                // CLEAR_TOP together with SINGLE_TOP reuses a ChatWindow already on the back stack
                // instead of stacking another.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(intent);
            }
        });
    }

    /**
     * A null privacy, 0 or 1 allows it, 2 allows it only when remote is 1, and 3 or more denies
     * it. For example, (2, 1) gives true, (2, 0) false and (3, 1) false.
     */
    public static boolean isFollowAllowed(Integer privacy, Integer remote) {
        if(privacy == null || privacy < 2)
            return true;

        return privacy == 2 && remote != null && remote == 1;
    }

    /**
     * An id with no local row counts as not blocked. Any non-zero blockType counts as blocked.
     */
    public static boolean isUserBlocked(Context context, String id){
        UserWholeData user = getUserById(context, id);
        if(user == null)
            return false;

        return !isBlockTypeNone(user.blockType);
    }


    public static boolean isBlockTypeNone(int type){
        return type == 0;
    }

    /**
     * Linear scan that returns on the first match. A null userId never matches, but an entry with
     * a null user_id throws NullPointerException.
     */
    public static boolean containsUser(ArrayList<UserWholeData> feedList, String userId) {
        for(UserWholeData user: feedList){
            if(user.user_id.equals(userId))
                return true;
        }
        return false;
    }

    /**
     * Only the row matching TabbedActivity.getFirebaseUser().getUid() is written. Its count covers
     * every user_data row with follow_type 1.
     */
    public static void updateFollowingCount(Context context){
        SQLiteDatabase db = LocalDatabase.getHelper(context).getWritableDatabase();
        // The COUNT subquery covers the whole table, including the current user's own row if its
        // follow_type is 1.
        db.execSQL("UPDATE user_data SET user_following_count=(SELECT COUNT(*) as counts FROM user_data WHERE follow_type=? ) WHERE userid =? ", new String[]{
                String.valueOf(1), TabbedActivity.getFirebaseUser().getUid()
        });
    }


    /**
     * Reloads the profile through MainServiceThread.loadUserProfile, sets followType to listType,
     * and saves it with MainServiceThread.saveUser. Only the save's onUserUpdated reaches the
     * caller. onUserLoaded goes to UserUtils.updateUser together with the inner listener.
     */
    public static void followUser(final Context context, final String user_id, final Integer user_type, final Integer listType, final UserWholeListener listener) {
        MainServiceThread.loadUserProfile(context, user_id, user_type,
                true, false, new UserStateListener() {
                    // A reset is ignored, so the caller gets no callback on that path.
                    @Override
                    public void onUserStateReset() {

                    }

                    @Override
                    public void onUserStateChanged(UserWholeData userWhole) {
                        userWhole.followType = listType;
                        MainServiceThread.saveUser(context, userWhole, new UserWholeListener() {
                            @Override
                            public void onUserLoaded(UserWholeData userWhole) {
                                UserUtils.updateUser(this, userWhole);
                            }

                            @Override
                            public void onUserUpdated(UserWholeData userWholeData) {
                                if(listener != null)
                                    listener.onUserUpdated(userWholeData);
                            }
                        }, false, false);
                    }
                });
    }

    /**
     * updateThreshold is in minutes. For example, 30 refreshes when last_update_time is more than
     * 1,800,000 ms old, and a null threshold throws on unboxing. A refresh keeps the user's
     * current followType. A record that is still fresh goes back unchanged through onUserLoaded.
     */
    public static void refreshUserIfStale(final Context context, final UserWholeData user, Integer updateThreshold, final UserWholeListener listener){
        if(user.last_update_time < (System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(updateThreshold))){
            followUser(context, user.user_id, user.type, user.followType, new UserWholeListener() {
                @Override
                public void onUserUpdated(UserWholeData userWholeData) {
                    // The new time is set on the returned object and also written to user_data, so
                    // the next staleness check counts from now.
                    userWholeData.last_update_time = System.currentTimeMillis();
                    updateLastUpdateTime(context, user.user_id, userWholeData.last_update_time);
                    if(listener != null)
                        listener.onUserUpdated(userWholeData);
                }

                public void onUserLoaded(UserWholeData userWholeData) {
                    UserUtils.updateUser(this, userWholeData);
                }
            });
        }else{
            if(listener != null)
                listener.onUserLoaded(user);
        }
    }

    public static interface BlockCallback{
        void onBlockChanged(int type);
    }

    /**
     * blockType 1 leads to unblocking and any other value to blocking. Once the local change is
     * done, listener gets the new state, 0 or 1. The
     * server_transfer/block_unblock_info/<me>/<userId>/block flag is then set to the same value
     * without waiting for it.
     */
    public static void toggleBlock(final Context activity, final String userId, final int userType, int blockType, final BlockCallback listener){
        if(blockType == 1){
        unblockUser(activity, userId, userType, new StringListener() {
            @Override
            public void onStringSelected(String msg) {
                if(listener != null)
                    listener.onBlockChanged(0);
                FirebaseDatabase.getInstance().getReference().child("server_transfer").child("block_unblock_info").child(TabbedActivity.getFirebaseUser().getUid()).child(userId).child("block").setValue(0);
            }
        });
        }else {
            blockUser(activity, userId,  userType, new StringListener() {
                @Override
                public void onStringSelected(String msg) {
                    if(listener != null)
                        listener.onBlockChanged(1);

                    FirebaseDatabase.getInstance().getReference().child("server_transfer").child("block_unblock_info").child(TabbedActivity.getFirebaseUser().getUid()).child(userId).child("block").setValue(1);

                }
            });

        }
    }

    /**
     * Runs in order: progress dialog, type 21 notification to the target, block set to "1" under
     * contacts in the groups or user_profile tree, then user_block_type 1 locally, a toast and the
     * listener. context must be an Activity because of the cast, and listener must be non-null. A
     * failed Firebase write only closes the dialog.
     */
    public static void blockUser(final Context context, final String id, final int user_me, final StringListener listener) {
        int msg = R.string.blocking_user;
        if(user_me == 15) msg = R.string.blocking_group;
        else if(user_me == 16) msg = R.string.blocking_channel;

        FeedDialogs.showProgress((Activity) context, null, msg, true);
        NotificationHelper2.sendNotification(context, id, 21, null, new StringListener() {
            @Override
            public void onStringSelected(String msg) {
                // getContactTable(user_me) sends groups and channels to the groups tree, so the
                // block is stored under the current user's entry in that tree.
                FirebaseDatabase.getInstance().getReference().child(getContactTable(user_me)).child(TabbedActivity.getFirebaseUser().getUid()).child("contacts").child(id).child("block").setValue("1").addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        FeedDialogs.dismissProgress();
                        SQLiteDatabase db = LocalDatabase.getHelper(context).getWritableDatabase();
                        ContentValues values = new ContentValues();
                        values.put("user_block_type", 1);
                        db.update("user_data", values, "userid =? ", new String[]{id});
                        Toast.makeText(context, R.string.user_blocked, Toast.LENGTH_SHORT).show();
                        listener.onStringSelected("");
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        FeedDialogs.dismissProgress();
                    }
                });
            }
        });
    }


    /**
     * Works like blockUser but uses notification type 22, removes the block child instead of
     * setting it, and writes user_block_type 0. It shows no toast.
     */
    public static void unblockUser(final Context context, final String id, final int user_me, final StringListener listener) {
        int msg = R.string.unblocking_user;
        if(user_me == 15) msg = R.string.unblocking_group;
        else if(user_me == 16) msg = R.string.unblocking_channel;
        FeedDialogs.showProgress((Activity) context, null, msg, true);
        NotificationHelper2.sendNotification(context, id, 22, null, new StringListener() {
            @Override
            public void onStringSelected(String msg) {
                FirebaseDatabase.getInstance().getReference().child(getContactTable(user_me)).child(TabbedActivity.getFirebaseUser().getUid()).child("contacts").child(id).child("block").removeValue().addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        FeedDialogs.dismissProgress();
                        SQLiteDatabase db = LocalDatabase.getHelper(context).getWritableDatabase();
                        ContentValues values = new ContentValues();
                        values.put("user_block_type", 0);
                        db.update("user_data", values, "userid =? ", new String[]{id});
                        listener.onStringSelected("");
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        FeedDialogs.dismissProgress();
                    }
                });
            }
        });
    }


    public static interface StatusCallback{
        void onStatusSelected(int status);
    }

    /**
     * Types 1 and 3 go to unfollowUser with that type. Every other type goes through
     * followUser. The status reported back is parsed with Integer.parseInt.
     */
    public static void startChatRequest(final Activity context, final String destId, int type, final StatusCallback listener) {
        // These are the public, mutable defaultChatType and pendingChatType fields, so the
        // Javadoc's 1 and 3 hold only while those keep their initial values.
        if(type != defaultChatType && type != pendingChatType){
            MainServiceThread.followUser(context, destId, new StringListener() {
                        @Override
                        public void onStringSelected(String firstName) {
                            if(listener != null)
                                listener.onStatusSelected(Integer.parseInt(firstName));
                        }
                    });
        }else{
            MainServiceThread.unfollowUser(context, type, destId, new StringListener() {
                @Override
                public void onStringSelected(String firstName) {
                    if(listener != null)
                        listener.onStatusSelected(Integer.parseInt(firstName));
                }
            });
        }
    }

    /**
     * A null value and anything below 15 count as individual. 15, 16 and higher do not.
     */
    public static boolean isIndividualType(Integer type){
        return type == null || type < 15;
    }

    /**
     * getContactTable makes a similar choice but sends only 15 and 16 to groups. For example, type
     * 17 gives groups here but user_profile there.
     */
    public static String getTableForGroup(boolean isIndividual){
        return isIndividual? "user_profile" : "groups";
    }

    // An accepted chat with an individual who restricts messages is not open to messaging
    public static boolean canMessageUser(UserWholeData user) {
        // The clauses are checked left to right. A chatType other than acceptedChatType returns
        // true before privs is read, so user.privs must be non-null only when the types match.
        return user.chatType != UserDataManager.acceptedChatType || user.privs.priv_anyonemessage == null || user.privs.priv_anyonemessage <= 1 || user.type != 1;
    }

    /**
     * Returns the number of user_data rows changed, which is 0 when the id has no row.
     */
    public static int setChatNotificationChannel(Context context, String id, String channelId) {
        SQLiteDatabase db = LocalDatabase.getHelper(context).getWritableDatabase();
        ContentValues update = new ContentValues();
        update.put("user_chat_not_channelId", channelId);
        return db.update("user_data", update, "userid=?", new String[]{id});
    }

    // Types 3 and 2 are sent only when the matching receipt preference is on
    public static boolean canSendChatType(Context context, int type){
        // Both preferences default to true when unset, and every other type is always allowed.
        if(type == 3 && !PrefHelper.getBoolean2(context, PrefHelper.KEY_CHAT_READ_RECEIPT, true))
            return false;
        return type != 2 || PrefHelper.getBoolean2(context, PrefHelper.KEY_CHAT_RECEIVED_RECEIPT, true);
    }

    /**
     * Removes the user's row, chats, call records and feeds, and always returns true.
     * CONTACTS_UPDATED is broadcast only when a user_data row was actually deleted.
     */
    public static boolean deleteUser(final Context context, String id) {
        SQLiteDatabase db = LocalDatabase.getHelper(context).getReadableDatabase();
        int result = db.delete("user_data", "userid =? ", new String[]{id});
        if(result > 0 && context != null)
            context.sendBroadcast(new Intent("CONTACTS_UPDATED"));

        ChatQueries.deleteUserChats(context, id, true);
        db.delete("call_data_table", "call_userid =? ", new String[]{id});
        FeedStore.getInstance(context).deleteUserFeeds(context, id);
        return true;
    }

    /**
     * Returns null for a null id or when no row matches. Otherwise it returns the first matching
     * row as read by UserListLoader.readUser.
     */
    public static UserWholeData getUserById(final Context context, String user_id){
        if(user_id == null)
            return null;

        UserWholeData user = null;
        String selection = "userid =?";
        SQLiteDatabase db = LocalDatabase.getHelper(context).getReadableDatabase();
        Cursor c;
        c = db.query("user_data", null, selection, new String[]{user_id}, null, null, null, null);

        user = new UserWholeData();
        if (c.getCount() == 0) {
            c.close();
            return null;
        }else{
            if (c.moveToNext()) {
                user = UserListLoader.readUser(c, false);
            }
        }

        c.close();
        return user;
    }


    /**
     * Does nothing unless type equals pendingChatType. The Yes action starts the cancel flow
     * through CancelRequestListener, which ends with listener receiving acceptedChatType.
     */
    public static void showPendingRequestSnackbar(final Activity activity, int type, final String localId, final StringListener listener) {
        if(type == pendingChatType) {
            final Snackbar bar = Snackbar.make(
                    activity.findViewById(android.R.id.content),
                    R.string.chat_request_still_pending_with_unfollow,
                    Snackbar.LENGTH_LONG);
            bar.setAction("Yes", new CancelRequestListener(activity, localId, listener));
            ((TextView) bar.getView().findViewById(com.welvivia.aroundme.R.id.snackbar_text)).setMaxLines(5);
            bar.show();
        }
    }

    public static String getBlockTagText(Context context, int type){
        // Type 0 picks block_tag and any other value unblock_tag.
        return context.getString(isBlockTypeNone(type) ? R.string.block_tag : R.string.unblock_tag);
    }

    /**
     * Keeps the first non-null FirebaseAuth user. While nobody is signed in, each call asks
     * FirebaseAuth again.
     */
    public static FirebaseUser getCurrentUser() {
        if (currentUser == null) {
            currentUser = FirebaseAuth.getInstance().getCurrentUser();
        }

        return currentUser;
    }

    /**
     * Only 15 and 16 map to groups; null and every other value map to user_profile.
     */
    public static String getContactTable(Integer type) {
        return type != null && (type == 15 || type == 16) ? "groups" : "user_profile";
    }

    /**
     * A null type returns every row, and otherwise only rows with that follow_type; both are
     * sorted by name. Only the columns below are read, so other UserWholeData fields keep their
     * defaults. user.privs must already exist after construction. img_url comes from local_url,
     * not a remote column.
     */
    public static ArrayList<UserWholeData> getUsersByFollowType(Context context, Integer type) {
        SQLiteDatabase db = LocalDatabase.getHelper(context).getReadableDatabase();

        Cursor c = type == null?
            db.query("user_data", null, null, null, null, null, "name", null) :
            db.query("user_data", null, "follow_type =?", new String[]{type+""}, null, null, "name", null);
        ArrayList<UserWholeData> userList = new ArrayList<>();
        while (c.moveToNext()) {
            UserWholeData user = new UserWholeData();
            user.user_id = c.getString(c.getColumnIndexOrThrow("userid"));
            user.user_name = c.getString(c.getColumnIndexOrThrow("name"));
            user.type = c.getInt(c.getColumnIndexOrThrow("userme"));
            user.status = c.getString(c.getColumnIndexOrThrow("status"));
            user.img_url = c.getString(c.getColumnIndexOrThrow("local_url"));
            user.privs.priv_profile_picture = c.getInt(c.getColumnIndexOrThrow("profile_status"));
            user.remoteContact = c.getInt(c.getColumnIndexOrThrow("remote_contact"));
            user.followType = c.getInt(c.getColumnIndexOrThrow("follow_type"));

            userList.add(user);
        }
        c.close();
        return userList;
    }

    /**
     * Returns null for an empty array rather than an empty list. One placeholder is built per id,
     * for example three ids give "userid IN(?,?,?) ", so each id is bound as an argument. Rows
     * come back in database order, and ids with no row are simply absent.
     */
    public static ArrayList<UserWholeData> getUsersByIds(Context context, String[] idArray) {
        SQLiteDatabase db = LocalDatabase.getHelper(context).getReadableDatabase();
        String questionMark = "";

        if(idArray.length < 1)
            return null;

        for(int i = 0 ; i < idArray.length ; i++){
            if(i > 0)
                questionMark += ",";
            questionMark += "?";
        }

        Cursor cursor = db.query("user_data", null, "userid IN("+questionMark+") ", idArray, null, null, null, null);
        ArrayList<UserWholeData> destList = new ArrayList<>();
        while(cursor.moveToNext()){
            destList.add(UserListLoader.readUser(cursor, false));
        }
        cursor.close();
        return destList;
    }

    /**
     * synchronized so two threads cannot each generate a different UUID before one is stored.
     * commit writes synchronously, so the id is saved before it is returned and stays the same on
     * later launches.
     */
    public synchronized static String getUniqueId(Context context) {
        if (uniqueId == null) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(
                    "PREF_UNIQUE_ID", Context.MODE_PRIVATE);
            uniqueId = sharedPrefs.getString("PREF_UNIQUE_ID", null);
            if (uniqueId == null) {
                uniqueId = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString("PREF_UNIQUE_ID", uniqueId);
                editor.commit();
            }
        }
        return uniqueId;
    }

    /**
     * The flag is stored as 1 or 0, and the method returns the rows changed.
     */
    public static int setChatIncognito(Context context, String id, boolean value) {
        SQLiteDatabase db = LocalDatabase.getHelper(context).getWritableDatabase();
        ContentValues val = new ContentValues();
        val.put("user_call_incognito", value?1:0);
        return db.update("user_data", val, "userid=?", new String[]{id});
    }

    /**
     * Null arguments are left out, so only the given columns change. With both null, update gets
     * empty ContentValues, which SQLiteDatabase rejects with IllegalArgumentException.
     */
    public static void setChatDestruct(String destId, Integer value, Long now){
        ContentValues val = new ContentValues();
        if(value != null)
            val.put("user_chat_destro", value);
        if(now != null)
            val.put("user_chat_schedule", now);
        LocalDatabase.getSharedHelper().getWritableDatabase().update("user_data", val, "userid=?", new String[]{destId});
    }

    /**
     * A null value gives empty ContentValues, as in setChatDestruct.
     */
    public static void setRingtoneSound(String destId, String value){
        ContentValues val = new ContentValues();
        if(value != null)
            val.put("user_ringtone_sound", value);
        LocalDatabase.getSharedHelper().getWritableDatabase().update("user_data", val, "userid=?", new String[]{destId});
    }

    /**
     * value and other are optional separately, and other is stored as 1 or 0.
     */
    public static int setChatMute(Context context, String id, Long value, Boolean other) {
        SQLiteDatabase db = LocalDatabase.getHelper(context).getWritableDatabase();
        ContentValues val = new ContentValues();
        if(value != null)
            val.put("user_chat_mute", value);
        if(other != null)
            val.put("user_mute_notificationAlso", (boolean) other?1:0);
        return db.update("user_data", val, "userid=?", new String[]{id});
    }

    /**
     * Each non-null argument updates its own column. mute writes the same user_chat_mute column as
     * setChatMute.
     */
    public static void setChatNotificationSettings(String destId, String sound, Integer vibrate, Integer light, Long mute){
        ContentValues val = new ContentValues();
        if(sound != null)
            val.put("user_chat_not_sound", sound);
        if(vibrate != null)
            val.put("user_chat_not_vibration", vibrate);
        if(light != null)
            val.put("user_chat_not_light", light);
        if(mute != null)
            val.put("user_chat_mute", mute);
        LocalDatabase.getSharedHelper().getWritableDatabase().update("user_data", val, "userid=?", new String[]{destId});
    }

    public static int setCallMute(Context context, String id, Long value) {
        SQLiteDatabase db = LocalDatabase.getHelper(context).getWritableDatabase();
        ContentValues val = new ContentValues();
        if(value != null)
            val.put("user_call_mute", value);
        return db.update("user_data", val, "userid=?", new String[]{id});
    }

    /**
     * Adds up the rows changed per id. For example, three ids of which two have rows gives 2.
     */
    public static int updateCallMuteForAll(Context context, String[] list, Long value) {
        int updated = 0;
        for (String id:list) {
            updated += setCallMute(context, id, value);
        }
        return updated;
    }

    /**
     * A null value stores SQL NULL in last_update_time.
     */
    public static int updateLastUpdateTime(Context context, String userid, Long value) {
        ContentValues val = new ContentValues();
        val.put("last_update_time", value);

        SQLiteDatabase db = LocalDatabase.getHelper(context).getWritableDatabase();
        return db.update("user_data", val, "userid=?", new String[]{userid});
    }

    /**
     * When the receipt preference blocks the type, listener still gets onStringSelected(""), just
     * as after a successful write. Otherwise a new child with numberType, last_msg and the device
     * clock time is pushed under dataRef. No failure listener is attached.
     */
    public static void updateLastMessage(Context context, int numberType, long timestamp, DatabaseReference dataRef, final ExtendedStringListener listener) {
        if(!canSendChatType(context, numberType)) {
            if (listener != null)
                listener.onStringSelected("");

            return;
        }

        Map map = new HashMap();
        map.put("numberType", numberType);
        map.put("last_msg", timestamp);
        map.put("timestamp", System.currentTimeMillis());

        dataRef
                .push()
                .setValue(map)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        if (listener != null)
                            listener.onStringSelected("");
                    }
                });
    }
}
