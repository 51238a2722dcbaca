package com.welvivia.aroundme.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.ChatWindow;
import com.welvivia.aroundme.ContentInfoActivity;
import com.welvivia.aroundme.Profile_Activity;
import com.welvivia.aroundme.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Another user's profile shows that user, opens a chat with them and waves (follow: explore's FollowTest); its reputation info page. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Test
    public void showsUserOpensChatAndWaves() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ProfileTestSupport.signedInUser("Ann");
        String bob = "u-bob";
        ProfileTestSupport.otherUser(bob, "Bob");

        Profile_Activity profile = Robolectric.buildActivity(Profile_Activity.class,
                new Intent(app, Profile_Activity.class).putExtra("userid", bob)).setup().get();
        TextView name = profile.findViewById(R.id.profileName);
        assertTrue(AppTestSupport.idleUntil(() -> name.getText().toString().contains("Bob"), 10000));

        assertEquals(View.VISIBLE, profile.findViewById(R.id.chatButton).getVisibility());
        profile.findViewById(R.id.chatButton).performClick();
        AppTestSupport.idleUntil(() -> shadowOf(profile).peekNextStartedActivity() != null, 5000);
        assertEquals(ChatWindow.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());

        profile.findViewById(R.id.waveButton).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> app.getString(R.string.profile_waved).equals(ShadowToast.getTextOfLatestToast()), 10000));

        // The reputation count opens the page that tells what reputation is
        profile.findViewById(R.id.reputationCount).performClick();
        ContentInfoActivity info = Robolectric.buildActivity(ContentInfoActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        assertEquals("Reputation", info.getSupportActionBar().getTitle().toString());
        assertTrue(((TextView) info.findViewById(R.id.descriptionTextView)).getText().toString().contains("Reputations are specially granted points"));
    }
}
