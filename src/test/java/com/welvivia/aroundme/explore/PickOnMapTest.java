package com.welvivia.aroundme.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Point;
import android.location.Address;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.MapsActivity;
import com.welvivia.aroundme.OtherClasses.DataTypes.LocationData;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.Views.popup.LocationPopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

/** A geo: link shows its place on the map; a long press places the geocoded spot, tapping it and sharing returns it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FixedGeocoder.class)
public class PickOnMapTest {

    static void touch(View view, float x, float y, long holdMs) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void geoLinkOpensTheMapAtThePlace() {
        Application app = start();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:45.764,4.8357?z=10"));
        assertEquals(MapsActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, link).setup().get();
        SupportMapFragment fragment = (SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map);
        View mapView = fragment.getView();
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        assertTrue(AppTestSupport.idleUntil(() -> map[0] != null && mapView.getWidth() > 0, 3000));
        // the linked place is marked: tapping it opens its popup
        Point spot = map[0].getProjection().toScreenLocation(new LatLng(45.764, 4.8357));
        touch(mapView, spot.x, spot.y, 10);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup instanceof LocationPopup && popup.isShowing());
    }

    static Application start() {
        AppTestSupport.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        AppTestSupport.seedAroundInfo();
        AppTestSupport.signIn("+12015550123");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Address lyon = new Address(Locale.FRANCE);
        lyon.setLocality("Lyon");
        lyon.setCountryName("France");
        lyon.setLatitude(45.764);
        lyon.setLongitude(4.8357);
        FixedGeocoder.addresses = List.of(lyon);
        return app;
    }

    @Test
    public void longPressedPlaceIsSharedBack() {
        Application app = start();
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, new Intent(app, MapsActivity.class).putExtra("selection", true)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        SupportMapFragment fragment = (SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map);
        View mapView = fragment.getView();
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        assertTrue(AppTestSupport.idleUntil(() -> map[0] != null && mapView.getWidth() > 0, 3000));

        touch(mapView, mapView.getWidth() / 2f, mapView.getHeight() / 2f, 1500);
        Point spot = map[0].getProjection().toScreenLocation(new LatLng(45.764, 4.8357));
        touch(mapView, spot.x, spot.y, 10);
        assertTrue(maps.findViewById(com.google.android.material.R.id.snackbar_action).performClick());

        assertEquals(Activity.RESULT_OK, shadowOf(maps).getResultCode());
        LocationData picked = (LocationData) shadowOf(maps).getResultIntent().getSerializableExtra("location");
        assertEquals(45.764, picked.latitude, 1e-6);
        assertEquals(4.8357, picked.longitude, 1e-6);
    }
}
