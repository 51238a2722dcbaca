/*
 * Binds a list of UserWholeData rows to single_contact_view rows in a RecyclerView, covering
 * people, groups and channels, a feed-seen mode, and a multi-select mode for groups. Rows without
 * a user_name show a spinner and fetch the user through UserDataManager. The result listener
 * merges the data into the row and rebinds it by position. items is the shown list, and allItems
 * is a snapshot taken at construction that contactFilter searches by name, copying matches back
 * into items. Selection lives in selectedItems keyed by user_id and drives highlighting,
 * SelectionListener and the snackbar, while follow buttons use FollowClickListener, whose
 * callbacks update the bound item's followType.
 */
package com.welvivia.aroundme.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserContactData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.callbacks.GenericListener;
import com.welvivia.aroundme.OtherClasses.callbacks.UserUtils;
import com.welvivia.aroundme.OtherClasses.callbacks.UserWholeListener;
import com.welvivia.aroundme.Profile_Activity;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.Views.UserNameTextView;
import com.welvivia.aroundme.contacts.ContactViewHolder;
import com.welvivia.aroundme.data.UserDataManager;
import com.welvivia.aroundme.util.ByteUtils;
import com.welvivia.aroundme.util.MessageFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import com.welvivia.aroundme.MainServiceThread;
import com.welvivia.aroundme.OtherClasses.callbacks.StringListener;

public class ContactListAdapter extends RecyclerView.Adapter<ContactViewHolder> implements Filterable
{
    /**
     * Snapshot of the constructor's list; the filter always searches this, so later changes to
     * items or a setItems call do not reach it.
     */
    public ArrayList<UserWholeData> allItems;
    /**
     * The list the RecyclerView shows; it is the same object the caller passed in, so filtering
     * clears and refills the caller's list.
     */
    public ArrayList<UserWholeData> items;
    /**
     * Selected rows keyed by user_id; clicking a row whose key is already present removes it
     * rather than storing it twice.
     */
    public HashMap<String,UserWholeData> selectedItems;
    /**
     * When true the follow button stays hidden on every non-own row, though its state and click
     * listener are still set unless groupMode is on.
     */
    boolean hideFollowButton = true;
    /**
     * In group mode the follow button is always hidden, rows are greyed by applyGroupRestrictions,
     * and only in this mode can a click add a selection.
     */
    boolean groupMode = false;
    boolean selectionMode = false;
    /**
     * Decides whether the own row shows the space message over up to 5 lines or the user's status
     * over up to 2.
     */
    boolean showSpaceMessage = true;
    /**
     * Feed mode skips the own-row, follow, type-label and selection logic and binds rows through
     * bindFeedItem instead.
     */
    boolean feedMode = false;
    SelectionListener selectionListener;
    GenericListener itemClickCallback;
    AdapterView.OnItemClickListener itemClickListener;
    Activity activity;
    com.bumptech.glide.RequestManager glideRequests;
    /**
     * Created on the first non-empty updateSelectionSnackbar call and kept until the selection
     * empties.
     */
    Snackbar selectionSnackbar;
    private Filter contactFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            // Runs on the Filter's worker thread and only reads allItems, building a new list so
            // items is untouched until publishResults.
            ArrayList<UserWholeData> filteredList = new ArrayList<>();
            if (constraint == null || constraint.length() == 0)
            {
                filteredList.addAll(allItems);
            }
            else
            {
                // Matching is a case-insensitive substring test on the trimmed pattern: "  Ann "
                // becomes "ann" and keeps "Joanna"; rows with a null user_name never match a
                // non-empty pattern.
                String filterPattern = constraint.toString().toLowerCase().trim();
                for (UserWholeData item : allItems)
                    if (item.user_name != null && item.user_name.toLowerCase().contains(filterPattern))
                        filteredList.add(item);
            }

            FilterResults results = new FilterResults();
            results.values = filteredList;

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            // Runs on the main thread; items is cleared in place instead of replaced, so anyone
            // holding the list passed to the constructor sees the filtered contents.
            items.clear();
            items.addAll((ArrayList<UserWholeData>) results.values);
            notifyDataSetChanged();
        }
    };

    public ContactListAdapter(Activity activity, ArrayList<UserWholeData> contactItems, boolean hideFollowButton, boolean groupMode, boolean selectionMode, AdapterView.OnItemClickListener itemClickListener)
    {
        this.activity = activity;
        glideRequests = com.bumptech.glide.Glide.with(activity);
        this.items = contactItems;
        this.allItems=new ArrayList<>(items);
        this.selectedItems=new HashMap<>();
        this.groupMode = groupMode;
        this.selectionMode = selectionMode;
        this.itemClickListener = itemClickListener;
        this.hideFollowButton = hideFollowButton;
        // Stable ids are turned on here, so getItemId must keep returning the same id for a row
        // across rebinds.
        setHasStableIds(true);
    }

    /**
     * Greys every given view when a row of type 16 has groupAdmin 0 or no member status, or a row
     * of type 15 has no member status, and writes the reason into statusTextView. For example,
     * type 16 with groupAdmin 1 and a null memberStatusId is greyed with "Not a member", while
     * type 16 with groupAdmin 0 reads "You are not an admin". Nothing is undone when the test
     * fails.
     */
    public static void applyGroupRestrictions(int contactType, String memberStatusId, int groupAdmin, UserNameTextView statusTextView, UserNameTextView... textViewsToColor)
    {
        for (TextView textView : textViewsToColor)
            if ((contactType== 16 && (groupAdmin==0 || memberStatusId==null)) || (contactType==15 && memberStatusId==null)) { // Not an admin or not a member
                textView.setTextColor(androidx.core.content.ContextCompat.getColor(textView.getContext(), R.color.grey_500));
                if (statusTextView != null)
                {
                    if (contactType == 16 && groupAdmin==0)
                        statusTextView.setText("You are not an admin");
                    else
                        statusTextView.setText("Not a member");
                }
            }
    }

    /**
     * Greys the given views when UserDataManager.isBlockTypeNone says the block type is blocked. It
     * never restores a color.
     */
    public static void applyBlockColors(int blockType, UserNameTextView... textViewsToColor)
    {
        for (TextView textView : textViewsToColor)
            if (!UserDataManager.isBlockTypeNone(blockType))
                textView.setTextColor(androidx.core.content.ContextCompat.getColor(textView.getContext(), R.color.grey_500));
    }

    /**
     * Calls restoreDefaults on each view; the bind paths call this before the greying helpers so
     * those run last on recycled views.
     */
    public static void refreshNames(UserNameTextView... userNameTextViews)
    {
        for (UserNameTextView userNameTextView : userNameTextViews)
            userNameTextView.restoreDefaults();
    }

    // Set button text based on status
    public static void setFollowButtonState(TextView followButton, Integer followType)
    {
        // The activated flag is what FollowClickListener reads: null, 0, 3 or any unknown value
        // leave the button activated so a click follows, and only followType 1 turns it off so a
        // click unfollows. For example, 3 shows "Requested" and stays activated.
        if (followType == null || followType == 0) { // not following
            followButton.setText("Follow");
            followButton.setActivated(true);
        } else if (followType == 1) { // User is being followed
            followButton.setText("Following");
            followButton.setActivated(false);
        } else if (followType == 3) { // User follow is requested
            followButton.setText("Requested");
            followButton.setActivated(true);
        } else
        { // Any other state
            followButton.setText("Follow");
            followButton.setActivated(true);
        }
    }

    /**
     * Uses the same test as applyGroupRestrictions, so a greyed group or channel row can never be
     * added to selectedItems; rows of other types are always selectable.
     */
    boolean canSelect(UserWholeData contactItem)
    {
        return !((contactItem.type == 16 && (contactItem.groupAdmin == 0 || contactItem.groupMemberStatusId == null)) ||
                (contactItem.type == 15 && contactItem.groupMemberStatusId == null));
    }

    @Override
    public Filter getFilter()
    {
        return contactFilter;
    }

    @Override
    public int getItemCount()
    {
        if (items != null)
            return items.size();
        return 0;
    }

    @Override
    public long getItemId(int position)
    {
        // The id comes from the feed entry's userId when feedSeenData exists, otherwise from
        // user_id, and is read by ByteUtils.readLong from the id string's bytes at offset 0, so
        // the same user keeps the same id across rebinds.
        UserWholeData contact=items.get(position);
        String userId=contact.feedSeenData!=null?contact.feedSeenData.userId:contact.user_id;
        if(userId==null)
            return System.identityHashCode(contact); //object-based id when the contact has none
        return ByteUtils.readLong(userId.getBytes(), 0);
    }

    void bindFeedItem(ContactViewHolder holder, final int position)
    {
        // Expects feedSeenData to be non-null; the status line shows the seen timestamp as
        // relative time and the follow button is always hidden.
        holder.contactStatus.setText(MessageFormatter.formatRelativeTime(activity,items.get(position).feedSeenData.timestamp));
        holder.followHandle.setVisibility(View.GONE);
        refreshNames(holder.contactName, holder.contactStatus, holder.onlineStatus);
        holder.contactName.setNameByType(items.get(position).type, items.get(position).user_name);
        applyBlockColors(items.get(position).blockType, holder.contactName, holder.contactStatus, holder.onlineStatus);

        // Only feedReaction 1 shows the "Liked" badge; any other value hides onlineStatus.
        if(items.get(position).feedSeenData.feedReaction== 1)
        {
            holder.onlineStatus.setPadding(15,5,15,5);
            holder.onlineStatus.setVisibility(View.VISIBLE);
            holder.onlineStatus.setBackgroundResource(R.drawable.material_bg_button_primary);
            holder.onlineStatus.setCompoundDrawables(null,null, androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.ic_thumbs_up_outline_fg),null);
            holder.onlineStatus.setTextColor(androidx.core.content.ContextCompat.getColor(activity,R.color.colorSecondary));
            holder.onlineStatus.setText("Liked");
            holder.onlineStatus.setActivated(true);
        }
        else
            holder.onlineStatus.setVisibility(View.GONE);

        holder.contactLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(position>=items.size()) //the position may be stale after the list changed
                    return;
                Intent profile_intent = new Intent(activity, Profile_Activity.class);
                profile_intent.putExtra("userid", items.get(position).user_id);
                activity.startActivity(profile_intent);
            }
        });
    }

    @Override
    public void onBindViewHolder(final ContactViewHolder holder, final int position)
    {
        // user is captured here so the listeners below update this object even if the list later
        // holds something else at this position.
        final UserWholeData user=items.get(position);
        if(items.get(position).user_name==null) //contact still not loaded
        {
            final String user_id;

            // Show loading
            holder.loadingProgress.setVisibility(View.VISIBLE);
            holder.contactName.setVisibility(View.INVISIBLE);
            holder.contactImage.setVisibility(View.INVISIBLE);
            holder.selectionTick.setVisibility(View.GONE);
            holder.contactStatus.setVisibility(View.INVISIBLE);
            holder.followHandle.setVisibility(View.INVISIBLE);
            holder.onlineStatus.setVisibility(View.INVISIBLE);

            // The fetch id prefers the feed entry's userId over user_id; with neither present the
            // row stays in its loading state and no fetch starts.
            if(items.get(position).feedSeenData!=null)
                user_id=items.get(position).feedSeenData.userId;
            else if(items.get(position).user_id!=null)
                user_id=items.get(position).user_id;
            else
                return;
            // feedSeenData.userId can itself be null, in which case the row also stays loading.
            if (user_id != null)
            {
                final String fetchId=user_id;
                // The listener is kept in the item view's tag. Its callback ignores results after
                // the activity finishes, for a position past the list end, or for another user's
                // id, and otherwise merges the fetched data and rebinds the row.
                holder.itemView.setTag(new UserWholeListener()
                {
                    @Override
                    public void onUserUpdated(UserWholeData localUser)
                    {
                        if(activity.isFinishing() || position>=items.size() || !fetchId.equals(localUser.user_id))
                            return;
                        user.updateFetchedContactData(localUser);
                        notifyItemChanged(position);
                    }

                    @Override
                    public void onUserLoaded(UserWholeData localContact)
                    {
                        UserUtils.updateUser(this,localContact);
                    }
                });
                // followUser receives the tagged listener, so the fetch result comes back through
                // the checks above.
                UserDataManager.followUser(activity,user_id,null,null,((UserWholeListener) holder.itemView.getTag()));
            }
            return;
        }

        // Show the default
        holder.loadingProgress.setVisibility(View.GONE);
        holder.contactName.setVisibility(View.VISIBLE);
        holder.contactImage.setVisibility(View.VISIBLE);
        holder.contactStatus.setVisibility(View.VISIBLE);

        final RelativeLayout contactLayout=holder.contactLayout;
        Drawable defaultBackground=holder.defaultBackground;

        // Highlight selected contacts
        if (selectedItems.containsKey(items.get(position).user_id))
        {
            contactLayout.setBackgroundColor(Color.parseColor("#20000000"));
            holder.selectionTick.setVisibility(View.VISIBLE);
        }
        else
        {
            // Restoring the holder's saved background matters because a recycled view may still
            // carry the selection colour.
            contactLayout.setBackground(defaultBackground);
            holder.selectionTick.setVisibility(View.GONE);
        }

        // Setting avatar
        UserDataManager.loadUserAvatar(glideRequests, holder.contactImage,items.get(position),!feedMode);

        // Feed rows end here after bindFeedItem; the own-row, status, follow, type-label and
        // selection-click code below does not run for them.
        if(feedMode)
        {
            bindFeedItem(holder,position);
            return;
        }
        // Own row reads "You". user_id must be non-null on every loaded non-feed row.
        if (items.get(position).user_id.equals(TabbedActivity.getFirebaseUser().getUid()))
        {
            holder.contactName.setText(R.string.chat_you);
            if (showSpaceMessage)
            {
                holder.contactStatus.setText(R.string.this_is_your_space_message);
                holder.contactStatus.setMaxLines(5);
            }
            else
            {
                holder.contactStatus.setText(items.get(position).status);
                holder.contactStatus.setMaxLines(2);
            }
            holder.followHandle.setVisibility(View.GONE);
        }
        else
        {
            // holder.callback is what the stale-refresh listener below forwards to; onViewRecycled
            // nulls it so a result arriving after the view was reused is dropped.
            holder.callback = new UserWholeListener()
            {
                @Override
                public void onUserUpdated(UserWholeData localUser)
                {
                    if(activity.isFinishing() || position>=items.size() || !user.user_id.equals(localUser.user_id))
                        return;
                    user.updateFetchedContactData(localUser);
                    notifyItemChanged(position);
                }

                @Override
                public void onUserLoaded(UserWholeData localContact)
                {
                    UserUtils.updateUser(this,localContact);
                }
            };
            // Update stale user information (if required)
            UserDataManager.refreshUserIfStale(activity, items.get(position), 5,new UserWholeListener(){

                @Override
                public void onUserUpdated(UserWholeData localUser)
                {
                    // The field is read when the result arrives rather than when the listener is
                    // built, which is what lets a recycled holder stop receiving updates.
                    UserWholeListener userWholeListener=holder.callback;
                    if(userWholeListener!=null)
                        userWholeListener.onUserUpdated(localUser);
                }

                @Override
                public void onUserLoaded(UserWholeData localContact)
                {
                    UserUtils.updateUser(this,localContact);
                }
            });

            // Show the status
            if (UserDataManager.isFollowAllowed(items.get(position).privs.priv_profile_status,items.get(position).remoteContact))
            {
                // A missing status or the literal text "null" falls back to the default status
                // string; when the privacy check fails the line is left empty instead.
                String userStatus = items.get(position).status;
                if (userStatus == null || userStatus.equals("null")) userStatus = activity.getString(R.string.default_user_status);

                holder.contactStatus.setText(userStatus);
            }
            else
            {
                holder.contactStatus.setText("");
            }
            holder.contactStatus.setMaxLines(2);

            String userImageUrl=items.get(position).img_url;
            // Types 15 and 16 never get a follow button, and neither does any row while
            // hideFollowButton is set.
            if (hideFollowButton || items.get(position).type == 16 || items.get(position).type== 15)
                holder.followHandle.setVisibility(View.GONE);
            else
                holder.followHandle.setVisibility(View.VISIBLE);

            // Show the proper follow button state
            if (groupMode)
                holder.followHandle.setVisibility(View.GONE);
            else
            {
                // Outside group mode the state and click listener are set even when the button was
                // hidden just above; the listener captures this position and its item.
                setFollowButtonState(holder.followHandle, items.get(position).followType);

                // Follow or unfollow when the follow button is clicked
                holder.followHandle.setOnClickListener(new FollowClickListener(this,holder,position));
            }

            // Names and colours are reset before greying, so a recycled view that was greyed for
            // another row starts from its defaults.
            refreshNames(holder.contactName,holder.contactStatus,holder.onlineStatus);
            // Grey out groups and channels where the user is not a member or admin
            if(groupMode)
                applyGroupRestrictions(items.get(position).type,items.get(position).groupMemberStatusId,items.get(position).groupAdmin,holder.contactStatus,holder.contactName, holder.contactStatus, holder.onlineStatus);
            // Set the contact name
            holder.contactName.setNameWithStyle(items.get(position).type, null, items.get(position).user_name, true);
            // Block greying runs after the name is set, so a blocked row ends up grey even in
            // group mode.
            applyBlockColors(items.get(position).blockType, holder.contactName, holder.contactStatus, holder.onlineStatus);
        }

        // Show the type label only for types 14 and above
        if (items.get(position).type < 14) holder.onlineStatus.setVisibility(View.GONE);
        else
        {
            // Any type of 14 or above gets a visible label with its drawables cleared; only 15 and
            // 16 set text, so other such types keep the text the view already had.
            holder.onlineStatus.setVisibility(View.VISIBLE);
            holder.onlineStatus.setCompoundDrawables(null,null,null,null);

            if (items.get(position).type== 15) holder.onlineStatus.setText("GROUP");
            else if (items.get(position).type == 16) holder.onlineStatus.setText("CHANNEL");
        }

        holder.contactLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The row is re-read by the position captured at bind time, guarded against a
                // shrunken list.
                if(position>=items.size()) //the position may be stale after the list changed
                    return;
                UserWholeData seenItem =items.get(position);
                String userId= seenItem.user_id;

                // In selection mode a selected row is always deselected, but a new selection needs
                // both groupMode and canSelect; the listener is told after every such click, even
                // when nothing changed.
                if(selectionMode)
                {
                    if (selectedItems.containsKey(userId))
                    {
                        selectedItems.remove(userId);
                        notifyItemChanged(position);
                    }
                    else if (groupMode && canSelect(items.get(position)))
                    {
                        selectedItems.put(userId, seenItem);
                        notifyItemChanged(position);
                    }

                    if (selectionListener != null)
                        selectionListener.onSelectionChanged(selectedItems);
                }
                else
                {
                    // itemClickCallback is used only outside selection mode.
                    if(itemClickCallback!=null)
                        itemClickCallback.accept(items.get(position),position);
                }
                // itemClickListener fires on every click in both modes, with a null parent view
                // and an id of 0.
                if (itemClickListener != null)
                    itemClickListener.onItemClick(null, holder.contactLayout, position, 0);
            }
        });
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // A single layout serves every row; viewType is ignored.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_contact_view, parent, false);
        return new ContactViewHolder(view);
    }

    @Override
    public void onViewRecycled(ContactViewHolder holder)
    {
        super.onViewRecycled(holder);
        // Nulling holder.callback stops the stale-refresh listener from forwarding into this
        // holder; the tag and both click listeners are cleared so the recycled view holds no
        // reference to the old row.
        holder.itemView.setTag(null);
        holder.callback=null;
        holder.contactLayout.setOnClickListener(null);
        holder.followHandle.setOnClickListener(null);
    }

    public void setFeedMode(boolean feedMode)
    {
        // Affects rows bound afterwards; rows already on screen keep their layout until rebound.
        this.feedMode = feedMode;
    }

    public void setSelectionListener(SelectionListener listener)
    {
        this.selectionListener = listener;
    }

    public void setShowSpaceMessage(boolean showSpaceMessage)
    {
        this.showSpaceMessage = showSpaceMessage;
    }

    public void setItemClickCallback(GenericListener itemClickListener)
    {
        itemClickCallback = itemClickListener;
    }

    public void updateSelectionSnackbar(View relativeLayout)
    {
        // Names are joined with ", " in the map's iteration order, so selections A and B give "A,
        // B" or "B, A"; the first entry is the one where i still equals size-1 and gets no
        // separator.
        if(selectedItems.size()>0)
        {
            String allSelectedUsersConcat="";
            int i=selectedItems.size()-1;

            for(Map.Entry<String,UserWholeData> item : selectedItems.entrySet())
            {
                UserContactData contactItem=item.getValue();
                if(i==selectedItems.size()-1)
                    allSelectedUsersConcat=allSelectedUsersConcat+contactItem.user_name;
                else
                    allSelectedUsersConcat=allSelectedUsersConcat+", "+contactItem.user_name;
                i--;
            }

            // One indefinite snackbar is shown on the first non-empty call and only its text
            // changes afterwards, so relativeLayout matters only on that first call.
            if(selectionSnackbar==null)
            {
                selectionSnackbar=Snackbar.make(relativeLayout,allSelectedUsersConcat,Snackbar.LENGTH_INDEFINITE);
                selectionSnackbar.show();
            }
            else
                selectionSnackbar.setText(allSelectedUsersConcat);
        }
        else
        {
            // An empty selection dismisses the snackbar and forgets it, so the next selection
            // creates a new one.
            if(selectionSnackbar!=null)
            {
                selectionSnackbar.dismiss();
                selectionSnackbar=null;
            }
        }
    }

    public void setItems(ArrayList<UserWholeData> items)
    {
        // Replaces the shown list without touching allItems and without notifying the
        // RecyclerView.
        this.items = items;
    }

    /**
     * onSelectionChanged receives the live selectedItems map, not a copy.
     */
    public interface  SelectionListener
    {
        void onSelectionChanged(HashMap<String,UserWholeData> selectedItems);
    }

    /**
     * Chooses follow or unfollow from the button's activated state, for the row position captured at
     * bind time. The result callback updates that row and redraws the holder while it still shows
     * it.
     */
    static class FollowClickListener implements View.OnClickListener
    {
        final ContactListAdapter adapter;
        final ContactViewHolder holder;
        final int position;
        /**
         * The row object at construction time, kept so applyFollowType updates it even if the list
         * changes.
         */
        final UserWholeData item;

        FollowClickListener(ContactListAdapter contactListAdapter, ContactViewHolder contactViewHolder, int index)
        {
            adapter = contactListAdapter;
            holder = contactViewHolder;
            position = index;
            item = contactListAdapter.items.get(index);
        }

        /**
         * Parses the callback text as an integer followType and stores it on the captured item.
         * The button is redrawn only while the holder is still bound and shows that same object,
         * checked by identity, so a reused holder is not overwritten.
         */
        private void applyFollowType(String output)
        {
            item.followType = Integer.parseInt(output);
            int current = holder.getAdapterPosition();
            if (current != RecyclerView.NO_POSITION && current < adapter.items.size() && adapter.items.get(current) == item)
                ContactListAdapter.setFollowButtonState(holder.followHandle, item.followType);
        }

        @Override
        public void onClick(View v)
        {
            // Which service call runs depends only on isActivated, as set by setFollowButtonState;
            // the user id and followType are read from items at the captured position at click
            // time.
            if (holder.followHandle.isActivated()) // Button shows Follow or Requested
                MainServiceThread.followUser(adapter.activity, adapter.items.get(position).user_id, new UnfollowCallback(this));
            else
            { // Button shows Following
                MainServiceThread.unfollowUser(adapter.activity, adapter.items.get(position).followType,adapter.items.get(position).user_id,new FollowCallback(this));
            }
        }
    }

    /**
     * Returns early once the activity is finishing; otherwise it hands the result text to
     * applyFollowType.
     */
    static class FollowCallback implements StringListener
    {
        final FollowClickListener listener;

        FollowCallback(FollowClickListener clickListener)
        {
            listener = clickListener;
        }

        @Override
        public void onStringSelected(String output)
        {
            if(listener.adapter.activity.isFinishing())
                return;
            listener.applyFollowType(output);
        }
    }

    /**
     * Does the same as FollowCallback; onClick passes this one to followUser.
     */
    static class UnfollowCallback implements StringListener
    {
        final FollowClickListener listener;

        UnfollowCallback(FollowClickListener clickListener)
        {
            listener = clickListener;
        }

        @Override
        public void onStringSelected(String output)
        {
            if(listener.adapter.activity.isFinishing())
                return;
            listener.applyFollowType(output);
        }
    }
}
