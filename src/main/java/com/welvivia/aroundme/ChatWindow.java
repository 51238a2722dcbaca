/*
 * Shows one conversation as a scrolling message list with a text input, and handles both
 * one-to-one chats and chat types 15 and 16, which it loads through the group query and gates on
 * the current user's membership row. On creation it resolves the chat id from the intent or saved
 * state, loads the chat's user record, builds the adapter over the shared `messages` list and
 * fills that list from the local database. Outgoing text, stickers and picked attachments all go
 * through `sendMessage`, and picker results come back through `onActivityResult`. Incoming chats
 * and media batches arrive by broadcast. Lifecycle callbacks keep the static `currentUserId`,
 * `activeInstance` and draft map in step, subscribing to presence in `onResume` and dropping it in
 * `onPause`.
 */
package com.welvivia.aroundme;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Intents.Insert;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.welvivia.aroundme.OtherClasses.DataTypes.ChatInputData;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupChatData;
import com.welvivia.aroundme.OtherClasses.DataTypes.LocationData;
import com.welvivia.aroundme.OtherClasses.DataTypes.MediaData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.DataTypes.VCardData;
import com.welvivia.aroundme.OtherClasses.RecyclerTouchListener;
import com.welvivia.aroundme.OtherClasses.callbacks.GroupChatListener;
import com.welvivia.aroundme.OtherClasses.callbacks.LongStringListener;
import com.welvivia.aroundme.OtherClasses.callbacks.ObjectListener;
import com.welvivia.aroundme.OtherClasses.callbacks.StringListener;
import com.welvivia.aroundme.OtherClasses.callbacks.ToggleListener;
import com.welvivia.aroundme.OtherClasses.decoration.DateTagDecoration;
import com.welvivia.aroundme.OtherClasses.decoration.UnseenTagDecoration;
import com.welvivia.aroundme.OtherClasses.holders.AnimatedDecoratorHolder;
import com.welvivia.aroundme.OtherClasses.holders.DecoratorViewHolder;
import com.welvivia.aroundme.Utils.Activity.DimensionUtils;
import com.welvivia.aroundme.Utils.Activity.EmojiLayout;
import com.welvivia.aroundme.Views.AroundChatInputSection;
import com.welvivia.aroundme.Views.AttachmentMenuPopup;
import com.welvivia.aroundme.Views.Medias.AroundCircularImageView;
import com.welvivia.aroundme.Views.TimerWithTextView;
import com.welvivia.aroundme.Views.UserNameTextView;
import com.welvivia.aroundme.WebRTC.AroundCall.WebCall_UserProfile;
import com.welvivia.aroundme.adapters.ChatAdapter;
import com.welvivia.aroundme.adapters.FeedAdapter;
import com.welvivia.aroundme.data.ChatQueries;
import com.welvivia.aroundme.data.FeedStore;
import com.welvivia.aroundme.data.LocalDatabase;
import com.welvivia.aroundme.data.MediaUtils;
import com.welvivia.aroundme.data.NotificationHelper;
import com.welvivia.aroundme.data.OnlineStatusTracker;
import com.welvivia.aroundme.data.PermissionHelper;
import com.welvivia.aroundme.data.UserDataManager;
import com.welvivia.aroundme.util.AppStorage;
import com.welvivia.aroundme.util.AudioPlayer;
import com.welvivia.aroundme.util.ChatSender;
import com.welvivia.aroundme.util.ListCache;
import com.welvivia.aroundme.util.MessageFormatter;
import com.welvivia.aroundme.util.ViewAnimations;
import com.welvivia.aroundme.swipe.SwipeRevealListener;
import com.welvivia.sticker_view.sticker.StickerFragment;
import com.welvivia.sticker_view.sticker.StickerItem;
import com.welvivia.sticker_view.sticker.StickerPack;
import com.welvivia.sticker_view.sticker.database.StickerPackLoader;
import com.welvivia.tenor_android.activity.TenorWindowActivity;
import com.vanniktech.emoji.EmojiEditText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class ChatWindow extends AppCompatActivity
{
    /**
     * Static copy of the open chat's type, set in `onCreate` and again in `onStart`;
     * `reloadMessages` and `onCreateOptionsMenu` read it, so a value of 15 or 16 selects the group
     * query and the group menu.
     */
    static int chatType;
    /**
     * `createdInstance` is set in `onCreate` and is not cleared in this class; `activeInstance` is
     * set in `onStart` and cleared in `onStop` only while the static chat id still belongs to this
     * window.
     */
    public static ChatWindow     createdInstance;
    public static ChatWindow     activeInstance;
    /**
     * Drafts keyed by chat user id: `saveDraft` writes one entry per chat in `onDestroy`,
     * overwriting any earlier one, and `onCreate` reads it back. Because it is static, it outlives
     * a single activity instance within the process.
     */
    public static HashMap<String, ChatInputData> pendingInputs = new HashMap<>();
    /**
     * Set by `toggleSelection` when the first message is selected; the same object is later
     * retitled, invalidated and finished by that method.
     */
    public static ActionMode       actionMode;

    /**
     * Id of the chat shown by the window that most recently started. `onCreate` takes it from the
     * intent, `onStart` resets it from `chatUser`, and `onStop` clears it only if it still
     * matches, so a newer window that already started keeps its own id.
     */
    public static String currentUserId;
    /**
     * `onResume` reloads from the database only while this is true, and `reloadMessages` sets it
     * back to false, so a reload happens once per raise of the flag.
     */
    public static boolean  shouldReloadMessages = true;
    public        ChatAdapter      adapter;
    public        RecyclerView     messageList;
    EmojiLayout emojiLayout;
    RequestManager       imageLoader;
    Menu                   optionsMenu;
    View                   blockView;
    AroundChatInputSection inputSection;
    /**
     * True while the selection action mode is open; taps toggle selection only in this state, and
     * `onDestroyActionMode` resets it.
     */
    boolean           inSelectionMode = false;
    IncomingChatReceiver incomingReceiver;
    UnseenTagDecoration timeDecoration;
    /**
     * Starts true and becomes false for chat types 15 and 16 before the adapter is built.
     * `onResume` and `unsubscribeStatus` also use it to choose between the group status path and
     * the one-to-one activity-status path.
     */
    boolean           showSenderNames = true;
    UserWholeData     chatUser;
    public  ArrayList<GroupChatData>           messages = new ArrayList<>();
    private ActionMode.Callback                actionModeCallback;
    EmojiEditText inputEditText;
    private TextView                           dateHeader;
    private View                               scrollToBottomButton;
    private AttachmentMenuPopup attachmentMenu;
    private LinearLayoutManager                layoutManager;
    private int                                selectionCount;
    UserNameTextView             titleView;
    AroundCircularImageView      userImage;
    UserNameTextView             onlineStatusView;
    LinearLayout                 conversationImageLayout;
    /**
     * On each member-update broadcast this receiver re-runs `updateInputVisibility` for group-type
     * chats. A broadcast naming a different `userId` is ignored, and one without a `userId` always
     * triggers the refresh.
     */
    private BroadcastReceiver    memberUpdateReceiver = new BroadcastReceiver()
    { @Override public void onReceive(Context context, Intent intent)
    {
        String userId = intent.getStringExtra("userId");
        if (chatUser.type == 15 || chatUser.type == 16)
        {
            if (userId != null && chatUser != null)
            {
                if (!userId.equals(chatUser.user_id)) return;
            }
            updateInputVisibility();
        }
    }};
    /**
     * Null when none of the `group_members` rows for this chat belongs to the signed-in user.
     * Otherwise it holds that row's `member_type`, which `updateInputVisibility` uses to decide
     * whether the input is shown.
     */
    Integer            memberType           = null;
    /**
     * Member ids in cursor order; the position of each id in this list is the key used for it in
     * `onlineStates`, so the two must be rebuilt together.
     */
    ArrayList<String> memberIds = new ArrayList<>();
    /**
     * Shared by every instance. `pendingUserIds` records the ids subscribed by
     * `subscribeToPresence` so that `unsubscribePresence` can clear exactly those listeners.
     */
    static ArrayList<ValueEventListener> pendingRefs = new ArrayList<>();
    static ArrayList<String>      pendingUserIds = new ArrayList<>();
    /**
     * Maps a member's index in `memberIds` to whether that member is currently reported as not
     * offline; `updateOnlineCount` counts the true entries.
     */
    SparseBooleanArray            onlineStates   = new SparseBooleanArray();
    /**
     * Position in `messages` of the first message after the unseen marker, or -1 when
     * `loadMessages` placed no marker; `onCreate` uses it to decide whether to jump there.
     */
    int                           firstUnreadIndex = -1;
    TextView                      blockText;
    /**
     * Index into the keys of `adapter.selectedItems`, which holds search matches, not a message
     * position; `moveSearchMatch` steps it and `searchMessages` resets it.
     */
    int                           searchIndex;
    String pendingMediaUri; // uri of the captured image, saved and restored with the instance state

    /**
     * Looks up phone rows whose NUMBER equals the given string exactly, builds a contact lookup
     * uri from the first row's `_ID` and `LOOKUP_KEY`, and opens it for viewing. When nothing
     * matches, no activity is started.
     */
    static void openContactInPhonebook(Context context, String phone)
    {
        Cursor lookupCursor = context.getContentResolver()
                                     .query(Phone.CONTENT_URI, new String[]{Phone._ID, Phone.LOOKUP_KEY},
                                            Phone.NUMBER + "=?", new String[]{
                                                    phone}, null
                                           );

        // Only the first matching row is used, even if several contacts share the number.
        if (lookupCursor.moveToFirst())
        {
            ///retrieve contact ID number
            String contactID = lookupCursor.getString(0);
            Intent intent = new Intent(Intent.ACTION_VIEW);

            int contactIdColumn = lookupCursor.getColumnIndexOrThrow(Phone.LOOKUP_KEY);
            String lookupKey = lookupCursor.getString(contactIdColumn);
            intent.setData(Contacts.getLookupUri(lookupCursor.getLong(lookupCursor.getColumnIndexOrThrow(Phone._ID)), lookupKey));
            // Callers in this file pass the application context, and starting an activity from a
            // non-activity context requires `FLAG_ACTIVITY_NEW_TASK`.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        lookupCursor.close();
    }

    /**
     * Turns an attachment popup choice into a picker started for a result. The request codes pair
     * with the branches of `onActivityResult`: 1 uses 21, 2 uses 22, 3 uses 23, 4 uses 24, 5 uses
     * 26, 6 uses 28 and 7 uses 29. Any other choice does nothing.
     */
    private void handleAttachmentChoice(int which)
    {
        switch (which)
        {
            case 1:
                Intent intent = new Intent(this, GalleryActivity.class);
                intent.putExtra("forChat", 0);
                intent.putExtra("userid", currentUserId);
                startActivityForResult(intent, 21);
                break;
            case 2:
                Intent galleryIntent = new Intent();
                galleryIntent.setType("*/*");
                galleryIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                startActivityForResult(Intent.createChooser(galleryIntent, "Select a document"), 22);
                break;
            case 3:
                MediaUtils.openFilePicker(this, "audio/*", null, 23, false);
                break;
            case 4:
            {
                // pick a contact to share
                Intent contactIntent = new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI);
                startActivityForResult(contactIntent, 24);
                break;
            }
            case 5:
                // The capture uri returned here is the only link to the photo, so it is kept in
                // `pendingMediaUri`, which is saved with the instance state and read by the
                // request 26 branch.
                if (PermissionHelper.checkCameraPermission(this))
                { pendingMediaUri = MediaUtils.startCameraCapture(this, this, 26); }
                break;
            case 6:
                Intent locationIntent = new Intent(this, LocationsWindowActivity_New.class);
                locationIntent.putExtra("selection", true);
                startActivityForResult(locationIntent, 28);
                break;
            case 7:
                Intent gifIntent = new Intent(getApplicationContext(), TenorWindowActivity.class);
                gifIntent.putExtra("forChat", 0);
                startActivityForResult(gifIntent, 29);
                break;
        }
    }

    /**
     * Static presence subscription for a list of users. Any earlier set is dropped first, so only
     * one set is live at a time. Each callback stores whether that user is in any state other than
     * OFFLINE at the user's index in `userIds`, then calls the listener with an empty string so
     * the caller can recount.
     */
    public static void subscribeToPresence(Context ctx, final ArrayList<String> userIds, final SparseBooleanArray states, final StringListener listener)
    {
        if (pendingUserIds.size() > 0) unsubscribePresence();
        pendingUserIds.addAll(userIds);
        for (final String userId : userIds)
        { OnlineStatusTracker.subscribe(ctx, userId, false, new OnlineStatusTracker.StatusListener()
        { @Override public void onStatusChanged(String userid, Long timestamp, String status, OnlineStatusTracker.Status2 statusType)
        {
            // Worked example: with `userIds` a, b, c, a typing status for b stores true at key 1.
            // Duplicate ids share a key, because `indexOf` returns the first position.
            if (statusType != OnlineStatusTracker.Status2.OFFLINE) states.put(userIds.indexOf(userId), true);
            else                                                   states.put(userIds.indexOf(userId), false);
            if (listener != null) listener.onStringSelected("");
        }}, false);}
    }

    /**
     * Clears the tracker listener for every id recorded by `subscribeToPresence`, then empties
     * both static lists so a later subscribe starts fresh.
     */
    public static void unsubscribePresence()
    {
        for (int i = 0; i<pendingUserIds.size(); i++)
            OnlineStatusTracker.clearListener(pendingUserIds.get(i));
        pendingUserIds.clear();
        pendingRefs.clear();
    }

    /**
     * Opens the system new-contact screen prefilled with the name and numbers. The first three
     * numbers also go into the PHONE, SECONDARY_PHONE and TERTIARY_PHONE extras, while every
     * number becomes a home-type data row in `Insert.DATA`. For example, four numbers give three
     * extras and four rows.
     */
    public static void insertContact(Context context, String name, String[] number)
    {
        final Intent addContactIntent = new Intent(Intent.ACTION_INSERT);
        addContactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);

        // phone rows for the new contact
        ArrayList<ContentValues> data = new ArrayList<>();

        for (int i = 0; i<number.length; i++)
        {
            switch (i)
            {
                case 0:
                    addContactIntent.putExtra(Insert.PHONE, number[i]);
                    addContactIntent.putExtra(Insert.PHONE_TYPE, Phone.TYPE_HOME);

                    break;
                case 1:
                    addContactIntent.putExtra(Insert.SECONDARY_PHONE, number[i]);
                    addContactIntent.putExtra(Insert.SECONDARY_PHONE_TYPE, Phone.TYPE_HOME);

                    break;
                case 2:
                    addContactIntent.putExtra(Insert.TERTIARY_PHONE, number[i]);
                    addContactIntent.putExtra(Insert.TERTIARY_PHONE_TYPE, Phone.TYPE_HOME);
                    break;
            }
            ContentValues row = new ContentValues();
            row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            row.put(Phone.NUMBER, number[i]);
            row.put(Phone.TYPE, Phone.TYPE_HOME);
            data.add(row);
        }
        // Adds the display name to the intent
        addContactIntent.putExtra(Insert.NAME, name);

        // `FLAG_ACTIVITY_NEW_TASK` is needed because `onOptionsItemSelected` calls this with the
        // application context.
        addContactIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        addContactIntent.putParcelableArrayListExtra(Insert.DATA, data);
        context.startActivity(addContactIntent);
    }

    /**
     * Rows the adapter does not report as regular messages are ignored. The first selection
     * vibrates and opens the action mode. Each toggle retitles the mode with the new count and
     * invalidates it, so `onPrepareActionMode` can hide reply and info. When the count drops to 0
     * the mode is finished, which clears the selection through `onDestroyActionMode`.
     */
    private void toggleSelection(int pos)
    {
        if (!adapter.isRegularMessage(pos)) return;

        if (!inSelectionMode)
        {
            AppStorage.vibrate2(getApplicationContext(), 20L);
            actionMode = startActionMode(actionModeCallback);
        }
        inSelectionMode = true;
        adapter.toggleSelection(pos);
        actionMode.setTitle(adapter.getSelectedCount() + " Selected");
        actionMode.invalidate();
        if (adapter.getSelectedCount() == 0)
        {
            inSelectionMode = false;
            actionMode.finish();
        }
    }

    /**
     * Writes one type 20 record straight to the realtime database under
     * `chat_group/<group_id>/chats` with a pushed key. Its `msg` carries the target user's id and
     * its `userid` the signed-in user. Nothing is added to `messages` or the local database here,
     * and the success listener does nothing.
     */
    public static void sendPoke(String sender_id, String group_id)
    {
        GroupChatData chat = new GroupChatData();
        chat.userid = TabbedActivity.getFirebaseUser().getUid();
        chat.sender = 0;
        chat.type = 20;
        chat.timestamp = System.currentTimeMillis();
        chat.msg = sender_id;
        chat.msgseen = 0;
        chat.temp_url = null;
        chat.final_url = null;
        FirebaseDatabase.getInstance().getReference()
                                  .child("chat_group")
                                  .child(group_id)
                                  .child("chats")
                                  .push()
                                  .setValue(chat)
                                  .addOnSuccessListener(new OnSuccessListener<Void>()
                                  { @Override public void onSuccess(Void aVoid) { } });
    }

    /**
     * Counts true values in `onlineStates`; for example, three entries with two true show "2" plus
     * the online string, while zero hides the view.
     */
    void updateOnlineCount()
    {
        int onlineCount = 0;
        for (int i = 0; i<onlineStates.size(); i++)
            if (onlineStates.get(onlineStates.keyAt(i))) onlineCount++;

        if (onlineCount > 0)
        {
            onlineStatusView.setVisibility(View.VISIBLE);
            onlineStatusView.setText(onlineCount + " " + ChatWindow.this.getString(R.string.online));
        }
        else onlineStatusView.setVisibility(View.GONE);
    }

    /**
     * Needs `optionsMenu`, so it must run after `onCreateOptionsMenu`; it rebuilds the expiry item
     * from the new value.
     */
    public void setExpireTime(int time)
    {
        chatUser.chat_expiretime = time;
        setupExpiringMenu(optionsMenu);
    }

    /**
     * Any positive expiry time pins the item to the action bar with a short duration label, and 0
     * or less moves it to the overflow. Clicks are wired on the action view itself, because an
     * item with a custom action view does not reach `onOptionsItemSelected` when tapped in the
     * bar.
     */
    void setupExpiringMenu(Menu menu)
    {
        View menuView = menu.findItem(R.id.menu_expiring_messages).getActionView();
        TimerWithTextView btn = menuView.findViewById(R.id.destroyTimerMenu);

        if (chatUser.chat_expiretime > 0)
        {
            menu.findItem(R.id.menu_expiring_messages).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            btn.setText(MessageFormatter.formatShortDuration(chatUser.chat_expiretime));
        }
        else menu.findItem(R.id.menu_expiring_messages).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        menu.findItem(R.id.menu_expiring_messages).getActionView().setOnClickListener(new View.OnClickListener()
        { @Override public void onClick(View view) {openExpiryPicker();}});
    }

    /**
     * Reuses the timer layout with a calendar icon. Only a schedule time later than now pins the
     * item and starts its timer, whose `onRemove` callback stores the time it reports through
     * `setScheduleTime`. A past or zero time sends the item to the overflow.
     */
    void setupScheduleMenu(Menu menu)
    {
        View menuView = menu.findItem(R.id.menu_schedule_messages).getActionView();
        TimerWithTextView btn = menuView.findViewById(R.id.destroyTimerMenu);
        btn.setImageResource(R.drawable.ic_calendar_shedule_fg);

        if (chatUser.chat_scheduletime > System.currentTimeMillis())
        {
            menu.findItem(R.id.menu_schedule_messages).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            btn.setText(MessageFormatter.formatDurationFromNow(chatUser.chat_scheduletime));
            btn.setTime(null, chatUser.chat_scheduletime);
            btn.setTimerListener(new LongStringListener()
            { @Override public void onRemove(Long time, String title) { setScheduleTime(time); }
              @Override public void onAdd(Long time, String title) { } });
        }
        else menu.findItem(R.id.menu_schedule_messages).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        menu.findItem(R.id.menu_schedule_messages).getActionView().setOnClickListener(new View.OnClickListener()
        { @Override public void onClick(View view) { openSchedulePicker(); } });
    }

    /**
     * Like `setExpireTime`, this requires `optionsMenu` to exist and redraws the schedule item
     * from the stored value.
     */
    public void setScheduleTime(long time)
    {
        chatUser.chat_scheduletime = time;
        setupScheduleMenu(optionsMenu);
    }

    /**
     * The `showChatSettings` extra marks the profile as opened from a chat; the chat name, the
     * image and the profile menu item all route here.
     */
    public void openProfile(String userid)
    {
        Intent profileIntent = new Intent(getApplicationContext(), Profile_Activity.class);
        profileIntent.putExtra("userid", userid);
        profileIntent.putExtra("showChatSettings", true);
        startActivity(profileIntent);
    }

    /**
     * Captures the reply preview, the typed text and the input section's user data. A second save
     * for the same id replaces the first.
     */
    public void saveDraft(String userId)
    {
        ChatInputData inputData = new ChatInputData();
        inputData.chatReplyData = inputSection.replyLayout.getReplyData();
        inputData.text = inputEditText.getText().toString();
        inputData.userWholeData = inputSection.userData;
        pendingInputs.put(userId, inputData);
    }

    /**
     * Delegates sending or scheduling to `ChatSender`, passing the current reply preview and the
     * chat user. In `onChatAdded`, the message already in the list with the same `sl` is found and
     * given `msgseen` 1 and the returned urls. In `onChatRemoved`, the message is appended and the
     * input and reply are reset.
     */
    void sendMessage(int msgType, String mediaUri, String message, String metaData)
    { ChatSender.sendOrScheduleMessage(this, msgType, mediaUri, message, metaData,
                                       inputSection.replyLayout.getReplyData(), chatUser, new GroupChatListener()
                                       { @Override public void onChatAdded(GroupChatData data)
                                       {
                                           // `findMessageIndex` scans from the newest message and
                                           // returns 0 when no `sl` matches.
                                           int pos = findMessageIndex(data.sl);
                                           messages.get(pos).msgseen = 1;
                                           messages.get(pos).temp_url = data.temp_url;
                                           messages.get(pos).final_url = data.final_url;
                                           adapter.notifyItemChanged(pos);
                                       }

                                         @Override public void onChatRemoved(GroupChatData data)
                                         {
                                             messages.add(data);
                                             adapter.notifyDataSetChanged();
                                             // Scrolling to the last index keeps the newly
                                             // appended message in view; `notifyDataSetChanged`
                                             // rebinds every row.
                                             messageList.scrollToPosition(messages.size() - 1);
                                             inputEditText.setText("");
                                             inputSection.replyLayout.dismissReply();
                                         }

                                       }, false, false);
    }

    /**
     * Returns true only when the activity actually goes back. For the back key it stops early if
     * either `emojiLayout.handleBackPress` or `adapter.exitSelectionMode` returns false. The
     * toolbar home button passes false and skips those two checks. `DimensionUtils.canGoBack` can
     * veto either path.
     */
    boolean handleBack(boolean onBackPressed)
    {
        if (onBackPressed && (!emojiLayout.handleBackPress() || !adapter.exitSelectionMode())) return false;
        if (!DimensionUtils.canGoBack(this)) return false;
        // Local cleanup for this chat runs before `super.onBackPressed`, while `currentUserId`
        // still names the chat being left.
        LocalDatabase.cleanupChat(this, currentUserId);
        ChatWindow.super.onBackPressed();
        return true;
    }

    /**
     * Returns null when no draft was saved for that id, which `onCreate` treats as "no draft" and
     * dismisses any reply preview.
     */
    public ChatInputData getDraft(String userId) { return pendingInputs.get(userId); }

    /**
     * Status path used when `showSenderNames` is false, which is the case for types 15 and 16.
     * Typing or recording updates on the chat id show the status text in bold blue, and any other
     * update restores the view and shows the member online count. Every id in `memberIds` is also
     * watched, and each change triggers a recount.
     */
    void subscribeStatus()
    {
        // subscribe to status updates
        OnlineStatusTracker.subscribe(this, chatUser.user_id, UserDataManager.isIndividualType(chatUser.type), new OnlineStatusTracker.StatusListener()
        { @Override public void onStatusChanged(String userid, Long timestamp, String status, OnlineStatusTracker.Status2 statusType)
        {
            if (statusType == OnlineStatusTracker.Status2.TYPING || statusType == OnlineStatusTracker.Status2.RECORDING)
            {
                onlineStatusView.setVisibility(View.VISIBLE);
                onlineStatusView.setText(status);
                onlineStatusView.setTypeface(onlineStatusView.getTypeface(), Typeface.BOLD);
                onlineStatusView.setTextColor(ContextCompat.getColor(ChatWindow.this, R.color.blue_500));
            }
            else
            {
                onlineStatusView.restoreDefaults();
                updateOnlineCount();
            }
        }}, false);
        // `memberIds` must already be loaded; for types 15 and 16, `onCreate` fills it through
        // `updateInputVisibility` before `onResume` reaches this call.
        subscribeToPresence(this, memberIds, onlineStates, new StringListener()
        { @Override public void onStringSelected(String item) { updateOnlineCount(); } });
    }

    /**
     * Status path for other chat types. It subscribes only if the contact's activity-status
     * privacy allows it for this relationship, and otherwise hides the status line. Each update
     * shows the lowercased status, bold blue only while typing or recording.
     */
    void subscribeActivityStatus()
    {
        // subscribe to activity status
        if (UserDataManager.isFollowAllowed(chatUser.privs.priv_activity_status, chatUser.remoteContact))
        {
            OnlineStatusTracker.subscribe(getApplicationContext(), chatUser.user_id, UserDataManager.isIndividualType(chatUser.chatType), new OnlineStatusTracker.StatusListener()
            { @Override public void onStatusChanged(String userid, Long timestamp, String status, OnlineStatusTracker.Status2 statusType)
            {
                onlineStatusView.setVisibility(View.VISIBLE);
                onlineStatusView.setText(status.toLowerCase());
                if (statusType == OnlineStatusTracker.Status2.TYPING || statusType == OnlineStatusTracker.Status2.RECORDING)
                {
                    onlineStatusView.setTypeface(onlineStatusView.getTypeface(), Typeface.BOLD);
                    onlineStatusView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.blue_500));
                }
                else onlineStatusView.restoreDefaults();
            }}, false);
        }
        else onlineStatusView.setVisibility(View.GONE);
    }

    /**
     * Reads every `group_members` row for this chat id into `memberIds` and records the signed-in
     * user's `member_type`; if that user has several rows, the last one wins.
     */
    void loadGroupMembers()
    {
        // get all group members
        Cursor cursor = LocalDatabase.getHelper(getApplicationContext()).getReadableDatabase()
                                     .query("group_members", new String[]{"groupid", "group_userid", "member_type"}, "groupid =?", new String[]{chatUser.user_id}, null, null, null, null);

        memberType = null;
        memberIds.clear();
        while (cursor.moveToNext())
        {
            String userId = cursor.getString(cursor.getColumnIndexOrThrow("group_userid"));
            memberIds.add(userId);
            if (userId.equals(TabbedActivity.getFirebaseUser().getUid()))
                memberType = cursor.getInt(cursor.getColumnIndexOrThrow("member_type"));
        }
        cursor.close();

        // clear any online states
        onlineStates.clear();
    }

    /**
     * Backward scan, so when several messages share an `sl` the newest position is returned; 0 is
     * returned when none match.
     */
    int findMessageIndex(long messageId)
    {
        // search in reverse order as recent messages are at the end
        for (int i = messages.size()-1; i>=0; i--)
        {
            if (messages.get(i).sl == messageId)
                return i;
        }
        return 0;
    }

    /**
     * Rebuilds `messages` from the local database in ascending timestamp order. A row with
     * `msgseen` 2 and `sender` 1 gets the unseen marker when the row before it has `sender` 0, or
     * `sender` 1 with `msgseen` 3. The first row never gets a marker, and a later qualifying row
     * replaces an earlier one.
     */
    void loadMessages(boolean groupChat)
    {
        messages.clear();
        Cursor cursor = ChatQueries.queryChatsOrdered(getApplicationContext(), currentUserId, ChatQueries.ChatSortOrder.TIMESTAMP_ASC, groupChat);
        while (cursor.moveToNext())
        {
            GroupChatData data = ChatQueries.readChat(cursor, groupChat);

            // insert unseen decoration

            if (data.msgseen == 2 && data.sender == 1 && messages.size() > 0)
            {
                if (messages.get(messages.size()-1).sender == 0)
                {
                    // Worked example: a row with `sender` 0 followed by a qualifying row at
                    // timestamp 5000 places the decoration at 4999 and sets `firstUnreadIndex` to
                    // 1, the position the new row is about to take.
                    this.updateTimeDecoration(data.timestamp-1);
                    firstUnreadIndex = messages.size();
                }
                else if (messages.get(messages.size()-1).sender == 1)
                {
                    // add unseen decoration only after a message that was already seen
                    if (messages.get(messages.size()-1).msgseen == 3)
                    {
                        this.updateTimeDecoration(data.timestamp-1);
                        firstUnreadIndex = messages.size();
                    }
                }
            }

            messages.add(data);
        }
        cursor.close();
    }

    /**
     * Lowers the reload flag and picks the group query for chat types 15 and 16; the adapter is
     * not notified here.
     */
    public void reloadMessages()
    {
        shouldReloadMessages = false;
        if (chatType == 15 || chatType == 16) loadMessages(true);
        else                                  loadMessages(false);
    }
    /**
     * Registers itself for the non-exported `aroundme.NEWCHAT` action as soon as it is
     * constructed; `onDestroy` unregisters it. An intent with `chatReceiving` appends one message,
     * and any other intent is treated as a batch of media to send.
     */
    class IncomingChatReceiver extends BroadcastReceiver
    {
        ArrayList<MediaData> pendingMedia;

        public IncomingChatReceiver()
        { ChatWindow.this.registerReceiver(this, new IntentFilter("aroundme.NEWCHAT"), Context.RECEIVER_NOT_EXPORTED); }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getBooleanExtra("chatReceiving", false))
            {
                GroupChatData data = (GroupChatData) intent.getSerializableExtra("receivedChat");
                messages.add(data);
                adapter.notifyDataSetChanged();
                messageList.scrollToPosition(messages.size() - 1);
            }
            //get the media array and send each item
            else
            {
                // Holds the latest batch until the next broadcast replaces it; every item is sent
                // in list order.
                pendingMedia = (ArrayList<MediaData>) intent.getSerializableExtra("mediaarray");
                boolean recorded = intent.getBooleanExtra("recorded", false);

                for (int i = 0; i<pendingMedia.size(); i++)
                {
                    // Type 2 items get a `recorded` flag when the broadcast says so, plus a
                    // duration measured from the file when their metadata lacks one. An existing
                    // duration is kept as is.
                    if (pendingMedia.get(i).type == 2)
                    {
                        // if media is recorded, we set metadata "recorded": "true"
                        if(recorded) pendingMedia.get(i).metaData = FeedAdapter.putJsonValue(pendingMedia.get(i).metaData, "recorded", "true");
                        if(!FeedAdapter.parseMetaData(pendingMedia.get(i).metaData).has(FeedStore.contentDurationKey))
                        {
                            long contentDuration = AudioPlayer.getDuration(ChatWindow.this, pendingMedia.get(i).uri.toString());
                            pendingMedia.get(i).metaData = FeedAdapter.putJsonValue(pendingMedia.get(i).metaData, FeedStore.contentDurationKey, contentDuration); // put the duration into metadata
                        }
                    }

                    // Each item goes out as its own message with its own type, uri, text and
                    // metadata.
                    sendMessage(pendingMedia.get(i).type, pendingMedia.get(i).uri, pendingMedia.get(i).text, pendingMedia.get(i).metaData);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every branch below needs `RESULT_OK`, and only the request 21 branch checks `data` for
        // null first.
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null && requestCode == 21 && resultCode == RESULT_OK)
            sendMessage(1, data.getData().toString(), null, null);
        else if (requestCode == 22 && resultCode == RESULT_OK)
        {
            // doc file
            try
            { if (MediaUtils.getFileSize(MediaUtils.getStreamSize(this, data.getData())) > 50)
            {
                Toast.makeText(this, getString(R.string.file_size_should_not_exceed, 50), Toast.LENGTH_SHORT)
                     .show();
                return;
            } }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // The document is copied into the documents directory first, and the saved uri, not
            // the picked one, is sent as type 6. On failure nothing is sent.
            MediaUtils.saveUriToDirectory(getApplicationContext(), data.getData(), MediaUtils.MediaDirType.DOCUMENTS_DIR, 6, new MediaUtils.MediaSaveCallback()
            { @Override public void onSaved(Uri uri, boolean move) { sendMessage(6, uri.toString(), null, null); } @Override public void onFailed() { } });
        }
        else if (requestCode == 23 && resultCode == RESULT_OK)
        {
            // audio file
            MediaUtils.saveUriToDirectory(getApplicationContext(), data.getData(), MediaUtils.MediaDirType.PUBLIC_AUDIO_SEND, 2, new MediaUtils.MediaSaveCallback()
            { @Override public void onSaved(Uri uri, boolean move)
            {
                // The duration is measured from the saved copy and stored as fresh metadata under
                // `contentDurationKey` before the type 2 message is sent.
                long duration = AudioPlayer.getDuration(ChatWindow.this, uri.toString());
                String metaData = FeedAdapter.putJsonValue(null, FeedStore.contentDurationKey, duration);
                sendMessage(2, uri.toString(), null, metaData);
            } @Override public void onFailed() { } });
        }
        else if (requestCode == 24 && resultCode == RESULT_OK)
        {
            //get data of the corresponding contact
            Long phoneID = Long.parseLong(data.getData().getLastPathSegment());
            VCardData vcard = new VCardData();
            Cursor phoneCursor = null;
            try
            {
                phoneCursor = getContentResolver().query(Phone.CONTENT_URI, null, "" + ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{"" + phoneID},
                                                         null);
                while (phoneCursor != null && phoneCursor.moveToNext())
                {
                    // we'll encode these in vcard format and send
                    vcard.name = (phoneCursor.getString(phoneCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));
                    int phoneType = (phoneCursor.getInt(phoneCursor.getColumnIndexOrThrow(Phone.TYPE)));
                    String label = (phoneCursor.getString(phoneCursor.getColumnIndexOrThrow(Phone.LABEL)));
                    String phoneLabel = Phone.getTypeLabel(getResources(), phoneType, label).toString();
                    String rawNumber = (phoneCursor.getString(phoneCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)));

                    // prevent duplicate
                    PhoneNumberUtil phoneNumberUtils = PhoneNumberUtil.getInstance();
                    // A number is skipped when libphonenumber reports an `EXACT_MATCH` with one
                    // already kept, so a number stored twice on a contact appears once in the
                    // card.
                    boolean sameNumber = false;
                    for (int i = 0; i<vcard.number.size(); i++)
                        if (phoneNumberUtils.isNumberMatch(vcard.number.get(i), rawNumber) == PhoneNumberUtil.MatchType.EXACT_MATCH)
                            sameNumber = true;

                    if (sameNumber) continue;

                    vcard.number.add(rawNumber);
                    vcard.numberType.add(phoneType);
                    vcard.numberLabel.add(phoneLabel);
                }
            } finally
            { if (phoneCursor != null) phoneCursor.close(); }
            // The vCard text goes as a type 7 message, and it is sent even when the contact had no
            // phone rows.
            sendMessage(7, null, MessageFormatter.buildVCard(vcard), null);
        }
        else if (requestCode == 26 && resultCode == RESULT_OK)
            // captured image result
        {
            if (pendingMediaUri != null)
            {
                // The camera app was given read and write access to this uri for the capture, and
                // that access is revoked before the file is handed on.
                getApplicationContext().revokeUriPermission(Uri.parse(pendingMediaUri), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); // revoke permission on camera written file
                ArrayList<MediaData> singleMediaArray = new ArrayList<>();
                MediaData mediaData = new MediaData();
                mediaData.uri = pendingMediaUri;
                mediaData.type = 1;
                singleMediaArray.add(mediaData);

                // A captured photo is not sent directly. It is wrapped as a single type 1 item and
                // passed to `UploadActivity` with this chat's id, using request 15.
                Intent uploadMediaIntent = new Intent(getApplicationContext(), UploadActivity.class);
                uploadMediaIntent.putExtra("mediaarray", singleMediaArray);
                uploadMediaIntent.putExtra("forChat", 0);
                uploadMediaIntent.putExtra("userid", chatUser.user_id);
                uploadMediaIntent.putExtra("uri", pendingMediaUri);
                startActivityForResult(uploadMediaIntent, 15);
            }
            else Toast.makeText(this, "Could not fetch the image", Toast.LENGTH_SHORT).show();
            // Reset whether or not a uri was present, so a later result cannot reuse an old
            // capture.
            pendingMediaUri = null; // reset media
        }
        else if (requestCode == 28 && resultCode == RESULT_OK)
        { LocationData chatLocation = (LocationData) data.getSerializableExtra("location"); sendMessage(4, null, chatLocation.location_name, chatLocation.getStringValue()); }
        else if (requestCode == 29 && resultCode == RESULT_OK)
        {
            String imageUrl = data.getStringExtra("url");
            // Only a url that `LinkHelper` accepts as https is opened for this chat; anything else
            // is dropped.
            if (imageUrl != null && MessageFormatter.LinkHelper.isHttpsUrl(imageUrl))
                TabbedActivity.openMediaUri(this, imageUrl, 0, chatUser.user_id);
        }
    }

    @Override
    public void onBackPressed() { handleBack(true); }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The position comes from the static `ChatAdapter.contextMenuPosition`. The target user is
        // the message's `group_userid` when set, otherwise its `userid`.
        int pos = ChatAdapter.contextMenuPosition;
        String userId;
        if (adapter.chatList.get(pos).group_userid == null) userId = adapter.chatList.get(pos).userid;
        else userId = adapter.chatList.get(pos).group_userid;
        switch (item.getItemId())
        {
            case R.id.chat_message:
                UserDataManager.openChatWindow(this, adapter.chatList.get(pos).userData, new UserDataManager.ChatOpenCallback()
                { @Override public void onChatTypeSelected(int type) {} @Override public void onChatBlocked() {finish();} });
                break;
            case R.id.view_profile:
                Intent profileIntent = new Intent(getApplicationContext(), Profile_Activity.class);
                profileIntent.putExtra("userid", userId);
                startActivity(profileIntent);
                break;
            case R.id.chat_poke:
                // The poke goes to the group record named by the current chat id and carries the
                // target user's id.
                sendPoke(userId, currentUserId);
                break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        imageLoader = Glide.with(this);
        // Published before anything else is set up, so it points at this instance even if creation
        // later fails.
        createdInstance = this;
        messages.clear();
        NotificationHelper.cancelSummary();
        setContentView(R.layout.chat_window);

        emojiLayout = findViewById(R.id.emojiLayout);
        // A picked sticker is sent as type 11 with its file path. When the pack is found, its
        // serialized form with the sticker's name and emoji becomes the metadata; otherwise the
        // metadata is null.
        emojiLayout.setStickerListener(new StickerFragment.StickerPackListener()
        { @Override public void onStickerSelected(StickerItem sticker)
        {
                // we'll send a sticker
            StickerPack pack = StickerPackLoader.loadPackById(ChatWindow.this.getApplicationContext(), sticker.packId);
            String stickerMetaData = null;
            if (pack != null)
                stickerMetaData = pack.serialize("<<>>", sticker.name, sticker.emoji);
            sendMessage(11, sticker.filePath, null, stickerMetaData);
        }
        @Override public void onPackSelected(){} });
        // The emoji layout and input section get weak references, so they do not keep the activity
        // alive after it is destroyed.
        emojiLayout.setActivity(new WeakReference<>(this));
        emojiLayout.setFullscreen(DimensionUtils.isFullscreen(this));

        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null)
        {
            ab.setTitle(null);
            ab.setDisplayShowHomeEnabled(false);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // set other views
        titleView = findViewById(R.id.chatUserName);
        conversationImageLayout = findViewById(R.id.conversation_image);
        onlineStatusView = findViewById(R.id.online_status);
        onlineStatusView.setVisibility(View.GONE);
        userImage = findViewById(R.id.chatUserImage);
        messageList = findViewById(R.id.rView_message_list);
        blockText = findViewById(R.id.chatTypeBlockText);

        scrollToBottomButton = findViewById(R.id.scroll_to_bottom_button);
        scrollToBottomButton.setOnClickListener(new View.OnClickListener()
        { @Override public void onClick(View v) { messageList.smoothScrollToPosition(messages.size() - 1); } });

        dateHeader = findViewById(R.id.scroll_date_header);
        // listen for scroll changes
        ChatScrollListener scrollListener = new ChatScrollListener(this);
        messageList.addOnScrollListener(scrollListener);

        // The intent extra wins. The saved value is read only when neither the intent nor an
        // earlier value in the static field supplied an id.
        if (getIntent() != null)
        {
            String userid = getIntent().getStringExtra("userid");
            if (userid != null) currentUserId = userid;
        }

        if (savedInstanceState != null && currentUserId == null)
            currentUserId = savedInstanceState.getString("userid");

        // Everything after this reads `chatUser`, so the id resolved above must name a known user.
        chatUser = UserDataManager.getUserById(getApplicationContext(), currentUserId);
        chatType = chatUser.type;

        titleView.setNameWithStyle(chatUser.type, null, chatUser.user_name, true);
        UserDataManager.loadUserAvatar(imageLoader, userImage, chatUser, false);

        // on clicking name or image, open profile
        conversationImageLayout.setOnClickListener(new View.OnClickListener()
        { @Override public void onClick(View view){ openProfile(chatUser.user_id); } });

        blockView = findViewById(R.id.chatTypeBlock);
        inputSection = findViewById(R.id.chatTypeSection);
        inputSection.setRecordStartStopListener(new AroundChatInputSection.RecordStateListener()
        { @Override public void onRecordStopped() { ChatWindow.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
          @Override public void onRecordStarted() { ChatWindow.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }});
        inputSection.setContextActivity(new WeakReference<>(this));
        inputSection.setUserData(chatUser);
        inputSection.setEmojiLayout(new WeakReference<>(emojiLayout), true);

        inputEditText = inputSection.getEditTextView();
        // A saved draft restores its text and, if present, its reply preview; with no draft any
        // reply preview is dismissed.
        ChatInputData draft = getDraft(chatUser.user_id);
        if (draft != null)
        {
            inputEditText.setText(draft.text);
            if (draft.chatReplyData != null) inputSection.replyLayout.bindReply(draft.chatReplyData, false);
        }
        else { inputSection.replyLayout.dismissReply(); }

        //Initialize layout manager to be used with RecyclerView
        layoutManager = new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false);
        // Stacking from the end keeps a short conversation pinned to the bottom, next to the
        // input.
        layoutManager.setStackFromEnd(true);
        // The adapter takes this flag at construction, so it must be set before the adapter below
        // is created.
        if (chatUser.type == 15 || chatUser.type == 16) showSenderNames = false;
        messageList.setLayoutManager(layoutManager);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The screen width in pixels is handed to the adapter along with the shared `messages`
        // list.
        adapter = new ChatAdapter(this, messages, showSenderNames, messageList, chatUser, metrics.widthPixels);
        messageList.setAdapter(adapter);

        // A swipe uses only the first dismissed position, whose message becomes the reply preview
        // after a short vibration.
        SwipeRevealListener swipeRevealListener = new SwipeRevealListener(messageList, new SwipeRevealListener.SwipeCallback()
        { @Override public void onItemsDismissed(RecyclerView r, int[] positions, boolean accidental)
        {
        AppStorage.vibrate2(getApplicationContext(), 20L);
        GroupChatData message = messages.get(positions[0]);
        inputSection.replyLayout.setReplyFromChat(message, chatUser); } });
        messageList.addOnItemTouchListener(swipeRevealListener);

        // remove blockview by default
        blockView.setVisibility(View.GONE);
        // For types 15 and 16, membership decides what the input area shows. For other types, a
        // chat whose id is the signed-in user's own shows the banner text while the input stays
        // available.
        if (chatUser.type == 15 || chatUser.type == 16)
        {
            // if group chat then set blockview
            updateInputVisibility();
            onChatOpened(currentUserId);
        }
        else
        {
            if (chatUser.user_id.equals(TabbedActivity.getFirebaseUser().getUid()))
            {
                blockView.setVisibility(View.VISIBLE);
                blockText.setText(R.string.this_is_your_space_message);
            }
            showSenderNames = true;
        }
        // The receiver registers itself here, before the first load, so broadcasts during the load
        // are delivered too.
        incomingReceiver = new IncomingChatReceiver();

        reloadMessages();

        // The list jumps to the unseen marker only when more than 6 messages follow it. With 20
        // messages and `firstUnreadIndex` 10 it jumps, but with 16 only 4 follow and the list
        // stays at the bottom.
        if (firstUnreadIndex != -1 && messages.size() - firstUnreadIndex > 6)
            messageList.scrollToPosition(firstUnreadIndex);

        DateTagDecoration decoration = new DateTagDecoration(this, adapter, false);
        messageList.addItemDecoration(decoration);

        // Info and reply act on the first selected item, and forward acts on all of them. Delete
        // finishes the mode from either adapter callback. Every action except delete finishes the
        // mode at once, which clears the selection.
        actionModeCallback = new ActionMode.Callback()
        { @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_chat_info:
                Intent infoIntent = new Intent(getApplicationContext(), SingleChatInfoActivity.class);
                infoIntent.putExtra("userid", chatUser.user_id);
                infoIntent.putExtra("chatRow", adapter.getSelectedItem(0).chatRow);
                startActivity(infoIntent);
                mode.finish();
                break;
            case R.id.action_chat_copy:
                adapter.copySelectedText();

                mode.finish();
                break;
            case R.id.action_chat_forward:
                forwardSelected();
                mode.finish();
                return true;
            case R.id.action_chat_reply:
                inputSection.replyLayout.setReplyFromChat(adapter.getSelectedItem(0), chatUser);
                mode.finish();
                return true;
            case R.id.action_chat_delete:
                adapter.deleteSelected(new ObjectListener()
                {
                    @Override
                    public void onObjectAdded(Object object)
                    { mode.finish(); }
                    @Override public void onObjectRemoved(Object object){mode.finish();}
                });
                return true;
        }
        return false;
    }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            // Icons are tinted white to show on the action mode bar.
            getMenuInflater().inflate(R.menu.context_single_chat_selection, menu);
            MediaViewer.tintMenuIcons(menu, Color.WHITE);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            // Runs however the mode ends, so selection state is always reset here rather than in
            // each action.
            selectionCount = 0;
            adapter.clearSelection();
            inSelectionMode = false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            MenuItem reply = menu.findItem(R.id.action_chat_reply);
            MenuItem info = menu.findItem(R.id.action_chat_info);
            // Reply and info act on one message, so they are hidden once two or more are selected.
            if (adapter.selectedItems.size() > 1)
            {
                reply.setVisible(false);
                info.setVisible(false);
            }
            else
            {
                reply.setVisible(true);
                info.setVisible(true);
            }
            return false;
        }
    };

        // A tap toggles selection only while selecting, and a long press toggles in both states,
        // starting selection on the first. The swipe listener is linked to this touch listener
        // through `setRevealListener`.
        RecyclerTouchListener touchListener = new RecyclerTouchListener(this, messageList, new RecyclerTouchListener.ItemClickListener()
        { @Override public void onItemClick(View view, int position)
        { if (inSelectionMode)
        { toggleSelection(position); } }
          @Override public void onItemLongClick(View view, int position)
        { if (inSelectionMode) {toggleSelection(position);} else {toggleSelection(position);}} });
        swipeRevealListener.setRevealListener(touchListener);
        messageList.addOnItemTouchListener(touchListener);

        final ImageView attachmentButton = inputSection.getAtachmentView();
        attachmentButton.setOnClickListener(new View.OnClickListener()
        { @Override public void onClick(View view)
    {
        // The popup is built on first use and reused for later taps.
        if (attachmentMenu == null)
            attachmentMenu = new AttachmentMenuPopup(getApplicationContext(), getSupportLoaderManager(), new AttachmentClickListener());

        attachmentMenu.showAt(ChatWindow.this, attachmentButton);
    }});

        inputSection.getSendMsgButton().setOnClickListener(new View.OnClickListener()
        { @Override public void onClick(View view) { sendMessage(0, null, inputEditText.getText().toString(), null); } });

        registerForContextMenu(messageList);
        // register for group member update
        IntentFilter memberUpdateFilter = new IntentFilter("GROUP_MEMBER_UPDATED");
        // Paired with the unregister call in `onDestroy`; being non-exported, it only receives
        // broadcasts from this app.
        registerReceiver(memberUpdateReceiver, memberUpdateFilter, Context.RECEIVER_NOT_EXPORTED);

        // block screenshots of the chat
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.single_user_chat_window, menu);
        // Later calls to `setExpireTime`, `setScheduleTime`, `searchMessages` and the search
        // expand listener read this field, so they depend on the menu having been created.
        optionsMenu = menu;
        if (chatType != 15 && chatType != 16)
        {
            // For chats other than 15 and 16, the phonebook item shows only when the number
            // privacy allows it. Type 2 gets "view in phonebook" and other types get "add to
            // phonebook", matching the branch in `onOptionsItemSelected`.
            if (UserDataManager.isFollowAllowed(chatUser.privs.priv_number, chatUser.remoteContact))
            {
                if (chatUser.type == 2)
                    menu.findItem(R.id.action_add_contact).setTitle(R.string.view_in_phonebook);
                else
                    menu.findItem(R.id.action_add_contact).setTitle(R.string.add_to_phonebook);
            }
            else
                menu.findItem(R.id.action_add_contact).setVisible(false);
        }
        else
        {
            // group chat
            menu.findItem(R.id.action_wave_user).setVisible(false);
            menu.findItem(R.id.action_add_contact).setVisible(false);
            menu.findItem(R.id.action_new_call).setVisible(false);
            menu.findItem(R.id.action_user_profile).setTitle(R.string.view_details);
        }
        menu.findItem(R.id.action_chat_block_user).setTitle(UserDataManager.getBlockTagText(this, chatUser.blockType));
        // A mute end time later than now counts as muted, so the item offers unmute; an expired or
        // zero time offers mute.
        if (chatUser.muteTime > System.currentTimeMillis())
        {
            menu.findItem(R.id.action_chat_mute_user).setIcon(getApplicationContext().getResources().getDrawable(R.drawable.ic_volume_on_fg));
            menu.findItem(R.id.action_chat_mute_user).setTitle(R.string.unmute_chat);
        }
        else
        {
            menu.findItem(R.id.action_chat_mute_user).setIcon(getApplicationContext().getResources().getDrawable(R.drawable.ic_volume_off_fg));
            menu.findItem(R.id.action_chat_mute_user).setTitle(R.string.mute_chat);
        }

        menu.findItem(R.id.action_chat_mute_user).getIcon().setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.red_orange), PorterDuff.Mode.SRC_IN);
        // A chat with oneself hides the overflow group and the contact, wave and call items.
        if (chatUser.user_id.equals(TabbedActivity.getFirebaseUser().getUid()))
        {
            menu.findItem(R.id.more_menu).setVisible(false);
            menu.findItem(R.id.action_add_contact).setVisible(false);
            menu.findItem(R.id.action_wave_user).setVisible(false);
            menu.findItem(R.id.action_new_call).setVisible(false);
        }
        setupScheduleMenu(menu);
        setupExpiringMenu(menu);

        MenuItem searchItem = menu.findItem(R.id.action_search_chat);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener()
        {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item)
            {
                // Collapsing search rebuilds the whole menu, which brings back the call item
                // hidden on expand.
                ChatWindow.this.invalidateOptionsMenu();
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item)
            {
                optionsMenu.findItem(R.id.action_new_call).setVisible(false);
                return true;
            }
        });

        // Each text change reruns the search; submitting does nothing more.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        { @Override public boolean onQueryTextChange(String query) { searchMessages(query); return true; } @Override public boolean onQueryTextSubmit(String query){return true;} });
        return true;
    }

    @Override
    protected void onDestroy()
    {
        // Audio is stopped and the secure flag cleared before teardown. The draft is saved under
        // the chat's own id, then both receivers registered in `onCreate` are unregistered.
        AudioPlayer.stop();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        emojiLayout.dispose();
        super.onDestroy();
        saveDraft(chatUser.user_id);
        ListCache.clearAll();
        unregisterReceiver(incomingReceiver);
        unregisterReceiver(memberUpdateReceiver); // unregister group member update receiver
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_add_contact:
                // Type 2 chats open the existing phonebook entry by number, and others start a new
                // contact with the chat's name and that single number.
                if (chatUser.type == 2)
                    // just open the contact in contact list
                    openContactInPhonebook(getApplicationContext(), chatUser.number);
                else
                    insertContact(getApplicationContext(), chatUser.user_name, new String[]{chatUser.number});
                break;
            case R.id.action_chat_block_user:
                // block options
                UserDataManager.toggleBlock(this, chatUser.user_id, chatUser.type, chatUser.blockType, new UserDataManager.BlockCallback()
                { @Override public void onBlockChanged(int blockType){chatUser.blockType = blockType; invalidateOptionsMenu(); } });
                return true;
            case R.id.action_chat_clear:
                adapter.clearChat(currentUserId);
                return true;
            case R.id.action_chat_mute_user:
                // Unmuting writes 0 straight away. Muting stores the end time, so a 3600 choice
                // mutes until now + 3600000.
                if (chatUser.muteTime > System.currentTimeMillis()) { UserDataManager.setChatMute(getApplicationContext(), chatUser.user_id, 0L, null); chatUser.muteTime = 0L; invalidateOptionsMenu(); }
                else FeedDialogs.showMuteDialog(this, chatUser.user_id, true, new FeedDialogs.ScheduleListener()
                { @Override public void onScheduled(long duration, boolean shouldNotify, String customName_userId) { chatUser.muteTime = System.currentTimeMillis() + duration*1000; UserDataManager.setChatMute(getApplicationContext(), customName_userId, chatUser.muteTime, shouldNotify); invalidateOptionsMenu(); } });

                return true;
            case R.id.action_wave_user:
                Profile_Activity.waveUser(getApplicationContext(), chatUser.user_id, null);
                break;
            case R.id.action_user_profile:
                openProfile(chatUser.user_id);
                break;
            case R.id.action_search_chat_movedown:
                // The up arrow passes true and steps toward earlier matches, and the down arrow
                // steps toward later ones.
                moveSearchMatch(false);
                break;
            case R.id.action_search_chat_moveup:
                moveSearchMatch(true);
                break;
            case android.R.id.home:
                // Passing false skips the emoji and selection checks that apply to the back key.
                handleBack(false);
                break;
            case R.id.action_new_call:
                startCall();
                break;
            case R.id.action_user_media:
                Intent gallery = new Intent(this, GallerySubDirectoryActivity.class);
                gallery.putExtra("userid", currentUserId);
                startActivity(gallery);
                break;
            case R.id.menu_expiring_messages:
                openExpiryPicker();
                break;
            case R.id.menu_schedule_messages:
                openSchedulePicker();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        // Marks the user offline and drops both the chat status listener and the member presence
        // listeners; `onResume` sets them up again.
        OnlineStatusTracker.Heartbeat.setOnline(false);
        unsubscribeStatus();
        unsubscribePresence();
        super.onPause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Mirrors `onSaveInstanceState`: the pending camera uri and the chat id come back under
        // the same keys.
        pendingMediaUri = savedInstanceState.getString("contentUri");
        currentUserId = savedInstanceState.getString("userid");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Marks the user online, then picks the group status path when sender names are off,
        // otherwise the activity-status path. Messages reload only if the flag asks for it.
        OnlineStatusTracker.Heartbeat.setOnline(true);
        if (!showSenderNames) subscribeStatus();
        else subscribeActivityStatus();
        if (shouldReloadMessages)
        {
            reloadMessages();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("contentUri", pendingMediaUri);
        // The id comes from `chatUser`, not from the static field, which another window may have
        // changed.
        outState.putString("userid", chatUser.user_id);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Reclaims the static chat id and type for this window, so returning to it restores its
        // values after another chat window changed them.
        currentUserId = chatUser.user_id;
        chatType = chatUser.type;
        activeInstance = this;
    }

    @Override
    protected void onStop()
    {
        // Any recording in progress is stopped before the window leaves the screen.
        inputSection.stopRecording();
        super.onStop();
        if (chatUser.user_id.equals(currentUserId))
        {
            currentUserId = null;
            activeInstance = null;
        }
    }

    void onChatOpened(String userId) { }

    /**
     * Steps `searchIndex` by one within the match list and keeps the old index when the step
     * leaves it. With matches at 4, 9 and 15 and index 2, moving up goes to index 1 and scrolls to
     * 9; at index 0 it stays.
     */
    void moveSearchMatch(boolean back)
    {
        int oldIndex = searchIndex;
        if (back) searchIndex -= 1;
        else      searchIndex += 1;
        if (searchIndex >= adapter.selectedItems.size() || searchIndex < 0) searchIndex = oldIndex;
        messageList.scrollToPosition(adapter.selectedItems.keyAt(searchIndex));
    }

    void openExpiryPicker()
    {
        // The chosen expiry goes both to the menu item and to the input section.
        FeedDialogs.showExpirationDialog(this, chatUser.chat_expiretime, new FeedDialogs.ChoiceListener()
        { @Override public void onClick(int choice) {ChatWindow.this.setExpireTime(choice); inputSection.updateExpireTime(choice);} });
    }

    void startCall()
    {
        Intent callIntent = new Intent(getApplicationContext(), WebCall_UserProfile.class);
        callIntent.putExtra("userid", chatUser.user_id);
        startActivity(callIntent);
    }

    void openSchedulePicker()
    {
        FeedDialogs.showScheduleDialog(this, chatUser.chat_scheduletime, new ToggleListener()
        { @Override public void onToggle(Long time, boolean toggle) { setScheduleTime(time); inputSection.setScheduleTime(time, toggle); } });
    }
    void unsubscribeStatus()
    {
        // Groups always hold a status listener. Otherwise the same privacy check as when
        // subscribing decides whether there is a listener to clear.
        if (!showSenderNames || UserDataManager.isFollowAllowed(chatUser.privs.priv_activity_status, chatUser.remoteContact))
            OnlineStatusTracker.clearListener(currentUserId);
    }

    /**
     * Matches reuse `adapter.selectedItems`, the set used for selection. Old marks are cleared,
     * then every message whose `msg` contains the text, ignoring case, is marked. Empty text only
     * clears. With two or more matches the list jumps to the last one, the newest, and shows the
     * arrows; with one or none the arrows stay hidden.
     */
    void searchMessages(String searchText)
    {
        adapter.selectedItems.clear();
        adapter.notifyDataSetChanged();
        if (!searchText.equals(""))
        {

            for (int i = 0; i<messages.size(); i++)
            {
                // for all text type messages, check if the given search text exists
                if (messages.get(i).msg != null)
                {
                    if (messages.get(i).msg.toLowerCase().contains(searchText.toLowerCase()))
                    {
                        adapter.selectedItems.put(i, true);
                        adapter.notifyItemChanged(i);
                    }
                }

            }
        }

        if (adapter.selectedItems.size() > 1)
        {
            searchIndex = adapter.selectedItems.size() - 1;
            messageList.scrollToPosition(adapter.selectedItems.keyAt(searchIndex));
            optionsMenu.findItem(R.id.action_search_chat_moveup).setVisible(true);
            optionsMenu.findItem(R.id.action_search_chat_movedown).setVisible(true);
        }
        else
        {
            optionsMenu.findItem(R.id.action_search_chat_moveup).setVisible(false);
            optionsMenu.findItem(R.id.action_search_chat_movedown).setVisible(false);
        }
    }

    /**
     * At most one unseen decoration is attached; the previous one is removed before the new one is
     * added.
     */
    public void updateTimeDecoration(long lastUnseenTimestamp)
    {
        if (timeDecoration != null) messageList.removeItemDecoration(timeDecoration);
        timeDecoration = new UnseenTagDecoration(this, adapter, lastUnseenTimestamp);
        messageList.addItemDecoration(timeDecoration);
    }

    /**
     * Reloads membership first. For type 15, members get the input and non-members a warning. For
     * type 16 the input starts hidden: non-members see a warning, `member_type` 0 sees the
     * admin-only text, and 1 gets the input. Any other value keeps the banner with its earlier
     * text.
     */
    void updateInputVisibility()
    {
        loadGroupMembers();
        if (chatUser.type == 15)
        {
            if (memberType == null)
            {
                inputSection.setVisibility(View.GONE);
                blockView.setVisibility(View.VISIBLE);
                blockText.setText(R.string.not_group_member_warning);
            }
            else
            {
                inputSection.setVisibility(View.VISIBLE);
                blockView.setVisibility(View.GONE);
            }
        }
        else if (chatUser.type == 16)
        {
            inputSection.setVisibility(View.GONE);
            blockView.setVisibility(View.VISIBLE);
            if (memberType == null) blockText.setText(R.string.not_channel_member_warning);
            else
            {
                switch (memberType)
                {
                    case 0:
                        blockText.setText(R.string.channel_only_admin_can_message);
                        break;
                    case 1:
                        blockView.setVisibility(View.GONE);
                        inputSection.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }
    }

    void forwardSelected()
    {
        ArrayList<GroupChatData> forwardList = new ArrayList<>();
        for (int i = 0; i<adapter.selectedItems.size(); i++)
        {
            // Audio metadata is cleared on a copy, so the message shown in this chat keeps it.
            GroupChatData message = new GroupChatData(messages.get(adapter.selectedItems.keyAt(i)));
            if (message.type == 2) message.metaData = null;
            forwardList.add(message);
        }
        Intent forwardIntent = new Intent(this, ChatForwardActivity.class);
        Bundle bundle = new Bundle();
        // The list travels in a Bundle under `ARRAYLIST`, which is itself stored in the `BUNDLE`
        // extra.
        bundle.putSerializable("ARRAYLIST", forwardList);
        forwardIntent.putExtra("BUNDLE", bundle);
        startActivity(forwardIntent);
    }

    // handle selection of attachment choices
    private class AttachmentClickListener implements AttachmentMenuPopup.AttachmentSelectedListener
    {
        @Override
        public void onClick(int which)
        { handleAttachmentChoice(which); }
    }

    // scroll listener for the date header and the scroll-to-bottom button
    private class ChatScrollListener extends RecyclerView.OnScrollListener
    {
        Context context;
        private final AnimatedDecoratorHolder decoratorHolder;
        /**
         * Starts true so that the first scroll event near the bottom does not play the hide
         * animation again.
         */
        private boolean wasAtBottom = true;
        private boolean hadMoreAbove = false;
        /**
         * Starts at -1 so that the first scroll event with a visible row always binds the date
         * header.
         */
        private long previousFirstVisible = -1;

        ChatScrollListener(Context context)
        {
            decoratorHolder = new AnimatedDecoratorHolder(context, dateHeader);
            this.context = context;
        }

        private void updateDateHeader(DecoratorViewHolder holder, int itemPosition)
        { adapter.bindHolder(holder, itemPosition); }

        private int findFirstVisible()
        { return ((LinearLayoutManager) messageList.getLayoutManager()).findFirstVisibleItemPosition(); }

        /**
         * An empty list counts as being at the bottom.
         */
        private boolean isAtBottom()
        {
            if (messageList.getChildCount() == 0) return true;
            return ((LinearLayoutManager) messageList.getLayoutManager()).findLastVisibleItemPosition() == messages.size() - 1;
        }

        /**
         * With fewer than 10 messages the bound is negative and this stays false, so the button
         * never appears for short chats.
         */
        private boolean hasMoreAbove()
        { return ((LinearLayoutManager) messageList.getLayoutManager()).findLastCompletelyVisibleItemPosition() < (messages.size() - 10); }

        /**
         * Nothing happens on drag; once scrolling goes idle, the date header hides after a 400 ms
         * delay.
         */
        @Override public void onScrollStateChanged(RecyclerView rV, int state) {if (state == RecyclerView.SCROLL_STATE_DRAGGING) {} else if (state == RecyclerView.SCROLL_STATE_IDLE) {decoratorHolder.hideAfterDelay(400);}}

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy)
        {
            boolean atBottom = isAtBottom();
            boolean moreAbove = hasMoreAbove();
            int firstVisible = findFirstVisible();
            // The button reacts only to changes: it hides when the bottom is reached, and shows
            // when hasMoreAbove turns true. With 50 messages, hasMoreAbove compares the value from
            // findLastCompletelyVisibleItemPosition against 40.
            if (atBottom && !wasAtBottom)
                ViewAnimations.toggleOut(scrollToBottomButton, context);
            if (moreAbove && !hadMoreAbove)
                ViewAnimations.popInWithFlag(scrollToBottomButton, 500, false);

            // The header is rebound only when the first visible row changes, and a -1 position,
            // when no row is visible, is skipped.
            if (firstVisible != previousFirstVisible)
            {
                if (firstVisible >= 0)
                {
                    updateDateHeader(decoratorHolder, firstVisible);
                    decoratorHolder.show();
                }
            }

            // These values are kept only so the next event can detect changes, which is why the
            // button reacts to edges rather than to every scroll.
            wasAtBottom = atBottom;
            hadMoreAbove = moreAbove;
            previousFirstVisible = firstVisible;
        }
    }
}
