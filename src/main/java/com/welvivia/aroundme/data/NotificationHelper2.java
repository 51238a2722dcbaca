/*
 * Builds NotificationData records and pushes them under notifi_data/<recipient id> in Firebase
 * Realtime Database. It also passes incoming records to local storage and display.
 * sendNotification and sendGroupFeedNotification fill in the type and target fields. Both then
 * call sendNotificationData, which replaces the sender fields with the signed-in user before
 * pushing. Results come back through ExtendedStringListener: onStringSelected on success,
 * onStringChanged on failure.
 */
package com.welvivia.aroundme.data;

import android.content.Context;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.welvivia.aroundme.MainServiceThread;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupFeedData;
import com.welvivia.aroundme.OtherClasses.DataTypes.NotificationData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserContactData;
import com.welvivia.aroundme.OtherClasses.callbacks.ExtendedStringListener;
import com.welvivia.aroundme.OtherClasses.callbacks.StringListener;
import com.welvivia.aroundme.TabbedActivity;

public class NotificationHelper2
{
    /**
     * Each user's inbox is the child named by their id under notifi_data.
     */
    public static DatabaseReference getNotificationRef(String userId) {
        return FirebaseDatabase.getInstance().getReference().child("notifi_data").child(userId);
    }

    public static void handleNotification(Context context, NotificationData data){
        // Only records with status 1 are saved and shown. A null record or any other status is
        // dropped.
        if (!(data == null || data.status != 1)) {
            MainServiceThread.saveNotification(context, data);
            NotificationHelper.showLikeNotification(context, data);
        }
    }

    // Sends the notification from the current user to the user named in it
    public static void sendNotificationData(Context context, NotificationData notification, final ExtendedStringListener listener) {
        // On entry userid holds the recipient, and it is overwritten with the sender below, so it
        // must be read into destUser first.
        final String destUser = notification.userid;
        UserContactData userData = UserDataManager.getUserById(context, TabbedActivity.getFirebaseUser().getUid());
        // With no local user_data row for the signed-in user there is no sender name, so nothing
        // is sent and the listener is never called.
        if(userData == null)
            return;

        notification.userid = TabbedActivity.getFirebaseUser().getUid();
        notification.username = userData.user_name;
        notification.timestamp = System.currentTimeMillis();
        // push() creates a new child key on every call, so repeated sends add separate records
        // rather than replacing one.
        getNotificationRef(destUser)
                .push()
                .setValue(notification)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    public void onSuccess(Void aVoid) {
                        if (listener != null) {
                            // The "null" text carries no data; callers only learn which branch
                            // fired.
                            listener.onStringSelected("null");
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    public void onFailure(Exception e) {
                        if (listener != null) {
                            listener.onStringChanged("null");
                        }
                    }
                });
    }

    /**
     * The status argument is stored as the notification type, not as its status field, and replyId
     * goes into text.
     */
    public static void sendNotification(final Context context, String destUser, int status, String replyId, final StringListener listener) {
        NotificationData notification = new NotificationData();
        notification.type = status;
        notification.userid = destUser;
        notification.text = replyId;
        sendNotificationData(context, notification, new ExtendedStringListener() {
            public void onStringSelected(String s) {
                if(listener != null)
                    listener.onStringSelected("");
            }

            // This is left empty, so a failed write produces no call to listener. A successful one
            // always passes an empty string.
            public void onStringChanged(String s) {

            }
        });
    }


    /**
     * The type is fixed at 900, the feed id fills both link and text, and the feed's sl becomes
     * rowId. status is carried as given, and handleNotification acts only on status 1.
     */
    public static void sendGroupFeedNotification(Context context, int status, GroupFeedData feed, final ExtendedStringListener listener) {
        NotificationData notification = new NotificationData();
        notification.userid = feed.userid;
        notification.type = 900;
        notification.status = status;
        notification.link = notification.text = feed.feedID;
        notification.rowId = feed.sl;
        sendNotificationData(context, notification, listener);
    }
}
