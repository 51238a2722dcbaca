package com.welvivia.aroundme.util;

import android.content.Context;
import android.net.Uri;

import com.welvivia.aroundme.OtherClasses.DataTypes.FeedData;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupFeedData;
import com.welvivia.aroundme.OtherClasses.callbacks.ChatListener;
import com.welvivia.aroundme.OtherClasses.callbacks.FeedListener;
import com.welvivia.aroundme.data.LocalDatabase;
import com.welvivia.aroundme.data.MediaUtils;

/**
 * Upload callbacks for one feed's media. Each event goes to the optional chat listener, and the
 * media row and feed size are kept current. On completion the feed is posted with the remote uris
 * at its stored location.
 */
final class FeedMediaCallback implements ChatListener {
	final ChatListener chatListener;
	final GroupFeedData feed;
	final Context context;
	final FeedListener feedListener;

	FeedMediaCallback(ChatListener chatListener, GroupFeedData feed, Context context, FeedListener feedLevelListener) {
		this.chatListener = chatListener;
		this.feed = feed;
		this.context = context;
		this.feedListener = feedLevelListener;
	}

	@Override
	public void onUnreadCount(int count) {
		if (chatListener != null) {
			chatListener.onUnreadCount(count);
		}
	}

	@Override
	public void onNameChanged(String name, String localUri) {
		if (chatListener != null) {
			chatListener.onNameChanged(name, localUri);
		}
		LocalDatabase.updateMediaUris(feed.media_id, null, localUri, null, null);
		try {
			long size = MediaUtils.getStreamSize(context, Uri.parse(localUri));
			feed.mediaSize = size;
			LocalDatabase.updateMediaSize(feed.media_id, size);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onChatSelected(Long id) {
		if (chatListener != null) {
			chatListener.onChatSelected(id);
		}
		// The id value is taken as the media size and stored only when it differs.
		if (id != null && feed.mediaSize != id) {
			feed.mediaSize = id;
			LocalDatabase.updateMediaSize(feed.media_id, id);
		}
	}

	@Override
	public void onChatUpdated(String uri, String semi_uri, final String localUri, String localSemiUri) {
		LocalDatabase.updateMediaUris(feed.media_id, uri, localUri, semi_uri, localSemiUri);
		if (chatListener != null) {
			chatListener.onChatUpdated(uri, semi_uri, localUri, localSemiUri);
		}
		// Remote uris replace the local ones on the feed before posting.
		feed.uri = uri;
		feed.semi_uri = semi_uri;
		FeedShareHelper.postFeed(context, new FeedData(feed), feed.loc.getLocation(), new FeedPostCallback(this, localUri));
	}
}
