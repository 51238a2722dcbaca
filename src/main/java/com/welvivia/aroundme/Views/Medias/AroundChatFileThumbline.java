/*
 * Chat row view for a file attachment whose only state is whether its download control is shown.
 * The control is looked up in onFinishInflate. downloadFile and sendChatFile hand it to
 * MediaDownloadHelper together with whichever listeners are set at call time, so the setters must
 * come first.
 */
package com.welvivia.aroundme.Views.Medias;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.google.firebase.storage.StorageReference;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupChatData;
import com.welvivia.aroundme.OtherClasses.callbacks.GroupChatListener;
import com.welvivia.aroundme.OtherClasses.callbacks.LongStringCallback;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.Views.CustomMakers.AroundDownloadView;

public class AroundChatFileThumbline extends LinearLayout {
    AroundDownloadView downloadView;

    public AroundChatFileThumbline(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void hideDownloadView() {
        downloadView.setVisibility(GONE);
        // Removes any click handler on the control once it is hidden.
        downloadView.setOnClickListener(null);
    }

    public void showDownloadView() {
        downloadView.setVisibility(VISIBLE);
    }

    void bindViews() {
        downloadView = findViewById(R.id.downloadView);
    }

    public void downloadFile(long timestamp, String url, int dataUsage) {
        showDownloadView();
        downloadView.expand();
        // The values 6 and 0 are passed as they stand, and the last flag is false only when
        // dataUsage is 5. The same control serves as both the view argument and the control
        // argument.
        MediaDownloadHelper.bindDownloadWithDataUsage(getContext(), url, timestamp, 6, 0, downloadView, downloadView, secondaryFileDownloadListener, dataUsage != 5);
    }

    GroupChatListener onFileUploadListener = null;

    public GroupChatListener getOnFileUploadListener() {
        return onFileUploadListener;
    }

    LongStringCallback secondaryFileDownloadListener = null;

    public LongStringCallback getSecondaryFileDownloadListener() {
        return secondaryFileDownloadListener;
    }

    public void sendChatFile(String mediaLocalUri, GroupChatData chatData, long timestamp, StorageReference onMediaSentListener) {
        showDownloadView();
        // Resets the control's current state with cancel before the helper binds the outgoing
        // file.
        downloadView.cancel();
        MediaDownloadHelper.bindChatMediaDownload(getContext(), mediaLocalUri, MediaDownloadHelper.MediaType.MEDIA_CHAT, chatData, downloadView, downloadView, onMediaSentListener, onFileUploadListener);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
    }

    /**
     * Unlike the audio and image variants, the flag is not stored; only the control's visibility
     * changes.
     */
    public void setLocallyAvailable(boolean locallyAvailable) {
        if (locallyAvailable) {
            hideDownloadView();
        } else {
            showDownloadView();
        }
    }

    public void setOnFileUploadListener(GroupChatListener onFileUploadListener) {
        this.onFileUploadListener = onFileUploadListener;
    }

    public void setSecondaryFileDownloadListener(LongStringCallback secondaryFileDownloadListener) {
        this.secondaryFileDownloadListener = secondaryFileDownloadListener;
    }
}
