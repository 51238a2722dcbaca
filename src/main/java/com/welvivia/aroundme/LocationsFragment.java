/*
 * Shows the user's saved locations in a bottom-sheet list over a child MapsFragment, with a switch
 * to nearby places, search filtering and an optional selection mode. Saved data flows from
 * loadLocations through LocationListLoader into onLoadFinished, which refills the shared
 * `locations` list, updates the adapter and, once the map is ready, pushes the same list to the
 * map. Adapter callbacks (status change, activation, removal, click) and map callbacks (ready,
 * marker, cleared) are relayed as FeedListFragment broadcasts or map calls. setArguments must run
 * before onCreateView, because the flags it sets decide whether the map is built, whether taps
 * return a result and whether the expand menu item shows.
 */
package com.welvivia.aroundme;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.welvivia.aroundme.OtherClasses.DataTypes.LocationData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.RecyclerTouchListener;
import com.welvivia.aroundme.OtherClasses.callbacks.MapListener;
import com.welvivia.aroundme.OtherClasses.callbacks.ObjectActions;
import com.welvivia.aroundme.OtherClasses.callbacks.ObjectListener;
import com.welvivia.aroundme.Views.Medias.CircularLinearLayout;
import com.welvivia.aroundme.adapters.LocationAdapter;
import com.welvivia.aroundme.data.PrefHelper;
import com.welvivia.aroundme.data.UserDataManager;
import com.welvivia.aroundme.feed.FeedListFragment;
import com.welvivia.aroundme.feed.MapsFragment;
import com.welvivia.aroundme.loaders.LocationListLoader;
import com.welvivia.aroundme.util.MessageFormatter;
import com.welvivia.aroundme.util.ViewAnimations;
import com.welvivia.aroundme.helpers.locale.HotspotUtils;
import com.welvivia.aroundme.helpers.locale.PlacesFetcher;
import com.mikhaellopez.circularimageview.CircularImageView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.firebase.geofire.GeoLocation;

import java.util.ArrayList;

public class LocationsFragment extends Fragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<ArrayList<LocationData>>,
        LocationAdapter.AdapterCallback, MapListener {
    View rootView;
    TextView emptySearchText;

    /**
     * Public so a host can reach the list; it is created in onCreateView and is null before that.
     */
    public RecyclerView recyclerView;

    UserWholeData userData;
    RequestManager glideRequests;

    private BottomSheetBehavior bottomSheetBehavior;
    private LinearLayout bottomSheetLayout;
    private CircularLinearLayout gestureLayout;
    View swipeUpHandle;

    private LinearLayoutManager layoutManager;

    /**
     * Refilled in place by onLoadFinished (clear then addAll) rather than replaced, and recreated
     * on each onCreateView.
     */
    ArrayList<LocationData> locations;
    LocationAdapter locationsAdapter;
    LinearLayout noItemsLayout;

    View selfLocationView;
    TextView switchText;
    TextView feedInfoText;

    ShimmerFrameLayout shimmerContainer;
    FloatingActionButton floatButton, chooseLocationButton;


    /**
     * Defaults to true, but setArguments with a non-null bundle lacking "fullScreenContext" makes
     * it false; only when false does onCreateOptionsMenu show the expand item.
     */
    boolean fullScreen = true;
    boolean singleLocationMode = false;
    /**
     * When true, onCreateView skips building the map and an empty load does not show the tutorial;
     * setupMapFragment resets it to false, so a host calling that method later turns both on.
     */
    boolean partialLoad = false;
    /**
     * In this mode, taps on list rows, on the self-location row and a successful request 200 all
     * hand a LocationData to the host's returnResult.
     */
    boolean selectionMode = false; //if you want the user to select a location
    /**
     * Seeded from the tutorial-shown preference and set true after the first
     * requestLocationPermission call, so the tutorial appears at most once per fragment instance.
     */
    boolean locationPermissionAsked;

    MenuItem expandMenuItem;
    Location singleLocation;
    /**
     * Attached only inside setupBottomSheet, so it has to be set before onCreateView runs to have
     * any effect.
     */
    BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = null;

    MapsFragment mapFragment;
    View mapExtraControls;


    private BroadcastReceiver hotspotsReceiver;

    /**
     * Replaced whole by each PlacesFetcher result and shown again as a cached list the next time
     * the switch moves to nearby places.
     */
    ArrayList<LocationData> hotspotLocations = new ArrayList<>();
    /**
     * Going by the code, true while the saved locations are displayed and false while the nearby
     * places are displayed; toggleHotspots flips it at its end.
     */
    boolean showingHotspots = true;
    /**
     * One entry per onMapMarker call, kept in arrival order with no duplicate check, emptied by
     * onMapCleared and passed to the search screen.
     */
    ArrayList<String> feedIds = new ArrayList<>();


    /**
     * Wired as the click action of feedInfoText in onMapMarker, so it opens the search screen with
     * every feed id string collected since the last map clear.
     */
    private void openSearch(View v) {
        Intent intent = new Intent(getContext(), OnlineSearchActivity.class);
        intent.putExtra("activity_status", OnlineSearchActivity.SearchMode.CUSTOM_FEED_LIST);
        intent.putExtra("feedIdList", feedIds);
        startActivity(intent);
    }

    /**
     * Sets the slide-up layout animation, then notifies the adapter so every row is rebound, then
     * schedules the animation to play on the next layout pass; the RecyclerView must already have
     * an adapter.
     */
    private void animateRecyclerView(RecyclerView recyclerView) {
        final Context context = recyclerView.getContext();
        final LayoutAnimationController controller =
                AnimationUtils.loadLayoutAnimation(context, com.welvivia.aroundme.R.anim.recycler_layout_slideup);

        recyclerView.setLayoutAnimation(controller);
        recyclerView.getAdapter().notifyDataSetChanged();
        recyclerView.scheduleLayoutAnimation();
    }

    /**
     * The position is looked up in the list the adapter currently shows.
     */
    @Override
    public void onStatusChanged(int position) {
        // Feed listeners are told first, then the map is updated with the changed item.
        FeedListFragment.sendFeedUpdated(getContext(), false);
        mapFragment.updateLocation(locationsAdapter.locations.get(position));
    }

    /**
     * The map reports its own visibility through the listener set in setupMapFragment; the extra
     * controls and the choose button show only while the map is hidden, and floatButton stays gone
     * in both cases.
     */
    void setMapControlsVisible(boolean mapVisible) {
        if (mapVisible) {
            mapExtraControls.setVisibility(View.GONE);
            floatButton.setVisibility(View.GONE);
            chooseLocationButton.setVisibility(View.GONE);
        } else {
            mapExtraControls.setVisibility(View.VISIBLE);
            floatButton.setVisibility(View.GONE);
            chooseLocationButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The fragment is passed as the callback. onCreateLoader ignores the id 20 and always builds a
     * LocationListLoader, whose results arrive in onLoadFinished.
     */
    public void loadLocations() {
        // initLoader hands back the existing loader when id 20 is already registered, so forceLoad
        // is what makes every call fetch fresh data.
        LoaderManager.getInstance(this).initLoader(20, null, this).forceLoad();
    }

    /**
     * The map signals readiness here, which starts the first load; onResume only loads when the
     * map is already ready.
     */
    @Override
    public void onMapReady() {
        FeedListFragment.sendFeedUpdated(getContext(), false);
        loadLocations();
    }

    @Override
    public void onItemActivated(LocationData locationData) {
        FeedListFragment.sendFeedUpdated(getContext(), false);
        FeedListFragment.requestFeedUpdate(getContext());
        mapFragment.showLocation(locationData);
    }

    @Override
    public void onMapLocation(LocationData locationData) {
        FeedListFragment.requestFeedUpdate(getContext());
    }

    /**
     * Both branches swap the adapter contents and the self-location row before the flag flips at
     * the end, so the places callback always sees the new value.
     */
    void toggleHotspots() {
        if (showingHotspots) {
            // Switching to nearby places: the shimmer runs and the previous hotspot result is
            // shown at once while a fresh fetch runs.
            setLoading(true);
            noItemsLayout.setVisibility(View.INVISIBLE);
            layoutManager.setReverseLayout(false);
            switchText.setText(R.string.show_hotspots);
            locationsAdapter.setLocations(hotspotLocations);
            locationsAdapter.notifyDataSetChanged();
            selfLocationView.setVisibility(View.GONE);

            PlacesFetcher placesFetcher = new PlacesFetcher();
            // The radius argument is passed through unchanged; the callback may arrive after the
            // user has switched back.
            placesFetcher.fetchPlaces(getContext(), getString(R.string.places_api_key),
                    HotspotUtils.getSavedLocation(getContext()), 10000, new PlacesFetcher.PlacesCallback() {
                @Override
                public void onPlacesLoaded(ArrayList<LocationData> locationData) {
                    setLoading(false);
                    hotspotLocations = locationData;
                    // False here means the nearby view is still on screen; if the user switched
                    // back meanwhile, the result is only cached in hotspotLocations.
                    if (!showingHotspots) {
                        locationsAdapter.setLocations(locationData);
                        animateRecyclerView(recyclerView);
                    }
                }
            });
        } else {
            setLoading(false);
            // Back to saved locations: the list is reversed, the self row reappears and the
            // current `locations` is shown at once, then refilled when the reload started by
            // loadLocations finishes.
            layoutManager.setReverseLayout(true);
            switchText.setText(R.string.show_near_by_places);
            selfLocationView.setVisibility(View.VISIBLE);
            loadLocations();
            locationsAdapter.setLocations(locations);
            locationsAdapter.notifyDataSetChanged();
        }

        showingHotspots = !showingHotspots;
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<LocationData>> loader, ArrayList<LocationData> items) {

        // Clearing and refilling keeps the same list object, so anything already holding
        // `locations` sees the new items.
        locations.clear();
        locations.addAll(items);
        locationsAdapter.notifyDataSetChanged();

        if (locations.size() == 0) {
            noItemsLayout.setVisibility(View.VISIBLE);

            // Pulses the choose button every 2000 ms at 1.35 scale for as long as the empty-state
            // layout stays visible; loading items hides it and stops the repeat.
            ViewAnimations.pulseRepeat(chooseLocationButton, 2000L, 1.35f, new ViewAnimations.RepeatCondition() {
                @Override
                public boolean shouldRepeat() {
                    return noItemsLayout.getVisibility() == View.VISIBLE;
                }
            });

            if (!partialLoad) {
                requestLocationPermission();
            }

        } else {
            noItemsLayout.setVisibility(View.GONE);
        }

        setLoading(false);

        // Before the map reports ready the list is only shown in the sheet; onMapReady triggers
        // another load that reaches this branch.
        if (mapFragment != null && mapFragment.mapReady) {
            mapFragment.refreshLocations(locations);
        }
    }

    /**
     * An empty keyword restores the whole source list; otherwise a case-insensitive substring
     * match on location_name builds a new list that replaces the adapter contents.
     */
    public void filterLocations(String keyword) {
        ArrayList<LocationData> f_l = new ArrayList<>();
        // The switch decides what is filtered: the saved locations or the nearby places.
        ArrayList<LocationData> shown = showingHotspots ? locations : hotspotLocations;

        if (keyword.equals("")) {
            // The null check applies only to the empty-keyword branch.
            if (locationsAdapter == null) {
                return;
            }
            emptySearchText.setVisibility(View.GONE);
            locationsAdapter.replaceLocations(shown);
            locationsAdapter.notifyDataSetChanged();
        } else {
            // Walking from the end reverses the order: for names "Park Lane", "Home", "Parking"
            // and keyword "PARK", the result is "Parking" then "Park Lane".
            for (int i = shown.size() - 1; i >= 0; i--) {
                if (shown.get(i).location_name.toLowerCase().contains(keyword.toLowerCase())) {
                    f_l.add(shown.get(i));
                }
            }

            if (f_l.size() == 0) {
                emptySearchText.setText(getString(R.string.no_results_found_for, keyword));
                emptySearchText.setVisibility(View.VISIBLE);
            } else {
                emptySearchText.setVisibility(View.GONE);
            }

            locationsAdapter.replaceLocations(f_l);
            locationsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(int position) {
        // focusLocation reports through its return value whether the map accepted the location;
        // only then is the map's bottom sheet hidden.
        boolean sessionAdded = mapFragment.focusLocation(locationsAdapter.locations.get(position));
        if (sessionAdded) {
            mapFragment.hideBottomSheet();
        }
    }

    @Override
    public void onItemRemoved(int position) {
        FeedListFragment.sendFeedUpdated(getContext(), false);
        // The item is read from the adapter's current list at the given position and handed to the
        // map's addLocationMarker.
        mapFragment.addLocationMarker(locationsAdapter.locations.get(position));
    }

    /**
     * Must be called before onCreateView, since setupBottomSheet is the only place it is attached.
     */
    public void setBottomSheetCallback(BottomSheetBehavior.BottomSheetCallback bottomSheetCallback) {
        this.bottomSheetCallback = bottomSheetCallback;
    }

    /**
     * Builds the "my location" row by reusing the adapter's view holder on the static
     * selfLocationView, from the saved location returned by HotspotUtils.
     */
    void setupSelfLocation() {

        Location loc = HotspotUtils.getSavedLocation(getContext());

        // Needs glideRequests from onCreate and userData set earlier in onCreateView, so it must
        // stay after both.
        LocationAdapter.LocationViewHolder holder = new LocationAdapter.LocationViewHolder(getContext(), selfLocationView);
        LocationData locationData = new LocationData(loc, 1);
        holder.bind(locationData, selectionMode);

        if (selectionMode) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((LocationsWindowActivity_New) getActivity()).returnResult(locationData);
                }
            });
        }

        holder.hideBottomLine();
        holder.distanceText.setVisibility(View.GONE);
        holder.enableSwitch.setVisibility(View.GONE);
        UserDataManager.loadUserAvatar(glideRequests, (CircularImageView) selfLocationView.findViewById(R.id.location_globe), userData, false);

        // Sharing uses a separate LocationData holding only the coordinates, with the location's
        // provider string as its name.
        final LocationData ld = new LocationData();
        ld.latitude = loc.getLatitude();
        ld.longitude = loc.getLongitude();
        ld.location_name = loc.getProvider();

        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HotspotUtils.shareHotspot(getContext(), ld);
            }
        });
    }

    void setLoading(boolean loading) {
        if (loading) {
            shimmerContainer.startShimmer();
            shimmerContainer.setVisibility(View.VISIBLE);
        } else {
            shimmerContainer.stopShimmer();
            shimmerContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Peek height is the measured height of the gesture layout, known only after the first layout
     * pass, which is why it is set from a one-shot global layout listener.
     */
    void setupBottomSheet() {
        swipeUpHandle = rootView.findViewById(R.id.swipeUpHandle);
        bottomSheetLayout = rootView.findViewById(R.id.bottom_sheet_layout);
        bottomSheetLayout.setVisibility(View.VISIBLE);
        gestureLayout = rootView.findViewById(R.id.gesture_layout);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout);

        ViewTreeObserver vto = gestureLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeGlobalOnLayoutListener is the older name used below API 16; either way the
                // listener removes itself so the peek height is set once.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    gestureLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    gestureLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                int height = gestureLayout.getMeasuredHeight();
                bottomSheetBehavior.setPeekHeight(height);
            }
        });

        // The sheet can never be hidden, only collapsed to the peek height or expanded.
        bottomSheetBehavior.setHideable(false);

        // The external callback is added before the internal one, and both receive every state
        // change.
        if (bottomSheetCallback != null) {
            bottomSheetBehavior.addBottomSheetCallback(bottomSheetCallback);
        }

        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Only expanded and collapsed change the handle; dragging, settling and other
                // states leave it as it is.
                switch (newState) {
                    case BottomSheetBehavior.STATE_EXPANDED:
                        ViewAnimations.fadeOut(swipeUpHandle);
                        break;
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        ViewAnimations.fadeIn(swipeUpHandle);
                        break;
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        });
    }

    /**
     * The listener only forwards to the base class, so scrolling has no added behavior.
     */
    public void setupScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    /**
     * Shows the hotspot tutorial dialog unless it was already shown; accepting opens the map
     * selector through the choose button and stores the shown flag.
     */
    void requestLocationPermission() {
        if (!locationPermissionAsked) {
            FeedDialogs.showHotspotTutorial(getContext(), new ObjectListener() {
                @Override
                public void onObjectAdded(Object obj) {
                    chooseLocationButton.callOnClick();
                    PrefHelper.putBoolean2(getContext(), PrefHelper.KEY_LOCATION_TUTORIAL_SHOWN, true);
                }

                @Override
                public void onObjectRemoved(Object obj) {
                    ObjectActions.applyObject(this, obj);
                }
            });
        }

        // Set even when the dialog is skipped, so later empty loads in this instance never show it
        // again.
        locationPermissionAsked = true;
    }

    void updateFeedInfo() {
        // getResources needs an attached fragment, so nothing happens while detached; with 3
        // collected ids the plural is chosen for quantity 3 and 3 is formatted in.
        if (getActivity() != null) {
            feedInfoText.setText(getResources().getQuantityString(R.plurals.
                            n_feeds_in_location,
                    feedIds.size(), feedIds.size()));
            ViewAnimations.animateAndSetVisibility(feedInfoText, getContext(), R.anim.slide_up_anim_from_out, null, 500, View.VISIBLE);
        }
    }

    @Override
    public void onMapMarker(LatLng latLng, double radius, String feedListString, GeoLocation markerData) {
        // Each marker call appends one entry, so the count text grows by one per call until the
        // map is cleared.
        feedIds.add(feedListString);
        updateFeedInfo();
        feedInfoText.setOnClickListener(this::openSearch);
    }

    @Override
    public void onMapCleared() {
        feedIds.clear();
        // Animating out only when visible avoids replaying the slide-down on an already hidden
        // label.
        if (feedInfoText.getVisibility() == View.VISIBLE) {
            ViewAnimations.animateAndSetVisibility(feedInfoText, getContext(), R.anim.slide_down_anim, null, 0, View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 200 is the one floatButton starts for LocationsNearByPlaceWindow; other codes or
        // a cancelled result are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 200) {
            if (selectionMode) {
                LocationData data_1 = (LocationData) data.getSerializableExtra("location");
                ((LocationsWindowActivity_New) getActivity()).returnResult(data_1);
            } else {
                // In normal mode the list is emptied at once and refilled when the reload
                // finishes.
                locations.clear();
                loadLocations();
                locationsAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // chooseLocationButton is the only view registered with this listener.
        if (v.getId() == chooseLocationButton.getId()) {
            mapFragment.setBottomSheetVisible(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Glide requests are bound to this fragment's lifecycle and reused for the avatar in
        // setupSelfLocation.
        glideRequests = Glide.with(this);

        locationPermissionAsked = PrefHelper.getBoolean2(getContext(), PrefHelper.KEY_LOCATION_TUTORIAL_SHOWN, false);
    }

    @Override
    public Loader<ArrayList<LocationData>> onCreateLoader(int id, Bundle args) {
        // Every id and args value yields a new LocationListLoader; results arrive in
        // onLoadFinished.
        return new LocationListLoader(getContext());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(com.welvivia.aroundme.R.menu.location_activity, menu);
        expandMenuItem = menu.findItem(com.welvivia.aroundme.R.id.menu_expand_action);
        if (!fullScreen) {
            expandMenuItem.setVisible(true);
        }

        MenuItem searchMenuItem = menu.findItem(com.welvivia.aroundme.R.id.action_search_location);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        // Every keystroke expands the sheet and re-filters, so results follow the typed text;
        // submit is consumed without further action.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String text) {
                setBottomSheetExpanded(true);
                filterLocations(text);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String text) {

                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.locations_window_fragment, container, false);

        // The user comes from a TabbedActivity host when there is one, otherwise it is looked up
        // by the current Firebase user's id.
        if (getActivity() instanceof TabbedActivity) {
            userData = ((TabbedActivity) getActivity()).currentUserData;
        } else {
            userData = UserDataManager.getUserById(getContext(), TabbedActivity.getFirebaseUser().getUid());
        }

        emptySearchText = rootView.findViewById(R.id.empty_search);

        setHasOptionsMenu(true);

        switchText = rootView.findViewById(R.id.locationSwitchText);
        shimmerContainer = rootView.findViewById(R.id.shimmer_view_container);

        MessageFormatter.tintCompoundDrawable(getContext(), switchText, 0, R.color.colorSecondary);

        feedInfoText = rootView.findViewById(R.id.mapItemInfoFeed);
        feedInfoText.setVisibility(View.GONE);

        selfLocationView = rootView.findViewById(R.id.self_location);
        switchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleHotspots();
            }
        });
        // Runs before the list is built but after userData and selfLocationView are set, which it
        // needs.
        setupSelfLocation();

        chooseLocationButton = rootView.findViewById(R.id.chooseLocationOnMap);
        chooseLocationButton.setOnClickListener(this);

        if (!partialLoad) {
            setupMapFragment();
        }

        NestedScrollView scrollView = (NestedScrollView) rootView.findViewById(R.id.locationNestedScroll);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rView);
        noItemsLayout = (LinearLayout) rootView.findViewById(R.id.noItemsAvailable);
        noItemsLayout.setVisibility(View.GONE);

        // The saved list starts unreversed; toggleHotspots turns reverse layout on when returning
        // from nearby places.
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        layoutManager.setStackFromEnd(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(false);
        locations = new ArrayList<>();
        locationsAdapter = new LocationAdapter(getContext(), locations, selectionMode, this);
        recyclerView.setAdapter(locationsAdapter);

        floatButton = (FloatingActionButton) rootView.findViewById(R.id.floatButton);
        mapExtraControls = rootView.findViewById(R.id.mapExtraControlsSection);
        floatButton.setVisibility(View.GONE);
        floatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();
                Intent intent = new Intent(context, LocationsNearByPlaceWindow.class);
                startActivityForResult(intent, 200);
            }
        });


        setupScrollListener();

        // Rows react to touch only in selection mode; long presses are ignored.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), recyclerView, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int index) {
                // The index from the touch listener is looked up in the list the adapter shows.
                if (selectionMode) {
                    ((LocationsWindowActivity_New) getActivity()).returnResult(locationsAdapter.locations.get(index));
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

        //register for events
        IntentFilter intentFilter_2 = new IntentFilter("HOTSPOTS_UPDATED");
        // The same receiver instance from getHotspotsReceiver is unregistered in onDestroy.
        getContext().registerReceiver(getHotspotsReceiver(), intentFilter_2);

        setupBottomSheet();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (hotspotsReceiver != null) {
            // Uses the instance kept in hotspotsReceiver, so it matches the one registered in
            // onCreateView.
            getContext().unregisterReceiver(hotspotsReceiver);
        }
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dropping the reference makes the next onCreateView's setupMapFragment build a new map
        // fragment.
        mapFragment = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The expand item opens the full locations window; every item still falls through to the
        // base handler.
        if (item.getItemId() == R.id.menu_expand_action) {
            Context context = getContext();
            Intent intent = new Intent(context, LocationsWindowActivity_New.class);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 100 is forwarded, and only while the map fragment exists.
        if (requestCode == 100) {
            if (mapFragment != null) {
                mapFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The shimmer stays on until onLoadFinished; when the map is not ready yet, onMapReady
        // starts the load that ends it.
        setLoading(true);

        if (mapFragment != null && mapFragment.mapReady) {
            loadLocations();
        }
    }

    /**
     * Creates the map once, passing it this fragment's own selection and single-location arguments
     * under the same keys, and later calls only show the existing instance.
     */
    public void setupMapFragment() {
        partialLoad = false;
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        if (mapFragment == null) {
            mapFragment = new MapsFragment(false);

            Bundle bundle = new Bundle();
            bundle.putBoolean("selectionActivity", selectionMode);
            bundle.putBoolean("singlelocation", singleLocationMode);
            bundle.putParcelable("singleloc", singleLocation);

            mapFragment.setArguments(bundle);
            // This fragment receives both the map's cluster events and its loading events through
            // the MapListener methods.
            mapFragment.setClusterListener(this);
            mapFragment.setTouchListener(new MapsFragment.TouchListener() {
                @Override
                public void onTouched() {

                }
            });
            mapFragment.setVisibilityListener(new MapsFragment.VisibilityListener() {
                @Override
                public void onVisibilityChanged(boolean visible) {
                    setMapControlsVisible(visible);
                }
            });
            mapFragment.setLoadingListener(this);
            transaction.replace(R.id.fragmnetMapSection2, mapFragment, "MAP_FRAGMENT2");
            transaction.show(mapFragment);
            // Allowing state loss lets the commit proceed after the host saved its state, at the
            // cost of the change not being restored with that state.
            transaction.commitAllowingStateLoss();
        } else {
            transaction.show(mapFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        if (args != null) {
            selectionMode = args.getBoolean("selectionActivity", false);
            singleLocationMode = args.getBoolean("singlelocation", false);
            fullScreen = args.getBoolean("fullScreenContext", false);
            singleLocation = args.getParcelable("singleloc");
            partialLoad = args.getBoolean("partialLoad", false);
        } else {
            selectionMode = false;
            fullScreen = true;
        }
    }

    /**
     * Returns true only when it collapsed an expanded sheet, letting a caller know whether
     * anything was done.
     */
    public boolean collapseBottomSheetIfExpanded() {
        BottomSheetBehavior b_sheet = BottomSheetBehavior.from(bottomSheetLayout);

        if (b_sheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            setBottomSheetExpanded(false);
            return true;
        }
        return false;
    }

    public void setBottomSheetExpanded(boolean expanded) {
        if (expanded) {
            BottomSheetBehavior.from(bottomSheetLayout).setState(BottomSheetBehavior.STATE_EXPANDED);
        } else {
            BottomSheetBehavior.from(bottomSheetLayout).setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    /**
     * Created lazily and kept, so registration and unregistration use one instance; its onReceive
     * is empty, so the broadcasts it receives change nothing.
     */
    BroadcastReceiver getHotspotsReceiver() {
        if (hotspotsReceiver == null) {
            hotspotsReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                }
            };
        }

        return hotspotsReceiver;
    }

    /**
     * Nothing is released, so `locations` keeps the last delivered items.
     */
    @Override
    public void onLoaderReset(Loader<ArrayList<LocationData>> loader) {

    }
}
