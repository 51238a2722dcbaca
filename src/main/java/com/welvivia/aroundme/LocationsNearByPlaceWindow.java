/*
 * Lists places near the user's saved location and, in pick mode, returns the tapped place to the
 * caller as the "location" extra with RESULT_OK. onCreate builds the list and adapter, attaches a
 * touch listener, then starts loadNearbyPlaces, which shows a shimmer placeholder until
 * PlacesFetcher calls back. The loaded list replaces places, and both the adapter and the click
 * handler read from that field, so they stay in step. Adapter callbacks are passed on to
 * LocationCallbackStubs, and the user is marked online between onStart and onStop.
 */
package com.welvivia.aroundme;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.welvivia.aroundme.OtherClasses.DataTypes.LocationData;
import com.welvivia.aroundme.OtherClasses.RecyclerTouchListener;
import com.welvivia.aroundme.adapters.LocationAdapter;
import com.welvivia.aroundme.adapters.LocationCallbackStubs;
import com.welvivia.aroundme.data.OnlineStatusTracker;
import com.welvivia.aroundme.helpers.locale.HotspotUtils;
import com.welvivia.aroundme.helpers.locale.PlacesFetcher;

import java.util.ArrayList;

public class LocationsNearByPlaceWindow extends androidx.appcompat.app.AppCompatActivity implements LocationAdapter.AdapterCallback {

    public RecyclerView placesRecyclerView;
    private LinearLayoutManager layoutManager;
    LocationAdapter placesAdapter;
    Toolbar toolbar;
    ShimmerFrameLayout shimmerView;
    /**
     * Current results; reassigned on each load, and click positions index into it.
     */
    ArrayList<LocationData> places = new ArrayList<>();
    ArrayList<LocationData> locations;
    // Its one starter (the hotspots list) asks for the picked place back.
    boolean pickMode = true;

    /**
     * Reloads the rows and plays the slide-up layout animation on them; notifying before
     * scheduling makes the animation run on the new items.
     */
    private void runLayoutAnimation(final RecyclerView recyclerView) {
        final Context context = recyclerView.getContext();
        final LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(context, R.anim.recycler_layout_slideup);
        recyclerView.setLayoutAnimation(controller);
        recyclerView.getAdapter().notifyDataSetChanged();
        recyclerView.scheduleLayoutAnimation();
    }

    void loadNearbyPlaces(){
        setLoading(true);
            // Clears the list shown so far and shows the shimmer until the fetch returns.
            layoutManager.setReverseLayout(false);
            placesAdapter.setLocations(places);
            placesAdapter.notifyDataSetChanged();
            PlacesFetcher placesFetcher = new PlacesFetcher();
            // Uses the location stored by HotspotUtils, with the fixed value 10000 and the API key
            // from resources passed unchanged to PlacesFetcher.
            placesFetcher.fetchPlaces(getApplicationContext(), getString(R.string.places_api_key), HotspotUtils.getSavedLocation(this), 10000, new   PlacesFetcher.PlacesCallback() {
                @Override
                public void onPlacesLoaded(ArrayList<LocationData> loadedPlaces) {
                    setLoading(false);
                    // Replaces the field rather than appending, so a repeat load shows only the
                    // newest results.
                    places = loadedPlaces;
                    //Setting places and making it reflect on adapter
                    placesAdapter.setLocations(places);
                    runLayoutAnimation(placesRecyclerView);
                }
            });
    }

    /**
     * Sends the picked place back and closes; the caller reads it under the "location" key.
     */
    void returnLocation(LocationData data){
        Intent output = new Intent();
        output.putExtra("location", data);
        setResult(RESULT_OK, output);
        finish();
    }

    /**
     * Shimmer both animates and is visible only while loading; stopping it also removes it from
     * the layout.
     */
    void setLoading(boolean loading){
        if(loading) {
            shimmerView.startShimmer();
            shimmerView.setVisibility(View.VISIBLE);
        }
        else{
            shimmerView.stopShimmer();
            shimmerView.setVisibility(View.GONE);
        }
    }

    public void addScrollListener() {
        // Listener only delegates to the base class, leaving scrolling behaviour unchanged.
        placesRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.locations_nearbyplace_window);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        shimmerView = findViewById(R.id.shimmer_view_container);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Nearby Locations");
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        placesRecyclerView = (RecyclerView) findViewById(R.id.rView);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        placesRecyclerView.setLayoutManager(layoutManager);
        placesRecyclerView.setNestedScrollingEnabled(false);

        locations = new ArrayList<>();
        // Adapter starts on an empty list and is switched to places by loadNearbyPlaces before any
        // results arrive.
        placesAdapter = new LocationAdapter(this, locations, pickMode, this);
        placesRecyclerView.setAdapter(placesAdapter);
        addScrollListener();

        placesRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, placesRecyclerView, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Taps do nothing unless pickMode is set; the position matches places because the
                // adapter shows that same list.
                if(pickMode){
                    returnLocation(places.get(position));
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
        loadNearbyPlaces();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the current state: a still-visible shimmer is started again, while a hidden
        // one stays stopped.
        setLoading(shimmerView.getVisibility() == View.VISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Online while started; onStop clears the flag before the base class stops.
        OnlineStatusTracker.Heartbeat.setOnline(true);
    }

    @Override
    public void onStop() {
        OnlineStatusTracker.Heartbeat.setOnline(false);
        super.onStop();
    }

    @Override
    public void onStatusChanged(int memberCount) {
        // Adapter callbacks are handed on to LocationCallbackStubs together with this activity.
        LocationCallbackStubs.onClicked(this, memberCount);
    }

    @Override
    public void onItemClick(int position) {
        LocationCallbackStubs.onStatusChanged(this, position);
    }

    @Override
    public void onItemRemoved(int position) {
        LocationCallbackStubs.onRemoved(this, position);
    }

    @Override
    public void onItemActivated(LocationData placeData) {
        LocationCallbackStubs.onActivated(this, placeData);
    }
}
