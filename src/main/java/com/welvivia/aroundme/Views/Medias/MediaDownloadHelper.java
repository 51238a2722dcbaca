/*
 * Provides static helpers that wire media views to downloads and to pending chat or feed uploads.
 * bindDownload and bindDownloadWithDataUsage expand a DownloadControl, may auto-start a download
 * based on the data-usage preferences, and make the primary view either cancel or restart the
 * transfer. downloadChatMedia relays DownloadManager progress, collapse and completion to the
 * control and the callback. bindChatMediaDownload and bindFeedMediaDownload follow the same tap
 * pattern for uploads and add a main-thread check of FileUploadService state. startChatDownload
 * and startFeedDownload restore or reset the progress display, then attach to an upload
 * FileUploadService already holds or start a new one.
 */
package com.welvivia.aroundme.Views.Medias;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.firebase.storage.StorageReference;
import com.welvivia.aroundme.OtherClasses.DataTypes.DownloadUploadData;
import com.welvivia.aroundme.OtherClasses.DataTypes.FeedData;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupChatData;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupFeedData;
import com.welvivia.aroundme.OtherClasses.callbacks.ChatActions;
import com.welvivia.aroundme.OtherClasses.callbacks.ChatListener;
import com.welvivia.aroundme.OtherClasses.callbacks.FeedListener;
import com.welvivia.aroundme.OtherClasses.callbacks.GroupChatListener;
import com.welvivia.aroundme.OtherClasses.callbacks.IntStringListener;
import com.welvivia.aroundme.OtherClasses.callbacks.LongStringCallback;
import com.welvivia.aroundme.OtherClasses.callbacks.ObjectListener;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.Services.FileUploadService;
import com.welvivia.aroundme.Views.CustomMakers.AroundDownloadView;
import com.welvivia.aroundme.Views.CustomMakers.DownloadControl;
import com.welvivia.aroundme.data.DownloadManager;
import com.welvivia.aroundme.data.LocalDatabase;
import com.welvivia.aroundme.data.MediaUtils;
import com.welvivia.aroundme.data.PrefHelper;
import com.welvivia.aroundme.data.UserDataManager;
import com.welvivia.aroundme.util.ChatSender;
import com.welvivia.aroundme.util.FeedShareHelper;

public class MediaDownloadHelper {
    /**
     * Resets the control before each attempt. In the listener, onIndexSelected carries progress,
     * onIndexRemoved collapses the control, and onTextChanged delivers the local file path.
     */
    static void downloadChatMedia(Context context, final String mediaUri, final long localID, int dataUsage, int usageType, DownloadControl downloadControl, LongStringCallback pairAddedCallback){
        downloadControl.reset();

        DownloadManager.download(context, mediaUri, false, usageType,dataUsage, new IntStringListener() {
            @Override
            public void onIndexSelected(int progress) {
                downloadControl.setProgress(progress);
            }

            @Override
            public void onIndexRemoved(int position) {
                downloadControl.collapse();
            }

            @Override
            public void onTextChanged(String path) {
                // When pairAddedCallback is null, the local path is neither stored nor reported.
                if (pairAddedCallback!=null){
                    // The database is updated before the callback fires, so the callback can
                    // already read the stored local path for mediaUri.
                    LocalDatabase.updateMediaLocalUri(mediaUri,path);

                    pairAddedCallback.onPairAdded(localID,path);
                }
            }
        });
    }

    public static void bindDownload(Context context, String mediaUri, long localID, int dataUsage, int usageType, View primaryView, final DownloadControl downloadControl, final LongStringCallback pairAddedCallback) {
        // Passing false means the download never starts on its own; it starts only when the
        // primary view is tapped.
        bindDownloadWithDataUsage(context,mediaUri,localID,dataUsage,usageType,primaryView,downloadControl,pairAddedCallback,false);
    }

    public static void bindDownloadWithDataUsage(Context context, String mediaUri, long localID, int dataUsage, int usageType, View primaryView, final DownloadControl downloadControl, final LongStringCallback pairAddedCallback, boolean willUseDataUsage) {
        downloadControl.expand();

        // starts automatically only when data usage is checked and the preference allows it
        boolean downloadNow = false;

        // usageType 0 checks the chat preference key and 1 checks the feed key. Any other value
        // never auto-starts. For example, usageType 1 with willUseDataUsage true and a preference
        // that allows dataUsage starts the download at once.
        if (usageType == 0) {
            downloadNow = (willUseDataUsage && PrefHelper.isItemAllowed(context,"data_usage_chat",dataUsage,R.array.data_usage_chat_default_values));
        }
        else if (usageType == 1) {
            downloadNow = (willUseDataUsage && PrefHelper.isItemAllowed(context,"data_usage_feed",dataUsage,R.array.data_usage_feed_default_values));
        }

        if (downloadNow)
            downloadChatMedia(context, mediaUri, localID, dataUsage,usageType,downloadControl, pairAddedCallback);

        // With a null primaryView, no tap handling is installed.
        if (primaryView !=null) {
            primaryView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap while downloading tries to cancel. The control is updated and
                    // onPairRemoved fires only if cancelDownload returns true. Any other status
                    // starts the download again, and downloadChatMedia resets the control first.
                    if (downloadControl.getStatus()== AroundDownloadView.DownloadStatus.DOWNLOADING) {
                        if (DownloadManager.cancelDownload(mediaUri))
                        {
                            downloadControl.setLoading(false);
                            if (pairAddedCallback!=null)
                                pairAddedCallback.onPairRemoved(localID,mediaUri);
                        }
                    }
                    else
                        downloadChatMedia(context, mediaUri, localID, dataUsage,usageType,downloadControl,pairAddedCallback);
                }
            });
        }
    }

    /**
     * Acts only for MEDIA_CHAT. Here primaryView and listener are used without null checks, unlike
     * in bindDownload.
     */
    public static void bindChatMediaDownload(Context context, String mediaUri, final MediaType type, final GroupChatData chatData, View primaryView, final DownloadControl downloadControl, StorageReference fbStorage, final GroupChatListener listener) {
        if (type == MediaType.MEDIA_CHAT) {
            primaryView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(downloadControl.getStatus() == AroundDownloadView.DownloadStatus.DOWNLOADING) {
                        // On a successful cancel the control is put into its loading state rather
                        // than being collapsed.
                        if (MediaUtils.cancelUpload(context,mediaUri,chatData.getFeedIdentifier()))
                            downloadControl.setLoading(true);
                    }
                    else
                        startChatDownload(context, mediaUri, fbStorage, chatData, null,downloadControl,listener);
                }
            });

            // A zero-delay post runs the check on a later main-looper turn, after this call
            // returns. If an upload record exists, progress resumes. If the upload is already
            // finished, onChatAdded is called. Otherwise the control shows loading.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    DownloadUploadData data = FileUploadService.getUploadData(mediaUri,chatData.getFeedIdentifier());

                    if (data!=null) {
                        startChatDownload(context,mediaUri,fbStorage,chatData,data,downloadControl,listener);
                    }
                    else if (FileUploadService.isUploadFinished(mediaUri,chatData.getFeedIdentifier())){
                        listener.onChatAdded(chatData);
                    }
                    else {
                        downloadControl.setLoading(true);
                    }
                }
            },0);
        }
    }

    public static void bindFeedMediaDownload(Context context, String mediaUri, final MediaType type, final GroupFeedData feedData, View primaryView, final AroundDownloadView downloadImageView, final FeedListener listener) {
        // The view is cancelled and made non-clickable before the type check, so this happens even
        // for MEDIA_CHAT, which otherwise does nothing here.
        downloadImageView.cancel();
        downloadImageView.setClickable(false);

        if (type == MediaType.MEDIA_FEED) {
            if (primaryView!=null) {
                primaryView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (downloadImageView.getStatus() == AroundDownloadView.DownloadStatus.DOWNLOADING) {
                            if (MediaUtils.cancelUpload(context,mediaUri,feedData.getFeedIdentifier()))
                                downloadImageView.setLoading(true);
                        }
                        else {
                            startFeedDownload(context, feedData, downloadImageView, listener, null);
                        }
                    }
                });
            }

            // Uses the same deferred three-way check as the chat path, but reports a finished
            // upload through onFeedLiked.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    DownloadUploadData data = FileUploadService.getUploadData(mediaUri,feedData.getFeedIdentifier());
                    if (data!=null) {
                        startFeedDownload(context,feedData,downloadImageView,listener,data);
                    }
                    else if (FileUploadService.isUploadFinished(mediaUri,feedData.getFeedIdentifier())){
                        listener.onFeedLiked(feedData);
                    }
                    else {
                        downloadImageView.setLoading(true);
                    }
                }
            },0);
        }
    }

    /**
     * sendListener receives progress through onUnreadCount, forwards onNameChanged to
     * ChatActions.sendMessage and onChatSelected to ChatActions.deleteMessage, and ignores
     * onChatUpdated.
     */
    static void startChatDownload(final Context context, final String mediaUri, StorageReference fbStorage, final GroupChatData localData, final DownloadUploadData uploadData, final DownloadControl control, final GroupChatListener listener) {
        final ChatListener sendListener = new ChatListener(){
            int lastProgress = 0;
            @Override
            public void onUnreadCount(int progress) {
                // Only a second consecutive 100 is dropped. For example, 90, 100, 100 calls
                // setProgress with 90 and 100.
                if (!(progress == 100 && lastProgress == 100)) {
                    control.setProgress(progress);
                    lastProgress = progress;
                }
            }

            @Override
            public void onNameChanged(String username, String text) {
                ChatActions.sendMessage(this,username,text);
            }

            @Override
            public void onChatSelected(Long localID) {
                ChatActions.deleteMessage(this,localID);
            }

            @Override
            public void onChatUpdated(String s, String s1, String s2, String s3) {

            }


        };

        // A non-negative stored progress reopens the control at that value. A null record or a
        // negative progress resets it.
        if (uploadData!=null && uploadData.progress >=0){
            control.setExpanded(true);
            control.setProgress(uploadData.progress);
        }
        else
            control.reset();


        // FileUploadService is queried again rather than trusting the passed uploadData. If an
        // upload is registered, this attaches to it and casts the finished object to
        // GroupChatData; otherwise a new upload starts for the sender looked up by
        // localData.userid.
        DownloadUploadData data = FileUploadService.getUploadData(mediaUri,localData.getFeedIdentifier());

        if (data != null) {
            MediaUtils.queueUpload(mediaUri, localData.getFeedIdentifier(), sendListener, new ObjectListener() {
                @Override
                public void onObjectAdded(Object object) {
                    if (listener != null)
                        listener.onChatAdded((GroupChatData) object);
                }

                @Override
                public void onObjectRemoved(Object object) {
                }
            });
        }
        else {
            ChatSender.startFileUpload(context,mediaUri, localData,UserDataManager.getUserById(context,localData.userid), listener, sendListener);
        }
    }

    /**
     * Mirrors startChatDownload but works on localData.uri, invalidates the view after each
     * progress update, and casts the finished object to FeedData.
     */
    public static void startFeedDownload(final Context context,final GroupFeedData localData, final AroundDownloadView downloadView, final FeedListener listener, DownloadUploadData uploadData) {
        final ChatListener sendListener = new ChatListener(){
            int lastProgress = 0;

            @Override
            public void onUnreadCount(int progress) {
                if (!(progress == 100 && lastProgress == 100)) {
                    downloadView.setProgress(progress);
                    downloadView.invalidate();
                    lastProgress = progress;
                }
            }

            @Override
            public void onNameChanged(String username, String text) {
                ChatActions.sendMessage(this,username,text);
            }

            @Override
            public void onChatSelected(Long localID) {
                ChatActions.deleteMessage(this,localID);
            }

            @Override
            public void onChatUpdated(String s, String s1, String s2, String s3) {

            }


        };

        if (uploadData!=null && uploadData.progress >=0){
            // A stored progress of exactly 100 marks the view finished instead of expanding it at
            // 100.
            if (uploadData.progress == 100)
                downloadView.setFinished(true);
            else {
                downloadView.setProgress(uploadData.progress);
                downloadView.setExpanded(true);
            }
        }
        else
            downloadView.reset();

        DownloadUploadData data = FileUploadService.getUploadData(localData.uri,localData.getFeedIdentifier());

        if (data != null) {
            MediaUtils.queueUpload(localData.uri, localData.getFeedIdentifier(), sendListener, new ObjectListener() {
                @Override
                public void onObjectAdded(Object object) {
                    if (listener != null)
                        listener.onFeedLiked((FeedData) object);
                }

                @Override
                public void onObjectRemoved(Object object) {
                }
            });
        }
        else {
            // Starts a new feed upload when FileUploadService holds no record for this uri and
            // identifier.
            FeedShareHelper.startMediaUpload(context,localData.uri, localData,listener,sendListener);
        }
    }

    /**
     * Chooses which bind method acts. Passing the other constant makes that method skip its upload
     * handling.
     */
    public enum MediaType{
        MEDIA_CHAT, MEDIA_FEED
    }
}
