package com.welvivia.aroundme.media;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;

import com.welvivia.aroundme.R;
import com.welvivia.aroundme.Views.Medias.AroundFeedAudioThumbline;
import com.welvivia.aroundme.util.AudioPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

/** The play button of an audio note starts it, a second tap pauses it. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    @After
    public void tearDown() {
        AudioPlayer.stop();
    }

    @Test
    public void voiceNotePlaysAndPauses() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File note = new File(activity.getCacheDir(), "note.m4a");
        try (FileOutputStream out = new FileOutputStream(note)) {
            out.write(new byte[64]);
        }
        Uri uri = Uri.fromFile(note);
        // the device's decoder: this file plays for 4 s
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, uri), new ShadowMediaPlayer.MediaInfo(4000, 0));

        View root = LayoutInflater.from(activity).inflate(R.layout.around_audioview, null);
        activity.setContentView(root);
        AroundFeedAudioThumbline audio = root.findViewById(R.id.audioSection);
        audio.setAudioUri(uri.toString());
        audio.setLocallyAvailable(true);

        View playPause = audio.findViewById(R.id.playPause);
        playPause.performClick();
        assertTrue(AudioPlayer.player.isPlaying());

        playPause.performClick();
        assertFalse(AudioPlayer.player.isPlaying());
    }
}
