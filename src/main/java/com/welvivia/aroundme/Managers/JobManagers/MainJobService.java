/*
 * Runs one of several small background tasks, chosen by the int "type" in the request's input
 * Data. enqueue builds a one-time request from the caller's Data, constraints and tag, falling
 * back to a connected-network constraint, and can bind a WorkInfo observer to an activity. Under
 * "type" 100, doWork builds a NotificationData from the input and sends it. Under 150 it writes
 * chat read state to Firebase Realtime Database for a user or a group. Under 300 it follows or
 * unfollows a user. Each helper reads its own keys from the same input Data.
 */
package com.welvivia.aroundme.Managers.JobManagers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.database.FirebaseDatabase;
import com.welvivia.aroundme.OtherClasses.DataTypes.NotificationData;
import com.welvivia.aroundme.OtherClasses.callbacks.ExtendedStringListener;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.api.ServerRequests;
import com.welvivia.aroundme.data.NotificationHelper2;
import com.welvivia.aroundme.data.UserDataManager;

/**
 * Dispatches on the int "type" in its input: 100, 150 or 300. Any other value, including the
 * default 0, does nothing and still returns Result.success().
 */
public class MainJobService extends Worker {


    public MainJobService(@NonNull Context appContext, @NonNull WorkerParameters params) {
        super(appContext, params);
    }


    /**
     * The caller supplies every input key, including "type", which picks the task in doWork.
     */
    public static void enqueue(Context context, Constraints customConstraints,Data data, String tag,Observer<WorkInfo> lifecycle) {

        // A null customConstraints becomes a requirement for a connected network, so WorkManager
        // holds the run until the device is online; a non-null value is used as given.
        if (customConstraints == null) {
            Constraints.Builder builder = new Constraints.Builder();
            builder.setRequiredNetworkType(NetworkType.CONNECTED);
            customConstraints = builder.build();
        }
        OneTimeWorkRequest.Builder workRequestBuilder = new OneTimeWorkRequest.Builder(MainJobService.class)
                .setInputData(data)
                .setConstraints(customConstraints)
                .addTag(tag);

        WorkRequest request = workRequestBuilder.build();

        // The activity serves as the LifecycleOwner. Any other Context, such as an application
        // context, skips observation, and the request is still enqueued.
        if (lifecycle != null && context instanceof AppCompatActivity)
            WorkManager.getInstance(context).getWorkInfoByIdLiveData(request.getId())
                    .observe((AppCompatActivity)context, lifecycle);

        WorkManager.getInstance(context).enqueue(request);

    }


    @NonNull
    @Override
    public Result doWork() {

        int type = getInputData().getInt("type",0);

        switch (type) {

            case 100:
                showNotification();
                break;

            // Case 150 reads "userId" with a capital I, while cases 100 and 300 read "userid";
            // Data keys are case-sensitive, so callers must match each spelling.
            case 150:

                String userId = getInputData().getString("userId");
                // A missing "isNormalUser" defaults to true, which takes the one-to-one chat path.
                boolean isNormalUser = getInputData().getBoolean("isNormalUser", true);

                if (isNormalUser)
                    syncChatStatus(userId, getInputData().getLong("chatSl", -1));
                else
                    updateGroupLastSeen(userId,getInputData().getLong("dispatch_timestamp",-1));


                break;


            case 300:

                handleMessageStatus();
                break;
        }

        // Success is returned whatever the calls above lead to, since none of their callbacks is
        // awaited.
        return Result.success();
    }




    /**
     * chatRowId comes from "chatSl" and is -1 when that key is missing; it goes, with the fixed
     * value 1, to UserDataManager.updateLastMessage.
     */
    void syncChatStatus(String userId, long chatRowId) {

        // The reference is chat_status, then userId, then getFirebaseUser().getUid(). Both callbacks
        // ignore their result.
        UserDataManager.updateLastMessage(getApplicationContext(), 1, chatRowId,
                FirebaseDatabase.getInstance().getReference().child("chat_status")
                        .child(userId)
                        .child(TabbedActivity.getFirebaseUser().getUid()), new ExtendedStringListener() {
                    @Override
                    public void onStringSelected(String value) {

                    }

                    @Override
                    public void onStringChanged(String string) {



                    }

                });



    }

    void showNotification() {

        NotificationData data = new NotificationData();
        data.userid = getInputData().getString("userid");
        // showNotification runs only under case 100, so the "type" read here is always 100.
        data.type = getInputData().getInt("type", 0);
        data.status = getInputData().getInt("status", 0);
        // Missing int and long keys default to 0 and missing strings to null.
        data.rowId = getInputData().getLong("rowId", 0);
        data.text = getInputData().getString("text");
        data.link = getInputData().getString("text");
        NotificationHelper2.sendNotificationData(getApplicationContext(), data, new ExtendedStringListener() {
            @Override
            public void onStringSelected(String text) {

            }

            @Override
            public void onStringChanged(String text) {

            }
        });
    }


    void handleMessageStatus() {

        String userid = getInputData().getString("userid");
        int status = getInputData().getInt("status",0);

        // Status 1 follows the user and then calls NotificationHelper2.sendNotification with the
        // value 5. Any other status, including the default 0 when the key is missing, unfollows.
        if (status == 1) {

            ServerRequests.followUser(getApplicationContext(), userid, null);

            NotificationHelper2.sendNotification(getApplicationContext(), userid, 5, null, null);

        } else {

            ServerRequests.unfollowUser(getApplicationContext(), userid, null);
        }
    }


    /**
     * groupId is the "userId" input. dispatchTime comes from "dispatch_timestamp", is -1 when that
     * key is missing, and is written unchanged.
     */
    void updateGroupLastSeen(String groupId, long dispatchTime) {

        // Path: groups, groupId, chat_status, the getFirebaseUser().getUid() value, last_seen_time.
        FirebaseDatabase.getInstance().getReference().child("groups").child(groupId)
                .child("chat_status").child(TabbedActivity.getFirebaseUser().getUid()).child("last_seen_time")
                .setValue(dispatchTime);

    }


}
