/*
 * Builds and posts the app's status-bar notifications for chats, comments, likes, follows, shared
 * posts, joined friends, missed calls and special info, and sets up the notification channels they
 * need on Android O and later. Each show method gets its channel from one of the create...Channel
 * helpers, builds a PendingIntent for the screen a tap should open, and posts under a fixed id, an
 * id derived from a string, or a time-based id. Where the same id is reused, a newer notification
 * replaces the older one. When a channel's settings must change, the channel is deleted and
 * recreated under a new random id, and that id is saved so later calls reuse it. Sound and
 * vibration come from the channel on O and later and from applyLegacySound below O. The static
 * compatManager is created lazily by the show methods and read only by cancelSummary.
 */
package com.welvivia.aroundme.data;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.welvivia.aroundme.ChatWindow;
import com.welvivia.aroundme.Comments.CommentsWindow_Activity;
import com.welvivia.aroundme.FeedFullScreen;
import com.welvivia.aroundme.OtherClasses.DataTypes.CallData;
import com.welvivia.aroundme.OtherClasses.DataTypes.LocationData;
import com.welvivia.aroundme.OtherClasses.DataTypes.NotificationData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserContactData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.DataTypes.VCardData;
import com.welvivia.aroundme.OtherClasses.callbacks.UserUtils;
import com.welvivia.aroundme.OtherClasses.callbacks.UserWholeListener;
import com.welvivia.aroundme.PopUp_Notification;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.SpecialInfoExposeActivity;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.Views.UserNameTextView;
import com.welvivia.aroundme.WebRTC.AroundCall.CallDataStore;
import com.welvivia.aroundme.WebRTC.AroundCall.WebCallActivity;
import com.welvivia.aroundme.WebRTC.AroundCall.WebCall_UserProfile;
import com.welvivia.aroundme.util.MessageFormatter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

public class NotificationHelper {
    /**
     * notification ids: summaryId 1 is the chat summary that cancelSummary removes; the others are
     * offset from notificationIdBase (+10 friend joined, +12 shared post, +15 comments,
     * +sumCharCodes(userid) missed calls) or from likeIdBase (+sumCharCodes(link)); followIdBase
     * is used as is.
     */
    private static int summaryId = 1, notificationIdBase = 2, likeIdBase = 22, followIdBase = 222;
    /**
     * default channel ids, used until a renewed id has been saved to preferences; othersChannelId
     * is never renewed.
     */
    private static String chatChannelId = "Chat_Channel", missedCallChannelId = "MissedCall_Channel", othersChannelId = "Others_Channel";
    /**
     * shared across all calls and created from the first context that posts a notification; it
     * stays null until a show method has run.
     */
    private static NotificationManagerCompat compatManager;

    /**
     * does nothing while compatManager is still null, i.e. before any notification has been posted
     * in this process; otherwise removes the chat summary posted under summaryId.
     */
    public static void cancelSummary() {
        if (compatManager != null) compatManager.cancel(summaryId);
    }

    /**
     * the id is fixed and never renewed, so once the channel exists, later calls to
     * createNotificationChannel with the same id cannot change its importance, vibration or
     * lights; only the name and description can still be updated.
     */
    static String createFeedChannel(Context context) {

        String channelId = "feed_reaction";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // if this is a notification that needs to be shown on an O device

            NotificationChannel notificationChannel = new NotificationChannel(channelId, "Feed Notifications", NotificationManager.IMPORTANCE_DEFAULT);

            // add descriptions
            notificationChannel.setDescription("Notification on updates and infos on Feeds.");

            // badge the app icon
            notificationChannel.setShowBadge(true);

            // disable vibration, enable lights
            notificationChannel.enableVibration(false);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.GREEN);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // safe to call on every notification: creating a channel whose id already exists
            // leaves the user's settings for it in place.
            notificationManager.createNotificationChannel(notificationChannel);
        }

        return channelId;

    }

    /**
     * the channel id is read from preferences, defaulting to "calls_v2", and may be replaced by
     * renewChannelIdIfNeeded before the channel is created; callers must use the returned id, not
     * the default.
     */
    public static String createCallChannel(Context context) {
        String channelId = PrefHelper.getString2(context, PrefHelper.KEY_NOTIFICATION_CHANNEL_CALLS, "calls_v2");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // a stored channel that is no longer high importance is deleted and a new id like
            // "calls_noti__" plus random lowercase letters is saved, because an app cannot raise
            // an existing channel's importance.
            channelId = renewChannelIdIfNeeded(context, channelId, "calls_noti_", PrefHelper.KEY_NOTIFICATION_CHANNEL_CALLS);
            NotificationChannel incomingCallNotificationChannel = new NotificationChannel(channelId, "Call notifications", NotificationManager.IMPORTANCE_HIGH);
            incomingCallNotificationChannel.setDescription("Incoming calls, missed call and other alerts related with calls");
            // the channel plays no sound of its own; lights are on and vibration is off.
            incomingCallNotificationChannel.setSound(null, null);
            incomingCallNotificationChannel.enableLights(true);
            incomingCallNotificationChannel.enableVibration(false);
            incomingCallNotificationChannel.setLightColor(Color.GREEN);
            notificationManager.createNotificationChannel(incomingCallNotificationChannel);
        }
        return channelId;
    }

    /**
     * shared by missed calls, comments and shared posts; on O and later the stored id goes through
     * the same importance check as the call channel, with "missed_" as the prefix for a renewed
     * id.
     */
    static String createMissedCallChannel(Context context) {

        String channelId = PrefHelper.getString2(context, PrefHelper.KEY_NOTIFICATION_CHANNEL_MISSED_CALLS, missedCallChannelId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // if this is a notification that needs to be shown on an O device

            // without this step a channel the user lowered would keep its lower importance, since
            // re-creating it under the same id does not change importance.
            channelId = renewChannelIdIfNeeded(context, channelId, "missed_", PrefHelper.KEY_NOTIFICATION_CHANNEL_MISSED_CALLS);

            NotificationChannel notificationChannel = new NotificationChannel(channelId, "Missed Call Notifications", NotificationManager.IMPORTANCE_HIGH);

            // add descriptions
            notificationChannel.setDescription("Notification for Missed Call alerts.");

            // badge the app icon
            notificationChannel.setShowBadge(true);

            // enable vibration and lights
            notificationChannel.enableVibration(true);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        return channelId;
    }

    /**
     * always uses the constant id, so after the first creation any change the user made to this
     * channel stays in force.
     */
    static String createOthersChannel(Context context) {

        String channelId = othersChannelId;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // if this is a notification that needs to be shown on an O device

            NotificationChannel notificationChannel = new NotificationChannel(channelId, "Other Notifications", NotificationManager.IMPORTANCE_HIGH);

            // add descriptions
            notificationChannel.setDescription("Secondary notifications that are not directly related to the primary features.");

            // badge the app icon
            notificationChannel.setShowBadge(true);

            // enable vibration and lights
            notificationChannel.enableVibration(true);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        return channelId;
    }

    /**
     * called only from the O-and-later branches, since NotificationChannel does not exist below
     * that level; a channel id that does not exist yet (null lookup) comes back unchanged and
     * nothing is saved.
     */
    static String renewChannelIdIfNeeded(Context context, String channelId, String channelBeginWord, String prefName) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);

        // flush already set channel if not importance high
        if (notificationChannel != null && notificationChannel.getImportance() != NotificationManager.IMPORTANCE_HIGH) {
            // the old channel is removed so its lowered importance cannot carry over; the
            // replacement channel is then created by the caller under the new id.
            notificationManager.deleteNotificationChannel(channelId);

            // for example a begin word of "missed_" yields "missed__" followed by the random
            // suffix, because an extra underscore is always inserted.
            channelId = channelBeginWord + "_" + MessageFormatter.randomLowerString();
            // persisting the new id under prefName is what makes the next create...Channel call
            // read it back instead of the deleted one.
            PrefHelper.putString2(context, prefName, channelId);
        }

        return channelId;
    }

    /**
     * compares an existing per-chat channel with the wanted settings on vibration, sound and
     * importance; an absent channel or one that matches keeps its id.
     */
    static String renewChatChannelIfChanged(Context context, String channelId, String channelBeginWord, UserWholeData user, NotificationChannel notificationChannel) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel old = notificationManager.getNotificationChannel(channelId);

        // flush the existing channel if its settings differ from the wanted ones
        if (old != null && (old.shouldVibrate() != notificationChannel.shouldVibrate() || !Objects.equals(old.getSound(), notificationChannel.getSound()) || old.getImportance() != notificationChannel.getImportance())) {
            // a channel's sound, vibration and importance cannot be changed after creation, so the
            // old channel is deleted before a channel with the new settings is made.
            notificationManager.deleteNotificationChannel(channelId);


            // here the begin word is the user id, giving ids like "<user_id>_<random>"; the id is
            // stored for that user so configureChatChannel finds it next time through
            // user.chat_not_channelId.
            channelId = channelBeginWord + "_" + MessageFormatter.randomLowerString();
            UserDataManager.setChatNotificationChannel(context, user.user_id, channelId);
        }

        return channelId;
    }

    /**
     * returns a rounded bitmap scaled to the platform's large-icon size; when the image cannot be
     * read, the bundled default avatar is used instead.
     */
    static Bitmap loadLargeIcon(Context context, String img_url) {
        Bitmap photo = null;
        try {
            // only IOException is swallowed here; any other exception thrown while parsing or
            // reading propagates, which is why every caller wraps this call in catch (Exception).
            photo = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(img_url)); // may throw IOException
        } catch (IOException ignored) {
        }

        // fall back to the default avatar
        if (photo == null)
            photo = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_user);

        // rounding happens before scaling, so the final scale is applied to the rounded image.
        photo = MediaUtils.roundBitmap(photo);

        // create size constraints
        int width = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        int height = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);

        // the result always has the exact system large-icon dimensions, whatever the source size.
        return Bitmap.createScaledBitmap(photo, width, height, true);

    }

    /**
     * chooses between the shared chat channel and a per-chat channel; below O the stored or
     * default id is returned untouched because no channels exist there.
     */
    static String createChatChannel(Context context, final UserWholeData user) {
        String channelId = PrefHelper.getString2(context, PrefHelper.KEY_NOTIFICATION_CHANNEL_CHATS, chatChannelId);
        // if this is a notification that needs to be shown for an O and above device
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // the shared chat channel is first renewed if its importance was lowered, so the
            // fallback below is created with high importance.
            channelId = renewChannelIdIfNeeded(context, channelId, chatChannelId, PrefHelper.KEY_NOTIFICATION_CHANNEL_CHATS);
            // use the chat's own channel when it has custom settings
            String configChannelId = configureChatChannel(context, user, channelId);
            // configureChatChannel returns null when the chat needs no sound or vibration settings
            // of its own (or below O); only then is the shared channel created and used.
            if (configChannelId == null) {
                NotificationChannel notificationChannel = new NotificationChannel(channelId, "Chat Notifications", NotificationManager.IMPORTANCE_HIGH);

                // add descriptions
                notificationChannel.setDescription("Notify user when a new message is received on the device.");

                // badge the app icon
                notificationChannel.setShowBadge(true);

                // enable vibration and lights
                notificationChannel.enableVibration(true);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.GREEN);

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(notificationChannel);
            } else channelId = configChannelId;
        }

        return channelId;
    }

    /**
     * adds the UTF-16 code units of the string as ints, e.g. "ab" gives 97 + 98 = 195; an empty
     * string gives 0 and null gives -1. Equal sums come from anagrams and other strings alike, so
     * different inputs can map to the same notification id.
     */
    public static int sumCharCodes(String words) {
        if (words == null) return -1; // return default on failure
        int result = 0;
        char[] chars = words.toCharArray();
        for (char aword : chars) {
            result = result + (int) aword;
        }
        return result;
    }

    /**
     * returns null while callMuteTime lies in the future, meaning no ringtone should play;
     * otherwise it returns the user's own ringtone, or the system default ringtone URI.
     */
    public static Uri getRingtoneUri(Context context, final UserWholeData user) {
        if (user.callMuteTime > System.currentTimeMillis()) {
            return null;
        } else {
            // an empty ringtone_uri, or one equal to the system default, both fall through to the
            // default ringtone, so a non-default URI is the only case that returns the custom
            // value.
            if (user.ringtone_uri != null && !user.ringtone_uri.equals("") && !Uri.parse(user.ringtone_uri).equals(Settings.System.DEFAULT_RINGTONE_URI)) {
                return Uri.parse(user.ringtone_uri);
            } else {
                return Settings.System.DEFAULT_RINGTONE_URI;
            }
        }
    }

    /**
     * posts a comment or reply alert for a feed; type picks the wording, and currentLevel together
     * with replyCommentId decide between "comment" and "reply" phrasing for types other than 3002.
     */
    public static void showCommentNotification(Context context, final int type, UserWholeData user, String feedId, int currentLevel, String replyCommentId, String rootParentId, String commentId, String text) {
        // the caller's user object is changed in place: its user_name becomes the display string
        // built for the user's type.
        user.user_name = UserNameTextView.getSpannedNameByType(context, user.type, user.user_name).toString();

        // comment alerts are posted on the missed-call channel, so on O and later they take that
        // channel's importance, vibration and red light.
        String channelId = NotificationHelper.createMissedCallChannel(context);

        // open the comments window on click of the notification

        Intent commentIntent = new Intent(context, CommentsWindow_Activity.class);
        commentIntent.putExtra("feedId", feedId);
        commentIntent.putExtra("replyCommentId", replyCommentId);
        commentIntent.putExtra("rootParentId", rootParentId);
        commentIntent.putExtra("commentId", commentId);
        commentIntent.putExtra("currentLevel", currentLevel);
        // CLEAR_TASK together with NEW_TASK replaces the app's task, so the comments window opens
        // as the only screen.
        commentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // the request code is the current time truncated to int, which gives each PendingIntent a
        // distinct code, so one made earlier is not matched and reused.
        PendingIntent commentPendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), commentIntent, 0);

        Bitmap likeBitmap = null;

        try {
            // the try is needed because loadLargeIcon lets exceptions other than IOException
            // through.
            likeBitmap = NotificationHelper.loadLargeIcon(context, user.img_url);
        } catch (Exception ignored) {
        }

        if (likeBitmap == null)
            likeBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_user);


        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context, channelId);
        notiBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
        notiBuilder.setSmallIcon(R.drawable.ic_comment_fg);
        // The color to accent the icon with
        notiBuilder.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        notiBuilder.setGroupSummary(true);
        notiBuilder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        // set importance
        notiBuilder.setPriority(Notification.PRIORITY_MAX);

        notiBuilder.setAutoCancel(true);

        if (likeBitmap != null) notiBuilder.setLargeIcon(likeBitmap);

        if (type == 3001) {
            // a reply phrasing is used only when currentLevel is above 0 and the reply target
            // differs from the feed itself; replyCommentId must not be null on this path, since
            // equals is called on it.
            notiBuilder.setContentTitle(context.getString((currentLevel > 0 && !replyCommentId.equals(feedId)) ? R.string.notification_replied_to_a_comment_on_your_feed : R.string.notification_commented_on_your_feed, user.user_name));
            notiBuilder.setContentText(text);
        } else if (type == 3002) {
            // type 3002 always uses the plain "replied to your comment" title, whatever the level.
            notiBuilder.setContentTitle(user.user_name + " replied to your comment");
            notiBuilder.setContentText(text);
        } else {
            // any other type is phrased as someone also commenting on or replying to the same
            // thread.
            notiBuilder.setContentTitle(user.user_name + ((currentLevel > 0 && !replyCommentId.equals(feedId)) ? " also replied to the comment" : " also commented on the feed"));
            notiBuilder.setContentText(text);
        }
        notiBuilder.setContentIntent(commentPendingIntent);
        notiBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        notiBuilder.setDefaults(Notification.DEFAULT_VIBRATE);

        // the notification built so far is set as its own public version, so a locked screen shows
        // the same title and text.
        notiBuilder.setPublicVersion(notiBuilder.build());

        if (compatManager == null) {
            compatManager = NotificationManagerCompat.from(context);
        }

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = notiBuilder.build();

        // a fixed id (2 + 15 = 17), so a newer comment alert replaces the previous one instead of
        // stacking.
        mNotificationManager.notify(notificationIdBase + 15, n);


    }

    /**
     * builds one inbox-style summary of pending incoming chat rows from the local database; the
     * userId and title given by the caller only decide the ticker, the tap target and the title in
     * the single-chat case.
     */
    public static void showChatNotification(Context context, final String userId, final String title) {

        final UserWholeData user = UserDataManager.getUserById(context, userId);

        if (user == null) {
            // load the user first, then try again
            UserDataManager.followUser(context, userId, null, null, new UserWholeListener() {
                @Override
                public void onUserUpdated(UserWholeData user) {
                    showChatNotification(context, userId, title);
                }

                @Override
                public void onUserLoaded(UserWholeData user) {
                    // a loaded (not yet updated) user is handed, together with this listener, to
                    // UserUtils.updateUser.
                    UserUtils.updateUser(this, user);
                }
            });
            return;
        }
        // user_name is replaced by its built display form before it is used in titles and actions
        // below.
        user.user_name = UserNameTextView.buildName(context, user.type, user.user_name, true).toString();

        // no notification at all while the chat mute is active and the user also muted
        // notifications; a mute with user_mute_notificationAlso other than 1 still posts, with
        // sound governed by the channel settings.
        if (user.muteTime > System.currentTimeMillis() && user.user_mute_notificationAlso == 1) return;

        SQLiteDatabase localStorage = LocalDatabase.getHelper(context).getReadableDatabase();


        // selects rows with chat_ifseen "2" and sender "1", excluding chat types 15 to 50, joined
        // to the sender's user row and optional media row, oldest first; every such row counts
        // toward the totals below.
        Cursor conversationCrusor = localStorage.rawQuery("SELECT * FROM chat_data INNER JOIN user_data ON chat_data.chat_id = user_data.userid LEFT JOIN media_info ON chat_data.chat_media_id = media_info.rowid WHERE chat_ifseen=? AND sender=? AND chat_type NOT BETWEEN 15 AND 50 ORDER BY chat_timestamp", new String[]{"2", "1"});

        Intent chatIntent = new Intent(context, ChatWindow.class);
        // extras to show sender's or sender and chat account params
        chatIntent.putExtra("userid", userId);

        // create a pending intent
        chatIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // opens the chat with userId; it is used for the reply action and as the tap target when
        // only one chat is involved.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), chatIntent, 0);

        // extras to bring back the activity if it has been destroyed
        Intent reopenchat = new Intent(context, TabbedActivity.class);
        reopenchat.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // opens the main tabbed screen; it becomes the tap target when messages come from more
        // than one chat.
        final PendingIntent springedPendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), reopenchat, 0);


        Intent answerIntent = new Intent(context, ChatWindow.class);
        answerIntent.setAction(Intent.ACTION_ANSWER);
        answerIntent.putExtra("dsff", 0);

        // create a pending intent
        PendingIntent answerPendingIntet = PendingIntent.getBroadcast(context, 0, answerIntent, 0);


        NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle();

        // chat ids seen so far, used to count the distinct chats
        ArrayList<String> messageCount = new ArrayList<String>();

        // with no matching rows the cursor is closed and nothing is posted, so an earlier summary
        // stays as it was.
        if (conversationCrusor.getCount() <= 0) {
            conversationCrusor.close();
            return;
        }

        // largeTextStack and subText end up describing the first message that goes into the inbox.
        String largeTextStack = "";
        String subText = "";
        int totalRunNo = 0, totalChatRunNo = 0;
        // set once lines are prefixed with the sender's name
        boolean runAgain = false;

        // the outer loop runs once, or twice when the name-prefix restart below jumps back to it;
        // the break after the inner loop ends it either way.
        keepLooping:
        while (true) {

            // set once a line was written without the sender's name
            boolean writtenWithoutName = false;
            // reset on every pass, so the first inbox line of the restarted pass sets subText and
            // content info again.
            int chatLoop = 0;

            while (conversationCrusor.moveToNext()) {

                // get the chat type etc.
                Integer chatType = conversationCrusor.getInt(conversationCrusor.getColumnIndexOrThrow("chat_type"));
                String chatText = conversationCrusor.getString(conversationCrusor.getColumnIndexOrThrow("text"));
                String model_image = conversationCrusor.getString(conversationCrusor.getColumnIndexOrThrow("chat_meta"));
                String chatId = conversationCrusor.getString(conversationCrusor.getColumnIndexOrThrow("chat_id"));

                String userName = conversationCrusor.getString(conversationCrusor.getColumnIndexOrThrow("name"));
                int userMe = conversationCrusor.getInt(conversationCrusor.getColumnIndexOrThrow("userme"));
                userName = UserNameTextView.buildName(context, userMe, userName, true);

                // count the distinct chats
                if (!messageCount.contains(chatId)) {
                    messageCount.add(chatId);
                    totalChatRunNo++;
                }

                // only the last messages go into the inbox
                if (totalRunNo > conversationCrusor.getCount() - 7) {
                    // only rows with totalRunNo above count - 7 are added, i.e. the last six; with
                    // 10 rows, indexes 4 through 9 go into the inbox, while indexes 0 to 3 are
                    // still counted for the chat totals.
                    String line;
                    // while only one chat has been seen and no restart happened, lines carry no
                    // sender name, as the notification title already names that chat.
                    if (totalChatRunNo <= 1 && !runAgain) {
                        line = "";
                        writtenWithoutName = true;
                    } else {
                        if (writtenWithoutName) {
                            // more than one chat: start over and prefix every line with the sender's name
                            conversationCrusor.moveToPosition(-1);
                            // a second chat appeared after nameless lines were written, so the
                            // cursor is rewound to before the first row, the inbox and counters
                            // are cleared, and the scan repeats with names on every line.
                            inbox = new NotificationCompat.InboxStyle();
                            messageCount = new ArrayList<>();
                            totalChatRunNo = 0;
                            totalRunNo = 0;
                            runAgain = true;
                            continue keepLooping;
                        }
                        // prefix group writing to the line
                        line = ((userMe == 15 || userMe == 16) ? "\uD83D\uDC65 " : "") + userName + " : ";
                        // from now on every line is prefixed, even if the later rows all come from
                        // the first chat.
                        runAgain = true;
                    }

                    String typeText = MessageFormatter.mediaTypeName(chatType);

                    // set only for the first added line of a pass, so the type of the oldest
                    // windowed message becomes the content info.
                    if (chatLoop == 0) {
                        subText = "Last message from " + user.user_name;
                        largeTextStack = typeText;
                    }
                    chatLoop++;

                    // if a location chat type is found
                    if (chatType == 4) {
                        // for type 4 the row's chat_meta is parsed as location data and the line
                        // shows the location name instead of the text.
                        LocationData locationData = LocationData.parseLocationData(model_image);
                        chatText = (locationData.location_name);
                    }
                    // if a vcard is found
                    else if (chatType == 7) {
                        VCardData vData = new VCardData();
                        // for type 7 the text is decoded as a vCard and only the contact name is
                        // shown.
                        vData.encodeVcard(chatText);
                        chatText = vData.name;
                    }


                    // saved the mime type
                    if (!typeText.equals("")) line += "(" + typeText + ") ";
                    //append the text to summary
                    if (chatText != null && !chatText.equals("null")) line += chatText;

                    // save this message to the inbox
                    inbox.addLine(MessageFormatter.applyMarkdownSpans(context, line, true));
                }

                // increase total run number
                totalRunNo++;
            }
            // reached once the cursor is exhausted without a restart; totalRunNo then equals the
            // row count and totalChatRunNo the number of distinct chat ids.
            break;
        }

        Bitmap likeBitmap = null;

        try {
            likeBitmap = NotificationHelper.loadLargeIcon(context, user.img_url);
        } catch (Exception ignored) {
        }

        if (likeBitmap == null)
            likeBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_user);

        // prepare channel for Oreo and greater
        final String channelId = NotificationHelper.createChatChannel(context, user);

        // get notification builder
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId); // for chat notification

        // styling notification
        notificationBuilder.setStyle(inbox); // necessary to show more than one value
        // the ticker shows the caller's title after the user's name, or only the name when title
        // is null.
        notificationBuilder.setTicker(MessageFormatter.applyMarkdownSpans(context, user.user_name + ((title != null) ? (": " + title) : ""), true)); // will only shown the last received chat
        notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
        notificationBuilder.setSmallIcon(R.drawable.ic_chatbox_fg);
        notificationBuilder.setColor(ContextCompat.getColor(context, R.color.blue_500));
        notificationBuilder.setGroupSummary(true);
        // the content info is the media type name of the first added line, which is empty for
        // plain text if mediaTypeName returns "" for it.
        notificationBuilder.setContentInfo(largeTextStack);

        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        // the reply action opens the chat for userId, even when the inbox mixes several chats.
        notificationBuilder.addAction(R.drawable.ic_chatbox_fg, MessageFormatter.applyMarkdownSpans(context, "Reply " + user.user_name, true), resultPendingIntent);

        notificationBuilder.setAutoCancel(true);

        if (likeBitmap != null) notificationBuilder.setLargeIcon(likeBitmap);

        // when we   want to say there are more than one chat
        if (totalChatRunNo > 1) {

            // e.g. 8 rows across 3 chat ids show "8 Messages from 3 chats", titled "New Message",
            // and a tap opens the main screen instead of one chat.
            notificationBuilder.setContentText(String.format("%s Messages from %s chats", totalRunNo, totalChatRunNo));
            inbox.setSummaryText(String.format("%s Messages from %s chats", totalRunNo, totalChatRunNo));
            notificationBuilder.setContentTitle("New Message");
            inbox.setBigContentTitle("New Message");
            notificationBuilder.setSubText(MessageFormatter.applyMarkdownSpans(context, subText, true));
            notificationBuilder.setContentIntent(springedPendingIntent);

        } else {
            // the single-chat case is titled with the user's name and a tap opens that chat.
            notificationBuilder.setContentText(String.format("%s Messages", totalRunNo));
            inbox.setSummaryText(String.format("%s Messages", totalRunNo));
            notificationBuilder.setContentTitle(MessageFormatter.applyMarkdownSpans(context, user.user_name, true));
            inbox.setBigContentTitle(MessageFormatter.applyMarkdownSpans(context, user.user_name, true));
            notificationBuilder.setContentIntent(resultPendingIntent);
        }

        // play sound and vibrate
        applyLegacySound(context, notificationBuilder, user);

        // build and notify
        notificationBuilder.setPublicVersion(notificationBuilder.build());

        if (compatManager == null) {
            compatManager = NotificationManagerCompat.from(context);
        }

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = notificationBuilder.build();

        // always posted under summaryId, so each call replaces the previous chat summary;
        // cancelSummary removes it.
        mNotificationManager.notify(summaryId, n);

        // the cursor stays open through the whole build and is closed only here or on the
        // empty-result return.
        conversationCrusor.close();
    }

    /**
     * posts a shared-post alert for user on the missed-call channel; postText is not used in the
     * shown text.
     */
    public static void showSharedPostNotification(Context context, UserWholeData user, String postText) {

        // prepare details to be shown
        String channelId = createMissedCallChannel(context);
        // the same sentence is used as the content text and as the expanded big text.
        String notificationText = (user.user_name + " shared a post on AroundMe after a long while");

        // prepare to see the latest shared feed on click of the notification

        Intent seeMissedIntent = new Intent(context, TabbedActivity.class);
        seeMissedIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // CLEAR_TOP with NEW_TASK brings the main screen forward without clearing the rest of the
        // task.
        PendingIntent seeMissedPendIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), seeMissedIntent, 0);

        // prepare large bitmap icon to be associated with the notification

        Bitmap largeIconBitmap = null;
        try {
            largeIconBitmap = loadLargeIcon(context, user.img_url);
        } catch (Exception ignored) {
        }
        if (largeIconBitmap == null)
            largeIconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_user);

        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context, channelId);
        notiBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
        notiBuilder.setSmallIcon(R.drawable.ic_feed_fg);
        // The color to accent the icon with
        notiBuilder.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        notiBuilder.setGroupSummary(true);
        notiBuilder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        // set importance
        notiBuilder.setPriority(Notification.PRIORITY_MAX);

        // add style
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText((notificationText));
        notiBuilder.setStyle(bigTextStyle);

        notiBuilder.setAutoCancel(true);

        if (largeIconBitmap != null) notiBuilder.setLargeIcon(largeIconBitmap);

        notiBuilder.setContentTitle(user.user_name + " just shared a post");
        notiBuilder.setContentText(notificationText);
        notiBuilder.setContentIntent(seeMissedPendIntent);
        notiBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        notiBuilder.setDefaults(Notification.DEFAULT_VIBRATE);

        notiBuilder.setPublicVersion(notiBuilder.build());

        if (compatManager == null) {
            compatManager = NotificationManagerCompat.from(context);
        }

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = notiBuilder.build();

        // fixed id 14, so a newer shared-post alert replaces the last one.
        mNotificationManager.notify(notificationIdBase + 12, n);
    }

    /**
     * posts a "New follower" alert on the feed channel; a tap opens the notification popup screen.
     */
    public static void showFollowNotification(Context context, NotificationData notificationData) {

        UserContactData userData = UserDataManager.getUserById(context, notificationData.userid);

        if (userData == null) {

            // the same load-then-retry pattern as the chat notification: nothing is shown until
            // the listener re-runs this method.
            UserDataManager.followUser(context, notificationData.userid, null, null, new UserWholeListener() {
                @Override
                public void onUserUpdated(UserWholeData user) {
                    showFollowNotification(context, notificationData);
                }

                @Override
                public void onUserLoaded(UserWholeData user) {
                    UserUtils.updateUser(this, user);
                }
            });

            return;
        }

        // the stored user object's name is replaced in place with its typed display form.
        userData.user_name = UserNameTextView.getSpannedNameByType(context, userData.type, userData.user_name).toString();

        // open the notification popup on click
        Intent i = new Intent(context, PopUp_Notification.class);

        // extras read by PopUp_Notification; their effect depends on that activity.
        i.putExtra("soloActivity", true);
        i.putExtra("soloActivity_isRequest", false);

        final PendingIntent webCallIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), i, 0);

        final String channelId = createFeedChannel(context); // must be created for an O above device
        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context, channelId);
        notiBuilder.setSmallIcon(R.drawable.ic_user_plus_white_fg);
        // The color to accent the icon with
        notiBuilder.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        notiBuilder.setGroupSummary(true);
        notiBuilder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        notiBuilder.setPriority(Notification.PRIORITY_MAX);
        notiBuilder.setContentIntent(webCallIntent);

        // tell the app to automatically close itself on click
        notiBuilder.setAutoCancel(true);
        notiBuilder.setContentText(context.getResources().getString(R.string.started_following_you, userData.user_name));
        notiBuilder.setContentTitle("New follower");
        // the public version is taken before the large icon is set, so the lock-screen copy has no
        // large icon.
        notiBuilder.setPublicVersion(notiBuilder.build());

        Bitmap icon = null;
        try {
            icon = loadLargeIcon(context, userData.img_url);
        } catch (Exception ignored) {
        }

        if (icon != null)
            notiBuilder.setLargeIcon(icon);

        if (compatManager == null) {
            compatManager = NotificationManagerCompat.from(context);
        }

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = notiBuilder.build();
        // fixed id 222: only the latest follower alert stays visible.
        mNotificationManager.notify(followIdBase, notification);

    }

    /**
     * posts a "joined Around" alert on the others channel that opens the main screen; userid is
     * not used.
     */
    public static void showFriendJoinedNotification(Context context, String friendName, String userid) {
        String channelId = NotificationHelper.createOthersChannel(context);
        // open the app on click of the notification

        Intent seeMissedIntent = new Intent(context, TabbedActivity.class);
        seeMissedIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent seeMissedPendIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), seeMissedIntent, 0);

        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context, channelId);
        notiBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
        notiBuilder.setSmallIcon(R.drawable.ic_user_plus_white_fg);
        // The color to accent the icon with
        notiBuilder.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        notiBuilder.setGroupSummary(true);
        notiBuilder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        // set importance
        notiBuilder.setPriority(Notification.PRIORITY_MAX);

        // uses the app logo drawn at 50x50 as the large icon rather than a user photo.
        Bitmap defaultLargeIcon = MediaUtils.drawableToBitmap(ContextCompat.getDrawable(context, R.mipmap.around_logo_main0), 50, 50);
        notiBuilder.setLargeIcon(defaultLargeIcon);

        notiBuilder.setAutoCancel(true);
        notiBuilder.setContentTitle(friendName + " joined Around");
        notiBuilder.setContentText("Your friend is on AroundMe. Stay connected!");
        notiBuilder.setContentIntent(seeMissedPendIntent);
        notiBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        notiBuilder.setDefaults(Notification.DEFAULT_VIBRATE);

        notiBuilder.setPublicVersion(notiBuilder.build());

        if (compatManager == null) {
            compatManager = NotificationManagerCompat.from(context);
        }
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = notiBuilder.build();

        // fixed id 12, so each new friend alert replaces the previous one.
        mNotificationManager.notify(notificationIdBase + 10, n);
    }

    /**
     * posts a missed-call alert that counts consecutive missed incoming calls from this caller and
     * offers a call-back action; voiceOrVideo is passed as isVideoCall.
     */
    public static void showMissedCallNotification(Context context, String userid, boolean voiceOrVideo) {

        UserWholeData user = UserDataManager.getUserById(context, userid);

        String name = null;

        if (user == null) {

            UserDataManager.followUser(context, userid, null, null, new UserWholeListener() {
                @Override
                public void onUserUpdated(UserWholeData user) {
                    showMissedCallNotification(context, userid, voiceOrVideo);
                }

                @Override
                public void onUserLoaded(UserWholeData user) {
                    UserUtils.updateUser(this, user);
                }
            });

            return;
        } else {
            // the display name, built from the user's type, is used in the title and the call-back
            // action label.
            name = UserNameTextView.buildName(context, user.type, user.user_name, true);
        }


        // open the caller's profile on click of the notification

        Intent seeMissedIntent = new Intent(context, WebCall_UserProfile.class);
        seeMissedIntent.putExtra("userid", userid);
        seeMissedIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent seeMissedPendIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), seeMissedIntent, 0);

        // associate a listener for instant call

        Intent callIntent = new Intent(context, WebCallActivity.class);
        // the call-back intent starts WebCallActivity as the offering side of a call to userid.
        callIntent.setAction("CALL_OUTGOING");
        callIntent.putExtra("userid", userid);
        callIntent.putExtra("isOffering", true);
        callIntent.putExtra("isVideoCall", voiceOrVideo);
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent callPendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), callIntent, 0);

        // get the number of calls missed
        int missedCallNo = 0;
        boolean finished = false;

        // the cursor is walked backward from its last row, so this count relies on the call store
        // returning rows oldest first.
        Cursor callLogsCursor = CallDataStore.queryCallsForUser(context, userid);

        // an empty call log counts as exactly one missed call.
        if (callLogsCursor.getCount() > 0) {
            callLogsCursor.moveToLast();
        } else {
            missedCallNo = 1;
            finished = true;
        }

        // e.g. rows [answered, missed, missed] give 2: the two final missed rows count and the
        // answered row stops the walk; if the last row is not a missed incoming call the count
        // stays 0.
        while (!finished) {
            // get the cursor data
            CallData preCallData = CallDataStore.cursorToCallData(callLogsCursor);

            // only rows with call_isoffering 0 and call_status 1 are counted.
            if (preCallData.call_isoffering == 0 && preCallData.call_status == 1) {
                missedCallNo++;
            }
            // stop at the first call that is not a missed incoming call
            else {
                finished = true;
            }

            // stops at the first row so moveToPrevious never runs past the start.
            if (!callLogsCursor.moveToPrevious()) {
                break;
            }
        }

        callLogsCursor.close();


        String channelId = NotificationHelper.createMissedCallChannel(context);
        // the plural string is chosen and formatted with the same count.
        String contentText = context.getResources().getQuantityString(R.plurals.missed_calls, missedCallNo, missedCallNo);

        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context, channelId);
        notiBuilder.setSmallIcon(R.drawable.ic_call_received_fg);
        // The color to accent the icon with
        notiBuilder.setColor(ContextCompat.getColor(context, R.color.red_black));
        notiBuilder.setGroupSummary(true);
        notiBuilder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        notiBuilder.setPriority(Notification.PRIORITY_MAX);
        // red light, 2000 ms on and 800 ms off, for pre-O devices; on O and later the channel's
        // light settings apply.
        notiBuilder.setLights(Color.RED, 2000, 800);
        notiBuilder.addAction(R.drawable.ic_phone_filled_fg, MessageFormatter.applyMarkdownSpans(context, "Call " + name, true), callPendingIntent);
        notiBuilder.setAutoCancel(true);
        notiBuilder.setContentText(contentText);

        notiBuilder.setContentTitle(MessageFormatter.applyMarkdownSpans(context, name, true));
        notiBuilder.setContentIntent(seeMissedPendIntent);

        applyLegacySound(context, notiBuilder, user);

        notiBuilder.setPublicVersion(notiBuilder.build());

        if (compatManager == null) {
            compatManager = NotificationManagerCompat.from(context);
        }
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = notiBuilder.build();

        // id is 2 plus the char-code sum of userid, e.g. "ab" gives 197: a new missed call from
        // the same caller replaces that caller's alert with the updated count, while other callers
        // get their own.
        mNotificationManager.notify(notificationIdBase + NotificationHelper.sumCharCodes(userid), n);
    }

    /**
     * posts a "Post liked" alert on the feed channel; a tap opens the liked feed given by
     * notificationData.link.
     */
    public static void showLikeNotification(Context context, NotificationData notificationData) {

        UserContactData userData = UserDataManager.getUserById(context, notificationData.userid);

        if (userData == null) {
            UserDataManager.followUser(context, notificationData.userid, null, null, new UserWholeListener() {
                @Override
                public void onUserUpdated(UserWholeData user) {
                    showLikeNotification(context, notificationData);
                }

                @Override
                public void onUserLoaded(UserWholeData user) {
                    UserUtils.updateUser(this, user);
                }
            });
            return;
        }

        userData.user_name = UserNameTextView.getSpannedNameByType(context, userData.type, userData.user_name).toString();

        // open the liked feed on click of the notification
        Intent seeMissedIntent = FeedFullScreen.buildIntent(context, TabbedActivity.getFirebaseUser().getUid(), notificationData.link);

        // the feed intent is built for the signed-in user's id and the link from the notification
        // data.
        PendingIntent seeMissedPendIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), seeMissedIntent, 0);

        final String channelId = createFeedChannel(context); // must be created for an O above device
        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context, channelId);
        notiBuilder.setSmallIcon(R.drawable.ic_thumbs_up_filled_fg);
        // The color to accent the icon with
        notiBuilder.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        notiBuilder.setGroupSummary(true);
        notiBuilder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        notiBuilder.setPriority(Notification.PRIORITY_MAX);
        notiBuilder.setContentIntent(seeMissedPendIntent);

        // tell the app to automatically close itself on click
        notiBuilder.setAutoCancel(true);

        // the text uses the typed display name set just above.
        notiBuilder.setContentText(context.getResources().getString(R.string.liked_your_feed_info_zero_quantity, userData.user_name));
        notiBuilder.setContentTitle("Post liked");

        notiBuilder.setPublicVersion(notiBuilder.build());

        Bitmap likeBitmap = null;
        try {
            likeBitmap = loadLargeIcon(context, userData.img_url);
        } catch (Exception ignored) {
        }

        if (likeBitmap != null) notiBuilder.setLargeIcon(likeBitmap);

        if (compatManager == null) compatManager = NotificationManagerCompat.from(context);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = notiBuilder.build();
        // id is 22 plus the char-code sum of the link, so likes on the same post replace each
        // other while other posts stack; a null link gives 22 - 1 = 21.
        mNotificationManager.notify(likeIdBase + NotificationHelper.sumCharCodes(notificationData.link), notification);
    }

    /**
     * creates or reuses a channel holding this chat's sound and vibration settings; it returns its
     * id, or null below O or when the chat uses neither a custom sound nor non-default vibration.
     */
    static String configureChatChannel(Context context, UserWholeData user, String oldChannelId) {
        // applies to only android O devices and above

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // get the channel id used for this chat
        String channelId = (user.chat_not_channelId == null) ? user.user_id + "_chat" : user.chat_not_channelId;

        // get the existing channel for the chat
        NotificationChannel oldChannel = notificationManager.getNotificationChannel(channelId);

        // built only to gather the wanted settings; the channel actually registered is the copy
        // made below.
        NotificationChannel notificationChannel = new NotificationChannel(channelId, user.user_name, NotificationManager.IMPORTANCE_HIGH);

        // the audio attributes mark a custom sound as a notification sound.
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                .build();

        // stays true unless the chat uses the default sound and the default vibration
        boolean playSound = true;
        // check for don't want to be disturbed or also allow mute
        if (user.muteTime > System.currentTimeMillis() || PrefHelper.getBoolean2(context, PrefHelper.KEY_CHAT_MUTE, false)) {
            // while muted (per chat or through the global chat mute) the channel is low importance
            // with no vibration; playSound stays true, so a muted chat still gets its own channel.
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableVibration(false);
        } else {
            boolean customSound = false;
            // configure the sound
            if (!user.not_uri.equals("") && !Uri.parse(user.not_uri).equals(Settings.System.DEFAULT_NOTIFICATION_URI)) {
                // the user's own sound wins when it is set and is not the system default;
                // otherwise the global chat sound preference is used if present.
                notificationChannel.setSound(Uri.parse(user.not_uri), audioAttributes);
                customSound = true;
            } else if (!PrefHelper.getString2(context, PrefHelper.KEY_CHAT_NOTIFICATION_SOUND, "").equals("")) {
                notificationChannel.setSound(Uri.parse(PrefHelper.getString2(context, PrefHelper.KEY_CHAT_NOTIFICATION_SOUND, "")), audioAttributes);
                customSound = true;
            }
            // configure vibration

            if (user.not_vibration == 0) { // if default vibration was set
                // the stored vibration preference must be a numeric string, or Integer.parseInt
                // throws NumberFormatException.
                if (!PrefHelper.getString2(context, PrefHelper.KEY_CHAT_VIBRATION, "").equals("")) {
                    int value = Integer.parseInt(PrefHelper.getString2(context, PrefHelper.KEY_CHAT_VIBRATION, ""));
                    if (value == 0) { // means it was once set for default
                        notificationChannel.enableVibration(true);
                        // default vibration with no custom sound leaves nothing chat-specific, so
                        // playSound becomes false and the shared chat channel is used.
                        playSound = customSound;
                    } else if (value == 1) { // max vibration
                        // the vibration pattern is 0 ms delay, then 200 ms on, 200 ms off and 200
                        // ms on.
                        notificationChannel.setVibrationPattern(new long[]{0, 200, 200, 200});
                        notificationChannel.enableVibration(true);
                    } else { // none
                        notificationChannel.enableVibration(false);
                    }
                }
                // always vibrate by default
                else {
                    notificationChannel.enableVibration(true);
                    playSound = customSound;
                }
            }
            // for custom set vibration pattern
            else if (user.not_vibration == 1) { // 1 for maximum vibration
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(new long[]{0, 200, 200, 200});
            } else { // for not making the notification vibrate
                notificationChannel.enableVibration(false);
            }
        }

        // despite its name, playSound means this chat needs its own channel.
        if (playSound) {
            // the channel is (re)created only when none exists under this id or its importance,
            // vibration or sound differs; otherwise the existing id is returned as it is.
            if (oldChannel == null || (notificationChannel.getImportance() != oldChannel.getImportance() || (notificationChannel.shouldVibrate() != oldChannel.shouldVibrate()) || !notificationChannel.getSound().equals(oldChannel.getSound()))) {
                // a differing existing channel is deleted and a new random id is saved for the
                // user, because a channel's settings cannot be changed after creation.
                channelId = renewChatChannelIfChanged(context, channelId, user.user_id, user, notificationChannel);

                // recreate the channel
                NotificationChannel newNotificationChannel = new NotificationChannel(channelId, user.user_name, NotificationManager.IMPORTANCE_HIGH);

                // apply the new gathered settings
                newNotificationChannel.setImportance(notificationChannel.getImportance());
                // importance, the vibration flag and the sound are copied to the channel that is
                // registered.
                newNotificationChannel.enableVibration(notificationChannel.shouldVibrate());
                newNotificationChannel.setSound(notificationChannel.getSound(), audioAttributes);

                // create a new channel to fit to the new demands
                notificationManager.createNotificationChannel(newNotificationChannel);
            }
            // the returned id is what createChatChannel uses for the notification.
            return channelId;
        } else {
            // null tells createChatChannel to fall back to the shared chat channel.
            return null;
        }
    }

    /**
     * sets sound and vibration on the builder only below API 26; on O and later it returns at once
     * because the channel from configureChatChannel decides them.
     */
    static void applyLegacySound(Context context, NotificationCompat.Builder builder, UserWholeData user) { // for Api lower than 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return;
        // check for don't want to be disturbed or also allow mute
        if ((user.muteTime > System.currentTimeMillis()) || PrefHelper.getBoolean2(context, PrefHelper.KEY_CHAT_MUTE, false)) {
        } else {
            // configure the sound
            if (!user.not_uri.equals("") && !Uri.parse(user.not_uri).equals(Settings.System.DEFAULT_NOTIFICATION_URI)) {
                // the same precedence as the channel path: the user's non-default sound, then the
                // global chat sound preference, then the system default notification sound.
                builder.setSound(Uri.parse(user.not_uri));
            } else if (!PrefHelper.getString2(context, PrefHelper.KEY_CHAT_NOTIFICATION_SOUND, "").equals("")) {
                builder.setSound(Uri.parse(PrefHelper.getString2(context, PrefHelper.KEY_CHAT_NOTIFICATION_SOUND, "")));
            } else {
                builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
            }
            // configure vibration
            if (user.not_vibration == 0) { // if default vibration was set
                if (!PrefHelper.getString2(context, PrefHelper.KEY_CHAT_VIBRATION, "").equals("")) {
                    // the stored vibration preference must parse as an int, or this throws.
                    int value = Integer.parseInt(PrefHelper.getString2(context, PrefHelper.KEY_CHAT_VIBRATION, ""));
                    if (value == 0) { // means it was once set for default
                        // setDefaults replaces the builder's earlier defaults flags, so
                        // DEFAULT_LIGHTS set before this call no longer applies.
                        builder.setDefaults(Notification.DEFAULT_VIBRATE);
                    } else if (value == 1) { // max vibration
                        // any preference value other than 0 or 1 leaves vibration unset.
                        builder.setVibrate(new long[]{0, 200, 200, 200});
                    }
                }
                // always vibrate by default
                else builder.setDefaults(Notification.DEFAULT_VIBRATE);
            }
            // for custom set vibration pattern
            else if (user.not_vibration == 1) { // 1 for maximum vibration
                // a not_vibration value other than 0 or 1 sets no vibration at all.
                builder.setVibrate(new long[]{0, 200, 200, 200});
            }
        }
    }

    /**
     * posts an informational alert on the others channel that opens the special info screen with
     * title, description and imageUrl passed as extras.
     */
    public static void showSpecialInfoNotification(Context context, String title, String description, String imageUrl) {
        String channelId = NotificationHelper.createOthersChannel(context);

        // open the special info screen on click of the notification
        Intent seeMissedIntent = new Intent(context, SpecialInfoExposeActivity.class);
        seeMissedIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // the three extras are everything the opened screen receives; imageUrl is not used in the
        // notification itself.
        seeMissedIntent.putExtra("specialTitle", title);
        seeMissedIntent.putExtra("specialDescription", description);
        seeMissedIntent.putExtra("specialImageUrl", imageUrl);

        PendingIntent seeMissedPendIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), seeMissedIntent, 0);

        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context, channelId);
        notiBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
        notiBuilder.setSmallIcon(R.drawable.ic_info_white_fg);
        // The color to accent the icon with
        notiBuilder.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        notiBuilder.setGroupSummary(true);
        notiBuilder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        // set importance
        notiBuilder.setPriority(Notification.PRIORITY_MAX);

        // add style
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(description);
        notiBuilder.setStyle(bigTextStyle);

        notiBuilder.setAutoCancel(true);
        notiBuilder.setContentTitle(title);
        notiBuilder.setContentText(description);
        notiBuilder.setContentIntent(seeMissedPendIntent);
        notiBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        notiBuilder.setDefaults(Notification.DEFAULT_VIBRATE);

        notiBuilder.setPublicVersion(notiBuilder.build());

        if (compatManager == null) {
            compatManager = NotificationManagerCompat.from(context);
        }
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = notiBuilder.build();

        // the id is the current time truncated to int, so each special info alert is posted as a
        // new notification instead of replacing an earlier one.
        mNotificationManager.notify((int) System.currentTimeMillis(), n);
    }
}
