package com.welvivia.aroundme.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.AppInitializer;
import androidx.work.WorkManagerInitializer;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.welvivia.aroundme.AllUsersList;
import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.Profile_Activity;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.adapters.ContactListAdapter;
import com.welvivia.aroundme.data.UserDataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Following a public user, and asking to follow a private one, from their profiles. */
@RunWith(RobolectricTestRunner.class)
public class FollowTest {

    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void users() throws Exception {
        AppTestSupport.newProcess();
        AppTestSupport.startRestServer();
        AppTestSupport.seedAroundInfo();
        // what the manifest's androidx.startup provider does on a device
        AppInitializer.getInstance(app).initializeComponent(WorkManagerInitializer.class);
        String me = AppTestSupport.signIn("+12015550123");
        ExploreTestSupport.user(me, "Me Myself", null);
        UserWholeData self = new UserWholeData();
        self.user_id = me;
        self.user_name = "Me Myself";
        self.type = 1;
        TabbedActivity.saveUserData(app, self, null, true, true);
        ExploreTestSupport.user("u-pub", "Pat Public", null);
        ExploreTestSupport.user("u-priv", "Pia Private", "\"priv_anyonefollow\":2");
    }

    Profile_Activity openProfile(String uid) {
        Intent intent = new Intent(app, Profile_Activity.class).putExtra("userid", uid);
        Profile_Activity profile = Robolectric.buildActivity(Profile_Activity.class, intent).setup().get();
        TextView follow = profile.findViewById(R.id.followButton);
        TextView name = profile.findViewById(R.id.profileName);
        // the button reads "Follow" before the user is loaded too: wait for the name as well
        assertTrue(AppTestSupport.idleUntil(() -> name.length() > 0 && "Follow".contentEquals(follow.getText()), 5000));
        return profile;
    }

    @Test
    public void followsPublicAndRequestsPrivate() {
        Profile_Activity pub = openProfile("u-pub");
        TextView follow = pub.findViewById(R.id.followButton);
        follow.performClick();
        assertTrue(AppTestSupport.idleUntil(() -> "Following".contentEquals(follow.getText()), 5000));
        assertEquals(Integer.valueOf(1), UserDataManager.getUserById(app, "u-pub").followType);

        Profile_Activity priv = openProfile("u-priv");
        TextView request = priv.findViewById(R.id.followButton);
        request.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // A private account asks first; its snackbar's action sends the request.
        assertEquals("Follow", request.getText().toString());
        assertTrue(priv.findViewById(com.google.android.material.R.id.snackbar_action).performClick());
        assertTrue(AppTestSupport.idleUntil(() -> "Requested".contentEquals(request.getText()), 5000));
        assertEquals(Integer.valueOf(3), UserDataManager.getUserById(app, "u-priv").followType);
        assertEquals(List.of(11L), notificationTypes("u-priv"));
    }

    /** Each row of the list of all users offers a follow button, and it follows. */
    @Test
    public void followsFromTheAllUsersList() throws Exception {
        ExploreTestSupport.user("u-pat-0001", "Pat Public", null);
        UserWholeData pat = new UserWholeData();
        pat.user_id = "u-pat-0001";
        pat.user_name = "Pat Public";
        pat.type = 2;
        TabbedActivity.saveUserData(app, pat, null, true, true);
        AllUsersList screen = Robolectric.buildActivity(AllUsersList.class).setup().get();
        RecyclerView rows = screen.findViewById(R.id.allUsersRView);
        List<UserWholeData> listed = ((ContactListAdapter) rows.getAdapter()).items;
        assertTrue(AppTestSupport.idleUntil(() -> listed.stream().anyMatch(u -> "u-pat-0001".equals(u.user_id)), 5000));
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        int row = 0;
        while (!"u-pat-0001".equals(listed.get(row).user_id)) row++;
        View follow = rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.followHandle);
        assertEquals(View.VISIBLE, follow.getVisibility());
        follow.performClick();
        assertTrue(AppTestSupport.idleUntil(() -> Integer.valueOf(1).equals(UserDataManager.getUserById(app, "u-pat-0001").followType), 5000));
    }

    static List<Object> notificationTypes(String uid) {
        List<Object> types = new ArrayList<>();
        boolean[] done = {false};
        FirebaseDatabase.getInstance().getReference("notifi_data").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot n : snapshot.getChildren()) types.add(((Map<?, ?>) n.getValue()).get("type"));
                done[0] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
                done[0] = true;
            }
        });
        AppTestSupport.idleUntil(() -> done[0], 2000);
        return types;
    }
}
