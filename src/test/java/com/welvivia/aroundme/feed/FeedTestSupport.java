package com.welvivia.aroundme.feed;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupFeedData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The feed tests' start: a signed-in user stored as the app stores its own profile, and the feed tab open. */
final class FeedTestSupport {

    private FeedTestSupport() {
    }

    /** As a new process: starts the REST replacement, seeds around_info, signs in and stores the user as "me"; returns the uid. */
    static String signedInUser(String number, String name) throws Exception {
        AppTestSupport.newProcess();
        AppTestSupport.startRestServer();
        AppTestSupport.seedAroundInfo();
        String uid = AppTestSupport.signIn(number);
        // The manifest's startup provider initializes WorkManager on a device; Robolectric does not run it.
        WorkManager.initialize(app(), new Configuration.Builder().build());
        saveUser(uid, name, 0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return uid;
    }

    /** A user row as TabbedActivity stores it; type 0 is the signed-in user. */
    static UserWholeData saveUser(String uid, String name, int type) {
        UserWholeData user = new UserWholeData();
        user.user_id = uid;
        user.user_name = name;
        user.type = type;
        TabbedActivity.saveUserData(RuntimeEnvironment.getApplication(), user, null, false, false);
        return user;
    }

    /** The launcher on its feed tab; returns the feed list fragment. */
    static FeedListFragment openFeedTab(TabbedActivity activity) {
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(TabbedActivity.feedsTab);
        AppTestSupport.idleUntil(() -> false, 200);
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof FeedListFragment) return (FeedListFragment) f;
        throw new AssertionError("no feed tab");
    }

    static TabbedActivity launch() {
        return Robolectric.buildActivity(TabbedActivity.class).setup().get();
    }

    /** Reads a database path once, waiting for the answer on the main looper. */
    static Object read(String path) {
        final Object[] value = {null};
        final boolean[] done = {false};
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                done[0] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
                done[0] = true;
            }
        });
        assertTrue(AppTestSupport.idleUntil(() -> done[0], 2000));
        return value[0];
    }

    /** Like AppTestSupport.idleUntil, but lets the looper's clock run too, for delayed posts (WorkManager's). */
    static boolean runUntil(java.util.function.BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    /** The row of the first post the feed tab shows, once it shows one. */
    static RecyclerView.ViewHolder postRow(FeedListFragment feedTab) {
        final RecyclerView.ViewHolder[] row = {null};
        assertTrue(runUntil(() -> {
            for (int i = 0; i < feedTab.feedAdapter.items.size(); i++)
                if (feedTab.feedAdapter.items.get(i) instanceof GroupFeedData)
                    row[0] = feedTab.feedRecycler.findViewHolderForAdapterPosition(i);
            return row[0] != null;
        }, 10000));
        return row[0];
    }

    /** A post stored on this device as MainServiceThread stores one it fetched. */
    static GroupFeedData storeFeed(String feedId, String userId, String text) {
        saveUser(userId, "Bo Park", 1);
        GroupFeedData feed = new GroupFeedData();
        feed.feedID = feedId;
        feed.userid = feed.realUserId = userId;
        feed.text = text;
        feed.username = "Bo Park";
        feed.visibility = 0;
        feed.timestamp = System.currentTimeMillis();
        feed.ifseen = 2;
        feed.allowdownload = 1;
        // Posted where this device last saved its location.
        feed.loc = new com.welvivia.aroundme.OtherClasses.DataTypes.LocationData(com.welvivia.aroundme.helpers.locale.HotspotUtils.getSavedLocation(app()));
        feed.feedRow = com.welvivia.aroundme.data.FeedStore.insertFeed(app(), feed);
        return feed;
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }
}
