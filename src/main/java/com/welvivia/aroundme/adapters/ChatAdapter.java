/*
 * Renders a chat conversation in a RecyclerView from a caller-owned list of GroupChatData rows. It
 * picks a layout per row from the row's sender flag and type, then binds text, audio, image and
 * video media, files, locations, contact cards, stickers and system notices. onBindViewHolder also
 * drives media transfer: unsent outgoing media starts an upload, and remote incoming media starts
 * a download, through the row's thumbnail view. A completion that arrives after the holder has
 * moved to another row is parked in pendingMediaUrls and replayed when that media id is bound
 * again. Binding also writes seen states to LocalDatabase and starts expiry timers, and
 * onViewRecycled clears the listeners that binding installed.
 */
package com.welvivia.aroundme.adapters;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.storage.FirebaseStorage;
import com.welvivia.aroundme.ChatForwardActivity;
import com.welvivia.aroundme.ChatWindow;
import com.welvivia.aroundme.FeedDialogs;
import com.welvivia.aroundme.FeedFullScreen;
import com.welvivia.aroundme.MediaViewer;
import com.welvivia.aroundme.OtherClasses.DataTypes.ChatReplyData;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupChatData;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupFeedData;
import com.welvivia.aroundme.OtherClasses.DataTypes.LocationData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserContactData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.DataTypes.VCardData;
import com.welvivia.aroundme.OtherClasses.blur.BlurTransformation;
import com.welvivia.aroundme.OtherClasses.callbacks.GroupChatListener;
import com.welvivia.aroundme.OtherClasses.callbacks.GroupFeedListener;
import com.welvivia.aroundme.OtherClasses.callbacks.LongStringCallback;
import com.welvivia.aroundme.OtherClasses.callbacks.ObjectActions;
import com.welvivia.aroundme.OtherClasses.callbacks.ObjectListener;
import com.welvivia.aroundme.OtherClasses.callbacks.PairUtils;
import com.welvivia.aroundme.OtherClasses.callbacks.PlaybackListener;
import com.welvivia.aroundme.OtherClasses.callbacks.UserStateListener;
import com.welvivia.aroundme.OtherClasses.decoration.DateTagDecoration;
import com.welvivia.aroundme.OtherClasses.callbacks2.ItemCallback;
import com.welvivia.aroundme.OtherClasses.holders.DecoratorViewHolder;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.Utils.Activity.DimensionUtils;
import com.welvivia.aroundme.Views.AroundToggleViewFrameLayout;
import com.welvivia.aroundme.Views.CircleColorImageView;
import com.welvivia.aroundme.Views.Medias.AroundChatAudioThumbline;
import com.welvivia.aroundme.Views.Medias.AroundChatFileThumbline;
import com.welvivia.aroundme.Views.Medias.AroundChatImageThumbline;
import com.welvivia.aroundme.Views.Medias.AroundFeedAudioThumbline;
import com.welvivia.aroundme.Views.Medias.ChatReplyLayout;
import com.welvivia.aroundme.Views.Sticker.StickerReceiver;
import com.welvivia.aroundme.Views.TimerWithTextView;
import com.welvivia.aroundme.Views.UserNameTextView;
import com.welvivia.aroundme.data.ChatQueries;
import com.welvivia.aroundme.data.FeedStore;
import com.welvivia.aroundme.data.LocalDatabase;
import com.welvivia.aroundme.data.MediaUtils;
import com.welvivia.aroundme.data.PrefHelper;
import com.welvivia.aroundme.data.UserDataManager;
import com.welvivia.aroundme.util.AudioPlayer;
import com.welvivia.aroundme.util.ChatSender;
import com.welvivia.aroundme.util.FileProviderHelper;
import com.welvivia.aroundme.util.MessageFormatter;
import com.welvivia.aroundme.util.NetworkUtils;
import com.welvivia.aroundme.util.AppStorage;
import com.welvivia.aroundme.feed2.FeedSearchLoader;
import com.welvivia.sticker_view.sticker.StickerDialog;
import com.welvivia.sticker_view.sticker.StickerItem;
import com.welvivia.sticker_view.sticker.StickerPack;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.vanniktech.emoji.EmojiTextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides being the list adapter, it serves as the context-menu listener for the group sender name
 * and as the ItemCallback that the date-tag decoration calls through bindHolder and shouldToggle.
 * Row selection is a position-keyed SparseBooleanArray that highlighting, copying, deleting and
 * reply scrolling all share.
 */
public class ChatAdapter extends RecyclerView.Adapter implements View.OnCreateContextMenuListener, ItemCallback {
    /**
     * Static, so every adapter instance shares it. The sender-name click handler writes the tapped
     * row's position here just before showContextMenu, and onCreateContextMenu reads it back, so
     * the two must run in that order.
     */
    public static int contextMenuPosition = -1;
    /**
     * The constructor stores the caller's list reference, so removals and clears made here
     * (deleteItem, clearChat) change the caller's list too, and changes the caller makes are seen
     * here.
     */
    public ArrayList<GroupChatData> chatList;
    UserWholeData currentUser;
    /**
     * Palette loaded from resources; getUsernameColor indexes into it by the first character of a
     * user id.
     */
    int[] usernameColors;
    boolean isPrivateChat = true;
    /**
     * Compared with values from DimensionUtils.dpToPx when capping media width, so it must be in
     * pixels.
     */
    int screenWidth;
    RecyclerView chatRecyclerView;
    int chatFontSize;
    /**
     * Keys are list positions rather than chat ids. An entry stays meaningful only while the list
     * is not reordered or shortened, which is why deleteSelected clears it after removing rows.
     */
    public SparseBooleanArray selectedItems;
    com.bumptech.glide.RequestManager glideManager;
    Context context;
    /**
     * previousFirstPosition starts at -2, a value findFirstVisibleItemPosition never returns, so
     * the first arrival at the top always differs from it and triggers the paging callback.
     */
    private int firstVisiblePosition, lastVisiblePosition, previousFirstPosition = -2;
    private boolean loadingMore;

    /**
     * Keyed by user id. Only the "Unknown" placeholder for ids that UserDataManager cannot resolve
     * is stored, so a found user is looked up again on each bind.
     */
    HashMap<String, UserWholeData> userCache = new HashMap<>();
    private UserStateListener pagingListener;

    // media id -> downloaded file url (or "" once uploaded) for items not bound at that moment
    HashMap<Long, String> pendingMediaUrls = new HashMap<>();

    /**
     * exampleList becomes chatList by reference. width is used as the screen width in pixels, and
     * currentUser supplies the id passed to MediaViewer and the user type checked when marking
     * messages seen.
     */
    public ChatAdapter(Context context, ArrayList<GroupChatData> exampleList, boolean isPrivateChat, RecyclerView chatRecyclerView, UserWholeData currentUser, int width) {
        this.screenWidth = width;
        this.currentUser = currentUser;
        this.context = context;
        glideManager = com.bumptech.glide.Glide.with(context);
        chatList = exampleList;
        this.chatRecyclerView = chatRecyclerView;
        selectedItems = new SparseBooleanArray();
        this.isPrivateChat = isPrivateChat;
        this.usernameColors = this.context.getResources().getIntArray(R.array.grp_username_colors);

        // With no RecyclerView the constructor stops here, so no scroll listener is added, stable
        // ids stay off and chatFontSize keeps its default of 0.
        if (chatRecyclerView == null) {
            return;
        }
        final LinearLayoutManager layoutManager = (LinearLayoutManager) chatRecyclerView.getLayoutManager();
        chatRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisiblePosition = layoutManager.getItemCount();
                firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                // Fires when the first visible position is 0, or -1 when nothing is laid out,
                // provided no load is flagged and the value changed since the last call. Repeated
                // scroll events at the top therefore notify the paging listener once per arrival.
                // For example, the sequence 3, 0, 0, 2, 0 notifies twice.
                if (firstVisiblePosition <= 0 && !loadingMore &&
                        previousFirstPosition != firstVisiblePosition) {
                    previousFirstPosition = firstVisiblePosition;
                    if (pagingListener != null) {
                        pagingListener.onUserStateReset();
                    }
                }
            }
        });
        // getItemId returns chatRow, so each row's chatRow must be unique. RecyclerView only
        // accepts this flag while the adapter has no observers, which is why it is set in the
        // constructor before any setAdapter call.
        setHasStableIds(true);

        // The preference is stored as a string and parsed here once. A stored value that is not an
        // integer makes the constructor throw NumberFormatException. A changed setting only
        // applies to adapters created afterwards.
        chatFontSize = Integer.parseInt(PrefHelper.getString2(this.context, "pref_chat_font_size", "16"));
    }

    /**
     * Shows nothing unless chatExpire is a non-zero number of seconds. Otherwise it shows either a
     * static green duration, while the countdown has not begun, or a red live countdown to the
     * deadline. In the countdown case it also schedules an alarm for that deadline through
     * ChatSender.
     */
    public static void bindExpireTimer(Context context, TimerWithTextView expireTimer, GroupChatData data, boolean isSeen) {
        if (data.chatExpire != null && data.chatExpire != 0) {
            expireTimer.setVisibility(View.VISIBLE);
            expireTimer.setTextVisibility(View.VISIBLE);
            // The countdown is held back for an outgoing message (sender 0) whose chat_seen_time
            // is still 0, and for an incoming one (sender 1) when the caller passes isSeen false.
            // onBindViewHolder passes false while incoming media is still unavailable.
            if ((data.sender == 0 && data.chat_seen_time == 0) || (data.sender == 1 && !isSeen)) {
                expireTimer.stop();
                expireTimer.setImageTint(R.color.green_500);
                expireTimer.setText(MessageFormatter.formatShortDuration(data.chatExpire));
            } else {
                expireTimer.setImageTint(R.color.red_500);
                // The deadline is chat_seen_time in milliseconds plus chatExpire seconds scaled by
                // 1000. Seen at 1,000,000 ms with chatExpire 30, the timer and the alarm both
                // target 1,030,000 ms.
                expireTimer.setTime(null, data.chat_seen_time + data.chatExpire * 1000);
                ChatSender.scheduleMessageAlarm(context, data.chat_seen_time + data.chatExpire * 1000, data.chatRow, data.userid);
            }
        } else {
            expireTimer.setVisibility(View.GONE);
        }
    }

    /**
     * Static so other screens can reuse it. It replaces the primary clip with a plain-text clip
     * labelled "text" and shows a centred short toast.
     */
    public static void copyText(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text", text);
        clipboard.setPrimaryClip(clip);
        Toast toast = Toast.makeText(context, "Text copied", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Finds the newest row whose sl equals referenceSerial and whose author id matches
     * referenceUserid. Because sl alone can repeat across authors, the author check is needed.
     * Returns false when nothing matches, and the reply click handler then shows "Chat not found".
     */
    public boolean scrollToMessage(long referenceSerial, boolean isSourceGroup, String referenceUserid) {
        int index = -1;
        // The search runs from the end of the list backwards, so when several rows qualify the one
        // with the highest position wins.
        for (int i = chatList.size() - 1; i >= 0; i--) {
            if (chatList.get(i).sl == referenceSerial) {
                String source;
                // An incoming row's author is group_userid when the reference came from a group
                // and userid otherwise. Any other row is attributed to the signed-in Firebase
                // user, whose uid must be available here.
                if (chatList.get(i).sender == 1) {
                    GroupChatData chatData = chatList.get(i);
                    source = isSourceGroup ? chatData.group_userid : chatData.userid;
                } else
                    source = TabbedActivity.getFirebaseUser().getUid();

                if (source.equals(referenceUserid)) {
                    index = i;
                    break;
                }
            }
        }
        // The match is added to the selection, so it is highlighted on rebind. The scroll goes to
        // the match.
        if (index != -1) {
            selectedItems.put(index, true);
            notifyItemChanged(index);
            chatRecyclerView.scrollToPosition(index);
            return true;
        }
        return false;
    }

    /**
     * Counts rows with sender 1 from position to the end of the list and writes the plural label
     * into a DecoratorViewHolder. For example, with 10 rows, position 6 and incoming rows at 6, 8
     * and 9, the count is 3. The holder must be a DecoratorViewHolder or the cast fails.
     */
    public void bindUnseenMessages(RecyclerView.ViewHolder holder, int position) {
        int messages = 0;
        for (int i = position; i < chatList.size(); i++)
            if (chatList.get(i).sender == 1)
                messages++;

        ((DecoratorViewHolder) holder).decoratorText.setText(
                context.getResources().getQuantityString(R.plurals.chat_unseen_messages, messages, messages));
    }

    /**
     * Opens MediaViewer for the row's media_id on behalf of currentUser. The incoming image and
     * video click handlers build the same intent inline.
     */
    void openMediaViewer(GroupChatData data) {
        Intent intent = new Intent(context.getApplicationContext(), MediaViewer.class);
        intent.putExtra("userID", currentUser.user_id);
        intent.putExtra("mediaID", data.media_id);
        // Needed because the activity is started from the application context rather than an
        // Activity, and Android requires a new task in that case.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * A null or zero chatSchedule hides the timer. A past schedule shows a frozen "<" plus the
     * elapsed time, and a future one runs a live countdown to chatSchedule in milliseconds.
     */
    void bindScheduler(TimerWithTextView timer, GroupChatData data) {
        if (data.chatSchedule == null || data.chatSchedule == 0) {
            timer.setVisibility(View.GONE);
        } else if (data.chatSchedule <= System.currentTimeMillis()) {
            timer.setVisibility(View.VISIBLE);
            timer.setImageTint(R.color.semiblack_drawable);
            timer.setTextVisibility(View.VISIBLE);
            timer.stop();
            // The elapsed milliseconds are turned into whole seconds before formatting: a schedule
            // 90,500 ms in the past gives 90, shown as "<" followed by MessageFormatter's short
            // form of 90 seconds.
            timer.setText("<" + MessageFormatter.formatShortDuration((int) (System.currentTimeMillis() - data.chatSchedule) / 1000));
        } else {
            timer.setVisibility(View.VISIBLE);
            timer.setTextVisibility(View.VISIBLE);
            timer.setTime(null, data.chatSchedule);
        }
    }

    /**
     * Returns false when there was a selection to clear, after clearing it and redrawing, and true
     * when nothing was selected. A caller can therefore treat false as "handled".
     */
    public boolean exitSelectionMode() {
        if (selectedItems != null && selectedItems.size() > 0) {
            selectedItems.clear();
            this.notifyDataSetChanged();
            return false;
        }
        return true;
    }

    /**
     * If the row is audio (type 2) whose URL AudioPlayer reports as current, playback is stopped
     * first so audio does not outlive its row. It does not notify the adapter, so the caller must
     * call a notify method after removing.
     */
    public void deleteItem(int position) {
        if (chatList.get(position).type == 2 &&
                AudioPlayer.isCurrent(ChatWindow.activeInstance.messages.get(position).final_url))
            AudioPlayer.stop();
        chatList.remove(position);
    }

    /**
     * Maps the status values 0 to 3 to drawables. Any other value leaves whatever image the
     * recycled view already had, so callers should only pass values in that range.
     */
    void setStatusIcon(ImageView imageView, int chatSent) {
        switch (chatSent) {
            case 0:
                imageView.setImageResource(R.drawable.ic_progress_clock_material);
                break;
            case 1:
                imageView.setImageResource(R.drawable.ic_tick_single_small_material);
                break;
            case 2:
                imageView.setImageResource(R.drawable.ic_tick_double_small_material);
                break;
            case 3:
                imageView.setImageResource(R.drawable.ic_tick_double_seen_small_material);
                break;
        }
    }

    /**
     * Wraps the single row in an ArrayList so it can travel as a Serializable under "ARRAYLIST"
     * inside a Bundle stored as "BUNDLE", which the forward screen reads. GroupChatData must
     * therefore be serializable.
     */
    void forwardMessage(int position) {
        Intent intent = new Intent(context, ChatForwardActivity.class);
        ArrayList<GroupChatData> valuesList = new ArrayList<>();
        valuesList.add(chatList.get(position));
        Bundle bundle = new Bundle();
        bundle.putSerializable("ARRAYLIST", valuesList);
        intent.putExtra("BUNDLE", bundle);
        context.startActivity(intent);
    }

    /**
     * Flips the selection at a list position and rebinds only that row, so its background colour
     * switches between the selection colour and transparent in onBindViewHolder.
     */
    public void toggleSelection(int pos) {
        if (selectedItems.get(pos, false)) {
            selectedItems.delete(pos);
        } else {
            selectedItems.put(pos, true);
        }
        notifyItemChanged(pos);
    }

    /**
     * Called by the date-tag decoration to label a sticky header. The label comes from the row's
     * timestamp through DateTagDecoration.formatDateLabel.
     */
    @Override
    public void bindHolder(DecoratorViewHolder decoratorViewHolder, int position) {
        String formattedDate = DateTagDecoration.formatDateLabel(chatList.get(position).timestamp);
        decoratorViewHolder.decoratorText.setText(formattedDate);
    }

    /**
     * Uses DateTagDecoration's own answer for the cases it settles, for example at the list ends.
     * Otherwise it compares this row's timestamp with the neighbour in the given direction and
     * reports whether the two fall on different days.
     */
    @Override
    public boolean shouldToggle(int position, boolean direction) {
        Boolean visibility = DateTagDecoration.getDateTagVisibility(chatList.size(), position, direction, chatList.get(position).timestamp);
        if (visibility != null)
            return visibility;
        // direction true looks at the next row and false at the previous one. The index is only
        // safe because getDateTagVisibility has already returned non-null at the ends of the list.
        int index = (direction ? position + 1 : position - 1);
        long currentDate = chatList.get(position).timestamp;
        long anchorDate = chatList.get(index).timestamp;

        return DateTagDecoration.isDifferentDay(chatList.size(), position, direction, currentDate, anchorDate);
    }

    /**
     * A null list reports zero rows rather than throwing, which lets the adapter exist before data
     * is attached.
     */
    @Override
    public int getItemCount() {
        if (chatList != null) {
            return chatList.size();
        }
        return 0;
    }

    /**
     * chatRow doubles as the stable id, so RecyclerView can keep a row's views and animations
     * across notifyDataSetChanged calls.
     */
    @Override
    public long getItemId(int position) {
        return chatList.get(position).chatRow;
    }

    /**
     * Outgoing rows (sender 0) get even view types and incoming rows (sender 1) get odd ones. For
     * example, type 2 becomes 4 when sent and 5 when received. Types 1 and 3 share one view type,
     * 2 or 3, because both use the image thumbnail layout. onCreateViewHolder must have a case for
     * every value returned here.
     */
    @Override
    public int getItemViewType(int position) {
        switch (chatList.get(position).sender) {
            case 0:
                switch (chatList.get(position).type) {
                    case 0:
                        return 0;
                    case 1:
                        return 2;
                    case 2:
                        return 4;
                    case 3:
                        return 2;
                    case 4:
                        return 8;
                    case 5:
                        return 11;
                    case 6:
                        return 13;
                    case 7:
                        return 15;
                    case 11:
                        return 17;
                }
                // unmatched outgoing types fall through to the incoming mapping
            case 1:
                switch (chatList.get(position).type) {
                    case 0:
                        return 1;
                    case 1:
                        return 3;
                    case 2:
                        return 5;
                    case 3:
                        return 3;
                    case 4:
                        return 9;
                    case 5:
                        return 12;
                    case 6:
                        return 14;
                    case 7:
                        return 16;
                    case 11:
                        return 18;
                }
        }

        // Reached for types 21 to 27 from either sender, and for rows whose sender is neither 0
        // nor 1. All of these share view type 20, the extra-info layout.
        switch (chatList.get(position).type) {
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                return 20;
        }

        // unknown types throw
        return Integer.parseInt(null);
    }

    /**
     * Offers to save the location only when TabbedActivity has no record of it yet; otherwise it
     * shows an informational dialog with a single OK button. The name is wrapped in asterisks so
     * applyMarkdownSpans styles it.
     */
    void showAddHotspotDialog(LocationData locationData, int position) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setCancelable(true);
        if (!TabbedActivity.hasLocationRecord(context, locationData)) {
            dialog.setMessage(MessageFormatter.applyMarkdownSpans(context, "Add *" + locationData.location_name + "* to your hotspot list?", true));
            dialog.setPositiveButton("ADD", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    TabbedActivity.saveLocationData(context, locationData);
                    dialog.dismiss();
                }
            });
            dialog.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        } else {
            dialog.setMessage(MessageFormatter.applyMarkdownSpans(context, "*" + locationData.location_name + "* already exists in your hotspot list!", true));
            dialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        dialog.create().show();
    }

    /**
     * Deletion goes through ChatQueries' confirmation. Only when it reports success through
     * onObjectAdded is the whole list emptied and redrawn, so a cancelled or failed delete leaves
     * the rows in place.
     */
    public void clearChat(String userID) {
        ChatQueries.confirmDeleteUserChat(context, userID, new ObjectListener() {
            @Override
            public void onObjectAdded(Object object) {
                chatList.clear();
                notifyDataSetChanged();
            }

            @Override
            public void onObjectRemoved(Object object) {
                ObjectActions.applyObject(this, object);
            }
        });
    }

    /**
     * Binds in stages: selection background; system rows, which return early; sender name and
     * reply preview; message text; type-specific views; media sizing; outgoing or incoming
     * transfer and status handling; and finally the seen state and expiry timer. Click handlers
     * capture position at bind time, so several of them recheck it against the list size before
     * use.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // Parsed once per bind and shared by the audio, duration and resolution checks below; a
        // row without metadata must still yield a usable JSONObject here.
        final JSONObject metaObject = FeedAdapter.parseMetaData(chatList.get(position).metaData);
        Date date = new Date(chatList.get(position).dispatch_timestamp);
        // A 12-hour pattern with an AM/PM marker, in the default locale and time zone: a dispatch
        // at 14:05 is shown as "02:05 PM".
        SimpleDateFormat df2 = new SimpleDateFormat("hh:mm a");

        // Both branches set a colour because holders are recycled. Without the transparent reset,
        // a view that once showed a selected row would stay highlighted for the next row bound
        // into it.
        if (selectedItems.get(position)) {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.chat_selection));
        } else {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
        }

        // Kept as a final reference so the upload and download callbacks below can check, via
        // media_id, that the holder still shows this same message when they fire.
        final GroupChatData chat = chatList.get(position);

        // System rows (types 21 to 27) use ExtraInfoViewHolder, which has none of the bubble
        // views, so they are bound by ChatListAdapter.updateSystemMessage and the method returns
        // before anything else runs.
        switch (chatList.get(position).type) {
            // system info messages
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                ChatListAdapter.updateSystemMessage(chatList.get(position).type,
                        ((ExtraInfoViewHolder) holder).infoText,
                        chatList.get(position).group_userid,
                        chatList.get(position).msg,
                        null, 0);
                return;
            default:
                // The sender name appears only in group chats and only on rows not sent by this
                // device. Its colour is derived from the sender's user id, so one user keeps the
                // same colour on every row.
                if (!isPrivateChat && chatList.get(position).sender != 0) {
                    UserNameTextView groupedName = holder.itemView.findViewById(R.id.grpusername);
                    groupedName.setVisibility(View.VISIBLE);
                    groupedName.setUser(chatList.get(position).userData, chatList.get(position).name, true);
                    groupedName.setTextColor(getUsernameColor(chatList.get(position).userData.user_id));
                    groupedName.setOnCreateContextMenuListener(this);
                    groupedName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Records the row for onCreateContextMenu just before opening the
                            // menu. A plain tap opens it, and long-press is switched off on the
                            // name view.
                            contextMenuPosition = position;
                            v.showContextMenu();
                        }
                    });
                    groupedName.setLongClickable(false);
                } else {
                    holder.itemView.findViewById(R.id.grpusername).setVisibility(View.GONE);
                }
                String hereonTest = "usersdIDcheck ADAPTER " + chatList.get(position).chatRow + " / " + chatList.get(position).sl;

                ChatReplyLayout replyLayout = holder.itemView.findViewById(R.id.replySection);
                // For a type 1 reply the stored userName is overwritten before binding. In a
                // private chat it is always currentUser's name; in a group it comes from
                // userCache, then UserDataManager, then an "Unknown" placeholder.
                if (chatList.get(position).chatReply != null) {
                    // refresh the user name shown on chat replies
                    ChatReplyData replyData = chatList.get(position).chatReply;
                    if (replyData.type == 1) {
                        if (isPrivateChat)
                            replyData.userName = currentUser.user_name;
                        else {
                            // The lookup falls back to a new UserWholeData named "Unknown", which
                            // is cached so an unresolvable id is not queried again on later binds.
                            UserContactData def = userCache.get(replyData.userID);
                            if (def == null) {
                                def = UserDataManager.getUserById(context, replyData.userID);
                                if (def == null) {
                                    def = new UserWholeData();
                                    def.user_name = "Unknown";
                                    userCache.put(replyData.userID, (UserWholeData) def);
                                }
                            }
                            replyData.userName = def.user_name;
                        }
                    }
                    replyLayout.bindReply(replyData, false);
                    replyLayout.hideDismissButton();
                    // The handler reads chat.chatReply at click time rather than bind time and
                    // ignores taps when there is no reply. Type 1 scrolls to the quoted message,
                    // type 2 opens the quoted post, and type 5 hands over to bindOpenLink.
                    replyLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ChatReplyData data = chat.chatReply;
                            if (data == null)
                                return;
                            if (data.type == 1) {
                                // A group source is assumed when group_userid is non-null and not
                                // the literal text "null", since both forms can occur in stored
                                // rows.
                                if (!scrollToMessage(data.content_sl,
                                        (chatList.get(position).group_userid != null && !chatList.get(position).group_userid.equals("null")),
                                        data.userID)) {
                                    Toast.makeText(context, "Chat not found", Toast.LENGTH_SHORT).show();
                                }
                            } else if (data.type == 2) {
                                // A post already in FeedStore opens immediately. Only missing
                                // posts need the network check and the remote fetch below.
                                if (FeedStore.getFeedById(context, data.content_ID) != null) {
                                    FeedFullScreen.start(context, data.userID, data.content_ID);
                                    return;
                                }
                                // Without a network connection the tap only shows a toast, so no
                                // progress dialog is left waiting for a fetch that cannot succeed.
                                if (!NetworkUtils.isNetworkAvailable(context)) {
                                    Toast.makeText(context, R.string.no_network_connection, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                Set<String> feedID = new HashSet<>();
                                feedID.add(data.content_ID);
                                FeedDialogs.showProgress(context, null,
                                        R.string.fetching_post, true);
                                // onFeedRefresh is treated as the failure path, closing the
                                // progress dialog with a toast. Success reuses data.userID and
                                // data.content_ID rather than the returned feedData.
                                new FeedSearchLoader(context, null).fetchProfiles(feedID, new GroupFeedListener() {
                                    @Override
                                    public void onFeedRefresh() {
                                        Toast.makeText(context, "Failed to load selected post.", Toast.LENGTH_SHORT).show();
                                        FeedDialogs.dismissProgress();
                                    }

                                    @Override
                                    public void onFeedItemClick(GroupFeedData feedData) {
                                        // If the progress dialog has already gone, for instance
                                        // dismissed by the user, a late result is ignored instead
                                        // of opening the post unexpectedly.
                                        if (!FeedDialogs.isProgressShowing())
                                            return;
                                        FeedDialogs.dismissProgress();
                                        FeedFullScreen.start(context, data.userID, data.content_ID);
                                    }
                                });
                            } else if (data.type == 5) {
                                replyLayout.bindOpenLink();
                            }
                        }
                    });
                } else {
                    replyLayout.setVisibility(View.GONE);
                }

                // Any exception in this block, such as a layout without a chatText view, is
                // swallowed so that the rest of the bind still runs. An empty or null msg hides
                // the text view.
                try {
                    EmojiTextView txt = holder.itemView.findViewById(R.id.chatText);
                    if (chatList.get(position).msg != null && chatList.get(position).msg.length() > 0) {
                        txt.setVisibility(View.VISIBLE);
                        txt.setText(MessageFormatter.applyMarkdownSpans(context, chatList.get(position).msg, true));
                        txt.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                // position was captured at bind time. If rows were removed since,
                                // it may point past the end, and the long press is then declined
                                // rather than reading a missing row.
                                if (position >= chatList.size())
                                    return false;

                                copyText(context, chatList.get(position).msg);
                                return true;
                            }
                        });
                        txt.setHapticFeedbackEnabled(false);
                        // Applied in sp units, so it scales with the system font setting. The
                        // value comes from the font preference read in the constructor.
                        txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, chatFontSize);
                    } else {
                        holder.itemView.findViewById(R.id.chatText).setVisibility(View.GONE);
                    }
                } catch (Exception ignored) {
                }

                switch (chatList.get(position).type) {
                    // Audio rows (type 2) are set up for both senders here, while upload, download
                    // and status handling come later in the sender switch. A "recorded" key in the
                    // metadata selects the secondary time label and hides the circular info area.
                    case 2: {
                        final AudioViewHolder audioHolder = ((AudioViewHolder) holder);
                        holder.itemView.findViewById(R.id.circularInfoArea).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openMediaViewer(chatList.get(position));
                            }
                        });
                        audioHolder.sizeText.setText(MessageFormatter.formatFileSize(chatList.get(position).mediaSize));
                        audioHolder.dateText.setText(df2.format(date));
                        final TextView timeIndication;
                        // The choice of time label is made once and captured by the play listener
                        // and by togglePlayback, so playback progress is written into whichever
                        // label is visible.
                        if (metaObject.has("recorded")) {
                            timeIndication = audioHolder.timeIndicationSecondary;
                            holder.itemView.findViewById(R.id.circularInfoArea).setVisibility(View.GONE);
                            audioHolder.timeIndicationSecondary.setVisibility(View.VISIBLE);
                        } else {
                            timeIndication = audioHolder.timeIndication;
                            holder.itemView.findViewById(R.id.circularInfoArea).setVisibility(View.VISIBLE);
                            audioHolder.timeIndicationSecondary.setVisibility(View.GONE);
                        }
                        audioHolder.playPause.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Taps are ignored until the thumbnail reports the file is on the
                                // device, which the upload and download callbacks below set.
                                if (!((AudioViewHolder) holder).contentView.locallyAvailable)
                                    return;

                                AudioPlayer.play(context, chatList.get(position).final_url,
                                        ((AudioViewHolder) holder).seekBar, timeIndication, null, new PlaybackListener() {
                                            @Override
                                            public void onStart() {
                                                AroundFeedAudioThumbline.updatePlayPauseIcon(((AudioViewHolder) holder).playPause,
                                                        false, null);
                                            }

                                            @Override
                                            public void onStop() {
                                                AroundFeedAudioThumbline.updatePlayPauseIcon(((AudioViewHolder) holder).playPause,
                                                        true, null);
                                            }

                                            @Override
                                            public void onFinish() {
                                                AroundFeedAudioThumbline.updatePlayPauseIcon(((AudioViewHolder) holder).playPause,
                                                        false, null);
                                            }

                                            @Override
                                            public void onSeek(long toMillis) {
                                            }
                                        });
                            }
                        });
                        // Called on every bind with this row's URL and views, so a holder bound to
                        // a row that is already playing gets its seek bar and button linked to
                        // that playback again.
                        AudioPlayer.togglePlayback(chatList.get(position).final_url, audioHolder.seekBar, audioHolder.playPause, timeIndication, null);
                        // The stored duration is in milliseconds and formatted from seconds:
                        // 75,000 ms becomes 75 and is shown as "01:15". Without a usable value the
                        // duration is read from the file, except for a non-recorded https URL,
                        // whose label is left as it is.
                        if (metaObject.has(FeedStore.contentDurationKey)) {
                            timeIndication.setVisibility(View.VISIBLE);
                            try {
                                timeIndication.setText(DateUtils.formatElapsedTime(metaObject.getLong(FeedStore.contentDurationKey) / 1000));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (!metaObject.has("recorded") && MessageFormatter.LinkHelper.isHttpsUrl(chatList.get(position).final_url)) {
                                } else
                                    timeIndication.setText(DateUtils.formatElapsedTime(AudioPlayer.getDuration(context, chatList.get(position).final_url) / 1000));
                            }
                        } else {
                            if (!metaObject.has("recorded") && MessageFormatter.LinkHelper.isHttpsUrl(chatList.get(position).final_url)) {
                            } else
                                timeIndication.setText(DateUtils.formatElapsedTime(AudioPlayer.getDuration(context, chatList.get(position).final_url) / 1000));
                        }
                        break;
                    }

                    case 4: {
                        // The location comes from metaData rather than msg, so the text view is
                        // hidden even though the common text step above may have shown it.
                        LocationData locationData = LocationData.parseLocationData(chatList.get(position).metaData);
                        final LocationViewHolder locationViewHolder = (LocationViewHolder) holder;
                        locationViewHolder.locationText.setText(locationData.location_name);
                        locationViewHolder.latitudeText.setText(locationData.latitude + ", " + locationData.longitude);
                        holder.itemView.<EmojiTextView>findViewById(R.id.chatText).setVisibility(View.GONE);
                        locationViewHolder.dateText.setText(df2.format(date));
                        locationViewHolder.forwardButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                forwardMessage(position);
                            }
                        });

                        final LocationData data = locationData;
                        locationViewHolder.openButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The maps URL is built from the captured coordinates, and
                                // ACTION_VIEW lets any installed app that handles such URLs open
                                // it.
                                String url = MessageFormatter.mapsUrl(data.latitude, data.longitude);
                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                        Uri.parse(url));
                                context.startActivity(intent);
                            }
                        });

                        MessageFormatter.tintImageView(context, locationViewHolder.mainImage, R.color.white);
                        final LocationData ld = locationData;
                        locationViewHolder.addLocation.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A new LocationData with status 0 is built from name and
                                // coordinates only, so nothing else carried in the message's
                                // metadata is passed to the dialog.
                                LocationData saveData = new LocationData();
                                saveData.status = 0;
                                saveData.location_name = ld.location_name;
                                saveData.latitude = ld.latitude;
                                saveData.longitude = ld.longitude;
                                showAddHotspotDialog(saveData, position);
                            }
                        });
                        break;
                    }
                    case 5:
                    case 3: {
                        final MediaViewHolder mediaHolder = (MediaViewHolder) holder;
                        mediaHolder.imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openMediaViewer(chatList.get(position));
                            }
                        });
                        break;
                    }
                    case 7: {
                        VCardData vCardData = new VCardData();
                        // The vCard text is parsed from msg. The numbers are joined into one
                        // label, and the count line appears only when there are at least two. For
                        // example, three numbers give the plural count string for 3.
                        vCardData.encodeVcard(chatList.get(position).msg);
                        String[] numbers = new String[vCardData.number.size()];
                        String[] contactNumbers = vCardData.number.toArray(numbers);
                        final ContactViewHolder contactHolder = (ContactViewHolder) holder;
                        contactHolder.dateText.setText(df2.format(date));
                        contactHolder.nameText.setText(vCardData.name);
                        contactHolder.imageView.setImageResource(R.drawable.default_user);
                        contactHolder.numberText.setText(MessageFormatter.joinStrings(contactNumbers, true));
                        if (contactNumbers.length > 1)
                            contactHolder.noAmountText.setText(context.getResources().getQuantityString(R.plurals.contact_amount, contactNumbers.length, contactNumbers.length));
                        else
                            contactHolder.noAmountText.setVisibility(View.GONE);
                        contactHolder.inviteButton.setText(R.string.invite);

                        contactHolder.saveButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The number array is rebuilt when the button is tapped, from the
                                // vCardData captured at bind time, and passed with the name to
                                // ChatWindow.insertContact.
                                String[] numbers = new String[vCardData.number.size()];
                                String[] contactNumbers = vCardData.number.toArray(numbers);
                                ChatWindow.insertContact(context, vCardData.name, contactNumbers);
                            }
                        });
                        break;
                    }
                }

                // Image-thumbnail rows are sized here. A base of 220 dp is scaled to the media's
                // stored resolution, then capped at the screen width minus 130 dp. On a 1080 px
                // screen with 130 dp equal to 390 px, any width above 690 px becomes 690.
                if (chatList.get(position).type == 1 || chatList.get(position).type == 3) {
                    // setting image size..
                    int thumb_parsedSize = DimensionUtils.dpToPx(context, 220);
                    int maxsideSlot = DimensionUtils.dpToPx(context, 130);
                    int parsedSize = thumb_parsedSize;
                    final MediaViewHolder mediaHolder = (MediaViewHolder) holder;
                    ViewGroup.LayoutParams params = mediaHolder.contentView.getLayoutParams();
                    if (metaObject.has(FeedStore.resolutionKey)) {
                        int[] sizes;
                        try {
                            String resolution = metaObject.getString(FeedStore.resolutionKey);
                            // computeSizeByWidth returns the scaled dimensions, and only the first
                            // entry, the width, is applied to the layout params. The height is
                            // left as it was.
                            sizes = mediaHolder.contentView.computeSizeByWidth(resolution, parsedSize);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            sizes = null;
                        }
                        parsedSize = sizes[0];
                        int limit = screenWidth - maxsideSlot;
                        if (parsedSize > limit)
                            parsedSize = limit;
                        params.width = parsedSize;

                        mediaHolder.contentView.setLayoutParams(params);
                        mediaHolder.contentView.getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
                    } else {
                        if (chatList.get(position).type == 5) {
                            params.width = DimensionUtils.dpToPx(null, 220);
                            mediaHolder.contentView.setLayoutParams(params);
                            mediaHolder.contentView.getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
                        } else {
                            params.width = parsedSize;
                            mediaHolder.contentView.setLayoutParams(params);
                            mediaHolder.contentView.getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }
                    }
                }

                // The scheduler timer is bound for both senders before the type-specific work.
                // Each outgoing case also sets its status icon from msgseen.
                switch (chatList.get(position).sender) {
                    case 0:
                        bindScheduler((TimerWithTextView) holder.itemView.findViewById(R.id.msgScheduler), chat);
                        switch (chatList.get(position).type) {
                            case 0:
                                final MediaViewHolder textHolder = (MediaViewHolder) holder;
                                textHolder.dateText.setText(df2.format(date));
                                setStatusIcon(textHolder.statusIcon, chatList.get(position).msgseen);
                                break;
                            case 4:
                                setStatusIcon(((LocationViewHolder) holder).statusIcon, chatList.get(position).msgseen);
                                break;
                            case 2:
                                final AudioViewHolder audioOutHolder = ((AudioViewHolder) holder);
                                setStatusIcon(audioOutHolder.statusIcon, chatList.get(position).msgseen);
                                if (metaObject.has("recorded")) {
                                    audioOutHolder.contentView.setMicroLayout(true);
                                } else {
                                    audioOutHolder.contentView.setMicroLayout(false);
                                }
                                // anything but a pending upload is available locally
                                if (chatList.get(position).msgseen != 0) {
                                    audioOutHolder.contentView.setLocallyAvailable(true);
                                    break;
                                }
                                audioOutHolder.contentView.setLocallyAvailable(false);
                                // Fires when the thumbnail finishes uploading. If the holder still
                                // shows this media_id, playback is enabled. Otherwise the holder
                                // has been recycled, so an empty marker is stored under that id
                                // for the row's next bind.
                                audioOutHolder.contentView.setOnFileUploadListener(new GroupChatListener() {
                                    @Override
                                    public void onChatAdded(GroupChatData data) {
                                        // The position check guards against the list having
                                        // shrunk, and the media_id comparison guards against the
                                        // holder now showing a different message.
                                        if (position < chatList.size() && chat.media_id == data.media_id) {
                                            ((AudioViewHolder) holder).contentView.setLocallyAvailable(true);
                                        } else {
                                            pendingMediaUrls.put(data.media_id, "");
                                        }
                                    }

                                    @Override
                                    public void onChatRemoved(GroupChatData data) {
                                    }
                                });
                                // A stored marker means the upload already finished while the row
                                // was off screen. The completion is replayed through the new
                                // listener and the marker removed, instead of starting a second
                                // upload.
                                if (pendingMediaUrls.get(chat.media_id) != null) {
                                    ((AudioViewHolder) holder).contentView.getOnFileUploadListener().onChatAdded(chat);
                                    pendingMediaUrls.remove(chat.media_id);
                                } else {
                                    audioOutHolder.contentView.sendChatMedia(chatList.get(position).final_url,
                                            chatList.get(position), (chatList.get(position)).media_id,
                                            FirebaseStorage.getInstance().getReference().child("chat_datas")
                                                    .child(TabbedActivity.getFirebaseUser().getUid()));
                                }

                                break;
                            case 1:
                                final MediaViewHolder mediaOutHolder = (MediaViewHolder) holder;
                                mediaOutHolder.contentView.setMediaType(chatList.get(position).type);
                                setStatusIcon(mediaOutHolder.statusIcon, chatList.get(position).msgseen);
                                mediaOutHolder.dateText.setText(df2.format(date));
                                // Status 0 shows the local file and starts the upload, with the
                                // same marker replay as audio. Any other status loads final_url if
                                // AppStorage finds it on the device and temp_url otherwise.
                                if (chatList.get(position).msgseen == 0) {
                                    mediaOutHolder.contentView.setSizeText(MessageFormatter.formatFileSize(chatList.get(position).mediaSize));
                                    glideManager.load(Uri.parse(chatList.get(position).final_url)).into(mediaOutHolder.imageView);
                                    final AroundChatImageThumbline contentRef = mediaOutHolder.contentView;
                                    contentRef.setOnFileUploadListener(new GroupChatListener() {
                                        @Override
                                        public void onChatAdded(GroupChatData data) {
                                            if (position < chatList.size() && chat.media_id == data.media_id) {
                                                contentRef.setLocallyAvailable(true);
                                            } else {
                                                pendingMediaUrls.put(data.media_id, "");
                                            }
                                        }

                                        @Override
                                        public void onChatRemoved(GroupChatData data) {
                                        }
                                    });

                                    if (pendingMediaUrls.get(chat.media_id) != null) {
                                        mediaOutHolder.contentView.getOnFileUploadListener().onChatAdded(chat);
                                        pendingMediaUrls.remove(chat.media_id);
                                    } else {
                                        mediaOutHolder.contentView.sendChatMedia(chatList.get(position).final_url,
                                                chatList.get(position), (chatList.get(position)).media_id,
                                                FirebaseStorage.getInstance().getReference()
                                                        .child("chat_datas").child(TabbedActivity.getFirebaseUser().getUid()));
                                    }
                                } else {
                                    glideManager.load(Uri.parse(AppStorage.uriExists(context,
                                            Uri.parse(chatList.get(position).final_url)) ? chatList.get(position).final_url
                                            : chatList.get(position).temp_url)).into(mediaOutHolder.imageView);
                                    mediaOutHolder.contentView.setLocallyAvailable(true);
                                }
                                mediaOutHolder.imageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        openMediaViewer(chatList.get(position));
                                    }
                                });
                                break;
                            case 3:
                            case 5:
                                final MediaViewHolder videoOutHolder = (MediaViewHolder) holder;
                                videoOutHolder.contentView.setMediaType(chatList.get(position).type);
                                setStatusIcon(videoOutHolder.statusIcon, chatList.get(position).msgseen);
                                videoOutHolder.dateText.setText(df2.format(date));
                                glideManager.load(Uri.parse(chatList.get(position).temp_url)).into(videoOutHolder.imageView);
                                // Rows whose final_url isTenorUrl accepts are never uploaded and
                                // count as available at once. Others upload while the status is 0.
                                // The thumbnail always comes from temp_url.
                                if (chatList.get(position).msgseen == 0 &&
                                        !MessageFormatter.LinkHelper.isTenorUrl(chatList.get(position).final_url)) {
                                    videoOutHolder.contentView.setSizeText(MessageFormatter.formatFileSize(chatList.get(position).mediaSize));
                                    videoOutHolder.contentView.setLocallyAvailable(false);
                                    final AroundChatImageThumbline videoContentRef = videoOutHolder.contentView;
                                    videoContentRef.setOnFileUploadListener(new GroupChatListener() {
                                        @Override
                                        public void onChatAdded(GroupChatData data) {
                                            if (position < chatList.size() && chat.media_id == data.media_id) {
                                                videoContentRef.setLocallyAvailable(true);
                                            } else {
                                                pendingMediaUrls.put(data.media_id, "");
                                            }
                                        }

                                        @Override
                                        public void onChatRemoved(GroupChatData data) {
                                        }
                                    });

                                    if (pendingMediaUrls.get(chat.media_id) != null) {
                                        videoOutHolder.contentView.getOnFileUploadListener().onChatAdded(chat);
                                        pendingMediaUrls.remove(chat.media_id);
                                    } else {
                                        videoOutHolder.contentView.sendChatMedia(chatList.get(position).final_url,
                                                chatList.get(position), (chatList.get(position)).media_id,
                                                FirebaseStorage.getInstance().getReference()
                                                        .child("chat_datas")
                                                        .child(TabbedActivity.getFirebaseUser().getUid()));
                                    }
                                } else {
                                    videoOutHolder.contentView.setLocallyAvailable(true);
                                }
                                videoOutHolder.imageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        openMediaViewer(chatList.get(position));
                                    }
                                });
                                break;
                            case 6:
                                // The name comes from MediaUtils.getDisplayName on final_url, and
                                // splitFileName yields the extension in slot 1. With an extension
                                // "pdf" the size line reads "pdf | " plus the formatted size, and
                                // the badge reads ".pdf".
                                String name = MediaUtils.getDisplayName(context, Uri.parse(chatList.get(position).final_url));
                                String[] names = MediaUtils.splitFileName(name);
                                boolean hasExtension = (names[1] != null && names[1].length() > 0);
                                final FileViewHolder docOutHolder = (FileViewHolder) holder;
                                docOutHolder.sizeText.setText((hasExtension ? names[1] + " | " : "") +
                                        MessageFormatter.formatFileSize(chatList.get(position).mediaSize));
                                setStatusIcon(docOutHolder.statusIcon, chatList.get(position).msgseen);
                                docOutHolder.dateText.setText(df2.format(date));
                                if (!hasExtension)
                                    docOutHolder.indicationText.setVisibility(View.GONE);
                                else
                                    docOutHolder.indicationText.setText("." + names[1]);
                                docOutHolder.documentName.setText(name);
                                // Any status other than 0 makes the file openable on tap, and the
                                // case ends here, so no upload listener is attached.
                                if (chatList.get(position).msgseen != 0) {
                                    docOutHolder.contentView.setLocallyAvailable(true);
                                    docOutHolder.bubbleLayout.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            MediaUtils.openFile(context, chatList.get(position).final_url);
                                        }
                                    });
                                    break;
                                }
                                final AroundChatFileThumbline contentRef1 = docOutHolder.contentView;
                                // Unlike the media cases, this completion also rebinds the row,
                                // which takes the status branch above and installs the open-on-tap
                                // handler.
                                contentRef1.setOnFileUploadListener(new GroupChatListener() {
                                    @Override
                                    public void onChatAdded(GroupChatData data) {
                                        if (position < chatList.size() && chat.media_id == data.media_id) {
                                            contentRef1.setLocallyAvailable(true);
                                            notifyItemChanged(position);
                                        } else {
                                            pendingMediaUrls.put(data.media_id, "");
                                        }
                                    }

                                    @Override
                                    public void onChatRemoved(GroupChatData data) {
                                    }
                                });

                                if (pendingMediaUrls.get(chat.media_id) != null) {
                                    docOutHolder.contentView.getOnFileUploadListener().onChatAdded(chat);
                                    pendingMediaUrls.remove(chat.media_id);
                                } else {
                                    docOutHolder.contentView.setLocallyAvailable(false);
                                    docOutHolder.contentView.sendChatFile(chatList.get(position).final_url,
                                            chatList.get(position), (chatList.get(position)).media_id,
                                            FirebaseStorage.getInstance().getReference()
                                                    .child("chat_datas")
                                                    .child(TabbedActivity.getFirebaseUser().getUid()));
                                }

                                break;
                            case 11:
                                final MediaViewHolder imageOutHolder = (MediaViewHolder) holder;
                                // Sticker rows show final_url directly and are treated as
                                // available at once. bindReply hides the message text and drops
                                // the bubble background when there is no reply.
                                imageOutHolder.contentView.setImageUri(Uri.parse(chatList.get(position).final_url));
                                imageOutHolder.contentView.setLocallyAvailable(true);
                                imageOutHolder.contentView.clearImageBackground();
                                imageOutHolder.bindReply(chatList.get(position).chatReply);

                                imageOutHolder.imageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // StickerPack.parse splits metaData into a pack and an
                                        // item. A null result means the metadata could not be
                                        // parsed and the tap does nothing. The item's filePath is
                                        // pointed at the local file before the dialog opens.
                                        Object[] master = StickerPack.parse("<<>>", chatList.get(position).metaData);
                                        if (master == null)
                                            return;
                                        StickerPack pack = (StickerPack) master[0];
                                        StickerItem item = (StickerItem) master[1];
                                        item.filePath = chatList.get(position).final_url;

                                        StickerDialog.showStickerDialog(context, pack, item, null);
                                    }
                                });
                                imageOutHolder.dateText.setText(df2.format(date));
                                setStatusIcon(imageOutHolder.statusIcon, chatList.get(position).msgseen);
                                break;
                            case 7:
                                setStatusIcon(((ContactViewHolder) holder).statusIcon, chatList.get(position).msgseen);
                                break;
                        }
                        break;
                    case 1:

                        bindScheduler((TimerWithTextView) holder.itemView.findViewById(R.id.msgScheduler), chat);
                        switch (chatList.get(position).type) {
                            case 0:
                                final MediaViewHolder textInHolder = (MediaViewHolder) holder;
                                textInHolder.dateText.setText(df2.format(date));
                                break;
                            case 2:
                                final AudioViewHolder audioInHolder = (AudioViewHolder) holder;

                                if (metaObject.has("recorded"))
                                    audioInHolder.contentView.setMicroLayout(true);
                                else
                                    audioInHolder.contentView.setMicroLayout(false);

                                // An incoming audio URL containing "https" is treated as remote
                                // and downloaded. Any other URL is taken as a local file and can
                                // be played at once.
                                if (chatList.get(position).final_url != null && chatList.get(position).final_url.contains("https")) {
                                    audioInHolder.contentView.setLocallyAvailable(false);
                                    audioInHolder.contentView.setSecondaryFileDownloadListener(new LongStringCallback() {
                                        @Override
                                        public void onPairAdded(long keyRow, String fileURI) {
                                            // A finished download writes the local URI into the
                                            // row and rebinds it, which then takes the local
                                            // branch. If the holder has moved on, the URI is
                                            // parked under the media id instead.
                                            if (position < chatList.size() && chat.media_id == keyRow) {
                                                chat.final_url = fileURI;
                                                notifyItemChanged(position);
                                            } else {
                                                pendingMediaUrls.put(keyRow, fileURI);
                                            }
                                            chatList.size();
                                        }

                                        @Override
                                        public void onPairRemoved(long keyRow, String fileURI) {
                                            PairUtils.applyPair(this, keyRow, fileURI);
                                        }
                                    });

                                    // A parked URI means the download finished while the row was
                                    // off screen. It is replayed through the new listener, which
                                    // updates final_url and rebinds, so the file is not downloaded
                                    // again.
                                    if (pendingMediaUrls.get(chat.media_id) != null) {
                                        ((AudioViewHolder) holder).contentView.getSecondaryFileDownloadListener().onPairAdded(
                                                chat.media_id, pendingMediaUrls.get(chat.media_id));
                                        pendingMediaUrls.remove(chat.media_id);
                                    } else {
                                        audioInHolder.contentView.downloadMedia(chatList.get(position).media_id,
                                                chatList.get(position).final_url, chat.msgseen);
                                    }
                                } else
                                    audioInHolder.contentView.setLocallyAvailable(true);
                                break;
                            case 1:
                                final MediaViewHolder mediaInHolder = (MediaViewHolder) holder;
                                mediaInHolder.contentView.setMediaType(chatList.get(position).type);
                                mediaInHolder.dateText.setText(df2.format(date));
                                // A remote image shows a blurred temp_url preview until the
                                // download completes. onPairRemoved passes the row to
                                // markAsListened, which changes only rows whose status is 2.
                                if (chatList.get(position).final_url.contains("https")) {
                                    mediaInHolder.contentView.setSizeText(MessageFormatter.formatFileSize(chatList.get(position).mediaSize));
                                    ((com.bumptech.glide.RequestBuilder) glideManager.load(Uri.parse(chatList.get(position).temp_url))
                                            .transform(new BlurTransformation(context))).into(mediaInHolder.imageView);
                                    mediaInHolder.contentView.setSecondaryFileDownloadListener(new LongStringCallback() {
                                        @Override
                                        public void onPairAdded(long keyRow, String fileURI) {
                                            if (position < chatList.size() && chat.media_id == keyRow) {
                                                chat.final_url = fileURI;
                                                notifyItemChanged(position);
                                            } else {
                                                pendingMediaUrls.put(keyRow, fileURI);
                                            }
                                            chatList.size();
                                        }

                                        @Override
                                        public void onPairRemoved(long keyRow, String fileURI) {
                                            if (position < chatList.size() && chat.media_id == keyRow) {
                                                markAsListened(chat);
                                            }
                                        }
                                    });

                                    if (pendingMediaUrls.get(chat.media_id) != null) {
                                        ((MediaViewHolder) holder).contentView.getSecondaryFileDownloadListener().onPairAdded(
                                                chat.media_id, pendingMediaUrls.get(chat.media_id));
                                        pendingMediaUrls.remove(chat.media_id);
                                    } else {
                                        mediaInHolder.contentView.downloadMedia(chatList.get(position).media_id, chatList.get(position).final_url,
                                                1, chat.msgseen);
                                    }
                                } else {
                                    glideManager.load(Uri.parse(AppStorage.uriExists(context, Uri.parse(chatList.get(position).final_url))
                                            ? chatList.get(position).final_url : chatList.get(position).temp_url)).into(mediaInHolder.imageView);
                                    mediaInHolder.contentView.setLocallyAvailable(true);
                                }
                                mediaInHolder.imageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(context.getApplicationContext(), MediaViewer.class);
                                        intent.putExtra("userID", currentUser.user_id);
                                        intent.putExtra("mediaID", chatList.get(position).media_id);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(intent);
                                    }
                                });
                                break;
                            case 3:
                            case 5:
                                final MediaViewHolder videoInHolder = (MediaViewHolder) holder;
                                videoInHolder.contentView.setMediaType(chatList.get(position).type);
                                videoInHolder.dateText.setText(df2.format(date));
                                // Incoming video rows are remote when final_url contains "null" or
                                // is an https URL that isTenorUrl rejects. Locally held rows show
                                // temp_url for type 3 and final_url itself for type 5.
                                if (chatList.get(position).final_url.contains("null") ||
                                        (MessageFormatter.LinkHelper.isHttpsUrl(chatList.get(position).final_url) && !MessageFormatter.LinkHelper.isTenorUrl(chatList.get(position).final_url))) {
                                    videoInHolder.contentView.setSizeText(MessageFormatter.formatFileSize(chatList.get(position).mediaSize));
                                    glideManager.load(Uri.parse(chatList.get(position).temp_url)).into(videoInHolder.imageView);
                                    videoInHolder.contentView.setSecondaryFileDownloadListener(new LongStringCallback() {
                                        @Override
                                        public void onPairAdded(long keyRow, String fileURI) {
                                            if (position < chatList.size() && chat.media_id == keyRow) {
                                                chat.final_url = fileURI;
                                                notifyItemChanged(position);
                                            } else {
                                                pendingMediaUrls.put(keyRow, fileURI);
                                            }
                                            chatList.size();
                                        }

                                        @Override
                                        public void onPairRemoved(long keyRow, String fileURI) {
                                            if (position < chatList.size() && chat.media_id == keyRow) {
                                                markAsListened(chat);
                                            }
                                        }
                                    });

                                    if (pendingMediaUrls.get(chat.media_id) != null) {
                                        ((MediaViewHolder) holder).contentView.getSecondaryFileDownloadListener().onPairAdded(
                                                chat.media_id, pendingMediaUrls.get(chat.media_id));
                                        pendingMediaUrls.remove(chat.media_id);
                                    } else {
                                        videoInHolder.contentView.downloadMedia(chatList.get(position).media_id, chatList.get(position).final_url,
                                                chatList.get(position).type, chatList.get(position).msgseen);
                                    }
                                } else {
                                    if (chatList.get(position).type == 3) {
                                        glideManager.load(Uri.parse(chatList.get(position).temp_url)).into(videoInHolder.imageView);
                                    } else {
                                        glideManager.load(Uri.parse(chatList.get(position).final_url)).into(videoInHolder.imageView);
                                    }
                                    videoInHolder.contentView.setLocallyAvailable(true);
                                }
                                videoInHolder.imageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(context.getApplicationContext(), MediaViewer.class);
                                        intent.putExtra("userID", currentUser.user_id);
                                        intent.putExtra("mediaID", chatList.get(position).media_id);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(intent);
                                    }
                                });
                                break;
                            case 6:
                                String fileName = MediaUtils.getDisplayName(context, Uri.parse(chatList.get(position).final_url));
                                final FileViewHolder docInHolder = (FileViewHolder) holder;
                                docInHolder.dateText.setText(df2.format(date));

                                String displayName;
                                // For a remote file, the displayed name comes from the Firebase
                                // Storage reference's last path segment. For a local one it is the
                                // URL-decoded display name, and only local files open on tap.
                                if (chatList.get(position).final_url.contains("https")) {
                                    displayName = FirebaseStorage.getInstance().getReferenceFromUrl(chatList.get(position).final_url).getName();
                                    docInHolder.contentView.setSecondaryFileDownloadListener(new LongStringCallback() {
                                        @Override
                                        public void onPairAdded(long keyRow, String fileURI) {
                                            if (position < chatList.size() && chat.media_id == keyRow) {
                                                chat.final_url = fileURI;
                                                notifyItemChanged(position);
                                            } else {
                                                pendingMediaUrls.put(keyRow, fileURI);
                                            }
                                            chatList.size();
                                        }

                                        @Override
                                        public void onPairRemoved(long keyRow, String fileURI) {
                                            PairUtils.applyPair(this, keyRow, fileURI);
                                        }
                                    });

                                    if (pendingMediaUrls.get(chat.media_id) != null) {
                                        ((FileViewHolder) holder).contentView.getSecondaryFileDownloadListener().onPairAdded(
                                                chat.media_id, pendingMediaUrls.get(chat.media_id));
                                        pendingMediaUrls.remove(chat.media_id);
                                    } else {
                                        docInHolder.contentView.downloadFile(chatList.get(position).media_id, chatList.get(position).final_url, chat.msgseen);
                                    }
                                } else {
                                    displayName = MediaUtils.urlDecode(fileName);
                                    docInHolder.contentView.setLocallyAvailable(true);
                                    docInHolder.bubbleLayout.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            MediaUtils.openFile(context, chatList.get(position).final_url);
                                        }
                                    });
                                }

                                // Unlike the outgoing case, the extension is used without checking
                                // that it is present or non-empty.
                                String[] names = MediaUtils.splitFileName(displayName);
                                docInHolder.documentName.setText(displayName);
                                docInHolder.sizeText.setText(names[1] + " | " +
                                        MessageFormatter.formatFileSize(chatList.get(position).mediaSize));
                                docInHolder.indicationText.setText("." + names[1]);
                                break;
                            case 4:
                                break;
                            case 11:
                                // Incoming stickers bind like outgoing ones, but the dialog gets a
                                // FileUriFactory, so saving the sticker reuses the file already
                                // received.
                                final MediaViewHolder imageInHolder = (MediaViewHolder) holder;
                                imageInHolder.contentView.setImageUri(Uri.parse(chatList.get(position).final_url));
                                imageInHolder.contentView.setLocallyAvailable(true);
                                imageInHolder.contentView.clearImageBackground();
                                imageInHolder.bindReply(chatList.get(position).chatReply);

                                imageInHolder.imageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Object[] master = StickerPack.parse("<<>>", chatList.get(position).metaData);
                                        if (master == null)
                                            return;
                                        StickerPack pack = (StickerPack) master[0];
                                        StickerItem item = (StickerItem) master[1];
                                        item.filePath = chatList.get(position).final_url;

                                        StickerDialog.showStickerDialog(context, pack, item, new StickerDialog.FileUriFactory() {
                                            @Override
                                            public Uri create(String packID, long serverID, String localPath) {
                                                // The received file is copied into the pack's
                                                // directory under localPath, and a FileProvider URI
                                                // for the copy is returned. An IOException is only
                                                // logged, and the URI is still returned.
                                                File rootDir = StickerReceiver.getStickerPackDir(context, packID, String.valueOf(serverID));
                                                File newFile = new File(rootDir, localPath);
                                                File finalImage = new File(MediaUtils.getFilePath(context, Uri.parse(chatList.get(position).final_url)));

                                                FileInputStream inputStream;
                                                try {
                                                    inputStream = new FileInputStream(finalImage);
                                                    FileOutputStream outputStream = new FileOutputStream(newFile);
                                                    MediaUtils.copyStream(inputStream, outputStream);
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                                return FileProviderHelper.getUriForFile(context, newFile);
                                            }
                                        });
                                    }
                                });
                                imageInHolder.dateText.setText(df2.format(date));
                                break;
                            case 7:
                                break;
                        }
                        break;
                }

                // mark incoming messages as seen once their media is available
                boolean showResponse = true;
                // Only incoming rows not yet at status 3 are considered. Rows whose media has not
                // arrived get status 6, written once, and keep a static expiry timer through
                // showResponse false, so their countdown waits for the media.
                if (chat.sender == 1) {
                    if (chat.msgseen != 3) {
                        if ((chat.type != 1 && chat.type != 3) ||
                                ((MediaViewHolder) holder).contentView.locallyAvailable) {
                            // Audio is checked separately because the image-holder test above
                            // applies only to types 1 and 3. An incoming audio row that is not yet
                            // on the device is held back the same way.
                            if ((chat.type == 2 &&
                                    !((AudioViewHolder) holder).contentView.locallyAvailable)) {
                                showResponse = false;
                                if (chat.msgseen != 6) {
                                    LocalDatabase.updateChatSeen(chat.chatRow, 6);
                                }
                            } else {
                                // Individual account types go through markAsSeen, which also
                                // schedules a chat job. Other types are set to 3 directly.
                                if (UserDataManager.isIndividualType(currentUser.type))
                                    markAsSeen(chatList.get(position));
                                else {
                                    final int listPosition = position;
                                    // Only the last row in the list schedules a dispatch job with
                                    // its timestamp, so binding a whole screen of rows queues one
                                    // job rather than one per row.
                                    if (listPosition == chatList.size() - 1) {
                                        LocalDatabase.scheduleDispatchJob(context, chat.chatRow, currentUser.user_id, chat.dispatch_timestamp);
                                    }
                                    chat.msgseen = 3;
                                    LocalDatabase.updateChatSeen(chat.chatRow, 3);
                                    TabbedActivity.TabCounts.updateChatCount(context, false);
                                }
                            }
                        } else {
                            showResponse = false;
                            if (chat.msgseen != 6) {
                                LocalDatabase.updateChatSeen(chat.chatRow, 6);
                            }
                        }
                    }
                }

                // showResponse stays true for outgoing rows and for incoming rows whose media is
                // available, which lets bindExpireTimer start the live countdown.
                bindExpireTimer(context, (TimerWithTextView) holder.itemView.findViewById(R.id.expireTimer), chat, showResponse);
                break;
        }
    }

    /**
     * The menu is rebuilt for the row stored in contextMenuPosition. For the signed-in user's own
     * messages, poke and message are hidden and the profile item is retitled. For others, the
     * sender's name is added to the message and wave titles.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        contextMenu.clear();
        MenuInflater menuInflater = new MenuInflater(context);
        menuInflater.inflate(R.menu.chatwindow_pop_up, contextMenu);
        if (chatList.get(contextMenuPosition).userid.equals(TabbedActivity.getFirebaseUser().getUid())) {
            contextMenu.findItem(R.id.chat_poke).setVisible(false);
            contextMenu.findItem(R.id.chat_message).setVisible(false);
            contextMenu.findItem(R.id.view_profile).setTitle("My profile");
        } else {
            Spanned userSpanned = UserNameTextView.buildSpannedName(context, chatList.get(contextMenuPosition).userData.type, chatList.get(contextMenuPosition).name, true);
            contextMenu.findItem(R.id.chat_message).setTitle(new SpannableString("Message " + userSpanned));
            contextMenu.findItem(R.id.chat_poke).setTitle(new SpannableString("Wave at " + userSpanned));
        }
    }

    /**
     * Each view type from getItemViewType maps to a sent or received layout and a holder class.
     * MediaViewHolder receives the view type so it can inflate the right stub, and a type with no
     * case here yields no holder.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        switch (viewType) {
            case 0:
            case 2:
            case 11:
            case 17:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_sent, parent, false);
                return new MediaViewHolder(v, viewType);
            case 1:
            case 3:
            case 12:
            case 18:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_receive, parent, false);
                return new MediaViewHolder(v, viewType);
            case 8:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_sent_location, parent, false);
                return new LocationViewHolder(v);
            case 9:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_receive_location, parent, false);
                return new LocationViewHolder(v);
            case 4:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_sent_audio, parent, false);
                return new AudioViewHolder(v);
            case 5:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_receive_audio, parent, false);
                return new AudioViewHolder(v);
            case 13:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_sent_file, parent, false);
                return new FileViewHolder(v);
            case 14:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_receive_file, parent, false);
                return new FileViewHolder(v);
            case 15:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_sent_contacts, parent, false);
                return new ContactViewHolder(v);
            case 16:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_receive_contacts, parent, false);
                return new ContactViewHolder(v);
            case 20:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_extra_info, parent, false);
                return new ExtraInfoViewHolder(v);
            default:
                return null;
        }
    }

    /**
     * Releasable holders drop the listeners set during binding, so a late upload or download
     * callback cannot reach a holder already reused for another row. The expiry timer is stopped
     * so it stops counting for a row that is gone.
     */
    @Override
    @CallSuper
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof Releasable)
            ((Releasable) holder).release();

        TimerWithTextView scheduler = holder.itemView.findViewById(R.id.expireTimer);
        if (scheduler != null)
            scheduler.stop();
    }

    /**
     * Only rows at status 2 change. They get chat_seen_time, which starts their expiry countdown,
     * then a "PENDING_UPDATED" broadcast, status 5 in memory and in LocalDatabase, and a tab count
     * refresh.
     */
    void markAsListened(GroupChatData data) {
        if (data.msgseen != 2)
            return;

        data.chat_seen_time = System.currentTimeMillis();
        Intent local = new Intent("PENDING_UPDATED");
        context.sendBroadcast(local);

        data.msgseen = 5;
        LocalDatabase.updateChatSeen(data.chatRow, 5);
        TabbedActivity.TabCounts.updateChatCount(context, false);
    }

    /**
     * Unlike exitSelectionMode, this clears and redraws unconditionally and reports nothing.
     */
    public void clearSelection() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * SparseBooleanArray keys run in ascending order, so the text follows list order. A newline is
     * added between entries unless the text already ends with one, and rows with null msg add
     * nothing. For example, "hi", "there\n" and "ok" give "hi\nthere\nok".
     */
    public void copySelectedText() {
        String text = "";
        for (int i = 0; i < selectedItems.size(); i++) {
            int pos = selectedItems.keyAt(i);
            if (text.length() > 0) {
                if (text.charAt(text.length() - 1) != '\n')
                    text += "\n";
            }
            if (chatList.get(pos).msg != null)
                text += chatList.get(pos).msg;
        }
        copyText(context, text);
    }

    /**
     * Collects the selected rows and asks ChatQueries to confirm deleting them. The returned 0
     * does not describe the outcome; the result reaches callback through onObjectAdded or
     * onObjectRemoved.
     */
    public int deleteSelected(ObjectListener callback) {
        final ArrayList<GroupChatData> chats = new ArrayList<>();
        for (int i = selectedItems.size() - 1; i >= 0; i--) {
            int pos = selectedItems.keyAt(i);
            chats.add(chatList.get(pos));
        }
        ChatQueries.confirmDeleteChats(context, chats, new ObjectListener() {
            @Override
            public void onObjectAdded(Object object) {
                // Removal runs from the highest selected position down, so removing one row never
                // shifts the positions still waiting. For example, with 2 and 5 selected, 5 goes
                // first and 2 still points at the right row.
                for (int i = selectedItems.size() - 1; i >= 0; i--) {
                    int pos = selectedItems.keyAt(i);
                    deleteItem(pos);
                }
                selectedItems.clear();
                ChatAdapter.this.notifyDataSetChanged();
                if (callback != null)
                    callback.onObjectAdded(null);
            }

            @Override
            public void onObjectRemoved(Object object) {
                if (callback != null)
                    callback.onObjectRemoved(null);
            }
        });
        return 0;
    }

    /**
     * position is the index within the selection, not a list position. 0 gives the selected row
     * with the lowest list position.
     */
    public GroupChatData getSelectedItem(int position) {
        return chatList.get(selectedItems.keyAt(position));
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    /**
     * Implemented by holders whose bind step installs click, upload or download listeners;
     * ExtraInfoViewHolder does not implement it.
     */
    interface Releasable {
        void release();
    }

    /**
     * The first character's code is taken modulo the palette size. If the palette held 8 colours,
     * "a" (97) would map to index 1. A null id uses index 2, so the palette needs at least three
     * entries, and a non-null id must not be empty.
     */
    int getUsernameColor(String userID) {
        int hashIndex;
        if (userID == null)
            hashIndex = 2;
        else
            hashIndex = userID.charAt(0) % usernameColors.length;
        return usernameColors[hashIndex];
    }

    /**
     * True when row i is newer than unreadTimeStamp and its neighbour (row i + 1 when up is true,
     * row i - 1 otherwise) is not. With timestamps 100, 200, 300, unreadTimeStamp 150 and up
     * false, only i = 1 qualifies. Returns false at the last row when up is true, and at row 0
     * when up is false.
     */
    public boolean isUnreadBoundary(int i, boolean up, long unreadTimeStamp) {
        if (up && i == chatList.size() - 1)
            return false;
        if (!up && i == 0)
            return false;

        int status = chatList.get(i).sender;
        long timestamp = chatList.get(i).timestamp;
        long neighbor = chatList.get(up ? i + 1 : i - 1).timestamp;
        if (timestamp > unreadTimeStamp && neighbor <= unreadTimeStamp)
            return true;
        return false;
    }

    /**
     * System rows (types 21 to 27) fall above the limit of 15 and are not counted as regular
     * messages.
     */
    public boolean isRegularMessage(int pos) {
        return (chatList.get(pos).type <= 15);
    }

    /**
     * Rows already at status 3 are skipped, so repeated binds do not schedule the chat job again.
     * Otherwise the seen time, job, status and tab count are updated together.
     */
    void markAsSeen(GroupChatData data) {
        if (data.msgseen != 3) {
            data.chat_seen_time = System.currentTimeMillis();
            LocalDatabase.scheduleChatJob(context, data.chatRow, true, 0, data.sl, data.userid);
            data.msgseen = 3;
            LocalDatabase.updateChatSeen(data.chatRow, 3);
            TabbedActivity.TabCounts.updateChatCount(context, false);
        }
    }

    /**
     * Holder for text, image-thumbnail and sticker rows. For types 0 and 1 it inflates no stub, so
     * contentView and imageView stay null, and the binding code must only use them for media
     * types.
     */
    public class MediaViewHolder extends RecyclerView.ViewHolder implements Releasable {
        public ImageView statusIcon;
        public EmojiTextView messageText;
        public TextView dateText;
        public AroundChatImageThumbline contentView;
        public ImageView imageView;
        ViewGroup bubbleLayout;
        ViewStub stub;
        View stubView;

        public MediaViewHolder(View itemView, int type) {
            super(itemView);
            // The view type decides which ViewStub is inflated: 2, 3, 11 and 12 get the image
            // thumbnail, and 17 and 18 the sticker view.
            switch (type) {
                case 0:
                case 1:
                    break;
                case 11:
                case 12:
                case 2:
                case 3:
                    stub = itemView.findViewById(R.id.stubItemImageView);
                    stubView = stub.inflate();
                    contentView = (AroundChatImageThumbline) stubView;
                    imageView = contentView.getImageView();
                    break;
                case 17:
                case 18:
                    stub = itemView.findViewById(R.id.stubItemSticker);
                    stubView = stub.inflate();
                    contentView = (AroundChatImageThumbline) stubView;
                    imageView = contentView.getImageView();
                    break;
            }
            bubbleLayout = itemView.findViewById(R.id.bubbleLayout);
            statusIcon = itemView.findViewById(R.id.statusBubble);
            messageText = itemView.findViewById(R.id.chatText);
            dateText = itemView.findViewById(R.id.chatDateText);
            TimerWithTextView scheduler = itemView.findViewById(R.id.msgScheduler);
            TimerWithTextView expireTimer = itemView.findViewById(R.id.expireTimer);
            ChatReplyLayout replyLayout = itemView.findViewById(R.id.replySection);
        }

        /**
         * Null checks on imageView and contentView are needed because text-only holders never
         * inflate them.
         */
        @Override
        public void release() {
            itemView.findViewById(R.id.replySection).setOnClickListener(null);
            itemView.findViewById(R.id.grpusername).setOnClickListener(null);
            if (imageView != null)
                imageView.setOnClickListener(null);
            if (contentView != null) {
                contentView.setSecondaryFileDownloadListener(null);
                contentView.setOnFileUploadListener(null);
            }
        }

        /**
         * Used for stickers: the message text is always hidden, and the bubble background is
         * removed only when there is no reply to frame.
         */
        void bindReply(ChatReplyData chatReply) {
            if (chatReply == null)
                bubbleLayout.setBackground(null);
            messageText.setVisibility(View.GONE);
        }
    }

    /**
     * Holder for audio rows. contentView is the audio thumbnail that tracks local availability and
     * runs the upload or download.
     */
    public class AudioViewHolder extends RecyclerView.ViewHolder implements Releasable {
        public ImageView statusIcon;
        public TextView dateText;
        public TextView sizeText;
        public CircleColorImageView playPause;
        public SeekBar seekBar;
        public TextView timeIndication;
        public TextView timeIndicationSecondary;
        AroundChatAudioThumbline contentView;

        public AudioViewHolder(View itemView) {
            super(itemView);
            statusIcon = itemView.findViewById(R.id.statusBubble);
            dateText = itemView.findViewById(R.id.chatDateText);
            EmojiTextView messageText = itemView.findViewById(R.id.chatText);
            sizeText = itemView.findViewById(R.id.sizeText);
            playPause = itemView.findViewById(R.id.playPause);
            seekBar = itemView.findViewById(R.id.audioSeek);
            timeIndication = itemView.findViewById(R.id.timeIndication);
            timeIndicationSecondary = itemView.findViewById(R.id.timeIndicationSecondary);
            AroundToggleViewFrameLayout layout = itemView.findViewById(R.id.audioProgressToggle);
            contentView = itemView.findViewById(R.id.contentSection);
        }

        /**
         * Clears the play button and info-area handlers as well as both transfer listeners, so a
         * recycled audio holder ignores taps and callbacks from its previous row.
         */
        @Override
        public void release() {
            playPause.setOnClickListener(null);
            itemView.findViewById(R.id.circularInfoArea).setOnClickListener(null);
            contentView.setSecondaryFileDownloadListener(null);
            contentView.setOnFileUploadListener(null);
            itemView.findViewById(R.id.replySection).setOnClickListener(null);
            itemView.findViewById(R.id.grpusername).setOnClickListener(null);
        }
    }

    /**
     * Holder for location rows. Its buttons receive forward, open-in-maps and save-as-hotspot
     * handlers in onBindViewHolder, and release removes all three.
     */
    public class LocationViewHolder extends RecyclerView.ViewHolder implements Releasable {
        public ImageView statusIcon;
        CircleColorImageView mainImage;
        public TextView locationText;
        public TextView latitudeText;
        public TextView addLocation;
        public TextView dateText;
        public TextView openButton;
        public ImageView forwardButton;

        public LocationViewHolder(View itemView) {
            super(itemView);
            mainImage = itemView.findViewById(R.id.chatMainImageView);
            locationText = itemView.findViewById(R.id.locationText);
            latitudeText = itemView.findViewById(R.id.latitudeText);
            addLocation = itemView.findViewById(R.id.addLocation);
            statusIcon = itemView.findViewById(R.id.statusBubble);
            dateText = itemView.findViewById(R.id.chatDateText);
            forwardButton = itemView.findViewById(R.id.forwardLocation);
            openButton = itemView.findViewById(R.id.externalOpenLocation);
        }

        @Override
        public void release() {
            addLocation.setOnClickListener(null);
            openButton.setOnClickListener(null);
            forwardButton.setOnClickListener(null);
            itemView.findViewById(R.id.replySection).setOnClickListener(null);
            itemView.findViewById(R.id.grpusername).setOnClickListener(null);
        }
    }

    /**
     * Holder for contact-card rows. Only the save button gets a handler during binding, and
     * release removes it along with the shared reply and name handlers.
     */
    public class ContactViewHolder extends RecyclerView.ViewHolder implements Releasable {
        public ImageView statusIcon;
        TextView nameText;
        TextView numberText;
        TextView noAmountText;
        public ImageView saveButton;
        public TextView inviteButton;
        CircularImageView imageView;
        public TextView dateText;

        public ContactViewHolder(View itemView) {
            super(itemView);
            statusIcon = itemView.findViewById(R.id.statusBubble);
            dateText = itemView.findViewById(R.id.chatDateText);
            nameText = itemView.findViewById(R.id.contactName);
            imageView = itemView.findViewById(R.id.contactImage);
            numberText = itemView.findViewById(R.id.contactNumber);
            noAmountText = itemView.findViewById(R.id.noAmount);
            saveButton = itemView.findViewById(R.id.saveContact);
            ImageView shareContact = itemView.findViewById(R.id.shareContact);
            inviteButton = itemView.findViewById(R.id.inviteUser);
        }

        @Override
        public void release() {
            saveButton.setOnClickListener(null);
            itemView.findViewById(R.id.replySection).setOnClickListener(null);
            itemView.findViewById(R.id.grpusername).setOnClickListener(null);
        }
    }

    /**
     * Holder for file rows. contentView is the file thumbnail that carries the upload and download
     * listeners, and bubbleLayout gets the open-on-tap handler once the file is local.
     */
    public class FileViewHolder extends RecyclerView.ViewHolder implements Releasable {
        public ImageView statusIcon;

        public TextView dateText;
        public TextView sizeText;
        public TextView indicationText;
        public TextView documentName;
        public RelativeLayout bubbleLayout;
        AroundChatFileThumbline contentView;

        public FileViewHolder(View itemView) {
            super(itemView);
            statusIcon = itemView.findViewById(R.id.statusBubble);
            dateText = itemView.findViewById(R.id.chatDateText);
            sizeText = itemView.findViewById(R.id.sizeText);
            indicationText = itemView.findViewById(R.id.indicationText);
            documentName = itemView.findViewById(R.id.documentName);
            bubbleLayout = itemView.findViewById(R.id.bubbleLayout);
            contentView = itemView.findViewById(R.id.contentSection);
        }

        @Override
        public void release() {
            bubbleLayout.setOnClickListener(null);
            contentView.setSecondaryFileDownloadListener(null);
            contentView.setOnFileUploadListener(null);
            itemView.findViewById(R.id.replySection).setOnClickListener(null);
            itemView.findViewById(R.id.grpusername).setOnClickListener(null);
        }
    }

    /**
     * Holder for system rows (view type 20). It has no listeners to clear, so it does not
     * implement Releasable.
     */
    public class ExtraInfoViewHolder extends RecyclerView.ViewHolder {
        public TextView infoText;

        public ExtraInfoViewHolder(View itemView) {
            super(itemView);
            infoText = itemView.findViewById(R.id.chat_info_text);
        }
    }
}
