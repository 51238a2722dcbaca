/*
 * Shows a list of profile cards, each with an avatar, a name, a status and a follow button.
 * onViewAttachedToWindow sets each card to about three quarters of the screen width, or to the
 * full width when there is at most one profile. A click opens Profile_Activity for that user. A
 * long click records the position in the static selectedPosition and opens the context menu this
 * adapter inflates. The follow button sends a follow or unfollow request through
 * MainServiceThread, and the reply callback stores the returned follow type and redraws the
 * button.
 */
package com.welvivia.aroundme.adapters;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.Profile_Activity;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.Views.UserNameTextView;
import com.welvivia.aroundme.data.UserDataManager;

import java.util.ArrayList;
import android.app.Activity;
import com.welvivia.aroundme.MainServiceThread;
import com.welvivia.aroundme.OtherClasses.callbacks.StringListener;

public class TrendingProfilesAdapter extends RecyclerView.Adapter<TrendingProfilesAdapter.ProfileViewHolder> implements View.OnCreateContextMenuListener {

    /**
     * Position of the last long-pressed card; it is static, so all instances share it, and it
     * stays -1 until a card is pressed.
     */
    public static int selectedPosition = -1;
    int itemWidth = 0;
    Context context;
    com.bumptech.glide.RequestManager requestManager;
    public ArrayList<UserWholeData> profiles;
    DisplayMetrics displayMetrics;

    /**
     * The sizing fields are filled only when recyclerView is non-null, and onViewAttachedToWindow
     * reads them.
     */
    public TrendingProfilesAdapter(Context context, ArrayList<UserWholeData> profiles, RecyclerView recyclerView) {
        this.context = context;
        this.profiles = profiles;
        requestManager = com.bumptech.glide.Glide.with(this.context);

        if (recyclerView == null) {
            return;
        }

        displayMetrics = context.getResources().getDisplayMetrics();
        int displayWidth = displayMetrics.widthPixels;

        // Example: a display 1080 px wide gives (int) 820.8 = 820 px per card.
        itemWidth = (int)(displayWidth * 0.76f);
    }

    @Override
    public void onBindViewHolder(final ProfileViewHolder holder, final int position) {

        UserDataManager.loadUserAvatar(requestManager,holder.image,profiles.get(position),false);

        // The signed-in user's own card shows the chat_you string instead of their name.
        if (profiles.get(position).user_id.equals(TabbedActivity.getFirebaseUser().getUid())) {
            holder.userName.setText(R.string.chat_you);
        } else {
            holder.userName.setNameByType(profiles.get(position).type, profiles.get(position).user_name);
        }

        // When the profile's privacy setting together with the remoteContact flag does not allow
        // following, the real status is replaced by the default status text.
        if(!UserDataManager.isFollowAllowed(profiles.get(position).privs.priv_profile_status,profiles.get(position).remoteContact)){
            holder.status.setText(R.string.default_user_status);
        }
        else{
            String statusText = profiles.get(position).status;
            // The literal text "null" is treated the same as a missing status.
            if ((statusText == null) || statusText.equals("null")) {
                statusText = context.getString(R.string.default_user_status);
            }
            holder.status.setText(statusText);
        }

        ContactListAdapter.setFollowButtonState(holder.followButton, profiles.get(position).followType);
        // A new listener is made on each bind and holds this holder and position, so the follow
        // result updates this row's button.
        holder.followButton.setOnClickListener(new FollowClickListener(this,holder,position));

        bindItemListeners(holder.itemView, null, position);

    }

    @Override
    public int getItemCount() {
        if (this.profiles != null) {
            return this.profiles.size();
        } else {
            return 0;
        }
    }

    @Override
    public ProfileViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_trending_profile, parent, false);
        return new ProfileViewHolder(view,context);
    }

    @Override
    public void onViewAttachedToWindow(ProfileViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // The cast relies on RecyclerView.LayoutParams being margin params. The width is set again
        // on every attach because views are recycled between lists of different sizes.
        ViewGroup.MarginLayoutParams params = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
        // a single profile takes the full screen width
        int width = profiles.size() <= 1 ? displayMetrics.widthPixels : itemWidth;
        params.width = width;
        holder.itemView.setLayoutParams(params);
    }

    public static class ProfileViewHolder extends RecyclerView.ViewHolder {
        public UserNameTextView userName;
        public TextView status;
        public ImageView image;
        TextView followButton;

        public ProfileViewHolder(View itemView, Context context) {
            super(itemView);
            this.userName = itemView.findViewById(R.id.userName);
            this.status = itemView.findViewById(R.id.userStatus);
            this.image = itemView.findViewById(R.id.userImage);
            this.followButton = itemView.findViewById(R.id.followHandle);

        }
    }

    void bindItemListeners(View itemView, final View menuButton, final int position) {
        // This adapter builds the context menu for every card it binds.
        itemView.setOnCreateContextMenuListener(this);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent in = new Intent(context, Profile_Activity.class);
                // Profile_Activity receives the user it should show in the "userid" extra.
                in.putExtra("userid", profiles.get(position).user_id);
                context.startActivity(in);
            }
        });
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                selectedPosition = position;
                view.showContextMenu();
                return true;
            }
        });
    }

    public void setProfiles(ArrayList<UserWholeData> profiles) {
        this.profiles = profiles;
    }

    @Override
    public void onCreateContextMenu(ContextMenu conMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu is cleared before inflating, so it holds only the items from
        // context_menu_trending_profiles.
        conMenu.clear();
        MenuInflater inflater = new MenuInflater(context);
        inflater.inflate(R.menu.context_menu_trending_profiles, conMenu);
    }

    /**
     * Keeps the adapter, holder and position so the result callbacks can find the profile and the
     * button they must refresh.
     */
    static class FollowClickListener implements View.OnClickListener {

        final TrendingProfilesAdapter adapter;
        final TrendingProfilesAdapter.ProfileViewHolder holder;
        final int position;

        FollowClickListener(TrendingProfilesAdapter adapter, TrendingProfilesAdapter.ProfileViewHolder holder, int position) {
            this.adapter = adapter;
            this.holder = holder;
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            // An activated button means the user does not follow yet, so a click follows. The adapter's
            // context must be an Activity, or the cast throws.
            if (holder.followButton.isActivated())
                MainServiceThread.followUser((Activity) adapter.context, adapter.profiles.get(position).user_id, new UnfollowResultCallback(this));
            else
                MainServiceThread.unfollowUser((Activity) adapter.context, adapter.profiles.get(position).followType, adapter.profiles.get(position).user_id, new FollowResultCallback(this));

        }
    }

    /**
     * Passed with unfollow requests. It parses the reply as an integer follow type, stores it on
     * the profile and redraws the button. A reply that is not a number makes Integer.parseInt
     * throw NumberFormatException.
     */
    static class FollowResultCallback implements StringListener {

        final FollowClickListener owner;

        FollowResultCallback(FollowClickListener owner) {
            this.owner = owner;
        }

        @Override
        public void onStringSelected(String follow_type) {
            owner.adapter.profiles.get(owner.position).followType = Integer.parseInt(follow_type);

            ContactListAdapter.setFollowButtonState(owner.holder.followButton, owner.adapter.profiles.get(owner.position).followType);

        }
    }

    /**
     * Passed with follow requests and handles the reply the same way as FollowResultCallback.
     */
    static class UnfollowResultCallback implements StringListener {

        final FollowClickListener owner;

        UnfollowResultCallback(FollowClickListener owner) {
            this.owner = owner;
        }

        @Override
        public void onStringSelected(String follow_type) {
            owner.adapter.profiles.get(owner.position).followType = Integer.parseInt(follow_type);

            ContactListAdapter.setFollowButtonState(owner.holder.followButton, owner.adapter.profiles.get(owner.position).followType);
        }
    }
}
