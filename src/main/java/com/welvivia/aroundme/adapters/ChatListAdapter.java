/*
 * Feeds a RecyclerView with one row per chat from a shared list of ChatListData, drawing the last
 * message, media preview, ticks, unread badge and pin star. Each row stays live through an
 * online-status subscription, which is dropped when the row is recycled. A long press opens a
 * contextual action mode: rows are toggled in a position-keyed selection, the menu is trimmed to
 * the actions that fit that selection, and the chosen action writes pin or hide flags to the
 * user_data table, marks chats read, or deletes them. Date-tag headers are decided through the
 * ItemCallback methods by comparing the timestamps of neighbouring rows. Finishing the action mode
 * clears the selection and rebinds every row.
 */
package com.welvivia.aroundme.adapters;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.welvivia.aroundme.ChatWindow;
import com.welvivia.aroundme.OtherClasses.DataTypes.ChatListData;
import com.welvivia.aroundme.OtherClasses.DataTypes.LocationData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserContactData;
import com.welvivia.aroundme.OtherClasses.DataTypes.VCardData;
import com.welvivia.aroundme.OtherClasses.callbacks.ObjectActions;
import com.welvivia.aroundme.OtherClasses.callbacks.ObjectListener;
import com.welvivia.aroundme.OtherClasses.decoration.DateTagDecoration;
import com.welvivia.aroundme.OtherClasses.callbacks2.ItemCallback;
import com.welvivia.aroundme.OtherClasses.holders.DecoratorViewHolder;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.Views.Medias.SquareRelativeLayout;
import com.welvivia.aroundme.Views.UserNameTextView;
import com.welvivia.aroundme.data.ChatQueries;
import com.welvivia.aroundme.data.OnlineStatusTracker;
import com.welvivia.aroundme.data.UserDataManager;
import com.welvivia.aroundme.feed.ChatListFragment;
import com.welvivia.aroundme.util.AppStorage;
import com.welvivia.aroundme.util.ByteUtils;
import com.welvivia.aroundme.util.MessageFormatter;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.vanniktech.emoji.EmojiTextView;

import java.util.ArrayList;
import java.util.Arrays;

public class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.ChatViewHolder> implements ItemCallback {

    /**
     * True while the contextual action mode is open; a tap then toggles selection instead of
     * opening the chat.
     */
    boolean inSelectionMode = false;
    /**
     * Highlight used by onBindViewHolder and the tap handler. The long-press path sets the same
     * colour from its own literal, so changing only this field leaves long-pressed rows in the old
     * colour.
     */
    public int selectedColor = Color.parseColor("#30000000");
    /**
     * Selected rows keyed by adapter position, each present key mapped to true. Deselection
     * deletes the key rather than storing false, so size() is the selection count.
     */
    SparseBooleanArray selectedItems;
    Context context;
    /**
     * Glide request manager bound to the context once and reused for row previews and avatars.
     */
    com.bumptech.glide.RequestManager glideManager;
    /**
     * Backing list shared with the caller by reference; updateChatFlags removes hidden chats from
     * it directly.
     */
    ArrayList<ChatListData> chats;

    @Override
    public void bindHolder(DecoratorViewHolder holder, int position) {
        // Fills a date-tag header with the label formatted from the row's chat timestamp.
        String label = DateTagDecoration.formatDateLabel(chats.get(position).chatData.timestamp);
        holder.decoratorText.setText(label);
    }

    @Override
    public boolean shouldToggle(int position, boolean isTop) {

        // DateTagDecoration may settle visibility on its own; a null result means undecided and
        // falls through to the neighbour comparison below.
        Boolean visibility = DateTagDecoration.getDateTagVisibility(chats.size(), position, isTop, chats.get(position).chatData.timestamp);

        if (visibility != null)
            return visibility;


        // With isTop the next row is compared, otherwise the previous one: at position 3 with
        // isTop true, rows 3 and 4 are compared; with isTop false, rows 3 and 2.
        int diff = isTop ? 1 : -1;

        long t1 = chats.get(position).chatData.timestamp;
        long t2 = chats.get(position + diff).chatData.timestamp;


        return DateTagDecoration.isDifferentDay(chats.size(), position, isTop, t1, t2);
    }


    /**
     * Caches a row's views, plus the user id whose status listener must be released when the row
     * is recycled.
     */
    public static class ChatViewHolder extends RecyclerView.ViewHolder {
        public CircularImageView avatarView;
        public UserNameTextView nameView;
        public EmojiTextView lastMessageView;
        public UserNameTextView dateView;
        /**
         * Set at the end of onBindViewHolder and read by onViewRecycled to clear the matching
         * status listener.
         */
        String userId;
        TextView badgeView;
        ImageView mediaIconView, tickView, mediaView;
        SquareRelativeLayout mediaContainer;
        RelativeLayout itemLayout;
        public Drawable defaultBackground = null;


        public ChatViewHolder(View v) {
            super(v);
            itemLayout = v.findViewById(R.id.singleChatItem);

            // Captures the background the layout was inflated with, before any selection colour is
            // applied, so deselection can restore it.
            if (defaultBackground == null)
                defaultBackground = itemLayout.getBackground();

            nameView = v.findViewById(R.id.chatname);
            lastMessageView = v.findViewById(R.id.lastMessageText);
            dateView = v.findViewById(R.id.chatDate);
            badgeView = v.findViewById(R.id.chatBubble);
            mediaIconView = v.findViewById(R.id.imageBubble);
            avatarView = v.findViewById(R.id.chatimg);
            tickView = v.findViewById(R.id.statusBubble);
            mediaView = v.findViewById(R.id.chatMedia);
            mediaContainer = v.findViewById(R.id.squareLayout);
        }
    }

    /**
     * Resolves a user id to display text for system messages. The signed-in user becomes "You" and
     * a locally known user gets the styled name. An unknown user is followed so a later bind can
     * resolve it, and "Unknown" is shown meanwhile.
     */
    static Spanned getDisplayName(Context context, String userId) {
        if (userId.equals(TabbedActivity.getFirebaseUser().getUid()))
            return new SpannableString("You");

        UserContactData userData = UserDataManager.getUserById(context, userId);
        if (userData != null) {
            return UserNameTextView.buildSpannedName(context, userData.type, userData.user_name, true);
        } else {
            UserDataManager.followUser(context, userId, null, null, null);
            return new SpannableString("Unknown");
        }
    }

    public ChatListAdapter(Context context, ArrayList<ChatListData> chats, Activity activity) {
        this.context = context;
        this.glideManager = com.bumptech.glide.Glide.with(context);
        this.chats = chats;
        selectedItems = new SparseBooleanArray();
        // Stable ids let RecyclerView keep row identity across notifyDataSetChanged; they come
        // from getItemId.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        // Derives the id from the bytes of the chat's user id through ByteUtils.readLong at offset
        // 0, so the id follows the user rather than the row's position.
        return ByteUtils.readLong(chats.get(position).userData.user_id.getBytes(), 0);
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.single_chat, parent, false);

        return new ChatViewHolder(v);
    }

    /**
     * Drives the contextual action bar: it supplies the menu, runs the picked action on the
     * current selection, and resets selection state when the bar closes.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.chatlistwindow_contextmenu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed here; item visibility is
            // adjusted separately by updateMenuItems.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Every action reads selectedItems before mode.finish(), because finishing calls
            // onDestroyActionMode, which clears the selection.
            switch (item.getItemId()) {
                case R.id.action_pin_chattotop:
                    // Arguments are pin, hide and unread count, in that order: 1 pins, 0 unpins,
                    // and null leaves that field untouched.
                    updateChatFlags(1, null, null);
                    mode.finish(); // Action picked, so close the CAB
                    return true;
                case R.id.action_unpin_chatfromtop:
                    updateChatFlags(0, null, null);
                    mode.finish(); // Action picked, so close the CAB
                    return true;

                case R.id.action_mark_chat_read:
                    // Marking read goes through ChatQueries for each selected chat rather than
                    // through updateChatFlags, passing whether the chat is of an individual type.
                    for (int o = selectedItems.size() - 1; o >= 0; o--) {
                        UserContactData userData = chats.get(selectedItems.keyAt(o)).userData;

                        ChatQueries.refreshUnseenChats(context, userData.user_id, UserDataManager.isIndividualType(userData.type));
                    }

                    mode.finish(); // Action picked, so close the CAB
                    return true;
                case R.id.action_mark_chat_unread:
                    // Sets the in-memory unread count to 1; updateChatFlags stores nothing for it
                    // in the database.
                    updateChatFlags(null, null, 1);
                    mode.finish(); // Action picked, so close the CAB
                    return true;

                case R.id.action_chat_hide:
                    updateChatFlags(null, 1, null);
                    mode.finish(); // Action picked, so close the CAB
                    return true;

                case R.id.action_chat_unhide:
                    updateChatFlags(null, 0, null);
                    mode.finish(); // Action picked, so close the CAB
                    return true;

                case R.id.action_delete:

                    ArrayList<String> deleteChatList = new ArrayList<>();

                    // Ids are gathered first because the confirm dialog's callbacks run later,
                    // after finish() has already cleared the selection.
                    for (int o = selectedItems.size() - 1; o >= 0; o--) {
                        deleteChatList.add(chats.get(selectedItems.keyAt(o)).userData.user_id);
                    }

                    ChatQueries.confirmDeleteUserChats(context, deleteChatList, new ObjectListener() {
                        @Override
                        public void onObjectAdded(Object userData) {
                            // CHAT_UPDATED is broadcast only while a chat list fragment instance
                            // is active, so that list can reload after the deletion.
                            if (ChatListFragment.activeInstance != null) {

                                Intent intent = new Intent("CHAT_UPDATED");
                                context.sendBroadcast(intent);
                            }
                        }

                        @Override
                        public void onObjectRemoved(Object userData) {
                            ObjectActions.applyObject(this, userData);
                        }
                    });
                    mode.finish(); // Action picked, so close the CAB
                    return true;

                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs on every close, whether after an action, a back press or an emptied selection,
            // so all rows are rebound without highlight.
            selectedItems.clear();
            inSelectionMode = false;
            notifyDataSetChanged();
        }
    };

    /**
     * Applies pin, hide and unread changes to each selected chat. Non-null pin and hide flags are
     * written to user_data by userid; when a row matches, the same values are copied into the list
     * item and that row is refreshed. A chat that is hidden afterwards is removed from the list
     * while hidden chats are not shown.
     */
    void updateChatFlags(Integer chat_pinned, Integer chat_hidden, Integer msgqueue) {

        SQLiteDatabase db = TabbedActivity.dbHelper.getWritableDatabase();

        ContentValues vals = new ContentValues();

        if (chat_pinned != null)
            vals.put("chat_pinned", chat_pinned);

        if (chat_hidden != null)
            vals.put("chat_hidden", chat_hidden);

        // Walks the selected keys from the highest position down. SparseBooleanArray keeps its
        // keys in ascending order, so removing a row never shifts the position of a key still to
        // be visited.
        for (int o = selectedItems.size() - 1; o >= 0; o--) {
            // msgqueue has no column: with no flag to store, every row counts as matched.
            int rows = vals.size() == 0 ? 1 : db.update("user_data", vals, "userid =?", new String[]{chats.get(selectedItems.keyAt(o)).userData.user_id});

            // A zero count means no user_data row matched the id, and the in-memory item is left
            // as it was.
            if (rows > 0) {
                if (chat_pinned != null)
                    chats.get(selectedItems.keyAt(o)).chat_pinned = chat_pinned;

                if (chat_hidden != null)
                    chats.get(selectedItems.keyAt(o)).chat_hidden = chat_hidden;


                if (msgqueue != null)
                    chats.get(selectedItems.keyAt(o)).msgQueue = msgqueue;

                notifyItemChanged(selectedItems.keyAt(o));

            }

            //remove item
            if (chats.get(selectedItems.keyAt(o)).chat_hidden == 1 && !ChatListFragment.showHidden) {
                // The test reads the item's current hidden flag, whether or not this call changed
                // it. Example: hiding rows 2 and 5 with hidden chats not shown removes row 5 first
                // and then row 2, and row 2 is still at index 2 when it is removed.
                chats.remove((int) selectedItems.keyAt(o));
                notifyItemRemoved((int) selectedItems.keyAt(o));
            }

        }
    }

    @Override
    public void onBindViewHolder(final ChatViewHolder h, final int position) {

        // Type 1 shows a picture preview, types 3 and 5 show a preview loaded straight from
        // temp_url, and any other type hides the media box.
        if (chats.get(position).chatData.type == 1) {

            h.mediaContainer.setVisibility(View.VISIBLE);

            String caption_url = null;

            // A non-https final_url is treated as a local uri and is used only if it still exists
            // in storage. Otherwise, and also for an https or missing final_url, the preview falls
            // back to temp_url.
            if (chats.get(position).chatData.final_url != null && !MessageFormatter.LinkHelper.isHttpsUrl(chats.get(position).chatData.final_url)) {
                if (AppStorage.uriExists(context, Uri.parse(chats.get(position).chatData.final_url)))
                    caption_url = chats.get(position).chatData.final_url;
                else
                    caption_url = chats.get(position).chatData.temp_url;
            } else
                caption_url = chats.get(position).chatData.temp_url;


            // With neither url available the preview image is hidden, but the square container
            // stays visible.
            if (caption_url != null) {
                h.mediaView.setVisibility(View.VISIBLE);
                com.bumptech.glide.Glide.with(context).load(Uri.parse(caption_url)).into(h.mediaView);
            } else {
                h.mediaView.setVisibility(View.GONE);
            }


        } else if (chats.get(position).chatData.type == 3 || chats.get(position).chatData.type == 5) {
            h.mediaContainer.setVisibility(View.VISIBLE);
            h.mediaView.setVisibility(View.VISIBLE);

            glideManager.load(Uri.parse(chats.get(position).chatData.temp_url)).into(h.mediaView);

        } else {
            h.mediaContainer.setVisibility(View.GONE);
        }


        final RelativeLayout itemLayout = h.itemLayout;
        final Drawable defaultBackground = h.defaultBackground;


        // Recycled holders keep the previous row's background, so both branches set it explicitly.
        if (selectedItems.get(position)) {
            // if item is selected then highlight the item by changing the background color
            itemLayout.setBackgroundColor(selectedColor);
        } else {
            // else return the default bg
            itemLayout.setBackground(defaultBackground);
        }

        long dispatch_timestamp = chats.get(position).chatData.dispatch_timestamp;



        // The row date comes from dispatch_timestamp, while date-tag headers use the chat
        // timestamp.
        h.dateView.setText(MessageFormatter.formatChatTime(context, dispatch_timestamp, false));

        // bindTicks and bindNameAndStatus are also called from the status listener to restore the
        // row once a typing indicator ends.
        bindTicks(h, position);
        bindNameAndStatus(h, position);


        // Any nonzero chat_pinned value shows the star.
        if (chats.get(position).chat_pinned == 0) {
            h.itemLayout.findViewById(R.id.starred).setVisibility(View.GONE);
        } else {
            h.itemLayout.findViewById(R.id.starred).setVisibility(View.VISIBLE);
        }

        // Plain text, type 0, has no leading media icon; bindLastMessage chooses the icon image
        // for the other types.
        h.mediaIconView.setVisibility(chats.get(position).chatData.type == 0 ? View.GONE : View.VISIBLE);

        bindLastMessage(h, position);

        final String profileImageUrl = chats.get(position).userData.img_url;

        UserDataManager.loadUserAvatar(glideManager, h.avatarView, chats.get(position).userData, true);

        // Both handlers use the position captured when the row was bound, and selection is keyed
        // by that position.
        h.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // In selection mode a tap toggles the row, and the last deselection closes the
                // action mode.
                if (inSelectionMode) {
                    // if  item is already selected then deselect the item
                    if (selectedItems.get(position)) {
                        // removing the item from selectedItems array list
                        selectedItems.delete(position);
                        itemLayout.setBackground(defaultBackground);
                        // if none of the item is selected then
                        // make isInSelectionMode to false

                        if (selectedItems.size() == 0) {

                            inSelectionMode = false;
                            // Finishing the mode triggers onDestroyActionMode, which clears the
                            // selection and rebinds every row.
                            TabbedActivity.actionMode.finish();
                        }
                    } else {
                        selectedItems.put(position, true);
                        // else if the item is not already selected then select the item by changing the bg color
                        itemLayout.setBackgroundColor(selectedColor);
                    }

                    // set the cab title according to the selected item count
                    if (TabbedActivity.actionMode != null)
                        TabbedActivity.actionMode.setTitle(selectedItems.size() + " Selected");

                } else {

                    // Outside selection mode a tap opens ChatWindow with the chat's user id, name
                    // and type, and hides the badge at once without changing msgQueue.
                    Context context = view.getContext();
                    Intent intent = new Intent(context, ChatWindow.class);
                    intent.putExtra("userid", chats.get(position).userData.user_id);
                    intent.putExtra("username", chats.get(position).userData.user_name);
                    intent.putExtra("user_type", chats.get(position).userData.type);
                    context.startActivity(intent);

                    h.badgeView.setVisibility(View.GONE);
                }

            }
        });


        h.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                if (!inSelectionMode) {
                    // The first long press opens the action mode, whose callback inflates the menu
                    // before selectItem trims it; later long presses only toggle.
                    TabbedActivity.actionMode = view.startActionMode(actionModeCallback);
                    selectItem();

                } else {

                    selectItem();

                }


                return true;

            }

            // Toggles this row as a tap would, then retitles the bar with the count, recomputes
            // which actions fit, and closes the mode once the last row is deselected.
            public void selectItem() {
                // sets the isInSelectionMode to true
                inSelectionMode = true;
                // if item is selected then,
                // item will be deselected and
                // background of the item will be reset to the default
                // and item will be removed from the selectedItems list
                if (selectedItems.get(position)) {
                    selectedItems.delete(position);
                    itemLayout.setBackground(defaultBackground);
                }
                // else item will be selected and
                // background color of item will be changed
                // and item will be added to the selectedItems list
                else {
                    selectedItems.put(position, true);
                    itemLayout.setBackgroundColor(Color.parseColor("#30000000"));
                }

                TabbedActivity.actionMode.setTitle(selectedItems.size() + " Selected");

                // Called after the toggle, so the counts include this row's new state.
                updateMenuItems();

                if (selectedItems.size() == 0) {

                    inSelectionMode = false;
                    TabbedActivity.actionMode.finish();
                }
            }
        });


        ChatListData chatData = chats.get(position);
        // Subscribes to this chat's presence. The listener writes straight into holder h and is
        // cleared in onViewRecycled through the user id stored at the end of binding.
        OnlineStatusTracker.subscribe(context, chatData.userData.user_id, UserDataManager.isIndividualType(chatData.userData.type), new OnlineStatusTracker.StatusListener() {
            @Override
            public void onStatusChanged(String userId, Long timestamp, String statusText, OnlineStatusTracker.Status2 statusState) {

                if (chatData.userData.user_id.equals(userId)) {
                    // Typing or recording replaces the preview with the status text in bold blue
                    // and hides the tick and media icon.
                    if (statusState == OnlineStatusTracker.Status2.TYPING || statusState == OnlineStatusTracker.Status2.RECORDING) {

                        h.mediaIconView.setVisibility(View.GONE);
                        h.tickView.setVisibility(View.GONE);
                        h.lastMessageView.setText(statusText);

                        h.lastMessageView.setTypeface(h.lastMessageView.getTypeface(), Typeface.BOLD);
                        h.lastMessageView.setTextColor(ContextCompat.getColor(context, R.color.blue_500));

                    } else {
                        // Any other state redraws the icon, preview, ticks and name;
                        // bindLastMessage resets the blue colour and the bold typeface set while
                        // typing.
                        h.mediaIconView.setVisibility(chats.get(position).chatData.type == 0 ? View.GONE : View.VISIBLE);
                        bindLastMessage(h, position);
                        bindTicks(h, position);
                        bindNameAndStatus(h, position);

                    }
                }

                if (position < chats.size()) {
                    int p = h.getLayoutPosition();
                }
            }

        }, false);

        // Stored last, after the listener is registered, so onViewRecycled clears the subscription
        // for the chat this holder now shows.
        h.userId = chatData.userData.user_id;
    }

    @Override
    public void onViewDetachedFromWindow(ChatViewHolder holder) {
        super.onViewDetachedFromWindow(holder);


    }

    @Override
    public void onViewRecycled(ChatViewHolder holder) {
        super.onViewRecycled(holder);
        // Releases the status listener keyed by the user id this holder last showed, so a recycled
        // view is no longer updated for its old chat.
        OnlineStatusTracker.clearListener(holder.userId);
    }


    /**
     * Draws the name and the unread state of the date and badge. Blocking colours are applied
     * last, so they override the colours set above.
     */
    void bindNameAndStatus(ChatViewHolder h, int position) {

        ContactListAdapter.refreshNames(h.nameView, h.dateView);

        if (chats.get(position).userData.user_id.equals(TabbedActivity.getFirebaseUser().getUid())) {

            h.nameView.setUserProfileName(R.string.chat_you);
        } else {

            h.nameView.setNameWithStyle(chats.get(position).userData.type, null, chats.get(position).userData.user_name, true);

        }


        // Zero restores the date's defaults and hides the badge; otherwise the date turns blue and
        // the badge shows the count, for example msgQueue 4 shows "4".
        if (chats.get(position).msgQueue == 0) {
            h.dateView.restoreDefaults();
            h.badgeView.setVisibility(View.GONE);
        } else {
            h.dateView.setTextColor(ContextCompat.getColor(context, R.color.blue_500));
            h.badgeView.setVisibility(View.VISIBLE);
            h.badgeView.setText("" + chats.get(position).msgQueue);
        }

        ContactListAdapter.applyBlockColors(chats.get(position).userData.blockType, h.nameView, h.dateView);

    }

    void bindTicks(ChatViewHolder h, int position) {

        // Delivery state is shown only when sender is not 1. msgseen 0 to 3 choose clock, single
        // tick, double tick and seen double tick; any other value keeps whatever image the
        // recycled view last had, while still making it visible.
        if (chats.get(position).chatData.sender == 1) {
            h.tickView.setVisibility(View.GONE);
        } else {
            switch (chats.get(position).chatData.msgseen) {
                case 0:
                    h.tickView.setImageResource(R.drawable.ic_progress_clock_material);
                    break;
                case 1:
                    h.tickView.setImageResource(R.drawable.ic_tick_single_small_material);
                    break;
                case 2:
                    h.tickView.setImageResource(R.drawable.ic_tick_double_small_material);
                    break;
                case 3:
                    h.tickView.setImageResource(R.drawable.ic_tick_double_seen_small_material);
                    break;
            }
            h.tickView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows.
        return chats != null ? chats.size() : 0;


    }

    /**
     * Sets the preview line and the media icon. The message type picks an icon or a system-message
     * text, the text then depends on whether msg is null and on the type, and a final markdown
     * pass styles the result.
     */
    void bindLastMessage(ChatViewHolder holder, int position) {
        holder.lastMessageView.setTextColor(ContextCompat.getColor(context, R.color.grey_700));
        // -1 means no icon was chosen, and the icon view keeps its current image.
        int icon = -1;

        // true for group system messages, which keep their own text
        boolean typeMessage = false;

        switch (chats.get(position).chatData.type) {
            case 0:
                // This text is replaced below; only the markdown pass keeps the message text
                // itself.
                holder.lastMessageView.setText(chats.get(position).chatData.msg);
                break;
            case 2:
                icon = R.drawable.ic_audio_white_fg;
                break;
            case 1:
                icon = R.drawable.ic_photo_camera_fg;
                break;
            case 3:
                icon = R.drawable.ic_video_fg;
                break;
            case 6:
                icon = R.drawable.ic_file_fg;
                break;
            case 5:
                icon = R.drawable.ic_gif_white;
                break;
            case 11:
                icon = R.drawable.ic_sticker_fg;
                break;
            case 7:
                icon = R.drawable.ic_contact_white_fg;
                break;
            case 4:
                icon = R.drawable.ic_location_marker_small_fg;
                break;

            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                // Group system types pass msg as the target user id, and pass the icon view so
                // that updateSystemMessage sets both text and icon.
                updateSystemMessage(chats.get(position).chatData.type, holder.lastMessageView, chats.get(position).chatData.group_userid, chats.get(position).chatData.msg, holder.mediaIconView, null);
                typeMessage = true;
                break;
        }

        if (icon != -1)
            holder.mediaIconView.setImageResource(icon);


        // A missing message text shows only the media type name, in bold.
        if (chats.get(position).chatData.msg == null) {
            holder.lastMessageView.setTypeface(null, Typeface.BOLD);
            holder.lastMessageView.setText(MessageFormatter.mediaTypeName(chats.get(position).chatData.type));

        } else {
            holder.lastMessageView.setTypeface(null, Typeface.NORMAL);

            if (chats.get(position).chatData.type == 7) {
                holder.lastMessageView.setText(VCardData.getNameFromVcard(chats.get(position).chatData.msg));

            } else if (chats.get(position).chatData.type == 4) {
                LocationData locationData = LocationData.parseLocationData(chats.get(position).chatData.metaData);
                holder.lastMessageView.setText(locationData.location_name);
            } else {
                // System messages keep the text updateSystemMessage set, only italicised. Other
                // types get the type name and a colon before the text: type 1 with "hi" becomes
                // the type 1 name, ": ", then "hi", while type 0 gets no colon.
                if (typeMessage)
                    holder.lastMessageView.setTypeface(null, Typeface.ITALIC);
                else
                    holder.lastMessageView.setText(MessageFormatter.mediaTypeName(chats.get(position).chatData.type) + ((chats.get(position).chatData.type != 0) ? ": " : "") + chats.get(position).chatData.msg);

            }
        }


        // Re-runs markdown formatting on the plain string of the text chosen above, so every
        // branch ends up with the same span styling.
        holder.lastMessageView.setText(MessageFormatter.applyMarkdownSpans(context, holder.lastMessageView.getText().toString(), true));
    }


    /**
     * Builds a group system message from two user ids, each resolved by getDisplayName and wrapped
     * in asterisks for bold markdown. Cases 21 and 22 set an add or remove icon, either in
     * imageView or, when imageView is null and defColor is non-null, as a tinted left drawable.
     * Only whether defColor is null matters; the tint comes from a colour resource. Cases 24 to 27
     * hide the icon and clear the drawables.
     */
    public static void updateSystemMessage(int systemType, TextView msgView, String groupUserId, String targetUserId, ImageView imageView, Integer defColor) {

        switch (systemType) {

            case 21:

                if (imageView != null) {
                    imageView.setImageResource(R.drawable.ic_user_plus_small_white_fg);
                } else if (defColor != null) {

                    Drawable unwrappedDrawable = msgView.getResources().getDrawable(R.drawable.ic_user_plus_small_white_fg);
                    unwrappedDrawable.setColorFilter(msgView.getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);
                    msgView.setCompoundDrawablesWithIntrinsicBounds(unwrappedDrawable, null, null, null);

                }


                // Equal ids mean the user acted on themselves: with both ids the same the text
                // reads "X joined", otherwise "X added Y".
                if (targetUserId.equals(groupUserId)) {
                    msgView.setText(MessageFormatter.applyMarkdownSpans(msgView.getContext(), "*" + getDisplayName(msgView.getContext(), groupUserId) + "* joined", true));
                } else {
                    msgView.setText(MessageFormatter.applyMarkdownSpans(msgView.getContext(), "*" + getDisplayName(msgView.getContext(), groupUserId) + "* added *" + getDisplayName(msgView.getContext(), targetUserId) + "*", true));
                }


                break;
            case 22:

                if (imageView != null) {
                    imageView.setImageResource(R.drawable.ic_user_minus_small_white_fg);
                } else if (defColor != null) {

                    Drawable unwrappedDrawable = msgView.getResources().getDrawable(R.drawable.ic_user_minus_small_white_fg);
                    unwrappedDrawable.setColorFilter(msgView.getResources().getColor(R.color.red_orange), PorterDuff.Mode.SRC_IN);
                    unwrappedDrawable.mutate();

                    msgView.setCompoundDrawablesWithIntrinsicBounds(unwrappedDrawable, null, null, null);

                }

                // Same rule as case 21: equal ids give "X left", different ids give "X removed Y".
                if (targetUserId.equals(groupUserId)) {
                    msgView.setText(MessageFormatter.applyMarkdownSpans(msgView.getContext(), "*" + getDisplayName(msgView.getContext(), groupUserId) + "* left", true));
                } else {
                    msgView.setText(MessageFormatter.applyMarkdownSpans(msgView.getContext(), "*" + getDisplayName(msgView.getContext(), groupUserId) + "* removed *" + getDisplayName(msgView.getContext(), targetUserId) + "*", true));
                }

                break;

            case 24:

                if (imageView != null) imageView.setVisibility(View.GONE);
                msgView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

                // Equal ids mean the user gave up admin rights; different ids mean one user
                // removed the other from the admins.
                if (targetUserId.equals(groupUserId)) {
                    msgView.setText(MessageFormatter.applyMarkdownSpans(msgView.getContext(), "*" + getDisplayName(msgView.getContext(), groupUserId) + "* quit being an admin", true));
                } else {
                    msgView.setText(MessageFormatter.applyMarkdownSpans(msgView.getContext(), "*" + getDisplayName(msgView.getContext(), groupUserId) + "* removed *" + getDisplayName(msgView.getContext(), targetUserId) + "* from the admins", true));
                }


                break;
            case 25:

                if (imageView != null) imageView.setVisibility(View.GONE);
                msgView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

                msgView.setText(MessageFormatter.applyMarkdownSpans(msgView.getContext(), "*" + getDisplayName(msgView.getContext(), groupUserId) + "* updated the group name", true));
                break;


            case 26:

                if (imageView != null) imageView.setVisibility(View.GONE);
                msgView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

                msgView.setText(MessageFormatter.applyMarkdownSpans(msgView.getContext(), "*" + getDisplayName(msgView.getContext(), groupUserId) + "* updated the group description", true));
                break;


            case 27:

                if (imageView != null) imageView.setVisibility(View.GONE);
                msgView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

                msgView.setText(MessageFormatter.applyMarkdownSpans(msgView.getContext(), "*" + getDisplayName(msgView.getContext(), groupUserId) + "* updated the group image", true));

                break;

        }


    }

    public void setChats(ArrayList<ChatListData> chats) {
        // Replaces the list reference without notifying; the rows change only after the caller
        // triggers a notify.
        this.chats = chats;
    }

    /**
     * Counts, across the selected chats, how many are pinned or unpinned, hidden or shown, and
     * read or unread, then shows each action only where it fits.
     */
    void updateMenuItems() {
        Menu menu = TabbedActivity.actionMode.getMenu();
        int actionCount = 6;
        int[] menuHasVisible = new int[actionCount];
        // Index pairs are pinned/unpinned, hidden/shown and read/unread; for example, chats with
        // msgQueue below 1 count as read.
        Arrays.fill(menuHasVisible, 0);

        for (int o = 0; o < selectedItems.size(); o++) {
            if (chats.get(selectedItems.keyAt(o)).chat_pinned == 1)
                menuHasVisible[0] = menuHasVisible[0] + 1;
            else
                menuHasVisible[1] = menuHasVisible[1] + 1;

            if (chats.get(selectedItems.keyAt(o)).chat_hidden == 1)
                menuHasVisible[2] = menuHasVisible[2] + 1;
            else
                menuHasVisible[3] = menuHasVisible[3] + 1;

            if (chats.get(selectedItems.keyAt(o)).msgQueue < 1)
                menuHasVisible[4] = menuHasVisible[4] + 1;
            else
                menuHasVisible[5] = menuHasVisible[5] + 1;
        }

        MenuItem menuPin = menu.findItem(R.id.action_pin_chattotop);

        MenuItem menuUnpin = menu.findItem(R.id.action_unpin_chatfromtop);

        MenuItem menuChatHide = menu.findItem(R.id.action_chat_hide);

        MenuItem menuChatUnhide = menu.findItem(R.id.action_chat_unhide);

        MenuItem menuChatMarkRead = menu.findItem(R.id.action_mark_chat_read);


        MenuItem[] menuItems = new MenuItem[actionCount];
        menuItems[0] = menuPin;
        menuItems[1] = menuUnpin;
        menuItems[2] = menuChatHide;
        menuItems[3] = menuChatUnhide;
        menuItems[4] = menuChatMarkRead;


        // The loop stops before index 5, so the mark-unread item is not toggled here. An action
        // shows only when its count is zero: pin appears when no selected chat is pinned, unpin
        // only when all are pinned, and mark read only when every selected chat has unread
        // messages. With one pinned and one unpinned chat selected, both pin and unpin are hidden.
        for (int i = 0; i < actionCount - 1; i++) {
            if (menuHasVisible[i] < 1) {
                menuItems[i].setVisible(true);
            } else {
                menuItems[i].setVisible(false);
            }
        }
    }


}
