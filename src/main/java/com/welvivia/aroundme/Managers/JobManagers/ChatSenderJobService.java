/*
 * Sends one stored chat message in the background through WorkManager. enqueue builds a one-time
 * request with createWorkRequest, optionally attaches a WorkInfo observer to a lifecycle owner,
 * and hands the request to WorkManager; the request carries the chat row id, the user id and two
 * flags as input Data. doWork later reads those keys back, loads the user and the chat row, and
 * calls ChatSender.sendChatToFirebase. It then blocks on a CountDownLatch until the send callback
 * reports the chat as added. The worker and that callback share only the latch field, which doWork
 * creates before the send starts.
 */
package com.welvivia.aroundme.Managers.JobManagers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.welvivia.aroundme.OtherClasses.DataTypes.ChatReplyData;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupChatData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.callbacks.GroupChatListener;
import com.welvivia.aroundme.OtherClasses.callbacks.ObjectListener;
import com.welvivia.aroundme.data.LocalDatabase;
import com.welvivia.aroundme.data.UserDataManager;
import com.welvivia.aroundme.util.ChatSender;
import com.welvivia.aroundme.util.NetworkUtils;

import java.util.concurrent.CountDownLatch;

public class ChatSenderJobService extends Worker {


    /**
     * One-count latch that joins the asynchronous send callback to the synchronous doWork; doWork
     * creates it anew on each run and onChatAdded releases it.
     */
    CountDownLatch latch;


    public ChatSenderJobService(@NonNull Context appContext, @NonNull WorkerParameters params) {
        super(appContext, params);
    }

    /**
     * The request is built before it is enqueued so that an observer can be bound to its id first.
     * A null lifecycleOwner skips observation, and the request is still enqueued.
     */
    public static void enqueue(Context context, LifecycleOwner lifecycleOwner, long chatrow, String userid,boolean byPassDb, boolean isForScheduling) {

        WorkRequest request = createWorkRequest(chatrow, userid, byPassDb,isForScheduling);

        // The LiveData observer stays bound to lifecycleOwner and is removed when that owner is
        // destroyed.
        if (lifecycleOwner != null)
            WorkManager.getInstance(context).getWorkInfoByIdLiveData(request.getId())
                    .observe(lifecycleOwner, new Observer<WorkInfo>() {
                        @Override
                        public void onChanged(@Nullable WorkInfo workInfo) {

                            if (workInfo != null) {
                                WorkInfo.State state = workInfo.getState();
                                if (state == WorkInfo.State.SUCCEEDED) {
                                }
                            }
                        }
                    });

        WorkManager.getInstance(context).enqueue(request);

    }

    /**
     * isForScheduling is stored under "chatForward", and doWork() reads it back as isFromScheduler. The
     * Constraints builder sets no requirement. The tag "cleanup222" is shared with
     * FeedSenderJobService.
     */
    public static OneTimeWorkRequest createWorkRequest(long id, String userid,boolean byPassDb,boolean isForScheduling) {

        Constraints constraints = new Constraints.Builder()
                .build();

        // These keys must match the ones doWork reads back: "chatrow", "userid", "byPassDb" and
        // "chatForward".
        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putLong("chatrow", id);
        dataBuilder.putString("userid", userid);
        dataBuilder.putBoolean("byPassDb", byPassDb);
        dataBuilder.putBoolean("chatForward", isForScheduling);
        Data data = dataBuilder.build();

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(ChatSenderJobService.class)
                .setInputData(data)
                .setConstraints(constraints)
                .addTag("cleanup222")
                .build();

        return workRequest;
    }

    @Override
    public void onStopped() {
        super.onStopped();
    }

    @NonNull
    @Override
    public Result doWork() {

        // Network is checked first, so an offline run returns Result.retry() before any row is read.
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            // On retry WorkManager runs the worker again later under its backoff policy, with the
            // same input Data.
            return Result.retry();
        }


        latch = new CountDownLatch(1);

        // A missing "chatrow" key gives -1, and both flags default to false.
        long chatrow = getInputData().getLong("chatrow",-1);
        String userid = getInputData().getString("userid");

        boolean bypassdb = getInputData().getBoolean("byPassDb",false);
        boolean isFromScheduler = getInputData().getBoolean("chatForward",false);

        UserWholeData user = UserDataManager.getUserById(getApplicationContext(),userid);

        final GroupChatData chatData = LocalDatabase.getChatData(getApplicationContext(),chatrow);


        // The chatReply object is turned into a JSON string in reply_data before chatData reaches
        // sendChatToFirebase.
        chatData.reply_data = ChatReplyData.getJSONStringFromReplyData(chatData.chatReply);


        // The listener is created and called at once with a null argument, which onObjectAdded
        // does not read, so the send starts on the worker thread before latch.await is reached.
        new ObjectListener() {
            @Override
            public void onObjectAdded(Object object) {

                // bypassdb passes straight from the "byPassDb" input to the sender, and the user
                // type comes from the user loaded for "userid".
                ChatSender.sendChatToFirebase(getApplicationContext(), chatData, user,user.type,
                        new GroupChatListener() {
                            @Override
                            public void onChatAdded(GroupChatData data) {

                                // Only onChatAdded counts the latch down; onChatRemoved leaves it
                                // at 1, so doWork keeps waiting until an add is reported.
                                latch.countDown();

                            }

                            @Override
                            public void onChatRemoved(GroupChatData data) {

                            }
                        },bypassdb);

            }

            @Override
            public void onObjectRemoved(Object object) {
            }
        }.onObjectAdded(null);


        // Block the worker thread until the send callback reports completion
        try {
            latch.await();
        } catch (InterruptedException e) {
            // An interrupt ends the wait, and the method still returns Result.success().
            e.printStackTrace();
        }


        // Once the wait ends, success is returned without looking at the sent data.
        return Result.success();
    }
}
