package com.welvivia.aroundme.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.LocationsNearByPlaceWindow;
import com.welvivia.aroundme.LocationsWindowActivity_New;
import com.welvivia.aroundme.OtherClasses.DataTypes.LocationData;
import com.welvivia.aroundme.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

/** The places around the device are listed, and a tapped one goes back to the caller. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FixedGeocoder.class)
public class PickNearbyPlaceTest {

    static Address place(String name, double lat, double lng) {
        Address a = new Address(Locale.FRANCE);
        a.setFeatureName(name);
        a.setLatitude(lat);
        a.setLongitude(lng);
        return a;
    }

    static void start() {
        AppTestSupport.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        AppTestSupport.seedAroundInfo();
        AppTestSupport.signIn("+12015550123");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.8566);
        here.setLongitude(2.3522);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        FixedGeocoder.addresses = List.of(place("Cafe Near", 48.8567, 2.3523), place("Museum Far", 48.8606, 2.3376));
    }

    /** Taps the second row shown in list and answers the place the activity returned. */
    static String tapSecondRow(RecyclerView list, Activity activity) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View row = list.getChildAt(1);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return ((LocationData) shadow.getResultIntent().getSerializableExtra("location")).location_name;
    }

    @Test
    public void tappedPlaceIsReturned() {
        start();
        LocationsNearByPlaceWindow window = Robolectric.buildActivity(LocationsNearByPlaceWindow.class).setup().get();
        RecyclerView list = window.findViewById(R.id.rView);
        assertTrue(AppTestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 2, 5000));
        // Least likely first: the nearest place is last.
        assertEquals("Cafe Near", tapSecondRow(list, window));
    }

    @Test
    public void chatPickerReturnsATappedNearbyPlace() {
        start();
        ShadowChoreographer.setPaused(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationsWindowActivity_New.class).putExtra("selection", true);
        LocationsWindowActivity_New picker = Robolectric.buildActivity(LocationsWindowActivity_New.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        picker.findViewById(R.id.locationSwitchText).performClick();
        RecyclerView list = picker.findViewById(R.id.rView);
        // Paused frames run as time passes.
        assertTrue(AppTestSupport.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return list.getAdapter().getItemCount() == 2;
        }, 5000));
        // Opening the search shows the switched list whole.
        shadowOf(picker).getOptionsMenu().findItem(R.id.action_search_location).expandActionView();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Cafe Near", tapSecondRow(list, picker));
    }
}
