package com.welvivia.aroundme.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.view.ActionMode;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.AppInitializer;
import androidx.work.WorkManagerInitializer;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.DataSnapshot;
import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.CreateNewGroup;
import com.welvivia.aroundme.MainServiceThread;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.data.LocalDatabase;
import com.welvivia.aroundme.feed.ChatListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/** C8: the chats tab lists the chats; search, pin, hide and delete act on them. C6: a new group. */
@RunWith(RobolectricTestRunner.class)
public class ChatListTest {

    static final String BOB = "bobUid7Xq2LmN4pR8sT1vW3yZ5aC", CAROL = "carolUid9Kd3Hf6Jg2Lm5Np8Qr1St";
    Context context;
    String me;

    @Before
    public void setUp() throws Exception {
        ChatWindowTest.clearStatics();
        context = RuntimeEnvironment.getApplication();
        AppTestSupport.startRestServer();
        me = AppTestSupport.signIn("+15550002222");
        AppInitializer.getInstance(context).initializeComponent(WorkManagerInitializer.class);
        AppTestSupport.seedAroundInfo();
    }

    void receive(String from, String name, String text) {
        UserWholeData user = new UserWholeData();
        user.user_id = from;
        user.user_name = name;
        user.type = 2;
        MainServiceThread.saveUser(context, user, null, true, true);
        Map<String, Object> chat = new HashMap<>();
        chat.put("userid", from);
        chat.put("msg", text);
        chat.put("type", 0);
        chat.put("timestamp", System.currentTimeMillis());
        FirebaseDatabase.getInstance().getReference("chat_data").child(me).push().setValue(chat);
    }

    int flag(String userid, String column) {
        Cursor c = LocalDatabase.getHelper(context).getReadableDatabase().query("user_data", new String[]{column}, "userid=?", new String[]{userid}, null, null, null);
        c.moveToFirst();
        int value = c.getInt(0);
        c.close();
        return value;
    }

    ActionMode select(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((android.widget.TextView) row.findViewById(R.id.chatname)).getText().toString().contains(name)) {
                row.findViewById(R.id.singleChatItem).performLongClick();
                return TabbedActivity.actionMode;
            }
        }
        throw new AssertionError("no row for " + name);
    }

    @Test
    public void listsSearchesPinsHidesAndDeletes() {
        Robolectric.buildService(MainServiceThread.class).create().startCommand(0, 0);
        receive(BOB, "Bob", "Hi");
        receive(CAROL, "Carol", "Hello");
        TabbedActivity activity = Robolectric.buildActivity(TabbedActivity.class).setup().get();
        ChatListFragment chats = (ChatListFragment) activity.getSupportFragmentManager().getFragments().get(0);
        assertTrue(AppTestSupport.idleUntil(() -> chats.adapter.getItemCount() == 2, 5000));

        chats.filterChats("car");
        assertEquals(1, chats.adapter.getItemCount());
        chats.filterChats("");
        assertEquals(2, chats.adapter.getItemCount());

        RecyclerView list = activity.findViewById(R.id.rView);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        select(list, "Bob").getMenu().performIdentifierAction(R.id.action_pin_chattotop, 0);
        assertEquals(1, flag(BOB, "chat_pinned"));
        select(list, "Carol").getMenu().performIdentifierAction(R.id.action_chat_hide, 0);
        assertEquals(1, flag(CAROL, "chat_hidden"));
        assertTrue(AppTestSupport.idleUntil(() -> chats.adapter.getItemCount() == 1, 5000));

        list.layout(0, 0, 1080, 1920);
        select(list, "Bob").getMenu().performIdentifierAction(R.id.action_delete, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> chats.adapter.getItemCount() == 0, 5000));
    }

    /** C6: create a group with a name and a contact; it is written under groups/ with me as admin. */
    @Test
    public void createsGroup() {
        UserWholeData bob = new UserWholeData();
        bob.user_id = BOB;
        bob.user_name = "Bob";
        bob.type = 2;
        MainServiceThread.saveUser(context, bob, null, true, true);
        Robolectric.buildActivity(TabbedActivity.class).setup();
        CreateNewGroup screen = Robolectric.buildActivity(CreateNewGroup.class).setup().get();
        RecyclerView list = screen.findViewById(com.welvivia.aroundme.R.id.groupMembersRView);
        assertTrue(AppTestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 1, 5000));
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(0).findViewById(com.welvivia.aroundme.R.id.singleContact).performClick();
        ((android.widget.EditText) screen.findViewById(com.welvivia.aroundme.R.id.groupName)).setText("Hikers");
        screen.findViewById(com.welvivia.aroundme.R.id.createGroupButton).performClick();

        assertTrue(AppTestSupport.idleUntil(() -> ChatWindowTest.read("groups").getChildrenCount() == 1, 5000));
        DataSnapshot group = ChatWindowTest.read("groups").getChildren().iterator().next();
        assertEquals("Hikers", group.child("user_name").getValue());
        assertEquals(1L, group.child("group_members").child(me).child("member_type").getValue());
        assertEquals(0L, group.child("group_members").child(BOB).child("member_type").getValue());
        assertEquals(1L, ChatWindowTest.read("user_profile/" + BOB + "/groups/" + group.getKey() + "/active").getValue());
    }
}
