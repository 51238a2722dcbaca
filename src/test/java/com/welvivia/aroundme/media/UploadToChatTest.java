package com.welvivia.aroundme.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.startup.AppInitializer;
import androidx.work.WorkManagerInitializer;

import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.ChatWindow;
import com.welvivia.aroundme.MainServiceThread;
import com.welvivia.aroundme.OtherClasses.DataTypes.MediaData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.UploadActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;

/** A photo picked from the attachment rail is previewed in UploadActivity and sent into the open chat. */
@RunWith(RobolectricTestRunner.class)
public class UploadToChatTest {

    @Test
    public void pickedPhotoIsPreviewedAndSent() throws Exception {
        // each test has a new application: drop the app's static handles on the last one
        for (String[] f : new String[][]{{"com.welvivia.aroundme.data.LocalDatabase", "dbHelper"}, {"com.welvivia.aroundme.TabbedActivity", "dbHelper"},
                {"com.welvivia.aroundme.ChatWindow", "activeInstance"}, {"com.welvivia.aroundme.ChatWindow", "createdInstance"},
                {"com.welvivia.aroundme.ChatWindow", "currentUserId"}}) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        Application app = RuntimeEnvironment.getApplication();
        AppTestSupport.signIn("+15550003333");
        AppInitializer.getInstance(app).initializeComponent(WorkManagerInitializer.class);
        UserWholeData bob = new UserWholeData();
        bob.user_id = "bob";
        bob.user_name = "Bob";
        bob.type = 2;
        MainServiceThread.saveUser(app, bob, null, true, true);
        ChatWindow window = Robolectric.buildActivity(ChatWindow.class,
                new Intent(app, ChatWindow.class).putExtra("userid", "bob")).setup().get();

        File photo = new File(app.getCacheDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MediaData picked = new MediaData();
        picked.uri = Uri.fromFile(photo).toString();
        picked.type = 1;
        ArrayList<MediaData> list = new ArrayList<>();
        list.add(picked);
        // what the attachment popup's rail opens for a tapped photo
        Intent intent = new Intent(app, UploadActivity.class)
                .putExtra("uri", picked.uri).putExtra("mediaarray", list)
                .putExtra("forChat", 0).putExtra("userid", ChatWindow.currentUserId);
        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, intent).setup().get();

        assertEquals("1 item", ((TextView) upload.findViewById(R.id.uploadCount)).getText().toString());
        ((EditText) upload.findViewById(R.id.uploadCaption)).setText("Look");
        upload.findViewById(R.id.uploadSend).performClick();
        assertTrue(upload.isFinishing());

        assertTrue(AppTestSupport.idleUntil(() -> window.messages.size() == 1, 3000));
        assertEquals(1, window.messages.get(0).type);
    }

    /** A video handed over by its uri alone, as the feed's video pick does, is previewed as a video. */
    @Test
    public void videoByUriIsPreviewedAsVideo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppTestSupport.signIn("+15550003333");
        File video = new File(app.getCacheDir(), "clip.mp4");
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24});
        Uri uri = FileProvider.getUriForFile(app, "com.welvivia.aroundme.fileprovider", video);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        Intent intent = new Intent(app, UploadActivity.class).putExtra("uri", uri.toString()).putExtra("forChat", 2);
        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, upload.findViewById(R.id.uploadVideo).getVisibility());
    }
}
