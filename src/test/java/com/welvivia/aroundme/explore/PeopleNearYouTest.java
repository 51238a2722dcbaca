package com.welvivia.aroundme.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.firebase.database.FirebaseDatabase;
import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.OtherClasses.DataTypes.PeopleNearData;
import com.welvivia.aroundme.PeopleNearYou;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.adapters.PeopleNearAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** People placed near the device's location are listed, one far away is not; with nobody near the empty state shows. */
@RunWith(RobolectricTestRunner.class)
public class PeopleNearYouTest {

    static void placeUser(String uid, String name, double lat, double lng) {
        Map<String, Object> status = new HashMap<>();
        status.put("status", "online");
        status.put("timestamp", System.currentTimeMillis());
        Map<String, Object> profile = new HashMap<>();
        profile.put("user_id", uid);
        profile.put("user_name", name);
        profile.put("online_status", status);
        FirebaseDatabase.getInstance().getReference("user_profile").child(uid).setValue(profile);
        new GeoFire(FirebaseDatabase.getInstance().getReference("user_location")).setLocation(uid, new GeoLocation(lat, lng));
    }

    /** Places the device in Paris and someone in Lyon. */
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
        placeUser("u-far", "Lee Far", 45.7640, 4.8357);
    }

    @Test
    public void listsPeopleNearTheDeviceOnly() {
        start();
        placeUser("u-near", "Nell Near", 48.8600, 2.3500);
        PeopleNearYou screen = Robolectric.buildActivity(PeopleNearYou.class).setup().get();
        PeopleNearAdapter adapter = (PeopleNearAdapter) ((RecyclerView) screen.findViewById(R.id.rViewPeopleNear)).getAdapter();
        // The search starts once the opening animation has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(AppTestSupport.idleUntil(() -> adapter.people.size() > 0, 5000));
        // Later rounds only widen the search while nobody is listed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

        List<String> names = new ArrayList<>();
        for (PeopleNearData person : adapter.people) names.add(person.userData.user_name);
        assertEquals(List.of("Nell Near"), names);
    }

    @Test
    public void showsTheEmptyStateWithNobodyNear() {
        start();
        PeopleNearYou screen = Robolectric.buildActivity(PeopleNearYou.class).setup().get();
        // Three rounds of 10 s widen the search before it gives up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.noItemsAvailable).getVisibility());
        assertEquals(screen.getString(R.string.no_nearbypeople_available), ((TextView) screen.findViewById(R.id.nofeedText)).getText().toString());
    }
}
