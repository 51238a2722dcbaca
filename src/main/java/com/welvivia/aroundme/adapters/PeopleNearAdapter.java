/*
 * Binds nearby people (PeopleNearData) to cards laid out by a FanLayoutManager. Each bind sets the
 * card color, name, distance from the static sourceLocation, avatar and follow button, and
 * attaches FollowClickListener for that row. A click on the fan's selected card opens its context
 * menu, and other clicks switch the fan's selection. A stale-user refresh updates the row and
 * rebinds it only if the same user is still at that position.
 */
package com.welvivia.aroundme.adapters;

import android.content.Context;
import android.location.Location;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.cleveroad.fanlayoutmanager.FanLayoutManager;
import com.welvivia.aroundme.OtherClasses.DataTypes.PeopleNearData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserContactData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.callbacks.UserUtils;
import com.welvivia.aroundme.OtherClasses.callbacks.UserWholeListener;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.Views.UserNameTextView;
import com.welvivia.aroundme.data.UserDataManager;
import com.welvivia.aroundme.util.MessageFormatter;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.util.ArrayList;

/**
 * Cards for nearby people shown in a fan layout. The adapter is also the context menu listener for
 * every card, so the menu stores the position of the card's holder in the static
 * contextMenuPosition.
 */
public class PeopleNearAdapter  extends RecyclerView.Adapter<PeopleNearAdapter.PeopleNearViewHolder> implements View.OnCreateContextMenuListener{
    public ArrayList<PeopleNearData> people;
    /**
     * Static and shared across instances. onCreateContextMenu() sets it from the card's holder
     * and indexes people with it. It is -1 until a card is opened.
     */
    public static int contextMenuPosition = -1;
    FanLayoutManager fanLayoutManager;
    /**
     * Static. Only reset to -1 here, on the switchItem branch of a card click.
     */
    public static int lastSelectedPosition = -1;
    RecyclerView recyclerView;
    com.bumptech.glide.RequestManager mainGlideInstance ;
    Context context;
    /**
     * Static, and replaced by a new empty Location each time an adapter is built. Every bind
     * measures distance from it.
     */
    public static Location sourceLocation;
    /**
     * One instance reused for all rows. Each bind overwrites its coordinates before distanceTo.
     */
    Location destinationLocation;

    public PeopleNearAdapter(Context con, ArrayList<PeopleNearData> list, RecyclerView recyclerView, FanLayoutManager fanLayoutManager){
        this.recyclerView = recyclerView;
        this.fanLayoutManager = fanLayoutManager;
        context = con;
        mainGlideInstance = com.bumptech.glide.Glide.with(con);
        people = list;
        sourceLocation = new Location("source");
        destinationLocation = new Location("destination");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Cleared first so the menu never keeps items from an earlier opening.
        menu.clear();
        RecyclerView.ViewHolder cardHolder = recyclerView.findContainingViewHolder(v);
        // This overwrites any value set by the click handler. Out of range or NO_POSITION (-1)
        // returns early with an empty menu.
        contextMenuPosition = cardHolder != null ? cardHolder.getAdapterPosition() : RecyclerView.NO_POSITION;
        if (contextMenuPosition < 0 || contextMenuPosition >= people.size())
            return;
        MenuInflater inflater = new MenuInflater(context);
        inflater.inflate(R.menu.people_nearby_menu,menu);

        // follow types 1 and 3 mean the user is already followed
        if (people.get(contextMenuPosition).userData.followType == 1
                || people.get(contextMenuPosition).userData.followType == 3)
            menu.findItem(R.id.action_follow_user).setTitle(R.string.unfollow);
        else
            menu.findItem(R.id.action_follow_user).setTitle(R.string.follow);

        // Type 3 hides the follow item whatever the follow state.
        if (people.get(contextMenuPosition).userData.type == 3)
            menu.findItem(R.id.action_follow_user).setVisible(false);
    }

    public class PeopleNearViewHolder extends RecyclerView.ViewHolder {
        public CircularImageView avatarView;
        public UserNameTextView nameView;
        public TextView distanceView;
        TextView followButton;
        public CardView cardView;

        public PeopleNearViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.peopleNearProfileName);
            distanceView = view.findViewById(R.id.peopleNearProfileDistance);
            // Tinting happens once per holder, not on each bind.
            MessageFormatter.tintCompoundDrawable(distanceView.getContext(), distanceView, 0, R.color.colorAccent);
            avatarView = view.findViewById(R.id.peopleNearProfileImage);
            followButton = view.findViewById(R.id.followHandle);
            cardView = view.findViewById(R.id.clickableArea);
        }
    }

    @Override
    public void onBindViewHolder(PeopleNearViewHolder holder, final int position)
    {
        // Even positions are white and odd ones grey_50, e.g. position 3 is grey.
        holder.cardView.setCardBackgroundColor(androidx.core.content.ContextCompat.getColor(context,(position % 2 == 0) ? R.color.white : R.color.grey_50));
        // Every card uses the adapter itself as its context menu listener.
        holder.cardView.setOnCreateContextMenuListener(this);

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click on the card whose position equals getSelectedItemPosition() opens the context menu. Any other
                // click goes to switchItem().
                if(fanLayoutManager.getSelectedItemPosition() == position)
                {
                    contextMenuPosition = position;
                    if (position >= 0 && position < people.size())
                        v.showContextMenu();
                }
                else
                {
                    // When getSelectedItemPosition() is non-negative, switchItem() gets that index rather than the clicked
                    // position.
                    if(fanLayoutManager.getSelectedItemPosition() >= 0)
                    {
                        fanLayoutManager.switchItem(recyclerView, fanLayoutManager.getSelectedItemPosition());
                    }
                    else
                    {
                        fanLayoutManager.switchItem(recyclerView, position);

                        lastSelectedPosition = -1;

                        // refresh the contact type from the stored contact
                        UserContactData data = UserDataManager.getUserById(context,people.get(position).userData.user_id);
                        if(data != null)
                        {
                            people.get(position).userData.type = data.type;
                        }
                    }
                }
            }
        });

        holder.nameView.setName(people.get(position).userData.type, null, people.get(position).userData.user_name);

        destinationLocation.setLatitude(people.get(position).userData.latitude);
        destinationLocation.setLongitude(people.get(position).userData.longitude);
        // distanceTo returns meters, which formatDistance turns into display text.
        holder.distanceView.setText(MessageFormatter.formatDistance(context,sourceLocation.distanceTo(destinationLocation)));

        UserDataManager.loadUserAvatar(mainGlideInstance, holder.avatarView,people.get(position).userData, false);

        ContactListAdapter.setFollowButtonState(holder.followButton, people.get(position).userData.followType);
        // The listener keeps the holder and position so its callbacks can update this row's
        // followType and button.
        holder.followButton.setOnClickListener(new FollowClickListener(this,holder,position));

        UserDataManager.refreshUserIfStale(context, people.get(position).userData, 15, new UserWholeListener() {
            @Override
            public void onUserUpdated(UserWholeData data) {
                //recheck user id matching
                if(position < people.size() && people.get(position).userData.user_id.equals(data.user_id)) {
                    // position is captured at bind time. The size and id check keeps data from
                    // landing on a different user after the list changes, and only that single
                    // item is rebound.
                    people.get(position).userData.updateFetchedContactData(data);
                    notifyItemChanged(position);
                }
            }

            @Override
            public void onUserLoaded(UserWholeData userWholeData) {
                // Passes this listener and the loaded data on to UserUtils.updateUser.
                UserUtils.updateUser(this,userWholeData);

            }
        });

    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        int size = 0;
        if(people != null)
            size = people.size();
        return size;
    }

    @Override
    public PeopleNearViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View v = layoutInflater.inflate(R.layout.single_people_near, parent, false);
        return new PeopleNearViewHolder(v);
    }

}
