package com.welvivia.aroundme.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.AppInitializer;
import androidx.work.WorkManagerInitializer;

import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.GlobalUsersListActivity;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.Profile_Activity;
import com.welvivia.aroundme.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The followers list shows who follows the user, in the server's order, and opens their profiles. */
@RunWith(RobolectricTestRunner.class)
public class FollowersListTest {

    @Test
    public void listsFollowersAndOpensTheirProfile() throws Exception {
        AppTestSupport.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        AppTestSupport.startRestServer();
        AppTestSupport.seedAroundInfo();
        String me = AppTestSupport.signIn("+12015550123");
        ExploreTestSupport.user(me, "Me Myself", null);
        AppInitializer.getInstance(app).initializeComponent(WorkManagerInitializer.class);
        UserWholeData self = new UserWholeData();
        self.user_id = me;
        self.user_name = "Me Myself";
        self.type = 1;
        TabbedActivity.saveUserData(app, self, null, true, true);
        // The lists are opened from the running app.
        Robolectric.buildActivity(TabbedActivity.class).setup();
        ExploreTestSupport.user("ann-00000001", "Ann", null);
        ExploreTestSupport.user("bob-00000002", "Bo", null);
        ExploreTestSupport.user("cyd-00000003", "Cy", null);
        ExploreTestSupport.rest("POST", "user/follow/" + me, "ann-00000001", "{\"userId\":\"" + me + "\"}");
        ExploreTestSupport.rest("POST", "user/follow/ann-00000001", "cyd-00000003", "{\"userId\":\"ann-00000001\"}");
        ExploreTestSupport.rest("POST", "user/follow/" + me, "bob-00000002", "{\"userId\":\"" + me + "\"}");

        // The list opens from the followers count on the user's own profile.
        Profile_Activity profile = Robolectric.buildActivity(Profile_Activity.class,
                new Intent(app, Profile_Activity.class).putExtra("userid", me)).setup().get();
        assertTrue(AppTestSupport.idleUntil(() -> profile.findViewById(R.id.followersCount).performClick()
                && shadowOf(profile).peekNextStartedActivity() != null, 5000));
        Intent intent = shadowOf(profile).getNextStartedActivity();
        GlobalUsersListActivity screen = Robolectric.buildActivity(GlobalUsersListActivity.class, intent).setup().get();
        RecyclerView list = screen.findViewById(R.id.usersListRView);
        assertTrue(AppTestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 2, 5000));
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertTrue(AppTestSupport.idleUntil(() -> list.getChildCount() == 2, 2000));

        // Rows are keyed by the first eight bytes of the user id, as real ids are long.
        // a late rebind of the rows can leave a click between two bindings: click until one lands
        assertTrue(AppTestSupport.idleUntil(() -> list.getChildAt(1).findViewById(R.id.singleContact).performClick()
                && shadowOf(screen).peekNextStartedActivity() != null, 3000));
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(Profile_Activity.class.getName(), opened.getComponent().getClassName());
        assertEquals("bob-00000002", opened.getStringExtra("userid"));
        AppTestSupport.settle();
    }
}
