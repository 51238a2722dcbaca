/*
 * Runs queued media uploads one at a time as a started service, fed by start intents that either
 * add a chat or feed upload or remove a queued one. onStartCommand appends to the static
 * uploadQueue, and processQueue starts the head item only while the uploading flag is clear. Each
 * completion callback removes the head, records its key in finishedUploads and calls processQueue
 * again, so the queue drains in order. The shared compression and upload listeners write progress
 * into the head item and into the single notification named by notificationId. Static lookups let
 * other code read a queued item's progress, or see whether an upload finished, keyed by file URI
 * plus upload id with a null id spelled "null".
 */
package com.welvivia.aroundme.Services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.Spanned;

import androidx.core.app.NotificationCompat;

import com.welvivia.aroundme.OtherClasses.DataTypes.DownloadUploadData;
import com.welvivia.aroundme.OtherClasses.DataTypes.FeedData;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupChatData;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupFeedData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.callbacks.ChatListener;
import com.welvivia.aroundme.OtherClasses.callbacks.FeedListener;
import com.welvivia.aroundme.OtherClasses.callbacks.GroupChatListener;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.Views.UserNameTextView;
import com.welvivia.aroundme.util.ChatSender;
import com.welvivia.aroundme.util.FeedShareHelper;
import com.welvivia.videocompressor.compression.VideoCompressor;

import java.io.Serializable;
import java.util.ArrayList;

public class FileUploadService extends Service {
    /**
     * Sent as the serializable "uploadType" extra; REMOVE_DOWNLOAD drops a queued entry instead of
     * adding one.
     */
    public enum UploadType implements Serializable{
        CHAT,
        FEED,
        REMOVE_DOWNLOAD
    }

    /**
     * Set when processQueue starts the head item and cleared by its completion callback or by
     * removeUpload of the head; it keeps two uploads from running at once.
     */
    boolean uploading = false;

    /**
     * Static so isUploadFinished and getUploadData work without a service instance; while
     * uploading is true, index 0 is the item being sent, since enqueues append and processQueue
     * always starts index 0.
     */
    static ArrayList<UploadItem> uploadQueue = new ArrayList<>();
    /**
     * Holds fileUri concatenated with uploadId (or "null") for each completed upload; the shown
     * code only adds to it.
     */
    static ArrayList<String> finishedUploads = new ArrayList<>();

    /**
     * type 1 is a chat upload whose data holds GroupChatData then UserWholeData; type 2 is a feed
     * upload whose data holds GroupFeedData; progress is a 0 to 100 percent set by uploadListener.
     */
    class UploadItem{
        public int type;
        public String fileUri;
        public String uploadId;
        Object[] data;
        public int progress;

        UploadItem(int type, String fileUri, String uploadId, Object... data){
            this.type = type;
            this.fileUri = fileUri;
            this.data = data;
            this.progress = 0;
            this.uploadId = uploadId;
        }
    }

    /**
     * Relies on notificationBuilder, which startChatUpload and startFeedUpload assign before
     * handing this listener to the upload call.
     */
    VideoCompressor.VideoCompressionListener compressionListener = new VideoCompressor.VideoCompressionListener() {
        @Override
        public void onStart() {

        }

        @Override
        public void onProgress(float percent) {
            // The cast truncates, so 42.9 percent shows as 42.
            notificationBuilder.setProgress(100,(int)percent,false);
            notificationBuilder.setContentText("Preparing");
            notificationManager.notify(notificationId,notificationBuilder.build());
        }

        @Override
        public void onComplete() {

        }

        @Override
        public void onCancelled() {
            stopForeground(true);
            // cancelAll removes every notification this app has posted, not only the upload one.
            notificationManager.cancelAll();
        }
    };
    /**
     * A ChatListener used as the progress channel: onUnreadCount carries the upload percent,
     * onNameChanged renames the head item's file, and onChatSelected moves the service to the
     * foreground.
     */
    ChatListener uploadListener = new ChatListener() {
        @Override
        public void onUnreadCount(int unreadCount) {
            // The size check lets a late callback with an empty queue still update the
            // notification without failing.
            if(uploadQueue.size() > 0) uploadQueue.get(0).progress = unreadCount;
            notificationBuilder.setProgress(100,unreadCount,false);
            notificationBuilder.setContentText("Uploading");
            notificationManager.notify(notificationId,notificationBuilder.build());
        }

        @Override
        public void onChatUpdated(String name, String photo, String lastMessage, String upcomingMessage) {

        }
        @Override
        public void onNameChanged(String originalName, String newName) {
            // Renames only when the head still holds the old URI, so later lookups and the
            // finished key use the new name.
            if(uploadQueue.size() > 0 && uploadQueue.get(0).fileUri.equals(originalName)){
                uploadQueue.get(0).fileUri = newName;
            }
        }

        @Override
        public void onChatSelected(Long name) {
            // Goes foreground with the notification as last built, including any progress already
            // set.
            startForeground(notificationId,notificationBuilder.build());
        }
    };

    NotificationCompat.Builder notificationBuilder;
    NotificationManager notificationManager;
    /**
     * One id for all uploads, so each update replaces the same notification.
     */
    int notificationId = 35345;

    /**
     * For name "a.jpg" and a null id this checks for the key "a.jpgnull".
     */
    public static boolean isUploadFinished(String name,String id){
        return finishedUploads.contains(name+(id==null?"null":id));
    }

    /**
     * Called on every buildNotification; on API 26 and up, registering an existing channel id
     * again leaves the channel in place.
     */
    private void createNotificationChannel2() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+
            return;
        }
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channelServices = new NotificationChannel("file_uploadv1", "File", importance);

        channelServices.setShowBadge(false);
        // Register the channel with the system
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channelServices);
    }
    /**
     * Linear scan returning the first match or -1; a null id on either side is compared as the
     * string "null", so a null id matches an item with a null uploadId.
     */
    static int indexOfUpload(String name,String id){
        int index = -1;
        if(id == null){
            id = "null";
        }
        String finalId = id;
        for (int i = 0; i < uploadQueue.size(); i++) {
            UploadItem item = uploadQueue.get(i);
            if(item.fileUri.equals(name) && (item.uploadId==null?"null":item.uploadId).equals(finalId)){
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Returns a new object copied from the queued item, or null once the item has left the queue,
     * whether it finished or was removed.
     */
    public static DownloadUploadData getUploadData(String name,String id){
        int index = indexOfUpload(name,id);
        if(index != -1){
            UploadItem item = uploadQueue.get(index);
            DownloadUploadData data = new DownloadUploadData();
            data.progress = item.progress;
            data.uploadUrl = item.fileUri;
            data.uploadId = item.uploadId;
            return data;
        }else{
            return null;
        }
    }

    /**
     * The title is only read for CHAT; concatenating the Spanned uses its plain text.
     */
    NotificationCompat.Builder buildNotification(UploadType type, Spanned title){
        String text;
        if(type == UploadType.CHAT){
            text = "Sending media to "+title;
        }else{
            text = "Uploading media";
        }
        createNotificationChannel2();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(FileUploadService.this,"file_uploadv1")
                .setSmallIcon(R.drawable.ic_upload_fg)
                .setOngoing(true)
                .setContentTitle(text);
        return builder;
    }

    /**
     * The chat data's feed identifier becomes the upload id; processQueue returns at once if
     * another upload is running.
     */
    void enqueueChatUpload(String fileUri,GroupChatData dat, UserWholeData userDat){
        uploadQueue.add(new UploadItem(1,fileUri,dat.getFeedIdentifier(),dat,userDat));
        processQueue();
    }
    void enqueueFeedUpload(String fileUri,GroupFeedData group){
        uploadQueue.add(new UploadItem(2,fileUri,group.getFeedIdentifier(),group));
        processQueue();
    }
    /**
     * An index of -1 (no match) does nothing. Removing a waiting item only drops it; removing the
     * head also leaves the foreground, clears uploading and starts the next item, and the dropped
     * upload's later completion is ignored by the contains check in its callback.
     */
    void removeUpload(int index){
        if(index != -1) {
            UploadItem item = uploadQueue.get(index);
            if (uploadQueue.size() > index) {
                uploadQueue.remove(index);
            }
            if (index == 0) {
                stopForeground(true);
                uploading = false;
                processQueue();
            }
        }
    }
    /**
     * started remembers the exact item so the completion callback can tell whether it is still
     * queued.
     */
    void startChatUpload(String fileUri,GroupChatData dat, UserWholeData userDat,int index){
        notificationBuilder = buildNotification(UploadType.CHAT,UserNameTextView.buildSpannedName(this,userDat.type,userDat.user_name,true));
        final UploadItem started = uploadQueue.get(index);

        ChatSender.compressAndUploadMedia(this, fileUri, dat, userDat, new GroupChatListener() {
            @Override
            public void onChatAdded(GroupChatData object) {
                // Removed while running: removeUpload has already started the next item, which
                // this late completion leaves alone.
                if (!uploadQueue.contains(started)) return;
                stopForeground(true);
                uploading = false;
                // The finished key is recorded before processQueue starts the next item.
                if(uploadQueue.size() > index){
                    UploadItem item = uploadQueue.remove(index);
                    finishedUploads.add(item.fileUri+(item.uploadId==null?"null":item.uploadId));
                }
                processQueue();
            }

            @Override
            public void onChatRemoved(GroupChatData object) {

            }
        },uploadListener,compressionListener);
    }
    /**
     * A null title gives the plain "Uploading media" text.
     */
    void startFeedUpload(String fileUri,GroupFeedData dat,int index){
        notificationBuilder = buildNotification(UploadType.FEED,null);
        final UploadItem started = uploadQueue.get(index);

        FeedShareHelper.uploadFeedMedia(this, fileUri, dat, new FeedListener() {
            @Override
            public void onFeedLiked(FeedData object) {
                // processQueue always passes 0, so the -1 guard never trips from there. An item
                // removed while running is left alone, as in startChatUpload.
                if(index!=-1 && uploadQueue.contains(started)) {
                    stopForeground(true);
                    uploading = false;
                    if(uploadQueue.size() > index){
                        UploadItem item = uploadQueue.remove(index);
                        finishedUploads.add(item.fileUri+(item.uploadId==null?"null":item.uploadId));
                    }
                    processQueue();
                }
            }

            @Override
            public void onFeedClicked(FeedData object) {

            }
        },uploadListener,compressionListener);
    }
    /**
     * Runs after every enqueue, head removal and completion; returns without effect when busy or
     * empty.
     */
    void processQueue(){
        if(uploadQueue.size() > 0 && !uploading){
            UploadItem item = uploadQueue.get(0);
            uploading =true;
            // Any type other than 1 is handled as a feed upload.
            if(item.type == 1){
                startChatUpload(item.fileUri, (GroupChatData) item.data[0], (UserWholeData) item.data[1],0);
            }else{
                startFeedUpload(item.fileUri, (GroupFeedData) item.data[0],0);
            }
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // super.onStartCommand returns a sticky mode, so the system may restart the service with a
        // null intent; such a start, or one without "uploadType", stops the service.
        if(intent == null || !intent.hasExtra("uploadType")){
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        // Fetched once on the first valid start and reused by the listeners.
        if(notificationManager == null){
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        UploadType type = (UploadType) intent.getSerializableExtra("uploadType");
        if(type == UploadType.CHAT){
            enqueueChatUpload(intent.getStringExtra("fileUri"),(GroupChatData) intent.getSerializableExtra("x"),(UserWholeData) intent.getSerializableExtra("userDat"));
        }else if(type == UploadType.FEED){
            enqueueFeedUpload(intent.getStringExtra("fileUri"),(GroupFeedData)intent.getSerializableExtra("x"));
        }else if(type == UploadType.REMOVE_DOWNLOAD){
            // A missing "uploadId" extra reads as null and so matches an item whose uploadId is
            // null.
            removeUpload(indexOfUpload(intent.getStringExtra("fileUri"),intent.getStringExtra("uploadId")));
        }
        return super.onStartCommand(intent, flags,startId);
    }
}
