package com.welvivia.aroundme.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupFeedData;
import com.welvivia.aroundme.OtherClasses.FeedShareDialog;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.data.FeedStore;
import com.welvivia.aroundme.data.PrefHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Another user's post re-shared from the feed with new text becomes the user's own post on the server. */
@RunWith(RobolectricTestRunner.class)
public class FeedShareTest {

    @Test
    public void reShareWithNewTextPostsIt() throws Exception {
        String me = FeedTestSupport.signedInUser("+12015550123", "Ann Lee");
        Context app = FeedTestSupport.app();
        app.getSharedPreferences("user_preferences", Context.MODE_PRIVATE).edit()
                .putString("location_latitude", "48.8566").putString("location_longitude", "2.3522").commit();
        // The user hides post locations, so no place name is looked up.
        PrefHelper.putBoolean2(app, "hide_post_location", true);
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.8566);
        here.setLongitude(2.3522);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        FeedTestSupport.storeFeed("feed-1", "someone-else", "Bonjour");

        TabbedActivity activity = FeedTestSupport.launch();
        FeedListFragment feedTab = FeedTestSupport.openFeedTab(activity);
        RecyclerView.ViewHolder row = FeedTestSupport.postRow(feedTab);

        row.itemView.findViewById(R.id.sharePost).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("share_feed_fargment") != null, 3000));
        FeedShareDialog dialog = (FeedShareDialog) activity.getSupportFragmentManager().findFragmentByTag("share_feed_fargment");
        ((EditText) dialog.getView().findViewById(R.id.feedTextBox)).setText("Worth a look");
        dialog.getView().findViewById(R.id.postButton).performClick();

        // The server's id comes back into the stored copy (seen state 3).
        assertTrue(FeedTestSupport.runUntil(() -> FeedStore.getFeedByRow(app, 2) != null && FeedStore.getFeedByRow(app, 2).ifseen == 3, 20000));
        GroupFeedData shared = FeedStore.getFeedByRow(app, 2);
        assertEquals("Worth a look", shared.text);
        assertEquals(me, FeedTestSupport.read("feed_stack/" + shared.feedID + "/userid"));
    }
}
