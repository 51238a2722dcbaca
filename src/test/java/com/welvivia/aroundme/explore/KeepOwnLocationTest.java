package com.welvivia.aroundme.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;

import androidx.startup.AppInitializer;
import androidx.viewpager.widget.ViewPager;
import androidx.work.WorkManagerInitializer;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.helpers.locale.HotspotUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Locale;

/** The feed tab geocodes the device's place, keeps it and publishes it through GeoFire. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FixedGeocoder.class)
public class KeepOwnLocationTest {

    @Test
    public void feedTabKeepsAndPublishesTheDevicePlace() throws Exception {
        AppTestSupport.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        AppTestSupport.startRestServer();
        AppTestSupport.seedAroundInfo();
        AppInitializer.getInstance(app).initializeComponent(WorkManagerInitializer.class);
        String me = AppTestSupport.signIn("+12015550123");
        ExploreTestSupport.user(me, "Me Myself", null);
        UserWholeData self = new UserWholeData();
        self.user_id = me;
        self.user_name = "Me Myself";
        self.type = 1;
        TabbedActivity.saveUserData(app, self, null, true, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.8566);
        here.setLongitude(2.3522);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Address paris = new Address(Locale.FRANCE);
        paris.setLocality("Paris");
        paris.setCountryName("France");
        FixedGeocoder.addresses = List.of(paris);
        // SetProfile keeps the place unnamed at registration, before the geocoder answers.
        HotspotUtils.saveLocation(app, here, null);

        TabbedActivity tabs = Robolectric.buildActivity(TabbedActivity.class).setup().get();
        ((ViewPager) tabs.findViewById(R.id.container)).setCurrentItem(TabbedActivity.feedsTab);
        assertTrue(AppTestSupport.idleUntil(() -> "Paris, France".equals(HotspotUtils.getSavedLocation(app).getProvider()), 5000));

        Object[] published = new Object[1];
        FirebaseDatabase.getInstance().getReference("user_location").child(me).child("l").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                published[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        assertTrue(AppTestSupport.idleUntil(() -> published[0] != null, 2000));
        assertEquals(List.of(48.8566, 2.3522), published[0]);
    }
}
