package com.welvivia.aroundme.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.EditText;

import com.google.firebase.firestore.FirebaseFirestore;
import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.FeedBackReportActivity;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.Profile_Activity;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.data.PrefHelper;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.shadows.ShadowDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;
import java.util.Map;

/** Report a post or a user into Firestore's _reports; send feedback from the feed tab's menu. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackReportTest {

    @Test
    public void reportOfAPostLandsInReports() throws Exception {
        String me = FeedTestSupport.signedInUser("+12015550123", "Ann Lee");
        TabbedActivity activity = FeedTestSupport.launch();
        FeedTestSupport.storeFeed("feed-42", "someone-else", "Spam here");

        FeedBackReportActivity.startReport(activity, "feed-42");
        Intent report = shadowOf(activity).getNextStartedActivity();
        FeedBackReportActivity screen = Robolectric.buildActivity(FeedBackReportActivity.class, report).setup().get();
        ((EditText) screen.findViewById(R.id.editTextBox)).setText("Advertising");
        screen.findViewById(R.id.sentButton).performClick();
        AppTestSupport.idleUntil(screen::isFinishing, 3000);

        Map<String, Object> found = report("_feed_report", "feed-42");
        assertEquals("Advertising", found.get("text"));
        assertEquals(me, found.get("userId"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void reportOfAUserFromTheProfileMenu() throws Exception {
        FeedTestSupport.signedInUser("+12015550123", "Ann Lee");
        FeedTestSupport.launch();
        UserWholeData bo = new UserWholeData(); // a user the app refreshed just now
        bo.user_id = "someone-else";
        bo.user_name = "Bo Fake";
        bo.type = 1;
        bo.last_update_time = System.currentTimeMillis();
        TabbedActivity.saveUserData(FeedTestSupport.app(), bo, null, false, true);
        Profile_Activity profile = Robolectric.buildActivity(Profile_Activity.class,
                new Intent(FeedTestSupport.app(), Profile_Activity.class).putExtra("userid", "someone-else")).setup().get();
        shadowOf(profile).clickMenuItem(R.id.report_user);
        FeedBackReportActivity screen = Robolectric.buildActivity(FeedBackReportActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        ((EditText) screen.findViewById(R.id.editTextBox)).setText("Fake account");
        screen.findViewById(R.id.sentButton).performClick();
        AppTestSupport.idleUntil(screen::isFinishing, 3000);
        assertEquals("Fake account", report("_user_report", "someone-else").get("text"));
    }

    private static Map<String, Object> report(String kind, String targetId) throws Exception {
        Field f = FirebaseFirestore.class.getDeclaredField("documents");
        f.setAccessible(true);
        Map<String, Map<String, Object>> docs = (Map<String, Map<String, Object>>) f.get(FirebaseFirestore.getInstance());
        Map<String, Object> found = null;
        for (Map.Entry<String, Map<String, Object>> e : docs.entrySet())
            if (e.getKey().startsWith("_reports/" + kind + "/" + kind + "/") && targetId.equals(e.getValue().get("targetId"))) found = e.getValue();
        return found;
    }

    /** The 40th start of the app asks for a rating; its feedback goes to _feedbacks as well. */
    @Test
    public void fortiethStartAsksForARating() throws Exception {
        FeedTestSupport.signedInUser("+12015550123", "Ann Lee");
        PrefHelper.putInteger(FeedTestSupport.app(), PrefHelper.KEY_APP_OPEN_COUNT, 40);
        FeedTestSupport.launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.editTextBox)).setText("Great");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> FeedTestSupport.read("_feedbacks") != null, 3000));
        assertEquals(41, PrefHelper.getInt2(FeedTestSupport.app(), PrefHelper.KEY_APP_OPEN_COUNT, 0));
    }

    @Test
    public void feedbackFromTheFeedMenuIsStored() throws Exception {
        String me = FeedTestSupport.signedInUser("+12015550123", "Ann Lee");
        TabbedActivity activity = FeedTestSupport.launch();
        FeedListFragment feedTab = FeedTestSupport.openFeedTab(activity);
        feedTab.onOptionsItemSelected(new RoboMenuItem(R.id.action_feedback));
        Intent next = shadowOf(activity).getNextStartedActivity();
        FeedBackReportActivity screen = Robolectric.buildActivity(FeedBackReportActivity.class, next).setup().get();

        // Empty feedback is refused.
        screen.findViewById(R.id.sentButton).performClick();
        AppTestSupport.idleUntil(() -> false, 300);
        assertEquals(null, FeedTestSupport.read("_feedbacks"));

        ((EditText) screen.findViewById(R.id.editTextBox)).setText("Nice app");
        screen.findViewById(R.id.sentButton).performClick();
        assertTrue(AppTestSupport.idleUntil(screen::isFinishing, 3000));
        Map<String, Object> all = (Map<String, Object>) FeedTestSupport.read("_feedbacks");
        Map<String, Object> one = (Map<String, Object>) all.values().iterator().next();
        assertEquals("Nice app", one.get("text"));
        assertEquals(me, one.get("userid"));
    }
}
