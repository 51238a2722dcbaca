package com.welvivia.aroundme;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.welvivia.aroundme.Services.FileDownloadService;
import com.welvivia.aroundme.api.ApiClient;
import com.welvivia.aroundme.data.LocalDatabase;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import aroundme.server.RestServer;

/**
 * What the tests share: the data the real server holds (around_info), a signed-in user, the REST
 * replacement, and a wait on the main looper.
 */
public final class AppTestSupport {

    /** The app's own server address, as a new process starts with it. */
    private static final String APP_BASE_URL = ApiClient.BASE_URL;

    private AppTestSupport() {
    }

    /**
     * Robolectric keeps the app's static fields from test to test in one JVM; a test that starts
     * the app calls this first, so the local database helper and the service reference start empty
     * as in a new process, and no REST replacement of an earlier test answers the app.
     */
    public static void newProcess() {
        LocalDatabase.dbHelper = null;
        TabbedActivity.dbHelper = null;
        MainServiceThread.serviceRef = null;
        RestServer.stop();
        ApiClient.BASE_URL = APP_BASE_URL;
        // an endless animation of the last test's screen (a pulse) would run on against the reset clock
        android.animation.AnimationHandler.sAnimatorHandler.remove();
        try { // FileProvider keeps each authority's roots in a static cache: drop the last test's folders
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
            // the startup initializer, WorkManager and the feed store hold the last test's application,
            // ApiClient's one Retrofit the last test's server
            for (String[] f : new String[][]{{"androidx.startup.AppInitializer", "sInstance"}, {"com.welvivia.aroundme.data.FeedStore", "instance"},
                    {"androidx.work.impl.WorkManagerImpl", "sDefaultInstance"}, {"androidx.work.impl.WorkManagerImpl", "sDelegatedInstance"},
                    {"com.welvivia.aroundme.api.ApiClient", "retrofit"}}) {
                Field field = Class.forName(f[0]).getDeclaredField(f[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Robolectric runs this as it sets up each test, before it empties the loopers (registered in
     * META-INF/services). AsyncTasks an earlier test started and left running (the link preview of
     * a typed text or of a downloaded feed) finish first, so their late results are dropped with the
     * loopers and land in no later test; the feed download queue that such a result would have
     * moved on starts empty, as in a new process.
     */
    public static final class EndEarlierTasks implements TestEnvironmentLifecyclePlugin {
        @Override
        public void onSetupApplicationState() {
            FutureTask<Void> serialDone = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(serialDone);
            ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            try {
                serialDone.get(60, TimeUnit.SECONDS);
                for (int waited = 0; pool.getActiveCount() > 0 || !pool.getQueue().isEmpty(); waited += 5) {
                    if (waited > 60000) throw new IllegalStateException(pool.toString());
                    Thread.sleep(5);
                }
            } catch (Exception e) {
                throw new AssertionError("an earlier test's AsyncTask does not end", e);
            }
            ReflectionHelpers.setStaticField(FileDownloadService.class, "busy", false);
            ReflectionHelpers.setStaticField(FileDownloadService.class, "downloadQueue", new ArrayList<>());
        }
    }

    /** around_info as the server holds it for a current app (version 40): neither expired nor outdated. */
    public static void seedAroundInfo() {
        seedAroundInfo(30, 35, System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30));
    }

    public static void seedAroundInfo(int expiredVersionMax, int outdatedVersionMax, long lastVersionExpiry) {
        Map<String, Object> info = new HashMap<>();
        info.put("expired_version_max", expiredVersionMax);
        info.put("outdated_version_max", outdatedVersionMax);
        info.put("update_url_link", "https://localhost/update");
        info.put("last_version_expiry", lastVersionExpiry);
        FirebaseDatabase.getInstance().getReference().child("around_info").setValue(info);
    }

    /** Signs the number in through the sign-in stand-in and returns the user's uid. */
    public static String signIn(String phoneNumber) {
        return FirebaseAuth.getInstance().signInWithPhoneNumber(phoneNumber).getUid();
    }

    /** Starts the REST replacement and points ApiClient (its one Retrofit too) at it. */
    public static String startRestServer() throws IOException {
        ApiClient.BASE_URL = RestServer.start();
        new ApiClient(null, ApiClient.BASE_URL);
        return ApiClient.BASE_URL;
    }

    /** A user registered on the REST replacement, as every user the app lists is on the real server. */
    public static void registerOnServer(String uid, String name) throws IOException {
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(ApiClient.BASE_URL + "user/users/" + uid).openConnection();
        http.setRequestMethod("POST");
        http.setRequestProperty("userId", uid);
        http.setDoOutput(true);
        http.getOutputStream().write(("{\"user_name\":\"" + name + "\"}").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        if (http.getResponseCode() != 200) throw new IOException("server refused " + uid);
    }

    /**
     * Waits for the app's requests to the REST replacement still in flight and runs their
     * callbacks, so none lands after the test, when no application is set up.
     */
    public static void settle() {
        okhttp3.Dispatcher calls = ((okhttp3.OkHttpClient) ApiClient.getDefaultClient().callFactory()).dispatcher();
        idleUntil(() -> calls.runningCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle(), 10000);
    }

    /**
     * Runs the main looper until the condition holds; false when it still fails after timeoutMs.
     * Tasks run one at a time while any is due (an endless animation cannot hold the wait), then
     * the idle looper runs its idle handlers.
     */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (int i = 0; i < 1000 && !looper.isIdle(); i++) looper.runOneTask();
            if (looper.isIdle()) looper.idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
