package com.welvivia.aroundme.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.OtherClasses.DataTypes.FeedData;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupFeedData;
import com.welvivia.aroundme.OtherClasses.DataTypes.MediaData;
import com.welvivia.aroundme.OtherClasses.callbacks.ObjectListener;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.UploadActivity;
import com.welvivia.aroundme.Services.FileUploadService;
import com.welvivia.aroundme.api.ServerRequests;
import com.welvivia.aroundme.data.FeedStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** A post made from the feed tab reaches the REST replacement and shows in the feed; a photo post is uploaded first and carries its tag and visibility. */
@RunWith(RobolectricTestRunner.class)
public class FeedPostTest {

    @Test
    public void textPostReachesTheServerAndShows() throws Exception {
        String me = FeedTestSupport.signedInUser("+12015550123", "Ann Lee");
        TabbedActivity activity = FeedTestSupport.launch();
        FeedListFragment feedTab = FeedTestSupport.openFeedTab(activity);

        MediaData text = new MediaData();
        text.type = 0;
        ArrayList<MediaData> items = new ArrayList<>();
        items.add(text);
        Intent upload = new Intent(activity, UploadActivity.class).putExtra("mediaarray", items).putExtra("forChat", 2);
        UploadActivity screen = Robolectric.buildActivity(UploadActivity.class, upload).setup().get();
        ((EditText) screen.findViewById(R.id.uploadCaption)).setText("Hello #world");
        screen.findViewById(R.id.uploadSend).performClick();

        // The server's id comes back into the stored post, and the own-posts rail shows it.
        assertTrue(FeedTestSupport.runUntil(() -> FeedStore.getFeedByRow(activity, 1) != null && FeedStore.getFeedByRow(activity, 1).ifseen == 2, 30000));
        GroupFeedData posted = FeedStore.getFeedByRow(activity, 1);
        assertEquals("Hello #world", posted.text);
        assertEquals(me, FeedTestSupport.read("feed_stack/" + posted.feedID + "/userid"));
        assertTrue(AppTestSupport.idleUntil(() -> feedTab.feedRail.getVisibility() == View.VISIBLE, 3000));
        assertEquals("1", ((android.widget.TextView) feedTab.feedRail.findViewById(R.id.amountTag)).getText().toString());
    }

    @Test
    public void photoPostWithTagIsUploadedAndShows() throws Exception {
        AppTestSupport.newProcess();
        String me = FeedTestSupport.signedInUser("+12015550123", "Ann Lee");
        TabbedActivity activity = FeedTestSupport.launch();
        FeedListFragment feedTab = FeedTestSupport.openFeedTab(activity);
        File photo = new File(activity.getCacheDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The feed tab's button picks a photo, which opens the upload screen.
        activity.findViewById(R.id.fab).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        UploadActivity screen = Robolectric.buildActivity(UploadActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        screen.findViewById(R.id.uploadTag).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> screen.getFragmentManager().findFragmentByTag("feed_tag") != null, 2000));
        RecyclerView tags = screen.getFragmentManager().findFragmentByTag("feed_tag").getView().findViewById(R.id.tag_listview);
        tags.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        tags.layout(0, 0, 1080, 1920);
        tags.findViewHolderForAdapterPosition(2).itemView.performClick(); // "Giving alert"
        ((EditText) screen.findViewById(R.id.uploadCaption)).setText("Sunset");
        ((Spinner) screen.findViewById(R.id.uploadVisibility)).setSelection(2); // "Contacts"
        screen.findViewById(R.id.uploadSend).performClick();
        assertEquals(2, shadowOf(screen).getResultIntent().getIntExtra("visibility", 4));
        Intent[] upload = {null}; // MainServiceThread was started first
        assertTrue(AppTestSupport.idleUntil(() -> (upload[0] = shadowOf(activity).getNextStartedService()) != null
                && upload[0].getComponent().getClassName().equals(FileUploadService.class.getName()), 5000));
        Robolectric.buildService(FileUploadService.class, upload[0]).create().startCommand(0, 1);

        // Uploaded to storage, then posted: the server's id comes back into the stored post.
        assertTrue(FeedTestSupport.runUntil(() -> FeedStore.getFeedByRow(activity, 1) != null && FeedStore.getFeedByRow(activity, 1).ifseen == 2, 30000));
        GroupFeedData posted = FeedStore.getFeedByRow(activity, 1);
        assertEquals(me, FeedTestSupport.read("feed_stack/" + posted.feedID + "/userid"));
        FeedData[] onServer = {null};
        ServerRequests.getFeed(activity, posted.feedID, new ObjectListener() {
            @Override
            public void onObjectAdded(Object feed) {
                onServer[0] = (FeedData) feed;
            }

            @Override
            public void onObjectRemoved(Object error) {
            }
        });
        assertTrue(AppTestSupport.idleUntil(() -> onServer[0] != null, 5000));
        assertEquals(1, onServer[0].type);
        assertEquals(2, onServer[0].tagType);
        assertEquals(2, (int) onServer[0].visibility);
        assertEquals("Sunset", onServer[0].text);
        assertTrue(onServer[0].uri, onServer[0].uri.startsWith("https://firebasestorage")); // the storage stand-in's download URL
        assertTrue(AppTestSupport.idleUntil(() -> feedTab.feedRail.getVisibility() == View.VISIBLE, 3000));
    }
}
