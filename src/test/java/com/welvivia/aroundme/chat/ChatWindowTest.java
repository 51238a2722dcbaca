package com.welvivia.aroundme.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ChatWindowTest {

    Context context;
    String me;

    @Before
    public void setUp() {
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
}
