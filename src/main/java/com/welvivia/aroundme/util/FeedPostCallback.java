package com.welvivia.aroundme.util;

import com.welvivia.aroundme.OtherClasses.DataTypes.FeedData;
import com.welvivia.aroundme.OtherClasses.callbacks.FeedListener;
import com.welvivia.aroundme.data.FeedStore;
import com.welvivia.aroundme.data.MediaUtils;

/**
 * Runs after the server accepts a media feed. It marks the local row with seen state 2, tells the
 * feed listener, then finishes the upload for localUri. onFeedClicked has no effect.
 */
class FeedPostCallback implements FeedListener {
	final FeedMediaCallback mediaCallback;
	final String localUri;

	FeedPostCallback(FeedMediaCallback mediaCallback, String localUri) {
		this.mediaCallback = mediaCallback;
		this.localUri = localUri;
	}

	@Override
	public void onFeedLiked(FeedData feedData) {
		FeedStore.markSeen(mediaCallback.context, mediaCallback.feed.feedRow, 2);
		if (mediaCallback.feedListener != null) {
			mediaCallback.feedListener.onFeedLiked(mediaCallback.feed);
		}
		MediaUtils.notifyUploadFinished(localUri, mediaCallback.feed);
	}

	@Override
	public void onFeedClicked(FeedData feedData) {

	}
}
