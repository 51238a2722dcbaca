package com.welvivia.aroundme;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.welvivia.aroundme.OtherClasses.DataTypes.LocationData;
import com.welvivia.aroundme.OtherClasses.DataTypes.MediaData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserPrivacyData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.DatabaseHelper;
import com.welvivia.aroundme.OtherClasses.callbacks.DimensionsListener;
import com.welvivia.aroundme.OtherClasses.callbacks.ExtendedStringListener;
import com.welvivia.aroundme.OtherClasses.callbacks.LocationListener2;
import com.welvivia.aroundme.data.LocalDatabase;
import com.welvivia.aroundme.data.PermissionHelper;
import com.welvivia.aroundme.data.UserDataManager;
import com.welvivia.aroundme.data.VersionChecker;
import com.welvivia.aroundme.feed.CallListFragment;
import com.welvivia.aroundme.feed.ChatListFragment;
import com.welvivia.aroundme.feed.ExploreContainerFragment;
import com.welvivia.aroundme.feed.FeedListFragment;

import java.util.ArrayList;

/**
 * The launcher and home screen. Without a signed-in user it hands over to registration. Otherwise it
 * shows the chats, calls, feed and explore tabs with their badges, starts MainServiceThread and runs
 * the version and instance checks. Its statics serve the signed-in user, the local database, the
 * badge counts, location and media to the rest of the app.
 */
public class TabbedActivity extends AppCompatActivity implements DimensionsListener, VersionChecker.VersionCallback, VersionChecker.UniqueIdCallback {

    public static final int chatsTab = 0, callsTab = 1, feedsTab = 2, nearbyTab = 3;
    public static final int TAB_CHATS = chatsTab, TAB_FEED = feedsTab;
    static final String MAIN_BROADCAST = "com.welvivia.aroundme.TabbedActivity.MainBroadcast";
    // A feed post picked from the gallery; FeedListFragment.handleMediaResult takes the result.
    static final int PICK_FEED_MEDIA = 21;

    public static DatabaseHelper dbHelper;
    // The list adapters start and end their selection mode through this field.
    public static ActionMode actionMode;
    // Badge views of the tabs, by tab index; the list loaders are handed theirs.
    public static TextView[] pendingBadges = new TextView[4];
    public static TabCounts tabCounts = new TabCounts();
    static TabbedActivity instance;

    public UserWholeData currentUserData;
    ViewPager viewPager;
    FloatingActionButton fab;
    int fabTab = -1;
    BroadcastReceiver mainReceiver;

    public static TabbedActivity getInstance() {
        return instance;
    }

    public static FirebaseUser getFirebaseUser() {
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    public String getCurrentUserId() {
        FirebaseUser user = getFirebaseUser();
        return user == null ? null : user.getUid();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getFirebaseUser() == null) {
            startActivity(new Intent(this, RegisterActivityPRE.class));
            finish();
            return;
        }
        instance = this;
        dbHelper = LocalDatabase.getHelper(this);
        currentUserData = UserDataManager.getUserById(this, getCurrentUserId());
        setContentView(R.layout.activity_tabbed);

        viewPager = findViewById(R.id.container);
        viewPager.setAdapter(new TabsAdapter(getSupportFragmentManager()));
        viewPager.setOffscreenPageLimit(3);
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        int[] titles = {R.string.tabbed_chats, R.string.tabbed_calls, R.string.tabbed_feed, R.string.tabbed_explore};
        for (int i = 0; i < titles.length; i++) {
            View tabView = LayoutInflater.from(this).inflate(R.layout.activity_tabbed_tab, tabLayout, false);
            ((TextView) tabView.findViewById(R.id.tab_title)).setText(titles[i]);
            pendingBadges[i] = tabView.findViewById(R.id.tab_badge);
            tabLayout.getTabAt(i).setCustomView(tabView);
            showBadge(i);
        }

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fabTab == nearbyTab)
                    startActivity(new Intent(TabbedActivity.this, PeopleNearYou.class));
                else if (fabTab == feedsTab)
                    startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_FEED_MEDIA);
                else if (fabTab == chatsTab)
                    startActivity(new Intent(TabbedActivity.this, ChatForwardActivity.class));
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (actionMode != null)
                    actionMode.finish();
                updateFabVisibility(position);
            }
        });
        updateFabVisibility(viewPager.getCurrentItem());

        mainReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onMainBroadcast(intent);
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(mainReceiver, new IntentFilter(MAIN_BROADCAST), Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(mainReceiver, new IntentFilter(MAIN_BROADCAST));

        syncUserProfile(this);
        VersionChecker versionChecker = new VersionChecker();
        versionChecker.checkVersion(this, this);
        versionChecker.checkUniqueId(this, this);
        FeedBackReportActivity.maybeShowRatingPrompt(this);
    }

    @Override
    protected void onDestroy() {
        if (mainReceiver != null)
            unregisterReceiver(mainReceiver);
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_tabbed, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_profile_settings) {
            startActivity(new Intent(this, ProfileSettings.class).putExtra("userid", getCurrentUserId()));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_FEED_MEDIA && resultCode == RESULT_OK && data != null)
            FeedListFragment.handleMediaResult(this, data, requestCode);
    }

    /**
     * The floating button belongs to the chats tab (the contacts, to start a chat), the feed tab
     * (post a picture) and the explore tab (people near you); any other tab, or -1, hides it.
     */
    public void updateFabVisibility(int tab) {
        fabTab = tab;
        if (tab == chatsTab || tab == feedsTab || tab == nearbyTab) {
            fab.setImageResource(tab == chatsTab ? android.R.drawable.ic_menu_add : tab == feedsTab ? android.R.drawable.ic_menu_gallery : android.R.drawable.ic_menu_mylocation);
            fab.show();
        } else fab.hide();
    }

    /**
     * The lists report their scrolling: the tab first, then the new offset and the previous one.
     * Scrolling down hides the button of the shown tab, scrolling up brings it back.
     */
    @Override
    public void onDimensionsChanged(int tab, int top, int offset, int bottom, int previousOffset) {
        if (tab != fabTab || tab != viewPager.getCurrentItem())
            return;
        if (offset > previousOffset) fab.hide();
        else if (offset < previousOffset) fab.show();
    }

    /**
     * broadcastType 1 sets the badge of "tabtype" to "count". broadcastType 2 counts notifications
     * or, with "isRequest", requests: "setCount" sets the count, "incrementCount" adds to it.
     */
    void onMainBroadcast(Intent intent) {
        int type = intent.getIntExtra("broadcastType", 0);
        if (type == 1) {
            int tab = intent.getIntExtra("tabtype", -1);
            if (tab < 0 || tab >= tabCounts.counts.length)
                return;
            tabCounts.counts[tab] = Math.max(0, intent.getIntExtra("count", 0));
            showBadge(tab);
        } else if (type == 2) {
            boolean isRequest = intent.getBooleanExtra("isRequest", false);
            int count = isRequest ? tabCounts.requestCount : tabCounts.notificationCount;
            count = intent.hasExtra("setCount") ? intent.getIntExtra("setCount", 0) : count + intent.getIntExtra("incrementCount", 0);
            if (isRequest) tabCounts.requestCount = Math.max(0, count);
            else tabCounts.notificationCount = Math.max(0, count);
        }
    }

    static void showBadge(int tab) {
        TextView badge = pendingBadges[tab];
        if (badge == null)
            return;
        int count = tabCounts.counts[tab];
        badge.setText(String.valueOf(count));
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onVersionWarning(final String updateLink, String header, String details) {
        FeedDialogs.showInfoDialog(this, 1, details, header, null, new ExtendedStringListener() {
            @Override
            public void onStringSelected(String value) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateLink)));
            }

            @Override
            public void onStringChanged(String value) {
            }
        });
    }

    /**
     * The expired version dialog is up; the tabs and their pages stay hidden behind it.
     */
    @Override
    public void onUpdateRequired(String updateLink) {
        findViewById(R.id.tabs).setVisibility(View.GONE);
        ((View) viewPager.getParent()).setVisibility(View.GONE);
    }

    @Override
    public void onSameInstance() {
    }

    @Override
    public void onOtherInstance() {
    }

    @Override
    public void onNoUniqueId() {
    }

    /**
     * Badge counts of the tabs, and the notification and request counts. A change is sent as the
     * main broadcast, which the home screen shows.
     */
    public static class TabCounts {
        final int[] counts = new int[4];
        int notificationCount, requestCount;

        /**
         * One more unread chat message, or one fewer.
         */
        public static void updateChatCount(Context context, boolean increase) {
            tabCounts.setCount(context, chatsTab, tabCounts.counts[chatsTab] + (increase ? 1 : -1));
        }

        public void incrementCallCount(Context context) {
            setCount(context, callsTab, counts[callsTab] + 1);
        }

        void setCount(Context context, int tab, int count) {
            counts[tab] = Math.max(0, count);
            context.sendBroadcast(new Intent(MAIN_BROADCAST)
                    .putExtra("broadcastType", 1)
                    .putExtra("tabtype", tab)
                    .putExtra("count", counts[tab]));
        }
    }

    class TabsAdapter extends FragmentPagerAdapter {

        TabsAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case chatsTab:
                    return new ChatListFragment();
                case callsTab:
                    return new CallListFragment();
                case feedsTab:
                    return new FeedListFragment();
                default:
                    return new ExploreContainerFragment();
            }
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            int[] titles = {R.string.tabbed_chats, R.string.tabbed_calls, R.string.tabbed_feed, R.string.tabbed_explore};
            return getString(titles[position]);
        }
    }

    /**
     * Keeps MainServiceThread running for the signed-in user; the service listens for chats, calls
     * and notifications and keeps the profile data in step.
     */
    public static void syncUserProfile(Context context) {
        if (getFirebaseUser() != null)
            context.startService(new Intent(context, MainServiceThread.class));
    }

    /**
     * Writes a user's row in user_data, inserting it when missing. img_url is the local picture and
     * globalUrl the address it was fetched from (img_url itself when null). withPrivacy also writes
     * the privacy levels; withDetails the status, token, counts and update time.
     */
    public static void saveUserData(Context context, UserWholeData user, String globalUrl, boolean withPrivacy, boolean withDetails) {
        ContentValues values = new ContentValues();
        values.put("userid", user.user_id);
        values.put("name", user.user_name);
        values.put("userme", user.type);
        values.put("number", user.number);
        values.put("local_url", user.img_url);
        values.put("global_url", globalUrl != null ? globalUrl : user.img_url);
        putLevel(values, "remote_contact", user.remoteContact);
        putLevel(values, "remote_block", user.remoteBlock);
        if (withDetails) {
            values.put("status", user.status);
            values.put("status_timestamp", user.status_timestamp);
            values.put("device_token", user.device_token);
            values.put("user_followers_count", user.followers_count);
            values.put("user_following_count", user.following_count);
            values.put("user_reputation_count", user.reputation_count);
            values.put("last_update_time", user.last_update_time);
        }
        if (withPrivacy) {
            UserPrivacyData privacy = user.privs;
            putLevel(values, "activity_status", privacy.priv_activity_status);
            putLevel(values, "location_status", privacy.priv_location);
            putLevel(values, "profile_status", privacy.priv_profile_picture);
            putLevel(values, "status_status", privacy.priv_profile_status);
            putLevel(values, "music_status", privacy.priv_profile_music);
            putLevel(values, "number_status", privacy.priv_number);
            putLevel(values, "follow_privacy", privacy.priv_anyonefollow);
            putLevel(values, "nearby_privacy", privacy.priv_showinnearby);
            putLevel(values, "chat_privacy", privacy.priv_anyonemessage);
        }
        SQLiteDatabase db = LocalDatabase.getHelper(context).getWritableDatabase();
        if (db.update("user_data", values, "userid =?", new String[]{user.user_id}) == 0)
            db.insert("user_data", null, values);
    }

    // An unset level (or remote flag) keeps the column's default.
    static void putLevel(ContentValues values, String column, Integer level) {
        if (level != null)
            values.put(column, level);
    }

    public static void updateMusicInfo(Context context, String userid, String musicGlobal, String musicLocal, Long timestamp) {
        ContentValues values = new ContentValues();
        values.put("music_global", musicGlobal);
        values.put("music_local", musicLocal);
        values.put("music_timestamp", timestamp);
        LocalDatabase.getHelper(context).getWritableDatabase().update("user_data", values, "userid =?", new String[]{userid});
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * One fresh fix, without asking for the permission.
     */
    public static void requestLocationUpdate(LocationListener2 listener, Context context) {
        requestDeviceLocation(listener, context, false, false);
    }

    /**
     * A fix from the device's location provider (the last known one first); with updates the listener keeps getting them until the
     * returned listener is passed to LocationManager.removeUpdates. Null is returned when none was registered. Without the
     * location permission nothing is delivered; askPermission asks for it first.
     */
    public static android.location.LocationListener requestDeviceLocation(final LocationListener2 listener, Context context, final boolean updates, boolean askPermission) {
        if (askPermission ? !PermissionHelper.checkLocationPermission(context, null)
                : ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return null;
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        String provider = manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        Location last = manager.getLastKnownLocation(provider);
        if (last != null) {
            listener.onLocationChanged(last);
            if (!updates)
                return null;
        }
        android.location.LocationListener systemListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (!updates)
                    manager.removeUpdates(this);
                listener.onLocationChanged(location);
            }
        };
        manager.requestLocationUpdates(provider, 0, 0, systemListener, Looper.getMainLooper());
        return systemListener;
    }

    /**
     * Adds a hotspot to location_data; -1 when the insert failed.
     */
    public static long saveLocationData(Context context, LocationData location) {
        ContentValues values = new ContentValues();
        values.put("location_name", location.location_name);
        values.put("status", location.status);
        if (location.radius != null)
            values.put("radius", location.radius);
        values.put("latitude", location.latitude);
        values.put("longitude", location.longitude);
        long row = LocalDatabase.getHelper(context).getWritableDatabase().insert("location_data", null, values);
        context.sendBroadcast(new Intent("HOTSPOTS_UPDATED"));
        return row;
    }

    public static boolean hasLocationRecord(Context context, LocationData location) {
        Cursor cursor = LocalDatabase.getHelper(context).getReadableDatabase().query("location_data", null,
                "latitude = ? AND longitude = ?", new String[]{"" + location.latitude, "" + location.longitude},
                null, null, null);
        boolean found = cursor.getCount() > 0;
        cursor.close();
        return found;
    }

    /**
     * Opens the upload screen on one picture or video: forChat 0 sends it to the chat of userId, 2
     * posts it to the feed.
     */
    public static void openMediaFile(Activity activity, String uri, int type, int forChat, String userId) {
        MediaData media = new MediaData();
        media.uri = uri;
        media.type = type;
        ArrayList<MediaData> mediaArray = new ArrayList<>();
        mediaArray.add(media);
        Intent intent = new Intent(activity, UploadActivity.class);
        intent.putExtra("uri", uri);
        intent.putExtra("mediaarray", mediaArray);
        intent.putExtra("forChat", forChat);
        intent.putExtra("userid", userId);
        activity.startActivity(intent);
    }

    /** Opens the upload screen on a GIF link (type 5); forChat as in openMediaFile. */
    public static void openMediaUri(Activity activity, String uri, int forChat, String userId) {
        openMediaFile(activity, uri, 5, forChat, userId);
    }
}
