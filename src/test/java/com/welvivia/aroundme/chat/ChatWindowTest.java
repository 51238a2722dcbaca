package com.welvivia.aroundme.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.ChatWindow;
import com.welvivia.aroundme.MainServiceThread;
import com.welvivia.aroundme.SingleChatInfoActivity;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupMemberData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.data.ChatQueries;
import com.welvivia.aroundme.data.UserDataManager;

import androidx.startup.AppInitializer;
import androidx.work.WorkManagerInitializer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ChatWindowTest {

    Context context;
    String me;

    /** Each test gets a new application; the app's static caches of the last one are dropped. */
    public static void clearStatics() throws ReflectiveOperationException {
        AppTestSupport.newProcess();
        String[][] fields = {{"com.welvivia.aroundme.util.ChatSender", "chatDataRef"}, {"com.welvivia.aroundme.util.ChatSender", "chatGroupRef"},
                {"com.welvivia.aroundme.util.ChatSender", "chatDatasStorageRef"}, {"com.welvivia.aroundme.ChatWindow", "activeInstance"},
                {"com.welvivia.aroundme.ChatWindow", "createdInstance"}, {"com.welvivia.aroundme.ChatWindow", "currentUserId"},
                {"com.welvivia.aroundme.data.UserDataManager", "currentUser"}};
        for (String[] f : fields) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @Before
    public void setUp() throws ReflectiveOperationException {
        clearStatics();
        context = RuntimeEnvironment.getApplication();
        me = AppTestSupport.signIn("+15550001111");
        contact(me, "Me", 0); // own row, as registration leaves it
        // what the manifest's androidx.startup provider does on a device
        AppInitializer.getInstance(context).initializeComponent(WorkManagerInitializer.class);
    }

    UserWholeData contact(String id, String name, int type) {
        UserWholeData user = new UserWholeData();
        user.user_id = id;
        user.user_name = name;
        user.type = type;
        user.img_url = "null"; // how the app stores a user without a photo
        MainServiceThread.saveUser(context, user, null, true, true);
        return user;
    }

    public static DataSnapshot read(String path) {
        AtomicReference<DataSnapshot> result = new AtomicReference<>();
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) { result.set(snapshot); }

            @Override
            public void onCancelled(DatabaseError error) { }
        });
        AppTestSupport.idleUntil(() -> result.get() != null, 2000);
        return result.get();
    }

    /** Type a message in an open chat and press send. */
    @Test
    public void sendsTextMessage() {
        contact("bob", "Bob", 2);
        ChatWindow window = Robolectric.buildActivity(ChatWindow.class,
                new Intent(context, ChatWindow.class).putExtra("userid", "bob")).setup().get();

        window.findViewById(com.welvivia.aroundme.R.id.sendMsgButton).performClick(); // empty: nothing sent
        ((android.widget.EditText) window.findViewById(com.welvivia.aroundme.R.id.chat_message)).setText("Hello Bob");
        window.findViewById(com.welvivia.aroundme.R.id.sendMsgButton).performClick();

        assertEquals(1, window.messages.size());
        assertEquals(1, window.adapter.getItemCount());
        Cursor cursor = ChatQueries.queryChatsOrdered(context, "bob", ChatQueries.ChatSortOrder.TIMESTAMP_ASC, false);
        assertEquals(1, cursor.getCount());
        cursor.close();
        assertTrue(AppTestSupport.idleUntil(() -> read("chat_data/bob").getChildrenCount() == 1, 10000));
        DataSnapshot sent = read("chat_data/bob").getChildren().iterator().next();
        assertEquals("Hello Bob", sent.child("msg").getValue());
        assertEquals(me, sent.child("userid").getValue());
    }

    /** With enter-to-send off (the default), Enter on a hardware keyboard sends nothing. */
    @Test
    public void enterDoesNotSendWhenEnterToSendIsOff() {
        contact("bob", "Bob", 2);
        ChatWindow window = Robolectric.buildActivity(ChatWindow.class,
                new Intent(context, ChatWindow.class).putExtra("userid", "bob")).setup().get();
        android.widget.EditText input = window.findViewById(com.welvivia.aroundme.R.id.chat_message);
        input.setText("First line");
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(0, window.messages.size());
    }

    /** A message written to chat_data/{me} shows in the open chat; one from another user as a notification. */
    @Test
    public void receivesMessages() {
        contact("bob", "Bob", 2);
        contact("carol", "Carol", 2);
        ChatWindow window = Robolectric.buildActivity(ChatWindow.class,
                new Intent(context, ChatWindow.class).putExtra("userid", "bob")).setup().get();
        Robolectric.buildService(MainServiceThread.class).create().startCommand(0, 0);

        incoming("bob", "Hi from Bob");
        assertTrue(AppTestSupport.idleUntil(() -> window.messages.size() == 1, 5000));
        assertEquals("Hi from Bob", window.messages.get(0).msg);
        assertEquals(1, window.messages.get(0).sender);

        incoming("carol", "Hi from Carol");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(AppTestSupport.idleUntil(() -> shadowOf(manager).size() > 0, 5000));
        assertEquals(1, window.messages.size());
        Cursor cursor = ChatQueries.queryChatsOrdered(context, "carol", ChatQueries.ChatSortOrder.TIMESTAMP_ASC, false);
        assertEquals(1, cursor.getCount());
        cursor.close();
        assertEquals(0, read("chat_data/" + me).getChildrenCount());
    }

    /** A message of a type this version does not know (from a newer app) is passed over; the messages after it still arrive. */
    @Test
    public void receivesAfterUnknownType() {
        contact("bob", "Bob", 2);
        Robolectric.buildService(MainServiceThread.class).create().startCommand(0, 0);
        incoming("bob", "?", 12);
        incoming("bob", "Hi from Bob", 0);
        assertTrue(AppTestSupport.idleUntil(() -> {
            Cursor cursor = ChatQueries.queryChatsOrdered(context, "bob", ChatQueries.ChatSortOrder.TIMESTAMP_ASC, false);
            int count = cursor.getCount();
            cursor.close();
            return count == 1;
        }, 5000));
    }

    /** A chat with its own sound still notifies after the user turned that channel's sound off in the system settings. */
    @Test
    public void notifiesOnSilencedChatChannel() {
        contact("carol", "Carol", 2);
        UserDataManager.setChatNotificationSettings("carol", "content://media/internal/audio/media/12", null, null, null);
        Robolectric.buildService(MainServiceThread.class).create().startCommand(0, 0);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        incoming("carol", "Hi from Carol");
        assertTrue(AppTestSupport.idleUntil(() -> shadowOf(manager).size() > 0, 5000));
        for (NotificationChannel channel : manager.getNotificationChannels())
            if (channel.getId().startsWith("carol")) channel.setSound(null, null);
        manager.cancelAll();
        incoming("carol", "Still there?");
        assertTrue(AppTestSupport.idleUntil(() -> shadowOf(manager).size() > 0, 5000));
    }

    void incoming(String from, String text) {
        incoming(from, text, 0);
    }

    void incoming(String from, String text, int type) {
        Map<String, Object> chat = new HashMap<>();
        chat.put("userid", from);
        chat.put("msg", text);
        chat.put("type", type);
        chat.put("timestamp", System.currentTimeMillis());
        chat.put("sl", 7L);
        FirebaseDatabase.getInstance().getReference("chat_data").child(me).push().setValue(chat);
    }

    /** Ticks, and the message's details. The recipient's delivered and seen reports under chat_status/{me} mark the sent message; a received one is reported back. */
    @Test
    public void deliveryAndSeenTicks() {
        contact("bob", "Bob", 2);
        ChatWindow window = Robolectric.buildActivity(ChatWindow.class,
                new Intent(context, ChatWindow.class).putExtra("userid", "bob")).setup().get();
        Robolectric.buildService(MainServiceThread.class).create().startCommand(0, 0);
        ((android.widget.EditText) window.findViewById(com.welvivia.aroundme.R.id.chat_message)).setText("Are you there?");
        window.findViewById(com.welvivia.aroundme.R.id.sendMsgButton).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> window.messages.get(0).msgseen == 1, 10000));
        long sl = (Long) read("chat_data/bob").getChildren().iterator().next().child("sl").getValue();

        status("bob", 0, sl);
        assertTrue(AppTestSupport.idleUntil(() -> window.messages.get(0).msgseen == 2, 5000));
        status("bob", 1, sl);
        assertTrue(AppTestSupport.idleUntil(() -> window.messages.get(0).msgseen == 3, 5000));
        assertEquals(0, read("chat_status/" + me + "/bob").getChildrenCount());

        // The message's details show who it went to and its steps
        SingleChatInfoActivity info = Robolectric.buildActivity(SingleChatInfoActivity.class, new Intent(context, SingleChatInfoActivity.class)
                .putExtra("userid", "bob").putExtra("chatRow", window.messages.get(0).chatRow)).setup().get();
        assertEquals("Bob", ((android.widget.TextView) info.findViewById(com.welvivia.aroundme.R.id.chatReceiverName)).getText().toString());
        assertEquals(info.getString(com.welvivia.aroundme.R.string.chat_status_seen),
                ((android.widget.TextView) info.findViewById(com.welvivia.aroundme.R.id.seenTimeInfo).findViewById(com.welvivia.aroundme.R.id.infoHeading)).getText().toString());

        incoming("bob", "Yes");
        assertTrue(AppTestSupport.idleUntil(() -> read("chat_status/bob/" + me).getChildrenCount() == 1, 5000));
        DataSnapshot delivered = read("chat_status/bob/" + me).getChildren().iterator().next();
        assertEquals(0L, delivered.child("numberType").getValue());
        assertEquals(7L, delivered.child("last_msg").getValue());
    }

    void status(String from, int numberType, long sl) {
        Map<String, Object> report = new HashMap<>();
        report.put("numberType", numberType);
        report.put("last_msg", sl);
        report.put("timestamp", System.currentTimeMillis());
        FirebaseDatabase.getInstance().getReference("chat_status").child(me).child(from).push().setValue(report);
    }

    /** A member sends to a group and receives a member's message; a plain member of a channel cannot write. */
    @Test
    public void groupAndChannelChats() {
        contact("bob", "Bob", 2);
        contact("grp1", "Hikers", 15);
        contact("chan1", "News", 16);
        member("grp1", me, 0);
        member("grp1", "bob", 1);
        member("chan1", me, 0);
        Robolectric.buildService(MainServiceThread.class).create().startCommand(0, 0);
        ChatWindow window = Robolectric.buildActivity(ChatWindow.class,
                new Intent(context, ChatWindow.class).putExtra("userid", "grp1")).setup().get();

        ((android.widget.EditText) window.findViewById(com.welvivia.aroundme.R.id.chat_message)).setText("Who is coming?");
        window.findViewById(com.welvivia.aroundme.R.id.sendMsgButton).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> read("chat_group/grp1/chats").getChildrenCount() == 1, 10000));
        assertEquals("Who is coming?", read("chat_group/grp1/chats").getChildren().iterator().next().child("msg").getValue());

        Map<String, Object> chat = new HashMap<>();
        chat.put("userid", "bob");
        chat.put("msg", "Me");
        chat.put("type", 0);
        chat.put("timestamp", System.currentTimeMillis());
        FirebaseDatabase.getInstance().getReference("chat_group/grp1/chats").push().setValue(chat);
        assertTrue(AppTestSupport.idleUntil(() -> window.messages.size() == 2, 5000));
        assertEquals("Me", window.messages.get(1).msg);

        ChatWindow channel = Robolectric.buildActivity(ChatWindow.class,
                new Intent(context, ChatWindow.class).putExtra("userid", "chan1")).setup().get();
        assertEquals(android.view.View.GONE, channel.findViewById(com.welvivia.aroundme.R.id.chatTypeSection).getVisibility());
    }

    void member(String group, String user, int type) {
        GroupMemberData member = new GroupMemberData();
        member.userid = user;
        member.member_type = type;
        MainServiceThread.addGroupMember(context, member, group);
    }
}
