/*
 * Handles Firebase Cloud Messaging events: a new token is stored for the signed-in user, and each
 * incoming data message is routed by its "type" string. Every message first triggers
 * TabbedActivity.syncUserProfile; a missing type or "1100" does nothing further. Comment types
 * 3000 to 3002 resolve the commenting user before building a notification, while other codes
 * adjust a feed's reply count, delete a feed, announce a contact who joined, show a shared-post
 * notice or show an info notification. Unlisted codes are ignored, and the superclass handler runs
 * for every message.
 */
package com.welvivia.aroundme.Services;

import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.welvivia.aroundme.MainServiceThread;
import com.welvivia.aroundme.OtherClasses.DataTypes.NotificationData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.callbacks.ObjectActions;
import com.welvivia.aroundme.OtherClasses.callbacks.UserUtils;
import com.welvivia.aroundme.OtherClasses.callbacks.UserWholeListener;
import com.welvivia.aroundme.OtherClasses.callbacks.ObjectListener;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.api.ServerRequests;
import com.welvivia.aroundme.data.NotificationHelper;
import com.welvivia.aroundme.data.SyncStarter;
import com.welvivia.aroundme.data.FeedStore;
import com.welvivia.aroundme.data.PermissionHelper;
import com.welvivia.aroundme.data.UserDataManager;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Does nothing while FirebaseAuth.getInstance().getUid() is null. Otherwise the token is written
     * under user_profile and also sent to the server.
     */
    private void updateDeviceToken(String token) {
        if (FirebaseAuth.getInstance().getUid() != null) {
            FirebaseDatabase.getInstance().getReference().child("user_profile").child(FirebaseAuth.getInstance().getUid()).child("device_token").setValue(token);
            ServerRequests.updateUser(getApplicationContext(), ServerRequests.buildParams("device_token", token), null);
        }
    }

    /**
     * Returns at once when x is null or shorter than five characters.
     */
    public static void prefetch(final String x, final int t) {
        if(x == null || x.length() < 5) return;
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return null;
            }
        }.execute();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Each lookup yields null when the message lacks that key.
        Map<String, String> data = remoteMessage.getData();
        String type = data.get("type");
        TabbedActivity.syncUserProfile(getApplicationContext());
        if(type == null || !type.equals("1100")){
            if (type != null && (type.equals("3000") || type.equals("3001") || type.equals("3002"))) {
                String replyId = data.get("replyCommentId");
                String feedId = data.get("feedId");
                String commentId = data.get("commentId");
                String commentText = data.get("commentText");
                String grandParentCommentId = data.get("grandParentId");
                String userId = data.get("userId");
                // A missing or non-numeric "level" makes parseInt throw NumberFormatException
                // before any notification is built.
                Integer commentLevel = Integer.parseInt(data.get("level"));
                showNotification(Integer.parseInt(type),userId,feedId,commentLevel,replyId,grandParentCommentId,commentId,commentText);
            } else if(type != null && type.equals("3011")){
                // Type 3011 lowers the feed's reply count by one.
                FeedStore.incrementReplyCount(this,data.get("feedId"),-1);
            } else if(type != null && type.equals("1000")){
                handleNoop();
            } else if(type != null && type.equals("2000")){
                handleContactJoined(data.get("userNumber"),data.get("userId"));
            } else if(type != null && type.equals("201")){
                handleUserRequest(data.get("targetUserId"),data.get("feedId"));
            } else if(type != null && type.equals("5000")){
                String targetfeedId = data.get("feedId");
                FeedStore.getInstance(this).deleteFeed(this,targetfeedId);
            } else if(type != null && type.equals("5100")){
                // nothing to do for this type
            } else if(type != null && type.equals("9999")){
                NotificationHelper.showSpecialInfoNotification(this,data.get("title"),data.get("description"),data.get("imageUri"));
            }
        }
        super.onMessageReceived(remoteMessage);
    }

    @Override
    public void onNewToken(String s){
        updateDeviceToken(s);
    }

    /**
     * Type 3001 first raises the reply count by one. The commenting user comes from the local
     * cache or, failing that, through followUser; then the listener saves a notification record
     * for 3001 and 3002 only, and shows the comment notification for all three types.
     */
    void showNotification(int type, String userId, String feedId, int commentLevel, String replyId, String grandParentCommentId, String commentId, String commentText){
        if(type == 3001){
            FeedStore.incrementReplyCount(this,feedId,1);
        }
        UserWholeData data = UserDataManager.getUserById(getApplicationContext(),userId);
        FeedStore.getFeedById(getApplicationContext(),feedId);

        ObjectListener listener = new ObjectListener() {
            @Override
            public void onObjectAdded(Object dat) {
                if(type == 3001 || type == 3002){
                    NotificationData notif = new NotificationData();
                    notif.userid = userId;
                    notif.link = feedId;
                    notif.type = type;
                    // Joins four values with "<<>>"; replyId "r1", a null grandparent, commentId
                    // "c9" and level 2 give "r1<<>>null<<>>c9<<>>2".
                    notif.metaData = replyId+"<<>>"+grandParentCommentId+"<<>>"+commentId+"<<>>"+commentLevel;
                    MainServiceThread.saveNotification(MyFirebaseMessagingService.this,notif);
                }
                NotificationHelper.showCommentNotification(getApplicationContext(),type,(UserWholeData) dat,feedId,commentLevel,replyId,grandParentCommentId,commentId,commentText);
            }

            @Override
            public void onObjectRemoved(Object dat) {
                ObjectActions.applyObject(this,dat);
            }
        };

        if(data == null){
            // Used when the user is not cached: onUserLoaded passes the data to
            // UserUtils.updateUser, and only onUserUpdated leads to the notification.
            UserDataManager.followUser(this, userId, null,null, new UserWholeListener() {
                @Override
                public void onUserLoaded(UserWholeData data) {
                    UserUtils.updateUser(this,data);
                }

                @Override
                public void onUserUpdated(UserWholeData data2) {
                    listener.onObjectAdded(data2);
                }
            });
        }else{
            listener.onObjectAdded(data);
        }
    }

    /**
     * Needs contacts permission. The query strips spaces from stored numbers before comparing, so
     * a contact saved as "+1 555 0100" matches "+15550100". A notice with the first match's
     * display name, followed by a sync, appears only when the user is not already cached and some
     * contact matches.
     */
    void handleContactJoined(String number, String userId) {
        if(!PermissionHelper.checkContactsPermission(getApplicationContext())) return;

        UserWholeData dat = UserDataManager.getUserById(getApplicationContext(),userId);

        Cursor cursor =
                getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,
                        "REPLACE(" +
                                ContactsContract.CommonDataKinds.Phone.NUMBER +
                                ",' ','') =? ",new String[]{ number },null);
        try {
            if(dat == null && cursor.getCount() > 0){
                cursor.moveToNext();
                NotificationHelper.showFriendJoinedNotification(this,cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)),number);
                SyncStarter.startSyncIfNeeded(this,TabbedActivity.getFirebaseUser().getPhoneNumber(),true);
            }
        } finally {
            // Runs even if the notification or sync throws, so the cursor is always closed.
            cursor.close();
        }
    }

    /**
     * Only users already in the local cache get a notification; unknown ids are dropped.
     */
    void handleUserRequest(String userId, String feedId) {
        UserWholeData dat = UserDataManager.getUserById(getApplicationContext(),userId);
        if(dat != null) {
            NotificationHelper.showSharedPostNotification(this, dat, feedId);
        }
    }

    void handleNoop() {

    }
}
