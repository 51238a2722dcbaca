/*
 * Hosts a Google MapView whose map is driven by a MapMarkerManager that is created once the map is
 * ready. onMapReady wires that manager to the search view, a selection listener and a group-feed
 * loader, so every public method that touches markerManager or map relies on onMapReady having
 * run. Selecting a marker either offers a share snackbar in selection mode or opens a location
 * popup. Clearing a selection switches to a pick-a-spot mode, where the done button drops a
 * location at the camera centre. setArguments picks the mode before the view exists, onCreateView
 * finds the views and requests the map, and loaded group feeds become temporary markers.
 */
package com.welvivia.aroundme.feed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.snackbar.Snackbar;
import com.welvivia.aroundme.LocationsWindowActivity_New;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupFeedData;
import com.welvivia.aroundme.OtherClasses.DataTypes.LocationData;
import com.welvivia.aroundme.OtherClasses.callbacks.MapListener;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.loaders.GroupFeedLoader;
import com.welvivia.aroundme.util.ViewAnimations;
import com.welvivia.aroundme.map.nearby.MapMarkerManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MapsFragment extends Fragment implements View.OnClickListener, OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<Status>, LoaderManager.LoaderCallbacks<ArrayList<GroupFeedData>>  {
    /**
     * Becomes true on the first successful onMapReady; this stops loadingListener.onMapReady from
     * firing again if the map callback repeats.
     */
    public boolean mapReady = false;
    Location singleLocation;
    MapListener loadingListener;
    MapMarkerManager markerManager;
    MapListener clusterListener;
    private GoogleMap map;

    /**
     * Tracks whether setBottomSheetVisible(true) is in effect, that is, whether the pointer, done
     * and cancel buttons are showing in place of the bottom sheet and search view.
     */
    boolean bottomSheetShown = false;

    /**
     * Ensures the auto-select jump to the current location happens only once per fragment
     * instance, even if onMapReady runs more than once.
     */
    boolean initialLocationShown = false;
    boolean autoSelect;

    public MapsFragment() {
    }

    /**
     * With auto true, the first ready map also selects the user's current location through
     * markerManager.onCurrentLocation.
     */
    public MapsFragment(boolean auto) {
        this.autoSelect = auto;
    }

    public void addLocationMarker(LocationData location) {
        markerManager.removeLocation(location);
    }

    public void setLoadingListener(MapListener loadingListener) {
        this.loadingListener = loadingListener;
    }
    public void setClusterListener(MapListener clusterListener) {
        this.clusterListener = clusterListener;
    }
    public interface TouchListener {
        void onTouched();
    }
    public interface VisibilityListener {
        void onVisibilityChanged(boolean visible);
    }
    VisibilityListener visibilityListener;

    public void setVisibilityListener(VisibilityListener visibilityListener) {
        this.visibilityListener = visibilityListener;
    }

    public void setTouchListener(TouchListener listener) {
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // A null context means the fragment is not attached. The method returns before mapReady is
        // set or any map work starts, so a later callback can still do the full setup.
        if (getContext() == null) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), "Activity Null on MapsFragment", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        if (!mapReady && loadingListener != null) {
            loadingListener.onMapReady();

        }
        mapReady = true;
        map = googleMap;
        // The manager holds the context only weakly, and searchView is already set here because
        // onCreateView assigns it before getMapAsync is called.
        markerManager = new MapMarkerManager(new WeakReference<Context>(getContext()), clusterListener);
        markerManager.setupMap(map);
        markerManager.setupSearchView(searchView);
        markerManager.initPlaces(true);
        markerManager.setSelectionListener(new MapMarkerManager.SelectionListener() {
            @Override
            public void onLocationSelected(Marker marker, final LocationData location, boolean removable) {
                // Leaves pick mode first if it is active, then hides the bottom sheet so the popup
                // or snackbar has the screen.
                if (bottomSheetShown)
                    setBottomSheetVisible(false);
                hideBottomSheet();

                // In selection mode a tap offers the marker for sharing, and no popup is shown.
                if (selectionMode) {
                    showShareSnackbar(marker);
                    return;
                }
                // The popup is anchored to the activity's defaultFrame view. Dismissing it brings
                // the bottom sheet back and notifies loadingListener again.
                markerManager.showLocationPopup(getActivity(), getActivity().findViewById(R.id.defaultFrame)
                        , marker, location, removable, new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                restoreBottomSheet();
                                if (loadingListener != null)
                                    loadingListener.onMapReady();

                            }
                        });

            }

            @Override
            public void onSelectionCleared() {
                // Clearing a selection enters pick mode (see setBottomSheetVisible).
                setBottomSheetVisible(true);

            }
        });
        // In single-location mode the camera moves straight to the passed Location, and its marker
        // is added 1500 ms later on the main thread. singleLocation comes from the "singleloc"
        // argument and must be present in this mode.
        if (singleLocationMode) {
            markerManager.moveCamera(singleLocation, false, null);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    markerManager.addLocationAt(new LatLng(singleLocation.getLatitude(), singleLocation.getLongitude()));
                }
            }, 1500);
        } else {
            markerManager.moveToCurrentLocation();
        }
        if (!initialLocationShown && autoSelect) {
            markerManager.onCurrentLocation(false, null);
            initialLocationShown = true;
        }
        setupMapUi();
        markerManager.observeCameraIdle();
        // forceLoad starts the GroupFeedLoader right away; its result arrives in onLoadFinished
        // and is drawn by addGroupFeeds.
        LoaderManager.getInstance(this).initLoader(0, null, this).forceLoad();
    }

    /**
     * Shows an indefinite snackbar asking to share the marker's title. Its action builds a
     * LocationData from the marker's title and position with status 1. It passes that to
     * returnResult only when the host is LocationsWindowActivity_New, so other hosts ignore the
     * tap.
     */
    public void showShareSnackbar(final Marker marker) {
        Snackbar snackbar = Snackbar.make(container,
                getActivity().getString(R.string.share_with_content, " " + marker.getTitle() + " ?"), Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.share, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LocationData location = new LocationData();
                location.location_name = marker.getTitle();
                location.status = 1;
                location.latitude = marker.getPosition().latitude;
                location.longitude = marker.getPosition().longitude;
                if (getActivity() instanceof LocationsWindowActivity_New) {
                    ((LocationsWindowActivity_New) getActivity()).returnResult(location);
                }

            }
        });
        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();

    }

    /**
     * Copies each feed's coordinates into a fresh LocationData and registers it as a temporary
     * location keyed by feedID; an empty list adds nothing.
     */
    void addGroupFeeds(ArrayList<GroupFeedData> feeds) {
        for (GroupFeedData data : feeds) {
            LocationData locationData = new LocationData();
            locationData.latitude = data.latitude;
            locationData.longitude = data.longitude;
            markerManager.addTemporaryLocation(data.feedID, locationData);
        }


    }

    /**
     * Clears all markers before redrawing pending ones and adding the given list, so stale markers
     * do not survive a refresh.
     */
    public void refreshLocations(ArrayList<LocationData> locations) {
        markerManager.clearMarkers();
        markerManager.redrawPendingLocations();
        markerManager.addLocations(locations);

    }

    public void hideBottomSheet() {
        ViewAnimations.animateAndSetVisibility(bottomSheet, getContext(),
                R.anim.slide_down_anim, null, null, View.GONE);
    }

    public void updateLocation(LocationData location) {
        markerManager.updateLocation(location);

    }

    public void showLocation(LocationData data) {
        markerManager.onCurrentLocation(true, data.getLocation());

    }
    /**
     * Despite the name, true hides the bottom sheet and search view and shows the pointer plus the
     * done and cancel buttons (pick mode). False restores the sheet and search view and hides the
     * pointer and buttons. visibilityListener is told the flag before any animation starts.
     */
    public void setBottomSheetVisible(boolean visible) {
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChanged(visible);
        }
        if (visible) {
            bottomSheetShown = true;
            pointer.setVisibility(View.VISIBLE);
            ViewAnimations.animateAndSetVisibility(bottomSheet, getContext(),
                    R.anim.slide_down_anim, null, null, View.GONE);
            ViewAnimations.animateAndSetVisibility(searchView, getContext(),
                    R.anim.slide_up_anim, null, null, View.GONE);
            ViewAnimations.animateAndSetVisibility(doneButton, getContext(),
                    R.anim.slide_up_anim_from_out, null, null, View.VISIBLE);
            ViewAnimations.animateAndSetVisibility(cancelButton, getContext(),
                    R.anim.slide_up_anim_from_out, null, null, View.VISIBLE);
        } else {
            bottomSheetShown = false;
            pointer.setVisibility(View.GONE);

            ViewAnimations.animateAndSetVisibility(bottomSheet, getContext(),
                    R.anim.slide_up_anim_from_out, null, null, View.VISIBLE);
            ViewAnimations.animateAndSetVisibility(searchView, getContext(),
                    R.anim.slide_down_anim_from_out, null, null, View.VISIBLE);

            ViewAnimations.animateAndSetVisibility(doneButton, getContext(),
                    R.anim.slide_down_anim, null, null, View.GONE);
            ViewAnimations.animateAndSetVisibility(cancelButton, getContext(),
                    R.anim.slide_down_anim, null, null, View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // Done adds a location at the camera's current target, the centre of the visible map;
        // cancel just leaves pick mode.
        if (view.getId() == doneButton.getId()) {
            markerManager.addLocationAt(map.getCameraPosition().target);
        } else if (view.getId() == cancelButton.getId()) {
            setBottomSheetVisible(false);
        }
    }

    @Override
    public Loader<ArrayList<GroupFeedData>> onCreateLoader(int i, Bundle bundle) {
        return new GroupFeedLoader(getActivity(), null, null);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<GroupFeedData>> loader, ArrayList<GroupFeedData> feeds) {
        addGroupFeeds(feeds);
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<GroupFeedData>> loader) {

    }

    /**
     * Reports touch-downs and touch-ups to its listener and ignores moves. It then always passes
     * the event on to FrameLayout, so children still receive it. The listener must be non-null.
     */
    public static class TouchInterceptLayout extends FrameLayout {
        TouchListener listener;

        public TouchInterceptLayout(Context context, TouchListener listener) {
            super(context);
            this.listener = listener;

        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            int action = ev.getAction();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    listener.onTouched();

                    break;
                case MotionEvent.ACTION_MOVE:

                    break;
                case MotionEvent.ACTION_UP:
                    listener.onTouched();

                    break;
            }

            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 100 with a granted first result turns on the my-location layer, and
        // map must already be set.
        if (requestCode == 100 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
        }
    }

    void restoreBottomSheet() {
        ViewAnimations.animateAndSetVisibility(bottomSheet, getContext(),
                R.anim.slide_up_anim_from_out, null, null, View.VISIBLE);
    }

    /**
     * Mode flags are read as soon as arguments are attached, before onCreateView or onMapReady.
     * Both flags default to false when missing.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        if (args != null) {
            selectionMode = args.getBoolean("selectionActivity");
            singleLocationMode = args.getBoolean("singlelocation", false);
            singleLocation = args.getParcelable("singleloc");
        }

    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }

    void setupMapUi() {

    }

    public boolean focusLocation(LocationData location) {
        return markerManager.focusLocation(location);
    }

    TextView cancelButton, doneButton;

    View pointer;


    FloatingSearchView searchView;


    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }


    public MapView mapView;
    boolean selectionMode, singleLocationMode;
    View bottomSheet;
    private GoogleApiClient apiClient;
    FrameLayout container;

    @Override
    public void onResult(Status status) {


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View v = inflater.inflate(R.layout.maps_fragment, container, false);
        DisplayMetrics metrics = new DisplayMetrics();


        doneButton = (TextView) v.findViewById(R.id.buttonDone);
        doneButton.setVisibility(View.GONE);
        doneButton.setOnClickListener(this);
        cancelButton = (TextView) v.findViewById(R.id.buttonCancel);
        cancelButton.setVisibility(View.GONE);
        cancelButton.setOnClickListener(this);
        // bottomSheet is looked up in the hosting activity's layout, not in this fragment's view,
        // so the activity must provide R.id.bottom_sheet_layout.
        bottomSheet = getActivity().findViewById(R.id.bottom_sheet_layout);
        pointer = v.findViewById(R.id.chooseLocationPointer);
        pointer.setVisibility(View.GONE);


        super.onCreate(savedInstance);
        // this.container is the defaultFrame inside this fragment's own view and serves as the
        // snackbar's parent; it is distinct from the container parameter.
        this.container = (FrameLayout) v.findViewById(R.id.defaultFrame);
        mapView = (MapView) v.findViewById(R.id.mapView);
        searchView = (FloatingSearchView) v.findViewById(R.id.floating_search_view);

        // The MapView's lifecycle has to be forwarded by hand: it is created and resumed here,
        // then getMapAsync delivers the map to onMapReady.
        mapView.onCreate(savedInstance);
        mapView.onResume();
        mapView.getMapAsync(this);
        return v;

    }

    /**
     * Forwards destruction to the MapView and turns off location tracking in the manager if one
     * was created.
     */
    @Override
    public void onDestroy() {
        mapView.onDestroy();
        if (markerManager != null) {
            markerManager.disableMyLocation();
        }
        super.onDestroy();
        if (apiClient != null)
            apiClient.disconnect();


    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }


}
