package com.welvivia.aroundme.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.welvivia.aroundme.AppTestSupport;

import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.Profile_Activity;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.Views.SettingsView.ProfileChatSettingsView;
import com.welvivia.aroundme.data.UserDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** A contact's chat settings on the profile, after the stale contact is refreshed, mute its chat for the picked time and store its vibration; the profile opens again, and a user not stored yet gets settings that store too. */
@RunWith(RobolectricTestRunner.class)
public class ContactSettingsTest {

    @Test
    public void muteSwitchStoresTheMuteTime() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ProfileTestSupport.signedInUser("Ann");
        ProfileTestSupport.otherUser("u-bob", "Bob");
        UserWholeData bob = new UserWholeData();
        bob.user_id = "u-bob";
        bob.user_name = "Bob";
        bob.type = 2;
        bob.last_update_time = 0; // older than 30 minutes: the profile refreshes Bob from the server
        TabbedActivity.saveUserData(app, bob, null, true, true);

        Intent open = new Intent(app, Profile_Activity.class).putExtra("userid", "u-bob");
        ActivityController<Profile_Activity> opened = Robolectric.buildActivity(Profile_Activity.class, open).setup();
        Profile_Activity profile = opened.get();
        assertTrue(AppTestSupport.idleUntil(() -> UserDataManager.getUserById(app, "u-bob").last_update_time > 0, 5000));
        ProfileChatSettingsView chatSettings = profile.findViewById(R.id.profileChatSettingsView);
        assertEquals(View.VISIBLE, chatSettings.getVisibility());
        ProfileChatSettingsView.ChatSettingsFragment fragment = (ProfileChatSettingsView.ChatSettingsFragment)
                profile.getSupportFragmentManager().findFragmentById(R.id.profileChatSettingsView);
        SwitchPreferenceCompat mute = fragment.findPreference("profile_pref_chat_mute");
        assertTrue(!mute.isChecked());

        long before = System.currentTimeMillis();
        mute.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first duration, 28800 s.
        long muteTime = UserDataManager.getUserById(app, "u-bob").muteTime;
        assertTrue(muteTime >= before + 28800 * 1000L && muteTime <= System.currentTimeMillis() + 28800 * 1000L);
        assertTrue(mute.isChecked());

        // A vibration change is stored, and the profile opens again.
        ((ListPreference) fragment.findPreference("profile_pref_chat_vibration")).setValue("1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, UserDataManager.getUserById(app, "u-bob").not_vibration);
        opened.pause().stop().destroy();
        Robolectric.buildActivity(Profile_Activity.class, open).setup();

        // A user not stored yet is loaded first; the settings shown then store a change too.
        ProfileTestSupport.otherUser("u-cid", "Cid");
        Profile_Activity cid = Robolectric.buildActivity(Profile_Activity.class, new Intent(app, Profile_Activity.class).putExtra("userid", "u-cid")).setup().get();
        assertTrue(AppTestSupport.idleUntil(() -> cid.getSupportFragmentManager().findFragmentById(R.id.profileChatSettingsView) != null, 5000));
        ((ListPreference) ((ProfileChatSettingsView.ChatSettingsFragment) cid.getSupportFragmentManager()
                .findFragmentById(R.id.profileChatSettingsView)).findPreference("profile_pref_chat_vibration")).setValue("2");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, UserDataManager.getUserById(app, "u-cid").not_vibration);
    }
}
