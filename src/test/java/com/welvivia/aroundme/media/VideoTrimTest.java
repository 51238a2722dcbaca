package com.welvivia.aroundme.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.OtherClasses.DataTypes.MediaData;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.Services.FileUploadService;
import com.welvivia.aroundme.UploadActivity;
import com.welvivia.aroundme.Views.Medias.AroundDownloadVideoView;
import com.welvivia.aroundme.Views.Medias.VideoTrimmerView.RangeSeekBar;
import com.welvivia.aroundme.chat.ChatMediaTest;
import com.welvivia.aroundme.chat.ChatWindowTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** A video picked for a chat is trimmed on the upload screen; the range set on the trimmer is uploaded and sent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VideoTrimTest.ByteFramesExtractor.class, VideoTrimTest.FirstFrameRetriever.class})
public class VideoTrimTest {

    /** The device's demuxer (the host has none): each byte of a file is one key frame of a video track, a second long. */
    @Implements(MediaExtractor.class)
    public static class ByteFramesExtractor {
        byte[] frames;
        int index;

        @Implementation
        protected void setDataSource(String path) throws IOException {
            frames = Files.readAllBytes(new File(path).toPath());
        }

        @Implementation
        protected int getTrackCount() {
            return 1;
        }

        @Implementation
        protected MediaFormat getTrackFormat(int track) {
            return MediaFormat.createVideoFormat("video/avc", 16, 16);
        }

        @Implementation
        protected void selectTrack(int track) {
        }

        @Implementation
        protected void seekTo(long timeUs, int mode) {
            index = (int) (timeUs / 1000000L);
        }

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            if (index >= frames.length) return -1;
            buffer.put(offset, frames[index]);
            return 1;
        }

        @Implementation
        protected long getSampleTime() {
            return index * 1000000L;
        }

        @Implementation
        protected int getSampleFlags() {
            return MediaExtractor.SAMPLE_FLAG_SYNC;
        }

        @Implementation
        protected int getSampleTrackIndex() {
            return 0;
        }

        @Implementation
        protected boolean advance() {
            return ++index < frames.length;
        }

        @Implementation
        protected void release() {
        }
    }

    /** The device's frame grabber: any video's frame is a small picture. */
    @Implements(MediaMetadataRetriever.class)
    public static class FirstFrameRetriever extends ShadowMediaMetadataRetriever {
        @Implementation
        @Override
        protected Bitmap getFrameAtTime(long timeUs, int option) {
            return Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        }
    }

    @Test
    public void pickedVideoIsTrimmedToTheChosenRange() throws Exception {
        ChatMediaTest.openChat();
        Application app = RuntimeEnvironment.getApplication();
        // a 20 s video: frame n (the byte n) at n seconds
        File video = new File(app.getCacheDir(), "picked.mp4");
        byte[] frames = new byte[20];
        for (int i = 0; i < frames.length; i++) frames[i] = (byte) i;
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(frames);
        }
        Uri uri = Uri.fromFile(video);
        UploadActivity upload = pickVideo(uri, 20000).get();
        RangeSeekBar seekBar = upload.findViewById(R.id.rageSeekBar);
        assertTrue(AppTestSupport.idleUntil(() -> seekBar.getSelectedMaxValue() == 20000 && seekBar.getWidth() > 0, 5000));
        prepare(upload, uri, 20000);

        // drag the start handle a quarter in and the end handle a quarter back
        float quarter = seekBar.getWidth() / 4f;
        drag(seekBar, 2, 2 + quarter);
        drag(seekBar, seekBar.getWidth() - 2, seekBar.getWidth() - 2 - quarter);
        long start = seekBar.getSelectedMinValue(), end = seekBar.getSelectedMaxValue();
        assertTrue(start + " " + end, start > 3000 && end < 17000);

        upload.findViewById(R.id.uploadSend).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(AppTestSupport.idleUntil(upload::isFinishing, 5000));

        // the chat is handed the cut (the open chat's own broadcasts follow)
        Intent toChat = shadowOf(app).getBroadcastIntents().stream().filter(i -> "aroundme.NEWCHAT".equals(i.getAction())).findFirst().get();
        MediaData trimmed = ((ArrayList<MediaData>) toChat.getSerializableExtra("mediaarray")).get(0);
        assertEquals(trimmed.uri, shadowOf(upload).getResultIntent().getStringExtra("uri"));
        // the open chat sends it: the upload service stores the cut and the message goes to bob
        Robolectric.buildService(FileUploadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertTrue(AppTestSupport.idleUntil(() -> ChatWindowTest.read("chat_data/bob").getChildrenCount() == 1, 10000));
        DataSnapshot message = ChatWindowTest.read("chat_data/bob").getChildren().iterator().next();
        assertEquals(3L, ((Number) message.child("type").getValue()).longValue());
        Task<byte[]> stored = FirebaseStorage.getInstance().getReferenceFromUrl((String) message.child("final_url").getValue()).getBytes(1024);
        AppTestSupport.idleUntil(stored::isComplete, 5000);
        // the key frame at or before the start, up to the frame at the end
        byte[] kept = Arrays.copyOfRange(frames, (int) (start / 1000), (int) (end / 1000) + 1);
        assertArrayEquals(kept, stored.getResult());
    }

    @Test
    public void videoShorterThanHalfASecondPlays() throws Exception {
        ChatMediaTest.openChat();
        Application app = RuntimeEnvironment.getApplication();
        // 400 ms: the trimmer rounds its duration to 0 s
        File video = new File(app.getCacheDir(), "short.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[]{7});
        }
        Uri uri = Uri.fromFile(video);
        ActivityController<UploadActivity> controller = pickVideo(uri, 400);
        UploadActivity upload = controller.get();
        RangeSeekBar seekBar = upload.findViewById(R.id.rageSeekBar);
        assertTrue(AppTestSupport.idleUntil(() -> seekBar.getSelectedMaxValue() == 0, 5000));
        MediaPlayer player = prepare(upload, uri, 400);

        upload.findViewById(R.id.uploadVideo).findViewById(R.id.playButton).performClick();
        assertTrue(player.isPlaying());
        controller.pause().stop().destroy();
    }

    @Test
    public void videoThatCannotBeCutStaysWithAMessage() throws Exception {
        ChatMediaTest.openChat();
        Application app = RuntimeEnvironment.getApplication();
        File video = new File(app.getCacheDir(), "gone.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[20]);
        }
        Uri uri = Uri.fromFile(video);
        UploadActivity upload = pickVideo(uri, 20000).get();
        RangeSeekBar seekBar = upload.findViewById(R.id.rageSeekBar);
        assertTrue(AppTestSupport.idleUntil(() -> seekBar.getSelectedMaxValue() == 20000 && seekBar.getWidth() > 0, 5000));
        prepare(upload, uri, 20000);
        drag(seekBar, 2, 2 + seekBar.getWidth() / 4f);
        // the picked video is gone by the time Send is pressed
        assertTrue(video.delete());

        upload.findViewById(R.id.uploadSend).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(AppTestSupport.idleUntil(() -> app.getString(R.string.upload_trim_failed).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(upload.isFinishing());
    }

    /** What the attachment popup's rail opens for a tapped video of the given length. */
    static ActivityController<UploadActivity> pickVideo(Uri uri, int durationMs) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        MediaData picked = new MediaData();
        picked.uri = uri.toString();
        picked.type = 3;
        ArrayList<MediaData> list = new ArrayList<>();
        list.add(picked);
        Intent intent = new Intent(app, UploadActivity.class)
                .putExtra("uri", picked.uri).putExtra("mediaarray", list)
                .putExtra("forChat", 0).putExtra("userid", "bob");
        return Robolectric.buildActivity(UploadActivity.class, intent).setup();
    }

    /** The upload screen's VideoView gets its player with the video ready. */
    static MediaPlayer prepare(UploadActivity upload, Uri uri, int durationMs) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(app, uri);
        player.prepare();
        AroundDownloadVideoView videoView = upload.findViewById(R.id.uploadVideo);
        shadowOf(videoView.getVideoView()).getOnPreparedListener().onPrepared(player);
        return player;
    }

    static void drag(RangeSeekBar seekBar, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        float y = seekBar.getHeight() / 2f;
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, toX, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, y, 0));
    }
}
