package com.welvivia.aroundme.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.ProfileSettings;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.SettingsActivity;
import com.welvivia.aroundme.Views.CustomMakers.AroundListPreferenceView;
import com.welvivia.aroundme.api.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings hub opens privacy settings; a change is sent to the server and kept, a refused one put back. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void privacyChangeIsSentAndKeptAndARefusedOnePutBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String me = ProfileTestSupport.signedInUser("Ann");

        ProfileSettings hub = Robolectric.buildActivity(ProfileSettings.class,
                new Intent(app, ProfileSettings.class).putExtra("userid", me)).setup().get();
        assertEquals("Ann", ((TextView) hub.findViewById(R.id.profile_username)).getText().toString());
        hub.findViewById(R.id.privacyRow).performClick();
        Intent next = shadowOf(hub).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("stat", 0));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        SettingsActivity.PreferencesFragment fragment = (SettingsActivity.PreferencesFragment)
                settings.getSupportFragmentManager().findFragmentById(R.id.linearlay);
        AroundListPreferenceView number = fragment.findPreference("profile_number_privacy");
        number.setValue("2");
        assertTrue(AppTestSupport.idleUntil(() -> Long.valueOf(2).equals(
                ProfileTestSupport.read("user_profile/" + me + "/user_privacy/priv_number")), 10000));
        assertEquals("2", number.getValue());

        // The server cannot be reached: the update fails.
        new ApiClient(null, "http://127.0.0.1:1/");
        number.setValue("1");
        assertTrue(AppTestSupport.idleUntil(() -> "2".equals(number.getValue()), 10000));
        assertEquals(Long.valueOf(2), ProfileTestSupport.read("user_profile/" + me + "/user_privacy/priv_number"));
    }
}
