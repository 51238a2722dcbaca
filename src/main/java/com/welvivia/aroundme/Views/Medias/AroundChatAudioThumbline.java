/*
 * Chat row view for an audio message that switches between a download control and play-progress
 * indicators, depending on whether the file is on the device. Child views are looked up in
 * onFinishInflate, so every other method needs inflation to have finished. downloadMedia and
 * sendChatMedia pass the current download control to MediaDownloadHelper, along with the listener
 * fields as they are at call time, so the listener setters must run before those calls. The
 * microLayout flag decides which download control is used and which child of the progress toggle
 * is shown.
 */
package com.welvivia.aroundme.Views.Medias;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.storage.StorageReference;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupChatData;
import com.welvivia.aroundme.OtherClasses.callbacks.GroupChatListener;
import com.welvivia.aroundme.OtherClasses.callbacks.LongStringCallback;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.Views.AroundToggleViewFrameLayout;
import com.welvivia.aroundme.Views.CircleColorImageView;
import com.welvivia.aroundme.Views.CustomMakers.DownloadControl;

public class AroundChatAudioThumbline extends LinearLayout {
    DownloadControl downloadView;
    TextView timeIndication;
    ImageView itemIndication;
    public CircleColorImageView playPauseButton;
    AroundToggleViewFrameLayout audioProgressToggle;
    /**
     * When true, the compact variant is used: a second download control, and toggle child 1
     * instead of the separate indicators.
     */
    boolean microLayout = false;

    public AroundChatAudioThumbline(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showProgressIndicators() {
        downloadView.setVisibility(GONE);
        timeIndication.setVisibility(VISIBLE);
        itemIndication.setVisibility(VISIBLE);
        // Drops any click handler left on the control once it is hidden.
        downloadView.setOnClickListener(null);
    }

    public void showDownloadButton() {
        downloadView.setVisibility(VISIBLE);
        timeIndication.setVisibility(GONE);
        itemIndication.setVisibility(GONE);
    }

    /**
     * The lookups only find children after inflation, which is why onFinishInflate calls this.
     */
    void bindViews() {
        downloadView = findViewById(R.id.downloadView);
        timeIndication = findViewById(R.id.timeIndication);
        itemIndication = findViewById(R.id.itemIndication);
        playPauseButton = findViewById(R.id.playPause);
        audioProgressToggle = findViewById(R.id.audioProgressToggle);
    }

    public void downloadMedia(long timestamp, String url, int dataUsage) {
        showDownloadButton();
        downloadView.expand();
        // The values 2 and 0 are passed to the helper as they stand. The last flag is true for
        // every dataUsage except 5. Which control is used depends on the last setMicroLayout call.
        MediaDownloadHelper.bindDownloadWithDataUsage(getContext(), url, timestamp, 2, 0, downloadView.getView(), downloadView, secondaryFileDownloadListener, dataUsage != 5);
    }

    GroupChatListener onFileUploadListener = null;

    public GroupChatListener getOnFileUploadListener() {
        return onFileUploadListener;
    }

    LongStringCallback secondaryFileDownloadListener = null;

    public LongStringCallback getSecondaryFileDownloadListener() {
        return secondaryFileDownloadListener;
    }

    public void sendChatMedia(String mediaLocalUri, GroupChatData chatData, long timestamp, StorageReference onMediaSentListener) {
        showDownloadButton();
        // Resets the control with cancel before the helper binds the outgoing file to it.
        downloadView.cancel();
        MediaDownloadHelper.bindChatMediaDownload(getContext(), mediaLocalUri, MediaDownloadHelper.MediaType.MEDIA_CHAT, chatData, downloadView.getView(), downloadView, onMediaSentListener, onFileUploadListener);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
    }

    public boolean locallyAvailable = false;

    /**
     * Play is enabled and clickable only when the file is local. In micro layout, the toggle jumps
     * to child 0 when the file is local and animates to child 1 when it is not. Otherwise the
     * toggle stays on child 0, and the indicators and the download button swap instead.
     */
    public void setLocallyAvailable(boolean locallyAvailable) {
        this.locallyAvailable = locallyAvailable;
        playPauseButton.setActive(locallyAvailable);
        playPauseButton.setClickable(locallyAvailable);
        if (locallyAvailable) {
            if (microLayout) {
                audioProgressToggle.switchView(audioProgressToggle.getChildAt(0));
            } else {
                showProgressIndicators();
                audioProgressToggle.switchView(audioProgressToggle.getChildAt(0));
            }
        } else {
            if (microLayout) {
                audioProgressToggle.switchViewAnimated(audioProgressToggle.getChildAt(1));
            } else {
                showDownloadButton();
                audioProgressToggle.switchView(audioProgressToggle.getChildAt(0));
            }
        }
    }

    /**
     * Needs inflation first, because it looks the download control up again; passing false
     * restores the regular control. It always shows toggle child 1, which a later
     * setLocallyAvailable call may replace.
     */
    public void setMicroLayout(boolean microLayout) {
        this.microLayout = microLayout;
        if (microLayout) {
            downloadView = findViewById(R.id.minifiedDownloadView);
        } else {
            downloadView = findViewById(R.id.downloadView);
        }
        audioProgressToggle.switchView(audioProgressToggle.getChildAt(1));
    }

    public void setOnFileUploadListener(GroupChatListener onFileUploadListener) {
        this.onFileUploadListener = onFileUploadListener;
    }

    public void setSecondaryFileDownloadListener(LongStringCallback secondaryFileDownloadListener) {
        this.secondaryFileDownloadListener = secondaryFileDownloadListener;
    }
}
