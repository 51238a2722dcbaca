package com.welvivia.aroundme.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Button;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.RegisterActivityPRE;
import com.welvivia.aroundme.SetProfile;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.data.UserDataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Register with a phone number, set up the profile, land on the tabs. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    String serverUrl;

    @Before
    public void server() throws Exception {
        AppTestSupport.newProcess();
        serverUrl = AppTestSupport.startRestServer();
        AppTestSupport.seedAroundInfo();
    }

    /** The launcher with nobody signed in hands over to registration; returns that screen. */
    static RegisterActivityPRE openRegistration() {
        TabbedActivity launcher = Robolectric.buildActivity(TabbedActivity.class).setup().get();
        assertTrue(launcher.isFinishing());
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(RegisterActivityPRE.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(RegisterActivityPRE.class, next).setup().get();
    }

    @Test
    public void registersSetsUpTheProfileAndLandsOnTheTabs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.8566);
        here.setLongitude(2.3522);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        RegisterActivityPRE register = openRegistration();
        ((EditText) register.findViewById(R.id.phoneEdit)).setText("201 555 0123");
        register.findViewById(R.id.nextButton).performClick();
        String uid = FirebaseAuth.getInstance().getUid();
        assertEquals("+12015550123", FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());
        Intent next = shadowOf(register).getNextStartedActivity();
        assertEquals(SetProfile.class.getName(), next.getComponent().getClassName());

        SetProfile setProfile = Robolectric.buildActivity(SetProfile.class, next).setup().get();
        ((EditText) setProfile.findViewById(R.id.profilenametext)).setText("Ann Lee");
        // The device token, the location and the (absent) stored profile are asked for at the start.
        AppTestSupport.idleUntil(() -> false, 1000);
        setProfile.findViewById(R.id.completeButton).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> shadowOf(setProfile).peekNextStartedActivity() != null, 10000));
        Intent home = shadowOf(setProfile).getNextStartedActivity();
        assertEquals(TabbedActivity.class.getName(), home.getComponent().getClassName());

        // The user exists in the database, on the REST replacement and in the local store.
        assertEquals("Ann Lee", read("user_profile/" + uid + "/user_name"));
        assertEquals("+12015550123", read("user_profile/" + uid + "/number"));
        HttpURLConnection http = (HttpURLConnection) new URL(serverUrl + "user/users/" + uid).openConnection();
        http.setRequestProperty("userId", uid);
        assertEquals(200, http.getResponseCode());
        try (InputStream in = http.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("\"user_name\":\"Ann Lee\""));
        }
        assertEquals("Ann Lee", UserDataManager.getUserById(app, uid).user_name);

        // Launching again goes straight to the tabs.
        TabbedActivity again = Robolectric.buildActivity(TabbedActivity.class, home).setup().get();
        assertFalse(again.isFinishing());
        assertEquals(4, ((com.google.android.material.tabs.TabLayout) again.findViewById(R.id.tabs)).getTabCount());
    }

    /** An empty number and one that is no valid number of the country are refused before any sign-in. */
    @Test
    public void refusesEmptyAndMalformedNumbers() {
        RegisterActivityPRE register = openRegistration();
        EditText phone = register.findViewById(R.id.phoneEdit);

        register.findViewById(R.id.nextButton).performClick();
        assertEquals(register.getString(R.string.register_enter_number), phone.getError().toString());

        phone.setText("12");
        register.findViewById(R.id.nextButton).performClick();
        assertEquals(register.getString(R.string.register_invalid_number), phone.getError().toString());

        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(register).getNextStartedActivity());
        assertFalse(register.isFinishing());
    }

    /** A country picked before the screen turns is still the one the number is read in. */
    @Test
    public void keepsThePickedCountryWhenTheScreenTurns() {
        ActivityController<RegisterActivityPRE> controller = Robolectric.buildActivity(RegisterActivityPRE.class).setup();
        controller.get().findViewById(R.id.countryButton).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(controller.get()).getNextStartedActivityForResult();
        shadowOf(controller.get()).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("country_name", "France").putExtra("country_code", 33));

        RegisterActivityPRE register = controller.recreate().get();
        assertEquals("+33 France", ((Button) register.findViewById(R.id.countryButton)).getText().toString());
        ((EditText) register.findViewById(R.id.phoneEdit)).setText("06 12 34 56 78");
        register.findViewById(R.id.nextButton).performClick();
        assertEquals("+33612345678", FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());
    }

    static Object read(String path) {
        final Object[] value = {null};
        final boolean[] done = {false};
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                done[0] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
                done[0] = true;
            }
        });
        AppTestSupport.idleUntil(() -> done[0], 2000);
        return value[0];
    }
}
