package com.welvivia.aroundme.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Point;
import android.location.Address;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.LocationsWindowActivity_New;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.data.LocalDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

/** A place long-pressed on the map is saved as a hotspot with its radius, switched off and on, and removed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FixedGeocoder.class)
public class HotspotTest {

    Application app = RuntimeEnvironment.getApplication();

    static MapView findMap(View view) {
        if (view instanceof MapView) return (MapView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                MapView found = findMap(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    static void touch(View view, Point at, long holdMs) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at.x, at.y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** status and radius of the stored hotspots. */
    String stored() {
        Cursor c = LocalDatabase.getHelper(app).getReadableDatabase().rawQuery("SELECT location_name, status, radius FROM location_data", null);
        StringBuilder rows = new StringBuilder();
        while (c.moveToNext()) rows.append(c.getString(0)).append(' ').append(c.getInt(1)).append(' ').append(c.getFloat(2)).append(';');
        c.close();
        return rows.toString();
    }

    @Test
    public void addsSwitchesAndRemovesAHotspot() throws InterruptedException {
        AppTestSupport.newProcess();
        AppTestSupport.seedAroundInfo();
        AppTestSupport.signIn("+12015550123");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Address place = new Address(Locale.FRANCE);
        place.setLocality("Lyon");
        place.setCountryName("France");
        place.setLatitude(45.764);
        place.setLongitude(4.8357);
        FixedGeocoder.addresses = List.of(place);

        // Frames run as time passes, so the list's endless shimmer cannot hold the looper.
        ShadowChoreographer.setPaused(true);
        LocationsWindowActivity_New screen = Robolectric.buildActivity(LocationsWindowActivity_New.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The saved places load off the main thread, and their result waits behind the next frame. With none
        // saved the hotspot tutorial shows; it must come before the remove dialog that is taken below.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertNotNull(ShadowDialog.getLatestDialog());
        MapView mapView = findMap(screen.getWindow().getDecorView());
        assertNotNull(mapView);
        GoogleMap[] map = {null};
        mapView.getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();

        touch(mapView, new Point(mapView.getWidth() / 2, mapView.getHeight() / 2), 1500);
        touch(mapView, map[0].getProjection().toScreenLocation(new LatLng(45.764, 4.8357)), 50);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertNotNull(popup);
        popup.getContentView().findViewById(R.id.location_popup_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lyon, France 1 2.0;", stored());
        assertEquals("2 km radius", ((TextView) popup.getContentView().findViewById(R.id.location_popup_radius_text)).getText().toString());

        CompoundButton active = popup.getContentView().findViewById(R.id.location_popup_active);
        active.setChecked(!active.isChecked());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lyon, France 0 2.0;", stored());
        active.setChecked(!active.isChecked());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lyon, France 1 2.0;", stored());

        popup.getContentView().findViewById(R.id.location_popup_remove).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("", stored());
    }
}
