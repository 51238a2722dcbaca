/*
 * Uploads the media of one stored feed entry in the background through WorkManager. enqueue builds
 * a request with createWorkRequest that carries the feed row id and a uri string, optionally
 * observes it for a lifecycle owner, and enqueues it. doWork reads the row back from FeedStore and
 * passes it, with the uri, to FeedShareHelper.uploadFeedMedia. It then waits on a CountDownLatch
 * that the upload callback releases.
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

import com.welvivia.aroundme.OtherClasses.DataTypes.FeedData;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupFeedData;
import com.welvivia.aroundme.OtherClasses.callbacks.FeedListener;
import com.welvivia.aroundme.data.FeedStore;
import com.welvivia.aroundme.util.FeedShareHelper;
import com.welvivia.aroundme.util.NetworkUtils;

import java.util.concurrent.CountDownLatch;

public class FeedSenderJobService extends Worker {


    /**
     * Per-run latch shared by doWork and the FeedListener callback; it starts at 1 and onFeedLiked
     * releases it.
     */
    CountDownLatch latch;


    public FeedSenderJobService(@NonNull Context appContext, @NonNull WorkerParameters params) {
        super(appContext, params);
    }

    /**
     * The request is built first so its id can be observed before it is enqueued; a null
     * lifecycleOwner attaches no observer.
     */
    public static void enqueue(Context context, LifecycleOwner lifecycleOwner, long id, String uri) {

        WorkRequest request = createWorkRequest(id, uri);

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

    public static OneTimeWorkRequest createWorkRequest(long id, String uri) {

        // An empty Constraints builder sets no network requirement, so WorkManager may start a run
        // offline; doWork then returns retry on its own.
        Constraints constraints = new Constraints.Builder()
                .build();

        Data.Builder dataBuilder = new Data.Builder();
        // "feedrow" and "uri" are the keys doWork reads back.
        dataBuilder.putLong("feedrow", id);
        dataBuilder.putString("uri", uri);
        Data data = dataBuilder.build();

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(FeedSenderJobService.class)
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

        // When offline this returns Result.retry() before the latch exists or the row is read.
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext()))
            return Result.retry();


        latch = new CountDownLatch(1);

        // A missing "feedrow" key gives -1 and a missing "uri" gives null.
        long chatrow = getInputData().getLong("feedrow", -1);
        String uri = getInputData().getString("uri");


        final GroupFeedData chatData = FeedStore.getFeedByRow(getApplicationContext(), chatrow);

        // The two trailing arguments are passed to uploadFeedMedia as null.
        FeedShareHelper.uploadFeedMedia(getApplicationContext(), uri, chatData, new FeedListener() {
            @Override
            public void onFeedLiked(FeedData feedData) {

                // This worker treats onFeedLiked as the upload's completion signal; onFeedClicked
                // does not release the latch.
                latch.countDown();

            }

            @Override
            public void onFeedClicked(FeedData feedData) {

            }
        }, null,null);

        // Block the worker thread until the upload callback reports completion
        try {
            latch.await();
        } catch (InterruptedException e) {
            // An interrupt still leads to Result.success().
            e.printStackTrace();
        }


        // Success is returned as soon as the wait ends.
        return Result.success();
    }
}
