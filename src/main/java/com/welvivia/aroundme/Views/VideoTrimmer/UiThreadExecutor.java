package com.welvivia.aroundme.Views.VideoTrimmer;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on the main thread, after an optional delay. The companion of TaskExecutor, whose
 * background work hands its results back through here.
 */
public final class UiThreadExecutor {

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private UiThreadExecutor() {
    }

    /**
     * id names the task; a delay of 0 or less runs it on the next pass of the main looper.
     */
    public static void runTask(String id, Runnable runnable, long delay) {
        HANDLER.postDelayed(runnable, Math.max(0L, delay));
    }
}
