/*
 * Shows one video message or feed post either as a preview image with a download indicator and
 * size text, or as a playable VideoView with a play button. bindChat and bindFeed check the data
 * and send files already on the device to setUpVideoUri, and send remote ones through bindMedia to
 * startDownload. setLocallyAvailable switches between the two visual states. Once the VideoView is
 * prepared, the shared mediaPlayer field is filled in, and playOnReady lets an earlier playVideo
 * request take effect. An optional VideoTrimmerView must be supplied through createTrimmer or
 * setTrimmer before bindTrimmer or setupTrimmer is called.
 */
package com.welvivia.aroundme.Views.Medias;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.welvivia.aroundme.OtherClasses.DataTypes.FeedData;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupChatData;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupFeedData;
import com.welvivia.aroundme.OtherClasses.callbacks.FeedListener;
import com.welvivia.aroundme.OtherClasses.callbacks.GroupChatListener;
import com.welvivia.aroundme.OtherClasses.callbacks.LongStringCallback;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.Views.CustomMakers.AroundDownloadView;
import com.welvivia.aroundme.Views.CustomMakers.FeedFullView.FeedFullViewController;
import com.welvivia.aroundme.Views.Medias.VideoTrimmerView.VideoTrimmerView;
import com.welvivia.aroundme.Views.Medias.VideoTrimmerView.VideoTrimmerView.TrimmerListener;
import com.welvivia.aroundme.util.AppStorage;
import com.welvivia.aroundme.util.MessageFormatter;
import com.welvivia.aroundme.util.ViewAnimations;

import java.lang.ref.WeakReference;

/**
 * Takes care of video view for video download
 */
@SuppressWarnings("unused")
public class AroundDownloadVideoView
	extends RelativeLayout {
	
	/**
	 * Faded out on play and back in on pause, but only while autoHide is true.
	 */
	AroundMinimalMediaController  minimalController;
	/**
	 * While this is non-null and mediaPlayer is still null, playVideo only records playOnReady
	 * instead of starting playback.
	 */
	public FeedFullViewController feedController;
	public VideoView              videoView;
	View                          rootView;
	Context                       context;
	ImageView                     imageView;
	ImageView                     playButton;
	TextView                      sizeText;
	/**
	 * Assigned in setUpVideoUri; loadTrimmerSource reads it, so it must be set before that call.
	 */
	Uri                           videoUri;
	AroundDownloadView            downloadView;
	TextureView                   textureView;
	/**
	 * Handed to the feed download helper in bindFeedDownload, so it must be assigned before that
	 * call.
	 */
	FeedListener                  feedUploadListener = null;
	/**
	 * Handed to the chat download helper in bindChatDownload, so it must be assigned first, as
	 * bindChat does.
	 */
	GroupChatListener             fileUploadListener = null;
	public VideoTrimmerView       trimmer;
	TrimmerListener               trimmerListener;
	/**
	 * Stays null until the VideoView reports it is prepared; playVideo uses it to decide whether
	 * playback can start yet.
	 */
	public MediaPlayer            mediaPlayer;
	/**
	 * Set to 0 by bindChat and to 1 by bindFeed, then passed to the download helper as its second
	 * type argument.
	 */
	int                           postType = 0;
	boolean                       autoHide = false;
	LinearLayout                  downloadBg;
	public boolean                locallyAvailable = false;
	/**
	 * Stored by bindMedia before startDownload, which forwards it to the download helper.
	 */
	LongStringCallback            secondaryListener = null;
	/**
	 * Set when playback is requested before preparation; the prepared callback checks it and calls
	 * playVideo again.
	 */
	public boolean                playOnReady = false;
	
	public AroundDownloadVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	/**
	 * Inflates the layout into this view and keeps references to its children for the show and
	 * bind methods.
	 */
	private void init(final Context context, final AttributeSet attrs) {
		this.context = context;
		this.rootView = RelativeLayout.inflate(context, R.layout.around_videoview,this);
		this.imageView = rootView.findViewById(R.id.imageContent);
		this.downloadView = rootView.findViewById(R.id.downloadView);
		this.downloadBg = rootView.findViewById(R.id.downloadViewBG);
		this.videoView = rootView.findViewById(R.id.defaultVideoView);
		this.sizeText = rootView.findViewById(R.id.sizeText);
		this.playButton = rootView.findViewById(R.id.playButton);
	}
	
	public void setupTrimmer() {
		// Returns early without loading anything when the trimmer reports the video as
		// unsupported; trimmer must already be set.
		if (trimmer.unsupported) return;
		trimmer.setDefaultVideoView(getVideoView());
		trimmer.loadVideo();
	}
	
	/**
	 * The wrapping listener pauses this view before forwarding pause and finish events, so the
	 * trimmer and the VideoView stop together. Position updates are only forwarded.
	 */
	public void bindTrimmer(Activity activity) {
		// forward the trimmer callbacks
		trimmer.setTrimmerListener(new TrimmerListener() {
			@Override
			public void onPositionChanged(long position, long timeStart, long timeEnd, long timeDuration) {
				if (trimmerListener != null) {
					trimmerListener.onPositionChanged(position, timeStart, timeEnd, timeDuration);
				}
			}
			@Override
			public void onPaused() {
				pauseVideo();
				if (trimmerListener != null) {
					trimmerListener.onPaused();
				}
			}
			@Override
			public void onFinished() {
				pauseVideo();
				if (trimmerListener != null) {
					trimmerListener.onFinished();
				}
			}
		});
		// bind activity references
		trimmer.setActivityRef(new WeakReference<Activity>(activity));
	}
	
	/**
	 * Sets the reverse of showDownload: the playback state hides the download view, preview image
	 * and size text.
	 */
	public void showPlayButton() {
		getDownloadView().setVisibility(View.GONE);
		getImageView().setVisibility(View.GONE);
		playButton.setVisibility(View.VISIBLE);
		sizeText.setVisibility(View.GONE);
		getVideoView().setVisibility(View.VISIBLE);
	}
	
	public void showDownload() {
		getDownloadView().setVisibility(View.VISIBLE);
		getImageView().setVisibility(View.VISIBLE);
		playButton.setVisibility(View.GONE);
		sizeText.setVisibility(View.VISIBLE);
		getVideoView().setVisibility(View.GONE);
	}
	
	
	/**
	 * The trimmer is only built and sized to fill a FrameLayout parent; the caller must add it to
	 * a layout.
	 */
	public VideoTrimmerView createTrimmer(Activity activity) {
		trimmer = new VideoTrimmerView(activity);
		trimmer.setLayoutParams(new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		return trimmer; // the listeners are bound later via bindTrimmer
	}
	
	public void setTrimmer(VideoTrimmerView trimmer) {
		this.trimmer = trimmer;
	}
	
	public void setSizeTextHidden(boolean hidden) {
		sizeText.setVisibility(hidden ? View.GONE : View.VISIBLE);
	}
	
	
	/**
	 * Creates a controller on first use; the prepared callback calls this, so a controller exists
	 * after any video has been prepared.
	 */
	public FeedFullViewController getController() {
		if (feedController == null) {
			feedController = new FeedFullViewController();
		}
		return feedController;
	}
	
	AroundDownloadView getDownloadView() {
		return this.downloadView;
	}
	
	public ImageView getImageView() {
		return this.imageView;
	}
	
	TextureView getTextureView() {
		return this.textureView;
	}

	public VideoView getVideoView() {
		return this.videoView;
	}

	/**
	 * Reads the paths, id and size from either data type and ignores any other object. Chat data
	 * has no size here, so 0 is shown until bindChat writes the real size afterwards.
	 */
	void bindMedia(Object chatDataType, LongStringCallback longStringCallback, boolean permitLoad) {
		String localPath;
		long mediaId;
		String remotePath;
		long mediaSize;
		if (chatDataType instanceof GroupFeedData) {
			GroupFeedData feedData = (GroupFeedData) chatDataType;
			localPath = feedData.uri;
			mediaId = feedData.media_id;
			remotePath = feedData.semi_uri;
			mediaSize = feedData.mediaSize;
			// Feed posts never show the size text.
			setSizeTextHidden(true);
		} else if (chatDataType instanceof GroupChatData) {
			GroupChatData chatData = (GroupChatData) chatDataType;
			localPath = chatData.final_url;
			mediaId = chatData.media_id;
			remotePath = chatData.temp_url;
			mediaSize = 0;
		} else return;
		
		// set the temp preview url
		setImageViewUri(Uri.parse(remotePath));
		// set size text
		setSizeText(MessageFormatter.formatFileSize(mediaSize));
		// set downloadView listener
		setSecondaryFileDownloadListener(longStringCallback);
		// now download the file
		startDownload(mediaId, localPath, 3, permitLoad);
		// lock the playButton out
		setLocallyAvailable(false);
	}

	/**
	 * Pauses the video while also pauses the TrimmerView if it's attached via
	 * {@link #createTrimmer(Activity)}
	 */
	public void pauseVideo() {
		// Cleared first so a prepare callback that arrives later does not restart the video.
		playOnReady = false;
		if (videoView != null) {
			videoView.pause();
			ViewAnimations.toggleIn(playButton, context);
			if (minimalController != null && autoHide) ViewAnimations.fadeIn(minimalController);
		}
		// The trimmer and the controller are stopped even when videoView is null.
		if (trimmer != null) trimmer.pausePlayback();
		if (feedController != null) feedController.stop();
	}
	
	public void bindChatDownload(String path, GroupChatData data, StorageReference reference) {
		// The download state is shown first, so the transfer progress appears over the preview
		// image.
		showDownload();
		getDownloadView().cancel();
		MediaDownloadHelper.bindChatMediaDownload(getContext(), path,
			MediaDownloadHelper.MediaType.MEDIA_CHAT,
			data, downloadBg, getDownloadView(),
			reference, fileUploadListener);
	}
	
	/**
	 * Applies the same visibility as showDownload but leaves the size text as it is; force is
	 * passed through to the helper unchanged.
	 */
	public void startDownload(long mediaId, String path, int postType, boolean force) {
		getDownloadView().setVisibility(VISIBLE);
		this.imageView.setVisibility(VISIBLE);
		playButton.setVisibility(GONE);
		getVideoView().setVisibility(GONE);
		// bind the download Listener here
		MediaDownloadHelper.bindDownloadWithDataUsage(getContext(), path, mediaId, postType, this.postType,
					    downloadBg, getDownloadView(), secondaryListener, force);
	}
	
	/**
	 * Unlike bindChatDownload, this does not cancel the download view or hide the video.
	 */
	public void bindFeedDownload(String pathRef, GroupFeedData data) {
		getDownloadView().setVisibility(View.VISIBLE);
		sizeText.setVisibility(View.VISIBLE);
		// bind the download notifier here
		MediaDownloadHelper.bindFeedMediaDownload(getContext(), pathRef,
			MediaDownloadHelper.MediaType.MEDIA_FEED,
			data, downloadBg, getDownloadView(),
			feedUploadListener);
	}
	
	public void bindChat(GroupChatData data, LongStringCallback longStringCallback, boolean permitLoad) {
		setPostType(0);
		// A message sent by this device that is not yet seen is treated as an upload still in
		// progress. It shows the temporary image and switches to the play button when the upload
		// listener reports the chat was added.
		if (data.sender == 0) {
			if (data.msgseen == 0) {
				// show a temporary image and bind the transfer
				setImageViewUri(Uri.parse(data.temp_url));
				setOnFileUploadListener(new GroupChatListener() {
					@Override
					public void onChatAdded(GroupChatData chatData) {
						setLocallyAvailable(true);
					}
					@Override
					public void onChatRemoved(GroupChatData chatData) {
					}
				});
				bindChatDownload(data.final_url, data,
					FirebaseStorage.getInstance().getReference().child("chat_datas").child(data.userid));
			} else {
				// A path counts as local only if it is non-null, does not contain "null" and is
				// not an https link. For example, an https final_url goes to bindMedia and is
				// downloaded.
				if (data.final_url != null && !data.final_url.contains("null")
					&& !MessageFormatter.LinkHelper.isHttpsUrl(data.final_url)) {
					// check if we can load the
					// video from the device
					if (AppStorage.uriExists(getContext(), Uri.parse(data.final_url))) {
						setUpVideoUri(Uri.parse(data.final_url));
					} else {
						setImageViewUri(Uri.parse(data.temp_url));
					}
					setLocallyAvailable(true);
				} else {
					bindMedia(data, longStringCallback, permitLoad);
				}
			}
		} else {
			// check first if media is available otherwise initiate downloadView
			if (data.final_url != null && !data.final_url.contains("null")
				&& !MessageFormatter.LinkHelper.isHttpsUrl(data.final_url)) {
				// check if we can load the
				// video from the device
				if (AppStorage.uriExists(getContext(), Uri.parse(data.final_url))) {
					setUpVideoUri(Uri.parse(data.final_url));
				} else {
					setImageViewUri(Uri.parse(data.temp_url));
				}
				setLocallyAvailable(true);
			} else {
				bindMedia(data, longStringCallback, permitLoad);
			}
		}
		// set the media size text
		setSizeText(MessageFormatter.formatFileSize(data.mediaSize));
	}
	
	public void bindFeed(GroupFeedData data, LongStringCallback longStringCallback, boolean permitLoad) {
		setPostType(1);
		// Ownership is decided by comparing the post's userid with the signed-in user's uid.
		if (data.userid.equals(TabbedActivity.getFirebaseUser().getUid())) {
			// this post belongs to the current user
			if (data.type == 0 || data.ifseen != 0) {
				if (MessageFormatter.LinkHelper.isHttpsUrl(data.uri)) {
					// remote link, download it
					bindMedia(data, longStringCallback, permitLoad);
				} else {
					setUpVideoUri(Uri.parse(data.uri));
					setImageViewUri(Uri.parse(data.semi_uri));
					setLocallyAvailable(true);
				}
			} else {
				// The upload is still pending: the download state stays visible until the
				// listener's onFeedLiked switches to the play button. The video URI is prepared
				// meanwhile.
				setLocallyAvailable(false);
				setOnFeedFileUploadListener(new FeedListener() {
					@Override
					public void onFeedLiked(FeedData feedData) {
						setLocallyAvailable(true);
					}
					@Override
					public void onFeedClicked(FeedData feedData) {
					}
				});
				bindFeedDownload(data.uri, data);
				setUpVideoUri(Uri.parse(data.uri));
				setImageViewUri(Uri.parse(data.semi_uri)); // show temp picture instead of full blank
			}
		} else {
			if (MessageFormatter.LinkHelper.isHttpsUrl(data.uri)) {
				// remote link, download it
				bindMedia(data, longStringCallback, permitLoad);
			} else {
				setImageViewUri(Uri.parse(data.semi_uri));
				setUpVideoUri(Uri.parse(data.uri));
				setLocallyAvailable(true);
			}
		}
		// set the media size text
		setSizeText(MessageFormatter.formatFileSize(data.mediaSize));
		// hide the size text
		setSizeTextHidden(true);
	}

	/**
	 * Attach the current contentUri to TrimmerView if it's attached via
	 * {@link #createTrimmer(Activity)}
	 */
	public void loadTrimmerSource() {
		// videoUri must have been set by setUpVideoUri first.
		if (trimmer != null) trimmer.setVideoSrcPath(videoUri.toString());
	}

	/**
	 * Starts a video playback and also starts/resumes the TrimmerView if it's attached via
	 * {@link #createTrimmer(Activity)}
	 */
	public void playVideo() {
		// Defers only when a controller exists and the player is not yet prepared; with no
		// controller, start is called straight on the VideoView.
		if (feedController != null && mediaPlayer == null) {
			playOnReady = true;
		} else {
			videoView.start();
			if (feedController != null) feedController.onPlaying();
			ViewAnimations.toggleOut(playButton, context);
			// hide the minimalController
			if (minimalController != null && autoHide) ViewAnimations.fadeOut(minimalController);
		}
	}
	
	public void setAutoHideMediaController(boolean hide) {
		this.autoHide = hide;
	}
	
	public void setController(FeedFullViewController controller) {
		this.feedController = controller;
	}
	
	/* Set the media temporary image uri */
	public void setImageViewUri(Uri uri) {
		getImageView().setImageURI(uri);
	}
	
	/**
	 * The flag and the visible state are always updated together, so locallyAvailable matches
	 * which controls are visible.
	 */
	public void setLocallyAvailable(boolean available) {
		this.locallyAvailable = available;
		if (available) showPlayButton(); else
		showDownload();
	}
	
	/**
	 * Adds {@link AroundMinimalMediaController} and attaches the main VideoView
	 */
	public void setMinimalMediaController(AroundMinimalMediaController controller) {
		// The controller is hidden while it is attached to the VideoView as its player, then
		// shown.
		if (controller != null) controller.setVisibility(View.GONE);
		minimalController = controller;
		minimalController.setMediaPlayer(getVideoView());
		minimalController.setVisibility(View.VISIBLE);
	}
	
	public void setOnFeedFileUploadListener(FeedListener feedListener) {
		this.feedUploadListener = feedListener;
	}
	
	public void setOnFileUploadListener(GroupChatListener messageUploadListener) {
		this.fileUploadListener = messageUploadListener;
	}
	
	void setPostType(int mediaType) {
		this.postType = mediaType;
	}

	/**
	 * Sets up the secondary downloadView task callback
	 */
	public void setSecondaryFileDownloadListener(LongStringCallback longStringCallback) {
		this.secondaryListener = longStringCallback;
	}
	
	public void setSizeText(String text) {
		sizeText.setText(text);
	}

	/**
	 * Sets the listener that receives the TrimmerView callbacks
	 *
	 * @param trimmerListener Simple {@link TrimmerListener} to get updated with
	 *                        {@link TrimmerListener#onPositionChanged(long, long, long, long)}
	 */
	public void setTrimmerListener(TrimmerListener trimmerListener) {
		this.trimmerListener = trimmerListener;
	}

	/**
	 * Sets {@code videoUri} and binds the player listeners
	 */
	public void setUpVideoUri(Uri uri) {
		// Removes any click handler from the download view, since the video now comes from this
		// URI.
		videoUri = uri;
		getDownloadView().setOnClickListener(null);
		getVideoView().setVideoURI(uri);
		getVideoView().requestFocus();
		// wait for the media player to be prepared
		getVideoView().setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mediaPlayer = mp;
				mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
					@Override
					public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				
					}
				});
				// seekTo takes milliseconds, so this moves 5 ms into the video.
				videoView.seekTo(5); // show a preview frame
				// tell controller that the player is ready
				getController().attachPlayer(mediaPlayer);
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// On completion the controller is told first, then the video rewinds to
						// the preview frame when no trimmer is attached, and then everything
						// pauses.
						if (feedController != null) feedController.onCompleted();
						if (trimmer == null) videoView.seekTo(5);
						pauseVideo();
					}
				});
				// Honours a playVideo call made before preparation; pauseVideo clears this flag.
				if (playOnReady) playVideo();
			}
		});
		playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The trimmer starts before the VideoView so both play from the same request.
				if (trimmer != null) trimmer.startPlayback();
				playVideo();
			}
		});
		videoView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A touch pauses the video only while it is playing. Returning false leaves the
				// event unconsumed, so other touch handling on the VideoView still runs.
				if (videoView.isPlaying()) pauseVideo();
				return false;
			}
		});
	}
	
	
	
	/**
	 * Has the same signature as SeekBar's onProgressChanged callback, with fromUser true for
	 * changes the user made.
	 */
	interface SeekProgressListener {
		void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser);
	}
	
	
}
