package com.welvivia.aroundme.util;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Toast;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.welvivia.aroundme.FeedDialogs;
import com.welvivia.aroundme.Managers.JobManagers.FeedSenderJobService;
import com.welvivia.aroundme.OtherClasses.DataTypes.FeedData;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupFeedData;
import com.welvivia.aroundme.OtherClasses.DataTypes.LocationData;
import com.welvivia.aroundme.OtherClasses.DataTypes.MediaData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.Services.FileUploadService;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.Views.Medias.MediaDownloadHelper;
import com.welvivia.aroundme.adapters.FeedAdapter;
import com.welvivia.aroundme.api.ServerRequests;
import com.welvivia.aroundme.data.FeedStore;
import com.welvivia.aroundme.data.LocalDatabase;
import com.welvivia.aroundme.data.MediaUtils;
import com.welvivia.aroundme.data.PrefHelper;
import com.welvivia.aroundme.data.UserDataManager;
import com.welvivia.aroundme.feed.FeedListFragment;
import com.welvivia.aroundme.mqtt.client.FeedModeMqttInterface;
import com.welvivia.aroundme.helpers.locale.HotspotUtils;
import com.welvivia.aroundme.OtherClasses.callbacks.ChatListener;
import com.welvivia.aroundme.OtherClasses.callbacks.FeedListener;
import com.welvivia.aroundme.OtherClasses.callbacks.LocationListener2;
import com.welvivia.aroundme.OtherClasses.callbacks.ObjectListener;
import com.welvivia.videocompressor.compression.VideoCompressor;

public class FeedShareHelper {
	/**
	 * Cached on first use with the user id current at that time.
	 */
	static StorageReference feedsReference;

	/**
	 * Path feed_datas/<uid>. The first call needs a signed-in user.
	 */
	public static StorageReference getFeedsReference() {
		if (feedsReference == null) {
			feedsReference = FirebaseStorage.getInstance().getReference().child("feed_datas").child(TabbedActivity.getFirebaseUser().getUid());
		}
		return feedsReference;
	}

	/**
	 * Builds a feed from the picked media and the user's settings, stores it locally and notifies
	 * the listener. A text feed (type 0) is then queued for sending, while any other type starts
	 * the media upload.
	 */
	public static void createFeed(final Context context, MediaData data, UserWholeData currentUserData, FeedListener feedListener) {
		final String localUri = data.uri;
		final GroupFeedData feed = new GroupFeedData();
		feed.username = currentUserData.user_name;
		feed.realUserId = feed.userid = currentUserData.user_id;
		feed.location = data.location;
		feed.tagType = data.tagType;
		feed.timestamp = System.currentTimeMillis();
		feed.visibility = data.privacy;
		feed.type = data.type;
		feed.text = data.text;
		feed.ifseen = 0;
		// These preferences default to allowing downloads and showing the location.
		feed.allowdownload = PrefHelper.getBoolean2(context, "anyonesavefeed", true) ? 1 : 0;
		feed.hide_post_location = PrefHelper.getBoolean2(context, "hide_post_location", false) ? 1 : 0;
		if (feed.hide_post_location != 1) {
			// The saved location's provider field carries the place name used as the feed
			// location.
			Location location = HotspotUtils.getSavedLocation(context);
			feed.location = location.getProvider();
			feed.loc = new LocationData(location);
		} else {
			Location location = new Location("Unknown");
			location.setLongitude(0);
			location.setLongitude(0);
			feed.location = "Unknown";
			feed.loc = new LocationData(location);
		}
		// The id is filled in from the server reply in postFeed.
		feed.feedID = null;
		if (feed.type == 0) {
			if (data.metaData != null)
				feed.metaData = data.metaData;
			feed.semi_uri = null;
			feed.uri = null;
			feed.media_id = 0;
			// sl and feedRow both hold the local row id.
			feed.sl = feed.feedRow = FeedStore.insertFeed(context, feed);
			if (feedListener != null)
				feedListener.onFeedClicked(feed);
			FeedSenderJobService.enqueue(context, null, feed.feedRow, null);
		} else {
			String semiUri;
			// Types 1, 3 and 5 get a placeholder uri of "null" plus a timestamp; other types keep
			// the source uri.
			String subUriCreated = "null" + MessageFormatter.createTimestampName();
			if (!(data.type == 1 || data.type == 3 || data.type == 5))
				feed.uri = data.uri;
			else
				feed.uri = subUriCreated;

			// A size failure is logged and the feed continues without a size.
			try {
				feed.mediaSize = MediaUtils.getStreamSize(context, Uri.parse(data.uri));
			} catch (Exception e) {
				e.printStackTrace();
			}
			long mediaId;
			// An existing media row and its lite copy are reused for the same uri. Otherwise a
			// lite copy and a new row are made, and a failed copy stops with a toast before
			// anything is stored.
			MediaData mediaData = MediaUtils.findMediaByAnyUri(context, null, data.uri);
			if (mediaData == null) {
				try {
					semiUri = feed.semi_uri = MediaUtils.createThumbnail(context, data.uri, 1, data.type);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(context, R.string.media_file_not_supported_error, Toast.LENGTH_LONG).show();
					return;
				}
				mediaId = LocalDatabase.insertMedia(context, subUriCreated, data.uri, subUriCreated, semiUri, feed.mediaSize);
			} else {
				mediaId = mediaData.rowId;
				semiUri = feed.semi_uri = mediaData.localLiteUri;
			}
			// Types 1 and 3 get a resolution from the lite copy and type 2 gets a duration, each
			// only when the metadata lacks one. Failures are logged and ignored.
			if (feed.type == 1 || feed.type == 3) {
				try {
					if (!FeedAdapter.parseMetaData(feed.metaData).has(FeedStore.resolutionKey)) {
						feed.metaData = FeedAdapter.putJsonValue(feed.metaData, FeedStore.resolutionKey, MediaUtils.getImageDimensions(context, feed.semi_uri));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (feed.type == 2) {
				if (!FeedAdapter.parseMetaData(feed.metaData).has(FeedStore.contentDurationKey)) {
					try {
						feed.metaData = FeedAdapter.putJsonValue(feed.metaData, FeedStore.contentDurationKey, AudioPlayer.getDuration(context, feed.uri));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			feed.media_id = mediaId;
			feed.sl = feed.feedRow = FeedStore.insertFeed(context, feed);
			if (feedListener != null)
				feedListener.onFeedClicked(feed);
			// Uploads from the original uri, not the placeholder.
			startMediaUpload(context, localUri, feed, feedListener, null);
		}
	}

	/**
	 * Waits for a fresh location, then re-stamps the feed as the current user's and stores it as a
	 * new local row. It stops if the current user is not stored locally or the media is only an
	 * https url. Text feeds post at once behind a progress dialog; media feeds start the upload
	 * and report "Feed shared" right away.
	 */
	public static void shareFeedWithLocation(final Context context, final GroupFeedData feed, final Context inflaterContext) {
		final UserWholeData user = UserDataManager.getUserById(context, TabbedActivity.getFirebaseUser().getUid());
		if (user == null)
			return;
		TabbedActivity.requestLocationUpdate(new LocationListener2() {
			@Override
			public void onLocationChanged(Location location) {
				feed.username = user.user_name;
				feed.ifseen = 0;
				feed.userid = TabbedActivity.getFirebaseUser().getUid();
				feed.timestamp = System.currentTimeMillis();
				// && binds tighter than ||, so either uri being https stops the share.
				if (feed.semi_uri != null && MessageFormatter.LinkHelper.isHttpsUrl(feed.semi_uri) || feed.uri != null && MessageFormatter.LinkHelper.isHttpsUrl(feed.uri)) {
					Toast.makeText(context, "Media not available locally", Toast.LENGTH_SHORT).show();
					return;
				}
				feed.feedID = null;
				feed.hide_post_location = PrefHelper.getBoolean2(context, "hide_post_location", false) ? 1 : 0;
				if (feed.hide_post_location != 1) {
					String locationName = HotspotUtils.getLocationName(context, location, true);
					// Stops without storing anything when no place name is found.
					if (locationName == null) {
						Toast.makeText(context, "Could not identify your location", Toast.LENGTH_SHORT).show();
						return;
					}

					location.setProvider(locationName);
					feed.location = locationName;
					feed.loc = new LocationData(location);
				} else {
					feed.location = "Unknown";
					location.setProvider(feed.location);
					location.setLatitude(0);
					location.setLongitude(0);
					feed.loc = new LocationData(location);
				}
				// Both callbacks dismiss the progress dialog and show a centered toast; toast
				// failures are ignored.
				FeedListener feedListener = new FeedListener() {
					@Override
					public void onFeedLiked(FeedData feedData) {
						FeedDialogs.dismissProgress();
						try {
							Toast t = Toast.makeText(context, "Feed shared", Toast.LENGTH_SHORT);
							t.setGravity(Gravity.CENTER, 0, 0);
							t.show();
						} catch (Exception ignored) {

						}
					}

					@Override
					public void onFeedClicked(FeedData feedData) {
						onFeedLiked(feedData);
					}
				};
				feed.sl = feed.feedRow = FeedStore.insertFeed(context, feed);
				if (feed.type == 0) {
					feed.uri = null;
					showProgressAndShare(inflaterContext, new FeedData(feed), location, feedListener);
				} else {
					startMediaUpload(context, feed.uri, feed, feedListener, null);
					feedListener.onFeedLiked(feed);
				}
			}
		}, inflaterContext);
	}

	static void showProgressAndShare(Context context, FeedData feed, Location location, FeedListener feedListener) {
		FeedDialogs.showProgress(context, null, R.string.please_wait_while_feed_is_being_shared, true);
		postFeed(context, feed, location, feedListener);
	}

	/**
	 * Hands the upload to FileUploadService as a feed upload, with the feed passed as the extra
	 * "x".
	 */
	public static void startMediaUpload(Context context, String localUri, GroupFeedData feedData, FeedListener feedLevelListener, ChatListener chatLevelListener) {
		Intent intent = new Intent(context, FileUploadService.class);
		intent.putExtra("fileUri", localUri);
		intent.putExtra("x", feedData);
		intent.putExtra("uploadType", FileUploadService.UploadType.FEED);
		context.startService(intent);
	}

	/**
	 * starts uploading the media of the feed
	 *
	 * @param context      Any context
	 * @param localUri     The uri at which the file is available locally
	 * @param data         The feed data object of the media that is being uploaded
	 * @param feedListener The listener that is notified when the feed has been posted
	 * @param chatListener The listener that receives the file upload callbacks
	 * @param vListener    The listener that is supplied to listen for video compressor events
	 */
	public static void uploadFeedMedia(Context context, String localUri, final GroupFeedData data, final FeedListener feedListener, final ChatListener chatListener, VideoCompressor.VideoCompressionListener vListener) {
		// sl takes the local row id that the upload callbacks and postFeed use.
		final GroupFeedData feed = data;
		feed.sl = feed.feedRow;
		MediaUtils.compressOrUpload(context, feed.semi_uri,
				MediaDownloadHelper.MediaType.MEDIA_FEED, feed.type, localUri, getFeedsReference(),
				feed.getFeedIdentifier(), new FeedMediaCallback(chatListener, feed, context, feedListener), vListener);
	}

	/**
	 * Visibility 0 is sent as null, 1 and 2 unchanged, and any other value stops without posting.
	 */
	public static void postFeed(final Context context, final com.welvivia.aroundme.OtherClasses.DataTypes.FeedData data, Location location, final FeedListener feedListenerr) {
		final FeedData feed = data;
		switch (feed.visibility) {
			case 0:
				// No break: falls through so 0 continues as null.
				feed.visibility = null;
			case 1:
			case 2:
				break;
			default:
				return;
		}
		final FeedListener feedListener = feedListenerr;
		FeedModeMqttInterface feedModeMqttInterface = new FeedModeMqttInterface(context, feed.userid);
		// The server replies with the new feed id. If storing it against the local row returns -1,
		// the server feed is deleted again so the two stay in step. Otherwise the listener is
		// notified and the feed list refreshes.
		ServerRequests.createFeed(context, feed, ServerRequests.buildParams("lat", location.getLatitude(), "lng", location.getLongitude()), new ObjectListener() {
			@Override
			public void onObjectAdded(Object obj) {
				String string = (String) obj;
				if (FeedStore.updateFeedIdAndSeen(context, feed.sl, string, 3) == -1) {
					ServerRequests.deleteFeed(context, string, ServerRequests.buildParams("userId", TabbedActivity.getFirebaseUser().getUid()), null);
					return;
				}
				if (feedListener != null) {
					feedListener.onFeedLiked(feed);
				}
				FeedListFragment.sendFeedUpdated(context, true);
			}

			@Override
			public void onObjectRemoved(Object obj) {

			}
		});
	}
}
