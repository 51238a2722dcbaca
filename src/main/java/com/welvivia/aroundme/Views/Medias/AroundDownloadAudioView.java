/*
 * Wrapper that inflates an audio layout into itself in its constructor and forwards chat or feed
 * data to the feed audio thumbnail inside it. Because inflation happens in the constructor,
 * audioSection is ready as soon as the view exists. Both bind methods pass the listener and the
 * auto-download flag through unchanged.
 */
package com.welvivia.aroundme.Views.Medias;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.welvivia.aroundme.OtherClasses.DataTypes.GroupChatData;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupFeedData;
import com.welvivia.aroundme.OtherClasses.callbacks.LongStringCallback;
import com.welvivia.aroundme.R;

public class AroundDownloadAudioView extends RelativeLayout {
    View inflatedView;
    public AroundFeedAudioThumbline audioSection;

    public AroundDownloadAudioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs) {
        // With this view as the root, inflate attaches the layout here and returns this view, so
        // the lookup searches this view's own children.
        inflatedView = inflate(context, R.layout.around_audioview, this);
        audioSection = inflatedView.findViewById(R.id.audioSection);
    }

    public void bindChatData(GroupChatData chatData, LongStringCallback onAudioDownloadListener, boolean autoDownload) {
        audioSection.bindChatMedia(chatData, onAudioDownloadListener, autoDownload);
    }

    public void bindFeedData(GroupFeedData feedData, LongStringCallback onAudioDownloadListener, boolean autoDownload) {
        audioSection.bindFeedMedia(feedData, onAudioDownloadListener, autoDownload);
    }
}
