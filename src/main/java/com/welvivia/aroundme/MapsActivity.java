/*
 * Shows a Google map for browsing, sharing or showing a single place, depending on the extras in
 * the launching intent. onCreate reads the mode flags and requests the map fragment
 * asynchronously, while onStart and onStop connect and disconnect a Play services client.
 * onMapReady builds the MapMarkerManager and routes marker selections to one of three actions. The
 * first current-location update is sent once, by whichever of onConnected and onMapReady runs
 * last, because it needs both a connected client and a controller. An incoming view intent
 * carrying coordinates adds a marker at that point.
 */
package com.welvivia.aroundme;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentActivity;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.snackbar.Snackbar;
import com.welvivia.aroundme.OtherClasses.DataTypes.LocationData;
import com.welvivia.aroundme.map.nearby.MapMarkerManager;
import com.welvivia.aroundme.util.MessageFormatter;
import com.welvivia.aroundme.util.NetworkUtils;

import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

public class MapsActivity extends FragmentActivity implements
        OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<Status> {

    private GoogleMap map;

    /**
     * Set from the "selection" extra; when true, picking a marker offers to return the place to
     * the calling activity.
     */
    boolean selectionMode;
    /**
     * Set from the "singlelocation" extra; when true, picking a marker offers to open it in an
     * external maps app.
     */
    boolean singleLocationMode = false;
    /**
     * Guards the one-time current-location call, so later reconnections after onStart do not move
     * the camera again.
     */
    boolean initialLocationSent = false;
    /**
     * Optional location passed in under "singleloc"; forwarded to the controller with the
     * single-location flag on the first connection.
     */
    Location pickedLocation;
    MapMarkerManager mapController;
    CoordinatorLayout snackbarParent;
    private GoogleApiClient apiClient;

    /**
     * Builds the client only once, with this activity as both connection and failure listener and
     * with the location services API attached.
     */
    private void buildApiClient()
    {
        if (apiClient == null)
        {
            final GoogleApiClient.Builder builder = new GoogleApiClient.Builder( this );
            builder.addConnectionCallbacks( this );
            builder.addOnConnectionFailedListener( this );

            builder.addApi( com.google.android.gms.location.LocationServices.API );
            apiClient = builder.build();
        }
    }

    @Override
    public void onConnected( @Nullable Bundle bundle_ )
    {
        // Skipped while the map is not ready yet; onMapReady then calls this again if the client
        // is already connected by that time.
        if (!initialLocationSent && mapController != null) {
            mapController.onCurrentLocation(singleLocationMode, pickedLocation);
            initialLocationSent = true;
        }
    }

    @Override
    public void onConnectionSuspended( int i_ )
    {
    }

    @Override
    public void onConnectionFailed( @NonNull ConnectionResult connectionResult_ )
    {
    }

    @Override
    public void onMapReady( GoogleMap map_ )
    {
        map = map_;
        // The controller holds the activity through a weak reference, so it does not keep the
        // activity alive past its lifecycle.
        mapController = new MapMarkerManager(new WeakReference<>(this), null);
        mapController.setupMap(map);
        mapController.setupSearchView(((FloatingSearchView) findViewById(R.id.floating_search_view)));
        mapController.initPlaces( true );
        mapController.moveToCurrentLocation();
        mapController.setSelectionListener( new MapMarkerManager.SelectionListener() {
            @Override
            public void onLocationSelected( Marker marker_, LocationData locationData_, boolean fromMap_ )
            {
                // Selection mode is checked before single-location mode, so if both extras are
                // true the share snackbar wins.
                if (selectionMode) {
                    showShareSnackbar(marker_);
                } else if (singleLocationMode) {
                    showInMapsSnackbar(marker_);
                } else {
                    mapController.showLocationPopup(MapsActivity.this, findViewById(R.id.defaultFrame), marker_, locationData_, fromMap_, null);
                }
            }

            @Override
            public void onSelectionCleared()
            {

            }
        } );
        mapController.observeCameraIdle();
        // Covers the case where the client connected before the map was ready, when the earlier
        // onConnected call returned without doing anything.
        if (apiClient != null && apiClient.isConnected()) {
            onConnected(null);
        }

        Toast.makeText( this,
                getApplicationContext().getString(
                        R.string.map_long_press_warning ),
                Toast.LENGTH_LONG ).show();

        // The request is made only when neither fine nor coarse location is granted, and only on
        // API level M and above, which have runtime permissions; 10 is the request code.
        if( androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
                requestPermissions(new String[]{ android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION},  10);
        }

        // check opened links
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            if (getIntent().getData() != null) {
                // The data string is split by position, assuming the "scheme:lat,lng?query" form
                // of a geo URI. For example, "geo:12.5,45.25?z=10" gives 12.5 from the text
                // between ':' and the first ',', and 45.25 from the text after the first ',' up to
                // the '?'.
                String llatString = getIntent().getData().toString();
                try {
                    double lat = Double.parseDouble(llatString.split(":")[1].split(",")[0]);
                    double lng = Double.parseDouble(llatString.split(",")[1].split(Pattern.quote("?"))[0]);
                    LatLng latLng = new LatLng(lat, lng);
                    mapController.addLocationAt(latLng);
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    // link not in the expected form; no marker is added
                }
            }
        }
    }

    /**
     * Shows the marker title in an indefinite snackbar whose action opens the marker position in
     * an external viewer through the URL that MessageFormatter builds.
     */
    public void showInMapsSnackbar( Marker marker_ ) {
        final Marker marker = marker_;
        Snackbar snackbar = Snackbar.make(
                snackbarParent, marker_.getTitle(),
                Snackbar.LENGTH_INDEFINITE )
                .setAction( R.string.show_in_maps,
                        new View.OnClickListener() {

                            @Override
                            public void onClick( View v_ )
                            {

                                LocationData locData = new LocationData();
                                locData.location_name = marker.getTitle();
                                locData.status = 1;
                                locData.latitude = marker.getPosition().latitude;
                                locData.longitude = marker.getPosition().longitude;

                                Intent intent = new Intent(
                                        Intent.ACTION_VIEW, Uri.parse(MessageFormatter.mapsUrl(locData.latitude, locData.longitude)));
                                startActivity( intent );
                            }
                        } );

        View snackbarView = snackbar.getView();
        TextView textView = (TextView) snackbarView
                .findViewById( R.id.snackbar_text );
        textView.setTextColor( Color.WHITE );

        snackbar.show();

    }

    /**
     * The snackbar action returns the marker as a LocationData under the "location" extra with
     * RESULT_OK, then finishes, ending the selection flow.
     */
    public void showShareSnackbar( Marker marker_ ) {
        final Marker marker = marker_;
        Snackbar snackbar = Snackbar.make(
                snackbarParent, getApplicationContext().getString(
                        R.string.share_with_content, " " + marker_.getTitle() + " ?" ),
                Snackbar.LENGTH_INDEFINITE )
                .setAction( R.string.share,
                        new View.OnClickListener() {

                            @Override
                            public void onClick( View v_ )
                            {
                                LocationData locData = new LocationData();
                                locData.location_name = marker.getTitle();
                                locData.status = 1;
                                locData.latitude = marker.getPosition().latitude;
                                locData.longitude = marker.getPosition().longitude;

                                Intent intent = new Intent();

                                intent.putExtra("location", locData);
                                MapsActivity.this.setResult(Activity.RESULT_OK, intent);
                                MapsActivity.this.finish();
                            }
                        } );

        View snackbarView = snackbar.getView();
        TextView textView = (TextView) snackbarView
                .findViewById( R.id.snackbar_text );
        textView.setTextColor( Color.WHITE );

        snackbar.show();

    }

    @Override
    protected void onCreate( Bundle savedInstanceState_ )
    {
        // Built before anything else so that apiClient is never null when onStart calls connect.
        buildApiClient();
        super.onCreate( savedInstanceState_ );
        setContentView( R.layout.maps_activity );

        selectionMode = getIntent().getBooleanExtra( "selection",
                false );
        singleLocationMode = getIntent().getBooleanExtra( "singlelocation",
                false );
        pickedLocation = getIntent().getParcelableExtra(
                "singleloc" );

        snackbarParent = ( CoordinatorLayout ) findViewById( R.id.defaultFrame );
        // When Play services are missing, the map is never requested, so onMapReady never runs and
        // the controller stays null.
        boolean servicesAvailable = NetworkUtils.checkPlayServices( this );
        if (servicesAvailable) {
            SupportMapFragment fragment = ( SupportMapFragment )
                    getSupportFragmentManager().findFragmentById( R.id.map );
            fragment.getMapAsync( this );
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        apiClient.connect();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        apiClient.disconnect();
    }

    @Override
    public void onResult( @NonNull Status status_ )
    {
    }
}
