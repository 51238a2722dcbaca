/*
 * Shows nearby users in a fan-style list, found by a geo query over the "user_location" node
 * around the device's current location. refreshPeople resets all search state and asks for a
 * location fix, which leads to searchAround; that opens the query and arms a 10-second timer that
 * widens the radius or gives up. Each user key that enters the query is loaded from the local
 * store or from "user_profile", filtered by the show-in-nearby privacy value, and passed to
 * addPerson. addPerson appends the person only once their online status is recent. The searching
 * flag, radius and searchGeneration tie these asynchronous steps to the current search.
 */
package com.welvivia.aroundme;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.azoft.carousellayoutmanager.CarouselLayoutManager;
import com.cleveroad.fanlayoutmanager.FanLayoutManager;
import com.cleveroad.fanlayoutmanager.FanLayoutManagerSettings;
import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.firebase.geofire.GeoQueryEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.welvivia.aroundme.OtherClasses.DataTypes.PeopleNearData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserPrivacyData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.callbacks.ExtendedStringListener;
import com.welvivia.aroundme.OtherClasses.callbacks.IntStringListener;
import com.welvivia.aroundme.OtherClasses.callbacks.LocationListener2;
import com.welvivia.aroundme.OtherClasses.callbacks.UserUtils;
import com.welvivia.aroundme.OtherClasses.callbacks.UserWholeListener;
import com.welvivia.aroundme.adapters.PeopleNearAdapter;
import com.welvivia.aroundme.data.DownloadManager;
import com.welvivia.aroundme.data.OnlineStatusTracker;
import com.welvivia.aroundme.data.UserDataManager;
import com.welvivia.aroundme.util.NetworkUtils;
import com.welvivia.aroundme.util.ViewAnimations;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

public class PeopleNearYou extends AppCompatActivity {
    /**
     * User keys already handled in the current search. They are kept across radius widenings so a
     * key reported again by the wider query is not loaded twice, and only refreshPeople clears
     * them.
     */
    HashSet<String> seenUserIds = new HashSet<>();
    RecyclerView recyclerView;
    /**
     * Backing list handed to the adapter in onCreate; items are only appended, through addPerson,
     * or cleared all at once in refreshPeople.
     */
    ArrayList<PeopleNearData> peopleNear = new ArrayList<>();
    PeopleNearAdapter adapter;
    ProgressBar progressBar;
    /**
     * GeoFire over the "user_location" node, created in onCreate; each search round builds its
     * query from it.
     */
    GeoFire geoQuery;
    /**
     * The query of the current round and its listener; stopQuery detaches both before a new query
     * replaces them.
     */
    GeoQuery activeQuery;
    GeoQueryEventListener geoListener;
    /**
     * Main-thread handler used only for the 10-second search timers, so refreshPeople and
     * onDestroy can cancel every pending timer with one call.
     */
    final Handler searchHandler = new Handler(Looper.getMainLooper());
    /**
     * Incremented on every refresh; status callbacks that captured an older value are ignored in
     * addPerson.
     */
    int searchGeneration;
    ValueEventListener userListener;
    /**
     * True until the first person is shown; the search timer only widens or gives up while it is
     * still true.
     */
    boolean searching = true;
    int radius = 4; //query radius, doubled after every round without results while below 15
    FanLayoutManager fanLayoutManager;
    LinearLayout noItemsLayout;
    ImageButton refreshButton;

    /**
     * Shrinks the background circle from full size to zero and closes the screen when the
     * animation ends.
     */
    void animateOutAndClose() {
        View bgCircle = findViewById(R.id.background_circle_bg);
        float start = 1f;
        float end = 0f;
        ViewAnimations.scale(bgCircle, start, end, 0, false, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Calls the superclass directly, bypassing this class's onBackPressed, so the fan
                // selection check is skipped and the activity really closes.
                PeopleNearYou.super.onBackPressed();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Starts a search from scratch: it clears the list and all search state and cancels any
     * pending timer and query. It then checks network and location before asking for a location
     * fix, which arrives through the listener and runs searchAround.
     */
    void refreshPeople() {
        showState(false, null);
        progressBar.setVisibility(View.VISIBLE);
        peopleNear.clear();
        adapter.notifyDataSetChanged();
        // start a fresh search so earlier results can be found again
        seenUserIds.clear();
        searching = true;
        radius = 4;
        // Bumping the generation before anything new starts makes status callbacks from the
        // previous search drop their results instead of appending to the fresh list.
        searchGeneration++;
        // Removes timers left by the previous search; otherwise an old timer could widen the
        // radius or show the empty state during the new one.
        searchHandler.removeCallbacksAndMessages(null);
        stopQuery();
        // With no network the empty state shows the message and no location is requested.
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            showState(true, R.string.no_network_connection);
            return;
        }
        if (TabbedActivity.isLocationEnabled(PeopleNearYou.this)) {
            LocationListener2 listener = new LocationListener2() {
                @Override
                public void onLocationChanged(Location location) {
                    searchAround(location);
                }
            };
            TabbedActivity.requestLocationUpdate(listener, this);
        } else {
            // onStringChanged closes this screen; onStringSelected leaves it open with the
            // spinner still visible.
            SetProfile.showLocationDisabledDialog(this, false, new ExtendedStringListener() {
                @Override
                public void onStringChanged(String string) {
                    finish();
                }

                @Override
                public void onStringSelected(String string) {

                }
            });
        }
    }

    /**
     * Detaches the current query's listeners and forgets it; does nothing when no query is active.
     * An error from removing the single listener is swallowed so removeAllListeners still runs.
     */
    void stopQuery() {
        if (activeQuery != null) {
            if (activeQuery != null) {
                try {
                    activeQuery.removeGeoQueryEventListener(geoListener);
                } catch (Exception e) {
                }
                activeQuery.removeAllListeners();
                activeQuery = null;
            }
            activeQuery = null;
        }
    }

    /**
     * Toggles between the empty-state layout and the list. With show true it sets the optional
     * message, a string resource id, and hides the list and spinner. With show false it only
     * reveals the list and leaves the spinner as it is, so callers set the spinner themselves.
     */
    void showState(boolean show, Integer errorMsg) {
        if (show) {
            if (errorMsg != null) {
                TextView txtNo = (TextView) noItemsLayout.findViewById(R.id.nofeedText);
                txtNo.setText(errorMsg);
            }
            noItemsLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        } else {
            noItemsLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Runs one search round at the current radius around the location. The location is also stored
     * on the adapter's static sourceLocation.
     */
    void searchAround(final Location location) {
        PeopleNearAdapter.sourceLocation = location;

        Double myLatitude = location.getLatitude();
        Double myLongitude = location.getLongitude();
        GeoLocation center = new GeoLocation(myLatitude, myLongitude);
        // Captured for addPerson so its callbacks can tell whether they still belong to the
        // current search.
        final int generation = searchGeneration;
        // The timer is posted before the radius check, so the round that reaches 15 or more still
        // gets a final timer, and that timer is the one that gives up.
        searchHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //if still searching, widen the radius or give up
                if (searching) {
                    if (radius < 15) {
                        radius = radius * 2;
                        searchAround(location);
                    } else {
                        stopQuery();
                        showState(true, R.string.no_nearbypeople_available);
                    }
                }
            }
        }, 10000);

        // Trace from radius 4: round one queries 4. After 10 s with nobody shown, the timer sets 8
        // and queries 8. After another 10 s it sets 16, and this check returns before querying,
        // leaving the radius-8 query open. The next timer sees 16, stops the query and shows the
        // empty message, about 30 s in all.
        if (radius >= 15) {
            return;
        }

        // The previous round's query is stopped before the wider one starts, so only one query
        // delivers keys at a time.
        stopQuery();
        activeQuery = geoQuery.queryAtLocation(center, radius);
        activeQuery.addGeoQueryEventListener(geoListener = new GeoQueryEventListener() {
            @Override
            public void onKeyEntered(final String key, final GeoLocation location) {
                // A key is marked seen before the own-user check, so the current user is skipped
                // at the first check on every later round.
                if (seenUserIds.contains(key)) {
                    return;
                }
                seenUserIds.add(key);
                if (key.equals(TabbedActivity.getFirebaseUser().getUid())) {
                    return;
                }

                // A locally stored user is used directly, with the query's coordinates and true as
                // the second PeopleNearData argument; otherwise the profile is read once from
                // "user_profile" and false is passed.
                final UserWholeData userData = UserDataManager.getUserById(getApplicationContext(), key);
                if (userData != null) {
                    // A null or zero show-in-nearby value means the user may be listed; any other
                    // value keeps them out.
                    if (userData.privs.priv_showinnearby == null || userData.privs.priv_showinnearby == 0) {
                        userData.latitude = location.latitude;
                        userData.longitude = location.longitude;
                        addPerson(new PeopleNearData(userData, true).setGeoLocationOfUser(location));
                    }
                } else {
                    FirebaseDatabase.getInstance().getReference().child("user_profile").child(key).addListenerForSingleValueEvent(userListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            final UserWholeData user = dataSnapshot.getValue(UserWholeData.class);
                            // Profiles that are missing or have no user id are dropped without
                            // being shown.
                            if (user == null || user.user_id == null) {
                                return;
                            }
                            // Fields not taken from the stored profile are set here: type 1,
                            // follow type 0 and the coordinates the query reported.
                            user.type = 1;
                            user.latitude = location.latitude;
                            user.longitude = location.longitude;
                            user.followType = 0;
                            final UserPrivacyData userPrivs = MainServiceThread.readUserPrivacy(dataSnapshot);

                            //show only available profile that dont have private profile settings
                            if (userPrivs.priv_showinnearby == null || userPrivs.priv_showinnearby == 0) {
                                //automatically download image
                                String imageUrl = user.img_url;
                                // The person is added only from onTextChanged, with the returned path
                                // in place of img_url, so nothing appears until the download
                                // reports a path.
                                DownloadManager.download(getApplicationContext(), imageUrl, false, 2, 1, new IntStringListener() {
                                    @Override
                                    public void onIndexSelected(int progress) {

                                    }

                                    @Override
                                    public void onIndexRemoved(int status) {

                                    }

                                    @Override
                                    public void onTextChanged(String path) {
                                        user.img_url = path;
                                        user.mergeUserPrivacy(userPrivs);
                                        addPerson(new PeopleNearData(user, false));
                                    }
                                });
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }
            }

            @Override
            public void onKeyMoved(String key, GeoLocation location) {

            }

            @Override
            public void onGeoQueryReady() {

            }

            @Override
            public void onKeyExited(String key) {

            }

            @Override
            public void onGeoQueryError(DatabaseError error) {
            }

            // Appends a person only after their online status arrives, and only if they are online
            // now or were seen within the last five hours. The first such person also ends the
            // search and hides the spinner and empty state, so the pending timer stops widening.
            void addPerson(final PeopleNearData data) {
                OnlineStatusTracker.subscribe(PeopleNearYou.this, data.userData.user_id, true, new OnlineStatusTracker.StatusListener() {
                    @Override
                    public void onStatusChanged(String firebase_user_id, Long timestampInMillis, String timeAgo, OnlineStatusTracker.Status2 status) {
                        // Drops callbacks from an older search. For example, a status arriving
                        // after a refresh moved searchGeneration from 3 to 4 still carries 3 and
                        // is ignored.
                        if (generation != searchGeneration) {
                            return;
                        }
                        //online
                        if (status == OnlineStatusTracker.Status2.ONLINE || ((System.currentTimeMillis() - timestampInMillis) < TimeUnit.HOURS.toMillis(5))) {//seen within the last 5 hours
                            showState(false, null);
                            searching = false;
                            progressBar.setVisibility(View.GONE);
                            peopleNear.add(data);
                            // Notifying only the inserted position lets the fan layout add the
                            // item without rebinding the rest.
                            adapter.notifyItemInserted(peopleNear.size() - 1);
                        }
                    }
                }, true);
            }
        });

    }

    @Override
    public void onBackPressed() {
        // While getSelectedItemPosition() is non-negative, back goes to the fan layout manager and the screen stays
        // open.
        if (fanLayoutManager.getSelectedItemPosition() >= 0) {
            fanLayoutManager.switchItem(recyclerView, fanLayoutManager.getSelectedItemPosition());
            return;
        }
        animateOutAndClose();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position comes from the adapter's static contextMenuPosition and indexes peopleNear.
        int position = PeopleNearAdapter.contextMenuPosition;
        final String userId = peopleNear.get(position).userData.user_id;
        switch (item.getItemId()) {
            case R.id.chat_message:
                // A person whose item was built from local data opens the chat at once. Otherwise
                // the user is followed first, and the chat opens from onUserUpdated with the data
                // the follow returns.
                if (peopleNear.get(position).locallyAvailable) {
                    UserDataManager.openChatWindow(this, peopleNear.get(position).userData, null);
                } else {
                    UserDataManager.followUser(this, peopleNear.get(position).userData.user_id, null, null, new UserWholeListener() {
                        @Override
                        public void onUserUpdated(UserWholeData userWholeData) {
                            UserDataManager.openChatWindow(PeopleNearYou.this, userWholeData, null);
                        }

                        @Override
                        public void onUserLoaded(UserWholeData userWholeData) {
                            UserUtils.updateUser(this, userWholeData);
                        }
                    });
                }
                break;
            case R.id.view_profile:
                // When the adapter's static lastSelectedPosition is 1 the profile opens directly;
                // otherwise the user is loaded first and the profile opens from onUserUpdated.
                if (PeopleNearAdapter.lastSelectedPosition == 1) {
                    Intent intent = new Intent(PeopleNearYou.this, Profile_Activity.class);
                    intent.putExtra("userid", userId);
                    startActivity(intent);
                } else {
                    MainServiceThread.loadUserWithDefaults(getApplicationContext(), userId, null, null, new UserWholeListener() {
                        @Override
                        public void onUserUpdated(UserWholeData userWholeData) {
                            Intent intent = new Intent(PeopleNearYou.this, Profile_Activity.class);
                            intent.putExtra("userid", userId);
                            startActivity(intent);
                        }

                        @Override
                        public void onUserLoaded(UserWholeData userWholeData) {
                            UserUtils.updateUser(this, userWholeData);
                        }
                    });
                }
                break;
            case R.id.action_follow_user:
                // The person's current follow type goes with the request, and the callback writes
                // the chosen type back into the adapter's item so the next request starts from it.
                UserDataManager.startChatRequest(this, adapter.people.get(position).userData.user_id, adapter.people.get(position).userData.followType, new UserDataManager.StatusCallback() {
                    @Override
                    public void onStatusSelected(int followType) {
                        adapter.people.get(position).userData.followType = followType;
                    }
                });
                break;
        }
        // Every branch falls through to the superclass result.
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.people_near_activity);

        // Touching outside the window closes the screen, and the window sits at the bottom, so it
        // behaves like a dialog anchored to the bottom edge.
        setFinishOnTouchOutside(true);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        getWindow().setGravity(Gravity.BOTTOM);

        recyclerView = (RecyclerView) findViewById(R.id.rViewPeopleNear);
        progressBar = (ProgressBar) findViewById(R.id.peopleNearProgressBar);

        // Fan items are 190 by 235 dp, with a bounce angle of 2 and the fan radius enabled. The
        // same manager instance is passed to the adapter and checked in onBackPressed.
        FanLayoutManagerSettings settings = FanLayoutManagerSettings.newBuilder(getApplicationContext())
                .withFanRadius(true)
                .withAngleItemBounce(2.0f)
                .withViewWidthDp(190)
                .withViewHeightDp(235)
                .build();

        fanLayoutManager = new FanLayoutManager(getApplicationContext(), settings);

        new CarouselLayoutManager(CarouselLayoutManager.HORIZONTAL);


        recyclerView.setLayoutManager(fanLayoutManager);
        noItemsLayout = (LinearLayout) findViewById(R.id.noItemsAvailable);
        showState(false, null);
        adapter = new PeopleNearAdapter(this, peopleNear, recyclerView, fanLayoutManager);
        recyclerView.setAdapter(adapter);
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference("user_location");
        geoQuery = new GeoFire(ref);

        // Long presses on list items open the context menu handled by onContextItemSelected.
        registerForContextMenu(recyclerView);

        refreshButton = (ImageButton) findViewById(R.id.refreshButton);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The refresh waits 1000 ms, the length of the rotation, so the search starts
                // after the spin ends.
                ViewAnimations.rotate(PeopleNearYou.this, v, 0.0f, 360.0f, 1000);
                final Handler handler = new Handler(Looper.myLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshPeople();
                    }
                }, 1000);
            }
        });

        View closeButton = findViewById(R.id.peopleNearClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateOutAndClose();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels pending timers and detaches the query so no later search round or key callback
        // runs against this destroyed screen.
        searchHandler.removeCallbacksAndMessages(null);
        if (activeQuery != null) {
            activeQuery.removeAllListeners();
        }
    }

    @Override
    protected void onPause() {
        // The slide-down transition is set here so it applies as the screen goes away.
        overridePendingTransition(R.anim.no_change_anim, R.anim.slide_down_anim);
        // The heartbeat is set offline on pause and online again on resume.
        OnlineStatusTracker.Heartbeat.setOnline(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        OnlineStatusTracker.Heartbeat.setOnline(true);
        // Only an empty list starts a search. The circle grows from 0 to 1 over 200 ms and
        // refreshPeople runs when it ends, so coming back to a screen that already shows people
        // keeps them.
        if (peopleNear.size() < 1) {
            View bgCircle = findViewById(R.id.background_circle_bg);
            float start = 0f;
            float end = 1f;
            ViewAnimations.scale(bgCircle, start, end, 200, true, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    refreshPeople();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }
}
