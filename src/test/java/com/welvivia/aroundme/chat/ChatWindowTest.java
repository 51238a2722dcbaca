package com.welvivia.aroundme.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.ChatWindow;
import com.welvivia.aroundme.MainServiceThread;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.data.ChatQueries;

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
        String[][] fields = {{"com.welvivia.aroundme.data.LocalDatabase", "dbHelper"}, {"com.welvivia.aroundme.TabbedActivity", "dbHelper"},
                {"com.welvivia.aroundme.util.ChatSender", "chatDataRef"}, {"com.welvivia.aroundme.util.ChatSender", "chatGroupRef"},
                {"com.welvivia.aroundme.util.ChatSender", "chatDatasStorageRef"}, {"com.welvivia.aroundme.ChatWindow", "activeInstance"},
                {"com.welvivia.aroundme.ChatWindow", "createdInstance"}, {"com.welvivia.aroundme.ChatWindow", "currentUserId"}};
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
        // what the manifest's androidx.startup provider does on a device
        AppInitializer.getInstance(context).initializeComponent(WorkManagerInitializer.class);
    }

    UserWholeData contact(String id, String name, int type) {
        UserWholeData user = new UserWholeData();
        user.user_id = id;
        user.user_name = name;
        user.type = type;
        MainServiceThread.saveUser(context, user, null, true, true);
        return user;
    }

    DataSnapshot read(String path) {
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

    /** C1: type a message in an open chat and press send. */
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

    /** C3: a message written to chat_data/{me} shows in the open chat; one from another user as a notification. */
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

    void incoming(String from, String text) {
        Map<String, Object> chat = new HashMap<>();
        chat.put("userid", from);
        chat.put("msg", text);
        chat.put("type", 0);
        chat.put("timestamp", System.currentTimeMillis());
        FirebaseDatabase.getInstance().getReference("chat_data").child(me).push().setValue(chat);
    }
}
