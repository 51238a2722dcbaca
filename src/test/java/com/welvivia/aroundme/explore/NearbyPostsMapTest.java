package com.welvivia.aroundme.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;

import androidx.fragment.app.Fragment;
import androidx.startup.AppInitializer;
import androidx.viewpager.widget.ViewPager;
import androidx.work.WorkManagerInitializer;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.feed.MapsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The explore tab's map marks a post near the device and none far away. */
@RunWith(RobolectricTestRunner.class)
public class NearbyPostsMapTest {

    @Test
    public void mapMarksNearPostsOnly() throws Exception {
        AppTestSupport.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        AppTestSupport.startRestServer();
        AppTestSupport.seedAroundInfo();
        AppInitializer.getInstance(app).initializeComponent(WorkManagerInitializer.class);
        AppTestSupport.signIn("+12015550123");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.8566);
        here.setLongitude(2.3522);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        ExploreTestSupport.post("u-a", "near", 48.86, 2.35);
        ExploreTestSupport.post("u-a", "far", 45.764, 4.8357);

        TabbedActivity tabs = Robolectric.buildActivity(TabbedActivity.class).setup().get();
        ((ViewPager) tabs.findViewById(R.id.container)).setCurrentItem(TabbedActivity.nearbyTab);
        assertTrue(AppTestSupport.idleUntil(() -> tabs.findViewById(R.id.hostspotsButton) != null, 5000));
        tabs.findViewById(R.id.hostspotsButton).performClick();
        MapsFragment[] maps = new MapsFragment[1];
        assertTrue(AppTestSupport.idleUntil(() -> (maps[0] = find(tabs.getSupportFragmentManager().getFragments())) != null && maps[0].mapReady, 5000));
        GoogleMap[] map = new GoogleMap[1];
        maps[0].mapView.getMapAsync(m -> map[0] = m);

        // The markers the map view draws, each at its icon's centre (the feed dots' anchor).
        List<Point> drawn = new ArrayList<>();
        Canvas screen = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap icon, float left, float top, Paint paint) {
                drawn.add(new Point(Math.round(left + icon.getWidth() / 2f), Math.round(top + icon.getHeight() / 2f)));
            }
        };
        assertTrue(AppTestSupport.idleUntil(() -> {
            drawn.clear();
            maps[0].mapView.draw(screen);
            return !drawn.isEmpty();
        }, 8000));
        AppTestSupport.idleUntil(() -> false, 500);
        drawn.clear();
        maps[0].mapView.draw(screen);
        assertEquals(List.of(map[0].getProjection().toScreenLocation(new LatLng(48.86, 2.35))), drawn);
    }

    static MapsFragment find(List<Fragment> fragments) {
        for (Fragment f : fragments) {
            if (f instanceof MapsFragment) return (MapsFragment) f;
            MapsFragment inner = find(f.getChildFragmentManager().getFragments());
            if (inner != null) return inner;
        }
        return null;
    }
}
