/*
 * Runs as a JobIntentService that turns incoming chat and feed intents into one shared queue,
 * which it works through one task at a time. onHandleWork passes each intent to handleIntent,
 * which adds a DownloadTask and calls processQueue. processQueue takes the head of the queue, sets
 * the static busy flag and dispatches the task to processChat or to the feed path. Each path ends,
 * possibly after asynchronous downloads in ChatDownloader or FeedDownloader, by calling
 * finishCurrent, which drops the head and starts the next task. Media already stored locally is
 * reused instead of being downloaded.
 */
package com.welvivia.aroundme.Services;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.welvivia.aroundme.EditAnyTextActivity;
import com.welvivia.aroundme.MainServiceThread;
import com.welvivia.aroundme.OtherClasses.DataTypes.ChatReplyData;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupChatData;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupFeedData;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupMemberData;
import com.welvivia.aroundme.OtherClasses.DataTypes.MediaData;
import com.welvivia.aroundme.OtherClasses.DataTypes.NotificationData;
import com.welvivia.aroundme.OtherClasses.callbacks.GroupFeedListener;
import com.welvivia.aroundme.OtherClasses.callbacks.GroupFeedUtils;
import com.welvivia.aroundme.OtherClasses.callbacks.IntStringListener;
import com.welvivia.aroundme.OtherClasses.callbacks.ObjectActions;
import com.welvivia.aroundme.OtherClasses.callbacks.ObjectListener;
import com.welvivia.aroundme.adapters.FeedAdapter;
import com.welvivia.aroundme.data.DownloadManager;
import com.welvivia.aroundme.data.FeedStore;
import com.welvivia.aroundme.data.LocalDatabase;
import com.welvivia.aroundme.data.MediaUtils;
import com.welvivia.aroundme.helpers.locale.HotspotUtils;
import com.welvivia.aroundme.util.MessageFormatter.LinkHelper.LinkPreviewListener;
import com.welvivia.aroundme.util.MessageFormatter.LinkHelper.LinkPreviewTask;

import java.io.Serializable;
import java.util.ArrayList;

public class FileDownloadService extends JobIntentService {
    /**
     * Serializable so it can travel as the "downloadType" intent extra. handleIntent acts only on
     * CHAT and FEED, so REMOVE_DOWNLOAD intents are accepted but do nothing there.
     */
    public enum DownloadType implements Serializable {
        CHAT,
        FEED,
        REMOVE_DOWNLOAD
    }

    /**
     * Set to the given context on every handleIntent call, and read later by processQueue,
     * processChat and ChatDownloader; it stays null until the first intent arrives.
     */
    Context context;

    /**
     * One queued unit of work. Type 1 is a chat and type 2 a feed, and payload[0] holds the
     * GroupChatData or GroupFeedData that processQueue casts back according to that type.
     * snapshotReference and groupId are null for feed tasks.
     */
    class DownloadTask {
        public int type;
        Object[] payload;
        String snapshotReference;
        public String groupId;
        public boolean autoDownload;
        /**
         * @param type 1 if chat, 2 if feed
         */
        DownloadTask(int type, String snapshotReference, boolean autoDownload, String groupId, Object... payload){
            this.type=type;
            this.payload = payload;
            this.groupId = groupId;
            this.autoDownload = autoDownload;
            this.snapshotReference = snapshotReference;
        }
    }

    /**
     * Static, so the flag and the queue are shared by every service instance. busy is true from
     * the moment processQueue takes the head task until finishCurrent runs, and it is only changed
     * while the downloadQueue lock is held.
     */
    static boolean busy = false;
    /**
     * The running task stays at index 0 while it works and is removed by finishCurrent, so
     * whenever busy is true the head is the task in progress.
     */
    static ArrayList<DownloadTask> downloadQueue = new ArrayList<>();

    /**
     * Stores one feed item and reports it through listener.onFeedItemClick once it has been
     * inserted. Type 0 items carry no media: their text goes to LinkPreviewTask, and the feed is
     * inserted whether or not a preview loads; a loaded preview is saved first as a reply whose id
     * goes into linkId. Other types reuse stored MediaData that matches the feed uri, or else a
     * FeedDownloader fetches the files. The listener may be called after this method has returned.
     */
    public static void downloadFeed(final Context context, final GroupFeedData feed, boolean autoDownload, final GroupFeedListener listener){
        if(feed.type==0){
            feed.media_id=0;
            new LinkPreviewTask(new LinkPreviewListener() {
                @Override
                public void onPreviewLoaded(ChatReplyData linkData) {
                    feed.linkId = LocalDatabase.insertReply(linkData);
                    long feedRow = MainServiceThread.insertFeed(context, feed);
                    // If insertFeed returns -1, feedRow keeps its previous value.
                    if(feedRow!=-1) feed.feedRow=feedRow;
                    if(listener!=null) listener.onFeedItemClick(feed);
                }

                @Override
                public void onPreviewFailed() {
                    long feedRow = MainServiceThread.insertFeed(context, feed);
                    if(feedRow!=-1) feed.feedRow=feedRow;
                    if(listener!=null) listener.onFeedItemClick(feed);}
            }).execute(feed.text);
        }
        else {
            MediaData media = MediaUtils.findMediaByAnyUri(context, feed.uri, null);

            if(media==null){
                // FeedDownloader builds its own GroupFeedData, so the listener receives that
                // object rather than the feed passed in.
                FeedDownloader feedDownloader = new FeedDownloader(context, feed, autoDownload);
                feedDownloader.setListener(new ObjectListener() {
                    @Override
                    public void onObjectAdded(Object object) {
                        if(listener!=null) listener.onFeedItemClick((GroupFeedData) object);
                    }

                    @Override
                    public void onObjectRemoved(Object object) {
                        ObjectActions.applyObject(this, object);
                    }
                });
                feedDownloader.start();
            }
            else{
                // For stored media, the feed is pointed at the stored local file and local preview
                // and then inserted at once.
                feed.media_id = media.rowId;
                feed.semi_uri = media.localLiteUri;
                feed.uri = media.localUri;
                long feedRow = MainServiceThread.insertFeed(context, feed);
                if(feedRow!=-1) feed.feedRow=feedRow;
                if(listener!=null) listener.onFeedItemClick(feed);
                // Returning here means this branch skips the nearby-tag notification below, which
                // only the type 0 and download paths reach.
                return;
            }
        }
        // Builds a Location from the feed coordinates so it can be compared against the saved
        // location; the provider string is only a label.
        Location location = new Location("feed_radius");
        location.setLatitude(feed.latitude);
        location.setLongitude(feed.longitude);
        // Only tag types 1 to 3 inside the saved radius create a notification. Its type is 20 plus
        // the tag type, so tagType 2 gives 22, and link holds the feedID.
        if(feed.tagType == 1 || feed.tagType==2 || feed.tagType==3) {
            if (HotspotUtils.isWithinRadius(context, location, HotspotUtils.getSavedLocation(context))) {

                NotificationData data = new NotificationData();
                data.latitude=feed.latitude;
                data.longitude=feed.longitude;
                data.userid=feed.userid;
                data.username=feed.username;
                data.link=feed.feedID;
                data.type = 20+feed.tagType;
                MainServiceThread.saveNotification(context, data);
            }
        }
    }

    // Called once a chat item has been handled; nothing extra is done here.
    void onChatProcessed(GroupChatData dat, String st){

    }

    /**
     * Handles the head chat task, and every path must end in exactly one finishCurrent call, or
     * busy stays set and the queue stops. Types 0, 4, 7 and 21 to 27 are stored or applied at once
     * without media. Types 1, 2, 3, 5, 6 and 11 go on to ChatDownloader, and any other type is
     * finished without being stored.
     */
    void processChat(final GroupChatData dat, final String snapshotReference, boolean autoDownload,
                     final String groupID, int recur){
        switch (dat.type) {
            case 4:
            case 0: {
                dat.media_id=0;
                MainServiceThread.insertGroupChat(context, dat, groupID);
                onChatProcessed(dat, snapshotReference);
                finishCurrent(); return;
            }
            case 21: {
                dat.media_id=0;
                // Membership events are stored with sender 1 and msgseen 3, and the affected user
                // id is read from msg.
                dat.sender=1;
                dat.msgseen=3;
                GroupMemberData info = new GroupMemberData();
                info.userid=dat.msg;
                info.member_type=0;
                MainServiceThread.addGroupMember(context, info, dat.userid);
                MainServiceThread.insertGroupChat(context, dat, groupID);
                onChatProcessed(dat, snapshotReference);
                finishCurrent(); return;
            }
            case 22: {
                dat.media_id=0;
                dat.sender=1;
                dat.msgseen=3;
                MainServiceThread.removeGroupMember(context, dat.msg, dat.userid);
                MainServiceThread.insertGroupChat(context, dat, groupID);
                onChatProcessed(dat, snapshotReference);
                finishCurrent(); return;
            }
            case 23: {
                dat.media_id=0;
                dat.sender=1;
                dat.msgseen=3;
                // Types 23 and 24 only update the member type, to 1 here and to 0 for type 24.
                // Unlike the neighbouring cases, they insert no chat row.
                MainServiceThread.updateMemberType(context, dat.userid, dat.msg, 1);
                onChatProcessed(dat, snapshotReference);
                finishCurrent(); return;
            }
            case 24: {
                dat.media_id=0;
                dat.sender=1;
                dat.msgseen=3;
                MainServiceThread.updateMemberType(context, dat.userid, dat.msg, 0);
                onChatProcessed(dat, snapshotReference);
                finishCurrent(); return;
            }
            case 7: {
                dat.media_id=0;
                MainServiceThread.insertGroupChat(context, dat, groupID);
                onChatProcessed(dat, snapshotReference);
                finishCurrent(); return;
            }
            case 25: {
                dat.media_id=0;
                dat.sender=1;
                dat.msgseen=3;
                MainServiceThread.insertGroupChat(context, dat, groupID);
                // Types 25, 26 and 27 pass metaData to updateUser in the second, third and fourth
                // argument respectively, with null in the other two.
                EditAnyTextActivity.updateUser(dat.userid, dat.metaData, null, null);
                onChatProcessed(dat, snapshotReference);
                finishCurrent(); return;
            }
            case 27:{
                dat.media_id=0;
                dat.sender=1;
                dat.msgseen=3;
                MainServiceThread.insertGroupChat(context, dat, groupID);
                EditAnyTextActivity.updateUser(dat.userid, null, null, dat.metaData);
                onChatProcessed(dat, snapshotReference);
                finishCurrent(); return;
            }
            case 26:{
                dat.media_id=0;
                dat.sender=1;
                dat.msgseen=3;
                MainServiceThread.insertGroupChat(context, dat, groupID);
                EditAnyTextActivity.updateUser(dat.userid, null, dat.metaData, null);
                onChatProcessed(dat, snapshotReference);
                finishCurrent(); return;
            }
            case 1:
            case 2: {
                // A chat whose metaData has a "recorded" key is downloaded in full even when
                // autoDownload was false.
                if(FeedAdapter.parseMetaData(dat.metaData).has("recorded")) autoDownload=true;
                break;
            }
            // Type 11 forces autoDownload and then falls through to the plain break shared by
            // types 3, 5 and 6.
            case 11: autoDownload=true;
            case 3:
            case 5:
            case 6: break;
            default: finishCurrent(); return;
        }

        // ChatDownloader receives a new GroupChatData built from dat, while onChatProcessed is
        // later called with dat itself.
        final GroupChatData copy = new GroupChatData(dat);


        ChatDownloader chatDownloader = new ChatDownloader(copy, autoDownload, groupID);
        // The task ends only when the downloader reports through onObjectAdded.
        chatDownloader.setListener(new ObjectListener() {
            @Override
            public void onObjectAdded(Object object) {
                onChatProcessed(dat, snapshotReference);
                finishCurrent();
            }

            @Override
            public void onObjectRemoved(Object object) {
                ObjectActions.applyObject(this, object);
            }
        });
        chatDownloader.start();
    }

    /**
     * Appends under the queue lock and then tries to start work. If a task is already running,
     * processQueue returns at once and the new task waits its turn.
     */
    void enqueueChat(GroupChatData data, String snapshotReference, boolean autoDownload, String groupID){
        synchronized (downloadQueue) {
            downloadQueue.add(new DownloadTask(1, snapshotReference, autoDownload, groupID, data));
        }
        processQueue();
    }

    /**
     * Clears busy and drops the finished head in one locked step, then starts the next task. The
     * size check keeps remove(0) from throwing on an empty queue. Because it calls processQueue, a
     * run of tasks that finish at once recurses through processQueue, processChat and
     * finishCurrent.
     */
    void finishCurrent(){
        synchronized (downloadQueue) {
            busy = false;
            if(downloadQueue.size()>0) downloadQueue.remove(0);
        }
        processQueue();
    }

    /**
     * Feed tasks are queued as type 2 with no snapshotReference or group id.
     */
    void enqueueFeed(GroupFeedData data, boolean autoDownload){
        synchronized (downloadQueue) {
            downloadQueue.add(new DownloadTask(2, null, autoDownload, null, data));
        }
        processQueue();
    }

    /**
     * Reads the download type and the "x" payload from the intent and queues them; an intent
     * without a "downloadType" extra stops the service instead. The context argument replaces the
     * field for all later callbacks.
     */
    public void handleIntent(Intent intent, Context context){
        this.context=context;
        if(intent==null || !intent.hasExtra("downloadType"))
        {
            stopSelf();
            return;
        }

        DownloadType type = (DownloadType) intent.getSerializableExtra("downloadType");
        if(type==DownloadType.CHAT) {

            // The "x" extra is cast to GroupChatData here and to GroupFeedData for FEED, so each
            // intent type must carry the matching class.
            GroupChatData dat = (GroupChatData) intent.getSerializableExtra("x");
            boolean autodownload = intent.getBooleanExtra("autodownload", false);
            String groupID = intent.getStringExtra("groupID");
            enqueueChat(dat, intent.getStringExtra("snapshotReference"), autodownload, groupID);

        } else if(type==DownloadType.FEED){
            GroupFeedData dat = (GroupFeedData) intent.getSerializableExtra("x");
            enqueueFeed(dat, intent.getBooleanExtra("autodownload", false));
        }
    }

    /**
     * Starts the head task only when nothing is running. The check and the setting of busy happen
     * under the lock so two callers cannot start the same task, while the work itself runs outside
     * the lock.
     */
    void processQueue(){
        final DownloadTask task;
        synchronized (downloadQueue) {
            if(downloadQueue.size()<=0 || busy) return;
            task = downloadQueue.get(0);
            busy = true;
        }

        if(task.type==1)
        processChat( (GroupChatData) task.payload[0], task.snapshotReference, task.autoDownload, task.groupId, 0);
        else {
            GroupFeedData data = (GroupFeedData) task.payload[0];
            // When setReplyCountOrExists returns true for this feedID and replyCount, the task
            // ends here without calling downloadFeed.
            if(FeedStore.setReplyCountOrExists(context, data.feedID, data.replyCount)){
                finishCurrent();
                return;
            }

            // The task ends when downloadFeed reports the stored feed; onFeedRefresh does not
            // finish it.
            downloadFeed(context, (GroupFeedData) task.payload[0], task.autoDownload, new GroupFeedListener() {
                @Override
                public void onFeedItemClick(GroupFeedData feedData) {
                    finishCurrent();
                }

                @Override
                public void onFeedRefresh() {
                    GroupFeedUtils.refreshFeed(this);
                }
            });
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        handleIntent(intent, getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Downloads a feed's media in up to two steps: first the semi_uri preview, then the full uri
     * when autoDownload is set. Either way it records the media with LocalDatabase.insertMedia,
     * inserts the feed, and passes its own feed object to onObjectAdded. Being static, it uses the
     * context handed to it rather than the service field.
     */
    static class FeedDownloader {
        GroupFeedData feed;
        ObjectListener listener;
        Context context;
        boolean autoDownload;
        public FeedDownloader(Context context, GroupFeedData feed, boolean autoDownload){
            // Builds its own GroupFeedData from the argument and updates only that object.
            this.feed = new GroupFeedData(feed);
            this.autoDownload=autoDownload;
            this.context=context;
        }

        public void setListener(ObjectListener listener) {
            this.listener = listener;
        }

        void start(){
            // Only onTextChanged is handled. Its string is stored as the new semi_uri after
            // insertMedia has recorded it.
            DownloadManager.download(context, feed.semi_uri, true, 1, feed.type, new IntStringListener() {
                @Override
                public void onTextChanged(final String text1) {
                    if(autoDownload) {
                        DownloadManager.download(context, feed.uri, false, 1, feed.type, new IntStringListener() {
                            @Override
                            public void onTextChanged(String text) {
                                // insertMedia receives uri and semi_uri before they are
                                // overwritten with the downloaded values, which is why the
                                // assignments come after it.
                                long rowID=LocalDatabase.insertMedia(context, feed.uri, text, feed.semi_uri, text1, feed.mediaSize);
                                feed.uri=text;
                                feed.semi_uri=text1;

                                // When insertMedia returns -1, an existing media row is looked up
                                // by the new uri. If none is found, media_id stays -1.
                                if(rowID == -1){
                                    MediaData data = MediaUtils.findMediaByAnyUri(context, feed.uri, null);
                                    if(data!=null) rowID = data.rowId;
                                }

                                feed.media_id = rowID;

                                long feedRow = MainServiceThread.insertFeed(context, feed);
                                if(feedRow!=-1) feed.feedRow=feedRow;
                                if(listener!=null) listener.onObjectAdded(feed);
                            }

                            @Override
                            public void onIndexSelected(int index) {

                            }

                            @Override
                            public void onIndexRemoved(int index) {

                            }
                        });
                    }
                    else {
                        // Without autoDownload only the preview is fetched, so the full file is
                        // recorded as the string "null" and uri keeps its received value.
                        long rowID=LocalDatabase.insertMedia(context, feed.uri, "null", feed.semi_uri, text1, feed.mediaSize);
                        feed.semi_uri = text1;

                        if(rowID == -1){
                            MediaData data = MediaUtils.findMediaByAnyUri(context, feed.uri, null);
                            if(data!=null) rowID = data.rowId;
                        }

                        feed.media_id = rowID;
                        long feedRow = MainServiceThread.insertFeed(context, feed);
                        if(feedRow!=-1) feed.feedRow=feedRow;
                        if(listener!=null) listener.onObjectAdded(feed);
                    }
                }

                @Override
                public void onIndexSelected(int index) {

                }

                @Override
                public void onIndexRemoved(int index) {

                }
            });
        }
    }

    /**
     * An inner class, so it reads the service's context field. It reuses stored media that matches
     * final_url when there is any. Otherwise it downloads temp_url and, with autoDownload,
     * final_url, then inserts a chat row holding the downloaded values and signals
     * onObjectAdded(null).
     */
    public class ChatDownloader{
        GroupChatData chat;
        ObjectListener listener;
        boolean autoDownload;
        String groupId;
        /**
         * Filled in by the download callbacks so that the second-step callback can store both
         * values together.
         */
        String localFinalUrl;
        String localTempUrl;

        public ChatDownloader(GroupChatData chat, boolean autoDownload, String groupId){
            this.chat=new GroupChatData(chat); this.autoDownload=autoDownload; this.groupId=groupId;
        }
        public void setListener(ObjectListener listener){this.listener=listener;}
        public void start(){
            // Stored media for final_url is reused: the chat row points at it and no download
            // happens.
            MediaData data = MediaUtils.findMediaByAnyUri(context, chat.final_url, null);
            if(data!=null){
                this.chat.media_id = data.rowId;
                this.chat.temp_url = data.localLiteUri;
                this.chat.final_url = data.localUri;
                MainServiceThread.insertGroupChat(context, chat, groupId);

                ObjectListener temp = listener;
                if (temp != null) {
                    temp.onObjectAdded(null);
                }
                return;
            }

            DownloadManager.download(context, chat.temp_url, true, 0, chat.type, new IntStringListener() {
                @Override
                public void onTextChanged(String text1) {
                    localTempUrl = text1;
                    if(autoDownload){
                        // data is built from chat before the second download starts, so the
                        // received urls are still present when insertMedia runs in the callback.
                        final GroupChatData data = new GroupChatData(chat);
                        IntStringListener listener = new IntStringListener() {
                            @Override
                            public void onTextChanged(String text) {
                                localFinalUrl = text;
                                GroupChatData copy = new GroupChatData(data);

                                long rowID=LocalDatabase.insertMedia(context, copy.final_url, localFinalUrl, copy.temp_url, localTempUrl, copy.mediaSize);
                                copy.media_id = rowID;
                                copy.temp_url = localTempUrl;
                                copy.final_url = localFinalUrl;
                                MainServiceThread.insertGroupChat(context, copy, groupId);

                                // Names the outer listener explicitly, because inside this
                                // initializer the simple name listener refers to the local
                                // variable being declared.
                                if(ChatDownloader.this.listener!=null) ChatDownloader.this.listener.onObjectAdded(null);
                            }

                            @Override
                            public void onIndexSelected(int index) {

                            }

                            @Override
                            public void onIndexRemoved(int index) {

                            }
                        };

                        // The second download fetches final_url, and its result is handled by the
                        // listener defined above.
                        DownloadManager.download(context, chat.final_url, false, 0, chat.type, listener);
                    }
                    else{
                        GroupChatData copy = new GroupChatData(chat);
                        // On the preview-only path the full file is stored as the string "null",
                        // and final_url keeps its received value.
                        long rowID=LocalDatabase.insertMedia(context, copy.final_url, "null", copy.temp_url, localTempUrl, copy.mediaSize);
                        copy.media_id = rowID;
                        copy.temp_url = localTempUrl;
                        MainServiceThread.insertGroupChat(context, copy, groupId);

                        ObjectListener temp = listener;
                        if (temp != null) {
                            temp.onObjectAdded(null);
                        }
                    }
                }

                @Override
                public void onIndexSelected(int index) {

                }

                @Override
                public void onIndexRemoved(int index) {

                }
            });
        }
    }
}
