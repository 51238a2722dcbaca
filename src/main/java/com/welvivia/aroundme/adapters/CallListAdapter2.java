/*
 * Shows a list of call records, each with its date, duration, call-type icon and a direction and
 * status style, and lets the user select several rows to delete. onBindViewHolder fills each row
 * from the CallData list and uses resolveCallStyle for the icon, tint and label. A long click
 * starts an ActionMode, stored in the static TabbedActivity.actionMode, and enters selection mode;
 * after that, plain clicks toggle rows instead of going to clickHandler. Selected positions live
 * in selectedItems. The delete action removes them from CallDataStore and from the list, and
 * ending the action mode clears the selection and rebinds every row. bindHolder and shouldToggle
 * give DateTagDecoration its day labels.
 */
package com.welvivia.aroundme.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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

import androidx.recyclerview.widget.RecyclerView;

import com.welvivia.aroundme.OtherClasses.DataTypes.CallData;
import com.welvivia.aroundme.OtherClasses.callbacks.GenericListener;
import com.welvivia.aroundme.OtherClasses.callbacks2.ItemCallback;
import com.welvivia.aroundme.OtherClasses.decoration.DateTagDecoration;
import com.welvivia.aroundme.OtherClasses.holders.DecoratorViewHolder;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.WebRTC.AroundCall.CallDataStore;
import com.welvivia.aroundme.util.MessageFormatter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CallListAdapter2 extends RecyclerView.Adapter<CallListAdapter2.CallViewHolder> implements ItemCallback {
    /**
     * Background painted on selected rows in place of their default background.
     */
    public int selectionColor = Color.parseColor("#30000000");
    GenericListener clickHandler;
    /**
     * Keys are the adapter positions of selected rows. A deselected position is deleted rather
     * than stored as false, so size() is the number of selected rows.
     */
    SparseBooleanArray selectedItems;
    ArrayList<CallData> calls;
    /**
     * True while the ActionMode is open; while it is set, a row click toggles selection instead of
     * opening the call.
     */
    boolean inSelectionMode = false;
    Context context;


    /**
     * Drives the contextual action bar started on a long click; selection mode lasts as long as
     * this mode.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.calllist_single_user_contextmenu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // Returning false tells the framework the menu was not changed, so it is not
            // refreshed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            switch (item.getItemId()) {
                case R.id.action_delete:
                    // SparseBooleanArray keeps its keys in ascending order, so walking from the
                    // last index removes the highest positions first. Removing a lower one first
                    // would shift the later rows and delete the wrong calls. Example: with
                    // positions 2 and 5 selected, 5 is removed, then 2, and both still point at
                    // their own rows.
                    for (int i = selectedItems.size() - 1; i >= 0; i--) {
                        // The stored call is deleted using the row's sl value, which is read
                        // before the list entry is removed.
                        CallDataStore.deleteCall(context, calls.get(selectedItems.keyAt(i)).sl);
                        calls.remove(selectedItems.keyAt(i));
                    }
                    // Finishing the mode triggers onDestroyActionMode, which clears the selection
                    // and rebinds the list after the removals.
                    mode.finish();
                    return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs after a delete and also when the user dismisses the mode, so selection state
            // ends whenever the action mode ends.
            selectedItems.clear();
            inSelectionMode = false;
            notifyDataSetChanged();
        }
    };



    public CallListAdapter2(Context context, ArrayList<CallData> calls2) {
        this.context = context;
        this.calls = calls2;
        selectedItems = new SparseBooleanArray();
    }

    /**
     * Returns four resource ids: [0] the call icon drawable, [1] the icon tint colour, [2] the
     * label string, [3] the label text colour. Outgoing calls (isoffering 1) use the outgoing
     * icon: status 0 is labelled dialed, 1 missed in red_black, and any other status outgoing with
     * a green_dark tint. Incoming calls use the received icon, status 1 switches to the missed
     * icon, and status 2 or higher gets a blue_500 tint and the default text colour, while 0 and 1
     * stay red_black. Example: isoffering 0 with status 1 gives ic_call_missed, red_black,
     * call_missed, red_black.
     */
    public static Object[] resolveCallStyle(int isoffering, int calltype, int callStatus) {

        Object[] result = new Object[4];
        result[3] = R.color.grey_600;
        int missedColor = R.string.call_missed;
        int defaultColor = R.color.grey_700;
        int greenColor = R.color.grey_700;
        int redColor = R.color.red_black;

        if (isoffering == 1) {
            result[0] = R.drawable.ic_call_outgoing_fg;
            result[3] = greenColor;
            switch (callStatus) {
                case 0:
                    result[1] = greenColor;
                    result[2] = R.string.call_dialed;
                    break;
                case 1:
                    result[1] = redColor;
                    result[2] = missedColor;
                    result[3] = redColor;
                    break;
                default:
                    result[1] = R.color.green_dark;
                    result[2] = R.string.call_outgoing;
                    break;
            }
        } else {
            result[0] = R.drawable.ic_call_received_fg;
            result[1] = (callStatus >= 2) ? R.color.blue_500 : R.color.red_black;
            result[3] = (callStatus >= 2) ? defaultColor : R.color.red_black;
            switch (callStatus) {
                case 0:
                    result[2] = R.string.tried_to_connect;
                    break;
                case 1:
                    result[0] = R.drawable.ic_call_missed;
                    result[2] = missedColor;
                    break;
                default:
                    result[2] = R.string.call_received;
                    break;
            }
        }
        return result;
    }

    @Override
    public void bindHolder(DecoratorViewHolder holder, int position) {
        // Text for the date header drawn above this row, formatted from the row's timestamp.
        String dateText = DateTagDecoration.formatDateLabel(calls.get(position).timestamp);
        holder.decoratorText.setText(dateText);
    }

    @Override
    public boolean shouldToggle(int position, boolean isFromTop) {
        boolean toggleVisibility;
        // A non-null result means DateTagDecoration could decide visibility from the list size,
        // position and direction alone. Null means the day of the neighbouring row has to be
        // compared.
        Boolean getVisibilityByFlag = DateTagDecoration.getDateTagVisibility(calls.size(), position, isFromTop, calls.get(position).timestamp);
        if (getVisibilityByFlag != null) {
            toggleVisibility = getVisibilityByFlag;
        } else {
            // compare the date with the neighbouring item in the scroll direction
            int secondElementPosition = position + ((isFromTop) ? (1) : (-1));
            long topDate = calls.get(position).timestamp;
            long secondDate = calls.get(secondElementPosition).timestamp;
            toggleVisibility = DateTagDecoration.isDifferentDay(calls.size(), position, isFromTop, topDate, secondDate);
        }
        return toggleVisibility;
    }

    @Override
    public int getItemCount() {
        if (calls != null) {
            return calls.size();
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(final CallViewHolder holder, int position) {
        final RelativeLayout itemLayout = holder.itemLayout;
        final Drawable background = holder.defaultBackground;
        // Rows are recycled, so both branches are needed: a reused view that last showed a
        // selected row must get its default background back.
        if (selectedItems.get(position)) {
            itemLayout.setBackgroundColor(selectionColor);
        } else {
            itemLayout.setBackground(background);
        }
        holder.dateText.setText(MessageFormatter.formatFullDate(context, this.calls.get(position).timestamp));
        // A duration of zero or less shows the didnt_connect text instead of an elapsed time.
        if (this.calls.get(position).call_duration > 0) {
            holder.durationText.setText(MessageFormatter.formatElapsed(this.calls.get(position).call_duration));
        } else {
            holder.durationText.setText(R.string.didnt_connect);
        }
        // Type 0 puts a phone icon at the right end of the duration text; any other type puts a
        // video icon there.
        if (this.calls.get(position).type == 0)
            holder.durationText.setCompoundDrawablesWithIntrinsicBounds(null, null, androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_phone_fg), null);
        else
            holder.durationText.setCompoundDrawablesWithIntrinsicBounds(null, null, androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_video_fg), null);

        // Index 2 is the right-hand slot in the left, top, right, bottom order used just above,
        // where the call-type icon sits.
        MessageFormatter.applyCompoundTint(new WeakReference<>(holder.durationText), 2, androidx.core.content.ContextCompat.getColor(context, R.color.colorAccent));

        Object[] callStyle = resolveCallStyle(this.calls.get(position).call_isoffering, this.calls.get(position).type, this.calls.get(position).call_status);

        com.bumptech.glide.Glide.with(context).load((Integer) callStyle[0]).into(holder.bubbleImage);
        // A zero resource id skips tinting; otherwise SRC_IN tints the icon so that only its shape
        // takes the colour.
        if ((Integer) callStyle[1] != 0)
            holder.bubbleImage.setColorFilter(androidx.core.content.ContextCompat.getColor(context, (Integer) callStyle[1]), PorterDuff.Mode.SRC_IN);

        holder.lastCallText.setText((Integer) callStyle[2]);
        if ((Integer) callStyle[3] != 0)
            holder.lastCallText.setTextColor(androidx.core.content.ContextCompat.getColor(context, (Integer) callStyle[3]));

        // In selection mode a click toggles this row. Deselecting the last row finishes the action
        // mode, whose callback then clears the state and rebinds. Outside selection mode the click
        // passes the call and its position to clickHandler, if one is set.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (inSelectionMode) {
                    if (selectedItems.get(position)) {
                        selectedItems.delete(position);
                        itemLayout.setBackground(background);
                        if (selectedItems.size() == 0) {
                            inSelectionMode = false;
                            TabbedActivity.actionMode.finish();
                        }
                    } else {
                        selectedItems.put(position, true);
                        itemLayout.setBackgroundColor(selectionColor);
                    }
                    if (TabbedActivity.actionMode != null) {
                        // The title shows the running count, for example "3 Selected".
                        TabbedActivity.actionMode.setTitle(selectedItems.size() + " Selected");
                    }
                } else if (CallListAdapter2.this.clickHandler != null) {
                    CallListAdapter2.this.clickHandler.accept(CallListAdapter2.this.calls.get(position), position);
                }
            }
        });

        holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {

            // Used by the first long click and by later ones. It calls setTitle on
            // TabbedActivity.actionMode without a null check, so the mode must already exist.
            public void toggleSelection() {
                inSelectionMode = true;
                if (selectedItems.get(position)) {
                    selectedItems.delete(position);
                    itemLayout.setBackground(background);
                } else {
                    selectedItems.put(position, true);
                    itemLayout.setBackgroundColor(Color.parseColor("#30000000"));
                }
                TabbedActivity.actionMode.setTitle(selectedItems.size() + " Selected");
                onSelectionChanged();
                if (selectedItems.size() == 0) {
                    inSelectionMode = false;
                    TabbedActivity.actionMode.finish();
                }

            }

            @Override
            public boolean onLongClick(View view) {
                if (!inSelectionMode) {
                    // The mode is started and stored before toggleSelection runs, because
                    // toggleSelection uses TabbedActivity.actionMode at once.
                    TabbedActivity.actionMode = view.startActionMode(actionModeCallback);
                    toggleSelection();
                } else {
                    toggleSelection();
                }
                // Returning true consumes the long press so the plain click listener does not also
                // fire.
                return true;
            }

        });


    }

    /**
     * Called after every long-click toggle, but not after toggles from plain clicks; its body is
     * empty.
     */
    void onSelectionChanged() {

    }


    @Override
    public CallViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_call_user_list_view, parent, false);
        return new CallViewHolder(view);
    }

    /**
     * Holds the row's views. defaultBackground is the row layout's background as inflated and is
     * used to restore a row after it is deselected.
     */
    public static class CallViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout itemLayout;
        public Drawable defaultBackground = null;
        public TextView dateText;
        public TextView durationText;
        public TextView lastCallText;
        ImageView bubbleImage;

        public CallViewHolder(View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.singleCallItem);
            if (defaultBackground == null) {
                defaultBackground = itemLayout.getBackground();
            }
            this.dateText = itemView.findViewById(R.id.call_date);
            this.durationText = itemView.findViewById(R.id.call_duration);
            this.lastCallText = itemView.findViewById(R.id.lastCallText);
            this.bubbleImage = itemView.findViewById(R.id.imageBubble);
        }
    }
}
