package com.welvivia.aroundme.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.Profile_Activity;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.SoloImageViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The avatar tapped on a profile opens full screen, and its info button leads back to the profile. */
@RunWith(RobolectricTestRunner.class)
public class AvatarTest {

    @Test
    public void avatarOpensFullScreenWithProfileButton() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ProfileTestSupport.signedInUser("Ann");
        ProfileTestSupport.otherUser("u-bob", "Bob");
        Profile_Activity profile = Robolectric.buildActivity(Profile_Activity.class,
                new Intent(app, Profile_Activity.class).putExtra("userid", "u-bob")).setup().get();
        TextView name = profile.findViewById(R.id.profileName);
        assertTrue(AppTestSupport.idleUntil(() -> name.getText().toString().contains("Bob"), 10000));

        profile.findViewById(R.id.profileImage).performClick();
        Intent full = shadowOf(profile).getNextStartedActivity();
        assertEquals(SoloImageViewActivity.class.getName(), full.getComponent().getClassName());
        SoloImageViewActivity avatar = Robolectric.buildActivity(SoloImageViewActivity.class, full).setup().get();
        assertTrue(((TextView) avatar.findViewById(R.id.userNameText)).getText().toString().contains("Bob"));
        assertEquals(View.VISIBLE, avatar.findViewById(R.id.chatButton).getVisibility());

        avatar.findViewById(R.id.infoButton).performClick();
        Intent back = shadowOf(avatar).getNextStartedActivity();
        assertEquals(Profile_Activity.class.getName(), back.getComponent().getClassName());
        assertEquals("u-bob", back.getStringExtra("userid"));
    }
}
