package com.welvivia.aroundme.chat;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.startup.AppInitializer;
import androidx.work.WorkManagerInitializer;

import com.google.firebase.database.FirebaseDatabase;
import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.ChatWindow;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PresenceTest {

    static final String BOB = "bobUid0000000000000000000011";

    /** The contact's online status, then their typing, shows in the open chat's toolbar. */
    @Test
    public void showsOnlineThenTyping() throws ReflectiveOperationException {
        ChatWindowTest.clearStatics();
        Context context = RuntimeEnvironment.getApplication();
        String me = AppTestSupport.signIn("+15550001111");
        AppInitializer.getInstance(context).initializeComponent(WorkManagerInitializer.class);
        for (String[] u : new String[][]{{me, "Me", "0"}, {BOB, "Bob", "2"}}) {
            UserWholeData user = new UserWholeData();
            user.user_id = u[0];
            user.user_name = u[1];
            user.type = Integer.parseInt(u[2]);
            user.img_url = "null";
            user.privs.priv_activity_status = 2; // shared with contacts only (the default); each has the other as a contact
            user.remoteContact = 1;
            TabbedActivity.saveUserData(context, user, null, true, true); // with privacy, as a fetched profile is saved
        }
        ChatWindow window = Robolectric.buildActivity(ChatWindow.class,
                new Intent(context, ChatWindow.class).putExtra("userid", BOB)).setup().get();
        TextView status = window.findViewById(R.id.online_status);

        Map<String, Object> online = new HashMap<>();
        online.put("status", "online");
        online.put("timestamp", System.currentTimeMillis());
        FirebaseDatabase.getInstance().getReference("user_profile").child(BOB).child("online_status").updateChildren(online);
        assertTrue(AppTestSupport.idleUntil(() -> "online".equals(status.getText().toString()), 5000));

        Map<String, Object> typing = new HashMap<>();
        typing.put("typing_status", 1);
        typing.put("typing_target", me);
        typing.put("typing_timestamp", System.currentTimeMillis());
        FirebaseDatabase.getInstance().getReference("user_profile").child(BOB).child("online_status").updateChildren(typing);
        assertTrue(AppTestSupport.idleUntil(() -> context.getString(R.string.typing).toLowerCase().equals(status.getText().toString()), 5000));
    }
}
