/*
 * Builds outgoing chat messages, either text or media, for one user or a group, and stores each
 * one in the local database before anything is delivered. After the insert, a message with a
 * future schedule time gets an exact alarm. A message addressed to the signed-in user is marked
 * seen at once. Every other message is handed on: media to FileUploadService, text to
 * ChatSenderJobService or straight to Firebase Realtime Database. Recipient types 15 and 16 are
 * handled as groups throughout and use the "chat_group/<id>/chats" path instead of
 * "chat_data/<id>". Static fields cache the database and storage references and the sent-sound
 * player, and the update methods push status changes into ChatWindow only when it is showing the
 * affected user.
 */
package com.welvivia.aroundme.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.FirebaseStorage;
import com.welvivia.aroundme.Broadcasts.AroundBroadcastReceiver;
import com.welvivia.aroundme.ChatWindow;
import com.welvivia.aroundme.Managers.JobManagers.ChatSenderJobService;
import com.welvivia.aroundme.OtherClasses.DataTypes.ChatData;
import com.welvivia.aroundme.OtherClasses.DataTypes.ChatReplyData;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupChatData;
import com.welvivia.aroundme.OtherClasses.DataTypes.MediaData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.callbacks.ChatListener;
import com.welvivia.aroundme.OtherClasses.callbacks.GroupChatListener;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.Services.FileUploadService;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.Views.Medias.MediaDownloadHelper;
import com.welvivia.aroundme.WebRTC.AroundWeb.MessageType;
import com.welvivia.aroundme.adapters.FeedAdapter;
import com.welvivia.aroundme.data.FeedStore;
import com.welvivia.aroundme.data.LocalDatabase;
import com.welvivia.aroundme.data.MediaUtils;
import com.welvivia.aroundme.data.PrefHelper;
import com.welvivia.aroundme.data.UserDataManager;
import com.welvivia.aroundme.feed.ChatListFragment;
import com.welvivia.videocompressor.compression.VideoCompressor;

import java.util.ArrayList;

public class ChatSender {


    /**
     * Created only by initSentSound, which in this class is called only from
     * sendOrScheduleMessage; until then playSentSound stays silent.
     */
    static MediaPlayer msgSentPlayer;

    /**
     * Lazily filled by the getters below and never reset here. The storage reference keeps the uid
     * that was current on its first use.
     */
    static com.google.firebase.database.DatabaseReference chatDataRef;
    static com.google.firebase.database.DatabaseReference chatGroupRef;
    static StorageReference chatDatasStorageRef;


    /**
     * Resends an existing message to the user looked up by groupId. The reply is passed on only
     * when the message text is empty; otherwise null goes through as the reply.
     */
    public static void sendChatMessage(Context context, GroupChatData textChatData, ChatReplyData nxtChatReply, String groupId, GroupChatListener listener){
        saveOutgoingMessage(context,textChatData,(TextUtils.isEmpty(textChatData.msg)? nxtChatReply:null),
                UserDataManager.getUserById(context, groupId),null);
    }

    /**
     * Main entry point. Both isScheduledMsg and broadcastIntent reach only the text path; the
     * media path never sees them.
     */
    public static void sendOrScheduleMessage(Context context, int chatType, String mediaUrl, String chatMsg, String metaData, ChatReplyData nxtChatReply, UserWholeData userAndChatSettings, GroupChatListener listener, boolean isScheduledMsg, boolean broadcastIntent){
        // Only an empty string with type 0 is dropped here. A null text with type 0 passes this
        // check.
        if(chatMsg != null && chatMsg.equals("") && chatType == 0){
            return;
        }
        // Turns "" into null so the stored message has null text instead of an empty string.
        if(TextUtils.isEmpty(chatMsg)){
            chatMsg = null;
        }
        initSentSound(context);
        // Changes the caller's settings object. A missing or past time, for example one set 5000
        // ms ago, becomes 0, so every later "> now" check treats the message as immediate.
        if(userAndChatSettings.chat_scheduletime == null || userAndChatSettings.chat_scheduletime < System.currentTimeMillis()){
            userAndChatSettings.chat_scheduletime = 0L;
        }
        // A null mediaUrl selects the text path; any URL selects the media path.
        if(mediaUrl == null){
            sendNewMessageWithListener(context,chatType,chatMsg,metaData,nxtChatReply,userAndChatSettings,listener, isScheduledMsg,broadcastIntent);
        }else{
            sendNewMediaMessage(context,chatType,mediaUrl,chatMsg,metaData,nxtChatReply,userAndChatSettings,listener);
        }
    }

    /**
     * Lazy init with no locking. The first caller creates the shared reference to the "chat_data"
     * root.
     */
    public static com.google.firebase.database.DatabaseReference getChatDataRef() {
        if(chatDataRef == null){
            chatDataRef = com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("chat_data");
        }
        return chatDataRef;
    }

    public static StorageReference getChatDatasStorageRef() {
        if(chatDatasStorageRef == null){
            // Path is chat_datas/<uid>, using the uid at the time of the first call.
            chatDatasStorageRef = FirebaseStorage.getInstance().getReference().child("chat_datas").child(TabbedActivity.getFirebaseUser().getUid());
        }
        return chatDatasStorageRef;
    }

    public static com.google.firebase.database.DatabaseReference getChatGroupRef() {
        if(chatGroupRef == null){
            chatGroupRef = com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("chat_group");
        }
        return chatGroupRef;
    }

    /**
     * Not cached: each call builds a fresh reference to the "groups" root.
     */
    public static com.google.firebase.database.DatabaseReference getGroupsRef(){
        return com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("groups");
    }

    /**
     * Sets a one-shot alarm to AroundBroadcastReceiver with fixed extras usertype 2 and
     * intent_type 1. The request code is (int) chatSchedule, which keeps only the low 32 bits of
     * the epoch millis.
     */
    public static void scheduleMessageAlarm(Context context, long chatSchedule, long chatRow, String userid) {
        Intent intent = new Intent(context,AroundBroadcastReceiver.class);
        intent.setAction("com.welvivia.aroundme.MESSAGE_SCHEDULE");
        intent.putExtra("chatrow",chatRow);
        intent.putExtra("usertype", 2);
        intent.putExtra("userid",userid);
        intent.putExtra("intent_type", 1);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,(int) chatSchedule,intent,PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // API 23+ uses an exact alarm that still fires in Doze. API 19–22 uses an exact alarm.
        // Older devices use plain set.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, chatSchedule, pendingIntent);
        } else if (android.os.Build.VERSION.SDK_INT >= 19) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, chatSchedule, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, chatSchedule, pendingIntent);
        }
    }

    /**
     * Same alarm as above, but it carries the caller's user type, sets no intent_type extra, and
     * takes its request code from the current time instead of the schedule time. This is the
     * variant that every send path in this class uses.
     */
    public static void scheduleMessageAlarmForUser(Context context, long chatSchedule, long chatRow, String userid, int userType) {
        Intent intent = new Intent(context,AroundBroadcastReceiver.class);
        intent.setAction("com.welvivia.aroundme.MESSAGE_SCHEDULE");
        intent.putExtra("chatrow",chatRow);
        intent.putExtra("usertype", userType);
        intent.putExtra("userid",userid);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,(int) System.currentTimeMillis(),intent,PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, chatSchedule, pendingIntent);
        } else if (android.os.Build.VERSION.SDK_INT >= 19) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, chatSchedule, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, chatSchedule, pendingIntent);
        }
    }


    /**
     * Plays only if the player exists and the "pref_chat_sent_sound" preference is on, which
     * defaults to true.
     */
    public static void playSentSound(Context context){
        if(msgSentPlayer != null && PrefHelper.getBoolean2(context, "pref_chat_sent_sound", true))
            msgSentPlayer.start();
    }

    /**
     * Re-sends an existing GroupChatData. It resets status, schedule, expiry, sender and
     * timestamps from the recipient, then follows the same store, schedule, self and dispatch
     * order as the other send methods.
     */
    public static void saveOutgoingMessage(Context context, GroupChatData textChatData, ChatReplyData nxtChatReply, UserWholeData recepientData, GroupChatListener listener) {
        textChatData.msgseen = 0;
        textChatData.reply_id = null;
        textChatData.chatSchedule = recepientData.chat_scheduletime;
        textChatData.chatExpire = recepientData.chat_expiretime;
        textChatData.userid = recepientData.user_id;
        textChatData.sender = 0;
        textChatData.userData = UserDataManager.getUserById(context, TabbedActivity.getFirebaseUser().getUid());
        textChatData.timestamp = System.currentTimeMillis();
        textChatData.dispatch_timestamp = System.currentTimeMillis();
        // Resets the time decoration of the open window for this recipient to 0.
        updateChatSeenTime(recepientData.user_id,0L);
        textChatData.msgseen = 0;
        if(!((textChatData.temp_url != null && textChatData.temp_url.startsWith("https://")) || (textChatData.final_url != null && textChatData.final_url.startsWith("https://")))){
            textChatData.chatReply = nxtChatReply;
            if(nxtChatReply != null)
                textChatData.reply_id = LocalDatabase.insertReply(nxtChatReply);
            // Types 1 and 3 get a resolution entry read from temp_url, and type 2 gets a duration
            // read from final_url, each only if metaData lacks that key. If reading the value
            // throws, the message is stored without it.
            if(textChatData.type == 1 || textChatData.type == 3){
                try {
                    if (!FeedAdapter.parseMetaData(textChatData.metaData).has(FeedStore.resolutionKey))
                        textChatData.metaData = FeedAdapter.putJsonValue(textChatData.metaData, FeedStore.resolutionKey, MediaUtils.getImageDimensions(context, textChatData.temp_url));
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }else if(textChatData.type == 2) {
                if (!FeedAdapter.parseMetaData(textChatData.metaData).has(FeedStore.contentDurationKey)) {
                    try {
                        textChatData.metaData = FeedAdapter.putJsonValue(textChatData.metaData, FeedStore.contentDurationKey, AudioPlayer.getDuration(context, textChatData.final_url));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Only for groups, insertChat gets the current uid as its owner argument. In both
            // cases the new row id is written to both chatRow and sl.
            boolean isGroupMessage = recepientData.type == 15 || recepientData.type == 16;

            if(isGroupMessage){
                textChatData.chatRow = textChatData.sl = LocalDatabase.insertChat(context,textChatData,TabbedActivity.getFirebaseUser().getUid());
            }else{
                textChatData.chatRow = textChatData.sl = LocalDatabase.insertChat(context,textChatData,null);
            }
            // Reports the freshly stored, still undelivered message through onChatRemoved.
            // onChatAdded is called only later, once the message counts as delivered.
            if(listener!=null){
                listener.onChatRemoved(textChatData);
            }
            // A future schedule time sets the alarm with the new row id and stops here, so
            // delivery is left to the alarm broadcast.
            if(recepientData.chat_scheduletime != null && recepientData.chat_scheduletime > System.currentTimeMillis()){
                scheduleMessageAlarmForUser(context,recepientData.chat_scheduletime,textChatData.sl,recepientData.user_id,recepientData.type);
                return;
            }
            // A message to oneself never goes to the network. The row is marked seen (1), the
            // listener gets onChatAdded, and the sound plays.
            if(recepientData.user_id.equals(TabbedActivity.getFirebaseUser().getUid())){
                LocalDatabase.updateChatSeen(textChatData.chatRow,1);
                if(listener!=null){
                    listener.onChatAdded(textChatData);
                }
                playSentSound(context);
                return;
            }

            // A media_id of 0 or 1 is treated as having no media and is queued as a text job with
            // the final flag true. Any other id goes to the file upload service with final_url.
            if(textChatData.media_id == 1L || textChatData.media_id == 0L)
                ChatSenderJobService.enqueue(context, null, textChatData.sl, recepientData.user_id, false, true);
            else
                startFileUpload(context,textChatData.final_url,textChatData,recepientData,null,null);

        }else{
            Toast.makeText(context, "Media not available locally", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Creates a new media message. It reuses or creates a local media row plus thumbnail, stores
     * the chat row, then schedules, self-delivers, or starts the upload.
     */
    public static void sendNewMediaMessage(Context context, int mediaType, String mediaUrl, String chatMsg, String metaData, ChatReplyData nxtChatReply, UserWholeData recepientData, GroupChatListener listener) {
        GroupChatData textChatData = new GroupChatData();
        textChatData.reply_id = null;
        textChatData.userid = recepientData.user_id;
        textChatData.chatSchedule = recepientData.chat_scheduletime;
        textChatData.chatExpire = recepientData.chat_expiretime;
        textChatData.sender = 0;
        textChatData.userData = UserDataManager.getUserById(context, TabbedActivity.getFirebaseUser().getUid());
        textChatData.type = mediaType;
        textChatData.timestamp = System.currentTimeMillis();
        textChatData.dispatch_timestamp = System.currentTimeMillis();
        updateChatSeenTime(recepientData.user_id,0L);
        textChatData.msg = chatMsg;
        textChatData.metaData = metaData;
        textChatData.msgseen = 0;

        // Both name arguments of insertMedia get this key: "null" followed by a timestamp-based
        // name.
        String uniqueKey = "null" + MessageFormatter.createTimestampName();

        long mediaId;
        textChatData.final_url = mediaUrl;
        // If the stream size can't be read, mediaSize keeps the value GroupChatData gives it by
        // default.
        try {
            textChatData.mediaSize = MediaUtils.getStreamSize(context, Uri.parse(mediaUrl));
        }catch (Exception e){
            e.printStackTrace();
        }
        // If some stored media row matches this URI, its row id and lite URI are reused and no
        // thumbnail is made.
        MediaData media = MediaUtils.findMediaByAnyUri(context, null, mediaUrl);

        if(media != null){
            mediaId = media.rowId;
            textChatData.temp_url = media.localLiteUri;
        }else{
            String localUri;
            try {
                // A failed thumbnail aborts before any database insert and shows an
                // unsupported-file toast.
                localUri = MediaUtils.createThumbnail(context, mediaUrl, 0, mediaType);
                textChatData.temp_url = localUri;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, R.string.media_file_not_supported_error, Toast.LENGTH_LONG).show();
                return;
            }
            mediaId = LocalDatabase.insertMedia(context, uniqueKey, mediaUrl, uniqueKey, localUri, textChatData.mediaSize);
        }
        // Same metadata fill as in saveOutgoingMessage: resolution for types 1 and 3, duration for
        // type 2, each only when the key is missing.
        if(textChatData.type == 1 || textChatData.type == 3){
            try {
                if (!FeedAdapter.parseMetaData(textChatData.metaData).has(FeedStore.resolutionKey))
                    textChatData.metaData = FeedAdapter.putJsonValue(textChatData.metaData, FeedStore.resolutionKey, MediaUtils.getImageDimensions(context, textChatData.temp_url));
            }catch (Exception e) {
                e.printStackTrace();
            }
        }else if(textChatData.type == 2) {
            if (!FeedAdapter.parseMetaData(textChatData.metaData).has(FeedStore.contentDurationKey)) {
                try {
                    textChatData.metaData = FeedAdapter.putJsonValue(textChatData.metaData, FeedStore.contentDurationKey, AudioPlayer.getDuration(context, textChatData.final_url));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        textChatData.media_id = mediaId;
        textChatData.chatReply = nxtChatReply;

        if(nxtChatReply != null)
            textChatData.reply_id = LocalDatabase.insertReply(nxtChatReply);

        // For groups the row is owned by the current uid, and the display name becomes the
        // localized "you" string.
        if(recepientData.type == 15 || recepientData.type == 16){
            textChatData.chatRow = textChatData.sl = LocalDatabase.insertChat(context,textChatData,TabbedActivity.getFirebaseUser().getUid());
            textChatData.name = context.getString(R.string.chat_you);
        }else{
            textChatData.chatRow = textChatData.sl = LocalDatabase.insertChat(context,textChatData,null);
        }
        LocalDatabase.getChatData(context,textChatData.chatRow);

        if(listener!=null){
            listener.onChatRemoved(textChatData);
        }

        // Refreshes the chat list after the insert, before any scheduling or upload decision.
        ChatListFragment.notifyChatUpdated(context);

        // Future schedule: alarm with the row id and return, so no upload starts now.
        if(recepientData.chat_scheduletime != null && recepientData.chat_scheduletime > System.currentTimeMillis()){
            scheduleMessageAlarmForUser(context,recepientData.chat_scheduletime,textChatData.sl,recepientData.user_id,recepientData.type);
            return;
        }
        // Self-addressed media is marked seen and never uploaded. In this branch the chat list is
        // refreshed again only when a listener exists.
        if(recepientData.user_id.equals(TabbedActivity.getFirebaseUser().getUid())){
            LocalDatabase.updateChatSeen(textChatData.chatRow,1);
            if(listener!=null){
                listener.onChatAdded(textChatData);
                ChatListFragment.notifyChatUpdated(context);
            }
            playSentSound(context);
            return;
        }


        // Serializes the reply into a JSON string field for the upload.
        textChatData.reply_data = ChatReplyData.getJSONStringFromReplyData(textChatData.chatReply);

        // Passes a new GroupChatData built from textChatData rather than the instance the listener
        // received. Completion is not reported back to this listener here.
        startFileUpload(context,mediaUrl,new GroupChatData(textChatData),recepientData,listener,null);
    }

    /**
     * Creates a new text message. The steps run in order: wrap the listener, store the row unless
     * this is a scheduled resend, report it, then schedule, self-deliver, or dispatch.
     */
    public static void sendNewMessageWithListener(Context context, int chatType, String chatMsg, String metaData, ChatReplyData nxtChatReply, UserWholeData recepientData, GroupChatListener listener, boolean isScheduledMsg, boolean broadcastIntent) {
        // Wraps the caller's listener. Unless broadcastIntent is true, each event also sends an
        // ACTION_WEB_OUTGOING broadcast of type CHAT_UPDATE with the data and target id. That
        // broadcast carries update=true for added and update=false for removed.
        final GroupChatListener forwarder = new GroupChatListener() {
            @Override
            public void onChatAdded(GroupChatData chatData) {
                if(!broadcastIntent){
                    Intent webMsgOut = new Intent();
                    webMsgOut.setAction("ACTION_WEB_OUTGOING");
                    webMsgOut.putExtra("web_action", MessageType.CHAT_UPDATE);
                    webMsgOut.putExtra("update",true);
                    webMsgOut.putExtra("data",chatData);
                    webMsgOut.putExtra("targetid",recepientData.user_id);
                    context.sendBroadcast(webMsgOut);
                }
                if(listener!=null)
                    listener.onChatAdded(chatData);
            }

            @Override
            public void onChatRemoved(GroupChatData chatData) {
                if(!broadcastIntent){
                    Intent webMsgOut = new Intent();
                    webMsgOut.setAction("ACTION_WEB_OUTGOING");
                    webMsgOut.putExtra("web_action", MessageType.CHAT_UPDATE);
                    webMsgOut.putExtra("data",chatData);
                    webMsgOut.putExtra("update",false);
                    webMsgOut.putExtra("targetid",recepientData.user_id);
                    context.sendBroadcast(webMsgOut);
                }
                if(listener!=null)
                    listener.onChatRemoved(chatData);
            }
        };

        // A text message carries no media: both URLs are null and media_id is 0, the value
        // saveOutgoingMessage treats as text.
        GroupChatData textChatData = new GroupChatData();
        textChatData.reply_id = null;
        textChatData.chatSchedule = recepientData.chat_scheduletime;
        textChatData.chatExpire = recepientData.chat_expiretime;
        textChatData.userid = recepientData.user_id;
        textChatData.sender = 0;
        textChatData.userData = UserDataManager.getUserById(context, TabbedActivity.getFirebaseUser().getUid());
        textChatData.type = chatType;
        textChatData.timestamp = System.currentTimeMillis();
        textChatData.dispatch_timestamp = System.currentTimeMillis();
        textChatData.msg = chatMsg;
        textChatData.metaData = metaData;
        textChatData.msgseen = 0;
        textChatData.temp_url = null;
        textChatData.final_url = null;
        textChatData.media_id = 0;
        textChatData.chatReply = nxtChatReply;

        if(nxtChatReply != null)
            textChatData.reply_id = LocalDatabase.insertReply(nxtChatReply);
        // A scheduled message is being sent from its alarm and already has a row, so it is not
        // inserted again, and chatRow is set to 0 instead.
        if(!isScheduledMsg){
            if(recepientData.type == 15 || recepientData.type == 16){
                textChatData.chatRow = textChatData.sl = LocalDatabase.insertChat(context,textChatData,TabbedActivity.getFirebaseUser().getUid());
                textChatData.name = context.getString(R.string.chat_you);
            }else{
                textChatData.chatRow = textChatData.sl = LocalDatabase.insertChat(context,textChatData,null);
            }
        }else{
            textChatData.chatRow = 0;
        }

        // Clearing the schedule time keeps the check below from setting another alarm. Dropping
        // the reply makes reply_data come from null.
        if(isScheduledMsg){
            recepientData.chat_scheduletime = null;
            textChatData.chatReply = null;
        }
        // The stored, still pending message is reported, which also fires the web broadcast unless
        // broadcastIntent is set.
        forwarder.onChatRemoved(textChatData);


        if(recepientData.chat_scheduletime != null && recepientData.chat_scheduletime > System.currentTimeMillis()){
            scheduleMessageAlarmForUser(context,recepientData.chat_scheduletime,textChatData.sl,recepientData.user_id,recepientData.type);
            return;
        }
        // msgseen becomes 1 only if updateChatSeen touched a row. For a scheduled resend chatRow
        // is 0 here.
        if(recepientData.user_id.equals(TabbedActivity.getFirebaseUser().getUid())){
            if(LocalDatabase.updateChatSeen(textChatData.chatRow,1)>0)
                textChatData.msgseen = 1;
            forwarder.onChatAdded(textChatData);
            ChatListFragment.notifyChatUpdated(context);
            playSentSound(context);
            return;
        }

        textChatData.reply_data = ChatReplyData.getJSONStringFromReplyData(textChatData.chatReply);

        // Types 21 to 29 are written straight to Firebase; every other type goes through the job
        // service. The inner listener forwards the local textChatData, not the object passed to
        // its callbacks.
        if(textChatData.type > 20 && textChatData.type < 30) {
            sendChatToFirebase(context, textChatData, recepientData, recepientData.type, new GroupChatListener() {
                @Override
                public void onChatAdded(GroupChatData chatData) {
                    if (forwarder != null)
                        forwarder.onChatAdded(textChatData);
                }

                @Override
                public void onChatRemoved(GroupChatData chatData) {
                    if (forwarder != null)
                        forwarder.onChatRemoved(textChatData);
                }
            }, isScheduledMsg);
        }else{
            // The context is passed as an activity only when it is an AppCompatActivity; otherwise
            // null is passed.
            ChatSenderJobService.enqueue(context, context instanceof androidx.appcompat.app.AppCompatActivity ? (androidx.appcompat.app.AppCompatActivity) context : null, textChatData.sl, recepientData.user_id, isScheduledMsg, false);
        }

    }

    /**
     * MediaPlayer.create returns null on failure, and in that case playSentSound stays silent.
     */
    static void initSentSound(Context context){
        if(msgSentPlayer == null)
            msgSentPlayer = MediaPlayer.create(context,R.raw.msgsent6);
    }

    /**
     * Acts only when ChatWindow shows this user, and relies on activeInstance being set whenever
     * currentUserId is. If the row is not in the loaded list, nothing changes.
     */
    public static void updateMediaUrl(Context context, long chatRow, String userid, String final_url, long media_id) {
        if(ChatWindow.currentUserId != null && ChatWindow.currentUserId.equals(userid)){
            Integer idx = indexOfChatRow(ChatWindow.activeInstance.messages,chatRow);
            if(idx != null){
                ChatWindow.activeInstance.messages.get(idx).final_url = final_url;
                ChatWindow.activeInstance.messages.get(idx).media_id = media_id;
                ChatWindow.activeInstance.adapter.notifyItemChanged(idx);
            }
        }
    }

    /**
     * A null time is passed on as 0. Calls for users other than the one on screen are ignored.
     */
    public static void updateChatSeenTime(String userid, Long chatSeenTime) {
        if(ChatWindow.currentUserId != null && ChatWindow.currentUserId.equals(userid)){
            ChatWindow.activeInstance.updateTimeDecoration(chatSeenTime!=null?chatSeenTime:0);
        }
    }

    /**
     * Action 0 sets msgseen on one row, action 1 redraws the whole list, and action 2 deletes the
     * row from the adapter. Any other action, or a row that isn't loaded, does nothing.
     */
    public static void updateMessageStatus(Context context, int action, long chatRow, String userid, Integer msgSeen) {
        if(ChatWindow.currentUserId != null && ChatWindow.currentUserId.equals(userid)){
            switch (action){
                case 0: //seen
                    Integer idx = indexOfChatRow(ChatWindow.activeInstance.messages,chatRow);
                    if(idx != null){
                        ChatWindow.activeInstance.messages.get(idx).msgseen = msgSeen;

                        ChatWindow.activeInstance.adapter.notifyItemChanged(idx);
                    }
                    break;
                case 1:
                    ChatWindow.activeInstance.adapter.notifyDataSetChanged();
                    break;
                case 2: //message deleted
                    idx = indexOfChatRow(ChatWindow.activeInstance.messages,chatRow);
                    if(idx != null){
                        ChatWindow.activeInstance.adapter.deleteItem(idx);
                        ChatWindow.activeInstance.adapter.notifyItemRemoved(idx);
                    }
                    break;
            }
        }
    }
    /**
     * Scans from the end and returns the last index with that chatRow, or null. For rows [5, 7, 7]
     * and chatRow 7 it returns 2.
     */
    static Integer indexOfChatRow(ArrayList<GroupChatData> list, long chatRow){
        for(int i = list.size()-1; i>= 0; i--){
            if(list.get(i).chatRow == chatRow)
                return i;
        }
        return null;
    }

    /**
     * Clears every ListCache entry before reloading, so the reload can't use cached lists.
     */
    public static void refreshChatWindow(String userid) {
        if(ChatWindow.currentUserId != null && ChatWindow.currentUserId.equals(userid)){
            ListCache.clearAll();
            ChatWindow.activeInstance.reloadMessages();
            ChatWindow.activeInstance.adapter.notifyDataSetChanged();
        }
    }


    /**
     * Redraws a single row, for example after its size or preview changed.
     */
    public static void notifyMediaChanged(Context context, long chatRow, String userid) {
        if(ChatWindow.currentUserId != null && ChatWindow.currentUserId.equals(userid)){
            Integer idx = indexOfChatRow(ChatWindow.activeInstance.messages,chatRow);
            if(idx != null)
                ChatWindow.activeInstance.adapter.notifyItemChanged(idx);
        }
    }

    /**
     * A schedule or expiry of 0 becomes null before the map is built. The record is pushed under
     * chat_data/<id>, or chat_group/<id>/chats for types 15 and 16.
     */
    public static void uploadChatDataToFirebase(final String othersUserId, int userType, ChatData chatDat, GroupChatListener listener){
        if(chatDat.chatSchedule == 0)
            chatDat.chatSchedule = null;
        if(chatDat.chatExpire == 0)
            chatDat.chatExpire = null;
        com.google.firebase.database.DatabaseReference theUploadRef;
        if(userType != 15 && userType != 16)
            theUploadRef = getChatDataRef().child(othersUserId).push();
        else
            theUploadRef = getChatGroupRef().child(othersUserId).child("chats").push();
        theUploadRef.setValue(chatDat.getChatObjectAsMap(true)).addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
            @Override
            public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                // The listener hears only success, and then with a null argument. A failed write
                // calls nothing.
                if(task.isSuccessful() && listener != null) {
                    listener.onChatAdded(null);
                }
            }
        });
    }

    /**
     * Starts FileUploadService with the file URI, message, recipient and CHAT upload type. The two
     * listener arguments are not put into the intent.
     */
    public static void startFileUpload(Context context, String fileUri, GroupChatData gC, UserWholeData userDat, GroupChatListener listener, ChatListener chatListener){
        Intent intent = new Intent(context, FileUploadService.class);
        intent.putExtra("fileUri", fileUri);
        intent.putExtra("x", gC);
        intent.putExtra("userDat", userDat);
        intent.putExtra("uploadType", FileUploadService.UploadType.CHAT);
        try {
            // An exception from startService is swallowed, so the caller gets no sign that the
            // upload never started.
            context.startService(intent);
        }catch (Exception e){
        }
    }

    /**
     * Any positive schedule is replaced by the message's own timestamp before upload.
     * MediaUploadCallback then receives the upload events for gC.
     */
    public static void compressAndUploadMedia(Context context, String mediaUri, GroupChatData gC, UserWholeData userDat, GroupChatListener listener, ChatListener chatListener, VideoCompressor.VideoCompressionListener compressionListener) {
        if(gC.chatSchedule > 0)
            gC.chatSchedule = gC.timestamp;
        MediaUtils.compressOrUpload(context, gC.temp_url, MediaDownloadHelper.MediaType.MEDIA_CHAT, gC.type, mediaUri, getChatDatasStorageRef(), gC.getFeedIdentifier(), new MediaUploadCallback(chatListener, gC, context, userDat, listener), compressionListener);
    }

    /**
     * Writes one text message record to Firebase. On success the local row is marked seen and the
     * listener, chat list and open window are updated.
     */
    public static void sendChatToFirebase(Context context, GroupChatData chat_data, UserWholeData others_user_whole_data, int type, GroupChatListener listener, boolean isScheduledMsg){
        // Self-addressed: mark seen locally and return without writing to Firebase.
        if(others_user_whole_data.user_id.equals(TabbedActivity.getFirebaseUser().getUid())) {
            if (LocalDatabase.updateChatSeen(chat_data.chatRow, 1) > 0)
                chat_data.msgseen = 1;
            if (listener != null) {
                listener.onChatAdded(chat_data);
            }
            ChatListFragment.notifyChatUpdated(context);
            return;
        }
        // A scheduled message is uploaded with chatSchedule set to its timestamp; others upload it
        // as null.
        if(chat_data.chatSchedule > 0)
            chat_data.chatSchedule = chat_data.timestamp;
        else
            chat_data.chatSchedule = null;
        // The literal string "null" and zero size or expiry are turned into real nulls before the
        // record is built.
        if(chat_data.temp_url != null && chat_data.temp_url.equals("null"))
            chat_data.temp_url = null;
        if(chat_data.final_url != null && chat_data.final_url.equals("null"))
            chat_data.final_url = null;
        if (chat_data.mediaSize != null && chat_data.mediaSize == 0)
            chat_data.mediaSize = null;
        if(chat_data.chatExpire != null && chat_data.chatExpire == 0)
            chat_data.chatExpire = null;

        // Overwrites userid on the shared object with the sender's uid. The recipient id comes
        // from others_user_whole_data from here on.
        final String currentUid = chat_data.userid = UserDataManager.getCurrentUser().getUid();
        com.google.firebase.database.DatabaseReference theUploadRef;
        if(type != 15 && type != 16)
            theUploadRef = getChatDataRef().child(others_user_whole_data.user_id).push();
        else
            theUploadRef = getChatGroupRef().child(others_user_whole_data.user_id).child("chats").push();

        // chatRow is captured before the async write so the success callback uses this value.
        final long chatRow = chat_data.chatRow;
        theUploadRef.setValue(new ChatData(chat_data).getChatObjectAsMap(true)).addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // Runs only on success; no failure listener is attached.
                if(LocalDatabase.updateChatSeen(chatRow,1)>0)
                    chat_data.msgseen = 1;
                // For groups, writes server timestamps to this user's last_rece_time and
                // last_seen_time under groups/<id>/chat_status.
                if(type == 15 || type == 16){
                    com.google.firebase.database.DatabaseReference lastChatRecRef = ChatSender.getGroupsRef().child(others_user_whole_data.user_id).child("chat_status");
                    lastChatRecRef.child(currentUid).child("last_rece_time").setValue(com.google.firebase.database.ServerValue.TIMESTAMP);
                    lastChatRecRef.child(currentUid).child("last_seen_time").setValue(com.google.firebase.database.ServerValue.TIMESTAMP);
                }
                if(listener!=null){
                    listener.onChatAdded(chat_data);
                }
                ChatListFragment.notifyChatUpdated(context);
                // Non-scheduled sends play the sound for every type except 21 to 30, then mark the
                // row seen in the open window.
                if(!isScheduledMsg){
                    if(chat_data.type <= 20 || chat_data.type >= 31)
                        playSentSound(context);
                    updateMessageStatus(null,0,chatRow,others_user_whole_data.user_id,1);
                }
            }
        });
    }
}
