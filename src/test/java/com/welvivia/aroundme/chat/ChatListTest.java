package com.welvivia.aroundme.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.AppInitializer;
import androidx.work.WorkManagerInitializer;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.DataSnapshot;
import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.ChatForwardActivity;
import com.welvivia.aroundme.ChatWindow;
import com.welvivia.aroundme.CreateNewGroup;
import com.welvivia.aroundme.MainServiceThread;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupMemberData;
import com.welvivia.aroundme.Profile_Activity;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.adapters.GroupMemberAdapter;
import com.welvivia.aroundme.data.LocalDatabase;
import com.welvivia.aroundme.feed.ChatListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The chats tab lists the chats; search, pin, hide, mark unread and delete act on them; its button starts a chat with a contact. A new group, its members and admins. */
@RunWith(RobolectricTestRunner.class)
public class ChatListTest {

    static final String BOB = "bobUid7Xq2LmN4pR8sT1vW3yZ5aC", CAROL = "carolUid9Kd3Hf6Jg2Lm5Np8Qr1St", GROUP = "-NqHk3xGrp1Hikers2Zt";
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
        save(from, name, 2);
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

        // the search filters as it is typed; closing it shows every chat again
        MenuItem search = ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().findItem(R.id.action_search_tabbed);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("car", true);
        assertEquals(1, chats.adapter.getItemCount());
        search.collapseActionView();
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
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.chatBubble).getVisibility());
        select(list, "Bob").getMenu().performIdentifierAction(R.id.action_mark_chat_read, 0);
        assertTrue(AppTestSupport.idleUntil(() -> {
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
            return list.getChildAt(0).findViewById(R.id.chatBubble).getVisibility() == View.GONE;
        }, 5000));
        select(list, "Bob").getMenu().performIdentifierAction(R.id.action_mark_chat_unread, 0);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.chatBubble).getVisibility());
        select(list, "Bob").getMenu().performIdentifierAction(R.id.action_delete, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> chats.adapter.getItemCount() == 0, 5000));
    }

    /** Create a group with a name and a contact; it is written under groups/ with me as admin. */
    @Test
    public void createsGroup() {
        save(me, "Me", 0);
        save(BOB, "Bob", 2);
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
        // Bob is told as a member added later is: notice 15 with the group's id, then group message 21 naming him
        assertTrue(AppTestSupport.idleUntil(() -> ChatWindowTest.read("notifi_data/" + BOB).getChildrenCount() == 1, 5000));
        DataSnapshot notice = ChatWindowTest.read("notifi_data/" + BOB).getChildren().iterator().next();
        assertEquals(15L, notice.child("type").getValue());
        assertEquals(group.getKey(), notice.child("text").getValue());
        assertTrue(AppTestSupport.idleUntil(() -> ChatWindowTest.read("chat_group/" + group.getKey() + "/chats").getChildrenCount() == 1, 10000));
        DataSnapshot added = ChatWindowTest.read("chat_group/" + group.getKey() + "/chats").getChildren().iterator().next();
        assertEquals(21L, added.child("type").getValue());
        assertEquals(BOB, added.child("msg").getValue());
    }

    /** Starting a chat: the chats tab's floating button opens the contact list, and a tapped contact opens its chat. */
    @Test
    public void startsChatFromContacts() throws Exception {
        save(me, "Me", 0);
        save(BOB, "Bob", 2);
        // Bob is registered, so the server answers the refresh of his shown row.
        AppTestSupport.registerOnServer(BOB, "Bob");
        TabbedActivity activity = Robolectric.buildActivity(TabbedActivity.class).setup().get();
        View fab = activity.findViewById(R.id.fab);
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        Intent contacts = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatForwardActivity.class.getName(), contacts.getComponent().getClassName());
        ChatForwardActivity screen = Robolectric.buildActivity(ChatForwardActivity.class, contacts).setup().get();
        RecyclerView list = screen.findViewById(R.id.rView);
        assertTrue(AppTestSupport.idleUntil(() -> list.getAdapter().getItemCount() > 0, 5000));
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++)
            if (((android.widget.TextView) list.getChildAt(i).findViewById(R.id.contactName)).getText().toString().contains("Bob"))
                list.getChildAt(i).findViewById(R.id.singleContact).performClick();
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChatWindow.class.getName(), chat.getComponent().getClassName());
        assertEquals(BOB, chat.getStringExtra("userid"));
    }

    void save(String id, String name, int type) {
        UserWholeData user = new UserWholeData();
        user.user_id = id;
        user.user_name = name;
        user.type = type;
        MainServiceThread.saveUser(context, user, null, true, true);
    }

    /** On the group's profile an admin adds a member, makes and revokes an admin and removes a member. */
    @Test
    public void managesGroupMembers() {
        for (String[] u : new String[][]{{me, "Me", "0"}, {BOB, "Bob", "2"}, {CAROL, "Carol", "2"}, {GROUP, "Hikers", "15"}})
            save(u[0], u[1], Integer.parseInt(u[2]));
        // the group as CreateNewGroup leaves it: on the server and stored locally
        FirebaseDatabase.getInstance().getReference("groups/" + GROUP).setValue(Map.of("user_id", GROUP, "user_name", "Hikers", "type", 15, "status", "",
                "group_members", Map.of(me, Map.of("userid", me, "member_type", 1), BOB, Map.of("userid", BOB, "member_type", 0))));
        for (String[] m : new String[][]{{me, "1"}, {BOB, "0"}}) {
            GroupMemberData member = new GroupMemberData();
            member.userid = m[0];
            member.member_type = Integer.parseInt(m[1]);
            MainServiceThread.addGroupMember(context, member, GROUP);
        }
        Robolectric.buildActivity(TabbedActivity.class).setup();
        Profile_Activity profile = Robolectric.buildActivity(Profile_Activity.class,
                new Intent(context, Profile_Activity.class).putExtra("userid", GROUP)).setup().get();
        RecyclerView list = profile.findViewById(R.id.groupMembersRView);
        assertEquals(2, list.getAdapter().getItemCount());

        // add Carol, picked from the contacts list
        profile.findViewById(R.id.addMembersButton).performClick();
        Intent picker = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(ChatForwardActivity.class.getName(), picker.getComponent().getClassName());
        Bundle picked = new Bundle();
        picked.putSerializable("ARRAYLIST", new ArrayList<>(List.of(CAROL)));
        shadowOf(profile).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("BUNDLE", picked));
        assertTrue(AppTestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 3, 5000));
        assertEquals(0, memberType(CAROL));
        assertEquals(0L, ChatWindowTest.read("groups/" + GROUP + "/group_members/" + CAROL + "/member_type").getValue());
        assertEquals(15L, ChatWindowTest.read("notifi_data/" + CAROL).getChildren().iterator().next().child("type").getValue());

        // Bob's menu: make admin, revoke admin, remove
        memberAction(profile, list, BOB, "Make admin");
        assertTrue(AppTestSupport.idleUntil(() -> memberType(BOB) == 1, 5000));
        assertEquals(1L, ChatWindowTest.read("groups/" + GROUP + "/group_members/" + BOB + "/member_type").getValue());
        memberAction(profile, list, BOB, "Revoke admin");
        assertTrue(AppTestSupport.idleUntil(() -> memberType(BOB) == 0, 5000));
        assertEquals(0L, ChatWindowTest.read("groups/" + GROUP + "/group_members/" + BOB + "/member_type").getValue());
        memberAction(profile, list, BOB, "Remove Bob");
        assertTrue(AppTestSupport.idleUntil(() -> memberType(BOB) == -1, 5000));
        assertFalse(ChatWindowTest.read("groups/" + GROUP + "/group_members/" + BOB).exists());
        assertEquals(2, list.getAdapter().getItemCount());
    }

    int memberType(String userid) {
        Cursor c = LocalDatabase.getHelper(context).getReadableDatabase().query("group_members", new String[]{"member_type"},
                "groupid=? AND group_userid=?", new String[]{GROUP, userid}, null, null, null);
        int type = c.moveToFirst() ? c.getInt(0) : -1;
        c.close();
        return type;
    }

    /** Taps the member's row and picks the entry of the menu that opens. */
    void memberAction(Profile_Activity profile, RecyclerView list, String userid, String title) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        GroupMemberAdapter adapter = (GroupMemberAdapter) list.getAdapter();
        int position = -1;
        for (int i = 0; i < adapter.members.size(); i++)
            if (adapter.members.get(i).userid.equals(userid)) position = i;
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.singleContact).performClick();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (items.getAdapter().getItem(i).toString().equals(title)) {
                items.performItemClick(null, i, i);
                return;
            }
        throw new AssertionError("no menu entry " + title);
    }
}
