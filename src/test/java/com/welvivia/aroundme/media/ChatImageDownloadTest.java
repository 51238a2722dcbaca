package com.welvivia.aroundme.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.startup.AppInitializer;
import androidx.work.WorkManagerInitializer;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupChatData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.Views.Medias.AroundChatImageThumbline;
import com.welvivia.aroundme.adapters.ChatAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** A received photo in a chat downloads from storage (at once, as the data-usage defaults allow, or on tap) and the row shows the local file. */
@RunWith(RobolectricTestRunner.class)
public class ChatImageDownloadTest {

    @Test
    public void receivedImageDownloadsAndShows() throws Exception {
        AppTestSupport.newProcess();
        String me = AppTestSupport.signIn("+15550000101");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // what the manifest's androidx.startup provider does on a device
        AppInitializer.getInstance(activity).initializeComponent(WorkManagerInitializer.class);

        // the sender's upload, as it lies in storage
        byte[] photo = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4};
        StorageReference stored = FirebaseStorage.getInstance().getReference().child("chat_datas").child(me).child("photo.png");
        AppTestSupport.idleUntil(stored.putBytes(photo)::isComplete, 5000);
        Task<Uri> url = stored.getDownloadUrl();
        AppTestSupport.idleUntil(url::isComplete, 5000);

        GroupChatData chat = received(url.getResult().toString(), photo.length);
        RecyclerView list = show(activity, me, chat);

        AroundChatImageThumbline row = ((ChatAdapter.MediaViewHolder) list.findViewHolderForAdapterPosition(0)).contentView;
        View download = row.findViewById(R.id.downloadViewBG);
        if (!chat.final_url.startsWith("content")) download.performClick();

        assertTrue(AppTestSupport.idleUntil(() -> chat.final_url.startsWith("content"), 5000));
        // the provider's "external_path" root is the shared storage the app keeps its folders in
        String relative = Uri.parse(chat.final_url).getPath().substring("/external_path/".length());
        assertArrayEquals(photo, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), relative).toPath()));
        AppTestSupport.idleUntil(() -> false, 200);
        row = ((ChatAdapter.MediaViewHolder) list.findViewHolderForAdapterPosition(0)).contentView;
        assertTrue(row.locallyAvailable);
    }

    /** A download that failed (the photo could not be had) starts again when tapped, and completes. */
    @Test
    public void failedDownloadRetries() throws Exception {
        AppTestSupport.newProcess();
        String me = AppTestSupport.signIn("+15550000101");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppInitializer.getInstance(activity).initializeComponent(WorkManagerInitializer.class);
        byte[] photo = {(byte) 0x89, 'P', 'N', 'G', 5, 6, 7, 8};
        StorageReference stored = FirebaseStorage.getInstance().getReference().child("chat_datas").child(me).child("retry.png");
        AppTestSupport.idleUntil(stored.putBytes(photo)::isComplete, 5000);
        Task<Uri> url = stored.getDownloadUrl();
        AppTestSupport.idleUntil(url::isComplete, 5000);
        AppTestSupport.idleUntil(stored.delete()::isComplete, 5000);

        GroupChatData chat = received(url.getResult().toString(), photo.length);
        RecyclerView list = show(activity, me, chat);
        View download = ((ChatAdapter.MediaViewHolder) list.findViewHolderForAdapterPosition(0)).contentView.findViewById(R.id.downloadViewBG);
        download.performClick();
        AppTestSupport.idleUntil(() -> false, 500);

        AppTestSupport.idleUntil(stored.putBytes(photo)::isComplete, 5000);
        download.performClick();
        assertTrue(AppTestSupport.idleUntil(() -> chat.final_url.startsWith("content"), 5000));
    }

    static GroupChatData received(String url, int size) {
        GroupChatData chat = new GroupChatData();
        chat.sender = 1;
        chat.type = 1;
        chat.userid = "friend";
        chat.media_id = 7;
        chat.chatRow = 1;
        chat.msgseen = 2;
        chat.mediaSize = (long) size;
        chat.final_url = url;
        chat.temp_url = "null";
        return chat;
    }

    /** The received chat in a chat list, as the chat screen shows it. */
    static RecyclerView show(Activity activity, String me, GroupChatData chat) {
        ArrayList<GroupChatData> chats = new ArrayList<>();
        chats.add(chat);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(list);
        UserWholeData user = new UserWholeData();
        user.user_id = me;
        list.setAdapter(new ChatAdapter(activity, chats, true, list, user, 480));
        AppTestSupport.idleUntil(() -> list.getChildCount() > 0, 2000);
        return list;
    }
}
