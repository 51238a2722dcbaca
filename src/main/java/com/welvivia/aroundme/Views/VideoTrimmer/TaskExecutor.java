/*
 * Runs background tasks on a shared thread pool, with an optional delay and per-key serialisation:
 * tasks sharing a key run one at a time in submission order. execute schedules a task unless
 * another with the same key is already scheduled. It records tagged or keyed tasks in a static
 * queue. When such a task finishes, run's finally block removes it and schedules the next waiting
 * task with that key. All queue access happens under the TaskExecutor class lock.
 */
package com.welvivia.aroundme.Views.VideoTrimmer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TaskExecutor {

    /**
     * A scheduled pool, so positive delays work; it is sized at twice the processor count.
     */
    public static final Executor DEFAULT_EXECUTOR = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors() * 2);
    private static final List<DelayedTask> queue = new ArrayList();
    private static final ThreadLocal<String> keyHolder = new ThreadLocal<>();
    private static Executor executor;

    static {
        executor = DEFAULT_EXECUTOR;
    }

    private TaskExecutor() {
    }

    /**
     * A positive delay needs a ScheduledExecutorService. Otherwise the task goes through submit,
     * or through execute for a plain Executor, which leaves the returned Future null.
     */
    private static Future<?> schedule2(Runnable runnable, long delay) {
        Future<?> future = null;
        if (delay > 0) {
            if (executor instanceof ScheduledExecutorService) {
                future = ((ScheduledExecutorService) executor).schedule(runnable, delay, TimeUnit.MILLISECONDS);
            } else {
                throw new IllegalArgumentException("The executor set does not support scheduling");
            }
        } else if (executor instanceof ExecutorService) {
            future = ((ExecutorService) executor).submit(runnable);
        } else {
            executor.execute(runnable);
        }
        return future;
    }

    public static abstract class DelayedTask implements Runnable {
        private long delay;
        private String key;
        private String tag;
        private long startTime;
        private AtomicBoolean started;
        private boolean isQueued;
        private Future<?> future;

        /**
         * An empty tag or key counts as absent, as null does. A delay of zero or less leaves delay
         * and startTime at 0, which means run at once.
         */
        public DelayedTask(String tag, long delay, String key) {
            started = new AtomicBoolean();
            if (!"".equals(tag)) {
                this.tag = tag;
            }

            if (delay > 0) {
                this.delay = delay;
                startTime = System.currentTimeMillis() + delay;
            }

            if (!"".equals(key)) {
                this.key = key;
            }

        }

        public abstract void doWork();

        private void finishTask() {
            if (this.tag != null || this.key != null) {
                keyHolder.set((String) null);
                synchronized (TaskExecutor.class) {
                    queue.remove(this);
                    if (this.key != null) {
                        DelayedTask dt = removeByKey(this.key);
                        if (dt != null) {
                            if (dt.delay != 0L) {
                                // Recomputes the time left from the original start. Made at t=1000
                                // with delay 500, startTime is 1500; handed on at 1300 it waits
                                // 200 more, and at 1600 it waits 0.
                                dt.delay = Math.max(0L, dt.startTime - System.currentTimeMillis());
                            }
                            TaskExecutor.execute(dt);
                        }
                    }
                }
            }
        }

        @Override
        public void run() {
            // getAndSet lets a task run at most once, even if it is scheduled twice.
            if (this.started.getAndSet(true)) {
                return;
            }

            try {
                keyHolder.set(key);
                doWork();
            } finally {
                finishTask();
            }

        }

    }

    public static synchronized void execute(DelayedTask task) {
        Future<?> future2 = null;

        // A keyed task is scheduled only if no task with that key is scheduled already. Otherwise
        // it waits in the queue with isQueued false until finishTask hands it on.
        if (task.key == null || !hasQueuedKey(task.key)) {
            task.isQueued = true;
            future2 = schedule2(task, task.delay);
        }

        // Tasks with neither tag nor key are never recorded, and neither is a task already running
        // on a pool thread.
        if ((task.tag != null || task.key != null) && !task.started.get()) {
            task.future = future2;
            queue.add(task);
        }
    }

    private static boolean hasQueuedKey(String key) {
        for (DelayedTask task : queue) {
            if (task.isQueued && key.equals(task.key)) {
                return true;
            }
        }
        return false;
    }

    private static DelayedTask removeByKey(String key) {
        for (int i = 0, n = queue.size(); i < n; i++) {
            // Takes the first match in insertion order, giving first-in, first-out order per key.
            // The finished task was removed just before, so it is not found here.
            if (key.equals(queue.get(i).key)) {
                return queue.remove(i);
            }
        }
        return null;
    }

}
