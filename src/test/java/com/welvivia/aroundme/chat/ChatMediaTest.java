package com.welvivia.aroundme.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.AppInitializer;
import androidx.work.WorkManagerInitializer;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.ChatWindow;
import com.welvivia.aroundme.MainServiceThread;
import com.welvivia.aroundme.OtherClasses.DataTypes.LocationData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.Services.FileUploadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** A document attached in an open chat is uploaded to storage, then the message with its URL goes to chat_data/{recipient}; one over 50 MB is refused. */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest {

    /** A new process with the signed-in user and bob saved, and the chat with bob open. */
    public static ChatWindow openChat() throws ReflectiveOperationException {
        ChatWindowTest.clearStatics();
        Context context = RuntimeEnvironment.getApplication();
        String me = AppTestSupport.signIn("+15550004444");
        AppInitializer.getInstance(context).initializeComponent(WorkManagerInitializer.class);
        for (String[] u : new String[][]{{me, "Me", "0"}, {"bob", "Bob", "2"}}) {
            UserWholeData user = new UserWholeData();
            user.user_id = u[0];
            user.user_name = u[1];
            user.type = Integer.parseInt(u[2]);
            user.img_url = "null";
            MainServiceThread.saveUser(context, user, null, true, true);
        }
        return Robolectric.buildActivity(ChatWindow.class,
                new Intent(context, ChatWindow.class).putExtra("userid", "bob")).setup().get();
    }

    /** Opens the chat with bob, taps the attachment popup's button and hands the chat the picker's result. */
    static ChatWindow attach(int button, Intent result) throws Exception {
        ChatWindow window = openChat();
        // the attachment button opens the popup; its button opens the picker
        window.findViewById(R.id.attachments).performClick();
        Field menu = ChatWindow.class.getDeclaredField("attachmentMenu");
        menu.setAccessible(true);
        android.view.View popup = ((PopupWindow) menu.get(window)).getContentView();
        assertTrue(AppTestSupport.idleUntil(popup::isAttachedToWindow, 2000));
        popup.findViewById(button).performClick();
        Intent picker = shadowOf(window).getNextStartedActivityForResult().intent;
        shadowOf(window).receiveResult(picker, Activity.RESULT_OK, result);
        return window;
    }

    @Test
    public void sendsDocumentAfterUpload() throws Exception {
        byte[] content = "Minutes of the meeting".getBytes(StandardCharsets.UTF_8);
        File doc = new File(RuntimeEnvironment.getApplication().getCacheDir(), "minutes.txt");
        Files.write(doc.toPath(), content);
        ChatWindow window = attach(R.id.document_button, new Intent().setData(Uri.fromFile(doc)));
        assertTrue(AppTestSupport.idleUntil(() -> window.messages.size() == 1, 5000));
        assertEquals(6, window.messages.get(0).type);

        // the system starts the upload service the chat asked for
        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FileUploadService.class.getName(), upload.getComponent().getClassName());
        Robolectric.buildService(FileUploadService.class, upload).create().startCommand(0, 1);

        assertTrue(AppTestSupport.idleUntil(() -> ChatWindowTest.read("chat_data/bob").getChildrenCount() == 1, 10000));
        DataSnapshot sent = ChatWindowTest.read("chat_data/bob").getChildren().iterator().next();
        assertEquals(6L, ((Number) sent.child("type").getValue()).longValue());
        assertEquals(FirebaseAuth.getInstance().getUid(), sent.child("userid").getValue());
        Task<byte[]> stored = FirebaseStorage.getInstance().getReferenceFromUrl((String) sent.child("final_url").getValue()).getBytes(1024);
        AppTestSupport.idleUntil(stored::isComplete, 5000);
        assertArrayEquals(content, stored.getResult());
    }

    @Test
    public void refusesDocumentOver50MB() throws Exception {
        File doc = new File(RuntimeEnvironment.getApplication().getCacheDir(), "big.pdf");
        try (RandomAccessFile file = new RandomAccessFile(doc, "rw")) {
            file.setLength(51L * 1024 * 1024);
        }
        ChatWindow window = attach(R.id.document_button, new Intent().setData(Uri.fromFile(doc)));
        assertEquals("File size should not exceed 50 MB", ShadowToast.getTextOfLatestToast());
        assertFalse(AppTestSupport.idleUntil(() -> window.messages.size() > 0, 1000));
    }

    /** A location picked in the chat is sent; it and a contact bob shares back show as rows. */
    @Test
    public void locationAndContactRowsShow() throws Exception {
        LocationData place = new LocationData();
        place.location_name = "Lyon";
        place.latitude = 45.764;
        place.longitude = 4.8357;
        ChatWindow window = attach(R.id.location_button, new Intent().putExtra("location", place));
        assertTrue(AppTestSupport.idleUntil(() -> ChatWindowTest.read("chat_data/bob").getChildrenCount() == 1, 10000));
        assertEquals(4L, ((Number) ChatWindowTest.read("chat_data/bob").getChildren().iterator().next().child("type").getValue()).longValue());

        Robolectric.buildService(MainServiceThread.class).create().startCommand(0, 0);
        Map<String, Object> chat = new HashMap<>();
        chat.put("userid", "bob");
        chat.put("msg", "BEGIN:VCARD\nVERSION:3.0\nFN:Alice\nitem1.TEL;waid=15550009999:+15550009999\nitem1.X-ABLabel:Mobile\nEND:VCARD");
        chat.put("type", 7);
        chat.put("timestamp", System.currentTimeMillis());
        chat.put("sl", 7L);
        FirebaseDatabase.getInstance().getReference("chat_data").child(FirebaseAuth.getInstance().getUid()).push().setValue(chat);
        assertTrue(AppTestSupport.idleUntil(() -> window.messages.size() == 2, 5000));

        RecyclerView list = window.findViewById(R.id.rView_message_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        assertEquals("Lyon", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.locationText)).getText().toString());
        assertEquals("Alice", ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.contactName)).getText().toString());
    }
}
