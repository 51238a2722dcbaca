package com.welvivia.aroundme;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.welvivia.aroundme.OtherClasses.DataTypes.MediaData;
import com.welvivia.aroundme.OtherClasses.VisibilitySpinnerAdapter;
import com.welvivia.aroundme.Views.Medias.AroundDownloadVideoView;
import com.welvivia.aroundme.Views.Medias.MediaDownloadHelper;
import com.welvivia.aroundme.Views.Medias.VideoTrimmerView.VideoTrimmerView;
import com.welvivia.aroundme.Views.Medias.VideoTrimmerView.processing.trim.VideoTrimmer;
import com.welvivia.aroundme.data.MediaUtils;
import com.welvivia.aroundme.data.OnlineStatusTracker;
import com.welvivia.aroundme.feed.FeedTagFragment;
import com.welvivia.aroundme.helpers.locale.HotspotUtils;

import java.util.ArrayList;

/**
 * Shows the media about to be sent with a caption field. Extras: "mediaarray" (the items), or
 * "uri" alone for one item; "forChat" 0 sends to the open chat of "userid", 2 posts to the feed;
 * "numberType" is handed back. The result carries text, uri, locname, numberType and visibility
 * (a post's, chosen here).
 * A video (type 3) is shown with the trimmer, and the range chosen on it is cut out before sending.
 * When the cut fails, a message says so and the screen stays, so Send can be pressed again.
 */
public class UploadActivity extends androidx.appcompat.app.AppCompatActivity {

    ArrayList<MediaData> mediaArray;
    MediaData shownMedia;
    EditText captionText;
    int forChat;
    AroundDownloadVideoView videoView;
    long trimStartMs = -1, trimEndMs = -1;

    /**
     * Dark status bar icons when light is true, light ones otherwise (API 23 and up).
     */
    public static void setLightStatusBar(boolean light, Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility();
            if (light)
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            else
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decor.setSystemUiVisibility(flags);
        }
    }

    void send() {
        if (videoView == null) {
            sendMedia();
            return;
        }
        VideoTrimmerView.trimVideo(this, forChat == 2 ? MediaDownloadHelper.MediaType.MEDIA_FEED : MediaDownloadHelper.MediaType.MEDIA_CHAT,
                null, shownMedia.uri, trimStartMs, trimEndMs, new VideoTrimmer.TrimCompletionListener() {
                    @Override
                    public void onTrimCompleted(Uri uri) {
                        shownMedia.uri = uri.toString();
                        sendMedia();
                    }

                    @Override
                    public void onTrimFailed() {
                        Toast.makeText(UploadActivity.this, R.string.upload_trim_failed, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    void sendMedia() {
        String text = captionText.getText().toString();
        shownMedia.text = text;
        Location saved = HotspotUtils.getSavedLocation(this);
        String locName = saved != null ? saved.getProvider() : null;
        // A post goes out with the visibility chosen on the spinner; a chat pick returns 4.
        int visibility = forChat == 2 ? ((Spinner) findViewById(R.id.uploadVisibility)).getSelectedItemPosition() : 4;
        if (forChat == 2)
            for (MediaData data : mediaArray)
                data.privacy = visibility;
        // The open ChatWindow and the feed list each send every item they receive. Without a
        // chat user, a chat pick is only handed back as the result.
        if (forChat == 2 || getIntent().getStringExtra("userid") != null) {
            Intent broadcast = new Intent(forChat == 2 ? "aroundme.NEWFEED" : "aroundme.NEWCHAT");
            broadcast.setPackage(getPackageName());
            broadcast.putExtra("mediaarray", mediaArray);
            sendBroadcast(broadcast);
        }

        Intent result = new Intent();
        result.putExtra("text", text);
        result.putExtra("uri", shownMedia.uri);
        result.putExtra("locname", locName);
        result.putExtra("numberType", getIntent().getIntExtra("numberType", 0));
        result.putExtra("visibility", visibility);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_activity);
        forChat = getIntent().getIntExtra("forChat", 0);
        String uri = getIntent().getStringExtra("uri");
        mediaArray = (ArrayList<MediaData>) getIntent().getSerializableExtra("mediaarray");
        if (mediaArray == null) {
            mediaArray = new ArrayList<>();
            if (uri != null) {
                MediaData data = new MediaData();
                data.uri = uri;
                String mime = getContentResolver().getType(Uri.parse(uri));
                data.type = MediaUtils.getMediaTypeFromMime(mime != null ? mime : "image/*", null);
                mediaArray.add(data);
            }
        }
        if (mediaArray.isEmpty()) {
            finish();
            return;
        }
        shownMedia = mediaArray.get(0);
        for (MediaData data : mediaArray)
            if (data.uri != null && data.uri.equals(uri))
                shownMedia = data;

        ImageView preview = findViewById(R.id.uploadPreview);
        TextView countView = findViewById(R.id.uploadCount);
        captionText = findViewById(R.id.uploadCaption);
        captionText.setText(shownMedia.text);
        countView.setText(getResources().getQuantityString(R.plurals.upload_item_count, mediaArray.size(), mediaArray.size()));
        if (shownMedia.type == 3 && shownMedia.uri != null) {
            preview.setVisibility(View.GONE);
            videoView = findViewById(R.id.uploadVideo);
            videoView.setVisibility(View.VISIBLE);
            ((FrameLayout) findViewById(R.id.uploadTrimmer)).addView(videoView.createTrimmer(this));
            videoView.bindTrimmer(this);
            // start and end come relative to the strip's scroll offset
            videoView.setTrimmerListener(new VideoTrimmerView.TrimmerListener() {
                @Override
                public void onPositionChanged(long startMs, long endMs, long scrollOffset, long maxDuration) {
                    trimStartMs = scrollOffset + startMs;
                    trimEndMs = scrollOffset + endMs;
                }

                @Override
                public void onFinished() {
                }

                @Override
                public void onPaused() {
                }
            });
            videoView.setUpVideoUri(Uri.parse(shownMedia.uri));
            videoView.setLocallyAvailable(true);
            videoView.loadTrimmerSource();
            videoView.setupTrimmer();
        } else if (shownMedia.uri != null)
            Glide.with(this).load(Uri.parse(shownMedia.uri)).into(preview);
        // A photo can be drawn on first (MediaEditActivity); the edited copy replaces it.
        View editButton = findViewById(R.id.uploadEdit);
        editButton.setVisibility(shownMedia.type == 1 ? View.VISIBLE : View.GONE);
        editButton.setOnClickListener(v -> startActivityForResult(new Intent(this, MediaEditActivity.class).putExtra("uri", shownMedia.uri), 1));
        // A post carries a tag, chosen in FeedTagFragment over this screen.
        final TextView tagButton = findViewById(R.id.uploadTag);
        tagButton.setVisibility(forChat == 2 ? View.VISIBLE : View.GONE);
        tagButton.setOnClickListener(v -> getFragmentManager().beginTransaction().add(android.R.id.content, new FeedTagFragment(tag -> {
            for (MediaData data : mediaArray)
                data.tagType = Integer.parseInt(tag);
            tagButton.setText(getResources().getStringArray(R.array.feed_tag_list)[Integer.parseInt(tag)]);
            getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentByTag("feed_tag")).commit();
        }), "feed_tag").commit());
        // Its visibility is chosen from FeedShareDialog's entries.
        Spinner visibilitySpinner = findViewById(R.id.uploadVisibility);
        visibilitySpinner.setVisibility(forChat == 2 ? View.VISIBLE : View.GONE);
        VisibilitySpinnerAdapter visibilityAdapter = new VisibilitySpinnerAdapter(this, getResources().getStringArray(R.array.profile_status_title));
        visibilityAdapter.setTintColor(ContextCompat.getColor(this, R.color.arnd_text_color_primary));
        visibilitySpinner.setAdapter(visibilityAdapter);
        findViewById(R.id.uploadSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            shownMedia.uri = data.getData().toString();
            Glide.with(this).load(data.getData()).into((ImageView) findViewById(R.id.uploadPreview));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        OnlineStatusTracker.Heartbeat.setOnline(true);
    }

    @Override
    public void onStop() {
        OnlineStatusTracker.Heartbeat.setOnline(false);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (videoView != null) videoView.trimmer.release();
        super.onDestroy();
    }
}
