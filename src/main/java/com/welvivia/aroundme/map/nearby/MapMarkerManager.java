/*
 * Keeps a Google Map in step with the user's saved and temporary locations and with nearby feed
 * entries. Each added location gets a marker in markers and a radius circle at the same index in
 * markerCircles, and removal, refresh and click handling find the pair through that shared index.
 * Locations come from long presses and searches resolved with Geocoder, from saved lists and from
 * the device position. A GeoFire query, recentred when the camera settles, turns feed keys into
 * untracked dot markers. setupMap must run first, since most methods use map and addLocation
 * invokes the stored marker click listener.
 */
package com.welvivia.aroundme.map.nearby;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Parcel;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.firebase.database.FirebaseDatabase;
import com.welvivia.aroundme.MainServiceThread;
import com.welvivia.aroundme.OtherClasses.DataTypes.LocationData;
import com.welvivia.aroundme.OtherClasses.callbacks.ExtendedStringListener;
import com.welvivia.aroundme.OtherClasses.callbacks.LocationDataListener;
import com.welvivia.aroundme.OtherClasses.callbacks.LocationListener2;
import com.welvivia.aroundme.OtherClasses.callbacks.MapListener;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.Utils.Activity.DimensionUtils;
import com.welvivia.aroundme.Views.popup.LocationPopup;
import com.welvivia.aroundme.Views.popup.LocationPopup.LocationPopupListener;
import com.welvivia.aroundme.data.PermissionHelper;
import com.welvivia.aroundme.loaders.LocationListLoader;
import com.welvivia.aroundme.util.MessageFormatter;
import com.welvivia.aroundme.util.RadiusUtils;
import com.welvivia.aroundme.helpers.locale.HotspotUtils;
import com.welvivia.aroundme.helpers.locale.HotspotUtils.LocationStatus;

import com.firebase.geofire.GeoQuery;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MapMarkerManager {
    /**
     * Parallel lists: the circle at index i belongs to the marker at index i, so every add and
     * remove must touch both lists at the same index.
     */
    ArrayList<Marker> markers = new ArrayList<>();
    ArrayList<Circle> markerCircles = new ArrayList<>();
    /**
     * When true, a marker tap only opens its info window and is consumed, so no selection is
     * reported.
     */
    boolean markerClicksDisabled = false;
    /**
     * Feed keys that already have a dot; onFeedLocationAdded checks it so a key reported again by
     * a later query adds nothing, and clearMarkers leaves it as is.
     */
    ArrayList<String> loadedFeedKeys = new ArrayList<>();
    /**
     * Positions of feed dots, kept so redrawPendingLocations can draw them again after map.clear()
     * has wiped the map.
     */
    Set<Location> pendingLocations = new HashSet<>();
    /**
     * Held weakly; methods that read resources or show toasts call get() and need the context
     * still alive.
     */
    WeakReference<Context> contextRef;
    LatLng lastLatLng;
    MapListener mapListener;
    com.google.android.gms.maps.GoogleMap map;
    FloatingSearchView searchView;
    SearchCallback searchCallback;
    /**
     * Last submitted query, shown again as the bar title when the search bar loses focus.
     */
    private String lastSearchText = "";
    GeoQuery feedQuery;
    com.google.android.gms.maps.GoogleMap.OnMarkerClickListener markerClickListener;
    /**
     * Center and radius in km of the running feed query; observeCameraIdle compares the settled
     * camera against them to decide whether to query again.
     */
    LatLng lastQueryCenter;
    LocationPopup.LocationPopupListener popupListener;
    /**
     * Points at the marker being built while addLocation runs and is reset to null before it
     * returns.
     */
    Marker temporaryMarker;
    /**
     * Only a circle still referenced here is removed by the next addRadiusCircle call.
     */
    private Circle radiusCircle;
    /**
     * Created once by startFeedQuery and attached to every new query.
     */
    com.firebase.geofire.GeoQueryEventListener feedListener;
    double lastQueryRadius;
    SelectionListener selectionListener;

    /**
     * map stays null until setupMap, so that must be called before any method that draws.
     */
    public MapMarkerManager(WeakReference<Context> contextRef, MapListener mapListener) {
        new HashMap<>();
        this.contextRef = contextRef;
        this.mapListener = mapListener;
    }

    /**
     * Radius comes from LocationData in km, and null falls back to 2000 m. The fill uses alpha 100
     * of 255, about 39 percent opaque, and refreshMarker later replaces both colors by status.
     */
    private Circle addRadiusCircle(LocationData location) {
        if (radiusCircle != null) {
            radiusCircle.remove();
        }

        CircleOptions circleOptions = new CircleOptions();
        circleOptions.center(location.getLatLng());
        circleOptions.strokeWidth(contextRef.get().getResources().getDimensionPixelSize(R.dimen.mapCircleStrokeWidth));
        circleOptions.strokeColor(androidx.core.content.ContextCompat.getColor(contextRef.get(), R.color.colorAccent));
        circleOptions.fillColor(Color.argb(100, 65, 190, 244));
        circleOptions.radius(location.radius == null ? 2000.0 : HotspotUtils.kmToMeters(location.radius));
        return radiusCircle = map.addCircle(circleOptions);
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // Renders at the drawable's intrinsic size, so it needs a positive width and height:
        // createBitmap rejects sizes of zero or less, such as the -1 a color drawable reports.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static Bitmap loadMarkerBitmap(Context context, int res) {
        Drawable drawable = androidx.core.content.ContextCompat.getDrawable(context, res);
        // Below API 21 the drawable is wrapped and mutated so that drawing it does not change
        // state shared with other drawables from the same resource.
        if (Build.VERSION.SDK_INT < 21)
            drawable = androidx.core.graphics.drawable.DrawableCompat.wrap(drawable).mutate();
        return drawableToBitmap(drawable);
    }

    private LatLng getCameraCenter() {
        return getMap().getCameraPosition().target;
    }

    /**
     * Half the diagonal from the far-left to the near-right corner of the visible region, in
     * meters. A 20,000 m diagonal gives 10,000 m, which observeCameraIdle turns into 10 km.
     */
    private double getVisibleRadius() {
        VisibleRegion bounds = getMap().getProjection().getVisibleRegion();
        LatLng start = bounds.farLeft;
        LatLng end = bounds.nearRight;
        float[] distance = new float[1];
        Location.distanceBetween(start.latitude, start.longitude, end.latitude, end.longitude, distance);
        return distance[0] / 2f;
    }

    private void onMapLongClick(LatLng latLng) {
        addLocationAt(latLng);
    }

    /**
     * Finds the marker and then its index, and removes the circle and the marker at that index
     * from both the map and the lists, so the pairing stays aligned. Returns false if either
     * lookup fails, leaving everything unchanged.
     */
    public boolean removeLocation(LocationData location) {
        Marker targetMarker = findMarker(location);
        if (targetMarker == null) return false;

        int index = indexOfMarker(targetMarker);
        if (index == -1) return false;

        markerCircles.get(index).remove();
        markerCircles.remove(index);

        markers.get(index).remove();
        markers.remove(index);
        return true;
    }

    public void addLocationAt(LatLng latLng) {
        Geocoder coder = new Geocoder(contextRef.get());
        List<Address> addresses = null;
        try {
            // Any failure, such as no network or an unusable coordinate, leaves addresses null and
            // ends in the warning toast below.
            addresses = coder.getFromLocation(latLng.latitude, latLng.longitude, 1);
        } catch (Exception ignored) {
        }

        if (addresses != null && addresses.size() > 0) {
            Address address = addresses.get(0);
            // A result without a city name cannot form the city-and-country label, so it is
            // refused.
            if (addresses.get(0).getLocality() == null) {
                Toast.makeText(contextRef.get(), R.string.couldnot_locate_place_warning, Toast.LENGTH_SHORT).show();
            } else {
                if (temporaryMarker != null) {
                    temporaryMarker.remove();
                }

                LocationData location = new LocationData();
                location.location_name = address.getLocality() + ", " + address.getCountryName();
                // The address's coordinates are used, not the pressed point, so the marker lands
                // where the address resolves.
                location.latitude = address.getLatitude();
                location.longitude = address.getLongitude();
                location.status = HotspotUtils.LocationStatus.TEMPORARY.getValue();
                // 2 km, which addRadiusCircle converts to meters for the circle.
                location.radius = 2f;

                addLocation(location, HotspotUtils.LocationStatus.TEMPORARY);
            }
        } else {
            Toast.makeText(contextRef.get(), R.string.couldnot_locate_place_warning, Toast.LENGTH_SHORT).show();
        }
    }

    void searchLocation(String keyword) {
        // Null or empty queries are ignored before Geocoder is called.
        if (keyword == null || keyword.equals("")) return;

        Geocoder coder = new Geocoder(contextRef.get());
        List<Address> addresses = null;
        try {
            // Only the best match is requested; an IOException leaves addresses null and leads to
            // the no-results toast.
            addresses = coder.getFromLocationName(keyword, 1);
        } catch (IOException ignored) {
        }

        if (addresses != null && addresses.size() > 0) {
            Address address = addresses.get(0);
            lastLatLng = new LatLng(address.getLatitude(), address.getLongitude());

            String locationName = address.getLocality() + ", " + address.getCountryName();

            LocationData location = new LocationData();
            location.setLatLng(lastLatLng);
            location.location_name = locationName;
            // No radius is set here, so the circle falls back to 2000 m while the field is null.
            location.status = HotspotUtils.LocationStatus.TEMPORARY.getValue();
            addLocation(location, HotspotUtils.LocationStatus.TEMPORARY);
            // Zooms to 11.5, the same level moveCamera uses by default.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(lastLatLng, 11.5f));
        } else {
            Toast.makeText(contextRef.get(), R.string.no_results_found, Toast.LENGTH_SHORT).show();
        }
    }

    public void setSearchCallback(SearchCallback searchCallback) {
        this.searchCallback = searchCallback;
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Stores the map, applies fixed UI settings and the raw style, and installs the listeners. The
     * click listener is also kept in markerClickListener so addLocation and focusLocation can
     * trigger a selection in code.
     */
    public void setupMap(com.google.android.gms.maps.GoogleMap googleMap) {
        this.map = googleMap;

        // Set map settings.
        UiSettings mapSettings = map.getUiSettings();
        mapSettings.setTiltGesturesEnabled(false);
        mapSettings.setAllGesturesEnabled(true);
        mapSettings.setIndoorLevelPickerEnabled(false);
        // Runs after map is assigned, since it switches on the map's my-location layer.
        enableMyLocation();
        mapSettings.setMyLocationButtonEnabled(true);
        mapSettings.setZoomControlsEnabled(true);
        mapSettings.setRotateGesturesEnabled(false);
        mapSettings.setMapToolbarEnabled(false);
        mapSettings.setCompassEnabled(false);

        map.setMapStyle(com.google.android.gms.maps.model.MapStyleOptions.loadRawResourceStyle(contextRef.get(), R.raw.ub__map_style));

        // Set map listeners.
        map.setOnMapLongClickListener(latLng -> onMapLongClick(latLng));
        map.setOnMapClickListener(latLng -> {
        });
        map.setOnMarkerClickListener(markerClickListener = new com.google.android.gms.maps.GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker selectedMarker) {
                // Returning true consumes the tap, so the map skips its default centering and info
                // window.
                if (markerClicksDisabled) {
                    selectedMarker.showInfoWindow();
                    return true;
                }

                if (selectionListener != null) {
                    int index = indexOfMarker(selectedMarker);
                    // A marker not found by indexOfMarker is left to the map's default handling.
                    if (index == -1) return false;

                    // The location is rebuilt from the marker and the circle at its index, which
                    // is why the two lists must stay in step.
                    selectionListener.onLocationSelected(selectedMarker, new LocationData(selectedMarker, markerCircles.get(index)), true);
                    return true;
                }

                // Without a selection listener, the map's default tap behaviour runs.
                return false;
            }
        });
    }

    public void enableMyLocation() {
        // Skipped once the context is gone; otherwise the layer is switched on only when
        // PermissionHelper reports location permission.
        if (contextRef.get() == null) return;

        if (PermissionHelper.checkLocationPermission(contextRef.get(), 100)) {
            map.setMyLocationEnabled(true);
        }
    }

    /**
     * Suggestion kinds are told apart by describeContents: 1 marks a place prediction added by the
     * initPlaces callback, and 2 marks the "Choose from map" entry from addMapSuggestion.
     */
    public void setupSearchView(FloatingSearchView searchView) {
        this.searchView = searchView;
        searchView.setOnBindSuggestionCallback(new com.arlib.floatingsearchview.suggestions.SearchSuggestionsAdapter.OnBindSuggestionCallback() {
            @Override
            public void onBindSuggestion(View suggestionView, ImageView leftIcon, TextView textView, com.arlib.floatingsearchview.suggestions.model.SearchSuggestion item, int itemPosition) {
                // Only the "Choose from map" entry shows the locate icon; every other row hides
                // it.
                if (item.describeContents() == 2) {
                    leftIcon.setVisibility(View.VISIBLE);
                    leftIcon.setImageResource(R.drawable.ic_gps_locate_fg);
                } else
                    leftIcon.setVisibility(View.GONE);
            }
        });

        searchView.setOnQueryChangeListener(new FloatingSearchView.OnQueryChangeListener() {
            @Override
            public void onSearchTextChanged(String oldQuery, String newQuery) {
                // Each text change starts a new Places request through fetchSuggestions.
                fetchSuggestions(newQuery);
            }
        });

        searchView.setOnMenuItemClickListener(new FloatingSearchView.OnMenuItemClickListener() {
            @Override
            public void onActionMenuItemSelected(MenuItem item) {
                if (item.getItemId() == R.id.my_location) {
                    moveToCurrentLocation();
                }
            }
        });

        searchView.setOnHomeActionClickListener(new FloatingSearchView.OnHomeActionClickListener() {
            @Override
            public void onHomeClicked() {
            }
        });

        searchView.setOnSearchListener(new FloatingSearchView.OnSearchListener() {
            @Override
            public void onSearchAction(String currentQuery) {
                // Remembered so the bar can show the query again after focus is cleared.
                lastSearchText = currentQuery;
                searchLocation(currentQuery);
            }

            @Override
            public void onSuggestionClicked(com.arlib.floatingsearchview.suggestions.model.SearchSuggestion searchSuggestion) {
                // A place suggestion fills the bar and is geocoded like a typed search; the map
                // entry only clears the current selection.
                if (searchSuggestion.describeContents() == 1) {
                    lastSearchText = searchSuggestion.getBody();
                    MapMarkerManager.this.searchView.setSearchText(lastSearchText);
                    searchLocation(searchSuggestion.getBody());
                } else if (searchSuggestion.describeContents() == 2) {
                    if (selectionListener != null)
                        selectionListener.onSelectionCleared();
                }

                // Both kinds close the suggestion list and drop focus afterwards.
                MapMarkerManager.this.searchView.clearSearchFocus();
                MapMarkerManager.this.searchView.clearSuggestions();
            }
        });
        searchView.setOnFocusChangeListener(new FloatingSearchView.OnFocusChangeListener() {
            @Override
            public void onFocus() {
                ArrayList<com.arlib.floatingsearchview.suggestions.model.SearchSuggestion> list = new ArrayList<>();
                // On focus the list shows just the map entry until typing brings predictions.
                addMapSuggestion(list);
                MapMarkerManager.this.searchView.swapSuggestions(list);
            }

            @Override
            public void onFocusCleared() {
                MapMarkerManager.this.searchView.setSearchBarTitle(lastSearchText);
                MapMarkerManager.this.searchView.clearSuggestions();
            }
        });
    }

    /**
     * With false nothing is set up, the search callback stays as it was, and prediction results
     * reach only whatever callback is already set. With true, Places is initialised with the key
     * from resources and a callback is set that turns predictions into type 1 suggestions.
     */
    public void initPlaces(boolean enableMapSuggestion) {
        if (!enableMapSuggestion) return;

        Places.initialize(contextRef.get(), contextRef.get().getString(R.string.places_api_key));
        setSearchCallback(new MapMarkerManager.SearchCallback() {
            @Override
            public void onSearchFailed(Exception e) {
                if (e instanceof ApiException) {
                    ApiException apiException = (ApiException) e;
                }
            }

            @Override
            public void onSuggestionsReady(ArrayList<String> predictions) {
                List<com.arlib.floatingsearchview.suggestions.model.SearchSuggestion> suggestionsList = new ArrayList<>();
                for (String prediction : predictions) {
                    suggestionsList.add(createSuggestion(prediction, 1));
                }
                // Replaces the whole list, so the map entry shown on focus is gone once
                // predictions arrive.
                searchView.swapSuggestions(suggestionsList);
            }
        });
    }

    /**
     * Draws a fresh dot for every stored feed position, beside any drawn before, since these dots
     * are not tracked in markers.
     */
    public void redrawPendingLocations() {
        for (Location pendingLocation : pendingLocations) {
            addLocationMarker(null, pendingLocation);
        }
    }

    void startFeedQuery(LatLng center, double radius) {
        // The listener is built on the first call only and reused afterwards, so the center and
        // radius it passes to the map listener stay those of the first query.
        if (feedListener == null)
            feedListener = new FeedListener(this, center, radius);

        if (feedQuery != null)
            feedQuery.removeAllListeners();
        // GeoFire takes the radius in km, matching what observeCameraIdle passes.
        feedQuery = new com.firebase.geofire.GeoFire(FirebaseDatabase.getInstance().getReference("feeds_location")).queryAtLocation(new com.firebase.geofire.GeoLocation(center.latitude, center.longitude), radius);
        feedQuery.addGeoQueryEventListener(feedListener);
    }

    public void addLocationMarker(String title, Location location) {
        com.google.android.gms.maps.model.MarkerOptions options = new com.google.android.gms.maps.model.MarkerOptions();
        options.position(new LatLng(location.getLatitude(), location.getLongitude()));
        // A centred anchor puts the dot's middle, not its bottom edge, on the coordinate.
        options.anchor(.5f, .5f);
        // These dots get no circle and no entry in markers.
        Marker marker = map.addMarker(options);
        marker.setIcon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(loadMarkerBitmap(contextRef.get(), R.drawable.ic_location_red_dot2)));
    }

    public void addLocations(ArrayList<LocationData> locations) {
        for (LocationData location : locations) {
            lastLatLng = new LatLng(location.latitude, location.longitude);
            // A status of 1 maps to ACTIVE and anything else to INACTIVE; lastLatLng ends as the
            // last entry's position.
            addLocation(location, location.status == 1 ? HotspotUtils.LocationStatus.ACTIVE : HotspotUtils.LocationStatus.INACTIVE);
        }
    }

    public void addLocation(LocationData location, LocationStatus status) {
        // Coordinates are rounded first and written back, so the marker position and the stored
        // values match exactly, which findMarker's equality check relies on.
        location.setLatLng(HotspotUtils.roundLatLng(new LatLng(location.latitude, location.longitude)));

        // Create a new location for distance measurement only.
        Location rnd = new Location("");
        rnd.setLatitude(location.latitude);
        rnd.setLongitude(location.longitude);

        com.google.android.gms.maps.model.MarkerOptions marker = new com.google.android.gms.maps.model.MarkerOptions();
        marker.position(location.getLatLng());
        marker.title(location.location_name);
        // The snippet shows the distance from the saved device location to this point, measured in
        // meters by distanceTo and formatted by MessageFormatter. That saved location must not be
        // null.
        marker.snippet(MessageFormatter.formatDistance(contextRef.get(), HotspotUtils.getSavedLocation(contextRef.get()).distanceTo(rnd)));

        temporaryMarker = map.addMarker(marker);
        temporaryMarker.setTag(status);
        // Built before either list grows, so the new marker and circle land at the same index.
        Circle circle = addRadiusCircle(location);
        markers.add(temporaryMarker);
        markerCircles.add(circle);
        // refreshMarker resets the tag from location.status, so the status argument itself only
        // decides whether the click below runs. location.status must be a valid index into
        // LocationStatus.values().
        refreshMarker(temporaryMarker, location);
        if (status == HotspotUtils.LocationStatus.TEMPORARY) {
            // A temporary location is selected at once through the stored click listener, which
            // needs setupMap to have run.
            markerClickListener.onMarkerClick(temporaryMarker);
        }

        // Cleared so later calls don't remove the marker and circle just added.
        temporaryMarker = null;
        radiusCircle = null;
    }

    /**
     * The flag only chooses the branch; nothing is cleared here. With a location, it is added as
     * ACTIVE. Otherwise saved locations are loaded and each is added as it arrives, with status 1
     * as ACTIVE and anything else as INACTIVE.
     */
    public void onCurrentLocation(boolean clearPreviousMarkers, Location currentLocation) {
        if (clearPreviousMarkers && currentLocation != null) {
            lastLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            addLocation(new LocationData(currentLocation, LocationStatus.ACTIVE.getValue()), HotspotUtils.LocationStatus.ACTIVE);
        } else {
            Set<String> filterWords = new HashSet<>();
            filterWords.add(String.valueOf(MainServiceThread.FILTER_NONE));
            LocationListLoader.loadLocations(contextRef.get(), new LocationDataListener() {
                @Override
                public void onLocationData(LocationData location) {
                    lastLatLng = new LatLng(location.latitude, location.longitude);
                    addLocation(location, location.status == 1 ? HotspotUtils.LocationStatus.ACTIVE : HotspotUtils.LocationStatus.INACTIVE);
                }
            }, false);
        }
    }

    /**
     * Popup width is the screen width minus 20 dp; for example, 1080 px on a density-3 screen
     * gives 1080 - 60 = 1020 px. Each popup event first changes the LocationData and persists it
     * through HotspotUtils or TabbedActivity where needed, then hands it to getPopupListener() to
     * update the map.
     */
    public void showLocationPopup(Activity activity, View parentView, Marker targetMarker, LocationData targetLocation, boolean showClearButton, PopupWindow.OnDismissListener dismissListener) {
        if (activity.isFinishing()) return;

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        int popupMargin = DimensionUtils.dpToPx(activity, 20f);

        // make a new layout for the popup
        View layout = activity.getLayoutInflater().inflate(R.layout.single_location_popup, null);
        LocationPopup popup = new LocationPopup(layout, screenWidth - popupMargin, ViewGroup.LayoutParams.WRAP_CONTENT, targetLocation, true, activity, showClearButton);
        popup.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
        popup.setPopupListener(new LocationPopupListener() {
            @Override
            public void onRadiusChanged(LocationData location, float radius, boolean save) {
                location.radius = radius;
                // The map circle changes right away, while persisting happens only when save is
                // set and the status is not 2.
                if (getPopupListener() != null)
                    getPopupListener().onRadiusChanged(location, radius, save);

                if (save && location.status != 2) {
                    ExtendedStringListener listener = new ExtendedStringListener() {
                        @Override
                        public void onStringChanged(String value) {
                        }

                        @Override
                        public void onStringSelected(String value) {
                        }
                    };
                    HotspotUtils.setRadius(activity, location, listener);
                }
            }

            @Override
            public void onStatusChanged(LocationData location, boolean isActive) {
                // The map is refreshed only once HotspotUtils reports back through
                // onStringSelected, not straight after the status change.
                location.status = isActive ? 1 : 0;

                ExtendedStringListener listener2 = new ExtendedStringListener() {
                    @Override
                    public void onStringChanged(String value) {
                    }

                    @Override
                    public void onStringSelected(String value) {
                        if (getPopupListener() != null)
                            getPopupListener().onStatusChanged(location, isActive);
                    }
                };
                HotspotUtils.setLocationStatus(activity, location, isActive, listener2);
            }

            @Override
            public void onRemoved(LocationData location) {
                // The tag set by addLocation and refreshMarker decides the path. A stored location
                // goes through the confirmation dialog, whose onStringSelected removes it, while a
                // temporary one is removed at once.
                boolean isTemporary = ((LocationStatus) targetMarker.getTag()) == LocationStatus.TEMPORARY;
                if (!isTemporary) {
                    ExtendedStringListener listener3 = new ExtendedStringListener() {
                        @Override
                        public void onStringChanged(String value) {
                        }

                        @Override
                        public void onStringSelected(String value) {
                            if (getPopupListener() != null)
                                getPopupListener().onRemoved(location);
                        }
                    };
                    HotspotUtils.showRemoveDialog(activity, new LocationData(targetMarker), listener3);
                } else if (getPopupListener() != null)
                    getPopupListener().onRemoved(location);
                // The popup closes in both cases, even before the dialog is answered.
                popup.dismiss();
            }

            @Override
            public void onDismissed() {
                if (dismissListener != null)
                    dismissListener.onDismiss();
            }

            @Override
            public void onSaved(LocationData location) {
                // Saving makes the location active and rounds it again, so its marker is still
                // found by exact coordinates.
                location.status = HotspotUtils.LocationStatus.ACTIVE.getValue();
                location.setLatLng(HotspotUtils.roundLatLng(new LatLng(location.latitude, location.longitude)));

                TabbedActivity.saveLocationData(activity, location);
                if (getPopupListener() != null)
                    getPopupListener().onSaved(location);
            }

            @Override
            public void onShared(LocationData location) {
                HotspotUtils.shareHotspot(activity, location);
            }
        });
    }

    /**
     * Selects the location as a tap would, then jumps the camera without animation at zoom 11.5.
     * Returns false when no marker matches or setupMap has not yet installed the click listener.
     */
    public boolean focusLocation(LocationData location) {
        Marker targetMarker = findMarker(location);

        if (targetMarker == null || markerClickListener == null)
            return false;

        markerClickListener.onMarkerClick(targetMarker);
        moveCamera(location.getLocation(), false, null);
        return true;
    }

    public void observeCameraIdle() {
        getMap().setOnCameraIdleListener(new com.google.android.gms.maps.GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                LatLng latLng = getCameraCenter();
                // Visible radius converted to km and clamped to between 1 and 1500 km by
                // RadiusUtils.
                double radius = RadiusUtils.clampRadius(getVisibleRadius() / 1000d, 1, 1500);

                // Query again only when the camera leaves the previously queried area.
                if (!isWithinRange(latLng, lastQueryCenter, Math.min(lastQueryRadius, radius))) {
                    // The map listener is told to clear before the new query's results start to
                    // arrive.
                    if (mapListener != null)
                        mapListener.onMapCleared();

                    startFeedQuery(getCameraCenter(), radius);

                    lastQueryCenter = latLng;
                    lastQueryRadius = radius;
                }
            }
        });
    }

    public void disableMyLocation() {
        // Switches the layer off only when PermissionHelper reports location permission.
        if (PermissionHelper.checkLocationPermission(contextRef.get(), 101)) {
            map.setMyLocationEnabled(false);
        }
    }

    /**
     * Removes the old pair and draws a new one from the current data; the add runs even when no
     * old marker was found.
     */
    public void updateLocation(LocationData location) {
        removeLocation(location);
        addLocation(location, location.status == 1 ? HotspotUtils.LocationStatus.ACTIVE : HotspotUtils.LocationStatus.INACTIVE);
    }

    public void refreshMarker(Marker targetMarker, LocationData location) {
        // A null marker is looked up from the location, and the method stops quietly if none is
        // found.
        if (targetMarker == null) {
            targetMarker = findMarker(location);
        }

        if (targetMarker == null) return;

        int index = indexOfMarker(targetMarker);
        if (index == -1) return;

        Circle targetCircle = markerCircles.get(index);
        targetCircle.setCenter(location.getLatLng());
        // A null radius means 2000 m; otherwise km are converted to meters.
        targetCircle.setRadius(location.radius == null ? 2000 : HotspotUtils.kmToMeters(location.radius));

        // The tag is the LocationStatus at index location.status, so the status must be a valid
        // index.
        LocationStatus status = HotspotUtils.LocationStatus.values()[location.status];
        targetMarker.setTag(status);

        int fillColor, strokeColor;
        // Active and inactive each get their own icon and colors; any other status gets the red
        // temporary style.
        if (location.status == HotspotUtils.LocationStatus.ACTIVE.getValue()) {
            targetMarker.setIcon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(loadMarkerBitmap(contextRef.get(), R.drawable.map_marker_active)));
            strokeColor = androidx.core.content.ContextCompat.getColor(contextRef.get(), R.color.map_marker_active_stroke);
            fillColor = androidx.core.content.ContextCompat.getColor(contextRef.get(), R.color.map_marker_active_fill);
        } else if (location.status == HotspotUtils.LocationStatus.INACTIVE.getValue()) {
            targetMarker.setIcon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(loadMarkerBitmap(contextRef.get(), R.drawable.map_marker_inactive)));
            strokeColor = androidx.core.content.ContextCompat.getColor(contextRef.get(), R.color.map_marker_inactive_stroke);
            fillColor = androidx.core.content.ContextCompat.getColor(contextRef.get(), R.color.map_marker_inactive_fill);
        } else {
            targetMarker.setIcon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(loadMarkerBitmap(contextRef.get(), R.drawable.map_marker_red)));
            strokeColor = androidx.core.content.ContextCompat.getColor(contextRef.get(), R.color.map_marker_temporary_stroke);
            fillColor = androidx.core.content.ContextCompat.getColor(contextRef.get(), R.color.map_marker_temporary_fill);
        }

        targetCircle.setStrokeColor(strokeColor);
        // Only the fill's RGB is kept; alpha is forced to 100 so every circle has the same
        // translucency.
        targetCircle.setFillColor(Color.argb(100, Color.red(fillColor), Color.green(fillColor), Color.blue(fillColor)));
    }

    void addMapSuggestion(List<com.arlib.floatingsearchview.suggestions.model.SearchSuggestion> list) {
        // Inserted at the top with type 2, which the search callbacks read to tell it from place
        // predictions.
        list.add(0, createSuggestion("Choose from map", 2));
    }

    /**
     * Rounds the coordinates like addLocation, keeps the point in pendingLocations for redrawing
     * and draws a dot, with no circle and no entry in markers. The returned Location is the same
     * instance stored in the set.
     */
    public Location addTemporaryLocation(String title, LocationData location) {
        location.setLatLng(HotspotUtils.roundLatLng(new LatLng(location.latitude, location.longitude)));
        Location rnd = new Location("");
        rnd.setLatitude(location.latitude);
        rnd.setLongitude(location.longitude);
        pendingLocations.add(rnd);
        addLocationMarker(title, rnd);
        return rnd;
    }

    boolean isWithinRange(LatLng center, LatLng cameraCenter, double maxRadiusKm) {
        // No previous center or a zero radius counts as out of range, which forces a new query.
        if (cameraCenter == null || maxRadiusKm == 0) return false;

        Location radiusLoc = new Location("");
        radiusLoc.setLatitude(center.latitude);

        // distanceTo gives meters; for example, 5000 m is 5 km, and a distance equal to
        // maxRadiusKm still counts as within range.
        float distance = HotspotUtils.toLocation(center).distanceTo(HotspotUtils.toLocation(cameraCenter));
        return !(distance / 1000 > maxRadiusKm);
    }

    void fetchSuggestions(String text) {
        // Each call builds a new client and session token and asks for city predictions matching
        // the text.
        PlacesClient placesClient = Places.createClient(contextRef.get());
        AutocompleteSessionToken token = AutocompleteSessionToken.newInstance();

        RectangularBounds bounds = RectangularBounds.newInstance(
                new LatLng(-33.880490, 151.184363),
                new LatLng(-33.858754, 151.229596));

        FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                .setTypeFilter(TypeFilter.CITIES)
                .setSessionToken(token)
                .setQuery(text)
                .build();

        // Only each prediction's primary text is kept, and results or failures go to
        // searchCallback if one is set. The listeners run when the task completes, after this
        // method has returned.
        placesClient.findAutocompletePredictions(request)
                .addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<FindAutocompletePredictionsResponse>() {
                    @Override
                    public void onSuccess(FindAutocompletePredictionsResponse findAutocompletePredictionsResponse) {
                        ArrayList<String> matches = new ArrayList<>();
                        for (AutocompletePrediction prediction : findAutocompletePredictionsResponse.getAutocompletePredictions()) {
                            matches.add(prediction.getPrimaryText(null).toString());
                        }

                        if (getSearchCallback() != null)
                            getSearchCallback().onSuggestionsReady(matches);
                    }
                })
                .addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (getSearchCallback() != null)
                            getSearchCallback().onSearchFailed(e);
                    }
                });
    }

    public SearchCallback getSearchCallback() {
        return searchCallback;
    }

    public com.google.android.gms.maps.GoogleMap getMap() {
        return map;
    }

    public LocationPopupListener getPopupListener() {
        // Created lazily once and reused; it applies popup changes to the map, and
        // showLocationPopup forwards each event to it after its own handling.
        if (popupListener == null) {
            popupListener = new LocationPopupListener() {
                @Override
                public void onRadiusChanged(LocationData location, float radius, boolean save) {
                    // Only the matching marker's circle is resized, from km to meters; nothing is
                    // persisted here.
                    location.radius = radius;

                    Marker marker = findMarker(location);
                    if (marker == null) return;

                    int index = indexOfMarker(marker);
                    if (index == -1) return;

                    Circle circle = markerCircles.get(index);
                    circle.setRadius(HotspotUtils.kmToMeters(radius));
                }

                @Override
                public void onStatusChanged(LocationData location, boolean isActive) {
                    refreshMarker(null, location);
                }

                @Override
                public void onRemoved(LocationData location) {
                    // Removes the marker and circle pair, then tells the map listener through
                    // onMapReady.
                    removeLocation(location);
                    if (mapListener != null)
                        mapListener.onMapReady();
                }

                @Override
                public void onSaved(LocationData location) {
                    // The map listener hears of the saved location before the marker is restyled
                    // to the active look.
                    if (mapListener != null)
                        mapListener.onMapLocation(location);

                    refreshMarker(null, location);
                }

                @Override
                public void onDismissed() {

                }

                @Override
                public void onShared(LocationData currentLocation) {

                }
            };
        }
        return popupListener;
    }

    Marker findMarker(LocationData location) {
        // Prefers the marker already stored on the LocationData. Otherwise it needs exact double
        // equality with a marker's position, which holds because addLocation rounds before
        // placing. On no match it shows a toast and returns null.
        if (location.getMarker() != null)
            return location.getMarker();

        Marker targetMarker = null;
        for (Marker marker : markers) {
            LatLng mLatLng = marker.getPosition();
            if (mLatLng.latitude == location.latitude && mLatLng.longitude == location.longitude) {
                targetMarker = marker;
                break;
            }
        }

        if (targetMarker == null) {
            Toast.makeText(contextRef.get(), "Target marker could not be identified.", Toast.LENGTH_SHORT).show();
        }
        return targetMarker;
    }

    int indexOfMarker(Marker marker) {
        // Tries the list's own lookup first, then falls back to the first marker at exactly the
        // same position; -1 means neither found it.
        int index = markers.indexOf(marker);

        if (index == -1) {
            for (int i = 0; i < markers.size(); i++) {
                if (marker.getPosition().latitude == markers.get(i).getPosition().latitude &&
                        marker.getPosition().longitude == markers.get(i).getPosition().longitude) {
                    return i;
                }
            }

            return -1;
        }

        return index;
    }

    /**
     * Wraps text and type in an anonymous suggestion; getBody supplies the text that
     * searchLocation geocodes.
     */
    com.arlib.floatingsearchview.suggestions.model.SearchSuggestion createSuggestion(String text, int type) {
        return new com.arlib.floatingsearchview.suggestions.model.SearchSuggestion() {
            @Override
            public String getBody() {
                return text;
            }

            @Override
            public int describeContents() {
                return type;
            }

            @Override
            public void writeToParcel(Parcel parcel, int i) {

            }
        };
    }

    void onFeedLocationAdded(String key, com.firebase.geofire.GeoLocation snapshot) {
        // Keys already seen are skipped, so repeated entry events across queries add only one dot
        // per key. The key is passed as the title.
        if (loadedFeedKeys.contains(key)) return;

        loadedFeedKeys.add(key);

        LocationData location = new LocationData();
        location.latitude = snapshot.latitude;
        location.longitude = snapshot.longitude;

        addTemporaryLocation(key, location);
    }

    public void moveToCurrentLocation() {
        // Jumps to the saved location at once, then again when TabbedActivity reports a fresh one,
        // both without animation at zoom 11.5.
        Location currentLocation = HotspotUtils.getSavedLocation(contextRef.get());
        moveCamera(currentLocation, false, 11.5f);
        TabbedActivity.requestLocationUpdate(new LocationListener2() {
            @Override
            public void onLocationChanged(Location location) {
                moveCamera(location, false, 11.5f);
            }
        }, contextRef.get());
    }

    public void moveCamera(Location location, boolean animate, Float zoom) {
        // A null zoom means 11.5; animate chooses animateCamera over an instant moveCamera.
        LatLng target = new LatLng(location.getLatitude(), location.getLongitude());
        if (animate)
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(target, zoom == null ? 11.5f : zoom));
        else
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(target, zoom == null ? 11.5f : zoom));
    }

    public void clearMarkers() {
        // map.clear() also removes feed dots and every circle. pendingLocations and loadedFeedKeys
        // are kept, so redrawPendingLocations can restore the dots, and keys already seen are not
        // added again by onFeedLocationAdded.
        map.clear();
        markers.clear();
        markerCircles.clear();
    }

    /**
     * Receives the Places prediction texts, or the failure, from fetchSuggestions.
     */
    interface SearchCallback {
        void onSuggestionsReady(ArrayList<String> suggestions);

        void onSearchFailed(Exception e);
    }

    /**
     * Told when a tracked marker is tapped, with LocationData built from its marker and circle,
     * and when the "Choose from map" suggestion clears the selection.
     */
    public interface SelectionListener {
        /**
         * Marker taps handled in this class always pass true for pingMap.
         */
        void onLocationSelected(Marker targetMarker, LocationData targetLocation, boolean pingMap);

        void onSelectionCleared();
    }
}
