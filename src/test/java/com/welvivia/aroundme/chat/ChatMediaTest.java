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
import android.widget.PopupWindow;

import androidx.startup.AppInitializer;
import androidx.work.WorkManagerInitializer;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.ChatWindow;
import com.welvivia.aroundme.MainServiceThread;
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

/** C2: a document attached in an open chat is uploaded to storage, then the message with its URL goes to chat_data/{recipient}; one over 50 MB is refused. */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest {

    /** Opens the chat with bob and picks the file through the attachment popup's document button. */
    static ChatWindow pickDocument(File doc) throws Exception {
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
        ChatWindow window = Robolectric.buildActivity(ChatWindow.class,
                new Intent(context, ChatWindow.class).putExtra("userid", "bob")).setup().get();

        // the attachment button opens the popup; its document button opens the document picker
        window.findViewById(R.id.attachments).performClick();
        Field menu = ChatWindow.class.getDeclaredField("attachmentMenu");
        menu.setAccessible(true);
        android.view.View popup = ((PopupWindow) menu.get(window)).getContentView();
        assertTrue(AppTestSupport.idleUntil(popup::isAttachedToWindow, 2000));
        popup.findViewById(R.id.document_button).performClick();
        Intent picker = shadowOf(window).getNextStartedActivityForResult().intent;
        shadowOf(window).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
        return window;
    }

    @Test
    public void sendsDocumentAfterUpload() throws Exception {
        byte[] content = "Minutes of the meeting".getBytes(StandardCharsets.UTF_8);
        File doc = new File(RuntimeEnvironment.getApplication().getCacheDir(), "minutes.txt");
        Files.write(doc.toPath(), content);
        ChatWindow window = pickDocument(doc);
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
        ChatWindow window = pickDocument(doc);
        assertEquals("File size should not exceed 50 MB", ShadowToast.getTextOfLatestToast());
        assertFalse(AppTestSupport.idleUntil(() -> window.messages.size() > 0, 1000));
    }
}
