/*
 * Binds call-history rows (CallListData) to list items and supports multi-select through a
 * contextual action mode held in the static TabbedActivity.actionMode. The first long press starts
 * the mode and selects that row. While selectionMode is set, clicks toggle rows, and removing the
 * last selection finishes the mode. Otherwise, row clicks and the two call buttons go to the
 * CommentActionListener. selectedItems holds the selected adapter positions and is shared by the
 * bind code, the menu updater and the action callbacks, which mute or delete the selected rows.
 * bindHolder and shouldToggle supply date tag text and visibility from the rows' timestamps.
 */
package com.welvivia.aroundme.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvivia.aroundme.FeedDialogs;
import com.welvivia.aroundme.OtherClasses.DataTypes.CallListData;
import com.welvivia.aroundme.OtherClasses.callbacks.dialog.CommentActionListener;
import com.welvivia.aroundme.OtherClasses.callbacks2.ItemCallback;
import com.welvivia.aroundme.OtherClasses.decoration.DateTagDecoration;
import com.welvivia.aroundme.OtherClasses.holders.DecoratorViewHolder;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.Views.UserNameTextView;
import com.welvivia.aroundme.WebRTC.AroundCall.CallDataStore;
import com.welvivia.aroundme.data.UserDataManager;
import com.welvivia.aroundme.util.MessageFormatter;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.util.ArrayList;
import java.util.Arrays;

public class CallListAdapter  extends RecyclerView.Adapter<CallListAdapter.CallViewHolder> implements ItemCallback {
    com.bumptech.glide.RequestManager glideManager;
    ArrayList<CallListData> callList;
    Context context;
    /**
     * Keys are adapter positions of selected rows. Deselecting deletes the key rather than storing
     * false, so size() is always the selection count.
     */
    SparseBooleanArray selectedItems;
    private ActionMode.Callback actionModeCallback;
    /**
     * Set by a long press. Cleared when the last row is deselected or the action mode is
     * destroyed.
     */
    boolean selectionMode = false;
    /**
     * The long-press toggle parses the same color literal itself instead of reading this field, so
     * changing this value only affects the click path and rebinding.
     */
    public int selectedColor = Color.parseColor("#30000000");
    CommentActionListener callActionListener;

    public CallListAdapter(Context con, ArrayList<CallListData> clist, Activity activity) {
        context = con;
        glideManager = com.bumptech.glide.Glide.with(con);
        callList = clist;
        selectedItems = new SparseBooleanArray();
        // Created once per adapter and passed to startActionMode on the first long press.
        actionModeCallback = new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.calllist_fragment_contextmenu,menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // The menu is left untouched here because item visibility is set by
                // updateActionModeMenu after each selection change.
                return false;
            }

            @Override
            public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {

                    case R.id.action_chat_mute_call:
                        FeedDialogs.showMuteDialog(context, null, false,
                                new FeedDialogs.ScheduleListener() {
                                    @Override
                                    public void onScheduled(long muteuntil, boolean notifyOnce, String inputText) {
                                        // muteuntil is multiplied by 1000 both for each row's
                                        // muteTime and for the batch update, so rows and store
                                        // hold the same millisecond value, e.g. 1700000000 becomes
                                        // 1700000000000. updateActionModeMenu compares that value
                                        // with System.currentTimeMillis().
                                        String[] userids = new String[selectedItems.size()];
                                        for(int i=0;i<selectedItems.size();i++)
                                        {
                                            userids[i] = callList.get(selectedItems.keyAt(i)).userData.user_id;
                                            callList.get(selectedItems.keyAt(i)).userData.muteTime = muteuntil * 1000;
                                        }
                                        UserDataManager.updateCallMuteForAll(context,userids,muteuntil*1000);
                                        // Finishing the mode triggers onDestroyActionMode, which
                                        // clears the selection and rebinds every row.
                                        mode.finish();
                                    }
                                });
                        return true;
                    case R.id.action_delete:

                        // SparseBooleanArray keeps keys ascending, so walking them from last to
                        // first removes higher indices first and lower keys still point at the
                        // right rows. For example, with 2 and 5 selected, 5 is removed and then 2.
                        // A row is removed only when deleteCallsForUser reports more than zero
                        // deletions.
                        for(int i=selectedItems.size()-1;i>=0;i--)
                            if(CallDataStore.deleteCallsForUser(context, callList.get(selectedItems.keyAt(i)).callData.userid) > 0)
                                callList.remove((int) selectedItems.keyAt(i));

                        mode.finish();
                        return true;
                }
                // Unknown menu ids are not handled.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode)
            {
                //on action mode exit event
                selectedItems.clear();
                selectionMode = false;
                // A full rebind is needed so that every visible row drops its selection tint.
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public void bindHolder(DecoratorViewHolder holder, int position) {
        // Label text comes from the timestamp of the row at this position.
        String label = DateTagDecoration.formatDateLabel(callList.get(position).callData.timestamp);
        holder.decoratorText.setText(label);
    }

    @Override
    public boolean shouldToggle(int pos, boolean isUpperCheck) {
        // A non-null result is the answer for edge cases and is returned as is. Null means the
        // answer depends on the neighbouring row's day.
        Boolean simpleCheck = DateTagDecoration.getDateTagVisibility(callList.size(),pos, isUpperCheck,callList.get(pos).callData.timestamp);

        if(simpleCheck != null)
            return simpleCheck;

        // An upper check compares with the next row and a lower check with the previous one, e.g.
        // pos 4 uses 5 or 3.
        int adjacentPos = isUpperCheck ? pos + 1 : pos - 1;

        long currentTime = callList.get(pos).callData.timestamp;
        long adjacentTime = callList.get(adjacentPos).callData.timestamp;

        return DateTagDecoration.isDifferentDay(callList.size(),pos,isUpperCheck,currentTime,adjacentTime);
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        int size = 0;
        if(callList != null)
            size = callList.size();
        return size;
    }

    @Override
    public void onBindViewHolder(CallViewHolder holder, final int position) {

        int mediaType = callList.get(position).callData.type;

        final RelativeLayout layout = holder.itemLayout;

        final Drawable defaultBackground = holder.defaultBackground;

        // Holders are recycled, so the background is set on every bind. Otherwise a reused view
        // would keep another row's selection tint.
        if (selectedItems.get(position))
            layout.setBackgroundColor(selectedColor);
        else
            layout.setBackground(defaultBackground);

        long calldate = callList.get(position).callData.timestamp;
        holder.callDateView.setText(MessageFormatter.formatChatTime(context, (long)calldate, false));

        // From how the result is used: [0] is an icon resource, [1] a tint color resource, [2] a
        // string resource and [3] a text color resource. A 0 in [1] or [3] skips applying that
        // color.
        Object[] callTexts = CallListAdapter2.resolveCallStyle(callList.get(position).callData.call_isoffering,
                callList.get(position).callData.type,callList.get(position).callData.call_status);

        com.bumptech.glide.Glide.with(context).load((Integer) callTexts[0]).into(holder.callTypeIcon);
        if((Integer) callTexts[1] != 0)
            holder.callTypeIcon.setColorFilter(androidx.core.content.ContextCompat.getColor(context,(Integer) callTexts[1]), PorterDuff.Mode.SRC_IN);

        holder.lastCallText.setText((Integer) callTexts[2]);
        if((Integer) callTexts[3] != 0)
            holder.lastCallText.setTextColor(androidx.core.content.ContextCompat.getColor(context,(Integer) callTexts[3]));

        ContactListAdapter.refreshNames(holder.callerName, holder.callDateView);

        holder.callerName.setNameWithStyle(callList.get(position).userData.type, null, callList.get(position).userData.user_name, true);

        // Only this offering/status combination colors the date red. Every other combination
        // restores the view's defaults, so a recycled view loses the red.
        if(callList.get(position).callData.call_isoffering == 0 && callList.get(position).callData.call_status == 1) {
            holder.callDateView.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.red_black));
        }
        else
            holder.callDateView.restoreDefaults();

        // A zero count hides the badge. Any other value is shown as text.
        if(callList.get(position).missedCallQueue == 0)
            holder.missedCountBadge.setVisibility(View.GONE);
        else
        {
            holder.missedCountBadge.setVisibility(View.VISIBLE);
            holder.missedCountBadge.setText(callList.get(position).missedCallQueue + "");
        }

        // Runs after the name and date colors are set, so any colors it applies come last.
        ContactListAdapter.applyBlockColors(callList.get(position).userData.blockType, holder.callerName, holder.callDateView);


        String firstProfileImage = callList.get(position).userData.img_url;

        UserDataManager.loadUserAvatar(glideManager, holder.avatarImage,callList.get(position).userData, true);

        // position is captured when the row is bound. All listeners are set again on each bind.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(selectionMode)
                {
                    if(selectedItems.get(position))
                    {
                        selectedItems.delete(position);
                        layout.setBackground(defaultBackground);

                        // Deselecting the last row ends selection mode. Finishing the mode then
                        // runs onDestroyActionMode.
                        if(selectedItems.size() == 0) {
                            selectionMode = false;
                            TabbedActivity.actionMode.finish();
                        }
                    }
                    else
                    {
                        selectedItems.put(position,true);
                        layout.setBackgroundColor(selectedColor);
                    }

                    // The title shows the count, e.g. "2 Selected". The menu is refreshed only
                    // while selection mode is still on.
                    if(TabbedActivity.actionMode != null) {
                        TabbedActivity.actionMode.setTitle(selectedItems.size() + " Selected");
                        if(selectionMode)
                            updateActionModeMenu();
                    }
                }
                else
                {
                    if(callActionListener != null)
                        callActionListener.accept(callList.get(position), position);
                }


            }
        });
        // The audio button calls onCommentShare and the video button calls onCommentReply, each
        // with the call's user id.
        holder.audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callActionListener != null)
                    callActionListener.onCommentShare(callList.get(position).callData.userid);

            }
        });
        holder.videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callActionListener != null)
                    callActionListener.onCommentReply(callList.get(position).callData.userid);
            }
        });
        holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view)
            {
                if(!selectionMode)
                {
                    // The mode must be stored before toggleSelection runs, because toggleSelection
                    // and updateActionModeMenu read the static TabbedActivity.actionMode.
                    TabbedActivity.actionMode = view.startActionMode(actionModeCallback);
                    toggleSelection();
                }
                else
                    toggleSelection();

                return true;
            }

            // Shared by both long-press branches. Long-pressing the only selected row deselects
            // it, leaves size 0 and finishes the mode.
            void toggleSelection()
            {
                selectionMode = true;
                if(selectedItems.get(position))
                {
                    selectedItems.delete(position);
                    layout.setBackground(defaultBackground);
                }
                else
                {
                    selectedItems.put(position,true);
                    layout.setBackgroundColor(Color.parseColor("#30000000"));
                }

                TabbedActivity.actionMode.setTitle(selectedItems.size() + " Selected");
                updateActionModeMenu();

                if (selectedItems.size() == 0) {
                    selectionMode = false;
                    TabbedActivity.actionMode.finish();
                }
            }
        });
    }

    @Override
    public CallViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View v = layoutInflater.inflate(R.layout.single_call_list_view, parent, false);
        return new CallViewHolder(v);
    }

    public static class CallViewHolder extends RecyclerView.ViewHolder {
        public UserNameTextView callerName;
        public TextView lastCallText;
        TextView missedCountBadge;
        public UserNameTextView callDateView;
        public CircularImageView avatarImage;
        ImageView callTypeIcon;
        RelativeLayout itemLayout;
        View videoButton, audioButton;
        public Drawable defaultBackground = null;

        public CallViewHolder(View view) {
            super(view);
            itemLayout = view.findViewById(R.id.singleCallItem);
            // Captured from the freshly inflated layout before any tint, so
            // setBackground(defaultBackground) restores the unselected look.
            if(defaultBackground == null)
                defaultBackground = (itemLayout.getBackground());

            callerName = view.findViewById(R.id.callername);
            lastCallText = view.findViewById(R.id.lastCallText);
            callDateView = view.findViewById(R.id.callDate);
            missedCountBadge = view.findViewById(R.id.chatBubble);
            callTypeIcon = view.findViewById(R.id.imageBubble);
            avatarImage = view.findViewById(R.id.chatimg);
            videoButton = view.findViewById(R.id.call_video_button);
            audioButton = view.findViewById(R.id.call_audio_button);
        }
    }
    public void setCallActionListener(CommentActionListener listener) {
        callActionListener = listener;
    }

    public void setCallList(ArrayList<CallListData> list) {
        callList = list;
    }

    /**
     * count[0] counts selected rows whose muteTime is still in the future. The loop only covers
     * index 0, so only the mute item changes. With 3 rows selected and 1 of them muted, count[0]
     * is 1 and mute is hidden.
     */
    void updateActionModeMenu()
    {
        Menu menu = TabbedActivity.actionMode.getMenu();
        int count[] = new int[6];
        Arrays.fill(count, 0);
        for(int i=0;i<selectedItems.size();i++)
        {
            if(callList.get(selectedItems.keyAt(i)).userData.muteTime > System.currentTimeMillis())
                count[0]++;

            if(callList.get(selectedItems.keyAt(i)).missedCallQueue < 1)
                count[1]++;


        }

        MenuItem[] menuItem = new MenuItem[5];

        menuItem[0] = menu.findItem(R.id.action_chat_mute_call);

        //ALL COUNT MUST BE REACHED |0| or it will hide
        //if all reached it will show that menu item
        for (int i = 0; i < 1; i++) {
            if(count[i] < 1)
                menuItem[i].setVisible(true);
            else
                menuItem[i].setVisible(false);

        }
    }

}
